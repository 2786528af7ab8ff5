/*
 * Gson model of the bookings list: the top-level result wraps the bookings, the booking statuses
 * allowed and the customer.
 */
package au.jallemex.customer.response;

import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.Customer;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CustomerGetAllBookingResponse {
    @SerializedName("result")
    private CustomerResultOfAllBookingsOut result;

    public CustomerResultOfAllBookingsOut getResult() {
        return result;
    }

    /**
     * A non-static inner class that CustomerPayNowResponse also uses for its own result, so both
     * answers are read the same way.
     */
    public class CustomerResultOfAllBookingsOut {
        /**
         * The key result appears twice: at the top it names this wrapper, here it names the
         * booking array itself.
         */
        @SerializedName("result")
        private ArrayList<Booking> result;
        @SerializedName("allowedBookingStatus")
        private ArrayList<AllowedBookingStatus> allowedBookingStatus;
        @SerializedName("customer")
        private Customer customer;

        public ArrayList<Booking> getResult() {
            return result;
        }

        public ArrayList<AllowedBookingStatus> getAllowedBookingStatus() {
            return allowedBookingStatus;
        }

        public Customer getCustomer() {
            return customer;
        }
    }
}
