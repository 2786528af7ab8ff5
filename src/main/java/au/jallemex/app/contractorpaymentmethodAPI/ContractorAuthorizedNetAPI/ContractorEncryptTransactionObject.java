/*
 * An encrypt request carrying card data and merchant authentication on top of the type and random
 * guid kept by ContractorTransactionObject. The Builder's constructor is package-private, so
 * outside code starts from ContractorTransactionObject.createTransactionObject, sets both parts
 * and calls build.
 */
package au.jallemex.app.contractorpaymentmethodAPI.ContractorAuthorizedNetAPI;

import net.authorize.acceptsdk.datamodel.transaction.TransactionType;

/**
 * A request to exchange card data for a payment nonce.
 */
public class ContractorEncryptTransactionObject extends ContractorTransactionObject {

    private final ContractorCardData cardData;
    private final ContractorClientKeyBasedMerchantAuthentication merchantAuthentication;

    /**
     * The superclass field initializer assigns the guid as the object is built, so each build
     * gives a new id.
     */
    private ContractorEncryptTransactionObject(Builder builder) {
        super(builder.transactionType);
        cardData = builder.cardData;
        merchantAuthentication = builder.merchantAuthentication;
    }

    public ContractorCardData getCardData() {
        return cardData;
    }

    public ContractorClientKeyBasedMerchantAuthentication getMerchantAuthentication() {
        return merchantAuthentication;
    }

    public static class Builder {

        private final TransactionType transactionType;
        /**
         * Both stay null unless their setters are called; getTokenWithRequest reads card fields
         * and merchant keys from them, so set both before sending.
         */
        private ContractorCardData cardData;
        private ContractorClientKeyBasedMerchantAuthentication merchantAuthentication;

        Builder(TransactionType transactionType) {
            this.transactionType = transactionType;
        }

        public Builder cardData(ContractorCardData cardData) {
            this.cardData = cardData;
            return this;
        }

        public Builder merchantAuthentication(ContractorClientKeyBasedMerchantAuthentication merchantAuthentication) {
            this.merchantAuthentication = merchantAuthentication;
            return this;
        }

        public ContractorEncryptTransactionObject build() {
            return new ContractorEncryptTransactionObject(this);
        }
    }
}
