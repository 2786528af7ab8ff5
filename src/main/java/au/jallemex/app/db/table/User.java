/*
 * Maps the stored user row of the users table through ORMLite, holding profile, company, currency,
 * format and feature-flag values, and offers static helpers that read or rewrite that row through
 * MainApplication.userDao. Most helpers key on the _id primary key, while getUserFromDataBase
 * reads the fixed row _id = 1. Several getters turn null columns into "" or 0.0, and some of them
 * store that default back on the instance. deleteUserFromDataBase is the teardown path: it starts
 * an asynchronous Twilio Voice unregistration, empties every listed DAO table, clears the badge,
 * preferences and in-memory singletons, then deletes the app's audio folder.
 */
package au.jallemex.app.db.table;

import android.os.Environment;
import android.util.Log;

import au.jallemex.app.R;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.singleton.ProfileSignelton;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.twilio.voice.RegistrationException;
import com.twilio.voice.UnregistrationListener;
import com.twilio.voice.Voice;

import java.io.File;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

@DatabaseTable(tableName = "users")
public class User implements Serializable {

    private static final String KEY_USER_ID = "_id";
    private final String KEY_user_id = "user_id";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_EMAIL = "email";
    private final String KEY_IS_ACTIVE = "active_status";
    private static final String KEY_CONTRACTOR_RATE = "contractorRate";
    private static final String KEY_STATUS = "status";
    private static final String KEY_CALLOUTFEE = "calloutfee";
    private static final String KEY_LAT = "lat";
    private static final String KEY_LON = "lon";
    private static final String KEY_AVATAR = "avatar";
    private static final String KEY_LAST_LOGIN = "last_login";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_COMPANY_ID = "company_id";
    private static final String KEY_COMPANY_LOGO = "company_logo";
    private static final String KEY_COMPANY_NAME = "company_name";
    private static final String KEY_COMPANY_MOBILE1 = "company_mobile1";
    private static final String KEY_COMPANY_MOBILE2 = "company_mobile2";
    private static final String KEY_COMPANY_MOBILE3 = "company_mobile3";
    private static final String KEY_DISTANCE_UNIT = "distance_unit";
    private static final String KEY_TIME_ZONE = "time_zone";
    private final String KEY_CANCELLATION_FEE = "cancellation_fee";
    private static final String KEY_PUBLIC_API_KEY = "publicAPIKey";
    private final String KEY_VAT_NAME = "vat_name";
    private final String KEY_VAT_VALUE = "vat_value";
    private static final String KEY_CURRENCY_ID = "currency_id";
    private static final String KEY_CURRENCY_UNICODE = "currency_unicode";
    private static final String KEY_CURRENCY_SYMBOL = "currency_symbol";
    private static final String KEY_CURRENCY_FONTAWSOME = "currency_fontAwsome";
    private static final String KEY_CURRENCY_NAME = "currency_name";
    private static final String KEY_CURRENCY_ACRONYM = "currency_acronym";
    private final String KEY_ABN_ABBREVIATION = "abn_abbreviation";
    private final String KEY_ACN_ABBREVIATION = "acn_abbreviation";
    private static final String KEY_TIME_FORMAT = "time_format";
    private static final String KEY_DATE_FORMAT = "date_format";
    private final String KEY_COUNTRY_KEY = "country_key";
    private final String KEY_COUNTRY_CODE = "country_code";
    private final String KEY_COUNTRY_NAME = "country_name";
    private static final String KEY_USER_TIMEZONE = "user_time_zone";
    private static final String KEY_CONTRACTOR_STEP = "contractor_step";
    private static final String KEY_GOOGLE_MAPS_API_KEY_FOR_MOBILE = "google_maps_api_key_for_mobile";
    private static final String KEY_MOBILE_SEND_ESTIMATE_FLAG = "mobile_send_estimate_flag";
    private static final String KEY_ACTIVATE_TODAY_PROCESS = "activate_today_process";
    private static final String KEY_ACTIVATE_ACCEPT_REJECT_ALARM = "activate_accept_reject_alarm";
    private static final String KEY_ALLOW_UPDATING_TODAY_PROCESS_ON_OTHER_STATUSES = "allow_updating_today_process_on_other_statuses";
    private static final String KEY_SERVICE_ALWAYS_ACCEPTED = "service_always_accepted";
    private static final String KEY_SEND_FIELDWORKER_LOCATION_EVERY = "send_fieldworker_location_every";
    private static final String KEY_SEND_FIELDWORKER_LOCATION_TIME_UNIT = "send_fieldworker_location_time_unit";
    private static final String KEY_IS_UNIVERSAL_USER = "is_universal_user";
    private static final String KEY_IS_NEW_USER = "is_new_user";
    private static final String KEY_SHOW_FIELDWORKER_SHARE = "show_fieldworker_share";
    private static final String KEY_IS_OFFICE_USER = "is_office_user";
    private static final String KEY_SHOW_BILLING_INFO_FOR_FIELDWORKER = "show_billing_info_for_fieldworker";
    private static final String KEY_ALLOW_FIELDWORKER_ADD_CUSTOMER = "allow_fieldworker_add_customer";
    private static final String KEY_ALLOW_FIELDWORKER_ADD_BOOKING = "allow_fieldworker_add_booking";
    private static final String KEY_ALLOW_FIELDWORKER_ADD_INVOICE = "allow_fieldworker_add_invoice";
    private static final String KEY_ALLOW_FIELDWORKER_ADD_ESTIMATE = "allow_fieldworker_add_estimate";
    private static final String KEY_REQUEST_ACCESS_IN_APP = "request_access_in_app";
    private static final String KEY_ASSIGNMENT_METHOD_MESSAGE = "assignment_method_message";
    private static final String KEY_HIDE_FULL_ADDRESS_IN_APP = "hide_full_address_in_app";
    private static final String KEY_INCLUDE_TAX = "include_tax";
    private static final String KEY_SHOW_CUSTOMER_NUMBER = "show_customer_number";
    private static final String KEY_COMPANY_PHONE1 = "company_phone1";
    private static final String KEY_COMPANY_TRADING_NAME = "company_trading_name";
    private static final String KEY_COMPANY_USE_TWILIO_ACCOUNT = "use_twilio_account";
    private static final String KEY_PAYMENT_GATEWAY_ID = "payment_gateway_id";
    private static final String KEY_PAYMENT_GATEWAY = "payment_gateway";
    private static final String KEY_API_LOGIN_ID = "ApiLoginId";
    private static final String KEY_SHOW_PROPERTY_TYPE = "show_property_type";
    private static final String KEY_SHOW_FREE_PARKING = "show_free_parking";
    /**
     * WORK_TYPE, HAS_ANOTHER_USER_ROLE and the alarm constants below lack the KEY_ prefix but
     * serve the same purpose: they are column names for the fields they annotate.
     */
    private static final String WORK_TYPE = "work_type";
    private static final String HAS_ANOTHER_USER_ROLE = "has_another_user_role";
    private static final String ACTIVATE_LEAVE_NOW_ALARM = "activate_leave_now_alarm";
    private static final String ENABLE_PREVIOUS_DAY_ALARM = "enable_previous_day_alarm";
    private static final String ACTIVATE_AUTO_CHECKIN_CHECKOUT = "activate_auto_checkin_checkout";
    private static final String KEY_COUNTRY_ID = "country_id";

    private static final String KEY_UPLOAD_IMAGE_FORMS = "upload_image_forms";
    private static final String KEY_IS_UPLOAD_IMAGE_MANDATORY = "is_upload_image_mandatory";

