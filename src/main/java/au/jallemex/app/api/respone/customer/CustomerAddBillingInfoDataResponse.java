/*
 * Gson model of one billing method entry: ids, masked card text, card type, title and holder,
 * expiry month and year strings, a business name, and a deleted flag. It reads the same JSON keys
 * as CustomerPaymentMethod minus is_default, but it has no setters and uses camelCase names for
 * the card fields.
 */
package au.jallemex.app.api.respone.customer;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CustomerAddBillingInfoDataResponse implements Serializable {
    @SerializedName("id")
    private int id;
    @SerializedName("payment_type_id")
    private int payment_type_id;
    @SerializedName("masked_card")
    private String maskedCard;
    @SerializedName("card_type")
    private String cardType;
    @SerializedName("card_title")
    private String cardTitle;
    @SerializedName("card_holder")
    private String cardHolder;
    /**
     * Expiry month and year stay strings, so a JSON value "07" keeps its leading zero, while a
     * JSON number 7 becomes "7".
     */
    @SerializedName("expiry_month")
    private String expiryMonth;
    @SerializedName("expiry_year")
    private String expiryYear;
    @SerializedName("business_name")
    private String business_name;
    /**
     * A primitive boolean read through NumberToBooleanAdapter; an absent key reads the same as an
     * explicit false.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("is_deleted")
    private boolean isDeleted;

    public int getId() {
        return id;
    }

    public int getPayment_type_id() {
        return payment_type_id;
    }

    public String getMaskedCard() {
        return maskedCard;
    }

    public String getCardType() {
        return cardType;
    }

    public String getCardTitle() {
        return cardTitle;
    }

    public String getCardHolder() {
        return cardHolder;
    }

    public String getExpiryMonth() {
        return expiryMonth;
    }

    public String getExpiryYear() {
        return expiryYear;
    }

    public String getBusiness_name() {
        return business_name;
    }

    public boolean getIsDeleted() {
        return isDeleted;
    }
}
