/*
 * Stores and queries the visits (per-day rows) of a booking in the local ORMLite table
 * "bookingMultipleDays", and the same class doubles as the Gson model for visit JSON. Each row
 * belongs to one Booking through the booking_id foreign column and to one contractor through
 * contractor_id. The static methods wrap the shared DAOs from MainApplication, mostly
 * bookingMultipleDaysDao. The list queries filter by the logged-in user's id, by date windows
 * built from the device Calendar, and by fixed is_visited and scheduled_visit_job_status values.
 * Several of them join Booking and BookingService rows, or filter on the parent booking's status
 * in memory. Write paths update single columns or call createOrUpdate, and SQL errors are printed
 * and turned into empty results rather than thrown.
 */
package au.jallemex.app.db.table;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.DateStringSQLiteType;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.api.adapters.StringToDateAdapter;
import au.jallemex.app.app.MainApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import static au.jallemex.app.app.MainApplication.bookingDao;
import static au.jallemex.app.app.MainApplication.bookingMultipleDaysDao;
import static au.jallemex.app.app.MainApplication.bookingServiceDao;
import static au.jallemex.app.app.MainApplication.bookingStatusDao;

@DatabaseTable(tableName = "bookingMultipleDays")
public class BookingMultipleDays implements Serializable {
    /**
     * The static KEY_ constants are the column names used by the static query methods; they must
     * stay equal to the columnName literals in the annotations below, because the annotations do
     * not read them.
     */
    public static final String KEY_ID = "_id";
    public static final String KEY_BOOKING_ID = "booking_id";
    /**
     * Log tag shared by the query methods that print their prepared SQL.
     */
    private static final String TAG = "BookingMultipleDays";
    public static final String KEY_BOOKING_START = "booking_start";
    public static final String KEY_BOOKING_END = "booking_end";
    public static final String KEY_IS_VISITED = "is_visited";
    /**
     * Column holding the is_base flag; getByID and the update methods use it instead of _id when
     * their is_base argument is true.
     */
    public static final String KEY_JOB_IS_BASE = "is_base";
    public static final String KEY_SCHEDULED_VISIT_JOB_STATUS = "scheduled_visit_job_status";
    public static final String KEY_ESTIMATE_TIME_TO_ARRIVE = "estimate_time_to_arrive";
    /**
     * Private keys are used only inside this class's own queries and updates.
     */
    private static final String KEY_NOTIFY_ADMIN = "notify_admins";
    private static final String KEY_SERVICE_ID = "service_id";
    private static final String KEY_CLONE = "clone";
    private static final String KEY_JOB_STATUS_TIME = "job_status_time";
    private static final String KEY_CONTRACTOR_ID = "contractor_id";
    private static final String KEY_TIMEZONE = "timezone";
    private static final String KEY_VISIT_CONFIRMED = "visit_confirmed";

    /**
     * These are instance fields, not static, so none of the static query methods can use them;
     * those methods use the static keys or string literals instead.
     */
    public final String KEY_IS_ALL_DAY_EVENT = "is_all_day_event";
    public final String KEY_ONSITE_CLIENT_NAME = "onsite_client_name";
    public final String KEY_JOB_START_TIME = "job_start_time";
    public final String KEY_JOB_FINISH_TIME = "job_finish_time";
    public final String KEY_JOB_EXTRA_COMMENTS = "extra_comments";
    public final String KEY_JOB_IS_NEW = "is_new";
    public final String KEY_JOB_IS_DELETED = "is_deleted";
    private final String KEY_COUNT = "count_visit";
    private final String KEY_ESTIMATE_TIME_TO_FINISH = "estimate_time_to_finish";
    public final String JSON_BOOKINGDATE_ID = "multipleDay_id";
    public final String JSON_BOOKING_ID = "booking_id";
    public final String JSON_BOOKING_START = "booking_start";
    public final String JSON_BOOKING_END = "booking_end";
    public final String JSON_JOB_START_TIME = "job_start";
    public final String JSON_JOB_FINISH_TIME = "job_end";
    public final String JSON_IS_ALL_DAY_EVENT = "is_all_day_event";
    public final String JSON_IS_VISITED = "is_visited";
    private final String JSON_SCHEDULED_VISIT_JOB_STATUS = "scheduled_visit_job_status";
    private final String JSON_JOB_STATUS_TIME = "job_status_time";
    private final String JSON_SERVICE_ID = "service_id";
    private final String JSON_CLONE = "clone";
    private final String JSON_ESTIMATE_TIME_TO_ARRIVE = "estimate_time_to_arrive";
    private final String JSON_ESTIMATE_TIME_TO_FINISH = "estimate_time_to_finish";
    private final String JSON_CONTRACTOR_ID = "contractor_id";
    private final String JSON_TIMEZONE = "timezone";

    /**
     * Has no ORMLite annotation, so it is never stored in or read from the table.
     */
    private int generate;
    /**
     * Every per-user query compares this column with MainApplication.getLoginUser().getUser_id(),
     * so a row stored with another contractor id is invisible to those lists.
     */
    @SerializedName("contractor_id")
    @DatabaseField(columnName = KEY_CONTRACTOR_ID)
    private int contractor_id;
    /**
     * Read by getNotConfirmedVisitsByBookingId and getAcceptedTomorrowFutureBooking, which both
     * select rows where this is false.
     */
    @SerializedName("visit_confirmed")
    @DatabaseField(columnName = KEY_VISIT_CONFIRMED)
    private boolean visit_confirmed;
    /**
     * Kept as a raw string; updateTodayScheduledVisitEstimateTimeToArrive overwrites only this
     * column in the table.
     */
    @SerializedName("estimate_time_to_arrive")
    @DatabaseField(columnName = KEY_ESTIMATE_TIME_TO_ARRIVE)
    private String estimate_time_to_arrive;
    /**
     * The column name here is a literal that matches the private KEY_ESTIMATE_TIME_TO_FINISH
     * instance constant.
     */
    @SerializedName("estimate_time_to_finish")
    @DatabaseField(columnName = "estimate_time_to_finish")
    private String estimate_time_to_finish;
    @DatabaseField(columnName = "visit_latitude")
    private double visit_latitude;
    @DatabaseField(columnName = "visit_longitude")
    private double visit_longitude;
    /**
     * Together with booking_id and clone, this selects the visits of one service entry in
     * getMultipleDaysForService.
     */
    @SerializedName("service_id")
    @DatabaseField(columnName = KEY_SERVICE_ID)
    private int service_id;
    /**
     * The clone number distinguishes repeated copies of the same service_id within one booking in
     * getMultipleDaysForService.
     */
    @SerializedName("clone")
    @DatabaseField(columnName = KEY_CLONE)
    private int clone;
    /**
     * Stored as given; the date windows in the queries below use Calendar.getInstance() in the
     * device zone and never read this value.
     */
    @SerializedName("timezone")
    @DatabaseField(columnName = KEY_TIMEZONE)
    private String timezone;

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    /**
     * Getter for the "is_all_day_event" column; the field declaration follows the accessors.
     */
    public boolean isIs_all_day() {
        return is_all_day;
    }

    public void setIs_all_day(boolean is_all_day) {
        this.is_all_day = is_all_day;
    }

    /**
     * Read from JSON through NumberToBooleanAdapter and stored as a boolean column named
     * is_all_day_event.
     */
    @SerializedName("is_all_day_event")
    @DatabaseField(columnName = "is_all_day_event")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean is_all_day;

    /**
     * Stored as a string through DateStringSQLiteType and parsed from JSON by StringToDateAdapter;
     * most queries order by this column and compare it against day windows.
     */
    @JsonAdapter(StringToDateAdapter.class)
    @DatabaseField(columnName = "booking_start", persisterClass = DateStringSQLiteType.class)
    @SerializedName(KEY_BOOKING_START)
    private Date dateStart;