    /**
     * Primary key column _id. It is a boxed Integer, so it stays null until set. ORMLite
     * createOrUpdate in updateUser treats a null id as a row to create, while getId() unboxes it
     * and throws NullPointerException.
     */
    @DatabaseField(columnName = KEY_USER_ID, id = true)
    private Integer id;
    @DatabaseField(columnName = KEY_USERNAME)
    private String username;
    /**
     * Matched by exact equality in getByUsernameAndPassword and isUserPresent, and rewritten on
     * its own by ChangePass.
     */
    @DatabaseField(columnName = KEY_PASSWORD)
    private String password;
    @DatabaseField(columnName = KEY_EMAIL)
    private String email;
    /**
     * This int column is separate from the _id primary key. No helper in this class filters on it;
     * they all use _id.
     */
    @DatabaseField(columnName = "user_id")
    private int user_id;
    /**
     * UpdateProfile writes this float column together with the other profile columns.
     */
    @DatabaseField(columnName = KEY_CONTRACTOR_RATE)
    private float contractorRate;
    @DatabaseField(columnName = KEY_STATUS)
    private String status;
    @DatabaseField(columnName = KEY_COMPANY_PHONE1)
    private String company_phone1;
    /**
     * UpdateCallOutFee writes this column through KEY_CALLOUTFEE, after first setting the field on
     * the object returned by MainApplication.getLoginUser().
     */
    @DatabaseField(columnName = KEY_CALLOUTFEE)
    private double callOutFee;
    @DatabaseField(columnName = "business_type")
    private String business_type;
    @DatabaseField(columnName = KEY_AVATAR)
    private String avatar;
    /**
     * ORMLite stores this as a boolean column. getUserFromDataBase reads it back with raw SQL, so
     * there it arrives as the column's text rather than as a Java boolean.
     */
    @DatabaseField(columnName = "active_status")
    private boolean active_status;
    @DatabaseField(columnName = KEY_LAT)
    private Double lat;
    @DatabaseField(columnName = KEY_LON)
    private Double lon;
    /**
     * Field initializers run inside the no-arg constructor, so a new instance starts with
     * Constants.DEFAULT_LANGUAGE. A row loaded by ORMLite then gets whatever value the language
     * column holds.
     */
    @DatabaseField(columnName = KEY_LANGUAGE)
    private String language = Constants.DEFAULT_LANGUAGE;
    /**
     * DATE_LONG stores the Date as milliseconds since the epoch in a long column. saveLastUpdat
     * writes the same column with raw SQL, so its argument must also be epoch milliseconds.
     * getLastUpdat returns the number as text: a Date of 1000 ms reads back as "1000".
     */
    @DatabaseField(columnName = KEY_LAST_LOGIN, dataType = DataType.DATE_LONG)
    private Date lastLogin;
    /**
     * The field is named workingType, but its column is work_type through WORK_TYPE.
     */
    @DatabaseField(columnName = WORK_TYPE)
    private String workingType;
    /**
     * This is a lazy foreign collection. ORMLite attaches it to loaded rows and queries the
     * Booking table only when the collection is iterated, which needs the database still open.
     * Objects built with new User() keep it null until setBookings is called.
     */
    @ForeignCollectionField(eager = false)
    private Collection<Booking> bookings;
    /**
     * New instances start with true; when ORMLite loads a row, the stored value replaces it.
     */
    @DatabaseField(columnName = "firstLogin")
    private boolean firstLogin = true;
    /**
     * Read through getAccess_token, which replaces null with an empty string and keeps that string
     * on the instance.
     */
    @DatabaseField(columnName = "access_token")
    private String access_token;
    @DatabaseField(columnName = KEY_COMPANY_ID)
    private int company_id;
    @DatabaseField(columnName = KEY_COMPANY_LOGO)
    private String company_logo;
    @DatabaseField(columnName = KEY_COMPANY_NAME)
    private String company_name;
    @DatabaseField(columnName = KEY_COMPANY_MOBILE1)
    private String company_mobile1;
    @DatabaseField(columnName = KEY_COMPANY_MOBILE2)
    private String company_mobile2;
    @DatabaseField(columnName = KEY_COMPANY_MOBILE3)
    private String company_mobile3;
    @DatabaseField(columnName = KEY_DISTANCE_UNIT)
    private String distance_unit;
    @DatabaseField(columnName = "cancellation_fee")
    private double cancellation_fee;

    @DatabaseField(columnName = KEY_PUBLIC_API_KEY)
    private String publicAPIKey;
    @DatabaseField(columnName = "vat_name")
    private String vatName;
    @DatabaseField(columnName = "vat_value")
    private double vatValue;

    @DatabaseField(columnName = KEY_CURRENCY_SYMBOL)
    private String currency_symbol;
    @DatabaseField(columnName = KEY_CURRENCY_ACRONYM)
    private String currency_acronym;
    @DatabaseField(columnName = KEY_CURRENCY_ID)
    private int currency_id;
    @DatabaseField(columnName = KEY_CURRENCY_NAME)
    private String currency_name;
    @DatabaseField(columnName = KEY_CURRENCY_FONTAWSOME)
    private String currency_fontAwsome;

    @DatabaseField(columnName = "abn_abbreviation")
    private String abn_abbreviation;
    @DatabaseField(columnName = "acn_abbreviation")
    private String acn_abbreviation;

    @DatabaseField(columnName = KEY_TIME_FORMAT)
    private String time_format;
    @DatabaseField(columnName = KEY_DATE_FORMAT)
    private String date_format;

    @DatabaseField(columnName = "country_key")
    private int country_key;
    @DatabaseField(columnName = "country_code")
    private String country_code;
    @DatabaseField(columnName = "country_name")
    private String country_name;
    @DatabaseField(columnName = KEY_COUNTRY_ID)
    private int countryId;
    @DatabaseField(columnName = KEY_USER_TIMEZONE)
    private String user_time_zone;

    @DatabaseField(columnName = KEY_GOOGLE_MAPS_API_KEY_FOR_MOBILE)
    private String google_maps_api_key_for_mobile;
    @DatabaseField(columnName = KEY_CONTRACTOR_STEP)
    private int contractor_step;
    @DatabaseField(columnName = KEY_MOBILE_SEND_ESTIMATE_FLAG)
    private boolean mobile_send_estimate_flag;

    @DatabaseField(columnName = KEY_ACTIVATE_TODAY_PROCESS)
    private boolean activate_today_process;
    @DatabaseField(columnName = KEY_SHOW_FREE_PARKING)
    private boolean show_free_parking;
    @DatabaseField(columnName = KEY_ACTIVATE_ACCEPT_REJECT_ALARM)
    private boolean activate_accept_reject_alarm;

    /**
     * The field name new_user maps to the column is_new_user, which is the same column that
     * updateIsNewUserFlag clears through KEY_IS_NEW_USER.
     */
    @DatabaseField(columnName = "is_new_user")
    private boolean new_user;
    @DatabaseField(columnName = KEY_IS_UNIVERSAL_USER)
    private boolean is_universal_user;
    @DatabaseField(columnName = HAS_ANOTHER_USER_ROLE)
    private boolean has_another_user_role;
    @DatabaseField(columnName = KEY_CURRENCY_UNICODE)
    private String currency_unicode;

