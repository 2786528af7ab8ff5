/*
 * Queues visit job status changes in the bookingTodayScheduledVisitJobStatus table until they can
 * be posted. saveBookingTodayScheduledVisitJobStatus builds a row from its arguments and always
 * inserts it, so repeated changes to one visit are each kept.
 * getBookingTodayScheduledVisitJobStatusByBookingID reads a booking's rows by ascending id, which
 * follows insertion order, and delete then clears every row of that booking. The fields have no
 * setters and no Gson names, so rows are filled only by the save method.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Visit job status changes (on the way, arrived, started, finished, running late, not attending)
 * made offline. SendOfflineAsyncTask posts a booking's rows to today-scheduled-visit-job-status
 * in the order they were made and then deletes them.
 */
@DatabaseTable(tableName = "bookingTodayScheduledVisitJobStatus")
public class BookingTodayScheduledVisitJobStatus {
    public static final String KEY_ID = "_id";
    /**
     * The column names are needed by the query and delete builders below; both filter on
     * KEY_BOOKING_ID and sort on KEY_ID.
     */
    public static final String KEY_SCHEDULED_VISIT_JOB_STATUS = "scheduled_visit_job_status";
    public static final String KEY_IS_BASE = "is_base";
    public static final String KEY_VISIT_ID = "visit_id";
    public static final String KEY_BOOKING_ID = "booking_id";
    public static final String KEY_JOB_STATUS_TIME = "job_status_time";
    public static final String KEY_LAT = "lat";
    public static final String KEY_LON = "lon";
    public static final String KEY_ESTIMATE_TIME_TO_FINISH = "estimate_time_to_finish";
    public static final String KEY_ESTIMATED_TIME_ARRIVAL = "estimated_time_arrival";
    public static final String KEY_CHANGE_JOB_STATUS_TO_RUNNING_LATE = "change_job_status_to_running_late";

    /**
     * Generated ids increase with each insert, which is what lets ordering by this column give the
     * order the changes were made.
     */
    @DatabaseField(columnName = KEY_ID, generatedId = true)
    private Integer id;

    /**
     * A status code, stored as the int the caller passes.
     */
    @DatabaseField(columnName = KEY_SCHEDULED_VISIT_JOB_STATUS)
    private int scheduled_visit_job_status;

    @DatabaseField(columnName = KEY_IS_BASE)
    private boolean is_base;

    /**
     * Plain ints rather than foreign references, so a row needs no Booking or visit row and
     * queries compare the number directly.
     */
    @DatabaseField(columnName = KEY_VISIT_ID)
    private int visit_id;

    @DatabaseField(columnName = KEY_BOOKING_ID)
    private int booking_id;

    /**
     * DATE_LONG stores the date as a long of milliseconds; a null date stays null.
     */
    @DatabaseField(columnName = KEY_JOB_STATUS_TIME, dataType = DataType.DATE_LONG)
    private Date job_status_time;

    @DatabaseField(columnName = KEY_LAT)
    private double lat;

    @DatabaseField(columnName = KEY_LON)
    private double lon;

    /**
     * Stored the same way as job_status_time; may be null when no finish estimate is given.
     */
    @DatabaseField(columnName = KEY_ESTIMATE_TIME_TO_FINISH, dataType = DataType.DATE_LONG)
    private Date estimate_time_to_finish;

    /**
     * Arrival time as display text, for example "10:30 AM".
     */
    @DatabaseField(columnName = KEY_ESTIMATED_TIME_ARRIVAL)
    private String estimated_time_arrival;

    /**
     * An int flag passed through as given.
     */
    @DatabaseField(columnName = KEY_CHANGE_JOB_STATUS_TO_RUNNING_LATE)
    private int change_job_status_to_running_late;

    /**
     * ORMLite needs a no-argument constructor to build rows read back from the table.
     */
    public BookingTodayScheduledVisitJobStatus() {
    }

    public int getScheduled_visit_job_status() {
        return scheduled_visit_job_status;
    }

    public boolean getIs_base() {
        return is_base;
    }

    public int getVisit_id() {
        return visit_id;
    }

    public int getBooking_id() {
        return booking_id;
    }

    public Date getJob_status_time() {
        return job_status_time;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public Date getEstimate_time_to_finish() {
        return estimate_time_to_finish;
    }

    public String getEstimated_time_arrival() {
        return estimated_time_arrival;
    }

    public int getChange_job_status_to_running_late() {
        return change_job_status_to_running_late;
    }

    /**
     * Queues one status change of a visit.
     */
    public static void saveBookingTodayScheduledVisitJobStatus(int scheduledVisitJobStatus, boolean is_base, int visitId, int bookingId,
                                                               Date jobStatusTime, double lat, double lon, Date estimateTimeToFinish,
                                                               String estimatedTimeArrival, int changeJobStatusToRunningLate) {
        // Fields are set directly because the class offers no setters; this is the only place a
        // queued row gets its values.
        BookingTodayScheduledVisitJobStatus jobStatus = new BookingTodayScheduledVisitJobStatus();
        jobStatus.scheduled_visit_job_status = scheduledVisitJobStatus;
        jobStatus.is_base = is_base;
        jobStatus.visit_id = visitId;
        jobStatus.booking_id = bookingId;
        jobStatus.job_status_time = jobStatusTime;
        jobStatus.lat = lat;
        jobStatus.lon = lon;
        jobStatus.estimate_time_to_finish = estimateTimeToFinish;
        jobStatus.estimated_time_arrival = estimatedTimeArrival;
        jobStatus.change_job_status_to_running_late = changeJobStatusToRunningLate;
        try {
            // create always inserts a new row, never updating an earlier change of the same visit
            // or booking.
            MainApplication.bookingTodayScheduledVisitJobStatusDao.create(jobStatus);
        } catch (SQLException e) {
            // On an SQLException the change is not stored, and the caller is not told.
            e.printStackTrace();
        }
    }

    /**
     * The queued changes of the booking in the order they were made. A null user gives an empty
     * list.
     */
    public static List<BookingTodayScheduledVisitJobStatus> getBookingTodayScheduledVisitJobStatusByBookingID(User user, int bookingId) {
        // Starts as an empty list, so a null user or a failed query both return an empty list
        // rather than null.
        List<BookingTodayScheduledVisitJobStatus> list = new ArrayList<>();
        // The user is checked only for null; the query itself filters by booking id alone.
        if (user == null)
            return list;
        try {
            QueryBuilder<BookingTodayScheduledVisitJobStatus, Integer> queryBuilder = MainApplication.bookingTodayScheduledVisitJobStatusDao.queryBuilder();
            queryBuilder.where().eq(KEY_BOOKING_ID, bookingId);
            // Ascending id gives the order of insertion, which is the order the changes must be
            // posted in.
            queryBuilder.orderBy(KEY_ID, true);
            list = queryBuilder.query();
        } catch (SQLException e) {
            // The exception is printed and the empty list from the start is returned.
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Removes every queued change of the booking.
     */
    public static void delete(int bookingId) {
        try {
            DeleteBuilder<BookingTodayScheduledVisitJobStatus, Integer> deleteBuilder = MainApplication.bookingTodayScheduledVisitJobStatusDao.deleteBuilder();
            // Matches every row of the booking, whatever its visit, so this clears the whole queue
            // for that booking.
            deleteBuilder.where().eq(KEY_BOOKING_ID, bookingId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            // On failure the rows stay, and a later read returns them again.
            e.printStackTrace();
        }
    }
}
