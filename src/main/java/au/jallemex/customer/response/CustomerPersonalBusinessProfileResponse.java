package au.jallemex.customer.response;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.api.adapters.StringToDoubleAdapter;
import au.jallemex.app.api.respone.customer.CustomerPaymentMethod;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Gson model for the personal and business profile response; the payload under "result" lands in
 * basicProfile.
 */
public class CustomerPersonalBusinessProfileResponse {
    /*
        CustomerPaymentMethod.java is used for this response

    */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private Boolean authrezed;
    @SerializedName("result")
    private PersonalProfile basicProfile;

    public PersonalProfile getBasicProfile() {
        return basicProfile;
    }

    public void setBasicProfile(PersonalProfile basicProfile) {
        this.basicProfile = basicProfile;
    }

    public Boolean getAuthrezed() {
        return authrezed;
    }

    public void setAuthrezed(Boolean authrezed) {
        this.authrezed = authrezed;
    }

    /**
     * Serializable so it can be passed between screens; the payment method type must also be
     * serializable for that to work.
     */
    public class PersonalProfile implements Serializable {

        /**
         * These constants feed the SerializedName annotations below, so changing one changes which
         * JSON key is read.
         */
        private final String JSON_EMAIL1 = "email1";

        private final String JSON_POSTCODE = "postcode";
        private final String JSON_PO_BOX = "po_box";
        private final String JSON_STATE = "state";
        private final String JSON_STREET_ADDRESS = "street_address";
        private final String JSON_STREET_NUMBER = "street_number";
        private final String JSON_SUBURB = "suburb";
        private final String JSON_UNIT_LOT_NUMBER = "unit_lot_number";
        private final String JSON_DEFAULT_PAYMENT_METHOD_ID = "default_payment_method_id";
        private final String JSON_PAYMENT_METHODS = "payment_methods";
        private final String JSON_BUSINESS_NAME = "business_name";
        private final String JSON_INDUSTRY_TYPE_ID = "industry_type_id";
        private final String JSON_COUNTRY = "country";
        private final String JSON_COUNTRY_NAME = "country_name";
        private final String JSON_COUNTRY_CODE = "country_code";
        private final String JSON_CITY_ID = "city_id";
        private final String JSON_CITY_NAME = "city_name";

        @SerializedName("id")
        private Integer id;

        /**
         * lat and lon may come as strings; StringToDoubleAdapter turns them into Double.
         */
        @JsonAdapter(StringToDoubleAdapter.class)
        @SerializedName("lat")
        private Double lat;

        @JsonAdapter(StringToDoubleAdapter.class)
        @SerializedName("lon")
        private Double lon;

        @SerializedName(JSON_EMAIL1)
        private String email1;

        @SerializedName(JSON_POSTCODE)
        private String postcode;

        @SerializedName(JSON_PO_BOX)
        private String po_box;

        @SerializedName(JSON_STATE)
        private String state;

        @SerializedName(JSON_STREET_ADDRESS)
        private String street_address;

        @SerializedName(JSON_STREET_NUMBER)
        private String street_number;

        @SerializedName(JSON_SUBURB)
        private String suburb;

        @SerializedName(JSON_UNIT_LOT_NUMBER)
        private String unit_lot_number;

        /**
         * Primitive int ids read as 0 when the key is absent.
         */
        @SerializedName(JSON_DEFAULT_PAYMENT_METHOD_ID)
        private int default_payment_method_id;

        /**
         * Package-private and may be null when the key is missing; the getter does not replace it
         * with an empty list.
         */
        @SerializedName(JSON_PAYMENT_METHODS)
        ArrayList<CustomerPaymentMethod> customerPaymentMethods;

        @SerializedName(JSON_BUSINESS_NAME)
        private String business_name;

        @SerializedName(JSON_INDUSTRY_TYPE_ID)
        private int industry_type_id;

        @SerializedName(JSON_COUNTRY)
        private String country;

        @SerializedName(JSON_COUNTRY_NAME)
        private String country_name;

        @SerializedName(JSON_COUNTRY_CODE)
        private String country_code;

        @SerializedName(JSON_CITY_ID)
        private int city_id;

        @SerializedName(JSON_CITY_NAME)
        private String city_name;

        /**
         * This function returns the value of the id variable.
         *
         * @return The id is being returned.
         */
        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        /**
         * It returns the country code if it is not null, otherwise it returns an empty string.
         *
         * @return The country code.
         */
        public String getCountry_code() {
            // Most string getters turn null into "" so callers can show or compare them directly;
            // email1 and city_name do not and can return null.
            return country_code ==null?"":country_code;
        }

        /**
         * It returns the country name if it is not null, otherwise it returns an empty string.
         *
         * @return The country name.
         */
        public String getCountry_name() {
            return country_name ==null?"":country_name;
        }

        /**
         * Returns the value of the city_id field.
         *
         * @return The city id
         */
        public int getCity_id() {
            return city_id;
        }

        /**
         * A getter function that returns the value of the city_name field.
         *
         * @return The city name.
         */
        public String getCity_name() {
            // Unlike the other text getters, this can return null.
            return city_name;
        }
        /**
         * It sets the country code.
         *
         * @param country_code The country code of the city.
         */
        public void setCountry_code(String country_code) {
            this.country_code = country_code;
        }

