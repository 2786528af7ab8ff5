package au.jallemex.customer.response.customerproperties;

import com.google.gson.annotations.SerializedName;

public class MainProperties {
    @SerializedName("property_id")
    private int property_id;
    @SerializedName("property_name")
    private String property_name;

    public int getProperty_id() {
        return property_id;
    }

    public String getProperty_name() {
        return property_name;
    }
}
