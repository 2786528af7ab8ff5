/*
 * Holds the result of a flags request as Gson reads it. The outer object has two authorization
 * markers, a message and a message type, and a nested Flags object filled from the JSON "data"
 * key. Each JSON key is bound to a field through @SerializedName. Fields marked with @JsonAdapter
 * are parsed by NumberToBooleanAdapter instead of Gson's default handling. Every getter and setter
 * only reads or writes its field, except two getters in Flags that turn a stored upload-type
 * string into a boolean. Nothing here checks values or keeps fields consistent, so callers read
 * whatever parsing or the last setter left.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

/**
 * The implicit constructor sets nothing, so a key missing from the JSON leaves its field at the
 * Java default. For every field of this outer class that default is null, because all of them are
 * reference types.
 */
public class GetFlagsResponse {
    /**
     * Read from the key spelled "authrezed", which is a separate field from authorized. A response
     * carrying only one of the two keys leaves the other null, so a caller that wants either
     * signal must check both.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private Boolean authrezed;
    /**
     * Boxed Boolean rather than boolean, so an absent key stays null and can be told apart from an
     * explicit false value.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authorized")
    private Boolean authorized;
    /**
     * The JSON key "data" is bound to the field named flags. Renaming the Java field does not
     * change parsing, while editing the annotation value does.
     */
    @SerializedName("data")
    private Flags flags;
    @SerializedName("message")
    private String message;
    /**
     * Parsed into Utils.MessageType by Gson's handling of that type; the values it accepts are
     * defined there, not here.
     */
    @SerializedName("type")
    private Utils.MessageType type;

    /**
     * Returns the raw boxed value. A caller that unboxes it straight into a boolean gets a
     * NullPointerException when the key was absent.
     */
    public Boolean getAuthrezed() {
        return this.authrezed;
    }

    public void setAuthrezed(Boolean authrezed) {
        this.authrezed = authrezed;
    }

    /**
     * Same null rule as getAuthrezed: null means the "authorized" key was not sent, or was set to
     * null afterwards.
     */
    public Boolean getAuthorized() {
        return this.authorized;
    }

    /**
     * Passing null here is allowed and reproduces the state a missing key leaves after parsing.
     */
    public void setAuthorized(Boolean authorized) {
        this.authorized = authorized;
    }

    /**
     * Message text from the envelope, returned as received; null when the server omits it.
     */
    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Returns the parsed type, or null when the "type" key was absent.
     */
    public Utils.MessageType getType() {
        return this.type;
    }

    public void setType(Utils.MessageType type) {
        this.type = type;
    }

    /**
     * Returns the object parsed from "data", or null if that key was absent or null. Any call on
     * the returned Flags therefore needs a null guard first.
     */
    public Flags getFlags() {
        return this.flags;
    }

    public void setFlags(Flags flags) {
        this.flags = flags;
    }

