/*
 * Shows one estimate (quote) of a booking: its customer, job address, service rows and price
 * breakdown, with actions to edit the job address, add a service, open the estimate chat or jump
 * to the booking. onCreate binds the views, then afterInject loads the estimate and its booking
 * from the estimate ID in the intent, and afterViews paints the header, address, services and
 * totals and attaches the listeners. If the estimate or booking is missing, afterInject sends the
 * user to the dashboard. If the logged-in user may not see billing info, it opens the booking
 * screen instead. The booking field is shared state: the accept-services snackbar, the
 * address-edit callback, activity results and the interface callbacks replace or re-read it, then
 * redraw through setAddress or refreshBookingServices, which ends in servicesPrice.
 * Swipe-to-refresh reloads the estimate and booking on a background thread and stops the spinner
 * through onLoadComplete.
 */
package au.jallemex.app.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.jallemex.app.R;
import au.jallemex.app.Utils.AcceptAndRejectHandler;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.bookingDetails.AddEditBookingAddressActivity;
import au.jallemex.app.activity.bookingDetails.AddServiceActivity;
import au.jallemex.app.adapter.bookingdetails.BookingDetailsBillingServicesListBaseAdapter;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingDifferentTaxRate;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.db.table.CustomerContact;
import au.jallemex.app.db.table.Estimate;
import au.jallemex.app.db.table.Payments;
import au.jallemex.app.db.table.Refunds;
import au.jallemex.app.dialog.DialogAccessRequestConfirm;
import au.jallemex.app.interfaces.BookingDetailsAddEditActionsCallBack;
import au.jallemex.app.interfaces.EditBookingCallBack;
import au.jallemex.app.interfaces.OnAcceptServices;
import au.jallemex.customer.utils.CustomerUtils;

import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the add/edit callback interface, so its refresh methods can redraw this screen from
 * either the booking field or a booking passed in.
 */
public class EstimatesDetailesActivity extends BaseActivity implements BookingDetailsAddEditActionsCallBack {
    LayoutInflater inflater;
    Toolbar myToolbar;
    RelativeLayout estimateActivityActionbar;
    ImageView tvBack;
    TextView tvEstimateStatus, tvEstimateNumber;
    TextView tvBookingNum;
    ViewGroup cvBookingNumber;
    /**
     * Handed to the adapter once and never replaced; every refresh clears and refills this same
     * list, so the adapter keeps reading the current rows.
     */
    ArrayList<BookingService> bookingServiceList = new ArrayList<>();
    BookingDetailsBillingServicesListBaseAdapter invoiceServicesListAdapter;
    TextView tv_customer_name, tv_booking_address, tv_edit_address;
    ExpandableHeightListView rv_services;
    TextView tv_sub_total, tv_paid_amount, tv_discount, tv_total, tv_balance_due, tv_refund, tv_promo, tv_first_time_offer,
            add_service, tv_unApprove, tv_MinPrice, tv_GST_name, tv_GST, tv_first_time_offer_label, tv_promo_label, tv_change_estimate_num;
    ViewGroup ll_discount, ll_refund, ll_promo, ll_first_offer, ll_unApprove, ll_minPrice, ll_tax, ll_chat;
    ProgressBar pb_add_service;
    /**
     * estimateID comes from the intent extra (-1 when absent) and is reused by updatedData to
     * reload; bookingID mirrors the booking's ID.
     */
    int bookingID, estimateID;
    /**
     * The estimate's booking, read by every price, address and edit check; afterInject,
     * updatedData, the accept-services callback and refreshBookingServices reassign it.
     */
    Booking booking;
    Estimate estimate;
    ViewGroup ll_call_out_fee, ll_cancellation_fee, ll_unApprove_refund;
    TextView tv_call_out_fee, tv_cancellation_fee, tv_unApprove_refund, tv_estimate_details;
    /**
     * Request codes checked in onActivityResult; a RESULT_OK for either one redraws the services
     * from the current booking.
     */
    private static final int ADD_SERVICE_REQUEST_CODE = 1001;
    private static final int EDIT_SERVICE_REQUEST_CODE = 3001;

    SwipeRefreshLayout srl_estimate_detailes_activity;
    ViewGroup rl_customer_billing_info;

