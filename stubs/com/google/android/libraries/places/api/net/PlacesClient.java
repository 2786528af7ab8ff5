// Stand-in for the Google Places SDK 2.x/3.x API (com.google.android.libraries.places), which no
// registry serves (only 6.x, with another API). Places keeps no data here: autocomplete answers from
// the places added with Places.addPlace.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PlacesClient {

    private final List<Place> places;

    public PlacesClient(List<Place> places) {
        this.places = places;
    }

    /** Predicts the added places (in the request's country, if it has one) whose name or address contains the query (ignoring case). */
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        String query = request.getQuery().trim();
        String country = request.getCountry() == null ? "" : ", " + new Locale("", request.getCountry()).getDisplayCountry(Locale.ENGLISH);
        String lowerQuery = query.toLowerCase(Locale.ROOT);
        List<AutocompletePrediction> predictions = new ArrayList<>();
        for (Place place : places) {
            String name = place.getName() != null ? place.getName() : "";
            String address = place.getAddress() != null ? place.getAddress() : "";
            if (address.endsWith(country) && (name.toLowerCase(Locale.ROOT).contains(lowerQuery) || address.toLowerCase(Locale.ROOT).contains(lowerQuery))) {
                predictions.add(new AutocompletePrediction(place.getId(), name, address, query));
            }
        }
        return Tasks.forResult(new FindAutocompletePredictionsResponse(predictions));
    }

    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        for (Place place : places) {
            if (place.getId().equals(request.getPlaceId())) {
                return Tasks.forResult(new FetchPlaceResponse(place));
            }
        }
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "No place with id " + request.getPlaceId())));
    }
}
