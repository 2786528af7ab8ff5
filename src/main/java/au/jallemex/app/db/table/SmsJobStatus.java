package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;

/**
 * Messages to the customer about the worker's progress ("on the way", "running late", "arrived")
 * that could not be sent offline. SendOfflineAsyncTask sends them in insertion order and deletes
 * each row the server accepted.
 */
@DatabaseTable(tableName = "smsJobStatus")
public class SmsJobStatus {
    public static final String KEY_ID = "_id";
    public static final String KEY_BOOKING_ID = "booking_id";
    public static final String KEY_ESTIMATE_TIME = "estimate_time";
    public static final String KEY_STATUS = "status";
    public static final String KEY_IS_BASE = "is_base";
    public static final String KEY_VISIT_ID = "visit_id";

    @DatabaseField(columnName = KEY_ID, generatedId = true)
    private Integer id;

    @DatabaseField(columnName = KEY_BOOKING_ID)
    private int booking_id;

    /**
     * The time the message gives the customer, for example the expected arrival.
     */
    @DatabaseField(columnName = KEY_ESTIMATE_TIME, dataType = DataType.DATE_LONG)
    private Date estimate_time;

    @DatabaseField(columnName = KEY_STATUS)
    private String status;

    @DatabaseField(columnName = KEY_IS_BASE)
    private boolean is_base;

    @DatabaseField(columnName = KEY_VISIT_ID)
    private int visit_id;

    public SmsJobStatus() {
    }

    public int getId() {
        return id;
    }

    public int getBooking_id() {
        return booking_id;
    }

    public Date getEstimate_time() {
        return estimate_time;
    }

    public String getStatus() {
        return status;
    }

    public boolean getIs_base() {
        return is_base;
    }

    public int getVisit_id() {
        return visit_id;
    }

    /**
     * Queues one message for the booking's visit.
     */
    public static void saveSmsJobStatus(int bookingId, Date estimateTime, String status, boolean is_base, int visitId) {
        SmsJobStatus smsJobStatus = new SmsJobStatus();
        smsJobStatus.booking_id = bookingId;
        smsJobStatus.estimate_time = estimateTime;
        smsJobStatus.status = status;
        smsJobStatus.is_base = is_base;
        smsJobStatus.visit_id = visitId;
        try {
            MainApplication.smsJobStatusDao.create(smsJobStatus);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the queued message with this id.
     */
    public static void delete(int id) {
        try {
            DeleteBuilder<SmsJobStatus, Integer> deleteBuilder = MainApplication.smsJobStatusDao.deleteBuilder();
            deleteBuilder.where().eq(KEY_ID, id);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
