/*
 * A plain holder with getters and setters that computes nothing itself, so whoever changes the
 * start date, the days per page or the selected day must also update the page count and the
 * selected page to match.
 */
package au.jallemex.app.Utils;

import org.joda.time.LocalDateTime;

/**
 * State of the dashboard's week strip: the day picked, the first day shown, how many days fit on
 * one page and how many pages there are.
 */
public class DashCalUtils {

    private LocalDateTime dashSelectedDate;
    private LocalDateTime dashStartDate;
    /**
     * Starts at 7 until setDaysCount changes it; the two dates start null and the two counts start
     * at 0.
     */
    private int daysCount = 7;
    private int pagesCount;
    private int pageOfSelectedDateIndex;

    /**
     * The device's current date and time in its default zone, with no zone attached.
     */
    public static LocalDateTime getNow() {
        return LocalDateTime.now();
    }

    public LocalDateTime getDashSelectedDate() {
        return dashSelectedDate;
    }

    public void setDashSelectedDate(LocalDateTime dashSelectedDate) {
        this.dashSelectedDate = dashSelectedDate;
    }

    public LocalDateTime getDashStartDate() {
        return dashStartDate;
    }

    public void setDashStartDate(LocalDateTime dashStartDate) {
        this.dashStartDate = dashStartDate;
    }

    public int getDaysCount() {
        return daysCount;
    }

    public void setDaysCount(int daysCount) {
        this.daysCount = daysCount;
    }

    public int getPagesCount() {
        return pagesCount;
    }

    public void setPagesCount(int pagesCount) {
        this.pagesCount = pagesCount;
    }

    public int getPageOfSelectedDateIndex() {
        return pageOfSelectedDateIndex;
    }

    public void setPageOfSelectedDateIndex(int pageOfSelectedDateIndex) {
        this.pageOfSelectedDateIndex = pageOfSelectedDateIndex;
    }
}
