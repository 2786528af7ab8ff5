/*
 * Customer is a row of the ORMLite "customer" table that Gson also fills from JSON, so most fields
 * carry both a column name and a JSON key, while some carry only a JSON key and are never stored.
 * Static helpers read, search and delete rows through MainApplication.customerDao. saveCustomers
 * and update write a customer together with its contacts and custom fields, and each custom field
 * then writes its own values. Several getters turn null into "" and keep it, and several pass the
 * stored text through Utils.decodeRequestObjects and write the result back, so reading a field can
 * change what a later save stores. The quick search fills one shared static list that each call
 * clears and refills.
 */
package au.jallemex.app.db.table;

import android.util.Log;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.api.adapters.StringToDoubleAdapter;
import au.jallemex.app.app.MainApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "customer")
public class Customer implements Serializable {

    /**
     * Shared by every caller: getCustomerByQuickSearch clears and refills this list and returns
     * the list itself, so a result held from an earlier search changes when the next search runs.
     */
    public static List<Customer> quickSearchCustomerList = new ArrayList<>();

    /**
     * Column names for queries. The static ones from KEY_CUSTOMER_ID onward are the ones used by
     * the static query and delete helpers below, and "_id" matches the id column.
     */
    private final String KEY_CUSTOMER_ADDRESS = "address";
    private final String KEY_POSTCODE = "postcode";
    private final String KEY_FIRST_NAME1 = "first_name1";
    private final String KEY_LAST_NAME1 = "last_name1";
    private final String KEY_STATE = "state";
    private final String KEY_BUSINESS_NAME = "business_name";
    private final String KEY_STREET_ADDRESS = "street_address";
    private final String KEY_USER_ROLE = "user_role";
    private final String KEY_COUNTRY_CODE = "country_code";
    private static final String KEY_CUSTOMER_ID = "_id";
    private static final String KEY_CUSTOMER_NAME = "name";
    private static final String KEY_CUSTOMER_EMAIL1 = "email1";
    private static final String KEY_CUSTOMER_EMAIL2 = "email2";
    private static final String KEY_CUSTOMER_EMAIL3 = "email3";
    private static final String KEY_CUSTOMER_MOBILE1 = "mobile1";
    private static final String KEY_CUSTOMER_MOBILE2 = "mobile2";
    private static final String KEY_CUSTOMER_MOBILE3 = "mobile3";
    private static final String KEY_CUSTOMER_PHONE1 = "phone1";
    private static final String KEY_CUSTOMER_PHONE2 = "phone2";
    private static final String KEY_CUSTOMER_PHONE3 = "phone3";
    private static final String KEY_CUSTOMER_CITY = "city";
    private static final String KEY_CUSTOMER_COUNTRY = "country";
    private static final String KEY_CUSTOMER_FAX = "fax";
    private static final String KEY_CUSTOMER_TYPE = "customer_type";

