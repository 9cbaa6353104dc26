package com.afollestad.materialdialogs.internal.list;

import annotations.NonNull2;

/**
 * Stateless holder whose only instance is the field a.
 */
public final class a_2 {
    @NonNull2
    public static final a_2 a = new a_2();

    /**
     * Private, so a stays the only instance.
     */
    private a_2() {
    }
}
