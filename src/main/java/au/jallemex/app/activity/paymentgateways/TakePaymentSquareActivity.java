/*
 * Takes a payment for one booking by handing the charge to the Square Point of Sale app and, once
 * it reports success, posting the payment to the backend. onCreate loads the booking from the
 * "bookingID" extra, prefills the amount with the outstanding balance, and wires up the tip
 * dialog, terms checkbox, terms link and submit button. Submit runs checkData, then collectData
 * (which folds any tip into paymentAmount), then onSquarePay, which starts Point of Sale for a
 * result. onActivityResult either passes the Square transaction id to sendAddPaymentData, which
 * posts on a worker thread, or re-enables the button and shows an error. The fields paymentAmount,
 * mCompany_tip_value, comment and isSave carry state between these steps, and isSave blocks the
 * back button while a charge is in flight.
 */
package au.jallemex.app.activity.paymentgateways;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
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

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.sdk.pos.ChargeRequest;
import com.squareup.sdk.pos.CurrencyCode;
import com.squareup.sdk.pos.PosClient;
import com.squareup.sdk.pos.PosSdk;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;

public class TakePaymentSquareActivity extends BaseActivity {
    LinearLayout activityTakePayment;
    EditText tvAmount;
    TextView tvCurrency, tvAmountError;
    TextView tv_submit, tv_add_payment, tv_terms, tv_tip_message, tv_add_tip;
    TextView txtTitle;
    TextView tvSubmit, taBack;
    TextView edComment;
    ProgressBar pb_submit, pb_payment_terms;
    Toolbar myToolbar;
    LinearLayout ll_add_tip;
    CheckBox checkbox_agree_payment;


    /**
     * Read from the launching intent and sent to the backend as booking_id.
     */
    int bookingID;
    Booking booking;
    Invoice invoice = null;
    String comment;

    /**
     * Holds different values at different steps: getPaymentAmount stores the typed amount,
     * collectData adds the tip, and sendAddPaymentData subtracts the tip again. For example, 50
     * typed with a 5 tip gives 55 here, Square is charged 5500 minor units, and 50 is posted as
     * amount.
     */
    double paymentAmount;
    /**
     * Outstanding balance, quote minus paid. It is the upper limit that checkAmount and the text
     * watcher allow for the entered amount.
     */
    double balanceDue = 0;

    /**
     * Primary colour, or the hard-coded fallback when the lookup throws. changeSubmitButtonState
     * uses it to paint the submit button, faded to alpha 50 while disabled.
     */
    int color;
    /**
     * True from the moment submit is disabled until changeSubmitButtonState(true) runs. While it
     * is true, onBackPressed shows a wait message instead of finishing.
     */
    boolean isSave = false;
    /**
     * Mirrors the agreement checkbox. checkData rejects any submit while it is false.
     */
    boolean termsAgreed = false;
    /**
     * Tax rate returned by the tip dialog. It is posted as tip_tax_rate only when a tip is set,
     * and reset to 0 when the tip is cleared.
     */
    double mTip_tax_rate_value = 0;
    Customer customer;
    /**
     * Null means no tip. When set, it changes both the charged total and the fields posted to the
     * backend.
     */
    CompanyTipValues mCompany_tip_value;

    /**
     * Tags the Point of Sale charge intent, so onActivityResult can pick out its reply.
     */
    private static final int CHARGE_REQUEST_CODE = 1;


