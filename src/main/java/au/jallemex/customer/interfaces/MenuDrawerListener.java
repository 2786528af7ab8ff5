/*
 * One callback per entry of the customer's main menu; the screen that owns the menu implements all
 * of them and gets the entry tapped.
 */
package au.jallemex.customer.interfaces;

/**
 * The entries of the customer's main menu.
 */
public interface MenuDrawerListener {
    void onMakeBookingClick();
    void onMyBookingClick();
    void onNotificationClick();
    void onPaymentClick();
    void onProfileClick();
    void onSupportAndFeedbackClick();
    void onChatClick();
    void onPromotionClick();
    void onInviteFriendsClick();
    void onLogOutClick();
    void onLogOutClickWithoutRestart();
}
