package au.jallemex.customer.entities;

import android.os.Parcel;
import android.os.Parcelable;

import au.jallemex.customer.response.customerproperties.CustomerPropertiesFieldsValue;

import java.util.ArrayList;

/**
 * A customer property (such as an address or a site) entered during a booking by a customer who
 * has no account yet: the property, the values of its fields, and the value of its primary field
 * that stands for it in lists. It is Parcelable so an unfinished quote can be stored; the field
 * values go through Parcel.writeValue, so they have to be Parcelable or Serializable.
 */
public class NewCustomerProperty implements Parcelable {

    private int property_id;
    private String property_name;
    private boolean is_selected;
    private boolean is_new;
    private String customer_primary_field_value;
    private ArrayList<CustomerPropertiesFieldsValue> customerPropertiesFieldsValue;

    public NewCustomerProperty() {
    }

    @SuppressWarnings("unchecked")
    protected NewCustomerProperty(Parcel in) {
        property_id = in.readInt();
        property_name = in.readString();
        is_selected = in.readByte() != 0;
        is_new = in.readByte() != 0;
        customer_primary_field_value = in.readString();
        customerPropertiesFieldsValue = (ArrayList<CustomerPropertiesFieldsValue>) in.readValue(NewCustomerProperty.class.getClassLoader());
    }

    public int getProperty_id() {
        return property_id;
    }

    public void setProperty_id(int property_id) {
        this.property_id = property_id;
    }

    public String getProperty_name() {
        return property_name;
    }

    public void setProperty_name(String property_name) {
        this.property_name = property_name;
    }

    public boolean isIs_selected() {
        return is_selected;
    }

    public void setIs_selected(boolean is_selected) {
        this.is_selected = is_selected;
    }

    public void setIs_new(boolean is_new) {
        this.is_new = is_new;
    }

    public String getCustomer_primary_field_value() {
        return customer_primary_field_value;
    }

    public void setCustomer_primary_field_value(String customer_primary_field_value) {
        this.customer_primary_field_value = customer_primary_field_value;
    }

    public ArrayList<CustomerPropertiesFieldsValue> getCustomerPropertiesFieldsValue() {
        return customerPropertiesFieldsValue;
    }

    public void setCustomerPropertiesFieldsValue(ArrayList<CustomerPropertiesFieldsValue> customerPropertiesFieldsValue) {
        this.customerPropertiesFieldsValue = customerPropertiesFieldsValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(property_id);
        dest.writeString(property_name);
        dest.writeByte((byte) (is_selected ? 1 : 0));
        dest.writeByte((byte) (is_new ? 1 : 0));
        dest.writeString(customer_primary_field_value);
        dest.writeValue(customerPropertiesFieldsValue);
    }

    public static final Creator<NewCustomerProperty> CREATOR = new Creator<NewCustomerProperty>() {
        @Override
        public NewCustomerProperty createFromParcel(Parcel in) {
            return new NewCustomerProperty(in);
        }

        @Override
        public NewCustomerProperty[] newArray(int size) {
            return new NewCustomerProperty[size];
        }
    };
}
