/*
 * Stores the free-text comment rows of rejected visits and reads them back by booking, split by
 * is_base. The column names double as JSON names here, so each KEY_ constant serves both Gson and
 * ORMLite. The caller sets the booking before save(). The base reader filters on the booking id
 * with is_base true, and the per-visit reader on the booking id, the visit id and is_base false.
 * delete(bookingId) removes all of a booking's rows, base and per-visit alike.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.app.MainApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.JsonAdapter;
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
 * The free comment given when a single visit was declined or missed, from a booking's
 * "rejectedVisitComments" array. is_base marks the booking's own date, visit_id any other visit.
 */
@DatabaseTable(tableName = "rejectedVisitComments")
public class RejectedVisitComments implements Serializable {
    public static final String KEY_ID = "_id";
    public static final String KEY_BOOKING_ID = "booking_id";
    public static final String KEY_VISIT_ID = "visit_id";
    public static final String KEY_IS_BASE = "is_base";
    public static final String KEY_COMMENT = "comment";

    /**
     * Generated on insert and null until the first save, so save() creates the row then and
     * updates it afterwards.
     */
    @DatabaseField(columnName = KEY_ID, generatedId = true)
    private Integer id;

    /**
     * Stored as the booking's id; foreignAutoRefresh loads the whole Booking whenever a comment is
     * read.
     */
    @DatabaseField(columnName = KEY_BOOKING_ID, foreign = true, foreignAutoRefresh = true)
    private Booking booking;

    @SerializedName(KEY_VISIT_ID)
    @DatabaseField(columnName = KEY_VISIT_ID)
    private int visit_id;

    /**
     * Read from JSON through NumberToBooleanAdapter.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName(KEY_IS_BASE)
    @DatabaseField(columnName = KEY_IS_BASE)
    private boolean is_base;

    @SerializedName(KEY_COMMENT)
    @DatabaseField(columnName = KEY_COMMENT)
    private String comment;

    /**
     * No-argument constructor that ORMLite needs to build rows from query results.
     */
    public RejectedVisitComments() {
    }

    public Booking getBooking() {
        return booking;
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }

    public int getVisit_id() {
        return visit_id;
    }

    public void setVisit_id(int visit_id) {
        this.visit_id = visit_id;
    }

    public boolean isIs_base() {
        return is_base;
    }

    public void setIs_base(boolean is_base) {
        this.is_base = is_base;
    }

    /**
     * Never null, so callers can trim the result directly.
     */
    public String getComment() {
        return comment == null ? "" : comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * createOrUpdate by id; a failed write is only printed, and the caller gets no error.
     */
    public void save() {
        try {
            MainApplication.rejectedVisitCommentsDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The comments given for the booking's own date (the base visit).
     */
    public static List<RejectedVisitComments> getRejectedCommentByBookingID(int bookingId) {
        // An empty list on query failure, never null.
        List<RejectedVisitComments> comments = new ArrayList<>();
        try {
            QueryBuilder<RejectedVisitComments, Integer> queryBuilder = MainApplication.rejectedVisitCommentsDao.queryBuilder();
            queryBuilder.where().eq(KEY_BOOKING_ID, bookingId).and().eq(KEY_IS_BASE, true);
            // Ordered by row id, so several comments for the same date come back in the same order
            // each time.
            queryBuilder.orderBy(KEY_ID, true);
            comments = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return comments;
    }

    /**
     * The comments given for one visit of the booking.
     */
    public static List<RejectedVisitComments> getRejectedCommentByBookingID(int bookingId, int visitId) {
        List<RejectedVisitComments> comments = new ArrayList<>();
        try {
            QueryBuilder<RejectedVisitComments, Integer> queryBuilder = MainApplication.rejectedVisitCommentsDao.queryBuilder();
            // The is_base false condition keeps base-date comments out even when their visit_id
            // equals visitId.
            queryBuilder.where().eq(KEY_BOOKING_ID, bookingId).and().eq(KEY_VISIT_ID, visitId).and().eq(KEY_IS_BASE, false);
            queryBuilder.orderBy(KEY_ID, true);
            comments = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return comments;
    }

    /**
     * Filters on booking_id alone, so base and per-visit comments go together; any Exception is
     * sent to Crashlytics and printed, not thrown.
     */
    public static void delete(int bookingId) {
        try {
            DeleteBuilder<RejectedVisitComments, Integer> deleteBuilder = MainApplication.rejectedVisitCommentsDao.deleteBuilder();
            deleteBuilder.where().eq(KEY_BOOKING_ID, bookingId);
            deleteBuilder.delete();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }
}
