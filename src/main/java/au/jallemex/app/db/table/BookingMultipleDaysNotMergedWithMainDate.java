/*
 * Holds the separate visits of a booking as local rows, keyed by the server's visit id rather than
 * a generated one. Saving the same visit again therefore overwrites its row instead of adding
 * another. Each row links to its Booking and carries the service id and clone number it belongs
 * to. getByID looks one visit up within a booking, and the two delete methods clear either one
 * service's visits or all of a booking's visits. Gson fills the fields from JSON through the
 * annotated keys and adapters, and ORMLite stores them through the named persister.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.api.adapters.DateStringSQLiteType;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.api.adapters.StringToDateAdapter;
import au.jallemex.app.app.MainApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Date;

/**
 * The visits of a booking one by one, as the server lists them in "multiple_days", before visits
 * of different services on the same time are merged into the BookingMultipleDays rows. Columns
 * and JSON keys are those of BookingMultipleDays. Booking.save adds the booking's own date as the
 * base visit. A merged visit names the visits it holds in original_visit_ids, and getByID finds
 * them here to list their services.
 */
@DatabaseTable(tableName = "bookingMultipleDaysNotMergedWithMainDate")
public class BookingMultipleDaysNotMergedWithMainDate implements Serializable {
    /**
     * Only the columns that the static queries filter on have constants; the other columns are
     * named by literals in their annotations.
     */
    public static final String KEY_ID = "_id";
    public static final String KEY_BOOKING_ID = "booking_id";
    public static final String KEY_SERVICE_ID = "service_id";
    public static final String KEY_CLONE = "clone";

    /**
     * id = true makes this the primary key without generation, so the value read from
     * multipleDay_id decides which row createOrUpdate replaces.
     */
    @SerializedName("multipleDay_id")
    @DatabaseField(columnName = KEY_ID, id = true)
    private Integer id;

    /**
     * foreignAutoRefresh makes ORMLite load the whole Booking whenever a visit row is read, which
     * adds a query per row. Only the Booking's id is stored in booking_id.
     */
    @DatabaseField(columnName = KEY_BOOKING_ID, foreign = true, foreignAutoRefresh = true)
    private Booking booking;

    @SerializedName("contractor_id")
    @DatabaseField(columnName = "contractor_id")
    private int contractor_id;

    @SerializedName("visit_confirmed")
    @DatabaseField(columnName = "visit_confirmed")
    private boolean visit_confirmed;

    @SerializedName("estimate_time_to_arrive")
    @DatabaseField(columnName = "estimate_time_to_arrive")
    private String estimate_time_to_arrive;

    @SerializedName("estimate_time_to_finish")
    @DatabaseField(columnName = "estimate_time_to_finish")
    private String estimate_time_to_finish;

    @SerializedName("service_id")
    @DatabaseField(columnName = KEY_SERVICE_ID)
    private int service_id;

    @SerializedName("clone")
    @DatabaseField(columnName = KEY_CLONE)
    private int clone;

    @SerializedName("timezone")
    @DatabaseField(columnName = "timezone")
    private String timezone;

    /**
     * The JSON adapter decides how Gson reads this date, and the persister class decides how
     * ORMLite stores it in the column; the same pair is used for every date field below.
     */
    @JsonAdapter(StringToDateAdapter.class)
    @DatabaseField(columnName = "booking_start", persisterClass = DateStringSQLiteType.class)
    @SerializedName("booking_start")
    private Date dateStart;

    @JsonAdapter(StringToDateAdapter.class)
    @DatabaseField(columnName = "booking_end", persisterClass = DateStringSQLiteType.class)
    @SerializedName("booking_end")
    private Date dateEnd;

    /**
     * The JSON key job_start differs from the column name job_start_time.
     */
    @JsonAdapter(StringToDateAdapter.class)
    @DatabaseField(columnName = "job_start_time", persisterClass = DateStringSQLiteType.class)
    @SerializedName("job_start")
    private Date job_start_time;

    /**
     * The JSON key job_end differs from the column name job_finish_time.
     */
    @JsonAdapter(StringToDateAdapter.class)
    @DatabaseField(columnName = "job_finish_time", persisterClass = DateStringSQLiteType.class)
    @SerializedName("job_end")
    private Date job_finish_time;

    /**
     * Gson builds objects through the no-argument constructor, so this stays "" when the JSON has
     * no value for it.
     */
    @DatabaseField(columnName = "extra_comments")
    private String extra_comments = "";

    @DatabaseField(columnName = "count_visit")
    private int countVisit;

    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("is_base")
    @DatabaseField(columnName = "is_base")
    private boolean is_base = false;

    /**
     * Starts at 2 and keeps that value when the JSON lacks the key, because the initializer runs
     * in the no-argument constructor.
     */
    @SerializedName("is_visited")
    @DatabaseField(columnName = "is_visited")
    private int is_visited = 2;

    @SerializedName("scheduled_visit_job_status")
    @DatabaseField(columnName = "scheduled_visit_job_status")
    private int scheduled_visit_job_status;

    @SerializedName("job_status_time")
    @DatabaseField(columnName = "job_status_time", persisterClass = DateStringSQLiteType.class)
    @JsonAdapter(StringToDateAdapter.class)
    private Date job_status_time;

    /**
     * Starts as "" like extra_comments, for the same reason.
     */
    @DatabaseField(columnName = "onsite_client_name")
    private String onsite_client_name = "";

    public BookingMultipleDaysNotMergedWithMainDate() {
    }

