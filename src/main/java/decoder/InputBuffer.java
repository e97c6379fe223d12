package decoder;

import androidx.media3.decoder.Buffer;
import java.nio.ByteBuffer;

/** Input buffer holding one encoded sample and its timestamp. */
public class InputBuffer extends Buffer {
    public ByteBuffer data;
    public long timeUs;

    public InputBuffer(int capacity) {
        this.data = ByteBuffer.allocate(capacity);
    }

    /** Clears the flags and the sample data so the buffer can be reused. */
    @Override
    public void clear() {
        super.clear();
        data.clear();
    }
}
