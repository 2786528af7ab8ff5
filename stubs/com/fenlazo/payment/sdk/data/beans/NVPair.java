// Stand-in for the eWAY Rapid-like payment SDK (package com.fenlazo.payment.sdk), which no registry
// serves: a name/value pair sent to and returned by RapidAPI.encryptValues.
package com.fenlazo.payment.sdk.data.beans;

public class NVPair {

    private final String name;
    private final String value;

    public NVPair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
