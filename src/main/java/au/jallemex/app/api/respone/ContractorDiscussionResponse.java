/*
 * Holds the Gson-parsed reply that carries a contractor discussion thread: an authorization flag,
 * the users in the conversation (reusing the ConversationUser type from BookingDiscussionResponse)
 * and the discussion rows as ContractorDiscussion objects.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.db.table.ContractorDiscussion;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ContractorDiscussionResponse implements Serializable {
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private Boolean authrezed;
    @SerializedName("conversation_users")
    private ArrayList<BookingDiscussionResponse.ConversationUser> conversation_users;
    @SerializedName("contractor_discussions")
    private ArrayList<ContractorDiscussion> contractorDiscussions;

    /**
     * A missing authrezed key leaves the boxed field null, and that case is reported as false
     * rather than unboxed.
     */
    public Boolean getAuthrezed() {
        if (authrezed == null) {
            return false;
        }
        return authrezed;
    }

    public ArrayList<BookingDiscussionResponse.ConversationUser> getConversation_users() {
        return conversation_users;
    }

    public ArrayList<ContractorDiscussion> getContractorDiscussions() {
        return contractorDiscussions;
    }
}
