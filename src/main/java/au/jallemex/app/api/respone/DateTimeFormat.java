/*
 * Gson model of date and time display settings: the date_format, time_format and time_zone strings
 * exactly as sent, each null when its key is missing.
 */
package au.jallemex.app.api.respone;

import com.google.gson.annotations.SerializedName;

public class DateTimeFormat {
    @SerializedName("date_format")
    private String date_format;
    @SerializedName("time_format")
    private String time_format;
    @SerializedName("time_zone")
    private String time_zone;

    public String getDate_format() {
        return date_format;
    }

    public String getTime_format() {
        return time_format;
    }

    public String getTime_zone() {
        return time_zone;
    }
}
