/*
 * Runs the contractor dashboard: a pager of booking cards, a map with gestures turned off, a week
 * calendar and a pull-to-refresh container, plus an action-bar menu for new bookings, account
 * switching and logout. The click handlers set up by getRoute and getJobLocation read
 * bookingDashboardsList at the pager's current index, so that list and the pager must stay in the
 * same order. Map touch and camera events all call enableDisableSwipeRefresh(true), which turns
 * pull-to-refresh back on. setCurrentBooking stores the card's TextView that the leave-now success
 * callback later rewrites. The lifecycle overrides pass pause, destroy and low-memory events on to
 * the map view.
 */
package au.jallemex.app.activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.newbooking.SearchOrCreateCustomerActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.dialog.dashboard.LeaveNowDialog;
import au.jallemex.app.dialog.dashboard.NoLongerAttendingDialog;
import au.jallemex.app.dialog.dashboard.RunningLateDialog;
import au.jallemex.app.entities.WrappViewPager.WrapContentViewPager;
import au.jallemex.app.fragment.WorkAroundMapView;
import au.jallemex.app.fragment.dashboardCalendar.RWeekCalendar;
import au.jallemex.app.interfaces.AddNextScheduleVisitCallBack;
import au.jallemex.app.interfaces.GeneralCallback;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;

/**
 * Registered as the map-ready, marker-click and next-visit callback type; iniMapEmpty passes its
 * own anonymous OnMapReadyCallback rather than this activity.
 */
public class ContractorDashBoardNew extends BaseActivity implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener, AddNextScheduleVisitCallBack {

    /**
     * Null until the async map callback in iniMapEmpty runs, so code that needs the map must not
     * run before that callback.
     */
    private GoogleMap googleMap;
    /**
     * Must be assigned before iniMapEmpty or any lifecycle override runs; onPause, onDestroy and
     * onLowMemory catch the exception a null view would throw and only log it.
     */
    WorkAroundMapView mMapView;

    // Layouts
    ViewGroup ll_close_map_view;
    /**
     * Tapping ll_route starts navigation to the current booking, and tapping ll_location moves to
     * it; each listener is attached only when getRoute or getJobLocation is called.
     */
    LinearLayout ll_route, ll_location;

    /**
     * Its current item index is used directly as an index into bookingDashboardsList.
     */
    WrapContentViewPager vpBookingList;

    /**
     * Starts empty and never null here, so the null checks in the click handlers only guard
     * against later reassignment; an empty list makes both map buttons do nothing.
     */
    private List<BookingDashboard> bookingDashboardsList = new ArrayList<>();

    /**
     * Public and written only through setCurrentBooking, together with tv_on_my_way.
     */
    public BookingDashboard currentBookingDashboard;

    /**
     * refreshSelectedDate re-selects mSlLocalDateTime on this calendar, which is how a finished
     * leave-now action refreshes the view.
     */
    RWeekCalendar rCalendarFragment;
    SwipeRefreshLayout mPullRefreshScrollView;

    Toolbar my_toolbar;

    /**
     * Null unless set elsewhere; refreshSelectedDate passes it to the calendar as is.
     */
    LocalDateTime mSlLocalDateTime;

