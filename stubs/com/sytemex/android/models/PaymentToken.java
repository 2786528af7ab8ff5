// Stand-in for the WePay-like card tokenization SDK (package com.sytemex.android), which no registry
// serves: the token that stands for a tokenized card.
package com.sytemex.android.models;

public class PaymentToken {

    private final String tokenId;

    public PaymentToken(String tokenId) {
        this.tokenId = tokenId;
    }

    public String getTokenId() {
        return tokenId;
    }
}
