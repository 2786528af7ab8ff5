/*
 * Maps a company custom field filled in for a customer between its JSON and the
 * customerCustomField table. In the JSON its values are nested under attribute_values. In the
 * database each value is a CustomerCustomFieldValues row pointing back at the field. The static
 * deleteCustomerCustomField removes a customer's fields and their values through
 * MainApplication.customerCustomFieldsDao and customerCustomFieldValuesDao. It deletes the values
 * first, because values reference field ids and not the customer.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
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
 * A company custom field filled in for a customer (or a user profile), read from the
 * "custom_fields" arrays with the attribute keys ContractorAttribute uses. Its values are
 * CustomerCustomFieldValues rows.
 */
@DatabaseTable(tableName = "customerCustomField")
public class CustomerCustomField implements Serializable {
    public static final String KEY_ID = "_id";
    public static final String KEY_CUSTOMER_ID = "customer_id";
    /**
     * For attribute_id, attribute_name and attribute_type the column name doubles as the JSON key.
     * The primary key instead reads from original_customer_attribute_id.
     */
    public static final String KEY_ATTRIBUTE_ID = "attribute_id";
    public static final String KEY_ATTRIBUTE_NAME = "attribute_name";
    public static final String KEY_ATTRIBUTE_TYPE = "attribute_type";
    private static final String JSON_ID = "original_customer_attribute_id";
    private static final String JSON_VALUES = "attribute_values";

    @SerializedName(JSON_ID)
    @DatabaseField(columnName = KEY_ID, id = true)
    private int id;

    /**
     * Has no SerializedName, so a parsed field has a null customer until setCustomer is called.
     * The column stores only the customer's id.
     */
    @DatabaseField(columnName = KEY_CUSTOMER_ID, foreign = true)
    private Customer customer;

    @SerializedName(KEY_ATTRIBUTE_ID)
    @DatabaseField(columnName = KEY_ATTRIBUTE_ID)
    private int attribute_id;

    @SerializedName(KEY_ATTRIBUTE_NAME)
    @DatabaseField(columnName = KEY_ATTRIBUTE_NAME)
    private String attribute_name;

    /**
     * Stored under the enum constant's name. An attribute_type string with no matching constant
     * reads as null with Gson's default enum handling.
     */
    @SerializedName(KEY_ATTRIBUTE_TYPE)
    @DatabaseField(columnName = KEY_ATTRIBUTE_TYPE, dataType = DataType.ENUM_STRING)
    private ContractorAttribute.ViewTypeContractor viewTypeContractor;

    /**
     * From JSON this is a plain collection. From a query, ORMLite sets a lazy collection that runs
     * a query on the values table each time it is iterated, so iterating it again repeats that
     * query.
     */
    @SerializedName(JSON_VALUES)
    @ForeignCollectionField(eager = false)
    private Collection<CustomerCustomFieldValues> customerCustomFieldValues;

    public CustomerCustomField() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public int getAttribute_id() {
        return attribute_id;
    }

    public void setAttribute_id(int attribute_id) {
        this.attribute_id = attribute_id;
    }

    public String getAttribute_name() {
        return attribute_name;
    }

    public void setAttribute_name(String attribute_name) {
        this.attribute_name = attribute_name;
    }

    public ContractorAttribute.ViewTypeContractor getViewTypeContractor() {
        return viewTypeContractor;
    }

    public void setViewTypeContractor(ContractorAttribute.ViewTypeContractor viewTypeContractor) {
        this.viewTypeContractor = viewTypeContractor;
    }

    public Collection<CustomerCustomFieldValues> getCustomerCustomFieldValues() {
        return customerCustomFieldValues;
    }

    public void setCustomerCustomFieldValues(Collection<CustomerCustomFieldValues> customerCustomFieldValues) {
        this.customerCustomFieldValues = customerCustomFieldValues;
    }

    /**
     * Removes the customer's custom fields together with their values.
     */
    public static void deleteCustomerCustomField(Customer customer) {
        if (customer == null)
            return;
        try {
            // Loads only the id column of the customer's fields, which is all the values delete
            // needs.
            QueryBuilder<CustomerCustomField, Integer> fieldQueryBuilder = MainApplication.customerCustomFieldsDao.queryBuilder();
            fieldQueryBuilder.selectColumns(KEY_ID).where().eq(KEY_CUSTOMER_ID, customer.getId());
            List<Integer> fieldIds = new ArrayList<>();
            for (CustomerCustomField customerCustomField : fieldQueryBuilder.query()) {
                fieldIds.add(customerCustomField.getId());
            }
            // A customer with no fields has no values to remove, so the IN delete is skipped and
            // only the field delete runs.
            if (!fieldIds.isEmpty()) {
                DeleteBuilder<CustomerCustomFieldValues, Integer> valuesDeleteBuilder = MainApplication.customerCustomFieldValuesDao.deleteBuilder();
                valuesDeleteBuilder.where().in(CustomerCustomFieldValues.KEY_CUSTOMER_CUSTOM_FIELD_ID, fieldIds);
                valuesDeleteBuilder.delete();
            }
            // Runs after the values delete, because once the fields are gone their ids can no
            // longer be found from the customer.
            DeleteBuilder<CustomerCustomField, Integer> deleteBuilder = MainApplication.customerCustomFieldsDao.deleteBuilder();
            deleteBuilder.where().eq(KEY_CUSTOMER_ID, customer.getId());
            deleteBuilder.delete();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }
}
