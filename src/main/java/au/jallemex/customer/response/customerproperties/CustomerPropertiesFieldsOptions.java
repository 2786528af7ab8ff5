/*
 * Gson model of one choice of a property field: its own id, the id of the field it belongs to, and
 * its value text, all read only after parsing.
 */
package au.jallemex.customer.response.customerproperties;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CustomerPropertiesFieldsOptions implements Serializable {
    @SerializedName("property_field_value_id")
    private int property_field_value_id;
    @SerializedName("property_field_id")
    private int property_field_id;
    @SerializedName("value")
    private String value;

    public int getProperty_field_value_id() {
        return property_field_value_id;
    }

    public int getProperty_field_id() {
        return property_field_id;
    }

    public String getValue() {
        return value;
    }
}
