package au.jallemex.customer.calender.common;

import org.joda.time.DateTime;

/**
 * State of the week calendar shared with the screen that shows it.
 */
public class Config {

    /**
     * The kinds of page the calendar can show; the week calendar has weeks only.
     */
    public enum ViewPagerType {
        WEEK
    }

    /**
     * The selected day, at midnight. A new WeekCalendar starts on today.
     */
    public static DateTime selectionDate = new DateTime().withTimeAtStartOfDay();
}
