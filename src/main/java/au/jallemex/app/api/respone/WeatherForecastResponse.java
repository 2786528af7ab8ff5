/*
 * Gson target that holds the "result" list of Weather rows, null when the key is absent.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.db.table.Weather;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class WeatherForecastResponse {
    @SerializedName("result")
    private ArrayList<Weather> weather;

    public ArrayList<Weather> getWeather() {
        return weather;
    }
}
