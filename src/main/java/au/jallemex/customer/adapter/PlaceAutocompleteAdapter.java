/*
 * Backs an address search list with Google Places autocomplete. The Filter runs the query on a
 * worker thread. getAutocomplete builds a request biased to the given bounds, limited to the
 * country in Constants and to addresses, and tagged with the shared session token. It then blocks
 * up to 60 seconds for the answer. publishResults swaps in the new list on the main thread and
 * refreshes the view. Each row shows primary and secondary text, and a tap hands the prediction
 * and the row's progress bar to the listener, which is the Context given to the constructor.
 */
package au.jallemex.customer.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.db.PlaceAutocomplete;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PlaceAutocompleteAdapter extends RecyclerView.Adapter<PlaceAutocompleteAdapter.PlaceViewHolder> implements Filterable {

    private final String TAG = PlaceAutocompleteAdapter.class.getSimpleName();
    /**
     * Null until the first results arrive and after a failed query; getItemCount treats null as an
     * empty list.
     */
    private ArrayList<PlaceAutocomplete> mResultList;
    private int layout;
    private PlacesClient placesClient;
    /**
     * The same token is attached to every request this adapter sends.
     */
    private AutocompleteSessionToken token;
    private PlaceAutoCompleteInterface mListener;
    private RectangularBounds bounds;

    /**
     * Constructor; the context must implement {@link PlaceAutoCompleteInterface}.
     */
    public PlaceAutocompleteAdapter(Context context, int resource, PlacesClient placesClient, AutocompleteSessionToken token, RectangularBounds bounds) {
        layout = resource;
        this.placesClient = placesClient;
        this.token = token;
        this.bounds = bounds;
        // The cast throws ClassCastException here, at construction, if the context does not
        // implement PlaceAutoCompleteInterface, rather than on the first tap.
        this.mListener = (PlaceAutoCompleteInterface) context;
    }

    /**
     * Empties the current list in place without notifying the view, so a caller that needs the
     * rows to disappear must call notifyDataSetChanged afterwards.
     */
    public void clearList(){
        if (mResultList != null && mResultList.size() > 0){
            mResultList.clear();
        }
    }

    @Override
    public Filter getFilter() {
        // A new Filter is returned on each call. Filter runs performFiltering on a worker thread
        // and publishResults on the main thread, which is why the blocking wait below is allowed.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                try {
                    FilterResults filterResults = new FilterResults();
                    // A null constraint returns empty results, with values null and count 0, and
                    // no request is sent.
                    if (constraint != null) {
                        // Query the autocomplete API for the entered constraint
                        ArrayList<PlaceAutocomplete> resultList = getAutocomplete(constraint);
                        // The list is null only when getAutocomplete caught an exception; the
                        // values then stay null.
                        if (resultList != null) {
                            // Results
                            filterResults.values = resultList;
                            filterResults.count = resultList.size();
                        }
                    }
                    return filterResults;
                }catch (Exception e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                // Reached only after an exception; publishResults turns these null results into a
                // null list.
                return null;
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                try {
                    // The list is replaced on the main thread and the view is always refreshed, so
                    // earlier suggestions are cleared when there are no results.
                    if (contraint != null) {
                        // A failed query leaves results or its values null, so mResultList becomes
                        // null and getItemCount reports 0 rows.
                        mResultList = results != null ? (ArrayList<PlaceAutocomplete>) results.values : null;
                        notifyDataSetChanged();
                    }
                }catch (Exception e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

            }
        };
    }

    private ArrayList<PlaceAutocomplete> getAutocomplete(CharSequence constraint) {
        try {
            Log.i(TAG, "Starting autocomplete query for: " + constraint);
            // Get Auto Complete Values
            ArrayList<PlaceAutocomplete> resultList = new ArrayList<>();

            // Bounds only bias the ranking, while the country and the ADDRESS type filter restrict
            // which predictions come back.
            FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                    .setLocationBias(bounds)
                    .setCountry(Constants.COUNTRY_NAME_CODE)
                    .setTypeFilter(TypeFilter.ADDRESS)
                    .setSessionToken(token)
                    .setQuery(constraint.toString())
                    .build();

            Task<FindAutocompletePredictionsResponse> task = placesClient.findAutocompletePredictions(request);

            try {
                // Tasks.await blocks the calling thread and may not be used on the main thread. A
                // timeout, interrupt or failed task is only printed; an unfinished or failed task
                // then reports isSuccessful as false and the list stays empty.
                Tasks.await(task, 60, TimeUnit.SECONDS);
            } catch (ExecutionException | InterruptedException | TimeoutException e) {
                e.printStackTrace();
            }

            // On failure or timeout an empty list is returned rather than null, so the view shows
            // zero rows instead of keeping stale ones.
            if (task.isSuccessful()) {
                FindAutocompletePredictionsResponse findAutocompletePredictionsResponse = task.getResult();
                if (findAutocompletePredictionsResponse != null) {
                    for (AutocompletePrediction prediction: findAutocompletePredictionsResponse.getAutocompletePredictions()){
                        Log.i(TAG, prediction.getPlaceId());
                        // Passing null as the style returns the text without any span styling.
                        Log.i(TAG, prediction.getPrimaryText(null).toString());
                        // PlaceAutocomplete receives the place id, full text, primary text and
                        // secondary text, in that order.
                        resultList.add(new PlaceAutocomplete(prediction.getPlaceId(), prediction.getFullText(null),prediction.getPrimaryText(null),prediction.getSecondaryText(null)));
                    }
                }
            }

            return resultList;
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Holder for Places Data.
     */
    class PlaceViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout mParentLayout;
        TextView primary_address, secondary_address;
        ProgressBar pb_auto_complete_place;

        PlaceViewHolder(View itemView) {
            super(itemView);
            mParentLayout = itemView.findViewById(R.id.predictedRow);
            primary_address = (TextView) itemView.findViewById(R.id.primary_address);
            secondary_address = (TextView) itemView.findViewById(R.id.secondary_address);
            pb_auto_complete_place = (ProgressBar)itemView.findViewById(R.id.pb_auto_complete_place);
        }
    }

    @Override
    public PlaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row layout is the resource id given to the constructor, inflated through the static
        // last activity.
        View convertView = MainApplication.sLastActivity.getLayoutInflater().inflate(layout, parent, false);
        return new PlaceViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(final PlaceViewHolder mPredictionHolder, int position) {
        try {
            // Uses the holder's absolute adapter position rather than the position argument and
            // captures it for the click. If it is NO_POSITION (-1), getItem throws
            // IndexOutOfBoundsException, which the catch below records.
            final int pos = mPredictionHolder.getAbsoluteAdapterPosition();
            mPredictionHolder.primary_address.setText(getItem(pos).primary_address.toString());
            mPredictionHolder.secondary_address.setText(getItem(pos).secondary_address.toString());


            mPredictionHolder.mParentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Exceptions thrown by the listener are only printed, unlike the binding
                        // errors below, which are also sent to Crashlytics.
                        mListener.onPlaceClick(getItem(pos),mPredictionHolder.pb_auto_complete_place);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        } catch (IndexOutOfBoundsException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        if (mResultList != null)
            return mResultList.size();
        else
            return 0;
    }

    /**
     * Throws NullPointerException before any results have arrived and IndexOutOfBoundsException
     * for a position past the list.
     */
    public PlaceAutocomplete getItem(int position) {
        return mResultList.get(position);
    }

    /**
     * Implemented by the constructor's context. It is handed the tapped row's progress bar, which
     * this adapter never shows or hides itself.
     */
    public interface PlaceAutoCompleteInterface{
        void onPlaceClick(PlaceAutocomplete place, ProgressBar pb_auto_complete_place);
    }
}
