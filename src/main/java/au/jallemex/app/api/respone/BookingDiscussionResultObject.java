/*
 * Holds one discussion message of a booking, read from JSON by Gson and then changed by app code
 * through its setters. Fields tagged with @SerializedName take the server's keys; the untagged
 * ones are mapped by Gson only under their own field names and otherwise keep Java defaults until
 * a setter runs. The created time passes through TimestampToDate, and the images and replies lists
 * hold other Serializable response types, so a whole message with its attachments and replies can
 * go through Java serialization.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.api.adapters.TimestampToDate;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BookingDiscussionResultObject implements Serializable {
    @SerializedName("discussion_id")
    private String discussion_id;
    /**
     * The ids are primitive ints, so a missing key leaves 0 rather than null.
     */
    @SerializedName("user_id")
    private int user_id;
    @SerializedName("user_role_id")
    private int user_role_id;
    @SerializedName("username")
    private String username;
    /**
     * Kept apart from username: each field is filled only from its own key, and neither falls back
     * to the other.
     */
    @SerializedName("user_name")
    private String user_name;
    @SerializedName("business_name")
    private String business_name;
    @SerializedName("avatar")
    private String avatar;
    @SerializedName("user_message")
    private String user_message;
    /**
     * TimestampToDate treats a value under 1e10 as seconds, so 1580479500 becomes the Date at
     * 1580479500000 ms, while a longer value such as 1580479500000 is taken as milliseconds
     * already.
     */
    @JsonAdapter(TimestampToDate.class)
    @SerializedName("created")
    private Date created;
    /**
     * Kept as the raw string the server sends; no boolean adapter converts it.
     */
    @SerializedName("is_audio")
    private String isAudio;
    @SerializedName("audio_file")
    private String audioFile;
    /**
     * notify_customer and visibility stay as raw ints with no adapter, and a missing key leaves 0.
     */
    @SerializedName("notify_customer")
    private int notifyCustomer;
    @SerializedName("visibility")
    private int visibility;
    @SerializedName("images")
    private ArrayList<BookingDiscussionImageResultObject> images;
    /**
     * Plain strings, held apart from the path objects in images.
     */
    @SerializedName("largeimages")
    private ArrayList<String> largeimages;
    @SerializedName("large_path")
    private String large_path;
    @SerializedName("thumbnail_path")
    private String thumbnail_path;
    @SerializedName("replies")
    private List<ReplyDiscussionResponse> replies;
    private String bokAddressForChatList;
    private String bokNumForChatList;
    private int bokIDForChatList;
    private int sizeForChatList;
    private boolean updatedForChatList;
    private ArrayList<String> tempImageList;
    private boolean uploading;
    private boolean requestSend;
    private int position;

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

    public int getUser_role_id() {
        return user_role_id;
    }

    public void setUser_role_id(int user_role_id) {
        this.user_role_id = user_role_id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getBusiness_name() {
        return business_name;
    }

    public void setBusiness_name(String business_name) {
        this.business_name = business_name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getUser_message() {
        return user_message;
    }

    public void setUser_message(String user_message) {
        this.user_message = user_message;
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

    /**
     * Named like a boolean check, but returns the raw int read from notify_customer.
     */
    public int isNotifyCustomer() {
        return notifyCustomer;
    }

    public void setNotifyCustomer(int notifyCustomer) {
        this.notifyCustomer = notifyCustomer;
    }

    public int getVisibility() {
        return visibility;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    /**
     * Returns the stored list itself, not a copy, so adding to it changes this message.
     */
    public ArrayList<BookingDiscussionImageResultObject> getImages() {
        return images;
    }

    public void setImages(ArrayList<BookingDiscussionImageResultObject> images) {
        this.images = images;
    }

    /**
     * largeimages has no setter, so only Gson fills it.
     */
    public ArrayList<String> getLargeimages() {
        return largeimages;
    }

    public String getLarge_path() {
        return large_path;
    }

    public void setLarge_path(String large_path) {
        this.large_path = large_path;
    }

    public String getThumbnail_path() {
        return thumbnail_path;
    }

    public void setThumbnail_path(String thumbnail_path) {
        this.thumbnail_path = thumbnail_path;
    }

    /**
     * As with images, the list returned is the stored one.
     */
    public List<ReplyDiscussionResponse> getReplies() {
        return replies;
    }

    public void setReplies(List<ReplyDiscussionResponse> replies) {
        this.replies = replies;
    }

    public String getBokAddressForChatList() {
        return bokAddressForChatList;
    }

    public void setBokAddressForChatList(String bokAddressForChatList) {
        this.bokAddressForChatList = bokAddressForChatList;
    }

    public String getBokNumForChatList() {
        return bokNumForChatList;
    }

    public void setBokNumForChatList(String bokNumForChatList) {
        this.bokNumForChatList = bokNumForChatList;
    }

    public int getBokIDForChatList() {
        return bokIDForChatList;
    }

    public void setBokIDForChatList(int bokIDForChatList) {
        this.bokIDForChatList = bokIDForChatList;
    }

    public int getSizeForChatList() {
        return sizeForChatList;
    }

    public void setSizeForChatList(int sizeForChatList) {
        this.sizeForChatList = sizeForChatList;
    }

    public boolean isUpdatedForChatList() {
        return updatedForChatList;
    }

    public void setUpdatedForChatList(boolean updatedForChatList) {
        this.updatedForChatList = updatedForChatList;
    }

    public ArrayList<String> getTempImageList() {
        return tempImageList;
    }

    public void setTempImageList(ArrayList<String> tempImageList) {
        this.tempImageList = tempImageList;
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

    public int getPosition() {
        return position;
    }

    /**
     * position starts at 0, which is also a valid index, so 0 alone does not show that a position
     * was set.
     */
    public void setPosition(int position) {
        this.position = position;
    }
}
