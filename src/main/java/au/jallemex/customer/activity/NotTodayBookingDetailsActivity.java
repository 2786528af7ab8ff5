/*
 * Shows one customer booking visit that is not today. onCreate reads the customer's settings from
 * shared preferences and the booking ids from the intent, then getBookingDetails fetches the
 * booking on a background thread and posts back to the UI thread. There it stores the result in
 * the shared booking field and calls setData, which fills the services, visit date, forms,
 * address, contacts, price, instructions, payments and map sections from that one object. setDate
 * finds the visit matching visit_id and stores it in visitDate, which the reschedule, cancel and
 * tracking handlers read later. Swipe refresh, the menu refresh item, the try-again button and the
 * reschedule dialog all restart the same fetch. Customer properties and booking images are loaded
 * on their own threads and handed back through runOnUiThread.
 */
package au.jallemex.customer.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.DiscussionImagesListAdapter;
import au.jallemex.app.adapter.bookingdetails.CustomerBookingPropertiesAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetBookingImagesResponse;
import au.jallemex.app.api.respone.GetCustomerProperties;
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
import au.jallemex.customer.activity.uploadphoto.CustomerAddImageBookingDetails;
import au.jallemex.customer.adapter.BookingDetailsPaymentMethodAdapter;
import au.jallemex.customer.adapter.ContactsBookingDetailsAdapter;
import au.jallemex.customer.adapter.FormsAnswerAdapter;
import au.jallemex.customer.adapter.InstructionsImagesBookingDetailsAdapter;
import au.jallemex.customer.adapter.ServicesBookingDetailsAdapter;
import au.jallemex.customer.dialog.CancelCustomerBookingDialog;
import au.jallemex.customer.dialog.RescheduleVisitDialog;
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
import java.util.TimeZone;

public class NotTodayBookingDetailsActivity extends CustomerBaseActivity implements OnMapReadyCallback, CancelCustomerBookingDialog.CancelCallBack {

    /**
     * Request code passed to startActivityForResult by the upload-photos click. onActivityResult
     * only turns the returned images into local instruction images when the request code matches
     * this value.
     */
    private final int REQUEST_CAMERA = 0;
    /**
     * customerId comes from preferences and goes into the details request. visit_id and booking_id
     * come from intent extras and default to 0 when the extra is absent; with a visit_id of 0, no
     * visit matches unless one really has id 0.
     */
    public int customerId = 0, visit_id = 0, booking_id = 0;

    /**
     * accessToken is read from the "access_code" preference and sent with every request and every
     * launched screen. booking_num and booking_status come from the intent so the header has text
     * before the fetch returns; setData later overwrites both.
     */
    public String accessToken, booking_num, booking_status;
    /**
     * include_tax only chooses the wording of the tax label in setPrice. isFromUploadImageService
     * changes where onBackPressed goes.
     */
    public boolean include_tax, isFromUploadImageService = false;
    /**
     * The visit whose id equals visit_id. setDate and setDateFirstView fill it, and the reschedule
     * handler, setTracking and the tracking click read it. It stays null when the booking has no
     * matching visit.
     */
    public BookingMultipleDays visitDate;
    /**
     * Replaced by each successful fetch on the worker thread and by refreshDeleteService, then
     * read on the UI thread by every set* method. Most click handlers dereference it without a
     * null check, so they rely on chat and the other actions being reached only after a fetch
     * succeeds.
     */
    public Booking booking;
    /**
     * date_format and time_format are pattern strings from preferences used to build sdfDateFormat
     * and sdfTimeFormat. currency_symbol is passed through CustomerUtils.fromHtml in front of
     * every amount.
     */
    public String date_format, time_format, currency_symbol, vatName;
    WorkAroundMapView mMapView;
    /**
     * Replaced in onCreate by savedInstanceState, which is null on a first launch, and then handed
     * to mMapView.onCreate.
     */
    Bundle bundle = new Bundle();
    NestedScrollView nsv_main;
    ImageView img_error_icon, iv_back;
    TextView tv_address_selected, tv_gst, tv_sub_total, tv_estimate_total, tv_booking_start_date,
            tv_booking_start_time, tv_bok_num, tv_gst_label, tv_promo_label, tv_promo, tv_question,
            tv_refund, tv_unApprove, tv_unApprove_refund, tv_discount, tv_tip_Amount, tv_paid_amount, tv_call_out_fee,
            tv_cancellation_fee, tv_message_us, tv_visit_time, tv_bok_status, tv_visit_day, tv_visit_title,
            customer_txt_error_msg, tv_error_msg, tv_instructions_comment, tv_instructions_choices, tv_MinPrice, tv_reschedule, tv_cancel, tv_error_description;
    RelativeLayout rl_booking_start_end;
    RecyclerView rv_services, rv_contacts, rv_contractor_avatar, rv_forms, rv_payments, rv_properties, rl_instructions_image;
    ViewGroup rl_upload_photos, rl_sub_total, rl_total, rl_properties, rl_payment, ll_booking_main_data, ll_error, ll_refund, ll_unApprove, ll_cancellation_fee, ll_discount, ll_call_out_fee, ll_gst, ll_tip_Amount,ll_minPrice;
    LinearLayout ll_chat, ll_map, customer_ll_awaiting_approval, ll_unApprove_refund,llTracking;
    ProgressBar pb_loading_booking;
    Button btn_try_again;
    EditText ed_promo_code;
    ViewGroup rl_forms;
    TextView tv_view_recurring_bookings;
    InstructionsImagesBookingDetailsAdapter instructionsImagesAdapter;
    Toolbar my_toolbar;
    SwipeRefreshLayout srlBookingDetaisl;
    TextInputLayout til_promo_code;
    /**
     * The cancellation and reschedule window in hours, kept as text. The click handlers parse it
     * with Utils.ParseDouble and multiply by 3,600,000 to get milliseconds. The default "0" gives
     * a window of 0 ms.
     */
    String min_time_required_for_cancelation;
    boolean allow_minimum_time_required_before_cancelation;
    String cancel_text_for_customer;
    private boolean show_contractor_name;
    /**
     * Read once in onCreate. setData shows the recurring-bookings link only when this is true and
     * the booking has a non-zero parent id.
     */
    boolean loginAsBooking;
    /**
     * Built in onCreate only after date_format and time_format are read, and used by setDate and
     * setDateFirstView to print the visit day and the start-end range.
     */
    private SimpleDateFormat sdfDateFormat, sdfTimeFormat;
    /**
     * Set in setDateFirstView from the chosen visit and forwarded to the route timeline screen by
     * the tracking click.
     */
    private String contractor_avatar;
    /**
     * Shared by two writers. onActivityResult prepends locally picked images to this list, and
     * setInstructionImages clears it and refills it with the server's images.
     */
    List<Image> instructionImages = new ArrayList<>();
    /**
     * One-shot flag. onActivityResult sets it to false so that the next setInstruction, which runs
     * from onResume after the picker returns, skips the server reload and keeps the freshly added
     * local images on screen. The skipped call sets it back to true.
     */
    boolean isResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below, or every lookup returns
        // null.
        setContentView(R.layout.customer_activity_booking_details);

