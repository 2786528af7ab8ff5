/*
 * Gson model of a reply with an authorization flag and a nested result whose own "result" key
 * lists bookings.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.db.table.Booking;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AcceptStatusResponse {
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private Boolean authrezed;
    @SerializedName("result")
    private ResultObject resultObject;

    /**
     * Returns the flag as read, so a missing or unparsable value comes back null, not false.
     */
    public Boolean getAuthrezed() {
        return authrezed;
    }

    public ResultObject getResultObject() {
        return resultObject;
    }

    public class ResultObject {
        @SerializedName("result")
        private ArrayList<Booking> bookings;

        public ArrayList<Booking> getBookings() {
            return bookings;
        }
    }
}
