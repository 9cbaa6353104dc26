/*
 * Shows one audio item, given either as a file path or as a MediaStore content URI, with playback,
 * metadata, album art and a native ad, and offers delete, share, rename, editor, voice changer and
 * ringtone/notification/alarm/contact actions. onCreate sends the launch extras or the saved
 * Bundle through restoreState, which points the MediaPlayerWrapper at the item and creates a
 * MetadataLoadTask. Player callbacks then drive updateControls. restoreState leaves only one of
 * filePath and contentUri set, and each action branches on which one it is. Actions blocked by a
 * RecoverableSecurityException store their arguments in pending fields, launch the system consent
 * prompt, and are run again from onActivityResult on RESULT_OK.
 */
package com.fennero.audiocutter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.RecoverableSecurityException;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fennero.audiocutter.AudioTypes.AudioType;
import com.fennero.audiocutter.audio.MetadataLoadTask;
import com.fennero.audiocutter.contacts.ContactsRingtoneActivity;
import com.fennero.audiocutter.selectaudio.SelectAudioActivity;
import com.fennero.audiocutter.selectaudio.SelectAudioFragment;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.cyvelor.admoblib.NativeAdHelper;
import com.cyvelor.common.LanguageActivity;
import com.cyvelor.common.materialdlg.DialogHelper;
import com.cyvelor.common.mediaplayerwrapper.MediaPlayerWrapper;
import com.cyvelor.common.seekbar.BubbleSeekBar;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.snackbar.Snackbar;
import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.request.ExplainScope;

import java.io.File;
import java.util.List;

import kotlin.Unit;

import util.SystemUtils;

/**
 * Acts as its own listener for view clicks, seek bar events, player state changes and the metadata
 * result, so every callback shares the fields declared below.
 */
