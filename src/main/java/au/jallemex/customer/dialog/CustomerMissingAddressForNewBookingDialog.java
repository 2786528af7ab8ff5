/*
 * Shows a full-screen form with a small map preview where the customer completes or corrects an
 * address. The address can be typed, picked from place suggestions, entered as coordinates or
 * picked on a separate map screen. The caller builds it through getInstance/setData before it is
 * shown, because onCreateDialog reads place_type, lat, lon and bookingAddress to decide how the
 * form is pre-filled. Suggestions, typed coordinates and most map-picker results all go into
 * setAddress(double,double), which reverse-geocodes on a worker thread, fills the fields on the UI
 * thread, reloads the state spinner through setStates and, on a geocode hit, clears the city so
 * one must be picked again. On save, checkValidation gates saveData, and place_type decides
 * whether the result goes only to the OnSaveMissingAddress callback, to the server as a saved
 * address, or into the shared CustomerUtils.newBooking.
 */
package au.jallemex.customer.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.fragment.WorkAroundMapView;
import au.jallemex.app.interfaces.OnResultsList;
import au.jallemex.app.interfaces.OnSaveMissingAddress;
import au.jallemex.customer.activity.GetQuoteActivity;
import au.jallemex.customer.activity.SearchAddressOnMapActivity;
import au.jallemex.customer.adapter.GooglePlaceAutoCompleteAdapter;
import au.jallemex.customer.db.CustomerPlaceHistory;
import au.jallemex.customer.db.PlaceAutocomplete;
import au.jallemex.customer.interfaces.IAutoCompletePlaceClickedListener;
import au.jallemex.customer.interfaces.OnSelectCity;
import au.jallemex.customer.response.CustomerSearchCitiesResponse;
import au.jallemex.customer.response.CustomerStatesResponse;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar;

/**
 * Implements the autocomplete click listener so the suggestion list's item handler can route
 * through onPlaceClick, and OnMapReadyCallback so setMapView can pass this dialog to getMapAsync
 * and receive the map in onMapReady.
 */
