// Stand-in for Firebase Cloud Messaging's RemoteMessage: the data payload of one push.
package com.google.firebase.messaging;

import android.os.Bundle;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;

    /** Takes the push's string extras as its data, as FCM does with a delivered message intent. */
    public RemoteMessage(Bundle extras) {
        Map<String, String> map = new LinkedHashMap<>();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String) map.put(key, (String) value);
            }
        }
        data = Collections.unmodifiableMap(map);
    }

    public Map<String, String> getData() {
        return data;
    }
}
