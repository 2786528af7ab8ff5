package au.jallemex.app.interfaces;

import org.joda.time.LocalDateTime;

/**
 * Callback of the dashboard week calendar: a day was selected, or the date picker was asked for.
 */
public interface CalenderListener {
    void onSelectDate(LocalDateTime selectedDate);
    void onSelectPicker();
}
