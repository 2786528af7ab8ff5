/*
 * ORMLite entity mapped to the customerPlaceHistory table, with the KEY_ constants as column
 * names. saveAddressToHistory fills a new instance, deletes older rows that have the same primary
 * address, then inserts the new one; getAllCustomerPlaceHistory reads all rows sorted by
 * descending generated id. Both go through MainApplication.customerPlaceHistoryDao, which must be
 * initialized before either is called.
 */
package au.jallemex.customer.db;

import au.jallemex.app.app.MainApplication;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Addresses the customer picked before, newest first, offered again in the recent address list.
 * An address picked again replaces its older entry.
 */
@DatabaseTable(tableName = "customerPlaceHistory")
public class CustomerPlaceHistory {
    /**
     * These names are shared by the field annotations and the queries below, so renaming one
     * changes the stored schema and both lookups.
     */
    public static final String KEY_ID = "_id";
    public static final String KEY_LAT = "lat";
    public static final String KEY_LNG = "lng";
    public static final String KEY_CITY_ID = "city_id";
    public static final String KEY_CITY = "city";
    public static final String KEY_STATE = "state";
    public static final String KEY_POSTCODE = "postcode";
    public static final String KEY_STREET_NUMBER = "street_number";
    public static final String KEY_STREET_ADDRESS = "street_address";
    public static final String KEY_COUNTRY_CODE = "country_code";
    public static final String KEY_COUNTRY_NAME = "country_name";
    public static final String KEY_SUBURB = "suburb";
    public static final String KEY_PRIMARY_ADDRESS = "primary_address";
    public static final String KEY_SECONDARY_ADDRESS = "secondary_address";

    /**
     * Null on a new object so ORMLite assigns the id on create; descending id order is what the
     * list treats as newest first.
     */
    @DatabaseField(columnName = KEY_ID, generatedId = true)
    private Integer id;

    @DatabaseField(columnName = KEY_LAT)
    private double lat;

    @DatabaseField(columnName = KEY_LNG)
    private double lng;

    @DatabaseField(columnName = KEY_CITY_ID)
    private int cityId;

    @DatabaseField(columnName = KEY_CITY)
    private String city;

    @DatabaseField(columnName = KEY_STATE)
    private String state;

    @DatabaseField(columnName = KEY_POSTCODE)
    private String postcode;

    @DatabaseField(columnName = KEY_STREET_NUMBER)
    private String street_number;

    @DatabaseField(columnName = KEY_STREET_ADDRESS)
    private String street_address;

    @DatabaseField(columnName = KEY_COUNTRY_CODE)
    private String country_code;

    @DatabaseField(columnName = KEY_COUNTRY_NAME)
    private String country_name;

    @DatabaseField(columnName = KEY_SUBURB)
    private String suburb;

    /**
     * The address line shown in bold, usually the whole address.
     */
    @DatabaseField(columnName = KEY_PRIMARY_ADDRESS)
    private String primary_address;

    /**
     * Stored along with the primary line but plays no part in matching older entries.
     */
    @DatabaseField(columnName = KEY_SECONDARY_ADDRESS)
    private String secondary_address;

    /**
     * ORMLite creates each row it reads through this no-argument constructor and then sets the
     * fields directly.
     */
    public CustomerPlaceHistory() {
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public int getCityId() {
        return cityId;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getPrimary_address() {
        return primary_address;
    }

    public String getSecondary_address() {
        return secondary_address;
    }

    /**
     * Stores a picked address as the newest entry; an older entry with the same address line is
     * removed first.
     */
    public static void saveAddressToHistory(double lat, double lng, int cityId, String city, String state, String postcode,
                                            String streetNumber, String streetAddress, String countryCode, String countryName,
                                            String suburb, String primaryAddress, String secondaryAddress) {
        CustomerPlaceHistory customerPlaceHistory = new CustomerPlaceHistory();
        customerPlaceHistory.lat = lat;
        customerPlaceHistory.lng = lng;
        customerPlaceHistory.cityId = cityId;
        customerPlaceHistory.city = city;
        customerPlaceHistory.state = state;
        customerPlaceHistory.postcode = postcode;
        customerPlaceHistory.street_number = streetNumber;
        customerPlaceHistory.street_address = streetAddress;
        customerPlaceHistory.country_code = countryCode;
        customerPlaceHistory.country_name = countryName;
        customerPlaceHistory.suburb = suburb;
        customerPlaceHistory.primary_address = primaryAddress;
        customerPlaceHistory.secondary_address = secondaryAddress;
        try {
            // With a null primary address nothing is deleted, so entries without an address line
            // are never replaced and several of them can exist together.
            if (primaryAddress != null) {
                DeleteBuilder<CustomerPlaceHistory, Integer> deleteBuilder = MainApplication.customerPlaceHistoryDao.deleteBuilder();
                // SelectArg binds the line as a parameter rather than SQL text, so an apostrophe
                // in it cannot break the statement. The match is exact, so two lines that differ
                // only by a trailing space stay separate entries.
                deleteBuilder.where().eq(KEY_PRIMARY_ADDRESS, new SelectArg(primaryAddress));
                deleteBuilder.delete();
            }
            // Runs after the delete, so the new row is the latest insert and comes first in the
            // newest-first list.
            MainApplication.customerPlaceHistoryDao.create(customerPlaceHistory);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every stored address, newest first; an empty list when the query fails.
     */
    public static List<CustomerPlaceHistory> getAllCustomerPlaceHistory() {
        List<CustomerPlaceHistory> customerPlaceHistories = new ArrayList<>();
        try {
            QueryBuilder<CustomerPlaceHistory, Integer> queryBuilder = MainApplication.customerPlaceHistoryDao.queryBuilder();
            // false sorts descending on _id, so the most recently inserted row comes first.
            queryBuilder.orderBy(KEY_ID, false);
            // Loads every row with no limit, so the list grows with each distinct address saved.
            customerPlaceHistories = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return customerPlaceHistories;
    }
}
