/*
 * Holds the parsed reply to adding an apparatus: an authorization flag and the declaration record
 * under "result". There are no setters.
 */
package au.jallemex.app.api.respone.profile;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AddApparatusResponse implements Serializable {
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private Boolean authrezed;
    @SerializedName("result")
    private DeclarationOfOtherApparatusResponse resultOtherApparatusObject;

    /**
     * Turns a missing flag (null) into false, so callers can unbox the result without a null
     * check.
     */
    public Boolean getAuthrezed() {
        if (authrezed == null) {
            return false;
        }
        return authrezed;
    }

    public DeclarationOfOtherApparatusResponse getResultOtherApparatusObject() {
        return resultOtherApparatusObject;
    }
}
