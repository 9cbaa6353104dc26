/*
 * start() sets the volatile recording flag and launches a thread whose record() builds a LAME
 * encoder, reads PCM blocks and appends each encoded block to the file until the flag drops.
 * stop() clears the flag and joins that thread, so the final flush and the file close are done
 * when it returns. On failure the thread clears the flag itself and posts MSG_ERROR, so
 * isRecording() turns false without a stop() call.
 */
package com.fennero.audiocutter.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;

import com.naman14.androidlame.AndroidLame;
import com.naman14.androidlame.LameBuilder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records from an AudioRecord on its own thread and encodes it to an MP3 file with ID3 title,
 * artist and album: constant bit rate when highQuality, else VBR at the quality level (0 best, 9
 * smallest). The input layout comes from channelConfig; with stereo set the MP3 has two channels.
 * A failure sends what=2 to the handler. The AudioRecord is stopped here but released by its owner.
 */
public class AudioRecorder {
    public static final int MSG_ERROR = 2;

    private final String path;
    private final int sampleRate;
    private final int channelConfig;
    private final int audioEncoding;
    private final AudioRecord audioRecord;
    private final boolean stereo;
    private final int bitRate;
    private final String title;
    private final String artist;
    private final String album;
    private final boolean highQuality;
    private final int qualityLevel;
    private Handler handler;
    private Thread thread;
    private volatile boolean recording;

    public AudioRecorder(String path, int sampleRate, int channelConfig, int audioEncoding, AudioRecord audioRecord,
                         boolean stereo, int bitRate, String title, String artist, String album,
                         boolean highQuality, int qualityLevel) {
        this.path = path;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.audioEncoding = audioEncoding;
        this.audioRecord = audioRecord;
        this.stereo = stereo;
        this.bitRate = bitRate;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.highQuality = highQuality;
        this.qualityLevel = qualityLevel;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public boolean isRecording() {
        return recording;
    }

    public synchronized void start() {
        if (recording) {
            return;
        }
        // Set before the thread starts, since the loop in record() exits at once if it reads
        // false.
        recording = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (!record()) {
                    recording = false;
                    // Read once into a local so a concurrent setHandler(null) cannot land between
                    // the null check and the send.
                    Handler h = handler;
                    if (h != null) {
                        h.sendEmptyMessage(MSG_ERROR);
                    }
                }
            }
        }, "AudioRecorder");
        thread.start();
    }

    /** Ends the recording and returns once the MP3 file is complete. */
    public synchronized void stop() {
        // The loop sees the cleared flag only once its current read returns, and join has no
        // timeout, so stop() can block for about one read.
        recording = false;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
    }

    /** Records until stopped; false on any failure. */
    private boolean record() {
        int inChannels = channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
        // With stereo set and mono input, encode() below is given the same buffer as left and
        // right, so both MP3 channels carry the same signal.
        int outChannels = stereo ? 2 : inChannels;
        // 100 ms of input per read, at least the AudioRecord's minimum buffer
        int readShorts = Math.max(sampleRate / 10 * inChannels,
                AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioEncoding) / 2);
        // Rounded down to whole frames; at 44100 Hz stereo that is 4410 * 2 = 8820 shorts unless
        // half the minimum buffer size is larger.
        short[] pcm = new short[readShorts / inChannels * inChannels];
        // 1.25 times the sample count plus 7200 bytes bounds what one encode or flush call emits;
        // for 8820 shorts that is 18225 bytes.
        byte[] mp3 = new byte[(int) (1.25 * pcm.length) + 7200];
        AndroidLame lame = null;
        try (FileOutputStream out = new FileOutputStream(path)) {
            LameBuilder builder = new LameBuilder()
                    .setInSampleRate(sampleRate)
                    .setOutSampleRate(sampleRate)
                    .setOutChannels(outChannels)
                    .setId3tagTitle(title)
                    .setId3tagArtist(artist)
                    .setId3tagAlbum(album);
            if (highQuality) {
                builder.setVbrMode(LameBuilder.VbrMode.VBR_OFF).setOutBitrate(bitRate);
            } else {
                builder.setVbrMode(LameBuilder.VbrMode.VBR_DEFAULT).setVbrQuality(qualityLevel);
            }
            builder.setMode(outChannels == 1 ? LameBuilder.Mode.MONO : LameBuilder.Mode.STEREO);
            lame = builder.build();
            audioRecord.startRecording();
            try {
                // When the microphone can't be opened the state stays other than
                // RECORDSTATE_RECORDING, and the run fails before any frame is encoded.
                if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    return false;
                }
                while (recording) {
                    // Negative results are AudioRecord error codes and end the run as a failure;
                    // zero just loops again.
                    int read = audioRecord.read(pcm, 0, pcm.length);
                    if (read < 0) {
                        return false;
                    }
                    int frames = read / inChannels;
                    if (frames > 0) {
                        int encoded = inChannels == 1 ? lame.encode(pcm, pcm, frames, mp3)
                                : lame.encodeBufferInterLeaved(pcm, frames, mp3);
                        if (encoded > 0) {
                            out.write(mp3, 0, encoded);
                        }
                    }
                }
            } finally {
                // Runs on every exit from the loop, including the early returns and exceptions;
                // the AudioRecord is not released here.
                audioRecord.stop();
            }
            // Reached only after a normal stop; it writes the frames LAME still holds, so a failed
            // run leaves a file without them.
            int encoded = lame.flush(mp3);
            if (encoded > 0) {
                out.write(mp3, 0, encoded);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        } finally {
            if (lame != null) {
                lame.close();
            }
        }
    }
}
