// Stand-in for ML Kit's segmenter type enum.
package telemetry;

public enum SegmenterType {
    TYPE_THICK
}
