/*
 * Lets a customer pay the outstanding balance of a booking through the Square Point of Sale app
 * and then records that payment with the backend. onCreate takes the booking and Square key from
 * the intent and settings from the "CUSTOMER_SETTING" preferences. It computes the balance, shows
 * it in a locked amount field, and wires up the tip dialog, promo code field and terms checkbox.
 * On submit, checkData and collectData fix paymentAmount (balance minus any accepted promo
 * discount plus any tip), and onSquarePay hands the charge to Square. onActivityResult passes the
 * Square transaction id to sendAddPaymentData, which posts the payment from a worker thread. Promo
 * and tip state is written by background callbacks and dialogs and read at submit time, while
 * isSave, toggled through changeSubmitButtonState, blocks the back button during a payment.
 */
package au.jallemex.customer.activity.customerpaymentgateways;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.AddPaymentResponse;
import au.jallemex.app.api.respone.customer.CheckReferralCodeValidityResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.CompanyTipValues;
import au.jallemex.app.db.table.Customer;
import au.jallemex.app.db.table.Invoice;
import au.jallemex.app.db.table.Payments;
import au.jallemex.app.dialog.AddTipsDialog;
import au.jallemex.customer.activity.CustomerBaseActivity;
import au.jallemex.customer.dialog.PaymentTermsAndConditionDialog;
import au.jallemex.customer.response.CustomerTermsAndConditionsResponse;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.sdk.pos.ChargeRequest;
import com.squareup.sdk.pos.CurrencyCode;
import com.squareup.sdk.pos.PosClient;
import com.squareup.sdk.pos.PosSdk;

import dk.waxing.app.R;

import java.util.ArrayList;
import java.util.Calendar;

import okhttp3.FormBody;

/**
 * Fields here are shared between the UI thread and the worker threads started by
 * sendAddPaymentData, checkPromoCode and getTermsAndConditions, which read and write several of
 * them directly.
 */
public class CustomerPayInvoiceSquareActivity extends CustomerBaseActivity {

    TextView tvCurrency, tvHelperActivity, txtTitle, tvSubmit, tv_submit, tv_add_payment;
    EditText tvAmount;
    TextView edComment;
    Booking booking;
    Invoice invoice = null;
    LinearLayout activityTakePayment;
    Customer customer;
    Toolbar myToolbar;
    /**
     * Quote minus paid amount, rounded through the precision5 text in onCreate; it caps the amount
     * in checkAmount, is passed to the tip dialog and decides whether the amount row is shown.
     */
    double balanceDue = 0d;
    TextView taBack;
    ProgressBar pb_submit;
    private ProgressBar pb_promo_code;
    TextView tvAmountError;
    private String currency_symbol;
    private String currency_acronym;
    private ViewGroup rl_balance_due, rl_old_balance_due;
    TextView tv_balance_due, tv_promo, tv_old_balance_due;
    /**
     * True from changeSubmitButtonState(false) until changeSubmitButtonState(true); while it is
     * set onBackPressed shows a wait message instead of finishing.
     */
    boolean isSave = false;
    String accessToken;
    private EditText ed_promo_code;
    private TextInputLayout til_promo_code;
    /**
     * Read from settings; in setPromoCode the value 1 turns on the promo code text listener, and
     * any other value hides the promo input.
     */
    int isPromoCodeEnable;
    private ViewGroup ll_promo;
    /**
     * Written by the checkPromoCode worker thread; the submit handler charges with a non-empty
     * promoCode only while this is true.
     */
    private boolean isValidPromo = false;
    /**
     * Request code for the Square charge intent, matched in onActivityResult; results with other
     * codes are not handled there.
     */
    private static final int CHARGE_REQUEST_CODE = 1;
    /**
     * Amount charged, set by collectData just before onSquarePay and read again by
     * sendAddPaymentData and the success message after Square returns.
     */
    double paymentAmount;
    String comment;
    /**
     * Square client key from the intent extras; when it is absent posClient is not created.
     */
    String publicAPIKey;
    private PosClient posClient;
    CheckBox checkbox_agree_payment;
    TextView tv_terms;
    /**
     * Mirrors the agreement checkbox; checkData refuses to submit while it is false.
     */
    boolean termsAgreed = false;
    ProgressBar pb_payment_terms;
    /**
     * Discount returned by the backend for the accepted code; collectData subtracts it from the
     * charge and setPriceWithPromo displays it.
     */
    double promo_discount;
    /**
     * Set only when the backend accepts a code, and reset to empty when a check is rejected or
     * fails; null or empty means no promo at submit time.
     */
    private String promoCode;
    boolean allow_customers_tip;
    String tip_message;
    /**
     * Tip chosen in AddTipsDialog, or null when none; collectData adds its amount to the charge
     * and sendAddPaymentData reports it apart from the payment amount.
     */
    CompanyTipValues mCompany_tip_value;
    /**
     * Tip tax rate from the same dialog callback, reset to 0 when the tip is cleared and sent as
     * tip_tax_rate with a tip.
     */
    double mTip_tax_rate_value = 0;
    /**
     * Base colour for the submit button; changeSubmitButtonState applies it unchanged when enabled
     * and with alpha 50 when disabled.
     */
    int color;