    /**
     * Non-static inner class, so code outside parsing must create it through an existing response,
     * as response.new Flags(). When a key is missing, primitive fields default to false, 0 or 0.0,
     * and String fields default to null.
     */
    public class Flags {
        /**
         * Key and Java name both start with a capital letter and match the JSON exactly; the
         * accessors below use the usual camel-case method names around it.
         */
        @SerializedName("ApiLoginId")
        private String ApiLoginId;
        /**
         * Each field marked this way takes its value from NumberToBooleanAdapter. If the key is
         * absent the adapter is not called, and the primitive stays false.
         */
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("activate_accept_reject_alarm")
        private boolean activate_accept_reject_alarm;
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("activate_auto_checkin_checkout")
        private boolean activate_auto_checkin_checkout;
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("activate_leave_now_alarm")
        private boolean activate_leave_now_alarm;
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("activate_today_process")
        private boolean activate_today_process;
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("allow_customers_tip")
        private boolean allow_customers_tip;
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("allow_fieldworker_add_booking")
        private boolean allow_fieldworker_add_booking;
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("allow_fieldworker_add_customer")
        private boolean allow_fieldworker_add_customer;
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("allow_fieldworker_add_estimate")
        private boolean allow_fieldworker_add_estimate;
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("allow_fieldworker_add_invoice")
        private boolean allow_fieldworker_add_invoice;
        @JsonAdapter(NumberToBooleanAdapter.class)
        @DatabaseField(columnName = "allow_updating_today_process_on_other_statuses")
        private boolean allow_updating_today_process_on_other_statuses;
        /**
         * Attachment strings are stored exactly as received; nothing in this class joins them with
         * attachments_path or checks their form.
         */
        @SerializedName("attachments_path")
        private String attachments_path;
        @SerializedName("audio_attachment")
        private String audio_attachment;
        /**
         * Fees are read from JSON numbers into double, so an absent key yields 0.0, the same value
         * as a zero fee.
         */
        @SerializedName("call_out_fee")
        private double call_out_fee;
        @SerializedName("cancellation_fee")
        private double cancellation_fee;
        @SerializedName("company_image_attachment")
        private String company_image_attachment;
        /**
         * Integer fields become 0 when their key is missing, so 0 cannot be told apart from an
         * absent value.
         */
        @SerializedName("contractor_step")
        private int contractor_step;
        @SerializedName("customers_pic_attachment")
        private String customers_pic_attachment;
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("enable_previous_day_alarm")
        private boolean enable_previous_day_alarm;
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("enable_second_address")
        private boolean enable_second_address;
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("enable_third_address")
        private boolean enable_third_address;
        @SerializedName("files_attachment")
        private String files_attachment;
        /**
         * Integer id read as sent; a missing key leaves 0.
         */
        @SerializedName("gateway_payment_id")
        private int gateway_payment_id;
        /**
         * Held as a plain string and returned unchanged by its getter.
         */
        @SerializedName("google_maps_api_key_for_mobile")
        private String google_maps_api_key_for_mobile;
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("has_another_user_role")
        private boolean has_another_user_role;
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("has_properties")
        private boolean has_properties;
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("hide_full_address_in_app")
        private boolean hide_full_address_in_app;
        @SerializedName("image_attachment")
        private String image_attachment;
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("include_tax")
        private boolean include_tax;
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("mobile_send_estimate_flag")
        private boolean mobile_send_estimate_flag;
        /**
         * Gateway name text, kept as sent and paired with gateway_payment_id only by the caller.
         */
        @SerializedName("payment_gateway")
        private String payment_gateway;
        @SerializedName("product_required")
        private int product_required;
        @SerializedName("product_visibility")
        private int product_visibility;
        /**
         * Package-private, unlike the other fields, so classes in this package can read or assign
         * it directly without the accessor methods.
         */
        @SerializedName("publicAPIKey")
        String publicAPIKey;
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("request_access_in_app")
        private boolean request_access_in_app;
        @SerializedName("second_address_label")
        private String second_address_label;
        /**
         * The interval is kept as a string, with its unit in the next field; turning the pair into
         * a duration is left to the reader.
         */
        @SerializedName("send_fieldworker_location_every")
        private String send_fieldworker_location_every;
        @SerializedName("send_fieldworker_location_time_unit")
        private String send_fieldworker_location_time_unit;
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("service_always_accepted")
        private boolean service_always_accepted;
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("show_billing_info_for_fieldworker")
        private boolean show_billing_info_for_fieldworker;
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("show_customer_number_in_app")
        private boolean show_customer_number_in_app;
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("show_fieldworker_share")
        private boolean show_fieldworker_share;
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("show_free_parking")
        private boolean show_free_parking;
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("show_property_type")
        private boolean show_property_type;
        /**
         * The only boxed Boolean in Flags, so an absent key leaves null instead of false, and its
         * getter passes that null through.
         */
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("show_update_needed_in_app")
        private Boolean show_update_needed_in_app;
        @SerializedName("step_indicator")
        private boolean step_indicator;
        @SerializedName("third_address_label")
        private String third_address_label;
        /**
         * Timezone text is kept as sent; no conversion to a zone object happens in this class.
         */
        @SerializedName("timezone")
        private String timezone;
        @SerializedName("tip_message")
        private String tip_message;
        @SerializedName("twilio_number")
        private String twilio_number;
        /**
         * Raw upload type text for check-in. Its getter does not return the text but reports
         * whether it equals "mandatory".
         */
        @SerializedName("type_upload_photos_check_in")
        private String type_upload_photos_check_in;
        @SerializedName("type_upload_photos_check_out")
        private String type_upload_photos_check_out;
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("universal_login")
        private boolean universal_login;
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("upload_photos_check_in")
        private boolean upload_photos_check_in;
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("upload_photos_check_out")
        private boolean upload_photos_check_out;
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("use_twilio_account")
        private boolean use_twilio_account;
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("use_twilio_account_customer")
        private boolean use_twilio_account_customer;
        @SerializedName("user_attachment")
        private String user_attachment;
        /**
         * VAT value read from a JSON number into double; 0.0 when absent.
         */
        @SerializedName("vatValue")
        private double vatValue;
        @SerializedName("work_type")
        private String work_type;
        /**
         * The explicit false initializer matches the primitive default, so an unset field reads
         * false whether or not the initializer ran.
         */
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("add_custom_services")
        private boolean add_custom_services = false;

