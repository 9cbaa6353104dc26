/*
 * Collects the view ids that library screens and dialogs look up with findViewById. They are
 * grouped by the layout that holds them: app list, custom dialog, splash, options screen and file
 * picker. Each id must exist in its layout, or findViewById returns null there.
 */
package com.cyvelor.common.customdialog;

import com.fennero.audiocutter.R;

/**
 * Ids of the views in the library's layouts.
 */
public class CommonIds {
    public static final int appList = R.id.common_app_list;
    public static final int dialogIcon = R.id.common_dialog_icon;
    public static final int dialogMessage = R.id.common_dialog_message;
    public static final int dialogContent = R.id.common_dialog_content;
    public static final int dialogPositive = R.id.common_dialog_positive;
    public static final int dialogNegative = R.id.common_dialog_negative;
    public static final int splashLogo = R.id.common_splash_logo;
    public static final int splashLoader = R.id.common_splash_loader;
    public static final int optionsRoot = R.id.common_options_root;
    public static final int optionsToolbar = R.id.common_options_toolbar;
    public static final int optionsList = R.id.common_options_list;
    /**
     * The container that BaseOptionsActivity empties and then fills with the native ad view.
     */
    public static final int optionsAd = R.id.common_options_ad;
    public static final int selFileFolder = R.id.common_sel_file_folder;
    public static final int selFileList = R.id.common_sel_file_list;
}
