package au.jallemex.customer.interfaces;

import au.jallemex.customer.db.PlaceAutocomplete;

import java.util.ArrayList;

/**
 * Called when a suggestion of the address autocomplete list is tapped.
 */
public interface IAutoCompletePlaceClickedListener {
    void onPlaceClick(ArrayList<PlaceAutocomplete> resultList, int position);
}
