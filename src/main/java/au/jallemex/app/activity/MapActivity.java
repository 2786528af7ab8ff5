/*
 * Shows one booking's location on a Google map and offers an arrive button when the device is near
 * it. onCreate reads the coordinates, address and booking id from the launching intent, loads the
 * Booking, requests the map asynchronously and checks the current GPS position against the job
 * site. onMapReady then configures the map and enables the my-location layer if fine location is
 * granted, otherwise requesting it. It also drops one marker whose title depends on the booking's
 * status. onRequestPermissionsResult completes that permission flow by turning the location layer
 * on once access is granted.
 */
package au.jallemex.app.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import au.jallemex.app.R;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.service.GPSTracker;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;

public class MapActivity extends BaseActivity implements
        OnMapReadyCallback, ActivityCompat.OnRequestPermissionsResultCallback {
    Toolbar myToolbar;
    double longitude;
    double laitude;
    GoogleMap googleMap;
    String address;
    int bookingID;
    Booking booking;
    FrameLayout crouton;
    Button btnArrive;
    double distance;


    /**
     * Copies of laitude, longitude and address taken in onCreate; the distance check and
     * onMapReady read these copies.
     */
    double lat;
    double lon;
    String Address;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        btnArrive = findViewById(R.id.btnArrive);
        myToolbar = findViewById(R.id.my_toolbar);
        crouton = findViewById(R.id.crouton);
        setSupportActionBar(myToolbar);

        // Missing extras fall back to 0 or null, so an absent position targets 0,0 and an absent
        // id looks up Booking.getByID(0). An exception is only printed, and the activity continues
        // with whatever fields were already set.
        if (getIntent() != null) {
            try {
                longitude = getIntent().getDoubleExtra("longitude", 0.0);
                laitude = getIntent().getDoubleExtra("laitude", 0.0);
                address = getIntent().getStringExtra("address");
                bookingID = getIntent().getIntExtra("bookingID", 0);

                lon = longitude;
                lat = laitude;
                Address = address;
                booking = Booking.getByID(bookingID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        iniMap();

            // The arrive button keeps its layout visibility unless a location is available and
            // getDistance returns under 100. NearestBookingActivity divides that same result by
            // 1000 to get kilometres, so this threshold is 100 metres. The distance is taken from
            // the device's fix when it arrives; read at once, the tracker holds only a fix stored
            // before, or none.
            GPSTracker gpsTracker = new GPSTracker(this);
            if(gpsTracker.canGetLocation()){
                SmartLocation.with(this).location().oneFix().start(new OnLocationUpdatedListener() {
                    @Override
                    public void onLocationUpdated(Location location) {
                        distance = BookingAttendancee.getDistance(location.getLatitude(), location.getLongitude(),lat,lon);
                        if(distance < 100){
                            btnArrive.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

        btnArrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping arrive only shows a long snackbar on the crouton container; no booking
                // data is changed here.
                Snackbar snackbar = Snackbar.make(crouton, "arrived", Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(ContextCompat.getColor(MapActivity.this ,R.color.color_transparent_black));
                snackbar.show();
            }
        });

        // The back container may be absent from the layout, hence the null check before wiring it
        // to finish().
        RelativeLayout llBackCmp = findViewById(R.id.llBackCmp);
        if (llBackCmp != null) {
            llBackCmp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }


    }

    /**
     * Finds the MapFragment declared in activity_map and registers this activity for onMapReady;
     * the marker and camera are set up only in that callback.
     */
    private void iniMap() {
        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.mapfragment);
        mapFragment.getMapAsync(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onDestroy() {
        SmartLocation.with(this).location().stop();
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;


        // Before Android M, location permission is granted at install time, so the layer is
        // enabled directly. From M on, it is enabled only if fine location is already held;
        // otherwise a request starts and onRequestPermissionsResult completes it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(MapActivity.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                googleMap.setMyLocationEnabled(true);
            } else {
                CheckAndRequestPermission.requestLocationPermission(this);
            }

        } else {
            googleMap.setMyLocationEnabled(true);
        }
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(true);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        googleMap.getUiSettings().setScrollGesturesEnabled(true);
        googleMap.getUiSettings().setTiltGesturesEnabled(true);
        googleMap.getUiSettings().setRotateGesturesEnabled(true);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        int padding = 120;

        // A bottom padding of 120 px shifts the map controls and the visual centre up by that
        // amount.
        googleMap.setPadding(0, 0, 0, padding);

        googleMap.getUiSettings().isCompassEnabled();
        googleMap.getUiSettings().isZoomControlsEnabled();


        LatLng jobTobeDone = new LatLng(lat, lon);

        // the full address is shown only for active bookings allowed by the edit time rule
        if(!booking.getStatus().equalsIgnoreCase(getResources().getString(R.string.booking_stauts_captial_letters_on_hold))
                && !booking.getStatus().equalsIgnoreCase(getResources().getString(R.string.booking_stauts_captial_letters_cancelled))
                && Utils.editTimeRule(booking)) {
            MarkerOptions mOptions = new MarkerOptions();
            mOptions.title(Address);
            mOptions.snippet(getResources().getString(R.string.app_name));
            mOptions.position(jobTobeDone);
            mOptions.icon(BitmapDescriptorFactory.defaultMarker());
            googleMap.addMarker(mOptions);
        }
        else{
            // Without the full address only the area is shown: suburb S, state T and postcode 1234
            // give the title "S T 1234".
            MarkerOptions mOptions = new MarkerOptions();
            mOptions.title(booking.getSuburb() + " " + booking.getState() + " " + booking.getPostcode());
            mOptions.snippet(getResources().getString(R.string.app_name));
            mOptions.position(jobTobeDone);
            mOptions.icon(BitmapDescriptorFactory.defaultMarker());
            googleMap.addMarker(mOptions);
        }

        // Zoom 14 frames the streets around the job, and a 1 ms duration makes the animation an
        // immediate jump.
        CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(jobTobeDone, 14);

        googleMap.animateCamera(zoom, 1, null);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only request code 3 is handled; other codes are ignored. On a denial with never ask
        // again selected, a dialog sends the user to the app settings, with its text read through
        // MainApplication.sLastActivity.
        if (requestCode == 3) {
            if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(MapActivity.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    googleMap.setMyLocationEnabled(true);
                }
            } else {
                if (CheckAndRequestPermission.isNeverAskSelected(permissions, MapActivity.this)) {
                    CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(MapActivity.this,
                            MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_location_access_click_on_setting));
                }
            }
        }
    }
}
