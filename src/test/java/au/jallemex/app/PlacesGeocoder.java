/*
 * Answers reverse geocoding from the places that Places holds. The place nearest the point,
 * measured with Location.distanceBetween, becomes one Address carrying that place's line and
 * coordinates. The address text is then split into parts by one of two patterns, and the country
 * name is turned into an ISO code.
 */
package au.jallemex.app;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's geocoder for every run (src/test/resources/robolectric.properties): a point's address
 * is the nearest of the places the Places stand-in holds (TestWebService.start adds them), split
 * into its parts ("31 Alfred Street, Sydney NSW 2000, Australia", or as Danish addresses are written,
 * "Nyhavn 17, 1051 København K, Denmark": the town without its postal district's letter); Robolectric's geocoder has none.
 */
@Implements(Geocoder.class)
public class PlacesGeocoder {

    /**
     * Matches the Australian form. "31 Alfred Street, Sydney NSW 2000, Australia" gives number 31,
     * street Alfred Street, town Sydney, state NSW, postcode 2000 and country Australia; the
     * leading number is optional.
     */
    private static final Pattern PARTS = Pattern.compile("(?:(\\d\\S*) )?([^,]+), (.+) ([A-Z]{2,3}) (\\d{4}), (.+)");
    /**
     * Matches the Danish form. "Nyhavn 17, 1051 København K, Denmark" gives street Nyhavn, number
     * 17, postcode 1051, town København and country Denmark, because the lazy town group leaves
     * the trailing " K" to the optional group.
     */
    private static final Pattern DANISH_PARTS = Pattern.compile("([^,]+) (\\d\\S*), (\\d{4}) ([^,]+?)(?: [A-Z])?, (.+)");

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Place nearest = null;
        float best = Float.MAX_VALUE;
        float[] distance = new float[1];
        for (Place place : Places.getPlaces()) {
            Location.distanceBetween(latitude, longitude, place.getLatLng().latitude, place.getLatLng().longitude, distance);
            // A place replaces the best only when strictly nearer, so of two equally near places
            // the one listed first wins.
            if (distance[0] < best) {
                best = distance[0];
                nearest = place;
            }
        }
        List<Address> addresses = new ArrayList<>();
        // With no places, or maxResults below 1, the result is an empty list; otherwise exactly
        // one address comes back, whatever maxResults is.
        if (nearest == null || maxResults < 1) {
            return addresses;
        }
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, nearest.getAddress());
        address.setLatitude(nearest.getLatLng().latitude);
        address.setLongitude(nearest.getLatLng().longitude);
        Matcher parts = PARTS.matcher(nearest.getAddress());
        Matcher danishParts = DANISH_PARTS.matcher(nearest.getAddress());
        // An address that fits neither pattern keeps only its line and coordinates, and its
        // country name stays null, so no country code is set below.
        if (parts.matches()) {
            address.setSubThoroughfare(parts.group(1));
            address.setThoroughfare(parts.group(2));
            address.setLocality(parts.group(3));
            address.setAdminArea(parts.group(4));
            address.setPostalCode(parts.group(5));
            address.setCountryName(parts.group(6));
        } else if (danishParts.matches()) {
            address.setThoroughfare(danishParts.group(1));
            address.setSubThoroughfare(danishParts.group(2));
            address.setPostalCode(danishParts.group(3));
            address.setLocality(danishParts.group(4));
            address.setCountryName(danishParts.group(5));
        }
        // Compares each ISO code's English country name with the parsed one, so Australia gives AU
        // and Denmark gives DK.
        for (String code : Locale.getISOCountries()) {
            if (new Locale("", code).getDisplayCountry(Locale.ENGLISH).equals(address.getCountryName())) {
                address.setCountryCode(code);
            }
        }
        addresses.add(address);
        return addresses;
    }
}
