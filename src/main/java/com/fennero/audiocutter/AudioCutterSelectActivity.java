/*
 * Lists audio from the device's internal and external MediaStore tables in one searchable list and
 * lets the user open a row in the editor, delete it, make it the default ringtone or notification,
 * or assign it to a contact. Two loaders query the tables with the same extension and search
 * filters. handleLoadedCursor joins their cursors into one MergeCursor once both have arrived, and
 * restartLoaders clears them whenever the query text changes. Several actions read the adapter's
 * cursor at its current row, so they rely on getItem having just moved it to the pressed row. A
 * successful result from the editor is passed back to this activity's caller.
 */
package com.fennero.audiocutter;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.fennero.audiocutter.audio.SoundFile;
import com.fennero.audiocutter.contacts.ContactsRingtoneActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Serves as its own loader callbacks for both MediaStore queries and as the media player's
 * completion listener.
 */
public class AudioCutterSelectActivity extends ListActivity
        implements LoaderManager.LoaderCallbacks, MediaPlayer.OnCompletionListener {

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Kept false, so onCreateLoader limits rows to files with supported extensions.
        showAllFiles = false;

        // While storage is shared, the error dialog is shown and onCreate returns before any view,
        // adapter, loader or player is created; restartLoaders and onDestroy check for the null
        // adapter and player this leaves.
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_SHARED)) {
            showErrorDialog(
                getResources().getText(R.string.alert_dialog_unmount_warning, 
                        getResources().getString(R.string.app_name)));                      
            return;
       }

        Intent intent = getIntent();

        setContentView(R.layout.media_select);

        try {

            // _ID is mapped three times only so that the view binder is called for the icon, add
            // and delete views, which it draws itself. The artist, album and title columns fall
            // through to the adapter's default text binding.
            cursorAdapter = new SimpleCursorAdapter(
                    this,
                    R.layout.track_list_item_album,
                    null,
                    new String[] {
                            MediaStore.Audio.Media.ARTIST,
                            MediaStore.Audio.Media.ALBUM,
                            MediaStore.Audio.Media.TITLE,
                            MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media._ID
                    },
                    new int[] {
                            R.id.line1,
                            R.id.line2,
                            R.id.line3,
                            R.id.icon,
                            R.id.add,
                            R.id.delete
                    },
                    0);
            setListAdapter(cursorAdapter);

            // Lets focusable views inside a row, such as its image buttons, take focus apart from
            // the row.
            getListView().setItemsCanFocus(true);
            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                    // getItem moves the adapter's cursor to the clicked row and returns it, so
                    // editAudio reads that row.
                    Cursor c = (Cursor) cursorAdapter.getItem(position);
                    editAudio(c);
                }
            });
            // Both cursors start null; handleLoadedCursor shows a list only once both loaders have
            // delivered.
            internalCursor = null;
            externalCursor = null;
            mergedCursor = null;
            // With null args onCreateLoader applies no search filter.
            getLoaderManager().initLoader(INTERNAL_CURSOR_ID, null, this);
            getLoaderManager().initLoader(EXTERNAL_CURSOR_ID, null, this);
            // Released in onDestroy, and reset by resetPlayer after each action and on completion.
            mediaPlayer = new MediaPlayer();
        } catch (Exception ex) {
            // Any failure while setting up the list, loaders or player ends the activity with a
            // short message.
            Toast.makeText(this, R.string.media_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        cursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                ImageView iv;
                switch (view.getId()) {
                    case R.id.icon:
                        bindIcon((ImageView) view, cursor);
                        return true;
                    case R.id.add:
                        iv = view.findViewById(R.id.add);
                        iv.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                        if (SoundFile.hasSupportedExtension(cursor.getString(
                                cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)))) {
                            iv.setVisibility(View.VISIBLE);
                        } else {
                            iv.setVisibility(View.GONE);
                        }
                        iv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
                        iv.setVisibility(View.GONE);
                        return true;
                    case R.id.delete:
                        iv = view.findViewById(R.id.delete);
                        iv.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                        // The delete button shows only for rows whose IS_MUSIC flag is 0. For
                        // music rows it is INVISIBLE rather than GONE, so it keeps its space in
                        // the row.
                        if (cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC)) == 0) {
                            iv.setVisibility(View.VISIBLE);
                        } else {
                            iv.setVisibility(View.INVISIBLE);
                        }
                        iv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Rows are recycled, so the position is looked up from the
                                // button's parent view at click time rather than captured at bind
                                // time. deleteItem then runs without a confirmation dialog.
                                deleteItem(AudioCutterSelectActivity.this.getListView().getPositionForView((View) v.getParent()));
                            }
                        });
                        return true;

                    default:
                    break;
                }
                // Returning false lets SimpleCursorAdapter bind the text columns itself.
                return false;
            }
        });

        registerForContextMenu(getListView());
        // Any exception here, such as when there is no action bar, is ignored and the default
        // background stays.
        try {
            this.getActionBar().setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.ab_background_light));
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreateContextMenu(
            ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The title, path and flags come from the pressed row; getItem moves the adapter's cursor
        // there.
        Cursor c = (Cursor) cursorAdapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);

        String title = c.getString(
                c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
        menu.setHeaderTitle(title);

        MenuItem item = menu.add(0, EDIT_ITEM, 0, R.string.context_menu_edit);
        AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo)
                item.getMenuInfo();
        // Carries the pressed row's position into the item's menu info. c's position equals the
        // list position because getItem just moved it there.
        itemInfo.position = c.getPosition();
        String filename = c.getString(
                c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        File f = new File(filename);
        // Delete is offered only when the file itself is writable.
        if (f.canWrite()) {
            item = menu.add(0, DELETE_ITEM, 0, R.string.delete_audio);
            itemInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            itemInfo.position = c.getPosition();
        }
        // Ringtone rows get both the default-ringtone and contact items. Notification rows get
        // only the default item, labelled for notifications. Other rows get neither.
        if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)) != 0) {
            menu.add(0, SET_AS_RINGTONE, 0, R.string.context_menu_default_ringtone);
            menu.add(0, ASSIGN_TO_CONTACT, 0, R.string.context_menu_assign_to_contact);
        } else if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)) != 0) {
            menu.add(0, SET_AS_RINGTONE, 0, R.string.context_menu_default_notification);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Stops any playback before acting.
        resetPlayer();
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // Moving the adapter's cursor to the pressed row here is what makes setAsDefaultRingtone
        // and getCurrentUri act on that row, since they read the cursor's current row.
        Cursor c = (Cursor) getListAdapter().getItem(info.position);
        switch (item.getItemId()) {
            case EDIT_ITEM:
                editAudio(c);
                return true;
            case DELETE_ITEM:
                showDeleteDialog(c);
                return true;
            case SET_AS_RINGTONE:
                setAsDefaultRingtone();
                return true;
            case ASSIGN_TO_CONTACT:
                // openChooseContact reports the item as handled even when the chooser could not be
                // started.
                return openChooseContact(item);
            default:
                return super.onContextItemSelected(item);
        }
    }

    private boolean openChooseContact(MenuItem item) {
        try {
            Intent intent = ContactsRingtoneActivity.createChooseModeIntent(this, getCurrentUri());
            // Started under its own request code; onActivityResult acts only on code 1, so this
            // result is not used here.
            startActivityForResult(intent, AUDIOCUTTER_CHOOSE_CONTACT);
        } catch (Exception e) {
            Log.e("AudioCutter", "Couldn't open Choose Contact window");
        }

        return true;

    }

    /**
     * Builds the content URI of the adapter cursor's current row from its table URI column and its
     * _ID, and returns null when that column is not found. Example: an external row with _ID 42
     * yields the external audio table URI followed by /42.
     */
    private Uri getCurrentUri() {
        Cursor c = cursorAdapter.getCursor();

        int audioColumnIndex = getAudioColumnIndex(c);
        if (audioColumnIndex == -1)
            return null;
        else
            return Uri.parse(c.getString(audioColumnIndex) + "/"
                    + c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
    }

    private void showDeleteDialog(final Cursor c) {
        // Storing current position of listview
        final int positionOfListViewCursor = c.getPosition();

        // Storing filename from above cursor
        int filenameColumnIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        String filenameOfListViewCursor = c.getString(filenameColumnIndex);

        Cursor adapterCursor = cursorAdapter.getCursor();

        // Storing current position of the adapter cursor
        int positionOfAdapterCursor = adapterCursor.getPosition();

        adapterCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        String filenameOfAdapterCursor = adapterCursor.getString(filenameColumnIndex);

        String artistOfMediaFileInMessage = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));

        // Declaring the dialog box
        CharSequence title = getResources().getText(R.string.app_name);
        CharSequence message = getResources().getText(R.string.alert_dialog_delete);
        CharSequence positiveButtonText = getResources().getText(R.string.delete_audio);

        ContextThemeWrapper ctw = null;
        // Uses the Holo light dialog theme from Honeycomb on, and the plain light theme before it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ctw = new ContextThemeWrapper( this, android.R.style.Theme_Holo_Light_Dialog );
        } else {
            ctw = new ContextThemeWrapper( this, android.R.style.Theme_Light );
        }

        new AlertDialog.Builder(ctw)
                .setTitle(positiveButtonText)
                .setMessage(message)
                .setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The row is found again by the position saved when the dialog opened, not
                        // through c, whose current row may have moved by the time OK is pressed.
                        deleteItem(positionOfListViewCursor);
                    }
                })
                .setNegativeButton(R.string.alert_cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                })
                .setCancelable(true)
                .show();
    }

    /**
     * Acts on the adapter cursor's current row, which onContextItemSelected has moved to the
     * pressed row. The menu offers this only for ringtone or notification rows, so any row whose
     * IS_RINGTONE is 0 is set as the notification sound.
     */
    private void setAsDefaultRingtone() {
        Cursor c = cursorAdapter.getCursor();
        int origItemPos = c.getPosition();
        int filenameColumnIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);

        String filename = c.getString(filenameColumnIndex);
        if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)) != 0) {
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE,
                    getCurrentUri());
            Toast.makeText(this, R.string.default_ringtone_set_success, Toast.LENGTH_SHORT).show();
        } else {
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION,
                    getCurrentUri());
            Toast.makeText(this, R.string.default_notification_set_success, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletes the file, then its MediaStore row by _ID in the row's own table (ids of the two
     * tables overlap).
     */
    private void deleteItem(final int pos) {
        // getItem positions the adapter's cursor on the row, so c and the later
        // getAudioColumnIndex reads refer to it.
        Cursor c = (Cursor) getListAdapter().getItem(pos);
        final String filename = c.getString(
                c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        // Without the table URI column there is no table to delete from, so nothing is removed,
        // not even the file.
        if (getAudioColumnIndex(c) == -1) {
            showErrorDialog(getResources().getText(R.string.delete_failed));
            return;
        }

        File f = new File(filename);
        if (!f.delete()) {
        }

        String id = c.getString(
                c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
        // The _ID goes in as a bound argument. A count of 0, for instance when the row is already
        // gone, shows the failure dialog.
        int numDeleted = getContentResolver().delete(
                Uri.parse(c.getString(getAudioColumnIndex(c))),
                MediaStore.Audio.Media._ID + "=?",
                new String[]{id});
        if (numDeleted <= 0) {
            showErrorDialog(getResources().getText(R.string.delete_failed));
        }
        // Redraws the list from the cursor the adapter already holds.
        cursorAdapter.notifyDataSetChanged();
    }

    /**
     * Each projection adds its table's URI as a quoted literal column, so internal rows carry one
     * column name and external rows another. Both URIs are tried, each plain and in quotes,
     * because the column name may be reported either way. Returns -1 if none matches.
     */
    private int getAudioColumnIndex(Cursor c) {
        int ret = -1;
        for (String uri : Arrays.asList(MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString(),
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())) {
            ret = c.getColumnIndex(uri);
            if (ret >= 0)
                break;
            ret = c.getColumnIndex("\"" + uri + "\"");
            if (ret >= 0)
                break;
        }

        return ret;
    }

    /**
     * Picks the icon from the first flag set, in the order ringtone, alarm, notification, music.
     */
    private void bindIcon(ImageView iv, Cursor c) {
        if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)) != 0) {
            iv.setImageResource(R.drawable.ic_ringtone_selectable);
        } else if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)) != 0) {
            iv.setImageResource(R.drawable.ic_alarm_selectable);
        } else if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)) != 0) {
            iv.setImageResource(R.drawable.ic_notification_selectable);
        } else if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC)) != 0) {
            iv.setImageResource(R.drawable.ic_music_selectable);
        }

        String filename = c.getString(
                c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        if (SoundFile.hasSupportedExtension(filename)) {
        }
    }

    /**
     * Not cancelable, so it closes only through its OK button; onCreate's shared-storage warning
     * also uses it.
     */
    private void showErrorDialog(CharSequence errInfo) {
        new AlertDialog.Builder(AudioCutterSelectActivity.this)
                .setTitle(getResources().getText(R.string.app_name))
                .setMessage(errInfo)
                .setPositiveButton(
                        R.string.alert_ok_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Nothing to do
                            }
                        }
                )
                .setCancelable(false)
                .show();
    }

    /**
     * Clears playingId to -1 and redraws the rows.
     */
    private void resetPlayer() {
        mediaPlayer.reset();
        playingId = -1;
        cursorAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the file path from c's DATA column and opens it, as a parsed URI, in the editor under
     * request code 1, whose result onActivityResult forwards. Playback is reset whether or not the
     * editor started.
     */
    final void editAudio(Cursor c) {
        int filenameColumnIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        String filename = c.getString(filenameColumnIndex);

        Cursor adapterCursor = cursorAdapter.getCursor();
        int curposition = adapterCursor.getPosition();
        int colindex = adapterCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        String curfilename = adapterCursor.getString(filenameColumnIndex);

        try {
            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(filename));
            intent.putExtra("is_from_outside", false);
            intent.putExtra("is_from_media_store", true);
            intent.setClassName(
                    "com.fennero.audiocutter",
                    "com.fennero.audiocutter.AudioCutterEditActivity");
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            Log.e("AudioCutter", "Couldn't start editor");
        }
        resetPlayer();
    }

    /**
     * Both projections list the same columns in the same order, so a column index means the same
     * in either cursor. Only the last entry, the quoted table URI, differs in name, which
     * getAudioColumnIndex handles.
     */
    private static final String internalColumns[] = {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_MUSIC,
            "\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\""
    };

    private static final String externalColumns[] = {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_MUSIC,
            "\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\"",
    };

    /**
     * Synchronized with the load callbacks. The list is emptied and both cursors cleared, so
     * nothing shows until both filtered loads return. Without an adapter (onCreate returned early
     * while storage is shared) there is no list to filter, and nothing is loaded.
     */
    final synchronized void restartLoaders() {
        if (cursorAdapter == null) {
            return;
        }
        Bundle bundle = new Bundle();
        // searchView is set in onCreateOptionsMenu, and only its listeners call this method, so it
        // is non-null here.
        bundle.putString("filter", searchView.getQuery().toString());
        cursorAdapter.swapCursor(null);
        getLoaderManager().restartLoader(INTERNAL_CURSOR_ID, bundle, this);
        getLoaderManager().restartLoader(EXTERNAL_CURSOR_ID, bundle, this);
        // Cleared after the restarts so handleLoadedCursor waits for both new results and never
        // merges a new cursor with one from the previous query.
        internalCursor = null;
        externalCursor = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 is the editor's request. On success its data becomes this activity's own result,
        // without finishing.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.select_options, menu);
        // The listeners reload on every change to the text as well as on submit.
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    restartLoaders();
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    restartLoaders();
                    return true;
                }
            });
        }
        return true;
    }

    /**
     * Builds a CursorLoader for one of the two tables. The where clause and its argument list grow
     * in step, so the n-th ? always takes the n-th value. Unknown ids get no loader.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Uri baseUri;
        String selectColumns[];
        switch (id) {
            case INTERNAL_CURSOR_ID:
                baseUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
                selectColumns = internalColumns;
                break;
            case EXTERNAL_CURSOR_ID:
                baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                selectColumns = externalColumns;
                break;
            default:
                return null;
        }

        String where = "";
        ArrayList<String> selectionValuesList = new ArrayList<String>();

        if (showAllFiles) {
            where = "(" +
                    "_DATA LIKE ?" +
                    ")";
            selectionValuesList.add("%");
        } else {

            String[] extensions = SoundFile.getSupportedExtensions();

            // Example with two extensions a and b: the first pass finds where empty and adds no
            // OR, the second adds one, giving (_DATA LIKE ?) OR (_DATA LIKE ?) with the arguments
            // %.a and %.b.
            for (String ext : extensions) {
                selectionValuesList.add("%." + ext);
                if (where.length() > 1) {
                    where += " OR ";
                }
                where += "(" +
                        "_DATA LIKE ?" +
                        ")";
            }
            where = "(" + where + ")";
            where = "(" + where + ") AND (" +
                    "_DATA NOT LIKE ?)";
            selectionValuesList.add("%espeak-data/scratch%");
        }

        String filter = "";
        if (args != null) {
            filter = args.getString("filter");
        }
        // The search text is bound three times as %text%, once each for title, artist and album,
        // so % and _ typed by the user act as LIKE wildcards. A null or empty filter adds nothing.
        if (filter != null && filter.length() > 0) {
            filter = "%" + filter + "%";
            where = "(" + where + " AND " +
                    "((" + "TITLE LIKE ?) OR (" +
                    "ARTIST LIKE ?) OR (" +
                    "ALBUM LIKE ?)" +
                    "))";
            selectionValuesList.add(filter);
            selectionValuesList.add(filter);
            selectionValuesList.add(filter);
        }

        String selectionValues[] = selectionValuesList
                .toArray(new String[selectionValuesList.size()]);

        // Each table's rows come back in MediaStore's default audio sort order, sorted separately
        // per table.
        return new CursorLoader(this, baseUri, selectColumns,
                where, selectionValues, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
    }

    /**
     * Stores the cursor under its loader's id. Once both are present, one MergeCursor shows
     * internal rows followed by external rows; until then the list keeps whatever cursor it had,
     * or none after restartLoaders. Synchronized with restartLoaders and onLoaderReset, which
     * clear the same fields.
     */
    synchronized public void handleLoadedCursor(Loader loader, Cursor newCursor) {
        switch (loader.getId()) {
            case INTERNAL_CURSOR_ID:
                internalCursor = newCursor;
                break;
            case EXTERNAL_CURSOR_ID:
                externalCursor = newCursor;
                break;
            default:
                return;
        }

        if (internalCursor != null && externalCursor != null) {
            mergedCursor = new MergeCursor(new Cursor[]{internalCursor, externalCursor});
            // swapCursor returns the replaced cursor rather than closing it.
            cursorAdapter.swapCursor(mergedCursor);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleLoadedCursor(loader, (Cursor) data);
    }

    @Override
    public synchronized void onLoaderReset(Loader loader) {
        // Drops every cursor reference so none is used after its loader gives it up.
        cursorAdapter.swapCursor(null);
        internalCursor = null;
        externalCursor = null;
        mergedCursor = null;
    }

    /**
     * Called when the activity is finishing
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is null when onCreate returned early for shared storage or failed before
        // creating it.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // When playback ends, the player is reset and the rows are redrawn.
        resetPlayer();
    }

    // Loaders
    private static final int INTERNAL_CURSOR_ID = 0;
    /**
     * Together with internal id 0, picks the table and projection in onCreateLoader and the field
     * to fill in handleLoadedCursor.
     */
    private static final int EXTERNAL_CURSOR_ID = 1;
    /**
     * Context menu item ids, matched in onContextItemSelected.
     */
    private static final int EDIT_ITEM = 4;
    private static final int DELETE_ITEM = 5;
    private static final int SET_AS_RINGTONE = 6;
    private static final int ASSIGN_TO_CONTACT = 7;
    SimpleCursorAdapter cursorAdapter;
    /**
     * Request code for the contact chooser, kept apart from the editor's code 1.
     */
    private static final int AUDIOCUTTER_CHOOSE_CONTACT = 2;
    /**
     * Latest cursor from each loader; null means that load has not arrived since the last restart
     * or reset.
     */
    private Cursor internalCursor;
    private Cursor externalCursor;
    private Cursor mergedCursor;
    private SearchView searchView;

    private boolean showAllFiles;

    // Media Player
    MediaPlayer mediaPlayer;
    /**
     * -1 means no item is playing.
     */
    long playingId = -1;

}
