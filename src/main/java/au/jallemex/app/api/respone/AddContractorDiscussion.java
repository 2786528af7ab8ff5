/*
 * Gson model of a reply with a message type, an authorization flag and one ContractorDiscussion
 * under "result".
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.db.table.ContractorDiscussion;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class AddContractorDiscussion {
    @SerializedName("type")
    private Utils.MessageType type;
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private Boolean authrezed;
    @SerializedName("result")
    private ContractorDiscussion contractorDiscussion;

    public Utils.MessageType getType() {
        return type;
    }

    public Boolean getAuthrezed() {
        // NumberToBooleanAdapter yields null for a missing, blank or non-numeric flag; here that
        // case reads as false, so callers can unbox without a null check.
        if (authrezed == null) {
            return false;
        }
        return authrezed;
    }

    public ContractorDiscussion getContractorDiscussion() {
        return contractorDiscussion;
    }
}
