/*
 * Holds the parsed reply to a customer search: a message type and text, an authorization flag,
 * contact numbers, and a list of matching customers. Each SearchCustomer carries ids and the
 * customer type, role, title and names, up to three emails, mobiles and phones, and an address
 * with city, country, coordinates and timezone. SearchCustomer is static and Serializable, so
 * other replies can reuse it on its own; CustomerSignUpResponse does this for its single "result".
 * After parsing, only the state and the city id can be changed.
 */
package au.jallemex.app.api.respone.newbooking;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.api.adapters.StringToDoubleAdapter;
import au.jallemex.app.api.respone.ContactNumbersResponse;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchCustomerResponse {
    @SerializedName("type")
    private Utils.MessageType type;
    @SerializedName("msg")
    private String msg;
    /**
     * Boxed Boolean, so a reply without the key leaves it null instead of false. The getter below
     * then turns that null into false.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private Boolean authrezed;
    @SerializedName("contact_numbers")
    private ContactNumbersResponse contact_numbers;
    /**
     * Null when the key is absent; an empty JSON array gives an empty list.
     */
    @SerializedName("result")
    private ArrayList<SearchCustomer> result;

    public Utils.MessageType getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Returns false for a missing flag, so callers can test the result directly without unboxing a
     * null. For example, a reply with no "authrezed" key yields false, and a reply that has the
     * key yields whatever the adapter produced.
     */
    public Boolean getAuthrezed() {
        if (authrezed == null) {
            return false;
        }
        return authrezed;
    }

    public ContactNumbersResponse getContact_numbers() {
        return contact_numbers;
    }

    public ArrayList<SearchCustomer> getResult() {
        return result;
    }

    /**
     * Declared static, so Gson can create it without an outer instance. All its fields are
     * primitives or Strings, so Java serialization of the record needs nothing more.
     */
    public static class SearchCustomer implements Serializable {
        /**
         * The ints here (customer id, type id, city id) read as 0 when their keys are missing,
         * while absent strings stay null.
         */
        @SerializedName("customer_id")
        private int customerId;
        @SerializedName("customer_type_id")
        private int customerTypeId;
        @SerializedName("customer_type")
        private String customer_type;
        @SerializedName("user_role")
        private String user_role;
        @SerializedName("title")
        private String title;
        @SerializedName("first_name")
        private String firstName;
        @SerializedName("last_name")
        private String lastName;
        @SerializedName("business_name")
        private String businessName;
        @SerializedName("email1")
        private String email1;
        @SerializedName("email2")
        private String email2;
        @SerializedName("email3")
        private String email3;
        /**
         * The three mobile and three phone numbers are read from keys ending in "updated", and the
         * getters keep those names.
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
        @SerializedName("unit_lot_number")
        private String unitLotNumber;
        @SerializedName("street_number")
        private String streetNumber;
        @SerializedName("street_address")
        private String streetAddress;
        @SerializedName("suburb")
        private String suburb;
        @SerializedName("state")
        private String state;
        @SerializedName("postcode")
        private String postcode;
        @SerializedName("city_id")
        private int cityId;
        @SerializedName("city_name")
        private String cityName;
        @SerializedName("country_name")
        private String countryName;
        /**
         * Both coordinates pass through StringToDoubleAdapter into primitive doubles, so a missing
         * key leaves 0.0.
         */
        @JsonAdapter(StringToDoubleAdapter.class)
        @SerializedName("lat")
        private double lat;
        @JsonAdapter(StringToDoubleAdapter.class)
        @SerializedName("lon")
        private double lon;
        @SerializedName("timezone")
        private String timezone;
        /**
         * Primitive boolean filled through NumberToBooleanAdapter; false when the key is absent.
         */
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("as_booking_address")
        private boolean as_booking_address;

        public int getCustomerId() {
            return customerId;
        }

        public int getCustomerTypeId() {
            return customerTypeId;
        }

        public String getCustomer_type() {
            return customer_type;
        }

        public String getUser_role() {
            return user_role;
        }

        public String getTitle() {
            return title;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getBusinessName() {
            return businessName;
        }

        public String getEmail1() {
            return email1;
        }

        public String getEmail2() {
            return email2;
        }

        public String getEmail3() {
            return email3;
        }

        public String getMobile1updated() {
            return mobile1updated;
        }

        public String getMobile2updated() {
            return mobile2updated;
        }

        public String getMobile3updated() {
            return mobile3updated;
        }

        public String getPhone1updated() {
            return phone1updated;
        }

        public String getPhone2updated() {
            return phone2updated;
        }

        public String getPhone3updated() {
            return phone3updated;
        }

        public String getUnitLotNumber() {
            return unitLotNumber;
        }

        public String getStreetNumber() {
            return streetNumber;
        }

        public String getStreetAddress() {
            return streetAddress;
        }

        public String getSuburb() {
            return suburb;
        }

        public String getState() {
            return state;
        }

        /**
         * One of only two setters in the record; it lets callers replace the state after parsing.
         */
        public void setState(String state) {
            this.state = state;
        }

        public String getPostcode() {
            return postcode;
        }

        public int getCityId() {
            return cityId;
        }

        /**
         * The other setter; it lets callers change the city id after parsing, while cityName stays
         * as parsed.
         */
        public void setCityId(int cityId) {
            this.cityId = cityId;
        }

        public String getCityName() {
            return cityName;
        }

        public String getCountryName() {
            return countryName;
        }

        public double getLat() {
            return lat;
        }

        public double getLon() {
            return lon;
        }

        public String getTimezone() {
            return timezone;
        }

        public boolean isAs_booking_address() {
            return as_booking_address;
        }
    }
}
