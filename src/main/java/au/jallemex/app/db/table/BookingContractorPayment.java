package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Payments made to the field worker for his share of a booking, as booking-contractor-payment
 * returns them; kept so the earnings card also shows offline.
 */
@DatabaseTable(tableName = "bookingContractorPayment")
public class BookingContractorPayment implements Serializable {
    public static final String KEY_ID = "_id";
    public static final String KEY_BOOKING_ID = "booking_id";
    public static final String KEY_AMOUNT_PAID = "amount_paid";
    public static final String KEY_CONTRACTOR_INVOICE_STATUS = "contractor_invoice_status";

    @DatabaseField(columnName = KEY_ID, generatedId = true)
    private Integer id;

    @SerializedName(KEY_BOOKING_ID)
    @DatabaseField(columnName = KEY_BOOKING_ID)
    private int booking_id;

    @SerializedName(KEY_AMOUNT_PAID)
    @DatabaseField(columnName = KEY_AMOUNT_PAID)
    private double amount_paid;

    /**
     * For example "assigned" or "paid"; either one means an invoice is already assigned.
     */
    @SerializedName(KEY_CONTRACTOR_INVOICE_STATUS)
    @DatabaseField(columnName = KEY_CONTRACTOR_INVOICE_STATUS)
    private String contractor_invoice_status;

    public BookingContractorPayment() {
    }

    public int getBooking_id() {
        return booking_id;
    }

    public void setBooking_id(int booking_id) {
        this.booking_id = booking_id;
    }

    public double getAmount_paid() {
        return amount_paid;
    }

    public void setAmount_paid(double amount_paid) {
        this.amount_paid = amount_paid;
    }

    /**
     * Never null, so callers can compare the result directly.
     */
    public String getContractor_invoice_status() {
        return contractor_invoice_status == null ? "" : contractor_invoice_status;
    }

    public void setContractor_invoice_status(String contractor_invoice_status) {
        this.contractor_invoice_status = contractor_invoice_status;
    }

    public static void save(BookingContractorPayment bookingContractorPayment) {
        try {
            MainApplication.bookingContractorPaymentDao.createOrUpdate(bookingContractorPayment);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The stored payments of the booking; an empty list when there are none or the query fails.
     */
    public static List<BookingContractorPayment> getBookingContractorPayment(int bookingId) {
        List<BookingContractorPayment> list = new ArrayList<>();
        try {
            QueryBuilder<BookingContractorPayment, Integer> queryBuilder = MainApplication.bookingContractorPaymentDao.queryBuilder();
            queryBuilder.where().eq(KEY_BOOKING_ID, bookingId);
            list = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Removes every stored payment of the booking.
     */
    public static void delete(int bookingId) {
        try {
            DeleteBuilder<BookingContractorPayment, Integer> deleteBuilder = MainApplication.bookingContractorPaymentDao.deleteBuilder();
            deleteBuilder.where().eq(KEY_BOOKING_ID, bookingId);
            deleteBuilder.delete();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }
}
