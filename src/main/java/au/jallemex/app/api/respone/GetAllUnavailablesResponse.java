/*
 * Gson reply with every Unavailable row under result and an authorization flag read through
 * NumberToBooleanAdapter.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.db.table.Unavailable;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GetAllUnavailablesResponse {
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private Boolean authrezed;
    @SerializedName("result")
    private ArrayList<Unavailable> unavailables;

    /**
     * The null check turns an absent authrezed key into false for callers instead of a null
     * Boolean.
     */
    public Boolean getAuthrezed() {
        if (authrezed == null) {
            return false;
        }
        return authrezed;
    }

    public ArrayList<Unavailable> getUnavailables() {
        return unavailables;
    }
}