        /**
         * Like the other accessors in Flags, this returns the value left by parsing or by the last
         * setter call, with no caching or conversion.
         */
        public boolean isHas_properties() {
            return this.has_properties;
        }

        public void setHas_properties(boolean has_properties) {
            this.has_properties = has_properties;
        }

        /**
         * Reports false both for an explicit false value and for a missing "allow_customers_tip"
         * key.
         */
        public boolean isAllow_customers_tip() {
            return this.allow_customers_tip;
        }

        public void setAllow_customers_tip(boolean allow_customers_tip) {
            this.allow_customers_tip = allow_customers_tip;
        }

        /**
         * Tip message text returned as received; null when not sent.
         */
        public String getTip_message() {
            return this.tip_message;
        }

        public void setTip_message(String tip_message) {
            this.tip_message = tip_message;
        }

        public String getImage_attachment() {
            return this.image_attachment;
        }

        public void setImage_attachment(String image_attachment) {
            this.image_attachment = image_attachment;
        }

        public String getCompany_image_attachment() {
            return this.company_image_attachment;
        }

        public void setCompany_image_attachment(String company_image_attachment) {
            this.company_image_attachment = company_image_attachment;
        }

        public String getAudio_attachment() {
            return this.audio_attachment;
        }

        public void setAudio_attachment(String audio_attachment) {
            this.audio_attachment = audio_attachment;
        }

        public String getFiles_attachment() {
            return this.files_attachment;
        }

        public void setFiles_attachment(String files_attachment) {
            this.files_attachment = files_attachment;
        }

        public String getUser_attachment() {
            return this.user_attachment;
        }

        public void setUser_attachment(String user_attachment) {
            this.user_attachment = user_attachment;
        }

        public String getCustomers_pic_attachment() {
            return this.customers_pic_attachment;
        }

        public void setCustomers_pic_attachment(String customers_pic_attachment) {
            this.customers_pic_attachment = customers_pic_attachment;
        }

        public String getAttachments_path() {
            return this.attachments_path;
        }

        public void setAttachments_path(String attachments_path) {
            this.attachments_path = attachments_path;
        }

        public boolean isActivate_accept_reject_alarm() {
            return this.activate_accept_reject_alarm;
        }

        public void setActivate_accept_reject_alarm(boolean activate_accept_reject_alarm) {
            this.activate_accept_reject_alarm = activate_accept_reject_alarm;
        }

        /**
         * Returns the boxed value unchanged, so the result may be null, and unboxing it without a
         * check throws.
         */
        public Boolean getShow_update_needed_in_app() {
            return this.show_update_needed_in_app;
        }

        /**
         * Accepts null, which restores the state a missing key leaves.
         */
        public void setShow_update_needed_in_app(Boolean show_update_needed_in_app) {
            this.show_update_needed_in_app = show_update_needed_in_app;
        }

        /**
         * Number text returned as received; no formatting or checking is applied.
         */
        public String getTwilio_number() {
            return this.twilio_number;
        }

        public void setTwilio_number(String twilio_number) {
            this.twilio_number = twilio_number;
        }

        public boolean isEnable_second_address() {
            return this.enable_second_address;
        }

        public void setEnable_second_address(boolean enable_second_address) {
            this.enable_second_address = enable_second_address;
        }

