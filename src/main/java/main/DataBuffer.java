/*
 * Growable big-endian byte buffer for building and parsing packets. Writers append at position and
 * grow the array through ensureCapacity. Readers advance position and throw IOException when the
 * bytes asked for pass the array's end. The no-arg constructor starts a 16-byte write buffer. The
 * byte[] constructor wraps received data for reading and sets mode 1, which makes toByteArray
 * return the unread remainder. After release the array is null, so any later call fails.
 */
package main;

import java.io.IOException;
import java.io.UTFDataFormatException;

public final class DataBuffer {

    /**
     * Backing array; in write mode it is usually longer than the data written.
     */
    private byte[] buffer;

    /**
     * Index of the next byte to read or write.
     */
    private int position = 0;

    /**
     * 0 for a write buffer, 1 for a wrapped array being read.
     */
    private byte mode;

    public DataBuffer() {
        this((byte) 0);
    }

    /**
     * The parameter only distinguishes this constructor; its value is ignored.
     */
    private DataBuffer(byte unused) {
        this.buffer = new byte[16];
        this.position = 0;
    }

    public DataBuffer(byte[] buffer) {
        // The caller's array is used as is, so changes to it are seen by later reads.
        this.buffer = buffer;
        this.position = 0;
        this.mode = 1;
    }

    private byte[] copyRange(int offset, int length) {
        // A length of -1, or one past the end, is cut to the rest of the array: with 10 bytes and
        // offset 4, length becomes 6.
        if (length == -1 || offset + length > this.buffer.length) {
            length = this.buffer.length - offset;
        }
        byte[] copy = new byte[length];
        System.arraycopy(this.buffer, offset, copy, 0, length);
        return copy;
    }

    private void ensureCapacity(int additional) {
        // Uses >=, so it grows even when the data would fill the array exactly. With 16 bytes at
        // position 12, writeInt grows the array to 24.
        if (this.position + additional >= this.buffer.length) {
            byte[] expanded = new byte[this.buffer.length + additional * 2];
            System.arraycopy(this.buffer, 0, expanded, 0, this.buffer.length);
            this.buffer = expanded;
        }
    }

    private boolean wouldOverrun(int count) {
        return this.position + count > this.buffer.length;
    }

    private int readUnsignedByte() throws IOException {
        if (wouldOverrun(1)) {
            throw new IOException("\u9519\u8bef\uff0c\u8bfb\u5230\u6d41\u672b\u5c3e\u4e86\uff01");
        }
        // Masked to 0–255 so the length bytes of readUTF are not sign-extended.
        return this.buffer[this.position++] & 0xff;
    }

    public final void writeByte(byte value) {
        ensureCapacity(1);
        this.buffer[this.position++] = value;
    }

    public final void writeUnsignedByte(int value) {
        writeByte((byte) value);
    }

    public final void writeLong(long value) {
        ensureCapacity(8);
        this.buffer[this.position + 7] = (byte) ((int) (value >>> 0));
        this.buffer[this.position + 6] = (byte) ((int) (value >>> 8));
        this.buffer[this.position + 5] = (byte) ((int) (value >>> 16));
        this.buffer[this.position + 4] = (byte) ((int) (value >>> 24));
        this.buffer[this.position + 3] = (byte) ((int) (value >>> 32));
        this.buffer[this.position + 2] = (byte) ((int) (value >>> 40));
        this.buffer[this.position + 1] = (byte) ((int) (value >>> 48));
        // Most significant byte first, as in writeInt and writeShort.
        this.buffer[this.position + 0] = (byte) ((int) (value >>> 56));
        this.position += 8;
    }

