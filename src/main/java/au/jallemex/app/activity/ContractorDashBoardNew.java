/*
 * Runs the contractor's main dashboard screen. onCreate binds the layout's views and reads the
 * launch extras, then hands off to afterViews, which sets up the window, the agreement, guide or
 * timezone prompt, the map view, pull-to-refresh, the next-booking button, alarm handling and a
 * week calendar fragment. The selected day lives in mSlLocalDateTime: the calendar listener and
 * the next-booking button both write it, and the button also reads it to find the following day
 * with bookings. onResume runs again on every return to the screen and refreshes the sync time,
 * badges, selected date, gray marker icon and update prompt.
 */
package au.jallemex.app.activity;
import android.animation.Animator;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.R;
import au.jallemex.app.Utils.DashCalUtils;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.NotificationUtils;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.bookingDetails.StartJobBookingDetailsActivity;
import au.jallemex.app.activity.newbooking.SearchOrCreateCustomerActivity;
import au.jallemex.app.adapter.BookingDashBoardNewPagerAdapter;
import au.jallemex.app.adapter.WindowInfoMarkerAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.AcceptStatusResponse;
import au.jallemex.app.api.respone.DateSettingResponse;
import au.jallemex.app.api.respone.GeAlltRejectedQuestionsResponse;
import au.jallemex.app.api.respone.Location.LegsResponse;
import au.jallemex.app.api.respone.Location.LocationResponse;
import au.jallemex.app.api.respone.Location.RoutesResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllNotification;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.BookingStatus;
import au.jallemex.app.db.table.RejectedAnswers;
import au.jallemex.app.db.table.User;
import au.jallemex.app.db.table.Weather;
import au.jallemex.app.dialog.NeedMoreTimeDialog;
import au.jallemex.app.dialog.TodayProcessNotAttendingDialog;
import au.jallemex.app.dialog.UnableToStartJobDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.AddNextScheduleVisitDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.CollectPaymentBookingDetailsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.FinishJobStatusBookingDetailsDialog;
import au.jallemex.app.dialog.dashboard.AcceptDeclineServicesAlarmDialog;
import au.jallemex.app.dialog.dashboard.LeaveNowDialog;
import au.jallemex.app.dialog.dashboard.NoLongerAttendingDialog;
import au.jallemex.app.dialog.dashboard.PreviousDayJobAlarmDialog;
import au.jallemex.app.dialog.dashboard.RunningLateDialog;
import au.jallemex.app.entities.WrappViewPager.WrapContentViewPager;
import au.jallemex.app.fontawesome.TextAwesome;
import au.jallemex.app.fontawesome.TextCustomeAwesome;
import au.jallemex.app.fragment.WorkAroundMapView;
import au.jallemex.app.fragment.dashboardCalendar.RWeekCalendar;
import au.jallemex.app.interfaces.AddNextScheduleVisitCallBack;
import au.jallemex.app.interfaces.CalenderListener;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.app.receiver.AcceptDeclineServicesAlarmReceiver;
import au.jallemex.app.receiver.ArrivedJobAlarmReceiver;
import au.jallemex.app.receiver.AwaitingUpdateBookingAlarmReceiver;
import au.jallemex.app.receiver.FinishJobAlarmReceiver;
import au.jallemex.app.receiver.LeaveNowAlarmReceiver;
import au.jallemex.app.receiver.PreviousDayJobAlarmReceiver;
import au.jallemex.app.receiver.StartJobAlarmReceiver;
import au.jallemex.app.service.TrackingServiceNew;
import au.jallemex.app.singleton.ProfileSignelton;
import au.jallemex.app.view.BottomNavigation;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.koushikdutta.ion.Ion;
import com.readystatesoftware.viewbadger.BadgeView;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import me.leolin.shortcutbadger.ShortcutBadger;
import okhttp3.FormBody;

import org.joda.time.LocalDateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own map-ready and marker-click listener and as the callback for adding a next
 * scheduled visit, so those events arrive at this activity.
 */
public class ContractorDashBoardNew extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, AddNextScheduleVisitCallBack {
    /**
     * Request codes have distinct values so that each returned result can be matched to the
     * request that started it.
     */
    public static final int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 11;
    public static final int REQUEST_FINISH_JOB = 1;
    private static final int REQUEST_INVITE = 7;
    public static final int REQUEST_START_JOB = 2;

    /**
     * Static, so one builder and one dialog are shared by every instance of this activity;
     * onDestroy clears both.
     */
    static AlertDialog.Builder builderOverlayPermission;
    /**
     * Static so that the click listener built inside the static overlayPermissionDialog can
     * dismiss the dialog it belongs to. Each call replaces both this field and the builder.
     */
    static AlertDialog dialogOverlayPermission = null;

    private String TAG = "ContractorDashBoardNew";

    LinearLayout llNoBookings;

    TextView tvBookingsCount;

    TextView tvTotalCostRevenue;

    /**
     * Shown only once setDistance posts a total; getEstimateDistance hides it while it works.
     */
    TextView txtEstDistance;

    /**
     * Anchor view for the offline-booking snackbar shown from the permission handler.
     */
    Toolbar my_toolbar;

    /**
     * Anchor view for the decline snackbar and its undo action.
     */
    public BottomNavigation toolbarBottom;

    /**
     * Its current item index is used directly as an index into bookingDashboardsList.
     */
    WrapContentViewPager vpBookingList;

    FrameLayout crouton;

    LinearLayout llBookingMap;

    /**
     * Shown while a distance estimate is being computed and hidden again by setDistance.
     */
    ProgressBar progressBar;

    SwipeRefreshLayout mPullRefreshScrollView;

    LinearLayout ll_route;

    LinearLayout ll_location;

    /**
     * Set to the have-arrived text and made visible after a leave-now dialog reports success.
     */
    public TextView tv_on_my_way;

    TextView tv_goto_next_booking;

    /**
     * refreshSelectedDate re-selects mSlLocalDateTime on this calendar, which is how a finished
     * leave-now action refreshes the view.
     */
    RWeekCalendar rCalendarFragment;

    TextView tempDegree;

    ImageView ivWeather;

    /**
     * Anchor view for the snack bars shown when the time zone change request returns.
     */
    LinearLayout ll_weather;

    ViewGroup ll_dates_layout;

    ViewGroup rl_location_route;

    ViewGroup ll_toolbar_bottom;

    // Layouts
    ViewGroup ll_close_map_view;

    View elevation;

    /**
     * Must be assigned before iniMapEmpty or any lifecycle override runs; onPause, onDestroy and
     * onLowMemory catch the exception a null view would throw and only log it.
     */
    WorkAroundMapView mMapView;

    ViewGroup ll_logout_progress_bar;

    ViewGroup ll_returns;

    /**
     * Taken from the "bookingID" extra; 0 means none, and any other value makes afterViews open
     * the booking details screen straight away.
     */
    int bookingID = 0;

    /**
     * Set to true once the server zone is found to differ from the device zone. Once set,
     * checkGuide no longer starts the profile completeness check.
     */
    boolean isRestart;

    /**
     * Read together with isSync and notFirstVisit when the contract prompt is put off: only when
     * all three are false does the flow continue with getTimezone() instead of checkGuide().
     */
    boolean isFromLogin = false;

    boolean isSync = false;

    /**
     * While this and isRestart are both false, checkGuide runs the profile completeness check, but
     * only in the au.jallemex.app package.
     */
    boolean notFirstVisit;

    private TextView syncTime;

    /**
     * Null until the async map callback in iniMapEmpty runs, so code that needs the map must not
     * run before that callback.
     */
    private GoogleMap googleMap;

    /**
     * Becomes complete only in afterViews, where the application's package name is appended to
     * this prefix.
     */
    private String url = "http://market.android.com/details?id=";

    /**
     * Starts empty and never null here, so the null checks in the click handlers only guard
     * against later reassignment; an empty list makes both map buttons do nothing.
     */
    private List<BookingDashboard> bookingDashboardsList = new ArrayList<>();

    /**
     * Markers keyed by exact coordinates, so two addresses with the same latitude and longitude
     * share one marker; only the UI-thread runnables write to it, except for the clear at the
     * start of fromDashboard.
     */
    private Map<LatLng, Marker> mapMarkers = new HashMap<>();

    public DashCalUtils calUtils;

    public BookingDashBoardNewPagerAdapter pagerAdapter;

    /**
     * Index into bookingDashboardsList of the booking selected after markers are built; at -1,
     * get(-1) in fromDashboard throws and its inner catch skips the selection step.
     */
    private int lastPagerIndex = -1;

    /**
     * Gray icon for bookings that are not selected; notSelectedMarker builds it the first time it
     * is needed and then reuses it.
     */
    private BitmapDescriptor markIconGray;

    /**
     * Booking that the leave-now and running-late dialogs are built for; it is read when the
     * permission result arrives, so it must be set before the permission request.
     */
    public BookingDashboard currentBookingDashboard;

    /**
     * Replaced in onCreate by savedInstanceState, which is null on a fresh launch, and then passed
     * to the map view's onCreate.
     */
    Bundle bundle = new Bundle();

    /**
     * These three badges are created at the end of setBottomToolBar and stay null until it has
     * run.
     */
    private BadgeView notificationBadgeView;
    private BadgeView messagesBadgeView;
    private BadgeView bookingBadgeView;
    String packageName;
    /**
     * Mirrors the dialog's "never ask again" checkbox. Both buttons read it, so the preference is
     * written only when the user confirms or declines.
     */
    private boolean isNeverAskMeChecked = false;
    /**
     * Is passed to the dashboard query and, together with isShowFieldworkerShare, decides whether
     * the totals row is visible. In onActivityResult it also gates the collect-payment dialog for
     * completed bookings.
     */
    private boolean isShowBillingInfo;
    /**
     * Starts true, so the totals row is shown by default even when billing info is off.
     */
    private boolean isShowFieldworkerShare = true;
    /**
     * Only read in the show check at the end of updateNeeded, where true means the update-needed
     * prompt is built but never shown.
     */
    private boolean isTimeZoneDialogShow = false;
    /**
     * Set just before the update-needed dialog is shown. It is cleared by that dialog's buttons,
     * by fragment callbacks and by the catch block, so a second update-needed prompt cannot be
     * stacked on an open one.
     */
    private boolean isUpdateNeedDialogShow = false;
    /**
     * Read by both show checks, so while it is true neither the awaiting-update prompt nor the
     * update-needed prompt is displayed.
     */
    private boolean isAlarmShow = false;
    /**
     * Set when the awaiting-update dialog is shown and cleared only by its update button. While it
     * is true, updateNeeded will not call showAwaitingUpdateDialog and that method's own show
     * check refuses a second dialog.
     */
    private boolean isShowAwaitingUpdateDialog = false;
    /**
     * When true, autoSyncAfter24Hours syncs even if today's date is already stored. It is reset to
     * false on the worker thread only after saveUpdatedBooking returns without throwing.
     */
    private boolean forceSync = false;

