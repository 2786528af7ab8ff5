// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which needs a Firebase
// project and Google Play services. No message can arrive from FCM here; the token is made locally.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String token = UUID.randomUUID().toString();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** The registration token of this app instance, made once per process. */
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
