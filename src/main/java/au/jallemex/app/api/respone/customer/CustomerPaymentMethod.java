/*
 * Gson model of a saved payment method: ids, masked card text, card type, title and holder, expiry
 * month and year, a business name, and deleted and default flags. Unlike
 * CustomerAddBillingInfoDataResponse, it has a setter for every field except business_name, so a
 * parsed entry can be edited in place. It implements Serializable, and its fields are only
 * primitives and Strings.
 */
package au.jallemex.app.api.respone.customer;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CustomerPaymentMethod implements Serializable {
    @SerializedName("id")
    private int id;
    @SerializedName("payment_type_id")
    private int payment_type_id;
    @SerializedName("masked_card")
    private String masked_card;
    @SerializedName("card_type")
    private String card_type;
    @SerializedName("card_title")
    private String card_title;
    @SerializedName("card_holder")
    private String card_holder;
    /**
     * Expiry parts stay strings, so "07" keeps its leading zero, while a JSON number 7 would
     * become "7".
     */
    @SerializedName("expiry_month")
    private String expiry_month;
    @SerializedName("expiry_year")
    private String expiry_year;
    @SerializedName("business_name")
    private String business_name;
    /**
     * Both flags are primitive booleans read through NumberToBooleanAdapter, so an absent key
     * reads as false.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("is_deleted")
    private boolean isDeleted;
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("is_default")
    private boolean is_default;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPayment_type_id() {
        return payment_type_id;
    }

    public void setPayment_type_id(int payment_type_id) {
        this.payment_type_id = payment_type_id;
    }

    public String getMasked_card() {
        return masked_card;
    }

    public void setMasked_card(String masked_card) {
        this.masked_card = masked_card;
    }

    public String getCard_type() {
        return card_type;
    }

    public void setCard_type(String card_type) {
        this.card_type = card_type;
    }

    public String getCard_title() {
        return card_title;
    }

    public void setCard_title(String card_title) {
        this.card_title = card_title;
    }

    public String getCard_holder() {
        return card_holder;
    }

    public void setCard_holder(String card_holder) {
        this.card_holder = card_holder;
    }

    public String getExpiry_month() {
        return expiry_month;
    }

    public void setExpiry_month(String expiry_month) {
        this.expiry_month = expiry_month;
    }

    public String getExpiry_year() {
        return expiry_year;
    }

    public void setExpiry_year(String expiry_year) {
        this.expiry_year = expiry_year;
    }

    public String getBusiness_name() {
        return business_name;
    }

    public boolean getIsDeleted() {
        return isDeleted;
    }

    /**
     * Only assigns the field on this object; it sends nothing anywhere.
     */
    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public boolean isIs_default() {
        return is_default;
    }

    /**
     * Changes only this object, so a caller that moves the default to another method must clear
     * the flag on the other entries itself.
     */
    public void setIs_default(boolean is_default) {
        this.is_default = is_default;
    }
}
