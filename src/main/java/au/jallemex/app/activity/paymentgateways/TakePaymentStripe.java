/*
 * Takes a card payment for one booking through Stripe and records it with the app's server.
 * onCreate loads the booking from the "bookingID" extra, derives the balance due, and wires live
 * validation, the optional tip dialog, the terms link and the card scanner. The submit button runs
 * a fixed sequence: checkData validates, collectData copies the form into fields, onStripePay
 * turns the card into a Stripe token on a background thread, and sendAddPaymentData posts the
 * token, amount and any tip on another thread. Those steps share the card and amount fields, the
 * tip selection, and the isSave flag that changeSubmitButtonState sets while a submission is
 * running.
 */
package au.jallemex.app.activity.paymentgateways;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import au.jallemex.app.R;
import au.jallemex.app.Utils.DecimalDigitsInputFilter;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.AddPaymentActivity;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.activity.PaymentCompleteActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.AddPaymentResponse;
import au.jallemex.app.api.respone.PaymentTerms;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.CompanyTipValues;
import au.jallemex.app.db.table.Customer;
import au.jallemex.app.db.table.Invoice;
import au.jallemex.app.dialog.AddTipsDialog;
import au.jallemex.app.dialog.PaymentTermsDialog;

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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import okhttp3.FormBody;

