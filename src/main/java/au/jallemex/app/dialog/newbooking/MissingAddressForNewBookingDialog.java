/*
 * Collects or corrects a booking address in a full-screen dialog with unit, street, suburb,
 * postcode, a state spinner, a city picker, latitude/longitude fields and a small map preview.
 * onCreateDialog fills the form in one of two ways: it reverse-geocodes the coordinates passed to
 * setData, or it copies the values already stored in Utils.newBooking. Picking an autocomplete
 * suggestion, typing coordinates or returning from the map picker all end in setAddress, which
 * geocodes on a worker thread and then updates the fields, the state list and the marker on the UI
 * thread. The fields mState, city, city_id, lat, lon and the country values are shared by these
 * callbacks. Saving requires a state and a city id, then either hands the address to the
 * OnSaveMissingAddress callback or writes it into Utils.newBooking.
 */
package au.jallemex.app.dialog.newbooking;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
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
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.newbooking.AllCategoriesActivity;
import au.jallemex.app.adapter.newbooking.GooglePlaceAutoCompleteAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.fragment.WorkAroundMapView;
import au.jallemex.app.interfaces.IAutoCompletePlaceClickedListener;
import au.jallemex.app.interfaces.OnResultsList;
import au.jallemex.app.interfaces.OnSaveMissingAddress;
import au.jallemex.customer.activity.SearchAddressOnMapActivity;
import au.jallemex.customer.db.PlaceAutocomplete;
import au.jallemex.customer.interfaces.OnSelectCity;
import au.jallemex.customer.response.CustomerSearchCitiesResponse;
import au.jallemex.customer.response.CustomerStatesResponse;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar;

/**
 * Acts as the listener for autocomplete selections (onPlaceClick) and for map readiness
 * (onMapReady), so both flows call back into this fragment.
 */
public class MissingAddressForNewBookingDialog extends DialogFragment implements IAutoCompletePlaceClickedListener, OnMapReadyCallback {
    /**
     * The adapter callback replaces this list with the latest predictions, and the suggestion
     * click handler indexes into it by the clicked position. Its contents therefore have to match
     * what the dropdown is showing.
     */
    public ArrayList<PlaceAutocomplete> resultList = new ArrayList<>();
    /**
     * Read only when place_type is not "address_property". It decides whether saving goes to the
     * callback with a plain address string or into Utils.newBooking.
     */
    private boolean from_property;
    private AutocompleteSessionToken token;
    private PlacesClient placesClient;
    private EditText ed_unit_no, ed_street_number, ed_street_name, ed_suburb, ed_post_code, ed_extra_details;
    private TextView tv_city_error, tv_state_error, tv_city;
    private TextInputLayout tin_address, tin_street_number, tin_street_name, tin_postcode;
    private AutoCompleteTextView ac_address;
    /**
     * The value "address_property" changes three things: the prefill (geocoding instead of
     * Utils.newBooking), what the pick-by-map link and map taps do, and which object saveData
     * builds.
     */
    private String place_type;
    private Toolbar myToolbar;
    private TextView tv_back, tv_save, tv_pick_by_map;
    private OnSaveMissingAddress onSaveMissingAddress;
    private Spinner sprStates;
    /**
     * The selected state name. It must be non-blank for checkValidation to pass and for the city
     * picker to open.
     */
    private String mState;
    /**
     * Zero means no city has been chosen. It is reset to 0 whenever the state changes or a new
     * address is geocoded, so the user has to pick a city again.
     */
    private int city_id;
    private WorkAroundMapView mMapView;
    private EditText ed_lat, ed_lon;
    /**
     * Current coordinates. They start from setData (0.0 when never set), are replaced through
     * setLatLon, and are saved with the address and sent to the map picker.
     */
    private double lat, lon;
    private GoogleMap mGoogleMap;
    /**
     * Markers keyed by position. addMarker removes every stored marker from the map before adding
     * a new one, so only the latest marker is shown, although entries are never removed from this
     * map.
     */
    private Map<LatLng, Marker> map = new HashMap<>();
    /**
     * The request code used by both map-picker launches and checked in onActivityResult.
     */
    public int REQUEST_PICK_ADDRESS_BY_MAP = 555;
    private String city;
    private int position;
    private String country_code, country_name;
    /**
     * Handle for the keyboard visibility listener registered in onCreateDialog. It is released in
     * onDestroy.
     */
    private Unregistrar keyboardUnregistrar;

