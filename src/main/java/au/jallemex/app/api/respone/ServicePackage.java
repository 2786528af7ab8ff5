/*
 * Gson model of a service package: its id and name, the service, attribute and attribute value it
 * refers to, a number, a frequency with its duration, selected days, an expiry, an invoice type
 * and a last log id. Only frequency, frequency_duration and selected_days have setters, so those
 * three are the only fields a caller can change after parsing. It implements Serializable, and
 * each of its fields is an int, a String or an ArrayList of Integer.
 */
package au.jallemex.app.api.respone;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ServicePackage implements Serializable {
    @SerializedName("service_package_id")
    private int service_package_id;
    @SerializedName("service_package_name")
    private String service_package_name;
    @SerializedName("service_id")
    private int service_id;
    @SerializedName("attribute_id")
    private int attribute_id;
    @SerializedName("attribute_value_id")
    private int attribute_value_id;
    /**
     * This field, frequency, frequency_duration and expiry stay 0 when their keys are absent, so a
     * caller cannot tell a missing value from a sent 0.
     */
    @SerializedName("number")
    private int number;
    @SerializedName("frequency")
    private int frequency;
    @SerializedName("frequency_duration")
    private int frequency_duration;
    /**
     * Days are Integer objects; the list is null when the key is absent, and a JSON null element
     * becomes a null entry that throws when unboxed.
     */
    @SerializedName("selected_days")
    private ArrayList<Integer> selected_days;
    @SerializedName("expiry")
    private int expiry;
    @SerializedName("invoice_type")
    private String invoice_type;
    @SerializedName("last_log_id")
    private int last_log_id;

    public int getService_package_id() {
        return service_package_id;
    }

    public String getService_package_name() {
        return service_package_name;
    }

    public int getService_id() {
        return service_id;
    }

    public int getAttribute_id() {
        return attribute_id;
    }

    public int getAttribute_value_id() {
        return attribute_value_id;
    }

    public int getNumber() {
        return number;
    }

    public int getFrequency() {
        return frequency;
    }

    /**
     * Changing frequency does not touch frequency_duration or selected_days, so callers must keep
     * the three consistent themselves.
     */
    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public int getFrequency_duration() {
        return frequency_duration;
    }

    public void setFrequency_duration(int frequency_duration) {
        this.frequency_duration = frequency_duration;
    }

    public ArrayList<Integer> getSelected_days() {
        return selected_days;
    }

    /**
     * Stores the given list reference, so later changes to that list show through
     * getSelected_days.
     */
    public void setSelected_days(ArrayList<Integer> selected_days) {
        this.selected_days = selected_days;
    }

    public int getExpiry() {
        return expiry;
    }

    public String getInvoice_type() {
        return invoice_type;
    }

    public int getLast_log_id() {
        return last_log_id;
    }
}
