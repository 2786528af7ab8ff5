// Stand-in for the Google Places SDK 2.x/3.x API (com.google.android.libraries.places), which no
// registry serves (only 6.x, with another API). Places keeps no data here: autocomplete answers from
// the places added with Places.addPlace.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Places {

    private static final List<Place> places = new CopyOnWriteArrayList<>();
    private static boolean initialized;

    private Places() {
    }

    public static void initialize(Context context, String apiKey) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static PlacesClient createClient(Context context) {
        return new PlacesClient(places);
    }

    /** Tests and the start command: adds a place that autocomplete and fetchPlace can answer with (once a place id). */
    public static void addPlace(Place place) {
        places.removeIf(held -> held.getId().equals(place.getId()));
        places.add(place);
    }

    /** The places added (the host's geocoder answers from them). */
    public static List<Place> getPlaces() {
        return places;
    }
}
