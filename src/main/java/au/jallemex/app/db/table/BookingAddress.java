/*
 * Maps a job or saved address between the server's JSON, an ORMLite row and the address screens.
 * Gson reads each field under its key constant, but two fields are handled differently: id comes
 * from booking_address_id yet is stored in _id, and booking is stored only as its id in
 * booking_id. The static helpers all go through MainApplication.bookingAddressDao:
 * saveBookingAddress upserts by id, delete clears one booking's rows and deleteByAddressID removes
 * one row. A booking must be set on an address before it is saved, or delete(bookingId) will not
 * find that row later. Failures are logged rather than thrown.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.api.adapters.StringToDoubleAdapter;
import au.jallemex.app.app.MainApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * One job address of a booking; a booking may have several, the first being its main address.
 * Gson fills the rows from a booking's "booking_address_array" with the same keys the app sends
 * back to save-address-changes. The customer side also uses the class for its saved addresses,
 * which carry customer_address_id instead of a booking.
 */
@DatabaseTable(tableName = "bookingAddress")
public class BookingAddress implements Serializable {
    /**
     * The column is named _id while the JSON calls the value booking_address_id; deleteByAddressID
     * matches on this column.
     */
    public static final String KEY_ID = "_id";
    /**
     * Public because the foreign booking field and delete both refer to this column by name.
     */
    public static final String KEY_BOOKING_ID = "booking_id";
    /**
     * The Gson key for id; the database never sees this name.
     */
    private static final String JSON_ID = "booking_address_id";
    private static final String KEY_BOOKING_ADDRESS = "booking_address";
    private static final String KEY_UNIT_LOT_NUMBER = "unit_lot_number";
    private static final String KEY_STREET_NUMBER = "street_number";
    private static final String KEY_STREET_ADDRESS = "street_address";
    private static final String KEY_SUBURB = "suburb";
    private static final String KEY_STATE = "state";
    private static final String KEY_POSTCODE = "postcode";
    private static final String KEY_PO_BOX = "po_box";
    private static final String KEY_CITY_ID = "city_id";
    private static final String KEY_CITY_NAME = "city_name";
    private static final String KEY_COUNTRY_CODE = "country_code";
    private static final String KEY_LAT = "lat";
    private static final String KEY_LON = "lon";
    private static final String KEY_MARKER_LABEL = "marker_label";
    private static final String KEY_PROPERTY_TYPE_ID = "property_type_id";
    private static final String KEY_CUSTOMER_ADDRESS_ID = "customer_address_id";
    private static final String KEY_ADDRESS_DETAILS = "address_details";

    /**
     * A primitive int, so an address parsed without booking_address_id has id 0. As the primary
     * key it decides whether saveBookingAddress inserts or updates, and every address with id 0
     * shares one row.
     */
    @SerializedName(JSON_ID)
    @DatabaseField(columnName = KEY_ID, id = true)
    private int id;

    /**
     * The owning booking; Booking.save points each address at itself before saving it.
     */
    @DatabaseField(columnName = KEY_BOOKING_ID, foreign = true)
    private Booking booking;

    /**
     * The whole address as one line of text.
     */
    @SerializedName(KEY_BOOKING_ADDRESS)
    @DatabaseField(columnName = KEY_BOOKING_ADDRESS)
    private String booking_address;

    @SerializedName(KEY_UNIT_LOT_NUMBER)
    @DatabaseField(columnName = KEY_UNIT_LOT_NUMBER)
    private String unit_lot_number;

    @SerializedName(KEY_STREET_NUMBER)
    @DatabaseField(columnName = KEY_STREET_NUMBER)
    private String street_number;

    @SerializedName(KEY_STREET_ADDRESS)
    @DatabaseField(columnName = KEY_STREET_ADDRESS)
    private String street_address;

    @SerializedName(KEY_SUBURB)
    @DatabaseField(columnName = KEY_SUBURB)
    private String suburb;

    @SerializedName(KEY_STATE)
    @DatabaseField(columnName = KEY_STATE)
    private String state;

    @SerializedName(KEY_POSTCODE)
    @DatabaseField(columnName = KEY_POSTCODE)
    private String postcode;

    @SerializedName(KEY_PO_BOX)
    @DatabaseField(columnName = KEY_PO_BOX)
    private String po_box;

    /**
     * 0 when the JSON has no city_id, since Gson leaves a missing primitive at its default.
     */
    @SerializedName(KEY_CITY_ID)
    @DatabaseField(columnName = KEY_CITY_ID)
    private int city_id;

    @SerializedName(KEY_CITY_NAME)
    @DatabaseField(columnName = KEY_CITY_NAME)
    private String city_name;

