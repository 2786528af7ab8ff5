/*
 * Lets a customer pay the outstanding balance of a booking by card, optionally adding a tip and
 * saving the card. onCreate reads the booking and public key from the launching intent and
 * settings from the CUSTOMER_SETTING preferences, then shows the balance (quote minus paid) as
 * read-only text. On submit, checkData validates the form, then performPayment builds a
 * PaymentInfo and tokenizes it through a CustomerWePay client with this activity as the
 * TokenizationHandler. onSuccess then posts the token, amount, promo code and tip to the server on
 * a background thread, and may tokenize again to store the card. The isSave flag spans the time
 * from submit to the server reply, and onBackPressed will not close the screen while it is set.
 */
package au.jallemex.customer.activity.customerpaymentgateways;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Address;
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
import au.jallemex.app.db.table.Customer;
import au.jallemex.app.dialog.AddTipsDialog;
import au.jallemex.app.dialog.General_dialog;
import au.jallemex.app.interfaces.DialogAction;
import au.jallemex.customer.activity.CustomerBaseActivity;
import au.jallemex.customer.customerpaymentmethodAPI.customerwePayAPI.CustomerWePay;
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
import com.sytemex.android.TokenizationHandler;
import com.sytemex.android.enums.PaymentMethod;
import com.sytemex.android.models.Config;
import com.sytemex.android.models.PaymentInfo;
import com.sytemex.android.models.PaymentToken;

import dk.waxing.app.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.FormBody;

/**
 * Acts as both the DialogAction (okLister closes the screen) and the TokenizationHandler for the
 * payment tokenization, so token results for a payment arrive in this class's onSuccess and
 * onError.
 */
public class CustomerPayInvoiceWePayActivity extends CustomerBaseActivity implements DialogAction, TokenizationHandler {

    /**
     * ISO two-letter country codes filled in onCreate and scanned by getCountryCode to turn the
     * customer's country name into a code.
     */
    String[] isoCountryCodes;
    Toolbar myToolbar;
    TextView tvSubmit, taBack, txtTitle, tvHelperActivity, tvCurrency;
    TextInputLayout til_card_name, til_card_number;
    /**
     * Holds the amount to pay. It is set once from balanceDue and made uneditable, and checkData
     * and getPaymentAmount read it back as text.
     */
    EditText tvAmount;
    TextView tvWhatsThis, edComment, tv_add_payment, tv_submit, tv_scan_card;
    TextView tv_terms, tv_error_expDate_exMonth_cvn, tv_error_cvn;
    CheckBox s_save_card;
    ProgressBar pb_submit, pb_payment_terms;
    TextInputEditText edCardName, edCardNumber, edCvn, ed_expiry_month, ed_expiry_year;
    CheckBox checkbox_agree_payment;
    private String TAG = "CustomerPayInvoiceWePayActivity";
    /**
     * balanceDue is the booking quote minus the paid amount, rounded through
     * CustomerUtils.precision5. It is the upper bound that checkAmount enforces and the base the
     * tip dialog works from.
     */
    private double unApprove = 0, balanceDue = 0;
    /**
     * Read from the intent and passed to a new Config with the "production" environment each time
     * a tokenization client is built.
     */
    private String publicAPIKey;
    private Booking booking;
    private Customer customer;
    private String promo_code;
    private String currency_symbol;
    private double promo_discount;
    /**
     * Replaced on every tokenizeInfo call, so the save-card tokenization discards the client used
     * for the payment.
     */
    private CustomerWePay wepay = null;
    /**
     * Written on the payment background thread by getPaymentAmount and read again to build the
     * success message.
     */
    double paymentAmount;
    /**
     * True from a validated submit until the server replies, the request throws, or tokenization
     * fails. While true, back navigation only shows a wait message.
     */
    boolean isSave = false;
    /**
     * Mirrors checkbox_agree_payment. checkData refuses every submit while it is false.
     */
    boolean termsAgreed = false;
    boolean allow_customers_tip;
    /**
     * Tax rate reported by the tip dialog with the chosen tip. It is reset to 0 when the tip is
     * cleared and sent only when a tip is set.
     */
    double mTip_tax_rate_value = 0;
    String accessToken;
    /**
     * The chosen tip, or null when none. sendAddPaymentData adds tip fields only when this is
     * non-null.
     */
    CompanyTipValues mCompany_tip_value;
    String tip_message;

