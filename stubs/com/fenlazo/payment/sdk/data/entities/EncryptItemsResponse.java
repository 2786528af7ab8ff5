// Stand-in for the eWAY Rapid-like payment SDK (package com.fenlazo.payment.sdk), which no registry
// serves: the answer to RapidAPI.encryptValues, the items encrypted in the order given, or errors.
package com.fenlazo.payment.sdk.data.entities;

import com.fenlazo.payment.sdk.data.beans.NVPair;

import java.util.List;

public class EncryptItemsResponse {

    private final List<NVPair> items;
    private final String errors;

    public EncryptItemsResponse(List<NVPair> items, String errors) {
        this.items = items;
        this.errors = errors;
    }

    public List<NVPair> getItems() {
        return items;
    }

    /** Comma-separated error codes, or null when the values were encrypted. */
    public String getErrors() {
        return errors;
    }
}
