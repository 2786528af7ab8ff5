/*
 * Lets the user type an address, lists matching Places suggestions and returns the chosen one's
 * coordinates as this activity's result. onCreate must initialize Places before it creates the
 * client, then builds one session token that it shares with the adapter. Text typed into the field
 * drives the adapter's filter, and the adapter reports a tapped row back through onPlaceClick.
 * That method fetches the place on a worker thread, then returns to the UI thread to hide the
 * row's progress bar and either finish with the coordinates or show an error.
 */
package au.jallemex.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.adapter.PlaceAutocompleteAdapter;
import au.jallemex.customer.db.PlaceAutocomplete;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.util.Arrays;

/**
 * Text search for an address. Typed text is matched by the Places autocomplete; choosing a
 * suggestion fetches its coordinates and returns them to the map screen with result code 66.
 * "Set on map" returns an empty cancel so the map screen stays open; Back cancels with no data,
 * which closes the map screen as well.
 */
public class SearchAddressActivity extends CustomerBaseActivity implements PlaceAutocompleteAdapter.PlaceAutoCompleteInterface {

    Toolbar myToolbar;
    TextView ta_back, tv_set_on_map;
    EditText ed_search_address;
    RecyclerView rv_search_address;
    PlaceAutocompleteAdapter mAdapter;
    /**
     * The adapter's suggestion queries and the place fetch in onPlaceClick both use this client
     * and the token below.
     */
    PlacesClient placesClient;
    AutocompleteSessionToken token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_search_address);

        myToolbar = findViewById(R.id.my_toolbar);
        ta_back = findViewById(R.id.ta_back);
        tv_set_on_map = findViewById(R.id.tv_set_on_map);
        ed_search_address = findViewById(R.id.ed_search_address);
        rv_search_address = findViewById(R.id.rv_search_address);
        setSupportActionBar(myToolbar);

        // Places may already be set up by an earlier screen, and isInitialized skips a second
        // setup in that case.
        if (!Places.isInitialized()) {
            Places.initialize(getApplicationContext(), MainApplication.getGoogleMapsAPIKey());
        }
        placesClient = Places.createClient(this);
        // One session token covers the suggestions and the fetch of the chosen place.
        token = AutocompleteSessionToken.newInstance();

        rv_search_address.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // The adapter runs its suggestion queries with the same client and token created above.
        mAdapter = new PlaceAutocompleteAdapter(this, R.layout.customer_item_place_autocomplete, placesClient, token, null);
        rv_search_address.setAdapter(mAdapter);

        ed_search_address.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Cleared text empties the list at once; the adapter does not refresh the view
                // itself when it is cleared.
                if (s.toString().trim().isEmpty()) {
                    mAdapter.clearList();
                    mAdapter.notifyDataSetChanged();
                } else if (MainApplication.isConnected) {
                    mAdapter.getFilter().filter(s.toString());
                }
            }
        });

        ta_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled before leaving so that a quick second tap does nothing,
                // and the view is then handed to CustomerUtils.enableClick.
                ta_back.setEnabled(false);
                CustomerUtils.hideMyKeyboard(v);
                onBackPressed();
                CustomerUtils.enableClick(ta_back);
            }
        });

        tv_set_on_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomerUtils.hideMyKeyboard(v);
                // This result carries a non-null, empty Intent, while Back leaves the data null,
                // so the caller can tell the two cancels apart by the data alone.
                setResult(RESULT_CANCELED, new Intent());
                finish();
            }
        });
    }

    @Override
    public void onPlaceClick(PlaceAutocomplete place, ProgressBar pb_auto_complete_place) {
        // The connection is checked before the progress bar is shown, so nothing is left spinning
        // when offline.
        if (!MainApplication.isConnected) {
            MsgWrapper.MsgNoInternetConnection();
            return;
        }
        CustomerUtils.hideMyKeyboard(ed_search_address);
        // This progress bar belongs to the tapped row and is hidden again on both the success path
        // and the failure path below.
        pb_auto_complete_place.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the listed fields are requested from the service, and LAT_LNG is the
                    // only one this screen reads.
                    FetchPlaceRequest request = FetchPlaceRequest.builder(String.valueOf(place.placeId),
                            Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS))
                            .setSessionToken(token)
                            .build();
                    Task<FetchPlaceResponse> responseTask = placesClient.fetchPlace(request);
                    // Tasks.await blocks, which is why the fetch runs on a worker thread.
                    FetchPlaceResponse response = Tasks.await(responseTask);
                    // The place may come back without coordinates, and that null is handled on the
                    // UI thread.
                    final LatLng latLng = response.getPlace().getLatLng();
                    // Views and finish must be touched on the main thread, not on this worker
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pb_auto_complete_place.setVisibility(View.GONE);
                            if (latLng != null) {
                                Intent intent = new Intent();
                                intent.putExtra("latitude", latLng.latitude);
                                intent.putExtra("longitude", latLng.longitude);
                                intent.putExtra("isFromSearch", true);
                                // Latitude and longitude are stored as double extras, together
                                // with isFromSearch set to true.
                                setResult(66, intent);
                                finish();
                            } else {
                                MsgWrapper.MsgServerErrors();
                            }
                        }
                    });
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pb_auto_complete_place.setVisibility(View.GONE);
                            MsgWrapper.MsgServerErrors();
                        }
                    });
                }
            }
        }).start();
    }
}
