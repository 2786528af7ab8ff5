/*
 * Shows a customer's booking invoice in a dialog and starts paying it. newInstance stores the
 * booking and calls setBooking, which loads shop settings from the CUSTOMER_SETTING preferences.
 * onCreateDialog then fills the invoice lines, hides zero rows, and shows either a receipt button
 * or a Pay now button with optional promo entry. Paying runs checkPayment on a worker thread: it
 * asks the server first, then either opens a gateway activity or, through
 * checkDefaultPaymentMethod, a ConfirmPayNowDialog. Promo text is checked by checkPromoCode in the
 * background, and isValidPromo and requestedPromo are shared between the text watcher, the reply
 * handlers and the confirm step.
 */
package au.jallemex.customer.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.customer.CheckReferralCodeValidityResponse;
import au.jallemex.app.api.respone.customer.CustomerPaymentMethod;
import au.jallemex.app.api.respone.customer.CustomerPaymentMethodsResponse;
import au.jallemex.app.api.respone.profile.MsgProfileResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingDifferentTaxRate;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.Payments;
import au.jallemex.app.db.table.Refunds;
import au.jallemex.customer.activity.CustomerEmailReceiptActivity;
import au.jallemex.customer.activity.customerpaymentgateways.CustomerPayInvoicePayPalActivity;
import au.jallemex.customer.activity.customerpaymentgateways.CustomerPayInvoiceSquareWebViewActivity;
import au.jallemex.customer.activity.customerpaymentgateways.CustomerPayInvoiceWebViewActivity;
import au.jallemex.customer.adapter.ServicesBookingDetailsAdapter;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static au.jallemex.app.Utils.MsgWrapper.MsgNoInternetConnection;
import static au.jallemex.app.Utils.MsgWrapper.MsgshowErrorDialog;
import static au.jallemex.app.app.MainApplication.isConnected;
import static au.jallemex.app.app.MainApplication.sLastActivity;
import static au.jallemex.customer.utils.CustomerUtils.fromHtml;
import static au.jallemex.customer.utils.CustomerUtils.precision;
import static au.jallemex.customer.utils.CustomerUtils.roundTwoDecimals;

/**
 * Holds one booking plus the settings read for it. Every view field here is bound in
 * onCreateDialog and later updated from worker-thread results posted to sLastActivity's UI thread.
 */
public class ViewInvoiceDialog extends DialogFragment {


    /**
     * Set by setBooking. onCreateDialog and every click handler read it without null checks, so it
     * must be set before the dialog is built.
     */
    private Booking booking;
    /**
     * Read from gateway_payment_id, defaulting to 3 when unset, which sends paying down the
     * stored-payment-method path in checkPayment.
     */
    private int paymentGateWayId;
    /**
     * Kept as fields because setPrice rewrites the balance and the promo amount after a promo
     * reply arrives.
     */
    private TextView tv_balance_due, tv_promo;
    private String vatName;
    private double vatValue;
    private String currency_symbol;
    /**
     * Sent with the payment check and payment method requests.
     */
    private String accessToken;
    private String date_format;
    /**
     * Built by DateTimeFormat from date_format and used for the invoice date and the due date.
     */
    private SimpleDateFormat sdfDateFormat;
    /**
     * When true, onCreateDialog opens the receipt as soon as the dialog is built.
     */
    private boolean isViewReceipt;
    private LinearLayout ll_unApprove_refund;
    private TextView tv_unApprove_refund;
    private TextInputLayout til_promo_code;
    /**
     * True only after a success reply for the code currently typed. Every edit resets it to false,
     * and the pay flow refuses a non-empty enabled code while it is false.
     */
    private boolean isValidPromo;
    private EditText ed_promo_code;
    private ProgressBar pb_pay_now;
    private TextView tv_pay_now, tv_promo_label;
    /**
     * Discount from the last accepted promo reply, shown by setPrice.
     */
    private double promo_discount;
    private ViewGroup ll_promo;
    /**
     * A value of 1 lets the customer type a promo code on an unpaid invoice; any other value,
     * including the default 0, gives no promo entry.
     */
    private int isPromoCodeEnable;
    /**
     * Chooses the tax row label: the included-tax wording when true, otherwise the total-tax
     * wording.
     */
    private boolean include_tax;
    private String publicAPIKey;
    private ProgressBar pb_promo_code;
    /**
     * Code of the latest validation request. Replies for any other code are dropped, and each edit
     * clears it.
     */
    private String requestedPromo;

    /**
     * The empty public constructor lets the framework recreate the fragment; onCreate then
     * rebuilds the state from the arguments.
     */
    public ViewInvoiceDialog() {
    }

