/*
 * Gson-mapped record of one company's settings. Each field has a SerializedName naming its JSON
 * key, and every method gets or sets one field, except getCountryId, which parses the text
 * country_id into an int on each call. Flags marked with NumberToBooleanAdapter and dates marked
 * with TimestampToDate are read and written through those adapters rather than Gson's defaults.
 * The fee fields, country_name and the in-app flags declared after first_time_offer have getters
 * but no setters, so they get their values only when a JSON document is read into the object.
 */
package au.jallemex.app.api.respone.customer;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.api.adapters.TimestampToDate;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Has only the implicit no-argument constructor, so fields whose keys are missing from the JSON
 * keep Java defaults: 0, 0.0, false or null.
 */
public class Company {

    /**
     * Gson matches the SerializedName string, not the field name: renaming a field keeps the
     * mapping, while editing the string silently leaves that field at its default.
     */
    @SerializedName("business_type")
    private String business_type;

    /**
     * Read and written through NumberToBooleanAdapter instead of Gson's built-in boolean handling;
     * if the key is absent the adapter is never called and the field stays false.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("include_tax")
    private boolean include_tax;


    /**
     * Parsed as an int: a missing key leaves 0, and a value such as 3.5 or a non-numeric string
     * makes the whole parse fail instead of skipping this field.
     */
    @SerializedName("gateway_payment_id")
    private int gateway_payment_id;

    @SerializedName("payment_gateway")
    private String payment_gateway;

    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("use_twilio_account_customer")
    private boolean use_twilio_account_customer;

    /**
     * A missing key gives 0, which cannot be told apart from a server that sent 0.
     */
    @SerializedName("company_id")
    private int company_id;

    @SerializedName("city_id")
    private int city_id;

    /**
     * ABN and ACN are kept as String, so spaces or leading zeros in the received text are stored
     * as sent.
     */
    @SerializedName("company_abn")
    private String company_abn;

    @SerializedName("company_acn")
    private String company_acn;

    /**
     * The field name has an is_ prefix that the JSON key lacks; its getter is
     * is_use_twilio_account(), which does not follow the isX pattern of the other flag getters.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("use_twilio_account")
    private boolean is_use_twilio_account;

    /**
     * The four email fields are separate keys with no format check; any String, including an empty
     * one, is stored as given.
     */
    @SerializedName("company_enquiries_email")
    private String company_enquiries_email;

    @SerializedName("company_name")
    private String company_name;

    @SerializedName("company_accounts_email")
    private String company_accounts_email;

    @SerializedName("company_invoices_email")
    private String company_invoices_email;

    @SerializedName("company_po_box")
    private String company_po_box;

    @SerializedName("company_complaints_email")
    private String company_complaints_email;

    /**
     * Held as int, so a JSON value such as 10.5 fails parsing instead of being rounded;
     * company_vat below behaves the same way.
     */
    @SerializedName("company_gst")
    private int company_gst;



    /**
     * A JSON string such as "0800" keeps its leading zero here, which an int field would lose.
     */
    @SerializedName("company_postcode")
    private String company_postcode;



    @SerializedName("company_state")
    private String company_state;


    /**
     * Converted by TimestampToDate in both directions; the getter and setter hand over the same
     * Date object, so a caller that mutates the returned Date changes this company's value.
     */
    @JsonAdapter(TimestampToDate.class)
    @SerializedName("company_gst_date_registered")
    private Date company_gst_date_registered;

    @SerializedName("company_street_address")
    private String company_street_address;

    @SerializedName("company_fax")
    private String company_fax;

    @SerializedName("company_suburb")
    private String company_suburb;

    @SerializedName("company_business_name")
    private String company_business_name;

    @SerializedName("company_emergency_phone")
    private String company_emergency_phone;

    /**
     * The logo, invoice logo, signature logo and favicon fields hold whatever String the server
     * sends; nothing here loads or checks them.
     */
    @SerializedName("company_invoice_logo")
    private String company_invoice_logo;

