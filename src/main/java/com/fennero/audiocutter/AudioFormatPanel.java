/*
 * Builds the audio format settings view and keeps its spinners and tag fields in step with
 * AudioPrefs, which holds the stored values. A spinner change is saved to AudioPrefs, then
 * constrainBitrate or constrainSampleRate may rewrite the other setting, and setupSpinners
 * rebuilds every spinner from storage so the screen shows the adjusted choice. The cached index
 * fields hold the position last shown for each spinner and decide whether a selection is a real
 * change. Artist and album text is written back only when saveTags is called.
 */
package com.fennero.audiocutter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.constraintlayout.widget.Group;

import com.fennero.audiocutter.widgets.StringListAdapter;

import java.util.Arrays;

/** Dynamic GUI representing the editor audio format configuration panel */
public class AudioFormatPanel implements AdapterView.OnItemSelectedListener {
    Context context;
    View view;
    EditText artistEdit;
    EditText albumEdit;
    /**
     * Positions last loaded into each spinner; onItemSelected compares against these so a callback
     * that reports the position already shown does nothing.
     */
    int modeIndex;
    int sampleRateIndex;
    int bitrateIndex;
    int channelIndex;
    int vbrLevelIndex;

    /**
     * Inflates without a parent, so the caller attaches getView() to its own layout; spinners are
     * filled from AudioPrefs before the text fields get the stored artist and album.
     */
    AudioFormatPanel(Context context) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        this.context = context;
        this.view = inflater.inflate(R.layout.audio_format_layout, null);

        setupSpinners();

        artistEdit = view.findViewById(R.id.artist_edit);
        albumEdit = view.findViewById(R.id.album_edit);

