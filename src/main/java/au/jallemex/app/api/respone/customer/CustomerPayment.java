/*
 * Holds one customer payment record as Gson reads it from JSON, with each field bound to a key by
 * @SerializedName and received_date read through the TimestampToDate adapter into a
 * java.util.Date. It also implements Serializable, so an instance can be passed through Java
 * serialization. Besides the null-to-empty fallback in getCard_type, the getters and setters only
 * store and return values.
 */
package au.jallemex.app.api.respone.customer;

import au.jallemex.app.api.adapters.TimestampToDate;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * Every field is a primitive, a String or a Date, all of which Java serialization accepts, so
 * writing an instance needs no custom serialization methods.
 */
public class CustomerPayment implements Serializable {

    /**
     * Absent numeric keys such as "payment_id", "booking_id" or "invoice_id" leave 0, and absent
     * "tip_amount" or "paid_amount" leave 0.0.
     */
    @SerializedName("payment_id")
    private int payment_id;

    @SerializedName("tip_amount")
    private double tip_amount;

    @SerializedName("payment_type")
    private String payment_type;

    /**
     * TimestampToDate reads and writes this field in place of Gson's default Date handling; if the
     * key is absent the adapter is never called and the field stays null.
     */
    @JsonAdapter(TimestampToDate.class)
    @SerializedName("received_date")
    private Date received_date;

    @SerializedName("paid_amount")
    private double paid_amount;

    @SerializedName("reference")
    private String reference;

    @SerializedName("booking_id")
    private int booking_id;

    /**
     * Stored as received; nothing in this class masks or formats the card text.
     */
    @SerializedName("masked_card")
    private String masked_card;

    public double getTip_amount() {
        return tip_amount;
    }

    public void setTip_amount(double tip_amount) {
        this.tip_amount = tip_amount;
    }

    /**
     * Replaces a null card type with "" and keeps it, so this getter never returns null and the
     * first read changes the field; card_type is declared further down, which Java allows for
     * fields.
     */
    public String getCard_type() {

        if (card_type == null)
            card_type = "";
        return card_type;
    }

    public void setCard_type(String card_type) {
        this.card_type = card_type;
    }

    @SerializedName("card_title")
    private String card_title;

    /**
     * The only field whose getter substitutes a default; the other strings, such as card_title,
     * can come back null.
     */
    @SerializedName("card_type")
    private String card_type;


    @SerializedName("booking_num")
    private String booking_num;

    @SerializedName("booking_address")
    private String booking_address;

    @SerializedName("booking_status")
    private String booking_status;

    @SerializedName("invoice_id")
    private int invoice_id;

    @SerializedName("invoice_num")
    private String invoice_num;

    public int getPayment_id() {
        return payment_id;
    }

    public void setPayment_id(int payment_id) {
        this.payment_id = payment_id;
    }

    public String getPayment_type() {
        return payment_type;
    }

    public void setPayment_type(String payment_type) {
        this.payment_type = payment_type;
    }

    public Date getReceived_date() {
        return received_date;
    }

    public void setReceived_date(Date received_date) {
        this.received_date = received_date;
    }

    public double getPaid_amount() {
        return paid_amount;
    }

    public void setPaid_amount(double paid_amount) {
        this.paid_amount = paid_amount;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public int getBooking_id() {
        return booking_id;
    }

    public void setBooking_id(int booking_id) {
        this.booking_id = booking_id;
    }

    public String getMasked_card() {
        return masked_card;
    }

    public void setMasked_card(String masked_card) {
        this.masked_card = masked_card;
    }

    public String getCard_title() {
        return card_title;
    }

    public void setCard_title(String card_title) {
        this.card_title = card_title;
    }

    public String getBooking_num() {
        return booking_num;
    }

    public void setBooking_num(String booking_num) {
        this.booking_num = booking_num;
    }

    public String getBooking_address() {
        return booking_address;
    }

    public void setBooking_address(String booking_address) {
        this.booking_address = booking_address;
    }

    public String getBooking_status() {
        return booking_status;
    }

    public void setBooking_status(String booking_status) {
        this.booking_status = booking_status;
    }

    public int getInvoice_id() {
        return invoice_id;
    }

    public void setInvoice_id(int invoice_id) {
        this.invoice_id = invoice_id;
    }

    public String getInvoice_num() {
        return invoice_num;
    }

    public void setInvoice_num(String invoice_num) {
        this.invoice_num = invoice_num;
    }

    private final String JSON_PAYMENT_ID = "payment_id";
    private final String JSON_PAYMENT_TYPE = "payment_type";
    private final String JSON_RECEIVED_DATE = "received_date";
    private final String JSON_PAID_AMOUNT = "paid_amount";
    private final String JSON_REFERENCE = "reference";
    private final String JSON_BOOKING_ID = "booking_id";
    private final String JSON_MASKED_CARD = "masked_card";
    private final String JSON_CARD_TITLE = "card_title";
    private final String JSON_BOOKING_NUM = "booking_num";
    private final String JSON_BOOKING_ADDRESS = "booking_address";
    private final String JSON_BOOKING_STATUS = "booking_status";
    private final String JSON_CARD_TYPE = "card_type";
    private final String JSON_INVOICE_ID = "invoice_id";
    private final String JSON_INVOICE_NUM = "invoice_num";
    private final String JSON_TIP_AMOUNT="tip_amount";
}
