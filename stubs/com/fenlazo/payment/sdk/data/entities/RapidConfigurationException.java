// Stand-in for the eWAY Rapid-like payment SDK (package com.fenlazo.payment.sdk), which no registry
// serves: a configuration error of the SDK (callers declare and catch it).
package com.fenlazo.payment.sdk.data.entities;

public class RapidConfigurationException extends Exception {

    public RapidConfigurationException(String message) {
        super(message);
    }
}
