/*
 * Gson target for an authorization flag and a "result" list of RejectQuestions rows; the flag
 * getter never returns null.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.db.table.RejectQuestions;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RejectQuestionsResposne {
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private Boolean authrezed;
    @SerializedName("result")
    private ArrayList<RejectQuestions> rejectQuestions;

    /**
     * Turns an absent or null flag into false, so callers can branch on it without checking for
     * null first.
     */
    public Boolean getAuthrezed() {
        if (authrezed == null) {
            return false;
        }
        return authrezed;
    }

    public ArrayList<RejectQuestions> getRejectQuestions() {
        return rejectQuestions;
    }
}
