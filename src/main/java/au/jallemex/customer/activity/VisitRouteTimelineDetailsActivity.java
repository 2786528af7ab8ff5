/*
 * Shows a customer the tracked route of one booking visit, on a Google Map with a bottom sheet of
 * timeline times and distances. onCreate reads the booking, visit and contractor ids and the
 * booking position from the launching intent, then posts them with the stored access code on a
 * background thread. On success, drawRouteTimelineInfo and setTimeLineInfo switch to the UI thread
 * to fill the text views, draw the route polyline, the contractor's avatar marker and one marker
 * per visit event. While refreshData is true, a single-thread scheduled executor repeats the
 * request at an interval read from preferences. shutDownTimer stops it on an error response, when
 * refresh is off, or in onDestroy.
 */
package au.jallemex.customer.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.bookingDetails.VisitRouteTimeLineResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.fragment.WorkaroundMapFragment;
import au.jallemex.app.view.CircleTransform;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import dk.waxing.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;

public class VisitRouteTimelineDetailsActivity extends CustomerBaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {
    /**
     * Assigned in onMapReady and null before then, which is why the timer task checks it before
     * reading the camera.
     */
    private GoogleMap googleMap;
    /** A timeline's answer that came before the map was ready, drawn by onMapReady. */
    private Runnable drawBeforeMap;
    WorkaroundMapFragment mapFrag;
    LinearLayout layoutBottomSheet;
    BottomSheetBehavior sheetBehavior;
    /**
     * Markers already added, keyed by their exact position. Before an event marker or the booking
     * marker is added, this map is checked, so a refresh that reports the same coordinates adds
     * nothing. An existing marker is never updated or replaced, even when its title would differ.
     */
    private Map<LatLng, Marker> map = new HashMap<>();
    String bookingNum;
    String bookingAddress;
    int bookingID;
    /**
     * Booking coordinates from the intent, 0 when the extra is absent. onMapReady centres the
     * camera and places the booking marker here, and defaultZoom includes this point in its
     * bounds.
     */
    double lat, lon;
    /**
     * refreshData comes from the intent and defaults to false; each timer tick reads it, and false
     * makes the first tick stop the timer. isToday defaults to true; false lowers the starting
     * zoom from 15 to 12.
     */
    boolean refreshData,isToday;
    /**
     * Null whenever no repeating task is scheduled. Both schedulers create an executor only while
     * this is null, so calling them again does not start a second timer. shutDownTimer resets it
     * to null.
     */
    ScheduledExecutorService timerService;
    TextView tv_check_in,tv_check_out,tv_on_the_way_time,tv_arrived_time,tv_started_time,tv_finished_time,tv_distance_on_site,tv_travel_distance
    ,tv_booking_num;
    /**
     * Zoom that onMapReady animates to. Each timer tick overwrites it with the user's current
     * camera zoom.
     */
    float lastZoom=15;
    /**
     * Generic avatar bitmap that the moving marker shows while the contractor photo is loading or
     * after it fails. It stays null if the conversion in onCreate throws.
     */
    Bitmap errorBitmap;
    String contractor_avatar;
    LinearLayout ll_back;
    /**
     * The single route line on the map; the previous one is always removed before another is
     * added.
     */
    Polyline polyline;
    /**
     * Marker at the contractor's latest position; drawContractorBitMap removes it and adds a new
     * one on each draw.
     */
    Marker move_marker;
    /**
     * Last point of the most recent locations list, written in drawRouteTimelineInfo; network timer
     * ticks set it to the camera target only while it is still null, and demo timer ticks overwrite
     * it with the camera target. It positions move_marker and is one corner of the
     * defaultZoom bounds.
     */
    LatLng lastLocation;
    ProgressBar progressBar;
    LinearLayout content;
    int visitID,contractorID;
    /**
     * Booking marker icon, built in onResume from colorPrimary and read by onMapReady.
     */
    private BitmapDescriptor markIconGray;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visit_route_details);

        ll_back=findViewById(R.id.ll_back);
        layoutBottomSheet = findViewById(R.id.bottom_sheet);
        tv_check_in=findViewById(R.id.tv_check_in);
        tv_check_out=findViewById(R.id.tv_check_out);
        tv_on_the_way_time=findViewById(R.id.tv_on_the_way_time);
        tv_arrived_time=findViewById(R.id.tv_arrived_time);
        tv_started_time=findViewById(R.id.tv_started_time);
        tv_finished_time=findViewById(R.id.tv_finished_time);
        tv_distance_on_site=findViewById(R.id.tv_distance_on_site);
        tv_travel_distance=findViewById(R.id.tv_travel_distance);
        tv_booking_num=findViewById(R.id.tv_booking_num);
        progressBar=findViewById(R.id.progressBar);
        content=findViewById(R.id.content);
        // The content stays hidden and the progress bar visible until drawRouteTimelineInfo
        // finishes drawing the markers, or until an error response hides both.
        content.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        sheetBehavior = BottomSheetBehavior.from(layoutBottomSheet);

        // Any move to the hidden state is turned back into collapsed, so a swipe cannot dismiss
        // the sheet; other states are only logged. The error paths set STATE_HIDDEN, which this
        // callback then handles the same way.
        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                switch (newState) {
                    case BottomSheetBehavior.STATE_HIDDEN:
                        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        Log.i("BottomSheetBehavior", "BottomSheetBehavior STATE_HIDDEN");
                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        Log.i("BottomSheetBehavior", "BottomSheetBehavior STATE_COLLAPSED");
                        break;
                    case BottomSheetBehavior.STATE_DRAGGING:
                        Log.i("BottomSheetBehavior", "BottomSheetBehavior STATE_DRAGGING");
                        break;
                    case BottomSheetBehavior.STATE_EXPANDED:
                        Log.i("BottomSheetBehavior", "BottomSheetBehavior STATE_EXPANDED");
                        break;
                    case BottomSheetBehavior.STATE_HALF_EXPANDED:
                        break;
                    case BottomSheetBehavior.STATE_SETTLING:
                        Log.i("BottomSheetBehavior", "BottomSheetBehavior STATE_SETTLING");
                        break;
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        try {
            // Missing extras fall back to defaults: 0 for the ids and coordinates, false for
            // refresh_data, true for is_today and null for the strings.
            if (getIntent() != null) {
                bookingID = getIntent().getIntExtra("booking_id",0);
                bookingNum = getIntent().getStringExtra("booking_num");
                bookingAddress = getIntent().getStringExtra("booking_address");
                visitID= getIntent().getIntExtra("visit_id",0);
                contractorID=getIntent().getIntExtra("contractor_id",0);
                lat= getIntent().getDoubleExtra("booking_lat",0);
                lon= getIntent().getDoubleExtra("booking_lon",0);
                refreshData= getIntent().getBooleanExtra("refresh_data",false);
                isToday=getIntent().getBooleanExtra("is_today",true);
                contractor_avatar=getIntent().getStringExtra("contractor_avatar");
                tv_booking_num.setText(bookingNum);

                // The access code and customer id come from the CUSTOMER_SETTING preferences, as
                // an empty string and 0 when absent. Int values are sent as decimal strings. The
                // same builder is handed to every later refresh, so all requests carry identical
                // parameters.
                SharedPreferences sharedpreferences = getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
                String access_code = sharedpreferences.getString("access_code", "");
                int customerId=sharedpreferences.getInt("customer_id",0);
                FormBody.Builder body = new FormBody.Builder();
                body.add("access_token", access_code);
                body.add("user_role", "customer");
                body.add("booking_id", bookingID + "");
                body.add("visit_id", visitID + "");
                body.add("customer_id", customerId + "");
                body.add("contractor_id", contractorID + "");

                //get tracking data and create timer for get new data from server
                getTrackingDataFirstRequest(body);
                // Runs before iniMap, so onMapReady animates to 12 instead of 15 for a visit that
                // is not today.
                if (!isToday) {
                    lastZoom=12;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // onResume uses this static reference as the Context that resolves the marker colour.
        MainApplication.sLastActivity = this;
        Utils.setHardwareAcceleratedON(getWindow());

        ll_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        try {
            errorBitmap = Utils.drawableToBitmap(ContextCompat.getDrawable(this, R.drawable.ic_user_avatar));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Called last, so that lat, lon and lastZoom are already set when onMapReady reads them.
        iniMap();
    }
    /**
     * this method send api request for get tracking data
     * then create timer task for send next api request for get new tracking data
     * @param body: contain data for send post request
     */
    private void getTrackingDataFirstRequest(FormBody.Builder body){
        try {
            // Defaults of 120 seconds, kept when the preferences lack a value or the stored number
            // fails to parse.
            int time = 120;
            String timeUnit = "second";

            // The request runs off the main thread. A success draws with isRefresh false: default
            // zoom and polyline only, no avatar marker. An error type, a null response or a
            // missing type each show the message, hide content, progress and sheet, and stop the
            // timer on the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        final VisitRouteTimeLineResponse visitRouteTimeLineResponse = RequestWrapper.getBookingVisitRouteTimeLineForCustomer(body);
                        if (visitRouteTimeLineResponse != null && visitRouteTimeLineResponse.getType() != null) {
                            switch (visitRouteTimeLineResponse.getType()) {
                                case success:
                                    drawRouteTimelineInfo(visitRouteTimeLineResponse,false);
                                    break;

                                case error:
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(VisitRouteTimelineDetailsActivity.this, "" + visitRouteTimeLineResponse.getMsg(), Toast.LENGTH_LONG).show();
                                            content.setVisibility(View.GONE);
                                            progressBar.setVisibility(View.GONE);
                                            sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                                            shutDownTimer();
                                        }
                                    });
                                    break;
                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(VisitRouteTimelineDetailsActivity.this, "" + (visitRouteTimeLineResponse != null ? visitRouteTimeLineResponse.getMsg() : ""), Toast.LENGTH_LONG).show();
                                    content.setVisibility(View.GONE);
                                    progressBar.setVisibility(View.GONE);
                                    sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                                    shutDownTimer();
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

            // The timer is scheduled at once, without waiting for the first response; a failing
            // first response later stops it through shutDownTimer. The converted interval is both
            // the initial delay and the period, so the first refresh comes one full interval after
            // the screen opens.
            if (timerService == null) {
                SharedPreferences sharedPreferences = getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
                String timeUnitPref = sharedPreferences.getString("send_fieldworker_location_time_unit", "second");
                String timePref = sharedPreferences.getString("send_fieldworker_location_every", "120");

                if (timeUnitPref != null) {
                    timeUnit = timeUnitPref;
                }
                if (timePref != null) {
                    try {
                        time = Integer.parseInt(timePref);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                timerService = Executors.newSingleThreadScheduledExecutor();
                timerService.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        //get current zoom of user for refresh marker and tracking depending current zoom
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (googleMap != null && googleMap.getCameraPosition() != null) {
                                        lastZoom = googleMap.getCameraPosition().zoom;
                                        if (lastLocation == null) {
                                            lastLocation=googleMap.getCameraPosition().target;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        Log.i("VisitRoutInCustomer", "zoom = " + lastZoom + " refreshData = " + refreshData);

                        // With refresh_data false, the first tick stops the timer, so only the
                        // initial request is ever made.
                        if (refreshData) {
                            refreshTrackingData(body);
                        } else {
                            shutDownTimer();
                        }
                    }
                }, Utils.convertToSeconds(time, timeUnit), Utils.convertToSeconds(time, timeUnit), TimeUnit.SECONDS);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }


     /**
      * Position in the fixed point list; each tempPointLocation tick reads the current entry and
      * advances it by one, starting at 0.
      */
     int index=0;
    /**
     * Parses a fixed list of points into LatLngs and schedules a 2-second repeating task. Each
     * tick hands the next point to refreshTrackingData(LatLng) while refreshData holds, and stops
     * the timer otherwise. Like the network scheduler, it only starts when no timer exists.
     */
    private  void tempPointLocation(){
        if (timerService == null) {

            ArrayList<LatLng> locations=new ArrayList<>();
            String locationStringForRun="31.528002 , 34.437812\n" +
                    "31.527673 , 34.437747\n" +
                    "31.527490 , 34.437554\n" +
                    "31.526905 , 34.437232\n" +
                    "31.526795 , 34.437147\n" +
                    "31.526612 , 34.436975\n" +
                    "31.526210 , 34.436503\n" +
                    "31.526027 , 34.436353\n" +
                    "31.525643 , 34.435860\n" +
                    "31.525039 , 34.435259\n" +
                    "31.524655 , 34.434959\n" +
                    "31.524399 , 34.434744\n" +
                    "31.523796 , 34.434230\n" +
                    "31.523521 , 34.433972\n" +
                    "31.522954 , 34.433409\n" +
                    "31.522662 , 34.433173\n" +
                    "31.522131 , 34.432572\n" +
                    "31.521710 , 34.432464\n" +
                    "31.521052 , 34.433066\n" +
                    "31.520686 , 34.433409\n" +
                    "31.519991 , 34.433968\n" +
                    "31.519589 , 34.434290\n" +
                    "31.518875 , 34.435084\n" +
                    "31.518637 , 34.435471\n" +
                    "31.517961 , 34.436222\n" +
                    "31.517613 , 34.436652\n" +
                    "31.516735 , 34.438048\n" +
                    "31.516442 , 34.438456\n" +
                    "31.515967 , 34.439272\n" +
                    "31.515815 , 34.439561\n" +
                    "31.515604 , 34.439915\n" +
                    "31.515462 , 34.440198\n" +
                    "31.515281 , 34.440501\n" +
                    "31.515570 , 34.440810\n" +
                    "31.515867 , 34.441088\n" +
                    "31.515764 , 34.441457\n" +
                    "31.516080 , 34.441883\n" +
                    "31.516406 , 34.442162\n" +
                    "31.516948 , 34.442604\n" +
                    "31.517431 , 34.443036\n" +
                    "31.517814 , 34.443353\n" +
                    "31.518249 , 34.443762\n" +
                    "31.518641 , 34.444103\n" +
                    "31.519018 , 34.444415\n" +
                    "31.518859 , 34.444789\n" +
                    "31.518684 , 34.445084\n" +
                    "31.518472 , 34.445385\n" +
                    "31.518244 , 34.445754\n" +
                    "31.517944 , 34.446202\n" +
                    "31.517654 , 34.446656\n" +
                    "31.517402 , 34.447037\n" +
                    "31.517170 , 34.447388\n" +
                    "31.516933 , 34.447740\n" +
                    "31.516725 , 34.448069\n" +
                    "31.516503 , 34.448399\n" +
                    "31.516314 , 34.448654\n" +
                    "31.516033 , 34.448989\n" +
                    "31.515811 , 34.449273\n" +
                    "31.515419 , 34.449755\n" +
                    "31.514981 , 34.450249\n" +
                    "31.514449 , 34.450896";

            // Each line must hold the latitude, then exactly " , ", then the longitude; a line in
            // any other form makes the array index or parseDouble throw.
            String strings[] = locationStringForRun.split("\n");
            for (String s:strings){
                String tempSplit[]=s.split(" , ");
                double lt = Double.parseDouble(tempSplit[0]);
                double ln = Double.parseDouble(tempSplit[1]);
                locations.add(new LatLng(lt,ln));
            }
            timerService = Executors.newSingleThreadScheduledExecutor();
            timerService.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    //get current zoom of user for refresh marker and tracking depending current zoom
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (googleMap != null && googleMap.getCameraPosition() != null) {
                                    lastZoom = googleMap.getCameraPosition().zoom;
                                    lastLocation=googleMap.getCameraPosition().target;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    Log.i("VisitRoutInCustomer", "zoom = " + lastZoom + " refreshData = " + refreshData);
                    LatLng point=locations.get(index++);
                    if (refreshData) {
                        refreshTrackingData(point);
                    } else {
                        shutDownTimer();
                    }
                }
            }, 2, 2, TimeUnit.SECONDS);
        }
    }

    /**
     * this method refresh tracking data from a fixed demo response
     */
    private void refreshTrackingData(LatLng test){
        // Parses a fixed JSON body with the shared Gson instance instead of calling the server,
        // then follows the same success and error branches as the network refresh. On success it
        // swaps in location_list as the response's locations and draws with isRefresh true.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String forRun=
                            "{\n" +
                                    "  \"on_the_way_time\": \"9:23 am\",\n" +
                                    "  \"on_the_way_location\": {\n" +
                                    "    \"lat\": 31.52268409729,\n" +
                                    "    \"lon\": 34.449005126953\n" +
                                    "  },\n" +
                                    "  \"arrived_time\": null,\n" +
                                    "  \"checkin_date\": null,\n" +
                                    "  \"checkin_time\": null,\n" +
                                    "  \"check_in_out_same_date\": true,\n" +
                                    "  \"checkout_date\": null,\n" +
                                    "  \"checkout_time\": null,\n" +
                                    "  \"finished_date\": null,\n" +
                                    "  \"finished_time\": null,\n" +
                                    "  \"check_in_finished_same_date\": true,\n" +
                                    "  \"is_auto_checkout\": false,\n" +
                                    "  \"visit_distance\": \"\",\n" +
                                    "  \"on_the_way_distance\": \"\",\n" +
                                    "  \"locations\": [\n" +
                                    "    {\n" +
                                    "      \"lat\": 31.528002,\n" +
                                    "      \"lon\": 34.437812\n" +
                                    "    }\n" +
                                    "  ],\n" +
                                    "  \"type\": \"success\",\n" +
                                    "  \"time_zone\": \"Asia\\/Jerusalem\"\n" +
                                    "}";

                    final VisitRouteTimeLineResponse visitRouteTimeLineResponse = MainApplication.gson.fromJson(forRun,VisitRouteTimeLineResponse.class);
                    if (visitRouteTimeLineResponse != null && visitRouteTimeLineResponse.getType() != null) {
                        switch (visitRouteTimeLineResponse.getType()) {
                            case success:
                                visitRouteTimeLineResponse.setLocations(location_list);
                                drawRouteTimelineInfo(visitRouteTimeLineResponse,true);
                                break;

                            case error:
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(VisitRouteTimelineDetailsActivity.this, "" + visitRouteTimeLineResponse.getMsg(), Toast.LENGTH_LONG).show();
                                        content.setVisibility(View.GONE);
                                        progressBar.setVisibility(View.GONE);
                                        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                                        shutDownTimer();
                                    }
                                });
                                break;
                        }
                    } else {
                        Toast.makeText(VisitRouteTimelineDetailsActivity.this, "" + visitRouteTimeLineResponse.getMsg(), Toast.LENGTH_LONG).show();
                        content.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                        shutDownTimer();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }



    /**
     * List that refreshTrackingData(LatLng) sets as the parsed response's locations, replacing the
     * ones from the JSON.
     */
    ArrayList<VisitRouteTimeLineResponse.Locations> location_list=new ArrayList<>();

    /**
     * this method refresh tracking data
     * send api request for new tracking data and draw it
     * @param body: contain data for send post request
     */
    private void refreshTrackingData(FormBody.Builder body){
        // Each tick starts a new thread, so the scheduler thread is never blocked by the network
        // call, and a slow response can overlap the next tick. It draws with isRefresh true, which
        // keeps the user's zoom and adds the contractor avatar marker. Error handling matches the
        // first request.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final VisitRouteTimeLineResponse visitRouteTimeLineResponse = RequestWrapper.getBookingVisitRouteTimeLineForCustomer(body);
                    if (visitRouteTimeLineResponse != null && visitRouteTimeLineResponse.getType() != null) {
                        switch (visitRouteTimeLineResponse.getType()) {
                            case success:
                                  drawRouteTimelineInfo(visitRouteTimeLineResponse,true);
                                break;

                            case error:
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(VisitRouteTimelineDetailsActivity.this, "" + visitRouteTimeLineResponse.getMsg(), Toast.LENGTH_LONG).show();
                                        content.setVisibility(View.GONE);
                                        progressBar.setVisibility(View.GONE);
                                        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                                        shutDownTimer();
                                    }
                                });
                                break;
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(VisitRouteTimelineDetailsActivity.this, "" + (visitRouteTimeLineResponse != null ? visitRouteTimeLineResponse.getMsg() : ""), Toast.LENGTH_LONG).show();
                                content.setVisibility(View.GONE);
                                progressBar.setVisibility(View.GONE);
                                sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                                shutDownTimer();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * this method initialise google map
     */
    private void iniMap() {

        // The map fragment is looked up through the platform fragment manager. getMapAsync later
        // calls onMapReady on this activity, and the touch listener registered here does nothing.
        mapFrag = (WorkaroundMapFragment) getFragmentManager()
                .findFragmentById(R.id.booking_mapfragment);
        mapFrag.getMapAsync(VisitRouteTimelineDetailsActivity.this);
        mapFrag.setListener(new WorkaroundMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
            }

        });
    }

    /**
     * this method handle google map features
     * @param googleMap:  google map object for interact with google map
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The booking position becomes the camera centre instantly, then the zoom animates to
        // lastZoom. The booking marker is added only if the marker map has no entry at that exact
        // position.
        googleMap.clear();
        this.googleMap = googleMap;
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(true);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        CameraUpdate cu2 = CameraUpdateFactory.newLatLng(new LatLng(lat, lon));

        CameraUpdate zoom = CameraUpdateFactory.zoomTo(lastZoom);

        googleMap.moveCamera(cu2);
        googleMap.animateCamera(zoom);

        LatLng latLng = new LatLng(lat, lon);
        MarkerOptions options = new MarkerOptions();
        options.title(bookingAddress);
        options.position(latLng);

        options.icon(markIconGray);


        Marker marker1 = map.get(latLng);

        if (marker1 == null) {
            Marker newMarker = googleMap.addMarker(options);
            map.put(latLng, newMarker);
        }
        if (drawBeforeMap != null) {
            drawBeforeMap.run();
        }
    }

        /**
     * this method call on resume state
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on each resume from colorPrimary, using the activity stored in sLastActivity
        // during onCreate as the Context.
        markIconGray = BitmapDescriptorFactory.fromBitmap(Utils.getMarkerBitmapFromView(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary)));
    }


    /**
     * this method call on activity destroy
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops scheduled refreshes; threads already started by a tick are not tracked and run to
        // completion.
        shutDownTimer();

    }


    /**
     * this method shutDown timer
     */
    private void shutDownTimer() {
        // shutdown lets a running tick finish but prevents further runs. Nulling the field allows
        // a later scheduling call to create a fresh executor. It is called both on the UI thread
        // and from the timer thread itself.
        Log.i("VisitRoutInCustomer", "shutDownTimer called");
        if (timerService != null) {
            timerService.shutdown();
            timerService = null;
        }
    }


    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false leaves the click to the map's default handling, such as showing the
        // title.
        return false;
    }

    /**
     * this method convert latLng data to location data
     * @param from: LatLng for get location
     * @return Location with the same latitude and longitude
     */
    private Location convertLatLngToLocation(LatLng from) {
        // Only latitude and longitude are set, which is all bearingTo needs; the provider string
        // is just a label.
        Location location = new Location("someLoc");
        location.setLatitude(from.latitude);
        location.setLongitude(from.longitude);
        return location;
    }
    /**
     * this method find bearing between two locations depending on lat and lon value
     * @param begin: start point
     * @param end: end point
     * @return float: bearing from begin to end
     */
    private float bearingBetweenLatLngs(LatLng begin, LatLng end) {
        // bearingTo gives the initial bearing in degrees east of true north, in the range -180 to
        // 180. For example, a point due east of begin gives about 90.
        Location beginL = convertLatLngToLocation(begin);
        Location endL = convertLatLngToLocation(end);

        return beginL.bearingTo(endL);
    }
    /**
     * this method draw route time on map
     * @param visitRouteTimeLineResponse: response data of get tracking information from api
     */
    private void drawRouteTimelineInfo(final VisitRouteTimeLineResponse visitRouteTimeLineResponse, boolean isRefresh) {

        //fill the timeline text views
        setTimeLineInfo(visitRouteTimeLineResponse);

        // Runs on the calling background thread. Every point is parsed with Double.parseDouble, so
        // one non-numeric value throws and aborts the whole draw inside the caller's catch. For
        // example, locations (1,2) and (3,4) give a polyline through both points and lastLocation
        // (3,4). An empty list leaves lastLocation unchanged.
        final ArrayList<VisitRouteTimeLineResponse.Locations> locations=visitRouteTimeLineResponse.getLocations();

        PolylineOptions options = new PolylineOptions()
                .width(15)
                .color(Color.BLUE)
                .geodesic(true);
        for(VisitRouteTimeLineResponse.Locations lac :locations){
            double lat = Double.parseDouble(lac.getLat());
            double lon = Double.parseDouble(lac.getLon());
            LatLng location = new LatLng(lat,lon);
            options.add(location);
            lastLocation=location;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (googleMap == null) {
                    drawBeforeMap = this;
                    return;
                }
                //only move to the default zoom on first load, so the user's zoom is kept on refresh
                if(!isRefresh){
                    defaultZoom();
                }
                //get view of the marker for draw
                final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Marker layout that drawContractorBitMap renders into a bitmap, with the avatar
                // placed in its image view.
                View customMarkerView = layoutInflater.inflate(R.layout.item_marker_layout, null);
                final ImageView markerImageView = (ImageView)customMarkerView. findViewById(R.id.tv_marker);


                // All three callbacks redraw. onPrepareLoad first shows the generic avatar, then
                // onBitmapLoaded or onBitmapFailed replaces it. Because drawContractorBitMap
                // removes the previous marker and polyline, only one of each remains.
                Target target = new Target() {

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        drawContractorBitMap(customMarkerView,markerImageView,bitmap,isRefresh,options,locations);
                        Log.e("Loading marker","Image loaded");
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable drawable) {
                        drawContractorBitMap(customMarkerView,markerImageView,errorBitmap,isRefresh,options,locations);
                        Log.e("Loading marker","Image failed");
                    }

                    @Override
                    public void onPrepareLoad(Drawable drawable) {
                        drawContractorBitMap(customMarkerView,markerImageView,errorBitmap,isRefresh,options,locations);
                        Log.e("Loading marker","Image prepared");
                    }
                };

                // On refresh, the avatar URL is built from PROTOCOL_PATH and contractor_avatar,
                // and the bundled avatar drawable is used when the value is null or empty. The
                // Target then draws both the polyline and the marker. On the first load, only the
                // polyline is drawn.
                if(isRefresh){
                    if(contractor_avatar!=null && !contractor_avatar.equalsIgnoreCase("")){
                        String link = Utils.getLink(RequestWrapper.PROTOCOL_PATH,contractor_avatar);
                        Picasso.get().load(link).transform(new CircleTransform()).into(target);
                    }else {
                        Picasso.get().load(R.drawable.ic_user_avatar).transform(new CircleTransform()).into(target);
                    }
                }else {
                    drawPolyLineFinishJob(options);
                }



                try {
                    //markers for the on the way, arrived, started and finished points
                    if (visitRouteTimeLineResponse.getOn_the_way_location() != null && visitRouteTimeLineResponse.getOn_the_way_location().getLat() != null && visitRouteTimeLineResponse.getOn_the_way_location().getLon() != null) {
                        double lat = Double.parseDouble(visitRouteTimeLineResponse.getOn_the_way_location().getLat());
                        double lon = Double.parseDouble(visitRouteTimeLineResponse.getOn_the_way_location().getLon());
                        LatLng latLng = new LatLng(lat, lon);

                        String title = getString(R.string.on_the_way) + ": " + (visitRouteTimeLineResponse.getCheckin_date() != null ? visitRouteTimeLineResponse.getCheckin_date() + " " : "") + visitRouteTimeLineResponse.getOn_the_way_time();

                        MarkerOptions options = new MarkerOptions();
                        options.title(title);
                        options.position(latLng);

                        Marker marker1 = map.get(latLng);

                        if (marker1 == null) {
                            Marker newMarker = googleMap.addMarker(options);
                            map.put(latLng, newMarker);

                        }

                    }

                    if (visitRouteTimeLineResponse.getArrived_location() != null && visitRouteTimeLineResponse.getArrived_location().getLat() != null && visitRouteTimeLineResponse.getArrived_location().getLon() != null) {
                        double lat = Double.parseDouble(visitRouteTimeLineResponse.getArrived_location().getLat());
                        double lon = Double.parseDouble(visitRouteTimeLineResponse.getArrived_location().getLon());
                        LatLng latLng = new LatLng(lat, lon);

                        String title = getString(R.string.arrived) + ": " + visitRouteTimeLineResponse.getCheckin_date() + " " + visitRouteTimeLineResponse.getArrived_time();


                        MarkerOptions options = new MarkerOptions();
                        options.title(title);
                        options.position(latLng);

                        Marker marker1 = map.get(latLng);

                        if (marker1 == null) {
                            Marker newMarker = googleMap.addMarker(options);
                            map.put(latLng, newMarker);

                        }

                    }

                    if (visitRouteTimeLineResponse.getCheckin_location() != null && visitRouteTimeLineResponse.getCheckin_location().getLat() != null && visitRouteTimeLineResponse.getCheckin_location().getLon() != null) {
                        double lat = Double.parseDouble(visitRouteTimeLineResponse.getCheckin_location().getLat());
                        double lon = Double.parseDouble(visitRouteTimeLineResponse.getCheckin_location().getLon());
                        LatLng latLng = new LatLng(lat, lon);

                        String title = getString(R.string.started) + ": " + visitRouteTimeLineResponse.getCheckin_date() + " " + visitRouteTimeLineResponse.getCheckin_time();


                        MarkerOptions options = new MarkerOptions();
                        options.title(title);
                        options.position(latLng);

                        Marker marker1 = map.get(latLng);

                        if (marker1 == null) {
                            Marker newMarker = googleMap.addMarker(options);
                            map.put(latLng, newMarker);

                        }

                    }


                    if (visitRouteTimeLineResponse.getCheckout_location() != null && visitRouteTimeLineResponse.getCheckout_location().getLat() != null && visitRouteTimeLineResponse.getCheckout_location().getLon() != null) {
                        double lat = Double.parseDouble(visitRouteTimeLineResponse.getCheckout_location().getLat());
                        double lon = Double.parseDouble(visitRouteTimeLineResponse.getCheckout_location().getLon());
                        LatLng latLng = new LatLng(lat, lon);

                        String title ="";
                        // An automatic checkout gets the auto-checkout label, with no colon after
                        // it.
                        if(visitRouteTimeLineResponse.isIs_auto_checkout()){
                            title=getString(R.string.auto_check_out)+" "+visitRouteTimeLineResponse.getCheckout_date() + " " + visitRouteTimeLineResponse.getCheckout_time();
                        }else {
                            title=getString(R.string.finished) + ": " + visitRouteTimeLineResponse.getCheckout_date() + " " + visitRouteTimeLineResponse.getCheckout_time();
                        }

                        MarkerOptions options = new MarkerOptions();
                        options.title(title);
                        options.position(latLng);

                        Marker marker1 = map.get(latLng);

                        if (marker1 == null) {
                            Marker newMarker = googleMap.addMarker(options);
                            map.put(latLng, newMarker);

                        }

                    }

                    // Content is revealed only after every marker step succeeds; a parse failure
                    // above skips these two lines.
                    content.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }



    /**
     * Replaces the single route line without touching the contractor marker.
     */
    private void drawPolyLineFinishJob(PolylineOptions options){
        if(polyline!=null)
            polyline.remove();
         polyline = googleMap.addPolyline(options);
    }

    /**
     * Removes the previous marker and polyline, then renders the inflated layout into an ARGB_8888
     * bitmap. The layout is measured unspecified so it takes its natural size, laid out at that
     * size, and drawn with its background first. The polyline and the new marker at lastLocation
     * are then added. On refresh, the camera pans, keeping the user's zoom, only when lastLocation
     * has left the visible region.
     */
    private void drawContractorBitMap( View customMarkerView,ImageView markerImageView,Bitmap bitmap,boolean isRefresh,PolylineOptions options,ArrayList<VisitRouteTimeLineResponse.Locations> locations){

        if(move_marker!=null)
            move_marker.remove();

        if(polyline!=null)
            polyline.remove();

        markerImageView.setImageBitmap(bitmap);
        customMarkerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        customMarkerView.layout(0, 0, customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight());
        customMarkerView.buildDrawingCache();
        Bitmap returnedBitmap = Bitmap.createBitmap(customMarkerView.getMeasuredWidth(), customMarkerView
                .getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable drawable = customMarkerView.getBackground();
        if (drawable != null)
            drawable.draw(canvas);
        customMarkerView.draw(canvas);
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(returnedBitmap);

        polyline = googleMap.addPolyline(options);

        move_marker = googleMap.addMarker(new MarkerOptions()
                .position(lastLocation)
                .icon(bitmapDescriptor));


        if(isRefresh){
            if(bitmapDescriptor!=null && !googleMap.getProjection().getVisibleRegion().latLngBounds.contains(lastLocation)) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(lastLocation));
            }
        }

    }




    /**
     * The bounds span the latest tracked point and the booking location, with 150 pixels of
     * padding. The animation waits for onMapLoaded because a bounds update needs the map's size.
     * Setting this callback replaces any callback set earlier.
     */
    private void defaultZoom() {
        try {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(lastLocation);
            builder.include(new LatLng(lat, lon));
            final LatLngBounds latLngBounds = builder.build();

            try {
                final CameraUpdate[] cameraUpdate = {CameraUpdateFactory.newLatLngBounds(latLngBounds, 150)};
                googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        try {
                            googleMap.animateCamera(cameraUpdate[0]);


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * this method set data and calculation results in to the related text views
     * @param visitRouteTimeLineResponse: response data of get tracking information from api
     */
    private void setTimeLineInfo(final VisitRouteTimeLineResponse visitRouteTimeLineResponse) {
        // Posts to the UI thread because it is called from a background thread. The check-in and
        // check-out rows change only when their time is present. When check-in and check-out fall
        // on the same date, only times are shown; otherwise date strings are put before the times.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    if (visitRouteTimeLineResponse.getCheckin_time() != null) {
                        tv_check_in.setText(getString(R.string.check_in) + " " + visitRouteTimeLineResponse.getCheckin_time());
                        tv_started_time.setText(visitRouteTimeLineResponse.getCheckin_time());
                    }

                    if (visitRouteTimeLineResponse.getCheckout_time() != null) {
                        String checkOutPrefix=visitRouteTimeLineResponse.isIs_auto_checkout()? getString(R.string.auto_check_out)+" ": getString(R.string.check_out)+" ";
                        if (visitRouteTimeLineResponse.isCheck_in_out_same_date()) {
                            tv_check_out.setText(checkOutPrefix + visitRouteTimeLineResponse.getCheckout_time());
                            tv_finished_time.setText(visitRouteTimeLineResponse.getFinished_time());
                        } else {
                            tv_check_out.setText(checkOutPrefix +  visitRouteTimeLineResponse.getCheckout_date() +" "+ visitRouteTimeLineResponse.getCheckout_time());
                            tv_finished_time.setText(visitRouteTimeLineResponse.getFinished_date() + " " + visitRouteTimeLineResponse.getFinished_time());
                        }
                    }


                    // These four rows are set on every call, whatever the response holds; each
                    // distance follows its label after one space.
                    tv_on_the_way_time.setText(visitRouteTimeLineResponse.getOn_the_way_time());
                    tv_arrived_time.setText(visitRouteTimeLineResponse.getArrived_time());
                    String distance_on_site = getString(R.string.distance_traveled_start_finish)+" "+ visitRouteTimeLineResponse.getVisit_distance();
                    String distance_travel = getString(R.string.distance_traveled_ontheway_to_job)+" "+visitRouteTimeLineResponse.getOn_the_way_distance();
                    tv_distance_on_site.setText(distance_on_site);
                    tv_travel_distance.setText(distance_travel);

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

    }

}
