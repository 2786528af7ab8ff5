/*
 * Gson reply holding the CustomerProperities list under result and a success flag read through
 * NumberToBooleanAdapter.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GetCustomerProperties {
    /**
     * Primitive boolean, so a missing success key reads as false; this reply carries no
     * authorization flag.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("success")
    private boolean success;
    @SerializedName("result")
    private ArrayList<CustomerProperities> customerProperities;

    public boolean isSuccess() {
        return success;
    }

    public ArrayList<CustomerProperities> getCustomerProperities() {
        return customerProperities;
    }
}