    private final String JSON_CUSTOMER_ID = "customer_id";
    private final String JSON_CUSTOMER_NAME = "name";
    private final String JSON_CUSTOMER_EMAIL1 = "email1";
    private final String JSON_CUSTOMER_EMAIL2 = "email2";
    private final String JSON_CUSTOMER_EMAIL3 = "email3";
    private final String JSON_CUSTOMER_MOBILE1 = "mobile1updated";
    private final String JSON_CUSTOMER_MOBILE2 = "mobile2updated";
    private final String JSON_CUSTOMER_MOBILE3 = "mobile3updated";
    private final String JSON_CUSTOMER_PHONE1 = "phone1updated";
    private final String JSON_CUSTOMER_PHONE2 = "phone2updated";
    private final String JSON_CUSTOMER_PHONE3 = "phone3updated";
    private final String JSON_CUSTOMER_CITY = "city";
    private final String JSON_CUSTOMER_COUNTRY = "country";
    private final String JSON_CUSTOMER_ADDRESS = "address";
    private final String JSON_CUSTOMER_FAX = "fax";
    private final String JSON_COUNTRY_ID = "country_id";
    private final String JSON_UNIT_LOT_NUMBER = "unit_lot_number";
    private final String JSON_STREET_NUMBER = "street_number";
    private final String JSON_STREET_ADDRESS = "street_address";
    private final String JSON_SUBURB = "suburb";
    private final String JSON_STATE = "state";
    private final String JSON_POSTCODE = "postcode";
    private final String JSON_FIRST_NAME1 = "first_name1";
    private final String JSON_FIRST_NAME2 = "first_name2";
    private final String JSON_FIRST_NAME3 = "first_name3";
    private final String JSON_LAST_NAME1 = "last_name1";
    private final String JSON_LAST_NAME2 = "last_name2";
    private final String JSON_LAST_NAME3 = "last_name3";
    private final String JSON_CUSTOMER_TYPE = "customer_type";
    private final String JSON_BUSINESS_NAME = "business_name";
    private final String JSON_PO_BOX = "po_box";
    private final String JSON_COMPANY_NAME = "company_name";
    private final String JSON_TITLE1 = "title1";
    private final String JSON_TITLE2 = "title2";
    private final String JSON_TITLE3 = "title3";
    private final String JSON_CUSTOMERTYPE_ID = "customer_type_id";
    private final String JSON_CITY_ID = "city_id";
    private final String JSON_CONTACTS = "contacts";
    private final String JSON_USER_ROLE = "user_role";
    private final String JSON_CUSTOMER_AVATAR = "customer_avatar";
    private final String JSON_GET_FIRST_TIME_OFFER = "get_first_time_offer";
    private final String JSON_COUNTRY_CODE = "country_code";
    private final String JSON_CUSTOM_FIELDS = "custom_fields";

    /**
     * customer id
     */
    @DatabaseField(columnName = "_id", id = true)
    @SerializedName("customer_id")
    private Integer id;

    /**
     * customer name
     */
    @DatabaseField(columnName = "name")
    @SerializedName("name")
    private String name;

    /**
     * Primary email
     */
    @DatabaseField(columnName = "email1")
    @SerializedName("email1")
    private String email1;

    /**
     * Secondary email
     */
    @DatabaseField(columnName = "email2")
    @SerializedName("email2")
    private String email2;

    /**
     * Third email
     */
    @DatabaseField(columnName = "email3")
    @SerializedName("email3")
    private String email3;

    /**
     * Primary mobile number
     */
    @DatabaseField(columnName = "mobile1")
    @SerializedName("mobile1updated")
    private String mobile1;

    /**
     * Second mobile number
     */
    @DatabaseField(columnName = "mobile2")
    @SerializedName("mobile2updated")
    private String mobile2;

    /**
     * Third mobile number
     */
    @DatabaseField(columnName = "mobile3")
    @SerializedName("mobile3updated")
    private String mobile3;

    /**
     * Phone 1 number
     */
    @DatabaseField(columnName = "phone1")
    @SerializedName("phone1updated")
    private String phone1;

    /**
     * Phone 2 number
     */
    @DatabaseField(columnName = "phone2")
    @SerializedName("phone2updated")
    private String phone2;

    /**
     * Phone 3 number
     */
    @DatabaseField(columnName = "phone3")
    @SerializedName("phone3updated")
    private String phone3;

    /**
     * Customer city
     */
    @DatabaseField(columnName = "city")
    @SerializedName("city")
    private String city;

    /**
     * Customer country
     */
    @DatabaseField(columnName = "country")
    @SerializedName("country")
    private String country;

    /**
     * Customer address
     */
    @SerializedName("address")
    @DatabaseField(columnName = "address")
    private String address;

    /**
     * Customer fax
     */
    @DatabaseField(columnName = "fax")
    @SerializedName("fax")
    private String fax;

    /**
     * Stored as a column and read from JSON. The numeric customer_type_id further down is a
     * separate JSON-only field.
     */
    @DatabaseField(columnName = "customer_type")
    @SerializedName("customer_type")
    private String customer_type;
    @SerializedName("unit_lot_number")
    private String unit_lot_number;

    /**
     * JSON-only like unit_lot_number, so it is lost after a round trip through the table.
     */
    @SerializedName("street_number")
    private String street_number;

