package au.jallemex.app.interfaces;

import java.util.Date;

/**
 * Something that takes up time in the contractor's calendar: a booking or an unavailable period.
 */
public interface BookingUnavailable {
    Date getStartDateBU();
    void setStartDateBU(Date date);
    Date getEndDateBU();
    void setEndDateBU(Date date);
    String getTag();
    boolean isBooking();
    boolean isEstimate();
}
