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
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.jallemex.app.R;
import au.jallemex.app.Utils.DashCalUtils;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.NotificationUtils;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.BookingDashBoardNewPagerAdapter;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.dialog.dashboard.PreviousDayJobAlarmDialog;
import au.jallemex.app.entities.WrappViewPager.WrapContentViewPager;
import au.jallemex.app.fontawesome.TextAwesome;
import au.jallemex.app.fontawesome.TextCustomeAwesome;
import au.jallemex.app.fragment.WorkAroundMapView;
import au.jallemex.app.fragment.dashboardCalendar.RWeekCalendar;
import au.jallemex.app.interfaces.AddNextScheduleVisitCallBack;
import au.jallemex.app.interfaces.CalenderListener;
import au.jallemex.app.singleton.ProfileSignelton;
import au.jallemex.app.view.BottomNavigation;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.readystatesoftware.viewbadger.BadgeView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDateTime;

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
     * Static, so one builder and one dialog are shared by every instance of this activity and
     * outlive any single instance.
     */
    static AlertDialog.Builder builderOverlayPermission;
    static AlertDialog dialogOverlayPermission;

    private String TAG = "ContractorDashBoardNew";

    LinearLayout llNoBookings;

    TextView tvBookingsCount;

    TextView tvTotalCostRevenue;

    TextView txtEstDistance;

    Toolbar my_toolbar;

    public BottomNavigation toolbarBottom;

    WrapContentViewPager vpBookingList;

    FrameLayout crouton;

    LinearLayout llBookingMap;

    ProgressBar progressBar;

    SwipeRefreshLayout mPullRefreshScrollView;

    LinearLayout ll_route;

    LinearLayout ll_location;

    public TextView tv_on_my_way;

    TextView tv_goto_next_booking;

    RWeekCalendar rCalendarFragment;

    TextView tempDegree;

    ImageView ivWeather;

    LinearLayout ll_weather;

    ViewGroup ll_dates_layout;

    ViewGroup rl_location_route;

    ViewGroup ll_toolbar_bottom;

    ViewGroup ll_close_map_view;

    View elevation;

    WorkAroundMapView mMapView;

    ViewGroup ll_logout_progress_bar;

    ViewGroup ll_returns;

    /**
     * Taken from the "bookingID" extra; 0 means none, and any other value makes afterViews open
     * the booking details screen straight away.
     */
    int bookingID = 0;

    boolean isRestart;

    /**
     * Together with isSync and notFirstVisit, chooses whether afterViews calls checkGuide (any of
     * them true) or getTimezone (all false).
     */
    boolean isFromLogin = false;

    boolean isSync = false;

    boolean notFirstVisit;

    private TextView syncTime;

    private GoogleMap googleMap;

    /**
     * Becomes complete only in afterViews, where the application's package name is appended to
     * this prefix.
     */
    private String url = "http://market.android.com/details?id=";

    private List<BookingDashboard> bookingDashboardsList = new ArrayList<>();

    /**
     * Keyed by coordinates, so two markers placed at equal LatLng values share one entry and the
     * later put replaces the earlier marker.
     */
    private Map<com.google.android.gms.maps.model.LatLng, Marker> mapMarkers = new HashMap<>();

    public DashCalUtils calUtils;

    public BookingDashBoardNewPagerAdapter pagerAdapter;

    /**
     * Starts at -1, which is not a valid page index.
     */
    private int lastPagerIndex = -1;

    /**
     * Built in onResume and rebuilt on every resume, so it is null until the first resume
     * completes.
     */
    private BitmapDescriptor markIconGray;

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
    private boolean isNeverAskMeChecked = false;
    private boolean isShowBillingInfo;
    private boolean isShowFieldworkerShare = true;
    private boolean isTimeZoneDialogShow = false;
    /**
     * While true, onResume skips updateNeeded, so the update prompt is not raised again on every
     * resume.
     */
    private boolean isUpdateNeedDialogShow = false;
    private boolean isAlarmShow = false;
    private boolean isShowAwaitingUpdateDialog = false;
    /**
     * Set to true by checkAlarms for the leave-now, running-late and no-longer-attending alarm
     * types, whether or not the booking was found.
     */
    private boolean forceSync = false;

    /**
     * The day selected on the dashboard. afterViews sets it to now, and it is later replaced by
     * calendar selections and by the next-booking button.
     */
    LocalDateTime mSlLocalDateTime;
    public BookingDashboard selectedBookingDashboard;
    Marker lastOpenned = null;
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
                            int visitID = getIntent().getIntExtra(",visit_id", 0);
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

}
