/*
 * Gson fills this model with the list of bookable services the server sends under "result". Each
 * entry holds a service's ids, name, minimum price, estimated hours, city, image, description and
 * unit, plus a creation time that TimestampToDate converts to a Date. Fields are bound by the key
 * constants in @SerializedName, and the accessors pass values through unchanged.
 */
package au.jallemex.app.api.respone.newbooking;

import au.jallemex.app.api.adapters.TimestampToDate;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;

public class ServicesResponseNewBooking {

    /**
     * Public so other code can name the same key.
     */
    public static final String JSON_RESULT = "result";


    /**
     * Stays null when the reply has no "result"; the getter does not replace it with an empty
     * list.
     */
    @SerializedName(JSON_RESULT)
    private ArrayList<ServicesNewBookingObject> servicesNewBooking;

    public ArrayList<ServicesNewBookingObject> getServicesNewBooking() {
        return servicesNewBooking;
    }

    public void setServicesNewBooking(ArrayList<ServicesNewBookingObject> servicesNewBooking) {
        this.servicesNewBooking = servicesNewBooking;
    }

    /**
     * A non-static inner class, so creating one outside Gson needs an enclosing
     * ServicesResponseNewBooking instance.
     */
    public class ServicesNewBookingObject {

        private final String JSON_CITY_ID = "city_id";

        private final String JSON_SERVICE_ID = "service_id";

        private final String JSON_SERVICE_NAME = "service_name";

        private final String JSON_COMPANY_ID = "company_id";

        private final String JSON_CREATED = "created";

        private final String JSON_MIN_PRICE = "min_price";

        private final String JSON_ESTIMATE_HOURS = "estimate_hours";

        private final String JSON_CITY_NAME = "city_name";

        private final String JSON_DEFAULT_IMAGE = "default_image";

        private final String JSON_DESCRIPTION = "description";

        private final String JSON_UNIT = "unit";


        /**
         * The int ids default to 0 when their key is missing from the JSON.
         */
        @SerializedName(JSON_CITY_ID)
        private int city_id;

        @SerializedName(JSON_SERVICE_ID)
        private int service_id;

        @SerializedName(JSON_SERVICE_NAME)
        private String service_name;

        @SerializedName(JSON_COMPANY_ID)
        private int company_id;

        /**
         * Conversion of the "created" value to a Date follows TimestampToDate, not Gson's built-in
         * date handling.
         */
        @JsonAdapter(TimestampToDate.class)
        @SerializedName(JSON_CREATED)
        private Date created;

        /**
         * Stored as a double, so fractional prices from the JSON are kept.
         */
        @SerializedName(JSON_MIN_PRICE)
        private double min_price;

        /**
         * Whole hours only; the field is an int.
         */
        @SerializedName(JSON_ESTIMATE_HOURS)
        private int estimate_hours;

        @SerializedName(JSON_CITY_NAME)
        private String city_name;

        @SerializedName(JSON_DEFAULT_IMAGE)
        private String default_image;


        /**
         * Null when the server omits "description", as with the other String fields.
         */
        @SerializedName(JSON_DESCRIPTION)
        private String description;

        @SerializedName(JSON_UNIT)
        private String unit;

        public int getCity_id() {
            return city_id;
        }

        public void setCity_id(int city_id) {
            this.city_id = city_id;
        }

        public int getService_id() {
            return service_id;
        }

        public void setService_id(int service_id) {
            this.service_id = service_id;
        }

        public String getService_name() {
            return service_name;
        }

        public void setService_name(String service_name) {
            this.service_name = service_name;
        }

        public int getCompany_id() {
            return company_id;
        }

        public void setCompany_id(int company_id) {
            this.company_id = company_id;
        }

        public Date getCreated() {
            return created;
        }

        public void setCreated(Date created) {
            this.created = created;
        }

        public double getMin_price() {
            return min_price;
        }

        /**
         * Takes an int that widens to double, so a price set here is always whole, for example 45
         * becomes 45.0; only deserialization can set a fractional value.
         */
        public void setMin_price(int min_price) {
            this.min_price = min_price;
        }

        public int getEstimate_hours() {
            return estimate_hours;
        }

        public void setEstimate_hours(int estimate_hours) {
            this.estimate_hours = estimate_hours;
        }

        public String getCity_name() {
            return city_name;
        }

        public void setCity_name(String city_name) {
            this.city_name = city_name;
        }

        public String getDefault_image() {
            return default_image;
        }

        public void setDefault_image(String default_image) {
            this.default_image = default_image;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getUnit() {
            return unit;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

    }
}