    /**
     * Reads the inputs, binds every view, wires the listeners and computes the balance. The
     * checkbox, tip and submit listeners set up here drive the rest of the flow.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_payment);
        // Any exception while reading the extras is only printed, so the method carries on with
        // whatever fields were set before it.
        if (getIntent() != null) {
            try {
                publicAPIKey = getIntent().getStringExtra("publicAPIKey");
                promo_code = getIntent().getStringExtra("promo_code");
                promo_discount = getIntent().getDoubleExtra("promo_discount", 0);
                booking = getIntent().getParcelableExtra("booking");
                customer = booking.getCustomer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Settings saved elsewhere in the app. Each missing key falls back to an empty string or
        // false.
        SharedPreferences preferences = getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        currency_symbol = preferences.getString("currency_symbol", "");
        accessToken = preferences.getString("access_code", "");
        allow_customers_tip = preferences.getBoolean("allow_customers_tip", false);
        // The tip message is loaded only when tips are allowed, so tip_message stays null
        // otherwise.
        if (allow_customers_tip) {
            tip_message = preferences.getString("tip_message", "");
        }
        myToolbar = findViewById(R.id.my_toolbar);
        tvAmount = findViewById(R.id.tv_amount);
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
        tv_add_payment = findViewById(R.id.tv_add_payment_activity_take_payment);
        pb_submit = findViewById(R.id.pb_submit);
        tv_submit = findViewById(R.id.tv_submit_activity_take_payment);
        s_save_card = findViewById(R.id.s_save_card);
        tvCurrency = findViewById(R.id.tv_currency_activity_take_payment);
        pb_payment_terms = findViewById(R.id.pb_payment_terms);
        tv_terms = findViewById(R.id.tv_terms);
        checkbox_agree_payment = findViewById(R.id.checkbox_agree_payment);
        tv_scan_card = findViewById(R.id.tv_scan_card);
        final TextView tv_add_tip = findViewById(R.id.tv_add_tip);
        final TextView tv_tip_message = findViewById(R.id.tv_tip_message);
        final ViewGroup ll_add_tip = findViewById(R.id.ll_add_tip);
        final ViewGroup ll_payment_amount = findViewById(R.id.ll_payment_amount);
        // Builds the agreement label from a fixed prefix and the app name, followed by the terms
        // text, which gets a foreground colour across its whole length.
        String colored_text = getString(R.string.i_agree_payment) + " " + getString(R.string.app_name) + " ";
        String string_extra = getString(R.string.terms_and_conditions);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        SpannableString str2 = new SpannableString(string_extra);
        str2.setSpan(new ForegroundColorSpan(Color.parseColor("#15AEEF")), 0, string_extra.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(colored_text);
        builder.append(str2);
        tv_terms.setText(builder, TextView.BufferType.SPANNABLE);
        setSupportActionBar(myToolbar);
        txtTitle = findViewById(R.id.txtTitle);
        tvSubmit = findViewById(R.id.actionbar_add_refund_tvRefund);
        taBack = findViewById(R.id.ta_back);
        // Disabling the field and clearing its input type keeps the keyboard off it, so the
        // submitted amount is always the computed balance.
        tvAmount.setEnabled(false);
        tvAmount.setInputType(InputType.TYPE_NULL);
        // Each watcher keeps its own field and switches on that field's id in afterTextChanged to
        // pick which live check to run.
        edCardNumber.addTextChangedListener(new GenericTextWatcher(edCardNumber));
        edCardName.addTextChangedListener(new GenericTextWatcher(edCardName));
        ed_expiry_year.addTextChangedListener(new GenericTextWatcher(ed_expiry_year));
        ed_expiry_month.addTextChangedListener(new GenericTextWatcher(ed_expiry_month));
        edCvn.addTextChangedListener(new GenericTextWatcher(edCvn));

        txtTitle.setText(getResources().getString(R.string.pay_now));
        tvSubmit.setText(getResources().getString(R.string.submit));
        // The toolbar submit is hidden because payment is submitted from tv_submit in the form.
        tvSubmit.setVisibility(View.GONE);
        tvHelperActivity.setText(R.string.customer_payment_amount);
        tv_add_payment.setVisibility(View.GONE);
        s_save_card.setVisibility(View.VISIBLE);
        isoCountryCodes = Locale.getISOCountries();
        // Only the button label changes here. Whether the card is saved is decided later in
        // onSuccess by reading s_save_card.
        s_save_card.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    tv_submit.setText(R.string.save_submit);
                } else {
                    tv_submit.setText(R.string.submit);
                }
            }
        });
        // Example: quote 120 and paid 45.5 give 74.5. Formatting and re-parsing makes balanceDue
        // match the displayed text. If the parse throws, balanceDue keeps the raw difference and
        // the currency label is left unset.
        balanceDue = booking.getQoute() - booking.getPaid_amount();
        String amount = CustomerUtils.precision5.format(balanceDue);
        try {
            balanceDue = Double.parseDouble(amount);
            tvCurrency.setText(CustomerUtils.fromHtml(currency_symbol));
        } catch (Exception e) {
            e.printStackTrace();
        }
        tvAmount.setText(amount);
        // With nothing due, the amount row is hidden, but the tip row can still be shown.
        if (balanceDue <= 0) {
            ll_payment_amount.setVisibility(View.GONE);
        }
        if (allow_customers_tip) {
            ll_add_tip.setVisibility(View.VISIBLE);
            if (tip_message != null) {
                if (!tip_message.equalsIgnoreCase("")) {
                    tv_tip_message.setText(tip_message);
                }
            }
            tv_add_tip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The dialog receives the current balance. Its callback gets the chosen
                        // tip and tax rate, or a null tip when the tip is removed.
                        AddTipsDialog.getInstance(MainApplication.sLastActivity, "customer", balanceDue, new AddTipsDialog.onSaveTip() {
                            @Override
                            public void onSuccess(CompanyTipValues company_tip_value, double tip_tax_rate_value) {
                                try {
                                    if (company_tip_value != null) {
                                        mCompany_tip_value = company_tip_value;
                                        mTip_tax_rate_value = tip_tax_rate_value;
                                        tv_tip_message.setVisibility(View.GONE);
                                        String string_2 = CustomerUtils.fromHtml(currency_symbol).toString();
                                        String string_tip;
                                        // With no balance, only the tip is shown. Otherwise a
                                        // second bold line shows the sum, e.g. balance 50 and tip
                                        // 5 show 55. fromHtml turns the br and b tags into a line
                                        // break and bold text.
                                        if (balanceDue <= 0) {
                                            string_tip = string_2 + CustomerUtils.precision.format(mCompany_tip_value.getTip_amount()) + " " + getString(R.string.tip) + " " + getString(R.string.tap_to_edit);
                                        } else {
                                            string_tip = "+" + " " + string_2 + CustomerUtils.precision.format(mCompany_tip_value.getTip_amount()) + " " + getString(R.string.tip) + " " + getString(R.string.tap_to_edit) + "<br>" + "<b>" + string_2 + CustomerUtils.precision.format(balanceDue + mCompany_tip_value.getTip_amount()) + " " + getString(R.string.payment_including_tip) + "</b>";
                                        }
                                        tv_add_tip.setText(CustomerUtils.fromHtml(string_tip));
                                    } else {
                                        // Clearing the tip resets both tip fields and brings back
                                        // the configured message and the optional-tip prompt.
                                        mCompany_tip_value = null;
                                        mTip_tax_rate_value = 0;
                                        if (tip_message != null) {
                                            if (!tip_message.equalsIgnoreCase("")) {
                                                tv_tip_message.setVisibility(View.VISIBLE);
                                                tv_tip_message.setText(tip_message);
                                            }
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
        taBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


        // Each inserted chunk is accepted only if it is made entirely of letters and spaces.
        // Otherwise the whole chunk is dropped, so pasting "Ann-Lee" inserts nothing.
        edCardName.setFilters(new InputFilter[]{new InputFilter() {
            public CharSequence filter(CharSequence src, int start,
                                       int end, Spanned dst, int dstart, int dend) {
                if (src.equals("")) {
                    // for backspace
                    return src;
                }
                if (src.toString().matches("[a-zA-Z ]+")) {
                    return src;
                }
                return "";
            }
        }});

        // The progress ring is shown first and dismissed right away if validation fails. On
        // success, isSave is set and the ring stays up until the tokenization error or the server
        // reply dismisses it.
        tv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MsgWrapper.showRingProgress(pb_submit, tv_submit);
                if (checkData()) {
                    isSave = true;
                    performPayment();
                } else {
                    MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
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
            public void onClick(View view) {
                showSecurityCodeDialog();
            }
        });
        tv_scan_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scan result comes back in onActivityResult under request code 555, which
                // must match the check there.
                Intent scanIntent = new ScanCardIntent.Builder(CustomerPayInvoiceWePayActivity.this).build();
                CustomerPayInvoiceWePayActivity.this.startActivityForResult(scanIntent, 555);
            }
        });
    }

    /**
     * Builds a fresh client from the context and key, then tokenizes. The result goes to whichever
     * handler is passed in.
     */
    public void tokenizeInfo(Context context, PaymentInfo paymentInfo, TokenizationHandler handler) {
        initializeMembersFromContext(context);
        wepay.tokenize(paymentInfo, handler);
    }

