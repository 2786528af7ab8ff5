/*
 * Maps one complaint both to a row of the local ORMLite table complaint and to a Gson-read JSON
 * object, with each field carrying its column name and JSON key. Static helpers run everything
 * through the shared MainApplication.complaintsDao: counting, listing all, open or closed
 * complaints, lookups by id or booking, a raw status update and deletion by booking. Every
 * database method catches SQLException, prints the stack trace and then returns null, zero or
 * nothing, so callers see a failure only as an empty result. The open and closed tests compare
 * status strings in a few literal casings rather than case-insensitively.
 */
package au.jallemex.app.db.table;

import android.util.Log;

import au.jallemex.app.api.adapters.TimestampToDate;
import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "complaint")
public class Complaint implements Serializable{

    /**
     * Primary key stored in column _id but read from JSON key complaint_id; createOrupdate uses it
     * to choose between insert and update.
     */
    @DatabaseField(columnName = KEY_COMPLAINT_ID, id = true)
    @SerializedName("complaint_id")
    private Integer id;

    @DatabaseField(columnName = "complaint_type_id")
    @SerializedName("complaint_type_id")
    private int complaint_type_id;

    @DatabaseField(columnName = "comment")
    @SerializedName("comment")
    private String comment;

    /**
     * Arrives in JSON as a timestamp converted by TimestampToDate and is stored as a long, so the
     * created desc orderings below sort by time numerically.
     */
    @SerializedName("created")
    @DatabaseField(columnName = KEY_CREATED, dataType = DataType.DATE_LONG)
    @JsonAdapter(TimestampToDate.class)
    private Date created;

    @DatabaseField(columnName = "complaint_num")
    @SerializedName("complaint_num")
    private String complaint_num;

    @DatabaseField(columnName = KEY_COMPLAINT_STATUS)
    @SerializedName("complaint_status")
    private String complaint_status;

    /**
     * Local booking id with no JSON key, so Gson leaves it at 0 unless it is set; getBooking uses
     * it to load the booking when none is attached.
     */
    @DatabaseField(columnName = KEY_LOCAL_BOOKING_ID)
    private int bookingID;

    /**
     * Foreign reference saved as the booking's id in column booking_id; foreignAutoRefresh makes
     * ORMLite load the full Booking when a complaint is read. The booking-filtered queries and
     * delete compare against this column, not local_booking_id.
     */
    @DatabaseField(columnName = KEY_BOOKING_ID, foreign = true, foreignAutoRefresh = true)
    private Booking booking;

    @DatabaseField(columnName = "discussions_count")
    @SerializedName("discussions_count")
    private int discussions_count;


    /**
     * Status that getOpenComplaint and getCloseComplaint filter on, unlike complaint_status, which
     * the ordering in getAllComplaints and getAllBookingComplaints uses.
     */
    @SerializedName("new_complaint_status")
    @DatabaseField(columnName = KEY_NEW_COMPLAINT_STATUS)
    private String new_complaint_status;


    private final String KEY_COMPLAINT_TYPE_ID = "complaint_type_id";
    private final String KEY_COMMENT = "comment";
    private final String KEY_COMPLAINT_NUM = "complaint_num";
    private final String KEY_TO_FOLLOW = "to_follow";
    private final String KEY_IS_TO_FOLLOW = "is_to_follow";
    private final String KEY_COMPANY_ID = "company_id";
    private final String KEY_COUNT = "count";
    private final String KEY_IS_APPROVED = "is_approved";
    private final String KEY_DISCUSSIONS_COUNT = "discussions_count";
    private final String KEY_NEW_COMPLAINT_STATUS_ID = "complaint_status_id";

    /**
     * Public so other code can filter complaints by these column names.
     */
    public final static String KEY_BOOKING_ID = "booking_id";
    public final static String KEY_LOCAL_BOOKING_ID = "local_booking_id";
    private static final String KEY_COMPLAINT_STATUS = "complaint_status";
    private final static String KEY_COMPLAINT_ID = "_id";
    private final static String KEY_CREATED = "created";
    private static final String KEY_NEW_COMPLAINT_STATUS = "new_complaint_status";



    private final String JSON_COMPLAINT_ID = "complaint_id";
    public final String JSON_BOOKING_ID = "booking_id";
    private final String JSON_COMPLAINT_TYPE_ID = "complaint_type_id";
    private final String JSON_COMMENT = "comment";
    private final String JSON_COMPLAINT_NUM = "complaint_num";
    public final String JSON_CREATED = "created";
    private final String JSON_COMPLAINT_STATUS = "complaint_status";
    private final String JSON_DISCUSSIONS_COUNT = "discussions_count";
    private final String JSON_NEW_COMPLAINT_STATUS = "new_complaint_status";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getComplaint_type_id() {
        return complaint_type_id;
    }

