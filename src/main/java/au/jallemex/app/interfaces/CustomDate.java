package au.jallemex.app.interfaces;

import au.jallemex.app.db.table.BookingDashboard;

import java.util.Date;

/**
 * The date header of a sectioned booking list: the day (local midnight) and the number of bookings
 * listed under it. Two headers are equal when they are for the same day, so a list can tell that
 * a day already has its header.
 */
public class CustomDate implements BookingHeaderSectionItem {

    private Date date;
    private int count;

    public CustomDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public boolean isBooking() {
        return false;
    }

    @Override
    public boolean isDate() {
        return true;
    }

    @Override
    public BookingDashboard getBookingDashboard() {
        return null;
    }

    @Override
    public CustomDate getCustomDate() {
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof CustomDate))
            return false;
        Date other = ((CustomDate) obj).date;
        return date == null ? other == null : date.equals(other);
    }

    @Override
    public int hashCode() {
        return date != null ? date.hashCode() : 0;
    }
}