    /**
     * Fills estimate and booking before any view is painted; afterViews dereferences both, so this
     * must run first. Any exception is only printed, leaving the fields as they were.
     */
    public void afterInject() {
        try {
            estimateID = getIntent().getIntExtra("estimateID", -1);
            estimate = Estimate.getEstimateByID(estimateID);
            // With no estimate there is nothing to show, so the user goes to the dashboard and
            // this method returns before touching the booking.
            if (estimate == null) {
                startActivity(new Intent(this, ContractorDashBoardNew.class));
                finish();
                return;
            }
            // When the estimate has no booking, bookingID and booking keep their previous values,
            // and the null check below catches the missing booking on first load.
            if (estimate.getBooking() != null) {
                bookingID = estimate.getBooking().getId();
                booking = estimate.getBooking();
            }
            if (booking == null) {
                startActivity(new Intent(this, ContractorDashBoardNew.class));
                finish();
                return;
            }
            // The user check guards against no login; a user without billing visibility is sent to
            // the plain booking details screen for the same booking, and this screen finishes.
            if (MainApplication.getLoginUser() != null) {

                if (!MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                    Intent newScreenIntent = new Intent(this, BookingDetailesActivityNew.class);
                    newScreenIntent.putExtra("bookingID", booking.getId());
                    startActivity(newScreenIntent);
                    finish();
                }
            }
            // Registers a listener so an address saved elsewhere redraws the name and address here
            // through refreshBookingAddress.
            EditBookingCallBack.getInstance().setEditBookingListener(new EditBookingCallBack.EditAddressCallBack() {
                @Override
                public void onSuccessEditAddress(Booking booking) {
                    refreshBookingAddress(booking);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout reuses invoice-style ids for the header (invoiceActivityActionbar,
        // tvInvoiceNumber, tvInvoiceStatus); here they hold the estimate's number and status.
        setContentView(R.layout.activity_estimates_detailes);//setup layout
        myToolbar = findViewById(R.id.my_toolbar);//setup toolbar
        estimateActivityActionbar = findViewById(R.id.invoiceActivityActionbar);
        tv_change_estimate_num = findViewById(R.id.tv_change_invoice_num);
        tvBack = findViewById(R.id.tv_back);
        tvEstimateNumber = findViewById(R.id.tvInvoiceNumber);
        tvEstimateStatus = findViewById(R.id.tvInvoiceStatus);
        tvBookingNum = findViewById(R.id.activity_estimate_details_tvBookingNum);
        cvBookingNumber = findViewById(R.id.activity_estimate_details_cvBookingNum);
        tv_customer_name = findViewById(R.id.tv_customer_name);
        tv_booking_address = findViewById(R.id.tv_booking_address);
        tv_edit_address = findViewById(R.id.tv_edit_address);
        add_service = findViewById(R.id.add_service);
        pb_add_service = findViewById(R.id.pb_add_service);
        rv_services = findViewById(R.id.rv_services);
        tv_sub_total = findViewById(R.id.tv_sub_total);
        tv_discount = findViewById(R.id.tv_discount);
        tv_GST = findViewById(R.id.tv_GST);
        tv_GST_name = findViewById(R.id.tv_GST_name);
        tv_total = findViewById(R.id.tv_total);
        tv_paid_amount = findViewById(R.id.tv_paid_amount);
        tv_balance_due = findViewById(R.id.tv_balance_due);
        tv_refund = findViewById(R.id.tv_refund);
        tv_cancellation_fee = findViewById(R.id.tv_cancellation_fee);
        tv_call_out_fee = findViewById(R.id.tv_call_out_fee);
        ll_discount = findViewById(R.id.ll_discount);
        ll_refund = findViewById(R.id.ll_refund);
        ll_call_out_fee = findViewById(R.id.ll_call_out_fee);
        ll_cancellation_fee = findViewById(R.id.ll_cancellation_fee);
        ll_unApprove = findViewById(R.id.ll_unApprove);
        tv_unApprove = findViewById(R.id.tv_unApprove);
        tv_promo = findViewById(R.id.tv_promo);
        ll_promo = findViewById(R.id.ll_promo);
        tv_promo_label = findViewById(R.id.tv_promo_label);
        tv_first_time_offer = findViewById(R.id.tv_first_time_offer);
        tv_first_time_offer_label = findViewById(R.id.tv_first_time_offer_label);
        ll_first_offer = findViewById(R.id.ll_first_offer);
        srl_estimate_detailes_activity = findViewById(R.id.srl_estimate_detailes_activity);
        ll_unApprove_refund = findViewById(R.id.ll_unApprove_refund);
        tv_unApprove_refund = findViewById(R.id.tv_unApprove_refund);
        tv_MinPrice = findViewById(R.id.tv_MinPrice);
        ll_minPrice = findViewById(R.id.ll_minPrice);
        ll_tax = findViewById(R.id.ll_tax);
        ll_chat = findViewById(R.id.ll_chat);
        tv_estimate_details = findViewById(R.id.tv_estimate_details);
        rl_customer_billing_info = findViewById(R.id.rl_customer_billing_info);


        // The shared details heading is given the quote title for this screen.
        tv_estimate_details.setText(getString(R.string.quote_details));

        // The inflater comes from the application context, not from this activity.
        inflater = (LayoutInflater) MainApplication.sContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setSupportActionBar(myToolbar);
        Utils.setHardwareAcceleratedON(getWindow());
        // Order matters: afterViews reads estimate and booking, which only afterInject sets.
        afterInject();
        afterViews();
    }

    /**
     * Paints the screen and attaches listeners. An exception anywhere in here, such as a null
     * estimate or booking, is caught and the activity finishes rather than staying half drawn.
     */
    public void afterViews() {
        try {
            // The control for changing the estimate number is hidden on this screen.
            tv_change_estimate_num.setVisibility(View.GONE);

            // The header colour defaults to the primary colour and changes only for the draft and
            // booking estimate types; other types and a null type keep the default. The same
            // colour tints the action bar, status badge, refresh spinner and Add Service text.
            int imageResourceResultInvoice = ContextCompat.getColor(this, R.color.colorPrimary);
            if (estimate.getEstimate_type() != null) {
                switch (estimate.getEstimate_type()) {
                    case draft:
                        imageResourceResultInvoice = ContextCompat.getColor(this, R.color.estimatestupedraft);
                        break;
                    case booking:
                        imageResourceResultInvoice = ContextCompat.getColor(this, R.color.estimatestupebooking);
                        break;
                }
            }

            estimateActivityActionbar.setBackgroundColor(imageResourceResultInvoice);
            tvEstimateStatus.setBackgroundColor(imageResourceResultInvoice);
            srl_estimate_detailes_activity.setColorSchemeColors(imageResourceResultInvoice);
            add_service.setTextColor(imageResourceResultInvoice);
            // The status bar colour is derived from the header colour by
            // Utils.changeStatusBarColor; the window flags let the app paint the status bar itself
            // on Lollipop and newer.
            int colorBlack = Utils.changeStatusBarColor(imageResourceResultInvoice);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window2 = getWindow();
                window2.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window2.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window2.setStatusBarColor(colorBlack);
            }
            tvEstimateNumber.setText(estimate.getEstimate_number());

            // The badge shows the type name with each word capitalised, and the unknown type shows
            // an empty badge. With a null type the badge text is never set, so it keeps the
            // layout's text.
            String estimateStatus = "";
            if (estimate.getEstimate_type() != null) {
                estimateStatus = Utils.capitalizeEachWord(estimate.getEstimate_type().toString());
                switch (estimate.getEstimate_type()) {
                    case unknown:
                        estimateStatus = "";
                        break;
                }
                tvEstimateStatus.setText(estimateStatus);
            }

            tvBookingNum.setText(booking.getBooking_num());

            // Chat opens a discussion of type "estimate" keyed by estimateID. It launches from
            // MainApplication.sLastActivity, not this activity, and only when MainApplication
            // reports a connection; offline it shows the no-internet message.
            ll_chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MainApplication.isConnected) {
                        Intent intent = new Intent(MainApplication.sLastActivity, DiscussionBookingActivity.class);
                        intent.putExtra("type", "estimate");
                        intent.putExtra("type_id", estimateID);
                        MainApplication.sLastActivity.startActivity(intent);
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            });
            setAddress(booking);
            // The adapter is built only when the booking has at least one service, so with none
            // the list gets no adapter and later refreshes have nothing to notify.
            if (booking.getBookingService() != null && booking.getBookingService().size() > 0) {
                bookingServiceList.clear();
                bookingServiceList.addAll(booking.getBookingService());
                invoiceServicesListAdapter = new BookingDetailsBillingServicesListBaseAdapter(this, getSupportFragmentManager(), bookingServiceList, booking);
                rv_services.setAdapter(invoiceServicesListAdapter);
                rv_services.setExpanded(true);
            }

            // Totals are drawn after the service list so both come from the same booking.
            servicesPrice();

            // Pulling down runs refresh, which reloads data off the main thread; onLoadComplete
            // later stops the spinner.
            srl_estimate_detailes_activity.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                }
            });

            // Editing the address runs five checks in order, each failure with its own response. A
            // service must be assigned to the logged user (else a snackbar). Services must be
            // accepted (else a snackbar offering to accept them). Edit rules must allow it (else
            // an access request when online). The user must provide the service in that city (else
            // an alert). Address rules must allow the address (else an alert). Only when all pass
            // is the editor opened for the job address at position 0.
            tv_edit_address.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (BookingService.canEditBookingIfOneServiceAssignedToLoggedUser(booking.getId())) {
                        if (BookingService.canEditBookingIfServicesIsAccepted(booking.getId())) {
                            if (Utils.editRulesNew(booking)) {
                                if (Utils.isAllowServices(booking)) {
                                    if (Utils.addressRules(booking)) {
                                        try {
                                            Intent intent = new Intent(EstimatesDetailesActivity.this, AddEditBookingAddressActivity.class);
                                            intent.putExtra("booking_id", booking.getId());
                                            intent.putExtra("isJobAddress", true);
                                            intent.putExtra("isAdd", false);
                                            intent.putExtra("position", 0);
                                            startActivity(intent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    } else {
                                        // The alert is built on MainApplication.sLastActivity and
                                        // only closes itself on OK.
                                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainApplication.sLastActivity);
                                        alertDialog.setMessage(R.string.customer_address_can_not_edited);

                                        alertDialog.setPositiveButton(getString(R.string.ok_).toUpperCase(),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                        alertDialog.create().show();
                                    }
                                } else {
                                    MsgWrapper.showAlertDialog(getString(R.string.edit_denied),
                                            getString(R.string.you_do_not_provide_this_service_in_this_city), EstimatesDetailesActivity.this);
                                }
                            } else {
                                // When the edit rules refuse, the user may request access for this
                                // booking through DialogAccessRequestConfirm, which needs a
                                // connection; offline it shows the offline request-access message.
                                if (MainApplication.isConnected) {
                                    try {
                                        DialogAccessRequestConfirm editQuestionJobRateDialog = new DialogAccessRequestConfirm();
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("booking_id", booking.getId());
                                        editQuestionJobRateDialog.setArguments(bundle);
                                        editQuestionJobRateDialog.show(getSupportFragmentManager(), "AccessRequestConfirm");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                } else {
                                    MsgWrapper.MsgInternetIsOfflineRequestAccess();
                                }
                            }
                        } else {
                            // The snackbar stays for 4000 ms. Its text may run to three lines
                            // instead of being cut short, and its Accept action accepts the
                            // rejected services in place.
                            try {
                                Snackbar snackbar = Snackbar
                                        .make(v, MainApplication.sLastActivity.getString(R.string.services_must_be_accepted), Snackbar.LENGTH_LONG).setDuration(4000);
                                View snackBarView = snackbar.getView();
                                TextView snackTextView = snackBarView.findViewById(R.id.snackbar_text);
                                snackTextView.setMaxLines(3);
                                snackbar.setAction(R.string.accept,
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                try {
                                                    // After the services are accepted, the booking is
                                                    // re-read by ID on the UI thread. The screen is
                                                    // redrawn only if the foreground activity is still
                                                    // an estimates details screen, since the user may
                                                    // have left.
                                                    AcceptAndRejectHandler acceptAndRejectHandler = new AcceptAndRejectHandler(booking.getId(), MainApplication.sLastActivity);
                                                    acceptAndRejectHandler.acceptTheRejectedServices(new OnAcceptServices() {
                                                        @Override
                                                        public void onSuccess() {
                                                            if (MainApplication.sLastActivity != null) {
                                                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        booking = Booking.getByID(booking.getId());
                                                                        if (MainApplication.sLastActivity instanceof EstimatesDetailesActivity) {
                                                                            ((EstimatesDetailesActivity) MainApplication.sLastActivity).refreshBooking(booking);
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                }

                                            }
                                        });
                                // The action colour follows the booking status, with an empty
                                // status used when there is no booking.
                                snackbar.setActionTextColor(AllowedBookingStatus.getColorByStatus(booking != null ? booking.getStatus() : ""));
                                snackbar.show();

                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    } else {
                        MsgWrapper.showSnackBar(v, getString(R.string.bookings_in_job_requests_can_not_be_edited));
                    }
                }
            });
            // Add Service checks that a service is assigned to the logged user, then the edit
            // rules. When ContractorServices counts zero for the logged user, the services are
            // fetched first on a background thread while a ring progress replaces the button, then
            // AddServiceActivity opens on the UI thread. Otherwise it opens at once. Either way
            // the result returns to onActivityResult under ADD_SERVICE_REQUEST_CODE.
            add_service.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (BookingService.canEditBookingIfOneServiceAssignedToLoggedUser(booking.getId())) {

                        if (Utils.editRulesNew(booking)) {
                            if (ContractorServices.getContractorServicesCount(MainApplication.getLoginUser()) != 0) {
                                try {
                                    Intent intent = new Intent(add_service.getContext(), AddServiceActivity.class);
                                    intent.putExtra("bookingId", booking.getId());
                                    startActivityForResult(intent, ADD_SERVICE_REQUEST_CODE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            } else {
                                // Fetching contractor services needs a connection; offline, the
                                // booking-service offline message is shown and nothing opens.
                                if (MainApplication.isConnected) {
                                    MsgWrapper.showRingProgress(pb_add_service, add_service);
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // saveContractorServices runs on this worker thread so
                                            // the fetch stays off the UI thread; the progress is
                                            // dismissed once it returns.
                                            HelloActivity.saveContractorServices();
                                            MsgWrapper.dismissRingProgress(pb_add_service, add_service);
                                            if (MainApplication.sLastActivity != null) {
                                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        try {
                                                            Intent intent = new Intent(add_service.getContext(), AddServiceActivity.class);
                                                            intent.putExtra("bookingId", booking.getId());
                                                            startActivityForResult(intent, ADD_SERVICE_REQUEST_CODE);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            FirebaseCrashlytics.getInstance().recordException(e);
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }).start();
                                } else {
                                    MsgWrapper.MsgInternetIsOfflineBookingService();
                                }
                            }
                        } else {
                            // As with the address, refused edit rules lead to an access request
                            // for this booking when online.
                            if (MainApplication.isConnected) {
                                try {
                                    DialogAccessRequestConfirm editQuestionJobRateDialog = new DialogAccessRequestConfirm();
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("booking_id", booking.getId());
                                    editQuestionJobRateDialog.setArguments(bundle);
                                    editQuestionJobRateDialog.show(getSupportFragmentManager(), "AccessRequestConfirm");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            } else {
                                MsgWrapper.MsgInternetIsOfflineRequestAccess();
                            }
                        }
                    } else {
                        MsgWrapper.showSnackBar(v, getString(R.string.bookings_in_job_requests_can_not_be_edited));
                    }
                }
            });

            tvBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            // Tapping the booking number opens the booking details for this booking; this screen
            // is not finished, so Back returns here.
            cvBookingNumber.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent newScreenIntent = new Intent(EstimatesDetailesActivity.this, BookingDetailesActivityNew.class);
                    newScreenIntent.putExtra("bookingID", booking.getId());
                    startActivity(newScreenIntent);
                }
            });

            // Records this booking's ID under the last-booking-details preference, clearing the
            // old value first.
            SharedPreferenceConstant.clearSPLastBookingDetailsActivityNewBookingID(this);
            SharedPreferenceConstant.setLastBookingDetailsActivityNewBookingID(this, booking.getId());

        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Builds the customer name and address text. When address rules allow, the unit, street number
     * and street line plus the full name are shown; otherwise only the first name. Suburb,
     * postcode and state are shown in both cases, and null or whitespace-only parts are skipped.
     * For example, unit 3, number 12, King St, Newtown, 2042, NSW gives "3, 12 King St \nNewtown
     * 2042 NSW ".
     */
    private void setAddress(Booking booking) {
        StringBuilder address = new StringBuilder();
        String customer_name = "";
        if (booking != null) {
            if (booking.getCustomer() != null) {

                if (Utils.addressRules(booking)) {
                    if (booking.getCustomer().getUnit_lot_number() != null && !booking.getCustomer().getUnit_lot_number().trim().equalsIgnoreCase("")) {
                        address.append(booking.getCustomer().getUnit_lot_number()).append(", ");
                    }
                    if (booking.getCustomer().getStreet_number() != null && !booking.getCustomer().getStreet_number().trim().equalsIgnoreCase("")) {
                        address.append(booking.getCustomer().getStreet_number()).append(" ");
                    }
                    if (booking.getCustomer().getStreet_address() != null && !booking.getCustomer().getStreet_address().trim().equalsIgnoreCase("")) {
                        address.append(booking.getCustomer().getStreet_address()).append(" \n");
                    }

                    customer_name = booking.getCustomer().getName();
                } else {
                    customer_name = booking.getCustomer().getFirst_name1();
                }
                if (booking.getCustomer().getSuburb() != null && !booking.getCustomer().getSuburb().trim().equalsIgnoreCase("")) {
                    address.append(booking.getCustomer().getSuburb()).append(" ");
                }
                if (booking.getCustomer().getPostcode() != null && !booking.getCustomer().getPostcode().trim().equalsIgnoreCase("")) {
                    address.append(booking.getCustomer().getPostcode()).append(" ");
                }
                if (booking.getCustomer().getState() != null && !booking.getCustomer().getState().trim().equalsIgnoreCase("")) {
                    address.append(booking.getCustomer().getState()).append(" ");
                }

                // With no customer, the address view keeps its previous text while the name below
                // is cleared to empty; a null booking likewise only clears the name.
                tv_booking_address.setText(address.toString());
            }
        }
        tv_customer_name.setText(customer_name);
    }

    /**
     * Computes and writes the price breakdown from booking: subtotal (raised to the minimum price
     * when allowed), tax lines, total (the quote), paid, balance, fees, refunds, promo, first-time
     * offer and unapproved payments and refunds. Each optional row is shown only when its amount
     * is above zero, so a zero amount hides the row and a negative one hides it too.
     */
    private void servicesPrice() {

        double quote;
        double discount_included;
        double sub_total;
        double paid_amount;
        double balance_due;
        double call_out_fee;
        double cancellation_fee;
        double unApprove = 0;
        double unApprove_refund = 0;

        discount_included = booking.getDiscount_included();
        call_out_fee = booking.getCall_out_fee();
        cancellation_fee = booking.getCancellation_fee();

        double promo = booking.getReferral_code_discount();

        // Unapproved refunds count amount plus refunded tip; for example, refunds of 30 + 0 and 10
        // + 2 give 42. A null or empty list leaves 0 and hides the row.
        List<Refunds> un_approve_refunds = Refunds.getUnapprovedRefundsByBookingID(booking.getId());

        if (un_approve_refunds != null && !un_approve_refunds.isEmpty()) {
            for (Refunds r : un_approve_refunds) {
                unApprove_refund += r.getAmount() + r.getRefund_tip();
            }
        }

        // Unapproved payments likewise count amount plus tip; for example, 40 + 5 and 20 + 0 give
        // 65.
        List<Payments> un_approve_payments = Payments.getUnapprovedPaymentsByBookingID(booking.getId());
        if (un_approve_payments != null && !un_approve_payments.isEmpty()) {
            for (Payments p : un_approve_payments) {
                unApprove += p.getAmount() + p.getTip_amount();
            }
        }

        String subTotalString;
        // Both sync branches apply the same minimum-price rule and differ only in which precision
        // formatter shows the minimum price. With subtotal 80, minimum 100 and the minimum
        // considered, the subtotal shows 100 and the minimum row appears. A subtotal of 120 hides
        // the row. A minimum of 0 lifts a subtotal at or below 0 to 0 and keeps the row hidden.
        if (booking.isSyncStatus()) {
            sub_total = booking.getSub_total();
            quote = booking.getQoute();
            if (booking.getSub_total() <= booking.getMinPrice() && booking.getConsiderMinPrice()) {
                sub_total = booking.getMinPrice();
                tv_MinPrice.setText(Utils.setCurrency() + CustomerUtils.precision.format(booking.getMinPrice()));
                if (booking.getMinPrice() > 0) {
                    ll_minPrice.setVisibility(View.VISIBLE);
                } else {
                    ll_minPrice.setVisibility(View.GONE);
                }
            } else {
                ll_minPrice.setVisibility(View.GONE);
            }

            subTotalString = Utils.setCurrency() + Utils.precision.format(sub_total);
        } else {
            sub_total = booking.getSub_total();
            quote = booking.getQoute();
            if (sub_total <= booking.getMinPrice() && booking.getConsiderMinPrice()) {
                sub_total = booking.getMinPrice();
                tv_MinPrice.setText(Utils.setCurrency() + Utils.precision.format(booking.getMinPrice()));
                if (booking.getMinPrice() > 0) {
                    ll_minPrice.setVisibility(View.VISIBLE);
                } else {
                    ll_minPrice.setVisibility(View.GONE);
                }
            } else {
                ll_minPrice.setVisibility(View.GONE);
            }

            subTotalString = Utils.setCurrency() + Utils.precision.format(sub_total);
        }

        List<BookingDifferentTaxRate> listTaxRate;
        // Each tax rate adds one line to both columns: a label made of the include-tax or tax-with
        // text, the rate formatted as a percentage, and the currency amount. Lines are joined by
        // newlines with none trailing, so two rates give two aligned lines. No rates, or a null
        // list, hide the tax row.
        if (booking.getDifferent_tax_rate() != null) {
            listTaxRate = new ArrayList<>(booking.getDifferent_tax_rate());
            if (!listTaxRate.isEmpty()) {
                ll_tax.setVisibility(View.VISIBLE);
                StringBuilder nameTax = new StringBuilder();
                StringBuilder priceTax = new StringBuilder();
                String withOrInclude;

                // The label wording depends on the logged user's include-tax flag; with no logged
                // user the "with" wording is used.
                if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isInclude_tax()) {
                    withOrInclude = getString(R.string.include_tax);
                } else {
                    withOrInclude = getString(R.string.total_tax_with);
                }
                for (int i = 0; i < listTaxRate.size(); i++) {
                    nameTax.append(withOrInclude).append("(").append(Utils.precision.format(listTaxRate.get(i).getName())).append("%)");
                    priceTax.append(Utils.setCurrency()).append(Utils.precision.format(listTaxRate.get(i).getValue()));
                    if (i < listTaxRate.size() - 1) {
                        nameTax.append("\n");
                        priceTax.append("\n");
                    }
                }
                tv_GST_name.setText(nameTax);
                tv_GST.setText(priceTax);
            } else {
                ll_tax.setVisibility(View.GONE);
            }

        } else {
            ll_tax.setVisibility(View.GONE);
        }


        // The balance is the quote minus the paid amount, not the subtotal minus it: quote 150 and
        // paid 50 give 100, and paying 170 gives -20.
        balance_due = quote - booking.getPaid_amount();
        paid_amount = booking.getPaid_amount();

        String paid_amount_String = Utils.setCurrency() + Utils.precision.format(paid_amount);
        String discount_included_String = Utils.setCurrency() + Utils.precision.format(discount_included);
        String total_String = Utils.setCurrency() + Utils.precision.format(quote);
        String balance_due_String = Utils.setCurrency() + Utils.precision.format(balance_due);
        String call_out_fee_String = Utils.setCurrency() + Utils.precision.format(call_out_fee);
        String cancellation_fee_String = Utils.setCurrency() + Utils.precision.format(cancellation_fee);
        // The refund shown is the booking refund plus refunded tips; the same sum decides the
        // refund row's visibility further down.
        String refund_String = Utils.setCurrency() + Utils.precision.format(booking.getRefund() + booking.getTotal_tip_refund());
        String unApprove_String = Utils.setCurrency() + Utils.precision.format(unApprove);
        String promo_String = Utils.setCurrency() + Utils.precision.format(promo);
        String unApprove_refund_String = Utils.setCurrency() + Utils.precision.format(unApprove_refund);

        tv_promo.setText(promo_String);
        tv_call_out_fee.setText(call_out_fee_String);
        tv_cancellation_fee.setText(cancellation_fee_String);
        tv_sub_total.setText(subTotalString);
        tv_paid_amount.setText(paid_amount_String);
        tv_discount.setText(discount_included_String);
        tv_total.setText(total_String);
        tv_balance_due.setText(balance_due_String);
        tv_refund.setText(refund_String);
        tv_unApprove.setText(unApprove_String);
        tv_unApprove_refund.setText(unApprove_refund_String);

        if (unApprove_refund > 0) {
            ll_unApprove_refund.setVisibility(View.VISIBLE);
        } else {
            ll_unApprove_refund.setVisibility(View.GONE);
        }

        if (unApprove > 0) {
            ll_unApprove.setVisibility(View.VISIBLE);
        } else {
            ll_unApprove.setVisibility(View.GONE);
        }

        if (discount_included > 0) {
            ll_discount.setVisibility(View.VISIBLE);
        } else {
            ll_discount.setVisibility(View.GONE);
        }
        if (call_out_fee > 0) {
            ll_call_out_fee.setVisibility(View.VISIBLE);
        } else {
            ll_call_out_fee.setVisibility(View.GONE);
        }
        if (cancellation_fee > 0) {
            ll_cancellation_fee.setVisibility(View.VISIBLE);
        } else {
            ll_cancellation_fee.setVisibility(View.GONE);
        }
        if (booking.getRefund() + booking.getTotal_tip_refund() > 0) {
            ll_refund.setVisibility(View.VISIBLE);
        } else {
            ll_refund.setVisibility(View.GONE);
        }

        if (booking.getReferral_code_discount() > 0) {
            ll_promo.setVisibility(View.VISIBLE);
        } else {
            ll_promo.setVisibility(View.GONE);
        }
        // The first-time offer amount is written only when positive; otherwise the row is hidden
        // and keeps its old text.
        if (booking.getFirst_time_offer() > 0) {
            tv_first_time_offer.setText(Utils.setCurrency() + Utils.precision.format(booking.getFirst_time_offer()));
            ll_first_offer.setVisibility(View.VISIBLE);
        } else {
            ll_first_offer.setVisibility(View.GONE);
        }

    }

    /**
     * Adopts bookingNew as the current booking and redraws the services and totals; a null booking
     * is ignored. The list is refilled only when the new booking has services, so with none the
     * previous rows stay while the prices update. The adapter is notified only if afterViews
     * created one.
     */
    public void refreshBookingServices(Booking bookingNew) {

        if (bookingNew != null) {
            booking = bookingNew;

            if (booking.getBookingService() != null && booking.getBookingService().size() > 0) {
                bookingServiceList.clear();
                bookingServiceList.addAll(booking.getBookingService());
                if (invoiceServicesListAdapter != null) {
                    invoiceServicesListAdapter.notifyDataSetChanged();
                }
                rv_services.setExpanded(true);

            }
            servicesPrice();
        }
    }

    /**
     * Swipe-to-refresh entry point; the work happens in updatedData.
     */
    void refresh() {
        updatedData();
    }

    /**
     * Stops the refresh spinner on the UI thread of MainApplication.sLastActivity; if that is
     * null, nothing is posted and the spinner keeps running.
     */
    public void onLoadComplete() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (srl_estimate_detailes_activity != null) {
                            srl_estimate_detailes_activity.setRefreshing(false);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Runs the sync and reloads estimate and booking on a new thread. Only the fields are
     * reassigned; no view is redrawn by this method. onLoadComplete runs after the try, so the
     * spinner is stopped even when the sync or reload throws.
     */
    public void updatedData() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Utils.getSyncData();
                    estimate = Estimate.getEstimateByID(estimateID);
                    bookingID = estimate.getBooking().getId();
                    booking = estimate.getBooking();
                    // A reloaded estimate without a booking closes the screen; a missing estimate
                    // instead throws on the line above and is only recorded.
                    if (booking == null) {
                        finish();
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                onLoadComplete();
            }
        });
        thread.start();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void refreshBookingServices() {
        refreshBookingServices(booking);
    }

    /**
     * No contact views are bound on this screen, so contact changes are ignored.
     */
    @Override
    public void refreshBookingContacts(CustomerContact customerContactNew) {

    }

    /**
     * Redraws only the name and address; the booking field is not replaced.
     */
    public void refreshBookingAddress(Booking bookingNew) {
        setAddress(bookingNew);
    }

    /**
     * Handles a changed booking by redrawing its services and totals through
     * refreshBookingServices.
     */
    @Override
    public void refreshBooking(Booking bookingNew) {
        refreshBookingServices(bookingNew);
    }


    /**
     * A RESULT_OK from adding or editing a service redraws from the current booking; a cancelled
     * result or any other request code changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ADD_SERVICE_REQUEST_CODE || requestCode == EDIT_SERVICE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                refreshBookingServices();
            }
        }
    }
}
