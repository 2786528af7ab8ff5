/*
 * Gson model of a booking rating: a rating_comment string and a list of ResultRateObject under
 * result, both null when their keys are absent.
 */
package au.jallemex.app.api.respone;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetBookingRateResponse {
    @SerializedName("rating_comment")
    private String rating_comment;
    @SerializedName("result")
    private List<ResultRateObject> resultRateObject;

    public String getRating_comment() {
        return rating_comment;
    }

    public List<ResultRateObject> getResultRateObject() {
        return resultRateObject;
    }
}
