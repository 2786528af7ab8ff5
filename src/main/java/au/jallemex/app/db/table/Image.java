package au.jallemex.app.db.table;

import au.jallemex.app.api.adapters.StringToDateAdapter;
import au.jallemex.app.api.respone.ImageDiscussionsObject;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * A photo of a booking as get-photos lists it, or one just taken on the device (islocal). A
 * server photo carries its id, paths, tag, service, author and the discussion on it; a thumbnail
 * path of "0" means the server has no picture for the entry.
 */
@DatabaseTable(tableName = "image")
public class Image implements Serializable {
    public static final String KEY_ID = "_id";
    public static final String KEY_ACTUAL_IMAGE_ID = "actual_image_id";
    public static final String KEY_BOOKING_ID = "booking_id";
    private static final String JSON_ACTUAL_IMAGE_ID = "image_id";
    private static final String KEY_IMAGE_PATH = "image_path";
    private static final String KEY_THUMBNAIL_PATH = "thumbnail_path";
    private static final String KEY_IMAGE_COMMENT = "comment";
    private static final String KEY_TAG = "tag_id";
    private static final String KEY_SERVICE = "service_id";
    private static final String KEY_COUNT = "count";
    private static final String KEY_CREATED_BY = "created_by";
    private static final String KEY_CREATED_DATE = "created";
    private static final String KEY_IMAGE_CREATED = "image_created";
    private static final String KEY_IS_LOCAL = "is_local";
    private static final String JSON_DISCUSSIONS = "discussions";

    @DatabaseField(columnName = KEY_ID, generatedId = true)
    private Integer id;

    @SerializedName(JSON_ACTUAL_IMAGE_ID)
    @DatabaseField(columnName = KEY_ACTUAL_IMAGE_ID)
    private int actualImageId;

    @DatabaseField(columnName = KEY_BOOKING_ID, foreign = true)
    private Booking booking;

    /**
     * A link relative to the site for server photos, a file path for local ones.
     */
    @SerializedName(KEY_IMAGE_PATH)
    @DatabaseField(columnName = KEY_IMAGE_PATH)
    private String imagePath;

    @SerializedName(KEY_THUMBNAIL_PATH)
    @DatabaseField(columnName = KEY_THUMBNAIL_PATH)
    private String thumbnailPath;

    @SerializedName(KEY_IMAGE_COMMENT)
    @DatabaseField(columnName = KEY_IMAGE_COMMENT)
    private String imageComment;

    /**
     * The ImageTag id, for example a before or after photo.
     */
    @SerializedName(KEY_TAG)
    @DatabaseField(columnName = KEY_TAG)
    private Integer tag;

    /**
     * The service id of the booked service the photo belongs to, if any.
     */
    @SerializedName(KEY_SERVICE)
    @DatabaseField(columnName = KEY_SERVICE)
    private Integer service;

    /**
     * Number of comments on the photo.
     */
    @SerializedName(KEY_COUNT)
    @DatabaseField(columnName = KEY_COUNT)
    private int count;

    @SerializedName(KEY_CREATED_BY)
    @DatabaseField(columnName = KEY_CREATED_BY)
    private String createdBy;

    @JsonAdapter(StringToDateAdapter.class)
    @SerializedName(KEY_CREATED_DATE)
    @DatabaseField(columnName = KEY_CREATED_DATE, dataType = DataType.DATE_LONG)
    private Date createdDate;

    /**
     * Set on the device when a photo is taken; shown when the server gave no created date.
     */
    @DatabaseField(columnName = KEY_IMAGE_CREATED, dataType = DataType.DATE_LONG)
    private Date imageCreated;

    @DatabaseField(columnName = KEY_IS_LOCAL)
    private boolean islocal;

    @SerializedName(JSON_DISCUSSIONS)
    private ArrayList<ImageDiscussionsObject> discussions;

    public Image() {
    }

    public int getActualImageId() {
        return actualImageId;
    }

    public void setActualImageId(int actualImageId) {
        this.actualImageId = actualImageId;
    }

    public Booking getBooking() {
        return booking;
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * A photo without a thumbnail reads as "0", the value the server uses for none.
     */
    public String getThumbnailPath() {
        return thumbnailPath == null ? "0" : thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public String getImageComment() {
        return imageComment;
    }

    public void setImageComment(String imageComment) {
        this.imageComment = imageComment;
    }

    public Integer getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public Integer getService() {
        return service;
    }

    public void setService(int service) {
        this.service = service;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public Date getImageCreated() {
        return imageCreated;
    }

    public void setImageCreated(Date imageCreated) {
        this.imageCreated = imageCreated;
    }

    public boolean getIslocal() {
        return islocal;
    }

    public void setIslocal(boolean islocal) {
        this.islocal = islocal;
    }

    public ArrayList<ImageDiscussionsObject> getDiscussions() {
        return discussions;
    }
}
