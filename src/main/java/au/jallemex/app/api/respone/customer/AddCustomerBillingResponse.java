/*
 * Gson target for a billing add reply: a message type and text, an authorization flag, the stored
 * CustomerAddBillingInfoDataResponse under "result", and a list of error strings.
 */
package au.jallemex.app.api.respone.customer;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class AddCustomerBillingResponse implements Serializable {
    @SerializedName("type")
    private Utils.MessageType type;
    @SerializedName("msg")
    private String msg;
    /**
     * A primitive boolean, so an absent key reads as false without any null handling.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private boolean authrezed;
    @SerializedName("result")
    private CustomerAddBillingInfoDataResponse result;
    /**
     * Error strings under "error"; the list is null when the key is absent, so check before
     * reading entries.
     */
    @SerializedName("error")
    private ArrayList<String> error;

    public Utils.MessageType getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    public boolean isAuthrezed() {
        return authrezed;
    }

    public CustomerAddBillingInfoDataResponse getResult() {
        return result;
    }

    public ArrayList<String> getError() {
        return error;
    }
}
