/*
 * Gson model whose nested result reports a success flag and the id of the attendance record as
 * text.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class BookingAttendanceResultResponse {
    @SerializedName("result")
    private ResultObject resultObject;

    public ResultObject getResultObject() {
        return resultObject;
    }

    public class ResultObject {
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("success")
        private Boolean success;
        /**
         * Kept as a String, so the id is taken whether the server sends it as a number or as text.
         */
        @SerializedName("booking_attendance_id")
        private String bookingAttendanceId;

        /**
         * Unlike the authrezed getters elsewhere, this passes null through, so check before
         * unboxing.
         */
        public Boolean getSuccess() {
            return success;
        }

        public String getBookingAttendanceId() {
            return bookingAttendanceId;
        }
    }
}
