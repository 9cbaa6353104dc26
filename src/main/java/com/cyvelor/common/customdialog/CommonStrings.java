package com.cyvelor.common.customdialog;

import com.fennero.audiocutter.R;

/**
 * Ids of the library's strings (res/values/common_library.xml).
 */
public class CommonStrings {
    /** Format arguments: app name, version, website text. */
    public static final int aboutMessage = R.string.common_about_message;
    public static final int ok = R.string.common_ok;
    public static final int exit = R.string.common_exit;
    public static final int cancel = R.string.common_cancel;
    public static final int moreApps = R.string.common_more_apps;
    public static final int exitPrompt = R.string.common_exit_prompt;
    public static final int feedbackMessage = R.string.common_feedback_message;
    public static final int sendFeedback = R.string.common_send_feedback;
    /** Format arguments: app name, store url. */
    public static final int shareText = R.string.common_share_text;
    public static final int shareTitle = R.string.common_share_title;
    public static final int deviceNotSupported = R.string.common_device_not_supported;
    public static final int optionRate = R.string.common_option_rate;
    public static final int optionShare = R.string.common_option_share;
    public static final int optionPrivacy = R.string.common_option_privacy;
    public static final int optionAbout = R.string.common_option_about;
    public static final int feedbackEmail = R.string.common_feedback_email;
    public static final int selectFile = R.string.common_select_file;
    public static final int parentFolder = R.string.common_parent_folder;
    /** A string-array: package names of the maker's apps listed by the app wall. */
    public static final int appWallPackages = R.array.common_app_wall_packages;
}
