/*
 * Maps booking status records between server JSON, read by Gson, and the local bookingStatus
 * SQLite table, managed by ORMLite, and answers lookups against that table. Every static query and
 * save goes through the shared MainApplication.bookingStatusDao. A lookup by name takes two steps:
 * getStatusID turns a name into its key without regard to case, and getBookingStatusByName then
 * loads the row with that key. The object also acts as a CharSequence of its status name, and
 * charAt, length, subSequence and toString all pass through to that string. Each database method
 * catches its own failures and returns a default result instead of throwing.
 */
package au.jallemex.app.db.table;

import android.util.Log;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.app.MainApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "bookingStatus")
public class BookingStatus implements CharSequence {
    public final String JSON_BOOKING_STATUS_ID = "booking_status_id";
    public final String JSON_BOOKING_STATUS = "booking_status";
    public final String JSON_BOOKING_STATUS_IS_CORE = "is_core";
    public final String JSON_BOOKING_STATUS_CAN_HAVE_INVOICE = "can_have_invoice";
    public final String JSON_BOOKING_STATUS_VISIBLE_TO_USER = "visible_to_user";
    public final String JSON_BOOKING_STATUS_CAN_RUN_TODAY_PROCESS_FOR = "can_run_today_process_for";
    /**
     * These are the column names. The key column is status_id while the JSON field is
     * booking_status_id, so queries must use these KEY_ names.
     */
    public static final String KEY_BOOKING_STATUS_ID = "status_id";
    public static final String KEY_BOOKING_STATUS = "booking_status";
    public static final String KEY_BOOKING_STATUS_IS_CORE = "is_core";
    public static final String KEY_BOOKING_STATUS_CAN_HAVE_INVOICE = "can_have_invoice";
    public static final String KEY_BOOKING_STATUS_VISIBLE_TO_USER = "visible_to_user";
    public static final String KEY_BOOKING_STATUS_CAN_RUN_TODAY_PROCESS_FOR = "can_run_today_process_for";
    private static final String TAG = "BookingStatus";

    @SerializedName("booking_status_id")
    @DatabaseField(columnName = KEY_BOOKING_STATUS_ID, id = true)
    private Integer bookingStatusId;

    @SerializedName(JSON_BOOKING_STATUS)
    @DatabaseField(columnName = KEY_BOOKING_STATUS)
    private String bookingStatus;

    /**
     * The four flags below are decoded from JSON through NumberToBooleanAdapter and stored as
     * boolean columns. canRunTodayProcess filters on one of them, and the visible-to-user list
     * filters on another.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName(JSON_BOOKING_STATUS_IS_CORE)
    @DatabaseField(columnName = KEY_BOOKING_STATUS_IS_CORE)
    private boolean is_core;

    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName(JSON_BOOKING_STATUS_CAN_HAVE_INVOICE)
    @DatabaseField(columnName = KEY_BOOKING_STATUS_CAN_HAVE_INVOICE)
    private boolean can_have_invoice;

    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName(JSON_BOOKING_STATUS_VISIBLE_TO_USER)
    @DatabaseField(columnName = KEY_BOOKING_STATUS_VISIBLE_TO_USER)
    private boolean visible_to_user;

    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName(JSON_BOOKING_STATUS_CAN_RUN_TODAY_PROCESS_FOR)
    @DatabaseField(columnName = KEY_BOOKING_STATUS_CAN_RUN_TODAY_PROCESS_FOR)
    private boolean can_run_today_process_for;







    public boolean isCan_run_today_process_for() {
        return can_run_today_process_for;
    }

    public void setCan_run_today_process_for(boolean can_run_today_process_for) {
        this.can_run_today_process_for = can_run_today_process_for;
    }

    public boolean isVisible_to_user() {
        return visible_to_user;
    }

    public void setVisible_to_user(boolean visible_to_user) {
        this.visible_to_user = visible_to_user;
    }

    public boolean isCan_have_invoice() {
        return can_have_invoice;
    }

    public void setCan_have_invoice(boolean can_have_invoice) {
        this.can_have_invoice = can_have_invoice;
    }

    public boolean isCore() {
        return is_core;
    }

    public void setIsCore(boolean is_core) {
        this.is_core = is_core;
    }


    public BookingStatus() {

    }


    /**
     * Returns true when a row has a name equal to type and has its can_run_today_process_for flag
     * set. The plain equality compares case as well, unlike getStatusID. For example, a stored
     * "Confirmed" row with the flag set gives true for "Confirmed" and false for "confirmed".
     */
    public static boolean canRunTodayProcess(String type)
    {
        boolean isTrue = false;
        try {
            QueryBuilder<BookingStatus, String> qb =  MainApplication.bookingStatusDao.queryBuilder();
            Where<BookingStatus,String> where =qb.where();
            where.eq(BookingStatus.KEY_BOOKING_STATUS,type);
            where.and();
            where.eq(BookingStatus.KEY_BOOKING_STATUS_CAN_RUN_TODAY_PROCESS_FOR,true);
            isTrue = !where.query().isEmpty();

        } catch (SQLException e) {
            e.printStackTrace();
            // A failed query reports true, not false.
            isTrue=  true;
        }

        return isTrue;
    }

