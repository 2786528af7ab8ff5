package au.jallemex.app.interfaces;

import au.jallemex.app.activity.newbooking.MakeBookingActivity;

/**
 * The page of the new booking wizard that is shown handles the Next button: either it moves the
 * wizard on itself, or it answers whether the wizard may go to the next page.
 */
public interface IOnNextClickListener {
    void onNextClick(MakeBookingActivity makeBookingActivity);
    boolean onNextClick();
}
