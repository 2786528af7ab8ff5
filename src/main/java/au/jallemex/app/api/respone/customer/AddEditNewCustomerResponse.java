/*
 * Plain data holder whose fields Gson maps to and from JSON keys; only contact_numbers carries an
 * explicit SerializedName, and the other fields bind under their own field names. Every method
 * reads or writes exactly one field, and no method reads one field while setting another.
 */
package au.jallemex.app.api.respone.customer;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.ContactNumbersResponse;
import au.jallemex.app.models.CreateNewCustomerObject;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AddEditNewCustomerResponse {
    @SerializedName("contact_numbers")
    private ContactNumbersResponse contact_numbers;
    private String msg;
    private Utils.MessageType type;
    private final String JSON_CONTACT_NUMBERS = "contact_numbers";
    /**
     * Starts at -1: when Gson builds the object through its no-argument constructor and the JSON
     * has no customer_id key, the field keeps -1, so -1 means no id was received, while 0 means
     * the server sent 0.
     */
    private int customer_id = -1;
    private int profile_id;

    public CreateNewCustomerObject getCustomer() {
        return customer;
    }

    private CreateNewCustomerObject customer;

    /**
     * Works on the field authrezed, which is also the JSON key Gson binds for it; the accessor
     * names play no part in the mapping.
     */
    public int getAutherized() {
        return authrezed;
    }

    public void setAutherized(int authrezed) {
        this.authrezed = authrezed;
    }

    private int authrezed;


    public ContactNumbersResponse getContact_numbers() {
        return contact_numbers;
    }

    public void setContact_numbers(ContactNumbersResponse contact_numbers) {
        this.contact_numbers = contact_numbers;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Utils.MessageType getType() {
        return type;
    }

    public void setType(Utils.MessageType type) {
        this.type = type;
    }

    /**
     * Backs the customer_id field; the JSON key stays customer_id whatever these methods are
     * called, since Gson binds fields rather than accessors.
     */
    public int getCustomerId() {
        return customer_id;
    }

    public void setCustomerId(int customerId) {
        this.customer_id = customerId;
    }

    private ArrayList<CustomerContacts> customer_contacts;

    public ArrayList<CustomerContacts> getCustomer_contacts() {
        return customer_contacts;
    }

    public void setCustomer_contacts(ArrayList<CustomerContacts> customer_contacts) {
        this.customer_contacts = customer_contacts;
    }

    public void setCustomer(CreateNewCustomerObject customer) {
        this.customer = customer;
    }

    public int getProfile_id() {
        return profile_id;
    }

    public void setProfile_id(int profile_id) {
        this.profile_id = profile_id;
    }
}
