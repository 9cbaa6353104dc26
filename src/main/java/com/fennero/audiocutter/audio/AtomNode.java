/*
 * Builds a tree of nested binary boxes and serializes it to a byte array. Each box is written as a
 * 4-byte big-endian size, a 4-byte type code, an optional version byte with 3 flag bytes, then
 * either raw data or its children's bytes in order. The size covers the whole box including its
 * header, and a node recomputes it only in its own addChild or setData, so each child should be
 * complete before it is added to its parent.
 */
package com.fennero.audiocutter.audio;

class AtomNode {
    private int size;
    private int type;
    private byte version;
    private int flags;
    private byte[] data;
    private AtomNode[] children;

    public AtomNode(String typename) {
        size = 8;
        type = encodeType(typename);
        data = null;
        children = null;
        // A version of -1 marks a box without the version and flags header; updateSize and toBytes
        // test version >= 0 for that.
        version = -1;
        flags = 0;
    }

    public AtomNode(String typename, byte version, int flags) {
        size = 12;
        type = encodeType(typename);
        data = null;
        children = null;
        this.version = version;
        this.flags = flags;
    }

    /**
     * Packs the first four characters big-endian, one per byte, so "abcd" becomes 0x61626364; the
     * name needs at least four characters.
     */
    private int encodeType(String typename) {
        int s;
        s = (byte) typename.charAt(0) << 24;
        s |= (byte) typename.charAt(1) << 16;
        s |= (byte) typename.charAt(2) << 8;
        s |= (byte) typename.charAt(3);
        return s;
    }

    private void updateSize() {
        int totsize;
        if (version >= 0)
            totsize = 12;
        else
            totsize = 8;
        // Data wins over children here; addChild and setData refuse to let a node hold both.
        if (data != null)
            totsize += data.length;
        else if (children != null)
            for (AtomNode child: children)
                totsize += child.getSize();
        size = totsize;
    }

    public boolean addChild(AtomNode child) {
        // make sure we don't already have data
        if (data != null || child == null)
            return false;
        // The array grows by one on each call and keeps insertion order, which is also the order
        // children are serialized in.
        int sz = children == null ? 1 : children.length + 1;
        AtomNode[] clist = new AtomNode[sz];
        if (children != null)
            System.arraycopy(children, 0, clist, 0, children.length);
        clist[sz - 1] = child;
        children = clist;
        updateSize();
        return true;
    }

    public byte[] toBytes() {
        // The buffer length comes from the cached size, which must equal header plus payload for
        // the copies below to fit.
        byte[] outdata = new byte[size];
        // output size
        int sz = size;
        outdata[0] = (byte)((sz >> 24) & 0xff);
        outdata[1] = (byte)((sz >> 16) & 0xff);
        outdata[2] = (byte)((sz >> 8) & 0xff);
        outdata[3] = (byte)(sz & 0xff);
        // output type
        int t = type;
        outdata[4] = (byte)((t >> 24) & 0xff);
        outdata[5] = (byte)((t >> 16) & 0xff);
        outdata[6] = (byte)((t >> 8) & 0xff);
        outdata[7] = (byte)(t & 0xff);
        // output version/flags if present
        int i = 8;
        if (version >= 0) {
            outdata[i] = version;
            int f = flags;
            // Only the low 24 bits of flags are written; the version byte takes the first of the
            // four slots.
            outdata[i + 1] = (byte) ((f >> 16) & 0xff);
            outdata[i + 2] = (byte) ((f >> 8) & 0xff);
            outdata[i + 3] = (byte) (f & 0xff);
            i = 12;
        }
        if (data != null) {
            System.arraycopy(data, 0, outdata, i, data.length);
        }
        else if (children != null) {
            for (AtomNode child: children) {
                byte[] childdata = child.toBytes();
                System.arraycopy(childdata, 0, outdata, i, childdata.length);
                i += childdata.length;
            }
        }
        return outdata;
    }

    public AtomNode findChild(String name) {
        if (children == null)
            return null;
        // split off first element
        String[] names = name.split("\\.", 2);
        for (AtomNode child: children) {
            if (child.getTypeName().equals(names[0])) {
                // found first element; now look for child of that
                if (names.length == 1)
                    return child;
                return child.findChild(names[1]);
            }
        }
        // couldn't find it
        return null;
    }

    public byte[] getData() {
        return data;
    }

    public int getSize() {
        return size;
    }

    public int getType() {
        return type;
    }

    public String getTypeName() {
        String name = "";
        name += (char) (byte) ((type >> 24) & 0xff);
        name += (char) (byte) ((type >> 16) & 0xff);
        name += (char) (byte) ((type >> 8) & 0xff);
        name += (char) (byte) (type & 0xff);
        return name;
    }

    public boolean setData(byte[] data) {
        // make sure we don't already have children or empty data
        if (children != null || data == null)
            return false;
        this.data = data;
        updateSize();
        return true;
    }

    @Override
    public String toString() {
        byte[] data = toBytes();
        String s = "";
        for (int i=0;i < data.length;i++) {
            // Each byte is rendered as 0xNN, comma-separated, eight per line, with a final
            // newline.
            if (i%8 == 0 && i > 0)
                s += "\n";
            String b = String.format("0x%02X", data[i]);
            s += b;
            if (i < data.length - 1) {
                s += ",";
                if (i % 8 < 7)
                    s += " ";
            }
        }
        s += "\n";
        return s;
    }
}
