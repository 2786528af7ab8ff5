/*
 * Gson target for a referral code check: a message type and text, an authorization flag, and the
 * discount as a double.
 */
package au.jallemex.app.api.respone.customer;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class CheckReferralCodeValidityResponse {
    @SerializedName("type")
    private Utils.MessageType type;
    @SerializedName("msg")
    private String msg;
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private Boolean authrezed;
    /**
     * Stays 0.0 when the key is absent, so a missing discount reads the same as zero.
     */
    @SerializedName("referral_code_discount")
    private double referral_code_discount;

    public Utils.MessageType getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * An absent or null flag becomes false, so callers can branch on it directly.
     */
    public Boolean getAuthrezed() {
        if (authrezed == null) {
            return false;
        }
        return authrezed;
    }

    public double getReferral_code_discount() {
        return referral_code_discount;
    }
}
