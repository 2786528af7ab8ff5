/*
 * Gson target for an authorization flag and a "result" list of WorkingHoursResult entries; the
 * flag getter never returns null.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class WorkingHoursResponse {
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private Boolean authrezed;
    @SerializedName("result")
    private ArrayList<WorkingHoursResult> workingHoureResult;

    /**
     * Returns false for an absent or null flag, so the Boolean is safe to unbox.
     */
    public Boolean getAuthrezed() {
        if (authrezed == null) {
            return false;
        }
        return authrezed;
    }

    public ArrayList<WorkingHoursResult> getWorkingHoureResult() {
        return workingHoureResult;
    }
}
