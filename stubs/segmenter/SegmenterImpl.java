// Stand-in for ML Kit's selfie SegmenterImpl. With no person model available, the mask is computed from the image:
// a pixel's person confidence grows with its colour distance from the background colour (the mean of the border pixels).
package segmenter;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import image.InputImage;
import segmentation.SegmentationResult;
import segmentation.Segmenter;
import vision.SegmenterClient;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Executor;

public final class SegmenterImpl implements Segmenter, SegmenterClient {
    /** Colour distance at which a pixel counts as surely person. */
    private static final float FULL_DISTANCE = 96f;
    private final Executor executor;
    private volatile boolean closed;

    /**
     * ML Kit's segmenter applies the options' detector mode and raw-size-mask setting, but here
     * they go unread, so every call gives a mask the size of the input bitmap, computed the same
     * way.
     */
    public SegmenterImpl(SegmenterOptions options, Executor executor) {
        this.executor = executor;
    }

    public Task process(InputImage image) {
        TaskCompletionSource source = new TaskCompletionSource();
        if (closed) {
            source.setException(new IllegalStateException("This detector is already closed!"));
            return source.getTask();
        }
        executor.execute(() -> {
            try {
                source.setResult(segment(image.bitmap));
            } catch (RuntimeException e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    private static SegmentationResult segment(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        long r = 0, g = 0, b = 0, n = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (y == 0 || y == h - 1 || x == 0 || x == w - 1) {
                    int c = pixels[y * w + x];
                    r += (c >> 16) & 255;
                    g += (c >> 8) & 255;
                    b += c & 255;
                    n++;
                }
            }
        }
        float br = r / (float) n, bg = g / (float) n, bb = b / (float) n;
        ByteBuffer buffer = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
        for (int c : pixels) {
            float dr = ((c >> 16) & 255) - br, dg = ((c >> 8) & 255) - bg, db = (c & 255) - bb;
            float distance = (float) Math.sqrt(dr * dr + dg * dg + db * db);
            buffer.putFloat(Math.min(1f, distance / FULL_DISTANCE));
        }
        buffer.rewind();
        return new SegmentationResult(buffer, w, h);
    }

    @Override
    public void close() {
        closed = true;
    }
}
