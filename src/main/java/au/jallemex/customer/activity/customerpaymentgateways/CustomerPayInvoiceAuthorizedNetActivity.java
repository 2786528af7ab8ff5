/*
 * Takes a card payment for the unpaid balance of a booking, optionally with a tip, and can also
 * store the card for later use. onCreate reads the keys, promo code and booking from the intent
 * and settings, wires the views and builds the Accept SDK client. The submit button runs checkData
 * and then either performSaveCard, which encrypts the card, posts it for storage and then falls
 * into performPayment, or performPayment directly. The encrypted descriptor and value come back
 * through onEncryptionFinished, which starts sendAddPaymentData on a worker thread; its outcome
 * ends in showMessage or errorDialog. The isSave flag is set when a submit starts and cleared on
 * every completion path, and onBackPressed will not leave while it is set.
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
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.AddPaymentResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.CompanyTipValues;
import au.jallemex.app.dialog.AddTipsDialog;
import au.jallemex.app.dialog.General_dialog;
import au.jallemex.app.interfaces.DialogAction;
import au.jallemex.customer.activity.CustomerBaseActivity;
import au.jallemex.customer.customerpaymentmethodAPI.customerAuthorizedNetAPI.AcceptSDKApiClient;
import au.jallemex.customer.customerpaymentmethodAPI.customerAuthorizedNetAPI.CardData;
import au.jallemex.customer.customerpaymentmethodAPI.customerAuthorizedNetAPI.ClientKeyBasedMerchantAuthentication;
import au.jallemex.customer.customerpaymentmethodAPI.customerAuthorizedNetAPI.CustomerErrorTransactionResponse;
import au.jallemex.customer.customerpaymentmethodAPI.customerAuthorizedNetAPI.EncryptTransactionCallback;
import au.jallemex.customer.customerpaymentmethodAPI.customerAuthorizedNetAPI.EncryptTransactionObject;
import au.jallemex.customer.customerpaymentmethodAPI.customerAuthorizedNetAPI.TransactionObject;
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

import dk.waxing.app.R;

import java.util.ArrayList;
import java.util.Calendar;

import net.authorize.acceptsdk.datamodel.transaction.TransactionType;
import net.authorize.acceptsdk.datamodel.transaction.response.EncryptTransactionResponse;

import okhttp3.FormBody;

public class CustomerPayInvoiceAuthorizedNetActivity extends CustomerBaseActivity implements DialogAction, EncryptTransactionCallback {
    /**
     * Used only to tag the log lines written when a card scan is cancelled or fails.
     */
    private String TAG = CustomerPayInvoiceAuthorizedNetActivity.class.getSimpleName();
    TextView tvCurrency;
    private EditText tvAmount;
    /**
     * Filled by getPaymentAmount on the worker thread in sendAddPaymentData, then reused there for
     * the success message total.
     */
    double paymentAmount;
    private TextInputEditText edCardName, edCvn, edCardNumber, ed_expiry_month, ed_expiry_year;
    private TextInputLayout til_card_name, til_card_number;
    private CheckBox s_save_card;
    private TextView taBack, tv_submit, tv_error_expDate_exMonth_cvn, tv_scan_card, tv_terms, tv_error_cvn;
    /**
     * Quote minus amount already paid, set in onCreate; it is the upper bound in checkAmount and
     * the base for the tip total shown on the tip button.
     */
    private double balanceDue = 0;
    private String currency_symbol;
    private ProgressBar pb_submit, pb_payment_terms;
    /**
     * The two keys come from the intent and the access token from settings; every backend request
     * in this class sends accessToken.
     */
    String accessToken, loginAPIKey, publicAPIKey, promo_code;
    Booking booking;
    CheckBox checkbox_agree_payment;
    /**
     * Mirrors the agreement checkbox; checkData refuses to submit while it is false.
     */
    boolean termsAgreed = false;
    /**
     * True from the moment submit starts a request until a success, error or encryption failure
     * clears it; while true, onBackPressed only shows a wait message.
     */
    private boolean isSave = false;
    double promo_discount;
    /**
     * Its text becomes the description field of the payment request.
     */
    private TextView edComment;

    //Tip
    boolean allow_customers_tip;
    /**
     * Loaded only when tips are allowed; shown under the tip button while no tip is chosen.
     */
    String tip_message;
    /**
     * Set together with mCompany_tip_value by the AddTipsDialog callback; sent as tip_tax_rate
     * only when a tip value exists.
     */
    double mTip_tax_rate_value = 0.0;
    /**
     * When null, no tip fields are added to the payment request and the success total is the bare
     * amount.
     */
    CompanyTipValues mCompany_tip_value;

    /**
     * Both are built once in initializeMembersFromContext; if building fails they stay null, and
     * the perform methods catch NullPointerException around their use.
     */
    private ClientKeyBasedMerchantAuthentication merchantAuthentication;
    private AcceptSDKApiClient apiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_payment);

        // Extras are read inside a try so a bad extra leaves the fields at their defaults; booking
        // must still be present, because the balance calculation below dereferences it.
        if (getIntent() != null) {
            try {
                loginAPIKey = getIntent().getStringExtra("loginAPIKey");
                publicAPIKey = getIntent().getStringExtra("publicAPIKey");
                promo_code= getIntent().getStringExtra("promo_code");
                promo_discount = getIntent().getDoubleExtra("promo_discount", 0);
                booking = getIntent().getParcelableExtra("booking");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Mode 0 is the private mode; a missing access code falls back to an empty string.
        SharedPreferences pref = getSharedPreferences("CUSTOMER_SETTING", 0);
        accessToken = pref.getString("access_code", "");
        currency_symbol = pref.getString("currency_symbol", "");
        allow_customers_tip = pref.getBoolean("allow_customers_tip", false);
        if (allow_customers_tip) {
            tip_message = pref.getString("tip_message", "");
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        tvAmount = (EditText) findViewById(R.id.tv_amount);
        TextView tv_helper_activity_take_payment = (TextView) findViewById(R.id.tv_helper_activity_take_payment);
        edCardName = (TextInputEditText) findViewById(R.id.ed_card_name);
        edCardNumber = (TextInputEditText) findViewById(R.id.ed_card_number);
        til_card_name = (TextInputLayout) findViewById(R.id.til_card_name);
        til_card_number = (TextInputLayout) findViewById(R.id.til_card_number);

        tv_error_expDate_exMonth_cvn = (TextView) findViewById(R.id.tv_error_expDate_exMonth_cvn);
        tv_error_cvn = (TextView) findViewById(R.id.tv_error_cvn);
        ed_expiry_month = (TextInputEditText) findViewById(R.id.ed_expiry_month);
        ed_expiry_year = (TextInputEditText) findViewById(R.id.ed_expiry_year);
        edCvn = (TextInputEditText) findViewById(R.id.ed_cvn);
        TextView tv_whats_this = (TextView) findViewById(R.id.tv_whats_this);
        edComment = (TextView) findViewById(R.id.ed_comment);
        TextView tv_add_payment_activity_take_payment = (TextView) findViewById(R.id.tv_add_payment_activity_take_payment);
        pb_submit = (ProgressBar) findViewById(R.id.pb_submit);
        tv_submit = (TextView) findViewById(R.id.tv_submit_activity_take_payment);
        s_save_card = (CheckBox) findViewById(R.id.s_save_card);

        tvCurrency = (TextView) findViewById(R.id.tv_currency_activity_take_payment);
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        TextView actionbar_add_refund_tvRefund = (TextView) findViewById(R.id.actionbar_add_refund_tvRefund);
        taBack = (TextView) findViewById(R.id.ta_back);
        tv_scan_card = (TextView) findViewById(R.id.tv_scan_card);

        pb_payment_terms = (ProgressBar) findViewById(R.id.pb_payment_terms);
        tv_terms = (TextView) findViewById(R.id.tv_terms);
        checkbox_agree_payment = (CheckBox) findViewById(R.id.checkbox_agree_payment);

        //Tip
        TextView tv_add_tip = (TextView) findViewById(R.id.tv_add_tip);
        TextView tv_tip_message = (TextView) findViewById(R.id.tv_tip_message);
        ViewGroup ll_add_tip = (ViewGroup) findViewById(R.id.ll_add_tip);
        ViewGroup ll_payment_amount = (ViewGroup) findViewById(R.id.ll_payment_amount);

        //Terms and condition span colored
        String terms_text_first = getString(R.string.i_agree_payment) + " " + getString(R.string.app_name) + " ";
        String terms_text_sec = getString(R.string.terms_and_conditions);
        SpannableStringBuilder ssBuilder = new SpannableStringBuilder();
        SpannableString sstext = new SpannableString(terms_text_sec);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(-15356177);
        sstext.setSpan(foregroundColorSpan, 0, terms_text_sec.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssBuilder.append(terms_text_first);
        ssBuilder.append(sstext);
        tv_terms.setText(ssBuilder, TextView.BufferType.SPANNABLE);
        setSupportActionBar(toolbar);

        // The amount field only displays the balance and cannot be edited, so the amount checked
        // and sent is the text set below.
        tvAmount.setEnabled(false);
        tvAmount.setInputType(InputType.TYPE_NULL);
        // Each field gets its own watcher instance, which uses the field's id to choose which
        // inline error to update as the user types.
        edCardNumber.addTextChangedListener(new GenericTextWatcher(edCardNumber));
        edCardName.addTextChangedListener(new GenericTextWatcher(edCardName));
        ed_expiry_year.addTextChangedListener(new GenericTextWatcher(ed_expiry_year));
        ed_expiry_month.addTextChangedListener(new GenericTextWatcher(ed_expiry_month));
        edCvn.addTextChangedListener(new GenericTextWatcher(edCvn));
        txtTitle.setText(getResources().getString(R.string.pay_now));
        actionbar_add_refund_tvRefund.setText(getResources().getString(R.string.submit));
        actionbar_add_refund_tvRefund.setVisibility(View.GONE);
        tv_helper_activity_take_payment.setText(R.string.customer_payment_amount);
        tv_add_payment_activity_take_payment.setVisibility(View.GONE);
        s_save_card.setVisibility(View.VISIBLE);
        // Must run after the intent extras are read, since the SDK credentials come from the keys
        // loaded above.
        initializeMembersFromContext();
        // The submit label reflects whether the card will be saved before paying.
        s_save_card.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    tv_submit.setText(R.string.save_submit);
                } else {
                    tv_submit.setText(R.string.submit);
                }
            }
        });

        // For example, a quote of 150 with 150 already paid gives 0, which hides the amount row
        // below while still allowing a tip-only payment.
        balanceDue = booking.getQoute() - booking.getPaid_amount();
        String money_format = CustomerUtils.precision5.format(balanceDue);
        try {
            // The balance is reparsed from its formatted text so balanceDue matches exactly what
            // the field shows; if parsing fails, the unrounded difference is kept and the currency
            // symbol is not set, since both sit in the same try.
            balanceDue = Double.parseDouble(money_format);
            tvCurrency.setText(CustomerUtils.fromHtml(currency_symbol));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        tvAmount.setText(money_format);

        // Nothing is owed, so the amount row is hidden; the amount field still holds the formatted
        // zero that checkAmount accepts.
        if (balanceDue <= 0)
            ll_payment_amount.setVisibility(View.GONE);

        //Tip
        if (allow_customers_tip) {
            ll_add_tip.setVisibility(View.VISIBLE);
            if (tip_message != null && !tip_message.equalsIgnoreCase(""))
                tv_tip_message.setText(tip_message);

            tv_add_tip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The dialog is given the balance; its callback receives the chosen tip,
                        // or null when the tip is cleared.
                        AddTipsDialog.getInstance(MainApplication.sLastActivity, "customer", balanceDue, new AddTipsDialog.onSaveTip() {
                            @Override
                            public void onSuccess(CompanyTipValues mCompany_tip, double mTip_tax_rate) {
                                try {
                                    if (mCompany_tip != null) {
                                        mCompany_tip_value = mCompany_tip;
                                        mTip_tax_rate_value = mTip_tax_rate;
                                        tv_tip_message.setVisibility(View.GONE);
                                        String currency_symbol = CustomerUtils.fromHtml(CustomerPayInvoiceAuthorizedNetActivity.this.currency_symbol).toString();
                                        // With nothing owed the label shows only the tip;
                                        // otherwise it shows "+ tip" and a bold total line, e.g. a
                                        // balance of 80 and a tip of 10 gives a second line of 90
                                        // including tip.
                                        String tip_dueAmount_text = balanceDue <= 0 ?
                                                currency_symbol + CustomerUtils.precision.format(mCompany_tip_value.getTip_amount()) + " " + getString(R.string.tip) + " " + getString(R.string.tap_to_edit)
                                                :
                                                "+ " + currency_symbol + CustomerUtils.precision.format(mCompany_tip_value.getTip_amount()) + " " + getString(R.string.tip) + " " + getString(R.string.tap_to_edit)
                                                        + "<br><b>"
                                                        + currency_symbol + CustomerUtils.precision.format(balanceDue + mCompany_tip_value.getTip_amount()) + " " + getString(R.string.payment_including_tip)
                                                        + "</b>";
                                        tv_add_tip.setText(CustomerUtils.fromHtml(tip_dueAmount_text));

                                    } else {
                                        // Clearing the tip resets the tip and tax rate and restores
                                        // the prompt text and the optional-tip label.
                                        mCompany_tip_value = null;
                                        mTip_tax_rate_value = 0.0;
                                        if (tip_message != null && !tip_message.equalsIgnoreCase("")) {
                                            tv_tip_message.setVisibility(View.VISIBLE);
                                            tv_tip_message.setText(tip_message);
                                        }
                                        tv_add_tip.setText(getString(R.string.add_tip_optional));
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
        } else
            ll_add_tip.setVisibility(View.GONE);
        taBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Lets through only letters and spaces; an empty source is a deletion and passes. Any
        // inserted chunk holding another character is dropped whole, so pasting "Jo3" inserts
        // nothing.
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
        // Validation runs first; when offline only a message is shown and isSave stays false.
        // isSave is set before the request starts so back navigation is blocked for its whole
        // duration.
        tv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkData()) {
                    if (MainApplication.isConnected) {
                        MsgWrapper.showRingProgress(pb_submit, tv_submit);
                        isSave = true;
                        if (s_save_card.isChecked()) {
                            performSaveCard();
                        } else {
                            performPayment();
                        }

                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            }
        });
        // Keeps termsAgreed in step with the checkbox for checkData.
        checkbox_agree_payment.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                termsAgreed = b;
            }
        });
        // The terms are fetched from the backend each time the text is tapped.
        tv_terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTermsAndConditions();
            }
        });
        tv_whats_this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSecurityCodeDialog();
            }
        });
        // The request code 555 is the one matched in onActivityResult to read the scanned card.
        tv_scan_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent cameraIntent = new ScanCardIntent.Builder(CustomerPayInvoiceAuthorizedNetActivity.this).build();
                startActivityForResult(cameraIntent, 555);
            }
        });
    }

    /**
     * The SDK login id is taken from publicAPIKey and the client key from loginAPIKey, then the
     * client is built for the production environment with a 4000 ms connection timeout. Each step
     * prints its failure and leaves its field null.
     */
    private void initializeMembersFromContext() {
        String apiLoginId = publicAPIKey;
        String clientKey = loginAPIKey;
        try {
            apiClient = new AcceptSDKApiClient.Builder(this,
                    AcceptSDKApiClient.Environment.PRODUCTION)
                    .connectionTimeout(4000)
                    .build();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        try {
            merchantAuthentication = ClientKeyBasedMerchantAuthentication.
                    createMerchantAuthentication(clientKey, apiLoginId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Encrypts the current card fields with this activity as the callback, so the result arrives
     * in onEncryptionFinished or onErrorReceived. It is also called from the worker thread in
     * sendCreditCardInfo after the card is posted.
     */
    private void performPayment() {
        try {
            EncryptTransactionObject transactionObject = prepareTransactionObject();
            apiClient.getTokenWithRequest(transactionObject, this); // pass the callback object as second parameter
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses its own callback: a successful encryption posts the card for storage via
     * sendCreditCardInfo, which then calls performPayment, so the card is encrypted a second time
     * for the payment itself. Errors go to the activity's onErrorReceived, which clears isSave.
     */
    private void performSaveCard() {
        if (MainApplication.isConnected) {
            try {
                EncryptTransactionObject transactionObject = prepareTransactionObject();
                EncryptTransactionCallback encryptTransactionCallback = new EncryptTransactionCallback() {
                    @Override
                    public void onEncryptionFinished(EncryptTransactionResponse response) {
                        sendCreditCardInfo(response.getDataDescriptor(), response.getDataValue(), edCardName.getText().toString(),
                                edCardNumber.getText().toString(), ed_expiry_month.getText().toString(), ed_expiry_year.getText().toString());

                    }

                    @Override
                    public void onErrorReceived(CustomerErrorTransactionResponse error) {
                        CustomerPayInvoiceAuthorizedNetActivity.this.onErrorReceived(error);
                    }
                };
                apiClient.getTokenWithRequest(transactionObject, encryptTransactionCallback); // pass the callback object as second parameter
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Marked fields are the ones the SDK needs; the card data is read from the fields at the
     * moment of the call.
     */
    private EncryptTransactionObject prepareTransactionObject() {
        return TransactionObject.createTransactionObject
                (TransactionType.SDK_TRANSACTION_ENCRYPTION)    // required
                .cardData(prepareCardDataFromFields())          // required
                .merchantAuthentication(merchantAuthentication) // required
                .build();
    }

    /**
     * Passes the raw field text; checkData has already required a two-character month and year and
     * a CVN of at least three characters.
     */
    private CardData prepareCardDataFromFields() {
        return new CardData.Builder(
                edCardNumber.getText().toString(), // card number
                ed_expiry_month.getText().toString(),           // month
                ed_expiry_year.getText().toString())               // year
                .cvvCode(edCvn.getText().toString())             // optional
                .cardHolderName(edCardName.getText().toString()) // optional
                .build();
    }

    /**
     * Returns true when the text parses as a double, logging the parsed value.
     */
    public boolean isDouble(String data) {
        try {
            double d = Double.parseDouble(data);
            Log.i("x", d + "");
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * The entered amount must not exceed balanceDue, e.g. 50 against a balance of 49.99 fails.
     */
    private boolean checkAmount() {
        if (isDouble(tvAmount.getText().toString())) {
            return Double.parseDouble(tvAmount.getText().toString()) <= balanceDue;
        } else {
            return Integer.parseInt(tvAmount.getText().toString()) <= balanceDue;
        }
    }

    /**
     * Runs on the UI thread of the last activity, clears the submit spinner, and shows the dialog
     * only when that activity is this screen. Both buttons only dismiss it; the user submits again
     * with the submit button.
     */
    public void errorDialog() {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                        if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof CustomerPayInvoiceAuthorizedNetActivity) {
                            new AlertDialog.Builder(MainApplication.sLastActivity).setTitle(getResources().
                                    getString(R.string.something_went_wrong)).setMessage(getResources().getString(R.string.something_went_wrong_disc))
                                    .setPositiveButton(getResources().getString(R.string.retryc), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            }).create().show();
                        }
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        ex.printStackTrace();
                    }
                }
            });


    }

    /**
     * Explains the security code; the reset button clears the CVN field.
     */
    private void showSecurityCodeDialog() {
        try {
            new AlertDialog.Builder(this)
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
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    }).create().show();
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
    }

    /**
     * One watcher class serves five fields; afterTextChanged switches on the id of the view it was
     * constructed with.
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

        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.ed_card_number:
                    // An empty number shows the fill-in error; the text and field are then passed
                    // to cardNumberValidation.
                    if (edCardNumber.getText().toString().length() <= 0)
                        til_card_number.setError(getString(R.string.please_fill_in_card_number));
                    else til_card_number.setErrorEnabled(false);
                    CustomerUtils.cardNumberValidation(editable.toString(), edCardNumber);
                    break;

                case R.id.ed_card_name:
                    if (edCardName.getText().toString().length() <= 0)
                        til_card_name.setError(getString(R.string.please_enter_the_cardholder_name));
                    else til_card_name.setErrorEnabled(false);

                    break;

                // While typing only emptiness is checked; the three-character minimum is applied
                // in checkData.
                case R.id.ed_cvn:
                    if (CustomerPayInvoiceAuthorizedNetActivity.this.edCvn.getText().toString().length() <= 0) {
                        tv_error_cvn.setText(getString(R.string.the_security_code_entered_is_invalid));
                    } else {
                        tv_error_cvn.setText("");
                    }
                    break;
                case R.id.ed_expiry_month:
                    // The shared expiry message stays until both month and year have text.
                    if (ed_expiry_month.getText().toString().length() > 0 && ed_expiry_year.getText().toString().length() > 0) {
                        tv_error_expDate_exMonth_cvn.setText("");
                    } else {
                        tv_error_expDate_exMonth_cvn.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
                    }
                    break;
                case R.id.ed_expiry_year:
                    if (ed_expiry_month.getText().toString().length() > 0 && ed_expiry_year.getText().toString().length() > 0) {
                        tv_error_expDate_exMonth_cvn.setText("");
                        try {
                            // Compares the two-digit year with the last two digits of the current
                            // year, e.g. in a year ending in 25, "24" shows the expired error.
                            // Non-numeric text throws into the catch and leaves the message
                            // cleared.
                            String year = CustomerPayInvoiceAuthorizedNetActivity.this.ed_expiry_year.getText().toString();
                            Calendar c = Calendar.getInstance();
                            int curr_year = c.get(Calendar.YEAR);
                            String cur_year2Digit = String.valueOf(curr_year).substring(2);
                            if (Integer.parseInt(year) < Integer.parseInt(cur_year2Digit)) {
                                tv_error_expDate_exMonth_cvn.setText(getString(R.string.year_exp_error));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        tv_error_expDate_exMonth_cvn.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
                    }
                    break;
            }
        }
    }

    /**
     * Every check runs rather than stopping at the first failure, so all inline errors show at
     * once; returnValue collects the result.
     */
    private boolean checkData() {
        boolean returnValue = true;
        tv_error_expDate_exMonth_cvn.setText("");
        tv_error_cvn.setText("");

        // Fails when the amount is empty or above the balance; no message is shown for this case.
        if (tvAmount.getText().length() > 0 && checkAmount()) {
            returnValue = true;
        } else {
            returnValue = false;
        }
        if (edCardNumber.getText().toString().length() <= 0) {
            til_card_number.setError(getString(R.string.please_fill_in_card_number));
            returnValue = false;
        } else til_card_number.setErrorEnabled(false);
        if (edCardName.getText().toString().length() <= 0) {
            til_card_name.setError(getString(R.string.please_enter_the_cardholder_name));
            returnValue = false;
        } else til_card_name.setErrorEnabled(false);

        // The CVN must be at least three characters; no upper limit is applied here.
        if (edCvn.getText().toString().length() < 3) {
            tv_error_cvn.setText(getString(R.string.the_security_code_entered_is_invalid));
            returnValue = false;
        }

        String month = ed_expiry_month.getText().toString();
        // The month must be exactly two characters and at most 12, and the year exactly two
        // characters; anything else shows the format message.
        if (month.length() == 2 && Integer.parseInt(month) <= 12 && ed_expiry_year.getText().toString().length() == 2) {
            String year = ed_expiry_year.getText().toString();
            if (year.equalsIgnoreCase(" ")) {
                tv_error_expDate_exMonth_cvn.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
                returnValue = false;
            } else {
                try {
                    Calendar c = Calendar.getInstance();
                    int curr_year = c.get(Calendar.YEAR);
                    String cur_year2Digit = String.valueOf(curr_year).substring(2);

                    // Same expiry-year comparison as the watcher; a parse failure here is reported
                    // as a format error and blocks submission.
                    if (Integer.parseInt(year) < Integer.parseInt(cur_year2Digit)) {
                        tv_error_expDate_exMonth_cvn.setText(getString(R.string.year_exp_error));
                        returnValue = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    tv_error_expDate_exMonth_cvn.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
                    returnValue = false;
                }
            }
        } else {
            tv_error_expDate_exMonth_cvn.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
            returnValue = false;
        }

        // Both error views are shown together on any failure, even if only one holds text, and
        // hidden when everything passed.
        if (!returnValue) {
            tv_error_expDate_exMonth_cvn.setVisibility(View.VISIBLE);
            tv_error_cvn.setVisibility(View.VISIBLE);
        } else {
            tv_error_expDate_exMonth_cvn.setVisibility(View.GONE);
            tv_error_cvn.setVisibility(View.GONE);
        }
        // Checked last, so the snackbar appears even when other checks already failed.
        if (!termsAgreed) {
            returnValue = false;
            Snackbar.make(tv_submit, getString(R.string.i_agree_payment_validation), Snackbar.LENGTH_LONG).show();
        }

        return returnValue;
    }


    @Override
    public void okLister() {
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    public void onBackPressed() {
        // While a request is in flight only a wait message is shown, so the result can still be
        // delivered to this screen.
        CustomerUtils.hideMyKeyboard(taBack);
        if (isSave)
            Snackbar.make(taBack, MainApplication.sLastActivity.getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();
        else {
            finish();
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    /**
     * Builds the arguments for General_dialog (success flag, pay-invoice flag set to true, type
     * and message) and shows it on the UI thread; it can be called from worker threads.
     */
    public void showMessage(final String messageType, final String msg, final boolean isSuccess) {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("isSuccess", isSuccess);
                        bundle.putBoolean("isPayInvoice", true);
                        bundle.putString("type", messageType + "");
                        bundle.putString("message", msg);
                        General_dialog generalDialog = new General_dialog();
                        generalDialog.show(getSupportFragmentManager(), "checkout");
                        generalDialog.setArguments(bundle);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }
            });

    }

    /**
     * Parses the amount text with tokenizeNumber and stores the value in paymentAmount as well as
     * returning it.
     */
    private double getPaymentAmount() {
        return paymentAmount = CustomerUtils.tokenizeNumber(tvAmount.getText().toString());
    }


    /**
     * Runs on a new thread; the descriptor and token come from the encryption result and the
     * comment becomes the description. Bank charges and withholding are sent as zero and the
     * received date is today in sdfDateView format.
     */
    public void sendAddPaymentData(final String gateway_autorize_descriptor, final String cardToken, final String comment) {

        new Thread(new Runnable() {

            public void run() {
                try {

                    paymentAmount = getPaymentAmount();

                    FormBody.Builder formBody = new FormBody.Builder()
                            .add("received_date", CustomerUtils.sdfDateView.format(Calendar.getInstance().getTime()))
                            .add("bank_charges", "0")
                            .add("amount", paymentAmount + "")
                            .add("description", "" + CustomerUtils.fixRequestObjects(comment + ""))
                            .add("reference", "")
                            .add("amount_withheld", "0")
                            .add("withholding_tax", "0")
                            .add("is_acknowledgment", "0")
                            .add("booking_id", booking.getId() + "")
                            .add("gatewayToken", cardToken + "")
                            .add("gateway_autorize_descriptor", gateway_autorize_descriptor + "")
                            .add("access_token", accessToken)
                            .add("user_role", "customer")
                            .add("customer_id", booking.getCustomer().getId() + "");
                    // The promo code is sent only when it is not blank.
                    if (promo_code != null && !promo_code.trim().equalsIgnoreCase(""))
                        formBody.add("promo_code", promo_code + "");
                    // Tip fields are sent only when a tip was chosen; company_tips_setting is the
                    // amount and type joined by a space, e.g. "5.0 T" for amount 5 and type T, or
                    // "0" when the type is blank.
                    if (mCompany_tip_value != null) {
                        if (mCompany_tip_value.getTip_type() != null && !mCompany_tip_value.getTip_type().equalsIgnoreCase(""))
                            formBody.add("company_tips_setting", mCompany_tip_value.getTip_amount() + " " + mCompany_tip_value.getTip_type());
                        else
                            formBody.add("company_tips_setting", "0");
                        formBody.add("tip_tax_rate", "" + mTip_tax_rate_value);
                        formBody.add("tip_amount", "" + mCompany_tip_value.getTip_amount());
                    }


                    // Blocking network call on this worker thread; a null response is handled as
                    // an error.
                    AddPaymentResponse response = RequestWrapper.postGateWayCustomerAddPayment(formBody);
                    if (response != null) {
                        AddPaymentResponse.ResultObject resultObject = (response.getResultObject());
                        // On success the first returned booking is placed in the activity result
                        // for the caller, the promo code is passed to
                        // setSharedPreferenceNotValidPromoCode, and the success dialog is shown.
                        switch (resultObject.getType()) {
                            case success:
                                isSave = false;
                                if ((resultObject.getResultAllBookingObject()) != null) {
                                    ArrayList<Booking> data = (resultObject.getResultAllBookingObject()).getBookings();
                                    if (data != null && data.size() > 0) {
                                        CustomerUtils.booking = data.get(0);
                                        Intent returnIntent = new Intent();
                                        returnIntent.putExtra("booking", (Parcelable) data.get(0));
                                        setResult(Activity.RESULT_OK, returnIntent);
                                    }
                                }
                                try {
                                    if (promo_code!=null && ! promo_code.trim().equalsIgnoreCase(""))
                                        CustomerSharedPreferenceConstant.setSharedPreferenceNotValidPromoCode(MainApplication.getContext(), promo_code);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                                // The reported total adds the tip to the paid amount, e.g. 100
                                // plus a tip of 10 reports 110.
                                String totalAmount = mCompany_tip_value != null ? CustomerUtils.precision.format(paymentAmount + mCompany_tip_value.getTip_amount()) : CustomerUtils.precision.format(paymentAmount);
                                showMessage(getResources().getString(R.string.Success),
                                        getResources().getString(R.string.payment_of) + CustomerUtils.fromHtml(currency_symbol) + totalAmount
                                                + "  " + getResources().getString(R.string.processed_successfully), true);
                                break;
                            // A fully paid result is handled the same as an error.
                            case fully_Paid:
                            case error:
                                isSave = false;
                                MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                                errorDialog();
                                break;
                        }
                    } else {
                        isSave = false;
                        errorDialog();
                        MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                    }
                } catch (Exception ex) {
                    // Any exception, including one from a booking without a customer, is reported
                    // to Crashlytics and ends in the error dialog with isSave cleared.
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    ex.printStackTrace();
                    isSave = false;
                    MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                    errorDialog();
                }
            }
        }).start();
    }

    @Override
    public void onErrorReceived(CustomerErrorTransactionResponse error) {
        errorDialog();
        MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
        isSave = false;
    }

    @Override
    public void onEncryptionFinished(EncryptTransactionResponse response) {
        sendAddPaymentData(response.getDataDescriptor(), response.getDataValue(), edComment.getText().toString());
    }


    private void sendCreditCardInfo(final String descriptor, final String token,
                                    final String card_holder, final String cardNumber, final String exp_month, String exp_year) {
        // The card title is read before the thread starts, from the last activity's resources.
        final String cardName = MainApplication.sLastActivity.getString(R.string.personal);
        new Thread(new Runnable() {

            public void run() {
                // The card type comes from cardNumberValidation on the number, and the expiry is
                // sent as month, slash, and the full year from getFullYear.
                FormBody.Builder formBody = new FormBody.Builder()
                        .add("company_name", Constants.COMPANY_NAME)
                        .add("company_id", Constants.COMPANY_ID)
                        .add("user_role", "customer")
                        .add("card_type", CustomerUtils.cardNumberValidation(cardNumber))
                        .add("card_title", cardName)
                        .add("token", token + "")
                        .add("dataDescriptorAuthorize", descriptor + "")
                        .add("card_expiry_date", exp_month + "/" + CustomerUtils.getFullYear(exp_year))
                        .add("card_holder", card_holder)
                        .add("customer_id", booking.getCustomer().getId() + "")
                        .add("is_logged_in", "1")
                        .add("access_token", accessToken);
                // The storage result is not examined and any exception is only printed, so
                // performPayment always follows and the payment proceeds whether or not the card
                // was stored.
                try {
                    RequestWrapper.postCustomerGateWayAddPayment(formBody);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                performPayment();

            }
        }).start();

    }

    /**
     * Runs only when connected; the progress bar is shown on entry, and the terms dialog opens
     * only when the response is authorized and its text is not blank, the progress being hidden on
     * each of these paths.
     */
    private void getTermsAndConditions() {
        if (MainApplication.isConnected) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        showProgress();
                        CustomerTermsAndConditionsResponse response = RequestWrapper.getTermsAndConditions(booking.getCustomer().getId());

                        if (response != null && response.getAuthrezed()) {
                            if (!response.getResult().trim().equalsIgnoreCase("")) {
                                dismissProgress();
                                if (MainApplication.sLastActivity != null)
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                PaymentTermsAndConditionDialog.getInstance(response).show(MainApplication.sLastActivity.getSupportFragmentManager(), "PAYMENTTERMS");
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(ex);
                                            }
                                        }
                                    });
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
            }).start();
        } else
            dismissProgress();
    }

    /**
     * Posts the visibility change to the UI thread so it can be called from the terms worker
     * thread.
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
     * The counterpart of showProgress, likewise safe to call from a worker thread.
     */
    public void dismissProgress() {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pb_payment_terms.setVisibility(View.GONE);
            }
        });
    }

    /**
     * For the scan request, a successful result fills the number and holder name, which fires
     * their watchers; a missing holder name leaves the name field empty. Cancel and failure are
     * only logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 555) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Card result = (Card) data.getParcelableExtra("RESULT_PAYCARDS_CARD");
                    String fullName = "";
                    String cardNumber = "";

                    if (result != null) {
                        cardNumber = result.getCardNumber();
                        if (result.getCardHolderName() != null)
                            fullName = result.getCardHolderName();
                    }
                    edCardNumber.setText(cardNumber);
                    edCardName.setText(fullName);
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i(TAG, "Scan canceled");
            } else {
                Log.i(TAG, "Scan failed");
            }
        }
    }
}
