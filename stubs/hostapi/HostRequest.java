// Stand-in for the plugin's value-read request: the query modifiers applied at the key's location.
package hostapi;

import java.util.List;
import java.util.Map;

public final class HostRequest {
    public final List<Map<String, Object>> a;

    public HostRequest(List<Map<String, Object>> modifiers) {
        a = modifiers;
    }
}
