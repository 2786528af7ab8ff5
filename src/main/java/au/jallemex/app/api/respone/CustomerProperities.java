/*
 * Describes one customer property, its required flag and its selectable CustomerProperitiesValues
 * entries; Gson fills it from the result array of GetCustomerProperties, and it can travel through
 * a Parcel or through Java serialization. writeToParcel and the Parcel constructor must stay in
 * step: int id, string name, flag byte, then the values list as a generic value. Setters exist for
 * id, name and values, while mandatory is set only by Gson or by unparcelling.
 */
package au.jallemex.app.api.respone;

import android.os.Parcel;
import android.os.Parcelable;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class CustomerProperities implements Serializable, Parcelable {
    @SerializedName("property_id")
    private int property_id;
    @SerializedName("property_name")
    private String property_name;
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("mandatory")
    private boolean mandatory;
    @SerializedName("values")
    private ArrayList<CustomerProperitiesValues> values;

    /**
     * Lets code build an instance without a Parcel; Gson can also use it when creating objects.
     */
    public CustomerProperities() {
    }

    @SuppressWarnings("unchecked")
    protected CustomerProperities(Parcel in) {
        property_id = in.readInt();
        property_name = in.readString();
        mandatory = in.readByte() != 0;
        // readValue rebuilds the list written by writeValue, and a null list comes back as null;
        // the given class loader is used to resolve the element classes.
        values = (ArrayList<CustomerProperitiesValues>) in.readValue(CustomerProperities.class.getClassLoader());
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

    public boolean isMandatory() {
        return mandatory;
    }

    public ArrayList<CustomerProperitiesValues> getValues() {
        return values;
    }

    public void setValues(ArrayList<CustomerProperitiesValues> values) {
        this.values = values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(property_id);
        dest.writeString(property_name);
        dest.writeByte((byte) (mandatory ? 1 : 0));
        dest.writeValue(values);
    }

    public static final Creator<CustomerProperities> CREATOR = new Creator<CustomerProperities>() {
        @Override
        public CustomerProperities createFromParcel(Parcel in) {
            return new CustomerProperities(in);
        }

        @Override
        public CustomerProperities[] newArray(int size) {
            return new CustomerProperities[size];
        }
    };
}