    /**
     * End of the visit; the "needed" dashboard queries compare it with the current time, and
     * getTodayDatesWithAction() compares it with today's midnight.
     */
    @JsonAdapter(StringToDateAdapter.class)

    @DatabaseField(columnName = "booking_end", persisterClass = DateStringSQLiteType.class)
    @SerializedName(value = KEY_BOOKING_END)
    private Date dateEnd;


    /**
     * Read from the JSON key "job_start" but stored in column job_start_time, so a rename must
     * touch both names separately.
     */
    @JsonAdapter(StringToDateAdapter.class)
    @DatabaseField(columnName = "job_start_time", persisterClass = DateStringSQLiteType.class)
    @SerializedName(value = "job_start")
    private Date job_start_time;


    /**
     * Read from the JSON key "job_end" and stored in column job_finish_time.
     */
    @JsonAdapter(StringToDateAdapter.class)
    @DatabaseField(columnName = "job_finish_time", persisterClass = DateStringSQLiteType.class)
    @SerializedName(value = "job_end")
    private Date job_finish_time;

    @DatabaseField(columnName = "extra_comments")
    private String extra_comments = "";


    /**
     * Stored in column count_visit, which matches the private KEY_COUNT constant.
     */
    @DatabaseField(columnName = "count_visit")
    private int countVisit;

    /**
     * A "0"/"1" string, not a boolean: updateIsNotifyAdminForVisit writes "1", and
     * getFutureDatesAppliedForTodayProcess skips rows whose value is "1", so the default "0" keeps
     * a new row eligible.
     */
    @SerializedName(value = "notify_admins")
    @DatabaseField(columnName = "notify_admins")
    private String notify_admins = "0";
    /**
     * Marks the base visit of a booking; when the is_base argument is true, getByID and the update
     * methods select the row by booking id plus this flag instead of by visit id.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName(value = "is_base")
    @DatabaseField(columnName = "is_base")
    private boolean is_base = false;

    /**
     * Returns the collection as set, which is ORMLite's lazy collection for rows read from the
     * table or the Gson-built collection for parsed JSON.
     */
    public Collection<BookingServiceIdsWithClone> getBookingServiceIdsWithClones() {
        return bookingServiceIdsWithClones;
    }

    public void setBookingServiceIdsWithClones(Collection<BookingServiceIdsWithClone> bookingServiceIdsWithClones) {
        this.bookingServiceIdsWithClones = bookingServiceIdsWithClones;
    }

    /**
     * Declared with eager = false, so for rows read from the table, ORMLite loads the child rows
     * from the database when the collection is iterated, not when the parent is queried.
     */
    @SerializedName(value = "service_ids_with_clone")
    @ForeignCollectionField(eager = false)
    private Collection<BookingServiceIdsWithClone> bookingServiceIdsWithClones;

    /**
     * Local-only flag with no JSON name; none of the queries in this class filter on it.
     */
    @DatabaseField(columnName = "is_deleted")
    private boolean is_deleted = false;

    /**
     * Local-only flag; its setter is spelled setis_new, so bean-style tools will not pair it with
     * is_new().
     */
    @DatabaseField(columnName = "is_new")
    private boolean is_new = false;


    /**
     * Starts as an empty string; the getter also turns a stored null back into an empty string.
     */
    @DatabaseField(columnName = "onsite_client_name")
    private String onsite_client_name = "";

    public String getOriginal_visit_ids_string() {
        return original_visit_ids_string;
    }

    public void setOriginal_visit_ids_string(String original_visit_ids_string) {
        this.original_visit_ids_string = original_visit_ids_string;
    }

    /**
     * The persisted form of the original visit ids; the ArrayList below has no column, so only
     * this string survives a round trip through the table.
     */
    @DatabaseField(columnName = "original_visit_ids")
    private String original_visit_ids_string;

    public ArrayList<Integer> getOriginal_visit_ids() {
        return original_visit_ids;
    }

    public void setOriginal_visit_ids(ArrayList<Integer> original_visit_ids) {
        this.original_visit_ids = original_visit_ids;
    }

    @SerializedName("original_visit_ids")
    private ArrayList<Integer> original_visit_ids;

    /**
     * Starts at 2 when a row is built by the no-arg constructor and the JSON has no "is_visited",
     * and getPastVisitsNeededUpdate selects exactly the rows still at 2.
     */
    @SerializedName("is_visited")
    @DatabaseField(columnName = "is_visited")
    private int is_visited = 2;

    /**
     * Local-only flag for rows created on the device; no JSON name and no query in this class
     * reads it.
     */
    @DatabaseField(columnName = "is_added_offline")
    private boolean is_added_offline = false;

    public boolean isIs_added_offline() {
        return is_added_offline;
    }

    public void setIs_added_offline(boolean is_added_offline) {
        this.is_added_offline = is_added_offline;
    }

    /**
     * Declared with id = true, not as a generated id, so the key must come from the JSON
     * "multipleDay_id" or a setter before createOrUpdate can find the row.
     */
    @SerializedName("multipleDay_id")
    @DatabaseField(columnName = KEY_ID, id = true)
    private Integer id;

    /**
     * Foreign column holding the parent Booking's id; foreignAutoRefresh loads the full Booking
     * when a visit is read, which the in-memory status filters below depend on.
     */
    @DatabaseField(columnName = KEY_BOOKING_ID, foreign = true, foreignAutoRefresh = true)
    private Booking booking;

