/*
 * Gson model of one field of a customer property: its ids, name, description, input type, display
 * order, whether it is required, a default and the current value with extra details, and the
 * options to choose from. Type, order, value and extra details have setters, so the parsed field
 * can be edited in place while the ids, name, default and options keep what was parsed.
 */
package au.jallemex.customer.response.customerproperties;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class CustomerPropertiesFields implements Serializable {
    @SerializedName("property_field_id")
    private int property_field_id;
    @SerializedName("customer_property_field_value_id")
    private int customer_property_field_value_id;
    @SerializedName("property_field_name")
    private String property_field_name;
    @SerializedName("description")
    private String description;
    /**
     * Gson maps the type_text string to a TypeText constant by its name; a string that matches no
     * constant leaves this field null.
     */
    @SerializedName("type_text")
    private TypeText typeText;
    @SerializedName("order")
    private int order;
    /**
     * A primitive boolean through NumberToBooleanAdapter; an absent key means not required.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("is_required")
    private boolean is_required;
    @SerializedName("default_value")
    private String default_value;
    @SerializedName("value")
    private String value;
    @SerializedName("value_extra_details")
    private String value_extra_details;
    /**
     * Null when the options key is absent, not an empty list.
     */
    @SerializedName("options")
    private ArrayList<CustomerPropertiesFieldsOptions> options;

    public int getProperty_field_id() {
        return property_field_id;
    }

    public int getCustomer_property_field_value_id() {
        return customer_property_field_value_id;
    }

    public String getProperty_field_name() {
        return property_field_name;
    }

    public String getDescription() {
        return description;
    }

    public TypeText getTypeText() {
        return typeText;
    }

    public void setTypeText(TypeText typeText) {
        this.typeText = typeText;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isIs_required() {
        return is_required;
    }

    public String getDefault_value() {
        return default_value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue_extra_details() {
        return value_extra_details;
    }

    public void setValue_extra_details(String value_extra_details) {
        this.value_extra_details = value_extra_details;
    }

    public ArrayList<CustomerPropertiesFieldsOptions> getOptions() {
        return options;
    }

    /**
     * Constant names must match the JSON strings exactly, lower case included, since none has a
     * SerializedName; CustomerPropertiesFieldsValue uses this same enum.
     */
    public enum TypeText {
        text, number, date, email, phone, address, checkbox, list
    }
}
