/*
 * Holds one answer to a booking-update form question. Gson fills it from server JSON, and ORMLite
 * stores it in the updateBookingAnswer table with a foreign key to its Booking. Static helpers use
 * MainApplication.updateBookingAnswerDao to delete a booking's answers, list the distinct forms a
 * booking has answers for, and fetch answers by form, by booking, or by booking and question.
 * Query helpers print SQL errors and return an empty list or null rather than throwing. The class
 * also acts as a CharSequence whose text is answer_text_names.
 */
package au.jallemex.app.db.table;

import android.util.Log;

import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "updateBookingAnswer")
public class UpdateBookingAnswer implements CharSequence, Serializable {

    public final String KEY_ID = "_id";
    /**
     * These are compile-time constant strings, so the SerializedName annotations below can use
     * them even though they are instance fields.
     */
    private final String JSON_ID = "id";
    private final String JSON_QUESTION_ID = "update_booking_question_id";
    private final String JSON_FORM_ID = "form_id";
    private final String JSON_FORM_NAME = "form_name";
    private final String JSON_DISPLAY_NAME = "display_name";
    private final String JSON_QUESTION_TYPE = "question_type";
    private final String JSON_ANSWER_TEXT_NAMES = "answer_text_names";
    private final String JSON_ANSWER_ATTACHMENT = "answer_attachment";
    private final String JSON_QUESTION_TEXT = "question_text";
    private final String JSON_ANSWER_TEXT = "answer_text";


    /**
     * Column names used by the static query helpers; they must match the columnName values in the
     * annotations below.
     */
    public static final String KEY_QUESTION_ID = "question_id";
    public static final String KEY_FORM_ID = "form_id";
    public static final String KEY_FORM_NAME = "form_name";
    public static final String KEY_DISPLAY_NAME = "display_name";
    public static final String KEY_QUESTION_TYPE = "question_type";
    public static final String KEY_ANSWERS = "answer";
    private static final String KEY_QUESTION_TEXT = "question_text";
    private static final String KEY_ANSWER_TEXT = "answer_text";
    public static final String KEY_BOOKING_ID = "booking_id";
    public static final String KEY_ANSWER_TEXT_NAMES = "answer_text_names";
    /**
     * Primary key taken from the JSON id, so save updates an existing row with the same id instead
     * of adding a second one.
     */
    @DatabaseField(columnName = "_id", id = true)
    @SerializedName("id")
    private Integer id;
    @SerializedName(JSON_QUESTION_ID)
    @DatabaseField(columnName = "question_id")
    private int question_id;
    @SerializedName(JSON_FORM_ID)
    @DatabaseField(columnName = "form_id")
    private int form_id;
    @SerializedName(JSON_FORM_NAME)
    @DatabaseField(columnName = "form_name")
    private String form_name;
    @SerializedName(JSON_DISPLAY_NAME)
    @DatabaseField(columnName = "display_name")
    private String display_name;
    /**
     * Stored by ORMLite using the enum constant name; Gson uses a constant's SerializedName value
     * where one is given.
     */
    @SerializedName(JSON_QUESTION_TYPE)
    @DatabaseField(columnName = "question_type")
    private QuestionType question_type;
    @SerializedName(JSON_ANSWER_TEXT_NAMES)
    @DatabaseField(columnName = "answer_text_names")
    private String answer_text_names;
    /**
     * JSON only: attachments have no column, so answers loaded from the database leave this null.
     */
    @SerializedName(JSON_ANSWER_ATTACHMENT)
    private ArrayList<AnswerAttachment> answer_attachment;
    /**
     * Has a column but no SerializedName annotation, unlike the other stored fields.
     */
    @DatabaseField(columnName = "answer")
    private String answers;
    @SerializedName(JSON_QUESTION_TEXT)
    @DatabaseField(columnName = "question_text")
    private String mQuestion_text;
    @SerializedName(JSON_ANSWER_TEXT)
    @DatabaseField(columnName = "answer_text")
    private String answer_text;

    /**
     * Only the Booking's id is stored in booking_id; foreignAutoRefresh makes ORMLite load the
     * full Booking when an answer is read.
     */
    @DatabaseField(columnName = "booking_id", foreign = true, foreignAutoRefresh = true)
    private Booking booking;

    public UpdateBookingAnswer() {
    }

    public String getAnswer_text() {
        return answer_text;
    }

    public void setAnswer_text(String answer_text) {
        this.answer_text = answer_text;
    }

    public String getmQuestion_text() {
        return mQuestion_text;
    }

    public void setmQuestion_text(String mQuestion_text) {
        this.mQuestion_text = mQuestion_text;
    }

