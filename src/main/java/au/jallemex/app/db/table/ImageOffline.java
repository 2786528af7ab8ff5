/*
 * Keeps photos captured offline in an ORMLite table until they can be sent, using the DAO held
 * statically on MainApplication for every read, write and delete. A row is built through its
 * setters and written with save; the static helpers then select or remove rows across the whole
 * table or by a booking and question pair. Each database call catches SQLException, prints it and
 * carries on, so callers get an empty list or nothing deleted rather than an exception. Queries
 * order by the generated _id ascending.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Photos taken offline, waiting to be uploaded. A booking photo has question_id 0; a photo
 * attached to an answer of an update question carries that question's id and goes up with the
 * answers of its booking.
 */
@DatabaseTable(tableName = "imageOffline")
public class ImageOffline {
    /**
     * Column names used both by the field annotations and by the query and delete helpers below,
     * so changing one changes the stored schema and every filter at once.
     */
    public static final String KEY_ID = "_id";
    public static final String KEY_BOOKING_ID = "booking_id";
    public static final String KEY_SERVICE_ID = "service_id";
    public static final String KEY_TAG_ID = "tag_id";
    public static final String KEY_COMMENT = "comment";
    public static final String KEY_IMAGE_PATH = "image_path";
    public static final String KEY_QUESTION_ID = "question_id";

    /**
     * Null until the row is first created, when the database assigns it; the list queries sort on
     * this column.
     */
    @DatabaseField(columnName = KEY_ID, generatedId = true)
    private Integer id;

    /**
     * A plain booking id rather than a foreign Booking reference, so the helpers filter it with a
     * simple integer comparison.
     */
    @DatabaseField(columnName = KEY_BOOKING_ID)
    private int booking;

    @DatabaseField(columnName = KEY_SERVICE_ID)
    private int service;

    /**
     * The ImageTag id of the photo.
     */
    @DatabaseField(columnName = KEY_TAG_ID)
    private int tag;

    @DatabaseField(columnName = KEY_COMMENT)
    private String comment;

    @DatabaseField(columnName = KEY_IMAGE_PATH)
    private String imagePath;

    /**
     * An int defaults to 0, so a photo saved without setQuestion_id counts as a booking photo and
     * is removed by DeleteAllImagesWithOutQuestionImages.
     */
    @DatabaseField(columnName = KEY_QUESTION_ID)
    private int question_id;

    public ImageOffline() {
    }

    public int getBooking() {
        return booking;
    }

    public void setBooking(int booking) {
        this.booking = booking;
    }

    public int getService() {
        return service;
    }

    public void setService(int service) {
        this.service = service;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public int getQuestion_id() {
        return question_id;
    }

    public void setQuestion_id(int question_id) {
        this.question_id = question_id;
    }

    /**
     * createOrUpdate inserts while the id is null and updates otherwise; a failure is only
     * printed, so the caller cannot tell the photo was not stored.
     */
    public void save() {
        try {
            MainApplication.ImageOfflineDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every waiting photo in the order taken; an empty list when the query fails.
     */
    public static List<ImageOffline> getAllOfflineImages() {
        // Starts empty so a failed query still returns a non-null list.
        List<ImageOffline> images = new ArrayList<>();
        try {
            QueryBuilder<ImageOffline, Integer> queryBuilder = MainApplication.ImageOfflineDao.queryBuilder();
            queryBuilder.orderBy(KEY_ID, true);
            images = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return images;
    }

    /**
     * The waiting photos of one question of the booking.
     */
    public static List<ImageOffline> getOfflineImagesByBookingAndQuestion(int bookingId, int questionId) {
        List<ImageOffline> images = new ArrayList<>();
        try {
            QueryBuilder<ImageOffline, Integer> queryBuilder = MainApplication.ImageOfflineDao.queryBuilder();
            // Both conditions must hold; a questionId of 0 selects the booking's own photos rather
            // than those of a question.
            queryBuilder.where().eq(KEY_BOOKING_ID, bookingId).and().eq(KEY_QUESTION_ID, questionId);
            queryBuilder.orderBy(KEY_ID, true);
            images = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return images;
    }

    /**
     * Removes the waiting photos that belong to no question.
     */
    public static void DeleteAllImagesWithOutQuestionImages() {
        try {
            DeleteBuilder<ImageOffline, Integer> deleteBuilder = MainApplication.ImageOfflineDao.deleteBuilder();
            // Applies across every booking, leaving only photos tied to a question.
            deleteBuilder.where().eq(KEY_QUESTION_ID, 0);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the waiting photos of one booking and question pair and keeps those of the booking's
     * other questions; errors are only printed.
     */
    public static void DeleteImagesByBookingAndQuestion(int bookingId, int questionId) {
        try {
            DeleteBuilder<ImageOffline, Integer> deleteBuilder = MainApplication.ImageOfflineDao.deleteBuilder();
            deleteBuilder.where().eq(KEY_BOOKING_ID, bookingId).and().eq(KEY_QUESTION_ID, questionId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
