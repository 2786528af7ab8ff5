/*
 * Gson model of the profiles the customer can choose between: an authorization flag and a list of
 * profiles, each with an id, type, email, card details and a postal address. The getter turns a
 * missing flag into false; the list and every string field stay null when their key is absent.
 */
package au.jallemex.customer.response;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CustomerSelectProfileResponse {
    /**
     * Read into a Boolean rather than a boolean so that an absent key shows as null, which
     * getAuthrezed then maps to false.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private Boolean authrezed;
    /**
     * Null, not an empty list, when the profiles key is missing.
     */
    @SerializedName("profiles")
    private ArrayList<SelectProfileObject> profiles;

    public Boolean getAuthrezed() {
        if (authrezed == null) {
            return false;
        }
        return authrezed;
    }

    public ArrayList<SelectProfileObject> getProfiles() {
        return profiles;
    }

    /**
     * Field names mix camelCase and snake_case; only the SerializedName keys tie them to the JSON,
     * so renaming a Java field leaves parsing as it is while changing a key does not.
     */
    public class SelectProfileObject {
        @SerializedName("profile_id")
        private int profileId;
        @SerializedName("profile_type")
        private String profileType;
        @SerializedName("profile_email")
        private String profileEmail;
        /**
         * Card number and type are kept as the strings received; nothing here formats or checks
         * them.
         */
        @SerializedName("profile_card_no")
        private String profileCardNo;
        @SerializedName("profile_card_type")
        private String profileCardType;
        /**
         * The address comes split into unit or lot, street number, street, state and postcode, all
         * plain strings.
         */
        @SerializedName("unit_lot_number")
        private String unit_lot_number;
        @SerializedName("street_number")
        private String street_number;
        @SerializedName("street_address")
        private String street_address;
        @SerializedName("state")
        private String state;
        @SerializedName("postcode")
        private String postcode;

        public int getProfileId() {
            return profileId;
        }

        public String getProfileType() {
            return profileType;
        }

        public String getProfileEmail() {
            return profileEmail;
        }

        public String getProfileCardNo() {
            return profileCardNo;
        }

        public String getProfileCardType() {
            return profileCardType;
        }

        public String getUnit_lot_number() {
            return unit_lot_number;
        }

        public String getStreet_number() {
            return street_number;
        }

        public String getStreet_address() {
            return street_address;
        }

        public String getState() {
            return state;
        }

        public String getPostcode() {
            return postcode;
        }
    }
}
