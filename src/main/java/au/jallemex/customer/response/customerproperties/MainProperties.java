/*
 * Gson model of a property's id and name; the values come from parsing or the constructor and have
 * no setters afterwards.
 */
package au.jallemex.customer.response.customerproperties;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MainProperties implements Serializable {
    @SerializedName("property_id")
    private int property_id;
    @SerializedName("property_name")
    private String property_name;

    public MainProperties(int property_id, String property_name) {
        this.property_id = property_id;
        this.property_name = property_name;
    }

    public int getProperty_id() {
        return property_id;
    }

    public String getProperty_name() {
        return property_name;
    }
}
