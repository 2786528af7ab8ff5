/*
 * Gson reply for an email: message type, msg text, an authorization flag and a nested
 * ResultObject. ResultObject holds the to, cc, subject, body and attachment strings as sent, plus
 * attachment_full_path next to the plain attachment value. Every field is read-only and null when
 * its key is missing.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class EmailResponse {
    @SerializedName("type")
    private Utils.MessageType type;
    @SerializedName("msg")
    private String msg;
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private Boolean authrezed;
    @SerializedName("result")
    private ResultObject resultObject;

    public Utils.MessageType getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Returns false when the authrezed key was absent instead of handing back null.
     */
    public Boolean getAuthrezed() {
        if (authrezed == null) {
            return false;
        }
        return authrezed;
    }

    public ResultObject getResultObject() {
        return resultObject;
    }

    /**
     * Static nested, so Gson can create it without an EmailResponse instance; it is reached only
     * through getResultObject, which returns null if the result key is absent.
     */
    public static class ResultObject {
        @SerializedName("to")
        private String to;
        @SerializedName("cc")
        private String cc;
        @SerializedName("subject")
        private String subject;
        @SerializedName("body")
        private String body;
        @SerializedName("attachment")
        private String attachment;
        @SerializedName("attachment_full_path")
        private String attachment_full_path;

        public String getTo() {
            return to;
        }

        public String getCc() {
            return cc;
        }

        public String getSubject() {
            return subject;
        }

        public String getBody() {
            return body;
        }

        public String getAttachment() {
            return attachment;
        }

        public String getAttachment_full_path() {
            return attachment_full_path;
        }
    }
}
