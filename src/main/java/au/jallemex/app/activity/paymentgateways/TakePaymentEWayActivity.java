/*
 * Takes a card payment toward one booking's outstanding balance. onCreate loads the booking,
 * invoice and customer from the "bookingID" extra, pre-fills the amount with quote minus paid, and
 * wires the validation, tip, terms and card-scan handlers. On submit, checkData validates,
 * collectData copies the form into fields, and HttpAsyncTask reads those fields on a background
 * thread: it encrypts the card number and CVN, submits a purchase through RapidAPI, then records
 * the payment on the app server via sendAddPaymentData. The isSave flag, set by
 * changeSubmitButtonState and the payment paths, makes onBackPressed refuse to close while a
 * payment is in flight.
 */
package au.jallemex.app.activity.paymentgateways;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import okhttp3.FormBody;

/**
 * The activity's fields are the only channel between the UI thread and HttpAsyncTask: views are
 * read on the UI thread in collectData, and the task reads the resulting plain fields rather than
 * touching the views.
 */
public class TakePaymentEWayActivity extends BaseActivity {

    Toolbar myToolbar;
    EditText tvAmount;
    TextView tvCurrency, tvSubmit;
    TextInputEditText edCardName, edCardNumber, ed_expiry_month, ed_expiry_year, edCvn;
    TextView edComment;
    TextView tvWhatsThis, tv_scan_card;
    TextView tvAmountError, taBack, tv_error_expDate_exMonth_cvn, tv_error_cvn;
    TextView txtTitle;
    TextInputLayout til_card_name, til_card_number;
    TextView tv_submit, tv_add_payment;
    TextView tv_add_tip, tv_tip_message;
    /**
     * bookingID stays 0 when the intent has no extra; color is the tint used for the submit button
     * background and for the dimmed add-payment button.
     */
    int bookingID, color;
    Booking booking;
    Invoice invoice;
    /**
     * Snapshot of the form, written by collectData just before the task starts; the background
     * payment code reads these values, so they must be set before execute is called.
     */
    String cardNumber, cardName, expMonth, expYear, CVN, comment;
    Customer customer;
    /**
     * Amount typed by the user, excluding any tip; getPaymentAmount refreshes it both when the tip
     * dialog opens and in collectData.
     */
    double paymentAmount;
    /**
     * Mirrors the agreement checkbox through its change listener; checkData refuses submission
     * while it is false.
     */
    boolean termsAgreed = false;
    LinearLayout activityTakePayment, ll_add_tip;
    CheckBox checkbox_agree_payment;
    TextView tv_terms;
    ProgressBar pb_payment_terms, pb_submit;
    private String TAG = "TakePaymentEWayActivity";

