package au.jallemex.customer.response;

import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Gson model for the booking details response.
 */
public class CustomerGetBookingDetailsResponse {

    /**
     * These key constants are not used by the annotations, which repeat the same literals; change
     * both together.
     */
    private static final String JSON_AUTHERZED = "authrezed";
    private static final String JSON_RESULT = "result";
    private static final String JSON_TYPE = "type";
    private static final String JSON_MSG = "msg";

    @SerializedName("result")
    private GetCustomerBookingDetailsResult result;

    /**
     * Kept as the raw number here, unlike the other responses that convert this key to a boolean.
     */
    @SerializedName("authrezed")
    private int authrezed;

    /**
     * Enum from CustomerUtils; an unknown "type" value leaves this null.
     */
    @SerializedName("type")
    private CustomerUtils.MessageType type;

    @SerializedName("msg")
    private String msg;

    /**
     * A normal getter function that returns the value of the `result` field.
     *
     * @return The result of the expression.
     */
    public GetCustomerBookingDetailsResult getResult() {
        return result;
    }

    public void setResult(GetCustomerBookingDetailsResult result) {
        this.result = result;
    }

    /**
     * A normal getter function that returns the value of the `authrezed` field.
     *
     * @return The value of the `authrezed` field.
     */
    public int getAuthrezed() {
        return authrezed;
    }

    public void setAuthrezed(int authrezed) {
        this.authrezed = authrezed;
    }

    /**
     * The getter function that returns the type of the message.
     *
     * @return The value of the field `type`.
     */
    public CustomerUtils.MessageType getType() {
        return type;
    }

    public void setType(CustomerUtils.MessageType type) {
        this.type = type;
    }

    /**
     * A normal getter function that returns the value of the `msg` variable.
     *
     * @return The value of the private variable `msg`.
     */
    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Inner wrapper holding the bookings and the statuses allowed for them.
     */
    public class GetCustomerBookingDetailsResult {
        private final String JSON_ALLOWED_BOOKING_STATUS = "allowedBookingStatus";
        /**
         * Public and unannotated, so Gson maps it by the name "result".
         */
        public ArrayList<Booking> result;
        @SerializedName("allowedBookingStatus")
        private ArrayList<AllowedBookingStatus> bookingStatus;

        /**
         * A normal getter function that returns the value of the `result` variable.
         *
         * @return The result is a list of Booking objects.
         */
        public ArrayList<Booking> getResult() {
            return result;
        }

        public void setResult(ArrayList<Booking> result) {
            this.result = result;
        }

        /**
         * A normal getter function that returns the value of the booking status.
         *
         * @return The booking status is being returned.
         */
        public ArrayList<AllowedBookingStatus> getBookingStatus() {
            return bookingStatus;
        }

        public void setBookingStatus(ArrayList<AllowedBookingStatus> bookingStatus) {
            this.bookingStatus = bookingStatus;
        }
    }

}
