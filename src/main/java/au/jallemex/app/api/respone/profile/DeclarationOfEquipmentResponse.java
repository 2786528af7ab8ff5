/*
 * Gson fills this class with one saved equipment declaration: its id, the linked
 * contractor_info_id, the equipment as text, and its attachments as a list of ImagesResponse. It
 * also holds the reply's message and an "authrezed" flag that NumberToBooleanAdapter converts from
 * a number. AddEquipmentResponse nests it under "result".
 */
package au.jallemex.app.api.respone.profile;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class DeclarationOfEquipmentResponse implements Serializable {

    private static final String JSON_MSG = "msg";
    private static final String JSON_AUTHERZED = "authrezed";
    /**
     * Public, unlike the other keys, so other code can refer to the "id" key.
     */
    public static final String JSON_ID = "id";
    private static final String JSON_EQUIPMENT = "equipment";
    private static final String JSON_CONTRACTOR_INFO_ID = "contractor_info_id";
    private static final String JSON_ATTACHMENTS = "attachments";


    /**
     * The adapter turns the numeric value into a boolean; false when absent.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName(JSON_AUTHERZED)
    private boolean authrezed;

    @SerializedName(JSON_MSG)
    private String msg;

    /**
     * Defaults to 0 when the key is missing.
     */
    @SerializedName(JSON_ID)
    private int id;

    /**
     * Equipment stays one string, not a list.
     */
    @SerializedName(JSON_EQUIPMENT)
    private String equipment;

    @SerializedName(JSON_CONTRACTOR_INFO_ID)
    private int contractor_info_id;

    /**
     * Null when "attachments" is absent, and the getter returns null as well. Java serialization
     * of this object also writes this list, so the ImagesResponse items in it need to be
     * Serializable.
     */
    @SerializedName(JSON_ATTACHMENTS)
    private ArrayList<ImagesResponse> attachmentsEquipment;

    public ArrayList<ImagesResponse> getAttachmentsEquipment() {
        return attachmentsEquipment;
    }

    public void setAttachmentsEquipment(ArrayList<ImagesResponse> attachmentsEquipment) {
        this.attachmentsEquipment = attachmentsEquipment;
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

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getEquipment() {
        return equipment;
    }

    public void setEquipment(String equipment) {
        this.equipment = equipment;
    }

    public int getContractor_info_id() {
        return contractor_info_id;
    }

    public void setContractor_info_id(int contractor_info_id) {
        this.contractor_info_id = contractor_info_id;
    }


}
