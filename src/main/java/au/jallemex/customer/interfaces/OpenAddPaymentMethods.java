package au.jallemex.customer.interfaces;

/**
 * Opens the payment methods screen for the given request code.
 */
public interface OpenAddPaymentMethods {
    void openPaymentMethods(int requestCode);
}
