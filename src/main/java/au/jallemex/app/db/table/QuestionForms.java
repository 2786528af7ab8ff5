/*
 * Holds update-question forms sent by the server and chooses which of their questions a step
 * shows. The when_to_display, services and statuses lists are each Java-serialized into one
 * column, so they cannot be filtered in SQL; getFilteredQuestions therefore loads every form and
 * tests each in memory through isDisplayedAt, isForServices and isForStatus. For each form that
 * passes it queries UpdateBookingQuestions by form id and appends them, titling only the first.
 * The status name is turned into a status id through BookingStatus before any form is tested.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A form of update questions. when_to_display names the steps that show it ("Check in", "Check
 * out", "Change Status", "Customer satisfaction" or "Always displayed"); services and statuses
 * narrow it to bookings with one of those service ids or status ids, and an empty list does not
 * narrow. Its questions are UpdateBookingQuestions rows linked through form_id.
 */
@DatabaseTable(tableName = "questionForms")
public class QuestionForms implements Serializable {
    public static final String KEY_ID = "_id";
    public static final String KEY_FORM_NAME = "form_name";
    public static final String KEY_WHEN_TO_DISPLAY = "when_to_display";
    public static final String KEY_SERVICES = "services";
    public static final String KEY_STATUSES = "statuses";
    private static final String JSON_ID = "form_id";
    private static final String JSON_QUESTIONS = "questions";
    private static final String ALWAYS_DISPLAYED = "Always displayed";

    /**
     * One entry of the when_to_display list; only the option name is read. It must be Serializable
     * because the whole list is stored with DataType.SERIALIZABLE.
     */
    public static class WhenToDisplay implements Serializable {
        @SerializedName("display_option_name")
        private String display_option_name;

        public String getDisplay_option_name() {
            return display_option_name;
        }
    }

    /**
     * The server's form_id is the primary key, so saving a form with a known id replaces its row.
     */
    @SerializedName(JSON_ID)
    @DatabaseField(columnName = KEY_ID, id = true)
    private Integer id;

    @SerializedName(KEY_FORM_NAME)
    @DatabaseField(columnName = KEY_FORM_NAME)
    private String form_name;

    /**
     * The whole list is serialized into this one column, so filtering on it happens in
     * isDisplayedAt rather than in a query.
     */
    @SerializedName(KEY_WHEN_TO_DISPLAY)
    @DatabaseField(columnName = KEY_WHEN_TO_DISPLAY, dataType = DataType.SERIALIZABLE)
    private ArrayList<WhenToDisplay> when_to_display;

    @SerializedName(KEY_SERVICES)
    @DatabaseField(columnName = KEY_SERVICES, dataType = DataType.SERIALIZABLE)
    private ArrayList<Integer> services;

    @SerializedName(KEY_STATUSES)
    @DatabaseField(columnName = KEY_STATUSES, dataType = DataType.SERIALIZABLE)
    private ArrayList<Integer> statuses;

    /**
     * A lazy foreign collection; getFilteredQuestions does not use it and queries the question DAO
     * directly.
     */
    @SerializedName(JSON_QUESTIONS)
    @ForeignCollectionField(eager = false)
    private Collection<UpdateBookingQuestions> questions;

    public QuestionForms() {
    }

    public Integer getId() {
        return id;
    }

    public String getForm_name() {
        return form_name;
    }

    public ArrayList<WhenToDisplay> getWhen_to_display() {
        return when_to_display;
    }

    public ArrayList<Integer> getServices() {
        return services;
    }

    public ArrayList<Integer> getStatuses() {
        return statuses;
    }

    public Collection<UpdateBookingQuestions> getQuestions() {
        return questions;
    }

    public void save() {
        try {
            MainApplication.questionFormsDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when any option names this step or "Always displayed", ignoring case and surrounding
     * spaces; for example " check IN " matches "Check in". A null list gives false and null names
     * are skipped.
     */
    private boolean isDisplayedAt(String displayOption) {
        if (when_to_display == null)
            return false;
        for (WhenToDisplay whenToDisplay : when_to_display) {
            String name = whenToDisplay.getDisplay_option_name();
            if (name != null && (name.trim().equalsIgnoreCase(displayOption) || name.trim().equalsIgnoreCase(ALWAYS_DISPLAYED)))
                return true;
        }
        return false;
    }

    /**
     * An absent or empty services list fits every booking; otherwise one shared id is enough. For
     * example services [3, 5] and booking services [5, 8] give true, while a null booking list
     * gives false.
     */
    private boolean isForServices(List<Integer> serviceIds) {
        if (services == null || services.isEmpty())
            return true;
        if (serviceIds == null)
            return false;
        for (Integer serviceId : serviceIds) {
            if (services.contains(serviceId))
                return true;
        }
        return false;
    }

    /**
     * Compares each stored id as text with statusId; for example status 4 matches "4". A null
     * statusId matches only when the form lists no statuses.
     */
    private boolean isForStatus(String statusId) {
        if (statuses == null || statuses.isEmpty())
            return true;
        for (Integer status : statuses) {
            if (String.valueOf(status).equals(statusId))
                return true;
        }
        return false;
    }

    /**
     * The questions of the stored forms shown at this step ("Check in", "Check out" or "Change
     * Status") for a booking with this status name and these service ids, form by form. The first
     * question of each form carries the form name as its title. An empty list when no form fits
     * or a query fails.
     */
    public static ArrayList<UpdateBookingQuestions> getFilteredQuestions(String displayOption, String statusName, List<Integer> serviceIds) {
        ArrayList<UpdateBookingQuestions> filteredQuestions = new ArrayList<>();
        try {
            // Looked up once before the loop, since every form is tested against the same status.
            String statusId = BookingStatus.getStatusID(statusName);
            QueryBuilder<QuestionForms, String> formsQueryBuilder = MainApplication.questionFormsDao.queryBuilder();
            // Forms come in ascending id order, so the result groups questions form by form in
            // that order.
            formsQueryBuilder.orderBy(KEY_ID, true);
            for (QuestionForms form : formsQueryBuilder.query()) {
                if (!form.isDisplayedAt(displayOption) || !form.isForServices(serviceIds) || !form.isForStatus(statusId))
                    continue;
                QueryBuilder<UpdateBookingQuestions, String> questionsQueryBuilder = MainApplication.updateBookingQuestionsDao.queryBuilder();
                questionsQueryBuilder.where().eq(UpdateBookingQuestions.KEY_UPDATE_BOOKING_QUESTION_FORM_ID, form.getId());
                questionsQueryBuilder.orderBy(UpdateBookingQuestions.KEY_UPDATE_BOOKING_QUESTION_ID, true);
                List<UpdateBookingQuestions> formQuestions = questionsQueryBuilder.query();
                for (int i = 0; i < formQuestions.size(); i++) {
                    // Blanks the title of every later question so only the first one of a form
                    // carries a header; any title a question already had is overwritten.
                    formQuestions.get(i).setmFormTitle(i == 0 ? form.getForm_name() : "");
                    filteredQuestions.add(formQuestions.get(i));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // Cleared so a failure never returns the questions of the forms handled before it.
            filteredQuestions.clear();
        }
        return filteredQuestions;
    }
}
