/*
 * Holds the reply to a request for repeated booking dates: a message, an authorized flag, a
 * message type and two Date lists, all bound by Gson from the keys in @SerializedName.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;

public class RepeatedBookingDatesResponse {
    @SerializedName("msg")
    private String msg;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * The key here is "authorized", not "authrezed" as in the other responses, and getAuthorized
     * returns the raw Boolean, which is null when the key is absent.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authorized")
    private Boolean authorized;

    public Boolean getAuthorized() {
        return authorized;
    }

    public void setAuthorized(Boolean authorized) {
        this.authorized = authorized;
    }

    public Utils.MessageType getType() {
        return type;
    }

    public void setType(Utils.MessageType type) {
        this.type = type;
    }

    @SerializedName("type")
    Utils.MessageType type;

    /**
     * Each element is read by the Date handling of the Gson instance doing the parsing. Nothing
     * here pairs start and end entries or checks that the two lists have the same length.
     */
    @SerializedName("customized_start")
    private ArrayList<Date> customized_start;

    public ArrayList<Date> getCustomized_start() {
        return customized_start;
    }

    public void setCustomized_start(ArrayList<Date> customized_start) {
        this.customized_start = customized_start;
    }

    public ArrayList<Date> getCustomized_end() {
        return customized_end;
    }

    public void setCustomized_end(ArrayList<Date> customized_end) {
        this.customized_end = customized_end;
    }

    @SerializedName("customized_end")
    private ArrayList<Date> customized_end;
}
