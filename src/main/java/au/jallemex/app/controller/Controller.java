/*
 * Builds the lists of bookings, unavailable periods and estimates that the app shows: merged for
 * all time, merged for one day, or as sorted dates for a month. It gets them by calling static
 * query methods on the table classes. Every cache is a static field, and all of them share one
 * counter, count, which is compared with the string GetDataByCount.count parsed as an int; a
 * different value marks the cached lists stale. Any failure is sent to Crashlytics and printed,
 * and the method then returns whatever its field or local list holds at that moment.
 */
package au.jallemex.app.controller;

import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.db.table.Estimate;
import au.jallemex.app.db.table.Unavailable;
import au.jallemex.app.hirondelle.date4j.DateTime;
import au.jallemex.app.interfaces.BookingUnavailable;
import au.jallemex.app.service.GetDataByCount;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class Controller {
    /**
     * Last merged list built by either allBookingsAndUnavailables overload and returned by
     * getBookingsAndUnavailables. The full overload replaces it with a new list. The day overload
     * clears and refills the same object, so a caller holding it sees the new contents.
     */
    private static List<BookingUnavailable> bookingsAndUnavailables;
    /**
     * Holds the last per-day booking fetch and is reassigned on each call to allBookings(Date).
     */
    private static List<BookingDashboard> BookingDashboards;
    /**
     * Both allEstimate overloads write this field, so it holds whichever result, all estimates or
     * one day's, was fetched last.
     */
    private static List<Estimate> estimates;
    /**
     * Both allUavailables overloads write this field, so it holds whichever result, all rows or
     * one day's, was fetched last.
     */
    private static List<Unavailable>unavailables;
    // Last seen data count; a change means the cached lists are stale
    private static int count=0;

    private static List<Unavailable> allUavailables() {
        try {
            // A null or non-numeric count throws here. The catch then returns the current cache
            // unchanged, which is null before the first successful load.
            int currentCount = Integer.parseInt(GetDataByCount.count);
            // Reloads only when the count moved or nothing is cached; otherwise the earlier list
            // is returned as is.
            if (count != currentCount || unavailables == null) {
                count = currentCount;
                unavailables = new ArrayList<>();
                unavailables = Unavailable.getUnavailablesOrderByTime();
            }
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return unavailables;

    }

    /**
     * The month lookups never cache: each call queries again and neither reads nor writes count.
     */
    private static List<Date> allUavailablesByMonth(DateTime day) {
        List<Date> unavailableDates = new ArrayList<>();
        try {
            unavailableDates.clear();
            // If the query throws, the empty list created above is returned instead of null.
            unavailableDates=Unavailable.getUnavailablesOrderByMonth(day);
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return unavailableDates;

    }

    /**
     * Always queries the given day. The count check only decides whether the stored count is
     * updated, and the old list is emptied before the field is replaced.
     */
    private static List<Unavailable> allUavailables(Date day) {
        try {
            int currentCount = Integer.parseInt(GetDataByCount.count);
            if (count != currentCount || unavailables == null) {
                count = currentCount;
                unavailables = new ArrayList<>();
            }else if(unavailables!=null){
                // Clearing empties the list returned by the previous call, so a caller still
                // holding it sees it empty.
                unavailables.clear();
            }
            unavailables=Unavailable.getUnavailablesOrderByDay(day);
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return unavailables;

    }

    /**
     * Loads every estimate of the logged-in user, using the same count rule as allUavailables().
     */
    private static List<Estimate> allEstimate() {
        try {
            int currentCount = Integer.parseInt(GetDataByCount.count);
            if (count != currentCount || estimates == null) {
                count = currentCount;
                estimates = new ArrayList<>();
                estimates = Estimate.getAllEstimates(MainApplication.getLoginUser());
            }
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return estimates;

    }

    private static List<Date> allEstimateDateByMonth(DateTime day) {
        List<Date> estimateDays = new ArrayList<>();
        try {
            estimateDays.clear();
            estimateDays = Estimate.getAllEstimatesByMonth(MainApplication.getLoginUser(),day);
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return estimateDays;

    }

    private static List<Estimate> allEstimate(Date date) {
        try {
            int currentCount = Integer.parseInt(GetDataByCount.count);
            if (count != currentCount || estimates == null) {
                count = currentCount;
                estimates = new ArrayList<>();
            }else if(estimates!=null) {
                estimates.clear();
            }
            estimates = Estimate.getEstimatesByDay(MainApplication.getLoginUser(), date);
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return estimates;
    }

    /**
     * Queries the user's bookings ordered by time only when count differs from the stored value,
     * and stores the new value. Nothing is kept in a field, so each call starts from a fresh empty
     * list.
     */
    private static List<BookingDashboard> allBookings() {
        List<BookingDashboard> bookingdashboards = new ArrayList<>();
        try {
            int currentCount = Integer.parseInt(GetDataByCount.count);
            if (count != currentCount) {
                count = currentCount;
                bookingdashboards=Booking.getBookingsByUserOrderByTime();
            }
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return bookingdashboards;
    }

    private static List<Date> allBookingsByMonth(DateTime day) {
        List<Date> bookingDays = new ArrayList<>();
        try {
            bookingDays.clear();
            bookingDays=BookingDashboard.getBookingsByUserOrderByMonth(MainApplication.getLoginUser(),day);
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return bookingDays;
    }

    /**
     * Always refetches the day's bookings for the logged-in user; the count is synced but is not
     * used to skip the query.
     */
    private static List<BookingDashboard> allBookings(Date date) {
        try {
            int currentCount = Integer.parseInt(GetDataByCount.count);
            if (count != currentCount) {
                count = currentCount;
            }
            if (BookingDashboards == null) {
                BookingDashboards = new ArrayList<>();
            }else{
                BookingDashboards.clear();
            }
            BookingDashboards = BookingDashboard.getBookingsByUserOrderByDay(MainApplication.getLoginUser(), date);

        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return BookingDashboards;
    }

    /**
     * Full merged list of bookings, unavailable periods and, for users with the billing-info flag,
     * estimates, sorted by start date. It is rebuilt only when count moved or no list exists yet;
     * otherwise the cached list is returned.
     */
    public static List<BookingUnavailable> allBookingsAndUnavailables() {

        try {

            int currentCount = Integer.parseInt(GetDataByCount.count);
            if (count != currentCount || bookingsAndUnavailables == null) {

                bookingsAndUnavailables = new ArrayList<>();
                // allBookings runs first and stores the new count, so the next loaders would see
                // no change.
                bookingsAndUnavailables.addAll(allBookings());
                // Nulling these caches forces allUavailables and allEstimate to query again even
                // though the count now matches.
                unavailables = null;
                estimates = null;
                bookingsAndUnavailables.addAll(allUavailables());
                // Estimates join the list only for a logged-in user whose
                // show_billing_info_for_fieldworker flag is set.
                if(MainApplication.getLoginUser()!=null&&MainApplication.getLoginUser().isShow_billing_info_for_fieldworker())
                {
                    bookingsAndUnavailables.addAll(allEstimate());
                }
                // Sorts ascending by getStartDateBU, so the three kinds interleave by time. For
                // example, an unavailable period at 9:00 lands between bookings at 8:00 and 10:00.
                Collections.sort(bookingsAndUnavailables, new Comparator<BookingUnavailable>() {
                    @Override

                    public int compare(BookingUnavailable o1, BookingUnavailable o2) {
                        return (o1.getStartDateBU().compareTo(o2.getStartDateBU()));
                    }
                });

            }
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return bookingsAndUnavailables;

    }
    /**
     * Collects the dates of bookings and unavailable periods in the month of day, plus estimate
     * dates when allDays is true, in ascending order. Duplicates are kept, so a booking and an
     * unavailable period with the same Date value put that value in the list twice.
     */
    public static List<Date> allBookingsAndUnavailableDatesByMonth(DateTime day,boolean allDays)
    {

        // This local list hides the field of the same name, so this method never touches the
        // cached merged list.
        List<Date> bookingsAndUnavailables = new ArrayList<>();
        try {

            int currentCount = Integer.parseInt(GetDataByCount.count);
            if (count != currentCount ) {

                count = currentCount;
            }

            bookingsAndUnavailables.clear();
            List<Date> bookingDays = allBookingsByMonth(day);
            List<Date> unavailableDays = allUavailablesByMonth(day);
            // Null results from the lookups are skipped rather than added.
            if(bookingDays!=null)
            {
                bookingsAndUnavailables.addAll(bookingDays);
            }
            if(unavailableDays!=null)
            {
                bookingsAndUnavailables.addAll(unavailableDays);
            }
            if(allDays)
            {
                List<Date> estimateDays = allEstimateDateByMonth(day);
                if(estimateDays!=null)
                {
                    bookingsAndUnavailables.addAll(estimateDays);
                }
            }
            Collections.sort(bookingsAndUnavailables, new Comparator<Date>() {
                @Override

                public int compare(Date o1, Date o2) {
                    return (o1.compareTo(o2));
                }

            });

        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return bookingsAndUnavailables;
    }

    /**
     * Builds the merged list for one day, reusing the field's list object. Estimates are included
     * only when allDays is true, without checking the billing flag.
     */
    public static List<BookingUnavailable> allBookingsAndUnavailables(Date date,boolean allDays) {
        try {
            int currentCount = Integer.parseInt(GetDataByCount.count);
            if (count != currentCount) {
                count = currentCount;
            }
            // Clearing instead of replacing keeps the list from earlier calls and from
            // getBookingsAndUnavailables pointing at the new contents.
            if (bookingsAndUnavailables == null) {
                bookingsAndUnavailables = new ArrayList<>();
            }else{
                bookingsAndUnavailables.clear();
            }
            List<BookingDashboard> dashboards=allBookings(date);
            // This local variable hides the field, but allUavailables(Date) still assigns the
            // field itself.
            List<Unavailable> unavailables=allUavailables(date);
            if(dashboards!=null) {
                bookingsAndUnavailables.addAll(dashboards);
            }
            if(unavailables!=null) {

                bookingsAndUnavailables.addAll(unavailables);
            }
            if(allDays)
            {
                List<Estimate> estimates =allEstimate(date);
                if(estimates!=null) {

                    bookingsAndUnavailables.addAll(estimates);
                }
            }
            Collections.sort(bookingsAndUnavailables, new Comparator<BookingUnavailable>() {
                @Override

                public int compare(BookingUnavailable o1, BookingUnavailable o2) {
                    return (o1.getStartDateBU().compareTo(o2.getStartDateBU()));
                }

            });

        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return bookingsAndUnavailables;

    }
    /**
     * Returns the last merged list without rebuilding it; the result is null if neither overload
     * has created it yet.
     */
    public static List<BookingUnavailable> getBookingsAndUnavailables() {
        return bookingsAndUnavailables;
    }
}
