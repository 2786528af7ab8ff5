/*
 * Records each attendance event of a worker at a booking as a local row through ORMLite, and reads
 * and writes the same fields as JSON through Gson. Each KEY_ constant serves as both the column
 * name and, where a field carries @SerializedName, the JSON key. checkCase decides whether the
 * check-in or the check-out group of time, latitude, longitude and distance is the meaningful one.
 * save writes through the DAO held by MainApplication. The two static finders read rows back: one
 * by user, booking and day of a visit, the other by visit or base flag.
 */
package au.jallemex.app.db.table;

import android.location.Location;

import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

/**
 * One check-in or check-out of a field worker at a visit, kept locally. Each event is a new row;
 * rows made offline keep is_synced 0 until SendOfflineAsyncTask posts them to check-in-out. The
 * local_* flags remember automatic check-ins and check-outs, so the tracking service does not
 * repeat them on every location update.
 */
@DatabaseTable(tableName = "bookingAttendancee")
public class BookingAttendancee implements Serializable {
    /**
     * Travel mode passed to the Google directions request.
     */
    public static final String CAR_MODE_STRING = "driving";
    /**
     * Values stored in checkCase; getBookingAttendanceBybookingID filters on CHECK_IN only.
     */
    public static final int CHECK_IN = 1;
    public static final int CHECK_OUT = 2;

    /**
     * Renaming one of these changes the SQLite column and, for annotated fields, the JSON key at
     * the same time.
     */
    public static final String KEY_ID = "_id";
    public static final String KEY_BOOKING_ATTENDANCE_ID = "booking_attendance_id";
    public static final String KEY_BOOKING_ID = "booking_id";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_CHECK_CASE = "check_case";
    public static final String KEY_CHECK_IN_TIME = "check_in_time";
    public static final String KEY_CHECK_IN_LAT = "check_in_lat";
    public static final String KEY_CHECK_IN_LON = "check_in_lon";
    public static final String KEY_CHECK_IN_DISTANCE = "check_in_distance";
    public static final String KEY_CHECK_OUT_TIME = "check_out_time";
    public static final String KEY_CHECK_OUT_LAT = "check_out_lat";
    public static final String KEY_CHECK_OUT_LON = "check_out_lon";
    public static final String KEY_CHECK_OUT_DISTANCE = "check_out_distance";
    public static final String KEY_NOTES = "notes";
    public static final String KEY_IS_AUTO_CHECKIN_CHECKOUT = "is_auto_checkin_checkout";
    public static final String KEY_IS_AUTO_CHECKIN_WITHOUT_CONFIRMATION = "is_auto_checkin_without_confirmation";
    public static final String KEY_IS_BASE = "is_base";
    public static final String KEY_VISIT_ID = "visit_id";
    public static final String KEY_IS_SYNCED = "is_synced";
    public static final String KEY_LOCAL_AUTO_CHECKED_OUT = "local_auto_checked_out";
    public static final String KEY_LOCAL_AUTO_CHECKED_IN_WITHOUT_CONFIRMATIONS = "local_auto_checked_in_without_confirmations";

    /**
     * ORMLite assigns this on the first insert. It is null before that, so createOrUpdate in save
     * inserts a new row rather than updating one.
     */
    @DatabaseField(columnName = KEY_ID, generatedId = true)
    private Integer id;

    /**
     * The server's id, set once the check-out was accepted.
     */
    @SerializedName(KEY_BOOKING_ATTENDANCE_ID)
    @DatabaseField(columnName = KEY_BOOKING_ATTENDANCE_ID)
    private int booking_attendance_id;

    /**
     * Matched by both static finders.
     */
    @SerializedName(KEY_BOOKING_ID)
    @DatabaseField(columnName = KEY_BOOKING_ID)
    private int booking;

