// Stand-in for ML Kit's SegmentationMask: width x height floats (person confidence) in native byte order.
package segmentation;

import java.nio.ByteBuffer;

public final class SegmentationResult {
    public final ByteBuffer buffer;
    public final int width;
    public final int height;

    public SegmentationResult(ByteBuffer buffer, int width, int height) {
        this.buffer = buffer;
        this.width = width;
        this.height = height;
    }
}
