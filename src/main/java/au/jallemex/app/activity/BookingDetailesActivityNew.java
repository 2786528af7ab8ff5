/*
 * Shows one booking to a field worker and drives every action on it: accepting or declining
 * assigned services or whole job requests, the day-of-visit steps, status changes, invoice
 * numbers, signatures, ratings and repeats. afterInject resolves the booking id from the launching
 * intent. refreshBookingDetails then reloads the Booking from the local database and re-derives
 * every visible control from it, so most callbacks only save data and call that method. Network
 * calls run on plain threads and return to the UI through
 * MainApplication.sLastActivity.runOnUiThread before touching views. Shared fields such as
 * booking, visitDay, visitLastDay, isToday, isFuture, checkAllRejected and
 * selectedBookingServiceList are written by one step and read by the next, so the order of calls
 * inside a refresh matters.
 */
package au.jallemex.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.R;
import au.jallemex.app.Utils.AcceptAndRejectHandler;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.bookingDetails.BookingsRepeatedActivity;
import au.jallemex.app.activity.bookingDetails.StartJobBookingDetailsActivity;
import au.jallemex.app.adapter.ContractorBookingRatingAdapter;
import au.jallemex.app.adapter.TabPagerFragmentAdapterBookingDetials;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.AcceptRejectNotAssignedBookingResponse;
import au.jallemex.app.api.respone.AcceptStatusResponse;
import au.jallemex.app.api.respone.BookingDiscussionResponse;
import au.jallemex.app.api.respone.EditInvoiceNumResposne;
import au.jallemex.app.api.respone.GetBookingRateResponse;
import au.jallemex.app.api.respone.ResultRateObject;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.BookingStatus;
import au.jallemex.app.db.table.CustomerContact;
import au.jallemex.app.db.table.Image;
import au.jallemex.app.dialog.DialogAccessRequestConfirm;
import au.jallemex.app.dialog.NeedMoreTimeDialog;
import au.jallemex.app.dialog.RejectedQuestionsDialog;
import au.jallemex.app.dialog.TodayProcessNotAttendingDialog;
import au.jallemex.app.dialog.UnableToStartJobDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.AddEditBookingDiscountDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.AddNextScheduleVisitDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.ArrivingNowBookingDetailsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.ChangeStatusBookingDetailsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.CollectPaymentBookingDetailsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.FinishJobStatusBookingDetailsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.LeaveNowBookingDetailsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.RepeatBookingDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.RunningLateBookingDetailsDialog;
import au.jallemex.app.fontawesome.TextCustomeAwesome;
import au.jallemex.app.fragment.bookingdetials.BillingFragment;
import au.jallemex.app.fragment.bookingdetials.JobFragment;
import au.jallemex.app.fragment.bookingdetials.PhotosFragment;
import au.jallemex.app.fragment.bookingdetials.ScheduleFragment;
import au.jallemex.app.interfaces.AddNextScheduleVisitCallBack;
import au.jallemex.app.interfaces.AlarmCallback;
import au.jallemex.app.interfaces.BookingDetailsAddEditActionsCallBack;
import au.jallemex.app.interfaces.EditBookingCallBack;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.app.interfaces.ImageBookingDetailsCallBack;
import au.jallemex.app.interfaces.OnAcceptServices;
import au.jallemex.app.interfaces.RejectQuestionsCallBack;
import au.jallemex.app.interfaces.UpdateAction;
import au.jallemex.app.receiver.StartJobAlarmReceiver;
import au.jallemex.customer.activity.LoginActivity;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonSyntaxException;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts a tab pager of Job, Schedule, Photos and Billing fragments and is the callback target for
 * the dialogs and fragments through the implemented interfaces. Each callback either stores data
 * or swaps the in-memory booking and then re-runs the detail refresh, so the visible state always
 * comes from the database copy of the booking.
 */
