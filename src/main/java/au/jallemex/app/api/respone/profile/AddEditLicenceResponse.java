/*
 * Holds the parsed reply to adding or editing a licence: the message type and text, an
 * authorization flag, profile completeness, and the saved licence under "result".
 */
package au.jallemex.app.api.respone.profile;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class AddEditLicenceResponse {
    @SerializedName("type")
    private Utils.MessageType type;
    @SerializedName("msg")
    private String msg;
    /**
     * A primitive boolean here, unlike the boxed flag in the employee and owner replies, so a
     * missing key already reads as false and isAuthrezed needs no null check.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private boolean authrezed;
    @SerializedName("profile_completeness")
    private int profile_completeness;
    @SerializedName("result")
    private ContractorLicenceResponse resultLicenceObject;

    public Utils.MessageType getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    public boolean isAuthrezed() {
        return authrezed;
    }

    public int getProfile_completeness() {
        return profile_completeness;
    }

    public ContractorLicenceResponse getResultLicenceObject() {
        return resultLicenceObject;
    }
}
