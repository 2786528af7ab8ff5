/*
 * Gson wrapper that maps the result array to GetCountriesItem objects; the list is null if result
 * is missing.
 */
package au.jallemex.app.api.respone;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetCountriesResponse {
    @SerializedName("result")
    private List<GetCountriesItem> countriesItems;

    public List<GetCountriesItem> getCountriesItems() {
        return countriesItems;
    }
}
