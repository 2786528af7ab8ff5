// Stand-in for Twilio Voice (com.twilio:voice-android), whose native libraries cannot load on this
// host. A placed call connects at once, as if answered, and ends when hung up; registration fails
// (no push messages can come here).
package com.twilio.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class Voice {

    public static final int ERROR_NO_SERVICE = 31000;

    public enum RegistrationChannel {
        FCM
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private Voice() {
    }

    /** Answers a Call whose listener is told, on the main thread, that it rang and was answered. */
    public static Call connect(Context context, ConnectOptions connectOptions, final Call.Listener listener) {
        final Call call = new Call(listener);
        handler.post(() -> {
            listener.onRinging(call);
            listener.onConnected(call);
        });
        return call;
    }

    /** No push message can come from Twilio here, so none is a Twilio Voice message. */
    public static boolean handleMessage(Context context, Map<String, String> data, MessageListener listener) {
        return false;
    }

    public static void register(final String accessToken, RegistrationChannel channel, final String fcmToken,
                                final RegistrationListener listener) {
        handler.post(() -> listener.onError(new RegistrationException(ERROR_NO_SERVICE,
                "No Twilio service is available here"), accessToken, fcmToken));
    }

    public static void unregister(final String accessToken, RegistrationChannel channel, final String fcmToken,
                                  final UnregistrationListener listener) {
        handler.post(() -> listener.onError(new RegistrationException(ERROR_NO_SERVICE,
                "No Twilio service is available here"), accessToken, fcmToken));
    }
}
