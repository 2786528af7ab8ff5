/*
 * Stores customer-side app state in several private SharedPreferences files and reads parts of it
 * back: login and company settings, three saved places, a pending payment, two search histories,
 * promo code state, contact details and an unfinished quote. Each setter opens the file it names,
 * stages values on one Editor and finishes with apply(), which updates the in-memory copy at once
 * and writes to disk in the background; the unfinished quote is written with commit() instead.
 * Login data goes through setSharedPreferenceCustomerSetting, which also copies attachment paths
 * into static fields of RequestWrapper and Constants and then saves those fields through
 * setSharedPreferenceAttachmentPaths. clearSharedPreferenceCustomerSettings empties the settings,
 * customer address and contact files together. Some key strings appear in more than one file, so a
 * key only has meaning together with the file it is read from.
 */
package au.jallemex.customer.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import au.jallemex.app.Utils.LocaleManager;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.customer.CustomerLoginResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.customer.entities.StringSuggestion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Has no instance state and every member is static. Each helper takes a Context only to open a
 * preferences file through getSharedPreferences in MODE_PRIVATE, so any Context of the app opens
 * the same files.
 */
public class CustomerSharedPreferenceConstant {

    /**
     * setSharedPreferenceCompanyFlags writes this flag and the other company display flags below
     * into the CUSTOMER_SETTING file. Readers must use these constants, because stored keys are
     * matched by exact case, and the mandatory-upload value starts with a capital letter.
     */
    public static final String KEY_SHOW_PROPERTY_TYPE = "show_property_type";
    public static final String KEY_UPLOAD_IMAGE_FORMS = "upload_image_forms";
    public static final String KEY_UPLOAD_IMAGE_MANDATORY = "Upload_image_mandatory";
    public static final String NEW_SERVICE_VIEW_DISPLAY_TYPE = "new_service_view_display_type";
    public static final String SHOW_SEARCH_ICON_IN_SERVICE_LIST = "show_search_icon_in_service_list";
    public static final String KEY_CUSTOMER_VIEW_PAYMENT_FORM = "view_payment_form";
    public static final String KEY_CUSTOMER_SHOW_FREE_PARKING = "show_free_parking";
    /**
     * setSharedPreferenceCustomerSetting fills this boolean from isUniversal_login() of the login
     * response, not from a separate field-worker value.
     */
    public static final String Key_CUSTOMER_IS_FIELDWORKER = "IS_CUSTOMER_FIELDWORKER";
    public static final String KEY_CUSTOMER_ADDRESS_LABEL = "address_label";
    public static final String KEY_CUSTOMER_MULTIPLE_BOOKINGS = "multiple_bookings";
    public static final String KEY_CUSTOMER_SECOND_ADDRESS_LABEL = "second_address_label";
    public static final String KEY_CUSTOMER_THIRD_ADDRESS_LABEL = "third_address_label";
    public static final String KEY_CUSTOMER_ENABLE_SECOND_ADDRESS = "isEnable_second_address";
    public static final String KEY_CUSTOMER_ENABLE_THIRD_ADDRESS = "isEnable_third_address";
    public static final String KEY_CUSTOMER_SHOW_CONTRACTOR_NAME = "show_contractor_name";
    /**
     * The minimum cancellation time is stored as a String exactly as the server sends it. Its
     * paired allow flag is a separate boolean, so a reader must check both values.
     */
    public static final String KEY_CUSTOMER_MIN_TIME_REQUIRED_FOR_CANCELATION = "min_time_required_for_cancelation";
    public static final String KEY_CUSTOMER_CANCEL_TEXT_FOR_CUSTOMER = "cancel_text_for_customer";
    public static final String KEY_CUSTOMER_AT_LEAST_ONE_PROPERTY_REQUIRED = "isAt_least_one_property_required";
    public static final String KEY_CUSTOMER_ALLOW_MINIMUM_TIME_REQUIRED_BEFORE_CANCELATION = "allow_minimum_time_required_before_cancelation";
    public static final String KEY_CUSTOMER_IS_SHOW_CUSTOMER_FORMS = "isShow_customer_forms";
    public static final String KEY_CUSTOMER_UPLOAD_TEXT_NOTE = "upload_text_note";
    /**
     * The first-time-offer and promo-code switches are stored as ints (putInt), not booleans.
     * Reading them with getBoolean would throw a ClassCastException.
     */
    public static final String KEY_CUSTOMER_IS_FIRST_TIME_OFFER_ENABLE = "is_first_time_offer_enable";
    public static final String KEY_CUSTOMER_IS_PROMO_CODE_ENABLE = "is_promo_code_enable";
    public static final String KEY_CUSTOMER_INCLUDE_TAX = "include_tax";
    public static final String KEY_CUSTOMER_BUSINESS_TYPE = "business_type";
    /**
     * The secondary contact id is stored as a String, unlike the int customer id in the settings
     * file.
     */
    public static final String KEY_CUSTOMER_SECONDARY_CONTACT_ID = "s_id";
    /**
     * Primary contact keys have no prefix, secondary ones start with "s_" and the second secondary
     * ones with "ss_". All three groups share the customer_contact file, and only the two
     * secondary groups have an id key.
     */
    public static final String KEY_CUSTOMER_PRIMARY_CONTACT_FIRST_NAME = "first_name";
    public static final String KEY_CUSTOMER_PRIMARY_CONTACT_LAST_NAME = "last_name";
    public static final String KEY_CUSTOMER_PRIMARY_CONTACT_EMAIL1 = "p_email1";
    public static final String KEY_CUSTOMER_PRIMARY_CONTACT_EMAIL2 = "p_email2";
    public static final String KEY_CUSTOMER_PRIMARY_CONTACT_EMAIL3 = "p_email3";
    public static final String KEY_CUSTOMER_PRIMARY_CONTACT_PHONE1 = "phone1";
    public static final String KEY_CUSTOMER_PRIMARY_CONTACT_PHONE2 = "phone2";
    public static final String KEY_CUSTOMER_PRIMARY_CONTACT_PHONE3 = "phone3";
    public static final String KEY_CUSTOMER_PRIMARY_CONTACT_MOBILE1 = "mobile1";
    public static final String KEY_CUSTOMER_PRIMARY_CONTACT_MOBILE2 = "mobile2";
    public static final String KEY_CUSTOMER_PRIMARY_CONTACT_MOBILE3 = "mobile3";
    public static final String KEY_CUSTOMER_PRIMARY_CONTACT_PROPERTY_TYPE = "property_type";
    public static final String KEY_CUSTOMER_PRIMARY_CONTACT_PROPERTY_TYPE_ID = "property_type_id";
    public static final String KEY_CUSTOMER_PRIMARY_CONTACT_PERSON_TITLE = "person_title";
    public static final String KEY_CUSTOMER_SECONDARY_CONTACT_FIRST_NAME = "s_first_name";
    public static final String KEY_CUSTOMER_SECONDARY_CONTACT_LAST_NAME = "s_last_name";
    public static final String KEY_CUSTOMER_SECONDARY_CONTACT_EMAIL1 = "s_email1";
    public static final String KEY_CUSTOMER_SECONDARY_CONTACT_EMAIL2 = "s_email2";
    public static final String KEY_CUSTOMER_SECONDARY_CONTACT_EMAIL3 = "s_email3";
    public static final String KEY_CUSTOMER_SECONDARY_CONTACT_PHONE1 = "s_phone1";
    public static final String KEY_CUSTOMER_SECONDARY_CONTACT_PHONE2 = "s_phone2";
    public static final String KEY_CUSTOMER_SECONDARY_CONTACT_PHONE3 = "s_phone3";
    public static final String KEY_CUSTOMER_SECONDARY_CONTACT_MOBILE1 = "s_mobile1";
    public static final String KEY_CUSTOMER_SECONDARY_CONTACT_MOBILE2 = "s_mobile2";
    public static final String KEY_CUSTOMER_SECONDARY_CONTACT_MOBILE3 = "s_mobile3";
    public static final String KEY_CUSTOMER_SECONDARY_CONTACT_PROPERTY_TYPE = "s_property_type";
    public static final String KEY_CUSTOMER_SECONDARY_CONTACT_PROPERTY_TYPE_ID = "s_property_type_id";
    public static final String KEY_CUSTOMER_SECONDARY_CONTACT_PERSON_TITLE = "s_person_title";
    public static final String KEY_CUSTOMER_SECOND_SECONDARY_CONTACT_ID = "ss_id";
    public static final String KEY_CUSTOMER_SECOND_SECONDARY_CONTACT_FIRST_NAME = "ss_first_name";
    public static final String KEY_CUSTOMER_SECOND_SECONDARY_CONTACT_LAST_NAME = "ss_last_name";
    public static final String KEY_CUSTOMER_SECOND_SECONDARY_CONTACT_EMAIL1 = "ss_email1";
    public static final String KEY_CUSTOMER_SECOND_SECONDARY_CONTACT_EMAIL2 = "ss_email2";
    public static final String KEY_CUSTOMER_SECOND_SECONDARY_CONTACT_EMAIL3 = "ss_email3";
    public static final String KEY_CUSTOMER_SECOND_SECONDARY_CONTACT_PHONE1 = "ss_phone1";
    public static final String KEY_CUSTOMER_SECOND_SECONDARY_CONTACT_PHONE2 = "ss_phone2";
    public static final String KEY_CUSTOMER_SECOND_SECONDARY_CONTACT_PHONE3 = "ss_phone3";
    public static final String KEY_CUSTOMER_SECOND_SECONDARY_CONTACT_MOBILE1 = "ss_mobile1";
    public static final String KEY_CUSTOMER_SECOND_SECONDARY_CONTACT_MOBILE2 = "ss_mobile2";
    public static final String KEY_CUSTOMER_SECOND_SECONDARY_CONTACT_MOBILE3 = "ss_mobile3";
    public static final String KEY_CUSTOMER_SECOND_SECONDARY_CONTACT_PROPERTY_TYPE = "ss_property_type";
    public static final String KEY_CUSTOMER_SECOND_SECONDARY_CONTACT_PROPERTY_TYPE_ID = "ss_property_type_id";
    public static final String KEY_CUSTOMER_SECOND_SECONDARY_CONTACT_PERSON_TITLE = "ss_person_title";
    /**
     * This flag lives in the CUSTOMER_SETTING file. clearSharedPreferenceCustomerSettings
     * therefore also resets it, and a later read then gets its default of false.
     */
    public static final String KEY_CUSTOMER_REFRESH_AFTER_PAYMENT = "REFRESH_AFTER_PAYMENT";
    //app on boarding
    public static final String Key_SHOW_CUSTOMER_ON_BOARDING = "show_customer_app_on_boarding";
    public static final String KEY_CUSTOMER_BOOKING_NUM_PREFERENCE = "customer_booking_num";
    public static final String KEY_CUSTOMER_EMAIL_PREFERENCE = "customer_email";

