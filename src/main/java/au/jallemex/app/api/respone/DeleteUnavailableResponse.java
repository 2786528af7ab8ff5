/*
 * Gson reply to deleting an unavailable period, with a NumberToBooleanAdapter authorization flag
 * and a raw is_success integer.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class DeleteUnavailableResponse {
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private Boolean authrezed;
    /**
     * Kept as the int that was sent; a missing key leaves it 0.
     */
    @SerializedName("is_success")
    private int isSuccess;

    public Boolean getAuthrezed() {
        if (authrezed == null) {
            return false;
        }
        return authrezed;
    }

    public int getIsSuccess() {
        return isSuccess;
    }
}
