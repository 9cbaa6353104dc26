/*
 * Decodes an audio file into a cache of interleaved 16-bit PCM samples held in a SampleFile, edits
 * that cache, and encodes a chosen span of it back out. create uses the LAME decoder for names
 * ending in .mp3, falling back to the platform MediaExtractor and MediaCodec path, which other
 * files use directly; fromBundle reopens a cache kept by saveToBundle. Every load or edit ends in
 * computeFrameGains, which rebuilds the per-frame levels the getters expose. Appends, mixes, gain
 * changes and the remove-middle cut stage data in tempBuffer, a sibling file whose path adds
 * ".apd". saveAacWithCodec reads the encoder list that loadAacEncoders fills, so that call must
 * come first.
 */
package com.fennero.audiocutter.audio;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Bundle;

import com.fennero.audiocutter.AppLogger;
import com.fennero.audiocutter.FileUtils;
import com.naman14.androidlame.AndroidLame;
import com.naman14.androidlame.LameBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * SoundFile
 * describes an audio file,essentially an encapsulating wrapper for an audio decoder
 */
public class SoundFile {

    /**
     * Bundle keys shared by saveToBundle and restoreFromBundle. A restore only reads back what a
     * save wrote if both sides use the same key strings.
     */
    private static final String TITLE_KEY = "sound_file_title";
    private static final String ARTIST_KEY = "sound_file_artist";
    private static final String CACHE_FILE_NAME_KEY = "sound_file_cache_file_name";
    private static final String CHANNEL_COUNT_KEY = "sound_file_channel_count";
    private static final String SAMPLE_RATE_KEY = "sound_file_sample_rate";
    private static final String AVG_BITRATE_KEY = "sound_file_avg_br";

    /**
     * Set to true only when the first AAC encoder is found. If the device has none, the flag stays
     * false, aacEncoders stays null, and every later call scans the codec list again.
     */
    private static boolean codecListLoaded;
    /**
     * Names of matching encoders, kept in codec list order. saveAacWithCodec picks one with
     * get(enc_level), so that index must be below the list size.
     */
    private static List<String> aacEncoders;
    /**
     * May stay null. Every progress, warning and start call below checks it first.
     */
    private ProgressListener progressListener = null;
    private File file = null;
    private String extension;
    /**
     * Passed to AndroidLame.initializeDecoder by the mp3 load, append and overwrite paths.
     */
    Context context;
    String title;
    String artist;
    String album;
    String cacheFileName;
    /**
     * Format of the cached PCM. Byte offsets throughout are seconds × sampleRate × 2 × channels;
     * for example, 1.5 s at 44100 Hz stereo is 66150 × 4 = 264600 bytes.
     */
    private int sampleRate;
    private int channels;
    private int avgBitrate;
    /**
     * Count of sample frames per channel, that is, total 16-bit values divided by channels.
     * getDuration divides it by sampleRate.
     */
    private long numSamples;
    private long fileSize;
    /**
     * Parallel arrays of length frameCount, replaced on each computeFrameGains run. Sizes and
     * offsets are estimates from avgBitrate, not positions measured in the cache.
     */
    private int[] frameGains;
    private int[] frameSizes;
    private int[] frameOffsets;
    private int frameCount;
    private int samplesPerFrame;
    /**
     * Cache of decoded, interleaved 16-bit samples. The load, append, overwrite and gain code
     * reads and writes it; a save only reads it.
     */
    private SampleFile sourceBuffer;
    /**
     * Scratch file next to the cache, at its path plus ".apd". Every operation that uses it
     * deletes any earlier one first, and each save deletes it when done.
     */
    private SampleFile tempBuffer = null;
    /**
     * Format of the file being appended or mixed in. Compared with channels and sampleRate to
     * decide whether samples must be converted before they join the cache.
     */
    private int decodedChannels;
    private int decodedSampleRate;
    private long decodedNumSamples;
    /**
     * Selects whether a save writes the span between start and end (SAVE_MIDDLE) or everything
     * outside it (REMOVE_MIDDLE).
     */
    public CutMode cutMode;
    /**
     * Set by saveToBundle. releaseBuffers then only closes the cache file instead of deleting it,
     * so fromBundle can reopen it.
     */
    private boolean cacheSaved = false;

    /**
     * Creates a new cache file; the true flag to SampleFile is the one used wherever a fresh file
     * is wanted. samplesPerFrame starts at 1024 until computeFrameGains picks a size, and the cut
     * mode set here is replaced by create.
     */
    private SoundFile(final String cacheFileName, final String title, final String artist, final String album, final Context context) {

        sourceBuffer = new SampleFile(cacheFileName, true);

        samplesPerFrame = 1024;

        this.cacheFileName = cacheFileName;
        this.title = title;
        this.artist = artist;
        this.album = album;
        cutMode = CutMode.CUT_MODE_SAVE_MIDDLE;
        this.context = context;
    }

