/*
 * Takes a card payment for one booking through the Accept SDK and records it on the server.
 * onCreate binds the views and builds the terms label, afterInject loads the booking, invoice and
 * customer from the "bookingID" extra, and afterView wires listeners and builds the SDK client. On
 * submit, checkData validates the form, validatedAmount is captured and performPayment asks the
 * SDK for a token. The SDK answers through onEncryptionFinished or onErrorReceived, and the first
 * of these posts the token, amount, comment and optional tip on a background thread. isSave blocks
 * leaving while a payment runs, and MainApplication.sLastActivity, set in onResume, hosts the UI
 * work done from background threads.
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
import au.jallemex.app.contractorpaymentmethodAPI.ContractorAuthorizedNetAPI.ContractorAcceptSDKApiClient;
import au.jallemex.app.contractorpaymentmethodAPI.ContractorAuthorizedNetAPI.ContractorCardData;
import au.jallemex.app.contractorpaymentmethodAPI.ContractorAuthorizedNetAPI.ContractorClientKeyBasedMerchantAuthentication;
import au.jallemex.app.contractorpaymentmethodAPI.ContractorAuthorizedNetAPI.ContractorEncryptTransactionCallback;
import au.jallemex.app.contractorpaymentmethodAPI.ContractorAuthorizedNetAPI.ContractorEncryptTransactionObject;
import au.jallemex.app.contractorpaymentmethodAPI.ContractorAuthorizedNetAPI.ContractorErrorTransactionResponse;
import au.jallemex.app.contractorpaymentmethodAPI.ContractorAuthorizedNetAPI.ContractorTransactionObject;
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

import java.util.ArrayList;
import java.util.Calendar;

import net.authorize.acceptsdk.datamodel.transaction.TransactionType;
import net.authorize.acceptsdk.datamodel.transaction.response.EncryptTransactionResponse;

import okhttp3.FormBody;

public class TakePaymentAuthorizeNetActivity extends BaseActivity implements ContractorEncryptTransactionCallback {
    /**
     * Tip chosen in AddTipsDialog, or null for no tip; sendAuthorizedPaymentData adds the tip form
     * fields only when this is non-null.
     */
    CompanyTipValues mCompany_tip_value;
    TextView tv_add_tip, tv_tip_message;
    ViewGroup ll_add_tip;
    /**
     * Built from the runtime class of this instance, so it is the simple class name used in the
     * scan and descriptor log lines.
     */
    private String TAG = TakePaymentAuthorizeNetActivity.this.getClass().getSimpleName();
    TextView tv_submit;
    EditText tvAmount;
    TextView tvAmountError;
    TextInputEditText edCardNumber, edCardName;
    TextInputLayout til_card_name, til_card_number;
    ProgressBar pb_submit;
    TextView tvCurrency, tv_add_payment;
    TextInputEditText ed_expiry_month, ed_expiry_year, edCvn;
    TextView tvWhatsThis, tv_error_expDate_exMonth_cvn, tv_error_cvn, tv_scan_card;
    TextView edComment;
    Invoice invoice = null;
    /**
     * Quote minus paid amount, set in afterView; it is the upper bound that checkAmount and
     * watcher1 apply to the entered amount.
     */
    double balanceDue = 0.0;
    CheckBox checkbox_agree_payment;
    ProgressBar pb_payment_terms;
    TextView tv_terms;
    /**
     * True while a payment attempt is in progress; onBackPressed refuses to finish while it is
     * set, and every error path clears it again.
     */
    boolean isSave = false;
    /**
     * Mirrors checkbox_agree_payment; checkData rejects the submit while it is false.
     */
    boolean termsAgreed = false;
    /**
     * Primary color for the submit and add-payment button styling; afterView falls back to a fixed
     * hex value if anything in its lookup block throws.
     */
    int color, bookingID;
    /**
     * Tip tax amount handed back by AddTipsDialog, posted as tip_tax_rate and reset to 0.0 when
     * the tip is removed.
     */
    double mTip_tax_rate_value = 0.0;
    /**
     * Built in initializeMembersFromContext; it stays null if that construction threw, and
     * performPayment only catches the resulting NullPointerException.
     */
    private ContractorAcceptSDKApiClient apiClient;
    private ContractorClientKeyBasedMerchantAuthentication merchantAuthentication;
    Booking booking;
    Toolbar myToolbar;
    TextView txtTitle, tvSubmit, taBack;
    Customer customer;
    /**
     * Shared by the tip dialog, which shows it plus the tip, and by the upload thread, which
     * overwrites it with validatedAmount before posting.
     */
    double paymentAmount;
    /**
     * Amount read at the moment submit passed validation; this is what gets posted, not whatever
     * is in the field when the token returns.
     */
    double validatedAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_payment);

        this.myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(this.myToolbar);

        this.txtTitle = this.findViewById(R.id.txtTitle);
        this.tvSubmit = this.findViewById(R.id.actionbar_add_refund_tvRefund);
        this.taBack = this.findViewById(R.id.ta_back);

        tvAmount = this.findViewById(R.id.tv_amount);
        tvAmountError = this.findViewById(R.id.activity_take_payment_tvAmountError);

        edCardName = this.findViewById(R.id.ed_card_name);
        edCardNumber = this.findViewById(R.id.ed_card_number);

        til_card_name = this.findViewById(R.id.til_card_name);
        til_card_number = this.findViewById(R.id.til_card_number);

        tv_error_expDate_exMonth_cvn = this.findViewById(R.id.tv_error_expDate_exMonth_cvn);
        tv_error_cvn = this.findViewById(R.id.tv_error_cvn);
        ed_expiry_month = this.findViewById(R.id.ed_expiry_month);
        ed_expiry_year = this.findViewById(R.id.ed_expiry_year);
        edCvn = this.findViewById(R.id.ed_cvn);
        tvWhatsThis = this.findViewById(R.id.tv_whats_this);
        edComment = this.findViewById(R.id.ed_comment);

        tv_submit = this.findViewById(R.id.tv_submit_activity_take_payment);
        tv_add_payment = this.findViewById(R.id.tv_add_payment_activity_take_payment);
        pb_submit = this.findViewById(R.id.pb_submit);
        tvCurrency = this.findViewById(R.id.tv_currency_activity_take_payment);
        tv_scan_card = this.findViewById(R.id.tv_scan_card);

        pb_payment_terms = findViewById(R.id.pb_payment_terms);
        tv_terms = findViewById(R.id.tv_terms);
        checkbox_agree_payment = findViewById(R.id.checkbox_agree_payment);

        tv_add_tip = this.findViewById(R.id.tv_add_tip);
        tv_tip_message = this.findViewById(R.id.tv_tip_message);
        ll_add_tip = this.findViewById(R.id.ll_add_tip);

        // Label text is the agreement phrase, the logged-in company name and then the terms
        // phrase, with only the terms phrase colored; the whole TextView is clickable, not just
        // the colored part.
        String txtAgree = getString(R.string.i_agree_payment) + " " + MainApplication.getLoginUser().getCompany_name() + " ";
        String txtTerms = getString(R.string.terms_and_conditions);
        SpannableStringBuilder txtFull = new SpannableStringBuilder();
        SpannableString spannableString = new SpannableString(txtTerms);
        // 0xff15aeef is the same RGB as the fallback color parsed in afterView, with a fully
        // opaque alpha byte.
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(0xff15aeef);  // Span to set text color to some RGB value
        spannableString.setSpan(foregroundColorSpan, 0, txtTerms.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtFull.append(txtAgree);
        txtFull.append(spannableString);
        tv_terms.setText(txtFull, TextView.BufferType.SPANNABLE);

        // afterView reads booking, for example to compute balanceDue, so afterInject has to run
        // first.
        afterInject();
        afterView();
    }

    public void afterInject() {
        if (getIntent() != null) {
            try {
                // Defaults to -1 when the extra is absent; the same bookingID is later posted as
                // booking_id.
                bookingID = getIntent().getIntExtra("bookingID", -1);
                booking = Booking.getByID(bookingID);

                invoice = Invoice.getInvoiceByBookingID(booking.getId());
                customer = booking.getCustomer();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * After finished declaring stuff here, for initialing purpose
     */
    public void afterView() {
        // Each watcher stores its own field and dispatches on that view's id in afterTextChanged,
        // so one class serves all five card inputs.
        edCardNumber.addTextChangedListener(new GenericTextWatcher(edCardNumber));
        edCardName.addTextChangedListener(new GenericTextWatcher(edCardName));
        ed_expiry_year.addTextChangedListener(new GenericTextWatcher(ed_expiry_year));
        ed_expiry_month.addTextChangedListener(new GenericTextWatcher(ed_expiry_month));
        edCvn.addTextChangedListener(new GenericTextWatcher(edCvn));

        // Creates apiClient and merchantAuthentication, which prepareTransactionObject and
        // performPayment need before any submit.
        initializeMembersFromContext();
        ScrollView scrollView = findViewById(R.id.scrollView);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Hides the keyboard on touch down or up; returning false leaves the event to the
                // ScrollView, so scrolling still works.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || MotionEvent.ACTION_UP == motionEvent.getAction()) {
                    Utils.hideMyKeyboard(view);
                }
                return false;
            }
        });

        // set values
        this.txtTitle.setText(Utils.capitalizeEachWord(this.getResources().getString(R.string.submit_payment)));
        this.tvSubmit.setVisibility(View.GONE);
        // The difference is formatted with Utils.precision5 and parsed back so the stored bound
        // equals the text shown, e.g. quote 200 and paid 75 give 125; if parsing fails the
        // unformatted difference is kept.
        balanceDue = booking.getQoute() - booking.getPaid_amount();
        String strAmount = Utils.precision5.format(balanceDue);
        try {
            balanceDue = Double.parseDouble(strAmount);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        tvAmount.setText(strAmount);
        // Puts the cursor after the prefilled amount so the user can edit from the end.
        tvAmount.setSelection(tvAmount.getText().length());

        try {
            // Show tip option.
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isAllow_customers_tip()) {
                ll_add_tip.setVisibility(View.VISIBLE);

                // Set tips message
                if (MainApplication.getLoginUser().getTip_message() != null && !MainApplication.getLoginUser().getTip_message().equalsIgnoreCase("")) {
                    tv_tip_message.setText(MainApplication.getLoginUser().getTip_message());
                }
                // ADD TIP EVENTS
                tv_add_tip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Refreshes paymentAmount from the field so the dialog and the summary
                            // below use the amount currently typed.
                            paymentAmount = getPaymentAmount();
                            AddTipsDialog.getInstance(TakePaymentAuthorizeNetActivity.this, "contractor", paymentAmount, new AddTipsDialog.onSaveTip() {
                                @Override
                                public void onSuccess(CompanyTipValues mTipValues, double tip_tax_amount) {
                                    try {
                                        if (mTipValues != null) {
                                            mCompany_tip_value = mTipValues;
                                            mTip_tax_rate_value = tip_tax_amount;
                                            tv_tip_message.setVisibility(View.GONE);
                                            String currency = Utils.fromHtml(MainApplication.getLoginUser().getCurrency_symbol()).toString();
                                            // Builds HTML with the tip on the first line and the
                                            // bold total on the second; for an amount of 100 and a
                                            // tip of 10 the bold line shows 110, both formatted by
                                            // Utils.precision.
                                            String tipDescription = "+ " + currency + Utils.precision.format(mCompany_tip_value.getTip_amount()) + " " + getString(R.string.tip) + " " + getString(R.string.tap_to_edit) +
                                                    "<br><b>" + currency + Utils.precision.format(paymentAmount + mCompany_tip_value.getTip_amount()) + " " + getString(R.string.payment_including_tip) + "</b>";

                                            tv_add_tip.setText(Utils.fromHtml(tipDescription));
                                        } else {
                                            // No Tip selected
                                            mCompany_tip_value = null;
                                            mTip_tax_rate_value = 0.0;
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

        // back button pressed
        this.taBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Deletions arrive as an empty source and pass; any inserted chunk must consist entirely
        // of letters and spaces or it is dropped whole, so pasting a name with an apostrophe or a
        // hyphen inserts nothing.
        edCardName.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int arg1, int arg2, Spanned arg3, int arg4, int arg5) {
                if (source.equals(""))
                    return source;
                if (source.toString().matches("[a-zA-Z ]+"))
                    return source;
                else
                    return "";
            }
        }});


        tvAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});

        tvAmount.addTextChangedListener(watcher1);

        // submit layout clicked
        this.tv_submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // change button state
                changeSubmitButtonState(false);
                if (checkData()) {
                    if (MainApplication.isConnected) {
                        MsgWrapper.showRingProgress(pb_submit, tv_submit);
                        isSave = true;
                        // Captured only after checkData passed, so the posted amount is the
                        // validated one.
                        validatedAmount = getPaymentAmount();
                        // Asynchronous; the flow continues in onEncryptionFinished or
                        // onErrorReceived, and the progress ring stays until one of them finishes.
                        performPayment();
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                        changeSubmitButtonState(true);
                    }
                } else {
                    // change button state
                    changeSubmitButtonState(true);
                }
            }
        });

        // add payment layout clicked
        this.tv_add_payment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (MainApplication.isConnected) {

                    // Hands the booking and its invoice id to AddPaymentActivity; with neither
                    // booking.getInvoices() nor invoice available it shows a server error and
                    // stays here.
                    Intent intent = new Intent(MainApplication.sLastActivity, AddPaymentActivity.class);
                    intent.putExtra("bookingID", booking.getId());
                    if (booking.getInvoices() != null) {
                        intent.putExtra("invoiceID", booking.getInvoices().getId());
                    } else if (invoice != null) {
                        intent.putExtra("invoiceID", invoice.getId());
                    } else {
                        MsgWrapper.MsgServerErrors();
                        return;
                    }
                    // FLAG_ACTIVITY_FORWARD_RESULT together with finish replaces this screen, so
                    // any result requested by the caller goes to the new activity.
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
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                termsAgreed = b;
            }
        });

        tv_terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fetches the terms over the network on each click and shows them as a dialog or
                // opens a link, depending on their type.
                getPaymentTerms();
            }
        });

        try {
            color = ContextCompat.getColor(this, R.color.colorPrimary);
            tvCurrency.setText(Utils.setCurrency());
        } catch (Exception e) {
            color = Color.parseColor("#15aeef");
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Both values are rounded to two decimals first, so a tiny remainder after full payment
        // counts as paid; this only dims the add-payment button and does not change its enabled
        // flag.
        if (Utils.roundTwoDecimals(booking.getPaid_amount()) >= Utils.roundTwoDecimals(booking.getQoute())) {
            setColorEnableDisable(false, color);
        } else {
            tv_add_payment.setEnabled(true);
        }

        tvWhatsThis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSecurityCodeDialog();
            }
        });

        // Scan card
        tv_scan_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new ScanCardIntent.Builder(TakePaymentAuthorizeNetActivity.this).build();
                // Request code 555 is the one onActivityResult matches for the scan result.
                startActivityForResult(intent, 555);
            }
        });
    }

    private void setColorEnableDisable(boolean isEnable, final int color) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Text is first set to white and then overridden in each branch with the given
                // color at full or reduced alpha.
                tv_add_payment.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.white));
                if (isEnable) {
                    tv_add_payment.setTextColor(color);
                    tv_add_payment.getBackground().setAlpha(100);
                    Utils.setBorderColor(tv_add_payment, color);
                } else {
                    // Alpha 50 out of 255 is about 20 percent opacity for both the background and
                    // the text.
                    tv_add_payment.getBackground().setAlpha(50);
                    tv_add_payment.setTextColor(ColorUtils.setAlphaComponent(color, 50));
                }
            }
        });
    }

    @Override
    public void onErrorReceived(ContractorErrorTransactionResponse response) {
        // The SDK could not produce a token; showing the dialog, removing the ring and clearing
        // isSave let the user retry or leave.
        errorDialog();
        MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
        changeSubmitButtonState(true);
        isSave = false;
    }

    @Override
    public void onEncryptionFinished(EncryptTransactionResponse response) {
        // The descriptor and value from the SDK become the gateway fields of the server request,
        // and the comment is read at this moment.
        sendAuthorizedPaymentData(response.getDataDescriptor(), response.getDataValue(), edComment.getText().toString());
        Log.i(TAG, "Descriptor " + response.getDataDescriptor());
    }

    private boolean checkData() {
        // Every check below runs even after one fails, so all error messages appear together; each
        // failing check only sets result to false.
        tv_error_expDate_exMonth_cvn.setText("");
        tv_error_cvn.setText("");

        // check amount
        boolean result = tvAmount.getText().length() > 0 && checkAmount();

        // Check card number
        if (edCardNumber.getText().toString().length() <= 0) {
            til_card_number.setError(getString(R.string.please_fill_in_card_number));
            result = false;
        } else {
            til_card_number.setErrorEnabled(false);
        }


        // Check card name
        if (til_card_name.getVisibility() != View.GONE && edCardName.getText().toString().length() <= 0) {
            result = false;
            til_card_name.setError(getString(R.string.please_enter_the_cardholder_name));
        } else {
            til_card_name.setErrorEnabled(false);
        }

        //CVN
        if (edCvn.getText().toString().length() < 3) {
            result = false;
            tv_error_cvn.setText(getString(R.string.the_security_code_entered_is_invalid));
        }

        String dateMonth = ed_expiry_month.getText().toString();
        //expDateMonth
        if (dateMonth.length() != 2 || Integer.parseInt(dateMonth) < 1 || Integer.parseInt(dateMonth) > 12 || ed_expiry_year.getText().toString().length() != 2) {
            result = false;
            tv_error_expDate_exMonth_cvn.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
        }

        // Both error labels are shown together on any failure, even when one of them has empty
        // text.
        if (!result) {
            tv_error_expDate_exMonth_cvn.setVisibility(View.VISIBLE);
            tv_error_cvn.setVisibility(View.VISIBLE);
        } else {
            tv_error_expDate_exMonth_cvn.setVisibility(View.GONE);
            tv_error_cvn.setVisibility(View.GONE);
        }

        // validate user agreement for payment
        if (!termsAgreed) {
            Snackbar.make(tv_submit, getString(R.string.i_agree_payment_validation), Snackbar.LENGTH_LONG).show();
            result = false;
        }

        return result;
    }

    /**
     * change state of submit button
     *
     * @param isEnabled
     */
    private void changeSubmitButtonState(Boolean isEnabled) {
        // Posted to the UI thread so background callbacks can call it; isSave therefore changes
        // only when the runnable runs, not when this method returns.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isEnabled) {
                    tv_submit.setEnabled(false);
                    // The disabled look is the primary color at alpha 50; the enabled look
                    // restores the full color.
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
        // While a payment is in progress the screen stays open and only shows a wait message.
        if (isSave) {
            Snackbar.make(taBack, R.string.please_wait, Snackbar.LENGTH_SHORT).show();
        } else {
            finish();
        }
    }

    /**
     * A value that parses as a double is compared as a double. Otherwise the number in it is read
     * with Utils.tokenizeNumber. In both cases the value must not exceed balanceDue.
     */
    private boolean checkAmount() {
        // The caller rejects empty text before this runs; for example "12.5" is compared directly,
        // and text that Double.parseDouble rejects falls back to Utils.tokenizeNumber.
        return isDouble(tvAmount.getText().toString()) ? Double.parseDouble(tvAmount.getText().toString()) <= this.balanceDue : Utils.tokenizeNumber(tvAmount.getText().toString()) <= this.balanceDue;
    }

    private void performPayment() {
        // A NullPointerException, for example from an unset apiClient, is only printed, and in
        // that case neither SDK callback runs.
        try {
            ContractorEncryptTransactionObject transaction = prepareTransactionObject();
            apiClient.getTokenWithRequest(transaction, this);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creating the transaction object which will be sent in getTokenWithRequest() method.
     *
     * @return ContractorEncryptTransactionObject object.
     */
    private ContractorEncryptTransactionObject prepareTransactionObject() {

        // Combines the form's card data with the merchant authentication made in
        // initializeMembersFromContext into an encryption request for getTokenWithRequest.
        ContractorEncryptTransactionObject transactionObject = ContractorTransactionObject
                .createTransactionObject(
                        TransactionType.SDK_TRANSACTION_ENCRYPTION)
                .cardData(prepareCardDataFromFields())
                .merchantAuthentication(merchantAuthentication).build();

        return transactionObject;
    }

    /**
     * Prepare the Card Data from the input fields of payment form
     *
     * @return CardData object.
     */
    private ContractorCardData prepareCardDataFromFields() {
        // Passes the raw field text: card number, the month and year that checkData required to be
        // two characters each, CVN and cardholder name.
        ContractorCardData cardData = new ContractorCardData.Builder(
                edCardNumber.getText().toString(),
                ed_expiry_month.getText().toString(),
                ed_expiry_year.getText().toString())
                .cvvCode(edCvn.getText().toString())
                .cardHolderName(edCardName.getText().toString())
                .build();
        return cardData;
    }

    //Initializing the APIClient
    private void initializeMembersFromContext() {
        // The public client key and API login id of the logged-in user authenticate the
        // tokenization request.
        String clientKey = MainApplication.getLoginUser().getPublicAPIKey();
        String apiLoginID = MainApplication.getLoginUser().getApiLoginId();
        try {
            // Set the SDK env as the requirements
            apiClient = new ContractorAcceptSDKApiClient.Builder(this, ContractorAcceptSDKApiClient.Environment.PRODUCTION)
                    .connectionTimeout(4000)
                    .build();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        try {
            // If creation throws, merchantAuthentication stays null and that null goes into every
            // transaction built later.
            merchantAuthentication = ContractorClientKeyBasedMerchantAuthentication.
                    createMerchantAuthentication(apiLoginID, clientKey);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Accepts anything Double.parseDouble accepts, including surrounding spaces, "12." or "1e3";
     * "1,000" returns false.
     */
    public boolean isDouble(String s) {
        try {
            double d = Double.parseDouble(s);
            Log.i("x", "" + d);
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    private void showSecurityCodeDialog() {
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setTitle(getResources().getString(R.string.security_code))
                    .setMessage(getResources().getString(R.string.card_verification_number))
                    .setPositiveButton(getResources().getString(R.string.resetc), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The positive button clears the CVN field before dismissing; the
                            // negative one only dismisses.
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
                    .create()
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    // reads the entered amount and stores it as the payment amount
    private double getPaymentAmount() {
        // Always goes through Utils.tokenizeNumber, even when the text would parse as a double.
        paymentAmount = Utils.tokenizeNumber(tvAmount.getText().toString());
        return paymentAmount;
    }

    public void sendAuthorizedPaymentData(final String descriptor, final String token, final String comment) {

        // The request blocks, so it runs on a new thread; UI updates are left to errorDialog and
        // the Msg helpers.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The amount sent is the one validated at submit, so later edits to the field
                    // are not sent.
                    paymentAmount = validatedAmount;
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    // The received date is the device's current time formatted with
                    // Utils.sdfDateTime24hours.
                    formBuilder.add("received_date", Utils.sdfDateTime24hours.format(Calendar.getInstance().getTime()));
                    formBuilder.add("bank_charges", "0");
                    // String concatenation uses Double.toString, so 125.5 is sent as "125.5" and
                    // 12345678.0 as "1.2345678E7".
                    formBuilder.add("amount", "" + paymentAmount);
                    formBuilder.add("description", "" + Utils.fixRequestObjects("" + comment));
                    formBuilder.add("reference", "");
                    formBuilder.add("amount_withheld", "0");
                    formBuilder.add("withholding_tax", "0");
                    formBuilder.add("is_acknowledgment", "0");
                    formBuilder.add("use_default_payment_type", "1");
                    formBuilder.add("booking_id", "" + bookingID);
                    formBuilder.add("gatewayToken", "" + token);
                    formBuilder.add("gateway_autorize_descriptor", "" + descriptor);

                    // Tip fields are sent only when a tip was chosen; company_tips_setting is the
                    // tip amount and tip type separated by a space, or "0" when the type is null
                    // or empty.
                    if (mCompany_tip_value != null) {
                        if (mCompany_tip_value.getTip_type() != null && !mCompany_tip_value.getTip_type().equalsIgnoreCase("")) {
                            formBuilder.add("company_tips_setting", mCompany_tip_value.getTip_amount() + " " + mCompany_tip_value.getTip_type());
                        } else {
                            formBuilder.add("company_tips_setting", "0");
                        }
                        formBuilder.add("tip_tax_rate", mTip_tax_rate_value + "");
                        formBuilder.add("tip_amount", mCompany_tip_value.getTip_amount() + "");
                    }

                    // The result type decides the outcome: error and fully_Paid both end in the
                    // error dialog, while success stores any returned bookings and opens
                    // PaymentCompleteActivity.
                    AddPaymentResponse apiResponse = RequestWrapper.postGateWayAddPayment(formBuilder);
                    if (apiResponse != null) {
                        AddPaymentResponse.ResultObject resultObject = apiResponse.getResultObject();
                        switch (resultObject.getType()) {
                            case error:
                                isSave = false;
                                MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                                errorDialog();
                                break;
                            case success:
                                isSave = false;
                                if (resultObject.getResultAllBookingObject() != null) {
                                    ArrayList<Booking> bookings = resultObject.getResultAllBookingObject().getBookings();
                                    if (bookings != null && bookings.size() > 0) {
                                        // Saves the returned bookings locally before leaving, so
                                        // other screens see the new paid amount.
                                        Booking.saveBookings(bookings);
                                    }
                                }
                                MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                                Intent intent = new Intent(MainApplication.sLastActivity, PaymentCompleteActivity.class);
                                // The booking_id extra uses the loaded booking's id; finish means
                                // the back stack does not return to this form.
                                intent.putExtra("booking_id", booking.getId());
                                startActivity(intent);
                                finish();
                                break;
                            case fully_Paid:
                                isSave = false;
                                MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                                errorDialog();
                                break;
                        }
                    } else {
                        // A null response is treated like a server error: the ring is removed,
                        // isSave is cleared and the dialog is shown.
                        isSave = false;
                        MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                        errorDialog();
                    }
                } catch (Exception e) {
                    // Any exception, including one from the request itself, is recorded and takes
                    // the same error path.
                    isSave = false;
                    FirebaseCrashlytics.getInstance().recordException(e);
                    MsgWrapper.dismissRingProgress(pb_submit, tv_submit);
                    errorDialog();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void errorDialog() {
        if (MainApplication.sLastActivity != null) {
            // Runs on the UI thread of the activity registered in onResume, so background threads
            // can call this.
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        //change button state
                        changeSubmitButtonState(true);
                        // The dialog appears only while the foreground activity is of this class,
                        // so nothing is shown if the user has moved to another screen.
                        if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof TakePaymentAuthorizeNetActivity) {
                            AlertDialog.Builder a_builder = new AlertDialog.Builder(MainApplication.sLastActivity);
                            a_builder.setTitle(TakePaymentAuthorizeNetActivity.this.getResources().getString(R.string.something_went_wrong))
                                    .setMessage(TakePaymentAuthorizeNetActivity.this.getResources().getString(R.string.something_went_wrong_disc))
                                    .setPositiveButton(TakePaymentAuthorizeNetActivity.this.getResources().getString(R.string.retryc), new DialogInterface.OnClickListener() {
                                        // Both buttons only dismiss; a retry means tapping submit
                                        // again, which validates and tokenizes from the start.
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(TakePaymentAuthorizeNetActivity.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .create()
                                    .show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen as the activity that errorDialog, getPaymentTerms and the
        // add-payment and tip flows use for UI work and intents.
        MainApplication.sLastActivity = this;
    }

    private void getPaymentTerms() {
        if (MainApplication.isConnected) {

            // The spinner is visible during the fetch and every outcome path below hides it.
            pb_payment_terms.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                public void run() {
                    // Fetched with the logged-in user's access token on a worker thread, and the
                    // result is handled on the UI thread of MainApplication.sLastActivity.
                    final PaymentTerms paymentTerms = RequestWrapper.getPaymentTerms(MainApplication.getLoginUser().getAccess_token());
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                if (paymentTerms != null) {
                                    pb_payment_terms.setVisibility(View.GONE);

                                    // The type is trimmed and compared case-sensitively: "text"
                                    // opens PaymentTermsDialog, "file" opens the terms value as a
                                    // URL in a viewer, and any other type only hides the spinner.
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
                                    // A null response hides the spinner without any message.
                                    pb_payment_terms.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                                pb_payment_terms.setVisibility(View.GONE);
                                // Any exception while showing the terms, such as no app being able
                                // to open the URL, ends in the generic server error message.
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

    //for catching the result generated by the scan card feature
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        /* Handle the scan card result to get the card object */
        if (requestCode == 555) {
            if (resultCode == RESULT_OK) {
                if (data != null) {

                    /* Card object with credit card information */
                    Card resultCard = (Card) data.getParcelableExtra("RESULT_PAYCARDS_CARD");

                    String cardNumber = "";
                    String cardHolderName = "";
                    if (resultCard != null) {
                        cardNumber = resultCard.getCardNumber();
                        // A null holder name becomes an empty string, so the name field is cleared
                        // rather than keeping old text.
                        cardHolderName = resultCard.getCardHolderName() != null ? resultCard.getCardHolderName() : "";

                    }
                    // Setting the text fires the GenericTextWatcher for each field, so their error
                    // states update as if typed.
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

    // watcher that validates the card fields as they are edited
    private class GenericTextWatcher implements TextWatcher {
        /**
         * The field this watcher was attached to; its id selects the branch in afterTextChanged.
         */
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

        public void afterTextChanged(Editable editable) {
            // Only afterTextChanged does work; the other two callbacks are empty because the check
            // needs the finished text.
            switch (view.getId()) {

                case R.id.ed_card_name:
                    // Same rule as checkData: the name is required only while its input layout is
                    // visible.
                    if (til_card_name.getVisibility() != View.GONE && edCardName.getText().toString().length() <= 0) {
                        til_card_name.setError(getString(R.string.please_enter_the_cardholder_name));


                    } else {
                        til_card_name.setErrorEnabled(false);
                    }
                    break;
                case R.id.ed_card_number:
                    /// show/hide validations here
                    if (edCardNumber.getText().toString().length() <= 0) {
                        til_card_number.setError(getString(R.string.please_fill_in_card_number));
                    } else {
                        til_card_number.setErrorEnabled(false);
                    }

                    // Utils.cardNumberValidation gets the new text and the field after the empty
                    // check has updated the error.
                    Utils.cardNumberValidation(editable.toString(), edCardNumber);
                    break;
                case R.id.ed_cvn:
                    //CVN
                    if (edCvn.getText().toString().length() <= 0) {
                        tv_error_cvn.setText(getString(R.string.the_security_code_entered_is_invalid));
                    } else {
                        tv_error_cvn.setText("");
                    }

                    break;
                case R.id.ed_expiry_month:
                case R.id.ed_expiry_year:
                    // Month and year share one error label, which clears once both are non-empty;
                    // the two-digit and 1 to 12 rules wait for checkData.
                    if (ed_expiry_month.getText().toString().length() > 0 && ed_expiry_year.getText().toString().length() > 0) {
                        tv_error_expDate_exMonth_cvn.setText("");
                    } else {
                        tv_error_expDate_exMonth_cvn.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));

                    }
                    break;
            }
        }
    }

    // watcher for the total/payment amounts
    private final TextWatcher watcher1 = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
            // check amount
            if (tvAmount.getText().toString().startsWith(".")) {
                tvAmount.setText("0.");
                tvAmount.setSelection(tvAmount.getText().length());

                // "0." parses to 0.0, so the error shows here only if balanceDue is negative.
                if (Double.parseDouble(tvAmount.getText().toString()) > balanceDue) {
                    tvAmountError.setVisibility(View.VISIBLE);
                } else {
                    tvAmountError.setVisibility(View.GONE);
                }

            } else if (s.length() > 0 && isDouble(tvAmount.getText().toString())) {
                // For example, with balanceDue 125.0, "130" shows the error and "120" hides it.
                if (Double.parseDouble(tvAmount.getText().toString()) > balanceDue) {
                    tvAmountError.setVisibility(View.VISIBLE);
                    checkAmount();
                } else {
                    tvAmountError.setVisibility(View.GONE);
                }

            } else if (s.length() > 0) {

                // Text that Double.parseDouble rejects is measured with Utils.tokenizeNumber
                // instead; empty text matches no branch and leaves the error visibility as it was.
                if ((float) Utils.tokenizeNumber(tvAmount.getText().toString()) > balanceDue) {
                    tvAmountError.setVisibility(View.VISIBLE);
                    checkAmount();
                } else {
                    tvAmountError.setVisibility(View.GONE);
                }
            }
        }
    };
}
