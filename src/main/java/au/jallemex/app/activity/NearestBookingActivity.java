/*
 * Shows a selected booking together with the user's other upcoming bookings, ordered by distance
 * from it, as a swipeable card pager and as map markers kept in step. onCreate loads the booking
 * from the intent, returning to the dashboard if it no longer exists. It then builds the sorted
 * list with the selected booking at index 0 and wires the pager. onMapReady adds one marker per
 * distinct booking, colouring the first and graying the rest. Swiping recentres the map and moves
 * the coloured icon, and tapping a marker scrolls the pager, so both paths meet in onPageSelected.
 */
package au.jallemex.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.WindowInfoMarkerAdapter;
import au.jallemex.app.adapter.bookingdetails.BookingDetailsNearbyAdapter;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.entities.NearestBooking;
import au.jallemex.app.entities.WrappViewPager.WrapContentViewPager;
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
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NearestBookingActivity extends BaseActivity implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener {

    /**
     * Shared order for pager pages and marker lookup: index 0 is the selected booking, and the
     * rest are sorted by ascending distance from it.
     */
    private List<BookingDashboard> nereastBookingList = new ArrayList<>();
    BookingDetailsNearbyAdapter pagerAdapter;
    WrapContentViewPager vpBookingList;
    WorkaroundMapFragment mapFrag;
    private GoogleMap googleMap;
    /**
     * The marker currently showing a coloured icon; the others are expected to show markIconGray.
     */
    private Marker lastMarker;
    /**
     * Gray marker icon, rebuilt in onResume from color_gray_666.
     */
    private BitmapDescriptor markIconGray;
    /**
     * Markers keyed by position, so bookings with identical coordinates share the first marker
     * added for them. This field is distinct from the GoogleMap parameter also named map in
     * fromDashboard.
     */
    private Map<LatLng, Marker> map = new HashMap<>();
    int bookingID;
    Booking booking;

    /**
     * Pager page to open; -1 means none chosen yet and becomes 0 before use.
     */
    private int lastPagerIndex = -1;
    LinearLayout ll_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearest_booking);

        MainApplication.sLastActivity = this;
        Utils.setHardwareAcceleratedON(getWindow());
        ll_back = findViewById(R.id.ll_back);
        vpBookingList = findViewById(R.id.vp_booking_list);
        if (getIntent() != null) {
            try {
                bookingID = getIntent().getIntExtra("bookingID", 0);
                booking = Booking.getByID(bookingID);
                // A booking that is no longer stored sends the user to the dashboard, and return
                // stops the rest of onCreate from running.
                if(booking == null)
                {
                    startActivity(new Intent(this,ContractorDashBoardNew.class));
                    finish();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {

            Double lon = booking.getLon();
            Double lat = booking.getLat();


            List<BookingDashboard> dashboards = BookingDashboard.getBookingsByDateGreaterThanToday(MainApplication.getLoginUser());

            List<NearestBooking> nearestBookingToShows = new ArrayList<>();

            for (BookingDashboard book : dashboards) {
                Date date = book.getStart_date();

                Double lon2 = book.getBooking().getLon();
                Double lat2 = book.getBooking().getLat();

                // Keeps only other bookings that start after now and have non-zero coordinates,
                // treating 0 as a missing location.
                if (book.getBooking().getId() != booking.getId() && date.after(new Date()) && lon2 != 0 && lat2 != 0) {

                    // The raw distance is treated as metres: it is divided by 1000 to get
                    // kilometres, then converted to miles, so 8046 becomes 8.046 km and about 5
                    // miles.
                    double dis = BookingAttendancee.getDistance(lat, lon, lat2, lon2);

                    dis = dis / 1000;
                    dis=Utils.convertKmToMiles(dis);

                    book.getBooking().setBooking_distance(dis);

                    String status = "";

                    if (book.getBooking() != null) {
                        status = book.getBooking().getStatus();
                    }

                    // The marker colour follows the booking status. A booking whose bitmap cannot
                    // be built is left out of both the pager and the map.
                    int myColor = AllowedBookingStatus.getColorByStatus(status);

                    Bitmap bitmap;

                    bitmap = Utils.getMarkerBitmapFromView(myColor);

                    if (bitmap != null) {
                        book.setMarkIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                        nearestBookingToShows.add(new NearestBooking(book.getBooking().getId(), dis, book));
                    }
                }
            }

            // Ascending distance, so the nearest other booking follows the selected one.
            Collections.sort(nearestBookingToShows, new Comparator<NearestBooking>() {
                @Override
                public int compare(NearestBooking o1, NearestBooking o2) {
                    return Double.compare(o1.getDistance(), o2.getDistance());
                }
            });

            for (NearestBooking nearBooking : nearestBookingToShows) {
                nereastBookingList.add(nearBooking.getBookingDashboard());
            }

            // The selected booking's dashboard is inserted at the front after sorting, which is
            // why it opens first and why fromDashboard focuses the first entry.
            BookingDashboard selectedDashboard = BookingDashboard.getBookingDashboardByBookingId(bookingID);
            Bitmap selectedBitmap = Utils.getMarkerBitmapFromView(AllowedBookingStatus.getColorByStatus(booking.getStatus()));
            if (selectedDashboard != null && selectedBitmap != null) {
                selectedDashboard.setMarkIcon(BitmapDescriptorFactory.fromBitmap(selectedBitmap));
            }
            nereastBookingList.add(0,selectedDashboard);

            pagerAdapter = new BookingDetailsNearbyAdapter(NearestBookingActivity.this, (List<BookingDashboard>) nereastBookingList);
            vpBookingList.setAdapter(pagerAdapter);
            vpBookingList.setClipToPadding(false);
            vpBookingList.setOffscreenPageLimit(3);
            // With two or more pages, a negative margin lets the next card peek in: 64 dp of that
            // page minus a 5 dp gap. At density 2.0 this is 128 - 10 = 118 px, so the margin is
            // -118.
            if (nereastBookingList.size() > 1) {
                int nextItemPixelShowPage = 64;
                nextItemPixelShowPage = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, nextItemPixelShowPage, NearestBookingActivity.this.getResources().getDisplayMetrics());
                int currentItemDivider = 5;
                currentItemDivider = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, currentItemDivider, NearestBookingActivity.this.getResources().getDisplayMetrics());
                int pageMagrin = nextItemPixelShowPage - currentItemDivider;
                vpBookingList.setPageMargin(- pageMagrin);
            }

            if (lastPagerIndex == -1)
                lastPagerIndex = 0;

            vpBookingList.setCurrentItem(lastPagerIndex);
            // Selecting a page, by swipe or through onMarkerClick, recentres the map on that
            // booking and passes the coloured icon from lastMarker to that booking's marker.
            vpBookingList.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                    lastPagerIndex = position;
                    BookingDashboard item = nereastBookingList.get(position);

                    Calendar tempCal = Calendar.getInstance();
                    tempCal.setTime(item.getStart_date());
                    tempCal.set(Calendar.HOUR_OF_DAY, 0);
                    tempCal.set(Calendar.MINUTE, 0);
                    tempCal.set(Calendar.SECOND, 0);
                    tempCal.set(Calendar.MILLISECOND, 0);

                    try {
                        mapFrag = (WorkaroundMapFragment)
                                getFragmentManager().findFragmentById(R.id.booking_mapfragment);

                        LatLng latLng = new LatLng(item.getBooking().getLat(), item.getBooking().getLon());

                        CameraUpdate center =
                                CameraUpdateFactory.newLatLng(latLng);

                        googleMap.animateCamera(center);


                        // The lookup works because LatLng equality compares coordinates, and
                        // fromDashboard keyed markers by the same booking lat and lon.
                        Marker marker = map.get(latLng);

                        if (marker != null) {
                            if (lastMarker != null) {
                                // The previous marker is grayed when its latitude or longitude
                                // differs from the new booking's.
                                if (item.getBooking().getLat() != lastMarker.getPosition().latitude || item.getBooking().getLon() != lastMarker.getPosition().longitude) {
                                    lastMarker.setIcon(markIconGray);
                                }

                            }
                            lastMarker = marker;
                            lastMarker.setIcon(item.getMarkIcon());
                        }


                    } catch (Exception e) {
                        // Any failure while moving the camera or swapping icons is recorded in
                        // Crashlytics instead of escaping the pager callback.
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            Date startDate = new Date();
            Calendar startCal = Calendar.getInstance();
            startCal.setTime(startDate);

            ll_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            iniMap();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers this activity for onMapReady and installs an empty touch listener on the
     * WorkaroundMapFragment.
     */
    private void iniMap() {
        mapFrag = (WorkaroundMapFragment)
                getFragmentManager().findFragmentById(R.id.booking_mapfragment);
        mapFrag.getMapAsync(this);

        mapFrag.setListener(new WorkaroundMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        // The map is cleared first, so markers come only from the current nereastBookingList.
        googleMap.clear();

        googleMap.getUiSettings().setCompassEnabled(true);

        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(true);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        fromDashboard(googleMap);
    }

    /**
     * Adds one marker per distinct booking in list order, skipping repeats found through
     * List.contains. The first booking gets its status icon, a 1 ms move to zoom 9 and the
     * lastMarker slot; later ones are gray. A marker is created only when the position has none in
     * this.map yet. Info windows are finally handed to WindowInfoMarkerAdapter.
     */
    private void fromDashboard(GoogleMap map) {

        map.getUiSettings().setScrollGesturesEnabled(true);
        BookingDashboard item;
        List<Booking> addedBooking = new ArrayList<>();
        int counter = 0;
        for (int i = 0; i < nereastBookingList.size(); i++) {
            item = nereastBookingList.get(i);

            Booking booking = item.getBooking();
            if (addedBooking.contains(booking))
                continue;
            else
                addedBooking.add(booking);


            Marker mkr;
            LatLng latLng = new LatLng(booking.getLat(), booking.getLon());

            MarkerOptions mOptions = new MarkerOptions();
            mOptions.title(setAddress(booking));
            mOptions.snippet(getResources().getString(R.string.app_name));
            mOptions.position(latLng);
            mOptions.icon(markIconGray);
            counter++;
            // the first booking is the selected one: colored icon and camera focus
            if (counter == 1) {
                mOptions.icon(item.getMarkIcon());
                float zoomLevel = 9.0f;
                CameraUpdate yourLocation = CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel);
                map.animateCamera(
                        yourLocation
                        , 1
                        , null);
            }

            mkr = this.map.get(latLng);
            if (mkr == null) {
                mkr = map.addMarker(mOptions);
                map.setOnMarkerClickListener(this);

                if (counter == 1)
                    lastMarker = mkr;

                this.map.put(latLng, mkr);
            }

        }
        map.setInfoWindowAdapter(new WindowInfoMarkerAdapter());
    }

    /**
     * Scrolls the pager to the first entry whose booking coordinates equal the marker's exactly,
     * then toggles the info window. Both branches return true, consuming the click so the map's
     * default marker handling does not run.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {

        if (nereastBookingList != null) {
            for (int i = 0; i < nereastBookingList.size(); i++) {
                BookingDashboard item = nereastBookingList.get(i);
                LatLng markerPosition = marker.getPosition();
                if (item.getBooking().getLat() == markerPosition.latitude &&
                        item.getBooking().getLon() == markerPosition.longitude) {
                    onMarkerClick(i);
                    break;
                }
            }
        }


        if (marker.isInfoWindowShown()) {
            marker.hideInfoWindow();
            return true;
        }

        marker.showInfoWindow();

        return true;
    }

    /**
     * Smooth scroll to the page; when the page changes, the pager calls onPageSelected, which
     * updates the marker icons.
     */
    public void onMarkerClick(int position) {
        vpBookingList.setCurrentItem(position, true);
    }

    /**
     * Joins the non-blank address parts, each followed by a separator, so the result ends in a
     * space and is empty when every part is blank. When Utils.addressRules allows it, unit, street
     * number, street, suburb, postcode and state are used, so 3, 12, Main St, S, 1234, T give "3,
     * 12 Main St S 1234 T ". Otherwise only suburb, postcode and state are used.
     */
    private String setAddress(Booking booking) {

        StringBuilder addressBuilder = new StringBuilder();

        if (Utils.addressRules(booking)) {


            if (booking.getUnit_lot_number() != null && !booking.getUnit_lot_number().trim().equalsIgnoreCase("")) {
                addressBuilder.append(booking.getUnit_lot_number());
                addressBuilder.append(", ");
            }

            if (booking.getStreet_number() != null && !booking.getStreet_number().trim().equalsIgnoreCase("")) {
                addressBuilder.append(booking.getStreet_number());
                addressBuilder.append(" ");
            }

            if (booking.getStreet_address() != null && !booking.getStreet_address().trim().equalsIgnoreCase("")) {
                addressBuilder.append(booking.getStreet_address());
                addressBuilder.append(" ");
            }

            if (booking.getSuburb() != null && !booking.getSuburb().trim().equalsIgnoreCase("")) {
                addressBuilder.append(booking.getSuburb());
                addressBuilder.append(" ");
            }

            if (booking.getPostcode() != null && !booking.getPostcode().trim().equalsIgnoreCase("")) {
                addressBuilder.append(booking.getPostcode());
                addressBuilder.append(" ");
            }

            if (booking.getState() != null && !booking.getState().trim().equalsIgnoreCase("")) {
                addressBuilder.append(booking.getState());
                addressBuilder.append(" ");
            }
        } else {

            if (booking.getSuburb() != null && !booking.getSuburb().trim().equalsIgnoreCase("")) {
                addressBuilder.append(booking.getSuburb());
                addressBuilder.append(" ");
            }

            if (booking.getPostcode() != null && !booking.getPostcode().trim().equalsIgnoreCase("")) {
                addressBuilder.append(booking.getPostcode());
                addressBuilder.append(" ");
            }

            if (booking.getState() != null && !booking.getState().trim().equalsIgnoreCase("")) {
                addressBuilder.append(booking.getState());
                addressBuilder.append(" ");
            }
        }
        return addressBuilder.toString();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The colour is resolved through MainApplication.sLastActivity, which onCreate set to this
        // activity.
        markIconGray = BitmapDescriptorFactory.fromBitmap(Utils.getMarkerBitmapFromView(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_666)));
    }
}
