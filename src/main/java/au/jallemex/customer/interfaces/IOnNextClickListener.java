package au.jallemex.customer.interfaces;

import au.jallemex.customer.activity.MakeBookingActivity;

/**
 * The page of the booking wizard that is shown handles the Next button: either it moves the
 * wizard on itself, or it answers whether the wizard may go to the next page.
 */
public interface IOnNextClickListener {
    void onNextClick(MakeBookingActivity makeBookingActivity);
    boolean onNextClick();
}