    public MissingAddressForNewBookingDialog() {
    }

    /**
     * The map view's lifecycle is driven by hand (onCreate in onCreateDialog, onResume in
     * setMapView), so it is paused and destroyed here together with the keyboard listener.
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

    /**
     * Builds the dialog and stores all inputs through setData. No arguments Bundle is used, so the
     * inputs live only in fields.
     */
    public static DialogFragment getInstance(boolean from_property, double lat, double lon, int position, OnSaveMissingAddress onSaveMissingAddress, String place_type) {
        MissingAddressForNewBookingDialog missingAddressForNewBookingDialog;
        DialogFragment dialog = missingAddressForNewBookingDialog = new MissingAddressForNewBookingDialog();
        missingAddressForNewBookingDialog.setData(from_property, lat, lon, position, onSaveMissingAddress, place_type);
        return dialog;
    }

    /**
     * Must run before the dialog is shown, because onCreateDialog reads place_type, lat and lon to
     * decide how the form is filled.
     */
    public void setData(boolean from_property, double lat, double lon, int position, OnSaveMissingAddress onSaveMissingAddress, String place_type) {
        this.from_property = from_property;
        this.onSaveMissingAddress = onSaveMissingAddress;
        this.place_type = place_type;
        this.lat = lat;
        this.lon = lon;
        this.position = position;
    }

