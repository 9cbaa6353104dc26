/*
 * Gathers the drawable ids used by library code into one class, so the R references sit in one
 * place.
 */
package com.cyvelor.common.customdialog;

import com.fennero.audiocutter.R;

/**
 * Ids of the library's drawables.
 */
public class CommonDrawables {
    public static final int listDivider = R.drawable.common_list_divider;
    public static final int iconInfo = R.drawable.common_ic_info;
    public static final int iconQuestion = R.drawable.common_ic_question;
    /**
     * Placeholder icon for app wall entries whose package is not installed.
     */
    public static final int appIcon = R.drawable.common_ic_app;
}
