package au.jallemex.app.interfaces;

/**
 * Called once the services of a booking were accepted.
 */
public interface OnAcceptServices {
    void onSuccess();
}
