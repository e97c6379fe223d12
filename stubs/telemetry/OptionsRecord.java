// Stand-in for ML Kit's segmenter options log record.
package telemetry;

import java.util.Map;

public final class OptionsRecord {
    public final Map<String, Object> options;

    public OptionsRecord(OptionsRecordBuilder builder) {
        this.options = builder.options;
    }
}
