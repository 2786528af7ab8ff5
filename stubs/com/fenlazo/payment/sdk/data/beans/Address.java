// Stand-in for the eWAY Rapid-like payment SDK (package com.fenlazo.payment.sdk), which no registry
// serves: a customer's address.
package com.fenlazo.payment.sdk.data.beans;

public class Address {

    private String street1;
    private String city;
    private String state;
    private String postalCode;

    public void setStreet1(String street1) {
        this.street1 = street1;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }
}
