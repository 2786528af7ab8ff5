/*
 * One country entry, an id and a name, read from each element of the result array in
 * GetCountriesResponse.
 */
package au.jallemex.app.api.respone;

import com.google.gson.annotations.SerializedName;

public class GetCountriesItem {
    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
