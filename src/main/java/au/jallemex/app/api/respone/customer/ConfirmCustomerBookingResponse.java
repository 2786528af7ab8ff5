/*
 * Gson target carrying only a Utils.MessageType and a msg string, each null when its key is
 * absent.
 */
package au.jallemex.app.api.respone.customer;

import au.jallemex.app.Utils.Utils;

import com.google.gson.annotations.SerializedName;

public class ConfirmCustomerBookingResponse {
    @SerializedName("type")
    private Utils.MessageType type;
    @SerializedName("msg")
    private String msg;

    public Utils.MessageType getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }
}
