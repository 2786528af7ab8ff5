/*
 * Gson model of a city lookup: an authorization flag and one city with its id, name and state.
 */
package au.jallemex.customer.response;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class CustomerCityResponse {
    /**
     * Read through NumberToBooleanAdapter into a Boolean, which stays null when the key is absent.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private Boolean authrezed;
    /**
     * Though named cities, the field holds a single City object, not a list.
     */
    @SerializedName("cities")
    private City cities;

    public Boolean getAuthrezed() {
        // A missing flag counts as not authorized, so callers get false instead of a null to
        // unbox.
        if (authrezed == null) {
            return false;
        }
        return authrezed;
    }

    public City getCities() {
        return cities;
    }

    public class City {
        @SerializedName("city_id")
        private int city_id;
        @SerializedName("city_name")
        private String city_name;
        @SerializedName("state")
        private String state;

        public int getCity_id() {
            return city_id;
        }

        public String getCity_name() {
            return city_name;
        }

        public String getState() {
            return state;
        }
    }
}