    public static final String KEY_CUSTOMER_TIP_MESSAGE = "tip_message";
    public static final String KEY_CUSTOMER_ALLOW_CUSTOMERS_TIP = "allow_customers_tip";

    /**
     * These two login-mode keys are private. They are written only together by
     * setSharedPreferenceCustomerLogin and read back by the two matching getters.
     */
    private static final String KEY_CUSTOMER_SETTING_LOGIN_AS_ACCOUNT = "LOGIN_AS_ACCOUNT";
    private static final String KEY_CUSTOMER_SETTING_LOGIN_AS_BOOKING = "LOGIN_AS_BOOKING";

    /**
     * The payment keys are used only in the file named by SHARED_PREFERENCE_PAYMENT. The value
     * "access_code" is the same as KEY_CUSTOMER_SETTING_ACCESS_TOKEN, but the two live in
     * different files and do not collide.
     */
    private static final String KEY_PAYMENT_ACCESS_CODE = "access_code";
    private static final String KEY_PAYMENT_CUSTOMER_ACCESS_TOKEN = "customer_access_token";
    private static final String KEY_PAYMENT_BOOKING_ID = "booking_id";
    private static final String KEY_PAYMENT_PAY_AMOUNT = "pay_amount";
    private static final String KEY_PAYMENT_COMMENT = "comment";
    private static final String KEY_PAYMENT_RECEIVED_DATE = "received_date";
    /**
     * The text "customer_id" also backs KEY_CUSTOMER_SETTING_CUSTOMER_ID. Here the value is a
     * String, while the settings and customer address files store an int under the same name, so
     * each file needs its own getter type.
     */
    private static final String KEY_PAYMENT_CUSTOMER_ID = "customer_id";

    private static final String KEY_PREFERENCE_TOOLTIP_ADDRESS = "tooltip_address";

    /**
     * Both history sets are kept in the HISTORY_SEARCH file under separate keys, so writing one
     * list leaves the other unchanged.
     */
    private static final String KEY_PREFERENCE_HISTORY_SEARCH_SET = "history_search_set";

    private static final String KEY_PREFERENCE_MY_BOOKING_HISTORY_SEARCH_SET = "my_booking_history_search_set";

    /**
     * These keys hold copies of the static attachment paths in RequestWrapper and Constants.
     * setSharedPreferenceAttachmentPaths writes them into the CUSTOMER_SETTING file.
     */
    public static final String KEY_CUSTOMER_ATTACHMENTS_PATH = "attachments_path";
    public static final String KEY_CUSTOMER_IMAGE_ATTACHMENT = "image_attachment";
    public static final String KEY_CUSTOMER_COMPANY_IMAGE_ATTACHMENT = "company_image_attachment";
    public static final String KEY_CUSTOMER_AUDIO_ATTACHMENT = "audio_attachment";
    public static final String KEY_CUSTOMER_FILES_ATTACHMENT = "files_attachment";
    public static final String KEY_CUSTOMER_USER_ATTACHMENT = "user_attachment";
    public static final String KEY_CUSTOMER_CUSTOMERS_PIC_ATTACHMENT = "customers_pic_attachment";

    private static final String SHARED_PREFERENCE_TOOLTIP_ADDRESS = "TOOLTIP_ADDRESS";
    /**
     * The customer id is stored as an int in both the CUSTOMER_SETTING and CUSTOMER_ADDRESS files.
     */
    public static final String KEY_CUSTOMER_SETTING_CUSTOMER_ID = "customer_id";
    /**
     * The key name says access token but its stored text is "access_code". Both the login setter
     * and setSharedPreferenceCompanyInfo write it.
     */
    public static final String KEY_CUSTOMER_SETTING_ACCESS_TOKEN = "access_code";
    public static final String KEY_CUSTOMER_SETTING_PUBLIC_API_KEY = "publicAPIKey";
    public static final String KEY_CUSTOMER_SETTING_GOOGLE_MAP_API_KEY = "google_maps_api_key_for_mobile";
    public static final String KEY_CUSTOMER_SETTING_API_LOGIN_KEY = "ApiLoginId";
    public static final String KEY_CUSTOMER_SETTING_PAYMENT_METHODS_MESSAGE = "new_payment_methods_page_message";
    public static final String KEY_CUSTOMER_SETTING_PHONE_1_UPDATED = "phone1updated";
    public static final String KEY_CUSTOMER_SETTING_MOBILE_1_UPDATED = "mobile1updated";
    public static final String KEY_CUSTOMER_SETTING_COMPANY_LOGO = "company_LOGO";
    public static final String KEY_CUSTOMER_SETTING_COMPANY_ID = "company_id";
    public static final String KEY_CUSTOMER_SETTING_COMPANY_LANGUAGE = "company_language";
    public static final String KEY_CUSTOMER_SETTING_COMPANY_NAME = "company_name";
    public static final String KEY_CUSTOMER_SETTING_COMPANY_EMAIL = "company_email";
    public static final String KEY_CUSTOMER_SETTING_COMPANY_PAYMENT_GATEWAY = "payment_gateway";
    public static final String KEY_CUSTOMER_SETTING_COMPANY_GATEWAY_PAYMENT_ID = "gateway_payment_id";
    public static final String KEY_CUSTOMER_SETTING_CURRENCY_SYMBOL = "currency_symbol";
    public static final String KEY_CUSTOMER_SETTING_CURRENCY_ACRONYM = "currency_acronym";
    public static final String KEY_CUSTOMER_SETTING_DATE_FORMAT = "date_format";
    public static final String KEY_CUSTOMER_SETTING_TIME_FORMAT = "time_format";
    public static final String KEY_CUSTOMER_SETTING_TIME_ZONE = "time_zone";
    /**
     * discValue holds the company's first-time offer amount, narrowed from double to float by the
     * login setter or passed as a float by the company settings setters.
     */
    public static final String KEY_CUSTOMER_SETTING_DISC_VALUE = "discValue";
    public static final String KEY_CUSTOMER_SETTING_VAT_NAME = "vat_name";
    public static final String KEY_CUSTOMER_SETTING_VAT_VALUE = "vat_value";
    public static final String KEY_CUSTOMER_SETTING_EMAIL = "email";
    public static final String KEY_CUSTOMER_SETTING_USER_TWILIO_ACCOUNT = "use_twilio_account";
    public static final String KEY_CUSTOMER_SETTING_AVATAR = "avatar";
    public static final String KEY_CUSTOMER_SETTING_FIRST_TIME_OFFER = "FirstTimeOffer";
    public static final String KEY_CUSTOMER_SETTING_BOOKING_COUNT = "booking_count";
    /**
     * The location interval and its unit are both kept as Strings. The shown setters do not parse
     * them into a number.
     */
    public static final String KEY_CUSTOMER_SEND_FIELDWORKER_LOCATION_EVERY = "send_fieldworker_location_every";
    public static final String KEY_CUSTOMER_SEND_FIELDWORKER_LOCATION_TIME_UNIT = "send_fieldworker_location_time_unit";

    /**
     * The customer's own address keys are used only in the CUSTOMER_ADDRESS file. Several of their
     * texts equal the CURRENT_PLACE keys, for example "current_address_postcode", but the files
     * are separate and do not clash.
     */
    public static final String KEY_CUSTOMER_SETTING_ADDRESS_UNIT_LOT_NUMBER = "current_address_unit_lot_number";
    public static final String KEY_CUSTOMER_SETTING_ADDRESS_STREET_NAME = "current_address_street_name";
    public static final String KEY_CUSTOMER_SETTING_ADDRESS_STREET_NO = "current_address_street_no";
    public static final String KEY_CUSTOMER_SETTING_ADDRESS_POSTCODE = "current_address_postcode";
    public static final String KEY_CUSTOMER_SETTING_ADDRESS_SUBURB = "current_address_suburb";
    public static final String KEY_CUSTOMER_SETTING_ADDRESS_STATE = "current_address_state";
    public static final String KEY_CUSTOMER_SETTING_ADDRESS_COUNTRY = "current_address_country";
    public static final String KEY_CUSTOMER_SETTING_ADDRESS_COUNTRY_CODE = "current_address_country_code";
    public static final String KEY_CUSTOMER_SETTING_ADDRESS_CITY = "current_address_city";
    public static final String KEY_CUSTOMER_SETTING_ADDRESS_CITY_ID = "current_address_city_id";

    /**
     * CURRENT_PLACE, WORK_PLACE and HOME_PLACE each hold one place with the same shape: the
     * autocomplete text, address parts as Strings, an int city id, and latitude and longitude as
     * Strings.
     */
    public static final String SHARED_PREFERENCE_CURRENT_PLACE = "CURRENT_PLACE";
    public static final String KEY_PREFERENCE_CURRENT_ADDRESS = "current_address";
    public static final String KEY_PREFERENCE_CURRENT_ADDRESS_LAT = "current_address_lat";
    public static final String KEY_PREFERENCE_CURRENT_ADDRESS_LON = "current_address_lon";
    public static final String KEY_PREFERENCE_CURRENT_POSTCODE = "current_address_postcode";
    public static final String KEY_PREFERENCE_CURRENT_ADDRESS_STATE = "current_address_state";
    public static final String KEY_PREFERENCE_CURRENT_ADDRESS_STREET_NAME = "current_address_street_name";
    public static final String KEY_PREFERENCE_CURRENT_ADDRESS_STREET_NO = "current_address_street_no";
    public static final String KEY_PREFERENCE_CURRENT_ADDRESS_SUBURB = "current_address_suburb";
    public static final String KEY_PREFERENCE_CURRENT_ADDRESS_COUNTRY_NAME = "current_address_country_name";
    public static final String KEY_PREFERENCE_CURRENT_ADDRESS_COUNTRY_CODE = "current_address_country_code";
    public static final String KEY_PREFERENCE_CURRENT_ADDRESS_CITY_NAME = "current_address_city_name";
    public static final String KEY_PREFERENCE_CURRENT_ADDRESS_CITY_ID = "current_address_city_id";

