// Stand-in for the Stripe Android SDK (com.stripe:stripe-android), whose dependency tree is too heavy
// for this build: a card token.
package com.stripe.android.model;

public class Token {

    private final String id;

    public Token(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
