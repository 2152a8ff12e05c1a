/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (see FirebaseMessagingService): a data
 * message, made from the extras of the intent that delivers it.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Only the data payload is kept; FCM's RemoteMessage also offers the sender, message id and
 * notification.
 */
public class RemoteMessage {

    private final Map<String, String> data;

    RemoteMessage(Bundle extras) {
        Map<String, String> map = new LinkedHashMap<>();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // FCM's own keys are not part of the payload
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                    map.put(key, (String) value);
                }
            }
        }
        data = Collections.unmodifiableMap(map);
    }

    /** The message's data payload: string keys and values. */
    public Map<String, String> getData() {
        return data;
    }
}
