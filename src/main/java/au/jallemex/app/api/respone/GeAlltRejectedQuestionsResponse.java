/*
 * Models a reply carrying an authorization flag and, under the key result, a nested object with a
 * bookings list and the allowed booking statuses. Unlike the edit replies it has no message or
 * message type, and Gson fills it through the annotated fields.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GeAlltRejectedQuestionsResponse {

    public Boolean getAuthrezed() {
        return authrezed;
    }

    public void setAuthrezed(Boolean authrezed) {
        this.authrezed = authrezed;
    }

    /**
     * Boxed so that an absent key leaves null rather than false; NumberToBooleanAdapter converts
     * the numeric JSON value.
     */
    @SerializedName("authrezed")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private Boolean authrezed;

    public ResultAllBookingObject getResultAllBookingObject() {
        return resultAllBookingObject;
    }

    public void setResultAllBookingObject(ResultAllBookingObject resultAllBookingObject) {
        this.resultAllBookingObject = resultAllBookingObject;
    }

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

    /**
     * Bookings sit at result.result because the inner list reuses the key result, and a missing
     * key leaves this field null.
     */
    @SerializedName("result")
    private ResultAllBookingObject resultAllBookingObject;

}
