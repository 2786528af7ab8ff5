/*
 * Holds the parsed reply to creating a booking. It carries the status (message type, message text
 * and a success number), the new booking's id and number, the customer id, an access token, a
 * secure URL, and the booking records wrapped under "bookings". Gson fills every field from its
 * key, and there are no setters.
 */
package au.jallemex.app.api.respone.newbooking;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.db.table.Booking;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class NewBookingResponse {
    @SerializedName("type")
    private Utils.MessageType type;
    @SerializedName("message")
    private String message;
    /**
     * Kept as a raw int rather than a boolean, so callers compare the number themselves.
     */
    @SerializedName("success")
    private int success;
    @SerializedName("result")
    private String result;
    /**
     * Arrives as a string, while customer_id is parsed as an int.
     */
    @SerializedName("booking_id")
    private String booking_id;
    @SerializedName("booking_number")
    private String booking_number;
    @SerializedName("customer_id")
    private int customer_id;
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("secure_url")
    private String secure_url;
    @SerializedName("bookings")
    private Bookings bookings;

    public Utils.MessageType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public int getSuccess() {
        return success;
    }

    public String getResult() {
        return result;
    }

    public String getBooking_id() {
        return booking_id;
    }

    public String getBooking_number() {
        return booking_number;
    }

    public int getCustomer_id() {
        return customer_id;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getSecure_url() {
        return secure_url;
    }

    public Bookings getBookings() {
        return bookings;
    }

    /**
     * Mirrors the JSON object that wraps the booking array under the key "booking". It is a
     * non-static inner class.
     */
    public class Bookings {
        /**
         * Each element is parsed into the Booking table class using that class's own Gson
         * mappings.
         */
        @SerializedName("booking")
        private ArrayList<Booking> booking;

        public ArrayList<Booking> getBooking() {
            return booking;
        }
    }
}
