package com.afollestad.materialdialogs.internal.list;

import annotations.NonNull2;

/**
 * Holds only a private string constant.
 */
public final class g_2 {
    /**
     * Private, so only code in this class can read the key.
     */
    @NonNull2
    private static final String a = "activated_index";
}
