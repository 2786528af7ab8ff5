// Stand-in for Twilio Voice (com.twilio:voice-android), whose native libraries cannot load on this
// host. There is no Twilio service here: calls never connect and registration fails.
package com.twilio.voice;

public class RegistrationException extends Exception {

    private final int errorCode;

    public RegistrationException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
