/*
 * Carries the account-wide settings returned with the service categories: the category list, a
 * message type and text, an authorization flag, currency and tax settings, payment gateway values,
 * feature switches for uploads, addresses, bookings and the service list, and a set of attachment
 * strings. Gson fills the fields by their @SerializedName keys, and several keys differ from the
 * field names. Fields marked with NumberToBooleanAdapter are read through that adapter rather than
 * Gson's own boolean parsing, while the referral-code and first-time-offer switches stay plain
 * ints. Five getters replace a missing value with a default and store it, so after the first call
 * the object holds that default and a later serialization writes it out.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.db.table.ContractorServicesCategories;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class CategoriesServicesResponse implements Serializable {
    /**
     * Taken as is from the "categories" array; null when the key is absent.
     */
    @SerializedName("categories")
    private ArrayList<ContractorServicesCategories> categories;
    @SerializedName("type")
    private Utils.MessageType type;
    @SerializedName("msg")
    private String msg;
    /**
     * The key keeps the spelling "authrezed", and the annotation string, not the field name,
     * decides what is read.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private boolean authrezed;
    @SerializedName("currency_symbol")
    private String currency_symbol;
    @SerializedName("vatName")
    private String vatName;
    @SerializedName("vatValue")
    private double vatValue;
    /**
     * The key is "dateTime_format" although the field and its accessors say date_format.
     */
    @SerializedName("dateTime_format")
    private DateTimeFormat date_format;
    /**
     * Primitive ints and doubles like this one stay 0 when their key is missing, so a 0 cannot be
     * told apart from an absent value.
     */
    @SerializedName("gateway_payment_id")
    private int gateway_payment_id;
    @SerializedName("payment_gateway")
    private String payment_gateway;
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("upload_image_forms")
    private boolean isUpload_image_forms;
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("is_upload_image_mandatory")
    private boolean isUploadImageMandatory;
    @SerializedName("currency_acronym")
    private String currency_acronym;
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("show_property_type")
    private boolean show_property_type;
    @SerializedName("first_time_offer")
    private double first_time_offer;
    /**
     * Mapped from "enabled_referral_code" and kept as an int with no adapter, unlike the boolean
     * switches, so the raw number reaches callers through getIsPromoCodeEnable.
     */
    @SerializedName("enabled_referral_code")
    private int isPromoCodeEnable;
    /**
     * Mapped from "enabled_first_time_offer_new", also a plain int with no adapter.
     */
    @SerializedName("enabled_first_time_offer_new")
    private int isFirstTimeOfferEnable;
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("multiple_bookings")
    private boolean multiple_bookings;
    /**
     * Both strings are read as sent; their getters turn null into an empty string.
     */
    @SerializedName("ApiLoginId")
    private String ApiLoginId;
    @SerializedName("publicAPIKey")
    private String publicAPIKey;
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("view_payment_form")
    private boolean view_payment_form;
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("include_tax")
    private boolean include_tax;
    /**
     * Mapped from "new_payment_methods_page_message".
     */
    @SerializedName("new_payment_methods_page_message")
    private String paymentMethodsMessage;
    /**
     * Mapped from "show_service_description_on_the_image_in_app"; the field and accessor names do
     * not follow the key.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("show_service_description_on_the_image_in_app")
    private boolean newServiceViewDisplayType;
    /**
     * Mapped from "show_service_search_bar_in_app".
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("show_service_search_bar_in_app")
    private boolean showSearchIconInServiceList;
    /**
     * A separate Currency object, apart from currency_symbol and currency_acronym, which arrive
     * under their own keys; nothing here keeps the three in step.
     */
    @SerializedName("currency")
    private Currency currency;
    @SerializedName("google_maps_api_key_for_mobile")
    private String google_maps_api_key_for_mobile;
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("show_free_parking")
    private boolean show_free_parking;
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("enable_second_address")
    private boolean enable_second_address;
    @SerializedName("second_address_label")
    private String second_address_label;
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("enable_third_address")
    private boolean enable_third_address;
    @SerializedName("third_address_label") private String third_address_label;
    @SerializedName("address_label") private String address_label;
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("at_least_one_property_required")
    private boolean at_least_one_property_required;    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("show_customer_forms")
    private boolean show_customer_forms;
    @SerializedName("upload_text_note")
    private String upload_text_note;
    /**
     * attachments_path and the six attachment strings after it are taken as plain text, with no
     * defaulting in their getters.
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
        this.company_image_attachment=company_image_attachment;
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

    public String getUpload_text_note() {
        return upload_text_note;
    }

    public void setUpload_text_note(String upload_text_note) {
        this.upload_text_note = upload_text_note;
    }

    public boolean isShow_customer_forms() {
        return show_customer_forms;
    }

    public void setShow_customer_forms(boolean show_customer_forms) {
        this.show_customer_forms = show_customer_forms;
    }

    public boolean isAt_least_one_property_required() {
        return at_least_one_property_required;
    }

    public void setAt_least_one_property_required(boolean at_least_one_property_required) {
        this.at_least_one_property_required = at_least_one_property_required;
    }

    public String getAddress_label() {
        return address_label;
    }

    public void setAddress_label(String address_label) {
        this.address_label = address_label;
    }

    public boolean isEnable_second_address() {
        return enable_second_address;
    }

    public void setEnable_second_address(boolean enable_second_address) {
        this.enable_second_address = enable_second_address;
    }

    public String getSecond_address_label() {
        return second_address_label;
    }

    public void setSecond_address_label(String second_address_label) {
        this.second_address_label = second_address_label;
    }

    public boolean isEnable_third_address() {
        return enable_third_address;
    }

    public void setEnable_third_address(boolean enable_third_address) {
        this.enable_third_address = enable_third_address;
    }

    public String getThird_address_label() {
        return third_address_label;
    }

    public void setThird_address_label(String third_address_label) {
        this.third_address_label = third_address_label;
    }

    public String getGoogle_maps_api_key_for_mobile() {
        return google_maps_api_key_for_mobile;
    }

    public void setGoogle_maps_api_key_for_mobile(String google_maps_api_key_for_mobile) {
        this.google_maps_api_key_for_mobile = google_maps_api_key_for_mobile;
    }

    public boolean isShow_free_parking() {
        return show_free_parking;
    }

    public void setShow_free_parking(boolean show_free_parking) {
        this.show_free_parking = show_free_parking;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public boolean isView_payment_form() {
        return view_payment_form;
    }

    public void setView_payment_form(boolean view_payment_form) {
        this.view_payment_form = view_payment_form;
    }

    public boolean isInclude_tax() {
        return include_tax;
    }

    public void setInclude_tax(boolean include_tax) {
        this.include_tax = include_tax;
    }

    public boolean isShowSearchIconInServiceList() {
        return showSearchIconInServiceList;
    }

    public void setShowSearchIconInServiceList(boolean showSearchIconInServiceList) {
        this.showSearchIconInServiceList = showSearchIconInServiceList;
    }

    public boolean isNewServiceViewDisplayType() {
        return newServiceViewDisplayType;
    }

    public void setNewServiceViewDisplayType(boolean newServiceViewDisplayType) {
        this.newServiceViewDisplayType = newServiceViewDisplayType;
    }

    public String getPaymentMethodsMessage() {
        return paymentMethodsMessage;
    }

    public void setPaymentMethodsMessage(String paymentMethodsMessage) {
        this.paymentMethodsMessage = paymentMethodsMessage;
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

    public boolean isUpload_image_forms() {
        return isUpload_image_forms;
    }

    public void setUpload_image_forms(boolean isUpload_image_forms) {
        this.isUpload_image_forms = isUpload_image_forms;
    }

    public boolean isUploadImageMandatory() {
        return isUploadImageMandatory;
    }

    public void setUploadImageMandatory(boolean isUploadImageMandatory) {
        this.isUploadImageMandatory = isUploadImageMandatory;
    }

    /**
     * currency_acronym has no setter, so its value comes only from the "currency_acronym" key.
     */
    public String getCurrency_acronym() {
        return currency_acronym;
    }

    public boolean isShow_property_type() {
        return show_property_type;
    }

    public void setShow_property_type(boolean show_property_type) {
        this.show_property_type = show_property_type;
    }

    public double getFirst_time_offer() {
        return first_time_offer;
    }

    public void setFirst_time_offer(double first_time_offer) {
        this.first_time_offer = first_time_offer;
    }

    public Utils.MessageType getType() {
        return type;
    }

    public void setType(Utils.MessageType type) {
        this.type = type;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Returns the primitive flag boxed; setAuthrezed unboxes its argument, so passing null throws
     * NullPointerException.
     */
    public Boolean getAuthrezed() {
        return authrezed;
    }

    public void setAuthrezed(Boolean authrezed) {
        this.authrezed = authrezed;
    }

    public ArrayList<ContractorServicesCategories> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<ContractorServicesCategories> categories) {
        this.categories = categories;
    }

    public boolean isMultiple_bookings() {
        return multiple_bookings;
    }

    public void setMultiple_bookings(boolean multiple_bookings) {
        this.multiple_bookings = multiple_bookings;
    }

    /**
     * Defaults a missing symbol to "$" and keeps it: null becomes "$" on the first call and stays
     * "$" afterwards, while an empty string is returned unchanged.
     */
    public String getCurrency_symbol() {
        if (currency_symbol==null)
            currency_symbol="$";
        return currency_symbol;
    }

    public void setCurrency_symbol(String currency_symbol) {
        this.currency_symbol = currency_symbol;
    }

    /**
     * Returns "" instead of null and stores it, so callers can use string methods on the result
     * without a null check; getPublicAPIKey below does the same.
     */
    public String getApiLoginId() {
        if (ApiLoginId==null)
            ApiLoginId="";
        return ApiLoginId;
    }

    public void setApiLoginId(String apiLoginId) {
        ApiLoginId = apiLoginId;
    }

    public String getPublicAPIKey() {
        if (publicAPIKey==null)
            publicAPIKey="";
        return publicAPIKey;
    }

    public void setPublicAPIKey(String publicAPIKey) {
        this.publicAPIKey = publicAPIKey;
    }

    /**
     * Treats both null and the empty string as missing and stores "GST": null gives "GST" and ""
     * gives "GST", but " " with one space is kept, since equalsIgnoreCase("") matches only the
     * empty string.
     */
    public String getVatName() {
        if (vatName==null || vatName.equalsIgnoreCase(""))
            vatName="GST";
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

    /**
     * Creates a default DateTimeFormat when the key was absent and keeps that instance, so
     * repeated calls return the same object and changes made to it persist.
     */
    public DateTimeFormat getDate_format() {
        if (date_format==null)
            date_format=new DateTimeFormat();
        return date_format;
    }

    public void setDate_format(DateTimeFormat date_format) {
        this.date_format = date_format;
    }

    public void setIsFirstTimeOfferEnable(int isFirstTimeOfferEnable) {
        this.isFirstTimeOfferEnable = isFirstTimeOfferEnable;
    }

    public void setIsPromoCodeEnable(int isPromoCodeEnable) {
        this.isPromoCodeEnable = isPromoCodeEnable;
    }

    /**
     * Returns the raw int read from "enabled_first_time_offer_new", or 0 when that key was
     * missing.
     */
    public int getIsFirstTimeOfferEnable() {
        return isFirstTimeOfferEnable;
    }

    public int getIsPromoCodeEnable() {
        return isPromoCodeEnable;
    }
}