public class TakePaymentStripe extends BaseActivity {
    TextView tvAmountError;
    EditText tvAmount;
    LinearLayout activityTakePayment;
    TextView tvCurrency;
    TextView tv_submit;
    TextView tv_add_payment;
    ProgressBar pb_submit;
    Toolbar myToolbar;
    TextView txtTitle, tvSubmit, taBack;
    TextView tv_scan_card;
    TextInputEditText edCardNumber, edCardName, edCvn, ed_expiry_month, ed_expiry_year;
    TextInputLayout til_card_name, til_card_number;
    TextView tv_error_cvn, tv_error_expDate_exMonth_cvn;
    /**
     * Filled by collectData on the UI thread and read later by the onStripePay thread, so
     * collectData must run before onStripePay.
     */
    String cardNumber, CVN, cardName, expMonth, expYear;
    String comment;
    int color;
    TextView tvWhatsThis;
    TextView edComment;
    Booking booking;
    /**
     * Written as a side effect of every getPaymentAmount call, so it holds the amount as of the
     * last tip-dialog open or submit, not the live field text.
     */
    double paymentAmount;
    CheckBox checkbox_agree_payment;
    TextView tv_terms;
    int bookingID;
    ProgressBar pb_payment_terms;
    private String TAG = "TakePaymentStripe";
    /**
     * Shows or hides the over-balance error each time the amount text changes, by comparing the
     * typed value with balanceDue.
     */
    private final TextWatcher watcher1 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            if (tvAmount.getText().toString().startsWith(".")) {

                // Calling setText here re-enters this watcher with "0.", which no longer starts
                // with a dot, so the nested call takes the else branch and the recursion stops
                // after one level.
                tvAmount.setText("0.");
                tvAmount.setSelection(tvAmount.getText().length());
                if (Double.parseDouble(tvAmount.getText().toString()) > balanceDue) {
                    tvAmountError.setVisibility(View.VISIBLE);
                } else {
                    tvAmountError.setVisibility(View.GONE);
                }
            } else {
                // A float-parsable text is compared directly, so "120.5" against a balance of
                // 100.5 shows the error, while "100.5" hides it.
                if (s.length() > 0 && isFloat(tvAmount.getText().toString())) {
                    if (Double.parseDouble(tvAmount.getText().toString()) > balanceDue) {
                        tvAmountError.setVisibility(View.VISIBLE);
                        checkAmount();
                    } else {
                        tvAmountError.setVisibility(View.GONE);
                    }

                } else if (s.length() > 0) {

                    // This branch is reached only when the text did not parse as a float, so
                    // the number in it is read with Utils.tokenizeNumber, as the payment reads it.
                    if ((float) Utils.tokenizeNumber(tvAmount.getText().toString()) > balanceDue) {
                        tvAmountError.setVisibility(View.VISIBLE);
                        checkAmount();
                    } else {
                        tvAmountError.setVisibility(View.GONE);
                    }
                }
            }

        }
    };
    Invoice invoice = null;
    /**
     * Set once in onCreate from the booking's quote minus its paid amount; the watcher,
     * checkAmount and checkData all compare the entered amount against it.
     */
    double balanceDue = 0.0d;
    /**
     * True from the moment submit is pressed until a result re-enables the button; onBackPressed
     * refuses to close the screen while it is set.
     */
    boolean isSave = false;
    /**
     * Mirrors the agreement checkbox; checkData rejects the form while it is false.
     */
    boolean termsAgreed = false;
    /**
     * Set only by the tip dialog's callback; when null, sendAddPaymentData sends no tip fields,
     * and the tax rate is reset to 0 at the same time.
     */
    CompanyTipValues mCompany_tip_value;
    double mTip_tax_rate_value = 0;
    TextView tv_tip_message;
    TextView tv_add_tip;
    LinearLayout ll_add_tip;
    /**
     * Left null when no user is logged in, in which case onStripePay has no client to create a
     * token with.
     */
    Stripe stripe;
    Customer customer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_payment);
        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        tvAmount = (EditText) findViewById(R.id.tv_amount);
        tvAmountError = (TextView) findViewById(R.id.activity_take_payment_tvAmountError);
        edCardName = findViewById(R.id.ed_card_name);
        edCardNumber = findViewById(R.id.ed_card_number);
        til_card_name = findViewById(R.id.til_card_name);
        til_card_number = findViewById(R.id.til_card_number);
        tv_error_expDate_exMonth_cvn = findViewById(R.id.tv_error_expDate_exMonth_cvn);
        tv_error_cvn = findViewById(R.id.tv_error_cvn);
        ed_expiry_month = findViewById(R.id.ed_expiry_month);
        ed_expiry_year = findViewById(R.id.ed_expiry_year);
        edCvn = findViewById(R.id.ed_cvn);
        tvWhatsThis = (TextView) findViewById(R.id.tv_whats_this);
        edComment = (TextView) findViewById(R.id.ed_comment);
        activityTakePayment = (LinearLayout) findViewById(R.id.activity_take_payment);
        tvCurrency = (TextView) findViewById(R.id.tv_currency_activity_take_payment);
        tv_submit = (TextView) findViewById(R.id.tv_submit_activity_take_payment);
        tv_add_payment = (TextView) findViewById(R.id.tv_add_payment_activity_take_payment);
        pb_submit = findViewById(R.id.pb_submit);
        txtTitle = findViewById(R.id.txtTitle);
        tvSubmit = findViewById(R.id.actionbar_add_refund_tvRefund);
        taBack = findViewById(R.id.ta_back);
        tv_scan_card = findViewById(R.id.tv_scan_card);
        pb_payment_terms = findViewById(R.id.pb_payment_terms);
        tv_terms = findViewById(R.id.tv_terms);
        checkbox_agree_payment = findViewById(R.id.checkbox_agree_payment);
        tv_add_tip = findViewById(R.id.tv_add_tip);
        tv_tip_message = findViewById(R.id.tv_tip_message);
        ll_add_tip = findViewById(R.id.ll_add_tip);
        // Builds the agreement label as the plain lead-in text and company name followed by the
        // terms wording in a colored span; tapping the label opens the terms through
        // getPaymentTerms.
        String msg = getString(R.string.i_agree_payment) + " " + MainApplication.getLoginUser().getCompany_name() + " ";
        String terms = getString(R.string.terms_and_conditions);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        SpannableString str1 = new SpannableString(terms);
        str1.setSpan(new ForegroundColorSpan(Color.parseColor("#15aeef")), 0, terms.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(msg);
        builder.append(str1);
        tv_terms.setText(builder, TextView.BufferType.SPANNABLE);
        ScrollView mScrollView = (ScrollView) findViewById(R.id.scrollView);
        // Booking, invoice and customer are loaded only when extras exist; the code below reads
        // booking unconditionally, so this screen must be started with a "bookingID" extra.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            bookingID = extras.getInt("bookingID");
            booking = Booking.getByID(bookingID);
            invoice = Invoice.getInvoiceByBookingID(booking.getId());
            customer = booking.getCustomer();
        }
        setSupportActionBar(myToolbar);
        edCardNumber.addTextChangedListener(new GenericTextWatcher(edCardNumber));
        edCardName.addTextChangedListener(new GenericTextWatcher(edCardName));
        ed_expiry_year.addTextChangedListener(new GenericTextWatcher(ed_expiry_year));
        ed_expiry_month.addTextChangedListener(new GenericTextWatcher(ed_expiry_month));
        edCvn.addTextChangedListener(new GenericTextWatcher(edCvn));
        // The Stripe client is built with the logged-in user's public API key, so tokens are
        // created against that account.
        if (MainApplication.getLoginUser() != null) {
            stripe = new Stripe(getApplicationContext(), MainApplication.getLoginUser().getPublicAPIKey());
        }
        // Hides the keyboard on each press and release inside the scroll view; returning false
        // lets the scroll view still handle the touch and scroll.
        mScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || MotionEvent.ACTION_UP == motionEvent.getAction()) {
                    Utils.hideMyKeyboard(view);
                }
                return false;

            }
        });
        txtTitle.setText(Utils.capitalizeEachWord(getResources().getString(R.string.submit_payment)));
        tvSubmit.setVisibility(View.GONE);
        // For example, a quote of 150 with 49.5 already paid gives a balance due of 100.5.
        balanceDue = booking.getQoute() - (booking.getPaid_amount() + 0);
        String myValue = Utils.precision5.format(balanceDue);

        // balanceDue is replaced by the parse of its formatted string, so the number compared
        // against matches the text placed in the amount field; if parsing fails the unformatted
        // difference is kept.
        try {
            balanceDue = Double.parseDouble(myValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The initial amount is set before the decimal filter and watcher1 are attached below, so
        // this prefilled value is neither filtered nor checked.
        tvAmount.setText(myValue);
        tvAmount.setSelection(tvAmount.getText().length());
        // The tip row appears only when the logged-in user allows customer tips; otherwise it is
        // hidden and no tip can be chosen, so mCompany_tip_value stays null.
        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isAllow_customers_tip()){
            ll_add_tip.setVisibility(View.VISIBLE);
            if (MainApplication.getLoginUser().getTip_message() != null && !(MainApplication.getLoginUser().getTip_message().equalsIgnoreCase(""))){
                tv_tip_message.setText(MainApplication.getLoginUser().getTip_message());
            }
            tv_add_tip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The amount is read when the dialog opens and passed to it; the total
                        // shown in the label uses this captured value and is not recomputed if the
                        // amount is edited afterwards.
                        paymentAmount = getPaymentAmount();
                        AddTipsDialog.getInstance(TakePaymentStripe.this, "contractor", paymentAmount, new AddTipsDialog.onSaveTip() {
                            @Override
                            public void onSuccess(CompanyTipValues company_tip_value, double tip_tax_rate_value) {
                                try {
                                    if (company_tip_value != null) {
                                        mCompany_tip_value = company_tip_value;
                                        mTip_tax_rate_value = tip_tax_rate_value;
                                        tv_tip_message.setVisibility(View.GONE);
                                        String mCurrency = MainApplication.getLoginUser().getCurrency_symbol();
                                        String val;
                                        mCurrency = Utils.fromHtml(mCurrency).toString();
                                        // With an amount of 100 and a tip of 5, the label shows
                                        // the tip with a tap-to-edit hint and, in bold, a total of
                                        // 105 including the tip, both formatted by Utils.precision
                                        // and prefixed with the currency symbol decoded from HTML.
                                        val = "+ " + mCurrency + Utils.precision.format(mCompany_tip_value.getTip_amount()) + " " + getString(R.string.tip) + " " + getString(R.string.tap_to_edit) + "<br>" + "<b>" + mCurrency + Utils.precision.format(paymentAmount + mCompany_tip_value.getTip_amount()) + " " +getString(R.string.payment_including_tip) + "</b>";
                                        tv_add_tip.setText(Utils.fromHtml(val));
                                    } else {
                                        // When the dialog returns no tip, the tip and its tax rate
                                        // are reset, so no tip is sent with the payment.
                                        mCompany_tip_value = null;
                                        mTip_tax_rate_value = 0;
                                        if (MainApplication.getLoginUser().getTip_message() != null && !(MainApplication.getLoginUser().getTip_message().equalsIgnoreCase(""))){
                                            tv_tip_message.setVisibility(View.VISIBLE);
                                            tv_tip_message.setText(MainApplication.getLoginUser().getTip_message());
                                        }
                                        tv_add_tip.setText(getString(R.string.add_tip_optional));
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                            }
                        }).show(getSupportFragmentManager(), "AddTipsDialog");
                    }catch (Exception e){
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        }
        else {
            ll_add_tip.setVisibility(View.GONE);
        }
        taBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Accepts an inserted chunk only when every character is a letter or space; a chunk with
        // any other character, such as "Jo3", is dropped whole, while an empty source from a
        // deletion passes through.
        edCardName.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.equals("")) { // for backspace
                    return source;
                }
                if (source.toString().matches("[a-zA-Z ]+")) {
                    return source;
                }
                return "";
            }
        }});
        // The decimal filter limits what can be typed, and watcher1 then reacts to each change
        // that passes it.
        tvAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});
        tvAmount.addTextChangedListener(watcher1);
        // The button is disabled first so a second tap cannot start another payment; it is
        // re-enabled here if validation fails, or later by the payment callbacks.
        tv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeSubmitButtonState(false);
                if (checkData()) {
                    MsgWrapper.showRingProgress(pb_submit, tv_submit);
                    collectData();
                    onStripePay();

                } else
                    changeSubmitButtonState(true);


            }
        });
        // Hands the booking and its invoice to AddPaymentActivity and closes this screen;
        // FLAG_ACTIVITY_FORWARD_RESULT passes any result request from this screen's caller on to
        // the new one.
        tv_add_payment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainApplication.isConnected) {
                    Intent intent = new Intent(MainApplication.sLastActivity, AddPaymentActivity.class);
                    intent.putExtra("bookingID", booking.getId());
                    intent.putExtra("invoiceID", booking.getInvoices().getId());
                    intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivity(intent);
                    finish();
                } else
                    MsgWrapper.MsgNoInternetConnection();
            }
        });
        checkbox_agree_payment.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                termsAgreed = b;
            }
        });
        tv_terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPaymentTerms();
            }
        });
        // If the primary color or currency lookup throws, a fixed fallback color is used, so later
        // calls to changeSubmitButtonState and setColorEnableDisable always have a color.
        try {
            color = ContextCompat.getColor(this, R.color.colorPrimary);
            tvCurrency.setText(Utils.setCurrency());
        } catch (Exception e) {
            color = Color.parseColor("#15aeef");
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        }
        // Both sides are rounded to two decimals first, so a booking whose paid amount reaches the
        // quote after rounding gets the faded add-payment style.
        if (Utils.roundTwoDecimals(booking.getPaid_amount()) + 0 >= Utils.roundTwoDecimals(booking.getQoute()))
            setColorEnableDisable(false, color);
        else
            tv_add_payment.setEnabled(true);

        tvWhatsThis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSecurityCodeDialog();
            }
        });
        // Request code 555 is the value onActivityResult checks to recognize the scanner's result.
        tv_scan_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new ScanCardIntent.Builder(TakePaymentStripe.this).build();
                startActivityForResult(intent, 555);
            }
        });

    }

    /**
     * Runs only after collectData, since it parses the expiry fields that collectData copied;
     * checkData has already ensured they are two-character values.
     */
    public void onStripePay() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The expiry strings become ints, so "07" and "27" become 7 and 27; the cardholder
                // name goes into CardParams with the number and CVN.
                CardParams cardToSave = new CardParams(cardNumber, Integer.parseInt(expMonth), Integer.parseInt(expYear), CVN, cardName);
                // A token moves on to sendAddPaymentData, which starts its own thread; a null
                // token or an error undoes the busy state and shows the error dialog.
                stripe.createCardToken(cardToSave,new ApiResultCallback<Token>() {
                    public void onSuccess(Token token) {
                        if (token != null){
                            sendAddPaymentData(token);
                        }
                        else {
                            MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                            changeSubmitButtonState(true);
                            errorDialog();
                        }
                    }

                    public void onError(Exception error) {
                        MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                        changeSubmitButtonState(true);
                        errorDialog();
                    }
                });

            }
        }).start();
    }


    /**
     * Posts the payment as form fields together with the Stripe token id; the server call and the
     * handling of its result both run on a new background thread, with UI updates routed through
     * runOnUiThread-based helpers.
     */
    public void sendAddPaymentData(Token token) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    FormBody.Builder builder = new FormBody.Builder();
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat sdf = Utils.sdfDateTime24hours;
                    // The received date is the device's current time formatted with the shared
                    // 24-hour date-time format.
                    String strDate = sdf.format(c.getTime());
                    builder.add("received_date", strDate);
                    builder.add("bank_charges", "0");
                    // The amount is the double's default string form, so an entered "100.50" is
                    // sent as "100.5".
                    builder.add("amount", "" + paymentAmount);
                    builder.add("description", "" + Utils.fixRequestObjects("" + comment));
                    builder.add("reference", "");
                    builder.add("amount_withheld", "0");
                    builder.add("withholding_tax", "0");
                    builder.add("is_acknowledgment", "0");
                    builder.add("booking_id", "" + bookingID);
                    builder.add("gatewayToken", "" + token.getId());
                    // Tip fields are added only when a tip was chosen; the setting combines amount
                    // and type separated by a space, or "0" when the type is null or empty.
                    if (mCompany_tip_value != null){
                        if (mCompany_tip_value.getTip_type() != null && !(mCompany_tip_value.getTip_type().equalsIgnoreCase(""))){
                            builder.add("company_tips_setting", mCompany_tip_value.getTip_amount() + " " + mCompany_tip_value.getTip_type());
                        }
                        else {
                            builder.add("company_tips_setting", "0");
                        }
                        builder.add("tip_tax_rate", "" + mTip_tax_rate_value);
                        builder.add("tip_amount", "" + mCompany_tip_value.getTip_amount());
                    }

                    // A null response is handled like a failed call: the progress ring is
                    // dismissed, the button re-enabled and the error dialog shown.
                    AddPaymentResponse response = RequestWrapper.postGateWayAddPayment(builder);
                    if (response != null) {
                        AddPaymentResponse.ResultObject resultObject = response.getResultObject();
                        // A null result type would throw a NullPointerException from the switch,
                        // which the catch below handles like a failed request.
                        switch (resultObject.getType()) {
                            // For a fully paid result the screen only leaves its busy state; it
                            // stays open and shows no message.
                            case fully_Paid:
                                changeSubmitButtonState(true);
                                MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                                break;
                            // Any bookings returned with the result are saved locally before the
                            // completion screen opens for this booking and this screen finishes.
                            case success:
                                if (resultObject.getResultAllBookingObject() != null) {
                                    ArrayList<Booking> mBookings = resultObject.getResultAllBookingObject().getBookings();
                                    if (mBookings != null && mBookings.size() > 0)
                                        Booking.saveBookings(mBookings);
                                }
                                changeSubmitButtonState(true);
                                MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                                Intent intent = new Intent(MainApplication.sLastActivity, PaymentCompleteActivity.class);
                                intent.putExtra("booking_id", booking.getId());
                                startActivity(intent);
                                finish();
                                break;
                            case error:
                                changeSubmitButtonState(true);
                                MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                                errorDialog();
                                break;
                        }
                    } else {
                        // Same recovery as the error case, so the user can correct the form and
                        // submit again.
                        MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                        changeSubmitButtonState(true);
                        errorDialog();
                    }
                } catch (Exception e) {
                    // Any exception while building or posting the request, or reading its result,
                    // ends the busy state, is reported to Crashlytics, and shows the error dialog.
                    changeSubmitButtonState(true);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                    e.printStackTrace();
                    errorDialog();
                }

            }
        }).start();
    }

    /**
     * Copies the validated form into the fields the payment threads read; empty card number, CVN
     * and name become "0", while expiry and comment are copied as typed.
     */
    private void collectData() {

        cardNumber = edCardNumber.getText().toString();
        cardNumber = noNullObjects(cardNumber);
        CVN = edCvn.getText().toString();
        CVN = noNullObjects(CVN);
        cardName = edCardName.getText().toString();
        cardName = noNullObjects(cardName);
        paymentAmount = getPaymentAmount();
        expMonth = ed_expiry_month.getText().toString();
        expYear = ed_expiry_year.getText().toString();
        comment = edComment.getText().toString();
    }

    /**
     * Parses the amount text with Utils.tokenizeNumber and stores the result in paymentAmount as
     * well as returning it.
     */
    private double getPaymentAmount() {
        paymentAmount = Utils.tokenizeNumber(tvAmount.getText().toString());
        return paymentAmount;
    }


    /**
     * Runs every check rather than stopping at the first failure, so all field errors show at
     * once; it returns true only when each check passes and the terms are agreed.
     */
    private boolean checkData() {

        tv_error_expDate_exMonth_cvn.setText("");
        tv_error_cvn.setText("");
        boolean isCheck = true;

        // An empty amount, or one above balanceDue as judged by checkAmount, fails without showing
        // its own message here; watcher1 shows the over-balance error while typing.
        if (tvAmount.getText().length() <= 0 || !checkAmount()) {
            isCheck = false;
        }
        if (edCardNumber.getText().toString().length() <= 0) {
            til_card_number.setError(getString(R.string.please_fill_in_card_number));
            isCheck = false;

        } else {
            til_card_number.setErrorEnabled(false);
        }
        if (edCardName.getText().toString().length() <= 0) {
            til_card_name.setError(getString(R.string.please_enter_the_cardholder_name));
            isCheck = false;

        } else {
            til_card_name.setErrorEnabled(false);
        }
        // Only the length is checked, so any CVN of three or more characters passes.
        if (edCvn.getText().toString().length() < 3) {
            tv_error_cvn.setText(getString(R.string.the_security_code_entered_is_invalid));
            isCheck = false;
        }
        String month = ed_expiry_month.getText().toString();
        String year = ed_expiry_year.getText().toString();
        // The month is only parsed once it is known to have exactly two characters. Entries like
        // "00" fail this check. Non-digit input would throw here.
        if (month.length() != 2 || Integer.parseInt(month) < 1 || Integer.parseInt(month) > 12 || year.length() != 2) {
            tv_error_expDate_exMonth_cvn.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
            isCheck = false;
        }
        // Both error views are shown together whenever any check above failed, so a view can be
        // visible with empty text when only other fields failed.
        if (!isCheck) {
            tv_error_expDate_exMonth_cvn.setVisibility(View.VISIBLE);
            tv_error_cvn.setVisibility(View.VISIBLE);
        } else {
            tv_error_expDate_exMonth_cvn.setVisibility(View.GONE);
            tv_error_cvn.setVisibility(View.GONE);
        }
        // The terms check comes after the visibility step, so when only the terms are unagreed the
        // field errors stay hidden and only the snackbar appears.
        if (!termsAgreed){
            isCheck = false;
            Snackbar.make(tv_submit, getString(R.string.i_agree_payment_validation), Snackbar.LENGTH_LONG).show();
        }
        return isCheck;
    }


    /**
     * While isSave is true a submission is in progress, so back shows a please-wait message
     * instead of finishing.
     */
    @Override
    public void onBackPressed() {

        Utils.hideMyKeyboard(taBack);
        if (isSave)
            Snackbar.make(taBack, R.string.please_wait, Snackbar.LENGTH_SHORT).show();
        else
            finish();
    }


    /**
     * Turns null or empty input into "0" so the card fields never hold null when the payment
     * threads read them.
     */
    private String noNullObjects(String str) {
        if (str == null || str.isEmpty()) {
            return "0";
        }
        return str;
    }

    /**
     * Explains the security code; the positive button clears the CVN field, and both buttons close
     * the dialog.
     */
    private void showSecurityCodeDialog() {
        try {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.security_code))
                    .setMessage(getResources().getString(R.string.card_verification_number))
                    .setPositiveButton(getResources().getString(R.string.resetc), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            edCvn.setText("");
                            dialog.dismiss();

                        }
                    }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Callable from any thread since it posts to the UI thread; it re-enables submit and shows the
     * dialog only while this screen is the last resumed activity, and both its buttons just
     * dismiss it, so a retry means pressing submit again.
     */
    public void errorDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    changeSubmitButtonState(true);
                    if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof TakePaymentStripe) {
                        AlertDialog alertDialog = new AlertDialog.Builder(TakePaymentStripe.this)
                                .setTitle(getResources().getString(R.string.something_went_wrong))
                                .setMessage(getResources().getString(R.string.something_went_wrong_disc))
                                .setPositiveButton(getResources().getString(R.string.retryc), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create();
                        alertDialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            }
        });
    }


    /**
     * Sets only the add-payment button's colors and background alpha on the UI thread, not its
     * enabled state; the white color set first is overwritten in both branches.
     */
    private void setColorEnableDisable(boolean isEnable, int color) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_add_payment.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.white));
                if (isEnable) {
                    tv_add_payment.setTextColor(color);
                    tv_add_payment.getBackground().setAlpha(100);

                    Utils.setBorderColor(tv_add_payment, color);
                } else {
                    tv_add_payment.getBackground().setAlpha(50);
                    tv_add_payment.setTextColor(ColorUtils.setAlphaComponent(color, 50));
                }
            }
        });

    }

    /**
     * Reports whether Float.parseFloat accepts the text; the parsed value is logged only as a side
     * effect of trying.
     */
    public boolean isFloat(String str) {

        try {
            Log.i("x", Float.parseFloat(str) + "");
        } catch (NumberFormatException nfe) {
            return false;
        }

        return true;
    }

    /**
     * Mirrors watcher1's two parse paths: text that parses as a float is compared directly, and
     * anything else is read with Utils.tokenizeNumber; for example "100.50" against a balance of
     * 100.5 passes.
     */
    private boolean checkAmount() {

        if (isFloat(tvAmount.getText().toString())) {
            if (Double.parseDouble(tvAmount.getText().toString()) <= balanceDue)
                return true;
        } else if (Utils.tokenizeNumber(tvAmount.getText().toString()) <= balanceDue)
            return true;


        return false;
    }

    /**
     * One watcher class serves all five card fields; each instance keeps the view it was attached
     * to and uses its id to pick the field-specific live check.
     */
    private class GenericTextWatcher implements TextWatcher {

        private View view;

        private GenericTextWatcher(View view) {
            this.view = view;
        }

        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {

                case R.id.ed_card_number:
                    if (edCardNumber.getText().toString().length() <= 0) {
                        til_card_number.setError(getString(R.string.please_fill_in_card_number));
                    } else {
                        til_card_number.setErrorEnabled(false);
                    }
                    // After the empty check, the card number text is also passed to
                    // Utils.cardNumberValidation along with its field.
                    Utils.cardNumberValidation(editable.toString(), edCardNumber);
                    break;
                case R.id.ed_card_name:
                    if (edCardName.getText().toString().length() <= 0) {
                        til_card_name.setError(getString(R.string.please_enter_the_cardholder_name));
                    } else {
                        til_card_name.setErrorEnabled(false);
                    }
                    break;
                case R.id.ed_cvn:
                    if (edCvn.getText().toString().length() <= 0) {
                        tv_error_cvn.setText(getString(R.string.the_security_code_entered_is_invalid));
                    } else {
                        tv_error_cvn.setText("");
                    }
                    break;
                // Month and year share one message, shown when either field is empty, so the month
                // and year branches below run identical checks.
                case R.id.ed_expiry_month:
                    if (ed_expiry_month.getText().toString().length() <= 0 || ed_expiry_year.getText().toString().length() <= 0) {
                        tv_error_expDate_exMonth_cvn.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
                    } else {
                        tv_error_expDate_exMonth_cvn.setText("");
                    }
                    break;
                case R.id.ed_expiry_year:
                    if (ed_expiry_month.getText().toString().length() <= 0 || ed_expiry_year.getText().toString().length() <= 0) {
                        tv_error_expDate_exMonth_cvn.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
                    } else {
                        tv_error_expDate_exMonth_cvn.setText("");
                    }
                    break;
            }

        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Also sets isSave, so the busy state seen by onBackPressed always matches the submit button;
     * running on the UI thread lets the payment threads call it directly.
     */
    private void changeSubmitButtonState(Boolean isEnable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isEnable) {
                    tv_submit.setEnabled(false);
                    tv_submit.setBackground(Utils.setBackgroundColor(ColorUtils.setAlphaComponent(color, 50)));

                    tv_add_payment.setEnabled(false);
                    isSave = true;
                } else {
                    tv_submit.setEnabled(true);
                    tv_submit.setBackground(Utils.setBackgroundColor(color));
                    tv_add_payment.setEnabled(true);
                    isSave = false;
                }
            }
        });

    }

    /**
     * Recording this activity as the last resumed one is what errorDialog checks before showing
     * its dialog, and what the intents and the terms lookup use as their context.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MainApplication.sLastActivity = this;
    }

    /**
     * Fetches the company's payment terms with the user's access token on a background thread and
     * shows them on the UI thread of the last resumed activity; while offline it only shows the
     * no-connection message.
     */
    private void getPaymentTerms() {

        if (MainApplication.isConnected) {
            pb_payment_terms.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PaymentTerms mPaymentTerms = RequestWrapper.getPaymentTerms(MainApplication.getLoginUser().getAccess_token());
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (mPaymentTerms != null) {
                                    pb_payment_terms.setVisibility(View.GONE);
                                    // A "text" type opens the terms dialog, and a "file" type
                                    // treats the terms value as a URI and opens it with an
                                    // ACTION_VIEW intent; any other type only hides the progress
                                    // bar.
                                    if (mPaymentTerms.getPaymentTermsType() != null && mPaymentTerms.getPaymentTermsType().trim().equals("text")) {

                                        if (MainApplication.sLastActivity != null) {
                                            try {

                                                PaymentTermsDialog.getInstance(mPaymentTerms).show(MainApplication.sLastActivity.getSupportFragmentManager(), "PAYMENTTERMS");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                        }
                                    } else if (mPaymentTerms.getPaymentTermsType() != null && mPaymentTerms.getPaymentTermsType().trim().equals("file")) {

                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mPaymentTerms.getPaymentTerms()));
                                        startActivity(intent);
                                    }


                                } else {
                                    pb_payment_terms.setVisibility(View.GONE);

                                }
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                                pb_payment_terms.setVisibility(View.GONE);
                                MsgWrapper.MsgServerErrors();
                            }
                        }
                    });
                }
            }).start();
        } else {
            pb_payment_terms.setVisibility(View.GONE);
            MsgWrapper.MsgNoInternetConnection();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the scanner's request code is handled; a cancelled or failed scan just logs and
        // leaves the fields unchanged.
        if (requestCode == 555) { // scanner request code
            if (resultCode == RESULT_OK) { // scanner Success
                // We got result from scanner here
                if (data != null) {
                    // The card comes back in the "RESULT_PAYCARDS_CARD" extra; a missing card
                    // leaves both values empty, and a missing cardholder name leaves only the name
                    // empty.
                    Card scanResult = data.getParcelableExtra("RESULT_PAYCARDS_CARD");
                    String card_number = "";
                    String customer_name = "";
                    if (scanResult != null) {
                        card_number = scanResult.getCardNumber();
                        if (scanResult.getCardHolderName() != null) {
                            customer_name = scanResult.getCardHolderName();
                        }
                    }
                    // Setting these texts triggers the GenericTextWatchers, so the field errors
                    // update; the card name filter also applies here, so a scanned name with
                    // characters other than letters and spaces leaves that field empty.
                    edCardNumber.setText(card_number);
                    edCardName.setText(customer_name);

                }
            } else if (resultCode == RESULT_CANCELED) {
                // Scan canceled
                Log.i(TAG, "Scan canceled");
            } else {
                Log.i(TAG, "Scan failed");
            }
        }
    }
}
