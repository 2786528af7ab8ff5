/*
 * Takes a card payment for one booking's outstanding balance, turns the card into a Stripe token
 * and posts that token to the backend as a customer payment. onCreate reads the booking, Stripe
 * public key and promo data from the intent, reads customer settings from shared preferences,
 * works out the balance due and wires every listener. A submit runs checkData, then collectData,
 * then onStripePay on a worker thread. With "save card" checked, the card is first registered
 * through sendCreditCardInfo and then tokenized again for the payment; otherwise the token goes
 * straight to sendAddPaymentData. changeSubmitButtonState keeps the isSave flag, which blocks back
 * navigation while a request runs, and every failure path re-enables the button and shows
 * errorDialog.
 */
package au.jallemex.customer.activity.customerpaymentgateways;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.AddPaymentResponse;
import au.jallemex.app.api.respone.customer.AddCustomerBillingResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.CompanyTipValues;
import au.jallemex.app.db.table.Customer;
import au.jallemex.app.db.table.Invoice;
import au.jallemex.app.dialog.AddTipsDialog;
import au.jallemex.customer.activity.CustomerBaseActivity;
import au.jallemex.customer.dialog.PaymentTermsAndConditionDialog;
import au.jallemex.customer.response.CustomerTermsAndConditionsResponse;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.customer.utils.CustomerUtils;

import cards.pay.paycardsrecognizer.sdk.Card;
import cards.pay.paycardsrecognizer.sdk.ScanCardIntent;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.Stripe;
import com.stripe.android.model.CardParams;
import com.stripe.android.model.Token;

import dk.waxing.app.R;

import java.util.ArrayList;
import java.util.Calendar;

import okhttp3.FormBody;

/**
 * Screen for paying one booking by card, with an optional tip and an optional promo code carried
 * in from the caller.
 */
public class CustomerPayInvoiceStripeActivity extends CustomerBaseActivity {

    /**
     * Tag used only for the card-scan result logs in onActivityResult.
     */
    private String TAG = "CustomerPayInvoiceStripeActivity";

    /**
     * Set from the "booking" intent extra in onCreate; the payment, card-save and terms requests
     * all read its ids and customer from here.
     */
    Booking booking = null;
    Invoice invoice = null;

    double unApprove = 0;
    /**
     * True from the moment submit is disabled until it is re-enabled; onBackPressed refuses to
     * finish while it is true.
     */
    boolean isSave = false;
    //Public api key
    String publicAPIKey;
    //Access Code
    String accessToken;

    /**
     * Created in onCreate only when the "publicAPIKey" extra is present; both tokenizing paths
     * call createCardToken on it.
     */
    Stripe stripe;
    /**
     * Mirrors the agreement checkbox; checkData rejects the submit while this is false.
     */
    boolean termsAgreed = false;

    //////////////// TIPS ////////////////
    boolean allow_customers_tip;
    String tip_message;
    /**
     * Null until the tip dialog returns a value; when set, its amount is sent with the payment and
     * added to the total shown in the success message.
     */
    CompanyTipValues mCompany_tip_value;
    /**
     * Tax rate handed back by the tip dialog together with the tip; set back to 0.0 when the
     * dialog returns no tip.
     */
    double mTip_tax_rate_value = 0.0;

    Toolbar myToolbar;
    LinearLayout activityTakePayment;
    EditText tvAmount;
    TextView tvCurrency, tv_submit, tv_add_payment, tvHelperActivity, txtTitle, tvSubmit, taBack, tvAmountError;
    ProgressBar pb_submit, pb_payment_terms;

    TextInputEditText edCardName,
            edCardNumber,
            edCvn,
            ed_expiry_month,
            ed_expiry_year;

    TextInputLayout til_card_name, til_card_number;

    TextView tv_error_cvn,
            tv_error_expDate_exMonth_cvn,
            tvWhatsThis,
            edComment,
            tv_scan_card,
            tv_terms;

    CheckBox checkbox_agree_payment, s_save_card;

    /**
     * Quote minus amount already paid, rounded through precision5 in onCreate; it is both the
     * shown payment amount and the upper limit checkAmount allows.
     */
    double balanceDue = 0;
    /**
     * Filled from the input fields by collectData right before a submit; onStripePay,
     * onStripeSaveCardToken and sendAddPaymentData read these copies, not the views.
     */
    String paymentAmount,
            cardNumber,
            cardName,
            CVN,
            expMonth,
            expYear,
            comment;

    Customer customer;
    /**
     * Background colour of the submit button; changeSubmitButtonState uses it at full strength
     * when enabled and with alpha 50 when disabled.
     */
    int color;

    private String currency_symbol, currency_acronym;

