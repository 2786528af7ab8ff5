/*
 * Gson reply listing the repeated bookings tied to a job request, each as a Result row with ids,
 * assignment status, dates, distance, business type, customer and address details, a quote and a
 * free flag. Dates go through StringToDateAdapter and flags through NumberToBooleanAdapter, while
 * the rest map by their keys. Result also carries mChecked, a flag that no @SerializedName names
 * and that setmChecked changes, so a list of rows can hold a per-row selection alongside the
 * server data.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.api.adapters.StringToDateAdapter;
import au.jallemex.app.db.table.Booking;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;

public class JobRequestRepeatedBookingsResponse {
    /**
     * Reads the authorized key, not authrezed; getAuthorized turns a missing value into false.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authorized")
    private Boolean authorized;
    @SerializedName("result")
    private ArrayList<Result> result;

    public Boolean getAuthorized() {
        if (authorized == null) {
            return false;
        }
        return authorized;
    }

    public ArrayList<Result> getResult() {
        return result;
    }

    public class Result {
        @SerializedName("booking_id")
        private int booking_id;
        @SerializedName("contractor_id")
        private int contractor_id;
        @SerializedName("name")
        private String name;
        @SerializedName("assignment_status")
        private String assignment_status;
        /**
         * Parsed from the JSON string by StringToDateAdapter; null when the key is absent.
         */
        @JsonAdapter(StringToDateAdapter.class)
        @SerializedName("booking_start")
        private Date booking_start;
        @JsonAdapter(StringToDateAdapter.class)
        @SerializedName("booking_end")
        private Date booking_end;
        @SerializedName("booking_distance")
        private double booking_distance;
        /**
         * Gson matches the JSON string to a Booking.BusinessType constant; a value with no
         * matching constant leaves the field null.
         */
        @SerializedName("business_type")
        private Booking.BusinessType business_type;
        @SerializedName("customer_customer_type")
        private String customer_customer_type;
        @SerializedName("customer_business_name")
        private String customer_business_name;
        @SerializedName("first_name")
        private String first_name;
        @SerializedName("last_name")
        private String last_name;
        /**
         * Stored as a double, so a fractional amount such as 120.5 is kept exactly as sent.
         */
        @SerializedName("qoute")
        private double qoute;
        @SerializedName("street_address")
        private String street_address;
        @SerializedName("suburb")
        private String suburb;
        @SerializedName("postcode")
        private String postcode;
        /**
         * Read through NumberToBooleanAdapter; a missing is_free key leaves it false.
         */
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("is_free")
        private boolean is_free;
        private boolean mChecked;

        public int getBooking_id() {
            return booking_id;
        }

        public int getContractor_id() {
            return contractor_id;
        }

        public String getName() {
            return name;
        }

        /**
         * name and assignment_status are the only server fields with setters, so they can be
         * overwritten on a parsed row.
         */
        public void setName(String name) {
            this.name = name;
        }

        public String getAssignment_status() {
            return assignment_status;
        }

        public void setAssignment_status(String assignment_status) {
            this.assignment_status = assignment_status;
        }

        public Date getBooking_start() {
            return booking_start;
        }

        public Date getBooking_end() {
            return booking_end;
        }

        public double getBooking_distance() {
            return booking_distance;
        }

        public Booking.BusinessType getBusiness_type() {
            return business_type;
        }

        public String getCustomer_customer_type() {
            return customer_customer_type;
        }

        public String getCustomer_business_name() {
            return customer_business_name;
        }

        public String getFirst_name() {
            return first_name;
        }

        public String getLast_name() {
            return last_name;
        }

        public double getQoute() {
            return qoute;
        }

        public String getStreet_address() {
            return street_address;
        }

        public String getSuburb() {
            return suburb;
        }

        public String getPostcode() {
            return postcode;
        }

        public boolean isIs_free() {
            return is_free;
        }

        public boolean ismChecked() {
            return mChecked;
        }

        public void setmChecked(boolean mChecked) {
            this.mChecked = mChecked;
        }
    }
}