public class BookingDetailesActivityNew extends BaseActivity implements BookingDetailsAddEditActionsCallBack,
        ImageBookingDetailsCallBack, EditInvNumDialogCallback, RejectQuestionsCallBack, AddNextScheduleVisitCallBack,
        AddEditBookingDiscountDialog.EditDiscountInterface {

    /**
     * Request code for StartJobBookingDetailsActivity. When that screen returns, onActivityResult
     * reloads the booking and posts a full refresh whatever the result code is, so a cancelled
     * start job still redraws the screen.
     */
    public static final int REQUEST_START_JOB_ACTIVITY = 1;
    /**
     * Request code for the discussion screen. Its result is not handled here; onActivityResult
     * forwards it unchanged to the Job tab fragment at position 0.
     */
    private static final int REQUEST_DISCUSSION = 222;
    /**
     * Only a RESULT_OK return with this code triggers refreshBookingServices; any other result
     * code for it falls through and is ignored.
     */
    private static final int EDIT_SERVICE_REQUEST_CODE = 3001;
    /**
     * Log tag used for the booking-loaded message in afterInject.
     */
    private String TAG = "BookingDetailesActivityNew";

    /**
     * Id of the booking shown, set once in afterInject. refreshBookingDetails reloads booking from
     * the database by this id, so it has to stay positive and stored locally for the screen to
     * remain open.
     */
    int bookingID;
    /**
     * In-memory copy of the booking. refreshBookingDetails replaces it from the database, and
     * refreshBooking, refreshBookingAddress and editDiscount replace it with the object they
     * receive; the accept and decline threads also reassign it after their requests.
     */
    public Booking booking;

    Toolbar myToolbar;
    TextCustomeAwesome tv_back;

    CoordinatorLayout cl_parent;

    AppBarLayout booking_detailes_app_bar;

    //toolbar
    TextView tv_accept, tv_decline, tv_bok_num, tv_bok_status;
    /**
     * Progress containers that take the place of the accept or decline label while a service
     * accept or decline request runs; preAcceptAndReject shows them and the post methods hide them
     * again.
     */
    LinearLayout ll_accept_reject, ll_pb_decline, ll_pb_accept;

    TabLayout tabLayout;
    public ViewPager viewPager;

    public TabPagerFragmentAdapterBookingDetials tabPagerFragmentAdapterBookingDetials;

    //toolbar
    ViewGroup ll_toolbar_bottom;
    RelativeLayout booking_start_end;
    TextView booking_start_date, booking_start_time;

    /**
     * Second accept and decline row, used only for bookings flagged as job requests. Its buttons
     * call a separate endpoint through RequestWrapper.getAcceptBookingNotAssign instead of the
     * per-service accept call.
     */
    ViewGroup ll_accept_reject_from_assignment_method;
    TextView tv_decline_from_assignment_method;
    ViewGroup ll_pb_decline_from_assignment_method;
    TextView tv_accept_from_assignment_method;
    ViewGroup ll_pb_accept_from_assignment_method;

    LinearLayout rv_top_header;
    LinearLayout ll_today;
    TextView tv_on_my_way, tv_not_attending,
            tv_start_job, tv_finish_job, tv_have_arrived, tv_running_late, tv_unable_to_start;
    LinearLayout ll_finish_job, ll_chat;
    ViewGroup ll_on_my_way;

    LinearLayout ll_start_job;

    TextView tv_chat;

    Chronometer chm_finish_job_timer;
    LinearLayout ll_awaiting_approve;

    /**
     * Discussion data handed to DiscussionBookingActivity as an extra. Only setDiscussionBooking
     * writes it, so the extra is null until that has been called.
     */
    private BookingDiscussionResponse AllDiscussionBookingResponse;

    /**
     * Badge drawn on the chat label. afterViews creates it, so setChatBadgeView relies on
     * afterViews having run first.
     */
    BadgeView chatBadgeView;

    /**
     * Action requested by the launching intent. onResume consumes the value "arrived" once by
     * clicking the arrived button and then clears it, so later resumes do not repeat the click.
     */
    String alarm_case = "";

    /**
     * Stores the discussion data that the chat button later passes to the discussion screen.
     */
    public void setDiscussionBooking(BookingDiscussionResponse bookingDisscuss) {
        AllDiscussionBookingResponse = bookingDisscuss;
    }

    /**
     * Recomputed on each isAcceptAndReject call: true when the logged user has a service that is
     * rejected and not accepted. showAcceptAndReject passes it to the
     * Job fragment to control the reject-answer view.
     */
    boolean checkRejected = false;
    /**
     * Recomputed on each isAcceptAndReject call: it starts true and becomes false as soon as the
     * logged user has any service that is not rejected. getEditProcess reads it to decide whether
     * the today steps may run, so isAcceptAndReject must run before it in every refresh.
     */
    boolean checkAllRejected = true;
    LinearLayout llRateValueBox, llRatingBox;
    TextView tvRateBoxArrow;
    /**
     * True while the update-needed dialog is up. It stops showEditDialogs from calling
     * updateNeeded again and stops onActivityResult from stacking the next-visit dialog on top.
     * Each of that dialog's buttons resets it, as does an exception while building the dialog.
     */
    boolean isUpdateNeedDialogShow = false;
    RecyclerView rvContractorRate;
    TextView tvRateComment;
    RatingBar rbContractorRating;
    RelativeLayout rlRateCollapse;
    ProgressBar pbGetData;
    View view_shadow_above;
    /**
     * Guards against showing a second change-status dialog when a refresh runs while one is still
     * open. The dialog's success and failure callbacks clear it.
     */
    boolean changeStatusDialogShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every view is looked up before afterInject and afterViews run, because both of them and
        // every later refresh read these fields directly.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_booking_detailes_new);

        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        tv_bok_num = (TextView) findViewById(R.id.tv_bok_num);
        tv_bok_status = (TextView) findViewById(R.id.tv_bok_status);
        ll_accept_reject = (LinearLayout) findViewById(R.id.ll_accept_reject);
        ll_pb_decline = (LinearLayout) findViewById(R.id.ll_pb_decline);
        ll_pb_accept = (LinearLayout) findViewById(R.id.ll_pb_accept);
        tv_decline = (TextView) findViewById(R.id.tv_decline);
        tv_accept = (TextView) findViewById(R.id.tv_accept);

        booking_start_end = (RelativeLayout) findViewById(R.id.booking_start_end);
        rv_top_header = (LinearLayout) findViewById(R.id.rv_top_header);
        ll_today = (LinearLayout) findViewById(R.id.ll_today);
        tv_on_my_way = (TextView) findViewById(R.id.tv_on_my_way);
        ll_on_my_way = (ViewGroup) findViewById(R.id.ll_on_my_way);
        tv_not_attending = (TextView) findViewById(R.id.tv_not_attending);
        tv_have_arrived = (TextView) findViewById(R.id.tv_have_arrived);
        tv_running_late = (TextView) findViewById(R.id.tv_running_late);
        tv_start_job = (TextView) findViewById(R.id.tv_start_job);
        tv_unable_to_start = (TextView) findViewById(R.id.tv_unable_to_start);
        ll_start_job = (LinearLayout) findViewById(R.id.ll_start_job);
        ll_finish_job = (LinearLayout) findViewById(R.id.ll_finish_job);
        ll_chat = (LinearLayout) findViewById(R.id.ll_chat);
        tv_finish_job = (TextView) findViewById(R.id.tv_finish_job);
        chm_finish_job_timer = (Chronometer) findViewById(R.id.chm_finish_job_timer);
        ll_awaiting_approve = (LinearLayout) findViewById(R.id.ll_awaiting_approve);
        booking_start_date = (TextView) findViewById(R.id.booking_start_date);
        booking_start_time = (TextView) findViewById(R.id.booking_start_time);

        rvContractorRate = (RecyclerView) findViewById(R.id.rv_contractor_rate);
        tvRateComment = (TextView) findViewById(R.id.tv_rate_comment);
        rbContractorRating = (RatingBar) findViewById(R.id.rb_contractor_rating);
        llRateValueBox = (LinearLayout) findViewById(R.id.ll_rate_value_box);
        llRatingBox = (LinearLayout) findViewById(R.id.ll_rating_box);
        tvRateBoxArrow = (TextView) findViewById(R.id.tv_rate_box_arrow);
        rlRateCollapse = (RelativeLayout) findViewById(R.id.rl_rate_collapse);
        pbGetData = (ProgressBar) findViewById(R.id.pb_get_data);
        view_shadow_above = findViewById(R.id.view_shadow_above);

        tv_chat = (TextView) findViewById(R.id.tv_chat);

        booking_detailes_app_bar = (AppBarLayout) findViewById(R.id.booking_detailes_app_bar);
        ll_toolbar_bottom = (ViewGroup) findViewById(R.id.ll_toolbar_bottom);

        cl_parent = (CoordinatorLayout) findViewById(R.id.cl_parent);

        ll_accept_reject_from_assignment_method = (ViewGroup) findViewById(R.id.ll_accept_reject_from_assignment_method);
        tv_decline_from_assignment_method = (TextView) findViewById(R.id.tv_decline_from_assignment_method);
        ll_pb_decline_from_assignment_method = (ViewGroup) findViewById(R.id.ll_pb_decline_from_assignment_method);
        tv_accept_from_assignment_method = (TextView) findViewById(R.id.tv_accept_from_assignment_method);
        ll_pb_accept_from_assignment_method = (ViewGroup) findViewById(R.id.ll_pb_accept_from_assignment_method);

        // afterInject has to run before afterViews. It resolves bookingID and booking, and
        // afterViews uses them to pick the tabs and to decide whether the rating box is shown.
        afterInject();
        afterViews();
    }

    /**
     * Resolves which booking to show from the launching intent, in priority order: an open-app
     * deep link (only with a logged-in user), the bookingID extra, then the location-detector
     * extra. A found booking registers the address-edit listener and is remembered in shared
     * preferences. A booking missing from the local database sends the user to the dashboard and
     * closes this screen.
     */
    public void afterInject() {
        // Registering as the last activity comes first because the progress, toast and dialog
        // helpers throughout this class run through MainApplication.sLastActivity.
        MainApplication.sLastActivity = this;
        Intent intent = getIntent();
        Uri uri = null;
        if (getIntent() != null) {
            uri = intent.getData();
            isNewBooking = getIntent().getBooleanExtra("isNewBooking", false);
            // alarm_case stays null when the extra is absent, and onResume checks for null before
            // comparing it.
            alarm_case = getIntent().getStringExtra("alarm_case");
        }

        // Deep-link case: the last path segment of the link is parsed as the booking id. For
        // example, a link ending in /4521 shows booking 4521.
        if (uri != null && uri.toString().contains("webservice/open-app") && MainApplication.loginUser != null) {
            bookingID = Integer.valueOf(uri.getLastPathSegment());
        } else if (intent.getIntExtra("bookingID", 1) != 1) {
            bookingID = intent.getIntExtra("bookingID", 1);
        } else if (intent.getIntExtra("bookingIDFromLocationDetector", 1) != 1) {
            // Launch from the location detector. A date extra other than the default 1 means an
            // automatic check-in needs confirming. Either way, the notification with this
            // booking's id is cancelled.
            bookingID = intent.getIntExtra("bookingIDFromLocationDetector", 1);
            if (intent.getLongExtra("dateFromLocationDetector", 1) != 1) {
                displayConfirmAutoCheckIn(intent);
            }
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(bookingID);
            }

        } else if (uri != null && Integer.valueOf(uri.getLastPathSegment()) != null) {
            Intent i;
            // Only the one package name checked here goes to MainActivityNew; every other package
            // goes to LoginActivity. Both receive the id and a count of "0".
            if (getPackageName().trim().equals("au.octopuspro.app")) {
                i = new Intent(this, MainActivityNew.class);
            } else {
                i = new Intent(this, LoginActivity.class);
            }
            i.putExtra("count", "0");
            i.putExtra("bookingID", Integer.valueOf(uri.getLastPathSegment()));
            startActivity(i);
            finish();
            return;
        }
        // bookingID stays 0 when no branch above set it, so no lookup is made and the dashboard
        // redirect below runs.
        if (bookingID > 0) {
            booking = Booking.getByID(bookingID);
        }
        if (booking != null) {//check booking exist

            Log.i(TAG, "bookingnot null" + booking.getId());

            // Address edits arrive through this singleton listener. They replace the in-memory
            // booking and then trigger a full refresh.
            EditBookingCallBack.getInstance().setEditBookingListener(new EditBookingCallBack.EditAddressCallBack() {
                @Override
                public void onSuccessEditAddress(Booking booking) {
                    refreshBookingAddress(booking);
                }
            });

            // Clearing before setting leaves this booking's id as the only value stored for the
            // last opened details screen.
            SharedPreferenceConstant.clearSPLastBookingDetailsActivityNewBookingID(BookingDetailesActivityNew.this);
            SharedPreferenceConstant.setLastBookingDetailsActivityNewBookingID(BookingDetailesActivityNew.this, bookingID);

        } else {
            // The booking is not stored locally, so there is nothing to show; the dashboard opens
            // instead.
            startActivity(new Intent(BookingDetailesActivityNew.this, ContractorDashBoardNew.class));
            finish();
        }

    }

    /**
     * Wires the toolbar, rating box, chat button and tab pager once per creation. Everything that
     * depends on the booking and can change later is left to refreshBookingDetails. A thrown
     * exception is printed and skips the rest of this setup.
     */
    public void afterViews() {

        try {
            setSupportActionBar(myToolbar);
            tv_back = (TextCustomeAwesome) findViewById(R.id.tv_back);
            // Hardware acceleration is switched on for the window before the pager and its pages
            // are built.
            Utils.setHardwareAcceleratedON(getWindow());

            tv_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            if (booking != null && booking.getStatus() != null) {
                tv_bok_status.setText(booking.getStatus());
            }

            if (booking != null && booking.getBooking_num() != null) {
                tv_bok_num.setText(booking.getBooking_num());
            }

            // The rating box appears only for bookings with a non-zero rate; a rate of exactly 0.0
            // hides it. A click on the header and any touch on the box both toggle the details.
            if (booking != null && booking.getBooking_rate() != 0.0f) {
                llRatingBox.setVisibility(View.VISIBLE);
                rvContractorRate.setLayoutManager(new LinearLayoutManager(BookingDetailesActivityNew.this));
                rbContractorRating.setRating(booking.getBooking_rate());

                rlRateCollapse.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        expandsCollapseRatingBox();
                    }
                });
                // Returning false lets the touch carry on to the child views, so their own click
                // handling still runs after the toggle.
                llRatingBox.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        expandsCollapseRatingBox();
                        return false;
                    }
                });
            } else {
                llRatingBox.setVisibility(View.GONE);
            }

            // The discussion opens only when online. It is started through sLastActivity under
            // REQUEST_DISCUSSION, so the result is delivered to that activity's onActivityResult.
            ll_chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MainApplication.isConnected) {
                        Intent intent = new Intent(MainApplication.sLastActivity, DiscussionBookingActivity.class);
                        intent.putExtra("type", "booking");
                        intent.putExtra("type_id", booking.getId());
                        intent.putExtra("Discussion", AllDiscussionBookingResponse);
                        MainApplication.sLastActivity.startActivityForResult(intent, REQUEST_DISCUSSION);
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            });

            // The badge is anchored to the chat label here, once; setChatBadgeView only changes
            // its text and visibility afterwards.
            chatBadgeView = new BadgeView(this, tv_chat);

            viewPager = (ViewPager) findViewById(R.id.pager);
            tabLayout = (TabLayout) findViewById(R.id.tabs);
            // Tabs are built in a fixed order: Job, Schedule (unless the booking is an estimate),
            // Photos, and Billing (only when the logged user may see billing and the booking is
            // not free). For example, an estimate with billing visible gives Job, Photos, Billing.
            // Other methods read pages back by position through getItem, with 0 Job, 1 Schedule, 2
            // Photos and 3 Billing when all four exist.
            ArrayList<String> tabNames = new ArrayList<>();
            tabNames.add(getString(R.string.job_u));
            boolean schedule = false;
            if (booking != null && booking.getConvert_status() != null) {
                if (!booking.getConvert_status().equals(Booking.ConvertStatus.estimate)) {
                    schedule = true;
                    tabNames.add(getString(R.string.schedule));
                }
            }
            tabNames.add(getString(R.string.photo));
            boolean billing = false;
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker())
                if (!booking.getIs_free()) {
                    billing = true;
                    tabNames.add(getString(R.string.billing));
                }
            // The titles are turned into an array and passed to the adapter together with the
            // booking id and the billing and schedule flags.
            CharSequence[] mCharSequenceTabsTiltle = tabNames.toArray(new CharSequence[tabNames.size()]);

            // Creating The Adapter As Tabadapter With ChildTabs Fragments
            tabPagerFragmentAdapterBookingDetials = new TabPagerFragmentAdapterBookingDetials(getSupportFragmentManager(), mCharSequenceTabsTiltle, bookingID, billing, schedule);
            viewPager.setAdapter(tabPagerFragmentAdapterBookingDetials);
            // The tab strip is bound after the adapter is set, so it takes its tabs and titles
            // from that adapter.
            tabLayout.setupWithViewPager(viewPager);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Can be called from any thread: the visibility change is posted to the UI thread of the last
     * registered activity, and nothing happens when no activity is registered. getRate calls it
     * before starting its network thread.
     */
    public void showProgress() {
        if (MainApplication.sLastActivity == null)
            return;

        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (pbGetData != null) {
                        pbGetData.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Counterpart of showProgress. It hides the spinner through the same UI-thread post and
     * returns early when no activity is registered.
     */
    public void dismissProgress() {
        if (MainApplication.sLastActivity == null)
            return;
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (pbGetData != null) {
                        pbGetData.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Toggles the rating details. Expanding fetches the ratings only when none are loaded yet, so
     * the network is hit once per screen unless the last fetch gave nothing back. Offline, the box
     * does not toggle at all, not even to collapse, and the no-connection message is shown.
     */
    private void expandsCollapseRatingBox() {
        if (MainApplication.isConnected) {
            // isShown is also false while any ancestor is hidden, so a collapsed box always counts
            // as closed here.
            if (!llRateValueBox.isShown()) {
                // A null list, which setRate can store from a response, is replaced with an empty
                // one so the emptiness check below triggers a new fetch.
                if (contractor_ratings == null)
                    contractor_ratings = new ArrayList<>();
                if (contractor_ratings.isEmpty())
                    getRate();
                tvRateBoxArrow.setText(R.string.fa_angle_up);
                Utils.expand(llRateValueBox);
            } else {
                tvRateBoxArrow.setText(R.string.fa_angle_down);
                Utils.collapse(llRateValueBox);
            }
        } else {
            MsgWrapper.MsgNoInternetConnection();
        }
    }

    /**
     * Ratings loaded for this booking. Empty or null means the next expand fetches again.
     */
    List<ResultRateObject> contractor_ratings = new ArrayList<>();

    /**
     * Fetches the rating details on a new background thread and passes the response to setRate,
     * which moves back to the UI thread. If the request throws, the exception is printed and
     * setRate is not called on that path.
     */
    public void getRate() {
        showProgress();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final GetBookingRateResponse getBookingRateResponse = RequestWrapper.getRatingDetailsForBooking(booking.getId());
                    setRate(getBookingRateResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                    dismissProgress();
                    MsgWrapper.MsgWrongFromServer();
                }
            }
        });
        t.start();
    }

    /**
     * Runs its work on the UI thread. It hides the spinner and stores the new list, but builds an
     * adapter only for a non-empty list, so an empty response leaves any earlier adapter in place.
     * The comment line is shown only when it has non-blank text and is hidden otherwise.
     */
    public void setRate(final GetBookingRateResponse getBookingRateResponse) {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        dismissProgress();
                        contractor_ratings = getBookingRateResponse.getResultRateObject();
                        // Any running scroll is stopped before the list may be given a new
                        // adapter.
                        rvContractorRate.stopScroll();
                        if (contractor_ratings != null && !contractor_ratings.isEmpty()) {
                            ContractorBookingRatingAdapter adapter = new ContractorBookingRatingAdapter(contractor_ratings, BookingDetailesActivityNew.this);
                            rvContractorRate.setAdapter(adapter);
                        }

                        if (getBookingRateResponse.getRating_comment() != null && !getBookingRateResponse.getRating_comment().trim().equals("")) {
                            tvRateComment.setVisibility(View.VISIBLE);
                            tvRateComment.setText(getBookingRateResponse.getRating_comment());
                        } else {
                            tvRateComment.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
    }

    /**
     * First past visit that still needs an update from the user. A non-null value makes
     * showEditDialogs open the update-needed dialog instead of the change-status dialog.
     */
    private BookingMultipleDays visitLastDay = null;
    /**
     * Visit the date label and today steps work on. Today visits take priority over future ones,
     * and it stays null when the booking has neither.
     */
    private BookingMultipleDays visitDay = null;
    /**
     * After getVisits, at most one of isToday and isFuture is true, and both are false when no
     * today or future visit exists.
     */
    private boolean isToday = false;
    private boolean isFuture = false;

    /**
     * Recomputes the four visit fields from the local schedule. It always starts from cleared
     * values, so a pick from an earlier refresh never survives. visitDay is chosen in this order:
     * the first today visit that already has an action, then the first today visit without one,
     * then the first future visit. It also hides the accept/reject and today rows so
     * getEditProcess can re-show exactly what applies.
     */
    private void getVisits() {

        try {
            visitDay = null;
            visitLastDay = null;
            isToday = false;
            isFuture = false;

            ll_accept_reject.setVisibility(View.GONE);
            ll_today.setVisibility(View.GONE);

            List<BookingMultipleDays> todayDateWithoutAction = BookingMultipleDays.getTodayDates(booking);
            List<BookingMultipleDays> todayDateWithAction = BookingMultipleDays.getTodayDatesWithAction(booking.getId());

            //Edit Booking while visit started has not finished
            List<BookingMultipleDays> visitLastDays = BookingMultipleDays.getPastVisitsNeededUpdate(booking.getId());
            // Only the first pending past visit is kept; the update-needed dialog handles one
            // visit at a time.
            if (!visitLastDays.isEmpty()) {
                visitLastDay = visitLastDays.get(0);
            }

            // check booking has today visit
            if (!todayDateWithAction.isEmpty()) {
                isToday = true;
                visitDay = todayDateWithAction.get(0);
            } else if (!todayDateWithoutAction.isEmpty()) {
                isToday = true;
                visitDay = todayDateWithoutAction.get(0);
            } else { // check booking has future days
                List<BookingMultipleDays> FutureDate = BookingMultipleDays.getFutureDates(booking.getId());
                if (!FutureDate.isEmpty()) {
                    isFuture = true;
                    visitDay = FutureDate.get(0);
                }
            }

        } catch (Exception e) {
            // On failure the date label is hidden and the visit fields keep their cleared values,
            // so the screen falls back to the no-visit case.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            booking_start_date.setVisibility(View.GONE);
        }
    }

    /**
     * Decides the date label and which action row is visible, using the flags set by getVisits, so
     * it must run after getVisits. A today visit gets the full decision below, a future visit only
     * gets its date label, and with neither the label is hidden. Every path gives showEditDialogs
     * a chance to prompt for pending updates.
     */
    private void getEditProcess() {
        // The accept/reject decision runs again because getVisits has just hidden both rows. This
        // call also refreshes checkAllRejected, which the branches below read.
        showAcceptAndReject();
        if (isToday) {
            showEditDialogs();
            //booking info
            if (visitDay != null
                    && !booking.getStatus().equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_failed))
                    && !booking.getStatus().equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_cancelled))
                    && !booking.getStatus().equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_on_hold))
                    && !booking.getStatus().equalsIgnoreCase(getString(R.string.untranslatable_statustabs_to_schedule))) {
                // The date label is hidden for failed, cancelled, on-hold and to-schedule bookings
                // even when a today visit exists. Status names are compared case-insensitively
                // against the string resources.
                setDateTimeLabel(visitDay, booking_start_date, booking_start_time);
                booking_start_end.setVisibility(View.VISIBLE);
            } else {
                booking_start_end.setVisibility(View.GONE);
            }

            // show or hide accept and reject
            if (booking.isJob_request()) {
                // Job requests get the assignment-method row instead of the per-service
                // accept/reject row.
                ll_accept_reject_from_assignment_method.setVisibility(View.VISIBLE);

                ll_accept_reject.setVisibility(View.GONE);
            } else if (visitDay.getScheduled_visit_job_status() >= 2 && visitDay.getScheduled_visit_job_status() < 5
                    && (visitDay.getScheduled_visit_job_status() != 8 || visitDay.getIs_visited() != 4)) {  // accepted and not finished
                // For a today visit with a job status from 2 to 4, accept/reject is hidden. The
                // today steps show when the booking status allows today processing, or for a
                // completed booking whose services involve more than one user.
                ll_accept_reject.setVisibility(View.GONE);

                //if contractor has been started at least one service
                if (BookingStatus.canRunTodayProcess(booking.getStatus()) || (booking.getStatus().equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_completed)) && BookingService.checkBookingHasMoreThanOneUser(booking.getId()))) {
                    ll_today.setVisibility(View.VISIBLE);
                    getTodayProcess();
                } else
                    ll_today.setVisibility(View.GONE);

            } else if (isAcceptAndReject()) {
                // The user still has pending services and the booking carries a change, so only
                // the awaiting-approval block is shown and every step button is hidden.
                if (booking.getIs_change()) {
                    ll_accept_reject.setVisibility(View.GONE);
                    ll_today.setVisibility(View.VISIBLE);
                    ll_awaiting_approve.setVisibility(View.VISIBLE);
                    ll_on_my_way.setVisibility(View.GONE);
                    tv_not_attending.setVisibility(View.GONE);
                    ll_start_job.setVisibility(View.GONE);
                    ll_finish_job.setVisibility(View.GONE);
                } else {
                    // Pending services without a change: accept/reject is shown. The today steps
                    // run only for a non-estimate in a status that allows today processing, whose
                    // visit has is_visited neither 3 nor 4, and when not every one of the user's
                    // services is rejected.
                    ll_accept_reject.setVisibility(View.VISIBLE);
                    ll_today.setVisibility(View.GONE);
                    ll_finish_job.setVisibility(View.GONE);
                    //if contractor has been started at least one service
                    if ((booking.getConvert_status() != Booking.ConvertStatus.estimate)
                            && BookingStatus.canRunTodayProcess(booking.getStatus()) &&
                            visitDay.getIs_visited() != 3 && visitDay.getIs_visited() != 4 && !checkAllRejected) {
                        getTodayProcess();
                    } else {
                        ll_today.setVisibility(View.GONE);
                    }
                }
            } else {
                // No pending services for the user. The today steps take over when the same
                // conditions allow; otherwise a change flag shows awaiting approval; failing both,
                // the today row stays hidden.
                if ((booking.getConvert_status() != Booking.ConvertStatus.estimate)
                        && BookingStatus.canRunTodayProcess(booking.getStatus()) &&
                        visitDay.getIs_visited() != 3 && visitDay.getIs_visited() != 4 && !checkAllRejected) {
                    ll_accept_reject.setVisibility(View.GONE);
                    ll_today.setVisibility(View.VISIBLE);
                    getTodayProcess();
                } else if (booking.getIs_change()) {
                    ll_accept_reject.setVisibility(View.GONE);
                    ll_today.setVisibility(View.VISIBLE);
                    ll_awaiting_approve.setVisibility(View.VISIBLE);
                    ll_on_my_way.setVisibility(View.GONE);
                    tv_not_attending.setVisibility(View.GONE);
                    ll_start_job.setVisibility(View.GONE);
                    ll_finish_job.setVisibility(View.GONE);
                } else {
                    ll_today.setVisibility(View.GONE);
                }
            }

        } else if (isFuture) {
            //booking info
            if (visitDay != null && !booking.getStatus().equalsIgnoreCase(getString(R.string.untranslatable_statustabs_to_schedule))) {
                // A future visit shows its date unless the booking is still to be scheduled.
                setDateTimeLabel(visitDay, booking_start_date, booking_start_time);
                booking_start_end.setVisibility(View.VISIBLE);
            } else {
                booking_start_end.setVisibility(View.GONE);
            }
            showEditDialogs();
        } else {
            // No today or future visit remains, so there is no date to show; only the
            // pending-update prompts can still appear.
            booking_start_end.setVisibility(View.GONE);

            try {
                showEditDialogs();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Prompts for work the user still owes on this booking. A pending past visit opens the
     * update-needed dialog once. Otherwise, for an awaiting-update booking that has a service
     * assigned to the user and no today visit with an action, the bottom toolbar is hidden, the
     * content margin dropped to 0 and the change-status dialog shown. Its failure callback
     * restores the toolbar and the 56dp margin.
     */
    private void showEditDialogs() {
        if (visitLastDay != null && !isUpdateNeedDialogShow) {
            updateNeeded();
        } else {
            // The same three-part condition guards back navigation in onBackPressed, which offers
            // the change-status dialog there instead of leaving.
            if (BookingService.canEditBookingIfOneServiceAssignedToLoggedUser(booking.getId()) && this.booking.getStatus().equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_awaiting_update))
                    && BookingMultipleDays.getTodayDatesWithAction(booking.getId()).isEmpty()) {
                ll_toolbar_bottom.setVisibility(View.GONE);
                // With the bottom toolbar gone, the content's bottom margin is removed so no empty
                // band is left where the toolbar was.
                changeMarginCoordinatorLayout(0);
                try {
                    if (MainApplication.sLastActivity != null && !changeStatusDialogShown) {
                        // The dialog is kept in changeStatusDialogFragment, so updateNeeded can
                        // tell when it is showing and onActivityResult can forward request 368 to
                        // it.
                        changeStatusDialogFragment = ChangeStatusBookingDetailsDialog.getInstance(booking.getId(), true, new GeneralCallback() {
                            @Override
                            public void onSuccess() {
                                onSuccessAwaitingUpdateChanged();
                                changeStatusDialogShown = false;
                            }

                            @Override
                            public void onFailed() {
                                changeStatusDialogShown = false;
                                // The view changes are posted with runOnUiThread, so they work
                                // whichever thread the dialog calls back on.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            ll_toolbar_bottom.setVisibility(View.VISIBLE);
                                            changeMarginCoordinatorLayout(56);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onSuccess(int visit_id) {

                            }
                        });
                        // The dialog is built and shown only when no change-status dialog is
                        // marked as showing.
                        if (!changeStatusDialogShown) {
                            changeStatusDialogFragment.show(getSupportFragmentManager(), "ChangeStatusDialog");
                            changeStatusDialogShown = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    /**
     * Re-registers as the last activity and rebuilds the whole screen each time it returns to the
     * foreground, so changes saved by other screens show up here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MainApplication.sLastActivity = this;
        refreshBookingDetails();
        // A launch for the arrived alarm opens the arrived step once by simulating a click on its
        // button. The value is then cleared so later resumes do not repeat it.
        if (alarm_case != null && alarm_case.equalsIgnoreCase("arrived")) {
            tv_have_arrived.performClick();
            alarm_case = "";
        }
    }

    /**
     * Saves a new invoice number on a background thread. An error response shows its message
     * inside the dialog and leaves it open. A success that returns bookings saves them, sets the
     * number on the in-memory invoice, pushes it to the Billing page and closes the dialog. Parse
     * errors and any other exception hide the spinner and show the generic server error.
     */
    public void sendinvoiceNum(final String invoiceNum, final int invoiceId, final EditInvNumDialog dialog) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The save button is swapped for the dialog's ring progress while the request
                // runs.
                MsgWrapper.showRingProgress(dialog.progressBar3, dialog.tv_save);
                try {
                    final EditInvoiceNumResposne editInvoiceNumResposne = RequestWrapper.getEditInvoiceNum(invoiceNum, invoiceId);
                    if (editInvoiceNumResposne != null && editInvoiceNumResposne.getType() != null) {
                        switch (editInvoiceNumResposne.getType()) {
                            case error:
                                MsgWrapper.dismissRingProgress(dialog.progressBar3, dialog.tv_save);
                                showMessage(editInvoiceNumResposne.getMessage(), dialog);
                                break;
                            case success: {
                                // Returned bookings are written to the database before the
                                // in-memory invoice is touched, so a later reload sees the new
                                // number too.
                                ArrayList<Booking> bookings = editInvoiceNumResposne.getResultAllBookingObject().getBookings();
                                if (bookings != null && bookings.size() > 0) {
                                    Booking.saveBookings(bookings);
                                    if (MainApplication.sLastActivity != null)
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                booking.getInvoices().setInvoice_number(invoiceNum);
                                                // The Billing page sits at position 3 when Schedule
                                                // and Billing are both present.
                                                BillingFragment frag = ((BillingFragment) tabPagerFragmentAdapterBookingDetials.getItem(3));
                                                if (frag != null) {
                                                    frag.setBooking(booking);
                                                    frag.setInvoiceNum(invoiceNum);
                                                }
                                                Snackbar.make(tv_back, editInvoiceNumResposne.getMessage(), Snackbar.LENGTH_SHORT).show();
                                                dialog.dismiss();
                                            }
                                        });
                                } else {
                                    MsgWrapper.dismissRingProgress(dialog.progressBar3, dialog.tv_save);
                                    showMessage(editInvoiceNumResposne.getMessage(), dialog);
                                }
                                break;
                            }
                            default:
                                MsgWrapper.dismissRingProgress(dialog.progressBar3, dialog.tv_save);
                                MsgWrapper.MsgWrongFromServer();
                                break;
                        }
                    }
                } catch (JsonSyntaxException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    MsgWrapper.dismissRingProgress(dialog.progressBar3, dialog.tv_save);
                    MsgWrapper.MsgWrongFromServer();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    MsgWrapper.dismissRingProgress(dialog.progressBar3, dialog.tv_save);
                    MsgWrapper.MsgWrongFromServer();
                }
            }
        });
        t.start();
    }

    /**
     * Writes the server's error text into the dialog's error view on the UI thread. Nothing
     * happens when no activity is registered.
     */
    public void showMessage(final String message, final EditInvNumDialog dialog) {
        if (MainApplication.sLastActivity == null)
            return;
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    dialog.tv_error.setText(message);
                    dialog.tv_error.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    /**
     * Called after a service edit. The edited data is already stored, so a reload from the
     * database is enough.
     */
    @Override
    public void refreshBookingServices() {
        try {
            refreshBookingDetails();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the edited booking from the address listener. refreshBookingDetails then reloads from
     * the database by bookingID, so the passed object is shown only until that reload.
     */
    public void refreshBookingAddress(Booking booking) {
        try {
            this.booking = booking;
            refreshBookingDetails();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges an added or edited contact into the booking's customer. Contacts with id -1 are
     * neither merged nor appended. Otherwise the existing contacts are copied, any entry with the
     * same id is removed and the new one is appended, so an edit replaces its old entry and the
     * edited contact ends up last.
     */
    @Override
    public void refreshBookingContacts(CustomerContact customerContact) {
        try {
            ArrayList<CustomerContact> customerContacts = new ArrayList<>();
            if (booking.getCustomer().getCustomerContacts() != null && customerContact.getId() != -1) {
                customerContacts.addAll(booking.getCustomer().getCustomerContacts());
                for (int i = 0; i < customerContacts.size(); i++) {
                    if (customerContacts.get(i).getId() == customerContact.getId()) {
                        customerContacts.remove(i);
                    }
                }
            }
            if (customerContact.getId() != -1) {
                customerContacts.add(customerContact);
            }
            // The customer object is taken from the contact, so the booking's customer is replaced
            // rather than patched, and the built list is attached to that new customer.
            booking.setCustomer(customerContact.getCustomer());
            booking.getCustomer().setCustomerContacts(customerContacts);
            refreshBookingContacts();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the screen and then tells the Job page at position 0 to redraw the customer contacts
     * from the reloaded booking.
     */
    public void refreshBookingContacts() {
        refreshBookingDetails();
        JobFragment frag1 = ((JobFragment) tabPagerFragmentAdapterBookingDetials.getItem(0));
        if (frag1 != null)
            frag1.refreshBookingCustomerContact(booking);
    }

    /**
     * Pushes a changed booking to the Job, Billing and Schedule pages after a full refresh.
     * Billing is updated only when the user may see billing, the booking is not free and the
     * adapter holds at least four pages.
     */
    @Override
    public void refreshBooking(Booking booking) {
        try {
            this.booking = booking;
            refreshBookingDetails();
            JobFragment frag1 = ((JobFragment) tabPagerFragmentAdapterBookingDetials.getItem(0));
            if (frag1 != null)
                frag1.refreshBookingServices(booking);
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()
                    && !booking.getIs_free() && tabPagerFragmentAdapterBookingDetials.getCount() >= 4) {
                BillingFragment frag = ((BillingFragment) tabPagerFragmentAdapterBookingDetials.getItem(3));
                if (frag != null)
                    frag.refreshBookingServices(booking);
            }
            ScheduleFragment f1 = ((ScheduleFragment) tabPagerFragmentAdapterBookingDetials.getItem(1));
            if (f1 != null)
                f1.refreshSchedule(booking);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a visit that a dialog added or edited and mirrors it into the dashboard table. An
     * edit updates the dashboard row found by booking and visit id; if the edited visit is the
     * base visit, the booking's own start and end move with it. A new visit creates a dashboard
     * row whose visit count is the booking's visit list size plus 2, so 3 stored visits give a
     * count of 5.
     */
    @Override
    public void refreshSchedule(BookingMultipleDays bookingMultipleDays, Booking booking, boolean isEdit) {
        int countVisit = 0;
        try {
            if (isEdit) {
                // Both branches store the visit; only the base visit also copies its start and end
                // onto the booking itself.
                if (!bookingMultipleDays.is_base()) {
                    BookingMultipleDays.createOrupdateDate(bookingMultipleDays);
                } else {
                    BookingMultipleDays.createOrupdateDate(bookingMultipleDays);
                    booking.setBooking_start(bookingMultipleDays.getDateStart());
                    booking.setBooking_end(bookingMultipleDays.getDateEnd());
                }
                // The sync flag follows connectivity at the moment of saving, so an edit made
                // offline leaves the booking marked unsynced.
                if (MainApplication.isConnected) {
                    booking.setSyncStatus(true);
                } else {
                    booking.setSyncStatus(false);
                }
                booking.updateStartJob();
                BookingDashboard bookingDashboard = BookingDashboard.getBookingDashboardByBookingIdAndVisitId(booking.getId(), bookingMultipleDays.getId());
                // With no dashboard row for this booking and visit, the edit is stored without a
                // dashboard update.
                if (bookingDashboard != null) {
                    bookingDashboard.setStart_date(bookingMultipleDays.getDateStart());
                    bookingDashboard.setEnd_date(bookingMultipleDays.getDateEnd());
                    booking.saveDashboardDate(bookingDashboard);
                }
            } else {
                BookingMultipleDays.createOrupdateDate(bookingMultipleDays);
                if (MainApplication.isConnected) {
                    booking.setSyncStatus(true);
                } else {
                    booking.setSyncStatus(false);
                }
                booking.updateStartJob();
                // A booking with no visit list counts from 0, giving a count of 2.
                if (booking.getBookingMultipleDays() != null) {
                    countVisit = booking.getBookingMultipleDays().size();
                }
                BookingDashboard bookingDashboard = new BookingDashboard();
                bookingDashboard.setBooking(booking);
                bookingDashboard.setEnd_date(bookingMultipleDays.getDateEnd());
                bookingDashboard.setStart_date(bookingMultipleDays.getDateStart());
                countVisit += 2;
                bookingDashboard.setCountVisit(countVisit);
                bookingDashboard.setContractor_id(bookingMultipleDays.getContractor_id());
                bookingDashboard.setBookingMultipleDays(bookingMultipleDays);
                booking.saveDashboardDate(bookingDashboard);
            }
            // Both branches end in a full refresh and an update of the Schedule page at position
            // 1.
            refreshBookingDetails();
            ScheduleFragment f1 = ((ScheduleFragment) tabPagerFragmentAdapterBookingDetials.getItem(1));
            if (f1 != null)
                f1.refreshSchedule(booking);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the screen and hands the given booking to the Schedule page at position 1.
     */
    @Override
    public void refreshSchedule(Booking booking) {
        try {
            refreshBookingDetails();
            ScheduleFragment f1 = ((ScheduleFragment) tabPagerFragmentAdapterBookingDetials.getItem(1));
            if (f1 != null)
                f1.refreshSchedule(booking);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the image at the same position from both the Job and Photos lists, each only when
     * that list is long enough, and tells each adapter to redraw.
     */
    @Override
    public void deleteImage(int position) {
        try {
            JobFragment frag1 = ((JobFragment) tabPagerFragmentAdapterBookingDetials.getItem(0));
            if (frag1 != null && frag1.images != null && frag1.images.size() > position) {
                frag1.images.remove(position);
                if (frag1.adapter != null)
                    frag1.adapter.notifyDataSetChanged();
            }
            PhotosFragment frag = ((PhotosFragment) tabPagerFragmentAdapterBookingDetials.getItem(2));
            if (frag != null && frag.images != null && frag.images.size() > position) {
                frag.images.remove(position);
                if (frag.adapter != null)
                    frag.adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same removal as deleteImage, starting with the Photos list and then the Job list; each list
     * is bounds-checked on its own.
     */
    public void deleteImageFromJobFragment(int position) {
        PhotosFragment frag = ((PhotosFragment) tabPagerFragmentAdapterBookingDetials.getItem(2));
        if (frag != null && frag.images != null && frag.images.size() > position) {
            frag.images.remove(position);
            if (frag.adapter != null)
                frag.adapter.notifyDataSetChanged();
        }
        JobFragment frag1 = ((JobFragment) tabPagerFragmentAdapterBookingDetials.getItem(0));
        if (frag1 != null && frag1.images != null && frag1.images.size() > position) {
            frag1.images.remove(position);
            if (frag1.adapter != null)
                frag1.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds the new image only to the Job page's list and redraws that page's adapter.
     */
    @Override
    public void AddImage(Image image) {
        JobFragment frag1 = ((JobFragment) tabPagerFragmentAdapterBookingDetials.getItem(0));
        if (frag1 != null) {
            if (frag1.images != null)
                frag1.images.add(image);
            if (frag1.adapter != null)
                frag1.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Without a loaded booking or invoice nothing is sent and the dialog is left as it is.
     */
    @Override
    public void returnInvoiceNum(String invoiceNum, EditInvNumDialog dialog) {
        if (booking != null && booking.getInvoices() != null) {
            sendinvoiceNum(invoiceNum, booking.getInvoices().getId(), dialog);
        }
    }

    /**
     * Rebuilt whenever refreshBookingDetails calls invalidateOptionsMenu, so each item's
     * visibility follows the latest booking and user settings.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_actionbar_booking_details, menu);
        MenuItem btnSignature = menu.findItem(R.id.btn_signature);
        // Signature is hidden only for a loaded booking without an invoice; with no booking loaded
        // it stays visible.
        if (booking != null && booking.getInvoices() == null) {
            btnSignature.setVisible(false);
        } else {
            btnSignature.setVisible(true);
        }
        MenuItem btnAccept = menu.findItem(R.id.btn_booking_accept);
        MenuItem btnDecline = menu.findItem(R.id.btn_booking_decline);
        MenuItem btnCustomerBillings = menu.findItem(R.id.btn_customer_billings);
        // Users whose services are always accepted never see accept or decline. For other users
        // decline is always shown, and accept is hidden once the booking is completed.
        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isService_always_accepted()) {
            btnAccept.setVisible(false);
            btnDecline.setVisible(false);
        } else {
            if (booking != null && booking.getStatus().equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_completed))) {
                btnAccept.setVisible(false);
            } else {
                btnAccept.setVisible(true);
            }
            btnDecline.setVisible(true);
        }
        // Customer billings is hidden only for a logged user without billing rights; with no user
        // logged in it is shown.
        if (MainApplication.getLoginUser() != null && !MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
            btnCustomerBillings.setVisible(false);
        } else {
            btnCustomerBillings.setVisible(true);
        }
        MenuItem btnViewRepeatBookings = menu.findItem(R.id.btn_view_repeat_bookings);
        // Repeated bookings are listed only when this booking has children stored locally.
        if (MainApplication.getLoginUser() != null && booking != null && Booking.isHaveRepeatedBookings(booking.getId())) {
            btnViewRepeatBookings.setVisible(true);
        } else {
            btnViewRepeatBookings.setVisible(false);
        }
        return true;
    }

    /**
     * Most actions first check that at least one service on the booking is assigned to the logged
     * user, then apply their own rules. When that first check fails, a snackbar says the booking
     * cannot be edited.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            // Attachments need a connection; offline the request-access offline message is shown
            // instead.
            case R.id.btn_attachment:
                if (MainApplication.isConnected) {
                    try {
                        Intent attachmentIntent = new Intent(this, FileAttachmentActivity.class);
                        attachmentIntent.putExtra("booking_id", bookingID);
                        startActivity(attachmentIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else {
                    MsgWrapper.MsgInternetIsOfflineRequestAccess();
                }
                return true;
            case R.id.btn_booking_accept:
                if (BookingService.canEditBookingIfOneServiceAssignedToLoggedUser(booking.getId())) {
                    // Accept and decline are refused with an error dialog while the booking
                    // carries a pending change.
                    if (!booking.getIs_change()) {
                        acceptServiceDialog();
                    } else {
                        MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), getString(R.string.acceptBookingFirst));
                    }
                } else {
                    MsgWrapper.showSnackBar(myToolbar, getString(R.string.bookings_in_job_requests_can_not_be_edited));
                }
                return true;
            case R.id.btn_booking_decline:
                if (BookingService.canEditBookingIfOneServiceAssignedToLoggedUser(booking.getId())) {
                    if (!booking.getIs_change()) {
                        rejectServicDialog();
                    } else {
                        MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), getString(R.string.acceptBookingFirst));
                    }
                } else {
                    MsgWrapper.showSnackBar(myToolbar, getString(R.string.bookings_in_job_requests_can_not_be_edited));
                }
                return true;
            case R.id.btn_change_status:
                // Change status passes four gates in order: a service assigned to the user, all
                // services accepted, Utils.editRulesNew and Utils.isAllowServices. Offline it
                // still opens when status options for this booking are stored locally.
                if (BookingService.canEditBookingIfOneServiceAssignedToLoggedUser(booking.getId())) {
                    if (BookingService.canEditBookingIfServicesIsAccepted(booking.getId())) {
                        if (Utils.editRulesNew(booking)) {
                            if (Utils.isAllowServices(booking)) {
                                List<BookingStatus> statusList = BookingStatus.getBookingStatusByName(booking.getConvert_status(),
                                        booking.getStatus(), booking.getId());
                                // Offline with no stored status list there is nothing to choose
                                // from, so only the offline message is shown.
                                if (!MainApplication.isConnected && (statusList == null || statusList.isEmpty())) {
                                    MsgWrapper.MsgInternetIsOfflineBookingStatus(this);
                                } else {
                                    try {
                                        if (MainApplication.sLastActivity != null) {
                                            changeStatusDialogFragment = ChangeStatusBookingDetailsDialog.getInstance(booking.getId(), true, new GeneralCallback() {
                                                @Override
                                                public void onSuccess() {
                                                    onSuccessAwaitingUpdateChanged();
                                                    changeStatusDialogShown = false;
                                                }

                                                @Override
                                                public void onFailed() {
                                                    changeStatusDialogShown = false;
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                ll_toolbar_bottom.setVisibility(View.VISIBLE);
                                                                changeMarginCoordinatorLayout(56);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onSuccess(int visit_id) {

                                                }
                                            });
                                            // Unlike showEditDialogs, this path shows the dialog
                                            // without checking changeStatusDialogShown, because it
                                            // is an explicit user action.
                                            changeStatusDialogFragment.show(getSupportFragmentManager(), "ChangeStatusDialog");
                                            changeStatusDialogShown = true;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            } else {
                                // Editing is denied when Utils.isAllowServices rejects the
                                // booking's services for its city.
                                MsgWrapper.showAlertDialog(getString(R.string.edit_denied),
                                        getString(R.string.you_do_not_provide_this_service_in_this_city), this);
                            }
                        } else if (MainApplication.isConnected) {
                            // When editRulesNew refuses, an online user may send an access request
                            // for this booking id instead.
                            try {
                                DialogAccessRequestConfirm dialogAccessRequestConfirm = new DialogAccessRequestConfirm();
                                Bundle args = new Bundle();
                                args.putInt("booking_id", booking.getId());
                                dialogAccessRequestConfirm.setArguments(args);
                                dialogAccessRequestConfirm.show(getSupportFragmentManager(), "AccessRequestConfirm");
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        } else {
                            MsgWrapper.MsgInternetIsOfflineRequestAccess();
                        }
                    } else {
                        try {
                            // Unaccepted services: a long snackbar, held for 4000 ms with text up
                            // to three lines, offers Accept. Accept accepts the rejected services,
                            // then reloads the booking and refreshes whichever detail screen is
                            // current.
                            Snackbar snackbar = Snackbar.make(myToolbar, MainApplication.sLastActivity.getString(R.string.services_must_be_accepted), Snackbar.LENGTH_LONG).setDuration(4000);
                            TextView snackBarTextView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                            snackBarTextView.setMaxLines(3);
                            snackbar.setAction(R.string.accept, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        new AcceptAndRejectHandler(booking.getId(), MainApplication.sLastActivity)
                                                .acceptTheRejectedServices(new OnAcceptServices() {
                                                    @Override
                                                    public void onSuccess() {
                                                        if (MainApplication.sLastActivity != null)
                                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // The booking is reloaded after the server accepted,
                                                                    // then refreshed through sLastActivity, since by
                                                                    // then the current screen may be this one, an
                                                                    // invoice screen or an estimate screen.
                                                                    booking = Booking.getByID(booking.getId());
                                                                    if (MainApplication.sLastActivity instanceof BookingDetailesActivityNew) {
                                                                        ((BookingDetailesActivityNew) MainApplication.sLastActivity).refreshBooking(booking);
                                                                    } else if (MainApplication.sLastActivity instanceof InvoicesDetailesActivity) {
                                                                        ((InvoicesDetailesActivity) MainApplication.sLastActivity).refreshBooking(booking);
                                                                    } else if (MainApplication.sLastActivity instanceof EstimatesDetailesActivity) {
                                                                        ((EstimatesDetailesActivity) MainApplication.sLastActivity).refreshBooking(booking);
                                                                    }
                                                                }
                                                            });
                                                    }
                                                });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            });
                            // The action colour follows the booking status; an empty status is
                            // passed when no booking is loaded.
                            snackbar.setActionTextColor(AllowedBookingStatus.getColorByStatus(booking != null ? booking.getStatus() : ""));
                            snackbar.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                } else {
                    MsgWrapper.showSnackBar(myToolbar, getString(R.string.bookings_in_job_requests_can_not_be_edited));
                }
                return true;
            case R.id.btn_customer_billings:
                try {
                    if (booking != null && booking.getCustomer() != null && MainApplication.getLoginUser() != null
                            && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                        // Utils.addressRules decides whether the invoices screen gets the
                        // customer's full name or only the first name.
                        String customerName = Utils.addressRules(booking) ? booking.getCustomer().getName()
                                : booking.getCustomer().getFirst_name1();
                        Intent invoicesIntent = new Intent(this, InvoicesActivity.class);
                        invoicesIntent.putExtra("customer_id", booking.getCustomer().getId());
                        invoicesIntent.putExtra("customer_name", customerName);
                        invoicesIntent.putExtra("invoiceType", "byCustomerId");
                        startActivity(invoicesIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            case R.id.btn_repeat_booking:
                if (BookingService.canEditBookingIfOneServiceAssignedToLoggedUser(booking.getId())) {
                    // Only parent bookings can be repeated. A child booking asks the user to open
                    // its parent instead, and accepting replaces this screen with the parent's
                    // details. If the parent is not stored locally, an information dialog is
                    // shown.
                    if (booking.getParent_id() == null) {
                        repeatThisBooking();
                    } else {
                        Booking parentBooking = Booking.getByID(booking.getParent_id());
                        if (parentBooking != null) {
                            MsgWrapper.showAlertDialog("",
                                    new SpannableString(getString(R.string.child_booking_validation, parentBooking.getBooking_num())).toString(),
                                    getString(R.string.ok_), getString(R.string.cancel), this)
                                    .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent parentIntent = new Intent(MainApplication.sLastActivity, BookingDetailesActivityNew.class);
                                            parentIntent.putExtra("bookingID", booking.getParent_id());
                                            startActivity(parentIntent);
                                            finish();
                                        }
                                    });
                        } else {
                            MsgWrapper.showAlertDialog("", getString(R.string.no_days_selected_original_deleted),
                                    getString(R.string.ok_), this);
                        }
                    }
                } else {
                    MsgWrapper.showSnackBar(myToolbar, getString(R.string.bookings_in_job_requests_can_not_be_edited));
                }
                return true;
            case R.id.btn_signature:
                if (BookingService.canEditBookingIfOneServiceAssignedToLoggedUser(booking.getId())) {
                    // The signature flow first picks which customer contact signs.
                    getCustomerContactSignature();
                } else {
                    MsgWrapper.showSnackBar(myToolbar, getString(R.string.bookings_in_job_requests_can_not_be_edited));
                }
                return true;
            case R.id.btn_view_booking_by_customer:
                if (booking != null && booking.getCustomer() != null) {
                    // Lists every booking of this booking's customer by passing the customer id.
                    Intent customerBookingsIntent = new Intent(this, BookingsRepeatedActivity.class);
                    customerBookingsIntent.putExtra("customer_id", booking.getCustomer().getId());
                    startActivity(customerBookingsIntent);
                }
                return true;
            case R.id.btn_view_repeat_bookings:
                // Lists bookings repeated from this one, with this booking as the parent and
                // isFromRepeatAction set to false.
                Intent repeatedIntent = new Intent(this, BookingsRepeatedActivity.class);
                repeatedIntent.putExtra("parent_id", booking.getId());
                repeatedIntent.putExtra("isFromRepeatAction", false);
                startActivity(repeatedIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void repeatThisBooking() {
        // Opens the repeat dialog for the current in-memory booking.
        RepeatBookingDialog.getInstance(this, booking).show(getSupportFragmentManager(), "repeatBooking");
    }

    /**
     * Themes the screen in the booking's status colour. The toolbar, header and action labels use
     * the colour itself, while the tab strip and, on Lollipop and later, the system status bar use
     * the variant from Utils.changeStatusBarColor.
     */
    private void setColors() {
        try {
            int statusColor = AllowedBookingStatus.getColorByStatus(booking.getStatus());
            int statusBarColor = Utils.changeStatusBarColor(statusColor);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                // The translucent flag is cleared and system-bar background drawing is enabled,
                // which setStatusBarColor needs in order to take effect.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(statusBarColor);
            }
            tv_accept.setTextColor(statusColor);
            tv_on_my_way.setTextColor(statusColor);
            tv_running_late.setTextColor(statusColor);
            tv_have_arrived.setTextColor(statusColor);
            tv_start_job.setTextColor(statusColor);
            tv_unable_to_start.setTextColor(statusColor);
            tv_finish_job.setTextColor(statusColor);
            chm_finish_job_timer.setTextColor(statusColor);
            myToolbar.setBackgroundColor(statusColor);
            tabLayout.setBackgroundColor(statusBarColor);
            rv_top_header.setBackgroundColor(statusColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns whether the logged user may still accept or decline: they must have a service that
     * is neither accepted nor rejected, and the booking's date from Utils.getFutureDate must be
     * today or later. As side effects it recomputes checkAllRejected and checkRejected.
     * For example, a pending service whose date is today returns true; one dated yesterday returns
     * false.
     */
    private boolean isAcceptAndReject() {
        boolean accept_reject = false;
        checkAllRejected = true;
        checkRejected = false;

        if (booking.getBookingService() != null) {
            for (BookingService bs : booking.getBookingService()) {
                // A pending service of the user means there is something to answer and that not
                // all of the user's services are rejected.
                if (MainApplication.getLoginUser().getUser_id() == bs.getContractor_id() && !bs.getIs_accepted() && !bs.getIs_rejected()) {
                    accept_reject = true;
                    checkAllRejected = false;
                }
                // An accepted, unrejected service also proves that not everything the user holds
                // is rejected.
                if (MainApplication.getLoginUser().getUser_id() == bs.getContractor_id() && !bs.getIs_rejected() && bs.getIs_accepted()) {
                    checkAllRejected = false;
                }
                if (MainApplication.getLoginUser().getUser_id() == bs.getContractor_id() && bs.getIs_rejected() && !bs.getIs_accepted()) {
                    checkRejected = true;
                }
            }
        }
        if (accept_reject) {
            // Both dates are cut to midnight, so a visit later today still counts as today rather
            // than as past.
            Calendar todayDate = Calendar.getInstance();
            todayDate.set(Calendar.HOUR_OF_DAY, 0);
            todayDate.set(Calendar.MINUTE, 0);
            todayDate.set(Calendar.SECOND, 0);
            todayDate.set(Calendar.MILLISECOND, 0);

            Booking booking1 = booking;

            Date date = Utils.getFutureDate(booking1);

            Calendar visitDate = Calendar.getInstance();
            visitDate.setTime(date);
            visitDate.set(Calendar.HOUR_OF_DAY, 0);
            visitDate.set(Calendar.MINUTE, 0);
            visitDate.set(Calendar.SECOND, 0);
            visitDate.set(Calendar.MILLISECOND, 0);

            // With both sides at midnight this compares whole days; dividing both by 1000 does not
            // change the result.
            accept_reject = (todayDate.getTimeInMillis() / 1000) <= (visitDate.getTimeInMillis() / 1000);
        }
        return accept_reject;
    }

    /**
     * Chooses between the job-request row, the accept/reject row and the awaiting-approval block.
     * Job requests always get their own row. Pending services with a date today or later show
     * accept/reject unless a change is pending, in which case only awaiting approval shows.
     * Finally it tells the Job page whether to show the reject-answer view.
     */
    private void showAcceptAndReject() {
        if (booking.isJob_request()) {
            ll_accept_reject_from_assignment_method.setVisibility(View.VISIBLE);
            ll_accept_reject.setVisibility(View.GONE);
            // The job-request buttons are rebound on every refresh, so they always act on the
            // current booking.
            acceptAndDeclineAssignmentMethodAction();
        } else if (isAcceptAndReject()) {
            if (booking.getIs_change()) {
                ll_today.setVisibility(View.VISIBLE);
                ll_awaiting_approve.setVisibility(View.VISIBLE);
                ll_finish_job.setVisibility(View.GONE);
                ll_on_my_way.setVisibility(View.GONE);
                tv_not_attending.setVisibility(View.GONE);
                ll_start_job.setVisibility(View.GONE);
                ll_accept_reject.setVisibility(View.GONE);
            } else {
                ll_accept_reject.setVisibility(View.VISIBLE);
                ll_today.setVisibility(View.GONE);
            }
        } else {
            // No pending services to answer: a pending change still shows the awaiting-approval
            // block, and otherwise accept/reject is hidden.
            if (booking.getIs_change()) {
                ll_today.setVisibility(View.VISIBLE);
                ll_awaiting_approve.setVisibility(View.VISIBLE);
                ll_finish_job.setVisibility(View.GONE);
                ll_on_my_way.setVisibility(View.GONE);
                tv_not_attending.setVisibility(View.GONE);
                ll_start_job.setVisibility(View.GONE);
                ll_accept_reject.setVisibility(View.GONE);
            } else {
                ll_accept_reject.setVisibility(View.GONE);
            }
        }
        // Position 0 is always the Job page, whatever optional tabs exist.
        JobFragment frag1 = ((JobFragment) tabPagerFragmentAdapterBookingDetials.getItem(0));

        if (frag1 != null) {
            frag1.showAnswerRejectView(checkRejected);
        }
    }

    /**
     * Binds the job-request accept and decline buttons to their confirmation dialogs.
     */
    private void acceptAndDeclineAssignmentMethodAction() {
        tv_accept_from_assignment_method.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                acceptBookingFromAssignmentMethodsDialog();
            }
        });

        tv_decline_from_assignment_method.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                declineBookingFromAssignmentMethodsDialog();
            }
        });
    }

    /**
     * Asks for confirmation, then accepts the whole job request on a background thread. Success
     * shows the server message, stores the returned bookings and refreshes. An error response
     * shows the message, deletes the booking locally and closes the screen. With no booking loaded
     * the screen simply closes.
     */
    private void acceptBookingFromAssignmentMethodsDialog() {
        try {

            new AlertDialog.Builder(MainApplication.sLastActivity)
                    .setMessage(getString(R.string.are_you_sure_you_want_to_accept))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The accept label is swapped for its spinner before the thread
                                // starts, so a second tap cannot reach the button.
                                onPreAcceptAndRejectAssigned(true);
                                Thread t = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (booking != null) {

                                            final AcceptRejectNotAssignedBookingResponse acceptRejectNotAssignedBookingResponse =
                                                    RequestWrapper.getAcceptBookingNotAssign(booking.getId(), 1, new JSONArray());
                                            if (acceptRejectNotAssignedBookingResponse != null && acceptRejectNotAssignedBookingResponse.getType() != null) {
                                                switch (acceptRejectNotAssignedBookingResponse.getType()) {
                                                    case success:
                                                        try {
                                                            // The snackbar stays 4000 ms and allows three lines
                                                            // so longer server messages fit.
                                                            final Snackbar snackbar = Snackbar.make(myToolbar, acceptRejectNotAssignedBookingResponse.getMsg(), Snackbar.LENGTH_LONG).setDuration(4000);
                                                            TextView snackBarTextView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                                                            snackBarTextView.setMaxLines(3);
                                                            snackbar.show();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        onPostAcceptAndRejectAssigned(true);
                                                        AcceptRejectNotAssignedBookingResponse.ResultObject resultObject = acceptRejectNotAssignedBookingResponse.getResultObject();
                                                        if (resultObject != null) {
                                                            ArrayList<Booking> bookings = resultObject.getBookings();
                                                            if (bookings != null && bookings.size() > 0) {
                                                                Booking.saveBookings(bookings);
                                                                // The first returned booking becomes the in-memory
                                                                // copy, and refreshBookingDetails then reloads it
                                                                // from the database by bookingID.
                                                                booking = bookings.get(0);
                                                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        refreshBookingDetails();
                                                                    }
                                                                });

                                                            }
                                                        }
                                                        break;
                                                    case error:
                                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(MainApplication.sLastActivity, acceptRejectNotAssignedBookingResponse.getMsg(), Toast.LENGTH_LONG).show();
                                                                onPostAcceptAndRejectAssigned(false);
                                                                // An error response removes the booking from local
                                                                // storage before the screen closes, so returning
                                                                // does not show it again.
                                                                Booking.delete(booking.getId());
                                                                finish();
                                                            }
                                                        });
                                                        break;
                                                }
                                            }
                                        } else {
                                            finish();
                                        }
                                    }
                                });
                                t.start();

                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Asks for confirmation, then sends the job-request decline on a background thread. After any
     * response with a type, the rejection-questions dialog opens with 5 as its second argument.
     * The response is acted on only when that dialog calls back.
     */
    private void declineBookingFromAssignmentMethodsDialog() {
        try {

            new AlertDialog.Builder(MainApplication.sLastActivity)
                    .setMessage(getString(R.string.are_you_sure_you_want_to_decline))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                onPreAcceptAndRejectAssigned(false);
                                Thread t = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (booking != null) {

                                            final AcceptRejectNotAssignedBookingResponse acceptRejectNotAssignedBookingResponse =
                                                    RequestWrapper.getAcceptBookingNotAssign(booking.getId(), 0, new JSONArray());
                                            if (acceptRejectNotAssignedBookingResponse != null && acceptRejectNotAssignedBookingResponse.getType() != null) {
                                                try {
                                                    // The decline spinner is put back before the
                                                    // questions dialog opens.
                                                    onPostAcceptAndRejectAssigned(false);
                                                    RejectedQuestionsDialog.getInstance(booking, 5, new AlarmCallback() {
                                                        @Override
                                                        public void refresh(String case_message, Utils.MessageType messageType) {
                                                            refreshAfterDeclineJobRequest(acceptRejectNotAssignedBookingResponse);
                                                        }
                                                    })
                                                            .show(getSupportFragmentManager(), "RejectedQuestions");

                                                } catch (Exception e) {
                                                    try {
                                                        e.printStackTrace();
                                                        FirebaseCrashlytics.getInstance().recordException(e);
                                                    } catch (Exception e1) {
                                                        e1.printStackTrace();
                                                    }
                                                }
                                            }
                                        } else {
                                            finish();
                                        }
                                    }
                                });
                                t.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Applies a job-request decline once the questions are answered. A success with an empty
     * booking list, or an error, removes the booking locally and closes the screen. A success that
     * still returns bookings only shows the message and keeps the screen open.
     */
    private void refreshAfterDeclineJobRequest(final AcceptRejectNotAssignedBookingResponse acceptRejectNotAssignedBookingResponse) {
        try {
            switch (acceptRejectNotAssignedBookingResponse.getType()) {
                case success:
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Toast.makeText(MainApplication.sLastActivity, acceptRejectNotAssignedBookingResponse.getMsg(), Toast.LENGTH_LONG).show();
                            onPostAcceptAndRejectAssigned(false);
                            // Every part of the result chain is null-checked; a missing result
                            // object or list keeps the screen open.
                            if (acceptRejectNotAssignedBookingResponse.getResultObject() != null && acceptRejectNotAssignedBookingResponse.getResultObject().getBookings() != null && acceptRejectNotAssignedBookingResponse.getResultObject().getBookings().isEmpty()) {
                                Booking.delete(booking.getId());
                                finish();
                            }
                        }
                    });
                    break;
                case error:
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainApplication.sLastActivity, acceptRejectNotAssignedBookingResponse.getMsg(), Toast.LENGTH_LONG).show();
                            onPostAcceptAndRejectAssigned(false);
                            Booking.delete(booking.getId());
                            finish();
                        }
                    });
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Swaps the pressed job-request button for its spinner and keeps the row visible while the
     * request runs.
     */
    public void onPreAcceptAndRejectAssigned(final boolean accept) {
        if (MainApplication.sLastActivity == null)
            return;

        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (accept) {
                        tv_accept_from_assignment_method.setVisibility(View.GONE);
                        ll_pb_accept_from_assignment_method.setVisibility(View.VISIBLE);
                    } else {
                        tv_decline_from_assignment_method.setVisibility(View.GONE);
                        ll_pb_decline_from_assignment_method.setVisibility(View.VISIBLE);
                    }
                    ll_accept_reject_from_assignment_method.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Puts the pressed button back, hides its spinner and hides the whole job-request row.
     */
    public void onPostAcceptAndRejectAssigned(final boolean accept) {
        if (MainApplication.sLastActivity == null)
            return;

        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (accept) {
                    tv_accept_from_assignment_method.setVisibility(View.VISIBLE);
                    ll_pb_accept_from_assignment_method.setVisibility(View.GONE);
                } else {
                    tv_decline_from_assignment_method.setVisibility(View.VISIBLE);
                    ll_pb_decline_from_assignment_method.setVisibility(View.GONE);
                }
                ll_accept_reject_from_assignment_method.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Binds the service accept and decline labels to their selection dialogs. Called on every
     * refresh.
     */
    private void acceptAndDeclineAction() {
        tv_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptServiceDialog();
            }
        });
        tv_decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rejectServicDialog();
            }
        });
    }

    /**
     * Services currently ticked in the accept or decline dialog. Shared with setAcceptService,
     * getDeclineJSON and setUndoService, and cleared when each dialog opens.
     */
    ArrayList<BookingService> selectedBookingServiceList = new ArrayList<>();

    /**
     * Lists only the services assigned to the logged user, all ticked at first. Index i of the
     * choices maps to bookingServiceList.get(i), and each tick change adds that service to, or
     * removes it from, the shared selection. Accept passes the selection to setAcceptService.
     */
    private void acceptServiceDialog() {
        selectedBookingServiceList.clear();
        final List<BookingService> bookingServiceList = new ArrayList<>();
        List<String> serviceLIst = new ArrayList<>();
        if (booking.getBookingService() != null) {
            for (BookingService bservice : booking.getBookingService()) {
                // The comparison needs a logged-in user; only the user's own services are offered.
                if (bservice.getContractor_id() == MainApplication.getLoginUser().getUser_id()) {
                    bookingServiceList.add(bservice);
                    serviceLIst.add(bservice.getService_name());
                }
            }
        }

        final CharSequence[] cs = serviceLIst.toArray(new CharSequence[serviceLIst.size()]);
        boolean[] isSelected = new boolean[cs.length];
        // all services start selected
        selectedBookingServiceList.addAll(bookingServiceList);
        for (int i = 0; i < isSelected.length; i++) {
            isSelected[i] = true;
        }
        // Now create the alert dialog
        androidx.appcompat.app.AlertDialog.Builder ab = new androidx.appcompat.app.AlertDialog.Builder(this);
        ab.setTitle(getString(R.string.accept_service));
        ab.setMultiChoiceItems(cs, isSelected, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int index, boolean isChecked) {
                // Re-ticking adds the service back; unticking removes it only when present, so the
                // selection holds no duplicates.
                if (isChecked) {
                    selectedBookingServiceList.add(bookingServiceList.get(index));
                } else if (selectedBookingServiceList.contains(bookingServiceList.get(index))) {
                    selectedBookingServiceList.remove(bookingServiceList.get(index));
                }
            }
        });

        // Set the positive/yes button click listener
        ab.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                setAcceptService();
                dialog.dismiss();

            }
        });

        ab.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Do nothing, but close the dialog
                dialog.dismiss();
            }
        });
        final androidx.appcompat.app.AlertDialog dialog = ab.create();
        // Buttons exist only once the dialog is shown, so their font, size and colour are set in
        // the show listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                try {
                    int btnColor = AllowedBookingStatus.getColorByStatus(booking.getStatus());
                    Typeface regular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");

                    Button nButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    nButton.setTextSize(14f);
                    nButton.setTypeface(regular);
                    nButton.setTextColor(btnColor);

                    Button pButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    pButton.setTextSize(14f);
                    pButton.setTypeface(regular);
                    pButton.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_333));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show();
    }

    /**
     * Same selection dialog as acceptServiceDialog, but for declining. Online, the decline goes
     * through the rejection-questions dialog. Offline, the chosen services are marked rejected
     * locally, flagged as edited offline and the booking is set unsynced. An empty selection shows
     * a service-required error instead.
     */
    private void rejectServicDialog() {
        selectedBookingServiceList.clear();
        final List<BookingService> bookingServiceList = new ArrayList<>();
        List<String> serviceLIst = new ArrayList<>();
        if (booking.getBookingService() != null) {
            for (BookingService bservice : booking.getBookingService()) {
                if (bservice.getContractor_id() == MainApplication.getLoginUser().getUser_id()) {
                    bookingServiceList.add(bservice);
                    serviceLIst.add(bservice.getService_name());
                }
            }
        }

        final CharSequence[] cs = serviceLIst.toArray(new CharSequence[serviceLIst.size()]);
        boolean[] isSelected = new boolean[cs.length];
        // all services start selected
        selectedBookingServiceList.addAll(bookingServiceList);
        for (int i = 0; i < isSelected.length; i++) {
            isSelected[i] = true;
        }

        // Now create the alert dialog
        androidx.appcompat.app.AlertDialog.Builder ab = new androidx.appcompat.app.AlertDialog.Builder(this);
        ab.setTitle(getString(R.string.decline_service));
        ab.setMultiChoiceItems(cs, isSelected, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int index, boolean isChecked) {
                if (isChecked) {
                    selectedBookingServiceList.add(bookingServiceList.get(index));
                } else if (selectedBookingServiceList.contains(bookingServiceList.get(index))) {
                    selectedBookingServiceList.remove(bookingServiceList.get(index));
                }
            }
        });

        // Set the positive/yes button click listener
        ab.setPositiveButton(R.string.decline, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (selectedBookingServiceList != null && selectedBookingServiceList.size() > 0) {
                    if (MainApplication.isConnected) {
                        try {
                            // The questions dialog receives the booking, the decline JSON built
                            // from the current selection, and 1.
                            RejectedQuestionsDialog.getInstance(booking, getDeclineJSON(), 1)
                                    .show(getSupportFragmentManager(), "RejectedQuestions");
                        } catch (Exception e) {
                            e.printStackTrace();

                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        dialog.dismiss();
                    } else {
                        // EditOfflineMode
                        for (int i = 0; i < selectedBookingServiceList.size(); i++) {
                            // The selection already holds only the user's services; the check also
                            // needs a logged-in user.
                            if (MainApplication.getLoginUser() != null &&
                                    selectedBookingServiceList.get(i).getContractor_id() == MainApplication.getLoginUser().getUser_id()) {
                                BookingService bservice = selectedBookingServiceList.get(i);
                                bservice.setIs_rejected(true);
                                bservice.setIs_accepted(false);
                                bservice.setEdited_offline(true);
                                bservice.update();
                            }
                        }
                        // The booking is marked unsynced by its id, so the offline change is
                        // recorded against the whole booking.
                        Booking.setIsSyncByBookingID(bookingID, false);
                        dialog.dismiss();
                        androidx.appcompat.app.AlertDialog.Builder adb = new androidx.appcompat.app.AlertDialog.Builder(MainApplication.sLastActivity);
                        adb.setTitle(MainApplication.sLastActivity.getString(R.string.Offline_mode_title));
                        adb.setMessage(MainApplication.sLastActivity.getString(R.string.Offline_mode));
                        adb.setPositiveButton(MainApplication.sLastActivity.getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The screen is redrawn only after the offline notice is
                                // acknowledged.
                                refreshBookingDetails();
                            }
                        });
                        adb.create().show();
                    }
                } else {
                    MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), getString(R.string.service_required));
                }
            }
        });

        ab.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Do nothing, but close the dialog
                dialog.dismiss();
            }
        });
        try {
            final androidx.appcompat.app.AlertDialog dialog = ab.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    try {
                        int btnColor = AllowedBookingStatus.getColorByStatus(booking.getStatus());
                        Typeface regular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");

                        Button nButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        nButton.setTextSize(14f);
                        nButton.setTypeface(regular);
                        nButton.setTextColor(btnColor);

                        Button pButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        pButton.setTextSize(14f);
                        pButton.setTypeface(regular);
                        pButton.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_333));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Accepts the ticked services. Online, one JSON object per service is sent, e.g.
     * {"service_id":12,"original_contractor_service_booking_id":340,"is_rejected":0,"is_accepted":1}.
     * Offline, the services are marked accepted and edited offline, the booking is set unsynced
     * and a notice is shown before redrawing. An empty selection shows a service-required error.
     */
    private void setAcceptService() {
        try {
            if (selectedBookingServiceList != null && selectedBookingServiceList.size() > 0) {
                if (MainApplication.isConnected) {
                    JSONArray jsonArr = new JSONArray();
                    for (int i = 0; i < selectedBookingServiceList.size(); i++) {
                        JSONObject obj = null;
                        obj = new JSONObject();
                        try {
                            // A service whose fields cannot be put into the object is logged and
                            // left out of the array; the others are still sent.
                            obj.put("service_id", selectedBookingServiceList.get(i).getServiceID());
                            obj.put("original_contractor_service_booking_id", selectedBookingServiceList.get(i).getId());
                            obj.put("is_rejected", 0);
                            obj.put("is_accepted", 1);
                            jsonArr.put(obj); // Add object to JSONArray
                        } catch (JSONException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    }
                    // The call is neither an undo nor a retry, so the result offers Undo.
                    getAcceptAndReject(jsonArr, true, false);
                } else {
                    // EditOfflineMode
                    for (int i = 0; i < selectedBookingServiceList.size(); i++) {
                        if (MainApplication.getLoginUser() != null && selectedBookingServiceList.get(i).getContractor_id() == MainApplication.getLoginUser().getUser_id()) {
                            BookingService bservice = selectedBookingServiceList.get(i);
                            bservice.setIs_rejected(false);
                            bservice.setIs_accepted(true);
                            bservice.setEdited_offline(true);
                            bservice.update();
                        }
                    }
                    Booking.setIsSyncByBookingID(bookingID, false);
                    androidx.appcompat.app.AlertDialog.Builder adb = new androidx.appcompat.app.AlertDialog.Builder(MainApplication.sLastActivity);
                    adb.setTitle(MainApplication.sLastActivity.getString(R.string.Offline_mode_title));
                    adb.setMessage(MainApplication.sLastActivity.getString(R.string.Offline_mode));
                    adb.setPositiveButton(MainApplication.sLastActivity.getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            refreshBookingDetails();
                        }
                    });
                    adb.create().show();
                }
            } else {
                MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), getString(R.string.service_required));
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Builds the decline payload from the current selection with is_rejected 1 and is_accepted 0
     * for each service; a service that fails to serialise is logged and skipped.
     */
    private JSONArray getDeclineJSON() {
        JSONArray jsonArr = new JSONArray();
        for (int i = 0; i < selectedBookingServiceList.size(); i++) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("service_id", selectedBookingServiceList.get(i).getServiceID());
                obj.put("original_contractor_service_booking_id", selectedBookingServiceList.get(i).getId());
                obj.put("is_rejected", 1);
                obj.put("is_accepted", 0);
                jsonArr.put(obj); // Add object to JSONArray
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }

        return jsonArr;
    }

    /**
     * Restores the accepted and rejected flags the services had before the last request, taken
     * from the snapshot made in getAcceptAndReject, and sends them as an undo so the result offers
     * no further undo. The accept flag is passed through, so the same button shows the spinner. It
     * needs a connection and a non-empty current selection.
     */
    private void setUndoService(List<BookingService> bookingService, boolean accept) {

        JSONArray jsonArr = new JSONArray();
        for (int i = 0; i < bookingService.size(); i++) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("service_id", bookingService.get(i).getServiceID());
                obj.put("original_contractor_service_booking_id", bookingService.get(i).getId());
                // Each flag is copied as 1 or 0 from the snapshot, e.g. a service that was
                // accepted before the decline goes back as is_accepted 1, is_rejected 0.
                if (bookingService.get(i).getIs_rejected()) {
                    obj.put("is_rejected", 1);
                } else {
                    obj.put("is_rejected", 0);
                }
                if (bookingService.get(i).getIs_accepted()) {
                    obj.put("is_accepted", 1);
                } else {
                    obj.put("is_accepted", 0);
                }

                jsonArr.put(obj); // Add object to JSONArray
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
        try {
            if (MainApplication.isConnected) {
                if (selectedBookingServiceList != null && selectedBookingServiceList.size() > 0) {
                    getAcceptAndReject(jsonArr, accept, true);
                } else {
                    MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), getString(R.string.service_required));
                }
            } else {
                MsgWrapper.MsgInternetIsOfflineAccept();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Swaps the accept or decline label for its spinner on the UI thread and keeps the row visible
     * while the request runs.
     */
    public void preAcceptAndReject(final boolean accept) {
        if (MainApplication.sLastActivity == null)
            return;

        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (accept) {
                        tv_accept.setVisibility(View.GONE);
                        ll_pb_accept.setVisibility(View.VISIBLE);
                    } else {
                        tv_decline.setVisibility(View.GONE);
                        ll_pb_decline.setVisibility(View.VISIBLE);
                    }
                    ll_accept_reject.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Puts the label back, hides its spinner and hides the accept/reject row.
     */
    public void onPostAcceptAndReject(final boolean accept) {
        if (MainApplication.sLastActivity == null)
            return;

        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (accept) {
                    tv_accept.setVisibility(View.VISIBLE);
                    ll_pb_accept.setVisibility(View.GONE);
                } else {
                    tv_decline.setVisibility(View.VISIBLE);
                    ll_pb_decline.setVisibility(View.GONE);
                }
                ll_accept_reject.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Sends an accept, decline or undo payload on a background thread. It snapshots the services
     * first, saves returned bookings on an authorised response, reloads booking from the database,
     * then hands everything to the five-argument onPostAcceptAndReject on the UI thread.
     */
    public void getAcceptAndReject(final JSONArray jsonArr, final boolean accept, final boolean undo) {
        preAcceptAndReject(accept);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Copy of the services before the request. booking is reloaded after the call,
                    // so this copy is what an undo resends.
                    final List<BookingService> bookingService = new ArrayList<>(booking.getBookingService());
                    AcceptStatusResponse acceptStatusResponse = null;
                    try {
                        acceptStatusResponse = RequestWrapper.getAcceptBooking(jsonArr, bookingID);
                        if (acceptStatusResponse != null && acceptStatusResponse.getAuthrezed()) {
                            AcceptStatusResponse.ResultObject resultObject = acceptStatusResponse.getResultObject();
                            if (resultObject != null) {
                                ArrayList<Booking> bookings = resultObject.getBookings();
                                if (bookings != null && bookings.size() > 0) {
                                    Booking.saveBookings(bookings);
                                }
                            }
                        } else {
                            if (MainApplication.sLastActivity != null)
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // An unauthorised or missing response puts the accept
                                        // label back straight away.
                                        tv_accept.setVisibility(View.VISIBLE);
                                        ll_pb_accept.setVisibility(View.GONE);
                                    }
                                });
                        }
                        // Reloaded after every attempt, including a rejected one, so the screen
                        // always shows the stored state.
                        booking = Booking.getByID(bookingID);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    onPostAcceptAndReject(acceptStatusResponse, accept, bookingService, jsonArr, undo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    /**
     * Finishes an accept or decline on the UI thread. With no authorised response, a failure
     * snackbar offers Retry, which resends the same payload with the same flags. With an
     * authorised response, the row is hidden and, unless this was an undo, a snackbar offers Undo
     * with the pre-request
     * snapshot. Both paths end in a full refresh.
     */
    public void onPostAcceptAndReject(final AcceptStatusResponse acceptStatusResponse, final boolean accept, final List<BookingService> bookingService, final JSONArray jsonArr, final boolean undo) {
        if (MainApplication.sLastActivity == null)
            return;
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    if (accept) {
                        tv_accept.setVisibility(View.VISIBLE);
                        ll_pb_accept.setVisibility(View.GONE);
                    } else {
                        tv_decline.setVisibility(View.VISIBLE);
                        ll_pb_decline.setVisibility(View.GONE);
                    }

                    if (acceptStatusResponse != null && acceptStatusResponse.getAuthrezed()) {
                        ll_accept_reject.setVisibility(View.GONE);
                        if (!undo) {
                            // The message follows the action: accepted or declined.
                            int messageId = accept ? R.string.you_have_accepted_this_job : R.string.you_have_declined_this_job;
                            Snackbar snackbar = Snackbar
                                    .make(viewPager, getResources().getString(messageId), Snackbar.LENGTH_LONG);
                            snackbar.setAction(R.string.undo, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    setUndoService(bookingService, accept);
                                }
                            }).setActionTextColor(AllowedBookingStatus.getColorByStatus(booking != null ? booking.getStatus() : ""));
                            snackbar.show();
                        }
                    } else {
                        int id = accept ? R.string.failed_accept_service : R.string.failed_decline_service;
                        Snackbar snackbar = Snackbar.make(viewPager, getResources().getString(id), Snackbar.LENGTH_LONG);
                        snackbar.setActionTextColor(AllowedBookingStatus.getColorByStatus(booking != null ? booking.getStatus() : ""));
                        snackbar.setAction(R.string.retry, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                getAcceptAndReject(jsonArr, accept, undo);
                            }
                        });
                        snackbar.show();
                    }
                    refreshBookingDetails();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the given decline payload as a fresh decline, so the result offers Undo.
     */
    @Override
    public void rejectServices(JSONArray jsonArr) {
        getAcceptAndReject(jsonArr, false, false);
    }

    /**
     * Stops the alarm and notification for the declined visit, refreshes the screen and updates
     * the Schedule page.
     */
    @Override
    public void declineVisit(int visit_id) {
        try {
            StartJobAlarmReceiver.stopAlarmAndNotification(this, visit_id);
            refreshBookingDetails();
            ScheduleFragment f1 = ((ScheduleFragment) tabPagerFragmentAdapterBookingDetials.getItem(1));
            if (f1 != null)
                f1.refreshSchedule(booking);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same clean-up as declineVisit for a visit that could not start, then asks for the next
     * scheduled visit.
     */
    public void failedVisit(int visit_id) {
        try {
            StartJobAlarmReceiver.stopAlarmAndNotification(this, visit_id);
            refreshBookingDetails();
            ScheduleFragment f1 = ((ScheduleFragment) tabPagerFragmentAdapterBookingDetials.getItem(1));
            if (f1 != null)
                f1.refreshSchedule(booking);
            // next Schedule
            AddNextScheduleVisitDialog.newInstance(booking).show(getSupportFragmentManager(), "NextSchedule");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same clean-up for a missed visit, then asks for the next scheduled visit. Exceptions are
     * also sent to Crashlytics.
     */
    @Override
    public void missedVisit(int visit_id) {
        try {
            StartJobAlarmReceiver.stopAlarmAndNotification(this, visit_id);
            refreshBookingDetails();
            ScheduleFragment f1 = ((ScheduleFragment) tabPagerFragmentAdapterBookingDetials.getItem(1));
            if (f1 != null)
                f1.refreshSchedule(booking);
            // next Schedule
            AddNextScheduleVisitDialog.newInstance(booking).show(getSupportFragmentManager(), "NextSchedule");
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Shows the today step that matches the visit's job status when the user has today processing
     * on. Statuses 1 and 6 start with on-my-way, 2 shows arrived and running late, 3 shows start
     * job, 4 shows finish job with a running timer, 5 depends on is_visited, and 8 hides the row.
     * Any other status falls back to on-my-way. With today processing off, todayProcessFlagOff
     * decides instead.
     */
    private void getTodayProcess() {
        if (MainApplication.getLoginUser().isActivate_today_process()) {
            switch (visitDay.getScheduled_visit_job_status()) {
                case 1:
                case 6:
                    setOnMyWayOrRunningLate();
                    break;
                case 2:
                    ll_on_my_way.setVisibility(View.VISIBLE);
                    tv_on_my_way.setVisibility(View.GONE);
                    tv_not_attending.setVisibility(View.GONE);
                    tv_have_arrived.setVisibility(View.VISIBLE);
                    tv_running_late.setVisibility(View.VISIBLE);
                    ll_start_job.setVisibility(View.GONE);
                    ll_finish_job.setVisibility(View.GONE);
                    ll_awaiting_approve.setVisibility(View.GONE);
                    break;
                case 3:
                    ll_on_my_way.setVisibility(View.GONE);
                    tv_not_attending.setVisibility(View.GONE);
                    ll_start_job.setVisibility(View.VISIBLE);
                    ll_finish_job.setVisibility(View.GONE);
                    ll_awaiting_approve.setVisibility(View.GONE);
                    break;
                case 4:
                    ll_on_my_way.setVisibility(View.GONE);
                    tv_not_attending.setVisibility(View.GONE);
                    ll_start_job.setVisibility(View.GONE);
                    ll_finish_job.setVisibility(View.VISIBLE);
                    ll_awaiting_approve.setVisibility(View.GONE);
                    // The timer counts from the visit start in seconds unless a better start time
                    // is found below.
                    long date = visitDay.getDateStart().getTime() / 1000;
                    if (visitDay.getJob_status_time() != null) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(visitDay.getJob_status_time());
                        // A job status time in 1970 is not used; the user's check-in time for this
                        // visit is used instead, when one exists.
                        if (calendar.get(Calendar.YEAR) != 1970)
                            date = visitDay.getJob_status_time().getTime() / 1000;
                        else {
                            BookingAttendancee bookingAttendancee = BookingAttendancee.getBookingAttendanceBybookingID(MainApplication.getLoginUser(), booking.getId(), visitDay.getDateStart());
                            if (bookingAttendancee != null)
                                date = bookingAttendancee.getCheck_in_time().getTime() / 1000;
                        }
                    } else {
                        BookingAttendancee bookingAttendancee = BookingAttendancee.getBookingAttendanceBybookingID(MainApplication.getLoginUser(), booking.getId(), visitDay.getDateStart());
                        if (bookingAttendancee != null)
                            date = bookingAttendancee.getCheck_in_time().getTime() / 1000;
                    }
                    // The base holds seconds here, so the elapsed time is formatted by hand. For
                    // example, 3725 seconds gives 01:02:05, and because the hour wraps at 24,
                    // 90000 seconds shows 01:00:00.
                    chm_finish_job_timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                        @Override
                        public void onChronometerTick(Chronometer arg0) {
                            long currentTime = Calendar.getInstance().getTimeInMillis() / 1000;
                            long mils = currentTime - arg0.getBase();
                            String h = String.format(Locale.US, "%02d", (mils / 3600) % 24);
                            String m = String.format(Locale.US, "%02d", (mils / 60) % 60);
                            String s = String.format(Locale.US, "%02d", (mils) % 60);

                            arg0.setText(h + ":" + m + ":" + s);
                        }
                    });
                    chm_finish_job_timer.setBase(date);
                    chm_finish_job_timer.start();
                    break;
                case 5:
                    // is_visited 1 hides every step and then shows awaiting approval,
                    // accept/reject or nothing, with the same rules as showAcceptAndReject. Any
                    // other value restarts from on-my-way. Both paths stop the timer.
                    if (visitDay.getIs_visited() == 1) {
                        ll_on_my_way.setVisibility(View.GONE);
                        tv_not_attending.setVisibility(View.GONE);
                        tv_have_arrived.setVisibility(View.GONE);
                        ll_start_job.setVisibility(View.GONE);
                        ll_finish_job.setVisibility(View.GONE);
                        if (booking.getIs_change()) {
                            ll_awaiting_approve.setVisibility(View.VISIBLE);
                        } else if (isAcceptAndReject()) {
                            if (booking.getIs_change()) {
                                ll_today.setVisibility(View.VISIBLE);
                                ll_awaiting_approve.setVisibility(View.VISIBLE);
                                ll_accept_reject.setVisibility(View.GONE);
                            } else {
                                ll_accept_reject.setVisibility(View.VISIBLE);
                                ll_today.setVisibility(View.GONE);
                            }
                        } else {
                            ll_accept_reject.setVisibility(View.GONE);
                            ll_today.setVisibility(View.GONE);
                        }
                    } else {
                        setOnMyWayOrRunningLate();
                    }
                    stopTimer();
                    break;
                case 8:
                    // Status 8 hides the today row entirely.
                    ll_today.setVisibility(View.GONE);
                    break;
                default:
                    setOnMyWayOrRunningLate();
                    break;
            }
        } else {
            // With today processing off, the on-my-way defaults are applied first and
            // todayProcessFlagOff then overrides them for the statuses it handles.
            setOnMyWayOrRunningLate();
            todayProcessFlagOff();
        }
    }

    /**
     * Chooses the first today step. A booking at a business address, a virtual booking, or a user
     * without today processing skips travel and goes straight to start job. Otherwise on-my-way,
     * not attending and running late are offered. Finish job and awaiting approval are always
     * hidden.
     */
    private void setOnMyWayOrRunningLate() {

        if ((booking != null && (booking.getBusiness_address() != 0 || booking.getBusiness_type() == Booking.BusinessType.virtual)) || !MainApplication.getLoginUser().isActivate_today_process()) {
            ll_on_my_way.setVisibility(View.GONE);
            tv_have_arrived.setVisibility(View.GONE);
            tv_not_attending.setVisibility(View.GONE);
            ll_start_job.setVisibility(View.VISIBLE);
        } else {
            ll_on_my_way.setVisibility(View.VISIBLE);
            tv_not_attending.setVisibility(View.VISIBLE);
            tv_running_late.setVisibility(View.VISIBLE);
            tv_on_my_way.setVisibility(View.VISIBLE);
            tv_have_arrived.setVisibility(View.GONE);
            ll_start_job.setVisibility(View.GONE);
        }
        ll_finish_job.setVisibility(View.GONE);
        ll_awaiting_approve.setVisibility(View.GONE);
    }

    /**
     * Runs after setOnMyWayOrRunningLate when today processing is off, so statuses 3, 4, 5 and 8
     * override its start-job default. Statuses 1, 2 and 6 fall to the default branch and keep it.
     */
    private void todayProcessFlagOff() {
        switch (visitDay.getScheduled_visit_job_status()) {
            case 3:
                ll_on_my_way.setVisibility(View.GONE);
                tv_not_attending.setVisibility(View.GONE);
                ll_start_job.setVisibility(View.VISIBLE);
                ll_finish_job.setVisibility(View.GONE);
                ll_awaiting_approve.setVisibility(View.GONE);
                break;
            case 4:
                ll_on_my_way.setVisibility(View.GONE);
                tv_not_attending.setVisibility(View.GONE);
                ll_start_job.setVisibility(View.GONE);
                ll_finish_job.setVisibility(View.VISIBLE);
                ll_awaiting_approve.setVisibility(View.GONE);
                // Same start-time choice as in getTodayProcess: visit start, then a job status
                // time not in 1970, else the check-in time.
                long date = visitDay.getDateStart().getTime() / 1000;
                if (visitDay.getJob_status_time() != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(visitDay.getJob_status_time());
                    if (calendar.get(Calendar.YEAR) != 1970)
                        date = visitDay.getJob_status_time().getTime() / 1000;
                    else {
                        BookingAttendancee bookingAttendancee = BookingAttendancee.getBookingAttendanceBybookingID(MainApplication.getLoginUser(), booking.getId(), visitDay.getDateStart());
                        if (bookingAttendancee != null)
                            date = bookingAttendancee.getCheck_in_time().getTime() / 1000;
                    }
                } else {
                    BookingAttendancee bookingAttendancee = BookingAttendancee.getBookingAttendanceBybookingID(MainApplication.getLoginUser(), booking.getId(), visitDay.getDateStart());
                    if (bookingAttendancee != null)
                        date = bookingAttendancee.getCheck_in_time().getTime() / 1000;
                }
                chm_finish_job_timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                    @Override
                    public void onChronometerTick(Chronometer arg0) {
                        long currentTime = Calendar.getInstance().getTimeInMillis() / 1000;
                        long mils = currentTime - arg0.getBase();
                        String h = String.format(Locale.US, "%02d", (mils / 3600) % 24);
                        String m = String.format(Locale.US, "%02d", (mils / 60) % 60);
                        String s = String.format(Locale.US, "%02d", (mils) % 60);

                        arg0.setText(h + ":" + m + ":" + s);
                    }
                });
                chm_finish_job_timer.setBase(date);
                chm_finish_job_timer.start();
                break;
            case 5:

                if (visitDay.getIs_visited() == 1) {
                    ll_on_my_way.setVisibility(View.GONE);
                    tv_not_attending.setVisibility(View.GONE);
                    tv_have_arrived.setVisibility(View.GONE);
                    ll_start_job.setVisibility(View.GONE);
                    ll_finish_job.setVisibility(View.GONE);
                    if (booking.getIs_change()) {
                        ll_awaiting_approve.setVisibility(View.VISIBLE);
                    } else if (isAcceptAndReject()) {
                        if (booking.getIs_change()) {
                            ll_today.setVisibility(View.VISIBLE);
                            ll_awaiting_approve.setVisibility(View.VISIBLE);
                            ll_accept_reject.setVisibility(View.GONE);
                        } else {
                            ll_accept_reject.setVisibility(View.VISIBLE);
                            ll_today.setVisibility(View.GONE);
                        }
                    } else {
                        ll_accept_reject.setVisibility(View.GONE);
                        ll_today.setVisibility(View.GONE);
                    }
                } else {
                    setOnMyWayOrRunningLate();
                }
                stopTimer();
                break;
            case 8:
                ll_today.setVisibility(View.GONE);
                break;
            default:
                setOnMyWayOrRunningLate();
                break;
        }
    }

    /**
     * Stops the finish-job timer; statuses other than 4 do not restart it.
     */
    private void stopTimer() {
        chm_finish_job_timer.stop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Rebinds the today-step buttons on every refresh. The listeners read the visitDay and booking
     * fields when clicked, so they act on the visit chosen by the latest getVisits.
     */
    private void setTodayAction() {
        tv_on_my_way.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOnMyWay();
            }
        });
        tv_running_late.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRunningLate();
            }
        });

        tv_not_attending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Not attending opens its dialog for the current visit; only the visit-id
                    // success leads to missedVisit.
                    TodayProcessNotAttendingDialog.getInstance(BookingDetailesActivityNew.this, visitDay,
                            new GeneralCallback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onFailed() {
                                }

                                @Override
                                public void onSuccess(int visit_id) {
                                    missedVisit(visit_id);
                                }
                            })
                            .show(getSupportFragmentManager(), "TodayProcessNotAttendingDialog");
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        tv_have_arrived.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // After a successful arrival, start job replaces the on-my-way row without
                    // waiting for a refresh.
                    ArrivingNowBookingDetailsDialog.getInstance(booking, visitDay, new GeneralCallback() {
                        @Override
                        public void onSuccess() {
                            ll_start_job.setVisibility(View.VISIBLE);
                            ll_on_my_way.setVisibility(View.GONE);
                        }

                        @Override
                        public void onFailed() {
                        }

                        @Override
                        public void onSuccess(int visit_id) {
                        }
                    }).show(getSupportFragmentManager(), "ArrivingNow");
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        tv_start_job.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start job receives the booking id, the visit id and whether it is the base
                // visit; its return triggers a reload through REQUEST_START_JOB_ACTIVITY.
                Intent startJobIntent = new Intent(v.getContext(), StartJobBookingDetailsActivity.class);
                startJobIntent.putExtra("booking_id", booking.getId());
                startJobIntent.putExtra("booking_multi_id", visitDay.getId());
                startJobIntent.putExtra("is_base", visitDay.is_base());
                startActivityForResult(startJobIntent, REQUEST_START_JOB_ACTIVITY);
            }
        });
        tv_unable_to_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("tv_unable_to_start", "tv_unable_to_start");
                try {
                    // Unable to start reports back with the visit id, which marks the visit failed
                    // and asks for the next visit.
                    UnableToStartJobDialog.getInstance(booking, visitDay, new GeneralCallback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailed() {
                        }

                        @Override
                        public void onSuccess(int visit_id) {
                            failedVisit(visit_id);
                        }
                    }).show(getSupportFragmentManager(), MainApplication.sLastActivity.getResources().getString(R.string.unable_start_job));
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
        ll_finish_job.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Finish job needs the statuses available for invoice conversion. Offline with
                // none stored, only the offline message is shown.
                List<BookingStatus> statusList = BookingStatus.getBookingStatusByName(Booking.ConvertStatus.invoice,
                        booking.getStatus(), booking.getId());

                if (!MainApplication.isConnected && (statusList == null || statusList.isEmpty())) {
                    MsgWrapper.MsgInternetIsOfflineBookingStatus(BookingDetailesActivityNew.this);

                } else if (visitDay != null) {
                    try {
                        FinishJobStatusBookingDetailsDialog.getInstance(booking, visitDay, true, true)
                                .show(getSupportFragmentManager(), "FinishJobStatusDialog");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else {
                    MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), getString(R.string.does_not_have_today_job));
                }
            }
        });

    }

    /**
     * Entry point for the on-my-way step.
     */
    public void openOnMyWay() {
        openLeaveNowDialog();
    }

    /**
     * Opens the leave-now dialog for the current visit. Visits created offline cannot use this
     * step and get a snackbar instead. From Android 6 the location permission is checked first;
     * without it the permission is requested and the dialog opens later from
     * onRequestPermissionsResult.
     */
    private void openLeaveNowDialog() {
        try {
            if (!visitDay.isIs_added_offline()) {
                // check location permision
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!CheckAndRequestPermission.hasLocationPermission()) {
                        CheckAndRequestPermission.requestLocationPermission(BookingDetailesActivityNew.this);
                    } else {
                        LeaveNowBookingDetailsDialog.getInstance(booking, visitDay, true, new GeneralCallback() {
                            @Override
                            public void onSuccess() {
                                // A successful departure shows the arrived step and hides
                                // on-my-way and not attending without waiting for a refresh.
                                tv_have_arrived.setVisibility(View.VISIBLE);
                                tv_on_my_way.setVisibility(View.GONE);
                                tv_not_attending.setVisibility(View.GONE);
                            }

                            @Override
                            public void onFailed() {
                            }

                            @Override
                            public void onSuccess(int visit_id) {
                            }
                        }).show(getSupportFragmentManager(), "leaveNow");
                    }
                } else {
                    LeaveNowBookingDetailsDialog.getInstance(booking, visitDay, true, new GeneralCallback() {
                        @Override
                        public void onSuccess() {
                            tv_have_arrived.setVisibility(View.VISIBLE);
                            tv_on_my_way.setVisibility(View.GONE);
                            tv_not_attending.setVisibility(View.GONE);
                        }

                        @Override
                        public void onFailed() {
                        }

                        @Override
                        public void onSuccess(int visit_id) {
                        }
                    }).show(getSupportFragmentManager(), "leaveNow");
                }
            } else {
                MsgWrapper.showSnackBar(myToolbar, getString(R.string.Offline_mode_booking));
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Opens the running-late dialog with the booking id, base flag and visit id. From Android 6 a
     * missing location permission is requested first, and the dialog opens from
     * onRequestPermissionsResult. Unlike leave now, offline-created visits are not blocked here.
     */
    private void openRunningLate() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!CheckAndRequestPermission.hasLocationPermission()) {
                    CheckAndRequestPermission.requestLocationPermissionRunningLate(BookingDetailesActivityNew.this);
                } else {
                    RunningLateBookingDetailsDialog.getInstance(bookingID, visitDay.is_base(), visitDay.getId(), true)
                            .show(getSupportFragmentManager(), "runningLate");

                }
            } else {
                RunningLateBookingDetailsDialog.getInstance(bookingID, visitDay.is_base(), visitDay.getId(), true)
                        .show(getSupportFragmentManager(), "runningLate");
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Routes returning screens by request code. Start job and request 0 reload the booking and
     * post a refresh. Request 0 can also prompt collect payment or a next visit. Request 2
     * refreshes contacts, discussion results go to the Job page and 368 goes to the open
     * change-status dialog. super is called for every code.
     */
    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        if (requestCode == EDIT_SERVICE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            refreshBookingServices();
        } else if (requestCode == REQUEST_START_JOB_ACTIVITY) {
            booking = Booking.getByID(bookingID);
            // The refresh is posted to the pager so it runs after the activity has finished
            // resuming from the returned screen.
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    refreshBookingDetails();
                }
            });
        } else if (requestCode == 0) {
            booking = Booking.getByID(bookingID);
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    refreshBookingDetails();
                }
            });
            // A completed booking with billing rights prompts collect payment, but only for an
            // invoice whose merged invoice id is 0.
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()
                    && booking.getStatus().equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_completed))) {
                if (booking.getInvoices() != null && booking.getInvoices().getMerged_invoice_id() == 0) {
                    viewPager.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                CollectPaymentBookingDetailsDialog.getInstance(booking.getId())
                                        .show(getSupportFragmentManager(), "collect payment");
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    });
                }
            } else if (booking.getStatus().equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_in_progress))) {
                // isToday and isFuture still hold the values from the previous refresh, because
                // the posted refresh has not run yet. With neither set, the Schedule tab opens and
                // the next-visit dialog is offered unless the update-needed dialog is showing.
                if (!getNextVisit()) {
                    viewPager.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!isUpdateNeedDialogShow) {
                                    viewPager.setCurrentItem(1);
                                    // if this status is inprogress show a popup to add next visit
                                    AddNextScheduleVisitDialog.newInstance(booking).show(getSupportFragmentManager(), "NextSchedule");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    });
                }
            }
        } else if (requestCode == 2) {
            // Request code 2 redraws the screen and the Job page's customer contacts.
            refreshBookingContacts();
        } else if (requestCode == REQUEST_DISCUSSION) {
            JobFragment jobFragment = (JobFragment) tabPagerFragmentAdapterBookingDetials.getItem(0);
            if (jobFragment != null)
                jobFragment.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 368 && changeStatusDialogFragment instanceof ChangeStatusBookingDetailsDialog) {
            // Request 368 is forwarded only when the stored dialog is a change-status dialog.
            changeStatusDialogFragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Central redraw: reloads the booking by id and re-derives every control in a fixed order. The
     * accept/reject decision comes before getVisits, getEditProcess needs the visit fields from
     * getVisits, the shadow is decided after all rows, and the pages and menu follow. A booking no
     * longer stored locally sends the user to the dashboard.
     */
    public void refreshBookingDetails() {
        try {
            booking = Booking.getByID(bookingID);

            // Nothing is redrawn without a registered activity; that case also falls to the
            // dashboard redirect.
            if (booking != null && MainApplication.sLastActivity != null) {
                tv_bok_status.setText(booking.getStatus());
                tv_bok_num.setText(booking.getBooking_num());
                setColors();
                showAcceptAndReject();
                acceptAndDeclineAction();
                getVisits();
                getEditProcess();
                setTodayAction();
                // The shadow depends on the final visibility of four rows, so it must follow every
                // call that changes them.
                hideShowShadow();
                // The adapter is notified before each page is handed the reloaded booking.
                tabPagerFragmentAdapterBookingDetials.notifyDataSetChanged();
                refreshTabs();
                invalidateOptionsMenu();
            } else {
                startActivity(new Intent(BookingDetailesActivityNew.this, ContractorDashBoardNew.class));

                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The shadow above the content shows whenever any of the date label, accept/reject row, today
     * row or rating box is visible, and hides only when all four are gone.
     */
    public void hideShowShadow() {
        if (booking_start_end.getVisibility() == View.GONE && ll_accept_reject.getVisibility() == View.GONE && ll_today.getVisibility() == View.GONE && llRatingBox.getVisibility() == View.GONE)
            view_shadow_above.setVisibility(View.GONE);
        else
            view_shadow_above.setVisibility(View.VISIBLE);
    }

    /**
     * Hands the reloaded booking to each page by type rather than by position, so it works
     * whichever optional tabs exist. Billing pages are updated only under the same rights,
     * free-booking and page-count checks used elsewhere.
     */
    private void refreshTabs() {
        try {
            for (int i = 0; i < tabPagerFragmentAdapterBookingDetials.getCount(); i++) {
                if (tabPagerFragmentAdapterBookingDetials.getItem(i) instanceof JobFragment) {
                    JobFragment frag1 = ((JobFragment) tabPagerFragmentAdapterBookingDetials.getItem(i));
                    if (frag1 != null)
                        frag1.refreshBooking(booking);
                } else if (tabPagerFragmentAdapterBookingDetials.getItem(i) instanceof ScheduleFragment) {
                    ScheduleFragment frag1 = ((ScheduleFragment) tabPagerFragmentAdapterBookingDetials.getItem(i));
                    if (frag1 != null)
                        frag1.refreshBooking(booking);
                } else if (tabPagerFragmentAdapterBookingDetials.getItem(i) instanceof PhotosFragment) {
                    PhotosFragment frag = ((PhotosFragment) tabPagerFragmentAdapterBookingDetials.getItem(i));
                    if (frag != null)
                        frag.refreshBooking(booking);
                } else if (tabPagerFragmentAdapterBookingDetials.getItem(i) instanceof BillingFragment) {
                    if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker())
                        if (!booking.getIs_free()) {
                            if (tabPagerFragmentAdapterBookingDetials.getCount() >= 4) {
                                BillingFragment frag = ((BillingFragment) tabPagerFragmentAdapterBookingDetials.getItem(i));
                                if (frag != null)
                                    frag.refreshBooking(booking);
                            }
                        }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when getVisits found a today or future visit for the booking.
     */
    private boolean getNextVisit() {
        return isToday || isFuture;
    }

    /**
     * Writes a visit's date and start–end time into the given labels. Clearing the all-day flag
     * first means the time range is always shown. An upper-case AM or PM in the range is
     * lower-cased, so "9:00 AM - 11:30 AM" becomes "9:00 am - 11:30 am".
     */
    private void setDateTimeLabel(BookingMultipleDays bmd, TextView booking_start_date, TextView booking_start_time) {

        bmd.setIs_all_day(false);
        String allDay = bmd.isIs_all_day() ? "" : Utils.getTimeFormat().format(bmd.getDateStart()) + " - " + Utils.getTimeFormat().format(bmd.getDateEnd());
        allDay = allDay.replace("AM", "am");
        allDay = allDay.replace("PM", "pm");
        booking_start_date.setText(Utils.getDateFormat(false).format(bmd.getDateStart()));
        booking_start_time.setText(allDay);
    }

    /**
     * Dialog that asks about the pending past visit. It is rebuilt on every updateNeeded pass that
     * gets past the showing checks.
     */
    Dialog needUpdateDialog;

    /**
     * Asks the user to settle the first pending past visit. It runs only when the logged user has
     * the update-needed setting on and no change-status dialog is visible. One of three layouts is
     * chosen from the visit's job status and the booking type, and the dialog is shown once,
     * guarded by isUpdateNeedDialogShow.
     */
    public void updateNeeded() {
        if (MainApplication.getLoginUser() == null || MainApplication.getLoginUser().getShow_update_needed_in_app() == null
                || !MainApplication.getLoginUser().getShow_update_needed_in_app()) {
            return;
        }
        try {
            // The change-status dialog counts as showing only when its fragment has a live dialog
            // that reports it is showing; otherwise this prompt may appear.
            boolean isAnotherDialogShowing = changeStatusDialogFragment != null &&
                    changeStatusDialogFragment.getDialog() != null && changeStatusDialogFragment.getDialog().isShowing();
            if (!isAnotherDialogShowing) {
                // A dialog that is already up only raises the guard flag, so no second copy is
                // built and shown.
                if (needUpdateDialog != null && needUpdateDialog.isShowing()) {
                    isUpdateNeedDialogShow = true;
                    return;
                }
                needUpdateDialog = new Dialog(BookingDetailesActivityNew.this);
                if (!isUpdateNeedDialogShow) {
                    boolean isCancelable = false;
                    if (needUpdateDialog.getWindow() != null) {
                        Calendar booking_end = Calendar.getInstance();
                        Calendar currentdateTime = Calendar.getInstance();
                        booking_end.setTime(visitLastDay.getDateEnd());
                        currentdateTime.setTime(new Date());
                        // The dialog can be dismissed only while the visit's end is still ahead.
                        // For example, with an end at 17:00 it is cancelable at 16:30 but not at
                        // 18:00, when the user must choose an answer.
                        isCancelable = currentdateTime.before(booking_end);
                        needUpdateDialog.setCanceledOnTouchOutside(isCancelable);
                        needUpdateDialog.setCancelable(isCancelable);
                        needUpdateDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                        needUpdateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        needUpdateDialog.setContentView(R.layout.update_needed_layout);
                        needUpdateDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.WRAP_CONTENT);
                    }
                    final TextView booking_start_date = (TextView) needUpdateDialog.findViewById(R.id.booking_start_date);
                    final TextView booking_start_time = (TextView) needUpdateDialog.findViewById(R.id.booking_start_time);

                    final TextView yes = (TextView) needUpdateDialog.findViewById(R.id.tv_yes);
                    final TextView no = (TextView) needUpdateDialog.findViewById(R.id.tv_no);

                    final ViewGroup ll_before_visit_started = (ViewGroup) needUpdateDialog.findViewById(R.id.ll_before_visit_started);
                    final ViewGroup ll_after_visit_started = (ViewGroup) needUpdateDialog.findViewById(R.id.ll_after_visit_started);

                    final TextView completed_my_work_for_this = (TextView) needUpdateDialog.findViewById(R.id.completed_my_work_for_this);
                    final TextView yes_still_need_more_time = (TextView) needUpdateDialog.findViewById(R.id.yes_still_need_more_time);
                    final TextView tv_dismiss = (TextView) needUpdateDialog.findViewById(R.id.tv_dismiss);
                    final TextView tv_msg = (TextView) needUpdateDialog.findViewById(R.id.tv_msg);

                    ll_after_visit_started.setVisibility(View.GONE);
                    ll_before_visit_started.setVisibility(View.GONE);

                    // The dialog's own date labels show the pending visit, not the one on the main
                    // screen.
                    setDateTimeLabel(visitLastDay, booking_start_date, booking_start_time);
                    try {
                        int btnColor = AllowedBookingStatus.getColorByStatus(booking.getStatus());
                        yes.setTextColor(btnColor);
                        completed_my_work_for_this.setTextColor(btnColor);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    tv_dismiss.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            needUpdateDialog.dismiss();
                        }
                    });

                    // Job status 4 asks whether the work is done or more time is needed, and hides
                    // dismiss. More time extends the visit and refreshes. Completed opens the
                    // finish-job dialog for that visit, subject to the same offline status check
                    // as the finish button.
                    if (visitLastDay.getScheduled_visit_job_status() == 4) {
                        tv_msg.setText(getString(R.string.still_in_job));
                        ll_after_visit_started.setVisibility(View.VISIBLE);
                        ll_before_visit_started.setVisibility(View.GONE);
                        tv_dismiss.setVisibility(View.GONE);
                        yes_still_need_more_time.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                try {
                                    NeedMoreTimeDialog.getInstance(booking.getId(), visitLastDay.getId(),
                                            Utils.sdfDateTime12hours.format(visitLastDay.getDateStart()),
                                            Utils.sdfDateTime12hours.format(visitLastDay.getDateEnd()),
                                            visitLastDay.is_base(), new GeneralCallback() {
                                                @Override
                                                public void onSuccess() {

                                                }

                                                @Override
                                                public void onFailed() {

                                                }

                                                @Override
                                                public void onSuccess(int visitId) {
                                                    // Only the visit-id success from the extension
                                                    // clears the guard and closes this dialog before the
                                                    // refresh.
                                                    isUpdateNeedDialogShow = false;
                                                    needUpdateDialog.dismiss();
                                                    refreshBookingDetails();
                                                }
                                            })
                                            .show(getSupportFragmentManager(), MainApplication.sLastActivity
                                                    .getResources().getString(R.string.extend_end_time));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        });
                        completed_my_work_for_this.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    if (visitLastDay != null) {
                                        List<BookingStatus> statusList = BookingStatus.getBookingStatusByName(Booking.ConvertStatus.invoice,
                                                booking.getStatus(), booking.getId());
                                        if (!MainApplication.isConnected && (statusList == null || statusList.isEmpty())) {
                                            MsgWrapper.MsgInternetIsOfflineBookingStatus(BookingDetailesActivityNew.this);
                                        } else if (visitLastDay != null) {
                                            try {
                                                FinishJobStatusBookingDetailsDialog.getInstance(booking, visitLastDay, false, false)
                                                        .show(getSupportFragmentManager(), "FinishJobStatusDialog");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The guard is cleared and the dialog closed whether or not the
                                // finish dialog could be opened.
                                isUpdateNeedDialogShow = false;
                                needUpdateDialog.dismiss();

                            }
                        });
                    } else if (visitLastDay.getScheduled_visit_job_status() != 3 && booking.getBusiness_address() == 0 && booking.getBusiness_type() != Booking.BusinessType.virtual) {
                        // Any status other than 3 at an on-site, non-virtual booking asks whether
                        // the visit went ahead. Dismiss is offered only while the visit has not
                        // ended.
                        ll_after_visit_started.setVisibility(View.GONE);
                        ll_before_visit_started.setVisibility(View.VISIBLE);
                        if (isCancelable)
                            tv_dismiss.setVisibility(View.VISIBLE);
                        else
                            tv_dismiss.setVisibility(View.GONE);


                        // Yes opens start job for the pending visit with force_finish set; its
                        // return reloads the screen through REQUEST_START_JOB_ACTIVITY.
                        yes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (visitLastDay != null) {
                                    try {
                                        Intent startJobIntent = new Intent(BookingDetailesActivityNew.this, StartJobBookingDetailsActivity.class);
                                        startJobIntent.putExtra("booking_id", booking.getId());
                                        startJobIntent.putExtra("booking_multi_id", visitLastDay.getId());
                                        startJobIntent.putExtra("is_base", visitLastDay.is_base());
                                        startJobIntent.putExtra("force_finish", true);
                                        startActivityForResult(startJobIntent, REQUEST_START_JOB_ACTIVITY);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                                isUpdateNeedDialogShow = false;
                                needUpdateDialog.dismiss();
                            }
                        });
                        // No needs a second confirmation, then opens not attending. Its success
                        // records the missed visit, jumps to the Schedule tab and closes this
                        // dialog.
                        no.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    AlertDialog.Builder adb = new AlertDialog.Builder(MainApplication.sLastActivity);
                                    adb.setMessage(getString(R.string.confirm_missed))
                                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    try {
                                                        TodayProcessNotAttendingDialog.getInstance(BookingDetailesActivityNew.this, visitLastDay,
                                                                new GeneralCallback() {
                                                                    @Override
                                                                    public void onSuccess() {
                                                                    }

                                                                    @Override
                                                                    public void onFailed() {
                                                                    }

                                                                    @Override
                                                                    public void onSuccess(int visit_id) {
                                                                        missedVisit(visit_id);
                                                                        if (viewPager != null)
                                                                            viewPager.setCurrentItem(1);
                                                                        isUpdateNeedDialogShow = false;
                                                                        needUpdateDialog.dismiss();
                                                                    }
                                                                })
                                                                .show(getSupportFragmentManager(), "TodayProcessNotAttendingDialog");
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        FirebaseCrashlytics.getInstance().recordException(e);
                                                    }
                                                }
                                            })
                                            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });

                                    adb.create().show();
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // Status 3, or a business-address or virtual booking, asks whether the job
                        // was started. Yes forces start job, and no opens the unable-to-start
                        // dialog.
                        ll_after_visit_started.setVisibility(View.GONE);
                        ll_before_visit_started.setVisibility(View.VISIBLE);
                        tv_dismiss.setVisibility(View.GONE);
                        tv_msg.setText(MainApplication.sLastActivity.getString(R.string.was_job_started));
                        yes.setText(MainApplication.sLastActivity.getString(R.string.yes_started));
                        no.setText(MainApplication.sLastActivity.getString(R.string.unable_start_job));
                        no.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    Log.i("tv_unable_to_start", "tv_unable_to_start");
                                    try {
                                        UnableToStartJobDialog.getInstance(booking, visitLastDay, new GeneralCallback() {
                                            @Override
                                            public void onSuccess() {
                                            }

                                            @Override
                                            public void onFailed() {
                                            }

                                            @Override
                                            public void onSuccess(int visit_id) {
                                                needUpdateDialog.dismiss();
                                                failedVisit(visit_id);
                                            }
                                        }).show(getSupportFragmentManager(), MainApplication.sLastActivity.getResources().getString(R.string.unable_start_job));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }

                                // Only the guard is cleared here; the dialog itself closes when
                                // the unable-to-start dialog reports success.
                                isUpdateNeedDialogShow = false;
                            }
                        });
                        yes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (visitLastDay != null) {
                                    try {
                                        Intent startJobIntent = new Intent(BookingDetailesActivityNew.this, StartJobBookingDetailsActivity.class);
                                        startJobIntent.putExtra("booking_id", booking.getId());
                                        startJobIntent.putExtra("booking_multi_id", visitLastDay.getId());
                                        startJobIntent.putExtra("is_base", visitLastDay.is_base());
                                        startJobIntent.putExtra("force_finish", true);
                                        startActivityForResult(startJobIntent, REQUEST_START_JOB_ACTIVITY);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                                isUpdateNeedDialogShow = false;
                                needUpdateDialog.dismiss();
                            }
                        });
                    }
                    // Shown only when nothing is already marked as showing, and the flag is set
                    // just before show so a refresh triggered during display cannot open it again.
                    if (!isUpdateNeedDialogShow && !needUpdateDialog.isShowing()) {
                        isUpdateNeedDialogShow = true;
                        needUpdateDialog.show();
                    }
                }
            }
        } catch (Exception e) {
            // An exception clears the guard so the next refresh can try again.
            isUpdateNeedDialogShow = false;
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Picks who signs. The customer's own details go first as an entry with id -1, followed by the
     * stored contacts. A single entry opens the signature screen directly; otherwise a picker
     * lists every name and opens the screen for the chosen one.
     */
    private void getCustomerContactSignature() {
        final ArrayList<CustomerContact> customerContacts = new ArrayList<>();
        ArrayList<String> customerContactsNames = new ArrayList<>();
        if (booking.getCustomer() != null) {
            if (booking.getCustomer().getCustomerContacts() != null) {
                customerContacts.addAll(booking.getCustomer().getCustomerContacts());
                for (CustomerContact customer : customerContacts) {
                    customerContactsNames.add(customer.getFirst_name() + " " + customer.getLast_name());
                }
            }
            CustomerContact customerContact = new CustomerContact();
            customerContact.setFirst_name(booking.getCustomer().getFirst_name1());
            customerContact.setLast_name(booking.getCustomer().getLast_name1());
            customerContact.setPhone1(booking.getCustomer().getPhone1());
            customerContact.setPhone2(booking.getCustomer().getPhone2());
            customerContact.setPhone3(booking.getCustomer().getPhone3());
            customerContact.setMobile1(booking.getCustomer().getMobile1());
            customerContact.setMobile2(booking.getCustomer().getMobile2());
            customerContact.setMobile3(booking.getCustomer().getMobile3());
            customerContact.setEmail1(booking.getCustomer().getEmail1());
            customerContact.setEmail2(booking.getCustomer().getEmail2());
            customerContact.setEmail3(booking.getCustomer().getEmail3());

            // Id -1 marks the customer's own entry, so the signature screen can tell it apart from
            // stored contacts.
            customerContact.setId(-1);
            customerContacts.add(0, customerContact);
            customerContactsNames.add(0, booking.getCustomer().getName());
        }

        // One name means only the customer's own entry exists.
        if (customerContactsNames.size() == 1) {
            if (customerContacts.size() != 0) {
                CustomerContact customer = customerContacts.get(0);
                Intent i = new Intent(BookingDetailesActivityNew.this, CustomersSignature.class);
                i.putExtra("customerName", customer.getFirst_name() + " " + customer.getLast_name());
                i.putExtra("bookingId", booking.getId());
                i.putExtra("customerContactId", customer.getId());
                i.putExtra("customerId", booking.getCustomer().getId());
                startActivity(i);
            }
        } else {
            try {
                androidx.appcompat.app.AlertDialog.Builder adb = new androidx.appcompat.app.AlertDialog.Builder(MainApplication.sLastActivity);
                adb.setTitle(getString(R.string.select_customer));
                ArrayAdapter<String> a = new ArrayAdapter<String>(MainApplication.sLastActivity, R.layout.simple_selectable_list_item, customerContactsNames);
                adb.setAdapter(a, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        CustomerContact customer = customerContacts.get(which);
                        Intent i = new Intent(BookingDetailesActivityNew.this, CustomersSignature.class);
                        i.putExtra("customerName", customer.getFirst_name() + " " + customer.getLast_name());
                        i.putExtra("bookingId", booking.getId());
                        i.putExtra("customerContactId", customer.getId());
                        i.putExtra("customerId", booking.getCustomer().getId());
                        startActivity(i);
                        dialog.dismiss();
                    }
                });
                adb.show();
            } catch (Exception e) {

                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Shows the unread count on the chat label, capping it at "+9": 3 shows "3" and 9 or 12 show
     * "+9". A count of 0 or less hides the badge.
     */
    public void setChatBadgeView(int count) {

        String msg = "" + count;
        if (count > 0) {
            if (count >= 9) {
                msg = "+9";
            }

            // A badge that is not activated gets its position, size and colours before being
            // shown; an activated one only has its text replaced.
            if (chatBadgeView.isActivated()) {
                chatBadgeView.setText(msg);
            } else {
                chatBadgeView.setText(msg);
                chatBadgeView.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
                chatBadgeView.setTextSize(10f);
                chatBadgeView.setBadgeBackgroundColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_white));
                chatBadgeView.setTextColor(AllowedBookingStatus.getColorByStatus(booking != null ? booking.getStatus() : ""));
                chatBadgeView.show();
            }
        } else {
            if (chatBadgeView != null)
                chatBadgeView.hide();
        }
    }

    /**
     * Set from the launching intent; back navigation then opens the dashboard instead of just
     * closing.
     */
    boolean isNewBooking;
    /**
     * Last change-status dialog opened from showEditDialogs or the menu. It is read by
     * updateNeeded to avoid stacking dialogs and by onActivityResult for request 368.
     */
    DialogFragment changeStatusDialogFragment;


    /**
     * Finishes the location-permission flows. Code 333 continues leave now, 444 continues running
     * late and 3 continues leave now. For 333 and 444, a denial explains how to grant access and
     * then opens the dialog anyway with false instead of true. For 3, a denial with
     * never-ask-again offers the settings dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode == 333) {//leave Now
            // An empty grant array counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    if (!visitDay.isIs_added_offline()) {
                        LeaveNowBookingDetailsDialog.getInstance(booking, visitDay, true, new GeneralCallback() {
                            @Override
                            public void onSuccess() {
                                tv_have_arrived.setVisibility(View.VISIBLE);
                                tv_on_my_way.setVisibility(View.GONE);
                                tv_not_attending.setVisibility(View.GONE);
                            }

                            @Override
                            public void onFailed() {
                            }

                            @Override
                            public void onSuccess(int visit_id) {
                            }
                        }).show(getSupportFragmentManager(), "leaveNow");
                    } else {
                        MsgWrapper.showSnackBar(myToolbar, getString(R.string.Offline_mode_booking));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } else {
                try {
                    AlertDialog alertDialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                            .setTitle(getString(R.string.permission_is_denied))
                            .setMessage(getString(R.string.msgWrapper_grant_location_access_goto) + getString(R.string.app_name) + getString(R.string.permissions))
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Offline-created visits are still refused after the denial
                                    // notice.
                                    if (!visitDay.isIs_added_offline()) {
                                        LeaveNowBookingDetailsDialog.getInstance(booking, visitDay, false, new GeneralCallback() {
                                            @Override
                                            public void onSuccess() {
                                                tv_have_arrived.setVisibility(View.VISIBLE);
                                                tv_on_my_way.setVisibility(View.GONE);
                                                tv_not_attending.setVisibility(View.GONE);
                                            }

                                            @Override
                                            public void onFailed() {
                                            }

                                            @Override
                                            public void onSuccess(int visit_id) {
                                            }
                                        }).show(getSupportFragmentManager(), "leaveNow");
                                    } else {
                                        MsgWrapper.showSnackBar(myToolbar, getString(R.string.Offline_mode_booking));
                                    }
                                }
                            })
                            .setIcon(R.drawable.ic_notification)
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        } else if (requestCode == 444) {//running Late
            // The running-late dialog needs no offline check here either.
            if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    RunningLateBookingDetailsDialog.getInstance(bookingID, visitDay.is_base(), visitDay.getId(), true)
                            .show(getSupportFragmentManager(), "runningLate");

                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } else {

                try {
                    AlertDialog alertDialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                            .setTitle(getString(R.string.permission_is_denied))
                            .setMessage(getString(R.string.msgWrapper_grant_location_access_goto) + getString(R.string.app_name) + getString(R.string.permissions))
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    RunningLateBookingDetailsDialog.getInstance(bookingID, visitDay.is_base(), visitDay.getId(), false)
                                            .show(getSupportFragmentManager(), "runningLate");

                                }
                            })
                            .setIcon(R.drawable.ic_notification)
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        } else if (requestCode == 3) {
            if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    if (!visitDay.isIs_added_offline()) {
                        LeaveNowBookingDetailsDialog.getInstance(booking, visitDay, true, new GeneralCallback() {
                            @Override
                            public void onSuccess() {
                                tv_have_arrived.setVisibility(View.VISIBLE);
                                tv_on_my_way.setVisibility(View.GONE);
                                tv_not_attending.setVisibility(View.GONE);
                            }

                            @Override
                            public void onFailed() {
                            }

                            @Override
                            public void onSuccess(int visit_id) {
                            }
                        }).show(getSupportFragmentManager(), "leaveNow");
                    } else {
                        MsgWrapper.showSnackBar(myToolbar, getString(R.string.Offline_mode_booking));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } else if (CheckAndRequestPermission.isNeverAskSelected(permissions, this)) {
                // With never-ask-again selected, the only way left is the settings dialog; a plain
                // denial under this code does nothing.
                CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(this,
                        MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_location_access_click_on_setting));
            }
        }
    }

    /**
     * Applies a booking returned by the discount dialog. It runs the same redraw steps as
     * refreshBookingDetails on the passed object without reloading it from the database, and it
     * skips the menu rebuild and the dashboard redirect.
     */
    @Override
    public void editDiscount(Booking booking) {
        this.booking = booking;

        if (this.booking != null && MainApplication.sLastActivity != null) {
            tv_bok_status.setText(booking.getStatus());
            tv_bok_num.setText(booking.getBooking_num());
            setColors();
            showAcceptAndReject();
            acceptAndDeclineAction();
            getVisits();
            getEditProcess();
            setTodayAction();
            hideShowShadow();
            tabPagerFragmentAdapterBookingDetials.notifyDataSetChanged();
            refreshTabs();
        }
    }


    /**
     * Back navigation. An awaiting-update booking that has a service assigned to the user and no
     * today visit with an action cannot be left: the update-required dialog offers the
     * change-status dialog instead. Otherwise a new booking opens the dashboard before closing,
     * and any other booking just closes.
     */
    @Override
    public void onBackPressed() {
        if (booking != null && booking.getStatus() != null) {
            if (BookingService.canEditBookingIfOneServiceAssignedToLoggedUser(this.booking.getId()) &&
                    this.booking.getStatus().equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_awaiting_update))
                    && BookingMultipleDays.getTodayDatesWithAction(booking.getId()).isEmpty()) {
                try {
                    MsgWrapper.updateRequiredDialog(new UpdateAction() {
                        @Override
                        public void onUpdate(DialogInterface dialog) {
                            dialog.dismiss();
                            try {
                                // sLastActivity is cast to this class, so the dialog opens on
                                // whichever details screen is current.
                                if (MainApplication.sLastActivity != null) {
                                    ((BookingDetailesActivityNew) MainApplication.sLastActivity).openChangeStatusBookingDetailsDialog();
                                }
                            } catch (Exception e) {
                                dialog.dismiss();
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (isNewBooking) {
                startActivity(new Intent(BookingDetailesActivityNew.this, ContractorDashBoardNew.class));
                finish();
            } else {
                finish();
            }
        } else {
            if (isNewBooking) {
                startActivity(new Intent(BookingDetailesActivityNew.this, ContractorDashBoardNew.class));
                finish();
            } else {
                finish();
            }
        }
    }

    /**
     * Sets only the bottom margin of the content, converting dp to pixels: 56 makes room for the
     * bottom toolbar and 0 is used while it is hidden.
     */
    private void changeMarginCoordinatorLayout(int marginBottom) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) cl_parent.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, Utils.dp2pxInt(marginBottom));
        cl_parent.setLayoutParams(layoutParams);
    }

    /**
     * After a successful status change from awaiting update, it restores the toolbar and 56dp
     * margin and confirms success. OK then jumps to the Billing tab, found by its title, or to the
     * first tab when there is no billing tab.
     */
    private void onSuccessAwaitingUpdateChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ll_toolbar_bottom.setVisibility(View.VISIBLE);
                    changeMarginCoordinatorLayout(56);

                    androidx.appcompat.app.AlertDialog.Builder adb = new androidx.appcompat.app.AlertDialog.Builder(MainApplication.sLastActivity);
                    adb.setTitle(MainApplication.sLastActivity.getString(R.string.Success));
                    adb.setMessage(getString(R.string.confirm_the_booking_details_are_correct));
                    adb.setPositiveButton(MainApplication.sLastActivity.getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Stays 0 when no tab title matches billing, so the pager falls
                                // back to the Job tab.
                                int billingFragmentIndex = 0;
                                if (tabPagerFragmentAdapterBookingDetials != null) {
                                    for (int i = 0; i < tabPagerFragmentAdapterBookingDetials.getCount(); i++) {
                                        if (tabPagerFragmentAdapterBookingDetials.getPageTitle(i) != null && tabPagerFragmentAdapterBookingDetials.getPageTitle(i).equals(getString(R.string.billing))) {
                                            billingFragmentIndex = i;
                                            break;
                                        }
                                    }
                                }
                                viewPager.setCurrentItem(billingFragmentIndex, true);
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    adb.create().show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Opens the change-status dialog from back navigation with false as its second argument,
     * unlike the true used elsewhere. It is shown through sLastActivity's fragment manager and is
     * neither stored in changeStatusDialogFragment nor marked by changeStatusDialogShown.
     */
    public void openChangeStatusBookingDetailsDialog() {
        try {
            if (MainApplication.sLastActivity != null) {
                ChangeStatusBookingDetailsDialog.getInstance(booking.getId(), false, new GeneralCallback() {
                    @Override
                    public void onSuccess() {
                        onSuccessAwaitingUpdateChanged();
                        changeStatusDialogShown = false;
                    }

                    @Override
                    public void onFailed() {
                        changeStatusDialogShown = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ll_toolbar_bottom.setVisibility(View.VISIBLE);
                                    changeMarginCoordinatorLayout(56);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    @Override
                    public void onSuccess(int visit_id) {

                    }
                }).show(MainApplication.sLastActivity.getSupportFragmentManager(), "ChangeStatusDialog");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirms an automatic check-in reported by the location detector. It reads the time,
     * position, distance and visit from the intent and looks up the stored visit. Only a visit
     * with job status 4 gets the confirmation; anything else shows the already-finished message.
     * Confirming builds the attendance record on a background thread.
     */
    private void displayConfirmAutoCheckIn(final Intent intent) {
        try {
            // The intent defaults match the check made in afterInject: 1 for the date, 0 for
            // coordinates, distance and visit id.
            final long dateFromLocationDetector = intent.getLongExtra("dateFromLocationDetector", 1);
            final double lat = intent.getDoubleExtra("lat", 0.0);
            final double lon = intent.getDoubleExtra("lon", 0.0);
            final double distance = intent.getDoubleExtra("distance", 0.0);
            final int visit_id = intent.getIntExtra("visit_id", 0);
            final boolean is_base = intent.getBooleanExtra("is_base", false);
            final BookingMultipleDays booking_multi_dates = BookingMultipleDays.getByID(visit_id, is_base, bookingID);
            // A missing visit also takes the already-finished branch.
            if (booking_multi_dates != null && booking_multi_dates.getScheduled_visit_job_status() == 4) {
                try {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setTitle(getString(R.string.check_ins));
                    alertDialogBuilder.setMessage(getString(R.string.confirm_check_in_again));
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Thread t = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Date dateCheckIn = new Date(dateFromLocationDetector);
                                                BookingAttendancee newCheckIn = new BookingAttendancee();
                                                newCheckIn.setBooking(bookingID);
                                                newCheckIn.setUser(MainApplication.getLoginUser().getUser_id());
                                                newCheckIn.setCheckCase(BookingAttendancee.CHECK_IN);
                                                newCheckIn.setCheck_in_time(dateCheckIn);
                                                newCheckIn.setCheck_in_lat(lat);
                                                newCheckIn.setCheck_in_lon(lon);
                                                newCheckIn.setCheck_in_distance(distance);
                                                newCheckIn.setNotes("auto check in with user confirmation");
                                                newCheckIn.setIs_auto_checkin_checkout(1);
                                                newCheckIn.setIs_auto_checkin_without_confirmation(0);
                                                newCheckIn.setIs_base(booking_multi_dates.is_base());
                                                newCheckIn.setVisit_id(visit_id);
                                                // Online, the record is marked synced and posted at
                                                // once; offline it is marked unsynced with 0.
                                                if (MainApplication.isConnected) {
                                                    newCheckIn.setIs_synced(1);
                                                    RequestWrapper.postCheckIn(newCheckIn, Utils.sdfDateTimeToSend.format(newCheckIn.getCheck_in_time()));
                                                } else {
                                                    newCheckIn.setIs_synced(0);
                                                }
                                                // The record is saved locally in both cases, after
                                                // any post attempt.
                                                newCheckIn.save();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    t.start();
                                }
                            });
                    alertDialogBuilder.setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                try {
                    MsgWrapper.showSnackBar(myToolbar, getString(R.string.already_finished));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
