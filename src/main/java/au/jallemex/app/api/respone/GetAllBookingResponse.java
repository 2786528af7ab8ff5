/*
 * Holds the JSON reply to a bookings request, which carries the booking list together with
 * company, billing, location, attachment and alarm settings. Gson fills it by reflection, matching
 * the @SerializedName key on each field. The booking rows sit one level down: the top-level
 * "result" object becomes ResultAllBookingObject, whose own "result" array holds the Booking rows
 * next to the allowed statuses, while "deleted_bookings" is read as a list of DeletedBookings ids.
 * Many flag keys are read through NumberToBooleanAdapter instead of Gson's built-in boolean
 * reading. A few getters replace a missing value with a default and write it back into the field,
 * so later reads and any later serialization see that default.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BusinessAddress;
import au.jallemex.app.db.table.Customer;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Gson creates this through its implicit no-arg constructor, so the field initializers run first.
 * Any key absent from the JSON leaves its field at that starting value: false for boolean, 0 for
 * int and double, and null for every object field.
 */
public class GetAllBookingResponse {

    /**
     * The top-level "result" key is an object, not the booking list. The list sits under its inner
     * "result" key, so the expected shape is
     * {"result":{"result":[...],"allowedBookingStatus":[...]}}.
     */
    @SerializedName("result")
    private ResultAllBookingObject resultAllBookingObject;
    @SerializedName("msg")
    private String msg;
    /**
     * This flag is a boxed Boolean, unlike most flags here, so an absent key leaves it null.
     * getAuthrezed reports that null as false.
     */
    @SerializedName("authrezed")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private Boolean authrezed;

    /**
     * This flag is also boxed, but getIs_last_request hands back the stored value as is. A caller
     * that unboxes it must therefore cope with the null left when "is_last_request" is missing.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("is_last_request")
    private Boolean is_last_request;
    @SerializedName("access_token")
    private String accessToken;
    /**
     * The field has no access modifier, but Gson still reads and writes it because it maps fields
     * by reflection whatever their access. The JSON string is matched against Utils.MessageType
     * constants, and a string that matches no constant leaves null.
     */
    @SerializedName("type")
    Utils.MessageType type;
    @SerializedName("ApiLoginId")
    private String ApiLoginId;
    /**
     * The field name is snake_case, but the JSON key is the camel-case "companyId". The
     * annotation, not the field name, decides what is read.
     */
    @SerializedName("companyId")
    private int company_id;

    /**
     * This returns the same field as is_use_twilio_account() further down, so both accessors
     * report the "use_twilio_account" key.
     */
    public boolean isIs_use_twilio_account() {
        return is_use_twilio_account;
    }

    /**
     * The initializer false is what remains when "allow_customers_tip" is missing, because Gson
     * only overwrites fields whose key appears.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("allow_customers_tip")
    private boolean allow_customers_tip = false;

    public boolean isAllow_customers_tip() {
        return allow_customers_tip;
    }

    public void setAllow_customers_tip(boolean allow_customers_tip) {
        this.allow_customers_tip = allow_customers_tip;
    }

    public String getTip_message() {
        return tip_message;
    }

    public void setTip_message(String tip_message) {
        this.tip_message = tip_message;
    }

    @SerializedName("tip_message")
    private String tip_message;


    public String getImage_attachment() {
        return image_attachment;
    }

    public void setImage_attachment(String image_attachment) {
        this.image_attachment = image_attachment;
    }

    @SerializedName("image_attachment")
    private String image_attachment;

    public String getCompany_image_attachment() {
        return company_image_attachment;
    }

    public void setCompany_image_attachment(String company_image_attachment) {
        this.company_image_attachment = company_image_attachment;
    }

    @SerializedName("company_image_attachment")
    private String company_image_attachment;


    public String getAudio_attachment() {
        return audio_attachment;
    }

    public void setAudio_attachment(String audio_attachment) {
        this.audio_attachment = audio_attachment;
    }

    @SerializedName("audio_attachment")
    private String audio_attachment;

    public String getFiles_attachment() {
        return files_attachment;
    }

    public void setFiles_attachment(String files_attachment) {
        this.files_attachment = files_attachment;
    }

    @SerializedName("files_attachment")
    private String files_attachment;

    public String getUser_attachment() {
        return user_attachment;
    }

    public void setUser_attachment(String user_attachment) {
        this.user_attachment = user_attachment;
    }

    @SerializedName("user_attachment")
    private String user_attachment;

    public String getCustomers_pic_attachment() {
        return customers_pic_attachment;
    }

    public void setCustomers_pic_attachment(String customers_pic_attachment) {
        this.customers_pic_attachment = customers_pic_attachment;
    }

    @SerializedName("customers_pic_attachment")
    private String customers_pic_attachment;

    public String getAttachments_path() {
        return attachments_path;
    }

    public void setAttachments_path(String attachments_path) {
        this.attachments_path = attachments_path;
    }

    @SerializedName("attachments_path")
    private String attachments_path;


    /**
     * This is read together with min_time_required_for_cancelation below, which holds the amount
     * as text rather than as a number.
     */
    public boolean isAllow_minimum_time_required_before_cancelation() {
        return allow_minimum_time_required_before_cancelation;
    }