    @DatabaseField(columnName = "attachments_path")
    private String attachments_path;
    @DatabaseField(columnName = "image_attachment")
    private String image_attachment;
    @DatabaseField(columnName = "company_image_attachment")
    private String company_image_attachment;
    @DatabaseField(columnName = "audio_attachment")
    private String audio_attachment;
    @DatabaseField(columnName = "files_attachment")
    private String files_attachment;
    @DatabaseField(columnName = "user_attachment")
    private String user_attachment;
    @DatabaseField(columnName = "customers_pic_attachment")
    private String customers_pic_attachment;

    public boolean isHas_properties() {
        return has_properties;
    }

    public void setHas_properties(boolean has_properties) {
        this.has_properties = has_properties;
    }

    @DatabaseField(columnName = "has_properties")
    private boolean has_properties;

    public boolean isAllow_customers_tip() {
        return allow_customers_tip;
    }

    public void setAllow_customers_tip(boolean allow_customers_tip) {
        this.allow_customers_tip = allow_customers_tip;
    }

    @DatabaseField(columnName = "allow_customers_tip")
    private boolean allow_customers_tip;

    public String getTip_message() {
        return tip_message;
    }

    public void setTip_message(String tip_message) {
        this.tip_message = tip_message;
    }

    @DatabaseField(columnName = "tip_message")
    private String tip_message;

    public String getImage_attachment() {
        return image_attachment;
    }

    public void setImage_attachment(String image_attachment) {
        this.image_attachment = image_attachment;
    }

    public String getCompany_image_attachment() {
        return company_image_attachment;
    }

    public void setCompany_image_attachment(String company_image_attachment) {
        this.company_image_attachment = company_image_attachment;
    }

    public String getAudio_attachment() {
        return audio_attachment;
    }

    public void setAudio_attachment(String audio_attachment) {
        this.audio_attachment = audio_attachment;
    }

    public String getFiles_attachment() {
        return files_attachment;
    }

    public void setFiles_attachment(String files_attachment) {
        this.files_attachment = files_attachment;
    }

    public String getUser_attachment() {
        return user_attachment;
    }

    public void setUser_attachment(String user_attachment) {
        this.user_attachment = user_attachment;
    }

    public String getCustomers_pic_attachment() {
        return customers_pic_attachment;
    }

    public void setCustomers_pic_attachment(String customers_pic_attachment) {
        this.customers_pic_attachment = customers_pic_attachment;
    }

    public String getAttachments_path() {
        return attachments_path;
    }

    public void setAttachments_path(String attachments_path) {
        this.attachments_path = attachments_path;
    }

    /**
     * A NULL in the column loads as a null Boolean, and this getter reports it as true, so an
     * absent value counts as enabled. Unlike getWorkingType, it does not store the default back,
     * so the field and the column stay null until set.
     */
    public Boolean getShow_update_needed_in_app() {
        if (show_update_needed_in_app == null) {
            return true;
        }
        return show_update_needed_in_app;
    }

    public void setShow_update_needed_in_app(Boolean show_update_needed_in_app) {
        this.show_update_needed_in_app = show_update_needed_in_app;
    }

    /**
     * The field is boxed so the column can hold NULL, which the getter above maps to true. The
     * initializer also gives new instances true.
     */
    @DatabaseField(columnName = "show_update_needed_in_app")
    private Boolean show_update_needed_in_app = true;

    public String getTwilio_number() {
        return twilio_number;
    }

    public void setTwilio_number(String twilio_number) {
        this.twilio_number = twilio_number;
    }

    @DatabaseField(columnName = "twilio_number")
    private String twilio_number;

    public boolean isEnable_second_address() {
        return enable_second_address;
    }

    public void setEnable_second_address(boolean enable_second_address) {
        this.enable_second_address = enable_second_address;
    }

    public boolean isEnable_third_address() {
        return enable_third_address;
    }

    public void setEnable_third_address(boolean enable_third_address) {
        this.enable_third_address = enable_third_address;
    }

    public String getSecond_address_label() {
        return second_address_label;
    }

    public void setSecond_address_label(String second_address_label) {
        this.second_address_label = second_address_label;
    }

    public String getThird_address_label() {
        return third_address_label;
    }

    public void setThird_address_label(String third_address_label) {
        this.third_address_label = third_address_label;
    }
    @DatabaseField(columnName = "upload_photos_check_in")
    private boolean upload_photos_check_in;
    @DatabaseField(columnName = "upload_photos_check_out")
    private boolean upload_photos_check_out;
    @DatabaseField(columnName = "type_upload_photos_check_in")
    private boolean type_upload_photos_check_in;
    @DatabaseField(columnName = "type_upload_photos_check_out")
    private boolean type_upload_photos_check_out;

    @DatabaseField(columnName = "enable_second_address")
    private boolean enable_second_address;
    @DatabaseField(columnName = "enable_third_address")
    private boolean enable_third_address;
    @DatabaseField(columnName = "second_address_label")
    private String second_address_label;
    @DatabaseField(columnName = "third_address_label")
    private String third_address_label;

    public String getTwilio_access_token() {
        return twilio_access_token;
    }

    public void setTwilio_access_token(String twilio_access_token) {
        this.twilio_access_token = twilio_access_token;
    }

    /**
     * Written alone by saveTwilioAccessToken and read by getTwilioAccessToken.
     * deleteUserFromDataBase takes the login user's in-memory value to unregister Twilio Voice
     * before the row is deleted.
     */
    @DatabaseField(columnName = "twilio_access_token")
    private String twilio_access_token;

    @DatabaseField(columnName = "add_custom_services")
    private boolean add_custom_services;

    @DatabaseField(columnName = KEY_SHOW_CUSTOMER_NUMBER)
    private boolean show_customer_number;
    @DatabaseField(columnName = KEY_INCLUDE_TAX)
    private boolean include_tax;
    @DatabaseField(columnName = KEY_REQUEST_ACCESS_IN_APP)
    private boolean request_access_in_app;
    @DatabaseField(columnName = KEY_HIDE_FULL_ADDRESS_IN_APP)
    private boolean hide_full_address_in_app;
    @DatabaseField(columnName = KEY_ASSIGNMENT_METHOD_MESSAGE)
    private String assignment_method_message;
    @DatabaseField(columnName = KEY_SHOW_PROPERTY_TYPE)
    private boolean show_property_type;
    @DatabaseField(columnName = KEY_SHOW_FIELDWORKER_SHARE)
    private boolean show_fieldworker_share;
    @DatabaseField(columnName = KEY_IS_OFFICE_USER)
    private boolean is_office_user;
    @DatabaseField(columnName = KEY_SHOW_BILLING_INFO_FOR_FIELDWORKER)
    private boolean show_billing_info_for_fieldworker;
    @DatabaseField(columnName = KEY_SERVICE_ALWAYS_ACCEPTED)
    private boolean service_always_accepted;
    @DatabaseField(columnName = KEY_ALLOW_FIELDWORKER_ADD_CUSTOMER)
    private boolean allow_fieldworker_add_customer;
    @DatabaseField(columnName = KEY_ALLOW_FIELDWORKER_ADD_BOOKING)
    private boolean allow_fieldworker_add_booking;
    @DatabaseField(columnName = KEY_ALLOW_FIELDWORKER_ADD_ESTIMATE)
    private boolean allow_fieldworker_add_estimate;
    @DatabaseField(columnName = KEY_ALLOW_FIELDWORKER_ADD_INVOICE)
    private boolean allow_fieldworker_add_invoice;
    @DatabaseField(columnName = KEY_SEND_FIELDWORKER_LOCATION_EVERY)
    private String send_fieldworker_location_every;
    @DatabaseField(columnName = KEY_SEND_FIELDWORKER_LOCATION_TIME_UNIT)
    private String send_fieldworker_location_time_unit;
    @DatabaseField(columnName = KEY_PAYMENT_GATEWAY)
    private String payment_gateway;
    /**
     * The column is payment_gateway_id while the field is gateway_payment_id. The annotation, not
     * the field name, decides the column, so the two can differ safely only through it.
     */
    @DatabaseField(columnName = KEY_PAYMENT_GATEWAY_ID)
    private int gateway_payment_id;
    /**
     * The field name begins with a capital letter and matches its column exactly. setApiLoginId
     * assigns it without this. because the parameter is spelled apiLoginId.
     */
    @DatabaseField(columnName = KEY_API_LOGIN_ID)
    private String ApiLoginId;
    @DatabaseField(columnName = KEY_COMPANY_TRADING_NAME)
    private String company_trading_name;
    /**
     * The field is a boxed Boolean, so it is null when the column is NULL. is_use_twilio_account()
     * returns it unchanged, and a caller that unboxes the result in a condition throws
     * NullPointerException in that case.
     */
    @DatabaseField(columnName = KEY_COMPANY_USE_TWILIO_ACCOUNT)
    private Boolean is_use_twilio_account;

