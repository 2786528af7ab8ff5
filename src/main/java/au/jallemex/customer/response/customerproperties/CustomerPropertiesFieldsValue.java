/*
 * Mutable model of one field value, with SerializedName keys for its value id, field id, value
 * text, extra details, type, order and four int flags. Unlike the other property models it has
 * setters for every field and only the implicit no-argument constructor, so it can be built by
 * filling it in as well as by parsing.
 */
package au.jallemex.customer.response.customerproperties;

import com.google.gson.annotations.SerializedName;

public class CustomerPropertiesFieldsValue {
    /**
     * The key customer_property_field_value_id matches the one in CustomerPropertiesFields, while
     * field_id stands where that class uses property_field_id.
     */
    @SerializedName("customer_property_field_value_id")
    private int customer_property_field_value_id;
    @SerializedName("field_id")
    private int field_id;
    @SerializedName("field_value")
    private String field_value;
    @SerializedName("value_extra_details")
    private String value_extra_details;
    /**
     * Shares TypeText with CustomerPropertiesFields; Gson reads and writes the constant by its
     * name.
     */
    @SerializedName("type_text")
    private CustomerPropertiesFields.TypeText typeText;
    @SerializedName("order")
    private int order;
    /**
     * is_new, is_address, is_checkbox and is_option are plain ints with no boolean adapter, so
     * they are set and read as numbers and default to 0.
     */
    @SerializedName("is_new")
    private int is_new;
    @SerializedName("is_address")
    private int is_address;
    @SerializedName("is_checkbox")
    private int is_checkbox;
    @SerializedName("is_option")
    private int is_option;

    public int getCustomer_property_field_value_id() {
        return customer_property_field_value_id;
    }

    public void setCustomer_property_field_value_id(int customer_property_field_value_id) {
        this.customer_property_field_value_id = customer_property_field_value_id;
    }

    public int getField_id() {
        return field_id;
    }

    public void setField_id(int field_id) {
        this.field_id = field_id;
    }

    public String getField_value() {
        return field_value;
    }

    public void setField_value(String field_value) {
        this.field_value = field_value;
    }

    public String getValue_extra_details() {
        return value_extra_details;
    }

    public void setValue_extra_details(String value_extra_details) {
        this.value_extra_details = value_extra_details;
    }

    public CustomerPropertiesFields.TypeText getTypeText() {
        return typeText;
    }

    public void setTypeText(CustomerPropertiesFields.TypeText typeText) {
        this.typeText = typeText;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getIs_new() {
        return is_new;
    }

    public void setIs_new(int is_new) {
        this.is_new = is_new;
    }

    public int getIs_address() {
        return is_address;
    }

    public void setIs_address(int is_address) {
        this.is_address = is_address;
    }

    public int getIs_checkbox() {
        return is_checkbox;
    }

    public void setIs_checkbox(int is_checkbox) {
        this.is_checkbox = is_checkbox;
    }

    public int getIs_option() {
        return is_option;
    }

    public void setIs_option(int is_option) {
        this.is_option = is_option;
    }
}
