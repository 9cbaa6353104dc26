package com.afollestad.materialdialogs.internal.list;

import annotations.NonNull2;

/**
 * Stateless holder whose only instance is the field a.
 */
public final class k_2 {
    @NonNull2
    public static final k_2 a = new k_2();

    /**
     * Private, so a stays the only instance.
     */
    private k_2() {
    }
}
