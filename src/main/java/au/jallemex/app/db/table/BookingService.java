/*
 * Maps one service line of a booking both to the local "bookingService" table, through ORMLite
 * annotations, and to server JSON, through Gson annotations. A row read from the API can be stored
 * with createOrUpdate and queried back later. The KEY_ constants name the table columns and the
 * JSON_ constants name the JSON keys. Most persisted fields carry one of each, while a few exist
 * on only one side. Static helpers run every query through MainApplication.bookingServiceDao and
 * look rows up by primary key, by booking, by service id and clone number, by the new-service
 * flag, or by contractor. Deleting a row first removes its attributes, attribute values and
 * products, and saving a row may schedule the dashboard's accept/decline alarm, depending on a
 * shared preference counter.
 */
package au.jallemex.app.db.table;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.app.MainApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Serializable covers the whole object graph, so the referenced Booking, the ChargeBY value and
 * the attribute and product collections must also be serializable at the moment an instance is
 * written out, or Java serialization throws NotSerializableException.
 */
@DatabaseTable(tableName = "bookingService")
public class BookingService implements Serializable {

    public static final String KEY_EDITED_OFFLINE = "edited_offline";
    /**
     * _id is the primary-key column, while service_id (KEY_SERVICE_ID_OR) holds a separate service
     * identifier. The lookup helpers below pick one or the other, so check which constant a query
     * uses before reusing it.
     */
    private static final String KEY_SERVICE_ID = "_id";
    private static final String KEY_SERVICE_ID_OR = "service_id";
    /**
     * The clone column tells apart rows that share the same booking_id and service_id;
     * getServiceByServiceIDAndClone, getMaxClone and getClones all filter on that pair and then
     * read or match this number.
     */
    private static final String KEY_SERVICE_CLONE = "clone";
    public static final String KEY_SERVICE_IS_ACCEPTED = "is_accepted";
    public static final String KEY_SERVICE_IS_REJECTED = "is_rejected";
    public static final String KEY_SERVICE_CONTRACTOR_ID = "contractor_id";
    private static final String KEY_IS_COUNTABLE = "is_countable";
    private static final String KEY_SERVICE_IS_NEW_SERVICE = "is_new_service";
    private static final String KEY_BOOKING_ID = "booking_id";
    private static final String TAG = "BookingService";
    /**
     * These are instance fields rather than static ones, but each is a final String set to a
     * literal, which makes it a constant expression that annotation arguments below can still use.
     */
    private final String KEY_SERVICE_TECHICIAN = "technician";
    private final String KEY_SERVICE_SERVICE_NAME = "service_name";
    private final String KEY_SERVICE_MIN_PRICE = "min_price";
    private final String KEY_SERVICE_QUANTITY = "quantity";
    private final String KEY_SERVICE_UNIT_PRICE = "unit_price";
    private final String KEY_DISPLAY_NAME = "display_name";
    private final String KEY_SERVICE_CONTRACTOR_AVATAR = "contractor_avatar";
    private final String KEY_SERVICE_TOTAL = "total";
    private final String KEY_SERVICE_CONSIDER_MIN_PRICE = "consider_min_price";
    private final String KEY_SERVICE_MOBILE = "mobile";
    private final String KEY_PRICE_EQUASION = "price_equasion";
    private final String KEY_QUANTITY_VARIABLE_NAME = "quantity_variable_name";
    private final String KEY_UNIT_PRICE_VARIABLE_NAME = "unit_price_variable_name";
    private final String KEY_FIRST_NAME = "first_name";
    private final String KEY_CHARGE_BY = "charge_by";
    private final String KEY_SERVICE_TIME = "service_time";
    private final String KEY_ESTIMATE_HOURS = "estimate_hours";
    private final String KEY_SERVICE_MANUAL = "service_manual";
    private final String KEY_SERVICE_RATE = "service_rate";
    private final String KEY_EXTRA_CHARGE = "extra_charge";
    private final String KEY_IS_FREE = "is_free";
    private final String KEY_ZONE_ID = "zone_id";
    private final String KEY_FOR_PRODUCTS = "for_products";
    private final String KEY_TAX_RATE_ID = "tax_rate_id";
    private final String KEY_TAX_RATE_VALUE = "tax_rate_value";
    private final String KEY_TAX_SERVICE_TAX = "service_tax";
    private final String KEY_SERVICE_IS_CUSTOM = "is_custom";
    private final String KEY_SERVICE_ITEM_TITLE = "item_title";
    /**
     * JSON keys mostly equal the column names, with these exceptions: mobileupdated feeds the
     * mobile column, original_contractor_service_booking_id feeds _id, original_booking_id feeds
     * booking_id, and tax_value feeds tax_rate_value.
     */
    private final String JSON_IS_COUNTABLE = "is_countable";
    private final String JSON_SERVICE_MOBILE = "mobileupdated";
    private final String JSON_SERVICE_ATTRIBUTE = "service_attribute";
    private final String JSON_SERVICE_ID = "original_contractor_service_booking_id";
    private final String JSON_SERVICE_TECHICIAN = "technician";
    private final String JSON_SERVICE_SERVICE_NAME = "service_name";
    private final String JSON_SERVICE_MIN_PRICE = "min_price";
    private final String JSON_SERVICE_QUANTITY = "quantity";
    private final String JSON_SERVICE_UNIT_PRICE = "unit_price";
    private final String JSON_SERVICE_TOTAL = "total";
    private final String JSON_BOOKING = "original_booking_id";
    private final String JSON_DISPLAY_NAME = "display_name";
    private final String JSON_SERVICE_IS_ACCEPTED = "is_accepted";
    private final String JSON_SERVICE_IS_REJECTED = "is_rejected";
    private final String JSON_SERVICE_CLONE = "clone";
    private final String JSON_SERVICE_ID_OR = "service_id";
    private final String JSON_SERVICE_SERVICE_CONSIDER_MIN_PRICE = "consider_min_price";
    private final String JSON_SERVICE_CONTRACTOR_ID = "contractor_id";
    private final String JSON_SERVICE_CONTRACTOR_AVATAR = "contractor_avatar";
    private final String JSON_PRICE_EQUASION = "price_equasion";
    private final String JSON_QUANTITY_VARIABLE_NAME = "quantity_variable_name";
    private final String JSON_UNIT_PRICE_VARIABLE_NAME = "unit_price_variable_name";
    private final String JSON_ESTIMATE_HOURS = "estimate_hours";
    private final String JSON_FIRST_NAME = "first_name";
    private final String JSON_CHARGE_BY = "charge_by";
    private final String JSON_SERVICE_TIME = "service_time";
    private final String JSON_SERVICE_PRODUCTS = "service_products";
    private final String JSON_SERVICE_MANUAL = "service_manual";
    private final String JSON_SERVICE_RATE = "service_rate";
    private final String JSON_EXTRA_CHARGE = "extra_charge";
    private final String JSON_ZONE_ID = "zone_id";
    private final String JSON_FOR_PRODUCTS = "for_products";
    private final String JSON_IS_FREE = "is_free";
    private final String JSON_TAX_RATE_ID = "tax_rate_id";
    private final String JSON_TAX_RATE_VALUE = "tax_value";
    private final String JSON_SERVICE_TAX = "service_tax";
    private final String JSON_SERVICE_IS_CUSTOM = "is_custom";
    private final String JSON_SERVICE_ITEM_TITLE = "item_title";
    /**
     * Column with no JSON key, so its value comes only from the initializer or setIsNewService.
     * getNewServices and the delete-by-flag helpers select rows where it is true.
     */
    @DatabaseField(columnName = KEY_SERVICE_IS_NEW_SERVICE)
    private boolean is_new_service = false;
    /**
     * Local column only, with no JSON key; nothing in this class reads it besides its accessor
     * pair.
     */
    @DatabaseField(columnName = KEY_EDITED_OFFLINE)
    private boolean edited_offline;
    /**
     * The JSON value is read through NumberToBooleanAdapter before it reaches this primitive
     * boolean.
     */
    @DatabaseField(columnName = KEY_FOR_PRODUCTS)
    @SerializedName(JSON_FOR_PRODUCTS)
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean for_products;
    @DatabaseField(columnName = KEY_ZONE_ID)
    @SerializedName(JSON_ZONE_ID)
    private int zone_id;
    @SerializedName(JSON_EXTRA_CHARGE)
    @DatabaseField(columnName = KEY_EXTRA_CHARGE)
    private double extraCharge;
    @SerializedName(JSON_SERVICE_RATE)
    @DatabaseField(columnName = KEY_SERVICE_RATE)
    private int serviceRateID;
    @SerializedName(JSON_SERVICE_MANUAL)
    @DatabaseField(columnName = KEY_SERVICE_MANUAL)
    private String serviceManual;
    @DatabaseField(columnName = KEY_ESTIMATE_HOURS)
    @SerializedName(JSON_ESTIMATE_HOURS)
    private double estimate_hours;
    @SerializedName(JSON_DISPLAY_NAME)
    @DatabaseField(columnName = KEY_DISPLAY_NAME)
    private String display_name;
    /**
     * ORMLite stores an enum field by its constant name unless a different data type is set, so
     * renaming a ChargeBY constant changes how existing rows read back.
     */
    @DatabaseField(columnName = KEY_CHARGE_BY)
    @SerializedName(JSON_CHARGE_BY)
    private ContractorServices.ChargeBY chargeBY;
    @DatabaseField(columnName = KEY_SERVICE_TIME)
    @SerializedName(JSON_SERVICE_TIME)
    private double service_time;
    /**
     * Neither flag has a DatabaseField, so both live only in memory and reset to false for every
     * object loaded from the table.
     */
    private boolean isExpand = false;
    private boolean isServiceManualExpand = false;
    @DatabaseField(columnName = KEY_FIRST_NAME)
    @SerializedName(JSON_FIRST_NAME)
    private String first_name;
    @SerializedName(JSON_PRICE_EQUASION)
    @DatabaseField(columnName = KEY_PRICE_EQUASION)
    private String priceEquation;
    @DatabaseField(columnName = KEY_UNIT_PRICE_VARIABLE_NAME)
    @SerializedName(JSON_UNIT_PRICE_VARIABLE_NAME)
    private String unit_price_variable_name;
    @DatabaseField(columnName = KEY_QUANTITY_VARIABLE_NAME)
    @SerializedName(JSON_QUANTITY_VARIABLE_NAME)
    private String quantity_variable_name;
    @SerializedName(JSON_SERVICE_CONTRACTOR_AVATAR)
    @DatabaseField(columnName = KEY_SERVICE_CONTRACTOR_AVATAR)
    private String contractor_avatar;
    @DatabaseField(columnName = KEY_SERVICE_CONTRACTOR_ID)
    @SerializedName(JSON_SERVICE_CONTRACTOR_ID)
    private int contractor_id;
    @SerializedName(JSON_SERVICE_MOBILE)
    @DatabaseField(columnName = KEY_SERVICE_MOBILE)
    private String contractor_mobile;
    /**
     * Boxed Integer primary key filled from JSON original_contractor_service_booking_id.
     * createOrUpdate in save uses it to decide between inserting a new row and updating an
     * existing one.
     */
    @DatabaseField(columnName = KEY_SERVICE_ID, id = true)
    @SerializedName(JSON_SERVICE_ID)
    private Integer id;
    /**
     * Kept as an int rather than a boolean, so callers compare it numerically.
     */
    @DatabaseField(columnName = KEY_SERVICE_CONSIDER_MIN_PRICE)
    @SerializedName(JSON_SERVICE_SERVICE_CONSIDER_MIN_PRICE)
    private int consider_min_price;
    @DatabaseField(columnName = KEY_SERVICE_TECHICIAN)
    @SerializedName(JSON_SERVICE_TECHICIAN)
    private String technician;
    @DatabaseField(columnName = KEY_SERVICE_SERVICE_NAME)
    @SerializedName(JSON_SERVICE_SERVICE_NAME)
    private String service_name;
    @DatabaseField(columnName = KEY_SERVICE_MIN_PRICE)
    @SerializedName(JSON_SERVICE_MIN_PRICE)
    private double min_price;
    /**
     * Quantity and unit price are strings, not numbers; their getters replace null with an empty
     * string, so callers parse the text themselves.
     */
    @DatabaseField(columnName = KEY_SERVICE_QUANTITY)
    @SerializedName(JSON_SERVICE_QUANTITY)
    private String quantity;
    @DatabaseField(columnName = KEY_SERVICE_UNIT_PRICE)
    @SerializedName(JSON_SERVICE_UNIT_PRICE)
    private String unit_price;
    /**
     * Boxed Float, so it can be null when neither the JSON nor the row supplied a total.
     */
    @DatabaseField(columnName = KEY_SERVICE_TOTAL)
    @SerializedName(JSON_SERVICE_TOTAL)
    private Float total;
    /**
     * Has a JSON key but no column, so the value is lost once the object is saved and read back
     * from the table.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("allow_recurring")
    private boolean allow_recurring;
    /**
     * Boxed Boolean, so it can be null. canEditBookingIfServicesIsAccepted filters on is_accepted
     * = true and is_rejected = false.
     */
    @DatabaseField(columnName = KEY_SERVICE_IS_ACCEPTED)
    @SerializedName(JSON_SERVICE_IS_ACCEPTED)
    @JsonAdapter(NumberToBooleanAdapter.class)
    private Boolean is_accepted;
    @DatabaseField(columnName = KEY_SERVICE_IS_REJECTED)
    @SerializedName(JSON_SERVICE_IS_REJECTED)
    @JsonAdapter(NumberToBooleanAdapter.class)
    private Boolean is_rejected;
    @DatabaseField(columnName = KEY_IS_FREE)
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName(JSON_IS_FREE)
    private boolean is_free;
    /**
     * The booking_id column holds the Booking's id. With foreignAutoRefresh, ORMLite loads the
     * rest of the Booking whenever this row is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = KEY_BOOKING_ID)
    @SerializedName(JSON_BOOKING)
    private Booking booking;
    /**
     * Lazy foreign collection: ORMLite runs a query against the child table when it is iterated,
     * which is what delete(BookingService) does.
     */
    @SerializedName(JSON_SERVICE_ATTRIBUTE)
    @ForeignCollectionField(eager = false)
    private Collection<ServiceAttribute> serviceAttributes;
    @SerializedName(JSON_SERVICE_PRODUCTS)
    @ForeignCollectionField(eager = false)
    private Collection<BookingServiceProducts> bookingServiceProducts;
    @DatabaseField(columnName = KEY_SERVICE_CLONE)
    @SerializedName(JSON_SERVICE_CLONE)
    private int clone;
    /**
     * Filled from JSON service_id and stored in the service_id column, separate from the _id
     * primary key in id.
     */
    @DatabaseField(columnName = KEY_SERVICE_ID_OR)
    @SerializedName(JSON_SERVICE_ID_OR)
    private int serviceID;
    /**
     * Column with no JSON key, so it is set only through setDiscount_amount.
     */
    @DatabaseField(columnName = "discount_amount")
    private double discount_amount;
    @DatabaseField(columnName = KEY_TAX_SERVICE_TAX)
    @SerializedName(JSON_SERVICE_TAX)
    private double service_tax;
    @DatabaseField(columnName = KEY_TAX_RATE_VALUE)
    @SerializedName(JSON_TAX_RATE_VALUE)
    private double tax_rate_value;
    @DatabaseField(columnName = KEY_TAX_RATE_ID)
    @SerializedName(JSON_TAX_RATE_ID)
    private int tax_rate_id;
    @DatabaseField(columnName = KEY_SERVICE_IS_CUSTOM)
    @SerializedName(JSON_SERVICE_IS_CUSTOM)
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean is_custom;
    @DatabaseField(columnName = KEY_SERVICE_ITEM_TITLE)
    @SerializedName(JSON_SERVICE_ITEM_TITLE)
    private String item_title;
    /**
     * Holds the quantity type as text, for example "int" or "float"; isCountable and setCountable
     * convert it to and from a boolean.
     */
    @DatabaseField(columnName = KEY_IS_COUNTABLE)
    @SerializedName(JSON_IS_COUNTABLE)
    private String countable;

