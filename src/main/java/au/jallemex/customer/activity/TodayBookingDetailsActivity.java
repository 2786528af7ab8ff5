package au.jallemex.customer.activity;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.DiscussionImagesListAdapter;
import au.jallemex.app.adapter.bookingdetails.CustomerBookingPropertiesAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetBookingImagesResponse;
import au.jallemex.app.api.respone.GetCustomerProperties;
import au.jallemex.app.api.respone.customer.CustomerPaymentMethod;
import au.jallemex.app.api.respone.customer.CustomerPaymentMethodsResponse;
import au.jallemex.app.api.respone.profile.MsgProfileResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.db.table.BookingDifferentTaxRate;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingSelectedProperties;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.CustomerContact;
import au.jallemex.app.db.table.Image;
import au.jallemex.app.db.table.Payments;
import au.jallemex.app.db.table.Refunds;
import au.jallemex.app.db.table.UpdateBookingAnswer;
import au.jallemex.app.entities.ImageRequestObjectBookingDetails;
import au.jallemex.app.fragment.WorkAroundMapView;
import au.jallemex.app.interfaces.OnSaveCustomerProperties;
import au.jallemex.app.interfaces.RatingCallback;
import au.jallemex.customer.activity.customerpaymentgateways.CustomerPayInvoicePayPalActivity;
import au.jallemex.customer.activity.customerpaymentgateways.CustomerPayInvoiceSquareWebViewActivity;
import au.jallemex.customer.activity.customerpaymentgateways.CustomerPayInvoiceWebViewActivity;
import au.jallemex.customer.activity.uploadphoto.CustomerAddImageBookingDetails;
import au.jallemex.customer.adapter.BookingDetailsPaymentMethodAdapter;
import au.jallemex.customer.adapter.ContactsBookingDetailsAdapter;
import au.jallemex.customer.adapter.FormsAnswerAdapter;
import au.jallemex.customer.adapter.InstructionsImagesBookingDetailsAdapter;
import au.jallemex.customer.adapter.ServicesBookingDetailsAdapter;
import au.jallemex.customer.dialog.CancelCustomerBookingDialog;
import au.jallemex.customer.dialog.ConfirmPayNowDialog;
import au.jallemex.customer.dialog.ContractorRatingListDialog;
import au.jallemex.customer.dialog.DialogCallContractor;
import au.jallemex.customer.dialog.RescheduleVisitDialog;
import au.jallemex.customer.dialog.ViewInvoiceDialog;
import au.jallemex.customer.entities.BottomSheetBehaviorGoogleMapsLike;
import au.jallemex.customer.response.CustomerGetBookingDetailsResponse;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * OnMapReadyCallback lets iniMap pass this activity to getMapAsync.
 * CancelCustomerBookingDialog.CancelCallBack gives the cancel dialog refreshCancel as its hook,
 * and RatingCallback supplies the two RefreshRating overloads.
 */
public class TodayBookingDetailsActivity extends CustomerBaseActivity implements OnMapReadyCallback, CancelCustomerBookingDialog.CancelCallBack, RatingCallback {

    //region Variable
    public static final int REQUEST_PAY_NOW = 101;
    /**
     * onActivityResult tests the literals 101 and 201 rather than REQUEST_PAY_NOW and this
     * constant, so changing a constant without changing the matching literal would stop that
     * result being handled. Results under 201 are forwarded to the ConfirmPayNowDialog fragment
     * when it is showing.
     */
    public static final int REQUEST_PAY_NOW_ADD_PAYMENT_METHOD = 201;
    /**
     * The id comes from the intent extra and is 0 when the extra is absent. Both getBookingDetails
     * overloads send it, the tracking screen receives it, and so does the property request, so it
     * must be read before the first fetch in onCreate.
     */
    public int booking_id;
    /**
     * This is the visit of this booking whose id equals visit_id, as chosen by setDate. It is null
     * until a booking has loaded and after a reload clears it so that setData chooses again.
     * Reschedule, tracking and the progress methods read its start, end, job status and job times.
     */
    public BookingMultipleDays visitDate;
    /**
     * Read from the access_code preference. It is sent with every server request and handed to the
     * chat, complaint, upload, cancel and rating screens.
     */
    public String accessToken;
    public String date_format;
    /**
     * This pattern builds sdfTimeFormat, which formats every visit range, job start time and
     * start-finish range on this screen.
     */
    public String time_format;
    public String booking_num;
    public String booking_status;
    public String currency_symbol;
    public String vatName;
    /**
     * Holds the booking currently displayed. The worker threads in both getBookingDetails
     * overloads, checkAddPayment and refreshDeleteService assign it, as do updatBooking,
     * setPrimaryContacts and the property adapter callback; setData and all click handlers read it
     * on the UI thread.
     */
    public Booking booking;
    public String publicAPIKey;
    /**
     * Chooses which string, include_tax or total_tax_with, prefixes each tax line that setPrice
     * builds.
     */
    public boolean include_tax;
    WorkAroundMapView mMapView;
    ViewGroup ll_map;
    LinearLayout llTracking;
    TextView tv_address_selected;
    TextView tv_bok_num;
    TextView tv_bok_status;
    TextView tv_discount;
    TextView tv_call_out_fee;
    TextView tv_cancellation_fee;
    TextView tv_promo;
    TextView tv_promo_label;
    TextView tv_unApprove;
    TextView tv_unApprove_refund;
    TextView tv_refund;
    TextView tv_sub_total;
    TextView tv_estimate_total;
    TextView tv_instructions_choices;
    TextView tv_instructions_comment;
    TextView tv_paid_amount;
    TextView tv_visit_title;
    TextView tv_view_receipt;
    TextView tv_view_recurring_bookings;
    TextView tv_booking_start_date;
    TextView tv_booking_start_time;
    TextView tv_on_the_way;
    TextView tv_arrived;
    TextView tv_job_start;
    TextView tv_job_finished;
    TextView tv_visit_time;
    TextView tv_visit_start;
    TextView tv_cancel;
    TextView tv_contact;
    TextView tv_payment_received;
    TextView tv_message_us;
    TextView tv_question;
    TextView tv_complaint;
    TextView tv_gst;
    TextView tv_gst_label;
    TextView tv_pay_now;
    TextView tv_invoice;
    TextView tv_arrived_title;
    TextView tv_reschedule;
    TextView tv_on_the_way_title;
    TextView tv_job_start_title;
    TextView tv_job_finished_title;
    TextView tv_rate;
    TextView tv_MinPrice;
    EditText ed_promo_code;
    RecyclerView rv_services;
    RecyclerView rv_contacts;
    RecyclerView rv_contractor_avatar;
    RecyclerView rv_properties;
    RecyclerView rv_payments;
    RecyclerView rv_forms;
    ViewGroup rl_payment;
    ViewGroup ll_minPrice;
    ViewGroup ll_refund;
    ViewGroup ll_unApprove;
    ViewGroup ll_discount;
    ViewGroup ll_call_out_fee;
    ViewGroup ll_cancellation_fee;
    RelativeLayout rl_invoice;
    ViewGroup rl_upload_photos;
    ViewGroup ll_error;
    ViewGroup rl_properties;
    ViewGroup rl_forms;
    ViewGroup rl_sub_total;
    ViewGroup rl_total;
    ViewGroup rl_add_a_tip;
    ViewGroup ll_tip_Amount;
    ViewGroup ll_gst, rlTopSectionWithError;
    ProgressBar pb_invoice;
    ProgressBar pb_pay_now;
    ProgressBar pb_loading_booking;
    ProgressBar pb_add_a_tip;
    TextInputLayout til_promo_code;
    ImageView iv_back;
    TextView tv_error_msg, tv_error_description;
    ImageView img_error_icon;
    Button btn_try_again;
    TextView tv_tip_Amount;
    TextView tv_add_a_tip;
    AppBarLayout booking_detailes_app_bar;
    LinearLayout ll_unApprove_refund;
    LinearLayout ll_chat, customer_ll_awaiting_approval;
    LinearLayout ll_today_process, ll_job_progress;
    LinearLayout ll_contractor_rating;
    View bottomSheet;
    RelativeLayout rl_bottom_sheet_peek;
    RatingBar rb_contractor_rating;
    Toolbar my_toolbar;
    TextView customer_txt_error_msg;
    /**
     * Holds every visit of the booking, sorted by start time. setDateFirstView and setDate both
     * rebuild it, and its first element, the earliest visit, decides whether cancelling is allowed
     * in the click handler and whether setNoActionDate shows the cancel button.
     */
    List<BookingMultipleDays> bookingMultipleDaysList;
    /**
     * Controls the sheet over the map. Its state numbers follow the comments in the onCreate
     * switch: 1 dragging, 3 anchor point, 4 expanded, 5 collapsed. setAnchorPoint and
     * setPeekHeight are adjusted from onResume, setData and the progress methods.
     */
    private BottomSheetBehaviorGoogleMapsLike mBottomSheetBehavior;
    /**
     * The task and the timer below drive the running job clock of setStartJobDate. Both are null
     * whenever no clock runs, which stopTimerTemp restores, and setStartJobDate only builds a new
     * Timer when timer is null.
     */
    private TimerTask task;
    private Timer timer;
    /**
     * A map tap sets this just before it changes the sheet state itself. The state callback that
     * follows then only clears the flag instead of toggling the toolbar a second time.
     */
    boolean isExpand = false;
    /**
     * Holds the last settled sheet state. It starts at 3 to match the anchor-point state set at
     * the end of onCreate, and the state callback compares against it to decide whether the
     * toolbar must appear or disappear.
     */
    int lastStatus = 3;
    /**
     * Holds the booking rating as read by setRate. RefreshRating combines a new rating with this
     * value when it is non-zero.
     */
    float booking_rate;
    /**
     * When true, setRate shows the Add a tip row for rated, fully paid bookings, showAddTipDialog
     * offers a tip after rating, and the saved-method gateways show the tip spinner.
     */
    boolean allow_customers_tip;
    /**
     * Holds the readable list of distinct contractor names built by setServices, for example "Ann,
     * Bob and Cy". The on-the-way, arrived and rating texts append verbs to it, and some of them
     * replace it with a capitalised copy.
     */
    private StringBuilder contractor_name = new StringBuilder();
    /**
     * Counts the distinct names behind contractor_name. A value above 1 selects the plural verb
     * strings (are, have) in the progress titles.
     */
    private int contractor_count = 0;
    int customerId;
    /**
     * Selects the payment path in openPaymentByGatewayId, where 0 shows an error dialog.
     * checkDefaultPaymentMethod also compares it with each saved method's payment type.
     */
    int gateway_payment_id;
    /**
     * Locale.US fixes the symbols used for digits and AM/PM markers whatever the device language
     * is.
     */
    private SimpleDateFormat sdfTimeFormat;
    /**
     * When false, the visit title and contractor avatars are hidden and rating texts omit
     * contractor names.
     */
    private boolean show_contractor_name;
    RelativeLayout rl_booking_start_end, rl_booking_datails;
    /**
     * When this is set, cancel and reschedule are refused once fewer than
     * min_time_required_for_cancelation hours remain before the relevant visit start.
     * cancel_text_for_customer is then shown as the refusal message, or a built-in string is used
     * if it is blank.
     */
    boolean allow_minimum_time_required_before_cancelation;
    String min_time_required_for_cancelation;
    String cancel_text_for_customer;
    /**
     * Holds the service of the selected visit, set in setDateFirstView or setDate and handed to
     * ContractorRatingListDialog.
     */
    private int service_id;
    /**
     * Together with a non-zero parent_id, this decides whether the View recurring bookings link is
     * shown.
     */
    boolean loginAsBooking;
    /**
     * The visit to show, from the intent and -1 when absent. After a reload it is reset from the
     * previous visitDate so setDate reselects the same visit, and getBookingDetails() sets it to
     * -2 when that visit is a base visit.
     */
    public int visit_id;
    /**
     * When set from the intent, a payment result makes updatBooking raise the
     * refresh-after-payment preference.
     */
    public boolean from_menu_item_as_booking = false;
    /**
     * Starts as an empty Bundle but onCreate replaces it with savedInstanceState, which is null on
     * a first launch. It exists to hand that state to mMapView.onCreate.
     */
    Bundle bundle = new Bundle();
    /**
     * Avatar of the contractor on the selected visit, found by getContractorAvatar and passed to
     * the route timeline screen.
     */
    private String contractor_avatar;
    /**
     * Numeric status from CustomerUtils.getStatusID, set after a getBookingDetails(boolean) load
     * and passed to the rating dialog. The no-argument getBookingDetails leaves it unchanged.
     */
    private int status_id;

    //endregion
    //region Local Variable
    private final int REQUEST_CAMERA = 0;
    /**
     * A horizontal list of instruction images. After a photo upload its adapter is rebuilt from
     * instructionImages, and after a server load setInstructionImages rebuilds it from the server
     * list.
     */
    RecyclerView rl_instructions_image;
    /**
     * Images in the instruction list. Local uploads returned from CustomerAddImageBookingDetails
     * are appended here, while setInstructionImages clears and refills it from the server.
     */
    List<Image> instructionImages = new ArrayList<>();
    InstructionsImagesBookingDetailsAdapter instructionsImagesAdapter;
    //endregion

    //region Variable To Know Refresh By User When Add Images Or Not
    boolean isResume = true;
    //endregion
    boolean isAddNewTime = false;

    /**
     * Read from the intent. When set, onBackPressed opens the menu screen or the booking-number
     * login instead of only finishing.
     */
    public boolean isFromUploadImageService = false;

    /**
     * refresh() sets this, and refresh() is what the reschedule dialog's onRefresh calls. setDate
     * then leaves for NotTodayBookingDetailsActivity if the reloaded visit no longer starts today.
     */
    boolean isFromReschdule = false;

