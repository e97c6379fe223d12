// Stand-in for Firebase encoders' JsonValueObjectEncoderContext: writes objects as JSON through their encoders.
package P3;

import android.util.JsonWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;
import java.util.function.Function;

public final class e {
    public final JsonWriter b;
    private final Map<Class<?>, Function<Object, Map<String, Object>>> objectEncoders;
    private final Map<Class<?>, Function<Object, String>> valueEncoders;
    private final Function<Object, Map<String, Object>> fallback;
    private final boolean ignoreNullValues;

    public e(Writer writer, Map<Class<?>, Function<Object, Map<String, Object>>> objectEncoders, Map<Class<?>, Function<Object, String>> valueEncoders,
            Function<Object, Map<String, Object>> fallback, boolean ignoreNullValues) {
        this.b = new JsonWriter(writer);
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallback = fallback;
        this.ignoreNullValues = ignoreNullValues;
    }

    /** add: writes one value; an object with no encoder throws N3.b_2. */
    public e f(Object value) throws IOException {
        if (value == null) {
            b.nullValue();
        } else if (value instanceof Number) {
            b.value((Number) value);
        } else if (value instanceof Boolean) {
            b.value((Boolean) value);
        } else if (value instanceof CharSequence) {
            b.value(value.toString());
        } else if (value instanceof Collection) {
            b.beginArray();
            for (Object item : (Collection<?>) value) f(item);
            b.endArray();
        } else if (value instanceof Map) {
            b.beginObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getValue() == null && ignoreNullValues) continue;
                b.name(String.valueOf(entry.getKey()));
                f(entry.getValue());
            }
            b.endObject();
        } else if (valueEncoders.containsKey(value.getClass())) {
            b.value(valueEncoders.get(value.getClass()).apply(value));
        } else if (objectEncoders.containsKey(value.getClass())) {
            f(objectEncoders.get(value.getClass()).apply(value));
        } else if (fallback != null) {
            f(fallback.apply(value));
        } else {
            throw new N3.b_2("Couldn't find encoder for type " + value.getClass().getCanonicalName());
        }
        return this;
    }

    /** close: flushes the JSON written so far. */
    public void h() throws IOException {
        b.flush();
    }
}
