/*
 * Gson model of one customer property: the property id, the id of the customer's own entry, a
 * value and the fields under it.
 */
package au.jallemex.customer.response.customerproperties;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class CustomerProperties implements Serializable {
    @SerializedName("property_id")
    private int property_id;
    @SerializedName("customer_property_id")
    private int customer_property_id;
    @SerializedName("value")
    private String value;
    @SerializedName("fields")
    private ArrayList<CustomerPropertiesFields> fields;

    /**
     * Builds a property without fields, so getFields returns null on such an object; code using
     * this constructor must not assume a list.
     */
    public CustomerProperties(int property_id, int customer_property_id, String value) {
        this.property_id = property_id;
        this.customer_property_id = customer_property_id;
        this.value = value;
    }

    public int getProperty_id() {
        return property_id;
    }

    public int getCustomer_property_id() {
        return customer_property_id;
    }

    public String getValue() {
        return value;
    }

    public ArrayList<CustomerPropertiesFields> getFields() {
        return fields;
    }
}
