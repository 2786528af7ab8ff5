/*
 * Gson model of the referral discount settings: whether the customer has a referral, whether it is
 * enabled, and the discount type and value.
 */
package au.jallemex.customer.response;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class CustomerReferralCodeSettingObject {
    /**
     * A primitive boolean read through NumberToBooleanAdapter; without the key it keeps its
     * default of false.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("have_refferal")
    private boolean have_refferal;
    /**
     * Kept as a raw int, unlike have_refferal, and 0 when absent.
     */
    @SerializedName("enabled")
    private int enabled;
    @SerializedName("discount_type")
    private String discount_type;
    @SerializedName("discount_value")
    private double discount_value;

    public boolean isHave_refferal() {
        return have_refferal;
    }

    public int getEnabled() {
        return enabled;
    }

    public String getDiscount_type() {
        return discount_type;
    }

    public double getDiscount_value() {
        return discount_value;
    }
}
