/*
 * Takes card payment for a customer's booking through the eWAY Rapid SDK and then records that
 * payment with the app's own server. onCreate reads the booking, promo data and public key from
 * the intent, fills the amount with the outstanding balance, and wires up the tip dialog, card
 * scanner, terms link and submit button. On submit, checkData validates the form, collectData
 * copies the field values into string fields, and HttpAsyncTask encrypts the card number and CVN,
 * submits the purchase, and passes the returned access code to sendAddPaymentData. That method
 * posts the payment to the server and returns a message, which onPostExecute shows in a
 * General_dialog.
 */
package au.jallemex.customer.activity.customerpaymentgateways;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.AddPaymentResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.CompanyTipValues;
import au.jallemex.app.db.table.Customer;
import au.jallemex.app.db.table.Invoice;
import au.jallemex.app.dialog.AddTipsDialog;
import au.jallemex.app.dialog.General_dialog;
import au.jallemex.app.interfaces.DialogAction;
import au.jallemex.customer.activity.CustomerBaseActivity;
import au.jallemex.customer.dialog.PaymentTermsAndConditionDialog;
import au.jallemex.customer.response.CustomerTermsAndConditionsResponse;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.customer.utils.CustomerUtils;

import cards.pay.paycardsrecognizer.sdk.Card;
import cards.pay.paycardsrecognizer.sdk.ScanCardIntent;

import com.fenlazo.payment.sdk.data.beans.Address;
import com.fenlazo.payment.sdk.data.beans.CardDetails;
import com.fenlazo.payment.sdk.data.beans.NVPair;
import com.fenlazo.payment.sdk.data.beans.Payment;
import com.fenlazo.payment.sdk.data.beans.Transaction;
import com.fenlazo.payment.sdk.data.beans.TransactionType;
import com.fenlazo.payment.sdk.data.entities.EncryptItemsResponse;
import com.fenlazo.payment.sdk.data.entities.RapidConfigurationException;
import com.fenlazo.payment.sdk.data.entities.SubmitPayResponse;
import com.fenlazo.payment.sdk.presentation.RapidAPI;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import okhttp3.FormBody;

/**
 * Implements DialogAction so the result dialog can close this screen through okLister. Several
 * helpers post UI work through MainApplication.sLastActivity rather than this instance, so they
 * only reach the screen while it is the last activity recorded there.
 */