    /**
     * Resolves name to its key through getStatusID, which ignores case, then returns the first row
     * with that key. Returns null when no row matches or the query throws SQLException.
     */
    public static BookingStatus getBookingStatusByName(String name)
    {
        try {
            String statusId = getStatusID(name);
            QueryBuilder<BookingStatus, String> qb =  MainApplication.bookingStatusDao.queryBuilder();
            Where<BookingStatus,String> where =qb.where();
            where.eq(BookingStatus.KEY_BOOKING_STATUS_ID,statusId);


            List<BookingStatus> results = where.query();

            Log.d(TAG, "Query bookingStatusBuilder" + qb.prepareStatementString());


            if(results.size()>0)
            {
                BookingStatus bookingStatus = results.get(0);
                return bookingStatus;
            }


        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns every status whose visible_to_user flag is set. The list starts empty, so a failed
     * query returns an empty list rather than null.
     */
    public static List<BookingStatus> getBookingStatusByName(Booking.ConvertStatus convertStatus,String statusName,int count)
    {
        List<BookingStatus> bookingStatuses = new ArrayList<>();
        try {
            QueryBuilder<BookingStatus, String> qb =  MainApplication.bookingStatusDao.queryBuilder();
            Where<BookingStatus,String> where =qb.where();

            where.eq(BookingStatus.KEY_BOOKING_STATUS_VISIBLE_TO_USER,true);

            Log.d(TAG, "Query bookingStatusBuilder ID  " + qb.prepareStatementString());
            bookingStatuses = qb.query();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return bookingStatuses;
    }




    /**
     * A raw parameterised query; COLLATE NOCASE makes "Confirmed" and "CONFIRMED" resolve to the
     * same key. The key comes back as a String because raw results are String arrays.
     */
    public static String getStatusID(String statusName) {
        String statuID = null;
        try {
            GenericRawResults<String[]> rawResults =
                    MainApplication.bookingStatusDao.queryRaw("select " + BookingStatus.KEY_BOOKING_STATUS_ID + " from bookingStatus where " + BookingStatus.KEY_BOOKING_STATUS + " = ? COLLATE NOCASE", statusName);

            // This reads the first column of the first row. When no row matches, get(0) throws
            // IndexOutOfBoundsException; the generic catch records it to Crashlytics and null is
            // returned.
            statuID = rawResults.getResults().get(0)[0];
        } catch (SQLException e) {
            e.printStackTrace();
        }catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return statuID;
    }



    /**
     * Unboxes the Integer key, so it throws NullPointerException if the id was never set.
     */
    public int getBookingStatusId() {
        return bookingStatusId;
    }

    public void setBookingStatusId(int bookingStatusId) {
        this.bookingStatusId = bookingStatusId;
    }

    public String getBookingStatus() {
        return bookingStatus;
    }

    public void setBookingStatus(String bookingStatus) {
        this.bookingStatus = bookingStatus;
    }

    /**
     * These delegate to bookingStatus, so they throw NullPointerException while the name is null.
     */
    @Override
    public char charAt(int index) {
        return bookingStatus.charAt(index);
    }

    @Override
    public int length() {
        return bookingStatus.length();
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return bookingStatus.subSequence(start, end);
    }

    @Override
    public String toString() {
        return bookingStatus;
    }


    /**
     * Inserts the row, or updates the one with the same status_id. A SQLException is printed and
     * swallowed, so the caller gets no sign of failure.
     */
    public void save() {
        try {
            MainApplication.bookingStatusDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * The loop variable has the same name as the class, so BookingStatus.save() calls the instance
     * method on each element. save swallows SQLException itself, so only other exceptions reach
     * this catch, such as a null element. Such an exception stops the remaining saves.
     */
    public static void saveBookingStatus(ArrayList<BookingStatus> BookingStatuses) {

        try {
            for (BookingStatus BookingStatus : BookingStatuses) {
                BookingStatus.save();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }


    }

}
