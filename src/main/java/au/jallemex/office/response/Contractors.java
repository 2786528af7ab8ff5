/*
 * A contractor as Gson reads it from the answer's contractors list. Name, avatar, distance and
 * rate stay the strings the server sends, and the coordinates become doubles. Only the name and
 * the contractor flag can be changed after reading.
 */
package au.jallemex.office.response;

import au.jallemex.app.api.adapters.StringToDoubleAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class Contractors {
    @SerializedName("contractor_name")
    private String contractor_name;
    @SerializedName("contractor_avatar")
    private String contractor_avatar;
    /**
     * Distance and rate are never parsed here, so whatever unit or format the server writes passes
     * through unchanged.
     */
    @SerializedName("contractor_distance")
    private String contractor_distance;
    @SerializedName("contractor_rate")
    private String contractor_rate;
    /**
     * Both coordinates go through StringToDoubleAdapter; a missing key leaves 0.0, with nothing to
     * show that it was missing.
     */
    @JsonAdapter(StringToDoubleAdapter.class)
    @SerializedName("contractor_lat")
    private double contractor_lat;
    @JsonAdapter(StringToDoubleAdapter.class)
    @SerializedName("contractor_lon")
    private double contractor_lon;
    /**
     * Contractors read from the answer are contractors; the map sets false on its address markers.
     */
    private boolean contractor = true;

    public String getContractor_name() {
        return contractor_name;
    }

    public void setContractor_name(String contractor_name) {
        this.contractor_name = contractor_name;
    }

    public String getContractor_avatar() {
        return contractor_avatar;
    }

    public String getContractor_distance() {
        return contractor_distance;
    }

    public String getContractor_rate() {
        return contractor_rate;
    }

    public double getContractor_lat() {
        return contractor_lat;
    }

    public double getContractor_lon() {
        return contractor_lon;
    }

    public boolean isContractor() {
        return contractor;
    }

    public void setContractor(boolean contractor) {
        this.contractor = contractor;
    }
}
