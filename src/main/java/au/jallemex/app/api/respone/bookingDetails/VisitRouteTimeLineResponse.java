/*
 * Models the JSON timeline of a single visit as read by Gson: times for the on-the-way, arrived,
 * check-in, check-out and finished stages, the distances covered, a list of route points and one
 * point per stage. All times, dates, distances and coordinates stay strings, so any parsing or
 * arithmetic is left to the caller. Only the four check-in and check-out getters replace null with
 * an empty string; every other getter can return null when its key is missing.
 */
package au.jallemex.app.api.respone.bookingDetails;

import au.jallemex.app.Utils.Utils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class VisitRouteTimeLineResponse {

    @SerializedName("type")
    private Utils.MessageType type;
    @SerializedName("msg")
    private String msg;
    /**
     * The on-the-way and arrived stages carry only a time string, with no separate date field,
     * unlike check-in, check-out and finished.
     */
    @SerializedName("on_the_way_time")
    private String on_the_way_time;
    @SerializedName("arrived_time")
    private String arrived_time;
    @SerializedName("checkin_date")
    private String checkin_date;
    @SerializedName("checkin_time")
    private String checkin_time;
    /**
     * These two flags use Gson's default boolean reading, with no NumberToBooleanAdapter as on
     * authrezed in the other responses; an absent key leaves false.
     */
    @SerializedName("check_in_out_same_date")
    private boolean check_in_out_same_date;
    @SerializedName("is_auto_checkout")
    private boolean is_auto_checkout;
    @SerializedName("checkout_date")
    private String checkout_date;
    @SerializedName("checkout_time")
    private String checkout_time;
    @SerializedName("finished_date")
    private String finished_date;
    @SerializedName("finished_time")
    private String finished_time;
    /**
     * Distances are kept as raw strings; no unit or number format is applied here.
     */
    @SerializedName("visit_distance")
    private String visit_distance;
    @SerializedName("on_the_way_distance")
    private String on_the_way_distance;
    /**
     * locations keeps the order of the JSON array of route points, while the four single Locations
     * below pin one point to each stage; any of them is null when its key is absent.
     */
    @SerializedName("locations")
    private ArrayList<Locations> locations;
    @SerializedName("on_the_way_location")
    private Locations on_the_way_location;
    @SerializedName("arrived_location")
    private Locations arrived_location;
    @SerializedName("checkin_location")
    private Locations checkin_location;
    @SerializedName("checkout_location")
    private Locations checkout_location;

    public String getOn_the_way_time() {
        return on_the_way_time;
    }

    public void setOn_the_way_time(String on_the_way_time) {
        this.on_the_way_time = on_the_way_time;
    }

    public String getArrived_time() {
        return arrived_time;
    }

    public void setArrived_time(String arrived_time) {
        this.arrived_time = arrived_time;
    }

    /**
     * Returns "" instead of null, so a reply without "checkin_date" gives an empty string that
     * callers can test with isEmpty(); the stored field itself stays null.
     */
    public String getCheckin_date() {
        if(checkin_date !=  null) return checkin_date;
        else return "";
    }

    public void setCheckin_date(String checkin_date) {
        this.checkin_date = checkin_date;
    }

    public String getCheckin_time() {
        if(checkin_time != null) return checkin_time;
        else return "";
    }

    public void setCheckin_time(String checkin_time) {
        this.checkin_time = checkin_time;
    }

    public boolean isCheck_in_out_same_date() {
        return check_in_out_same_date;
    }

    public void setCheck_in_out_same_date(boolean check_in_out_same_date) {
        this.check_in_out_same_date = check_in_out_same_date;
    }

    public boolean isIs_auto_checkout() {
        return is_auto_checkout;
    }

    public void setIs_auto_checkout(boolean is_auto_checkout) {
        this.is_auto_checkout = is_auto_checkout;
    }

    /**
     * Same null-to-empty rule as the check-in getters, so a reply without the checkout keys reads
     * as "" for both date and time.
     */
    public String getCheckout_date() {
        if(checkout_date != null) return checkout_date;
        else return "";
    }

    public void setCheckout_date(String checkout_date) {
        this.checkout_date = checkout_date;
    }

    public String getCheckout_time() {
        if(checkout_time != null) return checkout_time;
        else return "";
    }

    public void setCheckout_time(String checkout_time) {
        this.checkout_time = checkout_time;
    }

    public String getVisit_distance() {
        return visit_distance;
    }

    public void setVisit_distance(String visit_distance) {
        this.visit_distance = visit_distance;
    }

    public String getOn_the_way_distance() {
        return on_the_way_distance;
    }

    public void setOn_the_way_distance(String on_the_way_distance) {
        this.on_the_way_distance = on_the_way_distance;
    }

    /**
     * Unlike the check-in and check-out getters, finished_time and finished_date are returned as
     * stored, including null.
     */
    public String getFinished_time() {
        return finished_time;
    }

    public void setFinished_time(String finished_time) {
        this.finished_time = finished_time;
    }

    public String getFinished_date() {
        return finished_date;
    }

    public void setFinished_date(String finished_date) {
        this.finished_date = finished_date;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Utils.MessageType getType() {
        return type;
    }

    public void setType(Utils.MessageType type) {
        this.type = type;
    }

    public ArrayList<Locations> getLocations() {
        return locations;
    }

    public void setLocations(ArrayList<Locations> locations) {
        this.locations = locations;
    }

    public Locations getOn_the_way_location() {
        return on_the_way_location;
    }

    public void setOn_the_way_location(Locations on_the_way_location) {
        this.on_the_way_location = on_the_way_location;
    }

    public Locations getArrived_location() {
        return arrived_location;
    }

    public void setArrived_location(Locations arrived_location) {
        this.arrived_location = arrived_location;
    }

    public Locations getCheckin_location() {
        return checkin_location;
    }

    public void setCheckin_location(Locations checkin_location) {
        this.checkin_location = checkin_location;
    }

    public Locations getCheckout_location() {
        return checkout_location;
    }

    public void setCheckout_location(Locations checkout_location) {
        this.checkout_location = checkout_location;
    }

    /**
     * One point as a pair of strings from "lat" and "lon"; converting them to numbers, for example
     * with Double.parseDouble, is up to the caller and throws on null.
     */
    public class Locations{
        @SerializedName("lat")
        private String lat;
        @SerializedName("lon")
        private String lon;

        public String getLat() {
            return lat;
        }

        public void setLat(String lat) {
            this.lat = lat;
        }

        public String getLon() {
            return lon;
        }

        public void setLon(String lon) {
            this.lon = lon;
        }
    }
}
