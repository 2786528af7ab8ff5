// Stand-in for the WePay-like card tokenization SDK (package com.sytemex.android), which no registry
// serves: why a tokenization failed.
package com.sytemex.android.models;

public class Error {

    private final String message;
    private final String errorDescription;

    public Error(String message, String errorDescription) {
        this.message = message;
        this.errorDescription = errorDescription;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    @Override
    public String toString() {
        return message + ": " + errorDescription;
    }
}
