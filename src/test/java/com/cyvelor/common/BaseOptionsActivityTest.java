/*
 * Robolectric tests of the options screen and the app wall that its last row opens. The first test
 * checks that the six option rows carry the expected labels in the expected order, then clicks
 * each row in turn and inspects what it produced: a started intent for rate, share, privacy and
 * more apps, or a dialog fragment for feedback and about. The second test opens the app wall
 * twice, first with nothing installed and then with the listed package and a store activity
 * registered, and checks how the row text and the opened link change between the two runs.
 */
package com.cyvelor.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.cyvelor.common.appwall.AppWallActivity;
import com.cyvelor.common.customdialog.CommonIds;
import com.cyvelor.common.customdialog.CommonStrings;
import com.fennero.audiocutter.OptionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BaseOptionsActivityTest {
    @Test
    public void optionsShowInCallOrderAndOpenTheirActions() {
        ActivityController<OptionsActivity> controller = Robolectric.buildActivity(OptionsActivity.class);
        // The theme is set on the not-yet-created activity, so that setup() inflates its layout
        // under an AppCompat theme.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        OptionsActivity activity = controller.setup().get();
        ViewGroup list = activity.findViewById(CommonIds.optionsList);

        // OptionsActivity adds 0, 1, 3, 2, 4, 5.
        int[] labels = {CommonStrings.optionRate, CommonStrings.optionShare, CommonStrings.optionPrivacy,
                CommonStrings.sendFeedback, CommonStrings.optionAbout, CommonStrings.moreApps};
        // The row count must match the label count exactly, so an extra or missing option fails
        // here before any click is tried.
        assertEquals(labels.length, list.getChildCount());
        for (int i = 0; i < labels.length; i++)
            assertEquals(activity.getString(labels[i]), ((TextView) list.getChildAt(i)).getText().toString());

        // Each click starts at most one activity, and getNextStartedActivity takes it off the
        // shadow's queue, so each check sees only the intent from the click just before it.
        list.getChildAt(0).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.fennero.audiocutter",
                shadowOf(activity).getNextStartedActivity().getDataString());
        list.getChildAt(1).performClick();
        // Share opens a chooser, and the SEND intent it offers is wrapped in the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        list.getChildAt(2).performClick();
        assertEquals("http://privacy-policy.example/privacy-policy.html", shadowOf(activity).getNextStartedActivity().getDataString());
        // Feedback and about start no activity; they show dialog fragments, which exist only once
        // the main looper has run the pending fragment transactions.
        list.getChildAt(3).performClick();
        list.getChildAt(4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The about message is built from the app name, a version line, a blank line and the
        // maker's name.
        assertEquals("Audio Cutter\nVersion 1.4.18\n\nExampleStudio",
                ((TextView) dialog(activity, "about_dialog").findViewById(CommonIds.dialogMessage)).getText().toString());
        // The feedback dialog's positive button is the one that sends mail, to the feedback
        // address from the string resource.
        dialog(activity, "feedback_dialog").findViewById(CommonIds.dialogPositive).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + activity.getString(CommonStrings.feedbackEmail), mail.getDataString());
        list.getChildAt(5).performClick();
        assertEquals(AppWallActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Looks up the dialog fragment by its tag and returns its dialog; if no fragment has that tag,
     * getDialog is called on null and throws.
     */
    private static Dialog dialog(AppCompatActivity activity, String tag) {
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void appWallListsTheMakersAppsAndOpensTheirStorePage() {
        String pkg = "com.fennero.voicechanger";
        // Run 0 has nothing installed; run 1 installs the package and makes the store's market URI
        // resolve, and the checks expect different text and links in each run.
        for (int run = 0; run < 2; run++) {
            if (run == 1) { // the app and the Play Store installed
                PackageInfo app = new PackageInfo();
                app.packageName = pkg;
                app.applicationInfo = new ApplicationInfo();
                app.applicationInfo.packageName = pkg;
                app.applicationInfo.nonLocalizedLabel = "Voice Changer";
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
                ResolveInfo store = new ResolveInfo();
                store.activityInfo = new ActivityInfo();
                store.activityInfo.name = "StoreActivity";
                store.activityInfo.applicationInfo = new ApplicationInfo();
                store.activityInfo.applicationInfo.packageName = "com.android.vending";
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)), store);
            }
            // A fresh options activity is built in each run, and the intent its more-apps row
            // starts is what builds the app wall.
            OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
            ((ViewGroup) options.findViewById(CommonIds.optionsList)).getChildAt(5).performClick();
            Activity wall = Robolectric.buildActivity(AppWallActivity.class,
                    shadowOf(options).getNextStartedActivity()).setup().get();
            ListView list = wall.findViewById(CommonIds.appList);
            assertEquals(1, list.getCount());
            // The row shows the bare package name while the app is not installed, and the
            // installed app's label once it is.
            assertEquals(run == 0 ? pkg : "Voice Changer", ((TextView) list.getChildAt(0)).getText().toString());
            list.performItemClick(list.getChildAt(0), 0, 0);
            // The link falls back to the web store page unless a store activity resolves the
            // market URI.
            assertEquals((run == 0 ? "https://play.google.com/store/apps/" : "market://") + "details?id=" + pkg,
                    shadowOf(wall).getNextStartedActivity().getDataString());
        }
    }
}
