package au.jallemex.app.interfaces;

import au.jallemex.customer.db.PlaceAutocomplete;

import java.util.ArrayList;

/**
 * Receives the suggestions the place autocomplete found.
 */
public interface OnResultsList {
    void onAddList(ArrayList<PlaceAutocomplete> resultList);
}
