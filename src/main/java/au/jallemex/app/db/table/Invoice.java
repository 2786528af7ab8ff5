/*
 * Maps invoice rows of an ORMLite table and the Gson JSON for them onto the same fields. Static
 * queries run through DAOs held as static fields on MainApplication. Lookups by id or booking
 * return one invoice or null. Most list queries sort newest created first and take offset and
 * row-count pages, and count queries return totals for the same filters. Several queries
 * inner-join the booking and customer tables through the invoice's foreign booking_id column, so
 * an invoice appears there only when a matching booking row exists. SQL failures are caught and
 * turned into null, zero, an empty list or an empty string.
 */
package au.jallemex.app.db.table;

import android.content.Context;
import android.util.Log;

import au.jallemex.app.api.adapters.StringToDateAdapter;
import au.jallemex.app.api.respone.customer.CustomerPaymentMethod;
import au.jallemex.app.app.MainApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "invoice")
public class Invoice implements Serializable {

    public static final String KEY_INVOICE_CREATED = "created";
    public static final String KEY_LOCAL_BOOKING_ID = "local_booking_id";
    public static final String KEY_BOOKING_ID = "booking_id";
    public static final String KEY_INVOICE_ID = "_id";
    public static final String KEY_INVOICE_TYPE = "invoice_type";
    public final String KEY_INVOICE_CONDITION_REPORT = "condition_report";
    public static final String KEY_INVOICE_NUMBER = "invoice_number";
    public static final String KEY_DUE_DATE = "due_date";
    public static final String KEY_MERGED_INVOICE_ID = "merged_invoice_id";
    public static final String KEY_MERGED_INVOICE_NUM = "merged_invoice_num";
    public final String JSON_INVOICE_ID = "original_invoice_id";
    public final String JSON_BOOKING = "original_booking_id";
    public final String JSON_INVOICE_TYPE = "invoice_type";
    public final String JSON_INVOICE_NUMBER = "invoice_number";
    public final String JSON_INVOICE_CREATED = "created";
    public final String JSON_INVOICE_CONDITION_REPORT = "condition_report";
    public final String JSON_PAYMENTS = "payments";
    public final String JSON_REFUNDS = "refunds";
    public static final String JSON_DUE_DATE = "due_date";
    public static final String JSON_MERGED_INVOICE_ID = "merged_invoice_id";
    public static final String JSON_MERGED_INVOICE_NUM = "merged_invoice_num";
    public static final String JSON_PAYMENT_METHOD = "paymentMethod";
    private static final String TAG = "Invoice";
    /**
     * Primary key column _id, read from the JSON key original_invoice_id. getId and equals unbox
     * it, so an invoice whose id was never set throws NullPointerException there.
     */
    @SerializedName(JSON_INVOICE_ID)
    @DatabaseField(columnName = KEY_INVOICE_ID, id = true)
    private Integer id;
    /**
     * Stored as the enum constant's name. For example, _void is written as the text _void even
     * when the JSON said void, and getCountStatus compares against this stored text.
     */
    @SerializedName(JSON_INVOICE_TYPE)
    @DatabaseField(columnName = KEY_INVOICE_TYPE, dataType = DataType.ENUM_STRING)
    private InvoiceType invoice_type;
    @SerializedName(JSON_INVOICE_NUMBER)
    @DatabaseField(columnName = KEY_INVOICE_NUMBER, index = true)
    private String invoice_number;
    /**
     * Parsed from a JSON string by StringToDateAdapter and stored as epoch milliseconds. That
     * number is what the date ranges and the newest-first ordering compare.
     */
    @JsonAdapter(StringToDateAdapter.class)
    @SerializedName(JSON_INVOICE_CREATED)
    @DatabaseField(columnName = KEY_INVOICE_CREATED, dataType = DataType.DATE_LONG)
    private Date created;

    @SerializedName(JSON_INVOICE_CONDITION_REPORT)
    @DatabaseField(columnName = KEY_INVOICE_CONDITION_REPORT)
    private String condition_report;

    /**
     * Has no database column, so it only holds values on invoices built from JSON and stays null
     * on invoices loaded from the table.
     */
    @SerializedName(JSON_PAYMENT_METHOD)
    private ArrayList<CustomerPaymentMethod> paymentMethod;