    public ArrayList<AnswerAttachment> getAnswer_attachment() {
        return answer_attachment;
    }

    public void setAnswer_attachment(ArrayList<AnswerAttachment> answer_attachment) {
        this.answer_attachment = answer_attachment;
    }

    public String getAnswer_text_names() {
        return answer_text_names;
    }

    public void setAnswer_text_names(String answer_text_names) {
        this.answer_text_names = answer_text_names;
    }

    public int getForm_id() {
        return form_id;
    }

    public void setForm_id(int form_id) {
        this.form_id = form_id;
    }

    public String getForm_name() {
        return form_name;
    }

    public void setForm_name(String form_name) {
        this.form_name = form_name;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    public QuestionType getQuestion_type() {
        return question_type;
    }

    public void setQuestion_type(QuestionType question_type) {
        this.question_type = question_type;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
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

    public Booking getBooking() {
        return booking;
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }

    /**
     * CharSequence methods delegate to answer_text_names, which must be non-null or length and
     * charAt throw NullPointerException.
     */
    @Override
    public int length() {
        return answer_text_names.length();
    }

    @Override
    public char charAt(int index) {
        return answer_text_names.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return answer_text_names.subSequence(start, end);
    }

    /**
     * Returns answer_text_names, which may be null.
     */
    @Override
    public String toString() {
        return answer_text_names;
    }


    /**
     * _boolean carries an underscore because boolean is a Java keyword and cannot name a constant.
     */
    public enum QuestionType {
        multiple,
        text,
        date,
        @SerializedName("boolean")
        _boolean
    }

    /**
     * Removes every answer whose booking_id equals the given id.
     */
    public static void delete(int bookingId) {
        try {
            DeleteBuilder<UpdateBookingAnswer, String> deleteBuilder =
                    MainApplication.updateBookingAnswerDao.deleteBuilder();
            deleteBuilder.where().eq(KEY_BOOKING_ID, bookingId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * createOrUpdate is keyed on id; with a null id it inserts a new row.
     */
    public void save() {
        try {
            MainApplication.updateBookingAnswerDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns each form id that has at least one answer for the booking, once each because of
     * DISTINCT, with the booking id bound to the ? placeholder. Raw results are strings and are
     * parsed back to int. An SQL error returns the ids collected so far.
     */
    public static List<Integer> getFormIdList(String bookingID) {
        List<Integer> ls = new ArrayList<>();
        try {
            String query = "SELECT DISTINCT form_id from updateBookingAnswer WHERE booking_id=?";
            GenericRawResults<String[]> rawResults =
                    MainApplication.updateBookingAnswerDao.queryRaw(query, String.valueOf(bookingID));
            List<String[]> results = rawResults.getResults();
            for (String[] c : results) {
                ls.add(Integer.parseInt(c[0]));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ls;
    }

    /**
     * Answers of one form within one booking; empty list on error.
     */
    public static List<UpdateBookingAnswer> getAnswersByFormId(int formId, String bookingID) {
        List<UpdateBookingAnswer> list = new ArrayList<>();
        try {
            QueryBuilder<UpdateBookingAnswer, String> queryBuilder =
                    MainApplication.updateBookingAnswerDao.queryBuilder();
            queryBuilder.where().eq(KEY_FORM_ID, formId).and().eq(KEY_BOOKING_ID, bookingID);
            Log.i("ssssssss", queryBuilder.prepareStatementString());
            list = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * All answers of a booking across all of its forms; empty list on error.
     */
    public static List<UpdateBookingAnswer> getAnswersByBookingId(String bookingID) {
        List<UpdateBookingAnswer> list = new ArrayList<>();
        try {
            QueryBuilder<UpdateBookingAnswer, String> queryBuilder =
                    MainApplication.updateBookingAnswerDao.queryBuilder();
            queryBuilder.where().eq(KEY_BOOKING_ID, bookingID);
            Log.i("ssssssss", queryBuilder.prepareStatementString());
            list = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns the first answer for the booking and question pair, or null when none matches or the
     * query fails.
     */
    public static UpdateBookingAnswer getAnswersByBookingIdAndQuestionsId(String bookingID, int questionID) {
        UpdateBookingAnswer list = null;
        try {
            QueryBuilder<UpdateBookingAnswer, String> queryBuilder =
                    MainApplication.updateBookingAnswerDao.queryBuilder();
            queryBuilder.where().eq(KEY_BOOKING_ID, bookingID).and().eq(KEY_QUESTION_ID, questionID);
            Log.i("ssssssss", queryBuilder.prepareStatementString());
            list = queryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }
}
