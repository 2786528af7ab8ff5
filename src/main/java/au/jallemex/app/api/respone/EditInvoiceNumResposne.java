/*
 * Gson reply to an invoice number edit: a message type and text, an authorization flag, and under
 * result the booking data typed as GetAllBookingResponse.ResultAllBookingObject, the same shape
 * the all-bookings reply uses.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class EditInvoiceNumResposne {
    @SerializedName("type")
    private Utils.MessageType type;
    @SerializedName("message")
    private String message;
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private Boolean authrezed;
    @SerializedName("result")
    private GetAllBookingResponse.ResultAllBookingObject resultAllBookingObject;

    public Utils.MessageType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Null maps to false, so an absent key is never returned as null.
     */
    public Boolean getAuthrezed() {
        if (authrezed == null) {
            return false;
        }
        return authrezed;
    }

    public GetAllBookingResponse.ResultAllBookingObject getResultAllBookingObject() {
        return resultAllBookingObject;
    }
}
