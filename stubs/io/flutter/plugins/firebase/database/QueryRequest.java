// Stand-in for FlutterFire's QueryRequest: path (a), modifiers (b), keepSynced value (c).
package io.flutter.plugins.firebase.database;

import java.util.List;
import java.util.Map;

public final class QueryRequest {
    public final String a;
    public final List<Map<String, Object>> b;
    public final Boolean c;

    public QueryRequest(String path, List<Map<String, Object>> modifiers, Boolean value) {
        a = path;
        b = modifiers;
        c = value;
    }
}
