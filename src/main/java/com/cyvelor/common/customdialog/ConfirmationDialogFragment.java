package com.cyvelor.common.customdialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * A message dialog with up to two buttons that reports clicks to a CustomDialogListener with its
 * dialog id. Id, message and button texts are kept in the arguments, so the dialog comes back after
 * recreation; the listener does not survive it, and then the hosting activity is used if it
 * implements CustomDialogListener.
 */
public class ConfirmationDialogFragment extends DialogFragment {
    private CustomDialogListener callback;

    /**
     * A button text of -1 leaves that button out.
     */
    public static ConfirmationDialogFragment newInstance(int dialogId, CustomDialogListener callback, String message,
                                                         int positiveButtonText, int negativeButtonText) {
        ConfirmationDialogFragment fragment = new ConfirmationDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dlg_id", dialogId);
        args.putString("message", message);
        args.putInt("positive", positiveButtonText);
        args.putInt("negative", negativeButtonText);
        fragment.setArguments(args);
        fragment.callback = callback;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = requireArguments();
        final int dialogId = args.getInt("dlg_id");
        if (callback == null && getActivity() instanceof CustomDialogListener)
            callback = (CustomDialogListener) getActivity();

        CustomDialog.Builder builder = new CustomDialog.Builder(requireActivity()).setMessage(args.getString("message"));
        int positive = args.getInt("positive", -1);
        if (positive != -1) {
            builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null)
                        callback.onPositiveClick(dialogId, null);
                }
            });
        }
        int negative = args.getInt("negative", -1);
        if (negative != -1) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null)
                        callback.onNegativeClick(dialogId, null);
                }
            });
        }
        return builder.create();
    }
}
