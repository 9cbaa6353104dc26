/*
 * Shows one list of audio rows from a view model cursor. The fragment type (library, user or
 * saved) picks the data and the context menu items, and the search box sets the view model's
 * filter. A long press records the row in selectedPosition, and a menu pick then edits, shares or
 * deletes the row, or marks it as ringtone, notification or alarm through applyAsDefault.
 * applyAsDefault writes MediaStore flags and sets the RingtoneManager default. When the media
 * store throws a recoverable security exception, the system consent screen is started with a
 * request code. onActivityResult then replays the delete or the set-as call using the stored
 * position, type and default flag. The cursor is reloaded on every resume, and after a successful
 * delete when StorageUtils asks for it.
 */
package com.fennero.audiocutter.selectaudio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.RecoverableSecurityException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.fennero.audiocutter.MediaUtils;
import com.fennero.audiocutter.R;
import com.google.android.material.snackbar.Snackbar;
import com.permissionx.guolindev.PermissionX;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;

import util.StorageUtils;

/**
 * Fragment that displays the audio list
 */
public class SelectAudioFragment extends Fragment implements SelectAudioActivity.PlaybackCallbacks {

    /**
     * Key for the fragment type, written both into the newInstance arguments and into the saved
     * instance state.
     */
    private static final String KEY_FRAGMENT_TYPE = "fragment_type";

    /**
     * Fragment types, also used as the context menu group id. Each fragment in the activity
     * receives every context item pick, so onContextItemSelected uses the group id to ignore items
     * built by another fragment.
     */
    public static final int FRAGMENT_TYPE_LIBRARY = 1;
    public static final int FRAGMENT_TYPE_USER = 2;
    public static final int FRAGMENT_TYPE_SAVED = 3;


    /**
     * Menu item ids are offsets from Menu.FIRST and only need to differ from each other; the gaps
     * between the values carry no meaning here.
     */
    private static final int MENU_EDIT = Menu.FIRST + 3;
    private static final int MENU_DELETE = Menu.FIRST + 4;
    private static final int MENU_SET_RINGTONE = Menu.FIRST + 5;
    private static final int MENU_SET_CONTACT = Menu.FIRST + 6;
    private static final int MENU_SET_NOTIFICATION = Menu.FIRST + 7;
    private static final int MENU_SET_ALARM = Menu.FIRST + 8;
    private static final int MENU_SHARE = Menu.FIRST + 13;
    private static final int MENU_REPORT_BUG = Menu.FIRST + 14;
    private static final int MENU_SET_CONTACT_ALL = Menu.FIRST + 15;

    /**
     * updateRingtoneFile reads pendingValues, ringtoneUri and ringtoneType, so all three must be
     * set before a CopyFileTask finishes.
     */
    ContentValues pendingValues;
    AudioListAdapter adapter;
    Uri ringtoneUri;
    int ringtoneType;
    /**
     * setType, applyDefault and selectedPosition together hold the request that onActivityResult
     * replays after the user grants access for RECOVERY_REQUEST_CODE.
     */
    private int setType;
    /**
     * Adapter position of the long-pressed row, captured in onCreateContextMenu. Later code moves
     * the cursor back to it instead of trusting the cursor's current position.
     */
    private int selectedPosition;
    private int DELETE_REQUEST_CODE = 101;
    /**
     * Static so that the static applyAsDefault can pass it when it starts the consent screen from
     * the activity.
     */
    public static int RECOVERY_REQUEST_CODE = 102;
    boolean applyDefault;
    int fragmentType;
    private static final String KEY_SELECTING_MODE = "selecting_mode";
    /**
     * When true, the list gets no context menu, and the flag is passed on to the adapter.
     */
    boolean selectingMode = false;

    /**
     * Created in onCreate for this fragment type; its cursor data is observed in onCreateView and
     * takes filter and reload calls.
     */
    private CursorViewModel<AudioCursorLoader> viewModel;

    /**
     * Inputs to applyAsDefault: each picks the IS_* column that is set to 1 and, except
     * TYPE_MUSIC, the RingtoneManager type whose default is changed.
     */
    public static final int TYPE_RINGTONE = 0;
    public static final int TYPE_NOTIFICATION = 1;
    public static final int TYPE_ALARM = 2;
    public static final int TYPE_MUSIC = 3;