    public int getId() {
        // Unboxes id, so it throws NullPointerException on an object whose id was never set.
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Booking getBooking() {
        return booking;
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }

    public int getContractor_id() {
        return contractor_id;
    }

    public void setContractor_id(int contractor_id) {
        this.contractor_id = contractor_id;
    }

    public boolean isVisit_confirmed() {
        return visit_confirmed;
    }

    public void setVisit_confirmed(boolean visit_confirmed) {
        this.visit_confirmed = visit_confirmed;
    }

    public String getEstimate_time_to_arrive() {
        return estimate_time_to_arrive;
    }

    public void setEstimate_time_to_arrive(String estimate_time_to_arrive) {
        this.estimate_time_to_arrive = estimate_time_to_arrive;
    }

    public String getEstimate_time_to_finish() {
        return estimate_time_to_finish;
    }

    public void setEstimate_time_to_finish(String estimate_time_to_finish) {
        this.estimate_time_to_finish = estimate_time_to_finish;
    }

    public int getService_id() {
        return service_id;
    }

    public void setService_id(int service_id) {
        this.service_id = service_id;
    }

    public int getClone() {
        return clone;
    }

    public void setClone(int clone) {
        this.clone = clone;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public Date getDateStart() {
        return dateStart;
    }

    public void setDateStart(Date dateStart) {
        this.dateStart = dateStart;
    }

    public Date getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(Date dateEnd) {
        this.dateEnd = dateEnd;
    }

    public Date getJob_start_time() {
        return job_start_time;
    }

    public void setJob_start_time(Date job_start_time) {
        this.job_start_time = job_start_time;
    }

    public Date getJob_finish_time() {
        return job_finish_time;
    }

    public void setJob_finish_time(Date job_finish_time) {
        this.job_finish_time = job_finish_time;
    }

    public String getExtra_comments() {
        return extra_comments;
    }

    public void setExtra_comments(String extra_comments) {
        this.extra_comments = extra_comments;
    }

    public int getCountVisit() {
        return countVisit;
    }

    public void setCountVisit(int countVisit) {
        this.countVisit = countVisit;
    }

    public boolean is_base() {
        return is_base;
    }

    public void setIs_base(boolean is_base) {
        this.is_base = is_base;
    }

    public int getIs_visited() {
        return is_visited;
    }

    public void setIs_visited(int is_visited) {
        this.is_visited = is_visited;
    }

    public int getScheduled_visit_job_status() {
        return scheduled_visit_job_status;
    }

    public void setScheduled_visit_job_status(int scheduled_visit_job_status) {
        this.scheduled_visit_job_status = scheduled_visit_job_status;
    }

    /**
     * Like BookingMultipleDays, a null time is replaced by the current time and kept.
     */
    public Date getJob_status_time() {
        // The fallback is stored in the field, so repeated calls return the same Date, and a later
        // save writes that time to the row.
        if (job_status_time == null) {
            job_status_time = new Date();
        }
        return job_status_time;
    }

    public void setJob_status_time(Date job_status_time) {
        this.job_status_time = job_status_time;
    }

    public String getOnsite_client_name() {
        return onsite_client_name;
    }

    public void setOnsite_client_name(String onsite_client_name) {
        this.onsite_client_name = onsite_client_name;
    }

    /**
     * Inserts the visit or replaces the stored one with the same id.
     */
    public void createOrUpdateDate(BookingMultipleDaysNotMergedWithMainDate date) {
        // Works only on the argument, not on the object it is called on.
        try {
            // With a set id, createOrUpdate updates the row with that id if it exists and inserts
            // it otherwise.
            MainApplication.multipleDaysNotMergedWithMainDateIntegerDao.createOrUpdate(date);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The visit with this id of the booking, or null when there is none.
     */
    public static BookingMultipleDaysNotMergedWithMainDate getByID(Integer id, int bookingId) {
        // A null id returns null without querying.
        if (id == null)
            return null;
        try {
            QueryBuilder<BookingMultipleDaysNotMergedWithMainDate, Integer> queryBuilder = MainApplication.multipleDaysNotMergedWithMainDateIntegerDao.queryBuilder();
            // The id alone picks at most one row; the booking condition also makes a visit that
            // belongs to another booking come back as null.
            queryBuilder.where().eq(KEY_ID, id).and().eq(KEY_BOOKING_ID, bookingId);
            return queryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Removes the visits of a booked service of the booking, given by its service id and clone
     * number.
     */
    public static void deleteByServiceIdAndClone(int bookingId, int serviceId, int clone) {
        try {
            DeleteBuilder<BookingMultipleDaysNotMergedWithMainDate, Integer> deleteBuilder = MainApplication.multipleDaysNotMergedWithMainDateIntegerDao.deleteBuilder();
            // All three values must match. For bookingId 5, serviceId 12 and clone 1, the rows of
            // clone 0 of service 12 stay.
            deleteBuilder.where().eq(KEY_BOOKING_ID, bookingId).and().eq(KEY_SERVICE_ID, serviceId).and().eq(KEY_CLONE, clone);
            deleteBuilder.delete();
        } catch (SQLException e) {
            // Only a SQLException is caught here, and it is printed but not reported to
            // Crashlytics, unlike in delete.
            e.printStackTrace();
        }
    }

    /**
     * Removes every visit of the booking.
     */
    public static void delete(int bookingId) {
        try {
            DeleteBuilder<BookingMultipleDaysNotMergedWithMainDate, Integer> deleteBuilder = MainApplication.multipleDaysNotMergedWithMainDateIntegerDao.deleteBuilder();
            deleteBuilder.where().eq(KEY_BOOKING_ID, bookingId);
            deleteBuilder.delete();
        } catch (Exception e) {
            // Any exception is reported to Crashlytics and swallowed, so the booking's visits may
            // remain when the caller continues.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }
}
