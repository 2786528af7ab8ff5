package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A photo attached to an answer of an update question, read from the answer's
 * "answer_attachment" array or from the reply of an answer photo upload. Photos picked on the
 * device stay unsaved in the question's list until they are uploaded.
 */
@DatabaseTable(tableName = "answerAttachment")
public class AnswerAttachment implements Serializable {
    public static final String KEY_ID = "_id";
    public static final String KEY_ANSWER_ID = "answer_id";
    public static final String KEY_COMPRESSED_FILE = "compressed_file";
    public static final String KEY_UPLOADED = "uploaded";
    private static final String JSON_ID = "attachment_id";

    @SerializedName(JSON_ID)
    @DatabaseField(columnName = KEY_ID, id = true)
    private Integer id;

    @SerializedName(KEY_ANSWER_ID)
    @DatabaseField(columnName = KEY_ANSWER_ID)
    private int answer_id;

    /**
     * A link relative to the site once uploaded, a file path before.
     */
    @SerializedName(KEY_COMPRESSED_FILE)
    @DatabaseField(columnName = KEY_COMPRESSED_FILE)
    private String compressed_file;

    @DatabaseField(columnName = KEY_UPLOADED)
    private boolean uploaded;

    public AnswerAttachment() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getAnswer_id() {
        return answer_id;
    }

    public void setAnswer_id(int answer_id) {
        this.answer_id = answer_id;
    }

    public String getCompressed_file() {
        return compressed_file;
    }

    public void setCompressed_file(String compressed_file) {
        this.compressed_file = compressed_file;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public void save() {
        try {
            MainApplication.answerAttachmentDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The stored attachments of one answer; an empty list when there are none or the query fails.
     */
    public static List<AnswerAttachment> getAnswerAttachment(int answerId) {
        List<AnswerAttachment> answerAttachments = new ArrayList<>();
        try {
            QueryBuilder<AnswerAttachment, String> queryBuilder = MainApplication.answerAttachmentDao.queryBuilder();
            queryBuilder.where().eq(KEY_ANSWER_ID, answerId);
            answerAttachments = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return answerAttachments;
    }
}
