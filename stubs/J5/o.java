// Stand-in for Flutter's MethodCall: field a is the method name, a(key) reads one argument.
package J5;

import java.util.Map;
import org.json.JSONObject;

public final class o {
    public final String a;
    public final Object b;

    public o(String method, Object arguments) {
        this.a = method;
        this.b = arguments;
    }

    /** The named argument, or null when the arguments are null; other argument types throw. */
    @SuppressWarnings("unchecked")
    public <T> T a(String key) {
        if (b == null) return null;
        if (b instanceof Map) return (T) ((Map<?, ?>) b).get(key);
        if (b instanceof JSONObject) return (T) ((JSONObject) b).opt(key);
        throw new ClassCastException();
    }
}
