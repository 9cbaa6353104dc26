/*
 * Gathers the layout ids the library inflates: the app wall, the custom dialog, splash, the
 * options screen with its items, and the file picker.
 */
package com.cyvelor.common.customdialog;

import com.fennero.audiocutter.R;

/**
 * Ids of the library's layouts.
 */
public class CommonLayouts {
    /** A ListView with the id CommonIds.appList. */
    public static final int appListDialog = R.layout.common_app_list_dialog;
    /**
     * Its root must be a TextView, because AppListAdapter casts the inflated view. The same holds
     * for optionItem in BaseOptionsActivity.
     */
    public static final int appItem = R.layout.common_app_item;
    public static final int customDialog = R.layout.common_custom_dialog;
    public static final int splash = R.layout.common_splash;
    public static final int options = R.layout.common_options;
    public static final int optionItem = R.layout.common_option_item;
    public static final int selFile = R.layout.common_sel_file;
}
