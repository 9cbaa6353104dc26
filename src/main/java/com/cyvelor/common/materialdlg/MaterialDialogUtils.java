package com.cyvelor.common.materialdlg;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** The message-with-icon dialog; its confirm dialog is MaterialDialogHelper's. */
public class MaterialDialogUtils {
    /** AnimON shows and hides the dialog with the library's zoom animation. */
    public enum AnimMode {
        AnimON
    }

    private MaterialDialogUtils() {
    }

    /** A negative text resource of -1 leaves that button out. */
    public static void showIconDialog(Activity activity, AnimMode anim, String message, int iconRes, int titleRes,
            int positiveRes, int negativeRes, Function1<MaterialDialog, Unit> onPositive,
            Function1<MaterialDialog, Unit> onNegative) {
        MaterialDialog dialog = MaterialDialogHelper.newDialog(activity, anim);
        dialog.icon(iconRes, null);
        dialog.title(titleRes, null);
        dialog.message(null, message, null);
        MaterialDialogHelper.addButtons(dialog, positiveRes, negativeRes, onPositive, onNegative);
        dialog.show();
    }

    public static void showConfirmDialog(Activity activity, int messageRes, int positiveRes, int negativeRes,
            Function1<MaterialDialog, Unit> onPositive, Function1<MaterialDialog, Unit> onNegative) {
        MaterialDialogHelper.showConfirmDialog(activity, messageRes, positiveRes, negativeRes, onPositive, onNegative);
    }
}
