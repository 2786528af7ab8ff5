/*
 * Caches complaint types in the complaintType table; Gson reads id and name from JSON, and ORMLite
 * stores them through the DAO on MainApplication. The server id is the primary key, so save
 * replaces the cached type with the same id, and getComplaintType looks a type up by that id.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Cached complaint types; a complaint names its type through complaint_type_id.
 */
@DatabaseTable(tableName = "complaintType")
public class ComplaintType {
    public static final String KEY_ID = "_id";
    public static final String KEY_NAME = "name";
    private static final String JSON_ID = "id";
    private static final String JSON_NAME = "name";

    /**
     * id = true, not generated, so the server's id is the key and saving the same type twice
     * updates one row.
     */
    @SerializedName(JSON_ID)
    @DatabaseField(columnName = KEY_ID, id = true)
    private Integer id;

    @SerializedName(JSON_NAME)
    @DatabaseField(columnName = KEY_NAME)
    private String name;

    public ComplaintType() {
    }

    /**
     * The Integer is unboxed, so calling this on an object whose id was never set throws a
     * NullPointerException.
     */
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

    public void save() {
        try {
            // createOrUpdate inserts a new id or overwrites the stored row with that id; an
            // SQLException is only printed.
            MainApplication.complaintTypeDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The rows with this type id: one row, or an empty list when the type is not stored or the
     * query fails.
     */
    public static List<ComplaintType> getComplaintType(int complaintTypeId) {
        List<ComplaintType> complaintTypes = new ArrayList<>();
        try {
            QueryBuilder<ComplaintType, String> queryBuilder = MainApplication.complaintTypeDao.queryBuilder();
            // Filters on the primary key, so at most one row can match.
            queryBuilder.where().eq(KEY_ID, complaintTypeId);
            complaintTypes = queryBuilder.query();
        } catch (SQLException e) {
            // A failed query leaves the empty list from the start as the result.
            e.printStackTrace();
        }
        return complaintTypes;
    }
}
