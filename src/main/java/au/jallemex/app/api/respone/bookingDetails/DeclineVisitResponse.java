/*
 * Models the JSON reply to declining a visit: Gson fills the message text and type, an
 * authorization flag and a "result" object that carries the updated Booking list together with the
 * AllowedBookingStatus entries. Callers reach the bookings through
 * getResultAllBookingObject().getBookings(), which needs the outer "result" to be present, or the
 * first call returns null.
 */
package au.jallemex.app.api.respone.bookingDetails;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DeclineVisitResponse {

    @SerializedName("msg")
    private String msg;
    private final String JSON_MSG = "msg";

    @SerializedName("type")
    private Utils.MessageType type;
    private final String JSON_TYPE = "type";

    /**
     * Decoded with NumberToBooleanAdapter; the getter is named getAuthrezed here, not isAuthrezed
     * as in AddEditScheduledVisitResponse.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private boolean authrezed;
    private final String JSON_AUTHREZED = "authrezed";

    @SerializedName("result")
    private ResultAllBookingObject resultAllBookingObject;
    private final String JSON_RESULT = "result";

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Utils.MessageType getType() {
        return type;
    }

    public void setType(Utils.MessageType type) {
        this.type = type;
    }

    public boolean getAuthrezed() {
        return authrezed;
    }

    public void setAuthrezed(boolean authrezed) {
        this.authrezed = authrezed;
    }

    public ResultAllBookingObject getResultAllBookingObject() {
        return resultAllBookingObject;
    }

    public void setResultAllBookingObject(ResultAllBookingObject resultAllBookingObject) {
        this.resultAllBookingObject = resultAllBookingObject;
    }

    /**
     * Nested payload under "result"; its own "result" key holds the bookings and
     * "allowedBookingStatus" holds the status list, each null when absent.
     */
    public class ResultAllBookingObject{

        @SerializedName("result")
        private ArrayList<Booking> bookings;

        public ArrayList<Booking> getBookings() {
            return bookings;
        }

        public void setBookings(ArrayList<Booking> bookings) {
            this.bookings = bookings;
        }

        @SerializedName("allowedBookingStatus")
        private ArrayList<AllowedBookingStatus> allowedBookingStatus;

        public ArrayList<AllowedBookingStatus> getAllowedBookingStatus() {
            return allowedBookingStatus;
        }

        public void setAllowedBookingStatus(ArrayList<AllowedBookingStatus> allowedBookingStatus) {
            this.allowedBookingStatus = allowedBookingStatus;
        }
    }
}