    /**
     * Binds the views, reads the booking, Square key and customer settings, derives the balance,
     * and attaches every handler; setPromoCode runs last because a prefilled code immediately
     * triggers a backend check that updates the promo views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_take_payment_square);

        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);

        tvAmount = (EditText) findViewById(R.id.tv_amount);
        tvAmountError = (TextView) findViewById(R.id.activity_take_payment_tvAmountError);
        edComment = (TextView) findViewById(R.id.ed_comment);

        activityTakePayment = (LinearLayout) findViewById(R.id.activity_take_payment);
        tvCurrency = (TextView) findViewById(R.id.tv_currency_activity_take_payment);
        tv_submit = (TextView) findViewById(R.id.tv_submit_activity_take_payment);
        tv_add_payment = (TextView) findViewById(R.id.tv_add_payment_activity_take_payment);
        tvHelperActivity = (TextView) findViewById(R.id.tv_helper_activity_take_payment);
        pb_submit = (ProgressBar) findViewById(R.id.pb_submit);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        tvSubmit = (TextView) findViewById(R.id.actionbar_add_refund_tvRefund);
        taBack = (TextView) findViewById(R.id.ta_back);
        ScrollView scrollView = (ScrollView) findViewById(com.facebook.R.id.scrollView);
        TextView tv_invoice_num = (TextView) findViewById(R.id.tv_invoice_num);
        til_promo_code = (TextInputLayout) findViewById(R.id.til_promo_code);
        ed_promo_code = (EditText) findViewById(R.id.ed_promo_code);
        pb_promo_code = (ProgressBar) findViewById(R.id.pb_promo_code);
        ll_promo = (ViewGroup) findViewById(R.id.ll_promo);
        rl_balance_due = (ViewGroup) findViewById(R.id.rl_balance_due);
        tv_balance_due = (TextView) findViewById(R.id.tv_balance_due);
        rl_old_balance_due = (ViewGroup) findViewById(R.id.rl_old_balance_due);
        tv_promo = (TextView) findViewById(R.id.tv_promo);
        tv_old_balance_due = (TextView) findViewById(R.id.tv_old_balance_due);
        pb_payment_terms = (ProgressBar) findViewById(R.id.pb_payment_terms);
        tv_terms = (TextView) findViewById(R.id.tv_terms);
        checkbox_agree_payment = (CheckBox) findViewById(R.id.checkbox_agree_payment);

        TextView tv_add_tip = (TextView) findViewById(R.id.tv_add_tip);
        TextView tv_tip_message = (TextView) findViewById(R.id.tv_tip_message);

        ViewGroup ll_add_tip = (ViewGroup) findViewById(R.id.ll_add_tip);
        ViewGroup ll_payment_amount = (ViewGroup) findViewById(R.id.ll_payment_amount);

        String privacy = getString(R.string.i_agree_payment) + " " + getString(R.string.app_name) + " ";
        String tnc = getString(R.string.terms_and_conditions);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        SpannableString tcn = new SpannableString(tnc);

        // Only the terms words are coloured, but the click listener is set on the whole TextView,
        // so tapping any part of the sentence fetches the terms.
        tcn.setSpan(new ForegroundColorSpan(0xff15aeef), 0, tnc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append(privacy);
        ssb.append(tcn);
        tv_terms.setText(ssb, TextView.BufferType.SPANNABLE);

        setSupportActionBar(myToolbar);
        // The amount field cannot be edited, so the customer always pays the full balance due
        // shown here, less the discount of a promo code that was accepted.
        tvAmount.setEnabled(false);
        // TYPE_NULL also keeps the soft keyboard from opening for this field.
        tvAmount.setInputType(InputType.TYPE_NULL);

        txtTitle.setText(getResources().getString(R.string.pay_now));
        tvSubmit.setText(getResources().getString(R.string.submit));
        tvSubmit.setVisibility(View.GONE);
        tvHelperActivity.setText(R.string.customer_payment_amount);
        tv_add_payment.setVisibility(View.GONE);

        Bundle extras = getIntent().getExtras();
        // The caller is expected to pass the booking parcel; the invoice and customer are read
        // from it, and later code dereferences booking directly.
        if (extras != null) {
            booking = extras.getParcelable("booking");
            publicAPIKey = extras.getString("publicAPIKey");
            invoice = booking.getInvoices();
            customer = booking.getCustomer();
        }

        // Access token, currency and the promo and tip switches all come from this preference
        // file; missing keys fall back to empty strings, 0 or false.
        SharedPreferences sharedPreferences = getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        accessToken = sharedPreferences.getString("access_code", "");
        currency_symbol = sharedPreferences.getString("currency_symbol", "");
        currency_acronym = sharedPreferences.getString("currency_acronym", "");
        isPromoCodeEnable = sharedPreferences.getInt("is_promo_code_enable", 0);
        allow_customers_tip = sharedPreferences.getBoolean("allow_customers_tip", false);
        if (allow_customers_tip) {
            tip_message = sharedPreferences.getString("tip_message", "");
        }
        // posClient exists only when a key was passed; onSquarePay and onActivityResult call it
        // without a further check.
        if (publicAPIKey != null) {
            posClient = PosSdk.createClient(this, publicAPIKey);
        }

        tv_invoice_num.setText(MainApplication.sLastActivity.getString(R.string.customer_invoice) + "  #" + booking.getInvoices().getInvoice_number());
        // Example: a quote of 150 with 30.5 already paid gives a balance of 119.5.
        balanceDue = booking.getQoute() - (booking.getPaid_amount());
        // Formatting and parsing back makes balanceDue equal to the number shown in the field, so
        // checkAmount compares the field text with a value parsed from the same string; if parsing
        // fails the unrounded difference stays and the currency symbol is not set.
        String amount = CustomerUtils.precision5.format(balanceDue);
        try {
            balanceDue = Double.parseDouble(amount);
            tvCurrency.setText(CustomerUtils.fromHtml(currency_symbol));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        tvAmount.setText(amount);

        // With nothing owed, the amount section is hidden, though a tip can still be added.
        if (balanceDue <= 0) {
            ll_payment_amount.setVisibility(View.GONE);
        }

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The touch handler returns false so the ScrollView still scrolls; it only
                // dismisses the keyboard on press and release.
                if ((event.getAction() == MotionEvent.ACTION_DOWN)
                        || (MotionEvent.ACTION_UP == event.getAction())) {
                    CustomerUtils.hideMyKeyboard(v);
                }
                return false;
            }
        });

        // Tips are offered only when the company setting allows them; otherwise the tip section is
        // hidden and mCompany_tip_value stays null.
        if (allow_customers_tip) {
            ll_add_tip.setVisibility(View.VISIBLE);
            if (tip_message != null && !tip_message.equalsIgnoreCase("")) {
                tv_tip_message.setText(tip_message);
            }

            tv_add_tip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The dialog gets the current balance; its callback delivers the chosen
                        // tip and tip tax rate, or null tip values when the tip is removed.
                        AddTipsDialog.getInstance(MainApplication.sLastActivity, "customer",
                                balanceDue, new AddTipsDialog.onSaveTip() {
                                    @Override
                                    public void onSuccess(CompanyTipValues mTipValues, double mTipTax) {
                                        try {
                                            if (mTipValues != null) {
                                                mCompany_tip_value = mTipValues;
                                                mTip_tax_rate_value = mTipTax;

                                                tv_tip_message.setVisibility(View.GONE);
                                                String currency_symbol = CustomerUtils.fromHtml(CustomerPayInvoiceSquareActivity.this.currency_symbol).toString();
                                                String combine_tip_label = "";
                                                // With no balance only the tip is shown; otherwise
                                                // the label also shows the combined total, e.g. a
                                                // balance of 100 and a tip of 15 give a bold total
                                                // of 115 including tip.
                                                if (balanceDue <= 0) {
                                                    combine_tip_label = currency_symbol + CustomerUtils.precision.format(mCompany_tip_value.getTip_amount()) + " " + getString(R.string.tip) + " " + getString(R.string.tap_to_edit);
                                                } else {
                                                    combine_tip_label = "+ " + currency_symbol + CustomerUtils.precision.format(mCompany_tip_value.getTip_amount()) + " " + getString(R.string.tip)
                                                            + " " + getString(R.string.tap_to_edit) + "<br><b>"
                                                            + currency_symbol + CustomerUtils.precision.format((balanceDue + mCompany_tip_value.getTip_amount()))
                                                            + " " + getString(R.string.payment_including_tip) + "</b>";
                                                }
                                                tv_add_tip.setText(CustomerUtils.fromHtml(combine_tip_label));
                                            } else {
                                                // Clearing the tip restores the original message and
                                                // label so collectData and sendAddPaymentData see no
                                                // tip.
                                                mCompany_tip_value = null;
                                                mTip_tax_rate_value = 0;
                                                if (tip_message != null && !tip_message.equalsIgnoreCase("")) {
                                                    tv_tip_message.setVisibility(View.VISIBLE);
                                                    tv_tip_message.setText(tip_message);
                                                }
                                                String str_add_tip = getString(R.string.add_tip_optional);
                                                tv_add_tip.setText(str_add_tip);
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }).show(MainApplication.sLastActivity.getSupportFragmentManager(), "AddTipsDialog");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }
            });
        } else {
            ll_add_tip.setVisibility(View.GONE);
        }

        taBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled and isSave set before validation so a second tap cannot
                // start another charge; the checkData failure path re-enables it.
                changeSubmitButtonState(false);
                if (checkData()) {
                    // collectData must run before onSquarePay because the charge amount is read
                    // from paymentAmount.
                    collectData();
                    // Without a code the charge goes ahead; with one, it proceeds only if the last
                    // backend check accepted it.
                    if (promoCode == null || promoCode.equalsIgnoreCase("")) {
                        onSquarePay();
                    } else {
                        if (isValidPromo) {
                            onSquarePay();
                        } else {
                            til_promo_code.setError(MainApplication.sLastActivity.getString(R.string.invalid_promo_code));
                            MsgWrapper.showSnackBar(v, MainApplication.sLastActivity.getString(R.string.invalid_promo_code));
                        }
                    }
                } else {
                    changeSubmitButtonState(true);
                }
            }
        });

        checkbox_agree_payment.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Kept in a field because checkData reads it on submit rather than querying the
                // checkbox.
                termsAgreed = isChecked;
            }
        });

        tv_terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fetches the terms from the backend and shows them in a dialog; the checkbox is
                // not changed by this.
                getTermsAndConditions();
            }
        });

        // On a booking with a referral code the promo views are hidden; otherwise a saved code may
        // be filled in and checked at once.
        setPromoCode();
    }

    /**
     * Sends paymentAmount to the Square Point of Sale app as a charge; the outcome comes back
     * through onActivityResult under CHARGE_REQUEST_CODE.
     */
    private void onSquarePay() {
        // Square takes the amount in the smallest currency unit
        int amountInCents = (int) Math.round(paymentAmount * 100);

        ChargeRequest request;

        ChargeRequest.Builder builder = new ChargeRequest.Builder(amountInCents,
                CurrencyCode.valueOf(currency_acronym));
        request = builder.build();

        try {
            Intent chargeIntent = posClient.createChargeIntent(request);
            startActivityForResult(chargeIntent, CHARGE_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            errorDialog("Square Point of Sale is not installed");
            changeSubmitButtonState(true);
            posClient.openPointOfSalePlayStoreListing();
        }
    }

    /**
     * Handles the Square return: success moves on to recording the payment, while every other
     * outcome re-enables the submit button and shows a message.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CHARGE_REQUEST_CODE) {
            // A null result intent has nothing to parse, so the generic error is shown and the
            // button released.
            if (data == null) {
                errorDialog(getResources().getString(R.string.something_went_wrong_disc));
                changeSubmitButtonState(true);
                return;
            }

            if (resultCode == Activity.RESULT_OK) {
                ChargeRequest.Success success = posClient.parseChargeSuccess(data);
                // The button stays disabled here; sendAddPaymentData re-enables it once the
                // backend answers.
                sendAddPaymentData(success.clientTransactionId);
            } else {
                changeSubmitButtonState(true);
                ChargeRequest.Error error = posClient.parseChargeError(data);
                // An unfinished transaction in Point of Sale blocks new charges; the dialog's OK
                // button reopens Point of Sale so the customer can finish it.
                if (error.code == ChargeRequest.ErrorCode.TRANSACTION_ALREADY_IN_PROGRESS) {
                    showDialog(
                            "A transaction is already in progress",
                            "Please complete the current transaction in Point of Sale.",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    posClient.launchPointOfSale();
                                }
                            });
                } else {
                    errorDialog(error.debugDescription);
                }
            }
        }
    }

    /**
     * Records a completed Square charge with the backend on a new thread because the request
     * blocks; every branch re-enables the submit button and dismisses the ring progress.
     */
    public void sendAddPaymentData(String transaction_id) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MsgWrapper.showRingProgress(pb_submit, tv_submit);

                    final FormBody.Builder formBody = new FormBody.Builder();
                    // The received date is the moment the backend call is built, formatted with
                    // sdfDateView.
                    formBody.add("received_date", CustomerUtils.sdfDateView.format(Calendar.getInstance().getTime()));
                    formBody.add("bank_charges", "0");

                    // The tip is reported apart from the payment, so it is removed from amount: a
                    // charge of 115 with a 15 tip sends 100 here and 15 as tip_amount.
                    if (mCompany_tip_value != null) {
                        Double amountWithoutTip = paymentAmount - mCompany_tip_value.getTip_amount();
                        formBody.add("amount", "" + amountWithoutTip);
                    } else {
                        formBody.add("amount", "" + paymentAmount);
                    }
                    // The customer's comment becomes the payment description after passing through
                    // fixRequestObjects.
                    formBody.add("description", "" + CustomerUtils.fixRequestObjects("" + comment));
                    formBody.add("reference", "");
                    formBody.add("amount_withheld", "0");
                    formBody.add("withholding_tax", "0");
                    formBody.add("is_acknowledgment", "0");
                    formBody.add("booking_id", "" + booking.getId());
                    formBody.add("transaction_id", "" + transaction_id);
                    formBody.add("access_token", accessToken);
                    formBody.add("user_role", "customer");
                    formBody.add("customer_id", "" + booking.getCustomer().getId());

                    // The promo code is sent only when it has non-blank text.
                    if (promoCode != null && !promoCode.trim().equalsIgnoreCase("")) {
                        formBody.add("promo_code", "" + promoCode);
                    }
                    if (mCompany_tip_value != null) {
                        // The setting is the tip amount and tip type joined by a space, e.g. a tip
                        // of 15 gives "15.0" followed by the type; a null or empty type sends "0".
                        if (mCompany_tip_value.getTip_type() != null && !mCompany_tip_value.getTip_type().equalsIgnoreCase("")) {
                            String company_tip_setting = mCompany_tip_value.getTip_amount() + " " + mCompany_tip_value.getTip_type();
                            formBody.add("company_tips_setting", company_tip_setting);
                        } else {
                            formBody.add("company_tips_setting", "0");
                        }
                        formBody.add("tip_tax_rate", "" + mTip_tax_rate_value);
                        formBody.add("tip_amount", "" + mCompany_tip_value.getTip_amount());
                    }
                    // Blocking call, which is why this runs off the UI thread; a null response is
                    // treated as a generic failure below.
                    AddPaymentResponse addPaymentResponse = RequestWrapper.postGateWayCustomerAddPayment(formBody);

                    if (addPaymentResponse != null) {
                        AddPaymentResponse.ResultObject result = addPaymentResponse.getResultObject();

                        // Only success, error and fully_Paid are handled; for any other type the
                        // progress and button are left as they are.
                        switch (result.getType()) {
                            case success: {
                                changeSubmitButtonState(true);

                                try {
                                    // The used code is passed to
                                    // setSharedPreferenceNotValidPromoCode; an exception there is
                                    // only logged so the success dialog still appears.
                                    if (promoCode != null && !promoCode.trim().equalsIgnoreCase("")) {
                                        CustomerSharedPreferenceConstant.setSharedPreferenceNotValidPromoCode(MainApplication.getContext(), promoCode);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                // The first returned booking becomes both CustomerUtils.booking
                                // and the RESULT_OK payload for the calling screen; with no
                                // bookings no result is set.
                                if (result.getResultAllBookingObject() != null
                                        && result.getResultAllBookingObject().getBookings() != null &&
                                        result.getResultAllBookingObject().getBookings().size() > 0) {
                                    ArrayList<Booking> bookings = result.getResultAllBookingObject().getBookings();
                                    if (bookings != null && bookings.size() > 0) {
                                        CustomerUtils.booking = bookings.get(0);
                                        Intent data = new Intent();
                                        data.putExtra("booking", (Parcelable) bookings.get(0));
                                        CustomerPayInvoiceSquareActivity.this.setResult(RESULT_OK, data);
                                    }
                                }

                                MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                                // Pressing OK finishes the activity with the result set above and
                                // plays the slide animation.
                                showDialog(getString(R.string.Success), getString(R.string.payment_of) +
                                                CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format(paymentAmount)
                                                + "  " + getString(R.string.processed_successfully),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                            }
                                        });
                            }

                            break;

                            case error:
                                changeSubmitButtonState(true);
                                MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                                errorDialog(result.getMessage());
                                break;

                            // The backend reports the invoice as already paid; the dialog only
                            // dismisses, leaving this screen open.
                            case fully_Paid: {
                                changeSubmitButtonState(true);
                                MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                                showDialog(getString(R.string.Error), result.getMessage(),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                            }
                            break;
                        }
                    } else {
                        // No response at all gets the same handling as an exception.
                        changeSubmitButtonState(true);
                        MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                        errorDialog(getResources().getString(R.string.something_went_wrong_disc));
                    }
                } catch (Exception ex) {
                    // Any exception while building, sending or reading the request re-enables the
                    // button, shows the generic error and is reported to Crashlytics.
                    changeSubmitButtonState(true);
                    MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                    errorDialog(getResources().getString(R.string.something_went_wrong_disc));
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    ex.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Fixes the charge from the displayed amount: a balance of 120 with a 20 promo discount and a
     * 10 tip gives paymentAmount 110.
     */
    private void collectData() {
        paymentAmount = getPaymentAmount();
        // The discount is applied only with a code the backend accepted; a rejected check leaves
        // promoCode empty.
        if (isValidPromo && promoCode != null && !promoCode.equalsIgnoreCase("")) {
            paymentAmount -= promo_discount;
        }
        if (mCompany_tip_value != null) {
            paymentAmount += mCompany_tip_value.getTip_amount();
        }
        // The comment is read here so the worker thread in sendAddPaymentData does not touch the
        // view.
        comment = edComment.getText().toString();
    }

    /**
     * Parses the amount field with tokenizeNumber and also stores the value in paymentAmount,
     * which collectData then adjusts.
     */
    private double getPaymentAmount() {
        paymentAmount = CustomerUtils.tokenizeNumber(tvAmount.getText().toString());
        return paymentAmount;
    }

    /**
     * Checks that the amount field has text within the balance and that the terms are agreed; the
     * terms check shows its own snackbar, while a bad amount returns false with no message.
     */
    private boolean checkData() {
        // The amount check runs before the terms check, so checkAmount is evaluated even when the
        // terms are not yet agreed.
        boolean amountValid = tvAmount.getText().toString().length() > 0 && checkAmount();

        if (!termsAgreed) {
            Snackbar.make(tv_submit, getString(R.string.i_agree_payment_validation), Snackbar.LENGTH_LONG).show();
            return false;
        }
        return amountValid;
    }

    /**
     * Hides the keyboard, then closes only when no payment is in progress; during one it shows a
     * wait message.
     */
    @Override
    public void onBackPressed() {
        CustomerUtils.hideMyKeyboard(taBack);
        if (!isSave) {
            finish();
        } else {
            Snackbar.make(taBack, MainApplication.sLastActivity.getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Replaces null or empty text with "0" and returns any other string unchanged.
     */
    private String noNullObjects(String string) {
        if (string == null || string.isEmpty()) {
            return "0";
        }
        return string;
    }

    /**
     * Shows an error dialog with retry and cancel buttons that both just dismiss it; the dialog
     * runs on the UI thread, so worker threads may call this.
     */
    public void errorDialog(String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    changeSubmitButtonState(true);
                    // The dialog is skipped unless the most recently tracked activity is one of
                    // this class, though the button is still re-enabled.
                    if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof CustomerPayInvoiceSquareActivity) {
                        new AlertDialog.Builder(CustomerPayInvoiceSquareActivity.this)
                                .setTitle(getResources().getString(R.string.something_went_wrong))
                                .setMessage(msg)
                                .setPositiveButton(getResources().getString(R.string.retryc), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        });
    }

    /**
     * Posts a dialog with one OK button that runs the given callback; used for success and Square
     * messages from any thread.
     */
    private void showDialog(@NonNull final String title, @NonNull final String message,
                            @NonNull final DialogInterface.OnClickListener callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(CustomerPayInvoiceSquareActivity.this)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, callback)
                        .show();
            }
        });
    }

