package au.jallemex.app.api.respone;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class CustomerProperities implements Serializable {
    @SerializedName("property_id")
    private int property_id;
    @SerializedName("property_name")
    private String property_name;
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("mandatory")
    private boolean mandatory;
    @SerializedName("values")
    private ArrayList<CustomerProperitiesValues> values;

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
}
