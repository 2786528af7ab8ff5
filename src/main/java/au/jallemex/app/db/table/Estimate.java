/*
 * Maps a booking's estimate to the estimate table and answers the list, paging, calendar, day and
 * search queries over it. The static finders go through MainApplication.estimateDao and filter and
 * order on the created column, which ORMLite stores as epoch milliseconds, so date ranges compare
 * as numbers. The BookingUnavailable methods read and write that same created date, so an estimate
 * starts and ends at one instant. A finder returns an empty list, null or 0 on a null user, a null
 * id or date, or an SQL error, printing the trace. Only delete also reports to Crashlytics.
 */
package au.jallemex.app.db.table;

import android.util.Log;

import au.jallemex.app.api.adapters.StringToDateAdapter;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.hirondelle.date4j.DateTime;
import au.jallemex.app.interfaces.BookingUnavailable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * An estimate row in the ORMLite "estimate" table, read from a booking's "estimate" object. In
 * the calendar an estimate stands on the day it was created, so the BookingUnavailable dates are
 * its created date.
 */
@DatabaseTable(tableName = "estimate")
public class Estimate implements BookingUnavailable, Serializable {
    private static final String TAG = "Estimate";
    public static final String KEY_ESTIMATE_ID = "_id";
    public static final String KEY_BOOKING_ID = "booking_id";
    public static final String KEY_LOCAL_BOOKING_ID = "local_booking_id";
    public static final String KEY_ESTIMATE_TYPE = "estimate_type";
    public static final String KEY_ESTIMATE_NUMBER = "estimate_number";
    public static final String KEY_CREATED = "created";
    private static final String JSON_ESTIMATE_ID = "original_estimate_id";

    /**
     * Stored as ENUM_STRING under the constant's name; a type Gson does not know reads as null
     * and Booking.saveEstimate then stores unknown.
     */
    public enum EstimateType implements Serializable {
        booking,
        draft,
        unknown
    }

    /**
     * Like Invoice, Gson fills the primary key from "original_estimate_id".
     */
    @SerializedName(JSON_ESTIMATE_ID)
    @DatabaseField(columnName = KEY_ESTIMATE_ID, id = true)
    private Integer id;

    @SerializedName(KEY_ESTIMATE_TYPE)
    @DatabaseField(columnName = KEY_ESTIMATE_TYPE, dataType = DataType.ENUM_STRING)
    private EstimateType estimate_type;

    /**
     * Indexed column, matched with LIKE by getEstimateByQuickSearch.
     */
    @SerializedName(KEY_ESTIMATE_NUMBER)
    @DatabaseField(columnName = KEY_ESTIMATE_NUMBER, index = true)
    private String estimate_number;

    /**
     * Stored as epoch milliseconds (DATE_LONG), so between and orderBy on created compare numbers,
     * and Date arguments are converted the same way.
     */
    @JsonAdapter(StringToDateAdapter.class)
    @SerializedName(KEY_CREATED)
    @DatabaseField(columnName = KEY_CREATED, dataType = DataType.DATE_LONG)
    private Date created;

    /**
     * Foreign key to the booking, loaded with the estimate.
     */
    @DatabaseField(columnName = KEY_BOOKING_ID, foreign = true, foreignAutoRefresh = true)
    private Booking booking;

    /**
     * Local booking id; getBooking() falls back to it when the foreign booking is null.
     */
    @DatabaseField(columnName = KEY_LOCAL_BOOKING_ID)
    private int bookingID;

    /**
     * No-argument constructor for ORMLite and Gson, which build instances by reflection.
     */
    public Estimate() {
    }

    /**
     * Unboxes the Integer id, so the id must be set.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public EstimateType getEstimate_type() {
        return estimate_type;
    }

    public void setEstimate_type(EstimateType estimate_type) {
        this.estimate_type = estimate_type;
    }

    public String getEstimate_number() {
        return estimate_number;
    }

    public void setEstimate_number(String estimate_number) {
        this.estimate_number = estimate_number;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    /**
     * When the foreign booking is null, this looks the booking up by the local id and keeps the
     * result in the field. The lookup therefore repeats only while the field stays null.
     */
    public Booking getBooking() {
        if (booking == null)
            booking = Booking.getByID(bookingID);
        return booking;
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }

    public int getBookingID() {
        return bookingID;
    }

