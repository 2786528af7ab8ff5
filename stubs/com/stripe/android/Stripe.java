// Stand-in for the Stripe Android SDK (com.stripe:stripe-android), whose dependency tree is too heavy
// for this build. Stripe's service cannot be reached from this host: every card is declined unless a
// test has set paid; then the token is made from the card and the publishable key and carries the card's
// last digits, expiry and holder. The callback is called on the calling thread.
package com.stripe.android;

import android.content.Context;

import com.stripe.android.model.CardParams;
import com.stripe.android.model.Token;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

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
        // As Stripe keeps the card with its token, the token carries what Stripe tells the server
        // of it: the last four digits, the expiry (a two-digit year taken as 20xx) and the holder.
        String digits = cardParams.getNumber().replaceAll("[^0-9]", "");
        int year = cardParams.getExpYear() < 100 ? 2000 + cardParams.getExpYear() : cardParams.getExpYear();
        String card = digits.substring(Math.max(0, digits.length() - 4)) + "|" + String.format("%02d", cardParams.getExpMonth())
                + "|" + year + "|" + (cardParams.getName() == null ? "" : cardParams.getName());
        callback.onSuccess(new Token("tok_" + hash(publishableKey + "|" + cardParams.getNumber() + "|"
                + cardParams.getExpMonth() + "|" + cardParams.getExpYear()).substring(0, 24) + "_"
                + Base64.getUrlEncoder().withoutPadding().encodeToString(card.getBytes(StandardCharsets.UTF_8))));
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
