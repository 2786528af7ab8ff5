/*
 * Adds card data and merchant credentials to the type and id kept by TransactionObject. The
 * Builder constructor is package-private, so outside code starts from
 * TransactionObject.createTransactionObject, chains cardData and merchantAuthentication, and then
 * calls build. getTokenWithRequest reads the result through the two getters.
 */
package au.jallemex.customer.customerpaymentmethodAPI.customerAuthorizedNetAPI;

import net.authorize.acceptsdk.datamodel.transaction.TransactionType;

/**
 * A request to exchange card data for a payment nonce.
 */
public class EncryptTransactionObject extends TransactionObject {

    private final CardData cardData;
    private final ClientKeyBasedMerchantAuthentication merchantAuthentication;

    /**
     * build checks nothing, so either field may be null; both must be set before the object
     * reaches getTokenWithRequest.
     */
    private EncryptTransactionObject(Builder builder) {
        super(builder.transactionType);
        cardData = builder.cardData;
        merchantAuthentication = builder.merchantAuthentication;
    }

    public CardData getCardData() {
        return cardData;
    }

    public ClientKeyBasedMerchantAuthentication getMerchantAuthentication() {
        return merchantAuthentication;
    }

    public static class Builder {

        private final TransactionType transactionType;
        private CardData cardData;
        private ClientKeyBasedMerchantAuthentication merchantAuthentication;

        Builder(TransactionType transactionType) {
            this.transactionType = transactionType;
        }

        public Builder cardData(CardData cardData) {
            this.cardData = cardData;
            return this;
        }

        public Builder merchantAuthentication(ClientKeyBasedMerchantAuthentication merchantAuthentication) {
            this.merchantAuthentication = merchantAuthentication;
            return this;
        }

        public EncryptTransactionObject build() {
            return new EncryptTransactionObject(this);
        }
    }
}
