// Stand-in for media3's ParsableByteArray: bytes `data`, read `position`, `limit`.
package androidx.media3.common.util;

public final class ParsableByteArray {
    public final byte[] data;
    public int position;
    public int limit;

    public ParsableByteArray(byte[] data) {
        this.data = data;
        this.limit = data.length;
    }

    public int bytesLeft() {
        return limit - position;
    }

    public int readUnsignedByte() {
        return data[position++] & 0xFF;
    }

    /** A value coded as a run of 0xFF bytes plus a final byte (SEI payload type / size). */
    public int readNon255TerminatedValue() {
        int value = 0, next;
        do {
            if (position >= limit) return -1;
            next = readUnsignedByte();
            value += next;
        } while (next == 0xFF);
        return value;
    }
}
