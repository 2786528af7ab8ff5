/*
 * Maps one booking-update question between server JSON (through Gson annotations), a local ORMLite
 * table and Android parcels. The static helpers are the storage path: saveUpdateBookingQuestions
 * flattens each question's status list into a text column and writes the question before its
 * options, and the query helpers read rows back. getQuestionsByStatusesId filters the full table
 * in memory by parsing that text column. The Parcel constructor must read fields in exactly the
 * order writeToParcel writes them. The lazy getters for question type and photo requirement
 * replace a null field with a default the first time they are called.
 */
package au.jallemex.app.db.table;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;

@DatabaseTable(tableName = "updateBookingQuestions")
public class UpdateBookingQuestions implements Serializable, Parcelable {
    /**
     * Static column names, used both in the table annotations and in static queries such as
     * getQuestionById.
     */
    public static final String KEY_UPDATE_BOOKING_QUESTION_ID = "_id";
    public static final String KEY_UPDATE_BOOKING_QUESTION_FORM_ID = "form_id";
    public static final String KEY_UPDATE_BOOKING_QUESTION_TEXT = "question_text";
    public static final String KEY_UPDATE_BOOKING_QUESTION_TYPE = "attribute_type";
    public static final String KEY_UPDATE_BOOKING_QUESTION_STATUSES = "statuses";
    public static final String KEY_UPDATE_BOOKING_QUESTION_MANDATORY = "mandatory";
    public static final String KEY_UPDATE_BOOKING_QUESTION_IS_NEW = "is_new";
    public static final String KEY_UPDATE_BOOKING_QUESTION_REQUIRE_PHOTOS = "require_answer_photo";
    public static final String KEY_UPDATE_BOOKING_QUESTION_SHOW_ANSWER_PHOTO = "show_answer_photo";

    /**
     * These are instance fields, but each is final and set from a string literal, so it is a
     * compile-time constant and can still be used inside the SerializedName annotations below.
     */
    public final String JSON_UPDATE_BOOKING_QUESTION_ID = "update_booking_question_id";
    public final String JSON_UPDATE_BOOKING_QUESTION_TEXT = "question_text";
    public final String JSON_UPDATE_BOOKING_QUESTION_TYPE = "attribute_type";
    public final String JSON_UPDATE_BOOKING_QUESTION_STATUSES = "statuses";
    public final String JSON_UPDATE_BOOKING_QUESTION_OPTIONS = "options";
    public final String JSON_UPDATE_BOOKING_QUESTION_MANDATORY = "mandatory";
    public final String JSON_UPDATE_BOOKING_QUESTION_IS_NEW = "is_new";
    public final String JSON_UPDATE_BOOKING_QUESTION_REQUIRE_PHOTOS = "require_answer_photo";
    public final String JSON_UPDATE_BOOKING_QUESTION_SHOW_ANSWER_PHOTO = "show_answer_photo";

    /**
     * Primary key; createOrUpdate uses it to choose between inserting and updating a row.
     */
    @DatabaseField(columnName = KEY_UPDATE_BOOKING_QUESTION_ID, id = true)
    @SerializedName(JSON_UPDATE_BOOKING_QUESTION_ID)
    private Integer id;

    @DatabaseField(columnName = KEY_UPDATE_BOOKING_QUESTION_TEXT)
    @SerializedName(JSON_UPDATE_BOOKING_QUESTION_TEXT)
    private String question_text;

    /**
     * Gson matches enum constants by name, so a JSON value with no matching constant leaves this
     * null; getQuestion_type then turns that into unknown.
     */
    @DatabaseField(columnName = KEY_UPDATE_BOOKING_QUESTION_TYPE)
    @SerializedName(JSON_UPDATE_BOOKING_QUESTION_TYPE)
    private QuestionType question_type;

    /**
     * The options are read from JSON here, but they are stored in their own table and linked back
     * through UpdateBookingOptions.setUpdateBookingQuestions. Because eager is false, a loaded
     * question fetches its options only when the collection is used.
     */
    @SerializedName(JSON_UPDATE_BOOKING_QUESTION_OPTIONS)
    @ForeignCollectionField(eager = false)
    private Collection<UpdateBookingOptions> options;

    /**
     * Filled from the database, not from JSON; foreignAutoRefresh loads the whole form row
     * whenever a question is queried.
     */
    @DatabaseField(columnName = KEY_UPDATE_BOOKING_QUESTION_FORM_ID, foreign = true, foreignAutoRefresh = true)
    private QuestionForms questionForms;

    private String mFormTitle;

    /**
     * JSON-array text of the status ids, for example "[3,7]", built by saveUpdateBookingQuestions
     * and parsed by getQuestionsByStatusesId.
     */
    @DatabaseField(columnName = KEY_UPDATE_BOOKING_QUESTION_STATUSES)
    private String key_statuses;

    /**
     * This has no column, so it lives only in memory. Gson can fill it from the JSON key of the
     * same name, and it is not set again when a row is read back.
     */
    private ArrayList<Integer> statuses;