    /**
     * The no-arg constructor lets ORMLite build rows; when Gson uses it too, the field
     * initialisers above supply the defaults for missing JSON keys.
     */
    public BookingMultipleDays() {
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

    public double getVisit_latitude() {
        return visit_latitude;
    }

    public void setVisit_latitude(double visit_latitude) {
        this.visit_latitude = visit_latitude;
    }

    public double getVisit_longitude() {
        return visit_longitude;
    }

    public void setVisit_longitude(double visit_longitude) {
        this.visit_longitude = visit_longitude;
    }

    /**
     * Returns the raw "0"/"1" string despite the boolean-style name.
     */
    public String isNotify_admins() {
        return notify_admins;
    }

    public void setNotify_admins(String notify_admins) {
        this.notify_admins = notify_admins;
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


    /**
     * The first read of a null time stores the current time into the field, so a later save writes
     * that moment even if no status change happened.
     */
    public Date getJob_status_time() {
        if (job_status_time == null) {
            job_status_time = new Date();
        }
        return job_status_time;
    }

    public void setJob_status_time(Date job_status_time) {
        this.job_status_time = job_status_time;
    }

    /**
     * Status code of the visit's job flow; the query methods select fixed values of it (for
     * example 2 in getVisitsNeededArrived, 3 in getStartJobVisits, 4 in
     * getPastVisitsNeededFinishJob).
     */
    @SerializedName("scheduled_visit_job_status")
    @DatabaseField(columnName = "scheduled_visit_job_status")
    private int scheduled_visit_job_status;
    /**
     * Written together with the status by updateTodayScheduledVisitJobStatus, stored through
     * DateStringSQLiteType.
     */
    @SerializedName("job_status_time")
    @DatabaseField(columnName = KEY_JOB_STATUS_TIME, persisterClass = DateStringSQLiteType.class)
    @JsonAdapter(StringToDateAdapter.class)
    private Date job_status_time;

    public int getScheduled_visit_job_status() {
        return scheduled_visit_job_status;
    }

    public void setScheduled_visit_job_status(int scheduled_visit_job_status) {
        this.scheduled_visit_job_status = scheduled_visit_job_status;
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

    public boolean is_deleted() {
        return is_deleted;
    }

    public void setIs_deleted(boolean is_deleted) {
        this.is_deleted = is_deleted;
    }

    public boolean is_new() {
        return is_new;
    }

    public void setis_new(boolean is_new) {
        this.is_new = is_new;
    }

    /**
     * Replaces a null value with an empty string in the field itself, so callers never get null
     * back.
     */
    public String getOnsite_client_name() {
        if (onsite_client_name == null) {
            onsite_client_name = "";
        }
        return onsite_client_name;
    }

    public void setOnsite_client_name(String onsite_client_name) {
        this.onsite_client_name = onsite_client_name;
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

    public Booking getBooking() {
        return booking;
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }

    public int getGenerate() {
        return generate;
    }

    public void setGenerate(int generate) {
        this.generate = generate;
    }

    /**
     * Unboxes the Integer id, so it needs an id to have been set first.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getDateStart() {
        return dateStart;
    }

    public void setDateStart(Date dateStart) {
        this.dateStart = dateStart;
    }

    public int getIs_visited() {
        return is_visited;
    }

    /**
     * True for any positive value other than 2 and 3: for example 1 and 4 give true, while 0, 2
     * and 3 give false.
     */
    public boolean isVisited() {
        return is_visited > 0 && is_visited != 2 && is_visited != 3;
    }

    public void setIs_visited(int is_visited) {
        this.is_visited = is_visited;
    }

    public Date getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(Date dateEnd) {
        this.dateEnd = dateEnd;
    }

    /**
     * Inserts or replaces the row by its id, then clears the lock-screen "arrive now" marker if
     * that marker points at this visit or its booking.
     */
    public static void createOrupdateDate(BookingMultipleDays booking) {
        try {
            // Runs first, so the preference is cleared only after a successful save; an
            // SQLException skips the check below.
            bookingMultipleDaysDao.createOrUpdate(booking);


            // The marker lives in the private "lock_screen_arrive_now" preferences, with 0 meaning
            // no value for both keys.
            SharedPreferences sharedPreferences2 = MainApplication.getContext().getSharedPreferences("lock_screen_arrive_now", Context.MODE_PRIVATE);

            int visitIdTemp = sharedPreferences2.getInt("visit_id_temp", 0);
            int bookingId = sharedPreferences2.getInt("booking_id", 0);
            Log.i("sssss", "createOrupdateDate: " + bookingId + "    -    " + visitIdTemp);
            // With stored booking_id 50 and visit_id_temp 7, saving visit 7 of booking 50 clears
            // the marker; a visit_id_temp of 50, equal to the booking id, also matches, while a
            // visit of another booking never does.
            if (
                    bookingId == booking.getBooking().getId() &&
                            (
                                    visitIdTemp == booking.getId()
                                            ||
                                            visitIdTemp == booking.getBooking().getId()
                            )
            ) {
                // the saved visit was just stored, so clear the pending arrive-now visit
                sharedPreferences2.edit().putInt("visit_id_temp", 0).apply();
            }


        } catch (SQLException e) {
            // Only SQL errors are caught here; any other exception from the preference step
            // reaches the caller.
            e.printStackTrace();
        }
    }


    /**
     * Removes every visit row of the booking; deleteByID already catches SQLException, so this
     * outer catch reports only runtime exceptions to Crashlytics.
     */
    public static void delete(int bookingid) {
        try {
            deleteByID(bookingid);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();

        }
    }


    /**
     * Deletes by booking_id alone, with no contractor filter, so the rows of every contractor on
     * that booking go.
     */
    private static void deleteByID(int bookingid) {

        try {
            DeleteBuilder<BookingMultipleDays, Integer> deleteBuilder = MainApplication.bookingMultipleDaysDao
                    .deleteBuilder();
            deleteBuilder.where().eq(BookingMultipleDays.KEY_BOOKING_ID, bookingid);
            deleteBuilder.delete();


        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Lists today's visits of one booking for the logged-in user whose is_visited is not 1, 3 or
     * 4, earliest start first.
     */
    public static List<BookingMultipleDays> getTodayDates(Booking booking) {
        // Lower bound is today 00:00:00.000 in the device zone.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        // Upper bound is today 23:59:59.999; for example on the 5th the window is 5th 00:00:00.000
        // to 5th 23:59:59.999, inclusive at both ends, so a visit starting at 6th 00:00 is left
        // out.
        Calendar s = Calendar.getInstance();
        s.set(Calendar.HOUR_OF_DAY, 23);
        s.set(Calendar.MINUTE, 59);
        s.set(Calendar.SECOND, 59);
        s.set(Calendar.MILLISECOND, 999);
        List<BookingMultipleDays> bookings = new ArrayList<>();

        try {
            QueryBuilder<BookingMultipleDays, Integer> queryBuilder1 = bookingMultipleDaysDao.queryBuilder();
            // The clauses are chained with and(), so every one must hold; a visit that started
            // yesterday and runs into today does not match, because only booking_start is tested.
            queryBuilder1.where().eq(KEY_BOOKING_ID, booking.getId()).and().between(KEY_BOOKING_START, c.getTime(), s.getTime()).and().ne(KEY_IS_VISITED, 3)
                    .and().ne(KEY_IS_VISITED, 1).and().ne(KEY_IS_VISITED, 4).and().eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id());
            queryBuilder1.orderBy(BookingMultipleDays.KEY_BOOKING_START, true);

            // DISTINCT keeps duplicate rows out of the result list.
            queryBuilder1.distinct();
            bookings = queryBuilder1.query();


        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Stays an empty list when the query fails.
        return bookings;
    }

    /**
     * Same day window and is_visited filter as getTodayDates, for one booking id, but also
     * requires scheduled_visit_job_status to be 2, 3 or 4.
     */
    public static List<BookingMultipleDays> getTodayDatesWithAction(int bookingId) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        Calendar s = Calendar.getInstance();
        s.set(Calendar.HOUR_OF_DAY, 23);
        s.set(Calendar.MINUTE, 59);
        s.set(Calendar.SECOND, 59);
        s.set(Calendar.MILLISECOND, 999);
        List<BookingMultipleDays> bookings = new ArrayList<>();

        try {
            QueryBuilder<BookingMultipleDays, Integer> queryBuilder1 = bookingMultipleDaysDao.queryBuilder();
            Where<BookingMultipleDays, Integer> action = queryBuilder1.where();
            // ORMLite pushes each eq/ne/between onto the Where's stack and each and(...)/or(...)
            // pops its arguments, so this builds (six conditions ANDed) AND (status 2 OR 3 OR 4);
            // the argument counts must match the clauses created inside.
            action.and(
                    action.and(
                            action.eq(KEY_BOOKING_ID, bookingId),
                            action.between(KEY_BOOKING_START, c.getTime(), s.getTime()),
                            action.eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()),
                            action.ne(KEY_IS_VISITED, 3),
                            action.ne(KEY_IS_VISITED, 1),
                            action.ne(KEY_IS_VISITED, 4)
                    ),
                    action.or(
                            action.eq(KEY_SCHEDULED_VISIT_JOB_STATUS, 2),
                            action.eq(KEY_SCHEDULED_VISIT_JOB_STATUS, 3),
                            action.eq(KEY_SCHEDULED_VISIT_JOB_STATUS, 4)
                    )
            );

            queryBuilder1.orderBy(BookingMultipleDays.KEY_BOOKING_START, true);

            queryBuilder1.distinct();
            // Prints the prepared SQL to the log before running it.
            Log.i(TAG, queryBuilder1.prepareStatementString());
            bookings = queryBuilder1.query();


        } catch (SQLException e) {
            e.printStackTrace();
        }

        return bookings;
    }

    /**
     * All of the user's visits that end today or later, with status 2, 3 or 4 and is_visited not
     * 1, 3 or 4, kept only when the parent booking's status allows the today process.
     */
    public static List<BookingMultipleDays> getTodayDatesWithAction() {
        // Returns an empty list without querying when nobody is logged in, because the query needs
        // the user id.
        if (MainApplication.getLoginUser() == null) {
            return new ArrayList<>();
        }
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        List<BookingMultipleDays> bookings = new ArrayList<>();
        try {
            QueryBuilder<BookingMultipleDays, Integer> queryBuilder1 = bookingMultipleDaysDao.queryBuilder();
            Where<BookingMultipleDays, Integer> action = queryBuilder1.where();
            // Uses booking_end >= today's midnight, so unlike the per-booking variant it also
            // keeps visits that started on earlier days and are still running, and all future
            // ones.
            action.and(
                    action.and(
                            action.ge(KEY_BOOKING_END, c.getTime()),
                            action.eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()),
                            action.ne(KEY_IS_VISITED, 3),
                            action.ne(KEY_IS_VISITED, 1),
                            action.ne(KEY_IS_VISITED, 4)
                    ),
                    action.or(
                            action.eq(KEY_SCHEDULED_VISIT_JOB_STATUS, 2),
                            action.eq(KEY_SCHEDULED_VISIT_JOB_STATUS, 3),
                            action.eq(KEY_SCHEDULED_VISIT_JOB_STATUS, 4)
                    )
            );

            queryBuilder1.orderBy(BookingMultipleDays.KEY_BOOKING_START, true);

            queryBuilder1.distinct();
            Log.i(TAG, queryBuilder1.prepareStatementString());
            bookings = queryBuilder1.query();
            // Filters in memory because the booking's status is not part of the SQL;
            // Iterator.remove drops entries while walking the list.
            if (!bookings.isEmpty()) {
                Iterator<BookingMultipleDays> it = bookings.iterator();
                while (it.hasNext()) {
                    BookingMultipleDays b = it.next();
                    // getBooking() is already loaded by foreignAutoRefresh, so its status is
                    // available here without another explicit query.
                    if (!BookingStatus.canRunTodayProcess(b.getBooking().getStatus())) {
                        it.remove();
                    }
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return bookings;
    }

    /**
     * Visits of the booking starting after this moment, excluding is_visited 0, 1, 3, 4 and status
     * 3, 4, 5; there is no contractor filter and no ordering.
     */
    public static List<BookingMultipleDays> getFutureDatesForToDo(int bookingId) {
        Calendar c = Calendar.getInstance();

        List<BookingMultipleDays> temp = new ArrayList<>();
        try {
            QueryBuilder<BookingMultipleDays, Integer> queryBuilder1 = bookingMultipleDaysDao.queryBuilder();
            // Lower bound is the current time, not a day boundary, so a visit later today is
            // included.
            queryBuilder1.where().eq(BookingMultipleDays.KEY_BOOKING_ID, bookingId).and().gt(KEY_BOOKING_START, c.getTime()).and().ne(BookingMultipleDays.KEY_IS_VISITED, 3)
                    .and().ne(BookingMultipleDays.KEY_IS_VISITED, 4).and().ne(BookingMultipleDays.KEY_IS_VISITED, 1).and()
                    .ne(BookingMultipleDays.KEY_IS_VISITED, 0)
                    .and()
                    .ne(BookingMultipleDays.KEY_SCHEDULED_VISIT_JOB_STATUS, 3)
                    .and()
                    .ne(BookingMultipleDays.KEY_SCHEDULED_VISIT_JOB_STATUS, 4)
                    .and()
                    .ne(BookingMultipleDays.KEY_SCHEDULED_VISIT_JOB_STATUS, 5);
            // Prints the prepared SQL to the log.
            Log.i(TAG, "getFutureDatesForCompletedVisitIsDeclinedOrAttended " + queryBuilder1.prepareStatementString());
            temp = queryBuilder1.query();


        } catch (SQLException e) {
            e.printStackTrace();
        }
        return temp;
    }

    /**
     * Same filter as getFutureDatesForToDo: future visits of the booking, any contractor,
     * excluding is_visited 0, 1, 3, 4 and status 3, 4 and 5.
     */
    public static List<BookingMultipleDays> getFutureDatesForCompletedVisitIsDeclinedOrAttended(int bookingId) {
        Calendar c = Calendar.getInstance();

        List<BookingMultipleDays> temp = new ArrayList<>();
        try {
            QueryBuilder<BookingMultipleDays, Integer> queryBuilder1 = bookingMultipleDaysDao.queryBuilder();
            queryBuilder1.where().eq(BookingMultipleDays.KEY_BOOKING_ID, bookingId).and().gt(KEY_BOOKING_START, c.getTime()).and().ne(BookingMultipleDays.KEY_IS_VISITED, 3)
                    .and().ne(BookingMultipleDays.KEY_IS_VISITED, 4).and().ne(BookingMultipleDays.KEY_IS_VISITED, 1).and()
                    .ne(BookingMultipleDays.KEY_IS_VISITED, 0)
                    .and()
                    .ne(KEY_SCHEDULED_VISIT_JOB_STATUS, 3)
                    .and()
                    .ne(KEY_SCHEDULED_VISIT_JOB_STATUS, 4)
                    .and()
                    .ne(KEY_SCHEDULED_VISIT_JOB_STATUS, 5);
            Log.i(TAG, "getFutureDatesForCompletedVisitIsDeclinedOrAttended " + queryBuilder1.prepareStatementString());
            temp = queryBuilder1.query();


        } catch (SQLException e) {
            e.printStackTrace();
        }
        return temp;
    }

    /**
     * Visits of the booking starting after now, earliest first, excluding is_visited 0, 1, 3, 4
     * and status 3 and 4; status 5 is allowed here, unlike the two methods above.
     */
    public static List<BookingMultipleDays> getFutureVisitsByDateTime(int bookingId) {
        Calendar c = Calendar.getInstance();

        List<BookingMultipleDays> temp = new ArrayList<>();
        try {
            QueryBuilder<BookingMultipleDays, Integer> queryBuilder1 = bookingMultipleDaysDao.queryBuilder();
            queryBuilder1.where().eq(BookingMultipleDays.KEY_BOOKING_ID, bookingId).and()
                    .gt(KEY_BOOKING_START, c.getTime()).and().ne(BookingMultipleDays.KEY_IS_VISITED, 3)
                    .and().ne(BookingMultipleDays.KEY_IS_VISITED, 4).and()
                    .ne(BookingMultipleDays.KEY_IS_VISITED, 0)
                    .and()
                    .ne(KEY_SCHEDULED_VISIT_JOB_STATUS, 3)
                    .and()
                    .ne(KEY_SCHEDULED_VISIT_JOB_STATUS, 4).and().ne(KEY_IS_VISITED, 1);
            queryBuilder1.orderBy(BookingMultipleDays.KEY_BOOKING_START, true);

            Log.i(TAG, "getFutureVisitsByDateTime " + queryBuilder1.prepareStatementString());
            temp = queryBuilder1.query();


        } catch (SQLException e) {
            e.printStackTrace();
        }
        return temp;
    }

    /**
     * Visits of the booking for the logged-in user starting after the end of today, excluding
     * is_visited 1, 3 and 4, earliest first.
     */
    public static List<BookingMultipleDays> getFutureDates(int bookingId) {
        // The bound is today 23:59:59.999 and the test is strict, so on the 5th only visits from
        // the 6th 00:00 on are returned.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        List<BookingMultipleDays> temp = new ArrayList<>();
        try {
            QueryBuilder<BookingMultipleDays, Integer> queryBuilder1 = bookingMultipleDaysDao.queryBuilder();
            queryBuilder1.where().eq(BookingMultipleDays.KEY_BOOKING_ID, bookingId).and().gt(KEY_BOOKING_START, c.getTime()).and().ne(BookingMultipleDays.KEY_IS_VISITED, 3)
                    .and().ne(BookingMultipleDays.KEY_IS_VISITED, 1).and().ne(BookingMultipleDays.KEY_IS_VISITED, 4).and().eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id());
            queryBuilder1.orderBy(BookingMultipleDays.KEY_BOOKING_START, true);
            Log.i("getFutureDates", "queryBuilder " + queryBuilder1.prepareStatementString());
            temp = queryBuilder1.query();


        } catch (SQLException e) {
            e.printStackTrace();
        }
        return temp;
    }

    /**
     * The user's visits still at is_visited 2 whose start is already past and whose end falls
     * within the last ten days, on bookings where the user holds a service that is neither
     * rejected nor for products, kept only if the booking status allows the today process.
     */
    public static List<BookingMultipleDays> getPastVisitsNeededUpdate() {
        // Upper bound for booking_start: the current moment.
        Calendar c = Calendar.getInstance();
        List<BookingMultipleDays> bookingNotYet = new ArrayList<>();
        try {
            // Lower bound for booking_end: midnight ten days back; on the 15th at 14:00 this is
            // the 5th at 00:00.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.add(Calendar.DATE, -10);
            // The bound is formatted and parsed back through Utils.sdfDateToSend, so it keeps only
            // what that format carries; a parse failure lands in the generic catch and yields an
            // empty list.
            String tempDate = Utils.sdfDateToSend.format(calendar.getTime());
            Date dateRange = Utils.sdfDateToSend.parse(tempDate);
            // Without a logged-in user no query runs and the empty list is returned.
            if (MainApplication.getLoginUser() != null) {

                // Service side of the join: rows for this contractor that are not rejected and not
                // for products; a booking with no such service drops out.
                QueryBuilder<BookingService, Integer> serviceQb = bookingServiceDao.queryBuilder();
                serviceQb.where()
                        .eq("contractor_id", MainApplication.getLoginUser().getUser_id())
                        .and()
                        .ne("is_rejected", true)
                        .and()
                        .ne("for_products", true);
                // Joins bookings to the filtered services, so the inner join keeps only bookings
                // with at least one matching service row.
                QueryBuilder<Booking, Integer> bookingQb = bookingDao.queryBuilder();
                bookingQb.join(serviceQb);

                QueryBuilder<BookingMultipleDays, Integer> queryBuilder3 = bookingMultipleDaysDao.queryBuilder();
                // Start strictly before now and end on or after the ten-day bound; a visit that
                // ended eleven days ago is skipped.
                queryBuilder3.where().eq(BookingMultipleDays.KEY_IS_VISITED, 2).and().lt(BookingMultipleDays.KEY_BOOKING_START, c.getTime()).and()
                        .ge(BookingMultipleDays.KEY_BOOKING_END, dateRange).and().eq(BookingMultipleDays.KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id());
                // Joins visits to the filtered bookings through the booking_id foreign column.
                queryBuilder3.join(bookingQb);
                // Oldest end first.
                queryBuilder3.orderBy(BookingMultipleDays.KEY_BOOKING_END, true);
                Log.i("dashboardQueryBuilder", queryBuilder3.prepareStatementString());
                bookingNotYet = queryBuilder3.query();
                // Same in-memory status filter as getTodayDatesWithAction(), relying on the
                // auto-refreshed Booking.
                if (!bookingNotYet.isEmpty()) {
                    Iterator<BookingMultipleDays> it = bookingNotYet.iterator();
                    while (it.hasNext()) {
                        BookingMultipleDays b = it.next();
                        if (!BookingStatus.canRunTodayProcess(b.getBooking().getStatus())) {
                            it.remove();
                        }
                    }
                }
            }


        } catch (SQLException e1) {
            e1.printStackTrace();

        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return bookingNotYet;
    }


    /**
     * The user's visits with status 2 that have not ended yet and whose is_visited is not 1, 3 or
     * 4, ordered by end time; no booking-status filter is applied.
     */
    public static List<BookingMultipleDays> getVisitsNeededArrived() {
        Calendar c = Calendar.getInstance();
        List<BookingMultipleDays> bookingNotYet = new ArrayList<>();

        try {
            if (MainApplication.getLoginUser() != null) {
                QueryBuilder<BookingMultipleDays, Integer> queryBuilder3 = bookingMultipleDaysDao.queryBuilder();
                // booking_end must be strictly after the current moment.
                queryBuilder3.where()
                        .eq(KEY_SCHEDULED_VISIT_JOB_STATUS, 2).and().ne(BookingMultipleDays.KEY_IS_VISITED, 1)
                        .and().ne(BookingMultipleDays.KEY_IS_VISITED, 4).and().ne(BookingMultipleDays.KEY_IS_VISITED, 3)
                        .and().gt(BookingMultipleDays.KEY_BOOKING_END, c.getTime()).and().eq(BookingMultipleDays.KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id());
                queryBuilder3.orderBy(BookingMultipleDays.KEY_BOOKING_END, true);
                Log.i("dashboardQueryBuilder", queryBuilder3.prepareStatementString());
                bookingNotYet = queryBuilder3.query();
            }


        } catch (SQLException e1) {
            e1.printStackTrace();

        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return bookingNotYet;
    }

    /**
     * The user's visits with status 3 that have not ended yet and whose is_visited is not 1, 3 or
     * 4, earliest start first.
     */
    public static List<BookingMultipleDays> getStartJobVisits() {
        // Returns null, not an empty list, when no user is logged in, so callers must check for
        // null; a failed query still returns an empty list.
        if (MainApplication.getLoginUser() == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        List<BookingMultipleDays> bookingNotYet = new ArrayList<>();

        try {
            QueryBuilder<BookingMultipleDays, Integer> queryBuilder3 = bookingMultipleDaysDao.queryBuilder();
            // The end time must be after now; the start may be in the past.
            queryBuilder3.where()
                    .eq(KEY_SCHEDULED_VISIT_JOB_STATUS, 3).and().ne(BookingMultipleDays.KEY_IS_VISITED, 3)
                    .and().ne(BookingMultipleDays.KEY_IS_VISITED, 1).and().ne(BookingMultipleDays.KEY_IS_VISITED, 4)
                    .and().gt(BookingMultipleDays.KEY_BOOKING_END, c.getTime()).and().eq(BookingMultipleDays.KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id());
            queryBuilder3.orderBy(BookingMultipleDays.KEY_BOOKING_START, true);
            // DISTINCT keeps duplicate rows out of the result.
            queryBuilder3.distinct();
            Log.i(TAG, queryBuilder3.prepareStatementString());
            bookingNotYet = queryBuilder3.query();


        } catch (SQLException e1) {
            e1.printStackTrace();

        }
        return bookingNotYet;
    }

    /**
     * The user's visits with status 4 whose end time has already passed and whose is_visited is
     * not 1, 3 or 4, oldest end first.
     */
    public static List<BookingMultipleDays> getPastVisitsNeededFinishJob() {
        Calendar c = Calendar.getInstance();
        List<BookingMultipleDays> bookingNotYet = new ArrayList<>();

        try {
            if (MainApplication.getLoginUser() != null) {
                QueryBuilder<BookingMultipleDays, Integer> queryBuilder3 = bookingMultipleDaysDao.queryBuilder();
                // booking_end strictly before now picks visits whose scheduled time is over while
                // the status is still 4.
                queryBuilder3.where()
                        .eq(KEY_SCHEDULED_VISIT_JOB_STATUS, 4)
                        .and().ne(BookingMultipleDays.KEY_IS_VISITED, 1)
                        .and().ne(BookingMultipleDays.KEY_IS_VISITED, 4).and().ne(BookingMultipleDays.KEY_IS_VISITED, 3)
                        .and().lt(BookingMultipleDays.KEY_BOOKING_END, c.getTime()).and().eq(BookingMultipleDays.KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id());
                queryBuilder3.orderBy(BookingMultipleDays.KEY_BOOKING_END, true);
                Log.i("dashboardQueryBuilder", queryBuilder3.prepareStatementString());
                bookingNotYet = queryBuilder3.query();
            }


        } catch (SQLException e1) {
            e1.printStackTrace();

        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return bookingNotYet;
    }

    /**
     * Single-booking variant of getPastVisitsNeededUpdate(): is_visited 2 and start before now,
     * with the same service join and status filter, but with no ten-day limit on the end time.
     */
    public static List<BookingMultipleDays> getPastVisitsNeededUpdate(int bookingId) {
        Calendar c = Calendar.getInstance();
        List<BookingMultipleDays> bookingNotYet = new ArrayList<>();

        try {
            if (MainApplication.getLoginUser() != null) {


                QueryBuilder<BookingService, Integer> serviceQb = bookingServiceDao.queryBuilder();
                serviceQb.where()
                        .eq("contractor_id", MainApplication.getLoginUser().getUser_id())
                        .and()
                        .ne("is_rejected", true)
                        .and()
                        .ne("for_products", true);

                QueryBuilder<Booking, Integer> bookingQb = bookingDao.queryBuilder();
                // Restricts the joined bookings to the one id, so the visit query can only return
                // that booking's rows.
                bookingQb.where().eq("_id", bookingId);
                bookingQb.join(serviceQb);

                QueryBuilder<BookingMultipleDays, Integer> queryBuilder3 = bookingMultipleDaysDao.queryBuilder();
                // No lower bound on dates here, so visits of any age that still hold is_visited 2
                // are returned.
                queryBuilder3.where().eq(BookingMultipleDays.KEY_IS_VISITED, 2)
                        .and()
                        .lt(BookingMultipleDays.KEY_BOOKING_START, c.getTime())
                        .and().eq(BookingMultipleDays.KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id());
                queryBuilder3.join(bookingQb);
                queryBuilder3.orderBy(BookingMultipleDays.KEY_BOOKING_END, true);
                Log.i("dashboardQueryBuilder", queryBuilder3.prepareStatementString());
                bookingNotYet = queryBuilder3.query();
                // Drops visits whose parent booking status fails BookingStatus.canRunTodayProcess.
                if (!bookingNotYet.isEmpty()) {
                    Iterator<BookingMultipleDays> it = bookingNotYet.iterator();
                    while (it.hasNext()) {
                        BookingMultipleDays b = it.next();
                        if (!BookingStatus.canRunTodayProcess(b.getBooking().getStatus())) {
                            it.remove();
                        }
                    }
                }
            }


        } catch (SQLException e1) {
            e1.printStackTrace();

        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return bookingNotYet;
    }


    /**
     * Removes the booking's dashboard entries and then all of its visit rows.
     */
    public static void deletemoredate(Booking booking) {
        try {

            // Runs first; if it throws, the visit rows are not deleted and the error goes to
            // Crashlytics.
            BookingDashboard.delete(booking.getId());
            deleteByID(booking.getId());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();

        }
    }

    /**
     * Finds one visit, either the base visit of a booking or the row with the given id, returning
     * the first match or null.
     */
    public static BookingMultipleDays getByID(Integer id, boolean is_base, int bookingId) {
        // A null id returns null even in base mode, where the id is otherwise not used.
        if (id == null) {
            return null;
        }
        try {
            // Base mode ignores id and picks the first row of the booking flagged is_base; the
            // other branch ignores bookingId and searches the primary key.
            if (is_base) {
                QueryBuilder<BookingMultipleDays, Integer> Builder = bookingMultipleDaysDao.queryBuilder();
                Builder.where().eq(KEY_BOOKING_ID, bookingId).and().eq(KEY_JOB_IS_BASE, true);
                return Builder.queryForFirst();
            } else {
                QueryBuilder<BookingMultipleDays, Integer> Builder = bookingMultipleDaysDao.queryBuilder();
                Builder.where().eq(BookingMultipleDays.KEY_ID, id);
                return Builder.queryForFirst();
            }


        } catch (SQLException e1) {
            e1.printStackTrace();
            // A query error gives null, the same as no match.
            return null;
        }
    }

    /**
     * Visits of one booking for a given service_id and clone number, for the logged-in user, in
     * database order.
     */
    public static List<BookingMultipleDays> getMultipleDaysForService(int bookingId, int service_id, int clone) {
        List<BookingMultipleDays> temp = new ArrayList<>();
        try {
            QueryBuilder<BookingMultipleDays, Integer> Builder = bookingMultipleDaysDao.queryBuilder();
            Builder.where().eq(BookingMultipleDays.KEY_BOOKING_ID, bookingId).and().eq(BookingMultipleDays.KEY_SERVICE_ID, service_id).and().eq(BookingMultipleDays.KEY_CLONE, clone).and().eq(BookingMultipleDays.KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()).query();
            // Logs the prepared SQL at debug level.
            Log.d(TAG, "query = " + Builder.prepareStatementString());
            temp = Builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Empty list when nothing matches or the query fails.
        return temp;
    }

    /**
     * Writes the status and its timestamp in one UPDATE, so both columns change together or
     * neither does.
     */
    public static void updateTodayScheduledVisitJobStatus(int statuius, int visit_id, Date jobStatusTime, int bookingId, boolean is_base) {
        try {
            UpdateBuilder<BookingMultipleDays, Integer> updateBuilder = MainApplication.bookingMultipleDaysDao.updateBuilder();
            // Base mode matches every row of the booking flagged is_base and ignores visit_id;
            // otherwise only the row with _id equal to visit_id is touched.
            if (is_base) {
                updateBuilder.where().eq(BookingMultipleDays.KEY_BOOKING_ID, bookingId).and().eq(KEY_JOB_IS_BASE, true);
            } else {
                updateBuilder.where().eq(BookingMultipleDays.KEY_ID, visit_id);
            }

            updateBuilder.updateColumnValue(BookingMultipleDays.KEY_SCHEDULED_VISIT_JOB_STATUS, statuius);
            updateBuilder.updateColumnValue(BookingMultipleDays.KEY_JOB_STATUS_TIME, jobStatusTime);
            // An id that matches no row updates nothing and raises no error.
            updateBuilder.update();


        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites only estimate_time_to_arrive, picking the row the same way as
     * updateTodayScheduledVisitJobStatus.
     */
    public static void updateTodayScheduledVisitEstimateTimeToArrive(int visit_id, String estimate_time_to_arrive, int bookingId, boolean is_base) {
        try {
            UpdateBuilder<BookingMultipleDays, Integer> updateBuilder = MainApplication.bookingMultipleDaysDao.updateBuilder();
            if (is_base) {
                updateBuilder.where().eq(BookingMultipleDays.KEY_BOOKING_ID, bookingId).and().eq(KEY_JOB_IS_BASE, true);
            } else {
                updateBuilder.where().eq(BookingMultipleDays.KEY_ID, visit_id);
            }
            updateBuilder.updateColumnValue(BookingMultipleDays.KEY_ESTIMATE_TIME_TO_ARRIVE, estimate_time_to_arrive);
            updateBuilder.update();


        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every visit row of the booking, for all contractors and in any state, earliest start first.
     */
    public static List<BookingMultipleDays> getAllDateByBooking(int bookingId) {
        List<BookingMultipleDays> temp = new ArrayList<>();
        try {
            QueryBuilder<BookingMultipleDays, Integer> queryBuilder1 = bookingMultipleDaysDao.queryBuilder();
            queryBuilder1.where().eq(BookingMultipleDays.KEY_BOOKING_ID, bookingId);
            queryBuilder1.orderBy(BookingMultipleDays.KEY_BOOKING_START, true);
            temp = queryBuilder1.query();


        } catch (SQLException e) {
            e.printStackTrace();
        }
        return temp;
    }

    /**
     * True when the booking has any visit, of any contractor and on any date, with is_visited 1 or
     * status 3, 4 or 5.
     */
    public static boolean getAttendantVisitTodayProcess(int bookingId) {

        List<BookingMultipleDays> bookings = new ArrayList<>();
        try {
            QueryBuilder<BookingMultipleDays, Integer> queryBuilder1 = bookingMultipleDaysDao.queryBuilder();
            Where<BookingMultipleDays, Integer> action = queryBuilder1.where();
            // Builds bookingId AND (is_visited 1 OR status 3 OR 4 OR 5) from the Where stack;
            // or(...) consumes the four clauses created inside it.
            action.and(
                    action.eq(KEY_BOOKING_ID, bookingId),
                    action.or(
                            action.eq(KEY_IS_VISITED, 1),
                            action.eq(KEY_SCHEDULED_VISIT_JOB_STATUS, 3),
                            action.eq(KEY_SCHEDULED_VISIT_JOB_STATUS, 4),
                            action.eq(KEY_SCHEDULED_VISIT_JOB_STATUS, 5)
                    )
            );

            queryBuilder1.orderBy(BookingMultipleDays.KEY_BOOKING_START, true);

            queryBuilder1.distinct();

            Log.i(TAG, "getAttendantVisitTodayProcess" + queryBuilder1.prepareStatementString());
            bookings = queryBuilder1.query();


        } catch (SQLException e) {
            e.printStackTrace();
        }
        // An SQL error leaves the list empty, so the answer becomes false.
        boolean canShow = !bookings.isEmpty();
        return canShow;
    }


    /**
     * True when the booking has a visit for the logged-in user starting today or later and also a
     * service row for that user that is neither accepted nor rejected.
     */
    public static boolean getAcceptAndReject(int bookingId) {
        // Today's midnight, so a visit earlier today still counts.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        List<Booking> bookings = new ArrayList<>();
        try {
            QueryBuilder<Booking, Integer> queryBuilder = bookingDao.queryBuilder();
            queryBuilder.where().eq("_id", bookingId);

            QueryBuilder<BookingMultipleDays, Integer> Builder6 = bookingMultipleDaysDao.queryBuilder();
            // Visit side of the join; booking_start >= midnight keeps today's and future visits.
            Builder6.where().eq(BookingMultipleDays.KEY_BOOKING_ID, bookingId).and().ge(BookingMultipleDays.KEY_BOOKING_START, c.getTime()).and().eq(BookingMultipleDays.KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id());

            QueryBuilder<BookingService, Integer> Builder7 = bookingServiceDao.queryBuilder();
            // The contractor filter on the service table reuses
            // BookingMultipleDays.KEY_CONTRACTOR_ID, which works because both tables name the
            // column "contractor_id".
            Builder7.where().eq("booking_id", bookingId).and().eq("is_rejected", false).and().eq("is_accepted", false).and().eq(BookingMultipleDays.KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id());


            // Both joins are inner joins from the booking, so the booking is returned only if a
            // matching visit and a matching service both exist.
            queryBuilder.join(Builder6);
            queryBuilder.join(Builder7);
            queryBuilder.distinct();

            bookings = queryBuilder.query();

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception, including a missing login user, leaves the list empty and gives false.
        boolean canShow = !bookings.isEmpty();
        return canShow;
    }

    /**
     * The user's unconfirmed visits of one booking, where is_visited is not 1, 3 or 4, on a
     * booking with business_address 0 and a service for this user that is neither rejected nor for
     * products, earliest start first.
     */
    public static List<BookingMultipleDays> getNotConfirmedVisitsByBookingId(int bookingId) {
        List<BookingMultipleDays> temp = new ArrayList<>();

        try {
            QueryBuilder<BookingService, Integer> serviceQb = bookingServiceDao.queryBuilder();
            serviceQb.where()
                    .eq("contractor_id", MainApplication.getLoginUser().getUser_id())

                    .and()
                    .ne("is_rejected", true).and().ne("for_products", true);
            QueryBuilder<Booking, Integer> bookingQb = bookingDao.queryBuilder();
            // Only bookings whose business_address column is 0 pass this join.
            bookingQb.where().eq("_id", bookingId)
                    .and()
                    .eq("business_address", 0);

            bookingQb.join(serviceQb);
            bookingQb.distinct();
            QueryBuilder<BookingMultipleDays, Integer> queryBuilder3 = bookingMultipleDaysDao.queryBuilder();
            // No date limit, so unconfirmed visits from the past are included too.
            queryBuilder3.where()
                    .ne(BookingMultipleDays.KEY_IS_VISITED, 3)
                    .and()
                    .ne(BookingMultipleDays.KEY_IS_VISITED, 1)
                    .and()
                    .ne(BookingMultipleDays.KEY_IS_VISITED, 4)
                    .and()
                    .eq(BookingMultipleDays.KEY_VISIT_CONFIRMED, false)
                    .and()
                    .eq(BookingMultipleDays.KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id());
            queryBuilder3.join(bookingQb);
            queryBuilder3.orderBy(BookingMultipleDays.KEY_BOOKING_START, true);
            // DISTINCT keeps one result row per visit even when the service join matches more than
            // one row.
            temp = queryBuilder3.distinct().query();


        } catch (SQLException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return temp;
    }

    /**
     * The user's unconfirmed visits on qualifying bookings, either those starting tomorrow or,
     * when tomorrow is false, everything from tomorrow's start on.
     */
    public static List<BookingMultipleDays> getAcceptedTomorrowFutureBooking(boolean tomorrow) {

        // Tomorrow at 00:00:00.000; on the 5th this is the 6th 00:00.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, 1);

        // Tomorrow at 23:59:59.999, the inclusive end of the tomorrow window.
        Calendar s = Calendar.getInstance();
        s.set(Calendar.HOUR_OF_DAY, 23);
        s.set(Calendar.MINUTE, 59);
        s.set(Calendar.SECOND, 59);
        s.set(Calendar.MILLISECOND, 999);
        s.add(Calendar.DATE, 1);

        List<BookingMultipleDays> temp = new ArrayList<>();

        try {
            QueryBuilder<BookingService, Integer> serviceQb = bookingServiceDao.queryBuilder();
            serviceQb.where()
                    .eq("contractor_id", MainApplication.getLoginUser().getUser_id())

                    .and()
                    .ne("is_rejected", true).and().ne("for_products", true);
            QueryBuilder<Booking, Integer> bookingQb = bookingDao.queryBuilder();

            // Loads the BookingStatus rows flagged can_run_today_process_for, so the status filter
            // runs in SQL here rather than in memory.
            List<BookingStatus> bookingStatuses = bookingStatusDao.queryBuilder().where().eq("can_run_today_process_for", true).query();

            // Keeps bookings with business_address 0 whose status is one of the loaded statuses.
            bookingQb.where()
                    .eq("business_address", 0)
                    .and()
                    .in("status", bookingStatuses);

            bookingQb.join(serviceQb);
            bookingQb.distinct();
            QueryBuilder<BookingMultipleDays, Integer> queryBuilder3 = bookingMultipleDaysDao.queryBuilder();
            // Tomorrow mode uses between, so on the 5th it covers 6th 00:00:00.000 to 6th
            // 23:59:59.999.
            if (tomorrow) {
                queryBuilder3.where()
                        .ne(BookingMultipleDays.KEY_IS_VISITED, 3)
                        .and()
                        .ne(BookingMultipleDays.KEY_IS_VISITED, 1)
                        .and()
                        .ne(BookingMultipleDays.KEY_IS_VISITED, 4)
                        .and()
                        .eq(BookingMultipleDays.KEY_VISIT_CONFIRMED, false)
                        .and()
                        .between(BookingMultipleDays.KEY_BOOKING_START, c.getTime(), s.getTime())
                        .and()
                        .eq(BookingMultipleDays.KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id());

            } else {
                // With a strict greater-than on tomorrow's midnight, the else branch covers
                // everything after the 6th 00:00:00.000 on the 5th, tomorrow included, and today's
                // visits are not included.
                queryBuilder3.where()
                        .ne(BookingMultipleDays.KEY_IS_VISITED, 3)
                        .and()
                        .ne(BookingMultipleDays.KEY_IS_VISITED, 1)
                        .and()
                        .ne(BookingMultipleDays.KEY_IS_VISITED, 4)
                        .and()
                        .eq(BookingMultipleDays.KEY_VISIT_CONFIRMED, false)
                        .and()
                        .gt(BookingMultipleDays.KEY_BOOKING_START, c.getTime())
                        .and()
                        .eq(BookingMultipleDays.KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id());
            }

            queryBuilder3.join(bookingQb);
            queryBuilder3.orderBy(BookingMultipleDays.KEY_BOOKING_START, true);
            // DISTINCT keeps one row per visit despite the service join.
            temp = queryBuilder3.distinct().query();
            // The SQL is logged after the query has already run.
            Log.i(TAG, "getAcceptedTomorrowFutureBooking" + queryBuilder3.prepareStatementString());


        } catch (SQLException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return temp;
    }

    /**
     * Future visits of the user that have not entered the job flow yet and have not had admins
     * notified, on accepted, non-product services of bookings with business_address 0 and a
     * today-process status; isAllBooking chooses all bookings or only bookingId.
     */
    public static List<BookingMultipleDays> getFutureDatesAppliedForTodayProcess(int bookingId, boolean isAllBooking) {

        // The lower bound is the current moment, so a visit later today qualifies.
        Calendar c = Calendar.getInstance();
        List<BookingMultipleDays> temp = new ArrayList<>();
        QueryBuilder<BookingMultipleDays, Integer> queryBuilder3 = bookingMultipleDaysDao.queryBuilder();
        QueryBuilder<BookingService, Integer> serviceQb = bookingServiceDao.queryBuilder();
        QueryBuilder<Booking, Integer> bookingQb = bookingDao.queryBuilder();
        bookingQb.where();
        try {
            if (isAllBooking) {
                // Unlike the other joins, this one requires an accepted service, not just one that
                // is not rejected.
                serviceQb.where()
                        .eq("contractor_id", MainApplication.getLoginUser().getUser_id())
                        .and()
                        .eq("is_accepted", true).and().ne("for_products", true);

                List<BookingStatus> bookingStatuses = bookingStatusDao.queryBuilder().where().eq("can_run_today_process_for", true).query();
                bookingQb.where()
                        .eq("business_address", 0)
                        .and()
                        .in("status", bookingStatuses);

                bookingQb.join(serviceQb);
                bookingQb.distinct();
                // Excludes status 2, 3, 4, 5, 6 and 8, is_visited 0, 1, 3 and 4, and notify_admins
                // "1", leaving rows whose status and flags are still untouched.
                queryBuilder3.where()
                        .ne(BookingMultipleDays.KEY_SCHEDULED_VISIT_JOB_STATUS, 2)
                        .and()
                        .ne(BookingMultipleDays.KEY_SCHEDULED_VISIT_JOB_STATUS, 3)
                        .and()
                        .ne(BookingMultipleDays.KEY_SCHEDULED_VISIT_JOB_STATUS, 4)
                        .and()
                        .ne(BookingMultipleDays.KEY_SCHEDULED_VISIT_JOB_STATUS, 5)
                        .and()
                        .ne(BookingMultipleDays.KEY_SCHEDULED_VISIT_JOB_STATUS, 6)
                        .and()
                        .ne(BookingMultipleDays.KEY_SCHEDULED_VISIT_JOB_STATUS, 8)
                        .and()
                        .ne(BookingMultipleDays.KEY_IS_VISITED, 3)
                        .and()
                        .ne(BookingMultipleDays.KEY_IS_VISITED, 1)
                        .and()
                        .ne(BookingMultipleDays.KEY_IS_VISITED, 4)
                        .and()
                        .ne(BookingMultipleDays.KEY_IS_VISITED, 0)
                        .and()
                        .gt(BookingMultipleDays.KEY_BOOKING_START, c.getTime())
                        .and()
                        .ne(BookingMultipleDays.KEY_NOTIFY_ADMIN, "1")
                        .and()
                        .eq(BookingMultipleDays.KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id());
            } else {
                // The single-booking branch pins the booking id on the services, the booking and
                // the visits alike.
                serviceQb.where().eq(BookingMultipleDays.KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()).and().eq(KEY_BOOKING_ID, bookingId).and().eq("is_accepted", true).and().ne("for_products", true);
                List<BookingStatus> bookingStatuses = bookingStatusDao.queryBuilder().where().eq("can_run_today_process_for", true).query();

                bookingQb.where()
                        .eq("business_address", 0)
                        .and()
                        .eq("_id", bookingId)
                        .and()
                        .in("status", bookingStatuses);
                bookingQb.join(serviceQb);

                bookingQb.distinct();

                // Same exclusions as the all-bookings branch, plus the booking id condition.
                queryBuilder3.where()
                        .ne(BookingMultipleDays.KEY_SCHEDULED_VISIT_JOB_STATUS, 2)
                        .and()
                        .ne(BookingMultipleDays.KEY_SCHEDULED_VISIT_JOB_STATUS, 3)
                        .and()
                        .ne(BookingMultipleDays.KEY_SCHEDULED_VISIT_JOB_STATUS, 4)
                        .and()
                        .ne(BookingMultipleDays.KEY_SCHEDULED_VISIT_JOB_STATUS, 5)
                        .and()
                        .ne(BookingMultipleDays.KEY_SCHEDULED_VISIT_JOB_STATUS, 6)
                        .and()
                        .ne(BookingMultipleDays.KEY_SCHEDULED_VISIT_JOB_STATUS, 8)
                        .and()
                        .ne(BookingMultipleDays.KEY_IS_VISITED, 3)
                        .and()
                        .ne(BookingMultipleDays.KEY_IS_VISITED, 1)
                        .and()
                        .ne(BookingMultipleDays.KEY_IS_VISITED, 4)
                        .and()
                        .ne(BookingMultipleDays.KEY_IS_VISITED, 0)
                        .and()
                        .gt(BookingMultipleDays.KEY_BOOKING_START, c.getTime())
                        .and()
                        .ne(BookingMultipleDays.KEY_NOTIFY_ADMIN, "1")
                        .and()
                        .eq(KEY_BOOKING_ID, bookingId)
                        .and()
                        .eq(BookingMultipleDays.KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id());

            }
            // The inner join keeps a visit only when its booking passes the booking and service
            // filters.
            queryBuilder3.join(bookingQb);
            queryBuilder3.orderBy(BookingMultipleDays.KEY_BOOKING_START, true);
            Log.i(TAG, queryBuilder3.prepareStatementString());
            // DISTINCT keeps one row per visit even when its booking has several matching
            // services.
            temp = queryBuilder3.distinct().query();

        } catch (SQLException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return temp;
    }

    /**
     * Sets notify_admins to "1" for a visit, which removes it from
     * getFutureDatesAppliedForTodayProcess results.
     */
    public static void updateIsNotifyAdminForVisit(int bookingId, int visitId, boolean is_base) {
        try {
            UpdateBuilder<BookingMultipleDays, Integer> updateBuilder = MainApplication.bookingMultipleDaysDao.updateBuilder();
            // Base mode selects the booking's rows flagged is_base; visitId is ignored.
            if (is_base) {
                updateBuilder.where().eq(KEY_BOOKING_ID, bookingId).and().eq(KEY_JOB_IS_BASE, is_base);
            } else {
                // Both the booking id and the visit id must match, unlike the other update
                // methods, which go by visit id alone.
                updateBuilder.where().eq(KEY_BOOKING_ID, bookingId).and().eq(KEY_ID, visitId);
            }
            // Written as the string "1", matching the string default "0" and the ne(..., "1") test
            // in the query above.
            updateBuilder.updateColumnValue(KEY_NOTIFY_ADMIN, "1");
            updateBuilder.update();


        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
