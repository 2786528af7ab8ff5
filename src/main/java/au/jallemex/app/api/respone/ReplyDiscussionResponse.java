/*
 * Gson model of one discussion reply: the posting user's id, role, name and avatar, the message
 * text, and its creation time. It implements Serializable, and every field is an int, a String or
 * a Date, each of which is itself serializable.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.api.adapters.TimestampToDate;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class ReplyDiscussionResponse implements Serializable {
    @SerializedName("user_id")
    private int user_id;
    @SerializedName("user_role")
    private String user_role;
    @SerializedName("username")
    private String username;
    @SerializedName("avatar")
    private String avatar;
    @SerializedName("user_message")
    private String user_message;
    /**
     * Gson builds this Date through TimestampToDate rather than through its default Date handling,
     * so the wire format is whatever that adapter accepts.
     */
    @JsonAdapter(TimestampToDate.class)
    @SerializedName("created")
    private Date created;

    public int getUser_id() {
        return user_id;
    }

    public String getUser_role() {
        return user_role;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getUser_message() {
        return user_message;
    }

    public Date getCreated() {
        return created;
    }
}
