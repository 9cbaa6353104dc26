/*
 * Records microphone audio to a file through AudioRecorder, then hands that file to
 * AudioCutterEditActivity. The stop button toggles between starting a recording, once RECORD_AUDIO
 * is granted (asking through PermissionX if it is not), and stopping one. Starting reads format
 * settings from AudioPrefs, deletes any old file at the record path, builds an AudioRecord and
 * starts the recorder. A RecordHandler then redraws the elapsed time every 500 ms and closes the
 * screen on a recorder error. Back and the toolbar navigation stop an active recording, which
 * opens the editor; otherwise they just finish. A banner ad fills the banner container.
 */
package com.fennero.audiocutter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.fennero.audiocutter.audio.AudioRecorder;
import com.cyvelor.admoblib.AdMobHelper;
import com.cyvelor.common.LanguageActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.request.ExplainScope;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;

public class RecordActivity extends LanguageActivity implements View.OnClickListener {
    /**
     * Both message codes are 0, so removing MSG_SPARE also removes pending MSG_TICK refreshes.
     */
    private static final int MSG_SPARE = 0x00;
    private static final int MSG_TICK = 0x00;
    private AudioRecorder recorder;
    /**
     * Wall-clock milliseconds when recording began; updateElapsedTime measures from it.
     */
    long startTime;
    Timer timer;
    LinearLayout bannerContainer;
    AdView adView;
    AudioRecord audioRecord;
    AppCompatImageView recordAnimImage;
    AnimatedVectorDrawableCompat recordAnimDrawable;
    AppCompatImageView stopButton;
    RecordHandler handler;
    /**
     * Defaults, used until loadRecordingSettings overwrites sampleRate, bitRate, channelConfig,
     * highQuality and qualityLevel at each start; audioEncoding and stereo are not changed
     * anywhere in this class.
     */
    private int sampleRate = 44100;
    private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private boolean stereo = true;
    private int bitRate = 128;
    private boolean highQuality = true;
    private int qualityLevel = 5;

    private void showPermissionRationale(ExplainScope scope, List<String> deniedList) {
        scope.showRequestReasonDialog(deniedList, getResources().getString(R.string.common_permission_rational), getResources().getString(R.string.common_dialog_ok));
    }

    /**
     * Only a full grant starts recording; a denial leaves the screen idle with no message.
     */
    private void onPermissionResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {
        if (allGranted) {
            startRecording();
        }
    }

    /**
     * Same rule as the back key: stop an active recording, otherwise close the screen.
     */
    private void onNavigationClick(View view) {
        if (recorder != null && recorder.isRecording())
            stopRecording();
        else
            finish();
    }

    private void loadBannerAd() {
        createBannerAd();
    }

    private void createBannerAd() {
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        bannerContainer.removeAllViews();
        bannerContainer.addView(adView);

        AdSize adSize = AdMobHelper.getBannerAdSize(this, bannerContainer);
        adView.setAdSize(adSize);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Keeps the container at the banner's height in pixels.
        bannerContainer.setMinimumHeight(adSize.getHeightInPixels(this));
    }

    private void setupBannerContainer() {
        bannerContainer = findViewById(R.id.bannerContainer);
        // Posted so the banner is created after the container is laid out, since its size is
        // derived from the container.
        bannerContainer.post(() -> loadBannerAd());
    }

    /**
     * Release errors are ignored and the field is cleared either way, so initAudioRecord builds a
     * new one next time.
     */
    private void releaseAudioRecord() {
        if (audioRecord != null) {
            try {
                audioRecord.release();
            } catch (Exception e) {
            }

            audioRecord = null;
        }
    }

