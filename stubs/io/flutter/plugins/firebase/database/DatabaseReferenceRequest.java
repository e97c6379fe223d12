// Stand-in for FlutterFire's DatabaseReferenceRequest: path (a), value (b), priority (c).
package io.flutter.plugins.firebase.database;

public final class DatabaseReferenceRequest {
    public final String a;
    public final Object b;
    public final Object c;

    public DatabaseReferenceRequest(String path, Object value, Object priority) {
        a = path;
        b = value;
        c = priority;
    }
}
