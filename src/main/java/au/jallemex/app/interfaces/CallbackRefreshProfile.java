package au.jallemex.app.interfaces;

/**
 * Lets the profile tabs refresh the profile screen that hosts them.
 */
public interface CallbackRefreshProfile {
    void RefreshCompleteness(Integer profileCompleteness);
    void RefreshProfile(String avatar);
}
