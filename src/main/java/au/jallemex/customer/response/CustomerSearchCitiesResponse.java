/*
 * Gson model of a city search: a list of matching cities with id and name only.
 */
package au.jallemex.customer.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CustomerSearchCitiesResponse {
    @SerializedName("cities")
    private ArrayList<City> cities;

    public ArrayList<City> getCities() {
        return cities;
    }

    /**
     * A separate type from CustomerCityResponse.City, which also carries the state.
     */
    public class City {
        @SerializedName("city_id")
        private int city_id;
        @SerializedName("city_name")
        private String city_name;

        public int getCity_id() {
            return city_id;
        }

        public String getCity_name() {
            return city_name;
        }
    }
}
