/*
 * Robolectric tests of button handling in CustomDialog and ConfirmationDialogFragment. The first
 * test shows one built dialog twice and checks that each button passes its DialogInterface
 * constant to the shared listener and then dismisses the dialog. The second shows confirmation
 * fragments one after another under the same tag and logs their clicks through recorder. It checks
 * that a negative click reports the fragment's id and removes it, that a -1 label hides its
 * button, and that the message, the hidden button and dismissal carry over when the activity is
 * recreated.
 */
package com.cyvelor.common.customdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogTest {
    /**
     * JUnit builds a new test instance for each test method, so every test starts with an empty
     * click log.
     */
    private final List<String> clicks = new ArrayList<>();

    @Test
    public void buttonsCallTheirListenerThenDismiss() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogInterface.OnClickListener record = (d, which) -> clicks.add("button " + which);
        Dialog dialog = new CustomDialog.Builder(activity).setMessage(CommonStrings.exitPrompt).setIcon(2)
                .setPositiveButton(CommonStrings.moreApps, record).setNegativeButton(CommonStrings.exit, record).create();
        dialog.show();
        dialog.findViewById(CommonIds.dialogPositive).performClick();
        assertFalse(dialog.isShowing());
        dialog.show();
        dialog.findViewById(CommonIds.dialogNegative).performClick();
        assertFalse(dialog.isShowing());
        // Positive is logged before negative, matching the click order; the platform constants are
        // -1 and -2.
        assertEquals("[button " + DialogInterface.BUTTON_POSITIVE + ", button " + DialogInterface.BUTTON_NEGATIVE + "]", clicks.toString());
    }

    @Test
    public void confirmationReportsItsIdAndSurvivesRecreation() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        CustomDialogListener listener = recorder(clicks);
        ConfirmationDialogFragment.newInstance(7, listener, "Send it?", CommonStrings.sendFeedback, CommonStrings.cancel)
                .show(controller.get().getSupportFragmentManager(), "confirm");
        // Running the looper commits the show transaction, and only after that does the fragment
        // and its dialog exist.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = fragment(controller).getDialog();
        dialog.findViewById(CommonIds.dialogNegative).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment is gone from the manager only after the looper has run the dismissal.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("confirm"));

        // A -1 positive label still leaves the negative button working, and its click is reported
        // with id 8.
        ConfirmationDialogFragment.newInstance(8, listener, "About", -1, CommonStrings.ok)
                .show(controller.get().getSupportFragmentManager(), "confirm");
        shadowOf(Looper.getMainLooper()).idle();
        fragment(controller).getDialog().findViewById(CommonIds.dialogNegative).performClick();
        // Only negative clicks have been made so far, and each is logged under its own dialog id.
        assertEquals("[negative 7, negative 8]", clicks.toString());

        ConfirmationDialogFragment.newInstance(9, listener, "Kept", CommonStrings.ok, -1)
                .show(controller.get().getSupportFragmentManager(), "confirm");
        shadowOf(Looper.getMainLooper()).idle();
        // Recreation rebuilds the activity, and the manager restores the fragment, so it is looked
        // up again rather than reused.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = fragment(controller).getDialog();
        assertEquals("Kept", ((TextView) dialog.findViewById(CommonIds.dialogMessage)).getText().toString());
        // The -1 negative label passed to newInstance leaves the negative button hidden after the
        // restore.
        assertEquals(View.GONE, dialog.findViewById(CommonIds.dialogNegative).getVisibility());
        dialog.findViewById(CommonIds.dialogPositive).performClick();
        assertFalse(dialog.isShowing());
    }

    /** A listener that adds "positive id" or "negative id" to clicks. */
    public static CustomDialogListener recorder(List<String> clicks) {
        // Each click is logged as "positive id" or "negative id" in the order the clicks happen.
        return new CustomDialogListener() {
            @Override
            public void onPositiveClick(int dialogId, View view) {
                clicks.add("positive " + dialogId);
            }

            @Override
            public void onNegativeClick(int dialogId, View view) {
                clicks.add("negative " + dialogId);
            }
        };
    }

    private static ConfirmationDialogFragment fragment(ActivityController<FragmentActivity> controller) {
        // Returns null if no fragment is currently shown under the "confirm" tag.
        return (ConfirmationDialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("confirm");
    }
}
