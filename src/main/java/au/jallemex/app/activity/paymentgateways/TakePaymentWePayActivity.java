/*
 * Takes a card payment against one booking's outstanding balance. It collects the amount, card
 * details, an optional tip and agreement to the payment terms, turns the card details into a token
 * through ContractorWePay, and then posts the token and amount to the server. onCreate binds the
 * views and must call afterInject before afterView, because afterView reads the booking that
 * afterInject loads. On submit, checkData runs, validatedAmount is stored, and performPayment
 * builds a PaymentInfo to tokenize. The token arrives in onSuccess, which calls
 * sendWePayPaymentData on a worker thread; onError and failed server results go to errorDialog.
 * isSave, set through changeSubmitButtonState, blocks back navigation while a payment is running,
 * and MainApplication.sLastActivity, set in onResume, is the activity used for dialogs and
 * UI-thread callbacks.
 */
package au.jallemex.app.activity.paymentgateways;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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
import au.jallemex.app.contractorpaymentmethodAPI.ContractorwePayAPI.ContractorWePay;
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
import com.sytemex.android.TokenizationHandler;
import com.sytemex.android.enums.PaymentMethod;
import com.sytemex.android.models.Config;
import com.sytemex.android.models.PaymentInfo;
import com.sytemex.android.models.PaymentToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.FormBody;

/**
 * The activity is its own TokenizationHandler, so the tokenize call in tokenizeInfo reports back
 * through this class's onSuccess and onError.
 */
public class TakePaymentWePayActivity extends BaseActivity implements TokenizationHandler {

    /**
     * Log tag used only by onActivityResult to record a cancelled or failed card scan.
     */
    private String TAG = "TakePaymentWePayActivity";

    Booking booking;
    int bookingID;
    TextView taBack;
    ProgressBar pb_payment_terms;
    EditText tvAmount;
    CheckBox checkbox_agree_payment;
    TextView edComment, tvCurrency, tvWhatsThis, tvSubmit, txtTitle, tv_submit, tv_add_payment, tvAmountError, tv_error_expDate_exMonth_cvn, tv_error_cvn;
    String[] isoCountryCodes;
    TextInputEditText edCardName, edCvn, edCardNumber,ed_expiry_month,ed_expiry_year;
    TextView tv_scan_card;
    TextInputLayout til_card_name,til_card_number;

    ProgressBar pb_submit;
    Toolbar myToolbar;
    TextView tv_terms;

    /**
     * Mirrors the agreement checkbox through its change listener; checkData refuses to submit
     * while this is false.
     */
    boolean termsAgreed = false;
    int color;
    Customer customer;

    /**
     * Loaded from the booking in afterInject; stays null if that lookup throws.
     */
    Invoice invoice = null;
    /**
     * Outstanding amount (quote minus paid) that the typed amount may not exceed; set in afterView
     * and read by checkAmount and watcher1.
     */
    double balanceDue = 0;
    /**
     * Tip chosen in AddTipsDialog, or null for no tip; the tip fields are added to the payment
     * request only when it is non-null.
     */
    CompanyTipValues mCompany_tip_value;
    ViewGroup ll_add_tip;
    TextView tv_add_tip, tv_tip_message;
    /**
     * Last amount read by getPaymentAmount; feeds the tip dialog and the "including tip" total,
     * and is overwritten with validatedAmount when the request is built.
     */
    double paymentAmount;
    /**
     * Amount captured at the moment submit passes validation; this value, not the live field, is
     * what sendWePayPaymentData sends.
     */
    double validatedAmount;
    /**
     * Tax rate returned with the tip; reset to 0 when the tip is removed and sent only alongside a
     * tip.
     */
    double mTip_tax_rate_value = 0;

    /**
     * Builds a fresh ContractorWePay on every call, then starts tokenization. The result comes
     * back asynchronously to the handler passed in, which performPayment sets to this activity.
     */
    public void tokenizeInfo(Context context, PaymentInfo paymentInfo, TokenizationHandler tokenizationHandler) {
        initializeMembersFromContext(context);
        wepay.tokenize(paymentInfo, tokenizationHandler);
    }

