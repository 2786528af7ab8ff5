package au.jallemex.app.interfaces;

import au.jallemex.app.db.table.BookingDashboard;

/**
 * One row of a sectioned booking list: either a date header (a CustomDate) or a booking
 * (a BookingDashboard).
 */
public interface BookingHeaderSectionItem {
    boolean isBooking();
    boolean isDate();
    BookingDashboard getBookingDashboard();
    CustomDate getCustomDate();
}