        artistEdit.setText(AudioPrefs.getArtist(context));
        albumEdit.setText(AudioPrefs.getAlbum(context));
    }

    /**
     * Rebuilds every spinner from the current AudioPrefs values and refreshes the cached indices.
     * It runs again after each change so values rewritten by constrainSampleRate or
     * constrainBitrate appear in the UI.
     */
    private void setupSpinners() {
        Group vbrGroup;
        Group bitrateGroup;
        Spinner mode_spinner = view.findViewById(R.id.mode_spinner);
        mode_spinner.setOnItemSelectedListener(this);
        mode_spinner.setAdapter(new    StringListAdapter(context, Arrays.asList(context.getResources().getStringArray(R.array.mp3_modes))));
        int mode = AudioPrefs.getMp3Mode(context);
        vbrGroup = view.findViewById(R.id.vbr_group);
        bitrateGroup = view.findViewById(R.id.bitrate_group);
        // Mode 0 shows the bitrate group and hides the VBR level group; any other stored mode
        // shows VBR and appears as position 1, so modeIndex is only ever 0 or 1.
        if (mode == 0) {
            vbrGroup.setVisibility(View.GONE);
            bitrateGroup.setVisibility(View.VISIBLE);
            modeIndex = 0;
            mode_spinner.setSelection(0);
        } else {
            vbrGroup.setVisibility(View.VISIBLE);
            bitrateGroup.setVisibility(View.GONE);
            modeIndex = 1;
            mode_spinner.setSelection(1);
        }
        Spinner mp3_bitrate_spinner = view.findViewById(R.id.mp3_bitrate_spinner);
        mp3_bitrate_spinner.setOnItemSelectedListener(this);
        mp3_bitrate_spinner.setAdapter(
                new StringListAdapter(context, Arrays.asList(context.getResources().getStringArray(R.array.mp3_bitrates))));
        // Stored preference values are used directly as spinner positions, so they must stay
        // within the length of the matching string array.
        bitrateIndex = AudioPrefs.getMp3Bitrate(context);
        mp3_bitrate_spinner.setSelection(bitrateIndex);

        Spinner vbr_level_spinner = view.findViewById(R.id.vbr_level_spinner);
        vbr_level_spinner.setOnItemSelectedListener(this);
        vbr_level_spinner.setAdapter(new StringListAdapter(context, Arrays.asList(context.getResources().getStringArray(R.array.vbr_levels))));
        vbrLevelIndex = AudioPrefs.getVbrLevel(this.context);
        vbr_level_spinner.setSelection(vbrLevelIndex);

        Spinner samplerate_spinner = view.findViewById(R.id.sample_rate_spinner);
        samplerate_spinner.setOnItemSelectedListener(this);
        samplerate_spinner.setAdapter(new StringListAdapter(context,Arrays.asList(context.getResources().getStringArray (R.array.sample_rates))));
        sampleRateIndex = AudioPrefs.getSampleRate (this.context);
        samplerate_spinner.setSelection(sampleRateIndex);

        Spinner channel_spinner = view.findViewById(R.id.channel_spinner);
        channel_spinner.setOnItemSelectedListener(this);
        channel_spinner.setAdapter(new StringListAdapter(context,Arrays.asList(context.getResources().getStringArray(R.array.audio_channels))));
        channelIndex = AudioPrefs.getChannel(this.context);
        channel_spinner.setSelection(channelIndex);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long rowId) {
        int id = adapterView.getId();
        // All five spinners share this listener, so the adapter view's id tells which preference
        // changed.
        switch (id) {
            case R.id.mode_spinner:
                // setSelection during setupSpinners can call back here, but the cached index
                // already equals that position, so the guard skips it and no rebuild loop starts.
                if (modeIndex != position) {
                    AudioPrefs.setMp3Mode(context, position);
                    setupSpinners();
                }
                break;
            case R.id.sample_rate_spinner:
                if (sampleRateIndex != position) {
                    AudioPrefs.setSampleRate(context, position);
                    // The new rate is saved first so constrainBitrate reads it and can lower the
                    // bitrate before the spinners are rebuilt.
                    constrainBitrate();
                    setupSpinners();
                }
                break;
            case R.id.mp3_bitrate_spinner:
                if (bitrateIndex != position) {
                    AudioPrefs.setMp3Bitrate(context, position);
                    // The bitrate is saved first so constrainSampleRate reads it and adjusts the
                    // rate before the rebuild shows both.
                    constrainSampleRate();
                    setupSpinners();
                }
                break;
            case R.id.channel_spinner:
                // The channel constrains no other setting, so only the cache is updated instead of
                // rebuilding every spinner.
                if (channelIndex != position) {
                    AudioPrefs.setChannel(context, position);
                    channelIndex = position;
                }
                break;
            case R.id.vbr_level_spinner:
                if (vbrLevelIndex != position) {
                    AudioPrefs.setVbrLevel(context, position);
                    setupSpinners();
                }
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    public View getView() {
        return view;
    }

    /**
     * Empty or missing text leaves the stored artist or album untouched, so a field cannot be
     * cleared through this method.
     */
    void saveTags() {
        String artist = null;
        String album = null;
        if (artistEdit.getText() != null) {
            artist = artistEdit.getText().toString();
        }
        if (!TextUtils.isEmpty(artist)) {
            AudioPrefs.setArtist(context, artist);
        }
        if (albumEdit.getText() != null) {
            album = albumEdit.getText().toString();
        }
        if (!TextUtils.isEmpty(album)) {
            AudioPrefs.setAlbum(context, album);
        }
    }

    /**
     * Fits the stored sample rate index to the stored bitrate index: bitrate 6 or above forces
     * rate 0, bitrate 3 to 5 caps the rate at 2, bitrate 0 moves rate 0 up to 1, and bitrates 1
     * and 2 leave it alone. For example bitrate 4 with rate 3 stores rate 2, while bitrate 4 with
     * rate 1 is kept.
     */
    void constrainSampleRate() {
        int bitrateIndex = AudioPrefs.getMp3Bitrate(context);
        int sampleRate = AudioPrefs.getSampleRate(context);
        if (bitrateIndex >= 6) {
            AudioPrefs.setSampleRate(context, 0);
        } else if (bitrateIndex >= 3){
            if (sampleRate > 2)
                AudioPrefs.setSampleRate(context, 2);
        } else if (bitrateIndex == 0) {
            if (sampleRate == 0)
                AudioPrefs.setSampleRate(context, 1);
        }
    }

    // limits the bitrate allowed for the chosen sample rate
    private void constrainBitrate() {
        // Works from the other side: a rate above 2 caps the bitrate at 2, rate 1 or 2 caps it at
        // 5, and rate 0 lifts bitrate 0 to 1. For example rate 3 with bitrate 4 stores bitrate 2.
        int bitrateIndex = AudioPrefs.getMp3Bitrate(context);
        int sampleRate = AudioPrefs.getSampleRate(context);
        if (sampleRate > 2) {
            if (bitrateIndex > 2)
                AudioPrefs.setMp3Bitrate(context, 2);
        } else if (sampleRate > 0){
            if (bitrateIndex > 5)
                AudioPrefs.setMp3Bitrate(context, 5);
        } else if (sampleRate == 0) {
            if (bitrateIndex == 0)
                AudioPrefs.setMp3Bitrate(context, 1);
        }
    }
}
