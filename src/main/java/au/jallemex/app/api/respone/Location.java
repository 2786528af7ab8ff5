/*
 * Groups the Gson models of a route lookup reply: LocationResponse holds routes, each
 * RoutesResponse holds legs, and each LegsResponse holds a distance and a duration as
 * TextValueResponse pairs of display text and an integer value. Callers walk the chain, for
 * example getRoutes().get(0).getLegs().get(0).getDistance().getValue(), and each list is null when
 * its key is missing.
 */
package au.jallemex.app.api.respone;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Location {

    public static class LocationResponse {
        @SerializedName("routes")
        private List<RoutesResponse> routes;

        public List<RoutesResponse> getRoutes() {
            return routes;
        }
    }

    public static class RoutesResponse {
        @SerializedName("legs")
        private List<LegsResponse> legs;

        public List<LegsResponse> getLegs() {
            return legs;
        }
    }

    public static class LegsResponse {
        @SerializedName("distance")
        private TextValueResponse distance;
        @SerializedName("duration")
        private TextValueResponse duration;

        public TextValueResponse getDistance() {
            return distance;
        }

        public TextValueResponse getDuration() {
            return duration;
        }
    }

    public static class TextValueResponse {
        @SerializedName("text")
        private String text;
        @SerializedName("value")
        private int value;

        public String getText() {
            return text;
        }

        public int getValue() {
            return value;
        }
    }
}
