package au.jallemex.customer.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Address;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.dialog.newbooking.MissingAddressForNewBookingDialog;
import au.jallemex.app.interfaces.OnSaveMissingAddress;
import au.jallemex.app.service.GPSTracker;
import au.jallemex.customer.db.CustomerPlaceHistory;
import au.jallemex.customer.dialog.CustomerMissingAddressForNewBookingDialog;
import au.jallemex.customer.interfaces.OnChangeAddress;
import au.jallemex.customer.response.CustomerCityResponse;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tomergoldst.tooltips.ToolTip;
import com.tomergoldst.tooltips.ToolTipsManager;

import dk.waxing.app.R;

/**
 * The activity is its own map-ready callback and, from onMapReady on, its own camera move and idle
 * listener, so map readiness and every pan reach the methods below on the same instance.
 */
public class SearchAddressOnMapActivity extends CustomerBaseActivity
        implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraMoveListener {
    private static final String TAG = SearchAddressOnMapActivity.class.getName();
    /**
     * Null until onMapReady runs; updateLocationUI, drawMarker and getSelectedPoint check for
     * null, while cameraUpdate relies on its catch block instead.
     */
    private GoogleMap googleMap;
    /**
     * dropPinView is the pin drawn over the map centre and dotPin the small dot shown while the
     * camera moves; createSelectPoint replaces both with fresh views attached to mapView, so any
     * earlier reference becomes stale after it runs.
     */
    ImageView dropPinView, dotPin;
    ViewGroup rlroot;
    /**
     * Comes from the launch intent or a search result when isFromSearch is set, otherwise from the
     * fused provider or GPSTracker; updateLocationUI centres on it when present and queries the
     * device when it is null, and it is cleared when permission is missing.
     */
    private Location mLastKnownLocation;
    private MapView mapView;
    ImageView iv_search;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    /**
     * Set true after a real grant, but also whenever coordinates come from a search, so
     * updateLocationUI takes its centring branch for the searched point.
     */
    private boolean locationPermissionGranted;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    TextView tv_confirm_address, tv_main_location, tv_active_gps;
    ViewGroup rl_confirm_address;
    private String access_token;
    /**
     * Last point chosen by location lookup or a map tap; drawMarker centres its circle here, and
     * getSelectedPoint returns it only while the map projection is unavailable.
     */
    private LatLng selectedLocation;
    /**
     * Zoom applied by every cameraUpdate call.
     */
    private int zoomLevel = 18;
    ToolTip.Builder builder;
    ToolTipsManager mToolTipsManager;
    CardView cv_my_location, cv_address_title_box, cv_check_gps;
    ProgressBar pb_confirm_address;
    /**
     * isGpsEnable decides in onMapReady whether the map can be panned, mMapIsTouched follows
     * finger down and up in dispatchTouchEvent, and isShowNotOperateTip keeps showNotOperateView
     * from stacking tooltips.
     */
    boolean isGpsEnable = false, mMapIsTouched, isShowNotOperateTip = false;
    public static final int REQUEST_CODE_MAP_ACTIVITY = 1000;
    /**
     * Every setResult call in this class uses this code, whether or not extras are attached.
     */
    public static final int RESULT_CODE_MAP_ACTIVITY = 55;
    /**
     * Falls back to -1 when the preference is absent; sent with saveCustomerAddress.
     */
    private int customer_id;
    /**
     * When true, onMapReady skips getDeviceLocation so the coordinate from the intent or search is
     * not replaced by the device position.
     */
    boolean isFromSearch = false;
    /**
     * Selects the branch taken in confirmSelectedAddress and is forwarded to the search screen and
     * the missing-address dialogs.
     */
    String place_type;
    /**
     * These three are filled only from a search result and serve as fallbacks in the default
     * confirm branch when the server gives no city id, state or city name.
     */
    int mCity_id = 0;
    String mState;
    String mCity_name;
    /**
     * Request code for SearchAddressActivity, handled in onActivityResult.
     */
    public final int REQUEST_SEARCH_ADDRESS = 666;
    /**
     * Country the pin must fall in; setAddressFromLatLng disables confirming when the geocoded
     * country code differs from it.
     */
    String mCountry_code;
    /**
     * Passed to MissingAddressForNewBookingDialog in the fieldworker first-address case.
     */
    private int position = 0;
    /**
     * Passed unchanged to every CustomerMissingAddressForNewBookingDialog this screen opens.
     */
    private int isAddEdit;
    /**
     * Incremented on the UI thread for each label lookup; only the latest lookup updates the UI.
     */
    private int addressRequestSeq = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_search_on_map);
        // Hardware acceleration is switched on for the window before any map view is inflated into
        // use.
        Utils.setHardwareAcceleratedON(this.getWindow());
        statusBarColor();
        mapView = findViewById(R.id.mv_search_address);
        tv_main_location = findViewById(R.id.tv_main_location);
        iv_search = findViewById(R.id.iv_search);
        pb_confirm_address = findViewById(R.id.pb_confirm_address);
        tv_confirm_address = findViewById(R.id.tv_confirm_address);
        rl_confirm_address = findViewById(R.id.rl_confirm_address);
        cv_my_location = findViewById(R.id.cv_my_location);
        cv_address_title_box = findViewById(R.id.cv_address_title_box);
        cv_check_gps = findViewById(R.id.cv_check_gps);
        tv_active_gps = findViewById(R.id.tv_active_gps);
        rlroot = findViewById(R.id.rlroot);
        // All setup below is in one try block: an exception is recorded to Crashlytics and the
        // remaining wiring after the failing step does not run.
        try {
            // An absent token reads as an empty string and an absent id as -1; both are later sent
            // with saveCustomerAddress.
            SharedPreferences mPreferences = MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
            access_token = mPreferences.getString("access_code", "");
            customer_id = mPreferences.getInt("customer_id", -1);
            // Each tap builds a new GPSTracker, moves the camera to its coordinates and refreshes
            // the label; selectedLocation is not changed here, but the camera idle that follows
            // reads the pin point again.
            cv_my_location.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GPSTracker tracker = new GPSTracker(SearchAddressOnMapActivity.this);
                    cameraUpdate(new LatLng(tracker.getLatitude(), tracker.getLongitude()));
                    setAddressFromLatLng(tracker.getLatitude(), tracker.getLongitude());
                }
            });
            // Created early so the tooltip builder and getSelectedPoint have a non-null view; it
            // is not attached to any layout until createSelectPoint swaps in a view that is added
            // to mapView.
            dropPinView = new ImageView(this);
            dropPinView.setImageResource(R.drawable.ic_location_point);
            // Uses the logged-in user's country code only when the user, the code and a non-empty
            // value all exist; otherwise Constants.COUNTRY_NAME_CODE decides which country counts
            // as served.
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getCountry_code() != null &&
                    !MainApplication.getLoginUser().getCountry_code().equalsIgnoreCase("")) {
                mCountry_code = MainApplication.getLoginUser().getCountry_code();
            } else {
                mCountry_code = Constants.COUNTRY_NAME_CODE;
            }
            // Runs before getMapAsync so isGpsEnable is already decided when onMapReady reads it
            // to enable or lock gestures.
            checkGPS();
            mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
            // A null bundle means no saved map state is restored, even after recreation.
            mapView.onCreate(null);
            mapView.getMapAsync(this);
            // Missing coordinate extras read as 0, which the check further down treats as no
            // coordinate.
            if (getIntent() != null) {
                double latitude = getIntent().getDoubleExtra("latitude", 0);
                double longitude = getIntent().getDoubleExtra("longitude", 0);
                isFromSearch = getIntent().getBooleanExtra("isFromSearch", false);
                position = getIntent().getIntExtra("position", 0);
                isAddEdit = getIntent().getIntExtra("isAddEdit", 0);

                place_type = getIntent().getStringExtra("place_type");

                // Seeds mLastKnownLocation with the passed point and marks permission granted, so
                // updateLocationUI centres on this point instead of asking the device.
                if (isFromSearch) {
                    mLastKnownLocation = new Location("");
                    mLastKnownLocation.setLatitude(latitude);
                    mLastKnownLocation.setLongitude(longitude);
                    locationPermissionGranted = true;
                }
                // Sends a broadcast carrying this class's name when the caller asks for it; what
                // receivers do with it is decided elsewhere.
                if (getIntent().getBooleanExtra("isFinishAll", false)) {
                    Intent broadcastIntent = new Intent("FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION");
                    broadcastIntent.putExtra("className", SearchAddressOnMapActivity.class.getName());
                    sendBroadcast(broadcastIntent);
                }
                // If either coordinate is exactly 0, including both being absent, the my-location
                // button is clicked 1400 ms later so its listener centres on the GPSTracker
                // position; a point with latitude 0 also takes this path.
                if (latitude == 0 || longitude == 0) {
                    try {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                cv_my_location.performClick();
                            }
                        }, 1400);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Confirming is routed through confirmSelectedAddress, which chooses the result by
            // place_type.
            rl_confirm_address.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmSelectedAddress();
                }
            });
            // Opens the text search with the same place_type; a chosen place returns through
            // onActivityResult under REQUEST_SEARCH_ADDRESS.
            cv_address_title_box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent mIntent = new Intent(SearchAddressOnMapActivity.this, SearchAddressActivity.class);
                    mIntent.putExtra("place_type", place_type);
                    startActivityForResult(mIntent, REQUEST_SEARCH_ADDRESS);
                }
            });
            // When GPSTracker can now get a location, the normal controls are restored and the map
            // is requested again so onMapReady reapplies gestures with isGpsEnable true; otherwise
            // GPSTracker is asked to enable GPS. Permission is checked in both cases.
            tv_active_gps.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GPSTracker tracker = new GPSTracker(SearchAddressOnMapActivity.this);
                    if (tracker.canGetLocation()) {
                        cv_check_gps.setVisibility(View.GONE);
                        rl_confirm_address.setVisibility(View.VISIBLE);
                        cv_my_location.setVisibility(View.VISIBLE);
                        isGpsEnable = true;
                        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(SearchAddressOnMapActivity.this);
                        mapView.getMapAsync(SearchAddressOnMapActivity.this);
                    } else {
                        isGpsEnable = false;
                        tracker.enablingGPS();
                    }
                    getLocationPermission();
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

    /**
     * Shows either the GPS prompt card or the confirm and my-location controls, never both, and
     * records the outcome in isGpsEnable for onMapReady.
     */
    private void checkGPS() {
        GPSTracker gpsTracker = new GPSTracker(this);
        if (!gpsTracker.canGetLocation()) {
            cv_check_gps.setVisibility(View.VISIBLE);
            rl_confirm_address.setVisibility(View.GONE);
            cv_my_location.setVisibility(View.GONE);
            isGpsEnable = false;
        } else {
            cv_check_gps.setVisibility(View.GONE);
            rl_confirm_address.setVisibility(View.VISIBLE);
            cv_my_location.setVisibility(View.VISIBLE);
            isGpsEnable = true;
        }
    }

    /**
     * On API 21 and above, draws the status bar background in a colour from resources; earlier
     * versions keep the default bar.
     */
    private void statusBarColor() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window mWindow = getWindow();
                mWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                mWindow.setStatusBarColor(ContextCompat.getColor(this, R.color.color_gray_333_transparent_30));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getSelectedPoint also starts a label refresh as a side effect; when the map is ready it
     * returns the point under the pin tip, otherwise the stored selectedLocation.
     */
    private void confirmSelectedAddress() {
        LatLng latLng = getSelectedPoint();
        // These modes need only coordinates: they return latitude and longitude at once, with no
        // geocoding or city lookup.
        if (place_type != null && (place_type.equalsIgnoreCase("profile") ||
                place_type.equalsIgnoreCase("fieldworker_create_customer") || place_type.equalsIgnoreCase("add_edit_address_booking_details"))) {
            Intent locationIntent = new Intent();
            locationIntent.putExtra("latitude", latLng.latitude);
            locationIntent.putExtra("longitude", latLng.longitude);
            setResult(RESULT_CODE_MAP_ACTIVITY, locationIntent);
            finish();
        } else if (place_type != null && place_type.equalsIgnoreCase("make_booking_location_page_first_address")) {
            Address address = Utils.getAddress(SearchAddressOnMapActivity.this, latLng.latitude, latLng.longitude);
            String subThoroughfare = "";
            String thoroughfare = "";
            String locality = "";
            String postalCode = "";
            String countryName = "";
            String countryCode = "";
            if (address != null) {
                subThoroughfare = address.getSubThoroughfare();
                thoroughfare = address.getThoroughfare();
                locality = address.getLocality();
                postalCode = address.getPostalCode();
                countryName = address.getCountryName();
                countryCode = address.getCountryCode();
            }
            CustomerUtils.setNewBookingAddress(address != null ? address.getAddressLine(0) : "", "",
                    CustomerUtils.newBooking.getBookingState(),
                    postalCode, thoroughfare,
                    subThoroughfare, locality, countryName,
                    countryCode, CustomerUtils.newBooking.getBookingCityId(),
                    CustomerUtils.newBooking.getBookingCity(),
                    latLng.latitude, latLng.longitude);
            // Marks the shared booking as having an address before returning the coordinates.
            CustomerUtils.newBooking.setAddressSelected(true);

            Intent locationIntent = new Intent();
            locationIntent.putExtra("latitude", latLng.latitude);
            locationIntent.putExtra("longitude", latLng.longitude);
            setResult(RESULT_CODE_MAP_ACTIVITY, locationIntent);
            finish();
        } else if (place_type != null && place_type.equalsIgnoreCase("make_booking_location_page_second_address")) {
            // Second and third booking addresses go through getCityIdAuto, which resolves city and
            // state and returns a BookingAddress or opens a dialog.
            getCityIdAuto("make_booking_location_page_second_address", latLng);
        } else if (place_type != null && place_type.equalsIgnoreCase("make_booking_location_page_third_address")) {
            getCityIdAuto("make_booking_location_page_third_address", latLng);
        } else if (place_type != null && place_type.equalsIgnoreCase("fieldworker_make_booking_location_page_first_address")) {
            Address address = Utils.getAddress(SearchAddressOnMapActivity.this, latLng.latitude, latLng.longitude);
            String subThoroughfare = "";
            String thoroughfare = "";
            String locality = "";
            String postalCode = "";
            if (address != null) {
                subThoroughfare = address.getSubThoroughfare();
                thoroughfare = address.getThoroughfare();
                locality = address.getLocality();
                postalCode = address.getPostalCode();
            }
            Utils.newBooking.setBookingUnitNumber(CustomerUtils.newBooking.getBookingUnitNumber());
            Utils.newBooking.setBookingStreet(address != null ? address.getAddressLine(0) : "");
            Utils.newBooking.setBookingStreetNumber(subThoroughfare);
            Utils.newBooking.setBookingStreetName(thoroughfare);
            Utils.newBooking.setBookingSubUrb(locality);
            Utils.newBooking.setBookingPostCode(postalCode);
            Utils.newBooking.setBookingLatitude(latLng.latitude);
            Utils.newBooking.setBookingLongitude(latLng.longitude);
            Utils.newBooking.setBookingState(Utils.newBooking.getBookingState());
            Utils.newBooking.setBookingCityId(Utils.newBooking.getBookingCityId());
            Utils.newBooking.setAddressSelected(true);
            Intent locationIntent = new Intent();
            locationIntent.putExtra("latitude", latLng.latitude);
            locationIntent.putExtra("longitude", latLng.longitude);
            setResult(RESULT_CODE_MAP_ACTIVITY, locationIntent);
            finish();
        } else if (place_type != null && place_type.equalsIgnoreCase("fieldworker_make_booking_location_page_second_address")) {
            getCityIdAuto("fieldworker_make_booking_location_page_second_address", latLng);
        } else if (place_type != null && place_type.equalsIgnoreCase("fieldworker_make_booking_location_page_third_address")) {
            getCityIdAuto("fieldworker_make_booking_location_page_third_address", latLng);
        } else if (place_type != null && place_type.equalsIgnoreCase("address_property")) {

            Intent locationIntent = new Intent();
            locationIntent.putExtra("latitude", latLng.latitude);
            locationIntent.putExtra("longitude", latLng.longitude);
            setResult(RESULT_CODE_MAP_ACTIVITY, locationIntent);
            finish();
        } else if (place_type != null && place_type.equalsIgnoreCase("home")) {
            // home, work and the saved-address modes also use getCityIdAuto; for home, work and
            // add_saved_addresses it additionally saves the address to the server.
            getCityIdAuto("home", latLng);
        } else if (place_type != null && place_type.equalsIgnoreCase("work")) {
            getCityIdAuto("work", latLng);
        } else if (place_type != null && place_type.equalsIgnoreCase("add_saved_addresses")) {
            getCityIdAuto("add_saved_addresses", latLng);
        } else if (place_type != null && place_type.equalsIgnoreCase("edit_saved_addresses")) {
            getCityIdAuto("edit_saved_addresses", latLng);
        } else {
            if (MainApplication.isConnected) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // showProgress posts its work to the UI thread, so it can be called
                            // from this worker.
                            showProgress();
                            // Server lookup by coordinate supplies city id, state and city name; a
                            // null response sends the user straight to the missing-address dialog
                            // without updating the booking.
                            CustomerCityResponse mCustomerCityResponse = RequestWrapper.getAddressFromCoordinate(latLng);
                            Address address = Utils.getAddress(SearchAddressOnMapActivity.this, latLng.latitude, latLng.longitude);

                            if (mCustomerCityResponse != null) {
                                String state = "";
                                String city_name = "";
                                int city_id = 0;
                                if (mCustomerCityResponse.getCities() != null) {
                                    city_id = mCustomerCityResponse.getCities().getCity_id();
                                    state = mCustomerCityResponse.getCities().getState();
                                    city_name = mCustomerCityResponse.getCities().getCity_name();
                                }
                                String subThoroughfare = "";
                                String thoroughfare = "";
                                String locality = "";
                                String postalCode = "";
                                String countryName = "";
                                String countryCode = "";
                                if (address != null) {
                                    subThoroughfare = address.getSubThoroughfare();
                                    thoroughfare = address.getThoroughfare();
                                    locality = address.getLocality();
                                    postalCode = address.getPostalCode();
                                    // State falls back to the geocoder's admin area when the
                                    // server gave none.
                                    if (state == null || state.isEmpty())
                                        state = address.getAdminArea();
                                    countryName = address.getCountryName();
                                    countryCode = address.getCountryCode();
                                }
                                // Remaining gaps are filled from the last search result: for
                                // example a server city id of 0 with mCity_id 7 gives 7, while 0
                                // in both stays 0 and leads to the dialog below.
                                city_id = city_id == 0 ? mCity_id : city_id;
                                state = state == null || state.equalsIgnoreCase("") ? mState : state;
                                city_name = city_name == null || city_name.equalsIgnoreCase("") ? mCity_name : city_name;

                                // The shared booking is updated before the completeness check, so
                                // it holds this address even when the dialog is shown next.
                                CustomerUtils.setNewBookingAddress(address != null ? address.getAddressLine(0) : "", "",
                                        state, postalCode, thoroughfare,
                                        subThoroughfare, locality, countryName,
                                        countryCode, city_id, city_name,
                                        latLng.latitude, latLng.longitude);
                                CustomerUtils.newBooking.setAddressSelected(true);

                                // A blank state or a city id of 0 counts as incomplete: the
                                // customer missing-address dialog opens on
                                // MainApplication.sLastActivity's UI thread and fragment manager,
                                // and saving it sets an empty result and finishes this screen.
                                if (state == null || state.trim().isEmpty() || city_id == 0) {
                                    if (MainApplication.sLastActivity != null) {
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    CustomerMissingAddressForNewBookingDialog.getInstance(null, latLng.latitude, latLng.longitude, new OnSaveMissingAddress() {
                                                        @Override
                                                        public void onSave(String place_type, int item_position, String place, BookingAddress mBookingAddress) {
                                                            Intent intent = new Intent();
                                                            setResult(RESULT_CODE_MAP_ACTIVITY, intent);
                                                            finish();
                                                        }

                                                        // Deleting from this dialog has no effect here.
                                                        @Override
                                                        public void onDelete() {

                                                        }
                                                    }, isAddEdit, null, 0, 0, 0, place_type)
                                                            .show(MainApplication.sLastActivity.getSupportFragmentManager(), "CustomerMissingAddressForNewBookingDialog");
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    // Complete addresses are stored in place history; only the
                                    // "current" mode also writes them to shared preferences, and
                                    // the result intent carries no extras.
                                    CustomerPlaceHistory.saveAddressToHistory(latLng.latitude, latLng.longitude, city_id, city_name,
                                            state, postalCode, subThoroughfare, thoroughfare, countryCode, countryName, locality, address != null ? address.getAddressLine(0) : "", "");
                                    if (place_type != null && place_type.equalsIgnoreCase("current")) {
                                        CustomerSharedPreferenceConstant.setSharedPreferenceCurrentAddress(MainApplication.getContext(), address != null ? address.getAddressLine(0) : "", postalCode, state, thoroughfare, subThoroughfare,
                                                locality, countryName, countryCode, city_id,city_name,
                                                String.valueOf(latLng.latitude), String.valueOf(latLng.longitude));
                                    }
                                    Intent locationIntent = new Intent();
                                    setResult(RESULT_CODE_MAP_ACTIVITY, locationIntent);
                                    finish();
                                }
                            } else {
                                // Server returned nothing: the dialog opens with no prefilled
                                // address, and saving only finishes this screen without calling
                                // setResult.
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                CustomerMissingAddressForNewBookingDialog.getInstance(null, latLng.latitude, latLng.longitude, new OnSaveMissingAddress() {
                                                    @Override
                                                    public void onSave(String place_type, int item_position, String place, BookingAddress mBookingAddress) {
                                                        finish();
                                                    }

                                                    @Override
                                                    public void onDelete() {

                                                    }
                                                }, isAddEdit, null, 0, 0, 0, place_type)
                                                        .show(MainApplication.sLastActivity.getSupportFragmentManager(), "CustomerMissingAddressForNewBookingDialog");

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }

                            // Reached after either outcome, and also called in the catch block, so
                            // the confirm button becomes usable again.
                            dismissProgress();
                        } catch (Exception e) {
                            dismissProgress();
                            e.printStackTrace();
                        }
                    }
                }).start();


            } else {
                MsgWrapper.MsgNoInternetConnection();
            }
        }
    }

    /**
     * The parameter place_type shadows the field; conditions that depend on the screen's own mode
     * refer to SearchAddressOnMapActivity.this.place_type explicitly. Connectivity is checked
     * inside the worker thread.
     */
    private void getCityIdAuto(String place_type, LatLng latLng) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (MainApplication.isConnected) {
                        showProgress();
                        CustomerCityResponse mCustomerCityResponse = RequestWrapper.getAddressFromCoordinate(latLng);
                        Address address = Utils.getAddress(SearchAddressOnMapActivity.this, latLng.latitude, latLng.longitude);
                        // Second addresses get id 2 and third addresses id 3; every other mode
                        // leaves the id unset.
                        BookingAddress bookingAddress = new BookingAddress();
                        if (place_type.equalsIgnoreCase("make_booking_location_page_second_address") ||
                                place_type.equalsIgnoreCase("fieldworker_make_booking_location_page_second_address")) {
                            bookingAddress.setId(2);
                        } else if (SearchAddressOnMapActivity.this.place_type.equalsIgnoreCase("make_booking_location_page_third_address") ||
                                place_type.equalsIgnoreCase("fieldworker_make_booking_location_page_third_address")) {
                            bookingAddress.setId(3);
                        }

                        String state = "";
                        String city_name = "";
                        int city_id = 0;
                        // Server values start as empty strings and 0 and are overwritten only when
                        // the response and its cities part both exist; there is no fallback to
                        // mCity_id here.
                        if (mCustomerCityResponse != null) {
                            if (mCustomerCityResponse.getCities() != null) {
                                city_id = mCustomerCityResponse.getCities().getCity_id();
                                state = mCustomerCityResponse.getCities().getState();
                                city_name = mCustomerCityResponse.getCities().getCity_name();
                            }
                        }
                        String subThoroughfare = "";
                        String thoroughfare = "";
                        String locality = "";
                        String postalCode = "";
                        String countryCode = "";
                        String countryName = "";
                        // Each geocoder part is copied only when non-null, so the fields stay
                        // empty strings rather than null; state falls back to the admin area and
                        // city name to the locality when the server left them empty.
                        if (address != null) {
                            if (address.getSubThoroughfare() != null) {
                                subThoroughfare = address.getSubThoroughfare();
                            }
                            if (address.getThoroughfare() != null) {
                                thoroughfare = address.getThoroughfare();
                            }
                            if (address.getLocality() != null) {
                                locality = address.getLocality();
                            }
                            if (address.getPostalCode() != null) {
                                postalCode = address.getPostalCode();
                            }
                            if (state == null || state.isEmpty())
                                state = address.getAdminArea();
                            if (city_name == null || city_name.isEmpty()) {
                                if (address.getLocality() != null) {
                                    city_name = address.getLocality();
                                }
                            }
                            if (address.getCountryName() != null) {
                                countryName = address.getCountryName();
                            }
                            if (address.getCountryCode() != null) {
                                countryCode = address.getCountryCode();
                            }
                        }

                        // The unit or lot number is always empty here; the user can fill it
                        // through the missing-address dialog.
                        bookingAddress.setUnit_lot_number("");
                        bookingAddress.setStreet_number(subThoroughfare);
                        bookingAddress.setStreet_address(thoroughfare);
                        bookingAddress.setSuburb(locality);
                        bookingAddress.setPostcode(postalCode);
                        bookingAddress.setState(state);
                        bookingAddress.setCity_id(city_id);
                        bookingAddress.setCity_name(city_name);
                        bookingAddress.setCountry_code(countryCode);
                        bookingAddress.setLat(latLng.latitude);
                        bookingAddress.setLon(latLng.longitude);
                        // Only home, work and add_saved_addresses get a marker label, equal to the
                        // screen's place_type.
                        if (SearchAddressOnMapActivity.this.place_type != null &&
                                (SearchAddressOnMapActivity.this.place_type.equalsIgnoreCase("home") ||
                                        SearchAddressOnMapActivity.this.place_type.equalsIgnoreCase("work") ||
                                        SearchAddressOnMapActivity.this.place_type.equalsIgnoreCase("add_saved_addresses")))
                            bookingAddress.setMarker_label(SearchAddressOnMapActivity.this.place_type);

                        // Same completeness rule as the default branch: a blank state or city id 0
                        // hands the partly filled address to openMissingAddressDialog.
                        if (state == null || state.trim().isEmpty() || city_id == 0) {
                            openMissingAddressDialog(place_type, latLng.latitude, latLng.longitude, bookingAddress);
                        } else {
                            // For home, work and add_saved_addresses a complete address also
                            // becomes the shared booking address and is saved to the server.
                            if (SearchAddressOnMapActivity.this.place_type != null &&
                                    (SearchAddressOnMapActivity.this.place_type.equalsIgnoreCase("home") ||
                                            SearchAddressOnMapActivity.this.place_type.equalsIgnoreCase("work") ||
                                            SearchAddressOnMapActivity.this.place_type.equalsIgnoreCase("add_saved_addresses"))) {
                                CustomerUtils.setNewBookingAddress(address != null ? address.getAddressLine(0) : "", "", state,
                                        postalCode, thoroughfare,
                                        subThoroughfare, locality, countryName,
                                        countryCode, city_id,city_name,
                                        latLng.latitude, latLng.longitude);
                                CustomerUtils.newBooking.setAddressSelected(true);

                                if (MainApplication.isConnected) {
                                    MsgTypeResponse msgTypeResponse = RequestWrapper.saveCustomerAddress(access_token,
                                            customer_id,
                                            0,
                                            SearchAddressOnMapActivity.this.place_type,
                                            address != null ? address.getAddressLine(0) : "",
                                            "", postalCode, state, thoroughfare, subThoroughfare,
                                            locality, city_id, String.valueOf(latLng.latitude),
                                            String.valueOf(latLng.longitude));

                                    // Only a success response copies the server's customer address
                                    // id into bookingAddress; a null or failed response still
                                    // returns the address without that id.
                                    if (msgTypeResponse != null) {
                                        if (msgTypeResponse.getType() == Utils.MessageType.success) {
                                            bookingAddress.setCustomer_address_id(msgTypeResponse.getCustomer_address_id());
                                        }
                                    }
                                }
                            }

                            // The result carries the coordinates, the screen's place_type and the
                            // BookingAddress as an extra, which therefore has to be Serializable
                            // or Parcelable for putExtra to accept it.
                            Intent locationIntent = new Intent();
                            locationIntent.putExtra("latitude", latLng.latitude);
                            locationIntent.putExtra("longitude", latLng.longitude);
                            locationIntent.putExtra("place_type", SearchAddressOnMapActivity.this.place_type);
                            locationIntent.putExtra("bookingAddress", bookingAddress);
                            setResult(RESULT_CODE_MAP_ACTIVITY, locationIntent);
                            finish();
                        }
                        // Runs after both branches, so the progress is cleared even when the
                        // dialog path was taken.
                        dismissProgress();

                    } else {
                        // Offline, the message is shown and showProgress was never called, so
                        // there is nothing to dismiss.
                        MsgWrapper.MsgNoInternetConnection();
                    }
                } catch (Exception e) {
                    dismissProgress();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Runs on the UI thread. The fieldworker first-address mode and the customer first-address,
     * home, work and add_saved_addresses modes each open a dialog; every other mode, including
     * second and third booking addresses and edit_saved_addresses, returns the incomplete address
     * straight to the caller.
     */
    private void openMissingAddressDialog(final String mPlace_type, double latitude, double longitude, BookingAddress bookingAddress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mPlace_type.equalsIgnoreCase("fieldworker_make_booking_location_page_first_address")) {
                        try {
                            // Passes position so the dialog knows which booking address it edits;
                            // its onSave returns the dialog's own BookingAddress, not the local
                            // one.
                            MissingAddressForNewBookingDialog.getInstance(false, latitude, longitude,
                                    position, new OnSaveMissingAddress() {
                                        @Override
                                        public void onSave(String place_type, int item_position, String place, BookingAddress mBookingAddress) {
                                            Intent locationIntent = new Intent();
                                            locationIntent.putExtra("latitude", latitude);
                                            locationIntent.putExtra("longitude", longitude);
                                            locationIntent.putExtra("bookingAddress", mBookingAddress);
                                            setResult(RESULT_CODE_MAP_ACTIVITY, locationIntent);
                                            finish();
                                        }

                                        @Override
                                        public void onDelete() {

                                        }
                                    }, place_type)
                                    .show((getSupportFragmentManager()), "MissingAddressForNewBookingDialog");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (mPlace_type.equalsIgnoreCase("make_booking_location_page_first_address") ||
                            mPlace_type.equalsIgnoreCase("home") || mPlace_type.equalsIgnoreCase("work") || mPlace_type.equalsIgnoreCase("add_saved_addresses")) {
                        // Prefilled with the partly resolved bookingAddress; onSave returns the
                        // dialog's edited address together with this mode's place_type.
                        CustomerMissingAddressForNewBookingDialog.getInstance(bookingAddress, latitude, longitude, new OnSaveMissingAddress() {
                            @Override
                            public void onSave(String place_type, int item_position, String place, BookingAddress mBookingAddress) {
                                Intent locationIntent = new Intent();
                                locationIntent.putExtra("latitude", latitude);
                                locationIntent.putExtra("longitude", longitude);
                                locationIntent.putExtra("place_type", mPlace_type);
                                locationIntent.putExtra("bookingAddress", mBookingAddress);
                                setResult(RESULT_CODE_MAP_ACTIVITY, locationIntent);
                                finish();
                            }

                            @Override
                            public void onDelete() {

                            }
                        }, isAddEdit, null, 0, 0, 0, place_type)
                                .show((getSupportFragmentManager()), "CustomerMissingAddressForNewBookingDialog");
                    } else {
                        // No dialog for these modes: the caller receives the address as resolved
                        // so far, possibly with city id 0 or a blank state.
                        Intent locationIntent = new Intent();
                        locationIntent.putExtra("latitude", latitude);
                        locationIntent.putExtra("longitude", longitude);
                        locationIntent.putExtra("place_type", mPlace_type);
                        locationIntent.putExtra("bookingAddress", bookingAddress);
                        setResult(RESULT_CODE_MAP_ACTIVITY, locationIntent);
                        finish();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Swaps the confirm label for a spinner and disables the button so it cannot be pressed again
     * while a lookup runs; posting to the UI thread lets workers call it.
     */
    private void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pb_confirm_address.setVisibility(View.VISIBLE);
                tv_confirm_address.setVisibility(View.GONE);
                rl_confirm_address.setEnabled(false);
            }
        });
    }

    /**
     * Reverses showProgress on the UI thread, showing the label and re-enabling confirm.
     */
    private void dismissProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_confirm_address.setVisibility(View.VISIBLE);
                pb_confirm_address.setVisibility(View.GONE);
                rl_confirm_address.setEnabled(true);
            }
        });
    }

    /**
     * May run more than once, because enabling GPS later calls getMapAsync again; map.clear()
     * removes any earlier circle each time.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap map) {
        map.clear();
        googleMap = map;
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        // Without GPS the map cannot be zoomed, panned or tilted, so the pin stays on whatever
        // point is shown until GPS is enabled.
        if (isGpsEnable) {
            googleMap.getUiSettings().setZoomGesturesEnabled(true);
            googleMap.getUiSettings().setScrollGesturesEnabled(true);
            googleMap.getUiSettings().setTiltGesturesEnabled(true);
        } else {
            googleMap.getUiSettings().setZoomGesturesEnabled(false);
            googleMap.getUiSettings().setScrollGesturesEnabled(false);
            googleMap.getUiSettings().setTiltGesturesEnabled(false);
        }
        // Camera listeners are registered only here, so the pin animation and address refresh
        // start once the map exists.
        googleMap.setOnCameraMoveListener(this);
        googleMap.setOnCameraIdleListener(this);
        // Both fine and coarse location must be granted to take this path; otherwise only fine
        // location is requested and updateLocationUI runs later from onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationPermissionGranted = true;
            googleMap.setMyLocationEnabled(true);
            updateLocationUI();
            // A point from search is already centred by updateLocationUI, so the device location
            // is not fetched over it.
            if (!isFromSearch) {
                getDeviceLocation();
            }
        } else {
            getLocationPermission();
        }
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            // A tap stores the tapped point, but getSelectedPoint reads the pin tip whenever the
            // projection exists, so the label shows the address under the pin rather than the
            // tapped spot.
            @Override
            public void onMapClick(LatLng point) {
                selectedLocation = point;
                getSelectedPoint();
            }
        });
    }


    /**
     * Only records an existing grant or starts the request; the answer arrives in
     * onRequestPermissionsResult, which is what refreshes the map UI.
     */
    private void getLocationPermission() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationPermissionGranted = true;
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Reset first, so any request code other than PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION
        // leaves the flag false.
        locationPermissionGranted = false;
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // Only the first result is checked, which matches the single permission requested
                // in getLocationPermission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locationPermissionGranted = true;
                } else {
                    // When the user chose not to be asked again, a dialog points them to settings,
                    // using a message string taken from MainApplication.sLastActivity.
                    if (CheckAndRequestPermission.isNeverAskSelected(permissions, SearchAddressOnMapActivity.this))
                        CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(SearchAddressOnMapActivity.this, MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_location_access_click_on_setting));
                }
            }
        }
        // Runs for every outcome: a grant centres on or fetches the location, a denial hides the
        // confirm controls and shows the GPS card.
        updateLocationUI();
    }


    /**
     * Runs on the UI thread, removes the previous pin and dot from mapView and adds fresh centred
     * ones. The pin's bottom margin of 12 dp shifts it up from the exact centre by that amount,
     * e.g. 24 px at density 2.0, while the dot stays exactly centred.
     */
    private void createSelectPoint() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mapView.removeView(dropPinView);
                    dropPinView = new ImageView(SearchAddressOnMapActivity.this);
                    dropPinView.setImageResource(R.drawable.ic_location_point);
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER);
                    final float scale = getResources().getDisplayMetrics().density;
                    layoutParams.bottomMargin = (int) (12 * scale);
                    dropPinView.setLayoutParams(layoutParams);
                    mapView.addView(dropPinView);
                    mapView.removeView(dotPin);
                    dotPin = new ImageView(SearchAddressOnMapActivity.this);
                    dotPin.setImageResource(R.drawable.ic_brightness_1_black_24dp);
                    FrameLayout.LayoutParams dotPinlayoutParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER);
                    dotPin.setLayoutParams(dotPinlayoutParams);
                    mapView.addView(dotPin);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Does nothing until the map exists. With permission it enables the my-location layer and
     * button and either centres on mLastKnownLocation or fetches the device location; without it,
     * it clears the location and shows the GPS card instead of the confirm controls.
     */
    @SuppressLint("MissingPermission")
    private void updateLocationUI() {
        if (googleMap == null) {
            return;
        }
        try {
            if (locationPermissionGranted) {
                // setMyLocationEnabled throws SecurityException when the flag is true but the
                // runtime permission is absent, for example after a search result set the flag;
                // the catch below absorbs that.
                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);

                if (mLastKnownLocation != null) {
                    selectedLocation = new LatLng(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude());


                    // Pin views are rebuilt before the circle is drawn and the pin point is read,
                    // so getSelectedPoint measures the view now attached to mapView.
                    createSelectPoint();
                    drawMarker(selectedLocation);
                    getSelectedPoint();
                } else {
                    getDeviceLocation();
                }
            } else {
                googleMap.setMyLocationEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                mLastKnownLocation = null;
                cv_check_gps.setVisibility(View.VISIBLE);
                rl_confirm_address.setVisibility(View.GONE);
                cv_my_location.setVisibility(View.GONE);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the fused provider for its last location only when the flag is set; the listener is
     * tied to this activity, so it is dropped if the activity stops before the task finishes.
     */
    @SuppressLint("MissingPermission")
    private void getDeviceLocation() {
        try {
            if (locationPermissionGranted) {
                Task<Location> locationResult = mFusedLocationProviderClient.getLastLocation();
                locationResult.addOnCompleteListener(this, new OnCompleteListener() {
                    @Override
                    public void onComplete(@NonNull Task task) {
                        if (task.isSuccessful()) {
                            try {
                                Thread mThread = new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            // A worker waits 1500 ms before reading the result;
                                            // when the provider has no last location, GPSTracker's
                                            // current location is copied in instead.
                                            sleep(1500);
                                            mLastKnownLocation = (Location) task.getResult();
                                            if (mLastKnownLocation == null) {
                                                GPSTracker gpsTracker = new GPSTracker(SearchAddressOnMapActivity.this);
                                                if (gpsTracker.getLocation() != null) {
                                                    mLastKnownLocation = new Location(gpsTracker.getLocation());
                                                }
                                            }
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Back on the UI thread, the pin and circle are
                                                    // placed only when a location was found, but the pin
                                                    // point is read in either case to refresh the label.
                                                    if (mLastKnownLocation != null) {
                                                        selectedLocation = new LatLng(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude());
                                                        createSelectPoint();
                                                        drawMarker(selectedLocation);
                                                    }
                                                    getSelectedPoint();
                                                }
                                            });
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };
                                mThread.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {

                            // When the last-location task fails, only the built-in my-location
                            // button is hidden; the rest of the UI is left as it was.
                            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                        }
                    }
                });
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears every overlay, then moves the camera to mLatLng and draws a small circle at
     * selectedLocation; callers pass selectedLocation, so both refer to the same point. The radius
     * of 5 is in metres per the CircleOptions API.
     */
    private void drawMarker(LatLng mLatLng) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (googleMap != null) {
                        googleMap.clear();
                        CircleOptions circleOptions = new CircleOptions();
                        circleOptions.center(selectedLocation);
                        circleOptions.strokeColor(Color.CYAN);
                        circleOptions.fillColor(0x300000ff);
                        circleOptions.radius(5);
                        circleOptions.strokeWidth(4);
                        cameraUpdate(mLatLng);
                        googleMap.addCircle(circleOptions);
                        Log.i(TAG, "drawMarker: " + mLatLng.latitude + "*****" + mLatLng.longitude);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Null locations are ignored. The camera jumps to the point first and then animates the zoom
     * to zoomLevel, so only the zoom is animated; with no map yet, the exception is caught and
     * printed.
     */
    private void cameraUpdate(LatLng location) {
        if (location != null) {
            try {
                Log.i("ssssss", location.latitude + "    " + location.longitude);
                CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(location.latitude, location.longitude));
                CameraUpdate zoom = CameraUpdateFactory.zoomTo(zoomLevel);
                googleMap.moveCamera(center);
                googleMap.animateCamera(zoom);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Converts the pin tip from view coordinates to a LatLng through the map projection; the pin's
     * left and bottom are relative to mapView, which is the space the projection works in. Every
     * call also starts a background address lookup for that point.
     */
    private LatLng getSelectedPoint() {
        if (googleMap != null && googleMap.getProjection() != null) {
            // The pin's tip is at the bottom center of the pin image
            Point mapCenterPoint = new Point(dropPinView.getLeft() + (dropPinView.getWidth() / 2), dropPinView.getBottom());
            LatLng mLatLng = googleMap.getProjection().fromScreenLocation(mapCenterPoint);
            // Logged under an "onCreate" label although this runs on every camera idle, tap and
            // confirm.
            Log.i(TAG, "onCreate: " + mLatLng.latitude + "*****" + mLatLng.longitude);
            setAddressFromLatLng(mLatLng.latitude, mLatLng.longitude);
            return mLatLng;
        } else {
            // Without a projection the stored point is returned unchanged and the label is not
            // refreshed.
            return selectedLocation;
        }
    }

    /**
     * Builds, but does not start, an animation that grows the view from invisible and zero size to
     * full size with an overshoot; dropPinView is made visible first regardless of which view is
     * animated, and the caller's end listener is forwarded.
     */
    public ObjectAnimator popup(View view, long duration, final AnimatorListenerAdapter animatorListenerAdapter) {
        dropPinView.setVisibility(View.VISIBLE);
        PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofFloat("alpha", 0, 1);
        PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat("scaleX", 0, 1);
        PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat("scaleY", 0, 1);
        ObjectAnimator popupAnim = ObjectAnimator.ofPropertyValuesHolder(view, pvhAlpha, pvhScaleX, pvhScaleY);
        popupAnim.setDuration(duration);
        popupAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (animatorListenerAdapter != null) {
                    animatorListenerAdapter.onAnimationEnd(animation);
                }
            }
        });
        popupAnim.setInterpolator(new OvershootInterpolator());
        return popupAnim;
    }

    /**
     * Reverse of popup with an anticipate-overshoot curve; the view is set INVISIBLE only once the
     * animation ends, then the caller's listener runs.
     */
    public ObjectAnimator popout(final View view, long duration, final AnimatorListenerAdapter animatorListenerAdapter) {
        PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofFloat("alpha", 1, 0);
        PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat("scaleX", 1, 0);
        PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat("scaleY", 1, 0);
        ObjectAnimator popupAnim = ObjectAnimator.ofPropertyValuesHolder(view, pvhAlpha, pvhScaleX, pvhScaleY);
        popupAnim.setDuration(duration);
        popupAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setVisibility(View.INVISIBLE);
                if (animatorListenerAdapter != null) {
                    animatorListenerAdapter.onAnimationEnd(animation);
                }
            }
        });
        popupAnim.setInterpolator(new AnticipateOvershootInterpolator());
        return popupAnim;
    }

    /**
     * Shows at most one "does not operate in this area" tooltip above the pin inside rlroot; the
     * flag stays set until a camera move or a served country clears it, and each show creates a
     * new ToolTipsManager.
     */
    private void showNotOperateView() {
        try {
            if (!isShowNotOperateTip) {
                mToolTipsManager = new ToolTipsManager();
                builder = new ToolTip.Builder(this, dropPinView, rlroot, (getString(R.string.app_name) + " " + getString(R.string.does_not_operate_in_this_area)), ToolTip.POSITION_ABOVE);
                builder.setAlign(ToolTip.ALIGN_CENTER);
                builder.setBackgroundColor(getResources().getColor(R.color.white));
                builder.setGravity(ToolTip.GRAVITY_CENTER);
                builder.setTextAppearance(R.style.TooltipTextAppearance);
                mToolTipsManager.show(builder.build());
                isShowNotOperateTip = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Geocodes on a worker thread through getAddress, then updates the UI on the UI thread. The
     * address's first line becomes the label; a country code that differs case-insensitively from
     * mCountry_code disables confirm and shows the tooltip, e.g. "au" against "AU" counts as a
     * match.
     */
    private void setAddressFromLatLng(double latitude, double longitude) {
        final int requestSeq = ++addressRequestSeq;
        getAddress(latitude, longitude, new OnChangeAddress() {
            @Override
            public void onChangeAddress(Address address) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (requestSeq != addressRequestSeq) return;
                        try {
                            if (address != null) {
                                String addressLine = address.getAddressLine(0);
                                tv_main_location.setText(addressLine);

                                String countryCode = address.getCountryCode();
                                // An address without a country code is treated as served: confirm
                                // is enabled and any tooltip dismissed.
                                if (countryCode == null) {
                                    isShowNotOperateTip = false;
                                    if (mToolTipsManager != null)
                                        mToolTipsManager.findAndDismiss(dropPinView);
                                    rl_confirm_address.setEnabled(true);
                                } else {
                                    if (!countryCode.equalsIgnoreCase(mCountry_code)) {
                                        rl_confirm_address.setEnabled(false);
                                        showNotOperateView();
                                    } else {
                                        isShowNotOperateTip = false;
                                        if (mToolTipsManager != null)
                                            mToolTipsManager.findAndDismiss(dropPinView);
                                        rl_confirm_address.setEnabled(true);
                                    }
                                }
                            } else {
                                // No address found: confirm stays usable and the label falls back
                                // to the placeholder text.
                                isShowNotOperateTip = false;
                                if (mToolTipsManager != null)
                                    mToolTipsManager.findAndDismiss(dropPinView);
                                rl_confirm_address.setEnabled(true);
                                tv_main_location.setText(getString(R.string.enter_your_pickup_location));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        });
    }

    /**
     * Starts a new thread per call and invokes the callback on that worker thread, which is why
     * setAddressFromLatLng posts back to the UI thread; an exception from the lookup is printed
     * and the callback is then not called.
     */
    private void getAddress(double latitude, double longitude, OnChangeAddress onChangeAddress) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Address address = Utils.getAddress(SearchAddressOnMapActivity.this, latitude, longitude);
                    if (onChangeAddress != null) onChangeAddress.onChangeAddress(address);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returning false tells the Maps API the click was not consumed, so its default marker
     * handling still applies.
     */
    @Override
    public boolean onMarkerClick(@NonNull Marker marker) {
        return false;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * Records finger down and up for the whole window before normal dispatch; move and cancel
     * events leave mMapIsTouched unchanged, and every event is still passed to super.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mMapIsTouched = true;
                break;
            case MotionEvent.ACTION_UP:
                mMapIsTouched = false;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Result code 66 with data means a place was chosen; cancelling with no data closes
            // this screen too, so backing out of search also leaves the map.
            case REQUEST_SEARCH_ADDRESS:
                if (resultCode == 66) {
                    if (data != null) {
                        double mLatitude = data.getDoubleExtra("latitude", 0);
                        double mLongitude = data.getDoubleExtra("longitude", 0);
                        // isFromSearch defaults to true here, unlike in onCreate, so a result
                        // without the extra is still treated as a searched point.
                        isFromSearch = data.getBooleanExtra("isFromSearch", true);

                        // Overwritten on every result, so missing extras reset the fallbacks to 0
                        // and null.
                        mCity_id = data.getIntExtra("city_id", 0);
                        mState = data.getStringExtra("state");
                        mCity_name = data.getStringExtra("city_name");

                        // Seeds the location and marks permission as granted the same way onCreate
                        // does, then moves the camera and refreshes the label right away.
                        if (isFromSearch) {
                            mLastKnownLocation = new Location("");
                            mLastKnownLocation.setLatitude(mLatitude);
                            mLastKnownLocation.setLongitude(mLongitude);
                            locationPermissionGranted = true;
                            cameraUpdate(new LatLng(mLatitude, mLongitude));
                            setAddressFromLatLng(mLatitude, mLongitude);
                        }

                    }
                } else if (resultCode == Activity.RESULT_CANCELED && data == null) {
                    finish();
                }

                break;
            // Result for request code 199: success restores the controls and requests the map
            // again so onMapReady re-enables gestures; cancelling only records that GPS is off.
            case 199:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        cv_check_gps.setVisibility(View.GONE);
                        rl_confirm_address.setVisibility(View.VISIBLE);
                        cv_my_location.setVisibility(View.VISIBLE);
                        isGpsEnable = true;
                        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
                        mapView.getMapAsync(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (resultCode == Activity.RESULT_CANCELED) {
                    isGpsEnable = false;
                }
                break;
        }
        // super is called for every request code, including those handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * MapView must receive its host's lifecycle calls; resume is forwarded after the activity has
     * resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mapView != null) {
            mapView.onStop();
        }
    }

    /**
     * Pause is forwarded before the activity's own pause.
     */
    @Override
    protected void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    /**
     * The map is destroyed before the activity's own onDestroy runs.
     */
    @Override
    protected void onDestroy() {
        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    /**
     * When panning stops, the dot is hidden, the pin pops back in over 800 ms and the pin point is
     * read so the label and served-country check follow the new centre.
     */
    @Override
    public void onCameraIdle() {
        if (dotPin != null) dotPin.setVisibility(View.INVISIBLE);
        if (dropPinView != null) {
            popup(dropPinView, 800, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            }).start();
            getSelectedPoint();
        }
    }

    /**
     * Called repeatedly while the camera moves: shows the dot, hides the pin, and dismisses any
     * tooltip while resetting its flag so it can appear again after the next idle.
     */
    @Override
    public void onCameraMove() {
        Log.i("sssss", "onCameraMove: ");
        if (dotPin != null) dotPin.setVisibility(View.VISIBLE);
        if (dropPinView != null) dropPinView.setVisibility(View.INVISIBLE);
        if (mToolTipsManager != null) {
            isShowNotOperateTip = false;
            if (dropPinView != null)
                mToolTipsManager.findAndDismiss(dropPinView);
        }
    }
}
