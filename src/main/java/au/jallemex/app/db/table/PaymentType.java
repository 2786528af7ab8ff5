package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Cached payment types (cash, card, bank transfer ...). toString gives the name, so spinner
 * adapters show it.
 */
@DatabaseTable(tableName = "paymentType")
public class PaymentType implements CharSequence, Serializable {
    public static final String KEY_ID = "_id";
    public static final String KEY_NAME = "name";
    private static final String JSON_ID = "id";
    private static final String JSON_NAME = "name";

    @SerializedName(JSON_ID)
    @DatabaseField(columnName = KEY_ID, id = true)
    private Integer id;

    @SerializedName(JSON_NAME)
    @DatabaseField(columnName = KEY_NAME)
    private String name;

    public PaymentType() {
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void save() {
        try {
            MainApplication.paymentTypeDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every stored type ordered by name; an empty list when the query fails.
     */
    public static List<PaymentType> getAllPaymentTypeByName() {
        List<PaymentType> paymentTypes = new ArrayList<>();
        try {
            QueryBuilder<PaymentType, String> queryBuilder = MainApplication.paymentTypeDao.queryBuilder();
            queryBuilder.orderBy(KEY_NAME, true);
            paymentTypes = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return paymentTypes;
    }

    /**
     * Returns the name of the type with this id, or null when it is not stored.
     */
    public static String getPaymentTypeByID(int id) {
        try {
            PaymentType paymentType = MainApplication.paymentTypeDao.queryBuilder().where().eq(KEY_ID, id).queryForFirst();
            if (paymentType != null)
                return paymentType.getName();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int length() {
        return name.length();
    }

    @Override
    public char charAt(int index) {
        return name.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return name.subSequence(start, end);
    }

    @Override
    public String toString() {
        return name;
    }
}