    /**
     * The work place group mirrors the current place group, with a "work_address" prefix and its
     * own file.
     */
    public static final String SHARED_PREFERENCE_WORK_PLACE = "WORK_PLACE";
    public static final String KEY_PREFERENCE_WORK_ADDRESS = "work_address";
    public static final String KEY_PREFERENCE_CURRENT_WORK_ADDRESS_LAT = "work_address_lat";
    public static final String KEY_PREFERENCE_CURRENT_WORK_ADDRESS_LON = "work_address_lon";
    public static final String KEY_PREFERENCE_CURRENT_WORK_ADDRESS_POSTCODE = "work_address_postcode";
    public static final String KEY_PREFERENCE_CURRENT_WORK_ADDRESS_STATE = "work_address_state";
    public static final String KEY_PREFERENCE_CURRENT_WORK_ADDRESS_STREET_NAME = "work_address_street_name";
    public static final String KEY_PREFERENCE_CURRENT_WORK_ADDRESS_STREET_NO = "work_address_street_no";
    public static final String KEY_PREFERENCE_CURRENT_WORK_ADDRESS_SUBURB = "work_address_suburb";
    public static final String KEY_PREFERENCE_CURRENT_WORK_ADDRESS_COUNTRY_NAME = "work_address_country_name";
    public static final String KEY_PREFERENCE_CURRENT_WORK_ADDRESS_COUNTRY_CODE = "work_address_country_code";
    public static final String KEY_PREFERENCE_CURRENT_WORK_ADDRESS_CITY_NAME = "work_address_city_name";
    public static final String KEY_PREFERENCE_CURRENT_WORK_ADDRESS_CITY_ID = "work_address_city_id";

    /**
     * The home place group mirrors the current place group, with a "home_address" prefix and its
     * own file.
     */
    public static final String SHARED_PREFERENCE_HOME_PLACE = "HOME_PLACE";
    public static final String KEY_PREFERENCE_HOME_ADDRESS = "home_address";
    public static final String KEY_PREFERENCE_CURRENT_HOME_ADDRESS_LAT = "home_address_lat";
    public static final String KEY_PREFERENCE_CURRENT_HOME_ADDRESS_LON = "home_address_lon";
    public static final String KEY_PREFERENCE_CURRENT_HOME_ADDRESS_POSTCODE = "home_address_postcode";
    public static final String KEY_PREFERENCE_CURRENT_HOME_ADDRESS_STATE = "home_address_state";
    public static final String KEY_PREFERENCE_CURRENT_HOME_ADDRESS_STREET_NAME = "home_address_street_name";
    public static final String KEY_PREFERENCE_CURRENT_HOME_ADDRESS_STREET_NO = "home_address_street_no";
    public static final String KEY_PREFERENCE_CURRENT_HOME_ADDRESS_SUBURB = "home_address_suburb";
    public static final String KEY_PREFERENCE_CURRENT_HOME_ADDRESS_COUNTRY_NAME = "home_address_country_name";
    public static final String KEY_PREFERENCE_CURRENT_HOME_ADDRESS_COUNTRY_CODE = "home_address_country_code";
    public static final String KEY_PREFERENCE_CURRENT_HOME_ADDRESS_CITY_NAME = "home_address_city_name";
    public static final String KEY_PREFERENCE_CURRENT_HOME_ADDRESS_CITY_ID = "home_address_city_id";

    /**
     * The history file name is private, so only the history setters and getters here touch it.
     */
    private static final String SHARED_PREFERENCE_HISTORY_SEARCH = "HISTORY_SEARCH";
    public static final String SHARED_PREFERENCE_PAYMENT = "EWAY_PAYMENT";
    /**
     * CUSTOMER_SETTING is the file shared by most setters. A later write to the same key replaces
     * the earlier value whichever method made it, so the last setter called wins for keys such as
     * currency symbol, time zone or include_tax.
     */
    public static final String SHARED_PREFERENCE_CUSTOMER_SETTING = "CUSTOMER_SETTING";
    public static final String SHARED_PREFERENCE_CUSTOMER_ADDRESS = "CUSTOMER_ADDRESS";
    public static final String SHARED_PREFERENCE_CUSTOMER_CONTACT = "customer_contact";
    /**
     * The promo code file holds two entries: the code text and its validity flag. The promo
     * methods below change them together.
     */
    public static final String SHARED_PREFERENCE_PROMO_CODE = "PROMO_CODE";
    public static final String KEY_PROMO_CODE = "promo_code";
    public static final String KEY_PROMO_CODE_IS_VALID = "is_valid";

    public static final String SHARED_PREFERENCE_CUSTOMER_ON_BOARDING = "customer_app_on_boarding";
    public static final String SHARED_PREFERENCE_CUSTOMER_LOGIN_BY_BOOKING = "customer_login_by_booking";

