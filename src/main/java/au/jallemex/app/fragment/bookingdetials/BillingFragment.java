/*
 * Drives the billing tab of a booking's detail screen. It shows the customer name and address, the
 * booked services, a price breakdown (taxes, fees, discounts, payments, tips, refunds and balance
 * due) and the invoice number, and it offers actions to edit the address, add a service or
 * discount, email the invoice, take a payment, add a refund and change the invoice number. One
 * shared booking field holds the shown booking. It is read from the host activity or the local
 * database, and the host replaces it through refreshBooking, refreshBookingServices,
 * refreshBookingAddress and setBooking, most of which redraw the views they cover. Actions that
 * need an invoice but find none call checkCanCreateInvoice, which asks the server on a worker
 * thread, saves the returned booking and then resumes the chosen action by a condition number.
 * Pull-to-refresh syncs data on a worker thread and hands the reloaded booking back to the host
 * through the callback interface.
 */
package au.jallemex.app.fragment.bookingdetials;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.jallemex.app.R;
import au.jallemex.app.Utils.AcceptAndRejectHandler;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.AddPaymentActivity;
import au.jallemex.app.activity.AddRefundActivity;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.activity.EditInvNumDialog;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.activity.InvoicesDetailesActivity;
import au.jallemex.app.activity.SendEmailActivity;
import au.jallemex.app.activity.bookingDetails.AddEditBookingAddressActivity;
import au.jallemex.app.activity.bookingDetails.AddServiceActivity;
import au.jallemex.app.activity.bookingDetails.EditServiceActivity;
import au.jallemex.app.activity.paymentgateways.TakePaymentAuthorizeNetActivity;
import au.jallemex.app.activity.paymentgateways.TakePaymentEWayActivity;
import au.jallemex.app.activity.paymentgateways.TakePaymentPayPalActivity;
import au.jallemex.app.activity.paymentgateways.TakePaymentSquareActivity;
import au.jallemex.app.activity.paymentgateways.TakePaymentSquareWebViewActivity;
import au.jallemex.app.activity.paymentgateways.TakePaymentStripe;
import au.jallemex.app.activity.paymentgateways.TakePaymentWePayActivity;
import au.jallemex.app.activity.paymentgateways.TakePaymentWebViewActivity;
import au.jallemex.app.adapter.bookingdetails.BookingDetailsBillingServicesListBaseAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.EmailResponse;
import au.jallemex.app.api.respone.profile.MsgProfileResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingDifferentTaxRate;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.db.table.CustomerContact;
import au.jallemex.app.db.table.Payments;
import au.jallemex.app.db.table.Refunds;
import au.jallemex.app.dialog.DialogAccessRequestConfirm;
import au.jallemex.app.dialog.bookingdetailsdialogs.AddEditBookingDiscountDialog;
import au.jallemex.app.interfaces.BookingDetailsAddEditActionsCallBack;
import au.jallemex.app.interfaces.OnAcceptServices;
import au.jallemex.app.interfaces.UpdateAction;

import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

public class BillingFragment extends Fragment {
    /**
     * Passed to startActivityForResult when AddServiceActivity is opened; onActivityResult reloads
     * the booking from the local database when this code comes back with RESULT_OK. Payment
     * screens use the literal 11 and the refund screen the literal 22, and onActivityResult tells
     * the three apart only by value, so a new request code must not reuse any of them.
     */
    private static final int ADD_SERVICE_REQUEST_CODE = 1001;
    private static final int EDIT_SERVICE_REQUEST_CODE = 3001;
    /**
     * The booking shown by every view here and read by every click handler at the moment of the
     * click, so handlers act on whatever booking was last assigned. It is reassigned by onCreate,
     * onCreateView, onResume, the refresh methods, the accept-services callbacks and the success
     * path of checkCanCreateInvoice, which assigns it on a worker thread. Handlers dereference it
     * directly, so it must be non-null once the view exists.
     */
    Booking booking ;
    /**
     * Id used to load the booking from the local database when no booking object is at hand. When
     * both this and the booking are null, onCreateView and onResume send the user to the dashboard
     * instead.
     */
    Integer booking_id ;
    /**
     * Backing list handed to the services adapter. refreshBookingServices clears and refills this
     * same instance and only notifies the existing adapter, while onCreateView and refreshBooking
     * build a fresh adapter over it.
     */
    ArrayList<BookingService> bookingServiceList = new ArrayList<>();
    /**
     * Non-scrolling list inside the NestedScrollView; setExpanded(true) is called after each
     * adapter change so it takes the height of all its rows rather than scrolling on its own.
     */
    ExpandableHeightListView rv_services;
    /**
     * Stays null until the booking has at least one service, because onCreateView and
     * refreshBooking create it only then; refreshBookingServices checks for null before notifying
     * it.
     */
    BookingDetailsBillingServicesListBaseAdapter bookingDetailsBillingServicesListAdapter;

    /**
     * Breakdown labels, written by setBookingBillingInfo as the Utils.setCurrency prefix followed
     * by the amount formatted with Utils.precision; tv_take_payment, the last one, is the payment
     * button.
     */
    private TextView tv_sub_total, tv_paid_amount, tv_tip_Amount,tv_discount
            , tv_first_time_offer, tv_promo, tv_GST, tv_GST_name, tv_total,tv_unApprove,tv_unApprove_refund
            ,tv_cancellation_fee,tv_call_out_fee,tv_refund,  tv_balance_due, tv_take_payment;
    /**
     * Row containers paired with the labels above. setBookingBillingInfo shows most of them only
     * when their amount is above zero, and hides the paid, balance and tip rows for an invoice
     * merged into another one.
     */
    private LinearLayout ll_balance_due, ll_first_offer, ll_discount
            , ll_promo, ll_paid_amount, ll_tip_Amount,ll_tax, ll_refund,ll_unApprove, ll_unApprove_refund,ll_cancellation_fee,ll_call_out_fee;
    /**
     * ll_invoice holds the invoice number and its links and is made visible only once the booking
     * has been converted to an invoice.
     */
    private RelativeLayout ll_invoice,rl_customer_billing_info;
    /**
     * Minimum price row, shown only when the minimum price replaces a subtotal that does not
     * exceed it and the minimum is above zero.
     */
    private ViewGroup ll_minPrice;
    private TextView add_service,tv_MinPrice;
    private TextView tv_email_invoice;
    private TextView tv_dd_refund;
    private TextView tv_invoice_num,tv_change_invoice_num,tv_merged_inv_info;

    /**
     * Status colour from AllowedBookingStatus, applied to the refresh spinner, the add-service and
     * change-invoice links and the take-payment button and its ring. If the lookup throws, the
     * field keeps its previous value, which is 0 before the first successful lookup.
     */
    int color;
    SwipeRefreshLayout srl_billing_fragment;
    /**
     * Inflated layout, kept so that checkCanCreateInvoice can anchor snackbars to it after the
     * click that started the request has finished.
     */
    View rootView ;
    private TextView tvCustomerName, tvBookingAddress;
    NestedScrollView ns_billing;
    /**
     * Host activity cast in onCreate; used there to borrow the booking the activity already holds.
     */
    BookingDetailesActivityNew bookingDetailesActivityNew;
    /**
     * Set in onAttach only when the host implements the interface, otherwise null. updatedData
     * uses it to hand the reloaded booking to the host; when it is null, that hand-off is skipped
     * and only the spinner stops.
     */
    private BookingDetailsAddEditActionsCallBack bookingDetailsCallBack;
    /**
     * Each progress ring is shown in place of its action label while a background request for that
     * action runs; dismissRingProgress is called with the same pair when the request ends.
     */
    ProgressBar pb_take_payment,pb_email_invoice,pb_add_refund,pb_add_service ;
    /**
     * The total, taken from the booking's quote, from the last setBookingBillingInfo run; the
     * discount dialog receives it as its base. It is 0 until the first run and keeps its last
     * value when the booking's status is null.
     */
    double tempTotal;

    /**
     * The id is stored in a plain field, not in the fragment arguments. newInstance sets it, and
     * onActivityResult takes it from the booking shown.
     */
    public void setData(Integer booking_id) {
        this.booking_id = booking_id;
    }

    /**
     * Builds the fragment with only the id; the booking object itself is resolved later, in
     * onCreate and onCreateView.
     */
    public static BillingFragment newInstance(Integer booking_id) {

        BillingFragment fragment = new BillingFragment();
        fragment.setData(booking_id);
        return fragment;
    }

    /**
     * Captures the host as the refresh callback when it implements
     * BookingDetailsAddEditActionsCallBack. A host that does not is still accepted, and
     * pull-to-refresh then only stops its spinner.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BookingDetailsAddEditActionsCallBack) {
            bookingDetailsCallBack = (BookingDetailsAddEditActionsCallBack) context ;
        }
    }

    /**
     * Prefers the booking object already held by the host activity, so host and fragment work on
     * the same instance, and falls back to a database read by id when the activity has none or is
     * absent. The cast requires the host to be a BookingDetailesActivityNew; any other activity
     * type throws ClassCastException here.
     */
    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bookingDetailesActivityNew = (BookingDetailesActivityNew) getActivity();