    @DatabaseField(columnName = ENABLE_PREVIOUS_DAY_ALARM)
    private boolean enable_previous_day_alarm;
    @DatabaseField(columnName = ACTIVATE_LEAVE_NOW_ALARM)
    private boolean activate_leave_now_alarm;
    @DatabaseField(columnName = ACTIVATE_AUTO_CHECKIN_CHECKOUT)
    private boolean activate_auto_checkin_checkout;

    public boolean isAdd_custom_services() {
        return add_custom_services;
    }

    public void setAdd_custom_services(boolean add_custom_services) {
        this.add_custom_services = add_custom_services;
    }

    public String getSend_fieldworker_location_every() {
        return send_fieldworker_location_every;
    }

    public void setSend_fieldworker_location_every(String send_fieldworker_location_every) {
        this.send_fieldworker_location_every = send_fieldworker_location_every;
    }

    public String getSend_fieldworker_location_time_unit() {
        return send_fieldworker_location_time_unit;
    }

    public void setSend_fieldworker_location_time_unit(String send_fieldworker_location_time_unit) {
        this.send_fieldworker_location_time_unit = send_fieldworker_location_time_unit;
    }

    public boolean isAllow_fieldworker_add_customer() {
        return allow_fieldworker_add_customer;
    }

    public void setAllow_fieldworker_add_customer(boolean allow_fieldworker_add_customer) {
        this.allow_fieldworker_add_customer = allow_fieldworker_add_customer;
    }

    public boolean isAllow_fieldworker_add_booking() {
        return allow_fieldworker_add_booking;
    }

    public void setAllow_fieldworker_add_booking(boolean allow_fieldworker_add_booking) {
        this.allow_fieldworker_add_booking = allow_fieldworker_add_booking;
    }

    public boolean isAllow_fieldworker_add_invoice() {
        return allow_fieldworker_add_invoice;
    }

    public void setAllow_fieldworker_add_invoice(boolean allow_fieldworker_add_invoice) {
        this.allow_fieldworker_add_invoice = allow_fieldworker_add_invoice;
    }

    public boolean isAllow_fieldworker_add_estimate() {
        return allow_fieldworker_add_estimate;
    }

    public void setAllow_fieldworker_add_estimate(boolean allow_fieldworker_add_estimate) {
        this.allow_fieldworker_add_estimate = allow_fieldworker_add_estimate;
    }

    public boolean isService_always_accepted() {
        return service_always_accepted;
    }

    public void setService_always_accepted(boolean service_always_accepted) {
        this.service_always_accepted = service_always_accepted;
    }

    public boolean isActivate_today_process() {
        return activate_today_process;
    }

    public void setActivate_today_process(boolean activate_today_process) {
        this.activate_today_process = activate_today_process;
    }

    public String getGoogle_maps_api_key_for_mobile() {
        return google_maps_api_key_for_mobile;
    }

    public void setGoogle_maps_api_key_for_mobile(String google_maps_api_key_for_mobile) {
        this.google_maps_api_key_for_mobile = google_maps_api_key_for_mobile;
    }

    public boolean isMobile_send_estimate_flag() {
        return mobile_send_estimate_flag;
    }

    public void setMobile_send_estimate_flag(boolean mobile_send_estimate_flag) {
        this.mobile_send_estimate_flag = mobile_send_estimate_flag;
    }

    public int getContractor_step() {
        return contractor_step;
    }

    public void setContractor_step(int contractor_step) {
        this.contractor_step = contractor_step;
    }

    public boolean isShow_free_parking() {
        return show_free_parking;
    }

    public void setShow_free_parking(boolean show_free_parking) {
        this.show_free_parking = show_free_parking;
    }

    public boolean isActivate_accept_reject_alarm() {
        return activate_accept_reject_alarm;
    }

    public void setActivate_accept_reject_alarm(boolean activate_accept_reject_alarm) {
        this.activate_accept_reject_alarm = activate_accept_reject_alarm;
    }

    public boolean isNew_user() {
        return new_user;
    }

    public void setNew_user(boolean new_user) {
        this.new_user = new_user;
    }

    public boolean isIs_universal_user() {
        return is_universal_user;
    }

    public void setIs_universal_user(boolean is_universal_user) {
        this.is_universal_user = is_universal_user;
    }

    public boolean isHas_another_user_role() {
        return has_another_user_role;
    }

    public void setHas_another_user_role(boolean has_another_user_role) {
        this.has_another_user_role = has_another_user_role;
    }

    public boolean isShow_fieldworker_share() {
        return show_fieldworker_share;
    }

    public void setShow_fieldworker_share(boolean show_fieldworker_share) {
        this.show_fieldworker_share = show_fieldworker_share;
    }

    public boolean isIs_office_user() {
        return is_office_user;
    }

    public void setIs_office_user(boolean is_office_user) {
        this.is_office_user = is_office_user;
    }

    public boolean isShow_billing_info_for_fieldworker() {
        return show_billing_info_for_fieldworker;
    }

    public void setShow_billing_info_for_fieldworker(boolean show_billing_info_for_fieldworker) {
        this.show_billing_info_for_fieldworker = show_billing_info_for_fieldworker;
    }

    public boolean isUpload_photos_check_in() {
        return upload_photos_check_in;
    }

    public void setUpload_photos_check_in(boolean upload_photos_check_in) {
        this.upload_photos_check_in = upload_photos_check_in;
    }

    public boolean isType_upload_photos_check_in() {
        return type_upload_photos_check_in;
    }

    public void setType_upload_photos_check_in(boolean type_upload_photos_check_in) {
        this.type_upload_photos_check_in = type_upload_photos_check_in;
    }

    public boolean isUpload_photos_check_out() {
        return upload_photos_check_out;
    }

    public void setUpload_photos_check_out(boolean upload_photos_check_out) {
        this.upload_photos_check_out = upload_photos_check_out;
    }

    public boolean isType_upload_photos_check_out() {
        return type_upload_photos_check_out;
    }

    public void setType_upload_photos_check_out(boolean type_upload_photos_check_out) {
        this.type_upload_photos_check_out = type_upload_photos_check_out;
    }

    public boolean isHide_full_address_in_app() {
        return hide_full_address_in_app;
    }

