/*
 * Checks the file chooser started with a result class name, an extension filter and a start
 * folder. It should list that folder with a ".." row, its subfolders and only the files whose
 * extension is in the filter. A tap on a folder enters it, and a tap on a file finishes with
 * RESULT_OK and the file's absolute path in the "path" extra.
 */
package com.cyvelor.common.customdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelFileActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsTheGivenFolderAndReturnsTheChosenPath() throws Exception {
        // The folder holds a subfolder, one file matching "mp3" only by a different letter case,
        // and one file with no listed extension, so the first listing tests the case and the
        // exclusion at once.
        File dir = tmp.newFolder("music");
        File sub = new File(dir, "sub");
        assertTrue(sub.mkdir());
        assertTrue(new File(dir, "b.MP3").createNewFile());
        assertTrue(new File(dir, "a.txt").createNewFile());
        File chosen = new File(sub, "c.wav");
        assertTrue(chosen.createNewFile());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelFileActivity.class)
                .putExtra("result_class_name", "com.fennero.audiocutter.MainActivity")
                .putExtra("file_ext_filter", "mp3:wav")
                .putExtra("init_file_folder", dir.getPath());
        // setup() takes the activity through create, start and resume, so the list is filled
        // before the first assertion.
        SelFileActivity activity = Robolectric.buildActivity(SelFileActivity.class, intent).setup().get();
        ListView list = activity.findViewById(CommonIds.selFileList);
        // The folder row carries a trailing slash and comes ahead of b.MP3 even though "b" sorts
        // before "s"; a.txt is left out by the "mp3:wav" filter.
        assertEquals("[.., sub/, b.MP3]", items(list.getAdapter()));

        // Position 1 is "sub/", so this tap rebuilds the list with that folder's contents.
        list.performItemClick(null, 1, 1);
        assertEquals("[.., c.wav]", items(list.getAdapter()));
        // Position 1 is now the file c.wav, so this tap ends the activity instead of changing
        // folder.
        list.performItemClick(null, 1, 1);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(chosen.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("path"));
    }

    /**
     * Joins the adapter's items through List.toString, so a whole listing compares as one string
     * such as "[.., sub/, b.MP3]".
     */
    private static String items(ListAdapter adapter) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            items.add(adapter.getItem(i));
        return items.toString();
    }
}
