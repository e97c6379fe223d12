// Stand-in for media3's ReorderingSeiMessageQueue: its SeiConsumer callback (presentation time + SEI bytes).
package androidx.media3.container;

import androidx.media3.common.util.ParsableByteArray;

public final class ReorderingSeiMessageQueue {
    private ReorderingSeiMessageQueue() {
    }

    public interface SeiConsumer {
        void consume(long presentationTimeUs, ParsableByteArray seiBuffer);
    }
}
