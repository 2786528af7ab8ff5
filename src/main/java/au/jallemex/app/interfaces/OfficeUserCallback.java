package au.jallemex.app.interfaces;

/**
 * Called when the office user picks an action for a list item; response is what the web page
 * expects back.
 */
public interface OfficeUserCallback {
    void itemClicked(int position, String action, String response);
}
