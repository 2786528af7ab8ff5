/*
 * Gson fills this class with one saved chemicals declaration: its id, the linked
 * contractor_info_id, and the chemicals as a single string, plus the message and the numeric
 * "authrezed" flag that NumberToBooleanAdapter turns into a boolean. It implements Serializable,
 * and every field is a primitive or a String.
 */
package au.jallemex.app.api.respone.profile;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DeclarationOfChemicalsResponse implements Serializable {

    private static final String JSON_MSG = "msg";
    private static final String JSON_AUTHERZED = "authrezed";
    private static final String JSON_ID = "id";
    private static final String JSON_CHEMICALS = "chemicals";
    private static final String JSON_CONTRACTOR_INFO_ID = "contractor_info_id";


    /**
     * A number in the JSON, turned into a boolean by the adapter; false when absent.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName(JSON_AUTHERZED)
    private boolean authrezed;

    @SerializedName(JSON_MSG)
    private String msg;

    /**
     * 0 when the key is missing, which is also the int default.
     */
    @SerializedName(JSON_ID)
    private int id;

    /**
     * Kept as one string, not as a list of items.
     */
    @SerializedName(JSON_CHEMICALS)
    private String chemicals;

    /**
     * Links the declaration to contractor information by id; 0 when absent.
     */
    @SerializedName(JSON_CONTRACTOR_INFO_ID)
    private int contractor_info_id;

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

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


    public String getChemicals() {
        return chemicals;
    }

    public void setChemicals(String chemicals) {
        this.chemicals = chemicals;
    }

    public int getContractor_info_id() {
        return contractor_info_id;
    }

    public void setContractor_info_id(int contractor_info_id) {
        this.contractor_info_id = contractor_info_id;
    }


}
