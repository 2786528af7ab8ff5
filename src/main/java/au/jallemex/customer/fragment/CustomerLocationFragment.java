/*
 * Runs the location step of the multi-page booking flow. It shows the booking address held in the
 * shared CustomerUtils.newBooking object, a billing address, an optional property type, up to two
 * extra addresses and a small map with one marker. setData runs from onViewCreated and from
 * refresh; it binds the views, reads page options from preferences and wires every listener. State
 * pickers, city dialogs and map picks report back through callbacks that write into per-slot
 * fields. onNextClick and onPrevClick copy edits into newBooking and rebuild its address list, and
 * outside edit mode 2 the next action also posts that list on a background thread before the pager
 * moves on.
 */
package au.jallemex.customer.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.WindowInfoMarkerAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetAllPropertyTypeResponse;
import au.jallemex.app.api.respone.newbooking.NewBookingResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllPropertyType;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.fragment.WorkAroundMapView;
import au.jallemex.customer.activity.MakeBookingActivity;
import au.jallemex.customer.activity.SearchAddressOnMapActivity;
import au.jallemex.customer.dialog.SelectCityDialog;
import au.jallemex.customer.interfaces.IOnNextClickListener;
import au.jallemex.customer.interfaces.IOnPrevClickListener;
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
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance handles four kinds of callback: the activity's next and previous actions, the
 * map-ready callback and marker clicks. Most of its state lives in the shared
 * CustomerUtils.newBooking and in static MakeBookingActivity fields rather than in this object, so
 * other pages see what this page writes.
 */
public class CustomerLocationFragment extends Fragment implements IOnNextClickListener, IOnPrevClickListener, OnMapReadyCallback, GoogleMap.OnMarkerClickListener {
    private CheckBox cbSameAsBooking;
    private EditText etBookingStrNo;
    private EditText etBillingStrNo;
    private EditText etBookingStrName;
    private EditText etBillingStrName;
    private EditText etBookingSuburb;
    private EditText etBillingSuburb;
    private EditText ed_booking_unit_no;
    private EditText etBookingPostcode;
    private EditText etBillingPostcode;
    private ViewGroup rlBillingAddress;
    private ViewGroup rlBookingAddress;
    /**
     * Watchers are kept as fields so that setData can detach the previous set before it attaches
     * new ones each time refresh runs.
     */
    private GenericTextWatcher strNoWatcher;
    private GenericTextWatcher strNameWatcher;
    private GenericTextWatcher suburbWatcher;
    private ScrollView svContainer;
    private TextInputLayout tilBookingStrNo;
    private TextInputLayout tilBillingStrNo;
    private TextInputLayout tilBookingStrName;
    private TextInputLayout tilBillingStrName;
    private TextInputLayout tilBillingPostcode;
    private Spinner spPropertyType;
    private ViewGroup rl_property_type;

    private ViewGroup ll_add_more_address;
    private boolean isShow_property_type;
    private ViewGroup rl_fieldworker_state;
    private TextView tv_address;
    private EditText etBillingUnitNo;
    private TextView tv_booking_state;
    private TextView tv_booking_city;
    private WorkAroundMapView mMapView;
    private GoogleMap mGoogleMap;
    /**
     * -1 means no property type is chosen. onNextClick stores it as an empty type id, and the hint
     * row that preparePropertyTypes inserts also carries -1.
     */
    private int selectedPropertyID = -1;
    private TextView tv_booking_city2;
    /**
     * Root view from onCreateView; setData looks up every child view in it, and the please-wait
     * snackbar is anchored to it.
     */
    private View view;
    private ViewGroup ll_progress;
    private ProgressBar pb_spinner;
    /**
     * Set by setFirstBookingAddress from the booking, or from the app default when the booking has
     * none, then passed to every state fetch and city dialog.
     */
    private String country_code;
    private ViewGroup secondLlAddress;
    private EditText etSecondStrNo;
    private EditText etSecondStrName;
    private EditText etSecondSuburb;
    private EditText etSecondPostCode;
    private EditText etSecondUnitNo;
    private Spinner spr_booking_state2;
    private TextView tv_delete_2address;
    private EditText etSecondMarker_label;
    private EditText etThirdMarker_label;
    private ViewGroup thirdLlAddress;
    private EditText etThirdStrNo;
    private EditText etThirdStrName;
    private EditText etThirdSuburb;
    private EditText etThirdPostCode;
    private EditText etThirdUnitNo;
    private Spinner spr_booking_state3;
    private TextView tv_booking_city3;
    private TextView tv_delete_3address;
    private EditText ed2_lat;
    private EditText ed2_lon;
    private EditText ed3_lat;
    private EditText ed3_lon;
    /**
     * Current booking address parts. The text watchers keep them in step with the booking fields,
     * and the same-as-booking checkbox copies them into the billing fields.
     */
    private String suburb = "";
    private String state = "";
    private String streetName = "";
    private String streetNo = "";
    /**
     * Slot labels come from preferences; when non-empty they replace any label typed in or
     * returned by the map picker.
     */
    private String address_label;
    private String second_address_label;
    private boolean isEnable_second_address;
    private String second_city_name;
    /**
     * 0 means no city is chosen for that slot. The value is reset when the slot is opened or
     * deleted and when its state changes.
     */
    private int second_city_id = 0;
    private int third_city_id = 0;
    /**
     * Empty until a state is chosen; the city picker for that slot refuses to open while the value
     * is blank.
     */
    private String second_state = "";
    private String third_state = "";
    private String third_city_name;
    private TextView tv_pick_by_2map;
    private TextView tv_pick_by_3map;
    /**
     * One request code is shared by all three map pickers. onActivityResult tells them apart by
     * the id of the returned address, and a result with no address object goes to the
     * first-address branch.
     */
    public int REQUEST_PICK_ADDRESS_BY_MAP = 555;
    /**
     * True while the save thread runs; a further next action during that time only shows a
     * please-wait message.
     */
    public boolean isSaving = false;
    private String third_address_label;
    private boolean isEnable_third_address;
    /**
     * Markers placed by addMarker, keyed by position, so that the next call can remove the earlier
     * markers before adding its own.
     */
    private Map<LatLng, Marker> map = new HashMap<>();

    /**
     * Only inflates and keeps the root view. All binding waits for onViewCreated so that refresh
     * can repeat it.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.customer_fragment_location, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // In edit mode 2 the existing booking's fields are copied into newBooking first, because
        // setData reads only from newBooking.
        if (MakeBookingActivity.isAddEdit == 2) {
            setNewBookingRequiredDataFromBookingObj();
        }
        // false means that missing property types are not fetched here; only refresh passes true.
        setData(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // mMapView is assigned inside setData, so it is null until the view has been bound, and
        // the MapView lifecycle calls are forwarded only after that.
        if (mMapView != null)
            mMapView.onResume();
    }

    @Override
    public void onPause() {
        if (mMapView != null)
            mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The MapView is destroyed before the fragment's view is torn down.
        if (mMapView != null)
            mMapView.onDestroy();
        super.onDestroyView();
    }

    /**
     * Binds views and listeners against the current newBooking values. It is written to run more
     * than once: refresh calls it again, and watchers are re-created and listeners replaced each
     * time. isFromRefresh only decides whether missing property types are fetched.
     */
    private void setData(boolean isFromRefresh) {
        // A single try covers the whole setup, so an exception at any step skips every later
        // binding; it is only printed and recorded in Crashlytics.
        try {
            // Booking address values are read first and published to MakeBookingActivity's static
            // fields. onNextClick and onPrevClick use those fields when the booking edit section
            // is hidden. The text-null cleanup further down changes only the local fields, not
            // these published copies.
            streetName = CustomerUtils.newBooking.getBookingStreetName();
            streetNo = CustomerUtils.newBooking.getBookingStreetNumber();
            state = MakeBookingActivity.state;
            suburb = CustomerUtils.newBooking.getBookingSubUrb();
            MakeBookingActivity.strName = streetName;
            MakeBookingActivity.strNo = streetNo;
            MakeBookingActivity.suburb = suburb;

            // Every view is looked up again on each call, so the rest of this class relies on
            // setData having run at least once.
            pb_spinner = view.findViewById(R.id.pb_spinner);
            etBillingPostcode = view.findViewById(R.id.customer_location_tab_etBillingPostCode);
            etBillingStrName = view.findViewById(R.id.customer_location_tab_etBillingStrName);
            etBillingStrNo = view.findViewById(R.id.customer_location_tab_etBillingStrNo);
            etBillingSuburb = view.findViewById(R.id.customer_location_tab_etBillingSuburb);
            etBillingUnitNo = view.findViewById(R.id.customer_location_tab_etBillingUnitNo);
            etBookingPostcode = view.findViewById(R.id.customer_booking_location_etBookingPostCode);
            etBookingStrName = view.findViewById(R.id.customer_booking_location_etBookingStrName);
            etBookingStrNo = view.findViewById(R.id.customer_booking_location_etBookingStrNo);
            etBookingSuburb = view.findViewById(R.id.customer_fragment_location_etBookingSuburb);
            ed_booking_unit_no = view.findViewById(R.id.ed_booking_unit_no);
            tv_booking_state = view.findViewById(R.id.tv_booking_state);
            tv_booking_city = view.findViewById(R.id.tv_booking_city);
            tilBillingPostcode = view.findViewById(R.id.customer_location_tab_tilBillingPostcode);
            tilBillingStrName = view.findViewById(R.id.customer_location_tab_tilBillingStrName);
            tilBillingStrNo = view.findViewById(R.id.customer_location_tab_tilBillingStrNo);
            tilBookingStrName = view.findViewById(R.id.customer_booking_location_tilBookingStrName);
            tilBookingStrNo = view.findViewById(R.id.customer_booking_location_tilBookingStrNo);
            rlBillingAddress = view.findViewById(R.id.customer_location_tab_rlBillingAddress);
            rlBookingAddress = view.findViewById(R.id.customer_fragment_location_rlBookingAddress);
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
            thirdLlAddress = view.findViewById(R.id.customer_location_tab_3Address);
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

            // The map is bound here, after inflation, which is why the lifecycle forwards above
            // check it for null.
            mMapView = view.findViewById(R.id.mapView);
            ll_progress = view.findViewById(R.id.ll_progress);
            tv_address = view.findViewById(R.id.customer_location_tab_tv_address);
            rl_fieldworker_state = view.findViewById(R.id.rl_fieldworker_state);
            rl_fieldworker_state.setVisibility(View.GONE);
            // Page options come from the CUSTOMER_SETTING preferences. Absent keys give false or
            // empty labels, which hide the property type row and both extra address slots.
            SharedPreferences get_shared = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
            isShow_property_type = get_shared.getBoolean("show_property_type", false);
            address_label = get_shared.getString("address_label", "");
            second_address_label = get_shared.getString("second_address_label", "");
            isEnable_second_address = get_shared.getBoolean("isEnable_second_address", false);
            third_address_label = get_shared.getString("third_address_label", "");
            isEnable_third_address = get_shared.getBoolean("isEnable_third_address", false);

            // The condition reduces to !isEnable_second_address, so add-more is hidden whenever
            // the second slot is off, even if the third is on. For example, second=false with
            // third=true hides it, and second=true with third=false shows it.
            if ((!isEnable_third_address && !isEnable_second_address) || (!isEnable_second_address && isEnable_third_address)) {
                ll_add_more_address.setVisibility(View.GONE);
            } else {
                ll_add_more_address.setVisibility(View.VISIBLE);
            }
            // Map setup has its own try so that a map failure is logged and the rest of the page
            // still binds.
            try {
                // A null bundle means the map starts without saved state each time setData runs.
                mMapView.onCreate(null);
                setMapView();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
            // Hides the keyboard when the spinner is touched. Returning false leaves the touch
            // unconsumed, so the spinner still opens.
            spPropertyType.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    CustomerUtils.hideMyKeyboard(v);

                    return false;
                }
            });
            // Must run before any state fetch, because it sets country_code, which
            // setAdditionalAddress and the add-more handler pass to setStates.
            setFirstBookingAddress();