    /**
     * Reports whether Double.parseDouble accepts the text; the parsed value is only logged.
     */
    public boolean isDouble(String value) {
        try {
            Log.i("x", "" + Double.parseDouble(value));
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Allows any amount up to the balance; with the field holding the formatted balance, e.g.
     * "119.5" against 119.5, the check passes.
     */
    private boolean checkAmount() {
        if (isDouble(tvAmount.getText().toString())) {
            return Double.parseDouble(tvAmount.getText().toString()) <= (balanceDue);
        } else {
            return Integer.parseInt(tvAmount.getText().toString()) <= (balanceDue);
        }
    }

    /**
     * Chooses among three promo states: a booking that already has a referral code hides every
     * promo view, an enabled setting listens for codes as they are typed, and otherwise the input
     * is hidden.
     */
    private void setPromoCode() {
        try {
            if (booking.getReferral_code() != null && !booking.getReferral_code().equalsIgnoreCase("")) {
                til_promo_code.setVisibility(View.GONE);
                ll_promo.setVisibility(View.GONE);
                rl_old_balance_due.setVisibility(View.GONE);
                rl_balance_due.setVisibility(View.GONE);
            } else if (isPromoCodeEnable == 1) {
                til_promo_code.setVisibility(View.GONE);
                ed_promo_code.setEnabled(true);
                ed_promo_code.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Codes of eight or more characters are checked on every further change
                        // while online; shorter text hides the discount rows without a check.
                        if (!s.toString().equals("") && s.toString().length() >= 8) {
                            if (MainApplication.isConnected) {
                                checkPromoCode(booking.getQoute(), s.toString(), booking.getCustomer().getId());
                            }
                        } else {
                            til_promo_code.setErrorEnabled(false);
                            ll_promo.setVisibility(View.GONE);
                            rl_old_balance_due.setVisibility(View.GONE);
                            rl_balance_due.setVisibility(View.GONE);
                        }
                        // Clearing the field also removes any error left by a rejected code.
                        if (s.toString().equals("")) {
                            til_promo_code.setErrorEnabled(false);
                        }
                    }
                });

                // On first creation promoCode is still null, so a saved code is used; setting the
                // text fires the watcher, which starts a check.
                if (promoCode != null && !promoCode.equalsIgnoreCase("")) {
                    ed_promo_code.setText(promoCode);
                } else {
                    setPromoCodeFromSharedPreference();
                }
            } else {
                til_promo_code.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Puts a code saved in shared preferences into the field; the text watcher then validates it
     * as if it had been typed.
     */
    private void setPromoCodeFromSharedPreference() {
        try {
            String promoCodeFromSharedPreference = CustomerSharedPreferenceConstant.getSharedPreferencePromoCode(MainApplication.getContext());
            if (!promoCodeFromSharedPreference.equalsIgnoreCase("")) {
                ed_promo_code.setText(promoCodeFromSharedPreference);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Validates a code with the backend against the full quote, not the remaining balance, and on
     * a worker thread updates isValidPromo, promo_discount and promoCode for the submit handler.
     */
    private void checkPromoCode(double total, String promo, int customer_id) {
        showPromoProgress();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CheckReferralCodeValidityResponse checkReferralCodeValidityResponse = RequestWrapper.CheckReferralCodeValidity(customer_id, promo, total);
                    // The response is acted on only when it is present, authorised and typed;
                    // otherwise the earlier promo state is left unchanged.
                    if (checkReferralCodeValidityResponse != null && checkReferralCodeValidityResponse.getAuthrezed() && checkReferralCodeValidityResponse.getType() != null) {
                        switch (checkReferralCodeValidityResponse.getType()) {
                            case success:
                                isValidPromo = true;
                                promo_discount = checkReferralCodeValidityResponse.getReferral_code_discount();
                                // promoCode is set only here, so a non-empty value means the
                                // backend accepted it.
                                promoCode = promo;

                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The view update is posted to the UI thread since
                                            // this code runs on the worker thread.
                                            setPriceWithPromo();
                                        }
                                    });
                                }
                                break;

                            case error:
                                isValidPromo = false;
                                // A rejected code is passed to
                                // setSharedPreferenceNotValidPromoCode and its message shown as
                                // the field error.
                                CustomerSharedPreferenceConstant.setSharedPreferenceNotValidPromoCode(MainApplication.getContext(), promo);
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            til_promo_code.setError(checkReferralCodeValidityResponse.getMsg() + " ");
                                        }
                                    });
                                }
                                promoCode = "";
                                break;
                        }
                    }
                } catch (Exception ex) {
                    // Any failure during the check clears the promo state, so submit treats the
                    // code as not accepted.
                    ex.printStackTrace();
                    promoCode = "";
                    isValidPromo = false;
                } finally {
                    // The spinner is hidden whatever the outcome, including an ignored response.
                    dismissPromoProgress();
                }
            }
        });
        thread.start();
    }

    /**
     * Only changes the displayed rows. The discount is shown against the unrounded balance, while
     * the amount field stays as it was; collectData takes the discount off paymentAmount. For
     * example, a 120 balance with a 20 discount shows 120, 20 and 100.
     */
    private void setPriceWithPromo() {
        // Clears any error from an earlier rejected code before showing the accepted discount.
        til_promo_code.setErrorEnabled(false);
        ll_promo.setVisibility(View.VISIBLE);
        rl_balance_due.setVisibility(View.VISIBLE);
        rl_old_balance_due.setVisibility(View.VISIBLE);

        double balance = booking.getQoute() - booking.getPaid_amount();

        String promo = "" + CustomerUtils.precision.format(promo_discount);
        String old_renenue = "" + CustomerUtils.precision.format(balance);
        String renenue = "" + CustomerUtils.precision.format(balance - promo_discount);

        tv_promo.setText(promo);
        tv_old_balance_due.setText(old_renenue);
        tv_balance_due.setText(renenue);
    }

    /**
     * Adds payment and tip amounts over the invoice payments not yet approved: 50 unapproved with
     * a 5 tip plus 30 approved gives 55, and no invoice or payment list gives 0.
     */
    private double getTotalOfUnapprovedPayments() {
        double final_unapproved = 0d;
        Invoice invoice = booking.getInvoices();
        if (invoice != null && booking.getInvoices().getPayments() != null) {
            for (Payments payments : booking.getInvoices().getPayments()) {
                if (!payments.getIs_approved()) {
                    final_unapproved = final_unapproved + (payments.getAmount() + payments.getTip_amount());
                }
            }
        }
        return final_unapproved;
    }

    /**
     * Hides the promo spinner through the tracked activity's UI thread; nothing happens when no
     * activity is tracked.
     */
    private void dismissPromoProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pb_promo_code.setVisibility(View.GONE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Shows the promo spinner the same way, called before the check thread starts.
     */
    private void showPromoProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pb_promo_code.setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Posted to the UI thread so worker threads can call it; false disables and fades the buttons
     * and sets isSave, true restores them, and isSave changes only when the post runs.
     */
    private void changeSubmitButtonState(Boolean value) {
        CustomerPayInvoiceSquareActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!value) {
                    tv_submit.setEnabled(false);
                    tv_submit.setBackground(CustomerUtils.setBackgroundColor(ColorUtils.setAlphaComponent(color, 50)));
                    tv_add_payment.setEnabled(false);
                    isSave = true;
                } else {
                    tv_submit.setEnabled(true);
                    tv_submit.setBackground(CustomerUtils.setBackgroundColor(color));
                    tv_add_payment.setEnabled(true);
                    isSave = false;
                }
            }
        });
    }

    /**
     * Fetches the terms on a worker thread while online and shows them in a dialog when the result
     * is not blank; offline, or on any failure, only the spinner is hidden.
     */
    private void getTermsAndConditions() {
        if (MainApplication.isConnected) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        showProgress();
                        CustomerTermsAndConditionsResponse customerTermsAndConditionsResponse = RequestWrapper.getTermsAndConditions(booking.getCustomer().getId());
                        if (customerTermsAndConditionsResponse != null && customerTermsAndConditionsResponse.getAuthrezed()) {
                            if (!customerTermsAndConditionsResponse.getResult().trim().equalsIgnoreCase("")) {
                                dismissProgress();
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                PaymentTermsAndConditionDialog.getInstance(customerTermsAndConditionsResponse)
                                                        .show(MainApplication.sLastActivity.getSupportFragmentManager(), "PAYMENTTERMS");
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(ex);
                                            }
                                        }
                                    });
                                }
                            } else {
                                dismissProgress();
                            }
                        } else {
                            dismissProgress();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        dismissProgress();
                    }
                }
            });
            thread.start();
        } else {
            dismissProgress();
        }
    }

    /**
     * Shows the terms spinner through the tracked activity's UI thread; it needs a tracked
     * activity to exist.
     */
    public void showProgress() {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pb_payment_terms.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Hides the terms spinner the same way; every outcome of getTermsAndConditions calls it.
     */
    public void dismissProgress() {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pb_payment_terms.setVisibility(View.GONE);
            }
        });
    }
}
