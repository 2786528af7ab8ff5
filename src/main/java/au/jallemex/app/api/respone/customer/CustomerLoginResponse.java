/*
 * Holds the customer login reply as Gson reads it from JSON. The top-level object carries a
 * message, login flags and the customer record, and its nested result object carries the session,
 * company, tax, currency, attachment-path and cancellation settings sent back at login. Gson binds
 * every field by the key in its @SerializedName, so a Java field can be renamed freely but the key
 * string must stay equal to the server's. Fields marked @JsonAdapter are read and written through
 * the named adapter class instead of Gson's default handling. Apart from a few getters that fall
 * back to a default on null, both classes only store and return values, and nothing is checked or
 * derived here.
 */
package au.jallemex.app.api.respone.customer;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.api.adapters.StringToDoubleAdapter;
import au.jallemex.app.api.respone.Currency;
import au.jallemex.app.api.respone.DateTimeFormat;
import au.jallemex.app.db.table.Customer;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

/**
 * Top-level reply object; a key missing from the JSON leaves its primitive flag false and its
 * object field null, since Gson only sets fields whose keys it finds.
 */
public class CustomerLoginResponse {
    @SerializedName("msg")
    private String msg;

    /**
     * Typed as the db.table Customer class, so the same type serves both this reply and that
     * table, and any field change in Customer also changes how the "customer" key is parsed.
     */
    @SerializedName("customer")
    private Customer customerObject;

    /**
     * Held in the nested non-static class, so Java code that builds one by hand needs an enclosing
     * response, written as response.new loginResultObject().
     */
    @SerializedName("result")
    private loginResultObject resultObject;


    public Customer getCustomerObject() {
        return customerObject;
    }

    public void setCustomerObject(Customer customerObject) {
        this.customerObject = customerObject;
    }



    /**
     * Primitive flags: a reply without "available" or "is_active" leaves them false, which looks
     * the same as an explicit false.
     */
    @SerializedName("available")
    private boolean available;