        // Saved state is kept so the map view can restore itself when mMapView.onCreate(bundle)
        // runs further down.
        bundle = savedInstanceState;
        ll_map = (LinearLayout) findViewById(R.id.ll_map);
        llTracking = (LinearLayout) findViewById(R.id.llTracking);
        mMapView = (WorkAroundMapView) findViewById(R.id.mapView);
        nsv_main = (NestedScrollView) findViewById(R.id.nsv_main);
        tv_bok_num = (TextView) findViewById(R.id.tv_bok_num);
        tv_address_selected = (TextView) findViewById(R.id.tv_address_selected);
        tv_gst = (TextView) findViewById(R.id.tv_gst);
        tv_gst_label = (TextView) findViewById(R.id.tv_gst_label);
        tv_message_us = (TextView) findViewById(R.id.tv_message_us);
        tv_question = (TextView) findViewById(R.id.tv_question);
        tv_sub_total = (TextView) findViewById(R.id.tv_sub_total);
        tv_estimate_total = (TextView) findViewById(R.id.tv_estimate_total);
        tv_booking_start_date = (TextView) findViewById(R.id.booking_start_date);
        tv_booking_start_time = (TextView) findViewById(R.id.booking_start_time);
        tv_visit_time = (TextView) findViewById(R.id.tv_visit_time);
        tv_visit_day = (TextView) findViewById(R.id.tv_visit_day);
        tv_visit_title = (TextView) findViewById(R.id.tv_visit_title);
        tv_reschedule = (TextView) findViewById(R.id.tv_reschedule);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_bok_status = (TextView) findViewById(R.id.tv_bok_status);
        ll_chat = (LinearLayout) findViewById(R.id.ll_chat);
        customer_ll_awaiting_approval = (LinearLayout) findViewById(R.id.customer_ll_awaiting_approval);
        customer_txt_error_msg = (TextView) findViewById(R.id.customer_txt_error_msg);
        rv_contacts = (RecyclerView) findViewById(R.id.rv_contacts);
        rl_booking_start_end = (RelativeLayout) findViewById(R.id.rl_booking_start_end);
        rv_services = (RecyclerView) findViewById(R.id.rv_services);
        rv_contractor_avatar = (RecyclerView) findViewById(R.id.rvDiscusstionParticipants);
        rl_instructions_image = (RecyclerView) findViewById(R.id.rl_instructions_image);
        my_toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        rl_upload_photos = (ViewGroup) findViewById(R.id.rl_upload_photos);
        tv_instructions_comment = (TextView) findViewById(R.id.tv_instructions_comment);
        tv_instructions_choices = (TextView) findViewById(R.id.tv_instructions_choices);
        pb_loading_booking = (ProgressBar) findViewById(R.id.pb_loading_booking);
        ll_booking_main_data = (ViewGroup) findViewById(R.id.ll_booking_main_data);
        rl_payment = (ViewGroup) findViewById(R.id.rl_payment);
        rv_payments = (RecyclerView) findViewById(R.id.rv_payments);
        ll_error = (ViewGroup) findViewById(R.id.ll_error);
        img_error_icon = (ImageView) findViewById(R.id.img_error_icon);
        tv_error_msg = (TextView) findViewById(R.id.tv_error_msg);
        tv_error_description = (TextView) findViewById(R.id.tv_error_description);
        btn_try_again = (Button) findViewById(R.id.btn_try_again);
        til_promo_code = (TextInputLayout) findViewById(R.id.til_promo_code);
        ed_promo_code = (EditText) findViewById(R.id.ed_promo_code);
        tv_promo_label = (TextView) findViewById(R.id.tv_promo_label);
        tv_promo = (TextView) findViewById(R.id.tv_promo);
        ll_cancellation_fee = (ViewGroup) findViewById(R.id.ll_cancellation_fee);
        tv_cancellation_fee = (TextView) findViewById(R.id.tv_cancellation_fee);
        ll_call_out_fee = (ViewGroup) findViewById(R.id.ll_call_out_fee);
        tv_call_out_fee = (TextView) findViewById(R.id.tv_call_out_fee);
        ll_discount = (ViewGroup) findViewById(R.id.ll_discount);
        tv_discount = (TextView) findViewById(R.id.tv_discount);
        ll_unApprove = (ViewGroup) findViewById(R.id.ll_unApprove);
        tv_unApprove = (TextView) findViewById(R.id.tv_unApprove);
        ll_refund = (ViewGroup) findViewById(R.id.ll_refund);
        tv_refund = (TextView) findViewById(R.id.tv_refund);
        srlBookingDetaisl = (SwipeRefreshLayout) findViewById(R.id.customer_activity_booking_details_srlBookingDetaisl);
        tv_MinPrice = (TextView) findViewById(R.id.tv_MinPrice);
        ll_minPrice = (ViewGroup) findViewById(R.id.ll_minPrice);
        tv_paid_amount = (TextView) findViewById(R.id.tv_paid_amount);
        ll_unApprove_refund = (LinearLayout) findViewById(R.id.ll_unApprove_refund);
        tv_unApprove_refund = (TextView) findViewById(R.id.tv_unApprove_refund);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        rl_forms = (ViewGroup) findViewById(R.id.rl_forms);
        rv_forms = (RecyclerView) findViewById(R.id.rv_forms);
        rl_sub_total = (ViewGroup) findViewById(R.id.rl_sub_total);
        rl_total = (ViewGroup) findViewById(R.id.rl_total);
        rv_properties = (RecyclerView) findViewById(R.id.rv_properties);
        rl_properties = (ViewGroup) findViewById(R.id.rl_properties);
        ll_gst = (ViewGroup) findViewById(R.id.ll_gst);
        tv_view_recurring_bookings = (TextView) findViewById(R.id.tv_view_recurring_bookings);
        ll_tip_Amount = (ViewGroup) findViewById(R.id.ll_tip_Amount);
        tv_tip_Amount = (TextView) findViewById(R.id.tv_tip_Amount);

