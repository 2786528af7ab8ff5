/*
 * Maps one value of a customer custom field between the attribute_values JSON and the
 * customerCustomFieldValues table, keyed by the server's value id.
 */
package au.jallemex.app.db.table;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A value of a CustomerCustomField. attributeValueID names the chosen list value; set and
 * multiselect fields keep all their values as one JSON array in the value of a single row (see
 * Customer.saveCustomerAttributeValue).
 */
@DatabaseTable(tableName = "customerCustomFieldValues")
public class CustomerCustomFieldValues implements Serializable {
    public static final String KEY_ID = "_id";
    public static final String KEY_CUSTOMER_CUSTOM_FIELD_ID = "customer_custom_field_id";
    public static final String KEY_VALUE = "value";
    public static final String KEY_ATTRIBUTE_VALUE_ID = "attribute_value_id";
    private static final String JSON_ID = "id";

    /**
     * Primary key, read from the JSON key id.
     */
    @SerializedName(JSON_ID)
    @DatabaseField(columnName = KEY_ID, id = true)
    private int id;

    /**
     * Column holding the parent field's id. CustomerCustomField.deleteCustomerCustomField deletes
     * values by matching this column against the customer's field ids. Gson leaves it null, so the
     * link exists only after setCustomerCustomField is called.
     */
    @DatabaseField(columnName = KEY_CUSTOMER_CUSTOM_FIELD_ID, foreign = true)
    private CustomerCustomField customerCustomField;

    @SerializedName(KEY_VALUE)
    @DatabaseField(columnName = KEY_VALUE)
    private String value;

    /**
     * Stays null when the JSON has no attribute_value_id.
     */
    @SerializedName(KEY_ATTRIBUTE_VALUE_ID)
    @DatabaseField(columnName = KEY_ATTRIBUTE_VALUE_ID)
    private String attributeValueID;

    public CustomerCustomFieldValues() {
    }

    public int getId() {
        return id;
    }

    public CustomerCustomField getCustomerCustomField() {
        return customerCustomField;
    }

    public void setCustomerCustomField(CustomerCustomField customerCustomField) {
        this.customerCustomField = customerCustomField;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getAttributeValueID() {
        return attributeValueID;
    }
}
