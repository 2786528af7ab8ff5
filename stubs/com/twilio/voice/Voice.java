// Stand-in for Twilio Voice (com.twilio:voice-android), whose native libraries cannot load on this
// host. A placed call connects at once, as if answered, and ends when hung up; a token that grants
// incoming calls registers, and a call's push message (its twi_ fields) becomes a CallInvite.
package com.twilio.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

public class Voice {

    public static final int ERROR_INVALID_ACCESS_TOKEN = 20101;

    public enum RegistrationChannel {
        FCM
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private Voice() {
    }

    /** Answers a Call whose listener is told, on the main thread, that it rang and was answered. */
    public static Call connect(Context context, ConnectOptions connectOptions, final Call.Listener listener) {
        final Call call = new Call("CA" + UUID.randomUUID().toString().replace("-", ""), listener);
        handler.post(() -> {
            listener.onRinging(call);
            listener.onConnected(call);
        });
        return call;
    }

    /** The incoming call taken: its listener is told, on the main thread, that it is connected. */
    static Call accept(String callSid, final Call.Listener listener) {
        final Call call = new Call(callSid, listener);
        handler.post(() -> listener.onConnected(call));
        return call;
    }

    /**
     * A Twilio Voice push message: a call ("twilio.voice.call") becomes a CallInvite from twi_from
     * with the call id twi_call_sid, the caller's hang-up ("twilio.voice.cancel") a
     * CancelledCallInvite; the listener is told at once. Any other message is not Twilio's.
     */
    public static boolean handleMessage(Context context, Map<String, String> data, MessageListener listener) {
        String type = data.get("twi_message_type");
        String callSid = data.get("twi_call_sid");
        if (callSid == null) {
            return false;
        }
        if ("twilio.voice.call".equals(type)) {
            listener.onCallInvite(new CallInvite(data.get("twi_from"), callSid));
            return true;
        }
        if ("twilio.voice.cancel".equals(type)) {
            listener.onCancelledCallInvite(new CancelledCallInvite(data.get("twi_from"), callSid), null);
            return true;
        }
        return false;
    }

    /**
     * Registers (and unregisters) the device's FCM token for the calls to the access token's
     * identity: the token (a JWT) must grant incoming calls.
     */
    public static void register(final String accessToken, RegistrationChannel channel, final String fcmToken,
                                final RegistrationListener listener) {
        final boolean granted = grantsIncomingCalls(accessToken);
        handler.post(() -> {
            if (granted) {
                listener.onRegistered(accessToken, fcmToken);
            } else {
                listener.onError(new RegistrationException(ERROR_INVALID_ACCESS_TOKEN,
                        "The access token grants no incoming calls"), accessToken, fcmToken);
            }
        });
    }

    public static void unregister(final String accessToken, RegistrationChannel channel, final String fcmToken,
                                  final UnregistrationListener listener) {
        final boolean granted = grantsIncomingCalls(accessToken);
        handler.post(() -> {
            if (granted) {
                listener.onUnregistered(accessToken, fcmToken);
            } else {
                listener.onError(new RegistrationException(ERROR_INVALID_ACCESS_TOKEN,
                        "The access token grants no incoming calls"), accessToken, fcmToken);
            }
        });
    }

    /** Whether a JWT access token names an identity whose voice grant allows incoming calls. */
    private static boolean grantsIncomingCalls(String accessToken) {
        try {
            String payload = new String(Base64.getUrlDecoder().decode(accessToken.split("\\.")[1]), StandardCharsets.UTF_8);
            JSONObject grants = new JSONObject(payload).getJSONObject("grants");
            return !grants.getString("identity").isEmpty()
                    && grants.getJSONObject("voice").getJSONObject("incoming").getBoolean("allow");
        } catch (RuntimeException | JSONException e) {
            return false;
        }
    }
}
