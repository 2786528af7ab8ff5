/*
 * Models the JSON reply to an add or edit visit request as read by Gson: a message type and text,
 * an authorization flag, and up to three payloads. They are a "data" object with visit and booking
 * identifiers and start and end dates and times, a "booking" object wrapping a Booking list, and a
 * top-level "result" read as a Complaint. A payload stays null when its key is absent, so callers
 * need to check the one their request returns. The JSON_* strings repeat the key names used by the
 * annotations.
 */
package au.jallemex.app.api.respone.bookingDetails;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.Complaint;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AddEditScheduledVisitResponse {
    @SerializedName("type")
    private Utils.MessageType type;

    private final String JSON_TYPE = "type";

    @SerializedName("msg")
    private String Msg;

    private final String JSON_MSG = "msg";

    @SerializedName("data")
    private ResultObject resultObject;

    private final String JSON_DATA = "data";

    @SerializedName("booking")
    private ResultAllBookingObject booking;

    /**
     * The key "result" also appears inside ResultAllBookingObject; Gson resolves each by its
     * enclosing object, so the top-level one maps to a Complaint and the nested one to the booking
     * list.
     */
    @SerializedName("result")
    private Complaint complaint;

    /**
     * The value is converted by NumberToBooleanAdapter rather than by Gson's default boolean
     * reading; a missing key leaves the field false.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private boolean authrezed;

    private final String JSON_AUTHREZED = "authrezed";

    public ResultAllBookingObject getBooking() {
        return booking;
    }

    public void setBooking(ResultAllBookingObject booking) {
        this.booking = booking;
    }

    public Complaint getComplaint() {
        return complaint;
    }

    public void setComplaint(Complaint complaint) {
        this.complaint = complaint;
    }

    public String getMsg() {
        return Msg;
    }

    public void setMsg(String msg) {
        Msg = msg;
    }

    public ResultObject getResultObject() {
        return resultObject;
    }

    public void setResultObject(ResultObject resultObject) {
        this.resultObject = resultObject;
    }

    public Utils.MessageType getType() {
        return type;
    }

    public void setType(Utils.MessageType type) {
        this.type = type;
    }

    public boolean isAuthrezed() {
        return authrezed;
    }

    public void setAuthrezed(boolean authrezed) {
        this.authrezed = authrezed;
    }

    /**
     * Holds the "data" payload; dates and times arrive as separate unparsed strings, so a full
     * start moment needs booking_start_date and booking_start_time combined by the caller.
     */
    public class ResultObject{

        /**
         * visit_id and bookingId are ints, so a missing key reads as 0 rather than null.
         */
        @SerializedName("visit_id")
        private int visit_id;
        private final String JSON_VISIT_ID = "visit_id";

        @SerializedName("bookingId")
        private int bookingId;
        private final String JSON_BOOKING_ID = "bookingId";

        @SerializedName("booking_start_date")
        private String booking_start_date;
        private final String JSON_BOOKING_START_DATE = "booking_start_date";

        @SerializedName("booking_start_time")
        private String booking_start_time;
        private final String JSON_BOOKING_START_TIME = "booking_start_time";

        @SerializedName("booking_end_date")
        private String booking_end_date;
        private final String JSON_BOOKING_END_DATE = "booking_end_date";

        @SerializedName("booking_end_time")
        private String booking_end_time;
        private final String JSON_BOOKING_END_TIME = "booking_end_time";

        public int getVisit_id() {
            return visit_id;
        }

        public void setVisit_id(int visit_id) {
            this.visit_id = visit_id;
        }

        public int getBookingId() {
            return bookingId;
        }

        public void setBookingId(int bookingId) {
            this.bookingId = bookingId;
        }

        public String getBooking_start_date() {
            return booking_start_date;
        }

        public void setBooking_start_date(String booking_start_date) {
            this.booking_start_date = booking_start_date;
        }

        public String getBooking_start_time() {
            return booking_start_time;
        }

        public void setBooking_start_time(String booking_start_time) {
            this.booking_start_time = booking_start_time;
        }

        public String getBooking_end_date() {
            return booking_end_date;
        }

        public void setBooking_end_date(String booking_end_date) {
            this.booking_end_date = booking_end_date;
        }

        public String getBooking_end_time() {
            return booking_end_time;
        }

        public void setBooking_end_time(String booking_end_time) {
            this.booking_end_time = booking_end_time;
        }
    }

    /**
     * Wraps the "booking" payload, whose own "result" array becomes the Booking list; this field
     * has package access, unlike the private fields elsewhere.
     */
    public class ResultAllBookingObject{

        @SerializedName("result")
        ArrayList<Booking> bookings;

        public ArrayList<Booking> getBookings() {
            return bookings;
        }

        public void setBookings(ArrayList<Booking> bookings) {
            this.bookings = bookings;
        }
    }
}