    /**
     * Reads views, settings and extras, starts the first load or shows the offline error, and
     * wires every action. Views and preferences are read before getBookingDetails starts, because
     * its UI-thread callback and setData use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved state is kept for mMapView.onCreate further down, which must run before the
        // map view's onResume in iniMap or onResume.
        bundle = savedInstanceState;

        setContentView(R.layout.customer_activity_today_booking_details);

        //find id
        mMapView = findViewById(R.id.mapView);
        ll_chat = findViewById(R.id.ll_chat);
        customer_ll_awaiting_approval = findViewById(R.id.customer_ll_awaiting_approval);
        rl_booking_start_end = findViewById(R.id.rl_booking_start_end);
        customer_txt_error_msg = findViewById(R.id.customer_txt_error_msg);
        tv_booking_start_date = findViewById(R.id.booking_start_date);
        tv_booking_start_time = findViewById(R.id.booking_start_time);
        tv_on_the_way = findViewById(R.id.tv_on_the_way);
        tv_on_the_way_title = findViewById(R.id.tv_on_the_way_title);
        tv_arrived = findViewById(R.id.tv_arrived);
        tv_arrived_title = findViewById(R.id.tv_arrived_title);
        tv_job_start = findViewById(R.id.tv_job_start);
        tv_job_start_title = findViewById(R.id.tv_job_start_title);
        tv_job_finished = findViewById(R.id.tv_job_finished);
        tv_job_finished_title = findViewById(R.id.tv_job_finished_title);
        tv_invoice = findViewById(R.id.tv_invoice);
        pb_invoice = findViewById(R.id.pb_invoice);
        tv_pay_now = findViewById(R.id.tv_pay_now);
        pb_pay_now = findViewById(R.id.pb_pay_now);
        tv_complaint = findViewById(R.id.tv_complaint);
        tv_contact = findViewById(R.id.tv_contact);
        tv_payment_received = findViewById(R.id.tv_payment_received);
        tv_rate = findViewById(R.id.tv_rate);
        tv_view_receipt = findViewById(R.id.tv_view_receipt);
        tv_bok_num = findViewById(R.id.tv_bok_num);
        tv_visit_time = findViewById(R.id.tv_visit_time);
        tv_visit_start = findViewById(R.id.tv_visit_start);
        tv_visit_title = findViewById(R.id.tv_visit_title);
        tv_bok_status = findViewById(R.id.tv_bok_status);
        rv_contractor_avatar = findViewById(R.id.rvContractorParticipants);
        rl_invoice = findViewById(R.id.rl_invoice);
        ll_map = findViewById(R.id.ll_map);
        bottomSheet = findViewById(R.id.bottom_sheet);
        rl_bottom_sheet_peek = findViewById(R.id.rl_bottom_sheet_peek);
        ll_today_process = findViewById(R.id.ll_today_process);
        ll_job_progress = findViewById(R.id.ll_job_progress);
        ll_contractor_rating = findViewById(R.id.ll_contractor_rating);
        llTracking = findViewById(R.id.llTracking);
        rb_contractor_rating = findViewById(R.id.rb_contractor_rating);
        my_toolbar = findViewById(R.id.my_toolbar);
        tv_address_selected = findViewById(R.id.tv_address_selected);
        tv_gst = findViewById(R.id.tv_gst);
        rlTopSectionWithError = findViewById(R.id.rlTopSectionWithError);
        rv_payments = findViewById(R.id.rv_payments);
        rl_payment = findViewById(R.id.rl_payment);
        pb_loading_booking = findViewById(R.id.pb_loading_booking);
        rl_upload_photos = findViewById(R.id.rl_upload_photos);
        tv_instructions_choices = findViewById(R.id.tv_instructions_choices);
        tv_instructions_comment = findViewById(R.id.tv_instructions_comment);
        rl_instructions_image = findViewById(R.id.rl_instructions_image);
        booking_detailes_app_bar = findViewById(R.id.booking_detailes_app_bar);
        rl_booking_datails = findViewById(R.id.rl_booking_datails);
        rv_services = findViewById(R.id.rv_services);
        rv_contacts = findViewById(R.id.rv_contacts);
        tv_cancel = findViewById(R.id.tv_cancel);
        tv_reschedule = findViewById(R.id.tv_reschedule);
        tv_estimate_total = findViewById(R.id.tv_estimate_total);
        tv_sub_total = findViewById(R.id.tv_sub_total);
        tv_question = findViewById(R.id.tv_question);
        tv_message_us = findViewById(R.id.tv_message_us);
        tv_gst_label = findViewById(R.id.tv_gst_label);
        iv_back = findViewById(R.id.iv_back);
        tv_unApprove_refund = findViewById(R.id.tv_unApprove_refund);
        ll_unApprove_refund = findViewById(R.id.ll_unApprove_refund);
        tv_paid_amount = findViewById(R.id.tv_paid_amount);
        ll_minPrice = findViewById(R.id.ll_minPrice);
        tv_MinPrice = findViewById(R.id.tv_MinPrice);
        tv_refund = findViewById(R.id.tv_refund);
        ll_refund = findViewById(R.id.ll_refund);
        tv_unApprove = findViewById(R.id.tv_unApprove);
        ll_unApprove = findViewById(R.id.ll_unApprove);
        tv_discount = findViewById(R.id.tv_discount);
        ll_discount = findViewById(R.id.ll_discount);

        tv_call_out_fee = findViewById(R.id.tv_call_out_fee);
        ll_call_out_fee = findViewById(R.id.ll_call_out_fee);
        tv_cancellation_fee = findViewById(R.id.tv_cancellation_fee);
        ll_cancellation_fee = findViewById(R.id.ll_cancellation_fee);

        tv_promo = findViewById(R.id.tv_promo);
        tv_promo_label = findViewById(R.id.tv_promo_label);
        ed_promo_code = findViewById(R.id.ed_promo_code);
        til_promo_code = findViewById(R.id.til_promo_code);
        btn_try_again = findViewById(R.id.btn_try_again);
        tv_error_description = findViewById(R.id.tv_error_description);
        tv_error_msg = findViewById(R.id.tv_error_msg);
        img_error_icon = findViewById(R.id.img_error_icon);
        ll_error = findViewById(R.id.ll_error);
        rl_forms = findViewById(R.id.rl_forms);
        rv_forms = findViewById(R.id.rv_forms);
        rl_sub_total = findViewById(R.id.rl_sub_total);
        rl_total = findViewById(R.id.rl_total);
        rv_properties = findViewById(R.id.rv_properties);
        rl_properties = findViewById(R.id.rl_properties);
        ll_gst = findViewById(R.id.ll_gst);
        tv_view_recurring_bookings = findViewById(R.id.tv_view_recurring_bookings);
        ll_tip_Amount = findViewById(R.id.ll_tip_Amount);
        tv_tip_Amount = findViewById(R.id.tv_tip_Amount);
        rl_add_a_tip = findViewById(R.id.rl_add_a_tip);
        pb_add_a_tip = findViewById(R.id.pb_add_a_tip);
        tv_add_a_tip = findViewById(R.id.tv_add_a_tip);
        //-----------------------------------------------

        //get values from local db
        SharedPreferences prefs = getSharedPreferences("CUSTOMER_SETTING", 0);
        // Each setting has a fallback (empty string, false, 0 or "0"), so a missing key yields a
        // default instead of throwing.
        publicAPIKey = prefs.getString("publicAPIKey", "");
        accessToken = prefs.getString("access_code", "");
        currency_symbol = prefs.getString("currency_symbol", "");
        vatName = prefs.getString("vat_name", "");
        date_format = prefs.getString("date_format", "");
        time_format = prefs.getString("time_format", "");
        include_tax = prefs.getBoolean("include_tax", false);
        gateway_payment_id = prefs.getInt("gateway_payment_id", 0);
        customerId = prefs.getInt("customer_id", 0);
        show_contractor_name = prefs.getBoolean("show_contractor_name", false);
        allow_minimum_time_required_before_cancelation = prefs.getBoolean("allow_minimum_time_required_before_cancelation", false);
        // Kept as text and only parsed with Utils.ParseDouble when cancel or reschedule is tapped.
        // The default is "0".
        min_time_required_for_cancelation = prefs.getString("min_time_required_for_cancelation", "0");
        cancel_text_for_customer = prefs.getString("cancel_text_for_customer", "");
        // The login mode comes from CustomerSharedPreferenceConstant, not from CUSTOMER_SETTING.
        // It gates the recurring bookings link in setData.
        loginAsBooking = CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsBooking(MainApplication.getContext());
        allow_customers_tip = prefs.getBoolean("allow_customers_tip", false);
        sdfTimeFormat = new SimpleDateFormat(time_format, Locale.US);

        // A non-empty stored zone is handed to MainApplication.setDefaultTimeZoneFromUser before
        // any visit time is formatted on this screen.
        String timeZone = prefs.getString("time_zone", "");
        if (timeZone != null && !timeZone.equalsIgnoreCase("")) {
            MainApplication.setDefaultTimeZoneFromUser(timeZone);
        }

        ////////////////////////////////////////////////////////////////////////////////////////////

        if (getIntent() != null) {
            try {
                // visit_id falls back to -1 and booking_id to 0 when the caller omits them. The
                // two text extras fill the header until setData replaces them.
                booking_id = getIntent().getIntExtra("booking_id", 0);
                booking_num = getIntent().getStringExtra("booking_num");
                booking_status = getIntent().getStringExtra("booking_status");
                isFromUploadImageService = getIntent().getBooleanExtra("isFromUploadImageService", false);
                from_menu_item_as_booking = getIntent().getBooleanExtra("from_menu_item_as_booking", false);
                visit_id = getIntent().getIntExtra("visit_id", -1);
                try {
                    // Online, the map, tracking row and sheet are hidden behind the spinner while
                    // the booking loads, and chat stays disabled until the load succeeds. Offline,
                    // the no-connection view is shown, and its Try again button reloads through
                    // getBookingDetails().
                    if (MainApplication.isConnected) {
                        ll_map.setVisibility(View.GONE);
                        llTracking.setVisibility(View.GONE);
                        bottomSheet.setVisibility(View.INVISIBLE);
                        pb_loading_booking.setVisibility(View.VISIBLE);
                        ll_chat.setEnabled(false);
                        ll_error.setVisibility(View.GONE);
                        rlTopSectionWithError.setBackgroundColor(Color.TRANSPARENT);
                        getBookingDetails(true);
                    } else {
                        ll_map.setVisibility(View.GONE);
                        llTracking.setVisibility(View.GONE);
                        bottomSheet.setVisibility(View.INVISIBLE);
                        pb_loading_booking.setVisibility(View.GONE);
                        ll_error.setVisibility(View.VISIBLE);
                        rlTopSectionWithError.setBackgroundColor(Color.WHITE);
                        ll_chat.setEnabled(false);
                        showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_no_connection_gray_64dp, null), MainApplication.sLastActivity.getString(R.string.No_Connection), MainApplication.sLastActivity.getString(R.string.check_internet_connection_and_click_try_again));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //----------------------------------------------------------------
        setSupportActionBar(my_toolbar);
        try {
            // The map view's lifecycle is forwarded by hand (onCreate here, then onResume,
            // onPause, onLowMemory and onDestroy), because a MapView does not follow the activity
            // on its own.
            mMapView.onCreate(bundle);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        try {
            // Each action disables its view when tapped and re-enables it through
            // CustomerUtils.enableClick, so a quick double tap cannot open two dialogs; onResume
            // also re-enables every action.
            tv_contact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tv_contact.setEnabled(false);
                    try {
                        // The contact dialog receives the booking, its services and the booking
                        // id.
                        DialogCallContractor dialogCallContractor = DialogCallContractor.getInstance(booking, booking.getBookingService(), false, booking.getId());
                        dialogCallContractor.show(getSupportFragmentManager(), "callContractor");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    CustomerUtils.enableClick(tv_contact);
                }
            });
        } catch (Exception e) {
            tv_contact.setEnabled(true);
            e.printStackTrace();
        }
        try {
            // Opens the booking discussion with the booking and customer details as extras.
            // tv_question below does the same, and ll_chat also checks connectivity and adds the
            // customer name.
            tv_message_us.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tv_message_us.setEnabled(false);
                    Intent intent = new Intent(TodayBookingDetailsActivity.this, DiscussionBookingActivity.class);
                    intent.putExtra("booking", (Parcelable) booking);
                    intent.putExtra("access_token", accessToken);
                    intent.putExtra("customer_id", booking.getCustomer().getId());
                    intent.putExtra("booking_id", booking.getId());
                    intent.putExtra("booking_num", booking.getBooking_num());
                    intent.putExtra("booking_status", booking.getStatus());
                    intent.putExtra("customer_phone1", booking.getCustomer().getPhone1());
                    intent.putExtra("customer_mobile", booking.getCustomer().getMobile1());
                    startActivity(intent);
                    TodayBookingDetailsActivity.this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    CustomerUtils.enableClick(tv_message_us);
                }
            });
            tv_question.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tv_question.setEnabled(false);
                    Intent intent = new Intent(TodayBookingDetailsActivity.this, DiscussionBookingActivity.class);
                    intent.putExtra("booking", (Parcelable) booking);
                    intent.putExtra("access_token", accessToken);
                    intent.putExtra("customer_id", booking.getCustomer().getId());
                    intent.putExtra("booking_id", booking.getId());
                    intent.putExtra("booking_num", booking.getBooking_num());
                    intent.putExtra("booking_status", booking.getStatus());
                    intent.putExtra("customer_phone1", booking.getCustomer().getPhone1());
                    intent.putExtra("customer_mobile", booking.getCustomer().getMobile1());
                    startActivity(intent);
                    TodayBookingDetailsActivity.this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    CustomerUtils.enableClick(tv_question);
                }
            });
            ll_chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ll_chat.setEnabled(false);
                    if (MainApplication.isConnected) {
                        Intent intent;
                        intent = new Intent(TodayBookingDetailsActivity.this, DiscussionBookingActivity.class);
                        intent.putExtra("booking", (Parcelable) booking);
                        intent.putExtra("access_token", accessToken);
                        intent.putExtra("customer_id", booking.getCustomer().getId());
                        intent.putExtra("booking_id", booking.getId());
                        intent.putExtra("booking_num", booking.getBooking_num());
                        intent.putExtra("booking_status", booking.getStatus());
                        intent.putExtra("customer_phone1", booking.getCustomer().getPhone1());
                        intent.putExtra("customer_mobile", booking.getCustomer().getMobile1());
                        intent.putExtra("customer_name", booking.getCustomer().getName());
                        startActivity(intent);
                        TodayBookingDetailsActivity.this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        CustomerUtils.enableClick(ll_chat);
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                        ll_chat.setEnabled(true);
                    }
                }
            });

            // Reschedule is allowed when the cancellation window has not closed for the shown
            // visit, or at any time for a booking still to be scheduled. When allowed it opens
            // RescheduleVisitDialog; otherwise it shows the refusal text in a snackbar.
            tv_reschedule.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tv_reschedule.setEnabled(false);
                    if (MainApplication.isConnected) {
                        try {
                            boolean allow_to_cancel_reschedule = true;
                            if (allow_minimum_time_required_before_cancelation) {
                                // Converts hours to milliseconds. For example, a setting of "2.5"
                                // gives 2.5 × 3,600,000 = 9,000,000 ms, so a visit starting in 2
                                // hours (7,200,000 ms left) is refused.
                                long millisecond = (long) (Utils.ParseDouble(min_time_required_for_cancelation) * 60 * 60 * 1000); // hours to milliseconds
                                long timeNow = Calendar.getInstance().getTimeInMillis();

                                long timeLeft = visitDate.getDateStart().getTime() - timeNow;
                                allow_to_cancel_reschedule = timeLeft > millisecond;
                            }
                            // A booking whose status equals the untranslatable to-schedule string
                            // is let through regardless of time, because the same button schedules
                            // it (see hideDateAndTimeViews). Any other status keeps the result of
                            // the time check.
                            if (!(booking.getStatus() != null && booking.getStatus().equalsIgnoreCase(getString(R.string.untranslatable_statustabs_to_schedule)))) {
                                allow_to_cancel_reschedule = allow_to_cancel_reschedule;
                            } else {
                                allow_to_cancel_reschedule = true;
                            }

                            if (allow_to_cancel_reschedule) {
                                // Visit length in minutes for the dialog. For example, 09:00 to
                                // 10:30 is 5,400,000 ms, and dividing by 60000 gives 90.
                                int timeDifference = (int) (visitDate.getDateEnd().getTime() - visitDate.getDateStart().getTime()) / 60000;
                                // The dialog gets the visit's start, end, id, length and base
                                // flag. Its onRefresh reloads through refresh(), which also makes
                                // setDate check whether the visit still falls today; onEdit is
                                // left empty here.
                                RescheduleVisitDialog.newInstance(0, booking, visitDate.getDateStart(), visitDate.getDateEnd(), visitDate.getId(), timeDifference, visitDate.is_base(), new RescheduleVisitDialog.RescheduleCallBack() {
                                    @Override
                                    public void onRefresh() {
                                        refresh();
                                    }

                                    @Override
                                    public void onEdit(Date dateFrom, Date dateTo, int duration) {
                                    }
                                }).show(MainApplication.sLastActivity.getSupportFragmentManager(), "RescheduleDialog");

                            } else {
                                if (cancel_text_for_customer != null && !cancel_text_for_customer.trim().equalsIgnoreCase("")) {
                                    MsgWrapper.showSnackBar(view, cancel_text_for_customer);
                                } else {
                                    MsgWrapper.showSnackBar(view, getString(R.string.sorry_it_too_late_to_cancel_or_reschedule_this_booking));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        CustomerUtils.enableClick(tv_reschedule);
                    } else {
                        tv_reschedule.setEnabled(true);
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            });

            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tv_cancel.setEnabled(false);
                    if (MainApplication.isConnected) {
                        try {
                            boolean allow_to_cancel = true;
                            if (allow_minimum_time_required_before_cancelation) {
                                long millisecond = (long) (Utils.ParseDouble(min_time_required_for_cancelation) * 60 * 60 * 1000); // hours to milliseconds
                                long timeNow = Calendar.getInstance().getTimeInMillis();

                                // Unlike reschedule, the cancel window is measured from the
                                // earliest visit of the whole booking (the first in the
                                // start-sorted list), not from the visit on screen.
                                long timeLeft = bookingMultipleDaysList.get(0).getDateStart().getTime() - timeNow;
                                allow_to_cancel = timeLeft > millisecond;
                            }

                            if (allow_to_cancel) {
                                // The dialog receives the booking id, customer id and token as
                                // arguments. This activity implements
                                // CancelCustomerBookingDialog.CancelCallBack, whose refreshCancel
                                // marks the booking cancelled locally.
                                final CancelCustomerBookingDialog cancelCustomerBookingDialog = new CancelCustomerBookingDialog();
                                Bundle bundle = new Bundle();
                                bundle.putInt("booking_id", booking.getId());
                                bundle.putInt("customer_id", booking.getCustomer().getId());
                                bundle.putString("access_token", accessToken);
                                cancelCustomerBookingDialog.setArguments(bundle);
                                cancelCustomerBookingDialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), getResources().getString(R.string.cancel));
                            } else {
                                if (cancel_text_for_customer != null && !cancel_text_for_customer.trim().equalsIgnoreCase("")) {
                                    MsgWrapper.showSnackBar(view, cancel_text_for_customer);
                                } else {
                                    MsgWrapper.showSnackBar(view, getString(R.string.sorry_it_too_late_to_cancel_or_reschedule_this_booking));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        CustomerUtils.enableClick(tv_cancel);
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                        tv_cancel.setEnabled(true);
                    }
                }
            });

            // Needs a device camera. The chosen images come back to onActivityResult under
            // REQUEST_CAMERA and are added to the instruction list without a server reload.
            rl_upload_photos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rl_upload_photos.setEnabled(false);
                    if (MainApplication.isConnected) {
                        try {
                            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                                Intent intent = new Intent(TodayBookingDetailsActivity.this, CustomerAddImageBookingDetails.class);
                                intent.putExtra("booking_id", booking.getId());
                                intent.putExtra("isFirst", true);
                                intent.putExtra("accessToken", accessToken);
                                intent.putExtra("customer_id", booking.getCustomer().getId());
                                intent.putExtra("booking", (Parcelable) booking);
                                intent.putExtra("isComplaint", false);
                                startActivityForResult(intent, REQUEST_CAMERA);
                            } else {
                                MsgWrapper.MsgDeviceNotSupportCamera();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        CustomerUtils.enableClick(rl_upload_photos);
                    } else {
                        rl_upload_photos.setEnabled(true);
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            });
        } catch (Exception e) {
            // If wiring any listener above throws, every action in that block is re-enabled so
            // none is left stuck disabled.
            rl_upload_photos.setEnabled(true);
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            rl_upload_photos.setEnabled(true);
            ll_chat.setEnabled(true);
            tv_message_us.setEnabled(true);
            tv_reschedule.setEnabled(true);
            tv_cancel.setEnabled(true);
        }

        try {
            // Opens ViewInvoiceDialog with true for the receipt form, and only when the booking
            // has invoices.
            tv_view_receipt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tv_view_receipt.setEnabled(false);
                    if (MainApplication.isConnected) {
                        if (booking.getInvoices() != null) {
                            try {
                                ViewInvoiceDialog viewInvoiceDialog = ViewInvoiceDialog.newInstance(booking, true);
                                viewInvoiceDialog.show(getSupportFragmentManager(), "view receipt");
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                            CustomerUtils.enableClick(tv_view_receipt);
                        }
                    } else {
                        tv_view_receipt.setEnabled(true);
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            });
        } catch (Exception e) {
            tv_view_receipt.setEnabled(true);
            e.printStackTrace();
            tv_view_receipt.setEnabled(true);
        }
        try {
            // When the booking has invoices, the invoice dialog opens at once. Without them, the
            // label is swapped for a spinner and checkAddPayment with type 2 asks the server for
            // an updated booking before showing the dialog.
            tv_invoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tv_invoice.setEnabled(false);
                    if (MainApplication.isConnected) {
                        if (booking.getInvoices() != null) {
                            try {
                                ViewInvoiceDialog viewInvoiceDialog = ViewInvoiceDialog.newInstance(booking, false);
                                viewInvoiceDialog.show(getSupportFragmentManager(), "view receipt");
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                            CustomerUtils.enableClick(tv_invoice);
                        } else {
                            pb_invoice.setVisibility(View.VISIBLE);
                            tv_invoice.setVisibility(View.GONE);
                            checkAddPayment(booking.getId(), 2);
                        }
                    } else {
                        tv_invoice.setEnabled(true);
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            });
        } catch (Exception e) {
            tv_invoice.setEnabled(true);
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        try {
            // With an invoice, checkPayment asks the server whether paying is possible and then
            // opens the gateway. Without one, checkAddPayment with type 1 first fetches an updated
            // booking and then calls checkPayment. The spinner replaces the label until one of
            // those threads posts back.
            tv_pay_now.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tv_pay_now.setEnabled(false);
                    if (MainApplication.isConnected) {

                        pb_pay_now.setVisibility(View.VISIBLE);
                        tv_pay_now.setVisibility(View.GONE);
                        if (booking.getInvoices() != null) {
                            checkPayment(booking.getId());
                        } else {
                            checkAddPayment(booking.getId(), 1);
                        }
                        tv_pay_now.setEnabled(true);
                    } else {
                        tv_pay_now.setEnabled(true);
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            tv_pay_now.setEnabled(true);
        }


        // Add a tip reuses the gateway flow with add_tip true. That flag only decides whether the
        // tip spinner is shown while saved payment methods load.
        rl_add_a_tip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (MainApplication.isConnected) {
                        openPaymentByGatewayId(true);
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        try {
            // The complaint screen reports back under request code 1000, and its isEmpty extra
            // chooses between the success dialog and the cannot-add snackbar.
            tv_complaint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tv_complaint.setEnabled(false);
                    if (MainApplication.isConnected) {
                        Intent intent = new Intent(TodayBookingDetailsActivity.this, CustomerAddComplaint.class);
                        intent.putExtra("booking", (Parcelable) booking);
                        intent.putExtra("access_token", accessToken);
                        intent.putExtra("visit_id", visit_id);
                        TodayBookingDetailsActivity.this.startActivityForResult(intent, 1000);
                        TodayBookingDetailsActivity.this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        CustomerUtils.enableClick(tv_complaint);
                    } else {
                        tv_complaint.setEnabled(true);
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            });
        } catch (Exception e) {
            tv_complaint.setEnabled(true);
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        try {
            // The callback keeps the toolbar in step with the sheet. It hides the toolbar when the
            // sheet collapses to reveal the map, and shows it when the sheet rises to the anchor
            // point or is dragged up from collapsed; lastStatus records where each move started.
            mBottomSheetBehavior = BottomSheetBehaviorGoogleMapsLike.from(bottomSheet);
            mBottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehaviorGoogleMapsLike.BottomSheetCallback() {
                @Override
                public void onSlide(View bottomSheet, float slideOffset) {
                }

                @Override
                public void onStateChanged(View bottomSheet, int oldState, int newState) {

                    switch (newState) {

                        case 4: // expanded
                            Log.d("bottomsheet-", "STATE_EXPANDED");
                            // A map tap has already toggled the toolbar, so here the flag is only
                            // consumed.
                            if (isExpand) {
                                isExpand = false;
                            } else if (!mBottomSheetBehavior.ismHeightScroll() && lastStatus == 5) {
                                showToolBar();
                            }
                            // When the behaviour reports ismHeightScroll, the app bar is collapsed
                            // with animation as the sheet expands.
                            if (mBottomSheetBehavior.ismHeightScroll()) {
                                booking_detailes_app_bar.setExpanded(false, true);
                            }
                            lastStatus = 4;
                            break;
                        case 5: // collapsed
                            Log.d("bottomsheet-", "STATE_COLLAPSED oldState " + oldState);
                            if (isExpand) {
                                isExpand = false;
                            } else if (!mBottomSheetBehavior.ismHeightScroll() && lastStatus == 4) {
                                hideToolBar();
                            } else if (lastStatus == 3) {
                                hideToolBar();
                            }
                            lastStatus = 5;
                            break;
                        case 1: // dragging
                            Log.d("bottomsheet-", "STATE_DRAGGING oldState " + oldState);
                            // A drag that starts from collapsed shows the toolbar early, unless
                            // collapsed is already the recorded state or a map tap is in progress.
                            // lastStatus then holds the state the drag began from, so the settling
                            // state can compare against it.
                            if (!isExpand && oldState == 5 && lastStatus != 5) {
                                showToolBar();
                            }
                            lastStatus = oldState;
                            break;
                        case 3: // anchor point
                            Log.d("bottomsheet-", "STATE_ANCHOR_POINT");
                            if (isExpand) {
                                isExpand = false;
                            } else {
                                // From collapsed, the anchor point needs the toolbar shown again.
                                // Coming down from expanded in the ismHeightScroll case re-expands
                                // the app bar that the expanded branch collapsed.
                                if (lastStatus == 5) {
                                    showToolBar();
                                } else if (lastStatus == 4) {
                                    if (mBottomSheetBehavior.ismHeightScroll()) {
                                        Log.d("bottomsheet-", "mBottomSheetBehavior child");
                                        booking_detailes_app_bar.setExpanded(true, true);
                                    }
                                }
                            }

                            lastStatus = 3;

                            break;

                    }
                }
            });
            // The sheet starts at the anchor point, which matches the initial lastStatus of 3.
            mBottomSheetBehavior.setState(3); // anchor point
        } catch (Exception e) {
            e.printStackTrace();
        }
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // The intent's number and status are shown until setData replaces them with the fetched
        // booking's values.
        tv_bok_num.setText(booking_num);
        tv_bok_status.setText(booking_status);
    }
    //----------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen in MainApplication.sLastActivity. Worker threads post UI work
        // through it, and several handlers take strings and fragment managers from it, so it must
        // point here while this screen is in front.
        MainApplication.sLastActivity = this;
        try {
            // Re-enables every action, because a tap that opened another screen leaves its view
            // disabled until enableClick or this resume runs.
            mMapView.onResume();
            tv_invoice.setEnabled(true);
            tv_reschedule.setEnabled(true);
            tv_view_receipt.setEnabled(true);
            tv_cancel.setEnabled(true);
            tv_complaint.setEnabled(true);
            tv_message_us.setEnabled(true);
            tv_pay_now.setEnabled(true);
            rl_upload_photos.setEnabled(true);
            tv_contact.setEnabled(true);
            ll_contractor_rating.setEnabled(true);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        // 350 dp converted to pixels, for example 1050 px at density 3.0. setDoneJobDone and
        // setNoActionDate lower the anchor to 250 dp when setData picks those states.
        int unscaledPeekHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 350, MainApplication.getContext().getResources().getDisplayMetrics());

        mBottomSheetBehavior.setAnchorPoint(unscaledPeekHeight, false);
        // Repaints from an already loaded booking, for example when returning from a chat or
        // payment screen. On first launch booking is still null here, and the load callback paints
        // instead.
        if (booking != null && booking.getCustomer() != null) {
            setData();
        }

    }

    /**
     * Repaints every section from the booking field. The order matters: setServices builds
     * contractor_name before setDate's progress methods and setRate read it, and setDateFirstView
     * and setDate choose the visit before later sections use it.
     */
    private void setData() {
        setServices();
        setDateFirstView();
        setDate();
        setForms();
        setAddress();
        setPrice();
        setPrimaryContacts(booking);
        setInstruction();
        setPaymentMethods();

        // The map is initialised and shown only when CustomerUtils.checkPlayServices passes;
        // otherwise the map view is hidden.
        if (CustomerUtils.checkPlayServices()) {
            iniMap();
            mMapView.setVisibility(View.VISIBLE);
        } else {
            mMapView.setVisibility(View.GONE);
        }
        // A booking with pending changes shows the awaiting-approval banner with the pending
        // approval text.
        if (booking.getIs_change()) {
            customer_ll_awaiting_approval.setVisibility(View.VISIBLE);
            customer_txt_error_msg.setText(MainApplication.sLastActivity.getString(R.string.pending_approval));
        } else {
            customer_ll_awaiting_approval.setVisibility(View.GONE);
        }
        tv_bok_num.setText(booking.getBooking_num());
        // CustomerUtils.capitalizeEachWord formats the status text for the header.
        tv_bok_status.setText(CustomerUtils.capitalizeEachWord(booking.getStatus()));

        try {
            //set min width for buttons
            tv_contact.setMinWidth(CustomerUtils.getWidthHalfScreen(this, 3));
            // Both buttons get the same minimum width from CustomerUtils.getWidthHalfScreen(this,
            // 3) so they line up.
            tv_complaint.setMinWidth(CustomerUtils.getWidthHalfScreen(this, 3));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs after layout, when rl_bottom_sheet_peek has a measured height. The collapsed
        // peek is that height plus 48 dp (16 + 32); for example, 200 px + 48 px + 96 px = 344 px
        // at density 3.0.
        rl_bottom_sheet_peek.post(new Runnable() {
            @Override
            public void run() {
                int margin16 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, MainApplication.getContext().getResources().getDisplayMetrics());
                int margin32 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, MainApplication.getContext().getResources().getDisplayMetrics());
                mBottomSheetBehavior.setPeekHeight(rl_bottom_sheet_peek.getMeasuredHeight() + margin16 + margin32);
            }
        });

