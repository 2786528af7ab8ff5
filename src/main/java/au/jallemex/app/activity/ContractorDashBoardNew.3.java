/*
 * Shows the contractor's dashboard bookings as markers on a Google map and keeps marker colours,
 * camera and toolbar in step with the selected booking. onMapReady sets up the map, then
 * fromDashboard builds one marker per distinct address coordinate on a background thread, posting
 * every map change to the UI thread and recording each marker in mapMarkers under its exact
 * LatLng. The selection methods (showMarkers, selectedMarker, getJobLocationWithBounds) find
 * markers again by rebuilding the same LatLng from address coordinates, give the chosen booking
 * its own icon and the others a gray one, and move the camera. Camera and touch listeners turn
 * pull-to-refresh off while the map is moving, and refreshSchedule stores a new or edited visit
 * together with its dashboard entry.
 */
package au.jallemex.app.activity;

import android.content.res.Resources;
import android.location.Location;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.WindowInfoMarkerAdapter;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.fragment.WorkAroundMapView;
import au.jallemex.app.interfaces.AddNextScheduleVisitCallBack;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContractorDashBoardNew extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener,
        AddNextScheduleVisitCallBack {
    WorkAroundMapView mMapView;
    private GoogleMap googleMap;
    ViewGroup ll_close_map_view;

    /**
     * Gray icon for bookings that are not selected; notSelectedMarker builds it the first time it
     * is needed and then reuses it.
     */
    private BitmapDescriptor markIconGray;

    /**
     * Source list for every marker loop; fromDashboard reads it on a background thread while the
     * marker handlers read it on the UI thread.
     */
    private List<BookingDashboard> bookingDashboardsList = new ArrayList<>();
    SwipeRefreshLayout mPullRefreshScrollView;

    /**
     * Markers keyed by exact coordinates, so two addresses with the same latitude and longitude
     * share one marker; only the UI-thread runnables write to it, except for the clear at the
     * start of fromDashboard.
     */
    private Map<LatLng, Marker> mapMarkers = new HashMap<>();
    /**
     * Index into bookingDashboardsList of the booking selected after markers are built; at -1,
     * get(-1) in fromDashboard throws and its inner catch skips the selection step.
     */
    private int lastPagerIndex = -1;

    /**
     * Stops the pull-to-refresh spinner; the work is posted to MainApplication.sLastActivity's UI
     * thread, so nothing runs when that static is null.
     */
    public void dismissPullToRefresh() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mPullRefreshScrollView != null) {
                            mPullRefreshScrollView.setRefreshing(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * Marker whose info window this class last opened, kept so that a second tap on the same
     * marker closes it.
     */
    Marker lastOpenned = null;

    @Override
    public boolean onMarkerClick(final Marker marker) {
        // Finds the booking that owns the tapped marker by comparing exact doubles against every
        // address; each match passes the dashboard index to the int overload of onMarkerClick, and
        // break leaves only the address loop, so later bookings at the same spot are also handled.
        for (int i = 0; i < bookingDashboardsList.size(); i++) {
            if (bookingDashboardsList.get(i).getBooking() != null
                    && bookingDashboardsList.get(i).getBooking().getAddresses() != null
                    && !bookingDashboardsList.get(i).getBooking().getAddresses().isEmpty()) {
                List<BookingAddress> list = new ArrayList<>(bookingDashboardsList.get(i).getBooking().getAddresses());
                for (int j = 0; j < list.size(); j++) {
                    LatLng latLng = marker.getPosition();
                    if (list.get(j).getLat() == latLng.latitude
                            && list.get(j).getLon() == latLng.longitude) {
                        onMarkerClick(i);
                        break;
                    }
                }
            }
        }
        // Check if there is an open info window
        if (lastOpenned != null) {
            // Close the info window
            lastOpenned.hideInfoWindow();

            // Is the marker the same marker that was already open
            if (lastOpenned.equals(marker)) {
                // Nullify the lastOpenned object
                lastOpenned = null;
                // Return so that the info window isn't openned again
                return false;
            }
        }

        // Open the info window for the marker
        marker.showInfoWindow();
        // Re-assign the last openned such that we can close it later
        lastOpenned = marker;

        // Returns false on every path, so the map's default marker-click handling still runs after
        // this code.
        return false;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Clears any overlays from an earlier session before the map is stored and markers are
        // rebuilt.
        googleMap.clear();
        this.googleMap = googleMap;
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(true);
        // Pinch zoom starts off; showMarkers and fromDashboard turn it on only when
        // Utils.addressRules accepts the selected booking.
        googleMap.getUiSettings().setZoomGesturesEnabled(false);

        if (mMapView != null) {
            mMapView.setOnMovedListener(new View.OnTouchListener() {
                // this block will be called every time when user touches the map.
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // A touch on the map turns off pull-to-refresh so that dragging the map is not
                    // taken as a refresh gesture; returning false lets the map still handle the
                    // touch.
                    enableDisableSwipeRefresh(false);

                    return false;
                }
            });
        }
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng arg0) {
                // Toggles the toolbar, using ll_close_map_view's visibility to tell which state it
                // is in now.
                if (ll_close_map_view.getVisibility() == View.VISIBLE)
                    showToolBar();
                else
                    hideToolBar();

            }
        });


        // A missing or unparsable style resource is only logged, and the map keeps its default
        // look.
        try {
            boolean success = googleMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(
                            this, R.raw.style_standard_map));

            if (!success) {
                Log.e("", "Style parsing failed.");
            }
        } catch (Resources.NotFoundException e) {
            Log.e("", "Can't find style. Error: ", e);
        }


        // Runs last so that googleMap is already assigned when the background marker thread and
        // its posted runnables use it.
        fromDashboard(googleMap);

    }


    /**
     * Builds bounds from every address of the booking, recolours each matching marker with the
     * booking's icon, and fits the camera to them. Bounds are rebuilt after each include, so after
     * the loop they cover all addresses.
     */
    private void getJobLocationWithBounds(BookingDashboard bookingDashboard) {
        try {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            LatLngBounds bounds = null;

            if (bookingDashboard != null) {
                Booking mBooking = bookingDashboard.getBooking();
                if (mBooking != null && mBooking.getAddresses() != null && !mBooking.getAddresses().isEmpty()) {
                    List<BookingAddress> list = new ArrayList<>(mBooking.getAddresses());
                    for (int j = 0; j < list.size(); j++) {
                        LatLng adelaide = new LatLng(list.get(j).getLat(), list.get(j).getLon());
                        builder.include(adelaide);
                        bounds = builder.build();

                        Marker marker = mapMarkers.get(adelaide);
                        if (marker != null) {
                            marker.setIcon(bookingDashboard.getMarkIcon());
                        }

                    }
                    if (bounds != null) {
                        try {
                            // Example: a booking with one address gives bounds whose corners
                            // coincide, a distance of 0 m, which is under 200, so the camera
                            // centres at zoom 9 rather than fitting bounds with 100 dp padding.
                            if (areBoundsTooSmall(bounds, 200))
                                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 9.0f));
                            else
                                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, Utils.dp2pxInt(100)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The toolbar is hidden only when at least one address produced bounds.
                        hideToolBar();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Recolours all markers for a newly chosen dashboard and sets pinch zoom from that booking's
     * address rules.
     */
    private void showMarkers(BookingDashboard dashboardPassed) {
        try {
            if (bookingDashboardsList != null && !bookingDashboardsList.isEmpty()) {
                for (int i = 0; i < bookingDashboardsList.size(); i++) {
                    BookingDashboard dashboard = bookingDashboardsList.get(i);
                    // A dashboard goes gray only when both its id and its booking id differ;
                    // example: passed id 5, booking 10 and listed id 6, booking 10 share the
                    // booking id, so the else branch recolours the passed dashboard.
                    if (dashboard.get_id() != dashboardPassed.get_id() &&
                            dashboard.getBooking_id() != dashboardPassed.getBooking_id()) {
                        notSelectedMarker(dashboard);
                    } else {
                        selectedMarker(dashboardPassed);
                    }
                }
            }
            if (dashboardPassed.getBooking() != null &&
                    Utils.addressRules(dashboardPassed.getBooking()))
                googleMap.getUiSettings().setZoomGesturesEnabled(true);
            else
                googleMap.getUiSettings().setZoomGesturesEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts one runnable per address that sets that address's marker to the gray icon; addresses
     * with no marker in mapMarkers are skipped.
     */
    private void notSelectedMarker(BookingDashboard dashboard) {
        try {
            Booking mBooking = dashboard.getBooking();
            if (mBooking != null && mBooking.getAddresses() != null && !mBooking.getAddresses().isEmpty()) {
                List<BookingAddress> list = new ArrayList<>(mBooking.getAddresses());
                for (int j = 0; j < list.size(); j++) {
                    final LatLng bookingLocation = new LatLng(list.get(j).getLat(), list.get(j).getLon());
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Marker marker = mapMarkers.get(bookingLocation);
                                    // Built lazily inside the UI runnable so the bitmap is made
                                    // once and reused for every later gray marker.
                                    if (markIconGray == null) {
                                        markIconGray = BitmapDescriptorFactory.fromBitmap(Utils.getMarkerBitmapFromView(
                                                ContextCompat.getColor(MainApplication.getContext(),
                                                        (R.color.color_gray_666))));

                                    }
                                    if (marker != null)
                                        marker.setIcon(markIconGray);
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

    /**
     * Colours every marker of the booking with its own icon on the UI thread, then centres the
     * camera on the first address at zoom 9. It may be called from the fromDashboard background
     * thread because it posts its map work itself.
     */
    private void selectedMarker(BookingDashboard bookingDashboard) {
        if (bookingDashboard != null) {
            try {
                Booking mBooking = bookingDashboard.getBooking();
                if (mBooking != null && mBooking.getAddresses() != null && !mBooking.getAddresses().isEmpty()) {
                    List<BookingAddress> list = new ArrayList<>(mBooking.getAddresses());
                    for (int j = 0; j < list.size(); j++) {
                        final LatLng bookingLocation = new LatLng(list.get(j).getLat(), list.get(j).getLon());
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Marker marker = mapMarkers.get(bookingLocation);
                                        if (marker != null)
                                            marker.setIcon(bookingDashboard.getMarkIcon());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                    // list.get(0) always exists here because the enclosing check rejected empty
                    // address lists.
                    setAnimateMapCamera(new LatLng(list.get(0).getLat(), list.get(0).getLon()), 9);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Measures the diagonal from the southwest to the northeast corner in metres with
     * Location.distanceBetween and compares it with the threshold.
     */
    private boolean areBoundsTooSmall(LatLngBounds bounds, int minDistanceInMeter) {
        float[] result = new float[1];
        Location.distanceBetween(bounds.southwest.latitude, bounds.southwest.longitude,
                bounds.northeast.latitude, bounds.northeast.longitude, result);
        return result[0] < minDistanceInMeter;
    }

    /**
     * Registers camera listeners and rebuilds all markers. Marker creation runs on a new thread
     * that only builds MarkerOptions, while each addMarker and map update is posted to the UI
     * thread.
     */
    private void fromDashboard(GoogleMap googleMap) {
        googleMap.getUiSettings().setScrollGesturesEnabled(true);

        googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {

            @Override
            public void onCameraMove() {
                // Any camera movement, including animations started by this class, turns off
                // pull-to-refresh until the camera settles.
                enableDisableSwipeRefresh(false);
            }
        });

        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {

            @Override
            public void onCameraIdle() {
                // Idle and cancelled moves both turn pull-to-refresh back on, so it does not stay
                // off after an interrupted animation.
                enableDisableSwipeRefresh(true);
            }
        });

        googleMap.setOnCameraMoveCanceledListener(new GoogleMap.OnCameraMoveCanceledListener() {

            @Override
            public void onCameraMoveCanceled() {
                enableDisableSwipeRefresh(true);
            }
        });

        // Cleared before the thread starts, so markers created later by the posted runnables go
        // into an empty map.
        mapMarkers.clear();


        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (final BookingDashboard bookingDashboardData : bookingDashboardsList) {
                        final Booking booking = bookingDashboardData.getBooking();

                        // Virtual bookings get no markers; each one instead moves the camera to
                        // the logged-in user's coordinates at zoom 6.
                        if (booking.getBusiness_type() == Booking.BusinessType.virtual) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (MainApplication.getLoginUser() != null)
                                        setAnimateMapCamera(
                                                new LatLng(MainApplication.getLoginUser().getLat(),
                                                        MainApplication.getLoginUser().getLon()), 6);

                                }
                            });

                            continue;
                        } else if (MainApplication.sLastActivity != null) {
                            // Sets this activity as the marker click listener; it runs once for
                            // each non-virtual booking, and only while sLastActivity is a
                            // ContractorDashBoardNew.
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (MainApplication.sLastActivity instanceof ContractorDashBoardNew)
                                            googleMap
                                                    .setOnMarkerClickListener(
                                                            (ContractorDashBoardNew) MainApplication.sLastActivity);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }


                        if (booking != null && booking.getAddresses() != null && !booking.getAddresses().isEmpty()) {
                            List<BookingAddress> list = new ArrayList<>(booking.getAddresses());
                            for (int j = 0; j < list.size(); j++) {
                                final LatLng bookingLocation = new LatLng(list.get(j).getLat(), list.get(j).getLon());
                                final MarkerOptions bookingMark = new MarkerOptions();
                                // Each marker carries a title from setAddress and the app name as
                                // its snippet, which the info window adapter can show.
                                bookingMark.title(setAddress(list.get(j), booking));
                                bookingMark.snippet(getString(R.string.app_name));
                                bookingMark.position(bookingLocation);

                                // Uses whatever gray icon is cached when the options are built;
                                // selection later replaces the icon of the chosen booking.
                                bookingMark.icon(markIconGray);

                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Marker marker = mapMarkers.get(bookingLocation);
                                                // Adds a marker only if none exists yet for these
                                                // exact coordinates, so repeated addresses do not
                                                // stack markers.
                                                if (marker == null) {
                                                    marker = googleMap.addMarker(bookingMark);
                                                    mapMarkers.put(bookingLocation, marker);
                                                }
                                                // Sets the adapter again for every address; each
                                                // call replaces the one before.
                                                googleMap.setInfoWindowAdapter(new WindowInfoMarkerAdapter());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }


                                        }
                                    });
                                }

                            }
                        }
                    }


                    try {
                        // After the markers are queued, selects the remembered dashboard. Its
                        // runnables are posted after the marker runnables, so the markers exist by
                        // the time they are recoloured.
                        final BookingDashboard bookingDashboard = bookingDashboardsList.get(lastPagerIndex);
                        if (bookingDashboard.getBooking().getBusiness_type() != Booking.BusinessType.virtual) {
                            selectedMarker(bookingDashboard);
                            if (MainApplication.sLastActivity != null)
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        try {
                                            if (bookingDashboard.getBooking() != null &&
                                                    Utils.addressRules(bookingDashboard.getBooking()))
                                                googleMap.getUiSettings().setZoomGesturesEnabled(true);
                                            else
                                                googleMap.getUiSettings().setZoomGesturesEnabled(false);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();


    }


    /**
     * Animates to a point at a fixed zoom; the 1 ms duration makes the move almost instant.
     * Example: zoom 9 is what selectedMarker uses, and zoom 6 is used for virtual bookings.
     */
    public void setAnimateMapCamera(final LatLng bookingLocation, final int zoom) {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                bookingLocation, zoom), 1, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

    }

    /**
     * Recentres on the point while keeping the current zoom level.
     */
    public void setAnimateMapCamera(final LatLng bookingLocation) {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        CameraUpdate center =
                                CameraUpdateFactory.newLatLng(bookingLocation);
                        googleMap.animateCamera(center);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

    }


    /**
     * Saves a scheduled visit. When isUpdate is true, the matching dashboard row is edited;
     * otherwise a new dashboard row is created, and both paths end with refreshSelectedDate.
     */
    @Override
    public void refreshSchedule(final BookingMultipleDays bookingMultipleDays, final Booking booking,
                                boolean isUpdate) {
        int countScheduleVisit;
        if (isUpdate) {
            // Both branches save the visit; a base visit also copies its start and end into the
            // booking itself.
            if (!bookingMultipleDays.is_base()) {
                BookingMultipleDays.createOrupdateDate(bookingMultipleDays);
            } else {
                BookingMultipleDays.createOrupdateDate(bookingMultipleDays);
                booking.setBooking_start(bookingMultipleDays.getDateStart());
                booking.setBooking_end(bookingMultipleDays.getDateEnd());
            }

            // The sync flag follows connectivity at the moment the visit is saved.
            if (MainApplication.isConnected)
                booking.setSyncStatus(true);
            else
                booking.setSyncStatus(false);

            booking.updateStartJob();
            // The dashboard row is found by booking id together with visit id; when none exists,
            // only the booking and visit are saved.
            BookingDashboard bookingDashboard = BookingDashboard.getBookingDashboardByBookingIdAndVisitId(booking.getId(),
                    bookingMultipleDays.getId());
            if (bookingDashboard != null) {
                bookingDashboard.setStart_date(bookingMultipleDays.getDateStart());
                bookingDashboard.setEnd_date(bookingMultipleDays.getDateEnd());
                booking.saveDashboardDate(bookingDashboard);
            }
        } else {
            BookingMultipleDays.createOrupdateDate(bookingMultipleDays);


            if (MainApplication.isConnected)
                booking.setSyncStatus(true);
            else
                booking.setSyncStatus(false);

            booking.updateStartJob();
            // Counts the visits already on the booking, treating a null list as zero.
            if (booking.getBookingMultipleDays() != null)
                countScheduleVisit = (booking.getBookingMultipleDays().size());
            else
                countScheduleVisit = 0;

            BookingDashboard dashboard = new BookingDashboard();
            dashboard.setBooking(booking);
            dashboard.setEnd_date(bookingMultipleDays.getDateEnd());
            dashboard.setStart_date(bookingMultipleDays.getDateStart());
            // Stores the visit count plus 2; example: a booking holding 3 visits gives a new
            // dashboard entry with countVisit 5.
            dashboard.setCountVisit(countScheduleVisit + 2);
            dashboard.setContractor_id(bookingMultipleDays.getContractor_id());
            dashboard.setBookingMultipleDays(bookingMultipleDays);
            booking.saveDashboardDate(dashboard);
        }
        refreshSelectedDate();
    }

}
