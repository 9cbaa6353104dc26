/*
 * Fills the fixed 44-byte header of an uncompressed PCM WAV file, writing every integer
 * little-endian.
 */
package com.fennero.audiocutter.audio;

/**
 * The 44-byte RIFF/WAVE header of a PCM file.
 */
class WavHeader {

    /**
     * totalLength is the whole file: 44 header bytes plus the data bytes.
     */
    static byte[] buildHeader(int sampleRate, int channels, int bitsPerSample, long totalLength) {
        // Bytes per frame: 16-bit stereo gives 4, so the byte rate at 44100 Hz is 176400.
        int blockAlign = channels * bitsPerSample / 8;
        byte[] header = new byte[44];
        putText(header, 0, "RIFF");
        // The RIFF size excludes the 8 bytes of the "RIFF" tag and this field itself.
        putInt(header, 4, (int) (totalLength - 8));
        putText(header, 8, "WAVE");
        putText(header, 12, "fmt ");
        // A 16-byte fmt chunk with format code 1, plain PCM.
        putInt(header, 16, 16);
        putShort(header, 20, 1);
        putShort(header, 22, channels);
        putInt(header, 24, sampleRate);
        putInt(header, 28, sampleRate * blockAlign);
        putShort(header, 32, blockAlign);
        putShort(header, 34, bitsPerSample);
        putText(header, 36, "data");
        // Data chunk size: everything after the 44 header bytes.
        putInt(header, 40, (int) (totalLength - 44));
        return header;
    }

    private static void putText(byte[] dst, int pos, String text) {
        for (int i = 0; i < 4; i++) {
            dst[pos + i] = (byte) text.charAt(i);
        }
    }

    private static void putInt(byte[] dst, int pos, int value) {
        putShort(dst, pos, value);
        putShort(dst, pos + 2, value >> 16);
    }

    private static void putShort(byte[] dst, int pos, int value) {
        dst[pos] = (byte) value;
        dst[pos + 1] = (byte) (value >> 8);
    }
}