    public void setHide_full_address_in_app(boolean hide_full_address_in_app) {
        this.hide_full_address_in_app = hide_full_address_in_app;
    }

    public boolean isRequest_access_in_app() {
        return request_access_in_app;
    }

    public void setRequest_access_in_app(boolean request_access_in_app) {
        this.request_access_in_app = request_access_in_app;
    }

    public boolean isInclude_tax() {
        return include_tax;
    }

    public void setInclude_tax(boolean include_tax) {
        this.include_tax = include_tax;
    }

    /**
     * Null is replaced with an empty string, and the replacement is kept on the instance. Later
     * reads and a later updateUser therefore see "" rather than null, though the column stays NULL
     * until the object is saved. getCountry_name, getAssignment_method_message,
     * getAbn_abbreviation, getAcn_abbreviation, getVatName, getCurrency_symbol and getAccess_token
     * work the same way.
     */
    public String getWorkingType() {
        if (workingType == null) {
            workingType = "";
        }
        return workingType;
    }

    public void setWorkingType(String workingType) {
        this.workingType = workingType;
    }

    public boolean isShow_customer_number() {
        return show_customer_number;
    }

    public void setShow_customer_number(boolean show_customer_number) {
        this.show_customer_number = show_customer_number;
    }

    public String getDistance_unit() {
        return distance_unit;
    }

    public void setDistance_unit(String distance_unit) {
        this.distance_unit = distance_unit;
    }

    public String getCountry_name() {
        if (country_name == null) {
            country_name = "";
        }
        return country_name;
    }

    public void setCountry_name(String country_name) {
        this.country_name = country_name;
    }

    public String getAssignment_method_message() {
        if (assignment_method_message == null) {
            assignment_method_message = "";
        }
        return assignment_method_message;
    }

    /**
     * Null is normalized to an empty string, so this setter never leaves the field null. ORMLite
     * by default fills fields directly rather than through setters, so a loaded row can still
     * leave it null, which the getter above covers.
     */
    public void setAssignment_method_message(String assignment_method_message) {
        if (assignment_method_message != null) {
            this.assignment_method_message = assignment_method_message;
        } else {
            this.assignment_method_message = "";
        }
    }

    public String getApiLoginId() {
        return ApiLoginId;
    }

    public void setApiLoginId(String apiLoginId) {
        ApiLoginId = apiLoginId;
    }

    public int getGateway_payment_id() {
        return gateway_payment_id;
    }

    public void setGateway_payment_id(int gateway_payment_id) {
        this.gateway_payment_id = gateway_payment_id;
    }

    public String getPayment_gateway() {
        return payment_gateway;
    }

    public void setPayment_gateway(String payment_gateway) {
        this.payment_gateway = payment_gateway;
    }

    public boolean isShow_property_type() {
        return show_property_type;
    }

    public void setShow_property_type(boolean show_property_type) {
        this.show_property_type = show_property_type;
    }

    public String getUser_time_zone() {
        return user_time_zone;
    }

    public void setUser_time_zone(String user_time_zone) {
        this.user_time_zone = user_time_zone;
    }

    /**
     * Returns the boxed field as it is, including null; the rule on the field about unboxing
     * applies to callers.
     */
    public Boolean is_use_twilio_account() {
        return is_use_twilio_account;
    }

    public void setIs_use_twilio_account(Boolean is_use_twilio_account) {
        this.is_use_twilio_account = is_use_twilio_account;
    }

    public String getCountry_code() {
        return country_code;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
    }

    public int getCountry_key() {
        return country_key;
    }

    public void setCountry_key(int country_key) {
        this.country_key = country_key;
    }

    public String getAbn_abbreviation() {
        if (abn_abbreviation == null) {
            abn_abbreviation = "";
        }
        return abn_abbreviation;
    }

    public void setAbn_abbreviation(String abn_abbreviation) {
        this.abn_abbreviation = abn_abbreviation;
    }

    public String getAcn_abbreviation() {
        if (acn_abbreviation == null) {
            acn_abbreviation = "";
        }
        return acn_abbreviation;
    }

    public void setAcn_abbreviation(String acn_abbreviation) {
        this.acn_abbreviation = acn_abbreviation;
    }

    public String getVatName() {
        if (vatName == null) {
            vatName = "";
        }
        return vatName;
    }

    public boolean isActivate_leave_now_alarm() {
        return activate_leave_now_alarm;
    }

    public void setActivate_leave_now_alarm(boolean activate_leave_now_alarm) {
        this.activate_leave_now_alarm = activate_leave_now_alarm;
    }

    public boolean isEnable_previous_day_alarm() {
        return enable_previous_day_alarm;
    }

    public void setEnable_previous_day_alarm(boolean enable_previous_day_alarm) {
        this.enable_previous_day_alarm = enable_previous_day_alarm;
    }

    public boolean isActivate_auto_checkin_checkout() {
        return activate_auto_checkin_checkout;
    }

    public void setActivate_auto_checkin_checkout(boolean activate_auto_checkin_checkout) {
        this.activate_auto_checkin_checkout = activate_auto_checkin_checkout;
    }

    public void setVatName(String vatName) {
        this.vatName = vatName;
    }

    public double getVatValue() {
        return vatValue;
    }

    public void setVatValue(double vatValue) {
        this.vatValue = vatValue;
    }

    public double getCancellation_fee() {
        return cancellation_fee;
    }

    public void setCancellation_fee(double cancellation_fee) {
        this.cancellation_fee = cancellation_fee;
    }

    public String getPublicAPIKey() {
        return publicAPIKey;
    }