    public boolean isIs_custom() {
        return is_custom;
    }

    public void setIs_custom(boolean is_custom) {
        this.is_custom = is_custom;
    }

    public String getItem_title() {
        return item_title;
    }

    public void setItem_title(String item_title) {
        this.item_title = item_title;
    }

    public double getDiscount_amount() {
        return discount_amount;
    }

    public void setDiscount_amount(double discount_amount) {
        this.discount_amount = discount_amount;
    }

    public double getService_tax() {
        return service_tax;
    }

    public void setService_tax(double service_tax) {
        this.service_tax = service_tax;
    }

    public double getTax_rate_value() {
        return tax_rate_value;
    }

    public void setTax_rate_value(double tax_rate_value) {
        this.tax_rate_value = tax_rate_value;
    }

    public int getTax_rate_id() {
        return tax_rate_id;
    }

    public void setTax_rate_id(int tax_rate_id) {
        this.tax_rate_id = tax_rate_id;
    }

    public boolean isFor_products() {
        return for_products;
    }

    public void setFor_products(boolean for_products) {
        this.for_products = for_products;
    }

    public int getZone_id() {
        return zone_id;
    }

    public void setZone_id(int zone_id) {
        this.zone_id = zone_id;
    }

    public double getExtraCharge() {
        return extraCharge;
    }