    public void setAllow_minimum_time_required_before_cancelation(
            boolean allow_minimum_time_required_before_cancelation) {
        this.allow_minimum_time_required_before_cancelation =
                allow_minimum_time_required_before_cancelation;
    }

    /**
     * The field is a primitive boolean read through the adapter, so a missing key yields false,
     * never null.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("allow_minimum_time_required_before_cancelation")
    private boolean allow_minimum_time_required_before_cancelation;

    public String getMin_time_required_for_cancelation() {
        return min_time_required_for_cancelation;
    }

    public void setMin_time_required_for_cancelation(String min_time_required_for_cancelation) {
        this.min_time_required_for_cancelation = min_time_required_for_cancelation;
    }

    public String getCancel_text_for_customer() {
        return cancel_text_for_customer;
    }

    public void setCancel_text_for_customer(String cancel_text_for_customer) {
        this.cancel_text_for_customer = cancel_text_for_customer;
    }


    public boolean isShow_contractor_name() {
        return show_contractor_name;
    }

    public void setShow_contractor_name(boolean show_contractor_name) {
        this.show_contractor_name = show_contractor_name;
    }

    /**
     * The explicit false initializer matches the default a primitive boolean would get anyway;
     * either way, an absent key leaves false.
     */
    @SerializedName("show_contractor_name")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean show_contractor_name = false;


    /**
     * The value is kept as a String. Gson's string reading also accepts a bare JSON number here,
     * so both 24 and "24" arrive as "24", and any arithmetic needs a parse by the caller.
     */
    @SerializedName("min_time_required_for_cancelation")
    private String min_time_required_for_cancelation;

    @SerializedName("cancel_text_for_customer")
    private String cancel_text_for_customer;

    public String getSend_fieldworker_location_every() {
        return send_fieldworker_location_every;
    }

    public void setSend_fieldworker_location_every(String send_fieldworker_location_every) {
        this.send_fieldworker_location_every = send_fieldworker_location_every;
    }

    /**
     * The amount is stored as text, with its unit in the neighbouring
     * send_fieldworker_location_time_unit field. Both values are needed to express one interval.
     */
    @SerializedName("send_fieldworker_location_every")
    private String send_fieldworker_location_every;

    public String getSend_fieldworker_location_time_unit() {
        return send_fieldworker_location_time_unit;
    }

    public void setSend_fieldworker_location_time_unit(String send_fieldworker_location_time_unit) {
        this.send_fieldworker_location_time_unit = send_fieldworker_location_time_unit;
    }

    @SerializedName("send_fieldworker_location_time_unit")
    private String send_fieldworker_location_time_unit;

    public boolean isActivate_accept_reject_alarm() {
        return activate_accept_reject_alarm;
    }

    public void setActivate_accept_reject_alarm(boolean activate_accept_reject_alarm) {
        this.activate_accept_reject_alarm = activate_accept_reject_alarm;
    }

    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("activate_accept_reject_alarm")
    private boolean activate_accept_reject_alarm;
    /**
     * This is a plain string with no check against a fixed set of values.
     */
    @SerializedName("business_type")
    private String business_type;

    public String getBusiness_type() {
        return business_type;
    }

    public void setBusiness_type(String business_type) {
        this.business_type = business_type;
    }

    public ArrayList<BusinessAddress> getBusiness_address() {
        return business_address;
    }

    public void setBusiness_address(ArrayList<BusinessAddress> business_address) {
        this.business_address = business_address;
    }

    /**
     * The list is null, not empty, when "business_address" is missing. The getter returns the
     * stored list itself, so edits through it change this response.
     */
    @SerializedName("business_address")
    private ArrayList<BusinessAddress> business_address;

