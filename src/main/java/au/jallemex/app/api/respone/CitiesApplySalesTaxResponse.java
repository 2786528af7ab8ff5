/*
 * Wraps the "result" array of a JSON response as a list of CitiesApplySalesTax rows filled by
 * Gson; the list stays null when the key is missing.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.db.table.CitiesApplySalesTax;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CitiesApplySalesTaxResponse {
    private final String JSON_RESULT="result";
    @SerializedName(JSON_RESULT)
    private ArrayList<CitiesApplySalesTax> result;

    public CitiesApplySalesTaxResponse() {
    }

    public ArrayList<CitiesApplySalesTax> getResult() {
        return result;
    }

    public void setResult(ArrayList<CitiesApplySalesTax> result) {
        this.result = result;
    }
}
