package au.jallemex.app.interfaces;

import au.jallemex.app.db.table.Image;

/**
 * Adds or removes an image of the booking shown on the booking details screen.
 */
public interface ImageBookingDetailsCallBack {
    void AddImage(Image image);
    void deleteImage(int position);
}
