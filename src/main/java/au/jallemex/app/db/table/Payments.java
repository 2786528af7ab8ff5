/*
 * Maps payments both from server JSON through Gson annotations and to the ORMLite "payments"
 * table, with the static helpers reading and deleting through MainApplication.paymentsDao. Numeric
 * flags from the server become booleans through NumberToBooleanAdapter, and the received date is
 * parsed by StringToDateAdapter and stored as a long. The paged list helpers share newestFirst for
 * their order and each has a count helper with the same filter, so a screen can tell when it has
 * reached the last page. The User argument is only tested for null: a null user gives an empty
 * list or 0, and no query filters on it. Query errors are printed and end in an empty list, null
 * or 0.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.api.adapters.StringToDateAdapter;
import au.jallemex.app.app.MainApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Payments received against an invoice, read from the invoice's "payments" array. A payment is
 * unapproved while is_approved and is_deleted are both false; lists show the newest received
 * payment first.
 */
@DatabaseTable(tableName = "payments")
public class Payments implements Serializable {
    /**
     * Most of these names serve both as column names and as JSON keys, so a change affects parsing
     * and storage together.
     */
    public static final String KEY_ID = "_id";
    public static final String KEY_BOOKING_ID = "booking_id";
    public static final String KEY_INVOICE_ID = "invoice_id";
    public static final String KEY_AMOUNT = "amount";
    public static final String KEY_TIP_AMOUNT = "tip_amount";
    public static final String KEY_IS_APPROVED = "is_approved";
    public static final String KEY_IS_DELETED = "is_deleted";
    public static final String KEY_PAYMENT_TYPE = "payment_type";
    public static final String KEY_PAYMENT_TYPE_ID = "payment_type_id";
    public static final String KEY_RECEIVED_DATE = "received_date";
    public static final String KEY_REFERENCE = "reference";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_AMOUNT_WITHHELD = "amount_withheld";
    public static final String KEY_BANK_CHARGES = "bank_charges";
    public static final String KEY_IS_ACKNOWLEDGMENT = "is_acknowledgment";
    public static final String KEY_WITHHOLDING_TAX = "withholding_tax";
    /**
     * The server sends the id as "id" while the column is "_id".
     */
    private static final String JSON_ID = "id";

    /**
     * The server's id is the primary key rather than a generated one, so storing a payment again
     * with the same id replaces the existing row.
     */
    @SerializedName(JSON_ID)
    @DatabaseField(columnName = KEY_ID, id = true)
    private Integer id;

    /**
     * A plain int column; getUnapprovedPaymentsByBookingID and delete filter on it.
     */
    @SerializedName(KEY_BOOKING_ID)
    @DatabaseField(columnName = KEY_BOOKING_ID)
    private int booking_id;

    /**
     * The invoice paid; Booking.saveInvoice points each payment at its invoice before saving it.
     */
    @DatabaseField(columnName = KEY_INVOICE_ID, foreign = true, foreignAutoRefresh = true)
    private Invoice invoice;

    @SerializedName(KEY_AMOUNT)
    @DatabaseField(columnName = KEY_AMOUNT)
    private double amount;

    @SerializedName(KEY_TIP_AMOUNT)
    @DatabaseField(columnName = KEY_TIP_AMOUNT)
    private double tip_amount;

    /**
     * Read from a number in the JSON; together with is_deleted it decides whether a payment counts
     * as unapproved.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName(KEY_IS_APPROVED)
    @DatabaseField(columnName = KEY_IS_APPROVED)
    private boolean is_approved;

    /**
     * Deleted payments stay in the table; every list and count helper filters them out, but
     * getPaymentByID still finds them.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName(KEY_IS_DELETED)
    @DatabaseField(columnName = KEY_IS_DELETED)
    private boolean is_deleted;

    /**
     * The type's name; Booking.savePayments fills it from PaymentType when the server left it
     * empty.
     */
    @SerializedName(KEY_PAYMENT_TYPE)
    @DatabaseField(columnName = KEY_PAYMENT_TYPE)
    private String payment_type;

    /**
     * PaymentType.getPaymentTypeByID takes this id and returns the matching type's name.
     */
    @SerializedName(KEY_PAYMENT_TYPE_ID)
    @DatabaseField(columnName = KEY_PAYMENT_TYPE_ID)
    private int payment_type_id;

