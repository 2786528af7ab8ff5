/*
 * Gson reply for a single Unavailable record under result, with a NumberToBooleanAdapter
 * authorization flag and a raw is_success integer.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.db.table.Unavailable;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class GetUnavailableResponse {
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private Boolean authrezed;
    /**
     * Left as the int that was sent; 0 when the key is absent.
     */
    @SerializedName("is_success")
    private int isSuccess;
    @SerializedName("result")
    private Unavailable unavailable;

    /**
     * Maps a null flag to false.
     */
    public Boolean getAuthrezed() {
        if (authrezed == null) {
            return false;
        }
        return authrezed;
    }

    public int getIsSuccess() {
        return isSuccess;
    }

    public Unavailable getUnavailable() {
        return unavailable;
    }
}
