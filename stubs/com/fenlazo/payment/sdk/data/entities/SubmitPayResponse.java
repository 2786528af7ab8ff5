// Stand-in for the eWAY Rapid-like payment SDK (package com.fenlazo.payment.sdk), which no registry
// serves: the answer to RapidAPI.submitPayment.
package com.fenlazo.payment.sdk.data.entities;

public class SubmitPayResponse {

    private final String accessCode;
    private final String status;
    private final String errors;

    public SubmitPayResponse(String accessCode, String status, String errors) {
        this.accessCode = accessCode;
        this.status = status;
        this.errors = errors;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public String getStatus() {
        return status;
    }

    /** Comma-separated error codes, or null when the payment was accepted. */
    public String getErrors() {
        return errors;
    }
}
