/*
 * AcceptSDKApiClient calls one of the two methods for each completed request, always on the main
 * thread.
 */
package au.jallemex.customer.customerpaymentmethodAPI.customerAuthorizedNetAPI;

import net.authorize.acceptsdk.datamodel.transaction.response.EncryptTransactionResponse;

public interface EncryptTransactionCallback {

    void onEncryptionFinished(EncryptTransactionResponse response);

    void onErrorReceived(CustomerErrorTransactionResponse error);
}
