/*
 * Gson model of the customer's basic profile: id, first and last name, three slots each of email,
 * mobile and phone, and a list of custom fields. Every field but the id has a setter, so the
 * parsed object can be edited in place and handed on as one value.
 */
package au.jallemex.customer.response.customerproperties;

import au.jallemex.app.db.table.CustomerCustomField;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class CustomerProfileResponse {
    /**
     * The profile arrives under the key result and is exposed as basicProfile.
     */
    @SerializedName("result")
    private BasicProfile basicProfile;

    public BasicProfile getBasicProfile() {
        return basicProfile;
    }

    /**
     * Static and Serializable, unlike the inner classes of the other responses, so it can be
     * created and serialized without an enclosing CustomerProfileResponse; serializing it also
     * needs the CustomerCustomField elements of customFields to be Serializable.
     */
    public static class BasicProfile implements Serializable {
        /**
         * No setter exists for customer_id, so apart from reflection it keeps the parsed value,
         * which is 0 when the key is missing.
         */
        @SerializedName("customer_id")
        private int customer_id;
        @SerializedName("first_name")
        private String first_name;
        @SerializedName("last_name")
        private String last_name;
        /**
         * The numbered email, mobile and phone slots are independent strings; any of them may be
         * null when its key is missing, and nothing keeps them filled in order.
         */
        @SerializedName("email1")
        private String email1;
        @SerializedName("email2")
        private String email2;
        @SerializedName("email3")
        private String email3;
        @SerializedName("mobile1")
        private String mobile1;
        @SerializedName("mobile2")
        private String mobile2;
        @SerializedName("mobile3")
        private String mobile3;
        @SerializedName("phone1")
        private String phone1;
        @SerializedName("phone2")
        private String phone2;
        @SerializedName("phone3")
        private String phone3;
        /**
         * Null when custom_fields is absent.
         */
        @SerializedName("custom_fields")
        private ArrayList<CustomerCustomField> customFields;

        public int getCustomer_id() {
            return customer_id;
        }

        public String getFirst_name() {
            return first_name;
        }

        public void setFirst_name(String first_name) {
            this.first_name = first_name;
        }

        public String getLast_name() {
            return last_name;
        }

        public void setLast_name(String last_name) {
            this.last_name = last_name;
        }

        public String getEmail1() {
            return email1;
        }

        public void setEmail1(String email1) {
            this.email1 = email1;
        }

        public String getEmail2() {
            return email2;
        }

        public void setEmail2(String email2) {
            this.email2 = email2;
        }

        public String getEmail3() {
            return email3;
        }

        public void setEmail3(String email3) {
            this.email3 = email3;
        }

        public String getMobile1() {
            return mobile1;
        }

        public void setMobile1(String mobile1) {
            this.mobile1 = mobile1;
        }

        public String getMobile2() {
            return mobile2;
        }

        public void setMobile2(String mobile2) {
            this.mobile2 = mobile2;
        }

        public String getMobile3() {
            return mobile3;
        }

        public void setMobile3(String mobile3) {
            this.mobile3 = mobile3;
        }

        public String getPhone1() {
            return phone1;
        }

        public void setPhone1(String phone1) {
            this.phone1 = phone1;
        }

        public String getPhone2() {
            return phone2;
        }

        public void setPhone2(String phone2) {
            this.phone2 = phone2;
        }

        public String getPhone3() {
            return phone3;
        }

        public void setPhone3(String phone3) {
            this.phone3 = phone3;
        }

        public ArrayList<CustomerCustomField> getCustomFields() {
            return customFields;
        }

        /**
         * Stores the given list reference itself, so later changes to that list show through this
         * profile.
         */
        public void setCustomFields(ArrayList<CustomerCustomField> customFields) {
            this.customFields = customFields;
        }
    }
}
