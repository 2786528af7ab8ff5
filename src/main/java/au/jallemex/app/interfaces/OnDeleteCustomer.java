package au.jallemex.app.interfaces;

/**
 * Result of deleting a customer: the list position and message on success, or the error message.
 */
public interface OnDeleteCustomer {
    void onSuccessDeleted(int position, String message);
    void onErrorDeleted(String message);
}
