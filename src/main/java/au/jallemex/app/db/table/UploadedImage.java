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
 * Files (photos, or a recording when isAudio is "1") of a discussion message that
 * UploadImageService is still sending. objectType tells the discussion (3 complaint, 4 booking,
 * 5 contractor, 7 customer booking, 8 office chat), objectID its id and requestNumber the
 * service start that sends them. A row whose reply came while its screen was closed is kept with
 * isUploaded 1 ("not refreshed") until the screen shows the new message.
 */
@DatabaseTable(tableName = "uploadedImage")
public class UploadedImage {
    public static final String KEY_ID = "_id";
    public static final String KEY_OBJECT_TYPE = "object_type";
    public static final String KEY_OBJECT_ID = "object_id";
    public static final String KEY_OBJECT_MESSAGE = "object_message";
    public static final String KEY_IMAGE_PATH = "image_path";
    public static final String KEY_IS_AUDIO = "is_audio";
    public static final String KEY_REQUEST_NUMBER = "request_number";
    public static final String KEY_IS_UPLOADED = "is_uploaded";

    @DatabaseField(columnName = KEY_ID, generatedId = true)
    private Integer id;

    @DatabaseField(columnName = KEY_OBJECT_TYPE)
    private int objectType;

    @DatabaseField(columnName = KEY_OBJECT_ID)
    private int objectID;

    @DatabaseField(columnName = KEY_OBJECT_MESSAGE)
    private String objectMessage;

    @DatabaseField(columnName = KEY_IMAGE_PATH)
    private String imagePath;

    /**
     * "1" for a recording, "0" for a photo.
     */
    @DatabaseField(columnName = KEY_IS_AUDIO)
    private String isAudio;

    @DatabaseField(columnName = KEY_REQUEST_NUMBER)
    private int requestNumber;

    @DatabaseField(columnName = KEY_IS_UPLOADED)
    private int isUploaded;

    public UploadedImage() {
    }

    public void setObjectType(int objectType) {
        this.objectType = objectType;
    }

    public void setObjectID(int objectID) {
        this.objectID = objectID;
    }

    public void setObjectMessage(String objectMessage) {
        this.objectMessage = objectMessage;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getIsAudio() {
        return isAudio;
    }

    public void setIsAudio(String isAudio) {
        this.isAudio = isAudio;
    }

    public void setRequestNumber(int requestNumber) {
        this.requestNumber = requestNumber;
    }

    public void setIsUploaded(int isUploaded) {
        this.isUploaded = isUploaded;
    }

    public void save() {
        try {
            MainApplication.uploadedImageDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private static List<UploadedImage> query(String column, int value, String column2, Object value2) {
        List<UploadedImage> list = new ArrayList<>();
        try {
            QueryBuilder<UploadedImage, Integer> queryBuilder = MainApplication.uploadedImageDao.queryBuilder();
            if (column2 == null) {
                queryBuilder.where().eq(column, value);
            } else {
                queryBuilder.where().eq(column, value).and().eq(column2, value2);
            }
            queryBuilder.orderBy(KEY_ID, true);
            list = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    private static void delete(String column, int value, String column2, int value2) {
        try {
            DeleteBuilder<UploadedImage, Integer> deleteBuilder = MainApplication.uploadedImageDao.deleteBuilder();
            deleteBuilder.where().eq(column, value).and().eq(column2, value2);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every file of the discussion still recorded.
     */
    public static List<UploadedImage> getUploadedFilesByObjectID(int objectId) {
        return query(KEY_OBJECT_ID, objectId, null, null);
    }

    /**
     * The discussion's recordings (isAudio "1") or photos (isAudio "0").
     */
    public static List<UploadedImage> getSpecificUploadedFiles(int objectId, String isAudio) {
        return query(KEY_OBJECT_ID, objectId, KEY_IS_AUDIO, isAudio);
    }

    public static List<UploadedImage> getSpecificUploadedFilesByType(int objectType, String isAudio) {
        return query(KEY_OBJECT_TYPE, objectType, KEY_IS_AUDIO, isAudio);
    }

    /**
     * The files one service start sent for the discussion.
     */
    public static List<UploadedImage> getUploadedObject(int objectId, int requestNumber) {
        return query(KEY_OBJECT_ID, objectId, KEY_REQUEST_NUMBER, requestNumber);
    }

    public static List<UploadedImage> getUploadedObjectByType(int objectType, int requestNumber) {
        return query(KEY_OBJECT_TYPE, objectType, KEY_REQUEST_NUMBER, requestNumber);
    }

    /**
     * The discussion's files whose upload finished while its screen was closed.
     */
    public static List<UploadedImage> getUploadedObjectNotRefresh(int objectId) {
        return query(KEY_OBJECT_ID, objectId, KEY_IS_UPLOADED, 1);
    }

    public static List<UploadedImage> getUploadedObjectNotRefreshByType(int objectType) {
        return query(KEY_OBJECT_TYPE, objectType, KEY_IS_UPLOADED, 1);
    }

    public static void deleteUploadedImagesByObjectID(int objectId, int requestNumber) {
        delete(KEY_OBJECT_ID, objectId, KEY_REQUEST_NUMBER, requestNumber);
    }

    public static void deleteUploadedImagesByObjectType(int objectType, int requestNumber) {
        delete(KEY_OBJECT_TYPE, objectType, KEY_REQUEST_NUMBER, requestNumber);
    }

    /**
     * Removes the discussion's files with this isUploaded value; 1 removes those already shown.
     */
    public static void deleteUploadedImagesNotRefresh(int objectId, int isUploaded) {
        delete(KEY_OBJECT_ID, objectId, KEY_IS_UPLOADED, isUploaded);
    }

    public static void deleteUploadedImagesNotRefreshByType(int objectType, int isUploaded) {
        delete(KEY_OBJECT_TYPE, objectType, KEY_IS_UPLOADED, isUploaded);
    }

    /**
     * Removes the discussion's files whose upload already finished.
     */
    public static void deleteFinishedUploadedImagesButNotRefresh(int objectId) {
        delete(KEY_OBJECT_ID, objectId, KEY_IS_UPLOADED, 1);
    }

    /**
     * Removes every row; used when no upload is running any more.
     */
    public static void delete() {
        try {
            MainApplication.uploadedImageDao.deleteBuilder().delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