    /**
     * Must run after date_format is read, which is why setBooking calls it last. The English
     * locale gives English month and day names whatever the device language, and the default time
     * zone shows dates in device local time.
     */
    public void DateTimeFormat() {
        sdfDateFormat = new SimpleDateFormat(date_format, Locale.ENGLISH);
        sdfDateFormat.setTimeZone(TimeZone.getDefault());
    }

    /**
     * Use this instead of the constructor; setBooking must run before the dialog is created,
     * because onCreateDialog reads the booking and the date formatter with no null checks. The
     * booking is kept in the arguments too, so a dialog the system recreates sets it again.
     */
    public static ViewInvoiceDialog newInstance(Booking booking, boolean isViewReceipt) {
        ViewInvoiceDialog ViewInvoiceDialog = new ViewInvoiceDialog();
        Bundle args = new Bundle();
        args.putSerializable("booking", booking);
        args.putBoolean("isViewReceipt", isViewReceipt);
        ViewInvoiceDialog.setArguments(args);
        // Calling setBooking here fills the settings at once, so onCreate skips the argument path
        // for this instance.
        ViewInvoiceDialog.setBooking(booking, isViewReceipt);
        return ViewInvoiceDialog;
    }

    /**
     * Stores the booking and copies the shop settings out of CUSTOMER_SETTING. Reading through
     * sLastActivity means an activity must already be set there when this runs. Missing keys fall
     * back to defaults, such as gateway 3 and promo entry off.
     */
    public void setBooking(Booking booking, boolean isViewReceipt) {
        this.booking = booking;
        SharedPreferences pref = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        vatName = pref.getString("vat_name", "");
        vatValue = pref.getFloat("vat_value", 0);
        currency_symbol = pref.getString("currency_symbol", "");
        accessToken = pref.getString("access_code", "");
        date_format = pref.getString("date_format", "");
        publicAPIKey = pref.getString("publicAPIKey", "");
        paymentGateWayId = pref.getInt("gateway_payment_id", 3);
        isPromoCodeEnable = pref.getInt("is_promo_code_enable", 0);
        include_tax = pref.getBoolean("include_tax", false);
        this.isViewReceipt = isViewReceipt;
        DateTimeFormat();
    }