        public boolean isEnable_third_address() {
            return this.enable_third_address;
        }

        public void setEnable_third_address(boolean enable_third_address) {
            this.enable_third_address = enable_third_address;
        }

        public String getSecond_address_label() {
            return this.second_address_label;
        }

        public void setSecond_address_label(String second_address_label) {
            this.second_address_label = second_address_label;
        }

        public String getThird_address_label() {
            return this.third_address_label;
        }

        public void setThird_address_label(String third_address_label) {
            this.third_address_label = third_address_label;
        }

        /**
         * Reports false both when the server sent false and when the key was missing, since the
         * field starts false.
         */
        public boolean isAdd_custom_services() {
            return this.add_custom_services;
        }

        public void setAdd_custom_services(boolean add_custom_services) {
            this.add_custom_services = add_custom_services;
        }

        public boolean isAllow_updating_today_process_on_other_statuses() {
            return this.allow_updating_today_process_on_other_statuses;
        }

        public void setAllow_updating_today_process_on_other_statuses(boolean allow_updating_today_process_on_other_statuses) {
            this.allow_updating_today_process_on_other_statuses = allow_updating_today_process_on_other_statuses;
        }

        /**
         * Returns the interval text unparsed; its unit comes from
         * getSend_fieldworker_location_time_unit, and the two must be read together.
         */
        public String getSend_fieldworker_location_every() {
            return this.send_fieldworker_location_every;
        }

        public void setSend_fieldworker_location_every(String send_fieldworker_location_every) {
            this.send_fieldworker_location_every = send_fieldworker_location_every;
        }

        public String getSend_fieldworker_location_time_unit() {
            return this.send_fieldworker_location_time_unit;
        }

        public void setSend_fieldworker_location_time_unit(String send_fieldworker_location_time_unit) {
            this.send_fieldworker_location_time_unit = send_fieldworker_location_time_unit;
        }

        public boolean isAllow_fieldworker_add_customer() {
            return this.allow_fieldworker_add_customer;
        }

        public void setAllow_fieldworker_add_customer(boolean allow_fieldworker_add_customer) {
            this.allow_fieldworker_add_customer = allow_fieldworker_add_customer;
        }

        public boolean isAllow_fieldworker_add_booking() {
            return this.allow_fieldworker_add_booking;
        }

        public void setAllow_fieldworker_add_booking(boolean allow_fieldworker_add_booking) {
            this.allow_fieldworker_add_booking = allow_fieldworker_add_booking;
        }

        public boolean isAllow_fieldworker_add_invoice() {
            return this.allow_fieldworker_add_invoice;
        }

        public void setAllow_fieldworker_add_invoice(boolean allow_fieldworker_add_invoice) {
            this.allow_fieldworker_add_invoice = allow_fieldworker_add_invoice;
        }

        public boolean isAllow_fieldworker_add_estimate() {
            return this.allow_fieldworker_add_estimate;
        }

        public void setAllow_fieldworker_add_estimate(boolean allow_fieldworker_add_estimate) {
            this.allow_fieldworker_add_estimate = allow_fieldworker_add_estimate;
        }

        public String getGoogle_maps_api_key_for_mobile() {
            return this.google_maps_api_key_for_mobile;
        }

        public void setGoogle_maps_api_key_for_mobile(String google_maps_api_key_for_mobile) {
            this.google_maps_api_key_for_mobile = google_maps_api_key_for_mobile;
        }

        public boolean isService_always_accepted() {
            return this.service_always_accepted;
        }

        public void setService_always_accepted(boolean service_always_accepted) {
            this.service_always_accepted = service_always_accepted;
        }

        public boolean isMobile_send_estimate_flag() {
            return this.mobile_send_estimate_flag;
        }

        public void setMobile_send_estimate_flag(boolean mobile_send_estimate_flag) {
            this.mobile_send_estimate_flag = mobile_send_estimate_flag;
        }

        /**
         * Returns the double as parsed, so 0.0 may mean either a zero fee or a missing key.
         */
        public double getCall_out_fee() {
            return this.call_out_fee;
        }

