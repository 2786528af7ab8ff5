/*
 * Immutable card details built through the nested Builder: its constructor takes number and
 * expiry, while cvvCode and cardHolderName are optional setters. buildRequest in
 * ContractorAcceptSDKApiClient reads the getters to fill the token object.
 */
package au.jallemex.app.contractorpaymentmethodAPI.ContractorAuthorizedNetAPI;

/**
 * The card sent to the Accept service to be exchanged for a payment nonce.
 */
public class ContractorCardData {

    private final String cardNumber;
    private final String expirationMonth;
    private final String expirationYear;
    private final String cvvCode;
    private final String cardHolderName;

    /**
     * Fields are copied at build time, so later setter calls on the same Builder don't change a
     * card already built.
     */
    private ContractorCardData(Builder builder) {
        cardNumber = builder.cardNumber;
        expirationMonth = builder.expirationMonth;
        expirationYear = builder.expirationYear;
        cvvCode = builder.cvvCode;
        cardHolderName = builder.cardHolderName;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getExpirationMonth() {
        return expirationMonth;
    }

    public String getExpirationYear() {
        return expirationYear;
    }

    public String getCvvCode() {
        return cvvCode;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public static class Builder {

        private final String cardNumber;
        private final String expirationMonth;
        private final String expirationYear;
        /**
         * Null unless set; buildRequest then leaves the matching key out of the request.
         */
        private String cvvCode;
        private String cardHolderName;

        public Builder(String cardNumber, String expirationMonth, String expirationYear) {
            this.cardNumber = cardNumber;
            this.expirationMonth = expirationMonth;
            this.expirationYear = expirationYear;
        }

        /**
         * Returns the builder so setters chain, e.g. new Builder(n, m, y).cvvCode(c).build().
         */
        public Builder cvvCode(String cvvCode) {
            this.cvvCode = cvvCode;
            return this;
        }

        public Builder cardHolderName(String cardHolderName) {
            this.cardHolderName = cardHolderName;
            return this;
        }

        public ContractorCardData build() {
            return new ContractorCardData(this);
        }
    }
}
