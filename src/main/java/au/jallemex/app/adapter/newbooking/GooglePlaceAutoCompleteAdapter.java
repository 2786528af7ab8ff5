/*
 * Supplies Google Places autocomplete predictions to a text field through the ArrayAdapter filter
 * mechanism. For each typed constraint, the filter calls Utils.getAutocomplete with the stored
 * Places client, session token, bounds and type filter. It hands the list to the optional
 * OnResultsList callback and returns the list as the filter results. publishResults then stores it
 * in resultList, which getCount and getItem read.
 */
package au.jallemex.app.adapter.newbooking;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.interfaces.OnResultsList;
import au.jallemex.customer.db.PlaceAutocomplete;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;

public class GooglePlaceAutoCompleteAdapter extends ArrayAdapter implements Filterable {
    private ArrayList<PlaceAutocomplete> resultList;
    private Context mContext;
    private PlacesClient placesClient;
    private AutocompleteSessionToken token;
    private RectangularBounds bounds;
    private String typeFilter;
    private OnResultsList onResultsList;

    public GooglePlaceAutoCompleteAdapter(Context context, int textViewResourceId, int resource, PlacesClient placesClient, AutocompleteSessionToken token, RectangularBounds bounds, String typeFilter, OnResultsList onResultsList) {
        // The arguments reach ArrayAdapter in its own (resource, textViewResourceId) order, which
        // is the reverse of this constructor's parameter order.
        super(context, resource, textViewResourceId);
        mContext = context;

        this.placesClient = placesClient;
        this.token = token;
        this.bounds = bounds;
        this.typeFilter = typeFilter;
        this.onResultsList = onResultsList;
    }

    @Override
    public int getCount() {
        // The count is zero until the first filter pass publishes a list.
        if (resultList != null)
            return resultList.size();
        else
            return 0;
    }

    @Override
    public String getItem(int position) {
        // A row's text is the full_address of that prediction, converted to a String.
        return resultList.get(position).full_address.toString();
    }

    @NonNull
    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();

                // A null constraint returns empty results (values null, count 0), and no lookup or
                // callback takes place.
                if (constraint != null) {
                    // Retrieve the autocomplete results.
                    ArrayList<PlaceAutocomplete> list = Utils.getAutocomplete(constraint.toString(), placesClient, token, bounds, typeFilter);
                    // performFiltering runs on the Filter's worker thread, so the callback
                    // receives the list off the main thread.
                    if (onResultsList != null)
                        onResultsList.onAddList(list);

                    // Assign the data to the FilterResults
                    filterResults.values = list;
                    // A null list from the lookup gives a count of 0.
                    filterResults.count = list != null ? list.size() : 0;
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // resultList is replaced only when both the constraint and the results are
                // non-null, so a null constraint keeps the old list.
                if (constraint != null && results != null)
                    resultList = (ArrayList<PlaceAutocomplete>) results.values;
                // For example, 3 predictions refresh the list with notifyDataSetChanged, while 0
                // predictions call notifyDataSetInvalidated.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };

        return filter;
    }
}
