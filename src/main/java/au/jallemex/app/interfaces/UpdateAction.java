package au.jallemex.app.interfaces;

import android.content.DialogInterface;

/**
 * Called when the user chooses to update from a dialog.
 */
public interface UpdateAction {
    void onUpdate(DialogInterface dialog);
}
