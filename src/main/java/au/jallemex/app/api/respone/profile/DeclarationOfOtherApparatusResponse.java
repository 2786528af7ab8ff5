/*
 * Holds one entry read by Gson from the JSON keys "id" and "other_apparatus", with read-only
 * getters; it is Serializable so it can be passed whole.
 */
package au.jallemex.app.api.respone.profile;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DeclarationOfOtherApparatusResponse implements Serializable {
    @SerializedName("id")
    private int id;
    @SerializedName("other_apparatus")
    private String other_apparatus;

    public int getId() {
        return id;
    }

    public String getOther_apparatus() {
        return other_apparatus;
    }
}
