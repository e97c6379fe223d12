// Stand-in for FlutterFire's QueryRequest: path, modifiers, keepSynced value.
package io.flutter.plugins.firebase.database;

import java.util.List;
import java.util.Map;

public final class QueryRequest {
    private final String path;
    private final List<Map<String, Object>> modifiers;
    private final Boolean value;

    public QueryRequest(String path, List<Map<String, Object>> modifiers, Boolean value) {
        this.path = path;
        this.modifiers = modifiers;
        this.value = value;
    }

    public String getPath() {
        return path;
    }

    public List<Map<String, Object>> getModifiers() {
        return modifiers;
    }

    public Boolean getValue() {
        return value;
    }
}
