/*
 * Gson target that reads its "result" key into a list of ServiceRates objects, null when the key
 * is absent.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.api.respone.customer.ServiceRates;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ServiceRatesResponse {
    @SerializedName("result")
    private ArrayList<ServiceRates> serviceRates;

    public ArrayList<ServiceRates> getServiceRates() {
        return serviceRates;
    }
}
