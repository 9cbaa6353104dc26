/*
 * Hosts a tabbed pager of audio lists and offers public actions for a chosen item: preview
 * playback, opening the editor, sharing, bug-report email, contact ringtone and returning the
 * audio to the caller. chooseMode comes from the starting intent, or from saved state on
 * recreation. It decides the result code sent back and whether the pager adapter runs in choose
 * mode. Selection state (selectedId, selectedFileName) is shared with the playback wrapper. When
 * playback stops or completes, or a selection is finished, the selection is cleared and every live
 * PlaybackCallbacks is told to reset. The player exists only between onCreate and onDestroy, so
 * the playback methods depend on that order.
 */
package com.fennero.audiocutter.selectaudio;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.fennero.audiocutter.R;
import com.fennero.audiocutter.contacts.ContactsRingtoneActivity;
import com.fennero.audiocutter.MediaUtils;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cyvelor.common.materialdlg.MaterialDialogUtils;
import com.cyvelor.common.mediaplayerwrapper.MediaPlayerWrapper;
import com.google.android.material.tabs.TabLayout;
import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.request.ExplainScope;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;

public class SelectAudioActivity extends AppCompatActivity implements MediaPlayer.OnCompletionListener, MediaPlayerWrapper.PlaybackListener {
	/**
	 * Request codes checked in onActivityResult; only REQUEST_EDIT_AUDIO results are acted on, and
	 * contact-picker results fall to the default branch.
	 */
	private static final int REQUEST_EDIT_AUDIO = 1;
	private static final int REQUEST_CONTACT = 2;
	private static final int MODE_DEFAULT = 0;
	private static final int RESULT_DEFAULT = 8;
	public static final String EXTRA_CHOOSE_MODE = "choose_mode";

	/**
	 * chooseMode values; 0 means plain browsing, with nothing returned to the caller.
	 */
	private static final int MODE_NONE = 0;
	public static final int MODE_RINGTONE = 1;
	public static final int MODE_ALARM = 2;
	public static final int MODE_NOTIFICATION = 3;

	/**
	 * These are above Activity.RESULT_FIRST_USER (1), so they never clash with RESULT_OK (-1) or
	 * RESULT_CANCELED (0).
	 */
	public static final int RESULT_RINGTONE = 8;
	public static final int RESULT_ALARM = 9;
	public static final int RESULT_NOTIFICATION = 10;

	/**
	 * The value stored under this key is uri.toString(), a String, so the receiver must parse it
	 * back into a Uri.
	 */
	public static final String EXTRA_CHOSEN_AUDIO_URI = "choosen_audio_uri";
	public static final String EXTRA_CHOSEN_FILE_NAME = "chosen_file_name";
	public static final String EXTRA_SHOW_SAVED_PAGE = "show_saved_page";

	/**
	 * Created in onCreate and released in onDestroy; methods calling it before creation would
	 * throw.
	 */
	MediaPlayerWrapper player;
	private String selectedFileName;

	/**
	 * Audio attached to a bug report; set by showSendEmailDialog and read by sendBugReportEmail.
	 */
	Uri audioUri;
	/**
	 * The permission callback uses the uri captured in its lambda, not this field.
	 */
	Uri pendingUri;

	int chooseMode;
	/**
	 * Non-null only while a spinner is up; dismissProgress nulls it.
	 */
	ProgressDialog progressDialog;
	/**
	 * Soft references keep the callbacks from being held strongly. A cleared reference stays in
	 * the list and is skipped when iterating.
	 */
	List<SoftReference<PlaybackCallbacks>> listeners = new ArrayList<>();
	/**
	 * -1 means no item is selected.
	 */
	long selectedId = -1;

	private void showPermissionRationale(ExplainScope scope, List permissions) {
		String message = getResources().getString(R.string.common_permission_rational);
		String positiveText = getResources().getString(R.string.common_dialog_ok);
		scope.showRequestReasonDialog(permissions, message, positiveText);
	}

