/*
 * Gson decodes the server's reply to adding or editing insurance into this class. Alongside the
 * status type, message, profile completeness and numeric "authrezed" flag read through
 * NumberToBooleanAdapter, it carries the saved record as a ContractorInsuranceResponse under
 * "result". Unlike AddChemicalsResponse, it does not implement Serializable.
 */
package au.jallemex.app.api.respone.profile;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class AddEditInsuransResponse {


    private static final String JSON_AUTHERZED = "authrezed";
    private static final String JSON_MSG = "msg";
    private static final String JSON_TYPE = "type";
    private static final String JSON_RESULT = "result";
    private static final String JSON_PROFILE_COMPLETENESS = "profile_completeness";


    /**
     * Null when the reply has no "result".
     */
    @SerializedName(JSON_RESULT)
    private ContractorInsuranceResponse resultInsuranceObject;

    /**
     * An int, 0 when the key is missing.
     */
    @SerializedName(JSON_PROFILE_COMPLETENESS)
    private int profile_completeness;


    /**
     * NumberToBooleanAdapter maps the number to a boolean; a missing key leaves false.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName(JSON_AUTHERZED)
    private boolean authrezed;

    @SerializedName(JSON_MSG)
    private String msg;


    /**
     * Package-private, with no private modifier.
     */
    @SerializedName(JSON_TYPE)
    Utils.MessageType type;

    public int getProfile_completeness() {
        return profile_completeness;
    }

    public void setProfile_completeness(int profile_completeness) {
        this.profile_completeness = profile_completeness;
    }


    public Utils.MessageType getType() {
        return type;
    }

    public void setType(Utils.MessageType type) {
        this.type = type;
    }


    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }


    /**
     * Uses the is-prefix, where the sibling reply classes use getAuthrezed.
     */
    public boolean isAuthrezed() {
        return authrezed;
    }

    public void setAuthrezed(boolean authrezed) {
        this.authrezed = authrezed;
    }

    public ContractorInsuranceResponse getResultInsuranceObject() {
        return resultInsuranceObject;
    }

    public void setResultInsuranceObject(ContractorInsuranceResponse resultInsuranceObject) {
        this.resultInsuranceObject = resultInsuranceObject;
    }


}