    public void setBookingID(int bookingID) {
        this.bookingID = bookingID;
    }

    @Override
    public void setStartDateBU(Date start) {
        this.created = start;
    }

    /**
     * Both setters write created, so the last call wins. For example, setStartDateBU(a) followed
     * by setEndDateBU(b) leaves created = b, and both getters then return b.
     */
    @Override
    public void setEndDateBU(Date end) {
        this.created = end;
    }

    /**
     * Together with isEstimate and getTag, this lets an estimate be told apart from a booking
     * within one BookingUnavailable list.
     */
    @Override
    public boolean isBooking() {
        return false;
    }

    @Override
    public String getTag() {
        return "estimate";
    }

    @Override
    public boolean isEstimate() {
        return true;
    }

    @Override
    public Date getStartDateBU() {
        return created;
    }

    @Override
    public Date getEndDateBU() {
        return created;
    }

    /**
     * Returns null for a null id, for no match and for a query error alike.
     */
    public static Estimate getEstimateByID(Integer estimateId) {
        if (estimateId == null)
            return null;
        try {
            // Primary key lookup, so queryForFirst returns the single match.
            return MainApplication.estimateDao.queryBuilder().where().eq(KEY_ESTIMATE_ID, estimateId).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Every estimate, newest first. The user is only checked for null.
     */
    public static List<Estimate> getAllEstimates(User user) {
        // Starts as an empty list, so a null user still returns a list rather than null.
        List<Estimate> estimates = new ArrayList<>();
        if (user == null)
            return estimates;
        try {
            QueryBuilder<Estimate, Integer> queryBuilder = MainApplication.estimateDao.queryBuilder();
            // Descending on created puts the newest first. There is no WHERE, so every row is
            // loaded at once.
            queryBuilder.orderBy(KEY_CREATED, false);
            estimates = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return estimates;
    }

    /**
     * One page of all estimates, newest first; an empty list for a null user or an error.
     */
    public static List<Estimate> getAllEstimatesByLimit(User user, long offset, long limit) {
        List<Estimate> estimates = new ArrayList<>();
        if (user == null)
            return estimates;
        try {
            QueryBuilder<Estimate, Integer> queryBuilder = MainApplication.estimateDao.queryBuilder();
            queryBuilder.orderBy(KEY_CREATED, false);
            // Offset and limit apply after the descending order. For example, offset 20 with limit
            // 10 gives the 21st to 30th newest estimates.
            queryBuilder.offset(offset).limit(limit);
            estimates = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return estimates;
    }

    /**
     * Counts every row. An SQL error also returns 0, so an error looks the same as an empty table.
     */
    public static long getEstimateCount() {
        try {
            return MainApplication.estimateDao.queryBuilder().countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The created date of every estimate made in dateTime's month, in time order; a day with two
     * estimates appears twice. The month bounds are taken in the device time zone.
     */
    public static List<Date> getAllEstimatesByMonth(User user, DateTime dateTime) {
        List<Date> dates = new ArrayList<>();
        if (user == null)
            return dates;
        try {
            // The month bounds are converted to instants in the device zone to match the stored
            // epoch values. between is inclusive, so an estimate exactly at the start or end
            // instant still counts.
            Date fromDate = new Date(dateTime.getStartOfMonth().getMilliseconds(TimeZone.getDefault()));
            Date toDate = new Date(dateTime.getEndOfMonth().getMilliseconds(TimeZone.getDefault()));
            QueryBuilder<Estimate, Integer> queryBuilder = MainApplication.estimateDao.queryBuilder();
            queryBuilder.where().between(KEY_CREATED, fromDate, toDate);
            queryBuilder.orderBy(KEY_CREATED, true);
            for (Estimate estimate : queryBuilder.query()) {
                dates.add(estimate.getCreated());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dates;
    }

    /**
     * The estimates created on the local day of date, earliest first.
     */
    public static List<Estimate> getEstimatesByDay(User user, Date date) {
        List<Estimate> estimates = new ArrayList<>();
        if (user == null || date == null)
            return estimates;
        // Builds the local day around date. For example, 14:30 on a day gives 00:00:00.000 to
        // 23:59:59.999 of that same day, and between includes both ends.
        Calendar from = Calendar.getInstance();
        from.setTime(date);
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);
        // Cloned, so to keeps from's date and zone and differs only in the time fields set below.
        Calendar to = (Calendar) from.clone();
        to.set(Calendar.HOUR_OF_DAY, 23);
        to.set(Calendar.MINUTE, 59);
        to.set(Calendar.SECOND, 59);
        to.set(Calendar.MILLISECOND, 999);
        try {
            QueryBuilder<Estimate, Integer> queryBuilder = MainApplication.estimateDao.queryBuilder();
            queryBuilder.where().between(KEY_CREATED, from.getTime(), to.getTime());
            queryBuilder.orderBy(KEY_CREATED, true);
            estimates = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return estimates;
    }

    /**
     * Estimates whose number, booking text fields or customer name contain the search text, each
     * listed once. The text is bound as a parameter.
     */
    public static List<Estimate> getEstimateByQuickSearch(User user, String searchText) {
        // This list's addAll keeps only estimates whose id is not yet in it, including duplicates
        // within one batch. An estimate found by several of the three queries therefore appears
        // once, at the place it was first found. The check compares getId(), so every estimate
        // needs an id.
        List<Estimate> estimates = new ArrayList<Estimate>() {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean addAll(Collection<? extends Estimate> c) {
                for (Estimate estimate : c) {
                    boolean found = false;
                    for (Estimate added : this) {
                        if (added.getId() == estimate.getId()) {
                            found = true;
                            break;
                        }
                    }
                    if (!found)
                        add(estimate);
                }
                return false;
            }
        };
        if (user == null)
            return estimates;
        // The text is wrapped in % for a contains match. SelectArg binds it as a parameter, so
        // quotes in searchText are not read as SQL, but % and _ in it still act as LIKE wildcards.
        String pattern = "%" + searchText + "%";
        try {
            QueryBuilder<Estimate, Integer> estimateQueryBuilder = MainApplication.estimateDao.queryBuilder();
            // First pass: estimates whose own number matches.
            estimateQueryBuilder.where().like(KEY_ESTIMATE_NUMBER, new SelectArg(pattern));
            estimates.addAll(estimateQueryBuilder.query());

            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            // Second pass: bookings whose number, address, description or street address matches.
            bookingQueryBuilder.where().like(Booking.KEY_BOOKING_NUM, new SelectArg(pattern)).or()
                    .like(Booking.KEY_BOOKING_ADDRESS, new SelectArg(pattern)).or()
                    .like(Booking.KEY_DESCRIPTION, new SelectArg(pattern)).or()
                    .like(Booking.KEY_STREET_ADDRESS, new SelectArg(pattern));
            QueryBuilder<Estimate, Integer> byBookingQueryBuilder = MainApplication.estimateDao.queryBuilder();
            // join links the estimate and booking tables through the foreign booking column, so
            // only estimates of the matching bookings come back.
            byBookingQueryBuilder.join(bookingQueryBuilder);
            estimates.addAll(byBookingQueryBuilder.query());

            // Third pass: customers whose name column matches.
            QueryBuilder<Customer, Integer> customerQueryBuilder = MainApplication.customerDao.queryBuilder();
            customerQueryBuilder.where().like("name", new SelectArg(pattern));
            QueryBuilder<Booking, Integer> customerBookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            customerBookingQueryBuilder.join(customerQueryBuilder);
            QueryBuilder<Estimate, Integer> byCustomerQueryBuilder = MainApplication.estimateDao.queryBuilder();
            // Chains estimate to booking to customer through their foreign fields, so estimates of
            // any booking of a matching customer come back.
            byCustomerQueryBuilder.join(customerBookingQueryBuilder);
            Log.d(TAG, "query = " + byCustomerQueryBuilder.prepareStatementString());
            estimates.addAll(byCustomerQueryBuilder.query());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return estimates;
    }

    /**
     * Removes the estimate of the booking.
     */
    public static void delete(int bookingId) {
        // Matches the foreign booking_id column, not local_booking_id, so an estimate linked only
        // by the local id is not removed. Any exception is recorded in Crashlytics and printed.
        try {
            DeleteBuilder<Estimate, Integer> deleteBuilder = MainApplication.estimateDao.deleteBuilder();
            deleteBuilder.where().eq(KEY_BOOKING_ID, bookingId);
            deleteBuilder.delete();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }
}
