package au.jallemex.app.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * MainApplication opens a DAO for this class but DatabaseHelper creates no table for it. ORMLite
 * needs at least one column to build the DAO.
 */
@DatabaseTable(tableName = "appOnBoarding")
public class AppOnBoarding {
    public static final String KEY_ID = "_id";

    @DatabaseField(columnName = KEY_ID, generatedId = true)
    private Integer id;

    public AppOnBoarding() {
    }
}