    @SerializedName("company_vat")
    private int company_vat;

    /**
     * An int, so a JSON number above 2147483647 fails the parse rather than wrapping round.
     */
    @SerializedName("created")
    private int created;

    @SerializedName("company_logo")
    private String company_logo;

    @SerializedName("company_signature_logo")
    private String company_signature_logo;

    /**
     * Both trade license dates go through TimestampToDate; a missing key leaves null, so code that
     * compares start with expiry has to handle null on either side.
     */
    @JsonAdapter(TimestampToDate.class)
    @SerializedName("trade_license_expiry")
    private Date trade_license_expiry;

    @JsonAdapter(TimestampToDate.class)
    @SerializedName("trade_license_start")
    private Date trade_license_start;

    /**
     * A String, so values such as "12A" or "3-5" are kept exactly as received.
     */
    @SerializedName("company_street_no")
    private String company_street_no;

    @SerializedName("company_trading_name")
    private String company_trading_name;

    @SerializedName("company_unit_lot_no")
    private String company_unit_lot_no;

    @SerializedName("company_website")
    private String company_website;

    @SerializedName("favicon")
    private String favicon;

    /**
     * Phone, mobile and fax numbers are Strings, so a leading 0 or + in the received text
     * survives.
     */
    @SerializedName("company_phone1")
    private String company_phone1;

    @SerializedName("company_mobile1")
    private String company_mobile1;

    @SerializedName("company_phone2")
    private String company_phone2;

    @SerializedName("company_phone3")
    private String company_phone3;

    /**
     * The six ...updated fields have no adapter; their text is stored unparsed, unlike the Date
     * fields above.
     */
    @SerializedName("mobile1updated")
    private String mobile1updated;

    @SerializedName("mobile2updated")
    private String mobile2updated;

    @SerializedName("mobile3updated")
    private String mobile3updated;

    @SerializedName("phone1updated")
    private String phone1updated;

    @SerializedName("phone2updated")
    private String phone2updated;

    @SerializedName("phone3updated")
    private String phone3updated;

    /**
     * Class, number and status are raw text; only the start and expiry dates are converted to
     * Date.
     */
    @SerializedName("trade_license_class")
    private String trade_license_class;

    @SerializedName("trade_license_number")
    private String trade_license_number;

    @SerializedName("company_mobile2")
    private String company_mobile2;

    @SerializedName("trade_license_status")
    private String trade_license_status;

    @SerializedName("company_mobile3")
    private String company_mobile3;

    /**
     * Kept as the received text; getCountryId turns it into a number whenever it is called.
     */
    @SerializedName("country_id")
    private String country_id;

    public String getBusiness_type() {
        return business_type;
    }

    public void setBusiness_type(String business_type) {
        this.business_type = business_type;
    }

    public boolean isInclude_tax() {
        return include_tax;
    }

