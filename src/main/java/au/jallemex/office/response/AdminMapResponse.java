/*
 * Holds the map answer from the server as Gson fills it: a message type and text beside three
 * lists, which are bookings with their visits, booking addresses, and contractors. Each item
 * carries its own coordinates, and everything is read through getters.
 */
package au.jallemex.office.response;

import au.jallemex.app.Utils.Utils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AdminMapResponse {
    @SerializedName("type")
    private Utils.MessageType type;
    @SerializedName("msg")
    private String msg;
    @SerializedName("bookings")
    private ArrayList<MapBookings> bookings;
    @SerializedName("booking_addresses")
    private ArrayList<BookingAddresses> booking_addresses;
    @SerializedName("contractors")
    private ArrayList<Contractors> contractors;

    public Utils.MessageType getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    public ArrayList<MapBookings> getBookings() {
        return bookings;
    }

    public ArrayList<BookingAddresses> getBooking_addresses() {
        return booking_addresses;
    }

    public ArrayList<Contractors> getContractors() {
        return contractors;
    }
}
