// Stand-in for ML Kit's SegmenterImpl.Factory (registered in the component container).
package segmenter;

import segmenterconfig.SegmenterConfig;

public final class SegmenterFactory {
    public Object create(SegmenterConfig config) {
        return new SegmenterOptions(config);
    }
}
