// Stand-in for media3's CeaUtil: hands the closed-caption bytes carried in SEI messages to the track outputs.
package androidx.media3.extractor;

import androidx.media3.common.util.ParsableByteArray;
import java.util.Arrays;

public final class CeaUtil {
    /** A track output: receives one sample of cc_data triplets. */
    public interface Output {
        void sample(long timeUs, byte[] ccData);
    }

    /** Walks the SEI messages; ATSC A/53 user data (type 4, country 0xB5, provider 0x31, "GA94", type 3) is passed on. */
    public static void consume(long timeUs, ParsableByteArray sei, Output[] outputs) {
        while (sei.bytesLeft() > 1) {
            int type = sei.readNon255TerminatedValue();
            int size = sei.readNon255TerminatedValue();
            if (size < 0 || size > sei.bytesLeft()) return;
            int next = sei.position + size;
            if (type == 4 && size >= 8) {
                int country = sei.readUnsignedByte();
                int provider = (sei.readUnsignedByte() << 8) | sei.readUnsignedByte();
                int user = (sei.readUnsignedByte() << 24) | (sei.readUnsignedByte() << 16) | (sei.readUnsignedByte() << 8) | sei.readUnsignedByte();
                int dataType = sei.readUnsignedByte();
                if (country == 0xB5 && provider == 0x31 && user == 0x47413934 && dataType == 3) {
                    int limit = sei.limit;
                    sei.limit = next;
                    consumeCcData(timeUs, sei, outputs);
                    sei.limit = limit;
                }
            }
            sei.position = next;
        }
    }

    /** Flags byte (process_cc_data_flag 0x40, cc_count), em_data, then cc_count triplets. */
    public static void consumeCcData(long timeUs, ParsableByteArray cc, Output[] outputs) {
        int flags = cc.readUnsignedByte();
        if ((flags & 0x40) == 0) return;
        cc.position++;
        int length = Math.min((flags & 0x1F) * 3, cc.bytesLeft());
        byte[] data = Arrays.copyOfRange(cc.data, cc.position, cc.position + length);
        cc.position += length;
        for (Output output : outputs) output.sample(timeUs, data);
    }
}
