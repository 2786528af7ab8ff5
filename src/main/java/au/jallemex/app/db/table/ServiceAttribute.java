/*
 * Persists the attributes of a booked service and finds their stored values. Gson fills an
 * attribute, including its attribute_values list, from the service JSON. The caller then points
 * the attribute at its BookingService and calls update(), which writes the row keyed by its text
 * id. Values live in the ServiceAttributeValue table and reach their attribute through that
 * table's service_attribute_id column. Both the lazy serviceAttributeValues collection and the
 * join in getValuesByService rely on that column. delete(bookingServiceId) clears only this table.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.app.MainApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An attribute chosen for a booked service (quantity, price, a dropdown choice ...), read from the
 * service's "service_attribute" array with the attribute keys ContractorAttribute uses. Its
 * chosen values are ServiceAttributeValue rows. The id is text: the server's id, or
 * "<booking service id>_<attribute id>" for attributes made while editing a service.
 */
@DatabaseTable(tableName = "serviceAttribute")
public class ServiceAttribute implements Serializable {
    /**
     * Column names; the attribute id, name, variable name, type and hidden-flag keys also serve as
     * the JSON names.
     */
    public static final String KEY_ID = "_id";
    public static final String KEY_BOOKING_SERVICE_ID = "booking_service_id";
    public static final String KEY_ATTRIBUTE_ID = "attribute_id";
    public static final String KEY_ATTRIBUTE_NAME = "attribute_name";
    public static final String KEY_ATTRIBUTE_VARIABLE_NAME = "attribute_variable_name";
    public static final String KEY_ATTRIBUTE_TYPE = "attribute_type";
    public static final String KEY_IS_HIDDEN = "is_hidden";
    public static final String KEY_IS_HIDDEN_CUSTOMER = "is_hidden_customer";
    /**
     * JSON key of the id; the column itself is _id.
     */
    private static final String JSON_ID = "service_attribute_id";
    private static final String JSON_VALUES = "attribute_values";

    /**
     * Not generated: the id must be set before update(), since createOrUpdate uses it both to
     * choose between insert and update and as the stored key.
     */
    @SerializedName(JSON_ID)
    @DatabaseField(columnName = KEY_ID, id = true)
    private String id;

    /**
     * The booked service; Booking.save points each attribute at its service before saving it.
     */
    @DatabaseField(columnName = KEY_BOOKING_SERVICE_ID, foreign = true)
    private BookingService bookingService;

    /**
     * The attribute's own id, as distinct from this row's text id.
     */
    @SerializedName(KEY_ATTRIBUTE_ID)
    @DatabaseField(columnName = KEY_ATTRIBUTE_ID)
    private int attributeID;

    @SerializedName(KEY_ATTRIBUTE_NAME)
    @DatabaseField(columnName = KEY_ATTRIBUTE_NAME)
    private String serviceAttrubuteName;

    /**
     * The name code reads, for example "unit_price" or "quantity".
     */
    @SerializedName(KEY_ATTRIBUTE_VARIABLE_NAME)
    @DatabaseField(columnName = KEY_ATTRIBUTE_VARIABLE_NAME)
    private String serviceAttributeVariableName;

    /**
     * Stored as the enum constant's name (ENUM_STRING), so stored rows depend on the
     * ViewTypeContractor constant names staying the same.
     */
    @SerializedName(KEY_ATTRIBUTE_TYPE)
    @DatabaseField(columnName = KEY_ATTRIBUTE_TYPE, dataType = DataType.ENUM_STRING)
    private ContractorAttribute.ViewTypeContractor viewTypeContractor;

    /**
     * Both hidden flags are read from JSON through NumberToBooleanAdapter.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName(KEY_IS_HIDDEN)
    @DatabaseField(columnName = KEY_IS_HIDDEN)
    private boolean is_hidden;

    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName(KEY_IS_HIDDEN_CUSTOMER)
    @DatabaseField(columnName = KEY_IS_HIDDEN_CUSTOMER)
    private boolean is_hidden_customer;

    /**
     * A lazy foreign collection: when the attribute is read from the database, iterating the
     * collection queries the ServiceAttributeValue rows whose service_attribute_id is this id.
     * When Gson builds the attribute, it is a plain collection of the parsed values, and update()
     * writes only this row, not those values.
     */
    @SerializedName(JSON_VALUES)
    @ForeignCollectionField(eager = false)
    private Collection<ServiceAttributeValue> serviceAttributeValues;

