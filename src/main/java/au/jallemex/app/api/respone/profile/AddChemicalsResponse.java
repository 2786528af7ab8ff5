/*
 * Gson decodes the server's reply to saving a chemicals declaration into this class. It holds a
 * status type, a message, an "authrezed" flag turned from a number into a boolean by
 * NumberToBooleanAdapter, the profile completeness, and the saved record as a
 * DeclarationOfChemicalsResponse under "result". Java serialization of this object also serializes
 * that nested record.
 */
package au.jallemex.app.api.respone.profile;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AddChemicalsResponse implements Serializable {


    /**
     * The key keeps the server's spelling "authrezed"; changing it breaks the mapping.
     */
    private static final String JSON_AUTHERZED = "authrezed";
    private static final String JSON_MSG = "msg";
    private static final String JSON_TYPE = "type";
    private static final String JSON_RESULT = "result";
    private static final String JSON_PROFILE_COMPLETENESS = "profile_completeness";

    /**
     * Null when the reply carries no "result".
     */
    @SerializedName(JSON_RESULT)
    private DeclarationOfChemicalsResponse resultChemicalObject;


    /**
     * Defaults to 0 when the key is absent.
     */
    @SerializedName(JSON_PROFILE_COMPLETENESS)
    private int profile_completeness;

    /**
     * Package-private, so classes in this package can reach it without the accessors.
     */
    @SerializedName(JSON_TYPE)
    Utils.MessageType type;

    @SerializedName(JSON_MSG)
    private String msg;

    /**
     * The adapter turns the numeric JSON value into a boolean; a missing key leaves it false.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName(JSON_AUTHERZED)
    private boolean authrezed;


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

    public DeclarationOfChemicalsResponse getResultChemicalObject() {
        return resultChemicalObject;
    }

    public void setResultChemicalObject(DeclarationOfChemicalsResponse resultChemicalObject) {
        this.resultChemicalObject = resultChemicalObject;
    }

}
