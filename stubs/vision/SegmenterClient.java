// Stand-in for ML Kit's closeable detector base (MobileVisionBase).
package vision;

import java.io.Closeable;

public interface SegmenterClient extends Closeable {
    @Override
    void close();
}
