/*
 * Maps a customer's contact person between the contacts JSON, which Gson reads through the
 * SerializedName keys, and the customerContact table, which ORMLite writes through the
 * DatabaseField columns. Rows belong to a customer through the foreign customer_id column, which
 * the static delete(customerId) filters on. getCustomerContactByID and deleteContact work on the
 * primary key instead. Every database call goes through MainApplication.customerContactDao and
 * catches its SQL errors, so callers get null or nothing rather than an exception.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Collection;

/**
 * A contact person of a customer, read from the customer's "contacts" array. Screens also build
 * an unsaved contact with id -1 from the customer's own details, so the customer can be picked
 * like a contact.
 */
@DatabaseTable(tableName = "customerContact")
public class CustomerContact implements Serializable {
    /**
     * Primary key column. Gson fills it from customer_contact_id, so the server's contact id is
     * the row id and save() updates the same row on a repeat sync.
     */
    public static final String KEY_ID = "_id";
    /**
     * Column holding only the owning customer's id, matched by delete(customerId).
     */
    public static final String KEY_CUSTOMER_ID = "customer_id";
    private static final String JSON_ID = "customer_contact_id";
    /**
     * For title through user_role the column name doubles as the JSON key, so renaming one of
     * these constants changes both the column and the parsed key. Only id, customer and
     * custom_fields differ.
     */
    private static final String KEY_TITLE = "title";
    private static final String KEY_FIRST_NAME = "first_name";
    private static final String KEY_LAST_NAME = "last_name";
    private static final String KEY_MOBILE1 = "mobile1";
    private static final String KEY_MOBILE2 = "mobile2";
    private static final String KEY_MOBILE3 = "mobile3";
    private static final String KEY_PHONE1 = "phone1";
    private static final String KEY_PHONE2 = "phone2";
    private static final String KEY_PHONE3 = "phone3";
    private static final String KEY_EMAIL1 = "email1";
    private static final String KEY_EMAIL2 = "email2";
    private static final String KEY_EMAIL3 = "email3";
    private static final String KEY_CUSTOMER_CONTACT_LABEL_ID = "customer_contact_label_id";
    private static final String KEY_USER_ROLE = "user_role";
    private static final String JSON_CUSTOM_FIELDS = "custom_fields";

    @SerializedName(JSON_ID)
    @DatabaseField(columnName = KEY_ID, id = true)
    private int id;

    /**
     * The owning customer; Booking.save and Customer point each contact at it before saving.
     */
    @DatabaseField(columnName = KEY_CUSTOMER_ID, foreign = true)
    private Customer customer;

    @SerializedName(KEY_TITLE)
    @DatabaseField(columnName = KEY_TITLE)
    private String title;

    @SerializedName(KEY_FIRST_NAME)
    @DatabaseField(columnName = KEY_FIRST_NAME)
    private String first_name;

    @SerializedName(KEY_LAST_NAME)
    @DatabaseField(columnName = KEY_LAST_NAME)
    private String last_name;

    @SerializedName(KEY_MOBILE1)
    @DatabaseField(columnName = KEY_MOBILE1)
    private String mobile1;

    @SerializedName(KEY_MOBILE2)
    @DatabaseField(columnName = KEY_MOBILE2)
    private String mobile2;

    @SerializedName(KEY_MOBILE3)
    @DatabaseField(columnName = KEY_MOBILE3)
    private String mobile3;

    @SerializedName(KEY_PHONE1)
    @DatabaseField(columnName = KEY_PHONE1)
    private String phone1;

    @SerializedName(KEY_PHONE2)
    @DatabaseField(columnName = KEY_PHONE2)
    private String phone2;

    @SerializedName(KEY_PHONE3)
    @DatabaseField(columnName = KEY_PHONE3)
    private String phone3;

    @SerializedName(KEY_EMAIL1)
    @DatabaseField(columnName = KEY_EMAIL1)
    private String email1;

    @SerializedName(KEY_EMAIL2)
    @DatabaseField(columnName = KEY_EMAIL2)
    private String email2;

    @SerializedName(KEY_EMAIL3)
    @DatabaseField(columnName = KEY_EMAIL3)
    private String email3;