    public void setExtraCharge(double extraCharge) {
        this.extraCharge = extraCharge;
    }

    public int getServiceRateID() {
        return serviceRateID;
    }

    public void setServiceRateID(int serviceRateID) {
        this.serviceRateID = serviceRateID;
    }

    public boolean isEdited_offline() {
        return edited_offline;
    }

    public void setEdited_offline(boolean edited_offline) {
        this.edited_offline = edited_offline;
    }

    /**
     * True only when the stored text equals "int" ignoring case; null, "float" or any other value
     * gives false.
     */
    public boolean isCountable() {
        return countable != null && countable.equalsIgnoreCase("int");
    }

    // Stored as the quantity type name: "int" when countable, otherwise "float".
    public void setCountable(boolean countable) {
        this.countable = countable ? "int" : "float";
    }

    public double getService_time() {
        return service_time;
    }

    public void setService_time(double service_time) {
        this.service_time = service_time;
    }

    public ContractorServices.ChargeBY getChargeBY() {
        return chargeBY;
    }

    public void setChargeBY(ContractorServices.ChargeBY chargeBY) {
        this.chargeBY = chargeBY;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public boolean isExpand() {
        return isExpand;
    }

    public boolean isServiceManualExpand() {
        return isServiceManualExpand;
    }

    public void setExpand(boolean expand) {
        this.isExpand = expand;
    }

    public void setServiceManualExpand(boolean serviceManualExpand) {
        this.isServiceManualExpand = serviceManualExpand;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    public double getEstimate_hours() {
        return estimate_hours;
    }

    public void setEstimate_hours(double estimate_hours) {
        this.estimate_hours = estimate_hours;
    }

    public String getUnit_price_variable_name() {
        return unit_price_variable_name;
    }

    public void setUnit_price_variable_name(String unit_price_variable_name) {
        this.unit_price_variable_name = unit_price_variable_name;
    }

    public String getQuantity_variable_name() {
        return quantity_variable_name;
    }

    public void setQuantity_variable_name(String quantity_variable_name) {
        this.quantity_variable_name = quantity_variable_name;
    }

    public String getPriceEquation() {
        return priceEquation;
    }

    public void setPriceEquation(String priceEquation) {
        this.priceEquation = priceEquation;
    }

    public String getContractor_avatar() {
        return contractor_avatar;
    }

    public void setContractor_avatar(String contractor_avatar) {
        this.contractor_avatar = contractor_avatar;
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Boolean getIsNewService() {
        return is_new_service;
    }

    public int getContractor_id() {
        return contractor_id;
    }

    public void setContractor_id(int contractor_id) {
        this.contractor_id = contractor_id;
    }


    /**
     * The Boolean argument is unboxed into a primitive field, so passing null throws
     * NullPointerException.
     */
    public void setIsNewService(Boolean is_new_service) {
        this.is_new_service = is_new_service;
    }

    /**
     * Unboxes the Integer id, so calling this before an id has been set throws
     * NullPointerException.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContractor_mobile() {
        return contractor_mobile;
    }

    public void setContractor_mobile(String contractor_mobile) {
        this.contractor_mobile = contractor_mobile;
    }

    public int getConsider_min_price() {
        return consider_min_price;
    }

    public void setConsider_min_price(int consider_min_price) {
        this.consider_min_price = consider_min_price;
    }

    public String getTechnician() {
        return technician;
    }

    public void setTechnician(String technician) {
        this.technician = technician;
    }

    public String getService_name() {
        // Replaces null with "" and keeps it in the field, so a save after this call writes an
        // empty string instead of NULL to the column.
        if (service_name == null) {
            service_name = "";
        }
        return service_name;
    }

    public void setService_name(String service_name) {
        this.service_name = service_name;
    }

    public boolean isAllow_recurring() {
        return allow_recurring;
    }

    public void setAllow_recurring(boolean allow_recurring) {
        this.allow_recurring = allow_recurring;
    }

    public double getMin_price() {
        return min_price;
    }

    public void setMin_price(double min_price) {
        this.min_price = min_price;
    }

    public String getQuantity() {
        // Same null-to-empty replacement as getService_name; the stored value changes as a side
        // effect of reading.
        if (quantity == null) {
            quantity = "";
        }
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getUnit_price() {
        // Same null-to-empty replacement; a service with no unit price reads back as "".
        if (unit_price == null) {
            unit_price = "";
        }
        return unit_price;
    }


    public boolean getIs_free() {
        return is_free;
    }

    public void setIs_free(boolean is_free) {
        this.is_free = is_free;
    }

    public void setUnit_price(String unit_price) {
        this.unit_price = unit_price;
    }

    public Float getTotal() {
        return total;
    }

    public void setTotal(Float total) {
        this.total = total;
    }

    public Boolean getIs_accepted() {
        return is_accepted;
    }

    public void setIs_accepted(Boolean is_accepted) {
        this.is_accepted = is_accepted;
    }

    public Boolean getIs_rejected() {
        return is_rejected;
    }

    public void setIs_rejected(Boolean is_rejected) {
        this.is_rejected = is_rejected;
    }

    public Booking getBooking() {
        return booking;
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }

    public Collection<ServiceAttribute> getServiceAttributes() {
        return serviceAttributes;
    }

    public void setServiceAttributes(Collection<ServiceAttribute> serviceAttributes) {
        this.serviceAttributes = serviceAttributes;
    }

    public Collection<BookingServiceProducts> getBookingServiceProducts() {
        return bookingServiceProducts;
    }

    public void setBookingServiceProducts(Collection<BookingServiceProducts> bookingServiceProducts) {
        this.bookingServiceProducts = bookingServiceProducts;
    }

    public int getClone() {
        return clone;
    }

    public void setClone(int clone) {
        this.clone = clone;
    }

    public int getServiceID() {
        return serviceID;
    }

    public void setServiceID(int serviceID) {
        this.serviceID = serviceID;
    }

    public String getServiceManual() {
        return serviceManual;
    }

    public void setServiceManual(String serviceManual) {
        this.serviceManual = serviceManual;
    }

    /**
     * Removes a booking service and its dependants, children first and the row itself last. The
     * attribute and product collections are lazy, so each loop queries the database while it runs.
     */
    public static void delete(BookingService bookingService) {
        try {
            // For each attribute, three helpers run: one given this booking service's id, one
            // given the attribute's attribute ID and one given the attribute row's own id.
            for (ServiceAttribute serviceAttribute : bookingService.getServiceAttributes()) {
                int attributeID = serviceAttribute.getAttributeID();
                // The argument is the booking service id, not the attribute's, so the same call
                // repeats once per attribute.
                ServiceAttribute.delete(bookingService.getId());
                ServiceAttributeValue.delete(attributeID);
                ServiceAttributeValue.deleteByAttributeId(serviceAttribute.getId());
            }

            // Products are deleted one by one through BookingServiceProducts.delete, after all
            // attributes.
            for (BookingServiceProducts bookingServiceProducts : bookingService.getBookingServiceProducts()) {
                BookingServiceProducts.delete(bookingServiceProducts);
            }

            // The row is deleted only after its children, so a failure above leaves the row in
            // place.
            MainApplication.bookingServiceDao.delete(bookingService);
        } catch (Exception e) {
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                ex.printStackTrace();
            }
        }
    }

    @Override
    public String toString() {
        // Returns the raw field, so unlike getService_name it can return null.
        return service_name;
    }

    public void update() {
        // Same as calling save(this), including the alarm check.
        BookingService.save(this);
    }

    /**
     * Inserts or updates the row by its id, then reads the "count" string from the "COUNT"
     * preferences file. When that string is "0", or absent (the default is "0"), it calls
     * ContractorDashBoardNew.prepareAcceptDeclineAlarm. Only SQLException is caught, so a failure
     * in the preferences step or in the alarm call propagates to the caller.
     */
    public static void save(BookingService bookingService) {
        try {
            MainApplication.bookingServiceDao.createOrUpdate(bookingService);
            SharedPreferences sharedPreferences = MainApplication.getContext().getSharedPreferences("COUNT", Context.MODE_PRIVATE);
            String count = sharedPreferences.getString("count", "0");
            // The comparison ignores case; for example, "0" triggers the alarm call and "3" skips
            // it.
            if (count != null && count.equalsIgnoreCase("0"))
                ContractorDashBoardNew.prepareAcceptDeclineAlarm();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every row flagged as a new service, across all bookings, through the cascading
     * delete(BookingService).
     */
    public static void deleteServicesByFlag() {
        try {
            // The login user is used only for the null check inside getNewServices. When no user
            // is logged in, the null list makes size() throw, which the catch below absorbs, so
            // nothing is deleted.
            List<BookingService> bookingServiceList = getNewServices(MainApplication.getLoginUser());


            for (int i = 0; i < bookingServiceList.size(); i++) {
                delete(bookingServiceList.get(i));
            }
        } catch (Exception e) {
            // The nested try only guards printStackTrace; Crashlytics is reached only if printing
            // itself throws.
            try {
                e.printStackTrace();
            } catch (Exception e1) {
                FirebaseCrashlytics.getInstance().recordException(e1);
                e1.printStackTrace();
            }
        }

    }

    /**
     * Returns every row with is_new_service true, or null when the user argument is null or the
     * query fails. The user is not part of the query.
     */
    public static List<BookingService> getNewServices(User deliveryHere) {
        if (deliveryHere == null) {
            return null;
        }
        try {

            QueryBuilder<BookingService, Integer> bookings =
                    MainApplication.bookingServiceDao.queryBuilder();
            Where<BookingService, Integer> qb = bookings.where();

            // This query() runs once and its result is not kept; the list returned below comes
            // from the second query() on the same builder.
            qb.eq(KEY_SERVICE_IS_NEW_SERVICE, true)
                    .query();
            Log.d(TAG, "query = " + bookings.prepareStatementString());
            return bookings.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Like deleteServicesByFlag, but limited to flagged rows of one booking; a missing login user
     * or failed query again ends in a caught NullPointerException and no deletes.
     */
    public static void deleteServicesByFlagAndBookingID(int bookingId) {
        try {
            List<BookingService> bookingServiceList = getNewServicesByBookingID(MainApplication.getLoginUser(), bookingId);

            for (int i = 0; i < bookingServiceList.size(); i++) {
                delete(bookingServiceList.get(i));
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e1) {
                FirebaseCrashlytics.getInstance().recordException(e1);
                e1.printStackTrace();
            }
        }

    }

    /**
     * Returns rows with is_new_service true and booking_id equal to bookingId, or null when the
     * user argument is null or the query fails.
     */
    public static List<BookingService> getNewServicesByBookingID(User deliveryHere, Integer bookingId) {
        if (deliveryHere == null) {
            return null;
        }
        try {

            QueryBuilder<BookingService, Integer> bookingServices =
                    MainApplication.bookingServiceDao.queryBuilder();
            Where<BookingService, Integer> qb = bookingServices.where();

            qb.eq(KEY_SERVICE_IS_NEW_SERVICE, true).and().eq(KEY_BOOKING_ID, bookingId)
                    .query();
            Log.d(TAG, "query = " + bookingServices.prepareStatementString());
            return bookingServices.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Deletes every service row of a booking, each with its attributes, values and products. Any
     * exception stops the loop partway, and the rows already removed stay removed.
     */
    public static void deleteBookingServices(int bookingId) {
        List<BookingService> bookingServices;
        try {
            bookingServices = MainApplication.bookingServiceDao.queryBuilder().where().
                    eq(KEY_BOOKING_ID, bookingId).query();

            for (int i = 0; i < bookingServices.size(); i++) {
                delete(bookingServices.get(i));
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

    /**
     * Does the same as deleteBookingServices; it overloads delete(BookingService) by argument
     * type, so an int argument selects this method.
     */
    public static void delete(int bookingId) {
        List<BookingService> bookingServices;
        try {
            bookingServices = MainApplication.bookingServiceDao.queryBuilder().where().
                    eq(KEY_BOOKING_ID, bookingId).query();

            for (int i = 0; i < bookingServices.size(); i++) {
                delete(bookingServices.get(i));
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

    /**
     * Looks up by the _id primary key; when no row matches, queryForFirst returns null and nothing
     * is deleted.
     */
    public static void deleteBookingServiceById(int bookingServiceId) {
        BookingService bookingService;
        try {
            bookingService = MainApplication.bookingServiceDao.queryBuilder().where().
                    eq(KEY_SERVICE_ID, bookingServiceId).queryForFirst();

            if (bookingService != null)
                delete(bookingService);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

    /**
     * Despite the parameter name, the value is matched against _id, the booking service's own key,
     * not booking_id. Returns null for a null argument, no match, or a failed query.
     */
    public static BookingService getBookingServiceByID(Integer bookingID) {
        if (bookingID == null) {
            return null;
        }

        BookingService bookingService;
        try {
            bookingService = MainApplication.bookingServiceDao.queryBuilder().where().
                    eq(KEY_SERVICE_ID, bookingID).queryForFirst();

            return bookingService;
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Finds the row for one clone of a service within a booking, with all three columns required
     * to match. Only serviceID is null-checked up front.
     */
    public static BookingService getServiceByServiceIDAndClone(Integer bookingId, Integer serviceID, Integer clone) {
        if (serviceID == null) {
            return null;
        }
        try {
            BookingService bookingService = MainApplication.bookingServiceDao.queryBuilder().where().
                    eq(KEY_BOOKING_ID, bookingId).
                    and().
                    eq(KEY_SERVICE_ID_OR, serviceID).
                    and().
                    eq(KEY_SERVICE_CLONE, clone).
                    queryForFirst();

            return bookingService;
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Like getServiceByServiceIDAndClone without the clone filter. When several clones exist,
     * which row queryForFirst returns depends on the database, because no order is set.
     */
    public static BookingService getServiceByServiceIdAndBookingId(Integer bookingId, Integer serviceID) {
        if (serviceID == null) {
            return null;
        }
        try {
            BookingService bookingService = MainApplication.bookingServiceDao.queryBuilder().where().
                    eq(KEY_BOOKING_ID, bookingId).
                    and().
                    eq(KEY_SERVICE_ID_OR, serviceID).
                    queryForFirst();

            return bookingService;
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Matches service_id across all bookings and returns the first row found. No order is set, so
     * with several matches the choice is not fixed.
     */
    public static BookingService getServiceByServiceID(Integer serviceID) {
        if (serviceID == null) {
            return null;
        }
        try {
            BookingService bookingService = MainApplication.bookingServiceDao.queryBuilder().where().
                    eq(KEY_SERVICE_ID_OR, serviceID).
                    queryForFirst();

            return bookingService;
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the highest clone number for a booking and service as text, or null on SQLException.
     */
    public static String getMaxClone(Integer bookingId, Integer serviceId) {

        try {
            // The ids are concatenated into the SQL. A null argument becomes the text null, and a
            // comparison with NULL never holds in SQL, so no rows match.
            GenericRawResults<String[]> clones = MainApplication.bookingServiceDao.queryRaw("select MAX(clone)" +
                    "FROM bookingService " +
                    "WHERE booking_id = " + bookingId +" And service_id = " + serviceId + ";");

            // MAX over zero rows still yields one row whose value is NULL, so s is null when
            // nothing matches. For example, clones 0, 1 and 2 give "2".
            String s = clones.getResults().get(0)[0];
            Log.d(TAG, "result = " + s);
            return s;
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Collects the clone number of every row for the booking and service pair, in query order.
     * Returns an empty list when none match and null on SQLException.
     */
    public static ArrayList<Integer> getClones(Integer bookingId, Integer serviceId) {

        try {
            List<BookingService> serviceList = MainApplication.bookingServiceDao.queryBuilder().where().
                    eq(KEY_BOOKING_ID, bookingId).
                    and().
                    eq(KEY_SERVICE_ID_OR, serviceId).query();

            ArrayList<Integer> cloneList = new ArrayList<>();
            for (int i = 0; i < serviceList.size(); i++) {
                cloneList.add(serviceList.get(i).getClone());
            }
            return cloneList;

        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Returns true when the logged-in user has at least one service on the booking that is
     * accepted and not rejected, and true as well when the query fails. The login user must be
     * non-null, because only SQLException is caught.
     */
    public static boolean canEditBookingIfServicesIsAccepted(int bookingId) {
        boolean isNotEmpty = false;
        try {
            // Despite its name, isNotEmpty receives the isEmpty() result, so the negation below
            // turns "no matching rows" into false.
            isNotEmpty = MainApplication.bookingServiceDao.queryBuilder().where().
                    eq(KEY_BOOKING_ID, bookingId).
                    and()
                    .eq(KEY_SERVICE_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id())
                    .and()
                    .eq(KEY_SERVICE_IS_ACCEPTED, true)
                    .and()
                    .eq(KEY_SERVICE_IS_REJECTED, false)
                    .query()
                    .isEmpty();

        } catch (SQLException e) {
            e.printStackTrace();
            return true;
        }

        // For example, a matching accepted row gives isEmpty() false, which returns true; no match
        // gives false.
        return !isNotEmpty;
    }

    /**
     * Returns true when at least one service on the booking is assigned to the logged-in user. It
     * returns false when nobody is logged in and true when the query fails.
     */
    public static boolean canEditBookingIfOneServiceAssignedToLoggedUser(int booking_id) {
        boolean isNotEmpty = false;
        try {
            if (MainApplication.getLoginUser() == null)
                return false;

            // As in the method above, the variable holds isEmpty(), so any row with this user's
            // contractor_id makes the method return true.
            isNotEmpty = MainApplication.bookingServiceDao.queryBuilder().where().
                    eq(KEY_BOOKING_ID, booking_id).
                    and()
                    .eq(KEY_SERVICE_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id())
                    .query()
                    .isEmpty();

        } catch (SQLException e) {
            e.printStackTrace();
            return true;
        }


        return !isNotEmpty;
    }

    /**
     * Returns true when any service on the booking belongs to a contractor other than the
     * logged-in user. For example, with the login user 5, contractors {5, 7} give true, {5, 5}
     * give false and {7} alone also gives true. Returns false on SQLException. The login user must
     * be non-null, or the call throws.
     */
    public static boolean checkBookingHasMoreThanOneUser(int bookingId) {
         boolean isEmpty;
        try {
            isEmpty = MainApplication.bookingServiceDao.queryBuilder().where()  .
                    eq(KEY_BOOKING_ID, bookingId).
                    and()
                    .ne(KEY_SERVICE_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id())
                    .query().isEmpty();

        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return !isEmpty;
    }


}
