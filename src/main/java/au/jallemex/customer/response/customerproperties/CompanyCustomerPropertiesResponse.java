/*
 * Gson model of the company's customer properties, a list of CustomerProperties each with its
 * fields.
 */
package au.jallemex.customer.response.customerproperties;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CompanyCustomerPropertiesResponse {
    @SerializedName("properties")
    private ArrayList<CustomerProperties> properties;

    public ArrayList<CustomerProperties> getProperties() {
        return properties;
    }
}
