/*
 * Drives the customer-location step of a new booking: it shows the main booking address and up to
 * two more address slots, keeps them in step with the shared Utils.newBooking object, and writes
 * them back when the host activity moves to the next or previous step. onViewCreated and refresh
 * both run setData, which binds every view, fills the main address from Utils.newBooking, rebuilds
 * the extra slots from its address list and wires all click handlers. State lists are fetched on
 * background threads by setStates and bound on the UI thread, and choosing a state clears that
 * slot's city. A small non-scrolling map shows the main address; tapping it or a slot's map link
 * opens SearchAddressOnMapActivity, and onActivityResult routes the picked address back into the
 * matching slot. onNextClick and onPrevClick copy edited fields into Utils.newBooking and finish
 * with saveAdditionalAddress, which rebuilds the booking's address list.
 */
package au.jallemex.app.fragment.newbooking;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.newbooking.MakeBookingActivity;
import au.jallemex.app.adapter.WindowInfoMarkerAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetAllPropertyTypeResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllPropertyType;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.dialog.newbooking.SelectCityDialog;
import au.jallemex.app.fragment.WorkAroundMapView;
import au.jallemex.app.interfaces.IOnNextClickListener;
import au.jallemex.app.interfaces.IOnPrevClickListener;
import au.jallemex.customer.activity.SearchAddressOnMapActivity;
import au.jallemex.customer.interfaces.OnSelectCity;
import au.jallemex.customer.response.CustomerSearchCitiesResponse;
import au.jallemex.customer.response.CustomerStatesResponse;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts the location form and acts as the activity's next/prev listener, the map-ready callback
 * and the marker-click handler, so all map and navigation events land in this one object.
 */
