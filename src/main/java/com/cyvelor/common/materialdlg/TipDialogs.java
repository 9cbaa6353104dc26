/*
 * Forwards the checkbox tip unchanged to MaterialDialogHelper.showCheckboxDialog, which builds it
 * and shows it at once.
 */
package com.cyvelor.common.materialdlg;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** The checkbox tip, under the name the editor uses; it is MaterialDialogHelper's checkbox dialog. */
public class TipDialogs {
    private TipDialogs() {
    }

    public static void showCheckboxTip(Activity activity, String message, boolean checked, int checkboxTextRes,
            int positiveRes, int negativeRes, Function2<MaterialDialog, Boolean, Unit> onPositive,
            Function2<MaterialDialog, Boolean, Unit> onNegative) {
        // There each callback is wrapped to receive the checkbox state at the moment its button is
        // pressed, and a null callback stays null.
        MaterialDialogHelper.showCheckboxDialog(activity, message, checked, checkboxTextRes, positiveRes, negativeRes,
                onPositive, onNegative);
    }
}