    /**
     * Compared with User.getUser_id() in getBookingAttendanceBybookingID.
     */
    @SerializedName(KEY_USER_ID)
    @DatabaseField(columnName = KEY_USER_ID)
    private int user;

    /**
     * CHECK_IN or CHECK_OUT; tells which group of times and positions below is filled.
     */
    @DatabaseField(columnName = KEY_CHECK_CASE)
    private int checkCase;

    /**
     * DATE_LONG stores the time as epoch milliseconds, so the >= filter and the ordering in
     * getBookingAttendanceBybookingID compare plain numbers. A row with a null check-in time never
     * passes that filter.
     */
    @SerializedName(KEY_CHECK_IN_TIME)
    @DatabaseField(columnName = KEY_CHECK_IN_TIME, dataType = DataType.DATE_LONG)
    private Date check_in_time;

    @SerializedName(KEY_CHECK_IN_LAT)
    @DatabaseField(columnName = KEY_CHECK_IN_LAT)
    private double check_in_lat;

    @SerializedName(KEY_CHECK_IN_LON)
    @DatabaseField(columnName = KEY_CHECK_IN_LON)
    private double check_in_lon;

    /**
     * Metres between the worker and the booking location at check-in.
     */
    @SerializedName(KEY_CHECK_IN_DISTANCE)
    @DatabaseField(columnName = KEY_CHECK_IN_DISTANCE)
    private double check_in_distance;

    /**
     * Also stored as epoch milliseconds, but no finder here filters or sorts on it.
     */
    @SerializedName(KEY_CHECK_OUT_TIME)
    @DatabaseField(columnName = KEY_CHECK_OUT_TIME, dataType = DataType.DATE_LONG)
    private Date check_out_time;

    @SerializedName(KEY_CHECK_OUT_LAT)
    @DatabaseField(columnName = KEY_CHECK_OUT_LAT)
    private double check_out_lat;

    @SerializedName(KEY_CHECK_OUT_LON)
    @DatabaseField(columnName = KEY_CHECK_OUT_LON)
    private double check_out_lon;

    @SerializedName(KEY_CHECK_OUT_DISTANCE)
    @DatabaseField(columnName = KEY_CHECK_OUT_DISTANCE)
    private double check_out_distance;

    @SerializedName(KEY_NOTES)
    @DatabaseField(columnName = KEY_NOTES)
    private String notes;

    /**
     * Kept as an int, unlike the boolean flags, so Gson writes it as a number.
     */
    @SerializedName(KEY_IS_AUTO_CHECKIN_CHECKOUT)
    @DatabaseField(columnName = KEY_IS_AUTO_CHECKIN_CHECKOUT)
    private int is_auto_checkin_checkout;

    @SerializedName(KEY_IS_AUTO_CHECKIN_WITHOUT_CONFIRMATION)
    @DatabaseField(columnName = KEY_IS_AUTO_CHECKIN_WITHOUT_CONFIRMATION)
    private int is_auto_checkin_without_confirmation;

    /**
     * When a caller passes is_base true, getByVisitID filters on this column instead of visit_id.
     */
    @SerializedName(KEY_IS_BASE)
    @DatabaseField(columnName = KEY_IS_BASE)
    private boolean is_base;

    /**
     * Only consulted by getByVisitID when is_base is false.
     */
    @SerializedName(KEY_VISIT_ID)
    @DatabaseField(columnName = KEY_VISIT_ID)
    private int visit_id;

    /**
     * 1 once the row was posted to the server, 0 while it waits for the connection.
     */
    @DatabaseField(columnName = KEY_IS_SYNCED)
    private int is_synced;

    @DatabaseField(columnName = KEY_LOCAL_AUTO_CHECKED_OUT)
    private boolean local_auto_checked_out;

    @DatabaseField(columnName = KEY_LOCAL_AUTO_CHECKED_IN_WITHOUT_CONFIRMATIONS)
    private boolean local_auto_checked_in_without_confirmations;

