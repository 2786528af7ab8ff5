/*
 * Holds the parsed reply that lists a customer's stored payment methods. Gson fills the three
 * fields from their JSON keys, and callers read them back only through the getters, since the
 * class has no setters.
 */
package au.jallemex.app.api.respone.customer;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CustomerPaymentMethodsResponse {
    /**
     * The flag is read through NumberToBooleanAdapter into a primitive boolean, so a reply without
     * the key reads as false.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authorized")
    private boolean authorized;
    /**
     * This is an int, so it reads as 0 when the key is absent.
     */
    @SerializedName("default_payment_method_id")
    private int default_payment_method_id;
    @SerializedName("customer_payment_methods")
    private ArrayList<CustomerPaymentMethod> customer_payment_methods;

    public boolean isAuthorized() {
        return authorized;
    }

    public int getDefault_payment_method_id() {
        return default_payment_method_id;
    }

    public ArrayList<CustomerPaymentMethod> getCustomer_payment_methods() {
        return customer_payment_methods;
    }
}
