/*
 * Edits a customer's personal profile, or adds or edits one of their business profiles, with the
 * mode picked from intent extras in onCreate. An autocomplete pick, a map pick and typed
 * latitude/longitude all lead into setAddress. It geocodes on a worker thread, fills the address
 * fields, reloads the state spinner through setStates and looks up a server city id. Profile
 * loads, saves and deletes run on plain threads and return to the UI thread through runOnUiThread.
 * They share mutable fields with the UI: lat, lon, mState, city, city_id, personalProfile and
 * customerPaymentMethods. Validation must pass before a save starts, and isAddEditDelete blocks
 * leaving the screen while a request is in flight.
 */
package au.jallemex.customer.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.customer.CustomerAddBillingInfoDataResponse;
import au.jallemex.app.api.respone.customer.CustomerPaymentMethod;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.dialog.newbooking.SelectCityDialog;
import au.jallemex.app.fragment.WorkAroundMapView;
import au.jallemex.app.interfaces.OnResultsList;
import au.jallemex.customer.activity.paymentgatewaysmethods.AddPaymentMethodAuthorizeNetActivity;
import au.jallemex.customer.activity.paymentgatewaysmethods.AddPaymentMethodEWayActivity;
import au.jallemex.customer.activity.paymentgatewaysmethods.AddPaymentMethodStripeActivity;
import au.jallemex.customer.activity.paymentgatewaysmethods.AddPaymentMethodWePayActivity;
import au.jallemex.customer.activity.paymentgatewaysmethods.AddPaymentMethodWebViewActivity;
import au.jallemex.customer.adapter.DefaultPaymentAdapter;
import au.jallemex.customer.adapter.GooglePlaceAutoCompleteAdapter;
import au.jallemex.customer.db.PlaceAutocomplete;
import au.jallemex.customer.interfaces.IAutoCompletePlaceClickedListener;
import au.jallemex.customer.interfaces.OnSelectCity;
import au.jallemex.customer.interfaces.SetDefaultPayment;
import au.jallemex.customer.response.CustomerCityResponse;
import au.jallemex.customer.response.CustomerPersonalBusinessProfileResponse;
import au.jallemex.customer.response.CustomerSearchCitiesResponse;
import au.jallemex.customer.response.CustomerStatesResponse;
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
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;

import dk.waxing.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

/**
 * Each interface is a callback another component drives. SetDefaultPayment is called by
 * DefaultPaymentAdapter when a card is made default. OnItemClickListener handles taps on
 * autocomplete rows. IAutoCompletePlaceClickedListener supplies onPlaceClick. OnMapReadyCallback
 * receives the embedded map after getMapAsync.
 */
