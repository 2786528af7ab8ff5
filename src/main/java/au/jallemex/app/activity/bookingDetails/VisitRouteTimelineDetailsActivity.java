/*
 * Shows the recorded route and timeline of one booking visit on a map, with a bottom sheet listing
 * the visit's times and distances. onCreate reads the booking and visit ids from the intent, loads
 * both records, posts a form request on a background thread, and starts loading the map fragment.
 * onMapReady stores the map and drops a marker at the booking address. A successful response goes
 * to drawRouteTimelineInfo, which fills the sheet texts through setTimeLineInfo, then draws the
 * route polyline and up to four status markers on the UI thread. The shared marker map keeps one
 * marker per coordinate across both paths.
 */
package au.jallemex.app.activity.bookingDetails;

import android.app.FragmentManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.bookingDetails.VisitRouteTimeLineResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.fragment.WorkaroundMapFragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;

/**
 * Registers itself as the map-ready callback in iniMap; the marker-click listener method is
 * present but never attached to the map in the shown code.
 */
public class VisitRouteTimelineDetailsActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    /**
     * Null until onMapReady runs; every drawing step after the response reads this field.
     */
    private GoogleMap googleMap;
    /** A timeline's answer that came before the map was ready, drawn by onMapReady. */
    private Runnable drawBeforeMap;
    LinearLayout layoutBottomSheet;
    BottomSheetBehavior sheetBehavior;
    WorkaroundMapFragment mapFrag;
    /**
     * Keyed by LatLng, which compares by value, so a second point at exactly the same coordinates
     * reuses the first marker and keeps the first title. The booking-address marker is usually
     * placed first.
     */
    private Map<LatLng, Marker> map = new HashMap<>();
    /**
     * Built in onResume and used only for the booking-address marker; the status markers keep the
     * default icon.
     */
    private BitmapDescriptor markIconGray;
    LinearLayout ll_back;
    TextView tv_check_in, tv_check_out, tv_on_the_way_time, tv_arrived_time, tv_started_time, tv_finished_time,
            tv_distance_on_site, tv_travel_distance, tv_booking_num;
    LinearLayout content;
    ProgressBar progressBar;
    Booking booking;
    BookingMultipleDays bookingMultipleDays;
    /**
     * Both default to 0 when the intent lacks the extra, and that 0 is then used for the lookups
     * and the request.
     */
    int bookingID, visitID;
