/*
 * Gson model holding one user_message string, which is null when the key is missing.
 */
package au.jallemex.app.api.respone;

import com.google.gson.annotations.SerializedName;

public class ImageDiscussionsObject {
    @SerializedName("user_message")
    private String user_message;

    public String getUser_message() {
        return user_message;
    }
}
