package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;

/**
 * Booking totals per status name as counted by the server, read when the local tables cannot
 * count a list themselves. Invoice and Booking read the total by name.
 */
@DatabaseTable(tableName = "bookingStatusCount")
public class BookingStatusCount {
    public static final String KEY_ID = "_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_TOTAL = "total";

    @DatabaseField(columnName = KEY_ID, generatedId = true)
    private Integer id;

    @SerializedName(KEY_NAME)
    @DatabaseField(columnName = KEY_NAME)
    private String name;

    @SerializedName(KEY_TOTAL)
    @DatabaseField(columnName = KEY_TOTAL)
    private int total;

    @SerializedName("count")
    private int count;

    @SerializedName("color")
    private String color;

    public BookingStatusCount() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getCount() {
        return count;
    }

    public String getColor() {
        return color;
    }

    /**
     * Keeps one row per name: the row already stored under this name is updated, otherwise a new
     * row is added.
     */
    public void save() {
        try {
            BookingStatusCount stored = MainApplication.bookingStatusCountDao.queryBuilder().where().eq(KEY_NAME, new SelectArg(name)).queryForFirst();
            if (stored != null)
                id = stored.id;
            MainApplication.bookingStatusCountDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
