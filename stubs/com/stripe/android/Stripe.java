// Stand-in for the Stripe Android SDK (com.stripe:stripe-android), whose dependency tree is too heavy
// for this build. Stripe's service cannot be reached from this host: every card is declined unless a
// test has set paid; then the token is made from the card and the publishable key. The callback is
// called on the calling thread.
package com.stripe.android;

import android.content.Context;

import com.stripe.android.model.CardParams;
import com.stripe.android.model.Token;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Stripe {

    /** Tests only: true makes cards tokenize; false (the default) declines them. */
    public static boolean paid = false;

    private final String publishableKey;

    public Stripe(Context context, String publishableKey) {
        this.publishableKey = publishableKey;
    }

    public void createCardToken(CardParams cardParams, ApiResultCallback<Token> callback) {
        if (!paid) {
            callback.onError(new Exception("Your card was declined: no payment service is available here."));
            return;
        }
        callback.onSuccess(new Token("tok_" + hash(publishableKey + "|" + cardParams.getNumber() + "|"
                + cardParams.getExpMonth() + "|" + cardParams.getExpYear()).substring(0, 24)));
    }

    private static String hash(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
