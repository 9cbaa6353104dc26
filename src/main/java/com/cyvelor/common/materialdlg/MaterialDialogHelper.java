package com.cyvelor.common.materialdlg;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.checkbox.DialogCheckboxExtKt;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.fennero.audiocutter.R;
import com.google.android.gms.ads.nativead.NativeAdView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * The library's MaterialDialog builders: confirm, checkbox tip and exit dialogs. DialogHelper,
 * MaterialDialogUtils and TipDialogs show the same dialogs under other names and call these.
 * Each method shows its dialog at once; a button closes the dialog after its callback runs.
 */
public class MaterialDialogHelper {
    /** A button text resource that means "no such button". */
    static final int NO_BUTTON = -1;

    private MaterialDialogHelper() {
    }

    static MaterialDialog newDialog(Activity activity, MaterialDialogUtils.AnimMode anim) {
        MaterialDialog dialog = new MaterialDialog(activity, MaterialDialog.getDEFAULT_BEHAVIOR());
        if (anim == MaterialDialogUtils.AnimMode.AnimON && dialog.getWindow() != null)
            dialog.getWindow().setWindowAnimations(R.style.mdlg_anim);
        return dialog;
    }

    /** Adds the two buttons; a text resource of -1 leaves that button out. */
    static void addButtons(MaterialDialog dialog, int positiveRes, int negativeRes,
            Function1<MaterialDialog, Unit> onPositive, Function1<MaterialDialog, Unit> onNegative) {
        if (positiveRes != NO_BUTTON)
            dialog.positiveButton(positiveRes, null, onPositive);
        if (negativeRes != NO_BUTTON)
            dialog.negativeButton(negativeRes, null, onNegative);
    }

    public static void showConfirmDialog(Activity activity, int messageRes, int positiveRes, int negativeRes,
            Function1<MaterialDialog, Unit> onPositive, Function1<MaterialDialog, Unit> onNegative) {
        MaterialDialog dialog = newDialog(activity, MaterialDialogUtils.AnimMode.AnimON);
        dialog.message(messageRes, null, null);
        addButtons(dialog, positiveRes, negativeRes, onPositive, onNegative);
        dialog.show();
    }

    /** The callbacks get the state of the checkbox, which starts as {@code checked}. */
    public static void showCheckboxDialog(Activity activity, String message, boolean checked, int checkboxTextRes,
            int positiveRes, int negativeRes, Function2<MaterialDialog, Boolean, Unit> onPositive,
            Function2<MaterialDialog, Boolean, Unit> onNegative) {
        MaterialDialog dialog = newDialog(activity, MaterialDialogUtils.AnimMode.AnimON);
        dialog.message(null, message, null);
        DialogCheckboxExtKt.checkBoxPrompt(dialog, checkboxTextRes, null, checked, null);
        addButtons(dialog, positiveRes, negativeRes, withCheckbox(onPositive), withCheckbox(onNegative));
        dialog.show();
    }

    private static Function1<MaterialDialog, Unit> withCheckbox(Function2<MaterialDialog, Boolean, Unit> callback) {
        if (callback == null)
            return null;
        return d -> callback.invoke(d, DialogCheckboxExtKt.isCheckPromptChecked(d));
    }

    public static void showExitDialog(Activity activity, Function1<MaterialDialog, Unit> onExit) {
        showExitDialogWithAd(activity, null, onExit, null);
    }

    /**
     * The exit question, with the given ad view (which must have no parent) below it. A null
     * message asks the library's default question.
     */
    public static void showExitDialogWithAd(Activity activity, String message, Function1<MaterialDialog, Unit> onExit,
            NativeAdView adView) {
        MaterialDialog dialog = newDialog(activity, MaterialDialogUtils.AnimMode.AnimON);
        if (message != null)
            dialog.message(null, message, null);
        else
            dialog.message(R.string.mdlg_exit_prompt, null, null);
        addButtons(dialog, R.string.mdlg_exit, R.string.mdlg_cancel, onExit, null);
        if (adView != null)
            DialogCustomViewExtKt.customView(dialog, null, adView, false, false, false, false);
        dialog.show();
    }
}
