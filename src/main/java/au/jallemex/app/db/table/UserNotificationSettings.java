/*
 * Stores one named notification setting with an on or off status in an ORMLite table, filled from
 * JSON through Gson. It implements CharSequence by delegating every call to the name, so an
 * instance can be passed wherever text is expected. The static helpers clear or read the whole
 * table, and save inserts or updates a single row by id.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = "userNotificationSettings")
public class UserNotificationSettings implements CharSequence {
    private static final String TAG = "UserNotificationSettingsResponse";
    private final String KEY_SETTING_ID = "_id";
    private final String KEY_SETTING_NAME = "credential_name";
    private final String KEY_STATUS = "status";

    private final String JSON_SETTING_NAME = "credential_name";
    private final String JSON_STATUS = "status";

    /**
     * This field has no SerializedName, so Gson matches the JSON key "id" by field name.
     */
    @DatabaseField(columnName = KEY_SETTING_ID, id = true)
    private Integer id;

    @DatabaseField(columnName = KEY_SETTING_NAME)
    @SerializedName(JSON_SETTING_NAME)
    private String name;

    @DatabaseField(columnName = KEY_STATUS)
    @SerializedName(JSON_STATUS)
    private boolean status;

    public UserNotificationSettings() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getStatus() {
        return status;
    }

    /**
     * This is the only setter for status.
     */
    public void setActive(boolean status) {
        this.status = status;
    }

    /**
     * charAt, length, subSequence and toString all use name, so they throw NullPointerException
     * while name is null.
     */
    @Override
    public char charAt(int i) {
        return name.charAt(i);
    }

    @Override
    public int length() {
        return name.length();
    }

    @Override
    public CharSequence subSequence(int i, int i1) {
        // Returns the part of the name between the two bounds.
        return name.subSequence(i, i1);
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Removes every row in the table; an SQLException is only printed.
     */
    public static void delete() {
        try {
            MainApplication.userNotificationSettingsDao.deleteBuilder().delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void save() {
        try {
            MainApplication.userNotificationSettingsDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null, not an empty list, when the query throws.
     */
    public static List<UserNotificationSettings> getAllUserNotificationSetting() {
        List<UserNotificationSettings> userNotificationSettings;
        try {
            userNotificationSettings = MainApplication.userNotificationSettingsDao.queryBuilder().query();
            return userNotificationSettings;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
}
