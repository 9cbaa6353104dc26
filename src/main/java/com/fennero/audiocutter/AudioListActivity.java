/*
 * Shows a list of audio file paths supplied by AudioListAdapter and lets the user play, edit,
 * share or delete a file, or set it as the default ringtone, notification or a contact's ringtone.
 * A context menu on a row or on its add view records selectedPosition, and every menu action then
 * reads it. Setting a sound copies the file into a ringtones or notifications folder on external
 * storage, registers it in MediaStore through addToMediaStore and then applies it. When a copy is
 * needed, it runs on a worker thread and the remaining steps continue on the main thread through
 * handler. playingPosition tracks the single file the shared MediaPlayer is playing.
 */
package com.fennero.audiocutter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.cyvelor.common.customdialog.CustomDialog;
import com.fennero.audiocutter.contacts.ContactsRingtoneActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Acts as its own player-completion, back-button and row-click listener.
 */
public class AudioListActivity extends Activity implements MediaPlayer.OnCompletionListener, View.OnClickListener,
        AdapterView.OnItemClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 marks no selection and nothing playing.
        selectedPosition = -1;
        playingPosition = -1;
        progressDialog = null;

        setContentView(R.layout.audio_list);

        adapter = new AudioListAdapter(this);
        ListView lv = findViewById(R.id.list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
        registerForContextMenu(lv);
        findViewById(R.id.btn_back).setOnClickListener(this);
        // Created on the main thread, so runnables posted to it from the copy thread run there.
        handler = new Handler();
        initViews();
        mediaPlayer = new MediaPlayer();
    }

    @Override
    protected void onResume() {
        // Reloads the file list each time the activity comes to the front.
        adapter.refresh();
        ListView lv = findViewById(R.id.list);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        adapter = null;
        // A copy still in progress may post to handler later; it then finds progressDialog null
        // and skips dismissing it.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        mediaPlayer.release();
        mediaPlayer = null;
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (v.getId() == R.id.list) {
            ListView lv = (ListView)v;
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
            String filename = (String)adapter.getItem(acmi.position);
            String title = MediaUtils.getFileNameWithoutExtension(filename);
            // The menu actions read the row from selectedPosition rather than from the menu item.
            selectedPosition = acmi.position;
            menu.setHeaderTitle(title);
            menu.add(0, EDIT_ITEM, 0, R.string.context_menu_edit);
            menu.add(0, DELETE_ITEM, 0, R.string.delete_audio);
            menu.add(0, SHARE, 0, R.string.context_menu_share);
            menu.add(0, SET_AS_RINGTONE, 0, R.string.context_menu_default_ringtone);
            menu.add(0, ASSIGN_TO_CONTACT, 0, R.string.context_menu_assign_to_contact);
            menu.add(0, SET_AS_NOTIFICATION, 0, R.string.context_menu_default_notification);
        } else if (v.getId() == R.id.add) {
            // The add view carries its row position as an Integer tag.
            selectedPosition = (Integer)v.getTag();
            menu.setHeaderTitle(MediaUtils.getFileNameWithoutExtension((String)adapter.getItem(selectedPosition)));
            menu.add(0, EDIT_ITEM, 0, R.string.context_menu_edit);
            menu.add(0, DELETE_ITEM, 0, R.string.delete_audio);
            menu.add(0, SHARE, 0, R.string.context_menu_share);
            menu.add(0, SET_AS_RINGTONE, 0, R.string.context_menu_default_ringtone);
            menu.add(0, ASSIGN_TO_CONTACT, 0, R.string.context_menu_assign_to_contact);
            menu.add(0, SET_AS_NOTIFICATION, 0, R.string.context_menu_default_notification);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Any playback is stopped before every menu action.
        resetPlayback();
        switch (item.getItemId()) {
            case SET_AS_RINGTONE:
                setAsDefault(true);
                return true;
            case SET_AS_NOTIFICATION:
                setAsDefault(false);
                return true;
            case EDIT_ITEM:
                editAudio();
                return true;
            case SHARE:
                shareAudio();
                return true;
            case ASSIGN_TO_CONTACT:
                assignToContact();
                return true;
            case DELETE_ITEM:
                // An out-of-range selection falls through to the default handling instead of
                // opening the dialog.
                if (selectedPosition < 0 || selectedPosition >= adapter.getCount())
                    return super.onContextItemSelected(item);
                String filename = (String)adapter.getItem(selectedPosition);
                showDeleteDialog(filename);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    private void showDeleteDialog(final String filename) {
        new CustomDialog.Builder(this)
            .setMessage(R.string.alert_dialog_delete)
            .setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        File f = new File(filename);
                        if (!f.delete()) {
                        }
                        // The path is removed from both tables by DATA, since the file may be
                        // registered in either. Exceptions from the file delete or either removal
                        // are ignored, and the list is refreshed regardless.
                        getContentResolver().delete(
                                MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                                MediaStore.MediaColumns.DATA + "=?",
                                new String[]{filename});
                        getContentResolver().delete(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                MediaStore.MediaColumns.DATA + "=?",
                                new String[]{filename});
                    } catch (Exception e) {
                    }
                    adapter.refresh();
                    adapter.notifyDataSetChanged();
                }
            })
            .setNegativeButton(R.string.alert_cancel_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            })
            .create()
            .show();
    }

    public int getPlayingPosition() {
        return playingPosition;
    }

    /**
     * Resets first so the player is idle before any new source. Tapping the playing item again
     * stops it, and any other item starts from its path. Example: while 2 plays, togglePlayback(2)
     * gives -1 and silence, and togglePlayback(5) plays 5. If setup or start fails, nothing is
     * marked playing.
     */
    public void togglePlayback(int itemPos) {
        mediaPlayer.reset();
        if (playingPosition == itemPos) {
            playingPosition = -1;
        } else {
            Uri uri = Uri.parse((String) adapter.getItem(itemPos));
            try {
                mediaPlayer.setDataSource(this, uri);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setLooping(false);
                mediaPlayer.prepare();
                mediaPlayer.start();
                playingPosition = itemPos;
            } catch (Exception e) {
                playingPosition = -1;
                mediaPlayer.reset();
            }
        }
    }

    /**
     * Returns the content URI under which fullFile is registered with ringtone or notification
     * flags, or null. The table comes from the path via getContentUriForPath. An existing row with
     * that DATA path is updated in place. If nothing updates or no _ID was found, the rows for the
     * path are deleted and a fresh one is inserted. Insert failures are swallowed and leave null.
     */
    private Uri addToMediaStore(boolean isRing, String fullFile) {
        Uri uri = null;

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, fullFile);
        values.put(MediaStore.Audio.Media.TITLE, MediaUtils.getFileNameWithoutExtension(fullFile));
        File file = new File(fullFile);
        values.put(MediaStore.MediaColumns.SIZE, Long.valueOf(file.length()));
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name));
        // Alarm and music flags are always cleared; exactly one of the ringtone and notification
        // flags is set true below.
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        Uri base = MediaStore.Audio.Media.getContentUriForPath(fullFile);
        Cursor cursor = (base != null)
            ? getContentResolver().query(base, null, MediaStore.MediaColumns.DATA + "=?", new String [] {fullFile}, null)
            : null;
        if (cursor != null && cursor.moveToFirst()) {
          int idIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
          if (idIndex >= 0) {
            uri = Uri.withAppendedPath(base, "" + cursor.getInt(idIndex));
          }

            if (isRing) {
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
            } else {
                values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            }
            int numRowsUpdated = getContentResolver().update(
              base,
              values,
              MediaStore.MediaColumns.DATA + "=?",
              new String [] {fullFile});
          if ((numRowsUpdated <= 0 || uri == null)) {
              try {
                  getContentResolver().delete(base, MediaStore.MediaColumns.DATA + "=?", new String [] {fullFile});
                  uri = getContentResolver().insert(base, values);
                } catch (Exception e) {
              }
          }
        } else {
            if (isRing) {
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
            } else {
                values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            }
            try {
                uri = getContentResolver().insert(base, values);
            } catch (Exception e) {
            }
        }
        if (cursor != null)
            cursor.close();

        return uri;
    }

    /**
     * Returns the destination path only when a copy already exists with the source's length, for
     * example both 52000 bytes; the caller then registers and applies it. Otherwise it starts a
     * background copy and returns null, and the thread's posted runnable finishes the same work,
     * with isContact choosing the last step. Also returns null when nothing valid is selected.
     */
    private String copyToRingtoneDir(final boolean isRing, final boolean isContact) {

        String fullFile = null;

        if (selectedPosition >= 0 && selectedPosition < adapter.getCount()) {
            String filename = (String) adapter.getItem(selectedPosition);
            String shortFile = FileUtils.getFileName(filename);
            // Ringtones and notifications go to separate folders under external storage; mkdirs
            // creates them when needed.
            String path = Environment.getExternalStorageDirectory().getPath();
            if (!path.endsWith("/"))
                path += "/";
            if (isRing) {
                path += "media/audio/ringtones/";
            } else {
                path += "media/audio/notifications/";
            }

            new File(path).mkdirs();

            fullFile = path + shortFile;
            final File fileOut = new File(fullFile);
            final File fileIn = new File(filename);

            // A missing source also takes this branch; its copy then fails and nothing is
            // registered.
            if (!fileOut.exists() || !fileIn.exists() || fileOut.length() != fileIn.length()) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setTitle(R.string.copying);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                // The user cannot dismiss the spinner; only the posted runnable or onDestroy
                // closes it.
                progressDialog.show();

                final String copiedFile = fullFile;
                Thread t = new Thread() {
                    // Written on the copy thread and read in the runnable it posts afterwards.
                    boolean copied;

                    public void run() {
                        // Both streams are closed whether or not the copy fails.
                        try (FileInputStream in = new FileInputStream(fileIn);
                             FileOutputStream out = new FileOutputStream(fileOut)) {
                            byte[] buffer = new byte[8192];
                            int count;
                            while ((count = in.read(buffer)) != -1)
                                out.write(buffer, 0, count);
                            copied = true;
                        } catch (Exception e) {
                        }
                        // The dialog, MediaStore and ringtone steps run on the main thread through
                        // handler.
                        handler.post(new Runnable() {
                            public void run() {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                                // A failed copy is not registered, so a partly written or missing
                                // file is never set.
                                Uri uri = copied ? addToMediaStore(isRing, copiedFile) : null;
                                if (uri != null) {
                                    if (isContact)
                                        openChooseContact(uri);
                                    else
                                        applyDefaultSound(isRing, uri);
                                }
                            }
                        });
                    }
                };
                t.start();
                // Null tells createSoundUri that the work continues in the background, so its
                // caller does nothing more.
                fullFile = null;
            }
        }
        return fullFile;
    }

    /**
     * Failures to open the chooser are only logged.
     */
    private void openChooseContact(Uri uri) {
        try {
            Intent intent = ContactsRingtoneActivity.createChooseModeIntent(this, uri);
            startActivityForResult(intent, AUDIOCUTTER_CHOOSE_CONTACT);
        } catch (Exception e) {
            Log.e("AudioCutter", "Couldn't open Choose Contact window");
        }

        return;
    }

    /**
     * Applies the sound here only when the copy was already in place; otherwise the copy thread
     * applies it once done.
     */
    private void setAsDefault(boolean isRingtone) {
        Uri fileToBeSet = createSoundUri(isRingtone, false);
        if (fileToBeSet != null)
            applyDefaultSound(isRingtone, fileToBeSet);
    }

    private void applyDefaultSound(boolean isRingtone, Uri fileToBeSet) {
        if (isRingtone) {
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE,
                    fileToBeSet);
            Toast.makeText(this, R.string.default_ringtone_set_success, Toast.LENGTH_SHORT).show();
        } else {
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION,
                    fileToBeSet);
            Toast.makeText(this, R.string.default_notification_set_success, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies the file, then registers it; null when the copy runs in the background or
     * registration fails.
     */
    private Uri createSoundUri(boolean isRingtone, boolean isContact) {
        Uri finalUri = null;
        String fileToBeAdded = copyToRingtoneDir(isRingtone, isContact);
        if (fileToBeAdded != null)
            finalUri = addToMediaStore(isRingtone, fileToBeAdded);
        return finalUri;
    }

    /**
     * Clears playingPosition and redraws the rows so none shows as playing.
     */
    private void resetPlayback() {
        playingPosition = -1;
        mediaPlayer.reset();
        adapter.notifyDataSetChanged();
    }

    private void shareAudio() {
        if (selectedPosition < 0 || selectedPosition >= adapter.getCount())
            return;
        String filename = (String) adapter.getItem(selectedPosition);
        try {
            File file = new File(filename);
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            // Shares a file URI of the path with any app that accepts audio. If no activity can be
            // started, a toast says so.
            intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));
            intent.setType("audio/*");
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "No apps installed can send this audio", Toast.LENGTH_LONG).show();
        }
    }

    private void assignToContact() {
        // A contact's sound is copied to the ringtones folder and flagged as a ringtone.
        Uri fileToBeSet = createSoundUri(true, true);
        if (fileToBeSet != null) {
            openChooseContact(fileToBeSet);
        }
    }

    /**
     * Opens the selected path in the editor without waiting for a result, then stops playback.
     */
    private void editAudio() {
        if (selectedPosition < 0 || selectedPosition >= adapter.getCount())
            return;
        String filename = (String) adapter.getItem(selectedPosition);
        try {
            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(filename));
            intent.putExtra("is_from_outside", false);
            intent.setClassName(
                    "com.fennero.audiocutter",
                    "com.fennero.audiocutter.AudioCutterEditActivity");
            startActivity(intent);
        } catch (Exception e) {
            Log.e("AudioCutter", "Couldn't start editor");
        }
        resetPlayback();
    }

    private void initViews() {
    }

    /**
     * Context menu item ids, matched in onContextItemSelected.
     */
    private final static int EDIT_ITEM = 4;
    private final static int DELETE_ITEM = 5;
    private final static int SET_AS_RINGTONE = 6;
    private final static int SET_AS_NOTIFICATION = 7;
    private final static int ASSIGN_TO_CONTACT = 8;
    private final static int SHARE = 9;
    /**
     * Request code for the contact chooser.
     */
    private static final int AUDIOCUTTER_CHOOSE_CONTACT = 2;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_back:
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A plain tap edits the tapped file.
        selectedPosition = position;
        editAudio();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        resetPlayback();
    }

    /**
     * Row the next menu action works on. -1 or past the end means none, and every action checks
     * for that.
     */
    int selectedPosition;

    MediaPlayer mediaPlayer;
    /**
     * Row the player is playing, or -1.
     */
    int playingPosition = -1;
    /**
     * Non-null only while a copy is running.
     */
    ProgressDialog progressDialog;
    Handler handler;
    AudioListAdapter adapter;
}