            // Tapping the state or the city does not open a picker; it asks whether to discard the
            // booking and start again.
            tv_booking_state.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetBookingDialog();
                }
            });
            tv_booking_city.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetBookingDialog();
                }
            });

            // Billing street, name, suburb and unit come from the customer-level values, each only
            // when present. The billing postcode always takes the booking postcode.
            if (CustomerUtils.newBooking.getStreetNumber() != null) {
                etBillingStrNo.setText(CustomerUtils.decodeRequestObjects(CustomerUtils.newBooking.getStreetNumber()));
            }

            if (CustomerUtils.newBooking.getStreetName() != null) {
                etBillingStrName.setText(CustomerUtils.decodeRequestObjects(CustomerUtils.newBooking.getStreetName()));
            }

            if (CustomerUtils.newBooking.getSubUrb() != null) {
                etBillingSuburb.setText(CustomerUtils.decodeRequestObjects(CustomerUtils.newBooking.getSubUrb()));
            }

            if (CustomerUtils.newBooking.getUnitNumber() != null) {
                etBillingUnitNo.setText(CustomerUtils.decodeRequestObjects(CustomerUtils.newBooking.getUnitNumber()));
            }
            etBillingPostcode.setText(CustomerUtils.decodeRequestObjects(CustomerUtils.newBooking.getBookingPostCode()));
            // Fills the extra address slots from the address list saved in newBooking.
            setAdditionalAddress();
            // When the row is shown, the spinner uses the cached
            // MakeBookingActivity.propertyValues, with entry 0 acting as a hint row.
            if (isShow_property_type) {
                rl_property_type.setVisibility(View.VISIBLE);
                if (MakeBookingActivity.propertyValues != null && MakeBookingActivity.propertyValues.length > 0) {
                    ArrayAdapter<AllPropertyType> adapter = new ArrayAdapter<AllPropertyType>(MainApplication.sLastActivity, R.layout.spinner_item, MakeBookingActivity.propertyValues) {
                        @Override
                        public boolean isEnabled(int position) {
                            if (position == 0) {
                                // Disable the first item from Spinner
                                // First item will be use for hint
                                return false;
                            } else {
                                return true;
                            }
                        }

                        @Override
                        public View getDropDownView(int position, View convertView, ViewGroup parent) {
                            // The cast requires the root of spinner_item to be a TextView.
                            View mView = super.getDropDownView(position, convertView, parent);
                            TextView mTextView = (TextView) mView;
                            if (position == 0) {
                                // Set the hint text color gray
                                mTextView.setTextColor(Color.parseColor("#999999"));
                            } else {
                                mTextView.setTextColor(Color.parseColor("#333333"));
                            }
                            return mView;
                        }
                    };
                    // Starts selectedPropertyID at entry 0's id when customerPropertyValues has
                    // entries. Otherwise it keeps its earlier value, which is -1 on the first
                    // bind.
                    if (MakeBookingActivity.customerPropertyValues.length > 0) {
                        selectedPropertyID = MakeBookingActivity.propertyValues[0].getId();
                    }
                    adapter.setDropDownViewResource(R.layout.spinner_item);
                    spPropertyType.setAdapter(adapter);
                    // Every selection, including the hint at position 0, writes that entry's id
                    // into selectedPropertyID. The hint row is drawn lighter than real choices.
                    spPropertyType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // position indexes propertyValues directly; the two match because the
                            // adapter was built from that same array.
                            selectedPropertyID = MakeBookingActivity.propertyValues[position].getId();
                            // view can be null when the spinner reports a selection without a row
                            // view, so the colour change is guarded.
                            if (view != null) {
                                if (position != 0) {
                                    ((TextView) view).setTextColor(Color.BLACK);
                                } else {
                                    ((TextView) view).setTextColor(Color.parseColor("#cccccc"));
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                } else {
                    // With no cached property types, the list is fetched only on refresh; the
                    // first bind leaves the spinner without an adapter.
                    if (isFromRefresh) {
                        preparePropertyTypes();
                    }
                }
            } else {
                rl_property_type.setVisibility(View.GONE);
            }

            // Looked up locally because only its click listener is needed.
            TextView tvTapToEdit = view.findViewById(R.id.customer_location_tab_tvTapToEdit);
            // Old watchers are detached before new ones are made. Without this, each refresh would
            // add another watcher to the same field, and every keystroke would run them all.
            etBookingStrName.removeTextChangedListener(strNameWatcher);
            etBookingStrNo.removeTextChangedListener(strNoWatcher);
            etBookingSuburb.removeTextChangedListener(suburbWatcher);
            strNameWatcher = new GenericTextWatcher(etBookingStrName);
            strNoWatcher = new GenericTextWatcher(etBookingStrNo);
            suburbWatcher = new GenericTextWatcher(etBookingSuburb);
            etBookingStrName.addTextChangedListener(strNameWatcher);
            etBookingStrNo.addTextChangedListener(strNoWatcher);
            etBookingSuburb.addTextChangedListener(suburbWatcher);

            // Checking copies the booking address into billing and locks the billing fields.
            // Unchecking only unlocks them and leaves the copied text in place. The billing unit
            // is copied only when the booking unit field has text, so a blank booking unit keeps
            // whatever billing unit was already there.
            cbSameAsBooking.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                    if (isChecked) {
                        tilBillingStrNo.setErrorEnabled(false);
                        tilBillingStrName.setErrorEnabled(false);
                        tilBillingPostcode.setErrorEnabled(false);
                        etBillingStrName.setText(CustomerUtils.decodeRequestObjects(streetName));
                        etBillingStrNo.setText(CustomerUtils.decodeRequestObjects(streetNo));
                        etBillingSuburb.setText(CustomerUtils.decodeRequestObjects(suburb));
                        // The postcode comes from MakeBookingActivity.postCode, not from
                        // etBookingPostcode, so text typed into the booking postcode field is not
                        // copied.
                        etBillingPostcode.setText(CustomerUtils.decodeRequestObjects(MakeBookingActivity.postCode));
                        if (ed_booking_unit_no.getText() != null && ed_booking_unit_no.getText().length() > 0) {
                            etBillingUnitNo.setText(CustomerUtils.decodeRequestObjects(ed_booking_unit_no.getText().toString()));
                        }
                        etBillingStrName.setEnabled(false);
                        etBillingStrNo.setEnabled(false);
                        etBillingPostcode.setEnabled(false);
                        etBillingUnitNo.setEnabled(false);
                        etBillingSuburb.setEnabled(false);
                    } else {
                        etBillingStrName.setEnabled(true);
                        etBillingStrNo.setEnabled(true);
                        etBillingUnitNo.setEnabled(true);
                        etBillingPostcode.setEnabled(true);
                        etBillingSuburb.setEnabled(true);
                    }
                }
            });

            // Reveals the hidden booking address editor. Once it is visible, onNextClick takes the
            // address from the edit fields instead of the published values.
            tvTapToEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rlBookingAddress.setVisibility(View.VISIBLE);
                    // The scroll is posted so that it runs after the newly visible section has
                    // been laid out; scrolling at once would stop at the old bottom.
                    svContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            svContainer.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                }
            });
            // Registers this fragment with the host activity as the handler of its next and
            // previous actions. Under any other host those actions never reach this page.
            if (MainApplication.sLastActivity instanceof MakeBookingActivity) {
                ((MakeBookingActivity) MainApplication.sLastActivity).setOnNextClickListener(this);
                ((MakeBookingActivity) MainApplication.sLastActivity).setOnPrevClickListener(this);
            }
            // Restores the saved property type in two passes. The first matches the stored id; the
            // second, which runs only while selectedPropertyID is still -1, matches the stored
            // type name ignoring case. In both passes the last matching index wins.
            if (isShow_property_type) {
                if (MakeBookingActivity.propertyValues != null && CustomerUtils.newBooking.getBookingPropertyTypeId() != null && CustomerUtils.newBooking.getBookingPropertyTypeId().length() > 0) {
                    for (int i = 0; i < MakeBookingActivity.propertyValues.length; i++) {
                        // Integer.parseInt throws on a non-numeric stored id. The outer catch
                        // absorbs that, and the rest of setData is skipped.
                        if (Integer.parseInt(CustomerUtils.newBooking.getBookingPropertyTypeId()) == MakeBookingActivity.propertyValues[i].getId()) {
                            spPropertyType.setSelection(i);
                        }
                    }
                }

                if (MakeBookingActivity.propertyValues != null && selectedPropertyID == -1) {
                    if (CustomerUtils.newBooking.getBookingPropertyType() != null && CustomerUtils.newBooking.getBookingPropertyType().length() > 0) {
                        for (int k = 0; k < MakeBookingActivity.propertyValues.length; k++) {
                            if (CustomerUtils.newBooking.getBookingPropertyType().equalsIgnoreCase(MakeBookingActivity.propertyValues[k].getPropertyType())) {
                                spPropertyType.setSelection(k);
                            }
                        }
                    }
                }
            }


            // The text null, in any letter case, is treated as no value. For example, a street
            // name of NULL becomes empty before the same-as-booking copy can use it.
            if (streetName == null || streetName.equalsIgnoreCase("null")) {
                streetName = "";
            }

            if (streetNo == null || streetNo.equalsIgnoreCase("null")) {
                streetNo = "";
            }

            if (suburb == null || suburb.equalsIgnoreCase("null")) {
                suburb = "";
            }

            if (state == null || state.equalsIgnoreCase("null")) {
                state = "";
            }

            // Each tap reveals at most one slot: the second if it is hidden and enabled, otherwise
            // the third if it is hidden and enabled. With the second already open and the third
            // disabled, a tap does nothing.
            ll_add_more_address.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (secondLlAddress.getVisibility() == View.GONE) {
                        if (isEnable_second_address) {
                            secondLlAddress.setVisibility(View.VISIBLE);

                            // A revealed slot always starts blank and then takes the configured
                            // label, if one is set.
                            etSecondMarker_label.setText("");
                            etSecondUnitNo.setText("");
                            etSecondStrNo.setText("");
                            etSecondStrName.setText("");
                            etSecondSuburb.setText("");
                            etSecondPostCode.setText("");
                            tv_booking_city2.setText("");
                            ed2_lat.setText("");
                            ed2_lon.setText("");

                            if (second_address_label != null && !second_address_label.equalsIgnoreCase("")) {
                                etSecondMarker_label.setText(second_address_label);
                            }
                            // An empty state makes getIndex choose position 0, so the spinner
                            // starts on the first fetched state. Once the spinner reports that
                            // selection, its listener stores that state into second_state.
                            second_city_id = 0;
                            second_state = "";
                            setStates(second_state, country_code, spr_booking_state2, 2);
                            // The label field is made read-only, so the slot label comes only from
                            // preferences or from a map pick.
                            etSecondMarker_label.setFocusable(false);
                            etSecondMarker_label.setEnabled(false);
                            etSecondMarker_label.setCursorVisible(false);
                        }

                    } else if (thirdLlAddress.getVisibility() == View.GONE) {
                        if (isEnable_third_address) {
                            thirdLlAddress.setVisibility(View.VISIBLE);

                            etThirdMarker_label.setText("");
                            etThirdUnitNo.setText("");
                            etThirdStrNo.setText("");
                            etThirdStrName.setText("");
                            etThirdSuburb.setText("");
                            etThirdPostCode.setText("");
                            tv_booking_city3.setText("");
                            ed3_lat.setText("");
                            ed3_lon.setText("");
                            if (third_address_label != null && !third_address_label.equalsIgnoreCase("")) {
                                etThirdMarker_label.setText(third_address_label);
                            }
                            // The same reset as for the second slot, using the third slot's fields
                            // and spinner.
                            third_city_id = 0;
                            third_state = "";
                            setStates(third_state, country_code, spr_booking_state3, 3);
                            etThirdMarker_label.setFocusable(false);
                            etThirdMarker_label.setEnabled(false);
                            etThirdMarker_label.setCursorVisible(false);
                        }
                    }
                }
            });


            // Deleting hides the slot and clears its fields and ids. saveAdditionalAddress
            // includes a slot only while it is visible, so a deleted slot is dropped on the next
            // save.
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
                    thirdLlAddress.setVisibility(View.GONE);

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

            // Cities are searched within the chosen state, so the dialog opens only once
            // second_state is non-blank. The chosen city's id and name are kept for saving.
            tv_booking_city2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (second_state != null && !second_state.trim().equalsIgnoreCase("")) {
                            SelectCityDialog.newInstance(country_code, second_state, new OnSelectCity() {
                                @Override
                                public void onSelectCity(CustomerSearchCitiesResponse.City city) {
                                    second_city_id = city.getCity_id();
                                    second_city_name = city.getCity_name();
                                    tv_booking_city2.setText(second_city_name);
                                }
                            }).show(MainApplication.sLastActivity.getSupportFragmentManager(), "SelectCityDialog");
                        } else {
                            // With no state chosen, the user is only shown a select-state
                            // snackbar.
                            MsgWrapper.showSnackBar(v, getString(R.string.select_state));
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }

                }
            });

            // The same flow for the third slot, using third_state and the third city fields.
            tv_booking_city3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (third_state != null && !third_state.trim().equalsIgnoreCase("")) {
                            SelectCityDialog.newInstance(country_code, third_state, new OnSelectCity() {
                                @Override
                                public void onSelectCity(CustomerSearchCitiesResponse.City city) {
                                    third_city_id = city.getCity_id();
                                    third_city_name = city.getCity_name();
                                    tv_booking_city3.setText(third_city_name);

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

            // Opens the map address search for the second slot; the result arrives in
            // onActivityResult under REQUEST_PICK_ADDRESS_BY_MAP.
            tv_pick_by_2map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), SearchAddressOnMapActivity.class);
                    i.putExtra("isFromSearch", true);
                    // The place_type text differs for each slot, but onActivityResult matches
                    // results by the returned address id, not by this extra.
                    i.putExtra("place_type", "make_booking_location_page_second_address");
                    startActivityForResult(i, REQUEST_PICK_ADDRESS_BY_MAP);
                }
            });

            tv_pick_by_3map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(MainApplication.sLastActivity, SearchAddressOnMapActivity.class);
                    i.putExtra("isFromSearch", true);
                    i.putExtra("place_type", "make_booking_location_page_third_address");
                    startActivityForResult(i, REQUEST_PICK_ADDRESS_BY_MAP);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Only results for REQUEST_PICK_ADDRESS_BY_MAP with result code 55 and non-null data are
     * handled; everything else is just passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_PICK_ADDRESS_BY_MAP)
        {
            if(resultCode == 55 && data != null)
            {
                // The picked address arrives as a serializable extra. Id 2 fills the second slot
                // and id 3 the third, each only if that slot is visible at the time; any other id
                // is ignored.
                BookingAddress bookingAddress = (BookingAddress) data.getSerializableExtra("bookingAddress");
                if(bookingAddress != null)
                {
                    if(bookingAddress.getId() == 2 && secondLlAddress.getVisibility() == View.VISIBLE)
                    {
                        secondLlAddress.setVisibility(View.VISIBLE);
                        // Returned values replace each field, with null becoming empty, and a
                        // configured second-slot label then overrides the returned label.
                        etSecondMarker_label.setText(bookingAddress.getMarker_label() != null ? bookingAddress.getMarker_label() : "");
                        etSecondUnitNo.setText(bookingAddress.getUnit_lot_number() != null ? bookingAddress.getUnit_lot_number() : "");
                        etSecondStrNo.setText(bookingAddress.getStreet_number() != null ? bookingAddress.getStreet_number() : "");
                        etSecondStrName.setText(bookingAddress.getStreet_address() != null ? bookingAddress.getStreet_address() : "");
                        etSecondSuburb.setText(bookingAddress.getSuburb() != null ? bookingAddress.getSuburb() : "");
                        etSecondPostCode.setText(bookingAddress.getPostcode() != null ? bookingAddress.getPostcode() : "");
                        second_city_name = (bookingAddress.getCity_name() != null ? bookingAddress.getCity_name() : "");
                        tv_booking_city2.setText(second_city_name);
                        if (second_address_label != null && !second_address_label.equalsIgnoreCase("")) {
                            etSecondMarker_label.setText(second_address_label);
                        }
                        // Coordinates are stored as text in the hidden lat/lon fields and parsed
                        // back in saveAdditionalAddress.
                        ed2_lat.setText("" + bookingAddress.getLat());
                        ed2_lon.setText("" + bookingAddress.getLon());
                        second_city_id = bookingAddress.getCity_id();
                        second_state = bookingAddress.getState();
                        // States are fetched again so that the spinner preselects the returned
                        // state.
                        setStates(second_state, country_code, spr_booking_state2, 2);
                    }else if(bookingAddress.getId() == 3 && thirdLlAddress.getVisibility() == View.VISIBLE)
                    {

                        // The same field-by-field copy as the second slot, written into the third
                        // slot's fields.
                        etThirdMarker_label.setText(bookingAddress.getMarker_label() != null ? bookingAddress.getMarker_label() : "");
                        etThirdUnitNo.setText(bookingAddress.getUnit_lot_number() != null ? bookingAddress.getUnit_lot_number() : "");
                        etThirdStrNo.setText(bookingAddress.getStreet_number() != null ? bookingAddress.getStreet_number() : "");
                        etThirdStrName.setText(bookingAddress.getStreet_address() != null ? bookingAddress.getStreet_address() : "");
                        etThirdSuburb.setText(bookingAddress.getSuburb() != null ? bookingAddress.getSuburb() : "");
                        etThirdPostCode.setText(bookingAddress.getPostcode() != null ? bookingAddress.getPostcode() : "");
                        third_city_name = (bookingAddress.getCity_name() != null ? bookingAddress.getCity_name() : "");
                        tv_booking_city3.setText(third_city_name);
                        if (third_address_label != null && !third_address_label.equalsIgnoreCase("")) {
                            etThirdMarker_label.setText(third_address_label);
                        }
                        ed3_lat.setText("" + bookingAddress.getLat());
                        ed3_lon.setText("" + bookingAddress.getLon());
                        third_city_id = bookingAddress.getCity_id();
                        third_state = bookingAddress.getState();
                        setStates(third_state, country_code, spr_booking_state3, 3);
                    }
                }else
                {
                    // With no address object, the first booking address is taken as the pick. The
                    // booking section is shown, refilled from newBooking, and the marker is moved
                    // to newBooking's coordinates.
                    rlBookingAddress.setVisibility(View.VISIBLE);
                    setFirstBookingAddress();
                    addMarker(mGoogleMap, CustomerUtils.newBooking.getBookingLatitude(), CustomerUtils.newBooking.getBookingLongitude());
                }

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Confirmation dialog opened from the state and city fields. Yes resets the shared booking
     * through CustomerUtils.resetBooking and finishes the host activity; No only closes the
     * dialog. Any exception is printed and the dialog is not shown.
     */
    private void resetBookingDialog() {
        try {
            final Dialog dialog = new Dialog(MainApplication.sLastActivity);
            // Taps outside do not dismiss it, so the user must answer yes or no.
            dialog.setCanceledOnTouchOutside(false);
            if (dialog.getWindow() != null) {
                // Android requires a window feature to be requested before setContentView, which
                // is why this comes first.
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.general_confirm_dialog);


            TextView Title = dialog.findViewById(R.id.Title);
            TextView subTitle = dialog.findViewById(R.id.subTitle);
            TextView yes = dialog.findViewById(R.id.Yes);
            TextView no = dialog.findViewById(R.id.No);

            // The question text comes from the change_postcode string resource, and the title view
            // is made visible.
            subTitle.setText(getResources().getString(R.string.change_postcode));
            Title.setVisibility(View.VISIBLE);
            yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomerUtils.resetBooking();
                    getActivity().finish();
                    dialog.dismiss();

                }
            });

            no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            if (!dialog.isShowing()) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the booking address fields from newBooking, each only when present, so absent values
     * leave earlier text in place. It also sets country_code, falling back to
     * Constants.COUNTRY_NAME_CODE when the booking's code is null or empty, and refreshes the
     * one-line address summary.
     */
    private void setFirstBookingAddress() {
        // The unit number must also be non-empty, unlike the other fields, which accept an empty
        // string.
        if (CustomerUtils.newBooking.getBookingUnitNumber() != null && CustomerUtils.newBooking.getBookingUnitNumber().length() > 0) {
            ed_booking_unit_no.setText(CustomerUtils.decodeRequestObjects(CustomerUtils.newBooking.getBookingUnitNumber()));
        }
        if (CustomerUtils.newBooking.getBookingStreetNumber() != null) {
            etBookingStrNo.setText(CustomerUtils.decodeRequestObjects(CustomerUtils.newBooking.getBookingStreetNumber()));
        }
        if (CustomerUtils.newBooking.getBookingStreetName() != null) {
            etBookingStrName.setText(CustomerUtils.decodeRequestObjects(CustomerUtils.newBooking.getBookingStreetName()));
        }
        if (CustomerUtils.newBooking.getBookingSubUrb() != null) {
            etBookingSuburb.setText(CustomerUtils.decodeRequestObjects(CustomerUtils.newBooking.getBookingSubUrb()));
        }
        if (CustomerUtils.newBooking.getBookingPostCode() != null) {
            etBookingPostcode.setText(CustomerUtils.decodeRequestObjects(CustomerUtils.newBooking.getBookingPostCode()));
        }
        if (CustomerUtils.newBooking.getBookingState() != null) {
            tv_booking_state.setText(CustomerUtils.decodeRequestObjects(CustomerUtils.newBooking.getBookingState()));
        }
        if (CustomerUtils.newBooking.getBookingCity() != null) {
            tv_booking_city.setText(CustomerUtils.decodeRequestObjects(CustomerUtils.newBooking.getBookingCity()));
        }
        if (CustomerUtils.newBooking.getCountryCode() != null && !CustomerUtils.newBooking.getCountryCode().equalsIgnoreCase("")) {
            country_code = CustomerUtils.newBooking.getCountryCode();
        } else {
            country_code = Constants.COUNTRY_NAME_CODE;
        }
        tv_address.setText(setAddressBar());
    }

    /**
     * Index 0 of the saved list is skipped, because saveAdditionalAddress always stores the
     * booking address itself there. Index 1 fills the second slot, index 2 fills the third, and
     * later entries are ignored. For example, a list of three shows both slots, and a list of one
     * shows neither.
     */
    private void setAdditionalAddress() {
        List<BookingAddress> bookingAddresses = CustomerUtils.newBooking.getBookingAddresses();
        if (bookingAddresses != null && !bookingAddresses.isEmpty()) {
            // count always equals i; it only decides which slot the current entry goes to.
            int count = 0;
            for (int i = 0; i < bookingAddresses.size(); i++) {
                if (count == 1) {
                    secondLlAddress.setVisibility(View.VISIBLE);
                    etSecondMarker_label.setText(bookingAddresses.get(i).getMarker_label() != null ? bookingAddresses.get(i).getMarker_label() : "");
                    etSecondUnitNo.setText(bookingAddresses.get(i).getUnit_lot_number() != null ? bookingAddresses.get(i).getUnit_lot_number() : "");
                    etSecondStrNo.setText(bookingAddresses.get(i).getStreet_number() != null ? bookingAddresses.get(i).getStreet_number() : "");
                    etSecondStrName.setText(bookingAddresses.get(i).getStreet_address() != null ? bookingAddresses.get(i).getStreet_address() : "");
                    etSecondSuburb.setText(bookingAddresses.get(i).getSuburb() != null ? bookingAddresses.get(i).getSuburb() : "");
                    etSecondPostCode.setText(bookingAddresses.get(i).getPostcode() != null ? bookingAddresses.get(i).getPostcode() : "");
                    second_city_name = (bookingAddresses.get(i).getCity_name() != null ? bookingAddresses.get(i).getCity_name() : "");
                    tv_booking_city2.setText(second_city_name);
                    // A configured label overrides the saved one.
                    if (second_address_label != null && !second_address_label.equalsIgnoreCase("")) {
                        etSecondMarker_label.setText(second_address_label);
                    }
                    // Concatenating with an empty string turns the double coordinates into text
                    // for the hidden fields.
                    ed2_lat.setText("" + bookingAddresses.get(i).getLat());
                    ed2_lon.setText("" + bookingAddresses.get(i).getLon());
                    second_city_id = bookingAddresses.get(i).getCity_id();
                    second_state = bookingAddresses.get(i).getState();
                    // Each slot starts its own state fetch on a background thread.
                    setStates(second_state, country_code, spr_booking_state2, 2);
                }
                if (count == 2) {

                    thirdLlAddress.setVisibility(View.VISIBLE);
                    etThirdMarker_label.setText(bookingAddresses.get(i).getMarker_label() != null ? bookingAddresses.get(i).getMarker_label() : "");
                    etThirdUnitNo.setText(bookingAddresses.get(i).getUnit_lot_number() != null ? bookingAddresses.get(i).getUnit_lot_number() : "");
                    etThirdStrNo.setText(bookingAddresses.get(i).getStreet_number() != null ? bookingAddresses.get(i).getStreet_number() : "");
                    etThirdStrName.setText(bookingAddresses.get(i).getStreet_address() != null ? bookingAddresses.get(i).getStreet_address() : "");
                    etThirdSuburb.setText(bookingAddresses.get(i).getSuburb() != null ? bookingAddresses.get(i).getSuburb() : "");
                    etThirdPostCode.setText(bookingAddresses.get(i).getPostcode() != null ? bookingAddresses.get(i).getPostcode() : "");
                    third_city_name = (bookingAddresses.get(i).getCity_name() != null ? bookingAddresses.get(i).getCity_name() : "");
                    tv_booking_city3.setText(third_city_name);
                    if (third_address_label != null && !third_address_label.equalsIgnoreCase("")) {
                        etThirdMarker_label.setText(third_address_label);
                    }
                    ed3_lat.setText("" + bookingAddresses.get(i).getLat());
                    ed3_lon.setText("" + bookingAddresses.get(i).getLon());
                    third_city_id = bookingAddresses.get(i).getCity_id();
                    third_state = bookingAddresses.get(i).getState();
                    setStates(third_state, country_code, spr_booking_state3, 3);
                }
                count++;
            }

        }
    }

    /**
     * Fetches property types on a new thread. Back on the UI thread it rebuilds propertyValues
     * with a hint entry of id -1 at index 0 and reattaches the spinner adapter and selection
     * listener. Logged-in customers send their stored customer_id (-1 if missing) with true;
     * others send -1 with false. Without a connection, it only shows the no-connection message.
     */
    private void preparePropertyTypes() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (MainApplication.isConnected) {
                        MsgWrapper.showRingProgress(pb_spinner, spPropertyType);
                        GetAllPropertyTypeResponse customerPropertyTypes = null;

                        if (MakeBookingActivity.isLogin) {
                            SharedPreferences get_shared = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
                            int customerID = get_shared.getInt("customer_id", -1);
                            customerPropertyTypes = RequestWrapper.getCustomerPropertyTypes(customerID, true);
                        } else {
                            customerPropertyTypes = RequestWrapper.getCustomerPropertyTypes(-1, false);
                        }
                        // When the request gives nothing, only the progress ring is dismissed, and
                        // the spinner keeps its previous adapter.
                        if (MainApplication.sLastActivity != null && customerPropertyTypes != null) {
                            ArrayList<AllPropertyType> allPropertyTypes = customerPropertyTypes.getAllPropertyTypes();
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The hint entry carries id -1, so leaving the spinner on it
                                    // makes onNextClick store an empty type id.
                                    AllPropertyType allPropertyType = new AllPropertyType();
                                    allPropertyType.setId(-1);
                                    allPropertyType.setPropertyType(MainApplication.sLastActivity.getString(R.string.select_booking_type));
                                    allPropertyTypes.add(0, allPropertyType);
                                    MakeBookingActivity.propertyValues = allPropertyTypes != null ? allPropertyTypes.toArray(new AllPropertyType[0]) : new AllPropertyType[]{allPropertyType};
                                    // The selection starts on the hint, so selectedPropertyID is
                                    // -1 until the user picks a real type.
                                    selectedPropertyID = MakeBookingActivity.propertyValues[0].getId();
                                    ArrayAdapter<AllPropertyType> adapter = new ArrayAdapter<AllPropertyType>(MainApplication.sLastActivity, R.layout.spinner_item, MakeBookingActivity.propertyValues) {
                                        @Override
                                        public boolean isEnabled(int position) {
                                            if (position == 0) {
                                                // Disable the first item from Spinner
                                                // First item will be use for hint
                                                return false;
                                            } else {
                                                return true;
                                            }
                                        }

                                        @Override
                                        public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                            View mView = super.getDropDownView(position, convertView, parent);
                                            TextView mTextView = (TextView) mView;
                                            if (position == 0) {
                                                // Set the hint text color gray
                                                mTextView.setTextColor(Color.parseColor("#999999"));
                                            } else {
                                                mTextView.setTextColor(Color.parseColor("#333333"));
                                            }
                                            return mView;
                                        }
                                    };
                                    if (MakeBookingActivity.propertyValues.length > 0) {
                                        selectedPropertyID = MakeBookingActivity.propertyValues[0].getId();
                                    }
                                    adapter.setDropDownViewResource(R.layout.spinner_item);
                                    spPropertyType.setAdapter(adapter);
                                    spPropertyType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                        @Override
                                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                            // The same index rule as in setData: position maps
                                            // straight into the rebuilt propertyValues.
                                            selectedPropertyID = MakeBookingActivity.propertyValues[position].getId();
                                            if (view != null) {
                                                if (position != 0) {
                                                    ((TextView) view).setTextColor(Color.BLACK);
                                                } else {
                                                    ((TextView) view).setTextColor(Color.parseColor("#cccccc"));
                                                }
                                            }
                                        }

                                        @Override
                                        public void onNothingSelected(AdapterView<?> parent) {

                                        }
                                    });
                                    // The progress ring is dismissed only after the adapter is in
                                    // place.
                                    MsgWrapper.dismissRingProgress(pb_spinner, spPropertyType);
                                }
                            });
                        } else {
                            MsgWrapper.dismissRingProgress(pb_spinner, spPropertyType);
                        }
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    MsgWrapper.dismissRingProgress(pb_spinner, spPropertyType);
                }
            }
        }).start();
    }

    /**
     * Rebuilds newBooking's address list from scratch: the booking address first, then the second
     * and third slots only if visible. The list therefore has one to three entries, and position
     * in the list, not the slot an entry came from, decides where setAdditionalAddress shows it
     * again.
     */
    private void saveAdditionalAddress() {
        // All slot text is read up front, whether or not the slot is visible.
        String marker_label_second = etSecondMarker_label.getText().toString();
        String unit_lot_number_second = etSecondUnitNo.getText().toString();
        String street_number_second = etSecondStrNo.getText().toString();
        String street_address_second = etSecondStrName.getText().toString();
        String suburb_second = etSecondSuburb.getText().toString();
        String postcode_second = etSecondPostCode.getText().toString();
        String city_name_second = tv_booking_city2.getText().toString();
        String lat_second = ed2_lat.getText().toString();
        String lon_second = ed2_lon.getText().toString();

        String marker_label_third = etThirdMarker_label.getText().toString();
        String unit_lot_number_third = etThirdUnitNo.getText().toString();
        String street_number_third = etThirdStrNo.getText().toString();
        String street_address_third = etThirdStrName.getText().toString();
        String suburb_third = etThirdSuburb.getText().toString();
        String postcode_third = etThirdPostCode.getText().toString();
        String city_name_third = tv_booking_city3.getText().toString();
        String lat_third = ed3_lat.getText().toString();
        String lon_third = ed3_lon.getText().toString();
        CustomerUtils.newBooking.setBookingAddresses(new ArrayList<BookingAddress>());
        ArrayList<BookingAddress> bookingAddresses = new ArrayList<BookingAddress>();
        BookingAddress firstAddress = new BookingAddress();
        // The first entry is labelled from a string resource and built from newBooking's booking
        // fields, not from the edit fields. onNextClick and onPrevClick must therefore copy edits
        // into newBooking before this runs.
        firstAddress.setMarker_label(getString(R.string.customerLocationFragment_booking_address));
        firstAddress.setCity_id(CustomerUtils.newBooking.getBookingCityId());
        firstAddress.setCity_name(CustomerUtils.newBooking.getBookingCity());
        firstAddress.setState(CustomerUtils.newBooking.getBookingState());
        firstAddress.setUnit_lot_number(CustomerUtils.newBooking.getBookingUnitNumber());
        firstAddress.setStreet_number(CustomerUtils.newBooking.getBookingStreetNumber());
        firstAddress.setStreet_address(CustomerUtils.newBooking.getBookingStreetName());
        firstAddress.setSuburb(CustomerUtils.newBooking.getBookingSubUrb());
        firstAddress.setPostcode(CustomerUtils.newBooking.getBookingPostCode());
        firstAddress.setLat(CustomerUtils.newBooking.getBookingLatitude());
        firstAddress.setLon(CustomerUtils.newBooking.getBookingLongitude());
        // A missing or empty property type id becomes 0; a non-numeric one makes parseInt throw.
        firstAddress.setProperty_type_id(CustomerUtils.newBooking.getBookingPropertyTypeId() != null && !CustomerUtils.newBooking.getBookingPropertyTypeId().isEmpty()  ? Integer.parseInt(CustomerUtils.newBooking.getBookingPropertyTypeId()) : 0);
        bookingAddresses.add(firstAddress);
        if (secondLlAddress.getVisibility() == View.VISIBLE) {
            BookingAddress secondBooking = new BookingAddress();
            // City id and state come from the fields kept by the pickers, while the city name is
            // read from the city text view.
            secondBooking.setCity_id(second_city_id);
            secondBooking.setCity_name(city_name_second);
            secondBooking.setState(second_state);
            secondBooking.setMarker_label(marker_label_second);
            secondBooking.setUnit_lot_number(unit_lot_number_second);
            secondBooking.setStreet_number(street_number_second);
            secondBooking.setStreet_address(street_address_second);
            secondBooking.setSuburb(suburb_second);
            secondBooking.setPostcode(postcode_second);
            // Latitude and longitude are parsed back from the hidden text fields with
            // CustomerUtils.ParseDouble.
            secondBooking.setLat(CustomerUtils.ParseDouble(lat_second));
            secondBooking.setLon(CustomerUtils.ParseDouble(lon_second));
            bookingAddresses.add(secondBooking);
        }
        // The same build as the second slot, using the third slot's values.
        if (thirdLlAddress.getVisibility() == View.VISIBLE) {
            BookingAddress thirdBooking = new BookingAddress();
            thirdBooking.setCity_id(third_city_id);
            thirdBooking.setCity_name(city_name_third);
            thirdBooking.setState(third_state);
            thirdBooking.setMarker_label(marker_label_third);
            thirdBooking.setUnit_lot_number(unit_lot_number_third);
            thirdBooking.setStreet_number(street_number_third);
            thirdBooking.setStreet_address(street_address_third);
            thirdBooking.setSuburb(suburb_third);
            thirdBooking.setPostcode(postcode_third);
            thirdBooking.setLat(CustomerUtils.ParseDouble(lat_third));
            thirdBooking.setLon(CustomerUtils.ParseDouble(lon_third));
            bookingAddresses.add(thirdBooking);
        }
        CustomerUtils.newBooking.setBookingAddresses(bookingAddresses);

    }

    /**
     * Writes the page's edits into newBooking and then saves. It returns whatever
     * saveBookingDataByCustomer returns: true in edit mode 2, otherwise false, in which case the
     * save thread moves the pager on success.
     */
    @Override
    public boolean onNextClick() {
        // -1, the value of the hint row or of no selection, is stored as an empty string.
        if (selectedPropertyID != -1) {
            CustomerUtils.newBooking.setBookingPropertyTypeId(String.valueOf(selectedPropertyID));
        } else {
            CustomerUtils.newBooking.setBookingPropertyTypeId("");
        }
        // The non-booking property type id is always cleared on this page.
        CustomerUtils.newBooking.setPropertyTypeID("");

        String strUnitNo = "";
        if (ed_booking_unit_no.getText().toString().length() > 0) {
            strUnitNo = ed_booking_unit_no.getText().toString();
        }
        // The unit is updated only when a stored unit exists and differs ignoring case. For
        // example, a stored 3A with a typed 3a counts as unchanged, and a null stored unit is not
        // replaced here.
        if (CustomerUtils.newBooking.getBookingUnitNumber() != null && !CustomerUtils.newBooking.getBookingUnitNumber().equalsIgnoreCase(strUnitNo)) {
            CustomerUtils.newBooking.setBookingUnitNumber(ed_booking_unit_no.getText().toString().length() > 0 ? ed_booking_unit_no.getText().toString() : "");
        }

        // While the booking section is open, its edit fields are the source; when it is hidden,
        // the values that setData published to MakeBookingActivity are used. In both cases a field
        // is written only if its stored value is non-null and differs ignoring case.
        if (rlBookingAddress.getVisibility() == View.VISIBLE) { //Check if user has changed address
            if (CustomerUtils.newBooking.getBookingStreetName() != null && !CustomerUtils.newBooking.getBookingStreetName().equalsIgnoreCase(etBookingStrName.getText().toString())) {
                CustomerUtils.newBooking.setBookingStreetName(etBookingStrName.getText().toString());
            }
            if (CustomerUtils.newBooking.getBookingStreetNumber() != null && !CustomerUtils.newBooking.getBookingStreetNumber().equalsIgnoreCase(etBookingStrNo.getText().toString())) {
                CustomerUtils.newBooking.setBookingStreetNumber(etBookingStrNo.getText().toString());
            }
            if (CustomerUtils.newBooking.getBookingSubUrb() != null && !CustomerUtils.newBooking.getBookingSubUrb().equalsIgnoreCase(etBookingSuburb.getText().toString())) {
                CustomerUtils.newBooking.setBookingSubUrb(etBookingSuburb.getText().toString());
            }
            if (CustomerUtils.newBooking.getBookingPostCode() != null && !CustomerUtils.newBooking.getBookingPostCode().equalsIgnoreCase(etBookingPostcode.getText().toString())) {
                CustomerUtils.newBooking.setBookingPostCode(etBookingPostcode.getText().toString());
            }
        } else {
            // Writes back the values captured when setData ran, which the watchers do not update.
            if (CustomerUtils.newBooking.getBookingStreetName() != null && !CustomerUtils.newBooking.getBookingStreetName().equalsIgnoreCase(MakeBookingActivity.strName)) {
                CustomerUtils.newBooking.setBookingStreetName(MakeBookingActivity.strName);
            }
            if (CustomerUtils.newBooking.getBookingStreetNumber() != null && !CustomerUtils.newBooking.getBookingStreetNumber().equalsIgnoreCase(MakeBookingActivity.strNo)) {
                CustomerUtils.newBooking.setBookingStreetNumber(MakeBookingActivity.strNo);
            }
            if (CustomerUtils.newBooking.getBookingSubUrb() != null && !CustomerUtils.newBooking.getBookingSubUrb().equalsIgnoreCase(MakeBookingActivity.suburb)) {
                CustomerUtils.newBooking.setBookingSubUrb(MakeBookingActivity.suburb);
            }
            if (CustomerUtils.newBooking.getBookingPostCode() != null && !CustomerUtils.newBooking.getBookingPostCode().equalsIgnoreCase(MakeBookingActivity.postCode)) {
                CustomerUtils.newBooking.setBookingPostCode(MakeBookingActivity.postCode);
            }
        }


        return saveBookingDataByCustomer();
    }

    /**
     * Always rebuilds the address list first. Outside edit mode 2 it posts the list on a
     * background thread and returns false at once, and the pager moves to CustomerContactsFragment
     * only when the server reports success. In edit mode 2 nothing is posted and true is returned.
     */
    private boolean saveBookingDataByCustomer() {
        saveAdditionalAddress();
        if (MakeBookingActivity.isAddEdit != 2) {
            // isSaving is set inside the new thread, after showProgress has been queued. A
            // repeated tap while it is true only shows a please-wait snackbar.
            if (!isSaving) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            showProgress();
                            isSaving = true;
                            // Each address becomes one JSON object. property_type_id is added only
                            // when non-zero and is sent as text, while city_id, lat and lon go in
                            // as numbers.
                            JSONArray updateArray = new JSONArray();
                            List<BookingAddress> bookingAddresses = CustomerUtils.newBooking.getBookingAddresses();
                            if (bookingAddresses != null && !bookingAddresses.isEmpty()) {
                                for (int i = 0; i < bookingAddresses.size(); i++) {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("marker_label", bookingAddresses.get(i).getMarker_label());
                                    jsonObject.put("street_address", bookingAddresses.get(i).getStreet_address() + "");
                                    jsonObject.put("street_number", bookingAddresses.get(i).getStreet_number());
                                    jsonObject.put("suburb", bookingAddresses.get(i).getSuburb());
                                    jsonObject.put("unit_lot_number", bookingAddresses.get(i).getUnit_lot_number());
                                    jsonObject.put("postcode", bookingAddresses.get(i).getPostcode());
                                    jsonObject.put("po_box", bookingAddresses.get(i).getPo_box());
                                    jsonObject.put("city_id", bookingAddresses.get(i).getCity_id());
                                    jsonObject.put("lat",bookingAddresses.get(i).getLat());
                                    jsonObject.put("lon",bookingAddresses.get(i).getLon());
                                    jsonObject.put("state", bookingAddresses.get(i).getState());
                                    if (bookingAddresses.get(i).getProperty_type_id() != 0) {
                                        jsonObject.put("property_type_id", "" + bookingAddresses.get(i).getProperty_type_id());
                                    }
                                    updateArray.put(jsonObject);
                                }
                            }

                            // Sent as form fields: the opcode value, the booking id from
                            // getEstimate_id, and the address array serialized as one JSON string.
                            FormBody.Builder params = new FormBody.Builder();
                            params.add("opcode", "6")
                                    .add("booking_id", CustomerUtils.newBooking.getEstimate_id() + "")
                                    .add("booking_address_array", updateArray.toString());

                            // This is a blocking network call, which is why the whole save runs
                            // off the UI thread.
                            NewBookingResponse response = RequestWrapper.saveBookingDataByCustomer(params);

                            if (response != null) {
                                switch (response.getType()) {
                                    case success:
                                        dismissProgress();
                                        isSaving = false;
                                        // Changing the pager page must happen on the UI thread.
                                        // The fragment's activity is checked again because it may
                                        // have gone away while the request ran.
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if (getActivity() != null && getActivity() instanceof MakeBookingActivity) {
                                                        ((MakeBookingActivity) getActivity()).view_pager.setCurrentItem(((MakeBookingActivity) getActivity()).getFragmentPosition("CustomerContactsFragment"));
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });

                                        break;
                                    // An error reply shows the generic server-error message and
                                    // leaves the page where it is.
                                    case error:
                                        dismissProgress();
                                        MsgWrapper.MsgWrongFromServer();
                                        isSaving = false;
                                        break;

                                }

                            }
                            // Reached after either reply and also when the response is null, so in
                            // each of these cases the progress view is hidden and isSaving is
                            // cleared.
                            dismissProgress();
                            isSaving = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }).start();
                // Returns before the request finishes; only the success branch changes the page.
                return false;
            } else {
                // The snackbar is anchored to this fragment's root view.
                Snackbar.make(view, MainApplication.sLastActivity.getString(R.string.please_wait), Snackbar.LENGTH_LONG).show();
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Public re-entry point that repeats onViewCreated's steps, but with isFromRefresh true, so
     * missing property types are fetched this time.
     */
    public void refresh() {
        if (MakeBookingActivity.isAddEdit == 2) {
            setNewBookingRequiredDataFromBookingObj();
        }
        setData(true);
    }


    /**
     * Saves the page's edits into newBooking without posting anything, and always returns true.
     */
    @Override
    public boolean onPrevClick() {
        // Unlike onNextClick, this stores -1 as the text -1.
        CustomerUtils.newBooking.setBookingPropertyTypeId(String.valueOf(selectedPropertyID));
        CustomerUtils.newBooking.setPropertyTypeID("");
        String strUnitNo = "";
        if (ed_booking_unit_no.getText().toString().length() > 0) {
            strUnitNo = ed_booking_unit_no.getText().toString();
        }
        if (CustomerUtils.newBooking.getBookingUnitNumber() != null && !CustomerUtils.newBooking.getBookingUnitNumber().equalsIgnoreCase(strUnitNo)) {
            CustomerUtils.newBooking.setBookingUnitNumber(ed_booking_unit_no.getText().toString().length() > 0 ? ed_booking_unit_no.getText().toString() : "");
        }


        // Here each stored field is compared with the value published by setData, not with the
        // edit text. When they differ, non-blank edit text is written, or the published value when
        // the field is blank.
        if (rlBookingAddress.getVisibility() == View.VISIBLE) { //Check if user has changed address
            if (CustomerUtils.newBooking.getBookingStreetName() != null && !CustomerUtils.newBooking.getBookingStreetName().equalsIgnoreCase(MakeBookingActivity.strName)) {
                CustomerUtils.newBooking.setBookingStreetName(etBookingStrName.getText().toString().trim().length() > 0 ? etBookingStrName.getText().toString() : MakeBookingActivity.strName);
            }
            if (CustomerUtils.newBooking.getBookingStreetNumber() != null && !CustomerUtils.newBooking.getBookingStreetNumber().equalsIgnoreCase(MakeBookingActivity.strNo)) {
                CustomerUtils.newBooking.setBookingStreetNumber(etBookingStrNo.getText().toString().trim().length() > 0 ? etBookingStrNo.getText().toString() : MakeBookingActivity.strNo);
            }
            if (CustomerUtils.newBooking.getBookingSubUrb() != null && !CustomerUtils.newBooking.getBookingSubUrb().equalsIgnoreCase(MakeBookingActivity.suburb)) {
                CustomerUtils.newBooking.setBookingSubUrb(etBookingSuburb.getText().toString().trim().length() > 0 ? etBookingSuburb.getText().toString() : MakeBookingActivity.suburb);
            }
            if (CustomerUtils.newBooking.getBookingPostCode() != null && !CustomerUtils.newBooking.getBookingPostCode().equalsIgnoreCase(MakeBookingActivity.postCode)) {
                CustomerUtils.newBooking.setBookingPostCode(etBookingPostcode.getText().toString().trim().length() > 0 ? etBookingPostcode.getText().toString() : MakeBookingActivity.postCode);
            }
        } else {
            // With the section hidden, the published values are written back, the same as in
            // onNextClick.
            if (CustomerUtils.newBooking.getBookingStreetName() != null && !CustomerUtils.newBooking.getBookingStreetName().equalsIgnoreCase(MakeBookingActivity.strName)) {
                CustomerUtils.newBooking.setBookingStreetName(MakeBookingActivity.strName);
            }
            if (CustomerUtils.newBooking.getBookingStreetNumber() != null && !CustomerUtils.newBooking.getBookingStreetNumber().equalsIgnoreCase(MakeBookingActivity.strNo)) {
                CustomerUtils.newBooking.setBookingStreetNumber(MakeBookingActivity.strNo);
            }
            if (CustomerUtils.newBooking.getBookingSubUrb() != null && !CustomerUtils.newBooking.getBookingSubUrb().equalsIgnoreCase(MakeBookingActivity.suburb)) {
                CustomerUtils.newBooking.setBookingSubUrb(MakeBookingActivity.suburb);
            }
            if (CustomerUtils.newBooking.getBookingPostCode() != null && !CustomerUtils.newBooking.getBookingPostCode().equalsIgnoreCase(MakeBookingActivity.postCode)) {
                CustomerUtils.newBooking.setBookingPostCode(MakeBookingActivity.postCode);
            }
        }
        // The extra addresses are rebuilt here too, so going back keeps the slot contents in
        // newBooking.
        saveAdditionalAddress();
        return true;
    }

    /**
     * The activity-taking variants do nothing; all the work is in the boolean versions.
     */
    @Override
    public void onNextClick(MakeBookingActivity activity) {

    }

    @Override
    public void onPrevClick(MakeBookingActivity activity) {

    }

    /**
     * Used in edit mode 2. It copies the existing booking's address into newBooking's booking
     * fields and the customer's address into its billing fields, each only when non-null, so
     * missing values keep what newBooking already had. City ids are copied without a null check.
     */
    private void setNewBookingRequiredDataFromBookingObj() {
        if (CustomerUtils.booking.getStreet_number() != null) {
            CustomerUtils.newBooking.setBookingStreetNumber(CustomerUtils.booking.getStreet_number());
        }
        if (CustomerUtils.booking.getStreet_address() != null) {
            CustomerUtils.newBooking.setBookingStreetName(CustomerUtils.booking.getStreet_address());
        }
        if (CustomerUtils.booking.getSuburb() != null) {
            CustomerUtils.newBooking.setBookingSubUrb(CustomerUtils.booking.getSuburb());
        }
        if (CustomerUtils.booking.getPostcode() != null) {
            CustomerUtils.newBooking.setBookingPostCode(CustomerUtils.booking.getPostcode());
        }
        CustomerUtils.newBooking.setBookingCityId(CustomerUtils.booking.getCityID());
        if (CustomerUtils.booking.getUnit_lot_number() != null) {
            CustomerUtils.newBooking.setBookingUnitNumber(CustomerUtils.booking.getUnit_lot_number());
        }

        //Customer
        if (CustomerUtils.booking.getCustomer() != null && CustomerUtils.booking.getCustomer().getStreet_number() != null) {
            CustomerUtils.newBooking.setStreetNumber(CustomerUtils.booking.getCustomer().getStreet_number());
        }
        if (CustomerUtils.booking.getCustomer() != null && CustomerUtils.booking.getCustomer().getStreet_address() != null) {
            CustomerUtils.newBooking.setStreetName(CustomerUtils.booking.getCustomer().getStreet_address());
        }
        if (CustomerUtils.booking.getCustomer() != null && CustomerUtils.booking.getCustomer().getSuburb() != null) {
            CustomerUtils.newBooking.setSubUrb(CustomerUtils.booking.getCustomer().getSuburb());
        }
        if (CustomerUtils.booking.getCustomer() != null && CustomerUtils.booking.getCustomer().getPostcode() != null) {
            CustomerUtils.newBooking.setPostCode(CustomerUtils.booking.getCustomer().getPostcode());
        }
        if (CustomerUtils.booking.getCustomer() != null && CustomerUtils.booking.getUnit_lot_number() != null) {
            CustomerUtils.newBooking.setBookingUnitNumber(CustomerUtils.booking.getUnit_lot_number());
        }
        if (CustomerUtils.booking.getCustomer() != null && CustomerUtils.booking.getCustomer().getCustomer_type() != null) {
            CustomerUtils.newBooking.setContactType(CustomerUtils.booking.getCustomer().getCustomer_type());
        }
        if (CustomerUtils.booking.getCustomer() != null && CustomerUtils.booking.getCustomer().getCountry() != null) {
            CustomerUtils.newBooking.setCountryName(CustomerUtils.booking.getCustomer().getCountry());
        }
        if (CustomerUtils.booking.getCustomer() != null) {
            CustomerUtils.newBooking.setCityID(CustomerUtils.booking.getCustomer().getCity_id());
        }
        // The property type id is found by matching names ignoring case against propertyValues.
        // With duplicates the last match wins, and with no match the id keeps its previous value.
        if (CustomerUtils.booking.getProperty_type() != null) {
            CustomerUtils.newBooking.setPropertyType(CustomerUtils.booking.getProperty_type());
            for (int i = 0; i < MakeBookingActivity.propertyValues.length; i++) {
                if (CustomerUtils.booking.getProperty_type().equalsIgnoreCase(MakeBookingActivity.propertyValues[i].getPropertyType())) {
                    CustomerUtils.newBooking.setBookingPropertyTypeId(String.valueOf(MakeBookingActivity.propertyValues[i].getId()));
                }
            }
        }
    }

    /**
     * Both progress helpers are called from the save thread. They hop to the UI thread and do
     * nothing when there is no current activity.
     */
    private void showProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ll_progress != null) {
                            ll_progress.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    private void dismissProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ll_progress != null) {
                            ll_progress.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

        }
    }

    /**
     * Joins unit, street number, street name, state and postcode from newBooking, skipping any
     * null or blank part; the suburb is not included. For example, unit 3, number 12, name Main
     * St, state ST and postcode 1234 give "3, 12 Main St ST 1234 " with a trailing space. Returns
     * empty text if anything throws.
     */
    public String setAddressBar() {
        try {
            StringBuilder strAddress = new StringBuilder();
            // Each part is trimmed only for the emptiness check; the untrimmed text is appended.
            if (CustomerUtils.newBooking.getBookingUnitNumber() != null && !CustomerUtils.newBooking.getBookingUnitNumber().trim().equalsIgnoreCase("")) {
                strAddress.append(CustomerUtils.newBooking.getBookingUnitNumber());
                strAddress.append(", ");
            }
            if (CustomerUtils.newBooking.getBookingStreetNumber() != null && !CustomerUtils.newBooking.getBookingStreetNumber().trim().equalsIgnoreCase("")) {
                strAddress.append(CustomerUtils.newBooking.getBookingStreetNumber());
                strAddress.append(" ");
            }
            if (CustomerUtils.newBooking.getBookingStreetName() != null && !CustomerUtils.newBooking.getBookingStreetName().trim().equalsIgnoreCase("")) {
                strAddress.append(CustomerUtils.newBooking.getBookingStreetName());
                strAddress.append(" ");
            }
            if (CustomerUtils.newBooking.getBookingState() != null && !CustomerUtils.newBooking.getBookingState().trim().equalsIgnoreCase("")) {
                strAddress.append(CustomerUtils.newBooking.getBookingState());
                strAddress.append(" ");
            }
            if (CustomerUtils.newBooking.getBookingPostCode() != null && !CustomerUtils.newBooking.getBookingPostCode().trim().equalsIgnoreCase("")) {
                strAddress.append(CustomerUtils.newBooking.getBookingPostCode());
                strAddress.append(" ");
            }
            return strAddress.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * One watcher class serves the three booking fields, told apart by the id of the view it was
     * built for. After each edit it stores the new text in streetName, streetNo or suburb and,
     * when same-as-booking is checked, mirrors it into the matching billing field.
     */
    private class GenericTextWatcher implements TextWatcher {
        private View view;

        private GenericTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.customer_booking_location_etBookingStrName:
                    // The other two booking watchers are detached for the update and reattached
                    // afterwards.
                    etBookingStrNo.removeTextChangedListener(strNoWatcher);
                    etBookingSuburb.removeTextChangedListener(suburbWatcher);
                    streetName = etBookingStrName.getText().toString();
                    if (cbSameAsBooking.isChecked()) {
                        etBillingStrName.setText(CustomerUtils.decodeRequestObjects(streetName));
                    }
                    etBookingStrNo.addTextChangedListener(strNoWatcher);
                    etBookingSuburb.addTextChangedListener(suburbWatcher);
                    break;

                case R.id.customer_booking_location_etBookingStrNo:
                    etBookingStrName.removeTextChangedListener(strNameWatcher);
                    etBookingSuburb.removeTextChangedListener(suburbWatcher);
                    streetNo = etBookingStrNo.getText().toString();
                    if (cbSameAsBooking.isChecked()) {
                        etBillingStrNo.setText(CustomerUtils.decodeRequestObjects(streetNo));
                    }
                    etBookingStrName.addTextChangedListener(strNameWatcher);
                    etBookingSuburb.addTextChangedListener(suburbWatcher);
                    break;

                case R.id.customer_fragment_location_etBookingSuburb:
                    etBookingStrNo.removeTextChangedListener(strNoWatcher);
                    etBookingStrName.removeTextChangedListener(strNameWatcher);
                    suburb = etBookingSuburb.getText().toString();
                    // Only the suburb gets the text-null cleanup here.
                    if (suburb.equalsIgnoreCase("null")) {
                        suburb = "";
                    }
                    if (cbSameAsBooking.isChecked()) {
                        etBillingSuburb.setText(CustomerUtils.decodeRequestObjects(suburb));
                    }
                    etBookingStrNo.addTextChangedListener(strNoWatcher);
                    etBookingStrName.addTextChangedListener(strNameWatcher);
                    break;
            }
        }
    }

    /**
     * Loads the state list for country_code on a new thread and installs it in the given spinner
     * on the UI thread, preselecting selectedState. address_id 2 or 3 chooses which slot's state
     * and city fields the selection listener updates. Nothing is installed when the reply is null
     * or has no states.
     */
    private void setStates(String selectedState, String country_code, final Spinner spr_state, final int address_id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The second argument, the search text, is empty, so all states of the country
                    // are requested.
                    CustomerStatesResponse components = RequestWrapper.getCountryStates(country_code, "");
                    if (components != null) {
                        if (components.getStates() != null && !components.getStates().isEmpty()) {
                            List<String> states = components.getStates();
                            // The array has one more slot than there are states, and that slot
                            // stays null. getCount below reports one less than the array length,
                            // so the list shows exactly the fetched states. For example, 5 states
                            // give an array of length 6 and a getCount of 5.
                            String[] statesNameArray = new String[states.size() + 1];
                            for (int j = 0; j < states.size(); j++) {
                                statesNameArray[j] = states.get(j);
                            }
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainApplication.sLastActivity, R.layout.spr_item,
                                                    R.id.tv_item, statesNameArray) {
                                                @Override
                                                public View getView(int position, View convertView,
                                                                    ViewGroup parent) {
                                                    View v = super.getView(position, convertView, parent);

                                                    if (position == getCount()) {
                                                        ((TextView) v.findViewById(R.id.tv_item)).setText("");
                                                        ((TextView) v.findViewById(R.id.tv_item)).setHint(getItem(getCount()));
                                                    } else {
                                                        // While rows are drawn, a row equal to selectedState
                                                        // also sets the spinner's selection.
                                                        if (statesNameArray[position].equals(selectedState)) {
                                                            spr_state.setSelection(position);
                                                        }
                                                    }

                                                    return v;
                                                }

                                                @Override
                                                public int getCount() {
                                                    return super.getCount() - 1;
                                                }
                                            };
                                            spr_state.setAdapter(adapter);
                                            // Preselects by case-insensitive match, falling back
                                            // to the first state.
                                            spr_state.setSelection(getIndex(spr_state, selectedState));
                                            spr_state.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                @Override
                                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                    // Picking a different state, compared ignoring case,
                                                    // clears that slot's city name, id and text because
                                                    // the old city belongs to the old state. Choosing
                                                    // the same state again keeps the city.
                                                    if (address_id == 2) {
                                                        if (!parent.getItemAtPosition(position).toString().equalsIgnoreCase(second_state)) {
                                                            second_city_name = "";
                                                            second_city_id = 0;
                                                            tv_booking_city2.setText("");
                                                        }
                                                        second_state = parent.getItemAtPosition(position).toString();
                                                    } else if (address_id == 3) {
                                                        if (!parent.getItemAtPosition(position).toString().equalsIgnoreCase(third_state)) {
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
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returns the first position whose text equals myString ignoring case, or 0 when nothing
     * matches, including when myString is null.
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
     * Resumes the MapView, initializes the maps library and then requests the map asynchronously,
     * which onMapReady receives. If initialization fails, the failure is logged and getMapAsync is
     * still attempted.
     */
    private void setMapView() {

        try {
            if (mMapView != null)
                mMapView.onResume();
            // Initialize the render for Google Map.
            MapsInitializer.initialize(MainApplication.sLastActivity.getApplicationContext());
        } catch (Exception ex) {
            //If map initialization fails
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        if (mMapView != null) {
            mMapView.getMapAsync(this);
        }

    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Clears any earlier markers and keeps the map as a static preview. Scroll and zoom
        // gestures are off, so the camera moves only through addMarker.
        googleMap.clear();
        mGoogleMap = googleMap;
        mGoogleMap.getUiSettings().setCompassEnabled(true);
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
        mGoogleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
        mGoogleMap.getUiSettings().setScrollGesturesEnabled(false);
        mGoogleMap.getUiSettings().setZoomGesturesEnabled(false);
        // A tap anywhere opens the address search at the current booking coordinates for the first
        // address; its result is handled by onActivityResult.
        mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                Intent i = new Intent(getActivity(), SearchAddressOnMapActivity.class);
                i.putExtra("latitude", CustomerUtils.newBooking.getBookingLatitude());
                i.putExtra("longitude", CustomerUtils.newBooking.getBookingLongitude());
                i.putExtra("isFromSearch", true);
                i.putExtra("place_type", "make_booking_location_page_first_address");
                startActivityForResult(i, REQUEST_PICK_ADDRESS_BY_MAP);
            }
        });

        // Places the booking marker as soon as the map is ready.
        addMarker(mGoogleMap, CustomerUtils.newBooking.getBookingLatitude(), CustomerUtils.newBooking.getBookingLongitude());
    }

    /**
     * Does nothing until the map is ready. It removes the markers recorded in map, adds one marker
     * tinted with the primary colour and titled with the address summary, records it, and animates
     * the camera to it at zoom 15.
     */
    private void addMarker(GoogleMap mMap, double lat, double lon) {
        if (mMap != null) {
            try {
                LatLng latLng = new LatLng(lat, lon);
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.title(setAddressBar());
                markerOptions.position(latLng);
                // The icon is a bitmap that Utils.getMarkerBitmapFromView builds from the app's
                // primary colour.
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(Utils.getMarkerBitmapFromView(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary))));
                try {
                    // Removal failures are only printed, so a new marker is still added.
                    if (map != null && !map.isEmpty()) {
                        for (Map.Entry<LatLng, Marker> stringMarkerEntry : map.entrySet()) {
                            Marker marker = map.get(stringMarkerEntry.getKey());
                            if (marker != null) {
                                marker.remove();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mMap.setOnMarkerClickListener(this);
                Marker m = mMap.addMarker(markerOptions);
                map.put(latLng, m);
                mMap.setInfoWindowAdapter(new WindowInfoMarkerAdapter());
                float zoom_level = 15.0f;
                CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(lat, lon)).zoom(zoom_level).build();
                CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
                mMap.animateCamera(cameraUpdate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Toggles the marker's info window. Showing it returns true, which consumes the click and
     * skips the map's default handling. Hiding it returns false, which lets the default handling
     * run.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker.isInfoWindowShown()) {
            marker.hideInfoWindow();
            return false;
        } else {
            marker.showInfoWindow();
            return true;
        }
    }
}
