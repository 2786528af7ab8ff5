/*
 * Caches weather entries from JSON in an ORMLite table, with one row per weather status id tagged
 * by city. saveWeather replaces the whole table: it deletes every row for every city, then saves
 * each new entry in turn. getWeatherByCity reads back the entries for one city.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "weather")
public class Weather {
    /**
     * This is static so the static query in getWeatherByCity can use it.
     */
    public static final String KEY_CITY_ID = "city_id";
    private static final String TAG = "weather";
    public final String KEY_WEATHER_STATUS_ID = "_id";
    public final String KEY_DATE = "date";
    public final String KEY_DAY = "day";
    public final String KEY_IMG_LINK = "img_link";
    public final String KEY_STATUS = "status";
    public final String KEY_TEMPERATURE = "temperature";
    public final String KEY_CITY_NAME = "city_name";

    private final String JSON_WEATHER_STATUS_ID = "weather_status_id";
    private final String JSON_CITY_ID = "city_id";
    private final String JSON_DATE = "date";
    private final String JSON_DAY = "day";
    private final String JSON_IMG_LINK = "img_link";
    private final String JSON_STATUS = "status";
    private final String JSON_TEMPERATURE = "temperature";
    private final String JSON_CITY_NAME = "city_name";

    @DatabaseField(columnName = KEY_WEATHER_STATUS_ID, id = true)
    @SerializedName(JSON_WEATHER_STATUS_ID)
    private Integer id;

    @DatabaseField(columnName = KEY_CITY_ID)
    @SerializedName(JSON_CITY_ID)
    private int city_id;

    @DatabaseField(columnName = KEY_DATE)
    @SerializedName(JSON_DATE)
    private String date;

    @DatabaseField(columnName = KEY_DAY)
    @SerializedName(JSON_DAY)
    private String day;

    @DatabaseField(columnName = KEY_IMG_LINK)
    @SerializedName(JSON_IMG_LINK)
    private String img_link;

    @DatabaseField(columnName = KEY_STATUS)
    @SerializedName(JSON_STATUS)
    private String status;

    @DatabaseField(columnName = KEY_TEMPERATURE)
    @SerializedName(JSON_TEMPERATURE)
    private String temperature;

    @DatabaseField(columnName = KEY_CITY_NAME)
    @SerializedName(JSON_CITY_NAME)
    private String city_name;

    public Weather() {
    }

    /**
     * The Integer id is unboxed here, so calling this before an id is set throws
     * NullPointerException.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCity_id() {
        return city_id;
    }

    public void setCity_id(int city_id) {
        this.city_id = city_id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getImg_link() {
        return img_link;
    }

    public void setImg_link(String img_link) {
        this.img_link = img_link;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTemperature() {
        return temperature;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public String getCity_name() {
        return city_name;
    }

    public void setCity_name(String city_name) {
        this.city_name = city_name;
    }

    /**
     * Clears the table for all cities, not just one.
     */
    public static void delete() {
        try {
            DeleteBuilder<Weather, Integer> weatherIntegerDeleteBuilder = MainApplication.weatherDao.deleteBuilder();
            weatherIntegerDeleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts or updates by id, so a second entry with the same weather_status_id overwrites the
     * first.
     */
    public void save() {
        try {
            MainApplication.weatherDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty list when no rows match or when the query throws.
     */
    public static List<Weather> getWeatherByCity(int cityId) {
        List<Weather> weather = new ArrayList<>();
        try {
            QueryBuilder<Weather, Integer> weatherQueryBuilder = MainApplication.weatherDao.queryBuilder();
            weatherQueryBuilder.where().eq(KEY_CITY_ID, cityId);
            weather = weatherQueryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return weather;
    }

    /**
     * delete and save catch their own SQLExceptions, so this outer catch sees only other failures,
     * such as a null list, which are reported to Crashlytics. If one save fails, the table is left
     * with only the entries saved before it, because the delete has already run.
     */
    public static void saveWeather(List<Weather> weather) {
        try {
            delete();
            for (Weather w : weather) {
                w.save();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }
}
