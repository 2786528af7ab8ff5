/*
 * Gson target for a message type and the "discussion" entry, read as a ChatWithOfficeResultObject.
 */
package au.jallemex.app.api.respone.customer;

import au.jallemex.app.Utils.Utils;

import com.google.gson.annotations.SerializedName;

public class AddChatWithOfficeResponse {
    @SerializedName("type")
    private Utils.MessageType type;
    @SerializedName("discussion")
    private ChatWithOfficeResultObject discussion;

    public Utils.MessageType getType() {
        return type;
    }

    public ChatWithOfficeResultObject getDiscussion() {
        return discussion;
    }
}
