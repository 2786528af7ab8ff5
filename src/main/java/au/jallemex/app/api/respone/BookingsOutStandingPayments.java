/*
 * Holds one invoice record from a JSON response as Gson maps it: the invoice's id, number and
 * type, the booking it belongs to, the contractor share and total paid amounts, and the list of
 * separate payments. Gson fills the private fields directly through their @SerializedName keys, so
 * the setters matter only when code builds or edits an instance by hand. Keys missing from the
 * JSON leave numbers at 0 and objects, including the payment list, at null.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.api.adapters.TimestampToDate;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class BookingsOutStandingPayments implements Serializable {
    public enum InvoiceType implements Serializable{
        closed,overdue,open,draft,
        /**
         * void is a Java keyword, so the constant is spelled _void; this annotation reads either
         * "_void" or "void" from JSON and writes "_void" back.
         */
        @SerializedName(value = "_void", alternate = {"void"})
        _void,
        unpaid
    }
    private final String JSON_INVOICE_ID="invoice_id";
    private final String JSON_INVOICE_NUM="invoice_num";
    private final String JSON_INVOICE_TYPE="invoice_type";
    private final String JSON_BOOKING_NUM="booking_num";
    private final String JSON_BOOKING_ID="booking_id";
    private final String JSON_BOOKING_STATUS="booking_status";
    private final String JSON_CONTRACTOR_SHARE="contractor_share";
    private final String JSON_TOTAL_PAID="total_paid";
    private final String JSON_PAYMENTS="payments";
    @SerializedName(JSON_INVOICE_ID)
    private int invoice_id;
    @SerializedName(JSON_INVOICE_NUM)
    private String invoice_num;
    @SerializedName(JSON_INVOICE_TYPE)
    private InvoiceType invoice_type;
    @SerializedName(JSON_BOOKING_NUM)
    private String booking_num;
    @SerializedName(JSON_BOOKING_ID)
    private int booking_id;
    @SerializedName(JSON_BOOKING_STATUS)
    private String booking_status;
    @SerializedName(JSON_CONTRACTOR_SHARE)
    private double contractor_share;
    @SerializedName(JSON_TOTAL_PAID)
    private double total_paid;
    /**
     * Filled from the "payments" key, not from a key named after the field.
     */
    @SerializedName(JSON_PAYMENTS)
    private ArrayList<Payments> bookings_payments;

    /**
     * Declared as a non-static inner class, so code outside Gson can only create one through an
     * enclosing instance, as in outer.new Payments().
     */
    public class Payments implements Serializable{
        @SerializedName("amount")
        private double amount;
        /**
         * The date goes through TimestampToDate instead of Gson's default Date parsing, so its
         * JSON form is whatever that adapter reads and writes.
         */
        @JsonAdapter(TimestampToDate.class)
        @SerializedName("date_created")
        private Date date_created;

        public double getAmount() {
            return amount;
        }

        public void setAmount(double amount) {
            this.amount = amount;
        }

        public Date getDate_created() {
            return date_created;
        }

        public void setDate_created(Date date_created) {
            this.date_created = date_created;
        }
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

    public InvoiceType getInvoice_type() {
        return invoice_type;
    }

    public void setInvoice_type(InvoiceType invoice_type) {
        this.invoice_type = invoice_type;
    }

    public String getBooking_num() {
        return booking_num;
    }

    public void setBooking_num(String booking_num) {
        this.booking_num = booking_num;
    }

    public int getBooking_id() {
        return booking_id;
    }

    public void setBooking_id(int booking_id) {
        this.booking_id = booking_id;
    }

    public String getBooking_status() {
        return booking_status;
    }

    public void setBooking_status(String booking_status) {
        this.booking_status = booking_status;
    }

    public double getContractor_share() {
        return contractor_share;
    }

    public void setContractor_share(double contractor_share) {
        this.contractor_share = contractor_share;
    }

    public double getTotal_paid() {
        return total_paid;
    }

    public void setTotal_paid(double total_paid) {
        this.total_paid = total_paid;
    }

    public ArrayList<Payments> getBookings_payments() {
        return bookings_payments;
    }

    public void setBookings_payments(ArrayList<Payments> bookings_payments) {
        this.bookings_payments = bookings_payments;
    }
}