    /**
     * The position is saved now because the OK button runs deleteItem later, and deleteItem moves
     * the cursor back to this row. Cancel and dismiss do nothing.
     */
    private void showDeleteDialog(Cursor cursor) {
        selectedPosition = cursor.getPosition();
        CharSequence message = getResources().getText(R.string.delete_confirm);
        CharSequence dialogTitle = getResources().getText(R.string.delete);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), android.R.style.Theme_Holo_Light_Dialog));
        builder.setTitle(dialogTitle).setMessage(message).setPositiveButton(R.string.common_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteItem();
            }
        }).setNegativeButton(R.string.common_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setCancelable(true).show();
    }

    /**
     * Arguments survive fragment recreation, and onCreate reads both values back from them.
     */
    public static SelectAudioFragment newInstance(int fragmentType, boolean selectingMode) {
        SelectAudioFragment fragment = new SelectAudioFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_FRAGMENT_TYPE, fragmentType);
        bundle.putBoolean(KEY_SELECTING_MODE, selectingMode);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Removes the file at the row's DATA path directly, then deletes the media store row by its
     * _ID. A null or closed cursor makes the call do nothing. If the row has no _ID column, it
     * returns with only the file removed.
     */
    private void deleteItem() {
        Cursor cursor = adapter.getCursor();
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToPosition(selectedPosition);
            int colIdx = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            if (colIdx >= 0) {
                String filePath = cursor.getString(colIdx);
                File file = new File(filePath);
                file.delete();
            }

            colIdx = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            if (colIdx < 0) {
                return;
            }
            long currentId = cursor.getLong(colIdx);
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, currentId);

            try {
                // On storage setups that StorageUtils flags, the row is opened in write mode and
                // closed first. That open can itself throw a recoverable security exception, which
                // leads into the consent flow below.
                if (StorageUtils.shouldOpenForWriteBeforeDelete()) {
                    // open the item for writing before deleting it
                    getActivity().getContentResolver().openFileDescriptor(uri, "w").close();
                }
                int numDeleted = getContext().getContentResolver().delete(uri, null, null);
                // A count of zero means no row matched, and it is reported as a failure. Without
                // the StorageUtils flag no reload is forced here, though onResume reloads later.
                if (numDeleted > 0) {
                    if (StorageUtils.shouldReloadAfterDelete()) {
                        viewModel.getCursorData().reload(true);
                    }
                } else {
                    showError(getResources().getText(R.string.operation_failed));
                }
            } catch (SecurityException e) {
                // From Android Q on, a recoverable exception carries a user action. Starting it
                // through the fragment routes the result to this fragment's onActivityResult with
                // DELETE_REQUEST_CODE, which runs deleteItem again for selectedPosition.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (e instanceof RecoverableSecurityException) {
                        RecoverableSecurityException exception = (RecoverableSecurityException) e;
                        IntentSender intentSender = exception.getUserAction().getActionIntent().getIntentSender();
                        try {
                            startIntentSenderForResult(intentSender, DELETE_REQUEST_CODE, null, 0, 0, 0, null);
                        } catch (Exception ex) {
                            showErrorRes(R.string.operation_failed);
                        }
                    } else {
                        showError(getResources().getText(R.string.operation_failed));
                    }
                } else {
                    showErrorRes(R.string.operation_failed);
                }
            } catch (Exception e) {
                showErrorRes(R.string.operation_failed);
            }
        }
    }

    /**
     * Sets CUSTOM_RINGTONE to null on every contact that has one, so those contacts fall back to
     * the system default ringtone. Failures and a zero update count are only printed to standard
     * output.
     */
    private void clearContactRingtones() {
        ContentValues contentValues = new ContentValues();
        // clear all
        contentValues.put(ContactsContract.Contacts.CUSTOM_RINGTONE, (String) null);
        try {
            int updated = getActivity().getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, contentValues, ContactsContract.Contacts.CUSTOM_RINGTONE + " IS NOT NULL", null);
            if (updated <= 0) {
                System.out.println("not updated");
            }
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Stores the type and the default flag before any early return, so a RECOVERY_REQUEST_CODE
     * result can replay the same request. Returns true only when the row became the default.
     */
    private boolean setAudioAs(int typeApply, boolean makeDefault, int position) {
        setType = typeApply;
        applyDefault = makeDefault;
        SelectAudioActivity activity = getSelectActivity();
        if (activity == null) {
            return false;
        }
        // Changing the system default sound needs the write-settings permission, so without it the
        // user is prompted and nothing is written.
        if (!MediaUtils.canWriteSettings(getContext())) {
            SelectAudioActivity.showWriteSettingsPrompt(activity);
            return false;
        }
        // move the cursor to the requested position
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        // Library rows and user rows build their content URIs differently inside
        // MediaUtils.getAudioUri, so the fragment type is passed down.
        boolean isLibrary = fragmentType == FRAGMENT_TYPE_LIBRARY;
        return applyAsDefault(activity, typeApply, makeDefault, cursor, isLibrary, getView());
    }


    /**
     * Writes the media flags for the cursor's current row. When makeDefault is true, it also makes
     * that row the system default for the chosen type, and returns true only when it did. The
     * cursor must already sit on the target row.
     */
    public static boolean applyAsDefault(Activity activity, int typeApply, boolean makeDefault, Cursor cursor, boolean isLibrary, View view) {
        // Try to set the audio as the default audio.
        String action;

        boolean fileExists = MediaUtils.dataFileExists(cursor);
        // A row whose data file is missing gets a toast and false before anything else is read.
        if (!fileExists) {
            Toast.makeText(activity, R.string.operation_failed, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (cursor == null || cursor.isClosed()) {
            return false;
        }

        // values ends up with the chosen IS_* flag at 1 and the other three at 0. For example,
        // TYPE_NOTIFICATION gives IS_RINGTONE=0, IS_MUSIC=0, IS_ALARM=0, IS_NOTIFICATION=1 and
        // soundType TYPE_NOTIFICATION. A typeApply outside the four constants matches no branch,
        // so only IS_RINGTONE=1 is put and soundType stays TYPE_RINGTONE.
        ContentValues values = new ContentValues();
        // set type
        action = MediaStore.Audio.Media.IS_RINGTONE;
        int successMessage;
        int soundType = RingtoneManager.TYPE_RINGTONE;
        successMessage = getMessageInt(typeApply);
        if (typeApply == TYPE_RINGTONE) {
            soundType = RingtoneManager.TYPE_RINGTONE;
            action = MediaStore.Audio.Media.IS_RINGTONE;
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, 0);
            values.put(MediaStore.Audio.Media.IS_MUSIC, 0);
            values.put(MediaStore.Audio.Media.IS_ALARM, 0);
        } else if (typeApply == TYPE_NOTIFICATION) {
            soundType = RingtoneManager.TYPE_NOTIFICATION;
            values.put(MediaStore.Audio.Media.IS_RINGTONE, 0);
            values.put(MediaStore.Audio.Media.IS_MUSIC, 0);
            values.put(MediaStore.Audio.Media.IS_ALARM, 0);
            action = MediaStore.Audio.Media.IS_NOTIFICATION;
        } else if (typeApply == TYPE_ALARM) {
            soundType = RingtoneManager.TYPE_ALARM;
            values.put(MediaStore.Audio.Media.IS_RINGTONE, 0);
            values.put(MediaStore.Audio.Media.IS_MUSIC, 0);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, 0);
            action = MediaStore.Audio.Media.IS_ALARM;
        } else if (typeApply == TYPE_MUSIC) {
            values.put(MediaStore.Audio.Media.IS_RINGTONE, 0);
            values.put(MediaStore.Audio.Media.IS_ALARM, 0);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, 0);
            action = MediaStore.Audio.Media.IS_MUSIC;
        }
        values.put(action, 1);


        // Title, artist and album are copied from the row into the update, so they are written
        // back with their current values. Any of these columns the cursor lacks is skipped.
        int colIdx = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
        if (colIdx >= 0) {
            values.put(MediaStore.Audio.Media.TITLE, cursor.getString(colIdx));
        }

        colIdx = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        if (colIdx >= 0) {
            values.put(MediaStore.Audio.Media.ARTIST, cursor.getString(colIdx));
        }

        colIdx = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
        if (colIdx >= 0) {
            values.put(MediaStore.Audio.Media.ALBUM, cursor.getString(colIdx));
        }

        // A row without an _ID column is rejected before any URI is built.
        colIdx = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
        if (colIdx < 0) {
            return false;
        }


        // Below Android Q the row's DATA path must name a file that exists. When DATA is missing
        // and makeDefault is false, filePath stays null, so the next check still returns false
        // with a toast.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            colIdx = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            if (colIdx < 0 && makeDefault) {
                Toast.makeText(activity, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                return false;
            }
            String filePath = null;
            if (colIdx >= 0) {
                filePath = cursor.getString(colIdx);
            }
            if (filePath == null || !new File(filePath).exists()) {
                Toast.makeText(activity, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        Uri baseUri;

        // The URI may be null. The update below then fails into its catch, and the default-setting
        // step is skipped.
        baseUri = MediaUtils.getAudioUri(cursor, isLibrary);

        // Flags are written only for non-library rows below Android Q. For library rows, and on Q
        // and later, values is built but unused, and only the default is set.
        if (!isLibrary && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                // change the file's metadata in the database
                int updated = activity.getContentResolver().update(baseUri, values, null, null);
                // A zero update count is only printed; it does not stop the default from being set
                // below.
                if (updated <= 0) {
                    System.out.println("update failed");
                }
            } catch (SecurityException securityException) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (securityException instanceof RecoverableSecurityException) {
                        RecoverableSecurityException recoverableSecurityException = (RecoverableSecurityException) securityException;
                        IntentSender intentSender = recoverableSecurityException.getUserAction().getActionIntent().getIntentSender();
                        try {
                            activity.startIntentSenderForResult(intentSender, RECOVERY_REQUEST_CODE, null, 0, 0, 0, null);
                        } catch (Exception ex) {
                            Snackbar.make(view, R.string.operation_failed, Snackbar.LENGTH_SHORT).show();
                        }
                    } else {
                        Snackbar.make(view, R.string.operation_failed, Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    Snackbar.make(view, R.string.operation_failed, Snackbar.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Snackbar.make(view, R.string.operation_failed, Snackbar.LENGTH_SHORT).show();
            }
        }
        // Set the audio as the system default for the chosen type
        if (makeDefault && baseUri != null) {
            Uri currentRingtone = null;
            try {
                RingtoneManager.setActualDefaultRingtoneUri(activity.getApplicationContext(), soundType, baseUri);
                currentRingtone = RingtoneManager.getActualDefaultRingtoneUri(activity.getApplicationContext(), soundType);
            } catch (Exception e) {
            }
            // Verify that the default now points to this audio.
            if (currentRingtone != null && currentRingtone.equals(baseUri)) {
                Toast.makeText(activity, successMessage, Toast.LENGTH_SHORT).show();
                return true;
            } else {
                Toast.makeText(activity, R.string.operation_failed, Toast.LENGTH_SHORT).show();
            }
        }
        // Also reached when makeDefault is false, so a flags-only call always returns false even
        // if the update succeeded.
        return false;
    }

    /**
     * Notification maps to its own message, and alarm and music share the alarm message. Ringtone
     * and any other value fall through to the ringtone message.
     */
    private static int getMessageInt(int type) {
        switch (type) {
            case TYPE_NOTIFICATION:
                return R.string.default_notification_success_message;
            case TYPE_ALARM:
            case TYPE_MUSIC:
                return R.string.default_alarm_success_message;
        }
        return R.string.default_ringtone_success_message;
    }

    /**
     * A Snackbar needs a view to attach to, so messages are dropped once the fragment's view is
     * gone.
     */
    private void showErrorRes(int res) {
        if (getView() != null) {
            Snackbar.make(getView(), res, Snackbar.LENGTH_SHORT).show();
        }
    }

    private void showError(CharSequence message) {
        if (getView() != null) {
            Snackbar.make(getView(), message, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Called through PlaybackCallbacks after onCreate registers this fragment with the activity;
     * it rebinds every row of the list.
     */
    @Override
    public void reset() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Receives the copied file path from CopyFileTask. The progress dialog is dismissed first, so
     * it closes on both outcomes. On success, the path is put into pendingValues as DATA and
     * written to ringtoneUri, and the ringtoneType default is set only when that update changed at
     * least one row. A null path means the copy failed.
     */
    void updateRingtoneFile(String filePath) {
        SelectAudioActivity activity = getSelectActivity();
        if (activity != null) {
            activity.dismissProgress();
        }
        if (filePath != null) {
            pendingValues.put(MediaStore.Audio.Media.DATA, filePath);
            int updated = getContext().getContentResolver().update(ringtoneUri, pendingValues, null, null);
            if (updated <= 0) {
                Toast.makeText(getContext(), R.string.operation_failed, Toast.LENGTH_SHORT).show();
            } else {
                RingtoneManager.setActualDefaultRingtoneUri(getContext().getApplicationContext(), ringtoneType, ringtoneUri);
            }
        } else {
            Toast.makeText(getContext(), R.string.operation_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns null when the fragment is detached or hosted by another activity, and callers treat
     * null as nothing to do.
     */
    SelectAudioActivity getSelectActivity() {
        Activity activity = getActivity();
        if (activity != null && activity instanceof SelectAudioActivity) {
            return (SelectAudioActivity) activity;
        }
        return null;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only RESULT_OK replays; a cancelled consent screen leaves everything as it was.
        // DELETE_REQUEST_CODE repeats deleteItem, and RECOVERY_REQUEST_CODE repeats setAudioAs
        // with the stored type, default flag and position.
        if (requestCode == DELETE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            deleteItem();
        } else if (requestCode == RECOVERY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            setAudioAs(setType, applyDefault, selectedPosition);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Copies a file off the main thread. The fragment is held through a SoftReference, so a queued
     * task does not keep it alive.
     */
    static class CopyFileTask extends AsyncTask<String, Void, String> {
        SoftReference<SelectAudioFragment> fragmentRef;

        public CopyFileTask(SelectAudioFragment fragment) {
            fragmentRef = new SoftReference<>(fragment);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // The parameter order is destination first, then source.
                String toFile = strings[0];
                String fromFile = strings[1];

                File inputFile = new File(fromFile);
                File outFile = new File(toFile);
                // Its result is ignored; the FileOutputStream below truncates any existing file at
                // that path.
                outFile.createNewFile();
                // Both files are closed also when the copy fails.
                try (FileInputStream in = new FileInputStream(inputFile);
                     FileOutputStream out = new FileOutputStream(outFile)) {
                    int length;
                    byte[] buffer = new byte[4 * 1024];

                    // read returns -1 at end of file, which ends the loop, and each chunk is at
                    // most the 4 KiB buffer.
                    while ((length = in.read(buffer)) > 0) {
                        out.write(buffer, 0, length);
                    }
                }


                return toFile;
            } catch (Exception e) {
                // Any failure, including a missing source, yields null, which updateRingtoneFile
                // reports as a failed operation.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String filePath) {
            SelectAudioFragment fragment = fragmentRef.get();
            // If the fragment has been collected, the result is dropped and nothing else runs.
            if (fragment == null) {
                return;
            }
            // updateRingtoneFile closes the progress dialog, and reports a failed copy (null).
            fragment.updateRingtoneFile(filePath);
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returning false lets the fragment that built this menu handle the item.
        if (fragmentType != item.getGroupId()) {
            return false;
        }
        SelectAudioActivity activity = getSelectActivity();
        if (activity == null) {
            return true;
        }
        // Selection mode is ended before any action, even for items that later fail.
        activity.finishSelection();
        Cursor cursor = adapter.getCursor();
        if (cursor != null && !cursor.isClosed()) {
            // The cursor is moved back to the long-pressed row; a negative position leaves the
            // cursor where it is.
            if (selectedPosition != cursor.getPosition() && selectedPosition >= 0) {
                cursor.moveToPosition(selectedPosition);
            }
            switch (item.getItemId()) {
                // Breaks out of the switch and ends at the final return true.
                case MENU_EDIT:
                    boolean isLibrary = fragmentType == FRAGMENT_TYPE_LIBRARY;
                    activity.openEditor(cursor, isLibrary);
                    break;
                case MENU_DELETE:
                    showDeleteDialog(cursor);
                    return true;
                // Each of these three items makes the row the system default for its type, and
                // failures are reported inside applyAsDefault.
                case MENU_SET_RINGTONE:
                    setAudioAs(TYPE_RINGTONE, true, selectedPosition);
                    return true;
                case MENU_SET_NOTIFICATION:
                    setAudioAs(TYPE_NOTIFICATION, true, selectedPosition);
                    return true;
                case MENU_SET_ALARM:
                    setAudioAs(TYPE_ALARM, true, selectedPosition);
                    return true;
                case MENU_SHARE: {
                    // Sharing needs the row's data file on disk; the URI comes from the same
                    // cursor, which is already on the selected row.
                    boolean fileExists = MediaUtils.dataFileExists(cursor);
                    if (!fileExists) {
                        Toast.makeText(getContext(), R.string.operation_failed, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    Uri baseUri = MediaUtils.getAudioUri(adapter.getCursor(), fragmentType == FRAGMENT_TYPE_LIBRARY);
                    if (baseUri != null) {
                        activity.shareAudio(baseUri);
                    }

                    return true;
                }
                case MENU_REPORT_BUG: {
                    // The URI may be null here, and it is passed to the dialog unchanged.
                    Uri baseUri = MediaUtils.getAudioUri(adapter.getCursor(), fragmentType == FRAGMENT_TYPE_LIBRARY);
                    activity.showSendEmailDialog(baseUri);
                    return true;
                }
                // Updates the row's flags without changing the system default (makeDefault is false).
                // It then requests contacts permission to assign the audio to a single contact.
                case MENU_SET_CONTACT:
                    // This check repeats the one in setAudioAs so the prompt appears before any
                    // other work. The return value of setAudioAs is ignored, so a failed flag
                    // update still goes on to the contact step.
                    if (!MediaUtils.canWriteSettings(getContext())) {
                        SelectAudioActivity.showWriteSettingsPrompt(activity);
                        return true;
                    }
                    boolean fileExists = MediaUtils.dataFileExists(cursor);
                    if (!fileExists) {
                        Toast.makeText(getContext(), R.string.operation_failed, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    setAudioAs(TYPE_RINGTONE, false, selectedPosition);
                    Uri baseUri = MediaUtils.getAudioUri(adapter.getCursor(), fragmentType == FRAGMENT_TYPE_LIBRARY);
                    if (baseUri != null) {
                        activity.requestContactsPermission(baseUri);
                    }

                    return true;
                // Makes the audio the default ringtone, then, once it is the default and the
                // contacts permission is granted, clears every contact's own ringtone so that all
                // contacts use it.
                case MENU_SET_CONTACT_ALL:
                    if (!MediaUtils.canWriteSettings(getContext())) {
                        SelectAudioActivity.showWriteSettingsPrompt(activity);
                        return true;
                    }
                    if (!setAudioAs(TYPE_RINGTONE, true, selectedPosition)) {
                        return true;
                    }
                    // Contact ringtones are cleared only when both contact permissions are
                    // granted; a denial leaves contacts unchanged.
                    PermissionX.init(this)
                            .permissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
                            .request((allGranted, grantedList, deniedList) -> { if (allGranted) clearContactRingtones(); });
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }

        // A null or closed cursor consumes the item without doing anything.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clearing the adapter makes the first cursor delivered to onCreateView build a new one.
        adapter = null;
        // Arguments take precedence, and saved state is read only when no arguments are set.
        if (getArguments() != null) {
            fragmentType = getArguments().getInt(KEY_FRAGMENT_TYPE);
            selectingMode = getArguments().getBoolean(KEY_SELECTING_MODE);
        } else if (savedInstanceState != null) {
            fragmentType = savedInstanceState.getInt(KEY_FRAGMENT_TYPE);
            selectingMode = savedInstanceState.getBoolean(KEY_SELECTING_MODE);
        }
        // The factory receives fragmentType, so this must run after the type is read above.
        viewModel = ViewModelProviders.of(this, new SelectAudioViewModelFactory(getActivity().getApplication(), fragmentType)).get(SelectAudioViewModel.class);
        SelectAudioActivity activity = getSelectActivity();
        if (activity != null) {
            activity.addListener(this);
        }
    }

    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, @NonNull View v, @Nullable ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The group id is the fragment type, which onContextItemSelected checks.
        int groupId = fragmentType;
        if (adapter == null) {
            return;
        }
        Cursor cursor = adapter.getCursor();

        if (null == cursor || cursor.isClosed()) {
            return;
        }
        // The cursor's current position is taken as the pressed row, and a negative position adds
        // no items at all.
        selectedPosition = cursor.getPosition();
        if (selectedPosition < 0) return;

        int colIdx = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
        if (colIdx >= 0) {
            menu.setHeaderTitle(cursor.getString(colIdx));
        }

        menu.add(groupId, MENU_EDIT, 0, R.string.context_menu_edit).getMenuInfo();
        menu.add(groupId, MENU_SHARE, 0, R.string.common_share);

        // Non-library rows get every action. Library rows get only the set-as items that match
        // their flags. A row with IS_RINGTONE set shows the ringtone and both contact items and
        // hides notification and alarm. A row with IS_RINGTONE=0, IS_NOTIFICATION=1 and IS_ALARM=1
        // shows both the notification and the alarm items.
        if (fragmentType != FRAGMENT_TYPE_LIBRARY) {
            menu.add(groupId, MENU_DELETE, 0, R.string.delete).getMenuInfo();
            menu.add(groupId, MENU_SET_RINGTONE, 0, R.string.context_menu_default_ringtone);
            menu.add(groupId, MENU_SET_CONTACT, 0, R.string.context_menu_contact);
            menu.add(groupId, MENU_SET_CONTACT_ALL, 0, R.string.context_menu_contact_all);
            menu.add(groupId, MENU_SET_NOTIFICATION, 0, R.string.context_menu_default_notification);
            menu.add(groupId, MENU_SET_ALARM, 0, R.string.context_menu_default_alarm);
        } else {
            boolean isRingtone = false;
            colIdx = cursor.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE);
            if (colIdx >= 0 && cursor.getInt(colIdx) != 0) {
                menu.add(groupId, MENU_SET_RINGTONE, 0, R.string.context_menu_default_ringtone);
                menu.add(groupId, MENU_SET_CONTACT, 0, R.string.context_menu_contact);
                menu.add(groupId, MENU_SET_CONTACT_ALL, 0, R.string.context_menu_contact_all);
                isRingtone = true;
            }

            if (!isRingtone) {
                colIdx = cursor.getColumnIndex(MediaStore.Audio.Media.IS_NOTIFICATION);
                if (colIdx >= 0 && cursor.getInt(colIdx) != 0) {
                    menu.add(groupId, MENU_SET_NOTIFICATION, 0, R.string.context_menu_default_notification);
                }
            }

            if (!isRingtone) {
                colIdx = cursor.getColumnIndex(MediaStore.Audio.Media.IS_ALARM);
                if (colIdx >= 0 && cursor.getInt(colIdx) != 0) {
                    menu.add(groupId, MENU_SET_ALARM, 0, R.string.context_menu_default_alarm);
                }
            }
        }
        // The report item is always added last, with a colour span over its whole text.
        SpannableString bug = new SpannableString(getContext().getString(R.string.report_bug));
        bug.setSpan(new ForegroundColorSpan(0xffe5613e), 0, bug.length(), 0);
        menu.add(groupId, MENU_REPORT_BUG, 0, bug);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.select_audio_list, container, false);
        final ContextMenuRecyclerView audioListView = view.findViewById(R.id.audio_list);
        audioListView.setLayoutManager(new LinearLayoutManager(getContext()));
        final DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
        Drawable drawable = getContext().getResources().getDrawable(R.drawable.audio_list_divider);
        itemDecoration.setDrawable(drawable);
        audioListView.addItemDecoration(itemDecoration);
        // In selecting mode no context menu is registered, so long presses open nothing.
        if (!selectingMode) {
            registerForContextMenu(audioListView);
        }
        EditText searchEdt = view.findViewById(R.id.search_edit);
        searchEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Each edit sends the full current text as the view model's filter.
            @Override
            public void afterTextChanged(Editable editable) {
                if (viewModel != null && editable != null) {
                    viewModel.getCursorData().setFilter(editable.toString());
                }
            }
        });
        // Bound to the view lifecycle, so updates stop after onDestroyView. The first cursor
        // creates the adapter, later ones are swapped in with changeCursor, and the adapter is
        // reattached to the list each time.
        viewModel.getCursorData().observe(getViewLifecycleOwner(), new Observer<Cursor>() {
            @Override
            public void onChanged(Cursor cursor) {
                if (adapter == null) {
                    adapter = new AudioListAdapter(getContext(), cursor, (SelectAudioActivity) getActivity(), fragmentType, selectingMode);
                } else {
                    adapter.changeCursor(cursor);
                }
                audioListView.setAdapter(adapter);
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            try {
                // Detaches the cursor but keeps the adapter object, so a recreated view reuses it
                // through changeCursor. Any error from the swap is ignored.
                adapter.swapCursor(null);
            } catch (Throwable e) {
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so the list shows changes made while the fragment was in the
        // background.
        viewModel.getCursorData().reload(true);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the same two values as the arguments, for the case in onCreate where no arguments
        // are present.
        outState.putInt(KEY_FRAGMENT_TYPE, fragmentType);
        outState.putBoolean(KEY_SELECTING_MODE, selectingMode);
    }
}
