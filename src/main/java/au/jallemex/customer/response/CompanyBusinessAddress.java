/*
 * Gson model of a company's business type and its business addresses, which sit one level deeper
 * inside a wrapper object.
 */
package au.jallemex.customer.response;

import au.jallemex.app.db.table.BusinessAddress;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CompanyBusinessAddress {
    @SerializedName("business_type")
    private String business_type;
    /**
     * The key business_address names this wrapper and also the list inside it, so callers read
     * getBusiness_addressObject().getBusiness_address().
     */
    @SerializedName("business_address")
    private BusinessAddressObject business_addressObject;

    public String getBusiness_type() {
        return business_type;
    }

    public BusinessAddressObject getBusiness_addressObject() {
        return business_addressObject;
    }

    public class BusinessAddressObject {
        @SerializedName("business_address")
        private ArrayList<BusinessAddress> business_address;

        public ArrayList<BusinessAddress> getBusiness_address() {
            return business_address;
        }
    }
}
