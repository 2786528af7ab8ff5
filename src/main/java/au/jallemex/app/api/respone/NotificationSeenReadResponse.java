/*
 * Gson target for a reply that carries an "authrezed" flag, read through NumberToBooleanAdapter,
 * and a "msg" string.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class NotificationSeenReadResponse {
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private Boolean authrezed;
    @SerializedName("msg")
    private String msg;

    /**
     * Returns the field exactly as parsed, so it is null when the key was absent; unlike several
     * sibling responses it has no false fallback.
     */
    public Boolean getAuthrezed() {
        return authrezed;
    }

    public String getMsg() {
        return msg;
    }
}
