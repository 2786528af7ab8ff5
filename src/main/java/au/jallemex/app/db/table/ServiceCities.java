package au.jallemex.app.db.table;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Cities in which a service is offered. The table is created and cleared with the others.
 */
@DatabaseTable(tableName = "serviceCities")
public class ServiceCities {
    public static final String KEY_ID = "_id";
    public static final String KEY_SERVICE_ID = "service_id";
    public static final String KEY_CITY_ID = "city_id";

    @DatabaseField(columnName = KEY_ID, generatedId = true)
    private Integer id;

    @SerializedName(KEY_SERVICE_ID)
    @DatabaseField(columnName = KEY_SERVICE_ID)
    private int service_id;

    @SerializedName(KEY_CITY_ID)
    @DatabaseField(columnName = KEY_CITY_ID)
    private int city_id;

    public ServiceCities() {
    }
}
