/*
 * Keeps the list of company services with this worker's offered flag and answers the questions the
 * screens ask of it. Each row is keyed by the server's id, so save() overwrites the stored row for
 * that id when the same service arrives again or its flag changes. The readers return the full
 * sorted list, only the offered services, or just whether any service is offered. Each turns a
 * SQLException into an empty list or false.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A service of the company and whether this field worker offers it (is_contractor_service). The
 * profile's services tab switches the flag.
 */
@DatabaseTable(tableName = "serviceAvailabilityItem")
public class ServiceAvailabilityItem implements Serializable {
    public static final String KEY_ID = "_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_IS_CONTRACTOR_SERVICE = "is_contractor_service";
    private static final String JSON_ID = "id";

    /**
     * The server's id, used as the primary key rather than generated.
     */
    @SerializedName(JSON_ID)
    @DatabaseField(columnName = KEY_ID, id = true)
    private int id;

    @SerializedName(KEY_NAME)
    @DatabaseField(columnName = KEY_NAME)
    private String name;

    /**
     * Read from JSON through NumberToBooleanAdapter; every query below filters or sorts on this
     * column.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName(KEY_IS_CONTRACTOR_SERVICE)
    @DatabaseField(columnName = KEY_IS_CONTRACTOR_SERVICE)
    private boolean is_contractor_service;

    public ServiceAvailabilityItem() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean is_contractor_service() {
        return is_contractor_service;
    }

    public void setIs_contractor_service(boolean is_contractor_service) {
        this.is_contractor_service = is_contractor_service;
    }

    /**
     * Inserts, or updates the row with the same id; a failure is only printed.
     */
    public void save() {
        try {
            MainApplication.serviceAvailabilityItemDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every service, the offered ones first, each group by name; an empty list when the query
     * fails.
     */
    public static List<ServiceAvailabilityItem> getAllServicesSortedByActive() {
        List<ServiceAvailabilityItem> items = new ArrayList<>();
        try {
            QueryBuilder<ServiceAvailabilityItem, Integer> queryBuilder = MainApplication.serviceAvailabilityItemDao.queryBuilder();
            queryBuilder.orderBy(KEY_IS_CONTRACTOR_SERVICE, false).orderBy(KEY_NAME, true);
            items = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * The services this field worker offers, by name.
     */
    public static List<ServiceAvailabilityItem> getActiveServices() {
        // Starts empty, so a failed query gives an empty list rather than null.
        List<ServiceAvailabilityItem> items = new ArrayList<>();
        try {
            QueryBuilder<ServiceAvailabilityItem, Integer> queryBuilder = MainApplication.serviceAvailabilityItemDao.queryBuilder();
            queryBuilder.where().eq(KEY_IS_CONTRACTOR_SERVICE, true);
            queryBuilder.orderBy(KEY_NAME, true);
            items = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * True when this field worker offers at least one service.
     */
    public static boolean isAvailableService() {
        try {
            // countOf runs a COUNT over the matching rows instead of loading them.
            return MainApplication.serviceAvailabilityItemDao.queryBuilder().where().eq(KEY_IS_CONTRACTOR_SERVICE, true).countOf() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // A failed count reads as no service offered.
        return false;
    }
}