    public void setPublicAPIKey(String publicAPIKey) {
        this.publicAPIKey = publicAPIKey;
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public String getCurrency_unicode() {
        return currency_unicode;
    }

    public void setCurrency_unicode(String currency_unicode) {
        this.currency_unicode = currency_unicode;
    }

    public String getCurrency_symbol() {
        if (currency_symbol == null) {
            currency_symbol = "";
        }
        return currency_symbol;
    }

    public void setCurrency_symbol(String currency_symbol) {
        this.currency_symbol = currency_symbol;
    }

    public int getCurrency_id() {
        return currency_id;
    }

    public void setCurrency_id(int currency_id) {
        this.currency_id = currency_id;
    }

    public String getCurrency_acronym() {
        return currency_acronym;
    }

    public void setCurrency_acronym(String currency_acronym) {
        this.currency_acronym = currency_acronym;
    }

    public String getCurrency_name() {
        return currency_name;
    }

    public void setCurrency_name(String currency_name) {
        this.currency_name = currency_name;
    }

    public String getCurrency_fontAwsome() {
        return currency_fontAwsome;
    }

    public void setCurrency_fontAwsome(String currency_fontAwsome) {
        this.currency_fontAwsome = currency_fontAwsome;
    }

    public String getTime_format() {
        return time_format;
    }

    public void setTime_format(String time_format) {
        this.time_format = time_format;
    }

    public String getDate_format() {
        return date_format;
    }

    public void setDate_format(String date_format) {
        this.date_format = date_format;
    }

    public String getCompany_trading_name() {
        return company_trading_name;
    }

    public void setCompany_trading_name(String company_trading_name) {
        this.company_trading_name = company_trading_name;
    }

    public int getCompany_id() {
        return company_id;
    }

    public void setCompany_id(int company_id) {
        this.company_id = company_id;
    }

    public String getCompany_logo() {
        return company_logo;
    }

    public void setCompany_logo(String company_logo) {
        this.company_logo = company_logo;
    }

    /**
     * Returns an empty string for null without assigning it, unlike getWorkingType. The field
     * stays null, and a full save writes NULL.
     */
    public String getCompany_name() {
        if (company_name == null) {
            return "";
        }
        return company_name;
    }

    public void setCompany_name(String company_name) {
        this.company_name = company_name;
    }

    public String getCompany_mobile1() {
        return company_mobile1;
    }

    public void setCompany_mobile1(String company_mobile1) {
        this.company_mobile1 = company_mobile1;
    }

    public String getCompany_mobile2() {
        return company_mobile2;
    }

    public void setCompany_mobile2(String company_mobile2) {
        this.company_mobile2 = company_mobile2;
    }

    public String getCompany_mobile3() {
        return company_mobile3;
    }

    public void setCompany_mobile3(String company_mobile3) {
        this.company_mobile3 = company_mobile3;
    }

    /**
     * Null maps to 0.0 without touching the field. UpdateProfile writes the result of this getter,
     * so a user with no latitude is stored as 0.0 rather than NULL. getLon below follows the same
     * rule.
     */
    public Double getLat() {
        if (lat == null) {
            return 0.0;
        }
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLon() {
        if (lon == null) {
            return 0.0;
        }
        return lon;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public float getContractorRate() {
        return contractorRate;
    }

    public void setContractorRate(float contractorRate) {
        this.contractorRate = contractorRate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCompany_phone1() {
        return company_phone1;
    }

    public void setCompany_phone1(String company_phone1) {
        this.company_phone1 = company_phone1;
    }

    public String getBusiness_type() {
        return business_type;
    }

    public void setBusiness_type(String business_type) {
        this.business_type = business_type;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public boolean getActive_status() {
        return active_status;
    }

    public void setActive_status(boolean active_status) {
        this.active_status = active_status;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public boolean isFirstLogin() {
        return firstLogin;
    }

    public void setFirstLogin(boolean firstLogin) {
        this.firstLogin = firstLogin;
    }

    public double getCallOutFee() {
        return callOutFee;
    }

    public void setCallOutFee(double callOutFee) {
        this.callOutFee = callOutFee;
    }

    /**
     * Returns the ORMLite lazy collection for loaded rows, and null for objects built in code that
     * were never given one.
     */
    public Collection<Booking> getBookings() {
        return bookings;
    }

    public void setBookings(Collection<Booking> bookings) {
        this.bookings = bookings;
    }

    public String getAccess_token() {
        if (access_token == null) {
            access_token = "";
        }
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    /**
     * ORMLite needs this public no-arg constructor to create an instance for each row it reads.
     */
    public User() {
    }

    /**
     * Unboxes the Integer id, so it throws NullPointerException if id was never set. The helpers
     * that take a User call it inside a try that catches Exception, so there the exception is
     * recorded to Crashlytics and the update is skipped.
     */
    public int getId() {
        return id;
    }

    public void setId(int userId) {
        this.id = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Date getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(Date lastLogin) {
        this.lastLogin = lastLogin;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Despite the method name, the first argument is matched against the email column, not
     * username, and the second against the password column, both by exact equality. Returns the
     * first matching row, or null when nothing matches or the query throws SQLException.
     */
    public static User getByUsernameAndPassword(String email, String password) {
        User user = null;
        try {
            // queryForFirst stops at the first row and yields null when no row matches.
            user = MainApplication.userDao.queryBuilder().where().eq(KEY_EMAIL, email).and().eq(KEY_PASSWORD, password).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * Runs an unfiltered, unordered query and takes its first row. If the table holds several
     * rows, the query does not define which one comes back. Returns null when the table is empty
     * or on SQLException.
     */
    public static User getUserDataBase() {
        User user = null;
        try {
            user = MainApplication.userDao.queryBuilder().queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * Answers the same question as getByUsernameAndPassword but uses a raw EXISTS query instead of
     * loading an object. Returns false both when nothing matches and when SQLException is thrown.
     */
    public static boolean isUserPresent(String email, String password) {
        boolean isUserPresent = false;
        try {
            /*
             * returns "1" when a matching user exists, otherwise "0"
             *
             * */
            String s = "select CASE WHEN EXISTS (  SELECT *  FROM users  WHERE password = ? and email = ? ) THEN CAST(1 AS BIT) ELSE CAST(0 AS BIT) END";
            // The arguments bind in the order of the ? marks, password first and then email,
            // matching the SQL text. String.valueOf turns a null argument into the text "null", so
            // the query searches for that literal string rather than for NULL. The CASE select has
            // no FROM, so it always yields one row with one column; get(0)[0] is therefore
            // present, and "1" means a match.
            String result = MainApplication.userDao.queryRaw(s, String.valueOf(password), String.valueOf(email)).getResults().get(0)[0];
            isUserPresent = result.equalsIgnoreCase("1");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return isUserPresent;
    }

    /**
     * Writes the raw last_login value for the row with the given _id; last_updat should be epoch
     * milliseconds to agree with the DATE_LONG mapping. Both values are concatenated into the SQL
     * text, so a null id produces "_id = null", which matches no row and updates nothing. Any
     * exception is recorded to Crashlytics and swallowed.
     */
    public static void saveLastUpdat(long last_updat, Integer id) {
        try {
            MainApplication.userDao.updateRaw("update users set "
                    + "last_login = " + last_updat + " where _id" + " = " + id);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Sets only the password column of the row whose _id equals id. If no row has that id, nothing
     * changes and nothing signals it, because the row count from update() is not used.
     * SQLException is only printed, not sent to Crashlytics.
     */
    public static void ChangePass(String password, int id) {
        try {
            UpdateBuilder<User, Integer> updateBuilder = MainApplication.userDao.updateBuilder();
            updateBuilder.updateColumnValue(KEY_PASSWORD, password);
            updateBuilder.where().eq(KEY_USER_ID, id);
            updateBuilder.update();

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same single-column pattern as ChangePass, writing the email column. User objects already in
     * memory are not touched, so callers holding one must update it themselves.
     */
    public static void changeEmail(String email, int id) {
        try {
            UpdateBuilder<User, Integer> updateBuilder = MainApplication.userDao.updateBuilder();
            updateBuilder.updateColumnValue(KEY_EMAIL, email);
            updateBuilder.where().eq(KEY_USER_ID, id);
            updateBuilder.update();

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads last_login for one _id with raw SQL and returns it as text, which is epoch
     * milliseconds under the DATE_LONG mapping. Returns null when SQLException is thrown. Only
     * SQLException is caught, so when no row has that id, get(0) throws IndexOutOfBoundsException
     * to the caller.
     */
    public static String getLastUpdat(int id) {
        String last_updat = null;
        try {
            last_updat = MainApplication.userDao.queryRaw("select last_login from users where _id" + " = " + id).getResults().get(0)[0];
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return last_updat;
    }

    /**
     * Saves only the Twilio access token column of the user's row. A null user or an unset id
     * throws inside the try, where it is recorded to Crashlytics rather than propagated.
     */
    public static void saveTwilioAccessToken(User user) {
        try {
            UpdateBuilder<User, Integer> updateBuilder = MainApplication.userDao.updateBuilder();
            updateBuilder.updateColumnValue("twilio_access_token", user.getTwilio_access_token()); // column name and its new value
            updateBuilder.where().eq(KEY_USER_ID, user.getId());
            updateBuilder.update();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Mirrors getLastUpdat for the twilio_access_token column. It returns null on SQLException and
     * also lets IndexOutOfBoundsException escape when no row has that id.
     */
    public static String getTwilioAccessToken(int userId) {
        String twilio_access_token = null;
        try {
            twilio_access_token = MainApplication.userDao.queryRaw("select twilio_access_token from users where _id" + " = " + userId).getResults().get(0)[0];
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return twilio_access_token;
    }

    /**
     * Reads email, password and active_status of the fixed row _id = 1 with three separate raw
     * queries, and returns them as Strings under the keys email, password and isActive. If that
     * row is missing, the first get(0) throws, the catch records it, and the method returns null.
     * Callers must therefore check for null before reading the map.
     */
    public static HashMap<String, Object> getUserFromDataBase() {
        try {
            HashMap<String, Object> userData = new HashMap<>();
            String email = MainApplication.userDao.queryRaw("select email from users where _id = 1").getResults().get(0)[0];
            String password = MainApplication.userDao.queryRaw("select password from users where _id = 1").getResults().get(0)[0];
            String isActive = MainApplication.userDao.queryRaw("select active_status from users where _id = 1").getResults().get(0)[0];
            userData.put("email", email);
            userData.put("password", password);
            userData.put("isActive", isActive);
            return userData;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null user is ignored. Otherwise one UPDATE writes six columns (username, avatar, status,
     * contractor rate, lat, lon) of the row with the user's _id, and the other columns keep their
     * stored values. lat and lon go through their getters, so null coordinates are stored as 0.0.
     */
    public static void UpdateProfile(User user) {
        if (user != null) {
            try {
                UpdateBuilder<User, Integer> updateBuilder = MainApplication.userDao.updateBuilder();
                updateBuilder.updateColumnValue(KEY_USERNAME, user.getUsername()); // column name and its new value
                updateBuilder.updateColumnValue(KEY_AVATAR, user.getAvatar()); // column name and its new value
                updateBuilder.updateColumnValue(KEY_STATUS, user.getStatus()); // column name and its new value
                updateBuilder.updateColumnValue(KEY_CONTRACTOR_RATE, user.getContractorRate()); // column name and its new value
                updateBuilder.updateColumnValue(KEY_LAT, user.getLat()); // column name and its new value
                updateBuilder.updateColumnValue(KEY_LON, user.getLon()); // column name and its new value
                updateBuilder.where().eq(KEY_USER_ID, user.getId());
                updateBuilder.update();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes only the status column, keyed on the user's _id. A null user throws inside the try
     * and is recorded to Crashlytics.
     */
    public static void UpdateStatus(User user) {
        try {
            UpdateBuilder<User, Integer> updateBuilder = MainApplication.userDao.updateBuilder();
            updateBuilder.updateColumnValue(KEY_STATUS, user.getStatus()); // column name and its new value
            updateBuilder.where().eq(KEY_USER_ID, user.getId());
            updateBuilder.update();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Writes the whole object. ORMLite createOrUpdate inserts a row when the id is null or not yet
     * in the table, and otherwise updates every mapped column. Null fields therefore overwrite
     * stored values, unlike the single-column helpers, which leave other columns alone.
     */
    public static void updateUser(User user) {
        try {
            MainApplication.userDao.createOrUpdate(user);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Sets the fee on the in-memory login user first, then writes the call-out fee column from
     * that object's getter, so memory and database receive the same value. When getLoginUser()
     * returns null, neither is changed.
     */
    public static void UpdateCallOutFee(double fee) {
        try {
            if (MainApplication.getLoginUser() != null) {
                MainApplication.getLoginUser().setCallOutFee(fee);
                UpdateBuilder<User, Integer> updateBuilder = MainApplication.userDao.updateBuilder();
                updateBuilder.updateColumnValue(KEY_CALLOUTFEE, MainApplication.getLoginUser().getCallOutFee()); // column name and its new value
                updateBuilder.where().eq(KEY_USER_ID, MainApplication.getLoginUser().getId()); // this WHERE KEY_USER_ID = constant
                updateBuilder.update();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Clears is_new_user for the given _id in the database only. A User object already in memory
     * keeps its old new_user value until it is reloaded or changed with setNew_user.
     */
    public static void updateIsNewUserFlag(int userId) {
        try {
            UpdateBuilder<User, Integer> updateBuilder = MainApplication.userDao.updateBuilder();
            updateBuilder.updateColumnValue(KEY_IS_NEW_USER, false); // column name and its new value
            updateBuilder.where().eq(KEY_USER_ID, userId); // this WHERE KEY_USER_ID = constant
            updateBuilder.update();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }



    /**
     * Writes the time format, user time zone and date format of the user's row. UpdateDateSetting
     * below writes the same three columns from the same getters, so the two calls have the same
     * effect.
     */
    public static void UpdateTimeZone(User user) {
        try {
            UpdateBuilder<User, Integer> updateBuilder = MainApplication.userDao.updateBuilder();
            updateBuilder.updateColumnValue(KEY_TIME_FORMAT, user.getTime_format()); // column name and its new value
            updateBuilder.updateColumnValue(KEY_USER_TIMEZONE, user.getUser_time_zone()); // column name and its new value
            updateBuilder.updateColumnValue(KEY_DATE_FORMAT, user.getDate_format()); // column name and its new value
            updateBuilder.where().eq(KEY_USER_ID, user.getId());
            updateBuilder.update();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Same columns, same getters and same _id keying as UpdateTimeZone.
     */
    public static void UpdateDateSetting(User user) {
        try {
            UpdateBuilder<User, Integer> updateBuilder = MainApplication.userDao.updateBuilder();
            updateBuilder.updateColumnValue(KEY_TIME_FORMAT, user.getTime_format()); // column name and its new value
            updateBuilder.updateColumnValue(KEY_USER_TIMEZONE, user.getUser_time_zone()); // column name and its new value
            updateBuilder.updateColumnValue(KEY_DATE_FORMAT, user.getDate_format()); // column name and its new value
            updateBuilder.where().eq(KEY_USER_ID, user.getId());
            updateBuilder.update();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Requests Twilio Voice unregistration, empties every listed table, removes the launcher
     * badge, resets preferences and in-memory message and profile state, then deletes the audio
     * folder. The outer catch takes only SQLException, so a failing delete skips all later deletes
     * and all of the non-database cleanup. Other exception types reach the caller.
     */
    public static void deleteUserFromDataBase() {
        try {
            // This inner try catches Exception and only prints it, so a failure while starting
            // unregistration does not stop the wipe below.
            try {
                if(MainApplication.getLoginUser() != null){
                    // The token is copied into an effectively final local before the user table is
                    // emptied. The callbacks below run later, usually after the wipe, and still
                    // hold this value.
                    String token = MainApplication.getLoginUser().getTwilio_access_token();
                    if(token != null){
                        // getToken completes asynchronously, so this method goes on to the table
                        // deletes without waiting. The unregister call happens inside the
                        // completion listener.
                        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override public void onComplete(Task<String> task) {
                                // On a failed token fetch, the listener logs a warning and
                                // returns, so no Twilio unregistration is attempted for this call.
                                if (!task.isSuccessful()) {
                                    Log.w("User", "Fetching FCM registration token failed", task.getException());
                                    return;
                                }

                                final String fcmToken = task.getResult();

                                // Unregisters the captured Twilio access token on the FCM channel
                                // for this device token. Success and failure are only logged, and
                                // nothing retries.
                                Voice.unregister(token, Voice.RegistrationChannel.FCM, fcmToken, new UnregistrationListener() {
                                    @Override
                                    public void onUnregistered(String accessToken, String fcmToken) {
                                        Log.d("User", "Successfully unRegistering FCM " + fcmToken);
                                    }

                                    @Override
                                    public void onError(RegistrationException registrationException,
                                                        String accessToken,
                                                        String fcmToken) {
                                        // Locale.US keeps the %d formatting of the error code the
                                        // same on every device locale.
                                        String message = String.format(
                                                Locale.US,
                                                "unRegistering Error: %d, %s",
                                                registrationException.getErrorCode(),
                                                registrationException.getMessage());
                                        Log.e("User", message);
                                    }
                                });
                            }
                        });
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            
            // A DeleteBuilder with no where clause deletes every row of its table. Each table
            // below is emptied by its own statement in sequence, so a failure partway leaves
            // earlier tables empty and later ones untouched.
            MainApplication.userDao.deleteBuilder().delete();
            MainApplication.customerDao.deleteBuilder().delete();
            MainApplication.bookingDao.deleteBuilder().delete();
            MainApplication.bookingServiceDao.deleteBuilder().delete();
            MainApplication.serviceattributeDao.deleteBuilder().delete();
            MainApplication.serviceattributevalueDao.deleteBuilder().delete();
            MainApplication.estimateDao.deleteBuilder().delete();
            MainApplication.invoiceDao.deleteBuilder().delete();
            MainApplication.allowedBookingStatusDao.deleteBuilder().delete();
            MainApplication.bookingStatusDao.deleteBuilder().delete();
            MainApplication.allPropertyTypeDao.deleteBuilder().delete();

            MainApplication.bookingMultipleDaysDao.deleteBuilder().delete();
            MainApplication.allNotificationDao.deleteBuilder().delete();
            MainApplication.paymentsDao.deleteBuilder().delete();
            MainApplication.unavailableDao.deleteBuilder().delete();


            MainApplication.bookingAttendanceeDao.deleteBuilder().delete();
            MainApplication.contractorAttributeDao.deleteBuilder().delete();
            MainApplication.contractorAttributeListValueDao.deleteBuilder().delete();
            MainApplication.contractorServicesDao.deleteBuilder().delete();
            MainApplication.bookingStatusCountDao.deleteBuilder().delete();
            MainApplication.rejectedAnswersDao.deleteBuilder().delete();
            MainApplication.rejectedOptionsDao.deleteBuilder().delete();
            MainApplication.rejectQuestionsDao.deleteBuilder().delete();
            MainApplication.paymentTypeDao.deleteBuilder().delete();
            MainApplication.complaintsDao.deleteBuilder().delete();
            MainApplication.complaintTypeDao.deleteBuilder().delete();
            MainApplication.ImageDao.deleteBuilder().delete();
            MainApplication.ImageTagDao.deleteBuilder().delete();
            MainApplication.ImageOfflineDao.deleteBuilder().delete();
            MainApplication.refundsDao.deleteBuilder().delete();

            MainApplication.weatherDao.deleteBuilder().delete();
            MainApplication.bookingDashboardDao.deleteBuilder().delete();

            MainApplication.customerContactDao.deleteBuilder().delete();
            MainApplication.serviceAvailabilityItemDao.deleteBuilder().delete();
            MainApplication.rejectedVisitAnswersDao.deleteBuilder().delete();
            MainApplication.serviceCitiesDao.deleteBuilder().delete();
            MainApplication.rejectedQuestionsCommentsDao.deleteBuilder().delete();
            MainApplication.rejectedVisitCommentsDao.deleteBuilder().delete();
            MainApplication.uploadedImageDao.deleteBuilder().delete();
            MainApplication.citiesApplySalesTaxDao.deleteBuilder().delete();
            MainApplication.bookingServiceProductsDao.deleteBuilder().delete();
            MainApplication.servicesTaxRatesDao.deleteBuilder().delete();
            MainApplication.settingDao.deleteBuilder().delete();
            MainApplication.servicesProductsDao.deleteBuilder().delete();
            MainApplication.contractorServicesCategoriesDao.deleteBuilder().delete();
            MainApplication.serviceRatesDao.deleteBuilder().delete();

            MainApplication.updateBookingQuestionsDao.deleteBuilder().delete();
            MainApplication.updateBookingOptionsDao.deleteBuilder().delete();
            MainApplication.updateBookingAnswerDao.deleteBuilder().delete();
            MainApplication.questionFormsDao.deleteBuilder().delete();
            MainApplication.businessAddressDao.deleteBuilder().delete();
            MainApplication.bookingAddressDao.deleteBuilder().delete();
            MainApplication.bookingSelectedPropertiesDao.deleteBuilder().delete();
            MainApplication.bookingDifferentTaxRate.deleteBuilder().delete();

            MainApplication.bookingTodayScheduledVisitJobStatusDao.deleteBuilder().delete();
            MainApplication.smsJobStatusDao.deleteBuilder().delete();

            MainApplication.customerCustomFieldsDao.deleteBuilder().delete();
            MainApplication.customerCustomFieldValuesDao.deleteBuilder().delete();
            MainApplication.bookingContractorPaymentDao.deleteBuilder().delete();
            MainApplication.answerAttachmentDao.deleteBuilder().delete();
            MainApplication.multipleDaysNotMergedWithMainDateIntegerDao.deleteBuilder().delete();

            MainApplication.assignBookingNotificationDao.deleteBuilder().delete();
            MainApplication.bookingServiceIdsWithCloneDao.deleteBuilder().delete();

            // The badge is cleared on the UI thread through MainApplication.sLastActivity's
            // runOnUiThread. When that field is null, the badge is left as it is.
            if (MainApplication.sLastActivity != null){
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ShortcutBadger.removeCount(MainApplication.getContext());
                    }
                });
            }

            // In-memory state is reset after the tables: the shared preferences, the
            // Utils.Messages count (set to 0) and list (set to null), and the profile response
            // held by ProfileSignelton.
            SharedPreferenceConstant.clearSharedPreference(MainApplication.getContext());
            Utils.Messages.INSTANCE.setCount(0);
            Utils.Messages.INSTANCE.setMessages(null);
            ProfileSignelton.INSTANCE.setProfileResponse(null);

            // The audio folder path is the external storage root followed by two folder names from
            // string resources, joined with "/". deleteRecursive then removes that tree if it
            // exists.
            String extStorageDirectory = Environment.getExternalStorageDirectory().getPath();
            String path = extStorageDirectory + "/" + MainApplication.getContext().getResources().getString(R.string.folder_app_name) + "/" + MainApplication.getContext().getResources().getString(R.string.folder_audio);

            deleteRecursive(new File(path));

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth-first: a directory's children go before the directory itself, because
     * File.delete fails on a non-empty directory. For audio/a/x.mp3, it removes x.mp3, then a,
     * then audio. A path that does not exist is left alone. Each call has its own try, so an
     * exception in one child is recorded to Crashlytics while its siblings are still visited.
     */
    private static void deleteRecursive(File fileOrDirectory) {
        try {
            if (fileOrDirectory.exists()) {
                if (fileOrDirectory.isDirectory()) {
                    // listFiles returns null when the path cannot be listed, for example on an I/O
                    // error; this check skips the loop in that case.
                    if (fileOrDirectory.listFiles() != null) {
                        for (File child : fileOrDirectory.listFiles())
                            deleteRecursive(child);
                    }
                }

                // The boolean result of delete is ignored. An entry that cannot be removed stays
                // without any signal, and its parent's own delete then fails because the parent is
                // not empty.
                fileOrDirectory.delete();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

}
