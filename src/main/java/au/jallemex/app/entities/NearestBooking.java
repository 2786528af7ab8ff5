package au.jallemex.app.entities;

import au.jallemex.app.db.table.BookingDashboard;

/**
 * A booking near the one being viewed, with its distance from it, so the list can be sorted by
 * distance.
 */
public class NearestBooking {

    private int bookingId;
    private double distance;
    private BookingDashboard bookingDashboard;

    public NearestBooking(int bookingId, double distance, BookingDashboard bookingDashboard) {
        this.bookingId = bookingId;
        this.distance = distance;
        this.bookingDashboard = bookingDashboard;
    }

    public double getDistance() {
        return distance;
    }

    public BookingDashboard getBookingDashboard() {
        return bookingDashboard;
    }
}