    /**
     * Keeps the soft keyboard hidden when the dialog opens and makes the window background
     * transparent. The content view itself comes from onCreateDialog.
     */
    @org.jetbrains.annotations.Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @org.jetbrains.annotations.Nullable ViewGroup container, @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        if (getDialog().getWindow() != null)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Inflates the layout, binds the views, starts the map, sets up Places autocomplete, fills the
     * form and wires every listener, then wraps the view in a full-screen Dialog.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.customer_activity_missing_address_for_new_booking, null);
        myToolbar = view.findViewById(R.id.my_toolbar);
        tv_save = view.findViewById(R.id.tv_save);
        tv_back = view.findViewById(R.id.tv_back);
        tv_city_error = view.findViewById(R.id.tv_city_error);
        tv_state_error = view.findViewById(R.id.tv_state_error);
        tv_city = view.findViewById(R.id.tv_city);
        ed_extra_details = view.findViewById(R.id.ed_extra_details);
        // The extra-details field is hidden, but saveData still reads its text and stores it in
        // Utils.newBooking.
        ed_extra_details.setVisibility(View.GONE);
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
        // Map setup failures are sent to Crashlytics and swallowed, so the form still opens
        // without a working map.
        try {
            mMapView.onCreate(null);
            setMapView();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        // Remains null unless a logged-in user has a non-empty country code. The value is passed
        // unchanged to the autocomplete adapter.
        String userCountryCode = null;
        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getCountry_code() != null && !MainApplication.getLoginUser().getCountry_code().equalsIgnoreCase("")) {
            userCountryCode = MainApplication.getLoginUser().getCountry_code();
        }
        // Places is initialized only once per process, while a new client is created for each
        // dialog.
        if (!Places.isInitialized()) {
            Places.initialize(MainApplication.getContext(), MainApplication.getGoogleMapsAPIKey());
        }
        placesClient = Places.createClient(MainApplication.getContext());
        // The adapter and onPlaceClick share this one session token, so the prediction requests
        // and the following fetchPlace request belong to the same autocomplete session.
        token = AutocompleteSessionToken.newInstance();
        // The OnResultsList callback copies each new prediction list into resultList so the click
        // handler can look up the place id by position.
        GooglePlaceAutoCompleteAdapter mAdapter = new GooglePlaceAutoCompleteAdapter(getContext()
                , R.id.item_autocomplete_text
                , R.layout.item_auto_complete
                , placesClient
                , token
                , null
                , userCountryCode
                , new OnResultsList() {
            @Override
            public void onAddList(ArrayList<PlaceAutocomplete> list) {
                resultList.clear();
                resultList.addAll(list);
            }
        });
        ac_address.setAdapter(mAdapter);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });
        // "address_property" fills the form by reverse-geocoding the given coordinates. Any other
        // type copies the non-blank fields saved in Utils.newBooking.
        if (place_type != null && place_type.equalsIgnoreCase("address_property")) {
            setAddress(lat, lon);
        } else {
            // Each stored field is copied only when it is non-blank, after being decoded with
            // Utils.decodeRequestObjects.
            if (Utils.newBooking.getBookingUnitNumber() != null && !Utils.newBooking.getBookingUnitNumber().trim().isEmpty())
                ed_unit_no.setText(Utils.decodeRequestObjects(Utils.newBooking.getBookingUnitNumber()));
            if (Utils.newBooking.getBookingStreetNumber() != null && !Utils.newBooking.getBookingStreetNumber().trim().isEmpty())
                ed_street_number.setText(Utils.decodeRequestObjects(Utils.newBooking.getBookingStreetNumber()));
            if (Utils.newBooking.getBookingStreetName() != null && !Utils.newBooking.getBookingStreetName().trim().isEmpty())
                ed_street_name.setText(Utils.decodeRequestObjects(Utils.newBooking.getBookingStreetName()));
            if (Utils.newBooking.getBookingSubUrb() != null && !Utils.newBooking.getBookingSubUrb().trim().isEmpty())
                ed_suburb.setText(Utils.decodeRequestObjects(Utils.newBooking.getBookingSubUrb()));
            if (Utils.newBooking.getBookingPostCode() != null && !Utils.newBooking.getBookingPostCode().trim().isEmpty())
                ed_post_code.setText(Utils.decodeRequestObjects(Utils.newBooking.getBookingPostCode()));
            // The booking's country code and name take priority. When they are empty, the
            // logged-in user's values are used.
            if (Utils.newBooking.getCountryCode() != null && !Utils.newBooking.getCountryCode().equalsIgnoreCase("")) {
                country_code = Utils.newBooking.getCountryCode();
            } else {
                country_code = MainApplication.getLoginUser().getCountry_code();
            }
            if (Utils.newBooking.getCountryName() != null && !Utils.newBooking.getCountryName().equalsIgnoreCase("")) {
                country_name = Utils.newBooking.getCountryName();
            } else {
                country_name = MainApplication.getLoginUser().getCountry_name();
            }
            // Loads the state list for the country in the background and preselects the stored
            // booking state.
            setStates(Utils.newBooking.getBookingState(), country_code);

            // Joins the raw street number and name and trims the result. For example, "12" and
            // "Main St" give "12 Main St", and if both are null the result is "".
            String streetPart = ((Utils.newBooking.getBookingStreetNumber() != null ? Utils.newBooking.getBookingStreetNumber() : "") + " " + (Utils.newBooking.getBookingStreetName() != null ? Utils.newBooking.getBookingStreetName() : "")).trim();
            // With a unit number of "3", the summary becomes "3/12 Main St". Without a unit
            // number, only the street part is shown.
            if (Utils.newBooking.getBookingUnitNumber() != null && !Utils.newBooking.getBookingUnitNumber().trim().isEmpty()) {
                String tempAddress = Utils.decodeRequestObjects(Utils.newBooking.getBookingUnitNumber()) + "/" + Utils.decodeRequestObjects(streetPart);
                ac_address.setText(tempAddress);
            } else {
                ac_address.setText(Utils.decodeRequestObjects(streetPart));
            }
            // Setting the text can make the autocomplete list appear, so it is closed straight
            // away.
            ac_address.dismissDropDown();
        }
        // Clears every address field and all location state before the asynchronous fetch. This
        // way, nothing from the previous address survives if geocoding fails to supply a value.
        ac_address.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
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
                onPlaceClick(resultList, position);
            }
        });
        // When either coordinate field loses focus and both hold at least three characters, the
        // typed values are reverse-geocoded. For example, "-33" and "151" qualify, but "12" does
        // not.
        ed_lat.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b && ed_lat.getText().toString() != null && ed_lat.getText().toString().length() >= 3
                        && ed_lon.getText().toString() != null && ed_lon.getText().toString().length() >= 3) {
                    setAddress(Utils.ParseDouble(ed_lat.getText().toString()), Utils.ParseDouble(ed_lon.getText().toString()));
                }
            }
        });
        ed_lon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b && ed_lat.getText().toString() != null && ed_lat.getText().toString().length() >= 3
                        && ed_lon.getText().toString() != null && ed_lon.getText().toString().length() >= 3) {
                    setAddress(Utils.ParseDouble(ed_lat.getText().toString()), Utils.ParseDouble(ed_lon.getText().toString()));
                }
            }
        });
        // When the keyboard hides while a coordinate field has focus, focus moves to the street
        // number field. That focus change fires the listeners above and so triggers geocoding.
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

        // Only "address_property" opens the map picker, which starts at the current lat/lon. For
        // every other type, this link simply closes the dialog.
        tv_pick_by_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (place_type != null && place_type.equalsIgnoreCase("address_property")) {
                    Intent search_address = new Intent(getActivity(), SearchAddressOnMapActivity.class);
                    search_address.putExtra("latitude", lat);
                    search_address.putExtra("longitude", lon);
                    search_address.putExtra("isFromSearch", true);
                    search_address.putExtra("place_type", "address_property");
                    startActivityForResult(search_address, REQUEST_PICK_ADDRESS_BY_MAP);
                } else {
                    dismissAllowingStateLoss();
                }
            }
        });

        // The city picker needs a state. It is shown on the last activity's fragment manager, and
        // choosing a city stores its id and name and refreshes the error labels.
        tv_city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (mState != null && !mState.trim().equalsIgnoreCase("")) {
                        SelectCityDialog.newInstance(country_code, mState, false, new OnSelectCity() {
                            @Override
                            public void onSelectCity(CustomerSearchCitiesResponse.City city) {
                                city_id = city.getCity_id();
                                MissingAddressForNewBookingDialog.this.city = city.getCity_name();
                                tv_city.setText(MissingAddressForNewBookingDialog.this.city);
                                checkValidation();
                            }
                        }).show(MainApplication.sLastActivity.getSupportFragmentManager(), "SelectCityDialog");
                    } else
                        MsgWrapper.showSnackBar(view, getString(R.string.select_state));
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });

        // Saving goes ahead only when checkValidation passes. Otherwise the error labels it sets
        // stay visible.
        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkValidation()) {
                    saveData();
                }
            }
        });
        // The dialog is built on MainApplication.sLastActivity, and pressing back hides the
        // keyboard before the dialog closes.
        Dialog dialog = new Dialog(MainApplication.sLastActivity) {
            @Override
            public void onBackPressed() {
                Utils.hideMyKeyboard(view);
                super.onBackPressed();
            }
        };
        dialog.setCanceledOnTouchOutside(true);
        // requestFeature has to come before setContentView, or the window throws.
        if (dialog.getWindow() != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);
        // Makes the dialog fill the whole screen instead of wrapping its content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    /**
     * Stores the coordinates and mirrors them into the text fields. For example, -33.8 becomes
     * "-33.8". Setting the text does not trigger the focus listeners.
     */
    private void setLatLon(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
        ed_lat.setText(this.lat + "");
        ed_lon.setText(this.lon + "");
    }

    /**
     * Resumes the map view, initializes Maps, then requests the map asynchronously so that
     * onMapReady runs. The inner try means a failed initializer does not stop getMapAsync.
     */
    private void setMapView() {
        try {
            if (mMapView != null)
                mMapView.onResume();

            try {
                MapsInitializer.initialize(MainApplication.sLastActivity.getApplicationContext());
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        if (mMapView != null)
            mMapView.getMapAsync(this);
    }

    /**
     * Reads the form and chooses one of three outcomes from place_type and from_property. In every
     * case it then dismisses the dialog.
     */
    private void saveData() {
        String unit_number = ed_unit_no.getText().toString();
        String building_number = ed_street_number.getText().toString();
        String building_name = ed_street_name.getText().toString();
        String suburb = ed_suburb.getText().toString();
        String postcode = ed_post_code.getText().toString();
        String extra_details = ed_extra_details.getText().toString();
        // Joins street number, street name, state and postcode with single spaces, for example "12
        // Main St NSW 2000". checkValidation has already ensured mState is non-blank.
        String address = building_number + " " + building_name + " " + mState + " " + postcode;
        // Property addresses are passed to the callback as a full BookingAddress with an empty
        // address string.
        if (place_type != null && place_type.equalsIgnoreCase("address_property")) {
            BookingAddress bookingAddress = new BookingAddress();
            bookingAddress.setUnit_lot_number(unit_number);
            bookingAddress.setStreet_number(building_number);
            bookingAddress.setStreet_address(building_name);
            bookingAddress.setSuburb(suburb);
            bookingAddress.setPostcode(postcode);
            bookingAddress.setState(mState);
            bookingAddress.setCountry_code(country_code);
            bookingAddress.setCity_id(city_id);
            bookingAddress.setCity_name(city);
            bookingAddress.setLat(lat);
            bookingAddress.setLon(lon);
            if (onSaveMissingAddress != null)
                onSaveMissingAddress.onSave(mState, city_id, "", bookingAddress);
        } else {
            // For a new booking, every value is written into the shared Utils.newBooking. The
            // street number is stored through two setters, and the flow then continues to
            // AllCategoriesActivity.
            if (!from_property) {
                Utils.newBooking.setBookingUnitNumber(unit_number);
                Utils.newBooking.setStreetNumber(building_number);
                Utils.newBooking.setBookingStreetNumber(building_number);
                Utils.newBooking.setBookingStreetName(building_name);
                Utils.newBooking.setBookingSubUrb(suburb);
                Utils.newBooking.setBookingPostCode(postcode);
                Utils.newBooking.setBookingExtraDetails(extra_details);
                Utils.newBooking.setBookingLatitude(lat);
                Utils.newBooking.setBookingLongitude(lon);
                Utils.newBooking.setBookingState(mState);
                Utils.newBooking.setBookingCity(city);
                Utils.newBooking.setBookingCityId(city_id);
                Utils.newBooking.setCountryCode(country_code);
                Utils.newBooking.setCountryName(country_name);
                Utils.newBooking.setBookingStreet(address);
                MissingAddressForNewBookingDialog.this.startActivity(new Intent(MainApplication.sLastActivity, AllCategoriesActivity.class));
            } else {
                // For the from_property case, only the state, city id and joined address string
                // reach the callback, with a null BookingAddress.
                if (onSaveMissingAddress != null)
                    onSaveMissingAddress.onSave(mState, city_id, address, null);
            }
        }
        // Runs after all three branches, so the dialog closes once the data has been handed on.
        dismissAllowingStateLoss();
    }

    /**
     * Always checks both state and city so that both error labels update together, and returns
     * true only when both are present. For example, state "NSW" with city_id 0 hides the state
     * error, shows the city error and returns false.
     */
    public boolean checkValidation() {
        boolean checkValidation = true;
        if (mState == null || mState.trim().equalsIgnoreCase("")) {
            checkValidation = false;
            tv_state_error.setVisibility(View.VISIBLE);
            tv_state_error.setText(getString(R.string.required));
        } else {
            checkValidation = true;
            tv_state_error.setVisibility(View.GONE);
            tv_state_error.setText("");
        }
        if (city_id == 0) {
            checkValidation = false;
            tv_city_error.setVisibility(View.VISIBLE);
            tv_city_error.setText(getString(R.string.required));
        } else {
            tv_city_error.setVisibility(View.GONE);
            tv_city_error.setText("");
        }
        return checkValidation;
    }

    /**
     * Fetches the states for the country on a new thread, passing an empty calendar id. If the
     * response is missing or empty, the spinner is left as it was.
     */
    public void setStates(String state, String country_code) {
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String calenderID = "";
                    CustomerStatesResponse customerStatesResponse = RequestWrapper.getCountryStates(country_code, calenderID);
                    if (customerStatesResponse != null && customerStatesResponse.getStates() != null && !customerStatesResponse.getStates().isEmpty()) {
                        List<String> states = customerStatesResponse.getStates();
                        // one extra slot, hidden by getCount(), used as the hint item
                        String[] stringArray = new String[states.size() + 1];
                        for (int i = 0; i < states.size(); i++) {
                            stringArray[i] = states.get(i);
                        }
                        // The adapter and listener are created on the UI thread of the last
                        // activity. Without such an activity, the loaded states are dropped.
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final ArrayAdapter<String> spinnerArrayAdapter =
                                            new ArrayAdapter<String>(MainApplication.sLastActivity, R.layout.spr_item, R.id.tv_item, stringArray) {
                                                @Override
                                                public View getView(int position, View view, ViewGroup parent) {
                                                    View v = super.getView(position, view, parent);
                                                    if (position == getCount()) {
                                                        ((TextView) v.findViewById(R.id.tv_item)).setText("");
                                                        ((TextView) v.findViewById(R.id.tv_item)).setHint(getItem(getCount()));
                                                    } else {
                                                        // Rendering a row whose text equals the requested
                                                        // state also selects that row, which is a second way
                                                        // the spinner is preselected.
                                                        if (stringArray[position].equals(state))
                                                            sprStates.setSelection(position);
                                                    }
                                                    return v;
                                                }

                                                @Override
                                                public int getCount() {
                                                    return super.getCount() - 1;
                                                }
                                            };
                                    sprStates.setAdapter(spinnerArrayAdapter);
                                    // getIndex returns 0 when the state is not in the list, so the
                                    // first state ends up selected.
                                    sprStates.setSelection(getIndex(sprStates, state));
                                    // Any selection, including ones made in code, stores the state
                                    // name and clears the city, because the available cities
                                    // depend on the state.
                                    sprStates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                        @Override
                                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                            mState = parent.getItemAtPosition(position).toString();
                                            city = "";
                                            city_id = 0;
                                            tv_city.setText("");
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
            });
            thread.start();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Compares without regard to case, so "vic" matches "VIC". A null or missing string gives
     * index 0.
     */
    private int getIndex(Spinner spinner, String myString) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Fetches the chosen place's coordinates on a worker thread, because Tasks.await blocks, and
     * then passes them to setAddress. A null list does nothing.
     */
    @Override
    public void onPlaceClick(final ArrayList<PlaceAutocomplete> mResultList, final int position) {
        if (mResultList != null) {
            try {
                // When offline, a no-connection message is shown and no fetch is made.
                if (MainApplication.isConnected) {
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            try {
                                // Specify the fields to return.
                                final List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS);
                                // The position comes from the dropdown click and must index the
                                // same list the adapter last reported.
                                final String placeId = String.valueOf(mResultList.get(position).placeId);
                                final FetchPlaceRequest request = FetchPlaceRequest.builder(placeId, placeFields)
                                        .setSessionToken(token)
                                        .build();
                                Task<FetchPlaceResponse> fetchPlaceResponse = placesClient.fetchPlace(request);
                                FetchPlaceResponse result = Tasks.await(fetchPlaceResponse);
                                Place place = result.getPlace();
                                // A place without coordinates is geocoded at 0.0, 0.0.
                                LatLng latLng = place.getLatLng();
                                double lat = 0.0, lon = 0.0;
                                if (latLng != null) {
                                    lat = latLng.latitude;
                                    lon = latLng.longitude;
                                }
                                setAddress(lat, lon);
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            }
                        }
                    });
                    thread.start();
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
     * On success, the street number, street name, suburb, postcode and state are replaced with the
     * geocoded values. The summary line is built from number, name and postcode, for example "12
     * Main St 2000".
     */
    private void setAddress(final double lat, final double lon) {
        Log.i("addresssss", "onPlaceClick: " + lat + "***" + lon);
        // Nothing happens without a last activity, because the results are posted to its UI
        // thread.
        if (MainApplication.sLastActivity != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
            // Utils.getAddress runs on a background thread, and the results are applied on the
            // UI thread. A null result only blanks the street, suburb and postcode fields.
            final Address address = Utils.getAddress(MainApplication.getContext(), lat, lon);
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (address != null) {
                        try {
                            StringBuilder stringBuilder = new StringBuilder();
                            if (address.getSubThoroughfare() != null) {
                                ed_street_number.setText(Utils.decodeRequestObjects(address.getSubThoroughfare()));
                                stringBuilder.append(address.getSubThoroughfare());
                            } else {
                                ed_street_number.setText("");
                            }
                            if (address.getThoroughfare() != null) {
                                ed_street_name.setText(Utils.decodeRequestObjects(address.getThoroughfare()));
                                stringBuilder.append(" " + address.getThoroughfare());
                            } else {
                                ed_street_name.setText("");
                            }
                            // The locality fills both the city name and the suburb field. city_id
                            // is still reset below, so a city has to be chosen in the picker.
                            if (address.getLocality() != null) {
                                city = address.getLocality();
                            } else {
                                city = "";
                            }
                            if (address.getLocality() != null) {
                                ed_suburb.setText(Utils.decodeRequestObjects(address.getLocality()));
                            } else {
                                ed_suburb.setText("");
                            }
                            if (address.getPostalCode() != null) {
                                ed_post_code.setText(Utils.decodeRequestObjects(address.getPostalCode()));
                                stringBuilder.append(" " + address.getPostalCode());
                            } else {
                                ed_post_code.setText("");
                            }
                            if (address.getAdminArea() != null) {
                                mState = address.getAdminArea();
                            } else {
                                mState = "";
                            }
                            // Country values are overwritten only when the geocoder supplies them.
                            // Otherwise the earlier values stay.
                            if (address.getCountryName() != null) {
                                country_name = address.getCountryName();
                            }
                            if (address.getCountryCode() != null) {
                                country_code = address.getCountryCode();
                            }
                            ac_address.setText(Utils.decodeRequestObjects(stringBuilder.toString()));
                            ac_address.dismissDropDown();
                            // Reloads the state list for the geocoded country and preselects the
                            // geocoded state, then clears the city and refreshes the error labels.
                            setStates(mState, country_code);
                            tv_city.setText("");
                            city_id = 0;
                            checkValidation();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    } else {
                        ed_street_number.setText("");
                        ed_street_name.setText("");
                        ed_suburb.setText("");
                        ed_post_code.setText("");
                    }
                    // Runs whether or not geocoding succeeded, so the coordinate fields and the
                    // marker always follow the requested point.
                    setLatLon(lat, lon);
                    // The no-argument Handler binds to the current looper, which here is the main
                    // thread because this code runs inside runOnUiThread.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // mGoogleMap is read when the delay ends. If the map is still not
                            // ready, addMarker does nothing and onMapReady places the marker from
                            // lat/lon instead.
                            addMarker(mGoogleMap, lat, lon);
                        }
                    }, 1400);
                }
            });
                }
            }).start();
        }
    }

    /**
     * Keeps the map and makes it a fixed preview with no scrolling or zooming. A tap either opens
     * the map picker or closes the dialog, and the first marker goes at the current lat/lon.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            googleMap.clear();
            mGoogleMap = googleMap;
            googleMap.getUiSettings().setCompassEnabled(true);
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
            //Enable / Disable Map Toolbar
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            googleMap.getUiSettings().setScrollGesturesEnabled(false);
            googleMap.getUiSettings().setZoomGesturesEnabled(false);
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    if (place_type != null && place_type.equalsIgnoreCase("address_property")) {
                        Intent search_address = new Intent(getActivity(), SearchAddressOnMapActivity.class);
                        // The picker starts from the stored lat/lon, not from the tapped point.
                        search_address.putExtra("latitude", lat);
                        search_address.putExtra("longitude", lon);
                        search_address.putExtra("isFromSearch", true);
                        search_address.putExtra("place_type", "address_property");
                        startActivityForResult(search_address, REQUEST_PICK_ADDRESS_BY_MAP);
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
     * Centers the camera on the point, animates to zoom level 15, removes the earlier markers and
     * adds a new one in the primary color. Does nothing when the map is null.
     */
    private void addMarker(GoogleMap googleMap, final double mLatitude, final double mLongitude) {
        if (googleMap != null) {
            try {
                CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(mLatitude, mLongitude));
                CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);
                googleMap.moveCamera(center);
                googleMap.animateCamera(zoom);
                LatLng latLng = new LatLng(mLatitude, mLongitude);
                MarkerOptions marker = new MarkerOptions();
                marker.title("");
                marker.position(latLng);
                marker.icon(BitmapDescriptorFactory.fromBitmap(Utils.getMarkerBitmapFromView(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary))));
                try {
                    // Only the markers are removed from the map. Their entries stay in the map so
                    // they can be removed again later.
                    if (map != null && !map.isEmpty()) {
                        for (Map.Entry<LatLng, Marker> entry : map.entrySet()) {
                            Marker m = map.get(entry.getKey());
                            if (m != null)
                                m.remove();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Marker m = googleMap.addMarker(marker);
                map.put(latLng, m);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Accepts a result only for the map-picker request code, result code 55 and a non-null Intent.
     * Missing coordinate extras default to 0.0 before being passed to setAddress.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("ssssss", "onActivityResult: requestCode " + requestCode + "  --- " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_ADDRESS_BY_MAP && resultCode == 55 && data != null) {
            setAddress(data.getDoubleExtra("latitude", 0.0), data.getDoubleExtra("longitude", 0.0));
        }
    }
}
