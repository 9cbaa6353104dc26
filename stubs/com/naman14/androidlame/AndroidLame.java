/*
 * Stand-in for the AndroidLame library (the app's native MP3 module cannot be had). The encoder
 * half hands the work on to jump3r's LAME port; the static decoder half (one shared decoder, as
 * SoundFile uses it) hands it on to JLayer.
 */
package com.naman14.androidlame;

import android.content.Context;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.VbrMode;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.IOException;
import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public class AndroidLame {

    private static final int[] MP3_RATES = {8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000};

    private final Lame lame = new Lame();
    private final LameGlobalFlags flags;

    AndroidLame(LameBuilder builder) {
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets presets = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();
        lame.setModules(ga, bs, presets, qupvt, qu, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        presets.setModules(lame);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, lame.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(lame, bs, ver);
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);

        flags = lame.lame_init();
        flags.in_samplerate = builder.inSampleRate;
        // A rate MP3 cannot hold is left to LAME, which resamples to the nearest one.
        for (int rate : MP3_RATES) {
            if (rate == builder.outSampleRate) {
                flags.out_samplerate = rate;
            }
        }
        flags.num_channels = builder.outChannels;
        flags.quality = builder.quality;
        flags.scale = builder.scaleInput;
        if (builder.mode != null) {
            flags.mode = builder.mode == LameBuilder.Mode.MONO ? MPEGMode.MONO : MPEGMode.STEREO;
        }
        if (builder.vbrMode == LameBuilder.VbrMode.VBR_OFF) {
            flags.VBR = VbrMode.vbr_off;
            flags.brate = builder.outBitrate;
        } else {
            flags.VBR = VbrMode.vbr_default;
            flags.VBR_q = builder.vbrQuality;
            if (builder.abrMeanBitrate > 0) {
                flags.VBR_mean_bitrate_kbps = builder.abrMeanBitrate;
            }
        }
        // The output is written as a stream, so no Xing/Info frame can be filled in afterwards.
        flags.bWriteVbrTag = false;
        id3.id3tag_init(flags);
        id3.id3tag_add_v2(flags);
        flags.write_id3tag_automatic = true;
        if (builder.id3tagTitle != null) {
            id3.id3tag_set_title(flags, builder.id3tagTitle);
        }
        if (builder.id3tagArtist != null) {
            id3.id3tag_set_artist(flags, builder.id3tagArtist);
        }
        if (builder.id3tagAlbum != null) {
            id3.id3tag_set_album(flags, builder.id3tagAlbum);
        }
        if (lame.lame_init_params(flags) < 0) {
            throw new IllegalArgumentException("unsupported encoder settings");
        }
    }

    /** Encodes samplesPerChannel samples from each channel; returns the bytes put in mp3buf. */
    public int encode(short[] left, short[] right, int samplesPerChannel, byte[] mp3buf) {
        int[] l = new int[samplesPerChannel];
        int[] r = new int[samplesPerChannel];
        for (int i = 0; i < samplesPerChannel; i++) {
            l[i] = left[i] << 16;
            r[i] = right[i] << 16;
        }
        return lame.lame_encode_buffer_int(flags, l, r, samplesPerChannel, mp3buf, 0, mp3buf.length);
    }

    /** Like encode, for left/right interleaved samples. */
    public int encodeBufferInterLeaved(short[] interleaved, int samplesPerChannel, byte[] mp3buf) {
        int[] l = new int[samplesPerChannel];
        int[] r = new int[samplesPerChannel];
        for (int i = 0; i < samplesPerChannel; i++) {
            l[i] = interleaved[2 * i] << 16;
            r[i] = interleaved[2 * i + 1] << 16;
        }
        return lame.lame_encode_buffer_int(flags, l, r, samplesPerChannel, mp3buf, 0, mp3buf.length);
    }

    /** Writes the frames still held in the encoder (and the ID3v1 tag); returns the bytes. */
    public int flush(byte[] mp3buf) {
        return lame.lame_encode_flush(flags, mp3buf, 0, mp3buf.length);
    }

    public void close() {
        lame.lame_close(flags);
    }

    // ---- the decoder: one stream at a time, shared by all callers ----

    private static Bitstream bitstream;
    private static Decoder decoder;
    private static Header pending;
    private static boolean decodedAny;
    private static boolean vbr;
    private static int decoderChannels;
    private static int decoderSampleRate;
    private static int decoderBitrate;
    private static long nSamp;

    /** Drops any previous stream; 0 = ready. */
    public static int initializeDecoder(Context context) {
        closeDecoder();
        decoder = new Decoder();
        vbr = false;
        decoderChannels = 0;
        decoderSampleRate = 0;
        decoderBitrate = 0;
        nSamp = 0;
        return 0;
    }

    /**
     * Skips an ID3v2 tag and finds the first MPEG audio frame (JLayer checks that the next frame
     * follows it); its format is then available. 0 = found, -1 = not MPEG audio.
     */
    public static int configureDecoder(InputStream input) {
        try {
            long size = input.available();
            decodedAny = false;
            bitstream = new Bitstream(input);
            pending = bitstream.readFrame();
            if (pending == null || decoder == null) {
                return -1;
            }
            decoderChannels = pending.mode() == Header.SINGLE_CHANNEL ? 1 : 2;
            decoderSampleRate = pending.frequency();
            decoderBitrate = pending.bitrate() / 1000;
            vbr = pending.vbr();
            int samplesPerFrame = pending.layer() == 1 ? 384
                    : pending.layer() == 3 && pending.version() != Header.MPEG1 ? 576 : 1152;
            nSamp = (long) pending.max_number_of_frames((int) Math.min(size, Integer.MAX_VALUE)) * samplesPerFrame;
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Per-channel sample count of the stream, exact for Xing/VBRI streams, else estimated. */
    public static long getNSamp() {
        return nSamp;
    }

    public static int getDecoderChannels() {
        return decoderChannels;
    }

    public static int getDecoderSampleRate() {
        return decoderSampleRate;
    }

    /** Bitrate of the first frame in kbit/s. */
    public static int getDecoderBitrate() {
        return decoderBitrate;
    }

    /** True for a VBR stream (Xing or VBRI header). */
    public static boolean isVbr() {
        return vbr;
    }

    /**
     * Decodes the next frame into left and right (mono: the same samples into both) and returns
     * the samples per channel; 0 at the end of the stream, -1 if the stream fails before any
     * output. Frames that fail to decode are skipped.
     */
    public static int decodeFrame(InputStream input, short[] left, short[] right) throws IOException {
        if (bitstream == null || decoder == null) {
            return -1;
        }
        try {
            while (true) {
                Header header = pending != null ? pending : bitstream.readFrame();
                pending = null;
                if (header == null) {
                    return 0;
                }
                SampleBuffer output;
                try {
                    output = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                } catch (Exception e) {
                    continue;
                } finally {
                    bitstream.closeFrame();
                }
                int channels = output.getChannelCount();
                int count = Math.min(output.getBufferLength() / channels, left.length);
                if (count <= 0) {
                    continue;
                }
                short[] samples = output.getBuffer();
                for (int i = 0; i < count; i++) {
                    left[i] = samples[i * channels];
                    right[i] = samples[i * channels + channels - 1];
                }
                decodedAny = true;
                return count;
            }
        } catch (Exception e) {
            return decodedAny ? 0 : -1;
        }
    }

    /** Writes n shorts as 2n little-endian bytes. */
    public static void shortsToBytes(short[] src, byte[] dst, int n) {
        for (int i = 0; i < n; i++) {
            dst[2 * i] = (byte) src[i];
            dst[2 * i + 1] = (byte) (src[i] >> 8);
        }
    }

    /** Interleaves n samples of left and right into lr. */
    public static void interleave(short[] left, short[] right, short[] lr, int n) {
        for (int i = 0; i < n; i++) {
            lr[2 * i] = left[i];
            lr[2 * i + 1] = right[i];
        }
    }

    /** Releases the stream; safe to call twice. The VBR flag stays until the next stream. */
    public static void closeDecoder() {
        bitstream = null;
        pending = null;
    }
}
