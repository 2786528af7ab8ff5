/*
 * Receives the result of getTokenWithRequest: either the nonce descriptor and value, or the parsed
 * error response, never both.
 */
package au.jallemex.app.contractorpaymentmethodAPI.ContractorAuthorizedNetAPI;

import net.authorize.acceptsdk.datamodel.transaction.response.EncryptTransactionResponse;

public interface ContractorEncryptTransactionCallback {

    void onEncryptionFinished(EncryptTransactionResponse response);

    void onErrorReceived(ContractorErrorTransactionResponse error);
}