    /**
     * Builds the whole screen and attaches every handler; the later listeners dereference booking,
     * so the lookups near the top must succeed for the screen to work.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_payment);
        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        tvAmount = (EditText) findViewById(R.id.tv_amount);
        tvAmountError = (TextView) findViewById(R.id.activity_take_payment_tvAmountError);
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
        pb_submit = (ProgressBar) findViewById(R.id.pb_submit);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        tvSubmit = (TextView) findViewById(R.id.actionbar_add_refund_tvRefund);
        taBack = (TextView) findViewById(R.id.ta_back);
        tv_scan_card = (TextView) findViewById(R.id.tv_scan_card);

        // Each field gets its own GenericTextWatcher instance, which switches on the view id to
        // show or clear that field's error while the user types.
        edCardNumber.addTextChangedListener(new GenericTextWatcher(edCardNumber));
        edCardName.addTextChangedListener(new GenericTextWatcher(edCardName));
        ed_expiry_year.addTextChangedListener(new GenericTextWatcher(ed_expiry_year));
        ed_expiry_month.addTextChangedListener(new GenericTextWatcher(ed_expiry_month));
        edCvn.addTextChangedListener(new GenericTextWatcher(edCvn));
        
        pb_payment_terms = (ProgressBar) findViewById(R.id.pb_payment_terms);
        tv_terms = (TextView) findViewById(R.id.tv_terms);
        checkbox_agree_payment = (CheckBox) findViewById(R.id.checkbox_agree_payment);
        tv_add_tip = (TextView) findViewById(R.id.tv_add_tip);
        tv_tip_message = (TextView) findViewById(R.id.tv_tip_message);
        ll_add_tip = (LinearLayout) findViewById(R.id.ll_add_tip);

        // The agreement sentence is a plain prefix with the company name, followed by the terms
        // phrase in a coloured span; the span only colours the text, and clicks are handled by the
        // listener on the whole tv_terms view.
        String sTermConditions1 = getString(R.string.i_agree_payment) + " " + MainApplication.getLoginUser().getCompany_name() + " ";
        String sTermConditions2 = getString(R.string.terms_and_conditions);

        SpannableStringBuilder builder = new SpannableStringBuilder();

        SpannableString clickableString = new SpannableString(sTermConditions2);
        clickableString.setSpan(new ForegroundColorSpan(0xFF15AEEF), 0, sTermConditions2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(sTermConditions1);
        builder.append(clickableString);

        tv_terms.setText(builder, EditText.BufferType.SPANNABLE);

        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);

        // Loads the booking, its invoice and its customer; the invoice number and customer details
        // are used later by the payment task.
        try {
            if (getIntent() != null) {
                bookingID = getIntent().getIntExtra("bookingID", 0);
            }
            booking = Booking.getByID(bookingID);
            invoice = Invoice.getInvoiceByBookingID(booking.getId());
            customer = booking.getCustomer();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any touch-down or touch-up on the scroll area hides the keyboard; returning false leaves
        // the event unconsumed so the ScrollView still scrolls.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN || MotionEvent.ACTION_UP == event.getAction()) {
                    Utils.hideMyKeyboard(v);
                }
                return false;

            }
        });

        txtTitle.setText(Utils.capitalizeEachWord(getResources().getString(R.string.submit_payment)));
        tvSubmit.setVisibility(View.GONE);

        // display balance amount
        double balance = booking.getQoute() - booking.getPaid_amount();
        // balanceDue is the cap that the amount watcher and checkAmount compare against. It first
        // takes the raw difference, then the value parsed back from the formatted text, so the cap
        // matches exactly what the field shows; e.g. quote 200 and paid 50 give 150, shown in the
        // field and used as the cap. If parsing fails, the raw difference stays.
        balanceDue = balance;
        String balanceFormated = Utils.precision5.format(balance);
        try {
            balanceDue = Double.parseDouble(balanceFormated);
        } catch (Exception e) {
            e.printStackTrace();
        }
        tvAmount.setText(balanceFormated);
        // Puts the cursor after the pre-filled amount so the user can edit from the end.
        tvAmount.setSelection(tvAmount.getText().length());
        // The gateway public key comes from the logged-in user and must be set before any RapidAPI
        // call made by the task.
        if (MainApplication.getLoginUser() != null) {
            RapidAPI.setPublicAPIKey(MainApplication.getLoginUser().getPublicAPIKey());
        }
        RapidAPI.setRapidEndpoint("https://api.ewaypayments.com/");

        try {
            // The tip row appears only when the user allows customer tips; otherwise
            // mCompany_tip_value stays null and neither the gateway total nor the server form
            // includes a tip.
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isAllow_customers_tip()) {
                ll_add_tip.setVisibility(View.VISIBLE);
                if (MainApplication.getLoginUser().getTip_message() != null && !MainApplication.getLoginUser().getTip_message().equalsIgnoreCase("")) {
                    tv_tip_message.setText(MainApplication.getLoginUser().getTip_message());
                }

                tv_add_tip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The amount is re-read from the field before the dialog opens, so the
                            // dialog and the combined total below use what is currently typed.
                            paymentAmount = getPaymentAmount();
                            AddTipsDialog.getInstance(TakePaymentEWayActivity.this, "contractor", paymentAmount, new AddTipsDialog.onSaveTip() {
                                @Override
                                public void onSuccess(CompanyTipValues companyTipValues, double tip_tax_rate) {
                                    try {
                                        if (companyTipValues != null) {
                                            mCompany_tip_value = companyTipValues;
                                            mTip_tax_rate_value = tip_tax_rate;
                                            tv_tip_message.setVisibility(View.GONE);
                                            String display_currency = Utils.fromHtml(MainApplication.getLoginUser().getCurrency_symbol()).toString();
                                            String sTipPrecision = "+ " + display_currency + Utils.precision.format(mCompany_tip_value.getTip_amount()) + " " + getString(R.string.tip) + " " + getString(R.string.tap_to_edit) + "<br><b>" + display_currency + Utils.precision.format(paymentAmount + mCompany_tip_value.getTip_amount())
                                                    + " " + getString(R.string.payment_including_tip) + "</b>";
                                            tv_add_tip.setText(Utils.fromHtml(sTipPrecision));

                                        } else {
                                            // A null result resets the tax rate and restores the
                                            // prompt text and, if configured, the tip message.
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

        // Removing special characters from edit text
        InputFilter filter = new InputFilter() {
            // Lets an insertion through only when the whole inserted chunk is letters and spaces;
            // any other chunk is dropped entirely, so pasting "Jo3" inserts nothing. Deletions
            // arrive as an empty source and pass unchanged.
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.equals("")) { // for backspace
                    return source;
                }
                if (source.toString().matches("[a-zA-Z ]+")) {
                    return source;
                }
                return "";
            }
        };
        edCardName.setFilters(new InputFilter[]{filter});

        // This will not allow to write more than two digits after decimal point
        tvAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});
        // watcher1 shows the over-balance error live while the amount is edited.
        tvAmount.addTextChangedListener(watcher1);

        tv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button is disabled before validation to block double taps; it is re-enabled
                // at once if validation fails, and otherwise stays disabled until the task gets a
                // gateway answer.
                changeSubmitButtonState(false);

                if (checkData()) {
                    MsgWrapper.showRingProgress(pb_submit, tv_submit);
                    // collectData must run before execute because doInBackground reads the copied
                    // fields, not the views.
                    collectData();
                    new HttpAsyncTask().execute();
                } else {
                    changeSubmitButtonState(true);
                }
            }
        });

        tv_add_payment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches to manual payment entry for the same booking and invoice;
                // FLAG_ACTIVITY_FORWARD_RESULT passes any pending result request on to the new
                // screen, and this one finishes.
                if (MainApplication.isConnected) {
                    Intent i = new Intent(MainApplication.sLastActivity, AddPaymentActivity.class);
                    i.putExtra("bookingID", booking.getId());
                    i.putExtra("invoiceID", booking.getInvoices().getId());
                    i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivity(i);
                    finish();
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });


        // The checkbox only updates termsAgreed; nothing is checked until submit.
        checkbox_agree_payment.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                termsAgreed = isChecked;
            }
        });
        // A tap anywhere on the agreement text fetches the terms from the server.
        tv_terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPaymentTerms();
            }
        });

        try {
            // The primary colour is used for button tinting; if the lookup or the currency label
            // fails, a fixed fallback colour is used instead.
            color = ContextCompat.getColor(this, R.color.colorPrimary);
            tvCurrency.setText(Utils.setCurrency());
        } catch (Exception e) {
            color = Color.parseColor("#15aeef");
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Both values go through Utils.roundTwoDecimals before the comparison. When paid is at
        // least the quote, setColorEnableDisable dims the add-payment button's colours; its
        // enabled state is not changed here.
        double paid = Utils.roundTwoDecimals(booking.getPaid_amount());
        double qoute = Utils.roundTwoDecimals(booking.getQoute());
        if (paid >= qoute) {
            setColorEnableDisable(false, color);
        } else {
            tv_add_payment.setEnabled(true);
        }

        tvWhatsThis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSecurityCodeDialog();
            }
        });

        tv_scan_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the card scanner; its result comes back in onActivityResult under the same
                // request code.
                final Intent scanIntent = new ScanCardIntent.Builder(TakePaymentEWayActivity.this).build();

                // Start scanning
                startActivityForResult(scanIntent, 555);
            }
        });
    }

    /**
     * Fades the add-payment button: the background alpha drops to 50 of 255, and the text colour
     * set last is the passed colour at alpha 50, which replaces the white set just before.
     */
    private void setColorEnableDisable(boolean isNotSaveMode, int color) {
        try {
            tv_add_payment.setTextColor(ContextCompat.getColor(this, R.color.white));
            tv_add_payment.getBackground().setAlpha(50);
            tv_add_payment.setTextColor(ColorUtils.setAlphaComponent(color, 50));
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Returns true for any string Double.valueOf accepts and false when it throws
     * NumberFormatException; e.g. "12.5" and "12." are true and "" is false. The parsed value is
     * also logged.
     */
    public boolean isDouble(String amount) {
        try {
            double d = Double.valueOf(amount);
            Log.i("x", "" + d);
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }


    /**
     * balanceDue is set in onCreate and read by the amount checks. isSave is the busy flag: while
     * it is true, onBackPressed shows a wait message instead of closing.
     */
    double balanceDue = 0;
    boolean isSave = false;

    private final TextWatcher watcher1 = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        // Re-checks the amount against balanceDue after every edit. When the field becomes empty,
        // the error view is left as it was.
        @Override
        public void afterTextChanged(Editable editable) {
            // A leading dot is rewritten to "0.". setText triggers this watcher again, and the new
            // text no longer starts with a dot, so the second run takes the normal branch; e.g.
            // typing "." gives "0.", which parses to 0.0 and hides the error.
            if (tvAmount.getText().toString().startsWith(".")) {
                tvAmount.setText("0.");
                tvAmount.setSelection(tvAmount.getText().length());
                double getPayment = Double.parseDouble(tvAmount.getText().toString());
                if (getPayment > balanceDue) {
                    tvAmountError.setVisibility(View.VISIBLE);
                } else {
                    tvAmountError.setVisibility(View.GONE);
                }

            } else {
                // Parsable text is compared with the cap; e.g. with a balance of 150, "150" hides
                // the error and "150.5" shows it.
                if (editable.length() > 0 && isDouble(tvAmount.getText().toString())) {
                    double getPayment = Double.parseDouble(tvAmount.getText().toString());
                    if (getPayment > balanceDue) {
                        tvAmountError.setVisibility(View.VISIBLE);
                        checkAmount();
                    } else {
                        tvAmountError.setVisibility(View.GONE);
                    }

                } else {
                    if (editable.length() > 0) {
                        double getPayment = Utils.tokenizeNumber(tvAmount.getText().toString());
                        if (getPayment > balanceDue) {
                            tvAmountError.setVisibility(View.VISIBLE);
                            checkAmount();
                        } else {
                            tvAmountError.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    };

    /**
     * Valid when the parsed amount is at most balanceDue, so paying exactly the balance is
     * allowed; e.g. 150 against 150 is true and 150.01 is false. Callers check for non-empty text
     * first.
     */
    private boolean checkAmount() {
        boolean isAmountValid = false;
        if (isDouble(tvAmount.getText().toString())) {
            double getPayment = Double.parseDouble(tvAmount.getText().toString());
            if (getPayment > balanceDue) {
                isAmountValid = false;
            } else {
                isAmountValid = true;
            }
        } else {
            double getPayment = Utils.tokenizeNumber(tvAmount.getText().toString());
            if (getPayment > balanceDue) {
                isAmountValid = false;
            } else {
                isAmountValid = true;
            }
        }
        return isAmountValid;
    }

    /**
     * Converts the field text with Utils.tokenizeNumber and also stores the result in
     * paymentAmount as a side effect.
     */
    private double getPaymentAmount() {
        double newQuote = Utils.tokenizeNumber(tvAmount.getText().toString());
        paymentAmount = newQuote;
        return paymentAmount;
    }

    /**
     * Posted to the UI thread so the background task can call it too. Disabling also sets isSave,
     * which blocks back navigation; enabling clears it. Both buttons are toggled together.
     */
    private void changeSubmitButtonState(Boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!enable) {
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
     * Re-enables submission and shows a generic failure dialog only while this screen is the one
     * recorded in sLastActivity by onResume. Both buttons only dismiss it; the user submits again
     * with the submit button.
     */
    public void errorDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    changeSubmitButtonState(true);
                    if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof TakePaymentEWayActivity) {
                        AlertDialog show = new AlertDialog.Builder(TakePaymentEWayActivity.this)
                                .setTitle(getResources().getString(R.string.something_went_wrong))
                                .setMessage(getResources().getString(R.string.something_went_wrong_disc))

                                // Specifying a listener allows you to take an action before dismissing the dialog.
                                // The dialog is automatically dismissed when a dialog button is clicked.
                                .setPositiveButton(getResources().getString(R.string.retryc), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })

                                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create();
                        show.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    /**
     * Explains the security code; the positive button also clears the CVN field.
     */
    private void showSecurityCodeDialog() {
        try {
            AlertDialog show = new AlertDialog.Builder(TakePaymentEWayActivity.this)
                    .setTitle(getResources().getString(R.string.security_code))
                    .setMessage(getResources().getString(R.string.card_verification_number))
                    // Specifying a listener allows you to take an action before dismissing the dialog.
                    // The dialog is automatically dismissed when a dialog button is clicked.
                    .setPositiveButton(getResources().getString(R.string.resetc), new DialogInterface.OnClickListener() {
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
                    })
                    .create();
            show.show();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The tip picked in AddTipsDialog and its tax rate; a null tip means the tip fields are left
     * out of the server form and nothing is added to the gateway total.
     */
    CompanyTipValues mCompany_tip_value;
    double mTip_tax_rate_value = 0;

    /**
     * Runs on the task's background thread after the gateway accepts the card, and posts the
     * payment record with the gateway access code. The amount sent excludes the tip, which travels
     * in separate fields. It returns "successful" after opening PaymentCompleteActivity, null
     * after showing the server message when the booking is already fully paid or after showing the
     * failure dialog on a server error, and "" otherwise; onPostExecute treats null or a result
     * containing "successful" as handled and any other result as a failure.
     */
    public String sendAddPaymentData(String mTransactionId) {
        try {
            FormBody.Builder formBody = new FormBody.Builder();
            // The received date is the device's current time at submission.
            formBody.add("received_date", Utils.sdfDateTime24hours.format(Calendar.getInstance().getTime()));
            formBody.add("bank_charges", "0");
            formBody.add("amount", "" + paymentAmount);
            formBody.add("description", "" + Utils.fixRequestObjects("" + comment));
            formBody.add("reference", "");
            formBody.add("amount_withheld", "0");
            formBody.add("withholding_tax", "0");
            formBody.add("is_acknowledgment", "0");
            formBody.add("use_default_payment_type", "1");
            formBody.add("booking_id", "" + bookingID);
            formBody.add("access_code", "" + mTransactionId);

            // company_tips_setting joins the tip amount and tip type with a space when a type is
            // present, and is "0" when the type is empty or null.
            if (mCompany_tip_value != null) {
                if (mCompany_tip_value.getTip_type() != null && !mCompany_tip_value.getTip_type().equalsIgnoreCase("")) {
                    formBody.add("company_tips_setting", mCompany_tip_value.getTip_amount() + " " + mCompany_tip_value.getTip_type());
                } else {
                    formBody.add("company_tips_setting", "0");
                }
                formBody.add("tip_tax_rate", "" + mTip_tax_rate_value);
                formBody.add("tip_amount", "" + mCompany_tip_value.getTip_amount());
            }

            AddPaymentResponse response = RequestWrapper.postAddPayment(formBody);

            if (response != null) {
                AddPaymentResponse.ResultObject resultObject = response.getResultObject();
                // A null response skips the switch and falls through to the empty return.
                switch (resultObject.getType()) {

                    case success:
                        isSave = true;
                        // Bookings returned by the server are saved locally, so the stored paid
                        // amount reflects this payment before the completion screen opens.
                        if (resultObject.getResultAllBookingObject() != null) {
                            ArrayList<Booking> listBooking = resultObject.getResultAllBookingObject().getBookings();
                            if (listBooking != null && listBooking.size() > 0) {
                                Booking.saveBookings(listBooking);
                            }
                        }
                        MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                        Intent i = new Intent(MainApplication.sLastActivity, PaymentCompleteActivity.class);
                        i.putExtra("booking_id", booking.getId());
                        startActivity(i);
                        finish();
                        return "successful";
                    case fully_Paid:
                        changeSubmitButtonState(true);
                        MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                        MsgWrapper.MsgShowValidationDialog("" + resultObject.getMessage());
                        return null;
                    case error:
                        isSave = true;
                        MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                        errorDialog();
                        return null;
                }
            }
        } catch (Exception e) {
            isSave = true;
            FirebaseCrashlytics.getInstance().recordException(e);
            MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Card number, CVN and name are replaced by "0" when empty. Because checkData already rejects
     * an empty number or name and a CVN shorter than three characters, the substitution only
     * matters if this is called without validating first. Expiry fields and the comment are copied
     * as typed.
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
     * Runs every check rather than stopping at the first failure, so all field errors show at
     * once. Amount: non-empty and at most balanceDue. Expiry: a two-character month no greater
     * than 12 and a two-character year; e.g. month "7" or "13" fails and "07" with "26" passes.
     * The terms check comes last.
     */
    private boolean checkData() {
        boolean valid = true;

        tv_error_expDate_exMonth_cvn.setText("");
        tv_error_cvn.setText("");
        if (tvAmount.getText().length() > 0 && checkAmount()) {
            valid = true;
        } else {
            valid = false;
        }
        if (edCardNumber.getText().toString().length() <= 0) {
            til_card_number.setError(getString(R.string.please_fill_in_card_number));
            valid = false;
        } else {
            til_card_number.setErrorEnabled(false);
        }

        if (edCardName.getText().toString().length() <= 0) {
            til_card_name.setError(getString(R.string.please_enter_the_cardholder_name));
            valid = false;
        } else {
            til_card_name.setErrorEnabled(false);
        }

        if (edCvn.getText().toString().length() < 3) {
            tv_error_cvn.setText(getString(R.string.the_security_code_entered_is_invalid));
            valid = false;
        }

        String exptDate = ed_expiry_month.getText().toString();
        if (exptDate.length() != 2 || Integer.parseInt(exptDate) < 1 || Integer.parseInt(exptDate) > 12 || ed_expiry_year.getText().toString().length() != 2) {
            tv_error_expDate_exMonth_cvn.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
            valid = false;
        }

        // Both error labels are shown or hidden by the overall result, so a failure elsewhere,
        // such as the amount, also reveals them, with whatever text the checks above left in them.
        if (!valid) {
            tv_error_expDate_exMonth_cvn.setVisibility(View.VISIBLE);
            tv_error_cvn.setVisibility(View.VISIBLE);
        } else {
            tv_error_expDate_exMonth_cvn.setVisibility(View.GONE);
            tv_error_cvn.setVisibility(View.GONE);
        }

        if (!termsAgreed) {
            Snackbar.make(tv_submit, getString(R.string.i_agree_payment_validation), Snackbar.LENGTH_LONG).show();
            valid = false;
        }
        return valid;
    }

    /**
     * While isSave is set, back only shows a wait message, so the screen cannot close during a
     * payment.
     */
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
     * A scan result fills the card number and holder. A missing holder name becomes an empty
     * string, and a missing card clears both fields. Setting the text fires the GenericTextWatcher
     * checks.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 555) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String cardNo = "";
                    String cardHolder = "";
                    // Get the card from the data
                    final Card card = data.getParcelableExtra("RESULT_PAYCARDS_CARD");
                    if (card != null) {
                        cardNo = card.getCardNumber();
                        cardHolder = card.getCardHolderName() == null ? "" : card.getCardHolderName();
                    }
                    edCardNumber.setText(cardNo);
                    edCardName.setText(cardHolder);
                }
            } else if (resultCode == RESULT_CANCELED) {
                Log.i(TAG, "Scan canceled");
            } else {
                Log.i(TAG, "Scan failed");
            }
        }
    }

    /**
     * Returns "0" for null or empty input and the input itself otherwise.
     */
    private String noNullObjects(String getString) {
        if (getString == null || getString.isEmpty()) {
            getString = "0";
        }
        return getString;
    }

    /**
     * The background part encrypts the card, builds and submits the transaction, then records the
     * payment. The returned string decides success or failure in onPostExecute.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {

        String errorMessage;

        @Override
        protected String doInBackground(String... params) {

            // Create Object
            CardDetails myCreditCardInfo = new CardDetails();
            myCreditCardInfo.setName(cardName);
            myCreditCardInfo.setExpiryMonth(expMonth);
            myCreditCardInfo.setExpiryYear(expYear);

            try {
                // Encrypt all sensitive information
                EncryptItemsResponse eway_token_response = encryptCard(cardNumber, CVN);
                if (eway_token_response.getErrors() != null) {
                    return errorHandler(RapidAPI.userMessage(Locale.getDefault().getLanguage(), eway_token_response.getErrors()).getErrorMessages());
                }
                myCreditCardInfo.setNumber(eway_token_response.getItems().get(0).getValue());
                myCreditCardInfo.setCVN(eway_token_response.getItems().get(1).getValue());

                // Create object for customer
                com.fenlazo.payment.sdk.data.beans.Customer myCust = new com.fenlazo.payment.sdk.data.beans.Customer();
                // Customer details come from the locally stored booking customer and are sent with
                // the card to the gateway.
                myCust.setFirstName("" + customer.getFirst_name1());
                myCust.setLastName("" + customer.getLast_name1());
                myCust.setEmail(customer.getEmail1());
                myCust.setMobile(customer.getMobile1());
                myCust.setPhone(customer.getPhone1());
                myCust.setCardDetails(myCreditCardInfo);

                // Extra info about the customer
                Address custAddr = new Address();
                custAddr.setCity(customer.getCity());
                custAddr.setPostalCode(customer.getPostcode());
                custAddr.setState(customer.getState());
                custAddr.setStreet1(customer.getStreet_address());

                myCust.setAddress(custAddr);

                //Create object for payment
                Payment myPayment = new Payment();
                // The currency code is fixed and does not depend on the user's configured currency
                // symbol.
                myPayment.setCurrencyCode("AUD");

                double totalAmount = paymentAmount;

                // Math.round rather than an int cast, because a product such as 19.99 × 100 can
                // land just below 1999 in binary floating point; rounding gives 1999. The tip is
                // converted to cents separately and added, e.g. 100.00 and a tip of 12.50 give
                // 10000 + 1250 = 11250.
                double amount = totalAmount * 100; // for example if total amount is $123.45 then you should assign 12345 in this parameter
                int payment_amount = (int) Math.round(amount);
                if (mCompany_tip_value != null) {
                    double tip_amount = mCompany_tip_value.getTip_amount() * 100;
                    int tip_amount_int = (int) Math.round(tip_amount);
                    payment_amount = payment_amount + tip_amount_int;
                }
                myPayment.setTotalAmount(payment_amount);
                // A fresh random reference is made for each submission; the invoice number comes
                // from the invoice loaded in onCreate.
                myPayment.setInvoiceReference(UUID.randomUUID().toString());
                myPayment.setInvoiceDescription(comment);
                myPayment.setInvoiceNumber(invoice.getInvoice_number());

                //Create object for transaction
                Transaction myTransaction = new Transaction();
                // The transaction is a purchase combining the customer, with the encrypted card,
                // and the payment.
                myTransaction.setCustomer(myCust);
                myTransaction.setTransactionType(TransactionType.Purchase);
                myTransaction.setPayment(myPayment);

                //Make call to the eWAY gateway
                SubmitPayResponse payResponse = (SubmitPayResponse) RapidAPI.submitPayment(myTransaction).body();

                // Reached once the gateway has answered, whatever the outcome; it re-enables the
                // buttons and clears isSave before the result is inspected.
                changeSubmitButtonState(true);
                if (payResponse == null) {
                    Utils.hideMyKeyboard(rootView);
                    MsgWrapper.MsgShowValidationDialog(getString(R.string.payment_failed_due_to_an_unexpected_error));
                    return errorMessage;
                } else if (payResponse.getErrors() != null) {
                    errorMessage = errorHandler(RapidAPI.userMessage(Locale.getDefault().getLanguage(), payResponse.getErrors()).getErrorMessages());
                    return errorMessage;
                } else {
                    Log.i(TAG, "Succeed. Submission ID is: " + payResponse.getAccessCode() + "\n " + payResponse.getStatus());

                    // Only the gateway access code links the card charge to the server record.
                    return sendAddPaymentData(payResponse.getAccessCode());
                }

            } catch (RapidConfigurationException e) {
                e.printStackTrace();
                return "";
            } catch (Exception e) {
                e.printStackTrace();
                isSave = false;
                return errorMessage;
            }
        }

        /**
         * Prefixes each message with "- " and ends it with a newline; e.g. one message "Invalid
         * card" gives "- Invalid card\n". A null list gives "".
         */
        private String errorHandler(List<String> errorList) {
            StringBuilder error = new StringBuilder();
            if (errorList != null) {
                for (String s : errorList) {
                    error.append("- ").append(s).append("\n");
                }
            }
            return error.toString();
        }

        /**
         * Sends both values in one request; the add order must match the indexes read back in
         * doInBackground.
         */
        private EncryptItemsResponse encryptCard(String cardNumber, String cardCVN) throws IOException, RapidConfigurationException {
            List<NVPair> stringToEncryptedList = new ArrayList<>();
            stringToEncryptedList.add(new NVPair("Card", cardNumber));
            stringToEncryptedList.add(new NVPair("CVN", cardCVN));

            return (EncryptItemsResponse) RapidAPI.encryptValues(stringToEncryptedList).body();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on the UI thread: it hides the progress ring, then treats a null result or one
         * containing "successful" as success, showing an offline note if disconnected; any other
         * result opens errorDialog.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
            if (result == null || result.contains("successful")) {
                if (MainApplication.isConnected == false) {
                    MsgWrapper.showSnackBar(activityTakePayment, getResources().getString(R.string.Offline_mode_payment));
                }
            } else {
                errorDialog();
            }
        }
    }

    /**
     * Records this screen as the current activity; errorDialog's guard, the intents and
     * getPaymentTerms all go through sLastActivity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MainApplication.sLastActivity = this;
    }


    /**
     * Online, it fetches the terms on a new thread with the user's access token and posts the
     * outcome to the UI thread of sLastActivity. Type "text" opens PaymentTermsDialog; type "file"
     * opens the returned value as a URI in a viewer; any other type just hides the spinner.
     * Offline, it shows a no-connection message.
     */
    private void getPaymentTerms() {
        if (MainApplication.isConnected) {
            pb_payment_terms.setVisibility(View.VISIBLE);
            Thread threadLocal = new Thread(new Runnable() {
                @Override
                public void run() {

                    PaymentTerms paymentTerms = RequestWrapper.getPaymentTerms(MainApplication.getLoginUser().getAccess_token());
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
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(paymentTerms.getPaymentTerms()));
                                        startActivity(browserIntent);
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
            });
            threadLocal.start();
        } else {
            pb_payment_terms.setVisibility(View.GONE);
            MsgWrapper.MsgNoInternetConnection();
        }
    }

    /**
     * One watcher class serves five fields and picks its check by the id of the view it was built
     * with; these checks only show hints, and checkData remains the gate for submission.
     */
    private class GenericTextWatcher implements TextWatcher {
        private View view;

        private GenericTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        /**
         * Card number: error when empty, plus Utils.cardNumberValidation on the new text. Expiry:
         * the message clears once both month and year are non-empty, and the two-digit rule is
         * enforced only in checkData. CVN: any non-empty text clears its message, and the
         * three-character minimum is checked only in checkData.
         */
        @Override
        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.ed_card_number:
                    if (edCardNumber.getText().toString().length() <= 0) {
                        til_card_number.setError(getString(R.string.please_fill_in_card_number));
                    } else {
                        til_card_number.setErrorEnabled(false);
                    }
                    String str = editable.toString();
                    Utils.cardNumberValidation(str, edCardNumber);
                    break;
                case R.id.ed_card_name:
                    if (edCardName.getText().toString().length() <= 0) {
                        til_card_name.setError(getString(R.string.please_enter_the_cardholder_name));
                    } else {
                        til_card_name.setErrorEnabled(false);
                    }
                    break;
                case R.id.ed_expiry_month:
                    if (ed_expiry_month.getText().toString().length() > 0 && ed_expiry_year.getText().toString().length() > 0) {
                        tv_error_expDate_exMonth_cvn.setText("");
                    } else {
                        tv_error_expDate_exMonth_cvn.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
                    }
                    break;
                case R.id.ed_expiry_year:
                    if (ed_expiry_month.getText().toString().length() > 0 && ed_expiry_year.getText().toString().length() > 0) {
                        tv_error_expDate_exMonth_cvn.setText("");
                    } else {
                        tv_error_expDate_exMonth_cvn.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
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
}
