/*
 * Gson model of one pay statement: a period bounded by from and to dates, a total payment, and the
 * bookings and invoices in that period. Each invoice carries a booking_id under the same JSON key
 * as a booking entry's id, so a caller can group invoices under their booking. The nested entry
 * types implement Serializable, while the outer class does not.
 */
package au.jallemex.app.api.respone;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class PayStatementsResponse {
    /**
     * No adapter is attached, so both dates go through Gson's configured Date handling, and a
     * format it cannot parse fails the whole parse.
     */
    @SerializedName("from")
    private Date from;
    @SerializedName("to")
    private Date to;
    /**
     * Held as a float with about seven significant digits, so 12345.67 fits but 1234567.89 comes
     * back as 1234567.875; a missing key leaves 0.
     */
    @SerializedName("total_payment")
    private float total_payment;
    /**
     * Both lists are null, not empty, when their keys are absent, so check before iterating.
     */
    @SerializedName("bookings")
    private ArrayList<PayStatementsBookings> bookings;
    @SerializedName("invoices")
    private ArrayList<PayStatementsInvoices> invoices;

    public Date getFrom() {
        return from;
    }

    public Date getTo() {
        return to;
    }

    public float getTotal_payment() {
        return total_payment;
    }

    public ArrayList<PayStatementsBookings> getBookings() {
        return bookings;
    }

    public ArrayList<PayStatementsInvoices> getInvoices() {
        return invoices;
    }

    public static class PayStatementsBookings implements Serializable {
        @SerializedName("booking_id")
        private int booking_id;
        @SerializedName("booking_num")
        private String booking_num;
        @SerializedName("booking_status")
        private String booking_status;

        public int getBooking_id() {
            return booking_id;
        }

        public String getBooking_num() {
            return booking_num;
        }

        public String getBooking_status() {
            return booking_status;
        }
    }

    public static class PayStatementsInvoices implements Serializable {
        @SerializedName("invoice_id")
        private int invoice_id;
        @SerializedName("invoice_num")
        private String invoice_num;
        @SerializedName("invoice_status")
        private String invoice_status;
        /**
         * A double, unlike the statement total, which is a float.
         */
        @SerializedName("invoice_paid_amount")
        private double invoice_paid_amount;
        /**
         * Uses the same JSON key as PayStatementsBookings.booking_id, which lets a caller match
         * this invoice to its booking.
         */
        @SerializedName("booking_id")
        private int booking_id;

        public int getInvoice_id() {
            return invoice_id;
        }

        public String getInvoice_num() {
            return invoice_num;
        }

        public String getInvoice_status() {
            return invoice_status;
        }

        public double getInvoice_paid_amount() {
            return invoice_paid_amount;
        }

        public int getBooking_id() {
            return booking_id;
        }
    }
}