    public boolean isActivate_leave_now_alarm() {
        return activate_leave_now_alarm;
    }

    public void setActivate_leave_now_alarm(boolean activate_leave_now_alarm) {
        this.activate_leave_now_alarm = activate_leave_now_alarm;
    }

    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("activate_leave_now_alarm")
    private boolean activate_leave_now_alarm;

    public boolean isEnable_previous_day_alarm() {
        return enable_previous_day_alarm;
    }

    public void setEnable_previous_day_alarm(boolean enable_previous_day_alarm) {
        this.enable_previous_day_alarm = enable_previous_day_alarm;
    }

    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("enable_previous_day_alarm")
    private boolean enable_previous_day_alarm;

    public boolean isActivate_auto_checkin_checkout() {
        return activate_auto_checkin_checkout;
    }

    public void setActivate_auto_checkin_checkout(boolean activate_auto_checkin_checkout) {
        this.activate_auto_checkin_checkout = activate_auto_checkin_checkout;
    }

    @SerializedName("activate_auto_checkin_checkout")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean activate_auto_checkin_checkout;
    /**
     * The flag is a primitive boolean read through the adapter, so it is false when absent.
     */
    @SerializedName("include_tax")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean include_tax;

    public boolean isInclude_tax() {
        return include_tax;
    }

    public void setInclude_tax(boolean include_tax) {
        this.include_tax = include_tax;
    }

    public String getCountry_code() {
        return country_code;
    }

    public String getCountry() {
        return country;
    }

    public String getCity_name() {
        return city_name;
    }

