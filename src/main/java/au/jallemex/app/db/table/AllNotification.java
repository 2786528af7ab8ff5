/*
 * Stores server notifications in the local database and serves three needs of the notification
 * screens: the unseen count for the badge, marking everything seen, and the full list newest
 * first. Gson fills instances from JSON under the same key names that ORMLite uses as columns, and
 * save upserts them by notification_id. Every static helper goes through
 * MainApplication.allNotificationDao, which must be set up before any call. Database errors are
 * printed and turned into 0, an empty list or no change rather than thrown.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The user's notifications. seen_by 0 means the notification was never shown in the list (the
 * badge counts these), read 0 means it was never opened.
 */
@DatabaseTable(tableName = "allNotification")
public class AllNotification implements Serializable {
    /**
     * Each key is both the JSON name for Gson and the column name for ORMLite, so renaming one
     * changes both the parsed reply and the stored schema.
     */
    public static final String KEY_NOTIFICATION_ID = "notification_id";
    public static final String KEY_TITLE = "title";
    public static final String KEY_NOTIFICATION_TEXT = "notification_text";
    public static final String KEY_SEND_DATE = "send_date";
    public static final String KEY_ITEM_TYPE = "item_type";
    public static final String KEY_ITEM_ID = "item_id";
    public static final String KEY_BOOKING_ID = "booking_id";
    public static final String KEY_BOOKING_START = "booking_start";
    public static final String KEY_THUMBNAILS = "thumbnails";
    public static final String KEY_READ = "read";
    public static final String KEY_SEEN_BY = "seen_by";

    /**
     * What a notification is about; the list opens the matching screen on a tap.
     */
    public enum NotificationType {
        /**
         * ENUM_STRING stores the constant's name, so these lowercase spellings are what the column
         * holds; renaming a constant means it no longer matches rows already stored.
         */
        booking, invoice, estimate, complaint, contractor, customer, alarms
    }

    /**
     * As the primary key, the id decides whether save inserts or updates, so a notification
     * received twice keeps one row.
     */
    @SerializedName(KEY_NOTIFICATION_ID)
    @DatabaseField(columnName = KEY_NOTIFICATION_ID, id = true)
    private String notification_id;

    @SerializedName(KEY_TITLE)
    @DatabaseField(columnName = KEY_TITLE)
    private String title;

    @SerializedName(KEY_NOTIFICATION_TEXT)
    @DatabaseField(columnName = KEY_NOTIFICATION_TEXT)
    private String notification_text;

    /**
     * Read from JSON in the "yyyy-MM-dd HH:mm:ss" form of MainApplication's Gson and kept as epoch
     * milliseconds, so the newest-first order compares plain numbers.
     */
    @SerializedName(KEY_SEND_DATE)
    @DatabaseField(columnName = KEY_SEND_DATE, dataType = DataType.DATE_LONG)
    private Date send_date;

    @SerializedName(KEY_ITEM_TYPE)
    @DatabaseField(columnName = KEY_ITEM_TYPE, dataType = DataType.ENUM_STRING)
    private NotificationType item_type;

    @SerializedName(KEY_ITEM_ID)
    @DatabaseField(columnName = KEY_ITEM_ID)
    private int item_id;

    @SerializedName(KEY_BOOKING_ID)
    @DatabaseField(columnName = KEY_BOOKING_ID)
    private int booking_id;

    /**
     * Start of the booking as the server's date text, shown through
     * NotificationUtils.getDateDayDisplay.
     */
    @SerializedName(KEY_BOOKING_START)
    @DatabaseField(columnName = KEY_BOOKING_START)
    private String booking_start;

    /**
     * Links of the photo thumbnails shown under the text; null when the notification has none.
     */
    @SerializedName(KEY_THUMBNAILS)
    @DatabaseField(columnName = KEY_THUMBNAILS, dataType = DataType.SERIALIZABLE)
    private ArrayList<String> thumbnails;

    /**
     * Kept as the server's int; setRead accepts any value, but isRead treats everything except 1,
     * such as 2, as unread.
     */
    @SerializedName(KEY_READ)
    @DatabaseField(columnName = KEY_READ)
    private int read;

    /**
     * Only 0 counts as unseen in getUnSeenNotifications, and updateSeen only ever moves 0 to 1.
     */
    @SerializedName(KEY_SEEN_BY)
    @DatabaseField(columnName = KEY_SEEN_BY)
    private int seen_by;

    /**
     * ORMLite builds rows through this no-argument constructor.
     */
    public AllNotification() {
    }

    public String getNotification_id() {
        return notification_id;
    }

    public void setNotification_id(String notification_id) {
        this.notification_id = notification_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNotification_text() {
        return notification_text;
    }

    public void setNotification_text(String notification_text) {
        this.notification_text = notification_text;
    }

    public Date getSend_date() {
        return send_date;
    }

    public void setSend_date(Date send_date) {
        this.send_date = send_date;
    }

    public NotificationType getItem_type() {
        return item_type;
    }

    public void setItem_type(NotificationType item_type) {
        this.item_type = item_type;
    }

    public int getItem_id() {
        return item_id;
    }

    public void setItem_id(int item_id) {
        this.item_id = item_id;
    }

    public int getBooking_id() {
        return booking_id;
    }

    public void setBooking_id(int booking_id) {
        this.booking_id = booking_id;
    }

    public String getBooking_start() {
        return booking_start;
    }

    public void setBooking_start(String booking_start) {
        this.booking_start = booking_start;
    }

    public ArrayList<String> getThumbnails() {
        return thumbnails;
    }

    public void setThumbnails(ArrayList<String> thumbnails) {
        this.thumbnails = thumbnails;
    }

    /**
     * True once the notification was opened (read 1).
     */
    public boolean isRead() {
        return read == 1;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public int getSeen_by() {
        return seen_by;
    }

    public void setSeen_by(int seen_by) {
        this.seen_by = seen_by;
    }

    /**
     * createOrUpdate writes every field, so re-saving a notification from a fresh server copy
     * replaces a locally set seen_by or read with the copy's values. A failed write is only
     * printed; the caller gets no signal.
     */
    public void save() {
        try {
            MainApplication.allNotificationDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Number of stored notifications not yet seen in the list; 0 when the count fails.
     */
    public static int getUnSeenNotifications() {
        try {
            // countOf returns a long; the cast is exact for any count below 2^31.
            return (int) MainApplication.allNotificationDao.queryBuilder().where().eq(KEY_SEEN_BY, 0).countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Marks every stored notification as seen.
     */
    public static void updateSeen() {
        try {
            UpdateBuilder<AllNotification, Integer> updateBuilder = MainApplication.allNotificationDao.updateBuilder();
            // One UPDATE covers all matching rows, and restricting it to seen_by 0 leaves rows
            // already at 1 untouched. Afterwards getUnSeenNotifications gives 0 until a
            // notification with seen_by 0 is saved.
            updateBuilder.updateColumnValue(KEY_SEEN_BY, 1);
            updateBuilder.where().eq(KEY_SEEN_BY, 0);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every stored notification, newest first; an empty list when the query fails.
     */
    public static List<AllNotification> getNotifications() {
        // Starting with an empty list means a failed query returns an empty list rather than null.
        List<AllNotification> notifications = new ArrayList<>();
        try {
            QueryBuilder<AllNotification, Integer> queryBuilder = MainApplication.allNotificationDao.queryBuilder();
            // false means descending, so the largest epoch milliseconds, the latest send_date,
            // comes first.
            queryBuilder.orderBy(KEY_SEND_DATE, false);
            notifications = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return notifications;
    }
}