    @DatabaseField(columnName = KEY_UPDATE_BOOKING_QUESTION_MANDATORY)
    @SerializedName(JSON_UPDATE_BOOKING_QUESTION_MANDATORY)
    @JsonAdapter(NumberToBooleanAdapter.class)
    private Boolean mandatory;

    @DatabaseField(columnName = KEY_UPDATE_BOOKING_QUESTION_REQUIRE_PHOTOS)
    @SerializedName(JSON_UPDATE_BOOKING_QUESTION_REQUIRE_PHOTOS)
    @JsonAdapter(NumberToBooleanAdapter.class)
    private Boolean require_photos;

    @DatabaseField(columnName = KEY_UPDATE_BOOKING_QUESTION_SHOW_ANSWER_PHOTO)
    @SerializedName(JSON_UPDATE_BOOKING_QUESTION_SHOW_ANSWER_PHOTO)
    @JsonAdapter(NumberToBooleanAdapter.class)
    private Boolean show_answer_photo;

    @DatabaseField(columnName = KEY_UPDATE_BOOKING_QUESTION_IS_NEW)
    @SerializedName(JSON_UPDATE_BOOKING_QUESTION_IS_NEW)
    @JsonAdapter(NumberToBooleanAdapter.class)
    private Boolean is_new;

    /**
     * Not stored in the table; the constructors start it as an empty list so callers can add to it
     * at once.
     */
    private ArrayList<AnswerAttachment> answer_attachment;

    public UpdateBookingQuestions() {
        answer_attachment = new ArrayList<>();
    }

    public ArrayList<AnswerAttachment> getAnswer_attachment() {
        return answer_attachment;
    }

    public void setAnswer_attachment(ArrayList<AnswerAttachment> answer_attachment) {
        this.answer_attachment = answer_attachment;
    }

    public String getmFormTitle() {
        return mFormTitle;
    }

    public void setmFormTitle(String mFormTitle) {
        this.mFormTitle = mFormTitle;
    }

    public Boolean getShow_answer_photo() {
        return show_answer_photo;
    }

    public void setShow_answer_photo(Boolean show_answer_photo) {
        this.show_answer_photo = show_answer_photo;
    }

    public Boolean getRequire_photos() {
        // A missing JSON key or a null column becomes false, and the field itself is changed, so a
        // later save writes false.
        if (require_photos == null) {
            require_photos = false;
        }
        return require_photos;
    }

    public void setRequire_photos(Boolean require_photos) {
        this.require_photos = require_photos;
    }

    public Boolean getMandatory() {
        return mandatory;
    }

    public void setMandatory(Boolean mandatory) {
        this.mandatory = mandatory;
    }

    public QuestionForms getQuestionForms() {
        return questionForms;
    }

