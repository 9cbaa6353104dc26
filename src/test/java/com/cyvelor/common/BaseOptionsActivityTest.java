package com.cyvelor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvelor.common.appwall.AppWallActivity;
import com.cyvelor.common.customdialog.CommonIds;
import com.cyvelor.common.customdialog.CommonStrings;
import com.fennero.audiocutter.OptionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BaseOptionsActivityTest {
    @Test
    public void optionsShowInCallOrderAndOpenTheirActions() {
        ActivityController<OptionsActivity> controller = Robolectric.buildActivity(OptionsActivity.class);
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        OptionsActivity activity = controller.setup().get();
        ViewGroup list = activity.findViewById(CommonIds.optionsList);

        // OptionsActivity adds 0, 1, 3, 2, 4, 5.
        int[] labels = {CommonStrings.optionRate, CommonStrings.optionShare, CommonStrings.optionPrivacy,
                CommonStrings.sendFeedback, CommonStrings.optionAbout, CommonStrings.moreApps};
        assertEquals(labels.length, list.getChildCount());
        for (int i = 0; i < labels.length; i++)
            assertEquals(activity.getString(labels[i]), ((TextView) list.getChildAt(i)).getText().toString());

        list.getChildAt(0).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.fennero.audiocutter",
                shadowOf(activity).getNextStartedActivity().getDataString());
        list.getChildAt(1).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        list.getChildAt(2).performClick();
        assertEquals("http://privacy-policy.example/privacy-policy.html", shadowOf(activity).getNextStartedActivity().getDataString());
        list.getChildAt(3).performClick();
        list.getChildAt(4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("feedback_dialog"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("about_dialog"));
        list.getChildAt(5).performClick();
        assertEquals(AppWallActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
