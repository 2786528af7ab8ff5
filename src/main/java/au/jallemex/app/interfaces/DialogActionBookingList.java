package au.jallemex.app.interfaces;

/**
 * Called when the user confirms a dialog shown over the booking list, with the id it was shown for.
 */
public interface DialogActionBookingList {
    void okLister(int id);
}
