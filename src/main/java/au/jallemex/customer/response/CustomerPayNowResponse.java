/*
 * Gson model of the pay-now answer: a message type and text, plus the bookings in the same shape
 * as the bookings-list response.
 */
package au.jallemex.customer.response;

import au.jallemex.customer.utils.CustomerUtils;

import com.google.gson.annotations.SerializedName;

public class CustomerPayNowResponse {
    @SerializedName("type")
    private CustomerUtils.MessageType type;
    @SerializedName("msg")
    private String msg;
    /**
     * Same type as CustomerGetAllBookingResponse's result, so code reading one can read the other.
     */
    @SerializedName("result")
    private CustomerGetAllBookingResponse.CustomerResultOfAllBookingsOut result;

    public CustomerUtils.MessageType getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    public CustomerGetAllBookingResponse.CustomerResultOfAllBookingsOut getResult() {
        return result;
    }
}
