package au.jallemex.customer.interfaces;

/**
 * Told when the customer's avatar was changed or deleted.
 */
public interface OnRefreshCustomerProfileListener {
    void onRefreshAvatarProfile(String uri);
    void onDeleteAvatar();
}
