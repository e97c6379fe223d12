// Stand-in for FlutterFire's UpdateRequest: path, child values by relative path.
package io.flutter.plugins.firebase.database;

import java.util.Map;

public final class UpdateRequest {
    private final String path;
    private final Map<String, Object> value;

    public UpdateRequest(String path, Map<String, Object> value) {
        this.path = path;
        this.value = value;
    }

    public String getPath() {
        return path;
    }

    public Map<String, Object> getValue() {
        return value;
    }
}
