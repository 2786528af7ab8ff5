/*
 * Gson reply to a discussion delete, with an authorization flag and a result flag, both converted
 * by NumberToBooleanAdapter.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class DeleteDiscussionResponse {
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private Boolean authrezed;
    /**
     * Declared as a primitive boolean, so an absent result key reads as false.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("result")
    private boolean result;

    public Boolean getAuthrezed() {
        if (authrezed == null) {
            return false;
        }
        return authrezed;
    }

    public boolean getResult() {
        return result;
    }
}
