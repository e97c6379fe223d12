// Stand-in for ML Kit's options-to-log-record converter.
package configlogging;

import segmenterconfig.SegmenterConfig;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ConfigConverter {
    private ConfigConverter() {
    }

    public static Map<String, Object> convert(SegmenterConfig config) {
        Map<String, Object> options = new LinkedHashMap<>();
        options.put("detectorMode", config.detectorMode);
        options.put("rawSizeMask", config.rawSizeMask);
        return options;
    }
}