    /**
     * ORMLite builds rows through this no-argument constructor before it fills in the fields.
     */
    public BookingAttendancee() {
    }

    public int getBooking_attendance_id() {
        return booking_attendance_id;
    }

    public void setBooking_attendance_id(int booking_attendance_id) {
        this.booking_attendance_id = booking_attendance_id;
    }

    public int getBooking() {
        return booking;
    }

    public void setBooking(int booking) {
        this.booking = booking;
    }

    public int getUser() {
        return user;
    }

    public void setUser(int user) {
        this.user = user;
    }

    public int getCheckCase() {
        return checkCase;
    }

    public void setCheckCase(int checkCase) {
        this.checkCase = checkCase;
    }

    public Date getCheck_in_time() {
        return check_in_time;
    }

    public void setCheck_in_time(Date check_in_time) {
        this.check_in_time = check_in_time;
    }

    public double getCheck_in_lat() {
        return check_in_lat;
    }

    public void setCheck_in_lat(double check_in_lat) {
        this.check_in_lat = check_in_lat;
    }

    public double getCheck_in_lon() {
        return check_in_lon;
    }

    public void setCheck_in_lon(double check_in_lon) {
        this.check_in_lon = check_in_lon;
    }

    public double getCheck_in_distance() {
        return check_in_distance;
    }

    public void setCheck_in_distance(double check_in_distance) {
        this.check_in_distance = check_in_distance;
    }

    public Date getCheck_out_time() {
        return check_out_time;
    }

    public void setCheck_out_time(Date check_out_time) {
        this.check_out_time = check_out_time;
    }

    public double getCheck_out_lat() {
        return check_out_lat;
    }

    public void setCheck_out_lat(double check_out_lat) {
        this.check_out_lat = check_out_lat;
    }

    public double getCheck_out_lon() {
        return check_out_lon;
    }

    public void setCheck_out_lon(double check_out_lon) {
        this.check_out_lon = check_out_lon;
    }

    public double getCheck_out_distance() {
        return check_out_distance;
    }

