package au.jallemex.app.interfaces;

import java.io.Serializable;

/**
 * Called when a tools dialog of the profile is confirmed, with the edited object and its type.
 */
public interface IDialogToolsAction {
    void okListener(Serializable object, int type);
}
