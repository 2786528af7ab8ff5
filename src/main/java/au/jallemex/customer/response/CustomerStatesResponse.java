/*
 * Gson model of the list of state names, null when the states key is absent.
 */
package au.jallemex.customer.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CustomerStatesResponse {
    @SerializedName("states")
    private List<String> states;

    public List<String> getStates() {
        return states;
    }
}
