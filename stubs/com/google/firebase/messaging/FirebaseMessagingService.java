// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which needs a Firebase
// project and Google Play services. No message can arrive from FCM here; the token is made locally.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
