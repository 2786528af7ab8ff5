// Stand-in for the Stripe Android SDK (com.stripe:stripe-android), whose dependency tree is too heavy
// for this build: the card to create a token for.
package com.stripe.android.model;

public class CardParams {

    private final String number;
    private final int expMonth;
    private final int expYear;
    private final String cvc;
    private final String name;

    public CardParams(String number, int expMonth, int expYear, String cvc, String name) {
        this.number = number;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public int getExpMonth() {
        return expMonth;
    }

    public int getExpYear() {
        return expYear;
    }

    public String getName() {
        return name;
    }
}
