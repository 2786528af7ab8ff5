/*
 * Gson target for one page of pay statements: an authorization flag, a "result" list of
 * PayStatementsResponse entries, and the "end_from_date_of_this_page" string.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PaymentsToContractorResponse {
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private Boolean authrezed;
    @SerializedName("result")
    private ArrayList<PayStatementsResponse> payStatements;
    /**
     * Kept as the raw string the server sent, not parsed into a Date the way the statements' own
     * bounds are.
     */
    @SerializedName("end_from_date_of_this_page")
    private String endFromDateOfThisPage;

    /**
     * An absent or null flag reads as false, so the result can be unboxed directly.
     */
    public Boolean getAuthrezed() {
        if (authrezed == null) {
            return false;
        }
        return authrezed;
    }

    public ArrayList<PayStatementsResponse> getPayStatements() {
        return payStatements;
    }

    public String getEndFromDateOfThisPage() {
        return endFromDateOfThisPage;
    }
}
