package au.jallemex.app.interfaces;

import au.jallemex.app.api.respone.AddWorkingHourResponse;

/**
 * Called with the server's answer once working hours were saved.
 */
public interface OnChangeWorkingHours {
    void onSuccess(AddWorkingHourResponse response);
}
