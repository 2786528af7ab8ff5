package au.jallemex.app.interfaces;

/**
 * Called with the account type the user picked, for login or for resetting the password.
 */
public interface OnSelectAccount {
    void selectAccount(String accountType);
    void selectAccountForResetPassword(String accountType, String email);
}