    /**
     * Parsed from text by StringToDateAdapter and stored as a long; newestFirst sorts on it before
     * the id.
     */
    @JsonAdapter(StringToDateAdapter.class)
    @SerializedName(KEY_RECEIVED_DATE)
    @DatabaseField(columnName = KEY_RECEIVED_DATE, dataType = DataType.DATE_LONG)
    private Date received_date;

    @SerializedName(KEY_REFERENCE)
    @DatabaseField(columnName = KEY_REFERENCE)
    private String reference;

    @SerializedName(KEY_DESCRIPTION)
    @DatabaseField(columnName = KEY_DESCRIPTION)
    private String description;

    @SerializedName(KEY_AMOUNT_WITHHELD)
    @DatabaseField(columnName = KEY_AMOUNT_WITHHELD)
    private double amount_withheld;

    @SerializedName(KEY_BANK_CHARGES)
    @DatabaseField(columnName = KEY_BANK_CHARGES)
    private double bank_charges;

    /**
     * Another numeric server flag turned into a boolean by NumberToBooleanAdapter.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName(KEY_IS_ACKNOWLEDGMENT)
    @DatabaseField(columnName = KEY_IS_ACKNOWLEDGMENT)
    private boolean is_acknowledgment;

    @SerializedName(KEY_WITHHOLDING_TAX)
    @DatabaseField(columnName = KEY_WITHHOLDING_TAX)
    private double withholding_tax;

    public Payments() {
    }

    /**
     * Unboxes the Integer id, so calling it before an id is set throws NullPointerException.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBooking_id() {
        return booking_id;
    }

    public void setBooking_id(int booking_id) {
        this.booking_id = booking_id;
    }

    public Invoice getInvoice() {
        return invoice;
    }

    public void setInvoice(Invoice invoice) {
        this.invoice = invoice;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getTip_amount() {
        return tip_amount;
    }

    public void setTip_amount(double tip_amount) {
        this.tip_amount = tip_amount;
    }

    public boolean getIs_approved() {
        return is_approved;
    }

    public void setIs_approved(boolean is_approved) {
        this.is_approved = is_approved;
    }

    public boolean getIs_deleted() {
        return is_deleted;
    }

    public void setIs_deleted(boolean is_deleted) {
        this.is_deleted = is_deleted;
    }

    public String getPayment_type() {
        return payment_type;
    }

    public void setPayment_type(String payment_type) {
        this.payment_type = payment_type;
    }

    public int getPayment_type_id() {
        return payment_type_id;
    }

    public void setPayment_type_id(int payment_type_id) {
        this.payment_type_id = payment_type_id;
    }

    public Date getReceived_date() {
        return received_date;
    }

    public void setReceived_date(Date received_date) {
        this.received_date = received_date;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getAmount_withheld() {
        return amount_withheld;
    }

    public double getBank_charges() {
        return bank_charges;
    }

    public boolean getIs_acknowledgment() {
        return is_acknowledgment;
    }

    public double getWithholding_tax() {
        return withholding_tax;
    }

    /**
     * Returns null for no match and for a query error alike.
     */
    public static Payments getPaymentByID(int id) {
        // queryForFirst gives null when no row has this id.
        try {
            return MainApplication.paymentsDao.queryBuilder().where().eq(KEY_ID, id).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each call starts a fresh builder from the DAO, so where clauses, offsets and limits never
     * carry over between helpers. Rows sort by received date descending, then by id descending,
     * which fixes the order of payments with equal dates; for example two payments received at the
     * same moment with ids 7 and 9 always come as 9 then 7, so offset paging neither repeats nor
     * skips them.
     */
    private static QueryBuilder<Payments, Integer> newestFirst() {
        QueryBuilder<Payments, Integer> queryBuilder = MainApplication.paymentsDao.queryBuilder();
        queryBuilder.orderBy(KEY_RECEIVED_DATE, false).orderBy(KEY_ID, false);
        return queryBuilder;
    }

    /**
     * The unapproved payments of the booking.
     */
    public static List<Payments> getUnapprovedPaymentsByBookingID(int bookingId) {
        List<Payments> payments = new ArrayList<>();
        try {
            QueryBuilder<Payments, Integer> queryBuilder = newestFirst();
            // Unapproved means neither approved nor deleted, and only rows of this booking are
            // kept.
            queryBuilder.where().eq(KEY_BOOKING_ID, bookingId).and().eq(KEY_IS_APPROVED, false).and().eq(KEY_IS_DELETED, false);
            payments = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return payments;
    }

    /**
     * One page of the unapproved payments; an empty list for a null user.
     */
    public static List<Payments> getUnapprovedPaymentsByLimit(User user, long offset, long limit) {
        List<Payments> payments = new ArrayList<>();
        // Only the null check uses the user; the query below pages every stored unapproved
        // payment.
        if (user == null)
            return payments;
        try {
            QueryBuilder<Payments, Integer> queryBuilder = newestFirst();
            queryBuilder.where().eq(KEY_IS_APPROVED, false).and().eq(KEY_IS_DELETED, false);
            // Offset skips rows and limit caps the page; for example offset 20 and limit 10 return
            // the 21st to 30th rows in newestFirst order.
            queryBuilder.offset(offset).limit(limit);
            payments = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return payments;
    }

    /**
     * Counts with the same filter as getUnapprovedPaymentsByLimit, so the count matches the total
     * of its pages; a null user or a query error gives 0.
     */
    public static long getCountUnapprovedPaymentsByUser(User user) {
        if (user == null)
            return 0;
        try {
            return MainApplication.paymentsDao.queryBuilder().where().eq(KEY_IS_APPROVED, false).and().eq(KEY_IS_DELETED, false).countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * One page of every payment that is not deleted; an empty list for a null user.
     */
    public static List<Payments> getAllPaymentsByLimit(User user, long offset, long limit) {
        List<Payments> payments = new ArrayList<>();
        if (user == null)
            return payments;
        try {
            QueryBuilder<Payments, Integer> queryBuilder = newestFirst();
            // Keeps approved and unapproved payments alike; only the deleted flag excludes a row.
            queryBuilder.where().eq(KEY_IS_DELETED, false);
            queryBuilder.offset(offset).limit(limit);
            payments = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return payments;
    }

    /**
     * Counts with the same filter as getAllPaymentsByLimit so the two stay in step for paging.
     */
    public static long getCountPaymentsByUser(User user) {
        if (user == null)
            return 0;
        try {
            return MainApplication.paymentsDao.queryBuilder().where().eq(KEY_IS_DELETED, false).countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The payments of one invoice that are not deleted, newest first.
     */
    public static List<Payments> getAllPaymentsByInvoiceID(User user, int invoiceId) {
        List<Payments> payments = new ArrayList<>();
        if (user == null)
            return payments;
        try {
            QueryBuilder<Payments, Integer> queryBuilder = newestFirst();
            // The foreign invoice column stores the invoice's id, so comparing it with the int
            // invoiceId selects the invoice's payments without loading the Invoice.
            queryBuilder.where().eq(KEY_INVOICE_ID, invoiceId).and().eq(KEY_IS_DELETED, false);
            payments = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return payments;
    }

    /**
     * Paged form of getAllPaymentsByInvoiceID, with the same filter and order plus offset and
     * limit.
     */
    public static List<Payments> getAllPaymentsByInvoiceIDByLimit(User user, int invoiceId, long offset, long limit) {
        List<Payments> payments = new ArrayList<>();
        if (user == null)
            return payments;
        try {
            QueryBuilder<Payments, Integer> queryBuilder = newestFirst();
            queryBuilder.where().eq(KEY_INVOICE_ID, invoiceId).and().eq(KEY_IS_DELETED, false);
            queryBuilder.offset(offset).limit(limit);
            payments = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return payments;
    }

    /**
     * Counts with the same filter as the invoice list helpers; a null user or a query error gives
     * 0.
     */
    public static long getCountPaymentsByByInvoiceID(User user, int invoiceId) {
        if (user == null)
            return 0;
        try {
            return MainApplication.paymentsDao.queryBuilder().where().eq(KEY_INVOICE_ID, invoiceId).and().eq(KEY_IS_DELETED, false).countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Removes every payment of the booking.
     */
    public static void delete(int bookingId) {
        // Removes approved, unapproved and deleted rows of the booking alike. Any exception, not
        // only SQLException, is caught and also recorded with Crashlytics.
        try {
            DeleteBuilder<Payments, Integer> deleteBuilder = MainApplication.paymentsDao.deleteBuilder();
            deleteBuilder.where().eq(KEY_BOOKING_ID, bookingId);
            deleteBuilder.delete();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Removes the one payment with this id.
     */
    public static void deletePayments(int paymentId) {
        // Deletes by primary key; an id with no stored row deletes nothing and raises no error.
        try {
            DeleteBuilder<Payments, Integer> deleteBuilder = MainApplication.paymentsDao.deleteBuilder();
            deleteBuilder.where().eq(KEY_ID, paymentId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
