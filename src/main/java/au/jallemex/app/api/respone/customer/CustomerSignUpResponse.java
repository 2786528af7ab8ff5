/*
 * Holds the parsed reply to a customer sign-up: a message type and text, contact numbers, and the
 * customer record. That record reuses SearchCustomerResponse.SearchCustomer, so sign-up and search
 * hand callers the same shape. The class is Serializable, and the customer record is Serializable
 * as well.
 */
package au.jallemex.app.api.respone.customer;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.ContactNumbersResponse;
import au.jallemex.app.api.respone.newbooking.SearchCustomerResponse;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CustomerSignUpResponse implements Serializable {
    /**
     * Null when the reply has no "type" key.
     */
    @SerializedName("type")
    private Utils.MessageType type;
    @SerializedName("msg")
    private String msg;
    @SerializedName("contact_numbers")
    private ContactNumbersResponse contact_numbers;
    /**
     * Here "result" is a single object, whereas in the search reply it is an array.
     */
    @SerializedName("result")
    private SearchCustomerResponse.SearchCustomer result;

    public Utils.MessageType getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    public ContactNumbersResponse getContact_numbers() {
        return contact_numbers;
    }

    public SearchCustomerResponse.SearchCustomer getResult() {
        return result;
    }
}
