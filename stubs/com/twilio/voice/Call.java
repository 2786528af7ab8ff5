// Stand-in for Twilio Voice (com.twilio:voice-android), whose native libraries cannot load on this
// host. A placed call connects at once, as if answered, and ends when hung up; a token that grants
// incoming calls registers, and a call's push message (its twi_ fields) becomes a CallInvite.
package com.twilio.voice;

import android.os.Handler;
import android.os.Looper;

public class Call {

    private final Listener listener;
    private final String sid;
    private boolean muted;
    private boolean ended;

    Call(String sid, Listener listener) {
        this.sid = sid;
        this.listener = listener;
    }

    public String getSid() {
        return sid;
    }

    public void mute(boolean mute) {
        muted = mute;
    }

    /** Hangs up: the listener is told, on the main thread, that the call ended (once). */
    public void disconnect() {
        if (!ended) {
            ended = true;
            new Handler(Looper.getMainLooper()).post(() -> listener.onDisconnected(this, null));
        }
    }

    public interface Listener {

        void onConnectFailure(Call call, CallException callException);

        void onRinging(Call call);

        void onConnected(Call call);

        void onReconnecting(Call call, CallException callException);

        void onReconnected(Call call);

        void onDisconnected(Call call, CallException callException);
    }
}
