/*
 * Gson target for a customer contact reply: a message type and text, an authorization flag, a
 * ContactNumbersResponse block, and the CustomerContact row under "result".
 */
package au.jallemex.app.api.respone.bookingDetails;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.api.respone.ContactNumbersResponse;
import au.jallemex.app.db.table.CustomerContact;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class AddEditCustomerContactResponse {
    @SerializedName("type")
    private Utils.MessageType type;
    @SerializedName("msg")
    private String msg;
    /**
     * A primitive boolean, unlike the Boolean flags in most sibling responses, so an absent key
     * already reads as false and isAuthrezed needs no null check.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private boolean authrezed;
    /**
     * Holds a nested ContactNumbersResponse object; it is null when the key is absent.
     */
    @SerializedName("contact_numbers")
    private ContactNumbersResponse contact_numbers;
    @SerializedName("result")
    private CustomerContact customerContact;

    public Utils.MessageType getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    public boolean isAuthrezed() {
        return authrezed;
    }

    public ContactNumbersResponse getContact_numbers() {
        return contact_numbers;
    }

    public CustomerContact getCustomerContact() {
        return customerContact;
    }
}
