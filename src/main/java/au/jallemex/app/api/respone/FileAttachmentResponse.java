/*
 * Gson reply listing FileAttachment models under the result key, plus a message type, msg text and
 * an authorization flag read through NumberToBooleanAdapter.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.models.FileAttachment;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FileAttachmentResponse {
    @SerializedName("type")
    private Utils.MessageType type;
    @SerializedName("msg")
    private String msg;
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private Boolean authrezed;
    @SerializedName("result")
    private List<FileAttachment> allAttachments;

    public Utils.MessageType getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * A missing authrezed key leaves the field null; that case is returned as false.
     */
    public Boolean getAuthrezed() {
        if (authrezed == null) {
            return false;
        }
        return authrezed;
    }

    /**
     * Returns null, not an empty list, when the result key is absent.
     */
    public List<FileAttachment> getAllAttachments() {
        return allAttachments;
    }
}
