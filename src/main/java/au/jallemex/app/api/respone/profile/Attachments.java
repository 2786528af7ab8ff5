/*
 * One file attached to a record: its id and its path string. The licence and insurance records
 * hold lists of these, and this class being Serializable keeps those records serializable.
 */
package au.jallemex.app.api.respone.profile;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Attachments implements Serializable {
    @SerializedName("attachment_id")
    private int attachment_id;
    @SerializedName("path")
    private String path;

    public int getAttachment_id() {
        return attachment_id;
    }

    public String getPath() {
        return path;
    }
}
