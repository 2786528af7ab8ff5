/*
 * Lets a user add an address to a booking, or edit or delete one of its existing addresses chosen
 * by list index, with a small map preview and an optional map picker. onCreate reads the extras,
 * loads the booking from the local store and calls setData, which fills the form and starts
 * background loads of states and property types. Saving copies the form into the shared `address`
 * object and, if isValid passes, posts the booking's whole address list as a JSON array; adding
 * appends the new address and deleting leaves this one out. Each request runs on a new thread and
 * hands its result back through MainApplication.sLastActivity, where returned bookings are stored
 * and a dialog is shown; confirming that dialog sends the reloaded booking to EditBookingCallBack
 * and closes the screen. Index 0 gets a reduced form: no delete, no map picking, read-only
 * coordinates, no state or city pickers and no validation, and its city is taken from the booking.
 */
package au.jallemex.app.activity.bookingDetails;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.SaveBookingOFResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllPropertyType;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.dialog.newbooking.SelectCityDialog;
import au.jallemex.app.fragment.WorkAroundMapView;
import au.jallemex.app.interfaces.EditBookingCallBack;
import au.jallemex.customer.activity.SearchAddressOnMapActivity;
import au.jallemex.customer.interfaces.OnSelectCity;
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
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONObject;

/* Address add and edit */

public class AddEditBookingAddressActivity extends BaseActivity implements OnMapReadyCallback {


    /**
     * The six free-text address inputs. Save copies each one into `address` exactly as typed, and
     * setAddress overwrites all of them except the marker label with reverse-geocoded values.
     */
    private EditText
            etUnitLot,
            etStreetNo,
            etStreetName,
            etSuburb,
            etPostCode, et_marker_label;

    /**
     * tv_delete and tv_save act as buttons. isValid shows tv_city_error and tv_state_error with
     * the "required" text when the city or state is missing.
     */
    private TextView
            tv_delete, tv_save, tv_city_error, tv_state_error;

    /**
     * pb_save takes the place of tv_save during every request, deletion included. pb_delete takes
     * the place of tv_delete during deletion. pb_load_property shows while property types load.
     */
    private ProgressBar pb_save, pb_delete, pb_load_property;
    /**
     * Comes from the "booking_id" extra. The default of 0 means no booking is looked up, so
     * `booking` stays null.
     */
    int booking_id;
    private Spinner spPropertyType;
    /**
     * The state spinner. setStates fills it on a background thread, and its selection listener
     * writes mState.
     */
    Spinner sprStates;
    private TextView tvHintPropertyType, tv_city, tv_pick_by_map;
    /**
     * Only decides the screen title, which is either job address or billing info.
     */
    boolean isJobAddress;
    /**
     * True while adding a new address. False means the address at `position` is being edited.
     * Stays true when the intent has no extras.
     */
    boolean isAdd = true;
    /**
     * Index into booking.getAddresses() of the address being edited. Index 0 hides delete, map
     * picking, state and city, makes the coordinates read-only, skips isValid checks and takes its
     * city id from the booking on save.
     */
    int position;
    /**
     * Set when a save or delete starts and cleared once its result has been handled. While it is
     * true, the back button shows "please wait" and the screen stays open.
     */
    boolean isSaving = false;
    /**
     * The address being worked on. Add mode creates a new one and edit mode takes it from the
     * booking's list. Save writes the form into it, and all three request methods read it.
     */
    BookingAddress address = null;
    /**
     * Loaded from the local store by id. After each successful request it is replaced by a fresh
     * local read, and that copy is what EditBookingCallBack receives.
     */
    private Booking booking;
    /**
     * Container of the whole form. It is hidden while property types load and is the anchor for
     * the "please wait" snackbar.
     */
    private ScrollView sv_contacts_form;
    ViewGroup ll_property_type, ll_delete_address, rl_state, rl_city, ll_map_view;
    /**
     * mState is the chosen state name. It is seeded from the edited address and replaced by the
     * state spinner's selection. mCountry_code decides which country's states are fetched and is
     * passed to the city dialog with mState.
     */
    String mState, mCountry_code;
    /**
     * The property type to save. It comes either from a spinner pick or from matching the
     * address's stored id during loading. While it is null, save keeps the address's old
     * property_type_id and the requests send no property_type_id at all.
     */
    private AllPropertyType aPropertyType;
    /**
     * 0 means no city is chosen, which makes isValid fail for indexes other than 0. Picking a
     * different state resets it to 0.
     */
    int city_id;
    String city;
    String country_name;

    private View divider;
    private TextView tv_error_property_type;
    WorkAroundMapView mMapView;
    private GoogleMap mGoogleMap;
    /**
     * Coordinates shown in ed_lat/ed_lon and on the map, and copied into `address` on save.
     * setLatLon and the map picker result set them. In add mode they start at 0.0.
     */
    private double lat, lon;
    /**
     * Markers placed by addMarker, keyed by position. Every stored marker is removed from the map
     * view before a new one is added, so only the latest pin is visible.
     */
    private Map<LatLng, Marker> map = new HashMap<>();
    /**
     * Request code for SearchAddressOnMapActivity. onActivityResult accepts a result only when
     * both this code and result code 55 match.
     */
    public int REQUEST_PICK_ADDRESS_BY_MAP = 555;
    /**
     * Editable coordinate boxes. For indexes other than 0, leaving either box reverse-geocodes the
     * typed point once both boxes hold at least three characters.
     */
    private EditText ed_lat, ed_lon;

