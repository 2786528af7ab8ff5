// Stand-in for the Authorize.Net Accept SDK (net.authorize:accept-sdk-android), which no registry
// serves: the payment nonce (opaque data) that stands for the card data sent.
package net.authorize.acceptsdk.datamodel.transaction.response;

public class EncryptTransactionResponse {

    private final String dataDescriptor;
    private final String dataValue;

    public EncryptTransactionResponse(String dataDescriptor, String dataValue) {
        this.dataDescriptor = dataDescriptor;
        this.dataValue = dataValue;
    }

    public String getDataDescriptor() {
        return dataDescriptor;
    }

    public String getDataValue() {
        return dataValue;
    }
}
