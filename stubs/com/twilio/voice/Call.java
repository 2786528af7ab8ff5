// Stand-in for Twilio Voice (com.twilio:voice-android), whose native libraries cannot load on this
// host. There is no Twilio service here: calls never connect and registration fails.
package com.twilio.voice;

public class Call {

    private boolean muted;

    Call() {
    }

    /** A call that never connected has no call SID. */
    public String getSid() {
        return null;
    }

    public void mute(boolean mute) {
        muted = mute;
    }

    public void disconnect() {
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
