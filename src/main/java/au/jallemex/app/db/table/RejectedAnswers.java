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
 * Answers to the RejectQuestions given when a booking is declined. A text question keeps the
 * text in answers; a multiple question keeps one row per chosen option, with the option id in
 * answers and the free text of an "other" option in others. Gson fills the rows of a booking's
 * "rejectedQuestions" array with the keys the app posts to answer-reject-questions.
 */
@DatabaseTable(tableName = "rejectedAnswers")
public class RejectedAnswers implements Serializable {
    public static final String KEY_ID = "_id";
    public static final String KEY_BOOKING_ID = "booking_id";
    public static final String KEY_LOCAL_BOOKING_ID = "local_booking_id";
    public static final String KEY_QUESTION_ID = "question_id";
    public static final String KEY_ANSWERS = "answers";
    public static final String KEY_OTHERS = "others";
    public static final String KEY_USER_ID = "user_id";
    private static final String JSON_BOOKING_ID = "booking_id";
    private static final String JSON_QUESTION_ID = "question_id";
    private static final String JSON_ANSWERS = "answer";
    private static final String JSON_OTHERS = "comment";
    private static final String JSON_USER_ID = "user_id";

    @DatabaseField(columnName = KEY_ID, generatedId = true)
    private Integer id;

    /**
     * The foreign column every booking query and delete(int) filters on; Booking.save and the
     * decline dialog point it at the booking before saving.
     */
    @DatabaseField(columnName = KEY_BOOKING_ID, foreign = true, foreignAutoRefresh = true)
    private Booking booking;

    /**
     * Plain copy of the booking id, the number the server sends as booking_id.
     */
    @SerializedName(JSON_BOOKING_ID)
    @DatabaseField(columnName = KEY_LOCAL_BOOKING_ID)
    private int booking_id;

    @SerializedName(JSON_QUESTION_ID)
    @DatabaseField(columnName = KEY_QUESTION_ID)
    private int question_id;

    @SerializedName(JSON_ANSWERS)
    @DatabaseField(columnName = KEY_ANSWERS)
    private String answers;

    @SerializedName(JSON_OTHERS)
    @DatabaseField(columnName = KEY_OTHERS)
    private String others;

    @SerializedName(JSON_USER_ID)
    @DatabaseField(columnName = KEY_USER_ID)
    private int user_id;

    public RejectedAnswers() {
    }

    public Booking getBooking() {
        return booking;
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }

    public int getBooking_id() {
        return booking_id;
    }

    public void setBooking_id(int booking_id) {
        this.booking_id = booking_id;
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

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    /**
     * Always inserts a new row and gives this object the new id. The decline dialog saves the same
     * object once per chosen option, changing the answer in between, so each call must add a row
     * rather than overwrite the previous one.
     */
    public void save() {
        try {
            MainApplication.rejectedAnswersDao.create(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every answer stored for the booking in question order; an empty list when the query fails.
     */
    public static List<RejectedAnswers> getAllRejectedAnswersByBookingID(int bookingId) {
        List<RejectedAnswers> rejectedAnswers = new ArrayList<>();
        try {
            QueryBuilder<RejectedAnswers, String> queryBuilder = MainApplication.rejectedAnswersDao.queryBuilder();
            queryBuilder.where().eq(KEY_BOOKING_ID, bookingId);
            queryBuilder.orderBy(KEY_QUESTION_ID, true).orderBy(KEY_ID, true);
            rejectedAnswers = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return rejectedAnswers;
    }

    /**
     * The answers of the booking to one question.
     */
    public static List<RejectedAnswers> getRejectedAnswersByBookingID(int bookingId, int questionId) {
        List<RejectedAnswers> rejectedAnswers = new ArrayList<>();
        try {
            QueryBuilder<RejectedAnswers, String> queryBuilder = MainApplication.rejectedAnswersDao.queryBuilder();
            queryBuilder.where().eq(KEY_BOOKING_ID, bookingId).and().eq(KEY_QUESTION_ID, questionId);
            rejectedAnswers = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return rejectedAnswers;
    }

    /**
     * The answer of the booking to one question that chose this option; empty when the option was
     * not chosen.
     */
    public static List<RejectedAnswers> getRejectedAnswersByBookingID(int bookingId, int questionId, int optionId) {
        List<RejectedAnswers> rejectedAnswers = new ArrayList<>();
        try {
            QueryBuilder<RejectedAnswers, String> queryBuilder = MainApplication.rejectedAnswersDao.queryBuilder();
            queryBuilder.where().eq(KEY_BOOKING_ID, bookingId).and().eq(KEY_QUESTION_ID, questionId)
                    .and().eq(KEY_ANSWERS, String.valueOf(optionId));
            rejectedAnswers = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return rejectedAnswers;
    }

    /**
     * Removes every answer of the booking.
     */
    public static void delete(int bookingId) {
        try {
            DeleteBuilder<RejectedAnswers, String> deleteBuilder = MainApplication.rejectedAnswersDao.deleteBuilder();
            deleteBuilder.where().eq(KEY_BOOKING_ID, bookingId);
            deleteBuilder.delete();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }
}
