package au.jallemex.app.interfaces;

/**
 * Result of a background action: success, success carrying an id or type, or failure.
 */
public interface GeneralCallback {
    void onSuccess();
    void onSuccess(int id);
    void onFailed();
}
