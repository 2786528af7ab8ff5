package au.jallemex.app.interfaces;

import au.jallemex.app.db.table.Booking;

/**
 * Holds the one listener that wants to hear about a booking whose address was edited. The booking
 * screen that is open registers itself; the address screen sends the saved booking to it.
 */
public class EditBookingCallBack {

    private static EditBookingCallBack instance;

    private EditAddressCallBack editAddressCallBack;

    public interface EditAddressCallBack {
        void onSuccessEditAddress(Booking booking);
    }

    private EditBookingCallBack() {
    }

    public static synchronized EditBookingCallBack getInstance() {
        if (instance == null) {
            instance = new EditBookingCallBack();
        }
        return instance;
    }

    public void setEditBookingListener(EditAddressCallBack editAddressCallBack) {
        this.editAddressCallBack = editAddressCallBack;
    }

    public void sendData(Booking booking) {
        if (editAddressCallBack != null) {
            editAddressCallBack.onSuccessEditAddress(booking);
        }
    }
}