public class RecordDetailActivity extends LanguageActivity
        implements View.OnClickListener, BubbleSeekBar.ProgressChangedListener,
        MediaPlayerWrapper.Listener, MetadataLoadTask.Callback
{
	/**
	 * Request codes for startActivityForResult and startIntentSenderForResult. The two recovery
	 * codes are matched in onActivityResult. REQUEST_CONTACT is not matched there, so its result
	 * goes straight to super.
	 */
	private static int REQUEST_CONTACT = 101;
	private static int REQUEST_RECOVER_DELETE = 103;
	private static int REQUEST_RECOVER_RENAME = 105;
	/**
	 * Argument of the last chooseAudioAs call, stored so onActivityResult can repeat that call
	 * after the consent prompt.
	 */
	boolean pendingMakeDefault;
	/**
	 * New name waiting for consent; renameAudio sets it before launching the recovery prompt and
	 * onActivityResult passes it back to renameAudio.
	 */
	String pendingRenameName;
	
	/**
	 * Keys shared by createIntent, saveState and restoreState. createIntent never writes KEY_PATH,
	 * so a launch built by it always takes the content-URI branch of restoreState. Only a saved
	 * state that had a path restores the file branch.
	 */
	private static final String KEY_PATH = "path";
	private static final String KEY_URI = "uri";
	private static final String KEY_DISPLAY_NAME = "display_name";
	private static final String KEY_ARTIST = "artist";
	private static final String KEY_ALBUM = "album";
	private static final String KEY_IS_INTERNAL = "is_internal";
	private static final String KEY_IS_MODIFIABLE = "is_modifiable";
	private static final String KEY_PLAY_NOW = "play_now";
	private static final String KEY_AUDIO_TYPE = "audio_type";
	/**
	 * Item ids added in onCreateContextMenu and matched in onContextItemSelected; they only need
	 * to be distinct from each other.
	 */
	private static final int MENU_DEFAULT_RINGTONE = 6;
	private static final int MENU_CONTACT = 7;
	private static final int MENU_DEFAULT_NOTIFICATION = 8;
	private static final int MENU_RENAME = 9;
	private static final int MENU_CONTACT_ALL = 10;
	private static final int MENU_DEFAULT_ALARM = 11;
	/**
	 * Set when the item is a plain file. When it is non-null it takes precedence over contentUri
	 * in every action.
	 */
	String filePath;
	Uri contentUri;
	/**
	 * isInternal hides the delete button and limits the context menu to the item's audioType.
	 * isModifiable is what adds the rename item.
	 */
	boolean isInternal;
	boolean isModifiable;
	/**
	 * Builds a dialog whose key listener returns true for every key, so all keys are consumed
	 * while it is shown and Back finishes the whole activity instead of only closing the dialog.
	 */
	private AlertDialog.Builder buildKeyDismissDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {	
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_BACK == keyCode)
					finish();
				return true;
			}
		});
		return builder;
	}
	
	/**
	 * Deletes a file-path item: removes the file, then any MediaStore rows whose DATA column
	 * equals the same path. A failure in either step is ignored, and the screen always returns to
	 * the saved list.
	 */
	private void deleteRecordFile()
	{		
		File file = new File(filePath);
		file.delete();
		
		//try delete in mediastore
		try{
			getContext().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.AudioColumns.DATA + "=?", new String[] {filePath});
		}
		catch(Throwable t)
		{
			
		}
		openSelectAudioList();
	}
	
	/**
	 * Deletes a content-URI item. The row is queried first; if it is missing, the method just
	 * returns to the list. On SecurityException on Q or later, a recoverable exception launches
	 * the consent prompt, and onActivityResult with REQUEST_RECOVER_DELETE calls this method again
	 * from the start.
	 */
	private void deleteMediaStoreEntry()
	{
		Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
		if (null == cursor)
		{
			openSelectAudioList();
			return;
		}
		else
		if (!cursor.moveToFirst())
		{
			try{
				cursor.close();
			}
			catch(Throwable t)
			{
				
			}
			openSelectAudioList();
			return;
		}					
		// Only before scoped storage is the DATA path used to delete the backing file directly.
		// Under scoped storage the row delete below is the only removal.
		if (!SystemUtils.isScopedStorage())
		{
			int idx = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
			if (idx >= 0)
			{
				String path = cursor.getString(idx);
				File file = new File(path);
				file.delete();
			}
		}
		try{
			cursor.close();
		}
		catch(Throwable t)
		{
			
		}
		try{
			// Opening and closing a write descriptor makes missing write access throw
			// SecurityException inside this try, where the recovery path can handle it.
			if (SystemUtils.shouldProbeWriteAccess())
				getContentResolver().openFileDescriptor(contentUri, "w").close();
			int res = getContext().getContentResolver().delete(contentUri, null, null);
			// A count of zero means no row was removed, so the activity stays open and shows the
			// failure message.
			if (res <= 0)
			{
				Snackbar.make(rootView, R.string.operation_failed, Snackbar.LENGTH_SHORT).show();
			}
			else
				openSelectAudioList();
		}
		catch(SecurityException ex)
		{							
			try{
				cursor.close();
			}
			catch(Throwable t)
			{
				
			}
			// RecoverableSecurityException exists only from Q, so older versions can only report
			// failure.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
				Snackbar.make(rootView, R.string.operation_failed, Snackbar.LENGTH_SHORT).show();
			else
			{
                if (ex instanceof RecoverableSecurityException)
				{
					RecoverableSecurityException e = (RecoverableSecurityException) ex;
					IntentSender isender = e.getUserAction().getActionIntent().getIntentSender();
					try
					{
						startIntentSenderForResult(isender, REQUEST_RECOVER_DELETE, null, 0, 0, 0, null);
					}
					catch(Exception exp)
					{
						Snackbar.make(rootView, R.string.operation_failed, Snackbar.LENGTH_SHORT).show();
					}
				}
				else Snackbar.make(rootView, R.string.operation_failed, Snackbar.LENGTH_SHORT).show();
			}
		}
		catch(Exception ex)
		{
			Snackbar.make(rootView, R.string.operation_failed, Snackbar.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Example: "/sdcard/Music/a.mp3" gives name "a.mp3" and parent "/sdcard/Music". The path must
	 * contain '/'; otherwise lastIndexOf returns -1 and substring throws.
	 */
	private String buildDetailText()
	{
		File file = new File(filePath);
		String parentPath = filePath.substring(0, filePath.lastIndexOf('/'));
		String sizeString = FileUtils.formatFileSize(file.length());
		
		return getResources().getString(R.string.detail_fmt, file.getName(), parentPath, sizeString);
	}
	
	/**
	 * Strips the directory and the last extension: "/x/song.v2.mp3" gives "song.v2". A name whose
	 * only dot is its first character, such as ".hidden", has ext 0 and is returned whole.
	 */
	public static String getBaseName(String filename) {
		String temp = filename.substring(filename.lastIndexOf('/')+1);
        int ext = temp.lastIndexOf('.');
        return ext > 0 ? temp.substring(0, ext) : temp;
	}
	
	/**
	 * audioType travels as its ordinal and restoreState turns it back through AudioType.values(),
	 * so both sides rely on the enum keeping its order. Null strings are left out, and
	 * restoreState then leaves those views unchanged.
	 */
	public static Intent createIntent(Context ctx, @NonNull Uri uri, String displayName, String artist, String album, boolean isInternalUri, boolean isModifiable, AudioType audioType, boolean playNow)
	{
		Intent intent = new Intent(ctx, RecordDetailActivity.class);
        intent.putExtra(KEY_URI, uri);
        if (displayName != null)
        	intent.putExtra(KEY_DISPLAY_NAME, displayName);
        if (artist!= null)
        	intent.putExtra(KEY_ARTIST, artist);
        if (album != null)
        	intent.putExtra(KEY_ALBUM, album);
        intent.putExtra(KEY_IS_MODIFIABLE, isModifiable);
        intent.putExtra(KEY_IS_INTERNAL, isInternalUri);
        intent.putExtra(KEY_PLAY_NOW, playNow);
        intent.putExtra(KEY_AUDIO_TYPE, audioType.ordinal());
        return intent;
	}
	
    /**
     * Shows or hides the playback buttons, the seek bar and the duration
     * text according to the current player state.
     */
    public void updateControls() {
    	
    	// seekBar is nulled in onDestroy, so player callbacks that arrive after destruction stop
    	// here.
    	if (seekBar == null)
    		return;
    	// A player with an error, or one not yet prepared, shows only the failure text and hides
    	// every action that needs the audio.
    	boolean isInitialized = !player.hasError() && player.isPrepared();
    	if (!isInitialized)
    	{
    		playButton.setVisibility(View.GONE);
    		shareButton.setVisibility(View.GONE);
    		voiceChangerButton.setVisibility(View.GONE);
    		audioCutterButton.setVisibility(View.GONE);
    		
    		seekBar.setVisibility(View.INVISIBLE);
    		durationView.setText(R.string.operation_failed);
    	}
    	else if (player.isPlaying())
    	{
    		playButton.setVisibility(View.VISIBLE);
    		shareButton.setVisibility(View.VISIBLE);
    		voiceChangerButton.setVisibility(View.VISIBLE);
    		audioCutterButton.setVisibility(View.VISIBLE);
    		
    		seekBar.setVisibility(View.VISIBLE);
    		durationView.setVisibility(View.INVISIBLE);
    		playButton.setImageResource(R.drawable.ic_pause_in_list);
    	}
    	else
    	{
    		playButton.setVisibility(View.VISIBLE);
    		shareButton.setVisibility(View.VISIBLE);
    		voiceChangerButton.setVisibility(View.VISIBLE);
    		audioCutterButton.setVisibility(View.VISIBLE);
    		
    		playButton.setImageResource(R.drawable.ic_play_in_list);
    		seekBar.setVisibility(View.INVISIBLE);
    		durationView.setVisibility(View.VISIBLE);
    	}
        // The seek bar's maximum is reset to the current duration on every call, so it follows a
        // data source that changed after a rename.
        final int duration = player.getDuration();
        seekBar.getConfigBuilder().max(duration).build();
        // The total duration is shown only when playback is stopped and not paused by the user,
        // and the player has no error (whose failure text stays). After a user pause the view
        // keeps the position/duration text from the last seek.
        if (!player.isPlaying() && !pausedByUser && !player.hasError())
        	durationView.setText(formatDurationText(duration));
    }

    private void onBackClicked(View view)
    {
    	finish();
    }

	/**
	 * View references from record_detail_layout, bound once in onCreate. Several are nulled in
	 * onDestroy, and the null checks elsewhere depend on that.
	 */
	AudioManager audioManager;
	View rootView;
	TextView durationView;
	BubbleSeekBar seekBar;
	TextView displayNameView;
	TextView artistView;
	TextView albumView;
	TextView metaView;
	AppCompatImageView playButton;
	AppCompatImageView deleteButton;
	AppCompatImageView shareButton;
	AppCompatImageView voiceChangerButton;
	AppCompatImageView audioCutterButton;
	AppCompatImageView albumArtView;
	/**
	 * True after an explicit pause and false after a start or reset. It stops onProgressChanged
	 * from restarting playback and keeps the position text shown after a pause.
	 */
	boolean pausedByUser = false;
	MediaPlayerWrapper player;
	/**
	 * Remembers a play request made before the player was prepared; onPlayerReady consumes it.
	 */
	boolean pendingPlay = false;
	AudioType audioType;

    /**
     * One entry point for play and pause. Before preparation it only records the request. Starting
     * also needs seekBar, which is null after onDestroy.
     */
    private void togglePlayback() {

        if (player == null)
        	return;
        if (!player.isPrepared()) {
            pendingPlay  = true;
        } else if (player.isPlaying()) {
        	player.pause();
        	pausedByUser = true;
            updateControls();
        } else {
        	if (seekBar != null)
        	{
        		seekBar.setVisibility(View.VISIBLE);
        		pausedByUser = false;
        		player.start();
        		updateControls();
        	}
        }
    }
	
	/**
	 * Asks the user to grant the write-settings permission; on confirmation
	 * onOpenWriteSettingsConfirmed opens the system screen. If formatting the message throws, the
	 * prompt falls back to the format string with no arguments.
	 */
	public void requestWriteSettings()
	{
		String app_name = "";
		String message = "";
		try
		{
            app_name = getResources().getString(R.string.audio_cutter_app_name);
			message = getResources().getString(R.string.permission_prompt_fmt,
					getResources().getString(R.string.permit_write_settings), app_name);
		}
		catch(Exception ex)
		{
			message = getResources().getString(R.string.permission_prompt_fmt);
		}
		
		DialogHelper.showMessageDialog(this, DialogHelper.AnimType.AnimON, message,
    			R.mipmap.audio_cutter_logo,
    			R.string.audio_cutter_app_name,
    			R.string.common_dialog_ok,
    			R.string.common_dialog_cancel,
    			this::onOpenWriteSettingsConfirmed, null);
	}
	
	/**
	 * Passed to PermissionX as the explain-reason callback; it shows one shared rationale text for
	 * both contacts permissions.
	 */
	private void showContactsRationale(ExplainScope scope, List<String> permissions) {
		scope.showRequestReasonDialog(permissions, getResources().getString(R.string.common_permission_rational), getResources().getString(R.string.common_dialog_ok));
	}

	/**
	 * Continues only when both contacts permissions are granted; a partial grant does nothing.
	 */
	private void onContactsPermissionResult(Uri uri, boolean allGranted, List<String> grantedList, List<String> deniedList) {
		if (allGranted)
            openContactsRingtone(uri);
	}

	/**
	 * Opens the contact picker for the given URI; a failure to start it is only logged.
	 */
	private void openContactsRingtone(Uri uri)
	{
		try
		{
			Intent intent = ContactsRingtoneActivity.createChooseModeIntent(this, uri);
			startActivityForResult(intent, REQUEST_CONTACT);
		}
		catch (Exception ex)
		{
			Log.e("AudioCutter", "Couldn't open Choose Contact window");
		}
	}
	
	/**
	 * Returns Unit because DialogHelper takes it as a Kotlin function reference. The file path is
	 * checked first, matching the precedence used everywhere else.
	 */
	private Unit onDeleteConfirmed(MaterialDialog dialog)
	{
		if (filePath != null)
        {
			deleteRecordFile();
        }
        else
        if (contentUri != null)
        {
        	deleteMediaStoreEntry();
        }
		return Unit.INSTANCE;
	}
	
	/**
	 * Opens the system write-settings page for this package. If no activity can handle it, the
	 * exception is swallowed and nothing happens.
	 */
	private Unit onOpenWriteSettingsConfirmed(MaterialDialog dialog)
	{
		try {
			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			intent.setData(Uri.parse("package:" + getPackageName()));
			startActivity(intent);
		}
		catch(Exception ex)
		{

		}
		return Unit.INSTANCE;
	}
	
	NativeAd nativeAd;
	ViewGroup adContainer;
	/**
	 * Shown when the voice changer app is missing; OK opens its store listing through
	 * CommonUtilities.
	 */
	private void showInstallVoiceChangerDialog()
	{
		new AlertDialog.Builder(this)
				.setTitle(R.string.voice_recorder_app_name)
				.setMessage(R.string.install_voice_changer_prompt)
				.setNegativeButton(R.string.common_dialog_cancel, null)
				.setPositiveButton(R.string.common_dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						com.cyvelor.common.commonutils.CommonUtilities.openInPlayStore(RecordDetailActivity.this, "com.fennero.voicechanger");
						dialog.dismiss();
					}
				})
				.create().show();
	}
	
	/**
	 * Requests one native ad with muted video. When it loads, it is bound into ad_unified_packed
	 * and replaces whatever adContainer holds. A failed load leaves the container as it was.
	 */
	private void loadNativeAd()
	{
		AdLoader.Builder builder = new AdLoader.Builder(this, "ca-app-pub-0000000000000000/0000000000");
		builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd ad) {
                // If this callback occurs after the activity is destroyed, you must call
                // destroy and return or you may get a memory leak.
                if (isDestroyed() || isFinishing() || isChangingConfigurations()) {
                    ad.destroy();
                    return;
                }
                // You must call destroy on old ads when you are done with them,
                // otherwise you will have a memory leak.
                if (nativeAd != null)
                	nativeAd.destroy();
                nativeAd = ad;
                
                // The ad must be populated before it is added to the container, so the view is
                // filled and coloured while still detached.
                NativeAdView nadView = (NativeAdView) getLayoutInflater().inflate(R.layout.ad_unified_packed, null);
            	NativeAdHelper.populateNativeAdView(ad, nadView);
                NativeAdHelper.applyColors(RecordDetailActivity.this, nadView, R.color.natvie_ad_bg, R.color.native_text_head_color,
        				R.color.native_text_normal_color, R.color.native_action_text_color, R.drawable.ad_action_button_selector,
        				R.color.native_text_normal_color);
                // removeAllViews keeps only the newest ad; the previous NativeAd was destroyed
                // above.
                adContainer.removeAllViews();
                adContainer.setVisibility(View.VISIBLE);
                adContainer.addView(nadView);
            }
        });
		
		VideoOptions videoOptions = new VideoOptions.Builder()
		        .setStartMuted(true)
		        .build();
		NativeAdOptions adOptions = new NativeAdOptions.Builder()
		        .setVideoOptions(videoOptions)
		        .build();
		builder.withNativeAdOptions(adOptions);
		
		AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError errorCode) {
               
            }
        }).build();
		
		AdRequest adRequest = new AdRequest.Builder().build();
        adLoader.loadAd(adRequest);
        // Shows a short notice when the ad SDK reports this device as a test device.
        if (adRequest.isTestDevice(this))
    		Snackbar.make(rootView, "is test", Snackbar.LENGTH_SHORT).show();
	}
	
	/**
	 * Sets CUSTOM_RINGTONE to null on every contact that has one. Contacts without one ring with
	 * the system default. A zero row count or an exception is only printed.
	 */
	private void clearContactRingtones()
	{
		ContentValues values = new ContentValues();
		values.putNull(ContactsContract.Contacts.CUSTOM_RINGTONE);
		try {
			if (getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values,  ContactsContract.Contacts.CUSTOM_RINGTONE + " IS NOT NULL", null) <=0)
			{
				System.out.println("not updated");
			}
		}
		catch(Exception ex)
		{
			System.out.println(ex);
		}
	}
	
	/**
	 * File-path route to a system default. The file gets a MediaStore row first, because
	 * RingtoneManager takes a content URI. Returns false, after showing the failure message, when
	 * no row could be made.
	 */
	private boolean setDefaultRingtoneFromFile(boolean isRingtone)
	{		
		Uri uri = insertAudioToMediaStore(isRingtone, filePath);
		if (uri == null)
		{
			Snackbar.make(rootView, R.string.operation_failed, Snackbar.LENGTH_SHORT).show();
			return false;
		}
		applySystemDefault(isRingtone, uri);
		return true;
	}
	
	/**
	 * false selects the notification default; alarms are not handled by this method.
	 */
	private void applySystemDefault(boolean isRingtone, Uri uri)
	{
		if (isRingtone)
		{
			RingtoneManager.setActualDefaultRingtoneUri(getContext().getApplicationContext(), RingtoneManager.TYPE_RINGTONE, uri);
			Snackbar.make(rootView, R.string.default_ringtone_success_message, Snackbar.LENGTH_SHORT).show();
		}
		else
		{
			RingtoneManager.setActualDefaultRingtoneUri(getContext().getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION, uri);
			Snackbar.make(rootView, R.string.default_notification_success_message, Snackbar.LENGTH_SHORT).show();
		}	
	}
	
	/**
	 * Finds the MediaStore row whose DATA equals filePath. If found, it updates the row's flags
	 * and returns its id URI; if the update changes nothing or the id is missing, it deletes and
	 * reinserts the row. With no row, it inserts one. Returns null when the insert fails or
	 * throws.
	 */
	private Uri insertAudioToMediaStore(boolean isRingtone, String filePath)
	{
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, filePath);
		values.put(MediaStore.MediaColumns.TITLE, MediaUtils.getFileNameWithoutExtension(filePath));
		File file = new File(filePath);
		long fileSize = file.length();
		values.put(MediaStore.MediaColumns.SIZE, fileSize);
		values.put(MediaStore.MediaColumns.ARTIST, getString(R.string.audio_cutter_app_name));
		// A row is marked either ringtone or notification, never alarm or music, so the system
		// pickers list it in the matching category only.
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(filePath);
		uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] projection = null;
		Cursor cursor = null;
		if (uri != null)
		{
			projection = null;
			String selection = "_data=?";
			String[] selectionArgs = new String[] { filePath };
			cursor = getContext().getApplicationContext().getContentResolver().query(uri, projection, selection, selectionArgs, null);
		}
		Uri uriUpdated = null;
	    if (cursor != null && cursor.moveToFirst())
	    {
	        int idcolumn_index = cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID);
	        if (idcolumn_index >= 0)
	        {
	            int id = cursor.getInt(idcolumn_index);
	            // Builds the item URI from the row id: id 42 gives the external audio URI followed
	            // by "/42".
	            uriUpdated = Uri.withAppendedPath(uri, ""+id);
	        }
	        int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE);
	        String title = cursor.getString(column_index);  
	        System.out.println(title);
	        column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
	        title = cursor.getString(column_index);                 
	        System.out.println(title);                

	        if (isRingtone)
			{
				values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			}
			else
			{
				values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
			}
	        int rows = 0;
			// Under scoped storage the row is written twice, first with IS_PENDING 1 and then with
			// 0. Only the row count of the second update is kept.
			if (SystemUtils.isScopedStorage())
			{
				values.put(MediaStore.MediaColumns.IS_PENDING, 1);
				rows = getContext().getApplicationContext().getContentResolver().update(uri, values, "_data=?", new String[] { filePath });
				values.put(MediaStore.MediaColumns.IS_PENDING, 0);
				rows = getContext().getApplicationContext().getContentResolver().update(uri, values, "_data=?", new String[] { filePath });
			}
			else
				rows = getContext().getApplicationContext().getContentResolver().update(uri, values, "_data=?", new String[] { filePath });
	        // Delete-then-insert covers both a row that would not update and a row whose id was
	        // unknown; exceptions leave uriUpdated as it was.
	        if (rows <= 0 || uriUpdated ==null)
	        {
	        	try {
		        	getContext().getApplicationContext().getContentResolver().delete(uri, "_data=?", new String[] { filePath });
		            uriUpdated = getContext().getApplicationContext().getContentResolver().insert(uri, values);
		        }
		        catch(Exception ex)
		        {
		        }
	        }
	    }
	    else
	    {
	    	if (isRingtone)
			{
				values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			}
			else
			{
				values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
			}
	        try {
	            uriUpdated = getContext().getApplicationContext().getContentResolver().insert(uri, values);
	        }
	        catch(Exception ex)
	        {
	        }
	    } 
	    try
		{
	    	if (cursor != null)
	    		cursor.close();
		}
		catch(Throwable t)
		{
			
		}
	    return uriUpdated;
	}
	
	/**
	 * Type argument of the last chooseAudioAs call, replayed by onActivityResult.
	 */
	int pendingType;
	/**
	 * type selects the default to set: SelectAudioFragment.TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM. Both arguments are stored so onActivityResult can repeat this
	 * call with the same values after a recovery prompt. Returns true only when the audio became
	 * the default.
	 */
	private boolean chooseAudioAs(int type, boolean makeDefault)
	{
		if (!MediaUtils.canWriteSettings(this.getContext()))
    	{
    		SelectAudioActivity.showWriteSettingsPrompt(this);
    	}
    	else
    	{
    		pendingType = type;
    		pendingMakeDefault = makeDefault;
    		Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
			if (null == cursor || !cursor.moveToFirst())
    		{
				if (cursor != null)
	    		{
		    		try
		    		{
		    			cursor.close();
		    		}
		    		catch(Throwable t)
		    		{
		    			
		    		}
	    		}
		    	Snackbar.make(rootView, R.string.operation_failed, Snackbar.LENGTH_SHORT).show();
		    	return false;
    		}
			else
			if (!SystemUtils.isScopedStorage())
			{
				int idx = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
				if (idx < 0)
				{
			    	Snackbar.make(rootView, R.string.operation_failed, Snackbar.LENGTH_SHORT).show();
			    	return false;
				}
				String path = cursor.getString(idx);
				File file = new File(path);
				if (!file.exists())
				{
					cursor.close();
					Snackbar.make(rootView, R.string.operation_failed, Snackbar.LENGTH_SHORT).show();
			    	return false;
				}
			}
	    	return SelectAudioFragment.applyAsDefault(this, type, makeDefault, cursor, isInternal, rootView);
    	}
    	return false;
	}
	
	/**
	 * A file path is shared through a FileProvider URI or a plain file URI, depending on
	 * SystemUtils.useFileProvider; a content URI is shared as it is. The authority string must
	 * match the provider declared for the app.
	 */
	private void shareAudio()
	{
		try {
			Intent intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
	    	if (filePath != null)
	    	{
	    		File file = new File(filePath.toString());
	            if (SystemUtils.useFileProvider())
	            	intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this,"com.fennero.audiocutter.fileprovider", new File(filePath)));
	            else
	            	intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
	    	}
	    	else intent.putExtra(Intent.EXTRA_STREAM, contentUri);
			intent.setType("audio/*");
			startActivity(Intent.createChooser(intent, getResources().getString(R.string.common_share)));
		} catch (Exception e) {
			// createChooser and startActivity can throw when nothing handles the share, and that
			// case lands here.
			Snackbar.make(rootView, "No apps installed can send this audio", Snackbar.LENGTH_LONG).show();
		}
	}

	private void confirmDelete()
	{
		DialogHelper.showConfirmDialog(this,
				  R.string.delete_confirm,
				  R.string.common_dialog_ok,
				  R.string.common_dialog_cancel, this::onDeleteConfirmed, null);
	}
	
	/**
	 * Wraps formatTime of the total length in the duration_fmt resource.
	 */
	String formatDurationText(int duration)
    {
    	return getResources().getString(R.string.duration_fmt, formatTime(duration));
    }
	
	/**
	 * Converts milliseconds to whole seconds, truncating, and shows at least one second. For
	 * example, 3725000 ms is 3725 s, which is 1 h with 125 s left: 1 h 2 min 5 s. 500 ms truncates
	 * to 0 and is shown as 1 s.
	 */
	String formatTime(int position)
	{
    	position /= 1000;
    	if (position == 0)
    		position = 1;
    	String ret = "";
    	int hour = position / 3600;
    	if (hour > 0)
    	{
    		position %= 3600;
    		ret = getResources().getString(R.string.unit_hms, hour, position / 60, position % 60);
    	}
    	else
    	{
    		ret = getResources().getString(R.string.unit_ms, position / 60, position % 60);
    	}
    	return ret;
	}
	
	/**
	 * Fills the rename dialog. A file item starts with its full path. A content item reads the
	 * row's display name and title, passing the two columns in opposite order under scoped and
	 * legacy storage. A missing row leaves the name null.
	 */
	private void promptRename()
	{
		String fileName = null;
		if (this.filePath != null)
		{
			fileName = this.filePath;
		}
		else
		if (this.contentUri != null)
		{
			Cursor cursor = getContentResolver().query(this.contentUri, null, null, null, null);
    		if (cursor != null)
    		{
    			if (cursor.moveToFirst())
    			{
    				if (SystemUtils.isScopedStorage())
	    				fileName = FileUtils.getCursorString(cursor, MediaStore.Audio.AudioColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.TITLE);
	    			else
	    				fileName = FileUtils.getCursorString(cursor, MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.DISPLAY_NAME);
    			}
    			try
	    		{
	    			cursor.close();
	    		}
	    		catch(Throwable t)
	    		{
	    			
	    		}
    		}
		}
		AudioDialogs.showRenameDialog(this, fileName);
	}
	
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP brings back an existing SelectAudioActivity and closes the
	 * activities above it. This screen then finishes, so Back does not return to a deleted item.
	 */
	void openSelectAudioList()
    {
    	Intent intent = new Intent(this, SelectAudioActivity.class);
        intent.putExtra("show_saved_page", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
	
	private void openEditor()
	{
    	Intent intent = null;
    	try
    	{
	    	if (filePath != null)
	    	{
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) 
		        {
		            intent = new Intent();
		            intent.putExtra("TMP_SOLUTION_FOR_FILE_URI", filePath);
		        }
		        else
					intent = new Intent(Intent.ACTION_EDIT, Uri.parse(filePath));
	    	}
	    	else
	    	{
	    		intent = new Intent();
		        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
	    		intent.putExtra("is_from_media_store", true);
	    	}
	        intent.putExtra("is_from_outside", false);
	        intent.setClassName("com.fennero.audiocutter", "com.fennero.audiocutter.AudioCutterEditActivity");
			startActivity(intent);
    	}
    	catch(Exception ex)
    	{
    		Log.e("AudioCutter", "Couldn't start editor");
    	}
	}
	
	/**
	 * Used for both a first launch (Intent extras) and a recreation (saved Bundle). It finishes
	 * the activity when the bundle is null or holds neither a path nor a URI. It needs player and
	 * the views bound first, and it creates loadTask without running it; onCreate runs it.
	 */
	void restoreState(Bundle savedInstanceState)
	{
		if (savedInstanceState == null)
		{
			finish();
			return;
		}
		filePath = savedInstanceState.getString(KEY_PATH);
		// An empty path counts as absent, so the URI becomes the source.
		if (filePath == null || filePath.length() == 0)
		{
			filePath = null;
			contentUri = savedInstanceState.getParcelable(KEY_URI);
			if (contentUri == null)
			{
				finish();
				return;
			}
		}
		// Falls back to music when no type was stored; an ordinal outside the enum would throw.
		audioType = AudioType.values()[savedInstanceState.getInt(KEY_AUDIO_TYPE, AudioType.AUDIO_TYPE_MUSIC.ordinal())];
		if (filePath != null)
		{
			// A file item shows its full path as its name until a rename replaces it.
			displayNameView.setText(filePath);

			player.setDataPath(filePath);
            loadTask = new MetadataLoadTask(this, filePath, false);
		}
		else
		{
			// Only the URI branch reads these flags; a file item keeps the false values set in
			// onCreate.
			isInternal = savedInstanceState.getBoolean(KEY_IS_INTERNAL, false);
			isModifiable = savedInstanceState.getBoolean(KEY_IS_MODIFIABLE, false);
			if (isInternal)
			{
				deleteButton.setVisibility(View.GONE);
			}
			String displayName = savedInstanceState.getString(KEY_DISPLAY_NAME);
	        if (displayName != null)
	        	displayNameView.setText(displayName);
	        String artist = savedInstanceState.getString(KEY_ARTIST);
	        if (artist != null)
	        	artistView.setText(artist);
	        String album = savedInstanceState.getString(KEY_ALBUM);
	        if (album != null)
	        	albumView.setText(album);

	        player.setDataUri(contentUri);
            loadTask = new MetadataLoadTask(this, contentUri.toString(), true);
		}
		// An internal item that is not a ringtone, notification or alarm would get an empty
		// context menu, so its menu button is hidden.
		if (isInternal)
        {
        	if (audioType != AudioType.AUDIO_TYPE_RINGTONE && 
        		audioType != AudioType.AUDIO_TYPE_NOTIFICAITON &&
        		audioType != AudioType.AUDIO_TYPE_ALARM)
        		this.findViewById(R.id.more_btn).setVisibility(View.INVISIBLE);
        }
	}
	MetadataLoadTask loadTask;
	/**
	 * super.onCreate gets only the nested bundle stored under this key, which onSaveInstanceState
	 * fills with an empty Bundle. The base classes therefore restore nothing from the saved state,
	 * and the activity's own fields come back through restoreState.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
       
		Bundle adBundle = null;
        if (savedInstanceState != null)
        {
        	adBundle = savedInstanceState.getBundle("ca-app-pub-0000000000000000~0000000000");
        }
        super.onCreate(adBundle);
        
        // The player must exist before restoreState, which sets its data source.
        player = new MediaPlayerWrapper(this, this);
        
       
        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        
        setContentView(R.layout.record_detail_layout);
        rootView = findViewById(R.id.parent_layout);
        durationView = findViewById(R.id.tv_duration);
        displayNameView = findViewById(R.id.tv_display_name);
        
        artistView = findViewById(R.id.tv_artist);
        albumArtView = findViewById(R.id.img_album);
        
        albumView = findViewById(R.id.tv_album);
        metaView = findViewById(R.id.tv_meta);
        playButton = findViewById(R.id.play_btn);
        playButton.setOnClickListener(this);
        deleteButton = findViewById(R.id.del_btn);
        deleteButton.setOnClickListener(this);
        shareButton = findViewById(R.id.share_btn);
        {
        	findViewById(R.id.more_btn).setOnClickListener(this);
        }
        registerForContextMenu(findViewById(R.id.more_btn));
        shareButton.setOnClickListener(this);
        
        voiceChangerButton = findViewById(R.id.voice_changer_btn);
        voiceChangerButton.setOnClickListener(this);
        
        audioCutterButton = findViewById(R.id.audio_cutter_btn);
        audioCutterButton.setOnClickListener(this);
        
        seekBar = findViewById(R.id.slider);
        seekBar.setOnProgressChangedListener(this);
        Intent intent = getIntent();
        Bundle extras = null;
        // Reset before restoreState so a file item never inherits an internal flag.
        isInternal = false;
        if (savedInstanceState == null)
        {
		    extras = intent.getExtras();
		    restoreState(extras);
        }
        else restoreState(savedInstanceState);
        // restoreState may have finished the activity, and loadTask is null in that case.
        if (isFinishing())
        	return;
        // Runs the metadata task created by restoreState on the shared thread pool;
        // onMetadataLoaded receives the result.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        
        pendingPlay = false;
        loadAlbumArt();
        updateControls();
        
        adContainer =  findViewById(R.id.adContainer);
    	nativeAd = null;
    	loadNativeAd();
    	Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
       
    	// Only on the first start, not again when the screen is recreated (e.g. on rotation).
    	if (savedInstanceState == null && getIntent().getBooleanExtra(KEY_PLAY_NOW, false))
    	{
    		togglePlayback();
    	}
    }
	
	private void loadAlbumArt()
	{
		int placeHolderIconRes = 0;
		switch(audioType)
		{
		case AUDIO_TYPE_RINGTONE:
			placeHolderIconRes = R.drawable.ic_type_ringtone;
			break;
		case AUDIO_TYPE_NOTIFICAITON:
			placeHolderIconRes = R.drawable.ic_type_notification;
			break;
		case AUDIO_TYPE_ALARM:
			placeHolderIconRes = R.drawable.ic_type_alarm;
			break;
			default:
				placeHolderIconRes = R.drawable.ic_type_music;
				break;
		}
		
		Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
		if (cursor != null)
		{
			try
			{
			    cursor.moveToFirst();
			    long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
			    Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
			    Uri currentUri = ContentUris.withAppendedId(artworkUri, albumId);
			    RequestBuilder<Drawable> requestBuilder = Glide.with(this).load(currentUri);
			    requestBuilder.placeholder(placeHolderIconRes).into(albumArtView);
			}
			catch(Exception ex)
			{
				albumArtView.setImageResource(placeHolderIconRes);
			}
			finally
			{
				try
				{
					cursor.close();
				}
				catch(Throwable t) {}
			}
		}
		else
			albumArtView.setImageResource(placeHolderIconRes);
	}
	
	 /**
	  * Writes an empty bundle under the key that onCreate hands to super, then the activity's own
	  * state.
	  */
	 @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
		 	super.onSaveInstanceState(outState);
	        outState.putBundle("ca-app-pub-0000000000000000~0000000000", new Bundle());
			saveState(outState);
	}
	 
	 @Override
	protected void onResume() {
		 super.onResume();
	}
	 
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Cancels an unfinished metadata load and releases the player. Nulling seekBar and the views
     * makes late callbacks return early in updateControls, resetPlayback, togglePlayback and
     * onPlaybackProgress.
     */
    @Override
    protected void onDestroy() {
        if (loadTask != null)
        {
            loadTask.cancel(false);
            loadTask = null;
        }
        player.release();
        playButton = null;
        deleteButton = null;
        shareButton = null;
        durationView = null;
        seekBar = null;
        audioManager = null;
        adContainer = null;
        if (nativeAd != null)
        {
            nativeAd.destroy();
            nativeAd = null;
        }
        super.onDestroy();
    }
    
    /**
     * Writes every key restoreState reads. Name, artist and album are taken from the views, so
     * text shown after a rename or after the metadata load survives recreation.
     */
    void saveState(Bundle outState)
    {
    	if (filePath != null)
        {
        	outState.putString(KEY_PATH, filePath);
        }
        if (contentUri != null)
        {
        	outState.putParcelable(KEY_URI, contentUri);
        }
        outState.putInt(KEY_AUDIO_TYPE, audioType.ordinal());
        outState.putBoolean(KEY_IS_INTERNAL, isInternal);
        outState.putBoolean(KEY_IS_MODIFIABLE, isModifiable);
        if (displayNameView.getText() != null)
        	outState.putString(KEY_DISPLAY_NAME, displayNameView.getText().toString());
        if (artistView.getText() != null)
        	outState.putString(KEY_ARTIST, artistView.getText().toString());
        if (albumView.getText() != null)
        	outState.putString(KEY_ALBUM, albumView.getText().toString());
    }

	/**
	 * Dispatches the buttons registered in onCreate. Delete, editor and voice changer pause
	 * playback first, so audio stops before a dialog or another app appears.
	 */
	@Override
	public void onClick(View v) {
		
		switch(v.getId())
		{
		case R.id.del_btn:
			{
				pausePlayback();
				confirmDelete();
			}
			break;
		case R.id.share_btn:
			{
				shareAudio();
			}
			break;
		case R.id.more_btn:
			{
				openContextMenu(v);
			}
			break;
		case R.id.play_btn:
			{
				togglePlayback();
			}
			break;
		case R.id.audio_cutter_btn:
		{
			pausePlayback();
			openEditor();
		}
		break;
		case R.id.voice_changer_btn:
			{
				pausePlayback();
				if (com.cyvelor.common.commonutils.CommonUtilities.isPackageInstalled(this, "com.fennero.voicechanger"))
				{
		            // A file item goes to the voice changer as a FileProvider URI or as a raw
		            // "file_path" extra, depending on SystemUtils.useFileProvider. setFlags
		            // replaces all flags with the read grant, which lets the other app open a
		            // content URI.
		            Intent intent = new android.content.Intent("android.intent.action.SEND");
			    	if (filePath != null)
			    	{
			    		if (SystemUtils.useFileProvider())
	                    {
			    			intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this,"com.fennero.audiocutter.fileprovider", new File(filePath)));
	                    }
			    		else
                            intent.putExtra("file_path", filePath);
			    	}
			    	else intent.putExtra(Intent.EXTRA_STREAM, contentUri);
					intent.setType("audio/*");
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.setComponent(new ComponentName("com.fennero.voicechanger", "com.fennero.voicechanger.ResultActivity"));
					try
					{
						startActivity(intent);
					}
					catch(Exception ex)
					{
					}
				}
				else
				{
					showInstallVoiceChangerDialog();
				}
			}
			break;
		default:
			break;
		}
	}
	
	 /**
	  * Each set-default or contact item first checks the write-settings permission and only asks
	  * for it; the user has to choose the item again after granting it.
	  */
	 @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_DEFAULT_RINGTONE:
        	{
        		if (!MediaUtils.canWriteSettings(this.getContext()))
            	{
            		requestWriteSettings();
            		return true;
            	}
        		if (contentUri != null)
        			chooseAudioAs(SelectAudioFragment.TYPE_RINGTONE, true);
        		else
        		if (filePath != null)
        		{
        			setDefaultRingtoneFromFile(true);
        		}
        	}
        	return true;
        case MENU_CONTACT:
        	{
        		if (!MediaUtils.canWriteSettings(this.getContext()))
            	{
            		requestWriteSettings();
            		return true;
            	}
        		// A content item is first applied as a ringtone without becoming the default, then
        		// the contact picker follows once permission is granted. A file item needs a
        		// MediaStore row first, which gives the picker a URI.
        		if (contentUri != null)
        		{
        			chooseAudioAs(SelectAudioFragment.TYPE_RINGTONE, false);
        			requestContactsPermission(contentUri);
        		}
        		else
        		if (filePath != null)
        		{
        			Uri uri = insertAudioToMediaStore(true, filePath);
        			if (uri != null)
        				requestContactsPermission(uri);
        			else
        				Snackbar.make(rootView, R.string.operation_failed, Snackbar.LENGTH_SHORT).show();
        		}
        	}
        	return true;
        case MENU_CONTACT_ALL:
        	{
        		if (!MediaUtils.canWriteSettings(this.getContext()))
            	{
            		requestWriteSettings();
            		return true;
            	}
        		// Clearing contact ringtones only follows a successful change of the default;
        		// otherwise contacts would lose their custom tone for nothing.
        		boolean isDefault = false;
        		if (contentUri != null)
        			isDefault = chooseAudioAs(SelectAudioFragment.TYPE_RINGTONE, true);
        		else
        		if (filePath != null)
        		{
        			isDefault = setDefaultRingtoneFromFile(true);
        		}
        		if (!isDefault)
        			return true;
        		// Runs only once the default ringtone is set and the contacts permission is granted.
        		// Contacts whose CUSTOM_RINGTONE is null ring with the system default, so clearing
        		// every custom ringtone makes all contacts use this audio.
        		PermissionX.init(this)
        				.permissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        				.onExplainRequestReason(this::showContactsRationale)
        				.request((allGranted, grantedList, deniedList) -> { if (allGranted) clearContactRingtones(); });
        	}
        	return true;
        case MENU_DEFAULT_NOTIFICATION:
        	{
        		if (!MediaUtils.canWriteSettings(this.getContext()))
            	{
            		requestWriteSettings();
            		return true;
            	}
        		if (contentUri != null)
        			chooseAudioAs(SelectAudioFragment.TYPE_NOTIFICATION, true);
        		else
        		if (filePath != null)
        			setDefaultRingtoneFromFile(false);
        		
        	}
        	return true;
        case MENU_DEFAULT_ALARM:
		{
			if (!MediaUtils.canWriteSettings(this.getContext()))
        	{
        		requestWriteSettings();
        		return true;
        	}
			// Only a content item can become the alarm; for a file item this choice does nothing.
			if (contentUri != null)
    			chooseAudioAs(SelectAudioFragment.TYPE_ALARM, true);
		}
		return true;
			
        case MENU_RENAME:
        	pausePlayback();
        	promptRename();
        	return true;
        default:
            return super.onContextItemSelected(item);
        }
    }
	 
	 /**
	  * The header is the file name or the shown display name. A non-internal item gets every
	  * default and contact item, plus rename when isModifiable. An internal item gets only the
	  * items that match its audioType.
	  */
	 @Override
	public void onCreateContextMenu(@NonNull ContextMenu menu, @NonNull View v,
			@Nullable ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (this.filePath != null)
			menu.setHeaderTitle( (new File(this.filePath)).getName());
		else
		if (this.displayNameView.getText() != null)
			menu.setHeaderTitle(this.displayNameView.getText());
		
		if (!this.isInternal)
		{
			menu.add(0, MENU_DEFAULT_RINGTONE, 0, R.string.context_menu_default_ringtone);
			menu.add(0, MENU_CONTACT, 0, R.string.context_menu_contact);
			menu.add(0, MENU_CONTACT_ALL, 0, R.string.context_menu_contact_all);
			
			menu.add(0, MENU_DEFAULT_NOTIFICATION, 0, R.string.context_menu_default_notification);
			menu.add(0, MENU_DEFAULT_ALARM, 0, R.string.context_menu_default_alarm);
			if (this.isModifiable)
				menu.add(0, MENU_RENAME, 0, R.string.menu_rename);
		}
		else
		{
			switch(this.audioType)
			{
			case AUDIO_TYPE_RINGTONE:
				{
					menu.add(0, MENU_DEFAULT_RINGTONE, 0, R.string.context_menu_default_ringtone);
					menu.add(0, MENU_CONTACT, 0, R.string.context_menu_contact);
					menu.add(0, MENU_CONTACT_ALL, 0, R.string.context_menu_contact_all);
				}
				break;
			case AUDIO_TYPE_NOTIFICAITON:
				menu.add(0, MENU_DEFAULT_NOTIFICATION, 0, R.string.context_menu_default_notification);
				break;
			case AUDIO_TYPE_ALARM:
				menu.add(0, MENU_DEFAULT_ALARM, 0, R.string.context_menu_default_alarm);
				break;
				default:
					break;
			}
		}
	}
	 
	/**
	 * Renames the item. A file is renamed in its own folder with ".mp3" appended, so
	 * "/sdcard/Rec/a.wav" renamed to "b" becomes "/sdcard/Rec/b.mp3". An existing target only
	 * shows a message. A content item gets newName as both title and display name, with no
	 * extension added.
	 */
	public void renameAudio(String newName)
    {
    	if (!MediaUtils.canWriteSettings(this))
    	{
    		SelectAudioActivity.showWriteSettingsPrompt(this);
    		return;
    	}
        if (this.filePath != null)
        {
        	String oldPath = this.filePath;
        	File file = new File(this.filePath);
        	int idx = this.filePath.lastIndexOf('/');
        	String newPath = this.filePath.substring(0, idx) + "/" + newName + ".mp3";
        	File nfile = new File(newPath);
        	if (nfile.exists())
        		Snackbar.make(rootView, R.string.file_overritten_confirm, Snackbar.LENGTH_LONG).show();
        	else
        	{
        		if (file.renameTo(nfile))
        		{
        			this.filePath = newPath;
        			// The player is pointed at the new path, because the old one no longer exists.
        			player.setDataPath(newPath);
        			this.displayNameView.setText(this.filePath);
        		}
        		else
        		{
        			// The file keeps its name, so its MediaStore row keeps its path.
        			Snackbar.make(rootView, R.string.operation_failed, Snackbar.LENGTH_LONG).show();
        			return;
        		}
        		//try update the path in mediastore
            	try{
            		ContentValues values = new ContentValues();
            		values.put(MediaStore.Audio.Media.DATA, newPath);
	            	// Moves MediaStore rows that pointed at the old path to the new path; failures
	            	// are ignored because the file rename has already succeeded.
	            	getContext().getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.Audio.AudioColumns.DATA + "=?", new String[] {oldPath});
            	}
            	catch(Throwable t)
            	{
            		
            	}
        	}
        }
        else if (contentUri != null)
        {
        	ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Media.TITLE, newName);
			values.put(MediaStore.Audio.Media.DISPLAY_NAME, newName);
			try{
				if (SystemUtils.isScopedStorage())
				{
        			if (SystemUtils.shouldProbeWriteAccess())
	    				getContentResolver().openFileDescriptor(contentUri, "w").close();
		    		// Same two-step write as in insertAudioToMediaStore: first with IS_PENDING 1,
		    		// then with 0. Only the second row count decides success.
		    		values.put(MediaStore.MediaColumns.IS_PENDING, 1);
					int res = getContext().getContentResolver().update(contentUri, values, null, null);
					values.put(MediaStore.MediaColumns.IS_PENDING, 0);
					res = getContext().getContentResolver().update(contentUri, values, null, null);
		    		if (res <= 0)
		        		Snackbar.make(rootView, R.string.operation_failed, Snackbar.LENGTH_LONG).show();
		    		else
		    		{
		    			this.displayNameView.setText(newName);
		    		}
				}
				else
				{
					int res = getContext().getContentResolver().update(contentUri, values, null, null);
		    		if (res <= 0)
		        		Snackbar.make(rootView, R.string.operation_failed, Snackbar.LENGTH_LONG).show();
		    		else
		    			this.displayNameView.setText(newName);
				}
				
			}
			catch(SecurityException ex)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				{
					if (ex instanceof RecoverableSecurityException)
					{
						RecoverableSecurityException e = (RecoverableSecurityException) ex;
						IntentSender isender = e.getUserAction().getActionIntent().getIntentSender();
						// Stored before the prompt so onActivityResult can call renameAudio again
						// with the same name.
						pendingRenameName = newName;
						try
						{
							startIntentSenderForResult(isender, REQUEST_RECOVER_RENAME, null, 0, 0, 0, null);
						}
						catch(IntentSender.SendIntentException exp)
						{
							Snackbar.make(rootView, R.string.operation_failed, Snackbar.LENGTH_LONG).show();
						}
					}
					else Snackbar.make(rootView, R.string.operation_failed, Snackbar.LENGTH_LONG).show();
				}
				else Snackbar.make(rootView, R.string.operation_failed, Snackbar.LENGTH_LONG).show();
			}
			catch(Exception ex)
			{
				Snackbar.make(rootView, R.string.operation_failed, Snackbar.LENGTH_LONG).show();
			}
			
        }
    }
	 
	/**
	 * Asks for both contacts permissions with the shared rationale, then opens the contact picker
	 * for the given URI when both are granted.
	 */
	public void requestContactsPermission(Uri uri) {
		PermissionX.init(this)
				.permissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
				.onExplainRequestReason(this::showContactsRationale)
				.request((allGranted, grantedList, deniedList) -> onContactsPermissionResult(uri, allGranted, grantedList, deniedList));
	}
	 
	/**
	 * Pauses only if playing. It marks the pause as the user's own so the seek bar does not
	 * restart playback.
	 */
	void pausePlayback()
	{
		if (player.isPlaying())
		{
			player.pause();
			pausedByUser = true;
            updateControls();
		}
	}

	/**
	 * Called when playback ends: rewinds the seek bar and clears the user-pause flag so
	 * updateControls shows the total duration again.
	 */
	void resetPlayback() {

        if (seekBar == null)
        	return;
        seekBar.setProgress(0);
        seekBar.setVisibility(View.INVISIBLE);
        pausedByUser = false;
        updateControls();
    }

	/**
	 * Resumes a player that stopped without a user pause when the seek bar progress changes, for
	 * example after onProgressSeeked paused it to seek.
	 */
	@Override
	public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress,
			float progressFloat, boolean fromUserTouch) {
		if (player == null)
        	return;
		if (!player.isPlaying() && !pausedByUser)
			player.start();
	}

	@Override
	public void onStartTrackingTouch(BubbleSeekBar bubbleSeekBar, int progress,
			float progressFloat, boolean fromUserTouch) {
		
		
	}

	/**
	 * Refreshes the controls once the player is prepared, then carries out a play request made
	 * before that point.
	 */
	@Override
	public void onPlayerReady() {
		updateControls();
		if (pendingPlay)
		{
			pendingPlay = false;
			togglePlayback();
		}
	}

	@Override
	public void onPlaybackStopped() {
		resetPlayback();
	}
	
	/**
	 * Only RESULT_OK repeats the blocked operation with its stored arguments; a cancelled consent
	 * prompt leaves everything unchanged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, @androidx.annotation.Nullable Intent data)
    {
    	if (resultCode == Activity.RESULT_OK)
    	{
	    	if (requestCode == REQUEST_RECOVER_DELETE)
	    	{
	    		deleteMediaStoreEntry();
	    	}
	    	else
	    	if (requestCode == SelectAudioFragment.RECOVERY_REQUEST_CODE)
	    	{
	    		chooseAudioAs(pendingType, pendingMakeDefault);
	    	
	    	}
	    	else if (requestCode == REQUEST_RECOVER_RENAME)
	    	{
	    		renameAudio(pendingRenameName);
	    	}
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Only a seek made by the user's touch pauses the player and seeks it. The position text is
	 * then built from formatTime, so 65000 ms of 200000 ms shows 1 min 5 s over 3 min 20 s.
	 */
	@Override
	public void onProgressSeeked(BubbleSeekBar bubbleSeekBar, int progress,
			float progressFloat, boolean fromUserTouch) {
		if (!fromUserTouch)
			return;
		if (player.isPlaying())
			player.pause();
		if (!player.hasError())
		{
			player.seekTo(progress);
			final int max = player.getDuration();
    		durationView.setText(formatTime(progress) + "/" + formatTime(max));
		}
		
	}

	/**
	 * While the player is prepared, moves the seek bar to the playback position; otherwise
	 * updateControls shows the failure state.
	 */
	@Override
	public void onPlaybackProgress() {

		if (seekBar == null)
			return;
		
		if (player.isPrepared())
		{
			final int max = player.getDuration();
			final int progress = player.getCurrentPosition();
            seekBar.setProgress(progress);

            final String progressText = formatTime(progress);
            final String durationText = formatTime(max);
		}
		else
			updateControls();
	}

    /**
     * Satisfies the listener interfaces that need a Context; the activity itself is returned.
     */
    @Override
    public Context getContext() {
        return this;
    }

	/**
	 * Clearing loadTask tells onDestroy there is nothing left to cancel. Null artist or album
	 * values keep the text restored from extras.
	 */
	@Override
	public void onMetadataLoaded(String artist, String album, String size, String duration) {
		this.loadTask = null;
		
		metaView.setText(size + ", " + duration);
		if (artist != null)
			artistView.setText(artist);
		if (album != null)
			albumView.setText(album);
	}
	
}
