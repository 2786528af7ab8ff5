/*
 * Gson model of the answer to deleting a saved card: a message type, its text and an authorization
 * flag.
 */
package au.jallemex.customer.response;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class CustomerDeleteCardResponse {
    @SerializedName("type")
    private CustomerUtils.MessageType type;
    @SerializedName("msg")
    private String msg;
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private Boolean authrezed;

    public CustomerUtils.MessageType getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Returns false when the flag was absent; this getter is spelled getAutherzed, unlike the
     * matching getter in the other responses.
     */
    public Boolean getAutherzed() {
        if (authrezed == null) {
            return false;
        }
        return authrezed;
    }
}
