/*
 * Gson target carrying a Utils.MessageType, a msg string, an authorization flag and a
 * profile_completeness int.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class ServicesAvailabilityAddDeleteResponse {
    /**
     * Gson maps the JSON string onto a Utils.MessageType constant by name; a value that matches no
     * constant yields null.
     */
    @SerializedName("type")
    private Utils.MessageType type;
    @SerializedName("msg")
    private String msg;
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private Boolean authrezed;
    /**
     * Stays 0 when the key is absent.
     */
    @SerializedName("profile_completeness")
    private int profile_completeness;

    public Utils.MessageType getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * An absent or null flag reads as false, so callers can unbox without a null check.
     */
    public Boolean getAuthrezed() {
        if (authrezed == null) {
            return false;
        }
        return authrezed;
    }

    public int getProfile_completeness() {
        return profile_completeness;
    }
}
