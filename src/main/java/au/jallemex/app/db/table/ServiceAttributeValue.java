package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * A value chosen for a ServiceAttribute of a booked service, with the list value id (value_id)
 * and its cost. Set and multiselect attributes keep all their values as one JSON array in the
 * value of a single row (see Booking.saveServiceAttributeValue).
 */
@DatabaseTable(tableName = "serviceAttributeValue")
public class ServiceAttributeValue implements Serializable {
    public static final String KEY_ID = "_id";
    public static final String KEY_SERVICE_ATTRIBUTE_ID = "service_attribute_id";
    public static final String KEY_VALUE = "value";
    public static final String KEY_VALUE_ID = "value_id";
    public static final String KEY_COST = "cost";
    public static final String KEY_ADDITIONAL_TIME = "additional_time";
    private static final String JSON_ID = "id";

    @SerializedName(JSON_ID)
    @DatabaseField(columnName = KEY_ID, id = true)
    private int id;

    /**
     * The attribute the value belongs to; loaded with the value, since the lists show the
     * attribute's name next to the value.
     */
    @DatabaseField(columnName = KEY_SERVICE_ATTRIBUTE_ID, foreign = true, foreignAutoRefresh = true)
    private ServiceAttribute service_attribute;

    @SerializedName(KEY_VALUE)
    @DatabaseField(columnName = KEY_VALUE)
    private String value;

    @SerializedName(KEY_VALUE_ID)
    @DatabaseField(columnName = KEY_VALUE_ID)
    private String attributeValueID;

    @SerializedName(KEY_COST)
    @DatabaseField(columnName = KEY_COST)
    private String cost;

    @SerializedName(KEY_ADDITIONAL_TIME)
    @DatabaseField(columnName = KEY_ADDITIONAL_TIME)
    private String additional_time;

    public ServiceAttributeValue() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ServiceAttribute getService_attribute() {
        return service_attribute;
    }

    public void setService_attribute(ServiceAttribute service_attribute) {
        this.service_attribute = service_attribute;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getAttributeValueID() {
        return attributeValueID;
    }

    public void setAttributeValueID(String attributeValueID) {
        this.attributeValueID = attributeValueID;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getAdditional_time() {
        return additional_time;
    }

    public void setAdditional_time(String additional_time) {
        this.additional_time = additional_time;
    }

    /**
     * Writes the value, adding it when it is not stored yet.
     */
    public void update() {
        try {
            MainApplication.serviceattributevalueDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private static ServiceAttributeValue getFirstValue(String serviceAttributeId) {
        try {
            QueryBuilder<ServiceAttributeValue, Integer> queryBuilder = MainApplication.serviceattributevalueDao.queryBuilder();
            queryBuilder.where().eq(KEY_SERVICE_ATTRIBUTE_ID, new SelectArg(serviceAttributeId));
            queryBuilder.orderBy(KEY_ID, true);
            return queryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The value stored for the attribute with this id, or null when it has none.
     */
    public static String getServiceAtrributeID(String serviceAttributeId) {
        ServiceAttributeValue attributeValue = getFirstValue(serviceAttributeId);
        return attributeValue != null ? attributeValue.getValue() : null;
    }

    /**
     * The list value id stored for the attribute with this id, or null when it has none.
     */
    public static String getServiceAtrributeValueID(String serviceAttributeId) {
        ServiceAttributeValue attributeValue = getFirstValue(serviceAttributeId);
        return attributeValue != null ? attributeValue.getAttributeValueID() : null;
    }

    /**
     * The cost stored for the attribute with this id, or null when it has none.
     */
    public static String getServiceAttributeValueCostByAttributeId(String serviceAttributeId) {
        ServiceAttributeValue attributeValue = getFirstValue(serviceAttributeId);
        return attributeValue != null ? attributeValue.getCost() : null;
    }

    /**
     * The value of the booked service's attribute with this variable name, for example the unit
     * of "unit_price"; an empty string when the service has no such attribute or value.
     */
    public static String getServiceAttributeIDByName(String variableName, int bookingServiceId) {
        try {
            QueryBuilder<ServiceAttribute, Integer> attributeQueryBuilder = MainApplication.serviceattributeDao.queryBuilder();
            attributeQueryBuilder.where().eq(ServiceAttribute.KEY_BOOKING_SERVICE_ID, bookingServiceId)
                    .and().eq(ServiceAttribute.KEY_ATTRIBUTE_VARIABLE_NAME, new SelectArg(variableName));
            QueryBuilder<ServiceAttributeValue, Integer> valueQueryBuilder = MainApplication.serviceattributevalueDao.queryBuilder();
            valueQueryBuilder.join(attributeQueryBuilder);
            ServiceAttributeValue attributeValue = valueQueryBuilder.queryForFirst();
            if (attributeValue != null && attributeValue.getValue() != null)
                return attributeValue.getValue();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Removes every value of the attribute with this id.
     */
    public static void deleteByAttributeId(String serviceAttributeId) {
        try {
            DeleteBuilder<ServiceAttributeValue, Integer> deleteBuilder = MainApplication.serviceattributevalueDao.deleteBuilder();
            deleteBuilder.where().eq(KEY_SERVICE_ATTRIBUTE_ID, new SelectArg(serviceAttributeId));
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the one value with this id.
     */
    public static void delete(int id) {
        try {
            DeleteBuilder<ServiceAttributeValue, Integer> deleteBuilder = MainApplication.serviceattributevalueDao.deleteBuilder();
            deleteBuilder.where().eq(KEY_ID, id);
            deleteBuilder.delete();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }
}
