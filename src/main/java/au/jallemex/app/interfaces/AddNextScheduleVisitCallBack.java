package au.jallemex.app.interfaces;

import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;

/**
 * Tells the screen that shows a booking that its schedule changed: a whole booking was saved, or
 * one visit was added, updated or deleted (the boolean says which, as each implementor reads it).
 */
public interface AddNextScheduleVisitCallBack {
    void refreshSchedule(Booking booking);
    void refreshSchedule(BookingMultipleDays bookingMultipleDays, Booking booking, boolean isDelete);
}