    /**
     * Prepares the map before any booking is drawn: it resumes the view, initialises the maps
     * library, then configures the map asynchronously once it is ready.
     */
    private void iniMapEmpty() {
        try {
            // A failure here is reported to Crashlytics, and getMapAsync still runs afterwards.
            mMapView.onResume();
            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // The callback runs later, so fields such as googleMap are set only after this method has
        // returned.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                try {
                    // Clearing first removes any markers left from an earlier setup, so calling
                    // this again leaves a blank map.
                    googleMap.clear();
                    ContractorDashBoardNew.this.googleMap = googleMap;
                    googleMap.getUiSettings().setCompassEnabled(true);
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                    googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
                    googleMap.getUiSettings().setMapToolbarEnabled(true);
                    // With every gesture turned off, the user cannot pan or zoom the map; only
                    // code moves the camera.
                    googleMap.getUiSettings().setScrollGesturesEnabled(false);
                    googleMap.getUiSettings().setAllGesturesEnabled(false);

                    // The moved-listener returns false so the touch is not consumed, and the
                    // view's own handling still runs after pull-to-refresh is re-enabled.
                    if (mMapView != null) {
                        mMapView.setOnMovedListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                enableDisableSwipeRefresh(true);
                                return false;
                            }
                        });
                    }

                    googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng point) {
                        }
                    });

                    // The move, idle and cancel listeners all re-enable pull-to-refresh, so after
                    // any camera change the refresh gesture is available again.
                    googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {

                        @Override
                        public void onCameraMove() {
                            enableDisableSwipeRefresh(true);
                        }
                    });

                    googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {

                        @Override
                        public void onCameraIdle() {
                            enableDisableSwipeRefresh(true);
                        }
                    });

                    googleMap.setOnCameraMoveCanceledListener(new GoogleMap.OnCameraMoveCanceledListener() {

                        @Override
                        public void onCameraMoveCanceled() {

                            enableDisableSwipeRefresh(true);
                        }
                    });

                    // Customise the styling of the base map using a JSON object defined
                    // in a raw resource file.
                    try {
                        // setMapStyle returns false when the JSON can't be parsed, and the map
                        // keeps its default look; a missing resource throws and is caught below.
                        boolean success = googleMap.setMapStyle(
                                MapStyleOptions.loadRawResourceStyle(
                                        ContractorDashBoardNew.this, R.raw.style_json));

                        if (!success) {
                            Log.e("", "Style parsing failed.");
                        }

                        // Moves the camera to the login user's coordinates at zoom 9 over 1 ms,
                        // which is close to a jump; a null latitude or longitude throws there and
                        // the generic catch swallows it.
                        if (MainApplication.getLoginUser() != null) {
                            // Centre the map on the logged-in user's location
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                                            MainApplication.getLoginUser().getLat().doubleValue(),
                                            MainApplication.getLoginUser().getLon().doubleValue()),
                                    9.0F), 1, null);
                        }
                    } catch (Resources.NotFoundException e) {
                        Log.e("", "Can't find style. Error: ", e);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The map view is paused after the activity; an exception from either call is only logged.
     */
    @Override
    protected void onPause() {
        try {
            super.onPause();
            mMapView.onPause();
        } catch (Exception e) {
            Log.e("Map Exception", "Exception on Map onPause()");
        }
    }

    /**
     * Only attaches the listener; the toolbar comes back when ll_close_map_view is tapped, not
     * when this is called.
     */
    public void closeMapView() {
        try {
            ll_close_map_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showToolBar();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Route
     */
    public void getRoute() {
        // The URI has the form google.navigation:q=lat,lon plus a mode parameter; for a booking at
        // -33.8, 151.2 it becomes google.navigation:q=-33.8,151.2&mode=d.
        ll_route.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // An empty list means the tap does nothing, with no message shown.
                    if (bookingDashboardsList != null && !bookingDashboardsList.isEmpty()) {
                        // If the pager index is past the end of the list, get throws and the catch
                        // below swallows it, so the tap does nothing.
                        int current = vpBookingList.getCurrentItem();
                        BookingDashboard bookingDashboard = bookingDashboardsList.get(current);

                        if (bookingDashboard != null && bookingDashboard.getBooking() != null
                                && Utils.addressRules(bookingDashboard.getBooking())) {
                            Uri gmmIntentUri = Uri.parse("google.navigation:q="
                                    + bookingDashboard.getBooking().getLat()
                                    + "" + ","
                                    + "" + bookingDashboard.getBooking().getLon() + "&mode=d");
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                            // Pinning the package sends the intent only to the Google Maps app; if
                            // that app is missing, resolveActivity returns null and a "not
                            // supported" message is shown.
                            mapIntent.setPackage("com.google.android.apps.maps");
                            if (mapIntent.resolveActivity(getPackageManager()) != null) {
                                startActivity(mapIntent);
                            } else {
                                MsgWrapper.MsgGoogleMapNotSupported();
                            }
                        } else {
                            // could not Route
                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MainApplication.sLastActivity);
                            // Reached when the booking is null or Utils.addressRules rejects it,
                            // so a booking without a routable address produces this dialog instead
                            // of an intent.
                            builder.setMessage(R.string.can_not_route);
                            builder.setPositiveButton(getString(R.string.ok_).toUpperCase(), (dialog, i) -> dialog.dismiss());

                            androidx.appcompat.app.AlertDialog alert = builder.create();

                            // The dialog is built on MainApplication.sLastActivity but shown only
                            // while this activity isn't finishing.
                            if (!isFinishing()) {
                                alert.show();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Map goes to that booking location
     */
    public void getJobLocation() {
        // Hands the booking at the pager's current index to getJobLocationWithBounds; an empty
        // list makes the tap do nothing.
        ll_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (bookingDashboardsList != null && !bookingDashboardsList.isEmpty()) {
                        int current = vpBookingList.getCurrentItem();
                        BookingDashboard bookingDashboard = bookingDashboardsList.get(current);
                        getJobLocationWithBounds(bookingDashboard);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * This function use to set right order of address
     *
     * @param bookingAddress
     * @return String
     */
    private String setAddress(BookingAddress bookingAddress, Booking booking) {

        // Builds a one-line address by appending only non-blank parts, each followed by a
        // separator. When Utils.addressRules accepts the booking, all parts are used: unit 3,
        // number 10, street High St, suburb Northside, postcode 1234 and state QLD give "3, 10
        // High St Northside 1234 QLD " with a trailing space. Otherwise only suburb, postcode and
        // state appear, giving "Northside 1234 QLD ".
        StringBuilder address = new StringBuilder();

        // A null bookingAddress throws on the first getter, and the catch makes the method return
        // whatever was built so far, an empty string in that case.
        try {

            if (Utils.addressRules(booking)) {

                if (bookingAddress.getUnit_lot_number() != null && !bookingAddress.getUnit_lot_number().trim().equalsIgnoreCase("")) {
                    address.append(bookingAddress.getUnit_lot_number());
                    address.append(", ");
                }

                if (bookingAddress.getStreet_number() != null && !bookingAddress.getStreet_number().trim().equalsIgnoreCase("")) {
                    address.append(bookingAddress.getStreet_number());
                    address.append(" ");
                }
                if (bookingAddress.getStreet_address() != null && !bookingAddress.getStreet_address().trim().equalsIgnoreCase("")) {
                    address.append(bookingAddress.getStreet_address());
                    address.append(" ");
                }
                if (bookingAddress.getSuburb() != null && !bookingAddress.getSuburb().trim().equalsIgnoreCase("")) {
                    address.append(bookingAddress.getSuburb());
                    address.append(" ");
                }
                if (bookingAddress.getPostcode() != null && !bookingAddress.getPostcode().trim().equalsIgnoreCase("")) {
                    address.append(bookingAddress.getPostcode());
                    address.append(" ");
                }
                if (bookingAddress.getState() != null && !bookingAddress.getState().trim().equalsIgnoreCase("")) {
                    address.append(bookingAddress.getState());
                    address.append(" ");
                }

            } else {

                if (bookingAddress.getSuburb() != null && !bookingAddress.getSuburb().trim().equalsIgnoreCase("")) {
                    address.append(bookingAddress.getSuburb());
                    address.append(" ");
                }
                if (bookingAddress.getPostcode() != null && !bookingAddress.getPostcode().trim().equalsIgnoreCase("")) {
                    address.append(bookingAddress.getPostcode());
                    address.append(" ");
                }
                if (bookingAddress.getState() != null && !bookingAddress.getState().trim().equalsIgnoreCase("")) {
                    address.append(bookingAddress.getState());
                    address.append(" ");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return address.toString();
    }

    /**
     * Sets item visibility from the login user's flags. With no login user, the two switch items
     * keep their inflated visibility and the new-booking item is hidden.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_actionbar_main, menu);

        if (MainApplication.getLoginUser() != null && !MainApplication.getLoginUser().isIs_office_user()) {
            MenuItem item = menu.findItem(R.id.btn_switch);
            item.setVisible(false);
        }

        // For one specific package name the customer-switch item is always hidden; for others it
        // is hidden only for users who are not universal users.
        if (!getPackageName().trim().equals("au.octopuspro.app"))
        {
            if (MainApplication.getLoginUser() != null && !MainApplication.getLoginUser().isIs_universal_user())
            {
                MenuItem item = menu.findItem(R.id.btn_switch_to_customer);
                item.setVisible(false);
            }
        } else {
            MenuItem item = menu.findItem(R.id.btn_switch_to_customer);
            item.setVisible(false);
        }

        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isAllow_fieldworker_add_booking())
        {
            MenuItem item = menu.findItem(R.id.btn_new_booking);
            item.setVisible(true);
        } else {
            MenuItem item = menu.findItem(R.id.btn_new_booking);
            item.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // The extra marks the flow as a booking rather than an invoice or estimate for the
            // search-or-create screen.
            case R.id.btn_new_booking:
                Intent intent = new Intent(ContractorDashBoardNew.this, SearchOrCreateCustomerActivity.class);
                intent.putExtra( "isBookingInvoiceEstimate", "booking" );
                startActivity(intent);
                return true;

            case R.id.btn_switch:

                // The office switch and the customer switch differ only in which of
                // Utils.logOutUser's three flags they set: the first for office, the third for
                // customer; plain logout sets none.
                switchFieldWorkerToOfficeUser();

                return true;

            case R.id.btn_switch_to_customer:

                switchFieldWorkerToCustomer();

                return true;

            case R.id.btn_logout:

                Utils.logOutUser(false, false, false);

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for confirmation before switching to an office account; logout runs only from the
     * positive button, and cancelling just closes the dialog.
     */
    private void switchFieldWorkerToOfficeUser()
    {

        try {
            // show at system default dashboard
            AlertDialog switchAccountDialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                    .setTitle(getResources().getString(R.string.please_confirm))
                    .setMessage(MainApplication.sLastActivity.getString(R.string.switch_account_office_user))
                    .setPositiveButton(getString(R.string.switch_account), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                            Utils.logOutUser(true, false, false);
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();

            // Button colours are set in onShow because an AlertDialog's buttons exist only once
            // the dialog is shown.
            switchAccountDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    switchAccountDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
                    switchAccountDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
                }
            });

            if (!isFinishing()) {
                switchAccountDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Same confirmation flow as the office switch, but with the customer message and the customer
     * flag passed to logout.
     */
    private void switchFieldWorkerToCustomer() {

        try {
            // show at system default dashboard
            AlertDialog switchAccountDialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                    .setTitle(getResources().getString(R.string.please_confirm))
                    .setMessage(MainApplication.sLastActivity.getString(R.string.switch_account_customer_user))
                    .setPositiveButton(getString(R.string.switch_account), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                            Utils.logOutUser(false, false, true);
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();

            switchAccountDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    switchAccountDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
                    switchAccountDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
                }
            });

            if (!isFinishing()) {
                switchAccountDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    // true when the booking still has future visits
    private boolean getNextVisit(Booking booking) {

        // booking must be non-null because its id is read; a null list returned here would throw
        // on isEmpty.
        List<BookingMultipleDays> bookingMultipleDaysList = BookingMultipleDays.getFutureVisitsByDateTime(booking.getId());

        if (bookingMultipleDaysList.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * If super.onDestroy throws, the map view is not destroyed and only a log line is written.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            mMapView.onDestroy();
        } catch (Exception e) {
            Log.e("Map Exception", "Exception on Map onDestroy()");
        }
    }

    @Override
    public void onLowMemory() {
        try {
            super.onLowMemory();
            mMapView.onLowMemory();
        } catch (Exception e) {
            Log.e("Map Exception", "Exception on Map onLowMemory()");
        }
    }

    /**
     * Re-selects the stored date on the calendar fragment; a null fragment is caught and reported
     * to Crashlytics.
     */
    public void refreshSelectedDate() {

        try {
            rCalendarFragment.setSelected(mSlLocalDateTime);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Must be called before the leave-now dialog succeeds, because that callback writes to the
     * tv_on_my_way stored here.
     */
    public void setCurrentBooking(BookingDashboard currentBookingDashboard, TextView tv_on_my_way) {
        this.currentBookingDashboard = currentBookingDashboard;
        this.tv_on_my_way = tv_on_my_way;
    }

    /**
     * Public and shared with whoever calls setCurrentBooking; it stays null until then.
     */
    public TextView tv_on_my_way;

    // "I'm On My Way"
    // on click open dialog
    private void openLeaveNowDialog(BookingDashboard bookingDashboard) {
        // Visits flagged as added offline only show a snackbar, because the leave-now dialog is
        // not offered for them.
        try {
            if (!bookingDashboard.getBookingMultipleDays().isIs_added_offline()) {

                // On success the stored label switches to "have arrived" and becomes visible; the
                // calendar date is refreshed only when the last activity is a dashboard of this
                // type. Failures and the int-action success are ignored.
                DialogFragment leaveNowDialog = LeaveNowDialog.getInstance(this, bookingDashboard, false, new GeneralCallback() {

                    @Override
                    public void onSuccess() {
                        try {
                            tv_on_my_way.setText(R.string.have_arrived);
                            tv_on_my_way.setVisibility(View.VISIBLE);

                            if (MainApplication.sLastActivity instanceof ContractorDashBoardNew) {
                                ((ContractorDashBoardNew) MainApplication.sLastActivity).refreshSelectedDate();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onSuccess(int action) {

                    }

                    @Override
                    public void onFailed() {

                    }
                });

                // The dialog is shown only while this activity isn't finishing.
                if (!(this instanceof ContractorDashBoardNew) || !this.isFinishing()) {
                    leaveNowDialog.show(getSupportFragmentManager(), "LeaveNowDialog");
                }

            } else {
                MsgWrapper.showSnackBar(my_toolbar, getString(R.string.Offline_mode_booking));
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Shows the running-late dialog for the given booking, passing false as its third argument;
     * exceptions are printed and reported to Crashlytics.
     */
    private void openRunningLateDialog(BookingDashboard bookingDashboard) {

        try {

            DialogFragment runningLateDialog = RunningLateDialog.getInstance(this, bookingDashboard, false);

            if (!(this instanceof ContractorDashBoardNew) || !this.isFinishing()) {
                runningLateDialog.show(getSupportFragmentManager(), "RunningLateDialog");
            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Shows the no-longer-attending dialog for the given booking under a fixed fragment tag,
     * skipping it while the activity is finishing.
     */
    private void openNoLongerAttendingDialog(BookingDashboard bookingDashboard) {
        try {
            DialogFragment noLongerAttendingDialog = NoLongerAttendingDialog.getInstance(this, bookingDashboard);

            if (!(this instanceof ContractorDashBoardNew) || !this.isFinishing()) {
                noLongerAttendingDialog.show(getSupportFragmentManager(), "NoLongerAttendingDialog");
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Null-guarded because map listeners can fire before or after the refresh layout is assigned;
     * every call shown passes true.
     */
    private void enableDisableSwipeRefresh(boolean enable) {
        if (mPullRefreshScrollView != null)
            mPullRefreshScrollView.setEnabled(enable);
    }
}
