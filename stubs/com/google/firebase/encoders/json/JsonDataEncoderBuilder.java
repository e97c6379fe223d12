// Stand-in for Firebase encoders' JsonDataEncoderBuilder settings: object encoders (object -> map of fields), value
// encoders (object -> string), the fallback encoder (or null), whether null values are left out.
package com.google.firebase.encoders.json;

import java.util.Map;
import java.util.function.Function;

public final class JsonDataEncoderBuilder {
    public final Map<Class<?>, Function<Object, Map<String, Object>>> objectEncoders;
    public final Map<Class<?>, Function<Object, String>> valueEncoders;
    public final Function<Object, Map<String, Object>> fallbackEncoder;
    public final boolean ignoreNullValues;

    public JsonDataEncoderBuilder(Map<Class<?>, Function<Object, Map<String, Object>>> objectEncoders, Map<Class<?>, Function<Object, String>> valueEncoders,
            Function<Object, Map<String, Object>> fallback, boolean ignoreNullValues) {
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallback;
        this.ignoreNullValues = ignoreNullValues;
    }
}
