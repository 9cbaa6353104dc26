/*
 * Passes each call straight on to MaterialDialogUtils or MaterialDialogHelper, so the dialogs look
 * and behave exactly like theirs; the only work done here is converting the animation choice.
 */
package com.cyvelor.common.materialdlg;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** The same dialogs as MaterialDialogUtils and MaterialDialogHelper, under the names some screens use. */
public class DialogHelper {
    /** The same choice as MaterialDialogUtils.AnimMode. */
    public enum AnimType {
        AnimON
    }

    private DialogHelper() {
    }

    public static void showMessageDialog(Activity activity, AnimType anim, String message, int iconRes, int titleRes,
            int positiveRes, int negativeRes, Function1<MaterialDialog, Unit> onPositive,
            Function1<MaterialDialog, Unit> onNegative) {
        // The animation is mapped by constant name, so each AnimType constant needs a
        // MaterialDialogUtils.AnimMode constant with the same name, or valueOf throws
        // IllegalArgumentException.
        MaterialDialogUtils.showIconDialog(activity, MaterialDialogUtils.AnimMode.valueOf(anim.name()), message,
                iconRes, titleRes, positiveRes, negativeRes, onPositive, onNegative);
    }

    public static void showConfirmDialog(Activity activity, int messageRes, int positiveRes, int negativeRes,
            Function1<MaterialDialog, Unit> onPositive, Function1<MaterialDialog, Unit> onNegative) {
        // The confirm dialog is always animated, which is why it takes no AnimType.
        MaterialDialogHelper.showConfirmDialog(activity, messageRes, positiveRes, negativeRes, onPositive, onNegative);
    }
}
