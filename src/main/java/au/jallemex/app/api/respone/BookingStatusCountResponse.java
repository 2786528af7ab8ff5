/*
 * Gson model pairing an authorization flag with a list of BookingStatusCount rows from "result".
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.db.table.BookingStatusCount;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BookingStatusCountResponse {
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private Boolean authrezed;
    @SerializedName("result")
    private List<BookingStatusCount> bookingStatusCounts;

    /**
     * Returns the flag as read, so null comes back when it is missing.
     */
    public Boolean getAuthrezed() {
        return authrezed;
    }

    public List<BookingStatusCount> getBookingStatusCounts() {
        return bookingStatusCounts;
    }
}
