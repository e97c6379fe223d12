// Stand-in for Firebase encoders' JsonValueObjectEncoderContext: writes objects as JSON through their encoders.
package com.google.firebase.encoders.json;

import android.util.JsonWriter;
import com.google.firebase.encoders.EncodingException;
import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;
import java.util.function.Function;

public final class JsonValueObjectEncoderContext {
    public final JsonWriter jsonWriter;
    private final Map<Class<?>, Function<Object, Map<String, Object>>> objectEncoders;
    private final Map<Class<?>, Function<Object, String>> valueEncoders;
    private final Function<Object, Map<String, Object>> fallback;
    private final boolean ignoreNullValues;

    public JsonValueObjectEncoderContext(Writer writer, Map<Class<?>, Function<Object, Map<String, Object>>> objectEncoders, Map<Class<?>, Function<Object, String>> valueEncoders,
            Function<Object, Map<String, Object>> fallback, boolean ignoreNullValues) {
        this.jsonWriter = new JsonWriter(writer);
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallback = fallback;
        this.ignoreNullValues = ignoreNullValues;
    }

    /** Writes one value; an object with no encoder throws EncodingException. */
    public JsonValueObjectEncoderContext add(Object value) throws IOException {
        if (value == null) {
            jsonWriter.nullValue();
        } else if (value instanceof Number) {
            jsonWriter.value((Number) value);
        } else if (value instanceof Boolean) {
            jsonWriter.value((Boolean) value);
        } else if (value instanceof CharSequence) {
            jsonWriter.value(value.toString());
        } else if (value instanceof Collection) {
            jsonWriter.beginArray();
            for (Object item : (Collection<?>) value) add(item);
            jsonWriter.endArray();
        } else if (value instanceof Map) {
            jsonWriter.beginObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getValue() == null && ignoreNullValues) continue;
                jsonWriter.name(String.valueOf(entry.getKey()));
                add(entry.getValue());
            }
            jsonWriter.endObject();
        } else if (valueEncoders.containsKey(value.getClass())) {
            jsonWriter.value(valueEncoders.get(value.getClass()).apply(value));
        } else if (objectEncoders.containsKey(value.getClass())) {
            add(objectEncoders.get(value.getClass()).apply(value));
        } else if (fallback != null) {
            add(fallback.apply(value));
        } else {
            throw new EncodingException("Couldn't find encoder for type " + value.getClass().getCanonicalName());
        }
        return this;
    }

    /** Flushes the JSON written so far. */
    public void close() throws IOException {
        jsonWriter.flush();
    }
}
