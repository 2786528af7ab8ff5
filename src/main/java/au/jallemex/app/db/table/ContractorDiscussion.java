/*
 * Carries one chat message, with its photos, voice file and nested replies, as Gson reads it from
 * the discussion calls. Only fields marked @DatabaseField are mapped to columns; the photo list,
 * the replies and the sending flags are not. A message built on the device uses uploading,
 * requestSend and tempImageList to track its send. Both this class and its photo class are
 * Serializable, so a message can be passed whole with its photos and replies.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.api.adapters.TimestampToDate;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * A message of the field worker's chat with the office, with its photos or voice recording and
 * its replies, as the contractor discussion calls return it. MainApplication opens a DAO for the
 * class, but DatabaseHelper creates no table, so the messages live only in memory. A message made
 * on the device is shown at once: uploading is set while its files are sent, and requestSend is
 * false after a send failed, which offers a retry.
 */
@DatabaseTable(tableName = "contractorDiscussion")
public class ContractorDiscussion implements Serializable {
    /**
     * The column holds the server's discussion_id under the name "_id".
     */
    public static final String KEY_DISCUSSION_ID = "_id";
    private static final String JSON_DISCUSSION_ID = "discussion_id";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_CONTRACTOR_ID = "contractor_id";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_USER_MESSAGE = "user_message";
    private static final String KEY_AVATAR = "avatar";
    private static final String KEY_CREATED = "created";
    private static final String KEY_IS_AUDIO = "is_audio";
    private static final String KEY_AUDIO_FILE = "audio_file";
    private static final String KEY_THUMBNAIL_PATH = "thumbnail_path";
    private static final String KEY_LARGE_IMG_PATH = "large_img_path";
    /**
     * Replies carry the writer's name under this key instead of "username", so it lands in
     * userNameChild.
     */
    private static final String JSON_USER_NAME_CHILD = "user_name";
    private static final String JSON_IMAGES = "images";
    private static final String JSON_REPLIES = "replies";

    /**
     * One photo of a message: the thumbnail shown in the message and the large picture opened on
     * a tap. Photos waiting to be sent carry "file://" paths.
     */
    public static class ContractorDiscussionImageResultObject implements Serializable {
        /**
         * Gson fills both paths by the same JSON keys as the message's own single photo fields.
         */
        @SerializedName(KEY_THUMBNAIL_PATH)
        private String thumbnail_path;

        @SerializedName(KEY_LARGE_IMG_PATH)
        private String largeImg_path;

        public String getThumbnail_path() {
            return thumbnail_path;
        }

        public void setThumbnail_path(String thumbnail_path) {
            this.thumbnail_path = thumbnail_path;
        }

        public String getLargeImg_path() {
            return largeImg_path;
        }

        public void setLargeImg_path(String largeImg_path) {
            this.largeImg_path = largeImg_path;
        }
    }

    /**
     * id = true with a String key, so the value comes from the JSON or the caller and is not
     * generated.
     */
    @SerializedName(JSON_DISCUSSION_ID)
    @DatabaseField(columnName = KEY_DISCUSSION_ID, id = true)
    private String discussion_id;

    @SerializedName(KEY_USER_ID)
    @DatabaseField(columnName = KEY_USER_ID)
    private int user_id;

    @SerializedName(KEY_CONTRACTOR_ID)
    @DatabaseField(columnName = KEY_CONTRACTOR_ID)
    private int contractor_id;

    @SerializedName(KEY_USERNAME)
    @DatabaseField(columnName = KEY_USERNAME)
    private String username;

    /**
     * The writer's name as a reply carries it.
     */
    @SerializedName(JSON_USER_NAME_CHILD)
    private String userNameChild;

    @SerializedName(KEY_USER_MESSAGE)
    @DatabaseField(columnName = KEY_USER_MESSAGE)
    private String user_message;

    @SerializedName(KEY_AVATAR)
    @DatabaseField(columnName = KEY_AVATAR)
    private String avatar;

    /**
     * TimestampToDate turns the JSON value into a Date; DATE_LONG maps it to a long column.
     */
    @JsonAdapter(TimestampToDate.class)
    @SerializedName(KEY_CREATED)
    @DatabaseField(columnName = KEY_CREATED, dataType = DataType.DATE_LONG)
    private Date created;