        public void setCall_out_fee(double call_out_fee) {
            this.call_out_fee = call_out_fee;
        }

        public double getCancellation_fee() {
            return this.cancellation_fee;
        }

        public void setCancellation_fee(double cancellation_fee) {
            this.cancellation_fee = cancellation_fee;
        }

        public boolean isShow_property_type() {
            return this.show_property_type;
        }

        public void setShow_property_type(boolean show_property_type) {
            this.show_property_type = show_property_type;
        }

        public boolean isUse_twilio_account() {
            return this.use_twilio_account;
        }

        public void setUse_twilio_account(boolean use_twilio_account) {
            this.use_twilio_account = use_twilio_account;
        }

        public boolean isUse_twilio_account_customer() {
            return this.use_twilio_account_customer;
        }

        public void setUse_twilio_account_customer(boolean use_twilio_account_customer) {
            this.use_twilio_account_customer = use_twilio_account_customer;
        }

        /**
         * Returns the integer as received; this class gives no meaning to particular values.
         */
        public int getProduct_visibility() {
            return this.product_visibility;
        }

        public void setProduct_visibility(int product_visibility) {
            this.product_visibility = product_visibility;
        }

        public int getProduct_required() {
            return this.product_required;
        }

        public void setProduct_required(int product_required) {
            this.product_required = product_required;
        }

        public boolean isRequest_access_in_app() {
            return this.request_access_in_app;
        }

        public void setRequest_access_in_app(boolean request_access_in_app) {
            this.request_access_in_app = request_access_in_app;
        }

        public boolean isActivate_leave_now_alarm() {
            return this.activate_leave_now_alarm;
        }

        public void setActivate_leave_now_alarm(boolean activate_leave_now_alarm) {
            this.activate_leave_now_alarm = activate_leave_now_alarm;
        }

        public boolean isEnable_previous_day_alarm() {
            return this.enable_previous_day_alarm;
        }

        public void setEnable_previous_day_alarm(boolean enable_previous_day_alarm) {
            this.enable_previous_day_alarm = enable_previous_day_alarm;
        }

        public boolean isActivate_auto_checkin_checkout() {
            return this.activate_auto_checkin_checkout;
        }

        public void setActivate_auto_checkin_checkout(boolean activate_auto_checkin_checkout) {
            this.activate_auto_checkin_checkout = activate_auto_checkin_checkout;
        }

        public boolean isShow_customer_number_in_app() {
            return this.show_customer_number_in_app;
        }

        public void setShow_customer_number_in_app(boolean show_customer_number_in_app) {
            this.show_customer_number_in_app = show_customer_number_in_app;
        }

        public boolean isInclude_tax() {
            return this.include_tax;
        }

        public void setInclude_tax(boolean include_tax) {
            this.include_tax = include_tax;
        }

        public boolean isHide_full_address_in_app() {
            return this.hide_full_address_in_app;
        }

        public void setHide_full_address_in_app(boolean hide_full_address_in_app) {
            this.hide_full_address_in_app = hide_full_address_in_app;
        }

        public boolean isUpload_photos_check_in() {
            return this.upload_photos_check_in;
        }

        public void setUpload_photos_check_in(boolean upload_photos_check_in) {
            this.upload_photos_check_in = upload_photos_check_in;
        }

        /**
         * Returns true only when the stored string equals "mandatory" ignoring case. "Mandatory"
         * or "MANDATORY" gives true, and "optional" gives false. Null gives false because the null
         * check runs before equalsIgnoreCase. The stored string itself cannot be read back through
         * this getter.
         */
        public boolean getType_upload_photos_check_in() {
            String uploadType = this.type_upload_photos_check_in;
            return uploadType != null && uploadType.equalsIgnoreCase("mandatory");
        }

        /**
         * Stores the raw text. After setType_upload_photos_check_in("MANDATORY"), the getter above
         * returns true.
         */
        public void setType_upload_photos_check_in(String type_upload_photos_check_in) {
            this.type_upload_photos_check_in = type_upload_photos_check_in;
        }

        public boolean isUpload_photos_check_out() {
            return this.upload_photos_check_out;
        }

        public void setUpload_photos_check_out(boolean upload_photos_check_out) {
            this.upload_photos_check_out = upload_photos_check_out;
        }

