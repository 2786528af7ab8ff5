/*
 * One visit of a booking, taken from its merged_visits list. The start date and the start and end
 * times stay the server's strings with no parsing, so their format is whatever the answer holds.
 */
package au.jallemex.office.response;

import com.google.gson.annotations.SerializedName;

public class MapBookingVisits {
    @SerializedName("booking_start_date")
    private String booking_start_date;
    @SerializedName("booking_start_time")
    private String booking_start_time;
    @SerializedName("booking_end_time")
    private String booking_end_time;

    public String getBooking_start_date() {
        return booking_start_date;
    }

    public String getBooking_start_time() {
        return booking_start_time;
    }

    public String getBooking_end_time() {
        return booking_end_time;
    }
}
