package au.jallemex.customer.interfaces;

/**
 * A page of the booking wizard that handles the back button itself.
 */
public interface IOnBackPressedFragment {
    void onBackPressedFragment();
}
