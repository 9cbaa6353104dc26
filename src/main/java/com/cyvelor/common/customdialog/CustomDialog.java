/*
 * Builder collects an icon kind, a message, a custom view and up to two buttons. create() then
 * builds a titleless CustomDialog from the dialog layout and sets visible only the parts that were
 * given. setupButton wires each button to call its listener with the dialog and the matching
 * DialogInterface button code, then dismiss.
 */
package com.cyvelor.common.customdialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A plain dialog with an optional icon, message, custom view and two buttons. A button click calls
 * its listener, then dismisses the dialog.
 */
public class CustomDialog extends Dialog {
    /** Icon kinds for Builder.setIcon: 0 none, 1 information, 2 question. */
    private static final int[] ICONS = {0, CommonDrawables.iconInfo, CommonDrawables.iconQuestion};

    public CustomDialog(Activity activity) {
        super(activity);
    }

    public static class Builder {
        private final Activity activity;
        private CharSequence message;
        private int iconKind;
        private View view;
        /**
         * -1 means "no button". setupButton skips it, which fits the -1 convention used by
         * ConfirmationDialogFragment.
         */
        private int positiveText = -1;
        private int negativeText = -1;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
            positiveText = textRes;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
            negativeText = textRes;
            negativeListener = listener;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setMessage(int textRes) {
            // The resource is resolved at once through the activity and stored as text.
            return setMessage(activity.getString(textRes));
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setIcon(int kind) {
            iconKind = kind;
            return this;
        }

        public Dialog create() {
            final CustomDialog dialog = new CustomDialog(activity);
            // Must come before setContentView, since window features cannot be requested after
            // content has been added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(CommonLayouts.customDialog);
            // Only kinds 1 and 2 show an icon. For example, 0 leaves the icon view untouched, and
            // 3 fails the length check and is ignored.
            if (iconKind > 0 && iconKind < ICONS.length) {
                ImageView icon = dialog.findViewById(CommonIds.dialogIcon);
                icon.setImageResource(ICONS[iconKind]);
                icon.setVisibility(View.VISIBLE);
            }
            if (message != null) {
                TextView text = dialog.findViewById(CommonIds.dialogMessage);
                text.setText(message);
                text.setVisibility(View.VISIBLE);
            }
            if (view != null) {
                // A view that already has a parent cannot be added again, so it is first detached
                // from its parent, for example when create() is called twice on one builder.
                if (view.getParent() instanceof ViewGroup)
                    ((ViewGroup) view.getParent()).removeView(view);
                ((ViewGroup) dialog.findViewById(CommonIds.dialogContent)).addView(view);
            }
            // The button codes are passed through, so one listener can tell the two buttons apart
            // by its which argument.
            setupButton(dialog, CommonIds.dialogPositive, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
            setupButton(dialog, CommonIds.dialogNegative, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            return dialog;
        }

        private static void setupButton(final Dialog dialog, int id, int textRes,
                                        final DialogInterface.OnClickListener listener, final int which) {
            if (textRes == -1)
                return;
            Button button = dialog.findViewById(id);
            button.setText(textRes);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onClick(dialog, which);
                    // Runs after the listener, so the listener sees the dialog still showing. The
                    // dialog is dismissed even when the listener is null.
                    dialog.dismiss();
                }
            });
        }
    }
}