    public void setInclude_tax(boolean include_tax) {
        this.include_tax = include_tax;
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

    public boolean isUse_twilio_account_customer() {
        return use_twilio_account_customer;
    }

    public void setUse_twilio_account_customer(boolean use_twilio_account_customer) {
        this.use_twilio_account_customer = use_twilio_account_customer;
    }

    public int getCompany_id() {
        return company_id;
    }

    public int getCity_id() {
        return city_id;
    }

    public String getCompany_abn() {
        return company_abn;
    }

    public String getCompany_acn() {
        return company_acn;
    }

    /**
     * Returns the field bound to the use_twilio_account key, which is paired with
     * setIs_use_twilio_account below.
     */
    public boolean is_use_twilio_account() {
        return is_use_twilio_account;
    }


    public void setIs_use_twilio_account(boolean is_use_twilio_account) {
        this.is_use_twilio_account = is_use_twilio_account;
    }

    public String getCompany_enquiries_email() {
        return company_enquiries_email;
    }

    public String getCompany_name() {
        return company_name;
    }

    public String getCompany_accounts_email() {
        return company_accounts_email;
    }

    public String getCompany_invoices_email() {
        return company_invoices_email;
    }

    public String getCompany_po_box() {
        return company_po_box;
    }

    public String getCompany_complaints_email() {
        return company_complaints_email;
    }

    public int getCompany_gst() {
        return company_gst;
    }

    public String getCompany_postcode() {
        return company_postcode;
    }

    public String getCompany_state() {
        return company_state;
    }

    public java.util.Date getCompany_gst_date_registered() {
        return company_gst_date_registered;
    }

    public String getCompany_street_address() {
        return company_street_address;
    }

    public String getCompany_fax() {
        return company_fax;
    }

    public String getCompany_suburb() {
        return company_suburb;
    }

    public String getCompany_business_name() {
        return company_business_name;
    }

    public String getCompany_emergency_phone() {
        return company_emergency_phone;
    }

    public String getCompany_invoice_logo() {
        return company_invoice_logo;
    }

    public int getCompany_vat() {
        return company_vat;
    }

    public int getCreated() {
        return created;
    }

    public String getCompany_logo() {
        return company_logo;
    }

    public String getCompany_signature_logo() {
        return company_signature_logo;
    }

    public Date getTrade_license_expiry() {
        return trade_license_expiry;
    }

    public Date getTrade_license_start() {
        return trade_license_start;
    }

    public String getCompany_street_no() {
        return company_street_no;
    }

    public String getCompany_trading_name() {
        return company_trading_name;
    }

    public String getCompany_unit_lot_no() {
        return company_unit_lot_no;
    }

    public String getCompany_website() {
        return company_website;
    }

    public String getFavicon() {
        return favicon;
    }

    public String getCompany_phone1() {
        return company_phone1;
    }

    public String getCompany_mobile1() {
        return company_mobile1;
    }

    public String getCompany_phone2() {
        return company_phone2;
    }

    public String getCompany_phone3() {
        return company_phone3;
    }

    public String getMobile1updated() {
        return mobile1updated;
    }

    public String getMobile2updated() {
        return mobile2updated;
    }

    public String getPhone1updated() {
        return phone1updated;
    }

    public String getMobile3updated() {
        return mobile3updated;
    }

    public String getPhone2updated() {
        return phone2updated;
    }

    public String getPhone3updated() {
        return phone3updated;
    }

    public String getTrade_license_class() {
        return trade_license_class;
    }

    public String getTrade_license_number() {
        return trade_license_number;
    }

    public String getCompany_mobile2() {
        return company_mobile2;
    }

    public String getTrade_license_status() {
        return trade_license_status;
    }

    public String getCompany_mobile3() {
        return company_mobile3;
    }

    public String getCountry_id() {
        return country_id;
    }

    /**
     * Each setter overwrites one field with no validation; a null String or Date argument is
     * stored as null.
     */
    public void setCity_id(int city_id) {
        this.city_id = city_id;
    }

    public void setCompany_abn(String company_abn) {
        this.company_abn = company_abn;
    }

    public void setCompany_accounts_email(String company_accounts_email) {
        this.company_accounts_email = company_accounts_email;
    }

    public void setCompany_acn(String company_acn) {
        this.company_acn = company_acn;
    }

    public void setCompany_business_name(String company_business_name) {
        this.company_business_name = company_business_name;
    }

    public void setCompany_complaints_email(String company_complaints_email) {
        this.company_complaints_email = company_complaints_email;
    }

    public void setCompany_enquiries_email(String company_enquiries_email) {
        this.company_enquiries_email = company_enquiries_email;
    }

    public void setCompany_gst(int company_gst) {
        this.company_gst = company_gst;
    }

    public void setCompany_emergency_phone(String company_emergency_phone) {
        this.company_emergency_phone = company_emergency_phone;
    }

    public void setCompany_fax(String company_fax) {
        this.company_fax = company_fax;
    }

    /**
     * Stores the caller's Date reference itself, so later changes to that Date object show up in
     * this company.
     */
    public void setCompany_gst_date_registered(java.util.Date company_gst_date_registered) {
        this.company_gst_date_registered = company_gst_date_registered;
    }

    public void setCompany_id(int company_id) {
        this.company_id = company_id;
    }

    public void setCompany_invoice_logo(String company_invoice_logo) {
        this.company_invoice_logo = company_invoice_logo;
    }

    public void setCompany_invoices_email(String company_invoices_email) {
        this.company_invoices_email = company_invoices_email;
    }

    public void setCompany_logo(String company_logo) {
        this.company_logo = company_logo;
    }

    public void setCompany_name(String company_name) {
        this.company_name = company_name;
    }

    public void setCompany_mobile1(String company_mobile1) {
        this.company_mobile1 = company_mobile1;
    }

    public void setCompany_mobile2(String company_mobile2) {
        this.company_mobile2 = company_mobile2;
    }

    public void setCompany_po_box(String company_po_box) {
        this.company_po_box = company_po_box;
    }

    public void setCompany_postcode(String company_postcode) {
        this.company_postcode = company_postcode;
    }

    public void setCompany_state(String company_state) {
        this.company_state = company_state;
    }

    public void setCompany_street_address(String company_street_address) {
        this.company_street_address = company_street_address;
    }

    public void setCompany_street_no(String company_street_no) {
        this.company_street_no = company_street_no;
    }

    public void setCompany_suburb(String company_suburb) {
        this.company_suburb = company_suburb;
    }

    public void setCompany_signature_logo(String company_signature_logo) {
        this.company_signature_logo = company_signature_logo;
    }

    public void setCompany_unit_lot_no(String company_unit_lot_no) {
        this.company_unit_lot_no = company_unit_lot_no;
    }

    public void setCompany_trading_name(String company_trading_name) {
        this.company_trading_name = company_trading_name;
    }

    public void setCompany_mobile3(String company_mobile3) {
        this.company_mobile3 = company_mobile3;
    }

    public void setCompany_phone1(String company_phone1) {
        this.company_phone1 = company_phone1;
    }

    public void setCompany_website(String company_website) {
        this.company_website = company_website;
    }

    public void setCompany_phone2(String company_phone2) {
        this.company_phone2 = company_phone2;
    }

    public void setCompany_phone3(String company_phone3) {
        this.company_phone3 = company_phone3;
    }

    public void setFavicon(String favicon) {
        this.favicon = favicon;
    }

    public void setCompany_vat(int company_vat) {
        this.company_vat = company_vat;
    }

    /**
     * Accepts any int, including negative values; nothing is converted until Gson next writes the
     * object out.
     */
    public void setCreated(int created) {
        this.created = created;
    }

    public void setMobile1updated(String mobile1updated) {
        this.mobile1updated = mobile1updated;
    }

    public void setMobile2updated(String mobile2updated) {
        this.mobile2updated = mobile2updated;
    }

    public void setMobile3updated(String mobile3updated) {
        this.mobile3updated = mobile3updated;
    }

    public void setCountry_id(String country_id) {
        this.country_id = country_id;
    }

    public void setPhone1updated(String phone1updated) {
        this.phone1updated = phone1updated;
    }

    public void setPhone2updated(String phone2updated) {
        this.phone2updated = phone2updated;
    }

    public void setPhone3updated(String phone3updated) {
        this.phone3updated = phone3updated;
    }

    public void setTrade_license_class(String trade_license_class) {
        this.trade_license_class = trade_license_class;
    }

    /**
     * Keeps the caller's Date reference and does not check that expiry falls after
     * trade_license_start.
     */
    public void setTrade_license_expiry(java.util.Date trade_license_expiry) {
        this.trade_license_expiry = trade_license_expiry;
    }

    public void setTrade_license_number(String trade_license_number) {
        this.trade_license_number = trade_license_number;
    }

    public void setTrade_license_start(java.util.Date trade_license_start) {
        this.trade_license_start = trade_license_start;
    }

    public void setTrade_license_status(String trade_license_status) {
        this.trade_license_status = trade_license_status;
    }

    /**
     * A double, so both 10 and 12.5 in the JSON parse; a missing key reads as 0.0, the same as an
     * explicit zero offer.
     */
    @SerializedName("first_time_offer")
    private double first_time_offer;


    public double getFirst_time_offer() {
        return first_time_offer;
    }

    public void setFirst_time_offer(double first_time_offer) {
        this.first_time_offer = first_time_offer;
    }

    /**
     * No setter exists for this or cancellation_fee; both default to 0.0 when their keys are
     * missing.
     */
    @SerializedName("call_out_fee")
    private double call_out_fee;

    @SerializedName("cancellation_fee")
    private double cancellation_fee;

    /**
     * A separate key from country_id; nothing here keeps the name and the id consistent.
     */
    @SerializedName("country_name")
    private String country_name;

    /**
     * This flag and the nine after it go through NumberToBooleanAdapter and have getters only;
     * each missing key leaves false.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("hide_full_address_in_app")
    private boolean hide_full_address_in_app;

    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("request_access_in_app")
    private boolean request_access_in_app;

    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("show_customer_number_in_app")
    private boolean show_customer_number_in_app;

    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("show_property_type")
    private boolean show_property_type;

    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("service_always_accepted")
    private boolean service_always_accepted;

    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("activate_today_process")
    private boolean activate_today_process;

    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("activate_accept_reject_alarm")
    private boolean activate_accept_reject_alarm;

    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("activate_leave_now_alarm")
    private boolean activate_leave_now_alarm;

    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("enable_previous_day_alarm")
    private boolean enable_previous_day_alarm;

    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("activate_auto_checkin_checkout")
    private boolean activate_auto_checkin_checkout;

    public double getCall_out_fee() {
        return call_out_fee;
    }

    public double getCancellation_fee() {
        return cancellation_fee;
    }

    /**
     * country_id as a number; 0 when it is missing or not numeric.
     */
    public int getCountryId() {
        // parseInt throws NumberFormatException for null as well as for bad text, so the one catch
        // covers both: "61" gives 61, "+61" gives 61, but " 7" with a space, "12.0" and
        // "99999999999" all give 0.
        try {
            return Integer.parseInt(country_id);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getCountry_name() {
        return country_name;
    }

    /**
     * Uses a get prefix where most neighbouring flag getters use is; both kinds simply return the
     * field.
     */
    public boolean getHide_full_address_in_app() {
        return hide_full_address_in_app;
    }

    public boolean getRequest_access_in_app() {
        return request_access_in_app;
    }

    public boolean getShow_customer_number_in_app() {
        return show_customer_number_in_app;
    }

    /**
     * Like every flag getter in this block, it returns false both for an absent key and for an
     * explicit false value.
     */
    public boolean isShow_property_type() {
        return show_property_type;
    }

    public boolean isService_always_accepted() {
        return service_always_accepted;
    }

    public boolean isActivate_today_process() {
        return activate_today_process;
    }

    public boolean isActivate_accept_reject_alarm() {
        return activate_accept_reject_alarm;
    }

    public boolean isActivate_leave_now_alarm() {
        return activate_leave_now_alarm;
    }

    public boolean isEnable_previous_day_alarm() {
        return enable_previous_day_alarm;
    }

    /**
     * The last flag in the block; false may mean either that the key was absent or that the
     * adapter produced false, and the two cases cannot be told apart here.
     */
    public boolean isActivate_auto_checkin_checkout() {
        return activate_auto_checkin_checkout;
    }
}
