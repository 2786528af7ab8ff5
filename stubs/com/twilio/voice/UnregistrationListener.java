// Stand-in for Twilio Voice (com.twilio:voice-android), whose native libraries cannot load on this
// host. A placed call connects at once, as if answered, and ends when hung up; a token that grants
// incoming calls registers, and a call's push message (its twi_ fields) becomes a CallInvite.
package com.twilio.voice;

public interface UnregistrationListener {

    void onUnregistered(String accessToken, String fcmToken);

    void onError(RegistrationException registrationException, String accessToken, String fcmToken);
}
