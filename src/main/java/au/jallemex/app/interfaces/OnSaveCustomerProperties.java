package au.jallemex.app.interfaces;

import au.jallemex.app.db.table.Booking;

/**
 * Result of saving the customer properties: done, done for a booking (with the updated booking),
 * or an edit opened from the booking details with its ids and name.
 */
public interface OnSaveCustomerProperties {
    void onSuccess();
    void onSuccessFromBooking(Booking booking);
    void onEditFromBookingDetails(int customerPropertyId, String customerPropertyName, int propertyId, int position);
}
