/*
 * Maps one row per booking visit in the local bookingDashboard table, linked to its Booking and
 * BookingMultipleDays rows, and supplies the static queries that the dashboard lists and counters
 * read. Most queries build a Booking filter on status, convert_status and owner, sometimes with a
 * BookingService filter on the login contractor. They join that filter to this table and bound
 * start_date to a local day or a date. The paged builders read one limited page only to learn
 * which days it covers. They then fill each day with an unpaged per-day query placed behind a
 * CustomDate header. getBookingDashboardByDate also rewrites the shared totals in Utils.
 */
package au.jallemex.app.db.table;

import android.util.Log;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.DateStringSQLiteType;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.hirondelle.date4j.DateTime;
import au.jallemex.app.interfaces.BookingHeaderSectionItem;
import au.jallemex.app.interfaces.BookingUnavailable;
import au.jallemex.app.interfaces.CustomDate;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements BookingHeaderSectionItem as the booking kind of item, so one list can hold these rows
 * next to CustomDate headers, and isBooking, isDate and getBookingDashboard tell the kinds apart.
 * The BookingUnavailable part is served by the *DateBU accessors, which read and write the same
 * start_date and end_date that every query here filters on.
 */
@DatabaseTable(tableName = "bookingDashboard")
public class BookingDashboard implements BookingUnavailable, BookingHeaderSectionItem {

    /**
     * KEY_BOOKING_ID names the foreign-key column that points to the Booking row, not the int
     * field booking_id further down, which is stored under KEY_LOCAL_BOOKING_ID; mixing the two up
     * in a where clause compares against the wrong column.
     */
    public final static String KEY_BOOKING_ID = "booking_id";
    public final static String KEY_LOCAL_BOOKING_ID = "local_booking_id";
    private final static String KEY_BOOKING_MULTIPLE_ID = "booking_multiple_id";
    private final static String KEY_CONTRACTOR_ID = "contractor_id";
    private final static String KEY_ID = "_id";
    private final static String KEY_START_DATE = "start_date";
    private final String KEY_END_DATE = "end_date";
    private final String KEY_COUNT = "count_visit";

    /**
     * The primary key is supplied, not generated, so a row must have _id set before it is created;
     * get_id unboxes this Integer, so calling it on a row whose id was never set throws
     * NullPointerException.
     */
    @DatabaseField(columnName = KEY_ID, generatedId = false, id = true)
    private Integer _id;

    /**
     * Stores the Booking id in column booking_id; foreignAutoRefresh makes ORMLite load the whole
     * Booking whenever this row is read, which is what lets the loops below call
     * getBooking().getStatus(), getQoute() and getId() without issuing extra queries. Every join
     * to a Booking query builder goes through this field.
     */
    @DatabaseField(columnName = KEY_BOOKING_ID, generatedId = false, foreign = true, foreignAutoRefresh = true)
    private Booking booking;

    /**
     * Link to the visit row, also loaded on read; queries that join a BookingMultipleDays builder
     * go through this field, for example to drop visits whose is_visited is 3.
     */
    @DatabaseField(columnName = KEY_BOOKING_MULTIPLE_ID, generatedId = false, foreign = true, foreignAutoRefresh = true)
    private BookingMultipleDays bookingMultipleDays;

    /**
     * Persisted through DateStringSQLiteType; every day window and date bound in this class
     * compares against this column, and the grouping loops truncate it to local midnight to decide
     * which day section a row belongs to.
     */
    @DatabaseField(columnName = KEY_START_DATE, generatedId = false, persisterClass = DateStringSQLiteType.class)
    private Date start_date;

    @DatabaseField(columnName = "end_date", generatedId = false, persisterClass = DateStringSQLiteType.class)
    private Date end_date;

    /**
     * Plain int booking id kept in column local_booking_id; getBooking falls back to loading the
     * Booking by this value when the foreign link is null.
     */
    @DatabaseField(columnName = KEY_LOCAL_BOOKING_ID, generatedId = false)
    private int booking_id;

    /**
     * Number of visits for the row; getBookingDashboardByBookingId sets it to 1 on the rows it
     * builds in memory.
     */
    @DatabaseField(columnName = "count_visit", generatedId = false)
    private int countVisit;

    /**
     * Contractor of the visit; the raw month query and getBookingsByUserOrderByDay filter on this
     * column directly instead of going through BookingService.
     */
    @DatabaseField(columnName = KEY_CONTRACTOR_ID, generatedId = false)
    private int contractor_id;

    /**
     * No-argument constructor that ORMLite uses to build rows it reads; links start null and ints
     * start at zero until the fields are filled.
     */
    public BookingDashboard() {

    }

    public int getContractor_id() {
        return contractor_id;
    }

    public void setContractor_id(int contractor_id) {
        this.contractor_id = contractor_id;
    }

    /**
     * Not annotated as a database field, so it is never stored; only getBookingDashboardByDate
     * sets it, and rows loaded by any other method carry null here.
     */
    private BitmapDescriptor markIcon;

    public BitmapDescriptor getMarkIcon() {
        return markIcon;
    }

    public void setMarkIcon(BitmapDescriptor markIcon) {
        this.markIcon = markIcon;
    }