    @DatabaseField(columnName = "street_address")
    @SerializedName("street_address")
    private String street_address;

    @SerializedName("suburb")
    private String suburb;

    @DatabaseField(columnName = "state")
    @SerializedName("state")
    private String state;

    @DatabaseField(columnName = "postcode")
    @SerializedName("postcode")
    private String postcode;

    /**
     * Primitive int, so it is 0 when the JSON has no "country_id" key. It is not stored in the
     * table.
     */
    @SerializedName("country_id")
    private int country_id;

    /**
     * Only the first of the three first names has a column. first_name2 and first_name3 exist only
     * while the object comes from JSON.
     */
    @SerializedName("first_name1")
    @DatabaseField(columnName = "first_name1")
    private String first_name1;


    @SerializedName("first_name2")
    private String first_name2;

    @SerializedName("first_name3")
    private String first_name3;

    /**
     * As with first names, only last_name1 is persisted.
     */
    @SerializedName("last_name1")
    @DatabaseField(columnName = "last_name1")
    private String last_name1;

    @SerializedName("last_name2")
    private String last_name2;

    @SerializedName("last_name3")
    private String last_name3;


    @ForeignCollectionField(eager = false)
    private Collection<Booking> bookings;

    @DatabaseField(columnName = "business_name")
    @SerializedName("business_name")
    private String business_name;

    @SerializedName("po_box")
    private String po_box;

    @SerializedName("company_name")
    private String company_name;

    @SerializedName("title1")
    private String title1;

    @SerializedName("title2")
    private String title2;

    @SerializedName("title3")
    private String title3;

    @SerializedName("customer_type_id")
    private int customertype_id;

    @SerializedName("city_id")
    private int city_id;

    /**
     * Filled from JSON "contacts" on download and lazily by ORMLite on load. saveCustomerContacts
     * walks this collection to write each contact with a link back to this customer.
     */
    @SerializedName("contacts")
    @ForeignCollectionField(eager = false)
    private Collection<CustomerContact> customerContacts;

    @SerializedName("user_role")
    @DatabaseField(columnName = "user_role")
    private String user_role;

    @SerializedName("customer_avatar")
    private String customer_avatar;

    /**
     * Gson reads "get_first_time_offer" through NumberToBooleanAdapter instead of its default
     * boolean handling. The field has no column, so it is false on a customer loaded from the
     * table.
     */
    @SerializedName("get_first_time_offer")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean first_time_offer;

    @SerializedName("country_code")
    private String country_code;

    /**
     * Also read through NumberToBooleanAdapter and not stored.
     */
    @SerializedName("as_booking_address")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean as_booking_address;

    @SerializedName("notes")
    private String notes;

    /**
     * Read through StringToDoubleAdapter. As a primitive it is 0.0 when the key is absent, and it
     * is not persisted.
     */
    @SerializedName("lat")
    @JsonAdapter(StringToDoubleAdapter.class)
    private double lat;

    @SerializedName("lon")
    @JsonAdapter(StringToDoubleAdapter.class)
    private double lon;

    /**
     * Custom fields arrive in JSON under "custom_fields". saveCustomerAttribute writes each one
     * and then its values, and update() deletes the stored ones before rewriting them.
     */
    @ForeignCollectionField(eager = false)
    @SerializedName("custom_fields")
    private Collection<CustomerCustomField> custom_fields;

    /**
     * JSON-only, so null on any customer loaded from the table.
     */
    @SerializedName("timezone")
    private String timezone;

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public Collection<CustomerCustomField> getCustom_fields() {
        return custom_fields;
    }

