package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The questions a field worker answers when declining a booking or a visit. A multiple question
 * takes its choices from RejectedOptions rows with the same question id; a text question takes
 * free text.
 */
@DatabaseTable(tableName = "rejectQuestions")
public class RejectQuestions {
    public static final String KEY_ID = "_id";
    public static final String KEY_QUESTION_TEXT = "question_text";
    public static final String KEY_QUESTION_TYPE = "question_type";
    private static final String JSON_ID = "id";
    private static final String JSON_QUESTION_TEXT = "question_text";
    private static final String JSON_QUESTION_TYPE = "question_type";
    private static final String JSON_OPTIONS = "options";

    public enum RejectQuestionsType {
        text, multiple, star
    }

    @SerializedName(JSON_ID)
    @DatabaseField(columnName = KEY_ID, id = true)
    private Integer id;

    @SerializedName(JSON_QUESTION_TEXT)
    @DatabaseField(columnName = KEY_QUESTION_TEXT)
    private String question_text;

    /**
     * A type name Gson does not know reads as null, and the callers then skip the question's
     * answers.
     */
    @SerializedName(JSON_QUESTION_TYPE)
    @DatabaseField(columnName = KEY_QUESTION_TYPE, dataType = DataType.ENUM_STRING)
    private RejectQuestionsType question_type;

    @SerializedName(JSON_OPTIONS)
    private ArrayList<RejectedOptions> options;

    public RejectQuestions() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getQuestion_text() {
        return question_text;
    }

    public void setQuestion_text(String question_text) {
        this.question_text = question_text;
    }

    public RejectQuestionsType getQuestion_type() {
        return question_type;
    }

    public void setQuestion_type(RejectQuestionsType question_type) {
        this.question_type = question_type;
    }

    public ArrayList<RejectedOptions> getOptions() {
        return options;
    }

    public void save() {
        try {
            MainApplication.rejectQuestionsDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every question in id order; an empty list when the query fails.
     */
    public static List<RejectQuestions> getRejectQuestionsList() {
        List<RejectQuestions> rejectQuestions = new ArrayList<>();
        try {
            QueryBuilder<RejectQuestions, String> queryBuilder = MainApplication.rejectQuestionsDao.queryBuilder();
            queryBuilder.orderBy(KEY_ID, true);
            rejectQuestions = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return rejectQuestions;
    }

    private static RejectQuestions getByID(int questionId) {
        try {
            return MainApplication.rejectQuestionsDao.queryBuilder().where().eq(KEY_ID, questionId).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The type of the question with this id, or null when the question is not stored.
     */
    public static RejectQuestionsType getRejectedQuestionsTypeByQuestionsID(int questionId) {
        RejectQuestions rejectQuestions = getByID(questionId);
        return rejectQuestions != null ? rejectQuestions.getQuestion_type() : null;
    }

    /**
     * The text of the question with this id, or null when the question is not stored.
     */
    public static String getListRejectedQuestionsByQuestionsID(int questionId) {
        RejectQuestions rejectQuestions = getByID(questionId);
        return rejectQuestions != null ? rejectQuestions.getQuestion_text() : null;
    }
}
