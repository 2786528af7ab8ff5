package au.jallemex.app.interfaces;

import au.jallemex.app.activity.newbooking.MakeBookingActivity;

/**
 * The page of the new booking wizard that is shown handles the Back button: either it moves the
 * wizard back itself, or it answers whether the wizard may go to the previous page.
 */
public interface IOnPrevClickListener {
    void onPrevClick(MakeBookingActivity makeBookingActivity);
    boolean onPrevClick();
}
