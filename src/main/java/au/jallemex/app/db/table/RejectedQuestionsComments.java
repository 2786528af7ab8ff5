/*
 * Stores each comment as a row tied to a booking through a foreign booking column, with the row id
 * generated by the database. A comment is saved with save after setBooking, read back for a
 * booking by getRejectedCommentByBookingID and cleared for a booking by delete. All three go
 * through the shared MainApplication.rejectedQuestionsCommentsDao.
 */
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
 * The free comment given with the answers when a booking was declined, from a booking's
 * "rejectedQuestionsComments" array.
 */
@DatabaseTable(tableName = "rejectedQuestionsComments")
public class RejectedQuestionsComments implements Serializable {
    public static final String KEY_ID = "_id";
    public static final String KEY_BOOKING_ID = "booking_id";
    public static final String KEY_COMMENT = "comment";

    /**
     * Generated on insert, so a new comment has a null id and save creates a row, while a comment
     * read back keeps its id and save updates that row.
     */
    @DatabaseField(columnName = KEY_ID, generatedId = true)
    private Integer id;

    /**
     * Stored as the booking's id, and foreignAutoRefresh loads the full booking when a comment is
     * read. A comment saved without a booking is found by no booking query.
     */
    @DatabaseField(columnName = KEY_BOOKING_ID, foreign = true, foreignAutoRefresh = true)
    private Booking booking;

    @SerializedName(KEY_COMMENT)
    @DatabaseField(columnName = KEY_COMMENT)
    private String comment;

    public RejectedQuestionsComments() {
    }

    public Booking getBooking() {
        return booking;
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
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

    public void save() {
        try {
            MainApplication.rejectedQuestionsCommentsDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The comments of the booking, oldest first; an empty list when the query fails.
     */
    public static List<RejectedQuestionsComments> getRejectedCommentByBookingID(int bookingId) {
        List<RejectedQuestionsComments> comments = new ArrayList<>();
        try {
            QueryBuilder<RejectedQuestionsComments, Integer> queryBuilder = MainApplication.rejectedQuestionsCommentsDao.queryBuilder();
            queryBuilder.where().eq(KEY_BOOKING_ID, bookingId);
            // The generated id grows with each insert, so id order is the order in which the
            // comments were saved.
            queryBuilder.orderBy(KEY_ID, true);
            comments = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return comments;
    }

    public static void delete(int bookingId) {
        try {
            DeleteBuilder<RejectedQuestionsComments, Integer> deleteBuilder = MainApplication.rejectedQuestionsCommentsDao.deleteBuilder();
            deleteBuilder.where().eq(KEY_BOOKING_ID, bookingId);
            deleteBuilder.delete();
        } catch (Exception e) {
            // Any exception here is reported to Crashlytics before it is printed, and the caller
            // is not told of it.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }
}
