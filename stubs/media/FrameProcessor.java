// Stand-in for a frame processor: applies its configured transform to a frame and keeps the latest output.
package media;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import shared.Handle;

public final class FrameProcessor {
    public final AtomicReference<Object> output = new AtomicReference<>();
    public final Function<Object, Object> config;

    public FrameProcessor(Function<Object, Object> config) {
        this.config = config;
    }

    /** Applies transform to the frame the handle holds; flags are unused by this stand-in. */
    public Object process(Handle frame, Function<Object, Object> transform, int flags) {
        return transform.apply(frame.owner);
    }
}
