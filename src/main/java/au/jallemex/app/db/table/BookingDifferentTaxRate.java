/*
 * Keeps the tax rate lines of a booking as local rows, each linked to its Booking by a foreign
 * key. save writes one row, and delete clears every row of a booking through that key. A fresh
 * object has no id, so saving it always inserts a new row; a new set of rates therefore stays
 * beside the old one unless delete runs first.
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
 * The tax of a booking per tax rate, read from the booking's "different_tax_rate" array: name is
 * the rate in percent and value the tax amount at that rate. EditServiceActivity rebuilds the
 * rows when the services change.
 */
@DatabaseTable(tableName = "bookingDifferentTaxRate")
public class BookingDifferentTaxRate implements Serializable {
    public static final String KEY_ID = "_id";
    public static final String KEY_BOOKING_ID = "booking_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_VALUE = "value";

    /**
     * Null until the first save, which makes createOrUpdate insert the row.
     */
    @DatabaseField(columnName = KEY_ID, generatedId = true)
    private Integer id;

    /**
     * foreign = true stores only the Booking's id in booking_id, which lets delete filter with a
     * plain int. Without foreignAutoRefresh, a loaded row's Booking carries just that id.
     */
    @DatabaseField(columnName = KEY_BOOKING_ID, foreign = true)
    private Booking booking;

    @SerializedName(KEY_NAME)
    @DatabaseField(columnName = KEY_NAME)
    private double name;

    @SerializedName(KEY_VALUE)
    @DatabaseField(columnName = KEY_VALUE)
    private double value;

    public BookingDifferentTaxRate() {
    }

    public Booking getBooking() {
        return booking;
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }

    public double getName() {
        return name;
    }

    public void setName(double name) {
        this.name = name;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public void save() {
        try {
            // A SQLException is only printed, and the method returns normally.
            MainApplication.bookingDifferentTaxRate.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every tax rate row of the booking.
     */
    public static void delete(int bookingId) {
        try {
            DeleteBuilder<BookingDifferentTaxRate, String> deleteBuilder = MainApplication.bookingDifferentTaxRate.deleteBuilder();
            deleteBuilder.where().eq(KEY_BOOKING_ID, bookingId);
            deleteBuilder.delete();
        } catch (Exception e) {
            // Any exception is reported to Crashlytics and swallowed, so the caller goes on as if
            // the rows were gone.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }
}
