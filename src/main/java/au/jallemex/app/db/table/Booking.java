/*
 * Booking is an ORMLite entity for the local SQLite table booking. Gson also fills it from server
 * JSON, and it can be passed between Android components as a Parcelable. Server data comes in
 * through saveBookings or save: they first delete every row tied to the booking id, then rewrite
 * the booking, its customer, estimate, invoice, answers, properties, tax rates, complaints,
 * addresses, visit rows and services through nested private helpers. Local edits go through
 * updateBooking, which rewrites the same graph and then forces syncStatus to false so the
 * getBookingsNotSync queries pick the row up. The static helpers read and write single columns and
 * build dashboard counts, accept/decline lists and quick search results through the DAOs held by
 * MainApplication; writeToParcel and the Parcel constructor must list the fields in the same
 * order.
 */
package au.jallemex.app.db.table;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.api.adapters.DateStringSQLiteType;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.api.adapters.StringToDateAdapter;
import au.jallemex.app.api.adapters.StringToDoubleAdapter;
import au.jallemex.app.api.adapters.TimestampToDate;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.interfaces.BookingUnavailable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "booking")
public class Booking implements BookingUnavailable, Serializable, Parcelable  {

    private static final String TAG = "Booking";
    /**
     * KEY_ constants are the SQLite column names used in the ORMLite annotations and query
     * builders, and JSON_ constants are the Gson keys. Most pairs hold the same text, but several
     * differ, so the right one has to be used. The all-day flag is column is_all_day but key
     * is_all_day_event. Extra comments are column extra_comments but key user_message. The primary
     * key is column _id but key original_booking_id.
     */
    public final static String KEY_BOOKING_ID = "_id";
    public static final String KEY_BOOKING_NUM = "booking_num";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_BOOKING_ADDRESS = "booking_address";
    public static final String KEY_STREET_ADDRESS = "street_address";
    private final String KEY_BOOKING_END = "booking_end";
    private final String KEY_PROPERTY = "property_type";
    private final String KEY_PAID_AMOUNT = "paid_amount";
    private final String KEY_PO_BOX = "po_box";
    private final String KEY_CREATED = "created";
    private final String KEY_WHY = "why";
    private final String KEY_POSTCODE = "postcode";
    private final String KEY_STATE = "state";

    private final String KEY_STREET_NUMBER = "street_number";
    private final String KEY_SUBURB = "suburb";
    private final String KEY_UNIT_LOT_NUMBER = "unit_lot_number";
    private final String KEY_QOUTE = "qoute";
    private final String KEY_SUB_TOTAL = "sub_total";
    private final String KEY_TOTAL_DISCOUNT = "total_discount";
    private final String KEY_DISCOUNT_INCLUDED = "discount_included";
    public static final String KEY_REAL_TRAVEL_TIME = "travel_time";
    private final String KEY_BOOKING_DISTANCE = "booking_distance";
    private final String KEY_BOOKING_DURATION = "booking_duration";
    private final String KEY_GST = "gst";
    private final String KEY_CITY_ID = "city_id";
    private final String KEY_ONSITE_CLIENT_NAME = "onsite_client_name";
    private final String KEY_JOB_START_TIME = "job_start_time";
    private final String KEY_JOB_FINISH_TIME = "job_finish_time";
    private final String KEY_JOB_EXTRA_COMMENTS = "extra_comments";
    private final String KEY_CALL_OUT_FEE = "call_out_fee";
    private final String KEY_CANCELLATION_FEE = "cancellation_fee";
    public final String KEY_TO_FOLLOW="to_follow";
    public final String KEY_IS_TO_FOLLOW="is_to_follow";
    private final String KEY_ALL_DAY = "is_all_day";
    public static final String KEY_BOOKING_START = "booking_start";
    private final String KEY_LAT = "lat";
    private final String KEY_LON = "lon";
    public final static String KEY_USER_ID = "user_id";
    private final String KEY_REFUND = "refund";
    private final String KEY_IS_VISITED = "is_visited";
    private final String KEY_LAST_APPROVAL_TIME = "last_approval_time";
    public final static String KEY_JOB_REQUEST = "job_request";
    private final String KEY_FREE_PARKING = "free_parking";
    private final String KEY_IS_FREE = "is_free";
    private final String KEY_BOOKING_RATE = "booking_rate";
    private final String KEY_IS_EDITABLE = "is_editable";
    private final String KEY_USER_ROLE = "user_role";
    private final String KEY_REFERRAL_CODE_DISCOUNT = "referral_code_discount";
    private final String KEY_FIRST_TIME_OFFER = "first_time_offer";
    private final String KEY_CONSIDER_BOOKING_MIN_PRICE = "consider_booking_min_price";
    private final String KEY_BOOKING_MIN_PRICE = "booking_min_price";
    private final String KEY_BOOKING_VAT_PERCENTAGE = "vat_percentage";
    private final String KEY_BOOKING_REFERRAL_CODE_DISCOUNT_SETTINGS_VALUE = "referral_code_discount_settings_value";
    private final String KEY_BOOKING_REFERRAL_CODE_SETTINGS_TYPE = "referral_code_settings_type";
    private final String KEY_BOOKING_FIRST_TIME_OFFER_SETTINGS_VALUE = "first_time_offer_settings_value";
    private final String KEY_BOOKING_BUSINESS_PROFILE_ID = "business_profile_id";
    private final String KEY_SERVICE_ID = "service_id";
    private final String KEY_CLONE = "clone";
    private final String KEY_ESTIMATE_TIME_TO_FINISH = "estimate_time_to_finish";
    private final String KEY_CONTRACTOR_ID = "contractor_id";
    private final String KEY_VISIT_CONFIRMED = "visit_confirmed";
    private final String KEY_LAST_UPDATED = "last_updated";
    private final String KEY_PARENT_ID = "parent_id";
    public final String KEY_TIMEZONE = "timezone";

    public final String KEY_TOTAL_TIP_AMOUNT="total_tip_amount";
    private final String JSON_USER_ROLE = "user_role";
    private final String JSON_ONSITE_CLIENT_NAME = "onsite_client_name";
    private final String JSON_JOB_START_TIME = "job_start_time";
    private final String JSON_JOB_FINISH_TIME = "job_finish_time";
    public final String JSON_IS_TO_FOLLOW="is_to_follow";
    public final String JSON_TO_FOLLOW="to_follow";
    private final String JSON_ALL_DAY = "is_all_day_event";
    private final String JSON_JOB_EXTRA_COMMENTS = "user_message";
    private final String JSON_ORIGINAL_BOOKING_ID = "original_booking_id";
    private final String JSON_CUSTOMER = "customer";
    private final String JSON_BOOKING_NUM = "booking_num";
    private final String JSON_IS_CHANGE = "is_change";
    private final String JSON_BOOKING_START = "booking_start";
    private final String JSON_BOOKING_END = "booking_end";
    private final String JSON_PROPERTY = "property_type";
    private final String JSON_PAID_AMOUNT = "paid_amount";
    private final String JSON_DESCRIPTION = "description";
    private final String JSON_ACCEPT_STATUS = "accept_status";
    private final String JSON_BOOKING_ADDRESS = "booking_address";
    private final String JSON_PO_BOX = "po_box";
    public final String JSON_CREATED= "created";
    private final String JSON_WHY = "why";
    private final String JSON_POSTCODE = "postcode";
    private final String JSON_STATE = "state";
    private final String JSON_STREET_ADDRESS = "street_address";
    private final String JSON_STREET_NUMBER = "street_number";
    private final String JSON_SUBURB = "suburb";
    private final String JSON_UNIT_LOT_NUMBER = "unit_lot_number";
    private final String JSON_STATUS = "status";
    private final String JSON_CONVERT_STATUS = "convert_status";
    private final String JSON_QOUTE = "qoute";
    private final String JSON_SUB_TOTAL = "sub_total";
    private final String JSON_TOTAL_DISCOUNT = "total_discount";
    private final String JSON_DISCOUNT_INCLUDED="discount_included";
    private final String JSON_BOOKING_DISTANCE = "booking_distance";
    private final String JSON_BOOKING_DURATION = "booking_duration";
    private final String JSON_GST = "gst";
    private final String JSON_CITY_ID = "city_id";
    private final String JSON_MULTIPLE_DAYS = "multiple_days";
    private final String JSON_MERGED_MULTIPLE_DAYS = "merged_multiple_days";
    private final String JSON_LAT = "lat";
    private final String JSON_LON = "lon";
    private final String JSON_REFUND = "refund";
    private final String JSON_ISVISITED = "is_visited";
    private final String JSON_CALL_OUT_FEE = "call_out_fee";
    private final String JSON_CANCELLATION_FEE = "cancellation_fee";
    private final String JSON_LAST_APPROVAL_TIME = "last_approval_time";
    private final String JSON_REJECTED_QUESTIONS = "rejectedQuestions";
    private final String JSON_REJECTED_VISIT_QUESTIONS = "rejectedVisitQuestions";
    private final String JSON_REJECTED_QUESTIONS_COMMENTS = "rejectedQuestionsComments";
    private final String JSON_REJECTED_VISIT_COMMENTS = "rejectedVisitComments";
    private final String JSON_BOOKING_RATE = "booking_rate";
    private final String JSON_IS_EDITABLE = "is_editable";
    private final String JSON_SCHEDULED_VISIT_JOB_STATUS = "scheduled_visit_job_status";
    private final String JSON_JOB_STATUS_TIME = "job_status_time";
    private final String JSON_FREE_PARKING = "free_parking";
    private final String JSON_IS_FREE = "is_free";
    private final String JSON_REFERRAL_CODE_DISCOUNT = "referral_code_discount";
    private final String JSON_REFERRAL_CODE = "referral_code";
    private final String JSON_FIRST_TIME_OFFER = "first_time_offer";
    private final String JSON_CONSIDER_BOOKING_MIN_PRICE = "consider_booking_min_price";
    private final String JSON_BOOKING_MIN_PRICE = "booking_min_price";
    private final String JSON_BOOKING_VAT_PERCENTAGE = "vat_percentage";
    private final String JSON_BOOKING_REFERRAL_CODE_DISCOUNT_SETTINGS_VALUE = "referral_code_discount_settings_value";
    private final String JSON_BOOKING_REFERRAL_CODE_SETTINGS_TYPE = "referral_code_settings_type";
    private final String JSON_BOOKING_FIRST_TIME_OFFER_SETTINGS_VALUE = "first_time_offer_settings_value";
    private final String JSON_BOOKING_BUSINESS_PROFILE_ID = "business_profile_id";
    private final String JSON_SERVICE_ID = "service_id";
    private final String JSON_CLONE = "clone";
    private final String JSON_QUESTIONS = "questions";
    private final String JSON_ESTIMATE_TIME_TO_ARRIVE = "estimate_time_to_arrive";
    private final String JSON_ESTIMATE_TIME_TO_FINISH = "estimate_time_to_finish";
    private final String JSON_CONTRACTOR_ID = "contractor_id";
    private final String JSON_SELECTED_PROPERTIES = "selected_properties";
    private final String JSON_PARENT_ID = "parent_id";
    public final String JSON_BUSINESS_ADDRESS = "business_address";
    public final String JSON_BUSINESS_TYPE = "business_type";
    public final String JSON_TIMEZONE = "timezone";
    public final String JSON_EXPIRY="expiry";

    public final String JSON_TOTAL_TIP_AMOUNT="total_tip_amount";

    private final String JSON_HAS_PHOTOS = "has_photos";
    private static final String KEY_HAS_PHOTOS = "has_photos";


    private final String JSON_HAS_DISCUSSION = "has_discussion";
    private static final String KEY_HAS_DISCUSSION= "has_discussion";


    private final String JSON_JOB_REQUEST = "job_request";
    private final String JSON_DIFFERENT_TAX_RATE = "different_tax_rate";
    /**
     * This is the column behind the syncStatus field. updateBooking writes false into it and
     * setIsSyncByBookingID writes a given value. The getBookingsNotSync family selects rows where
     * it is false, and getIsSyncStatus reads it back as raw text.
     */
    public final static String KEY_IS_SYNC = "syncStatus";
    public final static String KEY_CONVERT_STATUS = "convert_status";
    public final static String KEY_ACCEPT_STATUS = "accept_status";
    public final static String KEY_SCHEDULED_VISIT_JOB_STATUS = "scheduled_visit_job_status";
    public final static String KEY_STATUS = "status";
    public static final String KEY_IS_CHANGE = "is_change";
    private final static String KEY_JOB_STATUS_TIME = "job_status_time";
    public static final String KEY_CONTRACTOR_SHARE = "contractor_share";
    private final String JSON_NOTIFY_ADMINS = "notify_admins";
    private static final String KEY_NOTIFY_ADMINS = "notify_admins";
    private final String JSON_TOTAL_TIP_REFUND="total_tip_refund";
    private static final String KEY_TOTAL_TIP_REFUND="total_tip_refund";

    public static final String KEY_ESTIMATE_TIME_TO_ARRIVE = "estimate_time_to_arrive";
    public static final String KEY_BUSINESS_ADDRESS = "business_address";
    public static final String KEY_BUSINESS_TYPE = "business_type";

    public static boolean baseDate = true;

    // Adds only bookings that are not already in the list
    private static ArrayList<Booking> quickSearchBookingsList = new ArrayList<Booking>() {
        private static final long serialVersionUID = 1L;

        // contains() relies on Booking.equals, which compares ids, so two instances with the same
        // id count as one and the first one added is kept. Unlike ArrayList.addAll, this returns
        // true even when nothing was added. Example: with ids 4 and 9 already in the list, adding
        // bookings 9, 11 and 11 leaves 4, 9 and 11.
        @Override
        public boolean addAll(Collection<? extends Booking> collectionOfBookings) {

            for (Booking booking : collectionOfBookings) {

                if (!this.contains(booking)) {
                    this.add(booking);
                }
            }
            return true;
        }
    };

    /**
     * Android calls this to rebuild a Booking from a Parcel. createFromParcel hands off to the
     * Parcel constructor, which must read the fields in exactly the order writeToParcel writes
     * them.
     */
    public static final Parcelable.Creator<Booking> CREATOR = new Parcelable.Creator<Booking>() {
        @Override
        public Booking createFromParcel(Parcel in) {
            return new Booking(in);
        }

        @Override
        public Booking[] newArray(int size) {
            return new Booking[size];
        }
    };


