package au.jallemex.app.horizontalexpcalendar.common;

import org.joda.time.DateTime;

/**
 * State of the horizontal expandable calendar shared with the screen that shows it.
 */
public class Config {

    /**
     * MONTH while the calendar is expanded to the whole month, WEEK while it is collapsed to the
     * week of the selected day.
     */
    public enum ViewPagerType {
        MONTH, WEEK
    }

    /**
     * The selected day, at midnight. A new HorizontalExpCalendar starts on today.
     */
    public static DateTime selectionDate = new DateTime().withTimeAtStartOfDay();
}