    public void setQuestionForms(QuestionForms questionForms) {
        this.questionForms = questionForms;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getQuestion_text() {
        return question_text;
    }

    public void setQuestion_text(String question_text) {
        this.question_text = question_text;
    }

    public QuestionType getQuestion_type() {
        // This writes the default into the field, so a question saved after this call stores
        // unknown instead of null.
        if (question_type == null) {
            question_type = QuestionType.unknown;
        }
        return question_type;
    }

    public void setQuestion_type(QuestionType question_type) {
        this.question_type = question_type;
    }

    public ArrayList<Integer> getStatuses() {
        return statuses;
    }

    public void setStatuses(ArrayList<Integer> statuses) {
        this.statuses = statuses;
    }

    public String getKey_statuses() {
        return key_statuses;
    }

    public void setKey_statuses(String key_statuses) {
        this.key_statuses = key_statuses;
    }

    public Boolean getIs_new() {
        return is_new;
    }

    public void setIs_new(Boolean is_new) {
        this.is_new = is_new;
    }

    public Collection<UpdateBookingOptions> getOptions() {
        return options;
    }

    public void setOptions(Collection<UpdateBookingOptions> options) {
        this.options = options;
    }

    /**
     * Each question must have a non-null statuses list, because the loop calls size on it without
     * a check; an empty list is stored as "[]". The question is saved before its options so that
     * each option's foreign key points to a stored row. An SQLException on one question is
     * printed, and the loop goes on with the next question.
     */
    public static void saveUpdateBookingQuestions(ArrayList<UpdateBookingQuestions> updateBookingQuestions) {
        for (UpdateBookingQuestions question : updateBookingQuestions) {
            JSONArray statuses = new JSONArray();
            for (int i = 0; i < question.getStatuses().size(); i++) {
                statuses.put(question.getStatuses().get(i));
            }
            question.setKey_statuses(statuses.toString());
            try {
                MainApplication.updateBookingQuestionsDao.createOrUpdate(question);
                if (question.getOptions() != null && question.getOptions().size() > 0) {
                    for (UpdateBookingOptions option : question.getOptions()) {
                        option.setUpdateBookingQuestions(question);
                        MainApplication.updateBookingOptionsDao.createOrUpdate(option);
                    }
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns every stored question, or null if the query throws an SQLException.
     */
    public static List<UpdateBookingQuestions> getAllQuestions() {
        List<UpdateBookingQuestions> questions;
        try {
            questions = new ArrayList<UpdateBookingQuestions>();
            QueryBuilder<UpdateBookingQuestions, String> updateBookingQuestionsQueryBuilder = MainApplication.updateBookingQuestionsDao.queryBuilder();
            Log.i("ssssssss", updateBookingQuestionsQueryBuilder.prepareStatementString());

            questions.clear();
            return updateBookingQuestionsQueryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Example: key_statuses "[3,7]" loses its brackets to become "3,7", then splits into "3" and
     * "7", so a call with "7" adds that question. The comparison is a case-insensitive string
     * match with no trimming. A row whose text is "[]" is skipped. An id listed twice adds the
     * same question twice. If the table query fails, the result is empty.
     */
    public static ArrayList<UpdateBookingQuestions> getQuestionsByStatusesId(String statuses_id) {
        ArrayList<UpdateBookingQuestions> questions = new ArrayList<>();

        List<UpdateBookingQuestions> updateBookingQuestions = getAllQuestions();
        if (updateBookingQuestions != null) {
            if (!updateBookingQuestions.isEmpty()) {
                for (int i = 0; i < updateBookingQuestions.size(); i++) {
                    String statusesId = updateBookingQuestions.get(i).getKey_statuses();
                    statusesId = statusesId.replace("[", "").replace("]", "");

                    if (!statusesId.trim().isEmpty()) {
                        List<String> statusIds = new ArrayList<>(Arrays.asList(statusesId.split(",")));
                        if (!statusIds.isEmpty()) {
                            for (int j = 0; j < statusIds.size(); j++) {
                                String status = statusIds.get(j);
                                if (status.equalsIgnoreCase(statuses_id)) {
                                    questions.add(updateBookingQuestions.get(i));
                                }
                            }
                        }
                    }
                }
            }
        }

        return questions;
    }

    /**
     * queryForFirst returns null when no row has this id. If the query throws, the blank instance
     * made first is returned instead.
     */
    public static UpdateBookingQuestions getQuestionById(int id) {
        UpdateBookingQuestions question = new UpdateBookingQuestions();
        try {
            QueryBuilder<UpdateBookingQuestions, String> updateBookingQuestionsDaoQueryBuilder = MainApplication.updateBookingQuestionsDao.queryBuilder();
            updateBookingQuestionsDaoQueryBuilder.where().eq(KEY_UPDATE_BOOKING_QUESTION_ID, id);
            question = updateBookingQuestionsDaoQueryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return question;
    }

    public static final Creator<UpdateBookingQuestions> CREATOR = new Creator<UpdateBookingQuestions>() {
        @Override
        public UpdateBookingQuestions createFromParcel(Parcel in) {
            return new UpdateBookingQuestions(in);
        }

        @Override
        public UpdateBookingQuestions[] newArray(int size) {
            return new UpdateBookingQuestions[size];
        }
    };

    /**
     * Reads in the same order as writeToParcel: id, form, text, type ordinal, statuses, status
     * text, then options. A type of -1 stands for null; any other value is an index into
     * QuestionType.values().
     */
    protected UpdateBookingQuestions(Parcel in) {
        this.answer_attachment = new ArrayList<>();
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.questionForms = (QuestionForms) in.readSerializable();
        this.question_text = in.readString();
        int tmpQuestion_type = in.readInt();
        this.question_type = tmpQuestion_type == -1 ? null : QuestionType.values()[tmpQuestion_type];
        this.statuses = new ArrayList<>();
        in.readList(this.statuses, Integer.class.getClassLoader());
        this.key_statuses = in.readString();
        // The options always come back as an ArrayList and are not linked to the database.
        ArrayList<UpdateBookingOptions> options = new ArrayList<>();
        in.readList(options, RejectedAnswers.class.getClassLoader());
        this.options = options;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeSerializable(questionForms);
        dest.writeString(question_text);
        // The ordinal depends on the order of the constants in QuestionType, which the Parcel
        // constructor reads back through values().
        dest.writeInt(question_type == null ? -1 : question_type.ordinal());
        dest.writeList(statuses);
        dest.writeString(key_statuses);

        // The stored collection may be an ORMLite lazy collection or null, so it is copied into a
        // plain list. A null collection is written as an empty list.
        ArrayList<UpdateBookingOptions> options = new ArrayList<>();
        if (this.options != null) {
            options.addAll(this.options);
        }
        dest.writeList(options);
    }

    /**
     * The server's attribute_type values map to these constant names through Gson, and ORMLite
     * stores enums by name by default. Renaming a constant therefore changes how JSON and existing
     * rows are read.
     */
    public enum QuestionType {
        textView,
        text_input,
        long_text,
        dropdown,
        checkbox,
        date,
        time,
        set,
        multiselect,
        Enum,
        unknown
    }
}
