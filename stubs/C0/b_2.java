// Stand-in for media3's CeaUtil: hands the closed-caption bytes carried in SEI messages to the track outputs.
package C0;

import a0.t_2;
import java.util.Arrays;

public final class b_2 {
    /** A track output: receives one sample of cc_data triplets. */
    public interface Output {
        void sample(long timeUs, byte[] ccData);
    }

    /** consume: walks the SEI messages; ATSC A/53 user data (type 4, country 0xB5, provider 0x31, "GA94", type 3) is passed on. */
    public static void f(long timeUs, t_2 sei, Output[] outputs) {
        while (sei.left() > 1) {
            int type = sei.non255();
            int size = sei.non255();
            if (size < 0 || size > sei.left()) return;
            int next = sei.b + size;
            if (type == 4 && size >= 8) {
                int country = sei.u8();
                int provider = (sei.u8() << 8) | sei.u8();
                int user = (sei.u8() << 24) | (sei.u8() << 16) | (sei.u8() << 8) | sei.u8();
                int dataType = sei.u8();
                if (country == 0xB5 && provider == 0x31 && user == 0x47413934 && dataType == 3) {
                    int limit = sei.c;
                    sei.c = next;
                    g(timeUs, sei, outputs);
                    sei.c = limit;
                }
            }
            sei.b = next;
        }
    }

    /** consumeCcData: flags byte (process_cc_data_flag 0x40, cc_count), em_data, then cc_count triplets. */
    public static void g(long timeUs, t_2 cc, Output[] outputs) {
        int flags = cc.u8();
        if ((flags & 0x40) == 0) return;
        cc.b++;
        int length = Math.min((flags & 0x1F) * 3, cc.left());
        byte[] data = Arrays.copyOfRange(cc.a, cc.b, cc.b + length);
        cc.b += length;
        for (Output output : outputs) output.sample(timeUs, data);
    }
}