    /**
     * "1" for a voice message, "0" otherwise.
     */
    @SerializedName(KEY_IS_AUDIO)
    @DatabaseField(columnName = KEY_IS_AUDIO)
    private String isAudio = "0";

    /**
     * The voice recording's path or link, read when isAudio is "1".
     */
    @SerializedName(KEY_AUDIO_FILE)
    @DatabaseField(columnName = KEY_AUDIO_FILE)
    private String audioFile;

    /**
     * A single photo on the message itself, separate from the images list.
     */
    @SerializedName(KEY_THUMBNAIL_PATH)
    @DatabaseField(columnName = KEY_THUMBNAIL_PATH)
    private String thumbnail_path;

    @SerializedName(KEY_LARGE_IMG_PATH)
    @DatabaseField(columnName = KEY_LARGE_IMG_PATH)
    private String largeImg_path;

    /**
     * No column; the list exists only on the object as Gson or the caller fills it.
     */
    @SerializedName(JSON_IMAGES)
    private ArrayList<ContractorDiscussionImageResultObject> images;

    /**
     * Replies have this same type, so one reply can hold its own photos and flags.
     */
    @SerializedName(JSON_REPLIES)
    private ArrayList<ContractorDiscussion> replies;

    /**
     * False by default; set while the message's files are being sent.
     */
    private boolean uploading;

    /**
     * True by default, so a message read from JSON counts as sent.
     */
    private boolean requestSend = true;

    /**
     * No column or JSON name; it holds a list the caller sets for a message made on the device.
     */
    private ArrayList<String> tempImageList;

    /**
     * ORMLite and Gson build instances through this no-argument constructor.
     */
    public ContractorDiscussion() {
    }

    public String getDiscussion_id() {
        return discussion_id;
    }

    public void setDiscussion_id(String discussion_id) {
        this.discussion_id = discussion_id;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    /**
     * Only a setter exists; the value is kept for the column and the JSON.
     */
    public void setContractor_id(int contractor_id) {
        this.contractor_id = contractor_id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserNameChild() {
        return userNameChild;
    }

    public String getUser_message() {
        return user_message;
    }

    public void setUser_message(String user_message) {
        this.user_message = user_message;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String getIsAudio() {
        return isAudio;
    }

    public void setIsAudio(String isAudio) {
        this.isAudio = isAudio;
    }

    public String getAudioFile() {
        return audioFile;
    }

    public void setAudioFile(String audioFile) {
        this.audioFile = audioFile;
    }

    public String getThumbnail_path() {
        return thumbnail_path;
    }

    public void setThumbnail_path(String thumbnail_path) {
        this.thumbnail_path = thumbnail_path;
    }

    /**
     * Read-only here; only Gson fills this field.
     */
    public String getLargeImg_path() {
        return largeImg_path;
    }

    public ArrayList<ContractorDiscussionImageResultObject> getImages() {
        return images;
    }

    public void setImages(ArrayList<ContractorDiscussionImageResultObject> images) {
        this.images = images;
    }

    /**
     * The large pictures of the photos, in the order of getImages.
     */
    public ArrayList<String> getLargeimages() {
        // Builds a new list on every call, so changing it does not change the images.
        ArrayList<String> largeImages = new ArrayList<>();
        // No images gives an empty list rather than null.
        if (images != null) {
            for (ContractorDiscussionImageResultObject image : images) {
                // A photo without a large path adds a null entry, keeping positions matched to
                // getImages.
                largeImages.add(image.getLargeImg_path());
            }
        }
        return largeImages;
    }

    public ArrayList<ContractorDiscussion> getReplies() {
        return replies;
    }

    public void setReplies(ArrayList<ContractorDiscussion> replies) {
        this.replies = replies;
    }

    public boolean isUploading() {
        return uploading;
    }

    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }

    public boolean isRequestSend() {
        return requestSend;
    }

    public void setRequestSend(boolean requestSend) {
        this.requestSend = requestSend;
    }

    public ArrayList<String> getTempImageList() {
        // The list itself is returned, so changes to it are seen by the message.
        return tempImageList;
    }

    public void setTempImageList(ArrayList<String> tempImageList) {
        this.tempImageList = tempImageList;
    }
}