    /**
     * Created in onCreate only when a login user exists, using that user's public API key.
     */
    private PosClient posClient;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_payment_square);
        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        tvAmount = (EditText) findViewById(R.id.tv_amount);
        tvAmountError = (TextView) findViewById(R.id.activity_take_payment_tvAmountError);
        edComment = (TextView) findViewById(R.id.ed_comment);
        activityTakePayment = (LinearLayout) findViewById(R.id.activity_take_payment);
        tvCurrency = (TextView) findViewById(R.id.tv_currency_activity_take_payment);
        tv_submit = (TextView) findViewById(R.id.tv_submit_activity_take_payment);
        tv_add_payment = (TextView) findViewById(R.id.tv_add_payment_activity_take_payment);
        pb_submit = (ProgressBar) findViewById(R.id.pb_submit);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        tvSubmit = (TextView) findViewById(R.id.actionbar_add_refund_tvRefund);
        taBack = (TextView) findViewById(R.id.ta_back);
        pb_payment_terms = (ProgressBar) findViewById(R.id.pb_payment_terms);

        tv_terms = (TextView) findViewById(R.id.tv_terms);
        checkbox_agree_payment = (CheckBox) findViewById(R.id.checkbox_agree_payment);
        tv_add_tip = (TextView) findViewById(R.id.tv_add_tip);
        tv_tip_message = (TextView) findViewById(R.id.tv_tip_message);
        ll_add_tip = (LinearLayout) findViewById(R.id.ll_add_tip);

        //payment terms
        String title1 = getString(R.string.i_agree_payment) + " " + MainApplication.getLoginUser().getCompany_name() + " ";
        String title2 = getString(R.string.terms_and_conditions);


        SpannableStringBuilder spanTxt = new SpannableStringBuilder();
        SpannableString spannableString = new SpannableString(title2);
        // The span covers only title2. The whole tv_terms view still responds to taps through its
        // click listener.
        spannableString.setSpan(new ForegroundColorSpan(0xFF15AEEF), 0, title2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanTxt.append(title1);
        spanTxt.append(spannableString);
        tv_terms.setText(spanTxt, TextView.BufferType.SPANNABLE);


        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);

        // When the booking id does not resolve to a stored booking, the activity closes and
        // returns before any later step reads booking.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            bookingID = b.getInt("bookingID");
            booking = Booking.getByID(bookingID);
            if (booking == null) {
                finish();
                return;
            }
            this.invoice = Invoice.getInvoiceByBookingID(booking.getId());
            customer = booking.getCustomer();
        }


        setSupportActionBar(myToolbar);

        if (MainApplication.getLoginUser() != null) {
            posClient = PosSdk.createClient(this, MainApplication.getLoginUser().getPublicAPIKey());
        }

        // Hides the keyboard on touch down or up inside the scroll view. Returning false leaves
        // the event to the scroll view, so scrolling still works.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN || MotionEvent.ACTION_UP == event.getAction())
                    Utils.hideMyKeyboard(v);
                return false;
            }
        });
        txtTitle.setText(Utils.capitalizeEachWord(getResources().getString(R.string.submit_payment)));
        tvSubmit.setVisibility(View.GONE);

        // The balance is formatted with precision5 and parsed back, so the value used for checks
        // matches the text shown in the field. If the formatted text does not parse, the unrounded
        // difference is kept. Example: quote 120 and paid 45.5 give 74.5.
        balanceDue = booking.getQoute() - booking.getPaid_amount();
        String balanceDueLocaled = Utils.precision5.format(balanceDue);
        try {
            balanceDue = Double.parseDouble(balanceDueLocaled);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        tvAmount.setText(balanceDueLocaled);
        // Places the cursor after the prefilled amount so the user can edit from the end.
        tvAmount.setSelection(tvAmount.getText().length());



        //Add tips:
        try {
            // The tip row appears only when the login user allows customer tips; otherwise it is
            // hidden.
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isAllow_customers_tip()) {
                ll_add_tip.setVisibility(View.VISIBLE);

                if (MainApplication.getLoginUser().getTip_message() != null && !MainApplication.getLoginUser().getTip_message().equalsIgnoreCase("")) {
                    tv_tip_message.setText(MainApplication.getLoginUser().getTip_message());
                }
                tv_add_tip.setOnClickListener(v -> {
                    try {
                        // Refreshes paymentAmount from the field, so the dialog gets the typed
                        // amount without any earlier tip.
                        paymentAmount = getPaymentAmount();
                        AddTipsDialog.getInstance(TakePaymentSquareActivity.this, "contractor", paymentAmount, new AddTipsDialog.onSaveTip() {
                            @Override
                            public void onSuccess(CompanyTipValues mCompanyTipValues, double tip_tax_rate_value) {
                                try {
                                    // A non-null result stores the tip and its tax rate, hides the
                                    // tip message and rewrites the label. Example: 50 typed with a
                                    // 5 tip shows the tip as 5 and the total including tip as 55,
                                    // both formatted with Utils.precision.
                                    if (mCompanyTipValues != null) {
                                        mCompany_tip_value = mCompanyTipValues;
                                        mTip_tax_rate_value = tip_tax_rate_value;
                                        tv_tip_message.setVisibility(View.GONE);

                                        String currencySymbol = Utils.fromHtml((MainApplication.getLoginUser().getCurrency_symbol())).toString();
                                        String tips = "+ " + currencySymbol + "" + Utils.precision.format(mCompany_tip_value.getTip_amount()) + " " + getString(R.string.tip) + " " + getString(R.string.tap_to_edit);
                                        String totalPay = "<br><b>" + currencySymbol + "" + Utils.precision.format(paymentAmount + mCompany_tip_value.getTip_amount()) + " " + getString(R.string.payment_including_tip) + "</b>";
                                        tv_add_tip.setText(Utils.fromHtml(tips + totalPay));

                                    } else {

                                        // Clearing the tip resets the tip, its tax rate and the
                                        // label.
                                        mCompany_tip_value = null;
                                        mTip_tax_rate_value = 0;

                                        if (MainApplication.getLoginUser().getTip_message() != null && !MainApplication.getLoginUser().getTip_message().equalsIgnoreCase("")) {
                                            tv_tip_message.setVisibility(View.VISIBLE);
                                            tv_tip_message.setText(MainApplication.getLoginUser().getTip_message());
                                        }
                                        tv_add_tip.setText(getString(R.string.add_tip_optional));

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).show(getSupportFragmentManager(), "AddTipsDialog");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                });
            } else {
                ll_add_tip.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }



        taBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


        // check numbers decimals limited to 2
        tvAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});
        // The watcher shows or hides tvAmountError as the amount is edited, comparing it against
        // balanceDue.
        tvAmount.addTextChangedListener(watcher1);
        tv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The button is disabled before validation, which also sets isSave. If validation
                // fails it is re-enabled at once. Otherwise it stays disabled until
                // onActivityResult or the backend reply turns it back on.
                changeSubmitButtonState(false);
                if (checkData()) {

                    // collectData must run first, because onSquarePay charges whatever
                    // paymentAmount holds at that moment.
                    collectData();

                    onSquarePay();


                } else {
                    changeSubmitButtonState(true);
                }
            }
        });

        tv_add_payment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Needs a connection. It opens AddPaymentActivity for this booking and its
                // invoice, forwards any pending result with FLAG_ACTIVITY_FORWARD_RESULT, and
                // closes this screen.
                if (MainApplication.isConnected) {
                    Intent intent = new Intent(MainApplication.sLastActivity, AddPaymentActivity.class);
                    intent.putExtra("bookingID", booking.getId());
                    intent.putExtra("invoiceID", booking.getInvoices().getId());
                    intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivity(intent);
                    finish();
                } else {
                    MsgWrapper.MsgNoInternetConnection();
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
            public void onClick(View view) {
                getPaymentTerms();
            }
        });
        try {
             // If the colour lookup or the currency setup throws, the fixed fallback colour is
             // used and the exception is reported to Crashlytics.
             color = ContextCompat.getColor(this, R.color.colorPrimary);
            tvCurrency.setText(Utils.setCurrency());

        } catch (Exception e) {
            color = Color.parseColor("#15aeef");
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Both sides are rounded to two decimals before comparing. When the booking is fully paid,
        // the add-payment button is only recoloured as faded; its enabled state is not changed
        // here.
        boolean isFullyPaid = Utils.roundTwoDecimals(booking.getPaid_amount()) >= Utils.roundTwoDecimals(booking.getQoute());
        if (isFullyPaid) {
            setColorEnableDisable(false, color);
        } else {
            tv_add_payment.setEnabled(true);

        }

    }


    /**
     * Parses the field through Utils.tokenizeNumber and also stores the result in paymentAmount as
     * a side effect, which both callers rely on.
     */
    private double getPaymentAmount() {
        paymentAmount = Utils.tokenizeNumber(tvAmount.getText().toString());
        return paymentAmount;
    }


    private void onSquarePay() {
        // Set the amount and currency to charge the customer.
        // The amount is given in the smallest unit of the currency.
        int amount = (int) Math.round(paymentAmount * 100);
        // Enum valueOf needs the user's currency acronym to match a CurrencyCode constant name
        // exactly, or it throws IllegalArgumentException.
        CurrencyCode currencyCode = CurrencyCode.valueOf(MainApplication.getLoginUser().getCurrency_acronym());

        ChargeRequest request = new ChargeRequest.Builder(
                amount, currencyCode)
                .autoReturn(4, TimeUnit.SECONDS)
                .build();

        try {
            // ActivityNotFoundException means no app handles the charge intent. The user gets an
            // error, the button is re-enabled, and the Point of Sale Play Store listing is opened.
            Intent intent = posClient.createChargeIntent(request);
            startActivityForResult(intent, CHARGE_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            errorDialog("Square Point of Sale is not installed");
            changeSubmitButtonState(true);

            // Fall back to showing the Play Store listing for Point of Sale
            posClient.openPointOfSalePlayStoreListing();
        }
    }

    /**
     * Only replies tagged with CHARGE_REQUEST_CODE are handled. A null data intent is a generic
     * failure; RESULT_OK forwards Square's client transaction id to the backend; any other result
     * is parsed as a Square error.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CHARGE_REQUEST_CODE) {
            if (data == null) { // request failed to start
                errorDialog(getResources().getString(R.string.something_went_wrong_disc));
                changeSubmitButtonState(true);
                return;
            }

            if (resultCode == RESULT_OK) { // request succeeded
                ChargeRequest.Success success = posClient.parseChargeSuccess(data);
                String clientTransactionId = success.clientTransactionId;

                sendAddPaymentData(clientTransactionId);

            } else { // request failed
                changeSubmitButtonState(true);

                ChargeRequest.Error error = posClient.parseChargeError(data);

                // An already-running transaction gets a dialog whose OK button brings Point of
                // Sale to the front. Any other error code shows Square's debugDescription through
                // errorDialog, which may add a fingerprint-copy button.
                if (error.code == ChargeRequest.ErrorCode.TRANSACTION_ALREADY_IN_PROGRESS) {
                    // Point of Sale is already processing a charge request
                    // Prompt the user to complete the current transaction in Point of Sale
                    String title = "A transaction is already in progress";
                    String message = "Please complete the current transaction in Point of Sale.";
                    showDialog(title, message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            posClient.launchPointOfSale();
                        }
                    });
                } else { // merchant error
                    // display the error message and debug_description to the merchant
                    errorDialog(error.debugDescription);
                }
            }
        }
    }

    /**
     * Runs the backend post on a new thread, so the network call stays off the UI thread. UI
     * updates go through changeSubmitButtonState and errorDialog, which both use runOnUiThread.
     * The result type picks the outcome: success stores any returned bookings, opens
     * PaymentCompleteActivity and closes this screen; error shows the server message; fully_Paid
     * only resets the button and progress.
     */
    public void sendAddPaymentData(String transaction_id) {

        Thread thread = new Thread(new Runnable() {
            public void run() {
                AddPaymentResponse mSavePayment = null;
                try {
                    MsgWrapper.showRingProgress(pb_submit, tv_submit);
                    FormBody.Builder fb = new FormBody.Builder();

                    Calendar cal = Calendar.getInstance();
                    // received_date is the device's current time, formatted with the shared
                    // 24-hour pattern.
                    String strDate = Utils.sdfDateTime24hours.format(cal.getTime());
                    fb.add("received_date", strDate);
                    fb.add("bank_charges", "0");

                    if (mCompany_tip_value != null) {
                        // paymentAmount already includes the tip here, so it is taken back out to
                        // post the base amount. Example: 55 - 5 posts amount 50, with the tip sent
                        // separately as tip_amount.
                        fb.add("amount", "" + (paymentAmount - mCompany_tip_value.getTip_amount()));
                    } else {
                        fb.add("amount", "" + paymentAmount);
                    }
                    fb.add("description", "" + Utils.fixRequestObjects("" + comment));
                    fb.add("reference", "");
                    fb.add("amount_withheld", "0");
                    fb.add("withholding_tax", "0");
                    fb.add("is_acknowledgment", "0");
                    fb.add("booking_id", "" + bookingID);
                    fb.add("transaction_id", "" + transaction_id);


                    if (mCompany_tip_value != null) {
                        if (mCompany_tip_value.getTip_type() != null && !mCompany_tip_value.getTip_type().equalsIgnoreCase("")) {
                            // Sends the tip amount and tip type joined by a space, or "0" when the
                            // tip type is null or empty.
                            fb.add("company_tips_setting", "" + mCompany_tip_value.getTip_amount() + " " + mCompany_tip_value.getTip_type());
                        } else {
                            fb.add("company_tips_setting", "0");
                        }
                        fb.add("tip_tax_rate", "" + mTip_tax_rate_value);
                        fb.add("tip_amount", "" + mCompany_tip_value.getTip_amount());
                    }

                    // A null response and any thrown exception both end in the same generic error
                    // dialog and a re-enabled button.
                    mSavePayment = RequestWrapper.postGateWayAddPayment(fb);
                    if (mSavePayment != null) {

                        AddPaymentResponse.ResultObject item = mSavePayment.getResultObject();
                        switch (item.getType()) {
                            case success:
                                changeSubmitButtonState(true);

                                // Bookings returned with the success result are saved locally
                                // before the completion screen opens.
                                if (item.getResultAllBookingObject() != null) {
                                    ArrayList<Booking> bookings = item.getResultAllBookingObject().getBookings();
                                    if (bookings != null && bookings.size() > 0) {
                                        Booking.saveBookings(bookings);
                                    }
                                }

                                MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                                Intent mIntent = new Intent(MainApplication.sLastActivity, PaymentCompleteActivity.class);
                                mIntent.putExtra("booking_id", booking.getId());
                                startActivity(mIntent);
                                finish();
                                break;
                            case error:
                                changeSubmitButtonState(true);

                                MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                                errorDialog(item.getMessage());
                                break;
                            case fully_Paid:
                                changeSubmitButtonState(true);
                                MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                                break;
                        }

                    } else {
                        changeSubmitButtonState(true);
                        MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                        errorDialog(getResources().getString(R.string.something_went_wrong_disc));
                    }
                } catch (Exception e) {
                    changeSubmitButtonState(true);
                    MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                    errorDialog(getResources().getString(R.string.something_went_wrong_disc));
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Other code reaches this screen through sLastActivity: errorDialog checks it,
        // getPaymentTerms posts its UI work through it, and intents are built from it.
        MainApplication.sLastActivity = this;
    }


    /**
     * Returns "0" for null or empty text and any other string unchanged.
     */
    private String noNullObjects(String _string) {
        if (_string == null || _string.isEmpty()) {
            return "0";
        }
        return _string;
    }

    /**
     * Always posted to the UI thread, and it re-enables submit first. The dialog appears only
     * while sLastActivity is an instance of this activity.
     */
    public void errorDialog(final String msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    changeSubmitButtonState(true);

                    if (MainApplication.sLastActivity != null && (MainApplication.sLastActivity instanceof TakePaymentSquareActivity)) {


                        SpannableString stringMessage;
                        String fingerPrint = "";
                        // Square messages about an unknown package name or a fingerprint mismatch
                        // are replaced with the square_msg text. It is filled with the app name, a
                        // package name and this build's SHA-1 signing-certificate fingerprint, and
                        // web URLs in it are made clickable.
                        if (msg.contains("The app package name is unknown") || msg.contains("The app fingerprint does not match")) {
                            fingerPrint = Utils.getCertificateSHA1Fingerprint(TakePaymentSquareActivity.this);
                            stringMessage = new SpannableString(getString(R.string.square_msg, getString(R.string.app_name), "dk.waxing.app", fingerPrint));
                            Linkify.addLinks(stringMessage, Linkify.WEB_URLS);
                        } else {
                            stringMessage = new SpannableString(msg);
                        }


                        AlertDialog alertDialog = new AlertDialog.Builder(TakePaymentSquareActivity.this).create();
                        alertDialog.setTitle(getResources().getString(R.string.something_went_wrong));
                        alertDialog.setMessage(stringMessage);

                        // Effectively final copy of the fingerprint, so the anonymous click
                        // listener can capture it.
                        String finalFingerPrint = fingerPrint;
                        if (msg.contains("The app package name is unknown") || msg.contains("The app fingerprint does not match")) {
                            // Only the package or fingerprint messages get a positive button that
                            // copies the fingerprint to the clipboard.
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.copy_fingerprint), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText("Fingerprint", finalFingerPrint);
                                    clipboard.setPrimaryClip(clip);
                                }
                            });
                        }

                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.ok_), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                        // The message view is looked up only after show(), because the dialog
                        // builds its views when it is shown. Setting the movement method makes the
                        // linkified URLs respond to taps.
                        TextView alertTextView = alertDialog.findViewById(android.R.id.message);
                        alertTextView.setMovementMethod(LinkMovementMethod.getInstance());


                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    /**
     * Plain dialog with one OK button that runs the given action.
     */
    private void showDialog(String title, String message, DialogInterface.OnClickListener action) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, action)
                .show();
    }

    /**
     * Changes only colours and background alpha, not the enabled state. The disabled look fades
     * both the background and the text to alpha 50 out of 255.
     */
    private void setColorEnableDisable(boolean isEnable, int color) {

        tv_add_payment.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.white));
        if(isEnable){
            tv_add_payment.setTextColor(color);
            tv_add_payment.getBackground().setAlpha(100);
            Utils.setBorderColor(tv_add_payment, color);

        }else {
            tv_add_payment.getBackground().setAlpha(50);
            tv_add_payment.setTextColor(ColorUtils.setAlphaComponent(color, 50));
        }
    }

    /**
     * Sets paymentAmount to the typed amount plus any tip, for example 50 + 5 = 55, and captures
     * the comment for the description field.
     */
    private void collectData() {
        paymentAmount = getPaymentAmount();
        if (mCompany_tip_value != null) {
            paymentAmount = paymentAmount + mCompany_tip_value.getTip_amount();
        }
        comment = edComment.getText().toString();
    }

    /**
     * The amount must be non-empty and no more than balanceDue. The terms check comes first:
     * without agreement a snackbar shows whatever the amount. With agreement but a bad amount, it
     * returns false with no snackbar, leaving tvAmountError to signal the problem.
     */
    private boolean checkData() {

        boolean isOk = tvAmount.getText().toString().length() > 0 && checkAmount();

        if (!termsAgreed) {
            Snackbar.make(tv_submit, getString(R.string.i_agree_payment_validation), Snackbar.LENGTH_LONG).show();
            return false;
        }

        return isOk;
    }


    @Override
    public void onBackPressed() {
        Utils.hideMyKeyboard(taBack);
        // isSave is true while a charge or post is pending, so the screen is not closed
        // mid-payment.
        if (isSave) {
            Snackbar.make(taBack, R.string.please_wait, Snackbar.LENGTH_SHORT).show();

        } else {
            finish();
        }
    }


    private TextWatcher watcher1 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // A leading "." becomes "0.". setText fires this watcher again, but "0." does not
            // start with ".", so that second call ends in the else branch. "0." parses as 0.0 for
            // the balance comparison.
            if (tvAmount.getText().toString().startsWith(".")) {
                tvAmount.setText("0.");
                tvAmount.setSelection(tvAmount.getText().length());
                if (Double.parseDouble(tvAmount.getText().toString()) > balanceDue) {
                    tvAmountError.setVisibility(View.VISIBLE);
                } else {
                    tvAmountError.setVisibility(View.GONE);
                }
                return;
            } else {

                if (s.length() > 0 && isFloat(tvAmount.getText().toString())) {
                    // Text that parses as a number is compared directly with balanceDue. An amount
                    // above the balance shows the error label.
                    if (Double.parseDouble(tvAmount.getText().toString()) > balanceDue) {
                        tvAmountError.setVisibility(View.VISIBLE);
                        checkAmount();
                    } else {
                        tvAmountError.setVisibility(View.GONE);

                    }
                } else if (s.length() > 0) {
                    // This branch is reached only when the text is not a valid float, so
                    // checkAmount decides whether the error is shown.
                    if (!checkAmount()) {
                        tvAmountError.setVisibility(View.VISIBLE);
                        checkAmount();

                    } else {
                        tvAmountError.setVisibility(View.GONE);

                    }
                }

            }
        }

    };

    /**
     * Accepts anything Float.parseFloat accepts, including forms such as "1e3". The parsed value
     * is only logged.
     */
    public boolean isFloat(String s) {
        try {
            Log.i("x", "" + Float.parseFloat(s));
            return true;
        } catch (NumberFormatException nfe) {

            return false;
        }
    }

    /**
     * Parseable text is compared as a double. Anything else goes through Utils.tokenizeNumber
     * first. Example: with balanceDue 74.5, "80" returns false and "74.50" returns true.
     */
    private boolean checkAmount() {
        String amountTip = tvAmount.getText().toString();
        if (isFloat(amountTip)) {
            return Double.parseDouble(tvAmount.getText().toString()) <= balanceDue;
        } else {
            return Utils.tokenizeNumber(amountTip) <= balanceDue;
        }

    }

    /**
     * Wrapped in runOnUiThread so it can also be called from the posting thread in
     * sendAddPaymentData. From the UI thread it runs immediately, so isSave is updated before the
     * caller goes on.
     */
    private void changeSubmitButtonState(Boolean isActive) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (!isActive) {
                    tv_submit.setEnabled(false);
                    // Disabling also locks the add-payment button and sets isSave. The enable
                    // branch undoes all three.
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
     * Needs a connection. The terms are fetched with the user's access token on a worker thread,
     * and the result is handled on the UI thread of sLastActivity.
     */
    private void getPaymentTerms() {
        if (MainApplication.isConnected) {
            pb_payment_terms.setVisibility(View.VISIBLE);
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    final PaymentTerms paymentTerms = RequestWrapper.getPaymentTerms(MainApplication.getLoginUser().getAccess_token());

                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                if (paymentTerms != null) {
                                    pb_payment_terms.setVisibility(View.GONE);
                                    // A "text" type opens PaymentTermsDialog. A "file" type opens
                                    // the terms string as a URI with ACTION_VIEW. Any other type
                                    // or a null response only hides the spinner.
                                    if (paymentTerms.getPaymentTermsType() != null && paymentTerms.getPaymentTermsType().trim().equals("text")) {
                                        if (MainApplication.sLastActivity != null) {
                                            try {
                                                PaymentTermsDialog.getInstance(paymentTerms).show(MainApplication.sLastActivity.getSupportFragmentManager(), "PAYMENTTERMS");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                        }
                                    } else if (paymentTerms.getPaymentTermsType() != null && paymentTerms.getPaymentTermsType().trim().equals("file")) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(paymentTerms.getPaymentTerms()));
                                        startActivity(intent);
                                    }
                                } else {
                                    pb_payment_terms.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                // Any failure while showing the terms hides the spinner and shows
                                // the generic server-error message.
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                                pb_payment_terms.setVisibility(View.GONE);
                                MsgWrapper.MsgServerErrors();
                            }

                        }
                    });
                }
            });
            thread.start();
        } else {
            pb_payment_terms.setVisibility(View.GONE);
            MsgWrapper.MsgNoInternetConnection();
        }
    }

}
