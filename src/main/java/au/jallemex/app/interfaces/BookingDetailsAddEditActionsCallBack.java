package au.jallemex.app.interfaces;

import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.CustomerContact;

/**
 * Lets the add/edit dialogs of the booking details screens push their result back to the screen.
 */
public interface BookingDetailsAddEditActionsCallBack {
    void refreshBooking(Booking booking);
    void refreshBookingContacts(CustomerContact customerContact);
    void refreshBookingServices();
}
