/*
 * Maps business address records between server JSON, read by Gson, and the local businessAddress
 * SQLite table, managed by ORMLite. Each field pairs a JSON name with a column name, and the two
 * differ only for the key: it arrives as business_address_id and is stored as _id.
 * saveBusinessAddress writes rows one at a time by calling save on each list element, and
 * getAllAddresses reads them all back at once. Both paths use the shared
 * MainApplication.businessAddressDao. Coordinates are decoded by StringToDoubleAdapter and read
 * back as 0.0 when they are absent.
 */
package au.jallemex.app.db.table;

import android.util.Log;

import au.jallemex.app.api.adapters.StringToDoubleAdapter;
import au.jallemex.app.app.MainApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "businessAddress")
public class BusinessAddress {


    private static final String KEY_BUSINESS_ADDRESS_ID = "_id";
    private static final String KEY_BUSINESS_ADDRESS_COMPANY_ID = "company_id";
    private static final String KEY_BUSINESS_ADDRESS_FULL_ADDRESS = "full_address";
    private static final String KEY_BUSINESS_ADDRESS_STREET_ADDRESS = "street_address";
    private static final String KEY_BUSINESS_ADDRESS_SUBURB = "suburb";
    private static final String KEY_BUSINESS_ADDRESS_STATE = "state";
    private static final String KEY_BUSINESS_ADDRESS_CITY_ID = "city_id";
    private static final String KEY_BUSINESS_ADDRESS_UNIT_LOT_NUMBER = "unit_lot_number";
    private static final String KEY_BUSINESS_ADDRESS_STREET_NUMBER = "street_number";
    private static final String KEY_BUSINESS_ADDRESS_POSTCODE = "postcode";
    private final String KEY_BUSINESS_ADDRESS_COUNTRY_CODE = "country_code";
    private final String KEY_BUSINESS_ADDRESS_COUNTRY_NAME = "country_name";
    private final String KEY_BUSINESS_ADDRESS_COUNTRY_LAT = "lat";
    private final String KEY_BUSINESS_ADDRESS_COUNTRY_LON = "lon";
    private final String KEY_BUSINESS_ADDRESS_COUNTRY_CITY_NAME = "city_name";

    private final String JSON_BUSINESS_ADDRESS_ID = "business_address_id";
    private final String JSON_BUSINESS_ADDRESS_COMPANY_ID = "company_id";
    private final String JSON_BUSINESS_ADDRESS_FULL_ADDRESS = "full_address";
    private final String JSON_BUSINESS_ADDRESS_STREET_ADDRESS = "street_address";
    private final String JSON_BUSINESS_ADDRESS_SUBURB = "suburb";
    private final String JSON_BUSINESS_ADDRESS_STATE = "state";
    private final String JSON_BUSINESS_ADDRESS_CITY_ID = "city_id";
    private final String JSON_BUSINESS_ADDRESS_UNIT_LOT_NUMBER = "unit_lot_number";
    private final String JSON_BUSINESS_ADDRESS_STREET_NUMBER = "street_number";
    private final String JSON_BUSINESS_ADDRESS_POSTCODE = "postcode";
    private final String JSON_BUSINESS_ADDRESS_COUNTRY_CODE = "country_code";
    private final String JSON_BUSINESS_ADDRESS_COUNTRY_NAME = "country_name";
    private final String JSON_BUSINESS_ADDRESS_COUNTRY_LAT = "lat";
    private final String JSON_BUSINESS_ADDRESS_COUNTRY_LON = "lon";
    private final String JSON_BUSINESS_ADDRESS_COUNTRY_CITY_NAME = "city_name";

    /**
     * This is the primary key, which createOrUpdate in save matches on to choose between insert
     * and update. Being boxed, it stays null until Gson or setId fills it.
     */
    @SerializedName(JSON_BUSINESS_ADDRESS_ID)
    @DatabaseField(columnName = KEY_BUSINESS_ADDRESS_ID, id = true)
    private Integer id;

    /**
     * company_id and city_id are primitive ints, so a JSON record that omits them leaves them at
     * 0.
     */
    @SerializedName(JSON_BUSINESS_ADDRESS_COMPANY_ID)
    @DatabaseField(columnName = KEY_BUSINESS_ADDRESS_COMPANY_ID)
    private int company_id;

    /**
     * The address parts are free-form strings stored as received. full_address is kept next to the
     * parts, and nothing in this class builds it from them.
     */
    @SerializedName(JSON_BUSINESS_ADDRESS_FULL_ADDRESS)
    @DatabaseField(columnName = KEY_BUSINESS_ADDRESS_FULL_ADDRESS)
    private String full_address;

    @SerializedName(JSON_BUSINESS_ADDRESS_STREET_ADDRESS)
    @DatabaseField(columnName = KEY_BUSINESS_ADDRESS_STREET_ADDRESS)
    private String street_address;

    @SerializedName(JSON_BUSINESS_ADDRESS_SUBURB)
    @DatabaseField(columnName = KEY_BUSINESS_ADDRESS_SUBURB)
    private String suburb;

    @SerializedName(JSON_BUSINESS_ADDRESS_STATE)
    @DatabaseField(columnName = KEY_BUSINESS_ADDRESS_STATE)
    private String state;

