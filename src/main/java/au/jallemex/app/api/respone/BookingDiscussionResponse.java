/*
 * Gson model of a booking discussion thread: an authorization flag, a username and business name,
 * the users in the conversation and the list of messages, each message carrying its own replies.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class BookingDiscussionResponse implements Serializable {
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private Boolean authrezed;
    @SerializedName("username")
    private String username;
    @SerializedName("business_name")
    private String business_name;
    @SerializedName("conversation_users")
    private ArrayList<ConversationUser> conversation_users;
    @SerializedName("result")
    private ArrayList<BookingDiscussionResultObject> result;

    public Boolean getAuthrezed() {
        // A null flag reads as false, so the Boolean unboxes without a check.
        if (authrezed == null) {
            return false;
        }
        return authrezed;
    }

    public String getUsername() {
        return username;
    }

    public String getBusiness_name() {
        return business_name;
    }

    public ArrayList<ConversationUser> getConversation_users() {
        return conversation_users;
    }

    public ArrayList<BookingDiscussionResultObject> getResult() {
        return result;
    }

    /**
     * Static, unlike the ResultObject inner classes elsewhere, so it needs no outer instance and
     * serializes without pulling in the enclosing response.
     */
    public static class ConversationUser implements Serializable {
        @SerializedName("avatar")
        private String avatar;
        @SerializedName("username")
        private String username;

        public String getAvatar() {
            return avatar;
        }

        public String getUsername() {
            return username;
        }
    }
}