    // Modified UTF-8 with a two-byte big-endian length prefix.
    public final void writeUTF(String s) {
        int utfLen = 0;
        // Counts encoded bytes: characters 1–127 take one, zero and up to 0x7FF take two, and
        // higher ones take three. "aé中" needs 1+2+3 = 6 bytes plus the 2-byte prefix.
        int strLen = s.length();
        for (int i = 0; i < strLen; i++) {
            char ch = s.charAt(i);
            if (ch > 0 && ch <= 127) {
                utfLen++;
            } else if (ch > 2047) {
                utfLen += 3;
            } else {
                utfLen += 2;
            }
        }
        byte[] bytes = new byte[utfLen + 2];
        bytes[0] = (byte) ((utfLen >>> 8) & 0xFF);
        bytes[1] = (byte) ((utfLen >>> 0) & 0xFF);
        int pos = 0;
        int j = 2;
        // Copies the leading run of one-byte characters directly.
        while (pos < strLen) {
            char ch = s.charAt(pos);
            if (ch <= 0 || ch > 127) {
                break;
            }
            bytes[j] = (byte) ch;
            pos++;
            j++;
        }
        // i += pos - i makes i follow pos, which each branch advances by one.
        for (int i = pos; i < strLen; i += pos - i) {
            char ch = s.charAt(i);
            if (ch > 0 && ch <= 127) {
                bytes[j++] = (byte) ch;
                pos++;
            } else if (ch > 2047) {
                bytes[j++] = (byte) (0xE0 | ((ch >> 12) & 0x0F));
                bytes[j++] = (byte) (0x80 | ((ch >> 6) & 0x3F));
                bytes[j++] = (byte) (0x80 | ((ch >> 0) & 0x3F));
                pos++;
            } else {
                bytes[j++] = (byte) (0xC0 | ((ch >> 6) & 0x1F));
                bytes[j++] = (byte) (0x80 | ((ch >> 0) & 0x3F));
                pos++;
            }
        }
        // Encoding into a temporary array first means capacity is checked once for the whole
        // string.
        ensureCapacity(bytes.length);
        System.arraycopy(bytes, 0, this.buffer, this.position, bytes.length);
        this.position += bytes.length;
    }

    public final void writeShort(short value) {
        ensureCapacity(2);
        this.buffer[this.position + 1] = (byte) (value >>> 0);
        this.buffer[this.position + 0] = (byte) (value >>> 8);
        this.position += 2;
    }

    public final void writeBoolean(boolean value) {
        ensureCapacity(1);
        this.buffer[this.position++] = value ? (byte) 1 : (byte) 0;
    }

    public final boolean readBoolean() throws IOException {
        if (wouldOverrun(1)) {
            throw new IOException("\u9519\u8bef\uff0c\u8bfb\u5230\u6d41\u672b\u5c3e\u4e86\uff01");
        }
        return this.buffer[this.position++] != 0;
    }

    public final byte readByte() throws IOException {
        if (wouldOverrun(1)) {
            throw new IOException("\u9519\u8bef\uff0c\u8bfb\u5230\u6d41\u672b\u5c3e\u4e86\uff01");
        }
        return this.buffer[this.position++];
    }

    public final void writeUnsignedShort(int value) {
        writeShort((short) value);
    }

    public final short readShort() throws IOException {
        if (wouldOverrun(2)) {
            throw new IOException("\u9519\u8bef\uff0c\u8bfb\u5230\u6d41\u672b\u5c3e\u4e86\uff01");
        }
        // The byte at position is the high byte.
        short value = (short) ((((int) this.buffer[this.position + 1] & 0xFF) << 0) + (((int) this.buffer[this.position + 0] & 0xFF) << 8));
        this.position += 2;
        return value;
    }

    public final void writeInt(int value) {
        ensureCapacity(4);
        this.buffer[this.position + 3] = (byte) (value >>> 0);
        this.buffer[this.position + 2] = (byte) (value >>> 8);
        this.buffer[this.position + 1] = (byte) (value >>> 16);
        this.buffer[this.position + 0] = (byte) (value >>> 24);
        this.position += 4;
    }

