/*
 * General Gson reply model: a message type and text, flags for authorization, success and
 * validity, an sms string and a list of messages, a formatted mobile number and a full number
 * list, a Complaint, a store link and an update type. Each reply fills only the keys present in
 * its JSON; the others stay null, or false for the primitive flags.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.db.table.Complaint;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class MsgResponse {
    @SerializedName("type")
    private Utils.MessageType type;
    @SerializedName("msg")
    private String msg;
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private Boolean authrezed;
    /**
     * success and is_valid are primitive, so a missing key reads as false, while authrezed is
     * boxed.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("success")
    private boolean success;
    @SerializedName("sms")
    private String sms;
    @SerializedName("messages")
    private ArrayList<String> messages;
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("is_valid")
    private boolean is_valid;
    @SerializedName("mobile1_formatted")
    private String mobile1_formatted;
    @SerializedName("full_numbers")
    private List<String> full_numbers;
    @SerializedName("complaint")
    private Complaint complaint;
    @SerializedName("store_link")
    private String storeLink;
    @SerializedName("update_type")
    private String update_type;

    public Utils.MessageType getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Unlike the other reply classes here, this returns the boxed value unchanged, so it is null
     * when authrezed is absent and must be checked before unboxing.
     */
    public Boolean getAuthrezed() {
        return authrezed;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getSms() {
        return sms;
    }

    public ArrayList<String> getMessages() {
        return messages;
    }

    public boolean isIs_valid() {
        return is_valid;
    }

    public String getMobile1_formatted() {
        return mobile1_formatted;
    }

    public List<String> getFull_numbers() {
        return full_numbers;
    }

    public Complaint getComplaint() {
        return complaint;
    }

    public String getStoreLink() {
        return storeLink;
    }

    public String getUpdate_type() {
        return update_type;
    }
}