        if(bookingDetailesActivityNew != null){
            booking = bookingDetailesActivityNew.booking;
            if (booking == null)
                booking = Booking.getByID(booking_id);
        }else {
            booking = Booking.getByID(booking_id);
        }
    }

    /**
     * Binds every view, resolves the booking once more if onCreate found none, wires the click and
     * refresh listeners, and fills the address, service list and billing figures. The listeners
     * read the booking field at click time, so they follow later refreshes without being rewired.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_billing, container, false);
        tvCustomerName = rootView.findViewById(R.id.tv_customer_name);
        tvBookingAddress = rootView.findViewById(R.id.tv_booking_address);
        rv_services = rootView.findViewById(R.id.rv_services);
        ns_billing= rootView.findViewById(R.id.ns_billing);
        tv_MinPrice = rootView.findViewById(R.id.tv_MinPrice);
        ll_minPrice = rootView.findViewById(R.id.ll_minPrice);
        tv_sub_total = rootView.findViewById(R.id.tv_sub_total);
        tv_discount = rootView.findViewById(R.id.tv_discount);
        tv_GST = rootView.findViewById(R.id.tv_GST);
        tv_GST_name = rootView.findViewById(R.id.tv_GST_name);
        tv_total = rootView.findViewById(R.id.tv_total);
        tv_paid_amount = rootView.findViewById(R.id.tv_paid_amount);
        tv_balance_due = rootView.findViewById(R.id.tv_balance_due);
        add_service = rootView.findViewById(R.id.add_service);

        tv_email_invoice = rootView.findViewById(R.id.tv_email_invoice);

        tv_take_payment = rootView.findViewById(R.id.tv_take_payment);


        // Kept as locals because only their click listeners need them after this method.
        TextView tv_add_discount = rootView.findViewById(R.id.tv_add_discount);
        tv_dd_refund = rootView.findViewById(R.id.tv_dd_refund);
        ll_discount = rootView.findViewById(R.id.ll_discount);

        tv_change_invoice_num = rootView.findViewById(R.id.tv_change_invoice_num);
        tv_invoice_num = rootView.findViewById(R.id.tv_invoice_num);

        srl_billing_fragment = rootView.findViewById(R.id.srl_billing_fragment);

        tv_cancellation_fee = rootView.findViewById(R.id.tv_cancellation_fee);
        tv_call_out_fee = rootView.findViewById(R.id.tv_call_out_fee);
        tv_refund = rootView.findViewById(R.id.tv_refund);

        tv_unApprove = rootView.findViewById(R.id.tv_unApprove);

        ll_cancellation_fee = rootView.findViewById(R.id.ll_cancellation_fee);
        ll_call_out_fee = rootView.findViewById(R.id.ll_call_out_fee);
        ll_promo = rootView.findViewById(R.id.ll_promo);
        ll_first_offer = rootView.findViewById(R.id.ll_first_offer);
        ll_refund = rootView.findViewById(R.id.ll_refund);
        ll_unApprove = rootView.findViewById(R.id.ll_unApprove);

        TextView tv_edit_address = rootView.findViewById(R.id.tv_edit_address);

        ll_invoice = rootView.findViewById(R.id.ll_invoice);
        tv_merged_inv_info = rootView.findViewById(R.id.tv_merged_inv_info);

        tv_promo = rootView.findViewById(R.id.tv_promo);
        TextView tv_promo_label = rootView.findViewById(R.id.tv_promo_label);
        tv_first_time_offer = rootView.findViewById(R.id.tv_first_time_offer);
        TextView tv_first_time_offer_label = rootView.findViewById(R.id.tv_first_time_offer_label);

        tv_unApprove_refund = rootView.findViewById(R.id.tv_unApprove_refund);

        ll_unApprove_refund = rootView.findViewById(R.id.ll_unApprove_refund);
        pb_take_payment = rootView.findViewById(R.id.pb_take_payment);
        pb_email_invoice = rootView.findViewById(R.id.pb_email_invoice);
        pb_add_refund = rootView.findViewById(R.id.pb_add_refund);
        pb_add_service = rootView.findViewById(R.id.pb_add_service);

        ll_tax = rootView.findViewById(R.id.ll_tax);

        rl_customer_billing_info = rootView.findViewById(R.id.rl_customer_billing_info);

        ll_tip_Amount = rootView.findViewById(R.id.ll_tip_Amount);
        tv_tip_Amount = rootView.findViewById(R.id.tv_tip_Amount);

        ll_balance_due =  rootView.findViewById(R.id.ll_balance_due);
        ll_paid_amount =  rootView.findViewById(R.id.ll_paid_amount);

        // Second chance to load the booking. With an id it is read from the database; with neither
        // booking nor id the user is sent to the dashboard, the host is finished and the bare
        // layout is returned before any listener is wired. If getActivity() is null at that point,
        // execution continues below with a null booking.
        if(booking == null){
            if (booking_id != null) {
                booking = Booking.getByID(booking_id);
            }else {
                startActivity(new Intent(getContext(), ContractorDashBoardNew.class));
                if (getActivity() != null) {
                    getActivity().finish();
                    return rootView;
                }
            }
        }

        // Colour lookup inside a catch: a booking that is still null makes getStatus throw, which
        // is recorded in Crashlytics and leaves color unchanged instead of ending view creation.
        try {
            if (booking == null)
                booking = Booking.getByID(booking_id);
            color = AllowedBookingStatus.getColorByStatus(booking.getStatus());
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        }

        // Posted so it runs after the first layout pass; the scroll view then starts at its top
        // and holds focus.
        ns_billing.post(new Runnable() {
            @Override
            public void run() {
                ns_billing.smoothScrollTo(0,0);
                ns_billing.requestFocus();
            }
        });

        // Reads color from the lookup above, so it must run after it.
        setBookingColor();

        // Pull-to-refresh goes through refresh and updatedData; the spinner stops in
        // onLoadComplete once the sync's UI step runs.
        srl_billing_fragment.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refresh();
                    }
                }
        );

        // Address editing passes a chain of gates in fixed order. A service of the booking must be
        // assigned to the logged-in user, all services must be accepted and Utils.editRulesNew
        // must allow editing. The status must not be awaiting update without a dated action for
        // today, Utils.isAllowServices must pass and Utils.addressRules must allow address
        // changes. Each failed gate shows its own message or dialog instead of the editor.
        tv_edit_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (BookingService.canEditBookingIfOneServiceAssignedToLoggedUser(booking.getId())) {
                    if (BookingService.canEditBookingIfServicesIsAccepted(booking.getId())) {
                        if (Utils.editRulesNew(booking)) {
                            // A booking whose status matches the localized awaiting-update string
                            // and has no BookingMultipleDays entry with an action for today must
                            // have its status changed first. The comparison ignores case, and the
                            // string is read from sLastActivity, so that must be non-null here.
                            if (booking.getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_awaiting_update)) &&
                                    BookingMultipleDays.getTodayDatesWithAction(booking.getId()).isEmpty()) {
                                // The dialog's update action opens the host's status-change
                                // dialog. The cast assumes the most recent activity is the booking
                                // details screen; if it is not, the exception is caught and
                                // recorded and only the dialog closes.
                                MsgWrapper.updateRequiredDialog(new UpdateAction() {
                                    @Override
                                    public void onUpdate(DialogInterface dialog) {
                                        dialog.dismiss();
                                        try {
                                            if (MainApplication.sLastActivity != null)
                                                ((BookingDetailesActivityNew) MainApplication.sLastActivity).openChangeStatusBookingDetailsDialog();
                                        } catch (Exception e) {
                                            dialog.dismiss();
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);

                                        }
                                    }
                                });
                            } else {
                                try {
                                    if ((Utils.isAllowServices(booking))) {
                                        if (Utils.addressRules(booking)) {
                                            try {
                                                // Opens the address editor on the customer address
                                                // rather than a job address (isJobAddress false), in
                                                // edit mode (isAdd false), at position 0.
                                                Intent intent = new Intent(MainApplication.sLastActivity, AddEditBookingAddressActivity.class);
                                                intent.putExtra("booking_id", booking.getId());
                                                intent.putExtra("isJobAddress", false);
                                                intent.putExtra("isAdd", false);
                                                intent.putExtra("position", 0);
                                                startActivity(intent);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);

                                            }
                                        } else {
                                            // Shown when Utils.addressRules refuses address
                                            // changes for this booking; its only button closes it.
                                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainApplication.sLastActivity);
                                            dialogBuilder.setMessage(R.string.customer_address_can_not_edited);
                                            dialogBuilder.setPositiveButton(getString(R.string.ok_).toUpperCase(), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            AlertDialog alertDialog = dialogBuilder.create();
                                            alertDialog.show();

                                        }
                                    } else {
                                        // Shown when Utils.isAllowServices fails for this booking.
                                        MsgWrapper.showAlertDialog(MainApplication.sLastActivity.getString(R.string.edit_denied),
                                                MainApplication.sLastActivity.getString(R.string.you_do_not_provide_this_service_in_this_city),
                                                getActivity());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);

                                }
                            }
                        } else {
                            // When Utils.editRulesNew refuses, the user can ask for access. The
                            // request dialog needs a connection and receives only booking_id here;
                            // the refund path adds is_refund to the same bundle.
                            if (MainApplication.isConnected) {
                                try {
                                    DialogAccessRequestConfirm dialogAccessRequestConfirm = new DialogAccessRequestConfirm();
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("booking_id", booking.getId());
                                    dialogAccessRequestConfirm.setArguments(bundle);
                                    dialogAccessRequestConfirm.show(MainApplication.sLastActivity.getSupportFragmentManager(), "AccessRequestConfirm");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);

                                }
                            } else {
                                MsgWrapper.MsgInternetIsOfflineRequestAccess();
                            }
                        }
                    } else {
                        try {
                            // LENGTH_LONG is overridden by setDuration to four seconds, and three
                            // lines are allowed so the longer message is not cut short. The Accept
                            // action calls acceptTheRejectedServices for this booking through
                            // AcceptAndRejectHandler.
                            Snackbar snackbar = Snackbar.make(view, MainApplication.sLastActivity.getString(R.string.services_must_be_accepted), Snackbar.LENGTH_LONG).setDuration(4000);
                            TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                            tv.setMaxLines(3);
                            snackbar.setAction(R.string.accept, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        AcceptAndRejectHandler obj_accept = new AcceptAndRejectHandler(booking.getId(), MainApplication.sLastActivity);
                                        obj_accept.acceptTheRejectedServices(new OnAcceptServices() {
                                            @Override
                                            public void onSuccess() {
                                                if (MainApplication.sLastActivity != null) {
                                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // After a successful accept, the booking is re-read
                                                            // from the database on the UI thread. Only the field
                                                            // changes and the billing views are not redrawn, but
                                                            // the next click sees the updated services.
                                                            booking = Booking.getByID(booking.getId());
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
                            snackbar.setActionTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));
                            snackbar.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);

                        }
                    }

                } else {
                    MsgWrapper.showSnackBar(view, getString(R.string.bookings_in_job_requests_can_not_be_edited));
                }
            }
        });
        // Add-service gates differ from the address ones: no accepted-services check is made.
        // After the assignment check, editRulesNew and the awaiting-update test, the service
        // picker opens at once when the logged-in contractor has services stored locally. With
        // none stored, it first downloads them, which needs a connection.
        add_service.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (BookingService.canEditBookingIfOneServiceAssignedToLoggedUser(booking.getId())) {
                    if (Utils.editRulesNew(booking)) {
                        if (booking.getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_awaiting_update)) && BookingMultipleDays.getTodayDatesWithAction(booking.getId()).isEmpty()) {
                            MsgWrapper.updateRequiredDialog(new UpdateAction() {
                                @Override
                                public void onUpdate(DialogInterface dialog) {
                                    dialog.dismiss();
                                    try {
                                        if (MainApplication.sLastActivity != null)
                                            ((BookingDetailesActivityNew) MainApplication.sLastActivity).openChangeStatusBookingDetailsDialog();
                                    } catch (Exception e) {
                                        dialog.dismiss();
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);

                                    }
                                }
                            });
                        } else if (ContractorServices.getContractorServicesCount(MainApplication.getLoginUser()) != 0) {
                            // Opened for result so that onActivityResult can reload the booking
                            // and refresh the list when a service has been added.
                            try {
                                Intent intent = new Intent(add_service.getContext(), AddServiceActivity.class);
                                intent.putExtra("bookingId", booking.getId());
                                startActivityForResult(intent, ADD_SERVICE_REQUEST_CODE);
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);

                            }
                        } else if (MainApplication.isConnected) {
                            // Background fetch: the ring replaces the link,
                            // HelloActivity.saveContractorServices runs on a worker thread, the
                            // ring is dismissed, and the picker is then opened on the UI thread.
                            // The picker opens whether or not the fetch stored any services.
                            MsgWrapper.showRingProgress(pb_add_service,add_service);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    HelloActivity.saveContractorServices();
                                    MsgWrapper.dismissRingProgress(pb_add_service,add_service);

                                    if (MainApplication.sLastActivity != null){
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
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
                    } else {
                        // editRulesNew refused: offer an access request when online, otherwise
                        // show the offline message for access requests.
                        if (MainApplication.isConnected) {
                            try {
                                DialogAccessRequestConfirm dialogAccessRequestConfirm = new DialogAccessRequestConfirm();
                                Bundle bundle = new Bundle();
                                bundle.putInt("booking_id", booking.getId());
                                dialogAccessRequestConfirm.setArguments(bundle);
                                dialogAccessRequestConfirm.show(MainApplication.sLastActivity.getSupportFragmentManager(), "AccessRequestConfirm");
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);

                            }
                        } else {
                            MsgWrapper.MsgInternetIsOfflineRequestAccess();
                        }
                    }
                } else {
                    MsgWrapper.showSnackBar(view, getString(R.string.bookings_in_job_requests_can_not_be_edited));
                }
            }
        });
        // Email needs a connection and an assigned service. An existing invoice goes straight to
        // picking the recipient; otherwise checkCanCreateInvoice with condition 0 asks the server
        // first and then continues to the same recipient picker.
        tv_email_invoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainApplication.isConnected) {
                    if (BookingService.canEditBookingIfOneServiceAssignedToLoggedUser(booking.getId())) {
                        // The booking counts as invoiced only when it has an invoice object and
                        // its convert status is non-null and equal to ConvertStatus.invoice; the
                        // payment and refund handlers use the same three-part test.
                        if (booking.getInvoices() != null && booking.getConvert_status() != null && booking.getConvert_status() == Booking.ConvertStatus.invoice) {
                            getCustomerContact(pb_email_invoice,tv_email_invoice);
                        } else {
                            checkCanCreateInvoice(0,pb_email_invoice,tv_email_invoice);
                        }
                    } else {
                        MsgWrapper.showSnackBar(view, getString(R.string.bookings_in_job_requests_can_not_be_edited));
                    }
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });
        // Same gates as email. An invoiced booking opens the payment screen chosen by openPayForm;
        // otherwise condition 1 makes checkCanCreateInvoice open it after the server check.
        tv_take_payment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainApplication.isConnected) {
                    if (BookingService.canEditBookingIfOneServiceAssignedToLoggedUser(booking.getId())) {
                        if (booking.getInvoices() != null && booking.getConvert_status() != null && booking.getConvert_status() == Booking.ConvertStatus.invoice) {
                            openPayForm();
                        } else {
                            checkCanCreateInvoice(1,pb_take_payment,tv_take_payment);
                        }
                    } else {
                        MsgWrapper.showSnackBar(view, getString(R.string.bookings_in_job_requests_can_not_be_edited));
                    }
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });
        // Refund gates in order: connection, assigned service, accepted services, an invoice, a
        // paid amount above zero, then editRulesNew. Without an invoice, condition 3 lets
        // checkCanCreateInvoice rerun the later checks on the booking returned by the server.
        tv_dd_refund.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainApplication.isConnected) {
                    if (BookingService.canEditBookingIfOneServiceAssignedToLoggedUser(booking.getId())) {
                        if (BookingService.canEditBookingIfServicesIsAccepted(booking.getId())) {
                            if (booking.getInvoices() != null && booking.getConvert_status() != null && booking.getConvert_status() == Booking.ConvertStatus.invoice) {
                                // With a paid amount of 0 or below, an alert is shown and no
                                // refund screen opens.
                                if (booking.getPaid_amount() > 0) {
                                    if (Utils.editRulesNew(booking)) {
                                        Intent intent = new Intent(MainApplication.sLastActivity, AddRefundActivity.class);
                                        intent.putExtra("bookingID", booking.getId());
                                        intent.putExtra("invoiceID", booking.getInvoices().getId());
                                        // Request code 22 makes onActivityResult show the message
                                        // the refund screen returns.
                                        startActivityForResult(intent, 22);
                                    } else {
                                        if (MainApplication.isConnected) {
                                            try {
                                                DialogAccessRequestConfirm dialogAccessRequestConfirm = new DialogAccessRequestConfirm();
                                                Bundle bundle = new Bundle();
                                                bundle.putInt("booking_id", booking.getId());
                                                // Unlike the other access requests in this class,
                                                // this bundle also carries is_refund with the value
                                                // 1.
                                                bundle.putInt("is_refund", 1);
                                                dialogAccessRequestConfirm.setArguments(bundle);
                                                dialogAccessRequestConfirm.show(MainApplication.sLastActivity.getSupportFragmentManager(), "AccessRequestConfirm");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);

                                            }
                                        } else {
                                            MsgWrapper.MsgInternetIsOfflineRequestAccess();
                                        }
                                    }
                                } else {
                                    MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Alert), MainApplication.sLastActivity.getString(R.string.invoice_have_no_payments));
                                }
                            } else {
                                checkCanCreateInvoice(3,pb_add_refund,tv_dd_refund);
                            }
                        } else {
                            try {
                                Snackbar snackbar = Snackbar.make(view, MainApplication.sLastActivity.getString(R.string.services_must_be_accepted), Snackbar.LENGTH_LONG).setDuration(4000);
                                TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                                tv.setMaxLines(3);
                                snackbar.setAction(R.string.accept, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            AcceptAndRejectHandler obj_accept = new AcceptAndRejectHandler(booking.getId(), MainApplication.sLastActivity);
                                            obj_accept.acceptTheRejectedServices(new OnAcceptServices() {
                                                @Override
                                                public void onSuccess() {
                                                    if (MainApplication.sLastActivity != null) {
                                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                booking = Booking.getByID(booking.getId());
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
                                snackbar.setActionTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));
                                snackbar.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);

                            }
                        }
                    } else {
                        MsgWrapper.showSnackBar(view, getString(R.string.bookings_in_job_requests_can_not_be_edited));
                    }
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });
        // Opens the invoice-number dialog on the host's fragment manager, seeded with the current
        // number. With no invoice, getInvoices() yields null; the exception that follows is caught
        // and recorded, and no dialog appears.
        tv_change_invoice_num.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainApplication.isConnected) {
                    if (BookingService.canEditBookingIfOneServiceAssignedToLoggedUser(booking.getId())) {
                        try {
                            EditInvNumDialog editInvNumDialog = new EditInvNumDialog();
                            Bundle bundle = new Bundle();
                            bundle.putString("inv_num", booking.getInvoices().getInvoice_number());
                            editInvNumDialog.setArguments(bundle);
                            editInvNumDialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), "dialog");
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);

                        }
                    } else {
                        MsgWrapper.showSnackBar(view, getString(R.string.bookings_in_job_requests_can_not_be_edited));
                    }
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });
        // Invoice details open only for an invoice not merged into another (merged id 0); a merged
        // invoice only shows a snackbar.
        tv_invoice_num.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (booking.getInvoices().getMerged_invoice_id() == 0) {
                    Intent intent = new Intent(getContext(), InvoicesDetailesActivity.class);
                    intent.putExtra("invoiceID", booking.getInvoices().getId());
                    MainApplication.sLastActivity.startActivity(intent);
                } else {
                    MsgWrapper.showSnackBar(view, MainApplication.sLastActivity.getString(R.string.part_of_merged_invoce));
                }
            }
        });

        // Discount gates match the address handler up to the awaiting-update check; after that,
        // the discount dialog needs a connection. The whole handler sits in one try, so any
        // failure in the checks is recorded instead of crashing.
        tv_add_discount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (BookingService.canEditBookingIfOneServiceAssignedToLoggedUser(booking.getId())) {
                        if (BookingService.canEditBookingIfServicesIsAccepted(booking.getId())) {
                            if (Utils.editRulesNew(booking)) {
                                if (booking.getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_awaiting_update)) && BookingMultipleDays.getTodayDatesWithAction(booking.getId()).isEmpty()) {
                                    MsgWrapper.updateRequiredDialog(new UpdateAction() {
                                        @Override
                                        public void onUpdate(DialogInterface dialog) {
                                            dialog.dismiss();
                                            try {
                                                if (MainApplication.sLastActivity != null)
                                                    ((BookingDetailesActivityNew) MainApplication.sLastActivity).openChangeStatusBookingDetailsDialog();
                                            } catch (Exception e) {
                                                dialog.dismiss();
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);

                                            }
                                        }
                                    });
                                } else {
                                    if (MainApplication.isConnected) {
                                        try {
                                            // The dialog gets the booking and tempTotal, which is
                                            // the quote as of the last billing redraw, not a
                                            // freshly computed total.
                                            AddEditBookingDiscountDialog.getInstance(booking,tempTotal).show(MainApplication.sLastActivity.getSupportFragmentManager(), "discountDialog");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);

                                        }
                                    } else {
                                        MsgWrapper.MsgNoInternetConnection();
                                    }
                                }
                            } else {
                                if (MainApplication.isConnected) {
                                    try {
                                        DialogAccessRequestConfirm dialogAccessRequestConfirm = new DialogAccessRequestConfirm();
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("booking_id", booking.getId());
                                        dialogAccessRequestConfirm.setArguments(bundle);
                                        dialogAccessRequestConfirm.show(MainApplication.sLastActivity.getSupportFragmentManager(), "AccessRequestConfirm");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);

                                    }
                                } else {
                                    MsgWrapper.MsgInternetIsOfflineRequestAccess();
                                }
                            }
                        } else {
                            try {
                                Snackbar snackbar = Snackbar.make(view, MainApplication.sLastActivity.getString(R.string.services_must_be_accepted), Snackbar.LENGTH_LONG).setDuration(4000);
                                TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                                tv.setMaxLines(3);
                                snackbar.setAction(R.string.accept, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            AcceptAndRejectHandler obj_accept = new AcceptAndRejectHandler(booking.getId(), MainApplication.sLastActivity);
                                            obj_accept.acceptTheRejectedServices(new OnAcceptServices() {
                                                @Override
                                                public void onSuccess() {
                                                    if (MainApplication.sLastActivity != null) {
                                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                booking = Booking.getByID(booking.getId());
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
                                snackbar.setActionTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));
                                snackbar.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);

                            }
                        }
                    } else {
                        MsgWrapper.showSnackBar(view, getString(R.string.bookings_in_job_requests_can_not_be_edited));
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });

        // Initial fill. The service list is set up only when the booking has at least one service;
        // with none, the adapter stays null and the list stays empty.
        setAddress(booking);
        try {
            if (booking.getBookingService() != null && booking.getBookingService().size() > 0) {
                bookingServiceList.clear();
                bookingServiceList.addAll(booking.getBookingService());
                // The adapter receives this fragment as well as the shared list and the booking.
                bookingDetailsBillingServicesListAdapter = new BookingDetailsBillingServicesListBaseAdapter(getActivity(),this, bookingServiceList, booking);
                rv_services.setAdapter(bookingDetailsBillingServicesListAdapter);
                rv_services.setExpanded(true);
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);

            ex.printStackTrace();
        }
        setBookingBillingInfo();

        return rootView;
    }

    /**
     * Handles three results, each only on RESULT_OK. For an added service, the booking is reloaded
     * and the list refreshed. For code 11 from any payment screen, the amount and paymentType
     * extras are shown in a confirmation and the figures are redrawn from the booking already
     * held. For code 22 from the refund screen, its message is shown. For 11 and 22 the result
     * intent must not be null, because its extras are read directly.
     */
    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        if (requestCode == ADD_SERVICE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The id is refreshed from the shown booking first, so the reload uses the booking
            // currently displayed even after refreshBooking has replaced it.
            if (booking != null)
                booking_id = booking.getId();
            booking = Booking.getByID(booking_id);

            // refreshBookingServices redraws the list and the totals only when the reloaded
            // booking has services.
            refreshBookingServices(booking);

        } else if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 11) {
                String amount = data.getStringExtra("amount");
                String paymentType = data.getStringExtra("paymentType");
                amountDialog(amount, paymentType, getString(R.string.was_added_successfully));
                // No database read happens here, so the figures change only if the held booking
                // object has already been updated.
                setBookingBillingInfo();
            } else if (requestCode == 22) {
               String msg =  data.getStringExtra("message");
                MsgWrapper.showAlertDialog(getString(R.string.Success),msg,getActivity());

            }
        }
    }

    /**
     * Writes the name and address into the header. When Utils.addressRules allows it, the unit or
     * lot, street number and street address and the full customer name are used; otherwise only
     * the first name and the suburb, postcode and state. Null or blank parts are skipped. For
     * example, unit 5, street number 12, street Main St, suburb Eastfield, postcode 1234 and state
     * AB give "5, 12 Main St " and then a line break, followed by "Eastfield 1234 AB ", with
     * trailing spaces kept.
     */
    private void setAddress(Booking booking) {
        try {
            StringBuilder address = new StringBuilder();
            String name ="";
            if (booking != null && booking.getCustomer() != null) {
                  if(Utils.addressRules(booking)){
                    if (booking.getCustomer().getUnit_lot_number() != null && !booking.getCustomer().getUnit_lot_number().trim().equalsIgnoreCase("")) {
                        address.append(booking.getCustomer().getUnit_lot_number()).append(", ");
                    }

                    if (booking.getCustomer().getStreet_number() != null && !booking.getCustomer().getStreet_number().trim().equalsIgnoreCase("")) {
                        address.append(booking.getCustomer().getStreet_number()).append(" ");
                    }
                    if (booking.getCustomer().getStreet_address() != null && !booking.getCustomer().getStreet_address().trim().equalsIgnoreCase("")) {
                        address.append(booking.getCustomer().getStreet_address()).append(" ").append("\n");
                    }
                    name = booking.getCustomer().getName();
                }else {
                    name = booking.getCustomer().getFirst_name1();
                }

                if (booking.getCustomer().getSuburb() != null&& !booking.getCustomer().getSuburb().trim().equalsIgnoreCase("")) {
                    address.append(booking.getCustomer().getSuburb()).append(" ");
                }
                if (booking.getCustomer().getPostcode() != null && !booking.getCustomer().getPostcode().trim().equalsIgnoreCase("")) {
                    address.append(booking.getCustomer().getPostcode()).append(" ");
                }
                if (booking.getCustomer().getState() != null && !booking.getCustomer().getState().trim().equalsIgnoreCase("")) {
                    address.append(booking.getCustomer().getState()).append(" ");
                }

                // The address view is written only when there is a customer. With a null booking
                // or customer the old address stays and the name view is set to empty text.
                tvBookingAddress.setText(address.toString());
            }
            tvCustomerName.setText(name);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }



    /**
     * Builds the list of email recipients and either uses the only one or lets the user choose.
     * The customer's own name, phones and emails are copied into a new CustomerContact with id -1
     * and put first, ahead of the stored contacts. names holds the display text at the same
     * indices, so a tapped row maps straight to its contact. With no stored contacts the list has
     * one entry, and the email request starts at once without a dialog.
     */
    private void getCustomerContact(ProgressBar pb_action,TextView tv_action) {
        ArrayList<CustomerContact> customerContacts = null;
        try {
            ArrayList<String> names = new ArrayList<>();


            if (booking.getCustomer() != null) {
                if (booking.getCustomer().getCustomerContacts() != null) {
                    customerContacts = new ArrayList<>(booking.getCustomer().getCustomerContacts());
                    for (CustomerContact cc : customerContacts) {
                        names.add(cc.getFirst_name() + " " + cc.getLast_name());
                    }
                }else {
                    customerContacts = new ArrayList<>();
                }
                CustomerContact cc = new CustomerContact();
                cc.setFirst_name(booking.getCustomer().getFirst_name1());
                cc.setLast_name(booking.getCustomer().getLast_name1());
                cc.setPhone1(booking.getCustomer().getPhone1());
                cc.setPhone2(booking.getCustomer().getPhone2());
                cc.setPhone3(booking.getCustomer().getPhone3());
                cc.setMobile1(booking.getCustomer().getMobile1());
                cc.setMobile2(booking.getCustomer().getMobile2());
                cc.setMobile3(booking.getCustomer().getMobile3());
                cc.setEmail1(booking.getCustomer().getEmail1());
                cc.setEmail2(booking.getCustomer().getEmail2());
                cc.setEmail3(booking.getCustomer().getEmail3());
                // The id -1 marks this entry as the customer itself; getEmailContent leaves
                // customer_contact_id out of the request for it.
                cc.setId(-1);

                // Example: a customer with two stored contacts gives names [customer name, contact
                // one, contact two], and tapping the second row sends contact one's id.
                customerContacts.add(0, cc);
                names.add(0, booking.getCustomer().getName());
            }
            if (names.size() == 1) {
                if (customerContacts != null && customerContacts.size() != 0) {
                    getEmailContent(customerContacts.get(0),pb_action,tv_action);
                }
            } else {
                // The chooser is built on the most recent activity, with an adapter over the same
                // names list.
                AlertDialog.Builder inputAlert = new AlertDialog.Builder(MainApplication.sLastActivity);
                inputAlert.setTitle(MainApplication.sLastActivity.getString(R.string.select_customer));
                final ArrayList<CustomerContact> finalCustomerContacts = customerContacts;
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(MainApplication.sLastActivity, R.layout.simple_selectable_list_item, names);
                inputAlert.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int position) {
                        if (finalCustomerContacts != null) {
                            // position indexes finalCustomerContacts, which lines up with names
                            // row for row.
                            getEmailContent(finalCustomerContacts.get(position),pb_action,tv_action);
                        }
                        dialog.dismiss();
                    }
                });
                inputAlert.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);

        }

    }

    /**
     * Recomputes and draws every figure of the breakdown from the booking field and the local
     * payment and refund tables, then sets the invoice section and the enabled state of the
     * payment and refund buttons. It touches the views directly, so it must run only after
     * onCreateView has bound them; refreshBooking and refreshBookingServices check a view field
     * for that. Any exception is printed and leaves the views as far as they got.
     */
    private void setBookingBillingInfo() {
        try {
            // Pending payments and refunds are summed together with their tips. For example,
            // unapproved payments of 50 with a 5 tip and 20 with no tip give 75; an empty or null
            // list leaves the sum at 0 and hides its row.
            double discountInc, callOutFee, cancellationFee, tip_Amount, total_unApprove = 0,total_unApprove_refund = 0;
            discountInc = booking.getDiscount_included();
            callOutFee = booking.getCall_out_fee();
            cancellationFee = booking.getCancellation_fee();
            tip_Amount = booking.getTotal_tip_amount();

            List<Payments> unApprove = Payments.getUnapprovedPaymentsByBookingID(booking.getId());
            if (unApprove != null && !unApprove.isEmpty()) {
                for (Payments payment : unApprove) {
                    total_unApprove = total_unApprove + (payment.getAmount() + payment.getTip_amount());
                }
            }

            List<Refunds> unApproveRefunds = Refunds.getUnapprovedRefundsByBookingID(booking.getId());
            if (unApproveRefunds != null && !unApproveRefunds.isEmpty()) {
                for (Refunds refunds : unApproveRefunds) {
                    total_unApprove_refund = total_unApprove_refund + (refunds.getAmount()+refunds.getRefund_tip());
                }
            }
            // With a null status nothing below runs, so all labels keep their earlier text and
            // tempTotal is not updated.
            if (booking.getStatus() != null) {
                double subTotal ,total ;
                String str_subTotal ,str_discount ,str_GST,str_total ,str_paidAmount,str_balanceDue ,str_promo ,
                        str_call_out ,str_cancellation_fee ,str_refund,str_unApprove,str_unApprove_refund,str_tip_Amount,str_MinPrice;
                // The synced and unsynced branches compute the same subtotal, minimum-price row
                // and total; only the order of the steps differs.
                if (booking.isSyncStatus()){


                    subTotal = booking.getSub_total();
                    // The minimum price replaces the subtotal when considerMinPrice is set and the
                    // subtotal does not exceed it. Example: a subtotal of 80 and a minimum of 100
                    // show a subtotal of 100 and the minimum row with 100. A subtotal of 120 shows
                    // 120 and hides the row. With a minimum of 0, the subtotal is replaced only
                    // when it is 0 or below, and the row stays hidden.
                    if (booking.getSub_total() <= booking.getMinPrice() && booking.getConsiderMinPrice()) {
                        subTotal = booking.getMinPrice();
                        str_MinPrice = Utils.setCurrency() + Utils.precision.format(booking.getMinPrice());
                        tv_MinPrice.setText(str_MinPrice);
                        if (booking.getMinPrice() > 0) {
                            ll_minPrice.setVisibility(View.VISIBLE);
                        } else {
                            ll_minPrice.setVisibility(View.GONE);
                        }
                    } else {
                        ll_minPrice.setVisibility(View.GONE);
                    }
                    str_subTotal = Utils.setCurrency() + Utils.precision.format(subTotal);

                    // The total comes from the booking's quote, not from the subtotal computed
                    // above, so the minimum price affects only the displayed subtotal.
                    total = booking.getQoute();
                }else{
                    subTotal = booking.getSub_total();
                    total = booking.getQoute();
                    if (booking.getSub_total() <= booking.getMinPrice() && booking.getConsiderMinPrice()) {
                        subTotal = booking.getMinPrice();
                        str_MinPrice = Utils.setCurrency() + Utils.precision.format(booking.getMinPrice());
                        tv_MinPrice.setText(str_MinPrice);
                        if (booking.getMinPrice() > 0) {
                            ll_minPrice.setVisibility(View.VISIBLE);
                        } else {
                            ll_minPrice.setVisibility(View.GONE);
                        }
                    } else {
                        ll_minPrice.setVisibility(View.GONE);
                    }
                    str_subTotal = Utils.setCurrency() + Utils.precision.format(subTotal);

                }
                tempTotal = total;
                // One line per tax rate, in list order, spread over two parallel views. The label
                // view gets the prefix and the rate name run through Utils.precision inside
                // brackets with a percent sign, and the amount view gets the currency and value.
                // Lines are joined by newlines with none after the last, so the two views line up
                // row for row; an empty or null list hides the tax row.
                if (booking.getDifferent_tax_rate() != null) {
                    ArrayList<BookingDifferentTaxRate> booking_different_taxRate = new ArrayList<>(booking.getDifferent_tax_rate());
                    if (!booking_different_taxRate.isEmpty()) {
                        ll_tax.setVisibility(View.VISIBLE);

                        StringBuilder tver = new StringBuilder();
                        StringBuilder tdat = new StringBuilder();
                        String gst ;
                        // The prefix depends on the logged-in user's include_tax flag; with no
                        // logged-in user, the second prefix is used.
                        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isInclude_tax()){
                            gst = getString(R.string.include_tax);
                        }else {
                            gst = getString(R.string.total_tax_with);
                        }
                        for (int i = 0; i < booking_different_taxRate.size(); i++) {
                            tver.append(gst).append("(").append(Utils.precision.format(booking_different_taxRate.get(i).getName())).append("%)");
                            tdat.append(Utils.setCurrency()).append(Utils.precision.format(booking_different_taxRate.get(i).getValue()));
                            if (i < booking_different_taxRate.size() - 1) {
                                tver.append("\n");
                                tdat.append("\n");
                            }
                        }
                        tv_GST_name.setText(tver);
                        tv_GST.setText(tdat);
                    } else {
                        ll_tax.setVisibility(View.GONE);

                    }
                } else {
                    ll_tax.setVisibility(View.GONE);
                }

                // The balance leaves tips out, while the paid and total labels add them. Example:
                // a quote of 200, paid 150 and tips of 10 show a total of 210, paid 160 and a
                // balance of 50. A paid amount above the quote gives a negative balance.
                double balanceDue = total - booking.getPaid_amount();
                str_paidAmount = Utils.setCurrency() + Utils.precision.format(booking.getPaid_amount()+tip_Amount);
                str_discount = Utils.setCurrency() + Utils.precision.format(discountInc);
                str_promo = Utils.setCurrency() +Utils.precision.format(booking.getReferral_code_discount());
                str_total = Utils.setCurrency() + Utils.precision.format(total+tip_Amount);
                str_balanceDue = Utils.setCurrency() + Utils.precision.format(balanceDue);
                str_call_out = Utils.setCurrency() +Utils.precision.format(callOutFee);
                str_cancellation_fee = Utils.setCurrency() + Utils.precision.format(cancellationFee);
                // The refund row shows refunds and refunded tips together and is shown only when
                // that sum is above zero.
                str_refund = Utils.setCurrency() + Utils.precision.format(booking.getRefund()+booking.getTotal_tip_refund());
                str_unApprove = Utils.setCurrency() + Utils.precision.format(total_unApprove);
                str_unApprove_refund = Utils.setCurrency() + Utils.precision.format(total_unApprove_refund);
                str_tip_Amount = Utils.setCurrency() + Utils.precision.format(tip_Amount);

                tv_call_out_fee.setText(str_call_out);
                tv_cancellation_fee.setText(str_cancellation_fee);
                tv_sub_total.setText(str_subTotal);
                tv_paid_amount.setText(str_paidAmount);
                tv_discount.setText(str_discount);
                tv_unApprove.setText(str_unApprove);
                tv_unApprove_refund.setText(str_unApprove_refund);
                tv_promo.setText(str_promo);
                tv_total.setText(str_total);
                tv_balance_due.setText(str_balanceDue);
                tv_refund.setText(str_refund);

                // Each optional row is shown only for an amount above zero; zero or a negative
                // amount hides it.
                if(discountInc > 0){
                    ll_discount.setVisibility(View.VISIBLE);
                }else{ll_discount.setVisibility(View.GONE);}

                if(callOutFee > 0){
                    ll_call_out_fee.setVisibility(View.VISIBLE);
                }else{ll_call_out_fee.setVisibility(View.GONE);}

                if(cancellationFee > 0){
                    ll_cancellation_fee.setVisibility(View.VISIBLE);
                }else{ll_cancellation_fee.setVisibility(View.GONE);}

                if(booking.getRefund() + booking.getTotal_tip_refund() > 0){
                    ll_refund.setVisibility(View.VISIBLE);
                }else{ll_refund.setVisibility(View.GONE);}

                if(total_unApprove > 0){
                    ll_unApprove.setVisibility(View.VISIBLE);
                }else{ll_unApprove.setVisibility(View.GONE);}
                if(total_unApprove_refund > 0){
                    ll_unApprove_refund.setVisibility(View.VISIBLE);
                }else{ll_unApprove_refund.setVisibility(View.GONE);}
                if(booking.getReferral_code_discount() > 0){
                    ll_promo.setVisibility(View.VISIBLE);
                }else{ll_promo.setVisibility(View.GONE);}
                if(booking.getFirst_time_offer() > 0){
                    tv_first_time_offer.setText(Utils.setCurrency() + Utils.precision.format(booking.getFirst_time_offer()));
                    ll_first_offer.setVisibility(View.VISIBLE);
                }else{ll_first_offer.setVisibility(View.GONE);}
                if(tip_Amount > 0){
                    tv_tip_Amount.setText(str_tip_Amount);
                    ll_tip_Amount.setVisibility(View.VISIBLE);
                }else{ll_tip_Amount.setVisibility(View.GONE);}


                 // Runs after the tip row's own check, so for an invoice merged into another the
                 // paid, balance and tip rows stay hidden even when their amounts are positive.
                 if(booking.getInvoices() != null){
                    if (booking.getInvoices().getMerged_invoice_id() != 0){
                        ll_paid_amount.setVisibility(View.GONE);
                        ll_balance_due.setVisibility(View.GONE);
                        ll_tip_Amount.setVisibility(View.GONE);

                    }
                }

                // Invoice section. For an unmerged invoice, the number is shown with its type,
                // take payment is enabled while the paid amount is below the total, and refund is
                // enabled once anything has been paid. For a merged invoice, the payment, refund
                // and email actions are disabled, the merged invoice number is shown and the
                // change-number link is hidden. A booking not converted to an invoice hides the
                // section, and a null convert status leaves it as it was.
                if (booking.getConvert_status() != null) {
                    if (booking.getInvoices() != null && booking.getConvert_status() == Booking.ConvertStatus.invoice) {
                        ll_invoice.setVisibility(View.VISIBLE);
                        if (booking.getInvoices().getMerged_invoice_id() == 0) {

                            if (booking.getInvoices().getInvoice_type() != null) {
                                String invNum = booking.getInvoices().getInvoice_number();

                                String Inv = invNum + " (" + booking.getInvoices().getInvoice_type().name() + ")";

                                tv_invoice_num.setText(Inv);
                            }
                            // Both sides are rounded with Utils.roundTwoDecimals before the
                            // comparison. A paid amount equal to or above the total disables the
                            // button, and setColorEnableDisable fades it to match.
                            if (Utils.roundTwoDecimals(booking.getPaid_amount()) >= Utils.roundTwoDecimals(total)) {
                                tv_take_payment.setEnabled(false);
                                setColorEnableDisable(false);
                            } else {
                                tv_take_payment.setEnabled(true);
                                setColorEnableDisable(true);
                            }
                            if (booking.getPaid_amount() <= 0) {
                                tv_dd_refund.setEnabled(false);
                            } else {
                                tv_dd_refund.setEnabled(true);

                            }

                        } else {
                            tv_take_payment.setEnabled(false);
                            setColorEnableDisable(false);

                            tv_dd_refund.setEnabled(false);
                            tv_email_invoice.setEnabled(false);
                            tv_merged_inv_info.setText(getString(R.string.part_of_merged_invoce));
                            String invNum = booking.getInvoices().getMerged_invoice_num();
                            String Inv = invNum + " (" + getString(R.string.merged) + ")";
                            tv_invoice_num.setText(Inv);
                            tv_change_invoice_num.setVisibility(View.GONE);
                        }

                    } else {
                        ll_invoice.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server for the prepared email for this invoice, then opens the email screen with
     * it. The network call runs on its own thread. The progress ring is dismissed on every path.
     */
    public void getEmailContent(final CustomerContact customerContact,ProgressBar pb_action,TextView tv_action) {

        // The ring replaces the tapped action's label until the request ends, and the email screen
        // is started from the worker thread once the server answers.
        MsgWrapper.showRingProgress(pb_action,tv_action);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    formBuilder.add("type", "invoice");
                    formBuilder.add("id", "" + booking.getInvoices().getId());
                    formBuilder.add("customer_id", "" + booking.getCustomer().getId());
                    // The customer pseudo-contact (id -1) sends only customer_id; a stored contact
                    // also sends its own id.
                    if (customerContact.getId() != -1)
                        formBuilder.add("customer_contact_id", "" + customerContact.getId());
                    // Blocking network call, which is why this runs on the worker thread.
                    EmailResponse response = RequestWrapper.getEmailContent(formBuilder);

                    // Only an authorized response is used. A message is shown as an error;
                    // otherwise the result object supplies to, cc, subject, body and the
                    // attachment paths for SendEmailActivity. A null or unauthorized response only
                    // stops the ring.
                    if (response != null && response.getAuthrezed()) {
                        if (response.getMsg() != null) {
                            MsgWrapper.dismissRingProgress(pb_action,tv_action);
                            MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), response.getMsg());

                        } else if (response.getResultObject() != null) {
                            MsgWrapper.dismissRingProgress(pb_action,tv_action);

                            EmailResponse.ResultObject object = response.getResultObject();

                            String to = object.getTo();
                            String subject = object.getSubject();
                            String body = object.getBody();
                            String attachment_full_path = object.getAttachment_full_path();
                            String attachment = object.getAttachment();
                            String cc = object.getCc();

                            Intent intent = new Intent(MainApplication.sLastActivity, SendEmailActivity.class);
                            intent.putExtra("invoiceID", booking.getInvoices().getId());
                            intent.putExtra("path", attachment);
                            intent.putExtra("fullPath", attachment_full_path);
                            intent.putExtra("to", to);
                            intent.putExtra("cc", cc);
                            intent.putExtra("body", body);
                            intent.putExtra("subject", subject);
                            // toName comes from the chosen contact, so the customer pseudo-contact
                            // contributes the customer's first and last name.
                            intent.putExtra("toName", customerContact.getFirst_name() + " " + customerContact.getLast_name());
                            intent.putExtra("type", "invoice");

                            startActivity(intent);
                        }

                    }
                    MsgWrapper.dismissRingProgress(pb_action,tv_action);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    MsgWrapper.dismissRingProgress(pb_action,tv_action);
                    MsgWrapper.MsgWrongFromServer();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Chooses the payment screen from the logged-in user's gateway id. With no gateway (id 0,
     * which is also used when no user is logged in), the manual payment screen opens. A gateway id
     * with its own branch is used only when the user also has a non-empty public API key. Any
     * other id, or a known id without a key, falls through to showSelectPayMethod. Every screen is
     * opened with request code 11, so its result ends in the amount dialog.
     */
    private void openPayForm() {

        int gateway_payment_id = 0;
        if (MainApplication.getLoginUser() != null)
            gateway_payment_id = MainApplication.getLoginUser().getGateway_payment_id();

        if (gateway_payment_id == 0) {//No selected payment gateway
            // The manual payment screen receives both the booking and invoice ids; some gateway
            // screens below receive only the booking id.
            Intent intent = new Intent(MainApplication.sLastActivity, AddPaymentActivity.class);
            intent.putExtra("bookingID", booking.getId());
            intent.putExtra("invoiceID", booking.getInvoices().getId());
            startActivityForResult(intent, 11);
        } else if (gateway_payment_id == 3 && MainApplication.getLoginUser().getPublicAPIKey() != null
                && !MainApplication.getLoginUser().getPublicAPIKey().equalsIgnoreCase("")) {//eWay
            Intent intent = new Intent(MainApplication.sLastActivity, TakePaymentEWayActivity.class);
            intent.putExtra("bookingID", booking.getId());
            intent.putExtra("invoiceID", booking.getInvoices().getId());
            startActivityForResult(intent, 11);
        } else if (gateway_payment_id == 5 && MainApplication.getLoginUser().getPublicAPIKey() != null
                && !MainApplication.getLoginUser().getPublicAPIKey().equalsIgnoreCase("")) {//Stripe
            Intent intent = new Intent(MainApplication.sLastActivity, TakePaymentStripe.class);
            intent.putExtra("bookingID", booking.getId());
            startActivityForResult(intent, 11);
        } else if (gateway_payment_id == 7 && MainApplication.getLoginUser().getPublicAPIKey() != null
                && !MainApplication.getLoginUser().getPublicAPIKey().equalsIgnoreCase("")) {//Square
            // This branch opens a chooser with three ways to pay instead of a single screen.
            showMethodWhenOpenSquareWebView();
        } else if (gateway_payment_id == 6 && MainApplication.getLoginUser().getPublicAPIKey() != null
                && !MainApplication.getLoginUser().getPublicAPIKey().equalsIgnoreCase("")) {//WePay
            Intent intent = new Intent(MainApplication.sLastActivity, TakePaymentWePayActivity.class);
            intent.putExtra("bookingID", booking.getId());
            startActivityForResult(intent, 11);
        } else if (gateway_payment_id == 8 && MainApplication.getLoginUser().getPublicAPIKey() != null
                && !MainApplication.getLoginUser().getPublicAPIKey().equalsIgnoreCase("")) {//Authorize.Net
            Intent intent = new Intent(MainApplication.sLastActivity, TakePaymentAuthorizeNetActivity.class);
            intent.putExtra("bookingID", booking.getId());
            startActivityForResult(intent, 11);
        } else {
            // Reached for id 10 and for any id without a matching branch or key; the chooser
            // decides between card processing and manual entry.
            showSelectPayMethod(gateway_payment_id);
        }
    }

    /**
     * Two-item chooser shown on the UI thread of the most recent activity; nothing is shown when
     * that is null. Card processing opens the gateway-10 screen for id 10 and the web-view payment
     * screen for every other id. Other payment methods open the manual screen with the booking and
     * invoice ids. For example, a user with gateway 3 but no public key lands here, and card
     * processing then opens the web view.
     */
    private void showSelectPayMethod(final int gateway_payment_id) {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CharSequence[] methods = new CharSequence[2];
                    methods[0] = getString(R.string.card_processing);
                    methods[1] = getString(R.string.other_payment_methods);
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainApplication.sLastActivity);
                    builder.setTitle(getString(R.string.select_payment_method));
                    builder.setItems(methods, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0: {
                                    try {

                                        if (gateway_payment_id == 10) { // PayPal
                                            Intent intent = new Intent(MainApplication.sLastActivity, TakePaymentPayPalActivity.class);
                                            intent.putExtra("bookingID", booking.getId());
                                            startActivityForResult(intent, 11);

                                        } else {
                                            Intent intent = new Intent(MainApplication.sLastActivity, TakePaymentWebViewActivity.class);
                                            intent.putExtra("bookingID", booking.getId());
                                            startActivityForResult(intent, 11);
                                        }


                                        dialog.dismiss();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    break;
                                }
                                case 1: {
                                    // "Other Payment Methods"
                                    try {
                                        Intent intent = new Intent(MainApplication.sLastActivity, AddPaymentActivity.class);
                                        intent.putExtra("bookingID", booking.getId());
                                        intent.putExtra("invoiceID", booking.getInvoices().getId());
                                        startActivityForResult(intent, 11);
                                        dialog.dismiss();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    break;
                                }
                                default:

                            }
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            });
    }


    /**
     * Three-item chooser for the gateway-7 branch, shown on the most recent activity's UI thread.
     * It offers this gateway's web-view screen, its second payment screen or manual entry. All
     * three open for result with code 11; any failure while building or launching is only printed.
     */
    private void showMethodWhenOpenSquareWebView() {

        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        CharSequence[] methods = new CharSequence[3];
                        methods[0] = getString(R.string.payment_method_square);
                        methods[1] = getString(R.string.point_of_sale);
                        methods[2] = getString(R.string.other_payment_methods);
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainApplication.sLastActivity);
                        builder.setTitle(getString(R.string.select_payment_method));
                        builder.setItems(methods, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0: {
                                        try {
                                            Intent intent = new Intent(MainApplication.sLastActivity, TakePaymentSquareWebViewActivity.class);
                                            intent.putExtra("bookingID", booking.getId());
                                            startActivityForResult(intent, 11);

                                            dialog.dismiss();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        break;
                                    }
                                    case 1: {
                                        try {
                                            //point_of_sale
                                            Intent intent = new Intent(MainApplication.sLastActivity, TakePaymentSquareActivity.class);
                                            intent.putExtra("bookingID", booking.getId());
                                            startActivityForResult(intent, 11);

                                            dialog.dismiss();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        break;
                                    }

                                    case 2: {
                                        // "Other Payment Methods"
                                        try {
                                            Intent intent = new Intent(MainApplication.sLastActivity, AddPaymentActivity.class);
                                            intent.putExtra("bookingID", booking.getId());
                                            intent.putExtra("invoiceID", booking.getInvoices().getId());
                                            startActivityForResult(intent, 11);
                                            dialog.dismiss();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        break;
                                    }
                                    default:

                                }

                            }
                        });

                        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
    }

    /**
     * Used after a service change. It replaces the booking field, refills the shared service list
     * in place, notifies the existing adapter and redraws the totals once the list view exists.
     * When offline, EditServiceActivity.groupTax is also run on the booking first. A null booking
     * changes nothing; a booking without services replaces the field but leaves the list and
     * figures as they were.
     */
    public void refreshBookingServices( Booking booking){
        if (booking != null) {
            try {
                this.booking = booking;
                if (booking.getBookingService() != null && booking.getBookingService().size() > 0) {
                    bookingServiceList.clear();
                    bookingServiceList.addAll(booking.getBookingService());
                    if(!MainApplication.isConnected)
                    EditServiceActivity.groupTax(booking,booking.getId());
                    if (bookingDetailsBillingServicesListAdapter != null){
                        bookingDetailsBillingServicesListAdapter.notifyDataSetChanged();
                    }

                    // rv_services is null before onCreateView, so this check keeps the redraw away
                    // from unbound views.
                    if (rv_services != null) {
                        rv_services.setExpanded(true);
                        setBookingBillingInfo();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Only the label changes and the booking is untouched. A later setBookingBillingInfo writes
     * the booking's own number over it for an unmerged invoice that has a type.
     */
    public void setInvoiceNum(String InvoiceNum){
        tv_invoice_num.setText(InvoiceNum);
    }

    /**
     * Swaps the booking without redrawing; the views keep showing the previous booking until a
     * refresh method or setBookingBillingInfo runs.
     */
    public void setBooking(Booking booking) {
        this.booking = booking;
    }

    /**
     * Swaps the booking and redraws only the name and address header.
     */
    public void refreshBookingAddress(Booking booking) {
        this.booking = booking;
        setAddress(booking);
    }

    /**
     * Applies the status colour. The take-payment button gets white text on a background built
     * from that colour, and so does its progress ring. Exceptions, such as views not yet bound,
     * are only printed.
     */
    private void setBookingColor() {
        try {
            srl_billing_fragment.setColorSchemeColors(color);
            add_service.setTextColor(color);
            tv_change_invoice_num.setTextColor(color);
            tv_take_payment.setTextColor(ContextCompat.getColor(MainApplication.sContext, R.color.white));
            tv_take_payment.setBackground(Utils.setBackgroundColor(color));
            pb_take_payment.setBackground(Utils.setBackgroundColor(color));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes only the look of the take-payment button, never its enabled state, so callers pair
     * it with setEnabled. The disabled look uses the status colour at alpha 50 out of 255, a faint
     * version of the enabled background.
     */
    private void setColorEnableDisable(boolean enable) {
        try {
            tv_take_payment.setTextColor(ContextCompat.getColor(MainApplication.sContext, R.color.white));
            if (enable) {
                tv_take_payment.setBackground(Utils.setBackgroundColor(color));
            } else {
                tv_take_payment.setBackground(Utils.setBackgroundColor(ColorUtils.setAlphaComponent(color,50)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point shared by the swipe listener and by checkCanCreateInvoice.
     */
    void refresh() {
        updatedData();
    }

    /**
     * Stops the swipe spinner; called from the UI step of updatedData even when the sync itself
     * failed.
     */
    void onLoadComplete() {
        srl_billing_fragment.setRefreshing(false);
    }

    /**
     * Runs Utils.getSyncData on a worker thread. Then, on the UI thread, it re-reads the booking
     * from the database by id, hands it to the host callback and stops the spinner. A failed sync
     * is recorded, and the UI step still runs with whatever the database holds. Nothing happens
     * after the sync when there is no recent activity to post to.
     */
    public void updatedData() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Utils.getSyncData();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                if (MainApplication.sLastActivity != null) {
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Without a host callback, only the spinner stops.
                                if(bookingDetailsCallBack != null)
                                bookingDetailsCallBack.refreshBooking(Booking.getByID(booking.getId()));
                                onLoadComplete();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Full redraw for a replaced booking. It recomputes the status colour, then, once the views
     * exist, recolours them, rewrites the address, builds a new adapter over the refilled service
     * list and redraws the figures. Before onCreateView (add_service still null), only the field
     * and the colour change.
     */
    public void refreshBooking(Booking booking) {
        this.booking = booking;
        try {
            color = AllowedBookingStatus.getColorByStatus(booking.getStatus());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (add_service != null){
            setBookingColor();
            setAddress(booking);

            if (booking.getBookingService() != null && booking.getBookingService().size() > 0) {
                bookingServiceList.clear();
                bookingServiceList.addAll(booking.getBookingService());
                // A new adapter is created here, unlike in refreshBookingServices, so the adapter
                // also receives the new booking object.
                bookingDetailsBillingServicesListAdapter = new BookingDetailsBillingServicesListBaseAdapter(getActivity(),this, bookingServiceList, booking);
                rv_services.setAdapter(bookingDetailsBillingServicesListAdapter);
                rv_services.setExpanded(true);
            }
            setBookingBillingInfo();}
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Confirmation after a payment, shown on the most recent activity's UI thread. Example:
     * paymentType Cash with amount 25.5 gives Cash, the payment_of_s text, the user's currency
     * symbol, 25.5 formatted by Utils.precision, two spaces and the type text. A null or
     * non-numeric amount makes Float.parseFloat throw; that is recorded and no dialog appears.
     */
    public void amountDialog(final String amount, final String paymentType, final String type) {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        new android.app.AlertDialog.Builder(getContext())
                                .setTitle(MainApplication.sLastActivity.getResources().getString(R.string.done_))
                                .setMessage(paymentType + MainApplication.sLastActivity.getString(R.string.payment_of_s) + MainApplication.getLoginUser().getCurrency_symbol() + Utils.precision.format(Float.parseFloat(amount)) + "  " + type)
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            });
    }

    /**
     * Makes sure an invoice exists before an invoice action, then continues that action. A booking
     * awaiting update gets the update-required dialog and no request is made. Otherwise the
     * action's ring is shown and the server is asked on a worker thread. On success, the first
     * returned booking replaces the field and is saved locally; then, on the UI thread, the
     * invoice label is set, a sync starts through refresh and conditionNum picks the action to
     * resume. An error response shows the server's message, and a missing response or type shows a
     * generic server error.
     */
    public void checkCanCreateInvoice(int conditionNum,ProgressBar pb_action,TextView tv_action) {
        if(!booking.getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_awaiting_update))){
            MsgWrapper.showRingProgress(pb_action,tv_action);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        MsgProfileResponse response = RequestWrapper.checkCanCreateInvoiceForContractor(booking.getId());
                        if (response != null && response.getType() != null) {
                                switch (response.getType()) {
                                    case success: {
                                        MsgWrapper.dismissRingProgress(pb_action,tv_action);
                                        // A success with an empty booking list only stops the
                                        // ring. A null result object throws and is reported
                                        // through the outer catch as a server error.
                                        if (response.getResultAllBookingObject().getBookings() != null && !response.getResultAllBookingObject().getBookings().isEmpty()) {
                                            // Assigned on the worker thread; the UI-thread code
                                            // below reads this same field.
                                            booking = response.getResultAllBookingObject().getBookings().get(0);
                                            booking.save();

                                            if (MainApplication.sLastActivity != null) {
                                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            // For an unmerged invoice, the number gets its type
                                                            // in brackets and the section is shown; for a merged
                                                            // one, the merged number is shown and the change
                                                            // link is hidden.
                                                            if (booking.getInvoices() != null) {
                                                                if (booking.getInvoices().getMerged_invoice_id() == 0) {
                                                                    StringBuilder inv_num = new StringBuilder();
                                                                    inv_num.append(booking.getInvoices().getInvoice_number());
                                                                    if (booking.getInvoices().getInvoice_type() != null)
                                                                        inv_num.append("(").append(booking.getInvoices().getInvoice_type().name()).append(")");
                                                                    tv_invoice_num.setText(inv_num);
                                                                    ll_invoice.setVisibility(View.VISIBLE);
                                                                }else{
                                                                    tv_invoice_num.setText(booking.getInvoices().getMerged_invoice_num());
                                                                    tv_change_invoice_num.setVisibility(View.GONE);

                                                                }
                                                            }
                                                            // Starts a background sync without waiting for it;
                                                            // the action below uses the booking that was just
                                                            // saved.
                                                            refresh();
                                                            switch (conditionNum){
                                                                case 0:
                                                                //1-"0" to open email invoice.

                                                                getCustomerContact(pb_action,tv_action);

                                                                    break;
                                                                case 1:
                                                                //2-"1" to open take payment.
                                                                openPayForm();
                                                                    break;
                                                                case 2:
                                                                //3-"2" to open add payment.

                                                                if (booking.getInvoices() != null) {
                                                                    Intent intent = new Intent(MainApplication.sLastActivity, AddPaymentActivity.class);
                                                                    intent.putExtra("bookingID", booking.getId());
                                                                    intent.putExtra("invoiceID", booking.getInvoices().getId());
                                                                    startActivityForResult(intent, 11);
                                                                }
                                                                    break;
                                                                case 3:
                                                                //4-"3" to open add refund.
                                                                if (booking.getPaid_amount() > 0) {
                                                                    // The refund gates are rerun on the server's booking
                                                                    // in the order assignment, accepted services, then
                                                                    // editRulesNew, after the paid-amount check; an
                                                                    // invoice is also required before the screen opens.
                                                                    if (BookingService.canEditBookingIfOneServiceAssignedToLoggedUser(booking.getId())) {
                                                                        if (BookingService.canEditBookingIfServicesIsAccepted(booking.getId())) {
                                                                            if (Utils.editRulesNew(booking)) {
                                                                                if (booking.getInvoices() != null) {
                                                                                    Intent intent = new Intent(MainApplication.sLastActivity, AddRefundActivity.class);
                                                                                    intent.putExtra("bookingID", booking.getId());
                                                                                    intent.putExtra("invoiceID", booking.getInvoices().getId());
                                                                                    startActivityForResult(intent, 22);
                                                                                }
                                                                            } else {
                                                                                if (MainApplication.isConnected) {
                                                                                    DialogAccessRequestConfirm dialogAccessRequestConfirm = new DialogAccessRequestConfirm();
                                                                                    Bundle bundle = new Bundle();
                                                                                    bundle.putInt("booking_id", booking.getId());
                                                                                    bundle.putInt("is_refund", 1);
                                                                                    dialogAccessRequestConfirm.setArguments(bundle);
                                                                                    dialogAccessRequestConfirm.show(MainApplication.sLastActivity.getSupportFragmentManager(), "AccessRequestConfirm");
                                                                                } else {
                                                                                    MsgWrapper.MsgInternetIsOfflineRequestAccess();
                                                                                }
                                                                            }
                                                                        } else if (MainApplication.sLastActivity != null) {
                                                                            // The snackbar is anchored to rootView because the
                                                                            // click that started this request is over by now.
                                                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    try {
                                                                                        Snackbar snackbar = Snackbar.make(rootView, MainApplication.sLastActivity.getString(R.string.services_must_be_accepted), Snackbar.LENGTH_LONG).setDuration(4000);
                                                                                        TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                                                                                        tv.setMaxLines(3);
                                                                                        snackbar.setAction(R.string.accept, new View.OnClickListener() {
                                                                                            @Override
                                                                                            public void onClick(View view) {
                                                                                                try {
                                                                                                    AcceptAndRejectHandler obj_accept = new AcceptAndRejectHandler(booking.getId(), MainApplication.sLastActivity);
                                                                                                    obj_accept.acceptTheRejectedServices(new OnAcceptServices() {
                                                                                                        @Override
                                                                                                        public void onSuccess() {
                                                                                                            if (MainApplication.sLastActivity != null) {
                                                                                                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                                                                                    @Override
                                                                                                                    public void run() {
                                                                                                                        booking = Booking.getByID(booking.getId());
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
                                                                                        snackbar.setActionTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));
                                                                                        snackbar.show();
                                                                                    } catch (Exception e) {
                                                                                        e.printStackTrace();
                                                                                        FirebaseCrashlytics.getInstance().recordException(e);

                                                                                    }
                                                                                }
                                                                            });
                                                                        }
                                                                    } else {
                                                                        MsgWrapper.showSnackBar(rootView, getString(R.string.bookings_in_job_requests_can_not_be_edited));
                                                                    }
                                                                } else {
                                                                    // Shown when the server's booking has nothing paid;
                                                                    // the ring was already dismissed when the success
                                                                    // response arrived.
                                                                    MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Alert), MainApplication.sLastActivity.getString(R.string.invoice_have_no_payments));
                                                                }
                                                                    break;
                                                                default:

                                                            }

                                                        } catch (Exception e) {
                                                            FirebaseCrashlytics.getInstance().recordException(e);
                                                            MsgWrapper.dismissRingProgress(pb_action,tv_action);
                                                            MsgWrapper.MsgWrongFromServer();
                                                            e.printStackTrace();
                                                        }

                                                    }
                                                });
                                            }
                                        }
                                        break;
                                    }
                                    // Error type: the ring is stopped and the server's message
                                    // shown, and the catch records any exception thrown while
                                    // showing it.
                                    case error:
                                        try {
                                            MsgWrapper.dismissRingProgress(pb_action,tv_action);

                                            MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), response.getMsg());

                                        } catch (Exception e) {
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                            e.printStackTrace();
                                        }
                                        break;
                                    default:
                                }
                        }else {
                            MsgWrapper.dismissRingProgress(pb_action,tv_action);
                            MsgWrapper.MsgWrongFromServer();
                        }
                    } catch (Exception e) {

                        FirebaseCrashlytics.getInstance().recordException(e);
                        MsgWrapper.dismissRingProgress(pb_action,tv_action);
                        MsgWrapper.MsgWrongFromServer();
                        e.printStackTrace();
                    }

                }
            }).start();
        } else {
            // Same update-required flow as the click handlers; on this path the ring is never
            // shown.
            MsgWrapper.updateRequiredDialog(new UpdateAction() {
                @Override
                public void onUpdate(DialogInterface dialog) {
                    dialog.dismiss();
                    try {
                        if (MainApplication.sLastActivity != null)
                            ((BookingDetailesActivityNew) MainApplication.sLastActivity).openChangeStatusBookingDetailsDialog();
                    } catch (Exception e) {
                        dialog.dismiss();
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);

                    }
                }
            });
        }
    }

    /**
     * Reloads the booking if it was lost, using the same fallback as onCreateView, but does not
     * redraw; a booking reloaded here appears only after a refresh method runs.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(booking == null){
            if (booking_id != null) {
                booking = Booking.getByID(booking_id);
            }else {
                startActivity(new Intent(getContext(), ContractorDashBoardNew.class));
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        }


    }



}