    /**
     * The JSON key is "is_active" while the field is active and the accessor is isActive, so
     * search by the key string when tracing it.
     */
    @SerializedName("is_active")
    private boolean active;

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Replaces a null message with an empty string and keeps it, so callers never get null, and
     * the field itself changes on the first read; a reply with no "msg" key reads as "".
     */
    public String getMsg() {
        if(msg==null){
            msg ="";
        }
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Boxed Boolean read through NumberToBooleanAdapter; when the key is absent the adapter is
     * never called and the field stays null.
     */
    @SerializedName("authrezed")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private Boolean authrezed;

    /**
     * Can return null, and unboxing that straight into a boolean throws NullPointerException, so
     * check for null first.
     */
    public Boolean getAuthrezed() {
        return authrezed;
    }

    public void setAuthrezed(Boolean authrezed) {
        this.authrezed = authrezed;
    }

    public CustomerLoginResponse.loginResultObject getResultObject() {
        return resultObject;
    }

    public void setResultObject(CustomerLoginResponse.loginResultObject resultObject) {
        this.resultObject = resultObject;
    }

    /**
     * Non-static inner class, so each instance keeps a reference to its enclosing response.
     * Several keys differ from their field names, such as "timezone" to user_timezone,
     * "enabled_referral_code" to isPromoCodeEnable and "enabled_first_time_offer_new" to
     * isFirstTimeOfferEnable.
     */
    public class loginResultObject{

        /**
         * Fields with no access modifier are package-private; Gson still reads and writes them by
         * reflection, just as it does the private ones.
         */
        @SerializedName("ApiLoginId")
        String ApiLoginId;

        @SerializedName("timezone")
        private String user_timezone;

        @SerializedName("vatName")
        private String vatName;

        /**
         * Primitive double, so a reply without "vatValue" leaves 0.0, which cannot be told apart
         * from a sent value of 0.
         */
        @SerializedName("vatValue")
        private double vatValue;

        @SerializedName("dateTime_format")
        private DateTimeFormat dateTime_format;

        @SerializedName("publicAPIKey")
        String publicAPIKey;

        @SerializedName("currency")
        private Currency currency;

        /**
         * Company has no import here, so it resolves to a type in this same package.
         */
        @SerializedName("company")
        private Company company;

        @SerializedName("access_token")
        String access_token;

        /**
         * Boxed like authrezed, so it stays null when "active_status" is absent, and
         * getActive_status can return null.
         */
        @SerializedName("active_status")
        @JsonAdapter(NumberToBooleanAdapter.class)
        Boolean active_status;

        @SerializedName("display_name")
        String display_name;

        /**
         * Read through StringToDoubleAdapter into a boxed Double; getLat hides a null here by
         * returning 0.0.
         */
        @SerializedName("lat")
        @JsonAdapter(StringToDoubleAdapter.class)
        Double lat;

        @SerializedName("lon")
        @JsonAdapter(StringToDoubleAdapter.class)
        Double lon;

        /**
         * A missing "customer_id" or "booking_count" leaves 0.
         */
        @SerializedName("customer_id")
        int customer_id;

        @SerializedName("booking_count")
        int booking_count;

        /**
         * Kept as a raw int rather than a boolean, so callers compare the number themselves, and a
         * missing key reads as 0.
         */
        @SerializedName("enabled_referral_code")
        private int isPromoCodeEnable;

        @SerializedName("enabled_first_time_offer_new")
        private int isFirstTimeOfferEnable;

        @SerializedName("google_maps_api_key_for_mobile")
        private String google_maps_api_key_for_mobile;

        /**
         * Primitive boolean with an adapter: when the key is absent Gson skips the field and it
         * stays false, the same as the other adapted primitive flags below.
         */
        @SerializedName("universal_login")
        @JsonAdapter(NumberToBooleanAdapter.class)
        private boolean universal_login;

        /**
         * The interval and its unit arrive as two separate strings, and nothing here parses or
         * pairs them, so a reader must take both together.
         */
        @SerializedName("send_fieldworker_location_every")
        private String send_fieldworker_location_every;

        @SerializedName("send_fieldworker_location_time_unit")
        private String send_fieldworker_location_time_unit;

        @SerializedName("show_contractor_name")
        @JsonAdapter(NumberToBooleanAdapter.class)
        private boolean show_contractor_name;

        @SerializedName("at_least_one_property_required")
        @JsonAdapter(NumberToBooleanAdapter.class)
        private boolean at_least_one_property_required;



        @SerializedName("cancel_text_for_customer")
        private String cancel_text_for_customer;

        /**
         * Kept as text with no parsing here; whether it applies is carried by the separate
         * allow_minimum_time_required_before_cancelation flag below.
         */
        @SerializedName("min_time_required_for_cancelation")
        private String min_time_required_for_cancelation;

        @SerializedName("allow_minimum_time_required_before_cancelation")
        @JsonAdapter(NumberToBooleanAdapter.class)
        private boolean allow_minimum_time_required_before_cancelation;

        /**
         * attachments_path and the *_attachment strings are stored exactly as received, and
         * nothing here joins them into full paths.
         */
        @SerializedName("attachments_path")
        private String attachments_path;


        @SerializedName("image_attachment")
        private String image_attachment;

        @SerializedName("company_image_attachment")
        private String company_image_attachment;

        @SerializedName("audio_attachment")
        private String audio_attachment;

        @SerializedName("files_attachment")
        private String files_attachment;

        @SerializedName("user_attachment")
        private String user_attachment;

        @SerializedName("customers_pic_attachment")
        private String customers_pic_attachment;

        /**
         * Tip permission and tip_message are separate keys, so either can arrive without the
         * other.
         */
        @SerializedName("allow_customers_tip")
        @JsonAdapter(NumberToBooleanAdapter.class)
        private boolean allow_customers_tip;
        @SerializedName("tip_message")
        private String tip_message;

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

        public boolean isAllow_minimum_time_required_before_cancelation() {
            return allow_minimum_time_required_before_cancelation;
        }

        public void setAllow_minimum_time_required_before_cancelation(boolean allow_minimum_time_required_before_cancelation) {
            this.allow_minimum_time_required_before_cancelation = allow_minimum_time_required_before_cancelation;
        }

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

        public boolean isAt_least_one_property_required() {
            return at_least_one_property_required;
        }

        public void setAt_least_one_property_required(boolean at_least_one_property_required) {
            this.at_least_one_property_required = at_least_one_property_required;
        }

        public boolean isShow_contractor_name() {
            return show_contractor_name;
        }

        public void setShow_contractor_name(boolean show_contractor_name) {
            this.show_contractor_name = show_contractor_name;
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

        public String getGoogle_maps_api_key_for_mobile() {
            return google_maps_api_key_for_mobile;
        }

        public void setGoogle_maps_api_key_for_mobile(String google_maps_api_key_for_mobile) {
            this.google_maps_api_key_for_mobile = google_maps_api_key_for_mobile;
        }

        /**
         * Returns false both for an explicit false and for a reply that left "universal_login"
         * out.
         */
        public boolean isUniversal_login() {
            return universal_login;
        }

        public void setUniversal_login(boolean universal_login) {
            this.universal_login = universal_login;
        }

        public int getIsPromoCodeEnable() {
            return isPromoCodeEnable;
        }

        public int getIsFirstTimeOfferEnable() {
            return isFirstTimeOfferEnable;
        }

        public void setIsPromoCodeEnable(int isPromoCodeEnable) {
            this.isPromoCodeEnable = isPromoCodeEnable;
        }

        public void setIsFirstTimeOfferEnable(int isFirstTimeOfferEnable) {
            this.isFirstTimeOfferEnable = isFirstTimeOfferEnable;
        }

        public String getApiLoginId() {
            return ApiLoginId;
        }

        public void setApiLoginId(String apiLoginId) {
            ApiLoginId = apiLoginId;
        }

        public String getUser_timezone() {
            return user_timezone;
        }

        public void setUser_timezone(String user_timezone) {
            this.user_timezone = user_timezone;
        }

        public String getVatName() {
            return vatName;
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

        public DateTimeFormat getDateTime_format() {
            return dateTime_format;
        }

        public void setDateTime_format(DateTimeFormat dateTime_format) {
            this.dateTime_format = dateTime_format;
        }

        public String getPublicAPIKey() {
            return publicAPIKey;
        }

        public void setPublicAPIKey(String publicAPIKey) {
            this.publicAPIKey = publicAPIKey;
        }

        public Currency getCurrency() {
            return currency;
        }

        public void setCurrency(Currency currency) {
            this.currency = currency;
        }

        public Company getCompany() {
            return company;
        }

        public void setCompany(Company company) {
            this.company = company;
        }

        public String getAccess_token() {
            return access_token;
        }

        public void setAccess_token(String access_token) {
            this.access_token = access_token;
        }

        public Boolean getActive_status() {
            return active_status;
        }

        public void setActive_status(Boolean active_status) {
            this.active_status = active_status;
        }

        public String getDisplay_name() {
            return display_name;
        }

        public void setDisplay_name(String display_name) {
            this.display_name = display_name;
        }

        /**
         * Returns 0.0 for a null latitude without storing it, so the field stays null and a
         * missing position reads the same as a real 0. For example, a reply without "lat" gives
         * getLat() == 0.0, but Gson by default skips null fields, so writing the object back out
         * omits "lat".
         */
        public Double getLat() {
            if(this.lat==null)
                return 0.0;
            return lat;
        }

        public void setLat(Double lat) {
            this.lat = lat;
        }

        /**
         * Same fallback as getLat: a null longitude reads as 0.0 but is not written back to the
         * field.
         */
        public Double getLon() {
            if(this.lon==null)
                return 0.0;
            return lon;
        }

        public void setLon(Double lon) {
            this.lon = lon;
        }

        public int getCustomer_id() {
            return customer_id;
        }

        public void setCustomer_id(int customer_id) {
            this.customer_id = customer_id;
        }

        /**
         * Plain int getter with no fallback, since the primitive field already defaults to 0.
         */
        public int getBooking_count() {
            return booking_count;
        }

        public void setBooking_count(int booking_count) {
            this.booking_count = booking_count;
        }


    }
}
