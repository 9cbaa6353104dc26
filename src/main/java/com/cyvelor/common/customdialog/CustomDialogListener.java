package com.cyvelor.common.customdialog;

import android.view.View;

/**
 * Receives the button clicks of a dialog, with the id the dialog was created with.
 */
public interface CustomDialogListener {
    void onPositiveClick(int dialogId, View view);

    void onNegativeClick(int dialogId, View view);
}