    /**
     * Stays 0 when the JSON has no label id, since an int cannot be null.
     */
    @SerializedName(KEY_CUSTOMER_CONTACT_LABEL_ID)
    @DatabaseField(columnName = KEY_CUSTOMER_CONTACT_LABEL_ID)
    private int customerContactLabelId;

    /**
     * "contractor" marks a contact that is a field worker of the company.
     */
    @SerializedName(KEY_USER_ROLE)
    @DatabaseField(columnName = KEY_USER_ROLE)
    private String user_role;

    /**
     * The customer's custom field values, sent back when the primary contact is saved.
     */
    @SerializedName(JSON_CUSTOM_FIELDS)
    private Collection<CustomerCustomField> custom_fields;

    public CustomerContact() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * After a query only the id of this customer is set, because the foreign field has no
     * auto-refresh. The customer's other fields stay empty until it is refreshed.
     */
    public Customer getCustomer() {
        return customer;
    }

    /**
     * The contact is stored under this customer's id, so the customer needs its id set before
     * save().
     */
    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getMobile1() {
        return mobile1;
    }

    public void setMobile1(String mobile1) {
        this.mobile1 = mobile1;
    }

    public String getMobile2() {
        return mobile2;
    }

    public void setMobile2(String mobile2) {
        this.mobile2 = mobile2;
    }

    public String getMobile3() {
        return mobile3;
    }

    public void setMobile3(String mobile3) {
        this.mobile3 = mobile3;
    }

    public String getPhone1() {
        return phone1;
    }

    public void setPhone1(String phone1) {
        this.phone1 = phone1;
    }

    public String getPhone2() {
        return phone2;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }

    public String getPhone3() {
        return phone3;
    }

    public void setPhone3(String phone3) {
        this.phone3 = phone3;
    }

    public String getEmail1() {
        return email1;
    }

    public void setEmail1(String email1) {
        this.email1 = email1;
    }

    public String getEmail2() {
        return email2;
    }

    public void setEmail2(String email2) {
        this.email2 = email2;
    }

    public String getEmail3() {
        return email3;
    }

    public void setEmail3(String email3) {
        this.email3 = email3;
    }

    public int getCustomerContactLabelId() {
        return customerContactLabelId;
    }

    public void setCustomerContactLabelId(int customerContactLabelId) {
        this.customerContactLabelId = customerContactLabelId;
    }

    public String getUser_role() {
        return user_role;
    }

    public void setUser_role(String user_role) {
        this.user_role = user_role;
    }

    /**
     * Filled only from JSON. A contact read from the table returns null here, because the field
     * has no column.
     */
    public Collection<CustomerCustomField> getCustom_fields() {
        return custom_fields;
    }

    /**
     * createOrUpdate inserts or updates by the contact id. The foreign customer is stored by id
     * only and is not saved along with the contact, and custom_fields is not stored at all. An SQL
     * error is printed and swallowed.
     */
    public void save() {
        try {
            MainApplication.customerContactDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for no match and for a query error alike.
     */
    public static CustomerContact getCustomerContactByID(int id) {
        try {
            // The id is the primary key, so at most one row matches and queryForFirst returns it
            // or null.
            return MainApplication.customerContactDao.queryBuilder().where().eq(KEY_ID, id).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Removes every contact of the customer.
     */
    public static void delete(int customerId) {
        // A single DELETE with a WHERE on customer_id removes all of the customer's contacts in
        // one statement. Any exception, not only an SQL one, is recorded in Crashlytics and
        // printed instead of thrown.
        try {
            DeleteBuilder<CustomerContact, Integer> deleteBuilder = MainApplication.customerContactDao.deleteBuilder();
            deleteBuilder.where().eq(KEY_CUSTOMER_ID, customerId);
            deleteBuilder.delete();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Removes the one contact with this id.
     */
    public static void deleteContact(int id) {
        // Unlike delete(customerId), this catches only SQLException and only prints it, with
        // nothing sent to Crashlytics. Deleting an id that has no row does nothing.
        try {
            DeleteBuilder<CustomerContact, Integer> deleteBuilder = MainApplication.customerContactDao.deleteBuilder();
            deleteBuilder.where().eq(KEY_ID, id);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
