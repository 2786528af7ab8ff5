/*
 * Shows a Google map of either booking addresses and contractor positions fetched from the server,
 * or, for the "fieldworker" type, a start point plus booking markers parsed from a JSON string
 * passed in the intent. onCreate reads the intent extras and asks the map fragment for the map;
 * onMapReady resets the per-position data maps, sets up the map and then draws, either straight
 * from the passed response or after a background request. Three maps keyed by LatLng are shared:
 * one reuses markers by position and two hold the data behind each marker for the click handler.
 * On the fieldworker path a marker click opens a bottom sheet whose action returns a link to the
 * caller and finishes; otherwise a click toggles the info window.
 */
package au.jallemex.office.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.fragment.WorkaroundMapFragment;
import au.jallemex.office.adapter.WindowInfoBookingMarkerAdapter;
import au.jallemex.office.dialog.FieldworkerBottomSheetDialog;
import au.jallemex.office.response.AdminMapResponse;
import au.jallemex.office.response.BookingAddresses;
import au.jallemex.office.response.Contractors;
import au.jallemex.office.response.MapBookings;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.FormBody;

public class OfficeMapActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    private GoogleMap mGoogleMap;
    /**
     * Intent extras kept as strings; lat and lon are parsed with Double.parseDouble when drawing,
     * and response holds the JSON only used by the fieldworker type.
     */
    String lat, lon, response, type, item_id;
    /**
     * Zoom level applied by every camera update in this class.
     */
    float zoom_level = 10;
    /**
     * Data behind each non-fieldworker marker, found by exact LatLng equality, so a clicked marker
     * matches only if its position equals the stored key exactly.
     */
    private HashMap<LatLng, Contractors> mMarkerDataHashMap;
    /**
     * Data behind each fieldworker marker, including the start point entry whose isBooking flag is
     * false.
     */
    private HashMap<LatLng, MapBookings> mMapBookingMarkerDataHashMap;
    WindowInfoBookingMarkerAdapter windowInfoBookingMarkerAdapter;
    /**
     * Built in onResume from the primary colour; drawOnMap applies it to the start marker and the
     * booking address markers.
     */
    private BitmapDescriptor markIconGray;
    WorkaroundMapFragment mapFrag;
    /**
     * Marker cache by position: a second item at exactly the same coordinates gets no new marker
     * and reuses the first one.
     */
    private Map<LatLng, Marker> map = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_office_map);
        // The shared sLastActivity reference is read later for the fragment manager, for colours
        // and by the error dialog.
        MainApplication.sLastActivity = this;
        ViewGroup ll_back = findViewById(R.id.ll_back);

        Utils.setHardwareAcceleratedON(getWindow());
        windowInfoBookingMarkerAdapter = new WindowInfoBookingMarkerAdapter(this);
        ll_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The map is only requested inside this branch, so without an intent nothing is drawn.
        if (getIntent() != null) {
            type = getIntent().getStringExtra("type");
            item_id = getIntent().getStringExtra("item_id");
            lat = getIntent().getStringExtra("lat");
            lon = getIntent().getStringExtra("lon");
            response = getIntent().getStringExtra("response");

            // Called after the extras are read because onMapReady and drawOnMap depend on type,
            // lat, lon and response.
            iniMap();
        }


    }


    private void iniMap() {
        mapFrag = (WorkaroundMapFragment) getFragmentManager()
                .findFragmentById(R.id.map_fragment_office);

        // The map arrives later through onMapReady on this activity.
        mapFrag.getMapAsync(this);
        // The touch listener is left empty, so touches on the fragment trigger nothing here.
        mapFrag.setListener(new WorkaroundMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
            }
        });
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        try {
            // Fieldworker path: finds the data for the tapped position and opens the sheet only
            // when isBooking is true, so tapping the start point does nothing; returning true also
            // stops the map's default click handling.
            if (type != null && type.equalsIgnoreCase("fieldworker")) {
                try {
                    Set<Map.Entry<LatLng, MapBookings>> entries = mMapBookingMarkerDataHashMap.entrySet();

                    for (Map.Entry<LatLng, MapBookings> entry : entries) {
                        LatLng latLng = entry.getKey();
                        if (latLng.equals(marker.getPosition())) {
                            MapBookings contractor = entry.getValue();
                            if (contractor.isBooking()) {
                                // The sheet's callback hands the chosen link back as a "link"
                                // extra with result code 1 and closes this screen.
                                FieldworkerBottomSheetDialog.newInstance(contractor, this, new onFieldworkerActionClicked() {
                                    @Override
                                    public void onItemClicked(String link) {

                                        Intent intent = new Intent();
                                        intent.putExtra("link", link);
                                        setResult(1, intent);
                                        finish();
                                    }
                                }).show(MainApplication.sLastActivity.getSupportFragmentManager(), "fieldworker_action");
                            }
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                // Reached even when no entry matches or the lookup throws, so fieldworker clicks
                // are always consumed.
                return true;
            } else {
                // A tap on a marker whose info window is already open hides it instead of looking
                // up its data again.
                if (marker.isInfoWindowShown()) {

                    marker.hideInfoWindow();
                    return true;
                }

                // A click before onMapReady has created this map throws here and lands in the
                // outer catch.
                Set<Map.Entry<LatLng, Contractors>> entries = mMarkerDataHashMap.entrySet();

                for (Map.Entry<LatLng, Contractors> entry : entries) {
                    LatLng latLng = entry.getKey();
                    if (latLng.equals(marker.getPosition())) {
                        Contractors contractor = entry.getValue();

                        // The matched entry is stored as the marker's tag just before the info
                        // window is requested.
                        marker.setTag(contractor);
                        break;
                    }
                }
                marker.showInfoWindow();
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return false;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {

            // Clears earlier markers and starts both data maps afresh, so onMarkerClick must not
            // run before this point.
            googleMap.clear();
            mMarkerDataHashMap = new HashMap<>();
            mMapBookingMarkerDataHashMap = new HashMap<>();

            mGoogleMap = googleMap;
            mGoogleMap.getUiSettings().setCompassEnabled(true);
            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
            mGoogleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
            mGoogleMap.getUiSettings().setMapToolbarEnabled(true);
            mGoogleMap.getUiSettings().setZoomGesturesEnabled(true);

            try {
                // Missing or empty coordinates skip the initial centring; a non-numeric value
                // throws NumberFormatException, which is caught below and also skips the two setup
                // calls after it.
                if (lat != null && !lat.equalsIgnoreCase("")) {
                    if (lon != null && !lon.equalsIgnoreCase("")) {
                        double mMarkLat = Double.parseDouble(lat);
                        double mMarkLon = Double.parseDouble(lon);

                        CameraUpdate center =
                                CameraUpdateFactory.newLatLng(new LatLng(mMarkLat,
                                        mMarkLon));
                        CameraUpdate zoom = CameraUpdateFactory.zoomTo(zoom_level);

                        // Centres instantly, then animates the zoom to zoom_level.
                        mGoogleMap.moveCamera(center);
                        mGoogleMap.animateCamera(zoom);
                    }
                }


                mGoogleMap.setInfoWindowAdapter(windowInfoBookingMarkerAdapter);
                mGoogleMap.setOnMarkerClickListener(this);
            } catch (
                    Exception e) {
                e.printStackTrace();
            }


            // Repeated outside the inner try so the info window adapter and click listener are set
            // even when coordinate parsing failed.
            mGoogleMap.setInfoWindowAdapter(windowInfoBookingMarkerAdapter);
            mGoogleMap.setOnMarkerClickListener(this);
            // The fieldworker type draws from the JSON in the intent with no network call; a parse
            // failure leaves the map empty.
            if (type != null && type.equalsIgnoreCase("fieldworker")) {
                try {
                    AdminMapResponse adminMapResponse = MainApplication.gson.fromJson(response, AdminMapResponse.class);
                    drawOnMap(adminMapResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else

                getDataAndDrawOnMap();


        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    @Override
    protected void onResume() {
        super.onResume();

        // The marker bitmap is rebuilt on every resume in the primary colour.
        markIconGray = BitmapDescriptorFactory.fromBitmap(Utils.getMarkerBitmapFromView(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary)));
    }

    private void getDataAndDrawOnMap() {
        // The request blocks, so it runs on a new thread and only the drawing is posted back.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    FormBody.Builder formBuilder = new FormBody.Builder();
                    formBuilder.add("type", type);
                    formBuilder.add("item_id", item_id);


                    final AdminMapResponse adminMapResponse = RequestWrapper.getAdminMapInfo(formBuilder);
                    // A null response or a response without a type draws nothing and shows no
                    // message.
                    if (adminMapResponse != null && adminMapResponse.getType() != null) {
                        switch (adminMapResponse.getType()) {
                            case success: {
                                // Markers and camera must be changed on the UI thread, hence the
                                // hand-off.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        drawOnMap(adminMapResponse);
                                    }
                                });
                                break;
                            }
                            case error: {
                                // On an error type the server's message is shown and no markers
                                // are added.
                                MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), adminMapResponse.getMsg());
                                break;
                            }
                            default:
                                break;
                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }).start();
    }

    private void drawOnMap(AdminMapResponse adminMapResponse) {


        try {

            if (type != null && type.equalsIgnoreCase("fieldworker")) {
                // Here lat and lon must parse; if not, the exception is caught at the end of this
                // method and no markers at all are drawn.
                double markLat = Double.parseDouble(lat);
                double markLon = Double.parseDouble(lon);
                LatLng startLatLng = new LatLng(markLat, markLon);
                MarkerOptions options = new MarkerOptions();
                options.position(startLatLng);
                options.icon(markIconGray);
                Marker loadedMarker = map.get(startLatLng);
                if (loadedMarker == null) {
                    loadedMarker = mGoogleMap.addMarker(options);
                    map.put(startLatLng, loadedMarker);
                }
                try {
                    CameraUpdate center =
                            CameraUpdateFactory.newLatLng(startLatLng);
                    CameraUpdate zoom = CameraUpdateFactory.zoomTo(zoom_level);

                    mGoogleMap.moveCamera(center);
                    mGoogleMap.animateCamera(zoom);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Placeholder entry for the start point; its false isBooking flag makes
                // onMarkerClick ignore taps on it.
                MapBookings mapBookings = new MapBookings();
                mapBookings.setBooking(false);


                // Keeps the first data stored for a position, so a booking exactly at the start
                // point stays mapped to the placeholder.
                if (!mMapBookingMarkerDataHashMap.containsKey(startLatLng)) {
                    mMapBookingMarkerDataHashMap.put(startLatLng, mapBookings);
                }

                // Booking markers use the map's default icon, unlike the coloured start marker.
                if (adminMapResponse.getBookings() != null && !adminMapResponse.getBookings().isEmpty()) {
                    for (MapBookings jobs : adminMapResponse.getBookings()) {
                        double job_lat = jobs.getBooking_lat();
                        double job_lon = jobs.getBooking_lon();
                        LatLng latLng = new LatLng(job_lat, job_lon);

                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(latLng);

                        Marker loadedMarker1 = map.get(latLng);
                        if (loadedMarker1 == null) {
                            loadedMarker1 = mGoogleMap.addMarker(markerOptions);
                            map.put(latLng, loadedMarker1);
                        }
                        if (!mMapBookingMarkerDataHashMap.containsKey(latLng)) {
                            mMapBookingMarkerDataHashMap.put(latLng, jobs);
                        }
                    }
                }
            } else {
                // Only the first booking address moves the camera; for addresses A, B, C the view
                // centres on A.
                boolean is_first = true;
                if (adminMapResponse.getBooking_addresses() != null && !adminMapResponse.getBooking_addresses().isEmpty()) {
                    for (BookingAddresses bookingAddresses : adminMapResponse.getBooking_addresses()) {
                        double job_lat = bookingAddresses.getLat();
                        double job_lon = bookingAddresses.getLon();
                        LatLng latLng = new LatLng(job_lat, job_lon);
                        String contractor_name = bookingAddresses.getBooking_line_address();
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(latLng);
                        markerOptions.icon(markIconGray);
                        Marker loadedMarker1 = map.get(latLng);
                        if (loadedMarker1 == null) {
                            loadedMarker1 = mGoogleMap.addMarker(markerOptions);

                            map.put(latLng, loadedMarker1);
                        }
                        if (is_first) {
                            is_first = false;
                            try {
                                CameraUpdate center =
                                        CameraUpdateFactory.newLatLng(latLng);
                                CameraUpdate zoom = CameraUpdateFactory.zoomTo(zoom_level);

                                mGoogleMap.moveCamera(center);
                                mGoogleMap.animateCamera(zoom);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Each address is stored as a Contractors entry with the contractor flag
                        // false and the address line as its name.
                        Contractors mContractors = new Contractors();
                        mContractors.setContractor_name(contractor_name);
                        mContractors.setContractor(false);

                        if (!mMarkerDataHashMap.containsKey(latLng)) {
                            mMarkerDataHashMap.put(latLng, mContractors);
                        }
                    }
                }


                // Contractors are added after addresses: one at exactly an address's coordinates
                // gets no new marker, and its data is not stored because containsKey already holds
                // the address.
                if (adminMapResponse.getContractors() != null && !adminMapResponse.getContractors().isEmpty()) {
                    for (Contractors contractors : adminMapResponse.getContractors()) {
                        double job_lat = contractors.getContractor_lat();
                        double job_lon = contractors.getContractor_lon();
                        LatLng latLng = new LatLng(job_lat, job_lon);

                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(latLng);

                        Marker loadedMarker2 = map.get(latLng);
                        if (loadedMarker2 == null) {
                            loadedMarker2 = mGoogleMap.addMarker(markerOptions);
                            map.put(latLng, loadedMarker2);
                        }
                        if (!mMarkerDataHashMap.containsKey(latLng)) {
                            mMarkerDataHashMap.put(latLng, contractors);
                        }
                    }
                }

            }


        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Callback through which the fieldworker bottom sheet passes the chosen link back to this
     * activity.
     */
    public interface onFieldworkerActionClicked {
        void onItemClicked(String link);
    }

}
