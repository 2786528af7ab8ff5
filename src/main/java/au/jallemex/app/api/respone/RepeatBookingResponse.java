/*
 * Gson target that holds only the "repeated_bookings" list of Booking rows, which stays null if
 * the key is absent.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.db.table.Booking;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RepeatBookingResponse {
    @SerializedName("repeated_bookings")
    private ArrayList<Booking> repeated_bookings;

    public ArrayList<Booking> getRepeated_bookings() {
        return repeated_bookings;
    }
}
