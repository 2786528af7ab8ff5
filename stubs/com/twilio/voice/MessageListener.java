// Stand-in for Twilio Voice (com.twilio:voice-android), whose native libraries cannot load on this
// host. There is no Twilio service here: calls never connect and registration fails.
package com.twilio.voice;

public interface MessageListener {

    void onCallInvite(CallInvite callInvite);

    void onCancelledCallInvite(CancelledCallInvite cancelledCallInvite, CallException callException);
}
