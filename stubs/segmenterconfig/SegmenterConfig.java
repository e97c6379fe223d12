// Stand-in for ML Kit's SelfieSegmenterOptions (stream mode, raw size mask off).
package segmenterconfig;

public final class SegmenterConfig {
    public final int detectorMode = 1;
    public final boolean rawSizeMask = false;
}