    private void initializeMembersFromContext(Context context) {
        // Requires a logged-in user; the user's public API key is the account id given to the
        // tokenization config.
        String accountId = MainApplication.getLoginUser().getPublicAPIKey();

        // The environment is fixed to the literal "production"; no other value is chosen anywhere
        // in this class.
        Config config = new Config(context,
                accountId, "production");

        wepay = new ContractorWePay(config);

    }

    /**
     * Null until the first tokenizeInfo call, then replaced on each call, so no client instance is
     * reused between attempts.
     */
    private ContractorWePay wepay = null;

    /**
     * Binds every view first, because afterView attaches listeners to these fields and would fail
     * on unbound ones. The terms label is built next, then the booking is loaded, then the screen
     * is filled in.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_payment);
        myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        txtTitle = findViewById(R.id.txtTitle);
        tvSubmit = findViewById(R.id.actionbar_add_refund_tvRefund);
        taBack = findViewById(R.id.ta_back);
        tvAmount = findViewById(R.id.tv_amount);
        tvAmountError = findViewById(R.id.activity_take_payment_tvAmountError);
        edCardName = findViewById(R.id.ed_card_name);
        edCardNumber = findViewById(R.id.ed_card_number);

        til_card_name =  findViewById(R.id.til_card_name);
        til_card_number = findViewById(R.id.til_card_number);
        tv_error_expDate_exMonth_cvn  = findViewById(R.id.tv_error_expDate_exMonth_cvn);
        tv_error_cvn =  findViewById(R.id.tv_error_cvn);

        ed_expiry_month = findViewById(R.id.ed_expiry_month);
        ed_expiry_year = findViewById(R.id.ed_expiry_year);
        edCvn = findViewById(R.id.ed_cvn);
        tvWhatsThis = findViewById(R.id.tv_whats_this);
        edComment = findViewById(R.id.ed_comment);
        tv_submit = findViewById(R.id.tv_submit_activity_take_payment);
        tv_add_payment = findViewById(R.id.tv_add_payment_activity_take_payment);
        pb_submit = findViewById(R.id.pb_submit);
        tvCurrency = findViewById(R.id.tv_currency_activity_take_payment);

        tv_scan_card = findViewById(R.id.tv_scan_card);
        pb_payment_terms = findViewById(R.id.pb_payment_terms);
        tv_terms = findViewById(R.id.tv_terms);
        checkbox_agree_payment = findViewById(R.id.checkbox_agree_payment);

        tv_add_tip = findViewById(R.id.tv_add_tip);
        tv_tip_message = findViewById(R.id.tv_tip_message);
        ll_add_tip = findViewById(R.id.ll_add_tip);

        // Plain part of the label: the agreement text, the company name and a trailing space, so
        // that the coloured terms text appended after it does not run into the company name.
        String agree_payment_message_label = getString(R.string.i_agree_payment) + " " + MainApplication.getLoginUser().getCompany_name() + " ";
        String terms_and_conditions = getString(R.string.terms_and_conditions);
        //Creating a SpannableString object and  passing our string in it.
        SpannableStringBuilder span = new SpannableStringBuilder();
        // Only this second part is coloured; tapping the whole tv_terms view opens the terms
        // through getPaymentTerms.
        SpannableString withColor = new SpannableString(terms_and_conditions);
        //Creating object of ForegroundColorSpan with the highlight colour.
        ForegroundColorSpan colour = new ForegroundColorSpan(0xFF15AEEF);
        //Colouring the whole terms text, from index 0 to its length.
        withColor.setSpan(colour, 0, terms_and_conditions.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //Finally setting the colored part of your string to the TextView
        span.append(agree_payment_message_label);
        span.append(withColor);
        // BufferType.SPANNABLE keeps the colour span on the text instead of flattening it to plain
        // characters.
        tv_terms.setText(span, TextView.BufferType.SPANNABLE);
        // afterInject must run before afterView, because afterView computes the balance from the
        // booking that afterInject loads.
        afterInject();
        afterView();
    }


    @Override
    public void onSuccess(PaymentInfo paymentInfo, PaymentToken paymentToken) {
        sendWePayPaymentData(paymentToken.getTokenId(), edComment.getText().toString());
    }

    @Override
    public void onError(PaymentInfo paymentInfo, com.sytemex.android.models.Error error) {
        errorDialog();
        MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
        changeSubmitButtonState(true);
        isSave = false;
    }


    /**
     * Precondition: the intent carries an int "bookingID" (default -1) that Booking.getByID
     * resolves. Any exception is only printed, so booking, invoice or customer can stay null, and
     * afterView and performPayment then use booking and customer without null checks.
     */
    public void afterInject() {
        if (getIntent() != null) {
            try {
                bookingID = getIntent().getIntExtra("bookingID", -1);
                booking = Booking.getByID(bookingID);
                invoice = Invoice.getInvoiceByBookingID(booking.getId());
                customer = booking.getCustomer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void afterView() {

        setSupportActionBar(myToolbar);
        txtTitle = findViewById(R.id.txtTitle);
        tvSubmit = findViewById(R.id.actionbar_add_refund_tvRefund);
        taBack = findViewById(R.id.ta_back);

        // Each watcher keeps its own view, so the shared afterTextChanged can branch on the view
        // id.
        edCardNumber.addTextChangedListener(new GenericTextWatcher(edCardNumber));
        edCardName.addTextChangedListener(new GenericTextWatcher(edCardName));
        ed_expiry_year.addTextChangedListener(new GenericTextWatcher(ed_expiry_year));
        ed_expiry_month.addTextChangedListener(new GenericTextWatcher(ed_expiry_month));
        edCvn.addTextChangedListener(new GenericTextWatcher(edCvn));

        // Cached once so that getCountryCode can map the customer's country name to an ISO code at
        // payment time.
        isoCountryCodes = Locale.getISOCountries();
        ScrollView scrollView = this.findViewById(R.id.scrollView);
        // Hides the keyboard on each touch down or up inside the form. Returning false leaves the
        // event unconsumed, so scrolling still works.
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

        // Example: a quote of 250 with 100 already paid gives 150 as the default amount and the
        // maximum allowed.
        balanceDue = booking.getQoute() - booking.getPaid_amount();

        // The balance is formatted with Utils.precision5 and parsed back, so balanceDue equals the
        // number shown in the field. Comparing the unedited field with balanceDue therefore uses
        // the same rounding. If parsing fails, the raw difference is kept.
        String balance = Utils.precision5.format(balanceDue);
        try {
            balanceDue = Double.parseDouble(balance);
        } catch (Exception e) {
            e.printStackTrace();
        }
        tvAmount.setText(balance);
        // Puts the cursor after the prefilled amount so the user can edit it from the end.
        tvAmount.setSelection(tvAmount.getText().length());

        try {
            // The tip row appears only when the logged-in user allows customer tips. An optional
            // tip message is shown only if it is non-empty.
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isAllow_customers_tip()) {
                ll_add_tip.setVisibility(View.VISIBLE);
                if (MainApplication.getLoginUser().getTip_message() != null && !MainApplication.getLoginUser().getTip_message().equalsIgnoreCase("")) {
                    tv_tip_message.setText(MainApplication.getLoginUser().getTip_message());
                }
                tv_add_tip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The amount typed at the moment the dialog opens is passed to it and
                            // used for the total. Example: amount 100 and tip 10 show "+10.00 tip"
                            // and "110.00 payment including tip", assuming Utils.precision gives
                            // two decimals. Editing the amount afterwards does not refresh this
                            // label.
                            paymentAmount = getPaymentAmount();
                            AddTipsDialog.getInstance(TakePaymentWePayActivity.this, "contractor", paymentAmount, new AddTipsDialog.onSaveTip() {
                                @Override
                                public void onSuccess(CompanyTipValues mTip, double mTipTaxRate) {
                                    try {
                                        // A null tip means the user removed it, so the earlier
                                        // tip is cleared.
                                        if (mTip != null) {
                                            mCompany_tip_value = mTip;
                                            mTip_tax_rate_value = mTipTaxRate;
                                            tv_tip_message.setVisibility(View.GONE);
                                            String currency_symbol = Utils.fromHtml(MainApplication.getLoginUser().getCurrency_symbol()).toString();
                                            // HTML markup: the first line shows the tip and an
                                            // edit hint; the second, in bold after <br>, shows the
                                            // payment plus the tip, rendered through
                                            // Utils.fromHtml.
                                            String tip_amount = "+ " + currency_symbol + Utils.precision.format(mCompany_tip_value.getTip_amount()) + " " + getString(R.string.tip) + " " + getString(R.string.tap_to_edit) + "<br><b>" + currency_symbol + Utils.precision.format((paymentAmount + mCompany_tip_value.getTip_amount())) + " " + getString(R.string.payment_including_tip) + "</b>";
                                            tv_add_tip.setText(Utils.fromHtml(tip_amount));
                                        } else {
                                            mCompany_tip_value = null;
                                            mTip_tax_rate_value = 0;
                                            if (MainApplication.getLoginUser().getTip_message() != null && !MainApplication.getLoginUser().getTip_message().equalsIgnoreCase("")) {
                                                tv_tip_message.setVisibility(View.VISIBLE);
                                                tv_tip_message.setText(MainApplication.getLoginUser().getTip_message());
                                            }
                                            // Restores the default prompt, so tapping again starts
                                            // a new tip choice from no tip.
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
                    }
                });
            } else {
                ll_add_tip.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Goes through onBackPressed, so the same in-progress check applies as for the system back
        // button.
        taBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Cardholder name accepts an inserted piece of text only if all of it is letters or
        // spaces; otherwise the whole insertion is dropped. Example: typing "A" is kept, and
        // pasting "Jo3n" inserts nothing. Deletions pass through.
        edCardName.setFilters(new InputFilter[]{new InputFilter() {
            public CharSequence filter(CharSequence src, int start,
                                       int end, Spanned dst, int dstart, int dend) {
                if (src.equals("")) { // for backspace
                    return src;
                }
                if (src.toString().matches("[a-zA-Z ]+")) {
                    return src;
                }
                return "";
            }
        }
        });

        // The amount field gets DecimalDigitsInputFilter with argument 2, plus watcher1 to check
        // the typed amount against balanceDue on every edit.
        tvAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});
        tvAmount.addTextChangedListener(watcher1);

        tv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Submit is disabled before validation so a double tap cannot start two payments.
                // It is turned back on if validation fails or there is no connection.
                changeSubmitButtonState(false);
                // checkData shows every field error at once and returns false if any check fails;
                // submit is then re-enabled below.
                if (checkData()) {

                    MsgWrapper.showRingProgress(pb_submit, tv_submit);
                    if (MainApplication.isConnected) {
                        MsgWrapper.showRingProgress(pb_submit, tv_submit);
                        // isSave is already true from changeSubmitButtonState(false); setting it
                        // here keeps back navigation blocked while the payment runs.
                        isSave = true;
                        // The amount is frozen here, before tokenization, so what is sent matches
                        // what passed validation.
                        validatedAmount = getPaymentAmount();
                        performPayment();
                    } else {
                        MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                        changeSubmitButtonState(true);
                        MsgWrapper.MsgNoInternetConnection();
                    }
                } else {
                    changeSubmitButtonState(true);
                }

            }
        });

        // Switches to AddPaymentActivity for the same booking and its invoice, then closes this
        // screen. FLAG_ACTIVITY_FORWARD_RESULT passes any pending result request on to the new
        // activity. booking.getInvoices() must not be null here.
        tv_add_payment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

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
            public void onClick(View v) {
                getPaymentTerms();
            }
        });

