package au.jallemex.app.interfaces;

/**
 * Result of a background action that yields a string on success.
 */
public interface GeneralCallbackString {
    void onSuccess(String result);
    void onFail();
}
