/*
 * Tests SoundFile's decoding, editing and saving. Sources are MP3s the test encodes with encodeMp3
 * through the LAME builder, or tracks served by MediaExtractor and MediaCodec shadows set up in a
 * test. Every SoundFile comes from load, which gives it its own cache file in the temporary
 * folder. The cache holds decoded interleaved little-endian 16-bit samples, so pcm reads it back
 * for sample-by-sample checks after cuts, gain, append and mix. Saved WAV, M4A and ADTS files are
 * parsed by hand. The mode argument of load selects the cut mode, and 1 is restored as
 * CUT_MODE_REMOVE_MIDDLE.
 */
package com.fennero.audiocutter.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Bundle;

import com.naman14.androidlame.AndroidLame;
import com.naman14.androidlame.LameBuilder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Integer> warnings = new ArrayList<>();
    /**
     * progress returns true on every step, and each warning status is recorded for
     * aFailedCacheWriteIsAWarning.
     */
    private final SoundFile.ProgressListener listener = new SoundFile.ProgressListener() {
        public void start() {
        }

        public void warning(int status) {
            warnings.add(status);
        }

        public boolean progress(double fraction) {
            return true;
        }
    };
    private File source;

    /** 2 s of 44.1 kHz stereo: a loud tone on the left for the first second, the right silent. */
    @Before
    public void makeSource() throws IOException {
        source = mp3("source.mp3", 44100, 2, 2.0, 1.0);
    }

    @Test
    public void loadsAnMp3() throws Exception {
        SoundFile sf = load(source, 0);
        assertEquals(44100, sf.getSampleRate());
        assertEquals(2, sf.getChannels());
        assertEquals("mp3", sf.getExtension());
        assertEquals(88200, sf.getNumSamples(), 2304);
        // The cache holds one short per channel per sample, so its short count halved equals
        // getNumSamples.
        assertEquals(sf.getNumSamples(), pcm(sf).length / 2);
        int[] gains = sf.getFrameGains();
        int perSecond = 44100 / sf.getSamplesPerFrame();
        // The frame count is the ceiling of samples over samples per frame; for example, 88200
        // samples at 1152 per frame give 77.
        assertEquals((sf.getNumSamples() + sf.getSamplesPerFrame() - 1) / sf.getSamplesPerFrame(), sf.getFrameCount());
        assertTrue(gains[perSecond / 2] > 90);          // sqrt of about 20000 / 2
        // perSecond * 3 / 2 is the frame at 1.5 s, inside the silent second.
        assertTrue(gains[perSecond * 3 / 2] < 10);
    }

    @Test
    public void savesACutAsMp3WithoutSwappingChannels() throws Exception {
        SoundFile sf = load(source, 0);
        File out = new File(tmp.getRoot(), "cut.mp3");
        // starts half a sample into frame 22050, so on a right sample if not aligned to a frame
        double start = 22050.5 / 44100;
        // Cuts 1 s from that half-sample start and saves it as MP3.
        sf.saveMp3(out, start, start + 1.0, false, false, 1, 0f, 0f);
        SoundFile cut = load(out, 0);
        assertEquals(1.0, (double) cut.getNumSamples() / cut.getSampleRate(), 0.06);
        short[] s = pcm(cut);
        // The left channel must be more than 50 times louder than the right; the +1 keeps the
        // bound above zero when the right is silent. Swapped channels would fail this.
        assertTrue(rms(s, 0, 2) > 50 * (rms(s, 1, 2) + 1));
    }

    @Test
    public void keepMiddleAndRemoveMiddleSaveWav() throws Exception {
        SoundFile keep = load(source, 0);
        byte[] cache = Files.readAllBytes(new File(cachePath(keep)).toPath());
        File out = new File(tmp.getRoot(), "keep.wav");
        keep.saveWav(out, 0.25, 0.75);
        byte[] wav = Files.readAllBytes(out.toPath());
        // 0.25 s to 0.75 s of 44.1 kHz stereo 16-bit audio is 22050 frames × 4 bytes = 88200 data
        // bytes after the 44-byte header.
        assertEquals(44 + 88200, wav.length);
        ByteBuffer h = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // The RIFF size counts every byte after the first 8.
        assertEquals(wav.length - 8, h.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
        // The header fields in order: format 1 (PCM), 2 channels, 44100 Hz, byte rate 44100 × 4,
        // block align 4 and 16 bits per sample.
        assertEquals(1, h.getShort(20));
        assertEquals(2, h.getShort(22));
        assertEquals(44100, h.getInt(24));
        assertEquals(44100 * 4, h.getInt(28));
        assertEquals(4, h.getShort(32));
        assertEquals(16, h.getShort(34));
        assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
        assertEquals(88200, h.getInt(40));
        // The data must equal the cache bytes from 0.25 s (offset 44100) to 0.75 s (offset
        // 132300), unchanged.
        assertArrayEquals(Arrays.copyOfRange(cache, 44100, 132300), Arrays.copyOfRange(wav, 44, wav.length));

        // Mode 1 removes the middle instead, so the saved data is the cache before 44100 joined to
        // the cache after 132300.
        SoundFile remove = load(source, 1);
        out = new File(tmp.getRoot(), "remove.wav");
        remove.saveWav(out, 0.25, 0.75);
        wav = Files.readAllBytes(out.toPath());
        byte[] expected = new byte[cache.length - 88200];
        System.arraycopy(cache, 0, expected, 0, 44100);
        System.arraycopy(cache, 132300, expected, 44100, cache.length - 132300);
        assertEquals(expected.length, ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(40));
        assertArrayEquals(expected, Arrays.copyOfRange(wav, 44, wav.length));
    }

    @Test
    public void appendsAndMixesAnotherFile() throws Exception {
        // Half a second of 22050 Hz mono with the tone throughout.
        File other = mp3("other.mp3", 22050, 1, 0.5, 0.5);
        short[] added = pcm(load(other, 0));

        SoundFile appended = load(source, 0);
        long before = appended.getNumSamples();
        assertTrue(appended.appendFile(other.getPath()));
        // 22050 Hz mono becomes 44100 Hz stereo: two frames per decoded sample
        assertEquals(before + 2L * added.length, appended.getNumSamples());
        assertEquals(appended.getNumSamples() * 2, pcm(appended).length);

        SoundFile mixed = load(source, 0);
        short[] orig = pcm(mixed);
        assertTrue(mixed.overwriteFile(other.getPath()));
        short[] s = pcm(mixed);
        assertEquals(orig.length, s.length);
        for (int i = 0; i < s.length; i++) {
            // One decoded mono sample of the other file covers four shorts of the 44100 Hz stereo
            // cache (two frames × two channels), so short i pairs with added[i / 4]. Past 4 ×
            // added.length the original is untouched.
            short expected = i < 4 * added.length ? mixed.mixSamples(orig[i], added[i / 4]) : orig[i];
            assertEquals("sample " + i, expected, s[i]);
        }
        // Opposite values cancel to 0, and two 16384s give 24575 rather than a plain sum clipped
        // to 32767; negatives mirror this.
        assertEquals(0, mixed.mixSamples((short) 10000, (short) -10000));
        assertEquals(24575, mixed.mixSamples((short) 16384, (short) 16384));
        assertEquals(-24575, mixed.mixSamples((short) -16384, (short) -16384));
    }

    @Test
    public void changesTheGainOfARangeOnlyAndClips() throws Exception {
        SoundFile sf = load(source, 0);
        short[] orig = pcm(sf);
        // 0.25 s is frame 11025, which is short 22050 in the interleaved cache, and 0.5 s is short
        // 44100; that is the range the loop checks.
        sf.applyGain(0.25, 0.5, 2.0f);
        short[] s = pcm(sf);
        boolean clipped = false;
        for (int i = 0; i < s.length; i++) {
            short expected = orig[i];
            if (i >= 22050 && i < 44100) {
                // Inside the range the doubled value is clamped to 16 bits, and the left tone's
                // peaks of 20000 must reach 32767 at least once.
                expected = (short) Math.max(-32768, Math.min(32767, orig[i] * 2));
                clipped |= expected == 32767;
            }
            assertEquals("sample " + i, expected, s[i]);
        }
        assertTrue(clipped);

        // the samples it writes through its temp file are read back as written
        SampleFile temp = new SampleFile(tmp.getRoot() + "/temp.pcm", true);
        temp.writeShorts(new short[]{1, -2, 300}, 0, 3);
        temp.rewind();
        short[] back = new short[3];
        // readShortRange returns the number of shorts read, 3 here.
        assertEquals(3, temp.readShortRange(back, 0, 3));
        assertArrayEquals(new short[]{1, -2, 300}, back);
    }

    @Test
    public void decodesATrackWithoutADurationWhole() throws Exception {
        // 3 s of 44.1 kHz mono PCM in a track whose format gives no duration
        File wav = tmp.newFile("noduration.wav");
        // 3 s × 44100 × 2 bytes. Only each sample's high byte is set, cycling through -50..49.
        byte[] data = new byte[3 * 44100 * 2];
        for (int i = 0; i < data.length; i += 2) {
            data[i + 1] = (byte) (i / 2 % 100 - 50);
        }
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 44100, 1);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(wav.getPath()), format, data);
        // The extractor serves the bytes under a raw-audio format and the decoder copies input to
        // output, so the cache must match data byte for byte.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        SoundFile sf = load(wav, 0);
        assertEquals(44100, sf.getSampleRate());
        // All 3 × 44100 samples must arrive even though the format gives no duration.
        assertEquals(3 * 44100, sf.getNumSamples());
        assertArrayEquals(data, Files.readAllBytes(new File(cachePath(sf)).toPath()));
    }

    @Test
    public void savesM4aAndAacWithFadesScalingWholeSamples() throws Exception {
        // a pass-through "AAC" encoder: the M4A then holds the faded PCM after its header, the AAC
        // file the faded PCM in ADTS frames
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        SoundFile sf = load(source, 0);
        short[] src = pcm(sf);
        File out = new File(tmp.getRoot(), "cut.m4a");
        // The 0.5f argument gives a fade-in over the first 44100 shorts (0.5 s of stereo), so
        // short 22050 is expected at half its value, within 1.
        sf.saveM4a(out, 0.0, 1.0, true, false, 0, 0.5f, 0f);
        byte[] m4a = Files.readAllBytes(out.toPath());
        assertEquals("ftyp", new String(m4a, 4, 4, "US-ASCII"));
        // The PCM starts right after the mdat tag, and the 4-byte box size before the tag counts
        // its 8-byte header plus every byte that follows.
        int data = new String(m4a, "ISO-8859-1").indexOf("mdat") + 4;
        assertEquals(m4a.length - data + 8, ByteBuffer.wrap(m4a).getInt(data - 8));
        ByteBuffer faded = ByteBuffer.wrap(m4a, data, m4a.length - data).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 44100; i++) {
            assertEquals("sample " + i, (short) (src[i] * ((float) i / 44100)), faded.getShort(), 1);
        }

        // Listing a codec whose capabilities encode AAC lets loadAacEncoders find the encoder
        // registered under OMX.pass.aac.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.pass.aac").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)).build()).build());
        // the first half of each 8192-byte input, so that an ADTS frame's 13-bit length holds it
        ShadowMediaCodec.addEncoder("OMX.pass.aac", new ShadowMediaCodec.CodecConfig(8192, 4096, (in, half) -> {
            in.limit(Math.min(in.limit(), in.position() + 4096));
            half.put(in);
        }));
        // loadAacEncoders fills static fields; the finally clears codecListLoaded and aacEncoders,
        // so later tests scan the codec list again.
        SoundFile.loadAacEncoders();
        out = new File(tmp.getRoot(), "cut.aac");
        try {
            sf.saveAacWithCodec(out, 0.0, 1.0, true, false, 0, 0, 0.5f, 0f);
        } finally {
            ReflectionHelpers.setStaticField(SoundFile.class, "codecListLoaded", false);
            ReflectionHelpers.setStaticField(SoundFile.class, "aacEncoders", null);
        }
        byte[] aac = Files.readAllBytes(out.toPath());
        for (int pos = 0, frame = 0, size; pos < aac.length; pos += size, frame++) {
            // The ADTS frame length is 13 bits: the low 2 bits of byte 3, all of byte 4 and the
            // top 3 bits of byte 5. It includes the 7-byte header, which is skipped.
            size = (aac[pos + 3] & 3) << 11 | (aac[pos + 4] & 0xff) << 3 | (aac[pos + 5] & 0xff) >> 5;
            ByteBuffer pcm = ByteBuffer.wrap(aac, pos + 7, size - 7).order(ByteOrder.LITTLE_ENDIAN);
            // Each 8192-byte input holds 4096 shorts and only its first half reaches a frame, so
            // frame n starts at short n × 4096.
            for (int i = frame * 4096; pcm.hasRemaining() && i < 44100; i++) {
                assertEquals("sample " + i, (short) (src[i] * ((float) i / 44100)), pcm.getShort(), 1);
            }
        }
    }

    @Test
    public void savesToBundleAndRestores() throws Exception {
        SoundFile sf = load(source, 0);
        Bundle bundle = new Bundle();
        sf.saveToBundle(bundle);
        sf.releaseBuffers();
        // Restored in mode 1 after releaseBuffers, the file must match the original's rate,
        // channels, sample count and frame gains. It must also carry the title Title that load
        // passed and the remove-middle cut mode.
        SoundFile restored = SoundFile.fromBundle(bundle, listener, 1, context);
        assertEquals(44100, restored.getSampleRate());
        assertEquals(2, restored.getChannels());
        assertEquals(sf.getNumSamples(), restored.getNumSamples());
        assertArrayEquals(sf.getFrameGains(), restored.getFrameGains());
        assertEquals("Title", restored.title);
        assertEquals(SoundFile.CutMode.CUT_MODE_REMOVE_MIDDLE, restored.cutMode);
    }

    @Test
    public void rejectsMissingAndExtensionlessInput() throws Exception {
        File missing = new File(tmp.getRoot(), "missing.mp3");
        try {
            // A missing file must throw FileNotFoundException; a file without an extension makes
            // create return null instead.
            load(missing, 0);
            fail();
        } catch (FileNotFoundException expected) {
        }
        File bare = tmp.newFile("noextension");
        Files.write(bare.toPath(), Files.readAllBytes(source.toPath()));
        assertNull(load(bare, 0));
        SoundFile sf = load(source, 0);
        // Appending or overwriting from either of those files reports false.
        assertFalse(sf.appendFile(missing.getPath()));
        assertFalse(sf.appendFile(bare.getPath()));
        assertFalse(sf.overwriteFile(bare.getPath()));
    }

    @Test
    public void aFailedCacheWriteIsAWarning() throws Exception {
        // The cache's parent directories do not exist, so writing the cache fails, and create
        // reports this through the listener as STATUS_WARNING without throwing.
        SoundFile.create(source.getPath(), listener, tmp.getRoot() + "/no/such/dir/cache", "t", null, null, 0, context);
        assertFalse(warnings.isEmpty());
        assertEquals(SoundFile.ProgressListener.STATUS_WARNING, (int) warnings.get(0));
    }

    private SoundFile load(File file, int mode) throws Exception {
        // System.nanoTime makes each cache name unique, so loading the same source twice in one
        // test gives separate caches.
        String cache = tmp.getRoot() + "/" + file.getName() + "." + System.nanoTime() + ".tmp";
        return SoundFile.create(file.getPath(), listener, cache, "Title", "Artist", null, mode, context);
    }

    private static String cachePath(SoundFile sf) {
        // Reads the cacheFileName field directly; pcm and the byte comparisons open this file.
        return sf.cacheFileName;
    }

    private static short[] pcm(SoundFile sf) throws IOException {
        byte[] bytes = Files.readAllBytes(new File(cachePath(sf)).toPath());
        short[] samples = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    private static double rms(short[] s, int first, int step) {
        double sum = 0;
        for (int i = first; i < s.length; i += step) {
            sum += (double) s[i] * s[i];
        }
        // Divides by s.length / step, the count of every step-th sample; for a stereo array with
        // step 2 this is the number of frames.
        return Math.sqrt(sum / (s.length / step));
    }

    /** A 440 Hz tone of amplitude 20000 on the first channel for toneSeconds, other channel silent. */
    private File mp3(String name, int rate, int channels, double seconds, double toneSeconds) throws IOException {
        // n frames per channel. Only the first rate × toneSeconds frames get the tone on channel
        // 0, and every other sample stays 0.
        int n = (int) (rate * seconds);
        short[] pcm = new short[n * channels];
        for (int i = 0; i < rate * toneSeconds; i++) {
            pcm[i * channels] = (short) (20000 * Math.sin(2 * Math.PI * 440 * i / rate));
        }
        return encodeMp3(new File(tmp.getRoot(), name), pcm, rate, channels);
    }

    /** Encodes interleaved 16-bit samples into a 128 kbit/s CBR MP3 file through the AndroidLame stand-in. */
    public static File encodeMp3(File file, short[] pcm, int rate, int channels) throws IOException {
        // n is the frame count: the interleaved shorts divided by the channel count.
        int n = pcm.length / channels;
        LameBuilder builder = new LameBuilder().setInSampleRate(rate).setOutSampleRate(rate)
                .setOutChannels(channels).setOutBitrate(128).setVbrMode(LameBuilder.VbrMode.VBR_OFF);
        builder.setMode(channels == 1 ? LameBuilder.Mode.MONO : LameBuilder.Mode.STEREO);
        AndroidLame lame = builder.build();
        // Sized at 2 bytes per input short plus 7200 spare bytes, and reused for the flush.
        byte[] buf = new byte[pcm.length * 2 + 7200];
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Mono passes the same array as both channels to encode, and stereo passes the
            // interleaved array to encodeBufferInterLeaved.
            out.write(buf, 0, channels == 1 ? lame.encode(pcm, pcm, n, buf) : lame.encodeBufferInterLeaved(pcm, n, buf));
            // flush writes whatever the encoder still holds after the last encode call.
            out.write(buf, 0, lame.flush(buf));
        }
        lame.close();
        return file;
    }
}