        // If the primary colour or the currency text throws, the colour falls back to the same
        // blue used for the terms link; the currency text may then stay unset.
        try {
            color = ContextCompat.getColor(this, R.color.colorPrimary);
            tvCurrency.setText(Utils.setCurrency());
        } catch (Exception e) {
            color = Color.parseColor("#15aeef");
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // When the amount paid, rounded to two decimals, reaches or passes the rounded quote, the
        // add-payment button is drawn dimmed. setColorEnableDisable only changes its look, not its
        // enabled state.
        if (Utils.roundTwoDecimals(booking.getPaid_amount()) >= Utils.roundTwoDecimals(booking.getQoute())) {
            setColorEnableDisable(false, color);
        } else
            tv_add_payment.setEnabled(true);

        tvWhatsThis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSecurityCodeDialog();
            }
        });
        // Request code 555 links this scan to the branch in onActivityResult that fills in the
        // card number and holder name.
        tv_scan_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent scanIntent = new ScanCardIntent.Builder(TakePaymentWePayActivity.this).build();
                startActivityForResult(scanIntent, 555);
            }
        });
    }

    /**
     * Runs on the UI thread so it can be called from any thread. The text is first set to white,
     * then replaced: enabled draws in full colour with background alpha 100 and a coloured border,
     * and disabled uses alpha 50 for both text and background (alpha runs 0–255).
     */
    private void setColorEnableDisable(boolean enable, final int color) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_add_payment.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.white));

                if (enable) {
                    tv_add_payment.setTextColor(color);
                    tv_add_payment.getBackground().setAlpha(100);
                    Utils.setBorderColor(tv_add_payment, color);
                } else {
                    tv_add_payment.getBackground().setAlpha(50);
                    tv_add_payment.setTextColor(ColorUtils.setAlphaComponent(color,50));
                }
            }
        });
    }


    /**
     * Runs every check without returning early, so all failing fields are marked at once, and
     * returns true only if all pass. The rules are: an amount that is present and at most
     * balanceDue, a card number, a cardholder name unless its layout is GONE, a CVN of at least 3
     * characters, a 2-digit month no greater than 12, a 2-character year, and agreement to the
     * terms.
     */
    private boolean checkData() {

        // Both shared error labels are cleared first, so only errors from this run are shown.
        tv_error_expDate_exMonth_cvn.setText("");
        tv_error_cvn.setText("");

        boolean isValid = true;
        if (tvAmount.getText().length() > 0) {
            if (!checkAmount()) {
                isValid = false;
            }
        } else {
            isValid = false;
        }

        if (edCardNumber.getText().toString().length() <= 0) {
            isValid = false;
            til_card_number.setError(getString(R.string.please_fill_in_card_number));
        }else {
            til_card_number.setErrorEnabled(false);
        }

        if (til_card_name.getVisibility() != View.GONE && edCardName.getText().toString().length() <= 0) {
            isValid = false;
            til_card_name.setError(getString(R.string.please_enter_the_cardholder_name));
        }  else {
            til_card_name.setErrorEnabled(false);
        }

        if (edCvn.getText().toString().length() < 3) {
            tv_error_cvn.setText(getString(R.string.the_security_code_entered_is_invalid));
            isValid = false;
        }
        String exp_month = ed_expiry_month.getText().toString();
        // Example: "7" fails on length, "07" passes, and "13" fails on value. The expiry month and
        // the year share the same error label and message.
        if (exp_month.length() == 2 && Integer.parseInt(exp_month) <= 12) {
        } else {
            tv_error_expDate_exMonth_cvn.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
            isValid = false;
        }

        if (!(ed_expiry_year.getText().toString().length() == 2)) {
            tv_error_expDate_exMonth_cvn.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
            isValid = false;
        }

        // Both error labels are shown or hidden together; a label whose check passed is still
        // shown, but it is empty because it was cleared at the start.
        if(!isValid){
            tv_error_expDate_exMonth_cvn.setVisibility(View.VISIBLE);
            tv_error_cvn.setVisibility(View.VISIBLE);
        }else {
            tv_error_expDate_exMonth_cvn.setVisibility(View.GONE);
            tv_error_cvn.setVisibility(View.GONE);
        }

        // Checked last, and shown as a snackbar instead of a field error, because the checkbox has
        // no error slot.
        if (!termsAgreed) {
            Snackbar.make(tv_submit, getString(R.string.i_agree_payment_validation), Snackbar.LENGTH_LONG).show();
            isValid = false;
        }

        return isValid;
    }

    /**
     * Gives live feedback while typing, based on which field changed. It checks only whether
     * fields are empty; length and range rules are applied at submit by checkData.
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
            // The switch works on view ids because one watcher class serves all five card fields.
            switch (view.getId()) {
                case R.id.ed_card_name:
                    if (til_card_name.getVisibility() != View.GONE && edCardName.getText().toString().length() <= 0) {
                        til_card_name.setError(getString(R.string.please_enter_the_cardholder_name));
                    }else {
                        til_card_name.setErrorEnabled(false);
                    }
                    break;
                case R.id.ed_card_number:
                    if (edCardNumber.getText().toString().length() <= 0) {
                        til_card_number.setError(getString(R.string.please_fill_in_card_number));
                    }else {
                        til_card_number.setErrorEnabled(false);
                    }
                    Utils.cardNumberValidation(editable.toString(),edCardNumber);
                    break;
                case R.id.ed_expiry_month:
                // Month and year share one error label, so the label is cleared only once both
                // fields have some text.
                case R.id.ed_expiry_year:
                    if (ed_expiry_month.getText().toString().length() <= 0 || ed_expiry_year.getText().toString().length() <= 0) {

                        tv_error_expDate_exMonth_cvn.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));

                    } else {
                        tv_error_expDate_exMonth_cvn.setText("");

                    }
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
     * Amount must not exceed balanceDue. If the text is not a valid double, the number in it is
     * read with Utils.tokenizeNumber, as the payment reads it.
     */
    private boolean checkAmount() {
        if (isDouble(tvAmount.getText().toString()) == true) {
            return Double.parseDouble(tvAmount.getText().toString()) <= balanceDue;
        } else {
            return Utils.tokenizeNumber(tvAmount.getText().toString()) <= balanceDue;
        }
    }

    /**
     * True while a payment is being submitted. onBackPressed refuses to close while it is set, and
     * the server-result paths and changeSubmitButtonState(true) reset it.
     */
    boolean isSave = false;
    /**
     * Checks the typed amount against balanceDue on each edit and toggles the over-balance error.
     * Text that parses as a double is compared directly; other text is compared through
     * Utils.tokenizeNumber, the same way checkAmount reads it.
     */
    private final TextWatcher watcher1 = new TextWatcher() {
        public void afterTextChanged(Editable editable) {

            // Text starting with "." is replaced by "0." and the cursor is moved to the end.
            // setText calls this watcher again, but "0." does not start with ".", so that second
            // pass takes the else branch.
            if (tvAmount.getText().toString().startsWith(".")) {
                tvAmount.setText("0.");
                tvAmount.setSelection(tvAmount.getText().length());
                // "0." parses as 0.0, so the error shows here only if balanceDue is negative.
                double x = Double.parseDouble(tvAmount.getText().toString());
                if (x > balanceDue) {
                    tvAmountError.setVisibility(View.VISIBLE);
                } else {
                    tvAmountError.setVisibility(View.GONE);
                }
            } else {
                if (editable.length() > 0 && isDouble(tvAmount.getText().toString())) {
                    double x = Double.parseDouble(tvAmount.getText().toString());
                    if (x > balanceDue) {
                        tvAmountError.setVisibility(View.VISIBLE);
                        checkAmount();
                    } else {
                        tvAmountError.setVisibility(View.GONE);
                    }
                } else if (editable.length() > 0) {
                    float x = (float) Utils.tokenizeNumber(tvAmount.getText().toString());
                    if (x > balanceDue) {
                        tvAmountError.setVisibility(View.VISIBLE);
                        checkAmount();
                    } else {
                        tvAmountError.setVisibility(View.GONE);
                    }
                }
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * Runs on the UI thread: immediately if called there, otherwise posted. Disabling greys submit
     * to alpha 50 of the primary colour, disables add-payment and sets isSave; enabling reverses
     * all three.
     */
    private void changeSubmitButtonState(final Boolean validState) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!validState) {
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

    @Override
    public void onBackPressed() {
        Utils.hideMyKeyboard(taBack);
        if (isSave) {
            Snackbar.make(taBack, R.string.please_wait, Snackbar.LENGTH_SHORT).show();
        } else {
            finish();
        }
    }

    /**
     * Uses Double.parseDouble only to test the string. It accepts forms such as "1e3", "NaN" and "
     * 5 ", since parseDouble trims spaces. The log call exists only to make the parse happen.
     */
    public boolean isDouble(String x) {
        try {
            Log.i("x", "" + Double.parseDouble(x));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Explains the security code. The positive button also clears the CVN field, while the
     * negative button just closes the dialog.
     */
    private void showSecurityCodeDialog() {
        try {
            AlertDialog alertDialog = new AlertDialog.Builder(TakePaymentWePayActivity.this)
                    .setTitle(getResources().getString(R.string.security_code))
                    .setMessage(getResources().getString(R.string.card_verification_number))
                    .setPositiveButton(getResources().getString(R.string.resetc), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            edCvn.setText("");
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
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
     * Finds the ISO code whose display name in the default locale matches the given name, ignoring
     * case. Returns "" when nothing matches, so a country name in another language, or none, gives "".
     */
    public String getCountryCode(String country) {
        String code = "";
        for (String countryCode : isoCountryCodes) {

            Locale locale = new Locale("", countryCode);
            String name = locale.getDisplayCountry();
            if (name.equalsIgnoreCase(country)) {
                return countryCode;
            }
        }
        return code;
    }

    /**
     * Billing details come from the stored customer: address line, postcode, country name and the
     * ISO code found by getCountryCode. The same Address object is passed twice to PaymentInfo.
     */
    private void performPayment() {


        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, customer.getAddress());
        address.setPostalCode(customer.getPostcode());
        address.setCountryName(customer.getCountry());
        address.setCountryCode(getCountryCode(customer.getCountry()));


        // The name is trimmed and split on whitespace. The first word is the first name and the remaining
        // words form the last name.
        String[] str = edCardName.getText().toString().trim().split("\\s+");
        String firstName = "";

        if (str.length > 0)
            firstName = str[0];
        String lastName = "";

        if (str.length > 1)
            lastName = TextUtils.join(" ", Arrays.copyOfRange(str, 1, str.length));

        // Card number, CVN, month and year are passed as typed; checkData has already checked
        // their lengths.
        PaymentInfo paymentInfo = new PaymentInfo(firstName, lastName, customer.getEmail1(),
                edComment.getText().toString(), address, address, PaymentMethod.MANUAL, edCardNumber.getText().toString(), edCvn.getText().toString(),
                ed_expiry_month.getText().toString(), ed_expiry_year.getText().toString(), false);


        // The result arrives asynchronously in onSuccess or onError of this activity.
        tokenizeInfo(TakePaymentWePayActivity.this, paymentInfo, TakePaymentWePayActivity.this);
    }

    /**
     * Reads the field through Utils.tokenizeNumber rather than Double.parseDouble, and stores the
     * value in paymentAmount as a side effect.
     */
    private double getPaymentAmount() {
        double amt = Utils.tokenizeNumber(tvAmount.getText().toString());
        paymentAmount = amt;
        return amt;
    }

    /**
     * Runs the server call off the UI thread. The amount sent is the one validated at submit, so
     * later edits to the field are not sent.
     */
    public void sendWePayPaymentData(final String token, final String comment) {

        new Thread(new Runnable() {

            @Override
            public void run() {


                try {
                    // Copies the amount frozen at submit and also writes it back to paymentAmount.
                    double tempAmount = validatedAmount;

                    paymentAmount = tempAmount;
                    FormBody.Builder formBuilder = new FormBody.Builder();

                    // Received date is the device's current time, formatted with
                    // Utils.sdfDateTime24hours.
                    formBuilder.add("received_date", Utils.sdfDateTime24hours.format(Calendar.getInstance().getTime()));
                    double amt = tempAmount;
                    formBuilder.add("bank_charges", "0");
                    // Written by string concatenation of a double, so 150 is sent as "150.0" and
                    // 66.7 as "66.7".
                    formBuilder.add("amount", "" + amt);
                    formBuilder.add("description", "" + Utils.fixRequestObjects("" + comment));
                    formBuilder.add("reference", "" + "");
                    formBuilder.add("amount_withheld", "0");
                    formBuilder.add("withholding_tax", "0");
                    formBuilder.add("is_acknowledgment", "0");
                    formBuilder.add("use_default_payment_type", "1");
                    formBuilder.add("booking_id", "" + bookingID);
                    formBuilder.add("gatewayToken", "" + token);


                    // Tip fields are sent only when a tip is chosen. Example: a tip of 5.0 with
                    // type T sends "5.0 T". An empty or null type sends "0", but the tip amount
                    // and tax rate are still sent.
                    if (mCompany_tip_value != null) {
                        if (mCompany_tip_value.getTip_type() != null && !mCompany_tip_value.getTip_type().equalsIgnoreCase(""))
                            formBuilder.add("company_tips_setting", mCompany_tip_value.getTip_amount() + " " + mCompany_tip_value.getTip_type());
                        else
                            formBuilder.add("company_tips_setting", "0");

                        formBuilder.add("tip_tax_rate", "" + mTip_tax_rate_value);
                        formBuilder.add("tip_amount", "" + mCompany_tip_value.getTip_amount());
                    }

                    // A null response is treated the same as a server error.
                    AddPaymentResponse response = RequestWrapper.postGateWayAddPayment(formBuilder);
                    if (response != null) {
                        AddPaymentResponse.ResultObject resultObject = response.getResultObject();
                        // On success, any bookings returned are saved locally, then
                        // PaymentCompleteActivity opens for this booking and this screen closes.
                        // error and fully_Paid both only reset state and show errorDialog. A null
                        // result object raises an exception that the catch below handles.
                        switch (resultObject.getType()) {
                            case success:
                                isSave = false;
                                if (resultObject.getResultAllBookingObject() != null){
                                    ArrayList<Booking> bookings = resultObject.getResultAllBookingObject().getBookings();
                                    if (bookings != null && bookings.size() > 0) {
                                        Booking.saveBookings(bookings);

                                    }
                                }

                                MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                                Intent intent = new Intent(MainApplication.sLastActivity, PaymentCompleteActivity.class);
                                intent.putExtra("booking_id", booking.getId());
                                startActivity(intent);
                                finish();
                                break;
                            case error:
                                isSave = false;
                                MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                                errorDialog();
                                break;
                            case fully_Paid:
                                isSave = false;
                                MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                                errorDialog();
                                break;
                        }
                    } else {
                        isSave = false;
                        MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                        errorDialog();
                    }
                } catch (Exception e) {
                    isSave = false;
                    FirebaseCrashlytics.getInstance().recordException(e);
                    MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                    e.printStackTrace();
                    errorDialog();
                }
            }
        }).start();
    }


    /**
     * Can be called from any thread; it works through MainApplication.sLastActivity. It always
     * re-enables submit. The dialog is shown only if that activity is a TakePaymentWePayActivity.
     * Both buttons only dismiss it, so a new attempt starts from the submit button.
     */
    public void errorDialog() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        changeSubmitButtonState(true);
                        if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof TakePaymentWePayActivity) {
                            AlertDialog alertDialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                                    .setTitle(getResources().getString(R.string.something_went_wrong))
                                    .setMessage(getResources().getString(R.string.something_went_wrong_disc))
                                    .setPositiveButton(getResources().getString(R.string.retryc), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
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
    }

    /**
     * Registers this screen as the last activity; errorDialog, getPaymentTerms and the intents in
     * this class depend on that reference.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MainApplication.sLastActivity = this;
    }

    /**
     * Fetches the terms on a worker thread using the user's access token, then handles the result
     * on the UI thread. "text" opens PaymentTermsDialog; "file" opens the returned address with
     * ACTION_VIEW. Any other type only hides the spinner. In the UI callback, each outcome hides
     * the spinner, and exceptions there also show a server-error message.
     */
    private void getPaymentTerms() {
        if (MainApplication.isConnected) {
            pb_payment_terms.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final PaymentTerms paymentTerms = RequestWrapper.getPaymentTerms(MainApplication.getLoginUser().getAccess_token());
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (paymentTerms != null) {
                                    pb_payment_terms.setVisibility(View.GONE);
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

    /**
     * Handles only request code 555 from the card scanner. On success it copies the card number
     * and holder name into the fields, writing "" when no card or no name comes back. This
     * triggers their text watchers, which update the field errors.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 555) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Card card = data.getParcelableExtra("RESULT_PAYCARDS_CARD");
                    String card_number = "";
                    String card_holder_Name = "";

                    if (card != null) {
                        card_number = card.getCardNumber();
                        if (card.getCardHolderName() != null)
                            card_holder_Name = card.getCardHolderName();
                    }
                    edCardNumber.setText(card_number);
                    edCardName.setText(card_holder_Name);
                }
            } else if (resultCode == RESULT_CANCELED) {
                Log.i(TAG, "Scan canceled");
            } else {
                Log.i(TAG, "Scan failed");
            }
        }
    }
}