    private void initializeMembersFromContext(Context context) {
        // The environment is fixed to "production" for every tokenization made by this screen.
        Config config = new Config(context, publicAPIKey, "production");
        wepay = new CustomerWePay(config);
    }


    /**
     * Collects billing data from the customer profile and card data from the form, then starts
     * tokenization with this activity as the handler. The same Address object is passed for both
     * address parameters, and its country code is "" when getCountryCode finds no match.
     */
    private void performPayment() {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, customer.getAddress());
        address.setPostalCode(customer.getPostcode());
        address.setCountryName(customer.getCountry());
        address.setCountryCode(getCountryCode(customer.getCountry()));
        String name = edCardName.getText().toString();
        // Splits the name at its first run of whitespace, so "Ann Mary Lee" gives first "Ann" and
        // last "Mary Lee". A leading space yields an empty first word.
        String[] cardName = name.split("\\s+", 2);
        // A single word such as "Ann" gives an empty last name, and an empty field leaves both
        // names empty.
        String firstName = "";
        String lastName = "";
        if (cardName.length > 0)
            firstName = cardName[0];
        if (cardName.length > 1)
            lastName = cardName[1];
        PaymentInfo pi = new PaymentInfo(firstName, lastName, customer.getEmail1(),
                edComment.getText().toString(), address, address, PaymentMethod.MANUAL, edCardNumber.getText().toString(), edCvn.getText().toString(), ed_expiry_month.getText().toString(), ed_expiry_year.getText().toString(), false);