    @Override
    public View onCreateView(LayoutInflater object, ViewGroup group, Bundle bundle) {
        // Pan instead of resize keeps the layout's size while the keyboard is up for promo entry,
        // and the keyboard starts hidden.
        if (getDialog().getWindow() != null)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // A transparent window background means only the inflated layout's own background is
        // drawn.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(object, group, bundle);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After the system recreates the dialog, the fields are empty but the arguments survive.
        // The booking and settings are therefore rebuilt from the serialized copy before
        // onCreateDialog runs.
        if (booking == null && getArguments() != null)
            setBooking((Booking) getArguments().getSerializable("booking"), getArguments().getBoolean("isViewReceipt"));
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // Inflated with no parent because it becomes the whole content of the plain Dialog built
        // below.
        @SuppressLint("InflateParams") View view = View.inflate(getActivity(), R.layout.customer_view_invoice, null);

        LinearLayout ll_remove = view.findViewById(R.id.ll_remove);
        LinearLayout ll_cancellation_fee = view.findViewById(R.id.ll_cancellation_fee);
        LinearLayout ll_call_out_fee = view.findViewById(R.id.ll_call_out_fee);
        LinearLayout ll_discount = view.findViewById(R.id.ll_discount);
        LinearLayout ll_unApprove = view.findViewById(R.id.ll_unApprove);
        LinearLayout ll_refund = view.findViewById(R.id.ll_refund);
        ll_promo = view.findViewById(R.id.ll_promo);
        LinearLayout ll_first_offer = view.findViewById(R.id.ll_first_offer);

        TextView tv_refund = view.findViewById(R.id.tv_refund);
        TextView tv_unApprove = view.findViewById(R.id.tv_unApprove);
        TextView tv_discount = view.findViewById(R.id.tv_discount);
        TextView tv_cancellation_fee = view.findViewById(R.id.tv_cancellation_fee);
        TextView tv_call_out_fee = view.findViewById(R.id.tv_call_out_fee);

        TextView tv_customer_name = view.findViewById(R.id.tv_customer_name);
        TextView tv_invoice_num = view.findViewById(R.id.tv_invoice_num);
        TextView tv_address = view.findViewById(R.id.tv_address);
        TextView tv_invoiced_date = view.findViewById(R.id.tv_invoiced_date);
        TextView tv_due_date = view.findViewById(R.id.tv_due_date);
        TextView tv_gst_name = view.findViewById(R.id.tv_gst_name);
        TextView tv_gst = view.findViewById(R.id.tv_gst);
        TextView tv_sub_total = view.findViewById(R.id.tv_sub_total);
        TextView tv_paid_amount = view.findViewById(R.id.tv_paid_amount);
        tv_balance_due = view.findViewById(R.id.tv_balance_due);
        tv_pay_now = view.findViewById(R.id.tv_pay_now);
        TextView tv_view_receipt = view.findViewById(R.id.tv_view_receipt);
        TextView tv_email_invoice = view.findViewById(R.id.tv_email_invoice);
        tv_promo = view.findViewById(R.id.tv_promo);
        tv_promo_label = view.findViewById(R.id.tv_promo_label);

        ed_promo_code = view.findViewById(R.id.ed_promo_code);

        RecyclerView rc_services = view.findViewById(R.id.rc_services);
        til_promo_code = view.findViewById(R.id.til_promo_code);
        tv_unApprove_refund = view.findViewById(R.id.tv_unApprove_refund);
        ll_unApprove_refund = view.findViewById(R.id.ll_unApprove_refund);
        pb_pay_now = view.findViewById(R.id.pb_pay_now);
        pb_promo_code = view.findViewById(R.id.pb_promo_code);
        TextView tv_MinPrice = view.findViewById(R.id.tv_MinPrice);
        ViewGroup ll_minPrice = view.findViewById(R.id.ll_minPrice);

        ViewGroup llGst = view.findViewById(R.id.ll_gst);
        ViewGroup llTipAmount = view.findViewById(R.id.ll_tip_Amount);
        TextView tvTipAmount = view.findViewById(R.id.tv_tip_Amount);

        tv_invoice_num.setText("#" + booking.getInvoices().getInvoice_number());
        // Business customers show their business name. That needs a non-null customer type other
        // than Residential (in any case) and a non-empty business name; otherwise the personal
        // name is used, and a null type always falls back to it.
        String name = booking.getCustomer().getCustomer_type() != null && !booking.getCustomer().getCustomer_type().equalsIgnoreCase("Residential")
                && booking.getCustomer().getBusiness_name() != null && !booking.getCustomer().getBusiness_name().equalsIgnoreCase("") ? booking.getCustomer().getBusiness_name() : booking.getCustomer().getName();
        tv_customer_name.setText(name);
        // Street number and street address are joined by a comma with no space, then suburb, state
        // and postcode go on a second line.
        String address_str = booking.getCustomer().getStreet_number() + "," +
                booking.getCustomer().getStreet_address() + "\n" +
                booking.getCustomer().getSuburb() + " " +
                booking.getCustomer().getState() + " " + booking.getCustomer().getPostcode();
        tv_address.setText(address_str);
        tv_invoiced_date.setText(sdfDateFormat.format(booking.getInvoices().getCreated()));
        // The due date is the invoice creation date plus getDue_date() days. Created on the 10th
        // with 14 days gives the 24th, and Calendar rolls over month ends.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(booking.getInvoices().getCreated());
        calendar.add(Calendar.DAY_OF_MONTH, booking.getInvoices().getDue_date());
        tv_due_date.setText(sdfDateFormat.format(calendar.getTime()));


        double cancellation_fee = booking.getCancellation_fee();
        double call_out_fee = booking.getCall_out_fee();

        double sub_total = booking.getSub_total();


        // The minimum price applies only when the booking asks for it and its subtotal does not
        // exceed it. A subtotal of 40 with a minimum of 50 shows a subtotal of 50 plus the minimum
        // row. A minimum of 0 still replaces the subtotal when it applies but keeps the row
        // hidden.
        if (booking.getSub_total() <= booking.getMinPrice() && booking.getConsiderMinPrice()) {
            sub_total = booking.getMinPrice();
            tv_MinPrice.setText(fromHtml(currency_symbol) + precision.format(booking.getMinPrice()));
            if (booking.getMinPrice() > 0) {
                ll_minPrice.setVisibility(View.VISIBLE);
            } else {
                ll_minPrice.setVisibility(View.GONE);
            }
        } else {
            ll_minPrice.setVisibility(View.GONE);

        }


        double discount_included = booking.getDiscount_included();
        double qoute = booking.getQoute();
        double refund = booking.getRefund();
        double total_tip_amount = booking.getTotal_tip_amount();
        double total_tip_refund = booking.getTotal_tip_refund();
        double referral_code_discount = booking.getReferral_code_discount();


        String str_sub_total = fromHtml(currency_symbol) + precision.format(sub_total);

        List<BookingDifferentTaxRate> differentTaxRates = new ArrayList<>(booking.getDifferent_tax_rate());
        // With no separate tax rates the whole tax row is hidden.
        if (!differentTaxRates.isEmpty()) {
            llGst.setVisibility(View.VISIBLE);

            StringBuilder names = new StringBuilder();
            StringBuilder vals = new StringBuilder();
            String taxType = include_tax ? getString(R.string.include_tax) : getString(R.string.total_tax_with);
            // Builds one line per rate in two parallel text views, so labels and amounts line up
            // row for row. Two rates give taxType(10%) over taxType(15%) beside their two amounts.
            for (int i = 0; i < differentTaxRates.size(); i++) {
                names.append(taxType).append("(").append(precision.format(differentTaxRates.get(i).getName())).append("%").append(")");
                vals.append(fromHtml(currency_symbol)).append(precision.format(differentTaxRates.get(i).getValue()));
                // A newline goes only between entries, so there is no trailing blank line.
                if (i < differentTaxRates.size() - 1) {
                    names.append("\n");
                    vals.append("\n");
                }
            }
            tv_gst_name.setText(names);
            tv_gst.setText(vals);
        } else {
            llGst.setVisibility(View.GONE);
        }

        // Unapproved payments and refunds are summed from the invoice lists, not from the booking
        // totals.
        double totalApproveRefundValue = getTotalOfUnapprovedRefunds();
        double totalApprovePaymentValue = getTotalOfUnapprovedPayments();
        // The balance ignores unapproved payments and any new promo: a quote of 120 with 50 paid
        // shows 70. setPrice later subtracts an accepted promo discount.
        double balance_due = qoute - booking.getPaid_amount();

        // Shows any referral discount already recorded on the booking until setPrice replaces it.
        String promo = fromHtml(currency_symbol) + precision.format(referral_code_discount);

        // The paid amount includes tips, so 100 paid plus a 5 tip shows 105, while the balance
        // above uses the paid amount alone.
        String paid_amount = fromHtml(currency_symbol) + precision.format(booking.getPaid_amount() + total_tip_amount);
        String balance_due_str = fromHtml(currency_symbol) + precision.format(balance_due);
        String cancellation_fee_str = fromHtml(currency_symbol) + precision.format(cancellation_fee);
        String call_out_fee_str = fromHtml(currency_symbol) + precision.format(call_out_fee);
        String discount_str = fromHtml(currency_symbol) + precision.format(discount_included);
        String unapprove_str = fromHtml(currency_symbol) + precision.format(totalApprovePaymentValue);
        // The refund line adds refunded tips to the refund.
        String refund_str = fromHtml(currency_symbol) + precision.format(refund + total_tip_refund);
        String refund_unApprove_str = fromHtml(currency_symbol) + precision.format(totalApproveRefundValue);
        String tip_str = fromHtml(currency_symbol) + precision.format(total_tip_amount);

        tv_promo.setText(promo);
        tv_sub_total.setText(str_sub_total);
        tv_paid_amount.setText(paid_amount);
        tv_balance_due.setText(balance_due_str);
        tv_cancellation_fee.setText(cancellation_fee_str);
        tv_call_out_fee.setText(call_out_fee_str);
        tv_discount.setText(discount_str);
        tv_unApprove.setText(unapprove_str);
        tv_refund.setText(refund_str);
        tv_unApprove_refund.setText(refund_unApprove_str);

        // Each optional row is hidden when its amount is exactly 0 and shown for any other value,
        // negative included.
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
        // The unapproved payment and refund rows follow the same rule, using the summed totals.
        if (totalApprovePaymentValue == 0) {
            ll_unApprove.setVisibility(View.GONE);
        } else {
            ll_unApprove.setVisibility(View.VISIBLE);
        }
        if (totalApproveRefundValue == 0) {
            ll_unApprove_refund.setVisibility(View.GONE);
        } else {
            ll_unApprove_refund.setVisibility(View.VISIBLE);
        }

        if ((booking.getRefund() + total_tip_refund) == 0) {
            ll_refund.setVisibility(View.GONE);
        } else {
            ll_refund.setVisibility(View.VISIBLE);
        }

        // The tip row shows only for a positive total, unlike the rows above, which show for any
        // non-zero value.
        if (total_tip_amount > 0) {
            tvTipAmount.setText(tip_str);
            llTipAmount.setVisibility(View.VISIBLE);
        } else {
            llTipAmount.setVisibility(View.GONE);
        }


        rc_services.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        // Nested scrolling is off, so the services list does not run its own nested scroll.
        rc_services.setNestedScrollingEnabled(false);


        // Without booking services the list gets no adapter and stays empty.
        if (booking.getBookingService() != null) {
            ArrayList<BookingService> Quotebooking_services = new ArrayList<>(booking.getBookingService());
            ServicesBookingDetailsAdapter adapter = new ServicesBookingDetailsAdapter(Quotebooking_services, getActivity(), booking, false, -2);
            rc_services.setAdapter(adapter);
        }

        // Unapproved payments count as paid here, and both sides go through roundTwoDecimals
        // before comparing. A quote of 120 with 100 paid and 20 unapproved shows the receipt
        // button; with only 100 paid it shows Pay now and passes the 20 outstanding to promo
        // setup.
        if (roundTwoDecimals(totalApprovePaymentValue + booking.getPaid_amount()) >= roundTwoDecimals(qoute)) {
            tv_view_receipt.setVisibility(View.VISIBLE);
            tv_pay_now.setVisibility(View.GONE);
            setPromoCode(ll_promo, ed_promo_code, til_promo_code);
        } else {
            tv_view_receipt.setVisibility(View.GONE);
            tv_pay_now.setVisibility(View.VISIBLE);
            // The outstanding amount is the total that promo validation is checked against.
            setPromoCodePayNow(ll_promo, ed_promo_code, til_promo_code, qoute - booking.getPaid_amount());
        }
        tv_view_receipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Shown on sLastActivity's fragment manager, so the receipt dialog sits on top
                    // of this one.
                    ViewReceiptDialog.getInstance(booking, currency_symbol, date_format).show(MainApplication.sLastActivity.getSupportFragmentManager(), "ViewReceipt");
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
        tv_pay_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Pay now does nothing for a booking without an invoice.
                if (booking.getInvoices() != null) {
                    checkPayment(booking.getId());

                }

            }
        });

        // Must come after the receipt listener is set, since performClick only runs a listener
        // already attached.
        if (isViewReceipt) {
            tv_view_receipt.performClick();
        }
        tv_email_invoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hands the invoice id, customer id and invoice number to the email screen.
                Intent intent = new Intent(getActivity(), CustomerEmailReceiptActivity.class);
                intent.putExtra("invoice_id", booking.getInvoices().getId());
                intent.putExtra("customer_id", booking.getCustomer().getId());
                intent.putExtra("invoice_num", booking.getInvoices().getInvoice_number());
                startActivity(intent);
            }
        });


        ll_remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Allowing state loss lets the close row work even after the activity has saved
                // its state.
                dismissAllowingStateLoss();
            }
        });
        // Touching outside does not close the dialog; the close row is the way out. The no-title
        // feature is requested before setContentView, as Android requires window features to be
        // set before content.
        Dialog dialog = new Dialog(getActivity());
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setContentView(view);
        // The dialog takes the full width, with its height fitting the content.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        return dialog;
    }

    /**
     * Used once the invoice is settled. The promo input and container are hidden either way. An
     * existing referral code is put into the field and the field is locked, so the pay checks
     * treat it as not typed.
     */
    private void setPromoCode(ViewGroup promoCode, EditText ed_promo_code, TextInputLayout til_promo_code) {
        try {
            if (booking.getReferral_code() != null && !booking.getReferral_code().equalsIgnoreCase("")) {
                til_promo_code.setVisibility(View.GONE);
                promoCode.setVisibility(View.GONE);
                ed_promo_code.setEnabled(false);
                ed_promo_code.setText(booking.getReferral_code());

            } else {
                til_promo_code.setVisibility(View.GONE);
                promoCode.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        }
    }

    /**
     * Used while money is still owed. A referral code already on the booking locks the field as
     * setPromoCode does. Otherwise, with promo entry enabled, a watcher validates typed codes
     * against total, the outstanding amount; with promo entry off, the input layout is hidden.
     */
    private void setPromoCodePayNow(ViewGroup promoCode, EditText ed_promo_code, TextInputLayout til_promo_code, final double total) {
        try {
            if (booking.getReferral_code() != null && !booking.getReferral_code().equalsIgnoreCase("")) {
                til_promo_code.setVisibility(View.GONE);
                promoCode.setVisibility(View.GONE);
                ed_promo_code.setEnabled(false);
                ed_promo_code.setText(booking.getReferral_code());
            } else if (isPromoCodeEnable == 1) {
                til_promo_code.setVisibility(View.GONE);
                ed_promo_code.setEnabled(true);
                ed_promo_code.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Any edit drops the previous result and orphans in-flight replies before
                        // a new check can start.
                        isValidPromo = false;
                        requestedPromo = null;

                        // codes shorter than 8 characters are not checked
                        if (!editable.toString().equals("") && editable.toString().length() >= 8) {
                            // Offline, codes are not checked at all, so isValidPromo stays false
                            // and paying with that code shows the invalid promo error.
                            if (isConnected) {
                                checkPromoCode(total, editable.toString(), booking.getCustomer().getId());
                            }
                        } else if (editable.toString().equals("")) {
                            til_promo_code.setErrorEnabled(false);
                        }
                    }
                });
                // Runs after the watcher is attached, so filling in a saved code of 8 or more
                // characters triggers its validation at once.
                setPromoCodeFromSharedPreference(ed_promo_code);
            } else {
                til_promo_code.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        }
    }

    /**
     * Fills the promo field with the code saved in shared preferences, if there is one; the
     * setText goes through the watcher added just before.
     */
    private void setPromoCodeFromSharedPreference(EditText ed_promo_code) {
        try {
            String sharedPreferencePromoCode = CustomerSharedPreferenceConstant.getSharedPreferencePromoCode(MainApplication.getContext());
            if (!sharedPreferencePromoCode.equalsIgnoreCase(""))
                ed_promo_code.setText(sharedPreferencePromoCode);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        }
    }

    /**
     * Adds amount plus tip for every payment not yet approved, and returns 0 when there is no
     * invoice or payment list. Unapproved payments of 30, and of 20 with a 5 tip, give 55.
     */
    private double getTotalOfUnapprovedPayments() {
        double total = 0;
        try {
            if (booking.getInvoices() != null && booking.getInvoices().getPayments() != null) {
                for (Payments payments : booking.getInvoices().getPayments()) {
                    if (!payments.getIs_approved()) {
                        total = total + payments.getAmount() + payments.getTip_amount();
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
     * Runs the server check on a new thread because it makes a blocking request. UI changes go
     * through showProgress and dismissProgress, which post to sLastActivity's UI thread.
     */
    public void checkPayment(int booking_id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isConnected)
                    {
                        // Swaps Pay now for a spinner while the check runs.
                        showProgress();

                    // The server must confirm before any gateway is opened; an error reply shows
                    // its title and message and restores the button.
                    MsgProfileResponse profileResponse = RequestWrapper.getCheckPayment(booking_id, booking.getCustomer().getId(),accessToken);
                    // A null reply leads to no further step.
                    if (profileResponse != null) {
                        switch (profileResponse.getType()) {
                            case error:
                                try {
                                    dismissProgress();
                                    MsgshowErrorDialog(profileResponse.getTitle(), profileResponse.getMsg(), sLastActivity.getString(R.string.dismiss));
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    e.printStackTrace();
                                    dismissProgress();
                                }
                                break;
                            case success:
                                // Gateway 0 means no gateway is set up: the
                                // company_did_not_have_eway_account error is shown and the dialog
                                // closes.
                                if (paymentGateWayId == 0) {
                                    MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), getString(R.string.company_did_not_have_eway_account));
                                    dismissAllowingStateLoss();
                                } else if (paymentGateWayId == 7) {

                                    // Gateways 7 and 10, and any unlisted id below, start a
                                    // payment activity from sLastActivity with request code 101.
                                    // The result therefore returns to that activity rather than to
                                    // this dialog, which is dismissed.
                                    Intent intent = new Intent(sLastActivity, CustomerPayInvoiceSquareWebViewActivity.class);
                                    intent.putExtra("booking_id", booking.getId());
                                    sLastActivity.startActivityForResult(intent, 101);
                                    sLastActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                    dismissAllowingStateLoss();
                                } else if (paymentGateWayId == 10) {

                                    Intent intent = new Intent(sLastActivity, CustomerPayInvoicePayPalActivity.class);
                                    intent.putExtra("booking_id", booking.getId());
                                    sLastActivity.startActivityForResult(intent, 101);
                                    sLastActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                    dismissAllowingStateLoss();
                                } else if (paymentGateWayId == 3 || paymentGateWayId == 5 || paymentGateWayId == 6 || paymentGateWayId == 8) {

                                    // Gateways 3, 5, 6 and 8 pay with the customer's stored
                                    // methods. checkDefaultPaymentMethod runs on this same worker
                                    // thread, so its network call stays off the UI thread.
                                    checkDefaultPaymentMethod();
                                } else {

                                    // Any other gateway id uses the generic web payment page.
                                    Intent intent = new Intent(sLastActivity, CustomerPayInvoiceWebViewActivity.class);
                                    intent.putExtra("booking_id", booking.getId());
                                    sLastActivity.startActivityForResult(intent, 101);
                                    sLastActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                    dismissAllowingStateLoss();
                                }
                                break;
                        }
                    }
                }
                else {
                        // Offline, no spinner is shown; only the no-connection message appears.
                        MsgNoInternetConnection();
                    }

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);

                    e.printStackTrace();
                    // Any failure restores the Pay now button.
                    dismissProgress();
                }


            }
        }).start();
    }

    /**
     * All progress helpers post to sLastActivity's UI thread, so they can be called from worker
     * threads. With no activity they do nothing, and view errors are only printed.
     */
    private void showProgress() {
        if (sLastActivity != null) {
            sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pb_pay_now.setVisibility(View.VISIBLE);
                        tv_pay_now.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Shows the spinner next to the promo field while a code is checked.
     */
    private void showPromoProgress() {
        if (sLastActivity != null) {
            sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pb_promo_code.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void dismissProgress() {
        if (sLastActivity != null) {
            sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pb_pay_now.setVisibility(View.GONE);
                        tv_pay_now.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void dismissPromoProgress() {
        if (sLastActivity != null) {
            sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        pb_promo_code.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Called on the checkPayment worker thread, it loads the customer's payment methods for this
     * business profile. On the UI thread it then picks the default method, if it exists and is not
     * deleted, and opens ConfirmPayNowDialog with it and the non-deleted methods. Without a usable
     * default, or with no methods at all, OpenTheConfirmDialog opens the dialog with no selected
     * method.
     */
    private void checkDefaultPaymentMethod() {
        try {
            if (isConnected) {
                CustomerPaymentMethodsResponse customerPaymentMethodsResponse = RequestWrapper.getCustomerPaymentMethods(accessToken, booking.getCustomer().getId(), booking.getBusinessProfileId());
                if (customerPaymentMethodsResponse != null && customerPaymentMethodsResponse.getCustomer_payment_methods() != null && !customerPaymentMethodsResponse.getCustomer_payment_methods().isEmpty()) {
                    if (sLastActivity != null) {
                        sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {


                                    int id = customerPaymentMethodsResponse.getDefault_payment_method_id();
                                    boolean found = false;

                                    CustomerPaymentMethod customerPaymentMethod = null;
                                    ArrayList<CustomerPaymentMethod> customerPaymentMethods = new ArrayList<>();
                                    for (int i = 0; i < customerPaymentMethodsResponse.getCustomer_payment_methods().size(); i++) {
                                        // A method is chosen only when its id equals the default
                                        // id and it is not deleted, and deleted methods are left
                                        // out of the offered list. With method 1 deleted, method 2
                                        // active and default id 1, nothing is chosen and only
                                        // method 2 is passed on.
                                        if (customerPaymentMethodsResponse.getCustomer_payment_methods().get(i).getId() == id && !customerPaymentMethodsResponse.getCustomer_payment_methods().get(i).getIsDeleted()) {
                                            found = true;
                                            customerPaymentMethod = customerPaymentMethodsResponse.getCustomer_payment_methods().get(i);

                                        }
                                        if (!customerPaymentMethodsResponse.getCustomer_payment_methods().get(i).getIsDeleted())
                                            customerPaymentMethods.add(customerPaymentMethodsResponse.getCustomer_payment_methods().get(i));

                                    }
                                    if (found && customerPaymentMethod != null) {


                                        // A typed promo must have passed validation. A disabled
                                        // field holds a referral code already on the booking and
                                        // is sent as an empty promo.
                                        if (ed_promo_code.isEnabled() && !ed_promo_code.getText().toString().equalsIgnoreCase("")) {
                                            if (isValidPromo) {
                                                try {
                                                    ConfirmPayNowDialog.getInstance(booking, customerPaymentMethod, getActivity(), customerPaymentMethods, ed_promo_code.getText().toString())
                                                            .show(MainApplication.sLastActivity.getSupportFragmentManager(), "ConfirmPayNowDialog");

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    FirebaseCrashlytics.getInstance().recordException(e);

                                                }
                                            } else {
                                                MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), MainApplication.sLastActivity.getString(R.string.invalid_promo_code), MainApplication.sLastActivity.getString(R.string.dismiss));
                                            }

                                        } else {
                                            try {
                                                ConfirmPayNowDialog.getInstance(booking, customerPaymentMethod, getActivity(), customerPaymentMethods, "")
                                                        .show(MainApplication.sLastActivity.getSupportFragmentManager(), "ConfirmPayNowDialog");

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);

                                            }
                                        }


                                    } else {


                                        OpenTheConfirmDialog(customerPaymentMethods);
                                    }


                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);

                                }
                            }
                        });
                    }

                } else {
                    if (sLastActivity != null) {
                        sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                OpenTheConfirmDialog(new ArrayList<>());
                            }
                        });
                    }
                }
                // Runs after the UI work is posted: it restores the Pay now button and closes this
                // dialog while ConfirmPayNowDialog takes over.
                dismissProgress();
                dismissAllowingStateLoss();
            } else {
                // Offline, only the no-connection message is shown.
                MsgNoInternetConnection();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        }
    }

    /**
     * Applies the same promo rule as checkDefaultPaymentMethod but with no preselected method; the
     * list passed in may be empty.
     */
    private void OpenTheConfirmDialog(ArrayList<CustomerPaymentMethod> customerPaymentMethods) {
        try {

            if (ed_promo_code.isEnabled() && !ed_promo_code.getText().toString().equalsIgnoreCase("")) {
                if (isValidPromo) {

                    ConfirmPayNowDialog.getInstance(booking, null, MainApplication.sLastActivity, customerPaymentMethods, ed_promo_code.getText().toString())
                            .show(MainApplication.sLastActivity.getSupportFragmentManager(), "ConfirmPayNowDialog");


                } else {
                    MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), MainApplication.sLastActivity.getString(R.string.invalid_promo_code), MainApplication.sLastActivity.getString(R.string.dismiss));
                }

            } else {
                ConfirmPayNowDialog.getInstance(booking, null, MainApplication.sLastActivity, customerPaymentMethods, "")
                        .show(MainApplication.sLastActivity.getSupportFragmentManager(), "ConfirmPayNowDialog");

            }


        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }


    /**
     * Records promo as requestedPromo before starting, so the reply handlers can tell whether the
     * field still holds this code. The request runs on a new thread, results go to the UI thread,
     * and the promo spinner is hidden in finally whatever the outcome.
     */
    private void checkPromoCode(final double total, final String promo, final int customer_id) {
        requestedPromo = promo;
        showPromoProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final CheckReferralCodeValidityResponse profileResponse = RequestWrapper.CheckReferralCodeValidity(customer_id, promo, total);
                    // A null reply, an unauthorized reply or a missing type changes nothing, so
                    // isValidPromo stays false from the last edit.
                    if (profileResponse != null && profileResponse.getAuthrezed() && profileResponse.getType() != null) {
                        switch (profileResponse.getType()) {
                            case error:
                                // A rejected code that matches the saved promo is removed from
                                // shared preferences, so it is not filled in again next time.
                                if (CustomerSharedPreferenceConstant.getSharedPreferencePromoCode(MainApplication.getContext()).equalsIgnoreCase(promo)) {
                                    CustomerSharedPreferenceConstant.clearSharedPreferencePromoCode(MainApplication.getContext());

                                }

                                if (sLastActivity != null) {
                                    sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Drops a stale reply. Typing ABCDEFGH then ABCDEFGHI
                                            // starts two checks, and the reply for the first is
                                            // ignored because requestedPromo now holds the second.
                                            if (!promo.equals(requestedPromo)) return;
                                            isValidPromo = false;
                                            til_promo_code.setError(profileResponse.getMsg() + " ");
                                        }
                                    });

                                }
                                break;
                            case success:
                                if (sLastActivity != null) {
                                    sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!promo.equals(requestedPromo)) return;
                                            // Stores the discount and marks the code valid before
                                            // the balance is recomputed.
                                            promo_discount = profileResponse.getReferral_code_discount();
                                            isValidPromo = true;
                                            til_promo_code.setErrorEnabled(false);
                                            setPrice(promo_discount);
                                        }
                                    });

                                }
                                break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed request leaves the code invalid.
                    isValidPromo = false;
                } finally {
                    dismissPromoProgress();
                }


            }
        }).start();
    }

    /**
     * Shows the promo amount only when the discount is non-zero, and recomputes the balance from
     * the booking: a quote of 120 with 50 paid and a discount of 10 gives 60. The promo container
     * is hidden in both cases.
     */
    private void setPrice(double promo_discount) {
        try {


            if (promo_discount != 0) {
                ll_promo.setVisibility(View.GONE);
                tv_promo_label.setVisibility(View.VISIBLE);
                tv_promo.setVisibility(View.VISIBLE);

            } else {
                ll_promo.setVisibility(View.GONE);
                tv_promo_label.setVisibility(View.GONE);
                tv_promo.setVisibility(View.GONE);
            }

            String paid_amount = fromHtml(currency_symbol) + precision.format(promo_discount);
            tv_promo.setText(paid_amount);

            double balance_due = booking.getQoute() - booking.getPaid_amount() - promo_discount;
            String balance_due_str = fromHtml(currency_symbol) + precision.format(balance_due);
            tv_balance_due.setText(balance_due_str);

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        }
    }




    /**
     * Works like getTotalOfUnapprovedPayments but for refunds, adding amount and refunded tip and
     * skipping deleted refunds as well as approved ones.
     */
    private double getTotalOfUnapprovedRefunds() {
        double total = 0;
        try {
            if (booking.getInvoices() != null && booking.getInvoices().getRefunds() != null) {
                for (Refunds refunds : booking.getInvoices().getRefunds()) {
                    if (!refunds.getIs_approved() && !refunds.getIs_deleted()) {
                        total = total + refunds.getAmount() + refunds.getRefund_tip();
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
