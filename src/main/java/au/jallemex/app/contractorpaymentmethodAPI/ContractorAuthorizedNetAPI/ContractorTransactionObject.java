/*
 * Base of transaction requests, holding the transaction type and a random UUID string made per
 * instance, which buildRequest sends as data.id; createTransactionObject opens the encrypt
 * builder.
 */
package au.jallemex.app.contractorpaymentmethodAPI.ContractorAuthorizedNetAPI;

import net.authorize.acceptsdk.datamodel.transaction.TransactionType;

import java.util.UUID;

/**
 * A request to the Accept service; each one carries its own id.
 */
public class ContractorTransactionObject {

    private final TransactionType transactionType;
    /**
     * Each instance, including each build from the same Builder, gets a different value.
     */
    private final String guid = UUID.randomUUID().toString();

    ContractorTransactionObject(TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public static ContractorEncryptTransactionObject.Builder createTransactionObject(TransactionType transactionType) {
        return new ContractorEncryptTransactionObject.Builder(transactionType);
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public String getGuid() {
        return guid;
    }
}
