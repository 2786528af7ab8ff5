// Stand-in for the Authorize.Net Accept SDK (net.authorize:accept-sdk-android), which no registry
// serves: the kind of request sent to the Accept service.
package net.authorize.acceptsdk.datamodel.transaction;

public enum TransactionType {
    SDK_TRANSACTION_ENCRYPTION
}