    public void setComplaint_type_id(int complaint_type_id) {
        this.complaint_type_id = complaint_type_id;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String getComplaint_num() {
        return complaint_num;
    }

    public void setComplaint_num(String complaint_num) {
        this.complaint_num = complaint_num;
    }

    public String getComplaint_status() {
        return complaint_status;
    }

    public void setComplaint_status(String complaint_status) {
        this.complaint_status = complaint_status;
    }

    public int getBookingID() {
        return bookingID;
    }

    public void setBookingID(int bookingID) {
        this.bookingID = bookingID;
    }

    /**
     * Returns the attached booking if there is one; otherwise loads it by the local booking id and
     * caches it on this object, so later calls skip the lookup. If the lookup yields null, the
     * next call looks it up again.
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

    public int getDiscussions_count() {
        return discussions_count;
    }

    public void setDiscussions_count(int discussions_count) {
        this.discussions_count = discussions_count;
    }

    public String getNew_complaint_status() {
        return new_complaint_status;
    }

    public void setNew_complaint_status(String new_complaint_status) {
        this.new_complaint_status = new_complaint_status;
    }

    /**
     * Inserts the row when no row with this id exists and updates it otherwise; a failure is only
     * printed.
     */
    public void createOrupdate(){
        try {
            MainApplication.complaintsDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts every row in the table; returns 0 both for an empty table and when the query fails.
     */
    public static long getComplaintsCount(){
        try {
            return  MainApplication.complaintsDao.queryBuilder().countOf();
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }

    }

    /**
     * user is only checked for null and does not filter the query, so every stored complaint is
     * returned.
     */
    public static List<Complaint> getAllComplaints(User user){
        if(user == null)
            return null;
        try {
            // The raw ordering sorts by a boolean expression descending, so rows whose
            // complaint_status is open in one of three casings (true, 1) come before all others
            // (0), each group newest first: an Open complaint created at 10 lists before a closed
            // one created at 20. Other casings such as oPen fall into the second group.
            QueryBuilder<Complaint, String> queryBuilder = MainApplication.complaintsDao.queryBuilder();

            // open complaints first, then newest first
            queryBuilder.orderByRaw("complaint_status = 'open' or complaint_status = 'Open' or complaint_status = 'OPEN' desc," +
                    "created desc");

            Log.i("query statment ", queryBuilder.prepareStatementString() + "     ");


            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Keeps complaints whose new_complaint_status is not closed in any of three casings, newest
     * first, because orderBy with false sorts descending. SQL comparisons with NULL are not true,
     * so a row with no new_complaint_status is left out here and also by getCloseComplaint.
     */
    public static List<Complaint>  getOpenComplaint(){
        try {
            QueryBuilder<Complaint, String> queryBuilder = MainApplication.complaintsDao.queryBuilder();

            queryBuilder.where().ne("new_complaint_status","CLOSED").and().
                    ne("new_complaint_status","Closed").and().
                    ne("new_complaint_status","closed");

            queryBuilder.orderBy("created",false);

            Log.i("query statment ", queryBuilder.prepareStatementString() + "     ");

            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
           return null;
        }

    }
    /**
     * Returns the rows that getOpenComplaint excludes for the three casings, also newest first.
     */
    public static List<Complaint>  getCloseComplaint(){
        try {
            QueryBuilder<Complaint, String> queryBuilder = MainApplication.complaintsDao.queryBuilder();

            queryBuilder.where().eq("new_complaint_status","closed").or().
                    eq("new_complaint_status","Closed").or().
                    eq("new_complaint_status","CLOSED");

            queryBuilder.orderBy("created",false);

            Log.i("query statment ", queryBuilder.prepareStatementString() + "     ");

            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
           return null;
        }

    }

    /**
     * Looks up by the _id primary key column; returns null for a null id, when no row matches, or
     * on failure.
     */
    public static Complaint getComplaintByID(Integer id){
        if(id == null)
            return null;

        try {
            return MainApplication.complaintsDao.queryBuilder().where().eq(KEY_COMPLAINT_ID,id).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return  null;
    }


    /**
     * Same filter as getOpenComplaint() but limited to one booking's booking_id column, and it
     * also excludes the value close. No ordering is set, so rows come in whatever order the
     * database returns them.
     */
    public static List<Complaint> getOpenComplaint(int bookingId){
        try {
            QueryBuilder<Complaint, String> queryBuilder = MainApplication.complaintsDao.queryBuilder();

            queryBuilder.where().eq(KEY_BOOKING_ID,bookingId).and().
                    ne("new_complaint_status","CLOSED").and().
                    ne("new_complaint_status","Closed").and().
                    ne("new_complaint_status","closed") .and().
                    ne("new_complaint_status","close");


            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Like getAllComplaints but limited to rows whose booking_id column equals bookingId, with the
     * same open-first, newest-first ordering.
     */
    public static List<Complaint> getAllBookingComplaints(User user , int bookingId){
        if(user == null)
            return null;
        try {
            QueryBuilder<Complaint, String> queryBuilder = MainApplication.complaintsDao.queryBuilder();

            queryBuilder.where().eq("booking_id",bookingId);

            queryBuilder.orderByRaw("complaint_status = 'open' or complaint_status = 'Open' or complaint_status = 'OPEN' desc," +
                    "created desc");

            Log.i("query statment ", queryBuilder.prepareStatementString() + "     ");

            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs raw SQL on the complaint table through the booking status DAO. Only the status is bound
     * as a parameter, while is_approved and id are written into the statement text. The update
     * targets the row whose _id equals id.
     */
    public static void updateComplaintStatus(String complaint_status, int id , int is_approved) {
        try {
            MainApplication.bookingStatusDao.updateRaw("update complaint set " + KEY_COMPLAINT_STATUS + " = ?" +
                    ", is_approved = " + is_approved + "  where " + KEY_COMPLAINT_ID + " = " + id, complaint_status);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every complaint whose booking_id column equals bookingId; if no rows match, nothing
     * is deleted and no error is raised.
     */
    public static void delete(int bookingId){
        try {
            DeleteBuilder<Complaint,String> deleteBuilder = MainApplication.complaintsDao.deleteBuilder();

            deleteBuilder.where().eq(KEY_BOOKING_ID, bookingId);

            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }



    /**
     * Exposes the primary key column name _id for queries outside this class.
     */
    public static String getKeyComplaintId() {
        return KEY_COMPLAINT_ID;
    }
}
