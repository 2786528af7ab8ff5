/*
 * Gson model of the terms and conditions: an authorization flag and the text held in result.
 */
package au.jallemex.customer.response;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class CustomerTermsAndConditionsResponse {
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private Boolean authrezed;
    @SerializedName("result")
    private String result;

    public Boolean getAuthrezed() {
        // An absent flag reads as false, so callers never unbox null.
        if (authrezed == null) {
            return false;
        }
        return authrezed;
    }

    public String getResult() {
        return result;
    }
}
