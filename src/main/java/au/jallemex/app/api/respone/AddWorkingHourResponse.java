/*
 * Gson model of a reply holding a message type and text, an authorization flag, a profile
 * completeness number and a list of WorkingHoursResult.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AddWorkingHourResponse {
    @SerializedName("type")
    private Utils.MessageType type;
    @SerializedName("message")
    private String message;
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private Boolean authrezed;
    /**
     * A primitive int, so a missing key leaves 0.
     */
    @SerializedName("profile_completeness")
    private int profile_completeness;
    @SerializedName("result")
    private ArrayList<WorkingHoursResult> workingHoureResult;

    public Utils.MessageType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public Boolean getAuthrezed() {
        // A null flag reads as false, so the Boolean unboxes without a check.
        if (authrezed == null) {
            return false;
        }
        return authrezed;
    }

    public int getProfile_completeness() {
        return profile_completeness;
    }

    /**
     * Returns the stored list itself, or null when the key was absent.
     */
    public ArrayList<WorkingHoursResult> getWorkingHoureResult() {
        return workingHoureResult;
    }
}
