// Stand-in for ML Kit's segmenter task options, made from a SegmenterConfig.
package segmenter;

import segmenterconfig.SegmenterConfig;

public final class SegmenterOptions {
    public final SegmenterConfig config;

    public SegmenterOptions(SegmenterConfig config) {
        this.config = config;
    }
}
