/*
 * Keeps the selected properties of a booking as local rows, each linked to its Booking by a
 * foreign key. save writes one row, and delete removes all of a booking's rows. A fresh object has
 * no id, so save always inserts it; a new set of properties is only a replacement when delete has
 * run first, or the old rows stay beside the new ones.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * A customer property chosen for a booking (for example "Pets: Dog, Cat"), read from the
 * booking's "selected_properties" array. value holds the chosen values as text and value_ids
 * their ids, comma separated.
 */
@DatabaseTable(tableName = "bookingSelectedProperties")
public class BookingSelectedProperties implements Serializable {
    public static final String KEY_ID = "_id";
    public static final String KEY_BOOKING_ID = "booking_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_VALUE = "value";
    public static final String KEY_VALUE_IDS = "value_ids";

    /**
     * Null until the first save, which makes createOrUpdate insert the row.
     */
    @DatabaseField(columnName = KEY_ID, generatedId = true)
    private Integer id;

    /**
     * Only the Booking's id is stored here, so delete can match it against a plain int. A loaded
     * row's Booking carries just that id.
     */
    @DatabaseField(columnName = KEY_BOOKING_ID, foreign = true)
    private Booking booking;

    @SerializedName(KEY_NAME)
    @DatabaseField(columnName = KEY_NAME)
    private String name;

    @SerializedName(KEY_VALUE)
    @DatabaseField(columnName = KEY_VALUE)
    private String value;

    /**
     * Kept as one string; nothing here splits it into separate ids.
     */
    @SerializedName(KEY_VALUE_IDS)
    @DatabaseField(columnName = KEY_VALUE_IDS)
    private String value_ids;

    public BookingSelectedProperties() {
    }

    public Booking getBooking() {
        return booking;
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue_ids() {
        return value_ids;
    }

    public void setValue_ids(String value_ids) {
        this.value_ids = value_ids;
    }

    public void save() {
        try {
            MainApplication.bookingSelectedPropertiesDao.createOrUpdate(this);
        } catch (SQLException e) {
            // The exception is only printed, so the caller cannot tell whether the row was
            // written.
            e.printStackTrace();
        }
    }

    /**
     * Removes every selected property of the booking.
     */
    public static void delete(int bookingId) {
        try {
            DeleteBuilder<BookingSelectedProperties, String> deleteBuilder = MainApplication.bookingSelectedPropertiesDao.deleteBuilder();
            deleteBuilder.where().eq(KEY_BOOKING_ID, bookingId);
            deleteBuilder.delete();
        } catch (Exception e) {
            // Any exception, not just a SQLException, is recorded in Crashlytics and then
            // swallowed.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }
}
