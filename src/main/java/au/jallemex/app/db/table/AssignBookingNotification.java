package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Bookings that have a pending assignment notification or alarm on this device. NotificationUtils
 * walks these rows to stop the alarms of every listed booking.
 */
@DatabaseTable(tableName = "assignBookingNotification")
public class AssignBookingNotification {
    public static final String KEY_ID = "_id";
    public static final String KEY_BOOKING_ID = "booking_id";

    @DatabaseField(columnName = KEY_ID, generatedId = true)
    private Integer id;

    @SerializedName(KEY_BOOKING_ID)
    @DatabaseField(columnName = KEY_BOOKING_ID)
    private int booking_id;

    public AssignBookingNotification() {
    }

    public int getBooking_id() {
        return booking_id;
    }

    public void setBooking_id(int booking_id) {
        this.booking_id = booking_id;
    }

    public void save() {
        try {
            MainApplication.assignBookingNotificationDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every stored row; an empty list when the query fails.
     */
    public static List<AssignBookingNotification> getAllAssignBookingsNotification() {
        List<AssignBookingNotification> list = new ArrayList<>();
        try {
            list = MainApplication.assignBookingNotificationDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }
}
