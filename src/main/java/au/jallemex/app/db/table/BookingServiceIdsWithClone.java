/*
 * Maps each booked service of a merged visit to a row in the bookingServiceIdsWithClone table,
 * with Gson filling service_id and clone from JSON and ORMLite storing the row through the DAO
 * held on MainApplication. A row keeps two foreign columns, one to its visit and one to the
 * booking, so the booking column lets delete clear the rows of all of the booking's visits in one
 * statement. save inserts or updates a single row by its generated id.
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
 * The booked services (service id plus clone number) done at one merged visit, read from the
 * visit's "service_ids_with_clone" array. Each row points at its visit and at the booking.
 */
@DatabaseTable(tableName = "bookingServiceIdsWithClone")
public class BookingServiceIdsWithClone implements Serializable {
    public static final String KEY_ID = "_id";
    public static final String KEY_BOOKING_ID = "booking_id";
    public static final String KEY_BOOKING_MULTIPLE_DAYS_ID = "booking_multiple_days_id";
    public static final String KEY_SERVICE_ID = "service_id";
    public static final String KEY_CLONE = "clone";

    /**
     * Null until the first create; the database assigns it, and createOrUpdate then updates this
     * row instead of inserting a copy.
     */
    @DatabaseField(columnName = KEY_ID, generatedId = true)
    private Integer id;

    /**
     * Only the booking's id is stored in this column; a row read back holds a Booking with just
     * its id set unless it is refreshed.
     */
    @DatabaseField(columnName = KEY_BOOKING_ID, foreign = true)
    private Booking booking;

    /**
     * The visit holding this service; BookingMultipleDays reads its rows through this column.
     */
    @DatabaseField(columnName = KEY_BOOKING_MULTIPLE_DAYS_ID, foreign = true)
    private BookingMultipleDays bookingMultipleDays;

    /**
     * A missing JSON key leaves 0, as int fields cannot be null.
     */
    @SerializedName(KEY_SERVICE_ID)
    @DatabaseField(columnName = KEY_SERVICE_ID)
    private int service_id;

    @SerializedName(KEY_CLONE)
    @DatabaseField(columnName = KEY_CLONE)
    private int clone;

    public BookingServiceIdsWithClone() {
    }

    public Booking getBooking() {
        return booking;
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }

    public BookingMultipleDays getBookingMultipleDays() {
        return bookingMultipleDays;
    }

    public void setBookingMultipleDays(BookingMultipleDays bookingMultipleDays) {
        this.bookingMultipleDays = bookingMultipleDays;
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
     * createOrUpdate inserts when id is null and otherwise updates the row with that id; an
     * SQLException is only printed, so the caller cannot tell that the row was not saved.
     */
    public static void save(BookingServiceIdsWithClone bookingServiceIdsWithClone) {
        try {
            MainApplication.bookingServiceIdsWithCloneDao.createOrUpdate(bookingServiceIdsWithClone);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the rows of every visit of the booking.
     */
    public static void delete(int bookingId) {
        try {
            DeleteBuilder<BookingServiceIdsWithClone, Integer> deleteBuilder = MainApplication.bookingServiceIdsWithCloneDao.deleteBuilder();
            // Compares the stored foreign column with the plain number, so no Booking object is
            // needed to select the rows.
            deleteBuilder.where().eq(KEY_BOOKING_ID, bookingId);
            deleteBuilder.delete();
        } catch (Exception e) {
            // Any failure is recorded to Crashlytics and printed, and nothing is thrown to the
            // caller, so a failed delete leaves the old rows in place without notice.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }
}
