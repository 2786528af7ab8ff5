/*
 * Gson decodes the server's reply to adding a vehicle into this class. It carries the saved
 * vehicle as a ContractorVehicleResponse under "result", plus the status type, message, profile
 * completeness and an "authrezed" flag that NumberToBooleanAdapter turns from a number into a
 * boolean. Accessors pass values through unchanged.
 */
package au.jallemex.app.api.respone.profile;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class AddVehicleResponse {


    /**
     * Keeps the server's spelling "authrezed".
     */
    private static final String JSON_AUTHERZED = "authrezed";
    private static final String JSON_MSG = "msg";
    private static final String JSON_TYPE = "type";
    private static final String JSON_RESULT = "result";
    private static final String JSON_PROFILE_COMPLETENESS = "profile_completeness";


    /**
     * Null when the reply has no "result".
     */
    @SerializedName(JSON_RESULT)
    private ContractorVehicleResponse resultVehicleObject;


    /**
     * An int, 0 when the key is missing.
     */
    @SerializedName(JSON_PROFILE_COMPLETENESS)
    private int profile_completeness;


    @SerializedName(JSON_MSG)
    private String msg;

    /**
     * The adapter converts the numeric value; a missing key leaves false.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName(JSON_AUTHERZED)
    private boolean authrezed;


    /**
     * Package-private field, with no private modifier.
     */
    @SerializedName(JSON_TYPE)
    Utils.MessageType type;

    public int getProfile_completeness() {
        return profile_completeness;
    }

    public void setProfile_completeness(int profile_completeness) {
        this.profile_completeness = profile_completeness;
    }


    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean getAuthrezed() {
        return authrezed;
    }

    public void setAuthrezed(boolean authrezed) {
        this.authrezed = authrezed;
    }

    public Utils.MessageType getType() {
        return type;
    }

    public void setType(Utils.MessageType type) {
        this.type = type;
    }


    public ContractorVehicleResponse getResultVehicleObject() {
        return resultVehicleObject;
    }

    public void setResultVehicleObject(ContractorVehicleResponse resultVehicleObject) {
        this.resultVehicleObject = resultVehicleObject;
    }
}