    /**
     * Binds views, reads the extras, applies the index-0 restrictions, starts the map, fills the
     * form through setData and then wires the click and focus listeners. The coordinate, keyboard,
     * map-picker and city listeners are attached only when position is not 0.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit_address_layout);

        divider = findViewById(R.id.divider);
        tv_error_property_type = findViewById(R.id.tv_error_property_type);
        etUnitLot = findViewById(R.id.et_unit_lot);
        etStreetNo = findViewById(R.id.et_street_number);
        etStreetName = findViewById(R.id.et_street_name);
        etSuburb = findViewById(R.id.et_suburb);
        etPostCode = findViewById(R.id.et_postcode);
        et_marker_label = findViewById(R.id.et_marker_label);
        TextView title = findViewById(R.id.title);
        pb_save = findViewById(R.id.pb_save);
        pb_load_property = findViewById(R.id.pb_load_property);
        tv_save = findViewById(R.id.tv_save);
        tvHintPropertyType = findViewById(R.id.tv_hint_property_type);
        spPropertyType = findViewById(R.id.sp_property_type);
        sv_contacts_form = findViewById(R.id.sv_contacts_form);
        ll_property_type = findViewById(R.id.ll_property_type);
        ll_delete_address = findViewById(R.id.ll_delete_address);
        tv_delete = findViewById(R.id.tv_delete);
        pb_delete = findViewById(R.id.pb_delete);
        sprStates = findViewById(R.id.spr_states);
        rl_state = findViewById(R.id.rl_state);
        tv_city_error = findViewById(R.id.tv_city_error);
        tv_state_error = findViewById(R.id.tv_state_error);
        tv_city = findViewById(R.id.tv_city);
        rl_city = findViewById(R.id.rl_city);
        mMapView = findViewById(R.id.mapView);
        ll_map_view = findViewById(R.id.ll_map_view);
        tv_pick_by_map = findViewById(R.id.tv_pick_by_map);
        ed_lat = findViewById(R.id.ed_lat);
        ed_lon = findViewById(R.id.ed_lon);

        // Extras are read only when some are present. The booking is looked up only for a non-zero
        // id, so without one `booking` remains null.
        if (getIntent().getExtras() != null) {
            booking_id = getIntent().getIntExtra("booking_id", 0);
            isJobAddress = getIntent().getBooleanExtra("isJobAddress", false);
            isAdd = getIntent().getBooleanExtra("isAdd", true);
            position = getIntent().getIntExtra("position", 0);
            if (booking_id != 0)
                booking = Booking.getByID(booking_id);
        }

        if (isJobAddress){
            title.setText(R.string.job_address);
        }else {
            title.setText(R.string.billing_info);
        }

        // Delete is offered only when editing an existing address at an index other than 0.
        if (isAdd || position == 0) {
            ll_delete_address.setVisibility(View.GONE);
        }
        // For index 0 the coordinates are locked three ways (focusable, enabled, cursor) and the
        // map picker, state row and city row are hidden.
        if(position == 0){
            tv_pick_by_map.setVisibility(View.GONE);
            ed_lat.setFocusable(false);
            ed_lat.setEnabled(false);
            ed_lat.setCursorVisible(false);
            ed_lon.setFocusable(false);
            ed_lon.setEnabled(false);
            ed_lon.setCursorVisible(false);
           rl_state.setVisibility(View.GONE);
           rl_city.setVisibility(View.GONE);
        }

        // Map setup failures are recorded and swallowed, so the form keeps working without a
        // preview.
        try {
            setMapView();
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // Runs after setMapView has requested the map. Its marker placement is posted 1400 ms
        // later and reads whatever mGoogleMap holds at that moment.
        setData();

        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideMyKeyboard(v);

                // Blocks leaving the screen while a request is in flight. Otherwise the result
                // handlers would post dialogs after the screen has finished.
                if (isSaving) {
                    Snackbar.make(sv_contacts_form, MainApplication.sLastActivity.getResources().getString(R.string.please_wait), Snackbar.LENGTH_LONG).show();
                } else {
                    finish();
                }
            }
        });

        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // `address` is null only when edit mode found no booking or an empty address list.
                // In that case save does nothing.
                if (address != null) {
                    address.setUnit_lot_number(etUnitLot.getText().toString());
                    address.setStreet_number(etStreetNo.getText().toString());
                    address.setSuburb(etSuburb.getText().toString());
                    address.setPostcode(etPostCode.getText().toString());
                    address.setStreet_address(etStreetName.getText().toString());
                    address.setMarker_label(et_marker_label.getText().toString());
                    // Index 0 takes its city from the booking, because its city picker is hidden.
                    // Other indexes use the city_id picked in the dialog or loaded from the
                    // address.
                    if (position == 0) {
                        address.setCity_id(booking.getCityID());
                    } else {
                        address.setCity_id(city_id);
                    }
                    // mState and lat/lon are written for every index. For index 0, mState keeps
                    // the value read from the address because the state spinner is never loaded.
                    address.setState(mState);
                    address.setLat(lat);
                    address.setLon(lon);
                    // With no matched or picked property type, the address keeps whatever
                    // property_type_id it already had.
                    if (aPropertyType != null)
                    address.setProperty_type_id(aPropertyType.getId());

                    // When offline, a message is shown and nothing is sent. When online and
                    // validation fails, the error labels stay visible and no request starts; the
                    // keyboard is hidden either way.
                    if (MainApplication.isConnected) {
                        if (isValid()){
                            // Editing sends the existing list with this address already updated.
                            // Adding sends the existing list with the new address appended.
                            if (!isAdd){
                                sendOnlineEditAddress();
                            }else {
                                sendOnlineAddAddress();
                            }
                        }

                        Utils.hideMyKeyboard(v);
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            }
        });

        // The delete label is swapped for its spinner before the request starts.
        // deleteAddressFromBooking swaps them back on the UI thread when it handles the result.
        tv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tv_delete.setVisibility(View.GONE);
                pb_delete.setVisibility(View.VISIBLE);
                deleteAddressFromBooking();
            }
        });

        if (position != 0){
            // When focus leaves latitude and both boxes hold at least three characters, the typed
            // point is reverse-geocoded and the form refilled. For example "-33" and "151"
            // qualify, but "5" does not.
            ed_lat.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (!hasFocus) {
                        if (ed_lat.getText().toString() != null && ed_lat.getText().toString().length() >= 3 && ed_lon.getText().toString() != null && ed_lon.getText().toString().length() >= 3) {
                            setAddress(CustomerUtils.ParseDouble(ed_lat.getText().toString()), CustomerUtils.ParseDouble(ed_lon.getText().toString()));
                        }
                    }
                }
            });
        }

        if (position != 0){
            // Same check as the latitude listener, so leaving either coordinate box can start the
            // lookup.
            ed_lon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (!hasFocus) {
                        if (ed_lat.getText().toString() != null && ed_lat.getText().toString().length() >= 3 && ed_lon.getText().toString() != null && ed_lon.getText().toString().length() >= 3) {
                            setAddress(CustomerUtils.ParseDouble(ed_lat.getText().toString()), CustomerUtils.ParseDouble(ed_lon.getText().toString()));
                        }
                    }
                }
            });
        }

        if (position != 0){
            // When the keyboard closes while a coordinate box has focus, focus moves to the street
            // number field. The coordinate box then loses focus, which fires its lookup listener.
            KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {
                @Override
                public void onVisibilityChanged(boolean isOpen) {
                    if (isOpen) {

                    } else {
                        if (ed_lat.isFocused()) {
                            etStreetNo.requestFocus();
                        } else if (ed_lon.hasFocus()) {
                            etStreetNo.requestFocus();
                        }
                    }
                }
            });
        }

        if (position != 0) {
            // Opens the map picker with the current lat/lon and a place_type tag. The chosen point
            // comes back through onActivityResult.
            tv_pick_by_map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(AddEditBookingAddressActivity.this, SearchAddressOnMapActivity.class);
                    i.putExtra("latitude", lat);
                    i.putExtra("longitude", lon);
                    i.putExtra("isFromSearch", true);
                    i.putExtra("place_type", "add_edit_address_booking_details");
                    startActivityForResult(i, REQUEST_PICK_ADDRESS_BY_MAP);
                }
            });
        }

        if (position != 0) {
            // The city dialog needs a non-blank state. After a pick, the city id and name are
            // stored and shown, and isValid re-runs so the city error clears.
            tv_city.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (mState != null && !mState.trim().equalsIgnoreCase("")) {
                            // The dialog is given the current country code and state. It is shown
                            // on sLastActivity's fragment manager rather than this activity's.
                            SelectCityDialog.newInstance(mCountry_code, mState, false, new OnSelectCity() {
                                @Override
                                public void onSelectCity(CustomerSearchCitiesResponse.City city) {
                                    city_id = city.getCity_id();
                                    AddEditBookingAddressActivity.this.city = city.getCity_name();
                                    tv_city.setText(AddEditBookingAddressActivity.this.city);
                                    isValid();
                                }
                            }).show(MainApplication.sLastActivity.getSupportFragmentManager(), "SelectCityDialog");
                        } else {
                            MsgWrapper.showSnackBar(v, getString(R.string.select_state));
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    /**
     * Drives the embedded map view by hand. It creates the view with no saved state, resumes it,
     * initializes Maps, and requests the map asynchronously; onMapReady then receives it.
     */
    private void setMapView() {
        try {
            mMapView.onCreate(null);
            if (mMapView != null) {
                mMapView.onResume();
            }
            MapsInitializer.initialize(this);
            if (mMapView != null) {
                mMapView.getMapAsync(this);
            }

        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * The map view is embedded directly, so the activity forwards resume, pause and destroy to it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    /**
     * The map is paused before the activity's own pause runs.
     */
    @Override
    protected void onPause() {
        if (mMapView != null) {
            mMapView.onPause();
        }
        super.onPause();
    }

    /**
     * The map is destroyed before the activity's own teardown.
     */
    @Override
    protected void onDestroy() {
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Adds an address by sending the full list plus the new entry to the same endpoint used for
     * edit and delete. Only the contents of booking_address_array differ between the three.
     */
    private void sendOnlineAddAddress() {
        isSaving = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Swaps the save label for its spinner. changeSubmitButtonState posts the disable
                // to the UI thread, so it can be called from this worker thread.
                MsgWrapper.showRingProgress(pb_save, tv_save);
                changeSubmitButtonState(false);

                FormBody.Builder formBuilder = new FormBody.Builder();

                // If building the body throws (for example when `booking` is null), the error is
                // recorded. The request is still sent with whatever fields were added before the
                // failure.
                try {
                    // Each existing address is sent with its own id in booking_address_id.
                    // booking_id and original_booking_id both carry the current booking's id.
                    ArrayList<BookingAddress> addressList = new ArrayList<>(booking.getAddresses());
                    JSONArray array = new JSONArray();
                    for (BookingAddress address : addressList) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("street_address", address.getStreet_address());
                        jsonObject.put("street_number", address.getStreet_number());
                        jsonObject.put("suburb", address.getSuburb());
                        jsonObject.put("unit_lot_number", address.getUnit_lot_number());
                        jsonObject.put("postcode", address.getPostcode());
                        jsonObject.put("state", address.getState());
                        jsonObject.put("po_box", address.getPo_box());
                        jsonObject.put("booking_id", "" + booking.getId());
                        jsonObject.put("original_booking_id", "" + booking.getId());
                        jsonObject.put("city_id", address.getCity_id());
                        jsonObject.put("lat", address.getLat());
                        jsonObject.put("lon", address.getLon());
                        jsonObject.put("marker_label", address.getMarker_label());
                        jsonObject.put("booking_address_id",""+address.getId());
                        // property_type_id is sent only when a property type was picked or matched
                        // on this screen. In that case every entry gets its own stored id.
                        if (aPropertyType != null)
                            jsonObject.put("property_type_id", ""+address.getProperty_type_id());
                        array.put(jsonObject);
                    }
                    // The new address is appended last and has no booking_address_id. Its state
                    // and city come straight from mState and city_id rather than from the address
                    // object.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("street_address", address.getStreet_address());
                    jsonObject.put("street_number", address.getStreet_number());
                    jsonObject.put("suburb", address.getSuburb());
                    jsonObject.put("unit_lot_number", address.getUnit_lot_number());
                    jsonObject.put("postcode", address.getPostcode());
                    jsonObject.put("state", mState);
                    jsonObject.put("po_box", address.getPo_box());
                    jsonObject.put("booking_id", "" + booking.getId());
                    jsonObject.put("original_booking_id", "" + booking.getId());
                    jsonObject.put("city_id", city_id);
                    jsonObject.put("lat", address.getLat());
                    jsonObject.put("lon", address.getLon());
                    jsonObject.put("marker_label", address.getMarker_label());
                    if (aPropertyType != null)
                        jsonObject.put("property_type_id", "" + address.getProperty_type_id());
                    array.put(jsonObject);

                    // Form fields that go with the array: the booking id, a fixed "contractor"
                    // role, the booking's customer id and the company id from Constants.
                    formBuilder.add("booking_address_array", array.toString())
                            .add("booking_id", "" + booking.getId())
                            .add("user_role", "contractor")
                            .add("customer_id", "" + booking.getCustomer().getId())
                            .add("company_id", Constants.COMPANY_ID);

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

                // Blocking network call on this worker thread. A null response skips all result
                // handling except resetting the button and progress.
                final SaveBookingOFResponse saveBookingOFResponse = RequestWrapper.saveEditedDeletedAddressBookingAndroid(formBuilder);
                // Result UI runs through sLastActivity, the app's record of the current activity.
                // If it is null, no dialog is shown.
                if (MainApplication.sLastActivity != null) {
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.hideMyKeyboard(tv_save);
                            MsgWrapper.dismissRingProgress(pb_save, tv_save);
                            changeSubmitButtonState(true);

                            // On success, the returned bookings are stored locally and the booking
                            // is reread. The callback and any later save then work from the stored
                            // data.
                            if (saveBookingOFResponse != null) {
                                SaveBookingOFResponse.Result result = saveBookingOFResponse.getResult();
                                if (saveBookingOFResponse.getIsSuccess() != null && saveBookingOFResponse.getIsSuccess()) {
                                    if (result != null) {
                                        ArrayList<Booking> bookings = result.getBookings();
                                        if (bookings != null && bookings.size() > 0) {
                                            Booking.saveBookings(bookings);
                                        }
                                    }
                                    booking = Booking.getByID(booking.getId());

                                    try {
                                        // The screen stays open until OK is pressed. Only then is
                                        // the refreshed booking sent through EditBookingCallBack
                                        // and the activity finished.
                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainApplication.sLastActivity);
                                        alertDialogBuilder.setTitle(R.string.Success);
                                        alertDialogBuilder
                                                .setMessage(R.string.address_approved)
                                                .setPositiveButton(R.string.ok_, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        EditBookingCallBack.getInstance().sendData(booking);
                                                        dialog.dismiss();
                                                        finish();
                                                    }
                                                });

                                        AlertDialog alertDialog = alertDialogBuilder.create();
                                        alertDialog.show();

                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        e.printStackTrace();
                                    }
                                } else {

                                    // On any failure response,
                                    // BookingService.deleteServicesByFlagAndBookingID runs for
                                    // this booking before the errors are shown.
                                    BookingService.deleteServicesByFlagAndBookingID(booking.getId());
                                    // Each error key and value becomes a line like "-key:value".
                                    // For example {"postcode":"required"} gives
                                    // "-postcode:required". If msgObject is null, no dialog
                                    // appears.
                                    if (saveBookingOFResponse.getMsgObject() != null) {
                                        StringBuilder allErros = new StringBuilder();
                                        JSONObject msgObject = saveBookingOFResponse.getMsgObject();
                                        Iterator<String> iterator = msgObject.keys();
                                        try {
                                            while (iterator.hasNext()) {
                                                String key = iterator.next();
                                                String value = msgObject.getString(key);
                                                allErros.append("-" + key + ":" + value + "\n");
                                            }
                                        } catch (Exception e) {
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                            e.printStackTrace();
                                        }
                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainApplication.sLastActivity);
                                        alertDialogBuilder.setTitle(R.string.Unsuccessful);
                                        alertDialogBuilder
                                                .setMessage(allErros)
                                                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                        dialog.dismiss();
                                                    }
                                                });

                                        AlertDialog alertDialog = alertDialogBuilder.create();
                                        alertDialog.show();
                                    }
                                }

                            }


                            // Button, progress and isSaving are reset after any outcome, including
                            // a null response.
                            changeSubmitButtonState(true);
                            MsgWrapper.dismissRingProgress(pb_save, tv_save);
                            isSaving = false;
                        }
                    });
                }


                // Runs right after the UI work is posted, without waiting for it. It also covers
                // the case where sLastActivity was null and nothing was posted.
                MsgWrapper.dismissRingProgress(pb_save, tv_save);
                isSaving = false;
            }
        }).start();
    }

    /**
     * Edits an address by first saving it to the local store and then sending the booking's list.
     * Unlike add, no extra entry is appended.
     */
    private void sendOnlineEditAddress() {
        isSaving = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                MsgWrapper.showRingProgress(pb_save, tv_save);
                changeSubmitButtonState(false);

                FormBody.Builder formBuilder = new FormBody.Builder();

                try {

                    // The edited address is stored locally before the list is read. The array is
                    // then built only from booking.getAddresses() and has no separate entry for
                    // the edited address.
                    BookingAddress.saveBookingAddress(address);

                    // Same per-address fields as in sendOnlineAddAddress. Each entry carries its
                    // id in booking_address_id.
                    ArrayList<BookingAddress> addressList = new ArrayList<>(booking.getAddresses());
                    JSONArray array = new JSONArray();
                    for (BookingAddress address : addressList) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("street_address", address.getStreet_address());
                        jsonObject.put("street_number", address.getStreet_number());
                        jsonObject.put("suburb", address.getSuburb());
                        jsonObject.put("unit_lot_number", address.getUnit_lot_number());
                        jsonObject.put("postcode", address.getPostcode());
                        jsonObject.put("state", address.getState());
                        jsonObject.put("po_box", address.getPo_box());
                        jsonObject.put("booking_id", "" + booking.getId());
                        jsonObject.put("original_booking_id", "" + booking.getId());
                        jsonObject.put("city_id", address.getCity_id());
                        jsonObject.put("lat", address.getLat());
                        jsonObject.put("lon", address.getLon());
                        jsonObject.put("marker_label", address.getMarker_label());
                        jsonObject.put("booking_address_id",""+address.getId());
                        if (aPropertyType != null)
                        jsonObject.put("property_type_id", "" + address.getProperty_type_id());
                        array.put(jsonObject);
                    }
                    // Same form fields as for adding: the booking id, the fixed "contractor" role,
                    // the customer id and the company id.
                    formBuilder.add("booking_address_array", array.toString())
                            .add("booking_id", "" + booking.getId())
                            .add("user_role", "contractor")
                            .add("customer_id", "" + booking.getCustomer().getId())
                            .add("company_id", Constants.COMPANY_ID);

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

                // Blocking call on this worker thread. Handling of the result on the UI thread
                // follows the add flow step for step.
                final SaveBookingOFResponse saveBookingOFResponse = RequestWrapper.saveEditedDeletedAddressBookingAndroid(formBuilder);
                if (MainApplication.sLastActivity != null) {
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.hideMyKeyboard(tv_save);
                            MsgWrapper.dismissRingProgress(pb_save, tv_save);
                            changeSubmitButtonState(true);

                            if (saveBookingOFResponse != null) {
                                SaveBookingOFResponse.Result result = saveBookingOFResponse.getResult();
                                // On success, returned bookings are saved locally and the booking
                                // is reread before the confirmation dialog is shown.
                                if (saveBookingOFResponse.getIsSuccess() != null && saveBookingOFResponse.getIsSuccess()) {
                                    if (result != null) {
                                        ArrayList<Booking> bookings = result.getBookings();
                                        if (bookings != null && bookings.size() > 0) {
                                            Booking.saveBookings(bookings);
                                        }
                                    }
                                    booking = Booking.getByID(booking.getId());
                                    try {
                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainApplication.sLastActivity);
                                        alertDialogBuilder.setTitle(R.string.Success);
                                        alertDialogBuilder
                                                .setMessage(R.string.address_approved)
                                                .setPositiveButton(R.string.ok_, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        EditBookingCallBack.getInstance().sendData(booking);
                                                        dialog.dismiss();
                                                        finish();
                                                    }
                                                });

                                        AlertDialog alertDialog = alertDialogBuilder.create();
                                        alertDialog.show();

                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        e.printStackTrace();
                                    }
                                } else {

                                    // A failure response runs the same service cleanup and the
                                    // same "-key:value" error dialog as in the add flow.
                                    BookingService.deleteServicesByFlagAndBookingID(booking.getId());
                                    if (saveBookingOFResponse.getMsgObject() != null) {
                                        StringBuilder allErros = new StringBuilder();
                                        JSONObject msgObject = saveBookingOFResponse.getMsgObject();
                                        Iterator<String> iterator = msgObject.keys();
                                        try {
                                            while (iterator.hasNext()) {
                                                String key = iterator.next();
                                                String value = msgObject.getString(key);
                                                allErros.append("-" + key + ":" + value + "\n");
                                            }
                                        } catch (Exception e) {
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                            e.printStackTrace();
                                        }
                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainApplication.sLastActivity);
                                        alertDialogBuilder.setTitle(R.string.Unsuccessful);
                                        alertDialogBuilder
                                                .setMessage(allErros)
                                                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                        dialog.dismiss();
                                                    }
                                                });

                                        AlertDialog alertDialog = alertDialogBuilder.create();
                                        alertDialog.show();
                                    }
                                }

                            }


                            // Resets the save button, progress and isSaving whatever the outcome
                            // was.
                            changeSubmitButtonState(true);
                            MsgWrapper.dismissRingProgress(pb_save, tv_save);
                            isSaving = false;
                        }
                    });
                }


                // Posted UI work is not awaited here, so these also run when sLastActivity was
                // null.
                MsgWrapper.dismissRingProgress(pb_save, tv_save);
                isSaving = false;
            }
        }).start();
    }

    /**
     * Deleting works by sending the booking's other addresses as the remaining list. The
     * deleted address is simply absent from booking_address_array.
     */
    private void deleteAddressFromBooking() {
        isSaving = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The save button also shows progress during deletion, next to the pb_delete
                // spinner already set by the click handler.
                MsgWrapper.showRingProgress(pb_save, tv_save);
                changeSubmitButtonState(false);

                FormBody.Builder formBuilder = new FormBody.Builder();

                try {

                    // The deleted address is left out of the list that is sent.
                    ArrayList<BookingAddress> addressList = new ArrayList<>(booking.getAddresses());
                    // Addresses are matched by id, so every entry with the deleted id is dropped.
                    // If nothing matches, the full list is sent unchanged.
                    Iterator<BookingAddress> it = addressList.iterator();
                    while (it.hasNext()) {
                        if (it.next().getId() == address.getId()) it.remove();
                    }
                    JSONArray array = new JSONArray();
                    for (BookingAddress address : addressList) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("street_address", address.getStreet_address());
                        jsonObject.put("street_number", address.getStreet_number());
                        jsonObject.put("suburb", address.getSuburb());
                        jsonObject.put("unit_lot_number", address.getUnit_lot_number());
                        jsonObject.put("postcode", address.getPostcode());
                        jsonObject.put("state", address.getState());
                        jsonObject.put("po_box", address.getPo_box());
                        jsonObject.put("booking_id", "" + booking.getId());
                        jsonObject.put("original_booking_id", "" + booking.getId());
                        jsonObject.put("city_id", address.getCity_id());
                        jsonObject.put("lat", address.getLat());
                        jsonObject.put("lon", address.getLon());
                        jsonObject.put("marker_label", address.getMarker_label());
                        jsonObject.put("booking_address_id",""+address.getId());
                        if (aPropertyType != null)
                        jsonObject.put("property_type_id", ""+ address.getProperty_type_id());
                        array.put(jsonObject);
                    }
                    formBuilder.add("booking_address_array", array.toString())
                            .add("booking_id", "" + booking.getId())
                            .add("user_role", "contractor")
                            .add("customer_id", "" + booking.getCustomer().getId())
                            .add("company_id", Constants.COMPANY_ID);

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

                final SaveBookingOFResponse saveBookingOFResponse = RequestWrapper.saveEditedDeletedAddressBookingAndroid(formBuilder);
                if (MainApplication.sLastActivity != null) {
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.hideMyKeyboard(tv_save);
                            MsgWrapper.dismissRingProgress(pb_save, tv_save);
                            changeSubmitButtonState(true);

                            if (saveBookingOFResponse != null) {
                                SaveBookingOFResponse.Result result = saveBookingOFResponse.getResult();
                                if (saveBookingOFResponse.getIsSuccess() != null && saveBookingOFResponse.getIsSuccess()) {
                                    if (result != null) {
                                        ArrayList<Booking> bookings = result.getBookings();
                                        if (bookings != null && bookings.size() > 0) {
                                            Booking.saveBookings(bookings);
                                        }
                                    }
                                    // The local row is removed only after the server reports
                                    // success. The booking is then reread without it.
                                    BookingAddress.deleteByAddressID(address.getId());
                                    booking = Booking.getByID(booking.getId());
                                    try {

                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainApplication.sLastActivity);
                                        alertDialogBuilder.setTitle(R.string.Success);
                                        alertDialogBuilder
                                                .setMessage(R.string.address_approved)
                                                .setPositiveButton(R.string.ok_, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        EditBookingCallBack.getInstance().sendData(booking);
                                                        dialog.dismiss();
                                                        finish();
                                                    }
                                                });

                                        AlertDialog alertDialog = alertDialogBuilder.create();
                                        alertDialog.show();

                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        e.printStackTrace();
                                    }
                                } else {

                                    BookingService.deleteServicesByFlagAndBookingID(booking.getId());
                                    if (saveBookingOFResponse.getMsgObject() != null) {
                                        StringBuilder allErros = new StringBuilder();
                                        JSONObject msgObject = saveBookingOFResponse.getMsgObject();
                                        Iterator<String> iterator = msgObject.keys();
                                        try {
                                            while (iterator.hasNext()) {
                                                String key = iterator.next();
                                                String value = msgObject.getString(key);
                                                allErros.append("-" + key + ":" + value + "\n");
                                            }
                                        } catch (Exception e) {
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                            e.printStackTrace();
                                        }
                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainApplication.sLastActivity);
                                        alertDialogBuilder.setTitle(R.string.Unsuccessful);
                                        alertDialogBuilder
                                                .setMessage(allErros)
                                                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                        dialog.dismiss();
                                                    }
                                                });

                                        AlertDialog alertDialog = alertDialogBuilder.create();
                                        alertDialog.show();
                                    }
                                }

                            }


                            changeSubmitButtonState(true);
                            MsgWrapper.dismissRingProgress(pb_save, tv_save);
                            // Restores the delete label that the click handler hid. This happens
                            // only inside the posted UI block.
                            pb_delete.setVisibility(View.GONE);
                            tv_delete.setVisibility(View.VISIBLE);
                            isSaving = false;
                        }
                    });
                }


                // Runs without waiting for the posted block, so the delete spinner may still be
                // visible when isSaving turns false.
                MsgWrapper.dismissRingProgress(pb_save, tv_save);
                isSaving = false;
            }
        }).start();
    }

    /**
     * Fills the form for add or edit mode, then starts loading states and property types. The
     * country code defaults to the logged-in user's, and edit mode may replace it with the
     * address's own.
     */
    private void setData() {
        mCountry_code = MainApplication.getLoginUser().getCountry_code();

        // Add mode starts from a new empty address. It pre-fills the marker label from how many
        // addresses exist: with one existing address it uses the second label, with two the third,
        // and with any other count none.
        if (isAdd) {
            address = new BookingAddress();
            etUnitLot.setText("");
            etStreetNo.setText("");
            etStreetName.setText("");
            etSuburb.setText("");
            etPostCode.setText("");
            String postfix = "";

            try {
                if (booking.getAddresses() != null) {
                    if (booking.getAddresses().size() == 1) {
                        postfix = MainApplication.getLoginUser().getSecond_address_label();
                    } else if (booking.getAddresses().size() == 2) {
                        postfix = MainApplication.getLoginUser().getThird_address_label();
                    }
                }
            } catch (Exception e) {
                // A failure here, such as a null booking, leaves the marker label empty.
                e.printStackTrace();
            }

            et_marker_label.setText(postfix);
            ed_lat.setText("");
            ed_lon.setText("");
        } else if (booking != null && booking.getAddresses() != null) {

            // `position` must be a valid index into the booking's address list. The form is filled
            // from the entry at that index.
            ArrayList<BookingAddress> addressList = new ArrayList<>(booking.getAddresses());

            if (!addressList.isEmpty()) {
                address = addressList.get(position);

                if (address != null) {
                    etUnitLot.setText(address.getUnit_lot_number());
                    etStreetNo.setText(address.getStreet_number());
                    etStreetName.setText(address.getStreet_address());
                    etSuburb.setText(address.getSuburb());
                    etPostCode.setText(address.getPostcode());
                    et_marker_label.setText(address.getMarker_label());

                    // City id 0 means the address has no stored city, so the city label stays
                    // empty and city_id stays 0.
                    if (address.getCity_id() != 0) {
                        city_id = address.getCity_id();
                        city = address.getCity_name();
                        tv_city.setText(city);
                    }

                    // Uses the address's country code when it is non-blank, otherwise the
                    // logged-in user's.
                    if (address.getCountry_code() != null
                            && !address.getCountry_code().trim().equalsIgnoreCase("")) {
                        mCountry_code = address.getCountry_code();
                    } else {
                        mCountry_code = MainApplication.getLoginUser().getCountry_code();
                    }

                    // A blank stored state leaves mState null, so isValid marks the state as
                    // required until one is picked.
                    if (address.getState() != null
                            && !address.getState().trim().equalsIgnoreCase("")) {
                        mState = address.getState();
                    }
                    // Coordinates are shown at once. The marker is placed 1400 ms later on the
                    // main thread; if mGoogleMap is still null then, addMarker catches the failure
                    // and onMapReady places it later from lat/lon.
                    setLatLon(address.getLat(), address.getLon());

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            addMarker(mGoogleMap, address.getLat(), address.getLon());
                        }
                    }, 1400);

                }
            }
        }

        // States are fetched only for indexes other than 0, matching the hidden state row.
        if (position != 0)
        setStates(mState, mCountry_code);

        // The property type row appears only when the logged-in user's settings enable it. The
        // whole form stays hidden until the type list has been handed to the spinner.
        if (MainApplication.getLoginUser() != null
                && MainApplication.getLoginUser().isShow_property_type()) {
            ll_property_type.setVisibility(View.VISIBLE);
            tvHintPropertyType.setTextColor(ContextCompat.getColor(MainApplication.sContext, R.color.color_gray_999));
            pb_load_property.setVisibility(View.VISIBLE);

            sv_contacts_form.setVisibility(View.GONE);

            if (MainApplication.getLoginUser() != null
                    && MainApplication.getLoginUser().isShow_property_type()) {
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                // -1 means no type matched the address. setSpinnerData then
                                // selects the trailing hint entry.
                                int selected = -1;
                                try {
                                    List<AllPropertyType> allPropertyTypes = AllPropertyType.getAllPropertyTypeByName();
                                    // If no types are stored locally, they are downloaded when
                                    // online and reread. When offline a message is shown and the
                                    // spinner holds only the hint.
                                    if (allPropertyTypes == null || allPropertyTypes.isEmpty()) {
                                        if (MainApplication.isConnected) {
                                            HelloActivity.saveAllPropertyType();
                                            allPropertyTypes = AllPropertyType.getAllPropertyTypeByName();
                                        } else {
                                            MsgWrapper.MsgInternetIsOfflineBookingPropertyType();
                                        }
                                    }
                                    final ArrayList<String> spinnerArray = new ArrayList<String>();
                                    if (allPropertyTypes != null) {
                                        // Entries keep list order, so spinner index i corresponds
                                        // to allPropertyTypes.get(i). For example, ids [3, 7, 9]
                                        // with a stored id of 7 select index 1 and set
                                        // aPropertyType to that entry.
                                        for (AllPropertyType aPropertyType : allPropertyTypes) {
                                            String type = aPropertyType.getPropertyType();
                                            int id = aPropertyType.getId();
                                            spinnerArray.add(type);
                                            if (address != null) {
                                                if (address.getProperty_type_id() == id) {
                                                    AddEditBookingAddressActivity.this.aPropertyType = aPropertyType;
                                                    selected = spinnerArray.size() - 1;
                                                }
                                            }
                                        }
                                    }

                                    // The hint text goes last. The adapter hides the last item
                                    // from its count, so it shows only as a placeholder.
                                    spinnerArray.add(MainApplication.sLastActivity.getString(R.string.property_type));
                                    if (MainApplication.sLastActivity != null) {
                                        final List<AllPropertyType> finalAllPropertyTypes = allPropertyTypes;
                                        final int finalSelected = selected;
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if (sv_contacts_form != null) {
                                                        pb_load_property.setVisibility(View.GONE);
                                                        sv_contacts_form.setVisibility(View.VISIBLE);
                                                    }
                                                } catch (Exception e) {
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                    e.printStackTrace();
                                                }

                                                setSpinnerData(spinnerArray, finalAllPropertyTypes, finalSelected);
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    // An exception here is only printed. The form then stays
                                    // hidden behind the property progress bar.
                                    e.printStackTrace();
                                }
                            }
                        }
                ).start();
            }

        } else {
            // Without property types, the form is shown immediately.
            ll_property_type.setVisibility(View.GONE);
            pb_load_property.setVisibility(View.GONE);
            sv_contacts_form.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Fetches the state names for a country on a new thread and builds an adapter for them. On the
     * UI thread it then selects `state` and attaches a listener that keeps mState in step with the
     * spinner.
     */
    public void setStates(final String state, final String country_code) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        CustomerStatesResponse statesResponse = RequestWrapper.getCountryStates(country_code, "");
                        if (statesResponse != null) {
                            List<String> states = statesResponse.getStates();
                            // The array is one slot longer than the list, and the extra slot stays
                            // null. getCount hides that slot, so 8 states give an array of 9 and a
                            // visible count of 8.
                            final String[] spinnerArray = new String[states.size() + 1];

                            for (int i = 0; i < states.size(); i++) {
                                spinnerArray[i] = states.get(i);
                            }
                            ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<String>(
                                    AddEditBookingAddressActivity.this, R.layout.spr_item, R.id.tv_item, spinnerArray) {
                                @Override
                                public int getCount() {
                                    int count = super.getCount();
                                    return count > 0 ? count - 1 : count;
                                }

                                @Override
                                public View getView(int position, View convertView,
                                                    ViewGroup parent) {

                                    View view = super.getView(position, convertView, parent);
                                    // Only the hidden last slot would match here. Every other row
                                    // is compared with `state` as it is drawn.
                                    if (position == getCount()) {
                                        ((TextView) view.findViewById(R.id.tv_item)).setText("");
                                        ((TextView) view.findViewById(R.id.tv_item)).setHint(getItem(getCount()));
                                    } else {
                                        // Drawing a row whose name exactly matches `state`
                                        // (case-sensitive) also selects it. getIndex, by contrast,
                                        // ignores case.
                                        if (spinnerArray[position].equals(state)) {
                                            sprStates.setSelection(position);
                                        }
                                    }

                                    return view;
                                }

                            };
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            sprStates.setAdapter(spinnerArrayAdapter);
                                            // getIndex returns 0 when `state` is null or not
                                            // found, so the first state becomes the selection.
                                            sprStates.setSelection(getIndex(sprStates, state));

                                            sprStates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                                                @Override
                                                public void onItemSelected(AdapterView<?> parent,
                                                                           View view, int position, long id) {
                                                    // Switching to a different state clears the chosen
                                                    // city, because cities are picked per state in the
                                                    // dialog. The first report, when previousState is
                                                    // null, keeps any loaded city.
                                                    String previousState = mState;
                                                    mState = parent.getItemAtPosition(position).toString();

                                                    if (previousState != null
                                                            && !previousState.equalsIgnoreCase(mState)) {
                                                        city = "";
                                                        city_id = 0;
                                                        tv_city.setText("");
                                                    }
                                                }

                                                @Override
                                                public void onNothingSelected(AdapterView<?> arg0) {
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
     * Case-insensitive linear search over the spinner's visible items. It returns the first match,
     * or 0 when nothing matches or myString is null. For example, "abc" finds "ABC".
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
     * Checks state and city only for indexes other than 0, so index 0 always passes. Both checks
     * run every time, so both errors can show at once, and the result is false if either fails.
     */
    private boolean isValid() {
        boolean valid = true;
        if (position != 0){
            if (mState == null || mState.trim().equalsIgnoreCase("")) {
                tv_state_error.setVisibility(View.VISIBLE);
                tv_state_error.setText(getString(R.string.required));
                // A missing state also reloads the state spinner, which re-attaches its selection
                // listener.
                setStates(mState, mCountry_code);
                valid = false;

            } else {
                tv_state_error.setVisibility(View.GONE);
                tv_state_error.setText("");
            }

            // City id 0 means no city, whether none was loaded or a state change reset it.
            if (city_id == 0) {
                tv_city_error.setVisibility(View.VISIBLE);
                tv_city_error.setText(getString(R.string.required));
                valid = false;

            }else {
                tv_city_error.setVisibility(View.GONE);
                tv_city_error.setText("");
            }
        }
        return valid;
    }

    private void setTextChangeListener() {
        etStreetName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1,
                                          int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        etStreetNo.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1,
                                          int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Posts the enable or disable to the UI thread through sLastActivity, so worker threads can
     * call it. Does nothing when sLastActivity is null.
     */
    private void changeSubmitButtonState(final boolean isEnable) {
        try {
            if (MainApplication.sLastActivity != null) {
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tv_save.setEnabled(isEnable);
                    }
                });
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

    /**
     * Builds the property type adapter, whose last item is the hint text. Selects `selected`, or
     * the hint when it is -1, and updates aPropertyType when the user picks a real entry.
     */
    private void setSpinnerData(final ArrayList<String> spinnerArray, final List<AllPropertyType> allPropertyTypes, int selected) {

        // getCount hides the trailing hint unless it is the only item. For example, 3 types plus
        // the hint make 4 items with a count of 3, so the hint shows only as the selected
        // placeholder.
        final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(MainApplication.sLastActivity, R.layout.row_service_spinner, R.id.tv_title) {
            @Override
            public View getView(int position, View convertView,
                                ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // With only the hint present, position 0 shows it as a grey hint instead of text.
                if ((super.getCount() == 1) && (position == 0)) {
                    ((TextView) view.findViewById(R.id.tv_title)).setText("");
                    ((TextView) view.findViewById(R.id.tv_title)).setHint(getItem(getCount() - 1)); //"Hint to be displayed"
                } else if (position == getCount()) {
                    ((TextView) view.findViewById(R.id.tv_title)).setText("");
                    ((TextView) view.findViewById(R.id.tv_title)).setHint(getItem(getCount()));
                }
                return view;
            }

            @Override
            public int getCount() {
                int count = super.getCount();
                return count == 1 ? count : count - 1;
            }
        };

        // Items go in after construction, so getCount applies to the types plus the hint.
        spinnerArrayAdapter.addAll(spinnerArray);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.row_service_spinner_dropdown);
        spPropertyType.setAdapter(spinnerArrayAdapter);
        // No match selects the hidden hint slot and clears the floating label above the spinner.
        if (selected == -1) {
            selected = spinnerArray.size() - 1;
            tvHintPropertyType.setText("");
        }
        spPropertyType.setSelection(selected);

        spPropertyType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                // Selecting a hint position leaves aPropertyType as it was. A real entry maps its
                // index into allPropertyTypes, sets the label, resets the divider colour and hides
                // the property-type error.
                if (spinnerArray.size() == 1 && position == 0) {
                    tvHintPropertyType.setText("");
                } else if (position == spinnerArrayAdapter.getCount()) {
                } else {
                    tvHintPropertyType.setText(R.string.property_type);
                    aPropertyType = allPropertyTypes.get(position);
                    divider.setBackgroundColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_e9));
                    tv_error_property_type.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });
        // Touching the spinner hides the keyboard. Returning false lets the spinner still open
        // normally.
        spPropertyType.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Utils.hideMyKeyboard(view);
                return false;
            }
        });
    }

    /**
     * Keeps the map as a static preview with no scroll or zoom gestures, toolbar or my-location
     * button. For indexes other than 0, a tap opens the map picker. A marker is placed at the
     * current lat/lon, which is 0,0 if nothing has set them yet.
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

            if(position != 0) {
                mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        Intent i = new Intent(AddEditBookingAddressActivity.this, SearchAddressOnMapActivity.class);
                        i.putExtra("latitude", lat);
                        i.putExtra("longitude", lon);
                        i.putExtra("isFromSearch", true);
                        i.putExtra("place_type", "add_edit_address_booking_details");
                        startActivityForResult(i, REQUEST_PICK_ADDRESS_BY_MAP);
                    }
                });
            }
            // Marks whatever coordinates are known at this point. The delayed call in setData
            // marks them again if the map was ready earlier.
            addMarker(googleMap, lat, lon);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts only a picker result with request code 555, result code 55 and non-null data.
     * Missing extras give 0.0. The point is then reverse-geocoded, and every other result goes
     * only to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PICK_ADDRESS_BY_MAP && resultCode == 55) {
            if (data != null) {
                lat = data.getDoubleExtra("latitude", 0.0d);
                lon = data.getDoubleExtra("longitude", 0.0d);
                setAddress(lat, lon);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Moves the camera to the point, animates the zoom to level 15, removes every stored marker
     * and adds one new pin in the primary colour. A null googleMap throws inside the try, and
     * nothing is drawn.
     */
    private void addMarker(GoogleMap googleMap, double lat, double lon) {
        try {
            CameraUpdate center =
                    CameraUpdateFactory.newLatLng(new LatLng(lat, lon));
            CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);

            googleMap.moveCamera(center);
            googleMap.animateCamera(zoom);

            LatLng latLng = new LatLng(lat, lon);
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.title("");
            markerOptions.position(latLng);

            markerOptions.icon(BitmapDescriptorFactory.fromBitmap
                    (Utils.getMarkerBitmapFromView(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary))));

            // Old markers are removed from the map view, but their entries stay in `map`. A marker
            // that was already removed is simply removed again on later calls.
            Marker marker = null;
            try {
                if (map != null) {
                    if (!map.isEmpty()) {
                        for (Map.Entry<LatLng, Marker> entry : map.entrySet()) {
                            marker = map.get(entry.getKey());
                            if (marker != null) {
                                marker.remove();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            marker = googleMap.addMarker(markerOptions);
            map.put(latLng, marker);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverse-geocodes the point and refills street number, street name, suburb and postcode from
     * it, clearing the unit. Each value is passed through Utils.decodeRequestObjects. The
     * coordinates and marker are updated even when no address is found.
     */
    private void setAddress(double lat, double lon) {
        new Thread(new Runnable() {
            @Override
            public void run() {
        // The geocoder lookup runs on this worker thread; the fields are filled on the UI thread.
        Address obj = Utils.getAddress(AddEditBookingAddressActivity.this, lat, lon);
        // This is the activity's own runOnUiThread, not sLastActivity's as in the request methods.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
        if (obj != null) {
            try {

                // The unit or lot is always cleared, since the geocoded result gives no value for
                // it here.
                etUnitLot.setText("");

                if (obj.getSubThoroughfare() != null) {
                    etStreetNo.setText(Utils.decodeRequestObjects(obj.getSubThoroughfare()));
                    String streetNo = obj.getSubThoroughfare();
                } else {
                    etStreetNo.setText("");
                }

                if (obj.getThoroughfare() != null) {
                    etStreetName.setText(Utils.decodeRequestObjects(obj.getThoroughfare()));
                    String streetName = obj.getThoroughfare();
                } else {
                    etStreetName.setText("");
                }


                if (obj.getLocality() != null) {
                    etSuburb.setText(Utils.decodeRequestObjects(obj.getLocality()));
                } else {
                    etSuburb.setText("");
                }

                // The geocoded state is written onto `address` directly. The state spinner and
                // mState are left unchanged.
                if (obj.getAdminArea() != null) {
                    address.setState(obj.getAdminArea());
                }

                if (obj.getPostalCode() != null) {
                    etPostCode.setText(Utils.decodeRequestObjects(obj.getPostalCode()));
                    String postCode = obj.getPostalCode();
                } else {
                    etPostCode.setText("");
                }

            } catch (NullPointerException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            // With no geocode result, every address field except the marker label is cleared.
            etUnitLot.setText("");
            etStreetNo.setText("");
            etStreetName.setText("");
            etSuburb.setText("");
            etPostCode.setText("");
        }

        // Shows the new coordinates and moves the pin. This runs whether or not the lookup
        // succeeded.
        setLatLon(lat, lon);
        addMarker(mGoogleMap, lat, lon);
            }
        });
            }
        }).start();
    }

    /**
     * Stores the coordinates that save copies into the address and shows them as plain double
     * text. For example, -33.5 is shown as "-33.5".
     */
    private void setLatLon(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
        ed_lat.setText(""+this.lat);
        ed_lon.setText(""+this.lon);
    }

}
