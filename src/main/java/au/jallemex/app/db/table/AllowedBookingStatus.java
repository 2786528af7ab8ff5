package au.jallemex.app.db.table;

import android.graphics.Color;

import au.jallemex.app.app.MainApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The statuses the company uses, each with its display colour. type tells booking statuses
 * ("booking") from complaint statuses ("complaint"). The rows come with the booking lists, and
 * MainApplication keeps a copy in allowedBookingStatusArray for its name lookups.
 */
@DatabaseTable(tableName = "allowedBookingStatus")
public class AllowedBookingStatus implements Serializable {
    public static final String KEY_ID = "_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_COLOR = "color";
    public static final String KEY_TYPE = "type";
    private static final String JSON_ID = "id";
    /**
     * Colour used for a status that is not stored or has no colour.
     */
    private static final String DEFAULT_COLOR = "#afafaf";

    @SerializedName(JSON_ID)
    @DatabaseField(columnName = KEY_ID, id = true)
    private Integer id;

    @SerializedName(KEY_NAME)
    @DatabaseField(columnName = KEY_NAME)
    private String name;

    /**
     * A colour string that Color.parseColor reads, for example "#3c8dbc".
     */
    @SerializedName(KEY_COLOR)
    @DatabaseField(columnName = KEY_COLOR)
    private String color;

    @SerializedName(KEY_TYPE)
    @DatabaseField(columnName = KEY_TYPE)
    private String type;

    public AllowedBookingStatus() {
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

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void save() {
        try {
            MainApplication.allowedBookingStatusDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Upserts each status by id and then reloads MainApplication's copy, so the colours of
     * statuses that arrived after startup are found too.
     */
    public static void saveAllowBookingStatus(List<AllowedBookingStatus> allowedBookingStatuses) {
        try {
            for (AllowedBookingStatus allowedBookingStatus : allowedBookingStatuses) {
                allowedBookingStatus.save();
            }
            MainApplication.allowedBookingStatusArray = getAllowedBookingStatus();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Every stored status; an empty list when the query fails.
     */
    public static List<AllowedBookingStatus> getAllowedBookingStatus() {
        List<AllowedBookingStatus> allowedBookingStatuses = new ArrayList<>();
        try {
            allowedBookingStatuses = MainApplication.allowedBookingStatusDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return allowedBookingStatuses;
    }

    /**
     * The colour of the status with this name, ignoring case, as a colour int. An unknown status,
     * a missing colour or one Color.parseColor cannot read gives the grey #afafaf.
     */
    public static int getColorByStatus(String status) {
        String color = DEFAULT_COLOR;
        try {
            if (status != null) {
                List<String[]> results = MainApplication.allowedBookingStatusDao.queryRaw("select " + KEY_COLOR + " from allowedBookingStatus where " + KEY_NAME + " = ? COLLATE NOCASE", status).getResults();
                if (!results.isEmpty() && results.get(0)[0] != null && results.get(0)[0].length() > 0)
                    color = results.get(0)[0];
            }
            return Color.parseColor(color);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Color.parseColor(DEFAULT_COLOR);
    }
}
