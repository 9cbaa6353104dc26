/*
 * Robolectric tests for the main menu screen. Before each test, stub media and contacts providers
 * are registered. Each test grants a chosen set of permissions, builds MainActivity and clicks
 * RecyclerView rows. The intents the screen starts are checked, sometimes by building the target
 * activity from them. `answer` stands in for the system permission controller by returning results
 * for the pending request intent. Other tests cover the cut-audio tip and picker, the fallback
 * file browser, the options screen, exit confirmation, and starting ads when consent is not
 * required.
 */
package com.fennero.audiocutter;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static com.afollestad.materialdialogs.actions.DialogActionExtKt.getActionButton;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PermissionGroupInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.checkbox.DialogCheckboxExtKt;
import com.cyvelor.common.ConsentSettings;
import com.cyvelor.common.customdialog.CommonIds;
import com.cyvelor.common.customdialog.SelFileActivity;
import com.fennero.audiocutter.contacts.ContactsRingtoneActivity;
import com.fennero.audiocutter.selectaudio.SelectAudioActivity;
import com.google.android.gms.ads.AdView;
import com.permissionx.guolindev.dialog.RationaleDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import host.ContactsProviderStub;
import host.MediaProviderStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void providers() {
        Robolectric.setupContentProvider(MediaProviderStub.class, "media");
        Robolectric.setupContentProvider(ContactsProviderStub.class, "com.android.contacts");
    }

    /**
     * With no arguments nothing is granted. `setup()` runs the activity through create, start and
     * resume, and idling afterwards lets posted work such as list binding finish.
     */
    private MainActivity start(String... granted) {
        shadowOf(app).grantPermissions(granted);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        idle();
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(MainActivity a, int i) {
        // The row must already be bound at that adapter position, which the idle after each start
        // or click provides.
        return ((RecyclerView) a.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(i).itemView;
    }

    private static void click(View v) {
        v.performClick();
        idle();
    }

    /**
     * Ordered like menu rows 1 to 3 and like the permission sets in the rationale test, so index
     * i-1 or i lines up with the row clicked.
     */
    private static final Class<?>[] SCREENS = {RecordActivity.class, ContactsRingtoneActivity.class,
            SelectAudioActivity.class};

    @Test
    public void menuRowsOpenTheirScreensOnceGranted() {
        // With a save count of 1 the list has a fifth row, "Rate this app". After it is tapped the
        // review prompt is off and the list drops to 4 rows.
        AudioPrefs.setSaveCount(app, 1);
        MainActivity a = start(RECORD_AUDIO, READ_MEDIA_AUDIO, READ_MEDIA_VIDEO, READ_CONTACTS, WRITE_CONTACTS);
        String[] rows = {"Cut an audio file", "Record", "Contact ringtones", "Ringtone library", "Rate this app"};
        for (int i = 0; i < rows.length; i++)
            assertEquals(rows[i], ((TextView) row(a, i)).getText().toString());
        for (int i = 1; i <= 3; i++) {
            click(row(a, i));
            Intent intent = shadowOf(a).getNextStartedActivity();
            assertEquals(SCREENS[i - 1].getName(), intent.getComponent().getClassName());
            // Building each target from the intent the row sent shows the screen stays open with
            // the permissions granted above.
            Activity screen = Robolectric.buildActivity(SCREENS[i - 1].asSubclass(Activity.class), intent).setup().get();
            idle();
            assertFalse(screen.isFinishing());
        }
        click(row(a, 4));
        // The rate row opens the app's store page by URL.
        assertEquals("https://play.google.com/store/apps/details?id=com.fennero.audiocutter",
                shadowOf(a).getNextStartedActivity().getDataString());
        assertFalse(AudioPrefs.shouldShowReviewPrompt(app));
        assertEquals(4, ((RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void refusedPermissionShowsRationaleAndTheScreenOpensOnceAllowed() {
        // Permissions each screen asks for, in SCREENS order.
        String[][] asked = {{RECORD_AUDIO}, {READ_CONTACTS, WRITE_CONTACTS}, {READ_MEDIA_AUDIO}};
        // Each entry is "GROUP_NAME:label suffix"; the suffix selects the framework string
        // resource "permgrouplab_<suffix>" used as the group label.
        for (String group : new String[] {"MICROPHONE:microphone", "CONTACTS:contacts", "READ_MEDIA_AURAL:readMediaAural"}) {
            PermissionGroupInfo info = new PermissionGroupInfo(); // the system's groups, which the rationale shows
            info.name = "android.permission-group." + group.split(":")[0];
            info.labelRes = app.getResources().getIdentifier("permgrouplab_" + group.split(":")[1], "string", "android");
            shadowOf(app.getPackageManager()).addPermissionGroupInfo(info);
        }
        // Only READ_MEDIA_AUDIO is granted at start. The third round denies it again, so the
        // library row also goes through the refusal path.
        MainActivity a = start(READ_MEDIA_AUDIO);
        for (int i = 0; i < 3; i++) {
            // Denying and asking for a rationale on each permission makes the refused request lead
            // to the rationale dialog instead of a silent failure.
            shadowOf(app).denyPermissions(asked[i]);
            for (String p : asked[i])
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
            click(row(a, i + 1));
            // Returns the denial for the first request, which brings up the rationale dialog.
            answer(a);
            RationaleDialog rationale = (RationaleDialog) ShadowDialog.getLatestDialog();
            assertTrue(rationale.isShowing());
            ArrayList<View> found = new ArrayList<>();
            rationale.getWindow().getDecorView().findViewsWithText(found,
                    app.getString(R.string.common_permission_rational), View.FIND_VIEWS_WITH_TEXT);
            assertEquals(1, found.size());
            // No screen may open while the permissions are refused.
            assertNull(shadowOf(a).getNextStartedActivity());
            // The positive button sends a second request. It is answered only after the grant, so
            // the screen opens on that answer.
            click(rationale.getPositiveButton());
            shadowOf(app).grantPermissions(asked[i]);
            answer(a);
            assertEquals(SCREENS[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** The permission controller answers the app's request with what the user has granted. */
    private static void answer(Activity a) {
        // The permission request is expected to be the next started activity. Its names extra
        // lists what was asked.
        Intent request = shadowOf(a).getNextStartedActivity();
        String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        String[] asked = request.getStringArrayExtra(names);
        int[] results = new int[asked.length];
        for (int i = 0; i < results.length; i++)
            results[i] = a.checkSelfPermission(asked[i]);
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(names, asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idle();
    }

    @Test
    public void cutAudioTipIsRememberedAndThePickedUriOpensTheEditor() {
        MainActivity a = start(READ_MEDIA_AUDIO, READ_MEDIA_VIDEO);
        // One MediaStore URI and one document URI; `i % 2` uses them in the order 0, 1, 0.
        Uri[] picked = {Uri.parse("content://media/external/audio/media/7"),
                Uri.parse("content://com.android.providers.downloads.documents/document/12")};
        // Round 0 shows the tip and accepts it. Round 1 shows it again, ticks its checkbox, then
        // accepts. Round 2 gets no tip, which the final assertion confirms through the saved
        // preference.
        for (int i = 0; i < 3; i++) {
            click(row(a, 0));
            if (i < 2) {
                MaterialDialog tip = (MaterialDialog) ShadowDialog.getLatestDialog();
                assertTrue(tip.isShowing());
                if (i == 1)
                    DialogCheckboxExtKt.getCheckBoxPrompt(tip).performClick();
                click(getActionButton(tip, WhichButton.POSITIVE));
            }
            ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
            // The picker is started as a chooser wrapping an ACTION_GET_CONTENT intent in
            // EXTRA_INTENT.
            Intent get = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
            Uri uri = picked[i % 2];
            // Whatever URI comes back is passed to the editor unchanged as its data.
            shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
            Intent editor = shadowOf(a).getNextStartedActivity();
            assertEquals(AudioCutterEditActivity.class.getName(), editor.getComponent().getClassName());
            assertEquals(uri, editor.getData());
        }
        assertFalse(AudioPrefs.isPromptOpenWithOtherApps(app));
    }

    @Test
    public void withoutAPickerTheFileBrowserOpensTheEditorAndTheFolderIsRemembered() throws Exception {
        // Builds tmp/music with a.txt, a sub folder and sub/b.ogg to browse through.
        File music = tmp.newFolder("music");
        File sub = new File(music, "sub");
        assertTrue(sub.mkdir());
        assertTrue(new File(music, "a.txt").createNewFile());
        File chosen = new File(sub, "b.ogg");
        assertTrue(chosen.createNewFile());
        // Turning the tip off sends the first row straight to picking a file.
        AudioPrefs.setPromptOpenWithOtherApps(app, false);
        MainActivity a = start(READ_MEDIA_AUDIO, READ_MEDIA_VIDEO);
        // With activity checking on, an intent that no activity resolves is not delivered, so the
        // screen falls back to its own file browser.
        shadowOf(app).checkActivities(true);
        // Set after start so the browser is opened in this folder, passed in the
        // "init_file_folder" extra.
        AudioPrefs.setLastOpenFolder(app, sub.getPath());
        click(row(a, 0));
        ShadowActivity.IntentForResult browse = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(sub.getPath(), browse.intent.getStringExtra("init_file_folder"));
        SelFileActivity browser = Robolectric.buildActivity(SelFileActivity.class, browse.intent).setup().get();
        ListView list = browser.findViewById(CommonIds.selFileList);
        // Two ".." entries climb from sub to the temporary root, and "music/" goes back down. The
        // listing shows folders with a trailing slash and leaves out a.txt.
        pick(list, "..");
        pick(list, "..");
        pick(list, "music/");
        assertEquals("[.., sub/]", items(list).toString());
        pick(list, "sub/");
        pick(list, "b.ogg");
        // Hands the browser's own result code and intent back to the main screen, as the system
        // would.
        shadowOf(a).receiveResult(browse.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        Intent editor = shadowOf(a).getNextStartedActivity();
        assertEquals(AudioCutterEditActivity.class.getName(), editor.getComponent().getClassName());
        // The editor gets the chosen file's absolute path in an extra, and that file's folder
        // becomes the remembered folder.
        assertEquals(chosen.getAbsolutePath(), editor.getStringExtra("TMP_SOLUTION_FOR_FILE_URI"));
        assertEquals(sub.getAbsolutePath(), AudioPrefs.getLastOpenFolder(app));
    }

    /**
     * Selects an entry by its label. The view is null and the position doubles as the id.
     */
    private static void pick(ListView list, String item) {
        int i = items(list).indexOf(item);
        list.performItemClick(null, i, i);
    }

    private static List<Object> items(ListView list) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            items.add(list.getAdapter().getItem(i));
        return items;
    }

    @Test
    public void navigationIconOpensOptionsAndBackLeavesOnConfirmation() {
        // Started with no permissions; neither the options screen nor the exit dialog needs them.
        MainActivity a = start();
        ArrayList<View> nav = new ArrayList<>();
        // The navigation icon has no text, so it is found by its content description.
        a.findViewById(R.id.toolbar).findViewsWithText(nav, a.getString(R.string.settings),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        click(nav.get(0));
        Intent options = shadowOf(a).getNextStartedActivity();
        Activity o = Robolectric.buildActivity(OptionsActivity.class, options).setup().get();
        assertEquals(6, ((ViewGroup) o.findViewById(CommonIds.optionsList)).getChildCount());

        // NEGATIVE runs first: it must leave the activity open so the second Back press can test
        // POSITIVE, which finishes it.
        for (WhichButton button : new WhichButton[] {WhichButton.NEGATIVE, WhichButton.POSITIVE}) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            MaterialDialog exit = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertTrue(exit.isShowing());
            click(getActionButton(exit, button));
            assertEquals(button == WhichButton.POSITIVE, a.isFinishing());
        }
    }

    @Test
    public void consentNotRequiredStartsAdsWithoutAWall() {
        // Runs twice, so the second start sees consent state already loaded by the first. Both
        // runs must still place an AdView in the banner container with no dialog.
        for (int run = 0; run < 2; run++) {
            MainActivity a = start();
            assertTrue(ConsentSettings.isConsentLoaded(app));
            assertTrue(((ViewGroup) a.findViewById(R.id.bannerContainer)).getChildAt(0) instanceof AdView);
            assertNull(ShadowDialog.getLatestDialog());
            assertFalse(a.isFinishing());
        }
    }
}
