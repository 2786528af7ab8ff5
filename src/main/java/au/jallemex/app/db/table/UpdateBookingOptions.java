/*
 * Maps one answer option of a booking question between the server's JSON and a local table. Gson
 * fills the id, the option text and question_id from the JSON. The foreign link to the question
 * row is not in the JSON, so it has to be set through setUpdateBookingQuestions before the option
 * is saved; ORMLite then stores that question's id in the column.
 */
package au.jallemex.app.db.table;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A choice of a dropdown or multiple UpdateBookingQuestions question, read from the question's
 * "options" array. An answer stores the chosen option ids.
 */
@DatabaseTable(tableName = "updateBookingOptions")
public class UpdateBookingOptions implements Serializable {
    public static final String KEY_ID = "_id";
    public static final String KEY_UPDATE_BOOKING_QUESTION_ID = "update_booking_question_id";
    public static final String KEY_OPTION = "option";
    public static final String KEY_QUESTION_ID = "question_id";
    private static final String JSON_ID = "id";

    /**
     * The server's id is the row key rather than a generated one, so one option id always maps to
     * one row.
     */
    @SerializedName(JSON_ID)
    @DatabaseField(columnName = KEY_ID, id = true)
    private Integer id;

    /**
     * The question; UpdateBookingQuestions.saveUpdateBookingQuestions points each option at it
     * before saving.
     */
    @DatabaseField(columnName = KEY_UPDATE_BOOKING_QUESTION_ID, foreign = true)
    private UpdateBookingQuestions updateBookingQuestions;

    @SerializedName(KEY_OPTION)
    @DatabaseField(columnName = KEY_OPTION)
    private String option;

    /**
     * This is boxed, so an option whose JSON has no question_id keeps null instead of 0. It is
     * stored next to the foreign question link.
     */
    @SerializedName(KEY_QUESTION_ID)
    @DatabaseField(columnName = KEY_QUESTION_ID)
    private Integer question_id;

    /**
     * ORMLite and Gson both need this no-argument constructor to build instances.
     */
    public UpdateBookingOptions() {
    }

    public Integer getId() {
        return id;
    }

    public String getOption() {
        return option;
    }

    public Integer getQuestion_id() {
        return question_id;
    }

    public UpdateBookingQuestions getUpdateBookingQuestions() {
        return updateBookingQuestions;
    }

    public void setUpdateBookingQuestions(UpdateBookingQuestions updateBookingQuestions) {
        this.updateBookingQuestions = updateBookingQuestions;
    }
}