        // All customer settings share the private "CUSTOMER_SETTING" file. Each missing key falls
        // back to the default given here, such as 0 for customer_id or false for include_tax.
        SharedPreferences mSharedPreferences = getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE);
        accessToken = mSharedPreferences.getString("access_code", "");
        currency_symbol = mSharedPreferences.getString("currency_symbol", "");
        vatName = mSharedPreferences.getString("vat_name", "");
        date_format = mSharedPreferences.getString("date_format", "");
        time_format = mSharedPreferences.getString("time_format", "");
        customerId = mSharedPreferences.getInt("customer_id", 0);
        include_tax = mSharedPreferences.getBoolean("include_tax", false);

        show_contractor_name = mSharedPreferences.getBoolean("show_contractor_name", false);
        allow_minimum_time_required_before_cancelation = mSharedPreferences.getBoolean("allow_minimum_time_required_before_cancelation", false);
        // A missing value gives "0", which later becomes a window of 0 ms, so with the window
        // switched on only visits that have not started yet pass the check.
        min_time_required_for_cancelation = mSharedPreferences.getString("min_time_required_for_cancelation", "0");
        cancel_text_for_customer = mSharedPreferences.getString("cancel_text_for_customer", "");

        // Read from the application context rather than this activity, before any view is filled.
        loginAsBooking = CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsBooking(MainApplication.getContext());

        String timezone = mSharedPreferences.getString("time_zone", "");
        // Runs before the SimpleDateFormat objects below are created with TimeZone.getDefault(),
        // so any default zone this call sets is the one the visit times are printed in. An empty
        // preference skips the call.
        if (timezone != null && !timezone.equalsIgnoreCase(""))
            MainApplication.setDefaultTimeZoneFromUser(timezone);

        if (getIntent() != null)
            try {
                // Both ids default to 0. booking_id selects what the server returns, and visit_id
                // picks one visit out of it.
                booking_id = getIntent().getIntExtra("booking_id", 0);
                visit_id = getIntent().getIntExtra("visit_id", 0);
                booking_num = getIntent().getStringExtra("booking_num");
                booking_status = getIntent().getStringExtra("booking_status");
                // When true, back navigation opens a home or login screen instead of only
                // finishing.
                isFromUploadImageService = getIntent().getBooleanExtra("isFromUploadImageService", false);

                try {
                    // While loading, the data, map and tracking sections are hidden and the
                    // spinner is shown. Chat is disabled because its click handler reads booking,
                    // which is still null until getBookingDetails succeeds.
                    if (MainApplication.isConnected) {
                        ll_booking_main_data.setVisibility(View.GONE);
                        ll_map.setVisibility(View.GONE);
                        llTracking.setVisibility(View.GONE);
                        pb_loading_booking.setVisibility(View.VISIBLE);
                        ll_error.setVisibility(View.GONE);
                        ll_chat.setEnabled(false);
                        getBookingDetails(true);
                    } else {
                        ll_booking_main_data.setVisibility(View.GONE);
                        ll_map.setVisibility(View.GONE);
                        llTracking.setVisibility(View.GONE);
                        pb_loading_booking.setVisibility(View.GONE);
                        ll_chat.setEnabled(false);
                        ll_error.setVisibility(View.VISIBLE);
                        showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_no_connection_gray_64dp, null),
                                MainApplication.sLastActivity.getString(R.string.No_Connection), MainApplication.sLastActivity.getString(R.string.check_internet_connection_and_click_try_again));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        setSupportActionBar(my_toolbar);

        // The connected branch leaves the refresh indicator running; getBookingDetails turns it
        // off on the UI thread after the request returns. The offline branch stops it at once and
        // shows the error panel.
        srlBookingDetaisl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                if (MainApplication.isConnected) {
                    ll_error.setVisibility(View.GONE);
                    ll_booking_main_data.setVisibility(View.GONE);
                    ll_map.setVisibility(View.GONE);
                    llTracking.setVisibility(View.GONE);
                    ll_chat.setEnabled(false);
                    getBookingDetails(true);
                } else {
                    srlBookingDetaisl.setRefreshing(false);
                    ll_booking_main_data.setVisibility(View.GONE);
                    pb_loading_booking.setVisibility(View.GONE);
                    ll_map.setVisibility(View.GONE);
                    llTracking.setVisibility(View.GONE);
                    ll_chat.setEnabled(false);
                    ll_error.setVisibility(View.VISIBLE);
                    showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_no_connection_gray_64dp, null),
                            MainApplication.sLastActivity.getString(R.string.No_Connection), MainApplication.sLastActivity.getString(R.string.check_internet_connection_and_click_try_again));
                }
            }
        });

        // The date pattern uses an English locale and the time pattern a US locale. Both print in
        // the default time zone, which the time_zone preference may have set above.
        sdfDateFormat = new SimpleDateFormat(date_format, Locale.ENGLISH);
        sdfTimeFormat = new SimpleDateFormat(time_format, Locale.US);
        sdfDateFormat.setTimeZone(TimeZone.getDefault());
        sdfTimeFormat.setTimeZone(TimeZone.getDefault());

        try {
            // The map view needs its lifecycle calls forwarded by hand: onCreate here, onResume in
            // onResume and iniMap, and onPause and onLowMemory below.
            mMapView.onCreate(bundle);
            if(mMapView != null) {
                // Touches on the map ask nsv_main not to intercept, so dragging pans the map
                // instead of scrolling the page. Returning false lets the map still handle the
                // event itself.
                mMapView.setOnMovedListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (nsv_main!=null){
                            nsv_main.requestDisallowInterceptTouchEvent(true);
                        }
                        return false;
                    }
                });
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        try {
            // Opens the booking discussion with the booking, its ids, its status and the
            // customer's phone, mobile and name. The view is disabled for the duration of the
            // click and handed back through CustomerUtils.enableClick. onResume also re-enables
            // it.
            tv_message_us.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tv_message_us.setEnabled(false);
                    Intent intent = new Intent(NotTodayBookingDetailsActivity.this, DiscussionBookingActivity.class);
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
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    CustomerUtils.enableClick(tv_message_us);
                }
            });

            // Same target and extras as "message us", for the question link.
            tv_question.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tv_question.setEnabled(false);
                    Intent intent = new Intent(NotTodayBookingDetailsActivity.this, DiscussionBookingActivity.class);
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
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    CustomerUtils.enableClick(tv_question);
                }
            });

            // Opens the discussion with fewer extras than the two links above: no phone, mobile or
            // name. It checks connectivity first; when offline it shows a message and re-enables
            // the view right away.
            ll_chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ll_chat.setEnabled(false);
                    if (MainApplication.isConnected) {
                        Intent intent = new Intent(NotTodayBookingDetailsActivity.this, DiscussionBookingActivity.class);
                        intent.putExtra("booking", (Parcelable) booking);
                        intent.putExtra("access_token", accessToken);
                        intent.putExtra("customer_id", booking.getCustomer().getId());
                        intent.putExtra("booking_id", booking.getId());
                        intent.putExtra("booking_num", booking.getBooking_num());
                        intent.putExtra("booking_status", booking.getStatus());
                        startActivity(intent);
                        CustomerUtils.enableClick(ll_chat);
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                        ll_chat.setEnabled(true);
                    }
                }
            });

            // Requires both a connection and a device camera. It opens the image picker for this
            // booking and visit with isFirst true and isComplaint false, and expects the picked
            // images back in onActivityResult under REQUEST_CAMERA.
            rl_upload_photos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rl_upload_photos.setEnabled(false);
                    if (MainApplication.isConnected) {
                        final boolean isCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
                        if (isCamera) {
                            Intent intent = new Intent(NotTodayBookingDetailsActivity.this, CustomerAddImageBookingDetails.class);
                            intent.putExtra("booking_id", booking.getId());
                            intent.putExtra("isFirst", true);
                            intent.putExtra("accessToken", accessToken);
                            intent.putExtra("customer_id", booking.getCustomer().getId());
                            intent.putExtra("booking", (Parcelable) booking);
                            intent.putExtra("isComplaint", false);
                            intent.putExtra("visit_id", visit_id);
                            startActivityForResult(intent, REQUEST_CAMERA);
                        } else
                            MsgWrapper.MsgDeviceNotSupportCamera();
                        CustomerUtils.enableClick(rl_upload_photos);
                    } else {
                        rl_upload_photos.setEnabled(true);
                        MsgWrapper.MsgNoInternetConnection();
                    }

                }
            });
        } catch (Exception e) {
            // If wiring any listener throws, the three actions are re-enabled so none stays stuck
            // disabled.
            rl_upload_photos.setEnabled(true);
            tv_message_us.setEnabled(true);
            ll_chat.setEnabled(true);
            e.printStackTrace();
        }

        try {
            // Shows the intent's number and status as placeholders; setData replaces them with the
            // fetched booking's values.
            tv_bok_num.setText(booking_num);
            tv_bok_status.setText(booking_status);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // The toolbar back arrow goes through onBackPressed, so it follows the same upload-service
        // redirect as the system back key.
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Builds a flat list for FormsAnswerAdapter in which each distinct form is a String header
     * "Form<index>" followed by that form's answers. Form ids keep the order they first appear in.
     * For example, answers with form ids 7, 3, 7 give the ids [7, 3] and the list "Form0", first
     * answer, third answer, "Form1", second answer. With no answers the section is hidden.
     */
    private void setForms() {
        try {
            List<UpdateBookingAnswer> listUpdateBookingAnswer = new ArrayList<>(booking.getUpdateBookingAnswers());

            List<Object> mListForms = new ArrayList<>();

            if (!listUpdateBookingAnswer.isEmpty()) {
                rl_forms.setVisibility(View.VISIBLE);

                List<Integer> listForm_id = new ArrayList<>();
                for (int i = 0; i < listUpdateBookingAnswer.size(); i++) {
                    // contains() collects each form id only once, so a form with many answers
                    // still gets a single header.
                    if (!listForm_id.contains(listUpdateBookingAnswer.get(i).getForm_id())) {
                        listForm_id.add(listUpdateBookingAnswer.get(i).getForm_id());
                    }
                }

                // Each form gets a header entry followed by its answers
                if (!listForm_id.isEmpty()) {
                    for (int i = 0; i < listForm_id.size(); i++) {
                        // The header holds the position of the form in listForm_id, not the form
                        // id itself.
                        mListForms.add("Form" + i);
                        List<UpdateBookingAnswer> sub = new ArrayList<>();
                        for (int j = 0; j < listUpdateBookingAnswer.size(); j++) {
                            if (listUpdateBookingAnswer.get(j).getForm_id() == listForm_id.get(i)) {
                                sub.add(listUpdateBookingAnswer.get(j));
                            }
                        }
                        mListForms.addAll(sub);
                    }
                }

                rv_forms.setLayoutManager(new LinearLayoutManager(this));
                FormsAnswerAdapter formsAnswerAdapter = new FormsAnswerAdapter(this, mListForms);
                rv_forms.setAdapter(formsAnswerAdapter);
            } else {
                rl_forms.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Joins every booking address into one text, as "unit/number street" on the first line and
     * "suburb state postcode" on the second. The unit prefix and its slash are left out when the
     * unit is null or empty. If there are no addresses, the view keeps its previous text.
     */
    private void setAddress() {
        try {
            List<BookingAddress> listBookingAddress = new ArrayList<>(booking.getAddresses());
            if (!listBookingAddress.isEmpty()) {
                StringBuilder addressSelectedBuilder = new StringBuilder();
                for (int i = 0; i < listBookingAddress.size(); i++) {
                    addressSelectedBuilder.append(listBookingAddress.get(i).getUnit_lot_number() != null && !listBookingAddress.get(i).getUnit_lot_number().equalsIgnoreCase("")
                            ? listBookingAddress.get(i).getUnit_lot_number() + "/" + listBookingAddress.get(i).getStreet_number() + " " + listBookingAddress.get(i).getStreet_address() + "\n" + listBookingAddress.get(i).getSuburb()
                            + " " + listBookingAddress.get(i).getState() + " " + listBookingAddress.get(i).getPostcode()

                            : listBookingAddress.get(i).getStreet_number() + " " + listBookingAddress.get(i).getStreet_address() + "\n" + listBookingAddress.get(i).getSuburb()
                            + " " + listBookingAddress.get(i).getState() + " " + listBookingAddress.get(i).getPostcode());

                    // Adds a blank line between addresses but not after the last one, because size
                    // minus i equals 1 only for the final entry.
                    if (listBookingAddress.size() - i != 1) {
                        addressSelectedBuilder.append("\n\n");
                    }
                }
                // The whole joined text goes through CustomerUtils.decodeRequestObjects once,
                // after all addresses are appended.
                tv_address_selected.setText(CustomerUtils.decodeRequestObjects(addressSelectedBuilder.toString()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Also assigns the shared booking field. The contact list starts with a contact built from the
     * customer's own name, emails and first mobile, followed by the customer's stored contacts
     * when that list is non-null. It ends by starting the property fetch.
     */
    private void setCustomerAndContacts(Booking b) {
        try {
            booking = b;

            CustomerContact mainCustomer = new CustomerContact();
            mainCustomer.setFirst_name(b.getCustomer().getFirst_name1());
            mainCustomer.setLast_name(b.getCustomer().getLast_name1());
            mainCustomer.setEmail1(b.getCustomer().getEmail1());
            mainCustomer.setEmail2(b.getCustomer().getEmail2());
            mainCustomer.setEmail3(b.getCustomer().getEmail3());
            mainCustomer.setMobile1(b.getCustomer().getMobile1());

            ArrayList<CustomerContact> mlistCustomerContact = new ArrayList<>();
            mlistCustomerContact.add(mainCustomer);

            if (b.getCustomer().getCustomerContacts() != null)
                mlistCustomerContact.addAll(b.getCustomer().getCustomerContacts());

            LinearLayoutManager mlayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            // Nested scrolling is turned off so this list scrolls with the outer NestedScrollView
            // instead of on its own.
            rv_contacts.setNestedScrollingEnabled(false);
            rv_contacts.setLayoutManager(mlayoutManager);
            ContactsBookingDetailsAdapter adapter = new ContactsBookingDetailsAdapter(mlistCustomerContact, this);
            rv_contacts.setAdapter(adapter);

            setProperties(b);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * When connected, fetches the customer's property definitions on a worker thread and marks
     * which values this booking has selected, then shows them on the UI thread. Offline, or when
     * the fetch fails or returns nothing, the section ends up hidden.
     */
    private void setProperties(Booking b) {
        if (MainApplication.isConnected) {
            rl_properties.setVisibility(View.VISIBLE);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<BookingSelectedProperties> properties_list = new ArrayList<>();
                        // The request uses the booking's customer id together with the booking_id
                        // field, not b.getId().
                        GetCustomerProperties getCustomerProperties = RequestWrapper.getCustomerProperties("customer", accessToken, b.getCustomer().getId(), booking_id);
                        if (getCustomerProperties != null && getCustomerProperties.isSuccess() && getCustomerProperties.getCustomerProperities() != null
                                && !getCustomerProperties.getCustomerProperities().isEmpty()) {

                            // Collects every selected value id from the booking's selected
                            // properties. Each value_ids entry is a comma-separated string, so
                            // "4,9" adds "4" and "9".
                            List<String> value_ids_list = new ArrayList<>();
                            if (b.getSelectedProperties() != null && !b.getSelectedProperties().isEmpty()) {
                                List<BookingSelectedProperties> booking_prop = new ArrayList<>(b.getSelectedProperties());
                                for (int p = 0; p < booking_prop.size(); p++) {
                                    String value_ids = booking_prop.get(p).getValue_ids();
                                    if (value_ids != null && !value_ids.equalsIgnoreCase("")) {
                                        value_ids_list.addAll(new ArrayList<>(Arrays.asList(value_ids.trim().split(","))));
                                    }
                                }
                            }

                            // One row per property definition. A row is added even when none of
                            // its values were selected; its value and value_ids are then left
                            // unset.
                            for (int p = 0; p < getCustomerProperties.getCustomerProperities().size(); p++) {
                                StringBuilder build_values_id = new StringBuilder(), build_values_name = new StringBuilder();

                                BookingSelectedProperties bookingSelectedProperties = new BookingSelectedProperties();
                                bookingSelectedProperties.setName(getCustomerProperties.getCustomerProperities().get(p).getProperty_name());

                                if (getCustomerProperties.getCustomerProperities().get(p).getValues() != null && !getCustomerProperties.getCustomerProperities().get(p).getValues().isEmpty()) {
                                    for (int o = 0; o < getCustomerProperties.getCustomerProperities().get(p).getValues().size(); o++) {

                                        // Value ids are compared as strings. For example, with a
                                        // property whose values have ids 4, 7 and 9, and selected
                                        // ids "4" and "9", the names of 4 and 9 are appended.
                                        if (value_ids_list.contains(String.valueOf(getCustomerProperties.getCustomerProperities().get(p).getValues().get(o).getCustomer_property_id()).trim())) {
                                            // The separator is added before every matched value
                                            // except the first. In the 4/7/9 example, a comma goes
                                            // between values 4 and 9 and none follows the last
                                            // match, giving "name4, name9".
                                            if (build_values_id.length() > 0) {
                                                build_values_name.append(", ");
                                                build_values_id.append(",");
                                            }
                                            build_values_name.append(getCustomerProperties.getCustomerProperities().get(p).getValues().get(o).getCustomer_property_name());
                                            build_values_id.append(getCustomerProperties.getCustomerProperities().get(p).getValues().get(o).getCustomer_property_id());

                                            bookingSelectedProperties.setValue(build_values_name.toString());
                                            bookingSelectedProperties.setValue_ids(build_values_id.toString());
                                        }
                                    }
                                }

                                properties_list.add(bookingSelectedProperties);
                            }
                        }

                        // Every view update is posted to the UI thread. An empty list, whether
                        // from no data or a failed fetch, hides the section.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (!properties_list.isEmpty()) {
                                        rl_properties.setVisibility(View.VISIBLE);
                                        rv_properties.setLayoutManager(new LinearLayoutManager(MainApplication.sLastActivity));
                                        // The adapter gets the customer and booking ids and a
                                        // callback. When properties are saved from booking
                                        // details, setProperties runs again with the returned
                                        // booking and fetches the definitions again.
                                        CustomerBookingPropertiesAdapter customerBookingPropertiesAdapter = new CustomerBookingPropertiesAdapter(NotTodayBookingDetailsActivity.this, properties_list, b.getCustomer().getId(), booking_id, false, new OnSaveCustomerProperties() {
                                            @Override
                                            public void onSuccess() {

                                            }

                                            @Override
                                            public void onSuccessFromBooking(Booking booking) {
                                                setProperties(booking);
                                            }

                                            @Override
                                            public void onEditFromBookingDetails(int mTappedPos, String values_id, int po, int tag) {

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
            }).start();
        } else {
            // With no connection the section is hidden and no request is made.
            rl_properties.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the price panel from the booking's amounts. A free booking hides both the subtotal and
     * total blocks and skips everything else. Each optional row is hidden when its amount is
     * exactly zero. Any exception stops the update and is reported to Crashlytics.
     */
    private void setPrice() {
        try {
            if (!booking.getIs_free()) {
                rl_sub_total.setVisibility(View.VISIBLE);
                rl_total.setVisibility(View.VISIBLE);

                // Both branches hide the promo input, label and value. With a referral code
                // present, the code is also written into the disabled input.
                if ((booking.getReferral_code() != null && !booking.getReferral_code().equalsIgnoreCase(""))) {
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
                // The promo amount text is set on every call, even though the view was hidden just
                // above.
                tv_promo.setText(CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format(booking.getReferral_code_discount()));

                double sub_total = booking.getSub_total();
                // The minimum price replaces the subtotal when considerMinPrice is true and the
                // subtotal is at or below it. For example, a subtotal of 40 with a minimum of 60
                // shows 60, and shows the minimum-price row because 60 is greater than 0.
                if (booking.getSub_total() <= booking.getMinPrice() && booking.getConsiderMinPrice()) {
                    sub_total = booking.getMinPrice();
                    String minprice=CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format(booking.getMinPrice());
                    tv_MinPrice.setText(minprice);

                    if (booking.getMinPrice() > 0) {
                        ll_minPrice.setVisibility(View.VISIBLE);
                    } else {
                        ll_minPrice.setVisibility(View.GONE);
                    }
                }else {
                    ll_minPrice.setVisibility(View.GONE);
                }

                // The estimate shown is the quote plus the total tip, and the paid amount is paid
                // plus the total tip. A quote of 100 with 10 in tips shows 110 as the estimate.
                double estimat = booking.getQoute();
                String sub_total_text = CustomerUtils.fromHtml(currency_symbol) + Utils.precision.format(sub_total);
                double sum_unapproved = getTotalOfUnapprovedPayments();
                double unApproved_refund = getTotalOfUnapprovedRefunds();
                double tip_total_amount = booking.getTotal_tip_amount();

                // Builds one label line and one value line per tax rate, so the two text views
                // line up row by row. The rate's getName value is formatted as a number inside
                // "(...%)", after a label chosen by include_tax.
                List<BookingDifferentTaxRate> booking_tax_rate = new ArrayList<>(booking.getDifferent_tax_rate());

                if (!booking_tax_rate.isEmpty()) {
                    ll_gst.setVisibility(View.VISIBLE);
                    StringBuilder stTaxName = new StringBuilder();
                    StringBuilder stTaxValue = new StringBuilder();

                    String taxtName;
                    if (include_tax) {
                        taxtName = getString(R.string.include_tax);
                    } else {
                        taxtName = getString(R.string.total_tax_with);
                    }

                    for (int b = 0; b < booking_tax_rate.size(); b++) {
                        stTaxName.append(taxtName);
                        stTaxName.append("(");
                        stTaxName.append(CustomerUtils.precision.format(booking_tax_rate.get(b).getName()));
                        stTaxName.append("%)");

                        stTaxValue.append(CustomerUtils.fromHtml(currency_symbol));
                        stTaxValue.append(CustomerUtils.precision.format(booking_tax_rate.get(b).getValue()));

                        // A newline is added between rates but not after the last one, so two
                        // rates give exactly two lines in each view.
                        if (b < booking_tax_rate.size() - 1) {
                            stTaxName.append("\n");
                            stTaxValue.append("\n");
                        }
                    }
                    tv_gst_label.setText(stTaxName);
                    tv_gst.setText(stTaxValue);
                } else {
                    ll_gst.setVisibility(View.GONE);
                }

                tv_sub_total.setText(sub_total_text);
                String cancellation_fee = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format(booking.getCancellation_fee());
                tv_cancellation_fee.setText(cancellation_fee);
                String call_out_fee = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format(booking.getCall_out_fee());
                tv_call_out_fee.setText(call_out_fee);
                String discount_included = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format(booking.getDiscount_included());
                tv_discount.setText(discount_included);
                String unapproved = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format(sum_unapproved);
                tv_unApprove.setText(unapproved);
                // Refunds shown include tip refunds. The refund row is hidden only when the two
                // together sum to exactly 0.
                String refunds = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format(booking.getRefund() + booking.getTotal_tip_refund());
                tv_refund.setText(refunds);
                String estimate = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format(estimat + tip_total_amount);
                tv_estimate_total.setText(estimate);
                String paid_amount = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format(booking.getPaid_amount() + tip_total_amount);
                tv_paid_amount.setText(paid_amount);
                String unApproved_refund_text = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format(unApproved_refund);
                tv_unApprove_refund.setText(unApproved_refund_text);
                String tip_amount = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format(tip_total_amount);

                // Each fee, discount and unapproved row is shown only when its amount is non-zero,
                // so negative amounts are still shown.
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

                if (sum_unapproved == 0) {
                    ll_unApprove.setVisibility(View.GONE);
                } else {
                    ll_unApprove.setVisibility(View.VISIBLE);
                }

                if (unApproved_refund == 0) {
                    ll_unApprove_refund.setVisibility(View.GONE);
                } else {
                    ll_unApprove_refund.setVisibility(View.VISIBLE);
                }

                if ((booking.getRefund() + booking.getTotal_tip_refund()) == 0) {
                    ll_refund.setVisibility(View.GONE);
                } else {
                    ll_refund.setVisibility(View.VISIBLE);
                }

                // The tip row is shown only for a positive total, unlike the zero checks above.
                if (tip_total_amount > 0) {
                    tv_tip_Amount.setText(tip_amount);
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

    /**
     * Takes a details response from the caller. On success it stores the first returned booking
     * and re-renders everything on the UI thread through sLastActivity, with the server message as
     * a snackbar. On error it only shows the message. A null response is ignored.
     */
    public void refreshDeleteService(final CustomerGetBookingDetailsResponse response) {
        if (response != null)
            switch (response.getType()) {
                case success:
                    // The booking is replaced on the caller's thread before the UI runnable runs,
                    // so setData reads the new value.
                    booking = response.getResult().getResult().get(0);
                    if (MainApplication.sLastActivity != null)
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    MsgWrapper.showSnackBar(my_toolbar, response.getMsg());
                                    setData();
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    e.printStackTrace();
                                }
                            }
                        });
                    break;
                case error:
                    MsgWrapper.showSnackBar(my_toolbar, response.getMsg());
                    break;
                default:
                    break;
            }
    }

    /**
     * Binds the services list and, when show_contractor_name is set, a horizontal row of
     * contractor avatars plus a "booking with" title. Nothing is bound when the booking has no
     * service list.
     */
    private void setServices() {
        try {
            LinearLayoutManager mlayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            rv_services.setLayoutManager(mlayoutManager);

            List<String> listContractorAvatar = new ArrayList<>();
            List<String> listContractor = new ArrayList<>();

            rv_contractor_avatar.setHasFixedSize(true);
            LinearLayoutManager mlayoutManagerAvatar = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            rv_contractor_avatar.setLayoutManager(mlayoutManagerAvatar);

            if (booking.getBookingService() != null) {
                List<BookingService> listBs = new ArrayList<>(booking.getBookingService());
                ServicesBookingDetailsAdapter adapter = new ServicesBookingDetailsAdapter(listBs, this, booking, true, visit_id);
                rv_services.setAdapter(adapter);

                if (show_contractor_name) {
                    tv_visit_title.setVisibility(View.VISIBLE);
                    rv_contractor_avatar.setVisibility(View.VISIBLE);
                    for (int i = 0; i < listBs.size(); i++) {
                        BookingService bookingService = listBs.get(i);
                        // Uses the contractor's first name when it has visible text, and otherwise
                        // the display name. A name already in the list is skipped.
                        if (bookingService.getFirst_name() != null && !bookingService.getFirst_name().trim().equalsIgnoreCase("")) {
                            if (!listContractor.contains(bookingService.getFirst_name())) {
                                listContractor.add(bookingService.getFirst_name());
                                // Avatars are only added together with a new name, so
                                // listContractor and listContractorAvatar stay index-aligned.
                                listContractorAvatar.add(bookingService.getContractor_avatar());
                            }
                        } else {
                            if (!listContractor.contains(bookingService.getDisplay_name())) {
                                listContractor.add(bookingService.getDisplay_name());
                                listContractorAvatar.add(bookingService.getContractor_avatar());
                            }
                        }
                    }

                    StringBuilder services_string = new StringBuilder();
                    services_string.append(MainApplication.sLastActivity.getString(R.string.booking_with));
                    services_string.append(" ");
                    // Joins the names as a sentence. With A, B and C, index 0 is below size-2 and
                    // gets ", ", index 1 equals size-2 and gets " and ", and index 2 gets nothing,
                    // giving "A, B and C". Two names give "A and B", and one name stands alone.
                    for (int a = 0; a < listContractor.size(); a++) {
                        services_string.append(listContractor.get(a));
                        if (a < listContractor.size() - 2) {
                            services_string.append(", ");
                        } else if (a == listContractor.size() - 2) {
                            services_string.append(" ");
                            services_string.append(getString(R.string.and));
                            services_string.append(" ");
                        }
                    }
                    tv_visit_title.setText(services_string);

                    DiscussionImagesListAdapter discussionImagesListAdapter = new DiscussionImagesListAdapter(listContractorAvatar, this, true);
                    rv_contractor_avatar.setAdapter(discussionImagesListAdapter);
                } else {
                    tv_visit_title.setVisibility(View.GONE);
                    rv_contractor_avatar.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Returns the avatar of the first service whose service id and clone both match, or "" when
     * none matches or the booking has no services.
     */
    private String getContractorAvatar(int service_id, int clone) {
        if (booking.getBookingService() != null) {
            List<BookingService> listBs = new ArrayList<>(booking.getBookingService());

            for (int j = 0; j < listBs.size(); j++) {
                BookingService bookingService = listBs.get(j);
                if (service_id == bookingService.getServiceID() && clone == bookingService.getClone()) {
                    Log.i("sssss", "getContractorAvatar: ");
                    return bookingService.getContractor_avatar();
                }
            }
        }

        return "";
    }

    /**
     * A second date pass run from setData after setDate. It prefers the visitDate field already
     * found there; only when that is null does it search the sorted visits. It sets
     * contractor_avatar from the chosen visit. It does not wire the reschedule and cancel buttons and does not call
     * setTracking.
     */
    private void setDateFirstView() {
        try {
            BookingMultipleDays visitDate = this.visitDate;
            List<BookingMultipleDays> listBookingMultipleDays = new ArrayList<>();
            if (booking.getBookingMultipleDays() != null) {
                listBookingMultipleDays.addAll(booking.getBookingMultipleDays());
            }
            // Visits are sorted by start time. A null start date would make compareTo throw, and
            // the catch below would end the method.
            Collections.sort(listBookingMultipleDays, new Comparator<BookingMultipleDays>() {
                @Override
                public int compare(BookingMultipleDays o1, BookingMultipleDays o2) {
                    return o1.getDateStart().compareTo(o2.getDateStart());
                }
            });

            if (visitDate == null) {
                for (BookingMultipleDays bv : listBookingMultipleDays) {
                    if (visit_id == bv.getId()) {
                        contractor_avatar = getContractorAvatar(bv.getService_id(), bv.getClone());
                        visitDate = bv;
                        break;
                    }
                }
            }

            if (visitDate != null) {
                contractor_avatar = getContractorAvatar(visitDate.getService_id(), visitDate.getClone());
                rl_booking_start_end.setVisibility(View.VISIBLE);
                tv_visit_day.setVisibility(View.VISIBLE);
                tv_visit_time.setVisibility(View.VISIBLE);

                // Both calendars are cut to midnight, so the comparison is by day. A visit later
                // today does not count as after today and hides the weekday label.
                Calendar calendarNow = Calendar.getInstance();
                calendarNow.set(Calendar.HOUR_OF_DAY, 0);
                calendarNow.set(Calendar.MINUTE, 0);
                calendarNow.set(Calendar.SECOND, 0);
                calendarNow.set(Calendar.MILLISECOND, 0);

                Calendar calendarBooking = Calendar.getInstance();
                calendarBooking.setTime(visitDate.getDateStart());
                calendarBooking.set(Calendar.HOUR_OF_DAY, 0);
                calendarBooking.set(Calendar.MINUTE, 0);
                calendarBooking.set(Calendar.SECOND, 0);
                calendarBooking.set(Calendar.MILLISECOND, 0);

                if (calendarBooking.getTimeInMillis() > calendarNow.getTimeInMillis()) {
                    tv_visit_day.setVisibility(View.VISIBLE);
                } else {
                    tv_visit_day.setVisibility(View.GONE);
                }

                tv_booking_start_date.setText(sdfDateFormat.format(visitDate.getDateStart()));

                String date_time = sdfTimeFormat.format(visitDate.getDateStart()) + " - " + sdfTimeFormat.format(visitDate.getDateEnd());
                tv_booking_start_time.setText(date_time);

                String visit_time = sdfTimeFormat.format(visitDate.getDateStart()) + " - " + sdfTimeFormat.format(visitDate.getDateEnd());
                tv_visit_time.setText(visit_time);

                Calendar mDateBookingCalendar = Calendar.getInstance();
                mDateBookingCalendar.setTime(visitDate.getDateStart());

                // This is exactly seven days from now, not from midnight. If the visit starts
                // later than that, the label is hidden; otherwise it reads "next" plus the
                // weekday. For example, on a Monday a Thursday visit shows "next Thursday", and a
                // visit nine days away shows no label.
                Calendar mCalendarWeeksStart = Calendar.getInstance();
                mCalendarWeeksStart.add(Calendar.DATE, 7);

                if (calendarBooking.getTimeInMillis() > calendarNow.getTimeInMillis()) {
                    if (mCalendarWeeksStart.getTime().compareTo(mDateBookingCalendar.getTime()) < 0) {
                        tv_visit_day.setVisibility(View.GONE);
                    } else {
                        String day = MainApplication.sLastActivity.getString(R.string.next) + " " + CustomerUtils.sdfDay.format(visitDate.getDateStart());
                        tv_visit_day.setText(day);
                    }
                }
            } else {
                rl_booking_start_end.setVisibility(View.GONE);
                tv_visit_day.setVisibility(View.GONE);
                tv_visit_time.setVisibility(View.GONE);
                tv_reschedule.setVisibility(View.GONE);
                tv_cancel.setVisibility(View.GONE);
            }
            // Runs last so that a booking still waiting to be scheduled overrides whatever
            // visibility was set above.
            hideDateAndTimeViews();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Finds the current visit, prints its date and times, and wires the reschedule and cancel
     * buttons with their time-window rules. It ends by setting up tracking. When no visit is
     * found, the whole date block and both buttons are hidden.
     */
    private void setDate() {
        try {
            List<BookingMultipleDays> listBookingMultipleDays = new ArrayList<>();
            if (booking.getBookingMultipleDays() != null) listBookingMultipleDays.addAll(booking.getBookingMultipleDays());
            Collections.sort(listBookingMultipleDays, new Comparator<BookingMultipleDays>() {
                @Override
                public int compare(BookingMultipleDays o1, BookingMultipleDays o2) {
                    return o1.getDateStart().compareTo(o2.getDateStart());
                }
            });

            // visitDate is not cleared before the search, so if nothing matches, a value found by
            // an earlier call stays in place.
            for (BookingMultipleDays bv : listBookingMultipleDays) {
                if (visit_id == bv.getId()) {
                    visitDate = bv;
                    break;
                }
            }

            if (visitDate != null) {
                rl_booking_start_end.setVisibility(View.VISIBLE);
                tv_visit_day.setVisibility(View.VISIBLE);
                tv_visit_time.setVisibility(View.VISIBLE);

                Calendar calendarNow = Calendar.getInstance();
                calendarNow.set(Calendar.HOUR_OF_DAY, 0);
                calendarNow.set(Calendar.MINUTE, 0);
                calendarNow.set(Calendar.SECOND, 0);
                calendarNow.set(Calendar.MILLISECOND, 0);

                Calendar calendarBooking = Calendar.getInstance();
                calendarBooking.setTime(visitDate.getDateStart());
                calendarBooking.set(Calendar.HOUR_OF_DAY, 0);
                calendarBooking.set(Calendar.MINUTE, 0);
                calendarBooking.set(Calendar.SECOND, 0);
                calendarBooking.set(Calendar.MILLISECOND, 0);

                if (calendarBooking.getTimeInMillis() > calendarNow.getTimeInMillis()) {
                    tv_visit_day.setVisibility(View.VISIBLE);
                } else {
                    tv_visit_day.setVisibility(View.GONE);
                }

                tv_booking_start_date.setText(sdfDateFormat.format(visitDate.getDateStart()));

                String date_time = sdfTimeFormat.format(visitDate.getDateStart()) + " - " + sdfTimeFormat.format(visitDate.getDateEnd());
                tv_booking_start_time.setText(date_time);

                String visit_time = sdfTimeFormat.format(visitDate.getDateStart()) + " - " + sdfTimeFormat.format(visitDate.getDateEnd());
                tv_visit_time.setText(visit_time);

                Calendar mDateBookingCalendar = Calendar.getInstance();
                mDateBookingCalendar.setTime(visitDate.getDateStart());

                Calendar mCalendarWeeksStart = Calendar.getInstance();
                mCalendarWeeksStart.add(Calendar.DATE, 7);

                if (calendarBooking.getTimeInMillis() > calendarNow.getTimeInMillis()) {
                    if (mCalendarWeeksStart.getTime().compareTo(mDateBookingCalendar.getTime()) < 0) {
                        tv_visit_day.setVisibility(View.GONE);
                    } else {
                        String day = MainApplication.sLastActivity.getString(R.string.next) + " " + CustomerUtils.sdfDay.format(visitDate.getDateStart());
                        tv_visit_day.setText(day);
                    }
                }

                tv_reschedule.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tv_reschedule.setEnabled(false);
                        if (MainApplication.isConnected) {
                            try {
                                boolean isShowReschedule = true;
                                // When the window rule is on, rescheduling is allowed only if the
                                // visit starts more than the window from now. With "2" hours the
                                // window is 7,200,000 ms, so a visit 90 minutes away is refused.
                                if (allow_minimum_time_required_before_cancelation) {
                                    long time_section = (long) (Utils.ParseDouble(min_time_required_for_cancelation) * 3600000);
                                    Date now = Calendar.getInstance().getTime();
                                    if ((visitDate.getDateStart().getTime() - now.getTime()) > time_section) {
                                    } else {
                                        isShowReschedule = false;
                                    }
                                }

                                // A booking whose status matches the
                                // untranslatable_statustabs_to_schedule string can always be
                                // rescheduled, whatever the window says.
                                if (booking.getStatus() != null && booking.getStatus().equalsIgnoreCase(getString(R.string.untranslatable_statustabs_to_schedule))) {
                                    isShowReschedule = true;
                                }

                                if (isShowReschedule) {
                                    // Duration in whole minutes from the visit span; a 90-minute
                                    // visit gives 5,400,000 ms divided by 60000, which is 90. The
                                    // dialog also gets the visit id and is_base.
                                    int duration = (int) (visitDate.getDateEnd().getTime() - visitDate.getDateStart().getTime()) / 60000;
                                    RescheduleVisitDialog rescheduleDialog = RescheduleVisitDialog.newInstance(0, booking,
                                            visitDate.getDateStart(), visitDate.getDateEnd(), visitDate.getId(), duration, visitDate.is_base(), new RescheduleVisitDialog.RescheduleCallBack() {
                                                @Override
                                                public void onRefresh() {
                                                    // After the dialog reschedules, the whole booking is
                                                    // fetched again through refresh.
                                                    refresh();
                                                }

                                                @Override
                                                public void onEdit(Date startDate, Date endDate, int mins) {
                                                }
                                            });
                                    rescheduleDialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), "RescheduleDialog");
                                } else {
                                    // A refused reschedule shows the customer-specific text when
                                    // it is set, otherwise the default "too late" string.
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
                            MsgWrapper.MsgNoInternetConnection();
                            tv_reschedule.setEnabled(true);
                        }
                    }
                });

                tv_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tv_cancel.setEnabled(false);
                        if (MainApplication.isConnected) {
                            try {
                                boolean isShowCancel = true;
                                if (allow_minimum_time_required_before_cancelation) {
                                    long time_section = (long) (Utils.ParseDouble(min_time_required_for_cancelation) * 3600000);
                                    Date now = Calendar.getInstance().getTime();
                                    // The cancel window is measured from the earliest visit of the
                                    // whole booking, the first entry of the sorted list, not from
                                    // the visit on screen.
                                    if ((listBookingMultipleDays.get(0).getDateStart().getTime() - now.getTime()) > time_section) {
                                    } else {
                                        isShowCancel = false;
                                    }
                                }

                                if (isShowCancel) {
                                    // The dialog receives the booking and customer ids and the
                                    // token. Afterwards it reports back through refreshCancel,
                                    // which this activity implements.
                                    CancelCustomerBookingDialog cancelCustomerBookingDialog = new CancelCustomerBookingDialog();
                                    Bundle args = new Bundle();
                                    args.putInt("booking_id", booking.getId());
                                    args.putInt("customer_id", booking.getCustomer().getId());
                                    args.putString("access_token", accessToken);
                                    cancelCustomerBookingDialog.setArguments(args);
                                    cancelCustomerBookingDialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), getResources().getString(R.string.cancel));
                                } else {
                                    // When cancel is refused, cancel_text_for_customer is shown
                                    // when set, otherwise the default "too late" string.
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
                            tv_cancel.setEnabled(true);
                            MsgWrapper.MsgNoInternetConnection();
                        }
                    }
                });

                Date d = Calendar.getInstance().getTime();
                long today = d.getTime();

                // Reschedule is offered while this visit's start time is still in the future,
                // compared to the millisecond.
                if (visitDate.getDateStart().getTime() > today) {
                    tv_reschedule.setVisibility(View.VISIBLE);
                } else {
                    tv_reschedule.setVisibility(View.GONE);
                }

                // Cancel depends on the earliest visit still being in the future; with no visits
                // its visibility is left as it was.
                if (!listBookingMultipleDays.isEmpty()) {
                    if (listBookingMultipleDays.get(0).getDateStart().getTime() > today) {
                        tv_cancel.setVisibility(View.VISIBLE);
                    } else {
                        tv_cancel.setVisibility(View.GONE);
                    }
                }
                // Only reached when visitDate is set, which setTracking relies on.
                setTracking();
            } else {
                rl_booking_start_end.setVisibility(View.GONE);
                tv_visit_day.setVisibility(View.GONE);
                tv_visit_time.setVisibility(View.GONE);
                tv_reschedule.setVisibility(View.GONE);
                tv_cancel.setVisibility(View.GONE);
            }
            hideDateAndTimeViews();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * For a booking whose status matches the to-schedule string, the reschedule button becomes
     * "schedule booking" and is forced visible, while the date rows and cancel are hidden. Any
     * other status only resets the button text to "reschedule" and leaves visibility alone.
     */
    private void hideDateAndTimeViews() {
        if (booking.getStatus() != null && booking.getStatus().equalsIgnoreCase(getString(R.string.untranslatable_statustabs_to_schedule))) {
            tv_reschedule.setVisibility(View.VISIBLE);
            tv_reschedule.setText(getString(R.string.schedule_booking));
            rl_booking_start_end.setVisibility(View.GONE);
            tv_visit_day.setVisibility(View.GONE);
            tv_visit_time.setVisibility(View.GONE);
            tv_cancel.setVisibility(View.GONE);
        } else {
            tv_reschedule.setText(getString(R.string.reschedule));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Click handlers disable these views while they open another screen, so returning here
            // turns them back on.
            tv_reschedule.setEnabled(true);
            tv_message_us.setEnabled(true);
            rl_upload_photos.setEnabled(true);
            tv_cancel.setEnabled(true);
            mMapView.onResume();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        try {
            // On the first resume after onCreate, booking is still null and rendering waits for
            // the fetch. Later resumes re-render from the booking already held, without a new
            // request.
            if (booking != null && booking.getCustomer() != null) {
                setData();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The order matters. setDate fills visitDate before setDateFirstView reads it, and
     * setCustomerAndContacts reassigns booking and starts the property fetch. Each step catches
     * its own errors, so one failing section does not stop the others.
     */
    private void setData() {
        try {
            setServices();
            setDate();
            setForms();
            setAddress();
            setCustomerAndContacts(booking);
            setPrice();
            setInstruction();
            setPaymentMethods();
            setDateFirstView();
            // The map is only set up when Play services are available; otherwise the map view is
            // hidden.
            if (CustomerUtils.checkPlayServices()) {
                iniMap();
                mMapView.setVisibility(View.VISIBLE);
            } else {
                mMapView.setVisibility(View.GONE);
            }
            tv_bok_num.setText(booking.getBooking_num());
            // Shows the pending-approval banner while the booking has an unapproved change.
            if (booking.getIs_change()) {
                customer_ll_awaiting_approval.setVisibility(View.VISIBLE);
                customer_txt_error_msg.setText(MainApplication.sLastActivity.getString(R.string.pending_approval));
            } else {
                customer_ll_awaiting_approval.setVisibility(View.GONE);
            }
            tv_bok_status.setText(CustomerUtils.capitalizeEachWord(booking.getStatus()));

            // The recurring-bookings link needs a non-null, non-zero parent id and a
            // booking-number login.
            if (booking.getParent_id() != null && booking.getParent_id() != 0 && loginAsBooking) {
                tv_view_recurring_bookings.setVisibility(View.VISIBLE);
            } else {
                tv_view_recurring_bookings.setVisibility(View.GONE);
            }

            tv_view_recurring_bookings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the bookings list in recurring mode for this booking's parent id.
                    Intent intent = new Intent(NotTodayBookingDetailsActivity.this, CustomerBookingsActivity.class);
                    intent.putExtra("status", "view_recurring_bookings");
                    intent.putExtra("parent_id", booking.getParent_id());
                    startActivity(intent);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    private void setTracking() {
        try {
            // Shows the tracking link for job status values 2 through 5, or when the visit is
            // marked visited. It never hides the link here; the refresh and error paths hide it.
            int status = visitDate.getScheduled_visit_job_status();
            if (status == 2 || status == 3 || status == 4 || status == 5) {
                llTracking.setVisibility(View.VISIBLE);
            }

            if (visitDate.isVisited()) {
                llTracking.setVisibility(View.VISIBLE);
            }
            llTracking.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The timeline screen gets the booking, the visit's contractor and the
                    // booking's coordinates. A base visit sends the string "0" as visit_id; any
                    // other visit sends its own id.
                    Intent webIntent = new Intent(NotTodayBookingDetailsActivity.this, VisitRouteTimelineDetailsActivity.class);
                    webIntent.putExtra("booking_id", booking_id);
                    webIntent.putExtra("booking_num", booking_num);
                    webIntent.putExtra("booking_address", booking.getBooking_address());
                    webIntent.putExtra("contractor_id", visitDate.getContractor_id());
                    webIntent.putExtra("is_today", false);
                    webIntent.putExtra("contractor_avatar", contractor_avatar);
                    webIntent.putExtra("refresh_data", false);
                    if (visitDate.is_base()) {
                        webIntent.putExtra("visit_id", "0");
                    } else {
                        webIntent.putExtra("visit_id", visitDate.getId());
                    }
                    webIntent.putExtra("booking_lat", booking.getLat());
                    webIntent.putExtra("booking_lon", booking.getLon());
                    startActivity(webIntent);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resumes the map and initializes Maps before requesting the map; failures there are recorded
     * but the async request still goes out. onMapReady is called back on this activity.
     */
    private void iniMap() {
        try {
            mMapView.onResume();
            MapsInitializer.initialize(this.getApplicationContext());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        mMapView.getMapAsync(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Map lifecycle errors on pause are only logged, so the activity still pauses
            // normally.
            mMapView.onPause();
        } catch (Exception ex) {
            Log.e("Map Exception", "Exception on Map onPause()");
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            // As in onPause, a failure here is only logged.
            mMapView.onLowMemory();
        } catch (Exception ex) {
            Log.e("Map Exception", "Exception on Map onLowMemory()");
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            // Clears old markers first, since every setData call asks for the map again and would
            // otherwise stack markers.
            googleMap.clear();
            googleMap.getUiSettings().setCompassEnabled(true);
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
            googleMap.getUiSettings().setMapToolbarEnabled(true);
            googleMap.getUiSettings().setZoomGesturesEnabled(true);

            fromBookings(googleMap);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Places one marker in the primary color at the booking's latitude and longitude and zooms to
     * level 10 over a 1 ms animation. The my-location button enabled in onMapReady is switched off
     * again here.
     */
    private void fromBookings(GoogleMap googleMap) {
        try {
            googleMap.getUiSettings().setScrollGesturesEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            LatLng bookingLocation = new LatLng(booking.getLat(), booking.getLon());

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(bookingLocation);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(CustomerUtils.getMarkerBitmapFromView(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary))));
            googleMap.addMarker(markerOptions);
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(bookingLocation, 10f), 1, null);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Public refresh, used after a reschedule. It behaves like the swipe handler: connected hides
     * the sections and fetches again; offline stops the indicator and shows the no-connection
     * panel.
     */
    public void refresh() {
        try {
            if (MainApplication.isConnected) {
                ll_error.setVisibility(View.GONE);
                ll_booking_main_data.setVisibility(View.GONE);
                ll_map.setVisibility(View.GONE);
                llTracking.setVisibility(View.GONE);
                ll_chat.setEnabled(false);
                getBookingDetails(true);
            } else {
                srlBookingDetaisl.setRefreshing(false);
                ll_booking_main_data.setVisibility(View.GONE);
                pb_loading_booking.setVisibility(View.GONE);
                ll_map.setVisibility(View.GONE);
                llTracking.setVisibility(View.GONE);
                ll_chat.setEnabled(false);
                ll_error.setVisibility(View.VISIBLE);
                showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_no_connection_gray_64dp, null),
                        MainApplication.sLastActivity.getString(R.string.No_Connection), MainApplication.sLastActivity.getString(R.string.check_internet_connection_and_click_try_again));
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Called by the cancel dialog. It marks the booking cancelled locally and redraws only the
     * status and prices, without asking the server again.
     */
    @Override
    public void refreshCancel() {
        try {
            booking.setStatus(MainApplication.sLastActivity.getString(R.string.statustabs_cancelled));
            tv_bok_status.setText(MainApplication.sLastActivity.getString(R.string.statustabs_cancelled));
            setPrice();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // After arriving from the upload-image service there may be no screen behind this one,
            // so it opens the menu for account logins or the booking-number login screen, then
            // finishes.
            if (isFromUploadImageService) {
                Intent intent;
                if (CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(this)) {
                    intent = new Intent(this, MenuItemsActivity.class);
                } else {
                    intent = new Intent(this, LoginWithBookingNumber.class);
                    intent.putExtra("from_login", true);
                }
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the picker with data is handled; anything else goes
        // straight to super.
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && data != null) {
            try {
                ArrayList<ImageRequestObjectBookingDetails> mGalleryImagesPaths = (ArrayList<ImageRequestObjectBookingDetails>) data.getSerializableExtra("images");

                if (mGalleryImagesPaths != null) {
                    // Each picked image becomes a local Image. Its type and service are parsed
                    // with Integer.parseInt, so a non-numeric value throws and stops the whole
                    // batch in the catch below. Count is 1 when there is a comment and 0
                    // otherwise.
                    for (int i = 0; i < mGalleryImagesPaths.size(); i++) {
                        Image image = new Image();
                        image.setBooking(booking);
                        image.setTag(Integer.parseInt(mGalleryImagesPaths.get(i).getImageType()));
                        image.setIslocal(true);
                        image.setImagePath(mGalleryImagesPaths.get(i).getImageFile());
                        image.setImageComment(mGalleryImagesPaths.get(i).getComment() != null ? mGalleryImagesPaths.get(i).getComment() : "");

                        if (mGalleryImagesPaths.get(i).getService() != null && !mGalleryImagesPaths.get(i).getService().equalsIgnoreCase("")) {
                            image.setService(Integer.parseInt(mGalleryImagesPaths.get(i).getService()));
                        }

                        if (mGalleryImagesPaths.get(i).getComment() != null && !mGalleryImagesPaths.get(i).getComment().equalsIgnoreCase(""))
                            image.setCount(1);
                        else
                            image.setCount(0);

                        image.setCreatedBy(booking.getCustomer().getFirst_name1());
                        image.setImageCreated(new Date());

                        // Each image is inserted at index 0, so a batch a, b ends up as b, a ahead
                        // of the existing images.
                        instructionImages.add(0, image);
                    }

                    rl_instructions_image.setVisibility(View.VISIBLE);
                    instructionsImagesAdapter = new InstructionsImagesBookingDetailsAdapter(instructionImages, this, booking);
                    rl_instructions_image.setAdapter(instructionsImagesAdapter);
                    // Makes the next setInstruction skip the server reload once, so these local
                    // images are not replaced right after returning.
                    isResume = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request runs on its own thread, and only when connected. setImage moves the result onto
     * the UI thread.
     */
    public void getBookingImages(final Booking booking) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (MainApplication.isConnected) {
                        GetBookingImagesResponse getBookingImagesResponse = RequestWrapper.getCustomerBookingImages(booking_id, booking.getCustomer().getId(), accessToken);

                        setImage(getBookingImagesResponse);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }).start();
    }

    public void setImage(final GetBookingImagesResponse getBookingImagesResponse) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only an authorized response is used. Images whose thumbnail path equals the
                    // number_zero string resource are left out, and each kept image is linked to
                    // the current booking.
                    if (getBookingImagesResponse != null && getBookingImagesResponse.getAuthrezed()) {
                        List<Image> ImageResponses = getBookingImagesResponse.getResult();
                        List<Image> sub = new ArrayList<>();

                        if (ImageResponses != null && !ImageResponses.isEmpty()) {
                            for (int i = 0; i < ImageResponses.size(); i++) {
                                Image image = ImageResponses.get(i);
                                image.setBooking(booking);

                                if (!image.getThumbnailPath().equals(getResources().getString(R.string.number_zero)))
                                    sub.add(image);
                            }
                            setInstructionImages(sub);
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

    /**
     * Shows the booking description as HTML unless it is blank or exactly "<p><br></p>". It also
     * prints yes or no for free parking, where only the value 1 means yes.
     */
    private void setInstruction() {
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

            // Auto-measure lets the horizontal image row size itself inside the scroll view, and
            // setHasFixedSize(false) allows its height to change as images load.
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false) {
                @Override
                public boolean isAutoMeasureEnabled() {
                    return true;
                }
            };
            rl_instructions_image.setLayoutManager(layoutManager);
            rl_instructions_image.setNestedScrollingEnabled(false);
            rl_instructions_image.setHasFixedSize(false);

            // A true flag reloads the server images; a false flag, set by onActivityResult, is
            // consumed here and skips one reload.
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

    /**
     * Replaces instructionImages with the server list and hides the row when it is empty. The
     * adapter is built on the incoming list, while instructionImages keeps its own copy for
     * onActivityResult to prepend to.
     */
    private void setInstructionImages(List<Image> list) {
        try {
            if (isResume) {
                instructionImages.clear();
                if (list != null && !list.isEmpty()) {
                    instructionImages.addAll(list);
                    rl_instructions_image.setVisibility(View.VISIBLE);
                } else {
                    rl_instructions_image.setVisibility(View.GONE);
                }
                instructionsImagesAdapter = new InstructionsImagesBookingDetailsAdapter(list, this, booking);
                rl_instructions_image.setAdapter(instructionsImagesAdapter);
            } else {
                isResume = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * synchronized only covers starting the thread, not the request itself. The parameter shadows
     * the isResume field; when it is false the sections become visible but setData is not called.
     */
    public synchronized void getBookingDetails(final boolean isResume) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CustomerGetBookingDetailsResponse getBookingDetailsResponse = new CustomerGetBookingDetailsResponse();
                    if (MainApplication.isConnected) {
                        // The customer id is sent as a string, and the refresh indicator is
                        // stopped on the UI thread as soon as the call returns, whatever the
                        // result.
                        getBookingDetailsResponse = RequestWrapper.getCustomerBookingDetails("" + booking_id, accessToken, String.valueOf(customerId));
                        if (MainApplication.sLastActivity != null)
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (srlBookingDetaisl != null)
                                        srlBookingDetaisl.setRefreshing(false);
                                }
                            });
                    } else {
                        NotTodayBookingDetailsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                srlBookingDetaisl.setRefreshing(false);
                                // When the device goes offline between the check and this point, an error
                                // dialog is shown whose button finishes the activity.
                                MsgWrapper.showErrorDialog(getString(R.string.please_check_you_internet_connection_and_try_again), NotTodayBookingDetailsActivity.this).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        finish();
                                    }
                                });
                            }
                        });
                    }
                    // Success needs a non-empty result list, and only its first booking is used.
                    if (getBookingDetailsResponse != null && getBookingDetailsResponse.getResult() != null && getBookingDetailsResponse.getResult().getResult() != null && getBookingDetailsResponse.getResult().getResult().size() > 0) {
                        booking = getBookingDetailsResponse.getResult().getResult().get(0);
                        if (MainApplication.sLastActivity != null)
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ll_booking_main_data.setVisibility(View.VISIBLE);
                                        ll_map.setVisibility(View.VISIBLE);
                                        pb_loading_booking.setVisibility(View.GONE);
                                        ll_chat.setEnabled(true);
                                        if (isResume)
                                            setData();
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        e.printStackTrace();
                                    }
                                }
                            });
                    } else {
                        if (MainApplication.sLastActivity != null)
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ll_booking_main_data.setVisibility(View.GONE);
                                        ll_map.setVisibility(View.GONE);
                                        llTracking.setVisibility(View.GONE);
                                        pb_loading_booking.setVisibility(View.GONE);
                                        ll_chat.setEnabled(false);
                                        ll_error.setVisibility(View.VISIBLE);
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        e.printStackTrace();
                                    }
                                }
                            });

                        // Fills the error panel with the server-error icon and text; showErrorView
                        // posts itself to the UI thread.
                        showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null),
                                MainApplication.sLastActivity.getString(R.string.Server_error), MainApplication.sLastActivity.getString(R.string.try_again_later));
                    }
                } catch (final Exception e) {
                    // Any exception in the fetch or parsing shows the server-error panel, posted
                    // through sLastActivity when it is non-null.
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ll_booking_main_data.setVisibility(View.GONE);
                                ll_map.setVisibility(View.GONE);
                                llTracking.setVisibility(View.GONE);
                                pb_loading_booking.setVisibility(View.GONE);
                                ll_chat.setEnabled(false);
                                ll_error.setVisibility(View.VISIBLE);
                                showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null),
                                        MainApplication.sLastActivity.getString(R.string.Server_error), MainApplication.sLastActivity.getString(R.string.try_again_later));
                            }
                        });
                    }
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Lists the invoice's payment methods, and hides the section when there is no invoice or the
     * method list is null or empty.
     */
    private void setPaymentMethods() {
        try {
            rv_payments.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            rv_payments.setNestedScrollingEnabled(false);
            if (booking.getInvoices() != null && booking.getInvoices().getPaymentMethod() != null && !booking.getInvoices().getPaymentMethod().isEmpty()) {
                BookingDetailsPaymentMethodAdapter adapter = new BookingDetailsPaymentMethodAdapter(booking.getInvoices().getPaymentMethod(),
                        NotTodayBookingDetailsActivity.this);
                rv_payments.setAdapter(adapter);
                rl_payment.setVisibility(View.VISIBLE);
            } else {
                rl_payment.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Sets the panel's icon and text on the UI thread. Try again does nothing while offline; when
     * connected it shows the spinner, hides the panel and fetches again.
     */
    private void showErrorView(final Drawable icon, final String error_title, final String error_description) {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    img_error_icon.setImageDrawable(icon);
                    tv_error_msg.setText(error_title);
                    tv_error_description.setText(error_description);
                    btn_try_again.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (MainApplication.isConnected) {
                                pb_loading_booking.setVisibility(View.VISIBLE);
                                ll_error.setVisibility(View.GONE);
                                getBookingDetails(true);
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

    /**
     * Adds amount plus tip for each payment that is neither approved nor deleted. Payments of 50
     * with a 5 tip (unapproved) and 30 (approved) give 55. It returns 0 when there is no invoice
     * or payment list.
     */
    private double getTotalOfUnapprovedPayments() {
        double total_unapproved = 0;
        try {
            if (booking.getInvoices() != null && booking.getInvoices().getPayments() != null) {
                for (Payments p : booking.getInvoices().getPayments()) {
                    if (!p.getIs_approved() && !p.getIs_deleted()) {
                        total_unapproved += p.getAmount() + p.getTip_amount();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return total_unapproved;
    }

    /**
     * Same rule for refunds, using the refund tip. A failure partway through returns the sum
     * reached so far.
     */
    private double getTotalOfUnapprovedRefunds() {
        double refunds_unapproved = 0;
        try {
            if (booking.getInvoices() != null && booking.getInvoices().getRefunds() != null) {
                for (Refunds r : booking.getInvoices().getRefunds()) {
                    if (!r.getIs_approved() && !r.getIs_deleted()) {
                        refunds_unapproved += r.getAmount() + r.getRefund_tip();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return refunds_unapproved;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Uses the today-screen menu, whose refresh item is handled below.
        getMenuInflater().inflate(R.menu.customer_today_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than refresh go to the superclass. Refresh shows the spinner and fetches
        // again, or shows the no-connection panel, and always reports the item as handled.
        if (item.getItemId() != R.id.customer_today_menu_refresh) {
            return super.onOptionsItemSelected(item);
        }
        try {
            if (MainApplication.isConnected) {
                ll_booking_main_data.setVisibility(View.GONE);
                ll_map.setVisibility(View.GONE);
                llTracking.setVisibility(View.GONE);
                pb_loading_booking.setVisibility(View.VISIBLE);
                ll_error.setVisibility(View.GONE);
                ll_chat.setEnabled(false);
                getBookingDetails(true);
            } else {
                ll_booking_main_data.setVisibility(View.GONE);
                ll_map.setVisibility(View.GONE);
                llTracking.setVisibility(View.GONE);
                pb_loading_booking.setVisibility(View.GONE);
                ll_chat.setEnabled(false);
                ll_error.setVisibility(View.VISIBLE);
                showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_no_connection_gray_64dp, null),
                        MainApplication.sLastActivity.getString(R.string.No_Connection), MainApplication.sLastActivity.getString(R.string.check_internet_connection_and_click_try_again));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
