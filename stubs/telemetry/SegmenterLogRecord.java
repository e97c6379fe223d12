// Stand-in for ML Kit's segmenter log record.
package telemetry;

public final class SegmenterLogRecord {
    public final int version;
    public SegmenterType segmenterType;
    public OptionsRecord optionsRecord;

    public SegmenterLogRecord(int version) {
        this.version = version;
    }
}
