package au.jallemex.customer.calender.common;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * Week arithmetic of the week calendar. Weeks run Sunday to Saturday; page 0 is the week of
 * Sunday 4 January 1970.
 */
public class Utils {

    private static final LocalDate FIRST_WEEK_START = new LocalDate(1970, 1, 4);

    /**
     * The calendar page of the week holding the date, e.g. any day from Sunday 11 to Saturday 17
     * January 1970 gives 1.
     */
    public static int weekPositionFromFirstDateOfWeek(DateTime dateTime) {
        LocalDate date = dateTime.toLocalDate();
        // Joda counts Monday as 1 and Sunday as 7, so % 7 is the number of days since Sunday.
        LocalDate weekStart = date.minusDays(date.getDayOfWeek() % 7);
        return Days.daysBetween(FIRST_WEEK_START, weekStart).getDays() / 7;
    }
}
