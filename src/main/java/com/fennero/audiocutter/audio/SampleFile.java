/*
 * Wraps a RandomAccessFile that stores 16-bit little-endian samples, converting between sample
 * counts and byte offsets by a factor of two. Every method that touches the file is synchronized
 * on the instance, so callers on different threads do not interleave seeks with reads or writes.
 * I/O exceptions are caught and turned into 0, false or a no-op instead of being thrown, except in
 * getFilePointer. A typical order is construct, write, reopenReadOnly, then seek and read, ending
 * with close or deleteFile.
 */
package com.fennero.audiocutter.audio;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SampleFile {
    RandomAccessFile file;
    String path;

    /** creates a new file at the given path.  If the file exists, delete it
     * so we have a new one if overwrite = true */
    public SampleFile(String path, boolean overwrite) {
        try {
            this.path = path;
            File f = new File(path);
            // Without overwrite an existing file is kept and opened with the pointer at 0, so
            // later writes replace bytes from the start without truncating.
            if (overwrite && f.exists()) {
                f.delete();
                f.createNewFile();
            }
            file = new RandomAccessFile(f, "rw");
        } catch (Exception e) {
        }
    }

    public synchronized int readShorts(short[] data) {
        return readShortRange(data, 0, data.length);
    }

    public synchronized int readShortRange(short[] data, int offset, int numshorts) {
        byte[] buffer = new byte[numshorts * 2];
        int bytesread = 0;
        try {
            // At end of file read returns -1, which skips decoding and is returned as is;
            // otherwise the byte count is halved, so 5 bytes read yields 2 samples and the odd
            // byte is not decoded.
            bytesread = file.read(buffer, 0, numshorts * 2);
            if (bytesread > 0) {
                ByteBuffer bb = ByteBuffer.allocate(numshorts * 2);
                bb.put(buffer, 0, bytesread);
                bytesread = bytesread/2;
                // decode buffer into our sample data
                bb.rewind();
                bb.order(ByteOrder.LITTLE_ENDIAN);
                bb.asShortBuffer().get(data, offset, bytesread);
            }
        } catch (Exception e) {
        }
        return bytesread;
    }

    public synchronized int readBytes(byte[] data) {
        int bytesread = 0;
        try {
            bytesread = file.read(data);
        } catch(Exception e) {
        }
        return bytesread;
    }

    public synchronized int readByteRange(byte[] data, int offset, int numbytes) {
        int bytesread = 0;
        try {
            bytesread = file.read(data, offset, numbytes);
        } catch(Exception e) {
        }
        return bytesread;
    }

    public String getPath() {
        return path;
    }

    public synchronized long getFilePointer() throws IOException {
        return file.getFilePointer();
    }

    public synchronized long lengthInSamples() {
        long len = 0;
        try {
            len = file.length();
            // Integer division drops a trailing odd byte, so a 7-byte file holds 3 samples.
            len = len/2;
        } catch (Exception e) {
        }
        return len;
    }
    public synchronized long lengthInBytes() {
        long len = 0;
        try {
            len = file.length();
        } catch (Exception e) {
        }
        return len;
    }

    public synchronized long positionInSamples() {
        long pos = 0;
        try {
            pos = file.getFilePointer();
            pos = pos/2;
        } catch (Exception e) {

        }
        return pos;
    }

    public synchronized long positionInBytes() {
        long pos = 0;
        try {
            pos = file.getFilePointer();
        } catch (Exception e) {

        }
        return pos;
    }

    public synchronized void seekSamples(long pos) {
        try {
            // Sample n starts at byte 2n.
            file.seek(pos*2);
        } catch(Exception e) {
        }
    }

    public synchronized void seekBytes(long pos) {
        try {
            file.seek(pos);
        } catch(Exception e) {
        }
    }

    public synchronized void deleteFile() {
        try {
            file.close();
            new File(path).delete();
        } catch (Exception e) {
        }
    }

    public synchronized void close() {
        try {
            file.close();
        } catch (Exception e) {
        }
    }
    public synchronized long remainingSamples() {
        // number of samples from current position to end of file
        return lengthInSamples() - positionInSamples();
    }

    public synchronized long remainingBytes() {
        // number of bytes from current position to end of file
        long pos = 0;
        long len = 0;
        try {
            pos = file.getFilePointer();
            len = file.length();
        } catch (Exception e) {

        }
        return len - pos;
    }

    public synchronized void reopenReadOnly() {
        // reopen file for read-only
        try {
            File f = new File(path);
            file.close();
            // The new handle starts at position 0, and any write after this fails and returns
            // false.
            file = new RandomAccessFile(f, "r");
        } catch (Exception e) {
        }
    }

    public synchronized void rewind() {
        try {
            file.seek(0);
        } catch (Exception e) {
        }
    }

    public synchronized void seekToEnd() {
        // moves file pointer to end of file
        try {
            long len = file.length();
            file.seek(0);
            // Rounding the length down to even leaves the pointer on a sample boundary: a 7-byte
            // file seeks to 6.
            file.seek(2*(len/2));
        } catch (Exception e) {
        }
    }

    public synchronized boolean writeBytes(byte[] data, int offset, int numbytes) {
        // writes data to current file position
        try {
            // The write advances the file pointer, so consecutive calls lay data down in sequence
            // from the current position.
            file.write(data, offset, numbytes);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized boolean writeShorts(short[] data, int offset, int numshorts) {
        try {
            ByteBuffer bb = ByteBuffer.allocate (numshorts*2);
            // little-endian, as readShortRange decodes; the order is set before the view is made
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.asShortBuffer().put(data, offset, numshorts);
            file.write(bb.array());
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