public class CustomerPersonalBusinessProfileActivity extends CustomerBaseActivity
        implements SetDefaultPayment, AdapterView.OnItemClickListener, IAutoCompletePlaceClickedListener, OnMapReadyCallback {
    /**
     * Read from the "access_code" preference, with an empty default. Only the personal-profile
     * request takes it; the business-profile request is sent without it.
     */
    String accessToken;
    private AutoCompleteTextView autoCompView;
    Button btn_commercial;
    Button btn_residential;
    Button btn_try_again;
    String city;
    /**
     * Server id of the chosen city. Both validators treat 0 as "no city", and setAddress,
     * onPlaceClick and the state listener reset it to 0 whenever the city becomes uncertain.
     */
    int city_id;
    String country_name;
    int customer_id;
    DefaultPaymentAdapter defaultPaymentAdapter;
    EditText ed_company_name;
    EditText ed_email;
    EditText ed_lat;
    EditText ed_lon;
    EditText ed_post_code;
    EditText ed_street_name;
    EditText ed_street_number;
    EditText ed_suburb;
    EditText ed_unit_no;
    /**
     * Read from preferences, with 0 as the default. It picks which add-payment activity opens: 0
     * shows an error dialog, and 3, 5, 6 and 8 have their own activities. Values 7 and 10 hide the
     * default-payment section, and mDefaultPaymentActive compares it with each card's payment type
     * id.
     */
    int gateway_payment_id;
    ImageView img_error_icon;
    /**
     * Current latitude, kept with lon. It is written by setLatLon and by a map-pick result, sent
     * with every save, handed to the map picker and read by onMapReady to place the marker.
     */
    private double lat;
    ViewGroup ll_default_payment;
    ViewGroup ll_error;
    private double lon;
    String mCountry_code;
    private GoogleMap mGoogleMap;
    WorkAroundMapView mMapView;
    /**
     * State name shown in the spinner and sent with saves. It comes from geocoding, from the
     * loaded profile or from the spinner's selection. Both validators reject it when it is null or
     * blank, and the city dialog will not open without it.
     */
    String mState;
    Toolbar myToolbar;
    ProgressBar pb_delete;
    ProgressBar pb_loading_payment;
    ProgressBar pb_save;
    /**
     * Last profile loaded from the server; a business profile in edit mode, the personal one
     * otherwise. It stays null until a load succeeds. onSetDefaultPayment and
     * mDefaultPaymentActive read its default payment id.
     */
    CustomerPersonalBusinessProfileResponse.PersonalProfile personalProfile;
    PlacesClient placesClient;
    SharedPreferences preferences;
    private String publicApiKey;
    RelativeLayout rl_add_payments;
    ViewGroup rl_city;
    RelativeLayout rl_company_name;
    RelativeLayout rl_profile_type;
    RelativeLayout rl_progress_bar;
    ViewGroup rl_state;
    RecyclerView rv_payments_method;
    Spinner sp_profile_type;
    Spinner sprStates;
    ScrollView sv_customer_edit_pp_profile;
    TextView ta_back;
    IconTextView ta_search;
    TextInputLayout til_company_name;
    TextInputLayout tin_address;
    TextInputLayout tin_email;
    TextInputLayout tin_postcode;
    TextInputLayout tin_street_name;
    TextInputLayout tin_street_number;
    AutocompleteSessionToken token;
    TextView tvBack;
    TextView tv_city;
    TextView tv_city_error;
    TextView tv_delete_profile;
    TextView tv_error_description;
    TextView tv_error_msg;
    TextView tv_industry_error;
    TextView tv_pick_by_map;
    TextView tv_save;
    TextView tv_state_error;
    /**
     * Labels for the profile-type spinner; index 0 is the personal label and index 1 the business
     * label, matching the positions passed to changeProfileType.
     */
    String[] type;
    /**
     * Set to true just before a save or delete thread starts and back to false when that thread
     * ends; onBackPressed refuses to finish while it is true.
     */
    boolean isAddEditDelete = false;

    /**
     * Cards shown in the payment list and passed by reference to DefaultPaymentAdapter. Loads skip
     * cards marked deleted. A card returned from an add-payment activity is appended as it comes.
     */
    ArrayList<CustomerPaymentMethod> customerPaymentMethods = new ArrayList<>();
    /**
     * Request codes for the two activities started for a result; onActivityResult tells their
     * replies apart by these values.
     */
    public int REQUEST_ADD_PAYMENT_METHOD = 444, REQUEST_PICK_ADDRESS_BY_MAP = 555;

    /**
     * Mode flags from the intent extras. Add and edit mean a business profile; with neither set
     * the screen edits the personal profile. changeToPersonal clears the add flag.
     */
    boolean isAddBusinessProfile = false, isEditBusinessProfile = false;
    /**
     * Id of the business profile being edited or deleted. It stays -1 when the intent has no
     * extras.
     */
    int business_profile_id = -1;
    /**
     * Latest predictions from the autocomplete adapter, replaced on each callback. onItemClick
     * looks up the tapped row in it by position, so it must match what the drop-down shows.
     */
    public ArrayList<PlaceAutocomplete> resultList = new ArrayList<>();

    /**
     * Binds all views, reads the stored customer settings and intent extras, then starts the load
     * that fits the mode before wiring the listeners. The listeners can fire only after onCreate
     * returns, so they see the settings and mode already set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_personal_profile);

        CustomerUtils.setHardwareAcceleratedON(getWindow());


        myToolbar = findViewById(R.id.my_toolbar);
        tvBack = findViewById(R.id.tv_back);
        ta_back = findViewById(R.id.ta_back);
        ta_search = findViewById(R.id.ta_search);
        tv_save = findViewById(R.id.tv_save);
        rl_progress_bar = findViewById(R.id.rl_progress_bar);
        sp_profile_type = findViewById(R.id.sp_profile_type);
        ed_email = findViewById(R.id.ed_email);
        ed_post_code = findViewById(R.id.ed_post_code);
        ed_suburb = findViewById(R.id.ed_suburb);
        ed_street_name = findViewById(R.id.ed_street_name);
        ed_street_number = findViewById(R.id.ed_street_number);
        ed_unit_no = findViewById(R.id.ed_unit_no);
        ed_company_name = findViewById(R.id.ed_company_name);
        rv_payments_method = findViewById(R.id.rv_payments_method);
        rl_add_payments = findViewById(R.id.rl_add_payments);
        tin_email = findViewById(R.id.tin_email);
        tin_postcode = findViewById(R.id.tin_postcode);
        tin_address = findViewById(R.id.tin_address);
        tin_street_name = findViewById(R.id.tin_street_name);
        tin_street_number = findViewById(R.id.tin_street_number);
        til_company_name = findViewById(R.id.til_company_name);
        btn_commercial = findViewById(R.id.btn_commercial);
        btn_residential = findViewById(R.id.btn_residential);
        rl_company_name = findViewById(R.id.rl_company_name);
        tv_industry_error = findViewById(R.id.tv_industry_error);
        ta_search.setVisibility(View.GONE);
        tv_delete_profile = findViewById(R.id.tv_delete_profile);
        sv_customer_edit_pp_profile = findViewById(R.id.sv_customer_edit_pp_profile);
        sp_profile_type.setEnabled(false);
        rl_profile_type = findViewById(R.id.rl_profile_type);
        ll_default_payment = findViewById(R.id.ll_default_payment);
        ll_error = findViewById(R.id.ll_error);
        tv_error_msg = findViewById(R.id.tv_error_msg);
        img_error_icon = findViewById(R.id.img_error_icon);
        tv_error_description = findViewById(R.id.tv_error_description);
        btn_try_again = findViewById(R.id.btn_try_again);
        pb_save = findViewById(R.id.pb_save);
        pb_delete = findViewById(R.id.pb_delete);
        pb_loading_payment = findViewById(R.id.pb_loading_payment);
        sprStates = findViewById(R.id.spr_states);
        rl_state = findViewById(R.id.rl_state);
        tv_city_error = findViewById(R.id.tv_city_error);
        tv_state_error = findViewById(R.id.tv_state_error);
        tv_city = findViewById(R.id.tv_city);
        rl_city = findViewById(R.id.rl_city);
        mMapView = findViewById(R.id.mapView);
        tv_pick_by_map = findViewById(R.id.tv_pick_by_map);
        ed_lat = findViewById(R.id.ed_lat);
        ed_lon = findViewById(R.id.ed_lon);

        setSupportActionBar(myToolbar);
        // Settings come from the "CUSTOMER_SETTING" file. Missing keys give customer_id -1,
        // gateway_payment_id 0 and empty strings for the key and token.
        preferences = getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        customer_id = preferences.getInt("customer_id", -1);
        publicApiKey = preferences.getString("publicAPIKey", "");
        gateway_payment_id = preferences.getInt("gateway_payment_id", 0);
        accessToken = preferences.getString("access_code", "");

        // Without extras both mode flags stay false and business_profile_id stays -1, so the
        // screen opens in personal mode.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            isAddBusinessProfile = bundle.getBoolean("isAddBusinessProfile");
            isEditBusinessProfile = bundle.getBoolean("isEditBusinessProfile");
            business_profile_id = bundle.getInt("business_profile_id");
        }
        type = new String[]{getString(R.string.personal_profile), getString(R.string.business_profile)};
        // For gateway ids 7 and 10 the whole default-payment block is hidden; every other id, 0
        // included, shows it.
        if (gateway_payment_id == 7 || gateway_payment_id == 10) {
            ll_default_payment.setVisibility(View.GONE);
        } else {
            ll_default_payment.setVisibility(View.VISIBLE);
        }

        // A failure while setting up the map is only logged, so the form still works without a
        // map. addMarker then fails quietly because mGoogleMap stays null.
        try {
            setMapView();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // Places may be initialized only once per process; the check lets this activity be opened
        // again without repeating it.
        if (!Places.isInitialized()) {
            Places.initialize(getApplicationContext(), MainApplication.getGoogleMapsAPIKey());
        }
        placesClient = Places.createClient(this);
        // One session token is shared by the autocomplete adapter and the fetchPlace call in
        // onPlaceClick, so predictions and the details fetch use the same session.
        token = AutocompleteSessionToken.newInstance();
        autoCompView = findViewById(R.id.autoCompleteTextView);
        // The adapter gets the country code from Constants and reports each new prediction list
        // through OnResultsList. That keeps resultList in step with the rows onItemClick indexes.
        autoCompView.setAdapter(
                new GooglePlaceAutoCompleteAdapter(this, R.id.item_autocomplete_text, R.layout.item_auto_complete,
                        placesClient, token, null, Constants.COUNTRY_NAME_CODE, new OnResultsList() {
                    @Override
                    public void onAddList(ArrayList<PlaceAutocomplete> addressList) {
                        // The list is replaced, not appended, so position i in resultList stays
                        // the i-th row of the current drop-down.
                        resultList.clear();
                        resultList.addAll(addressList);
                    }
                }));

        autoCompView.setOnItemClickListener(this);

        rv_payments_method.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        rv_payments_method.setNestedScrollingEnabled(false);


        // The back arrow is disabled before onBackPressed runs, and the view is then handed to
        // CustomerUtils.enableClick. onBackPressed may keep the screen open while a request is
        // running.
        ta_back.setOnClickListener(view -> {
            ta_back.setEnabled(false);
            CustomerUtils.enableClick(ta_back);
            onBackPressed();
        });

        // Adding a business profile has no profile to load yet, so only the customer's personal
        // cards are fetched. Editing loads the business profile by id. Personal mode loads the
        // personal profile. Both business modes disable the residential button, so the mode cannot
        // be switched.
        if (isAddBusinessProfile) {
            tvBack.setText(getResources().getString(R.string.business_profile));
            btn_residential.setEnabled(false);
            changeToBusiness();
            getPaymentMethodForAddBusiness();
        } else if (isEditBusinessProfile) {
            tvBack.setText(getResources().getString(R.string.business_profile));
            btn_residential.setEnabled(false);
            changeToBusiness();
            getBusinessProfile();
        } else {
            tvBack.setText(getResources().getString(R.string.personal_profile));
            getPersonalProfile();
            changeProfileType(0);
        }

        // When the latitude field loses focus and both fields hold at least 3 characters, the pair
        // is parsed and reverse-geocoded. For example "-33" and "151" pass, while "5" in either
        // field skips the lookup.
        ed_lat.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    if (ed_lat.getText().toString() != null && ed_lat.getText().toString().length() >= 3 && ed_lon.getText().toString() != null && ed_lon.getText().toString().length() >= 3) {
                        setAddress(CustomerUtils.ParseDouble(ed_lat.getText().toString()), CustomerUtils.ParseDouble(ed_lon.getText().toString()));
                    }
                }
            }
        });

        // Same check as the latitude listener, so leaving either coordinate field triggers one
        // lookup with both current values.
        ed_lon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    if (ed_lat.getText().toString() != null && ed_lat.getText().toString().length() >= 3 && ed_lon.getText().toString() != null && ed_lon.getText().toString().length() >= 3) {
                        setAddress(CustomerUtils.ParseDouble(ed_lat.getText().toString()), CustomerUtils.ParseDouble(ed_lon.getText().toString()));
                    }
                }
            }
        });

        // Closing the keyboard moves focus off a coordinate field onto the street-number field.
        // That triggers the focus-loss listeners above, so a typed coordinate is geocoded without
        // the user tapping elsewhere.
        KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {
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

        // The picker opens at the current coordinates. Its reply comes back to onActivityResult
        // under REQUEST_PICK_ADDRESS_BY_MAP, and only result code 55 is acted on.
        tv_pick_by_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CustomerPersonalBusinessProfileActivity.this, SearchAddressOnMapActivity.class);
                intent.putExtra("latitude", lat);
                intent.putExtra("longitude", lon);
                intent.putExtra("isFromSearch", true);
                intent.putExtra("place_type", "profile");
                startActivityForResult(intent, REQUEST_PICK_ADDRESS_BY_MAP);
            }
        });

        // The city dialog lists cities for the current country code and state, so it needs a
        // non-blank mState first. Otherwise a snackbar asks for a state.
        tv_city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (mState != null && !mState.trim().equalsIgnoreCase("")) {
                        SelectCityDialog.newInstance(mCountry_code, mState, false, new OnSelectCity() {
                            @Override
                            public void onSelectCity(CustomerSearchCitiesResponse.City s_city) {
                                // A picked city sets both the id and the display name.
                                // checkValidation then runs so the city error, if shown, clears at
                                // once.
                                city_id = s_city.getCity_id();
                                city = s_city.getCity_name();
                                tv_city.setText(city);
                                checkValidation();
                            }
                        }).show(MainApplication.sLastActivity.getSupportFragmentManager(), "SelectCityDialog");
                    } else {
                        MsgWrapper.showSnackBar(view, getString(R.string.select_state));
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });

        // The new card is tagged with the profile kind. Business modes send the
        // personal-or-business label and the typed company name, while personal mode sends an
        // empty business name.
        rl_add_payments.setOnClickListener(view -> {
            try {
                String contact_type = "";
                String business_name = "";
                if (isAddBusinessProfile || isEditBusinessProfile) {
                    contact_type = getString(R.string.business_);
                    business_name = ed_company_name.getText().toString();
                } else {
                    contact_type = getString(R.string.personal_);
                    business_name = "";
                }
                if (MainApplication.isConnected) {
                    // The gateway id picks the card-entry screen: 0 shows an error dialog, 3 eWay,
                    // 5 Stripe, 6 WePay and 8 Authorize.Net. Any other id, 7 and 10 included,
                    // falls through to the web-view activity.
                    if (gateway_payment_id == 0) {
                        MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), getString(R.string.company_did_not_have_eway_account));
                    } else if (gateway_payment_id == 3) {
                        Intent intent = new Intent(CustomerPersonalBusinessProfileActivity.this, AddPaymentMethodEWayActivity.class);
                        intent.putExtra("contact_type", contact_type);
                        intent.putExtra("business_name", business_name);
                        startActivityForResult(intent, REQUEST_ADD_PAYMENT_METHOD);
                    } else if (gateway_payment_id == 5) {
                        Intent intent = new Intent(CustomerPersonalBusinessProfileActivity.this, AddPaymentMethodStripeActivity.class);
                        intent.putExtra("contact_type", contact_type);
                        intent.putExtra("business_name", business_name);
                        startActivityForResult(intent, REQUEST_ADD_PAYMENT_METHOD);
                    } else if (gateway_payment_id == 6) {
                        Intent intent = new Intent(CustomerPersonalBusinessProfileActivity.this, AddPaymentMethodWePayActivity.class);
                        intent.putExtra("contact_type", contact_type);
                        intent.putExtra("business_name", business_name);
                        startActivityForResult(intent, REQUEST_ADD_PAYMENT_METHOD);
                    } else if (gateway_payment_id == 8) {
                        Intent intent = new Intent(CustomerPersonalBusinessProfileActivity.this, AddPaymentMethodAuthorizeNetActivity.class);
                        intent.putExtra("contact_type", contact_type);
                        intent.putExtra("business_name", business_name);
                        startActivityForResult(intent, REQUEST_ADD_PAYMENT_METHOD);
                    } else {
                        Intent intent = new Intent(CustomerPersonalBusinessProfileActivity.this, AddPaymentMethodWebViewActivity.class);
                        intent.putExtra("contact_type", contact_type);
                        intent.putExtra("business_name", business_name);
                        startActivityForResult(intent, REQUEST_ADD_PAYMENT_METHOD);
                    }
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        });

        // The commercial button's selected state, set by changeToBusiness or changeToPersonal,
        // decides which validator and save path run.
        tv_save.setOnClickListener(view -> {
            try {
                if (MainApplication.isConnected) {
                    if (btn_commercial.isSelected()) {
                        // In business mode the add flag wins over the edit flag. If neither is
                        // set, nothing is saved even when validation passes.
                        if (checkBusinessValidation()) {
                            if (isAddBusinessProfile) {
                                saveAddBusinessData();
                            } else if (isEditBusinessProfile) {
                                saveEditBusinessData();
                            }
                        }
                    } else {
                        if (checkValidation()) {
                            savePersonalProfileData();
                        }
                    }
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        });


        // The commercial button cannot be tapped and its listener does nothing. Business mode is
        // entered only through the intent extras.
        btn_commercial.setEnabled(false);
        btn_commercial.setOnClickListener(view -> {
        });

        // Residential is disabled in both business modes, so in practice this runs only in
        // personal mode.
        btn_residential.setOnClickListener(view -> changeToPersonal());

        // Deleting always goes through the confirmation dialog; deleteBusinessProfile is reached
        // only from its positive button.
        tv_delete_profile.setOnClickListener(view -> showDeleteBusinessProfileDialog());
    }

    /**
     * Prepares the embedded map view and asks for the map asynchronously; onMapReady receives it
     * later. The view is given a null bundle, so no saved map state is restored. onResume, onPause
     * and onDestroy below forward the rest of the lifecycle.
     */
    private void setMapView() {
        // Gets to GoogleMap from the MapView and does initialization stuff
        try {

            mMapView.onCreate(null);
            if (mMapView != null) {
                mMapView.onResume();
            }
            // Initializing the Maps SDK
            MapsInitializer.initialize(MainApplication.sLastActivity.getApplicationContext());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        if (mMapView != null) {
            // Sets the callback that will be called when the map is ready for use.
            mMapView.getMapAsync(this);
        }
    }

    /**
     * Handles the two started activities. A new card is either appended locally or reloaded from
     * the server, and a map pick is geocoded like any other address source.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_ADD_PAYMENT_METHOD) {
            // Result 33 carries the new card as a serialized "payment_method" extra. Its fields
            // are copied into a CustomerPaymentMethod and appended, so the list changes without a
            // server round trip.
            if (resultCode == 33) {
                CustomerAddBillingInfoDataResponse paymentMethod = (CustomerAddBillingInfoDataResponse) data.getSerializableExtra("payment_method");
                CustomerPaymentMethod customerPaymentMethod = new CustomerPaymentMethod();
                customerPaymentMethod.setCard_holder(paymentMethod.getCardHolder());
                customerPaymentMethod.setCard_title(paymentMethod.getCardTitle());
                customerPaymentMethod.setCard_type(paymentMethod.getCardType());
                customerPaymentMethod.setExpiry_month(paymentMethod.getExpiryMonth());
                customerPaymentMethod.setExpiry_year(paymentMethod.getExpiryYear());
                customerPaymentMethod.setId(paymentMethod.getId());
                customerPaymentMethod.setMasked_card(paymentMethod.getMaskedCard());
                customerPaymentMethod.setPayment_type_id(paymentMethod.getPayment_type_id());
                customerPaymentMethods.add(customerPaymentMethod);
                // The adapter only exists once a profile or payment list has loaded.
                if (defaultPaymentAdapter != null) {
                    defaultPaymentAdapter.notifyDataSetChanged();
                }
            } else if (resultCode == 44) {
                setPaymentMethod();
            }
        } else if (requestCode == REQUEST_PICK_ADDRESS_BY_MAP) {
            // Only result 55 with data is used. A missing extra falls back to 0.0, so a reply
            // without coordinates would geocode the point 0,0.
            if (resultCode == 55) {
                if (data != null) {
                    lat = data.getDoubleExtra("latitude", 0.0);
                    lon = data.getDoubleExtra("longitude", 0.0);
                    setAddress(lat, lon);
                }
            }
        }
        // super runs after the local handling, so any fragment results are passed on after the
        // form has been updated.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reverse-geocodes a point and fills the form from the result. The lat and lon parameters
     * shadow the fields, and the fields are only updated at the end by setLatLon. With no address
     * found, the address fields, city, state and city id are cleared, but the coordinates and
     * marker are still updated.
     */
    private void setAddress(double lat, double lon) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The geocoder lookup runs on this worker thread; the fields are filled on the
                // UI thread.
                Address address = Utils.getAddress(CustomerPersonalBusinessProfileActivity.this, lat, lon);
                runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (address != null) {
                    // Builds the one-line address shown in the autocomplete field from the parts
                    // that exist, in order: street number, street name, locality and postcode,
                    // joined by spaces. For example 12, Main St, Springfield and 1234 give "12
                    // Main St Springfield 1234". Without a street number the line starts with a
                    // space.
                    StringBuilder stringBuilder = new StringBuilder();
                    if (address.getSubThoroughfare() != null) {
                        ed_street_number.setText(CustomerUtils.decodeRequestObjects(address.getSubThoroughfare()));
                        stringBuilder.append(address.getSubThoroughfare());
                    } else {
                        ed_street_number.setText("");
                    }
                    if (address.getThoroughfare() != null) {
                        ed_street_name.setText(CustomerUtils.decodeRequestObjects(address.getThoroughfare()));
                        stringBuilder.append(" ").append(address.getThoroughfare());
                    } else {
                        ed_street_name.setText("");
                    }
                    // The locality does two jobs: it becomes the city name and also fills the
                    // suburb field.
                    if (address.getLocality() != null) {
                        city = address.getLocality();
                        stringBuilder.append(" ").append(address.getLocality());
                    }
                    if (address.getLocality() != null) {
                        ed_suburb.setText(CustomerUtils.decodeRequestObjects(address.getLocality()));
                    } else {
                        ed_suburb.setText("");
                    }
                    // A missing admin area leaves mState as it was, so the previous state stays
                    // selected.
                    if (address.getAdminArea() != null) {
                        mState = address.getAdminArea();
                    }
                    if (address.getPostalCode() != null) {
                        ed_post_code.setText(CustomerUtils.decodeRequestObjects(address.getPostalCode()));
                        stringBuilder.append(" ").append(address.getPostalCode());
                    } else {
                        ed_post_code.setText("");
                    }
                    // Country name and code are only replaced when present. The code then decides
                    // which states setStates loads and which cities the city dialog offers.
                    if (address.getCountryName() != null) {
                        country_name = address.getCountryName();
                    }
                    if (address.getCountryCode() != null) {
                        mCountry_code = address.getCountryCode();
                    }
                    // Setting the text of an AutoCompleteTextView starts filtering, so
                    // dismissDropDown closes any suggestion list that would pop up over the filled
                    // address.
                    autoCompView.setText(CustomerUtils.decodeRequestObjects(stringBuilder.toString()));
                    autoCompView.dismissDropDown();
                    // The state spinner is reloaded for the possibly new country and reselects
                    // mState, or falls back as getIndex describes.
                    setStates(mState, mCountry_code);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The city id comes from a separate server lookup on a background
                            // thread; if it fails, city_id is cleared.
                            city_id = 0;
                            // The server resolves the geocoded address to a city record. Only an
                            // authorized response that has a city sets city_id; anything else
                            // leaves it at 0.
                            CustomerCityResponse cityResponse = RequestWrapper.getCity(address);
                            if (cityResponse != null) {
                                if (cityResponse.getAuthrezed() && cityResponse.getCities() != null) {
                                    city_id = cityResponse.getCities().getCity_id();
                                }
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The city text is cleared when there is no valid city and set
                                    // otherwise; a blank state or a zero city id counts as no valid city.
                                    if (city_id == 0 || mState == null || mState.trim().equalsIgnoreCase("")) {
                                        tv_city.setText("");
                                    } else {
                                        tv_city.setText(city);
                                    }
                                    // Validation runs after every lookup, so the state and city
                                    // errors show or clear as soon as the address changes.
                                    checkValidation();
                                }
                            });

                        }
                    }).start();

                } else {
                    // setStates here runs with mState and mCountry_code as they were before the
                    // clearing below.
                    setStates(mState, mCountry_code);
                    ed_street_number.setText("");
                    ed_street_name.setText("");
                    ed_suburb.setText("");
                    ed_post_code.setText("");
                    autoCompView.setText("");
                    city = "";
                    mState = "";
                    city_id = 0;
                }
                // Both branches end here, so the coordinate fields and marker follow the picked
                // point even when no address was found. If the map is not ready, mGoogleMap is
                // null and addMarker's catch absorbs the failure. onMapReady then draws the marker
                // from lat and lon.
                setLatLon(lat, lon);
                addMarker(mGoogleMap, lat, lon);
            }
        });
            }
        }).start();
    }


    /**
     * Reloads the cards after an add-payment activity returns result 44. It always asks for the
     * personal profile, whatever the mode, and updates personalProfile's card list. The filtered
     * list is handed to the UI thread, where the shared list is refilled and a new adapter is
     * built with the server's default payment id.
     */
    private void setPaymentMethod() {
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        CustomerPersonalBusinessProfileResponse customerProfileResponse = RequestWrapper.getCustomerPersonalProfile(customer_id, accessToken, "personal");
                        if (customerProfileResponse != null) {
                            if (customerProfileResponse.getBasicProfile() != null) {
                                // The cards are collected here and handed to the shared list on
                                // the UI thread, where the adapter reads it.
                                ArrayList<CustomerPaymentMethod> loadedPaymentMethods = new ArrayList<>();

                                if (customerProfileResponse.getBasicProfile().getCustomerPaymentMethods() != null) {
                                    // personalProfile keeps the full list, deleted cards included.
                                    // Only the copy in loadedPaymentMethods is filtered.
                                    personalProfile.setCustomerPaymentMethods(customerProfileResponse.getBasicProfile().getCustomerPaymentMethods());
                                    for (int i = 0; i < customerProfileResponse.getBasicProfile().getCustomerPaymentMethods().size(); i++) {
                                        if (!customerProfileResponse.getBasicProfile().getCustomerPaymentMethods().get(i).getIsDeleted()) {
                                            loadedPaymentMethods.add(customerProfileResponse.getBasicProfile().getCustomerPaymentMethods().get(i));
                                        }
                                    }
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        customerPaymentMethods.clear();
                                        customerPaymentMethods.addAll(loadedPaymentMethods);
                                        defaultPaymentAdapter = new DefaultPaymentAdapter(CustomerPersonalBusinessProfileActivity.this, customerPaymentMethods, customerProfileResponse.getBasicProfile().getDefault_payment_method_id(), customer_id, isEditBusinessProfile, isAddBusinessProfile, business_profile_id);
                                        rv_payments_method.setAdapter(defaultPaymentAdapter);
                                    }
                                });

                            }
                        }
                    }
                }
        ).start();
    }

    /**
     * Loads the personal profile on a worker thread. It covers the full overlay while loading and
     * fills the form through setProfile on success. A null response, an unauthorized one, a
     * missing profile or an exception each wire the try-again button to call this method again and
     * then show the server-error view.
     */
    private void getPersonalProfile() {
        if (MainApplication.isConnected) {
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // showProgress and dismissProgress post to the UI thread
                                // themselves, so calling them from this worker thread is allowed.
                                showProgress();
                                CustomerPersonalBusinessProfileResponse customerProfileResponse = RequestWrapper.getCustomerPersonalProfile(customer_id, accessToken, "personal");
                                if (customerProfileResponse != null) {
                                    if (customerProfileResponse.getAuthrezed()) {
                                        personalProfile = customerProfileResponse.getBasicProfile();
                                        if (personalProfile != null) {
                                            dismissProgress();
                                            setProfile(personalProfile);
                                        } else {
                                            // The retry listener is reassigned on each failure. A
                                            // tap while offline does nothing, and the error view
                                            // stays up.
                                            btn_try_again.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    if (MainApplication.isConnected) {
                                                        getPersonalProfile();
                                                    }
                                                }
                                            });
                                            // The progress overlay is dismissed before the error
                                            // view hides the form.
                                            dismissProgress();
                                            showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null), MainApplication.sLastActivity.getString(R.string.Server_error), MainApplication.sLastActivity.getString(R.string.try_again_later));
                                        }
                                    } else {
                                        dismissProgress();
                                        btn_try_again.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                if (MainApplication.isConnected) {
                                                    getPersonalProfile();
                                                }
                                            }
                                        });
                                        showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null), MainApplication.sLastActivity.getString(R.string.Server_error), MainApplication.sLastActivity.getString(R.string.try_again_later));
                                    }
                                } else {
                                    dismissProgress();
                                    btn_try_again.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (MainApplication.isConnected) {
                                                getPersonalProfile();
                                            }
                                        }
                                    });
                                    showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null), MainApplication.sLastActivity.getString(R.string.Server_error), MainApplication.sLastActivity.getString(R.string.try_again_later));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                dismissProgress();
                                btn_try_again.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (MainApplication.isConnected) {
                                            getPersonalProfile();
                                        }
                                    }
                                });
                                showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null), MainApplication.sLastActivity.getString(R.string.Server_error), MainApplication.sLastActivity.getString(R.string.try_again_later));
                                e.printStackTrace();
                            }

                        }
                    }
            ).start();
        } else {
            // Offline, no request is made and the no-connection view is shown. Its retry reloads
            // only once MainApplication.isConnected is true.
            btn_try_again.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (MainApplication.isConnected) {
                        getPersonalProfile();
                    }
                }
            });
            showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_no_connection_gray_64dp, null), MainApplication.sLastActivity.getString(R.string.No_Connection), MainApplication.sLastActivity.getString(R.string.check_internet_connection_and_click_try_again));
        }
    }

    /**
     * Same flow as getPersonalProfile, but it requests the business profile by business_profile_id
     * and sends no access token. Each failure's retry button calls this method again.
     */
    private void getBusinessProfile() {
        if (MainApplication.isConnected) {
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                showProgress();
                                CustomerPersonalBusinessProfileResponse customerProfileResponse = RequestWrapper.getCustomerBusinessProfile(customer_id, "business", business_profile_id);
                                // A null response and an unauthorized one share the same error
                                // path. An authorized response with no profile shows the same
                                // error view.
                                if (customerProfileResponse != null && customerProfileResponse.getAuthrezed()) {
                                    personalProfile = customerProfileResponse.getBasicProfile();
                                    if (personalProfile != null) {
                                        dismissProgress();
                                        setProfile(personalProfile);
                                    } else {
                                        dismissProgress();
                                        btn_try_again.setOnClickListener(v -> {
                                            if (MainApplication.isConnected) {
                                                getBusinessProfile();
                                            }
                                        });
                                        showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null), MainApplication.sLastActivity.getString(R.string.Server_error), MainApplication.sLastActivity.getString(R.string.try_again_later));
                                    }
                                } else {
                                    dismissProgress();
                                    btn_try_again.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (MainApplication.isConnected) {
                                                getBusinessProfile();
                                            }
                                        }
                                    });
                                    showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null), MainApplication.sLastActivity.getString(R.string.Server_error), MainApplication.sLastActivity.getString(R.string.try_again_later));
                                }
                            } catch (Exception e) {
                                dismissProgress();
                                btn_try_again.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (MainApplication.isConnected) {
                                            getBusinessProfile();
                                        }
                                    }
                                });
                                showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null), MainApplication.sLastActivity.getString(R.string.Server_error), MainApplication.sLastActivity.getString(R.string.try_again_later));
                                e.printStackTrace();
                            }
                        }
                    }
            ).start();
        } else {
            btn_try_again.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (MainApplication.isConnected) {
                        getBusinessProfile();
                    }
                }
            });
            showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_no_connection_gray_64dp, null), MainApplication.sLastActivity.getString(R.string.No_Connection), MainApplication.sLastActivity.getString(R.string.check_internet_connection_and_click_try_again));
        }
    }

    /**
     * Copies a loaded profile into the form on the UI thread of MainApplication.sLastActivity. It
     * rebuilds the card list and adapter, stores the coordinates, and takes country, city and
     * state from the profile only when present. The marker is drawn last, after the coordinates
     * are stored.
     */
    private void setProfile(CustomerPersonalBusinessProfileResponse.PersonalProfile personalProfile) {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ed_email.setText(CustomerUtils.decodeRequestObjects(personalProfile.getEmail1()));
                    // The email field can be edited only when editing a business profile; in
                    // personal and add modes it is filled and locked.
                    if (!isEditBusinessProfile) {
                        ed_email.setEnabled(false);
                    }
                    ed_unit_no.setText(CustomerUtils.decodeRequestObjects(personalProfile.getUnit_lot_number()));
                    ed_street_number.setText(CustomerUtils.decodeRequestObjects(personalProfile.getStreet_number()));
                    ed_street_name.setText(CustomerUtils.decodeRequestObjects(personalProfile.getStreet_address()));
                    // With a unit number the line reads unit/number street, for example "3/12 Main
                    // St". Without one it is just "12 Main St". Number and street are joined
                    // before decoding, so both go through decodeRequestObjects together.
                    if (personalProfile.getUnit_lot_number() != null && personalProfile.getUnit_lot_number().trim().length() > 0) {
                        String address = CustomerUtils.decodeRequestObjects(personalProfile.getUnit_lot_number()) + "/"
                                + CustomerUtils.decodeRequestObjects(personalProfile.getStreet_number() + " " + personalProfile.getStreet_address());
                        autoCompView.setText(address);
                    } else {
                        autoCompView.setText(CustomerUtils.decodeRequestObjects(personalProfile.getStreet_number() + " " + personalProfile.getStreet_address()));
                    }
                    autoCompView.dismissDropDown();
                    ed_suburb.setText(CustomerUtils.decodeRequestObjects(personalProfile.getSuburb()));
                    ed_post_code.setText(CustomerUtils.decodeRequestObjects(personalProfile.getPostcode()));
                    if (ed_company_name.getVisibility() == View.VISIBLE) {
                        ed_company_name.setText(CustomerUtils.decodeRequestObjects(personalProfile.getBusiness_name()));
                    }
                    // The shared list is refilled in place, not replaced, so the same ArrayList
                    // object stays in use.
                    customerPaymentMethods.clear();
                    // A profile with no payment list shows no cards; cards marked deleted are never
                    // shown.
                    if (personalProfile.getCustomerPaymentMethods() != null) {
                        for (int i = 0; i < personalProfile.getCustomerPaymentMethods().size(); i++) {
                            if (!personalProfile.getCustomerPaymentMethods().get(i).getIsDeleted()) {
                                customerPaymentMethods.add(personalProfile.getCustomerPaymentMethods().get(i));
                            }
                        }
                    }
                    defaultPaymentAdapter = new DefaultPaymentAdapter(CustomerPersonalBusinessProfileActivity.this, customerPaymentMethods, personalProfile.getDefault_payment_method_id(), customer_id, isEditBusinessProfile, isAddBusinessProfile, business_profile_id);
                    rv_payments_method.setAdapter(defaultPaymentAdapter);

                    // Coordinates are stored before addMarker below, because addMarker is given
                    // the lat and lon fields, not the profile's values.
                    setLatLon(personalProfile.getLat(), personalProfile.getLon());

                    if (personalProfile.getCountry() != null && !personalProfile.getCountry().trim().equalsIgnoreCase("")) {
                        country_name = personalProfile.getCountry();
                    }

                    // A city id of 0 in the profile keeps whatever city_id is already held, so a
                    // value from an earlier lookup is not wiped out.
                    if (personalProfile.getCity_id() != 0) {
                        city_id = personalProfile.getCity_id();
                    }

                    if (personalProfile.getCity_name() != null && !personalProfile.getCity_name().trim().equalsIgnoreCase("")) {
                        city = personalProfile.getCity_name();
                        tv_city.setText(city);
                    }

                    if (personalProfile.getCountry_code() != null && !personalProfile.getCountry_code().trim().equalsIgnoreCase("")) {
                        mCountry_code = personalProfile.getCountry_code();
                    }

                    // The state spinner is loaded only when the profile has a state; otherwise it
                    // stays empty until a geocode or validation calls setStates.
                    if (personalProfile.getState() != null && !personalProfile.getState().trim().equalsIgnoreCase("")) {
                        mState = personalProfile.getState();
                        setStates(mState, mCountry_code);
                    }

                    if (personalProfile.getCountry() != null && !personalProfile.getCountry().trim().equalsIgnoreCase("")) {
                        country_name = personalProfile.getCountry();
                    }

                    addMarker(mGoogleMap, lat, lon);

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Add-business mode has no business profile yet, so this loads the customer's personal profile
     * just to list their cards under a small spinner. The adapter gets -1 as the business profile
     * id. An authorized response without a profile shows no error; the card list is left as it
     * was.
     */
    private void getPaymentMethodForAddBusiness() {
        if (MainApplication.isConnected) {
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                showPaymentProgress();
                                CustomerPersonalBusinessProfileResponse customerProfileResponse = RequestWrapper.getCustomerPersonalProfile(customer_id, accessToken, "personal");
                                if (customerProfileResponse != null && customerProfileResponse.getAuthrezed()) {
                                    personalProfile = customerProfileResponse.getBasicProfile();
                                    if (personalProfile != null) {
                                        dismissPaymentProgress();
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The field is pointed at a new list instead of
                                                // clearing the old one, and the adapter built next
                                                // uses this new list.
                                                customerPaymentMethods = new ArrayList<>();
                                                if (personalProfile.getCustomerPaymentMethods() != null) {
                                                    for (int i = 0; i < personalProfile.getCustomerPaymentMethods().size(); i++) {
                                                        if (!personalProfile.getCustomerPaymentMethods().get(i).getIsDeleted()) {
                                                            customerPaymentMethods.add(personalProfile.getCustomerPaymentMethods().get(i));
                                                        }
                                                    }
                                                }
                                                defaultPaymentAdapter = new DefaultPaymentAdapter(CustomerPersonalBusinessProfileActivity.this, customerPaymentMethods, personalProfile.getDefault_payment_method_id(), customer_id, isEditBusinessProfile, isAddBusinessProfile, -1);
                                                rv_payments_method.setAdapter(defaultPaymentAdapter);
                                            }
                                        });
                                    }
                                } else {
                                    btn_try_again.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (MainApplication.isConnected) {
                                                getPaymentMethodForAddBusiness();
                                            }
                                        }
                                    });
                                    showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null), MainApplication.sLastActivity.getString(R.string.Server_error), MainApplication.sLastActivity.getString(R.string.try_again_later));
                                }
                                dismissPaymentProgress();

                            } catch (Exception e) {
                                btn_try_again.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (MainApplication.isConnected) {
                                            getPaymentMethodForAddBusiness();
                                        }
                                    }
                                });
                                showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null), MainApplication.sLastActivity.getString(R.string.Server_error), MainApplication.sLastActivity.getString(R.string.try_again_later));
                                dismissPaymentProgress();
                                e.printStackTrace();
                            }
                        }
                    }
            ).start();
        } else {
            btn_try_again.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (MainApplication.isConnected) {
                        getPaymentMethodForAddBusiness();
                    }
                }
            });
            showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_no_connection_gray_64dp, null), MainApplication.sLastActivity.getString(R.string.No_Connection), MainApplication.sLastActivity.getString(R.string.check_internet_connection_and_click_try_again));
        }
    }

    /**
     * Deletes the business profile after confirmation. The ring progress and busy flag are set on
     * the calling thread before the request thread starts. On success the screen finishes with
     * result 66, carrying the deleted id and the server message; an error message goes to a
     * snackbar.
     */
    private void deleteBusinessProfile() {
        if (MainApplication.isConnected) {
            MsgWrapper.showRingProgress(pb_delete, tv_delete_profile);
            isAddEditDelete = true;
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // changeSubmitButtonState posts to the UI thread, so disabling
                                // save and delete from this worker thread is allowed.
                                changeSubmitButtonState(false);
                                MsgTypeResponse personalProfile = RequestWrapper.deleteBusinessCustomerProfile(customer_id, business_profile_id);
                                if (personalProfile != null) {
                                    MsgWrapper.dismissRingProgress(pb_delete, tv_delete_profile);
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            switch (personalProfile.getType()) {
                                                case success:
                                                    Intent intent = new Intent();
                                                    intent.putExtra("business_profile_id", business_profile_id);
                                                    intent.putExtra("msg", personalProfile.getMsg());
                                                    setResult(66, intent);
                                                    finish();
                                                    break;
                                                case error:
                                                    MsgWrapper.showSnackBar(tvBack, personalProfile.getMsg());
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    });
                                } else {
                                    // A null response shows a generic server error and keeps the
                                    // screen open.
                                    MsgWrapper.MsgServerErrors();
                                }
                                // These resets run after a success too; by then finish() has been
                                // requested and the flag no longer matters.
                                changeSubmitButtonState(true);
                                MsgWrapper.dismissRingProgress(pb_delete, tv_delete_profile);
                                isAddEditDelete = false;
                            } catch (Exception e) {
                                changeSubmitButtonState(true);
                                MsgWrapper.dismissRingProgress(pb_delete, tv_delete_profile);
                                isAddEditDelete = false;
                                MsgWrapper.MsgServerErrors();
                                e.printStackTrace();
                            }
                        }
                    }
            ).start();
        } else {
            // Offline, the buttons are enabled and a no-connection message shown. isAddEditDelete
            // has not been set at this point.
            changeSubmitButtonState(true);
            MsgWrapper.MsgNoInternetConnection();
        }
    }

    /**
     * Sends the personal address to the server and, on success, returns the saved address to the
     * caller as result 77 extras before finishing. The form values are read from the views on the
     * worker thread. bath_size is sent empty, and city_id, mState, lat and lon come from the
     * shared fields.
     */
    private void savePersonalProfileData() {
        if (MainApplication.isConnected) {
            MsgWrapper.showRingProgress(pb_save, tv_save);
            isAddEditDelete = true;
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                changeSubmitButtonState(false);
                                String unit_lot_no = ed_unit_no.getText().toString();
                                String street_no = ed_street_number.getText().toString();
                                String street_name = ed_street_name.getText().toString();
                                String suburb = ed_suburb.getText().toString();
                                String post_code = ed_post_code.getText().toString();
                                String bath_size = "";

                                MsgTypeResponse basicProfileResponse = RequestWrapper.editPersonalCustomerProfile(customer_id, unit_lot_no, street_no, street_name,
                                        suburb, post_code, bath_size, city_id, mState, lat, lon);

                                if (basicProfileResponse != null) {
                                    // Only success and error are handled. Any other type falls
                                    // through to the resets below with no message.
                                    switch (basicProfileResponse.getType()) {
                                        case success:
                                            Intent intent = new Intent();
                                            intent.putExtra("unit_lot_no", unit_lot_no);
                                            intent.putExtra("street_name", street_name);
                                            intent.putExtra("street_no", street_no);
                                            intent.putExtra("postcode", post_code);
                                            intent.putExtra("suburb", suburb);
                                            // The city name goes out twice, under "city" and
                                            // "city_name", next to "city_id", so the caller can
                                            // read whichever key it expects.
                                            intent.putExtra("city", city);
                                            intent.putExtra("country_name", country_name);
                                            intent.putExtra("state", mState);
                                            intent.putExtra("city_name", city);
                                            intent.putExtra("city_id", city_id);
                                            intent.putExtra("lat", lat);
                                            intent.putExtra("lon", lon);
                                            intent.putExtra("msg", basicProfileResponse.getMsg());
                                            setResult(77, intent);
                                            finish();
                                            MsgWrapper.dismissRingProgress(pb_save, tv_save);
                                            break;
                                        case error:
                                            MsgWrapper.showSnackBar(tvBack, basicProfileResponse.getMsg());
                                            MsgWrapper.dismissRingProgress(pb_save, tv_save);
                                            break;
                                    }
                                } else {
                                    MsgWrapper.MsgServerErrors();
                                }

                                changeSubmitButtonState(true);
                                MsgWrapper.dismissRingProgress(pb_save, tv_save);
                                isAddEditDelete = false;
                            } catch (Exception e) {
                                MsgWrapper.dismissRingProgress(pb_save, tv_save);
                                MsgWrapper.MsgServerErrors();
                                changeSubmitButtonState(true);
                                isAddEditDelete = false;
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }
            ).start();
        } else {
            MsgWrapper.MsgNoInternetConnection();
        }
    }

    /**
     * Creates a business profile with the typed address, company name and contact email.
     * mDefaultPaymentActive supplies the default card id, or 0 when that card is unusable. On
     * success the screen finishes with result 55 and the new profile id from the response.
     */
    private void saveAddBusinessData() {
        if (MainApplication.isConnected) {
            MsgWrapper.showRingProgress(pb_save, tv_save);
            isAddEditDelete = true;
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                changeSubmitButtonState(false);
                                String unit_lot_no = ed_unit_no.getText().toString();
                                String street_no = ed_street_number.getText().toString();
                                String street_name = ed_street_name.getText().toString();
                                String suburb = ed_suburb.getText().toString();
                                String post_code = ed_post_code.getText().toString();
                                String bath_size = "";
                                String business_name = ed_company_name.getText().toString();
                                String contact_email = ed_email.getText().toString();


                                // The fourteenth argument is the business profile id; -1 here asks
                                // for a new profile, where saveEditBusinessData passes
                                // business_profile_id. The twelfth argument is -1 in both calls.
                                MsgTypeResponse basicProfileResponse = RequestWrapper.addEditBusinessCustomerProfile(customer_id, unit_lot_no, street_no, street_name,
                                        suburb, post_code, bath_size, city_id, mState, lat, lon, -1, business_name, -1, contact_email, mDefaultPaymentActive());

                                if (basicProfileResponse != null) {
                                    switch (basicProfileResponse.getType()) {
                                        case success:
                                            Intent intent = new Intent();
                                            intent.putExtra("business_profile_id", basicProfileResponse.getBusiness_profile_id());
                                            intent.putExtra("msg", basicProfileResponse.getMsg());
                                            setResult(55, intent);
                                            finish();
                                            break;
                                        case error:
                                            MsgWrapper.showSnackBar(tvBack, basicProfileResponse.getMsg());
                                            break;
                                    }
                                } else {
                                    MsgWrapper.MsgServerErrors();
                                }
                                changeSubmitButtonState(true);
                                MsgWrapper.dismissRingProgress(pb_save, tv_save);
                                isAddEditDelete = false;
                            } catch (Exception e) {
                                MsgWrapper.dismissRingProgress(pb_save, tv_save);
                                MsgWrapper.MsgServerErrors();
                                changeSubmitButtonState(true);
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                                isAddEditDelete = false;
                            }
                        }
                    }
            ).start();
        } else {
            MsgWrapper.MsgNoInternetConnection();
        }
    }

    /**
     * Same request as saveAddBusinessData but with business_profile_id filled in, so the existing
     * profile is updated. On success it finishes without setting a result, so the caller gets the
     * default cancelled result.
     */
    private void saveEditBusinessData() {
        if (MainApplication.isConnected) {
            MsgWrapper.showRingProgress(pb_save, tv_save);
            isAddEditDelete = true;
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                changeSubmitButtonState(false);
                                String unit_lot_no = ed_unit_no.getText().toString();
                                String street_no = ed_street_number.getText().toString();
                                String street_name = ed_street_name.getText().toString();
                                String suburb = ed_suburb.getText().toString();
                                String post_code = ed_post_code.getText().toString();
                                String bath_size = "";
                                String business_name = ed_company_name.getText().toString();
                                String contact_email = ed_email.getText().toString();

                                MsgTypeResponse basicProfileResponse = RequestWrapper.addEditBusinessCustomerProfile(customer_id, unit_lot_no, street_no, street_name,
                                        suburb, post_code, bath_size, city_id, mState, lat, lon, -1, business_name, business_profile_id, contact_email, mDefaultPaymentActive());

                                if (basicProfileResponse != null) {
                                    switch (basicProfileResponse.getType()) {
                                        case success:
                                            finish();
                                            break;
                                        case error:
                                            MsgWrapper.showSnackBar(tvBack, basicProfileResponse.getMsg());
                                            break;
                                    }
                                } else {
                                    MsgWrapper.MsgServerErrors();
                                }
                                changeSubmitButtonState(true);
                                MsgWrapper.dismissRingProgress(pb_save, tv_save);
                                isAddEditDelete = false;
                            } catch (Exception e) {
                                MsgWrapper.MsgServerErrors();
                                MsgWrapper.dismissRingProgress(pb_save, tv_save);
                                isAddEditDelete = false;
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }
            ).start();
        } else {
            MsgWrapper.MsgNoInternetConnection();
        }
    }

    /**
     * Puts the form in business style. Commercial becomes the selected button, which makes tv_save
     * use the business validator. The company-name row is shown and the profile-type spinner moves
     * to index 1. The delete action appears only when editing an existing business profile.
     */
    private void changeToBusiness() {
        try {
            btn_residential.setSelected(false);
            btn_commercial.setSelected(true);
            rl_company_name.setVisibility(View.VISIBLE);
            btn_residential.setBackground(ContextCompat.getDrawable(CustomerPersonalBusinessProfileActivity.this, R.drawable.new_gray_rounded_corner_border));
            btn_residential.setTextColor(ContextCompat.getColor(CustomerPersonalBusinessProfileActivity.this, R.color.color_gray_666));
            btn_commercial.setBackground(ContextCompat.getDrawable(CustomerPersonalBusinessProfileActivity.this, R.drawable.blue_rectangle_with_rounded_corners));
            btn_commercial.setTextColor(ContextCompat.getColor(CustomerPersonalBusinessProfileActivity.this, R.color.white));
            tvBack.setText(getString(R.string.business_profile));
            changeProfileType(1);
            if (isAddBusinessProfile) {
                sp_profile_type.setEnabled(false);
            } else if (isEditBusinessProfile) {
                sp_profile_type.setEnabled(false);
                tv_delete_profile.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Puts the form in personal style with the residential button selected and the company-name
     * row hidden. It also clears isAddBusinessProfile; isEditBusinessProfile is left as it was.
     */
    private void changeToPersonal() {
        try {
            btn_residential.setSelected(true);
            btn_commercial.setSelected(false);
            rl_company_name.setVisibility(View.GONE);
            btn_residential.setBackground(ContextCompat.getDrawable(this, R.drawable.blue_rectangle_with_rounded_corners));
            btn_residential.setTextColor(ContextCompat.getColor(this, R.color.white));
            btn_commercial.setBackground(ContextCompat.getDrawable(this, R.drawable.new_gray_rounded_corner_border));
            btn_commercial.setTextColor(ContextCompat.getColor(this, R.color.color_gray_666));
            tvBack.setText(getString(R.string.personal_profile));
            changeProfileType(0);
            isAddBusinessProfile = false;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the two-label adapter each time and selects the given index. The spinner is
     * disabled in onCreate and its listener does nothing, so it only displays the current kind.
     */
    private void changeProfileType(int position) {
        try {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(CustomerPersonalBusinessProfileActivity.this,
                    android.R.layout.simple_spinner_item, type);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sp_profile_type.setAdapter(adapter);
            sp_profile_type.setSelection(position);
            sp_profile_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Full-screen loading state: the error view and form are hidden and the overlay is shown.
     * dismissProgress reverses it. It posts to the UI thread, so worker threads may call it.
     */
    private void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ll_error.setVisibility(View.GONE);
                    sv_customer_edit_pp_profile.setVisibility(View.GONE);
                    rl_progress_bar.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * Card-only loading state. The form stays visible and only the card list is swapped for its
     * small spinner, so the user can fill the address while cards load.
     */
    private void showPaymentProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ll_error.setVisibility(View.GONE);
                    sv_customer_edit_pp_profile.setVisibility(View.VISIBLE);
                    rv_payments_method.setVisibility(View.GONE);
                    pb_loading_payment.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
    }

    private void dismissPaymentProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    rv_payments_method.setVisibility(View.VISIBLE);
                    pb_loading_payment.setVisibility(View.GONE);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
    }

    private void dismissProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    rl_progress_bar.setVisibility(View.GONE);
                    sv_customer_edit_pp_profile.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Business rules: company name is required, email is optional but must be valid if typed, and
     * state and city are required. Every check runs so all errors show at once. For example, an
     * empty company name with city_id 0 returns false and shows both errors.
     */
    public boolean checkBusinessValidation() {
        boolean valid = true;
        if (ed_company_name.getText().length() <= 0) {
            til_company_name.setError(getString(R.string.required));
            valid = false;
        } else {
            til_company_name.setErrorEnabled(false);
        }
        if (ed_email.getText().length() != 0 && !CustomerUtils.isValidEmail(ed_email.getText().toString())) {
            tin_email.setError(getString(R.string.customerContactFragment_email_valid_error));
            valid = false;
        } else {
            tin_email.setErrorEnabled(false);
        }
        if (mState == null || mState.trim().equalsIgnoreCase("")) {
            tv_state_error.setVisibility(View.VISIBLE);
            tv_state_error.setText(getString(R.string.required));
            // A missing state also reloads the state spinner, so the user has a list to pick from.
            setStates(mState, mCountry_code);
            valid = false;
        } else {
            tv_state_error.setVisibility(View.GONE);
            tv_state_error.setText("");
        }
        if (city_id == 0) {
            tv_city_error.setVisibility(View.VISIBLE);
            tv_city_error.setText(getString(R.string.required));
            valid = false;
        } else {
            tv_city_error.setVisibility(View.GONE);
            tv_city_error.setText("");
        }
        return valid;
    }

    /**
     * Personal rules differ from checkBusinessValidation in one way: the email is required and
     * must be valid. The state and city checks are the same. It is also called after a city pick
     * and after each address lookup, so errors update while the user edits.
     */
    public boolean checkValidation() {
        boolean valid = true;
        if (ed_email.getText().length() <= 0) {
            tin_email.setError(getString(R.string.required));
            valid = false;
        } else {
            if (!CustomerUtils.isValidEmail(ed_email.getText().toString())) {
                valid = false;
                tin_email.setError(getString(R.string.customerContactFragment_email_valid_error));
            } else {
                tin_email.setErrorEnabled(false);
            }
        }
        if (mState == null || mState.trim().equalsIgnoreCase("")) {
            tv_state_error.setVisibility(View.VISIBLE);
            tv_state_error.setText(getString(R.string.required));
            setStates(mState, mCountry_code);
            valid = false;
        } else {
            tv_state_error.setVisibility(View.GONE);
            tv_state_error.setText("");
        }
        if (city_id == 0) {
            tv_city_error.setVisibility(View.VISIBLE);
            tv_city_error.setText(getString(R.string.required));
            valid = false;
        } else {
            tv_city_error.setVisibility(View.GONE);
            tv_city_error.setText("");
        }
        return valid;
    }

    /**
     * Called by DefaultPaymentAdapter when a card is made default. The new id is stored on
     * personalProfile, which mDefaultPaymentActive reads at save time, and the adapter is rebuilt
     * to show the new default. With personalProfile still null the update fails and is only
     * logged.
     */
    @Override
    public void onSetDefaultPayment(int paymentMethodID) {
        try {
            personalProfile.setDefault_payment_method_id(paymentMethodID);
            defaultPaymentAdapter = new DefaultPaymentAdapter(CustomerPersonalBusinessProfileActivity.this, customerPaymentMethods, personalProfile.getDefault_payment_method_id(), customer_id, isEditBusinessProfile, isAddBusinessProfile, business_profile_id);
            rv_payments_method.setAdapter(defaultPaymentAdapter);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * The address fields, unit number included, are cleared before the place is fetched.
     * setAddress never fills the unit number, so an old unit does not stay with a new street.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ed_suburb.setText("");
        ed_post_code.setText("");
        ed_street_name.setText("");
        ed_street_number.setText("");
        ed_unit_no.setText("");
        onPlaceClick(resultList, position);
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
     * The map view has to be given the activity's resume, pause and destroy events to draw and
     * release itself; these three overrides pass them on.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (mMapView != null) {
            mMapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Fetches the tapped prediction's details on a worker thread and passes its coordinates to
     * setAddress. Tasks.await blocks and may not be called on the main thread, which is why the
     * fetch runs on a separate thread. Only the coordinates from the requested fields are used.
     * Without coordinates, 0.0 and 0.0 are geocoded.
     */
    @Override
    public void onPlaceClick(ArrayList<PlaceAutocomplete> mResultList, int position) {
        if (mResultList != null) {
            try {
                if (MainApplication.isConnected) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                FetchPlaceRequest request = FetchPlaceRequest.builder(String.valueOf(mResultList.get(position).placeId),
                                        Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS))
                                        .setSessionToken(token)
                                        .build();
                                Task<FetchPlaceResponse> responseTask = placesClient.fetchPlace(request);
                                FetchPlaceResponse place = Tasks.await(responseTask);
                                LatLng latLng = place.getPlace().getLatLng();
                                double lat = 0.0, lon = 0.0;
                                if (latLng != null) {
                                    lat = latLng.latitude;
                                    lon = latLng.longitude;
                                }
                                setAddress(lat, lon);

                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                                MsgWrapper.MsgServerErrors();
                                runOnUiThread(() -> {
                                    autoCompView.setText("");
                                    city = "";
                                    mState = "";
                                    city_id = 0;
                                    tv_city.setText("");
                                });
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
     * Confirmation dialog built on MainApplication.sLastActivity. Delete starts
     * deleteBusinessProfile, and cancel only closes the dialog.
     */
    private void showDeleteBusinessProfileDialog() {
        try {
            String bodyContent = MainApplication.sLastActivity.getResources().getString(R.string.are_you_sure_you_want_to_delete_business_profile);
            final AlertDialog deleteProfileDialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                    .setTitle(MainApplication.sLastActivity.getString(R.string.Confirm))
                    .setMessage(bodyContent)
                    .setPositiveButton(MainApplication.sLastActivity.getString(R.string.delete), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            deleteBusinessProfile();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(MainApplication.sLastActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            // Button colors are set in the show listener because getButton returns the buttons
            // only once the dialog is shown.
            deleteProfileDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    deleteProfileDialog
                            .getButton(AlertDialog.BUTTON_POSITIVE)
                            .setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color
                                    .colorPrimary));
                    deleteProfileDialog
                            .getButton(AlertDialog.BUTTON_NEGATIVE)
                            .setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
                }
            });
            deleteProfileDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * Enables or disables the save action and, when visible, the delete action on the UI thread.
     * Save and delete threads call it to block repeat taps while a request runs.
     */
    private void changeSubmitButtonState(boolean isEnable) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_save.setEnabled(isEnable);
                    if (tv_delete_profile.getVisibility() == View.VISIBLE) {
                        tv_delete_profile.setEnabled(isEnable);
                    }
                }
            });

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Hides the form and shows the error block with the given icon and texts. It runs on
     * MainApplication.sLastActivity's UI thread, so the load threads can call it directly.
     */
    private void showErrorView(Drawable icon, String error_title, String error_description) {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ll_error.setVisibility(View.VISIBLE);
                    sv_customer_edit_pp_profile.setVisibility(View.GONE);
                    img_error_icon.setImageDrawable(icon);
                    tv_error_msg.setText(error_title);
                    tv_error_description.setText(error_description);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }
    /**
     * While a save or delete is in flight the screen stays open and a short "please wait" snackbar
     * is shown. Otherwise it finishes with no result set.
     */
    @Override
    public void onBackPressed() {
        if (isAddEditDelete) {
            Snackbar.make(tv_save, MainApplication.sLastActivity.getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();
        } else {
            finish();
        }
    }


    /**
     * Returns the profile's default card id only if a card in the current list has that id and a
     * payment type id equal to gateway_payment_id; otherwise 0. For example, default 12 with card
     * 12 of type 5 returns 12 when the gateway is 5 and 0 when it is 3. It also returns 0 when
     * personalProfile is null or the list is empty.
     */
    private int mDefaultPaymentActive() {
        if (customerPaymentMethods != null && customerPaymentMethods.size() > 0) {
            for (CustomerPaymentMethod paymentMethod: customerPaymentMethods){
                if(personalProfile != null){
                    if(paymentMethod.getId() == personalProfile.getDefault_payment_method_id() && paymentMethod.getPayment_type_id() == gateway_payment_id){
                        return personalProfile.getDefault_payment_method_id();
                    }
                }
            }
        }
            return 0;
    }

    /**
     * Loads the states of country_code on a worker thread, builds a spinner adapter, installs it
     * on the UI thread and selects state using getIndex. The selection listener then keeps mState
     * in step with the spinner. Every call starts a new request, so overlapping calls each replace
     * the adapter when their response arrives.
     */
    public void setStates(final String state, final String country_code) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        CustomerStatesResponse customerStatesResponse = RequestWrapper.getCountryStates(country_code, "");
                        if (customerStatesResponse != null) {
                            List<String> stateList = customerStatesResponse.getStates();
                            // The array gets one spare slot past the real states; getCount() hides
                            // it, so it is never shown as a row. It stays empty and is selected
                            // when a named state matches none.
                            final String[] stateArray = new String[stateList.size() + 1];
                            stateArray[stateList.size()] = "";

                            for (int i = 0; i < stateList.size(); i++) {
                                stateArray[i] = stateList.get(i);
                            }

                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(CustomerPersonalBusinessProfileActivity.this,
                                    R.layout.spr_item,
                                    R.id.tv_item, stateArray) {
                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    View v = super.getView(position, convertView, parent);

                                    if (position == getCount()) {
                                        ((TextView) v.findViewById(R.id.tv_item)).setText("");
                                        ((TextView) v.findViewById(R.id.tv_item)).setHint(getItem(getCount()));
                                    } else {
                                        // Each drawn row whose text matches state exactly, case
                                        // included, selects its own position again while the list
                                        // renders.
                                        if (stateArray[position].equals(state)) {
                                            sprStates.setSelection(position);
                                        }
                                    }
                                    return v;
                                }

                                @Override
                                public int getCount() {
                                    return super.getCount() - 1; // the last item is not displayed, it is used as hint
                                }
                            };
                            // The adapter is posted to MainApplication.sLastActivity's UI thread;
                            // with that reference null the loaded states are dropped.
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            sprStates.setAdapter(adapter);
                                            // getIndex falls back to 0 for a null or empty
                                            // state, so the first entry is selected and
                                            // onItemSelected writes it into mState; a named
                                            // state that matches none selects the empty spare
                                            // slot instead, and mState is emptied.
                                            sprStates.setSelection(getIndex(sprStates, state));

                                            sprStates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                @Override
                                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                    // A change of state name clears the city, since a
                                                    // city belongs to one state. The comparison ignores
                                                    // case. The first selection after mState was null
                                                    // keeps the city, so a loaded profile's city
                                                    // survives the spinner's first callback.
                                                    String old_state = mState;
                                                    mState = parent.getItemAtPosition(position).toString();
                                                    if (old_state != null && !old_state.equalsIgnoreCase(mState)) {
                                                        city = "";
                                                        city_id = 0;
                                                        tv_city.setText("");
                                                    }
                                                }

                                                @Override
                                                public void onNothingSelected(AdapterView<?> parent) {

                                                }
                                            });

                                        } catch (Exception e) {
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                            e.printStackTrace();
                                        }
                                    }
                                });

                            }
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            }).start();

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Matches without regard to case; returns 0 for a null or empty name, and the spare slot past
     * the states, spinner.getCount(), for a name that matches nothing.
     */
    private int getIndex(Spinner spinner, String myString) {
        int index = myString == null || myString.trim().isEmpty() ? 0 : spinner.getCount();
        // The spare slot is outside getCount, so the loop checks only real states. With states A,
        // B and C, "b" gives 1, "Z" gives 3 (the spare slot) and null or blank gives 0.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Sets up the embedded map as a fixed preview: compass on, my-location button and map toolbar
     * off, scroll and zoom gestures disabled. A tap opens the same picker as tv_pick_by_map. The
     * marker is drawn from the current lat and lon, since setProfile or setAddress may have run
     * before the map existed.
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
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            googleMap.getUiSettings().setScrollGesturesEnabled(false);
            googleMap.getUiSettings().setZoomGesturesEnabled(false);
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    Intent intent = new Intent(CustomerPersonalBusinessProfileActivity.this, SearchAddressOnMapActivity.class);
                    intent.putExtra("latitude", lat);
                    intent.putExtra("longitude", lon);
                    intent.putExtra("isFromSearch", true);
                    intent.putExtra("place_type", "profile");
                    startActivityForResult(intent, REQUEST_PICK_ADDRESS_BY_MAP);
                }
            });
            addMarker(googleMap, lat, lon);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Markers added so far, keyed by coordinate. addMarker removes each one before adding the new
     * marker, so only the latest point is drawn.
     */
    private Map<LatLng, Marker> map = new HashMap<LatLng, Marker>();

    /**
     * Centers the camera on the point, animates to zoom level 15 and places one marker there in
     * the primary color. A null map, such as before onMapReady, makes the first camera call fail,
     * and the outer catch only logs it.
     */
    private void addMarker(GoogleMap googleMap, double lat, double lon) {
        try {
            CameraUpdate center =
                    CameraUpdateFactory.newLatLng(new LatLng(lat,
                            lon));
            CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);

            googleMap.moveCamera(center);
            googleMap.animateCamera(zoom);

            LatLng coordinate = new LatLng(lat, lon);
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.title("");
            markerOptions.position(coordinate);

            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(Utils.getMarkerBitmapFromView(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary))));
            try {
                // remove previously added markers
                if (map != null && !map.isEmpty()) {
                    for (Map.Entry<LatLng, Marker> entry : map.entrySet()) {
                        Marker m = map.get(entry.getKey());
                        if (m != null) {
                            m.remove();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Marker marker = googleMap.addMarker(markerOptions);
            map.put(coordinate, marker);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the coordinates and copies them into the latitude and longitude fields as Java's
     * double text. For example -33.8688 becomes "-33.8688" and 0.0 becomes "0.0". "0.0" has 3
     * characters, so it passes the focus listeners' length check.
     */
    private void setLatLon(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
        ed_lat.setText(this.lat + "");
        ed_lon.setText(this.lon + "");
    }
}
