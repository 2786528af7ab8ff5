/*
 * Gson model for a reply listing ContractorAttribute entries under result, together with a message
 * type and an authorization flag converted by NumberToBooleanAdapter.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.db.table.ContractorAttribute;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CustomerCustomAttributesResponse {
    @SerializedName("type")
    private Utils.MessageType type;
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private Boolean authrezed;
    @SerializedName("result")
    private ArrayList<ContractorAttribute> result;

    public Utils.MessageType getType() {
        return type;
    }

    /**
     * Null, as when the authrezed key is absent, is turned into false so callers can test the
     * result directly.
     */
    public Boolean getAuthrezed() {
        if (authrezed == null) {
            return false;
        }
        return authrezed;
    }

    public ArrayList<ContractorAttribute> getResult() {
        return result;
    }
}