    /**
     * Writes the visit status and its time straight into the row whose _id is dbID, without
     * loading the entity. Other columns and any Booking objects already in memory stay as they
     * were. If no row matches, nothing is updated; an SQLException is only printed.
     */
    public static void updateTodayScheduledVisitJobStatus(int state, int dbID, Date JobStatusTime) {

        try {

            UpdateBuilder<Booking, Integer> updateBuilder = MainApplication.bookingDao.updateBuilder();
            updateBuilder.updateColumnValue(Booking.KEY_SCHEDULED_VISIT_JOB_STATUS, state);
            updateBuilder.updateColumnValue(Booking.KEY_JOB_STATUS_TIME, JobStatusTime);
            updateBuilder.where().eq(Booking.KEY_BOOKING_ID, dbID);
            updateBuilder.update();

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Changes only the estimate_time_to_arrive column of row dbID. The string is stored as given,
     * null included, and the in-memory field of a loaded booking is not refreshed.
     */
    public static void updateTodayScheduledVisitEstimateTimeArrival(int dbID, String estimateTimeArrival) {

        try {

            UpdateBuilder<Booking, Integer> updateBuilder = MainApplication.bookingDao.updateBuilder();
            updateBuilder.updateColumnValue(Booking.KEY_ESTIMATE_TIME_TO_ARRIVE, estimateTimeArrival);
            updateBuilder.where().eq(Booking.KEY_BOOKING_ID, dbID);
            updateBuilder.update();

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores contractorShare in the contractor_share column, which maps to mContractor_share.
     * Setting the where clause before the column value works because UpdateBuilder builds the
     * statement only when update() runs.
     */
    public static void updateBookingContractorShare(int bookingID, double contractorShare) {

        try {

            UpdateBuilder<Booking, Integer> updateBuilder = MainApplication.bookingDao.updateBuilder();
            updateBuilder.where().eq(Booking.KEY_BOOKING_ID, bookingID);
            updateBuilder.updateColumnValue(KEY_CONTRACTOR_SHARE, contractorShare);
            updateBuilder.update();

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stored in business_type as the constant's name (ENUM_STRING) but written to parcels as its
     * ordinal. Renaming a constant therefore breaks stored rows, and reordering constants changes
     * the meaning of parcels written before the change.
     */
    public enum BusinessType implements Serializable {

        fixed, mobile, virtual, all
    }

    /**
     * convert_status is persisted by name and parceled by ordinal, with -1 standing for null.
     * getAcceptDeclineBookings leaves out rows whose value is estimate.
     */
    public enum ConvertStatus implements Serializable {
        booking, invoice, estimate
    }


    /**
     * accept_status is persisted by name and parceled by ordinal. getTotalStatus counts unknown
     * and rejected through BookingDashboard rather than by reading this column directly.
     */
    public enum AcceptStatus implements Serializable {
        accepted, rejected, unknown
    }

    /**
     * The primary key comes from the server's original_booking_id and is not generated, so
     * createOrUpdate in save overwrites the row with the same id. Both constructors start it at 0.
     * getId unboxes it, so a null here, which readValue can restore from a parcel, throws in
     * getId, equals and save.
     */
    @DatabaseField(columnName = KEY_BOOKING_ID, id = true) //Booking primary key
    @SerializedName(JSON_ORIGINAL_BOOKING_ID)
    private Integer id;


    public Boolean getIs_change() {
        return is_change;
    }

    public void setIs_change(Boolean is_change) {
        this.is_change = is_change;
    }

    /**
     * Gson reads it through NumberToBooleanAdapter, and the boxed type allows null.
     * getAcceptDeclineBookings and getUnknownCountBookingsByUser list only rows where this column
     * is false. setisChangeValue writes it as 1 or 0 through raw SQL.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName(KEY_IS_CHANGE)
    @DatabaseField(columnName = KEY_IS_CHANGE)
    private Boolean is_change;


    @DatabaseField(columnName = KEY_CITY_ID)
    @SerializedName(KEY_CITY_ID)
    private int cityID;


    @DatabaseField(columnName = KEY_CALL_OUT_FEE)
    @SerializedName(KEY_CALL_OUT_FEE)
    private double call_out_fee;


    @DatabaseField(columnName = KEY_CANCELLATION_FEE)
    @SerializedName(KEY_CANCELLATION_FEE)
    private double cancellation_fee;


    /**
     * Persisted through DateStringSQLiteType and indexed as BookingStartIndex.
     * getBookingsAwaitingUpdate compares it with the current time through the query builder, which
     * goes through the same persister, so a raw query on this column must match the stored form.
     * Gson parses it with StringToDateAdapter.
     */
    @JsonAdapter(StringToDateAdapter.class)
    @DatabaseField(columnName = KEY_BOOKING_START, index = true, indexName = "BookingStartIndex", persisterClass = DateStringSQLiteType.class)
    @SerializedName(KEY_BOOKING_START)
    private Date booking_start;

    @JsonAdapter(StringToDateAdapter.class)
    @DatabaseField(columnName = KEY_BOOKING_END, persisterClass = DateStringSQLiteType.class)
    @SerializedName(KEY_BOOKING_END)
    private Date booking_end;

    /**
     * The column name is written as a literal rather than KEY_TIMEZONE, but both hold timezone.
     * getTimezone turns null into an empty string without changing the field, and save copies that
     * result into the base visit row.
     */
    @DatabaseField(columnName = "timezone")
    @SerializedName(KEY_TIMEZONE)
    private String timezone;


    public String getTimezone() {
        return timezone==null?"":timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    @DatabaseField(columnName = KEY_PROPERTY)
    @SerializedName(KEY_PROPERTY)
    private String property_type;

    @DatabaseField(columnName = KEY_PAID_AMOUNT)
    @SerializedName(KEY_PAID_AMOUNT)
    private float paid_amount;

    @DatabaseField(columnName = KEY_DESCRIPTION, index = true, indexName = "BookingDesIndex")
    @SerializedName(JSON_DESCRIPTION)
    private String description;

    @DatabaseField(columnName = KEY_ACCEPT_STATUS, dataType = DataType.ENUM_STRING)
    @SerializedName(KEY_ACCEPT_STATUS)
    private AcceptStatus accept_status;

    @DatabaseField(columnName = KEY_BOOKING_ADDRESS, index = true, indexName = "BookingAddressIndex")
    @SerializedName(KEY_BOOKING_ADDRESS)
    private String booking_address;

    @DatabaseField(columnName = KEY_PO_BOX)
    @SerializedName(KEY_PO_BOX)
    private String po_box;

    /**
     * Stored as epoch milliseconds (DATE_LONG) and parsed by TimestampToDate. booking_start and
     * booking_end go through DateStringSQLiteType instead, so the two groups of date columns are
     * stored differently.
     */
    @DatabaseField(columnName = KEY_CREATED, dataType = DataType.DATE_LONG)
    @SerializedName(KEY_CREATED)
    @JsonAdapter(TimestampToDate.class)
    private Date created;


    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    @DatabaseField(columnName = KEY_LAST_UPDATED,dataType = DataType.DATE_LONG)
    private Date lastUpdated;


    /**
     * save copies this into the base visit row, and saveMergedVisits copies each merged visit's
     * own contractor id into its dashboard row.
     */
    @DatabaseField(columnName = KEY_CONTRACTOR_ID)
    @SerializedName(KEY_CONTRACTOR_ID)
    private int contractor_id;

    @DatabaseField(columnName = KEY_VISIT_CONFIRMED)
    @SerializedName(KEY_VISIT_CONFIRMED)
    private boolean visit_confirmed;

    @DatabaseField(columnName = KEY_ESTIMATE_TIME_TO_ARRIVE)
    @SerializedName(KEY_ESTIMATE_TIME_TO_ARRIVE)
    private String estimate_time_to_arrive;

    @DatabaseField(columnName = KEY_ESTIMATE_TIME_TO_FINISH)
    @SerializedName(KEY_ESTIMATE_TIME_TO_FINISH)
    private String estimate_time_to_finish;

    public int getContractor_id() {
        return contractor_id;
    }

    public void setContractor_id(int contractor_id) {
        this.contractor_id = contractor_id;
    }

    public boolean isVisit_confirmed() {
        return visit_confirmed;
    }

    public void setVisit_confirmed(boolean visit_confirmed) {
        this.visit_confirmed = visit_confirmed;
    }

    public String getEstimate_time_to_arrive() {
        return estimate_time_to_arrive;
    }

    public void setEstimate_time_to_arrive(String estimate_time_to_arrive) {
        this.estimate_time_to_arrive = estimate_time_to_arrive;
    }

    public String getEstimate_time_to_finish() {
        return estimate_time_to_finish;
    }

    public void setEstimate_time_to_finish(String estimate_time_to_finish) {
        this.estimate_time_to_finish = estimate_time_to_finish;
    }

    /**
     * Boxed so it can be null; it is parceled with writeValue. getRepeatedBookings and
     * isHaveRepeatedBookings look up other bookings whose parent_id equals a given id.
     */
    @DatabaseField(columnName = KEY_PARENT_ID)
    @SerializedName(KEY_PARENT_ID)
    private Integer parent_id;


    public Integer getParent_id() {
        return parent_id;
    }

    public void setParent_id(Integer parent_id) {
        this.parent_id = parent_id;
    }


    @SerializedName(JSON_EXPIRY)
    private Integer expiry;

    public Integer getExpiry() {
        return expiry;
    }

    public void setExpiry(Integer expiry) {
        this.expiry = expiry;
    }

    /**
     * Mapped to column notify_admins through the JSON_ constant and to the Gson key through the
     * KEY_ constant; both hold the same text. Defaults to false in the initialiser and again in
     * the constructor.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = JSON_NOTIFY_ADMINS)
    @SerializedName(KEY_NOTIFY_ADMINS)
    private boolean notify_admins=false;


    /**
     * Lazy foreign collection. When the booking is loaded from SQLite, this is an ORMLite
     * collection that queries on access; when Gson parses JSON, it holds the multiple_days
     * entries. save adds a generated base visit to these and writes them as visit rows.
     * writeToParcel does not carry this collection.
     */
    @ForeignCollectionField(eager = false)
    @SerializedName(JSON_MULTIPLE_DAYS)
    private Collection<BookingMultipleDaysNotMergedWithMainDate> bookingMultipleDaysNotMergedWithMainDates;


    /**
     * save gives each rate this booking and calls the rate's own save. DeleteBookingByID removes
     * the old rows first. The collection is not parceled, so it comes back as null after a parcel
     * round trip.
     */
    @ForeignCollectionField(eager = false)
    @SerializedName(JSON_DIFFERENT_TAX_RATE)
    private Collection<BookingDifferentTaxRate> different_tax_rate;

    /**
     * Local flag with a literal column name that getBookingsChangeStatusAndIsSyncFalse repeats as
     * change_status, where it must be true together with syncStatus false. Both constructors start
     * it at false.
     */
    @DatabaseField(columnName = "change_status")
    private boolean change_status = false;


    /**
     * Parsed by TimestampToDate, but the column declares neither dataType nor persisterClass, so
     * ORMLite's default Date handling applies here, unlike the other date columns. Not parceled.
     */
    @DatabaseField(columnName = KEY_TO_FOLLOW)
    @JsonAdapter(TimestampToDate.class)
    @SerializedName(JSON_TO_FOLLOW)
    private Date to_follow;

    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName(KEY_IS_TO_FOLLOW)
    @DatabaseField(columnName = KEY_IS_TO_FOLLOW)
    private Boolean is_to_follow;

    /**
     * getAcceptDeclineBookings and getBookingsAwaitingUpdate return only rows where this column is
     * false. The Parcel constructor does not read it, so it comes back as false.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName(KEY_JOB_REQUEST)
    @DatabaseField(columnName = KEY_JOB_REQUEST)
    private boolean job_request;

    public Date getTo_follow() {
        return to_follow;
    }

    public void setTo_follow(Date to_follow) {
        this.to_follow = to_follow;
    }

    public Boolean getIs_to_follow() {
        return is_to_follow;
    }

    public void setIs_to_follow(Boolean is_to_follow) {
        this.is_to_follow = is_to_follow;
    }

    public boolean isJob_request() {
        return job_request;
    }

    public void setJob_request(boolean job_request) {
        this.job_request = job_request;
    }

    /**
     * save links each entry to this booking and calls its save. On the Parcel side it is copied
     * into an ArrayList, and the receiving booking holds that plain list.
     */
    @ForeignCollectionField(eager = false)
    @SerializedName(JSON_SELECTED_PROPERTIES)
    private Collection<BookingSelectedProperties> selectedProperties;

    /**
     * Plain double column with JSON key discount_included; it is neither parceled nor used by any
     * logic in this class.
     */
    @DatabaseField(columnName =KEY_DISCOUNT_INCLUDED)
    @SerializedName(JSON_DISCOUNT_INCLUDED)
    private double discount_included;

    @DatabaseField(columnName = KEY_SERVICE_ID)
    @SerializedName(KEY_SERVICE_ID)
    private int serviceId;

    @DatabaseField(columnName = KEY_CLONE)
    @SerializedName(KEY_CLONE)
    private int clone;

    @DatabaseField(columnName = KEY_BUSINESS_ADDRESS)
    @SerializedName(KEY_BUSINESS_ADDRESS)
    private int business_address;

    @DatabaseField(columnName = KEY_BUSINESS_TYPE,dataType = DataType.ENUM_STRING)
    @SerializedName(KEY_BUSINESS_TYPE)
    private BusinessType business_type;

    public BusinessType getBusiness_type() {
        return business_type;
    }

    public void setBusiness_type(BusinessType business_type) {
        this.business_type = business_type;
    }

    /**
     * Column travel_time. updateRealTravelTime writes the same value into it and into
     * booking_duration through raw SQL. It is not parceled, so the receiving side sees the
     * constructor's 0.
     */
    @DatabaseField(columnName = KEY_REAL_TRAVEL_TIME)
    private int realTravelTime = 0;


    /**
     * Defaults to true in both the initialiser and the constructor. getHasPhotoById also answers
     * true when the stored text is neither 1 nor 0, or when the query fails.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName(JSON_HAS_PHOTOS)
    @DatabaseField(columnName = KEY_HAS_PHOTOS)
    private boolean has_photos = true;

    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName(JSON_HAS_DISCUSSION)
    @DatabaseField(columnName = KEY_HAS_DISCUSSION)
    private boolean has_discussion = false;

    public boolean isHas_discussion() {
        return has_discussion;
    }

    public void setHas_discussion(boolean has_discussion) {
        this.has_discussion = has_discussion;
    }


    /**
     * Parceled with writeDouble right after booking_min_price; the read in the Parcel constructor
     * sits at the matching position.
     */
    @DatabaseField(columnName = KEY_TOTAL_TIP_AMOUNT)
    @SerializedName(JSON_TOTAL_TIP_AMOUNT)
    private double total_tip_amount;

    public boolean isHas_photos() {
        return has_photos;
    }

    public void setHas_photos(boolean has_photos) {
        this.has_photos = has_photos;
    }
    public double getTotal_tip_amount() {
        return total_tip_amount;
    }

    public void setTotal_tip_amount(double total_tip_amount) {
        this.total_tip_amount = total_tip_amount;
    }

    @DatabaseField(columnName = KEY_TOTAL_TIP_REFUND)
    @SerializedName(JSON_TOTAL_TIP_REFUND)
    private double total_tip_refund;

    public double getTotal_tip_refund() {
        return total_tip_refund;
    }

    public void setTotal_tip_refund(double total_tip_refund) {
        this.total_tip_refund = total_tip_refund;
    }

    @DatabaseField(columnName = KEY_CONTRACTOR_SHARE)
    private double mContractor_share;

    public double getmContractor_share() {
        return mContractor_share;
    }

    public void setmContractor_share(double mContractor_share) {
        this.mContractor_share = mContractor_share;
    }

    /**
     * syncStatus starts as true, so only updateBooking and setIsSyncByBookingID ever mark a row as
     * unsynced. The remaining assignments repeat the field initialisers; lastUpdated records the
     * construction time.
     */
    public Booking() {
        id = 0;
        syncStatus = true;
        change_status = false;
        notify_admins = false;
        realTravelTime = 0;
        lastUpdated = new Date();
        has_photos = true;
        has_discussion = false;
    }

    /**
     * Runs the no-argument constructor first, so fields that writeToParcel does not carry keep
     * their defaults: to_follow, is_to_follow, job_request, the tax-rate list and the unmerged
     * visits. Every read must mirror writeToParcel's order and types; one missing or extra read
     * shifts every later value.
     */
    protected Booking(Parcel in) {
        this();
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        booking_num = in.readString();
        is_change = (Boolean) in.readValue(Boolean.class.getClassLoader());
        cityID = in.readInt();
        call_out_fee = in.readDouble();
        cancellation_fee = in.readDouble();
        long tmpBookingStart = in.readLong();
        // -1 is the marker writeToParcel uses for a null date, so an actual time of -1 ms before
        // the epoch would come back as null.
        booking_start = tmpBookingStart == -1 ? null : new Date(tmpBookingStart);
        long tmpBookingEnd = in.readLong();
        booking_end = tmpBookingEnd == -1 ? null : new Date(tmpBookingEnd);
        timezone = in.readString();
        property_type = in.readString();
        paid_amount = in.readFloat();
        description = in.readString();
        int tmpAcceptStatus = in.readInt();
        // The ordinal indexes values(), and -1 means null. Example: accepted, rejected and unknown
        // are 0, 1 and 2, so a stored 1 restores rejected.
        accept_status = tmpAcceptStatus == -1 ? null : AcceptStatus.values()[tmpAcceptStatus];
        booking_address = in.readString();
        po_box = in.readString();
        long tmpCreated = in.readLong();
        created = tmpCreated == -1 ? null : new Date(tmpCreated);
        why = in.readString();
        postcode = in.readString();
        state = in.readString();
        street_address = in.readString();
        street_number = in.readString();
        suburb = in.readString();
        unit_lot_number = in.readString();
        int tmpConvertStatus = in.readInt();
        convert_status = tmpConvertStatus == -1 ? null : ConvertStatus.values()[tmpConvertStatus];
        qoute = in.readFloat();
        sub_total = in.readFloat();
        total_discount = in.readDouble();
        booking_distance = in.readDouble();
        gst = in.readFloat();
        // Estimate, Invoice and Customer come through Java serialization, which gives the
        // receiving booking new instances rather than the sender's objects.
        estimates = (Estimate) in.readSerializable();
        invoices = (Invoice) in.readSerializable();
        customer = (Customer) in.readSerializable();
        status = in.readString();
        onsite_client_name = in.readString();
        long tmpJobStartTime = in.readLong();
        job_start_time = tmpJobStartTime == -1 ? null : new Date(tmpJobStartTime);
        long tmpJobFinishTime = in.readLong();
        job_finish_time = tmpJobFinishTime == -1 ? null : new Date(tmpJobFinishTime);
        is_all_day = (Boolean) in.readValue(Boolean.class.getClassLoader());
        job_extra_comments = in.readString();
        // Boolean flags are carried as one byte, where any non-zero value reads as true;
        // writeToParcel writes 1 or 0.
        syncStatus = in.readByte() != 0;
        // writeToParcel writes lat and lon through getLat and getLon, so a null coordinate arrives
        // here as 0.0 rather than null.
        lat = in.readDouble();
        lon = in.readDouble();
        refund = in.readFloat();
        is_visited = in.readInt();
        clone = in.readInt();
        business_address = in.readInt();
        int tmpBusinessType = in.readInt();
        business_type = tmpBusinessType == -1 ? null : BusinessType.values()[tmpBusinessType];
        // Each list was written with writeList from a fresh ArrayList. Reading into ArrayLists
        // means the receiving booking holds ordinary lists rather than lazy ORMLite collections
        // until it is loaded from SQLite again.
        ArrayList<BookingMultipleDays> multipleDaysList = new ArrayList<>();
        in.readList(multipleDaysList, BookingMultipleDays.class.getClassLoader());
        bookingMultipleDays = multipleDaysList;
        ArrayList<BookingService> servicesList = new ArrayList<>();
        in.readList(servicesList, BookingService.class.getClassLoader());
        bookingServices = servicesList;
        ArrayList<BookingAddress> addressesList = new ArrayList<>();
        in.readList(addressesList, BookingAddress.class.getClassLoader());
        addresses = addressesList;
        ArrayList<BookingSelectedProperties> selectedPropertiesList = new ArrayList<>();
        in.readList(selectedPropertiesList, BookingSelectedProperties.class.getClassLoader());
        selectedProperties = selectedPropertiesList;
        ArrayList<Complaint> complaintsList = new ArrayList<>();
        in.readList(complaintsList, Complaint.class.getClassLoader());
        complaints = complaintsList;
        ArrayList<RejectedAnswers> rejectedAnswersList = new ArrayList<>();
        in.readList(rejectedAnswersList, RejectedAnswers.class.getClassLoader());
        rejectedAnswers = rejectedAnswersList;
        ArrayList<UpdateBookingAnswer> updateBookingAnswersList = new ArrayList<>();
        in.readList(updateBookingAnswersList, UpdateBookingAnswer.class.getClassLoader());
        updateBookingAnswers = updateBookingAnswersList;
        ArrayList<RejectedVisitAnswers> rejectedVisitAnswersList = new ArrayList<>();
        in.readList(rejectedVisitAnswersList, RejectedVisitAnswers.class.getClassLoader());
        rejectedVisitAnswers = rejectedVisitAnswersList;
        ArrayList<RejectedQuestionsComments> rejectedQuestionsCommentsList = new ArrayList<>();
        in.readList(rejectedQuestionsCommentsList, RejectedQuestionsComments.class.getClassLoader());
        rejectedQuestionsComments = rejectedQuestionsCommentsList;
        ArrayList<RejectedVisitComments> rejectedVisitCommentsList = new ArrayList<>();
        in.readList(rejectedVisitCommentsList, RejectedVisitComments.class.getClassLoader());
        rejectedVisitComments = rejectedVisitCommentsList;
        long tmpLastApprovalTime = in.readLong();
        last_approval_time = tmpLastApprovalTime == -1 ? null : new Date(tmpLastApprovalTime);
        booking_rate = in.readFloat();
        is_editable = in.readByte() != 0;
        user_role = in.readString();
        scheduled_visit_job_status = in.readInt();
        long tmpJobStatusTime = in.readLong();
        job_status_time = tmpJobStatusTime == -1 ? null : new Date(tmpJobStatusTime);
        free_parking = in.readInt();
        referral_code_discount = in.readDouble();
        first_time_offer = in.readDouble();
        mContractor_share = in.readDouble();
        referral_code = in.readString();
        consider_booking_min_price = in.readByte() != 0;
        booking_min_price = in.readDouble();
        total_tip_amount = in.readDouble();
        // readValue plus a cast is needed because vat_percentage and
        // first_time_offer_settings_value are boxed Floats that may be null, unlike
        // referral_code_discount_settings_value, which is read with readFloat.
        vat_percentage = (Float) in.readValue(Float.class.getClassLoader());
        referral_code_discount_settings_value = in.readFloat();
        referral_code_settings_type = in.readString();
        first_time_offer_settings_value = (Float) in.readValue(Float.class.getClassLoader());
        business_profile_id = in.readInt();
        estimate_time_to_arrive = in.readString();
        estimate_time_to_finish = in.readString();
        // The user is restored by serialization, just like the customer, and parent_id and expiry
        // follow as nullable Integers.
        user = (User) in.readSerializable();
        parent_id = (Integer) in.readValue(Integer.class.getClassLoader());
        expiry = (Integer) in.readValue(Integer.class.getClassLoader());
        // The last read; any field added to writeToParcel must also be read here at the same
        // position.
        total_tip_refund = in.readDouble();
    }


    /**
     * The column name is a literal equal to KEY_BOOKING_DURATION. updateRealTravelTime overwrites
     * this column together with travel_time.
     */
    @DatabaseField(columnName = "booking_duration")
    @SerializedName(JSON_BOOKING_DURATION)
    private double booking_duration;


    public double getBooking_duration() {
        return booking_duration;
    }

    public void setBooking_duration(double booking_duration) {
        this.booking_duration = booking_duration;
    }

    public int getServiceId() {
        return serviceId;
    }

    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }

    public int getClone() {
        return clone;
    }

    public void setClone(int clone) {
        this.clone = clone;
    }

    public int getBusinessProfileId() {
        return business_profile_id;
    }

    public void setBusinessProfileId(int business_profile_id) {
        this.business_profile_id=business_profile_id;
    }


    public int getBusiness_address() {
        return business_address;
    }

    public void setBusiness_address(int business_address) {
        this.business_address = business_address;
    }


    @SerializedName(JSON_BOOKING_BUSINESS_PROFILE_ID)
    private int business_profile_id;


    @DatabaseField(columnName = KEY_BOOKING_FIRST_TIME_OFFER_SETTINGS_VALUE)
    @SerializedName(JSON_BOOKING_FIRST_TIME_OFFER_SETTINGS_VALUE)
    private Float first_time_offer_settings_value;


    public Float getFirst_time_offer_settings_value() {
        return first_time_offer_settings_value;
    }

    public void setFirst_time_offer_settings_value(Float first_time_offer_settings_value) {
        this.first_time_offer_settings_value = first_time_offer_settings_value;
    }

    public int getRealTravelTime() {
        return realTravelTime;
    }

    public void setRealTravelTime(int realTravelTime) {
        this.realTravelTime = realTravelTime;
    }

    @DatabaseField(columnName = KEY_BOOKING_VAT_PERCENTAGE)
    @SerializedName(JSON_BOOKING_VAT_PERCENTAGE)
    private Float vat_percentage;

    /**
     * A null is replaced by 0f in the field itself. After the first call the object holds 0, so a
     * later save stores 0 instead of null.
     */
    public Float getVat_percentage() {
        if (vat_percentage == null)
            vat_percentage = 0f;
        return vat_percentage;
    }

    public void setVat_percentage(Float vat_percentage) {
        this.vat_percentage = vat_percentage;
    }

    public float getReferral_code_discount_settings_value() {
        return referral_code_discount_settings_value;
    }

    public void setReferral_code_discount_settings_value(float referral_code_discount_settings_value) {
        this.referral_code_discount_settings_value = referral_code_discount_settings_value;
    }

    public String getReferral_code_settings_type() {
        return referral_code_settings_type;
    }

    public void setReferral_code_settings_type(String referral_code_settings_type) {
        this.referral_code_settings_type = referral_code_settings_type;
    }

    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = KEY_IS_FREE)
    @SerializedName(JSON_IS_FREE)
    private boolean is_free;

    public boolean getIs_free() {
        return is_free;
    }

    public void setIs_free(boolean is_free) {
        this.is_free = is_free;
    }

    @DatabaseField(columnName = KEY_BOOKING_MIN_PRICE)
    @SerializedName(JSON_BOOKING_MIN_PRICE)
    private double booking_min_price;

    public double getMinPrice() {
        return booking_min_price;
    }

    public void setMinPrice(double booking_min_price) {
        this.booking_min_price = booking_min_price;
    }

    @DatabaseField(columnName = KEY_CONSIDER_BOOKING_MIN_PRICE)
    @SerializedName(JSON_CONSIDER_BOOKING_MIN_PRICE)
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean consider_booking_min_price;

    public boolean getConsiderMinPrice() {
        return consider_booking_min_price;
    }

    public void setConsiderMinPrice(boolean consider_booking_min_price) {
        this.consider_booking_min_price = consider_booking_min_price;
    }


    @DatabaseField(columnName = KEY_BOOKING_REFERRAL_CODE_DISCOUNT_SETTINGS_VALUE)
    @SerializedName(JSON_BOOKING_REFERRAL_CODE_DISCOUNT_SETTINGS_VALUE)
    private float referral_code_discount_settings_value;

    @DatabaseField(columnName = KEY_BOOKING_REFERRAL_CODE_SETTINGS_TYPE)
    @SerializedName(JSON_BOOKING_REFERRAL_CODE_SETTINGS_TYPE)
    private String referral_code_settings_type;


    public double getFirst_time_offer() {
        return first_time_offer;
    }

    public void setFirst_time_offer(double first_time_offer) {
        this.first_time_offer = first_time_offer;
    }
    @DatabaseField(columnName = KEY_FIRST_TIME_OFFER)
    @SerializedName(JSON_FIRST_TIME_OFFER)
    private double first_time_offer;

    @DatabaseField(columnName = KEY_REFERRAL_CODE_DISCOUNT)
    @SerializedName(JSON_REFERRAL_CODE_DISCOUNT)
    private double referral_code_discount;

    public double getReferral_code_discount() {
        return referral_code_discount;
    }

    public void setReferral_code_discount(double referral_code_discount) {
        this.referral_code_discount = referral_code_discount;
    }

    public String getReferral_code() {
        return referral_code;
    }

    public void setReferral_code(String referral_code) {
        this.referral_code = referral_code;
    }

    @SerializedName(JSON_REFERRAL_CODE)
    private String referral_code;


    @DatabaseField(columnName = KEY_FREE_PARKING)
    @SerializedName(JSON_FREE_PARKING)
    private int free_parking;

    /**
     * Persisted through DateStringSQLiteType and parsed by StringToDateAdapter, like
     * booking_start. updateTodayScheduledVisitJobStatus writes this column together with the
     * status.
     */
    @SerializedName(JSON_JOB_STATUS_TIME)
    @DatabaseField(columnName = KEY_JOB_STATUS_TIME, persisterClass = DateStringSQLiteType.class)
    @JsonAdapter(StringToDateAdapter.class)
    private Date job_status_time;

    public int getFree_parking() {
        return free_parking;
    }

    public void setFree_parking(int free_parking) {
        this.free_parking = free_parking;
    }

    /**
     * A null is filled with the current time and kept, so repeated calls return the same instant.
     * save copies the result into the base visit row, so a booking without a status time gets the
     * save time stored there.
     */
    public Date getJob_status_time() {
        if (job_status_time == null) {
            job_status_time = new Date();
        }
        return job_status_time;
    }

    public void setJob_status_time(Date job_status_time) {
        this.job_status_time = job_status_time;
    }


    /**
     * save compares this with 4 to decide whether the job start time is replaced by the job status
     * time. The same test is applied to every visit row in save and saveMergedVisits.
     */
    @DatabaseField(columnName = KEY_SCHEDULED_VISIT_JOB_STATUS)
    @SerializedName(JSON_SCHEDULED_VISIT_JOB_STATUS)
    private int scheduled_visit_job_status;

    public int getScheduled_visit_job_status() {
        return scheduled_visit_job_status;
    }

    public void setScheduled_visit_job_status(int scheduled_visit_job_status) {
        this.scheduled_visit_job_status = scheduled_visit_job_status;
    }

    public String getUser_role() {
        return user_role;
    }

    public void setUser_role(String user_role) {
        this.user_role = user_role;
    }

    /**
     * Plain text column; the Gson key and column name are both user_role.
     */
    @DatabaseField(columnName = KEY_USER_ROLE)
    @SerializedName(JSON_USER_ROLE)
    private String user_role;


    public void setRejectedVisitComments(Collection<RejectedVisitComments> rejectedVisitComments) {
        this.rejectedVisitComments = rejectedVisitComments;
    }

    public void setRejectedVisitAnswers(Collection<RejectedVisitAnswers> rejectedVisitAnswers) {
        this.rejectedVisitAnswers = rejectedVisitAnswers;
    }

    public void setRejectedQuestionsComments(Collection<RejectedQuestionsComments> rejectedQuestionsComments) {
        this.rejectedQuestionsComments = rejectedQuestionsComments;
    }

    public Collection<RejectedVisitComments> getRejectedVisitComments() {
        return rejectedVisitComments;
    }

    public Collection<RejectedVisitAnswers> getRejectedVisitAnswers() {
        return rejectedVisitAnswers;
    }

    public Collection<RejectedQuestionsComments> getRejectedQuestionsComments() {
        return rejectedQuestionsComments;
    }


    /**
     * These three lazy collections are written by save after it points each element at this
     * booking. DeleteBookingByID clears their rows first through the matching delete helpers.
     */
    @SerializedName(JSON_REJECTED_VISIT_COMMENTS)
    @ForeignCollectionField(eager = false)
    private Collection<RejectedVisitComments> rejectedVisitComments;
    @SerializedName(JSON_REJECTED_VISIT_QUESTIONS)
    @ForeignCollectionField(eager = false)
    private Collection<RejectedVisitAnswers> rejectedVisitAnswers;
    @SerializedName(JSON_REJECTED_QUESTIONS_COMMENTS)
    @ForeignCollectionField(eager = false)
    private Collection<RejectedQuestionsComments> rejectedQuestionsComments;

    public int getIs_visited() {
        return is_visited;
    }

    public void setIs_visited(int is_visited) {
        this.is_visited = is_visited;
    }

    /**
     * Stored as an int. isVisited treats any value above 0 as visited, while save keeps job times
     * only when the value is exactly 1. Example: with 2, isVisited is true but save clears both
     * job times.
     */
    @DatabaseField(columnName = KEY_IS_VISITED)
    @SerializedName(JSON_ISVISITED)
    private int is_visited;

    public boolean getIs_editable() {
        return is_editable;
    }

    public void setIs_editable(boolean is_editable) {
        this.is_editable = is_editable;
    }

    /**
     * Parceled as a single byte; Gson reads it through NumberToBooleanAdapter.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = KEY_IS_EDITABLE)
    @SerializedName(JSON_IS_EDITABLE)
    private boolean is_editable;

    public float getBooking_rate() {
        return booking_rate;
    }

    public void setBooking_rate(float booking_rate) {
        this.booking_rate = booking_rate;
    }


    @DatabaseField(columnName = KEY_BOOKING_RATE)
    @SerializedName(JSON_BOOKING_RATE)
    private float booking_rate;


    public Date getLast_approval_time() {
        return last_approval_time;
    }

    public void setLast_approval_time(Date last_approval_time) {
        this.last_approval_time = last_approval_time;
    }

    /**
     * Kept as epoch milliseconds, like created, and parceled as a long with -1 for null.
     */
    @DatabaseField(columnName = KEY_LAST_APPROVAL_TIME, dataType = DataType.DATE_LONG)
    @SerializedName(JSON_LAST_APPROVAL_TIME)
    @JsonAdapter(TimestampToDate.class)
    private Date last_approval_time;


    public Collection<Complaint> getComplaints() {
        return complaints;
    }

    public void setComplaints(Collection<Complaint> complaints) {
        this.complaints = complaints;
    }

    /**
     * The Gson key is rejectedQuestions. save and saveRejectedQuestion set both the foreign object
     * and booking_id on each element before saving it.
     */
    @SerializedName(JSON_REJECTED_QUESTIONS)
    @ForeignCollectionField(eager = false)
    private Collection<RejectedAnswers> rejectedAnswers;

    /**
     * The Gson key is questions. saveUpdateBookingAnswers writes each answer and then its
     * attachments.
     */
    @SerializedName(JSON_QUESTIONS)
    @ForeignCollectionField(eager = false)
    private Collection<UpdateBookingAnswer> updateBookingAnswers;

    public Collection<UpdateBookingAnswer> getUpdateBookingAnswers() {
        return updateBookingAnswers;
    }

    public void setUpdateBookingAnswers(Collection<UpdateBookingAnswer> updateBookingAnswers) {
        this.updateBookingAnswers = updateBookingAnswers;
    }


    @ForeignCollectionField(eager = false)
    @SerializedName("complaints")
    private Collection<Complaint> complaints;

    public boolean isNotify_admins() {
        return notify_admins;
    }

    public void setNotify_admins(boolean notify_admins) {
        this.notify_admins = notify_admins;
    }


    /**
     * Reads last_updated as raw text for the given id, using userDao's raw query against the
     * booking table. Because the column is DATE_LONG, the text is epoch milliseconds. Only
     * SQLException is caught, so when no row matches, get(0) throws IndexOutOfBoundsException to
     * the caller.
     */
    public static String getLastBookingUpdated(int bookingID){
        try {
            GenericRawResults<String[]> results = MainApplication.userDao.queryRaw("select last_updated from booking where _id = "+bookingID);
            List<String []> res = results.getResults();
            return res.get(0)[0];
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public double getCancellation_fee() {
        return cancellation_fee;
    }

    public void setCancellation_fee(double cancellation_fee) {
        this.cancellation_fee = cancellation_fee;
    }

    /**
     * Unboxes id, so a booking whose id is null throws NullPointerException here and in every
     * caller, equals included.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id=id;
    }

    /**
     * Returns an empty string for null without changing the field, unlike the address getters
     * below, which write their result back.
     */
    public String getBooking_num() {

        return booking_num != null ? booking_num : "";

    }

    public void setBooking_num(String booking_num) {
        this.booking_num = booking_num;
    }

    public int getCityID() {
        return cityID;
    }

    public void setCityID(int cityID) {
        this.cityID = cityID;
    }

    public double getCall_out_fee() {
        return call_out_fee;
    }

    public void setCall_out_fee(double call_out_fee) {
        this.call_out_fee = call_out_fee;
    }

    public Date getBooking_start() {
        return booking_start;
    }

    public void setBooking_start(Date booking_start) {
        this.booking_start = booking_start;
    }

    public Date getBooking_end() {
        return booking_end;
    }

    public void setBooking_end(Date booking_end) {
        this.booking_end = booking_end;
    }

    public String getProperty_type() {
        return property_type;
    }

    public void setProperty_type(String property_type) {
        this.property_type = property_type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public AcceptStatus getAccept_status() {
        return accept_status;
    }

    public void setAccept_status(AcceptStatus accept_status) {
        this.accept_status = accept_status;
    }

    public String getBooking_address() {
        return booking_address;
    }

    public void setBooking_address(String booking_address) {
        this.booking_address = booking_address;
    }

    public String getPo_box() {
        return po_box;
    }

    public void setPo_box(String po_box) {
        this.po_box = po_box;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    /**
     * Normalises in place. Null, or the text null in any case, becomes an empty string; anything
     * else is passed through Utils.decodeRequestObjects and the result is stored back. Each call
     * therefore applies decodeRequestObjects again to the value the previous call left.
     * writeToParcel and persistence read the field directly and see that stored result.
     */
    public String getPostcode() {
        if (this.postcode == null || (this.postcode.equalsIgnoreCase("null"))) {
            this.postcode = "";
        } else {
            this.postcode = Utils.decodeRequestObjects(this.postcode);
        }
        return this.postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    /**
     * Same in-place handling as getPostcode: null or the text null becomes an empty string, and
     * other values are passed through decodeRequestObjects and stored back.
     */
    public String getState() {
        if (this.state == null || (this.state.equalsIgnoreCase("null"))) {
            this.state = "";
        } else {
            this.state = Utils.decodeRequestObjects(this.state);
        }
        return this.state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getStreet_address() {
        if (this.street_address == null || (this.street_address.equalsIgnoreCase("null"))) {
            this.street_address = "";
        } else {
            this.street_address = Utils.decodeRequestObjects(this.street_address);
        }
        return this.street_address;
    }

    public void setStreet_address(String street_address) {
        this.street_address = street_address;
    }

    public String getStreet_number() {
        if (this.street_number == null || (this.street_number.equalsIgnoreCase("null"))) {
            this.street_number = "";
        } else {
            this.street_number = Utils.decodeRequestObjects(this.street_number);
        }
        return this.street_number;
    }

    public void setStreet_number(String street_number) {
        this.street_number = street_number;
    }

    /**
     * Same in-place null and decode handling as getPostcode, so calling it changes the suburb that
     * a later save or parcel writes.
     */
    public String getSuburb() {
        if (this.suburb == null || (this.suburb.equalsIgnoreCase("null"))) {
            this.suburb = "";
        } else {
            this.suburb = Utils.decodeRequestObjects(this.suburb);
        }
        return this.suburb;
    }

    public void setSuburb(String suburb) {
        this.suburb = suburb;
    }

    public String getUnit_lot_number() {
        if (this.unit_lot_number == null || (this.unit_lot_number.equalsIgnoreCase("null"))) {
            this.unit_lot_number = "";
        } else {
            this.unit_lot_number = Utils.decodeRequestObjects(this.unit_lot_number);
        }
        return this.unit_lot_number;
    }

    public void setUnit_lot_number(String unit_lot_number) {
        this.unit_lot_number = unit_lot_number;
    }

    public ConvertStatus getConvert_status() {
        return convert_status;
    }

    public void setConvert_status(ConvertStatus convert_status) {
        this.convert_status = convert_status;
    }

    public float getQoute() {
        return qoute;
    }

    public void setQoute(float qoute) {
        this.qoute = qoute;
    }

    public float getSub_total() {
        return sub_total;
    }

    public void setSub_total(float sub_total) {
        this.sub_total = sub_total;
    }

    public double getTotal_discount() {
        return total_discount;
    }

    public void setTotal_discount(double total_discount) {
        this.total_discount = total_discount;
    }

    public double getBooking_distance() {
        return booking_distance;
    }

    public void setBooking_distance(double booking_distance) {
        this.booking_distance = booking_distance;
    }

    public float getGst() {
        return gst;
    }

    public void setGst(float gst) {
        this.gst = gst;
    }

    public Estimate getEstimates() {
        return estimates;
    }

    public void setEstimates(Estimate estimates) {
        this.estimates = estimates;
    }

    public Invoice getInvoices() {
        return invoices;
    }

    public void setInvoices(Invoice invoices) {
        this.invoices = invoices;
    }

    @SerializedName(JSON_CUSTOMER)
    @DatabaseField(columnName = "customer_id", foreign = true, foreignAutoRefresh = true)
    private Customer customer;

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    /**
     * Stores an empty string in place of null. save calls getStatus().equalsIgnoreCase, which
     * relies on this to avoid a NullPointerException.
     */
    public String getStatus() {
        if (this.status == null) {
            this.status = "";
        }
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Collection<BookingService> getBookingService() {

        return bookingServices;

    }

    public void setBookingServices(Collection<BookingService> bookingService) {
        this.bookingServices = bookingService;
    }

    public Collection<RejectedAnswers> getRejectedAnswers() {
        return rejectedAnswers;
    }

    public void setRejectedAnswers(Collection<RejectedAnswers> rejectedAnswers) {
        this.rejectedAnswers = rejectedAnswers;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public float getPaid_amount() {
        return paid_amount;
    }

    public void setPaid_amount(float paid_amount) {
        this.paid_amount = paid_amount;
    }

    @DatabaseField(columnName = KEY_WHY)
    @SerializedName(JSON_WHY)
    private String why;

    public String getWhy() {
        return why;
    }

    public void setWhy(String why) {
        this.why = why;
    }

    public boolean isSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(boolean syncStatus) {
        this.syncStatus = syncStatus;
    }

    public String getOnsite_client_name() {
        return onsite_client_name;
    }

    public void setOnsite_client_name(String onsite_client_name) {
        this.onsite_client_name = onsite_client_name;
    }

    public Date getJob_start_time() {
        return job_start_time;
    }

    public void setJob_start_time(Date job_start_time) {
        this.job_start_time = job_start_time;
    }

    public Date getJob_finish_time() {
        return job_finish_time;
    }

    public void setJob_finish_time(Date job_finish_time) {
        this.job_finish_time = job_finish_time;
    }

    public String getJob_extra_comments() {
        return job_extra_comments;
    }

    public void setJob_extra_comments(String job_extra_comments) {
        this.job_extra_comments = job_extra_comments;
    }


    /**
     * Gson fills lat through StringToDoubleAdapter. A null reads as 0.0 here, but the field stays
     * null, so SQLite still stores null.
     */
    public Double getLat() {
        if (lat == null)
            return 0.0;
        return lat;

    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    /**
     * Any positive is_visited counts as visited here, while save keeps job times only for exactly
     * 1.
     */
    public boolean isVisited() {

        return this.is_visited > 0;
    }


    public Double getLon() {


        return lon == null ? 0 : lon;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    public Collection<BookingMultipleDays> getBookingMultipleDays() {

        return bookingMultipleDays;
    }

    public void setBookingMultipleDays(Collection<BookingMultipleDays> bookingMultipleDays) {
        this.bookingMultipleDays = bookingMultipleDays;
    }

    public Collection<BookingMultipleDaysNotMergedWithMainDate> getBookingMultipleDaysNotMergedWithMainDates() {
        return bookingMultipleDaysNotMergedWithMainDates;
    }

    public void setBookingMultipleDaysNotMergedWithMainDates(Collection<BookingMultipleDaysNotMergedWithMainDate> bookingMultipleDaysNotMergedWithMainDates) {
        this.bookingMultipleDaysNotMergedWithMainDates = bookingMultipleDaysNotMergedWithMainDates;
    }


    public float getRefund() {
        return refund;
    }

    public void setRefund(float refund) {
        this.refund = refund;
    }

    /**
     * Assigns the same field as setBookingMultipleDays.
     */
    public void setBookingDate(Collection<BookingMultipleDays> bookingMultipleDays) {

        this.bookingMultipleDays = bookingMultipleDays;

    }

    public Collection<BookingAddress> getAddresses() {
        return addresses;
    }

    public void setAddresses(Collection<BookingAddress> addresses) {
        this.addresses = addresses;
    }

    public Boolean getIs_all_day() {
        return is_all_day;
    }

    public void setIs_all_day(Boolean is_all_day) {
        this.is_all_day = is_all_day;
    }


    /**
     * These four BookingUnavailable methods expose booking_start and booking_end under the
     * interface's names, so code that handles the interface edits the same fields as
     * setBooking_start and setBooking_end.
     */
    @Override
    public void setStartDateBU(Date date) {
        this.booking_start = date;
    }

    @Override
    public void setEndDateBU(Date date) {
        this.booking_end = date;
    }

    @Override
    public Date getStartDateBU() {
        return booking_start;
    }

    @Override
    public Date getEndDateBU() {
        return booking_end;
    }

    /**
     * Updates the booking row, then its customer, then each service with its attributes and
     * attribute values, re-linking every child to its parent before it is updated. update changes
     * only existing rows. Unlike save, nothing is deleted first and the visit, answer and invoice
     * collections are not written.
     */
    public void updateBooking() {

        try {
            MainApplication.bookingDao.update(this);
            updateCustomer(this);
            Collection<BookingService> bookingServices = getBookingService();
            if (bookingServices != null && bookingServices.size() > 0)
                for (BookingService bookingService : bookingServices) {

                    bookingService.setBooking(this);
                    updateServiceDashboard(bookingService);
                }
            // This runs after bookingDao.update(this), which wrote the object's own syncStatus.
            // The second statement then forces the column to false so getBookingsNotSync picks the
            // row up whatever the in-memory flag says. The object's syncStatus field itself is not
            // changed.
            UpdateBuilder<Booking, Integer> updateBuilder = MainApplication.bookingDao.updateBuilder();
            try {
                updateBuilder.where().eq(KEY_BOOKING_ID, this.getId());
                updateBuilder.updateColumnValue(KEY_IS_SYNC, false);
                updateBuilder.update();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            Log.i(TAG,"Booking id is                 "+getId());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }
    /**
     * Writes only the booking row. The customer, services and sync flag stay as they are in
     * SQLite. Any exception is recorded to Crashlytics.
     */
    public void updateStartJob() {

        try {
            MainApplication.bookingDao.update(this);

        } catch (Exception e) {
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
            catch (Exception ex){
                FirebaseCrashlytics.getInstance().recordException(ex);
                ex.printStackTrace();
            }

        }
    }

    /**
     * Updates the service row and then its attributes. A failure is recorded and stops only this
     * service; the loop in updateBooking moves on to the next service.
     */
    private void updateServiceDashboard(BookingService bookingService) {

        try {

            MainApplication.bookingServiceDao.update(bookingService);
            updateServiceAttributeDashboard(bookingService);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

    /**
     * The loop sits inside one try, so an exception on one attribute skips that attribute's values
     * and all later attributes of the same service.
     */
    private void updateServiceAttributeDashboard(BookingService bookingService) {
        try {
            Collection<ServiceAttribute> serviceAttributes = bookingService.getServiceAttributes();
            if (serviceAttributes != null && serviceAttributes.size() > 0)
                for (ServiceAttribute ser_Att : serviceAttributes) {
                    ser_Att.setBookingService(bookingService);

                    MainApplication.serviceattributeDao.update(ser_Att);
                    updateServiceAttributeValueDashboard(bookingService, ser_Att);
                }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Points each value at its attribute before updating, so the foreign key column refers to the
     * attribute passed in. As above, one failure ends the loop.
     */
    private void updateServiceAttributeValueDashboard(BookingService bookingService, ServiceAttribute serviceAttribute) {
        try {
            Collection<ServiceAttributeValue> serviceAttributeValues = serviceAttribute.getServiceAttributeValues();

            if (serviceAttributeValues != null && serviceAttributeValues.size() > 0)
                for (ServiceAttributeValue ser_Att_V : serviceAttributeValues) {
                    ser_Att_V.setService_attribute(serviceAttribute);

                    MainApplication.serviceattributevalueDao.update(ser_Att_V);
                }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Uses update rather than createOrUpdate, so a customer that has no row yet is not inserted. A
     * booking without a customer returns at once.
     */
    public void updateCustomer(Booking booking) {
        Customer customer = booking.getCustomer();
        if (customer == null)
            return;
        try {

            MainApplication.customerDao.update(customer);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Removes every dependent table's rows for the booking id before the booking row itself; save
     * calls this first so rows the new data no longer contains do not survive. All calls share one
     * try, so an exception from one delete skips the remaining ones, the booking row included.
     * Customer rows are not touched here.
     */
    public static void DeleteBookingByID(int booking_id) {
        try {
            BookingMultipleDaysNotMergedWithMainDate.delete(booking_id);
            BookingMultipleDays.delete(booking_id);
            BookingDashboard.delete(booking_id);
            BookingServiceIdsWithClone.delete(booking_id);
            RejectedAnswers.delete(booking_id);
            RejectedVisitAnswers.delete(booking_id);
            RejectedQuestionsComments.delete(booking_id);
            RejectedVisitComments.delete(booking_id);
            BookingService.deleteBookingServices(booking_id);
            Refunds.delete(booking_id);
            Payments.delete(booking_id);
            Complaint.delete(booking_id);
            Invoice.delete(booking_id);
            Estimate.delete(booking_id);
            UpdateBookingAnswer.delete(booking_id);
            BookingAddress.delete(booking_id);
            BookingSelectedProperties.delete(booking_id);
            BookingDifferentTaxRate.delete(booking_id);
            BookingContractorPayment.delete(booking_id);
            delete(booking_id);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            Log.e("doneProcess","msg error :"+e.getMessage()+" localize msg "+e.getLocalizedMessage());
        }

    }

    /**
     * Deletes only the booking row with this id; dependent rows stay unless DeleteBookingByID is
     * used.
     */
    public static void delete(int id) {
        try {
            DeleteBuilder<Booking, Integer> deleteBuilder = MainApplication.bookingDao.deleteBuilder();
            deleteBuilder.where().eq(KEY_BOOKING_ID, id);
            deleteBuilder.delete();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * The logged-in user is checked for every element, so with no logged-in user every booking is
     * skipped without an error. Null entries are skipped. Each booking gets the current user
     * before save. An exception escaping one save ends the loop for the remaining bookings.
     */
    public static void saveBookings(ArrayList<Booking> bookings) {
        try {
            if (bookings == null || (bookings.isEmpty()))
                return;

            for (Booking booking : bookings) {
                if (booking == null)
                    continue;
                if (MainApplication.getLoginUser() == null) {
                    continue;
                }
                booking.setUser(MainApplication.getLoginUser());
                booking.save();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Updates only the booking row, without the customer, services or the syncStatus change that
     * the instance updateBooking makes.
     */
    public static void updateBooking(Booking booking) {
        try {
            MainApplication.bookingDao.update(booking);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Order matters here. The old customer and every row keyed by this id are deleted first. Then
     * the booking row is written with createOrUpdate. Then each child collection is written with
     * its foreign key pointing at this booking. Skipping the delete would keep child rows that the
     * new data no longer includes.
     */
    public void save() {
        if (getCustomer() != null) {
            // Contacts and custom fields go before the customer row; saveCustomer later writes the
            // customer and its contacts again from this object.
            CustomerContact.delete(getCustomer().getId());
            CustomerCustomField.deleteCustomerCustomField(getCustomer());
            Customer.delete(getCustomer().getId());
        }
        DeleteBookingByID(getId());
        try {

            // Job times survive only when is_visited is exactly 1; any other value clears both
            // before the row is written. Example: is_visited 0 with a stored start time saves a
            // null start time.
            if (getIs_visited() == 1) {
                setJob_start_time(getJob_start_time());
                setJob_finish_time(getJob_finish_time());
            } else {
                setJob_start_time(null);
                setJob_finish_time(null);
            }
            // For this status value the job start time is replaced by the job status time;
            // getJob_status_time supplies the current time if none is set.
            if (getScheduled_visit_job_status() == 4) {
                setJob_start_time(getJob_status_time());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {

            // Insert or update is decided by id. The row was just deleted, so in practice this
            // inserts the object's current values, lastUpdated and syncStatus included.
            MainApplication.bookingDao.createOrUpdate(this);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            Log.e("doneProcess","msg error :"+e.getMessage()+" localize msg "+e.getLocalizedMessage());
        }

        saveCustomer(this);
        saveEstimate(this);
        saveInvoice(this);
        // Each answer is pointed at this booking before it is saved so its foreign key column gets
        // this id; the collections below follow the same pattern.
        Collection<UpdateBookingAnswer> questions = getUpdateBookingAnswers();
        if (questions != null && (questions.size() > 0))
            for (UpdateBookingAnswer question : questions) {
                question.setBooking(this);
                saveUpdateBookingAnswers(question);
            }
        Collection<BookingSelectedProperties> selectedPropertiesArrayList = getSelectedProperties();
        if (selectedPropertiesArrayList != null && selectedPropertiesArrayList.size() > 0) {
            for (BookingSelectedProperties selected_property : selectedPropertiesArrayList) {
                selected_property.setBooking(this);
                selected_property.save();
            }
        }
        Collection<BookingDifferentTaxRate> differentTaxRates = getDifferent_tax_rate();
        if (differentTaxRates != null && differentTaxRates.size() > 0) {
            for (BookingDifferentTaxRate bookingDifferentTaxRate : differentTaxRates) {
                bookingDifferentTaxRate.setBooking(this);
                bookingDifferentTaxRate.save();
            }
        }
        Collection<RejectedAnswers> rejectedQuestions = getRejectedAnswers();
        if (rejectedQuestions != null && rejectedQuestions.size() > 0) {
            for (RejectedAnswers rejectedQuestion : rejectedQuestions) {
                rejectedQuestion.setBooking(this);
                // Rejected answers and complaints carry both the foreign object and a plain
                // booking id, and both are set here so the two columns agree.
                rejectedQuestion.setBooking_id(getId());
                rejectedQuestion.save();
            }
        }
        Collection<RejectedVisitAnswers> rejectedVisitAnswers = getRejectedVisitAnswers();
        if (rejectedVisitAnswers != null && rejectedVisitAnswers.size() > 0) {
            for (RejectedVisitAnswers rejectedVisitAnswer : rejectedVisitAnswers) {
                rejectedVisitAnswer.setBooking(this);
                rejectedVisitAnswer.save();
            }
        }
        Collection<RejectedQuestionsComments> rejectedQuestionsComments = getRejectedQuestionsComments();
        if (rejectedQuestionsComments != null && rejectedQuestionsComments.size() > 0) {
            for (RejectedQuestionsComments rejectedQuestionsComment : rejectedQuestionsComments) {
                rejectedQuestionsComment.setBooking(this);
                rejectedQuestionsComment.save();
            }
        }
        Collection<RejectedVisitComments> rejectedVisitComments = getRejectedVisitComments();
        if (rejectedVisitComments != null && rejectedVisitComments.size() > 0) {
            for (RejectedVisitComments rejectedVisitComment : rejectedVisitComments) {
                rejectedVisitComment.setBooking(this);
                rejectedVisitComment.save();
            }
        }
        Collection<Complaint> arrayListComplaint = getComplaints();
        if (arrayListComplaint != null && arrayListComplaint.size() > 0) {
            for (Complaint complaint : arrayListComplaint) {
                complaint.setBooking(this);
                complaint.setBookingID(getId());
                complaint.createOrupdate();

            }
        }
        Collection<BookingAddress> bookingAddresses = getAddresses();
        if (bookingAddresses != null && bookingAddresses.size() > 0) {
            for (BookingAddress bookingAddress : bookingAddresses) {
                bookingAddress.setBooking(this);
                saveBookingAddress(bookingAddress);
            }
        }
        // The booking's own date is stored as the base visit alongside the other visits
        BookingMultipleDaysNotMergedWithMainDate date = new BookingMultipleDaysNotMergedWithMainDate();
        // The base visit copies the booking's own schedule, visit state, service, clone,
        // contractor and timezone. Its job times follow the same is_visited == 1 rule as the
        // booking row.
        date.setBooking(this);
        date.setExtra_comments(getJob_extra_comments());
        date.setDateStart(getBooking_start());
        date.setDateEnd(getBooking_end());
        date.setOnsite_client_name(getOnsite_client_name());
        date.setIs_visited(getIs_visited());
        if (getIs_visited() == 1) {
            date.setJob_start_time(getJob_start_time());
            date.setJob_finish_time(getJob_finish_time());
        } else {
            date.setJob_start_time(null);
            date.setJob_finish_time(null);
        }
        date.setIs_base(true);
        date.setService_id(getServiceId());
        date.setClone(getClone());
        date.setScheduled_visit_job_status(getScheduled_visit_job_status());
        date.setJob_status_time(getJob_status_time());
        date.setEstimate_time_to_arrive(getEstimate_time_to_arrive());
        date.setEstimate_time_to_finish(getEstimate_time_to_finish());
        date.setContractor_id(getContractor_id());
        date.setVisit_confirmed(isVisit_confirmed());
        date.setTimezone(getTimezone());
        // The id comes from the clock. Masking with 0xfffffff keeps the low 28 bits, so the value
        // is a non-negative int no larger than 268435455. Example: a millisecond count ending in
        // hexadecimal 12345678 gives 0x2345678.
        date.setId((int) (System.currentTimeMillis() & 0xfffffff));
        List<BookingMultipleDaysNotMergedWithMainDate> datesList;

        if (getBookingMultipleDaysNotMergedWithMainDates() != null) {
            // Copying into an ArrayList lets the base visit be added and the list sorted without
            // touching the Gson- or ORMLite-backed collection.
            datesList = new ArrayList<>(getBookingMultipleDaysNotMergedWithMainDates());
        } else {
            datesList = new ArrayList<>();
        }
        datesList.add(date);
        try {
            // Sorts visits by start date. A visit with a null start makes compareTo throw; the
            // exception is caught and printed, and the numbering loop below runs on the list as it
            // stands.
            Collections.sort(datesList, new Comparator<BookingMultipleDaysNotMergedWithMainDate>() {
                @Override
                public int compare(BookingMultipleDaysNotMergedWithMainDate s1, BookingMultipleDaysNotMergedWithMainDate s2) {
                    return s1.getDateStart().compareTo(s2.getDateStart());
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (datesList.size() > 0) {
            int countVisit = 0;
            for (int i = 0; i < datesList.size(); i++) {
                BookingMultipleDaysNotMergedWithMainDate m = datesList.get(i);
                // Visits with service id 0 are neither numbered nor written, and that includes the
                // base visit when the booking's serviceId is 0. Example: sorted visits with
                // service ids 5, 0 and 7 are saved with countVisit 1 and 2.
                if(m.getService_id()==0)
                    continue;
                countVisit += 1;
                m.setBooking(this);
                m.setCountVisit(countVisit);
                if (m.getScheduled_visit_job_status() == 4) {
                    m.setJob_start_time(m.getJob_status_time());
                }
                m.createOrUpdateDate(m);
            }

        }
        // Merged visits are written after the unmerged ones and get their own numbering from 1,
        // together with their dashboard rows.
        saveMergedVisits(this);
        Collection<BookingService> bookingServices = getBookingService();
        if (bookingServices != null && bookingServices.size() > 0)
            for (BookingService bookingService : bookingServices) {

                bookingService.setBooking(this);
                // A custom service takes its item title as service_name before it is saved.
                if (bookingService.isIs_custom()) {
                    bookingService.setService_name(bookingService.getItem_title());
                }
                saveBookingService(bookingService);

            }
        // Alarm setup through ContractorDashBoardNew runs only when the count entry in the COUNT
        // preferences is the string 0 or missing. The awaiting-update alarm additionally needs
        // this booking's status to equal AWAITING UPDATE, ignoring case.
        SharedPreferences pref = MainApplication.getContext().getSharedPreferences("COUNT", Context.MODE_PRIVATE);

        String messageCount = pref.getString("count", "0");
        if (messageCount.equalsIgnoreCase("0")) {
            ContractorDashBoardNew.prepareLeaveNowAlarms();
            ContractorDashBoardNew.preparePreviousDayAlarm();
            if (getStatus().equalsIgnoreCase("AWAITING UPDATE")) {

                ContractorDashBoardNew.prepareAwaitingUpdateBookingAlarm();

            }
        }
    }

    /**
     * Writes the merged visit list. Visits are sorted by start, numbered from 1 without skipping,
     * linked to this booking and saved. Each one also gets a BookingDashboard row with the same
     * dates, number, contractor and visit. Unlike the loop in save, visits with service id 0 are
     * kept. DeleteBookingByID has already removed the previous visit and dashboard rows.
     */
    private void saveMergedVisits(Booking booking) {

        List<BookingMultipleDays> datesList;

        if (booking.getBookingMultipleDays() != null) {
            datesList = new ArrayList<>(booking.getBookingMultipleDays());
        } else {
            datesList = new ArrayList<>();
        }
        try {
            Collections.sort(datesList, new Comparator<BookingMultipleDays>() {
                @Override
                public int compare(BookingMultipleDays s1, BookingMultipleDays s2) {
                    return s1.getDateStart().compareTo(s2.getDateStart());
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (datesList.size() > 0) {
            int countVisit = 0;
            for (int i = 0; i < datesList.size(); i++) {
                BookingMultipleDays m = datesList.get(i);
                if(m.is_base()){
                    // A base visit gets a fresh clock-derived id, masked to 28 bits like the base
                    // visit built in save.
                    m.setId((int) (System.currentTimeMillis() & 0xfffffff));

                }

                countVisit += 1;
                m.setBooking(this);
                m.setCountVisit(countVisit);
                if (m.getScheduled_visit_job_status() == 4) {
                    m.setJob_start_time(m.getJob_status_time());
                }
                StringBuilder stringBuilder = new StringBuilder();
                // Original visit ids are flattened into one string, each followed by a comma.
                // Example: ids 12 and 15 become 12,15, with a trailing comma; a null or empty list
                // gives an empty string.
                if(m.getOriginal_visit_ids()!=null&&!m.getOriginal_visit_ids().isEmpty())
                {
                    for (int index=0;index<m.getOriginal_visit_ids().size();index++)
                    {
                        stringBuilder.append(m.getOriginal_visit_ids().get(index)).append(",");
                    }
                }

                m.setOriginal_visit_ids_string(stringBuilder.toString());
                if(m.getBookingServiceIdsWithClones()!=null&&!m.getBookingServiceIdsWithClones().isEmpty())
                {
                    // Each service-clone entry is linked to both this booking and the visit and
                    // saved through BookingServiceIdsWithClone.save before the visit row itself is
                    // written.
                    for (BookingServiceIdsWithClone clone:m.getBookingServiceIdsWithClones())
                    {
                        clone.setBooking(this);
                        clone.setBookingMultipleDays(m);
                        BookingServiceIdsWithClone.save(clone);
                    }
                }
                BookingMultipleDays.createOrupdateDate(m);

                // One dashboard row per merged visit, carrying the same countVisit, so dashboard
                // rows and visit rows number alike.
                BookingDashboard bookingDashboard = new BookingDashboard();
                bookingDashboard.setBooking(this);
                bookingDashboard.setEnd_date(m.getDateEnd());
                bookingDashboard.setStart_date(m.getDateStart());
                bookingDashboard.setCountVisit(countVisit);
                bookingDashboard.setContractor_id(m.getContractor_id());
                bookingDashboard.setBookingMultipleDays(m);
                saveDashboardDate(bookingDashboard);
            }

        }
    }

    /**
     * Links the invoice to the booking through both the foreign object and the plain booking id,
     * writes it, then its payments and refunds. An SQLException on any of these skips the rest.
     */
    private void saveInvoice(Booking booking) {
        Invoice invoice = booking.getInvoices();
        if (invoice == null)
            return;
        invoice.setBooking(booking);
        invoice.setBookingID(booking.getId());
        try {
            MainApplication.invoiceDao.createOrUpdate(invoice);
            savePayments(invoice);
            saveRefunds(invoice);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The single try around the loop means one failed refund stops the refunds after it.
     */
    private void saveRefunds(Invoice invoice) {
        Collection<Refunds> refunds = invoice.getRefunds();

        if (refunds == null || (refunds.size() <= 0))
            return;
        try {
            for (Refunds r : refunds) {
                r.setInvoice(invoice);
                MainApplication.refundsDao.createOrUpdate(r);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void savePayments(Invoice invoice) {
        Collection<Payments> payments = invoice.getPayments();
        if (payments == null || (payments.size() <= 0))
            return;
        try {
            for (Payments p : payments) {
                // A payment with a null or empty payment_type gets the value
                // PaymentType.getPaymentTypeByID returns for its payment_type_id before it is
                // written.
                if (p.getPayment_type() == null || p.getPayment_type().isEmpty())
                    p.setPayment_type(PaymentType.getPaymentTypeByID(p.getPayment_type_id()));
                p.setInvoice(invoice);
                MainApplication.paymentsDao.createOrUpdate(p);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the customer, then its attributes through Customer.saveCustomerAttribute, then its
     * contacts; an SQLException at one step skips the later ones.
     */
    private void saveCustomer(Booking booking) {
        Customer customer = booking.getCustomer();
        if (customer == null)
            return;
        try {
            MainApplication.customerDao.createOrUpdate(customer);
            customer.saveCustomerAttribute(customer);
            saveCustomerContacts(customer);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each contact is re-linked to the customer before createOrUpdate. One failure ends the loop
     * for the remaining contacts.
     */
    private void saveCustomerContacts(Customer customerX) {
        Collection<CustomerContact> customerContacts = customerX.getCustomerContacts();
        if (customerContacts == null || (customerContacts.size() <= 0))
            return;
        try {
            for (CustomerContact customerContact : customerContacts) {
                customerContact.setCustomer(customerX);
                MainApplication.customerContactDao.createOrUpdate(customerContact);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The service row goes first, then its attributes with their values, then its products, so
     * children reference a row that exists.
     */
    private void saveBookingService(BookingService bookingService) {
        BookingService.save(bookingService);
        saveServiceAttribute(bookingService);
        saveServiceProduct(bookingService);
    }

    /**
     * Attachments are written one by one after the answer. A failure on one attachment is printed
     * and the rest are still written, while a failure on the answer itself skips all its
     * attachments.
     */
    private void saveUpdateBookingAnswers(UpdateBookingAnswer question) {

        try {
            MainApplication.updateBookingAnswerDao.createOrUpdate(question);
            ArrayList<AnswerAttachment> answerAttachmentArrayList = question.getAnswer_attachment();
            if (answerAttachmentArrayList == null || (answerAttachmentArrayList.isEmpty()))
                return;
            for (AnswerAttachment answerAttachment : answerAttachmentArrayList) {
                try {
                    MainApplication.answerAttachmentDao.createOrUpdate(answerAttachment);

                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }


    }

    private void saveServiceAttribute(BookingService bookingService) {

        Collection<ServiceAttribute> serviceAttributes = bookingService.getServiceAttributes();
        if (serviceAttributes != null && serviceAttributes.size() > 0)
            for (ServiceAttribute ser_Att : serviceAttributes) {
                ser_Att.setBookingService(bookingService);
                try {
                    // A null view type becomes unknown before the attribute is written, so
                    // saveServiceAttributeValue never sees null when called from here.
                    if (ser_Att.getViewTypeContractor() == null)
                        ser_Att.setViewTypeContractor(ContractorAttribute.ViewTypeContractor.unknown);
                    MainApplication.serviceattributeDao.createOrUpdate(ser_Att);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                saveServiceAttributeValue(ser_Att);

            }
    }

    private void saveServiceProduct(BookingService bookingService) {
        Collection<BookingServiceProducts> bookingServiceProducts = bookingService.getBookingServiceProducts();
        if (bookingServiceProducts == null || bookingServiceProducts.size() <= 0)
            return;
        // Each product has its own try, so one failed write does not stop the remaining products.
        for (BookingServiceProducts bookingServiceProduct : bookingServiceProducts) {
            bookingServiceProduct.setBookingService(bookingService);
            try {
                MainApplication.bookingServiceProductsDao.createOrUpdate(bookingServiceProduct);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes attribute values. For set and multiselect attributes, all values are packed into one
     * JSON array and stored on the first value row. For other view types, each value row is
     * written as it is.
     */
    private void saveServiceAttributeValue(ServiceAttribute ser_Att) {
        Collection<ServiceAttributeValue> ser_Att_Vlues = ser_Att.getServiceAttributeValues();

        if (ser_Att_Vlues == null || (ser_Att_Vlues.size() <= 0))
            return;

        for (ServiceAttributeValue ser_Att_V : ser_Att_Vlues) {
            ser_Att_V.setService_attribute(ser_Att);
            // Each JSON object holds the value's id, its value as text, the attribute id, value_id
            // and cost. Example: values 3 and 4 give an array of two such objects.
            JSONArray jsonArrayAttValue = new JSONArray();
            if (ser_Att.getViewTypeContractor() != null) {
                switch (ser_Att.getViewTypeContractor()) {
                    case set:
                    case multiselect:
                        // All values of a multi-value attribute are stored together as a JSON array
                        for (ServiceAttributeValue ser_Att_V_Mut : ser_Att_Vlues) {
                            try {
                                JSONObject jsonObjectAtt = new JSONObject();
                                jsonObjectAtt.put("_id", ser_Att_V_Mut.getId());
                                jsonObjectAtt.put("value", "" + ser_Att_V_Mut.getValue());
                                jsonObjectAtt.put("service_attribute_id", ser_Att.getId());
                                jsonObjectAtt.put("value_id", ser_Att_V_Mut.getAttributeValueID());
                                jsonObjectAtt.put("cost", ser_Att_V_Mut.getCost());
                                jsonArrayAttValue.put(jsonObjectAtt);
                            } catch (JSONException e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            }
                        }
                        break;
                }
                // Only set and multiselect fill the array. For other view types it stays empty, so
                // each value keeps its own text.
                if (jsonArrayAttValue.length() > 0) {
                    ser_Att_V.setValue(jsonArrayAttValue.toString());
                    Log.i(TAG, "jsonArr" + jsonArrayAttValue.toString());
                }

            }
            try {
                MainApplication.serviceattributevalueDao.createOrUpdate(ser_Att_V);
                // For set and multiselect only the first value row is written, carrying the array
                // of all values. The break sits inside the try, so if that write throws, the loop
                // goes on to the next value and rebuilds and writes it the same way.
                if (ser_Att.getViewTypeContractor() == ContractorAttribute.ViewTypeContractor.set) {
                    break;
                }
                if (ser_Att.getViewTypeContractor() == ContractorAttribute.ViewTypeContractor.multiselect) {
                    break;
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * The estimate gets both the foreign object and the plain booking id. A null estimate_type
     * becomes unknown before the write.
     */
    private void saveEstimate(Booking booking) {
        Estimate estimate = booking.getEstimates();
        if (estimate == null)
            return;
        estimate.setBooking(booking);
        estimate.setBookingID(booking.getId());
        if (estimate.getEstimate_type() == null)
            estimate.setEstimate_type(Estimate.EstimateType.unknown);
        try {

            MainApplication.estimateDao.createOrUpdate(estimate);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets booking_id from this booking's id rather than from the dashboard row's own booking
     * object, then inserts or updates the row.
     */
    public void saveDashboardDate(BookingDashboard bookingDashboard) {
        try {
            bookingDashboard.setBooking_id(getId());
            MainApplication.bookingDashboardDao.createOrUpdate(bookingDashboard);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * An SQLException is only printed; save goes on with the next address.
     */
    private void saveBookingAddress(BookingAddress bookingAddress) {
        try {
            MainApplication.bookingAddressDao.createOrUpdate(bookingAddress);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes syncStatus for one row without loading it. The in-memory flag of any loaded booking
     * is not changed.
     */
    public static void setIsSyncByBookingID(int booking_id, boolean is_sync) {
        UpdateBuilder<Booking, Integer> updateBuilder = MainApplication.bookingDao.updateBuilder();
        try {
            updateBuilder.where().eq(KEY_BOOKING_ID, booking_id);
            updateBuilder.updateColumnValue(KEY_IS_SYNC, is_sync);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when user is null. Otherwise it returns every booking row with syncStatus
     * false, whoever owns it, or null after an SQLException.
     */
    public static List<Booking> getBookingsNotSync(User user) {
        if (user == null)
            return null;
        try {
            QueryBuilder<Booking, Integer> queryBuilder = MainApplication.bookingDao.queryBuilder();
            queryBuilder.where().eq(KEY_IS_SYNC, false).query();
            Log.d(TAG, "query = " + queryBuilder.prepareStatementString());
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * queryForFirst gives null when the row is already synced or does not exist.
     */
    public static Booking getBookingsNotSync(User user, int booking_id) {
        if (user == null)
            return null;
        try {
            QueryBuilder<Booking, Integer> queryBuilder = MainApplication.bookingDao.queryBuilder();
            queryBuilder.where().eq(KEY_IS_SYNC, false).and().eq(KEY_BOOKING_ID, booking_id).query();
            Log.d(TAG, "query = " + queryBuilder.prepareStatementString());
            return queryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Matches only a row that is unsynced, has change_status true and has the given id; otherwise
     * it returns null.
     */
    public static Booking getBookingsChangeStatusAndIsSyncFalse(User user, int booking_id) {
        if (user == null)
            return null;
        try {

            QueryBuilder<Booking, Integer> queryBuilder = MainApplication.bookingDao.queryBuilder();
            queryBuilder
                    .where().eq(KEY_IS_SYNC, false).and().eq("change_status", true).and()
                    .eq(KEY_BOOKING_ID, booking_id).query();
            Log.d(TAG, "query = " + queryBuilder.prepareStatementString());
            return queryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Inner join with booking services marked edited_offline for this user's user_id. The booking
     * qualifies only if it is unsynced and at least one such service exists.
     */
    public static Booking getBookingsIsSyncFalseServiceIsOffline(User user, int booking_id) {
        if (user == null)
            return null;
        try {

            QueryBuilder<Booking, Integer> queryBuilder = MainApplication.bookingDao.queryBuilder();
            queryBuilder
                    .where().eq(KEY_IS_SYNC, false).and()
                    .eq(KEY_BOOKING_ID, booking_id);

            QueryBuilder<BookingService, Integer> bookingServiceQueryBuilder = MainApplication.bookingServiceDao.queryBuilder();
            bookingServiceQueryBuilder.where().eq("edited_offline", true).and()
                    .eq("contractor_id", user.getUser_id());

            queryBuilder.join(bookingServiceQueryBuilder);

            return queryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * A null id returns null without a query; otherwise it returns the row with that _id, or null
     * when there is none.
     */
    public static Booking getByID(Integer id) {
        if (id == null)
            return null;
        try {
            return MainApplication.bookingDao.queryBuilder().where().eq(KEY_BOOKING_ID, id).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Searches with SQL LIKE and the text wrapped in %, which SQLite matches case-insensitively
     * for ASCII. When customers match by name or business_name, bookings of those customers are
     * added first, then bookings whose own fields match. Returns null for a null user or after an
     * SQLException.
     */
    public static List<Booking> getBookingsByQuickSearch(User user, String searchText) {
        if (user == null)
            return null;
        try {

            QueryBuilder<Booking, Integer> queryBuilder;

            QueryBuilder<Customer, Integer> customerQueryBuilder = MainApplication.customerDao.queryBuilder();
            // The shared static list is cleared here and returned itself, so a list returned by an
            // earlier search changes when the next search runs.
            quickSearchBookingsList.clear();

            List<Customer> custmerByQuickSearch = customerQueryBuilder.where().like("name", "%" + searchText + "%").or().like("business_name", "%" + searchText + "%").query();
            List<Booking> newBookingList;
            // With no matching customers, only the booking's own number, address, description,
            // status and street address are searched.
            if (custmerByQuickSearch == null || custmerByQuickSearch.size() < 1) {
                queryBuilder = MainApplication.bookingDao.queryBuilder();
                queryBuilder.where().like(KEY_BOOKING_NUM, "%" + searchText + "%").or()
                        .like(KEY_BOOKING_ADDRESS, "%" + searchText + "%").or()
                        .like(KEY_DESCRIPTION, "%" + searchText + "%").or()
                        .like(KEY_STATUS, "%" + searchText + "%").or()
                        .like(KEY_STREET_ADDRESS, "%" + searchText + "%");

                String booking_query = queryBuilder.prepareStatementString();
                newBookingList = queryBuilder.query();
                quickSearchBookingsList.addAll(newBookingList);
                Log.d(TAG, "2query = " + booking_query +
                        "quickSearchBookingsList size is       " + quickSearchBookingsList.size()
                );
            } else {

                QueryBuilder<Booking, Integer> bookingByCustomerQueryBuilder = MainApplication.bookingDao.queryBuilder();


                // The joined customer builder still carries the name and business_name where
                // clause, so only bookings of the matching customers come back.
                bookingByCustomerQueryBuilder.join(customerQueryBuilder);
                String booking_query = bookingByCustomerQueryBuilder.prepareStatementString();
                newBookingList = bookingByCustomerQueryBuilder.query();
                quickSearchBookingsList.addAll(newBookingList);
                Log.d(TAG, "1query = " + booking_query + "newBookingList size is       " + newBookingList.size());


                queryBuilder = MainApplication.bookingDao.queryBuilder();
                queryBuilder.where().like(KEY_BOOKING_NUM, "%" + searchText + "%").or()
                        .like(KEY_BOOKING_ADDRESS, "%" + searchText + "%").or()
                        .like(KEY_DESCRIPTION, "%" + searchText + "%").or()
                        .like(KEY_STATUS, "%" + searchText + "%").or()
                        .like(KEY_STREET_ADDRESS, "%" + searchText + "%");

                booking_query = queryBuilder.prepareStatementString();
                newBookingList = queryBuilder.query();
                // Bookings already found through the customer join are not added twice, because
                // addAll checks ids through equals.
                quickSearchBookingsList.addAll(newBookingList);
                Log.d(TAG, "1query = " + booking_query +
                        "newBookingList is     " + newBookingList.size() +
                        "\n quickSearchBookingsList size is       " + quickSearchBookingsList.size()
                );
            }

            return quickSearchBookingsList;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * An instance method that ignores this object's id and updates row booking_ID through raw SQL.
     * isChange is unboxed, so null throws a NullPointerException, which the SQLException catch
     * does not handle. The in-memory is_change is not changed.
     */
    public void setisChangeValue(int booking_ID, Boolean isChange) {
        try {
            int value = isChange ? 1 : 0;

            MainApplication.bookingDao.updateRaw("update booking set is_change =  " + value + " where _id = " + booking_ID);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both booking_duration and travel_time receive mDuration as Java prints the double, for
     * example 12.5 for twelve and a half.
     */
    public static void updateRealTravelTime(int booking_ID,double mDuration) {
        try {

            MainApplication.bookingDao.updateRaw("update booking set booking_duration = "+mDuration+" , travel_time = " + mDuration + " where _id = " + booking_ID);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads has_photos as text: 1 gives true, 0 gives false, and any other non-null text falls
     * through to true. An SQLException also yields true. A missing row or a null value throws out
     * of the method, because only SQLException is caught.
     */
    public static boolean getHasPhotoById(int booking_ID) {
        try {
            GenericRawResults<String[]> results = MainApplication.bookingDao.queryRaw("select has_photos from booking where _id = " + booking_ID);
            List<String[]> res = results.getResults();

            String value = res.get(0)[0];
            Log.i(TAG,"KEY_HAS_PHOTOS value "+value);


            if (value.equals("1"))
                return true;
            else
                if (value.equals("0"))
                    return false;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Writes the boolean as 1 or 0 into the raw update. The in-memory
     * has_photos is not changed.
     */
    public static void updateHasPhoto(int booking_ID, boolean value) {
        try {

            MainApplication.bookingDao.updateRaw("update booking set has_photos = " + (value ? 1 : 0) + " where _id = " + booking_ID);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when at least one booking has this parent_id, and also returns true after an
     * SQLException.
     */
    public static boolean isHaveRepeatedBookings(int parent_id) {

        try {

            return !MainApplication.bookingDao.queryBuilder().where().eq("parent_id", parent_id).query().isEmpty();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Returns all bookings with this parent_id, an empty list when there are none, and null after
     * an SQLException.
     */
    public static List<Booking> getRepeatedBookings(int parent_id) {

        try {

            return MainApplication.bookingDao.queryBuilder().where().eq("parent_id", parent_id).query();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Filters on the customer_id foreign column; null after an SQLException.
     */
    public static List<Booking> getBookingsByCustomerId(int customer_id) {
        try {
            return MainApplication.bookingDao.queryBuilder().where().eq("customer_id", customer_id).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the stored column rather than the field, so it reflects updates made by updateBooking
     * or setIsSyncByBookingID. The text 1 gives true; the text 0, other text and an SQLException
     * give false.
     */
    public boolean getIsSyncStatus() {
        try {
            GenericRawResults<String[]> results = MainApplication.bookingDao.queryRaw("select syncStatus from booking where _id = " + getId());
            List<String[]> res = results.getResults();
            String value = res.get(0)[0];
            Log.i(TAG,"is sync value                 "+value);

            if (value.equals("1"))
                return true;
            else
                if (value.equals("0"))
                    return false;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the first invoice row for this booking as three strings: _id, invoice_number and
     * invoice_type. Every exception is caught here, so a booking without an invoice returns null.
     */
    public String[] getInvoice_num() {

        try {
            GenericRawResults<String[]> results = MainApplication.invoiceDao.queryRaw("select _id,invoice_number,invoice_type from invoice where booking_id = " + getId());
            List<String[]> res = results.getResults();
            return res.get(0);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Start of today is built by zeroing the hour, minute, second and millisecond of the current
     * local time. Bookings qualify when is_change and job_request are false, convert_status is not
     * estimate, a merged visit starts today or later, and a service for the logged-in user is
     * neither accepted nor rejected. distinct collapses the repeated rows the joins produce: a
     * booking with two such visits and one service comes back once.
     */
    public static List<Booking> getAcceptDeclineBookings() {
        try {
            if (MainApplication.getLoginUser() == null)
                return null;
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            QueryBuilder<Booking, Integer> queryBuilder = MainApplication.bookingDao.queryBuilder();
            queryBuilder.where().eq(Booking.KEY_IS_CHANGE, false).and().eq(Booking.KEY_JOB_REQUEST, false).and().ne(KEY_CONVERT_STATUS, ConvertStatus.estimate);
            QueryBuilder<BookingMultipleDays, Integer> bookingMulQueryBuilder = MainApplication.bookingMultipleDaysDao.queryBuilder();
            bookingMulQueryBuilder.where().ge("booking_start", calendar.getTime());
            queryBuilder.join(bookingMulQueryBuilder);


            QueryBuilder<BookingService, Integer> bookingServiceQueryBuilder = MainApplication.bookingServiceDao.queryBuilder();

            bookingServiceQueryBuilder.where().eq("is_rejected", false).and()
                    .eq("is_accepted", false).and()
                    .eq("contractor_id", MainApplication.getLoginUser().getUser_id());

            queryBuilder.join(bookingServiceQueryBuilder);
            queryBuilder.distinct();


            Log.d(TAG, "query = " + queryBuilder.prepareStatementString());
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Uses the same joins as getAcceptDeclineBookings but without the job_request and
     * convert_status filters. The contractor filter uses the logged-in user, and user is only
     * checked for null. The count comes from loading the distinct list and taking its size; 0 on
     * error.
     */
    public static long getUnknownCountBookingsByUser(User user) {
        if (user == null)
            return 0;
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            QueryBuilder<Booking, Integer> queryBuilder = MainApplication.bookingDao.queryBuilder();
            queryBuilder.where().eq(Booking.KEY_IS_CHANGE, false);
            QueryBuilder<BookingMultipleDays, Integer> bookingMulQueryBuilder = MainApplication.bookingMultipleDaysDao.queryBuilder();
            bookingMulQueryBuilder.where().ge("booking_start", calendar.getTime());
            queryBuilder.join(bookingMulQueryBuilder);


            QueryBuilder<BookingService, Integer> bookingServiceQueryBuilder = MainApplication.bookingServiceDao.queryBuilder();


            bookingServiceQueryBuilder.where().eq("is_rejected", false).and()
                    .eq("is_accepted", false).and()
                    .eq("contractor_id", MainApplication.getLoginUser().getUser_id());
            queryBuilder.join(bookingServiceQueryBuilder);
            queryBuilder.distinct();
            List<Booking> bookingList = queryBuilder.query();
            return bookingList != null ? bookingList.size() : 0;

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Orders by booking_num as text, so 100 sorts before 99. Filters on the user_id foreign column
     * with user.getId().
     */
    public static List<Booking> getBookingsByUser(User user) {
        if (user == null)
            return null;
        try {
            return MainApplication.bookingDao.queryBuilder().orderBy(KEY_BOOKING_NUM, true).where().eq(KEY_USER_ID, user.getId()).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Names are matched ignoring case. countNewRequests, Rejected and AWaiting Approval come from
     * BookingDashboard counts; any other name counts booking rows with that status. A null status
     * throws inside the try and ends with 0. The count comes back as a string.
     */
    public static String getTotalStatus(String status, boolean ignoreLastRequest) {
        try {
            boolean is_last_request = MainApplication.getContext().getSharedPreferences("COUNT", Context.MODE_PRIVATE)
                    .getBoolean("last_request", false);
            // Counts from the server are used only when online and not right after a sync request
            if (ignoreLastRequest || is_last_request || !MainApplication.isConnected) {
                if (status.equalsIgnoreCase("countNewRequests")) {
                    return String.valueOf(BookingDashboard.getBookingsDateByBookingAcceptStatusCount(MainApplication.getLoginUser(), AcceptStatus.unknown));
                } else if (status.equalsIgnoreCase("Rejected")) {
                    return String.valueOf(BookingDashboard.getBookingsDateByBookingAcceptStatusCount(MainApplication.getLoginUser(), AcceptStatus.rejected));

                } else if (status.equalsIgnoreCase("AWaiting Approval")) {
                    return String.valueOf(BookingDashboard.getBookingsByWaitingApproveCount(MainApplication.getLoginUser()));

                } else {
                    // The status is passed as a bound parameter, and COLLATE NOCASE makes awaiting
                    // update match AWAITING UPDATE.
                    GenericRawResults<String[]> results = MainApplication.bookingDao.queryRaw("select COUNT(*) from booking where status = ? COLLATE NOCASE", status);
                    List<String[]> res = results.getResults();
                    if (res == null || res.isEmpty())
                        return "0";
                    else
                        return res.get(0)[0];

                }
            } else {
                // Reads the total stored for this name in bookingStatusCount; no row gives 0.
                GenericRawResults<String[]> results = MainApplication.bookingStatusCountDao.queryRaw("select total from bookingStatusCount where name = ? COLLATE NOCASE", status);
                List<String[]> res = results.getResults();
                if (res == null || res.isEmpty())
                    return "0";
                else
                    return res.get(0)[0];
            }


        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();

        }

        return "0";
    }

    /**
     * Returns bookings whose start lies before the current moment, that are not job requests and
     * whose status is exactly AWAITING UPDATE, latest start first; null after an SQLException.
     */
    public static List<Booking> getBookingsAwaitingUpdate() {
        try {
            Calendar calendar = Calendar.getInstance();
            QueryBuilder<Booking, Integer> queryBuilder = MainApplication.bookingDao.queryBuilder();
            queryBuilder.where().isNotNull(Booking.KEY_BOOKING_START).and().lt(Booking.KEY_BOOKING_START, calendar.getTime()).and().eq(KEY_JOB_REQUEST, false).and().eq(KEY_STATUS, "AWAITING UPDATE").query();
            queryBuilder.orderBy(Booking.KEY_BOOKING_START, false);
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns every BookingDashboard row with no filter and no ORDER BY, so rows come back in
     * whatever order SQLite returns them.
     */
    public static List<BookingDashboard> getBookingsByUserOrderByTime() {
        try {
            return MainApplication.bookingDashboardDao.queryBuilder().query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Repeats the rejected-answer loop from save for callers that update only these answers; any
     * exception is recorded and ends the loop.
     */
    public static void saveRejectedQuestion(Booking booking) {
        try {
            Collection<RejectedAnswers> rejectedQuestions = booking.getRejectedAnswers();
            if (rejectedQuestions != null && rejectedQuestions.size() > 0)
                for (RejectedAnswers rejectedQuestion : rejectedQuestions) {
                    rejectedQuestion.setBooking(booking);
                    rejectedQuestion.setBooking_id(booking.getId());
                    rejectedQuestion.save();

                }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Two bookings are equal when their ids are equal, whatever their other fields. The quick
     * search list's contains check depends on this. A null id throws through getId.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Booking) {
            Booking booking = (Booking) obj;
            return this.getId() == booking.getId();
        }
        return false;
    }

    /**
     * Writes fields in the order the Parcel constructor reads them. Null dates become -1, null
     * enums become ordinal -1, and boxed numbers and Booleans go through writeValue so null
     * survives.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeString(booking_num);
        dest.writeValue(is_change);
        dest.writeInt(cityID);
        dest.writeDouble(call_out_fee);
        dest.writeDouble(cancellation_fee);
        dest.writeLong(booking_start != null ? booking_start.getTime() : -1);
        dest.writeLong(booking_end != null ? booking_end.getTime() : -1);
        dest.writeString(timezone);
        dest.writeString(property_type);
        dest.writeFloat(paid_amount);
        dest.writeString(description);
        dest.writeInt(accept_status == null ? -1 : accept_status.ordinal());
        dest.writeString(booking_address);
        dest.writeString(po_box);
        dest.writeLong(created != null ? created.getTime() : -1);
        dest.writeString(why);
        dest.writeString(postcode);
        dest.writeString(state);
        dest.writeString(street_address);
        dest.writeString(street_number);
        dest.writeString(suburb);
        dest.writeString(unit_lot_number);
        dest.writeInt(convert_status == null ? -1 : convert_status.ordinal());
        dest.writeFloat(qoute);
        dest.writeFloat(sub_total);
        dest.writeDouble(total_discount);
        dest.writeDouble(booking_distance);
        dest.writeFloat(gst);
        // writeSerializable sends these related objects through Java serialization, so every class
        // reachable from them must be Serializable or the write throws.
        dest.writeSerializable(estimates);
        dest.writeSerializable(invoices);
        dest.writeSerializable(customer);
        dest.writeString(status);
        dest.writeString(onsite_client_name);
        dest.writeLong(job_start_time != null ? job_start_time.getTime() : -1);
        dest.writeLong(job_finish_time != null ? job_finish_time.getTime() : -1);
        dest.writeValue(is_all_day);
        dest.writeString(job_extra_comments);
        dest.writeByte(syncStatus ? (byte) 1 : (byte) 0);
        // The getters turn a null coordinate into 0.0, so the receiving side never sees null for
        // lat or lon.
        dest.writeDouble(getLat());
        dest.writeDouble(getLon());
        dest.writeFloat(refund);
        dest.writeInt(is_visited);
        dest.writeInt(clone);
        dest.writeInt(business_address);
        dest.writeInt(business_type != null ? business_type.ordinal() : -1);
        // Lazy ORMLite collections are copied into ArrayLists, and a null collection is written as
        // an empty list, so the receiver always gets a non-null list. Each element goes through
        // Parcel.writeValue.
        dest.writeList(bookingMultipleDays != null ? new ArrayList<>(bookingMultipleDays) : new ArrayList<BookingMultipleDays>());
        dest.writeList(bookingServices != null ? new ArrayList<>(bookingServices) : new ArrayList<BookingService>());
        dest.writeList(addresses != null ? new ArrayList<>(addresses) : new ArrayList<BookingAddress>());
        dest.writeList(selectedProperties != null ? new ArrayList<>(selectedProperties) : new ArrayList<BookingSelectedProperties>());
        dest.writeList(complaints != null ? new ArrayList<>(complaints) : new ArrayList<Complaint>());
        dest.writeList(rejectedAnswers != null ? new ArrayList<>(rejectedAnswers) : new ArrayList<RejectedAnswers>());
        dest.writeList(updateBookingAnswers != null ? new ArrayList<>(updateBookingAnswers) : new ArrayList<UpdateBookingAnswer>());
        dest.writeList(rejectedVisitAnswers != null ? new ArrayList<>(rejectedVisitAnswers) : new ArrayList<RejectedVisitAnswers>());
        dest.writeList(rejectedQuestionsComments != null ? new ArrayList<>(rejectedQuestionsComments) : new ArrayList<RejectedQuestionsComments>());
        dest.writeList(rejectedVisitComments != null ? new ArrayList<>(rejectedVisitComments) : new ArrayList<RejectedVisitComments>());
        dest.writeLong(last_approval_time != null ? last_approval_time.getTime() : -1);
        dest.writeFloat(booking_rate);
        dest.writeByte(is_editable ? (byte) 1 : (byte) 0);
        dest.writeString(user_role);
        dest.writeInt(scheduled_visit_job_status);
        dest.writeLong(job_status_time != null ? job_status_time.getTime() : -1);
        dest.writeInt(free_parking);
        dest.writeDouble(referral_code_discount);
        dest.writeDouble(first_time_offer);
        dest.writeDouble(mContractor_share);
        dest.writeString(referral_code);
        dest.writeByte(consider_booking_min_price ? (byte) 1 : (byte) 0);
        dest.writeDouble(booking_min_price);
        dest.writeDouble(total_tip_amount);
        dest.writeValue(vat_percentage);
        dest.writeFloat(referral_code_discount_settings_value);
        dest.writeString(referral_code_settings_type);
        dest.writeValue(first_time_offer_settings_value);
        dest.writeInt(business_profile_id);
        dest.writeString(estimate_time_to_arrive);
        dest.writeString(estimate_time_to_finish);
        dest.writeSerializable(user);
        dest.writeValue(parent_id);
        dest.writeValue(expiry);
        dest.writeDouble(total_tip_refund);
    }

    /**
     * 0 declares that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * For BookingUnavailable this object reports the tag booking, answers true to isBooking and
     * false to isEstimate.
     */
    @Override
    public String getTag() {
        return "booking";
    }

    @Override
    public boolean isBooking() {
        return true;
    }

    @Override
    public boolean isEstimate() {
        return false;
    }

    public double getDiscount_included() {
        return discount_included;
    }

    public void setDiscount_included(double discount_included) {
        this.discount_included = discount_included;
    }

    public Collection<BookingDifferentTaxRate> getDifferent_tax_rate() {
        return different_tax_rate;
    }

    public void setDifferent_tax_rate(Collection<BookingDifferentTaxRate> different_tax_rate) {
        this.different_tax_rate=different_tax_rate;
    }

    public boolean isChange_status() {
        return change_status;
    }

    public void setChange_status(boolean change_status) {
        this.change_status = change_status;
    }


    public Collection<BookingSelectedProperties> getSelectedProperties() {
        return selectedProperties;
    }

    public void setSelectedProperties(Collection<BookingSelectedProperties> selectedProperties) {
        this.selectedProperties = selectedProperties;
    }

    /**
     * Indexed text column that quick search matches with LIKE and getBookingsByUser sorts on.
     */
    @DatabaseField(columnName = "booking_num", index = true, indexName = "BookingnumIndex")
    @SerializedName(JSON_BOOKING_NUM)
    private String booking_num;

    @DatabaseField(columnName = KEY_POSTCODE)
    @SerializedName(JSON_POSTCODE)
    private String postcode;

    @DatabaseField(columnName = KEY_STATE)
    @SerializedName(JSON_STATE)
    private String state;

    /**
     * Indexed because quick search matches it with LIKE. Read it through getStreet_address for the
     * null and decode handling.
     */
    @DatabaseField(columnName = KEY_STREET_ADDRESS, index = true, indexName = "BookingStreetAddressIndex")
    @SerializedName(JSON_STREET_ADDRESS)
    private String street_address;

    @DatabaseField(columnName = KEY_STREET_NUMBER)
    @SerializedName(JSON_STREET_NUMBER)
    private String street_number;

    @DatabaseField(columnName = KEY_SUBURB)
    @SerializedName(JSON_SUBURB)
    private String suburb;

    @DatabaseField(columnName = KEY_UNIT_LOT_NUMBER)
    @SerializedName(JSON_UNIT_LOT_NUMBER)
    private String unit_lot_number;

    @DatabaseField(columnName = KEY_CONVERT_STATUS, dataType = DataType.ENUM_STRING)
    @SerializedName(JSON_CONVERT_STATUS)
    private ConvertStatus convert_status;

    @DatabaseField(columnName = KEY_QOUTE)
    @SerializedName(JSON_QOUTE)
    private float qoute;

    @DatabaseField(columnName = KEY_SUB_TOTAL)
    @SerializedName(JSON_SUB_TOTAL)
    private float sub_total;

    @DatabaseField(columnName = KEY_TOTAL_DISCOUNT)
    @SerializedName(JSON_TOTAL_DISCOUNT)
    private double total_discount;


    @DatabaseField(columnName = KEY_BOOKING_DISTANCE)
    @SerializedName(JSON_BOOKING_DISTANCE)
    private double booking_distance;

    @DatabaseField(columnName = KEY_GST)
    @SerializedName(JSON_GST)
    private float gst;


    /**
     * foreignAutoRefresh loads the estimate along with each booking query; the column holds the
     * estimate's id. saveEstimate writes the estimate and links it back to this booking.
     */
    @SerializedName("estimate")
    @DatabaseField(columnName = "original_estimate_id", foreign = true, foreignAutoRefresh = true)
    private Estimate estimates;

    @SerializedName("invoice")
    @DatabaseField(columnName = "original_invoice_id", foreign = true, foreignAutoRefresh = true)
    private Invoice invoices;

    @DatabaseField(columnName = KEY_USER_ID, foreign = true, foreignAutoRefresh = true)
    private User user;


    /**
     * Indexed because getTotalStatus, getBookingsAwaitingUpdate and quick search compare it. Read
     * it through getStatus so null becomes empty.
     */
    @DatabaseField(columnName = KEY_STATUS, index = true)
    @SerializedName(JSON_STATUS)
    private String status;

    /**
     * The Gson key is services. save and updateBooking walk this collection and link each service
     * to the booking before writing it.
     */
    @ForeignCollectionField(eager = false)
    @SerializedName("services")
    private Collection<BookingService> bookingServices;

    @DatabaseField(columnName = KEY_ONSITE_CLIENT_NAME)
    @SerializedName(JSON_ONSITE_CLIENT_NAME)
    private String onsite_client_name;

    /**
     * Stored as epoch milliseconds (DATE_LONG), while job_finish_time goes through
     * DateStringSQLiteType. A raw query comparing the two must account for the different storage.
     */
    @DatabaseField(columnName = KEY_JOB_START_TIME, dataType = DataType.DATE_LONG)
    @SerializedName(JSON_JOB_START_TIME)
    @JsonAdapter(StringToDateAdapter.class)
    private Date job_start_time;

    @DatabaseField(columnName = KEY_JOB_FINISH_TIME, persisterClass = DateStringSQLiteType.class)
    @SerializedName(JSON_JOB_FINISH_TIME)
    @JsonAdapter(StringToDateAdapter.class)
    private Date job_finish_time;


    @DatabaseField(columnName = KEY_ALL_DAY)
    @SerializedName(JSON_ALL_DAY)
    @JsonAdapter(NumberToBooleanAdapter.class)
    private Boolean is_all_day;

    @DatabaseField(columnName = KEY_JOB_EXTRA_COMMENTS)
    @SerializedName(JSON_JOB_EXTRA_COMMENTS)
    private String job_extra_comments;

    /**
     * Gson parses it through StringToDoubleAdapter. The boxed type lets SQLite hold null, which
     * getLat reports as 0.0.
     */
    @JsonAdapter(StringToDoubleAdapter.class)
    @DatabaseField(columnName = KEY_LAT)
    @SerializedName(JSON_LAT)
    private Double lat;

    @DatabaseField(columnName = KEY_LON)
    @JsonAdapter(StringToDoubleAdapter.class)
    @SerializedName(JSON_LON)
    private Double lon;

    /**
     * The Gson key is merged_multiple_days. saveMergedVisits writes these rows, and
     * getAcceptDeclineBookings joins with the BookingMultipleDays table to find visits from today
     * on.
     */
    @ForeignCollectionField(eager = false)
    @SerializedName(JSON_MERGED_MULTIPLE_DAYS)
    private Collection<BookingMultipleDays> bookingMultipleDays;


    @DatabaseField(columnName = KEY_REFUND)
    @SerializedName(JSON_REFUND)
    private float refund;

    /**
     * Starts true in the constructor. updateBooking and setIsSyncByBookingID change the column
     * without changing this field.
     */
    @DatabaseField(columnName = "syncStatus")
    private boolean syncStatus;


    /**
     * The Gson key is booking_address_array. save links each address to this booking and writes it
     * through saveBookingAddress.
     */
    @ForeignCollectionField(eager = false)
    @SerializedName(JSON_BOOKING_ADDRESS + "_array")
    private Collection<BookingAddress> addresses;

}