        tokenizeInfo(this, pi, this);
    }

    /**
     * Builds the same PaymentInfo as performPayment and tokenizes a second time for card storage.
     * Success hands the new token and the typed card number to sendCreditCardInfo. The onError
     * here is empty, so a failure changes nothing on screen.
     */
    private void performSaveCard() {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, customer.getAddress());
        address.setPostalCode(customer.getPostcode());
        address.setCountryName(customer.getCountry());
        address.setCountryCode(getCountryCode(customer.getCountry()));
        String name = edCardName.getText().toString();
        String[] cardName = name.split("\\s+", 2);
        String firstName = "";
        String lastName = "";
        if (cardName.length > 0)
            firstName = cardName[0];
        if (cardName.length > 1)
            lastName = cardName[1];

        PaymentInfo pi = new PaymentInfo(firstName, lastName, customer.getEmail1(),
                edComment.getText().toString(), address, address, PaymentMethod.MANUAL, edCardNumber.getText().toString(), edCvn.getText().toString(), ed_expiry_month.getText().toString(), ed_expiry_year.getText().toString(), false);

        tokenizeInfo(this, pi, new TokenizationHandler() {
            @Override
            public void onSuccess(PaymentInfo paymentInfo, PaymentToken paymentToken) {
                sendCreditCardInfo(paymentToken.getTokenId(), edCardNumber.getText().toString());
            }

            @Override
            public void onError(PaymentInfo paymentInfo, com.sytemex.android.models.Error error) {
            }
        });
    }

    /**
     * Returns false only when Double.parseDouble throws NumberFormatException. A parsed value is
     * logged before returning true.
     */
    public boolean isDouble(String str) {
        try {
            double d = Double.parseDouble(str);
            Log.i(TAG, "" + d);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Compares the name case-insensitively with each code's country name in the default locale,
     * e.g. "australia" matches "AU" under an English locale. Returns "" when nothing matches.
     */
    public String getCountryCode(String countryName) {
        for (String cn : isoCountryCodes) {
            Locale l = new Locale("", cn);
            if (countryName.equalsIgnoreCase(l.getDisplayCountry())) {
                return cn;
            }
        }
        return "";
    }

    /**
     * Passes when the displayed amount does not exceed balanceDue, e.g. "74.5" against a balance
     * of 74.5 passes.
     */
    private boolean checkAmount() {
        if (isDouble(tvAmount.getText().toString())) {
            return Double.parseDouble(tvAmount.getText().toString()) <= balanceDue;
        } else {
            return Integer.parseInt(tvAmount.getText().toString()) <= balanceDue;
        }
    }

    /**
     * Called from background threads, so the dialog is posted to the UI thread. It is shown only
     * when the app's last activity is this screen. Both buttons only dismiss the dialog.
     */
    public void errorDialog() {
        try {
            if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof CustomerPayInvoiceWePayActivity) {
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new AlertDialog.Builder(MainApplication.sLastActivity)
                                    .setTitle(getResources().getString(R.string.something_went_wrong))
                                    .setMessage(getResources().getString(R.string.something_went_wrong_disc))
                                    .setPositiveButton(getResources().getString(R.string.retryc), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            }).create().show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Explains the card security code. The positive button also empties the CVN field.
     */
    private void showSecurityCodeDialog() {
        try {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.security_code)).
                            setMessage(getResources().getString(R.string.card_verification_number))
                    .setPositiveButton(getResources().getString(R.string.resetc), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            edCvn.setText("");
                            dialog.dismiss();

                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            alertDialog.show();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Clears the old messages and runs every check without stopping early, so all field errors
     * appear at once. The terms check runs last and returns false with a snackbar regardless of
     * the field results.
     */
    private boolean checkData() {
        tv_error_expDate_exMonth_cvn.setText("");
        tv_error_cvn.setText("");
        boolean noError = true;
        // An empty amount fails, and a non-empty one must pass checkAmount.
        int amount = tvAmount.getText().length();
        if (amount > 0) {
            if (!checkAmount()) {
                noError = false;
            }
        } else {
            noError = false;
        }
        if (edCardNumber.getText().toString().length() <= 0) {
            til_card_number.setError(getString(R.string.please_fill_in_card_number));
            noError = false;
        } else {
            til_card_number.setErrorEnabled(false);
        }
        // The CVN needs at least 3 characters. No upper length or digit check is made here.
        if (edCvn.getText().toString().length() < 3) {
            tv_error_cvn.setText(getString(R.string.the_security_code_entered_is_invalid));
            noError = false;
        }
        String month = ed_expiry_month.getText().toString();
        // The month must be exactly two characters and parse to 12 or less before the year is
        // checked. Otherwise the two-digit error is shown.
        if (month.length() == 2 && Integer.parseInt(month) <= 12) {
            if (ed_expiry_year.getText().toString().length() != 2) {
                tv_error_expDate_exMonth_cvn.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
                noError = false;
            } else {
                String text = ed_expiry_year.getText().toString();
                if (text.equalsIgnoreCase(" ")) {
                    tv_error_expDate_exMonth_cvn.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
                    noError = false;
                } else {
                    try {
                        // Drops the first two digits of the four-digit calendar year and compares
                        // what is left with the entered two-digit year. A smaller entry fails as
                        // expired, and the month plays no part.
                        Calendar now = Calendar.getInstance();
                        String nowYear = String.valueOf(now.get(Calendar.YEAR));
                        String yy = nowYear.substring(2);
                        if (Integer.parseInt(text) < Integer.parseInt(yy)) {
                            noError = false;
                            tv_error_expDate_exMonth_cvn.setText(getString(R.string.year_exp_error));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        tv_error_expDate_exMonth_cvn.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
                        noError = false;
                    }
                }
            }
        } else {
            tv_error_expDate_exMonth_cvn.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
            noError = false;
        }
        // Both error labels are shown or hidden together, depending on whether any field check
        // failed.
        if (!noError) {
            tv_error_expDate_exMonth_cvn.setVisibility(View.VISIBLE);
            tv_error_cvn.setVisibility(View.VISIBLE);
        } else {
            tv_error_expDate_exMonth_cvn.setVisibility(View.GONE);
            tv_error_cvn.setVisibility(View.GONE);
        }
        if (!termsAgreed) {
            Snackbar.make(tv_submit, getString(R.string.i_agree_payment_validation), Snackbar.LENGTH_LONG).show();
            return false;
        } else
            return noError;
    }

    /**
     * DialogAction callback. It closes the screen with the same slide animation as back
     * navigation.
     */
    @Override
    public void okLister() {
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * While a payment is in flight, back only shows a short wait snackbar (-1 is
     * Snackbar.LENGTH_SHORT) and the screen stays open.
     */
    @Override
    public void onBackPressed() {
        CustomerUtils.hideMyKeyboard(taBack);
        if (isSave) {
            Snackbar.make(taBack, MainApplication.sLastActivity.getString(R.string.please_wait), -1).show();
        } else {
            finish();
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    /**
     * Packs the type, message, success flag and a pay-invoice marker into the arguments for
     * General_dialog. This runs on the UI thread and is skipped when the app has no last activity.
     */
    public void showMessage(final String messageType, final String msg, final boolean isSuccess) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("isSuccess", isSuccess);
                        bundle.putBoolean("isPayInvoice", true);
                        bundle.putString("type", messageType + "");
                        bundle.putString("message", msg);
                        General_dialog dialog = new General_dialog();
                        dialog.show(getSupportFragmentManager(), "checkout");
                        dialog.setArguments(bundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        }
    }

    /**
     * Parses the displayed amount with CustomerUtils.tokenizeNumber and also stores it in
     * paymentAmount.
     */
    private double getPaymentAmount() {
        String txtAmount = tvAmount.getText().toString();
        paymentAmount = CustomerUtils.tokenizeNumber(txtAmount);
        return paymentAmount;
    }

    /**
     * Runs the add-payment request off the UI thread. The body carries today's date, the amount,
     * the comment, the booking and customer ids and the gateway token, with fixed zeros for
     * charges and withholding. The result type decides between the success message and the error
     * dialog.
     */
    public void sendAddPaymentData(final String token, final String comment) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    paymentAmount = getPaymentAmount();
                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("received_date", CustomerUtils.sdfDateView.format(Calendar.getInstance().getTime()));
                    builder.add("bank_charges", "0");
                    builder.add("amount", "" + paymentAmount);
                    builder.add("description", "" + CustomerUtils.fixRequestObjects("" + comment));
                    builder.add("reference", "");
                    builder.add("amount_withheld", "0");
                    builder.add("withholding_tax", "0");
                    builder.add("is_acknowledgment", "0");
                    builder.add("booking_id", "" + booking.getId());
                    builder.add("gatewayToken", "" + token);
                    builder.add("access_token", accessToken);
                    builder.add("user_role", "customer");
                    builder.add("customer_id", "" + booking.getCustomer().getId());
                    // The promo code is sent only when it is non-null and not blank.
                    if (promo_code != null) {
                        if (!promo_code.trim().equalsIgnoreCase("")) {
                            builder.add("promo_code", "" + promo_code);
                        }
                    }
                    // Tip fields are added only when a tip was chosen. company_tips_setting joins
                    // the amount and type with a space, or is "0" when the type is null or empty.
                    if (mCompany_tip_value != null) {
                        if (mCompany_tip_value.getTip_type() != null) {
                            if (!mCompany_tip_value.getTip_type().equalsIgnoreCase("")) {
                                builder.add("company_tips_setting", mCompany_tip_value.getTip_amount() + " " + mCompany_tip_value.getTip_type());
                            } else {
                                builder.add("company_tips_setting", "0");
                            }
                        } else {
                            builder.add("company_tips_setting", "0");
                        }
                        builder.add("tip_tax_rate", "" + mTip_tax_rate_value);
                        builder.add("tip_amount", "" + mCompany_tip_value.getTip_amount());
                    }
                    // A null response takes the same error path as an error result.
                    AddPaymentResponse addPaymentResponse = RequestWrapper.postGateWayCustomerAddPayment(builder);
                    if (addPaymentResponse != null) {
                        AddPaymentResponse.ResultObject resultObject = addPaymentResponse.getResultObject();
                        switch (resultObject.getType()) {
                            // Clearing isSave lets back navigation work again. The first returned
                            // booking is stored in CustomerUtils.booking and handed back to the
                            // caller with RESULT_OK.
                            case success:
                                isSave = false;
                                if (resultObject.getResultAllBookingObject() != null) {
                                    ArrayList<Booking> bookings = resultObject.getResultAllBookingObject().getBookings();
                                    if (bookings != null)
                                        if (bookings.size() > 0) {
                                            CustomerUtils.booking = bookings.get(0);
                                            Intent intent = new Intent();
                                            intent.putExtra("booking", (Parcelable) bookings.get(0));
                                            setResult(RESULT_OK, intent);
                                        }
                                }
                                // After a successful payment, the promo code is recorded in
                                // preferences as no longer valid.
                                try {
                                    if (promo_code != null) {
                                        if (!promo_code.trim().equalsIgnoreCase("")) {
                                            CustomerSharedPreferenceConstant.setSharedPreferenceNotValidPromoCode(MainApplication.getContext(), promo_code);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                                // The shown total adds the tip to the payment, e.g. 74.5 plus a
                                // tip of 5 is shown as 79.5 in the precision format.
                                String string_25 = CustomerUtils.precision.format(paymentAmount);
                                String string_tip = string_25;
                                if (mCompany_tip_value != null) {
                                    string_tip = CustomerUtils.precision.format(paymentAmount + mCompany_tip_value.getTip_amount());
                                }
                                showMessage(getResources().getString(R.string.Success), getResources().getString(R.string.payment_of) + CustomerUtils.fromHtml(currency_symbol) + string_tip + "  " + getResources().getString(R.string.processed_successfully), true
                                );
                                break;
                            // A fully paid result goes through the same path as an error: reset,
                            // dismiss the progress and show the error dialog.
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
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                    isSave = false;
                    errorDialog();
                }
            }
        });
        thread.start();
    }

    /**
     * Forwards the payment token and comment to the server thread. If saving is ticked, it then
     * starts a separate tokenization for storage instead of reusing this token.
     */
    @Override
    public void onSuccess(PaymentInfo paymentInfo, PaymentToken paymentToken) {
        String token = paymentToken.getTokenId();
        sendAddPaymentData(token, edComment.getText().toString());
        if (s_save_card.isChecked()) {
            performSaveCard();
        }
        Log.i("Token_token", "token received");
    }

    /**
     * Undoes the submit state (progress ring and isSave), logs the error message and description,
     * then shows the error dialog.
     */
    @Override
    public void onError(PaymentInfo paymentInfo, com.sytemex.android.models.Error error) {
        MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
        isSave = false;
        Log.i("Token_token", "error : " + error.getMessage() + "\n" + error.getErrorDescription());
        errorDialog();
    }

    /**
     * Gives live feedback while the user types. It never blocks submission, because checkData
     * repeats the stricter checks on submit.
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
                    if (edCardNumber.getText().toString().length() <= 0) {
                        til_card_number.setError(getString(R.string.please_fill_in_card_number));
                    } else {
                        til_card_number.setErrorEnabled(false);
                    }
                    // The new text and the field are also passed to
                    // CustomerUtils.cardNumberValidation.
                    CustomerUtils.cardNumberValidation(editable.toString(), edCardNumber);
                    break;
                case R.id.ed_cvn:
                    // The live CVN check flags only an empty field, unlike the 3-character minimum
                    // that checkData applies.
                    if (edCvn.getText().toString().length() <= 0) {
                        tv_error_cvn.setText(getString(R.string.the_security_code_entered_is_invalid));
                    } else {
                        tv_error_cvn.setText("");
                    }
                    break;
                case R.id.ed_expiry_month:
                    // The expiry message is cleared only when both month and year have text.
                    if (ed_expiry_month.getText().toString().length() > 0 && ed_expiry_year.getText().toString().length() > 0) {
                        tv_error_expDate_exMonth_cvn.setText("");
                    } else {
                        tv_error_expDate_exMonth_cvn.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
                    }
                    break;
                case R.id.ed_expiry_year:
                    if (ed_expiry_month.getText().toString().length() > 0 && ed_expiry_year.getText().toString().length() > 0) {
                        tv_error_expDate_exMonth_cvn.setText("");
                        // Uses the same two-digit year comparison as checkData. A year that does
                        // not parse is ignored here and caught on submit.
                        try {
                            String yearFromCal = ed_expiry_year.getText().toString();
                            Calendar now = Calendar.getInstance();
                            String nowYear = String.valueOf(now.get(Calendar.YEAR));
                            String yy = nowYear.substring(2);
                            if (Integer.parseInt(yearFromCal) < Integer.parseInt(yy)) {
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
     * Stores the card on a background thread. The card type comes from the one-argument
     * cardNumberValidation, and the title is the "personal" string. The customer id comes from
     * preferences, 0 if missing. The response is not read, so nothing is shown to the user.
     */
    private void sendCreditCardInfo(String token, String cardNo) {
        final String cardTitle = MainApplication.sLastActivity.getString(R.string.personal);
        final String finalCardNo = cardNo;
        final String finalToken = token;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences preferences = getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE);
                int customerId = preferences.getInt("customer_id", 0);
                FormBody.Builder builder = new FormBody.Builder();
                builder.add("company_name", Constants.COMPANY_NAME);
                builder.add("company_id", Constants.COMPANY_ID);
                builder.add("user_role", "customer");
                builder.add("card_type", CustomerUtils.cardNumberValidation(finalCardNo));
                builder.add("card_title", cardTitle);
                builder.add("token", "" + finalToken);
                builder.add("customer_id", "" + customerId);
                builder.add("is_logged_in", "1");
                builder.add("access_token", accessToken);
                RequestWrapper.postCustomerGateWayAddPayment(builder);
            }
        });
        thread.start();
    }

    /**
     * Fetches the terms only when the app reports a connection. A dialog appears only for an
     * authorised, non-blank result, and the other checked outcomes just hide the progress.
     */
    private void getTermsAndConditions() {
        if (MainApplication.isConnected) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Posted through the last activity's UI thread, because this runs on the
                        // worker thread.
                        showProgress();
                        final CustomerTermsAndConditionsResponse customerTermsAndConditionsResponse = RequestWrapper.getTermsAndConditions(booking.getCustomer().getId());
                        if (customerTermsAndConditionsResponse != null) {
                            if (customerTermsAndConditionsResponse.getAuthrezed()) {
                                if (!customerTermsAndConditionsResponse.getResult().trim().equalsIgnoreCase("")) {
                                    dismissProgress();
                                    if (MainApplication.sLastActivity != null) {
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
                        } else {
                            dismissProgress();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
            thread.start();
        } else {
            dismissProgress();
        }
    }

    /**
     * Posts to the UI thread so background threads can call it.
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
     * Posts to the UI thread, which lets the terms thread call it.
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
     * Handles only the card scan request (555). On success it copies the number and holder name
     * into the form, and a missing card or name gives empty strings. setText also passes through
     * the name field's filter, so a scanned name with characters other than letters and spaces is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 555) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Card card = data.getParcelableExtra("RESULT_PAYCARDS_CARD");
                    String cardNumber = "";
                    String cardHolderName = "";
                    if (card != null) {
                        cardNumber = card.getCardNumber();
                        if (card.getCardHolderName() != null) {
                            cardHolderName = card.getCardHolderName();
                        }
                    }
                    edCardNumber.setText(cardNumber);
                    edCardName.setText(cardHolderName);
                }
            } else if (resultCode == RESULT_CANCELED) {
                Log.i(TAG, "Scan canceled");
            } else {
                Log.i(TAG, "Scan failed");
            }
        }
    }
}
