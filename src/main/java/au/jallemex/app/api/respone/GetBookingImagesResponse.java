/*
 * Gson reply listing a booking's Image rows under result, with an authorization flag read through
 * NumberToBooleanAdapter.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.db.table.Image;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetBookingImagesResponse {
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private Boolean authrezed;
    @SerializedName("result")
    private List<Image> result;

    /**
     * Returns false for a null field, which is what Gson leaves when authrezed is absent.
     */
    public Boolean getAuthrezed() {
        if (authrezed == null) {
            return false;
        }
        return authrezed;
    }

    public List<Image> getResult() {
        return result;
    }
}
