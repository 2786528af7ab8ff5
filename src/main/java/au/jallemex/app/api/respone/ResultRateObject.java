/*
 * Gson model of one rate entry: a tag name string and a float rate, which stays 0 when the key is
 * absent.
 */
package au.jallemex.app.api.respone;

import com.google.gson.annotations.SerializedName;

public class ResultRateObject {
    @SerializedName("tag_name")
    private String tag_name;
    @SerializedName("rate")
    private float rate;

    public String getTag_name() {
        return tag_name;
    }

    public float getRate() {
        return rate;
    }
}
