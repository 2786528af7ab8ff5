package au.jallemex.app.hirondelle.date4j;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A calendar date and time of day with no time zone attached: year, month (1-12), day (1-31),
 * hour, minute, second and nanosecond. A time zone is given only when the value is turned into an
 * instant with getMilliseconds.
 */
public final class DateTime {

    private final Integer mYear;
    private final Integer mMonth;
    private final Integer mDay;
    private final Integer mHour;
    private final Integer mMinute;
    private final Integer mSecond;
    private final Integer mNanoseconds;

    public DateTime(Integer aYear, Integer aMonth, Integer aDay, Integer aHour, Integer aMinute, Integer aSecond, Integer aNanoseconds) {
        check(aYear, 1, 9999, "Year");
        check(aMonth, 1, 12, "Month");
        check(aDay, 1, 31, "Day");
        check(aHour, 0, 23, "Hour");
        check(aMinute, 0, 59, "Minute");
        check(aSecond, 0, 59, "Second");
        check(aNanoseconds, 0, 999999999, "Nanosecond");
        if (aYear != null && aMonth != null && aDay != null && aDay > numDaysInMonth(aYear, aMonth)) {
            throw new IllegalArgumentException("Day " + aDay + " is past the end of month " + aMonth + " of " + aYear);
        }
        mYear = aYear;
        mMonth = aMonth;
        mDay = aDay;
        mHour = aHour;
        mMinute = aMinute;
        mSecond = aSecond;
        mNanoseconds = aNanoseconds;
    }

    /**
     * The first day of this month at 00:00:00.000000000.
     */
    public DateTime getStartOfMonth() {
        ensureDate();
        return new DateTime(mYear, mMonth, 1, 0, 0, 0, 0);
    }

    /**
     * The last day of this month at 23:59:59.999999999; February of a leap year ends on the 29th.
     */
    public DateTime getEndOfMonth() {
        ensureDate();
        return new DateTime(mYear, mMonth, numDaysInMonth(mYear, mMonth), 23, 59, 59, 999999999);
    }

    /**
     * Milliseconds since the epoch of this date and time as read on a clock in the given zone.
     * Missing time fields count as zero; nanoseconds below a millisecond are dropped.
     */
    public long getMilliseconds(TimeZone aTimeZone) {
        ensureDate();
        Calendar calendar = new GregorianCalendar(aTimeZone);
        calendar.clear();
        calendar.set(mYear, mMonth - 1, mDay, orZero(mHour), orZero(mMinute), orZero(mSecond));
        calendar.set(Calendar.MILLISECOND, orZero(mNanoseconds) / 1000000);
        return calendar.getTimeInMillis();
    }

    @Override
    public boolean equals(Object aThat) {
        if (this == aThat) {
            return true;
        }
        if (!(aThat instanceof DateTime)) {
            return false;
        }
        DateTime that = (DateTime) aThat;
        return same(mYear, that.mYear) && same(mMonth, that.mMonth) && same(mDay, that.mDay)
                && same(mHour, that.mHour) && same(mMinute, that.mMinute) && same(mSecond, that.mSecond)
                && same(mNanoseconds, that.mNanoseconds);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{mYear, mMonth, mDay, mHour, mMinute, mSecond, mNanoseconds});
    }

    /**
     * As YYYY-MM-DD hh:mm:ss.fffffffff, leaving out the fields that are not set.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        if (mYear != null && mMonth != null && mDay != null) {
            result.append(String.format(java.util.Locale.US, "%04d-%02d-%02d", mYear, mMonth, mDay));
        }
        if (mHour != null) {
            if (result.length() > 0) {
                result.append(' ');
            }
            result.append(String.format(java.util.Locale.US, "%02d:%02d:%02d", mHour, orZero(mMinute), orZero(mSecond)));
            if (mNanoseconds != null) {
                result.append(String.format(java.util.Locale.US, ".%09d", mNanoseconds));
            }
        }
        return result.toString();
    }

    private static int numDaysInMonth(int aYear, int aMonth) {
        switch (aMonth) {
            case 2:
                return isLeapYear(aYear) ? 29 : 28;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            default:
                return 31;
        }
    }

    private static boolean isLeapYear(int aYear) {
        return (aYear % 4 == 0 && aYear % 100 != 0) || aYear % 400 == 0;
    }

    private void ensureDate() {
        if (mYear == null || mMonth == null || mDay == null) {
            throw new IllegalStateException("Year, month and day must be set: " + this);
        }
    }

    private static void check(Integer aValue, int aMin, int aMax, String aName) {
        if (aValue != null && (aValue < aMin || aValue > aMax)) {
            throw new IllegalArgumentException(aName + " is not in the range " + aMin + ".." + aMax + ": " + aValue);
        }
    }

    private static int orZero(Integer aValue) {
        return aValue == null ? 0 : aValue;
    }

    private static boolean same(Integer a, Integer b) {
        return a == null ? b == null : a.equals(b);
    }
}
