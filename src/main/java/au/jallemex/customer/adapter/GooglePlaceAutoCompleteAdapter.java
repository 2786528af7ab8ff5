package au.jallemex.customer.adapter;

import android.content.Context;

import au.jallemex.app.interfaces.OnResultsList;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.PlacesClient;

/**
 * The customer screens' address suggestions: the same adapter as the contractor's new-booking one,
 * under the customer adapter package the customer screens import.
 */
public class GooglePlaceAutoCompleteAdapter extends au.jallemex.app.adapter.newbooking.GooglePlaceAutoCompleteAdapter {

    public GooglePlaceAutoCompleteAdapter(Context context, int textViewResourceId, int resource, PlacesClient placesClient, AutocompleteSessionToken token, RectangularBounds bounds, String typeFilter, OnResultsList onResultsList) {
        super(context, textViewResourceId, resource, placesClient, token, bounds, typeFilter, onResultsList);
    }
}
