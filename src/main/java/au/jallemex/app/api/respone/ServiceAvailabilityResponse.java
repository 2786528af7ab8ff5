/*
 * Gson target for an authorization flag and a "result" list of ServiceAvailabilityItem rows; the
 * flag getter never returns null.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.db.table.ServiceAvailabilityItem;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ServiceAvailabilityResponse {
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private Boolean authrezed;
    @SerializedName("result")
    private ArrayList<ServiceAvailabilityItem> services;

    /**
     * An absent or null flag becomes false, so the returned Boolean is always safe to unbox.
     */
    public Boolean getAuthrezed() {
        if (authrezed == null) {
            return false;
        }
        return authrezed;
    }

    public ArrayList<ServiceAvailabilityItem> getServices() {
        return services;
    }
}
