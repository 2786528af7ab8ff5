/*
 * Supplies a device location, trying the SmartLocation library first and falling back to the
 * Android LocationManager network provider. The constructor starts the lookup at once, so the
 * cached `location`, `latitude` and `longitude` fields fill in later, when a fix arrives. The
 * getters read that cache and, while it is still empty, fall back to SmartLocation's last known
 * location. enablingGPS is a separate path: it connects a GoogleApiClient, checks the location
 * settings against a high-accuracy request and, if they are not met, shows the system dialog on
 * MainApplication.sLastActivity.
 */
package au.jallemex.app.service;

import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.app.MainApplication;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;

public class GPSTracker implements LocationListener {

    /**
     * Request code given to startResolutionForResult; the activity's onActivityResult must compare
     * against this value to recognise the settings dialog's result.
     */
    public static final int REQUEST_LOCATION = 199;
    private final Context mContext;
    // flag for location availability
    private boolean canGetLocation = false;

    /**
     * Cached fix, written by the one-fix callback, by the network fallback, and by the lazy
     * fallbacks in getLatitude and getLongitude.
     */
    private Location location; // location
    /**
     * Both coordinates stay at 0.0 until some fix is stored, so callers get 0.0, 0.0 when no
     * location is known.
     */
    private double latitude; // latitude
    private double longitude; // longitude

    /**
     * Assigned only on the network fallback path; otherwise it stays null.
     */
    private LocationManager locationManager;
    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 300L;
    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 5 * 1000L;

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Holds the pending settings check so its success and failure listeners can be attached after
     * the call returns.
     */
    private Task<LocationSettingsResponse> result;

    /**
     * The lookup is asynchronous, so a getLocation call made straight after construction may still
     * see an empty cache.
     */
    public GPSTracker(Context context) {
        this.mContext = context;
        updateLocationFromSmartLocation();
    }

    /**
     * Unlike getLatitude, this does not store the SmartLocation fallback in the cache, and it
     * returns null when neither source has a fix.
     */
    public Location getLocation() {
        if (location != null) {
            return location;
        }
        return SmartLocation.with(mContext).location().getLastLocation();

    }

    /**
     * Uses SmartLocation only when location services are on and some provider is available; either
     * failed check sends control to the network fallback. canGetLocation is set true only on the
     * SmartLocation path, so after the fallback it stays false.
     */
    private void updateLocationFromSmartLocation() {
        if (SmartLocation.with(mContext).location().state().locationServicesEnabled()) {
            if (SmartLocation.with(mContext).location().state().isAnyProviderAvailable()) {
                canGetLocation = true;
                // oneFix delivers a single update, after which the listener is not called again;
                // the three cache fields are overwritten together when it arrives.
                SmartLocation.with(mContext).location().get().oneFix().start(new OnLocationUpdatedListener() {
                    @Override
                    public void onLocationUpdated(Location loc) {
                        location = loc;
                        latitude = loc.getLatitude();
                        longitude = loc.getLongitude();
                    }
                });
            } else {
                updateLocationFromNetwork();
            }
        } else {
            updateLocationFromNetwork();
        }
    }

    /**
     * Works only when the network provider is enabled and location permission is held; otherwise
     * it returns without touching any field.
     */
    private void updateLocationFromNetwork() {
        // getting the location manager
        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        // getting network status
        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            if (CheckAndRequestPermission.hasLocationPermission()) {
                // First get location from Network Provider
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                // The last known network fix is taken at once because the updates just registered
                // go to onLocationChanged; it is null when the provider has nothing cached,
                // leaving the coordinates unchanged.
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                }
            }
        }
    }

    /**
     * Function to get latitude
     */
    public double getLatitude() {
        // When the cache is empty, SmartLocation's last location is stored into it, so later calls
        // to either getter reuse that fix; if both are null, the previous value, 0.0 at first, is
        // returned.
        if (location != null) {
            latitude = location.getLatitude();
        } else {
            location = SmartLocation.with(mContext).location().getLastLocation();
            if (location != null)
                latitude = location.getLatitude();
        }
        return latitude;
    }

    /**
     * Function to get longitude
     */
    public double getLongitude() {
        if (location != null) {
            longitude = location.getLongitude();
        } else {
            location = SmartLocation.with(mContext).location().getLastLocation();
            if (location != null)
                longitude = location.getLongitude();
        }
        return longitude;
    }


    /**
     * Function to check GPS/wifi enabled
     *
     * @return boolean
     */
    public boolean canGetLocation() {
        // True means a SmartLocation fix was requested, not that one has already arrived.
        return this.canGetLocation;
    }


    /**
     * Does nothing, so the periodic network updates never change the cached fix.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle bundle) {

    }

    /**
     * Builds and connects a client; all of the settings work happens in onConnected, once the
     * connection completes.
     */
    public void enablingGPS() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        // The request, high accuracy every 30 s with 5 s as the fastest rate, is
                        // used here only to describe what the settings check must allow.
                        mLocationRequest = LocationRequest.create();
                        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        mLocationRequest.setInterval(30 * 1000);
                        mLocationRequest.setFastestInterval(5 * 1000);
                        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                                .addLocationRequest(mLocationRequest);

                        // always show the settings dialog
                        builder.setAlwaysShow(true);

                        // Check whether location settings are satisfied
                        SettingsClient settingsClient = LocationServices.getSettingsClient(mContext);
                        // Runs asynchronously; one of the two listeners below receives the
                        // outcome.
                        result = settingsClient.checkLocationSettings(builder.build());

                        // Listeners tied to an activity are removed when that activity stops. A
                        // satisfied check needs no action.
                        result.addOnSuccessListener(MainApplication.sLastActivity, new OnSuccessListener<LocationSettingsResponse>() {
                            @Override
                            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {

                            }
                        });

                        result.addOnFailureListener(MainApplication.sLastActivity, new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // Location settings are not satisfied, but this can be fixed
                                // by showing the user a dialog.
                                if (e instanceof ResolvableApiException) {
                                    try {
                                        // Show the dialog by calling startResolutionForResult(),
                                        // and check the result in onActivityResult().
                                        ResolvableApiException resolvable = (ResolvableApiException) e;
                                        // Opens the system dialog that asks the user to turn
                                        // location on; the answer goes to that activity's
                                        // onActivityResult with REQUEST_LOCATION.
                                        resolvable.startResolutionForResult(
                                                MainApplication.sLastActivity,
                                                REQUEST_LOCATION);
                                    } catch (IntentSender.SendIntentException sendEx) {
                                        // Ignore the error.
                                    }
                                }
                            }
                        });
                        mGoogleApiClient.disconnect();
                    }

                    @Override
                    public void onConnectionSuspended(int i) {

                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {

                    }
                }).build();
        // Connection is asynchronous; a failed or suspended connection reaches empty callbacks, so
        // the settings check is then never run.
        mGoogleApiClient.connect();
    }

}
