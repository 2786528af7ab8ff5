/*
 * Gson model of a reply with a message type, an authorization flag and the posted reply under
 * "result".
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class AddReplyBookingDiscussion {
    @SerializedName("type")
    private Utils.MessageType type;
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private Boolean authrezed;
    /**
     * One ReplyDiscussionResponse object, the same type that fills a discussion's replies list.
     */
    @SerializedName("result")
    private ReplyDiscussionResponse replyDiscussionResponse;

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

    public ReplyDiscussionResponse getReplyDiscussionResponse() {
        return replyDiscussionResponse;
    }
}