        /**
         * Same rule as the check-in version: true only for a case-insensitive match of
         * "mandatory", and false for null or any other text.
         */
        public boolean getType_upload_photos_check_out() {
            String uploadType = this.type_upload_photos_check_out;
            return uploadType != null && uploadType.equalsIgnoreCase("mandatory");
        }

        /**
         * Stores the raw text; only a case-insensitive "mandatory" makes the getter above return
         * true.
         */
        public void setType_upload_photos_check_out(String type_upload_photos_check_out) {
            this.type_upload_photos_check_out = type_upload_photos_check_out;
        }

        public boolean isShow_fieldworker_share() {
            return this.show_fieldworker_share;
        }

        public void setShow_fieldworker_share(boolean show_fieldworker_share) {
            this.show_fieldworker_share = show_fieldworker_share;
        }

        public boolean isShow_billing_info_for_fieldworker() {
            return this.show_billing_info_for_fieldworker;
        }

        public void setShow_billing_info_for_fieldworker(boolean show_billing_info_for_fieldworker) {
            this.show_billing_info_for_fieldworker = show_billing_info_for_fieldworker;
        }

        /**
         * Returns the VAT value as parsed; 0.0 when the key was absent.
         */
        public double getVatValue() {
            return this.vatValue;
        }

        public void setVatValue(double vatValue) {
            this.vatValue = vatValue;
        }

        public boolean isShow_free_parking() {
            return this.show_free_parking;
        }

        public void setShow_free_parking(boolean show_free_parking) {
            this.show_free_parking = show_free_parking;
        }

        public String getTimezone() {
            return this.timezone;
        }

        public void setTimezone(String timezone) {
            this.timezone = timezone;
        }

        public String getWork_type() {
            return this.work_type;
        }

        public void setWork_type(String work_type) {
            this.work_type = work_type;
        }

        /**
         * Returns the field named ApiLoginId. The setter's parameter apiLoginId differs from it
         * only by case, and Java treats the two as distinct names.
         */
        public String getApiLoginId() {
            return this.ApiLoginId;
        }

        public void setApiLoginId(String apiLoginId) {
            this.ApiLoginId = apiLoginId;
        }

        /**
         * Reads the package-private field, which code in this package may have assigned directly
         * without calling setPublicAPIKey.
         */
        public String getPublicAPIKey() {
            return this.publicAPIKey;
        }

        public void setPublicAPIKey(String publicAPIKey) {
            this.publicAPIKey = publicAPIKey;
        }

        public String getPayment_gateway() {
            return this.payment_gateway;
        }

        public void setPayment_gateway(String payment_gateway) {
            this.payment_gateway = payment_gateway;
        }

        /**
         * Returns 0 when the key was missing, the same value as an id of 0 sent by the server.
         */
        public int getGateway_payment_id() {
            return this.gateway_payment_id;
        }

        public void setGateway_payment_id(int gateway_payment_id) {
            this.gateway_payment_id = gateway_payment_id;
        }

        public int getContractor_step() {
            return this.contractor_step;
        }

        public void setContractor_step(int contractor_step) {
            this.contractor_step = contractor_step;
        }

        /**
         * Reflects Gson's built-in boolean parse of "step_indicator", not the number adapter used
         * by the other flags.
         */
        public boolean isStep_indicator() {
            return this.step_indicator;
        }

        public void setStep_indicator(boolean step_indicator) {
            this.step_indicator = step_indicator;
        }

        public boolean isUniversal_login() {
            return this.universal_login;
        }

        public void setUniversal_login(boolean universal_login) {
            this.universal_login = universal_login;
        }

        public boolean isHas_another_user_role() {
            return this.has_another_user_role;
        }

        public void setHas_another_user_role(boolean has_another_user_role) {
            this.has_another_user_role = has_another_user_role;
        }

        /**
         * Reports false both for a false value and for an absent "activate_today_process" key,
         * like every primitive flag in this class.
         */
        public boolean isActivate_today_process() {
            return this.activate_today_process;
        }

        public void setActivate_today_process(boolean activate_today_process) {
            this.activate_today_process = activate_today_process;
        }
    }
}