    public int getCity_id() {
        return city_id;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * The state, city, and country fields are independent raw values, and nothing here keeps them
     * consistent with each other.
     */
    @SerializedName("state")
    private String state;


    public void setCity_name(String city_name) {
        this.city_name = city_name;
    }

    public void setCity_id(int city_id) {
        this.city_id = city_id;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * The field is an int, so a missing "city_id" shows up as 0, the same as an id that really is
     * 0.
     */
    @SerializedName("city_id")
    private int city_id;
    @SerializedName("city_name")
    private String city_name;
    @SerializedName("country_code")
    private String country_code;
    @SerializedName("country")
    private String country;

    public ArrayList<DeletedBookings> getDeleted_bookings() {
        return deleted_bookings;
    }

    public void setDeleted_bookings(ArrayList<DeletedBookings> deleted_bookings) {
        this.deleted_bookings = deleted_bookings;
    }

    /**
     * Each element keeps only a booking_id. The list is null when the key is missing.
     */
    @SerializedName("deleted_bookings")
    private ArrayList<DeletedBookings> deleted_bookings;

    public String getCurrency_acronym() {
        return currency_acronym;
    }

    public void setCurrency_acronym(String currency_acronym) {
        this.currency_acronym = currency_acronym;
    }

    @SerializedName("currency_acronym")
    private String currency_acronym;

    public String getApiLoginId() {
        return ApiLoginId;
    }

    public void setApiLoginId(String apiLoginId) {
        ApiLoginId = apiLoginId;
    }

    /**
     * Missing "gateway_payment_id" reads as 0.
     */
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

    /**
     * This int and the payment_gateway string below come from separate keys and are set
     * independently.
     */
    @SerializedName("gateway_payment_id")
    private int gateway_payment_id;
    @SerializedName("payment_gateway")
    private String payment_gateway;

    public int getCompany_id() {
        return company_id;
    }

    public void setCompany_id(int company_id) {
        this.company_id = company_id;
    }

    public boolean isUse_twilio_account_customer() {
        return use_twilio_account_customer;
    }

    public void setUse_twilio_account_customer(boolean use_twilio_account_customer) {
        this.use_twilio_account_customer = use_twilio_account_customer;
    }

    /**
     * This flag is distinct from the one read from "use_twilio_account" further down, and each has
     * its own key and accessor pair.
     */
    @SerializedName("use_twilio_account_customer")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean use_twilio_account_customer;

    public String getUser_timezone() {
        return user_timezone;
    }

    public void setUser_timezone(String user_timezone) {
        this.user_timezone = user_timezone;
    }

    /**
     * The field name differs from its JSON key "timezone". The value is kept as raw text and is
     * not parsed into a time-zone object.
     */
    @SerializedName("timezone")
    private String user_timezone;

    public boolean is_use_twilio_account() {
        return is_use_twilio_account;
    }

    public void setIs_use_twilio_account(boolean is_use_twilio_account) {
        this.is_use_twilio_account = is_use_twilio_account;
    }

    /**
     * The Java name starts with is_, but the key it reads is "use_twilio_account". Both
     * isIs_use_twilio_account and is_use_twilio_account return it.
     */
    @SerializedName("use_twilio_account")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean is_use_twilio_account;

    public String getCompany_phone1() {
        return company_phone1;
    }

    public void setCompany_phone1(String company_phone1) {
        this.company_phone1 = company_phone1;
    }

    public String getCompany_mobile1() {
        return company_mobile1;
    }

    public void setCompany_mobile1(String company_mobile1) {
        this.company_mobile1 = company_mobile1;
    }

    public String getCompany_email() {
        return company_email;
    }

    public void setCompany_email(String company_email) {
        this.company_email = company_email;
    }

    public String getCompany_logo() {
        return company_logo;
    }

    public void setCompany_logo(String company_logo) {
        this.company_logo = company_logo;
    }

    public String getCompany_name() {
        return company_name;
    }

    public void setCompany_name(String company_name) {
        this.company_name = company_name;
    }

    /**
     * The company contact and branding fields are plain strings and stay null when their keys are
     * absent.
     */
    @SerializedName("company_phone1")
    private String company_phone1;
    @SerializedName("company_mobile1")
    private String company_mobile1;
    @SerializedName("company_email")
    private String company_email;
    @SerializedName("company_logo")
    private String company_logo;
    @SerializedName("company_name")
    private String company_name;

    public ArrayList<Customer> getCustomers() {
        return customers;
    }

    public void setCustomers(ArrayList<Customer> customers) {
        this.customers = customers;
    }

    /**
     * This list is null when "customers" is missing, and the getter returns the live list.
     */
    @SerializedName("customers")
    private ArrayList<Customer> customers;


    public double getFirst_time_offer() {
        return first_time_offer;
    }

    public void setFirst_time_offer(double first_time_offer) {
        this.first_time_offer = first_time_offer;
    }

    /**
     * This is a double that reads as 0.0 when absent. The on/off switch for it lives separately in
     * isFirstTimeOfferEnable.
     */
    @SerializedName("first_time_offer")
    private double first_time_offer;

    /**
     * On the first call, a null key is replaced by an empty string and stored, so the field is
     * never null afterwards. The stored value is also what any later serialization of this object
     * writes.
     */
    public String getPublicAPIKey() {

        if (publicAPIKey == null)
            publicAPIKey = "";

        return publicAPIKey;
    }

    public void setPublicAPIKey(String publicAPIKey) {
        this.publicAPIKey = publicAPIKey;
    }

    @SerializedName("publicAPIKey")
    private String publicAPIKey;


    /**
     * A null or empty value is replaced by "GST", which is then stored. Any other text, such as
     * "VAT", is returned unchanged. The case-insensitive compare with "" only matches the empty
     * string, so a value made of spaces is kept as is.
     */
    public String getVatName() {

        if (vatName == null || vatName.equalsIgnoreCase(""))
            vatName = "GST";
        return vatName;
    }

    /**
     * A default DateTimeFormat is created once and stored. Repeated calls return that same
     * instance, and changes made through it stay on this response.
     */
    public DateTimeFormat getDateTime_format() {
        if (dateTime_format == null)
            dateTime_format = new DateTimeFormat();

        return dateTime_format;
    }

    public void setDateTime_format(DateTimeFormat dateTime_format) {
        this.dateTime_format = dateTime_format;
    }

    /**
     * This is a nested object and is null until either the JSON supplies it or getDateTime_format
     * creates the default.
     */
    @SerializedName("dateTime_format")
    private DateTimeFormat dateTime_format;

    @SerializedName("google_maps_api_key_for_mobile")
    private String google_maps_api_key_for_mobile;

    public String getGoogle_maps_api_key_for_mobile() {
        return google_maps_api_key_for_mobile;
    }

    public void setGoogle_maps_api_key_for_mobile(String google_maps_api_key_for_mobile) {
        this.google_maps_api_key_for_mobile = google_maps_api_key_for_mobile;
    }

    public void setVatName(String vatName) {
        this.vatName = vatName;
    }

    /**
     * The raw field may be null or empty. Only getVatName applies the "GST" fallback, so code that
     * reads the field directly sees the raw value.
     */
    @SerializedName("vatName")
    private String vatName;

    public double getVatValue() {
        return vatValue;
    }

    public void setVatValue(double vatValue) {
        this.vatValue = vatValue;
    }

    /**
     * Missing "vatValue" reads as 0.0. Whether tax applies at all comes from the separate
     * include_tax flag.
     */
    @SerializedName("vatValue")
    private double vatValue;


    /**
     * A null or empty symbol becomes "$" and is written back, while any non-empty symbol is
     * returned as received.
     */
    public String getCurrency_symbol() {
        if (currency_symbol == null || currency_symbol.equalsIgnoreCase(""))
            currency_symbol = "$";
        return currency_symbol;
    }

    public void setCurrency_symbol(String currency_symbol) {
        this.currency_symbol = currency_symbol;
    }

    @SerializedName("currency_symbol")
    private String currency_symbol;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * A null value is reported as false without being stored, so the field itself stays null.
     * Although the return type is Boolean, this method never returns null.
     */
    public Boolean getAuthrezed() {

        if (authrezed == null)
            return false;

        return authrezed;
    }

    public void setAuthrezed(Boolean authrezed) {
        this.authrezed = authrezed;
    }

    public Boolean getIs_last_request() {
        return is_last_request;
    }

    public void setIs_last_request(Boolean is_last_request) {
        this.is_last_request = is_last_request;
    }

    public ResultAllBookingObject getResultAllBookingObject() {
        return resultAllBookingObject;
    }

    public void setResultAllBookingObject(ResultAllBookingObject resultAllBookingObject) {
        this.resultAllBookingObject = resultAllBookingObject;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Utils.MessageType getType() {
        return type;
    }

    public void setType(Utils.MessageType type) {
        this.type = type;
    }

    /**
     * This flag is kept as a raw int and is not passed through NumberToBooleanAdapter, so callers
     * compare the number themselves. Its JSON key is "enabled_first_time_offer_new".
     */
    @SerializedName("enabled_first_time_offer_new")
    private int isFirstTimeOfferEnable;

    public int getIsFirstTimeOfferEnable() {
        return isFirstTimeOfferEnable;
    }

    public int getIsPromoCodeEnable() {
        return isPromoCodeEnable;
    }

    public void setIsFirstTimeOfferEnable(int isFirstTimeOfferEnable) {
        this.isFirstTimeOfferEnable = isFirstTimeOfferEnable;
    }

    public void setIsPromoCodeEnable(int isPromoCodeEnable) {
        this.isPromoCodeEnable = isPromoCodeEnable;
    }

    /**
     * The field is named for promo codes but reads the "enabled_referral_code" key. Like the
     * first-time offer switch, it stays a raw int that defaults to 0.
     */
    @SerializedName("enabled_referral_code")
    private int isPromoCodeEnable;


    /**
     * This class gives the shape of the top-level "result" object. Its booking array uses the key
     * "result" again, and the statuses that accompany it come from "allowedBookingStatus".
     */
    public class ResultAllBookingObject {

        public ArrayList<Booking> getBookings() {
            return bookings;
        }

        public void setBookings(ArrayList<Booking> bookings) {
            this.bookings = bookings;
        }

        public ArrayList<AllowedBookingStatus> getAllowedBookingStatus() {
            return allowedBookingStatus;
        }

        public void setAllowedBookingStatus(ArrayList<AllowedBookingStatus> allowedBookingStatus) {
            this.allowedBookingStatus = allowedBookingStatus;
        }

        /**
         * The list is null when the inner "result" key is missing. getBookings returns this live
         * list, so edits through it change the response.
         */
        @SerializedName("result")
        ArrayList<Booking> bookings;

        /**
         * The statuses arrive alongside the bookings in the same object and are held in a separate
         * list, with no link to any individual Booking.
         */
        @SerializedName("allowedBookingStatus")
        ArrayList<AllowedBookingStatus> allowedBookingStatus;

    }
    /**
     * This class represents one element of "deleted_bookings". Only booking_id is mapped, so Gson
     * ignores any other keys in each element.
     */
    public class DeletedBookings{

        public int getBooking_id() {
            return booking_id;
        }

        public void setBooking_id(int booking_id) {
            this.booking_id = booking_id;
        }

        /**
         * The field is an int, so an element without "booking_id" gives 0.
         */
        @SerializedName("booking_id")
        int booking_id;

    }



}
