/*
 * Builds a fixed fake device for the selection screen's tests and offers helpers that drive its UI
 * under Robolectric. setUp registers stub media and contacts providers, gives every media source a
 * 3 s duration, creates empty audio files with MediaStore rows, and adds two contacts; the
 * resulting Uris are kept in static fields for assertions. The remaining helpers start activities,
 * let background work settle through idle, find lists and rows by visible text, and tap dialog and
 * context-menu entries. Most UI helpers call idle after each step, so tests can assert right away.
 */
package com.fennero.audiocutter.selectaudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.fennero.audiocutter.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import host.ContactsProviderStub;
import host.MediaProviderStub;

/**
 * The library's tests' device: MediaStore with system sounds Bell (ringtone), Ping (notification),
 * Wake (alarm) and user files Song (Music/) and Cut (the saved folder), each file 3 s long; contacts
 * Ann (with her own ringtone) and Bob.
 */
public class Library {
    /**
     * Reassigned by every setUp call, so they hold only the current test's rows.
     */
    public static Uri bell, ping, wake, song, cut;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void setUp() throws Exception {
        // Registering the stubs under these authorities makes MediaStore and ContactsContract Uris
        // resolve to them.
        Robolectric.setupContentProvider(MediaProviderStub.class, "media");
        Robolectric.setupContentProvider(ContactsProviderStub.class, "com.android.contacts");
        // Every source reports 3000 ms duration with no preparation delay, so playback can start
        // on empty files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        bell = add("internal", "Ringtones/Bell", "is_ringtone");
        ping = add("internal", "Notifications/Ping", "is_notification");
        wake = add("internal", "Alarms/Wake", "is_alarm");
        song = add("external", "Music/Song", "is_music");
        cut = add("external", "Music/AudioCutter/Cut", "is_music");
        for (String name : new String[]{"Ann", "Bob"}) {
            ContentValues v = new ContentValues();
            v.put("display_name", name);
            // Ann gets the Bell Uri as her own ringtone; Bob gets null, meaning none of his own.
            v.put("custom_ringtone", name.equals("Ann") ? bell.toString() : null);
            app().getContentResolver().insert(Contacts.CONTENT_URI, v);
        }
    }

    /**
     * Creates an empty file at the external storage root plus path plus ".mp3", for example
     * Music/Song becomes Music/Song.mp3, and inserts a row pointing at it with the given flag set
     * to 1; returns the Uri the insert gives back.
     */
    static Uri add(String volume, String path, String flag) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path + ".mp3");
        // The subfolders such as Music/AudioCutter may not exist yet.
        file.getParentFile().mkdirs();
        // The file only has to exist, for example so that deletion can be observed; its duration
        // comes from the media info provider set above.
        new FileOutputStream(file).close();
        ContentValues v = new ContentValues();
        v.put("_data", file.getPath());
        v.put("mime_type", "audio/mpeg");
        v.put(flag, 1);
        return app().getContentResolver().insert(MediaStore.Audio.Media.getContentUri(volume), v);
    }

    /** Lets background queries and tasks finish and the clock run. */
    public static void idle() throws Exception {
        // 40 rounds of 10 ms real sleep, so worker threads progress, and 40 ms of looper time
        // each: about 0.4 s of wall time and 1.6 s of simulated clock.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        }
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume and makes it visible.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity the given one started last. */
    public static Activity next(Activity from) throws Exception {
        // Takes the started intent off the queue; with none started the intent is null and the
        // next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** The list of tab 0 (User), 1 (System) or 2 (Saved), shown. */
    public static RecyclerView list(SelectAudioActivity activity, int tab) throws Exception {
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(tab);
        idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Maps tab 0, 1, 2 to fragment types 2, 1, 3; only a resumed fragment of that type
            // counts, and the cast assumes every fragment listed is a SelectAudioFragment.
            if (f.isResumed() && ((SelectAudioFragment) f).fragmentType == new int[]{2, 1, 3}[tab]) {
                return f.getView().findViewById(R.id.audio_list);
            }
        }
        // No resumed fragment of that type was found.
        return null;
    }

    /** The titles the list shows. */
    public static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Reads only the child views laid out right now, so rows scrolled out of view are not
        // counted.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** The list row (of any RecyclerView under root) that shows the text. */
    public static View row(View root, String text) {
        // Matches the whole text exactly, not a substring.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = row(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    // Searches depth first and returns the first match; a RecyclerView swaps the
                    // match for its own direct child, so the result is the row inside the
                    // innermost list. Text outside any list returns the TextView itself.
                    return root instanceof RecyclerView ? ((ViewGroup) root).getChildAt(i) : found;
                }
            }
        }
        return null;
    }

    /** The contact's own ringtone. */
    public static String ringtone(String name) {
        // Try-with-resources closes the cursor; for an unknown name the cursor is empty and
        // getString throws.
        try (Cursor c = app().getContentResolver().query(Contacts.CONTENT_URI, new String[]{"custom_ringtone"}, "display_name=?", new String[]{name}, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** Taps the shown MaterialDialog's positive button. */
    public static void positive() {
        // Throws ClassCastException if the latest dialog is not a MaterialDialog.
        DialogActionExtKt.getActionButton((MaterialDialog) ShadowDialog.getLatestDialog(), WhichButton.POSITIVE).performClick();
    }

    /** Long-presses the tab's row and taps the context menu's item. */
    public static void menu(SelectAudioActivity activity, int tab, String title, int item) throws Exception {
        row(list(activity, tab), title).performLongClick();
        // choose needs the context menu dialog that the long press has just shown.
        choose(item);
    }

    /** Taps the item with the given text in the context menu that shows. */
    public static void choose(int text) {
        // Expects the context menu to be the latest dialog and an AlertDialog with a list.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Compares each item's text with the resolved string resource, so the labels must
            // match it exactly.
            if (items.getAdapter().getItem(i).toString().equals(app().getString(text))) {
                // Passes a null view, with position and id both i.
                items.performItemClick(null, i, i);
                return;
            }
        }
        // Fails the test when the menu has no such entry.
        throw new AssertionError("no item " + app().getString(text));
    }
}
