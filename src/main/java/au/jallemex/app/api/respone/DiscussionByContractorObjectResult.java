/*
 * Holds one discussion entry read from a JSON response, with Gson binding each annotated field to
 * the key named in its @SerializedName. Gson reads and writes the fields directly, so the getters
 * and setters only serve Java callers, and neither their names nor the scattered order of
 * declarations affect the mapping. An entry links to a booking, an estimate, an invoice and a
 * complaint, each as a numeric id plus a display number. It also carries sender details, the
 * message text, flags and a creation time. Numeric ids and flags missing from the JSON stay at 0
 * or false, and missing strings stay null.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.TimestampToDate;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class DiscussionByContractorObjectResult {

    @SerializedName("booking_id")
    private int booking_id;

    public int getEstimate_id() {
        return estimate_id;
    }

    public void setEstimate_id(int estimate_id) {
        this.estimate_id = estimate_id;
    }

    public int getInvoice_id() {
        return invoice_id;
    }

    public void setInvoice_id(int invoice_id) {
        this.invoice_id = invoice_id;
    }

    @SerializedName("estimate_id")
    private int estimate_id;

    public String getEstimate_num() {
        return estimate_num;
    }

    public void setEstimate_num(String estimate_num) {
        this.estimate_num = estimate_num;
    }

    public String getInvoice_num() {
        return invoice_num;
    }

    public void setInvoice_num(String invoice_num) {
        this.invoice_num = invoice_num;
    }

    @SerializedName("estimate_num")
    private String estimate_num;

    @SerializedName("invoice_num")
    private String invoice_num;

    @SerializedName("invoice_id")
    private int invoice_id;

    @SerializedName("user_id")
    private int user_id;

    @SerializedName("user_name")
    private String user_name;

    @SerializedName("user_message")
    private String user_message;

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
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

    public Utils.DiscussionType getType() {
        return type;
    }

    public void setType(Utils.DiscussionType type) {
        this.type = type;
    }

    public boolean isImages() {
        return images;
    }

    public void setImages(boolean images) {
        this.images = images;
    }

    public int getBooking_id() {
        return booking_id;
    }

    public void setBooking_id(int booking_id) {
        this.booking_id = booking_id;
    }

    public String getBooking_num() {
        return booking_num;
    }

    public void setBooking_num(String booking_num) {
        this.booking_num = booking_num;
    }

    /**
     * Decoding goes through the TimestampToDate adapter instead of Gson's default date parsing, so
     * the JSON format expected here is whatever that adapter accepts.
     */
    @SerializedName("created")
    @JsonAdapter(TimestampToDate.class)
    private Date created;

    /**
     * Gson maps the JSON value onto Utils.DiscussionType, and getType returns null when the key is
     * absent.
     */
    @SerializedName("type")
    private Utils.DiscussionType type;

    @SerializedName("images")
    private boolean images;

    @SerializedName("booking_num")
    private String booking_num;

    /**
     * Kept as the text received; nothing here checks its format.
     */
    @SerializedName("color")
    private String color;

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @SerializedName("address")
    private String address;

    public int getComplaint_id() {
        return complaint_id;
    }

    public void setComplaint_id(int complaint_id) {
        this.complaint_id = complaint_id;
    }

    public String getComplaint_num() {
        return complaint_num;
    }

    public void setComplaint_num(String complaint_num) {
        this.complaint_num = complaint_num;
    }

    @SerializedName("complaint_id")
    private int complaint_id;

    @SerializedName("complaint_num")
    private String complaint_num;

    @SerializedName("is_audio")
    private boolean is_audio;


    /**
     * This getter is named is_audio rather than following the isX bean pattern, which does not
     * matter to Gson because it binds the is_audio field itself.
     */
    public boolean is_audio() {
        return is_audio;
    }

    public void setIs_audio(boolean is_audio) {
        this.is_audio = is_audio;
    }

    private final String JSON_USER_ID = "user_id";
    /**
     * Unlike the other ids this one is a String, so the JSON value is taken as text.
     */
    @SerializedName("discussion_id")
    private String discussion_id;
    private final String JSON_USER_NAME = "user_name";
    private final String JSON_USER_MESSAGE = "user_message";
    private final String JSON_CREATED = "created";
    private final String JSON_TYPE = "type";
    private final String JSON_IMAGES = "images";
    private final String JSON_BOOKING_ID = "booking_id";
    private final String JSON_BOOKING_NUM = "booking_num";
    private final String JSON_COMPLAINT_ID = "complaint_id";
    private final String JSON_COMPLAINT_NUM = "complaint_num";
    private final String JSON_COLOR = "color";
    private final String JSON_ADDRESS = "address";
    private final String JSON_IS_AUDIO = "is_audio";
    private final String JSON_DISCUSSION_ID = "discussion_id";
    private final String JSON_SEEN_BY_ID = "seen_by_ids";

    public String getDiscussion_id() {
        return discussion_id;
    }

    public void setDiscussion_id(String discussion_id) {
        this.discussion_id = discussion_id;
    }

    public String getSeen_by_ids() {
        return seen_by_ids;
    }

    public void setSeen_by_ids(String seen_by_ids) {
        this.seen_by_ids = seen_by_ids;
    }

    /**
     * The ids are kept as one String exactly as received, and any splitting into separate ids is
     * left to callers.
     */
    @SerializedName("seen_by_ids")
    private String seen_by_ids;

}
