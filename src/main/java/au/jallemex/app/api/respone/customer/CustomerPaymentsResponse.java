/*
 * Holds a parsed reply that carries a customer's payments together with their payment methods.
 * Gson fills the fields from their JSON keys, and there are no setters, so the values stay as
 * parsed.
 */
package au.jallemex.app.api.respone.customer;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CustomerPaymentsResponse {
    /**
     * Primitive boolean, so a missing key gives false without any null check.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authorized")
    private boolean authorized;
    /**
     * Null rather than empty when the key is absent, and likewise for payments.
     */
    @SerializedName("customer_payment_methods")
    private ArrayList<CustomerPaymentMethod> customer_payment_methods;
    @SerializedName("payments")
    private ArrayList<CustomerPayment> payments;

    public boolean isAuthorized() {
        return authorized;
    }

    public ArrayList<CustomerPaymentMethod> getCustomer_payment_methods() {
        return customer_payment_methods;
    }

    public ArrayList<CustomerPayment> getPayments() {
        return payments;
    }
}
