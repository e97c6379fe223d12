// Stand-in for media3's ParsableByteArray: bytes `a`, read position `b`, limit `c`.
package a0;

public final class t_2 {
    public final byte[] a;
    public int b;
    public int c;

    public t_2(byte[] data) {
        this.a = data;
        this.c = data.length;
    }

    public int left() {
        return c - b;
    }

    public int u8() {
        return a[b++] & 0xFF;
    }

    /** A value coded as a run of 0xFF bytes plus a final byte (SEI payload type / size). */
    public int non255() {
        int value = 0, next;
        do {
            if (b >= c) return -1;
            next = u8();
            value += next;
        } while (next == 0xFF);
        return value;
    }
}
