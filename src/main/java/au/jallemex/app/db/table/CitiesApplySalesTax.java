/*
 * Stores city records received from JSON in the citiesApplySalesTax table and reports whether a
 * given city id appears in it. saveCitiesApplySalesTax writes each record through save into the
 * shared MainApplication.citiesApplySalesTaxDao, and checkIfCityApplySales tests membership by
 * city_id against that same table.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;

@DatabaseTable(tableName = "citiesApplySalesTax")
public class CitiesApplySalesTax {
    /**
     * This serves as both the JSON name and the column name. It is static because the static
     * checkIfCityApplySales needs it.
     */
    private static final String JSON_CITY_ID  = "city_id";
    private final String JSON_CITY_NAME  = "city_name";
    private final String JSON_ID  = "id";
    private final String KEY_ID  = "_id";

    @SerializedName(JSON_CITY_ID)
    @DatabaseField(columnName = JSON_CITY_ID)
    private int city_id;

    @SerializedName(JSON_CITY_NAME)
    @DatabaseField(columnName = JSON_CITY_NAME)
    private String city_name;

    /**
     * This is the primary key, read from the JSON id field and stored in column _id. getId unboxes
     * it, so getId throws NullPointerException if the key was never set.
     */
    @SerializedName(JSON_ID)
    @DatabaseField(columnName = KEY_ID, id = true)
    private Integer id;

    public int getCity_id() {
        return city_id;
    }

    public String getCity_name() {
        return city_name;
    }

    public int getId() {
        return id;
    }

    public void setCity_id(int city_id) {
        this.city_id = city_id;
    }

    public void setCity_name(String city_name) {
        this.city_name = city_name;
    }

    public void setId(int id) {
        this.id = id;
    }



    /**
     * Saves in list order. An exception other than SQLException, such as one from a null element,
     * is recorded to Crashlytics and stops the loop.
     */
    public static void saveCitiesApplySalesTax(ArrayList<CitiesApplySalesTax> citiesApplySalesTaxes) {
        try {
            for (CitiesApplySalesTax citiesApplySalesTax : citiesApplySalesTaxes) {
                citiesApplySalesTax.save();
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }


    }

    public void save() {
        try {
            MainApplication.citiesApplySalesTaxDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true if at least one row has this city_id, so duplicate rows give the same answer. A
     * failed query returns false.
     */
    public static boolean checkIfCityApplySales(int city_id) {
        boolean found=false;
        try {

            QueryBuilder<CitiesApplySalesTax, Integer> qb = MainApplication.citiesApplySalesTaxDao.queryBuilder();

            Where<CitiesApplySalesTax, Integer> where = qb.where();
            where.eq(JSON_CITY_ID,city_id);

            found = !where.query().isEmpty();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return  found;
    }
}