    /**
     * Foreign key column booking_id holds the booking's id; auto refresh loads the full booking
     * when the invoice is read. Every join below goes through this column.
     */
    @SerializedName(JSON_BOOKING)
    @DatabaseField(columnName = KEY_BOOKING_ID, foreign = true, foreignAutoRefresh = true)
    private Booking booking;

    /**
     * Separate plain column with a booking id. getBooking uses it when the foreign booking is
     * null, and delete and the booking lookups do not read it.
     */
    @DatabaseField(columnName = KEY_LOCAL_BOOKING_ID)
    private int bookingID;

    /**
     * Lazy foreign collection: the payments pointing at this invoice are queried when the
     * collection is iterated, not when the invoice is loaded.
     */
    @SerializedName(JSON_PAYMENTS)
    @ForeignCollectionField(eager = false)
    private Collection<Payments> payments;

    @SerializedName(JSON_REFUNDS)
    @ForeignCollectionField(eager = false)
    private Collection<Refunds> refunds;

    /**
     * Starts at 0 for any invoice built with the constructor and not given a due_date.
     */
    @SerializedName(JSON_DUE_DATE)
    @DatabaseField(columnName = KEY_DUE_DATE)
    private int due_date = 0;

    @SerializedName(JSON_MERGED_INVOICE_ID)
    @DatabaseField(columnName = KEY_MERGED_INVOICE_ID)
    private int merged_invoice_id;

    @SerializedName(JSON_MERGED_INVOICE_NUM)
    @DatabaseField(columnName = KEY_MERGED_INVOICE_NUM)
    private String merged_invoice_num;

    public Invoice() {
    }

