// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which needs a Firebase
// project and Google Play services. No message can arrive from FCM here; the token is made locally.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** A data message: the sender under "from" and the data as the other string entries of the bundle. */
public class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (!key.equals("from") && value instanceof String) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /** Only data messages exist here, so there is no notification part. */
    public Notification getNotification() {
        return null;
    }

    public static class Notification {
    }
}
