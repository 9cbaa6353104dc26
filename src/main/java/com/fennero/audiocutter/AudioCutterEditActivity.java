/*
 * Runs an audio editor screen: a file path or content uri is decoded on a background thread into a
 * SoundFile, drawn in a WaveformView with two markers bounding a selection, played through an
 * AudioPlayer, and written out as the selection or the audio without it. The selection and scroll
 * state (startPixel, endPixel, scrollOffset, maxPosition) are waveform pixels; marker and touch
 * callbacks change them and refreshMarkers applies them to the views. Each waveform draw calls
 * refreshMarkers again while anything moves, which drives scrolling and playback follow. Load,
 * save and volume threads post their results back through handler. pendingLoad keeps one load
 * running at a time and holds the latest extra request.
 */
package com.fennero.audiocutter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fennero.audiocutter.audio.AudioPlayer;
import com.fennero.audiocutter.audio.FileInfoResolver;
import com.fennero.audiocutter.audio.SoundFile;
import com.fennero.audiocutter.selectaudio.SelectAudioActivity;
import com.fennero.audiocutter.widgets.MarkerView;
import com.fennero.audiocutter.widgets.WaveformView;
import com.cyvelor.admoblib.AdSizeHelper;
import com.cyvelor.common.LanguageActivity;
import com.cyvelor.common.materialdlg.TipDialogs;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.snackbar.Snackbar;
import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.request.ExplainScope;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

import compat.SdkCompat;

