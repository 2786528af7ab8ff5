/*
 * Checks date4j DateTime month bounds and its conversion to epoch milliseconds in a given zone,
 * with plain JUnit since no Android classes are involved.
 */
package au.jallemex.app.hirondelle.date4j;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.Test;

/** The month bounds the calendars ask for: first and last day, leap years, and the zone of the clock. */
public class DateTimeTest {

    @Test
    public void monthBounds() {
        DateTime day = new DateTime(2024, 2, 17, 15, 30, 0, 0);
        assertEquals(new DateTime(2024, 2, 1, 0, 0, 0, 0), day.getStartOfMonth());
        // The month end carries nanosecond 999999999, the last instant of the day; 2024 is a leap
        // year, so February ends on the 29th.
        assertEquals(new DateTime(2024, 2, 29, 23, 59, 59, 999999999), day.getEndOfMonth());
        assertEquals(new DateTime(2023, 2, 28, 23, 59, 59, 999999999), new DateTime(2023, 2, 1, 0, 0, 0, 0).getEndOfMonth());
        assertEquals(new DateTime(2026, 4, 30, 23, 59, 59, 999999999), new DateTime(2026, 4, 30, 0, 0, 0, 0).getEndOfMonth());
        // 1900 is divisible by 100 but not by 400, so it is not a leap year and February ends on
        // the 28th.
        assertEquals(new DateTime(1900, 2, 28, 23, 59, 59, 999999999), new DateTime(1900, 2, 1, 0, 0, 0, 0).getEndOfMonth());
    }

    @Test
    public void millisecondsOnTheGivenZonesClock() {
        DateTime start = new DateTime(2026, 1, 1, 0, 0, 0, 0);
        assertEquals(1767225600000L, start.getMilliseconds(TimeZone.getTimeZone("UTC")));
        assertEquals(1767225600000L - 11 * 3600000L, start.getMilliseconds(TimeZone.getTimeZone("Australia/Sydney")));
        DateTime end = start.getEndOfMonth();
        // January has 31 days, so the last instant lies 31 days of milliseconds after the start,
        // less one millisecond because the nanoseconds are cut to whole milliseconds.
        assertEquals(1767225600000L + 31 * 86400000L - 1, end.getMilliseconds(TimeZone.getTimeZone("UTC")));
    }
}
