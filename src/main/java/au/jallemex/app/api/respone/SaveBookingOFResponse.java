/*
 * Holds the outcome of a booking save: a success flag, a wrapper of Booking rows, a raw
 * JSONObject, and product lists grouped by service. Unlike most response classes here, it has
 * setters for every field, so code outside Gson can fill or replace any of them.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.ServicesProducts;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class SaveBookingOFResponse {
    /**
     * No adapter is attached, unlike the authrezed flags elsewhere, and the getter returns null
     * when IsSuccess is absent.
     */
    @SerializedName("IsSuccess")
    private Boolean isSuccess;
    /**
     * Set by RequestWrapper from the answer's "Msg" (or "old_booking") object.
     */
    private Result result;
    /**
     * Set by RequestWrapper from the "Msg" object of a failed save; Gson leaves it alone.
     */
    private transient JSONObject msgObject;
    /**
     * One entry per service, each pairing a service id with its ServicesProducts list; null when
     * the key is absent.
     */
    @SerializedName("service_products")
    private List<ServiceProductsSaveBooking> service_products;

    public Boolean getIsSuccess() {
        return isSuccess;
    }

    public void setIsSuccess(Boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public JSONObject getMsgObject() {
        return msgObject;
    }

    public void setMsgObject(JSONObject msgObject) {
        this.msgObject = msgObject;
    }

    public List<ServiceProductsSaveBooking> getService_products() {
        return service_products;
    }

    public void setService_products(List<ServiceProductsSaveBooking> service_products) {
        this.service_products = service_products;
    }

    /**
     * A static nested class, so it can be created without a SaveBookingOFResponse instance; its
     * "result" key holds the Booking list.
     */
    public static class Result {
        @SerializedName("result")
        private ArrayList<Booking> bookings;

        public ArrayList<Booking> getBookings() {
            return bookings;
        }
    }

    /**
     * A non-static inner class, so in Java terms each instance belongs to an enclosing
     * SaveBookingOFResponse, unlike the static Result.
     */
    public class ServiceProductsSaveBooking {
        @SerializedName("service_id")
        private int service_id;
        @SerializedName("products")
        private List<ServicesProducts> products;

        public int getService_id() {
            return service_id;
        }

        public List<ServicesProducts> getProducts() {
            return products;
        }
    }
}
