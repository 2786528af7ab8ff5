// Stand-in for the eWAY Rapid-like payment SDK (package com.fenlazo.payment.sdk), which no registry
// serves: the card of a transaction's customer (number and CVN as encrypted by RapidAPI).
package com.fenlazo.payment.sdk.data.beans;

public class CardDetails {

    private String name;
    private String number;
    private String expiryMonth;
    private String expiryYear;
    private String CVN;

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public void setExpiryMonth(String expiryMonth) {
        this.expiryMonth = expiryMonth;
    }

    public void setExpiryYear(String expiryYear) {
        this.expiryYear = expiryYear;
    }

    public void setCVN(String CVN) {
        this.CVN = CVN;
    }
}
