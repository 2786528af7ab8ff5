// Stand-in for Twilio Voice (com.twilio:voice-android), whose native libraries cannot load on this
// host. There is no Twilio service here: calls never connect and registration fails.
package com.twilio.voice;

public interface RegistrationListener {

    void onRegistered(String accessToken, String fcmToken);

    void onError(RegistrationException registrationException, String accessToken, String fcmToken);
}