    /**
     * No-argument constructor that ORMLite and Gson use to create instances.
     */
    public ServiceAttribute() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public BookingService getBookingService() {
        return bookingService;
    }

    public void setBookingService(BookingService bookingService) {
        this.bookingService = bookingService;
    }

    public int getAttributeID() {
        return attributeID;
    }

    public void setAttributeID(int attributeID) {
        this.attributeID = attributeID;
    }

    public String getServiceAttrubuteName() {
        return serviceAttrubuteName;
    }

    public void setServiceAttrubuteName(String serviceAttrubuteName) {
        this.serviceAttrubuteName = serviceAttrubuteName;
    }

    public String getServiceAttributeVariableName() {
        return serviceAttributeVariableName;
    }

    public void setServiceAttributeVariableName(String serviceAttributeVariableName) {
        this.serviceAttributeVariableName = serviceAttributeVariableName;
    }

    public ContractorAttribute.ViewTypeContractor getViewTypeContractor() {
        return viewTypeContractor;
    }

    public void setViewTypeContractor(ContractorAttribute.ViewTypeContractor viewTypeContractor) {
        this.viewTypeContractor = viewTypeContractor;
    }

    public boolean is_hidden() {
        return is_hidden;
    }

    public void setIs_hidden(boolean is_hidden) {
        this.is_hidden = is_hidden;
    }

    public boolean isIs_hidden_customer() {
        return is_hidden_customer;
    }

    public void setIs_hidden_customer(boolean is_hidden_customer) {
        this.is_hidden_customer = is_hidden_customer;
    }

    public Collection<ServiceAttributeValue> getServiceAttributeValues() {
        return serviceAttributeValues;
    }

    public void setServiceAttributeValues(Collection<ServiceAttributeValue> serviceAttributeValues) {
        this.serviceAttributeValues = serviceAttributeValues;
    }

    /**
     * Writes the attribute, adding it when it is not stored yet.
     */
    public void update() {
        try {
            // Inserts or updates by id; a failed write is only printed.
            MainApplication.serviceattributeDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every stored value of every attribute of the booked service.
     */
    public static List<ServiceAttributeValue> getValuesByService(BookingService bookingService) {
        List<ServiceAttributeValue> values = new ArrayList<>();
        // A null service gives an empty list without touching the database.
        if (bookingService == null)
            return values;
        try {
            QueryBuilder<ServiceAttribute, Integer> attributeQueryBuilder = MainApplication.serviceattributeDao.queryBuilder();
            // Selects the attributes of this booked service by the service's id.
            attributeQueryBuilder.where().eq(KEY_BOOKING_SERVICE_ID, bookingService.getId());
            QueryBuilder<ServiceAttributeValue, Integer> valueQueryBuilder = MainApplication.serviceattributevalueDao.queryBuilder();
            // join links the value query to the attribute query through the value's foreign
            // service_attribute_id field, so only values of those attributes come back, in no set
            // order.
            valueQueryBuilder.join(attributeQueryBuilder);
            values = valueQueryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Removes every attribute of the booked service with this id; their values are removed
     * through ServiceAttributeValue.
     */
    public static void delete(int bookingServiceId) {
        try {
            // Any Exception is reported to Crashlytics and printed rather than thrown, so a failed
            // delete leaves the rows in place without the caller knowing.
            DeleteBuilder<ServiceAttribute, Integer> deleteBuilder = MainApplication.serviceattributeDao.deleteBuilder();
            deleteBuilder.where().eq(KEY_BOOKING_SERVICE_ID, bookingServiceId);
            deleteBuilder.delete();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }
}