public class CustomerLocationFragment extends Fragment implements IOnNextClickListener, IOnPrevClickListener
        , OnMapReadyCallback, GoogleMap.OnMarkerClickListener {
    /**
     * Root view inflated in onCreateView; setData looks up every child view through it, so setData
     * must not run before onCreateView.
     */
    private View view;
    private ScrollView svContainer;
    private TextView tv_booking_city;
    private TextView tv_booking_city2;
    private TextView tv_booking_city3;
    private TextView tv_address;
    private EditText etBookingStrNo;
    private EditText etBookingStrName;
    private EditText ed_booking_unit_no;
    private EditText etBookingSuburb;
    private EditText etBookingPostcode;
    /**
     * Hidden latitude and longitude holders for the second and third slots; they are filled from
     * picked or saved addresses and parsed back with Utils.ParseDouble in saveAdditionalAddress.
     */
    EditText ed2_lat;
    EditText ed2_lon;
    EditText ed3_lat;
    EditText ed3_lon;
    private ViewGroup rlBookingAddress;
    /**
     * One watcher per main-address field; setData removes the old instances before creating new
     * ones so that refresh does not stack duplicate watchers on the same EditText.
     */
    private GenericTextWatcher strNoWatcher;
    private GenericTextWatcher strNameWatcher;
    private GenericTextWatcher suburbWatcher;
    private GenericTextWatcher postcodeWatcher;
    private CheckBox cbSameAsBooking;
    private TextView tv_booking_state_error;
    private TextView tv_booking_city_error;
    private Spinner spr_booking_state;
    private Spinner spr_booking_state2;
    private Spinner spr_booking_state3;
    private Spinner spPropertyType;
    ViewGroup rl_property_type, rl_customer_state;
    ViewGroup secondLlAddress;
    ViewGroup third_llAddress;
    EditText etSecondMarker_label;
    EditText etSecondUnitNo;
    EditText etSecondStrNo;
    EditText etSecondStrName;
    EditText etSecondSuburb;
    EditText etSecondPostCode;
    private TextView tv_delete_2address;
    private TextView tv_delete_3address;
    private TextView tv_pick_by_3map;
    private TextView tv_pick_by_2map;

    EditText etThirdMarker_label;
    EditText etThirdUnitNo;
    EditText etThirdStrNo;
    EditText etThirdStrName;
    EditText etThirdSuburb;
    EditText etThirdPostCode;
    /**
     * Id of the chosen property type; -1 stands for the hint row at position 0 or for no choice,
     * and onNextClick turns -1 into an empty string on the booking.
     */
    private int selectedPropertyID = -1;
    private int selectedIndustryID = -1;
    private String selectedIndustryText = "";
    private ProgressBar pb_spinner;
    private String address_label;
    /**
     * Cached main-address values: setData first reads them from Utils.newBooking, and after that
     * GenericTextWatcher overwrites them as the user types. onNextClick and onPrevClick compare
     * them with the booking to decide what to write back.
     */
    private String streetName = "";
    private String streetNo = "";
    private String suburb = "";
    private String first_state = "";
    private String postCode = "";
    /**
     * City ids per slot; 0 means no city chosen, which validateAddress treats as invalid for the
     * main address, and choosing a different state resets the slot's id to 0.
     */
    private int first_city_id = 0;
    private int second_city_id = 0;
    private int third_city_id = 0;
    private String second_state = "";
    private String third_state = "";
    private String first_city_name;
    private String second_city_name;
    private String third_city_name;
    ViewGroup ll_add_more_address;
    /**
     * Labels and enable flags for the extra slots come from the logged-in user. A non-empty label
     * always replaces whatever marker label a slot was given, and the flags decide whether tapping
     * the add-more row can open a slot.
     */
    private String second_address_label;
    private String third_address_label;
    boolean isEnable_second_address, isEnable_third_address;
    private WorkAroundMapView mMapView;
    private GoogleMap mGoogleMap;
    /**
     * Country used when loading state lists and opening the city dialog; setFirstBookingAddress
     * sets it from the booking's country code, or from Constants.COUNTRY_NAME_CODE when that code
     * is null or empty.
     */
    private String country_code;
    /**
     * Markers currently drawn, keyed by position; addMarker walks this map to remove earlier
     * markers before it adds the new one, so only the latest marker stays on screen.
     */
    private Map<LatLng, Marker> map = new HashMap<LatLng, Marker>();
    /**
     * Read from the CUSTOMER_SETTING preferences in setData (default false); when false the
     * property-type row is hidden and no property-type adapter is set up.
     */
    boolean isShow_property_type;
    /**
     * Single request code for every launch of SearchAddressOnMapActivity; onActivityResult tells
     * the main, second and third address apart by the returned BookingAddress id, or by the
     * absence of one.
     */
    public int REQUEST_PICK_ADDRESS_BY_MAP = 555;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates without attaching to the container and keeps the root in the field, because
        // setData later resolves every child through it.
        view = inflater.inflate(R.layout.customer_fragment_location, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setData(false);
    }

    /**
     * MapView needs its host's lifecycle calls forwarded by hand; the null checks cover a layout
     * that has no map view or a setData run that failed before the lookup.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mMapView != null)
            mMapView.onResume();
    }

    @Override
    public void onPause() {
        if (mMapView != null)
            mMapView.onPause();
        super.onPause();
    }

    /**
     * Destroys the map together with the view, so a later onCreateView and setData build a fresh
     * map and a new onMapReady call.
     */
    @Override
    public void onDestroyView() {
        if (mMapView != null)
            mMapView.onDestroy();
        super.onDestroyView();
    }

    /**
     * Does all view binding and wiring in one try block; any exception is recorded to Crashlytics,
     * and every step after the one that threw is skipped, which can leave some listeners unset.
     */
    private void setData(boolean isFromRefresh){
        try {

            // Snapshot of the main address taken before any watcher is attached, so setting text
            // in setFirstBookingAddress further down does not overwrite these caches.
            streetName = Utils.newBooking.getBookingStreetName();
            streetNo = Utils.newBooking.getBookingStreetNumber();
            first_state = Utils.newBooking.getBookingState();
            suburb = Utils.newBooking.getBookingSubUrb();
            postCode = Utils.newBooking.getBookingPostCode();
            first_city_id = Utils.newBooking.getBookingCityId();
            first_city_name = Utils.newBooking.getBookingCity();
            pb_spinner = view.findViewById(R.id.pb_spinner);

            rlBookingAddress = view.findViewById(R.id.customer_fragment_location_rlBookingAddress);
            ed_booking_unit_no = view.findViewById(R.id.ed_booking_unit_no);
            etBookingPostcode = view.findViewById(R.id.customer_booking_location_etBookingPostCode);
            etBookingStrName = view.findViewById(R.id.customer_booking_location_etBookingStrName);
            etBookingStrNo = view.findViewById(R.id.customer_booking_location_etBookingStrNo);
            etBookingSuburb = view.findViewById(R.id.customer_fragment_location_etBookingSuburb);
            tv_booking_city = view.findViewById(R.id.tv_booking_city);
            spr_booking_state = view.findViewById(R.id.spr_booking_state);
            tv_booking_state_error = view.findViewById(R.id.tv_booking_state_error);
            tv_booking_city_error = view.findViewById(R.id.tv_booking_city_error);
            cbSameAsBooking = view.findViewById(R.id.customer_location_tab_cbSameAsBooking);
            svContainer = view.findViewById(R.id.customer_fragment_location_svContainer);
            spPropertyType = view.findViewById(R.id.customer_location_tab_spPropertyType);
            rl_property_type = view.findViewById(R.id.rl_property_type);



            secondLlAddress = view.findViewById(R.id.customer_location_tab_2Address);
            etSecondMarker_label = view.findViewById(R.id.customer_location_tab_et_2marker_label);
            etSecondUnitNo = view.findViewById(R.id.customer_location_tab_et2UnitNo);
            etSecondStrNo = view.findViewById(R.id.customer_location_tab_et2StrNo);
            etSecondStrName = view.findViewById(R.id.customer_location_tab_et2StrName);
            etSecondSuburb = view.findViewById(R.id.customer_location_tab_et2Suburb);
            etSecondPostCode = view.findViewById(R.id.customer_location_tab_et2PostCode);
            spr_booking_state2 = view.findViewById(R.id.spr_booking_state2);
            tv_booking_city2 = view.findViewById(R.id.tv_booking_city2);

            third_llAddress = view.findViewById(R.id.customer_location_tab_3Address);
            etThirdMarker_label = view.findViewById(R.id.customer_location_tab_et_3marker_label);
            etThirdUnitNo = view.findViewById(R.id.customer_location_tab_et3UnitNo);
            etThirdStrNo = view.findViewById(R.id.customer_location_tab_et3StrNo);
            etThirdStrName = view.findViewById(R.id.customer_location_tab_et3StrName);
            etThirdSuburb = view.findViewById(R.id.customer_location_tab_et3Suburb);
            etThirdPostCode = view.findViewById(R.id.customer_location_tab_et3PostCode);
            spr_booking_state3 = view.findViewById(R.id.spr_booking_state3);
            tv_booking_city3 = view.findViewById(R.id.tv_booking_city3);

            ed2_lat = view.findViewById(R.id.ed2_lat);
            ed2_lon = view.findViewById(R.id.ed2_lon);
            ed3_lat = view.findViewById(R.id.ed3_lat);
            ed3_lon = view.findViewById(R.id.ed3_lon);
            tv_delete_2address = view.findViewById(R.id.tv_delete_2address);
            tv_delete_3address = view.findViewById(R.id.tv_delete_3address);
            ll_add_more_address = view.findViewById(R.id.ll_add_more_address);
            tv_pick_by_2map = view.findViewById(R.id.tv_pick_by_2map);
            tv_pick_by_3map = view.findViewById(R.id.tv_pick_by_3map);
            mMapView = view.findViewById(R.id.mapView);
            tv_address = view.findViewById(R.id.customer_location_tab_tv_address);

            rl_customer_state = view.findViewById(R.id.rl_customer_state);
            // The customer-state row is hidden every time, whatever the rest of the setup decides.
            rl_customer_state.setVisibility(View.GONE);



            // The preferences come from MainApplication.sLastActivity rather than this fragment's
            // context, so that static activity must be set when setData runs.
            SharedPreferences sharedPreferences = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
            isShow_property_type = sharedPreferences.getBoolean("show_property_type",false);

            if (MainApplication.getLoginUser()!=null){
                second_address_label = MainApplication.getLoginUser().getSecond_address_label();
                isEnable_second_address = MainApplication.getLoginUser().isEnable_second_address();
                third_address_label = MainApplication.getLoginUser().getThird_address_label();
                isEnable_third_address = MainApplication.getLoginUser().isEnable_third_address();

                // The condition reduces to isEnable_second_address alone. With second on and third
                // off it is (true)&&(true), so the row is visible; with second off and third on it
                // is (true)&&(false), so the row is hidden. If there is no logged-in user, this
                // block is skipped and the row keeps its layout visibility.
                if((isEnable_second_address || isEnable_third_address) && (isEnable_second_address || !isEnable_third_address)){
                    ll_add_more_address.setVisibility(View.VISIBLE);
                }else {
                    ll_add_more_address.setVisibility(View.GONE);
                }
            }

            try {
                // The map is created with no saved state; setMapView then asks for the map
                // asynchronously, and failures here are only recorded so that the rest of setData
                // still runs.
                mMapView.onCreate(null);
                setMapView();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }



            // Hides the soft keyboard when the spinner is touched; returning false lets the
            // spinner still handle the touch and open its list.
            spPropertyType.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Utils.hideMyKeyboard(v);
                    return false;
                }
            });

            // The main address is filled before the extra slots because setFirstBookingAddress
            // sets country_code, which the setStates calls in setAdditionalAddress pass on.
            setFirstBookingAddress();


            setAdditionalAddress();

            if(isShow_property_type){
                rl_property_type.setVisibility(View.VISIBLE);
                // Uses the property types cached on MakeBookingActivity when there are any;
                // otherwise they are fetched only on a refresh, and the first setData run leaves
                // the spinner without an adapter.
                if (MakeBookingActivity.propertyValues != null && MakeBookingActivity.propertyValues.length > 0) {
                    ArrayAdapter<AllPropertyType> propertyTypeAdapter = new ArrayAdapter<AllPropertyType>(MainApplication.sLastActivity, R.layout.spinner_item, MakeBookingActivity.propertyValues) {

                        // Position 0 is the hint row and cannot be picked; every other row is
                        // enabled.
                        @Override
                        public boolean isEnabled(int position) {
                            if (position == 0) {
                                // Disable the first item from Spinner
                                // First item will be used for hint
                                return false;
                            } else {
                                return true;
                            }
                        }

                        // Styles the opened list so the hint row at position 0 looks different
                        // from the real options.
                        @Override
                        public View getDropDownView(int position, View convertView, ViewGroup parent) {
                            View view = super.getDropDownView(position, convertView, parent);
                            TextView tv = (TextView) view;
                            if (position == 0) {
                                // Set the hint text color gray
                                tv.setTextColor(Color.parseColor("#999999"));
                            } else {
                                tv.setTextColor(Color.parseColor("#333333"));
                            }
                            return view;
                        }
                    };

                    propertyTypeAdapter.setDropDownViewResource(R.layout.spinner_item);
                    spPropertyType.setAdapter(propertyTypeAdapter);
                    // Keeps selectedPropertyID in step with the spinner; choosing position 0
                    // stores the hint row's id, and the selected view is recoloured to set the
                    // hint apart.
                    spPropertyType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View view,
                                                   int position, long id) {
                            selectedPropertyID = MakeBookingActivity.propertyValues[position].getId();
                            if (view != null) {
                                if (position == 0) {
                                    // Set the hint text color gray
                                    ((TextView) view).setTextColor(Color.parseColor("#cccccc"));
                                } else {
                                    ((TextView) view).setTextColor(Color.BLACK);
                                }
                            }

                        }

                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                } else {
                    if(isFromRefresh)
                        preparePropertyTypes();
                }
            }else {
                rl_property_type.setVisibility(View.GONE);
            }


            TextView tvTapToEdit = view.findViewById(R.id.customer_location_tab_tvTapToEdit);


            // Removing the old watchers first keeps a refresh from leaving two watchers on one
            // field, and removing a watcher that is still null does nothing.
            etBookingStrName.removeTextChangedListener(strNameWatcher);
            etBookingStrNo.removeTextChangedListener(strNoWatcher);
            etBookingSuburb.removeTextChangedListener(suburbWatcher);
            etBookingPostcode.removeTextChangedListener(postcodeWatcher);
            strNameWatcher = new GenericTextWatcher(etBookingStrName);
            strNoWatcher = new GenericTextWatcher(etBookingStrNo);
            suburbWatcher = new GenericTextWatcher(etBookingSuburb);
            postcodeWatcher = new GenericTextWatcher(etBookingPostcode);

            etBookingStrName.addTextChangedListener(strNameWatcher);
            etBookingStrNo.addTextChangedListener(strNoWatcher);
            etBookingSuburb.addTextChangedListener(suburbWatcher);
            etBookingPostcode.addTextChangedListener(postcodeWatcher);


            // Shows the hidden main-address editor and reloads it; because the editor is now
            // visible, setFirstBookingAddress also loads the state spinner. The scroll is posted
            // so that it runs after layout has measured the newly shown section.
            tvTapToEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rlBookingAddress.setVisibility(View.VISIBLE);
                    setFirstBookingAddress();

                    svContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            svContainer.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                }
            });

            // The host activity calls back onNextClick and onPrevClick only after this
            // registration, and it happens only when the last activity really is a
            // MakeBookingActivity.
            if (MainApplication.sLastActivity instanceof MakeBookingActivity) {
                ((MakeBookingActivity) MainApplication.sLastActivity).setOnNextClickListener(this);
                ((MakeBookingActivity) MainApplication.sLastActivity).setOnPrevClickListener(this);
            }

            if(isShow_property_type){

                // Restores the earlier property choice by id. Integer.parseInt throws on a
                // non-numeric stored id, and that exception ends setData at the outer catch.
                if (MakeBookingActivity.propertyValues != null && Utils.newBooking.getBookingPropertyTypeId() != null && Utils.newBooking.getBookingPropertyTypeId().length() > 0) {
                    for (int i = 0; i < MakeBookingActivity.propertyValues.length; i++) {
                        if (Integer.parseInt(Utils.newBooking.getBookingPropertyTypeId()) == MakeBookingActivity.propertyValues[i].getId()) {
                            spPropertyType.setSelection(i);
                        }
                    }
                }

                // Falls back to matching by property-type name, ignoring case, when no id has been
                // recorded in selectedPropertyID; the last matching row wins in both loops.
                if (MakeBookingActivity.propertyValues != null && selectedPropertyID == -1 && Utils.newBooking.getBookingPropertyType() != null && Utils.newBooking.getBookingPropertyType().length() > 0) {
                    for (int i = 0; i < MakeBookingActivity.propertyValues.length; i++) {
                        if (Utils.newBooking.getBookingPropertyType().equalsIgnoreCase(MakeBookingActivity.propertyValues[i].getPropertyType())) {
                            spPropertyType.setSelection(i);
                        }
                    }
                }
            }


            // The literal text "null" and a real null both become empty strings here; only these
            // cached fields change, not the text already shown in the EditTexts, and postCode is
            // not covered.
            if (streetName == null || streetName.equalsIgnoreCase("null")) {
                streetName = "";
            }
            if (streetNo == null || streetNo.equalsIgnoreCase("null")) {
                streetNo = "";
            }
            if (suburb == null || suburb.equalsIgnoreCase("null")) {
                suburb = "";
            }
            if (first_state == null || first_state.equalsIgnoreCase("null")) {
                first_state = "";
            }


            // Each tap opens at most one slot: the second if it is hidden and enabled, otherwise
            // the third if it is hidden and enabled. If the second is hidden but disabled, the tap
            // does nothing even when the third is enabled.
            ll_add_more_address.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (secondLlAddress.getVisibility() == View.GONE) {
                        if (isEnable_second_address) {
                            secondLlAddress.setVisibility(View.VISIBLE);
                            etSecondMarker_label.setText("");
                            etSecondUnitNo.setText("");
                            etSecondStrNo.setText("");
                            etSecondStrName.setText("");
                            etSecondSuburb.setText("");
                            etSecondPostCode.setText("");
                            tv_booking_city2.setText("");
                            ed2_lat.setText("");
                            ed2_lon.setText("");

                            if(second_address_label!=null && !second_address_label.equalsIgnoreCase("")){
                                etSecondMarker_label.setText(second_address_label);
                            }



                            // The state is reset to empty before the list loads, so getIndex falls
                            // back to position 0. The spinner's listener then sees a state that
                            // differs from "", clears the city and stores the first state in the
                            // list as second_state.
                            second_city_id = 0;
                            second_state = "";
                            setStates(second_state, country_code, spr_booking_state2,2);

                        }
                    } else if (third_llAddress.getVisibility() == View.GONE) {
                        if (isEnable_third_address) {
                            third_llAddress.setVisibility(View.VISIBLE);
                            etThirdMarker_label.setText("");
                            etThirdUnitNo.setText("");
                            etThirdStrNo.setText("");
                            etThirdStrName.setText("");
                            etThirdSuburb.setText("");
                            etThirdPostCode.setText("");
                            tv_booking_city3.setText("");
                            ed3_lat.setText("");
                            ed3_lon.setText("");



                            if(third_address_label!=null && !third_address_label.equalsIgnoreCase("")){
                                etThirdMarker_label.setText(third_address_label);
                            }
                            third_city_id = 0;
                            third_state = "";
                            setStates(third_state, country_code, spr_booking_state3,3);

                        }
                    }
                }
            });

            // Hiding the slot matters as much as clearing it: saveAdditionalAddress includes a
            // slot only while it is visible, so a deleted slot drops out of the saved address
            // list.
            tv_delete_2address.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    secondLlAddress.setVisibility(View.GONE);
                    etSecondMarker_label.setText("");
                    etSecondUnitNo.setText("");
                    etSecondStrNo.setText("");
                    etSecondStrName.setText("");
                    etSecondSuburb.setText("");
                    etSecondPostCode.setText("");
                    tv_booking_city2.setText("");

                    ed2_lat.setText("");
                    ed2_lon.setText("");


                    second_city_id = 0;
                    second_state = "";
                    second_city_name = "";
                }
            });
            tv_delete_3address.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    third_llAddress.setVisibility(View.GONE);
                    etThirdMarker_label.setText("");
                    etThirdUnitNo.setText("");
                    etThirdStrNo.setText("");
                    etThirdStrName.setText("");
                    etThirdSuburb.setText("");
                    etThirdPostCode.setText("");
                    tv_booking_city3.setText("");

                    ed3_lat.setText("");
                    ed3_lon.setText("");



                    third_city_id = 0;
                    third_state = "";
                    third_city_name = "";
                }
            });



            // A city can only be picked after a state is set, because the dialog lists the cities
            // of that state. For the main address the choice goes straight into Utils.newBooking,
            // which validateAddress then checks by city id.
            tv_booking_city.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        if(first_state!=null && !first_state.trim().equalsIgnoreCase("")){
                            SelectCityDialog.newInstance(country_code,first_state,true, new OnSelectCity() {
                                @Override
                                public void onSelectCity(CustomerSearchCitiesResponse.City city) {
                                    first_city_id = city.getCity_id();
                                    first_city_name = city.getCity_name();
                                    tv_booking_city.setText(first_city_name);

                                    Utils.newBooking.setBookingCity(first_city_name);
                                    Utils.newBooking.setBookingCityId(first_city_id);

                                }
                            }).show(MainApplication.sLastActivity.getSupportFragmentManager(),"SelectCityDialog");
                        }else {
                            MsgWrapper.showSnackBar(view,getString(R.string.select_state));
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            });

            // The second and third slots keep their chosen city only in fields and on screen;
            // saveAdditionalAddress copies them into the booking list later.
            tv_booking_city2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        if(second_state!=null && !second_state.trim().equalsIgnoreCase("")){
                            SelectCityDialog.newInstance(country_code,second_state,true, new OnSelectCity() {
                                @Override
                                public void onSelectCity(CustomerSearchCitiesResponse.City city) {
                                    second_city_id = city.getCity_id();
                                    second_city_name = city.getCity_name();
                                    tv_booking_city2.setText(second_city_name);

                                }
                            }).show(MainApplication.sLastActivity.getSupportFragmentManager(),"SelectCityDialog");
                        }else {
                            MsgWrapper.showSnackBar(view,getString(R.string.select_state));
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            });

            tv_booking_city3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        if(third_state!=null && !third_state.trim().equalsIgnoreCase("")){
                            SelectCityDialog.newInstance(country_code,third_state,true, new OnSelectCity() {
                                @Override
                                public void onSelectCity(CustomerSearchCitiesResponse.City city) {
                                    third_city_id = city.getCity_id();
                                    third_city_name = city.getCity_name();
                                    tv_booking_city3.setText(third_city_name);

                                }
                            }).show(MainApplication.sLastActivity.getSupportFragmentManager(),"SelectCityDialog");
                        }else {
                            MsgWrapper.showSnackBar(view,getString(R.string.select_state));
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            });

            // The place_type extra tells the picker which slot it is serving; the answer arrives
            // in onActivityResult under the shared request code.
            tv_pick_by_2map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), SearchAddressOnMapActivity.class);
                    intent.putExtra("isFromSearch", true);
                    intent.putExtra("place_type", "fieldworker_make_booking_location_page_second_address");
                    startActivityForResult(intent, REQUEST_PICK_ADDRESS_BY_MAP);
                }
            });

            tv_pick_by_3map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), SearchAddressOnMapActivity.class);
                    intent.putExtra("isFromSearch", true);
                    intent.putExtra("place_type", "fieldworker_make_booking_location_page_third_address");
                    startActivityForResult(intent, REQUEST_PICK_ADDRESS_BY_MAP);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * Acts only on result code 55 with data. A returned BookingAddress with id 2 or 3 fills that
     * slot, and only while the slot is visible. With no BookingAddress, the main address is
     * reloaded from Utils.newBooking and the marker is redrawn there.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_PICK_ADDRESS_BY_MAP && resultCode == 55 && data != null) {
            BookingAddress bookingAddress = (BookingAddress) data.getSerializableExtra("bookingAddress");
            if (bookingAddress != null) {
                // The slot must already be open; a result for a slot deleted in the meantime is
                // dropped instead of reopening it.
                if (bookingAddress.getId() == 2 && secondLlAddress.getVisibility() == View.VISIBLE) {
                    secondLlAddress.setVisibility(View.VISIBLE);
                    etSecondMarker_label.setText(bookingAddress.getMarker_label()!=null?bookingAddress.getMarker_label():"");
                    etSecondUnitNo.setText(bookingAddress.getUnit_lot_number()!=null?bookingAddress.getUnit_lot_number():"");
                    etSecondStrNo.setText(bookingAddress.getStreet_number()!=null?bookingAddress.getStreet_number():"");
                    etSecondStrName.setText(bookingAddress.getStreet_address()!=null?bookingAddress.getStreet_address():"");
                    etSecondSuburb.setText(bookingAddress.getSuburb()!=null?bookingAddress.getSuburb():"");
                    etSecondPostCode.setText(bookingAddress.getPostcode()!=null?bookingAddress.getPostcode():"");
                    second_city_name = bookingAddress.getCity_name()!=null?bookingAddress.getCity_name():"";
                    tv_booking_city2.setText(second_city_name);
                    // A configured label for the logged-in user replaces the marker label returned
                    // by the picker.
                    if(second_address_label!=null && !second_address_label.equalsIgnoreCase("")){
                        etSecondMarker_label.setText(second_address_label);
                    }
                    ed2_lat.setText(bookingAddress.getLat() +"");
                    ed2_lon.setText(bookingAddress.getLon() +"");
                    second_city_id = bookingAddress.getCity_id();
                    // The state comes from the picked address, and setStates then selects it in
                    // the spinner; if the spinner's stored text differs from the returned state,
                    // ignoring case, the listener clears the city just taken from the result.
                    second_state = bookingAddress.getState();
                    setStates(second_state, country_code, spr_booking_state2,2);

                } else if (bookingAddress.getId() == 3 && third_llAddress.getVisibility() == View.VISIBLE) {
                    etThirdMarker_label.setText(bookingAddress.getMarker_label()!=null?bookingAddress.getMarker_label():"");
                    etThirdUnitNo.setText(bookingAddress.getUnit_lot_number()!=null?bookingAddress.getUnit_lot_number():"");
                    etThirdStrNo.setText(bookingAddress.getStreet_number()!=null?bookingAddress.getStreet_number():"");
                    etThirdStrName.setText(bookingAddress.getStreet_address()!=null?bookingAddress.getStreet_address():"");
                    etThirdSuburb.setText(bookingAddress.getSuburb()!=null?bookingAddress.getSuburb():"");
                    etThirdPostCode.setText(bookingAddress.getPostcode()!=null?bookingAddress.getPostcode():"");
                    third_city_name = bookingAddress.getCity_name()!=null?bookingAddress.getCity_name():"";
                    tv_booking_city3.setText(third_city_name);

                    if(third_address_label!=null && !third_address_label.equalsIgnoreCase("")){
                        etThirdMarker_label.setText(third_address_label);
                    }
                    ed3_lat.setText(bookingAddress.getLat() +"");
                    ed3_lon.setText(bookingAddress.getLon() +"");
                    third_city_id = bookingAddress.getCity_id();
                    third_state = bookingAddress.getState();
                    setStates(third_state, country_code, spr_booking_state3,3);
                }
            }else {
                // This branch opens the main-address editor so that setFirstBookingAddress also
                // reloads the state spinner; addMarker does nothing if the map is not ready yet.
                rlBookingAddress.setVisibility(View.VISIBLE);
                first_state = Utils.newBooking.getBookingState() != null ? Utils.newBooking.getBookingState() : "";
                first_city_id = Utils.newBooking.getBookingCityId();
                first_city_name = Utils.newBooking.getBookingCity();
                setFirstBookingAddress();
                addMarker(mGoogleMap, Utils.newBooking.getBookingLatitude(), Utils.newBooking.getBookingLongitude());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fills the main-address fields from Utils.newBooking, passing each value through
     * Utils.decodeRequestObjects. A null value leaves its field as it was, while the unit number
     * is also skipped when empty.
     */
    private void setFirstBookingAddress() {
        if (Utils.newBooking.getBookingUnitNumber() != null && Utils.newBooking.getBookingUnitNumber().length() > 0)
            ed_booking_unit_no.setText(Utils.decodeRequestObjects(Utils.newBooking.getBookingUnitNumber()));
        if (Utils.newBooking.getBookingStreetNumber() != null)
            etBookingStrNo.setText(Utils.decodeRequestObjects(Utils.newBooking.getBookingStreetNumber()));

        if (Utils.newBooking.getBookingStreetName() != null)
            etBookingStrName.setText(Utils.decodeRequestObjects(Utils.newBooking.getBookingStreetName()));

        if (Utils.newBooking.getBookingSubUrb() != null)
            etBookingSuburb.setText(Utils.decodeRequestObjects(Utils.newBooking.getBookingSubUrb()));

        if (Utils.newBooking.getBookingPostCode() != null)
            etBookingPostcode.setText(Utils.decodeRequestObjects(Utils.newBooking.getBookingPostCode()));

        if(Utils.newBooking.getCountryCode()!=null && !Utils.newBooking.getCountryCode().equalsIgnoreCase("")){
            country_code = Utils.newBooking.getCountryCode();
        }else {
            country_code = Constants.COUNTRY_NAME_CODE;
        }
        // The state list is fetched only while the editor is shown, so a collapsed editor costs no
        // network call.
        if (rlBookingAddress.getVisibility() == View.VISIBLE) {

            setStates(first_state, country_code, spr_booking_state,1);
        }


        if(first_city_name!=null)
            tv_booking_city.setText(first_city_name);

        // The one-line summary is built from Utils.newBooking, not from the fields, so edits not
        // yet written back do not show in it.
        tv_address.setText(setAddressBar());

    }

    /**
     * Rebuilds the extra slots from the booking's address list. Index 0 is skipped because
     * saveAdditionalAddress stores the main address there, index 1 fills the second slot, index 2
     * fills the third, and any later entries are ignored.
     */
    private void setAdditionalAddress() {

        List<BookingAddress> bookingAddressList = Utils.newBooking.getBookingAddresses();
        if(bookingAddressList!=null && !bookingAddressList.isEmpty()){
            // The counters i and j always move together, so i equals the list index; for example,
            // a list of two entries fills only the second slot.
            int i = 0;
            for (int j = 0; j < bookingAddressList.size(); j++) {
                if (i == 1) {
                    secondLlAddress.setVisibility(View.VISIBLE);
                    etSecondMarker_label.setText(bookingAddressList.get(j).getMarker_label()!=null?bookingAddressList.get(j).getMarker_label():"");
                    etSecondUnitNo.setText(bookingAddressList.get(j).getUnit_lot_number()!=null?bookingAddressList.get(j).getUnit_lot_number():"");
                    etSecondStrNo.setText(bookingAddressList.get(j).getStreet_number()!=null?bookingAddressList.get(j).getStreet_number():"");
                    etSecondStrName.setText(bookingAddressList.get(j).getStreet_address()!=null?bookingAddressList.get(j).getStreet_address():"");
                    etSecondSuburb.setText(bookingAddressList.get(j).getSuburb()!=null?bookingAddressList.get(j).getSuburb():"");
                    etSecondPostCode.setText(bookingAddressList.get(j).getPostcode()!=null?bookingAddressList.get(j).getPostcode():"");
                    second_city_name = bookingAddressList.get(j).getCity_name()!=null?bookingAddressList.get(j).getCity_name():"";
                    tv_booking_city2.setText(second_city_name);
                    if(second_address_label!=null && !second_address_label.equalsIgnoreCase("")){
                        etSecondMarker_label.setText(second_address_label);
                    }
                    ed2_lat.setText(bookingAddressList.get(j).getLat() +"");
                    ed2_lon.setText(bookingAddressList.get(j).getLon() +"");

                    second_city_id = bookingAddressList.get(j).getCity_id();
                    second_state = bookingAddressList.get(j).getState();
                    setStates(second_state, country_code, spr_booking_state2,2);
                }
                if (i == 2) {
                    third_llAddress.setVisibility(View.VISIBLE);
                    etThirdMarker_label.setText(bookingAddressList.get(j).getMarker_label()!=null?bookingAddressList.get(j).getMarker_label():"");
                    etThirdUnitNo.setText(bookingAddressList.get(j).getUnit_lot_number()!=null?bookingAddressList.get(j).getUnit_lot_number():"");
                    etThirdStrNo.setText(bookingAddressList.get(j).getStreet_number()!=null?bookingAddressList.get(j).getStreet_number():"");
                    etThirdStrName.setText(bookingAddressList.get(j).getStreet_address()!=null?bookingAddressList.get(j).getStreet_address():"");
                    etThirdSuburb.setText(bookingAddressList.get(j).getSuburb()!=null?bookingAddressList.get(j).getSuburb():"");
                    etThirdPostCode.setText(bookingAddressList.get(j).getPostcode()!=null?bookingAddressList.get(j).getPostcode():"");
                    third_city_name = bookingAddressList.get(j).getCity_name()!=null?bookingAddressList.get(j).getCity_name():"";
                    tv_booking_city3.setText(third_city_name);

                    if(third_address_label!=null && !third_address_label.equalsIgnoreCase("")){
                        etThirdMarker_label.setText(third_address_label);
                    }
                    ed3_lat.setText(bookingAddressList.get(j).getLat() +"");
                    ed3_lon.setText(bookingAddressList.get(j).getLon() +"");
                    third_city_id = bookingAddressList.get(j).getCity_id();
                    third_state = bookingAddressList.get(j).getState();
                    setStates(third_state, country_code, spr_booking_state3,3);
                }
                i++;
            }
            // Slots without a saved entry are hidden after the loop. With one entry both slots
            // close, with two only the third closes, and with an empty or null list nothing here
            // changes their visibility.
            if (bookingAddressList.size() <= 1) {
                secondLlAddress.setVisibility(View.GONE);
            }
            if (bookingAddressList.size() <= 2) {
                third_llAddress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Loads property types on a background thread and builds the adapter on the UI thread through
     * sLastActivity. A hint entry with id -1 goes in at position 0, and when the response holds a
     * null list the hint is the only entry.
     */
    private void preparePropertyTypes() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (MainApplication.isConnected) {
                        MsgWrapper.showRingProgress(pb_spinner, spPropertyType);
                        GetAllPropertyTypeResponse getAllPropertyTypeResponse = RequestWrapper.getAllPropertyType();
                        if (MainApplication.sLastActivity != null) {
                            if (getAllPropertyTypeResponse != null) {
                                final ArrayList<AllPropertyType> allPropertyTypes = getAllPropertyTypeResponse.getAllPropertyTypes();

                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AllPropertyType allPropertyType = new AllPropertyType();
                                        allPropertyType.setId(-1);
                                        allPropertyType.setPropertyType(MainApplication.sLastActivity.getString(R.string.select_booking_type));
                                        if (allPropertyTypes != null) {
                                            allPropertyTypes.add(0, allPropertyType);
                                        }
                                        // The fetched list is cached on MakeBookingActivity, so a
                                        // later setData can build its adapter without going back
                                        // to the network.
                                        MakeBookingActivity.propertyValues = allPropertyTypes != null ? allPropertyTypes.toArray(new AllPropertyType[0]) : new AllPropertyType[]{
                                                allPropertyType};


                                        // The choice is reset to the hint row's id, -1, so an
                                        // earlier selection is dropped whenever the list is
                                        // rebuilt.
                                        selectedPropertyID = MakeBookingActivity.propertyValues[0].getId();
                                        ArrayAdapter<AllPropertyType> propertyTypeAdapter = new ArrayAdapter<AllPropertyType>(MainApplication.sLastActivity, R.layout.spinner_item, MakeBookingActivity.propertyValues) {

                                            @Override
                                            public boolean isEnabled(int position) {
                                                if (position == 0) {
                                                    // Disable the first item from Spinner
                                                    // First item will be used for hint
                                                    return false;
                                                } else {
                                                    return true;
                                                }
                                            }

                                            @Override
                                            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                                View view = super.getDropDownView(position, convertView, parent);
                                                TextView tv = (TextView) view;
                                                if (position == 0) {
                                                    // Set the hint text color gray
                                                    tv.setTextColor(Color.parseColor("#999999"));
                                                } else {
                                                    tv.setTextColor(Color.parseColor("#333333"));
                                                }
                                                return view;
                                            }
                                        };
                                        if (MakeBookingActivity.propertyValues.length > 0) {
                                            selectedPropertyID = MakeBookingActivity.propertyValues[0].getId();
                                        }
                                        propertyTypeAdapter.setDropDownViewResource(R.layout.spinner_item);
                                        spPropertyType.setAdapter(propertyTypeAdapter);
                                        spPropertyType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                            public void onItemSelected(AdapterView<?> parent, View view,
                                                                       int position, long id) {
                                                selectedPropertyID = MakeBookingActivity.propertyValues[position].getId();
                                                if (view != null) {
                                                    if (position == 0) {
                                                        // Set the hint text color gray
                                                        ((TextView) view).setTextColor(Color.parseColor("#cccccc"));
                                                    } else {
                                                        ((TextView) view).setTextColor(Color.BLACK);
                                                    }
                                                }

                                            }

                                            public void onNothingSelected(AdapterView<?> parent) {

                                            }
                                        });
                                        MsgWrapper.dismissRingProgress(pb_spinner, spPropertyType);
                                    }
                                });
                            } else {
                                // A null response only stops the progress indicator, and the
                                // spinner keeps whatever adapter it had.
                                dismissPropertyProgress();
                            }
                        }
                    } else {
                        // With no connection no request is made and no progress indicator is
                        // shown.
                        MsgWrapper.MsgNoInternetConnection();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    dismissPropertyProgress();
                }
            }
        }).start();
    }

    /**
     * Hides the progress indicator on the UI thread; if there is no current activity, nothing
     * happens.
     */
    private void dismissPropertyProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MsgWrapper.dismissRingProgress(pb_spinner, spPropertyType);
                }
            });
        }
    }


    /**
     * Replaces the booking's whole address list. Entry 0 is always the main address, taken from
     * Utils.newBooking, and then the second and third slots are added only if visible. So a list
     * holds 1 to 3 entries, and a hidden third slot with a visible second gives 2.
     */
    private void saveAdditionalAddress() {


        // The booking holds an empty list until the final set at the end, so if anything in
        // between throws, the booking is left with no addresses.
        Utils.newBooking.setBookingAddresses(new ArrayList<>());
        ArrayList<BookingAddress> list = new ArrayList<>();
        BookingAddress bookingAddress = new BookingAddress();
        bookingAddress.setMarker_label(this.getString(R.string.customerLocationFragment_booking_address));
        bookingAddress.setCity_id(Utils.newBooking.getBookingCityId());
        bookingAddress.setCity_name(Utils.newBooking.getBookingCity());
        bookingAddress.setState(Utils.newBooking.getBookingState());
        bookingAddress.setUnit_lot_number(Utils.newBooking.getBookingUnitNumber());
        bookingAddress.setStreet_number(Utils.newBooking.getBookingStreetNumber());
        bookingAddress.setStreet_address(Utils.newBooking.getBookingStreetName());
        bookingAddress.setSuburb(Utils.newBooking.getBookingSubUrb());
        bookingAddress.setPostcode(Utils.newBooking.getBookingPostCode());
        bookingAddress.setLat(Utils.newBooking.getBookingLatitude());
        bookingAddress.setLon(Utils.newBooking.getBookingLongitude());
        // An empty or null stored property-type id becomes 0 for this address; a non-numeric id
        // throws.
        bookingAddress.setProperty_type_id(Utils.newBooking.getBookingPropertyTypeId() != null && !Utils.newBooking.getBookingPropertyTypeId().isEmpty() ? Integer.parseInt(Utils.newBooking.getBookingPropertyTypeId()) : 0);
        list.add(bookingAddress);
        if (secondLlAddress.getVisibility()==View.VISIBLE)
        {

            String marker_label = etSecondMarker_label.getText().toString();
            String unit_no = etSecondUnitNo.getText().toString();
            String strNo = etSecondStrNo.getText().toString();
            String street = etSecondStrName.getText().toString();
            String suburb = etSecondSuburb.getText().toString();
            String postcode = etSecondPostCode.getText().toString();
            // The city name is read from the city label on screen, so it matches what the user
            // last saw rather than second_city_name.
            String strSelectedState = tv_booking_city2.getText().toString();
            String lat = ed2_lat.getText().toString();
            String lon = ed2_lon.getText().toString();

            BookingAddress bookingAddress2 = new BookingAddress();
            bookingAddress2.setCity_id(second_city_id);
            bookingAddress2.setCity_name(strSelectedState);
            bookingAddress2.setState(second_state);
            bookingAddress2.setMarker_label(marker_label);
            bookingAddress2.setUnit_lot_number(unit_no);
            bookingAddress2.setStreet_number(strNo);
            bookingAddress2.setStreet_address(street);
            bookingAddress2.setSuburb(suburb);
            bookingAddress2.setPostcode(postcode);
            // Text from the hidden coordinate fields is parsed by Utils.ParseDouble, so what an
            // empty field becomes depends on that helper.
            bookingAddress2.setLat(Utils.ParseDouble(lat));
            bookingAddress2.setLon(Utils.ParseDouble(lon));

            list.add(bookingAddress2);
        }

        if (third_llAddress.getVisibility()==View.VISIBLE)
        {

            String marker_label = etThirdMarker_label.getText().toString();
            String unit_no = etThirdUnitNo.getText().toString();
            String strNo = etThirdStrNo.getText().toString();
            String street = etThirdStrName.getText().toString();
            String suburb = etThirdSuburb.getText().toString();
            String postcode = etThirdPostCode.getText().toString();
            String strSelectedState = tv_booking_city3.getText().toString();
            String lat = ed3_lat.getText().toString();
            String lon = ed3_lon.getText().toString();

            BookingAddress bookingAddress2 = new BookingAddress();
            bookingAddress2.setCity_id(third_city_id);
            bookingAddress2.setCity_name(strSelectedState);
            bookingAddress2.setState(third_state);
            bookingAddress2.setMarker_label(marker_label);
            bookingAddress2.setUnit_lot_number(unit_no);
            bookingAddress2.setStreet_number(strNo);
            bookingAddress2.setStreet_address(street);
            bookingAddress2.setSuburb(suburb);
            bookingAddress2.setPostcode(postcode);
            bookingAddress2.setLat(Utils.ParseDouble(lat));
            bookingAddress2.setLon(Utils.ParseDouble(lon));

            list.add(bookingAddress2);
        }

        Utils.newBooking.setBookingAddresses(list);
    }

    /**
     * The main address is valid only when the booking has a non-empty state and a non-zero city
     * id, for example state set with city id 0 fails. Street fields are not checked.
     */
    private boolean validateAddress() {
        return Utils.newBooking.getBookingState() != null && !Utils.newBooking.getBookingState().equalsIgnoreCase("") && Utils.newBooking.getBookingCityId()!=0;
    }


    /**
     * Writes edits back into Utils.newBooking only when validateAddress passes, then returns true
     * so the activity may move on; otherwise it opens the editor, shows the errors and returns
     * false.
     */
    @Override
    public boolean onNextClick() {
        if (validateAddress()) {
            // The hint row's -1 is stored as an empty string rather than the number.
            if(selectedPropertyID!=-1){
                Utils.newBooking.setBookingPropertyTypeId(String.valueOf(selectedPropertyID));
            }else {
                Utils.newBooking.setBookingPropertyTypeId("");
            }
            // The caches are reloaded from the booking first, so in the collapsed-editor branch
            // they equal the stored values and each comparison there finds no difference.
            streetName = Utils.newBooking.getBookingStreetName();
            streetNo = Utils.newBooking.getBookingStreetNumber();
            suburb = Utils.newBooking.getBookingSubUrb();
            Utils.newBooking.setPropertyTypeID("");
            String ed_unit_no = ed_booking_unit_no.getText().toString().length() > 0 ? ed_booking_unit_no.getText().toString() : "";
            // Each write-back needs the stored value to be non-null and to differ, ignoring case,
            // from the new text, so a field that is null on the booking is never filled here and a
            // change in letter case alone is not saved.
            if (Utils.newBooking.getBookingUnitNumber() != null && !Utils.newBooking.getBookingUnitNumber().equalsIgnoreCase(ed_unit_no)) {
                Utils.newBooking.setBookingUnitNumber(ed_booking_unit_no.getText().toString().length() > 0 ? ed_booking_unit_no.getText().toString() : "");
            }
            if (rlBookingAddress.getVisibility() == View.VISIBLE) {
                if (Utils.newBooking.getBookingStreetName() != null && !Utils.newBooking.getBookingStreetName().equalsIgnoreCase(etBookingStrName.getText().toString())) {
                    Utils.newBooking.setBookingStreetName(etBookingStrName.getText().toString());
                }
                if (Utils.newBooking.getBookingStreetNumber() != null && !Utils.newBooking.getBookingStreetNumber().equalsIgnoreCase(etBookingStrNo.getText().toString())) {
                    Utils.newBooking.setBookingStreetNumber(etBookingStrNo.getText().toString());
                }

                if (Utils.newBooking.getBookingSubUrb() != null && !Utils.newBooking.getBookingSubUrb().equalsIgnoreCase(etBookingSuburb.getText().toString())) {
                    Utils.newBooking.setBookingSubUrb(etBookingSuburb.getText().toString());
                }


            } else {
                if (Utils.newBooking.getBookingStreetName() != null && !Utils.newBooking.getBookingStreetName().equalsIgnoreCase(streetName)) {
                    Utils.newBooking.setBookingStreetName(streetName);
                }
                if (Utils.newBooking.getBookingStreetNumber() != null && !Utils.newBooking.getBookingStreetNumber().equalsIgnoreCase(streetNo)) {
                    Utils.newBooking.setBookingStreetNumber(streetNo);
                }

                if (Utils.newBooking.getBookingSubUrb() != null && !Utils.newBooking.getBookingSubUrb().equalsIgnoreCase(suburb)) {
                    Utils.newBooking.setBookingSubUrb(suburb);
                }


            }

            // postCode is whatever the postcode watcher last cached, or the booking's own value if
            // the field was never edited.
            if (Utils.newBooking.getBookingPostCode() != null && !Utils.newBooking.getBookingPostCode().equalsIgnoreCase(postCode)) {
                Utils.newBooking.setBookingPostCode(postCode);
            }
            saveAdditionalAddress();
            return true;
        } else {
            rlBookingAddress.setVisibility(View.VISIBLE);
            setFirstBookingAddress();
            // The state error is always shown on failure, but the city error only when the main
            // city name is null or empty; a state-only failure shows just the first.
            tv_booking_state_error.setVisibility(View.VISIBLE);
            if(first_city_name==null || first_city_name.equalsIgnoreCase("")){
                tv_booking_city_error.setVisibility(View.VISIBLE);
            }
        }
        return false;
    }


    /**
     * Reruns setData with isFromRefresh, which is the only path that fetches property types when
     * none are cached.
     */
    public void refresh() {
        setData(true);

    }

    /**
     * Saves like onNextClick but without validation and always returns true, so going back never
     * blocks; unlike onNextClick it stores the id -1 as the text "-1".
     */
    @Override
    public boolean onPrevClick() {
        Utils.newBooking.setBookingPropertyTypeId(String.valueOf(selectedPropertyID));
        Utils.newBooking.setPropertyTypeID("");
        String ed_unit_no = ed_booking_unit_no.getText().toString().length() > 0 ? ed_booking_unit_no.getText().toString() : "";
        if (Utils.newBooking.getBookingUnitNumber() != null && !Utils.newBooking.getBookingUnitNumber().equalsIgnoreCase(ed_unit_no)) {
            Utils.newBooking.setBookingUnitNumber(ed_booking_unit_no.getText().toString().length() > 0 ? ed_booking_unit_no.getText().toString() : "");
        }
        // With the editor open, a field is written only if the stored value differs from the
        // watcher's cache, and then the typed text is used unless it is blank. Example: stored
        // "Main St", typed "High St", the cache becomes "High St", the values differ, so "High St"
        // is saved.
        if (rlBookingAddress.getVisibility() == View.VISIBLE) {
            if (Utils.newBooking.getBookingStreetName() != null && !Utils.newBooking.getBookingStreetName().equalsIgnoreCase(streetName)) {
                Utils.newBooking.setBookingStreetName(etBookingStrName.getText().toString().trim().length() > 0 ? etBookingStrName.getText().toString() : streetName);
            }
            if (Utils.newBooking.getBookingStreetNumber() != null && !Utils.newBooking.getBookingStreetNumber().equalsIgnoreCase(streetNo)) {
                Utils.newBooking.setBookingStreetNumber(etBookingStrNo.getText().toString().trim().length() > 0 ? etBookingStrNo.getText().toString() : streetNo);
            }

            if (Utils.newBooking.getBookingSubUrb() != null && !Utils.newBooking.getBookingSubUrb().equalsIgnoreCase(suburb)) {
                Utils.newBooking.setBookingSubUrb(etBookingSuburb.getText().toString().trim().length() > 0 ? etBookingSuburb.getText().toString() : suburb);
            }


        } else {
            if (Utils.newBooking.getBookingStreetName() != null && !Utils.newBooking.getBookingStreetName().equalsIgnoreCase(streetName)) {
                Utils.newBooking.setBookingStreetName(streetName);
            }
            if (Utils.newBooking.getBookingStreetNumber() != null && !Utils.newBooking.getBookingStreetNumber().equalsIgnoreCase(streetNo)) {
                Utils.newBooking.setBookingStreetNumber(streetNo);
            }

            if (Utils.newBooking.getBookingSubUrb() != null && !Utils.newBooking.getBookingSubUrb().equalsIgnoreCase(suburb)) {
                Utils.newBooking.setBookingSubUrb(suburb);
            }


        }

        if (Utils.newBooking.getBookingPostCode() != null && !Utils.newBooking.getBookingPostCode().equalsIgnoreCase(postCode)) {
            Utils.newBooking.setBookingPostCode(postCode);
        }
        saveAdditionalAddress();
        return true;
    }




    /**
     * Joins unit, street number, street name, state and postcode from Utils.newBooking, skipping
     * null or blank parts; suburb and city are not included. For example, unit 5, number 12,
     * street Example St, state S, postcode 1234 gives "5, 12 Example St S 1234 ", with a trailing
     * space.
     */
    public String setAddressBar() {

        try {
            StringBuilder address = new StringBuilder();
            if (Utils.newBooking.getBookingUnitNumber() != null && !Utils.newBooking.getBookingUnitNumber().trim().equalsIgnoreCase("")) {
                address.append(Utils.newBooking.getBookingUnitNumber());
                address.append(", ");
            }

            if (Utils.newBooking.getBookingStreetNumber() != null && !Utils.newBooking.getBookingStreetNumber().trim().equalsIgnoreCase(""))
            {
                address.append(Utils.newBooking.getBookingStreetNumber());
                address.append(" ");
            }

            if (Utils.newBooking.getBookingStreetName() != null && !Utils.newBooking.getBookingStreetName().trim().equalsIgnoreCase(""))
            {
                address.append(Utils.newBooking.getBookingStreetName());
                address.append(" ");
            }

            if (Utils.newBooking.getBookingState() != null && !Utils.newBooking.getBookingState().trim().equalsIgnoreCase(""))
            {
                address.append(Utils.newBooking.getBookingState());
                address.append(" ");
            }

            if (Utils.newBooking.getBookingPostCode() != null && !Utils.newBooking.getBookingPostCode().trim().equalsIgnoreCase(""))
            {
                address.append(Utils.newBooking.getBookingPostCode());
                address.append(" ");
            }


            return address.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Fetches the state list for the country on a background thread and binds it to the given
     * spinner on the UI thread. address_id picks which slot's state, city and label fields the
     * selection listener updates: 1 main, 2 second, 3 third.
     */
    private void setStates(final String state, final String country_code, final Spinner customer_spinner, final int address_id) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null logged-in user throws here, and the exception is only printed, so the
                    // spinner stays unchanged.
                    CustomerStatesResponse res = RequestWrapper.getCountryStates(country_code, MainApplication.getLoginUser().getAccess_token());
                    if (res != null) {

                        if (res.getStates() != null && !res.getStates().isEmpty()) {
                            List<String> listS = res.getStates();
                            // The array is one slot longer than the list, and the extra last slot
                            // stays null. getCount subtracts one below, so for 8 states the array
                            // holds 9 slots but 8 rows are shown.
                            final String[] array = new String[listS.size() + 1];
                            for (int i = 0; i < listS.size(); i++) {
                                array[i] = listS.get(i);
                            }


                            if (MainApplication.sLastActivity != null)
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            ArrayAdapter<String> state_adapter = new ArrayAdapter<String>(MainApplication.sLastActivity, R.layout.spr_item, R.id.tv_item, array) {

                                                @Override
                                                public View getView(int position, View convertView, ViewGroup parent) {
                                                    View v = super.getView(position, convertView, parent);
                                                    // Drawing a row whose text exactly equals state,
                                                    // with case counting, also selects it, on top of the
                                                    // case-insensitive getIndex selection below.
                                                    if (position == getCount()) {
                                                        ((TextView) v.findViewById(R.id.tv_item)).setText("");
                                                        ((TextView) v.findViewById(R.id.tv_item)).setHint(getItem(getCount())); //"Hint to be displayed"
                                                    } else if (array[position].equals(state)) {
                                                        customer_spinner.setSelection(position);
                                                    }

                                                    return v;
                                                }

                                                @Override
                                                public int getCount() {
                                                    return super.getCount() - 1; // the last item is not displayed; it is used as hint
                                                }

                                            };
                                            customer_spinner.setAdapter(state_adapter);
                                            // The stored state is selected by a case-insensitive
                                            // match; if it is empty or absent, getIndex returns 0
                                            // and the first state is selected.
                                            customer_spinner.setSelection(getIndex(customer_spinner, state));
                                            customer_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                                                @Override
                                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


                                                    // The listener fires for the initial selection too.
                                                    // If the selected state differs from the slot's
                                                    // current state, ignoring case, the slot's city
                                                    // name, id and label are cleared first, so a city
                                                    // can never stay paired with another state. Only the
                                                    // main slot also writes the state into
                                                    // Utils.newBooking.
                                                    if (address_id == 1) {
                                                        if(!(first_state.equalsIgnoreCase(parent.getItemAtPosition(position).toString()))){
                                                            first_city_name = "";
                                                            first_city_id = 0;
                                                            tv_booking_city.setText("");
                                                        }

                                                        first_state = parent.getItemAtPosition(position).toString();
                                                        Utils.newBooking.setBookingState(first_state);
                                                    } else if (address_id == 2) {
                                                        if(!(parent.getItemAtPosition(position).toString().equalsIgnoreCase(second_state))){
                                                            second_city_name = "";
                                                            second_city_id = 0;
                                                            tv_booking_city2.setText("");
                                                        }

                                                        second_state = parent.getItemAtPosition(position).toString();
                                                    } else if (address_id == 3) {
                                                        if(!(parent.getItemAtPosition(position).toString().equalsIgnoreCase(third_state))){
                                                            third_city_name = "";
                                                            third_city_id = 0;
                                                            tv_booking_city3.setText("");
                                                        }
                                                        third_state = parent.getItemAtPosition(position).toString();
                                                    }


                                                }

                                                @Override
                                                public void onNothingSelected(AdapterView<?> parent) {

                                                }
                                            });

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
        });
        thread.start();
    }


    /**
     * Returns the first position whose text matches, ignoring case, or 0 when nothing matches or
     * the spinner is empty.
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
     * These activity-typed overloads from the listener interfaces do nothing here; navigation runs
     * through the boolean versions above.
     */
    @Override
    public void onNextClick(MakeBookingActivity fragment) {

    }

    @Override
    public void onPrevClick(MakeBookingActivity fragment) {

    }

    /**
     * Resumes the map view and initialises the maps library before any camera update is built.
     * getMapAsync then calls onMapReady, which stores the map that addMarker and onActivityResult
     * depend on.
     */
    private void setMapView() {

        try {
            if (mMapView != null) {
                mMapView.onResume();
            }
            // Needs to call MapsInitializer before doing any CameraUpdateFactory calls
            MapsInitializer.initialize(MainApplication.sLastActivity.getApplicationContext());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        if (mMapView != null)
            mMapView.getMapAsync(this);

    }

    /**
     * Does nothing when the map is not ready yet. Otherwise it removes every marker in the map
     * field, adds one marker titled with the address summary, and moves the camera to zoom 15 on
     * that point.
     */
    private void addMarker(GoogleMap googleMap, double lat, double lon) {
        if (googleMap != null) {
            try {
                LatLng latLng = new LatLng(lat, lon);
                MarkerOptions marker = new MarkerOptions();
                marker.title(setAddressBar());
                marker.position(latLng);
                marker.icon(BitmapDescriptorFactory.fromBitmap(Utils.getMarkerBitmapFromView(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary))));
                try {
                    if (map != null && !map.isEmpty()) {
                        for (Map.Entry<LatLng, Marker> entry : map.entrySet()) {
                            Marker mMarker = map.get(entry.getKey());
                            if (mMarker != null) {
                                mMarker.remove();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The click listener and info-window adapter are set again on every call, which
                // keeps them in place after onMapReady cleared the map.
                googleMap.setOnMarkerClickListener(this);
                Marker m = googleMap.addMarker(marker);
                map.put(latLng, m);
                googleMap.setInfoWindowAdapter(new WindowInfoMarkerAdapter());

                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                        .target(new LatLng(lat, lon))
                        .zoom(15)
                        .build()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Toggles the info window. Returning false after hiding lets the map's default marker handling
     * run, and returning true after showing consumes the click.
     */
    public boolean onMarkerClick(final Marker marker) {
        // Check if there is an open info window
        if (marker.isInfoWindowShown()) {
            marker.hideInfoWindow();
            return false;
        } else {
            marker.showInfoWindow();
            return true;
        }
    }

    /**
     * Clears the map, stores it and turns off scroll and zoom gestures, so the map serves as a
     * fixed preview whose taps open the full picker for the main address, centred on the booking's
     * current coordinates.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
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
                Intent intent = new Intent(getActivity(), SearchAddressOnMapActivity.class);
                intent.putExtra("latitude", Utils.newBooking.getBookingLatitude());
                intent.putExtra("longitude", Utils.newBooking.getBookingLongitude());
                intent.putExtra("isFromSearch", true);
                intent.putExtra("place_type", "fieldworker_make_booking_location_page_first_address");
                startActivityForResult(intent, REQUEST_PICK_ADDRESS_BY_MAP);
            }
        });
        // The first marker goes at the booking's stored coordinates; a later pick from the map
        // redraws it through onActivityResult.
        addMarker(mGoogleMap, Utils.newBooking.getBookingLatitude(), Utils.newBooking.getBookingLongitude());
    }
    /**
     * This class implements TextWatcher Interface which can be passed in as parameter to any
     * EditText and based on this View is determined.
     * afterTextChanged receives and handles the callback event.
     */


    private class GenericTextWatcher implements TextWatcher {

        /**
         * The EditText this watcher is attached to; afterTextChanged uses its id to decide which
         * cached field to update.
         */
        private View view;

        private GenericTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {


        }

        @Override
        public void afterTextChanged(Editable editable) {

            // Before reading its own field, each case removes the watchers of the other three
            // main-address fields and adds them back afterwards. postCode and suburb turn the
            // literal text "null" into an empty string, while street name and number are cached as
            // typed. The caches feed onNextClick and onPrevClick.
            switch (view.getId()) {

                case R.id.customer_booking_location_etBookingPostCode:
                    etBookingStrNo.removeTextChangedListener(strNoWatcher);
                    etBookingSuburb.removeTextChangedListener(suburbWatcher);
                    etBookingStrName.removeTextChangedListener(strNameWatcher);
                    postCode = etBookingPostcode.getText().toString();
                    if (postCode.equalsIgnoreCase("null"))
                        postCode = "";
                    etBookingStrNo.addTextChangedListener(strNoWatcher);
                    etBookingStrName.addTextChangedListener(strNameWatcher);
                    etBookingSuburb.addTextChangedListener(suburbWatcher);
                    break;
                case R.id.customer_booking_location_etBookingStrName:
                    etBookingStrNo.removeTextChangedListener(strNoWatcher);
                    etBookingSuburb.removeTextChangedListener(suburbWatcher);
                    etBookingPostcode.removeTextChangedListener(postcodeWatcher);
                    streetName = etBookingStrName.getText().toString();
                    etBookingStrNo.addTextChangedListener(strNoWatcher);
                    etBookingSuburb.addTextChangedListener(suburbWatcher);
                    etBookingPostcode.addTextChangedListener(postcodeWatcher);
                    break;
                case R.id.customer_fragment_location_etBookingSuburb:
                    etBookingStrNo.removeTextChangedListener(strNoWatcher);
                    etBookingStrName.removeTextChangedListener(strNameWatcher);
                    etBookingPostcode.removeTextChangedListener(postcodeWatcher);
                    suburb = etBookingSuburb.getText().toString();
                    if (suburb.equalsIgnoreCase("null"))
                        suburb = "";
                    etBookingStrNo.addTextChangedListener(strNoWatcher);
                    etBookingStrName.addTextChangedListener(strNameWatcher);
                    etBookingPostcode.addTextChangedListener(postcodeWatcher);
                    break;
                case R.id.customer_booking_location_etBookingStrNo:
                    etBookingStrName.removeTextChangedListener(strNameWatcher);
                    etBookingSuburb.removeTextChangedListener(suburbWatcher);
                    etBookingPostcode.removeTextChangedListener(postcodeWatcher);
                    streetNo = etBookingStrNo.getText().toString();
                    etBookingStrName.addTextChangedListener(strNameWatcher);
                    etBookingSuburb.addTextChangedListener(suburbWatcher);
                    etBookingPostcode.addTextChangedListener(postcodeWatcher);
                    break;

            }
        }
    }


}
