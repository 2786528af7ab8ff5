/*
 * Gson model of a reply with a message type, an authorization flag and one discussion message.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class AddDiscussionResponse {
    @SerializedName("type")
    private Utils.MessageType type;
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private Boolean authrezed;
    /**
     * The message comes from the "discussion" key, not from "result" as in the sibling responses.
     */
    @SerializedName("discussion")
    private BookingDiscussionResultObject discussion;

    public Utils.MessageType getType() {
        return type;
    }

    public Boolean getAuthrezed() {
        // A null flag reads as false.
        if (authrezed == null) {
            return false;
        }
        return authrezed;
    }

    public BookingDiscussionResultObject getDiscussion() {
        return discussion;
    }
}
