// Stand-in for the WePay-like card tokenization SDK (package com.sytemex.android), which no registry
// serves: the card and card holder to tokenize.
package com.sytemex.android.models;

import android.location.Address;

import com.sytemex.android.enums.PaymentMethod;

public class PaymentInfo {

    private final String firstName;
    private final String lastName;
    private final String email;
    private final String paymentDescription;
    private final Address billingAddress;
    private final Address shippingAddress;
    private final PaymentMethod paymentMethod;
    private final String ccNumber;
    private final String cvv;
    private final String expMonth;
    private final String expYear;
    private final boolean isVirtualTerminal;

    public PaymentInfo(String firstName, String lastName, String email, String paymentDescription,
                       Address billingAddress, Address shippingAddress, PaymentMethod paymentMethod,
                       String ccNumber, String cvv, String expMonth, String expYear, boolean isVirtualTerminal) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.paymentDescription = paymentDescription;
        this.billingAddress = billingAddress;
        this.shippingAddress = shippingAddress;
        this.paymentMethod = paymentMethod;
        this.ccNumber = ccNumber;
        this.cvv = cvv;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.isVirtualTerminal = isVirtualTerminal;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public Address getBillingAddress() {
        return billingAddress;
    }

    public String getCcNumber() {
        return ccNumber;
    }

    public String getCvv() {
        return cvv;
    }

    public String getExpMonth() {
        return expMonth;
    }

    public String getExpYear() {
        return expYear;
    }
}