    public void setCustom_fields(Collection<CustomerCustomField> custom_fields) {
        this.custom_fields = custom_fields;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    /**
     * Replaces null with "" and keeps it, so after the first call the field is never null and a
     * later save writes "".
     */
    public String getNotes() {
        if (notes == null)
            notes = "";
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public boolean isAs_booking_address() {
        return as_booking_address;
    }

    public void setAs_booking_address(boolean as_booking_address) {
        this.as_booking_address = as_booking_address;
    }

    /**
     * Same null-to-"" replacement as getNotes, kept in the field.
     */
    public String getCountry_code() {
        if (country_code == null)
            country_code = "";
        return country_code;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
    }

    public String getUser_role() {
        return user_role;
    }

    public void setUser_role(String user_role) {
        this.user_role = user_role;
    }

    public Collection<CustomerContact> getCustomerContacts() {
        return customerContacts;
    }

    public void setCustomerContacts(Collection<CustomerContact> customerContacts) {
        this.customerContacts = customerContacts;
    }

    public String getCustomer_avatar() {
        return customer_avatar;
    }

    public void setCustomer_avatar(String customer_avatar) {
        this.customer_avatar = customer_avatar;
    }

    public int getCity_id() {
        return city_id;
    }

    public void setCity_id(int city_id) {
        this.city_id = city_id;
    }


    public int getCustomertype_id() {
        return customertype_id;
    }

    public void setCustomertype_id(int customertype_id) {
        this.customertype_id = customertype_id;
    }

    public String getTitle1() {
        return title1;
    }

    public void setTitle1(String title1) {
        this.title1 = title1;
    }

    public String getTitle2() {
        return title2;
    }

    public void setTitle2(String title2) {
        this.title2 = title2;
    }

    public String getTitle3() {
        return title3;
    }

    public void setTitle3(String title3) {
        this.title3 = title3;
    }


    public String getCompany_name() {
        return company_name;
    }

    public void setCompany_name(String company_name) {
        this.company_name = company_name;
    }


    public String getPo_box() {
        return po_box;
    }

    public void setPo_box(String po_box) {
        this.po_box = po_box;
    }


    public String getCustomer_type() {
        return customer_type;
    }

    public void setCustomer_type(String customer_type) {
        this.customer_type = customer_type;
    }


    public String getBusiness_name() {
        return business_name;
    }

    public void setBusiness_name(String business_name) {
        this.business_name = business_name;
    }

    /**
     * Unboxes the Integer id, so it throws NullPointerException when id was never set, for example
     * when the JSON had no "customer_id". save() calls this after the row write.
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

    /**
     * Returns "" for null without changing the field. getMobile2 and getMobile3 instead store the
     * "" back.
     */
    public String getEmail1() {
        return email1 == null ? "" : email1;
    }

    public void setEmail1(String email1) {
        this.email1 = email1;
    }

    public String getEmail2() {
        return email2 == null ? "" : email2;
    }

    public void setEmail2(String email2) {
        this.email2 = email2;
    }

    public String getEmail3() {
        return email3 == null ? "" : email3;
    }

    public void setEmail3(String email3) {
        this.email3 = email3;
    }

    public String getMobile1() {
        return mobile1 == null ? "" : mobile1;
    }

    public void setMobile1(String mobile1) {
        this.mobile1 = mobile1;
    }

    /**
     * Stores "" into the field when it was null, so a later save writes an empty string rather
     * than NULL.
     */
    public String getMobile2() {

        if (mobile2 == null)
            mobile2 = "";
        return mobile2;
    }

    public void setMobile2(String mobile2) {
        this.mobile2 = mobile2;
    }

    public String getMobile3() {
        if (mobile3 == null)
            mobile3 = "";
        return mobile3;
    }

    public void setMobile3(String mobile3) {
        this.mobile3 = mobile3;
    }

    /**
     * Unlike the mobile getters, the phone getters return null unchanged.
     */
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

    /**
     * The processed text replaces the field, so each call runs Utils.decodeRequestObjects again on
     * the previous result. Because ORMLite reads the field itself, a later save or update writes
     * the processed value.
     */
    public String getCity() {
        if (city != null) {
            city = Utils.decodeRequestObjects(city);
        }
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getUnit_lot_number() {
        return unit_lot_number;
    }

    public void setUnit_lot_number(String unit_lot_number) {
        this.unit_lot_number = unit_lot_number;
    }

    /**
     * Same write-back as getCity. The field has no column, so the result only lives in memory.
     */
    public String getStreet_number() {
        if (street_number != null)
            street_number = Utils.decodeRequestObjects(street_number);


        return street_number;
    }

    public void setStreet_number(String street_number) {
        this.street_number = street_number;
    }

    public String getStreet_address() {
        if (street_address != null)
            street_address = Utils.decodeRequestObjects(street_address);
        return street_address;
    }

    public void setStreet_address(String street_address) {
        this.street_address = street_address;
    }

    /**
     * Null becomes "", and any other value is passed through Utils.decodeRequestObjects. Either
     * way the result is written back into the field.
     */
    public String getSuburb() {
        if (suburb != null) {
            suburb = Utils.decodeRequestObjects(suburb);
        } else {
            suburb = "";
        }
        return suburb;
    }

    public void setSuburb(String suburb) {
        this.suburb = suburb;
    }

    /**
     * Write-back as in getCity. A null state stays null.
     */
    public String getState() {
        if (state != null)
            state = Utils.decodeRequestObjects(state);
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * Write-back as in getCity. Since postcode is a column, the processed text is what the next
     * save stores.
     */
    public String getPostcode() {
        if (postcode != null)
            postcode = Utils.decodeRequestObjects(postcode);
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public int getCountry_id() {
        return country_id;
    }

    public void setCountry_id(int country_id) {
        this.country_id = country_id;
    }

    public String getFirst_name1() {
        return first_name1;
    }

    public void setFirst_name1(String first_name1) {
        this.first_name1 = first_name1;
    }

    public String getFirst_name2() {
        return first_name2;
    }

    public void setFirst_name2(String first_name2) {
        this.first_name2 = first_name2;
    }

    public String getFirst_name3() {
        return first_name3;
    }

    public void setFirst_name3(String first_name3) {
        this.first_name3 = first_name3;
    }

    public String getLast_name1() {
        return last_name1;
    }

    public void setLast_name1(String last_name1) {
        this.last_name1 = last_name1;
    }

    public String getLast_name2() {
        return last_name2;
    }

    public void setLast_name2(String last_name2) {
        this.last_name2 = last_name2;
    }

    public String getLast_name3() {
        return last_name3;
    }

    public void setLast_name3(String last_name3) {
        this.last_name3 = last_name3;
    }


    public Collection<Booking> getBookings() {
        return bookings;
    }

    public void setBookings(Collection<Booking> bookings) {
        this.bookings = bookings;
    }


    /**
     * Returns name unchanged, so the result is null when no name was set.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * ORMLite needs a no-argument constructor to build objects from query rows.
     */
    public Customer() {

    }

    /**
     * Returns null for a null id, when no row matches, and when the query throws SQLException. The
     * exception is only printed, so a caller cannot tell a failure from "not found".
     */
    public static Customer getCustomerByID(Integer id) {

        if (id == null)
            return null;

        Customer customer = null;
        try {
            customer = MainApplication.customerDao.queryBuilder().where().eq(KEY_CUSTOMER_ID, id).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return customer;
    }

    /**
     * Matches quickSearchText anywhere in 13 columns joined by OR. For example, "0412" becomes
     * "%0412%" and returns every row with that text in the name, any email, mobile, phone, fax,
     * country or city. Address, state and postcode are not searched. A null text becomes the
     * pattern "%null%", and % or _ typed by the user act as LIKE wildcards. A null user returns
     * null without querying.
     */
    public static List<Customer> getCustomerByQuickSearch(User user, String quickSearchText) {

        if (user == null) {
            return null;
        }

        List<Customer> customerList = null;
        try {

            // Cleared before the query, so after a failed query the shared list is empty and the
            // method returns null.
            quickSearchCustomerList.clear();
            QueryBuilder<Customer, Integer> queryBuilder = MainApplication.customerDao.queryBuilder();
            // search text is bound as arguments, one SelectArg per column
            String pattern = "%" + quickSearchText + "%";
            queryBuilder.where().like(KEY_CUSTOMER_NAME, new SelectArg(pattern)).or().like(KEY_CUSTOMER_EMAIL1, new SelectArg(pattern)).or().like(KEY_CUSTOMER_EMAIL2, new SelectArg(pattern)).or().like(KEY_CUSTOMER_EMAIL3, new SelectArg(pattern)).or().like(KEY_CUSTOMER_MOBILE1, new SelectArg(pattern)).or().like(KEY_CUSTOMER_MOBILE2, new SelectArg(pattern)).or().like(KEY_CUSTOMER_MOBILE3, new SelectArg(pattern)).or().like(KEY_CUSTOMER_PHONE1, new SelectArg(pattern)).or().like(KEY_CUSTOMER_PHONE2, new SelectArg(pattern)).or().like(KEY_CUSTOMER_PHONE3, new SelectArg(pattern)).or().like(KEY_CUSTOMER_FAX, new SelectArg(pattern)).or().like(KEY_CUSTOMER_COUNTRY, new SelectArg(pattern)).or().like(KEY_CUSTOMER_CITY, new SelectArg(pattern));

            // Built only for the log line. With SelectArg it shows ? placeholders, not the search
            // text.
            String sql = queryBuilder.prepareStatementString();
            Log.d(TAG, "query = " + sql);

            customerList = queryBuilder.query();
            quickSearchCustomerList.addAll(customerList);
            Log.d(TAG, "query = " + sql + "quickSearchEstimatesList size is " + quickSearchCustomerList.size());
            // Returns the shared static list, not customerList, so its contents are replaced by
            // the next search.
            return quickSearchCustomerList;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The order matters. The customer row is updated first, so a failed update leaves the stored
     * custom fields in place. Then stored custom fields are removed so that fields no longer present
     * are not left behind, and then the current custom fields
     * are recreated. An exception at any step skips the steps after it and is only recorded.
     */
    public void update() {
        try {
            // update() does not insert: when no row has this id, ORMLite updates zero rows without
            // an exception. The custom-field delete and rewrite still run in that case.
            MainApplication.customerDao.update(this);
            CustomerCustomField.deleteCustomerCustomField(this);
            saveCustomerAttribute(this);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }


    /**
     * Removes only the customer row matching _id. Contacts, custom fields and bookings rows are
     * not touched here. An id that matches nothing deletes nothing and throws nothing.
     */
    public static void delete(int customerID) {
        try {
            DeleteBuilder<Customer, Integer> deleteBuilder = MainApplication.customerDao.deleteBuilder();
            deleteBuilder.where().eq(KEY_CUSTOMER_ID, customerID);
            deleteBuilder.delete();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Log tag for this class, also exposed through getTAG().
     */
    private final static String TAG = "customer";

    /**
     * Each customer's stored contacts are deleted once its row is written, so that contacts
     * dropped on the server do not linger. Any exception aborts the rest of the list, and the
     * customers already processed stay saved.
     */
    public static void saveCustomers(ArrayList<Customer> arrayList) {
        // A null list throws NullPointerException at the loop. The catch records it like any other
        // failure, so nothing is saved.
        try {
            for (Customer customer : arrayList) {
                // save() writes the customer row and then replaces its contacts. It swallows its own
                // SQLException, so custom fields are still saved after a failed row write.
                customer.save();
                // Unlike update(), stored custom fields are not deleted first. Each field goes
                // through createOrUpdate, so a field that is no longer in the JSON keeps its old
                // row.
                customer.saveCustomerAttribute(customer);

            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Works on the customer argument, not this. A null or empty custom-field collection writes
     * nothing. A SQLException on one field is only printed, and that field's values are still
     * saved afterwards.
     */
    public void saveCustomerAttribute(Customer customer) {
        Collection<CustomerCustomField> customerCustomFields = customer.getCustom_fields();
        if (customerCustomFields != null) {
            if (customerCustomFields.size() > 0) {
                for (CustomerCustomField customerCustomField : customerCustomFields) {
                    customerCustomField.setCustomer(customer);
                    try {
                        // Defaulting to unknown gives every written field a view type.
                        // saveCustomerAttributeValue then always enters its switch, and for
                        // unknown it adds nothing to the JSON array.
                        if (customerCustomField.getViewTypeContractor() == null) {
                            customerCustomField.setViewTypeContractor(ContractorAttribute.ViewTypeContractor.unknown);
                        }
                        MainApplication.customerCustomFieldsDao.createOrUpdate(customerCustomField);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    saveCustomerAttributeValue(customerCustomField);
                }
            }
        }
    }


    /**
     * For set and multiselect fields, every value of the field is packed into one JSON array. The
     * array becomes the first value's text, only that value is written, and the loop then stops.
     * For example, values with ids 5 and 6 give [{"_id":5,...},{"_id":6,...}] stored on the first
     * value, while the value with id 6 is not written. Values of any other type are each written
     * unchanged. If the write throws, the loop moves on and builds the array again, and this time
     * the first value already holds the JSON text.
     */
    public void saveCustomerAttributeValue(CustomerCustomField customerCustomField) {
        Collection<CustomerCustomFieldValues> customerCustomFieldValues = customerCustomField.getCustomerCustomFieldValues();

        if (customerCustomFieldValues != null && customerCustomFieldValues.size() > 0) {
            for (CustomerCustomFieldValues customerCustomFieldValue : customerCustomFieldValues) {
                customerCustomFieldValue.setCustomerCustomField(customerCustomField);
                // A new array on each pass, so nothing from an earlier value carries over.
                JSONArray jsonArr = new JSONArray();
                if (customerCustomField.getViewTypeContractor() != null) {
                    // Only set and multiselect add entries. Every other view type leaves the array
                    // empty, so the value keeps its own text.
                    switch (customerCustomField.getViewTypeContractor()) {
                        case multiselect:
                        case set:
                            for (CustomerCustomFieldValues customerCustomFieldValues2 : customerCustomFieldValues) {
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("_id", customerCustomFieldValues2.getId());
                                    // String concatenation turns a null value into the text
                                    // "null".
                                    jsonObject.put("value", "" + customerCustomFieldValues2.getValue());
                                    jsonObject.put("original_customer_attribute_id", customerCustomField.getId());
                                    jsonObject.put("attribute_value_id", customerCustomFieldValues2.getAttributeValueID());
                                    jsonArr.put(jsonObject);
                                } catch (JSONException e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    e.printStackTrace();
                                }
                            }
                            break;
                    }

                    // An empty array means no set or multiselect entries were built, or every put
                    // failed. The value's text is then kept.
                    if (jsonArr.length() > 0) {
                        customerCustomFieldValue.setValue(jsonArr.toString());
                        Log.i(TAG, "jsonArr" + jsonArr.toString());
                    }
                }


                try {
                    MainApplication.customerCustomFieldValuesDao.createOrUpdate(customerCustomFieldValue);
                    // set/multiselect values are stored once as a single JSON array
                    if (customerCustomField.getViewTypeContractor() == ContractorAttribute.ViewTypeContractor.set) {
                        break;
                    } else if (customerCustomField.getViewTypeContractor() == ContractorAttribute.ViewTypeContractor.multiselect) {
                        break;
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stored contacts are deleted and the current ones saved only when the customer row was
     * written without an exception.
     */
    private void save() {
        try {
            MainApplication.customerDao.createOrUpdate(this);
            CustomerContact.delete(getId());
            saveCustomerContacts(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each contact is linked back to the customer before its createOrUpdate. The first
     * SQLException stops the loop: contacts already written stay, and the rest are skipped. A null
     * or empty collection writes nothing.
     */
    private void saveCustomerContacts(Customer customer) {
        Collection<CustomerContact> customerContacts = customer.getCustomerContacts();
        if (customerContacts != null && customerContacts.size() > 0) {
            try {
                for (CustomerContact customerContact : customerContacts) {
                    customerContact.setCustomer(customer);
                    MainApplication.customerContactDao.createOrUpdate(customerContact);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the JSON "get_first_time_offer" flag. It is false for customers loaded from the table
     * because the field is not stored.
     */
    public boolean isFirst_time_offer() {
        return first_time_offer;
    }

    public void setFirst_time_offer(boolean first_time_offer) {
        this.first_time_offer = first_time_offer;
    }

    /**
     * Gives other classes the same log tag used here.
     */
    public static String getTAG() {
        return TAG;
    }
}