        // The recurring bookings link appears only for a booking with a non-zero parent_id when
        // logged in by booking. It opens CustomerBookingsActivity filtered on that parent id.
        if (booking.getParent_id() != null && booking.getParent_id() != 0 && loginAsBooking) {
            tv_view_recurring_bookings.setVisibility(View.VISIBLE);
        } else {
            tv_view_recurring_bookings.setVisibility(View.GONE);
        }
        tv_view_recurring_bookings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TodayBookingDetailsActivity.this, CustomerBookingsActivity.class);
                intent.putExtra("status", "view_recurring_bookings");
                intent.putExtra("parent_id", booking.getParent_id());
                startActivity(intent);
            }
        });
    }

    /**
     * Shows the tracking row once the visit has job status 2 to 5 or is visited. This method never
     * hides the row; the reload and error paths do that.
     */
    private void setTracking() {
        // tracking
        try {
            int job_status_id = visitDate.getScheduled_visit_job_status();
            if (job_status_id == 2 || job_status_id == 3 || job_status_id == 4 || job_status_id == 5) {
                llTracking.setVisibility(View.VISIBLE);
            }
            if (visitDate.isVisited()) {
                llTracking.setVisibility(View.VISIBLE);
            }
            llTracking.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TodayBookingDetailsActivity.this, VisitRouteTimelineDetailsActivity.class);
                    intent.putExtra("booking_id", booking_id);
                    intent.putExtra("booking_num", booking_num);
                    intent.putExtra("booking_address", booking.getBooking_address());
                    intent.putExtra("contractor_id", visitDate.getContractor_id());
                    intent.putExtra("is_today", true);
                    intent.putExtra("contractor_avatar", contractor_avatar);
                    int job_status = visitDate.getScheduled_visit_job_status();
                    // Live refresh on the timeline is requested only for statuses 2 to 4 (on the
                    // way, arrived, started). A finished or untouched visit opens with
                    // refresh_data false.
                    if (job_status == 2 || job_status == 3 || job_status == 4) {
                        intent.putExtra("refresh_data", true);
                    } else {
                        intent.putExtra("refresh_data", false);
                    }
                    // A base visit is passed as the string "0", and any other visit as its numeric
                    // id. The timeline also receives the booking coordinates and the contractor
                    // avatar.
                    if (visitDate.is_base()) {
                        intent.putExtra("visit_id", "0");
                    } else {
                        intent.putExtra("visit_id", visitDate.getId());
                    }
                    intent.putExtra("booking_lat", booking.getLat());
                    intent.putExtra("booking_lon", booking.getLon());
                    startActivity(intent);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //region onDestroy
    @Override
    protected void onDestroy() {
        // Stops the job clock so its TimerTask no longer posts to views of a destroyed screen,
        // then releases the map view.
        super.onDestroy();
        try {
            stopTimerTemp();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mMapView.onDestroy();
        } catch (Exception e) {
            Log.e("Map Exception", "Exception on Map onDestroy()");
        }
    }

    @Override
    protected void onStop() {
        // Cancels the job clock when the screen leaves view. onPause has usually cancelled it
        // already, and a second call does nothing.
        super.onStop();
        try {
            stopTimerTemp();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        // Pausing the map and cancelling the clock go together. The clock only restarts when
        // setStartJobDate runs again, which onResume triggers through setData once a booking is
        // loaded.
        super.onPause();
        try {
            mMapView.onPause();
        } catch (Exception e) {
            Log.e("Map Exception", "Exception on Map onPause()");
        }
        try {
            stopTimerTemp();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion

    @Override
    public void onLowMemory() {
        // Passes the system low-memory signal on to the map view, as MapView requires.
        super.onLowMemory();
        try {
            mMapView.onLowMemory();
        } catch (Exception e) {
            Log.e("Map Exception", "Exception on Map onLowMemory()");
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // getMapAsync from iniMap calls this each time setData runs. clear removes the previous
        // marker before fromBookings adds the current one.
        try {
            googleMap.clear();
            googleMap.getUiSettings().setCompassEnabled(true);
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
            googleMap.getUiSettings().setMapToolbarEnabled(true);
            googleMap.getUiSettings().setZoomGesturesEnabled(true);
            // A tap toggles the sheet between collapsed (5) and the anchor point (3) and changes
            // the toolbar directly. It sets isExpand first so the resulting state callback leaves
            // the toolbar alone.
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    isExpand = true;
                    if (mBottomSheetBehavior.getState() == 5) {
                        mBottomSheetBehavior.setState(3);
                        showToolBar();
                    } else {
                        mBottomSheetBehavior.setState(5);
                        hideToolBar();
                    }
                }
            });
            fromBookings(googleMap);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    //region iniMap()
    private void iniMap() {
        // The map view is resumed and MapsInitializer called before getMapAsync, so marker icons
        // from BitmapDescriptorFactory work in onMapReady.
        try {
            mMapView.onResume();
            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        mMapView.getMapAsync(this);
    }
    //endregion

    //region setServices()
    private void setServices() {
        // Fills the services list and, when contractor names are allowed, the visit title and
        // avatar strip from the booking's services.
        try {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            rv_services.setLayoutManager(linearLayoutManager);
            rv_services.setNestedScrollingEnabled(false);
            //-------------------------------------------------------
            ArrayList<String> contractors_images_temp = new ArrayList<>();
            ArrayList<String> contractors_name_temp = new ArrayList<>();
            // The avatar strip is horizontal with a fixed size, so adapter changes do not
            // re-measure it.
            rv_contractor_avatar.setHasFixedSize(true);
            LinearLayoutManager contractorsAvatarLinearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            rv_contractor_avatar.setLayoutManager(contractorsAvatarLinearLayoutManager);
            //-------------------------------------------------------

            if (booking.getBookingService() != null) {
                // The adapter receives a copy of the service list, the booking and visit_id.
                ArrayList<BookingService> lstService = new ArrayList<>(booking.getBookingService());
                ServicesBookingDetailsAdapter servicesBookingDetailsAdapter = new ServicesBookingDetailsAdapter(lstService, this, booking, true, visit_id);
                rv_services.setAdapter(servicesBookingDetailsAdapter);
                //---------------------
                if (show_contractor_name) {
                    tv_visit_title.setVisibility(View.VISIBLE);
                    rv_contractor_avatar.setVisibility(View.VISIBLE);

                    // collect each contractor once, with the avatar
                    for (int i = 0; i < lstService.size(); i++) {
                        BookingService bookingService = lstService.get(i);
                        // A contractor is keyed on first name when it is non-blank, and on display
                        // name otherwise. Each name is added once, together with the avatar of the
                        // first service that carried it, so names and avatars stay in the same
                        // order.
                        if (bookingService.getFirst_name() != null && !bookingService.getFirst_name().trim().equalsIgnoreCase("")) {
                            if (!contractors_name_temp.contains(bookingService.getFirst_name())) {
                                contractors_name_temp.add(bookingService.getFirst_name());
                                //-------------------------------
                                contractors_images_temp.add(bookingService.getContractor_avatar());
                            }
                        } else {
                            if (!contractors_name_temp.contains(bookingService.getDisplay_name())) {
                                contractors_name_temp.add(bookingService.getDisplay_name());
                                //-------------------------------
                                contractors_images_temp.add(bookingService.getContractor_avatar());
                            }
                        }
                    }
                    contractor_name = new StringBuilder();
                    // Joins the names with commas and a localised "and" before the last one. For
                    // example, ["Ann","Bob","Cy"] gives "Ann, Bob and Cy", ["Ann"] gives "Ann",
                    // and an empty list gives "".
                    for (int i = 0; i < contractors_name_temp.size(); i++) {
                        contractor_name.append(contractors_name_temp.get(i));
                        if (i < contractors_name_temp.size() - 2) {
                            contractor_name.append(", ");
                        } else if (i == contractors_name_temp.size() - 2) {
                            contractor_name.append(" ");
                            contractor_name.append(getString(R.string.and));
                            contractor_name.append(" ");
                        }
                    }
                    contractor_count = contractors_name_temp.size();
                    // The title reads as the booking_with string followed by the joined names.
                    String string_visit_title_1 = MainApplication.sLastActivity.getString(R.string.booking_with);
                    string_visit_title_1 = string_visit_title_1 + " " + contractor_name;
                    tv_visit_title.setText(string_visit_title_1);
                    DiscussionImagesListAdapter discussionImagesListAdapter = new DiscussionImagesListAdapter(contractors_images_temp, this, true);
                    rv_contractor_avatar.setAdapter(discussionImagesListAdapter);
                } else {
                    tv_visit_title.setVisibility(View.INVISIBLE);
                    rv_contractor_avatar.setVisibility(View.GONE);
                }

            }
            // Focus moves to the sheet after the lists are filled, so they do not take focus
            // first.
            bottomSheet.requestFocus();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    //endregion

    //region hideDateAndTimeViews()
    private void hideDateAndTimeViews() {
        // For a booking still to be scheduled, the reschedule button becomes a Schedule booking
        // action, and the time, cancel and progress views are hidden. Otherwise it only restores
        // the Reschedule label. Both date methods call it last, so it overrides what they set.
        if (booking.getStatus() != null && booking.getStatus().equalsIgnoreCase(getString(R.string.untranslatable_statustabs_to_schedule))) {
            rl_booking_datails.setVisibility(View.VISIBLE);
            tv_reschedule.setVisibility(View.VISIBLE);
            tv_reschedule.setText(getString(R.string.schedule_booking));
            rl_booking_start_end.setVisibility(View.GONE);
            tv_visit_time.setVisibility(View.GONE);
            tv_cancel.setVisibility(View.GONE);
            ll_today_process.setVisibility(View.GONE);
            ll_job_progress.setVisibility(View.GONE);
        } else {
            tv_reschedule.setText(getString(R.string.reschedule));
        }
    }
    //endregion

    //region setDateFirstView()
    private void setDateFirstView() {
        // Paints today's time range before setDate runs, using visitDate if already chosen or else
        // the visit matching visit_id. It also looks up that visit's contractor avatar for the
        // tracking screen.
        try {

            //------------------------------------------------------------------------------------------
            bookingMultipleDaysList = new ArrayList<>();
            if (booking.getBookingMultipleDays() != null) {
                bookingMultipleDaysList.addAll(booking.getBookingMultipleDays());
            }
            // Sorting by start puts the earliest visit first, which the cancel checks rely on.
            Collections.sort(bookingMultipleDaysList, new Comparator<BookingMultipleDays>() {
                @Override
                public int compare(BookingMultipleDays o1, BookingMultipleDays o2) {
                    return o1.getDateStart().compareTo(o2.getDateStart());
                }
            });
            //------------------------------------------------------------------------------------------

            BookingMultipleDays bookingMultipleDays = visitDate;
            //------------------------------------------------------------------------------------------
            if (bookingMultipleDays == null) {
                for (BookingMultipleDays bookingMultipleDays1 : bookingMultipleDaysList) {
                    if (visit_id == bookingMultipleDays1.getId()) {
                        service_id = bookingMultipleDays1.getService_id();
                        // The visit's service id and clone number identify the booking service
                        // whose contractor avatar is used.
                        int clone = bookingMultipleDays1.getClone();
                        contractor_avatar = getContractorAvatar(service_id, clone);
                        bookingMultipleDays = bookingMultipleDays1;
                        break;
                    }
                }
            }
            if (bookingMultipleDays != null) {
                // The date always reads Today, because this screen is for visits on the current
                // day. setDate leaves for NotTodayBookingDetailsActivity after a reschedule if
                // that stops being true.
                tv_booking_start_date.setText(CustomerUtils.capitalizeFirstWord(MainApplication.sLastActivity.getString(R.string.today)));
                String time = "" + sdfTimeFormat.format(bookingMultipleDays.getDateStart()) + " - " + sdfTimeFormat.format(bookingMultipleDays.getDateEnd());
                tv_booking_start_time.setText(time);
                rl_booking_start_end.setVisibility(View.VISIBLE);
                tv_visit_time.setVisibility(View.VISIBLE);
                String time1 = "" + sdfTimeFormat.format(bookingMultipleDays.getDateStart()) + " - " + sdfTimeFormat.format(bookingMultipleDays.getDateEnd());
                tv_visit_time.setText(time1);
            } else {
                rl_booking_start_end.setVisibility(View.GONE);
                tv_visit_time.setVisibility(View.GONE);
                rl_booking_datails.setVisibility(View.VISIBLE);
            }
            // Runs last so a to-schedule booking hides the times just set.
            hideDateAndTimeViews();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    //endregion

    private String getContractorAvatar(int serviceId, int clone) {
        // Returns the avatar of the booking service whose service id and clone both match. It
        // returns "" when no service matches or the booking has none.
        if (booking.getBookingService() != null) {
            ArrayList<BookingService> lstService = new ArrayList<>(booking.getBookingService());
            for (int y = 0; y < lstService.size(); y++) {
                BookingService bookingService = lstService.get(y);
                if (serviceId == bookingService.getServiceID() && clone == bookingService.getClone()) {
                    Log.i("sssss", "getContractorAvatar: ");
                    return bookingService.getContractor_avatar();
                }
            }
        }
        return "";
    }


    //region setDate()
    private void setDate() {
        // Rebuilds the sorted visit list, selects visitDate by visit_id, sets the progress section
        // from the visit's state, and then sets up tracking.
        try {
            //------------------------------------------------------------------------------------------
            bookingMultipleDaysList = new ArrayList<>();
            if (booking.getBookingMultipleDays() != null) {
                bookingMultipleDaysList.addAll(booking.getBookingMultipleDays());
            }
            Collections.sort(bookingMultipleDaysList, new Comparator<BookingMultipleDays>() {
                @Override
                public int compare(BookingMultipleDays o1, BookingMultipleDays o2) {
                    return o1.getDateStart().compareTo(o2.getDateStart());
                }
            });
            //------------------------------------------------------------------------------------------

            for (BookingMultipleDays bookingMultipleDays : bookingMultipleDaysList) {
                // A match overwrites visitDate. If no id matches, the earlier visitDate, possibly
                // null, is kept.
                if (visit_id == bookingMultipleDays.getId()) {
                    visitDate = bookingMultipleDays;
                    service_id = visitDate.getService_id();
                    break;
                }
            }
            //--------------------------------------------------

            if (visitDate != null) {
                Log.i("tv_booking_start_date", "" + sdfTimeFormat.format(visitDate.getDateStart()) + " - " + sdfTimeFormat.format(visitDate.getDateEnd())
                        + " getDateStart " + visitDate.getDateStart().toString()
                        + " getDateEnd " + visitDate.getDateEnd().toString());
                tv_booking_start_date.setText(CustomerUtils.capitalizeFirstWord(MainApplication.sLastActivity.getString(R.string.today)));
                String time = "" + sdfTimeFormat.format(visitDate.getDateStart()) + " - " + sdfTimeFormat.format(visitDate.getDateEnd());
                tv_booking_start_time.setText(time);
                rl_booking_start_end.setVisibility(View.VISIBLE);
                tv_visit_time.setVisibility(View.VISIBLE);
                String time1 = "" + sdfTimeFormat.format(visitDate.getDateStart()) + " - " + sdfTimeFormat.format(visitDate.getDateEnd());
                tv_visit_time.setText(time1);
                // tracking
                if (visitDate.getIs_visited() == 1) {
                    setDoneJobDone();
                } else {
                    // Each status repaints the four step circles and the buttons. Only the
                    // start-job state keeps a timer running, and the other states stop it.
                    switch (visitDate.getScheduled_visit_job_status()) {
                        // get job status id
                        case 2: //on the way
                            setOnTheWayDate();
                            break;
                        case 3:// arrived
                            setArriveNowDate();
                            break;
                        case 4:// start job
                            setStartJobDate();
                            break;
                        case 5:
                            setDoneJobDone();
                            break;
                        default:
                            setNoActionDate();
                            break;
                    }
                }
                // After a reschedule reload, the visit day is compared with today using
                // CustomerUtils.sdfDateToSend. If they differ, the same booking and visit open in
                // NotTodayBookingDetailsActivity with CLEAR_TOP and this screen finishes.
                if (isFromReschdule && !(CustomerUtils.sdfDateToSend.format(visitDate.getDateStart()).equalsIgnoreCase(CustomerUtils.sdfDateToSend.format(new Date())))) {
                    Intent intent = new Intent(this, NotTodayBookingDetailsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("booking_id", booking.getId());
                    intent.putExtra("booking_status", booking.getStatus());
                    intent.putExtra("booking_num", booking.getBooking_num());
                    intent.putExtra("visit_id", visit_id);
                    startActivity(intent);
                    finish();
                }
                setTracking();
            } else {
                // Without a selected visit the time rows are hidden and the details block is
                // shown.
                rl_booking_start_end.setVisibility(View.GONE);
                tv_visit_time.setVisibility(View.GONE);
                rl_booking_datails.setVisibility(View.VISIBLE);
            }
            hideDateAndTimeViews();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    //endregion

    //region setDoneJobDone()
    private void setDoneJobDone() {
        // All four steps are filled. The actual job start and finish times and the elapsed
        // duration are shown, along with invoice, complaint and contact; reschedule, cancel and
        // messaging are hidden. setRate then chooses between the rating view and the pay-now view.
        try {
            stopTimerTemp();
            tv_on_the_way.setBackgroundResource(R.drawable.circle);
            tv_on_the_way_title.setEnabled(true);
            tv_arrived.setBackgroundResource(R.drawable.circle);
            tv_arrived_title.setEnabled(true);
            tv_job_start.setBackgroundResource(R.drawable.circle);
            tv_job_start_title.setEnabled(true);
            tv_job_finished.setBackgroundResource(R.drawable.circle);
            tv_job_finished_title.setEnabled(true);
            tv_visit_start.setVisibility(View.VISIBLE);
            rl_invoice.setVisibility(View.VISIBLE);
            tv_complaint.setVisibility(View.VISIBLE);
            tv_contact.setVisibility(View.VISIBLE);
            rl_booking_datails.setVisibility(View.VISIBLE);
            tv_reschedule.setVisibility(View.GONE);
            tv_cancel.setVisibility(View.GONE);
            tv_message_us.setVisibility(View.GONE);
            tv_question.setVisibility(View.GONE);

            tv_visit_title.setText(MainApplication.sLastActivity.getString(R.string.all_done));
            if (visitDate.getJob_start_time() != null) {
                String time1 = "" + sdfTimeFormat.format(visitDate.getJob_start_time()) + " - " + sdfTimeFormat.format(visitDate.getJob_finish_time());
                tv_visit_start.setText(time1);
                // The duration in whole seconds is formatted as HH:MM:SS. For example, 09:00:00 to
                // 10:35:20 gives 5720 s, shown as 01:35:20; the % 24 wraps hours at 24.
                long timeInSecs = (visitDate.getJob_finish_time().getTime() / 1000) - (visitDate.getJob_start_time().getTime() / 1000);
                String job_time = "" + String.format(Locale.US, "%02d", ((timeInSecs / 3600) % 24)) + ":" + String.format(Locale.US, "%02d", ((timeInSecs / 60) % 60)) + ":" + String.format(Locale.US, "%02d", (timeInSecs % 60));
                tv_visit_time.setText(job_time);
            }
            setRate();
            int unscaledPeekHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, MainApplication.getContext().getResources().getDisplayMetrics());
            // Lowers the sheet anchor to 250 dp and passes true, where onResume passed false.
            mBottomSheetBehavior.setAnchorPoint(unscaledPeekHeight, true);

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    //endregion

    //region setStartJobDate()
    private void setStartJobDate() {
        // Three steps are filled. The job clock counts seconds since the job status time and
        // updates tv_visit_time every second while this state lasts.
        try {
            tv_on_the_way.setBackgroundResource(R.drawable.circle);
            tv_on_the_way_title.setEnabled(true);
            tv_arrived.setBackgroundResource(R.drawable.circle);
            tv_arrived_title.setEnabled(true);
            tv_job_start.setBackgroundResource(R.drawable.circle);
            tv_job_start_title.setEnabled(true);
            tv_job_finished.setBackgroundResource(R.drawable.bg_circle_border_black);
            tv_job_finished_title.setEnabled(false);
            tv_visit_start.setVisibility(View.VISIBLE);
            String string_time = "";
            string_time = sdfTimeFormat.format(visitDate.getJob_status_time());
            tv_visit_start.setText(string_time);
            tv_visit_title.setText(MainApplication.sLastActivity.getString(R.string.job_started));
            rl_invoice.setVisibility(View.GONE);
            tv_complaint.setVisibility(View.VISIBLE);
            tv_contact.setVisibility(View.VISIBLE);
            long startTime = (visitDate.getJob_status_time().getTime() / 1000);
            long timeNow = (Calendar.getInstance().getTimeInMillis() / 1000);

            // A one-element array lets the TimerTask increase the count, which a local long used
            // inside the inner class could not do.
            final long[] timeInSecs = new long[]{timeNow - startTime};

            // Cancels any running clock first, so timer and task are null and a new Timer and task
            // are created below.
            stopTimerTemp();

            if (timer == null) {
                timer = new Timer();

                if (task == null) {
                    task = new TimerTask() {
                        public void run() {
                            timeInSecs[0] += 1;
                            // Timer runs on its own thread, so each tick posts the text change to
                            // the main looper.
                            new Handler(MainApplication.getContext().getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    String job_time = "" + String.format(Locale.US, "%02d", ((timeInSecs[0] / 3600) % 24)) + ":" + String.format(Locale.US, "%02d", ((timeInSecs[0] / 60) % 60)) + ":" + String.format(Locale.US, "%02d", (timeInSecs[0] % 60));
                                    tv_visit_time.setText(job_time);

                                }
                            });
                        }
                    };
                }
                // Fires at once and then every 1000 ms. For example, a job status time of 10:00:00
                // and a current time of 10:05:30 start the count at 330, and the first tick shows
                // 00:05:31.
                timer.scheduleAtFixedRate(task, 0, 1000);
            }
            rl_booking_datails.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    //endregion

    //region setArriveNowDate()
    private void setArriveNowDate() {
        // Two steps are filled. The title says the contractors have arrived, for example "<names>
        // have arrived" when contractor_count is above 1 and "<name> has arrived" otherwise, using
        // the localised has/have and arrived strings. This also replaces contractor_name with a
        // copy capitalised by CustomerUtils.capitalizeFirstWord.
        try {
            stopTimerTemp();
            tv_on_the_way.setBackgroundResource(R.drawable.circle);
            tv_on_the_way_title.setEnabled(true);
            tv_arrived.setBackgroundResource(R.drawable.circle);
            tv_arrived_title.setEnabled(true);
            tv_job_start.setBackgroundResource(R.drawable.bg_circle_border_black);
            tv_job_start_title.setEnabled(false);
            tv_job_finished.setBackgroundResource(R.drawable.bg_circle_border_black);
            tv_job_finished_title.setEnabled(false);
            tv_visit_start.setVisibility(View.GONE);
            tv_visit_time.setVisibility(View.GONE);
            if (show_contractor_name) {
                tv_visit_title.setVisibility(View.VISIBLE);
                contractor_name = new StringBuilder(CustomerUtils.capitalizeFirstWord(contractor_name.toString()));
                String visit_title = contractor_name.toString();

                if (contractor_count > 1) {
                    visit_title = visit_title + " " + MainApplication.sLastActivity.getString(R.string.have);
                } else {
                    visit_title = visit_title + " " + MainApplication.sLastActivity.getString(R.string.has);
                }

                visit_title = visit_title + " " + MainApplication.sLastActivity.getString(R.string.arrived).toLowerCase();
                tv_visit_title.setText(visit_title);
            } else {
                tv_visit_title.setVisibility(View.INVISIBLE);
            }
            rl_invoice.setVisibility(View.GONE);
            tv_complaint.setVisibility(View.GONE);
            tv_contact.setVisibility(View.VISIBLE);
            rl_booking_datails.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    //endregion

    //region setOnTheWayDate()
    private void setOnTheWayDate() {
        // Only the first step is filled and ETA is shown. The title uses is/are and the on_the_way
        // string in the same way as setArriveNowDate, and contact stays available while invoice
        // and complaint are hidden.
        try {
            stopTimerTemp();
            tv_on_the_way.setBackgroundResource(R.drawable.circle);
            tv_on_the_way_title.setEnabled(true);
            tv_arrived.setBackgroundResource(R.drawable.bg_circle_border_black);
            tv_arrived_title.setEnabled(false);
            tv_job_start.setBackgroundResource(R.drawable.bg_circle_border_black);
            tv_job_start_title.setEnabled(false);
            tv_job_finished.setBackgroundResource(R.drawable.bg_circle_border_black);
            tv_job_finished_title.setEnabled(false);
            tv_visit_start.setVisibility(View.VISIBLE);
            tv_visit_start.setText(R.string.eta);
            tv_visit_time.setVisibility(View.GONE);
            if (show_contractor_name) {
                tv_visit_title.setVisibility(View.VISIBLE);
                contractor_name = new StringBuilder(CustomerUtils.capitalizeFirstWord(contractor_name.toString()));
                String visit_title = contractor_name.toString();
                if (contractor_count > 1) {
                    visit_title = visit_title + " " + MainApplication.sLastActivity.getString(R.string.are);
                } else {
                    visit_title = visit_title + " " + MainApplication.sLastActivity.getString(R.string.is);
                }

                visit_title = visit_title + " " + MainApplication.sLastActivity.getString(R.string.on_the_way).toLowerCase();
                tv_visit_title.setText(visit_title);
            } else {
                tv_visit_title.setVisibility(View.INVISIBLE);
            }
            rl_invoice.setVisibility(View.GONE);
            tv_complaint.setVisibility(View.GONE);
            tv_contact.setVisibility(View.VISIBLE);
            rl_booking_datails.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    //endregion

    //region setNoActionDate()
    private void setNoActionDate() {
        // No step has started, so all circles are outlined and contact and complaint are hidden.
        // Reschedule shows only while this visit's start is still in the future, and cancel only
        // while the booking's earliest visit is.
        try {
            stopTimerTemp();
            tv_on_the_way.setBackgroundResource(R.drawable.bg_circle_border_black);
            tv_on_the_way_title.setEnabled(false);
            tv_arrived.setBackgroundResource(R.drawable.bg_circle_border_black);
            tv_arrived_title.setEnabled(false);
            tv_job_start.setBackgroundResource(R.drawable.bg_circle_border_black);
            tv_job_start_title.setEnabled(false);
            tv_job_finished.setBackgroundResource(R.drawable.bg_circle_border_black);
            tv_job_finished_title.setEnabled(false);
            tv_visit_start.setVisibility(View.GONE);
            rl_invoice.setVisibility(View.GONE);
            tv_complaint.setVisibility(View.GONE);
            tv_contact.setVisibility(View.GONE);
            rl_booking_datails.setVisibility(View.VISIBLE);
            long timeNow = Calendar.getInstance().getTimeInMillis();
            if (visitDate.getDateStart().getTime() > timeNow) {
                tv_reschedule.setVisibility(View.VISIBLE);
            } else {
                tv_reschedule.setVisibility(View.GONE);
            }
            if (!bookingMultipleDaysList.isEmpty()) {
                if (bookingMultipleDaysList.get(0).getDateStart().getTime() > timeNow) {
                    tv_cancel.setVisibility(View.VISIBLE);
                } else {
                    tv_cancel.setVisibility(View.GONE);
                }
            }
            int unscaledPeekHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, MainApplication.getContext().getResources().getDisplayMetrics());

            mBottomSheetBehavior.setAnchorPoint(unscaledPeekHeight, true);

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    //endregion

    //region setRate()

    private void setRate() {
        // Chooses between the rating area and the pay-now area depending on whether the booking is
        // fully paid. Pending unapproved payments count towards full payment.
        try {
            booking_rate = booking.getBooking_rate();
            // booking rating
            String rate_text = "";
            rb_contractor_rating.setRating(booking_rate);
            double paidAmount = getTotalOfUnapprovedPayments();
            // Both sides are rounded to two decimals before comparing. For example, paid 80 plus
            // pending 20 gives 100, which is at least a quote of 100, so the rating view replaces
            // pay now.
            if (CustomerUtils.roundTwoDecimals(booking.getPaid_amount() + paidAmount) >= CustomerUtils.roundTwoDecimals(booking.getQoute())) {
                if (show_contractor_name) {
                    contractor_name = new StringBuilder(CustomerUtils.capitalizeFirstWord(contractor_name.toString()));
                    // A booking rating of 0 means not yet rated, so the text asks for a rating.
                    // Any other value shows You rated and, when tips are allowed, the Add a tip
                    // row.
                    if (booking.getBooking_rate() == 0) {
                        rate_text = getString(R.string.rate_booking) + " " + getString(R.string.with) + " " + contractor_name;
                    } else {
                        rate_text = getString(R.string.you_rated) + " " + contractor_name;
                        if (allow_customers_tip) {
                            rl_add_a_tip.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (booking.getBooking_rate() == 0) {
                        rate_text = getString(R.string.rate_booking);
                    } else {
                        rate_text = getString(R.string.you_rated);
                        if (allow_customers_tip) {
                            rl_add_a_tip.setVisibility(View.VISIBLE);
                        }
                    }
                }
                tv_rate.setText(rate_text);
                // The rating dialog receives the booking, token, service_id and status_id, and
                // reports back under ContractorRatingListDialog.CONTRACTOR_RATING_ACTIVITY.
                ll_contractor_rating.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ll_contractor_rating.setEnabled(false);
                        if (MainApplication.isConnected) {
                            try {
                                ContractorRatingListDialog.newInstance(booking, accessToken, service_id, status_id).show(getSupportFragmentManager(), "RATING");
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                            CustomerUtils.enableClick(ll_contractor_rating);
                        } else {
                            ll_contractor_rating.setEnabled(true);
                            MsgWrapper.MsgNoInternetConnection();
                        }
                    }
                });
                ll_contractor_rating.setVisibility(View.VISIBLE);
                rb_contractor_rating.setVisibility(View.VISIBLE);
                tv_view_receipt.setVisibility(View.VISIBLE);
                tv_pay_now.setVisibility(View.GONE);
                tv_visit_start.setVisibility(View.GONE);
                tv_visit_time.setVisibility(View.GONE);
                tv_rate.setVisibility(View.VISIBLE);
                tv_payment_received.setVisibility(View.VISIBLE);
                ll_today_process.setVisibility(View.GONE);
                ll_job_progress.setVisibility(View.GONE);
            } else {
                // Not fully paid: the progress steps and pay now are shown, and receipt and rating
                // are hidden.
                tv_view_receipt.setVisibility(View.GONE);
                tv_pay_now.setVisibility(View.VISIBLE);
                tv_rate.setVisibility(View.GONE);
                tv_payment_received.setVisibility(View.GONE);
                ll_today_process.setVisibility(View.VISIBLE);
                ll_job_progress.setVisibility(View.VISIBLE);
                rb_contractor_rating.setVisibility(View.GONE);
                ll_contractor_rating.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Sums the amount plus tip of invoice payments that are neither approved nor deleted. For
     * example, a pending 50 with a 5 tip and an approved 30 give 55. Returns 0 when there is no
     * invoice, no payment list, or an exception.
     */
    private double getTotalOfUnapprovedPayments() {
        double sum = 0;
        try {
            if (booking.getInvoices() != null && booking.getInvoices().getPayments() != null) {
                for (Payments payment : booking.getInvoices().getPayments()) {
                    if (!payment.getIs_approved() && !payment.getIs_deleted()) {
                        sum += payment.getAmount() + payment.getTip_amount();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return sum;
    }

    //endregion

    //region setForms()
    private void setForms() {
        // Groups the answers by form id in order of first appearance, inserting a "Form<n>" string
        // before each group, where n is the group's position. FormsAnswerAdapter gets this mixed
        // list; for example, answers for forms 7, 9, 7 give ["Form0", a1, a3, "Form1", a2].
        try {
            ArrayList<UpdateBookingAnswer> updateBookingAnswerLst = new ArrayList<>(booking.getUpdateBookingAnswers());
            ArrayList<Object> ObjectLst = new ArrayList<>();

            if (!updateBookingAnswerLst.isEmpty()) {
                rl_forms.setVisibility(View.VISIBLE);

                List<Integer> formIdLst = new ArrayList<>();
                for (int i = 0; i < updateBookingAnswerLst.size(); i++) {
                    // add all forms ids
                    if (!formIdLst.contains((updateBookingAnswerLst.get(i)).getForm_id())) {
                        formIdLst.add((updateBookingAnswerLst.get(i)).getForm_id());
                    }
                }
                if (!formIdLst.isEmpty()) {
                    for (int i = 0; i < formIdLst.size(); i++) {
                        ObjectLst.add("Form" + i);
                        ArrayList<UpdateBookingAnswer> formList = new ArrayList<>();
                        for (int j = 0; j < updateBookingAnswerLst.size(); j++) {
                            // answers belonging to this form
                            if ((updateBookingAnswerLst.get(j)).getForm_id() == formIdLst.get(i)) {
                                formList.add(updateBookingAnswerLst.get(j));
                            }
                        }
                        ObjectLst.addAll(formList);
                    }
                }
                LinearLayoutManager layoutManager2 = new LinearLayoutManager(this);
                rv_forms.setLayoutManager(layoutManager2);
                FormsAnswerAdapter formsAnswerAdapter = new FormsAnswerAdapter(this, ObjectLst);
                rv_forms.setAdapter(formsAnswerAdapter);
            } else {
                rl_forms.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    //endregion

    //region setAddress()
    private void setAddress() {
        // Each address becomes "unit/number street" followed by a newline and "suburb state
        // postcode", and the "unit/" prefix is dropped when there is no unit. A blank line
        // separates consecutive addresses, and the text passes through
        // CustomerUtils.decodeRequestObjects before display.
        try {
            ArrayList<BookingAddress> bookingAddresses = new ArrayList<>(booking.getAddresses());
            if (!bookingAddresses.isEmpty()) {
                StringBuilder address = new StringBuilder();
                for (int i = 0; i < bookingAddresses.size(); i++) {
                    if (bookingAddresses.get(i).getUnit_lot_number() != null && !(bookingAddresses.get(i).getUnit_lot_number()).equalsIgnoreCase("")) {
                        address.append(bookingAddresses.get(i).getUnit_lot_number()).append("/").append(bookingAddresses.get(i).getStreet_number());
                        address.append(" ").append(bookingAddresses.get(i).getStreet_address()).append("\n");
                        address.append(bookingAddresses.get(i).getSuburb());
                        address.append(" ").append(bookingAddresses.get(i).getState()).append(" ");
                        address.append(bookingAddresses.get(i).getPostcode());
                    } else {
                        address.append(bookingAddresses.get(i).getStreet_number()).append(" ").append(bookingAddresses.get(i).getStreet_address()).append("\n");
                        address.append(bookingAddresses.get(i).getSuburb());
                        address.append(" ").append(bookingAddresses.get(i).getState()).append(" ");
                        address.append(bookingAddresses.get(i).getPostcode());
                    }
                    // (size − i) equals 1 only for the last address, so the separator goes after
                    // every address except the last.
                    if ((bookingAddresses.size() - i) != 1) {
                        address.append("\n").append("\n");
                    }
                }
                tv_address_selected.setText(CustomerUtils.decodeRequestObjects(address.toString()));
            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    //endregion

    //region setPrimaryContacts()
    private void setPrimaryContacts(Booking booking) {
        // Replaces the booking field with the argument. The customer's own name, email and mobile
        // are listed first, followed by any extra contacts, and then setProperties starts the
        // property load.
        try {
            this.booking = booking;
            CustomerContact customerContact = new CustomerContact();
            customerContact.setFirst_name(booking.getCustomer().getFirst_name1());
            customerContact.setLast_name(booking.getCustomer().getLast_name1());
            customerContact.setEmail1(booking.getCustomer().getEmail1());
            customerContact.setMobile1(booking.getCustomer().getMobile1());

            ArrayList<CustomerContact> customerContacts = new ArrayList<>();
            customerContacts.add(customerContact);
            if (booking.getCustomer().getCustomerContacts() != null) {
                customerContacts.addAll(booking.getCustomer().getCustomerContacts());
            }
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            rv_contacts.setLayoutManager(linearLayoutManager);
            rv_contacts.setNestedScrollingEnabled(false);
            ContactsBookingDetailsAdapter contactsBookingDetailsAdapter = new ContactsBookingDetailsAdapter(customerContacts, this);
            rv_contacts.setAdapter(contactsBookingDetailsAdapter);
            setProperties(booking);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    //endregion

    //region setProperties()
    private void setProperties(Booking booking) {
        // Online, the customer's property definitions load on a worker thread and the values this
        // booking selected are marked. Offline, the section is hidden. The list is built off the
        // UI thread and the adapter is set on it.
        if (MainApplication.isConnected) {
            rl_properties.setVisibility(View.VISIBLE);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final ArrayList<BookingSelectedProperties> properties_list = new ArrayList<>();
                        GetCustomerProperties response = RequestWrapper.getCustomerProperties("customer", accessToken, booking.getCustomer().getId(), booking_id);
                        if (response != null && response.isSuccess() && response.getCustomerProperities() != null && !response.getCustomerProperities().isEmpty()) {
                            List<String> currentCustomerValuesId = new ArrayList<>();
                            if (booking.getSelectedProperties() != null && !booking.getSelectedProperties().isEmpty()) {
                                ArrayList<BookingSelectedProperties> list = new ArrayList<>(booking.getSelectedProperties());
                                for (int i = 0; i < list.size(); i++) {
                                    String value_ids = list.get(i).getValue_ids();
                                    if (value_ids != null && !value_ids.equalsIgnoreCase("")) {
                                        // Collects every selected value id from the booking's
                                        // comma-separated value_ids; for example, "4,9" and "12"
                                        // give ["4","9","12"]. Ids are compared as strings.
                                        currentCustomerValuesId.addAll(new ArrayList<>(Arrays.asList(value_ids.trim().split(","))));
                                    }
                                }
                            }
                            // Every property definition gets a row, whether or not a value is
                            // selected; value and value_ids are filled only with the matches.
                            for (int j = 0; j < response.getCustomerProperities().size(); j++) {
                                StringBuilder value_ids = new StringBuilder();
                                BookingSelectedProperties bookingSelectedProperties = new BookingSelectedProperties();
                                bookingSelectedProperties.setName(response.getCustomerProperities().get(j).getProperty_name());
                                if (response.getCustomerProperities().get(j).getValues() != null && !response.getCustomerProperities().get(j).getValues().isEmpty()) {
                                    StringBuilder values = new StringBuilder();
                                    for (int k = 0; k < response.getCustomerProperities().get(j).getValues().size(); k++) {
                                        if (currentCustomerValuesId.contains((String.valueOf(response.getCustomerProperities().get(j).getValues().get(k).getCustomer_property_id())).trim())) {
                                            // A separator is added once value_ids already holds an
                                            // id. For example, matches Red (4) and Blue (9) give
                                            // the value "Red, Blue" and value_ids "4,9".
                                            if (value_ids.length() > 0) {
                                                values.append(", ");
                                                value_ids.append(",");
                                            }
                                            values.append(response.getCustomerProperities().get(j).getValues().get(k).getCustomer_property_name());
                                            value_ids.append(response.getCustomerProperities().get(j).getValues().get(k).getCustomer_property_id());
                                            bookingSelectedProperties.setValue(values.toString());
                                            bookingSelectedProperties.setValue_ids(value_ids.toString());
                                        }
                                    }
                                }
                                properties_list.add(bookingSelectedProperties);
                            }

                        }
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    if (!properties_list.isEmpty()) {
                                        rl_properties.setVisibility(View.VISIBLE);
                                        rv_properties.setLayoutManager(new LinearLayoutManager(MainApplication.sLastActivity));
                                        // When an edit from the adapter returns an updated
                                        // booking, it is stored on this activity and the
                                        // properties reload from it.
                                        CustomerBookingPropertiesAdapter customerBookingPropertiesAdapter = new CustomerBookingPropertiesAdapter(TodayBookingDetailsActivity.this, properties_list, booking.getCustomer().getId(), booking_id, false, new OnSaveCustomerProperties() {
                                            @Override
                                            public void onSuccessFromBooking(Booking booking) {
                                                TodayBookingDetailsActivity.this.booking = booking;
                                                setProperties(booking);
                                            }

                                            @Override
                                            public void onSuccess() {

                                            }

                                            @Override
                                            public void onEditFromBookingDetails(int customer_id, String customer_name, int customer_property_id, int customer_property_position) {

                                            }
                                        });
                                        rv_properties.setAdapter(customerBookingPropertiesAdapter);
                                    } else {
                                        rl_properties.setVisibility(View.GONE);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
            thread.start();
        } else {
            rl_properties.setVisibility(View.GONE);
        }
    }
//endregion

    //region setPrice()
    private void setPrice() {
        // Builds the price section for a non-free booking: sub-total with minimum price, tax
        // lines, fees, discount, pending payments and refunds, tips, estimate total and paid
        // amount. A free booking hides the totals instead.
        try {
            if (!booking.getIs_free()) {
                rl_sub_total.setVisibility(View.VISIBLE);
                rl_total.setVisibility(View.VISIBLE);
                // In both branches the promo views are hidden. With a referral code, the field is
                // also filled and locked.
                if (booking.getReferral_code() != null && !booking.getReferral_code().equalsIgnoreCase("")) {
                    til_promo_code.setVisibility(View.GONE);
                    tv_promo.setVisibility(View.GONE);
                    tv_promo_label.setVisibility(View.GONE);
                    ed_promo_code.setEnabled(false);
                    ed_promo_code.setText(booking.getReferral_code());
                } else {
                    til_promo_code.setVisibility(View.GONE);
                    tv_promo.setVisibility(View.GONE);
                    tv_promo_label.setVisibility(View.GONE);
                }
                String codeDiscount = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format(booking.getReferral_code_discount());
                tv_promo.setText(codeDiscount);

                double subTotal = booking.getSub_total();
                // When the minimum price is considered and the sub-total is at or below it, the
                // minimum is shown as the sub-total. For example, a sub-total of 40 with a minimum
                // of 60 shows 60 and the minimum row, while a minimum of 0 keeps the row hidden.
                if (booking.getSub_total() <= booking.getMinPrice() && booking.getConsiderMinPrice()) {
                    subTotal = booking.getMinPrice();
                    String MinPrice = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format(booking.getMinPrice());
                    tv_MinPrice.setText(MinPrice);

                    if (booking.getMinPrice() > 0) {
                        ll_minPrice.setVisibility(View.VISIBLE);
                    } else {
                        ll_minPrice.setVisibility(View.GONE);
                    }
                } else {
                    ll_minPrice.setVisibility(View.GONE);
                }
                double qoute = booking.getQoute();
                String formatSubTotal = CustomerUtils.fromHtml(currency_symbol) + Utils.precision.format(subTotal);

                double paidAmount = getTotalOfUnapprovedPayments();
                double unApprove_refund = getTotalOfUnapprovedRefunds();
                List<BookingDifferentTaxRate> bookingDifferentTaxRateLst;
                if (booking.getDifferent_tax_rate() != null) {
                    bookingDifferentTaxRateLst = new ArrayList<>(booking.getDifferent_tax_rate());
                    if (!bookingDifferentTaxRateLst.isEmpty()) {
                        ll_gst.setVisibility(View.VISIBLE);
                        StringBuilder gst_label = new StringBuilder();
                        StringBuilder gst_value = new StringBuilder();
                        String total_gst = "";
                        if (include_tax) {
                            total_gst = getString(R.string.include_tax);
                        } else {
                            total_gst = getString(R.string.total_tax_with);
                        }
                        // Adds one label line and one value line per tax rate, joined by newlines
                        // so the two columns line up. The rate from getName goes in parentheses
                        // with a % sign.
                        for (int i = 0; i < bookingDifferentTaxRateLst.size(); i++) {
                            gst_label.append(total_gst);
                            gst_label.append("(").append(CustomerUtils.precision.format(bookingDifferentTaxRateLst.get(i).getName())).append("%").append(")");
                            gst_value.append(CustomerUtils.fromHtml(currency_symbol));
                            gst_value.append(CustomerUtils.precision.format(bookingDifferentTaxRateLst.get(i).getValue()));
                            if (i < bookingDifferentTaxRateLst.size() - 1) {
                                gst_label.append("\n");
                                gst_value.append("\n");
                            }
                        }
                        tv_gst_label.setText(gst_label);
                        tv_gst.setText(gst_value);
                    } else {
                        ll_gst.setVisibility(View.GONE);
                    }
                }
                double tip_amount = booking.getTotal_tip_amount();
                String unApprove_refund_format = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format(unApprove_refund);
                tv_unApprove_refund.setText(unApprove_refund_format);

                tv_sub_total.setText(formatSubTotal);

                String cancellation_fee = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format(booking.getCancellation_fee());
                tv_cancellation_fee.setText(cancellation_fee);

                String call_out_fee = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format(booking.getCall_out_fee());
                tv_call_out_fee.setText(call_out_fee);

                String discountIncluded = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format(booking.getDiscount_included());
                tv_discount.setText(discountIncluded);

                String unApprove = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format(paidAmount);
                tv_unApprove.setText(unApprove);

                // Refunds shown include tip refunds, and the row appears only when that sum is
                // non-zero.
                String refunds = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format(booking.getRefund() + booking.getTotal_tip_refund());
                tv_refund.setText(refunds);

                // The estimate total and the paid amount both add the booking's total tips. For
                // example, a quote of 100 with tips of 10 shows 110.
                String format_qoute = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format(qoute + tip_amount);
                tv_estimate_total.setText(format_qoute);

                String paid_amount = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format(booking.getPaid_amount() + tip_amount);
                tv_paid_amount.setText(paid_amount);

                String tip_amount_total = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format(tip_amount);

                // Each optional row below is shown only when its amount is non-zero, or for tips
                // when it is above zero.
                if (unApprove_refund == 0) {
                    ll_unApprove_refund.setVisibility(View.GONE);
                } else {
                    ll_unApprove_refund.setVisibility(View.VISIBLE);
                }

                if (booking.getCancellation_fee() == 0) {
                    ll_cancellation_fee.setVisibility(View.GONE);
                } else {
                    ll_cancellation_fee.setVisibility(View.VISIBLE);
                }

                if (booking.getCall_out_fee() == 0) {
                    ll_call_out_fee.setVisibility(View.GONE);
                } else {
                    ll_call_out_fee.setVisibility(View.VISIBLE);
                }

                if (booking.getDiscount_included() == 0) {
                    ll_discount.setVisibility(View.GONE);
                } else {
                    ll_discount.setVisibility(View.VISIBLE);
                }

                if (paidAmount == 0) {
                    ll_unApprove.setVisibility(View.GONE);
                } else {
                    ll_unApprove.setVisibility(View.VISIBLE);
                }

                if ((booking.getRefund() + booking.getTotal_tip_refund()) == 0) {
                    ll_refund.setVisibility(View.GONE);
                } else {
                    ll_refund.setVisibility(View.VISIBLE);
                }

                if (tip_amount > 0) {
                    tv_tip_Amount.setText(tip_amount_total);
                    ll_tip_Amount.setVisibility(View.VISIBLE);
                } else {
                    ll_tip_Amount.setVisibility(View.GONE);
                }
            } else {
                rl_sub_total.setVisibility(View.GONE);
                rl_total.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    //endregion

    //region showToolBar()
    private void showToolBar() {
        // Expands the app bar and slides it back to y 0, moving the tracking row down as the
        // animation starts. On API 21 and later it stops drawing under the status bar, pads the
        // bar by the status bar height and restores the dark primary status colour.
        try {
            booking_detailes_app_bar.setExpanded(true);
            booking_detailes_app_bar.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    moveDownLocationIcon();
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).translationY(0).setInterpolator(new DecelerateInterpolator()).start();

            if (Build.VERSION.SDK_INT >= 21) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                booking_detailes_app_bar.setPadding(0, getStatusBarHeight(), 0, 0);
                getWindow().setStatusBarColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimaryDark));
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    //endregion

    //region hideToolBar()
    private void hideToolBar() {
        // Collapses the app bar and slides it up by its bottom edge so it leaves the screen,
        // moving the tracking row up. On API 21 and later content lays out under a tinted status
        // bar.
        try {
            booking_detailes_app_bar.setExpanded(false);
            booking_detailes_app_bar.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    moveUpLocationIcon();
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).translationY(-booking_detailes_app_bar.getBottom()).setInterpolator(new AccelerateInterpolator()).start();
            if (Build.VERSION.SDK_INT >= 21) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                getWindow().setStatusBarColor(ContextCompat.getColor(MainApplication.getContext(), R.color.transparent_black_hex_11));
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    //endregion

    //region moveDownLocationIcon()
    private void moveDownLocationIcon() {
        // Returns the tracking row to its resting position as the toolbar comes back.
        llTracking.animate().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).translationY(0).setInterpolator(new DecelerateInterpolator()).start();
    }

    //endregion

    //region moveUpLocationIcon()
    private void moveUpLocationIcon() {
        // Moves the tracking row up by the app bar height so it stays near the top once the bar is
        // gone. Above API 21 the move is reduced by Utils.dp2pxInt(24), and it starts after 50 ms.
        float h;
        if (Build.VERSION.SDK_INT > 21) {
            h = booking_detailes_app_bar.getHeight() - Utils.dp2pxInt(24);
        } else {
            h = booking_detailes_app_bar.getHeight();
        }
        llTracking.animate().setStartDelay(50).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).translationY(-h).setInterpolator(new DecelerateInterpolator()).start();

    }
    //endregion

    //region fromBookings()

    private void fromBookings(GoogleMap mMap) {
        // Places one marker at the booking's coordinates, tinted colorPrimary, with scroll
        // gestures on and the my-location button off. The camera moves there at zoom 10 over 1 ms,
        // which is in effect a jump.
        try {
            mMap.getUiSettings().setScrollGesturesEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            LatLng latLng = new LatLng(booking.getLat(), booking.getLon());
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(CustomerUtils.getMarkerBitmapFromView(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary))));
            mMap.addMarker(markerOptions);

            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10), 1, null);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    //endregion

    //region refresh()

    public void refresh() {
        // Follows the same loading flow as onCreate but through getBookingDetails(). It also sets
        // isFromReschdule so setDate checks whether the visit still falls today.
        try {
            if (MainApplication.isConnected) {
                ll_map.setVisibility(View.GONE);
                llTracking.setVisibility(View.GONE);
                bottomSheet.setVisibility(View.INVISIBLE);
                pb_loading_booking.setVisibility(View.VISIBLE);
                ll_chat.setEnabled(false);
                ll_error.setVisibility(View.GONE);
                rlTopSectionWithError.setBackgroundColor(Color.TRANSPARENT);
                isFromReschdule = true;
                getBookingDetails();
            } else {
                ll_map.setVisibility(View.GONE);
                llTracking.setVisibility(View.GONE);
                bottomSheet.setVisibility(View.INVISIBLE);
                pb_loading_booking.setVisibility(View.GONE);
                ll_error.setVisibility(View.VISIBLE);
                rlTopSectionWithError.setBackgroundColor(Color.WHITE);
                ll_chat.setEnabled(false);
                showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_no_connection_gray_64dp, null), MainApplication.sLastActivity.getString(R.string.No_Connection), MainApplication.sLastActivity.getString(R.string.check_internet_connection_and_click_try_again));
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    //endregion

    //region refreshCancel()

    @Override
    public void refreshCancel() {
        // Marks the booking cancelled locally with the translated status string and repaints
        // prices, without reloading from the server.
        try {
            booking.setStatus(MainApplication.sLastActivity.getString(R.string.statustabs_cancelled));
            tv_bok_status.setText(MainApplication.sLastActivity.getString(R.string.statustabs_cancelled));
            setPrice();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    //endregion

    //region checkPayment()
    public void checkPayment(int booking_id) {
        // Asks the server whether this booking can be paid. Success opens the gateway flow and
        // restores the pay-now label; error shows the server's title and message; no response or
        // an exception only restores the buttons. UI work is posted through sLastActivity.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MsgProfileResponse msgProfileResponse = RequestWrapper.getCheckPayment(booking_id, booking.getCustomer().getId(), accessToken);
                    if (msgProfileResponse != null) {
                        switch (msgProfileResponse.getType()) {
                            case success:
                                openPaymentByGatewayId(false);
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                pb_pay_now.setVisibility(View.GONE);
                                                tv_pay_now.setVisibility(View.VISIBLE);
                                                CustomerUtils.enableClick(tv_invoice);
                                                CustomerUtils.enableClick(tv_pay_now);

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }

                                        }
                                    });
                                }
                                break;
                            case error:
                                try {
                                    MsgWrapper.MsgshowErrorDialog(msgProfileResponse.getTitle(), msgProfileResponse.getMsg(), MainApplication.sLastActivity.getString(R.string.dismiss));
                                    if (MainApplication.sLastActivity != null) {
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    pb_pay_now.setVisibility(View.GONE);
                                                    tv_pay_now.setVisibility(View.VISIBLE);
                                                    tv_pay_now.setEnabled(true);
                                                    tv_invoice.setEnabled(true);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    e.printStackTrace();
                                }
                                break;
                        }
                    } else {
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        pb_pay_now.setVisibility(View.GONE);
                                        tv_pay_now.setVisibility(View.VISIBLE);
                                        tv_pay_now.setEnabled(true);
                                        tv_invoice.setEnabled(true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    pb_pay_now.setVisibility(View.GONE);
                                    tv_pay_now.setVisibility(View.VISIBLE);
                                    tv_pay_now.setEnabled(true);
                                    tv_invoice.setEnabled(true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Routes by gateway_payment_id. 0 shows an error, 7 opens
     * CustomerPayInvoiceSquareWebViewActivity, 10 opens CustomerPayInvoicePayPalActivity, and 3,
     * 5, 6 or 8 load the customer's saved methods for ConfirmPayNowDialog. Any other id opens
     * CustomerPayInvoiceWebViewActivity, and the launched activities report under REQUEST_PAY_NOW.
     */
    private void openPaymentByGatewayId(boolean add_tip) {
        try {
            if (gateway_payment_id == 0) {
                MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), getString(R.string.company_did_not_have_eway_account));

            } else if (gateway_payment_id == 7) {
                Intent intent = new Intent(TodayBookingDetailsActivity.this, CustomerPayInvoiceSquareWebViewActivity.class);
                intent.putExtra("booking_id", booking.getId());
                startActivityForResult(intent, REQUEST_PAY_NOW);
                TodayBookingDetailsActivity.this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            } else if (gateway_payment_id == 10) {
                Intent intent = new Intent(TodayBookingDetailsActivity.this, CustomerPayInvoicePayPalActivity.class);
                intent.putExtra("booking_id", booking.getId());
                startActivityForResult(intent, REQUEST_PAY_NOW);
                TodayBookingDetailsActivity.this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            } else if (gateway_payment_id == 3 || gateway_payment_id == 5 || gateway_payment_id == 6 || gateway_payment_id == 8) {

                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The tip spinner replaces the tip label only while the saved methods
                        // load, and only when this call came from Add a tip and tips are allowed.
                        if (add_tip && allow_customers_tip) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        pb_add_a_tip.setVisibility(View.VISIBLE);
                                        tv_add_a_tip.setVisibility(View.GONE);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        // The request is made on this worker thread, and the dialog is then built
                        // on the UI thread by checkDefaultPaymentMethod.
                        final CustomerPaymentMethodsResponse customerPaymentMethodsResponse = RequestWrapper.getCustomerPaymentMethods(accessToken, booking.getCustomer().getId(), booking.getBusinessProfileId());
                        checkDefaultPaymentMethod(customerPaymentMethodsResponse);
                        if (add_tip && allow_customers_tip) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        pb_add_a_tip.setVisibility(View.GONE);
                                        tv_add_a_tip.setVisibility(View.VISIBLE);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                });
                t.start();

            } else {
                Intent intent = new Intent(TodayBookingDetailsActivity.this, CustomerPayInvoiceWebViewActivity.class);
                intent.putExtra("booking_id", booking.getId());
                startActivityForResult(intent, REQUEST_PAY_NOW);
                TodayBookingDetailsActivity.this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Preselects the saved method whose id equals the default id, is not deleted and has a payment
     * type equal to gateway_payment_id. Every non-deleted method is offered. For example, methods
     * A (id 4, type 3) and B (id 5, deleted) with default 4 and gateway 3 preselect A and offer
     * only A.
     */
    private void checkDefaultPaymentMethod(CustomerPaymentMethodsResponse customerPaymentMethodsResponse) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (customerPaymentMethodsResponse != null && customerPaymentMethodsResponse.getCustomer_payment_methods() != null && !customerPaymentMethodsResponse.getCustomer_payment_methods().isEmpty()) {
                            boolean isDefaultFound = false;
                            CustomerPaymentMethod customerPaymentMethod = null;
                            int default_payment_method_id = customerPaymentMethodsResponse.getDefault_payment_method_id();
                            ArrayList<CustomerPaymentMethod> validCustomerPaymentMethodLst = new ArrayList<>();
                            for (int i = 0; i < customerPaymentMethodsResponse.getCustomer_payment_methods().size(); i++) {
                                if (customerPaymentMethodsResponse.getCustomer_payment_methods().get(i).getId() == default_payment_method_id
                                        && !customerPaymentMethodsResponse.getCustomer_payment_methods().get(i).getIsDeleted()
                                        && customerPaymentMethodsResponse.getCustomer_payment_methods().get(i).getPayment_type_id() == gateway_payment_id) {
                                    customerPaymentMethod = customerPaymentMethodsResponse.getCustomer_payment_methods().get(i);
                                    isDefaultFound = true;
                                }
                                if (!customerPaymentMethodsResponse.getCustomer_payment_methods().get(i).getIsDeleted()) {
                                    validCustomerPaymentMethodLst.add(customerPaymentMethodsResponse.getCustomer_payment_methods().get(i));
                                }
                            }

                            if (isDefaultFound && customerPaymentMethod != null) {
                                try {
                                    ConfirmPayNowDialog confirmPayNowDialog = ConfirmPayNowDialog.getInstance(booking, customerPaymentMethod, TodayBookingDetailsActivity.this, validCustomerPaymentMethodLst, "");
                                    confirmPayNowDialog.show(getSupportFragmentManager(), "ConfirmPayNowDialog");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);

                                }
                            } else {
                                // With no matching default, the dialog opens with nothing
                                // preselected. With no methods at all, it gets an empty list.
                                OpenTheConfirmDialog(validCustomerPaymentMethodLst);
                            }

                        } else {
                            OpenTheConfirmDialog(new ArrayList<>());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                        pb_pay_now.setVisibility(View.GONE);
                        tv_pay_now.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * The dialog receives this activity, the booking and the methods, with no method preselected.
     */
    private void OpenTheConfirmDialog(ArrayList<CustomerPaymentMethod> validCustomerPaymentMethodLst) {
        try {
            ConfirmPayNowDialog confirmPayNowDialog = ConfirmPayNowDialog.getInstance(booking, null, TodayBookingDetailsActivity.this, validCustomerPaymentMethodLst, "");
            confirmPayNowDialog.show(getSupportFragmentManager(), "ConfirmPayNowDialog");
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    //endregion

    //region checkAddPayment()
    public void checkAddPayment(int booking_id, int type) {
        // Asks the server for the booking's payable state and, on success, takes the first
        // returned booking if there is one. Type 1 goes on to checkPayment, which later restores
        // the pay-now button; any other type opens the invoice dialog and restores the invoice
        // label. Failures restore the button that showed the spinner.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MsgProfileResponse msgProfileResponse = RequestWrapper.getCheckStatusToPayment(booking_id, booking.getCustomer().getId(), accessToken);
                    if (msgProfileResponse != null) {
                        switch (msgProfileResponse.getType()) {
                            case success:
                                if (msgProfileResponse.getResultAllBookingObject().getBookings() != null && !msgProfileResponse.getResultAllBookingObject().getBookings().isEmpty()) {
                                    booking = msgProfileResponse.getResultAllBookingObject().getBookings().get(0);
                                }
                                if (type == 1) {
                                    checkPayment(booking_id);
                                } else {
                                    try {
                                        ViewInvoiceDialog viewInvoiceDialog = ViewInvoiceDialog.newInstance(booking, false);
                                        viewInvoiceDialog.show(getSupportFragmentManager(), "invoice view");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                    CustomerUtils.enableClick(tv_invoice);
                                    CustomerUtils.enableClick(tv_pay_now);
                                    if (MainApplication.sLastActivity != null) {
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    pb_invoice.setVisibility(View.GONE);
                                                    tv_invoice.setVisibility(View.VISIBLE);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                }
                                            }
                                        });
                                    }
                                }
                                break;
                            case error:
                                try {
                                    MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.Error), msgProfileResponse.getMsg());
                                    if (MainApplication.sLastActivity != null) {
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if (type == 1) {
                                                        pb_pay_now.setVisibility(View.GONE);
                                                        tv_pay_now.setVisibility(View.VISIBLE);
                                                    } else {
                                                        pb_invoice.setVisibility(View.GONE);
                                                        tv_invoice.setVisibility(View.VISIBLE);
                                                    }
                                                    tv_invoice.setEnabled(true);
                                                    tv_pay_now.setEnabled(true);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    e.printStackTrace();
                                }
                                break;
                        }
                    } else {
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (type == 1) {
                                            tv_pay_now.setEnabled(true);
                                            tv_invoice.setEnabled(true);
                                        } else {
                                            pb_invoice.setVisibility(View.GONE);
                                            tv_invoice.setVisibility(View.VISIBLE);
                                        }
                                        pb_pay_now.setVisibility(View.GONE);
                                        tv_pay_now.setVisibility(View.VISIBLE);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    tv_pay_now.setEnabled(true);
                                    tv_invoice.setEnabled(true);
                                    if (type == 1) {
                                        pb_pay_now.setVisibility(View.GONE);
                                        tv_pay_now.setVisibility(View.VISIBLE);
                                    } else {
                                        pb_invoice.setVisibility(View.GONE);
                                        tv_invoice.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }
        });
        thread.start();
    }
    //endregion

    //region stopTimerTemp()
    private void stopTimerTemp() {
        // Cancels and clears both the task and the timer, and does nothing when no clock runs.
        // setStartJobDate relies on timer being null afterwards to start a new clock.
        try {
            if (task != null) {
                task.cancel();
                task = null;
            }
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    //endregion

    //region RefreshRating()

    @Override
    public void RefreshRating() {

    }

    /**
     * When there was an earlier rating, the new one is combined as (old + new) / contractor_count,
     * for example old 4, new 5 and count 2 give 4.5. With no earlier rating (0) the new value is
     * used as is. The result is stored on the booking and shown with You rated.
     */
    @Override
    public void RefreshRating(float rating, int contractor_count) {
        try {
            if (booking_rate != 0) {
                rating = (booking_rate + rating) / contractor_count;
            }
            booking.setBooking_rate(rating);
            rb_contractor_rating.setRating(rating);
            String format = MainApplication.sLastActivity.getString(R.string.you_rated) + " " + contractor_name;
            tv_rate.setText(format);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    //endregion

    @Override
    public void onBackPressed() {
        // With account login, returning after the image upload service (or when isAddNewTime is
        // set) opens MenuItemsActivity, and otherwise the screen just finishes. With
        // booking-number login, after the upload service it opens LoginWithBookingNumber with
        // from_login, and otherwise it finishes.
        try {
            if (CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(this)) {
                if (isAddNewTime) {
                    Intent intent = new Intent(this, MenuItemsActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    if (isFromUploadImageService) {
                        Intent intent = new Intent(this, MenuItemsActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        finish();
                    }
                }
            } else {
                try {
                    if (isFromUploadImageService) {
                        Intent intent = new Intent(this, LoginWithBookingNumber.class);
                        intent.putExtra("from_login", true);
                        startActivity(intent);
                        finish();
                    } else {
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("isDefaultFound", "resultCode " + resultCode + " " + requestCode);
        if (requestCode == REQUEST_CAMERA) {//photo
            if (resultCode == RESULT_OK) {
                //region AddImage
                if (data != null) {
                    ArrayList<ImageRequestObjectBookingDetails> imageRequestObjectBookingDetailsLst;
                    // Each returned image becomes a local Image with its type tag, service and
                    // comment, and its count is 1 when it has a comment. Setting isResume to false
                    // makes the next setInstruction, run by onResume through setData, skip one
                    // server reload so the local images stay on screen.
                    imageRequestObjectBookingDetailsLst = (ArrayList<ImageRequestObjectBookingDetails>) data.getSerializableExtra("images");
                    if (imageRequestObjectBookingDetailsLst != null) {
                        for (int i = 0; i < imageRequestObjectBookingDetailsLst.size(); i++) {
                            Image image = new Image();
                            image.setBooking(booking);
                            image.setTag(Integer.parseInt(imageRequestObjectBookingDetailsLst.get(i).getImageType()));
                            image.setIslocal(true);
                            image.setImagePath(imageRequestObjectBookingDetailsLst.get(i).getImageFile());

                            image.setImageComment(imageRequestObjectBookingDetailsLst.get(i).getComment() != null ? imageRequestObjectBookingDetailsLst.get(i).getComment() : "");
                            if (imageRequestObjectBookingDetailsLst.get(i).getService() != null && !imageRequestObjectBookingDetailsLst.get(i).getService().equalsIgnoreCase("")) {
                                image.setService(Integer.parseInt(imageRequestObjectBookingDetailsLst.get(i).getService()));
                            }
                            if (imageRequestObjectBookingDetailsLst.get(i).getComment() != null && !imageRequestObjectBookingDetailsLst.get(i).getComment().equalsIgnoreCase("")) {
                                image.setCount(1);
                            } else {
                                image.setCount(0);
                            }

                            image.setCreatedBy(booking.getCustomer().getFirst_name1());
                            image.setImageCreated(new Date());
                            instructionImages.add(image);
                        }
                        rl_instructions_image.setVisibility(View.VISIBLE);
                        instructionsImagesAdapter = new InstructionsImagesBookingDetailsAdapter(instructionImages, this, booking);
                        rl_instructions_image.setAdapter(instructionsImagesAdapter);
                        isResume = false;
                    }
                }
                //endregion
            }
        } else if (requestCode == 1000) {
            // Complaint result: an isEmpty of false shows the submitted dialog, and true shows the
            // cannot-add snackbar.
            if (resultCode == RESULT_OK) {
                boolean isEmpty = data.getBooleanExtra("isEmpty", false);
                if (!isEmpty) {
                    MsgWrapper.showAlertDialog(getString(R.string.complaint_submitted), getString(R.string.complaint_submitted_success_msg), getString(R.string.dismiss), this);
                } else {
                    MsgWrapper.showSnackBar(my_toolbar, getString(R.string.cant_add_complaint));
                }

            }
        } else if (requestCode == 101) {
            // Payment result: the returned booking is repainted through updatBooking, and a
            // transaction_response of success or failed shows the matching dialog.
            if (resultCode == RESULT_OK) {
                Booking booking = data.getParcelableExtra("booking");
                updatBooking(booking);
                String transaction_response = data.getStringExtra("transaction_response");
                if (transaction_response != null && !transaction_response.equalsIgnoreCase("")) {
                    MainApplication.sLastActivity = TodayBookingDetailsActivity.this;
                    if (transaction_response.equalsIgnoreCase("success")) {
                        MsgWrapper.showAlertDialog(getString(R.string.Success), getString(R.string.payment_processed_successfully), this);
                    } else if (transaction_response.equalsIgnoreCase("failed")) {
                        MsgWrapper.showAlertDialog(getString(R.string.failed), getString(R.string.payment_failed_due_to_an_unexpected_error), this);
                    }
                }
            }
        } else if (requestCode == 201) {
            // Add-payment-method result: it is forwarded to the ConfirmPayNowDialog fragment when
            // that dialog is showing.
            Fragment dialog = getSupportFragmentManager().findFragmentByTag("ConfirmPayNowDialog");

            if (dialog != null) {
                // Dialog is showing
                dialog.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == ContractorRatingListDialog.CONTRACTOR_RATING_ACTIVITY) {
            // Rating result: the rating and contractor count update the display, a thank-you
            // snackbar appears, and a tip is offered.
            if (resultCode == RESULT_OK) {
                RefreshRating(data.getFloatExtra("rating", 0), data.getIntExtra("contractor_number", 0));
                MsgWrapper.showSnackBar(my_toolbar, getString(R.string.thanks_for_rating));
                showAddTipDialog();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Offers a tip after rating when tips are allowed. Yes opens the payment flow with add_tip
     * false, so the tip spinner is not used. Button colours are set in onShow because the buttons
     * exist only once the dialog is shown.
     */
    private void showAddTipDialog() {
        try {
            if (allow_customers_tip) {
                String textMessage = getString(R.string.would_you_like_to_add_a_tip);
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.tips_and_gratuity))
                        .setMessage(textMessage)
                        .setPositiveButton(getString(R.string.yes).toUpperCase(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                openPaymentByGatewayId(false);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getString(R.string.no).toUpperCase(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        btnPositive.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
                        Button btnNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        btnNegative.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
                    }
                });
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.customer_today_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the refresh item is handled here, and other items go to the superclass. Refresh
        // uses getBookingDetails(true), which keeps visitDate and visit_id as they are.
        if (item.getItemId() != R.id.customer_today_menu_refresh) {
            return super.onOptionsItemSelected(item);
        }
        try {
            if (MainApplication.isConnected) {
                ll_map.setVisibility(View.GONE);
                llTracking.setVisibility(View.GONE);
                bottomSheet.setVisibility(View.INVISIBLE);
                pb_loading_booking.setVisibility(View.VISIBLE);
                ll_chat.setEnabled(false);
                ll_error.setVisibility(View.GONE);
                rlTopSectionWithError.setBackgroundColor(Color.TRANSPARENT);
                getBookingDetails(true);
            } else {
                ll_map.setVisibility(View.GONE);
                llTracking.setVisibility(View.GONE);
                bottomSheet.setVisibility(View.INVISIBLE);
                pb_loading_booking.setVisibility(View.GONE);
                ll_error.setVisibility(View.VISIBLE);
                rlTopSectionWithError.setBackgroundColor(Color.WHITE);
                ll_chat.setEnabled(false);
                showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_no_connection_gray_64dp, null), MainApplication.sLastActivity.getString(R.string.No_Connection), MainApplication.sLastActivity.getString(R.string.check_internet_connection_and_click_try_again));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public void getBookingImages(Booking booking) {
        Thread threadImages = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (MainApplication.isConnected) {
                        // Runs only while online. setImage then posts the result to the UI thread.
                        GetBookingImagesResponse getBookingImagesResponse = RequestWrapper.getCustomerBookingImages(booking.getId(), booking.getCustomer().getId(), accessToken);
                        setImage(getBookingImagesResponse);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
        threadImages.start();
    }

    /**
     * Keeps the server images whose thumbnail path differs from the number_zero string resource
     * and attaches each to the current booking. A result that is not authorised, or has no images,
     * hides the list.
     */
    public void setImage(final GetBookingImagesResponse getBookingImagesResponse) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (getBookingImagesResponse != null && getBookingImagesResponse.getAuthrezed()) {
                        List<Image> images_result = getBookingImagesResponse.getResult();
                        List<Image> images = new ArrayList<>();
                        if (images_result != null && !images_result.isEmpty()) {
                            for (int i = 0; i < images_result.size(); i++) {
                                Image image = images_result.get(i);
                                image.setBooking(booking);
                                if (!image.getThumbnailPath().equals(getResources().getString(R.string.number_zero))) {
                                    images.add(image);
                                }
                            }
                            setInstructionImages(images);
                        } else {
                            rl_instructions_image.setVisibility(View.GONE);
                        }
                    } else {
                        rl_instructions_image.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

            }
        });
    }

    //region setInstruction()
    private void setInstruction() {
        // A description that is blank or equal to "<p><br></p>" counts as empty and hides the
        // comment. A free_parking of 1 shows yes and any other value shows no.
        try {
            if (booking.getDescription() != null && !booking.getDescription().trim().equalsIgnoreCase("") && !booking.getDescription().trim().equalsIgnoreCase("<p><br></p>")) {
                tv_instructions_comment.setText(CustomerUtils.fromHtml(booking.getDescription()));
                tv_instructions_comment.setVisibility(View.VISIBLE);
            } else {
                tv_instructions_comment.setVisibility(View.GONE);
            }
            if (booking.getFree_parking() == 1) {
                tv_instructions_choices.setText(R.string.yes);
            } else {
                tv_instructions_choices.setText(R.string.no);
            }

            // Turning on auto-measure lets the horizontal list measure its children, so it wraps
            // to their height inside the sheet.
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false) {
                @Override
                public boolean isAutoMeasureEnabled() {
                    return true;
                }
            };
            rl_instructions_image.setLayoutManager(layoutManager);
            rl_instructions_image.setNestedScrollingEnabled(false);
            rl_instructions_image.setHasFixedSize(false);
            // Loads server images unless a photo result has just filled the list. In that case the
            // flag is reset so later repaints load normally again.
            if (isResume) {
                getBookingImages(booking);
            } else {
                isResume = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        }
    }
    //endregion

    //region setInstructionImages()
    private void setInstructionImages(List<Image> images) {
        // Replaces the displayed images with the server list, unless a local upload is pending
        // display, in which case it only resets the flag.
        try {
            if (isResume) {
                instructionImages.clear();
                if (images != null && !images.isEmpty()) {
                    instructionImages.addAll(images);
                    rl_instructions_image.setVisibility(View.VISIBLE);
                } else {
                    rl_instructions_image.setVisibility(View.GONE);
                }
                instructionsImagesAdapter = new InstructionsImagesBookingDetailsAdapter(images, this, booking);
                rl_instructions_image.setAdapter(instructionsImagesAdapter);
            } else {
                isResume = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    //endregion

    //region getBookingDetails()
    public void getBookingDetails(boolean isDeep) {
        // Fetches the booking by booking_id and customerId on a worker thread and takes the first
        // result. setData and status_id then run on the UI thread. An empty response or an
        // exception hides the content and shows the server-error view.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CustomerGetBookingDetailsResponse customerGetBookingDetailsResponse = RequestWrapper.getCustomerBookingDetails(booking_id + "", accessToken, String.valueOf(customerId));
                    if (customerGetBookingDetailsResponse != null && customerGetBookingDetailsResponse.getResult() != null && customerGetBookingDetailsResponse.getResult().getResult() != null && customerGetBookingDetailsResponse.getResult().getResult().size() > 0) {
                        booking = customerGetBookingDetailsResponse.getResult().getResult().get(0);
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ll_map.setVisibility(View.VISIBLE);
                                        bottomSheet.setVisibility(View.VISIBLE);
                                        pb_loading_booking.setVisibility(View.GONE);
                                        ll_chat.setEnabled(true);
                                        ll_error.setVisibility(View.GONE);
                                        setData();
                                        // status_id is set after setData, so it is ready for the
                                        // rating dialog's click handler.
                                        status_id = CustomerUtils.getStatusID(booking.getStatus(), customerGetBookingDetailsResponse.getResult().getBookingStatus());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            });
                        }
                    } else {
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ll_map.setVisibility(View.GONE);
                                        llTracking.setVisibility(View.GONE);
                                        bottomSheet.setVisibility(View.GONE);
                                        pb_loading_booking.setVisibility(View.GONE);
                                        ll_error.setVisibility(View.VISIBLE);
                                        rlTopSectionWithError.setBackgroundColor(Color.WHITE);
                                        ll_chat.setEnabled(false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            });
                        }
                        // showErrorView posts its own work to the UI thread, so calling it from
                        // this worker thread is allowed.
                        showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null), MainApplication.sLastActivity.getString(R.string.Server_error), MainApplication.sLastActivity.getString(R.string.try_again_later));
                    }
                } catch (final Exception e) {
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ll_map.setVisibility(View.GONE);
                                    llTracking.setVisibility(View.GONE);
                                    bottomSheet.setVisibility(View.GONE);
                                    pb_loading_booking.setVisibility(View.GONE);
                                    ll_error.setVisibility(View.VISIBLE);
                                    rlTopSectionWithError.setBackgroundColor(Color.WHITE);
                                    ll_chat.setEnabled(false);
                                    showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null), MainApplication.sLastActivity.getString(R.string.Server_error), MainApplication.sLastActivity.getString(R.string.try_again_later));
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e1);
                                }
                            }
                        });
                    }
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }
    //endregion

    //region refreshDeleteService()
    public void refreshDeleteService(final CustomerGetBookingDetailsResponse deleteServiceResponse) {
        // Handles the response of a service deletion. Success replaces booking with the returned
        // one, keeps the old visit id in visit_id and clears visitDate so setDate reselects that
        // visit, and then repaints. Error shows the server message.
        if (deleteServiceResponse != null) {
            switch (deleteServiceResponse.getType()) {
                case success:
                    booking = deleteServiceResponse.getResult().getResult().get(0);
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (visitDate != null) {
                                        visit_id = visitDate.getId();
                                        visitDate = null;
                                    }
                                    MsgWrapper.showSnackBar(my_toolbar, deleteServiceResponse.getMsg());
                                    setData();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        });
                    }
                    break;
                case error:
                    MsgWrapper.showSnackBar(my_toolbar, deleteServiceResponse.getMsg());
                    break;
            }
        }
    }
    //endregion

    //region getBookingDetails()
    public synchronized void getBookingDetails() {
        // Performs the same fetch as the boolean overload and is used by refresh and Try again.
        // Before repainting it clears visitDate, keeping its id in visit_id so setDate picks the
        // same visit from the fresh data, or -2 for a base visit. It does not update status_id.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final CustomerGetBookingDetailsResponse customerGetBookingDetailsResponse = RequestWrapper.getCustomerBookingDetails(booking_id + "", accessToken, String.valueOf(customerId));
                    if (customerGetBookingDetailsResponse != null && customerGetBookingDetailsResponse.getResult() != null && customerGetBookingDetailsResponse.getResult().getResult() != null && customerGetBookingDetailsResponse.getResult().getResult().size() > 0) {
                        booking = customerGetBookingDetailsResponse.getResult().getResult().get(0);

                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ll_map.setVisibility(View.VISIBLE);
                                        bottomSheet.setVisibility(View.VISIBLE);
                                        pb_loading_booking.setVisibility(View.GONE);
                                        ll_chat.setEnabled(true);
                                        ll_error.setVisibility(View.GONE);
                                        if (visitDate != null) {
                                            if (visitDate.is_base()) {
                                                visit_id = -2;
                                            } else {
                                                visit_id = visitDate.getId();
                                            }
                                            visitDate = null;
                                        }
                                        setData();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            });
                        }
                    } else {
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ll_map.setVisibility(View.GONE);
                                        llTracking.setVisibility(View.GONE);
                                        bottomSheet.setVisibility(View.GONE);
                                        pb_loading_booking.setVisibility(View.GONE);
                                        ll_error.setVisibility(View.VISIBLE);
                                        rlTopSectionWithError.setBackgroundColor(Color.WHITE);
                                        ll_chat.setEnabled(false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            });
                        }
                        showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null), MainApplication.sLastActivity.getString(R.string.Server_error), MainApplication.sLastActivity.getString(R.string.try_again_later));
                    }
                } catch (final Exception e) {
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ll_map.setVisibility(View.GONE);
                                    llTracking.setVisibility(View.GONE);
                                    bottomSheet.setVisibility(View.GONE);
                                    pb_loading_booking.setVisibility(View.GONE);
                                    ll_error.setVisibility(View.VISIBLE);
                                    rlTopSectionWithError.setBackgroundColor(Color.WHITE);
                                    ll_chat.setEnabled(false);
                                    showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null), MainApplication.sLastActivity.getString(R.string.Server_error), MainApplication.sLastActivity.getString(R.string.try_again_later));
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e1);
                                }
                            }
                        });
                    }
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }
    //endregion

    //region updatBooking()
    public void updatBooking(final Booking booking) {
        // Stores the booking returned by a payment screen and repaints on the UI thread. When this
        // screen was opened from the menu as a booking, it also sets the refresh-after-payment
        // flag.
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (from_menu_item_as_booking) {
                            CustomerSharedPreferenceConstant.setSharedPreferenceRefreshAfterPayment(MainApplication.getContext(), true);
                        }
                        TodayBookingDetailsActivity.this.booking = booking;
                        setData();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
    //endregion

    //region setPaymentMethods()
    private void setPaymentMethods() {
        // Lists the invoice's payment methods, and hides the section when there is no invoice or
        // the list is empty.
        try {

            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            rv_payments.setLayoutManager(layoutManager);
            rv_payments.setNestedScrollingEnabled(false);
            if (booking.getInvoices() != null && booking.getInvoices().getPaymentMethod() != null && !booking.getInvoices().getPaymentMethod().isEmpty()) {
                BookingDetailsPaymentMethodAdapter bookingDetailsPaymentMethodAdapter = new BookingDetailsPaymentMethodAdapter(booking.getInvoices().getPaymentMethod(), this);
                rv_payments.setAdapter(bookingDetailsPaymentMethodAdapter);
                rl_payment.setVisibility(View.VISIBLE);
            } else {
                rl_payment.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    //endregion

    //region showErrorView()
    private void showErrorView(final Drawable drawable, final String error_title, final String error_description) {
        // Fills the error icon and texts on the UI thread and sets up Try again. When online, Try
        // again shows the spinner and reloads through getBookingDetails(); offline taps do
        // nothing.
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        img_error_icon.setImageDrawable(drawable);
                        tv_error_msg.setText(error_title);
                        tv_error_description.setText(error_description);
                        btn_try_again.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (MainApplication.isConnected) {
                                    pb_loading_booking.setVisibility(View.VISIBLE);
                                    ll_error.setVisibility(View.GONE);
                                    rlTopSectionWithError.setBackgroundColor(Color.TRANSPARENT);
                                    getBookingDetails();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        }
    }

    //endregion

    //region getTotalOfUnapprovedRefunds()
    private double getTotalOfUnapprovedRefunds() {
        // Sums the amount plus refunded tip of refunds that are neither approved nor deleted. For
        // example, a pending 20 with a 2 tip gives 22. Returns 0 when there is no invoice, no
        // refund list, or an exception.
        double sum = 0;
        try {
            if (booking.getInvoices() != null && booking.getInvoices().getRefunds() != null) {
                for (Refunds refund : booking.getInvoices().getRefunds()) {
                    if (!refund.getIs_approved() && !refund.getIs_deleted()) {
                        sum += refund.getAmount() + refund.getRefund_tip();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return sum;
    }
    //endregion

    //region getStatusBarHeight()
    public int getStatusBarHeight() {
        // Looks up the platform's status_bar_height dimension by name and returns 0 when the
        // resource is missing. showToolBar pads the app bar by this amount.
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
    //endregion
}
