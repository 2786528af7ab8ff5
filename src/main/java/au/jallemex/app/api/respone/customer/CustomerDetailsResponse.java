/*
 * Gson target for an authorization flag and the Customer row under "customer"; the flag getter
 * never returns null.
 */
package au.jallemex.app.api.respone.customer;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.db.table.Customer;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class CustomerDetailsResponse {
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private Boolean authrezed;
    @SerializedName("customer")
    private Customer customerObject;

    /**
     * An absent or null flag becomes false, so the Boolean can be unboxed directly.
     */
    public Boolean getAuthrezed() {
        if (authrezed == null) {
            return false;
        }
        return authrezed;
    }

    public Customer getCustomerObject() {
        return customerObject;
    }
}
