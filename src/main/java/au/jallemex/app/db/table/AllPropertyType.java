package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Cached property types (house, unit, office ...) keyed by the server's id. The class is a
 * CharSequence over its name, so spinner adapters show the name.
 */
@DatabaseTable(tableName = "allPropertyType")
public class AllPropertyType implements CharSequence, Serializable {
    public static final String KEY_ID = "_id";
    public static final String KEY_PROPERTY_TYPE = "property_type";
    private static final String JSON_ID = "id";
    private static final String JSON_PROPERTY_TYPE = "property_type";

    @SerializedName(JSON_ID)
    @DatabaseField(columnName = KEY_ID, id = true)
    private Integer id;

    @SerializedName(JSON_PROPERTY_TYPE)
    @DatabaseField(columnName = KEY_PROPERTY_TYPE)
    private String propertyType;

    public AllPropertyType() {
    }

    /**
     * Unboxes the Integer id, so the id must be set first.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(String propertyType) {
        this.propertyType = propertyType;
    }

    public void save() {
        try {
            MainApplication.allPropertyTypeDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every stored type ordered by name; an empty list when the query fails.
     */
    public static List<AllPropertyType> getAllPropertyTypeByName() {
        List<AllPropertyType> allPropertyTypes = new ArrayList<>();
        try {
            QueryBuilder<AllPropertyType, String> queryBuilder = MainApplication.allPropertyTypeDao.queryBuilder();
            queryBuilder.orderBy(KEY_PROPERTY_TYPE, true);
            allPropertyTypes = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return allPropertyTypes;
    }

    /**
     * Resolves a type name, ignoring case, to its id as text; null when no row has that name.
     */
    public static String getPropertyTypeID(String propertyType) {
        String propertyTypeId = null;
        try {
            GenericRawResults<String[]> rawResults = MainApplication.allPropertyTypeDao.queryRaw("select " + KEY_ID + " from allPropertyType where " + KEY_PROPERTY_TYPE + " = ? COLLATE NOCASE", propertyType);
            List<String[]> results = rawResults.getResults();
            if (!results.isEmpty())
                propertyTypeId = results.get(0)[0];
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return propertyTypeId;
    }

    @Override
    public int length() {
        return propertyType.length();
    }

    @Override
    public char charAt(int index) {
        return propertyType.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return propertyType.subSequence(start, end);
    }

    @Override
    public String toString() {
        return propertyType;
    }
}
