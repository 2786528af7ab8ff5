/*
 * Gson model of the customer's referral code, with a message and the referral settings object.
 */
package au.jallemex.customer.response;

import com.google.gson.annotations.SerializedName;

public class CustomerGetReferralCodeResponse {
    /**
     * Unlike the other responses, authrezed here is a plain int with no adapter, so a missing key
     * reads as 0 and callers compare numbers.
     */
    @SerializedName("authrezed")
    private int authrezed;
    @SerializedName("msg")
    private String msg;
    @SerializedName("referral_code")
    private String referral_code;
    @SerializedName("referral_code_settings")
    private CustomerReferralCodeSettingObject referral_code_settings;

    public int getAuthrezed() {
        return authrezed;
    }

    public String getMsg() {
        return msg;
    }

    public String getReferral_code() {
        return referral_code;
    }

    public CustomerReferralCodeSettingObject getReferral_code_settings() {
        return referral_code_settings;
    }
}
