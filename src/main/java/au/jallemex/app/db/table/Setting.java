package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * Company settings for products on booked services, kept as a single row. A value of 1 means on:
 * product_visibility shows the products section, product_required asks for at least one product.
 */
@DatabaseTable(tableName = "setting")
public class Setting {
    public static final String KEY_ID = "_id";
    public static final String KEY_PRODUCT_VISIBILITY = "product_visibility";
    public static final String KEY_PRODUCT_REQUIRED = "product_required";

    /**
     * Always 1, so save replaces the one stored row.
     */
    @DatabaseField(columnName = KEY_ID, id = true)
    private int id = 1;

    @SerializedName(KEY_PRODUCT_VISIBILITY)
    @DatabaseField(columnName = KEY_PRODUCT_VISIBILITY)
    private int productVisibility;

    @SerializedName(KEY_PRODUCT_REQUIRED)
    @DatabaseField(columnName = KEY_PRODUCT_REQUIRED)
    private int productRequired;

    public Setting() {
    }

    public int getProductVisibility() {
        return productVisibility;
    }

    public void setProductVisibility(int productVisibility) {
        this.productVisibility = productVisibility;
    }

    public int getProductRequired() {
        return productRequired;
    }

    public void setProductRequired(int productRequired) {
        this.productRequired = productRequired;
    }

    public void save() {
        try {
            MainApplication.settingDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The stored settings, or null when none were saved yet or the query fails.
     */
    public static Setting getSetting() {
        try {
            return MainApplication.settingDao.queryBuilder().queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
}
