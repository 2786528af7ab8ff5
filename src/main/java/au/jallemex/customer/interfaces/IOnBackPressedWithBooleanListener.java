package au.jallemex.customer.interfaces;

/**
 * A page that may handle the back button itself; it answers true when it did.
 */
public interface IOnBackPressedWithBooleanListener {
    boolean onBackPressedWithBoolean();
}