    @SerializedName(JSON_BUSINESS_ADDRESS_CITY_ID)
    @DatabaseField(columnName = KEY_BUSINESS_ADDRESS_CITY_ID)
    private int city_id;

    @SerializedName(JSON_BUSINESS_ADDRESS_UNIT_LOT_NUMBER)
    @DatabaseField(columnName = KEY_BUSINESS_ADDRESS_UNIT_LOT_NUMBER)
    private String unit_lot_number;

    @SerializedName(JSON_BUSINESS_ADDRESS_STREET_NUMBER)
    @DatabaseField(columnName = KEY_BUSINESS_ADDRESS_STREET_NUMBER)
    private String street_number;


    @SerializedName(JSON_BUSINESS_ADDRESS_POSTCODE)
    @DatabaseField(columnName = KEY_BUSINESS_ADDRESS_POSTCODE)
    private String postcode;

    @SerializedName(JSON_BUSINESS_ADDRESS_COUNTRY_CODE)
    @DatabaseField(columnName = KEY_BUSINESS_ADDRESS_COUNTRY_CODE)
    private String country_code;

    @SerializedName(JSON_BUSINESS_ADDRESS_COUNTRY_NAME)
    @DatabaseField(columnName = KEY_BUSINESS_ADDRESS_COUNTRY_NAME)
    private String country_name;

    /**
     * lat and lon are boxed Doubles, so a missing coordinate can be stored as null.
     * StringToDoubleAdapter handles their JSON conversion.
     */
    @JsonAdapter(StringToDoubleAdapter.class)
    @SerializedName(JSON_BUSINESS_ADDRESS_COUNTRY_LAT)
    @DatabaseField(columnName = KEY_BUSINESS_ADDRESS_COUNTRY_LAT)
    private Double lat;

    @JsonAdapter(StringToDoubleAdapter.class)
    @SerializedName(JSON_BUSINESS_ADDRESS_COUNTRY_LON)
    @DatabaseField(columnName = KEY_BUSINESS_ADDRESS_COUNTRY_LON)
    private Double lon;

    @SerializedName(JSON_BUSINESS_ADDRESS_COUNTRY_CITY_NAME)
    @DatabaseField(columnName = KEY_BUSINESS_ADDRESS_COUNTRY_CITY_NAME)
    private String city_name;


    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getCompany_id() {
        return company_id;
    }

    public void setCompany_id(int company_id) {
        this.company_id = company_id;
    }

    public String getFull_address() {
        return full_address;
    }

    public void setFull_address(String full_address) {
        this.full_address = full_address;
    }

    public String getStreet_address() {
        return street_address;
    }

    public void setStreet_address(String street_address) {
        this.street_address = street_address;
    }

    public String getSuburb() {
        return suburb;
    }

    public void setSuburb(String suburb) {
        this.suburb = suburb;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public int getCity_id() {
        return city_id;
    }

    public void setCity_id(int city_id) {
        this.city_id = city_id;
    }

    public String getUnit_lot_number() {
        return unit_lot_number;
    }

    public void setUnit_lot_number(String unit_lot_number) {
        this.unit_lot_number = unit_lot_number;
    }

    public String getStreet_number() {
        return street_number;
    }

    public void setStreet_number(String street_number) {
        this.street_number = street_number;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getCountry_code() {
        return country_code;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
    }

    public String getCountry_name() {
        return country_name;
    }

    public void setCountry_name(String country_name) {
        this.country_name = country_name;
    }

    /**
     * Returns 0.0 in place of null, so a missing latitude cannot be told apart from a stored 0.0.
     * getLon works the same way.
     */
    public Double getLat() {
        return lat==null ? 0.0 :lat;
    }

    /**
     * Accepts null; the stored value then stays null while getLat reports 0.0.
     */
    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLon() {
        return lon == null ? 0.0 :  lon;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    public String getCity_name() {
        return city_name;
    }

    public void setCity_name(String city_name) {
        this.city_name = city_name;
    }

    /**
     * Saves each address in list order. save catches SQLException itself, so only other exceptions
     * reach this catch, such as a null list or a null element. They are recorded to Crashlytics
     * and stop the remaining saves.
     */
    public static void saveBusinessAddress(ArrayList<BusinessAddress> BusinessAddresss) {
        try {
            for (BusinessAddress item : BusinessAddresss) {
                item.save();
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }


    }


    /**
     * Inserts the address, or updates the row with the same _id. A SQLException is printed and
     * swallowed, so callers get no sign of failure.
     */
    public void save() {
        try {
            MainApplication.businessAddressDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }


    /**
     * Returns every stored address, with no filter or ordering. The result starts as null, so a
     * SQLException makes the method return null rather than an empty list, and a caller must
     * handle that null.
     */
    public static List<BusinessAddress> getAllAddresses() {
        List<BusinessAddress> addresses = null;
        try {
            QueryBuilder<BusinessAddress, String> qb =  MainApplication.businessAddressDao.queryBuilder();
            Log.d("BusinessAddress", "Query bookingStatusBuilder ID ID ID ID    " + qb.prepareStatementString());

            addresses=qb.query();
            // BusinessAddress does not override toString, so each element of the logged list
            // prints in the default class-name-and-hash form.
            Log.d("BusinessAddress", "Query bookingStatusBuilder" + addresses);

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return addresses;
    }
}
