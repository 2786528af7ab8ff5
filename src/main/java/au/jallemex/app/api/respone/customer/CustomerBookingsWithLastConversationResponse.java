/*
 * Gson target for a list of bookings, each with a summary of its latest message: the message id
 * and text, its time, the sender's name, and the sender's user id and role. The outer class
 * exposes only the authorization flag, with a false fallback, and the list. Each entry is a
 * non-static inner class with mostly paired getters and setters, so parsed entries can be changed
 * in place. last_msg_time goes through TimestampToDate, while the message id is kept as a string.
 */
package au.jallemex.app.api.respone.customer;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.api.adapters.TimestampToDate;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class CustomerBookingsWithLastConversationResponse {
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private Boolean authrezed;
    @SerializedName("result")
    private ArrayList<CustomerBookingsWithLastConversationResultObject> result;

    /**
     * Maps an absent or null flag to false, so the result can be unboxed in a condition without a
     * NullPointerException.
     */
    public Boolean getAuthrezed() {
        if (authrezed == null) {
            return false;
        }
        return authrezed;
    }

    public ArrayList<CustomerBookingsWithLastConversationResultObject> getResult() {
        return result;
    }

    /**
     * Each entry names a booking by booking_id and booking_num and adds its address and the last
     * message fields.
     */
    public class CustomerBookingsWithLastConversationResultObject implements Serializable {
        @SerializedName("booking_id")
        private int booking_id;
        @SerializedName("booking_num")
        private String booking_num;
        @SerializedName("booking_address")
        private String booking_address;
        /**
         * The message id is a String, while the sender's user id is an int, so compare each in its
         * own type.
         */
        @SerializedName("last_msg_id")
        private String last_msg_id;
        @SerializedName("last_msg")
        private String last_msg;
        /**
         * Built through TimestampToDate rather than Gson's default Date parsing.
         */
        @JsonAdapter(TimestampToDate.class)
        @SerializedName("last_msg_time")
        private Date last_msg_time;
        @SerializedName("last_msg_sender_name")
        private String last_msg_sender_name;
        @SerializedName("last_msg_user_id")
        private int last_msg_user_id;
        @SerializedName("last_msg_user_role")
        private int last_msg_user_role;

        public int getBooking_id() {
            return booking_id;
        }

        /**
         * Setters overwrite single fields; nothing here keeps the last message fields consistent
         * with each other when only one of them is changed.
         */
        public void setBooking_id(int booking_id) {
            this.booking_id = booking_id;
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

        public String getLast_msg_id() {
            return last_msg_id;
        }

        public void setLast_msg_id(String last_msg_id) {
            this.last_msg_id = last_msg_id;
        }

        public String getLast_msg() {
            return last_msg;
        }

        public void setLast_msg(String last_msg) {
            this.last_msg = last_msg;
        }

        public Date getLast_msg_time() {
            return last_msg_time;
        }

        /**
         * Stores the given Date reference, so later changes to that Date object show through
         * getLast_msg_time.
         */
        public void setLast_msg_time(Date last_msg_time) {
            this.last_msg_time = last_msg_time;
        }

        public String getLast_msg_sender_name() {
            return last_msg_sender_name;
        }

        public void setLast_msg_sender_name(String last_msg_sender_name) {
            this.last_msg_sender_name = last_msg_sender_name;
        }

        public void setLast_msg_user_id(int last_msg_user_id) {
            this.last_msg_user_id = last_msg_user_id;
        }

        public void setLast_msg_user_role(int last_msg_user_role) {
            this.last_msg_user_role = last_msg_user_role;
        }
    }
}