    /**
     * The day selected on the dashboard. afterViews sets it to now, and it is later replaced by
     * calendar selections and by the next-booking button.
     */
    LocalDateTime mSlLocalDateTime;
    /**
     * Is set to the card the user swiped to in onPageSelected. It stays on the previous card until
     * the first page change, and it is public so other classes can read it.
     */
    public BookingDashboard selectedBookingDashboard;
    /**
     * Marker whose info window this class last opened, kept so that a second tap on the same
     * marker closes it.
     */
    Marker lastOpenned = null;
    /**
     * Position in the awaiting-update list of the next booking to offer. It only grows and is
     * never reset here, so a booking skipped for having an action today stays skipped for the
     * lifetime of this activity instance.
     */
    int indexOfAwaitingUpdateBookingsWithoutTodayProcess = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the saved state so that afterViews can forward it to the map view.
        bundle = savedInstanceState;
        setContentView(R.layout.activity_contractor_dashboard_new);
        llNoBookings = findViewById(R.id.llNoBookings);
        tvBookingsCount = findViewById(R.id.txt_bookings_count_new);
        tvTotalCostRevenue = findViewById(R.id.txt_total_cost_revenue_m);
        txtEstDistance = findViewById(R.id.txtEstDistance);
        my_toolbar = findViewById(R.id.my_toolbar);
        toolbarBottom = findViewById(R.id.bottom_nav);
        vpBookingList = findViewById(R.id.vp_booking_list);
        crouton = findViewById(R.id.crouton);
        llBookingMap = findViewById(R.id.ll_booking_map);
        progressBar = findViewById(R.id.progress_bar_m);
        mPullRefreshScrollView = findViewById(R.id.dashScrollview_new);
        ll_route = findViewById(R.id.ll_route);
        ll_location = findViewById(R.id.ll_location_m);
        tv_goto_next_booking = findViewById(R.id.tv_goto_next_booking);
        tempDegree = findViewById(R.id.m_tempDegree);
        ivWeather = findViewById(R.id.imageview_weather_info_new);
        ll_weather = findViewById(R.id.ll_weather);
        ll_dates_layout = findViewById(R.id.ll_dates_layout);
        rl_location_route = findViewById(R.id.rl_location_route);
        ll_toolbar_bottom = findViewById(R.id.ll_toolbar_bottom);
        ll_close_map_view = findViewById(R.id.ll_close_map_view);
        elevation = findViewById(R.id.elevation);
        mMapView = findViewById(R.id.mapView);
        ll_logout_progress_bar = findViewById(R.id.ll_logout_progress_bar);
        ll_returns = findViewById(R.id.ll_returns);
        // Reads every extra with a default, so a launch without extras gives bookingID 0 and all
        // flags false.
        if (this.getIntent() != null) {
            this.bookingID = this.getIntent().getIntExtra("bookingID", 0);
            this.isRestart = this.getIntent().getBooleanExtra("isRestart", false);
            this.isFromLogin = this.getIntent().getBooleanExtra("isFromLogin", false);
            this.isSync = this.getIntent().getBooleanExtra("isSync", false);
            this.notFirstVisit = this.getIntent().getBooleanExtra("notFirstVisit", false);
        }
        // Must run after all the findViewById calls above, because afterViews uses these fields at
        // once, for example ll_dates_layout and mMapView.
        this.afterViews();
    }

    public void afterViews() {
        Utils.setHardwareAcceleratedON(this.getWindow());
        MainApplication.sLastActivity = this;
        if (MainApplication.getLoginUser() != null) {
            isShowBillingInfo = MainApplication.getLoginUser().isShow_billing_info_for_fieldworker();
            isShowFieldworkerShare = MainApplication.getLoginUser().isShow_fieldworker_share();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Lays content out under the status bar. The padding on ll_dates_layout below, equal
            // to the status bar height, keeps the date row from being drawn beneath it.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // Declare the window to inform the system that this window will be responsible for drawing the background of the system bar
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            ll_dates_layout.setPadding(0, getStatusBarHeight(), 0, 0);

            // Set the status bar color
            this.getWindow().setStatusBarColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimaryDark));
        }

        if (MainApplication.getLoginUser() != null) {
            // String concatenation turns the id and name into text. These static fields keep the
            // current user's values until some other code overwrites them.
            Constants.COMPANY_ID = "" + MainApplication.getLoginUser().getCompany_id();
            Constants.COMPANY_NAME = "" + MainApplication.getLoginUser().getCompany_name();
        }

        // A pending agreement change takes precedence, so when it is set neither checkGuide nor
        // getTimezone runs from here.
        SharedPreferences sharedpreferences = MainApplication.getContext().getSharedPreferences("contractor_agreement_change", Context.MODE_PRIVATE);
        boolean isContractorAgreementChanged = sharedpreferences.getBoolean("is_contractor_agreement_changed", false);
        if (isContractorAgreementChanged) {
            signupNewContractorAgreement();
        } else {
            if (isFromLogin || isSync || notFirstVisit) {
                checkGuide();
            } else {
                getTimezone();
            }
        }
        // A failure in map setup is logged to Crashlytics, and the rest of afterViews still runs.
        try {
            mMapView.onCreate(bundle);
            // Dragging the map turns off pull-to-refresh, so a downward map drag is not taken as a
            // refresh gesture. Returning false leaves the touch event to the map.
            mMapView.setOnMovedListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    enableDisableSwipeRefresh(false);
                    return false;
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // A non-zero bookingID from the launch intent opens that booking's details on top of the
        // dashboard.
        if (bookingID != 0) {
            Intent intent = new Intent(this, BookingDetailesActivityNew.class);
            intent.putExtra("bookingID", bookingID);
            startActivity(intent);
        }
        setCustomActionBar();
        setBottomToolBar();
        // Starts the dashboard calendar helper on today's date.
        calUtils = new DashCalUtils();
        calUtils.setDashSelectedDate(DashCalUtils.getNow());

        packageName = getApplicationContext().getPackageName();
        url = url + packageName;
        mPullRefreshScrollView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When offline, the refresh spinner is dismissed by hand, since no data update
                // will run to end it.
                if (MainApplication.isConnected) {
                    updatedData();
                } else {
                    MsgWrapper.MsgBookingIsEditedOffline();
                    dismissPullToRefresh();
                }
            }
        });

        // Values are converted from dp to px, so the refresh indicator starts 64dp from the top
        // and settles at 80dp, below the top bar rather than under it.
        mPullRefreshScrollView.setProgressViewOffset(false, Utils.dp2pxInt(64), Utils.dp2pxInt(80));
        mPullRefreshScrollView.setColorSchemeColors(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));

        Utils.setBackgroundColor(tv_goto_next_booking, ContextCompat.getColor(MainApplication.sContext, R.color.colorPrimary));
        tv_goto_next_booking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looks up bookings on dates after the selected day. The first result's start date
                // is cut to midnight, so a booking starting at 14:35 selects 00:00:00.000 of that
                // same day, and refreshSelectedDate then shows the whole day.
                List<BookingDashboard> mBookingsNextList = BookingDashboard.getBookingDashboardByNextDate(MainApplication.getLoginUser(), mSlLocalDateTime.toDate());
                if (mBookingsNextList != null && !mBookingsNextList.isEmpty()) {
                    Calendar c = Calendar.getInstance();
                    c.setTime(mBookingsNextList.get(0).getStart_date());
                    // reset hour, minutes, seconds and millis
                    c.set(Calendar.HOUR_OF_DAY, 0);
                    c.set(Calendar.MINUTE, 0);
                    c.set(Calendar.SECOND, 0);
                    c.set(Calendar.MILLISECOND, 0);
                    mSlLocalDateTime = new LocalDateTime(c.getTimeInMillis());
                    refreshSelectedDate();
                } else {
                    Snackbar.make(view, getString(R.string.there_are_no_bookings), Snackbar.LENGTH_LONG).show();
                }
            }
        });
        // The "type" extra, with -1 meaning absent, chooses which alarm dialog to open.
        checkAlarms();// check alarm for leave now, running late, no longer attending and previous day

        autoSyncAfter24Hours();

        getRoute();

        getJobLocation();

        closeMapView();

        forceAcceptAndDeclineServices();
        // When the activity is opened from an alarm screen, that kind of alarm is not prepared
        // again. The leave-now and previous-day alarms each check their own extra.
        if (!getIntent().getBooleanExtra("from_alarm_screen", false)) {
            prepareLeaveNowAlarms();
        }

        if (!getIntent().getBooleanExtra("from_prev_alarm_screen", false)) {
            preparePreviousDayAlarm();
        }

        prepareAcceptDeclineAlarm();
        shouldRunTrackingServiceNew();

        prepareAwaitingUpdateBookingAlarm();

        prepareStartJobAlarm();
        prepareFinishJobAlarm();
        prepareArrivedJobAlarm();

        // The week calendar is placed in calendar_container. Its date picks drive database
        // loading, and it receives mPullRefreshScrollView so it can turn swipe refresh on or off.
        try {
            // setup fragments
            rCalendarFragment = new RWeekCalendar();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.calendar_container, rCalendarFragment);
            transaction.commit();
            CalenderListener cal = new CalenderListener() {
                @Override
                public void onSelectPicker() {

                }

                @Override
                public void onSelectDate(LocalDateTime pSDate) {
                    Calendar c = Calendar.getInstance();
                    c.setTime(pSDate.toDate());
                    selectedDateFromDatabase(c);
                    mSlLocalDateTime = pSDate;
                }
            };
            rCalendarFragment.setCalenderListener(cal);
            rCalendarFragment.setSwipeEnableListener(mPullRefreshScrollView);

            // Starts the selection on the current date and time. Date-based lookups such as the
            // next-booking button depend on this value.
            this.mSlLocalDateTime = new LocalDateTime();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the dialog matching the alarm that started the activity. For types 1 to 3, the booking
     * is looked up by booking_id, visit_id and is_base (defaults 0, 0 and 1). When no dashboard
     * row or booking is found, the lock screen is stopped instead of showing a dialog.
     */
    private void checkAlarms() {
        try {
            if (getIntent() != null && getIntent().getIntExtra("type", -1) != -1) {
                int type = getIntent().getIntExtra("type", -1);
                switch (type) {
                    case 1:// leave now
                        BookingDashboard dash = BookingDashboard.getBookingDashboardByBookingVisitId(getIntent().getIntExtra("booking_id", 0), getIntent().getIntExtra("visit_id", 0), getIntent().getIntExtra("is_base", 1));
                        if (dash != null && dash.getBooking() != null) {
                            isAlarmShow = true;
                            openLeaveNowDialog(dash);
                        } else {
                            NotificationUtils.stopLockScreen(true);
                        }
                        forceSync = true;
                        break;
                    case 2:// running late
                        BookingDashboard dash1 = BookingDashboard.getBookingDashboardByBookingVisitId(getIntent().getIntExtra("booking_id", 0), getIntent().getIntExtra("visit_id", 0), getIntent().getIntExtra("is_base", 1));
                        if (dash1 != null && dash1.getBooking() != null) {
                            isAlarmShow = true;
                            openRunningLateDialog(dash1);
                        } else {
                            NotificationUtils.stopLockScreen(true);
                        }
                        forceSync = true;
                        break;
                    case 3:// no longer attending
                        BookingDashboard dash2 = BookingDashboard.getBookingDashboardByBookingVisitId(getIntent().getIntExtra("booking_id", 0), getIntent().getIntExtra("visit_id", 0), getIntent().getIntExtra("is_base", 1));
                        if (dash2 != null && dash2.getBooking() != null) {
                            isAlarmShow = true;
                            openNoLongerAttendingDialog(dash2);
                        } else {
                            NotificationUtils.stopLockScreen(true);
                        }
                        forceSync = true;
                        break;

                    case 4:// previous day

                        try {
                            isAlarmShow = true;
                            // The previous-day alarm reads its booking id from
                            // "alarm_id_booking_id" and defaults showReminderMe to true when the
                            // extra is absent.
                            int bookingID = getIntent().getIntExtra("alarm_id_booking_id", 0);
                            int visitID = getIntent().getIntExtra("visit_id", 0);
                            boolean isShowReminderMe = getIntent().getBooleanExtra("showReminderMe", true);

                            PreviousDayJobAlarmDialog attendingNotAttending = PreviousDayJobAlarmDialog.newInstance(this, bookingID, isShowReminderMe, visitID, false);
                            // The dialog is shown only while the activity is not finishing.
                            if (!(this instanceof ContractorDashBoardNew) || !isFinishing()) {
                                attendingNotAttending.show(getSupportFragmentManager(), "AttendingNotAttending");
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                        break;

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Works on a background thread. It needs a connection, an authorized cached profile,
     * completeness below 100 and notFirstVisit false: at 85 the guide opens, at 100 it does not.
     * Any exception is recorded to Crashlytics.
     */
    public void checkLess100ProfileCompletness() {
        // opens the user guide when the profile is less than 100% complete
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (MainApplication.isConnected) {
                        ProfileResponse mProfileResponse = ProfileSignelton.INSTANCE.getProfileResponse();
                        if (mProfileResponse != null && mProfileResponse.getAuthrezed()) {
                            if (mProfileResponse.getUserProfileObject().getProfileCompleteness().intValue() < 100 && !notFirstVisit) {
                                Intent intent = new Intent(ContractorDashBoardNew.this, UserGuide.class);
                                startActivity(intent);
                            }
                        }
                    }
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    ex.printStackTrace();
                }
            }
        });
        thread.start();
    }

    @Override
    protected void onResume() {
        // Lifecycle and map resume are in their own try block, so a map failure does not stop the
        // data refresh in the next block.
        try {
            super.onResume();
            MainApplication.sLastActivity = this;
            toolbarBottom.setSelectedItem();
            mMapView.onResume();
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        // Updates the last-sync label and the badges, then reloads data for the selected day.
        try {
            changeLastUpdateTime();
            setBadgeViewForBottomToolBar();
            refreshSelectedDate();
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        try {
            // The gray marker icon is made from a view-rendered bitmap. If that fails, the
            // exception is only printed.
            Bitmap markIconGrayView = Utils.getMarkerBitmapFromView(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_666));
            markIconGray = BitmapDescriptorFactory.fromBitmap(markIconGrayView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!isUpdateNeedDialogShow)
            updateNeeded();

        SharedPreferences sharedpreferences = MainApplication.getContext().getSharedPreferences("contractor_agreement_change", Context.MODE_PRIVATE);
        boolean isContractorAgreementChanged = sharedpreferences.getBoolean("is_contractor_agreement_changed", false);
        // Unlike afterViews, a resume prompts for the new agreement only when
        // isPassThreeDayForLastAgreementChanged also returns true.
        if (isContractorAgreementChanged && isPassThreeDayForLastAgreementChanged())
            signupNewContractorAgreement();
    }

    /**
     * Attaches navigation to each bottom bar item only when findViewById found its row. Every item
     * fades to its screen, and messages first requires a connection.
     */
    private void setBottomToolBar() {
        LinearLayout ll_booking = findViewById(R.id.ll_booking);
        TextView ta_booking = findViewById(R.id.ta_booking);
        LinearLayout ll_messages = findViewById(R.id.ll_messages);
        TextCustomeAwesome ta_messages = findViewById(R.id.ta_messages);
        LinearLayout ll_calendar = findViewById(R.id.ll_calendar);
        LinearLayout ll_notification = findViewById(R.id.ll_notification);
        TextAwesome ta_notification = findViewById(R.id.ta_notification);

        if (ll_messages != null) {
            ll_messages.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (MainApplication.isConnected) {
                        Intent intent = new Intent(ContractorDashBoardNew.this, BottomBarMessagesActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            });
        }
        if (ll_calendar != null) {
            ll_calendar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ContractorDashBoardNew.this, CalendarActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            });
        }

        if (ll_notification != null) {
            ll_notification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ContractorDashBoardNew.this, NotificationActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            });
        }
        if (ll_booking != null) {
            ll_booking.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ContractorDashBoardNew.this, BottomBarBookingActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            });
        }
        // Each badge is attached to an icon view rather than to its clickable row, using the
        // application context.
        notificationBadgeView = new BadgeView(getApplicationContext(), ta_notification);
        messagesBadgeView = new BadgeView(getApplicationContext(), ta_messages);
        bookingBadgeView = new BadgeView(getApplicationContext(), ta_booking);

    }


    /**
     * Sets the notification badge from the local unseen count, then starts the message and booking
     * badge refreshes on their own threads. Because of that, only the notification part is
     * finished when this method returns.
     */
    private void setBadgeViewForBottomToolBar() {

        try {

            // This count drives both the launcher icon badge (ShortcutBadger) and the in-app
            // notification badge, so the two always show the same number.
            int countNotification = AllNotification.getUnSeenNotifications();
            String strCountNotification = "" + countNotification;

            // A count of zero or below clears the launcher count and hides the in-app badge. Any
            // positive value, for example 3, is shown as the text "3".
            if (countNotification > 0) {
                try {
                    ShortcutBadger.applyCount(ContractorDashBoardNew.this, countNotification);
                    // When isActivated is false, the badge is also given position 2 and text size
                    // 9 before show(). When it is true, only the text is replaced.
                    if (notificationBadgeView.isActivated()) {
                        notificationBadgeView.setText(strCountNotification);
                    } else {
                        notificationBadgeView.setText(strCountNotification);
                        notificationBadgeView.setBadgePosition(2);
                        notificationBadgeView.setTextSize(9);
                        notificationBadgeView.show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }


            } else {
                // The launcher count is removed before the null check, so a missing badge view
                // does not stop the icon count from being cleared.
                try {
                    ShortcutBadger.removeCount(ContractorDashBoardNew.this);
                    if (notificationBadgeView != null) {
                        notificationBadgeView.hide();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

            // Both calls return at once, and their counts reach the UI later through
            // onPostMessagesBadge and onPostBookingBadge.
            setMessagesBadgeView();
            setBookingBadgeView();


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Called from the worker thread in setMessagesBadgeView. The badge work is posted to the UI
     * thread of whatever activity is currently last, not necessarily this one, and it is dropped
     * when there is none.
     */
    public void onPostMessagesBadge(int intMessages) {

        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                public void run() {

                    try {

                        String strCountMessages = "" + intMessages;

                        // A count of 0 hides the badge. A positive count such as 5 shows "5". When
                        // isActivated is false, the badge is also given its position and size,
                        // then show() and invalidate() are called.
                        if (intMessages > 0) {
                            if (messagesBadgeView.isActivated()) {
                                messagesBadgeView.setText(strCountMessages);
                            } else {
                                messagesBadgeView.setText(strCountMessages);
                                messagesBadgeView.setBadgePosition(2);
                                messagesBadgeView.setTextSize(9);
                                messagesBadgeView.show();
                                messagesBadgeView.invalidate();
                            }

                        } else {
                            if (messagesBadgeView != null) {
                                messagesBadgeView.hide();
                            }

                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * Does the same job as onPostMessagesBadge for the booking badge. It takes a long because
     * Booking.getUnknownCountBookingsByUser returns one.
     */
    public void onPostBookingBadge(long intBookings) {

        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                public void run() {


                    try {

                        // String concatenation turns the long into text, so 12L becomes "12".
                        String strCountBookings = "" + intBookings;
                        if (intBookings > 0) {
                            try {
                                if (bookingBadgeView.isActivated()) {
                                    bookingBadgeView.setText(strCountBookings);
                                } else {
                                    bookingBadgeView.setText(strCountBookings);
                                    bookingBadgeView.setBadgePosition(2);
                                    bookingBadgeView.setTextSize(9);
                                    bookingBadgeView.show();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        } else {
                            try {
                                if (bookingBadgeView != null) {
                                    bookingBadgeView.hide();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

        }

    }


    /**
     * Shared click handler for the toolbar. It only reacts to the search view's id and ignores
     * every other view it is attached to.
     */
    private class ActionBarListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.txtSearchActivity)
                startActivity(new Intent(ContractorDashBoardNew.this, SearchActivity.class));
        }
    }


    /**
     * Counts messages off the UI thread, because the count comes from Utils.Messages and may not
     * be instant. It then hands the result to onPostMessagesBadge.
     */
    public void setMessagesBadgeView() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int messagesCount = Utils.Messages.INSTANCE.getCount();

                    // Falls back to getCount(0) only when the no-argument count is exactly zero. A
                    // non-zero first result is used as it is.
                    if (messagesCount == 0) {
                        messagesCount = Utils.Messages.INSTANCE.getCount(0);
                    }
                    onPostMessagesBadge(messagesCount);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Counts the logged-in user's bookings on a new thread. With no logged-in user, nothing is
     * posted and the booking badge keeps its current state.
     */
    public void setBookingBadgeView() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (MainApplication.getLoginUser() != null) {
                        long bookingCount = Booking.getUnknownCountBookingsByUser(MainApplication.getLoginUser());
                        onPostBookingBadge(bookingCount);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Installs my_toolbar as the action bar and wires the menu and search views. It also caches
     * syncTime, which changeLastUpdateTime writes to, so this has to run before any last-update
     * refresh.
     */
    private void setCustomActionBar() {

        try {
            setSupportActionBar(my_toolbar);

            // Each view is looked up by id and null-checked, so a layout that lacks the menu or
            // search view simply gets no listener.
            LinearLayout mMenuButton = (LinearLayout) findViewById(R.id.menuButton);
            syncTime = (TextView) findViewById(R.id.sync_time);

            if (mMenuButton != null) {
                mMenuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(ContractorDashBoardNew.this, HomesActivity.class);
                        ContractorDashBoardNew.this.startActivity(i);
                        // The custom enter and exit animations must be set right after
                        // startActivity to take effect for this transition.
                        ContractorDashBoardNew.this.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);

                    }
                });
            }


            // One ActionBarListener instance serves the search view. Its onClick checks the id
            // again before opening SearchActivity.
            TextView txtSearch = (TextView) findViewById(R.id.txtSearchActivity);
            ActionBarListener actionBarListener = new ActionBarListener();
            if (txtSearch != null) {
                txtSearch.setOnClickListener(actionBarListener);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Syncs once per calendar day, or sooner when forceSync is set.
    private void autoSyncAfter24Hours() {
        // Without a connection nothing happens and the stored date is left unchanged, so the sync
        // is tried again on the next call.
        if (MainApplication.isConnected) {
            // The stored value is the millisecond time of local midnight on the day of the last
            // successful sync. It reads as 0 when no sync has happened yet, which never equals a
            // real midnight.
            final SharedPreferences preferences = MainApplication.getContext().getSharedPreferences("SYNCED", MODE_PRIVATE);
            final long syncedDate = preferences.getLong("syncedDate", 0);
            final Calendar currentCalendar = Calendar.getInstance();
            // Truncating today to 00:00:00.000 turns the check into "same calendar day". For
            // example, a sync at 23:50 stores that day's midnight, and a call at 00:10 the next
            // morning sees a different midnight and syncs again.
            currentCalendar.set(Calendar.HOUR_OF_DAY, 0);
            currentCalendar.set(Calendar.MINUTE, 0);
            currentCalendar.set(Calendar.SECOND, 0);
            currentCalendar.set(Calendar.MILLISECOND, 0);

            // This check runs on the calling thread, so two calls made before the first worker
            // finishes can each start their own sync thread.
            if (syncedDate != currentCalendar.getTimeInMillis() || forceSync) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // If saveUpdatedBooking throws, the date is not stored and forceSync
                            // stays set, so the next call retries.
                            HelloActivity.saveUpdatedBooking();

                            // apply() writes asynchronously. The new date is visible to the next
                            // getLong from this same SharedPreferences at once, even before it
                            // reaches disk.
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putLong("syncedDate", currentCalendar.getTimeInMillis());
                            editor.apply();
                            // forceSync is written from the worker thread and read on the caller's
                            // thread without synchronization.
                            forceSync = false;

                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // onResume is re-run only when this dashboard is still
                                            // the current activity. If the user has moved to
                                            // another screen, the refresh waits for the normal
                                            // lifecycle.
                                            if (MainApplication.sLastActivity instanceof ContractorDashBoardNew) {
                                                onResume();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * A manual, pull-to-refresh style sync. It fetches through Utils.getSyncData on a new thread,
     * re-enters onResume on success, and always dismisses the refresh spinner, whether the fetch
     * succeeds or fails.
     */
    public void updatedData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If this throws, the onResume refresh is skipped. The exception is recorded
                    // to Crashlytics and a server-error message is shown instead.
                    Utils.getSyncData();
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Same guard as in autoSyncAfter24Hours: the refresh only runs
                                // while this dashboard is the last activity.
                                if (MainApplication.sLastActivity instanceof ContractorDashBoardNew) {
                                    onResume();
                                }
                            }
                        });
                    }
                    // dismissPullToRefresh is called from the worker thread, not inside the posted
                    // Runnable.
                    dismissPullToRefresh();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    // MsgWrongFromServer is called from the worker thread too, so any UI work it
                    // does has to be posted by itself.
                    MsgWrapper.MsgWrongFromServer();
                    dismissPullToRefresh();
                }
            }
        }).start();
    }

    /**
     * Builds the label from the last_update string followed by the value from
     * Utils.changeLastUpdateTime. It relies on syncTime having been set in setCustomActionBar.
     */
    public void changeLastUpdateTime() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // If formatting throws, the failure is recorded and the label is cleared
                        // rather than left stale. That clearing would itself throw if syncTime
                        // were still null.
                        String time = getString(R.string.last_update) + Utils.changeLastUpdateTime();
                        syncTime.setText(time);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        // This runs inside the catch, so an exception here is not caught and
                        // reaches the UI thread.
                        syncTime.setText("");
                    }
                }
            });
        }
    }

    /**
     * Reloads every part of the dashboard that depends on the date: counts, totals, the card
     * pager, weather and the map. Any exception is recorded and the views keep whatever they
     * showed before.
     */
    public void selectedDateFromDatabase(Calendar calendar) {

        try {
            // The list is cleared in place rather than replaced, because the adapter built below,
            // and any older adapter, hold this same reference.
            bookingDashboardsList.clear();
            bookingDashboardsList.addAll(BookingDashboard.getBookingDashboardByDate(
                    MainApplication.getLoginUser(), calendar.getTime(), isShowBillingInfo, isShowFieldworkerShare));
            // Utils.BookingCount and Utils.totalCost are read after getBookingDashboardByDate. The
            // code relies on that query having updated them for this date.
            String strBookingCount = "" + Utils.BookingCount;
            tvBookingsCount.setText(strBookingCount);
            // The totals row is shown when either flag is on. It is hidden only when both billing
            // info and field-worker share are off.
            if (isShowBillingInfo || isShowFieldworkerShare) {
                ll_returns.setVisibility(View.VISIBLE);
                String strTotalCost;
                // A total of exactly 0 uses Utils.precision1 instead of Utils.precision, so zero
                // can be formatted differently from non-zero amounts. Both are prefixed with the
                // currency from Utils.setCurrency.
                if (Utils.totalCost != 0) {
                    strTotalCost = Utils.setCurrency() + Utils.precision.format(Utils.totalCost);
                } else {
                    strTotalCost = Utils.setCurrency() + Utils.precision1.format(Utils.totalCost);
                }
                tvTotalCostRevenue.setText(strTotalCost);
            } else {
                ll_returns.setVisibility(View.GONE);
            }


            // Two paths follow. A non-empty day gets cards, weather and the full map. An empty day
            // gets a zero distance, the no-bookings panel and an empty map.
            if (!bookingDashboardsList.isEmpty()) {
                vpBookingList.setVisibility(View.VISIBLE);
                // The estimate is started before the adapter is rebuilt and only receives the
                // current list.
                getEstimateDistance(bookingDashboardsList);

                if (pagerAdapter != null) {
                    pagerAdapter.notifyDataSetChanged();
                }

                // A new adapter is created on every refresh. The notify call above only tells the
                // previous adapter that the shared list changed before it is replaced.
                pagerAdapter = new BookingDashBoardNewPagerAdapter(ContractorDashBoardNew.this, vpBookingList, bookingDashboardsList);
                vpBookingList.setAdapter(pagerAdapter);
                vpBookingList.setClipToPadding(false);
                // Keeps three pages on each side alive, so up to seven cards stay built and nearby
                // swipes do not rebuild views.
                vpBookingList.setOffscreenPageLimit(3);
                // With a single card there is nothing to peek, so the margin is left as it is.
                if (bookingDashboardsList.size() > 1) {
                    // Negative page margin lets the neighbouring cards peek in
                    int nextItemPeek = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics());
                    // Each dp value is converted and truncated to int separately before
                    // subtracting. At density 2.0 this gives 128 − 10 = 118 px, and the page
                    // margin is set to −118.
                    nextItemPeek -= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                    vpBookingList.setPageMargin(-nextItemPeek);
                }

                // The previous index is kept when it still fits. For example, index 4 on a day
                // that now has only 3 cards (indexes 0–2) resets to 0.
                if (lastPagerIndex == -1) {
                    lastPagerIndex = 0;
                } else {
                    if ((bookingDashboardsList.size() - 1) < lastPagerIndex)
                        lastPagerIndex = 0;
                }

                vpBookingList.setCurrentItem(lastPagerIndex);

                // Weather for the first display uses the calendar passed in for the selected day,
                // not the booking's own start date, together with the city of the card being
                // shown.
                getWeatherByCityIDAndDate(calendar, bookingDashboardsList.get(lastPagerIndex).getBooking().getCityID());

                llNoBookings.setVisibility(View.GONE);
                // Without Play Services the whole map container is hidden instead of initialised.
                if (Utils.checkPlayServices()) {
                    iniMap();
                } else {
                    llBookingMap.setVisibility(View.GONE);
                }

                // Adds a listener to the pager. This runs on every non-empty refresh.
                vpBookingList.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int intPosition) {

                        try {
                            // The index is saved before any other work, so the next refresh can
                            // restore this card even if the code below throws.
                            lastPagerIndex = intPosition;
                            if (bookingDashboardsList != null && !bookingDashboardsList.isEmpty()) {
                                selectedBookingDashboard = bookingDashboardsList.get(intPosition);
                                BookingDashboard bookingDashboard = bookingDashboardsList.get(intPosition);
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(bookingDashboard.getStart_date());
                                // The booking's start date is truncated to midnight before the
                                // weather lookup. The lookup compares only the formatted date.
                                cal.set(Calendar.HOUR_OF_DAY, 0);
                                cal.set(Calendar.MINUTE, 0);
                                cal.set(Calendar.SECOND, 0);
                                cal.set(Calendar.MILLISECOND, 0);
                                getWeatherByCityIDAndDate(cal, bookingDashboard.getBooking().getCityID());


                                // Virtual bookings have no site to mark. The camera is centred on
                                // the logged-in user's coordinates at zoom 6 instead. This is
                                // posted to the UI thread and skipped when no user is logged in.
                                if (bookingDashboard.getBooking().getBusiness_type() == Booking.BusinessType.virtual) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (MainApplication.getLoginUser() != null) {
                                                setAnimateMapCamera(new LatLng(MainApplication.getLoginUser().getLat(), MainApplication.getLoginUser().getLon()), 6);
                                            }
                                        }
                                    });

                                } else {
                                    showMarkers(bookingDashboard);
                                }
                            }
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }


                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        // Swipe-to-refresh is turned off while the pager is being dragged or is
                        // settling, and back on only in the idle state, so horizontal swipes are
                        // not taken as pull gestures.
                        enableDisableSwipeRefresh(state == ViewPager.SCROLL_STATE_IDLE);
                    }
                });


            } else {
                // Resets the index so the next non-empty day starts at its first card.
                lastPagerIndex = -1;

                if (pagerAdapter != null) {
                    pagerAdapter.notifyDataSetChanged();
                }

                // The distance is shown as a formatted zero plus the unit from
                // Utils.getDistanceUnit. The progress bar is hidden because no estimate is
                // running.
                String estDistance = Utils.precision.format(0L) + Utils.getDistanceUnit();
                txtEstDistance.setText(estDistance);
                txtEstDistance.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                vpBookingList.setVisibility(View.GONE);
                if (Utils.checkPlayServices()) {
                    iniMapEmpty();
                } else {
                    llBookingMap.setVisibility(View.GONE);
                }

                // The weather views are hidden here directly, since no weather lookup is started
                // for an empty day.
                llNoBookings.setVisibility(View.VISIBLE);
                tempDegree.setVisibility(View.GONE);
                ivWeather.setVisibility(View.GONE);
                ll_weather.setVisibility(View.GONE);

            }


        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

    /**
     * Resumes the map view and initialises the Maps SDK, then requests the map. The result arrives
     * later through this activity's onMapReady.
     */
    private void iniMap() {

        try {
            // If resume or initialise throws, the error is recorded and getMapAsync is still
            // called below.
            mMapView.onResume();

            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        // Sits outside the try, so an exception from getMapAsync reaches the caller. In
        // selectedDateFromDatabase that caller's own catch records it.
        mMapView.getMapAsync(this);

    }

    /**
     * Takes a list position rather than a Marker and scrolls the pager to that card with
     * animation. The pager's onPageSelected then updates the weather and the map.
     */
    public void onMarkerClick(int position) {
        vpBookingList.setCurrentItem(position, true);
    }

    /**
     * Looks up the city's stored weather rows on a new thread and shows the first row whose date
     * matches and whose temperature is not null. Otherwise it hides the weather views.
     */
    public void getWeatherByCityIDAndDate(final Calendar date, final int cityID) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null or empty result and a list with no usable match both end with the
                    // three weather views hidden.
                    List<Weather> weatherList = Weather.getWeatherByCity(cityID);
                    if (weatherList != null && !weatherList.isEmpty()) {
                        boolean isDataFound = false;
                        for (Weather weather : weatherList) {
                            // The date is formatted with Utils.sdfDateToSend and compared as a
                            // string to the stored row's date. Only the calendar day matters, not
                            // the time of day.
                            if (Utils.sdfDateToSend.format(date.getTime()).equals(weather.getDate())) {
                                if (weather.getTemperature() != null) {
                                    isDataFound = true;
                                    // Replaces the HTML degree entity with the ° character, so a
                                    // stored "25&#176;C" is shown as "25°C".
                                    String temp = "" + weather.getTemperature().replace("&#176;", "\u00b0");
                                    final String imageLink = weather.getImg_link();

                                    if (MainApplication.sLastActivity != null) {
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    ll_weather.setVisibility(View.VISIBLE);
                                                    tempDegree.setVisibility(View.VISIBLE);
                                                    ivWeather.setVisibility(View.VISIBLE);
                                                    tempDegree.setText(temp);
                                                    // The icon is loaded with Ion using the current last
                                                    // activity as context. Ion loads it asynchronously
                                                    // into ivWeather.
                                                    Ion.with(MainApplication.sLastActivity).load(imageLink).intoImageView(ivWeather);
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                    // Stops at the first match. A later row for the same date is
                                    // never used, and a matching row with a null temperature is
                                    // skipped without breaking.
                                    break;
                                }
                            }
                        }

                        // Only rows with a matching date and a non-null temperature set
                        // isDataFound, so a date match without a temperature still hides the
                        // weather.
                        if (!isDataFound) {
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            ll_weather.setVisibility(View.GONE);
                                            tempDegree.setVisibility(View.GONE);
                                            ivWeather.setVisibility(View.GONE);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }


                    } else {
                        // An empty or null list also hides the weather, so a stale temperature
                        // from another card or city does not stay on screen.
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ll_weather.setVisibility(View.GONE);
                                        tempDegree.setVisibility(View.GONE);
                                        ivWeather.setVisibility(View.GONE);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Handles results by request code: 1 opens a follow-up dialog for the returned booking, 2
     * refreshes through onResume, and 11 re-checks the overlay permission.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // The booking id comes from the "booking_id" extra, with −1 as the default when
                // the extra is missing.
                final Booking booking = Booking.getByID(data.getIntExtra("booking_id", -1));
                // A completed booking triggers the payment dialog only when billing info is shown.
                // Otherwise the in-progress check below runs, and it does not match a completed
                // status.
                if (isShowBillingInfo && booking.getStatus().equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_completed))) {
                    if (booking.getInvoices() != null) {
                        // The payment dialog is offered only when the invoice has no merged
                        // invoice id (0). A booking without invoices gets no dialog.
                        if (booking.getInvoices().getMerged_invoice_id() == 0) {
                            // The dialog is posted to the pager's queue and shown only if the
                            // activity is not finishing, so it is not shown on an activity that is
                            // being closed.
                            vpBookingList.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        DialogFragment newFragment = CollectPaymentBookingDetailsDialog.getInstance(booking.getId());
                                        if (!isFinishing()) {
                                            newFragment.show(getSupportFragmentManager(), "collect payment");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            });
                        }
                    }
                } else if (booking.getStatus().equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_in_progress))) {
                    // getNextVisit's boolean result decides the dialog: the next-visit scheduler
                    // opens only when it returns false. The dialog reports back through
                    // AddNextScheduleVisitCallBack.
                    boolean isAdded = getNextVisit(booking);
                    if (!isAdded) {
                        vpBookingList.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    DialogFragment dialogFragment = AddNextScheduleVisitDialog.newInstance(booking);
                                    if (!isFinishing()) {
                                        dialogFragment.show(getSupportFragmentManager(), "NextSchedule");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }

                            }
                        });
                    }
                }
            }
        } else if (requestCode == 2) {
            // Re-runs onResume directly so the dashboard reloads after the launched screen
            // returns, whatever its result code.
            onResume();
        } else if (requestCode == 11) {
            // On API 23 and later, the leave-now alarms are prepared only once the overlay
            // permission has actually been granted. Below API 23, or when it is still denied,
            // nothing happens.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    prepareLeaveNowAlarms();
                }
            }
        }
    }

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
        final List<BookingDashboard> dashboardsSnapshot = new ArrayList<>(bookingDashboardsList);


        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (final BookingDashboard bookingDashboardData : dashboardsSnapshot) {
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
                        final BookingDashboard bookingDashboard = dashboardsSnapshot.get(lastPagerIndex);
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


    /**
     * Request codes other than the two handled below do nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // location permission asked for "leave now"
            case 333: {
                // Any exception in building or showing the dialog is logged and sent to
                // Crashlytics instead of crashing the activity.
                try {
                    // With no current booking or no multiple-days record, the result is ignored
                    // and no dialog or message appears.
                    if (currentBookingDashboard != null && currentBookingDashboard.getBookingMultipleDays() != null) {
                        if (!currentBookingDashboard.getBookingMultipleDays().isIs_added_offline()) {
                            // Android can deliver an empty grantResults when the request is
                            // interrupted, so length is checked before index 0.
                            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                // The third argument is true when permission was granted and false
                                // in the denied path below; the dialog decides what that flag
                                // changes.
                                DialogFragment dialogFragment = LeaveNowDialog.getInstance(ContractorDashBoardNew.this, currentBookingDashboard, true, new GeneralCallback() {
                                    @Override
                                    public void onSuccess() {
                                        // On success the label switches to have-arrived, and the
                                        // refresh goes through sLastActivity, so it runs only
                                        // while the last tracked activity is a dashboard.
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

                                    // Left empty, so an id-based success leaves the label and list
                                    // unchanged.
                                    @Override
                                    public void onSuccess(int bookingID) {

                                    }

                                    // Left empty: a failed leave-now keeps the current label and
                                    // list.
                                    @Override
                                    public void onFailed() {

                                    }
                                });
                                // Shows the dialog only while the activity is not finishing,
                                // because committing a fragment on a finishing activity can throw.
                                if (!(ContractorDashBoardNew.this instanceof ContractorDashBoardNew) || !isFinishing()) {
                                    dialogFragment.show(getSupportFragmentManager(), "leaveNow");
                                }
                            } else {
                                // Denied case: a non-cancelable alert explains how to grant
                                // location access in settings, and its positive button still opens
                                // the leave-now dialog, this time with false.
                                new android.app.AlertDialog.Builder(MainApplication.sLastActivity)
                                        .setTitle(getString(R.string.permission_is_denied))
                                        .setMessage(getString(R.string.msgWrapper_grant_location_access_goto) + getString(R.string.app_name) + getString(R.string.permissions))
                                        .setCancelable(false)
                                        .setPositiveButton(android.R.string.yes,
                                                (dialog, which) -> {
                                                    dialog.dismiss();
                                                    // Same success handling as the granted case, so both
                                                    // paths leave the label and list in the same state.
                                                    DialogFragment dialogFragment = LeaveNowDialog.getInstance(ContractorDashBoardNew.this, currentBookingDashboard, false, new GeneralCallback() {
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
                                                        public void onSuccess(int bookingID) {

                                                        }

                                                        @Override
                                                        public void onFailed() {

                                                        }
                                                    });
                                                    // Same finishing guard, since the alert may be
                                                    // confirmed after the activity has started closing.
                                                    if (!isFinishing()) {
                                                        dialogFragment.show(getSupportFragmentManager(), "leaveNow");
                                                    }
                                                })
                                        .setIcon(R.drawable.ic_notification)
                                        .show();
                            }
                        } else {
                            // A booking added offline gets this snackbar instead of a leave-now
                            // dialog.
                            MsgWrapper.showSnackBar(my_toolbar, getString(R.string.Offline_mode_booking));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                break;
            }
            // location permission asked for "running late"
            case 444: {
                try {
                    // Unlike the leave-now case, this path does no null or offline check on
                    // currentBookingDashboard.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Both the granted and the denied paths pass true to RunningLateDialog.
                        DialogFragment dialogFragment = RunningLateDialog.getInstance(ContractorDashBoardNew.this, currentBookingDashboard, true);
                        if (!(ContractorDashBoardNew.this instanceof ContractorDashBoardNew) || !isFinishing()) {
                            dialogFragment.show(getSupportFragmentManager(), "runningLate");
                        }
                    } else {
                        // On denial the alert explains the settings route, and OK still opens the
                        // running-late dialog.
                        new android.app.AlertDialog.Builder(MainApplication.sLastActivity).setTitle(getString(R.string.permission_is_denied))
                                .setMessage(getString(R.string.msgWrapper_grant_location_access_goto) + getString(R.string.app_name) + getString(R.string.permissions))
                                .setCancelable(false)
                                .setPositiveButton(R.string.ok_, (dialog, which) -> {
                                    dialog.dismiss();
                                    DialogFragment dialogFragment = RunningLateDialog.getInstance(ContractorDashBoardNew.this, currentBookingDashboard, true);
                                    if (!isFinishing()) {
                                        dialogFragment.show(getSupportFragmentManager(), "runningLate");
                                    }
                                }).setIcon(R.drawable.ic_notification).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * Only defers to the base class; the focus change adds no work of its own here.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

    }

    /**
     * Adds up one distance per booking on a background thread. Stored distance is used when the
     * user or the booking is at 0,0, when it is already above zero, or when offline; otherwise a
     * driving route is fetched. Example: booking A stored 2.5 is added as is; booking B stored 0
     * with real coordinates gets a route leg of 8046 m, which becomes 8.046 km and is passed to
     * Utils.convertKmToMiles, and the returned value is added to the 2.5.
     */
    public void getEstimateDistance(List<BookingDashboard> bookings) {
        // The label is hidden and the spinner shown until setDistance posts the result.
        txtEstDistance.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        final List<BookingDashboard> bookingsSnapshot = new ArrayList<>(bookings);
        // The route request is a network call, which Android does not allow on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    double totalDistance = 0;
                    for (int i = 0; i < bookingsSnapshot.size(); i++) {
                        BookingDashboard bookingDashboard = bookingsSnapshot.get(i);
                        // A login user at exactly 0,0 counts as having no known location, so no
                        // route can be asked for.
                        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getLat() == 0 &&
                                MainApplication.getLoginUser().getLon() == 0) {
                            totalDistance += bookingDashboard.getBooking().getBooking_distance();
                        } else if (bookingDashboard.getBooking().getLat() == 0 && bookingDashboard.getBooking().getLon() == 0) {
                            totalDistance += bookingDashboard.getBooking().getBooking_distance();
                        } else if (bookingDashboard.getBooking().getBooking_distance() > 0) {
                            totalDistance += bookingDashboard.getBooking().getBooking_distance();
                        } else {
                            // Offline, the stored value is added even when it is 0.
                            if (MainApplication.isConnected) {
                                LocationResponse res = null;
                                if (MainApplication.getLoginUser() != null) {
                                    // With no login user, res stays null and this booking adds
                                    // nothing.
                                    res = RequestWrapper.getDistanceAndDurationFromGoogle(MainApplication.getLoginUser().getLat(), MainApplication.getLoginUser().getLon(), bookingDashboard.getBooking().getLat(), bookingDashboard.getBooking().getLon(), BookingAttendancee.CAR_MODE_STRING);
                                }
                                // Only the first route and its first leg are used; an empty route
                                // or leg list adds nothing.
                                if (res != null && res.getRoutes() != null && !res.getRoutes().isEmpty()) {
                                    RoutesResponse routesResponse = res.getRoutes().get(0);
                                    List<LegsResponse> legsResponseList = routesResponse.getLegs();
                                    if (legsResponseList != null && !legsResponseList.isEmpty()) {
                                        // The leg distance value is divided by 1000 to get
                                        // kilometres before conversion.
                                        double distance = legsResponseList.get(0).getDistance().getValue();
                                        distance = distance / 1000;
                                        distance = Utils.convertKmToMiles(distance);
                                        // Caching the converted value on the booking and calling
                                        // updateStartJob lets later runs take the
                                        // positive-distance branch.
                                        bookingDashboard.getBooking().setBooking_distance(distance);
                                        bookingDashboard.getBooking().updateStartJob();
                                        totalDistance += distance;
                                    }
                                }
                            } else {
                                totalDistance += bookingDashboard.getBooking().getBooking_distance();
                            }
                        }
                    }
                    // Reached only when every booking was handled without an exception.
                    setDistance(totalDistance);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Posts the total to the UI thread; when sLastActivity is null nothing is shown.
     */
    public void setDistance(double totalDistance) {

        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The total is formatted with Utils.precision2, and Utils.getDistanceUnit
                        // is appended.
                        String distance = Utils.precision2.format(totalDistance) + Utils.getDistanceUnit();
                        txtEstDistance.setText(distance);
                        txtEstDistance.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    } catch (Exception e) {
                        try {
                            e.printStackTrace();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            });
        }
    }


    /**
     * First step of a decline: hides the decline text and shows its progress layout on the UI
     * thread.
     */
    public void onPreDecline(TextView tv_decline, LinearLayout ll_pb_canceled) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // ll_pb_canceled is only touched when tv_decline is present, so callers
                        // pass both or neither.
                        if (tv_decline != null) {
                            tv_decline.setVisibility(View.GONE);
                            ll_pb_canceled.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Declines a booking: onPreDecline shows progress, the thread sends the stored rejection
     * answers and the service accept/reject states, saves what comes back, and setDeclineBooking
     * restores the rows.
     */
    public void sendDeclineBooking(Booking booking, JSONArray servicesJsonArray, TextView tv_decline, LinearLayout ll_accept_reject, LinearLayout ll_accept, LinearLayout ll_pb_canceled, String comment) {
        onPreDecline(tv_decline, ll_pb_canceled);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Declared outside the try, so the service list reaches setDeclineBooking even if
                // a later step throws.
                List<BookingService> list = new ArrayList<>();
                try {

                    // The pre-decline services are copied into a new list before any result is
                    // saved, so undo can resend their earlier states.
                    list.addAll(booking.getBookingService());

                    JSONArray jsonArray = new JSONArray();

                    // Each stored answer becomes one JSON object with question_id, booking_id,
                    // comment and answer, and text fields pass through Utils.fixRequestObjects.
                    List<RejectedAnswers> answers = RejectedAnswers.getAllRejectedAnswersByBookingID(booking.getId());

                    if (answers != null) {
                        for (int i = 0; i < answers.size(); i++) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("question_id", answers.get(i).getQuestion_id());
                            jsonObject.put("booking_id", answers.get(i).getBooking().getId());
                            jsonObject.put("comment", Utils.fixRequestObjects(answers.get(i).getOthers()));
                            jsonObject.put("answer", Utils.fixRequestObjects(answers.get(i).getAnswers()));
                            jsonArray.put(jsonObject);
                        }
                    }

                    // Form fields are booking_id, the answers array as a JSON string, and comment;
                    // comment + "" turns a null comment into the text null.
                    FormBody.Builder formBody = new FormBody.Builder();
                    formBody.add("booking_id", booking.getId() + "");
                    formBody.add("answers", jsonArray.toString());
                    formBody.add("comment", comment + "");



                    if (MainApplication.isConnected) {
                        // The answers are sent first, then the service states from
                        // servicesJsonArray for the same booking id.
                        GeAlltRejectedQuestionsResponse geAlltRejectedQuestionsResponse = RequestWrapper.answerRejectQuestions(formBody);
                        AcceptStatusResponse bookingResponse = RequestWrapper.getAcceptBooking(servicesJsonArray, booking.getId());
                        // The accept-status bookings are saved only when the answers response is
                        // also authorized.
                        if (geAlltRejectedQuestionsResponse != null && geAlltRejectedQuestionsResponse.getAuthrezed()) {
                            if (bookingResponse != null && bookingResponse.getAuthrezed()) {
                                AcceptStatusResponse.ResultObject bookingResponseResultObject = bookingResponse.getResultObject();
                                if (bookingResponseResultObject != null) {
                                    ArrayList<Booking> bookingArrayList = bookingResponseResultObject.getBookings();
                                    if (bookingArrayList != null && bookingArrayList.size() > 0) {
                                        Booking.saveBookings(bookingArrayList);
                                    }
                                }
                            }

                            ArrayList<Booking> bookingArrayList = geAlltRejectedQuestionsResponse.getResultAllBookingObject().getBookings();

                            if (bookingArrayList != null && bookingArrayList.size() > 0) {
                                // Each returned booking is tied to the login user, its change flag
                                // is stored, its local answers are deleted so they are not sent
                                // again, and it is saved.
                                for (Booking booking : bookingArrayList) {
                                    booking.setUser(MainApplication.getLoginUser());
                                    booking.setisChangeValue(booking.getId(), booking.getIs_change());
                                    RejectedAnswers.delete(booking.getId());
                                    Booking.saveRejectedQuestion(booking);
                                }
                            }
                        }
                    } else {
                        // Offline, nothing is sent, but setDeclineBooking below still runs.
                        MsgWrapper.MsgInternetIsOffline();
                    }

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                // Always runs, after success, failure or offline, so the progress layout is always
                // cleared.
                setDeclineBooking(list, booking, tv_decline, ll_accept_reject, ll_accept, ll_pb_canceled);
            }
        }).start();
    }


    /**
     * Last step of a decline: restores the decline text, swaps the accept/reject row for the
     * accept row, reloads the date, and when online offers an undo snackbar.
     */
    public void setDeclineBooking(List<BookingService> bookingServiceList, Booking booking, TextView tv_decline, LinearLayout ll_accept_reject, LinearLayout ll_accept, LinearLayout ll_pb_canceled) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (tv_decline != null) {
                            tv_decline.setVisibility(View.VISIBLE);
                            ll_pb_canceled.setVisibility(View.GONE);
                        }
                        // The rows are swapped whatever the server returned.
                        ll_accept_reject.setVisibility(View.GONE);
                        ll_accept.setVisibility(View.VISIBLE);

                        refreshSelectedDate();

                        // Undo is offered only when online; the tap checks connectivity again
                        // because it may come much later.
                        if (MainApplication.isConnected) {
                            Snackbar snackbar = Snackbar
                                    .make(toolbarBottom, getString(R.string.booking_decline), Snackbar.LENGTH_LONG);
                            snackbar.setAction(R.string.undo, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (MainApplication.isConnected) {
                                        // The decline text and its progress layout are passed in
                                        // as undoDecline's accept text and accept progress, so
                                        // undo reuses the same views.
                                        undoDecline(booking, bookingServiceList, ll_accept_reject, ll_accept, tv_decline, ll_pb_canceled);
                                    } else {
                                        MsgWrapper.MsgInternetIsOfflineAccept();
                                    }
                                }
                            });
                            // The action text colour is taken from MainApplication.sContext, not
                            // from this activity.
                            snackbar.setActionTextColor(ContextCompat.getColor(MainApplication.sContext, R.color.color_white));
                            snackbar.show();
                        }



                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * First step of an undo: shows the accept/reject row again with its progress layout in place
     * of the accept text.
     */
    public void onPreUndoDecline(LinearLayout ll_accept_reject, LinearLayout ll_accept, TextView ll_accept_reject_tv_accept, LinearLayout ll_pb_accept) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ll_accept_reject.setVisibility(View.VISIBLE);
                        ll_accept.setVisibility(View.GONE);
                        // The progress layout is only touched when the text view is present.
                        if (ll_accept_reject_tv_accept != null) {
                            ll_pb_accept.setVisibility(View.VISIBLE);
                            ll_accept_reject_tv_accept.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Last step of an undo: when a result object came back, it reloads the date and restores the
     * accept text; when it is null, the views stay as onPreUndoDecline left them.
     */
    public void onPostUndoDecline(AcceptStatusResponse.ResultObject resultObject, LinearLayout ll_accept_reject, LinearLayout ll_accept, TextView ll_accept_reject_tv_accept, LinearLayout ll_pb_accept) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (resultObject != null) {
                            refreshSelectedDate();
                            ll_accept_reject.setVisibility(View.VISIBLE);
                            ll_accept.setVisibility(View.GONE);
                            if (ll_accept_reject_tv_accept != null) {
                                ll_pb_accept.setVisibility(View.GONE);
                                ll_accept_reject_tv_accept.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Undoes a decline by sending the saved pre-decline service states back through
     * getAcceptBooking and saving the returned bookings, between onPreUndoDecline and
     * onPostUndoDecline.
     */
    public void undoDecline(Booking booking, List<BookingService> bookingService, LinearLayout ll_accept_reject, LinearLayout ll_accept, TextView ll_accept_reject_tv_accept, LinearLayout ll_pb_accept) {
        onPreUndoDecline(ll_accept_reject, ll_accept, ll_accept_reject_tv_accept, ll_pb_accept);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays null unless a response with a result object arrives, which
                // onPostUndoDecline uses to decide whether to update the views.
                AcceptStatusResponse.ResultObject resultObject = null;
                JSONArray jsonArray = new JSONArray();
                for (BookingService bookingServices : bookingService) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("service_id", bookingServices.getServiceID());
                        jsonObject.put("original_contractor_service_booking_id", bookingServices.getId());
                        // The flags are sent as the strings 1 and 0, not as JSON booleans.
                        if (bookingServices.getIs_accepted()) {
                            jsonObject.put("is_accepted", "1");
                        } else {
                            jsonObject.put("is_accepted", "0");
                        }
                        if (bookingServices.getIs_rejected()) {
                            jsonObject.put("is_rejected", "1");
                        } else {
                            jsonObject.put("is_rejected", "0");
                        }
                        jsonArray.put(jsonObject);
                    } catch (JSONException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
                try {
                    AcceptStatusResponse bookingResponse = RequestWrapper.getAcceptBooking(jsonArray, booking.getId());
                    if (bookingResponse != null) {
                        resultObject = bookingResponse.getResultObject();
                        if (resultObject != null) {
                            ArrayList<Booking> bookingArrayList = resultObject.getBookings();
                            if (bookingArrayList != null && bookingArrayList.size() > 0) {
                                Booking.saveBookings(bookingArrayList);
                            }
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                // Always called, so the post step runs even when the request threw.
                onPostUndoDecline(resultObject, ll_accept_reject, ll_accept, ll_accept_reject_tv_accept, ll_pb_accept);
            }
        }).start();
    }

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
            if (dialogOverlayPermission != null) {
                dialogOverlayPermission.dismiss();
                dialogOverlayPermission = null;
            }
            builderOverlayPermission = null;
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

    /**
     * Finds the first awaiting-update booking, from the saved index onward, that has no action
     * today, and shows a non-cancelable prompt for it. For example, with three bookings where the
     * first two already have today actions, the index moves 0, 1, 2 across recursive calls and the
     * third booking is shown. All failures are caught and only printed.
     */
    private void showAwaitingUpdateDialog() {
        try {
            // The list is queried again on every call, including each recursive call, so the index
            // is applied to a fresh result each time.
            List<Booking> bookingsAwaitingUpdate = Booking.getBookingsAwaitingUpdate();
            final Booking booking;
            // An empty or null list, or an index at or past the end (index 2 with a list of size
            // 2), leaves booking null, and nothing is shown.
            if (bookingsAwaitingUpdate == null || bookingsAwaitingUpdate.size() == 0
                    || bookingsAwaitingUpdate.size() <= indexOfAwaitingUpdateBookingsWithoutTodayProcess) {
                booking = null;
            } else {
                booking = bookingsAwaitingUpdate.get(indexOfAwaitingUpdateBookingsWithoutTodayProcess);
            }

            // sLastActivity serves as both the dialog's context and the thread to post to, so
            // without it there is nothing to show on.
            if (MainApplication.sLastActivity != null && booking != null) {
                // Bookings that already have an action today are skipped in favour of the next one
                if (!BookingMultipleDays.getTodayDatesWithAction(booking.getId()).isEmpty()) {
                    indexOfAwaitingUpdateBookingsWithoutTodayProcess++;
                    Log.i(TAG, " indexOfAwaitingUpdateBookingsWithoutTodayProcess = " + indexOfAwaitingUpdateBookingsWithoutTodayProcess);

                    // The recursion always ends: each step raises the index by one, and once the
                    // index reaches the list size the booking is null and the method stops.
                    showAwaitingUpdateDialog();
                } else {
                    // Android requires dialogs and their views to be created on the main thread,
                    // so the whole build is posted to the activity's UI thread.
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // With cancelation and outside taps disabled, the update button is
                                // the only way to close this prompt.
                                final Dialog dialog = new Dialog(MainApplication.sLastActivity);
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.setCancelable(false);
                                if (dialog.getWindow() != null)
                                    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                // requestFeature has to run before setContentView, otherwise
                                // Android throws; this is why the window setup comes first.
                                dialog.setContentView(R.layout.update_needed_layout);
                                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

                                LinearLayout ll_booking_num = dialog.findViewById(R.id.ll_booking_num);
                                LinearLayout ll_address = dialog.findViewById(R.id.ll_address);
                                LinearLayout ll_customer = dialog.findViewById(R.id.ll_customer);
                                LinearLayout ll_booking_date = dialog.findViewById(R.id.ll_booking_date);
                                LinearLayout ll_booking_time = dialog.findViewById(R.id.ll_booking_time);

                                TextView tv_title = dialog.findViewById(R.id.tv_title);
                                TextView tv_customer = dialog.findViewById(R.id.tv_customer);
                                TextView tv_address = dialog.findViewById(R.id.tv_booking_address);
                                TextView tv_booking_num = dialog.findViewById(R.id.tv_booking_num);
                                TextView tv_msg = dialog.findViewById(R.id.tv_msg);
                                TextView tv_yes = dialog.findViewById(R.id.tv_yes);
                                TextView tv_no = dialog.findViewById(R.id.tv_no);

                                // The layout is shared with updateNeeded, so the rows this prompt
                                // does not use (booking number, date, time and the negative
                                // button) are hidden explicitly.
                                ll_customer.setVisibility(View.VISIBLE);
                                ll_address.setVisibility(View.VISIBLE);
                                ll_booking_num.setVisibility(View.GONE);
                                ll_booking_time.setVisibility(View.GONE);
                                ll_booking_date.setVisibility(View.GONE);
                                tv_no.setVisibility(View.GONE);

                                // The title combines the update-required text with the booking
                                // number, for example "<update_required> - 1234".
                                tv_title.setText(getString(R.string.update_required) + " - " + booking.getBooking_num());
                                tv_booking_num.setText(booking.getBooking_num());
                                tv_msg.setText(getString(R.string.edit_denied_awaiting_update));
                                tv_yes.setText(getString(R.string.update_booking));

                                Utils.setAddress(booking, ll_address, tv_address, true);
                                tv_customer.setText(booking.getCustomer().getName());

                                // The status-colour lookup is guarded on its own, so a missing
                                // colour keeps the button's default colour instead of cancelling
                                // the whole dialog.
                                try {
                                    tv_yes.setTextColor(AllowedBookingStatus.getColorByStatus(booking.getStatus()));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Clears the flag before leaving, so a later call can offer the
                                // next booking. It then opens the booking details screen with the
                                // booking id under the "bookingID" extra.
                                tv_yes.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        isShowAwaitingUpdateDialog = false;
                                        Intent intent = new Intent(MainApplication.sLastActivity, BookingDetailesActivityNew.class);
                                        intent.putExtra("bookingID", booking.getId());
                                        MainApplication.sLastActivity.startActivity(intent);
                                        dialog.dismiss();
                                    }
                                });

                                // Shows only while the current activity is this dashboard, no
                                // awaiting-update prompt is already up and no alarm is showing, so
                                // the prompt does not appear over other screens.
                                if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof ContractorDashBoardNew
                                        && !dialog.isShowing()
                                        && !isShowAwaitingUpdateDialog && !isAlarmShow) {
                                    Log.i(TAG, "showAwaitingUpdateDialog: ");
                                    // The flag is set before show so that any call arriving while
                                    // this dialog is open is refused by the check above.
                                    if (!isFinishing()) {
                                        isShowAwaitingUpdateDialog = true;
                                        dialog.show();
                                    }
                                }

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

    /**
     * Shows a prompt for the first past visit that still needs an update. The buttons depend on
     * the visit's scheduled job status and on whether the booking is at a business address or
     * virtual. Outcomes go to a finish-job dialog, a need-more-time dialog, a not-attending
     * dialog, an unable-to-start dialog or the start-job screen. Successful callbacks dismiss the
     * prompt and call onResume to refresh the dashboard.
     */
    public void updateNeeded() {
        try {
            Log.i("updateNeeded", "updateNeeded Called");
            // A null flag counts as false. This early return touches no state, so the
            // awaiting-update fallback is skipped as well.
            if (MainApplication.getLoginUser() == null || MainApplication.getLoginUser().getShow_update_needed_in_app() == null ||
                    !MainApplication.getLoginUser().getShow_update_needed_in_app()) {
                return;
            }

            // Only element 0 of the returned visits is used; the rest wait for a later call.
            List<BookingMultipleDays> bookingNeededUpdate = BookingMultipleDays.getPastVisitsNeededUpdate();
            final BookingMultipleDays visitLastDay;
            if (!bookingNeededUpdate.isEmpty()) {
                visitLastDay = bookingNeededUpdate.get(0);
                Log.i("visitLastDay", "size : " + bookingNeededUpdate.size() + " visitLastDay is visit: " + visitLastDay.getIs_visited() + " visit_job_status: " + visitLastDay.getScheduled_visit_job_status());
            } else {
                visitLastDay = null;
                // The awaiting-update prompt is only a fallback for when no past visit needs an
                // update, and is skipped while it is already showing.
                if (!isShowAwaitingUpdateDialog)
                    showAwaitingUpdateDialog();
            }

            // Also reached after the fallback above, because visitLastDay is null on that path.
            if (visitLastDay == null || MainApplication.sLastActivity == null) {
                return;
            }

            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Despite its name, calendarStart holds the visit's end time. If the visit
                        // ends at 17:00 and it is now 16:00, isFutureLastBooking is true and the
                        // prompt can be cancelled; after 17:00 it cannot.
                        Calendar calendarStart = Calendar.getInstance();
                        Calendar calendarNow = Calendar.getInstance();
                        calendarStart.setTime(visitLastDay.getDateEnd());
                        calendarNow.setTime(new Date());
                        boolean isFutureLastBooking = calendarNow.before(calendarStart);

                        final Booking booking = visitLastDay.getBooking();
                        final Dialog dialog = new Dialog(MainApplication.sLastActivity);
                        // A visit that has not yet ended gives a prompt that can be dismissed; an
                        // overdue one gives a blocking prompt.
                        dialog.setCanceledOnTouchOutside(isFutureLastBooking);
                        dialog.setCancelable(isFutureLastBooking);
                        if (dialog.getWindow() != null)
                            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        dialog.setContentView(R.layout.update_needed_layout);
                        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

                        LinearLayout ll_booking_num = dialog.findViewById(R.id.ll_booking_num);
                        LinearLayout ll_address = dialog.findViewById(R.id.ll_address);
                        LinearLayout ll_customer = dialog.findViewById(R.id.ll_customer);
                        ViewGroup ll_before_visit_started = dialog.findViewById(R.id.ll_before_visit_started);
                        ViewGroup ll_after_visit_started = dialog.findViewById(R.id.ll_after_visit_started);
                        // Both button groups start hidden, and exactly one is made visible by the
                        // status branches below.
                        ll_after_visit_started.setVisibility(View.GONE);
                        ll_before_visit_started.setVisibility(View.GONE);

                        TextView tv_title = dialog.findViewById(R.id.tv_title);
                        TextView tv_customer = dialog.findViewById(R.id.tv_customer);
                        TextView tv_address = dialog.findViewById(R.id.tv_booking_address);
                        TextView tv_booking_num = dialog.findViewById(R.id.tv_booking_num);
                        TextView tv_booking_start_date = dialog.findViewById(R.id.booking_start_date);
                        TextView tv_booking_start_time = dialog.findViewById(R.id.booking_start_time);
                        TextView tv_yes = dialog.findViewById(R.id.tv_yes);
                        TextView tv_no = dialog.findViewById(R.id.tv_no);
                        TextView tv_dismiss = dialog.findViewById(R.id.tv_dismiss);
                        TextView completed_my_work_for_this = dialog.findViewById(R.id.completed_my_work_for_this);
                        TextView yes_still_need_more_time = dialog.findViewById(R.id.yes_still_need_more_time);
                        TextView tv_msg = dialog.findViewById(R.id.tv_msg);

                        // The title takes the form "<update_needed> - booking number"; only the
                        // customer and address rows are shown.
                        tv_title.setText(getString(R.string.update_needed) + " - " + booking.getBooking_num());
                        ll_customer.setVisibility(View.VISIBLE);
                        ll_address.setVisibility(View.VISIBLE);
                        ll_booking_num.setVisibility(View.GONE);

                        tv_booking_num.setText(booking.getBooking_num());
                        Utils.setAddress(booking, ll_address, tv_address, true);
                        tv_customer.setText(booking.getCustomer().getName());

                        // Builds a start-end range such as "9:00 AM - 11:00 AM" and lowercases any
                        // AM/PM markers to "9:00 am - 11:00 am". The date row shows only the start
                        // date.
                        String strTime = Utils.getTimeFormat().format(visitLastDay.getDateStart()) + " - " + Utils.getTimeFormat().format(visitLastDay.getDateEnd());
                        strTime = strTime.replace("AM", "am").replace("PM", "pm");
                        tv_booking_start_date.setText(Utils.getDateFormat(false).format(visitLastDay.getDateStart()));
                        tv_booking_start_time.setText(strTime);

                        // One colour is applied to both positive buttons, whichever branch ends up
                        // visible. A failed lookup leaves the default colours.
                        try {
                            int color = AllowedBookingStatus.getColorByStatus(booking.getStatus());
                            tv_yes.setTextColor(color);
                            completed_my_work_for_this.setTextColor(color);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Only closes this dialog. Its visibility is set only in the second
                        // branch; elsewhere it keeps the layout's setting.
                        tv_dismiss.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        // Status 4: the visit was started and is still running
                        if (visitLastDay.getScheduled_visit_job_status() == 4) {
                            tv_msg.setText(getString(R.string.still_in_job));
                            ll_before_visit_started.setVisibility(View.GONE);
                            ll_after_visit_started.setVisibility(View.VISIBLE);
                            yes_still_need_more_time.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // The need-more-time dialog gets the booking and visit
                                        // ids, the start and end formatted with
                                        // sdfDateTime12hours, and the is_base flag. Only
                                        // onSuccess(int) reacts: it clears the flag, closes this
                                        // prompt and reloads through onResume.
                                        NeedMoreTimeDialog needMoreTimeDialog = NeedMoreTimeDialog.getInstance(booking.getId(), visitLastDay.getId(),
                                                Utils.sdfDateTime12hours.format(visitLastDay.getDateStart()), Utils.sdfDateTime12hours.format(visitLastDay.getDateEnd()),
                                                visitLastDay.is_base(), new GeneralCallback() {
                                                    @Override
                                                    public void onSuccess(int id) {
                                                        isUpdateNeedDialogShow = false;
                                                        dialog.dismiss();
                                                        onResume();
                                                    }

                                                    @Override
                                                    public void onFailed() {
                                                    }

                                                    @Override
                                                    public void onSuccess() {
                                                    }
                                                });

                                        if (!isFinishing())
                                            needMoreTimeDialog.show(getSupportFragmentManager(), MainApplication.sLastActivity.getResources().getString(R.string.extend_end_time));
                                        // The flag is cleared as soon as the fragment is shown,
                                        // while this prompt itself stays open until the fragment
                                        // reports success.
                                        isUpdateNeedDialogShow = false;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            });

                            completed_my_work_for_this.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Looks up the saved invoice-status transitions for this
                                    // booking. When the device is offline and none are cached, the
                                    // finish dialog would have no status to offer, so an offline
                                    // message is shown instead.
                                    final List<BookingStatus> bookingStatusList = BookingStatus.getBookingStatusByName(Booking.ConvertStatus.invoice, booking.getStatus(), booking.getId());

                                    if (!MainApplication.isConnected && (bookingStatusList == null || bookingStatusList.isEmpty())) {
                                        MsgWrapper.MsgInternetIsOfflineBookingStatus(ContractorDashBoardNew.this);
                                    } else if (visitLastDay != null) {
                                        try {
                                            DialogFragment finishJobStatusDialog = FinishJobStatusBookingDetailsDialog.getInstance(booking, visitLastDay, false, false);
                                            if (!isFinishing())
                                                finishJobStatusDialog.show(getSupportFragmentManager(), "FinishJobStatusDialog");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                                    // Whichever path was taken, the prompt closes and the flag is
                                    // cleared, so the finish dialog or offline message is left on
                                    // its own.
                                    isUpdateNeedDialogShow = false;
                                    dialog.dismiss();
                                }
                            });
                        } else if (visitLastDay.getScheduled_visit_job_status() != 3 && booking.getBusiness_address() == 0 && booking.getBusiness_type() != Booking.BusinessType.virtual) {

                            ll_after_visit_started.setVisibility(View.GONE);
                            ll_before_visit_started.setVisibility(View.VISIBLE);

                            // The dismiss button appears only when the visit has not yet ended,
                            // which matches the cancelability set above.
                            if (isFutureLastBooking) {
                                tv_dismiss.setVisibility(View.VISIBLE);
                            } else {
                                tv_dismiss.setVisibility(View.GONE);
                            }

                            // The missed option first asks for confirmation. Yes opens the
                            // not-attending dialog; No closes only the confirmation and leaves
                            // this prompt open.
                            tv_no.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        AlertDialog confirmDialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                                                .setMessage(getString(R.string.confirm_missed))
                                                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int which) {
                                                        try {
                                                            // On success the prompt closes and the dashboard
                                                            // reloads. On failure the dashboard reloads but this
                                                            // prompt stays open.
                                                            DialogFragment todayProcessDialog = TodayProcessNotAttendingDialog.getInstance(ContractorDashBoardNew.this, visitLastDay, new GeneralCallback() {
                                                                @Override
                                                                public void onSuccess(int id) {
                                                                    dialog.dismiss();
                                                                    onResume();
                                                                }

                                                                @Override
                                                                public void onFailed() {
                                                                    onResume();
                                                                }

                                                                @Override
                                                                public void onSuccess() {
                                                                }

                                                            });

                                                            if (!isFinishing())
                                                                todayProcessDialog.show(getSupportFragmentManager(), "TodayProcessNotAttendingDialog");
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            FirebaseCrashlytics.getInstance().recordException(e);
                                                        }

                                                    }
                                                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int id) {
                                                        // Clears the flag even though the prompt underneath
                                                        // stays visible.
                                                        isUpdateNeedDialogShow = false;
                                                        dialogInterface.dismiss();
                                                    }
                                                }).create();
                                        if (!isFinishing())
                                            confirmDialog.show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                    // Runs right after the confirmation is shown, before the user
                                    // answers it.
                                    isUpdateNeedDialogShow = false;
                                }
                            });

                            // Opens the start-job screen for this booking and visit, with
                            // force_finish set to true and request code 2, then closes the prompt
                            // whether or not the launch succeeded.
                            tv_yes.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        Intent intent = new Intent(ContractorDashBoardNew.this, StartJobBookingDetailsActivity.class);
                                        intent.putExtra("booking_id", booking.getId());
                                        intent.putExtra("booking_multi_id", visitLastDay.getId());
                                        intent.putExtra("is_base", visitLastDay.is_base());
                                        intent.putExtra("force_finish", true);
                                        startActivityForResult(intent, 2);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                    isUpdateNeedDialogShow = false;
                                    dialog.dismiss();
                                }
                            });

                        } else {

                            // This branch covers status 3, and any other visit at a
                            // business-address or virtual booking. Its message, yes and no texts
                            // are replaced to ask whether the job was started.
                            ll_after_visit_started.setVisibility(View.GONE);
                            ll_before_visit_started.setVisibility(View.VISIBLE);
                            tv_msg.setText(MainApplication.sLastActivity.getString(R.string.was_job_started));
                            tv_yes.setText(MainApplication.sLastActivity.getString(R.string.yes_started));
                            tv_no.setText(MainApplication.sLastActivity.getString(R.string.unable_start_job));

                            // The unable-to-start option opens UnableToStartJobDialog; the inner
                            // try reports to Crashlytics before the outer one is reached.
                            tv_no.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        Log.i("tv_unable_to_start", "tv_unable_to_start");
                                        try {
                                            // On success the start alarm and notification for the
                                            // returned id are stopped, then the prompt closes and
                                            // the dashboard reloads. Failure keeps the prompt
                                            // open.
                                            UnableToStartJobDialog unableToStartJobDialog = UnableToStartJobDialog.getInstance(booking, visitLastDay, new GeneralCallback() {
                                                @Override
                                                public void onSuccess(int id) {
                                                    StartJobAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), id);
                                                    dialog.dismiss();
                                                    onResume();
                                                }

                                                @Override
                                                public void onFailed() {
                                                }

                                                @Override
                                                public void onSuccess() {
                                                }
                                            });

                                            if (!isFinishing())
                                                unableToStartJobDialog.show(getSupportFragmentManager(), MainApplication.sLastActivity.getResources().getString(R.string.unable_start_job));
                                            isUpdateNeedDialogShow = false;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                    // Clears the flag on every path, including when building the
                                    // fragment threw.
                                    isUpdateNeedDialogShow = false;
                                }
                            });

                            // Same launch as the positive button in the second branch: the
                            // start-job screen with force_finish set to true and request code 2.
                            tv_yes.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        Intent intent = new Intent(ContractorDashBoardNew.this, StartJobBookingDetailsActivity.class);
                                        intent.putExtra("booking_id", booking.getId());
                                        intent.putExtra("booking_multi_id", visitLastDay.getId());
                                        intent.putExtra("is_base", visitLastDay.is_base());
                                        intent.putExtra("force_finish", true);
                                        startActivityForResult(intent, 2);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                    isUpdateNeedDialogShow = false;
                                    dialog.dismiss();
                                }
                            });

                        }

                        // The prompt is shown only while no time-zone, update-needed or alarm
                        // dialog is up and the activity is not finishing. Otherwise the built
                        // dialog is dropped.
                        if (MainApplication.sLastActivity != null && !isTimeZoneDialogShow && !isUpdateNeedDialogShow && !isAlarmShow && !isFinishing()) {
                            isUpdateNeedDialogShow = true;
                            dialog.show();
                        }
                    } catch (Exception e) {
                        // Resetting the flag here means a failed build does not block every later
                        // prompt.
                        isUpdateNeedDialogShow = false;
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });

        } catch (Exception e) {
            // This catch covers only the query and the posting. Failures inside the posted
            // runnable are handled by its own catch.
            e.printStackTrace();
        }
    }

    /**
     * Decides whether to ask about a time zone mismatch. The server is queried at most once per
     * calendar day: once an outcome stores today's midnight under "syncedTimezoneDate", later
     * calls that day compare against the locally stored user zone instead. Exceptions raised on
     * the calling thread are printed and swallowed, and checkGuide is then not reached.
     */
    private void getTimezone() {
        try {
            // Truncates the current time to midnight in the current default zone, e.g.
            // 14:30:12.345 becomes 00:00:00.000 of the same day. This millisecond value is the
            // once-per-day marker.
            Calendar calendar1 = Calendar.getInstance();
            calendar1.set(Calendar.HOUR_OF_DAY, 0);
            calendar1.set(Calendar.MINUTE, 0);
            calendar1.set(Calendar.SECOND, 0);
            calendar1.set(Calendar.MILLISECOND, 0);
            // A missing value (read as 0) or an earlier day's midnight never equals today's, so
            // the server is contacted. Only a marker written today skips it.
            if (MainApplication.getContext().getSharedPreferences("SYNCED", MODE_PRIVATE).getLong("syncedTimezoneDate", 0) != calendar1.getTimeInMillis()) {
                // The request is a blocking network call, so it runs on AsyncTask's shared
                // background executor. All dialog work is posted back to the main looper below.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Without a network nothing happens on this path. No marker is stored and
                        // checkGuide is not called, so the check repeats on the next call.
                        if (isNetworkAvailable()) {
                            // A null response or a blank user_time_zone skips everything below and
                            // goes straight to checkGuide.
                            DateSettingResponse response = RequestWrapper.getDateTimeSettings();
                            // The process default zone may have been replaced. Clearing it makes
                            // TimeZone.getDefault recompute the system zone, which is saved as
                            // deviceTimeZone. The previous default is then restored, so other date
                            // handling keeps its zone.
                            TimeZone tz = TimeZone.getDefault();
                            TimeZone.setDefault(null);
                            MainApplication.deviceTimeZone = TimeZone.getDefault();
                            TimeZone.setDefault(tz);
                            // trim makes a zone made only of spaces count as blank, so it never
                            // reaches the ID comparison.
                            if (response != null && response.getUser_time_zone() != null && response.getUser_time_zone().trim().length() > 0) {
                                // Once the user has ticked "never ask again", the dialog is
                                // skipped and the server zone is adopted through
                                // setServerTimezone.
                                if (!getSharedPreferences("diff_time_zone", Context.MODE_PRIVATE).getBoolean("is_diff_zone_never_ask_again", false)) {
                                    // IDs are compared ignoring case. For example, a server value
                                    // "australia/sydney" and a device "Australia/Sydney" count as
                                    // the same zone.
                                    if (!response.getUser_time_zone().equalsIgnoreCase(MainApplication.deviceTimeZone.getID())) {
                                        // Stops checkGuide from starting the profile completeness
                                        // check from now on.
                                        isRestart = true;
                                        // Views and dialogs must be built on the UI thread, so
                                        // this block is posted to the main looper instead of
                                        // running on the AsyncTask thread.
                                        new Handler(MainApplication.getContext().getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The builder takes MainApplication.sLastActivity as
                                                // its context, while the layout is inflated with
                                                // this activity.
                                                AlertDialog.Builder alertbox = new AlertDialog.Builder(MainApplication.sLastActivity);
                                                // The custom layout supplies its own title, message,
                                                // Yes/No text buttons, checkbox, hint and spinner,
                                                // so no builder buttons are used.
                                                View view = View.inflate(ContractorDashBoardNew.this, R.layout.dialog_with_never_ask_me_again_and_vertical_btns, null);
                                                TextView tvTitle = (TextView) view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvTitle);
                                                TextView btnYes = (TextView) view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnYes);
                                                TextView btnNo = (TextView) view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnNo);
                                                TextView tvHint = (TextView) view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvHint);
                                                TextView tvMsg = (TextView) view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvMsg);
                                                CheckBox checkbox = (CheckBox) view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_checkbox);
                                                ProgressBar pbLoading = (ProgressBar) view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_pbLoading);
                                                // setView is called on the created dialog rather
                                                // than on the builder. The layout's buttons then
                                                // handle every exit.
                                                AlertDialog dialog = alertbox.create();
                                                dialog.setView(view);
                                                // Non-cancelable, so back or an outside tap cannot
                                                // close it. Only the two buttons can, and both
                                                // record the daily marker.
                                                dialog.setCancelable(false);
                                                tvTitle.setText(R.string.diff_time_zone_title);
                                                tvMsg.setText(R.string.diff_time_zone_msg);
                                                btnYes.setText(getString(R.string.diff_time_zone_yes));
                                                btnNo.setText(getString(R.string.diff_time_zone_no));
                                                // Yes asks the server to adopt the device zone. On
                                                // success the app restarts so every date is shown in
                                                // the new zone.
                                                btnYes.setOnClickListener(new View.OnClickListener() {
                                                    public void onClick(View v) {
                                                        // The marker is written before the request is sent,
                                                        // so even a failed request does not prompt again
                                                        // later today.
                                                        SharedPreferences pref = MainApplication.getContext().getSharedPreferences("SYNCED", MODE_PRIVATE);
                                                        SharedPreferences.Editor editor = pref.edit();
                                                        editor.putLong("syncedTimezoneDate", calendar1.getTimeInMillis());
                                                        editor.apply();
                                                        isTimeZoneDialogShow = false;
                                                        // Both buttons are disabled and a spinner replaces
                                                        // Yes. This prevents a second request while one is
                                                        // in flight.
                                                        btnYes.setEnabled(false);
                                                        btnYes.setVisibility(View.GONE);
                                                        pbLoading.setVisibility(View.VISIBLE);
                                                        btnNo.setEnabled(false);
                                                        // The checkbox choice is persisted only here, on a
                                                        // button press, never when the box is ticked.
                                                        if (isNeverAskMeChecked)
                                                            SharedPreferenceConstant.setSharedPreferenceDiffTimeZone("is_diff_zone_never_ask_again", true, ContractorDashBoardNew.this);
                                                        // With no network, the dialog closes after a
                                                        // message, and checkGuide is not called from that
                                                        // branch.
                                                        if (isNetworkAvailable()) {
                                                            (new Thread(new Runnable() {
                                                                public void run() {
                                                                    // Same default-zone trick as above, so the ID sent
                                                                    // to the server is the system zone rather than the
                                                                    // process default.
                                                                    TimeZone tz = TimeZone.getDefault();
                                                                    TimeZone.setDefault(null);
                                                                    String deviceZoneId = TimeZone.getDefault().getID();
                                                                    TimeZone.setDefault(tz);
                                                                    // Blocking network call, kept off the UI thread on a
                                                                    // plain Thread. The access token is taken from the
                                                                    // current login user.
                                                                    final MsgTypeResponse response = RequestWrapper.changeUserTimeZone(deviceZoneId, MainApplication.getLoginUser().getAccess_token());
                                                                    // The result is handled on the UI thread because it
                                                                    // touches the snack bar, the toast and the dialog.
                                                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            try {
                                                                                // A null or unauthorized response only shows the
                                                                                // generic server error. No zone is changed.
                                                                                if (response != null && response.isAuthrezed()) {
                                                                                    // Only success and error have cases. Any other type
                                                                                    // falls through to the cancel call after the try
                                                                                    // block.
                                                                                    switch (response.getType()) {
                                                                                        case success:
                                                                                            MsgWrapper.showSnackBar(ll_weather, response.getMsg());
                                                                                            // The in-memory user, the default zone, the date
                                                                                            // format and the stored User row are updated in this
                                                                                            // order. Formatting and persistence then both use
                                                                                            // the device zone before the restart.
                                                                                            MainApplication.getLoginUser().setUser_time_zone(MainApplication.deviceTimeZone.getID());
                                                                                            MainApplication.setDefaultTimeZoneFromUser(MainApplication.deviceTimeZone.getID());
                                                                                            MainApplication.setDateFormat();
                                                                                            User.UpdateTimeZone(MainApplication.getLoginUser());
                                                                                            // The toast warns of the coming restart. It is shown
                                                                                            // before the dialog is dismissed, so it appears as
                                                                                            // the dialog goes away.
                                                                                            Toast.makeText(ContractorDashBoardNew.this, getString(R.string.diff_time_zone_restart_msg), Toast.LENGTH_LONG).show();
                                                                                            dialog.dismiss();
                                                                                            // The restart waits 3500 ms so the toast can be read
                                                                                            // before the process ends.
                                                                                            new Handler().postDelayed(new Runnable() {
                                                                                                @Override
                                                                                                public void run() {
                                                                                                    // The relaunch intent carries "isSync" = true so the
                                                                                                    // next start can tell it came from this restart. If
                                                                                                    // the package has no launch intent, the extra is
                                                                                                    // skipped.
                                                                                                    Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());
                                                                                                    if (mStartActivity != null) {
                                                                                                        mStartActivity.putExtra("isSync", true);
                                                                                                    }
                                                                                                    int mPendingIntentId = 0;
                                                                                                    // FLAG_CANCEL_CURRENT replaces any existing pending
                                                                                                    // intent with request code 0 for the same target, so
                                                                                                    // only this relaunch stays scheduled.
                                                                                                    PendingIntent mPendingIntent = PendingIntent.getActivity(ContractorDashBoardNew.this, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                                                                                                    AlarmManager mgr = (AlarmManager) ContractorDashBoardNew.this.getSystemService(Context.ALARM_SERVICE);
                                                                                                    if (mgr != null) {
                                                                                                        // RTC fires at wall-clock time about 1000 ms from
                                                                                                        // now without waking the device. By then the process
                                                                                                        // has already exited below.
                                                                                                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
                                                                                                    }
                                                                                                    // Ends the whole process at once. The alarm set
                                                                                                    // above is what brings the app back.
                                                                                                    System.exit(2);
                                                                                                }
                                                                                            }, 3500);
                                                                                            break;
                                                                                        // Server refused: the message is shown and the
                                                                                        // dialog closed. There is no local zone change and
                                                                                        // no restart.
                                                                                        case error:
                                                                                            MsgWrapper.showSnackBar(ll_weather, response.getMsg());
                                                                                            dialog.dismiss();
                                                                                            break;
                                                                                    }
                                                                                } else {
                                                                                    // Reached when the response is null or not
                                                                                    // authorized.
                                                                                    MsgWrapper.MsgServerErrors();
                                                                                }
                                                                            } catch (Exception e) {
                                                                                // Any exception while applying the result is
                                                                                // reported as a server error instead of crashing the
                                                                                // UI thread.
                                                                                MsgWrapper.MsgServerErrors();
                                                                            } finally {
                                                                                // Runs after every outcome, including success, so
                                                                                // the follow-up checks can start during the 3500 ms
                                                                                // before the restart.
                                                                                checkGuide();
                                                                            }
                                                                            // Also covers the null-response and exception paths,
                                                                            // where nothing else closes the dialog.
                                                                            dialog.cancel();
                                                                        }
                                                                    });
                                                                }
                                                            })).start();
                                                        } else {
                                                            // No network: the user is told, and the dialog
                                                            // closes without a request. The marker written above
                                                            // still suppresses the server check for today.
                                                            MsgWrapper.MsgNoInternetConnection();
                                                            dialog.dismiss();
                                                        }
                                                    }
                                                });

                                                // No keeps the server zone. The daily marker and, if
                                                // ticked, the never-ask flag are saved.
                                                // setServerTimezone then applies the server value,
                                                // restarting only if it differs from the stored user
                                                // zone and otherwise calling checkGuide.
                                                btnNo.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        SharedPreferences pref = MainApplication.getContext().getSharedPreferences("SYNCED", MODE_PRIVATE);
                                                        SharedPreferences.Editor editor = pref.edit();
                                                        editor.putLong("syncedTimezoneDate", calendar1.getTimeInMillis());
                                                        editor.apply();
                                                        if (isNeverAskMeChecked)
                                                            SharedPreferenceConstant.setSharedPreferenceDiffTimeZone("is_diff_zone_never_ask_again", true, ContractorDashBoardNew.this);
                                                        isTimeZoneDialogShow = false;
                                                        dialog.dismiss();
                                                        setServerTimezone(response);
                                                    }
                                                });
                                                // Records the choice in isNeverAskMeChecked and
                                                // shows the hint only while unchecked.
                                                checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                        isNeverAskMeChecked = isChecked;
                                                        if (isChecked) {
                                                            tvHint.setVisibility(View.GONE);
                                                        } else {
                                                            tvHint.setVisibility(View.VISIBLE);
                                                        }
                                                    }
                                                });
                                                // Checkbox text is set after the listener is
                                                // attached. Setting text does not change the checked
                                                // state, so the listener is not triggered.
                                                checkbox.setText(getString(R.string.diff_time_zone_never_ask_again));
                                                try {
                                                    // Showing a dialog for a finishing activity can
                                                    // throw, so it is skipped then. Any other exception
                                                    // from show is printed and sent to Crashlytics.
                                                    if (!isFinishing()) {
                                                        isTimeZoneDialogShow = true;
                                                        dialog.show();
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                }
                                            }
                                        });
                                    } else {
                                        // Zones already match. The server value is still passed
                                        // on, restarting only if it differs from the local user
                                        // record, and today is marked as checked.
                                        setServerTimezone(response);
                                        SharedPreferences pref = MainApplication.getContext().getSharedPreferences("SYNCED", MODE_PRIVATE);
                                        SharedPreferences.Editor editor = pref.edit();
                                        editor.putLong("syncedTimezoneDate", calendar1.getTimeInMillis());
                                        editor.apply();
                                    }
                                } else {
                                    // Never-ask-again is set: the server zone is adopted without a
                                    // dialog and today is marked as checked.
                                    setServerTimezone(response);
                                    SharedPreferences pref = MainApplication.getContext().getSharedPreferences("SYNCED", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = pref.edit();
                                    editor.putLong("syncedTimezoneDate", calendar1.getTimeInMillis());
                                    editor.apply();
                                }
                            } else {
                                // The server gave no usable zone, so no marker is stored and the
                                // next call asks the server again. The flow moves on to the
                                // follow-up checks.
                                checkGuide();
                            }
                        }
                    }
                });
            } else {
                // Already checked today. The device zone is refreshed the same way, and the
                // comparison uses the user zone stored on the login user.
                TimeZone tz = TimeZone.getDefault();
                TimeZone.setDefault(null);
                MainApplication.deviceTimeZone = TimeZone.getDefault();
                TimeZone.setDefault(tz);
                // Every link is null-checked. The dialog is skipped, and checkGuide runs, when any
                // value is missing, the IDs match ignoring case, or never-ask-again is set.
                if (!getSharedPreferences("diff_time_zone", Context.MODE_PRIVATE).getBoolean("is_diff_zone_never_ask_again", false) && MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getUser_time_zone() != null && MainApplication.deviceTimeZone != null && MainApplication.deviceTimeZone.getID() != null && !MainApplication.deviceTimeZone.getID().equalsIgnoreCase(MainApplication.getLoginUser().getUser_time_zone())) {
                    // Same dialog as the server path. Here the buttons never write the daily
                    // marker, and No does not apply any server zone.
                    AlertDialog.Builder alertbox = new AlertDialog.Builder(MainApplication.sLastActivity);
                    View view = View.inflate(this, R.layout.dialog_with_never_ask_me_again_and_vertical_btns, null);
                    TextView tvTitle = (TextView) view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvTitle);
                    TextView btnYes = (TextView) view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnYes);
                    TextView btnNo = (TextView) view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnNo);
                    TextView tvHint = (TextView) view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvHint);
                    TextView tvMsg = (TextView) view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvMsg);
                    CheckBox checkbox = (CheckBox) view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_checkbox);
                    ProgressBar pbLoading = (ProgressBar) view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_pbLoading);
                    AlertDialog dialog = alertbox.create();
                    dialog.setView(view);
                    dialog.setCancelable(false);
                    tvTitle.setText(R.string.diff_time_zone_title);
                    tvMsg.setText(R.string.diff_time_zone_msg);
                    btnYes.setText(getString(R.string.diff_time_zone_yes));
                    btnNo.setText(getString(R.string.diff_time_zone_no));
                    // Matches the server path's Yes; isTimeZoneDialogShow is cleared when the
                    // dialog closes, which lets checkGuide reach updateNeeded.
                    btnYes.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            btnYes.setEnabled(false);
                            btnYes.setVisibility(View.GONE);
                            pbLoading.setVisibility(View.VISIBLE);
                            btnNo.setEnabled(false);
                            if (isNeverAskMeChecked)
                                SharedPreferenceConstant.setSharedPreferenceDiffTimeZone("is_diff_zone_never_ask_again", true, ContractorDashBoardNew.this);
                            if (isNetworkAvailable()) {
                                (new Thread(new Runnable() {
                                    public void run() {
                                        TimeZone tz = TimeZone.getDefault();
                                        TimeZone.setDefault(null);
                                        String deviceZoneId = TimeZone.getDefault().getID();
                                        TimeZone.setDefault(tz);
                                        // Sends the system zone ID, found with the default
                                        // temporarily cleared, along with the login user's access
                                        // token.
                                        final MsgTypeResponse response = RequestWrapper.changeUserTimeZone(deviceZoneId, MainApplication.getLoginUser().getAccess_token());
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Null or unauthorized responses leave the flag set,
                                                    // so the checkGuide call in finally will not post
                                                    // updateNeeded.
                                                    if (response != null && response.isAuthrezed()) {
                                                        switch (response.getType()) {
                                                            case success:
                                                                MsgWrapper.showSnackBar(ll_weather, response.getMsg());
                                                                MainApplication.getLoginUser().setUser_time_zone(MainApplication.deviceTimeZone.getID());
                                                                MainApplication.setDefaultTimeZoneFromUser(MainApplication.deviceTimeZone.getID());
                                                                MainApplication.setDateFormat();
                                                                User.UpdateTimeZone(MainApplication.getLoginUser());
                                                                Toast.makeText(ContractorDashBoardNew.this, getString(R.string.diff_time_zone_restart_msg), Toast.LENGTH_LONG).show();
                                                                // Cleared before the finally block runs checkGuide,
                                                                // so the update check is no longer blocked.
                                                                isTimeZoneDialogShow = false;
                                                                dialog.dismiss();
                                                                // Same delayed self-restart as the server path: the
                                                                // relaunch with "isSync" is scheduled about one
                                                                // second ahead, and then the process exits.
                                                                new Handler().postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());
                                                                        if (mStartActivity != null) {
                                                                            mStartActivity.putExtra("isSync", true);
                                                                        }
                                                                        int mPendingIntentId = 0;
                                                                        PendingIntent mPendingIntent = PendingIntent.getActivity(ContractorDashBoardNew.this, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                                                                        AlarmManager mgr = (AlarmManager) ContractorDashBoardNew.this.getSystemService(Context.ALARM_SERVICE);
                                                                        if (mgr != null) {
                                                                            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
                                                                        }
                                                                        System.exit(2);
                                                                    }
                                                                }, 3500);
                                                                break;
                                                            case error:
                                                                // A refusal also clears the flag before the message,
                                                                // so checkGuide can continue to updateNeeded.
                                                                isTimeZoneDialogShow = false;
                                                                MsgWrapper.showSnackBar(ll_weather, response.getMsg());
                                                                dialog.dismiss();
                                                                break;
                                                        }
                                                    } else {
                                                        MsgWrapper.MsgServerErrors();
                                                    }
                                                } catch (Exception e) {
                                                    MsgWrapper.MsgServerErrors();
                                                } finally {
                                                    checkGuide();
                                                }
                                                // Closes the dialog on the paths where it is still
                                                // open, such as a null response or an exception.
                                                dialog.cancel();
                                            }
                                        });
                                    }
                                })).start();
                            } else {
                                // Without a network the flag is cleared and the dialog closed.
                                // checkGuide is not called from this branch.
                                MsgWrapper.MsgNoInternetConnection();
                                isTimeZoneDialogShow = false;
                                dialog.dismiss();
                            }
                        }
                    });

                    // Declining records never-ask-again if ticked, clears the flag and moves on to
                    // the follow-up checks. The stored user zone is left as it is.
                    btnNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (isNeverAskMeChecked)
                                SharedPreferenceConstant.setSharedPreferenceDiffTimeZone("is_diff_zone_never_ask_again", true, ContractorDashBoardNew.this);
                            isTimeZoneDialogShow = false;
                            dialog.dismiss();
                            // Called after the flag is cleared so that updateNeeded can be posted.
                            checkGuide();
                        }
                    });
                    // Stores the checkbox state for the two buttons to read; the hint shows only while unchecked.
                    checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            isNeverAskMeChecked = isChecked;
                            if (isChecked) {
                                tvHint.setVisibility(View.GONE);
                            } else {
                                tvHint.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    checkbox.setText(getString(R.string.diff_time_zone_never_ask_again));
                    try {
                        // Unlike the server path, the dialog is also held back while isAlarmShow
                        // is set. The flag is then not set here and checkGuide is not called.
                        if (!isFinishing() && !isAlarmShow) {
                            isTimeZoneDialogShow = true;
                            dialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else {
                    // No mismatch or nothing to compare: go straight on to the follow-up checks.
                    checkGuide();
                }
            }
        } catch (Exception e) {
            // Printed only. Follow-up checks do not run after an exception here.
            e.printStackTrace();
        }
    }

    /**
     * Continues dashboard start-up after the time zone step, and does nothing while isAlarmShow is
     * set. It can be reached from the AsyncTask thread through setServerTimezone, so updateNeeded
     * is posted to the main looper rather than called directly. Exceptions are printed and
     * swallowed.
     */
    private void checkGuide() {
        try {
            if (!isAlarmShow) {
                // trim then an exact compare against the package name. Other package names skip
                // the profile completeness check but still reach the update check.
                if (getPackageName().trim().equals("au.jallemex.app")) {
                    // Both must be false: a visit already marked, or a pending zone restart, skips
                    // the profile check.
                    if (!notFirstVisit && !isRestart) {
                        checkLess100ProfileCompletness();
                    }
                }
                // Either dialog flag being true blocks the update prompt, so two modal dialogs
                // never stack from this code.
                if (!isTimeZoneDialogShow && !isUpdateNeedDialogShow) {
                    // The Handler is bound to the main looper, so updateNeeded runs on the UI
                    // thread whatever thread called checkGuide.
                    Handler handler = new Handler(MainApplication.getContext().getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateNeeded();
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adopts the server's zone for the local user. When it differs from the stored user zone
     * (ignoring case), the user record, default zone, date format and database row are updated,
     * and the app restarts after 3500 ms. When it is null or matches, nothing changes and
     * checkGuide runs instead. For example, stored "Australia/Perth" with server
     * "Australia/Sydney" leads to a restart, while server "australia/perth" does not.
     */
    private void setServerTimezone(DateSettingResponse response) {
        try {
            if (response != null && response.getUser_time_zone() != null && !response.getUser_time_zone().equalsIgnoreCase(MainApplication.getLoginUser().getUser_time_zone())) {
                // The in-memory user, default zone, date format and stored row are updated in the
                // same order as the Yes path.
                MainApplication.getLoginUser().setUser_time_zone(response.getUser_time_zone());
                MainApplication.setDefaultTimeZoneFromUser(response.getUser_time_zone());
                MainApplication.setDateFormat();
                User.UpdateTimeZone(MainApplication.getLoginUser());
                // Can be called from the AsyncTask thread, so the toast and restart are posted to
                // the main looper of MainApplication.sLastActivity.
                Handler handler = new Handler(MainApplication.sLastActivity.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ContractorDashBoardNew.this, getString(R.string.diff_time_zone_restart_msg), Toast.LENGTH_LONG).show();
                    }
                });
                // Posted on the same handler 3500 ms later, so the toast is already on screen when
                // the process ends.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Builds the same relaunch as the dialog path: the launch intent with
                            // "isSync" = true, wrapped with request code 0 and
                            // FLAG_CANCEL_CURRENT.
                            Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());
                            if (mStartActivity != null) {
                                mStartActivity.putExtra("isSync", true);
                            }
                            int mPendingIntentId = 0;
                            PendingIntent mPendingIntent = PendingIntent.getActivity(ContractorDashBoardNew.this, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                            AlarmManager mgr = (AlarmManager) ContractorDashBoardNew.this.getSystemService(Context.ALARM_SERVICE);
                            if (mgr != null) {
                                // Schedules the relaunch about 1000 ms ahead. Without an
                                // AlarmManager the process still exits and nothing relaunches it.
                                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
                            }
                            // If anything above throws, the exit is skipped and the app keeps
                            // running with the new zone already applied.
                            System.exit(2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 3500);
            } else {
                // Nothing to change, so the flow goes straight on to the follow-up checks.
                checkGuide();
            }
        } catch (Exception e) {
            // An exception here skips both the restart and checkGuide.
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the connectivity service is unavailable, when there is no active network,
     * or when the active network is not connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null)
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Reverses hideToolBar. The toolbar and dates bar slide back to translation 0, and the status
     * bar regains its solid colour.
     */
    private void showToolBar() {
        try {
            // A ViewPropertyAnimator keeps its listener for later animations of the same view, so
            // an empty listener is set here to replace any listener left from an earlier call.
            ll_toolbar_bottom.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            }).translationY(0).setInterpolator(new DecelerateInterpolator())
                    .start();

            // The close-map button is hidden and the location controls move down as soon as the
            // slide starts. The elevation shadow returns only at the end, so it is not drawn while
            // the bar is still moving.
            ll_dates_layout.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    ll_close_map_view.setVisibility(View.GONE);
                    moveDownLocationIcon();
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    elevation.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).translationY(0).setInterpolator(new DecelerateInterpolator()).start();

            // Clears the translucent status flag and pads the dates bar by the status bar height,
            // so its content sits below the status bar rather than under it.
            if (Build.VERSION.SDK_INT >= 21) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                ll_dates_layout.setPadding(0,getStatusBarHeight(),0,0);
                getWindow().setStatusBarColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimaryDark));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Enters map mode. The toolbar drops 62 dp, and the dates bar rises by its own bottom edge,
     * which takes it fully above the top of the screen.
     */
    private void hideToolBar() {
        try {
            ll_toolbar_bottom.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            }).translationY(Utils.dpToPx(62))
                    .setInterpolator(new AccelerateInterpolator())
                    .start();

            // This listener replaces the one set by showToolBar on the same view's animator. The
            // shadow is removed and the location controls rise as soon as the slide starts, and
            // the close-map button appears only once the slide has finished.
            ll_dates_layout.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    elevation.setVisibility(View.GONE);
                    moveUpLocationIcon();
                }
                @Override
                public void onAnimationEnd(Animator animator) {
                    ll_close_map_view.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationCancel(Animator animator) {

                }
                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).translationY(-ll_dates_layout.getBottom())
                    .setInterpolator(new AccelerateInterpolator())
                    .start();

            // A stable full-screen layout lets the map draw under the status bar, and the status
            // bar is then tinted with a translucent colour instead of the primary colour.
            if (Build.VERSION.SDK_INT >= 21) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                getWindow().setStatusBarColor(ContextCompat.getColor(MainApplication.getContext(), R.color.transparent_black_hex_11));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Returns the location-route controls and the close-map button to translation 0. It is called
     * when showToolBar's dates animation starts.
     */
    private void moveDownLocationIcon() {
        try {
            rl_location_route.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            }).translationY(0).setInterpolator(new DecelerateInterpolator()).start();

            ll_close_map_view.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            }).translationY(0).setInterpolator(new DecelerateInterpolator()).start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lifts the location controls and the close-map button by nearly the dates bar's height. For
     * example, with a 200 px bar and 24 dp equal to 48 px, they move up 152 px on API levels above
     * LOLLIPOP, and the full 200 px otherwise.
     */
    private void moveUpLocationIcon() {
        try {
            int move_up_by;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                move_up_by = ll_dates_layout.getHeight() - Utils.dp2pxInt(24);
            } else {
                move_up_by = ll_dates_layout.getHeight();
            }

            // The 50 ms start delay stays on each view's animator, so later animations of these
            // two views also begin after it.
            rl_location_route.animate().setStartDelay(50).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            }).translationY(-move_up_by).setInterpolator(new DecelerateInterpolator()).start();

            ll_close_map_view.animate().setStartDelay(50).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            }).translationY(-move_up_by).setInterpolator(new DecelerateInterpolator()).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. It returns 0 when the resource
     * id is not found, and in that case showToolBar adds no top padding.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            result = getResources().getDimensionPixelSize(resourceId);
        return result;
    }

    /**
     * Shows the contract prompt only when the is_contractor_agreement_changed preference is true,
     * and attaches it to MainApplication.sLastActivity. The dialog cannot be cancelled, so it
     * closes only through one of its buttons.
     */
    private void signupNewContractorAgreement() {
        try {
            if (MainApplication.getContext().getSharedPreferences("contractor_agreement_change", MODE_PRIVATE)
                    .getBoolean("is_contractor_agreement_changed", false)) {
                try {
                    String message = MainApplication.sLastActivity
                            .getResources().getString(R.string.changes_have_been_made_to_your_contract);

                    final AlertDialog mSignUPNewContractDialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                            .setTitle(MainApplication.sLastActivity.getString(R.string.action_required))
                            .setMessage(message)
                            .setPositiveButton(MainApplication.sLastActivity.getString(R.string.sign), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Sign opens SignNewContractActivity from this activity, even
                                    // though the dialog itself belongs to sLastActivity.
                                    Intent intent = new Intent(ContractorDashBoardNew.this, SignNewContractActivity.class);
                                    startActivity(intent);
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(MainApplication.sLastActivity.getString(R.string.not_now), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Putting the prompt off resumes the dashboard flow.
                                    // getTimezone() runs only on a fresh arrival, meaning not from
                                    // login, not from a sync and not a repeat visit; every other
                                    // case goes to checkGuide().
                                    if (!isFromLogin && !isSync & !notFirstVisit) {
                                        getTimezone();
                                    } else {
                                        checkGuide();
                                    }
                                }
                            })
                            .create();
                    mSignUPNewContractDialog.setCancelable(false);
                    // Button colours and visibility are set in onShow because AlertDialog returns
                    // its buttons only after the dialog has been shown.
                    mSignUPNewContractDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            mSignUPNewContractDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                    .setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
                            Button buttonNegative = mSignUPNewContractDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                            buttonNegative.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));

                            // Once three days have passed since the change, the Not now button is
                            // hidden and disabled. With cancelling turned off, Sign is then the
                            // only way to close the dialog.
                            if (isPassThreeDayForLastAgreementChanged()) {
                                Log.i("ContractorDashBoardNew", "isPassThreeDayForLastAgreementChanged   ---   yes");
                                buttonNegative.setVisibility(View.INVISIBLE);
                                buttonNegative.setEnabled(false);
                            } else {
                                Log.i("ContractorDashBoardNew", "isPassThreeDayForLastAgreementChanged   ---   no");
                                buttonNegative.setVisibility(View.VISIBLE);
                                buttonNegative.setEnabled(true);
                            }
                        }
                    });
                    if (!isFinishing())
                        mSignUPNewContractDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds three calendar days to the stored contractor_agreement_changed_time and compares the
     * result with now. A change at 10:00 on day 1 gives a deadline of 10:00 on day 4, and the
     * method returns true only strictly after that moment.
     */
    private boolean isPassThreeDayForLastAgreementChanged() {
        SharedPreferences preferences = MainApplication.getContext().getSharedPreferences("contractor_agreement_change", MODE_PRIVATE);
        try {
            Date last_changed_time = Utils.sdfDateTime24hoursWithSecond.parse(preferences.getString("contractor_agreement_changed_time", ""));
            Date current_date = new Date();
            Calendar three_days_ago = Calendar.getInstance();
            three_days_ago.setTime(last_changed_time);
            three_days_ago.add(Calendar.DAY_OF_MONTH, 3);
            Date futureDateFor3days = three_days_ago.getTime();
            Log.i("ContractorDashBoardNew", "    " + current_date + "     " + futureDateFor3days);
            return current_date.after(futureDateFor3days);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Posts to the UI thread of MainApplication.sLastActivity, but toggles this instance's
     * progress view. Nothing happens when no last activity is recorded.
     */
    public void showProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ll_logout_progress_bar != null) {
                            ll_logout_progress_bar.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The counterpart of showProgress. It hides the same view through the same UI-thread route.
     */
    public void dismissProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ll_logout_progress_bar != null) {
                            ll_logout_progress_bar.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Builds the overlay-permission dialog on the UI thread of the last activity. The dialog is
     * shown only when that activity is a ContractorDashBoardNew that is not finishing.
     */
    private static void overlayPermissionDialog() {
        try {
            if (MainApplication.sLastActivity != null) {
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            builderOverlayPermission = new AlertDialog.Builder(MainApplication.sLastActivity);
                            builderOverlayPermission.setTitle(R.string.permission_caps);
                            builderOverlayPermission.setMessage(R.string.permissions_display_over_other_apps);
                            builderOverlayPermission.setCancelable(true);
                            builderOverlayPermission.setPositiveButton(R.string.grant_permission, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        // Opens the system screen for the display-over-other-apps
                                        // permission, scoped to this package through a package:
                                        // URI, and then dismisses the dialog.
                                        Intent permission_intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                                Uri.parse("package:" + MainApplication.getContext().getPackageName()));
                                        MainApplication.sLastActivity.startActivityForResult(permission_intent, 11);
                                        if (dialogOverlayPermission != null)
                                            dialogOverlayPermission.dismiss();
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        e.printStackTrace();
                                    }
                                }
                            });
                            dialogOverlayPermission = builderOverlayPermission.create();
                            if (dialogOverlayPermission != null &&
                                    MainApplication.sLastActivity instanceof ContractorDashBoardNew &&
                                    !MainApplication.sLastActivity.isFinishing() && !dialogOverlayPermission.isShowing()) {
                                dialogOverlayPermission.show();
                            }
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Arms a leave-now alarm for the first booking in today's process. When the user setting is
     * off, when today's process is off, or when the booking list is empty, the lock screen is
     * stopped instead.
     */
    public static void prepareLeaveNowAlarms() {
        try {
            if (MainApplication.getLoginUser() != null &&
                    MainApplication.getLoginUser().isActivate_leave_now_alarm()) {
                if(MainApplication.getLoginUser().isActivate_today_process()) {
                    try {
                        // On Android O and later, the alarm needs permission to draw over other
                        // apps. Without it, the method only asks for the permission and returns,
                        // so no alarm is scheduled until a later call finds the permission
                        // granted.
                        if (MainApplication.getContext() != null &&
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                                !Settings.canDrawOverlays(MainApplication.getContext())) {
                            overlayPermissionDialog();
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    List<BookingMultipleDays> bookings = BookingMultipleDays.getFutureDatesAppliedForTodayProcess(0, true);
                    // Id of the visit already handled for the lock screen. When it equals the
                    // current candidate's id, nothing is scheduled again.
                    int old_visit_id_temp = MainApplication.getContext().getSharedPreferences("lock_screen_arrive_now", MODE_PRIVATE).
                            getInt("visit_id_temp", 0);
                    if (bookings != null && bookings.size() > 0) {
                        BookingMultipleDays bookingMultipleDays = bookings.get(0);
                        if (bookingMultipleDays != null && bookingMultipleDays.getBooking() != null) {
                            // Skips bookings whose business_address is non-zero, visits added
                            // offline, and virtual bookings. For these, no alarm is set and the
                            // lock screen is left as it is.
                            if (bookingMultipleDays.getBooking().getBusiness_address() == 0 &&
                                    !bookingMultipleDays.isIs_added_offline() &&
                                    bookingMultipleDays.getBooking().getBusiness_type() != Booking.BusinessType.virtual) {
                                // Base visits are keyed by their booking id and other visits by
                                // their own id. The same choice is made again for the alarm's
                                // request code below.
                                int visit_id_temp = bookingMultipleDays.getId();
                                if (bookingMultipleDays.is_base()) {
                                    visit_id_temp = bookingMultipleDays.getBooking().getId();
                                }
                                if (old_visit_id_temp != visit_id_temp) {
                                    Log.i("ContractorDashBoard", "LeaveNowAlarmPreparation >>> visit_id = " + old_visit_id_temp +
                                            " bookingMultipleDays.getId() = " + visit_id_temp + " bookingMultipleDays.is_base() = " + bookingMultipleDays.is_base());
                                    // Computes the alarm time and registers it on a separate
                                    // thread, so the call returns at once.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                long booking_duration_sec = 3000000; // 50 min
                                                // The booking duration is multiplied by 1000 so that
                                                // it can be subtracted from the millisecond start
                                                // time.
                                                if (bookingMultipleDays.getBooking().getBooking_duration() > 0) {
                                                    booking_duration_sec = (long) (bookingMultipleDays.getBooking().getBooking_duration() * 1000);
                                                }
                                                long beforeHalfAnHour = 600000; // 10 min
                                                long job_start_time_minus_booking_duration = (bookingMultipleDays.getDateStart().getTime() - booking_duration_sec);
                                                // Alarm time is the start time minus the duration,
                                                // minus 10 more minutes. For a 09:00 start and a
                                                // duration of 3600, the alarm is at 07:50. With no
                                                // duration, the 50-minute default gives 08:00.
                                                long time_for_show_lock_screen = job_start_time_minus_booking_duration - beforeHalfAnHour;

                                                if (bookingMultipleDays.getBooking() != null) {

                                                    boolean is_base_booking = bookingMultipleDays.is_base();
                                                    LeaveNowAlarmReceiver leaveNowAlarmReceiver = new LeaveNowAlarmReceiver();
                                                    int alarm_request_code = bookingMultipleDays.getId();
                                                    if (is_base_booking) {
                                                        alarm_request_code = bookingMultipleDays.getBooking().getId();
                                                    }
                                                    Calendar startTime = Calendar.getInstance();
                                                    startTime.setTime(new Date(time_for_show_lock_screen));
                                                    // Passes the booking id, the request code chosen
                                                    // above, a 1/0 base flag, and the alarm time both as
                                                    // milliseconds and as a Calendar.
                                                    leaveNowAlarmReceiver.setAlarm(MainApplication.getContext(),
                                                            bookingMultipleDays.getBooking().getId(),
                                                            alarm_request_code,
                                                            is_base_booking ? 1 : 0,
                                                            time_for_show_lock_screen,
                                                            startTime, true);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).start();
                                }
                            }
                        }
                    } else {
                        NotificationUtils.stopLockScreen(true);
                    }
                } else {
                    NotificationUtils.stopLockScreen(true);
                }
            } else {
                NotificationUtils.stopLockScreen(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Arms an alarm one day before the first accepted booking from tomorrow onward. When the
     * user's setting is off, it stops the stored alarm and its notification instead.
     */
    public static void preparePreviousDayAlarm() {
        try {
            if (MainApplication.getLoginUser() != null &&
                    MainApplication.getLoginUser().isEnable_previous_day_alarm()) {
                // The stored visit id defaults to -1. A booking whose id equals the stored value
                // is treated as already having an alarm.
                int visit_id = MainApplication.getContext().getSharedPreferences("prev_day_alarm", MODE_PRIVATE).
                        getInt("visit_id", -1);
                List<BookingMultipleDays> tomorrowAndFutureBookings =
                        BookingMultipleDays.getAcceptedTomorrowFutureBooking(false);
                if (tomorrowAndFutureBookings != null &&
                        tomorrowAndFutureBookings.size() > 0) {
                    BookingMultipleDays bookingMultipleDays = tomorrowAndFutureBookings.get(0);
                    Calendar calendar = Calendar.getInstance();
                    if (bookingMultipleDays != null) {
                        if (visit_id != bookingMultipleDays.getId()) {
                            calendar.setTime(bookingMultipleDays.getDateStart());
                            // Keeps the start's time of day and moves it back one day, so a job at
                            // 09:00 gets an alarm at 09:00 the day before.
                            calendar.add(Calendar.DAY_OF_MONTH, -1);
                            new PreviousDayJobAlarmReceiver().setAlarm(calendar,
                                    MainApplication.getContext(), true,
                                    0, bookingMultipleDays.getBooking().getId(),
                                    bookingMultipleDays.getId());
                        } else {
                            Log.i("PreviousDayAlarm", "alarm already set");
                        }
                    }
                } else {
                    Log.i("PreviousDayAlarm", "tomorrowAndFutureBookings is empty ");
                }
            } else {
                Log.i("PreviousDayAlarm", "PreviousDayAlarm flag is off from settings ");
                // Reads the stored alarm_id_booking_id, which defaults to 0, and passes it to
                // stopAlarmAndNotification to cancel the alarm and clear its notification.
                int alarm_id = MainApplication.getContext().getSharedPreferences("prev_day_alarm", MODE_PRIVATE).
                        getInt("alarm_id_booking_id", 0);
                PreviousDayJobAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), alarm_id, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The alarm is active only while a user is logged in, has the accept/reject alarm enabled, and
     * does not have services always accepted. With a stored count of zero it arms one alarm, or
     * stops the saved one if nothing is pending. With a nonzero count the armed alarm is left to
     * ring, and stopped only once nothing is pending any more.
     */
    public static void prepareAcceptDeclineAlarm() {
        try {
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isActivate_accept_reject_alarm() &&
                    !MainApplication.getLoginUser().isService_always_accepted()) {
                // Mode 0 is MODE_PRIVATE.
                SharedPreferences settings = MainApplication.getContext().getSharedPreferences("accept_decline_alarm", 0);
                // The count defaults to 0 when it was never written, so the first run takes the
                // alarm-setting branch.
                int alarm_count = settings.getInt("accept_decline_alarm_count", 0);

                Log.i("AcceptDeclineAlarm", "prepareAcceptDeclineAlarm count : " + alarm_count);
                List<Booking> acceptDeclineBookings = Booking.getAcceptDeclineBookings();
                if (alarm_count == 0) {
                    if (acceptDeclineBookings != null && acceptDeclineBookings.size() > 0) {
                        // Only the first pending booking gets an alarm
                        for (Booking accept_decline : acceptDeclineBookings) {
                            Log.i("AcceptDeclineAlarm", "prepareAcceptDeclineAlarm: setAlarm");
                            // Because of the break, this loop only ever uses element 0 of the
                            // list.
                            new AcceptDeclineServicesAlarmReceiver().setAlarm(MainApplication.getContext(), AcceptDeclineServicesAlarmReceiver.INIT_PERIOD, accept_decline.getId());
                            break;
                        }
                    } else {
                        Log.i("AcceptDeclineAlarm", "acceptDeclineBookings is empty ");
                        // The saved booking id defaults to 0 when none was stored, and that id is
                        // still passed to stopAlarmAndNotification.
                        int bookingId = settings.getInt("accept_decline_alarm_id_booking_id", 0);
                        AcceptDeclineServicesAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), bookingId, false);
                    }
                } else {
                    Log.i("AcceptDeclineAlarm", "acceptDeclineBookings is opened ");
                    if (acceptDeclineBookings == null || acceptDeclineBookings.isEmpty()) {
                        int bookingId = settings.getInt("accept_decline_alarm_id_booking_id", 0);
                        AcceptDeclineServicesAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), bookingId, false);
                    }
                }
            } else {
                // Reached when no user is logged in, the alarm flag is off, or services are always
                // accepted, so any previously saved alarm is cancelled.
                Log.i("AcceptDeclineAlarm", "AcceptDeclineAlarm flag is off from settings ");
                SharedPreferences settings = MainApplication.getContext().getSharedPreferences("accept_decline_alarm", 0);
                int bookingId = settings.getInt("accept_decline_alarm_id_booking_id", 0);
                AcceptDeclineServicesAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), bookingId, false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each booking awaiting update gets its own alarm unless it has an actionable visit today.
     * Bookings that have such a visit are skipped without being stopped. For example, three
     * bookings where one has a visit today yield two alarms.
     */
    public static void prepareAwaitingUpdateBookingAlarm() {
        try {
            List<Booking> bookingList = Booking.getBookingsAwaitingUpdate();
            if (bookingList != null && !bookingList.isEmpty()) {
                for (Booking accept_decline : bookingList) {
                    // Only bookings without an actionable visit today get the alarm
                    if (BookingMultipleDays.getTodayDatesWithAction(accept_decline.getId()).isEmpty()) {
                        // Logs the size of the whole list, not the number of alarms actually set.
                        Log.i(AwaitingUpdateBookingAlarmReceiver.class.getName(), "prepareAwaitingUpdateBookingAlarm: setAlarm dashboard " + bookingList.size());
                        new AwaitingUpdateBookingAlarmReceiver().setAlarm(MainApplication.getContext(), AcceptDeclineServicesAlarmReceiver.INIT_PERIOD, accept_decline.getId());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A visit gets a start-job alarm only if its booking exists, has business_address equal to 0,
     * and has a status accepted by canRunTodayProcess. Otherwise that booking's alarm is stopped.
     * Visits with a null booking are skipped entirely.
     */
    public static void prepareStartJobAlarm() {
        try {
            List<BookingMultipleDays> arriveJobBookings = BookingMultipleDays.getStartJobVisits();
            if (arriveJobBookings != null && !arriveJobBookings.isEmpty()) {
                for (BookingMultipleDays booking : arriveJobBookings) {
                    if (booking.getBooking() != null && booking.getBooking().getBusiness_address() == 0 &&
                            BookingStatus.canRunTodayProcess(booking.getBooking().getStatus())) {
                        Log.i(StartJobAlarmReceiver.class.getName(), "prepareStartJobAlarm: setAlarm dashboard " + arriveJobBookings.size());
                        // Passes the visit itself along with the booking id, so the receiver gets
                        // visit-level data.
                        new StartJobAlarmReceiver().setAlarm(MainApplication.getContext(), AcceptDeclineServicesAlarmReceiver.INIT_PERIOD, booking.getBooking().getId(), booking);
                    } else {
                        if (booking.getBooking() != null) {
                            StartJobAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), booking.getBooking().getId());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Works like prepareStartJobAlarm for past visits that still need finishing, but without the
     * business_address check.
     */
    public static void prepareFinishJobAlarm() {
        try {
            List<BookingMultipleDays> finishJobVisits = BookingMultipleDays.getPastVisitsNeededFinishJob();
            if (finishJobVisits != null && !finishJobVisits.isEmpty()) {
                for (BookingMultipleDays bookingMultipleDays : finishJobVisits) {
                    Log.i(FinishJobAlarmReceiver.class.getName(), "prepareFinishJobAlarm: setAlarm dashboard " + finishJobVisits.size());
                    if (bookingMultipleDays.getBooking() != null && BookingStatus.canRunTodayProcess(bookingMultipleDays.getBooking().getStatus())) {
                        // The false and 0 arguments are passed unchanged to the receiver's
                        // setAlarm.
                        new FinishJobAlarmReceiver().setAlarm(MainApplication.getContext(), false, 0, bookingMultipleDays.getBooking().getId(), bookingMultipleDays);
                    } else {
                        if (bookingMultipleDays.getBooking() != null) {
                            FinishJobAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), bookingMultipleDays.getBooking().getId());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Works like prepareFinishJobAlarm, but for visits returned by getVisitsNeededArrived and with
     * the ArrivedJobAlarmReceiver.
     */
    public static void prepareArrivedJobAlarm() {
        try {
            List<BookingMultipleDays> finishJobVisits = BookingMultipleDays.getVisitsNeededArrived();
            if (finishJobVisits != null && !finishJobVisits.isEmpty()) {
                for (BookingMultipleDays bookingMultipleDays : finishJobVisits) {
                    Log.i(ArrivedJobAlarmReceiver.class.getName(), "prepareArrivedJobAlarm: setAlarm dashboard " + finishJobVisits.size());
                    if (bookingMultipleDays.getBooking() != null && BookingStatus.canRunTodayProcess(bookingMultipleDays.getBooking().getStatus())) {
                        new ArrivedJobAlarmReceiver().setAlarm(MainApplication.getContext(), 0, bookingMultipleDays.getBooking().getId(), bookingMultipleDays);
                    } else {
                        if (bookingMultipleDays.getBooking() != null) {
                            ArrivedJobAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), bookingMultipleDays.getBooking().getId());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Applies the same user gate as prepareAcceptDeclineAlarm. If any bookings are pending, it
     * shows the accept/decline dialog on this activity instead of arming an alarm.
     */
    private void forceAcceptAndDeclineServices() {
        try {
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isActivate_accept_reject_alarm() &&
                    !MainApplication.getLoginUser().isService_always_accepted()) {
                List<Booking> bookingList = Booking.getAcceptDeclineBookings();
                if (bookingList != null && !bookingList.isEmpty()) {
                    try {
                        // Set before construction, so the flag stays true even if building or
                        // showing the dialog throws.
                        isAlarmShow = true;
                        AcceptDeclineServicesAlarmDialog acceptDeclineServicesAlarmDialog = AcceptDeclineServicesAlarmDialog.newInstance(this, 0, false);
                        // Inside this class the instanceof test always holds. The isFinishing
                        // check keeps the fragment from being shown on an activity that is
                        // closing.
                        if (this instanceof ContractorDashBoardNew) // this is target dashboard
                            if (!isFinishing())
                                acceptDeclineServicesAlarmDialog.show(getSupportFragmentManager(), "AcceptDeclineServicesAlarmDialog");
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Only failures while building or showing the dialog are reported to
                        // Crashlytics. Failures in the outer gate or query are only printed.
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Starts the tracking service when at least one visit today has an action, the service is not
     * already running, and the user has the today process enabled. When no such visit exists, it
     * stops the service. If getLoginUser returns null, the call throws, the outer catch handles
     * it, and nothing starts.
     */
    private void shouldRunTrackingServiceNew() {
        try {
            List<BookingMultipleDays> bookingAddressesIds = BookingMultipleDays.getTodayDatesWithAction();
            if (bookingAddressesIds != null && !bookingAddressesIds.isEmpty()) {
                // The running check comes first, so isActivate_today_process is only read when the
                // service is not running.
                if (Utils.isMyServiceRunning(TrackingServiceNew.class) == false && MainApplication.getLoginUser().isActivate_today_process()) {
                    // The service is started through MainApplication.sLastActivity rather than
                    // this activity.
                    MainApplication.sLastActivity.startService(new Intent(MainApplication.sLastActivity, TrackingServiceNew.class));
                } else {
                    Log.i("ContractorDashBoard", " there is a tracking service running already  ");
                }
            } else {
                // Android's stopService returns false when the service is not running, so this
                // line is harmless when no tracking service exists.
                stopService(new Intent(this, TrackingServiceNew.class));
                Log.i("ContractorDashBoard", " no today bookings with today process active");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * This AddNextScheduleVisitCallBack hook does nothing here.
     */
    @Override
    public void refreshSchedule(Booking booking) {

    }

}