    @SerializedName(KEY_COUNTRY_CODE)
    @DatabaseField(columnName = KEY_COUNTRY_CODE)
    private String country_code;

    /**
     * Read through StringToDoubleAdapter instead of Gson's default number reading; a reply with no
     * lat key leaves 0.0.
     */
    @JsonAdapter(StringToDoubleAdapter.class)
    @SerializedName(KEY_LAT)
    @DatabaseField(columnName = KEY_LAT)
    private double lat;

    /**
     * Same adapter and same 0.0 default as lat; the two are set independently of each other.
     */
    @JsonAdapter(StringToDoubleAdapter.class)
    @SerializedName(KEY_LON)
    @DatabaseField(columnName = KEY_LON)
    private double lon;

    /**
     * The name the customer gave the place, for example "home" or "work".
     */
    @SerializedName(KEY_MARKER_LABEL)
    @DatabaseField(columnName = KEY_MARKER_LABEL)
    private String marker_label;

    @SerializedName(KEY_PROPERTY_TYPE_ID)
    @DatabaseField(columnName = KEY_PROPERTY_TYPE_ID)
    private int property_type_id;

    /**
     * Gson leaves this at 0 when the key is absent.
     */
    @SerializedName(KEY_CUSTOMER_ADDRESS_ID)
    @DatabaseField(columnName = KEY_CUSTOMER_ADDRESS_ID)
    private int customer_address_id;

    /**
     * Free text about the address. The customer's saved address list uses the value
     * "saved_addresses" for its "add more" row.
     */
    @SerializedName(KEY_ADDRESS_DETAILS)
    @DatabaseField(columnName = KEY_ADDRESS_DETAILS)
    private String address_details;

    /**
     * ORMLite builds each queried row through this no-argument constructor before setting its
     * fields.
     */
    public BookingAddress() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Booking getBooking() {
        return booking;
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }

    public String getBooking_address() {
        return booking_address;
    }

    public void setBooking_address(String booking_address) {
        this.booking_address = booking_address;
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

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getPo_box() {
        return po_box;
    }

    public void setPo_box(String po_box) {
        this.po_box = po_box;
    }

    public int getCity_id() {
        return city_id;
    }

    public void setCity_id(int city_id) {
        this.city_id = city_id;
    }

    public String getCity_name() {
        return city_name;
    }

    public void setCity_name(String city_name) {
        this.city_name = city_name;
    }

    public String getCountry_code() {
        return country_code;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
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

    public String getMarker_label() {
        return marker_label;
    }

    public void setMarker_label(String marker_label) {
        this.marker_label = marker_label;
    }

    public int getProperty_type_id() {
        return property_type_id;
    }

    public void setProperty_type_id(int property_type_id) {
        this.property_type_id = property_type_id;
    }

    public int getCustomer_address_id() {
        return customer_address_id;
    }

    public void setCustomer_address_id(int customer_address_id) {
        this.customer_address_id = customer_address_id;
    }

    public String getAddress_details() {
        return address_details;
    }

    public void setAddress_details(String address_details) {
        this.address_details = address_details;
    }

    /**
     * Inserts the address or updates the stored one with the same id.
     */
    public static void saveBookingAddress(BookingAddress bookingAddress) {
        // createOrUpdate writes every column, so null fields overwrite stored text, and an unset
        // booking stores a null booking_id that delete(bookingId) will not match. A failed write
        // is only printed; the caller cannot tell.
        try {
            MainApplication.bookingAddressDao.createOrUpdate(bookingAddress);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every address of the booking.
     */
    public static void delete(int bookingId) {
        try {
            DeleteBuilder<BookingAddress, String> deleteBuilder = MainApplication.bookingAddressDao.deleteBuilder();
            // Matches the foreign column holding the booking's id: bookingId 42 removes all three
            // addresses stored for booking 42 in one DELETE, while a booking with no addresses
            // deletes nothing and raises nothing.
            deleteBuilder.where().eq(KEY_BOOKING_ID, bookingId);
            deleteBuilder.delete();
        } catch (Exception e) {
            // Catching Exception, not only SQLException, sends runtime failures here to
            // Crashlytics instead of to the caller.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Removes the one address with this id.
     */
    public static void deleteByAddressID(int addressId) {
        // Only SQLException is caught below; unlike delete, a RuntimeException reaches the caller
        // and nothing goes to Crashlytics.
        try {
            DeleteBuilder<BookingAddress, String> deleteBuilder = MainApplication.bookingAddressDao.deleteBuilder();
            // Matches _id, the value that arrived as booking_address_id; because that column is
            // the primary key, at most one row goes.
            deleteBuilder.where().eq(KEY_ID, addressId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