    /**
     * Settings load first because initAudioRecord reads sampleRate and channelConfig; the old file
     * is deleted so no earlier recording remains at that path.
     */
    private void startRecording() {
        loadRecordingSettings();
        String filePath = MediaUtils.getRecordFilePath(this);
        File file = new File(filePath);

        if (file.exists()) {
            file.delete();
        }

        initAudioRecord();

        // initAudioRecord leaves audioRecord null on a missing permission, bad parameters or a
        // failed init; the screen then shows an error and closes.
        if (audioRecord != null) {
            startTime = System.currentTimeMillis();
            recorder = new AudioRecorder(filePath, sampleRate, channelConfig, audioEncoding, audioRecord, stereo, bitRate,
                    generateRecordingName(), AudioPrefs.getArtist(this), AudioPrefs.getAlbum(this), highQuality, qualityLevel);
            recorder.setHandler(handler);
            recorder.start();
            // after inited, send a msg to the handler to refresh the UI
            if (handler != null) {
                // The first tick comes after 500 ms; each handled tick schedules the next.
                handler.sendEmptyMessageDelayed(MSG_TICK, 500);
            }
            startRecordAnimation();
            stopButton.setImageResource(R.drawable.ic_stop_in_list);
        } else {
            Toast.makeText(this, R.string.record_not_init, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Stopping happens only while a recorder exists; the pending time refreshes are cancelled
     * before it is stopped and cleared.
     */
    private void stopRecording() {
        if (recorder != null) {
            if (handler != null)
                handler.removeMessages(MSG_SPARE);

            recorder.stop();
            recorder = null;
            releaseAudioRecord();
            Intent intent = new Intent(this, AudioCutterEditActivity.class);
            String filePath = MediaUtils.getRecordFilePath(this);

            // On API 24 (N) and later the path goes in a string extra; on earlier versions it is
            // passed as the intent data.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.putExtra("TMP_SOLUTION_FOR_FILE_URI", filePath);
            } else {
                intent.setData(Uri.parse(filePath));
            }

            intent.putExtra("is_recorded_file", true);
            intent.putExtra("is_from_outside", false);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Each preference index maps to a fixed value, and unknown indexes fall back to 44100 Hz, 64
     * kbps and mono. For example, sample rate index 2 gives 16000 and bitrate index 9 gives 320.
     */
    private void loadRecordingSettings() {
        // Mode 0 turns highQuality on; any other mode turns it off.
        if (AudioPrefs.getMp3Mode(this) == 0) {
            highQuality = true;
        } else {
            highQuality = false;
        }

        // The VBR level is passed through unchanged.
        qualityLevel = AudioPrefs.getVbrLevel(this);

        switch (AudioPrefs.getSampleRate(this)) {
            case 0:
                sampleRate = 44100;
                break;

            case 1:
                sampleRate = 22050;
                break;

            case 2:
                sampleRate = 16000;
                break;

            case 3:
                sampleRate = 11025;
                break;

            case 4:
                sampleRate = 8000;
                break;

            default:
                sampleRate = 44100;
                break;
        }

        switch (AudioPrefs.getMp3Bitrate(this)) {
            case 0:
                bitRate = 16;
                break;
            case 1:
                bitRate = 32;
                break;
            case 2:
                bitRate = 64;
                break;
            case 3:
                bitRate = 96;
                break;
            case 4:
                bitRate = 128;
                break;
            case 5:
                bitRate = 160;
                break;
            case 6:
                bitRate = 192;
                break;
            case 7:
                bitRate = 224;
                break;
            case 8:
                bitRate = 256;
                break;
            case 9:
                bitRate = 320;
                break;

            default:
                bitRate = 64;
                break;
        }

        switch (AudioPrefs.getChannel(this)) {
            case 0:
                channelConfig = AudioFormat.CHANNEL_IN_MONO;
                break;

            case 1:
                channelConfig = AudioFormat.CHANNEL_IN_STEREO;
                break;

            default:
                channelConfig = AudioFormat.CHANNEL_IN_MONO;
                break;
        }
    }


    @SuppressLint("DefaultLocale")
    private void updateElapsedTime() {
        if (recorder == null)
            return;

        // Whole elapsed seconds, split into hours, minutes and seconds; 3725 s, for example,
        // prints as 01:02:05. Hours do not wrap, so 100 hours prints as 100.
        long time = (System.currentTimeMillis() - startTime) / 1000;
        // Builds the pattern %02d, which pads each part to at least two digits.
        String format = String.format("%%0%dd", 2);
        long seconds = time % 60;
        long minutes = (time / 60) % 60;
        long hours = time / 3600;
        String secondsStr = String.format(format, seconds);
        String minutesStr = String.format(format, minutes);
        String hoursStr = String.format(format, hours);

        String elapsed = String.format("%s:%s:%s", hoursStr, minutesStr, secondsStr);
        ((TextView) findViewById(R.id.time_text)).setText(elapsed);
    }

    /**
     * Joins the prefix, the yyyy-MM-dd date and the epoch milliseconds, so two recordings on the
     * same day still get different names.
     */
    String generateRecordingName() {
        String commonPart = "AudioCutter_";

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String curTimeStr = dateFormat.format(new Date(System.currentTimeMillis())) + "_" + Long.toString(System.currentTimeMillis());

        return commonPart + curTimeStr;
    }

    public void initAudioRecord() {
        // An existing AudioRecord is kept as it is, with the settings it was built with.
        if (audioRecord != null)
            return;

        int bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioEncoding);
        // A negative minimum size means the rate, channel and encoding combination is rejected, so
        // audioRecord stays null.
        if (bufferSizeInBytes < 0) return;
        // The buffer is twice the minimum; a minimum of 3528 bytes, for example, becomes 7056.
        bufferSizeInBytes *= 2;

        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                return;

            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioEncoding, bufferSizeInBytes);
        }
        catch (Exception e) {
            audioRecord = null;
        }

        // A constructed but uninitialized AudioRecord is dropped, so callers see either null or an
        // initialized object.
        if (audioRecord == null || audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED)
            audioRecord = null;
    }

    void onRecordingIdle() {
    }

    /**
     * Shows the REC label and the timer, then loops the animated drawable by restarting it, posted
     * on the image view, each time it ends.
     */
    void startRecordAnimation() {
        findViewById(R.id.tv_rec).setVisibility(View.VISIBLE);
        findViewById(R.id.time_text).setVisibility(View.VISIBLE);
        recordAnimDrawable = AnimatedVectorDrawableCompat.create(this, R.drawable.record_anim);
        recordAnimDrawable.start();
        recordAnimDrawable.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
            @Override
            public void onAnimationEnd(Drawable drawable) {
                // These checks stop the restart after onDestroy has cleared recordAnimImage.
                if (recordAnimImage != null && recordAnimDrawable != null) {
                    recordAnimImage.post(new Runnable() {
                        @Override
                        public void run() {
                            recordAnimDrawable.start();
                        }
                    });
                }
            }
        });
        recordAnimImage.setImageDrawable(recordAnimDrawable);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.stop_btn:
                // The button toggles: it stops an active recording, otherwise it starts one once
                // the microphone permission is held.
                if (recorder != null && recorder.isRecording()) {
                    stopRecording();
                }
                else {
                    if (PermissionX.isGranted(this, Manifest.permission.RECORD_AUDIO)) {
                        startRecording();
                    }
                    else {
                        PermissionX.init(this)
                                .permissions(Manifest.permission.RECORD_AUDIO)
                                .onExplainRequestReason((scope, deniedList) -> showPermissionRationale(scope, deniedList))
                                .request((allGranted, grantedList, deniedList) -> onPermissionResult(allGranted, grantedList, deniedList));
                    }
                }

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is created first so startRecording and the recorder can post to it.
        handler = new RecordHandler(this);
        setContentView(R.layout.activity_record);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));
        recordAnimImage = findViewById(R.id.img_record_anim);
        setupBannerContainer();
        stopButton = findViewById(R.id.stop_btn);
        stopButton.setOnClickListener(this);
        startTime = 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.record_menu, menu);

        return true;
    }

    @Override
    protected void onDestroy() {
        // Tears down the ad, the ticks, the recorder with its AudioRecord, the timer and the
        // animation; a recording still running is stopped without opening the editor.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }

        if (handler != null) {
            handler.removeMessages(MSG_SPARE);
            handler = null;
        }

        if (recorder != null) {
            recorder.stop();
            recorder = null;
            releaseAudioRecord();
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        handler = null;
        recordAnimImage = null;

        // The drawable is stopped and dropped only while it is running.
        if (recordAnimDrawable != null && recordAnimDrawable.isRunning()) {
            recordAnimDrawable.stop();
            recordAnimDrawable = null;
        }

        super.onDestroy();
    }

    /**
     * Back stops a recording or closes the screen; other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (recorder != null && recorder.isRecording())
                    stopRecording();
                else
                    finish();

                break;
            default:
                return super.onKeyDown(keyCode, event);
        }

        // Back is consumed in both cases.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.record_settings:
                AudioDialogs.showRecordDialog(this);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        if (adView != null)
            adView.pause();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adView != null)
            adView.resume();
    }

    /**
     * Bound to the looper of the thread that creates it, the main thread in onCreate. It gets
     * MSG_TICK from the activity and AudioRecorder.MSG_ERROR from the recorder through setHandler.
     */
    static class RecordHandler extends Handler {
        RecordActivity activity;

        public RecordHandler(RecordActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TICK:
                    activity.updateElapsedTime();
                    // Reschedules itself, so ticks continue until removeMessages cancels them.
                    sendEmptyMessageDelayed(MSG_TICK, 500);
                    break;
                case AudioRecorder.MSG_ERROR:
                    // A recorder error shows the same message as a failed init and closes the
                    // screen without opening the editor.
                    Toast.makeText(activity, R.string.record_not_init, Toast.LENGTH_LONG).show();
                    activity.finish();
                    break;
            }
        }
    }
}
