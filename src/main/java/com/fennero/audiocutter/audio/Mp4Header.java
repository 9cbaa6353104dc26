/*
 * buildHeader makes each box an AtomNode, nests the leaf boxes into stbl, minf, mdia, trak and
 * moov, and serializes ftyp, moov and an mdat header in that order. Every size-dependent value
 * comes from frameSizes, and the single chunk offset is patched in once the header length is
 * measured. The helpers write big-endian integers and ASCII tags and join byte arrays.
 */
package com.fennero.audiocutter.audio;

/**
 * The head of an .m4a file holding raw AAC LC frames: ftyp, moov with one sound track whose
 * sample table lists the frames, and the mdat header. The frames follow it in one chunk. Its
 * length depends only on the number of frames, so a header rebuilt with the final sizes can
 * overwrite the first one in place.
 */
class Mp4Header {

    /**
     * Ordered so a position is the AAC sampling frequency index written into the decoder config.
     */
    private static final int[] AAC_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    static byte[] buildHeader(int sampleRate, int channels, int[] frameSizes, int bitRate) {
        int frames = frameSizes.length;
        // Each AAC LC frame holds 1024 samples and the timescale is sampleRate, so 430 frames at
        // 44100 Hz give 440320 ticks, about 9.98 s.
        int duration = frames * 1024;
        long dataSize = 0;
        int maxFrameSize = 0;
        for (int size : frameSizes) {
            dataSize += size;
            maxFrameSize = Math.max(maxFrameSize, size);
        }

        AtomNode ftyp = new AtomNode("ftyp");
        ftyp.setData(concat(text("M4A "), intBytes(0), text("isom"), text("M4A "), text("mp42")));

        AtomNode mvhd = new AtomNode("mvhd", (byte) 0, 0);
        // Zero creation and modification times, timescale, duration, rate 1.0 in 16.16, volume 1.0
        // in 8.8, matrix and next track ID 2.
        mvhd.setData(concat(intBytes(0), intBytes(0), intBytes(sampleRate), intBytes(duration),
                intBytes(0x00010000), shortBytes(0x0100), new byte[10], matrix(), new byte[24], intBytes(2)));

        AtomNode tkhd = new AtomNode("tkhd", (byte) 0, 7);
        tkhd.setData(concat(intBytes(0), intBytes(0), intBytes(1), intBytes(0), intBytes(duration),
                new byte[8], shortBytes(0), shortBytes(0), shortBytes(0x0100), shortBytes(0), matrix(),
                intBytes(0), intBytes(0)));

        AtomNode mdhd = new AtomNode("mdhd", (byte) 0, 0);
        // language "und", packed as three 5-bit letters
        mdhd.setData(concat(intBytes(0), intBytes(0), intBytes(sampleRate), intBytes(duration), shortBytes(0x55C4), shortBytes(0)));

        AtomNode hdlr = new AtomNode("hdlr", (byte) 0, 0);
        hdlr.setData(concat(intBytes(0), text("soun"), new byte[12], text("SoundHandler"), new byte[1]));

        AtomNode smhd = new AtomNode("smhd", (byte) 0, 0);
        smhd.setData(new byte[4]);

        AtomNode url = new AtomNode("url ", (byte) 0, 1);
        AtomNode dref = new AtomNode("dref", (byte) 0, 0);
        dref.setData(concat(intBytes(1), url.toBytes()));
        AtomNode dinf = new AtomNode("dinf");
        dinf.addChild(dref);

        // Picks the nearest listed rate, ties going to the earlier entry: 44000 Hz maps to index 4
        // (44100).
        int rateIndex = 0;
        for (int i = 1; i < AAC_RATES.length; i++) {
            if (Math.abs(AAC_RATES[i] - sampleRate) < Math.abs(AAC_RATES[rateIndex] - sampleRate)) {
                rateIndex = i;
            }
        }
        // AudioSpecificConfig: object type 2 (AAC LC), rate index, channel configuration.
        int config = (2 << 11) | (rateIndex << 7) | (channels << 3);
        // For 44100 Hz stereo, config is 0x1000 | 0x200 | 0x10 = 0x1210. The descriptors below are
        // ES (tag 3), decoder config (tag 4: MPEG-4 audio, buffer size set to the largest frame,
        // max and average bit rate), decoder specific info (tag 5) and SL config (tag 6); each
        // length byte counts the bytes after it in its descriptor: 25, 17, 2 and 1.
        AtomNode esds = new AtomNode("esds", (byte) 0, 0);
        esds.setData(concat(new byte[]{3, 25, 0, 0, 0},
                new byte[]{4, 17, 0x40, 0x15}, int24Bytes(maxFrameSize), intBytes(bitRate), intBytes(bitRate),
                new byte[]{5, 2}, shortBytes(config),
                new byte[]{6, 1, 2}));
        AtomNode mp4a = new AtomNode("mp4a");
        // Sound sample entry: data reference index 1, channel count, 16-bit sample size and the
        // rate in 16.16, then the esds box.
        mp4a.setData(concat(new byte[6], shortBytes(1), new byte[8], shortBytes(channels), shortBytes(16),
                shortBytes(0), shortBytes(0), intBytes(sampleRate << 16), esds.toBytes()));
        AtomNode stsd = new AtomNode("stsd", (byte) 0, 0);
        stsd.setData(concat(intBytes(1), mp4a.toBytes()));

        AtomNode stts = new AtomNode("stts", (byte) 0, 0);
        // One stts run gives every frame 1024 ticks, and the stsc entry puts all frames in chunk 1
        // with sample description 1.
        stts.setData(concat(intBytes(1), intBytes(frames), intBytes(1024)));
        AtomNode stsc = new AtomNode("stsc", (byte) 0, 0);
        stsc.setData(concat(intBytes(1), intBytes(1), intBytes(frames), intBytes(1)));
        // A zero common sample size so the per-frame table applies, the frame count, then one size
        // per frame.
        byte[] sizes = new byte[8 + 4 * frames];
        System.arraycopy(intBytes(frames), 0, sizes, 4, 4);
        for (int i = 0; i < frames; i++) {
            System.arraycopy(intBytes(frameSizes[i]), 0, sizes, 8 + 4 * i, 4);
        }
        AtomNode stsz = new AtomNode("stsz", (byte) 0, 0);
        stsz.setData(sizes);
        // The chunk offset is filled in below, once the header length is known.
        byte[] chunkOffsets = concat(intBytes(1), intBytes(0));
        AtomNode stco = new AtomNode("stco", (byte) 0, 0);
        stco.setData(chunkOffsets);

        AtomNode stbl = new AtomNode("stbl");
        stbl.addChild(stsd);
        stbl.addChild(stts);
        stbl.addChild(stsc);
        stbl.addChild(stsz);
        stbl.addChild(stco);
        AtomNode minf = new AtomNode("minf");
        minf.addChild(smhd);
        minf.addChild(dinf);
        minf.addChild(stbl);
        AtomNode mdia = new AtomNode("mdia");
        mdia.addChild(mdhd);
        mdia.addChild(hdlr);
        mdia.addChild(minf);
        AtomNode trak = new AtomNode("trak");
        trak.addChild(tkhd);
        trak.addChild(mdia);
        AtomNode moov = new AtomNode("moov");
        moov.addChild(mvhd);
        moov.addChild(trak);

        // The 8 bytes are the mdat header, so headerLength is where the first frame starts; only
        // the frame count changes it, since stsz is the only box whose length varies.
        int headerLength = ftyp.getSize() + moov.getSize() + 8;
        System.arraycopy(intBytes(headerLength), 0, chunkOffsets, 4, 4);
        // The mdat size counts its own 8-byte header plus all frame bytes.
        return concat(ftyp.toBytes(), moov.toBytes(), intBytes((int) (8 + dataSize)), text("mdat"));
    }

    private static byte[] matrix() {
        // Identity matrix: 1.0 in 16.16 on the diagonal and 1.0 in 2.30 in the last cell.
        return concat(intBytes(0x00010000), new byte[12], intBytes(0x00010000), new byte[12], intBytes(0x40000000));
    }

    private static byte[] text(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) s.charAt(i);
        }
        return b;
    }

    private static byte[] intBytes(int v) {
        // Big-endian, as every MP4 box field is.
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    private static byte[] int24Bytes(int v) {
        return new byte[]{(byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    private static byte[] shortBytes(int v) {
        return new byte[]{(byte) (v >> 8), (byte) v};
    }

    private static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] out = new byte[length];
        int pos = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, out, pos, part.length);
            pos += part.length;
        }
        return out;
    }
}
