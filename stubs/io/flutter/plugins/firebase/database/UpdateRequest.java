// Stand-in for FlutterFire's UpdateRequest: path (a), child values by relative path (b).
package io.flutter.plugins.firebase.database;

import java.util.Map;

public final class UpdateRequest {
    public final String a;
    public final Map<String, Object> b;

    public UpdateRequest(String path, Map<String, Object> value) {
        a = path;
        b = value;
    }
}