    //Promo Code
    String promo_code;
    /**
     * Read from the "promo_discount" extra next to promo_code.
     */
    double promo_discount;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_customer_pay_invoice_stripe);

        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);

        tvAmount = (EditText) findViewById(R.id.tv_amount);
        tvAmountError = (TextView) findViewById(R.id.activity_take_payment_tvAmountError);

        //Stripe
        edCardName = (TextInputEditText) findViewById(R.id.ed_card_name);
        edCardNumber = (TextInputEditText) findViewById(R.id.ed_card_number);
        til_card_name = (TextInputLayout) findViewById(R.id.til_card_name);
        til_card_number = (TextInputLayout) findViewById(R.id.til_card_number);
        tv_error_expDate_exMonth_cvn = (TextView) findViewById(R.id.tv_error_expDate_exMonth_cvn);
        tv_error_cvn = (TextView) findViewById(R.id.tv_error_cvn);
        ed_expiry_month = (TextInputEditText) findViewById(R.id.ed_expiry_month);
        ed_expiry_year = (TextInputEditText) findViewById(R.id.ed_expiry_year);
        edCvn = (TextInputEditText) findViewById(R.id.ed_cvn);
        tvWhatsThis = (TextView) findViewById(R.id.tv_whats_this);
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
        s_save_card = (CheckBox) findViewById(R.id.s_save_card);
        pb_payment_terms = (ProgressBar) findViewById(R.id.pb_payment_terms);
        tv_terms = (TextView) findViewById(R.id.tv_terms);
        checkbox_agree_payment = (CheckBox) findViewById(R.id.checkbox_agree_payment);
        tv_scan_card = (TextView) findViewById(R.id.tv_scan_card);

        /////////////// TIPS /////////////////////
        TextView tv_add_tip = (TextView) findViewById(R.id.tv_add_tip);
        TextView tv_tip_message = (TextView) findViewById(R.id.tv_tip_message);
        ViewGroup ll_add_tip = (ViewGroup) findViewById(R.id.ll_add_tip);
        ViewGroup ll_payment_amount = (ViewGroup) findViewById(R.id.ll_payment_amount);

        // The agreement label is the localized agree phrase, the app name and a space, followed by
        // the terms text with a colour span over its whole length. Only the trailing terms part is
        // coloured, and tapping the label loads the terms dialog.
        final String i_agree_payment = getString(R.string.i_agree_payment) + " " + getString(R.string.app_name) + " ";
        final String terms_and_conditions = getString(R.string.terms_and_conditions);

        SpannableStringBuilder ssb;
        ssb = new SpannableStringBuilder();
        SpannableString sp1 = new SpannableString(terms_and_conditions);
        ForegroundColorSpan fcsBlack = new ForegroundColorSpan(0xFF15AEEF);
        sp1.setSpan(fcsBlack, 0, terms_and_conditions.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append(i_agree_payment);
        ssb.append(sp1);

        tv_terms.setText(ssb, TextView.BufferType.SPANNABLE);

        // Looked up by the scrollView id so that touches on it can close the soft keyboard.
        final ScrollView scrollView = (ScrollView) findViewById(com.facebook.R.id.scrollView);


        setSupportActionBar(myToolbar);

        // The amount field is disabled and has no input type, so the user cannot change the paid
        // amount; it always shows the balance set below.
        tvAmount.setEnabled(false);
        tvAmount.setInputType(InputType.TYPE_NULL);
        txtTitle.setText(getResources().getString(R.string.pay_now));
        tvSubmit.setText(getResources().getString(R.string.submit));
        tvSubmit.setVisibility(View.GONE);

        s_save_card.setVisibility(View.VISIBLE);

        tvHelperActivity.setText(R.string.customer_payment_amount);
        tv_add_payment.setVisibility(View.GONE);

        // The checkbox only swaps the button label here; onStripePay reads its checked state to
        // pick the save-then-pay path or the pay-only path.
        s_save_card.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    tv_submit.setText(R.string.save_submit);
                else
                    tv_submit.setText(R.string.submit);
            }
        });

        // Expected keys are "booking" (a parcelable Booking), "publicAPIKey", "promo_code" and
        // "promo_discount"; the invoice and customer are taken from the booking.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Parcelable bookingParcelable = extras.getParcelable("booking");
            booking = (Booking) bookingParcelable;
            publicAPIKey = extras.getString("publicAPIKey");
            promo_code = extras.getString("promo_code");
            promo_discount = extras.getDouble("promo_discount");
            invoice = booking.getInvoices();
            customer = booking.getCustomer();
        }


        // Customer settings are read in private mode 0. The access code is sent with every
        // request, and a missing value becomes an empty string.
        SharedPreferences sharedPreferences = getSharedPreferences("CUSTOMER_SETTING", 0);
        accessToken = sharedPreferences.getString("access_code", "");

        /////////// TIPS //////////////////
        currency_symbol = sharedPreferences.getString("currency_symbol", "");
        currency_acronym = sharedPreferences.getString("currency_acronym", "");
        allow_customers_tip = sharedPreferences.getBoolean("allow_customers_tip", false);
        // The tip message is loaded only when tipping is allowed; otherwise tip_message stays
        // null.
        if (allow_customers_tip)
            tip_message = sharedPreferences.getString("tip_message", "");

        if (publicAPIKey != null) {
            stripe = new Stripe(CustomerPayInvoiceStripeActivity.this, publicAPIKey);
        }

        // Example: a quote of 120.5 and 20 paid give 100.5. It is formatted with precision5 and
        // parsed back, so balanceDue equals the text placed in tvAmount. If the parse throws, the
        // currency label is left unset and balanceDue keeps the unformatted difference.
        balanceDue = (booking.getQoute() - booking.getPaid_amount());
        String s = CustomerUtils.precision5.format(balanceDue);
        try {
            balanceDue = Double.parseDouble(s);
            tvCurrency.setText(CustomerUtils.fromHtml(currency_symbol));
        } catch (Exception e) {
            e.printStackTrace();
        }

        tvAmount.setText(s);

        // With nothing owed the amount row is hidden, but the tip row can still be shown below.
        if (balanceDue <= 0) {
            ll_payment_amount.setVisibility(View.GONE);
        }


        // Any press or release on the scroll area hides the keyboard; returning false leaves the
        // touch to the ScrollView so scrolling still works.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN || MotionEvent.ACTION_UP == event.getAction()) {
                    CustomerUtils.hideMyKeyboard(v);
                }
                return false;
            }
        });

        /////// TIPS ///////////
        if (allow_customers_tip) {

            ll_add_tip.setVisibility(View.VISIBLE);

            if (tip_message != null && !tip_message.equalsIgnoreCase("")) {
                tv_tip_message.setText(tip_message);
            }

            tv_add_tip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The tip dialog is shown on MainApplication.sLastActivity with the
                        // "customer" role and the current balance, so it can offer tips based on
                        // that amount; its callback either stores the chosen tip or reverts to the
                        // no-tip state.
                        AddTipsDialog.getInstance(MainApplication.sLastActivity, "customer", balanceDue, new AddTipsDialog.onSaveTip() {
                            @Override
                            public void onSuccess(CompanyTipValues company_tip_value, double tip_tax_rate) {
                                try {
                                    if (company_tip_value != null) {
                                        mCompany_tip_value = company_tip_value;
                                        mTip_tax_rate_value = tip_tax_rate;

                                        tv_tip_message.setVisibility(View.GONE);
                                        String symbol = CustomerUtils.fromHtml(currency_symbol).toString();
                                        // With a balance owed, the label shows "+ tip" and a bold
                                        // total line. Example: balance 100 and tip 10 give a "+"
                                        // line for 10 and a bold total of 110, both formatted with
                                        // precision. With no balance, only the tip amount is
                                        // shown.
                                        tv_add_tip.setText(CustomerUtils.fromHtml(balanceDue <= 0 ?
                                                symbol + "" + CustomerUtils.precision.format(mCompany_tip_value.getTip_amount()) + " " + getString(R.string.tip) + " " + getString(R.string.tap_to_edit) :
                                                "+ " + symbol + "" + CustomerUtils.precision.format(mCompany_tip_value.getTip_amount()) + " " + getString(R.string.tip) + " " + getString(R.string.tap_to_edit) + "<br><b>" + symbol + "" + CustomerUtils.precision.format(balanceDue + mCompany_tip_value.getTip_amount()) + " " + getString(R.string.payment_including_tip) + "</b>"));
                                    } else {
                                        mCompany_tip_value = null;
                                        //TAX RATE
                                        mTip_tax_rate_value = 0.0;

                                        // The no-tip branch shows the configured tip message
                                        // again, but only when it is not blank, and restores the
                                        // optional-tip prompt.
                                        if (tip_message != null && !tip_message.equalsIgnoreCase("")) {
                                            tv_tip_message.setVisibility(View.VISIBLE);
                                            tv_tip_message.setText(tip_message);
                                        }

                                        tv_add_tip.setText(getString(R.string.add_tip_optional));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).show(MainApplication.sLastActivity.getSupportFragmentManager(), "AddTipsDialog");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        } else {
            ll_add_tip.setVisibility(View.GONE);
        }

        //taBack
        taBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //Tv Submit
        tv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled before validation so a second tap cannot start a second
                // payment; a failed check turns it back on right away.
                changeSubmitButtonState(false);

                if (checkData()) {
                    collectData();
                    // Progress is shown only after the checks pass and the field values are
                    // copied, because onStripePay reads those copied fields from another thread.
                    MsgWrapper.showRingProgress(pb_submit, tv_submit);
                    onStripePay();
                } else {
                    changeSubmitButtonState(true);
                }

            }
        });

        // The filter keeps deletions (empty source) and any inserted text made only of ASCII
        // letters and spaces; any other chunk is dropped whole, so pasting "Ab3" inserts nothing.
        edCardName.setFilters(new InputFilter[]{
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        if (source.equals("")) {
                            return source;
                        }
                        if (source.toString().matches("[a-zA-Z ]+")) {
                            return source;
                        }
                        return "";
                    }
                }
        });

        checkbox_agree_payment.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                termsAgreed = isChecked;
            }
        });

        tv_terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTermsAndConditions();
            }
        });

        tvWhatsThis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSecurityCodeDialog();
            }
        });

        tv_scan_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent scanIntent = new ScanCardIntent.Builder(CustomerPayInvoiceStripeActivity.this).build();

                // Request code 555 is the one onActivityResult matches to read the scanned card.
                startActivityForResult(scanIntent, 555);
            }
        });

        //Stripe
        edCardNumber.addTextChangedListener(new GenericTextWatcher(edCardNumber));
        edCardName.addTextChangedListener(new GenericTextWatcher(edCardName));
        ed_expiry_year.addTextChangedListener(new GenericTextWatcher(ed_expiry_year));
        ed_expiry_month.addTextChangedListener(new GenericTextWatcher(ed_expiry_month));
        edCvn.addTextChangedListener(new GenericTextWatcher(edCvn));

    }//OnCreate

    /**
     * Builds the Stripe card on a new thread from the strings collectData stored. Month and year
     * are parsed as ints; any exception here, such as a failed parse, resets the button and shows
     * the generic error dialog.
     */
    public void onStripePay() {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // The year goes to CardParams as the two digits entered, for example "27"
                    // becomes 27.
                    CardParams card = new CardParams(
                            cardNumber,
                            Integer.parseInt(expMonth),
                            Integer.parseInt(expYear),
                            CVN,
                            cardName
                    );

                    if (s_save_card.isChecked()) {
                        onStripeSaveCardToken(card);
                    } else {
                        onStripeSendTokenPayment(card);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                    changeSubmitButtonState(true);
                    errorDialog(getString(R.string.something_went_wrong_disc));
                }
            }
        });
        thread.start();
    }

    /**
     * Tokenizes the card, then hands a non-null token to sendAddPaymentData. A null token or an
     * error resets the button and shows the generic error. sendCreditCardInfo also calls this
     * after a saved card is accepted, so the payment always uses a fresh token.
     */
    public void onStripeSendTokenPayment(CardParams card) {
        stripe.createCardToken(card, new ApiResultCallback<Token>() {
            @Override
            public void onSuccess(@Nullable Token result) {
                if (result != null) {
                    sendAddPaymentData(result);
                } else {
                    MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                    changeSubmitButtonState(true);
                    errorDialog(getString(R.string.something_went_wrong_disc));
                }
            }

            @Override
            public void onError(@NonNull Exception e) {
                MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                changeSubmitButtonState(true);
                errorDialog(getString(R.string.something_went_wrong_disc));
            }
        });
    }

    /**
     * Save path: the first token goes to sendCreditCardInfo together with the raw card number,
     * which that method needs to work out the card type. The same CardParams are kept so a second
     * token can be made for the payment afterwards.
     */
    private void onStripeSaveCardToken(final CardParams card) {

        stripe.createCardToken(card, new ApiResultCallback<Token>() {
            @Override
            public void onSuccess(@Nullable Token result) {
                if (result != null) {
                    sendCreditCardInfo(result, card, cardNumber);
                } else {
                    MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                    changeSubmitButtonState(true);
                    errorDialog(getString(R.string.something_went_wrong_disc));
                }
            }

            @Override
            public void onError(@NonNull Exception e) {
                MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                changeSubmitButtonState(true);
                errorDialog(getString(R.string.something_went_wrong_disc));
            }
        });

    }


    /**
     * Posts the payment on a worker thread and dispatches on the response type. Every outcome runs
     * UI work through changeSubmitButtonState, errorDialog or showDialog, which all switch to the
     * UI thread themselves.
     */
    public void sendAddPaymentData(Token token) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    Calendar calendar = Calendar.getInstance();
                    // The received date is the device's current time, formatted with sdfDateView.
                    String receivedDate = CustomerUtils.sdfDateView.format(calendar.getTime());
                    // Bank charges, withheld amount, withholding tax and acknowledgment are always
                    // sent as "0", and the reference is always empty.
                    String bank_charges = "0";
                    String amount = "" + paymentAmount;
                    // The comment passes through fixRequestObjects before it goes into the form.
                    String description = "" + CustomerUtils.fixRequestObjects("" + comment);
                    String reference = "";
                    String amount_withheld = "0";
                    String withholding_tax = "0";
                    String is_acknowledgment = "0";


                    FormBody.Builder formBuilder = new FormBody.Builder();
                    formBuilder.add("received_date", receivedDate);
                    formBuilder.add("bank_charges", bank_charges);
                    formBuilder.add("amount", amount);
                    formBuilder.add("description", description);
                    formBuilder.add("reference", reference);
                    formBuilder.add("amount_withheld", amount_withheld);
                    formBuilder.add("withholding_tax", withholding_tax);
                    formBuilder.add("is_acknowledgment", is_acknowledgment);
                    formBuilder.add("booking_id", "" + booking.getId());
                    // Only the Stripe token id identifies the card in this form; no number, CVN or
                    // expiry is added to it.
                    formBuilder.add("gatewayToken", "" + token.getId());
                    formBuilder.add("access_token", accessToken);
                    formBuilder.add("user_role", "customer");
                    formBuilder.add("customer_id", "" + booking.getCustomer().getId());

                    //Promo Code
                    if (promo_code != null && !promo_code.trim().equalsIgnoreCase("")) {
                        formBuilder.add("promo_code", "" + promo_code);
                    }

                    //////// TIPS ////////////
                    if (mCompany_tip_value != null) {

                        // The tip setting is the amount and the type joined by a space. Example:
                        // amount 10 with type T gives "10.0 T". A blank or null type sends "0"
                        // instead.
                        if (mCompany_tip_value.getTip_type() != null && !mCompany_tip_value.getTip_type().equalsIgnoreCase("")) {
                            formBuilder.add("company_tips_setting", "" + mCompany_tip_value.getTip_amount() + " " + mCompany_tip_value.getTip_type());
                        } else {
                            formBuilder.add("company_tips_setting", "" + 0);
                        }

                        //TAX RATE
                        formBuilder.add("tip_tax_rate", "" + mTip_tax_rate_value);
                        formBuilder.add("tip_amount", "" + mCompany_tip_value.getTip_amount());

                    }

                    // A null response means the request itself failed and is handled by the else
                    // branch below.
                    AddPaymentResponse response = RequestWrapper.postGateWayCustomerAddPayment(formBuilder);

                    if (response != null) {
                        AddPaymentResponse.ResultObject resultObject = response.getResultObject();
                        switch (resultObject.getType()) {
                            case error:
                                changeSubmitButtonState(true);
                                MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                                errorDialog(resultObject.getMessage());
                                break;
                            // On success the button is re-enabled, but the activity finishes only
                            // after the user confirms the dialog.
                            case success:

                                changeSubmitButtonState(true);

                                try {
                                    //Promo Code
                                    if (promo_code != null && !promo_code.trim().equalsIgnoreCase("")) {
                                        // A successful payment records the promo code through the
                                        // shared preference helper so it is treated as not valid
                                        // afterwards.
                                        CustomerSharedPreferenceConstant.setSharedPreferenceNotValidPromoCode(MainApplication.getContext(), promo_code);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // The first updated booking is stored in CustomerUtils.booking and
                                // returned to the caller with RESULT_OK under "booking". If no
                                // booking comes back, no result is set.
                                if (resultObject.getResultAllBookingObject() != null) {

                                    ArrayList<Booking> bookings = resultObject.getResultAllBookingObject().getBookings();
                                    if (bookings != null && bookings.size() > 0) {

                                        CustomerUtils.booking = bookings.get(0);
                                        Intent intent = new Intent();
                                        intent.putExtra("booking", (Parcelable) bookings.get(0));
                                        setResult(Activity.RESULT_OK, intent);

                                    }
                                }

                                MsgWrapper.dismissRingProgress(pb_submit, tv_submit);

                                // The amount in the message includes the tip. Example:
                                // paymentAmount "100.5" with a tip of 10 shows a
                                // precision-formatted 110.5.
                                String payment_amount_without_tips = CustomerUtils.precision.format(Double.parseDouble(paymentAmount));
                                String payment_amount = payment_amount_without_tips;

                                /////// TIPS ///////
                                if (mCompany_tip_value != null) {
                                    double total_amount_with_tips = (Double.parseDouble(paymentAmount) + mCompany_tip_value.getTip_amount());
                                    payment_amount = CustomerUtils.precision.format(total_amount_with_tips);
                                }


                                showDialog(
                                        getString(R.string.Success),
                                        getString(R.string.payment_of) + CustomerUtils.fromHtml(currency_symbol) + payment_amount + "  " + getString(R.string.processed_successfully),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Confirming the success dialog closes the screen
                                                // with the slide animation.
                                                finish();
                                                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                            }
                                        });

                                break;
                            // A fully paid booking is reported in a dialog that only dismisses, so
                            // the user stays on this screen.
                            case fully_Paid:
                                changeSubmitButtonState(true);
                                MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                                showDialog(
                                        getString(R.string.Error),
                                        resultObject.getMessage(),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                break;
                        }
                    } else {
                        MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                        changeSubmitButtonState(true);
                        errorDialog(getString(R.string.something_went_wrong_disc));
                    }
                } catch (Exception e) {
                    changeSubmitButtonState(true);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                    e.printStackTrace();
                    errorDialog(getString(R.string.something_went_wrong_disc));
                }
            }
        });
        thread.start();
    }//SendAddPaymentData

    /**
     * Registers the card as a saved billing method. customer_id comes from settings with 0 as
     * default, card_type is worked out from the raw number, and card_title is the localized
     * "personal" string taken from MainApplication.sLastActivity before the thread starts.
     */
    private void sendCreditCardInfo(final Token token, final CardParams card, final String cardNumber) {

        final String cardTitle = MainApplication.sLastActivity.getString(R.string.personal);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                int customer_id = getSharedPreferences("CUSTOMER_SETTING", 0).getInt("customer_id", 0);

                FormBody.Builder formBuilder = new FormBody.Builder();
                formBuilder.add("company_name", Constants.COMPANY_NAME);
                formBuilder.add("company_id", Constants.COMPANY_ID);
                formBuilder.add("user_role", "customer");
                formBuilder.add("card_type", CustomerUtils.cardNumberValidation(cardNumber));
                formBuilder.add("card_title", cardTitle);
                formBuilder.add("token", "" + token.getId());
                formBuilder.add("customer_id", "" + customer_id);
                formBuilder.add("is_logged_in", "1");
                formBuilder.add("access_token", accessToken);

                try {

                    AddCustomerBillingResponse response = RequestWrapper.postCustomerGateWayAddPayment(formBuilder);

                    // Only error and success are handled: error shows the server message, or the
                    // generic one when the message is null; success moves on to the payment.
                    if (response != null && response.getType() != null) {
                        switch (response.getType()) {
                            case error:
                                MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                                changeSubmitButtonState(true);
                                String error_msg = getString(R.string.something_went_wrong_disc);
                                if (response.getMsg() != null)
                                    error_msg = response.getMsg();
                                errorDialog(error_msg);
                                break;
                            case success:

                                // Runs the payment with the original CardParams, which creates a
                                // second token, distinct from the one just saved.
                                onStripeSendTokenPayment(card);

                                break;
                        }

                    } else {
                        MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                        changeSubmitButtonState(true);
                        errorDialog(getString(R.string.something_went_wrong_disc));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                    changeSubmitButtonState(true);
                    errorDialog(getString(R.string.something_went_wrong_disc));
                }

            }
        });
        thread.start();

    }

    /**
     * noNullObjects turns an empty card number, CVN, name or amount into "0". Commas are removed
     * from the amount, so "1,250.50" becomes "1250.50". Expiry and comment are copied raw.
     */
    private void collectData() {
        cardNumber = noNullObjects(edCardNumber.getText().toString());
        CVN = noNullObjects(edCvn.getText().toString());
        cardName = noNullObjects(edCardName.getText().toString());
        paymentAmount = noNullObjects(tvAmount.getText().toString()).replace(",", "");
        expMonth = ed_expiry_month.getText().toString();
        expYear = ed_expiry_year.getText().toString();
        comment = edComment.getText().toString();
    }

    /**
     * Runs every check without stopping at the first failure, so all errors show at once. It
     * requires a valid amount no larger than balanceDue, a card number and a name, a CVN of at
     * least 3 characters, a two-digit month of at most 12 and a two-digit year, and agreement to
     * the terms.
     */
    private boolean checkData() {

        tv_error_expDate_exMonth_cvn.setText("");
        tv_error_cvn.setText("");

        boolean canContinue = true;
        // The length test comes first so checkAmount is never asked to parse an empty amount.
        if (!(tvAmount.getText().length() > 0) || !checkAmount()) {
            canContinue = false;
        }
        if (edCardNumber.getText().toString().length() <= 0) {
            til_card_number.setError(getString(R.string.please_fill_in_card_number));
            canContinue = false;
        } else {
            til_card_number.setErrorEnabled(false);
        }

        if (edCardName.getText().toString().length() <= 0) {
            til_card_name.setError(getString(R.string.please_enter_the_cardholder_name));
            canContinue = false;
        } else {
            til_card_name.setErrorEnabled(false);
        }

        if (edCvn.getText().toString().length() < 3) {
            tv_error_cvn.setText(getString(R.string.the_security_code_entered_is_invalid));
            canContinue = false;
        }

        String month = ed_expiry_month.getText().toString();
        String yaer = ed_expiry_year.getText().toString();
        // The length test runs first, so parseInt only sees two-character months. Example:
        // "07"/"27" pass, while "7", "00" or "13" set the expiry error.
        if (month.length() != 2 || Integer.parseInt(month) < 1 || Integer.parseInt(month) > 12 || (yaer.length() != 2)) {
            tv_error_expDate_exMonth_cvn.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
            canContinue = false;
        }

        // Both shared error views are shown together when any check failed and hidden together
        // when all passed.
        if (!canContinue) {
            tv_error_expDate_exMonth_cvn.setVisibility(View.VISIBLE);
            tv_error_cvn.setVisibility(View.VISIBLE);
        } else {
            tv_error_expDate_exMonth_cvn.setVisibility(View.GONE);
            tv_error_cvn.setVisibility(View.GONE);
        }

        // The terms check runs last and reports through a Snackbar instead of the error views, so
        // it never changes their visibility.
        if (!termsAgreed) {
            Snackbar.make(tv_submit, getString(R.string.i_agree_payment_validation), Snackbar.LENGTH_LONG).show();
            canContinue = false;
        }

        return canContinue;
    }

    /**
     * Returns whether the text parses as a double, logging the parsed value when it does.
     */
    public boolean isDouble(String input) {
        try {
            double d = Double.parseDouble(input);
            Log.i("x", d + "");
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Compares the entered amount with balanceDue. tvAmount holds the same formatted balance, so
     * the shown amount passes exactly, for example 100.5 <= 100.5.
     */
    private boolean checkAmount() {
        if (isDouble(tvAmount.getText().toString())) {
            return (Double.parseDouble(tvAmount.getText().toString()) <= balanceDue);
        } else {
            return (Integer.parseInt(tvAmount.getText().toString()) <= balanceDue);
        }
    }

    /**
     * While a request is in flight, back shows a please-wait Snackbar instead of leaving, so the
     * worker threads do not report into a finished screen.
     */
    @Override
    public void onBackPressed() {
        CustomerUtils.hideMyKeyboard(taBack);
        if (isSave) {
            Snackbar.make(taBack, MainApplication.sLastActivity.getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();
        } else {
            finish();
        }
    }

    /**
     * Maps null or empty input to "0" so later parsing and form fields never get an empty value.
     */
    private String noNullObjects(String str) {
        if (str == null || str.isEmpty()) {
            return "0";
        }
        return str;
    }

    /**
     * Callers run on worker threads, so the dialog is built on the UI thread. It re-enables submit
     * first. Nothing is shown unless MainApplication.sLastActivity is an instance of this
     * activity, which keeps the dialog off other screens. Both buttons just dismiss.
     */
    public void errorDialog(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    changeSubmitButtonState(true);
                    if (MainApplication.sLastActivity == null || !(MainApplication.sLastActivity instanceof CustomerPayInvoiceStripeActivity)) {
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(CustomerPayInvoiceStripeActivity.this);
                    builder.setTitle(CustomerPayInvoiceStripeActivity.this.getResources().getString(R.string.something_went_wrong))
                            .setMessage(msg)
                            .setPositiveButton(CustomerPayInvoiceStripeActivity.this.getResources().getString(R.string.retryc), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(CustomerPayInvoiceStripeActivity.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });


    }

    //////////////////////////////////////
    private void showDialog(final String title, final String msg, final DialogInterface.OnClickListener actionOK) {
        // Posted to the UI thread for callers on worker threads; actionOK decides what the OK
        // button does, such as finishing after a successful payment.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(CustomerPayInvoiceStripeActivity.this)
                        .setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, actionOK)
                        .show();
            }
        });

    }

    //    "Security Code" dialog
    private void showSecurityCodeDialog() {
        // Explains the security code. Its positive button also clears the CVN field so the user
        // can type it again.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(CustomerPayInvoiceStripeActivity.this);
            builder.setTitle(getResources().getString(R.string.security_code))
                    .setMessage(getResources().getString(R.string.card_verification_number))
                    .setPositiveButton(getResources().getString(R.string.resetc), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            edCvn.setText("");
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * One watcher class serves all five card fields; afterTextChanged picks its rule by the id of
     * the view it was created with.
     */
    private class GenericTextWatcher implements TextWatcher {
        private View view;

        private GenericTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.ed_card_number:
                    // Live check for the card number: an empty field shows the error, and the text
                    // is then passed to Utils.cardNumberValidation together with the field.
                    if (edCardNumber.getText().toString().length() <= 0) {
                        til_card_number.setError(getString(R.string.please_fill_in_card_number));
                    } else {
                        til_card_number.setErrorEnabled(false);
                    }
                    Utils.cardNumberValidation(editable.toString(), edCardNumber);
                    break;

                case R.id.ed_card_name:

                    if (CustomerPayInvoiceStripeActivity.this.edCardName.getText().toString().length() <= 0) {
                        CustomerPayInvoiceStripeActivity.this.til_card_name.setError(CustomerPayInvoiceStripeActivity.this.getString(R.string.please_enter_the_cardholder_name));
                    } else {
                        CustomerPayInvoiceStripeActivity.this.til_card_name.setErrorEnabled(false);
                    }
                    break;

                case R.id.ed_cvn:

                    // While typing, only an empty CVN is flagged; the minimum of three characters
                    // is enforced only by checkData.
                    if (CustomerPayInvoiceStripeActivity.this.edCvn.getText().toString().length() <= 0) {
                        CustomerPayInvoiceStripeActivity.this.tv_error_cvn.setText(CustomerPayInvoiceStripeActivity.this.getString(R.string.the_security_code_entered_is_invalid));
                    } else {
                        CustomerPayInvoiceStripeActivity.this.tv_error_cvn.setText("");
                    }
                    break;

                case R.id.ed_expiry_month:
                case R.id.ed_expiry_year:

                    // Month and year share one error line, which clears once both are non-empty;
                    // the two-digit and month range rules are checked only on submit.
                    if (CustomerPayInvoiceStripeActivity.this.ed_expiry_month.getText().toString().length() > 0 && CustomerPayInvoiceStripeActivity.this.ed_expiry_year.getText().toString().length() > 0) {
                        CustomerPayInvoiceStripeActivity.this.tv_error_expDate_exMonth_cvn.setText("");
                    } else {
                        CustomerPayInvoiceStripeActivity.this.tv_error_expDate_exMonth_cvn.setText(CustomerPayInvoiceStripeActivity.this.getString(R.string.month_and_year_should_be_written_with_2_digits));
                    }
                    break;

            }
        }
    }

    /**
     * Always runs on the UI thread because payment callbacks call it from worker threads. false
     * disables submit and add-payment, fades the background to alpha 50 and sets isSave; true
     * reverses all three.
     */
    private void changeSubmitButtonState(final Boolean state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!state) {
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

    //Get Terms And Conditions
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
                                    // The dialog is shown on MainApplication.sLastActivity's UI
                                    // thread and fragment manager, not through this activity.
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {

                                                PaymentTermsAndConditionDialog.getInstance(customerTermsAndConditionsResponse).show(MainApplication.sLastActivity.getSupportFragmentManager(), "PAYMENTTERMS");

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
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
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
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
     * Posts through MainApplication.sLastActivity, so it relies on that reference being set while
     * this screen is active.
     */
    public void showProgress() {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            public void run() {
                pb_payment_terms.setVisibility(View.VISIBLE);
            }
        });
    }

    public void dismissProgress() {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            public void run() {
                pb_payment_terms.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Handles the result of the card scan started with request code 555. On RESULT_OK both card
     * fields are overwritten, with empty strings when the scan returned no card; the expiry fields
     * are never filled from the scan.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 555) {
            if (resultCode == Activity.RESULT_OK) {

                if (intent != null) {

                    String cardNumber = "", cardName = "";
                    // The scanner returns its Card under the "RESULT_PAYCARDS_CARD" extra; a
                    // missing holder name becomes an empty string so the name field is cleared,
                    // not set to null.
                    Card scanResult = intent.getParcelableExtra("RESULT_PAYCARDS_CARD");

                    if (scanResult != null) {
                        cardNumber = scanResult.getCardNumber();

                        if (scanResult.getCardHolderName() == null)
                            cardName = "";
                        else
                            cardName = scanResult.getCardHolderName();
                    }

                    edCardNumber.setText(cardNumber);
                    edCardName.setText(cardName);
                }

            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i(TAG, "Scan canceled");
            } else {
                Log.i(TAG, "Scan failed");
            }
        }
    }
}
