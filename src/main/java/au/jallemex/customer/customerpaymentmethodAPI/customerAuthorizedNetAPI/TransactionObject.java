/*
 * Base of EncryptTransactionObject, holding the transaction type passed to the builder and an id
 * drawn from UUID.randomUUID. The id is new for every instance, and buildRequest sends it as
 * data.id; createTransactionObject is the public way to start building one.
 */
package au.jallemex.customer.customerpaymentmethodAPI.customerAuthorizedNetAPI;

import net.authorize.acceptsdk.datamodel.transaction.TransactionType;

import java.util.UUID;

/**
 * A request to the Accept service; each one carries its own id.
 */
public class TransactionObject {

    private final TransactionType transactionType;
    private final String guid = UUID.randomUUID().toString();

    TransactionObject(TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public static EncryptTransactionObject.Builder createTransactionObject(TransactionType transactionType) {
        return new EncryptTransactionObject.Builder(transactionType);
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public String getGuid() {
        return guid;
    }
}
