package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The choices of a multiple RejectQuestions question, linked to it by question_id. An answer
 * stores the chosen option ids as text.
 */
@DatabaseTable(tableName = "rejectedOptions")
public class RejectedOptions {
    public static final String KEY_ID = "_id";
    public static final String KEY_OPTION = "option";
    public static final String KEY_QUESTION_ID = "question_id";
    private static final String JSON_ID = "id";
    private static final String JSON_OPTION = "option";
    private static final String JSON_QUESTION_ID = "question_id";

    @SerializedName(JSON_ID)
    @DatabaseField(columnName = KEY_ID, id = true)
    private Integer id;

    @SerializedName(JSON_OPTION)
    @DatabaseField(columnName = KEY_OPTION)
    private String option;

    @SerializedName(JSON_QUESTION_ID)
    @DatabaseField(columnName = KEY_QUESTION_ID)
    private int question_id;

    public RejectedOptions() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public int getQuestion_id() {
        return question_id;
    }

    public void setQuestion_id(int question_id) {
        this.question_id = question_id;
    }

    public void save() {
        try {
            MainApplication.rejectedOptionsDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The options of one question in id order; an empty list when the query fails.
     */
    public static List<RejectedOptions> getRejectedOptions(int questionId) {
        List<RejectedOptions> rejectedOptions = new ArrayList<>();
        try {
            QueryBuilder<RejectedOptions, String> queryBuilder = MainApplication.rejectedOptionsDao.queryBuilder();
            queryBuilder.where().eq(KEY_QUESTION_ID, questionId);
            queryBuilder.orderBy(KEY_ID, true);
            rejectedOptions = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return rejectedOptions;
    }

    /**
     * Turns stored option ids into option text. The ids may be one id or a comma separated list,
     * for example "3,7" gives "Too far, Other". Ids that are not stored are skipped, and null is
     * returned when none is found.
     */
    public static String getListRejectedOptionsByOptionsID(String optionIds) {
        if (optionIds == null)
            return null;
        StringBuilder options = new StringBuilder();
        for (String optionId : optionIds.split(",")) {
            try {
                RejectedOptions rejectedOption = MainApplication.rejectedOptionsDao.queryBuilder().where().eq(KEY_ID, Integer.parseInt(optionId.trim())).queryForFirst();
                if (rejectedOption != null) {
                    if (options.length() > 0)
                        options.append(", ");
                    options.append(rejectedOption.getOption());
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return options.length() > 0 ? options.toString() : null;
    }
}
