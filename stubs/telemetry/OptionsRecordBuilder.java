// Stand-in for ML Kit's segmenter options log record builder.
package telemetry;

import java.util.Map;

public final class OptionsRecordBuilder {
    public Map<String, Object> options;
}
