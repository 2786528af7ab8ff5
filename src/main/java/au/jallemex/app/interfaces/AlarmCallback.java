package au.jallemex.app.interfaces;

import au.jallemex.app.Utils.Utils;

/**
 * Hands an alarm dialog's outcome back as a message and the kind of message to show.
 */
public interface AlarmCallback {
    void refresh(String message, Utils.MessageType messageType);
}
