package au.jallemex.customer.interfaces;

/**
 * Called with the payment method the customer made the default one.
 */
public interface SetDefaultPayment {
    void onSetDefaultPayment(int paymentMethodId);
}
