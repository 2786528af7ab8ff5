/*
 * Models the JSON body of a login call for Gson, which fills each field from the key named in its
 * @SerializedName. The top level carries the outcome: type, msg, msg2, authrezed, links, role data
 * and the companies_result list. The "result" object is bound into the nested ResultObject, which
 * holds the account, token, location and company settings. Gson sets fields by reflection, so a
 * key missing from the JSON leaves its field at the Java default: null for objects and boxed
 * values, 0 for numbers and false for primitive booleans. Only getCountry_code, getLat, getLon and
 * getAuthrezed replace null; every other getter returns the field as stored.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.api.adapters.StringToDoubleAdapter;
import au.jallemex.app.api.respone.customer.Company;
import au.jallemex.app.db.table.BusinessAddress;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class LoginResponse {
    /**
     * Primitive int, so a body without customer_id yields 0 rather than null, and callers cannot
     * tell an absent id from a zero id.
     */
    @SerializedName("customer_id")
    private int customer_id;

    public int getCustomer_id() {
        return customer_id;
    }

    public void setCustomer_id(int customer_id) {
        this.customer_id = customer_id;
    }

    @SerializedName("type")
    private Utils.MessageType type;

    /**
     * Mirrors the object under the top-level "result" key. It mixes boxed and primitive types.
     * Boolean and Double fields can be null when their key is absent, while the int, float, double
     * and boolean fields fall back to 0 or false, so the two groups need different checks.
     */
    public class ResultObject {
        @SerializedName("vatName")
        private String vatName;

        /**
         * Read with Gson's default number handling, unlike lat and lon below, which go through
         * StringToDoubleAdapter. A value that cannot be read as a number makes the whole parse
         * fail.
         */
        @SerializedName("vatValue")
        private double vatValue;

        @SerializedName("work_type")
        private String work_type;

        @SerializedName("distance_unit")
        private String distance_unit;

        @SerializedName("assignment_method_message")
        private String assignment_method_message;

        /**
         * Read through NumberToBooleanAdapter instead of Gson's built-in boolean reading. The same
         * adapter is on show_fieldworker_share, show_billing_info_for_fieldworker and
         * universal_login.
         */
        @SerializedName("show_free_parking")
        @JsonAdapter(NumberToBooleanAdapter.class)
        private boolean show_free_parking;

        /**
         * The interval amount and its unit stay as two raw strings. No method here parses or
         * combines them, so a caller must read both getters together to know the interval.
         */
        @SerializedName("send_fieldworker_location_every")
        private String send_fieldworker_location_every;
        @SerializedName("send_fieldworker_location_time_unit")
        private String send_fieldworker_location_time_unit;


        @SerializedName("show_fieldworker_share")
        @JsonAdapter(NumberToBooleanAdapter.class)
        private boolean show_fieldworker_share;
        @SerializedName("show_billing_info_for_fieldworker")
        @JsonAdapter(NumberToBooleanAdapter.class)
        private boolean show_billing_info_for_fieldworker;

        @SerializedName("step_indicator")
        private boolean step_indicator;
        @SerializedName("universal_login")
        @JsonAdapter(NumberToBooleanAdapter.class)
        private boolean universal_login;

        /**
         * The key is the singular "business_address" while the field is a list. The JSON value
         * must be an array of BusinessAddress objects for Gson to bind it.
         */
        @SerializedName("business_address")
        private ArrayList<BusinessAddress> businessAddresses;

        @SerializedName("abn_abbreviation")
        private String abn_abbreviation;

        @SerializedName("acn_abbreviation")
        private String acn_abbreviation;

        @SerializedName("country_code")
        private String country_code;

        @SerializedName("timezone")
        private String timezone;

        /**
         * Primitive int, so an absent country_key reads as 0.
         */
        @SerializedName("country_key")
        private int country_key;


        /**
         * ApiLoginId, publicAPIKey and the later fields with no access modifier (user_id,
         * access_token, avatar and the rest) are package-private, so code in this package can
         * reach them without the getters.
         */
        @SerializedName("ApiLoginId")
        String ApiLoginId;
        @SerializedName("publicAPIKey")
        String publicAPIKey;
        @SerializedName("currency")
        private Currency currency;

        public String getSend_fieldworker_location_every() {
            return send_fieldworker_location_every;
        }

        public void setSend_fieldworker_location_every(String send_fieldworker_location_every) {
            this.send_fieldworker_location_every = send_fieldworker_location_every;
        }

        public String getSend_fieldworker_location_time_unit() {
            return send_fieldworker_location_time_unit;
        }

        public int getContractor_step() {
            return contractor_step;
        }

        public void setContractor_step(int contractor_step) {
            this.contractor_step = contractor_step;
        }

        /**
         * Declared after its accessors. Field position in the class has no effect on how Gson
         * binds the "contractor_step" key.
         */
        @SerializedName("contractor_step")
        private int contractor_step;

        public void setSend_fieldworker_location_time_unit(String send_fieldworker_location_time_unit) {
            this.send_fieldworker_location_time_unit = send_fieldworker_location_time_unit;
        }

        public boolean isShow_free_parking() {
            return show_free_parking;
        }

        public void setShow_free_parking(boolean show_free_parking) {
            this.show_free_parking = show_free_parking;
        }


        public boolean isStep_indicator() {
            return step_indicator;
        }

        public void setStep_indicator(boolean step_indicator) {
            this.step_indicator = step_indicator;
        }

        public boolean isUniversal_login() {
            return universal_login;
        }

        public void setUniversal_login(boolean universal_login) {
            this.universal_login = universal_login;
        }

        public ArrayList<BusinessAddress> getBusinessAddresses() {
            return businessAddresses;
        }

        public void setBusinessAddresses(ArrayList<BusinessAddress> businessAddresses) {
            this.businessAddresses = businessAddresses;
        }

        public boolean isShow_fieldworker_share() {
            return show_fieldworker_share;
        }

        public void setShow_fieldworker_share(boolean show_fieldworker_share) {
            this.show_fieldworker_share = show_fieldworker_share;
        }

        public boolean isShow_billing_info_for_fieldworker() {
            return show_billing_info_for_fieldworker;
        }

        public void setShow_billing_info_for_fieldworker(boolean show_billing_info_for_fieldworker) {
            this.show_billing_info_for_fieldworker = show_billing_info_for_fieldworker;
        }

        public String getWork_type() {
            return work_type;
        }

        public void setWork_type(String work_type) {
            this.work_type = work_type;
        }

        public String getDistance_unit() {
            return distance_unit;
        }

        public void setDistance_unit(String distance_unit) {
            this.distance_unit = distance_unit;
        }

        public String getAssignment_method_message() {
            return assignment_method_message;
        }

        public void setAssignment_method_message(String assignment_method_message) {
            this.assignment_method_message = assignment_method_message;
        }

        public String getApiLoginId() {
            return ApiLoginId;
        }

        public void setApiLoginId(String apiLoginId) {
            ApiLoginId = apiLoginId;
        }

        public String getTimezone() {
            return timezone;
        }

        public void setTimezone(String timezone) {
            this.timezone = timezone;
        }

        /**
         * On the first call that finds null, writes "" into the field, so from then on the field
         * itself is no longer null. Later reads, and any later serialization of this object, see
         * an empty string instead of null.
         */
        public String getCountry_code() {
            if (country_code == null) {
                country_code = "";
            }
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
            return abn_abbreviation;
        }

        public void setAbn_abbreviation(String abn_abbreviation) {
            this.abn_abbreviation = abn_abbreviation;
        }

        public String getAcn_abbreviation() {
            return acn_abbreviation;
        }

        public void setAcn_abbreviation(String acn_abbreviation) {
            this.acn_abbreviation = acn_abbreviation;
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

        @SerializedName("dateTime_format")
        private DateTimeFormat dateTime_format;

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

        public int getUser_id() {
            return user_id;
        }

        public void setUser_id(int user_id) {
            this.user_id = user_id;
        }

        public String getAccess_token() {
            return access_token;
        }

        public void setAccess_token(String access_token) {
            this.access_token = access_token;
        }

        /**
         * Returns the raw Boolean, so it is null when active_status was absent. Compare
         * getAuthrezed on the outer class, which maps null to false.
         */
        public Boolean getActive_status() {
            return active_status;
        }

        public void setActive_status(Boolean active_status) {
            this.active_status = active_status;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        /**
         * Kept as an int rather than a boolean, with no adapter, so callers receive the number
         * exactly as the JSON gave it and must interpret it themselves.
         */
        public int getBlocked() {
            return blocked;
        }

        public void setBlocked(int blocked) {
            this.blocked = blocked;
        }

        public String getDisplay_name() {
            return display_name;
        }

        public void setDisplay_name(String display_name) {
            this.display_name = display_name;
        }

        /**
         * Substitutes 0.0 for a null lat without storing it, so the field stays null. A missing
         * coordinate and a real 0.0 therefore look the same to callers.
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

        /**
         * Same substitution as getLat: a null lon is reported as 0.0 and the field itself is left
         * null.
         */
        public Double getLon() {
            if (lon == null) {
                return 0.0;
            }
            return lon;
        }

        public void setLon(Double lon) {
            this.lon = lon;
        }

        /**
         * Stored as a float, so a rate read from JSON is rounded to single precision. For example,
         * 12.34 is kept as the nearest float, not the exact decimal.
         */
        public float getContractor_rate() {
            return contractor_rate;
        }

        public void setContractor_rate(float contractor_rate) {
            this.contractor_rate = contractor_rate;
        }

        /**
         * Boxed Boolean with no adapter, so Gson's default boolean reading applies and the result
         * is null when the key is absent.
         */
        public Boolean getSignature_uptodate() {
            return signature_uptodate;
        }

        public void setSignature_uptodate(Boolean signature_uptodate) {
            this.signature_uptodate = signature_uptodate;
        }

        @SerializedName("company")
        private Company company;
        @SerializedName("user_id")
        int user_id;
        @SerializedName("access_token")
        String access_token;
        /**
         * Uses the same adapter as the primitive flags but lands in a Boolean, so it can also stay
         * null.
         */
        @SerializedName("active_status")
        @JsonAdapter(NumberToBooleanAdapter.class)
        Boolean active_status;
        @SerializedName("avatar")
        String avatar;
        @SerializedName("blocked")
        int blocked;
        @SerializedName("display_name")
        String display_name;
        /**
         * lat and lon are read through StringToDoubleAdapter into boxed Doubles, which is why
         * their getters guard against null.
         */
        @JsonAdapter(StringToDoubleAdapter.class)
        @SerializedName("lat")
        Double lat;
        @JsonAdapter(StringToDoubleAdapter.class)
        @SerializedName("lon")
        Double lon;
        @SerializedName("contractor_rate")
        float contractor_rate;

        @SerializedName("signature_uptodate")
        Boolean signature_uptodate;
    }

    /**
     * Null when the body has no "result" key, so callers must check it before calling any
     * ResultObject getter.
     */
    @SerializedName("result")
    private ResultObject resultObject;
    @SerializedName("msg")
    private String msg;
    @SerializedName("msg2")
    private String msg2;
    @SerializedName("link_for_verification")
    private String link_for_verification;
    @SerializedName("url")
    private String url;
    /**
     * Boxed and adapted, so the value is null when the key is absent. has_another_user_role()
     * returns it without a default.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("has_another_user_role")
    private Boolean has_another_user_role;

    public ArrayList<String> getAccount_types() {
        return account_types;
    }

    public void setAccount_types(ArrayList<String> account_types) {
        this.account_types = account_types;
    }

    /**
     * Null when the body has no "account_types" key; an empty JSON array gives an empty list
     * instead.
     */
    @SerializedName("account_types")
    private ArrayList<String> account_types;


    public String getUser_role() {
        return user_role;
    }

    public void setUser_role(String user_role) {
        this.user_role = user_role;
    }

    @SerializedName("user_role")
    private String user_role;

    public Utils.MessageType getType() {
        return type;
    }

    public void setType(Utils.MessageType type) {
        this.type = type;
    }

    public Boolean has_another_user_role() {
        return has_another_user_role;
    }

    public void setHas_another_user_role(Boolean has_another_user_role) {
        this.has_another_user_role = has_another_user_role;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLink_text() {
        return link_text;
    }

    public void setLink_text(String link_text) {
        this.link_text = link_text;
    }

    @SerializedName("link_text")
    private String link_text;

    /**
     * Maps a missing or null authrezed to false so callers can unbox it directly; only a stored
     * true yields true.
     */
    public Boolean getAuthrezed() {
        if (authrezed == null) {
            return false;
        }
        return authrezed;
    }

    public void setAuthrezed(Boolean authrezed) {
        this.authrezed = authrezed;
    }

    /**
     * The key string "authrezed" must match the server's key exactly. Gson reads the annotation's
     * string, not the Java field name.
     */
    @SerializedName("authrezed")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private Boolean authrezed;

    public ResultObject getResultObject() {
        return resultObject;
    }

    public void setResultObject(ResultObject resultObject) {
        this.resultObject = resultObject;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsg2() {
        return msg2;
    }

    public void setMsg2(String msg2) {
        this.msg2 = msg2;
    }

    public String getLink_for_verification() {
        return link_for_verification;
    }

    public void setLink_for_verification(String link_for_verification) {
        this.link_for_verification = link_for_verification;
    }

    public ArrayList<CompanyResult> getCompanyResults() {
        return companyResults;
    }

    public void setCompanyResults(ArrayList<CompanyResult> companyResults) {
        this.companyResults = companyResults;
    }

    /**
     * Null when the body has no "companies_result" key. Each element is a CompanyResult built from
     * one object in that array.
     */
    @SerializedName("companies_result")
    private ArrayList<CompanyResult> companyResults;

    /**
     * Implements CharSequence by delegating length, charAt and subSequence to company_name, so any
     * API that accepts text sees an instance as the bare company name. A null company_name makes
     * length and charAt throw NullPointerException.
     */
    public class CompanyResult implements CharSequence {

        @SerializedName("company_name")
        String company_name;
        @SerializedName("company_id")
        int company_id;
        @SerializedName("role_name")
        String role_name;

        public String getRole_name() {
            return role_name;
        }

        public void setRole_name(String role_name) {
            this.role_name = role_name;
        }

        public int getCompany_id() {
            return company_id;
        }

        public void setCompany_id(int company_id) {
            this.company_id = company_id;
        }

        public String getCompany_name() {
            return company_name;
        }

        public void setCompany_name(String company_name) {
            this.company_name = company_name;
        }

        @Override
        public int length() {
            return this.company_name.length();
        }

        @Override
        public char charAt(int index) {
            return this.company_name.charAt(index);
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // Returns the requested range of the name, as the CharSequence contract expects.
            return company_name.subSequence(start, end);
        }

        /**
         * Returns the name and role together, so it differs from the CharSequence content. With
         * company_name "North" and role_name "Manager", toString() gives "North (Manager)" (15
         * characters) while length() is 5. A null role_name prints as "North (null)".
         */
        @Override
        public String toString() {
            return company_name + " (" + role_name + ")";
        }
    }
}