    public void setCheck_out_distance(double check_out_distance) {
        this.check_out_distance = check_out_distance;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public int getIs_auto_checkin_checkout() {
        return is_auto_checkin_checkout;
    }

    public void setIs_auto_checkin_checkout(int is_auto_checkin_checkout) {
        this.is_auto_checkin_checkout = is_auto_checkin_checkout;
    }

    public int getIs_auto_checkin_without_confirmation() {
        return is_auto_checkin_without_confirmation;
    }

    public void setIs_auto_checkin_without_confirmation(int is_auto_checkin_without_confirmation) {
        this.is_auto_checkin_without_confirmation = is_auto_checkin_without_confirmation;
    }

    public boolean isIs_base() {
        return is_base;
    }

    public void setIs_base(boolean is_base) {
        this.is_base = is_base;
    }

    public int getVisit_id() {
        return visit_id;
    }

    public void setVisit_id(int visit_id) {
        this.visit_id = visit_id;
    }

    public int getIs_synced() {
        return is_synced;
    }

    public void setIs_synced(int is_synced) {
        this.is_synced = is_synced;
    }

    public boolean isLocal_auto_checked_out() {
        return local_auto_checked_out;
    }

    public void setLocal_auto_checked_out(boolean local_auto_checked_out) {
        this.local_auto_checked_out = local_auto_checked_out;
    }

    public boolean isLocal_auto_checked_in_without_confirmations() {
        return local_auto_checked_in_without_confirmations;
    }

    public void setLocal_auto_checked_in_without_confirmations(boolean local_auto_checked_in_without_confirmations) {
        this.local_auto_checked_in_without_confirmations = local_auto_checked_in_without_confirmations;
    }

    /**
     * Inserts the row the first time and updates it on later calls, for example when a posted
     * row is marked synced.
     */
    public void save() {
        try {
            // createOrUpdate inserts when id is null and then stores the generated id on this
            // object. Otherwise it updates the row with that id, so calling save again on the same
            // object never adds a second row.
            MainApplication.bookingAttendanceeDao.createOrUpdate(this);
        } catch (SQLException e) {
            // The exception is only printed, and save returns normally whether or not the write
            // happened.
            e.printStackTrace();
        }
    }

    /**
     * Straight-line distance in metres between two positions.
     */
    public static double getDistance(double fromLat, double fromLon, double toLat, double toLon) {
        // With a one-element array, distanceBetween fills in only the distance. It writes bearings
        // only into longer arrays.
        float[] results = new float[1];
        Location.distanceBetween(fromLat, fromLon, toLat, toLon, results);
        // The float result in metres is widened to double. For example, two points 0.001 degree of
        // latitude apart give about 111 metres.
        return results[0];
    }

    /**
     * The user's latest check-in at the booking on the day of visitStart or later, or null when
     * there is none. A null user or date gives null.
     */
    public static BookingAttendancee getBookingAttendanceBybookingID(User user, int bookingId, Date visitStart) {
        if (user == null || visitStart == null)
            return null;
        try {
            // Calendar.getInstance uses the device's default time zone, so the day starts at local
            // midnight. A visitStart of 14:30 becomes 00:00:00.000 of that day, so a check-in at
            // 08:10 that morning matches and one at 23:50 the evening before does not.
            Calendar dayStart = Calendar.getInstance();
            dayStart.setTime(visitStart);
            dayStart.set(Calendar.HOUR_OF_DAY, 0);
            dayStart.set(Calendar.MINUTE, 0);
            dayStart.set(Calendar.SECOND, 0);
            // Milliseconds are cleared as well. Otherwise the bound would keep visitStart's
            // milliseconds, for example 00:00:00.437, and miss check-ins in the first fraction of
            // the second.
            dayStart.set(Calendar.MILLISECOND, 0);
            QueryBuilder<BookingAttendancee, Integer> queryBuilder = MainApplication.bookingAttendanceeDao.queryBuilder();
            // The conditions are joined with AND. A check-out row of the same booking never
            // matches, even when it is newer.
            queryBuilder.where().eq(KEY_BOOKING_ID, bookingId).and().eq(KEY_USER_ID, user.getUser_id())
                    .and().eq(KEY_CHECK_CASE, CHECK_IN).and().ge(KEY_CHECK_IN_TIME, dayStart.getTime());
            // Sorting in descending order makes queryForFirst return the latest row; for check-ins
            // at 08:10 and 12:40 it gives the 12:40 one.
            queryBuilder.orderBy(KEY_CHECK_IN_TIME, false);
            // queryForFirst yields null when no row matches.
            return queryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Reached only after a SQLException, so a failed query looks the same to the caller as no
        // match.
        return null;
    }

    /**
     * The latest row stored for a visit: for the base visit the row of the booking marked is_base,
     * otherwise the row with this visit id. Null when the visit has none.
     */
    public static BookingAttendancee getByVisitID(int visitId, boolean is_base, int bookingId) {
        try {
            QueryBuilder<BookingAttendancee, Integer> queryBuilder = MainApplication.bookingAttendanceeDao.queryBuilder();
            // In this branch visitId is not used; any row of the booking flagged is_base
            // qualifies.
            if (is_base) {
                queryBuilder.where().eq(KEY_BOOKING_ID, bookingId).and().eq(KEY_IS_BASE, true);
            } else {
                queryBuilder.where().eq(KEY_BOOKING_ID, bookingId).and().eq(KEY_VISIT_ID, visitId);
            }
            // The highest generated id comes first, so the most recently inserted row wins. For
            // example, a check-out row saved after the check-in of the same visit is returned
            // instead of it.
            queryBuilder.orderBy(KEY_ID, false);
            return queryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Reached only after a SQLException, which callers see as null.
        return null;
    }
}
