/*
 * Shows the invoice for the booking behind the payment held by a PaymentDetailsActivity host.
 * setViewWithData reads customer settings from the CUSTOMER_SETTING preferences and looks up the
 * layout's views. It then fetches the booking details on a background thread and posts the invoice
 * number, address, dates, totals, tax lines, optional fee rows and service list back to the UI
 * thread. The fetched booking is stored in a field that the two unapproved-total helpers read, so
 * they only give real sums after a fetch has set it. No connection, an unusable response and an
 * exception while binding are each routed to showErrorView, whose try-again button reruns
 * setViewWithData.
 */
package au.jallemex.customer.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.customer.CustomerPayment;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingDifferentTaxRate;
import au.jallemex.app.db.table.Payments;
import au.jallemex.app.db.table.Refunds;
import au.jallemex.customer.activity.CustomerEmailReceiptActivity;
import au.jallemex.customer.activity.PaymentDetailsActivity;
import au.jallemex.customer.adapter.ServicesBookingDetailsAdapter;
import au.jallemex.customer.response.CustomerGetBookingDetailsResponse;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Expects a PaymentDetailsActivity host to supply the payment. With any other host the invoice
 * fetch never starts, and only the two click listeners are set.
 */
public class InvoiceFragment extends Fragment {

    /**
     * Set in onAttach and used by setViewWithData to open the preferences, so setViewWithData
     * relies on the fragment being attached.
     */
    Context context;
    /**
     * Root view inflated in onCreateView. Every findViewById in setViewWithData searches this
     * view.
     */
    View viewLayout;
    /**
     * The spinner, invoice panel and error views are fields rather than locals because
     * showErrorView and its try-again listener toggle them outside setViewWithData.
     */
    ProgressBar pb_loading_booking;
    /**
     * Written on the background fetch thread, then read on the UI thread by the binding code and
     * by both unapproved-total helpers. Each load replaces it, with the fetched booking or with
     * null.
     */
    Booking booking;
    ViewGroup ll_invoice_details;
    TextView tv_error_msg,tv_error_description;
    Button btn_try_again;
    private TextView tv_unApprove_refund,tv_MinPrice;
    RecyclerView rvServices;
    TextView tvViewReceipt;
    ViewGroup rl_gst,ll_error;
    private ViewGroup ll_minPrice,ll_tip_Amount;
    ImageView img_error_icon;
    private TextView tv_tip_Amount;
    private LinearLayout ll_unApprove_refund;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container, because the fragment manager
        // adds the returned view itself.
        viewLayout = inflater.inflate(R.layout.customer_fragment_invoices, container, false);
        return viewLayout;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // First load. It runs only once the view exists, because setViewWithData finds every view
        // through viewLayout.
        setViewWithData();
    }
    @Override
    public void onResume() {

        super.onResume();
        // Reloads each time the fragment resumes, so the invoice is refetched after returning from
        // the email receipt screen. On first display this runs right after the onViewCreated call,
        // so each call starts its own fetch thread.
        setViewWithData();
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the preference lookup at the start of setViewWithData.
        this.context = context;
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }
    /**
     * Reads settings and binds views, then starts a background fetch when a payment is available.
     * After that it sets the receipt and email-receipt click listeners, whether or not a fetch was
     * started.
     */
    private void setViewWithData() {

        // A missing key falls back to its default: an empty date format, token and currency
        // symbol, customer id -1, and include_tax false.
        SharedPreferences sharedPreferences = context.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        String dateFormatStr = sharedPreferences.getString("date_format", "");
        String accessToken = sharedPreferences.getString("access_code", "");
        final String currency_symbol = sharedPreferences.getString("currency_symbol", "");
        final int customer_id = sharedPreferences.getInt("customer_id", -1);
        boolean include_tax = sharedPreferences.getBoolean("include_tax", false);
        sharedPreferences.getString("vat_name", "GST");


        // Views are looked up again on every call. The ones that showErrorView uses go into
        // fields, and the rest stay local and are captured by the UI runnable.
        pb_loading_booking =  viewLayout.findViewById(R.id.pb_loading_booking);
        ll_invoice_details = viewLayout.findViewById(R.id.ll_invoice_details);
        TextView tv_invoice_num = viewLayout.findViewById(R.id.tv_invoice_num);
        TextView tv_customer_name = viewLayout.findViewById(R.id.tv_customer_name);
        TextView tv_address = viewLayout.findViewById(R.id.tv_address);
        TextView tv_invoice_date = viewLayout.findViewById(R.id.tv_invoice_date);
        TextView tv_due_date = viewLayout.findViewById(R.id.tv_due_date);
        TextView tv_gst = viewLayout.findViewById(R.id.tv_gst);
        TextView tv_gst_value= viewLayout.findViewById(R.id.tv_gst_value);
        TextView tv_sub_total= viewLayout.findViewById(R.id.tv_sub_total);
        TextView tv_paid_amount= viewLayout.findViewById(R.id.tv_paid_amount);
        TextView tv_balance_due= viewLayout.findViewById(R.id.tv_balance_due);
        final TextView tv_email_receipt= viewLayout.findViewById(R.id.tv_email_receipt);
        TextView tv_promo= viewLayout.findViewById(R.id.tv_promo);
        LinearLayout ll_cancellation_fee= viewLayout.findViewById(R.id.ll_cancellation_fee);
        LinearLayout ll_call_out_fee= viewLayout.findViewById(R.id.ll_call_out_fee);
        LinearLayout ll_discount= viewLayout.findViewById(R.id.ll_discount);
        LinearLayout ll_unApprove= viewLayout.findViewById(R.id.ll_unApprove);
        LinearLayout ll_refund= viewLayout.findViewById(R.id.ll_refund);
        LinearLayout ll_promo= viewLayout.findViewById(R.id.ll_promo);
        TextView tv_refund= viewLayout.findViewById(R.id.tv_refund);
        TextView tv_unApprove= viewLayout.findViewById(R.id.tv_unApprove);
        TextView tv_discount= viewLayout.findViewById(R.id.tv_discount);
        TextView tv_cancellation_fee= viewLayout.findViewById(R.id.tv_cancellation_fee);
        TextView tv_call_out_fee= viewLayout.findViewById(R.id.tv_call_out_fee);
        tv_unApprove_refund= viewLayout.findViewById(R.id.tv_unApprove_refund);
        ll_unApprove_refund= viewLayout.findViewById(R.id.ll_unApprove_refund);
        tv_MinPrice= viewLayout.findViewById(R.id.tv_MinPrice);
        ll_minPrice= viewLayout.findViewById(R.id.ll_minPrice);
        ll_error = viewLayout.findViewById(R.id.ll_error);
        img_error_icon = viewLayout.findViewById(R.id.img_error_icon);
        tv_error_msg = viewLayout.findViewById(R.id.tv_error_msg);
        tv_error_description = viewLayout.findViewById(R.id.tv_error_description);
        btn_try_again = viewLayout.findViewById(R.id.btn_try_again);
        rl_gst=viewLayout.findViewById(R.id.rl_gst);
        ll_tip_Amount=viewLayout.findViewById(R.id.ll_tip_Amount);
        tv_tip_Amount=viewLayout.findViewById(R.id.tv_tip_Amount);


        // The pattern comes from the date_format setting. Dates are formatted in the device's
        // default time zone, with US locale names for months and days.
        SimpleDateFormat sdfDateFormat = new SimpleDateFormat(dateFormatStr, Locale.US);
        sdfDateFormat.setTimeZone(TimeZone.getDefault());

        rvServices = viewLayout.findViewById(R.id.rv_services);
        tvViewReceipt = viewLayout.findViewById(R.id.tv_view_receipt);

        // The anonymous runnables read the formatter through this final reference.
        final SimpleDateFormat finalSdfDateFormat = sdfDateFormat;
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rvServices.setLayoutManager(layoutManager);
        // Turns off nested scrolling for the service list, so it does not scroll on its own inside
        // its parent.
        rvServices.setNestedScrollingEnabled(false);

        // The payment only comes from a PaymentDetailsActivity host. Any other host, or no host,
        // leaves it null and skips the fetch below.
        final CustomerPayment payment;
        if(getActivity() != null && getActivity() instanceof PaymentDetailsActivity){
            payment = (CustomerPayment) ((PaymentDetailsActivity) getActivity()).payment;
        }else {
            payment = null;
        }
        // With a payment, the spinner is shown and the invoice panel is hidden until the fetch
        // either binds the invoice or reports an error.
        if (payment != null){
            pb_loading_booking.setVisibility(View.VISIBLE);
            ll_invoice_details.setVisibility(View.GONE);

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Connectivity is read from the shared MainApplication flag. When it is
                        // false, no request is attempted and the no-connection panel is shown
                        // instead.
                        if (MainApplication.isConnected) {
                            // The booking id and customer id are sent as strings, together with
                            // the access token from settings. This call blocks, which is why it
                            // runs on the worker thread.
                            CustomerGetBookingDetailsResponse response = RequestWrapper.getCustomerBookingDetails(payment.getBooking_id() + "", accessToken,customer_id + "");

                            // A response is usable only if it is non-null, getAuthrezed is not 0,
                            // and it carries a non-empty result list. Only the first booking in
                            // that list is used.
                            if (response != null && response.getAuthrezed() != 0 && response.getResult() !=null && response.getResult().getResult() != null && !response.getResult().getResult().isEmpty()) {
                                booking = response.getResult().getResult().get(0);
                            } else {
                                booking = null;
                            }
                            // booking is a field, so it is cleared when a later response is
                            // unusable, and the error is shown instead of the old invoice.
                            if (booking != null) {
                                // If the fragment has no activity by the time the response
                                // arrives, nothing is posted and the views stay as they were.
                                if (getActivity() != null){
                                    // Views may only be changed on the UI thread, so all binding
                                    // is posted there through the host activity.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            double grand_total;

                                            // Any null in the booking's nested objects ends up
                                            // here; it is logged and the server error panel is
                                            // shown.
                                            try {
                                                // The invoice number is shown with a leading '#'.
                                                String str_invoice_num = "#" + booking.getInvoices().getInvoice_number();
                                                tv_invoice_num.setText(str_invoice_num);
                                                // The business name replaces the personal name only
                                                // if three things hold: the customer type is set, it
                                                // differs case-insensitively from the residential
                                                // string, and the business name is non-empty. For
                                                // example, a non-residential customer with an empty
                                                // business name still shows getName.
                                                String customerName = booking.getCustomer().getCustomer_type() != null && !booking.getCustomer().getCustomer_type().equalsIgnoreCase(getString(R.string.residential)) && booking.getCustomer().getBusiness_name() != null && !booking.getCustomer().getBusiness_name().equalsIgnoreCase("") ? booking.getCustomer().getBusiness_name() : booking.getCustomer().getName();
                                                tv_customer_name.setText(customerName);
                                                // Shows the street number and street address
                                                // separated by a comma, then on a new line the
                                                // suburb, state and postcode separated by spaces.
                                                String address = booking.getCustomer().getStreet_number() + "," + booking.getCustomer().getStreet_address() + "\n" + booking.getCustomer().getSuburb() +
                                                        " " + booking.getCustomer().getState() + " " + booking.getCustomer().getPostcode();
                                                tv_address.setText(address);
                                                tv_invoice_date.setText(finalSdfDateFormat.format(booking.getInvoices().getCreated()));

                                                // The due date is the invoice creation date plus
                                                // getDue_date days. For example, a value of 14 puts
                                                // it two weeks after creation, and Calendar.add
                                                // rolls over month and year ends.
                                                Calendar cal = Calendar.getInstance();
                                                cal.setTime(booking.getInvoices().getCreated());
                                                cal.add(Calendar.DATE, booking.getInvoices().getDue_date());
                                                tv_due_date.setText(finalSdfDateFormat.format(cal.getTime()));

                                                // When considerMinPrice is set and the sub total is
                                                // at or below the minimum, the displayed sub total
                                                // is raised to the minimum. For example, a sub total
                                                // of 40 with a minimum of 60 shows 60 and the
                                                // min-price row. The row stays hidden if the minimum
                                                // is 0 or less, even when the rule applies.
                                                double sub_total_value = booking.getSub_total();
                                                if (booking.getSub_total() <= booking.getMinPrice() && booking.getConsiderMinPrice()) {
                                                    sub_total_value = booking.getMinPrice();
                                                    String total_Min_price_str = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format(booking.getMinPrice());
                                                    tv_MinPrice.setText(total_Min_price_str);
                                                    if (booking.getMinPrice() > 0) {
                                                        ll_minPrice.setVisibility(View.VISIBLE);
                                                    }else {
                                                        ll_minPrice.setVisibility(View.GONE);
                                                    }

                                                } else {
                                                    ll_minPrice.setVisibility(View.GONE);
                                                }

                                                // The balance is based on the quote, not on the sub
                                                // total shown, so the min-price adjustment never
                                                // changes the balance due.
                                                grand_total = booking.getQoute();
                                                String sub_total = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format(sub_total_value);


                                                // Each tax-rate entry adds one line to the label
                                                // column and a matching line to the value column.
                                                // Without entries, the whole tax block is hidden.
                                                List<BookingDifferentTaxRate> bookingDifferentTaxRateList = new ArrayList<>(booking.getDifferent_tax_rate());
                                                if (!bookingDifferentTaxRateList.isEmpty()) {
                                                    rl_gst.setVisibility(View.VISIBLE);
                                                    StringBuilder taxName = new StringBuilder();
                                                    StringBuilder taxRate = new StringBuilder();

                                                    String totalTaxWith = "";
                                                    // The label prefix for every tax line depends on the
                                                    // include_tax setting.
                                                    if (include_tax) {
                                                        totalTaxWith = getString(R.string.include_tax);

                                                    } else {
                                                        totalTaxWith = getString(R.string.total_tax_with);

                                                    }
                                                    // Newlines go only between entries, so two rates
                                                    // give exactly two lines in each column with no
                                                    // trailing break. The entry's getName is formatted
                                                    // as a number and shown as a percentage in brackets
                                                    // after the prefix.
                                                    for (int i = 0; i < bookingDifferentTaxRateList.size(); i++) {

                                                        taxName.append(totalTaxWith);
                                                        taxName.append("(");
                                                        taxName.append(CustomerUtils.precision.format(bookingDifferentTaxRateList.get(i).getName()));
                                                        taxName.append("%)");

                                                        taxRate.append(CustomerUtils.fromHtml(currency_symbol));
                                                        taxRate.append(CustomerUtils.precision.format(bookingDifferentTaxRateList.get(i).getValue()));
                                                        if (i < bookingDifferentTaxRateList.size() - 1) {
                                                            taxName.append("\n");
                                                            taxRate.append("\n");
                                                        }
                                                    }

                                                    tv_gst.setText(taxName);
                                                    tv_gst_value.setText(taxRate);

                                                } else {
                                                    rl_gst.setVisibility(View.GONE);

                                                }

                                                // Both helpers read the booking field that the
                                                // worker thread set just before posting this
                                                // runnable.
                                                double unApprove_refund = getTotalOfUnapprovedRefunds();
                                                double unApprove_payments = getTotalOfUnapprovedPayments();
                                                // Balance due is the quote minus the paid amount.
                                                // For example, a quote of 150 with 100 paid shows
                                                // 50. Unapproved payments and refunds appear in
                                                // their own rows and do not change this figure.
                                                double due_amount = grand_total - booking.getPaid_amount();

                                                double total_tip_amount = booking.getTotal_tip_amount();
                                                String promo = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format(booking.getReferral_code_discount());
                                                tv_promo.setText(promo);
                                                tv_sub_total.setText(sub_total);
                                                // The paid amount shown includes tips. For example,
                                                // 100 paid plus a 10 tip shows 110, while the
                                                // balance above subtracts only the 100.
                                                String paid_amount = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format(booking.getPaid_amount() + total_tip_amount);
                                                tv_paid_amount.setText(paid_amount);
                                                String balance_due = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format((due_amount));
                                                tv_balance_due.setText(balance_due);
                                                String cancellation_fee = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format(booking.getCancellation_fee());
                                                tv_cancellation_fee.setText(cancellation_fee);
                                                String call_out_fee = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format((booking.getCall_out_fee()));
                                                tv_call_out_fee.setText(call_out_fee);
                                                String discount = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format((booking.getDiscount_included()));
                                                tv_discount.setText(discount);
                                                String unApprove = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format((unApprove_payments));
                                                tv_unApprove.setText(unApprove);
                                                // The refund row shows the refund plus the tip
                                                // refund. For example, a refund of 20 and a tip
                                                // refund of 5 show 25.
                                                String refund = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format((booking.getRefund() + booking.getTotal_tip_refund()));
                                                tv_refund.setText(refund);
                                                String str_unApprove_refund = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format((unApprove_refund));
                                                tv_unApprove_refund.setText(str_unApprove_refund);
                                                String str_tip_amount = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format((total_tip_amount));

                                                // Each optional row is hidden when its amount is
                                                // exactly 0, so a negative amount still shows its
                                                // row. The refund row tests the refund plus tip
                                                // refund sum, and the promo row tests the referral
                                                // discount.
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
                                                if (unApprove_payments == 0) {
                                                    ll_unApprove.setVisibility(View.GONE);
                                                } else {
                                                    ll_unApprove.setVisibility(View.VISIBLE);

                                                }
                                                if (unApprove_refund == 0) {
                                                    ll_unApprove_refund.setVisibility(View.GONE);
                                                } else {
                                                    ll_unApprove_refund.setVisibility(View.VISIBLE);

                                                }
                                                if ((booking.getRefund() + booking.getTotal_tip_refund()) == 0) {
                                                    ll_refund.setVisibility(View.GONE);
                                                } else {
                                                    ll_refund.setVisibility(View.VISIBLE);
                                                }
                                                if (booking.getReferral_code_discount() !=0){
                                                    ll_promo.setVisibility(View.VISIBLE);
                                                }else {
                                                    ll_promo.setVisibility(View.GONE);

                                                }
                                                // Unlike the other rows, the tip row needs a
                                                // positive amount, and its text is only set when the
                                                // row is shown.
                                                if (total_tip_amount > 0 ){
                                                    tv_tip_Amount.setText(str_tip_amount);
                                                    ll_tip_Amount.setVisibility(View.VISIBLE);
                                                }else {
                                                    ll_tip_Amount.setVisibility(View.GONE);
                                                }
                                                // With no service list, the adapter is left as it
                                                // was, so services from an earlier load stay on
                                                // screen.
                                                if (booking.getBookingService() != null) {
                                                    List services = new ArrayList<>(booking.getBookingService());
                                                    ServicesBookingDetailsAdapter servicesBookingDetailsAdapter = new ServicesBookingDetailsAdapter(services, getActivity(), booking,false,-2);
                                                    rvServices.setAdapter(servicesBookingDetailsAdapter);
                                                }

                                                // The invoice panel is only shown after every field
                                                // is bound. An exception partway through leaves it
                                                // hidden and shows the server error panel instead.
                                                pb_loading_booking.setVisibility(View.GONE);
                                                ll_error.setVisibility(View.GONE);
                                                ll_invoice_details.setVisibility(View.VISIBLE);


                                            }catch (Exception ex){
                                                ex.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(ex);
                                                showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null),
                                                        MainApplication.sLastActivity.getString(R.string.Server_error),
                                                        MainApplication.sLastActivity.getString(R.string.try_again_later));
                                            }

                                        }
                                    });

                                }

                            } else {
                                // This runs after an unusable response, so the server error panel
                                // is shown.
                                showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null),
                                        MainApplication.sLastActivity.getString(R.string.Server_error),
                                        MainApplication.sLastActivity.getString(R.string.try_again_later));
                            }

                        } else {

                            // Without a connection, the spinner and invoice panel are hidden
                            // first, and then showErrorView posts the no-connection panel. Both
                            // are posted through the last recorded activity.
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        pb_loading_booking.setVisibility(View.GONE);

                                        ll_invoice_details.setVisibility(View.GONE);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            });

                            showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_no_connection_gray_64dp, null),
                                    MainApplication.sLastActivity.getString(R.string.No_Connection),
                                    MainApplication.sLastActivity.getString(R.string.check_internet_connection_and_click_try_again));
                        }

                    } catch (Exception e) {
                        // Exceptions from the request or the response checks on the worker thread
                        // also end on the server error panel, after being logged and sent to
                        // Crashlytics.
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                        showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null),
                                MainApplication.sLastActivity.getString(R.string.Server_error),
                                MainApplication.sLastActivity.getString(R.string.try_again_later));
                    }
                }
            };

            // Each call starts a new plain thread. None is kept, joined or cancelled by this
            // class.
            Thread thread = new Thread(runnable);
            thread.start();


        }

        // Both listeners are set on every call, whether or not a payment was found.
        tvViewReceipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A disabled view ignores clicks, so a second tap while the receipt opens does
                    // nothing. The view is then passed to CustomerUtils.enableClick. A host that
                    // is not PaymentDetailsActivity throws inside the try, and the exception is
                    // only logged.
                    tvViewReceipt.setEnabled(false);
                    ((PaymentDetailsActivity)getActivity()).openPaymentReceiptFragment();

                    CustomerUtils.enableClick(tvViewReceipt);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        tv_email_receipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Disabled for the same reason as the receipt link, then passed to
                    // CustomerUtils.enableClick after the activity is started.
                    tv_email_receipt.setEnabled(false);
                    Intent intent = new Intent(getActivity(), CustomerEmailReceiptActivity.class);

                    // The invoice extras are added only when a payment is known. customer_id is
                    // always sent, and is -1 when the setting is missing.
                    if (payment != null){
                        intent.putExtra("invoice_id",payment.getInvoice_id() );
                        intent.putExtra("invoice_num",payment.getInvoice_num());
                    }
                    intent.putExtra("customer_id",customer_id );
                    startActivity(intent);

                    CustomerUtils.enableClick(tv_email_receipt);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

    }
    /**
     * All view work is posted to the activity MainApplication last recorded, so this can be called
     * from the worker thread. If no activity is recorded, the call does nothing.
     */
    private void showErrorView(final Drawable icon, final String error_title, final String error_description) {
        if (MainApplication.sLastActivity != null){
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pb_loading_booking.setVisibility(View.GONE);
                        ll_error.setVisibility(View.VISIBLE);
                        ll_invoice_details.setVisibility(View.GONE);
                        img_error_icon.setImageDrawable(icon);
                        tv_error_msg.setText(error_title);
                        tv_error_description.setText(error_description);
                        // The try-again listener is replaced each time an error is shown. A tap
                        // reruns the whole load only while MainApplication reports a connection;
                        // otherwise it is ignored and the panel stays.
                        btn_try_again.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (MainApplication.isConnected){
                                    ll_error.setVisibility(View.GONE);
                                    pb_loading_booking.setVisibility(View.VISIBLE);
                                    // The spinner is shown here before reloading, because
                                    // setViewWithData only shows it again when it finds a payment.
                                    setViewWithData();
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
    /**
     * Adds amount plus tip for each payment that is not approved. For example, unapproved payments
     * of 20 with a tip of 5 and 30 with no tip give 55. It returns 0 when the booking, invoice or
     * payment list is null, and on an exception it returns the sum reached so far.
     */
    private double getTotalOfUnapprovedPayments(){
        double total = 0.0;

        try {
            if (booking.getInvoices() !=null && booking.getInvoices().getPayments() !=null ){

                for (Payments payment : booking.getInvoices().getPayments()){
                    if (!payment.getIs_approved()){
                        total = total+payment.getAmount() + payment.getTip_amount();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return total;
    }
    /**
     * Works like the payments helper, but counts only refunds that are neither approved nor
     * deleted, each as amount plus refund tip. For example, an unapproved refund of 15 with a tip
     * of 2, next to a deleted one, gives 17.
     */
    private double getTotalOfUnapprovedRefunds(){
        double total = 0.0;

        try {
            if (booking.getInvoices() !=null && booking.getInvoices().getRefunds() !=null ){

                for (Refunds refund : booking.getInvoices().getRefunds()){
                    if (!refund.getIs_approved() && !refund.getIs_deleted()){
                        total = total+refund.getAmount() + refund.getRefund_tip();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return total;
    }

}
