package au.jallemex.customer.interfaces;

/**
 * The entries of the customer's side menu.
 */
public interface DrawerListener {
    void onCreateAccountClick();
    void onMakeBookingClick();
    void onLogOutClick();
    void onLogOutClickWithoutRestart();
    void onInviteFriendsClick();
    void onFaqClick();
    void onHelpClick();
    void onUpdateAvatar();
}
