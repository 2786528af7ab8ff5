/*
 * Stores the answer rows of rejected visits in a local ORMLite table and reads them back. Gson
 * fills the fields using the JSON_ names, and ORMLite maps them to columns using the KEY_ names;
 * the two differ where the server's names differ (answer against answers, comment against others).
 * The caller links each row to its Booking before save(). The two readers split rows by is_base:
 * the booking id with is_base true gives the base date, and a visit id with is_base false gives
 * any other visit. delete(bookingId) clears all of a booking's rows.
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
 * Answers to the RejectQuestions given when a single visit was declined or missed. Answers for the
 * booking's own date carry is_base; answers for another visit carry its visit_id. The rows come
 * from a booking's "rejectedVisitQuestions" array.
 */
@DatabaseTable(tableName = "rejectedVisitAnswers")
public class RejectedVisitAnswers implements Serializable {
    /**
     * Column names used by the queries below; they are public, so other classes can filter on the
     * same columns.
     */
    public static final String KEY_ID = "_id";
    public static final String KEY_BOOKING_ID = "booking_id";
    public static final String KEY_VISIT_ID = "visit_id";
    public static final String KEY_IS_BASE = "is_base";
    public static final String KEY_QUESTION_ID = "question_id";
    public static final String KEY_ANSWERS = "answers";
    public static final String KEY_OTHERS = "others";
    /**
     * Keys in the server JSON; JSON_ANSWERS and JSON_OTHERS differ from their column names, so
     * Gson and ORMLite each need their own constant.
     */
    private static final String JSON_VISIT_ID = "visit_id";
    private static final String JSON_IS_BASE = "is_base";
    private static final String JSON_QUESTION_ID = "question_id";
    private static final String JSON_ANSWERS = "answer";
    private static final String JSON_OTHERS = "comment";

    /**
     * Generated by the database on insert; it stays null until the row is first saved, which is
     * what makes save() insert rather than update.
     */
    @DatabaseField(columnName = KEY_ID, generatedId = true)
    private Integer id;

    /**
     * Stored as the booking's id in booking_id; foreignAutoRefresh loads the whole Booking
     * whenever a row is read, so each answer read costs an extra lookup.
     */
    @DatabaseField(columnName = KEY_BOOKING_ID, foreign = true, foreignAutoRefresh = true)
    private Booking booking;

    @SerializedName(JSON_VISIT_ID)
    @DatabaseField(columnName = KEY_VISIT_ID)
    private int visit_id;

    /**
     * The JSON value passes through NumberToBooleanAdapter before it lands in this boolean.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName(JSON_IS_BASE)
    @DatabaseField(columnName = KEY_IS_BASE)
    private boolean is_base;

    @SerializedName(JSON_QUESTION_ID)
    @DatabaseField(columnName = KEY_QUESTION_ID)
    private int question_id;

    @SerializedName(JSON_ANSWERS)
    @DatabaseField(columnName = KEY_ANSWERS)
    private String answers;

    @SerializedName(JSON_OTHERS)
    @DatabaseField(columnName = KEY_OTHERS)
    private String others;

    /**
     * No-argument constructor that ORMLite needs to build rows from query results; Gson uses it as
     * well.
     */
    public RejectedVisitAnswers() {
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

    public int getQuestion_id() {
        return question_id;
    }

    public void setQuestion_id(int question_id) {
        this.question_id = question_id;
    }

    public String getAnswers() {
        return answers;
    }

    public void setAnswers(String answers) {
        this.answers = answers;
    }

    public String getOthers() {
        return others;
    }

    public void setOthers(String others) {
        this.others = others;
    }

    /**
     * createOrUpdate inserts when id is null and updates the stored row otherwise; a SQLException
     * is only printed, so the caller cannot tell that the write failed.
     */
    public void save() {
        try {
            MainApplication.rejectedVisitAnswersDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Answers given for the booking's own date (the base visit), in question order.
     */
    public static List<RejectedVisitAnswers> getAllRejectedAnswersBase(int bookingId) {
        // Starts as an empty list, so a failed query returns an empty list, never null.
        List<RejectedVisitAnswers> rejectedVisitAnswers = new ArrayList<>();
        try {
            QueryBuilder<RejectedVisitAnswers, String> queryBuilder = MainApplication.rejectedVisitAnswersDao.queryBuilder();
            queryBuilder.where().eq(KEY_BOOKING_ID, bookingId).and().eq(KEY_IS_BASE, true);
            // Rows with the same question_id are then ordered by row id, so their order stays the
            // same between reads.
            queryBuilder.orderBy(KEY_QUESTION_ID, true).orderBy(KEY_ID, true);
            rejectedVisitAnswers = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return rejectedVisitAnswers;
    }

    /**
     * Answers given for the visit with this id, in question order.
     */
    public static List<RejectedVisitAnswers> getAllRejectedAnswersByDateID(int visitId) {
        List<RejectedVisitAnswers> rejectedVisitAnswers = new ArrayList<>();
        try {
            QueryBuilder<RejectedVisitAnswers, String> queryBuilder = MainApplication.rejectedVisitAnswersDao.queryBuilder();
            // The booking is not part of this filter: any row with this visit_id and is_base false
            // is returned, whichever booking it belongs to.
            queryBuilder.where().eq(KEY_VISIT_ID, visitId).and().eq(KEY_IS_BASE, false);
            queryBuilder.orderBy(KEY_QUESTION_ID, true).orderBy(KEY_ID, true);
            rejectedVisitAnswers = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return rejectedVisitAnswers;
    }

    /**
     * Removes every visit answer of the booking.
     */
    public static void delete(int bookingId) {
        try {
            // Catches any Exception, not only SQLException, and reports it to Crashlytics as well
            // as printing it; nothing tells the caller whether rows were removed.
            DeleteBuilder<RejectedVisitAnswers, String> deleteBuilder = MainApplication.rejectedVisitAnswersDao.deleteBuilder();
            deleteBuilder.where().eq(KEY_BOOKING_ID, bookingId);
            deleteBuilder.delete();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }
}
