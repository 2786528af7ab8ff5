package au.jallemex.app.interfaces;

import au.jallemex.app.db.table.BookingAddress;

/**
 * Result of the missing address dialog: the address was saved, or deleted.
 */
public interface OnSaveMissingAddress {
    void onSave(String placeType, int itemPosition, String place, BookingAddress bookingAddress);
    void onDelete();
}