	/**
	 * On any denial nothing happens and no message is shown.
	 */
	private void onPermissionResult(Uri pendingUri, boolean allGranted, List grantedList, List deniedList) {
		if (allGranted)
			openContactsRingtone(pendingUri);
	}

	private void onBackClicked(View v) {
		finish();
	}

	/**
	 * Returns Unit because it serves as a Kotlin function callback for the dialog. A failure to
	 * start the settings page is swallowed.
	 */
	private static Unit openWriteSettings(AppCompatActivity activity, MaterialDialog dialog) {
		try {
			// Opens the system page where this app may be allowed to modify system settings.
			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			intent.setData(Uri.parse("package:" + activity.getPackageName()));
			activity.startActivity(intent);
		} catch (Exception e) {
		}
		return Unit.INSTANCE;
	}

	private Unit onSendEmailConfirmed(MaterialDialog dialog) {
		sendBugReportEmail();
		return Unit.INSTANCE;
	}

	private void sendBugReportEmail() {
		boolean failed = false;
		try {
			final Uri selectorUri = Uri.parse("mailto:feedback@mail.example");
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, selectorUri);
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
			emailIntent.putExtra(Intent.EXTRA_SUBJECT,
					getResources().getString(R.string.report_bug));
			emailIntent.putExtra(Intent.EXTRA_STREAM, audioUri);
			startActivity(emailIntent);
		} catch (Exception e) {
			failed = true;
		}
		if (failed) {
			try {
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
				emailIntent.putExtra(Intent.EXTRA_SUBJECT,
						getResources().getString(R.string.report_bug));
				emailIntent.putExtra(Intent.EXTRA_STREAM, audioUri);
				emailIntent.setType("audio/*");
				startActivity(emailIntent);
			} catch (Exception e) {
				Toast.makeText(SelectAudioActivity.this, R.string.no_apps_to_handle, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Fills the prompt format with the permission name and the app name. The OK button opens the
	 * write-settings page; cancel has no action.
	 */
	public static void showWriteSettingsPrompt(AppCompatActivity activity) {
		String message = null;
		try {
			message = activity.getResources().getString(R.string.permission_prompt_fmt,
					activity.getResources().getString(R.string.permit_write_settings),
					activity.getResources().getString(R.string.audio_cutter_app_name));
		} catch (Exception e) {
			// If formatting throws, the raw format string is shown instead.
			message = activity.getResources().getString(R.string.permission_prompt_fmt);
		}
		MaterialDialogUtils.showIconDialog(activity, MaterialDialogUtils.AnimMode.AnimON, message,
				R.mipmap.audio_cutter_logo, R.string.audio_cutter_app_name,
				R.string.common_dialog_ok, R.string.common_dialog_cancel,
				dlg -> SelectAudioActivity.openWriteSettings(activity, dlg), null);
	}

	private void openContactsRingtone(Uri uri) {
		try {
			Intent intent = ContactsRingtoneActivity.createChooseModeIntent(SelectAudioActivity.this, uri);
			startActivityForResult(intent, REQUEST_CONTACT);
		} catch (Exception e) {
			Log.e("AudioCutter", "Couldn't open Choose Contact window");
		}
	}

	/**
	 * Deduplicates by identity (==) with a linear scan, so adding the same callback twice keeps
	 * one entry. Cleared references are not purged here.
	 */
	public void addListener(PlaybackCallbacks l) {
		boolean found = false;
		for (Iterator<SoftReference<PlaybackCallbacks>> iterator = listeners.iterator();
		     iterator.hasNext(); ) {
			SoftReference<PlaybackCallbacks> ref = iterator.next();
			if (ref.get() == l) {
				found = true;
				break;
			}
		}
		if (!found) {
			listeners.add(new SoftReference<PlaybackCallbacks>(l));
		}
	}

	/**
	 * Asks for both contacts permissions; the library shows the rationale dialog when it needs
	 * one. Only if both are granted does the contacts chooser open with this uri.
	 */
	public void requestContactsPermission(Uri uri) {
		pendingUri = uri;
		PermissionX.init(this)
			.permissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
			.onExplainRequestReason((scope, permissions) -> showPermissionRationale(scope, permissions))
			.request((allGranted, grantedList, deniedList) -> onPermissionResult(uri, allGranted, grantedList, deniedList));
	}

	public void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Maps mode to result code, e.g. MODE_ALARM gives RESULT_ALARM (9) plus the uri string. With
	 * MODE_NONE (0) nothing is set and the activity stays open.
	 */
	public void returnAudioUri(Uri uri) {
		if (chooseMode == MODE_RINGTONE) {
			Intent intent = new Intent();
			intent.putExtra(EXTRA_CHOSEN_AUDIO_URI, uri.toString());
			setResult(RESULT_RINGTONE, intent);
			finish();
		} else if (chooseMode == MODE_ALARM) {
			Intent intent = new Intent();
			intent.putExtra(EXTRA_CHOSEN_AUDIO_URI, uri.toString());
			setResult(RESULT_ALARM, intent);
			finish();
		} else if (chooseMode == MODE_NOTIFICATION) {
			Intent intent = new Intent();
			intent.putExtra(EXTRA_CHOSEN_AUDIO_URI, uri.toString());
			setResult(RESULT_NOTIFICATION, intent);
			finish();
		}
	}

	/**
	 * Only MODE_RINGTONE yields RESULT_RINGTONE; every other mode, including 0 and
	 * MODE_NOTIFICATION, yields RESULT_ALARM.
	 */
	public void returnFileName(String fileName) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_CHOSEN_FILE_NAME, fileName);
		if (chooseMode == MODE_RINGTONE)
			setResult(RESULT_RINGTONE, intent);
		else
			setResult(RESULT_ALARM, intent);
		finish();
	}

	/**
	 * Runs on playback stop, on completion and from finishSelection.
	 */
	void resetSelection() {
		selectedFileName = null;
		selectedId = -1;
		for (Iterator<SoftReference<PlaybackCallbacks>> iterator = listeners.iterator();
		     iterator.hasNext(); ) {
			SoftReference<PlaybackCallbacks> ref = iterator.next();
			PlaybackCallbacks callback = ref.get();
			if (callback != null)
				callback.reset();
		}
	}

	/**
	 * If the cursor lacks an _ID column (index -1), the selection is left unchanged and nothing
	 * plays. selectedFileName is not touched here.
	 */
	public void onCursorSelected(Cursor cursor, boolean isInternal) {
		int index = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
		if (index < 0)
			return;
		selectedId = cursor.getLong(index);
		Uri uri = MediaUtils.getAudioUri(cursor, isInternal);
		player.playUri(uri);
	}

	/**
	 * A null or empty name is still stored but starts no playback.
	 */
	public void setSelectedFileName(String fileName) {
		selectedFileName = fileName;
		if (!TextUtils.isEmpty(selectedFileName))
			player.playPath(fileName);
	}

	public String getSelectedFileName() {
		return selectedFileName;
	}

	public long getSelectedId() {
		return selectedId;
	}

	void releasePlayer() {
		if (player != null)
			player.release();
	}

	/**
	 * Wrapped in a chooser; if no app can take it, a toast is shown instead.
	 */
	public void shareAudio(Uri uri) {
		try {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			shareIntent.setType("audio/*");
			startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.common_share)));
		} catch (Exception e) {
			Toast.makeText(SelectAudioActivity.this, "No apps installed can send this audio",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A non-cancelable indeterminate spinner, closed only through dismissProgress.
	 */
	public void showProgress(int resId) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		progressDialog.setTitle(resId);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	/**
	 * Stores the uri first so the confirm callback can attach it to the email.
	 */
	public void showSendEmailDialog(Uri uri) {
		audioUri = uri;
		MaterialDialogUtils.showConfirmDialog(this,
				R.string.report_bug_info,
				R.string.common_dialog_send_email, R.string.common_dialog_cancel,
				this::onSendEmailConfirmed, null);
	}

	public void openEditor(Cursor cursor, boolean isInternal) {
		try {
			// Start an activity to edit the selected audio.
			Intent intent = new Intent();
			Uri uri = MediaUtils.getAudioUri(cursor, isInternal);
			// Returning here skips finishSelection, so any preview keeps playing.
			if (uri == null)
				return;
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.putExtra("is_from_outside", false);
			intent.putExtra("is_from_media_store", true);
			intent.setClassName("com.fennero.audiocutter",
					"com.fennero.audiocutter.AudioCutterEditActivity");
			startActivityForResult(intent, REQUEST_EDIT_AUDIO);
		} catch (Exception e) {
			Log.e("AudioCutter", "Couldn't start editor");
		}
		// Runs even if starting the editor threw, stopping the preview and clearing the selection.
		finishSelection();
	}

	public void finishSelection() {
		player.stop();
		resetSelection();
	}

	@Override
	public void onPlaybackStarted() {
		// nothing to do
	}

	@Override
	public void onPlaybackPaused() {
		// nothing to do
	}

	/**
	 * A successful editor result is copied as this activity's own RESULT_OK with the editor's
	 * intent. The activity does not finish, so the caller receives it when the user leaves.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
			case REQUEST_EDIT_AUDIO:
				switch (resultCode) {
					case RESULT_OK:
						setResult(RESULT_OK, intent);
						break;
					default:
						break;
				}
				return;
			default:
				return;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Preview completion clears the selection the same way a stop does.
		resetSelection();
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		// super gets only the nested bundle under this key, which onSaveInstanceState sets to an
		// empty Bundle. State saved by super is therefore not handed back, and the pages are built
		// fresh.
		super.onCreate(savedInstanceState != null ? savedInstanceState.getBundle("ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX") : null);

		boolean showSavedPage = false;
		// The saved-page flag is read only from the intent, so recreation does not jump to that
		// page again.
		if (savedInstanceState != null)
			chooseMode = savedInstanceState.getInt(EXTRA_CHOOSE_MODE, MODE_DEFAULT);
		else {
			chooseMode = getIntent().getIntExtra(EXTRA_CHOOSE_MODE, MODE_DEFAULT);
			showSavedPage = getIntent().getBooleanExtra(EXTRA_SHOW_SAVED_PAGE, false);
		}

		// Drops any callbacks left in the list before the pages are built again.
		listeners.clear();
		setContentView(R.layout.select_audio_activity);

		// The third argument is false only when chooseMode is 0, e.g. when no mode extra was
		// passed and MODE_DEFAULT (0) applied.
		SelectAudioPagerAdapter adapter = new SelectAudioPagerAdapter(this, getSupportFragmentManager(), chooseMode != MODE_NONE);
		// Set up the ViewPager with the sections adapter.
		final ViewPager viewPager = findViewById(R.id.view_pager);
		viewPager.setAdapter(adapter);
		TabLayout tabLayout = findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setNavigationOnClickListener(v -> onBackClicked(v));

		if (showSavedPage) {
			// Selects the third page (index 2).
			viewPager.setCurrentItem(2);
		}

		player = new MediaPlayerWrapper(this, this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Callbacks are dropped before the player is released.
		listeners.clear();
		releasePlayer();
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the empty bundle that onCreate reads back from this key on recreation.
		outState.putBundle("ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX", new Bundle());
		// Kept so a recreated activity still returns the same kind of result.
		outState.putInt(EXTRA_CHOOSE_MODE, chooseMode);
	}

	@Override
	public void onPlaybackStopped() {
		resetSelection();
	}

	/**
	 * reset() is called on each live callback by resetSelection.
	 */
	public interface PlaybackCallbacks {
		public void reset();
	}
}
