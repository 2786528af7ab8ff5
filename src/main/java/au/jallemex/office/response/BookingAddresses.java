/*
 * One address line with its coordinates, as Gson reads it from the answer's booking_addresses
 * list.
 */
package au.jallemex.office.response;

import au.jallemex.app.api.adapters.StringToDoubleAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class BookingAddresses {
    @SerializedName("booking_line_address")
    private String booking_line_address;
    /**
     * lat and lon are read through StringToDoubleAdapter rather than Gson's own number reading; if
     * the key is absent they stay 0.0.
     */
    @JsonAdapter(StringToDoubleAdapter.class)
    @SerializedName("lat")
    private double lat;
    @JsonAdapter(StringToDoubleAdapter.class)
    @SerializedName("lon")
    private double lon;

    public String getBooking_line_address() {
        return booking_line_address;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
