/*
 * Gson model of a reply carrying a message type, a message text and a nested result object.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.db.table.Booking;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AcceptRejectNotAssignedBookingResponse {
    @SerializedName("type")
    private Utils.MessageType type;
    @SerializedName("msg")
    private String msg;
    @SerializedName("result")
    private ResultObject resultObject;

    public Utils.MessageType getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    public ResultObject getResultObject() {
        return resultObject;
    }

    /**
     * The JSON nests "result" twice: the outer key fills this object, and its inner "result" array
     * fills the Booking list.
     */
    public class ResultObject {
        @SerializedName("result")
        private ArrayList<Booking> bookings;

        public ArrayList<Booking> getBookings() {
            return bookings;
        }
    }
}