        /**
         * It sets the country name.
         *
         * @param country_name The name of the country
         */
        public void setCountry_name(String country_name) {
            this.country_name = country_name;
        }

        /**
         * The function `setCity_id(int city_id)` is a setter function that takes an integer argument
         * `city_id` and assigns it to the `city_id` field.
         *
         * @param city_id The ID of the city.
         */
        public void setCity_id(int city_id) {
            this.city_id = city_id;
        }

        /**
         * It sets the city_name field to the city_name parameter.
         *
         * @param city_name The name of the city.
         */
        public void setCity_name(String city_name) {
            this.city_name = city_name;
        }

        /**
         * A normal getter function that returns the latitude, or 0 if it is not set.
         *
         * @return The latitude of the point.
         */
        public Double getLat() {
            // Returns 0 when unset, so a missing location cannot be told apart from a real 0
            // coordinate.
            return lat ==null?0:lat;
        }

        public void setLat(Double lat) {
            this.lat = lat;
        }

        /**
         * `getLon()` is a getter function that returns the value of the `lon` field, or 0 if it is not set.
         *
         * @return The longitude of the location.
         */
        public Double getLon() {
            return lon ==null?0:lon;
        }

        public void setLon(Double lon) {
            this.lon = lon;
        }

        /**
         * A normal getter function that returns the value of the `industry_type_id` field.
         *
         * @return The value of the `industry_type_id` field.
         */
        public int getIndustry_type_id() {
            return industry_type_id;
        }

        public void setIndustry_type_id(int industry_type_id) {
            this.industry_type_id = industry_type_id;
        }

        /**
         * It returns the business name if it is not null, otherwise it returns an empty string.
         *
         * @return The business name.
         */
        public String getBusiness_name() {
            return business_name ==null?"":business_name;
        }

        public void setBusiness_name(String business_name) {
            this.business_name = business_name;
        }

        /**
         * A normal getter function that returns the value of the `email1` variable.
         *
         * @return The value of the field `email1` is being returned.
         */
        public String getEmail1() {
            // May return null, unlike the address getters.
            return email1;
        }

        public void setEmail1(String email1) {
            this.email1 = email1;
        }

        /**
         * Returns the value of the `postcode` variable, or an empty string if it is null.
         *
         * @return The value of the postcode field.
         */
        public String getPostcode() {
            return postcode ==null?"":postcode;
        }

        public void setPostcode(String postcode) {
            this.postcode = postcode;
        }

        /**
         * A normal getter function for the `po_box` field.
         *
         * @return The `po_box` is being returned.
         */
        public String getPo_box() {
            return po_box==null?"":po_box;
        }

        public void setPo_box(String po_box) {
            this.po_box = po_box;
        }

        /**
         * A normal getter function that returns the value of the `state` field.
         *
         * @return The state of the address.
         */
        public String getState() {
            return state==null?"":state;
        }

        public void setState(String state) {
            this.state = state;
        }

        /**
         * A normal getter function for the street address field.
         *
         * @return A string value of the street address.
         */
        public String getStreet_address() {
            return street_address==null?"":street_address;
        }

        public void setStreet_address(String street_address) {
            this.street_address = street_address;
        }

        /**
         * A getter function for the private variable street_number.
         *
         * @return The street_number is being returned.
         */
        public String getStreet_number() {
            return street_number==null?"":street_number;
        }

        public void setStreet_number(String street_number) {
            this.street_number = street_number;
        }

        /**
         * A normal getter function that returns the value of the `suburb` variable.
         *
         * @return The value of the field suburb.
         */
        public String getSuburb() {
            return suburb==null?"":suburb;
        }

        public void setSuburb(String suburb) {
            this.suburb = suburb;
        }

        /**
         * A getter function for the unit lot number.
         *
         * @return A string value that is the unit_lot_number.
         */
        public String getUnit_lot_number() {
            return unit_lot_number==null?"":unit_lot_number;
        }

        public void setUnit_lot_number(String unit_lot_number) {
            this.unit_lot_number = unit_lot_number;
        }

        /**
         * A normal getter function that returns the value of the `default_payment_method_id` field.
         *
         * @return The value of the `default_payment_method_id` field.
         */
        public int getDefault_payment_method_id() {
            return default_payment_method_id;
        }

        public void setDefault_payment_method_id(int default_payment_method_id) {
            this.default_payment_method_id = default_payment_method_id;
        }

        /**
         * A normal getter function that returns the value of the `customerPaymentMethods` variable.
         *
         * @return The customerPaymentMethods array is being returned.
         */
        public ArrayList<CustomerPaymentMethod> getCustomerPaymentMethods() {
            return customerPaymentMethods;
        }

        public void setCustomerPaymentMethods(ArrayList<CustomerPaymentMethod> customerPaymentMethods) {
            this.customerPaymentMethods = customerPaymentMethods;
        }

        /**
         * A normal getter function that returns the value of the `country` field.
         *
         * @return The `country` field, or an empty string if it is null.
         */
        public String getCountry() {
            return country ==null?"":country;
        }

        public void setCountry(String country) {
            this.country = country;
        }

    }

}
