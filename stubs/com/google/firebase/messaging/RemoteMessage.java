// Stand-in for Firebase Cloud Messaging: a received message, built from the intent's extras.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Only the data payload is exposed here, while Firebase's RemoteMessage also offers getFrom,
 * getMessageId and getNotification.
 */
public class RemoteMessage {
    private final Bundle extras;
    private final Map<String, String> data;

    public RemoteMessage(Bundle extras) {
        this.extras = extras == null ? new Bundle() : extras;
        Map<String, String> map = new HashMap<>();
        for (String key : this.extras.keySet()) {
            Object value = this.extras.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key"))
                map.put(key, (String) value);
        }
        data = Collections.unmodifiableMap(map);
    }

    /** The message's data payload. */
    public Map<String, String> getData() {
        return data;
    }
}
