/*
 * Gson reply to deleting a scheduled visit; it reads the authorized key, not authrezed, and
 * getAuthorized maps a missing value to false.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class DeleteScheduledVisitResponse {
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authorized")
    private Boolean authorized;

    public Boolean getAuthorized() {
        if (authorized == null) {
            return false;
        }
        return authorized;
    }
}
