/*
 * Gson model holding only the user_time_zone string, which is null when the key is absent.
 */
package au.jallemex.app.api.respone;

import com.google.gson.annotations.SerializedName;

public class DateSettingResponse {
    @SerializedName("user_time_zone")
    private String user_time_zone;

    public String getUser_time_zone() {
        return user_time_zone;
    }
}
