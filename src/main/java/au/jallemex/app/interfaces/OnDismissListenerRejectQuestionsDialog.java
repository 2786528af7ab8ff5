package au.jallemex.app.interfaces;

import androidx.fragment.app.DialogFragment;

/**
 * Called when the reject questions dialog is dismissed.
 */
public interface OnDismissListenerRejectQuestionsDialog {
    void onDismiss(DialogFragment dialog);
}