    /**
     * Collects the names of encoders whose name starts with "OMX." and which list the
     * "audio/mp4a-latm" (AAC) type. The break after a match means each codec name is added at most
     * once. Returns at once after a successful scan.
     */
    public static void loadAacEncoders() {
        if (codecListLoaded) {
            return;
        }

        final int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (!codecInfo.isEncoder()) {
                continue;
            }

            // Only names with this prefix are kept; other encoders are skipped even when they
            // support AAC.
            if (!codecInfo.getName().startsWith("OMX.")) {
                continue;
            }

            final String[] types = codecInfo.getSupportedTypes();
            for (final String type : types) {
                if (type.equalsIgnoreCase("audio/mp4a-latm")) {
                    if (aacEncoders == null) {
                        aacEncoders = new LinkedList<>();
                        codecListLoaded = true;
                    }

                    aacEncoders.add(codecInfo.getName());
                    break;
                }
            }
        }

    }

    /**
     * The test is case-sensitive and the listed extensions are lowercase, so "song.MP3" returns
     * false while "song.mp3" returns true.
     */
    public static boolean hasSupportedExtension(final String path) {

        final String[] extensions = getSupportedExtensions();

        for (int i = 0; i < extensions.length; i++) {
            final String extension = extensions[i];

            if (path.endsWith("." + extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decodes the first audio track of inputFile into outputSampleFile and returns the track's
     * format and size figures. Progress goes from 0 to progressRatio. Returns null when the
     * listener cancels, and throws InvalidInputException when the file has no audio track.
     */
    private static DecodeInfo decodeAudioTrack(final File inputFile, final SampleFile outputSampleFile, final ProgressListener progressListener, final float progressRatio) throws IOException, InvalidInputException {

        final DecodeInfo result = new DecodeInfo();

        // Load the sound file into a MediaExtractor instance.
        final MediaExtractor mTuneExtractor = new MediaExtractor();
        final String path = inputFile.getPath();
        // The extension is the text after the last dot. For a path with no dot, split returns the
        // whole path as its single element.
        final String[] splits = path.split("\\.");
        result.extension = splits[splits.length - 1];
        result.fileSize = inputFile.length();

        mTuneExtractor.setDataSource(inputFile.getPath());

        // Select the first audio track we find.
        int numTracks = mTuneExtractor.getTrackCount();
        MediaFormat audioMediaFormat = null;
        int audioTrackIndex = 0;
        // Leaves audioTrackIndex equal to numTracks only when no track's MIME type starts with
        // "audio/". That case is tested right after the loop.
        for (; audioTrackIndex < numTracks; audioTrackIndex++) {
            audioMediaFormat = mTuneExtractor.getTrackFormat(audioTrackIndex);
            if (audioMediaFormat.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                mTuneExtractor.selectTrack(audioTrackIndex);
                break;
            }
        }

        if (audioTrackIndex == numTracks) {
            mTuneExtractor.release();
            throw new InvalidInputException("No audio track found in " + inputFile);
        } else {
            result.channels = audioMediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            result.sampleRate = audioMediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);

            // A missing duration leaves dur at 0, so the estimates below come out 0 and no
            // check against them is made.
            long dur = 0;
            try {
                dur = audioMediaFormat.getLong(MediaFormat.KEY_DURATION);
            } catch (Exception e) {
            }

            // KEY_DURATION is in microseconds, so this gives seconds.
            float file_duration = (float) dur / 1000000;

            // Expected frames per channel from the container duration. Example: 44100 Hz for 10 s
            // gives 441000 frames; in stereo, the byte estimate on the next line is 441000 × 2 × 2
            // = 1764000.
            long inputSamplesEstimate = (long) (((float) result.sampleRate) * file_duration + 0.5f);  // est. number of input frames
            long inputBytesEstimate = inputSamplesEstimate * 2 * result.channels;   // est. number bytes encoded in input
            // Without this fallback, a zero estimate from a missing duration would make the
            // progress fraction below divide by zero.
            if (inputBytesEstimate <= 0) {
                inputBytesEstimate = 0x7FFFFFFF;  // upper bound 2^31
            }

            final MediaCodec mAudioCodec = MediaCodec.createDecoderByType(audioMediaFormat.getString(MediaFormat.KEY_MIME));
            mAudioCodec.configure(audioMediaFormat, null, null, 0);
            mAudioCodec.start();

            // Buffer arrays from the older MediaCodec API. The output array is fetched again
            // whenever the codec reports INFO_OUTPUT_BUFFERS_CHANGED.
            ByteBuffer[] codecInputBuffers = mAudioCodec.getInputBuffers();
            ByteBuffer[] codecOutputBuffers = mAudioCodec.getOutputBuffers();

            final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            boolean isInputEOF = false;
            boolean isOutputEOF = false;
            boolean decodingNow = false;

            // Stall tracking. noOutputCounter counts consecutive INFO_TRY_AGAIN_LATER results.
            // After more than five, timeoutPcmBytes records the bytes decoded so far. Any later
            // output resets all three values, so the stall figure survives only if no output
            // followed it.
            int noOutputCounter = 0;
            final int noOutputLimit = 5;
            boolean timeouted = false;
            long totalPcmBytes = 0;
            long timeoutPcmBytes = 0;

            byte[] pcm_data = null;
            int pcm_data_len = 0;

            // Each pass offers at most one input buffer and polls one output buffer, both with a
            // zero timeout. The loop therefore spins until the end-of-stream flag arrives or the
            // sample-count guard trips.
            while (!isOutputEOF) {
                final int inputBufferIndex = mAudioCodec.dequeueInputBuffer(0);

                if (!isInputEOF && inputBufferIndex >= 0) {

                    final ByteBuffer inputBuffer = codecInputBuffers[inputBufferIndex];
                    final int bytesRead = mTuneExtractor.readSampleData(inputBuffer, 0);

                    // decodingNow is false only while the first input buffer is handled. So only a
                    // 2-byte first AAC sample is skipped, by advancing the extractor without
                    // queueing its data.
                    if (!decodingNow && audioMediaFormat.getString(MediaFormat.KEY_MIME).equals(MediaFormat.MIMETYPE_AUDIO_AAC) && bytesRead == 2) {
                        // skip a two-byte first AAC sample
                        mTuneExtractor.advance();
                    } else if (bytesRead < 0) {
                        // An empty buffer carrying the end-of-stream flag tells the decoder no
                        // more input follows. isInputEOF stops further input.
                        mAudioCodec.queueInputBuffer(inputBufferIndex, 0, 0, -1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        isInputEOF = true;
                    } else {
                        final long presentationTimeUs = mTuneExtractor.getSampleTime();
                        mAudioCodec.queueInputBuffer(inputBufferIndex, 0, bytesRead, presentationTimeUs, 0);
                        mTuneExtractor.advance();
                    }

                    decodingNow = true;
                }

                final int outputBufferIndex = mAudioCodec.dequeueOutputBuffer(bufferInfo, 0);

                if (outputBufferIndex >= 0 && bufferInfo.size > 0) {
                    // pcm_data only grows, to the largest output buffer seen so far, and is reused
                    // for smaller ones.
                    if (pcm_data_len < bufferInfo.size) {
                        pcm_data_len = bufferInfo.size;
                        pcm_data = new byte[pcm_data_len];
                    }

                    codecOutputBuffers[outputBufferIndex].get(pcm_data, 0, bufferInfo.size);
                    codecOutputBuffers[outputBufferIndex].clear();

                    // A failed cache write does not stop decoding. It only sends STATUS_WARNING to
                    // the listener.
                    final boolean writeResult = outputSampleFile.writeBytes(pcm_data, 0, bufferInfo.size);
                    totalPcmBytes += bufferInfo.size;

                    if (!writeResult && (progressListener != null)) {
                        progressListener.warning(ProgressListener.STATUS_WARNING);
                    }

                    // Clamping keeps the reported fraction at or below progressRatio when the
                    // duration estimate is too low.
                    if (totalPcmBytes > inputBytesEstimate) {
                        totalPcmBytes = inputBytesEstimate;
                    }

                    if (progressListener != null) {
                        // Example: with progressRatio 0.8 and half the estimated bytes decoded,
                        // this reports 0.4. A false return releases the extractor and codec and
                        // returns null.
                        final boolean shouldContinue = progressListener.progress((float) totalPcmBytes / inputBytesEstimate * progressRatio);

                        if (!shouldContinue) {
                            mTuneExtractor.release();
                            mAudioCodec.stop();
                            mAudioCodec.release();
                            return null;
                        }
                    }

                    mAudioCodec.releaseOutputBuffer(outputBufferIndex, false);

                    // Output arrived, so any earlier stall is forgotten.
                    timeoutPcmBytes = -1;
                    noOutputCounter = 0;
                    timeouted = false;
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    codecOutputBuffers = mAudioCodec.getOutputBuffers();
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The decoder's reported output rate and channel count replace the container's
                    // values. The byte and frame estimates are then recomputed with the same
                    // formula as before decoding.
                    MediaFormat oformat = mAudioCodec.getOutputFormat();
                    int new_sample_rate = result.sampleRate;
                    int new_channel_count = result.channels;
                    if (oformat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                        new_sample_rate = oformat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    }
                    if (oformat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                        new_channel_count = oformat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    }
                    if ((new_sample_rate != result.sampleRate) || (new_channel_count != result.channels)) {
                        result.sampleRate = new_sample_rate;
                        result.channels = new_channel_count;

                        inputSamplesEstimate = (long) (((float) result.sampleRate) * file_duration + 0.5f);  // est. number of input frames
                        inputBytesEstimate = inputSamplesEstimate * 2 * result.channels;   // est. number bytes encoded in input
                        if (inputBytesEstimate <= 0) {
                            inputBytesEstimate = 0x7FFFFFFF;  // upper bound 2^31
                        }
                    }
                } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // After six empty polls in a row, the bytes decoded so far become the stall
                    // figure used after the loop.
                    noOutputCounter++;
                    if (noOutputCounter > noOutputLimit) {
                        timeoutPcmBytes = totalPcmBytes;
                        timeouted = true;
                    }
                }

                // Stop at the end of stream
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // The end-of-stream flag is read from bufferInfo as last filled by
                    // dequeueOutputBuffer. The next test stops decoding once the cache holds more
                    // than 16 times the expected frames, and it runs only when a duration was
                    // known.
                    isOutputEOF = true;
                } else if (inputSamplesEstimate > 0 && outputSampleFile.lengthInSamples() / result.channels > 16 * inputSamplesEstimate) {
                    // far more samples than expected, stop decoding
                    isOutputEOF = true;
                }
            }

            long lengthInSamples = outputSampleFile.lengthInSamples();
            // Example: 882000 cached 16-bit values in stereo give 441000 frames.
            result.numSamples = (int) (lengthInSamples / result.channels);

            // After a stall, the expected frame count becomes the bytes decoded before it divided
            // by 2 × channels. The ratio test below then compares against that figure.
            if (timeouted && timeoutPcmBytes > 0) {
                inputSamplesEstimate = timeoutPcmBytes / (2 * result.channels);
            }

            try {
                // KEY_BIT_RATE is in bits per second and is stored here in kbps. An absent key
                // throws, and that is caught as 0.
                result.bitrate = audioMediaFormat.getInteger(MediaFormat.KEY_BIT_RATE) / 1000;
            } catch (Exception e) {
                result.bitrate = 0;
            }

            if (result.bitrate <= 0) {
                // Fallback: the file's bits divided by its duration in seconds, in kbps. Example:
                // 1000000 bytes, 44100 Hz and 441000 frames give 8000000 × 44100 / 441000 / 1000 =
                // 800. This is long division, so a numSamples of 0 throws ArithmeticException.
                result.bitrate = (int) ((result.fileSize * 8 * (long) result.sampleRate) / result.numSamples / 1000);
            }

            // calc possible number of channels and possible sample rate...
            double check_f = inputSamplesEstimate > 0 ? (double) result.numSamples / (double) inputSamplesEstimate : 1;

            // Within 10% the counts agree. More than two channels are then relabelled as stereo by
            // scaling the rate and frame count by channels / 2; for example, 6 channels at 48000
            // Hz become 144000 Hz with three times the frames. Only these figures change; the
            // cached samples stay as written.
            if ((check_f > 0.9f) && (check_f < 1.1f)) {

                if ((result.channels > 2)) {
                    // divide samples count to get Stereo sample Count
                    result.sampleRate = (int) ((long) result.sampleRate * (long) result.channels / 2);
                    result.numSamples = (result.numSamples * (long) result.channels / 2);
                    result.channels = 2;
                }
            } else {
                // About twice the expected frames from a mono track above 22050 Hz is read as
                // stereo. The frame count is recomputed from the cache length with two channels.
                if ((result.sampleRate > 22050) && (check_f > 1.9f) && (check_f < 2.1f) && (result.channels == 1)) {
                    result.channels = 2;
                    result.numSamples = (int) (outputSampleFile.lengthInSamples() / result.channels);
                } else {
                    // Otherwise the rate is scaled by the ratio and snapped to the nearest rate in
                    // freq_list. A tie keeps the earlier entry because the test is strictly less.
                    // Example: 44100 with a ratio of 0.5 gives 22050, index 3.
                    double sample_rate = result.sampleRate * check_f;

                    int[] freq_list = {8000, 11025, 16000, 22050, 24000, 32000, 44100, 48000};
                    int best_freq_ind = 0;
                    int best_freq_diff = 0;

                    for (int xf = 0; xf < freq_list.length; xf++) {
                        if (xf == 0) {
                            best_freq_diff = Math.abs(((int) sample_rate) - freq_list[xf]);
                        } else {
                            int freq_diff = Math.abs(((int) sample_rate) - freq_list[xf]);

                            if (freq_diff < best_freq_diff) {

                                best_freq_ind = xf;
                                best_freq_diff = freq_diff;

                            }
                        }
                    }

                    sample_rate = freq_list[best_freq_ind];
                    result.sampleRate = (int) sample_rate;
                }

            }

            // Reached only after the loop ends normally. The cancel path has already released
            // these objects.
            mTuneExtractor.release();
            mAudioCodec.stop();
            mAudioCodec.release();

        }
        return result;
    }

    /**
     * Decodes an mp3 with LAME straight into sourceBuffer and fills the format fields. A failure
     * while opening or configuring the decoder, or a negative frame result, hands the file to
     * loadWithDecoder instead. If the FileInputStream itself fails, mp3_input_stream is null; the
     * close call then throws and the inner catch absorbs it.
     */
    private void loadMp3(final File inputFile) throws IOException, InvalidInputException {

        file = inputFile;
        extension = "mp3";
        fileSize = (int) inputFile.length();

        InputStream mp3_input_stream = null;

        int count = 0;

        try {
            mp3_input_stream = new FileInputStream(inputFile);

            int init_res = AndroidLame.initializeDecoder(context);
            if (init_res != 0) {
                throw new IOException("Lame decoder initialize error");
            }
            init_res = AndroidLame.configureDecoder(mp3_input_stream);
            if (init_res != 0) {
                throw new IOException("Lame decoder configure error");
            }
        } catch (Throwable lameError) {
            try {
                mp3_input_stream.close();
                AndroidLame.closeDecoder();
            } catch (Throwable lame_error) {
            }

            loadWithDecoder(inputFile);
            return;
        }

        // MPEG audio frames hold at most 1152 samples per channel. l_and_r holds one interleaved
        // stereo frame, and bytes holds it as 16-bit values (1152 × 2 × 2 = 4608).
        short[] pcm_data_l = new short[1152];
        short[] pcm_data_r = new short[1152];
        short[] l_and_r = new short[2304];
        byte[] bytes = new byte[4608];

        // Used only as the progress denominator. A non-positive count is replaced so the
        // percentage division cannot divide by zero.
        long mp3fileSamplesCount = AndroidLame.getNSamp();

        if (mp3fileSamplesCount <= 0) {
            mp3fileSamplesCount = 0x7FFFFFFF;  // upper bound 2^31
        }

        long totalRead = 0;
        int loc_percent = 0;
        int currentPercent;

        channels = AndroidLame.getDecoderChannels();
        sampleRate = AndroidLame.getDecoderSampleRate();

        // For VBR files the decoder bitrate is not used. avgBitrate stays 0 until the size-based
        // estimate after decoding.
        if (AndroidLame.isVbr()) {
            avgBitrate = 0;
        } else {
            avgBitrate = AndroidLame.getDecoderBitrate();
        }

        // Provisional value from the decoder. It is replaced by the measured cache length once
        // decoding ends.
        numSamples = AndroidLame.getNSamp();

        while (true) {
            // count is the samples per channel decoded from one frame. Zero ends the loop, and a
            // negative value means a decode error.
            count = AndroidLame.decodeFrame(mp3_input_stream, pcm_data_l, pcm_data_r);
            if (count < 0) {
                // the lame decoder failed, use the platform decoder instead, from an empty cache
                try {
                    mp3_input_stream.close();
                    AndroidLame.closeDecoder();
                } catch (Throwable lame_error) {
                }

                // The cache is deleted and recreated so the platform decoder starts from an empty
                // file rather than after the partial LAME output.
                sourceBuffer.deleteFile();
                sourceBuffer = new SampleFile(cacheFileName, true);
                loadWithDecoder(inputFile);
                return;
            }
            if (count == 0) {
                break;
            }

            totalRead += count;

            boolean writeResult = true;

            // Mono takes only the right-channel buffer and writes count × 2 bytes. Stereo
            // interleaves left and right into count × 2 values, which is count × 4 bytes.
            if (channels == 1) {
                AndroidLame.shortsToBytes(pcm_data_r, bytes, count);
                writeResult = sourceBuffer.writeBytes(bytes, 0, count * 2);
            } else {
                AndroidLame.interleave(pcm_data_l, pcm_data_r, l_and_r, count);
                AndroidLame.shortsToBytes(l_and_r, bytes, count * 2);
                writeResult = sourceBuffer.writeBytes(bytes, 0, count * 4);
            }

            if (!writeResult && (progressListener != null)) {
                progressListener.warning(ProgressListener.STATUS_WARNING);
            }

            // Whole percent of the expected samples, capped at 100. The listener only hears about
            // increases, scaled to 0–0.8; computeFrameGains reports the last 80–100.
            currentPercent = (int) ((totalRead * 100) / mp3fileSamplesCount);

            if (currentPercent > 100) {
                currentPercent = 100;
            }

            if (currentPercent > loc_percent) {

                if (progressListener != null) {
                    // A cancel closes the decoder and returns without computing frame gains.
                    // numSamples keeps the decoder's provisional value.
                    boolean continueLoading = progressListener.progress(0.8f * currentPercent / 100.0f);
                    if (!continueLoading) {
                        try {
                            mp3_input_stream.close();
                            AndroidLame.closeDecoder();

                        } catch (Throwable lame_error) {

                        }
                        return;
                    }
                }

                loc_percent = currentPercent;
            }

        }  // end while ...

        mp3_input_stream.close();
        AndroidLame.closeDecoder();

        numSamples = (int) (sourceBuffer.lengthInSamples() / channels);
        // Only a constant-bitrate file with no decoder bitrate reaches here. Its bitrate is read
        // from track 0's format, and any exception there leaves 0.
        if (avgBitrate <= 0 && !AndroidLame.isVbr()) {
            // bitrate not known from the decoder, ask MediaExtractor
            try {
                final MediaExtractor extractor;
                extractor = new MediaExtractor();
                extractor.setDataSource(file.getAbsolutePath());
                final int index = 0;
                final MediaFormat format = extractor.getTrackFormat(index);
                extractor.release();
                int bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);
                avgBitrate = bitrate / 1000;
            } catch (Exception e) {
                avgBitrate = 0;
            }
        }

        if (avgBitrate <= 0) {
            // Size-based estimate, halved for stereo. Example: 1000000 bytes at 44100 Hz over
            // 441000 frames gives 8000000 × 0.1 / 1000 = 800, or 400 for stereo.
            avgBitrate = (int) (fileSize * 8 * ((float) sampleRate / numSamples) / 1000);
            if (channels == 2) {
                avgBitrate /= 2;
            }
        }
        // Any failure while computing levels is printed and swallowed, so the file stays loaded.
        try {
            computeFrameGains();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends an mp3 to the end of the cache. LAME first decodes it into tempBuffer (progress
     * 0–0.6). The samples are then converted to the cache's rate and channel count and written
     * after the existing data (0.6–0.8). Finally numSamples and the frame gains are recomputed.
     * Decoder failures hand the file to appendOther.
     */
    private void appendMp3(final File inputFile) throws IOException, InvalidInputException {

        if (tempBuffer != null) {
            tempBuffer.deleteFile();
            tempBuffer = null;
        }

        tempBuffer = new SampleFile(sourceBuffer.getPath() + ".apd", true);

        InputStream mp3_input_stream = null;
        int readed = 0;

        try {
            mp3_input_stream = new FileInputStream(inputFile);
            int init_res = AndroidLame.initializeDecoder(context);
            if (init_res != 0) {
                throw new IOException("Lame decoder initialize error");
            }

            init_res = AndroidLame.configureDecoder(mp3_input_stream);
            if (init_res != 0) {
                throw new IOException("Lame decoder configure error");
            }
        } catch (Throwable error) {
            try {
                mp3_input_stream.close();
                AndroidLame.closeDecoder();
            } catch (Throwable e) {

            }
            appendOther(inputFile);
            return;
        }

        short[] pcm_data_l = new short[1152];
        short[] pcm_data_r = new short[1152];
        short[] l_and_r = new short[2304];

        long mp3fileSamplesCount = AndroidLame.getNSamp();
        if (mp3fileSamplesCount <= 0) {
            mp3fileSamplesCount = 0x7FFFFFFF;  // upper bound 2^31
        }

        decodedChannels = AndroidLame.getDecoderChannels();
        decodedSampleRate = AndroidLame.getDecoderSampleRate();
        decodedNumSamples = AndroidLame.getNSamp();
        long overallReaded = 0;
        int loc_percent = 0;
        int currentPercent = 0;

        // Holds one decoded stereo frame (1152 × 2 values × 2 bytes). Little-endian order matches
        // the low-byte-first layout that scaleSample reads.
        ByteBuffer byteBuffer = ByteBuffer.allocate(4608);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        while (true) {
            readed = AndroidLame.decodeFrame(mp3_input_stream, pcm_data_l, pcm_data_r);
            if (readed < 0) {
                // the lame decoder failed, use the platform decoder instead
                try {
                    mp3_input_stream.close();
                    AndroidLame.closeDecoder();
                } catch (Throwable e) {

                }
                appendOther(inputFile);
                return;
            }

            if (readed == 0) {
                break;
            }

            overallReaded += readed;
            byteBuffer.clear();

            boolean writeResult;
            if (decodedChannels == 1) {
                // clear() resets the position, so the short view writes from byte 0 of the backing
                // array on each pass.
                byteBuffer.asShortBuffer().put(pcm_data_r, 0, readed);
                writeResult = tempBuffer.writeBytes(byteBuffer.array(), 0, readed * 2);
            } else {
                AndroidLame.interleave(pcm_data_l, pcm_data_r, l_and_r, readed);
                byteBuffer.asShortBuffer().put(l_and_r, 0, readed * 2);
                writeResult = tempBuffer.writeBytes(byteBuffer.array(), 0, readed * 4);
            }

            if (!writeResult && (progressListener != null)) {
                progressListener.warning(ProgressListener.STATUS_WARNING);
            }

            currentPercent = (int) ((overallReaded * 100) / mp3fileSamplesCount);

            if (currentPercent > 100) {
                currentPercent = 100;
            }

            if (currentPercent > loc_percent) {
                if (progressListener != null) {
                    boolean continueLoading = progressListener.progress(0.6f * currentPercent / 100.0f);
                    if (!continueLoading) {
                        try {
                            mp3_input_stream.close();
                            AndroidLame.closeDecoder();

                        } catch (Throwable e) {

                        }
                        return;
                    }
                }
                loc_percent = currentPercent;
            }

        }

        mp3_input_stream.close();
        AndroidLame.closeDecoder();
        long tempbuflen = tempBuffer.lengthInBytes();
        // Nothing decoded means the cache is left untouched and frame gains are not recomputed.
        if (tempbuflen <= 0) {
            return;
        }

        if (progressListener != null) {
            // Signals the start of the convert-and-append phase.
            progressListener.start();
        }

        tempBuffer.rewind();
        // Converted data is written after the existing samples.
        sourceBuffer.seekToEnd();

        // Both buffers hold one second of audio: decode_buf in the appended file's format,
        // conv_buf in the cache's format. One full decode_buf therefore maps onto one full
        // conv_buf.
        int decode_buf_size = decodedChannels * decodedSampleRate;
        short[] decode_buf = new short[decode_buf_size];
        int decoded_read = tempBuffer.readShorts(decode_buf);

        int buffsize = channels * sampleRate;
        short[] conv_buf = new short[buffsize];

        // Samples are copied unchanged only when both rate and channel count match.
        boolean convertSampleRateOrChannels = (channels != decodedChannels) || (sampleRate != decodedSampleRate);

        while (decoded_read > 0) {
            ShortBuffer converted = null;

            if (convertSampleRateOrChannels) {
                int data_wr = 0;
                int src_idx = 0;

                // Nearest-sample conversion: output value ns takes source value ns ×
                // (decodedSampleRate × decodedChannels) / (sampleRate × channels), rounded down.
                // Example: 22050 Hz mono into 44100 Hz stereo gives a factor of 1/4, so outputs
                // 0–3 take source 0 and outputs 4–7 take source 1. Each mono sample thus fills
                // both channels of two output frames.
                for (int ns = 0; ns < conv_buf.length; ns++) {
                    long pos_in_dec_buffer = (((long) ns * (long) decodedSampleRate)) * decodedChannels / (sampleRate * channels);
                    src_idx = (int) pos_in_dec_buffer;

                    // Stereo to stereo: the source index is moved to the same parity as ns, so
                    // left stays left. An index of −1 becomes 1. Stereo to mono: odd indexes drop
                    // to the even (left) value.
                    if (decodedChannels == 2) {
                        if (channels == 2) {
                            if (ns % 2 != src_idx % 2) {
                                src_idx--;
                                if (src_idx < 0) {
                                    src_idx += 2;
                                }
                            }
                        } else {
                            if (src_idx % 2 != 0) {
                                src_idx--;
                            }
                        }
                    }

                    // Stops at the end of valid decoded data. data_wr then counts the converted
                    // values actually filled.
                    if (src_idx >= decoded_read) {
                        break;
                    }

                    conv_buf[ns] = decode_buf[src_idx];
                    data_wr++;
                }
                converted = ShortBuffer.wrap(conv_buf, 0, data_wr);
            } else {
                // No conversion: the decoded values are used as read.
                converted = ShortBuffer.wrap(decode_buf, 0, decoded_read);
            }

            // The values are serialised little-endian before the cache write. The write's return
            // value is not checked on this path.
            ByteBuffer tempByteBuffer = ByteBuffer.allocate(converted.limit() * 2);
            tempByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            tempByteBuffer.asShortBuffer().put(converted.array(), 0, converted.limit());

            sourceBuffer.writeBytes(tempByteBuffer.array(), 0, tempByteBuffer.array().length);

            // The next chunk is read before progress is reported, so positionInBytes reflects the
            // data already consumed.
            decoded_read = tempBuffer.readShorts(decode_buf);

            if (progressListener != null) {
                // Example: halfway through tempBuffer this reports 0.6 + 0.1 = 0.7.
                double loc_progress = 0.2 * (float) tempBuffer.positionInBytes() / (float) tempBuffer.lengthInBytes();
                boolean shouldContinue = progressListener.progress(0.6 + loc_progress);
                if (!shouldContinue) {
                    // A cancel keeps whatever was already appended. numSamples and the frame gains
                    // are not recomputed.
                    sourceBuffer.rewind();
                    return;
                }
            }
        }  // end while

        // Counts every value in the cache, so the appended audio is included.
        numSamples = (int) (sourceBuffer.lengthInSamples() / channels);
        computeFrameGains();
    }

    /**
     * Mixes an mp3 into the cache from its first sample instead of appending. The decode phase
     * matches appendMp3. Each converted value is then combined with the existing one by mixSamples
     * and written back in place. Mixing stops at the end of the existing cache, so a longer input
     * is cut there.
     */
    private void overwriteMp3(final File inputFile) throws IOException, InvalidInputException {
        if (tempBuffer != null) {
            tempBuffer.deleteFile();
            tempBuffer = null;
        }

        tempBuffer = new SampleFile(sourceBuffer.getPath() + ".apd", true);

        InputStream mp3_input_stream = null;
        int readed = 0;

        try {
            mp3_input_stream = new FileInputStream(inputFile);

            int init_res = AndroidLame.initializeDecoder(context);
            if (init_res != 0) {
                throw new IOException("Lame decoder initialize error");
            }

            init_res = AndroidLame.configureDecoder(mp3_input_stream);
            if (init_res != 0) {
                throw new IOException("Lame decoder configure error");
            }
        } catch (Throwable error) {
            try {
                mp3_input_stream.close();
                AndroidLame.closeDecoder();
            } catch (Throwable e) {

            }
            overwriteOther(inputFile);
            return;
        }

        short[] pcm_data_l = new short[1152];
        short[] pcm_data_r = new short[1152];
        short[] l_and_r = new short[2304];

        long mp3fileSamplesCount = AndroidLame.getNSamp();
        if (mp3fileSamplesCount <= 0) {
            mp3fileSamplesCount = 0x7FFFFFFF;  // upper bound 2^31
        }

        decodedChannels = AndroidLame.getDecoderChannels();
        decodedSampleRate = AndroidLame.getDecoderSampleRate();
        decodedNumSamples = AndroidLame.getNSamp();
        long overallReaded = 0;
        int loc_percent = 0;
        int currentPercent = 0;

        ByteBuffer byteBuffer = ByteBuffer.allocate(4608);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        while (true) {
            readed = AndroidLame.decodeFrame(mp3_input_stream, pcm_data_l, pcm_data_r);
            if (readed < 0) {
                // the lame decoder failed, use the platform decoder instead
                try {
                    mp3_input_stream.close();
                    AndroidLame.closeDecoder();
                } catch (Throwable e) {

                }
                overwriteOther(inputFile);
                return;
            }

            if (readed == 0) {
                break;
            }

            overallReaded += readed;
            byteBuffer.clear();

            boolean writeResult;
            if (decodedChannels == 1) {
                byteBuffer.asShortBuffer().put(pcm_data_r, 0, readed);
                writeResult = tempBuffer.writeBytes(byteBuffer.array(), 0, readed * 2);
            } else {
                AndroidLame.interleave(pcm_data_l, pcm_data_r, l_and_r, readed);
                byteBuffer.asShortBuffer().put(l_and_r, 0, readed * 2);
                writeResult = tempBuffer.writeBytes(byteBuffer.array(), 0, readed * 4);
            }

            if (!writeResult && (progressListener != null)) {
                progressListener.warning(ProgressListener.STATUS_WARNING);
            }

            currentPercent = (int) ((overallReaded * 100) / mp3fileSamplesCount);

            if (currentPercent > 100) {
                currentPercent = 100;
            }

            if (currentPercent > loc_percent) {
                if (progressListener != null) {
                    boolean continueLoading = progressListener.progress(0.6f * currentPercent / 100.0f);
                    if (!continueLoading) {
                        try {
                            mp3_input_stream.close();
                            AndroidLame.closeDecoder();

                        } catch (Throwable e) {

                        }
                        return;
                    }
                }

                loc_percent = currentPercent;
            }
        }

        mp3_input_stream.close();
        AndroidLame.closeDecoder();
        long tempbuflen = tempBuffer.lengthInBytes();
        if (tempbuflen <= 0) {
            return;
        }

        if (progressListener != null) {
            progressListener.start();
        }

        tempBuffer.rewind();
        // Mixing starts at the first cached sample.
        sourceBuffer.rewind();

        int decode_buf_size = decodedChannels * decodedSampleRate;
        short[] decode_buf = new short[decode_buf_size];
        int decoded_read = tempBuffer.readShorts(decode_buf);

        int buffsize = channels * sampleRate;
        short[] conv_buf = new short[buffsize];

        // One second of existing cache audio, read, mixed and rewritten per pass.
        short[] src_tmp_buf = new short[channels * sampleRate];

        boolean convertSampleRateOrChannels = (channels != decodedChannels) || (sampleRate != decodedSampleRate);

        while (decoded_read > 0) {
            ShortBuffer converted = null;

            if (convertSampleRateOrChannels) {
                int data_wr = 0;
                int src_idx = 0;

                for (int ns = 0; ns < conv_buf.length; ns++) {
                    long pos_in_dec_buffer = (((long) ns * (long) decodedSampleRate)) * decodedChannels / (sampleRate * channels);
                    src_idx = (int) pos_in_dec_buffer;

                    if (decodedChannels == 2) {
                        if (channels == 2) {
                            if (ns % 2 != src_idx % 2) {
                                src_idx--;
                                if (src_idx < 0) {
                                    src_idx += 2;
                                }
                            }
                        } else {
                            if (src_idx % 2 != 0) {
                                src_idx--;
                            }
                        }
                    }

                    if (src_idx >= decoded_read) {
                        break;
                    }

                    conv_buf[ns] = decode_buf[src_idx];
                    data_wr++;
                }
                converted = ShortBuffer.wrap(conv_buf, 0, data_wr);
            } else {
                converted = ShortBuffer.wrap(decode_buf, 0, decoded_read);
            }

            // Reads the next stretch of existing audio, then seeks back so the write below
            // overwrites exactly those bytes. A read of zero or less means the cache has ended,
            // and mixing stops there.
            long srcFilePos = sourceBuffer.getFilePointer();
            int src_read = sourceBuffer.readShorts(src_tmp_buf);
            if (src_read <= 0) {
                break;
            }

            sourceBuffer.seekBytes(srcFilePos);

            int max_conv_size = converted.limit();
            // Only as many values as both buffers hold are mixed. When converted is shorter, only
            // that prefix is rewritten; the next pass reads on from after it, so both streams stay
            // aligned.
            if (src_read > max_conv_size) {
                src_read = max_conv_size;
            }

            for (int ns = 0; ns < src_read; ns++) {
                // get() advances the converted buffer's position, pairing each input value with
                // the next cached one.
                short sb_sam = converted.get();
                short old_s = src_tmp_buf[ns];
                short s_sum = mixSamples(old_s, sb_sam);
                src_tmp_buf[ns] = s_sum;
            }

            ByteBuffer tempByteBuffer = ByteBuffer.allocate(src_read * 2);
            tempByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            tempByteBuffer.asShortBuffer().put(src_tmp_buf, 0, src_read);
            sourceBuffer.writeBytes(tempByteBuffer.array(), 0, tempByteBuffer.array().length);
            decoded_read = tempBuffer.readShorts(decode_buf);

            if (progressListener != null) {
                double loc_progress = 0.2 * (float) tempBuffer.positionInBytes() / (float) tempBuffer.lengthInBytes();
                boolean shouldContinue = progressListener.progress(0.6 + loc_progress);
                if (!shouldContinue) {
                    sourceBuffer.rewind();
                    return;
                }
            }
        }  // end while

        numSamples = (int) (sourceBuffer.lengthInSamples() / channels);
        computeFrameGains();
    }

    /**
     * Builds tempBuffer from the cache bytes before start and after end, leaving out the middle.
     * Byte offsets are seconds × sampleRate rounded down, times 2 × channels, so they fall on
     * whole sample frames. Progress runs from 0 to 0.2.
     */
    private void removeMiddleToTemp(final double startTime, final double endTime) {

        if (tempBuffer != null) {
            tempBuffer.deleteFile();
        }

        tempBuffer = new SampleFile(sourceBuffer.getPath() + ".apd", true);

        long start = (long) (startTime * sampleRate) * 2 * channels;
        if( start < 0 ) {
            start = 0;
        }

        if (start % 2 == 1) {
            start += 1;
        }
        long end = (long) (endTime * sampleRate) * 2 * channels;

        if (end % 2 == 1) {
            end += 1;
        }

        // Pulls end to at most length − 1 in steps of two. Example: a length of 1000 and an end of
        // 1200 give 998, so the final two bytes are still copied.
        while (end > sourceBuffer.lengthInBytes() - 1) {
            end -= 2;
        }

        // Expected output size, used only for progress. It is floored at 4 so the division below
        // cannot be by zero.
        long newSize = sourceBuffer.lengthInBytes() + start - end;
        if (newSize <= 0) {
            newSize = 4;
        }

        sourceBuffer.rewind();
        int bufferSize = 8192;
        byte[] buf = new byte[bufferSize];
        long position = 0;
        int numRead = 0;
        int curPercent = 0;
        int loc_per = 0;

        long pos_diff;

        while (position < start) {
            pos_diff = start - position;
            if (pos_diff < bufferSize) {
                numRead = sourceBuffer.readByteRange(buf, 0, (int) pos_diff);
            } else {
                numRead = sourceBuffer.readBytes(buf);
            }

            if (numRead <= 0) {
                break;
            }

            tempBuffer.writeBytes(buf, 0, numRead);
            position += numRead;
            // Scales the bytes written to 0–20. Example: 5000 of 10000 bytes gives 10, reported as
            // 0.10.
            loc_per = (int) ((position * 20) / newSize);

            if (curPercent != loc_per) {
                curPercent = loc_per;
                if (progressListener != null) {

                    double dispPer = curPercent / 100.0f;
                    progressListener.progress(dispPer);
                }
            }
        }  // end while...

        // Skips the removed middle by jumping to its end.
        sourceBuffer.seekBytes(end);
        pos_diff = sourceBuffer.lengthInBytes();

        while (end < pos_diff) {
            long left = pos_diff - end;
            if (left < bufferSize) {
                numRead = sourceBuffer.readByteRange(buf, 0, (int) left);
            } else {
                numRead = sourceBuffer.readBytes(buf);
            }

            if (numRead > 0) {
                tempBuffer.writeBytes(buf, 0, numRead);
            }

            position += numRead;
            end += numRead;
            loc_per = (int) ((position * 20) / newSize);

            if (curPercent != loc_per) {
                curPercent = loc_per;
                if (progressListener != null) {
                    double dispPer = curPercent / 100.0f;
                    progressListener.progress(dispPer);
                }
            }
        }

        // Both files are rewound for the save that follows, which reads tempBuffer from its start.
        sourceBuffer.rewind();
        tempBuffer.rewind();
    }

    private void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Caps a count of 16-bit values at the total stored in sf. It compares against the whole file,
     * not what lies after a start offset.
     */
    private long clampToLength(long data, final SampleFile sf) {
        if (data > sf.lengthInSamples()) {
            data = sf.lengthInSamples();
        }
        return data;
    }

    /**
     * Platform-decoder load into sourceBuffer, taking progress 0–0.8. On a cancel,
     * decodeAudioTrack returns null and the format fields are left as they were.
     */
    private void loadWithDecoder(final File inputFile) throws IOException, InvalidInputException {

        DecodeInfo decodeInfo = decodeAudioTrack(
                inputFile,
                sourceBuffer,
                progressListener,
                0.8f);

        if (decodeInfo != null) {
            file = inputFile;
            fileSize = decodeInfo.fileSize;
            extension = decodeInfo.extension;
            channels = decodeInfo.channels;
            sampleRate = decodeInfo.sampleRate;
            numSamples = decodeInfo.numSamples;
            avgBitrate = decodeInfo.bitrate;

            computeFrameGains();
        }
    }

    /**
     * Same as appendMp3, but the input is decoded by decodeAudioTrack into tempBuffer with
     * progress 0–0.6.
     */
    private void appendOther(final File inputFile) throws IOException, InvalidInputException {

        if (tempBuffer != null) {
            tempBuffer.deleteFile();
            tempBuffer = null;
        }

        tempBuffer = new SampleFile(sourceBuffer.getPath() + ".apd", true);

        DecodeInfo decodeInfo = decodeAudioTrack(
                inputFile,
                tempBuffer,
                progressListener,
                0.6f);

        // A null result means the user cancelled during decoding, and the cache is left as it was.
        if (decodeInfo != null) {
            decodedChannels = decodeInfo.channels;
            decodedSampleRate = decodeInfo.sampleRate;
            decodedNumSamples = decodeInfo.numSamples;

            long tempbuflen = tempBuffer.lengthInBytes();
            if (tempbuflen <= 0) {
                return;
            }

            if (progressListener != null) {
                progressListener.start();
            }

            tempBuffer.rewind();
            sourceBuffer.seekToEnd();

            int decode_buf_size = decodedChannels * decodedSampleRate;
            short[] decode_buf = new short[decode_buf_size];
            int decoded_read = tempBuffer.readShorts(decode_buf);

            int buffsize = channels * sampleRate;
            short[] conv_buf = new short[buffsize];

            boolean convertSampleRateOrChannels = (channels != decodedChannels) || (sampleRate != decodedSampleRate);

            while (decoded_read > 0) {
                ShortBuffer converted = null;

                if (convertSampleRateOrChannels) {
                    int data_wr = 0;
                    int src_idx = 0;

                    for (int ns = 0; ns < conv_buf.length; ns++) {
                        long pos_in_dec_buffer = (((long) ns * (long) decodedSampleRate)) * decodedChannels / (sampleRate * channels);
                        src_idx = (int) pos_in_dec_buffer;

                        if (decodedChannels == 2) {
                            if (channels == 2) {
                                if (ns % 2 != src_idx % 2) {
                                    src_idx--;
                                    if (src_idx < 0) {
                                        src_idx += 2;
                                    }
                                }
                            } else {
                                if (src_idx % 2 != 0) {
                                    src_idx--;
                                }
                            }
                        }

                        if (src_idx >= decoded_read) {
                            break;
                        }

                        conv_buf[ns] = decode_buf[src_idx];
                        data_wr++;
                    }
                    converted = ShortBuffer.wrap(conv_buf, 0, data_wr);
                } else {
                    converted = ShortBuffer.wrap(decode_buf, 0, decoded_read);
                }

                ByteBuffer tempByteBuffer = ByteBuffer.allocate(converted.limit() * 2);
                tempByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                tempByteBuffer.asShortBuffer().put(converted.array(), 0, converted.limit());

                sourceBuffer.writeBytes(tempByteBuffer.array(), 0, tempByteBuffer.array().length);

                decoded_read = tempBuffer.readShorts(decode_buf);

                if (progressListener != null) {
                    double loc_progress = 0.2 * (float) tempBuffer.positionInBytes() / (float) tempBuffer.lengthInBytes();
                    boolean shouldContinue = progressListener.progress(0.6 + loc_progress);
                    if (!shouldContinue) {
                        sourceBuffer.rewind();
                        return;
                    }
                }
            }  // end while

            numSamples = (int) (sourceBuffer.lengthInSamples() / channels);
            AppLogger.logDebug("numsamples=" + numSamples);
            computeFrameGains();
        }
    }

    /**
     * Same as overwriteMp3, but decodes through decodeAudioTrack, mixing the input into the cache
     * from its start and stopping where the cache ends.
     */
    private void overwriteOther(final File inputFile) throws IOException, InvalidInputException {

        if (tempBuffer != null) {
            tempBuffer.deleteFile();
            tempBuffer = null;
        }

        tempBuffer = new SampleFile(sourceBuffer.getPath() + ".apd", true);

        DecodeInfo decodeInfo = decodeAudioTrack(
                inputFile,
                tempBuffer,
                progressListener,
                0.6f);

        if (decodeInfo != null) {
            decodedChannels = decodeInfo.channels;
            decodedSampleRate = decodeInfo.sampleRate;
            decodedNumSamples = decodeInfo.numSamples;

            long tempbuflen = tempBuffer.lengthInBytes();
            if (tempbuflen <= 0) {
                return;
            }

            if (progressListener != null) {
                progressListener.start();
            }

            tempBuffer.rewind();
            sourceBuffer.rewind();

            int decode_buf_size = decodedChannels * decodedSampleRate;
            short[] decode_buf = new short[decode_buf_size];
            int decoded_read = tempBuffer.readShorts(decode_buf);

            int buffsize = channels * sampleRate;
            short[] conv_buf = new short[buffsize];

            short[] src_tmp_buf = new short[channels * sampleRate];

            boolean convertSampleRateOrChannels = (channels != decodedChannels) || (sampleRate != decodedSampleRate);

            while (decoded_read > 0) {
                ShortBuffer converted = null;

                if (convertSampleRateOrChannels) {
                    int data_wr = 0;
                    int src_idx = 0;

                    for (int ns = 0; ns < conv_buf.length; ns++) {
                        long pos_in_dec_buffer = (((long) ns * (long) decodedSampleRate)) * decodedChannels / (sampleRate * channels);
                        src_idx = (int) pos_in_dec_buffer;

                        if (decodedChannels == 2) {
                            if (channels == 2) {
                                if (ns % 2 != src_idx % 2) {
                                    src_idx--;
                                    if (src_idx < 0) {
                                        src_idx += 2;
                                    }
                                }
                            } else {
                                if (src_idx % 2 != 0) {
                                    src_idx--;
                                }
                            }
                        }

                        if (src_idx >= decoded_read) {
                            break;
                        }

                        conv_buf[ns] = decode_buf[src_idx];
                        data_wr++;
                    }
                    converted = ShortBuffer.wrap(conv_buf, 0, data_wr);
                } else {
                    converted = ShortBuffer.wrap(decode_buf, 0, decoded_read);
                }

                long srcFilePos = sourceBuffer.getFilePointer();
                int src_read = sourceBuffer.readShorts(src_tmp_buf);
                if (src_read <= 0) {
                    break;
                }

                sourceBuffer.seekBytes(srcFilePos);

                int max_conv_size = converted.limit();
                if (src_read > max_conv_size) {
                    src_read = max_conv_size;
                }

                for (int ns = 0; ns < src_read; ns++) {
                    short sb_sam = converted.get();
                    short old_s = src_tmp_buf[ns];
                    short s_sum = mixSamples(old_s, sb_sam);
                    src_tmp_buf[ns] = s_sum;
                }

                ByteBuffer tempByteBuffer = ByteBuffer.allocate(src_read * 2);
                tempByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                tempByteBuffer.asShortBuffer().put(src_tmp_buf, 0, src_read);
                sourceBuffer.writeBytes(tempByteBuffer.array(), 0, tempByteBuffer.array().length);

                decoded_read = tempBuffer.readShorts(decode_buf);

                if (progressListener != null) {
                    double loc_progress = 0.2 * (float) tempBuffer.positionInBytes() / (float) tempBuffer.lengthInBytes();
                    boolean shouldContinue = progressListener.progress(0.6 + loc_progress);
                    if (!shouldContinue) {
                        sourceBuffer.rewind();
                        return;
                    }
                }
            }  // end while

            numSamples = (int) (sourceBuffer.lengthInSamples() / channels);
            computeFrameGains();
        }
    }

    /**
     * Fills a 7-byte ADTS header with no CRC. Bytes 0–1 hold the 12-bit sync word and flags, and
     * the value 2 is AAC LC, stored as profile − 1. size is the frame length including these 7
     * bytes, split over 13 bits in bytes 3–5. Example: size 300 puts 0 in the top bits, 37 in byte
     * 4 and (4 << 5) + 0x1F = 159 in byte 5. The trailing 0x1F and 0xFC bits set buffer fullness
     * to 0x7FF.
     */
    private void writeAdtsHeader(final byte[] header, final int size, final int freqIdx, final int chanCfg) {
        final int profile = 2;
        header[0] = (byte) 0xFF;
        header[1] = (byte) 0xF9;
        // freqIdx is the ADTS sampling-frequency index, which is the position in available_freq in
        // saveAacWithCodec. chanCfg is the channel count, and its high bit goes in this byte.
        header[2] = (byte) (((profile - 1) << 6) + (freqIdx << 2) + (chanCfg >> 2));
        header[3] = (byte) (((chanCfg & 3) << 6) + (size >> 11));
        header[4] = (byte) ((size & 0x7FF) >> 3);
        header[5] = (byte) (((size & 7) << 5) + 0x1F);
        header[6] = (byte) 0xFC;
    }

    /**
     * Divides the cache into frames and records a level for each. For every sample frame the
     * absolute values of all channels are averaged; the frame keeps the largest average, and its
     * square root is stored. The largest possible value, 32768, gives 181. Progress runs from 0.8
     * to 1.0, and a cancel returns early, leaving later entries 0.
     */
    private void computeFrameGains() {

        AppLogger.logDebug("cac gains start");

        samplesPerFrame = 1024;
        frameCount = (int) (numSamples / getSamplesPerFrame());

        // Shorter files get smaller frames so there are enough of them. Example: 44100 frames (1
        // s) give 43 frames of 1024 and so use 128, which gives 344 full frames plus one partial,
        // 345 in all.
        if (frameCount < 100) {
            samplesPerFrame = 128;
        } else if (frameCount < 200) {
            samplesPerFrame = 256;
        } else if (frameCount < 400) {
            samplesPerFrame = 512;
        }

        frameCount = (int) (numSamples / getSamplesPerFrame());

        double partial_frame = numSamples % getSamplesPerFrame();
        if (partial_frame != 0) {
            frameCount++;
        }

        frameGains = new int[frameCount];
        frameSizes = new int[frameCount];
        frameOffsets = new int[frameCount];

        // Estimated bytes per frame: avgBitrate in kbps → bytes per second × frame duration.
        // Example: 128 kbps with 1024 samples at 44100 Hz gives 16000 × 0.02322 = 371.
        final int frame_size = (int) (avgBitrate * 1000 / 8 * ((float) getSamplesPerFrame() / (float) sampleRate));

        sourceBuffer.rewind();
        // One second of interleaved samples, refilled as it runs out.
        final short[] samples_buffer = new short[sampleRate * channels];
        int frame_maxgain;
        int current_percent;
        int loc_percentage = 0;
        int frame_gain_accum;

        int reded = sourceBuffer.readShorts(samples_buffer);
        int samples_buffer_idx = 0;

        for (int i = 0; i < frameCount; i++) {
            frame_maxgain = -1;

            for (int f = 0; f < getSamplesPerFrame(); f++) {
                frame_gain_accum = 0;

                for (int ch_idx = 0; ch_idx < channels; ch_idx++) {

                    // Refills the buffer when it is used up and data remains. After the cache ends
                    // nothing is added, so the final partial frame averages zeros for its missing
                    // samples.
                    if (samples_buffer_idx >= reded && sourceBuffer.remainingSamples() > 0) {
                        reded = sourceBuffer.readShorts(samples_buffer);
                        samples_buffer_idx = 0;
                    }

                    if (samples_buffer_idx < reded) {
                        frame_gain_accum += Math.abs(samples_buffer[samples_buffer_idx]);
                        ++samples_buffer_idx;
                    }
                }

                // average over the channels
                frame_gain_accum = frame_gain_accum / channels;

                if (frame_maxgain < frame_gain_accum) {
                    frame_maxgain = frame_gain_accum;
                }
            }

            frameGains[i] = (int) Math.sqrt(frame_maxgain);
            frameSizes[i] = frame_size;
            // Frame i is placed at i × the estimated bytes per frame.
            frameOffsets[i] = (int) (avgBitrate * 1000 / 8 * i * ((float) getSamplesPerFrame() / (float) sampleRate));

            // Maps frame i to 80–99%. Example: frame 500 of 1000 gives 90.
            current_percent = (i * 20) / frameCount + 80;

            if (current_percent > loc_percentage) {
                if (progressListener != null && !progressListener.progress((float) current_percent / 100.0f)) {
                    return;
                }
                loc_percentage = current_percent;
            }
        }

        sourceBuffer.rewind();
        AppLogger.logDebug("cac gains end");
    }

    /**
     * Rebuilds a SoundFile around a cache kept by saveToBundle, then recomputes frame gains with
     * the given listener. The listener is set before the gains are computed, so it receives their
     * progress.
     */
    public static SoundFile fromBundle(final Bundle bundle, final ProgressListener progressListener, final int mode, final Context context) {
        final SoundFile soundFile = new SoundFile(bundle, context, mode);

        soundFile.setProgressListener(progressListener);
        soundFile.computeFrameGains();

        return soundFile;
    }

    /**
     * Read an audio file and return a SoundFile object.
     */
    public static SoundFile create(final String inputFileName, final ProgressListener progressListener, final String cacheName,
                                   final String title, final String artist, final String album, final int mode,
                                   final Context context
    ) throws IOException, InvalidInputException {
        // Check if the file exists and read
        File file = new File(inputFileName);
        // A missing file throws FileNotFoundException. A name with no dot returns null without
        // creating a cache.
        if (!file.exists()) {
            throw new FileNotFoundException(inputFileName);
        }
        String[] parsedFileName = file.getName().toLowerCase().split("\\.");

        if (parsedFileName.length < 2) {
            return null;
        }

        final SoundFile soundFile = new SoundFile(cacheName, title, artist, album, context);

        soundFile.setProgressListener(progressListener);

        // Mode 0 keeps the selected span on save; any other value removes it.
        if (mode == 0) {
            soundFile.cutMode = CutMode.CUT_MODE_SAVE_MIDDLE;
        } else {
            soundFile.cutMode = CutMode.CUT_MODE_REMOVE_MIDDLE;
        }

        try {
            // The mp3 test is case-insensitive here, unlike hasSupportedExtension.
            if (inputFileName.toLowerCase().endsWith(".mp3")) {
                soundFile.loadMp3(file);
            } else {
                soundFile.loadWithDecoder(file);
            }

        } catch (final Exception exception) {
            // On any load failure the cache file is deleted. The IOException thrown carries a
            // fixed message, not the original cause.
            try {
                soundFile.releaseBuffers();
            } catch (Throwable e) {

            }

            throw new IOException("reading file error");
        }

        return soundFile;
    }

    /**
     * Returns null until loadAacEncoders has found at least one encoder.
     */
    public static List<String> getAacEncoders() {
        return aacEncoders;
    }

    /**
     * Returns the index of key in array, or of the nearest value; a tie keeps the first. Example:
     * 45000 in available_freq is 900 from 44100 and 3000 from 48000, so the result is 4.
     */
    private int findNearestIndex(final int[] array, final int key
    ) {
        int bestDiff = Integer.MAX_VALUE;
        int bestIndex = 0;

        for (int i = 0; i < array.length; i++) {
            if (array[i] == key) {
                return i;
            }

            int diff = Math.abs(array[i] - key);
            if (diff < bestDiff) {
                bestIndex = i;
                bestDiff = diff;
            }
        }

        return bestIndex;
    }

    /**
     * Returns the exception's printed stack trace as one string.
     */
    private String stackTraceToString(final Exception exception
    ) {
        final StringWriter stringWriter = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(stringWriter);

        exception.printStackTrace(printWriter);
        return stringWriter.toString();
    }

    /**
     * Returns a new array on each call, so callers can change it freely.
     */
    public static String[] getSupportedExtensions() {
        return new String[]{"mp3", "wav", "3gpp", "3gp", "amr", "aac", "m4a", "ogg", "mp4"};
    }

    /**
     * Reads the fields saveToBundle writes. Missing ints default to 44100 Hz, 64000 and 1 channel.
     * album, file and extension are not stored in the bundle and stay unset.
     */
    public void restoreFromBundle(final Bundle bundle
    ) {
        title = bundle.getString(TITLE_KEY);
        artist = bundle.getString(ARTIST_KEY);
        cacheFileName = bundle.getString(CACHE_FILE_NAME_KEY);
        sampleRate = bundle.getInt(SAMPLE_RATE_KEY, 44100);
        avgBitrate = bundle.getInt(AVG_BITRATE_KEY, 64000);
        channels = bundle.getInt(CHANNEL_COUNT_KEY, 1);
    }

    /**
     * Mixes two 16-bit samples as a + b - a*b/32767. When both are negative the correction's sign
     * is flipped, so two loud samples of the same sign bend toward full scale instead of simply
     * adding. Example: 16384 and 16384 give 32768 - 8192.25, cast to 24575. -16384 and -16384 give
     * -24575. Samples of opposite sign simply add: 10000 and -10000 give 0.
     */
    short mixSamples(final short ubase, final short aadd) {
        // ubase × aadd is an int product divided by a double, so it cannot overflow before the
        // division. In the opposite-sign branch the plain sum lies between −32768 and 32766, so it
        // always fits in a short.
        if ((ubase < 0) && (aadd < 0)) {
            return (short) ((ubase + (aadd)) - ((ubase * aadd) / -(Math.pow(2, 15) - 1)));
        } else if ((ubase < 0) != (aadd < 0)) {
            return (short) (ubase + aadd);
        } else {
            return (short) ((ubase + (aadd)) - ((ubase * aadd) / (Math.pow(2, 15) - 1)));
        }
    }

    /**
     * Multiplies the 16-bit little-endian sample at pcm[pos], pcm[pos + 1] by gain.
     */
    private static void scaleSample(byte[] pcm, int pos, float gain) {
        // The high byte keeps its sign and the low byte is masked to 0–255, giving the signed
        // 16-bit value. The product is truncated toward zero; the fade callers pass gains below 1.
        short sample = (short) (((pcm[pos + 1]) << 8) | (pcm[pos] & 0xff));
        sample = (short) (sample * gain);
        pcm[pos] = (byte) sample;
        pcm[pos + 1] = (byte) (sample >> 8);
    }

    /**
     * Returns false for a missing file or a name without a dot. Otherwise any exception from
     * appending is logged and gives false. A cancel inside appendMp3 or appendOther returns
     * normally, so it still yields true.
     */
    public boolean appendFile(final String appFileName
    ) {
        AppLogger.logDebug("append: " + appFileName);
        File file = new File(appFileName);
        if (!file.exists()) {
            return false;
        } else {
            String[] parsedFileName = file.getName().toLowerCase().split("\\.");

            if (parsedFileName.length < 2) {
                return false;
            }
        }

        boolean result = false;

        try {
            if (appFileName.toLowerCase().endsWith(".mp3")) {
                AppLogger.logDebug("append mp3");
                appendMp3(file);
            } else {
                AppLogger.logDebug("append other");
                appendOther(file);
            }

            result = true;
        } catch (Exception e) {
            result = false;
            AppLogger.logDebug(e.getMessage());
        }

        return result;
    }

    /**
     * Same checks and result as appendFile, but mixes the file over the start of the cache.
     */
    public boolean overwriteFile(final String appFileName
    ) {
        File file = new File(appFileName);
        if (!file.exists()) {
            return false;
        } else {
            String[] parsedFileName = file.getName().toLowerCase().split("\\.");

            if (parsedFileName.length < 2) {
                return false;
            }
        }

        boolean result = false;

        try {
            if (appFileName.toLowerCase().endsWith(".mp3")) {
                overwriteMp3(file);
            } else {
                overwriteOther(file);
            }

            result = true;
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Deletes the cache unless saveToBundle marked it for keeping, in which case it is only
     * closed. tempBuffer is always deleted. Both references are cleared, so the object cannot
     * decode or save afterwards.
     */
    public void releaseBuffers() {
        if (sourceBuffer != null) {
            if (cacheSaved) {
                sourceBuffer.close();
            } else {
                sourceBuffer.deleteFile();
            }
            sourceBuffer = null;
        }

        if (tempBuffer != null) {
            tempBuffer.deleteFile();
            tempBuffer = null;
        }
    }

    /**
     * Stores what fromBundle needs to reopen the cache. title and artist are written only when
     * non-null. Setting cacheSaved keeps the cache file alive through releaseBuffers.
     */
    public void saveToBundle(final Bundle bundle
    ) {
        if (title != null) {
            bundle.putString(TITLE_KEY, title);
        }

        if (artist != null) {
            bundle.putString(ARTIST_KEY, artist);
        }

        bundle.putString(CACHE_FILE_NAME_KEY, cacheFileName);
        bundle.putInt(SAMPLE_RATE_KEY, sampleRate);
        bundle.putInt(AVG_BITRATE_KEY, avgBitrate);
        bundle.putInt(CHANNEL_COUNT_KEY, channels);

        cacheSaved = true;
    }

    /**
     * Encodes the selected span to a raw AAC stream, writing a 7-byte ADTS header before each
     * packet. The encoder is chosen by name from getAacEncoders() with enc_level, so
     * loadAacEncoders must have found at least enc_level + 1 encoders. Progress is reported, but
     * its return value is not checked.
     */
    public void saveAacWithCodec(final File outputFile, double startTime, double endTime, final boolean fadein, final boolean fadeout, final int aac_size, final int enc_level, final float shortFadeIn, final float shortFadeOut
    ) throws IOException {
        SampleFile working_buffer = sourceBuffer;

        // In remove-middle mode the whole of tempBuffer is encoded: it already lacks the middle,
        // so the span becomes 0 to its full length.
        if (cutMode == CutMode.CUT_MODE_REMOVE_MIDDLE) {
            removeMiddleToTemp(startTime, endTime);
            working_buffer = tempBuffer;
            startTime = 0;
            // Total 16-bit values over values per second gives the duration in seconds.
            endTime = ((double) working_buffer.lengthInSamples()) / (sampleRate * channels);
        }

        int chunk_data_offset = (int) (startTime * sampleRate) * 2 * channels;
        // Counted in 16-bit values across all channels. Example: 10 s at 44100 Hz stereo gives
        // 882000.
        long pcm_data_size = clampToLength((long) ((endTime - startTime) * sampleRate * channels), working_buffer);

        long fade_in_edge = 0;
        long fade_out_edge = 0;

        if (fadein) {
            // находим конец изменений - это конец фейда или конец обрезки, шo за ранее
            double fadein_edge_time = startTime + shortFadeIn;

            if (fadein_edge_time > endTime) {
                fadein_edge_time = endTime;
            }

            // Fade lengths are also counted in 16-bit values. Example: a 2 s fade at 44100 Hz
            // stereo gives 176400. Each fade is clipped to the span.
            fade_in_edge = (long) ((fadein_edge_time - startTime) * sampleRate * channels);
        }

        if (fadeout) {
            // находим начало изменений - это начало фейда или начало обрезки, шo за ранее
            double fadeout_edge_time = endTime - shortFadeOut;

            if (fadeout_edge_time < startTime) {
                fadeout_edge_time = startTime;
            }

            // The number of values before the span's end at which fading out starts.
            fade_out_edge = (long) ((endTime - fadeout_edge_time) * sampleRate * channels);
        }

        int aac_bit_rate = 0;

        // aac_size 0–4 selects 64–320 kbps. Any other value falls back to 64 kbps.
        switch (aac_size) {
            case 0:
                aac_bit_rate = 64000;
                break;
            case 1:
                aac_bit_rate = 128000;
                break;
            case 2:
                aac_bit_rate = 192000;
                break;
            case 3:
                aac_bit_rate = 256000;
                break;
            case 4:
                aac_bit_rate = 320000;
                break;
            default:
                aac_bit_rate = 64000;
        }

        final int[] available_freq = {
                96000, 88200, 64000, 48000,
                44100, 32000, 24000, 22050,
                16000, 12000, 11025, 8000, 7350};

        // Snaps the rate to the nearest rate ADTS can signal. The same index goes into every
        // header, and the encoder is configured with the snapped rate.
        int freqIndex = findNearestIndex(available_freq, sampleRate);
        final MediaCodec encoder = MediaCodec.createByCodecName(getAacEncoders().get(enc_level));

        final MediaFormat mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, available_freq[freqIndex], channels);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, aac_bit_rate);
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        final int INPUT_BUFFER_SIZE = 8192;
        // The encoder's maximum input size matches the 8192-byte chunks read below.
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, INPUT_BUFFER_SIZE);
        encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();

        ByteBuffer[] encoderInputBuffers = encoder.getInputBuffers();
        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
        final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        boolean sawOutputEOS = false;

        final byte pcm_bytes[] = new byte[INPUT_BUFFER_SIZE];

        // Now copy pcm bytes
        working_buffer.seekBytes(chunk_data_offset);

        // Any existing output file is replaced.
        if (outputFile.exists()) {
            outputFile.delete();
        }

        outputFile.createNewFile();
        RandomAccessFile fout = new RandomAccessFile(outputFile.getAbsolutePath(), "rw");

        int numBytesRead = 0;
        long overall_samples_read = 0;

        int loc_percent = 0;
        int loc_per = 0;

        boolean sawInputEOS = false;

        while (!sawOutputEOS) {
            int inputBufIndex = encoder.dequeueInputBuffer(0);

            if (!sawInputEOS && inputBufIndex >= 0) {

                // pcm_data_size and overall_samples_read both count 16-bit samples. End of stream is
                // signalled once the whole selection has been queued.
                if (overall_samples_read >= pcm_data_size) {
                    encoder.queueInputBuffer(inputBufIndex, 0, 0, -1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    sawInputEOS = true;
                } else {
                    // Near the end of the cache, the chunk's tail is zeroed and only the remaining
                    // bytes are read. numBytesRead counts just those, so the zeros are not queued.
                    if (working_buffer.remainingBytes() < INPUT_BUFFER_SIZE) {

                        for (int zi = (int) working_buffer.remainingBytes(); zi < INPUT_BUFFER_SIZE; zi++) {
                            pcm_bytes[zi] = 0x00;
                        }

                        numBytesRead = working_buffer.readByteRange(pcm_bytes, 0, (int) working_buffer.remainingBytes());
                    } else {
                        numBytesRead = working_buffer.readByteRange(pcm_bytes, 0, INPUT_BUFFER_SIZE);
                    }

                    if (progressListener != null) {
                        // In remove-middle mode the first 20% went to removeMiddleToTemp, so this
                        // phase fills 20–100%. Otherwise it fills 0–100%.
                        int p_multiplier = 100 - (cutMode == CutMode.CUT_MODE_REMOVE_MIDDLE ? 20 : 0);
                        loc_per = (int) (p_multiplier * overall_samples_read / pcm_data_size);

                        if (loc_percent != loc_per) {
                            if (pcm_data_size != 0 && overall_samples_read > 0) {
                                progressListener.progress((loc_per + (cutMode == CutMode.CUT_MODE_REMOVE_MIDDLE ? 20 : 0)) / 100.0f);
                            }
                            loc_percent = loc_per;
                        }
                    }

                    // A read of zero or less ends the input early, before the whole span is
                    // queued.
                    if (numBytesRead <= 0) {
                        encoder.queueInputBuffer(inputBufIndex, 0, 0, -1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        sawInputEOS = true;
                        continue;
                    }

                    // Value z_idx / 2 of this chunk is number overall_samples_read + z_idx / 2 in
                    // the span, and its gain is that number over fade_in_edge. Example: with a
                    // fade of 176400, value 88200 gets 0.5.
                    if (overall_samples_read < fade_in_edge) {
                        for (int z_idx = 0; z_idx + 1 < numBytesRead; z_idx += 2) {
                            long sample_idx = overall_samples_read + z_idx / 2;

                            if (sample_idx < fade_in_edge) {
                                scaleSample(pcm_bytes, z_idx, (float) sample_idx / fade_in_edge);
                            }
                        }
                    }

                    long fade_out_test_d = pcm_data_size - overall_samples_read;

                    // Runs when this chunk reaches within fade_out_edge of the span's end. Each
                    // value's gain is its distance to the end over fade_out_edge. The loop covers
                    // all 8192 bytes of pcm_bytes, not only the bytes read.
                    if (fade_out_test_d - (numBytesRead / 2) < fade_out_edge) {
                        for (int byte_idx = 0; byte_idx < INPUT_BUFFER_SIZE; byte_idx += 2) {
                            long samples_left = fade_out_test_d - byte_idx / 2;

                            if (samples_left < fade_out_edge) {
                                scaleSample(pcm_bytes, byte_idx, (float) samples_left / fade_out_edge);
                            }
                        }
                    }

                    overall_samples_read += (numBytesRead >> 1);
                    encoderInputBuffers[inputBufIndex].clear();
                    encoderInputBuffers[inputBufIndex].put(pcm_bytes, 0, numBytesRead);
                    // Every input buffer is queued with presentation time 0.
                    encoder.queueInputBuffer(inputBufIndex, 0, numBytesRead, 0, 0);
                }
            }

            int outputBufIndex = encoder.dequeueOutputBuffer(bufferInfo, 0);

            // Drains every packet that is ready. Each is written as the 7-byte header followed by
            // the packet, and adtslen counts both.
            while (outputBufIndex >= 0 && bufferInfo.size > 0) {
                int adtslen = bufferInfo.size + 7;
                ByteBuffer encoded_buf = encoderOutputBuffers[outputBufIndex];

                // Limits the buffer view to this packet before copying.
                encoded_buf.position(bufferInfo.offset);
                encoded_buf.limit(bufferInfo.offset + bufferInfo.size);

                byte[] encoded = new byte[adtslen];
                writeAdtsHeader(encoded, adtslen, freqIndex, channels);
                encoded_buf.get(encoded, 7, bufferInfo.size);
                encoded_buf.position(bufferInfo.offset);
                fout.write(encoded, 0, adtslen);
                encoder.releaseOutputBuffer(outputBufIndex, false);
                outputBufIndex = encoder.dequeueOutputBuffer(bufferInfo, 0);
            }

            // bufferInfo holds the flags from the last dequeue, including a dequeue that returned
            // no packet.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                sawOutputEOS = true;
            }
        } // while closed...

        encoder.stop();
        encoder.release();

        fout.close();

        working_buffer.rewind();

        // The staging file from a remove-middle cut is no longer needed.
        if (tempBuffer != null) {
            tempBuffer.deleteFile();
            tempBuffer = null;
        }

    }

    /**
     * Encodes the span as AAC inside an MP4 container. A header from Mp4Header.buildHeader
     * reserves the start of the file; each packet size is then recorded in aacSize, and once the
     * encoder ends the header is rebuilt and written again at offset 0. Mono input is widened to
     * stereo before encoding. Progress is reported, but a false return does not stop the save.
     */
    public void saveM4a(final File outputFile, double startTime, double endTime, final boolean fadein, final boolean fadeout, final int aac_size, final float shortFadeIn, final float shortFadeOut)
            throws IOException {
        SampleFile working_buffer = sourceBuffer;

        if (cutMode == CutMode.CUT_MODE_REMOVE_MIDDLE) {
            removeMiddleToTemp(startTime, endTime);
            working_buffer = tempBuffer;
            startTime = 0;
            endTime = ((double) working_buffer.lengthInSamples()) / (sampleRate * channels);
        }

        int chunk_data_offset = (int) (startTime * sampleRate) * 2 * channels;
        long pcm_data_size = clampToLength((long) ((endTime - startTime) * sampleRate * channels), working_buffer);

        long fade_in_edge = 0;
        long fade_out_edge = 0;
        // Mono is encoded as two channels; other counts are passed through.
        int total_aac_chans = channels == 1 ? 2 : channels;

        if (fadein) {
            double fadein_edge_time = startTime + shortFadeIn;
            if (fadein_edge_time > endTime) {
                fadein_edge_time = endTime;
            }

            fade_in_edge = (long) ((fadein_edge_time - startTime) * sampleRate * channels);
        }

        if (fadeout) {
            double fadeout_edge_time = endTime - shortFadeOut;

            if (fadeout_edge_time < startTime) {
                fadeout_edge_time = startTime;
            }

            fade_out_edge = (long) ((endTime - fadeout_edge_time) * sampleRate * channels);
        }

        int aac_bit_rate = 0;

        switch (aac_size) {
            case 0:
                aac_bit_rate = 64000;
                break;
            case 1:
                aac_bit_rate = 128000;
                break;
            case 2:
                aac_bit_rate = 192000;
                break;
            case 3:
                aac_bit_rate = 256000;
                break;
            case 4:
                aac_bit_rate = 320000;
                break;
            default:
                aac_bit_rate = 64000;
        }

        final MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);

        // Unlike saveAacWithCodec, the rate is passed unsnapped and the encoder is chosen by type.
        final MediaFormat mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, total_aac_chans);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, aac_bit_rate);
        encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        encoder.start();

        ByteBuffer[] encoderInputBuffers = encoder.getInputBuffers();

        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
        final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        final int kTimeoutUs = 100;
        // One AAC frame of input: 1024 sample frames × channels × 2 bytes, which is 4096 for the
        // stereo used with mono sources.
        final int INPUT_BUFFER_SIZE = total_aac_chans * 1024 * 2;
        final byte pcm_bytes[] = new byte[INPUT_BUFFER_SIZE];

        // Sample frames per channel in the span.
        long total_samples = pcm_data_size / channels;

        working_buffer.seekBytes(chunk_data_offset);

        final int framesize = 1024;
        // two extra frames so the encoder delay is flushed out
        final long padded_samples = total_samples + (framesize * 2);
        long samples_size = padded_samples;
        // Sizes the packet table that goes into the header. Example: 44100 frames + 2048 padding =
        // 46148; 46148 / 1024 = 45, plus 1, plus 1 for the remainder, gives 47.
        int total_frame_count = (int) (padded_samples / framesize + 1);
        if (padded_samples % framesize != 0) {
            total_frame_count++;
        }

        final int[] aacSize = new int[total_frame_count];

        if (outputFile.exists()) {
            outputFile.delete();
        }

        outputFile.createNewFile();
        RandomAccessFile aacFile = new RandomAccessFile(outputFile.getAbsolutePath(), "rw");

        int size_idx = 0;
        final int AAC_BITRATE = aac_bit_rate;
        // Written first with every size still 0, only to reserve space. It is rebuilt with the
        // same arguments after encoding.
        byte[] headerAac = Mp4Header.buildHeader(sampleRate, total_aac_chans, aacSize, AAC_BITRATE);

        long input_samples = 0;
        int frameIdx = 0;
        int loc_percent = 0;

        boolean sawInputEOS = false;
        boolean sawOutputEOS = false;
        int numBytesSubmitted = 0;

        int aac_data_len = 0;

        aacFile.write(headerAac);

        byte[] aac_data = null;

        while (!sawOutputEOS) {

            int inputBufIndex = encoder.dequeueInputBuffer(kTimeoutUs);
            if (!sawInputEOS && inputBufIndex >= 0) {

                // samples_size counts padded sample frames still to queue. It drops by 1024 per
                // input buffer, and the end-of-stream buffer follows once it reaches 0 or below.
                if (samples_size <= 0) {
                    encoder.queueInputBuffer(inputBufIndex, 0, 0, -1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    sawInputEOS = true;
                } else {
                    encoderInputBuffers[inputBufIndex].clear();

                    // A codec buffer that cannot hold a full frame is skipped, and the loop
                    // restarts without polling output on this pass.
                    if (INPUT_BUFFER_SIZE > encoderInputBuffers[inputBufIndex].remaining()) {
                        continue;
                    }

                    numBytesSubmitted = INPUT_BUFFER_SIZE;
                    // Mono reads only half the buffer, because widening to stereo below doubles
                    // it.
                    int rlen = channels == 1 ? INPUT_BUFFER_SIZE / 2 : INPUT_BUFFER_SIZE;

                    if (working_buffer.remainingBytes() < rlen) {

                        for (int ix = (int) working_buffer.remainingBytes(); ix < rlen; ix++) {
                            pcm_bytes[ix] = 0x00;
                        }

                        // Past the cache end the frame is zero-filled, which is how the padding
                        // frames become silence. Progress is reported only on full reads.
                        working_buffer.readByteRange(pcm_bytes, 0, (int) working_buffer.remainingBytes());
                    } else {
                        working_buffer.readByteRange(pcm_bytes, 0, rlen);

                        if (progressListener != null) {
                            // Padded sample frames already queued, scaled to 0–100 (or 0–80 plus
                            // 20 in remove-middle mode).
                            long done_samples = padded_samples - samples_size;
                            int loc_per = 100 - (cutMode == CutMode.CUT_MODE_REMOVE_MIDDLE ? 20 : 0);
                            loc_per = (int) (loc_per * done_samples / padded_samples);

                            if (loc_percent != loc_per) {
                                if (padded_samples != 0 && done_samples > 0) {
                                    progressListener.progress((loc_per + (cutMode == CutMode.CUT_MODE_REMOVE_MIDDLE ? 20 : 0)) / 100.0f);
                                }
                                loc_percent = loc_per;
                            }
                        }
                    }

                    // input_samples and the fade edges count 16-bit samples of the source, so xz /
                    // 2 is the sample at byte xz. Gain rises linearly from 0 at the start
                    // to 1 at fade_in_edge.
                    if (input_samples < fade_in_edge) {
                        for (int xz = 0; xz < INPUT_BUFFER_SIZE; xz += 2) {
                            long sample_idx = input_samples + xz / 2;

                            if (sample_idx < fade_in_edge) {
                                scaleSample(pcm_bytes, xz, (float) sample_idx / fade_in_edge);
                            }
                        }
                    }

                    long fade_out_test_d = pcm_data_size - input_samples;
                    // Number of 16-bit source values read this pass.
                    long half_read = rlen / 2;

                    if (fade_out_test_d - half_read < fade_out_edge) {

                        for (int byte_idx = 0; byte_idx < INPUT_BUFFER_SIZE; byte_idx += 2) {
                            long samples_left = fade_out_test_d - byte_idx / 2;

                            if (samples_left < fade_out_edge) {
                                scaleSample(pcm_bytes, byte_idx, (float) samples_left / fade_out_edge);
                            }
                        }

                    }

                    if (channels == 1) {
                        // copy every mono sample into both stereo channels, from the end backwards
                        for (int z = rlen - 1; z >= 1; z -= 2) {
                            // Moves mono value k, at bytes 2k and 2k + 1, into both halves of
                            // stereo frame k at bytes 4k to 4k + 3. Example: the value at bytes
                            // 2–3 lands at 4–7. Working from the end means no value is overwritten
                            // before it is read.
                            int dst = z * 2;
                            pcm_bytes[dst + 1] = pcm_bytes[z];
                            pcm_bytes[dst] = pcm_bytes[z - 1];
                            pcm_bytes[dst - 1] = pcm_bytes[dst + 1];
                            pcm_bytes[dst - 2] = pcm_bytes[dst];
                        }
                    }
                    // Each queued buffer is one frame of 1024 samples per channel.
                    samples_size -= framesize;

                    input_samples += half_read;
                    encoderInputBuffers[inputBufIndex].put(pcm_bytes);

                    // The presentation time is frame index × 1024 / sampleRate, in microseconds.
                    // Example: frame 1 at 44100 Hz is at 23219 µs.
                    encoder.queueInputBuffer(inputBufIndex, 0, numBytesSubmitted, (long) (frameIdx * framesize * 1000000.0 / sampleRate), 0);
                    frameIdx++;
                }
            }

            int res = encoder.dequeueOutputBuffer(bufferInfo, kTimeoutUs);

            // Packets with a negative presentation time are neither recorded nor written.
            if (res >= 0 && bufferInfo.size > 0 && bufferInfo.presentationTimeUs >= 0) {
                // Only total_frame_count sizes fit in the table. Later packets are still written
                // to the file but are not recorded.
                if (size_idx < total_frame_count) {
                    aacSize[size_idx++] = bufferInfo.size;
                }

                // aac_data only grows, to the largest packet seen so far.
                if (aac_data_len < bufferInfo.size) {
                    aac_data = new byte[bufferInfo.size];
                    aac_data_len = bufferInfo.size;
                }

                encoderOutputBuffers[res].get(aac_data, 0, bufferInfo.size);
                encoderOutputBuffers[res].clear();
                encoder.releaseOutputBuffer(res, false);
                aacFile.write(aac_data, 0, bufferInfo.size);

            } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers = encoder.getOutputBuffers();
            }

            // On end of stream the encoder is released, the header is rebuilt from the filled size
            // table and written over the placeholder, and the file is closed.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                sawOutputEOS = true;
                encoder.stop();
                encoder.release();

                aacFile.seek(0);
                headerAac = Mp4Header.buildHeader(sampleRate, total_aac_chans, aacSize, AAC_BITRATE);
                aacFile.write(headerAac);
                aacFile.close();
                working_buffer.rewind();

                if (tempBuffer != null) {
                    tempBuffer.deleteFile();
                    tempBuffer = null;
                }
            }
        } // while...
    }

    /**
     * Encodes the span to a constant-bitrate MP3 with LAME, applying linear fades to the 16-bit
     * values before encoding. The ID3 title is the output file's name, and the object's title
     * field is set to it. Progress is reported, but a false return does not stop the save.
     */
    public void saveMp3(final File outputFile, double startTime, double endTime, final boolean fadein, final boolean fadeout, final int mp3_size, final float shortFadeIn, final float shortFadeOut)
            throws IOException {

        SampleFile working_buffer = sourceBuffer;

        if (cutMode == CutMode.CUT_MODE_REMOVE_MIDDLE) {
            removeMiddleToTemp(startTime, endTime);
            working_buffer = tempBuffer;
            startTime = 0;
            endTime = ((double) working_buffer.lengthInSamples()) / (sampleRate * channels);
        }

        // Start in bytes, on a whole frame so stereo reads begin on a left sample.
        long start_offset = (long) (startTime * sampleRate) * 2 * channels;

        // A negative start is clamped to the beginning of the data.
        if (start_offset < 0) {
            start_offset = 0;
        }
        if (start_offset % 2 == 1) {
            start_offset += 1;
        }

        long dt = (long) ((endTime - startTime) * sampleRate * channels);
        long pcm_data_size = clampToLength(dt, working_buffer);

        // At least 1, so the progress division by pcm_data_size below cannot divide by zero.
        if (pcm_data_size <= 0) {
            pcm_data_size = 1;
        }

        long fade_in_edge = 0;
        long fade_out_edge = 0;

        if (fadein) {
            // находим конец изменений - это конец фейда или конец обрезки, шo за ранее
            double fadein_edge_time = startTime + shortFadeIn;

            if (fadein_edge_time > endTime) {
                fadein_edge_time = endTime;
            }

            fade_in_edge = (long) ((fadein_edge_time - startTime) * sampleRate * channels);
        }

        if (fadeout) {
            // находим начало изменений - это начало фейда или начало обрезки, шo за ранее
            double fadeout_edge_time = endTime - shortFadeOut;

            if (fadeout_edge_time < startTime) {
                fadeout_edge_time = startTime;
            }

            fade_out_edge = (long) ((endTime - fadeout_edge_time) * sampleRate * channels);
        }

        // One second of interleaved samples per read. mp3buf is 16 bytes per input value plus
        // 7200; for example, 88200 values give 1418400 bytes.
        short[] pcmBuffer = new short[sampleRate * channels];
        byte[] mp3buf = new byte[pcmBuffer.length * 2 * 8 + 7200];

        int loc_percent = 0, curr_percent = 0;

        working_buffer.rewind();
        working_buffer.seekBytes(start_offset);

        // mp3_size 0–4 selects 64–320 kbps. Any other value keeps 64.
        int mp3_bitrate = 64;

        if (mp3_size == 0) {
            mp3_bitrate = 64;
        } else if (mp3_size == 1) {
            mp3_bitrate = 128;
        } else if (mp3_size == 2) {
            mp3_bitrate = 192;
        } else if (mp3_size == 3) {
            mp3_bitrate = 256;
        } else if (mp3_size == 4) {
            mp3_bitrate = 320;
        }

        // Replaces title with the name FileUtils.getFileName returns for the output path, and the
        // tag below uses it.
        title = FileUtils.getFileName(outputFile.getAbsolutePath());

        // Input and output rates are equal, so LAME does not resample. The ABR mean bitrate equals
        // the fixed bitrate.
        LameBuilder builder = new LameBuilder()
                .setInSampleRate(sampleRate)
                .setOutChannels(channels)
                .setOutBitrate(mp3_bitrate)
                .setOutSampleRate(sampleRate)
                .setQuality(5)
                .setVbrMode(LameBuilder.VbrMode.VBR_OFF)
                .setVbrQuality(7)
                .setScaleInput(1f)
                .setId3tagTitle(title)
                .setId3tagArtist(artist)
                .setId3tagAlbum(album)
                .setAbrMeanBitrate(mp3_bitrate);

        if (channels == 1) {
            builder.setMode(LameBuilder.Mode.MONO);
        } else {
            builder.setMode(LameBuilder.Mode.STEREO);
        }

        AndroidLame androidLame = builder.build();

        FileOutputStream writer = new FileOutputStream(outputFile);
        long readed_local = 0;
        // samplesToRead counts 16-bit samples left in the selection.
        long samplesToRead = pcm_data_size;

        do {

            // A read never asks for more than the values left in the span.
            if (samplesToRead > pcmBuffer.length) {
                readed_local = working_buffer.readShortRange(pcmBuffer, 0, pcmBuffer.length);
            } else {
                readed_local = working_buffer.readShortRange(pcmBuffer, 0, (int) samplesToRead);
            }

            if (readed_local > 0) {
                // цикл с насчётом фейдов
                long encoded_samples = pcm_data_size - samplesToRead;

                // encoded_samples is the number of samples already encoded; sample xs gets gain
                // (encoded_samples + xs) / fade_in_edge.
                if (encoded_samples < fade_in_edge) {

                    // The gain below, (pcm_data_size − samplesToRead + xs) / fade_in_edge, is the
                    // same as (encoded_samples + xs) / fade_in_edge.
                    for (int xs = 0; xs < pcmBuffer.length; xs++) {
                        short f = pcmBuffer[xs];

                        if (encoded_samples + xs < fade_in_edge) {
                            pcmBuffer[xs] = (short) (f * (((float) pcm_data_size - samplesToRead + xs) / fade_in_edge));
                        }
                    }

                }

                // samplesToRead - ss is the number of samples from this one to the end, and the gain
                // is that over fade_out_edge. Example: with a fade of 88200 samples, a sample
                // 44100 from the end gets 0.5.
                if (samplesToRead - readed_local < fade_out_edge) {
                    for (int ss = 0; ss < pcmBuffer.length; ss++) {
                        short fs = pcmBuffer[ss];

                        if (samplesToRead - (long) ss < fade_out_edge) {
                            pcmBuffer[ss] = (short) (fs * (((float) samplesToRead - ss) / fade_out_edge));
                        }
                    }
                }

            }

            if (readed_local <= 0) {
                break;
            } else {

                int encResult = 0;

                if (channels == 1) {
                    // Mono passes the same buffer as both channels with readed_local samples.
                    // Stereo is encoded interleaved, with readed_local / 2 frames per channel.
                    encResult = androidLame.encode(pcmBuffer, pcmBuffer, (int) readed_local, mp3buf);
                } else {
                    encResult = androidLame.encodeBufferInterLeaved(pcmBuffer, (int) readed_local / 2, mp3buf);
                }

                // A positive result is the number of MP3 bytes LAME produced for this block.
                if (encResult > 0) {
                    try {
                        writer.write(mp3buf, 0, encResult);
                    } catch (IOException e) {
                        // a failed write fails the save
                        writer.close();
                        androidLame.close();
                        throw e;
                    }
                }

                samplesToRead -= readed_local;

                if (samplesToRead <= 0) {
                    break;
                }

                int mp3_scale = (100 - (cutMode == CutMode.CUT_MODE_REMOVE_MIDDLE ? 20 : 0));
                // Example: with 882000 values in the span and 441000 done, in save-middle mode
                // this gives 50, reported as 0.5.
                curr_percent = (int) ((pcm_data_size - samplesToRead) * mp3_scale / pcm_data_size);

                if (loc_percent != curr_percent) {
                    if (progressListener != null) {
                        progressListener.progress((curr_percent + (cutMode == CutMode.CUT_MODE_REMOVE_MIDDLE ? 20 : 0)) / 100.0f);
                    }
                    loc_percent = curr_percent;
                }
            }

        } while (samplesToRead > 0);

        // Writes out the MP3 data LAME still holds after the last block.
        int outputMp3buf = androidLame.flush(mp3buf);

        if (outputMp3buf > 0) {
            try {
                writer.write(mp3buf, 0, outputMp3buf);
            } catch (IOException e) {
                writer.close();
                androidLame.close();
                throw e;
            }
        }

        writer.close();
        androidLame.close();
        working_buffer.rewind();

        if (tempBuffer != null) {
            tempBuffer.deleteFile();
            tempBuffer = null;
        }

    }

    /**
     * Copies the span into a 16-bit PCM WAV file. The header comes from WavHeader.buildHeader with
     * 44 plus the data byte count. Data is copied in chunks of channels × 2048 bytes, then any
     * shorter tail. Progress is reported, but its return value is not checked.
     */
    public void saveWav(final File outputFile, double startTime, double endTime
    ) throws IOException {
        SampleFile working_buffer = sourceBuffer;

        if (cutMode == CutMode.CUT_MODE_REMOVE_MIDDLE) {
            removeMiddleToTemp(startTime, endTime);
            working_buffer = tempBuffer;
            startTime = 0;
            endTime = ((double) working_buffer.lengthInSamples()) / (sampleRate * channels);
        }

        long pcm_data_size = clampToLength((long) ((endTime - startTime) * sampleRate * channels), working_buffer);

        // Byte offset of the span's start. Example: 2 s at 44100 Hz mono gives 88200 × 2 = 176400.
        int init_offset = (int) (startTime * sampleRate) * 2 * channels;
        long pcm_bytes_size = pcm_data_size * 2;

        final FileOutputStream out = new FileOutputStream(outputFile);
        final byte header[] = WavHeader.buildHeader(sampleRate, channels, 16, 44L + pcm_bytes_size);

        out.write(header);

        final int INPUT_BUFFER_SIZE = channels * 1024 * 2;
        final byte pcm_bytes[] = new byte[INPUT_BUFFER_SIZE];

        // Now copy pcm bytes
        working_buffer.seekBytes(init_offset);

        int sz, loc_per;
        int loc_percent = 0;
        long remaining = pcm_bytes_size;

        // Full chunks are copied first; the tail is handled after the loop.
        while (remaining >= INPUT_BUFFER_SIZE) {

            // Near the cache end the chunk's tail is zeroed, but only the bytes actually read are
            // written out.
            if (working_buffer.remainingBytes() < INPUT_BUFFER_SIZE) {

                for (int ix = (int) working_buffer.remainingBytes(); ix < INPUT_BUFFER_SIZE; ix++) {
                    pcm_bytes[ix] = 0x00;
                }

                sz = working_buffer.readByteRange(pcm_bytes, 0, (int) working_buffer.remainingBytes());
            } else {
                sz = working_buffer.readBytes(pcm_bytes);
            }

            if (sz > 0) {
                out.write(pcm_bytes, 0, sz);
            }

            remaining -= sz;

            // Bytes copied scaled to 0–100, or 0–80 plus 20 in remove-middle mode.
            loc_per = (int) ((pcm_bytes_size - remaining) * (100 - (cutMode == CutMode.CUT_MODE_REMOVE_MIDDLE ? 20 : 0)) / pcm_bytes_size);

            if (loc_percent != loc_per) {
                if (progressListener != null) {
                    progressListener.progress((loc_per + (cutMode == CutMode.CUT_MODE_REMOVE_MIDDLE ? 20 : 0)) / 100.0f);
                }
                loc_percent = loc_per;
            }
        }

        if (remaining > 0) {

            if (working_buffer.remainingBytes() < remaining) {

                for (int ix = (int) working_buffer.remainingBytes(); ix < remaining; ix++) {
                    pcm_bytes[ix] = 0x00;
                }

                sz = working_buffer.readByteRange(pcm_bytes, 0, (int) working_buffer.remainingBytes());
            } else {
                sz = working_buffer.readByteRange(pcm_bytes, 0, (int) remaining);
            }

            if (sz > 0) {
                out.write(pcm_bytes, 0, sz);
            }
        }

        out.flush();
        out.close();
        working_buffer.rewind();

        if (tempBuffer != null) {
            tempBuffer.deleteFile();
            tempBuffer = null;
        }

    }

    /**
     * Multiplies every value in the span by volLevel, clipping to 16 bits. The scaled values go to
     * tempBuffer first (progress 0–0.5) and are then copied back over the same bytes of the cache;
     * frame gains are recomputed last. All channels get the same gain because the values are
     * interleaved.
     */
    public void applyGain(double startTime, double endTime, float volLevel) {
        SampleFile working_buffer = sourceBuffer;

        // Same byte offset rule as saveMp3, clamped at 0.
        long start_offset = (long) (startTime * sampleRate) * 2 * channels;
        if (start_offset < 0) {
            start_offset = 0;
        }

        if (start_offset % 2 == 1) {
            start_offset += 1;
        }

        long dt = (long) ((endTime - startTime) * sampleRate * channels);
        long pcm_data_size = clampToLength(dt, working_buffer);

        // At least 1, which keeps the progress division below away from zero.
        if (pcm_data_size <= 0) {
            pcm_data_size = 1;
        }

        if (tempBuffer != null) {
            tempBuffer.deleteFile();
            tempBuffer = null;
        }

        tempBuffer = new SampleFile(sourceBuffer.getPath() + ".apd", true);

        long readed = 0;
        int loc_percent = 0;
        int curr_percent = 0;

        short[] pcmBuffer = new short[sampleRate * channels];
        long samplesToRead = pcm_data_size;

        working_buffer.rewind();
        working_buffer.seekBytes(start_offset);

        do {

            // Reads never pass the end of the span, so the copy-back below covers only the span.
            if (samplesToRead > pcmBuffer.length) {
                readed = working_buffer.readShortRange(pcmBuffer, 0, pcmBuffer.length);
            } else {
                readed = working_buffer.readShortRange(pcmBuffer, 0, (int) samplesToRead);
            }

            if (readed <= 0) {
                break;
            } else {

                for (int i = 0; i < pcmBuffer.length; i++) {
                    // Clipped to 16 bits: 20000 × 2.0 = 40000 becomes 32767.
                    pcmBuffer[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, pcmBuffer[i] * volLevel));
                }

                // Only the values actually read are staged.
                tempBuffer.writeShorts(pcmBuffer, 0, (int) readed);

                // This phase reports at most 50%. computeFrameGains later reports 80–100%.
                curr_percent = (int) ((pcm_data_size - samplesToRead) * 50 / pcm_data_size);

                if (loc_percent != curr_percent) {
                    if (progressListener != null) {
                        progressListener.progress(curr_percent / 100.0f);
                    }
                    loc_percent = curr_percent;
                }

                samplesToRead -= readed;
            }

        } while (samplesToRead > 0);

        // copy the scaled samples back over the original range
        tempBuffer.rewind();
        // Returns to the span's start so the write overwrites the same bytes that were read.
        working_buffer.seekBytes(start_offset);

        // Copies until tempBuffer is used up. That file holds exactly the staged span, so nothing
        // after the span is touched.
        do {
            readed = tempBuffer.readShortRange(pcmBuffer, 0, pcmBuffer.length);

            if (readed > 0) {
                working_buffer.writeShorts(pcmBuffer, 0, (int) readed);
            }

        } while (readed > 0);

        working_buffer.rewind();

        if (tempBuffer != null) {
            tempBuffer.deleteFile();
            tempBuffer = null;
        }

        try {
            // A failure while recomputing levels is printed and swallowed.
            computeFrameGains();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public double getDuration() {
        // Example: 441000 frames at 44100 Hz give 10.0 seconds.
        return (double) numSamples / (double) sampleRate;
    }

    public int getAvgBitrate() {
        return avgBitrate;
    }

    public int getChannels() {
        return channels;
    }

    public String getExtension() {
        return extension;
    }

    /**
     * Returns the internal array, which the next computeFrameGains run replaces.
     */
    public int[] getFrameGains() {
        return frameGains;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public long getNumSamples() {
        return numSamples;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * Exposes the live cache file that every edit and save reads and writes.
     */
    public SampleFile getSourceBuffer() {
        return sourceBuffer;
    }

    public int getSamplesPerFrame() {
        return samplesPerFrame;
    }

    public enum CutMode {
        CUT_MODE_SAVE_MIDDLE,
        CUT_MODE_REMOVE_MIDDLE
    }

    /**
     * start is called between the decode and merge phases of an append or overwrite. warning
     * receives STATUS_WARNING when a cache write fails. A false return from progress cancels
     * decoding, loading, appending, overwriting and computeFrameGains; saves and applyGain ignore
     * it.
     */
    public interface ProgressListener {
        int STATUS_OK = 0,
                STATUS_WARNING = 1,
                STATUS_CANCELLED = 2;

        void start();

        void warning(int status);

        /**
         * @param fractionComplete Percentage of the task that has been completed, between 0.0 and 1.0 inclusive.
         * @return True to continue, false to cancel
         */
        boolean progress(double fractionComplete);
    }

    /**
     * Reopens an existing cache (false to SampleFile) described by the bundle. numSamples comes
     * from the cache length divided by the restored channel count, which defaults to 1. file,
     * extension and album stay unset.
     */
    private SoundFile(final Bundle bundle, final Context context, final int mode) {
        restoreFromBundle(bundle);

        if (mode == 0) {
            cutMode = CutMode.CUT_MODE_SAVE_MIDDLE;
        } else {
            cutMode = CutMode.CUT_MODE_REMOVE_MIDDLE;
        }

        samplesPerFrame = 1024;

        sourceBuffer = new SampleFile(cacheFileName, false);
        this.numSamples = (int) (sourceBuffer.lengthInSamples() / channels);

        this.context = context;
    }

    /**
     * Thrown by decodeAudioTrack when the file has no track whose MIME type starts with "audio/".
     */
    public static class InvalidInputException extends Exception {
        private static final long serialVersionUID = -2505698991597837165L;

        public InvalidInputException(final String message) {
            super(message);
        }

    }

    /**
     * Results of decodeAudioTrack, copied into the SoundFile fields by loadWithDecoder, or into
     * the decoded* fields by appendOther and overwriteOther. bitrate is in kbps, and numSamples
     * counts frames per channel.
     */
    private static class DecodeInfo {
        int sampleRate;
        int channels;
        long numSamples;
        long fileSize;
        String extension;
        int bitrate;
    }

}