    public final int readInt() throws IOException {
        if (wouldOverrun(4)) {
            throw new IOException("\u9519\u8bef\uff0c\u8bfb\u5230\u6d41\u672b\u5c3e\u4e86\uff01");
        }
        int value = (((int) this.buffer[this.position + 3] & 0xFF) << 0) + (((int) this.buffer[this.position + 2] & 0xFF) << 8) + (((int) this.buffer[this.position + 1] & 0xFF) << 16) + (((int) this.buffer[this.position + 0] & 0xFF) << 24);
        this.position += 4;
        return value;
    }

    /**
     * Unlike the typed readers, this never throws: -1 or an oversized count is cut to the bytes
     * left, and position moves past them.
     */
    public final byte[] readBytes(int count) {
        if (count == -1 || this.position + count > this.buffer.length) {
            count = this.buffer.length - this.position;
        }
        byte[] out = new byte[count];
        System.arraycopy(this.buffer, this.position, out, 0, count);
        this.position += count;
        return out;
    }

    public final long readLong() throws IOException {
        if (wouldOverrun(8)) {
            throw new IOException("\u9519\u8bef\uff0c\u8bfb\u5230\u6d41\u672b\u5c3e\u4e86\uff01");
        }
        long value = (((long) this.buffer[this.position + 7] & 0xFFL) << 0) + (((long) this.buffer[this.position + 6] & 0xFFL) << 8) + (((long) this.buffer[this.position + 5] & 0xFFL) << 16) + (((long) this.buffer[this.position + 4] & 0xFFL) << 24) + (((long) this.buffer[this.position + 3] & 0xFFL) << 32) + (((long) this.buffer[this.position + 2] & 0xFFL) << 40) + (((long) this.buffer[this.position + 1] & 0xFFL) << 48) + (((long) this.buffer[this.position + 0] & 0xFFL) << 56);
        this.position += 8;
        return value;
    }

    public final String readUTF() throws IOException {
        int hi = readUnsignedByte();
        int lo = readUnsignedByte();
        // Length is hi * 256 + lo, so "00 05" announces five bytes.
        int utfLen = ((hi | lo) < 0) ? -1 : ((hi << 8) + (lo << 0));
        if (utfLen != -1) {
            if (wouldOverrun(utfLen)) {
                throw new IOException("\u9519\u8bef\uff0c\u8bfb\u5230\u6d41\u672b\u5c3e\u4e86\uff01");
            }
            byte[] bytes = readBytes(utfLen);
            // Sized to utfLen because every character takes at least one byte.
            char[] chars = new char[utfLen];
            int count = 0;
            int out = 0;
            while (count < utfLen) {
                int c = bytes[count] & 0xFF;
                if (c > 127) {
                    break;
                }
                count++;
                chars[out++] = (char) c;
            }
            while (count < utfLen) {
                int c = bytes[count] & 0xFF;
                int cls = (c >> 4);
                // The high nibble gives the width: 0–7 is one byte, 12–13 two, and 14 three.
                // Continuation bytes 8–11 in a leading position, or 15, throw.
                switch (cls) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        count++;
                        chars[out++] = (char) c;
                        break;
                    case 12:
                    case 13:
                        count += 2;
                        chars[out++] = (char) (((c & 31) << 6) | (bytes[count - 1] & 63));
                        break;
                    case 14:
                        count += 3;
                        chars[out++] = (char) (((c & 15) << 12) | ((bytes[count - 2] & 63) << 6) | ((bytes[count - 1] & 63) << 0));
                        break;
                    default:
                        throw new UTFDataFormatException("malformed input around byte " + count);
                }
            }
            return new String(chars, 0, out);
        }
        System.err.println("Error!! ByteArray: readUTF()");
        return "ERROR";
    }

    public final byte[] toByteArray() {
        // In read mode, copyRange cuts the length to the bytes after position, and null means
        // everything was read. In write mode, the result is a copy of the written bytes, or the
        // backing array itself when it is exactly full.
        if (this.mode == 1) {
            return this.position < this.buffer.length ? copyRange(this.position, this.buffer.length) : null;
        }
        return this.position < this.buffer.length ? copyRange(0, this.position) : this.buffer;
    }

    public final void release() {
        this.buffer = null;
    }
}
