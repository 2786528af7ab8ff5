/*
 * One selectable value of a customer property, parsed by Gson into the values list of
 * CustomerProperities. Being Serializable lets that list be written by Parcel.writeValue when the
 * parent is parcelled. Every field has a setter, so the object is edited in place; the checked
 * flag arrives through NumberToBooleanAdapter and later changes go through setChecked.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CustomerProperitiesValues implements Serializable {
    @SerializedName("customer_property_id")
    private int customer_property_id;
    @SerializedName("customer_property_name")
    private String customer_property_name;
    @SerializedName("property_id")
    private int property_id;
    @SerializedName("value_extra_details")
    private String value_extra_details;
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("checked")
    private boolean checked;

    public int getCustomer_property_id() {
        return customer_property_id;
    }

    public void setCustomer_property_id(int customer_property_id) {
        this.customer_property_id = customer_property_id;
    }

    public String getCustomer_property_name() {
        return customer_property_name;
    }

    public void setCustomer_property_name(String customer_property_name) {
        this.customer_property_name = customer_property_name;
    }

    public int getProperty_id() {
        return property_id;
    }

    public void setProperty_id(int property_id) {
        this.property_id = property_id;
    }

    public String getValue_extra_details() {
        return value_extra_details;
    }

    public void setValue_extra_details(String value_extra_details) {
        this.value_extra_details = value_extra_details;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Changes only this object, but a parent CustomerProperities holding it sees the change
     * because getValues hands out the same list reference.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
