// Stand-in for the eWAY Rapid-like payment SDK (package com.fenlazo.payment.sdk), which no registry
// serves: the kind of transaction submitted.
package com.fenlazo.payment.sdk.data.beans;

public enum TransactionType {
    Purchase
}
