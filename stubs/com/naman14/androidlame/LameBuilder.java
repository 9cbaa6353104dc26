/*
 * Stand-in for the AndroidLame library's LameBuilder (the app's native MP3 module cannot be had):
 * collects the encoder settings that SoundFile and the recorder pass, and builds an AndroidLame
 * that hands the encoding on to jump3r's LAME port.
 */
package com.naman14.androidlame;

public class LameBuilder {

    public enum Mode {
        STEREO, MONO
    }

    public enum VbrMode {
        VBR_OFF, VBR_DEFAULT
    }

    int inSampleRate = 44100;
    int outSampleRate;
    int outChannels = 2;
    int outBitrate = 128;
    int quality = 5;
    Mode mode;
    VbrMode vbrMode = VbrMode.VBR_OFF;
    int vbrQuality = 4;
    int abrMeanBitrate;
    float scaleInput = 1f;
    String id3tagTitle;
    String id3tagArtist;
    String id3tagAlbum;

    public LameBuilder setInSampleRate(int inSampleRate) {
        this.inSampleRate = inSampleRate;
        return this;
    }

    public LameBuilder setOutSampleRate(int outSampleRate) {
        this.outSampleRate = outSampleRate;
        return this;
    }

    public LameBuilder setOutChannels(int outChannels) {
        this.outChannels = outChannels;
        return this;
    }

    /** Constant bitrate in kbit/s. */
    public LameBuilder setOutBitrate(int outBitrate) {
        this.outBitrate = outBitrate;
        return this;
    }

    /** Encoder algorithm quality, 0 (best) to 9. */
    public LameBuilder setQuality(int quality) {
        this.quality = quality;
        return this;
    }

    public LameBuilder setMode(Mode mode) {
        this.mode = mode;
        return this;
    }

    public LameBuilder setVbrMode(VbrMode vbrMode) {
        this.vbrMode = vbrMode;
        return this;
    }

    /** VBR quality, 0 (best) to 9. */
    public LameBuilder setVbrQuality(int vbrQuality) {
        this.vbrQuality = vbrQuality;
        return this;
    }

    public LameBuilder setAbrMeanBitrate(int abrMeanBitrate) {
        this.abrMeanBitrate = abrMeanBitrate;
        return this;
    }

    public LameBuilder setScaleInput(float scaleInput) {
        this.scaleInput = scaleInput;
        return this;
    }

    /** ID3 tags; null leaves the field out. */
    public LameBuilder setId3tagTitle(String title) {
        this.id3tagTitle = title;
        return this;
    }

    public LameBuilder setId3tagArtist(String artist) {
        this.id3tagArtist = artist;
        return this;
    }

    public LameBuilder setId3tagAlbum(String album) {
        this.id3tagAlbum = album;
        return this;
    }

    public AndroidLame build() {
        return new AndroidLame(this);
    }
}
