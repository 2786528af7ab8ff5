package au.jallemex.app.interfaces;

import org.joda.time.DateTime;

/**
 * Called when a start time is picked in the hours list, and when the date picker is set to a day.
 */
public interface SelectedTimeCallback {
    void onTimeSelected(String time);
    void setDateToPicker(DateTime dateTime);
}
