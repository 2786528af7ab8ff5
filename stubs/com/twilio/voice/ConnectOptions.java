// Stand-in for Twilio Voice (com.twilio:voice-android), whose native libraries cannot load on this
// host. A placed call connects at once, as if answered, and ends when hung up; a token that grants
// incoming calls registers, and a call's push message (its twi_ fields) becomes a CallInvite.
package com.twilio.voice;

import java.util.HashMap;
import java.util.Map;

public class ConnectOptions {

    private final String accessToken;
    private final Map<String, String> params;

    private ConnectOptions(Builder builder) {
        accessToken = builder.accessToken;
        params = builder.params;
    }

    public static class Builder {

        private final String accessToken;
        private Map<String, String> params = new HashMap<>();

        public Builder(String accessToken) {
            this.accessToken = accessToken;
        }

        public Builder params(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public ConnectOptions build() {
            return new ConnectOptions(this);
        }
    }
}