public class CustomerMissingAddressForNewBookingDialog extends DialogFragment implements
        IAutoCompletePlaceClickedListener, OnMapReadyCallback {

    /**
     * Null until onMapReady runs; addMarker ignores a null map, so a delayed marker post that
     * fires before the map is ready draws nothing.
     */
    private GoogleMap mGoogleMap;
    private Toolbar myToolbar;
    private TextView tv_back, tv_save, tv_city, tv_pick_by_map,tv_city_error,tv_state_error,tv_delete;
    private TextInputLayout tin_address, tin_street_number, tin_street_name, tin_postcode;
    private EditText ed_extra_details, ed_unit_no, ed_street_number, ed_street_name, ed_suburb, ed_post_code,ed_lat,ed_lon;
    private AutoCompleteTextView ac_address;
    private WorkAroundMapView mMapView;
    /**
     * mState is the state the form currently holds: it is set by the spinner and by both
     * setAddress overloads, and cleared on a suggestion click, and checkValidation requires it to
     * be non-blank. access_token is read from preferences in setData and sent with the save and
     * delete requests.
     */
    private String country_code, city, mState, country_name, access_token;
    private PlacesClient placesClient;
    private AutocompleteSessionToken token;
    /**
     * Mirror of the adapter's latest suggestions, refilled by the OnResultsList callback; the item
     * click handler indexes into it by the clicked position, so it must track what the dropdown
     * shows.
     */
    public ArrayList<PlaceAutocomplete> resultList = new ArrayList<>();

    private ProgressBar pb_save,pb_delete;
    private OnSaveMissingAddress onSaveMissingAddress;
    /**
     * Zero means no city is chosen, and checkValidation rejects it; a suggestion click, a
     * successful reverse geocode and a change to a different state each reset it to zero.
     */
    private int city_id;
    /**
     * Selects the mode of the dialog, compared case-insensitively throughout: address_property,
     * edit_saved_addresses, add_saved_addresses, home, work and current are tested by name, and
     * any other value, including null, takes the new-booking path.
     */
    private String place_type;
    Booking booking;
    private Spinner sprStates;
    private int bookingServiceId, visit_id, serviceIndex, customer_id;
    /**
     * Only the value 2 is tested, in saveData's new-booking branch, where it sends the edited
     * booking to GetQuoteActivity instead of returning through the callback.
     */
    private int isAddEdit;

    /**
     * Coordinates of the address being edited; setLatLon keeps them in step with the ed_lat and
     * ed_lon fields, saveData stores them, and the map picker is opened with them.
     */
    private double lat, lon;
    private ViewGroup ll_delete;
    /**
     * Markers drawn by addMarker, keyed by position; each addMarker call removes every stored
     * marker before adding its new one, so the preview shows one marker at a time.
     */
    private Map<LatLng, Marker> map = new HashMap<>();
    /**
     * Registered in onCreateDialog and released in onDestroy.
     */
    private Unregistrar keyboardUnregistrar;

    /**
     * Address passed in for the saved-address modes; its customer_address_id selects the record
     * saveData updates and the record the delete dialog removes.
     */
    BookingAddress bookingAddress;

    /**
     * Builds the dialog and hands every input to setData, which stores them in plain fields that
     * onCreateDialog reads later.
     */
    public static DialogFragment getInstance(BookingAddress bookingAddress, double lat, double lon,
                                             OnSaveMissingAddress onSaveMissingAddress, int isAddEdit,
                                             Booking booking, int bookingServiceId, int serviceIndex,
                                             int visit_id, String place_type) {
        CustomerMissingAddressForNewBookingDialog dialog = new CustomerMissingAddressForNewBookingDialog();
        dialog.setData(bookingAddress, lat, lon, onSaveMissingAddress, isAddEdit, booking,
                bookingServiceId, serviceIndex, visit_id, place_type);
        return dialog;
    }

    /**
     * Besides storing the inputs, reads the access token and customer id from the CUSTOMER_SETTING
     * preferences, defaulting to an empty string and -1 when absent; both are sent with the save
     * and delete requests.
     */
    public void setData(BookingAddress bookingAddress, double lat, double lon, OnSaveMissingAddress onSaveMissingAddress,
                        int isAddEdit, Booking booking, int bookingServiceId, int serviceIndex, int visit_id, String place_type) {
        this.onSaveMissingAddress = onSaveMissingAddress;
        this.isAddEdit = isAddEdit;
        this.booking = booking;
        this.bookingServiceId = bookingServiceId;
        this.serviceIndex = serviceIndex;
        this.visit_id = visit_id;
        this.place_type = place_type;
        this.lat = lat;
        this.lon = lon;
        this.bookingAddress = bookingAddress;
        SharedPreferences sharedPreferences = MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        access_token = sharedPreferences.getString("access_code", "");
        customer_id = sharedPreferences.getInt("customer_id", -1);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.
                    SOFT_INPUT_STATE_HIDDEN);
        }
        // Colour 0 is fully transparent ARGB, so only the inflated layout is drawn.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout is inflated against getActivity(), while the Dialog below is created on
        // MainApplication.sLastActivity.
        View view = View.inflate(getActivity(), R.layout.customer_activity_missing_address_for_new_booking, null);
        myToolbar = view.findViewById(R.id.my_toolbar);

        tv_save = view.findViewById(R.id.tv_save);
        pb_save = view.findViewById(R.id.pb_save);

        tv_back = view.findViewById(R.id.tv_back);
        tv_city_error = view.findViewById(R.id.tv_city_error);
        tv_state_error = view.findViewById(R.id.tv_state_error);

        tv_city = view.findViewById(R.id.tv_city);

        ed_extra_details = view.findViewById(R.id.ed_extra_details);
        ac_address = view.findViewById(R.id.ac_address);

        tin_address = view.findViewById(R.id.tin_address);
        tin_street_number = view.findViewById(R.id.tin_street_number);
        tin_street_name = view.findViewById(R.id.tin_street_name);
        tin_postcode = view.findViewById(R.id.tin_postcode);
        ed_unit_no = view.findViewById(R.id.ed_unit_no);
        ed_street_number = view.findViewById(R.id.ed_street_number);
        ed_street_name = view.findViewById(R.id.ed_street_name);
        ed_suburb = view.findViewById(R.id.ed_suburb);
        ed_post_code = view.findViewById(R.id.ed_post_code);


        sprStates = view.findViewById(R.id.spr_states);

        mMapView = view.findViewById(R.id.mapView);
        ed_lat = view.findViewById(R.id.ed_lat);
        ed_lon = view.findViewById(R.id.ed_lon);

        tv_pick_by_map = view.findViewById(R.id.tv_pick_by_map);

        ll_delete = view.findViewById(R.id.ll_delete);
        pb_delete = view.findViewById(R.id.pb_delete);
        tv_delete = view.findViewById(R.id.tv_delete);

        // The map view's lifecycle is driven by hand: onCreate with no saved state, then
        // setMapView resumes it and requests the map. Failures are only reported to Crashlytics,
        // so the form still opens without a map.
        try {
            mMapView.onCreate(null);
            setMapView();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // The Places SDK must be initialized before createClient; the check keeps a later opening
        // from initializing it again.
        if (!Places.isInitialized()) {
            Places.initialize(MainApplication.getContext(), MainApplication.getGoogleMapsAPIKey());
        }

        // Create a new Places client instance.
        placesClient = Places.createClient(MainApplication.getContext());

        // Create a new token for the autocomplete session. Pass this to FindAutocompletePredictionsRequest,
        // and once again when the user makes a selection (for example when calling fetchPlace()).
        token = AutocompleteSessionToken.newInstance();
        // The adapter gets the places client, the session token that onPlaceClick also uses for
        // fetchPlace, and Constants.COUNTRY_NAME_CODE; each new suggestion list it produces
        // arrives through onAddList.
        ac_address.setAdapter(new GooglePlaceAutoCompleteAdapter(MainApplication.getContext(), R.id.item_autocomplete_text,
                R.layout.item_auto_complete, placesClient, token, null, Constants.COUNTRY_NAME_CODE, new OnResultsList() {
            @Override
            public void onAddList(ArrayList<PlaceAutocomplete> mListAutocomplete) {
                // Replaces rather than appends, so positions in resultList match the latest
                // suggestion list.
                resultList.clear();
                resultList.addAll(mListAutocomplete);
            }
        }));

        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without calling the callback, so the caller sees no save.
                dismissAllowingStateLoss();
            }
        });

        // The delete row is shown only when editing an existing saved address, because deletion
        // uses bookingAddress's customer_address_id.
        if (place_type != null && place_type.equalsIgnoreCase("edit_saved_addresses")) {
            ll_delete.setVisibility(View.VISIBLE);
        }
        // The pre-fill source depends on place_type: a property address is reverse-geocoded from
        // lat/lon, saved-address modes copy the passed bookingAddress, and other modes read the
        // shared CustomerUtils.newBooking.
        if (place_type != null && place_type.equalsIgnoreCase("address_property")) {
            setAddress(lat, lon);
        } else if (place_type != null && (place_type.equalsIgnoreCase("edit_saved_addresses")
                || place_type.equalsIgnoreCase("add_saved_addresses")
                || place_type.equalsIgnoreCase("home")
                || place_type.equalsIgnoreCase("work"))) {
            // setAddress(BookingAddress) does nothing for a null address, so with none passed in
            // the form starts empty.
            setAddress(bookingAddress);
        } else {
            // Each field is filled only when the stored value is non-blank, leaving the layout
            // default otherwise; values pass through decodeRequestObjects before display.
            if (CustomerUtils.newBooking.getBookingUnitNumber() != null
                    && !CustomerUtils.newBooking.getBookingUnitNumber().trim().isEmpty()) {
                ed_unit_no.setText(CustomerUtils.decodeRequestObjects(CustomerUtils.newBooking.getBookingUnitNumber()));
            }
            if (CustomerUtils.newBooking.getBookingStreetNumber() != null
                    && !CustomerUtils.newBooking.getBookingStreetNumber().trim().isEmpty()) {
                ed_street_number.setText(CustomerUtils.decodeRequestObjects(CustomerUtils.newBooking.getBookingStreetNumber()));
            }
            if (CustomerUtils.newBooking.getBookingStreetName() != null
                    && !CustomerUtils.newBooking.getBookingStreetName().trim().isEmpty()) {
                ed_street_name.setText(CustomerUtils.decodeRequestObjects(CustomerUtils.newBooking.getBookingStreetName()));
            }
            if (CustomerUtils.newBooking.getBookingSubUrb() != null
                    && !CustomerUtils.newBooking.getBookingSubUrb().trim().isEmpty()) {
                ed_suburb.setText(CustomerUtils.decodeRequestObjects(CustomerUtils.newBooking.getBookingSubUrb()));
            }
            if (CustomerUtils.newBooking.getBookingPostCode() != null
                    && !CustomerUtils.newBooking.getBookingPostCode().trim().isEmpty()) {
                ed_post_code.setText(CustomerUtils.decodeRequestObjects(CustomerUtils.newBooking.getBookingPostCode()));
            }

            // A null or empty country code falls back to Constants.COUNTRY_NAME_CODE, so setStates
            // below has a country to query.
            if (CustomerUtils.newBooking.getCountryCode() != null
                    && !CustomerUtils.newBooking.getCountryCode().equalsIgnoreCase("")) {
                country_code = CustomerUtils.newBooking.getCountryCode();
            } else {
                country_code = Constants.COUNTRY_NAME_CODE;
            }

            // A null country name leaves country_name as it was.
            if (CustomerUtils.newBooking.getCountryName() != null) {
                country_name = CustomerUtils.newBooking.getCountryName();
            }
            // setLatLon writes ed_lat and ed_lon, which is why it runs after those views are found
            // above.
            setLatLon(CustomerUtils.newBooking.getBookingLatitude(), CustomerUtils.newBooking.getBookingLongitude());

            // The marker is drawn after 1400 ms; if onMapReady has not set mGoogleMap by then,
            // addMarker does nothing, and onMapReady's own addMarker at the lat/lon set just above
            // draws it instead.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    addMarker(mGoogleMap, CustomerUtils.newBooking.getBookingLatitude(),
                            CustomerUtils.newBooking.getBookingLongitude());
                }
            }, 1400);

            // Loads the state list for the country in the background and preselects the booking's
            // state once the adapter is set.
            setStates(CustomerUtils.newBooking.getBookingState(), country_code);

            // Example: street number "12" and a null street name give "12 " and then "12" after
            // trim; both null give an empty string.
            String streetPart = ((CustomerUtils.newBooking.getBookingStreetNumber() != null ? CustomerUtils.newBooking.getBookingStreetNumber() : "")
                    + " " + (CustomerUtils.newBooking.getBookingStreetName() != null ? CustomerUtils.newBooking.getBookingStreetName() : "")).trim();
            // A stored full street text wins. Otherwise a unit number is put in front with a
            // slash, e.g. unit "3" and street part "12 King St" give "3/12 King St". Otherwise the
            // street part alone is shown.
            if (CustomerUtils.newBooking.getBookingStreet() != null
                    && !CustomerUtils.newBooking.getBookingStreet().isEmpty()) {
                ac_address.setText(CustomerUtils.newBooking.getBookingStreet());
            } else if (CustomerUtils.newBooking.getBookingUnitNumber() != null
                    && !CustomerUtils.newBooking.getBookingUnitNumber().trim().isEmpty()) {
                String addressText = CustomerUtils.decodeRequestObjects(CustomerUtils.newBooking.getBookingUnitNumber())
                        + "/" + CustomerUtils.decodeRequestObjects(streetPart);
                ac_address.setText(addressText);
            } else {
                ac_address.setText(CustomerUtils.decodeRequestObjects(streetPart));
            }
            // Setting text on an AutoCompleteTextView can start filtering and open the dropdown,
            // so it is closed right after.
            ac_address.dismissDropDown();
        }

        // Choosing a suggestion first wipes the fields and the state, city and country values, so
        // nothing from the previous address survives if the place lookup fails; onPlaceClick then
        // fills them from the geocoded coordinates.
        ac_address.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ed_suburb.setText("");
                ed_post_code.setText("");
                ed_street_name.setText("");
                ed_street_number.setText("");
                ed_unit_no.setText("");
                tv_city.setText("");
                mState = "";
                city_id = 0;
                country_code = "";
                country_name = "";
                onPlaceClick(resultList, i);
            }
        });

        // When the latitude field loses focus and both fields hold at least three characters, the
        // typed pair is reverse-geocoded; e.g. "-33.8" and "151.2" pass, while "-3" in either
        // field skips the lookup.
        ed_lat.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    if (ed_lat.getText().toString() != null && ed_lat.getText().toString().length() >= 3
                            && ed_lon.getText().toString() != null && ed_lon.getText().toString().length() >= 3) {
                        setAddress(CustomerUtils.ParseDouble(ed_lat.getText().toString()),
                                CustomerUtils.ParseDouble(ed_lon.getText().toString()));
                    }
                }
            }
        });

        // Same rule as the latitude listener, so leaving either coordinate field starts the
        // lookup.
        ed_lon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    if (ed_lat.getText().toString() != null && ed_lat.getText().toString().length() >= 3
                            && ed_lon.getText().toString() != null && ed_lon.getText().toString().length() >= 3) {
                        setAddress(CustomerUtils.ParseDouble(ed_lat.getText().toString()),
                                CustomerUtils.ParseDouble(ed_lon.getText().toString()));
                    }
                }
            }
        });

        // When the keyboard hides while a coordinate field has focus, focus moves to the street
        // number field; that focus loss runs the coordinate listeners above, and so the reverse
        // geocode.
        keyboardUnregistrar = KeyboardVisibilityEvent.registerEventListener(MainApplication.sLastActivity, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean b) {
                if (!b) {
                    if (ed_lat.isFocused()) {
                        ed_street_number.requestFocus();
                    } else if (ed_lon.hasFocus()) {
                        ed_street_number.requestFocus();
                    }
                }
            }
        });

        tv_pick_by_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the property and edit-saved modes open the map picker, passing the current
                // coordinates and place_type; its result comes back to onActivityResult under
                // REQUEST_PICK_ADDRESS_BY_MAP. Other modes just close the dialog.
                if (place_type != null && (place_type.equalsIgnoreCase("address_property") ||
                        place_type.equalsIgnoreCase("edit_saved_addresses"))) {
                    Intent intent = new Intent(getActivity(), SearchAddressOnMapActivity.class);
                    intent.putExtra("latitude", lat);
                    intent.putExtra("longitude", lon);
                    intent.putExtra("isFromSearch", true);
                    intent.putExtra("place_type", place_type);
                    startActivityForResult(intent, REQUEST_PICK_ADDRESS_BY_MAP);
                } else {
                    dismissAllowingStateLoss();
                }
            }
        });

        tv_city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Cities are searched within country_code and mState, so a state must be
                    // chosen first; otherwise a snackbar asks for one.
                    if (mState != null && !mState.trim().equalsIgnoreCase("")) {
                        SelectCityDialog.newInstance(country_code, mState, new OnSelectCity() {
                            @Override
                            public void onSelectCity(CustomerSearchCitiesResponse.City _city) {
                                // Picking a city stores its id and name and reruns
                                // checkValidation, so the city error clears at once.
                                city_id = _city.getCity_id();
                                city = _city.getCity_name();
                                tv_city.setText(city);
                                checkValidation();
                            }
                        }).show(MainApplication.sLastActivity.getSupportFragmentManager(),
                                "SelectCityDialog"
                        );
                    } else {
                        MsgWrapper.showSnackBar(view, getString(R.string.select_state));
                    }
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    ex.printStackTrace();
                }
            }
        });

        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // saveData runs only when both state and city pass checkValidation, which also
                // shows or hides the error labels.
                if (checkValidation()) {
                    saveData();
                }
            }
        });

        ll_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteAddressDialog();
            }
        });

        // Back press hides the keyboard for the form view before the normal dismissal.
        final Dialog dialog = new Dialog(MainApplication.sLastActivity) {
            @Override
            public void onBackPressed() {
                CustomerUtils.hideMyKeyboard(view);
                super.onBackPressed();
            }
        };
        dialog.setCanceledOnTouchOutside(true);
        if (dialog.getWindow() != null) {
            // requestFeature has to be called before content is set on the window, so the title is
            // removed before setContentView below.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);
        // MATCH_PARENT on both axes makes the dialog cover the screen.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    /**
     * Keeps the lat/lon fields and the coordinate text in step; a double such as -33.8688 is shown
     * as "-33.8688" through string concatenation.
     */
    private void setLatLon(double _lat, double _lon) {
        this.lat = _lat;
        this.lon = _lon;
        ed_lat.setText(lat + "");
        ed_lon.setText(lon + "");
    }

    /**
     * Resumes the map view and initializes the Maps SDK before asking for the map; getMapAsync
     * later calls onMapReady on this dialog.
     */
    private void setMapView() {
        try {
            if (mMapView != null) {
                mMapView.onResume();
            }
            MapsInitializer.initialize(MainApplication.sLastActivity.getApplicationContext());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        if (mMapView != null) {
            mMapView.getMapAsync(this);
        }
    }

    /**
     * Reads the field texts once into finals, so the background thread in the saved-address branch
     * works with the text as it was when save was tapped. Three outcomes follow from place_type:
     * callback only, server save, or new-booking update.
     */
    private void saveData() {
        final String unit_lot_number = ed_unit_no.getText().toString();
        final String street_number = ed_street_number.getText().toString();
        final String street_address = ed_street_name.getText().toString();
        final String suburb = ed_suburb.getText().toString();
        final String postcode = ed_post_code.getText().toString();

        final String extra_details = ed_extra_details.getText().toString();

        // Example: number "12", street "King St", state "NSW" and postcode "2000" give "12 King St
        // NSW 2000"; unit number, suburb and city are not part of this text.
        final String address = street_number + " " + street_address + " " + mState + " " + postcode;

        // A property address returns through the callback only and skips the branches below.
        if (place_type != null && place_type.equalsIgnoreCase("address_property")) {
            // Built from scratch, so it carries no customer_address_id or marker label, and the
            // callback gets an empty address string alongside it.
            BookingAddress bookingAddress = new BookingAddress();
            bookingAddress.setUnit_lot_number(unit_lot_number);
            bookingAddress.setStreet_number(street_number);
            bookingAddress.setStreet_address(street_address);
            bookingAddress.setSuburb(suburb);
            bookingAddress.setPostcode(postcode);
            bookingAddress.setState(mState);
            bookingAddress.setCountry_code(country_code);
            bookingAddress.setCity_id(city_id);
            bookingAddress.setCity_name(city);
            bookingAddress.setLat(lat);
            bookingAddress.setLon(lon);
            if (onSaveMissingAddress != null) {
                onSaveMissingAddress.onSave(mState, city_id, "", bookingAddress);
            }
            dismissAllowingStateLoss();
        } else if (place_type != null && (place_type.equalsIgnoreCase("home") ||
                place_type.equalsIgnoreCase("work") ||
                place_type.equalsIgnoreCase("add_saved_addresses") ||
                place_type.equalsIgnoreCase("edit_saved_addresses"))) {
            // The network save runs on a new thread; save-button changes go through showProgress
            // and dismissProgress, which post to the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (MainApplication.isConnected) {
                            showProgress();

                            // The shared new booking is updated before the request is sent, so it
                            // holds the new address whatever the server replies.
                            CustomerUtils.setNewBookingAddress(address, unit_lot_number, mState, postcode, street_address, street_number,
                                    suburb, country_name, country_code, city_id, city, lat, lon);

                            CustomerUtils.newBooking.setAddressSelected(true);

                            // Zero is sent when no bookingAddress was passed in.
                            int customer_address_id = 0;
                            if (bookingAddress != null) {
                                customer_address_id = bookingAddress.getCustomer_address_id();
                            }
                            MsgTypeResponse response = RequestWrapper.saveCustomerAddress(access_token, customer_id, customer_address_id,
                                    place_type, address, unit_lot_number, postcode, mState, street_address, street_number, suburb,
                                    city_id, String.valueOf(lat), String.valueOf(lon));
                            // On success the callback gets a new address carrying the server's id,
                            // with place_type as its marker label. On any other response the
                            // dialog stays open and only the progress indicator is cleared.
                            if (response != null && response.getType() == Utils.MessageType.success) {
                                BookingAddress bookingAddress = new BookingAddress();
                                bookingAddress.setCustomer_address_id(response.getCustomer_address_id());
                                bookingAddress.setMarker_label(place_type);
                                bookingAddress.setAddress_details(address);
                                bookingAddress.setUnit_lot_number(unit_lot_number);
                                bookingAddress.setPostcode(postcode);
                                bookingAddress.setState(mState);
                                bookingAddress.setStreet_address(street_address);
                                bookingAddress.setStreet_number(street_number);
                                bookingAddress.setSuburb(suburb);
                                bookingAddress.setCity_id(city_id);
                                bookingAddress.setCity_name(city);
                                bookingAddress.setLat(lat);
                                bookingAddress.setLon(lon);
                                if (onSaveMissingAddress != null) {
                                    onSaveMissingAddress.onSave(mState, city_id, address, bookingAddress);
                                }
                                dismissAllowingStateLoss();
                            }
                            dismissProgress();
                        } else {
                            MsgWrapper.MsgNoInternetConnection();
                        }
                    } catch (Exception ex) {
                        // A thrown exception, such as a network failure, still restores the save
                        // button.
                        ex.printStackTrace();
                        dismissProgress();
                    }
                }
            }).start();
        } else {
            // New-booking path: the shared booking is updated and the address is also kept in
            // local place history.
            CustomerUtils.setNewBookingAddress(address, unit_lot_number, mState, postcode, street_address, street_number,
                    suburb, country_name, country_code, city_id, city, lat, lon);
            CustomerPlaceHistory.saveAddressToHistory(lat, lon, city_id, city, mState, postcode, street_number, street_address,
                    country_code, country_name, suburb, address, "");

            // With isAddEdit 2, the address is copied onto the passed booking, the shared
            // newBooking is linked to that booking and visit, and GetQuoteActivity is opened with
            // the booking.
            if (isAddEdit == 2) {
                booking.setState(mState);
                booking.setPostcode(postcode);
                booking.setStreet_address(street_address);
                booking.setStreet_number(street_number);
                booking.setSuburb(suburb);
                booking.setCityID(city_id);

                Intent intent = new Intent(MainApplication.sLastActivity, GetQuoteActivity.class);
                intent.putExtra("booking", (Parcelable) booking);
                intent.putExtra("bookingServiceId", bookingServiceId);
                intent.putExtra("serviceIndex", serviceIndex);
                intent.putExtra("isAddEdit", 2);
                // A profile id is copied only when positive; otherwise newBooking keeps whatever
                // profile id it had.
                if (booking.getBusinessProfileId() > 0) {
                    CustomerUtils.newBooking.setProfile_id(booking.getBusinessProfileId());
                }
                CustomerUtils.newBooking.setBooking_id(booking.getId());
                CustomerUtils.newBooking.setVisit_id(visit_id);
                CustomerUtils.setBookingWithCustomerData(booking);
                startActivity(intent);
                dismissAllowingStateLoss();
            } else {
                // The current-location mode also stores the address in shared preferences, with
                // the coordinates as strings.
                if (place_type != null && place_type.equalsIgnoreCase("current")) {
                    CustomerSharedPreferenceConstant.setSharedPreferenceCurrentAddress(MainApplication.getContext(), address, postcode, mState,
                            street_address, street_number, suburb, country_name, country_code, city_id, city, String.valueOf(lat), String.valueOf(lon));
                }
                CustomerUtils.newBooking.setAddressSelected(true);
                // In this branch the callback receives a null BookingAddress.
                if (onSaveMissingAddress != null)
                    onSaveMissingAddress.onSave(mState, city_id, address, null);
                dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Checks that the state is non-blank and city_id is non-zero, updating both error labels
     * either way. Both checks run even when the first fails, so each error can show. Example:
     * mState "NSW" with city_id 0 returns false with only the city error visible.
     */
    public boolean checkValidation() {
        boolean result = true;

        if (mState != null && !mState.trim().equalsIgnoreCase("")) {
            tv_state_error.setVisibility(View.GONE);
            tv_state_error.setText("");
        } else {
            tv_state_error.setVisibility(View.VISIBLE);
            tv_state_error.setText(getString(R.string.required));
            result = false;
        }

        if(city_id == 0){
            tv_city_error.setVisibility(View.VISIBLE);
            tv_city_error.setText(getString(R.string.required));
            result = false;
        }else{
            tv_city_error.setVisibility(View.GONE);
            tv_city_error.setText("");
        }

        return result;
    }

    /**
     * Swaps the save button for the spinner; it can be called from the save thread because the
     * change is posted with runOnUiThread on the last activity.
     */
    private void showProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pb_save.setVisibility(View.VISIBLE);
                        tv_save.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Reverses showProgress, also posted to the UI thread.
     */
    private void dismissProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pb_save.setVisibility(View.GONE);
                        tv_save.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Fetches the states of country_code on a new thread, then installs them in the spinner on the
     * UI thread with the given state preselected; a null or empty response leaves the spinner as
     * it was.
     */
    private void setStates(final String state, final String country_code) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    CustomerStatesResponse response = RequestWrapper.getCountryStates(country_code, "");
                    if (response != null && response.getStates() != null && !response.getStates().isEmpty()) {
                        List<String> states = response.getStates();
                        int i = 0;
                        // One extra slot at the end serves as the spinner hint
                        final String[] statesNames = new String[states.size() + 1];
                        // Example: states [NSW, VIC] give the array [NSW, VIC, null]; the
                        // adapter's getCount reports 2, so the trailing slot never appears as a
                        // row.
                        for (String item : states) {
                            statesNames[i] = item;
                            i++;
                        }
                        // Without a last activity the fetched list is dropped.
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //Creating the ArrayAdapter instance having the states list
                                    ArrayAdapter ad = new ArrayAdapter<String>(MainApplication.sLastActivity,
                                            R.layout.spr_item, R.id.tv_item, statesNames) {
                                        @Override
                                        public int getCount() {
                                            // Hides the trailing slot, so list positions run from
                                            // 0 to the number of states minus one.
                                            return super.getCount() - 1;
                                        }

                                        @Override
                                        public View getView(int position, View convertView, ViewGroup parent) {

                                            View view = super.getView(position, convertView, parent);

                                            // A position equal to getCount() can only be the
                                            // trailing slot, which is shown as hint text. For a
                                            // real row whose text equals the wanted state, the
                                            // selection is set again while drawing; this match is
                                            // case-sensitive, unlike getIndex.
                                            if (position == getCount()) {
                                                ((TextView) view.findViewById(R.id.tv_item)).setText("");
                                                ((TextView) view.findViewById(R.id.tv_item)).setHint(getItem(getCount()));
                                            } else {
                                                if (statesNames[position].equals(state)) {
                                                    sprStates.setSelection(position);
                                                }
                                            }

                                            return view;
                                        }
                                    };

                                    //Setting the ArrayAdapter data on the Spinner
                                    sprStates.setAdapter(ad);
                                    // getIndex ignores case and falls back to 0, so an unknown or
                                    // null state selects the first entry.
                                    sprStates.setSelection(getIndex(sprStates, state));

                                    // Each selection stores the item text in mState. Moving to a
                                    // different state clears the chosen city, while a previous
                                    // null mState keeps it. Example: mState "NSW" and the user
                                    // picks "VIC": city, city_id and tv_city are reset; picking
                                    // "nsw" keeps the city.
                                    sprStates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                        @Override
                                        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                                                   long id) {
                                            String temp = mState;
                                            mState = parent.getItemAtPosition(position).toString();
                                            if (temp != null && !temp.equalsIgnoreCase(mState)) {
                                                city = "";
                                                city_id = 0;
                                                tv_city.setText("");
                                            }
                                        }

                                        @Override
                                        public void onNothingSelected(AdapterView<?> parent) {

                                        }
                                    });
                                }
                            });
                        }
                    }
                }
            }).start();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Linear, case-insensitive search over the spinner items; returns the first match, or 0 when
     * none matches.
     */
    private int getIndex(Spinner spinner, String myString) {
        int index = 0;

        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)) {
                index = i;
                break;
            }
        }
        return index;
    }

    @Override
    public void onPlaceClick(ArrayList<PlaceAutocomplete> mResultList, int position) {
        if (mResultList != null) {
            try {
                if (MainApplication.isConnected) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final String placeId = String.valueOf(mResultList.get(position).placeId);
                                // Construct a request object, passing the place ID and fields array.
                                FetchPlaceRequest final_request = FetchPlaceRequest.builder(placeId,
                                        Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG,
                                                Place.Field.ADDRESS)
                                ).setSessionToken(token).build();

                                // Tasks.await blocks this worker thread until the fetch finishes
                                // or throws; a failure is reported and leaves the wiped form as it
                                // is.
                                FetchPlaceResponse fetchPlaceResponse = Tasks.await(
                                        placesClient.fetchPlace(final_request)
                                );
                                Place place = fetchPlaceResponse.getPlace();

                                LatLng point = place.getLatLng();
                                // A place without coordinates falls back to 0,0, which setAddress
                                // still geocodes.
                                double latitude = 0d, longitude = 0d;
                                if (point != null) {
                                    latitude = point.latitude;
                                    longitude = point.longitude;
                                }

                                setAddress(latitude, longitude);
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills the form from a stored address, decoding each non-blank part and blanking the rest,
     * then reloads states and places the marker; a null address leaves the form untouched. The
     * street number and name also build the fallback text for the address box.
     */
    private void setAddress(BookingAddress address) {
        if (address != null) {
            final StringBuilder sb = new StringBuilder();
            if (address.getUnit_lot_number() != null && !address.getUnit_lot_number().trim().isEmpty()) {
                ed_unit_no.setText(CustomerUtils.decodeRequestObjects(address.getUnit_lot_number()));
            } else {
                ed_unit_no.setText("");
            }
            if (address.getStreet_number() != null && !address.getStreet_number().trim().isEmpty()) {
                ed_street_number.setText(CustomerUtils.decodeRequestObjects(address.getStreet_number()));
                sb.append(CustomerUtils.decodeRequestObjects(address.getStreet_number()));
            } else {
                ed_street_number.setText("");
            }
            if (address.getStreet_address() != null && !address.getStreet_address().trim().isEmpty()) {
                ed_street_name.setText(CustomerUtils.decodeRequestObjects(address.getStreet_address()));
                sb.append(" ");
                sb.append(CustomerUtils.decodeRequestObjects(address.getStreet_address()));
            } else {
                ed_street_name.setText("");
            }
            if (address.getSuburb() != null && !address.getSuburb().trim().isEmpty()) {
                ed_suburb.setText(CustomerUtils.decodeRequestObjects(address.getSuburb()));
            } else {
                ed_suburb.setText("");
            }
            if (address.getPostcode() != null && !address.getPostcode().trim().isEmpty()) {
                ed_post_code.setText(CustomerUtils.decodeRequestObjects(address.getPostcode()));
            } else {
                ed_post_code.setText("");
            }

            // A city name is used only when city_id is non-zero, so a name without an id is
            // dropped and validation will ask for a city.
            city_id = address.getCity_id();
            if (city_id != 0) {
                if (address.getCity_name() != null && !address.getCity_name().trim().isEmpty()) {
                    tv_city.setText(CustomerUtils.decodeRequestObjects(address.getCity_name()));
                    // The raw name is kept in city while the decoded one is shown.
                    city = address.getCity_name();
                } else {
                    city = "";
                    tv_city.setText("");
                }
            } else {
                city = "";
                tv_city.setText("");
            }

            // mState may be null here; setStates still runs, and getIndex then selects the first
            // state.
            mState = address.getState();
            if (address.getCountry_code() != null && !address.getCountry_code().equalsIgnoreCase("")) {
                country_code = address.getCountry_code();
            } else {
                country_code = Constants.COUNTRY_NAME_CODE;
            }

            // Also updates lat/lon, which the map picker and onMapReady use later.
            setLatLon(address.getLat(), address.getLon());

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    addMarker(mGoogleMap, address.getLat(), address.getLon());
                }
            }, 1400);

            setStates(address.getState(), country_code);

            // Example: empty address details, number "5" and street "High St" give "5 High St" in
            // the address box.
            if (address.getAddress_details() != null && !address.getAddress_details().isEmpty()) {
                ac_address.setText(address.getAddress_details());
            } else {
                ac_address.setText(sb);
            }

            ac_address.dismissDropDown();
        }
    }

    /**
     * Reverse-geocodes a coordinate and fills the form from the result. The lookup runs on its own
     * thread and the form is filled on the UI thread of the last activity; if that activity is
     * null, nothing happens.
     */
    private void setAddress(double _lat, double _lon) {
        if (MainApplication.sLastActivity != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
            // Utils.getAddress runs on this worker thread; its result, which may be null, is used
            // on the UI thread below.
            final Address address = Utils.getAddress(MainApplication.getContext(), _lat, _lon);
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (address != null) {
                            try {
                                StringBuilder sb = new StringBuilder();
                                // Address parts map onto the form: subThoroughfare to street
                                // number, thoroughfare to street name, locality to both city and
                                // suburb, postal code to postcode, admin area to state.
                                if (address.getSubThoroughfare() != null) {
                                    ed_street_number.setText(CustomerUtils.decodeRequestObjects(address.getSubThoroughfare()));
                                    sb.append(address.getSubThoroughfare());
                                } else {
                                    ed_street_number.setText("");
                                }
                                if (address.getThoroughfare() != null) {
                                    ed_street_name.setText(CustomerUtils.decodeRequestObjects(address.getThoroughfare()));
                                    sb.append(" ");
                                    sb.append(address.getThoroughfare());
                                } else {
                                    ed_street_name.setText("");
                                }
                                // city takes the locality, but city_id is set to zero below, so a
                                // city must still be picked from the list before saving.
                                if (address.getLocality() != null) {
                                    city = address.getLocality();
                                } else {
                                    city = "";
                                }

                                if (address.getLocality() != null) {
                                    ed_suburb.setText(CustomerUtils.decodeRequestObjects(address.getLocality()));
                                } else {
                                    ed_suburb.setText("");
                                }
                                if (address.getPostalCode() != null) {
                                    ed_post_code.setText(CustomerUtils.decodeRequestObjects(address.getPostalCode()));
                                    sb.append(" ");
                                    sb.append(address.getPostalCode());
                                } else {
                                    ed_post_code.setText("");

                                }
                                if (address.getAdminArea() != null) {
                                    mState = address.getAdminArea();
                                } else {
                                    mState = "";
                                }
                                // Country name and code are only overwritten when present, so a
                                // missing value keeps what the form had, which is empty after a
                                // suggestion click.
                                if (address.getCountryName() != null) {
                                    country_name = address.getCountryName();
                                }
                                if (address.getCountryCode() != null) {
                                    country_code = address.getCountryCode();
                                }
                                // Example: "10", "Main Rd" and "3000" give "10 Main Rd 3000";
                                // state and locality are not included.
                                ac_address.setText(CustomerUtils.decodeRequestObjects(sb.toString()));
                                ac_address.dismissDropDown();
                                // Reloads states for the geocoded country, then runs
                                // checkValidation, which now shows the city as required.
                                setStates(mState, country_code);
                                tv_city.setText("");
                                city_id = 0;
                                checkValidation();
                            } catch (NullPointerException ex) {
                                ex.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(ex);
                            }
                        } else {
                            // With no geocode result, the street, suburb and postcode fields are
                            // blanked, but state, city, unit number and country keep their values.
                            ed_street_number.setText("");
                            ed_street_name.setText("");
                            ed_suburb.setText("");
                            ed_post_code.setText("");
                        }

                        // Coordinates are stored whether or not geocoding succeeded.
                        setLatLon(_lat, _lon);

                        // Same delayed marker as in onCreateDialog; a map that is not ready yet
                        // leaves it to onMapReady.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                addMarker(mGoogleMap, _lat, _lon);
                            }
                        }, 1400);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
                }
            }).start();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Releases the keyboard listener and stops the map view by hand, pausing it before destroying
     * it because setMapView resumed it.
     */
    @Override
    public void onDestroy() {
        if (keyboardUnregistrar != null)
            keyboardUnregistrar.unregister();
        if (mMapView != null) {
            mMapView.onPause();
            mMapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            googleMap.clear();
            mGoogleMap = googleMap;
            mGoogleMap.getUiSettings().setCompassEnabled(true);
            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
            mGoogleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
            mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
            mGoogleMap.getUiSettings().setScrollGesturesEnabled(false);
            mGoogleMap.getUiSettings().setZoomGesturesEnabled(false);

            // Tapping the preview opens the map picker only for a property address; in other
            // modes, edit_saved_addresses included, it closes the dialog without saving.
            mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    if (place_type != null && place_type.equalsIgnoreCase("address_property")) {
                        Intent intent = new Intent(getActivity(), SearchAddressOnMapActivity.class);
                        intent.putExtra("latitude", lat);
                        intent.putExtra("longitude", lon);
                        intent.putExtra("isFromSearch", true);
                        intent.putExtra("place_type", "address_property");
                        startActivityForResult(intent, REQUEST_PICK_ADDRESS_BY_MAP);
                    } else {
                        dismissAllowingStateLoss();
                    }
                }
            });
            addMarker(googleMap, lat, lon);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Centers the camera on the point, animates to zoom level 15, removes the markers stored in
     * map and adds one new marker; a null map does nothing.
     */
    private void addMarker(GoogleMap googleMap, double _lat, double _lon) {
        if (googleMap != null) {
            try {
                CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(_lat, _lon));
                CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);
                googleMap.moveCamera(center);
                googleMap.animateCamera(zoom);
                LatLng markerPos = new LatLng(_lat, _lon);
                MarkerOptions options = new MarkerOptions();
                options.title("");
                options.position(markerPos);
                // The marker icon is drawn in colorPrimary, resolved through the last activity.
                options.icon(BitmapDescriptorFactory.fromBitmap(Utils.getMarkerBitmapFromView(
                        ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary)
                )));

                try {
                    if (map != null && !map.isEmpty()) {
                        for (Map.Entry<LatLng, Marker> entry : map.entrySet()) {
                            Marker marker1 = map.get(entry.getKey());
                            if (marker1 != null) {
                                marker1.remove();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Storing the marker lets the next call remove it.
                Marker marker = googleMap.addMarker(options);
                map.put(markerPos, marker);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Asks for confirmation, then deletes bookingAddress's record on a worker thread while the
     * delete spinner is toggled on the UI thread. Only a success response calls onDelete, but when
     * online both dialogs close after any response.
     */
    private void showDeleteAddressDialog() {
        try {
            String msg = getResources().getString(R.string.are_you_sure_you_want_to_delete_address);
            final AlertDialog alertDialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                    .setTitle(MainApplication.sLastActivity.getString(R.string.Confirm)).setMessage(msg)
                    .setPositiveButton(MainApplication.sLastActivity.getString(R.string.delete), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int which) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // When offline, only the no-connection message is shown and
                                    // both dialogs stay open.
                                    if (MainApplication.isConnected) {
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    pb_delete.setVisibility(View.VISIBLE);
                                                    tv_delete.setVisibility(View.GONE);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });

                                        // Uses the id of the passed bookingAddress; the delete row
                                        // is only made visible in edit_saved_addresses mode.
                                        MsgTypeResponse response = RequestWrapper.deleteCustomerAddress(access_token, customer_id, bookingAddress.getCustomer_address_id());
                                        if (response != null && response.getType() == Utils.MessageType.success) {
                                            if (onSaveMissingAddress != null) {
                                                onSaveMissingAddress.onDelete();
                                            }
                                        }

                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    pb_delete.setVisibility(View.GONE);
                                                    tv_delete.setVisibility(View.VISIBLE);

                                                    // Closes the confirmation first, then this form.
                                                    dialog.dismiss();

                                                    dismissAllowingStateLoss();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    } else {
                                        MsgWrapper.MsgNoInternetConnection();
                                    }
                                }
                            }).start();
                        }
                    })
                    .setNegativeButton(MainApplication.sLastActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create();
            // Button colours are set in onShow because AlertDialog.getButton returns the buttons
            // only once the dialog has been shown.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
                    alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
                }
            });
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_ADDRESS_BY_MAP) {
            if (resultCode == 55) {
                if (data != null) {
                    double _lat = data.getDoubleExtra("latitude", 0D);
                    double _lon = data.getDoubleExtra("longitude", 0D);
                    // This local place_type comes from the picker and hides the field of the same
                    // name within this method.
                    String place_type = data.getStringExtra("place_type");
                    if (place_type != null && (place_type.equalsIgnoreCase("edit_saved_addresses") ||
                            place_type.equalsIgnoreCase("add_saved_addresses"))) {
                        // A missing extra gives null, and setAddress then leaves the form
                        // unchanged.
                        BookingAddress address = (BookingAddress) data.getSerializableExtra("bookingAddress");
                        setAddress(address);
                    } else {
                        setAddress(_lat, _lon);
                    }
                }
            }
        }
    }

    /**
     * Request code passed to startActivityForResult by the pick-by-map button and the map click,
     * and checked in onActivityResult.
     */
    public int REQUEST_PICK_ADDRESS_BY_MAP = 555;
}
