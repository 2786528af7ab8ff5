package au.jallemex.customer.interfaces;

import au.jallemex.customer.activity.MakeBookingActivity;

/**
 * The page of the booking wizard that is shown handles the Back button: either it moves the
 * wizard back itself, or it answers whether the wizard may go to the previous page.
 */
public interface IOnPrevClickListener {
    void onPrevClick(MakeBookingActivity makeBookingActivity);
    boolean onPrevClick();
}