//just map screen and draw route map

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visit_route_details);

        ll_back = findViewById(R.id.ll_back);
        layoutBottomSheet = findViewById(R.id.bottom_sheet);
        tv_check_in = findViewById(R.id.tv_check_in);
        tv_check_out = findViewById(R.id.tv_check_out);
        tv_on_the_way_time = findViewById(R.id.tv_on_the_way_time);
        tv_arrived_time = findViewById(R.id.tv_arrived_time);
        tv_started_time = findViewById(R.id.tv_started_time);
        tv_finished_time = findViewById(R.id.tv_finished_time);
        tv_distance_on_site = findViewById(R.id.tv_distance_on_site);
        tv_travel_distance = findViewById(R.id.tv_travel_distance);
        tv_booking_num = findViewById(R.id.tv_booking_num);
        progressBar = findViewById(R.id.progressBar);
        content = findViewById(R.id.content);
        // The content stays hidden with the spinner showing until a response arrives. If no usable
        // response arrives, this state is left as it is.
        content.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);


        sheetBehavior = BottomSheetBehavior.from(layoutBottomSheet);
        // Apart from logging, the only effect is on STATE_HIDDEN. Whenever the sheet reaches the
        // hidden state, it is moved straight back to collapsed, and that includes the hide
        // requested on an error response.
        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                switch (newState) {
                    case BottomSheetBehavior.STATE_EXPANDED:
                        Log.i("BottomSheetBehavior", "BottomSheetBehavior STATE_EXPANDED");
                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        Log.i("BottomSheetBehavior", "BottomSheetBehavior STATE_COLLAPSED");
                        break;
                    case BottomSheetBehavior.STATE_DRAGGING:
                        Log.i("BottomSheetBehavior", "BottomSheetBehavior STATE_DRAGGING");
                        break;
                    case BottomSheetBehavior.STATE_SETTLING:
                        Log.i("BottomSheetBehavior", "BottomSheetBehavior STATE_SETTLING");
                        break;
                    case BottomSheetBehavior.STATE_HIDDEN:
                        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        Log.i("BottomSheetBehavior", "BottomSheetBehavior STATE_HIDDEN");
                        break;
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });


        // Any exception in this block is only printed. For example, if Booking.getByID returns
        // null, the call at the next text line throws, and no request is sent.
        if (getIntent() != null) {
            try {
                bookingID = getIntent().getIntExtra("booking_id", 0);
                visitID = getIntent().getIntExtra("visit_id", 0);
                boolean is_base = getIntent().getBooleanExtra("is_base", false);

                booking = Booking.getByID(bookingID);
                // is_base is passed to the lookup, but the request below decides the visit id from
                // the loaded record's is_base(), not from this extra.
                bookingMultipleDays = BookingMultipleDays.getByID(visitID, is_base, bookingID);

                tv_booking_num.setText(booking.getBooking_num());

                // The request carries the logged-in user's access token, a fixed contractor role,
                // the booking id, the visit id and the visit's contractor id, all as strings.
                final FormBody.Builder body = new FormBody.Builder();
                body.add("access_token", MainApplication.getLoginUser().getAccess_token());
                body.add("user_role", "contractor");
                body.add("booking_id", bookingID + "");
                // A base visit is sent with visit_id "0" rather than the id from the intent. For
                // example, with visitID 57 on a base record, "0" is sent.
                if (bookingMultipleDays.is_base()) {
                    body.add("visit_id", "0");
                } else
                    body.add("visit_id", visitID + "");
                body.add("contractor_id", bookingMultipleDays.getContractor_id() + "");

                // The network call runs off the main thread, so every view or map change it leads
                // to must be posted back with runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final VisitRouteTimeLineResponse visitRouteTimeLineResponse = RequestWrapper.getBookingVisitRouteTimeLine(body);
                        // A null response, or one without a type, returns silently. Only the
                        // success and error types are handled; the switch ignores any other type.
                        if (visitRouteTimeLineResponse == null) return;
                        if (visitRouteTimeLineResponse.getType() == null) return;
                        switch (visitRouteTimeLineResponse.getType()) {
                            case success:
                                // Runs on the background thread. drawRouteTimelineInfo parses the
                                // route points here and posts its UI work itself.
                                drawRouteTimelineInfo(visitRouteTimeLineResponse);
                                break;
                            case error:
                                // Shows the server message, where a null message prints as "null"
                                // through the string concatenation. It then hides both the content
                                // and the spinner. The hidden state set on the sheet is turned
                                // back to collapsed by the callback above.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(VisitRouteTimelineDetailsActivity.this, visitRouteTimeLineResponse.getMsg() + "", Toast.LENGTH_LONG).show();
                                        content.setVisibility(View.GONE);
                                        progressBar.setVisibility(View.GONE);
                                        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                                    }
                                });
                                break;
                        }
                    }
                }).start();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // onResume later reads this static field as the Context for resolving the marker colour,
        // so it has to be set before onResume runs.
        MainApplication.sLastActivity = this;
        Utils.setHardwareAcceleratedON(getWindow());

        ll_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Map loading starts only after the request thread has been launched, so the response and
        // onMapReady can finish in either order; an answer that comes first waits for the map.
        iniMap();
    }


    private void iniMap() {
        FragmentManager fragmentManager = getFragmentManager();
        // The layout fragment is found through the platform FragmentManager and cast to
        // WorkaroundMapFragment; setListener needs that subtype.
        mapFrag = (WorkaroundMapFragment) fragmentManager.findFragmentById(R.id.booking_mapfragment);
        mapFrag.getMapAsync(this);
        // The touch callback is supplied empty, so map touches cause no extra action here.
        mapFrag.setListener(new WorkaroundMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Clears anything already on the map before this activity's markers are added. The marker
        // map field is not cleared with it.
        googleMap.clear();
        this.googleMap = googleMap;
        this.googleMap.getUiSettings().setCompassEnabled(true);
        this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        this.googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
        this.googleMap.getUiSettings().setMapToolbarEnabled(true);
        this.googleMap.getUiSettings().setZoomGesturesEnabled(true);


        // The camera jumps to the booking coordinates and then animates to zoom 12. It is centred
        // on the site until a response with an on-the-way location moves it.
        CameraUpdate center =
                CameraUpdateFactory.newLatLng(new LatLng(booking.getLat(), booking.getLon()));
        CameraUpdate zoom = CameraUpdateFactory.zoomTo(12);

        this.googleMap.moveCamera(center);
        this.googleMap.animateCamera(zoom);

        LatLng capturedLocation = new LatLng(booking.getLat(), booking.getLon());
        MarkerOptions markerOption = new MarkerOptions();
        markerOption.title(booking.getBooking_address());
        markerOption.position(capturedLocation);
        // Uses the colour-primary icon from onResume. If it is still null at this point, the map's
        // default marker icon is expected.
        markerOption.icon(markIconGray);

        // Adds the address marker only when no marker is recorded for these exact coordinates.
        Marker setMark = map.get(capturedLocation);
        if (setMark == null) {
            setMark = this.googleMap.addMarker(markerOption);
            map.put(capturedLocation, setMark);
        }
        if (drawBeforeMap != null) {
            drawBeforeMap.run();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false leaves the map's default click handling in place, which shows the
        // marker's info window and centres on it.
        return false;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The marker bitmap is rebuilt from colorPrimary each time the activity resumes.
        markIconGray = BitmapDescriptorFactory.fromBitmap(Utils.getMarkerBitmapFromView(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary)));
    }

    /**
     * Called on the background request thread; only the parsing of the polyline points happens on
     * that thread.
     */
    private void drawRouteTimelineInfo(final VisitRouteTimeLineResponse visitRouteTimeLineResponse) {
        // Posts the text updates first, so they are queued on the UI thread ahead of the map
        // drawing posted below.
        setTimeLineInfo(visitRouteTimeLineResponse);

        ArrayList<VisitRouteTimeLineResponse.Locations> locations = visitRouteTimeLineResponse.getLocations();
        // A blue, 15-pixel-wide geodesic line, so long segments follow the curve of the earth
        // rather than a straight screen line.
        final PolylineOptions polilyneOpt = new PolylineOptions().width(15).color(Color.BLUE).geodesic(true);

        // The points are joined in the order the server lists them. Coordinates arrive as strings
        // and go through Double.parseDouble, for example "-33.86" becomes -33.86. An empty list
        // gives a line with no points.
        for (int i = 0; i < locations.size(); i++) {
            double lat = Double.parseDouble(locations.get(i).getLat());
            double lon = Double.parseDouble(locations.get(i).getLon());
            polilyneOpt.add(new LatLng(lat, lon));
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (googleMap == null) {
                    drawBeforeMap = this;
                    return;
                }
                // Adds the route before any status markers, so the markers draw over it.
                googleMap.addPolyline(polilyneOpt);

                try {
                    // Each status marker needs its location object, latitude and longitude all
                    // present; if any is missing, that marker is skipped and the next one is still
                    // tried.
                    if (visitRouteTimeLineResponse.getOn_the_way_location() != null
                            && visitRouteTimeLineResponse.getOn_the_way_location().getLat() != null
                            && visitRouteTimeLineResponse.getOn_the_way_location().getLon() != null) {

                        LatLng capturedLocationOnTheWay = new LatLng(Double.parseDouble(visitRouteTimeLineResponse.getOn_the_way_location().getLat()),
                                Double.parseDouble(visitRouteTimeLineResponse.getOn_the_way_location().getLon())
                        );

                        // The title is the on-the-way label, the check-in date and the on-the-way
                        // time, joined with a colon and spaces.
                        String title = getString(R.string.on_the_way) + ": " + (visitRouteTimeLineResponse.getCheckin_date() != null ? visitRouteTimeLineResponse.getCheckin_date() + " " : "") + visitRouteTimeLineResponse.getOn_the_way_time();
                        MarkerOptions markerOption = new MarkerOptions();
                        markerOption.title(title);
                        markerOption.position(capturedLocationOnTheWay);

                        // Re-centres on the on-the-way point and zooms to 11, one step wider than
                        // the booking view, so the travel start is in sight.
                        CameraUpdate center = CameraUpdateFactory.newLatLng(capturedLocationOnTheWay);
                        CameraUpdate zoom = CameraUpdateFactory.zoomTo(11);

                        googleMap.moveCamera(center);
                        googleMap.animateCamera(zoom);

                        Marker setMark = map.get(capturedLocationOnTheWay);
                        if (setMark == null) {
                            setMark = googleMap.addMarker(markerOption);
                            map.put(capturedLocationOnTheWay, setMark);
                        }
                    }

                    if (visitRouteTimeLineResponse.getArrived_location() != null
                            && visitRouteTimeLineResponse.getArrived_location().getLat() != null
                            && visitRouteTimeLineResponse.getArrived_location().getLon() != null) {

                        // The arrived marker takes the check-in date with the arrived time, and it
                        // leaves the camera where it is.
                        LatLng capturedLocationArrived = new LatLng(Double.parseDouble(visitRouteTimeLineResponse.getArrived_location().getLat()), Double.parseDouble(visitRouteTimeLineResponse.getArrived_location().getLon()));
                        String title = getString(R.string.arrived) + ": " + visitRouteTimeLineResponse.getCheckin_date() + " " + visitRouteTimeLineResponse.getArrived_time();
                        MarkerOptions markerOption = new MarkerOptions();
                        markerOption.title(title);
                        markerOption.position(capturedLocationArrived);

                        Marker setMark = map.get(capturedLocationArrived);
                        if (setMark == null) {
                            setMark = googleMap.addMarker(markerOption);
                            map.put(capturedLocationArrived, setMark);
                        }
                    }

                    if (visitRouteTimeLineResponse.getCheckin_location() != null
                            && visitRouteTimeLineResponse.getCheckin_location().getLat() != null
                            && visitRouteTimeLineResponse.getCheckin_location().getLon() != null) {

                        // The check-in location is shown as the started marker, titled with the
                        // check-in date and check-in time.
                        LatLng capturedLocationStarted = new LatLng(Double.parseDouble(visitRouteTimeLineResponse.getCheckin_location().getLat()), Double.parseDouble(visitRouteTimeLineResponse.getCheckin_location().getLon()));
                        String title = getString(R.string.started) + ": " + visitRouteTimeLineResponse.getCheckin_date() + " " + visitRouteTimeLineResponse.getCheckin_time();
                        MarkerOptions markerOption = new MarkerOptions();
                        markerOption.title(title);
                        markerOption.position(capturedLocationStarted);

                        Marker setMark = map.get(capturedLocationStarted);
                        if (setMark == null) {
                            setMark = googleMap.addMarker(markerOption);
                            map.put(capturedLocationStarted, setMark);
                        }
                    }

                    if (visitRouteTimeLineResponse.getCheckout_location() != null &&
                            visitRouteTimeLineResponse.getCheckout_location().getLat() != null &&
                            visitRouteTimeLineResponse.getCheckout_location().getLon() != null) {

                        LatLng capturedLocationFinished = new LatLng(Double.parseDouble(visitRouteTimeLineResponse.getCheckout_location().getLat()), Double.parseDouble(visitRouteTimeLineResponse.getCheckout_location().getLon()));

                        String title;
                        // An automatic checkout swaps the finished label for the auto checkout
                        // label, followed by a space with no colon. Unlike the other markers, it
                        // uses the checkout date rather than the check-in date.
                        if (visitRouteTimeLineResponse.isIs_auto_checkout()) {
                            title = getString(R.string.auto_check_out) + " " + visitRouteTimeLineResponse.getCheckout_date() + " " + visitRouteTimeLineResponse.getCheckout_time();
                        } else {
                            title = getString(R.string.finished) + ": " + visitRouteTimeLineResponse.getCheckout_date() + " " + visitRouteTimeLineResponse.getCheckout_time();
                        }

                        MarkerOptions markerOption = new MarkerOptions();
                        markerOption.title(title);
                        markerOption.position(capturedLocationFinished);

                        Marker setMark = map.get(capturedLocationFinished);
                        if (setMark == null) {
                            setMark = googleMap.addMarker(markerOption);
                            map.put(capturedLocationFinished, setMark);
                        }

                    }
                    // Reached only when no exception was thrown above. A coordinate string that
                    // fails to parse skips the markers after it and leaves the content hidden with
                    // the spinner still showing.
                    content.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posts all text changes to the UI thread. Any exception is printed and stops the remaining
     * fields from being filled in that run.
     */
    private void setTimeLineInfo(final VisitRouteTimeLineResponse visitRouteTimeLineResponse) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // With no check-in time, both the check-in line and the started time keep
                    // their layout text.
                    if (visitRouteTimeLineResponse.getCheckin_time() != null) {
                        String checkin = getString(R.string.check_in) + " " + visitRouteTimeLineResponse.getCheckin_time();
                        tv_check_in.setText(checkin);
                        tv_started_time.setText(visitRouteTimeLineResponse.getCheckin_time());
                    }

                    if (visitRouteTimeLineResponse.getCheckout_time() != null) {
                        String checkout;
                        if (visitRouteTimeLineResponse.isIs_auto_checkout()) {
                            checkout = getString(R.string.auto_check_out) + " ";
                        } else {
                            checkout = getString(R.string.check_out) + " ";
                        }

                        // When check-in and checkout fall on the same day, only the times are
                        // shown. For example, the checkout label with "17:00", and the finished
                        // time alone. On different days, the checkout line puts the checkout date
                        // before the checkout time, and the finished field shows the finished
                        // date, a space and the finished time.
                        if (visitRouteTimeLineResponse.isCheck_in_out_same_date()) {
                            checkout = checkout + visitRouteTimeLineResponse.getCheckout_time();
                            tv_finished_time.setText(visitRouteTimeLineResponse.getFinished_time());
                        } else {
                            checkout = checkout + visitRouteTimeLineResponse.getCheckout_date() + " " + visitRouteTimeLineResponse.getCheckout_time();
                            String finished_time = visitRouteTimeLineResponse.getFinished_date() + " " + visitRouteTimeLineResponse.getFinished_time();
                            tv_finished_time.setText(finished_time);
                        }
                        tv_check_out.setText(checkout);
                    }

                    // These are set without a null check; a null value clears the view's text.
                    tv_on_the_way_time.setText(visitRouteTimeLineResponse.getOn_the_way_time());
                    tv_arrived_time.setText(visitRouteTimeLineResponse.getArrived_time());

                    // Each distance is appended to its label exactly as the server sent it, with
                    // no units or formatting added here.
                    String distance_on_site = getString(R.string.distance_traveled_start_finish) + " " + visitRouteTimeLineResponse.getVisit_distance();
                    String travel_distance = getString(R.string.distance_traveled_ontheway_to_job) + " " + visitRouteTimeLineResponse.getOn_the_way_distance();

                    tv_distance_on_site.setText(distance_on_site);
                    tv_travel_distance.setText(travel_distance);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