    /**
     * A null id returns null before querying. Otherwise returns the first row whose _id matches,
     * or null when none matches or the query fails.
     */
    public static Invoice getInvoiceByID(Integer invoiceId) {
        if (invoiceId == null)
            return null;

        try {
            Invoice invoice = MainApplication.invoiceDao
                    .queryBuilder()
                    .where()
                    .eq(KEY_INVOICE_ID, invoiceId)
                    .queryForFirst();

            return invoice;

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Counts every invoice row. A SQL failure also gives 0, so a failed count cannot be told apart
     * from an empty table.
     */
    public static long getInvoiceCount() {
        try {
            QueryBuilder<Invoice, Integer> invoiceQueryBuilder = MainApplication.invoiceDao.queryBuilder();
            long invoiceCount = invoiceQueryBuilder.countOf();
            return invoiceCount;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * A null user gives null. Any other user gets every invoice row, newest created first, because
     * the user adds no filter to the query. Null is also returned on a SQL failure.
     */
    public static List<Invoice> getInvoicesByUser(User user) {
        if (user == null)
            return null;
        try {
            QueryBuilder<Invoice, Integer> invoiceQueryBuilder = MainApplication.invoiceDao.queryBuilder();
            invoiceQueryBuilder.orderBy(KEY_INVOICE_CREATED, false);
            Log.d(TAG, "query = " + invoiceQueryBuilder.prepareStatementString());
            List<Invoice> invoices = invoiceQueryBuilder.query();
            return invoices;

        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Counts all invoice rows for a non-null user. A null user or a failure gives 0.
     */
    public static long getInvoicesCountByUser(User user) {
        if (user == null)
            return 0;
        long count = 0;
        try {
            QueryBuilder<Invoice, Integer> invoiceQueryBuilder = MainApplication.invoiceDao.queryBuilder();
            invoiceQueryBuilder.orderBy(KEY_INVOICE_CREATED, false);
            String query = invoiceQueryBuilder.prepareStatementString();
            count = invoiceQueryBuilder.countOf();

        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        return count;
    }

    /**
     * Returns a page of all invoices, newest first: offset 20 with rowCount 10 gives the 21st to
     * 30th newest. Unlike the unpaged overload, a null user or a failure gives an empty list
     * instead of null.
     */
    public static List<Invoice> getInvoicesByUser(User user, long offset, long rowCount) {
        if (user == null)
            return new ArrayList<>();

        try {
            QueryBuilder<Invoice, Integer> invoiceQueryBuilder = MainApplication.invoiceDao.queryBuilder();
            invoiceQueryBuilder.orderBy(KEY_INVOICE_CREATED, false);
            String query = invoiceQueryBuilder.prepareStatementString();
            invoiceQueryBuilder.limit(rowCount);
            invoiceQueryBuilder.offset(offset);
            Log.d(TAG, "query = " + query);
            List<Invoice> invoices = invoiceQueryBuilder.query();
            return invoices;

        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        return new ArrayList<>();
    }

    /**
     * Inner-joins to the bookings whose customer_id equals customerId, so invoices without such a
     * booking are dropped, then pages the result newest first. Returns null for a null user or on
     * failure.
     */
    public static List<Invoice> getInvoicesByCustomer(User user, int customerId, long offset, long rowCount) {
        if (user == null)
            return null;
        try {
            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            bookingQueryBuilder.where().eq("customer_id", customerId);


            QueryBuilder<Invoice, Integer> invoiceQueryBuilder = MainApplication.invoiceDao.queryBuilder();
            invoiceQueryBuilder.join(bookingQueryBuilder);
            invoiceQueryBuilder.orderBy(KEY_INVOICE_CREATED, false);
            invoiceQueryBuilder.limit(rowCount);
            invoiceQueryBuilder.offset(offset);

            Log.d(TAG, "query = " + invoiceQueryBuilder.prepareStatementString());
            List<Invoice> invoices = invoiceQueryBuilder.query();
            return invoices;

        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        return null;

    }

    /**
     * Counts the same join as getInvoicesByCustomer without paging. This gives the total that the
     * pages of that query add up to. Returns 0 for a null user or on failure.
     */
    public static long getInvoiceCount(User user, int customerId) {
        if (user == null)
            return 0;
        try {
            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            bookingQueryBuilder.where().eq("customer_id", customerId);


            QueryBuilder<Invoice, Integer> invoiceQueryBuilder = MainApplication.invoiceDao.queryBuilder();
            invoiceQueryBuilder.join(bookingQueryBuilder);

            long count = invoiceQueryBuilder.countOf();
            return count;

        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        return 0;

    }

    /**
     * Returns a page of invoices whose stored type equals the given constant, newest first. Gives
     * an empty list on a null user or failure.
     */
    public static List<Invoice> getInvoicesByType(User user, InvoiceType invoice_type, long offset, long rowCount) {
        if (user == null)
            return new ArrayList<>();

        try {
            QueryBuilder<Invoice, Integer> invoiceQueryBuilder = MainApplication.invoiceDao.queryBuilder();
            invoiceQueryBuilder.orderBy(KEY_INVOICE_CREATED, false);
            invoiceQueryBuilder.where().eq(KEY_INVOICE_TYPE, invoice_type);
            invoiceQueryBuilder.limit(rowCount);
            invoiceQueryBuilder.offset(offset);
            Log.d(TAG, "query = " + invoiceQueryBuilder.prepareStatementString());
            List<Invoice> invoices = invoiceQueryBuilder.query();
            return invoices;

        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        return new ArrayList<>();
    }

    /**
     * Unpaged form of the query above. This overload returns null, not an empty list, for a null
     * user or on failure.
     */
    public static List<Invoice> getInvoicesByType(User user, InvoiceType invoice_type) {
        if (user == null)
            return null;

        try {
            QueryBuilder<Invoice, Integer> invoiceQueryBuilder = MainApplication.invoiceDao.queryBuilder();
            invoiceQueryBuilder.orderBy(KEY_INVOICE_CREATED, false);
            invoiceQueryBuilder.where().eq(KEY_INVOICE_TYPE, invoice_type);
            Log.d(TAG, "query = " + invoiceQueryBuilder.prepareStatementString());
            List<Invoice> invoices = invoiceQueryBuilder.query();
            return invoices;

        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    public static List<Invoice> getUnpaidInvoices(User user, InvoiceType invoice_type) {
        if (user == null)
            return null;

        try {
            QueryBuilder<Invoice, Integer> invoiceQueryBuilder = MainApplication.invoiceDao.queryBuilder();
            // Matches rows whose stored type is open or overdue, newest first.
            Where<Invoice, Integer> whereInvoice = invoiceQueryBuilder.orderBy(KEY_INVOICE_CREATED, false)
                    .where()
                    .eq(KEY_INVOICE_TYPE, InvoiceType.open)
                    .or()
                    .eq(KEY_INVOICE_TYPE, InvoiceType.overdue);

            // The statement is prepared twice only for logging; the second log line starts with
            // the number of rows found.
            Log.d(TAG, "query = " + invoiceQueryBuilder.prepareStatementString());
            String query1 = invoiceQueryBuilder.prepareStatementString();
            List<Invoice> invoices1 = invoiceQueryBuilder.query();
            Log.d(TAG, invoices1.size() + "query1 = " + query1);

            return invoices1;

        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Applies the same open-or-overdue filter as above, paged by offset and rowCount. Gives an
     * empty list on a null user or failure.
     */
    public static List<Invoice> getUnpaidInvoices(User user, InvoiceType invoice_type,
                                                  long offset, long rowCount) {
        if (user == null)
            return new ArrayList<>();

        try {
            QueryBuilder<Invoice, Integer> invoiceQueryBuilder = MainApplication.invoiceDao.queryBuilder();
            Where<Invoice, Integer> whereInvoice = invoiceQueryBuilder.orderBy(KEY_INVOICE_CREATED, false)
                    .where()
                    .eq(KEY_INVOICE_TYPE, InvoiceType.open)
                    .or()
                    .eq(KEY_INVOICE_TYPE, InvoiceType.overdue);

            Log.d(TAG, "query = " + invoiceQueryBuilder.prepareStatementString());
            String query1 = invoiceQueryBuilder.prepareStatementString();
            invoiceQueryBuilder.limit(rowCount);
            invoiceQueryBuilder.offset(offset);
            List<Invoice> invoices1 = invoiceQueryBuilder.query();
            Log.d(TAG, invoices1.size() + "query1 = " + query1);

            return invoices1;

        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        return new ArrayList<>();
    }

    /**
     * Counts open or overdue invoices with no ordering; this is the total behind the paged unpaid
     * list. Returns 0 for a null user or on failure.
     */
    public static long getUnpaidInvoicesCount(User user, InvoiceType invoice_type) {
        if (user == null)
            return 0;

        long count = 0;

        try {
            QueryBuilder<Invoice, Integer> invoiceQueryBuilder = MainApplication.invoiceDao.queryBuilder();
            Where<Invoice, Integer> whereInvoice = invoiceQueryBuilder
                    .where()
                    .eq(KEY_INVOICE_TYPE, InvoiceType.open)
                    .or()
                    .eq(KEY_INVOICE_TYPE, InvoiceType.overdue);
            count = invoiceQueryBuilder.countOf();

        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        return count;
    }

    /**
     * Gathers matches in three passes and appends them in this order: first invoices whose
     * booking's customer name contains the text, then invoices whose booking has it in its number,
     * address, description, status or street address, then invoices whose own number contains it.
     * Each value is wrapped in %, so it matches anywhere: a search for 42 finds invoice number
     * INV-0420. The result is not sorted.
     */
    public static List<Invoice> getInvoiceByQuickSearch(User user, String searchQuery) {

        // List that skips invoices already present when adding a collection
        List<Invoice> invoices = new ArrayList<Invoice>() {
            private static final long serialVersionUID = 1L;

            // contains uses Invoice.equals, which compares ids. An invoice found by two passes is
            // therefore kept once, at the position from its first pass. The method returns false
            // even when it added items.
            @Override
            public boolean addAll(Collection<? extends Invoice> c) {
                for (Invoice invoice :
                        c) {
                    if (!contains(invoice)) {
                        add(invoice);
                    }
                }
                return false;
            }
        };

        // A null user gets the empty deduplicating list without any query.
        if (user == null)
            return invoices;

        try {
            QueryBuilder<Customer, Integer> customerQueryBuilder = MainApplication.customerDao.queryBuilder();
            Where<Customer, Integer> whereCustomer = customerQueryBuilder.where().like("name",
                    "%" + searchQuery + "%");

            List<Customer> customers = customerQueryBuilder.query();

            if (customers != null && customers.size() >= 1) {
                // The customer builder still carries its name filter when joined, so only bookings
                // of matching customers feed the invoice join. ORMLite's join is an inner join.
                QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
                bookingQueryBuilder.join(customerQueryBuilder);

                QueryBuilder<Invoice, Integer> invoiceQueryBuilder1 = MainApplication.invoiceDao.queryBuilder();
                invoiceQueryBuilder1.join(bookingQueryBuilder);

                List<Invoice> invoices1 = invoiceQueryBuilder1.query();

                invoices.addAll(invoices1);
            }

            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            Where<Booking, Integer> whereBooking = bookingQueryBuilder.where().like("booking_num", "%" + searchQuery + "%")
                    .or()
                    .like("booking_address", "%" + searchQuery + "%")
                    .or()
                    .like("description", "%" + searchQuery + "%")
                    .or()
                    .like("status", "%" + searchQuery + "%")
                    .or()
                    .like("street_address", "%" + searchQuery + "%");

            List<Booking> bookings = bookingQueryBuilder.query();

            // The join runs only when the booking search found rows. It reuses the same builder
            // with its where clause, so only the invoices of those bookings come back.
            if (bookings != null && bookings.size() >= 1) {
                QueryBuilder<Invoice, Integer> invoiceQueryBuilder2 = MainApplication.invoiceDao.queryBuilder();
                invoiceQueryBuilder2.join(bookingQueryBuilder);

                List<Invoice> invoices2 = invoiceQueryBuilder2.query();

                invoices.addAll(invoices2);
            }

            QueryBuilder<Invoice, Integer> invoiceQueryBuilder3 = MainApplication.invoiceDao.queryBuilder();
            Where<Invoice, Integer> whereInvoice = invoiceQueryBuilder3.where().like(KEY_INVOICE_NUMBER, "%" + searchQuery + "%");

            Log.d(TAG, "query = " + invoiceQueryBuilder3.prepareStatementString());
            List<Invoice> invoices3 = invoiceQueryBuilder3.query();

            // The invoice-number matches come last, after the customer and booking passes.
            invoices.addAll(invoices3);
            return invoices;

        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        // On failure the list still holds whatever earlier passes added.
        return invoices;
    }

    /**
     * Writes merged_invoice_num into invoice_number of the row whose _id is Id, using a raw update
     * issued through the payments DAO. Errors are printed and swallowed.
     */
    public static void updateInvNum(String merged_invoice_num, int Id) {

        try {
            MainApplication.paymentsDao.updateRaw("update invoice set invoice_number = ? " +
                    " where _id = " + Id + " ;", String.valueOf(merged_invoice_num));
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Boxed overload: a null id returns null before querying, and only SQL errors are caught.
     * Returns the first invoice whose foreign booking_id column matches.
     */
    public static Invoice getInvoiceByBookingID(Integer bookingId) {

        if (bookingId == null)
            return null;

        try {
            Invoice invoice = MainApplication.invoiceDao
                    .queryBuilder()
                    .where()
                    .eq(KEY_BOOKING_ID, bookingId)
                    .queryForFirst();

            return invoice;

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Deletes every invoice whose foreign booking_id column equals bookingID. It does not look at
     * the local_booking_id column.
     */
    public static void delete(int bookingID) {
        try {
            DeleteBuilder<Invoice, Integer> invoiceDeleteBuilder = MainApplication.invoiceDao.deleteBuilder();
            invoiceDeleteBuilder.where().eq(KEY_BOOKING_ID, bookingID);
            invoiceDeleteBuilder.delete();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Java picks this overload over the Integer one for an int argument. It catches any exception,
     * reports it to Crashlytics and returns null.
     */
    public static Invoice getInvoiceByBookingID(int bookingID) {
        try {
            Invoice invoice = MainApplication.invoiceDao.queryBuilder().where().eq(KEY_BOOKING_ID, bookingID).queryForFirst();
            return invoice;
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Reads only the _id column with a raw query and returns the first row's value as text, for
     * example "57". Returns null when no row matches or the query fails. A null bookingID becomes
     * the SQL text null, and that comparison matches no row.
     */
    public static String getInvoiceIDByBookingID(Integer bookingID) {
        String invoiceID = null;
        try {
            GenericRawResults<String[]> result = MainApplication.invoiceDao.queryRaw("select _id from invoice where booking_id = " + bookingID + " ;");

            List<String[]> rawResults = result.getResults();

            if (rawResults == null || rawResults.isEmpty())
                return null;
            else {
                String[] strings = rawResults.get(0);
                invoiceID = strings[0];
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        return invoiceID;
    }

    /**
     * Counts rows stored with one type; returns 0 on failure.
     */
    public static long getInvoiceCount(InvoiceType invoiceType) {
        try {
            QueryBuilder<Invoice, Integer> invoiceQueryBuilder = MainApplication.invoiceDao.queryBuilder();

            Where<Invoice, Integer> whereInvoice = invoiceQueryBuilder.where().eq(KEY_INVOICE_TYPE, invoiceType);

            long count = invoiceQueryBuilder.countOf();

            return count;
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        return 0;
    }

    /**
     * Picks where a count comes from. When the COUNT preference flag last_request is true or
     * MainApplication.isConnected is false, it counts locally from the tables. Otherwise it reads
     * the total stored in the BookingStatusCount row whose name equals who_am_i. Returns "" on any
     * exception or when the local raw count yields no row.
     */
    public static String getCountStatus(String who_am_i) {
        try {
            if (MainApplication.getContext().getSharedPreferences("COUNT", Context.MODE_PRIVATE).getBoolean("last_request", false)
                    || !MainApplication.isConnected) {
                if (who_am_i.equalsIgnoreCase("countUnapprovedPayments")) {
                    long countApproval = Payments.getCountUnapprovedPaymentsByUser(MainApplication.getLoginUser());
                    return String.valueOf(countApproval);
                }
                else if (who_am_i.equalsIgnoreCase("countNewRefunds")) {
                    long countApproval = Refunds.getCountUnapprovedRefundsByUser(MainApplication.getLoginUser());
                    return String.valueOf(countApproval);
                }
                else if (who_am_i.equalsIgnoreCase("countOfUnpaid")) {
                    // countOfUnpaid is answered by getUnpaidInvoicesCount, which counts open and
                    // overdue rows.
                    long countApproval = Invoice.getUnpaidInvoicesCount(MainApplication.getLoginUser(),
                            Invoice.InvoiceType.unpaid);
                    return String.valueOf(countApproval);
                }
                else {
                    // countOfOpen and countOfOverdue become the constant names open and overdue.
                    // Any other key is used as it is, so passing closed counts closed invoices.
                    if (who_am_i.equalsIgnoreCase("countOfOpen")) {
                        who_am_i = String.valueOf(Invoice.InvoiceType.open);
                    }
                    else if (who_am_i.equalsIgnoreCase("countOfOverdue")) {
                        who_am_i = String.valueOf(Invoice.InvoiceType.overdue);
                    }

                    // COLLATE NOCASE makes the type comparison ignore case, so a key of OPEN also
                    // matches rows stored as open.
                    GenericRawResults<String[]> rawResults = MainApplication.invoiceDao.queryRaw("select COUNT(*) from invoice where " +
                            "invoice_type" + " = ? COLLATE NOCASE", who_am_i);

                    List<String[]> countBookings = rawResults.getResults();
                    if (countBookings != null && !countBookings.isEmpty()) {
                        String[] strings = countBookings.get(0);

                        return strings[0];
                    }
                }
            }

            else {
                // In the online branch the key is looked up unchanged, for example countOfOpen.
                QueryBuilder<BookingStatusCount, Integer> bookingStatusCountQueryBuilder =
                        MainApplication.bookingStatusCountDao.queryBuilder();

                bookingStatusCountQueryBuilder.where().eq("name",
                        who_am_i);

                List<BookingStatusCount> bookingStatusCounts = bookingStatusCountQueryBuilder.query();

                // The first matching row's total becomes the returned text, and "0" is returned
                // when no row has that name.
                if (!bookingStatusCounts.isEmpty()) {
                    who_am_i = "" + bookingStatusCounts.get(0).getTotal();
                } else
                    who_am_i = "" + 0;

                return who_am_i;
            }
        }catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        return "";
    }

    /**
     * Inner-joins to bookings whose status is not FAILED and keeps invoices created between the
     * two epoch-millisecond bounds. SQL BETWEEN includes both ends, so fromTime 1000 and toTime
     * 2000 keep invoices created at 1000 and at 2000. Results are newest first; returns null for a
     * null user or on failure.
     */
    public static List<Invoice> getAllInvoices(User user, long fromTime, long toTime) {
        if (user == null)
            return null;
        try {

            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            bookingQueryBuilder.where().ne("status", "failed".toUpperCase());

            QueryBuilder<Invoice, Integer> invoiceQueryBuilder = MainApplication.invoiceDao.queryBuilder();
            invoiceQueryBuilder.join(bookingQueryBuilder);
            invoiceQueryBuilder.orderBy(KEY_INVOICE_CREATED, false);
            Where<Invoice, Integer> whereInvoice = invoiceQueryBuilder.where().
                    between(KEY_INVOICE_CREATED, new Date(fromTime), new Date(toTime));
            Log.d(TAG, "query = " + invoiceQueryBuilder.prepareStatementString());

            List<Invoice> invoices = invoiceQueryBuilder.query();
            return invoices;

        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Uses the same inclusive date range without the booking join, so invoices whose booking
     * failed or is missing are included too.
     */
    public static List<Invoice> getAllInvoicesIncludingFailed(User user, Date startDate, Date endDate) {
        if (user == null)
            return null;
        try {

            QueryBuilder<Invoice, Integer> invoiceQueryBuilder = MainApplication.invoiceDao.queryBuilder();
            invoiceQueryBuilder.orderBy(KEY_INVOICE_CREATED, false);
            Where<Invoice, Integer> whereInvoice = invoiceQueryBuilder.where().
                    between(KEY_INVOICE_CREATED, startDate, endDate);
            Log.d(TAG, "query = " + invoiceQueryBuilder.prepareStatementString());

            List<Invoice> invoices = invoiceQueryBuilder.query();
            return invoices;

        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Returns every invoice row newest first, with no join or range. Returns null for a null user
     * or on failure.
     */
    public static List<Invoice> getAllInvoices(User user) {
        if (user == null)
            return null;
        try {
            QueryBuilder<Invoice, Integer> invoiceQueryBuilder = MainApplication.invoiceDao.queryBuilder();
            invoiceQueryBuilder.orderBy(KEY_INVOICE_CREATED, false);
            Log.d(TAG, "getAllInvoices query = " + invoiceQueryBuilder.prepareStatementString());
            List<Invoice> invoices = invoiceQueryBuilder.query();
            return invoices;

        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public InvoiceType getInvoice_type() {
        return invoice_type;
    }

    public void setInvoice_type(InvoiceType invoice_type) {
        this.invoice_type = invoice_type;
    }

    public String getInvoice_number() {
        return invoice_number;
    }

    public void setInvoice_number(String invoice_number) {
        this.invoice_number = invoice_number;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String getCondition_report() {
        return condition_report;
    }

    public void setCondition_report(String condition_report) {
        this.condition_report = condition_report;
    }

    public ArrayList<CustomerPaymentMethod> getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(ArrayList<CustomerPaymentMethod> paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    /**
     * Returns the foreign booking when it is already loaded. Otherwise it looks the booking up by
     * the local bookingID and stores whatever that lookup returns in the field, null included.
     */
    public Booking getBooking() {
        if (booking != null)
            return booking;

        booking = Booking.getByID(getBookingID());
        setBooking(booking);
        return booking;
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }

    public Collection<Payments> getPayments() {
        return payments;
    }

    public void setPayments(Collection<Payments> payments) {
        this.payments = payments;
    }

    public Collection<Refunds> getRefunds() {
        return refunds;
    }

    public void setRefunds(Collection<Refunds> refunds) {
        this.refunds = refunds;
    }

    public int getDue_date() {
        return due_date;
    }

    public void setDue_date(int due_date) {
        this.due_date = due_date;
    }

    public int getBookingID() {
        return bookingID;
    }

    public void setBookingID(int bookingID) {
        this.bookingID = bookingID;
    }

    public int getMerged_invoice_id() {
        return merged_invoice_id;
    }

    public void setMerged_invoice_id(int merged_invoice_id) {
        this.merged_invoice_id = merged_invoice_id;
    }

    public String getMerged_invoice_num() {
        return merged_invoice_num;
    }

    public void setMerged_invoice_num(String merged_invoice_num) {
        this.merged_invoice_num = merged_invoice_num;
    }

    /**
     * Two invoices are equal when their ids match; the quick-search list relies on this to drop
     * duplicates.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Invoice) {
            Invoice invoice = (Invoice) obj;
            return this.getId() == invoice.getId();
        }
        return false;
    }

    /**
     * Constants are stored by name. _void accepts either _void or void from JSON, because void is
     * a Java keyword and cannot be used as a constant name.
     */
    public enum InvoiceType implements Serializable {
        closed,
        overdue,
        open,
        draft,
        @SerializedName(value = "_void", alternate = {"void"})
        _void,
        unpaid;
    }
}