    /**
     * Saves whether the address tooltip should be shown. The getter returns false until this has
     * been called once.
     */
    public static void setSharedPreferenceTooltipAddress(Context context, boolean displayTooltip) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_TOOLTIP_ADDRESS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_PREFERENCE_TOOLTIP_ADDRESS, displayTooltip);
        editor.apply();
    }

    public static boolean getSharedPreferenceTooltipAddress(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCE_TOOLTIP_ADDRESS, Context.MODE_PRIVATE);
        // A missing key gives false, so a fresh install or a cleared file hides the tooltip.
        boolean displayTooltip = prefs.getBoolean(KEY_PREFERENCE_TOOLTIP_ADDRESS, false);
        return displayTooltip;
    }

    /**
     * Writes the whole home place in one Editor, so each call replaces every field of the group.
     * Because Editor.putString with a null value removes that key, a null argument deletes the
     * field and does not store an empty one.
     */
    public static void setSharedPreferenceHomeAddress(Context context,
                                                      String addressAutoComplete, String postcode,
                                                      String addressState, String addressStreetName,
                                                      String addressStreetNo, String suburb,
                                                      String addressCountry, String countryCode,
                                                      int cityId,
                                                      String cityName,
                                                      String lat,
                                                      String lon) {
        // HOME_PLACE is separate from the current and work place files, so clearing one place
        // never touches the others.
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_HOME_PLACE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_PREFERENCE_HOME_ADDRESS, addressAutoComplete);
        editor.putString(KEY_PREFERENCE_CURRENT_HOME_ADDRESS_STATE, addressState);
        editor.putString(KEY_PREFERENCE_CURRENT_HOME_ADDRESS_STREET_NAME, addressStreetName);
        editor.putString(KEY_PREFERENCE_CURRENT_HOME_ADDRESS_STREET_NO, addressStreetNo);
        editor.putString(KEY_PREFERENCE_CURRENT_HOME_ADDRESS_SUBURB, suburb);
        editor.putString(KEY_PREFERENCE_CURRENT_HOME_ADDRESS_COUNTRY_NAME, addressCountry);
        editor.putString(KEY_PREFERENCE_CURRENT_HOME_ADDRESS_COUNTRY_CODE, countryCode);
        editor.putInt(KEY_PREFERENCE_CURRENT_HOME_ADDRESS_CITY_ID, cityId);
        editor.putString(KEY_PREFERENCE_CURRENT_HOME_ADDRESS_CITY_NAME, cityName);
        editor.putString(KEY_PREFERENCE_CURRENT_HOME_ADDRESS_POSTCODE, postcode);
        editor.putString(KEY_PREFERENCE_CURRENT_HOME_ADDRESS_LAT, lat);
        editor.putString(KEY_PREFERENCE_CURRENT_HOME_ADDRESS_LON, lon);
        editor.apply();
    }

    //history set:
    public static void setSharedPreferenceHistorySearch(Context context, List<StringSuggestion> strings) {
        // Only each suggestion's body text is saved, and the set drops repeats. For example,
        // bodies "tap", "tap", "sink" are saved as two entries and their order is lost. The new
        // set replaces the earlier one whole, and an empty list saves an empty set.
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_HISTORY_SEARCH, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Set<String> hash_Set_History_search_Static = new HashSet<>();
        for (StringSuggestion ss : strings) {
            hash_Set_History_search_Static.add(ss.getBody());
        }
        editor.putStringSet(KEY_PREFERENCE_HISTORY_SEARCH_SET, hash_Set_History_search_Static);
        editor.apply();
    }

    /**
     * Same process as the general history, but saved under the my-booking key in the same file, so
     * the two histories stay independent.
     */
    public static void setSharedPreferenceMyBookingHistorySearch(Context context, List<StringSuggestion> strings) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_HISTORY_SEARCH, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Set<String> hash_Set_History_search_Static = new HashSet<>();
        for (StringSuggestion ss : strings) {
            hash_Set_History_search_Static.add(ss.getBody());
        }
        editor.putStringSet(KEY_PREFERENCE_MY_BOOKING_HISTORY_SEARCH_SET, hash_Set_History_search_Static);
        editor.apply();
    }


    /**
     * Builds a fresh list from the saved set, or from an empty default when nothing has been
     * saved, so the caller never gets null. The order follows the set's iteration order, not the
     * order in which the entries were saved.
     */
    public static List<StringSuggestion> getSharedPreferenceHistorySearch(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_HISTORY_SEARCH, Context.MODE_PRIVATE);
        Set<String> search = sharedPreferences.getStringSet(KEY_PREFERENCE_HISTORY_SEARCH_SET, new HashSet<String>());
        List<StringSuggestion> temp = new ArrayList<>();
        for (String s : search) {
            temp.add(new StringSuggestion(s));
        }
        return temp;
    }

    /**
     * Reads the my-booking history the same way, through its own key. An empty list means no
     * history has been saved or the file has been cleared.
     */
    public static List<StringSuggestion> getSharedPreferenceMyBookingHistorySearch(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_HISTORY_SEARCH, Context.MODE_PRIVATE);
        Set<String> search = sharedPreferences.getStringSet(KEY_PREFERENCE_MY_BOOKING_HISTORY_SEARCH_SET, new HashSet<String>());
        List<StringSuggestion> temp = new ArrayList<>();
        for (String s : search) {
            temp.add(new StringSuggestion(s));
        }
        return temp;
    }

    /**
     * Saves the work place with the same field layout as the home place, but in WORK_PLACE. Null
     * strings remove their keys, and the int city id is always written.
     */
    public static void setSharedPreferenceWorkAddress(Context context,
                                                      String addressAutoComplete, String postcode,
                                                      String addressState, String addressStreetName,
                                                      String addressStreetNo, String suburb,
                                                      String addressCountry, String countryCode,
                                                      int cityId,
                                                      String cityName,
                                                      String lat,
                                                      String lon) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_WORK_PLACE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_PREFERENCE_WORK_ADDRESS, addressAutoComplete);
        editor.putString(KEY_PREFERENCE_CURRENT_WORK_ADDRESS_STATE, addressState);
        editor.putString(KEY_PREFERENCE_CURRENT_WORK_ADDRESS_STREET_NAME, addressStreetName);
        editor.putString(KEY_PREFERENCE_CURRENT_WORK_ADDRESS_STREET_NO, addressStreetNo);
        editor.putString(KEY_PREFERENCE_CURRENT_WORK_ADDRESS_SUBURB, suburb);
        editor.putString(KEY_PREFERENCE_CURRENT_WORK_ADDRESS_COUNTRY_NAME, addressCountry);
        editor.putString(KEY_PREFERENCE_CURRENT_WORK_ADDRESS_COUNTRY_CODE, countryCode);
        editor.putInt(KEY_PREFERENCE_CURRENT_WORK_ADDRESS_CITY_ID, cityId);
        editor.putString(KEY_PREFERENCE_CURRENT_WORK_ADDRESS_CITY_NAME, cityName);
        editor.putString(KEY_PREFERENCE_CURRENT_WORK_ADDRESS_LAT, lat);
        editor.putString(KEY_PREFERENCE_CURRENT_WORK_ADDRESS_LON, lon);
        editor.putString(KEY_PREFERENCE_CURRENT_WORK_ADDRESS_POSTCODE, postcode);
        editor.apply();
    }

    /**
     * Saves the current place in CURRENT_PLACE. Its postcode goes through
     * KEY_PREFERENCE_CURRENT_POSTCODE, the one key in this group that does not follow the
     * CURRENT_ADDRESS naming.
     */
    public static void setSharedPreferenceCurrentAddress(Context context,
                                                         String addressAutoComplete, String postcode,
                                                         String addressState, String addressStreetName,
                                                         String addressStreetNo, String suburb,
                                                         String addressCountry, String countryCode,
                                                         int cityId,
                                                         String cityName,
                                                         String lat,
                                                         String lon) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CURRENT_PLACE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_PREFERENCE_CURRENT_ADDRESS, addressAutoComplete);
        editor.putString(KEY_PREFERENCE_CURRENT_ADDRESS_STATE, addressState);
        editor.putString(KEY_PREFERENCE_CURRENT_ADDRESS_STREET_NAME, addressStreetName);
        editor.putString(KEY_PREFERENCE_CURRENT_ADDRESS_STREET_NO, addressStreetNo);
        editor.putString(KEY_PREFERENCE_CURRENT_ADDRESS_SUBURB, suburb);
        editor.putString(KEY_PREFERENCE_CURRENT_ADDRESS_COUNTRY_NAME, addressCountry);
        editor.putString(KEY_PREFERENCE_CURRENT_ADDRESS_COUNTRY_CODE, countryCode);
        editor.putInt(KEY_PREFERENCE_CURRENT_ADDRESS_CITY_ID, cityId);
        editor.putString(KEY_PREFERENCE_CURRENT_ADDRESS_CITY_NAME, cityName);
        editor.putString(KEY_PREFERENCE_CURRENT_ADDRESS_LAT, lat);
        editor.putString(KEY_PREFERENCE_CURRENT_ADDRESS_LON, lon);
        editor.putString(KEY_PREFERENCE_CURRENT_POSTCODE, postcode);
        editor.apply();
    }


    /**
     * Empties the whole CURRENT_PLACE file, including latitude and longitude. Reads afterwards get
     * each getter's default value.
     */
    public static void clearSharedPreferenceCurrentAddress(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CURRENT_PLACE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Empties HOME_PLACE only. The current and work places are kept.
     */
    public static void clearSharedPreferenceHomeAddress(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_HOME_PLACE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Empties WORK_PLACE only. The current and home places are kept.
     */
    public static void clearSharedPreferenceWorkAddress(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_WORK_PLACE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Saves one pending payment record. access_token goes under the "access_code" key, booking_id
     * is the only int, and customerId is kept as a String. Each call overwrites the previous
     * record field by field.
     */
    public static void setSharedPreferencePaymentCustomer(Context context, String access_token, int booking_id, String pay_amount, String comment, String received_date, String customerId, String customer_access_token) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_PAYMENT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_PAYMENT_ACCESS_CODE, access_token);
        editor.putInt(KEY_PAYMENT_BOOKING_ID, booking_id);
        editor.putString(KEY_PAYMENT_PAY_AMOUNT, pay_amount);
        editor.putString(KEY_PAYMENT_COMMENT, comment);
        editor.putString(KEY_PAYMENT_RECEIVED_DATE, received_date);
        editor.putString(KEY_PAYMENT_CUSTOMER_ID, customerId);
        editor.putString(KEY_PAYMENT_CUSTOMER_ACCESS_TOKEN, customer_access_token);
        editor.apply();
    }

    /**
     * Removes every payment key at once, so no part of an old payment remains.
     */
    public static void clearSharedPreferencePayment(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_PAYMENT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Saves the refresh-after-payment flag in the settings file, not in the payment file.
     */
    public static void setSharedPreferenceRefreshAfterPayment(Context context, boolean refresh) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_CUSTOMER_REFRESH_AFTER_PAYMENT, refresh);
        editor.apply();
    }

    public static boolean getSharedPreferenceRefreshAfterPayment(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_SETTING, Context.MODE_PRIVATE);
        // A missing flag reads as false, including after the settings file has been cleared.
        boolean refresh = prefs.getBoolean(KEY_CUSTOMER_REFRESH_AFTER_PAYMENT, false);
        return refresh;
    }

    /**
     * Copies the login response into the settings file, then updates the static attachment paths
     * and saves them. There is no try block, so a null currency, company or date-time object
     * throws to the caller before apply(). None of this editor's values are then saved, and the
     * statics are left unchanged.
     */
    public static void setSharedPreferenceCustomerSetting(Context context
            , CustomerLoginResponse.loginResultObject customerLoginResponse
    ) {

        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_CUSTOMER_SETTING_CUSTOMER_ID, customerLoginResponse.getCustomer_id());
        editor.putInt(KEY_CUSTOMER_SETTING_BOOKING_COUNT, customerLoginResponse.getBooking_count());
        editor.putString(KEY_CUSTOMER_SETTING_ACCESS_TOKEN, customerLoginResponse.getAccess_token());
        editor.putString(KEY_CUSTOMER_SETTING_PUBLIC_API_KEY, customerLoginResponse.getPublicAPIKey());
        editor.putString(KEY_CUSTOMER_SETTING_GOOGLE_MAP_API_KEY, customerLoginResponse.getGoogle_maps_api_key_for_mobile());
        editor.putString(KEY_CUSTOMER_SETTING_API_LOGIN_KEY, customerLoginResponse.getApiLoginId());
        // A symbol that is null or only spaces is replaced by the acronym. For example, symbol " "
        // with acronym "AUD" stores "AUD" as the symbol. If the acronym is null too,
        // putString(null) removes the symbol key.
        if (customerLoginResponse.getCurrency().getCurrency_symbol() != null
                && !customerLoginResponse.getCurrency().getCurrency_symbol().trim().equalsIgnoreCase(""))
            editor.putString(KEY_CUSTOMER_SETTING_CURRENCY_SYMBOL, customerLoginResponse.getCurrency().getCurrency_symbol());
        else
            editor.putString(KEY_CUSTOMER_SETTING_CURRENCY_SYMBOL, customerLoginResponse.getCurrency().getCurrency_acronym());
        // The acronym is written only when it is non-blank. Otherwise any acronym saved by an
        // earlier login or company setter stays in place.
        if (customerLoginResponse.getCurrency().getCurrency_acronym() != null
                && !customerLoginResponse.getCurrency().getCurrency_acronym().trim().equalsIgnoreCase(""))
            editor.putString(KEY_CUSTOMER_SETTING_CURRENCY_ACRONYM, customerLoginResponse.getCurrency().getCurrency_acronym());

        editor.putString(KEY_CUSTOMER_SETTING_DATE_FORMAT, customerLoginResponse.getDateTime_format().getDate_format());
        editor.putString(KEY_CUSTOMER_SETTING_TIME_FORMAT, customerLoginResponse.getDateTime_format().getTime_format());
        editor.putString(KEY_CUSTOMER_SETTING_VAT_NAME, customerLoginResponse.getVatName());
        // VAT value and first-time offer come in as doubles and are narrowed to float, because
        // SharedPreferences has no double type. Values read back may therefore differ slightly in
        // their last digits.
        editor.putFloat(KEY_CUSTOMER_SETTING_VAT_VALUE, (float) customerLoginResponse.getVatValue());
        editor.putString(KEY_CUSTOMER_SETTING_MOBILE_1_UPDATED, customerLoginResponse.getCompany().getMobile1updated());
        editor.putString(KEY_CUSTOMER_SETTING_PHONE_1_UPDATED, customerLoginResponse.getCompany().getPhone1updated());
        editor.putString(KEY_CUSTOMER_SETTING_COMPANY_LOGO, customerLoginResponse.getCompany().getCompany_logo());
        editor.putString(KEY_CUSTOMER_SETTING_COMPANY_NAME, customerLoginResponse.getCompany().getCompany_name());
        editor.putInt(KEY_CUSTOMER_SETTING_COMPANY_ID, customerLoginResponse.getCompany().getCompany_id());
        editor.putFloat(KEY_CUSTOMER_SETTING_DISC_VALUE, (float) customerLoginResponse.getCompany().getFirst_time_offer());
        editor.putString(KEY_CUSTOMER_SETTING_COMPANY_EMAIL, customerLoginResponse.getCompany().getCompany_complaints_email());
        editor.putString(KEY_CUSTOMER_SETTING_COMPANY_PAYMENT_GATEWAY, customerLoginResponse.getCompany().getPayment_gateway());
        editor.putInt(KEY_CUSTOMER_SETTING_COMPANY_GATEWAY_PAYMENT_ID, customerLoginResponse.getCompany().getGateway_payment_id());
        editor.putBoolean(KEY_CUSTOMER_SETTING_USER_TWILIO_ACCOUNT, false);//twilio account
        // The user's own time zone is preferred. An empty or null value falls back to the time
        // zone in the date-time format object. Unlike the currency check, this one does not trim,
        // so a value made only of spaces is kept as it is.
        if (customerLoginResponse.getUser_timezone() != null && !customerLoginResponse.getUser_timezone().equalsIgnoreCase(""))
            editor.putString(KEY_CUSTOMER_SETTING_TIME_ZONE, customerLoginResponse.getUser_timezone());
        else
            editor.putString(KEY_CUSTOMER_SETTING_TIME_ZONE, customerLoginResponse.getDateTime_format().getTime_zone());

        editor.putString(KEY_CUSTOMER_SETTING_COMPANY_LANGUAGE, Constants.DEFAULT_LANGUAGE);
        editor.putString(KEY_CUSTOMER_SETTING_COMPANY_LANGUAGE, LocaleManager.getLanguagePref(context));
        editor.putInt(KEY_CUSTOMER_IS_FIRST_TIME_OFFER_ENABLE, customerLoginResponse.getIsFirstTimeOfferEnable());
        editor.putInt(KEY_CUSTOMER_IS_PROMO_CODE_ENABLE, customerLoginResponse.getIsPromoCodeEnable());
        editor.putBoolean(KEY_CUSTOMER_INCLUDE_TAX, customerLoginResponse.getCompany().isInclude_tax());
        editor.putBoolean(Key_CUSTOMER_IS_FIELDWORKER, customerLoginResponse.isUniversal_login());
        editor.putString(KEY_CUSTOMER_BUSINESS_TYPE, customerLoginResponse.getCompany().getBusiness_type());
        editor.putString(KEY_CUSTOMER_SEND_FIELDWORKER_LOCATION_EVERY, customerLoginResponse.getSend_fieldworker_location_every());
        editor.putString(KEY_CUSTOMER_SEND_FIELDWORKER_LOCATION_TIME_UNIT, customerLoginResponse.getSend_fieldworker_location_time_unit());
        editor.putBoolean(KEY_CUSTOMER_SHOW_CONTRACTOR_NAME, customerLoginResponse.isShow_contractor_name());
        editor.putBoolean(KEY_CUSTOMER_AT_LEAST_ONE_PROPERTY_REQUIRED, customerLoginResponse.isAt_least_one_property_required());
        // time requirement for cancelation
        editor.putBoolean(KEY_CUSTOMER_ALLOW_MINIMUM_TIME_REQUIRED_BEFORE_CANCELATION, customerLoginResponse.isAllow_minimum_time_required_before_cancelation());
        // The cancellation settings from the login response overwrite those written by the longer
        // setSharedPreferenceCompanySetting overload, because both use the same keys.
        editor.putString(KEY_CUSTOMER_MIN_TIME_REQUIRED_FOR_CANCELATION, customerLoginResponse.getMin_time_required_for_cancelation());
        editor.putString(KEY_CUSTOMER_CANCEL_TEXT_FOR_CUSTOMER, customerLoginResponse.getCancel_text_for_customer());
        editor.putBoolean(KEY_CUSTOMER_ALLOW_CUSTOMERS_TIP, customerLoginResponse.isAllow_customers_tip());
        editor.putString(KEY_CUSTOMER_TIP_MESSAGE, customerLoginResponse.getTip_message());
        // apply() here commits every setting above before the attachment statics change, so the
        // saved settings do not depend on the path updates that follow.
        editor.apply();
        // Each static path is replaced only when the response has a non-empty value. An empty
        // value leaves the path from an earlier login, or its initial value, in place.
        if (customerLoginResponse.getAttachments_path() != null && !customerLoginResponse.getAttachments_path().equalsIgnoreCase(""))
            RequestWrapper.FILES_SERVER_PATH = customerLoginResponse.getAttachments_path();
        if (customerLoginResponse.getAttachments_path() != null && !customerLoginResponse.getAttachments_path().equalsIgnoreCase(""))
            RequestWrapper.FILES_SERVER_PATH = customerLoginResponse.getAttachments_path();
        if (customerLoginResponse.getImage_attachment() != null && !customerLoginResponse.getImage_attachment().equalsIgnoreCase(""))
            Constants.IMAGE_ATTACHMENT = customerLoginResponse.getImage_attachment();
        if (customerLoginResponse.getCompany_image_attachment() != null && !customerLoginResponse.getCompany_image_attachment().equalsIgnoreCase(""))
            Constants.COMPANY_IMAGE_ATTACHMENT = customerLoginResponse.getCompany_image_attachment();
        if (customerLoginResponse.getAudio_attachment() != null && !customerLoginResponse.getAudio_attachment().equalsIgnoreCase(""))
            Constants.AUDIO_ATTACHMENT = customerLoginResponse.getAudio_attachment();
        if (customerLoginResponse.getFiles_attachment() != null && !customerLoginResponse.getFiles_attachment().equalsIgnoreCase(""))
            Constants.FILES_ATTACHMENT = customerLoginResponse.getFiles_attachment();
        if (customerLoginResponse.getUser_attachment() != null && !customerLoginResponse.getUser_attachment().equalsIgnoreCase(""))
            Constants.USER_ATTACHMENT = customerLoginResponse.getUser_attachment();
        if (customerLoginResponse.getCustomers_pic_attachment() != null && !customerLoginResponse.getCustomers_pic_attachment().equalsIgnoreCase(""))
            Constants.CUSTOMERS_PIC_ATTACHMENT = customerLoginResponse.getCustomers_pic_attachment();
        // This must come after the static assignments, because setSharedPreferenceAttachmentPaths
        // saves whatever the statics hold at that moment.
        setSharedPreferenceAttachmentPaths(context);

    }

    /**
     * Updates only the int customer id in the settings file and leaves the other login values as
     * they are.
     */
    public static void setSharedPreferenceCustomerId(Context context, int customer_id) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_CUSTOMER_SETTING_CUSTOMER_ID, customer_id);
        editor.apply();
    }

    public static int getSharedPreferenceCustomerCompanyId(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_SETTING, Context.MODE_PRIVATE);
        // Returns 0 when no company id has been saved, for example before login or after the
        // settings are cleared.
        int company_id = sharedPreferences.getInt(KEY_CUSTOMER_SETTING_COMPANY_ID, 0);
        return company_id;
    }

    public static String getSharedPreferenceCustomerCompanyName(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_SETTING, Context.MODE_PRIVATE);
        // Returns an empty string when no company name has been saved.
        return sharedPreferences.getString(KEY_CUSTOMER_SETTING_COMPANY_NAME, "");
    }

    /**
     * The longer company settings overload. Besides currency, VAT, payment and date-time values,
     * it also writes the field-worker location, contractor name, cancellation and tip settings.
     */
    public static void setSharedPreferenceCompanySetting(Context context
            , String currency_symbol
            , String currency_acronym
            , String vat_name
            , float vat_value
            , float discValue
            , String public_api_key
            , String apiLoginId
            , String payment_gateway
            , int gateway_payment_id
            , String date_format
            , String time_format
            , String time_zone
            , int is_first_time_offer_enable
            , int is_promo_code_enable
            , String google_maps_api_key_for_mobile
            , String send_fieldworker_location_every
            , String send_fieldworker_location_time_unit
            , boolean show_contractor_name
            , boolean allow_minimum_time_required_before_cancelation
            , String min_time_required_for_cancelation
            , String cancel_text_for_customer
            , boolean allow_customers_tip
            , String tip_message
    ) {
        // Any exception is printed and dropped. Since apply() is the last step, a failure before
        // it means nothing from this call is saved, and the caller is not told.
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_SETTING, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_CUSTOMER_SETTING_PUBLIC_API_KEY, public_api_key);
            editor.putString(KEY_CUSTOMER_SETTING_GOOGLE_MAP_API_KEY, google_maps_api_key_for_mobile);
            editor.putString(KEY_CUSTOMER_SETTING_API_LOGIN_KEY, apiLoginId);
            editor.putString(KEY_CUSTOMER_SETTING_COMPANY_PAYMENT_GATEWAY, payment_gateway);
            editor.putInt(KEY_CUSTOMER_SETTING_COMPANY_GATEWAY_PAYMENT_ID, gateway_payment_id);
            // Uses the same currency fallback as the login setter: a blank symbol is replaced by
            // the acronym, and the acronym key is written only when the acronym is non-blank.
            if (currency_symbol != null && !currency_symbol.trim().equalsIgnoreCase(""))
                editor.putString(KEY_CUSTOMER_SETTING_CURRENCY_SYMBOL, currency_symbol);
            else
                editor.putString(KEY_CUSTOMER_SETTING_CURRENCY_SYMBOL, currency_acronym);
            if (currency_acronym != null && !currency_acronym.trim().equalsIgnoreCase(""))
                editor.putString(KEY_CUSTOMER_SETTING_CURRENCY_ACRONYM, currency_acronym);
            editor.putString(KEY_CUSTOMER_SETTING_DATE_FORMAT, date_format);
            editor.putString(KEY_CUSTOMER_SETTING_TIME_FORMAT, time_format);
            // The time zone is saved exactly as passed, with no fallback. A null argument removes
            // the saved time zone.
            editor.putString(KEY_CUSTOMER_SETTING_TIME_ZONE, time_zone);
            editor.putString(KEY_CUSTOMER_SETTING_VAT_NAME, vat_name);
            editor.putFloat(KEY_CUSTOMER_SETTING_VAT_VALUE, vat_value);
            editor.putFloat(KEY_CUSTOMER_SETTING_DISC_VALUE, discValue);
            editor.putInt(KEY_CUSTOMER_IS_FIRST_TIME_OFFER_ENABLE, is_first_time_offer_enable);
            editor.putInt(KEY_CUSTOMER_IS_PROMO_CODE_ENABLE, is_promo_code_enable);
            editor.putString(KEY_CUSTOMER_SEND_FIELDWORKER_LOCATION_EVERY,send_fieldworker_location_every);
            editor.putString(KEY_CUSTOMER_SEND_FIELDWORKER_LOCATION_TIME_UNIT,send_fieldworker_location_time_unit);

            editor.putBoolean(KEY_CUSTOMER_SHOW_CONTRACTOR_NAME, show_contractor_name);
            editor.putBoolean(KEY_CUSTOMER_ALLOW_MINIMUM_TIME_REQUIRED_BEFORE_CANCELATION,allow_minimum_time_required_before_cancelation);
            editor.putString(KEY_CUSTOMER_MIN_TIME_REQUIRED_FOR_CANCELATION,min_time_required_for_cancelation);
            editor.putString(KEY_CUSTOMER_CANCEL_TEXT_FOR_CUSTOMER,cancel_text_for_customer);
            editor.putBoolean(KEY_CUSTOMER_ALLOW_CUSTOMERS_TIP,allow_customers_tip);
            editor.putString(KEY_CUSTOMER_TIP_MESSAGE,tip_message);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The shorter overload also saves the payment-methods page message. Its two int flags come in
     * the opposite order from the longer overload (promo code first, then first-time offer), so
     * positional arguments must follow this signature.
     */
    public static void setSharedPreferenceCompanySetting(Context context
            , String currency_symbol
            , String currency_acronym
            , String vat_name
            , float vat_value
            , float discValue
            , String public_api_key
            , String apiLoginId
            , String payment_gateway
            , int gateway_payment_id
            , String date_format
            , String time_format
            , String time_zone
            , String new_payment_methods_page_message
            , int is_promo_code_enable
            , int is_first_time_offer_enable
            , String google_maps_api_key_for_mobile
    ) {
        // As in the longer overload, any exception is printed and dropped, and nothing is saved
        // unless apply() is reached.
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_SETTING, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_CUSTOMER_SETTING_PUBLIC_API_KEY, public_api_key);
            editor.putString(KEY_CUSTOMER_SETTING_GOOGLE_MAP_API_KEY, google_maps_api_key_for_mobile);
            editor.putString(KEY_CUSTOMER_SETTING_API_LOGIN_KEY, apiLoginId);
            editor.putString(KEY_CUSTOMER_SETTING_COMPANY_PAYMENT_GATEWAY, payment_gateway);
            editor.putInt(KEY_CUSTOMER_SETTING_COMPANY_GATEWAY_PAYMENT_ID, gateway_payment_id);
            if (currency_symbol != null && !currency_symbol.trim().equalsIgnoreCase(""))
                editor.putString(KEY_CUSTOMER_SETTING_CURRENCY_SYMBOL, currency_symbol);
            else
                editor.putString(KEY_CUSTOMER_SETTING_CURRENCY_SYMBOL, currency_acronym);
            // The acronym key is left untouched when the given acronym is blank.
            if (currency_acronym != null && !currency_acronym.trim().equalsIgnoreCase(""))
                editor.putString(KEY_CUSTOMER_SETTING_CURRENCY_ACRONYM, currency_acronym);
            editor.putString(KEY_CUSTOMER_SETTING_DATE_FORMAT, date_format);
            editor.putString(KEY_CUSTOMER_SETTING_TIME_FORMAT, time_format);
            editor.putString(KEY_CUSTOMER_SETTING_TIME_ZONE, time_zone);
            editor.putString(KEY_CUSTOMER_SETTING_VAT_NAME, vat_name);
            editor.putFloat(KEY_CUSTOMER_SETTING_VAT_VALUE, vat_value);
            editor.putFloat(KEY_CUSTOMER_SETTING_DISC_VALUE, discValue);
            editor.putString(KEY_CUSTOMER_SETTING_PAYMENT_METHODS_MESSAGE, new_payment_methods_page_message);
            editor.putInt(KEY_CUSTOMER_IS_PROMO_CODE_ENABLE, is_promo_code_enable);
            editor.putInt(KEY_CUSTOMER_IS_FIRST_TIME_OFFER_ENABLE, is_first_time_offer_enable);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the current static attachment paths, not values passed in. Calling it before the
     * statics are set saves their earlier contents, and a null static removes its key.
     */
    public static void setSharedPreferenceAttachmentPaths(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_CUSTOMER_ATTACHMENTS_PATH, RequestWrapper.FILES_SERVER_PATH);
        editor.putString(KEY_CUSTOMER_IMAGE_ATTACHMENT, Constants.IMAGE_ATTACHMENT);
        editor.putString(KEY_CUSTOMER_COMPANY_IMAGE_ATTACHMENT, Constants.COMPANY_IMAGE_ATTACHMENT);
        editor.putString(KEY_CUSTOMER_AUDIO_ATTACHMENT, Constants.AUDIO_ATTACHMENT);
        editor.putString(KEY_CUSTOMER_FILES_ATTACHMENT, Constants.FILES_ATTACHMENT);
        editor.putString(KEY_CUSTOMER_USER_ATTACHMENT, Constants.USER_ATTACHMENT);
        editor.putString(KEY_CUSTOMER_CUSTOMERS_PIC_ATTACHMENT, Constants.CUSTOMERS_PIC_ATTACHMENT);
        editor.apply();
    }

    /**
     * Saves company display flags and address labels, all in one Editor. The include-tax and
     * at-least-one-property values share keys with the login setter, so the later of the two calls
     * decides the stored value.
     */
    public static void setSharedPreferenceCompanyFlags(Context context
            , boolean show_property_type,
                                                       boolean upload_image_forms,
                                                       boolean upload_image_mandatory,
                                                       boolean new_service_view_display_type,
                                                       boolean show_search_icon_in_service_list,
                                                       boolean include_tax,
                                                       boolean view_payment_form,
                                                       boolean show_free_parking,
                                                       String address_label,
                                                       String second_address_label,
                                                       boolean isEnable_second_address,
                                                       String third_address_label,
                                                       boolean isEnable_third_address,
                                                       boolean multiple_bookings,
                                                       boolean isAt_least_one_property_required,
                                                       boolean isShow_customer_forms,
                                                       String upload_text_note
    ) {
        // Exceptions are printed and dropped. Since apply() comes last, a failure saves none of
        // the flags.
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_SETTING, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_SHOW_PROPERTY_TYPE, show_property_type);
            editor.putBoolean(KEY_UPLOAD_IMAGE_FORMS, upload_image_forms);
            editor.putBoolean(KEY_UPLOAD_IMAGE_MANDATORY, upload_image_mandatory);
            editor.putBoolean(NEW_SERVICE_VIEW_DISPLAY_TYPE, new_service_view_display_type);
            editor.putBoolean(SHOW_SEARCH_ICON_IN_SERVICE_LIST, show_search_icon_in_service_list);
            editor.putBoolean(KEY_CUSTOMER_INCLUDE_TAX, include_tax);
            editor.putBoolean(KEY_CUSTOMER_VIEW_PAYMENT_FORM, view_payment_form);
            editor.putBoolean(KEY_CUSTOMER_SHOW_FREE_PARKING, show_free_parking);
            editor.putString(KEY_CUSTOMER_ADDRESS_LABEL, address_label);
            editor.putString(KEY_CUSTOMER_SECOND_ADDRESS_LABEL, second_address_label);
            editor.putBoolean(KEY_CUSTOMER_ENABLE_SECOND_ADDRESS, isEnable_second_address);
            editor.putString(KEY_CUSTOMER_THIRD_ADDRESS_LABEL, third_address_label);
            editor.putBoolean(KEY_CUSTOMER_ENABLE_THIRD_ADDRESS, isEnable_third_address);
            editor.putBoolean(KEY_CUSTOMER_MULTIPLE_BOOKINGS, multiple_bookings);
            editor.putBoolean(KEY_CUSTOMER_AT_LEAST_ONE_PROPERTY_REQUIRED, isAt_least_one_property_required);
            editor.putBoolean(KEY_CUSTOMER_IS_SHOW_CUSTOMER_FORMS, isShow_customer_forms);
            editor.putString(KEY_CUSTOMER_UPLOAD_TEXT_NOTE, upload_text_note);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the company identity and the access token. It shares keys with the login setter, so
     * whichever of the two runs last decides the saved token, name, logo, id, include-tax and
     * business type.
     */
    public static void setSharedPreferenceCompanyInfo(Context context
            , String access_token
            , String companyLogo
            , String companyName
            , String mobile1updated
            , String phone1updated
            , String companyEmail
            , boolean use_twilio_account
            , int company_id
            , boolean include_tax,
            String business_type
    ) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_SETTING, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The access token is saved under the "access_code" key, the same one the login setter
            // uses.
            editor.putString(KEY_CUSTOMER_SETTING_ACCESS_TOKEN, access_token);
            editor.putString(KEY_CUSTOMER_SETTING_COMPANY_LOGO, companyLogo);
            editor.putString(KEY_CUSTOMER_SETTING_COMPANY_NAME, companyName);
            editor.putString(KEY_CUSTOMER_SETTING_MOBILE_1_UPDATED, mobile1updated);
            editor.putString(KEY_CUSTOMER_SETTING_PHONE_1_UPDATED, phone1updated);
            editor.putString(KEY_CUSTOMER_SETTING_COMPANY_EMAIL, companyEmail);
            editor.putInt(KEY_CUSTOMER_SETTING_COMPANY_ID, company_id);
            editor.putBoolean(KEY_CUSTOMER_SETTING_USER_TWILIO_ACCOUNT, false);
            editor.putBoolean(KEY_CUSTOMER_INCLUDE_TAX, include_tax);
            editor.putString(KEY_CUSTOMER_BUSINESS_TYPE, business_type);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the settings file, then the customer address and contact files. Each clear has its
     * own try block, so a failure in one does not stop the next. The payment, promo, place and
     * history files are not cleared here.
     */
    public static void clearSharedPreferenceCustomerSettings(Context context) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_SETTING, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.clear();
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
        clearSharedPreferenceCustomerAddress(context);
        clearSharedPreferenceCustomerContact(context);
    }

    /**
     * Saves the customer's email under "email" in the settings file. This is separate from the
     * company email key.
     */
    public static void setSharedPreferenceCustomerEmail(Context context, String email) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_SETTING, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_CUSTOMER_SETTING_EMAIL, email);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the avatar value as a String. This method does not read or check it.
     */
    public static void setSharedPreferenceCustomerAvatar(Context context, String avatar) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_SETTING, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_CUSTOMER_SETTING_AVATAR, avatar);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first-time-offer boolean uses its own key, FirstTimeOffer. It is separate from the int
     * enable flag and the float discount value.
     */
    public static void setSharedPreferenceCustomerFirstTimeOffer(Context context, boolean firstTimeOffer) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_SETTING, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_CUSTOMER_SETTING_FIRST_TIME_OFFER, firstTimeOffer);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getSharedPreferenceCustomerCurrencySymbol(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_SETTING, Context.MODE_PRIVATE);
        // Returns an empty string when no symbol has been saved, so callers must handle a blank
        // currency.
        return sharedPreferences.getString(KEY_CUSTOMER_SETTING_CURRENCY_SYMBOL, "");
    }

    /**
     * Both login modes are written in one Editor, so they always change together. A caller that
     * sets only one mode must pass the other one as well.
     */
    public static void setSharedPreferenceCustomerLogin(Context context, boolean loginAsAccount, boolean loginAsBooking) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_SETTING, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_CUSTOMER_SETTING_LOGIN_AS_ACCOUNT, loginAsAccount);
            editor.putBoolean(KEY_CUSTOMER_SETTING_LOGIN_AS_BOOKING, loginAsBooking);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean getSharedPreferenceCustomerLoginAsAccount(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_SETTING, Context.MODE_PRIVATE);
        // Returns false when the mode has never been saved or the settings file has been cleared.
        return sharedPreferences.getBoolean(KEY_CUSTOMER_SETTING_LOGIN_AS_ACCOUNT, false);
    }

    public static boolean getSharedPreferenceCustomerLoginAsBooking(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_SETTING, Context.MODE_PRIVATE);
        // Returns false when the mode has never been saved or the settings file has been cleared.
        return sharedPreferences.getBoolean(KEY_CUSTOMER_SETTING_LOGIN_AS_BOOKING, false);
    }

    /**
     * Saves the customer's own address in CUSTOMER_ADDRESS. The city name and the int city id are
     * separate keys, and the customer id is also saved here as an int.
     */
    public static void setSharedPreferenceCustomerAddress(Context context, int customer_id
            , String addressUnitLotNumber
            , String addressStreetName
            , String addressStreetNo
            , String addressSuburb
            , String addressPostcode
            , String addressState
            , String addressCountry
            , String addressCountryCode
            , String addressCity
            , int addressCityId
    ) {
        // Exceptions are printed and dropped. Because apply() comes last, a failure saves none of
        // the fields.
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_ADDRESS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_CUSTOMER_SETTING_ADDRESS_UNIT_LOT_NUMBER, addressUnitLotNumber);
            editor.putString(KEY_CUSTOMER_SETTING_ADDRESS_STREET_NAME, addressStreetName);
            editor.putString(KEY_CUSTOMER_SETTING_ADDRESS_STREET_NO, addressStreetNo);
            editor.putString(KEY_CUSTOMER_SETTING_ADDRESS_POSTCODE, addressPostcode);
            editor.putString(KEY_CUSTOMER_SETTING_ADDRESS_SUBURB, addressSuburb);
            editor.putString(KEY_CUSTOMER_SETTING_ADDRESS_STATE, addressState);
            editor.putString(KEY_CUSTOMER_SETTING_ADDRESS_COUNTRY, addressCountry);
            editor.putString(KEY_CUSTOMER_SETTING_ADDRESS_COUNTRY_CODE, addressCountryCode);
            editor.putString(KEY_CUSTOMER_SETTING_ADDRESS_CITY, addressCity);
            editor.putInt(KEY_CUSTOMER_SETTING_ADDRESS_CITY_ID, addressCityId);
            editor.putInt(KEY_CUSTOMER_SETTING_CUSTOMER_ID, customer_id);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the CUSTOMER_ADDRESS file. clearSharedPreferenceCustomerSettings also calls it.
     */
    public static void clearSharedPreferenceCustomerAddress(Context context) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_ADDRESS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.clear();
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A saved code that is still valid cannot be replaced by a different code. Trace: on a fresh
     * file, "A" is saved as valid. Setting "B" then changes nothing. After "A" is marked invalid,
     * setting "B" saves "B" as valid. A null code throws inside the try, and nothing is written.
     */
    public static void setSharedPreferencePromoCode(Context context, String promoCode) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_PROMO_CODE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // A missing flag reads as false, so on a fresh file the first code is stored as valid.
            boolean is_valid_bef = sharedPreferences.getBoolean(KEY_PROMO_CODE_IS_VALID, false);
            // The comparison ignores case, so "save10" matches a saved "SAVE10".
            if (promoCode.equalsIgnoreCase(sharedPreferences.getString(KEY_PROMO_CODE, ""))) {
                // For a matching valid code, the stored text is rewritten in the caller's casing.
                // A matching invalid code is left invalid, so the same code cannot be made valid
                // again by this method.
                if (is_valid_bef)
                    editor.putString(KEY_PROMO_CODE, promoCode);
            } else {
                // A different code is saved only when the saved one is invalid or missing. It is
                // then marked valid.
                if (!is_valid_bef) {
                    editor.putString(KEY_PROMO_CODE, promoCode);
                    editor.putBoolean(KEY_PROMO_CODE_IS_VALID, true);
                }
            }
            // apply() runs even when no value was staged. In that case the file is unchanged.
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the saved code invalid only when the given code matches it, ignoring case. A different
     * or null code leaves the state as it is, and null throws inside the try.
     */
    public static void setSharedPreferenceNotValidPromoCode(Context context, String promoCode) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_PROMO_CODE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The code text is kept. Only its flag changes, and that is what lets
            // setSharedPreferencePromoCode replace it later.
            if (promoCode.equalsIgnoreCase(sharedPreferences.getString(KEY_PROMO_CODE, "")))
                editor.putBoolean(KEY_PROMO_CODE_IS_VALID, false);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the saved code only while its flag is valid, and otherwise an empty string. For
     * example, a valid "SAVE10" returns "SAVE10", and after it is marked invalid the result is "".
     */
    public static String getSharedPreferencePromoCode(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_PROMO_CODE, Context.MODE_PRIVATE);
        String promoCode = "";
        // Logs the saved code and its flag at info level on every read.
        Log.i("KEY_PROMO_CODE", sharedPreferences.getString(KEY_PROMO_CODE, "") + " " + sharedPreferences.getBoolean(KEY_PROMO_CODE_IS_VALID, true));
        // Here a missing flag counts as valid, unlike the false default in the setter. On a fresh
        // file this still returns "", because the code key is missing too.
        if (sharedPreferences.getBoolean(KEY_PROMO_CODE_IS_VALID, true))
            promoCode = sharedPreferences.getString(KEY_PROMO_CODE, "");
        return promoCode;
    }

    /**
     * Clearing removes both the code and its flag. The next setSharedPreferencePromoCode call then
     * starts again as on a fresh file and stores its code.
     */
    public static void clearSharedPreferencePromoCode(Context context) {
        // Exceptions are printed and dropped, so a failed clear leaves the old code and flag in
        // place.
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_PROMO_CODE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.clear();
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the primary contact's name and up to three emails, phones and mobiles in the
     * customer_contact file. A null context makes the call do nothing without any error.
     */
    public static void setSharedPreferenceCustomerPrimaryContact(Context context,
                                                                 String firstName,
                                                                 String lastName,
                                                                 String p_email1,
                                                                 String p_email2,
                                                                 String p_email3,
                                                                 String phone1,
                                                                 String phone2,
                                                                 String phone3,
                                                                 String mobile1,
                                                                 String mobile2,
                                                                 String mobile3) {
        // The null check replaces the try/catch used by other setters. Only a missing context is
        // guarded against.
        if (context != null) {
            SharedPreferences prefs_contact = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_CONTACT, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs_contact.edit();
            editor.putString(KEY_CUSTOMER_PRIMARY_CONTACT_FIRST_NAME, firstName);
            editor.putString(KEY_CUSTOMER_PRIMARY_CONTACT_LAST_NAME, lastName);
            editor.putString(KEY_CUSTOMER_PRIMARY_CONTACT_EMAIL1, p_email1);
            editor.putString(KEY_CUSTOMER_PRIMARY_CONTACT_EMAIL2, p_email2);
            editor.putString(KEY_CUSTOMER_PRIMARY_CONTACT_EMAIL3, p_email3);
            editor.putString(KEY_CUSTOMER_PRIMARY_CONTACT_PHONE1, phone1);
            editor.putString(KEY_CUSTOMER_PRIMARY_CONTACT_PHONE2, phone2);
            editor.putString(KEY_CUSTOMER_PRIMARY_CONTACT_PHONE3, phone3);
            editor.putString(KEY_CUSTOMER_PRIMARY_CONTACT_MOBILE1, mobile1);
            editor.putString(KEY_CUSTOMER_PRIMARY_CONTACT_MOBILE2, mobile2);
            editor.putString(KEY_CUSTOMER_PRIMARY_CONTACT_MOBILE3, mobile3);
            editor.apply();
        }
    }

    /**
     * Saves the first secondary contact under the "s_" keys, including its String id, in the same
     * file as the primary contact.
     */
    public static void setSharedPreferenceCustomerSecondaryContact(Context context,
                                                                   String id,
                                                                   String firstName,
                                                                   String lastName,
                                                                   String email1,
                                                                   String email2,
                                                                   String email3,
                                                                   String phone1,
                                                                   String phone2,
                                                                   String phone3,
                                                                   String mobile1,
                                                                   String mobile2,
                                                                   String mobile3) {
        if (context != null) {
            SharedPreferences prefs_contact = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_CONTACT, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs_contact.edit();
            editor.putString(KEY_CUSTOMER_SECONDARY_CONTACT_ID, id);
            editor.putString(KEY_CUSTOMER_SECONDARY_CONTACT_FIRST_NAME, firstName);
            editor.putString(KEY_CUSTOMER_SECONDARY_CONTACT_LAST_NAME, lastName);
            editor.putString(KEY_CUSTOMER_SECONDARY_CONTACT_EMAIL1, email1);
            editor.putString(KEY_CUSTOMER_SECONDARY_CONTACT_EMAIL2, email2);
            editor.putString(KEY_CUSTOMER_SECONDARY_CONTACT_EMAIL3, email3);
            editor.putString(KEY_CUSTOMER_SECONDARY_CONTACT_PHONE1, phone1);
            editor.putString(KEY_CUSTOMER_SECONDARY_CONTACT_PHONE2, phone2);
            editor.putString(KEY_CUSTOMER_SECONDARY_CONTACT_PHONE3, phone3);
            editor.putString(KEY_CUSTOMER_SECONDARY_CONTACT_MOBILE1, mobile1);
            editor.putString(KEY_CUSTOMER_SECONDARY_CONTACT_MOBILE2, mobile2);
            editor.putString(KEY_CUSTOMER_SECONDARY_CONTACT_MOBILE3, mobile3);
            editor.apply();
        }
    }

    /**
     * Saves the second secondary contact under the "ss_" keys. Its values are independent of the
     * other two contact groups in the shared file.
     */
    public static void setSharedPreferenceCustomerSecondSecondaryContact(Context context,
                                                                         String id,
                                                                         String firstName,
                                                                         String lastName,
                                                                         String email1,
                                                                         String email2,
                                                                         String email3,
                                                                         String phone1,
                                                                         String phone2,
                                                                         String phone3,
                                                                         String mobile1,
                                                                         String mobile2,
                                                                         String mobile3) {
        if (context != null) {
            SharedPreferences prefs_contact = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_CONTACT, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs_contact.edit();
            editor.putString(KEY_CUSTOMER_SECOND_SECONDARY_CONTACT_ID, id);
            editor.putString(KEY_CUSTOMER_SECOND_SECONDARY_CONTACT_FIRST_NAME, firstName);
            editor.putString(KEY_CUSTOMER_SECOND_SECONDARY_CONTACT_LAST_NAME, lastName);
            editor.putString(KEY_CUSTOMER_SECOND_SECONDARY_CONTACT_EMAIL1, email1);
            editor.putString(KEY_CUSTOMER_SECOND_SECONDARY_CONTACT_EMAIL2, email2);
            editor.putString(KEY_CUSTOMER_SECOND_SECONDARY_CONTACT_EMAIL3, email3);
            editor.putString(KEY_CUSTOMER_SECOND_SECONDARY_CONTACT_PHONE1, phone1);
            editor.putString(KEY_CUSTOMER_SECOND_SECONDARY_CONTACT_PHONE2, phone2);
            editor.putString(KEY_CUSTOMER_SECOND_SECONDARY_CONTACT_PHONE3, phone3);
            editor.putString(KEY_CUSTOMER_SECOND_SECONDARY_CONTACT_MOBILE1, mobile1);
            editor.putString(KEY_CUSTOMER_SECOND_SECONDARY_CONTACT_MOBILE2, mobile2);
            editor.putString(KEY_CUSTOMER_SECOND_SECONDARY_CONTACT_MOBILE3, mobile3);
            editor.apply();
        }
    }

    /**
     * Empties the whole contact file, removing all three contact groups at once.
     */
    public static void clearSharedPreferenceCustomerContact(Context context) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_CONTACT, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.clear();
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the un_finished_quote file so that getTempUnFinishedQuote then returns null.
     */
    public static void clearTempUnFinishedQuote(Context context) {
        try {
            // Logs each clear at info level.
            Log.i("ssssssssss", "clearTempService: ");
            // The file name is written as a literal here and in the save and read methods, so all
            // three must use the same text.
            SharedPreferences sharedPreferences = context.getSharedPreferences("un_finished_quote", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.clear();
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the booking services together with the address and properties from the static
     * CustomerUtils.newBooking, as one Base64 string. getTempUnFinishedQuote reads it back.
     * newBooking must be set before this call.
     */
    public static void saveTempUnFinishedQuote(Context context, ArrayList<NewBookingServices> bookingServices) {
        // Clearing first drops the previous quote. If newBooking is null, the exception comes
        // after the clear, so the old quote is lost and no new one is saved.
        clearTempUnFinishedQuote(context);
        //step 1 save unfinished quote in SharedPreference////
        SharedPreferences sharedPreferences;
        sharedPreferences = context.getSharedPreferences("un_finished_quote", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Copies the address fields of newBooking one by one into a BookingAddress, which goes
        // into the Bundle as a Serializable.
        BookingAddress bookingAddress = new BookingAddress();
        bookingAddress.setId(CustomerUtils.newBooking.getAddressID());
        bookingAddress.setBooking_address(CustomerUtils.newBooking.getBookingStreet());
        bookingAddress.setUnit_lot_number(CustomerUtils.newBooking.getBookingUnitNumber());
        bookingAddress.setState(CustomerUtils.newBooking.getBookingState());
        bookingAddress.setPostcode(CustomerUtils.newBooking.getBookingPostCode());
        bookingAddress.setStreet_address(CustomerUtils.newBooking.getBookingStreetName());
        bookingAddress.setStreet_number(CustomerUtils.newBooking.getBookingStreetNumber());
        bookingAddress.setSuburb(CustomerUtils.newBooking.getBookingSubUrb());
        bookingAddress.setCountry_code(CustomerUtils.newBooking.getBookingCountryCode());
        bookingAddress.setCity_id(CustomerUtils.newBooking.getBookingCityId());
        bookingAddress.setCity_name(CustomerUtils.newBooking.getBookingCity());
        bookingAddress.setLat(CustomerUtils.newBooking.getBookingLatitude());
        bookingAddress.setLon(CustomerUtils.newBooking.getBookingLongitude());
        // Readers must use these same Bundle keys: "bookingService", "bookingAddress",
        // "customerProperty" and "customerPropertyView".
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("bookingService", bookingServices);
        bundle.putSerializable("bookingAddress", bookingAddress);
        bundle.putParcelableArrayList("customerProperty", CustomerUtils.newBooking.getNewCustomerProperty());
        bundle.putParcelableArrayList("customerPropertyView", CustomerUtils.newBooking.getCustomerProperities());
        // The Bundle is flattened to Parcel bytes and then Base64-encoded, because
        // SharedPreferences stores only text. commit() writes to disk on the calling thread before
        // it returns, unlike the apply() calls elsewhere.
        editor.putString("un_finished_quote_data", Base64.encodeToString(bundleToBytes(bundle), Base64.DEFAULT)).commit();
        //end step 1 save unfinished quote in SharedPreference////
    }

    /**
     * Returns null when no quote has been saved or the file has been cleared. Otherwise it
     * rebuilds the Bundle written by saveTempUnFinishedQuote.
     */
    public static Bundle getTempUnFinishedQuote(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("un_finished_quote", Context.MODE_PRIVATE);
        String bundleStr = sharedPreferences.getString("un_finished_quote_data", "");
        // TextUtils.isEmpty covers the missing-key default "", so an empty string is never passed
        // on to decoding.
        if (TextUtils.isEmpty(bundleStr))
            return null;
        byte[] bundleBytes = Base64.decode(bundleStr, Base64.DEFAULT);
        // The Context's class loader is passed on so that the app's own Parcelable and
        // Serializable classes can be recreated.
        return bytesToBundle(bundleBytes, context);
    }

    /**
     * Writes the Bundle into a pooled Parcel and copies out its raw bytes. bytesToBundle reverses
     * this.
     */
    public static byte[] bundleToBytes(Bundle bundle) {
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(bundle);
        // marshall() returns a copy of the bytes, so the array stays valid after the Parcel is
        // recycled.
        byte[] bytes = parcel.marshall();
        // Recycling returns the Parcel to the pool. It must not be used after this point.
        parcel.recycle();
        return bytes;
    }

    /**
     * Rebuilds a Bundle from bytes made by bundleToBytes, using a pooled Parcel that is recycled
     * before returning.
     */
    public static Bundle bytesToBundle(byte[] bytes, Context context) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the read position at the end of the data, so it is reset to 0 before
        // reading. Otherwise readBundle would start past the data.
        parcel.setDataPosition(0);
        // Uses the Context's class loader to resolve the app's classes stored in the Bundle. The
        // system class loader alone may not find them.
        Bundle bundle = parcel.readBundle(context.getClassLoader());
        parcel.recycle();
        return bundle;
    }
}
