/*
 * Models the reply to a payment edit with the same shape as the booking edit reply, except that
 * the nested object arrives under the key "result" rather than "booking". Gson fills the annotated
 * fields, and msg and type carry the server's message and its kind.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class EditPaymentResponse {

    @SerializedName("msg")
    private String msg;

    public Boolean getAuthrezed() {
        return authrezed;
    }

    public void setAuthrezed(Boolean authrezed) {
        this.authrezed = authrezed;
    }

    /**
     * Boxed Boolean, so it stays null when the key is missing and callers can tell an absent flag
     * from false; NumberToBooleanAdapter converts the numeric value.
     */
    @SerializedName("authrezed")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private Boolean authrezed;

    public Utils.MessageType getType() {
        return type;
    }

    public void setType(Utils.MessageType type) {
        this.type = type;
    }

    @SerializedName("type")
    Utils.MessageType type;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * The outer and inner keys are both result, so the bookings list is read from result.result.
     */
    @SerializedName("result")
    private ResultAllBookingObject resultAllBookingObject;

    public ResultAllBookingObject getResultAllBookingObject() {
        return resultAllBookingObject;
    }

    public void setResultAllBookingObject(ResultAllBookingObject resultAllBookingObject) {
        this.resultAllBookingObject = resultAllBookingObject;
    }


    /**
     * Either list stays null when its key is absent, so callers need to check before iterating.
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
}
