// Stand-in for Firebase encoders' JsonDataEncoderBuilder settings: B object encoders (object -> map of fields),
// C value encoders (object -> string), D fallback encoder (or null), E ignore null values.
package P3;

import java.util.Map;
import java.util.function.Function;

public final class d_2 {
    public final Map<Class<?>, Function<Object, Map<String, Object>>> B;
    public final Map<Class<?>, Function<Object, String>> C;
    public final Function<Object, Map<String, Object>> D;
    public final boolean E;

    public d_2(Map<Class<?>, Function<Object, Map<String, Object>>> objectEncoders, Map<Class<?>, Function<Object, String>> valueEncoders,
            Function<Object, Map<String, Object>> fallback, boolean ignoreNullValues) {
        this.B = objectEncoders;
        this.C = valueEncoders;
        this.D = fallback;
        this.E = ignoreNullValues;
    }
}
