package au.jallemex.app.interfaces;

/**
 * Called when the user confirms a message dialog shown over the implementing screen.
 */
public interface DialogAction {
    void okLister();
}