public class AudioCutterEditActivity extends LanguageActivity implements MarkerView.MarkerListener,
        WaveformView.WaveformListener, View.OnClickListener {
    /**
     * The first three keys are read from both the launching intent and the saved-state bundle,
     * with the same defaults in each; the last three are used only in the saved-state bundle.
     */
    public static final String RECORDED_FILE_KEY = "is_recorded_file";
    public static final String FROM_MEDIA_STORE_KEY = "is_from_media_store";
    public static final String FROM_OUTSIDE_KEY = "is_from_outside";
    public static final String URI_BUNDLE_KEY = "uri_to_bundle";
    public static final String SAVE_OPTION_KEY = "save_option_to_bundle";
    public static final String HAVE_SOUND_FILE_KEY = "have_sound_file";

    /**
     * onActivityResult finishes this activity for this request code, whatever the result; the add
     * and mix pickers use request codes 8 and 9 instead.
     */
    private static final int REQUEST_FINISH = 1;
    /**
     * saveCutFile picks one of these from the stored format preference, and the save thread
     * chooses its encoder by comparing against them.
     */
    private static final String MP3_EXTENSION = ".mp3";
    private static final String M4A_EXTENSION = ".m4a";
    private static final String WAV_EXTENSION = ".wav";
    private static final String AAC_EXTENSION = ".aac";
    /**
     * MODE_OPEN replaces the current audio and sets the title. MODE_ADD_AUDIO passes the chosen
     * file to soundFile.appendFile, and MODE_MIX_AUDIO passes it to soundFile.overwriteFile. Only
     * a failed or cancelled MODE_OPEN load finishes the activity.
     */
    private static final int MODE_OPEN = 0;
    private static final int MODE_ADD_AUDIO = 1;
    private static final int MODE_MIX_AUDIO = 2;
    private static final String INTERSTITIAL_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    /**
     * True from the start of a load thread until each of its exit paths, and cleared again in
     * applyLoadedSoundFile; while true, loadFile stores the request in the pending fields instead
     * of starting a second thread.
     */
    private final AtomicBoolean pendingLoad = new AtomicBoolean(false);
    private View zoomInButton;
    private View zoomOutButton;
    private View rootLayout;
    /**
     * isRecordedFile makes loadFile name the audio by date and buildOutputPath skip the "_cut"
     * suffix; isFromMediaStore makes buildOutputPath keep only letters, digits, '-' and '_' of the
     * title.
     */
    boolean isFromOutside = true;
    boolean isRecordedFile = false;
    boolean isFromMediaStore = false;
    /**
     * Set by onFileSaved; when true, the back key opens the picker activity on its saved page
     * before finishing.
     */
    boolean hasSavedFile = false;
    /**
     * onCreate finishes the activity unless at least one of fileUri and tmpFilePath is set. A
     * content uri is copied to inputCopyPath before decoding, and resolveFileInfo may change that
     * path's extension.
     */
    Uri fileUri;
    String tmpFilePath;
    String inputCopyPath;
    /**
     * Holds the most recent load request made while another was running; a second request
     * overwrites the first, and applyLoadedSoundFile starts it.
     */
    Uri pendingUri;
    String pendingFileName;
    int pendingMode;
    InterstitialAd interstitialAd;
    Toolbar toolbar;
    LinearLayout bannerContainer;
    /**
     * Index into the save options list: 0 keeps the selection, any other value removes it. The
     * index picks the save-option icon and the SoundFile cut mode.
     */
    private int saveOption = 0;
    private WaveformView waveformView;
    private MarkerView startMarker;
    private MarkerView endMarker;
    private EditText startText;
    private EditText endText;
    private AppCompatImageView playButton;
    private View backwardButton;
    private View forwardButton;
    private TextView infoView;
    private TextView lengthView;
    private String lengthTitle;
    private String infoText = "";
    private String fileName;
    private String fileTitle;
    private String extension;
    /**
     * Scratch file in the app's files directory, handed to SoundFile.create.
     */
    private String tempSamplesPath;
    private String outputPath;
    private String album;
    private String artist;
    private AppCompatImageView saveOptionButton;
    private SoundFile soundFile;
    private AudioPlayer player;
    private boolean playing;
    /**
     * Set by markerLeft and markerRight and cleared by markerFocus and onScrollEnd; while it is
     * set, waveformDraw does not refresh just to reach targetScrollOffset.
     */
    private boolean isMarkerDragging;
    /**
     * True while a finger drags a marker or the waveform; setScrollOffsetClamped and the scroll
     * animation in refreshMarkers do nothing while it is set, so the drag alone moves the view.
     */
    private boolean isTouchDragging;
    /**
     * The x position at touch-down, shared by marker drags and waveform drags; both measure
     * movement from it rather than from the previous event.
     */
    private float touchStartX;
    /**
     * scrollOffset is the waveform pixel shown at the left edge of the view. refreshMarkers moves
     * it toward targetScrollOffset, or by flingVelocity while a fling is decaying.
     */
    private int scrollOffset;
    private int scrollAtTouch;
    private int flingVelocity;
    private int targetScrollOffset;
    /**
     * Selection bounds in waveform pixels at the current zoom, kept within 0..maxPosition by the
     * move handlers; onZoomIn and onZoomOut read them back from the view because the pixel scale
     * changes.
     */
    private int startPixel;
    private int endPixel;
    private int maxPosition;
    /**
     * Pixel distances computed from the screen density in initViews; they line the marker views up
     * with startPixel and endPixel.
     */
    private int startMarkerOffset;
    private int endMarkerOffset;
    private int startMarkerMargin;
    private int endMarkerMargin;
    /**
     * Measured width of the waveform, taken on each draw; it stays 0 until the first draw, so the
     * centring maths before that uses the offset alone.
     */
    private int viewWidth;
    /**
     * The playback window in milliseconds, set by startPlaybackAt and used by the seek buttons,
     * tap handling and refreshMarkers to limit playback.
     */
    private int playStartMillis;
    private int playEndMillis;
    /**
     * These mirror the markers' alpha, so refreshMarkers changes alpha only when a marker crosses
     * the left edge of the view.
     */
    private boolean startMarkerVisible;
    private boolean endMarkerVisible;
    /**
     * Set when the user cancels the progress dialog of an open; the load thread then finishes the
     * activity instead of applying the result.
     */
    private boolean finishAfterLoad;
    /**
     * Selection bounds captured at marker touch-down; markerDragged adds the total finger movement
     * to these, so rounding does not add up across move events.
     */
    private int dragStartPixel;
    private int dragEndPixel;
    /**
     * Taken at waveform touch-down; a release within 300 ms of it counts as a tap.
     */
    private long touchDownTime;
    /**
     * The pixel values last written to the time fields; -1 forces updateRunnable to rewrite both
     * fields.
     */
    private int lastStartPixel;
    private int lastEndPixel;
    /**
     * Time of the last progress bar update, used to limit updates to one per 100 ms.
     */
    private long lastProgressTime;
    /**
     * The decoder's progress callback returns this flag, so clearing it (on dialog cancel or in
     * onDestroy) asks SoundFile to stop; the load thread also checks it before validating the
     * result.
     */
    private boolean workerRunning;
    private ProgressDialog progressDialog;
    /**
     * Created on the main thread in onCreate; worker threads post UI work through it, and it also
     * runs the time-field polling loop.
     */
    private Handler handler;
    /**
     * onDestroy waits up to two seconds for each of these before releasing the SoundFile buffers.
     */
    private Thread loadThread;
    private Thread saveThread;
    private Thread volumeThread;
    /**
     * Written by a worker thread just before a runnable that shows it in infoView.
     */
    private String errorMessage;
    private float density;
    /**
     * Polls every 100 ms and copies the marker positions into the time fields and the length
     * label. A field that has focus is never overwritten. Its last-pixel value is left stale, so
     * the update lands once focus moves away. The loop is removed in showErrorDialog (when it
     * finishes the activity) and onDestroy.
     */
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if (startPixel != lastStartPixel) {
                if (!startText.hasFocus()) {
                    startText.setText(formatTimeAt(startPixel));
                    lastStartPixel = startPixel;
                }
            }
            if (endPixel != lastEndPixel) {
                if (!endText.hasFocus()) {
                    endText.setText(formatTimeAt(endPixel));
                    lastEndPixel = endPixel;
                }
            }
            // An end before the start shows a length of zero.
            int diff = endPixel - startPixel;
            if (diff < 0) {
                diff = 0;
            }
            lengthView.setText(lengthTitle + "\n" + formatTimeAt(diff));
            handler.postDelayed(updateRunnable, 100L);
        }
    };
    /**
     * Uses startPlaybackAt's toggle: a press while playing pauses, otherwise playback runs from
     * the selection start to the selection end.
     */
    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startPlaybackAt(startPixel);
        }
    };
    /**
     * Only acts while playing: moves the selection start to the current playback position and
     * leaves endPixel as it is.
     */
    private View.OnClickListener markStartClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (playing) {
                startPixel = waveformView.millisecsToPixels(player.getCurrentPosition());
                refreshMarkers();
            }
        }
    };
    /**
     * Moves the selection end to the current playback position, then pauses; playEndMillis still
     * holds the old end, so without the pause playback would run on past the new mark.
     */
    private View.OnClickListener markEndClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (playing) {
                endPixel = waveformView.millisecsToPixels(player.getCurrentPosition());
                refreshMarkers();
                pausePlayer();
            }
        }
    };
    /**
     * Both time fields share this watcher, and only the focused field is parsed. updateRunnable
     * only writes fields without focus, so its setText calls never feed back into the markers.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (startText.hasFocus()) {
                try {
                    // Typing "12.5" sets startPixel to secondsToPixels(12.5); empty or unparsable
                    // text throws and leaves the marker where it was. Setting lastStartPixel stops
                    // updateRunnable from rewriting the text the user is typing.
                    startPixel = waveformView.secondsToPixels(Double.parseDouble(startText.getText().toString()));
                    lastStartPixel = startPixel;
                    refreshMarkers();
                } catch (NumberFormatException ignored) {
                }
            }
            if (endText.hasFocus()) {
                try {
                    endPixel = waveformView.secondsToPixels(Double.parseDouble(endText.getText().toString()));
                    lastEndPixel = endPixel;
                    refreshMarkers();
                } catch (NumberFormatException ignored) {
                }
            }
        }
    };

    /**
     * All six rationale helpers show the same message and OK button through the permission
     * library's explain scope; the only difference is which permission request registers each one.
     */
    private void showAddMediaRationale(ExplainScope scope, List<String> list) {
        scope.showRequestReasonDialog(list, getResources().getString(R.string.common_permission_rational), getResources().getString(R.string.common_dialog_ok));
    }

    private void showMixMediaRationale(ExplainScope scope, List<String> list) {
        scope.showRequestReasonDialog(list, getResources().getString(R.string.common_permission_rational), getResources().getString(R.string.common_dialog_ok));
    }

    private void showSaveMediaRationale(ExplainScope scope, List<String> list) {
        scope.showRequestReasonDialog(list, getResources().getString(R.string.common_permission_rational), getResources().getString(R.string.common_dialog_ok));
    }

    private void showAddRationale(ExplainScope scope, List<String> list) {
        scope.showRequestReasonDialog(list, getResources().getString(R.string.common_permission_rational), getResources().getString(R.string.common_dialog_ok));
    }

    private void showMixRationale(ExplainScope scope, List<String> list) {
        scope.showRequestReasonDialog(list, getResources().getString(R.string.common_permission_rational), getResources().getString(R.string.common_dialog_ok));
    }

    private void showSaveRationale(ExplainScope scope, List<String> list) {
        scope.showRequestReasonDialog(list, getResources().getString(R.string.common_permission_rational), getResources().getString(R.string.common_dialog_ok));
    }

    /**
     * The six permission callbacks continue with their action only when every requested permission
     * was granted; any denial does nothing further.
     */
    private void onAddMediaPermission(boolean allGranted, List<String> grantedList, List<String> deniedList) {
        if (allGranted) {
            onAddAudioRequested();
        }
    }

    private void onMixMediaPermission(boolean allGranted, List<String> grantedList, List<String> deniedList) {
        if (allGranted) {
            onMixAudioRequested();
        }
    }

    private void onSaveMediaPermission(boolean allGranted, List<String> grantedList, List<String> deniedList) {
        if (allGranted) {
            startSaveFlow();
        }
    }

    private void onAddPermission(boolean allGranted, List<String> grantedList, List<String> deniedList) {
        if (allGranted) {
            onAddAudioRequested();
        }
    }

    private void onMixPermission(boolean allGranted, List<String> grantedList, List<String> deniedList) {
        if (allGranted) {
            onMixAudioRequested();
        }
    }

    private void onSavePermission(boolean allGranted, List<String> grantedList, List<String> deniedList) {
        if (allGranted) {
            startSaveFlow();
        }
    }

    /**
     * Called from a runnable posted on bannerContainer, so the ad is sized after the container has
     * been laid out.
     */
    private void showBannerAd() {
        loadBannerAd();
    }

    /**
     * OK callback of the add-audio tip, typed to return Unit for the dialog library's Kotlin
     * callback. A ticked checkbox turns the tip off; request code 8 later routes the picked file
     * to MODE_ADD_AUDIO in onActivityResult.
     */
    private Unit launchAddAudioPicker(MaterialDialog dialog, boolean dontShowAgain) {
        if (dontShowAgain) {
            AudioPrefs.setPromptAppendAudioTip(this, false);
        }
        Intent addAudioIntent = new Intent(this, SelectAudioActivity.class);
        addAudioIntent.putExtra("choose_mode", 1);
        startActivityForResult(addAudioIntent, 8);
        return Unit.INSTANCE;
    }

    /**
     * Same as the add-audio version, but clears the mix tip preference and uses request code 9
     * with choose_mode 2, which onActivityResult maps to MODE_MIX_AUDIO.
     */
    private Unit launchMixAudioPicker(MaterialDialog dialog, boolean dontShowAgain) {
        if (dontShowAgain) {
            AudioPrefs.setPromptMixAudioTip(this, false);
        }
        Intent mixAudioIntent = new Intent(this, SelectAudioActivity.class);
        mixAudioIntent.putExtra("choose_mode", 2);
        startActivityForResult(mixAudioIntent, 9);
        return Unit.INSTANCE;
    }

    private AdView adView;

    /**
     * The adaptive banner size is computed from the container, so this needs the container to be
     * laid out. Setting the minimum height to the ad height reserves space before the ad loads;
     * any failure leaves no banner and is ignored.
     */
    private void loadBannerAd() {
        try {
            this.adView = new AdView(this);
            this.adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            this.bannerContainer.removeAllViews();
            this.bannerContainer.addView(this.adView);
            com.google.android.gms.ads.AdSize adSize = AdSizeHelper.getAdaptiveBannerSize(this, this.bannerContainer);
            this.adView.setAdSize(adSize);
            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
            this.adView.loadAd(adRequest);
            this.bannerContainer.setMinimumHeight(adSize.getHeightInPixels(this));
        } catch (Throwable ignored) {
        }
    }

    /**
     * A restore from saved state always starts a load, while a fresh request is queued if a load
     * is already running. The four arguments pass through to loadSoundFileInBackground; the
     * recorded-file branch only changes naming and skips the resolver.
     */
    private void loadFile(int mode, String fileName, Uri uri, Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            if (pendingLoad.get()) {
                // another load is running; this one starts when it finishes
                pendingFileName = fileName;
                pendingUri = uri;
                pendingMode = mode;
                AppLogger.logDebug("save pending load");
                return;
            }
            AppLogger.logDebug("loading, mode=" + mode);
            boolean resolveFileInfo = true;
            // A recorded file opened by path gets a date-based name and the app name as its title;
            // resolveFileInfo is skipped so the resolver cannot replace them.
            if (mode == MODE_OPEN && fileName != null && isRecordedFile) {
                this.fileName = buildDefaultFileName();
                this.fileTitle = getResources().getString(R.string.audio_cutter_app_name);
                resolveFileInfo = false;
            }
            loadSoundFileInBackground(mode, fileName, uri, null, resolveFileInfo);
        } else {
            AppLogger.logDebug("loading from savedinstance, mode=" + mode);
            loadSoundFileInBackground(mode, fileName, uri, savedInstanceState, false);
        }
    }

    /**
     * Runs from onCreate and again from onConfigurationChanged, so it re-finds every view and
     * re-registers every listener. If audio is already loaded, it attaches that audio to the new
     * waveform view. It ends by placing the markers through refreshMarkers.
     */
    private void initViews() {
        setContentView(R.layout.activity_edit);
        rootLayout = findViewById(R.id.parent_layout);
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        this.density = dm.density;
        // Converts the marker offsets from dp to pixels; at density 2.0 they become 93 and 95 px,
        // and both margins 20 px.
        this.startMarkerOffset = (int) (46.5 * this.density);
        this.endMarkerOffset = (int) (47.5 * this.density);
        this.startMarkerMargin = (int) (10.0F * this.density);
        this.endMarkerMargin = (int) (10.0F * this.density);
        lengthView = findViewById(R.id.length_title);
        lengthTitle = getResources().getString(R.string.length_title);

        startText = findViewById(R.id.starttext);
        startText.addTextChangedListener(textWatcher);
        endText = findViewById(R.id.endtext);
        endText.addTextChangedListener(textWatcher);

        // Moves focus to the mark-start button so neither time field starts focused;
        // updateRunnable skips a focused field and would leave it blank.
        findViewById(R.id.mark_start).requestFocus();
        playButton = findViewById(R.id.play);
        playButton.setOnClickListener(playClickListener);
        backwardButton = findViewById(R.id.backward);
        backwardButton.setOnClickListener(this);
        forwardButton = findViewById(R.id.forward);
        forwardButton.setOnClickListener(this);

        zoomInButton = findViewById(R.id.zoom_in);
        zoomInButton.setOnClickListener(this);
        zoomOutButton = findViewById(R.id.zoom_out);
        zoomOutButton.setOnClickListener(this);

        findViewById(R.id.change_vol_button).setOnClickListener(this);
        findViewById(R.id.add_button).setOnClickListener(this);
        findViewById(R.id.help_button).setOnClickListener(this);
        findViewById(R.id.start_time_reduce).setOnClickListener(this);
        findViewById(R.id.end_time_reduce).setOnClickListener(this);
        findViewById(R.id.start_time_add).setOnClickListener(this);
        findViewById(R.id.end_time_add).setOnClickListener(this);
        saveOptionButton = findViewById(R.id.save_option);

        if (saveOption == 0) {
            saveOptionButton.setImageResource(R.drawable.ic_save_middle);
        } else {
            saveOptionButton.setImageResource(R.drawable.ic_remove_middle);
        }
        saveOptionButton.setOnClickListener(this);
        findViewById(R.id.mix_button).setOnClickListener(this);
        findViewById(R.id.mark_start).setOnClickListener(markStartClickListener);
        findViewById(R.id.mark_end).setOnClickListener(markEndClickListener);
        findViewById(R.id.save_button).setOnClickListener(this);

        waveformView = findViewById(R.id.waveform);
        waveformView.setListener(this);

        infoView = findViewById(R.id.info);
        infoView.setText(infoText);
        // Resetting the last pixels to -1 makes the next poll rewrite both time fields for the new
        // views.
        maxPosition = 0;
        lastStartPixel = -1;
        lastEndPixel = -1;
        if ((soundFile != null) && !waveformView.hasSoundFile()) {
            waveformView.setSoundFile(soundFile);
            waveformView.applyDensity(density);
            maxPosition = waveformView.maxPos();
        }

        startMarker = findViewById(R.id.startmarker);
        startMarker.setListener(this);
        startMarker.setAlpha(1f);
        startMarker.setFocusable(true);
        startMarker.setFocusableInTouchMode(true);
        startMarkerVisible = true;

        endMarker = findViewById(R.id.endmarker);
        endMarker.setListener(this);
        endMarker.setAlpha(1f);
        endMarker.setFocusable(true);
        endMarker.setFocusableInTouchMode(true);
        endMarkerVisible = true;

        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> AudioCutterEditActivity.this.onNavigationClick(v));

        refreshMarkers();
    }

    /**
     * Builds output directory + name + extension. A null title becomes "audio", a media-store
     * title like "My Song!" becomes "MySong", and "_cut" is added unless the file is a recording
     * or addSuffix is false. With retry, it tries "name.mp3", "name1.mp3", "name2.mp3" and so on,
     * returns the first that cannot be opened for reading, and returns null if all 1000 can be
     * opened. Without retry it returns the base name even if that file exists.
     */
    private String buildOutputPath(CharSequence title, String extension, boolean retry, boolean addSuffix) {
        String outDir = MediaUtils.getOutputDir(this);
        File outputDir = new File(outDir);
        // Creates the output directory and any missing parents before the name is built.
        outputDir.mkdirs();
        if (title == null) {
            title = "audio";
        }
        String filePartName;
        if (isFromMediaStore) {
            filePartName = "";
            for (int i = 0; i < title.length(); ++i) {
                char ch = title.charAt(i);
                if (Character.isLetterOrDigit(ch) || ch == '-' || ch == '_') {
                    filePartName = filePartName + ch;
                }
            }
        } else {
            filePartName = title.toString();
        }
        if (!isRecordedFile && addSuffix) {
            filePartName = filePartName + "_cut";
        }
        if (retry) {
            // the first name that cannot be opened for reading is free
            for (int i = 0; i < 1000; ++i) {
                String candidate;
                if (i > 0) {
                    candidate = outDir + filePartName + i + extension;
                } else {
                    candidate = outDir + filePartName + extension;
                }
                try {
                    RandomAccessFile f = new RandomAccessFile(new File(candidate), "r");
                    f.close();
                } catch (Exception ignored) {
                    return candidate;
                }
            }
            return null;
        }
        return outDir + filePartName + extension;
    }

    /**
     * Playback is stopped before the volume dialog opens.
     */
    private void openVolumeEditor() {
        stopPlayer();
        AudioDialogs.showChangeVolumeDialog(this);
    }

    /**
     * Calling this while playing pauses instead. Where playback stops depends on where it starts.
     * Before the selection, it stops at the selection start. After the selection, it runs to the
     * end of the audio. Inside the selection, it stops at the selection end. playStartMillis and
     * playEndMillis hold milliseconds.
     */
    private synchronized void startPlaybackAt(int startPosition) {
        if (playing) {
            pausePlayer();
            return;
        }
        if (player == null) {
            return;
        }
        // For example, with a selection from 200 to 600 px, a start at 100 px plays to 200 px, a
        // start at 700 px plays to maxPosition, and a start at 300 px plays to 600 px.
        try {
            playStartMillis = waveformView.pixelsToMillisecs(startPosition);
            if (startPosition < startPixel) {
                playEndMillis = waveformView.pixelsToMillisecs(startPixel);
            } else if (startPosition > endPixel) {
                playEndMillis = waveformView.pixelsToMillisecs(maxPosition);
            } else {
                playEndMillis = waveformView.pixelsToMillisecs(endPixel);
            }
            // Reaching the end of the audio goes through stopPlayer, which clears the playing flag
            // and the cursor just as a manual stop does.
            player.setPlayerListener(new AudioPlayer.PlayerListener() {
                @Override
                public void onPlaybackComplete() {
                    stopPlayer();
                }
            });
            // playing is set before start so the following refreshMarkers already follows the
            // playback cursor.
            playing = true;
            player.seekTo(playStartMillis);
            player.start();
            refreshMarkers();
            updatePlayButtons();
        } catch (Exception e) {
            showErrorResId(e, R.string.play_error);
        }
    }

    /**
     * Sets the extension to .mp3 only to build the suggested name with the "_cut" suffix and a
     * free number; saveCutFile works the extension out again from the format preference.
     */
    private void startSaveFlow() {
        extension = MP3_EXTENSION;
        if (playing) {
            stopPlayer();
        }
        AudioDialogs.showSaveAudioDialog(this, buildOutputPath(fileName, extension, true, true));
    }

    /**
     * Posting defers the banner load until the container has been laid out, which the adaptive
     * size calculation needs.
     */
    private void postBannerSetup() {
        bannerContainer = findViewById(R.id.bannerContainer);
        bannerContainer.post(() -> showBannerAd());
    }

    /**
     * Clears any previous ad, then loads a new one asynchronously. While an ad is loaded, the save
     * path shows it and onFileSaved runs only after it is dismissed. A failed load leaves
     * interstitialAd null, so the save path calls onFileSaved directly.
     */
    private void loadInterstitialAd() {
        interstitialAd = null;
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        if (adRequest.isTestDevice(this)) {
            Toast.makeText(this, "test", Toast.LENGTH_LONG).show();
        }
        com.google.android.gms.ads.interstitial.InterstitialAd.load(this, INTERSTITIAL_AD_UNIT_ID, adRequest,
                new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull com.google.android.gms.ads.interstitial.InterstitialAd ad) {
                        super.onAdLoaded(ad);
                        interstitialAd = ad;
                        ad.setFullScreenContentCallback(new com.google.android.gms.ads.FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent();
                                interstitialAd = null;
                                onFileSaved();
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull com.google.android.gms.ads.LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        interstitialAd = null;
                    }
                });
    }

    /**
     * The default selection covers the first 15 seconds, or the whole audio when it is shorter;
     * for a 9-second file, endPixel becomes maxPos.
     */
    private void initSelectionRange() {
        startPixel = waveformView.secondsToPixels(0.0);
        endPixel = waveformView.secondsToPixels(15.0);
        if (endPixel > waveformView.maxPos()) {
            endPixel = waveformView.maxPos();
        }
    }

    /**
     * Runs on the UI thread after a successful save. Before Android Q the new file is announced to
     * the media scanner by path; from Q on, the save thread has already written a MediaStore
     * entry. It also counts the save in the preferences.
     */
    private void onFileSaved() {
        if (rootLayout != null) {
            Snackbar.make(rootLayout, R.string.file_saved, Snackbar.LENGTH_SHORT).show();
        }
        if (!SdkCompat.isAtLeastQ()) {
            sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(outputPath))));
        }
        hasSavedFile = true;
        AudioPrefs.setSaveCount(this, AudioPrefs.getSaveCount(this) + 1);
    }

    /**
     * The centerViewOn variants set the scroll target and redraw at once; the setViewOn variants
     * only set the target and leave the redraw to a later refresh.
     */
    private void setScrollOffsetAndRefresh(int offset) {
        setScrollOffsetClamped(offset);
        refreshMarkers();
    }

    private void centerViewOnEnd() {
        setScrollOffsetAndRefresh(endPixel - viewWidth / 2);
    }

    private void setViewOnEnd() {
        setScrollOffsetClamped(endPixel - viewWidth / 2);
    }

    /**
     * Keeps the view centre at or before maxPosition and the offset at 0 or more. With maxPosition
     * 1000 and viewWidth 400, a request of 900 becomes 800; if maxPosition is below half the
     * width, the result is 0. Does nothing during a touch drag.
     */
    private void setScrollOffsetClamped(int offset) {
        if (isTouchDragging) {
            return;
        }
        targetScrollOffset = offset;
        if (targetScrollOffset + viewWidth / 2 > maxPosition) {
            targetScrollOffset = maxPosition - viewWidth / 2;
        }
        if (targetScrollOffset < 0) {
            targetScrollOffset = 0;
        }
    }

    /**
     * Jumps 5000 ms back, but not before playStartMillis: from 3200 ms with the start at 1000 ms
     * it lands on 1000 ms. Does nothing when not playing, and player errors are ignored.
     */
    private void seekBackward() {
        try {
            if (playing) {
                int position = player.getCurrentPosition() - 5000;
                if (position < playStartMillis) {
                    position = playStartMillis;
                }
                player.seekTo(position);
            }
        } catch (Throwable ignored) {
        }
    }

    private void centerViewOnStart() {
        setScrollOffsetAndRefresh(startPixel - viewWidth / 2);
    }

    private void setViewOnStart() {
        setScrollOffsetClamped(startPixel - viewWidth / 2);
    }

    /**
     * Waits at most two seconds, then returns whether or not the thread has ended; an interrupt
     * also ends the wait.
     */
    private void waitForThread(Thread thread) {
        if (thread != null && thread.isAlive()) {
            try {
                thread.join(2000L);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private void showErrorResId(Exception e, int messageResId) {
        showErrorDialog(e, getResources().getText(messageResId), true);
    }

    /**
     * Forward and back seek only make sense while playing, so they are enabled only then; the zoom
     * buttons follow what the waveform view reports it can still do.
     */
    private void updatePlayButtons() {
        if (playing) {
            playButton.setImageResource(R.drawable.ic_stop_in_edit);
            forwardButton.setEnabled(true);
            backwardButton.setEnabled(true);
        } else {
            playButton.setImageResource(R.drawable.ic_play_in_edit);
            forwardButton.setEnabled(false);
            backwardButton.setEnabled(false);
        }
        zoomInButton.setEnabled(waveformView.canZoomIn());
        zoomOutButton.setEnabled(waveformView.canZoomOut());
    }

    /**
     * Does nothing once the activity is finishing. A non-null exception also sets RESULT_CANCELED.
     * The dialog cannot be cancelled, so OK is the only way out, and it finishes the activity when
     * finishOnDismiss is set; only then does the time-field loop stop here.
     */
    private void showErrorDialog(Exception e, CharSequence message, final boolean finishOnDismiss) {
        if (isFinishing()) {
            return;
        }
        if (e != null) {
            setResult(RESULT_CANCELED, new Intent());
        }
        CharSequence title = getResources().getText(R.string.audio_cutter_app_name);
        if (finishOnDismiss) {
            handler.removeCallbacks(updateRunnable);
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.common_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (finishOnDismiss) {
                            finish();
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Runs on the UI thread: with true after a load, with false after a volume change. After a
     * load it shows the title, attaches the audio, and resets scrolling, fling and the selection
     * to the first 15 seconds. After a volume change it has the view recompute the waveform.
     * Either way it then starts any queued load; pendingLoad is cleared first so that load is not
     * queued again.
     */
    private void applyLoadedSoundFile(boolean loaded) {
        pendingLoad.set(false);
        if (loaded) {
            if (soundFile == null) {
                return;
            }
            // the worker has resolved the name by now
            String titleText = this.fileName;
            if (this.fileTitle != null && this.fileTitle.length() > 0) {
                titleText = titleText + " - " + this.fileTitle;
            }
            toolbar.setTitle(titleText);
            waveformView.setSoundFile(soundFile);
            waveformView.applyDensity(density);
            maxPosition = waveformView.maxPos();
            lastStartPixel = -1;
            lastEndPixel = -1;
            isTouchDragging = false;
            scrollOffset = 0;
            targetScrollOffset = 0;
            flingVelocity = 0;
            initSelectionRange();
            if (endPixel > maxPosition) {
                endPixel = maxPosition;
            }
            // For a stereo 44100 Hz file at 128 kbps lasting 12.25 s, the text after the extension
            // reads "44100 Hz, Stereo, 128 kbps, 12.25s"; any channel count other than 2 is
            // labelled Mono.
            infoText = soundFile.getExtension() + ", " + soundFile.getSampleRate() + " Hz, ";
            if (soundFile.getChannels() == 2) {
                infoText = infoText + "Stereo, ";
            } else {
                infoText = infoText + "Mono, ";
            }
            infoText = infoText + soundFile.getAvgBitrate() + " kbps, " + formatSeconds(soundFile.getDuration()) + "s";
            infoView.setText(infoText);
        } else {
            waveformView.recompute(loaded);
            waveformView.invalidate();
        }
        refreshMarkers();
        if (pendingUri != null || pendingFileName != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                AppLogger.logDebug("start load from pendin in main thread");
            } else {
                AppLogger.logDebug("start load from pendin NOT in main thread!");
            }
            loadFile(pendingMode, pendingFileName, pendingUri, null);
            pendingFileName = null;
            pendingUri = null;
        }
    }

    /**
     * Takes format, quality, encoder and fade settings from the preferences. Format 0 is MP3. If
     * no AAC encoders are listed, 1 is M4A and anything else WAV; otherwise 1 is AAC, 2 is M4A and
     * 3 or higher is WAV. It checks the selection, shows a progress dialog that cannot be
     * cancelled, and encodes on saveThread.
     */
    public void saveCutFile(final String fileTitle) {
        List<String> aacEncoders = SoundFile.getAacEncoders();
        int formatIndex = AudioPrefs.getFormatIndex(this);
        int qualityIndex = AudioPrefs.getQualityIndex(this);
        int encoderIndex = AudioPrefs.getEncoderIndex(this);
        boolean isFadeIn = AudioPrefs.isFadeIn(this);
        boolean isFadeOut = AudioPrefs.isFadeOut(this);
        float fadeInDuration = AudioPrefs.getFadeInDuration(this);
        float fadeOutDuration = AudioPrefs.getFadeOutDuration(this);
        if (formatIndex == 0) {
            extension = MP3_EXTENSION;
        } else if (aacEncoders == null || aacEncoders.size() < 1) {
            if (formatIndex == 1) {
                extension = M4A_EXTENSION;
            } else {
                extension = WAV_EXTENSION;
            }
        } else {
            if (formatIndex == 1) {
                extension = AAC_EXTENSION;
            } else if (formatIndex == 2) {
                extension = M4A_EXTENSION;
            } else {
                extension = WAV_EXTENSION;
            }
        }
        // Uses the title exactly, with no "_cut" suffix and no free-name search, so the name typed
        // in the save dialog is the file name.
        outputPath = buildOutputPath(fileTitle, extension, false, false);
        // Before Android Q, an existing file with that name stops the save with a message instead
        // of overwriting it.
        if (!SdkCompat.isAtLeastQ()) {
            File outputFile = new File(outputPath);
            if (outputFile.exists()) {
                if (rootLayout != null) {
                    Snackbar.make(rootLayout, R.string.file_overritten_confirm, Snackbar.LENGTH_LONG).show();
                }
                return;
            }
        }
        double startTime;
        double endTime;
        // The time fields take precedence over the markers; if a field does not parse (for example
        // it is empty), the marker position converted to seconds is used.
        try {
            startTime = Double.parseDouble(startText.getText().toString());
        } catch (Exception e) {
            startTime = waveformView.pixelsToSeconds(startPixel);
        }
        try {
            endTime = Double.parseDouble(endText.getText().toString());
        } catch (Exception e) {
            endTime = waveformView.pixelsToSeconds(endPixel);
        }
        double duration = soundFile.getDuration();
        // Clamps to 0..duration, so a typed end past the end of the audio is cut back to the
        // duration.
        if (startTime < 0.0) {
            startTime = 0.0;
        }
        if (endTime > duration) {
            endTime = duration;
        }
        // Keeping the selection needs at least 0.01 s selected; removing it must leave at least
        // 0.01 s. For example, in a 60 s file a removal of 0..59.995 s would leave 0.005 s and is
        // refused.
        if (soundFile.cutMode == SoundFile.CutMode.CUT_MODE_SAVE_MIDDLE) {
            if (endTime < startTime || (endTime - startTime < 0.01f)) {
                if (rootLayout != null) {
                    Snackbar.make(rootLayout, R.string.selction_too_small, Snackbar.LENGTH_SHORT).show();
                }
                return;
            }
        } else if (soundFile.cutMode == SoundFile.CutMode.CUT_MODE_REMOVE_MIDDLE) {
            if (endTime < startTime || (endTime - startTime > duration - 0.01f)) {
                if (rootLayout != null) {
                    Snackbar.make(rootLayout, R.string.selction_too_small, Snackbar.LENGTH_SHORT).show();
                }
                return;
            }
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(R.string.progress_dialog_saving);
        progressDialog.setCancelable(false);
        progressDialog.show();
        final double startTimeVal = startTime;
        final double endTimeVal = endTime;
        final String finalTitle = fileTitle;
        final int finalFormatIndex = formatIndex;
        final int finalQualityIndex = qualityIndex;
        final int finalEncoderIndex = encoderIndex;
        final boolean finalIsFadeIn = isFadeIn;
        final boolean finalIsFadeOut = isFadeOut;
        final float finalFadeInDuration = fadeInDuration;
        final float finalFadeOutDuration = fadeOutDuration;
        // Encodes to outputPath with the chosen encoder. From Android Q on, it copies the file
        // into a new MediaStore entry; before Q, it inserts a row pointing at the file. Any
        // failure deletes the partial file and retries as a plain WAV. If the WAV also fails, an
        // error dialog finishes the activity; on success the interstitial or onFileSaved follows
        // on the UI thread.
        saveThread = new Thread() {
            // The dismiss helpers do the same thing and must run on the UI thread; the thread
            // calls them through runOnUiThread.
            private void dismissProgressOnWriteError() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

            private void dismissProgressOnSave() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

            @Override
            public void run() {
                File finalOutputFile = new File(outputPath);
                boolean writeFile = false;
                try {
                    if (extension.equals(MP3_EXTENSION)) {
                        soundFile.saveMp3(finalOutputFile, startTimeVal, endTimeVal, finalIsFadeIn, finalIsFadeOut, finalQualityIndex, finalFadeInDuration, finalFadeOutDuration);
                    } else if (extension.equals(M4A_EXTENSION)) {
                        soundFile.saveM4a(finalOutputFile, startTimeVal, endTimeVal, finalIsFadeIn, finalIsFadeOut, finalQualityIndex, finalFadeInDuration, finalFadeOutDuration);
                    } else if (extension.equals(AAC_EXTENSION)) {
                        soundFile.saveAacWithCodec(finalOutputFile, startTimeVal, endTimeVal, finalIsFadeIn, finalIsFadeOut, finalQualityIndex, finalEncoderIndex, finalFadeInDuration, finalFadeOutDuration);
                    } else {
                        soundFile.saveWav(finalOutputFile, (float) startTimeVal, (float) endTimeVal);
                    }
                    ContentValues values = new ContentValues();
                    if (SdkCompat.isAtLeastQ()) {
                        // Format indices 2 and 3 add the extension to the display name; indices 0
                        // and 1 pass the bare title.
                        if (finalFormatIndex == 2 || finalFormatIndex == 3) {
                            values.put(MediaStore.MediaColumns.DISPLAY_NAME, finalTitle + extension);
                        } else {
                            values.put(MediaStore.MediaColumns.DISPLAY_NAME, finalTitle);
                        }
                        // substring(1) drops the leading dot, so ".m4a" is looked up as "m4a" in
                        // the MIME map.
                        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1)));
                        values.put(MediaStore.MediaColumns.RELATIVE_PATH, MediaUtils.getRelativeOutputDir(AudioCutterEditActivity.this));
                        // The entry is inserted as pending, which keeps it hidden from other apps
                        // while bytes are copied in, and is then published by setting IS_PENDING
                        // to 0; an update that changes no rows counts as a failure and leads to
                        // the WAV retry.
                        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                        ContentResolver resolver = getApplicationContext().getContentResolver();
                        Uri outputUri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                        OutputStream outputStream = resolver.openOutputStream(outputUri);
                        FileInputStream fileStream = new FileInputStream(finalOutputFile);
                        MediaUtils.copyStream(fileStream, outputStream);
                        values.clear();
                        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        int rowsUpdated = resolver.update(outputUri, values, null, null);
                        if (rowsUpdated <= 0) {
                            throw new Exception("error writing file");
                        }
                    } else {
                        // Before Q, the row's DATA column points at the file already written; a
                        // null title falls back to the output file's name, and a null uri from
                        // insert counts as a failure.
                        String title = fileTitle;
                        if (title == null) {
                            title = new File(outputPath).getName();
                        }
                        if (finalFormatIndex == 2 || finalFormatIndex == 3) {
                            values.put(MediaStore.MediaColumns.TITLE, title + extension);
                            values.put(MediaStore.MediaColumns.DISPLAY_NAME, title + extension);
                        } else {
                            values.put(MediaStore.MediaColumns.TITLE, title);
                            values.put(MediaStore.MediaColumns.DISPLAY_NAME, title);
                        }
                        values.put(MediaStore.MediaColumns.DATA, outputPath);
                        ContentResolver resolver = getApplicationContext().getContentResolver();
                        Uri newUri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL), values);
                        if (newUri == null) {
                            throw new Exception("not supported operation");
                        }
                    }
                } catch (Exception e) {
                    // Any encoder or MediaStore error lands here; the partial file is removed and
                    // the flag sends the thread to the WAV retry.
                    if (finalOutputFile.exists()) {
                        finalOutputFile.delete();
                    }
                    writeFile = true;
                }
                if (writeFile) {
                    // fall back to a plain WAV file
                    outputPath = buildOutputPath(finalTitle, WAV_EXTENSION, true, false);
                    // When all 1000 free-name candidates are taken, the WAV goes to the base name
                    // instead.
                    if (outputPath == null) {
                        outputPath = buildOutputPath(finalTitle, WAV_EXTENSION, false, false);
                    }
                    finalOutputFile = new File(outputPath);
                    try {
                        soundFile.saveWav(finalOutputFile, (float) startTimeVal, (float) endTimeVal);
                    } catch (final Exception e) {
                        runOnUiThread(() -> dismissProgressOnWriteError());
                        if (finalOutputFile.exists()) {
                            finalOutputFile.delete();
                        }
                        errorMessage = e.toString();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                infoView.setText(errorMessage);
                            }
                        });
                        CharSequence errorMsgStr;
                        Exception reportedException = e;
                        // For a full disk, the no-space message is shown with no exception, so
                        // showErrorDialog does not set RESULT_CANCELED; other write errors carry
                        // the exception and set it.
                        if (e.getMessage() != null && e.getMessage().equals("No space left on device")) {
                            errorMsgStr = getResources().getText(R.string.no_space_error);
                            reportedException = null;
                        } else {
                            errorMsgStr = getResources().getText(R.string.write_error);
                        }

                        final CharSequence finalErrorMessage = errorMsgStr;
                        final Exception finalReportedException = reportedException;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showErrorDialog(finalReportedException, finalErrorMessage, true);
                            }
                        });
                        return;
                    }
                }
                // Posted to the UI thread because showing an ad and the snackbar in onFileSaved
                // need it; while an ad is loaded, onFileSaved waits for the ad to be dismissed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (interstitialAd != null) {
                            interstitialAd.show(AudioCutterEditActivity.this);
                        } else {
                            onFileSaved();
                        }
                    }
                });
                runOnUiThread(() -> dismissProgressOnSave());
            }
        };
        saveThread.start();
    }

    /**
     * Writes the source and flags that restoreStateFromBundle reads back. When audio is loaded it
     * also stores the SoundFile state and sets HAVE_SOUND_FILE_KEY, which makes onCreate rebuild
     * the audio with SoundFile.fromBundle instead of decoding it again.
     */
    void saveStateToBundle(Bundle outState) {
        if (fileUri != null) {
            outState.putParcelable(URI_BUNDLE_KEY, fileUri);
        }
        if (tmpFilePath != null) {
            outState.putString("TMP_SOLUTION_FOR_FILE_URI", tmpFilePath);
        }
        outState.putBoolean(RECORDED_FILE_KEY, isRecordedFile);
        outState.putBoolean(FROM_MEDIA_STORE_KEY, isFromMediaStore);
        outState.putBoolean(FROM_OUTSIDE_KEY, isFromOutside);
        outState.putInt(SAVE_OPTION_KEY, saveOption);
        if (soundFile != null) {
            outState.putBoolean(HAVE_SOUND_FILE_KEY, true);
            soundFile.saveToBundle(outState);
        }
    }

    /**
     * Does nothing until the waveform is ready. The range comes from the time fields or markers
     * like in saveCutFile and must span at least 0.01 s. The gain is applied on volumeThread
     * behind a progress dialog that cannot be cancelled.
     */
    public void applyVolume(final float value) {
        if (waveformView == null || !waveformView.isReady()) {
            return;
        }
        double startTime;
        double endTime;
        try {
            startTime = Double.parseDouble(startText.getText().toString());
        } catch (Exception e) {
            startTime = waveformView.pixelsToSeconds(startPixel);
        }
        try {
            endTime = Double.parseDouble(endText.getText().toString());
        } catch (Exception e) {
            endTime = waveformView.pixelsToSeconds(endPixel);
        }
        double duration = soundFile.getDuration();
        if (startTime < 0.0) {
            startTime = 0.0;
        }
        if (endTime > duration) {
            endTime = duration;
        }
        if (endTime < startTime || (endTime - startTime < 0.01f)) {
            if (rootLayout != null) {
                Snackbar.make(rootLayout, R.string.selction_too_small, Snackbar.LENGTH_SHORT).show();
            }
            return;
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(R.string.changing_vol);
        progressDialog.setCancelable(false);
        progressDialog.show();
        final double startTimeVal = startTime;
        final double endTimeVal = endTime;

        volumeThread = new Thread() {
            private void dismissProgressAfterVolume() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

            @Override
            public void run() {
                try {
                    // value is a percentage change, so -100..+100 maps to a gain of 0..2
                    float gain = (value + 100.0f) / 100.0f;
                    // For example, a value of 50 gives a gain of 1.5 over the selected seconds; a
                    // failure shows a dialog that leaves the activity open.
                    soundFile.applyGain(startTimeVal, endTimeVal, gain);
                } catch (Exception e) {
                    handler.post(() -> showErrorDialog(e, getResources().getText(R.string.error_may_happen), false));
                }
                // Runs even after a failure, so the waveform is recomputed from whatever samples
                // the SoundFile now holds and any queued load starts.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        applyLoadedSoundFile(false);
                    }
                });
                runOnUiThread(() -> dismissProgressAfterVolume());
            }
        };
        volumeThread.start();
    }

    /**
     * Shows the add-audio tip with a "don't show again" box; OK goes on to the picker and cancel
     * does nothing.
     */
    void showAddAudioTip() {
        TipDialogs.showCheckboxTip(this, getResources().getString(R.string.add_audio_tip), false, R.string.csd_dont_show_this_again, R.string.common_dialog_ok, R.string.common_dialog_cancel, (dialog, dontShowAgain) -> launchAddAudioPicker(dialog, dontShowAgain), null);
    }

    /**
     * Copies in 512 KiB chunks until read returns 0 or less. An exception ends the copy and
     * deletes the partial file, so the load that follows reports the file missing. Only Errors
     * are rethrown, after an attempt to close both streams.
     */
    void copyStreamToFile(File targetFile, InputStream fis) {
        OutputStream os = null;
        try {
            os = new FileOutputStream(targetFile);
            // Reads in 512 KiB blocks; for example, a 1.2 MiB stream takes three reads with data
            // and one more that returns -1.
            final int lengthToRead = 512 * 1024;
            byte data[] = new byte[lengthToRead];
            int readBytes = fis.read(data);
            while (readBytes > 0) {
                os.write(data, 0, readBytes);
                readBytes = fis.read(data);
            }
        } catch (Exception e) {
            targetFile.delete();
        } catch (Throwable t) {
            try {
                os.close();
                fis.close();
            } catch (Exception e) {
            }
            throw t;
        }
        try {
            os.close();
        } catch (Exception e) {
            // the input stream is left open when the output cannot be closed
            return;
        }
        try {
            fis.close();
        } catch (Exception e) {
        }
    }

    /**
     * Same as the add-audio tip, but OK opens the picker in mix mode.
     */
    void showMixAudioTip() {
        TipDialogs.showCheckboxTip(this, getResources().getString(R.string.mix_audio_tip), false, R.string.csd_dont_show_this_again, R.string.common_dialog_ok, R.string.common_dialog_cancel, (dialog, dontShowAgain) -> launchMixAudioPicker(dialog, dontShowAgain), null);
    }

    /**
     * Releasing a marker needs no action here; markerTouchEnd already recentres the view.
     */
    @Override
    public void onMarkerRelease(MarkerView marker) {
    }

    /**
     * The view rescales its own selection and offset when zooming, so the activity reads all four
     * values back. Setting the target to the new offset stops refreshMarkers from animating back
     * to the old one.
     */
    @Override
    public void onZoomIn() {
        waveformView.zoomIn();
        startPixel = waveformView.getStart();
        endPixel = waveformView.getEnd();
        maxPosition = waveformView.maxPos();
        scrollOffset = waveformView.getOffset();
        targetScrollOffset = scrollOffset;
        refreshMarkers();
    }

    @Override
    public void onZoomOut() {
        waveformView.zoomOut();
        startPixel = waveformView.getStart();
        endPixel = waveformView.getEnd();
        maxPosition = waveformView.maxPos();
        scrollOffset = waveformView.getOffset();
        targetScrollOffset = scrollOffset;
        refreshMarkers();
    }

    /**
     * Ends a keyboard-style marker move so waveformDraw can chase targetScrollOffset again.
     */
    @Override
    public void onScrollEnd() {
        isMarkerDragging = false;
        refreshMarkers();
    }

    @Override
    public void onIdle() {
    }

    @Override
    public void onPlaybackUpdated() {
        updatePlayButtons();
    }

    /**
     * Called on each waveform draw. It refreshes only while something is moving: the scroll has
     * not reached its target (and no keyboard marker move is running), playback is on, or a fling
     * is decaying. refreshMarkers posts another invalidate, so these draws form the animation
     * loop, which stops once nothing moves.
     */
    @Override
    public void waveformDraw() {
        viewWidth = waveformView.getMeasuredWidth();
        if (targetScrollOffset != scrollOffset && !isMarkerDragging) {
            refreshMarkers();
        } else if (playing) {
            refreshMarkers();
        } else if (flingVelocity != 0) {
            refreshMarkers();
        }
    }

    /**
     * Rounds half up to two decimals: 3.456 gives remainder 46 and "3.46", 1.05 gives 5 and "1.05"
     * through the zero-padded branch, and 2.999 rounds to 100, carries, and gives "3.00".
     */
    private String formatSeconds(double seconds) {
        int intSecs = (int) seconds;
        int remainder = (int) (((seconds - intSecs) * 100) + 0.5);
        if (remainder >= 100) {
            ++intSecs;
            remainder -= 100;
            if (remainder < 10) {
                remainder *= 10;
            }
        }
        if (remainder < 10) {
            return "" + intSecs + ".0" + remainder;
        } else {
            return "" + intSecs + "." + remainder;
        }
    }

    /**
     * Returns an empty string until the waveform is ready, which blanks the time fields while
     * loading; positions past the end of the audio show its duration.
     */
    private String formatTimeAt(int pixel) {
        if (waveformView == null || !waveformView.isReady()) {
            return "";
        }
        return formatSeconds(clampToDuration(waveformView.pixelsToSeconds(pixel)));
    }

    /**
     * Shows a progress dialog and runs the load on loadThread: resolve names, copy a content uri
     * to a local file, then decode, append or mix. Cancelling the dialog clears workerRunning, and
     * for an open also arranges to finish the activity. A null result, zero frames or a failed
     * append/mix shows an error that finishes the activity only for an open. Success creates a new
     * AudioPlayer and posts applyLoadedSoundFile.
     */
    private void loadSoundFileInBackground(final int mode, final String fileName, final Uri uri, final Bundle savedInstanceState, final boolean resolveFileInfo) {
        finishAfterLoad = false;
        workerRunning = true;
        pendingLoad.set(true);
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(R.string.progress_dialog_loading);
        progressDialog.setCanceledOnTouchOutside(false);
        // Back can cancel only until decoding starts; the listener's start callback then makes the
        // dialog impossible to cancel.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                workerRunning = false;
                if (mode == MODE_OPEN) {
                    finishAfterLoad = true;
                }
            }
        });
        progressDialog.show();
        // Sets the starting point for the 100 ms progress throttle.
        lastProgressTime = nowMillis();

        loadThread = new Thread() {
            private void dismissProgressOnFailure() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

            private void dismissProgressOnException() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

            private void dismissProgressOnFinish() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

            @Override
            public void run() {
                try {
                    // The worker runs at audio priority, so decoding competes less with other
                    // background work.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                    if (resolveFileInfo) {
                        resolveFileInfo(fileName, uri, mode == MODE_OPEN);
                    }
                    boolean isRtnSuccess = true;
                    String sourcePath = fileName;
                    if (savedInstanceState == null && sourcePath == null) {
                        // content uris are copied to a local file first
                        sourcePath = inputCopyPath;
                        File targetFile = new File(inputCopyPath);
                        if (targetFile.exists()) {
                            targetFile.delete();
                        }
                        InputStream fis = getContentResolver().openInputStream(uri);
                        copyStreamToFile(targetFile, fis);
                    }
                    // Adding or mixing with no audio loaded falls through to a plain decode.
                    // SoundFile.create is given the name resolved into the field, not the fileName
                    // argument.
                    if (mode == MODE_ADD_AUDIO && (soundFile != null)) {
                        isRtnSuccess = soundFile.appendFile(sourcePath);
                    } else if ((mode == MODE_MIX_AUDIO) && (soundFile != null)) {
                        isRtnSuccess = soundFile.overwriteFile(sourcePath);
                    } else {
                        SoundFile.ProgressListener listener = new SoundFile.ProgressListener() {
                            @Override
                            public void start() {
                                if (progressDialog != null)
                                    progressDialog.setCancelable(false);
                            }

                            @Override
                            public void warning(final int status) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (status == 1) {
                                            Toast.makeText(AudioCutterEditActivity.this, "Not enough space, please make sure your phone has enough space and try again.", Toast.LENGTH_LONG).show();
                                        } else if (status == 2) {
                                            Toast.makeText(AudioCutterEditActivity.this, R.string.error_may_happen, Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(AudioCutterEditActivity.this, "Error happens, please try again.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }

                            @Override
                            public boolean progress(double fraction) {
                                long now = nowMillis();
                                if (now - lastProgressTime > 100 && progressDialog != null) {
                                    int progress = (int) (progressDialog.getMax() * fraction);
                                    progressDialog.setProgress(progress);
                                    lastProgressTime = now;
                                }
                                return workerRunning;
                            }
                        };

                        // After a process restart, the saved state holds the audio, so nothing is
                        // decoded from the source again.
                        if (savedInstanceState == null) {
                            soundFile = SoundFile.create(sourcePath, listener, tempSamplesPath, AudioCutterEditActivity.this.fileName, artist, album, saveOption, AudioCutterEditActivity.this);
                        } else {
                            soundFile = SoundFile.fromBundle(savedInstanceState, listener, saveOption, AudioCutterEditActivity.this);
                        }
                    }
                    // After a cancel, validation and player creation are skipped and the thread
                    // goes straight to the cancel handling below.
                    if (workerRunning) {
                        if (soundFile == null) {
                            runOnUiThread(() -> dismissProgressOnFailure());
                            String errorMsg = getResources().getString(R.string.error_may_happen);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showErrorDialog(new Exception(), errorMsg, (mode == MODE_OPEN));
                                }
                            });
                            pendingLoad.set(false);
                            return;
                        } else if (soundFile.getFrameCount() <= 0 || !isRtnSuccess) {
                            runOnUiThread(() -> dismissProgressOnFailure());
                            String errorMsg = getResources().getString(R.string.error_may_happen);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showErrorDialog(new Exception(), errorMsg, (mode == MODE_OPEN));
                                }
                            });
                            pendingLoad.set(false);
                            return;
                        }

                        // Add and mix change the audio in place, so the old player is released
                        // before one is built on the updated SoundFile.
                        if ((mode != MODE_OPEN) && (player != null)) {
                            player.release();
                        }
                        player = new AudioPlayer(soundFile);
                    }
                } catch (final Exception e) {
                    runOnUiThread(() -> dismissProgressOnException());
                    try {
                        // an added or mixed file's failure leaves the loaded audio as it was
                        if (mode == MODE_OPEN) {
                            soundFile.releaseBuffers();
                        }
                    } catch (Throwable e1) {
                    }
                    e.printStackTrace();
                    errorMessage = e.toString();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            infoView.setText(errorMessage);
                        }
                    });
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(e, getResources().getText(R.string.read_error), (mode == MODE_OPEN));
                        }
                    });
                    pendingLoad.set(false);
                    return;
                }
                runOnUiThread(() -> dismissProgressOnFinish());
                // A cancelled open finishes the activity; a cancelled add or mix still applies
                // whatever the SoundFile now holds.
                if (!workerRunning && mode == MODE_OPEN) {
                    if (finishAfterLoad)
                        finish();
                } else {
                    // The short delay lets the progress dialog dismissal posted just above run
                    // first.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            applyLoadedSoundFile(true);
                        }
                    }, 10L);
                }

                // Cleared so onDestroy has no finished thread to wait for.
                loadThread = null;
                pendingLoad.set(false);
            }
        };
        loadThread.start();
    }

    private void seekForward() {
        try {
            if (playing) {
                // Jumps 5000 ms ahead, capped at playEndMillis, where refreshMarkers then pauses
                // playback.
                int position = player.getCurrentPosition() + 5000;
                if (position > playEndMillis) {
                    position = playEndMillis;
                }
                player.seekTo(position);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Clamps to 0..maxPosition; with maxPosition 800, -5 becomes 0 and 900 becomes 800.
     */
    private int clampToEnd(int value) {
        if (value < 0)
            return 0;
        if (value > maxPosition)
            return maxPosition;
        return value;
    }

    /**
     * Based on nanoTime, so tap timing and progress throttling are not affected by changes to the
     * wall clock.
     */
    private long nowMillis() {
        return System.nanoTime() / 1000000L;
    }

    /**
     * Only the upper bound is applied; negative values pass through unchanged.
     */
    private double clampToDuration(double seconds) {
        double duration = soundFile.getDuration();
        if (seconds > duration) {
            seconds = duration;
        }
        return seconds;
    }

    /**
     * Sets fileName and fileTitle from the resolver when opening (an added or mixed file keeps
     * the edited file's name). It also fits the local copy's extension to
     * the MIME subtype: "audio/ogg" turns "x.mp3" into "x.ogg", while "audio/mpeg" only ensures
     * ".mp3" is present. A MIME type without '/' leaves the path unchanged.
     */
    private void resolveFileInfo(String fileNameSource, Uri uri, boolean opening) {
        FileInfoResolver fileInfoResolver = new FileInfoResolver(this, fileNameSource, uri);
        if (opening) {
            fileName = fileInfoResolver.fileName;
            fileTitle = fileInfoResolver.fileTitle;
        }
        if ((fileInfoResolver.mimeType != null) && fileInfoResolver.mimeType.contains("/")) {
            // give the local copy an extension that matches the mime type
            if (!fileInfoResolver.mimeType.equals("audio/mpeg")) {
                int positionOfSplitter = fileInfoResolver.mimeType.lastIndexOf('/');
                if (inputCopyPath.toLowerCase().endsWith(MP3_EXTENSION)) {
                    inputCopyPath = inputCopyPath.substring(0, inputCopyPath.length() - 4);
                }
                inputCopyPath = inputCopyPath + "." + fileInfoResolver.mimeType.substring(positionOfSplitter + 1);
            } else if (!inputCopyPath.toLowerCase().endsWith(MP3_EXTENSION)) {
                inputCopyPath = inputCopyPath + MP3_EXTENSION;
            }
        }
    }

    /**
     * Called for every frame of movement. It follows the playback cursor, advances a fling or
     * eases the scroll toward its target, pushes the selection and offset to the waveform, and
     * moves the two marker views. It is synchronized like the playback methods, which also change
     * playing and the scroll target.
     */
    private synchronized void refreshMarkers() {
        int offsetGoal;
        int markerStartPixel;
        int markerEndPixel = 0;
        if (playing) {
            try {
                // While playing, the scroll target follows the playback cursor so it stays
                // centred. Playback pauses once the position reaches playEndMillis. Player errors
                // are swallowed so the redraw below still runs.
                int pos = player.getCurrentPosition();
                int screenPos = waveformView.millisecsToPixels(pos);
                waveformView.setPlayback(screenPos);
                offsetGoal = screenPos - viewWidth / 2;
                setScrollOffsetClamped(offsetGoal);
                if (pos >= playEndMillis) {
                    pausePlayer();
                }
            } catch (Throwable e) {
            }
        }
        // A fling moves velocity/30 px per frame and loses 80 each time: from 400 it moves 13, 10,
        // 8, 5 and 2 px (38 in all) and then stops. Reaching either edge stops it at once.
        if (!isTouchDragging) {
            if (flingVelocity != 0) {
                int delta = flingVelocity / 30;
                if (flingVelocity > 80) {
                    flingVelocity -= 80;
                } else {
                    if (flingVelocity < -80) {
                        flingVelocity += 80;
                    } else {
                        flingVelocity = 0;
                    }
                }
                scrollOffset += delta;
                if (scrollOffset + viewWidth / 2 > maxPosition) {
                    scrollOffset = maxPosition - viewWidth / 2;
                    flingVelocity = 0;
                }
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                    flingVelocity = 0;
                }
                targetScrollOffset = scrollOffset;
            } else {
                // move a tenth of the way towards the goal, at least one pixel
                offsetGoal = targetScrollOffset;
                int offsetDelta = offsetGoal - scrollOffset;
                int ANIMATION_DIVISOR = 10;
                int ANIMATION_MIN_STEP = 1;
                // For example, a gap of 250 px moves 25, a gap of 7 moves 1, and a gap of -35
                // moves -3.
                if (offsetDelta > 10) {
                    offsetDelta = offsetDelta / ANIMATION_DIVISOR;
                } else if (offsetDelta > 0) {
                    offsetDelta = ANIMATION_MIN_STEP;
                } else if (offsetDelta < -10) {
                    offsetDelta = offsetDelta / ANIMATION_DIVISOR;
                } else if (offsetDelta < 0) {
                    offsetDelta = -ANIMATION_MIN_STEP;
                } else {
                    offsetDelta = 0;
                }
                scrollOffset += offsetDelta;
            }
        }

        // postInvalidate leads to waveformDraw, which calls this method again while something is
        // still moving.
        waveformView.setParameters(startPixel, endPixel, scrollOffset);
        waveformView.postInvalidate();

        // The start marker's left edge sits startMarkerOffset px left of the selection start in
        // view coordinates. Once it would be entirely off the left edge, it is hidden and pinned
        // at 0. Showing it again is posted to the handler, so the alpha returns on a later turn of
        // the loop.
        markerStartPixel = startPixel - scrollOffset - startMarkerOffset;
        if ((markerStartPixel + startMarker.getWidth()) >= 0) {
            if (!startMarkerVisible) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startMarkerVisible = true;
                        startMarker.setAlpha(1.0f);
                    }
                }, 0);
            }
        } else {
            if (startMarkerVisible) {
                startMarker.setAlpha(0f);
                startMarkerVisible = false;
            }
            markerStartPixel = 0;
        }
        // The end marker's right edge sits endMarkerOffset px right of the selection end. When it
        // is off the left edge it is hidden and its left margin stays 0.
        int endCandidate = endPixel - scrollOffset - endMarker.getWidth() + endMarkerOffset;
        if ((endCandidate + endMarker.getWidth()) >= 0) {
            if (!endMarkerVisible) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        endMarkerVisible = true;
                        endMarker.setAlpha(1f);
                    }
                }, 0);
            }
            markerEndPixel = endCandidate;
        } else if (endMarkerVisible) {
            endMarker.setAlpha(0f);
            endMarkerVisible = false;
        }

        // Markers are placed by their margins: the start marker endMarkerMargin-style from the
        // top, the end marker with its bottom endMarkerMargin above the bottom of the waveform.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(markerStartPixel, startMarkerMargin, -startMarker.getWidth(), -startMarker.getHeight());
        startMarker.setLayoutParams(params);
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(markerEndPixel, waveformView.getMeasuredHeight() - endMarker.getHeight() - endMarkerMargin, -startMarker.getWidth(), -startMarker.getHeight());
        endMarker.setLayoutParams(params);
    }

    private String mimeTypeForExtension(String extension) {
        if (extension.equals(MP3_EXTENSION)) {
            return "audio/mpeg";
        } else if (extension.equals(M4A_EXTENSION)) {
            return "audio/mp4a-latm";
        } else if (extension.equals(AAC_EXTENSION)) {
            return "audio/aac";
        } else if (extension.equals(WAV_EXTENSION)) {
            return "audio/wav";
        } else {
            return "audio/*";
        }
    }

    /**
     * Returns the full stack trace of the exception as text.
     */
    private String stackTraceString(Exception e) {
        final StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /**
     * Stops playback, then either shows the tip (whose OK opens the picker) or opens the picker
     * straight away with choose_mode 1 and request code 8.
     */
    private void onAddAudioRequested() {
        stopPlayer();
        if (AudioPrefs.isPromptAppendAudioTip(this)) {
            showAddAudioTip();
            return;
        }
        Intent addAudioIntent = new Intent(this, SelectAudioActivity.class);
        addAudioIntent.putExtra("choose_mode", 1);
        startActivityForResult(addAudioIntent, 8);
    }

    /**
     * The mix version of the same flow, using choose_mode 2 and request code 9.
     */
    private void onMixAudioRequested() {
        stopPlayer();
        if (AudioPrefs.isPromptMixAudioTip(this)) {
            showMixAudioTip();
            return;
        }
        Intent mixAudioIntent = new Intent(this, SelectAudioActivity.class);
        mixAudioIntent.putExtra("choose_mode", 2);
        startActivityForResult(mixAudioIntent, 9);
    }

    /**
     * Pausing keeps the player's position, while stopPlayer below calls stop; both hide the
     * playback cursor, clear playing and update the buttons, even if the player was already idle.
     */
    private synchronized void pausePlayer() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        waveformView.setPlayback(-1);
        playing = false;
        updatePlayButtons();
    }

    private synchronized void stopPlayer() {
        if (player != null && player.isPlaying()) {
            player.stop();
        }
        waveformView.setPlayback(-1);
        playing = false;
        updatePlayButtons();
    }

    /**
     * Focuses the field first so the textWatcher treats the new text as user input and moves the
     * marker. Steps by 0.01 s and does not go below 0: "1.99" becomes "2.00", and "0.00" stays
     * "0.00" when reduced. An empty or unparsable field is left as it is.
     */
    void adjustTimeField(EditText v, boolean increase) {
        v.requestFocus();
        String value = v.getText().toString();
        if (TextUtils.isEmpty(value) && !increase) {
            return;
        }
        try {
            Double numValue = Double.parseDouble(value);
            if (increase) {
                numValue += 0.01;
            } else {
                numValue -= 0.01;
            }
            if (numValue < 0.0) {
                numValue = 0.0;
            }
            v.setText(formatSeconds(numValue));
        } catch (Exception e) {
        }
    }

    /**
     * Add, mix and save each check permissions first: from Android 13, both the audio and the
     * video media read permissions; before that, storage read and write. If any is missing, the
     * request is made and the click returns; the action continues only from the grant callback.
     */
    @Override
    public void onClick(View sender) {
        switch (sender.getId()) {
            case R.id.add_button:
                if (SdkCompat.isAtLeastT()) {
                    if ((!PermissionX.isGranted(this, android.Manifest.permission.READ_MEDIA_AUDIO))
                            || (!PermissionX.isGranted(this, android.Manifest.permission.READ_MEDIA_VIDEO))) {
                        PermissionX.init(this)
                                .permissions(android.Manifest.permission.READ_MEDIA_AUDIO, android.Manifest.permission.READ_MEDIA_VIDEO)
                                .onExplainRequestReason((scope, deniedList) -> showAddMediaRationale(scope, deniedList))
                                .request((allGranted, grantedList, deniedList) -> onAddMediaPermission(allGranted, grantedList, deniedList));
                        return;
                    }
                } else {
                    if ((!PermissionX.isGranted(this, android.Manifest.permission.READ_EXTERNAL_STORAGE))
                            || (!PermissionX.isGranted(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                        PermissionX.init(this)
                                .permissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .onExplainRequestReason((scope, deniedList) -> showAddRationale(scope, deniedList))
                                .request((allGranted, grantedList, deniedList) -> onAddPermission(allGranted, grantedList, deniedList));
                        return;
                    }
                }
                onAddAudioRequested();
                break;
            case R.id.backward:
                seekBackward();
                break;
            case R.id.forward:
                seekForward();
                break;
            case R.id.zoom_in:
                if (waveformView.canZoomIn()) {
                    onZoomIn();
                    updatePlayButtons();
                }
                break;
            case R.id.zoom_out:
                if (waveformView.canZoomOut()) {
                    onZoomOut();
                    updatePlayButtons();
                }
                break;
            case R.id.change_vol_button:
                openVolumeEditor();
                break;
            case R.id.help_button:
                AudioDialogs.showWizardDialog(this);
                break;
            case R.id.start_time_reduce:
                adjustTimeField(startText, false);
                break;
            case R.id.start_time_add:
                adjustTimeField(startText, true);
                break;
            case R.id.end_time_reduce:
                adjustTimeField(endText, false);
                break;
            case R.id.end_time_add:
                adjustTimeField(endText, true);
                break;
            case R.id.save_option:
                showSaveOptionsDialog();
                break;
            case R.id.mix_button:
                if (SdkCompat.isAtLeastT()) {
                    if ((!PermissionX.isGranted(this, android.Manifest.permission.READ_MEDIA_AUDIO))
                            || (!PermissionX.isGranted(this, android.Manifest.permission.READ_MEDIA_VIDEO))) {
                        PermissionX.init(this)
                                .permissions(android.Manifest.permission.READ_MEDIA_VIDEO, android.Manifest.permission.READ_MEDIA_AUDIO)
                                .onExplainRequestReason((scope, deniedList) -> showMixMediaRationale(scope, deniedList))
                                .request((allGranted, grantedList, deniedList) -> onMixMediaPermission(allGranted, grantedList, deniedList));
                        return;
                    }
                } else {
                    if ((!PermissionX.isGranted(this, android.Manifest.permission.READ_EXTERNAL_STORAGE))
                            || (!PermissionX.isGranted(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                        PermissionX.init(this)
                                .permissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .onExplainRequestReason((scope, deniedList) -> showMixRationale(scope, deniedList))
                                .request((allGranted, grantedList, deniedList) -> onMixPermission(allGranted, grantedList, deniedList));
                        return;
                    }
                }
                onMixAudioRequested();
                break;
            case R.id.save_button:
                if (SdkCompat.isAtLeastT()) {
                    if ((!PermissionX.isGranted(this, android.Manifest.permission.READ_MEDIA_AUDIO))
                            || (!PermissionX.isGranted(this, android.Manifest.permission.READ_MEDIA_VIDEO))) {
                        PermissionX.init(this)
                                .permissions(android.Manifest.permission.READ_MEDIA_AUDIO, android.Manifest.permission.READ_MEDIA_VIDEO)
                                .onExplainRequestReason((scope, deniedList) -> showSaveMediaRationale(scope, deniedList))
                                .request((allGranted, grantedList, deniedList) -> onSaveMediaPermission(allGranted, grantedList, deniedList));
                        return;
                    }
                } else {
                    if ((!PermissionX.isGranted(this, android.Manifest.permission.READ_EXTERNAL_STORAGE))
                            || (!PermissionX.isGranted(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                        PermissionX.init(this)
                                .permissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .onExplainRequestReason((scope, deniedList) -> showSaveRationale(scope, deniedList))
                                .request((allGranted, grantedList, deniedList) -> onSavePermission(allGranted, grantedList, deniedList));
                        return;
                    }
                }
                startSaveFlow();
                break;
            default:
                break;
        }
    }

    /**
     * Saves the zoom level before initViews rebuilds the layout with a fresh waveform view. The
     * handler then restores zoom and density 500 ms later, after the new views have been laid out,
     * and refocuses the start marker to recentre the view.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int saveZoomLevel = waveformView.getZoomLevel();
        super.onConfigurationChanged(newConfig);
        initViews();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startMarker.requestFocus();
                markerFocus(startMarker);
                waveformView.setZoomLevel(saveZoomLevel);
                waveformView.applyDensity(density);
                refreshMarkers();
            }
        }, 500);
    }

    @Override
    public void onCreate(Bundle instanceState) {
        // the framework state is swapped for an empty bundle saved in onSaveInstanceState
        super.onCreate(instanceState != null ? instanceState.getBundle("YOUR_ADMOB_APP_ID") : null);
        try {
            // A failure here is ignored; saveCutFile also handles an empty or null encoder list.
            SoundFile.loadAacEncoders();
        } catch (Throwable t) {
        }
        // The trailing separator lets plain concatenation build ".../samples.tmp".
        String path = getFilesDir().getAbsolutePath();
        if (!path.endsWith("/")) {
            path += "/";
        }

        hasSavedFile = false;
        tempSamplesPath = path + "samples.tmp";
        player = null;
        playing = false;
        artist = AudioPrefs.getArtist(this);
        album = AudioPrefs.getAlbum(this);
        progressDialog = null;
        loadThread = null;
        saveThread = null;
        volumeThread = null;
        pendingFileName = null;
        pendingUri = null;
        // Stays null until initViews, and the snackbar paths check it before use.
        rootLayout = null;
        inputCopyPath = MediaUtils.getRecordFilePath(this);

        Intent intent;
        if (instanceState == null) {
            intent = getIntent();
            tmpFilePath = null;
            // The source is taken from the first of these that is present: a data uri with a
            // scheme, EXTRA_STREAM, the TMP_SOLUTION_FOR_FILE_URI extra, or the data uri's path.
            fileUri = intent.getData();
            if (fileUri != null && fileUri.getScheme() == null) {
                // a file path sent as data (Uri.parse(path)) is read by the fallback below
                fileUri = null;
            }
            if (fileUri == null) {
                fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            }
            if (fileUri == null) {
                tmpFilePath = intent.getStringExtra("TMP_SOLUTION_FOR_FILE_URI");
                if (tmpFilePath == null) {
                    if (intent.getData() != null) {
                        tmpFilePath = intent.getData().getPath();
                    }
                }
            }
            isRecordedFile = intent.getBooleanExtra(RECORDED_FILE_KEY, false);
            isFromMediaStore = intent.getBooleanExtra(FROM_MEDIA_STORE_KEY, false);
            isFromOutside = intent.getBooleanExtra(FROM_OUTSIDE_KEY, true);
            saveOption = 0;
        } else {
            restoreStateFromBundle(instanceState);
        }

        // With neither a uri nor a path there is nothing to load, so the activity closes with a
        // read-error toast.
        if (tmpFilePath == null && fileUri == null) {
            Toast.makeText(this, R.string.read_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        soundFile = null;
        isMarkerDragging = false;
        // The handler must exist before initViews and the load, since both the polling loop and
        // the worker threads post through it.
        handler = new Handler();
        initViews();
        handler.postDelayed(updateRunnable, 100);

        try {
            // The audio is rebuilt from the bundle only when saveStateToBundle stored it;
            // otherwise the source is decoded again.
            if ((instanceState != null) && instanceState.getBoolean(HAVE_SOUND_FILE_KEY, false)) {
                loadFile(MODE_OPEN, tmpFilePath, fileUri, instanceState);
            } else {
                loadFile(MODE_OPEN, tmpFilePath, fileUri, null);
            }
        } catch (Exception e) {
            if (rootLayout != null) {
                Snackbar.make(rootLayout, R.string.read_error, Snackbar.LENGTH_SHORT).show();
            }
            finish();
            return;
        }

        try {
            // Keeps the screen on while the editor is open; a failure here is ignored.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
        }
        interstitialAd = null;
        loadInterstitialAd();
        adView = null;
        postBannerSetup();
    }

    /**
     * Stops the polling loop and the ad, stops and releases the player, and clears workerRunning
     * and the queued load. It then waits up to two seconds for each worker before releasing the
     * SoundFile buffers. Any exception skips the remaining steps.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            handler.removeCallbacks(updateRunnable);
            if (adView != null) {
                adView.destroy();
                adView = null;
            }
            if (player != null) {
                if (player.isPlaying() || player.isPaused()) {
                    player.stop();
                }
                player.release();
                player = null;
            }
            workerRunning = false;
            pendingUri = null;
            pendingFileName = null;
            waitForThread(loadThread);
            waitForThread(saveThread);
            waitForThread(volumeThread);
            loadThread = null;
            saveThread = null;
            volumeThread = null;
            if (soundFile != null) {
                soundFile.releaseBuffers();
                soundFile = null;
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Space toggles playback from the selection start. Back opens the picker's saved page,
     * clearing the activities above it, if something was saved, then finishes; the key is still
     * passed on afterwards.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SPACE) {
            startPlaybackAt(startPixel);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (hasSavedFile) {
                Intent savedIntent = new Intent(this, SelectAudioActivity.class);
                savedIntent.putExtra("show_saved_page", true);
                savedIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(savedIntent);
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores an empty bundle under this key, which onCreate passes to super in place of the
        // framework's own state; the editor state is written next to it.
        outState.putBundle("YOUR_ADMOB_APP_ID", new Bundle());
        saveStateToBundle(outState);
    }

    /**
     * Choosing an option sets both saveOption and the SoundFile cut mode, swaps the icon and
     * invalidates the waveform so it redraws for the new mode.
     */
    private void showSaveOptionsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.cutting_options);
        builder.setSingleChoiceItems(getResources().getStringArray(R.array.save_options), saveOption, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveOption = which;
                if (saveOption == 0) {
                    saveOptionButton.setImageResource(R.drawable.ic_save_middle);
                    soundFile.cutMode = SoundFile.CutMode.CUT_MODE_SAVE_MIDDLE;
                } else {
                    saveOptionButton.setImageResource(R.drawable.ic_remove_middle);
                    soundFile.cutMode = SoundFile.CutMode.CUT_MODE_REMOVE_MIDDLE;
                }
                waveformView.invalidate();
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void onNavigationClick(View v) {
        finish();
    }

    /**
     * Snapshots the selection and the touch x so markerDragged can apply the total movement.
     */
    @Override
    public void markerTouchStart(MarkerView marker, float pos) {
        isTouchDragging = true;
        touchStartX = pos;
        dragStartPixel = startPixel;
        dragEndPixel = endPixel;
    }

    /**
     * After a marker drag, the view scrolls to centre the marker that was moved.
     */
    @Override
    public void markerTouchEnd(MarkerView marker) {
        isTouchDragging = false;
        if (marker == startMarker) {
            centerViewOnStart();
        } else {
            centerViewOnEnd();
        }
    }

    /**
     * Sets the scroll target without redrawing now; the refresh 100 ms later starts the scroll
     * animation.
     */
    @Override
    public void markerFocus(MarkerView marker) {
        isMarkerDragging = false;
        if (marker == startMarker) {
            setViewOnStart();
        } else {
            setViewOnEnd();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshMarkers();
            }
        }, 100);
    }

    /**
     * Moving the start marker left shifts the whole selection: start 100 and end 300 with a
     * velocity of 20 become 80 and 280. At the left edge, start 10 becomes 0 and the end moves
     * only 10. When the selection is empty, the end marker moves both bounds.
     */
    @Override
    public void markerLeft(MarkerView marker, int velocity) {
        isMarkerDragging = true;
        if (marker == startMarker) {
            int saveStart = startPixel;
            startPixel = clampToEnd(saveStart - velocity);
            endPixel = clampToEnd(endPixel - (saveStart - startPixel));
            centerViewOnStart();
        }
        if (marker == endMarker) {
            if (endPixel == startPixel) {
                startPixel = clampToEnd(startPixel - velocity);
                endPixel = startPixel;
            } else {
                endPixel = clampToEnd(endPixel - velocity);
            }
            centerViewOnEnd();
        }
        refreshMarkers();
    }

    /**
     * The start marker shifts the whole selection right, and the end is clipped at maxPosition.
     * With maxPosition 1000, start 900 and end 990 moved by 20 become 920 and 1000, so the
     * selection shrinks at the edge.
     */
    @Override
    public void markerRight(MarkerView marker, int velocity) {
        isMarkerDragging = true;
        if (marker == startMarker) {
            int saveStart = startPixel;
            startPixel += velocity;
            if (startPixel > maxPosition) {
                startPixel = maxPosition;
            }
            endPixel += startPixel - saveStart;
            if (endPixel > maxPosition) {
                endPixel = maxPosition;
            }
            centerViewOnStart();
        }
        if (marker == endMarker) {
            endPixel += velocity;
            if (endPixel > maxPosition) {
                endPixel = maxPosition;
            }
            centerViewOnEnd();
        }
        refreshMarkers();
    }

    /**
     * delta is the total finger movement since touch-down, applied to the snapshot: a start marker
     * grabbed at x 50 and dragged to 80 moves both bounds 30 px from where they were.
     */
    @Override
    public void markerDragged(MarkerView marker, float pix) {
        float delta = pix - touchStartX;
        if (marker == startMarker) {
            // the start marker drags the whole selection
            startPixel = clampToEnd((int) (dragStartPixel + delta));
            endPixel = clampToEnd((int) (dragEndPixel + delta));
        } else {
            // The end marker moves alone and cannot go before the start.
            endPixel = clampToEnd((int) (dragEndPixel + delta));
            if (endPixel < startPixel) {
                endPixel = startPixel;
            }
        }
        refreshMarkers();
    }

    /**
     * Records where and when the touch began; setting flingVelocity to 0 stops any running fling.
     */
    @Override
    public void waveformTouchStart(float x) {
        isTouchDragging = true;
        touchStartX = x;
        scrollAtTouch = scrollOffset;
        flingVelocity = 0;
        touchDownTime = nowMillis();
    }

    /**
     * Dragging left scrolls forward: a move from x 300 to 250 adds 50 px to the offset at
     * touch-down, kept within 0..maxPosition.
     */
    @Override
    public void waveformTouchMove(float x) {
        scrollOffset = clampToEnd((int) (scrollAtTouch + (touchStartX - x)));
        refreshMarkers();
    }

    /**
     * Ends the drag and makes the current offset the scroll target, so the view does not drift
     * back.
     */
    @Override
    public void waveformTouchEnd() {
        isTouchDragging = false;
        targetScrollOffset = scrollOffset;
        long elapsed = nowMillis() - touchDownTime;
        // a short touch is a tap: seek or start playback there
        if (elapsed < 300) {
            if (playing) {
                // touchStartX + scrollOffset turns a view x into a waveform pixel. While playing,
                // a tap inside the play window seeks there and a tap outside pauses.
                int clickPos = (int) (touchStartX + scrollOffset);
                int clickMillis = waveformView.pixelsToMillisecs(clickPos);
                if ((clickMillis < playStartMillis) || (clickMillis >= playEndMillis)) {
                    pausePlayer();
                } else {
                    player.seekTo(clickMillis);
                }
            } else {
                startPlaybackAt((int) (touchStartX + scrollOffset));
            }
        }
    }

    /**
     * The sign is flipped, so a fling to the left (negative x) scrolls forward; refreshMarkers
     * then lets the velocity die away.
     */
    @Override
    public void waveformFling(float x) {
        isTouchDragging = false;
        targetScrollOffset = scrollOffset;
        flingVelocity = (int) (-x);
        refreshMarkers();
    }

    /**
     * Restores what saveStateToBundle wrote; the path is read only when no uri was saved. The flag
     * defaults match those onCreate uses for intent extras.
     */
    void restoreStateFromBundle(Bundle instanceState) {
        tmpFilePath = null;
        if (instanceState.containsKey(URI_BUNDLE_KEY)) {
            fileUri = instanceState.getParcelable(URI_BUNDLE_KEY);
        }
        if (fileUri == null) {
            tmpFilePath = instanceState.getString("TMP_SOLUTION_FOR_FILE_URI");
        }
        isRecordedFile = instanceState.getBoolean(RECORDED_FILE_KEY, false);
        isFromMediaStore = instanceState.getBoolean(FROM_MEDIA_STORE_KEY, false);
        isFromOutside = instanceState.getBoolean(FROM_OUTSIDE_KEY, true);
        saveOption = instanceState.getInt(SAVE_OPTION_KEY, 0);
    }

    /**
     * The picker returns either a uri string or a file path, and the uri wins when both are
     * present. Request code 8 appends and 9 mixes; other codes load nothing. Both go through
     * loadFile, so a pick made during a running load is queued.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_FINISH) {
            finish();
            return;
        }
        String fileUriOption = (intent == null) ? null : intent.getStringExtra("choosen_audio_uri");
        if (fileUriOption != null) {
            Uri audioUri = Uri.parse(fileUriOption);
            if (audioUri != null) {
                if (requestCode == 8) {
                    loadFile(MODE_ADD_AUDIO, null, audioUri, null);
                } else if (requestCode == 9) {
                    loadFile(MODE_MIX_AUDIO, null, audioUri, null);
                }
            }
        } else {
            String fileNameOption = (intent == null) ? null : intent.getStringExtra("chosen_file_name");
            if (fileNameOption != null) {
                if (requestCode == 8) {
                    loadFile(MODE_ADD_AUDIO, fileNameOption, null, null);
                } else if (requestCode == 9) {
                    loadFile(MODE_MIX_AUDIO, fileNameOption, null, null);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Builds a name from the local date as yyyy-MM-dd, then "__" and the 24-hour time as HH-mm-ss
     * with two-digit fields.
     */
    String buildDefaultFileName() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date currentTime = new Date(System.currentTimeMillis());
        String dateString = sdf.format(currentTime);
        int hour = currentTime.getHours();
        int minute = currentTime.getMinutes();
        int second = currentTime.getSeconds();
        return dateString + String.format("__%1$02d-%2$02d-%3$02d", hour, minute, second);
    }
}
