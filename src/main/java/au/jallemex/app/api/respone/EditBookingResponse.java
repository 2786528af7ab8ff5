/*
 * Models the reply to a booking edit: an authorization flag, a message with its type, and, under
 * the "booking" key, an object listing bookings together with the allowed booking statuses. Gson
 * fills it through the annotated fields.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class EditBookingResponse {


    /**
     * Returns the primitive field boxed, so unlike the nullable Boolean fields in the other
     * responses this never yields null, and an absent key reads as false.
     */
    public Boolean getAuthorized() {
        return authorized;
    }

    public void setAuthorized(Boolean authorized) {
        this.authorized = authorized;
    }

    public ResultAllBookingObject getResultAllBookingObject() {
        return resultAllBookingObject;
    }

    public void setResultAllBookingObject(ResultAllBookingObject resultAllBookingObject) {
        this.resultAllBookingObject = resultAllBookingObject;
    }

    /**
     * The key is spelled authrezed to match the JSON, and NumberToBooleanAdapter turns the numeric
     * value into a boolean.
     */
    @SerializedName("authrezed")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean authorized;

    /**
     * Nested reply body whose booking list sits under the inner key result, so the full path is
     * booking.result; either list stays null if its key is missing.
     */
    public class ResultAllBookingObject {
        @SerializedName("result")
        ArrayList<Booking> bookings;

        @SerializedName("allowedBookingStatus")
        ArrayList<AllowedBookingStatus> allowedBookingStatus;

        public ArrayList<Booking> getBookings() {
            return bookings;
        }

        public void setBookings(ArrayList<Booking> bookings) {
            this.bookings = bookings;
        }

        public ArrayList<AllowedBookingStatus> getAllowedBookingStatus() {
            return allowedBookingStatus;
        }

        public void setAllowedBookingStatus(ArrayList<AllowedBookingStatus> allowedBookingStatus) {
            this.allowedBookingStatus = allowedBookingStatus;
        }
    }

    @SerializedName("booking")
    private ResultAllBookingObject resultAllBookingObject;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @SerializedName("msg")
    private String msg;

    public Utils.MessageType getType() {
        return type;
    }

    public void setType(Utils.MessageType type) {
        this.type = type;
    }

    @SerializedName("type")
    Utils.MessageType type;

}
