/*
 * A booking as Gson reads it from the map answer's bookings list: ids, number, status with its
 * colour, price with its currency symbol, address, coordinates, customer, and its visits. Only the
 * booking flag can be changed after reading.
 */
package au.jallemex.office.response;

import au.jallemex.app.api.adapters.StringToDoubleAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MapBookings {
    /**
     * booking_id and customer_id are ints, so an absent key reads as 0.
     */
    @SerializedName("booking_id")
    private int booking_id;
    @SerializedName("booking_num")
    private String booking_num;
    @SerializedName("booking_status")
    private String booking_status;
    /**
     * The status colour is kept as the server's text; no colour value is parsed from it here.
     */
    @SerializedName("booking_status_color")
    private String booking_status_color;
    /**
     * The price stays a string separate from currency_symbol; nothing here joins the two or parses
     * the price.
     */
    @SerializedName("booking_price")
    private String booking_price;
    @SerializedName("currency_symbol")
    private String currency_symbol;
    @SerializedName("booking_address")
    private String booking_address;
    /**
     * Both coordinates go through StringToDoubleAdapter; without the key they stay 0.0.
     */
    @JsonAdapter(StringToDoubleAdapter.class)
    @SerializedName("booking_lat")
    private double booking_lat;
    @JsonAdapter(StringToDoubleAdapter.class)
    @SerializedName("booking_lon")
    private double booking_lon;
    @SerializedName("customer_id")
    private int customer_id;
    @SerializedName("customer_name")
    private String customer_name;
    /**
     * This is null, not an empty list, when the answer has no merged_visits key.
     */
    @SerializedName("merged_visits")
    private ArrayList<MapBookingVisits> merged_visits;
    /**
     * Bookings read from the answer are bookings; the map marks its start-point marker false.
     */
    private boolean booking = true;

    public int getBooking_id() {
        return booking_id;
    }

    public String getBooking_num() {
        return booking_num;
    }

    public String getBooking_status() {
        return booking_status;
    }

    public String getBooking_status_color() {
        return booking_status_color;
    }

    public String getBooking_price() {
        return booking_price;
    }

    public String getCurrency_symbol() {
        return currency_symbol;
    }

    public String getBooking_address() {
        return booking_address;
    }

    public double getBooking_lat() {
        return booking_lat;
    }

    public double getBooking_lon() {
        return booking_lon;
    }

    public int getCustomer_id() {
        return customer_id;
    }

    public String getCustomer_name() {
        return customer_name;
    }

    public ArrayList<MapBookingVisits> getMerged_visits() {
        return merged_visits;
    }

    public boolean isBooking() {
        return booking;
    }

    public void setBooking(boolean booking) {
        this.booking = booking;
    }
}
