// Stand-in for the eWAY Rapid-like payment SDK (package com.fenlazo.payment.sdk), which no registry
// serves: what RapidAPI.submitPayment charges.
package com.fenlazo.payment.sdk.data.beans;

public class Transaction {

    private Customer customer;
    private Payment payment;
    private TransactionType transactionType;

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setPayment(Payment payment) {
        this.payment = payment;
    }

    public Payment getPayment() {
        return payment;
    }

    public void setTransactionType(TransactionType transactionType) {
        this.transactionType = transactionType;
    }
}
