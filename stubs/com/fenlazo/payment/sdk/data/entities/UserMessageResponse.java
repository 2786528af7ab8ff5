// Stand-in for the eWAY Rapid-like payment SDK (package com.fenlazo.payment.sdk), which no registry
// serves: the readable messages for a list of error codes (RapidAPI.userMessage).
package com.fenlazo.payment.sdk.data.entities;

import java.util.List;

public class UserMessageResponse {

    private final List<String> errorMessages;

    public UserMessageResponse(List<String> errorMessages) {
        this.errorMessages = errorMessages;
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }
}
