// Stand-in for FlutterFire's DatabaseReferenceRequest: path, value, priority.
package io.flutter.plugins.firebase.database;

public final class DatabaseReferenceRequest {
    private final String path;
    private final Object value;
    private final Object priority;

    public DatabaseReferenceRequest(String path, Object value, Object priority) {
        this.path = path;
        this.value = value;
        this.priority = priority;
    }

    public String getPath() {
        return path;
    }

    public Object getValue() {
        return value;
    }

    public Object getPriority() {
        return priority;
    }
}
