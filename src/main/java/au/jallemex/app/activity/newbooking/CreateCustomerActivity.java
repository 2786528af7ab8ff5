/*
 * Collects a customer's name, contact details, address, timezone and company custom fields, then
 * creates or updates that customer on the server. onCreate wires the views; the edit path loads
 * the customer plus the field definitions, and the create path loads the field definitions and the
 * state list. Place autocomplete, the map picker and typed coordinates all end in setAddress,
 * which reverse-geocodes, reloads the state spinner and then resolves a city id through getCity.
 * Network calls run on plain threads and post view changes to the UI thread, sharing mState,
 * city_id, mCountry_code, lat and lon. Saving validates the form, serialises the custom fields and
 * either returns the edited customer or fills Utils.newBooking for the next booking screen.
 */
package au.jallemex.app.activity.newbooking;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.adapter.customercustomattribute.CustomerCustomAttributeAdapter;
import au.jallemex.app.adapter.newbooking.GooglePlaceAutoCompleteAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.CustomerCustomAttributesResponse;
import au.jallemex.app.api.respone.customer.AddEditNewCustomerResponse;
import au.jallemex.app.api.respone.customer.CustomerDetailsResponse;
import au.jallemex.app.api.respone.newbooking.SearchCustomerResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.app.db.table.Customer;
import au.jallemex.app.db.table.CustomerCustomField;
import au.jallemex.app.db.table.CustomerCustomFieldValues;
import au.jallemex.app.db.table.ServiceAttribute;
import au.jallemex.app.db.table.ServiceAttributeValue;
import au.jallemex.app.dialog.TimezoneDialog;
import au.jallemex.app.dialog.newbooking.SelectCityDialog;
import au.jallemex.app.entities.NewBooking;
import au.jallemex.app.fragment.WorkAroundMapView;
import au.jallemex.app.interfaces.IAutoCompletePlaceClickedListener;
import au.jallemex.app.interfaces.OnResultsList;
import au.jallemex.customer.activity.SearchAddressOnMapActivity;
import au.jallemex.customer.db.PlaceAutocomplete;
import au.jallemex.customer.interfaces.OnSelectCity;
import au.jallemex.customer.response.CustomerCityResponse;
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
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.rilixtech.widget.countrycodepicker.Country;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateCustomerActivity extends BaseActivity implements IAutoCompletePlaceClickedListener, OnMapReadyCallback {

    TextInputLayout tilFirstName, tilLastName, tilMobile, tilEmail, tin_address, tin_postcode, tin_street_name, tin_street_number, til_business_name;
    EditText etFirstName, etLastName, etEmail, ed_suburb, ed_unit_no, ed_post_code, ed_street_number, ed_street_name, ed_business_name, ed_customer_note;
    TextInputEditText etMobile;
    ImageView ivBack;
    TextView tvSave, tv_title_create_customer, tv_city, tv_city_error, tv_state_error, tv_pick_by_map, tv_add_country_code, tv_timezone, tv_timezone_hint;
    Spinner sprStates;
    ViewGroup rl_progress_bar, rl_state, rl_city, rl_business_name, rl_timezone, rl_contact_ccp;
    ProgressBar pb_SignUp;
    /**
     * Set to true by showProgress and back to false by dismissProgress. onBackPressed refuses to
     * close the screen while it is true, so a create or edit request that is still running is not
     * left behind by a back press.
     */
    boolean isSaving = false;
    CountryCodePicker ccp_number;
    RadioGroup rg_customer_type;
    Switch sw_same_address;
    RecyclerView rvCustomField;
    NestedScrollView sv_create_customer;
    WorkAroundMapView mMapView;
    EditText ed_lat, ed_lon;
    private AutoCompleteTextView autoCompView;
    /**
     * Latest predictions the autocomplete adapter reported through OnResultsList. The dropdown's
     * click position is used as an index into this list, so it has to hold the same entries, in
     * the same order, as the dropdown the user tapped.
     */
    public ArrayList<PlaceAutocomplete> resultList = new ArrayList<PlaceAutocomplete>();
    PlacesClient placesClient;
    AutocompleteSessionToken token;
    CustomerCustomAttributeAdapter customerCustomAttributeAdapter;
    /**
     * Dialing code of the phone number as an integer string, taken from ccp_number, or empty when
     * the country-code row is hidden. It is passed with the mobile text to Utils.saveMobileNumber
     * on save, and stays null if neither the picker nor the edit data ever set it.
     */
    String country_code;
    /**
     * Customer to edit, read from the intent with 0 as the default. Only the edit path uses it,
     * for loading details and as the customer_id form field.
     */
    int customer_id;
    /**
     * Starts as "booking" but is replaced by the intent extra, which is null when the extra is
     * absent. setCustomer copies it into Utils.newBooking unchanged.
     */
    String isBookingInvoiceEstimate = "booking";
    String city;
    /**
     * Server id of the chosen city. 0 means no city; validateForm treats 0 as missing. It is reset
     * to 0 when an autocomplete item is tapped, when geocoding finds nothing, and when the user
     * switches to a different state.
     */
    int city_id;
    /**
     * Name of the chosen state, compared with the spinner items. Null or blank means no state,
     * which blocks the city picker and fails validation.
     */
    String mState;
    /**
     * Country code used to load states, kept separate from the phone's country_code. It comes from
     * the geocoded address, the edited customer record, or the logged-in user as a fallback.
     */
    String mCountry_code;
    /**
     * Sent as the timezone form field. It stays empty unless the virtual work types prefill it,
     * the timezone dialog sets it, or setCustomerData loads it; a null value is sent as an empty
     * string.
     */
    String timezone = "";
    String country_name;
    /**
     * Last known coordinates, 0,0 until a customer or an address is loaded. They centre the marker
     * and are passed to the map picker as its starting point.
     */
    private double lat, lon;
    private GoogleMap mGoogleMap;
    /**
     * Markers keyed by position, so addMarker can remove every earlier marker before it draws the
     * new one and the map shows a single pin after each call.
     */
    private Map<LatLng, Marker> map = new HashMap<>();
    /**
     * Request code that onActivityResult uses to recognise a result from the map picker.
     */
    public int REQUEST_PICK_ADDRESS_BY_MAP = 555;
    Toolbar toolbar;
    boolean isEdit;
    /**
     * Custom field definitions bound to the RecyclerView adapter and read by getSelectedAttribute
     * on save. On the edit path it is rebuilt from allAttributesTemp with the customer's stored
     * values applied.
     */
    ArrayList<ContractorAttribute> allAttributes = new ArrayList<>();
    /**
     * Definitions as received from the server. Only the edit path fills it, and
     * setCustomFieldValues uses it as the source when it rebuilds allAttributes.
     */
    ArrayList<ContractorAttribute> allAttributesTemp = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_customer);
        toolbar = findViewById(R.id.customer_activity_create_account_toolbar);
        ivBack = findViewById(R.id.customer_activity_create_account_tvBack);
        etFirstName = findViewById(R.id.customer_activity_create_account_etFirstName);
        etLastName = findViewById(R.id.customer_activity_create_account_etLastName);
        etMobile = findViewById(R.id.customer_activity_create_account_etMobile);
        etEmail = findViewById(R.id.customer_activity_create_account_etEmail);
        tilFirstName = findViewById(R.id.customer_activity_create_account_tilFirstName);
        tilLastName = findViewById(R.id.customer_activity_create_account_tilLastName);
        tilMobile = findViewById(R.id.customer_activity_create_account_tilMobile);
        tilEmail = findViewById(R.id.customer_activity_create_account_tilEmail);
        tvSave = findViewById(R.id.tvSave);
        ccp_number = findViewById(R.id.ccp_number);
        pb_SignUp = findViewById(R.id.pb_SignUp);
        tin_postcode = findViewById(R.id.tin_postcode);
        tin_address = findViewById(R.id.tin_address);
        tin_street_name = findViewById(R.id.tin_street_name);
        tin_street_number = findViewById(R.id.tin_street_number);
        ed_post_code = findViewById(R.id.ed_post_code);
        ed_suburb = findViewById(R.id.ed_suburb);
        ed_street_name = findViewById(R.id.ed_street_name);
        ed_street_number = findViewById(R.id.ed_street_number);
        ed_unit_no = findViewById(R.id.ed_unit_no);
        tv_title_create_customer = findViewById(R.id.tv_title_create_customer);
        sprStates = findViewById(R.id.spr_states);
        rl_state = findViewById(R.id.rl_state);
        tv_city_error = findViewById(R.id.tv_city_error);
        tv_state_error = findViewById(R.id.tv_state_error);
        tv_city = findViewById(R.id.tv_city);
        rl_city = findViewById(R.id.rl_city);
        til_business_name = findViewById(R.id.til_business_name);
        rg_customer_type = findViewById(R.id.rg_customer_type);
        sw_same_address = findViewById(R.id.sw_same_address);
        ed_customer_note = findViewById(R.id.ed_customer_note);
        rl_business_name = findViewById(R.id.rl_business_name);
        ed_business_name = findViewById(R.id.ed_business_name);
        ed_customer_note = findViewById(R.id.ed_customer_note);
        sv_create_customer = findViewById(R.id.sv_create_customer);
        rl_progress_bar = findViewById(R.id.rl_progress_bar);
        rvCustomField = findViewById(R.id.rvCustomField);
        mMapView = findViewById(R.id.mapView);
        tv_pick_by_map = findViewById(R.id.tv_pick_by_map);
        ed_lat = findViewById(R.id.ed_lat);
        ed_lon = findViewById(R.id.ed_lon);
        rl_timezone = findViewById(R.id.rl_timezone);
        tv_timezone = findViewById(R.id.tv_timezone);
        tv_timezone_hint = findViewById(R.id.tv_timezone_hint);
        tv_add_country_code = findViewById(R.id.tv_add_country_code);
        rl_contact_ccp = findViewById(R.id.rl_contact_ccp);
        setSupportActionBar(toolbar);
        // Making the content root focusable in touch mode gives focus somewhere to land when the
        // save handler clears it from the text fields.
        View view = getWindow().getDecorView().findViewById(android.R.id.content);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);

        // Missing extras fall back to create mode (isEdit false) and customer_id 0.
        // isBookingInvoiceEstimate, however, becomes null instead of keeping its "booking"
        // default.
        if (getIntent() != null) {
            isEdit = getIntent().getBooleanExtra("isEdit", false);
            customer_id = getIntent().getIntExtra("customer_id", 0);
            isBookingInvoiceEstimate = getIntent().getStringExtra("isBookingInvoiceEstimate");
        }

        rvCustomField.setNestedScrollingEnabled(false);
        // The list lays out vertically with its own nested scrolling turned off, so it scrolls as
        // part of the surrounding NestedScrollView.
        rvCustomField.setLayoutManager(new LinearLayoutManager(MainApplication.sLastActivity, LinearLayoutManager.VERTICAL, false));

        // Keeps country_code in step with the picker, so a country chosen after the number was
        // typed is still sent with the number.
        ccp_number.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected(Country selectedCountry) {
                country_code = ccp_number.getSelectedCountryCodeAsInt() + "";
            }
        });

        // A failure while setting up the map is recorded and swallowed, so the rest of the form
        // still loads without the map preview.
        try {
            setMapView();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // Create mode loads the custom field definitions and states for the user's country. Edit
        // mode loads the customer, which in turn fills those fields.
        if (!isEdit) {
            tv_title_create_customer.setText(getString(R.string.new_customer_));
            getCustomFieldData();
        } else {
            tv_title_create_customer.setText(getString(R.string.edit_customer));
            setCustomer();
        }

        /**
         * show the timezone picker only for work types that include virtual
         */
        if (MainApplication.getLoginUser().getWorkingType().equalsIgnoreCase(NewBooking.WorkType.virtual.toString())
                || MainApplication.getLoginUser().getWorkingType().equalsIgnoreCase(NewBooking.WorkType.mobile_virtual.toString())
                || MainApplication.getLoginUser().getWorkingType().equalsIgnoreCase(NewBooking.WorkType.fixed_virtual.toString())
                || MainApplication.getLoginUser().getWorkingType().equalsIgnoreCase(NewBooking.WorkType.fixed_mobile_virtual.toString())) {
            // Shown only for the four work types that include virtual. In create mode it is
            // prefilled with the device zone ID, for example "Europe/London". Edit mode leaves the
            // value to setCustomerData.
            rl_timezone.setVisibility(View.VISIBLE);
            tv_timezone_hint.setVisibility(View.VISIBLE);
            if (!isEdit) {
                String deviceTimeZone = TimeZone.getDefault().getID(); // get device timezone
                tv_timezone.setText(deviceTimeZone);
                timezone = tv_timezone.getText().toString();
            }
        } else {
            rl_timezone.setVisibility(View.GONE);
            tv_timezone_hint.setVisibility(View.GONE);
        }

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The button is disabled first so a second tap cannot start another save. The keyboard is
        // hidden, focus is cleared and the request is dispatched only when validateForm passes;
        // both requests run on their own threads. Utils.enableClick(tvSave) runs whether or not
        // validation passed.
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvSave.setEnabled(false);
                if (validateForm()) {
                    Utils.hideMyKeyboard(view);
                    try {
                        // The window is reached through MainApplication.sLastActivity rather than
                        // through this activity; any exception here is printed and saving carries
                        // on.
                        View views = ((MainApplication.sLastActivity).getWindow().getDecorView().findViewById(android.R.id.content));
                        views.clearFocus();
                        views.setFocusable(true);
                        views.setFocusableInTouchMode(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (MainApplication.isConnected) {
                        if (!isEdit) {
                            customerSignUp();
                        } else {
                            sendEditCustomer();
                        }
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
                Utils.enableClick(tvSave);
            }
        });

        // Cities are loaded per country and state, so the dialog opens only once mState is set.
        // The picked city sets city_id and city, and validateForm runs again to clear the city
        // error.
        tv_city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mState == null || mState.trim().equalsIgnoreCase("")) {
                        MsgWrapper.showSnackBar(v, getString(R.string.select_state));
                    } else {
                        SelectCityDialog.newInstance(mCountry_code, mState, false, new OnSelectCity() {
                            @Override
                            public void onSelectCity(CustomerSearchCitiesResponse.City mCity) {
                                city_id = mCity.getCity_id();
                                city = mCity.getCity_name();
                                tv_city.setText(city);
                                validateForm();
                            }
                        }).show(getSupportFragmentManager(), "SelectCityDialog");
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });

        tv_timezone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimezoneDialog.newInstance(new TimezoneDialog.OnSelectValue() {
                    @Override
                    public void onSelectValue(String mValue) {
                        // Both the label and the timezone field are written, because saving reads
                        // the field and not the label.
                        tv_timezone.setText(mValue);
                        timezone = mValue;
                    }
                }).show(MainApplication.sLastActivity.getSupportFragmentManager(), "TimezoneDialog");
            }
        });

        // The logged-in user's country code, or null when it is missing or blank. It is handed to
        // the autocomplete adapter together with the Places client and session token.
        String countryCode = null;
        if (MainApplication.getLoginUser() != null) {
            if (MainApplication.getLoginUser().getCountry_code() != null && !MainApplication.getLoginUser().getCountry_code().equalsIgnoreCase("")) {
                countryCode = MainApplication.getLoginUser().getCountry_code();
            }
        }

        // Places is initialised once per process; the client is created on every onCreate.
        if (!Places.isInitialized()) {
            Places.initialize(getApplicationContext(), MainApplication.getGoogleMapsAPIKey());
        }
        placesClient = Places.createClient(this);
        // Create a new token for the autocomplete session. Pass this to FindAutocompletePredictionsRequest,
        // and once again when the user makes a selection (for example when calling fetchPlace()).
        token = AutocompleteSessionToken.newInstance();

        autoCompView = findViewById(R.id.autoCompleteTextView);
        autoCompView.setAdapter(new GooglePlaceAutoCompleteAdapter(this, R.id.item_autocomplete_text, R.layout.item_auto_complete
                , placesClient, token, null, countryCode, new OnResultsList() {
            @Override
            public void onAddList(ArrayList<PlaceAutocomplete> mList) {
                // The list is cleared and refilled from the adapter, so resultList always mirrors
                // the latest batch of predictions.
                resultList.clear();
                resultList.addAll(mList);
            }
        }));
        autoCompView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The address fields, state, city id and country are cleared before the lookup.
                // Any part the geocoder does not return then stays empty instead of keeping a
                // value from the previous address.
                ed_suburb.setText("");
                ed_post_code.setText("");
                ed_street_name.setText("");
                ed_street_number.setText("");
                ed_unit_no.setText("");
                mState = "";
                city_id = 0;
                mCountry_code = "";
                country_name = "";
                onPlaceClick(resultList, position);
            }
        });

        // The business name row is visible only for the business type, and validateForm requires a
        // business name only in that case.
        rg_customer_type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_business) {
                    rl_business_name.setVisibility(View.VISIBLE);
                } else {
                    rl_business_name.setVisibility(View.GONE);
                }
            }
        });

        // Leaving the latitude field geocodes the typed coordinates once both fields hold at least
        // three characters. For example, "-33.8" and "151.2" qualify, while "12" does not.
        // Utils.ParseDouble converts the text.
        ed_lat.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (ed_lat.getText().toString() != null && ed_lat.getText().toString().length() >= 3) {
                        if (ed_lon.getText().toString() != null && ed_lon.getText().toString().length() >= 3) {
                            setAddress(Utils.ParseDouble(ed_lat.getText().toString()), Utils.ParseDouble(ed_lon.getText().toString()));
                        }
                    }
                }
            }
        });
        // The same check as the latitude field, so leaving either coordinate field triggers the
        // lookup.
        ed_lon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (ed_lat.getText().toString() != null && ed_lat.getText().toString().length() >= 3) {
                        if (ed_lon.getText().toString() != null && ed_lon.getText().toString().length() >= 3) {
                            setAddress(Utils.ParseDouble(ed_lat.getText().toString()), Utils.ParseDouble(ed_lon.getText().toString()));
                        }
                    }
                }
            }
        });

        // When the keyboard closes while a coordinate field still has focus, focus moves to the
        // street number. The coordinate field then loses focus, so its focus listener runs and
        // geocodes what was typed.
        KeyboardVisibilityEvent.setEventListener(CreateCustomerActivity.this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                if (!isOpen) {
                    if (ed_lat.isFocused()) {
                        ed_street_number.requestFocus();
                    } else if (ed_lon.hasFocus()) {
                        ed_street_number.requestFocus();
                    }
                }
            }
        });

        // The picker opens at the current lat and lon, and its choice comes back through
        // onActivityResult with REQUEST_PICK_ADDRESS_BY_MAP.
        tv_pick_by_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mIntent = new Intent(CreateCustomerActivity.this, SearchAddressOnMapActivity.class);
                mIntent.putExtra("latitude", lat);
                mIntent.putExtra("longitude", lon);
                mIntent.putExtra("isFromSearch", true);
                mIntent.putExtra("place_type", "fieldworker_create_customer");
                startActivityForResult(mIntent, REQUEST_PICK_ADDRESS_BY_MAP);
            }
        });

        tv_add_country_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideOrShowCountryCode();
            }
        });
    }

    /**
     * Chooses by the current label text. The hide label means the row is visible, so it is hidden
     * and country_code is cleared, and the number is then saved with no code. Otherwise the row is
     * shown, the picker is bound to the mobile field, the user's country key is preselected, and
     * its dialing code is recorded.
     */
    private void hideOrShowCountryCode() {
        if (tv_add_country_code.getText().toString().equalsIgnoreCase(getString(R.string.hide_country_code))) {
            rl_contact_ccp.setVisibility(View.GONE);
            tv_add_country_code.setText(getText(R.string.add_country_code));
            country_code = "";
        } else {
            rl_contact_ccp.setVisibility(View.VISIBLE);
            tv_add_country_code.setText(getText(R.string.hide_country_code));
            ccp_number.registerPhoneNumberTextView(etMobile);
            ccp_number.setCountryForPhoneCode(MainApplication.getLoginUser().getCountry_key());
            country_code = ccp_number.getSelectedCountryCodeAsInt() + "";
        }
    }

    /**
     * The MapView must get lifecycle calls forwarded to it. onCreate with no saved state and an
     * immediate onResume make it render, and getMapAsync later delivers onMapReady to this
     * activity. Initialiser errors are recorded but do not stop getMapAsync.
     */
    private void setMapView() {
        try {
            // Load a map asynchronously in the MapView.getMapAsync(OnMapReadyCallback) method.
            mMapView.onCreate(null);
            if (mMapView != null) {
                mMapView.onResume();// needed to get the map to display immediately
            }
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
        if (mMapView != null) {
            mMapView.getMapAsync(this);// prepare callback
        }
    }

    /**
     * Edit path. Both attribute lists are emptied, then a worker thread fetches the customer and
     * afterwards the field definitions. Definitions are added only on a success response with a
     * non-empty result, but setCustomerData runs whenever a customer came back.
     * dismissEditProgress is queued after setCustomerData, so the form reappears already filled.
     */
    private void setCustomer() {
        allAttributes.clear();
        allAttributesTemp.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // showEditProgress posts to the UI thread, so it can be called from this worker.
                showEditProgress();
                if (MainApplication.isConnected) {
                    CustomerDetailsResponse response = RequestWrapper.getCustomerDetails(MainApplication.getLoginUser().getAccess_token(), customer_id + "", "contractor");
                    if (response != null && response.getCustomerObject() != null) {
                        Customer customer = response.getCustomerObject();
                        if (customer != null) {
                            CustomerCustomAttributesResponse response1 = RequestWrapper.getCompanyCustomerCustomField();
                            if (response1 != null) {
                                if (response1.getType() != null) {
                                    // Only success is handled. Other response types leave both
                                    // lists empty, and the form then shows no custom fields.
                                    switch (response1.getType()) {
                                        case success:
                                            if (response1.getResult() != null) {
                                                if (!response1.getResult().isEmpty()) {
                                                    allAttributes.addAll(response1.getResult());
                                                    allAttributesTemp.addAll(response1.getResult());
                                                }
                                            }
                                            break;
                                    }
                                    setCustomerData(customer);
                                } else {
                                    setCustomerData(customer);
                                }
                            } else {
                                setCustomerData(customer);
                            }
                        }
                    }
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
                dismissEditProgress();
            }
        }).start();
    }

    /**
     * Runs on the UI thread and copies the customer into the views and into the shared address
     * fields. Any exception is printed, and the views filled before it keep their values.
     */
    private void setCustomerData(Customer customer) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // "Commercial" in any letter case selects the business button and fills the
                    // business name; any other type selects personal and blanks it.
                    if (customer.getCustomer_type() != null && customer.getCustomer_type().equalsIgnoreCase("Commercial")) {
                        ed_business_name.setText(customer.getBusiness_name() == null ? "" : customer.getBusiness_name().toString());
                        rg_customer_type.check(R.id.rb_business);
                    } else {
                        rg_customer_type.check(R.id.rb_personal);
                        ed_business_name.setText("");
                    }
                    etFirstName.setText((customer.getFirst_name1() == null) ? "" : customer.getFirst_name1().toString());
                    etLastName.setText(customer.getLast_name1() == null ? "" : customer.getLast_name1().toString());
                    // Utils.fixViewMobilePhoneNumber splits the stored number. Two parts mean a
                    // dialing code plus the local number, so the picker row is shown with that
                    // code; one part means no code, so the row is hidden. When there is no mobile,
                    // country_code is left unchanged.
                    if (customer.getMobile1() != null) {
                        String[] number = Utils.fixViewMobilePhoneNumber(customer.getMobile1());
                        if (number.length > 1) {
                            etMobile.setText(number[1]);
                            ccp_number.setCountryForPhoneCode(Utils.trimPlus(number[0]));
                            country_code = ccp_number.getSelectedCountryCodeAsInt() + "";
                            rl_contact_ccp.setVisibility(View.VISIBLE);
                            tv_add_country_code.setText(getText(R.string.hide_country_code));
                        } else {
                            etMobile.setText(number[0]);
                            country_code = "";
                            rl_contact_ccp.setVisibility(View.GONE);
                            tv_add_country_code.setText(getText(R.string.add_country_code));
                        }
                    }

                    etEmail.setText((customer.getEmail1() == null) ? "" : customer.getEmail1().toString());
                    ed_unit_no.setText((customer.getUnit_lot_number() == null) ? "" : customer.getUnit_lot_number().toString());
                    ed_street_name.setText((customer.getStreet_address() == null) ? "" : customer.getStreet_address().toString());
                    ed_street_number.setText((customer.getStreet_number() == null) ? "" : customer.getStreet_number().toString());
                    ed_suburb.setText((customer.getSuburb() == null) ? "" : customer.getSuburb().toString());
                    ed_post_code.setText((customer.getPostcode() == null) ? "" : customer.getPostcode().toString());
                    // setText on the coordinate fields does not fire their focus listeners, so
                    // loading a customer does not start a geocode.
                    lat = customer.getLat();
                    lon = customer.getLon();
                    ed_lat.setText(lat + "");
                    ed_lon.setText(lon + "");
                    sw_same_address.setChecked(customer.isAs_booking_address());
                    ed_customer_note.setText(customer.getNotes() == null ? "" : customer.getNotes());
                    tv_timezone.setText(customer.getTimezone() == null ? "" : customer.getTimezone());
                    // The timezone can be null here; saving then sends it as an empty string.
                    timezone = customer.getTimezone();
                    // A zero city id from the record does not overwrite city_id.
                    if (customer.getCity_id() != 0) {
                        city_id = customer.getCity_id();
                    }
                    if (customer.getCity() != null && !customer.getCity().trim().equalsIgnoreCase("")) {
                        city = customer.getCity();
                        tv_city.setText(city);
                    }
                    // Falls back to the logged-in user's country code, so setStates always has a
                    // country to load.
                    if (customer.getCountry_code() != null && !customer.getCountry_code().trim().equalsIgnoreCase("")) {
                        mCountry_code = customer.getCountry_code();
                    } else {
                        mCountry_code = MainApplication.getLoginUser().getCountry_code();
                    }

                    // Reloading the spinner without a callback selects the stored state. Because
                    // the selection equals mState, the city loaded above is kept and not cleared.
                    if (customer.getState() != null && !customer.getState().trim().equalsIgnoreCase("")) {
                        mState = customer.getState();
                        setStates(mState, mCountry_code, null);
                    }
                    if (customer.getCountry() != null && !customer.getCountry().trim().equalsIgnoreCase("")) {
                        country_name = customer.getCountry();
                    }

                    // When the customer has custom field values, allAttributes is rebuilt from the
                    // template copy with those values. Otherwise allAttributes keeps the server
                    // definitions as received.
                    if (customer.getCustom_fields() != null && !customer.getCustom_fields().isEmpty()) {
                        setCustomFieldValues(customer.getCustom_fields());
                    }
                    if (allAttributes != null) {
                        if (!allAttributes.isEmpty()) {
                            customerCustomAttributeAdapter = new CustomerCustomAttributeAdapter(CreateCustomerActivity.this, allAttributes);
                            rvCustomField.setAdapter(customerCustomAttributeAdapter);
                        }
                    }
                    // If the map is not ready yet, this call fails inside addMarker's catch;
                    // onMapReady later draws the marker from lat and lon.
                    addMarker(mGoogleMap, lat, lon);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showEditProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sv_create_customer.setVisibility(View.GONE);
                rl_progress_bar.setVisibility(View.VISIBLE);
            }
        });
    }

    private void dismissEditProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sv_create_customer.setVisibility(View.VISIBLE);
                rl_progress_bar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Reads the label of the checked radio button: "Business" in any case maps to "Commercial" and
     * anything else to "Residential". A button must be checked for findViewById to return a view,
     * and because the label text is compared, renaming the label changes the result.
     */
    private String getCustomerTypeValue() {
        int selectedId = rg_customer_type.getCheckedRadioButtonId();
        RadioButton radioButton = findViewById(selectedId);
        String customer_type = radioButton.getText().toString();
        if (customer_type.equalsIgnoreCase("Business"))
            return "Commercial";
        else
            return "Residential";
    }

    /**
     * Every rule is checked without stopping at the first failure, so all errors show at once; the
     * result is true only when all pass. It is also called after a city is picked or resolved, to
     * refresh the error labels.
     */
    private boolean validateForm() {
        boolean isValid = true;
        if (etFirstName.getText().length() <= 0) {
            tilFirstName.setError(getString(R.string.required));
            isValid = false;
        } else {
            tilFirstName.setErrorEnabled(false);
        }

        if (getCustomerTypeValue().equalsIgnoreCase("Commercial")) {
            if (ed_business_name.getText().length() <= 0) {
                til_business_name.setError(getString(R.string.required));
                isValid = false;
            } else {
                til_business_name.setErrorEnabled(false);
            }
        }

        // Email is optional; only a non-empty value must pass Utils.isValidEmail.
        if (etEmail.getText().length() != 0) {
            if (!Utils.isValidEmail(etEmail.getText().toString())) {
                tilEmail.setError(getString(R.string.customerContactFragment_email_valid_error));
                isValid = false;
            } else {
                tilEmail.setErrorEnabled(false);
            }
        } else {
            tilEmail.setErrorEnabled(false);
        }

        // A missing state also resets mCountry_code to the user's country and reloads the spinner,
        // so the user has a state list to choose from.
        if (mState == null || mState.trim().equalsIgnoreCase("")) {
            tv_state_error.setVisibility(View.VISIBLE);
            tv_state_error.setText(getString(R.string.required));
            isValid = false;
            MsgWrapper.showSnackBar(toolbar, getString(R.string.select_state));
            mCountry_code = MainApplication.getLoginUser().getCountry_code();
            setStates(mState, mCountry_code, null);
        } else {
            tv_state_error.setVisibility(View.GONE);
            tv_state_error.setText("");
        }
        // A city counts as chosen only through its id, so a city name with id 0 still fails.
        if (city_id == 0) {
            tv_city_error.setVisibility(View.VISIBLE);
            tv_city_error.setText(getString(R.string.required));
            isValid = false;
            MsgWrapper.showSnackBar(toolbar, getString(R.string.select_city));
        } else {
            tv_city_error.setVisibility(View.GONE);
            tv_city_error.setText("");
        }

        return isValid;
    }

    /**
     * Create request. A worker thread disables the button, shows progress, builds the form and
     * posts it through RequestWrapper.addCustomer. Every exception re-enables the button and hides
     * the progress so the user can try again.
     */
    public void customerSignUp() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    changeSubmitButtonState(false);
                    showProgress();

                    // Custom fields are serialised into the attributes JSON before the other
                    // fields are added.
                    JSONArray mJsonArray = getSelectedAttribute();

                    FormBody.Builder requestBody = new FormBody.Builder();
                    requestBody.add("access_token", MainApplication.getLoginUser().getAccess_token());
                    requestBody.add("first_name", etFirstName.getText().toString());
                    requestBody.add("last_name", etLastName.getText().toString());
                    if (timezone != null) {
                        requestBody.add("timezone", timezone);
                    } else {
                        requestBody.add("timezone", "");
                    }
                    requestBody.add("customer_business_name", ed_business_name.getText().toString());
                    requestBody.add("customer_type", getCustomerTypeValue());
                    // The same-address switch is sent as 1 or 0.
                    requestBody.add("as_booking_address", (sw_same_address.isChecked() ? 1 : 0) + "");
                    requestBody.add("notes", ed_customer_note.getText().toString());
                    // The email goes through Utils.fixRequestObjects, and the mobile is joined
                    // with country_code by Utils.saveMobileNumber.
                    requestBody.add("email1", "" + Utils.fixRequestObjects(etEmail.getText().toString()));
                    requestBody.add("mobile1", Utils.saveMobileNumber(country_code, etMobile.getText().toString()));
                    requestBody.add("unit_lot_number", ed_unit_no.getText().toString());
                    requestBody.add("street_number", ed_street_number.getText().toString());
                    requestBody.add("street_address", ed_street_name.getText().toString());
                    requestBody.add("suburb", ed_suburb.getText().toString());
                    requestBody.add("postcode", ed_post_code.getText().toString());
                    // validateForm has already required a non-zero city_id and a non-blank mState,
                    // and both are sent as strings.
                    requestBody.add("city_id", "" + city_id);
                    requestBody.add("state", "" + mState);
                    // Coordinates are sent as the text in the fields, not as the lat and lon
                    // doubles.
                    requestBody.add("lat", "" + ed_lat.getText().toString());
                    requestBody.add("lon", "" + ed_lon.getText().toString());
                    requestBody.add("attributes", mJsonArray.toString());

                    SearchCustomerResponse response = RequestWrapper.addCustomer(requestBody);
                    dismissProgress();
                    // For an authorised response, a null result means the server refused: a
                    // contact_numbers object puts its mobile message on the mobile field (or a
                    // generic invalid-number text), and any other error shows the server message
                    // in a dialog.
                    if (response != null && response.getAuthrezed()) {
                        if (response.getResult() == null) {
                            if (response.getType() != null) {
                                switch (response.getType()) {
                                    case error:
                                        if (MainApplication.sLastActivity != null) {
                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (response.getContact_numbers() != null) {
                                                        tilMobile.setErrorEnabled(true);
                                                        if (response.getContact_numbers().getMobile1() != null) {
                                                            tilMobile.setError(response.getContact_numbers().getMobile1());
                                                        } else {
                                                            tilMobile.setError(getString(R.string.invalid_number));
                                                        }
                                                    } else {
                                                        tilMobile.setErrorEnabled(false);
                                                        tilMobile.setError(" ");
                                                        String msg = "" + response.getMsg();
                                                        MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.Error), msg);
                                                    }
                                                }
                                            });
                                        }
                                        break;
                                }
                            }
                        } else {
                            // The first returned customer drives navigation. Work type "mobile"
                            // goes to the category list, "fixed" goes to business address
                            // selection, and every other type goes through checkWorkType. These
                            // two direct branches set mobileOrFixedSelected but not the booking's
                            // work type.
                            SearchCustomerResponse.SearchCustomer searchCustomer = response.getResult().get(0);
                            if (MainApplication.isConnected) {
                                if (MainApplication.getLoginUser() != null &&
                                        MainApplication.getLoginUser().getWorkingType() != null &&
                                        MainApplication.getLoginUser().getWorkingType().equalsIgnoreCase("mobile")) {
                                    Utils.newBooking.setMobileOrFixedSelected(true);
                                    setCustomer(searchCustomer, true);
                                    Intent intent = new Intent(MainApplication.sLastActivity, AllCategoriesActivity.class);
                                    startActivity(intent);
                                    finish();
                                } else if (MainApplication.getLoginUser() != null &&
                                        MainApplication.getLoginUser().getWorkingType() != null &&
                                        MainApplication.getLoginUser().getWorkingType().equalsIgnoreCase("fixed")) {
                                    Utils.newBooking.setMobileOrFixedSelected(false);
                                    Utils.newBooking.setSelectPropertyAddress(false);
                                    setCustomer(searchCustomer, false);
                                    Intent intent = new Intent(MainApplication.sLastActivity, SelectBusinessAddressActivity.class);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    Utils.newBooking.setMobileOrFixedSelected(true);
                                    checkWorkType(searchCustomer);
                                }
                            } else {
                                MsgWrapper.MsgNoInternetConnection();
                            }
                        }
                        dismissProgress();
                        changeSubmitButtonState(true);
                    } else {
                        dismissProgress();
                        changeSubmitButtonState(true);
                        MsgWrapper.MsgWrongFromServer();
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    changeSubmitButtonState(true);
                    dismissProgress();
                }
            }
        }).start();
    }

    /**
     * Edit request. It builds the same form as the create request plus customer_id and posts it
     * through RequestWrapper.editCustomer. On success the first returned customer goes back to the
     * caller as the "customer" extra with RESULT_OK, and the screen closes; server errors are
     * shown as on create.
     */
    private void sendEditCustomer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    changeSubmitButtonState(false);
                    showProgress();
                    JSONArray mJsonArray = getSelectedAttribute();
                    FormBody.Builder requestBody = new FormBody.Builder();
                    requestBody.add("access_token", MainApplication.getLoginUser().getAccess_token());
                    requestBody.add("customer_id", customer_id + "");
                    requestBody.add("first_name", etFirstName.getText().toString());
                    requestBody.add("last_name", etLastName.getText().toString());
                    if (timezone != null) {
                        requestBody.add("timezone", timezone);
                    } else {
                        requestBody.add("timezone", "");
                    }
                    requestBody.add("customer_business_name", ed_business_name.getText().toString());
                    requestBody.add("customer_type", getCustomerTypeValue());
                    requestBody.add("as_booking_address", (sw_same_address.isChecked() ? 1 : 0) + "");
                    requestBody.add("notes", ed_customer_note.getText().toString());
                    requestBody.add("email1", "" + Utils.fixRequestObjects(etEmail.getText().toString()));
                    requestBody.add("mobile1", Utils.saveMobileNumber(country_code, etMobile.getText().toString()));
                    requestBody.add("unit_lot_number", ed_unit_no.getText().toString());
                    requestBody.add("street_number", ed_street_number.getText().toString());
                    requestBody.add("street_address", ed_street_name.getText().toString());
                    requestBody.add("suburb", ed_suburb.getText().toString());
                    requestBody.add("postcode", ed_post_code.getText().toString());
                    requestBody.add("city_id", "" + city_id);
                    requestBody.add("state", "" + mState);
                    requestBody.add("lat", "" + ed_lat.getText().toString());
                    requestBody.add("lon", "" + ed_lon.getText().toString());
                    requestBody.add("attributes", mJsonArray.toString());

                    SearchCustomerResponse response = RequestWrapper.editCustomer(requestBody);
                    dismissProgress();
                    if (response != null && response.getAuthrezed()) {
                        if (response.getResult() == null) {
                            if (response.getType() != null) {
                                switch (response.getType()) {
                                    case error:
                                        if (MainApplication.sLastActivity != null) {
                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (response.getContact_numbers() != null) {
                                                        tilMobile.setErrorEnabled(true);
                                                        if (response.getContact_numbers().getMobile1() != null) {
                                                            tilMobile.setError(response.getContact_numbers().getMobile1());
                                                        } else {
                                                            tilMobile.setError(getString(R.string.invalid_number));
                                                        }
                                                    } else {
                                                        tilMobile.setErrorEnabled(false);
                                                        tilMobile.setError(" ");
                                                        String msg = "" + response.getMsg();
                                                        MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.Error), msg);
                                                    }
                                                }
                                            });
                                        }
                                        break;
                                }
                            }
                        } else {
                            SearchCustomerResponse.SearchCustomer searchCustomer = response.getResult().get(0);
                            Intent intent = new Intent();
                            intent.putExtra("customer", searchCustomer);
                            setResult(RESULT_OK, intent);
                            finish();
                            dismissProgress();
                            changeSubmitButtonState(true);
                        }
                    } else {
                        dismissProgress();
                        changeSubmitButtonState(true);
                        MsgWrapper.MsgWrongFromServer();
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    changeSubmitButtonState(true);
                    dismissProgress();
                }
            }
        }).start();
    }

    /**
     * Runs on the UI thread. The single work types mobile, fixed and virtual set the booking's
     * work type and navigate at once. Combined types let the user choose where the job happens
     * through a dialog.
     */
    private void checkWorkType(SearchCustomerResponse.SearchCustomer searchCustomer) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MainApplication.getLoginUser() != null &&
                        MainApplication.getLoginUser().getWorkingType() != null &&
                        MainApplication.getLoginUser().getWorkingType().equalsIgnoreCase(NewBooking.WorkType.mobile.toString())) {
                    Utils.newBooking.setWork_type(NewBooking.WorkType.mobile);
                    setCustomer(searchCustomer, true);
                    Intent intent = new Intent(CreateCustomerActivity.this, AllCategoriesActivity.class);
                    startActivity(intent);
                    finish();
                } else if (MainApplication.getLoginUser() != null &&
                        MainApplication.getLoginUser().getWorkingType() != null &&
                        MainApplication.getLoginUser().getWorkingType().equalsIgnoreCase(NewBooking.WorkType.fixed.toString())) {
                    Utils.newBooking.setWork_type(NewBooking.WorkType.fixed);
                    Utils.newBooking.setSelectPropertyAddress(false);
                    setCustomer(searchCustomer, false);
                    Intent intent = new Intent(CreateCustomerActivity.this, SelectBusinessAddressActivity.class);
                    startActivity(intent);
                    finish();
                } else if (MainApplication.getLoginUser() != null &&
                        MainApplication.getLoginUser().getWorkingType() != null &&
                        MainApplication.getLoginUser().getWorkingType().equalsIgnoreCase(NewBooking.WorkType.virtual.toString())) {

                    Utils.newBooking.setWork_type(NewBooking.WorkType.virtual);
                    setCustomer(searchCustomer, true);
                    Intent intent = new Intent(CreateCustomerActivity.this, AllCategoriesActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    // The dialog reuses a four-button layout: work location, customer location,
                    // keep current and virtual meeting.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainApplication.sLastActivity);
                    View dialogLayout = View.inflate(MainApplication.sLastActivity, R.layout.dialog_with_never_ask_me_again_and_vertical_btns, null);

                    TextView title = dialogLayout.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvTitle);
                    TextView message = dialogLayout.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvMsg);

                    TextView btnYes = dialogLayout.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnYes);// work location
                    TextView btnNo = dialogLayout.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnNo);// customer location
                    TextView btnKeep = dialogLayout.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_keep); // keep current
                    TextView btnVirtual = dialogLayout.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_virtual); // virtual, mobile&virtual, fixed&virtual

                    AlertDialog dialog = alertDialog.create();
                    dialog.setView(dialogLayout);
                    dialog.setCancelable(true);
                    title.setText(R.string.select_location_title);
                    message.setText(R.string.select_location_msg);
                    btnYes.setText(R.string.work_location);
                    btnNo.setText(R.string.customer_location);
                    btnVirtual.setText(R.string.virtual_meeting);
                    btnKeep.setText(getString(R.string.keep_current));

                    // check work types to hide and show buttons
                    if (MainApplication.getLoginUser().getWorkingType().equalsIgnoreCase(NewBooking.WorkType.fixed_mobile.toString())) {
                        btnYes.setVisibility(View.VISIBLE);
                        btnNo.setVisibility(View.VISIBLE);
                        btnVirtual.setVisibility(View.GONE);
                        message.setText(R.string.select_location_msg);
                    } else if (MainApplication.getLoginUser().getWorkingType().equalsIgnoreCase(NewBooking.WorkType.fixed_virtual.toString())) {
                        btnYes.setVisibility(View.VISIBLE);
                        btnNo.setVisibility(View.GONE);
                        btnVirtual.setVisibility(View.VISIBLE);
                        message.setText(R.string.text_message_work_virtual);
                    } else if (MainApplication.getLoginUser().getWorkingType().equalsIgnoreCase(NewBooking.WorkType.mobile_virtual.toString())) {
                        btnYes.setVisibility(View.GONE);
                        btnNo.setVisibility(View.VISIBLE);
                        btnVirtual.setVisibility(View.VISIBLE);
                        message.setText(R.string.text_message_mobile_virtual);
                    } else if (MainApplication.getLoginUser().getWorkingType().equalsIgnoreCase(NewBooking.WorkType.fixed_mobile_virtual.toString())) {
                        btnYes.setVisibility(View.VISIBLE);
                        btnNo.setVisibility(View.VISIBLE);
                        btnVirtual.setVisibility(View.VISIBLE);
                        message.setText(R.string.text_message_fixed_mobile_virtual);
                    }

                    // Keep current appears only when a property address was already chosen for the
                    // booking. It leaves that flag set, so setCustomer does not overwrite the
                    // booking address.
                    if (Utils.newBooking.isSelectPropertyAddress()) { //show current value and keep it
                        btnKeep.setVisibility(View.VISIBLE);

                        btnKeep.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Utils.newBooking.setWork_type(NewBooking.WorkType.mobile);
                                setCustomer(searchCustomer, true);
                                Intent intent = new Intent(CreateCustomerActivity.this, AllCategoriesActivity.class);
                                startActivity(intent);
                                finish();
                                dialog.dismiss();
                            }
                        });
                    }

                    // Work location: fixed work type, property flag cleared, and the customer's
                    // address copied into the customer address fields only; the user then
                    // continues to business address selection.
                    btnYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Utils.newBooking.setWork_type(NewBooking.WorkType.fixed);
                            Utils.newBooking.setSelectPropertyAddress(false);
                            setCustomer(searchCustomer, false);
                            Intent intent = new Intent(CreateCustomerActivity.this, SelectBusinessAddressActivity.class);
                            startActivity(intent);
                            finish();
                            dialog.dismiss();
                        }
                    });

                    // Customer location: mobile work type with the property flag cleared, so
                    // setCustomer copies the customer's address in as the booking address.
                    btnNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Utils.newBooking.setWork_type(NewBooking.WorkType.mobile);
                            Utils.newBooking.setSelectPropertyAddress(false);
                            setCustomer(searchCustomer, true);
                            Intent intent = new Intent(CreateCustomerActivity.this, AllCategoriesActivity.class);
                            startActivity(intent);
                            finish();
                            dialog.dismiss();
                        }
                    });

                    // Virtual meeting follows the customer-location path but records the virtual
                    // work type.
                    btnVirtual.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Utils.newBooking.setWork_type(NewBooking.WorkType.virtual);
                            Utils.newBooking.setSelectPropertyAddress(false);
                            setCustomer(searchCustomer, true);
                            Intent intent = new Intent(CreateCustomerActivity.this, AllCategoriesActivity.class);
                            startActivity(intent);
                            finish();
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    /**
     * Copies the saved customer into the shared Utils.newBooking that the next booking screens
     * read, so it must run before they start. isMobile selects whether the customer's address
     * becomes the booking address or only the customer address.
     */
    public void setCustomer(SearchCustomerResponse.SearchCustomer selectCustomer, boolean isMobile) {
        Utils.newBooking.setIsBookingInvoiceEstimate(isBookingInvoiceEstimate);
        Utils.newBooking.setPersonTitle(selectCustomer.getTitle());
        Utils.newBooking.setFirstName(selectCustomer.getFirstName());
        Utils.newBooking.setLastName(selectCustomer.getLastName());

        Utils.newBooking.setMobile1(selectCustomer.getMobile1updated());
        Utils.newBooking.setMobile2(selectCustomer.getMobile2updated());
        Utils.newBooking.setMobile3(selectCustomer.getMobile3updated());

        Utils.newBooking.setPhone1(selectCustomer.getPhone1updated());
        Utils.newBooking.setPhone2(selectCustomer.getPhone2updated());
        Utils.newBooking.setPhone3(selectCustomer.getPhone3updated());

        Utils.newBooking.setEmail1(selectCustomer.getEmail1());
        Utils.newBooking.setEmail2(selectCustomer.getEmail2());
        Utils.newBooking.setEmail3(selectCustomer.getEmail3());
        Utils.newBooking.setMobileOrFixedSelected(isMobile);
        Utils.newBooking.setUser_role(selectCustomer.getUser_role());
        Utils.newBooking.setTimezone(selectCustomer.getTimezone());

        // A customer_type string wins. Otherwise type id 1 gives "Residential" and 2 gives
        // "Commercial"; any other id leaves the contact type as it was.
        if (selectCustomer.getCustomer_type() != null) {
            Utils.newBooking.setContactType(selectCustomer.getCustomer_type());
        } else {
            if (selectCustomer.getCustomerTypeId() == 1) {
                Utils.newBooking.setContactType("Residential");
            } else if (selectCustomer.getCustomerTypeId() == 2) {
                Utils.newBooking.setContactType("Commercial");
            }
        }

        Utils.newBooking.setBusinessName(selectCustomer.getBusinessName());
        if (isMobile) {
            // Builds a one-line booking street from the parts that are present. For example,
            // number "12", street "Main St", state "VIC", city "Melbourne" and postcode "3000"
            // give "12 Main St VIC Melbourne 3000"; a null part is skipped together with its
            // space.
            StringBuilder stringBuilder = new StringBuilder();
            if (selectCustomer.getStreetNumber() != null) {
                stringBuilder.append(selectCustomer.getStreetNumber());
                stringBuilder.append(" ");
            }
            if (selectCustomer.getStreetAddress() != null) {
                stringBuilder.append(selectCustomer.getStreetAddress());
                stringBuilder.append(" ");
            }
            if (selectCustomer.getState() != null) {
                stringBuilder.append(selectCustomer.getState());
                stringBuilder.append(" ");
            }
            if (selectCustomer.getCityName() != null) {
                stringBuilder.append(selectCustomer.getCityName());
                stringBuilder.append(" ");
            }
            if (selectCustomer.getPostcode() != null) {
                stringBuilder.append(selectCustomer.getPostcode());
            }

            Utils.newBooking.setAs_booking_address(selectCustomer.isAs_booking_address());

            // The booking address is overwritten only when no property address was chosen earlier.
            // When the customer also uses the same address for bookings, the customer address
            // fields get the same values.
            if (!Utils.newBooking.isSelectPropertyAddress()) {
                Utils.newBooking.setBookingUnitNumber(selectCustomer.getUnitLotNumber());
                Utils.newBooking.setBookingStreetNumber(selectCustomer.getStreetNumber());
                Utils.newBooking.setBookingStreetName(selectCustomer.getStreetAddress());
                Utils.newBooking.setBookingSubUrb(selectCustomer.getSuburb());
                Utils.newBooking.setBookingPostCode(selectCustomer.getPostcode());
                Utils.newBooking.setBookingState(selectCustomer.getState());
                Utils.newBooking.setBookingCity(selectCustomer.getCityName());
                Utils.newBooking.setBookingCityId(selectCustomer.getCityId());
                Utils.newBooking.setBookingStreet(stringBuilder.toString());
                Utils.newBooking.setBookingLatitude(selectCustomer.getLat());
                Utils.newBooking.setBookingLongitude(selectCustomer.getLon());

                if (selectCustomer.isAs_booking_address()) {
                    Utils.newBooking.setUnitNumber(selectCustomer.getUnitLotNumber());
                    Utils.newBooking.setStreetNumber(selectCustomer.getStreetNumber());
                    Utils.newBooking.setStreetName(selectCustomer.getStreetAddress());
                    Utils.newBooking.setSubUrb(selectCustomer.getSuburb());
                    Utils.newBooking.setPostCode(selectCustomer.getPostcode());
                    Utils.newBooking.setState(selectCustomer.getState());
                    Utils.newBooking.setCityID(selectCustomer.getCityId());
                    Utils.newBooking.setLat(selectCustomer.getLat());
                    Utils.newBooking.setLon(selectCustomer.getLon());
                }
            }
        } else {
            // Fixed path: only the customer's own address fields are set, and the booking address
            // fields keep whatever they held.
            Utils.newBooking.setUnitNumber(selectCustomer.getUnitLotNumber());
            Utils.newBooking.setStreetNumber(selectCustomer.getStreetNumber());
            Utils.newBooking.setStreetName(selectCustomer.getStreetAddress());
            Utils.newBooking.setSubUrb(selectCustomer.getSuburb());
            Utils.newBooking.setPostCode(selectCustomer.getPostcode());
            Utils.newBooking.setState(selectCustomer.getState());
            Utils.newBooking.setCityID(selectCustomer.getCityId());
            Utils.newBooking.setLat(selectCustomer.getLat());
            Utils.newBooking.setLon(selectCustomer.getLon());
        }
        // Country name and code come from the logged-in user, not from the customer.
        Utils.newBooking.setCountryName(MainApplication.getLoginUser().getCountry_name());
        Utils.newBooking.setCountryCode(MainApplication.getLoginUser().getCountry_code());
        // A new response object is created on each call and carries only the customer id to later
        // screens.
        Utils.response = new AddEditNewCustomerResponse();
        Utils.response.setCustomerId(selectCustomer.getCustomerId());
    }

    /**
     * isSaving changes at once on the calling thread, while the swap from button to spinner is
     * posted through MainApplication.sLastActivity. If that is null, only the flag changes.
     */
    private void showProgress() {
        isSaving = true;
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pb_SignUp.setVisibility(View.VISIBLE);
                        tvSave.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The counterpart of showProgress: it clears isSaving and posts the swap back to the button.
     * The save methods call it on every exit path.
     */
    private void dismissProgress() {
        isSaving = false;
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pb_SignUp.setVisibility(View.GONE);
                        tvSave.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Posts to the UI thread so the save threads can toggle the button. Exceptions are recorded,
     * not thrown.
     */
    private void changeSubmitButtonState(boolean isEnabled) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvSave.setEnabled(isEnabled);
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * While a save is running, back only shows a wait message. Otherwise the screen closes without
     * setting a result.
     */
    @Override
    public void onBackPressed() {
        if (isSaving) {
            Snackbar.make(ivBack, getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();
        } else {
            finish();
        }
    }

    /**
     * Resolves the tapped prediction to coordinates on a worker thread, because Tasks.await blocks
     * and must not run on the main thread. A place without LatLng is passed on as 0,0. Failures
     * are recorded and change no fields, and nothing happens when mResultList is null.
     */
    @Override
    public void onPlaceClick(ArrayList<PlaceAutocomplete> mResultList, final int position) {
        if (mResultList != null) {
            try {
                if (MainApplication.isConnected) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final String placeId = String.valueOf(mResultList.get(position).placeId);
                                List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS, Place.Field.ADDRESS_COMPONENTS);
                                // The session token from onCreate ties this fetch to the
                                // autocomplete session that produced the prediction.
                                FetchPlaceRequest request = FetchPlaceRequest.builder(placeId, placeFields).setSessionToken(token).build();
                                Task<FetchPlaceResponse> fetchPlaceResponseTask = placesClient.fetchPlace(request);
                                FetchPlaceResponse fetchPlaceResponse = Tasks.await(fetchPlaceResponseTask);
                                Place place = fetchPlaceResponse.getPlace();
                                double mLat = 0;
                                double mLon = 0;
                                if (place.getLatLng() != null) {
                                    mLat = place.getLatLng().latitude;
                                    mLon = place.getLatLng().longitude;
                                }
                                final double finalMLat = mLat;
                                final double finalMLon = mLon;
                                setAddress(finalMLat, finalMLon);
                            } catch (Exception e1) {
                                FirebaseCrashlytics.getInstance().recordException(e1);
                                e1.printStackTrace();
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
     * The common end point for autocomplete, the map picker and the coordinate fields. The
     * geocoder runs off the UI thread, then the address fields, state and country are rewritten.
     * Coordinates and marker are always moved to the given point, even when no address is found.
     */
    private void setAddress(double lat, double lon) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The geocoder lookup runs on this worker thread; the fields are filled on the
                // UI thread.
                Address address = Utils.getAddress(CreateCustomerActivity.this, lat, lon);
                runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("addresssss", "onPlaceClick: " + lat + "***" + lon);
                if (address != null) {
                    try {
                        // The autocomplete text joins number, street, locality and postcode with
                        // spaces. For example, "12", "Main St", "Melbourne" and "3000" give "12
                        // Main St Melbourne 3000"; without a number the text starts with a space.
                        StringBuilder addressBuilder = new StringBuilder();

                        if (address.getSubThoroughfare() != null) {
                            String subThoroughfare = address.getSubThoroughfare();
                            ed_street_number.setText(Utils.decodeRequestObjects(subThoroughfare));
                            addressBuilder.append(address.getSubThoroughfare());
                        } else {
                            ed_street_number.setText("");
                        }
                        if (address.getThoroughfare() != null) {
                            String thoroughfare = address.getThoroughfare();
                            ed_street_name.setText(Utils.decodeRequestObjects(thoroughfare));
                            addressBuilder.append(" ");
                            addressBuilder.append(address.getThoroughfare());
                        } else {
                            ed_street_name.setText("");
                        }
                        // The locality fills both the city name and the suburb text, but city_id
                        // is left for getCity to resolve from the server.
                        if (address.getLocality() != null) {
                            city = address.getLocality();
                            addressBuilder.append(" ");
                            addressBuilder.append(address.getLocality());
                        }

                        if (address.getLocality() != null) {
                            ed_suburb.setText(Utils.decodeRequestObjects(address.getLocality()));
                        } else {
                            ed_suburb.setText("");
                        }
                        // State and country are overwritten only when the geocoder returns them;
                        // an autocomplete tap has already blanked them.
                        if (address.getAdminArea() != null) {
                            mState = address.getAdminArea();
                        }
                        if (address.getPostalCode() != null) {
                            ed_post_code.setText(Utils.decodeRequestObjects(address.getPostalCode()));
                            addressBuilder.append(" ");
                            addressBuilder.append(address.getPostalCode());
                        } else {
                            ed_post_code.setText("");
                        }
                        if (address.getCountryName() != null) {
                            country_name = address.getCountryName();
                        }
                        if (address.getCountryCode() != null) {
                            mCountry_code = address.getCountryCode();
                        }
                        autoCompView.setText(Utils.decodeRequestObjects(addressBuilder.toString()));
                        // Writing the text can open the suggestion list again, so it is dismissed
                        // over the filled form.
                        autoCompView.dismissDropDown();
                        // Once the spinner settles on the geocoded state, the state is unchanged,
                        // so the callback runs getCity for the city id. If the user then picks a
                        // different state, the city is cleared instead.
                        setStates(mState, mCountry_code, new OnChangeState() {
                            @Override
                            public void onSuccess() {
                                getCity(address);
                            }
                        });
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else {
                    // With no address, the country falls back to the user's and the states reload.
                    // Street, suburb, postcode, city, state and city id are all cleared, so
                    // validation demands new choices.
                    mCountry_code = MainApplication.getLoginUser().getCountry_code();
                    setStates(mState, mCountry_code, null);
                    ed_street_number.setText("");
                    ed_street_name.setText("");
                    ed_suburb.setText("");
                    ed_post_code.setText("");
                    autoCompView.setText("");
                    city = "";
                    mState = "";
                    city_id = 0;
                }
                setLatLon(lat, lon);
                addMarker(mGoogleMap, lat, lon);
            }
        });
            }
        }).start();
    }

    /**
     * Asks the server for the city matching the geocoded address. The id and name are written on
     * the worker thread, but tv_city shows the name only when the id is non-zero and a state is
     * set; validateForm then refreshes the errors. An absent city clears all three, and a null or
     * unauthorised response changes nothing.
     */
    private void getCity(Address address) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CustomerCityResponse cityResponse = RequestWrapper.getCity(address);
                    if (cityResponse != null && cityResponse.getAuthrezed()) {
                        if (cityResponse.getCities() != null) {
                            city_id = cityResponse.getCities().getCity_id();
                            city = cityResponse.getCities().getCity_name();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (city_id != 0 && mState != null && !mState.trim().equalsIgnoreCase("")) {
                                            tv_city.setText(city);
                                        } else {
                                            tv_city.setText("");
                                        }
                                        validateForm();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        city = "";
                                        city_id = 0;
                                        tv_city.setText("");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Loads the states for country_code on a worker thread and installs them in the spinner on the
     * UI thread. The spinner preselects `state`, and the selection listener either runs
     * mOnChangeState or clears the city. Errors are recorded, and the spinner is left as it was.
     */
    public void setStates(final String state, String country_code, OnChangeState mOnChangeState) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        CustomerStatesResponse customerStatesResponse = RequestWrapper.getCountryStates(country_code, "");
                        if (customerStatesResponse != null) {
                            List<String> stringList = customerStatesResponse.getStates();
                            // The array has one slot more than the list, and its last slot stays
                            // null. getCount hides that slot: for example, 8 states give 9 slots
                            // and the spinner reports 8.
                            final String[] mStatesList = new String[stringList.size() + 1];
                            for (int i = 0; i < stringList.size(); i++) {
                                mStatesList[i] = stringList.get(i);
                            }
                            ArrayAdapter<String> mArrayAdapter = new ArrayAdapter<String>(CreateCustomerActivity.this, R.layout.spr_item, R.id.tv_item, mStatesList) {
                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    View v = super.getView(position, convertView, parent);
                                    if (position == getCount()) {
                                        ((TextView) v.findViewById(R.id.tv_item)).setText("");
                                        ((TextView) v.findViewById(R.id.tv_item)).setHint(getItem(getCount())); // Hint to be displayed
                                    } else {
                                        // While a row is being drawn, the row whose text equals
                                        // `state` exactly is selected.
                                        if (mStatesList[position].equals(state)) {
                                            sprStates.setSelection(position);
                                        }
                                    }
                                    return v;
                                }

                                @Override
                                public int getCount() {
                                    return super.getCount() - 1;
                                }
                            };

                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            sprStates.setAdapter(mArrayAdapter);
                                            // getIndex falls back to position 0 when the state is
                                            // null or not in the list, so the first state is then
                                            // selected.
                                            sprStates.setSelection(getIndex(sprStates, state));
                                            sprStates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                @Override
                                                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                                                    // For example, if mState is "Victoria" and
                                                    // "Victoria" is selected, the callback runs.
                                                    // Selecting "Queensland" clears the city, and the
                                                    // user must pick one again. A previous null state
                                                    // counts as unchanged, so the first selection runs
                                                    // the callback.
                                                    String oldState = mState;
                                                    mState = adapterView.getItemAtPosition(position).toString();
                                                    if (oldState == null || oldState.equalsIgnoreCase(mState)) {
                                                        if (mOnChangeState != null) {
                                                            mOnChangeState.onSuccess();
                                                        }
                                                    } else {
                                                        city = "";
                                                        city_id = 0;
                                                        tv_city.setText("");
                                                    }
                                                }

                                                @Override
                                                public void onNothingSelected(AdapterView<?> adapterView) {
                                                }
                                            });
                                        } catch (Exception e2) {
                                            FirebaseCrashlytics.getInstance().recordException(e2);
                                            e2.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    } catch (Exception e1) {
                        FirebaseCrashlytics.getInstance().recordException(e1);
                        e1.printStackTrace();
                    }
                }
            }).start();

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

    /**
     * Linear scan with a case-insensitive match that returns the first hit. Not found or a null
     * string gives 0.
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

    /**
     * Create path. The overlay is shown from the calling thread, then a worker sets mCountry_code
     * to the user's country, loads the states and fetches the field definitions. Only
     * allAttributes is filled, because there are no stored values to merge from allAttributesTemp.
     */
    private void getCustomFieldData() {
        allAttributes.clear();
        allAttributesTemp.clear();
        showEditProgress();
        if (MainApplication.isConnected) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mCountry_code = MainApplication.getLoginUser().getCountry_code();
                        setStates(mState, mCountry_code, null);
                        CustomerCustomAttributesResponse response1 = RequestWrapper.getCompanyCustomerCustomField();
                        if (response1 != null) {
                            if (response1.getType() != null) {
                                switch (response1.getType()) {
                                    case success:
                                        if (response1.getResult() != null) {
                                            if (!response1.getResult().isEmpty()) {
                                                allAttributes.addAll(response1.getResult());
                                                // The adapter is created and set on the UI thread.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        customerCustomAttributeAdapter = new CustomerCustomAttributeAdapter(CreateCustomerActivity.this, allAttributes);
                                                        rvCustomField.setAdapter(customerCustomAttributeAdapter);
                                                    }
                                                });
                                            }
                                        }
                                        break;
                                }
                                // The progress overlay is dismissed whatever the response type.
                                dismissEditProgress();
                            } else {
                                dismissEditProgress();
                            }
                        } else {
                            dismissEditProgress();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Serialises the custom fields into an array of objects with attribute_id and value_id. Hidden
     * attributes and textView types add no entry; set and multiselect send an array of the
     * selected value ids, and only when something is selected. Other types send the current
     * default value, even when it is empty. A JSONException stops the loop and returns what was
     * built so far.
     */
    private JSONArray getSelectedAttribute() {
        // Masking the clock keeps its low 28 bits, so the cast to int is non-negative. The value
        // then increases by one per attribute to give each local ServiceAttributeValue an id.
        int id = (int) (System.currentTimeMillis() & 0xfffffff);
        ArrayList<ServiceAttribute> attributes = new ArrayList<>();
        JSONObject params;
        JSONArray jsonArr = new JSONArray();
        try {
            if (allAttributes != null && allAttributes.size() > 0) {
                for (ContractorAttribute jobAttribute : allAttributes) {
                    params = new JSONObject();
                    ServiceAttribute mServiceAttribute = new ServiceAttribute();
                    ServiceAttributeValue serviceAttributeValue = new ServiceAttributeValue();
                    serviceAttributeValue.setService_attribute(mServiceAttribute);
                    serviceAttributeValue.setId(Math.abs(id++));
                    mServiceAttribute.setViewTypeContractor(jobAttribute.getContractor_attribute_type());
                    mServiceAttribute.setAttributeID(jobAttribute.getAttribute_id());
                    mServiceAttribute.setId(jobAttribute.getAttribute_id() + "");
                    mServiceAttribute.setServiceAttrubuteName(jobAttribute.getContractor_attribute_name());
                    mServiceAttribute.setServiceAttributeVariableName(jobAttribute.getContractor_attribute_variable_name());
                    mServiceAttribute.setIs_hidden(jobAttribute.is_hidden());
                    // A hidden list attribute carries all its list values; a hidden single value
                    // carries its default value. Neither goes into the returned array.
                    if (jobAttribute.is_hidden()) {
                        ArrayList<ServiceAttributeValue> mArrayList = new ArrayList<>();
                        if (jobAttribute.getContractor_is_list() && jobAttribute.getContractorAttributeListValue() != null) {
                            for (ContractorAttributeListValue mServiceAttributeValue : jobAttribute.getContractorAttributeListValue()) {
                                ServiceAttributeValue mValue1 = new ServiceAttributeValue();
                                mValue1.setValue(mServiceAttributeValue.getAttribute_value());
                                mValue1.setService_attribute(mServiceAttribute);
                                mValue1.setId(mServiceAttributeValue.getAttribute_id());
                                mArrayList.add(mValue1);
                            }
                        } else {
                            serviceAttributeValue.setValue(jobAttribute.getContractor_attribute_default_value());
                            mArrayList.add(serviceAttributeValue);
                        }
                        mServiceAttribute.setServiceAttributeValues(mArrayList);
                        attributes.add(mServiceAttribute);
                    } else {
                        switch (jobAttribute.getContractor_attribute_type()) {
                            case textView:
                                break;
                            case set:
                            case multiselect:
                                mServiceAttribute.setServiceAttributeVariableName(jobAttribute.getContractor_attribute_variable_name());
                                Collection<ContractorAttributeListValue> mList = jobAttribute.getContractorAttributeSelectedListValue();
                                JSONArray jsonArray = new JSONArray();
                                if (mList != null) {
                                    for (ContractorAttributeListValue contractorAttributeListValue : mList) {
                                        try {
                                            jsonArray.put(contractorAttributeListValue.getAttribute_value_id());
                                        } catch (Exception e) {
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // For example, attribute 12 with values 4 and 7 selected adds
                                // {"attribute_id":12,"value_id":[4,7]}; with nothing selected the
                                // attribute is left out.
                                if (jsonArray.length() > 0) {
                                    serviceAttributeValue.setValue(jsonArray.toString());
                                    params.put("attribute_id", mServiceAttribute.getAttributeID());
                                    params.put("value_id", jsonArray);
                                    jsonArr.put(params);
                                    Log.i("CreateCustomerActivity", "jsonArr" + jsonArray.toString());
                                }
                                break;
                            case Enum:
                            case dropdown:
                                mServiceAttribute.setServiceAttributeVariableName(jobAttribute.getContractor_attribute_variable_name());
                                // One entry is put for each selected value. With no selection, the
                                // attribute sends nothing and gets an empty value id.
                                if (jobAttribute.getContractorAttributeSelectedListValue() != null && !jobAttribute.getContractorAttributeSelectedListValue().isEmpty()) {
                                    for (ContractorAttributeListValue valuess : jobAttribute.getContractorAttributeSelectedListValue()) {
                                        serviceAttributeValue.setValue(valuess.getAttribute_value());
                                        serviceAttributeValue.setAttributeValueID("" + valuess.getAttribute_value_id());
                                        params.put("attribute_id", mServiceAttribute.getAttributeID());
                                        params.put("value_id", valuess.getAttribute_value_id());
                                        jsonArr.put(params);
                                    }
                                } else {
                                    serviceAttributeValue.setAttributeValueID("");
                                }
                                break;
                            // Text, long text, date, time, checkbox and the default case all send
                            // the attribute's default value, which
                            // copyEditedValuesToContractorAttribute fills from the customer when
                            // editing.
                            case text_input:
                                mServiceAttribute.setServiceAttributeVariableName(jobAttribute.getContractor_attribute_variable_name());
                                serviceAttributeValue.setValue(jobAttribute.getContractor_attribute_default_value());
                                params.put("attribute_id", mServiceAttribute.getAttributeID());
                                params.put("value_id", jobAttribute.getContractor_attribute_default_value());
                                jsonArr.put(params);
                                break;
                            case long_text:
                                mServiceAttribute.setServiceAttributeVariableName(jobAttribute.getContractor_attribute_variable_name());
                                mServiceAttribute.setServiceAttributeVariableName(jobAttribute.getContractor_attribute_variable_name());
                                serviceAttributeValue.setValue(jobAttribute.getContractor_attribute_default_value());
                                params.put("attribute_id", mServiceAttribute.getAttributeID());
                                params.put("value_id", jobAttribute.getContractor_attribute_default_value());
                                jsonArr.put(params);
                                break;
                            case date:
                                mServiceAttribute.setServiceAttributeVariableName(jobAttribute.getContractor_attribute_variable_name());
                                serviceAttributeValue.setValue(jobAttribute.getContractor_attribute_default_value());
                                params.put("attribute_id", mServiceAttribute.getAttributeID());
                                params.put("value_id", jobAttribute.getContractor_attribute_default_value());
                                jsonArr.put(params);
                                break;
                            case time:
                                mServiceAttribute.setServiceAttributeVariableName(jobAttribute.getContractor_attribute_variable_name());
                                serviceAttributeValue.setValue(jobAttribute.getContractor_attribute_default_value());
                                params.put("attribute_id", mServiceAttribute.getAttributeID());
                                params.put("value_id", jobAttribute.getContractor_attribute_default_value());
                                jsonArr.put(params);
                                break;
                            case checkbox:
                                mServiceAttribute.setServiceAttributeVariableName(jobAttribute.getContractor_attribute_variable_name());
                                serviceAttributeValue.setValue(jobAttribute.getContractor_attribute_default_value());
                                params.put("attribute_id", mServiceAttribute.getAttributeID());
                                params.put("value_id", jobAttribute.getContractor_attribute_default_value());
                                jsonArr.put(params);
                                break;
                            default:
                                mServiceAttribute.setServiceAttributeVariableName(jobAttribute.getContractor_attribute_variable_name());
                                serviceAttributeValue.setValue(jobAttribute.getContractor_attribute_default_value());
                                params.put("attribute_id", mServiceAttribute.getAttributeID());
                                params.put("value_id", jobAttribute.getContractor_attribute_default_value());
                                jsonArr.put(params);
                                break;
                        }
                        ArrayList<ServiceAttributeValue> mArrayList = new ArrayList<>();
                        mArrayList.add(serviceAttributeValue);
                        mServiceAttribute.setServiceAttributeValues(mArrayList);
                        attributes.add(mServiceAttribute);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArr;
    }

    /**
     * Rebuilds allAttributes in sorted order from the template copy. Each definition is matched to
     * the customer's stored field by attribute id, deleted definitions and list values are pruned,
     * the stored values are copied in, and the loaded state is saved as the original copies.
     */
    private void setCustomFieldValues(Collection<CustomerCustomField> mCustomerCustomField) {
        allAttributes.clear();
        if (mCustomerCustomField != null) {
            if (allAttributesTemp != null) {
                if (!allAttributesTemp.isEmpty()) {
                    // The list is copied before sorting, but the ContractorAttribute objects are
                    // the same ones held in allAttributesTemp, so the pruning and selection
                    // changes below are made on those shared objects.
                    ArrayList<ContractorAttribute> sortedAttributes = new ArrayList<>(allAttributesTemp);
                    sortedAttributes = ContractorAttribute.sortedAttributes(sortedAttributes);
                    for (ContractorAttribute mAttribute : sortedAttributes) {
                        CustomerCustomField contractorAttribute = null;
                        // The first stored field with the same attribute id is used; null means
                        // the customer has no value for this attribute.
                        for (CustomerCustomField mContractorAttribute : mCustomerCustomField) {
                            if (mContractorAttribute.getAttribute_id() == mAttribute.getAttribute_id()) {
                                contractorAttribute = mContractorAttribute;
                                break;
                            }
                        }
                        // deleted attributes are kept only when the customer has a value for them
                        if (mAttribute.is_deleted()) {
                            // A deleted attribute with a stored value keeps its live list values
                            // plus only the deleted ones the customer chose. For example, A live,
                            // B deleted and chosen, C deleted and not chosen leave A and B.
                            if (contractorAttribute != null) {
                                if (mAttribute.getContractorAttributeListValue() != null && !mAttribute.getContractorAttributeListValue().isEmpty()) {
                                    ArrayList<ContractorAttributeListValue> values = new ArrayList<>();
                                    for (ContractorAttributeListValue mContractorAttributeListValue : mAttribute.getContractorAttributeListValue()) {
                                        if (mContractorAttributeListValue.is_deleted()) {
                                            if (contractorAttribute.getCustomerCustomFieldValues() != null && !contractorAttribute.getCustomerCustomFieldValues().isEmpty()) {
                                                for (CustomerCustomFieldValues mValues : contractorAttribute.getCustomerCustomFieldValues()) {
                                                    if (Utils.ParseInteger(mValues.getAttributeValueID()) == mContractorAttributeListValue.getAttribute_value_id()) {
                                                        values.add(mContractorAttributeListValue);
                                                        break;
                                                    }
                                                }
                                            }
                                        } else {
                                            values.add(mContractorAttributeListValue);
                                        }
                                    }
                                    mAttribute.setContractorAttributeListValue(values);
                                }
                            } else {
                                // A deleted attribute without a stored value is dropped from
                                // allAttributes entirely.
                                continue;
                            }
                        } else {
                            // Live attributes are pruned the same way. When the customer has no
                            // stored field, every deleted list value is dropped.
                            if (mAttribute.getContractorAttributeListValue() != null && !mAttribute.getContractorAttributeListValue().isEmpty()) {
                                ArrayList<ContractorAttributeListValue> values = new ArrayList<>();
                                for (ContractorAttributeListValue mContractorAttributeListValue : mAttribute.getContractorAttributeListValue()) {
                                    if (mContractorAttributeListValue.is_deleted()) {
                                        if (contractorAttribute != null && contractorAttribute.getCustomerCustomFieldValues() != null
                                                && !contractorAttribute.getCustomerCustomFieldValues().isEmpty()) {
                                            for (CustomerCustomFieldValues mValues : contractorAttribute.getCustomerCustomFieldValues()) {
                                                try {
                                                    if (Utils.ParseInteger(mValues.getAttributeValueID()) == mContractorAttributeListValue.getAttribute_value_id()) {
                                                        values.add(mContractorAttributeListValue);
                                                        break;
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    } else {
                                        values.add(mContractorAttributeListValue);
                                    }
                                }
                                mAttribute.setContractorAttributeListValue(values);
                            }
                        }

                        // Stored values are copied only when the customer has a field for this
                        // attribute; otherwise the definition's own default stays.
                        if (contractorAttribute != null) {
                            copyEditedValuesToContractorAttribute(mAttribute, contractorAttribute);
                        }
                        // Saves the value and selection as loaded into the original copies before
                        // the attribute is added.
                        mAttribute.setContractor_attribute_default_value_Original(mAttribute.getContractor_attribute_default_value());
                        mAttribute.getContractorAttributeSelectedListValueOriginal().clear();
                        mAttribute.getContractorAttributeSelectedListValueOriginal().addAll(mAttribute.getContractorAttributeSelectedListValue());
                        allAttributes.add(mAttribute);
                    }
                }
            }
        }
    }

    /**
     * Moves a customer's stored values into the attribute, chosen by its type. Set and multiselect
     * select each list value whose id matches a stored value with non-empty text; enum and
     * dropdown select by id match alone. Text-like types take the value of the last stored entry.
     */
    private void copyEditedValuesToContractorAttribute(ContractorAttribute mAttribute, CustomerCustomField mCustomerCustomField) {
        switch (mAttribute.getContractor_attribute_type()) {
            case textView:
                break;
            case set:
            case multiselect:
                try {
                    if (mAttribute.getContractorAttributeListValue() != null &&
                            !mAttribute.getContractorAttributeListValue().isEmpty()) {
                        for (ContractorAttributeListValue values : mAttribute.getContractorAttributeListValue()) {
                            if (mCustomerCustomField.getCustomerCustomFieldValues() != null &&
                                    !mCustomerCustomField.getCustomerCustomFieldValues().isEmpty()) {
                                boolean isFoundValue = false;
                                for (CustomerCustomFieldValues mValues : mCustomerCustomField.getCustomerCustomFieldValues()) {
                                    if (mValues.getValue() != null &&
                                            !mValues.getValue().isEmpty() &&
                                            mValues.getAttributeValueID().equalsIgnoreCase(String.valueOf(values.getAttribute_value_id()))) {
                                        isFoundValue = true;
                                        break;
                                    }
                                }
                                if (isFoundValue) {
                                    mAttribute.getContractorAttributeSelectedListValue().add(values);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }


                break;
            case Enum:
            case dropdown:
                if (mAttribute.getContractorAttributeListValue() != null &&
                        !mAttribute.getContractorAttributeListValue().isEmpty()) {
                    for (ContractorAttributeListValue values : mAttribute.getContractorAttributeListValue()) {
                        if (mCustomerCustomField.getCustomerCustomFieldValues() != null &&
                                !mCustomerCustomField.getCustomerCustomFieldValues().isEmpty()) {
                            for (CustomerCustomFieldValues mValues : mCustomerCustomField.getCustomerCustomFieldValues()) {
                                try {
                                    // Here the stored id is parsed with Utils.ParseInteger and
                                    // compared as a number. Every match is added, so several
                                    // stored entries can select several values.
                                    if (values.getAttribute_value_id() == Utils.ParseInteger(mValues.getAttributeValueID())) {
                                        mAttribute.getContractorAttributeSelectedListValue().add(values);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                break;
            case text_input:
                if (mCustomerCustomField.getCustomerCustomFieldValues() != null &&
                        !mCustomerCustomField.getCustomerCustomFieldValues().isEmpty()) {
                    // Each entry overwrites the previous one, so with stored values "a" then "b"
                    // the attribute ends up with "b".
                    for (CustomerCustomFieldValues mValues : mCustomerCustomField.getCustomerCustomFieldValues()) {
                        mAttribute.setContractor_attribute_default_value(mValues.getValue());
                    }
                }
                break;
            case long_text:
                if (mCustomerCustomField.getCustomerCustomFieldValues() != null &&
                        !mCustomerCustomField.getCustomerCustomFieldValues().isEmpty()) {
                    for (CustomerCustomFieldValues mValues : mCustomerCustomField.getCustomerCustomFieldValues()) {
                        mAttribute.setContractor_attribute_default_value(mValues.getValue());
                    }
                }
                break;
            case date:
                if (mCustomerCustomField.getCustomerCustomFieldValues() != null &&
                        !mCustomerCustomField.getCustomerCustomFieldValues().isEmpty()) {
                    for (CustomerCustomFieldValues mValues : mCustomerCustomField.getCustomerCustomFieldValues()) {
                        String value = "" + mValues.getValue();
                        // A blank value or the literal word "date" is replaced by today's date
                        // formatted with Utils.sdfDayDate.
                        if (value.trim().equalsIgnoreCase("") || value.trim().equalsIgnoreCase("date")) {
                            value = Utils.sdfDayDate.format(new Date());
                        }
                        mAttribute.setContractor_attribute_default_value(value);
                    }
                }
                break;
            case time:
                if (mCustomerCustomField.getCustomerCustomFieldValues() != null &&
                        !mCustomerCustomField.getCustomerCustomFieldValues().isEmpty()) {
                    for (CustomerCustomFieldValues mValues : mCustomerCustomField.getCustomerCustomFieldValues()) {
                        String value = "" + mValues.getValue();
                        // A blank value or the literal word "time" is replaced by the current
                        // moment formatted with Utils.sdfDayDate.
                        if (value.trim().equalsIgnoreCase("") || value.trim().equalsIgnoreCase("time")) {
                            value = Utils.sdfDayDate.format(new Date());
                        }
                        mAttribute.setContractor_attribute_default_value(value);
                    }
                }
                break;
            case checkbox:
                if (mCustomerCustomField.getCustomerCustomFieldValues() != null &&
                        !mCustomerCustomField.getCustomerCustomFieldValues().isEmpty()) {
                    for (CustomerCustomFieldValues mValues : mCustomerCustomField.getCustomerCustomFieldValues()) {
                        mAttribute.setContractor_attribute_default_value(mValues.getValue());
                    }
                }
                break;
            default:
                if (mCustomerCustomField.getCustomerCustomFieldValues() != null &&
                        !mCustomerCustomField.getCustomerCustomFieldValues().isEmpty()) {
                    for (CustomerCustomFieldValues mValues : mCustomerCustomField.getCustomerCustomFieldValues()) {
                        mAttribute.setContractor_attribute_default_value(mValues.getValue());
                    }
                }
                break;
        }
    }

    /**
     * Sets up the map as a preview with pan and zoom gestures off. Tapping it opens the map picker
     * at the current coordinates, and the marker is drawn at lat and lon, which may already hold a
     * loaded customer's position.
     */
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
            mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    Intent mIntent = new Intent(CreateCustomerActivity.this, SearchAddressOnMapActivity.class);
                    mIntent.putExtra("latitude", lat);
                    mIntent.putExtra("longitude", lon);
                    mIntent.putExtra("isFromSearch", true);
                    mIntent.putExtra("place_type", "fieldworker_create_customer");
                    startActivityForResult(mIntent, REQUEST_PICK_ADDRESS_BY_MAP);
                }
            });
            addMarker(mGoogleMap, lat, lon);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The MapView does not follow the activity lifecycle by itself, so resume, pause and destroy
     * are forwarded to it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (mMapView != null) {
            mMapView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a picker result with code 55 is accepted. Missing extras default the coordinates to
        // 0, and setAddress then geocodes the point and refills the form.
        if (requestCode == REQUEST_PICK_ADDRESS_BY_MAP && resultCode == 55) {
            if (data != null) {
                lat = data.getDoubleExtra("latitude", 0);
                lon = data.getDoubleExtra("longitude", 0);
                setAddress(lat, lon);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posted to the UI thread so geocoding threads can call it. The camera centres on the point at
     * zoom 15, every marker recorded in map is removed, and one new marker is added and recorded.
     * Before onMapReady the map is null, and the exception is caught with nothing drawn.
     */
    private void addMarker(GoogleMap googleMap, final double latitude, final double longitude) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude));
                    CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);
                    googleMap.moveCamera(center);
                    googleMap.animateCamera(zoom);

                    LatLng pos = new LatLng(latitude, longitude);
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.title("");
                    markerOptions.position(pos);
                    // The marker icon is a bitmap that Utils.getMarkerBitmapFromView draws in the
                    // app's primary colour.
                    markerOptions.icon(BitmapDescriptorFactory
                            .fromBitmap(Utils.getMarkerBitmapFromView(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary))));

                    try {
                        if (map != null && !map.isEmpty()) {
                            for (Map.Entry<LatLng, Marker> entry : map.entrySet()) {
                                Marker marker = map.get(entry.getKey());
                                if (marker != null) {
                                    marker.remove();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Marker mMarker = googleMap.addMarker(markerOptions);
                    map.put(pos, mMarker);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Writes the coordinates on the UI thread. setText does not fire the fields' focus listeners,
     * so updating them here does not start another geocode.
     */
    private void setLatLon(double mLat, double mLon) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    lat = mLat;
                    lon = mLon;
                    ed_lat.setText(lat + "");
                    ed_lon.setText(lon + "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Callback for setStates. onSuccess runs when the spinner settles on the same state as the
     * previous mState, or when there was none; setAddress uses it to chain the city lookup.
     */
    public interface OnChangeState {
        void onSuccess();
    }
}