public class CustomerPayInvoiceEWAYActivity extends CustomerBaseActivity implements DialogAction {
    private String TAG = CustomerPayInvoiceEWAYActivity.class.getSimpleName();
    private Customer customer;
    LinearLayout activityTakePayment;
    TextView tv_terms, tv_scan_card;
    CheckBox checkbox_agree_payment;
    /**
     * Set only by the agreement checkbox listener; checkData refuses to submit while it is false,
     * whatever the other fields hold.
     */
    boolean termsAgreed = false;
    /**
     * balanceDue is the booking quote minus the amount already paid, set once in onCreate; it is
     * the ceiling the entered amount is checked against and the base the tip dialog works from.
     */
    private double balanceDue = 0, promo_discount;
    TextView tv_add_payment;
    private TextView edComment;
    private TextInputEditText edCardName, edCvn, edCardNumber, ed_expiry_month, ed_expiry_year;
    private TextView tv_submit;
    TextView tvAmountError;
    private String currency_symbol;
    private ProgressBar pb_submit, pb_payment_terms;
    Toolbar myToolbar;
    TextView txtTitle;
    TextView taBack, tvSubmit, tvWhatsThis, tvCurrency, tvHelperActivity;
    private EditText tvAmount;
    private Booking booking;
    private Invoice invoice;
    /**
     * Snapshot of the form filled by collectData on the UI thread just before the background task
     * starts; HttpAsyncTask and sendAddPaymentData read these strings, not the views.
     */
    String expMonth, expYear, cardNumber, CVN, cardName, paymentAmount, comment, accessToken;
    private TextInputLayout til_card_name, til_card_number;
    private CheckBox s_save_card;
    /**
     * Mirrors the save-card checkbox; when true, the background task also sends the card's billing
     * details to the server before submitting the payment.
     */
    private boolean is_save_card;
    boolean allow_customers_tip;
    private String promo_code, publicAPIKey;
    String tip_message;
    /**
     * Stays null until the tip dialog returns a choice; a non-null value adds its tip amount to
     * the charged total and adds the tip fields to the server request.
     */
    CompanyTipValues mCompany_tip_value;
    private TextView tv_error_expDate_exMonth_cvn, tv_error_cvn;
    /**
     * Tip tax rate from the tip dialog, sent as tip_tax_rate only when a tip object is set.
     */
    double mTip_tax_rate_value = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_payment);

        // A failure reading the extras is only printed, so booking may still be null when
        // balanceDue is computed further down.
        if (getIntent() != null) {
            try {
                publicAPIKey = getIntent().getStringExtra("publicAPIKey");
                promo_code = getIntent().getStringExtra("promo_code");
                promo_discount = getIntent().getDoubleExtra("promo_discount", 0.0);
                booking = getIntent().getParcelableExtra("booking");
                invoice = booking.getInvoices();
                customer = booking.getCustomer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Currency symbol, access token and tip settings come from the CUSTOMER_SETTING
        // preferences; a missing access_code gives an empty token in the payment request.
        final SharedPreferences sp = getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE);
        currency_symbol = sp.getString("currency_symbol", "");
        accessToken = sp.getString("access_code", "");
        allow_customers_tip = sp.getBoolean("allow_customers_tip", false);
        if (allow_customers_tip)
            tip_message = sp.getString("tip_message", "");
        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        tvAmount = findViewById(R.id.tv_amount);
        tvAmountError = findViewById(R.id.activity_take_payment_tvAmountError);
        tvHelperActivity = findViewById(R.id.tv_helper_activity_take_payment);
        edCardName = findViewById(R.id.ed_card_name);
        edCardNumber = findViewById(R.id.ed_card_number);
        til_card_name = findViewById(R.id.til_card_name);
        til_card_number = findViewById(R.id.til_card_number);
        tv_error_expDate_exMonth_cvn = findViewById(R.id.tv_error_expDate_exMonth_cvn);
        tv_error_cvn = findViewById(R.id.tv_error_cvn);
        ed_expiry_month = findViewById(R.id.ed_expiry_month);
        ed_expiry_year = findViewById(R.id.ed_expiry_year);
        edCvn = findViewById(R.id.ed_cvn);
        tvWhatsThis = findViewById(R.id.tv_whats_this);
        edComment = findViewById(R.id.ed_comment);
        activityTakePayment = findViewById(R.id.activity_take_payment);
        tvCurrency = findViewById(R.id.tv_currency_activity_take_payment);
        tv_add_payment = findViewById(R.id.tv_add_payment_activity_take_payment);
        pb_submit = findViewById(R.id.pb_submit);
        tv_submit = findViewById(R.id.tv_submit_activity_take_payment);
        s_save_card = findViewById(R.id.s_save_card);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        tvSubmit = (TextView) findViewById(R.id.actionbar_add_refund_tvRefund);
        taBack = (TextView) findViewById(R.id.ta_back);
        pb_payment_terms = (ProgressBar) findViewById(R.id.pb_payment_terms);
        tv_terms = findViewById(R.id.tv_terms);
        checkbox_agree_payment = findViewById(R.id.checkbox_agree_payment);
        tv_scan_card = (TextView) findViewById(R.id.tv_scan_card);
        TextView tv_add_tip = findViewById(R.id.tv_add_tip);
        TextView tv_tip_message = findViewById(R.id.tv_tip_message);
        ViewGroup ll_add_tip = findViewById(R.id.ll_add_tip);
        ViewGroup ll_payment_amount = findViewById(R.id.ll_payment_amount);

        // Builds the agreement line as plain text followed by the terms-and-conditions text in a
        // separate colour; tapping the whole line opens the terms via getTermsAndConditions.
        String terms = getString(R.string.i_agree_payment) + " " + getString(R.string.app_name) + " ";
        SpannableStringBuilder spanTxt = new SpannableStringBuilder();
        String privacy = getString(R.string.terms_and_conditions);
        spanTxt.append(terms);
        SpannableString text2 = new SpannableString(privacy);
        text2.setSpan(new ForegroundColorSpan(-15356177), 0, privacy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanTxt.append(text2);
        tv_terms.setText(spanTxt, TextView.BufferType.SPANNABLE);
        setSupportActionBar(myToolbar);
        // The amount field is shown but locked, so the charge always equals the computed balance.
        tvAmount.setEnabled(false);
        tvAmount.setInputType(InputType.TYPE_NULL);
        // Each card field gets its own watcher instance that knows which view it belongs to,
        // giving live error feedback before checkData runs on submit.
        edCardNumber.addTextChangedListener(new GenericTextWatcher(edCardNumber));
        edCardName.addTextChangedListener(new GenericTextWatcher(edCardName));
        ed_expiry_year.addTextChangedListener(new GenericTextWatcher(ed_expiry_year));
        ed_expiry_month.addTextChangedListener(new GenericTextWatcher(ed_expiry_month));
        edCvn.addTextChangedListener(new GenericTextWatcher(edCvn));
        txtTitle.setText(getResources().getString(R.string.pay_now));
        tvSubmit.setText(getResources().getString(R.string.submit));
        tvSubmit.setVisibility(View.GONE);
        tvHelperActivity.setText(R.string.customer_payment_amount);
        tv_add_payment.setVisibility(View.GONE);
        s_save_card.setVisibility(View.VISIBLE);
        // Configures the Rapid SDK with the public key from the intent and the endpoint; both must
        // be set before encryptCard or submitPayment run in the background task.
        RapidAPI.setPublicAPIKey(publicAPIKey);
        RapidAPI.setRapidEndpoint("https://api.ewaypayments.com/");
        // Only changes the submit label and the flag; the card details are sent only when the
        // payment is actually submitted.
        s_save_card.setOnCheckedChangeListener((buttonView, isChecked) -> {
            is_save_card = isChecked;
            if (is_save_card) {
                tv_submit.setText(R.string.save_submit);
            } else {
                tv_submit.setText(R.string.submit);
            }
        });

        // Example: a quote of 120 with 40.5 already paid gives 79.5, which is formatted with
        // precision5 and parsed back so the displayed text and the compared value match.
        balanceDue = booking.getQoute() - booking.getPaid_amount();
        String s = CustomerUtils.precision5.format(balanceDue);
        try {
            balanceDue = Double.parseDouble(s);
            tvCurrency.setText(CustomerUtils.fromHtml(currency_symbol));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        tvAmount.setText(s);

        // With nothing left to pay the amount row is hidden, and only a tip can then be charged.
        if (balanceDue <= 0.0)
            ll_payment_amount.setVisibility(View.GONE);

        if (allow_customers_tip) {
            ll_add_tip.setVisibility(View.VISIBLE);
            if (tip_message != null && !tip_message.equalsIgnoreCase(""))
                tv_tip_message.setText(tip_message);
            tv_add_tip.setOnClickListener(v -> {
                try {
                    // The dialog receives balanceDue so it can work out tip options; its callback
                    // returns the chosen tip object, or null when the tip is cleared.
                    AddTipsDialog.getInstance(MainApplication.sLastActivity, "customer", balanceDue, (mCompany_tip_value, mTip_tax_rate_value) -> {
                        try {
                            // A chosen tip is stored and the label is rewritten; when a balance is
                            // due it also shows the combined total, so a balance of 80 with a 10
                            // tip shows 90.
                            if (mCompany_tip_value != null) {
                                this.mCompany_tip_value = mCompany_tip_value;
                                this.mTip_tax_rate_value = mTip_tax_rate_value;
                                tv_tip_message.setVisibility(View.GONE);
                                String currency_symbolN = CustomerUtils.fromHtml(currency_symbol).toString();
                                if (balanceDue <= 0.0)
                                    tv_add_tip.setText(CustomerUtils.fromHtml(currency_symbolN + CustomerUtils.precision.format(this.mCompany_tip_value.getTip_amount()) + " " + getString(R.string.tip) + " " + getString(R.string.tap_to_edit)));
                                else
                                    tv_add_tip.setText(CustomerUtils.fromHtml("+ " + currency_symbolN + CustomerUtils.precision.format(this.mCompany_tip_value.getTip_amount()) + " " + getString(R.string.tip) + " " + getString(R.string.tap_to_edit) + "<br>" +
                                            "<b>" + currency_symbolN + CustomerUtils.precision.format(balanceDue + this.mCompany_tip_value.getTip_amount()) + " " + getString(R.string.payment_including_tip) + "</b>" + ""));
                            } else {
                                // Clearing the tip resets the tax rate and restores the prompt and
                                // optional tip message.
                                this.mCompany_tip_value = null;
                                this.mTip_tax_rate_value = 0;
                                if (tip_message != null && !tip_message.equalsIgnoreCase("")) {
                                    tv_tip_message.setVisibility(View.VISIBLE);
                                    tv_tip_message.setText(tip_message);
                                }
                                tv_add_tip.setText(getString(R.string.add_tip_optional));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }).show(MainApplication.sLastActivity.getSupportFragmentManager(), AddTipsDialog.class.getSimpleName());
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            });
        } else {
            ll_add_tip.setVisibility(View.GONE);
        }


        taBack.setOnClickListener(v -> finish());
        // Restricts the cardholder name to letters and spaces; any inserted chunk with another
        // character, such as "J0", is rejected whole, so nothing is inserted.
        edCardName.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                // Deletions arrive as an empty source and must pass, otherwise the field could not
                // be edited.
                if (source.equals("")) { // for backspace
                    return source;
                }
                if (source.toString().matches("[a-zA-Z ]+")) {
                    return source;
                }
                return "";
            }
        }});

        // Shows the progress ring first; it is hidden straight away on a validation failure,
        // otherwise the task's onPostExecute hides it.
        tv_submit.setOnClickListener(v -> {
            MsgWrapper.showRingProgress(pb_submit, tv_submit);
            if (checkData()) {
                // collectData must run before the task starts, because doInBackground reads the
                // string fields it fills.
                collectData();
                new HttpAsyncTask().execute();
            } else {
                MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
            }
        });

        checkbox_agree_payment.setOnCheckedChangeListener((buttonView, isChecked) -> termsAgreed = isChecked);
        tv_terms.setOnClickListener(v -> getTermsAndConditions());
        tvWhatsThis.setOnClickListener(v -> showSecurityCodeDialog());
        // Request code 555 is the one onActivityResult checks to fill the card fields from the
        // scan.
        tv_scan_card.setOnClickListener(view -> {
            // Build intent for card scan using builder pattern
            Intent scanCardIntent = new ScanCardIntent.Builder(this).build();
            // Start activity for scanning card
            startActivityForResult(scanCardIntent, 555);
        });
    }

    /**
     * Returns whether the text parses as a double, logging the parsed value on success.
     */
    public boolean isDouble(String str) {
        try {
            double dd = Double.parseDouble(str);
            Log.i(TAG, "" + dd);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * True when the entered amount is not above balanceDue; the amount field holds the balance
     * itself, so it passes unless the balance text fails to parse.
     */
    private boolean checkAmount() {
        if (isDouble(tvAmount.getText().toString())) {
            return Double.parseDouble(tvAmount.getText().toString()) <= balanceDue;
        } else {
            return Integer.parseInt(tvAmount.getText().toString()) <= balanceDue;
        }
    }


    /**
     * Hides the submit progress and, only while this activity is the last recorded one, shows a
     * generic failure dialog whose buttons both just dismiss it.
     */
    public void errorDialog() {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                        if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof CustomerPayInvoiceEWAYActivity)
                            new AlertDialog.Builder(MainApplication.sLastActivity).setTitle(getResources().getString(R.string.something_went_wrong)).setMessage(getResources().getString(R.string.something_went_wrong_disc)).setPositiveButton(getResources().getString(R.string.retryc), (dialog, which) -> dialog.dismiss()).setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> dialog.dismiss()).create().show();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            });
    }

    /**
     * The positive button on the CVN explanation dialog clears the security code field; the
     * negative button only closes the dialog.
     */
    private void showSecurityCodeDialog() {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(getResources().getString(R.string.security_code)).setMessage(getResources().getString(R.string.card_verification_number)).setPositiveButton(getResources().getString(R.string.resetc), (dialog1, which) -> {
                edCvn.setText("");
                dialog1.dismiss();
            }).setNegativeButton(getResources().getString(R.string.cancel), (dialog12, which) -> dialog12.dismiss()).create().show();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Empty card number, CVN, name or amount become "0" through noNullObjects, while expiry and
     * comment are copied as typed.
     */
    private void collectData() {
        try {
            cardNumber = noNullObjects(edCardNumber.getText().toString());
            CVN = noNullObjects(edCvn.getText().toString());
            cardName = noNullObjects(edCardName.getText().toString());
            // Commas are stripped so a grouped amount such as "1,250.00" parses as 1250.00 later.
            paymentAmount = noNullObjects(tvAmount.getText().toString()).replace(",", "");
            expMonth = ed_expiry_month.getText().toString();
            expYear = ed_expiry_year.getText().toString();
            comment = edComment.getText().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every check runs even after one fails, so all field errors are shown together; isOk starts
     * from the amount check and later checks can only lower it.
     */
    private boolean checkData() {
        tv_error_expDate_exMonth_cvn.setText("");
        tv_error_cvn.setText("");
        boolean isOk = true;
        // An empty or over-balance amount fails silently, with no error text of its own.
        if (tvAmount.getText().length() <= 0 || !checkAmount()) {
            isOk = false;
        } else {
            isOk = true;
        }
        if (edCardNumber.getText().toString().length() <= 0) {
            isOk = false;
            til_card_number.setError(getString(R.string.please_fill_in_card_number));
        } else {
            til_card_number.setErrorEnabled(false);
        }
        if (edCardName.getText().toString().length() <= 0) {
            isOk = false;
            til_card_name.setError(getString(R.string.please_enter_the_cardholder_name));
        } else {
            til_card_name.setErrorEnabled(false);
        }

        // The CVN needs at least three characters; there is no upper bound or digit check here.
        if (edCvn.getText().toString().length() < 3) {
            tv_error_cvn.setText(getString(R.string.the_security_code_entered_is_invalid));
            isOk = false;
        }

        String month = ed_expiry_month.getText().toString();
        // Month and year must each be exactly two characters and the month from 1 to 12, so "3"
        // fails while "03" passes.
        if (month.length() != 2 || Integer.parseInt(month) < 1 || Integer.parseInt(month) > 12 || ed_expiry_year.getText().toString().length() != 2) {
            isOk = false;
            tv_error_expDate_exMonth_cvn.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
        }

        // Both error labels are shown or hidden together based on the field checks above, before
        // the terms check.
        if (!isOk) {
            tv_error_expDate_exMonth_cvn.setVisibility(View.VISIBLE);
            tv_error_cvn.setVisibility(View.VISIBLE);
        } else {
            tv_error_expDate_exMonth_cvn.setVisibility(View.GONE);
            tv_error_cvn.setVisibility(View.GONE);
        }

        // Checked last, so a form that only lacks the agreement keeps its error labels hidden and
        // shows a snackbar instead.
        if (!termsAgreed) {
            isOk = false;
            Snackbar.make(tv_submit, getString(R.string.i_agree_payment_validation), Snackbar.LENGTH_LONG).show();
        }

        return isOk;
    }

    /**
     * Maps null or empty input to "0", so later parses and form fields never get an empty value.
     */
    private String noNullObjects(String Object) {
        if (Object == null || Object.isEmpty()) {
            Object = "0";
        }
        return Object;
    }

    /**
     * DialogAction callback from the result dialog; closes this screen with the slide animation.
     */
    @Override
    public void okLister() {
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Builds the result dialog's arguments (success flag, pay-invoice flag, title type and
     * message) and shows it on the UI thread of the last recorded activity, using this activity's
     * fragment manager.
     */
    public void showMessage(final String messageType, final String msg, final boolean isSuccess) {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bundle args = new Bundle();
                        args.putBoolean("isSuccess", isSuccess);
                        args.putBoolean("isPayInvoice", true);
                        args.putString("type", "" + messageType);
                        args.putString("message", msg);
                        General_dialog check_final_complete_dialog = new General_dialog();
                        check_final_complete_dialog.show(getSupportFragmentManager(), "checkout");
                        check_final_complete_dialog.setArguments(args);
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
    }

    /**
     * Runs on the background task's thread after eWAY accepts the payment; the returned string
     * becomes the task's result and decides which dialog onPostExecute shows.
     */
    public String sendAddPaymentData(String transaction_no) {
        try {

            FormBody.Builder formBody = new FormBody.Builder();
            // The received date is today formatted with sdfDateView; bank charges, withholding and
            // acknowledgement are always sent as zero.
            String dates = CustomerUtils.sdfDateView.format(Calendar.getInstance().getTime());
            formBody.add("received_date", dates);
            formBody.add("bank_charges", "0");
            formBody.add("amount", "" + paymentAmount);
            formBody.add("description", "" + CustomerUtils.fixRequestObjects("" + comment));
            formBody.add("reference", "");
            formBody.add("amount_withheld", "0");
            formBody.add("withholding_tax", "0");
            formBody.add("is_acknowledgment", "0");
            formBody.add("booking_id", "" + booking.getId());
            // The eWAY access code from submitPayment is sent as access_code, while the stored
            // token goes as access_token.
            formBody.add("access_code", "" + transaction_no);
            formBody.add("access_token", accessToken);
            formBody.add("user_role", "customer");
            formBody.add("customer_id", "" + booking.getCustomer().getId());

            // A blank promo code is left out of the request entirely.
            if (promo_code != null && !promo_code.trim().equalsIgnoreCase(""))
                formBody.add("promo_code", "" + promo_code);

            // Tip fields are sent only when a tip is chosen; company_tips_setting joins amount and
            // type with a space, such as the amount 5.0 followed by its type, or "0" when the type
            // is blank.
            if (mCompany_tip_value != null) {
                if (mCompany_tip_value.getTip_type() != null && !mCompany_tip_value.getTip_type().equalsIgnoreCase(""))
                    formBody.add("company_tips_setting", mCompany_tip_value.getTip_amount() + " " + mCompany_tip_value.getTip_type());
                else
                    formBody.add("company_tips_setting", "0");
                formBody.add("tip_tax_rate", "" + mTip_tax_rate_value);
                formBody.add("tip_amount", "" + mCompany_tip_value.getTip_amount());
            }
            // A null response skips the switch and falls through to the empty return.
            AddPaymentResponse addPaymentResponse = RequestWrapper.postAddPaymentCustomer(formBody);
            if (addPaymentResponse != null) {
                AddPaymentResponse.ResultObject result = addPaymentResponse.getResultObject();
                // An error or fully paid result returns the server's message unchanged; any other
                // type than those handled below also ends with an empty result.
                switch (result.getType()) {
                    case error:
                    case fully_Paid:
                        MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                        return "" + result.getMessage();
                    case success:
                        // The first returned booking becomes CustomerUtils.booking and is set as
                        // this activity's result so the caller receives the updated booking.
                        if (result.getResultAllBookingObject() != null) {
                            ArrayList<Booking> bookingList = result.getResultAllBookingObject().getBookings();
                            if (bookingList != null && bookingList.size() > 0) {
                                CustomerUtils.booking = bookingList.get(0);
                                Intent intent = new Intent();
                                intent.putExtra("booking", (Parcelable) bookingList.get(0));
                                setResult(RESULT_OK, intent);
                            }
                        }
                        // After a successful payment the promo code is stored as not valid so it
                        // is not offered again.
                        try {
                            if (promo_code != null && !promo_code.trim().equalsIgnoreCase(""))
                                CustomerSharedPreferenceConstant.setSharedPreferenceNotValidPromoCode(MainApplication.getContext(), "" + promo_code);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The success text shows the amount plus any tip, so a payment of 50 with
                        // a 5 tip reports 55 in the precision format.
                        String amount = CustomerUtils.precision.format(Double.parseDouble(paymentAmount));
                        if (mCompany_tip_value != null)
                            amount = CustomerUtils.precision.format(Double.parseDouble(paymentAmount) + mCompany_tip_value.getTip_amount());
                        MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                        return getResources().getString(R.string.payment_of) + CustomerUtils.fromHtml(currency_symbol) + amount + "  " + getResources().getString(R.string.processed_successfully);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            MsgWrapper.MsgWrongFromServer();
            errorDialog();
        }
        // An empty string means no message; onPostExecute then shows the offline text when there
        // is no connection, otherwise an error with an empty message.
        return "";
    }

    /**
     * Does the payment work off the UI thread; the string returned from doInBackground is either
     * the final message from sendAddPaymentData or an eWAY error list.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        /**
         * Holds eWAY submit errors so the single return at the end of doInBackground can deliver
         * them.
         */
        String errorMessage = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Steps run in order: encrypt the card values, build customer, address and payment,
         * optionally send billing details, submit the purchase, then record it on the server.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                CardDetails cardDetails = new CardDetails();
                cardDetails.setName(cardName);
                cardDetails.setExpiryMonth(expMonth);
                cardDetails.setExpiryYear(expYear);
                // Card number and CVN are encrypted through the SDK before they are placed in the
                // card details; the name and expiry go in as typed.
                EncryptItemsResponse encryptItemsResponse = encryptCard(cardNumber, CVN);
                // Encryption errors end the task early with a formatted error list instead of
                // submitting.
                if (encryptItemsResponse.getErrors() == null) {
                    // Item 0 is the card and item 1 the CVN, matching the order encryptCard adds
                    // them.
                    cardDetails.setNumber(((NVPair) encryptItemsResponse.getItems().get(0)).getValue());
                    cardDetails.setCVN(((NVPair) encryptItemsResponse.getItems().get(1)).getValue());

                    com.fenlazo.payment.sdk.data.beans.Customer myCustomer = new com.fenlazo.payment.sdk.data.beans.Customer();
                    myCustomer.setFirstName("" + customer.getFirst_name1());
                    myCustomer.setLastName("" + customer.getLast_name1());
                    myCustomer.setEmail(customer.getEmail1());
                    myCustomer.setMobile(customer.getMobile1());
                    myCustomer.setPhone(customer.getPhone1());
                    myCustomer.setCardDetails(cardDetails);

                    Address customerAddress = new Address();
                    customerAddress.setCity(customer.getCity());
                    customerAddress.setPostalCode(customer.getPostcode());
                    customerAddress.setState(customer.getState());
                    customerAddress.setStreet1(customer.getStreet_address());
                    myCustomer.setAddress(customerAddress);

                    Payment payment = new Payment();
                    // The total goes to eWAY in cents, the balance plus any tip, so 50.5 with a 5
                    // tip becomes 5050 + 500 = 5550.
                    payment.setCurrencyCode("AUD");
                    int amountN = (int) Math.round(Double.parseDouble(paymentAmount) * 100);
                    if (mCompany_tip_value != null)
                        amountN += (int) Math.round(mCompany_tip_value.getTip_amount() * 100);

                    payment.setTotalAmount(amountN);
                    // The random invoice number set here is replaced by the booking invoice's own
                    // number a few lines below; the reference stays random.
                    payment.setInvoiceNumber(UUID.randomUUID().toString());
                    payment.setInvoiceReference(UUID.randomUUID().toString());
                    payment.setInvoiceDescription(comment);
                    payment.setInvoiceNumber(invoice.getInvoice_number());
                    Transaction transaction = new Transaction();
                    transaction.setCustomer(myCustomer);
                    transaction.setTransactionType(TransactionType.Purchase);
                    transaction.setPayment(payment);

                    try {
                        // Runs before submitPayment, so the billing details are sent whether or
                        // not the payment later succeeds; a failure here is printed and the
                        // payment still goes ahead.
                        if (is_save_card) {
                            Calendar cal = Calendar.getInstance();
                            // The two-digit year is prefixed with "20" and the month converted to
                            // Calendar's zero-based index, so "03" sets month 2 on day 3.
                            cal.set(Calendar.YEAR, Integer.parseInt("20" + expYear));
                            cal.set(Calendar.MONTH, Integer.parseInt(expMonth) - 1);
                            cal.set(Calendar.DATE, 3);
                            // The third and fourth arguments are the encrypted card number and
                            // encrypted CVN from the SDK, whatever the parameter names suggest.
                            sendCreditCardInfo(cardNumber, cardName, ((NVPair) encryptItemsResponse.getItems().get(0)).getValue(), ((NVPair) encryptItemsResponse.getItems().get(1)).getValue(), cal);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // submitPayment returns a response wrapper; its body is the parsed submit
                    // result, or null when there is none.
                    SubmitPayResponse submtPayResp = (SubmitPayResponse) RapidAPI.submitPayment(transaction).body();
                    if (submtPayResp != null) {
                        // No errors means eWAY accepted the submission; its access code is the
                        // handle passed on to the server.
                        if (submtPayResp.getErrors() == null) {
                            String submissionId = submtPayResp.getAccessCode();
                            String transactionStatus = submtPayResp.getStatus();
                            Log.i(TAG, "Succeed. Submission ID is: " + submissionId + "\n " + transactionStatus);

                            return sendAddPaymentData(submissionId);

                        } else {
                            // SDK error codes are converted to messages in the device's language
                            // and kept in errorMessage for the final return.
                            String errorStr = errorHandler(RapidAPI.userMessage(Locale.getDefault().getLanguage(), submtPayResp.getErrors()).getErrorMessages());
                            errorMessage = errorStr;
                        }
                    } else {
                        // With no response body at all, a validation dialog is shown and the task
                        // ends with the empty errorMessage.
                        CustomerUtils.hideMyKeyboard(rootView);
                        MsgWrapper.MsgShowValidationDialog(getString(R.string.payment_failed_due_to_an_unexpected_error));
                    }
                } else {
                    String errorStr;
                    errorStr = errorHandler(RapidAPI.userMessage(Locale.getDefault().getLanguage(), encryptItemsResponse.getErrors()).getErrorMessages());
                    return errorStr;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
            return errorMessage;
        }

        /**
         * Joins the messages as lines each prefixed with "- ", so ["A","B"] becomes "\n- A\n- B";
         * a null list gives an empty string.
         */
        private String errorHandler(List<String> errorMessageList) {
            StringBuilder stringBuilder = new StringBuilder();
            if (errorMessageList != null) {
                for (String errorStr : errorMessageList) {
                    stringBuilder.append("\n");
                    stringBuilder.append("- ");
                    stringBuilder.append(errorStr);
                }
            }
            return stringBuilder.toString();
        }

        /**
         * Sends the card number and CVN as named pairs in a fixed order, which doInBackground
         * relies on when it reads items 0 and 1.
         */
        private EncryptItemsResponse encryptCard(String cardNumber, String cvv) throws IOException, RapidConfigurationException {
            ArrayList<NVPair> nvList = new ArrayList<>();
            nvList.add(new NVPair("Card", cardNumber));
            nvList.add(new NVPair("CVN", cvv));
            return (EncryptItemsResponse) RapidAPI.encryptValues(nvList).body();
        }

        /**
         * A result containing "successful" is treated as success; an empty result while offline
         * gets the offline message, and anything else, even empty, is shown as an error.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
            if (result.contains("successful")) {
                showMessage(getResources().getString(R.string.Success), result, true);
            } else if (result.equalsIgnoreCase("") && !MainApplication.isConnected) {
                showMessage(getResources().getString(R.string.Error), getResources().getString(R.string.Offline_mode_payment), false);
            } else {
                showMessage(getResources().getString(R.string.Error), result, false);
            }
        }
    }

    /**
     * Shared watcher for the card form; it switches on the watched view's id, so each instance
     * must be given the field it is attached to.
     */
    private class GenericTextWatcher implements TextWatcher {

        private View view;

        private GenericTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Gives per-field feedback as the user types; submission still depends only on checkData.
         */
        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {

                case R.id.ed_card_number:
                    if (edCardNumber.getText().toString().length() <= 0) {
                        til_card_number.setError(getString(R.string.please_fill_in_card_number));
                    } else {
                        til_card_number.setErrorEnabled(false);
                    }
                    CustomerUtils.cardNumberValidation(editable.toString(), edCardNumber);
                    break;
                case R.id.ed_card_name:
                    if (edCardName.getText().toString().length() <= 0) {
                        til_card_name.setError(getString(R.string.please_enter_the_cardholder_name));
                    } else {
                        til_card_name.setErrorEnabled(false);
                    }
                    break;
                case R.id.ed_expiry_month:
                case R.id.ed_expiry_year:
                    // While typing, the expiry error clears as soon as both fields have any text;
                    // the two-digit and month checks happen only in checkData.
                    if (ed_expiry_month.getText().toString().length() > 0 && ed_expiry_year.getText().toString().length() > 0)
                        tv_error_expDate_exMonth_cvn.setText("");
                    else
                        tv_error_expDate_exMonth_cvn.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
                    break;

                case R.id.ed_cvn:
                    if (edCvn.getText().toString().length() <= 0) {
                        tv_error_cvn.setText(getString(R.string.the_security_code_entered_is_invalid));
                    } else {
                        tv_error_cvn.setText("");
                    }
                    break;
            }
        }
    }

    /**
     * Sends billing details on its own thread and does not wait for or report the outcome; the
     * expiry timestamp is the calendar time in seconds.
     */
    private void sendCreditCardInfo(final String card_number, final String card_name, final String expMonthStr, final String expYearStr, final Calendar cal) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                SharedPreferences sp = getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE);
                String accss_token = sp.getString("access_code", "");
                // The token is read again from preferences inside the thread, and the card number
                // is passed through cardNumberValidation before sending.
                RequestWrapper.getAddCustomerBillingInfo(booking.getCustomer().getId(), noNullObjects(card_name), noNullObjects(expMonthStr), noNullObjects(expYearStr), "" + cal.getTimeInMillis() / 1000, MainApplication.sLastActivity.getString(R.string.personal), "", accss_token, "1", CustomerUtils.cardNumberValidation(card_number));

            }
        });
        t.start();
    }

    /**
     * Fetches the payment terms on a new thread when online; offline it only hides the progress
     * bar and shows nothing.
     */
    private void getTermsAndConditions() {
        if (MainApplication.isConnected) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        // The progress bar is shown before the request and hidden on every normal
                        // path below, including an empty or unauthorised result.
                        showProgress();
                        final CustomerTermsAndConditionsResponse customerTermsAndConditionsResponse = RequestWrapper.getTermsAndConditions(booking.getCustomer().getId());
                        if (customerTermsAndConditionsResponse != null && customerTermsAndConditionsResponse.getAuthrezed()) {
                            // The terms dialog opens only for an authorised response with
                            // non-blank text, and is shown on the last recorded activity's UI
                            // thread.
                            if (!customerTermsAndConditionsResponse.getResult().trim().equalsIgnoreCase("")) {
                                dismissProgress();
                                if (MainApplication.sLastActivity != null)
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
                            } else dismissProgress();
                        } else dismissProgress();
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
            t.start();
        } else {
            dismissProgress();
        }
    }

    /**
     * Both progress helpers post through sLastActivity so they can be called from the terms
     * thread; they only touch the terms progress bar.
     */
    public void showProgress() {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pb_payment_terms.setVisibility(View.VISIBLE);
            }
        });
    }

    public void dismissProgress() {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pb_payment_terms.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Handles the card scanner result started from the scan link.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 555) {
            if (resultCode == RESULT_OK) { // if accepted fill in the scanned card number and holder name
                if (data != null) {
                    Card card = data.getParcelableExtra("RESULT_PAYCARDS_CARD");
                    // A missing card or missing field becomes an empty string, so an accepted scan
                    // always overwrites both the number and name fields.
                    String cardNumber = "", name = "";
                    if (card != null) {
                        if (card.getCardNumber() != null)
                            cardNumber = card.getCardNumber();
                        if (card.getCardHolderName() != null)
                            name = card.getCardHolderName();
                    }
                    edCardNumber.setText(cardNumber);
                    edCardName.setText(name);
                }
            } else if (resultCode == RESULT_CANCELED) { // if canceled create an log
                Log.i(TAG, "Scan canceled");
            } else { // if not accepted log that the scan failed
                Log.i(TAG, "Scan failed");
            }
        }
    }
}