    /**
     * Matches the Booking id in the foreign booking column and the visit id in the foreign visit
     * column, returning the first such row. Returns null when nothing matches, and also when the
     * query throws, in which case the exception is recorded to Crashlytics first.
     */
    public static BookingDashboard getBookingDashboardByBookingIdAndVisitId(int bookingId, int visitId) {
        try {
            QueryBuilder<BookingDashboard, Integer> builder = MainApplication.bookingDashboardDao.queryBuilder();
            builder.where().eq(KEY_BOOKING_ID, bookingId).and().eq(KEY_BOOKING_MULTIPLE_ID, visitId);
            return builder.queryForFirst();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds an unsaved row in memory instead of reading the table. The dates come from the
     * Booking's booking_start and booking_end, the visit count is 1, and the visit link is the
     * booking's day whose is_base is true. With several base days the last one in iteration order
     * wins, and with none the link stays null. _id is left unset. Any exception raised on the way
     * is recorded to Crashlytics and yields null.
     */
    public static BookingDashboard getBookingDashboardByBookingId(int bookingId) {
        try {
            Booking booking = Booking.getByID(bookingId);
            BookingDashboard dashboard = new BookingDashboard();
            dashboard.setBooking(booking);
            dashboard.setEnd_date(booking.getBooking_end());
            dashboard.setStart_date(booking.getBooking_start());
            dashboard.setCountVisit(1);
            for (BookingMultipleDays day : booking.getBookingMultipleDays()) {
                if (day.is_base()) {
                    dashboard.setBookingMultipleDays(day);
                }
            }
            return dashboard;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Deletes every row whose foreign booking column equals booking_id, so all visits of that
     * booking go in one statement; the argument is matched against column booking_id, not
     * local_booking_id. A SQLException is only printed, and the rows stay in place.
     */
    public static void delete(int booking_id) {
        try {
            DeleteBuilder<BookingDashboard, Integer> bookingDashboardIntegerDeleteBuilder = MainApplication.bookingDashboardDao.deleteBuilder();
            bookingDashboardIntegerDeleteBuilder.where().eq(KEY_BOOKING_ID, booking_id);
            bookingDashboardIntegerDeleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts the login contractor's visits that start on currentDate's local day. The Booking
     * filter drops estimates and ON HOLD, CANCELLED and TO SCHEDULE bookings. The nested
     * BookingService join keeps bookings with a service assigned to the login user that is not
     * rejected. The BookingMultipleDays join drops visits whose is_visited is 3. Returns 0 with no
     * login user or on any exception.
     */
    public static long getBookingCount(Date currentDate) {
        if (MainApplication.getLoginUser() == null)
            return 0;
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(currentDate);
        startCalendar.set(Calendar.HOUR_OF_DAY, 0);
        startCalendar.set(Calendar.MINUTE, 0);
        startCalendar.set(Calendar.SECOND, 0);
        startCalendar.set(Calendar.MILLISECOND, 0);
        Date date_start = startCalendar.getTime();
        // The end is derived from the truncated start, so its milliseconds are 0. For a day of the
        // 5th the window runs from 5th 00:00:00.000 to 5th 23:59:59.000, and between includes both
        // ends.
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(date_start);
        endCalendar.set(Calendar.HOUR_OF_DAY, 23);
        endCalendar.set(Calendar.MINUTE, 59);
        endCalendar.set(Calendar.SECOND, 59);
        Date date_end = endCalendar.getTime();
        try {
            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            bookingQueryBuilder.where().ne("convert_status", (Booking.ConvertStatus.estimate)).and().ne("status", "ON HOLD").and().ne("status", "CANCELLED").and().ne("status", "TO SCHEDULE");

            QueryBuilder<BookingService, Integer> bookingServiceQueryBuilder = MainApplication.bookingServiceDao.queryBuilder();
            // The login user was null-checked on entry, so getUser_id is reached with a user here.
            bookingServiceQueryBuilder.where().ne("is_rejected", true).and().eq("contractor_id", MainApplication.getLoginUser().getUser_id());
            bookingQueryBuilder.join(bookingServiceQueryBuilder);
            QueryBuilder<BookingMultipleDays, Integer> bookingMultipleDaysQueryBuilder = MainApplication.bookingMultipleDaysDao.queryBuilder();
            bookingMultipleDaysQueryBuilder.where().ne("is_visited", 3);
            // Joining both builders applies the Booking filter, with its own nested service join,
            // and the visit filter to the same count. Each join relies on the matching foreign
            // field of this class, booking or bookingMultipleDays.
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);
            bookingDashboardQueryBuilder.join(bookingMultipleDaysQueryBuilder);
            return bookingDashboardQueryBuilder.distinct().orderBy(BookingDashboard.KEY_BOOKING_ID, false).where().between("start_date", date_start, date_end).countOf();
        } catch (SQLException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return 0;
    }

    /**
     * Loads the same visits as getBookingCount for currentDate's day, earliest first, and gives
     * each one a map marker coloured by its booking status. It also recomputes Utils.BookingCount
     * and Utils.totalCost. When status is true each booking's quote is added; otherwise, when
     * contractor is true, its contractor share is added; when both are false only the count
     * changes. The totals are reset only after the null-user check, so a null user leaves earlier
     * totals untouched. Exceptions are printed and the rows gathered so far are returned.
     */
    public static List<BookingDashboard> getBookingDashboardByDate(User user, Date currentDate, boolean status, boolean contractor) {
        List<BookingDashboard> bookingDashboardArrayList = new ArrayList<BookingDashboard>();
        if (user == null)
            return bookingDashboardArrayList;
        Utils.BookingCount = 0;
        Utils.totalCost = 0;
        try {
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(currentDate);
            startCalendar.set(Calendar.HOUR_OF_DAY, 0);
            startCalendar.set(Calendar.MINUTE, 0);
            startCalendar.set(Calendar.SECOND, 0);
            startCalendar.set(Calendar.MILLISECOND, 0);
            // Unlike most day windows in this class, the end is set from currentDate itself to
            // 23:59:59.999, so the whole last second of the day is included.
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTime(currentDate);
            endCalendar.set(Calendar.HOUR_OF_DAY, 23);
            endCalendar.set(Calendar.MINUTE, 59);
            endCalendar.set(Calendar.SECOND, 59);
            endCalendar.set(Calendar.MILLISECOND, 999);
            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            bookingQueryBuilder.where().ne("status", "ON HOLD").and().ne("status", "CANCELLED").and().ne("status", "TO SCHEDULE").and().ne("convert_status", Booking.ConvertStatus.estimate);

            QueryBuilder<BookingService, Integer> bookingServiceQueryBuilder = MainApplication.bookingServiceDao.queryBuilder();
            // This reads the login user, not the user parameter checked above; with no one logged
            // in the call throws, and the catch returns the empty list with the totals already
            // zeroed.
            bookingServiceQueryBuilder.where().ne("is_rejected", true).and().eq("contractor_id", MainApplication.getLoginUser().getUser_id());
            bookingQueryBuilder.join(bookingServiceQueryBuilder);
            QueryBuilder<BookingMultipleDays, Integer> bookingMultipleDaysQueryBuilder = MainApplication.bookingMultipleDaysDao.queryBuilder();
            bookingMultipleDaysQueryBuilder.where().ne("is_visited", 3);
            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);
            bookingDashboardQueryBuilder.join(bookingMultipleDaysQueryBuilder);
            bookingDashboardQueryBuilder.where().between(BookingDashboard.KEY_START_DATE, startCalendar.getTime(), endCalendar.getTime());
            bookingDashboardQueryBuilder.distinct();
            // Logs the prepared SQL under the tag testDate on every call; prepareStatementString
            // can throw SQLException, which is handled by the catch below.
            Log.i("testDate", bookingDashboardQueryBuilder.prepareStatementString());
            List<BookingDashboard> list = bookingDashboardQueryBuilder.orderBy(BookingDashboard.KEY_START_DATE, true).query();
            // Holds the booking ids already counted in this call. Example with status true: visits
            // A1 and A2 of booking 7 (quote 100) and visit B1 of booking 9 (quote 40) give
            // BookingCount 2 and totalCost 140.
            List<Integer> bookings = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                BookingDashboard dashboard = list.get(i);
                // The colour comes from AllowedBookingStatus.getColorByStatus, and a row with no
                // booking passes the empty status. A bitmap and descriptor are built per row, so
                // rows that share a status still each get their own.
                BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(Utils.getMarkerBitmapFromView(AllowedBookingStatus.getColorByStatus(dashboard.getBooking() != null ? dashboard.getBooking().getStatus() : "")));
                dashboard.setMarkIcon(bitmapDescriptor);
                bookingDashboardArrayList.add(dashboard);
                // Each booking is counted and costed once, even with several visits on the day
                if (!bookings.contains(dashboard.getBooking().getId())) {
                    bookings.add(dashboard.getBooking().getId());
                    Utils.BookingCount += 1;
                    if (status) {
                        Utils.totalCost += dashboard.getBooking().getQoute();
                    } else if (contractor) {
                        double cost = dashboard.getBooking().getmContractor_share();
                        Utils.totalCost += cost;
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bookingDashboardArrayList;
    }


    /**
     * Returns the contractor's visits that start strictly after local midnight of currentDate's
     * day, earliest first, with no upper bound. The filters match getBookingCount except that TO
     * SCHEDULE bookings are kept. A null user gives an empty list, and any failure is printed and
     * also gives an empty list.
     */
    public static List<BookingDashboard> getBookingDashboardByNextDate(User user, Date currentDate) {
        ArrayList<BookingDashboard> bookingDashboardArrayList = new ArrayList<>();
        if (user == null)
            return bookingDashboardArrayList;
        try {
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(currentDate);
            startCalendar.set(Calendar.HOUR_OF_DAY, 0);
            startCalendar.set(Calendar.MINUTE, 0);
            startCalendar.set(Calendar.SECOND, 0);
            startCalendar.set(Calendar.MILLISECOND, 0);
            Date date_start = startCalendar.getTime();
            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            bookingQueryBuilder.where().ne("convert_status", (Booking.ConvertStatus.estimate)).and().ne("status", "ON HOLD").and().ne("status", "CANCELLED");
            QueryBuilder<BookingService, Integer> bookingServiceQueryBuilder = MainApplication.bookingServiceDao.queryBuilder();
            bookingServiceQueryBuilder.where().ne("is_rejected", true).and().eq("contractor_id", MainApplication.getLoginUser().getUser_id());
            bookingQueryBuilder.join(bookingServiceQueryBuilder);
            QueryBuilder<BookingMultipleDays, Integer> bookingMultipleDaysQueryBuilder = MainApplication.bookingMultipleDaysDao.queryBuilder();
            bookingMultipleDaysQueryBuilder.where().ne("is_visited", 3);

            bookingDashboardQueryBuilder.join(bookingMultipleDaysQueryBuilder);
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);
            // gt leaves out a visit that starts exactly at 00:00:00.000 of the day.
            bookingDashboardQueryBuilder.distinct().where().gt("start_date", date_start);
            return bookingDashboardQueryBuilder.orderBy("start_date", true).query();
        } catch (SQLException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return bookingDashboardArrayList;
    }

    /**
     * Counts every visit of bookings owned by user, where Booking.user_id equals user.getId(),
     * that are not estimates, with no date limit. Returns 0 for a null user or a SQLException.
     */
    public static int getBookingsUserDateCount(User user) {
        if (user == null)
            return 0;
        QueryBuilder<Booking, Integer> bookingQueryBuilder;
        int count = 0;
        try {
            bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            bookingQueryBuilder.orderBy("booking_start", false);
            bookingQueryBuilder.where().eq("user_id", user.getId()).and().ne("convert_status", Booking.ConvertStatus.estimate);
            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);
            count = (int) bookingDashboardQueryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Returns one page of the user's history grouped by day, newest first. The 20-row page from
     * offset is used only to learn which local days it touches. Each day then gets a CustomDate
     * header followed by all of that day's visits from getBookingsByUser, so a section can hold
     * more rows than the page did. Days for which bookingHeaderSectionItems already contains an
     * equal CustomDate are left out, which stops a day that spans two pages from being emitted
     * twice.
     */
    public static List<BookingHeaderSectionItem> getBookingsUserDate(User user, long offset, List<BookingHeaderSectionItem> bookingHeaderSectionItems) {
        List<Date> listDates = new ArrayList<Date>();
        List<BookingHeaderSectionItem> listBookings = new ArrayList<BookingHeaderSectionItem>();
        if (user == null)
            return listBookings;
        QueryBuilder<Booking, Integer> bookingQueryBuilder;
        try {
            bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            bookingQueryBuilder.orderBy("booking_start", false);
            bookingQueryBuilder.where().eq("user_id", user.getId());

            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);
            bookingDashboardQueryBuilder.orderBy(BookingDashboard.KEY_START_DATE, false);
            bookingDashboardQueryBuilder.limit((long) 20);
            bookingDashboardQueryBuilder.offset(offset);
            for (BookingDashboard bookingDashboard : bookingDashboardQueryBuilder.query()) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(bookingDashboard.getStart_date());
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                Date date_start = calendar.getTime();
                // Truncating to local midnight makes all visits on one day produce equal Dates, so
                // only the first visit adds the day. listDates keeps the page's newest-first
                // order. Example: a page with 5 visits on the 9th and 15 on the 8th yields [9th,
                // 8th].
                if (!listDates.contains(date_start)) {
                    listDates.add(date_start);
                }
            }
            for (Date date : listDates) {
                CustomDate cust = new CustomDate(date);
                List<BookingDashboard> completedBooking = new ArrayList<BookingDashboard>();
                completedBooking.addAll(getBookingsByUser(user, date));
                if (!bookingHeaderSectionItems.contains(cust)) {
                    // The header count is the size of the per-day result placed under it, not the
                    // number of page rows for that day.
                    cust.setCount(completedBooking.size());
                    listBookings.add(cust);
                    listBookings.addAll(completedBooking);
                }

            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return listBookings;
    }

    /**
     * Returns visits on fromDate's local day, filtered by acceptance. For unknown: bookings owned
     * by user in TO DO, IN PROGRESS, TENTATIVE or TO VISIT, having a service for the login
     * contractor that is neither accepted nor rejected, earliest first. For rejected: bookings
     * owned by user whose accept_status is rejected, latest first. Any other status, a null user
     * or a null acceptStatus gives an empty list, and failures are printed.
     */
    public static List<BookingDashboard> getBookingsByDateAndAcceptStatus(User user, Booking.AcceptStatus acceptStatus, Date fromDate) {
        List<BookingDashboard> listBookings = new ArrayList<>();
        if (user == null || acceptStatus == null) {
            return listBookings;
        }
        try {
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(fromDate);
            startCalendar.set(Calendar.HOUR_OF_DAY, 0);
            startCalendar.set(Calendar.MINUTE, 0);
            startCalendar.set(Calendar.SECOND, 0);
            startCalendar.set(Calendar.MILLISECOND, 0);
            Date date_start = startCalendar.getTime();
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTime(date_start);
            endCalendar.set(Calendar.HOUR_OF_DAY, 23);
            endCalendar.set(Calendar.MINUTE, 59);
            endCalendar.set(Calendar.SECOND, 59);
            Date date_end = endCalendar.getTime();
            if (acceptStatus == Booking.AcceptStatus.unknown) {
                QueryBuilder<BookingService, Integer> bookingServiceQueryBuilder = MainApplication.bookingServiceDao.queryBuilder();
                bookingServiceQueryBuilder.where().eq("is_rejected", false).and().eq("is_accepted", false).and().eq("contractor_id", MainApplication.getLoginUser().getUser_id());
                QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
                bookingQueryBuilder.join(bookingServiceQueryBuilder);
                // Nests the conditions as user_id AND (TO DO OR IN PROGRESS OR TENTATIVE OR TO
                // VISIT), the same grouping parentheses would give in SQL.
                Where<Booking, Integer> where = bookingQueryBuilder.where();
                where.and(where.eq("user_id", user.getId()), where.or(where.eq("status", "TO DO"), where.eq("status", "IN PROGRESS"), where.eq("status", "TENTATIVE"), where.eq("status", "TO VISIT")));

                QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
                bookingDashboardQueryBuilder.join(bookingQueryBuilder);
                // The inner join to services yields one row per matching service, so distinct
                // keeps one copy of a visit whose booking has several matching services.
                bookingDashboardQueryBuilder.distinct();
                bookingDashboardQueryBuilder.where().between(BookingDashboard.KEY_START_DATE, date_start, date_end);
                List<BookingDashboard> list = bookingDashboardQueryBuilder.orderBy(BookingDashboard.KEY_START_DATE, true).query();
                for (int i = 0; i < list.size(); ++i) {
                    listBookings.add(list.get(i));
                }

            } else if (acceptStatus == Booking.AcceptStatus.rejected) {
                QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
                bookingQueryBuilder.where().eq("user_id", user.getId()).and().eq("accept_status", Booking.AcceptStatus.rejected);
                QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
                bookingDashboardQueryBuilder.join(bookingQueryBuilder);
                bookingDashboardQueryBuilder.distinct();
                bookingDashboardQueryBuilder.where().between(BookingDashboard.KEY_START_DATE, date_start, date_end);
                // Here the returned list replaces the prepared one, whereas the unknown branch
                // copies rows into it; either way the caller gets the query's rows.
                listBookings = bookingDashboardQueryBuilder.orderBy(BookingDashboard.KEY_START_DATE, false).query();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return listBookings;
    }

    /**
     * Counts the user's visits whose booking status equals bookingStatus upper-cased, over all
     * dates. For QUOTED the first count is overwritten by a second one that also drops estimates.
     * Example: 10 quoted visits, 2 of them on estimates, give 8. Returns 0 for a null user or a
     * SQLException.
     */
    public static int getBookingsDateBybookingStatusCount(User user, String bookingStatus) {
        if (user == null)
            return 0;
        QueryBuilder<Booking, Integer> bookingQueryBuilder;
        int count = 0;
        try {
            bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            bookingQueryBuilder.orderBy("booking_start", false);
            bookingQueryBuilder.where().eq("user_id", user.getId()).and().eq("status", bookingStatus.toUpperCase());

            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);
            count = (int) bookingDashboardQueryBuilder.countOf();

            if (bookingStatus.toUpperCase().equalsIgnoreCase("QUOTED")) {

                QueryBuilder<Booking, Integer> bookingQuotedQueryBuilder;
                bookingQuotedQueryBuilder = MainApplication.bookingDao.queryBuilder();
                bookingQuotedQueryBuilder.orderBy("booking_start", false);
                bookingQuotedQueryBuilder.where().eq("user_id", user.getId()).and().eq("status", bookingStatus.toUpperCase()).and().ne("convert_status", Booking.ConvertStatus.estimate);

                QueryBuilder<BookingDashboard, Integer> bookingQuotedDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
                bookingQuotedDashboardQueryBuilder.join(bookingQuotedQueryBuilder);
                count = (int) bookingQuotedDashboardQueryBuilder.countOf();

            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return count;
    }


    /**
     * Counts the user's visits on bookings flagged is_change that are not estimates, over all
     * dates; the long from countOf is narrowed to int on return.
     */
    public static int getBookingsByWaitingApproveCount(User user) {
        if (user == null)
            return 0;
        QueryBuilder<Booking, Integer> bookingQueryBuilder;
        long count = 0;
        try {
            bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            bookingQueryBuilder.orderBy("booking_start", false);
            bookingQueryBuilder.where().eq("is_change", true).and().eq("user_id", user.getId()).and().ne("convert_status", Booking.ConvertStatus.estimate);
            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);
            count = bookingDashboardQueryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (int) count;
    }


    /**
     * Returns visits of user's bookings on date's local day, chosen by fromTag. UpcomingBookings
     * means TO DO, TO VISIT or IN PROGRESS without job_request. PendingBookings means AWAITING
     * UPDATE, QUOTED, TENTATIVE or ON HOLD. PastBookings means COMPLETED, FAILED or CANCELLED.
     * These three follow isAscending. Any other tag is treated as one status name in upper case;
     * QUOTED leaves out estimates.
     * Returns null, not an empty list, for a null user or tag and after a SQLException.
     */
    public static List<BookingDashboard> getBookingsByUserAndStatus(User user, String fromTag, Date date, boolean isAscending) {
        if (user == null || fromTag == null) {
            return (null);
        }
        try {
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(date);
            startCalendar.set(Calendar.HOUR_OF_DAY, 0);
            startCalendar.set(Calendar.MINUTE, 0);
            startCalendar.set(Calendar.SECOND, 0);
            startCalendar.set(Calendar.MILLISECOND, 0);
            Date date_start = startCalendar.getTime();
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTime(date_start);
            endCalendar.set(Calendar.HOUR_OF_DAY, 23);
            endCalendar.set(Calendar.MINUTE, 59);
            endCalendar.set(Calendar.SECOND, 59);
            Date date_end = endCalendar.getTime();

            List<BookingDashboard> listBookings = null;

            if (fromTag.equalsIgnoreCase("UpcomingBookings")) {
                QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
                // The inner and pairs user_id with job_request not true, and the outer and adds
                // the status group: user AND not job request AND (TO DO OR TO VISIT OR IN
                // PROGRESS).
                Where<Booking, Integer> where = bookingQueryBuilder.where();
                where.and(where.and(where.eq("user_id", user.getId()), where.ne("job_request", true)), where.or(where.eq("status", "TO DO"), where.eq("status", "TO VISIT"), where.eq("status", "IN PROGRESS")));
                QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
                bookingDashboardQueryBuilder.join(bookingQueryBuilder);
                bookingDashboardQueryBuilder.distinct();
                bookingDashboardQueryBuilder.where().between(BookingDashboard.KEY_START_DATE, date_start, date_end);
                listBookings = bookingDashboardQueryBuilder.orderBy(BookingDashboard.KEY_START_DATE, isAscending).query();
            } else if (fromTag.equalsIgnoreCase("PendingBookings")) {
                QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
                // Same shape without the job_request test: user AND one of the four pending
                // statuses.
                Where<Booking, Integer> where = bookingQueryBuilder.where();
                where.and(where.eq("user_id", user.getId()), where.or(where.eq("status", "AWAITING UPDATE"), where.eq("status", "QUOTED"), where.eq("status", "TENTATIVE"), where.eq("status", "ON HOLD")));

                QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
                bookingDashboardQueryBuilder.join(bookingQueryBuilder);
                bookingDashboardQueryBuilder.distinct();
                bookingDashboardQueryBuilder.where().between(BookingDashboard.KEY_START_DATE, date_start, date_end);
                listBookings = bookingDashboardQueryBuilder.orderBy(BookingDashboard.KEY_START_DATE, isAscending).query();

            } else if (fromTag.equalsIgnoreCase("PastBookings")) {
                QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
                // Same shape: user AND one of the three finished statuses.
                Where<Booking, Integer> where = bookingQueryBuilder.where();
                where.and(where.eq("user_id", user.getId()), where.or(where.eq("status", "COMPLETED"), where.eq("status", "FAILED"), where.eq("status", "CANCELLED")));

                QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
                bookingDashboardQueryBuilder.join(bookingQueryBuilder);
                bookingDashboardQueryBuilder.distinct();
                bookingDashboardQueryBuilder.where().between(BookingDashboard.KEY_START_DATE, date_start, date_end);
                listBookings = bookingDashboardQueryBuilder.orderBy(BookingDashboard.KEY_START_DATE, isAscending).query();

            } else if (fromTag.toUpperCase().equalsIgnoreCase("TO DO") || fromTag.toUpperCase().equalsIgnoreCase("IN PROGRESS") || fromTag.toUpperCase().equalsIgnoreCase("TO VISIT")) {
                // Reached when the tag itself is TO DO, IN PROGRESS or TO VISIT, and always sorted
                // earliest first whatever isAscending says; the toUpperCase before
                // equalsIgnoreCase does not change the match.
                QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
                bookingQueryBuilder.where().eq("user_id", user.getId()).and().eq("status", fromTag.toUpperCase());

                QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
                bookingDashboardQueryBuilder.join(bookingQueryBuilder);
                bookingDashboardQueryBuilder.distinct();
                bookingDashboardQueryBuilder.where().between(BookingDashboard.KEY_START_DATE, date_start, date_end);
                listBookings = bookingDashboardQueryBuilder.orderBy(BookingDashboard.KEY_START_DATE, true).query();

            } else {

                // Any other tag is used as a single status and sorted latest first regardless of
                // isAscending; a tag that matches no status gives an empty list. QUOTED also drops
                // estimates.
                QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
                Where<Booking, Integer> where = bookingQueryBuilder.where().eq("user_id", user.getId()).and().eq("status", fromTag.toUpperCase());
                if (fromTag.equalsIgnoreCase("QUOTED"))
                    where.and().ne("convert_status", Booking.ConvertStatus.estimate);

                QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
                bookingDashboardQueryBuilder.join(bookingQueryBuilder);
                bookingDashboardQueryBuilder.distinct();
                bookingDashboardQueryBuilder.where().between(BookingDashboard.KEY_START_DATE, date_start, date_end);
                listBookings = bookingDashboardQueryBuilder.orderBy(BookingDashboard.KEY_START_DATE, false).query();

            }
            return (listBookings);
        } catch (SQLException e) {
            e.printStackTrace();
            return (null);
        }
    }

    /**
     * Returns visits on bookings owned by user and flagged is_change, latest first, from date up
     * to 23:59:59 of that day. Only milliseconds are cleared, so the window starts at date's own
     * time: a midnight date covers the whole day, while 14:30 would leave out the morning. status
     * is only null-checked, so an empty string passes. Failures are printed and give an empty
     * list.
     */
    public static List<BookingDashboard> getBookingsByAwaitingApprove(User user, String status, Date date) {
        List<BookingDashboard> listBookings = new ArrayList<BookingDashboard>();

        if (user == null || status == null)
            return listBookings;
        try {
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(date);
            startCalendar.set(Calendar.MILLISECOND, 0);
            Date date_start = startCalendar.getTime();
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTime(date_start);
            endCalendar.set(Calendar.HOUR_OF_DAY, 23);
            endCalendar.set(Calendar.MINUTE, 59);
            endCalendar.set(Calendar.SECOND, 59);
            Date date_end = endCalendar.getTime();
            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            bookingQueryBuilder.where().eq("user_id", user.getId()).and().eq("is_change", true);

            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);
            bookingDashboardQueryBuilder.distinct();
            bookingDashboardQueryBuilder.where().between(BookingDashboard.KEY_START_DATE, date_start, date_end);
            listBookings = bookingDashboardQueryBuilder.orderBy(BookingDashboard.KEY_START_DATE, false).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return listBookings;
    }


    /**
     * Returns all visits of the user's bookings on currentDate's local day, except estimates and
     * ON HOLD, CANCELLED or TO SCHEDULE bookings, with no sort order requested. There is no
     * BookingService or contractor filter here, unlike getBookingCount. A null user or a
     * SQLException gives an empty list.
     */
    public static List<BookingDashboard> getBookingByDate(User user, Date currentDate) {
        ArrayList<BookingDashboard> listBookings = new ArrayList<BookingDashboard>();
        if (user == null)
            return listBookings;
        try {
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(currentDate);
            startCalendar.set(Calendar.HOUR_OF_DAY, 0);
            startCalendar.set(Calendar.MINUTE, 0);
            startCalendar.set(Calendar.SECOND, 0);
            startCalendar.set(Calendar.MILLISECOND, 0);
            Date date_start = startCalendar.getTime();
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTime(date_start);
            endCalendar.set(Calendar.HOUR_OF_DAY, 23);
            endCalendar.set(Calendar.MINUTE, 59);
            endCalendar.set(Calendar.SECOND, 59);
            Date date_end = endCalendar.getTime();
            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            bookingQueryBuilder.where().eq("user_id", user.getId()).and().ne("convert_status", Booking.ConvertStatus.estimate).and().ne("status", "ON HOLD").and().ne("status", "CANCELLED").and().ne("status", "TO SCHEDULE");


            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);
            bookingDashboardQueryBuilder.where().between(BookingDashboard.KEY_START_DATE, date_start, date_end);
            List<BookingDashboard> list = bookingDashboardQueryBuilder.query();
            for (BookingDashboard bookingDashboard : list) {
                listBookings.add(bookingDashboard);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return listBookings;
    }

    /**
     * Returns every visit of the user's bookings on fromDate's local day, any status, latest
     * first; getBookingsUserDate uses it to fill each day section. A null user or a SQLException
     * gives an empty list.
     */
    public static List<BookingDashboard> getBookingsByUser(User user, Date fromDate) {
        ArrayList<BookingDashboard> listBookings = new ArrayList<BookingDashboard>();
        if (user == null)
            return listBookings;
        try {
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(fromDate);
            startCalendar.set(Calendar.HOUR_OF_DAY, 0);
            startCalendar.set(Calendar.MINUTE, 0);
            startCalendar.set(Calendar.SECOND, 0);
            startCalendar.set(Calendar.MILLISECOND, 0);
            Date date_start = startCalendar.getTime();
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTime(date_start);
            endCalendar.set(Calendar.HOUR_OF_DAY, 23);
            endCalendar.set(Calendar.MINUTE, 59);
            endCalendar.set(Calendar.SECOND, 59);
            Date date_end = endCalendar.getTime();
            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            bookingQueryBuilder.where().eq("user_id", user.getId());

            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);
            bookingDashboardQueryBuilder.where().between(BookingDashboard.KEY_START_DATE, date_start, date_end);
            for (BookingDashboard bookingDashboard : bookingDashboardQueryBuilder.orderBy(BookingDashboard.KEY_START_DATE, false).query()) {
                listBookings.add(bookingDashboard);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return listBookings;
    }


    /**
     * For unknown, counts visits from today's local midnight onward whose booking is in TO DO, TO
     * VISIT, IN PROGRESS or TENTATIVE and has a service for the login contractor that is neither
     * accepted nor rejected. There is no user_id filter, so user is only null-checked. For
     * rejected, counts distinct Booking rows, not visits, with accept_status rejected and no date
     * limit. Other statuses or any failure give 0.
     */
    public static int getBookingsDateByBookingAcceptStatusCount(User user, Booking.AcceptStatus acceptStatus) {
        if (user == null)
            return 0;
        QueryBuilder<Booking, Integer> bookingQueryBuilder;
        int count = 0;
        try {
            if (acceptStatus == Booking.AcceptStatus.unknown) {

                // With no setTime the calendar holds the current moment, so these four sets
                // produce today's local midnight.
                Calendar startCalendar = Calendar.getInstance();

                startCalendar.set(Calendar.HOUR_OF_DAY, 0);
                startCalendar.set(Calendar.MINUTE, 0);
                startCalendar.set(Calendar.SECOND, 0);
                startCalendar.set(Calendar.MILLISECOND, 0);

                QueryBuilder<BookingService, Integer> bookingServiceQueryBuilder = MainApplication.bookingServiceDao.queryBuilder();
                bookingServiceQueryBuilder.where().eq("is_rejected", false).and().eq("is_accepted", false).and().eq("contractor_id", MainApplication.getLoginUser().getUser_id());
                bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
                bookingQueryBuilder.join(bookingServiceQueryBuilder);
                bookingQueryBuilder.orderBy("booking_start", true);
                // The chained or() joins the four status tests into one disjunction: TO DO OR TO
                // VISIT OR IN PROGRESS OR TENTATIVE.
                bookingQueryBuilder.where().eq("status", "TO DO").or().eq("status", "TO VISIT").or().eq("status", "IN PROGRESS").or().eq("status", "TENTATIVE");
                QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
                bookingDashboardQueryBuilder.join(bookingQueryBuilder);
                bookingDashboardQueryBuilder.where().ge(KEY_START_DATE, startCalendar.getTime());
                count = (int) bookingDashboardQueryBuilder.countOf();

            } else if (acceptStatus == Booking.AcceptStatus.rejected) {
                bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
                bookingQueryBuilder.where().eq("accept_status", Booking.AcceptStatus.rejected);

                bookingQueryBuilder.orderBy("booking_start", false);

                count = (int) bookingQueryBuilder.distinct().countOf();

            }
        } catch (SQLException e1) {
            e1.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        return count;
    }

    /**
     * Returns one start date per qualifying visit in dateTime's month, in start order, so a day
     * with three visits appears three times. The month bounds come from date4j's start and end of
     * month in the device time zone. The raw SQL joins Booking and requires this table's
     * contractor_id to equal user's user id. It also requires booking_start to be present, a
     * status other than ON HOLD or CANCELLED, no estimate and job_request unset. A null user gives
     * an empty list.
     */
    public static List<Date> getBookingsByUserOrderByMonth(User user, DateTime dateTime) {
        List<Date> listDates = new ArrayList<>();
        if (user == null)
            return listDates;

        try {

            Date fromDate = new Date(dateTime.getStartOfMonth().getMilliseconds(TimeZone.getDefault()));
            Date toDate = new Date(dateTime.getEndOfMonth().getMilliseconds(TimeZone.getDefault()));
            String TABLE_NAME = "`bookingDashboard`";
            String BOOKING_TABLE = "`booking`";

            // The month bounds go in as quoted text formatted with Utils.sdfDateCalenderFormat,
            // and each result column is parsed back with it, so both the range test and the parse
            // depend on that format matching how start_date is stored.
            String query = " SELECT " +
                    TABLE_NAME + ".start_date" +
                    " FROM " + TABLE_NAME +
                    " INNER JOIN " + BOOKING_TABLE + " ON " + TABLE_NAME + ".`" + KEY_BOOKING_ID + "`" + " = " + BOOKING_TABLE + ".`_id`" +
                    " WHERE " + TABLE_NAME + ".`" + KEY_START_DATE + "` BETWEEN '" + Utils.sdfDateCalenderFormat.format(fromDate) + "' AND '" + Utils.sdfDateCalenderFormat.format(toDate) + "'" +
                    " AND " + TABLE_NAME + ".`" + KEY_CONTRACTOR_ID + "`= " + user.getUser_id() +
                    " AND ((((( " + BOOKING_TABLE + ".`booking_start` IS NOT NULL ) AND " + BOOKING_TABLE + ".`status` <> 'ON HOLD' ) AND " + BOOKING_TABLE + ".`status` <> 'CANCELLED' ) AND " + BOOKING_TABLE + ".`convert_status` <> 'estimate' ) AND " + BOOKING_TABLE + ".`job_request` <> '1' )" +
                    " ORDER BY " + TABLE_NAME + ".`" + KEY_START_DATE + "`";
            for (String[] array : MainApplication.bookingDashboardDao.queryRaw(query).getResults()) {
                // A value that fails to parse is recorded to Crashlytics and skipped, and the loop
                // carries on with the next row; a SQLException from the query returns the dates
                // gathered so far.
                try {
                    listDates.add(Utils.sdfDateCalenderFormat.parse(array[0]));
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return listDates;
    }

    /**
     * Returns the login contractor's visits on fromDate's local day for bookings owned by user,
     * earliest first. It uses the same filters as the month query: booking_start present, not a
     * job request, not ON HOLD or CANCELLED, not an estimate. The contractor is taken from
     * MainApplication.getLoginUser(), not from user. Returns null for a null user or a
     * SQLException.
     */
    public static List<BookingDashboard> getBookingsByUserOrderByDay(User user, Date fromDate) {
        if (user == null)
            return null;
        try {

            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(fromDate);
            startCalendar.set(Calendar.HOUR_OF_DAY, 0);
            startCalendar.set(Calendar.MINUTE, 0);
            startCalendar.set(Calendar.SECOND, 0);
            startCalendar.set(Calendar.MILLISECOND, 0);
            // The end is set from fromDate without clearing milliseconds, so it lands on 23:59:59
            // plus fromDate's own millisecond part.
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTime(fromDate);
            endCalendar.set(Calendar.HOUR_OF_DAY, 23);
            endCalendar.set(Calendar.MINUTE, 59);
            endCalendar.set(Calendar.SECOND, 59);
            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            bookingQueryBuilder.where().isNotNull("booking_start").and().eq("user_id", user.getId()).and().ne("job_request", true).and().ne("status", "ON HOLD").and().ne("status", "CANCELLED").and().ne("convert_status", Booking.ConvertStatus.estimate);

            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);
            bookingDashboardQueryBuilder.where().between("start_date", startCalendar.getTime(), endCalendar.getTime()).and().eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id());
            bookingDashboardQueryBuilder.orderBy(BookingDashboard.KEY_START_DATE, true);
            // Logs the prepared SQL under the tag Estimate on every call.
            Log.i("Estimate", bookingDashboardQueryBuilder.prepareStatementString());
            return bookingDashboardQueryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns visits starting after the same clock time one calendar day ago, for any user and
     * contractor, skipping ON HOLD and CANCELLED bookings, in no requested order. Example: called
     * at 09:00 on the 5th, it includes a visit at 10:00 on the 4th but not one at 08:00 on the
     * 4th. A null user gives null, and a SQLException gives an empty list.
     */
    public static List<BookingDashboard> getBookingsByDateGreaterThanToday(User user) {
        if (user == null)
            return null;
        ArrayList<BookingDashboard> listBookings = new ArrayList<BookingDashboard>();
        try {
            Calendar yesterdayCalendar = Calendar.getInstance();
            yesterdayCalendar.add(Calendar.DATE, -1);
            Date yesterday = yesterdayCalendar.getTime();
            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            bookingQueryBuilder.where().ne("status", "ON HOLD").and().ne("status", "CANCELLED");

            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);
            bookingDashboardQueryBuilder.where().gt(BookingDashboard.KEY_START_DATE, yesterday);
            Log.i("BookingDashboard", bookingDashboardQueryBuilder.prepareStatementString());
            List<BookingDashboard> list = bookingDashboardQueryBuilder.query();
            listBookings.addAll(list);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return listBookings;
    }

    /**
     * Builds a paged, day-grouped list for one booking status. TO DO, IN PROGRESS and TO VISIT
     * read earliest first; every other status reads latest first, and QUOTED also drops estimates
     * from the page. The 20-row page from offset only names the days. getBookingsByUserAndStatus
     * then fills each day, and for QUOTED it also drops estimates, as the page does. Days already
     * present in bookingHeaderSectionItems are skipped.
     */
    public static List<BookingHeaderSectionItem> getBookingDashBoardByBookingStatus(User user, String bookingStatus, long offset, List<BookingHeaderSectionItem> bookingHeaderSectionItems) {
        List<BookingHeaderSectionItem> listBookings = new ArrayList<BookingHeaderSectionItem>();
        List<Date> listDates = new ArrayList<Date>();
        if (user == null)
            return listBookings;
        QueryBuilder<Booking, Integer> bookingQueryBuilder;
        try {
            // order carries the page's sort direction into the per-day query, so headers and rows
            // run the same way.
            boolean order = false;
            List<BookingDashboard> listBookingDashboard;

            if (bookingStatus.toUpperCase().equalsIgnoreCase("TO DO") || bookingStatus.toUpperCase().equalsIgnoreCase("IN PROGRESS") || bookingStatus.toUpperCase().equalsIgnoreCase("TO VISIT")) {
                order = true;
                bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
                bookingQueryBuilder.orderBy("booking_start", true);
                bookingQueryBuilder.where().eq("user_id", user.getId()).and().eq("status", bookingStatus.toUpperCase());

                QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
                bookingDashboardQueryBuilder.join(bookingQueryBuilder);
                bookingDashboardQueryBuilder.orderBy(BookingDashboard.KEY_START_DATE, true);
                bookingDashboardQueryBuilder.offset(offset);
                bookingDashboardQueryBuilder.limit((long) 20);
                listBookingDashboard = bookingDashboardQueryBuilder.query();
            } else {
                if (bookingStatus.toUpperCase().equalsIgnoreCase("QUOTED")) {

                    bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
                    bookingQueryBuilder.orderBy("booking_start", order);
                    bookingQueryBuilder.where().eq("user_id", user.getId()).and().eq("status", bookingStatus.toUpperCase()).and().ne("convert_status", Booking.ConvertStatus.estimate);

                    QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
                    bookingDashboardQueryBuilder.join(bookingQueryBuilder);
                    bookingDashboardQueryBuilder.orderBy(BookingDashboard.KEY_START_DATE, order);
                    bookingDashboardQueryBuilder.offset(offset);
                    bookingDashboardQueryBuilder.limit((long) 20);
                    listBookingDashboard = bookingDashboardQueryBuilder.query();
                } else {
                    bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
                    bookingQueryBuilder.orderBy("booking_start", order);
                    bookingQueryBuilder.where().eq("user_id", user.getId()).and().eq("status", bookingStatus.toUpperCase());

                    QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
                    bookingDashboardQueryBuilder.join(bookingQueryBuilder);
                    bookingDashboardQueryBuilder.orderBy(BookingDashboard.KEY_START_DATE, order);
                    bookingDashboardQueryBuilder.offset(offset);
                    bookingDashboardQueryBuilder.limit((long) 20);
                    listBookingDashboard = bookingDashboardQueryBuilder.query();

                }
            }

            for (BookingDashboard bookingDashboard : listBookingDashboard) {
                try {
                    // Rows without a start date are skipped, and the try around each row prints a
                    // failing row without losing the rest of the page.
                    if (bookingDashboard.getStart_date() != null) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(bookingDashboard.getStart_date());
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        Date date_start = calendar.getTime();
                        if (!listDates.contains(date_start)) {
                            listDates.add(date_start);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            for (Date date : listDates) {

                CustomDate cust = new CustomDate(date);
                List<BookingDashboard> completedBooking = new ArrayList<BookingDashboard>();
                // bookingStatus goes in as fromTag, which getBookingsByUserAndStatus matches as a
                // status name, and order becomes its isAscending.
                completedBooking.addAll(BookingDashboard.getBookingsByUserAndStatus(user, bookingStatus, date, order));
                if (!bookingHeaderSectionItems.contains(cust)) {
                    cust.setCount(completedBooking.size());
                    listBookings.add(cust);
                    listBookings.addAll(completedBooking);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return listBookings;
    }

    /**
     * Builds a paged, day-grouped list by acceptance. For unknown, the page holds visits from
     * today's local midnight onward, earliest first, whose booking has a live status and a service
     * for the login contractor that is neither accepted nor rejected. For rejected, the page holds
     * visits of any booking with accept_status rejected, latest first. Each distinct day gets a
     * header and the rows from getBookingsByDateAndAcceptStatus, which adds the user_id filter.
     * Days already in bookingHeaderSectionItems are skipped.
     */
    public static List<BookingHeaderSectionItem> getBookingDashboardByBookingAcceptStatus(User user, Booking.AcceptStatus acceptStatus, long offset, List<BookingHeaderSectionItem> bookingHeaderSectionItems) {
        List<BookingHeaderSectionItem> listBookings = new ArrayList<BookingHeaderSectionItem>();
        List<Date> listDates = new ArrayList<Date>();
        if (user == null)
            return listBookings;
        QueryBuilder<Booking, Integer> bookingQueryBuilder;
        try {
            if (acceptStatus == Booking.AcceptStatus.unknown) {

                Calendar startCalendar = Calendar.getInstance();
                startCalendar.set(Calendar.HOUR_OF_DAY, 0);
                startCalendar.set(Calendar.MINUTE, 0);
                startCalendar.set(Calendar.SECOND, 0);
                startCalendar.set(Calendar.MILLISECOND, 0);
                QueryBuilder<BookingService, Integer> bookingServiceQueryBuilder = MainApplication.bookingServiceDao.queryBuilder();
                bookingServiceQueryBuilder.where().eq("is_rejected", false).and().eq("is_accepted", false).and().eq("contractor_id", MainApplication.getLoginUser().getUser_id());
                bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
                bookingQueryBuilder.join(bookingServiceQueryBuilder);

                bookingQueryBuilder.where().eq("status", "TO DO").or().eq("status", "TO VISIT").or().eq("status", "IN PROGRESS").or().eq("status", "TENTATIVE");
                bookingQueryBuilder.orderBy("booking_start", true);

                QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
                bookingDashboardQueryBuilder.join(bookingQueryBuilder);
                bookingDashboardQueryBuilder.where().ge(KEY_START_DATE, startCalendar.getTime());
                bookingDashboardQueryBuilder.orderBy(BookingDashboard.KEY_START_DATE, true);
                bookingDashboardQueryBuilder.offset(offset);
                bookingDashboardQueryBuilder.limit((long) 20);
                for (BookingDashboard bookingDashboard : bookingDashboardQueryBuilder.query()) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(bookingDashboard.getStart_date());
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    Date date_start = calendar.getTime();
                    if (!listDates.contains(date_start)) {
                        listDates.add(date_start);
                    }
                }

            } else if (acceptStatus == Booking.AcceptStatus.rejected) {


                bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
                bookingQueryBuilder.where().eq("accept_status", Booking.AcceptStatus.rejected);

                bookingQueryBuilder.orderBy("booking_start", false);

                QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
                bookingDashboardQueryBuilder.join(bookingQueryBuilder);
                bookingDashboardQueryBuilder.orderBy(BookingDashboard.KEY_START_DATE, false);
                bookingDashboardQueryBuilder.offset(offset);
                bookingDashboardQueryBuilder.limit((long) 20);
                // Logs the prepared SQL under bookingDashboardQuery on every call.
                Log.i("bookingDashboardQuery", bookingDashboardQueryBuilder.prepareStatementString());
                for (BookingDashboard bookingDashboard : bookingDashboardQueryBuilder.query()) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(bookingDashboard.getStart_date());
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    Date date_start = calendar.getTime();
                    if (!listDates.contains(date_start)) {
                        listDates.add(date_start);
                    }
                }
            }
            for (Date date : listDates) {

                CustomDate cust = new CustomDate(date);
                List<BookingDashboard> bookings = new ArrayList<BookingDashboard>();
                bookings.addAll(getBookingsByDateAndAcceptStatus(user, acceptStatus, date));
                if (!bookingHeaderSectionItems.contains(cust)) {
                    cust.setCount(bookings.size());
                    listBookings.add(cust);
                    listBookings.addAll(bookings);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


        return listBookings;
    }

    /**
     * Builds a paged, day-grouped list of visits on the user's bookings flagged is_change that are
     * not estimates, using 20 page rows from offset, latest first. Each day found becomes a header
     * followed by getBookingsByAwaitingApprove for that day. Rows without a start date are skipped
     * while the days are collected.
     */
    public static List<BookingHeaderSectionItem> getBookingDashboardByWaitingApprove(User user, long offset, List<BookingHeaderSectionItem> bookingHeaderSectionItems) {
        List<Date> listDates = new ArrayList<Date>();
        List<BookingHeaderSectionItem> listBookings = new ArrayList<BookingHeaderSectionItem>();
        if (user == null)
            return listBookings;
        try {
            QueryBuilder<Booking, Integer> bookingQueryBuilder;
            bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            bookingQueryBuilder.orderBy("booking_start", false);
            bookingQueryBuilder.where().eq("is_change", true).and().eq("user_id", user.getId()).and().ne("convert_status", Booking.ConvertStatus.estimate);

            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);
            bookingDashboardQueryBuilder.orderBy(BookingDashboard.KEY_START_DATE, false);
            bookingDashboardQueryBuilder.offset(offset);
            bookingDashboardQueryBuilder.limit((long) 20);
            for (BookingDashboard bookingDashboard : bookingDashboardQueryBuilder.query()) {
                try {
                    if (bookingDashboard.getStart_date() != null) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(bookingDashboard.getStart_date());
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        Date date_start = calendar.getTime();
                        if (!listDates.contains(date_start)) {
                            listDates.add(date_start);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            for (Date date : listDates) {
                CustomDate cust = new CustomDate(date);
                List<BookingDashboard> completedBooking = new ArrayList<BookingDashboard>();
                // An empty status passes that method's null check, and the date is already local
                // midnight, so its window covers the full day.
                completedBooking.addAll(BookingDashboard.getBookingsByAwaitingApprove(user, "", date));
                if (!bookingHeaderSectionItems.contains(cust)) {
                    cust.setCount(completedBooking.size());
                    listBookings.add(cust);
                    listBookings.addAll(completedBooking);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return listBookings;
    }

    /**
     * Builds a paged list of visits from today on, earliest first and grouped by day. It covers
     * bookings of any user that are not estimates and not ON HOLD, CANCELLED or TO SCHEDULE. Each
     * day is then filled by getBookingByDate for user. Any exception is recorded to Crashlytics,
     * and the sections built so far are returned.
     */
    public static List<BookingHeaderSectionItem> getUpComingBooking(User user, String date, long offset, List<BookingHeaderSectionItem> bookingHeaderSectionItems) {
        List<BookingHeaderSectionItem> listBookings = new ArrayList<BookingHeaderSectionItem>();
        List<Date> listDates = new ArrayList<Date>();

        if (user == null)
            return listBookings;
        try {
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.set(Calendar.HOUR_OF_DAY, 0);
            startCalendar.set(Calendar.MINUTE, 0);
            startCalendar.set(Calendar.SECOND, 0);
            startCalendar.set(Calendar.MILLISECOND, 0);
            Calendar yesterdayCalendar = Calendar.getInstance();
            yesterdayCalendar.add(Calendar.DATE, -1);

            List<BookingDashboard> list;
            list = new ArrayList<BookingDashboard>();
            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            bookingQueryBuilder.where().ne("convert_status", Booking.ConvertStatus.estimate).and().ne("status", "ON HOLD").and().ne("status", "CANCELLED").and().ne("status", "TO SCHEDULE");

            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);
            bookingDashboardQueryBuilder.where().gt(BookingDashboard.KEY_START_DATE, yesterdayCalendar.getTime());
            bookingDashboardQueryBuilder.orderBy(BookingDashboard.KEY_START_DATE, true);
            bookingDashboardQueryBuilder.offset(offset);
            bookingDashboardQueryBuilder.limit((long) 20);
            for (BookingDashboard bookingDashboard : bookingDashboardQueryBuilder.query()) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(bookingDashboard.getStart_date());
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                Date date_start = calendar.getTime();
                // The query keeps starts after this moment yesterday, and this test drops any day
                // whose midnight is not after that moment. Example: run at 10:00 on the 5th, a
                // visit at 15:00 on the 4th passes the query, but 4th 00:00 is before 4th 10:00,
                // so the 4th gets no header; the 5th's midnight is later and is kept.
                if (!listDates.contains(date_start) && calendar.compareTo(yesterdayCalendar) > 0) {
                    listDates.add(date_start);
                }
            }

            for (Date date_cal : listDates) {
                CustomDate cust = new CustomDate(date_cal);
                List<BookingDashboard> todo = new ArrayList<BookingDashboard>();
                todo.addAll(getBookingByDate(user, date_cal));
                if (!bookingHeaderSectionItems.contains(cust)) {
                    cust.setCount(todo.size());
                    listBookings.add(cust);
                    listBookings.addAll(todo);
                }
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return listBookings;
    }

    /**
     * Counts the user's upcoming visits: bookings that are not job requests, in TO DO, TO VISIT or
     * IN PROGRESS, starting at or after today's local midnight. These are the filters of the page
     * query in getUpcomingBookingDashBoard, so both agree on how many rows exist. Returns 0 for a
     * null user or a SQLException.
     */
    public static long getUpcomingBookingDashBoardCount(User user) {
        if (user == null)
            return 0;
        try {
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.set(Calendar.HOUR_OF_DAY, 0);
            startCalendar.set(Calendar.MINUTE, 0);
            startCalendar.set(Calendar.SECOND, 0);
            startCalendar.set(Calendar.MILLISECOND, 0);
            Date todayDate = startCalendar.getTime();

            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            Where<Booking, Integer> where = bookingQueryBuilder.where();
            where.and(where.and(where.eq("user_id", user.getId()), where.ne("job_request", true)), where.or(where.eq("status", "TO DO"), where.eq("status", "TO VISIT"), where.eq("status", "IN PROGRESS")));
            bookingQueryBuilder.orderBy("booking_start", true);

            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);
            bookingDashboardQueryBuilder.where().ge(KEY_START_DATE, todayDate);
            bookingDashboardQueryBuilder.orderBy(BookingDashboard.KEY_START_DATE, true);
            // Logs the prepared SQL on every call; building it can throw SQLException, which is
            // caught below.
            Log.i("BookingDashboard", "BookingDashboard>>>  " + bookingDashboardQueryBuilder.prepareStatementString());
            return bookingDashboardQueryBuilder.countOf();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Pages noOfBooking upcoming visits from offset in the isAscending direction and groups them
     * by local day. Each day is filled with getBookingsByUserAndStatus using UpcomingBookings,
     * which applies the same status and job_request filters. Today's midnight is fixed at the
     * moment of the call, before the null-user check. Days already in bookingHeaderSectionItems
     * are skipped.
     */
    public static List<BookingHeaderSectionItem> getUpcomingBookingDashBoard(User user, long offset, long noOfBooking, List<BookingHeaderSectionItem> bookingHeaderSectionItems, boolean isAscending) {
        Calendar todayCalendar = Calendar.getInstance();
        todayCalendar.set(Calendar.HOUR_OF_DAY, 0);
        todayCalendar.set(Calendar.MINUTE, 0);
        todayCalendar.set(Calendar.SECOND, 0);
        todayCalendar.set(Calendar.MILLISECOND, 0);

        List<BookingHeaderSectionItem> listBookings = new ArrayList<BookingHeaderSectionItem>();
        List<Date> listDates = new ArrayList<Date>();
        if (user == null)
            return listBookings;
        QueryBuilder<Booking, Integer> bookingQueryBuilder;
        try {
            bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();

            Where<Booking, Integer> where = bookingQueryBuilder.where();
            where.and(where.and(where.eq("user_id", user.getId()), where.ne("job_request", true)), where.or(where.eq("status", "TO DO"), where.eq("status", "TO VISIT"), where.eq("status", "IN PROGRESS")));

            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);
            bookingDashboardQueryBuilder.where().ge(KEY_START_DATE, todayCalendar.getTime());
            bookingDashboardQueryBuilder.offset(offset);
            bookingDashboardQueryBuilder.limit(noOfBooking);
            bookingDashboardQueryBuilder.orderBy(BookingDashboard.KEY_START_DATE, isAscending);
            Log.i("BookingDashboard", "BookingDashboard>>>  " + bookingDashboardQueryBuilder.prepareStatementString());
            for (BookingDashboard bookingDashboard : bookingDashboardQueryBuilder.query()) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(bookingDashboard.getStart_date());
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                Date date_start = calendar.getTime();
                if (!listDates.contains(date_start))
                    listDates.add(date_start);
            }
            for (Date date : listDates) {
                CustomDate cust = new CustomDate(date);
                List<BookingDashboard> bookings = new ArrayList<BookingDashboard>();
                bookings.addAll(BookingDashboard.getBookingsByUserAndStatus(user, "UpcomingBookings", date, isAscending));
                if (!bookingHeaderSectionItems.contains(cust)) {
                    cust.setCount(bookings.size());
                    listBookings.add(cust);
                    listBookings.addAll(bookings);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }


        return listBookings;
    }

    /**
     * Counts all of the user's pending visits (AWAITING UPDATE, QUOTED, ON HOLD or TENTATIVE) with
     * no date limit; these are the statuses behind the PendingBookings tag.
     */
    public static long getPendingBookingDashBoardCount(User user) {
        if (user == null)
            return 0;
        QueryBuilder<Booking, Integer> bookingQueryBuilder;
        long count = 0;
        try {
            bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();

            Where<Booking, Integer> where = bookingQueryBuilder.where();
            where.and(where.eq("user_id", user.getId()), where.or(where.eq("status", "AWAITING UPDATE"), where.eq("status", "QUOTED"), where.eq("status", "ON HOLD"), where.eq("status", "TENTATIVE")));
            bookingQueryBuilder.orderBy("booking_start", false);

            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);
            bookingDashboardQueryBuilder.orderBy(BookingDashboard.KEY_START_DATE, false);
            count = bookingDashboardQueryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (count);
    }

    /**
     * Returns the user's pending visits on today and tomorrow, grouped by day, latest first. The
     * bounds run from today 00:00:00.000 to 23:59:59.999 and over tomorrow in the same way. This
     * method takes no list of existing headers, so every day found gets a header.
     */
    public static List<BookingHeaderSectionItem> getPendingBookingDashBoardToday(User user) {

        Calendar todayCalendar = Calendar.getInstance();
        todayCalendar.set(Calendar.HOUR_OF_DAY, 0);
        todayCalendar.set(Calendar.MINUTE, 0);
        todayCalendar.set(Calendar.SECOND, 0);
        todayCalendar.set(Calendar.MILLISECOND, 0);
        Date todayDate = todayCalendar.getTime();

        Calendar todayCalendar1 = Calendar.getInstance();
        todayCalendar1.set(Calendar.HOUR_OF_DAY, 23);
        todayCalendar1.set(Calendar.MINUTE, 59);
        todayCalendar1.set(Calendar.SECOND, 59);
        todayCalendar1.set(Calendar.MILLISECOND, 999);
        Date todayDate1 = todayCalendar1.getTime();

        todayCalendar = Calendar.getInstance();
        todayCalendar.set(Calendar.HOUR_OF_DAY, 0);
        todayCalendar.set(Calendar.MINUTE, 0);
        todayCalendar.set(Calendar.SECOND, 0);
        todayCalendar.set(Calendar.MILLISECOND, 0);
        // Adding one day after truncation gives tomorrow's midnight, rolling over month and year
        // ends; the next block stretches it to that day's last millisecond.
        todayCalendar.add(Calendar.DATE, 1);
        Date nextDate = todayCalendar.getTime();

        todayCalendar = Calendar.getInstance();
        todayCalendar.setTime(nextDate);
        todayCalendar.set(Calendar.HOUR_OF_DAY, 23);
        todayCalendar.set(Calendar.MINUTE, 59);
        todayCalendar.set(Calendar.SECOND, 59);
        todayCalendar.set(Calendar.MILLISECOND, 999);
        Date nextDate1 = todayCalendar.getTime();


        List<BookingHeaderSectionItem> listBookings = new ArrayList<BookingHeaderSectionItem>();
        List<Date> listDates = new ArrayList<Date>();
        if (user == null)
            return listBookings;
        QueryBuilder<Booking, Integer> bookingQueryBuilder;
        try {
            bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            Where<Booking, Integer> where = bookingQueryBuilder.where();
            where.and(where.eq("user_id", user.getId()), where.or(where.eq("status", "AWAITING UPDATE"), where.eq("status", "QUOTED"), where.eq("status", "ON HOLD"), where.eq("status", "TENTATIVE")));

            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);

            // Pending visits of today and tomorrow
            bookingDashboardQueryBuilder.where().between(KEY_START_DATE, todayDate, todayDate1).or().between(KEY_START_DATE, nextDate, nextDate1);
            // Descending order puts tomorrow's section ahead of today's.
            List<BookingDashboard> query = bookingDashboardQueryBuilder.orderBy(BookingDashboard.KEY_START_DATE, false).query();
            for (BookingDashboard bookingDashboard : query) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(bookingDashboard.getStart_date());
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                Date date_start = calendar.getTime();
                if (!listDates.contains(date_start))
                    listDates.add(date_start);
            }
            for (Date date : listDates) {
                CustomDate cust = new CustomDate(date);
                List<BookingDashboard> bookings = new ArrayList<BookingDashboard>();
                // The per-day query uses the same four statuses through PendingBookings, latest
                // first to match the page.
                bookings.addAll(BookingDashboard.getBookingsByUserAndStatus(user, "PendingBookings", date, false));
                cust.setCount(bookings.size());
                listBookings.add(cust);
                listBookings.addAll(bookings);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }


        return listBookings;
    }

    /**
     * Builds a paged, day-grouped list of the user's pending visits over all dates, using
     * noOfBooking page rows from offset in isAscending order. Each day is filled from
     * getBookingsByUserAndStatus using PendingBookings, and days already present in
     * bookingHeaderSectionItems are skipped.
     */
    public static List<BookingHeaderSectionItem> getPendingBookingDashBoard(User user, long offset, long noOfBooking, List<BookingHeaderSectionItem> bookingHeaderSectionItems, boolean isAscending) {
        List<Date> listDates = new ArrayList<Date>();
        List<BookingHeaderSectionItem> listBookings = new ArrayList<BookingHeaderSectionItem>();
        if (user == null)
            return listBookings;
        QueryBuilder<Booking, Integer> bookingQueryBuilder;
        try {
            bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            Where<Booking, Integer> where = bookingQueryBuilder.where();
            where.and(where.eq("user_id", user.getId()), where.or(where.eq("status", "AWAITING UPDATE"), where.eq("status", "QUOTED"), where.eq("status", "ON HOLD"), where.eq("status", "TENTATIVE")));
            bookingQueryBuilder.orderBy("booking_start", isAscending);

            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);
            bookingDashboardQueryBuilder.offset(offset);
            bookingDashboardQueryBuilder.limit(noOfBooking);
            bookingDashboardQueryBuilder.orderBy(BookingDashboard.KEY_START_DATE, isAscending);

            for (BookingDashboard bookingDashboard : bookingDashboardQueryBuilder.query()) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(bookingDashboard.getStart_date());
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                Date date_start = calendar.getTime();
                if (!listDates.contains(date_start)) {
                    listDates.add(date_start);
                }
            }
            for (Date date : listDates) {
                CustomDate cust = new CustomDate(date);
                List<BookingDashboard> bookings = new ArrayList<BookingDashboard>();
                bookings.addAll(BookingDashboard.getBookingsByUserAndStatus(user, "PendingBookings", date, isAscending));
                if (!bookingHeaderSectionItems.contains(cust)) {
                    cust.setCount(bookings.size());
                    listBookings.add(cust);
                    listBookings.addAll(bookings);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }


        return listBookings;
    }

    /**
     * Counts the user's visits on COMPLETED, FAILED or CANCELLED bookings over all dates; these
     * are the statuses behind the PastBookings tag.
     */
    public static long getPastBookingDashBoardCount(User user) {
        if (user == null)
            return 0;
        QueryBuilder<Booking, Integer> bookingQueryBuilder;
        long count = 0;
        try {
            bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            Where<Booking, Integer> where = bookingQueryBuilder.where();
            where.and(where.eq("user_id", user.getId()), where.or(where.eq("status", "COMPLETED"), where.eq("status", "FAILED"), where.eq("status", "CANCELLED")));
            bookingQueryBuilder.orderBy("booking_start", false);

            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);
            bookingDashboardQueryBuilder.orderBy(BookingDashboard.KEY_START_DATE, false);
            count = bookingDashboardQueryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (count);

    }

    /**
     * Builds a paged, day-grouped list of the user's past visits (COMPLETED, FAILED or CANCELLED),
     * using noOfBooking page rows from offset in isAscending order. Each day is filled by
     * getBookingsByUserAndStatus using PastBookings. There is no list of existing headers, so a
     * day split across two pages gets a header on each call.
     */
    public static List<BookingHeaderSectionItem> getPastBookingDashBoard(User user, long offset, long noOfBooking, boolean isAscending) {
        List<Date> listDates = new ArrayList<Date>();
        List<BookingHeaderSectionItem> listBookings = new ArrayList<BookingHeaderSectionItem>();
        if (user == null)
            return listBookings;
        QueryBuilder<Booking, Integer> bookingQueryBuilder;
        try {
            bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();

            Where<Booking, Integer> where = bookingQueryBuilder.where();
            where.and(where.eq("user_id", user.getId()), where.or(where.eq("status", "COMPLETED"), where.eq("status", "FAILED"), where.eq("status", "CANCELLED")));
            bookingQueryBuilder.orderBy("booking_start", isAscending);

            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);
            bookingDashboardQueryBuilder.orderBy(BookingDashboard.KEY_START_DATE, isAscending);
            bookingDashboardQueryBuilder.limit(noOfBooking);
            bookingDashboardQueryBuilder.offset(offset);
            List<BookingDashboard> query = bookingDashboardQueryBuilder.query();
            Calendar todayCalendar = Calendar.getInstance();
            todayCalendar.set(Calendar.HOUR_OF_DAY, 0);
            todayCalendar.set(Calendar.MINUTE, 0);
            todayCalendar.set(Calendar.SECOND, 0);
            todayCalendar.set(Calendar.MILLISECOND, 0);
            Date todayDate = todayCalendar.getTime();
            todayCalendar = Calendar.getInstance();
            todayCalendar.setTime(todayDate);
            todayCalendar.add(Calendar.DATE, 1);
            Date tomorrowDate = todayCalendar.getTime();
            todayCalendar = Calendar.getInstance();
            todayCalendar.setTime(todayDate);
            todayCalendar.add(Calendar.DATE, 2);
            Date nextMonthDate = todayCalendar.getTime();
            for (BookingDashboard bookingDashboard : query) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(bookingDashboard.getStart_date());
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                Date date_start = calendar.getTime();
                if (!listDates.contains(date_start))
                    listDates.add(date_start);
            }

            for (Date date : listDates) {
                CustomDate cust = new CustomDate(date);
                List<BookingDashboard> bookings = new ArrayList<BookingDashboard>();
                bookings.addAll(BookingDashboard.getBookingsByUserAndStatus(user, "PastBookings", date, isAscending));
                cust.setCount(bookings.size());
                listBookings.add(cust);
                listBookings.addAll(bookings);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }


        return listBookings;
    }

    /**
     * Returns visits starting strictly after the current moment, for any user, whose booking is
     * not ON HOLD, CANCELLED, FAILED or COMPLETED, earliest first. A null user gives null, and a
     * SQLException gives an empty list.
     */
    public static List<BookingDashboard> getBookingsByDateGreaterThanNowOrderByTime(User user) {
        if (user == null)
            return null;
        ArrayList<BookingDashboard> listBookings = new ArrayList<BookingDashboard>();
        try {

            Date now = Calendar.getInstance().getTime();


            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            bookingQueryBuilder.where().ne("status", "ON HOLD").and().ne("status", "CANCELLED").and().ne("status", "FAILED").and().ne("status", "COMPLETED");

            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);
            bookingDashboardQueryBuilder.where().gt(KEY_START_DATE, now);
            bookingDashboardQueryBuilder.orderBy(BookingDashboard.KEY_START_DATE, true);
            return bookingDashboardQueryBuilder.query();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return listBookings;
    }

    /**
     * Finds the row for booking id and one of its visits that is assigned to the login contractor.
     * A visitCount of 1 selects the booking's base visit and ignores bookingVisitId; any other
     * value selects the non-base visit whose _id is bookingVisitId. Example: (42, 0, 1) matches
     * the is_base day of booking 42, while (42, 17, 3) needs visit 17 of booking 42 with is_base
     * false. Returns the first match, or null.
     */
    public static BookingDashboard getBookingDashboardByBookingVisitId(int id, int bookingVisitId, int visitCount) {
        try {
            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            bookingQueryBuilder.where().eq("_id", id);

            QueryBuilder<BookingMultipleDays, Integer> bookingMultipleDaysQueryBuilder = MainApplication.bookingMultipleDaysDao.queryBuilder();
            if (visitCount == 1) {
                bookingMultipleDaysQueryBuilder.where().eq("booking_id", (id)).and().eq("is_base", true).and().eq("contractor_id", MainApplication.getLoginUser().getUser_id());

            } else {
                bookingMultipleDaysQueryBuilder.where().eq("booking_id", (id)).and().eq("is_base", false).and().eq("_id", bookingVisitId).and().eq("contractor_id", MainApplication.getLoginUser().getUser_id());
            }

            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);
            bookingDashboardQueryBuilder.join(bookingMultipleDaysQueryBuilder);
            Log.i("Estimate", bookingDashboardQueryBuilder.prepareStatementString());
            return bookingDashboardQueryBuilder.queryForFirst();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }


        return null;
    }

    public BookingMultipleDays getBookingMultipleDays() {
        return bookingMultipleDays;
    }

    public void setBookingMultipleDays(BookingMultipleDays bookingMultipleDays) {
        this.bookingMultipleDays = bookingMultipleDays;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public int getCountVisit() {
        return countVisit;
    }

    public void setCountVisit(int countVisit) {
        this.countVisit = countVisit;
    }

    public Date getStart_date() {
        return start_date;
    }

    public void setStart_date(Date start_date) {
        this.start_date = start_date;
    }

    public Date getEnd_date() {
        return end_date;
    }

    public void setEnd_date(Date end_date) {
        this.end_date = end_date;
    }

    /**
     * Returns the auto-refreshed Booking when it is present. Otherwise it loads the Booking by the
     * local booking_id and keeps it in the field, so later calls skip the lookup. If the field is
     * still null after loading, the next call tries again.
     */
    public Booking getBooking() {
        if (booking != null)
            return booking;
        booking = Booking.getByID(getBooking_id());
        setBooking(booking);
        return booking;
    }

    public int  getBooking_id() {
        return booking_id;
    }

    public void setBooking_id(int booking) {
        this.booking_id = booking;
    }

    /**
     * isBooking, getBookingDashboard, isDate and getCustomDate together mark this as a booking row
     * rather than a date header in the mixed section lists; getCustomDate is null because only
     * header items carry a date object.
     */
    @Override
    public boolean isBooking() {
        return true;
    }

    @Override
    public BookingDashboard getBookingDashboard() {
        return this;
    }

    @Override
    public boolean isDate() {
        return false;
    }

    @Override
    public CustomDate getCustomDate() {
        return null;
    }

    /**
     * The BookingUnavailable accessors read and write start_date and end_date directly, so a
     * change made through them is what the date queries see once the row is saved.
     */
    @Override
    public Date getStartDateBU() {
        return getStart_date();
    }

    @Override
    public void setStartDateBU(Date start_date) {
        setStart_date(start_date);
    }

    @Override
    public Date getEndDateBU() {
        return getEnd_date();
    }

    @Override
    public void setEndDateBU(Date end_date) {
        setEnd_date(end_date);
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }

    @Override
    public String getTag() {
        // Fixed tag identifying this item type as booking.
        return "booking";
    }


    @Override
    public boolean isEstimate() {
        // Rows of this class always report that they are not estimates.
        return false;
    }

}
