/*
 * Collects card details in a form, checks them, turns them into a Stripe card token and registers
 * that token with the backend as a new customer payment method. The Save button runs checkData,
 * then onStripePay builds CardParams on a worker thread and asks Stripe for a token. On success,
 * sendStripePaymentData posts the token id with company, customer and access values through
 * RequestWrapper, and returns the saved method to the caller with result code 33. The isSaving
 * flag is shared by these steps: it is set before the chain starts, blocks back navigation, and is
 * cleared on the failure paths and after the backend reply. A card scanner launched with request
 * code 555 can prefill the number and name, and one TextWatcher per field shows live emptiness
 * errors.
 */
package au.jallemex.customer.activity.paymentgatewaysmethods;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.customer.AddCustomerBillingResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.activity.CustomerBaseActivity;
import au.jallemex.customer.utils.CustomerUtils;

import cards.pay.paycardsrecognizer.sdk.Card;
import cards.pay.paycardsrecognizer.sdk.ScanCardIntent;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.Stripe;
import com.stripe.android.model.CardParams;
import com.stripe.android.model.Token;

import dk.waxing.app.R;

import java.util.Calendar;

import okhttp3.FormBody;

public class AddPaymentMethodStripeActivity extends CustomerBaseActivity {

    private final String TAG = AddPaymentMethodStripeActivity.class.getSimpleName();
    Toolbar myToolbar;
    TextView tvBack, ta_back;
    IconTextView ta_search;
    TextView tv_error_cvn, tv_error_expDate_exMonth, tv_save_data, tv_payment_message, tv_scan_card;
    TextInputLayout til_card_number, til_card_name;
    private EditText edCardNumber, edCardName, edCVN, edExpiryMonth, edExpiryYear;
    private Calendar expiryCal;
    SharedPreferences preferences;
    ImageView ivEwayLogo;
    /**
     * Stripe publishable key read from CUSTOMER_SETTING, defaulting to an empty string; with an
     * empty key the Save button shows an error dialog instead of submitting.
     */
    String publicAPIKey;
    ProgressBar pb_save;
    Stripe stripe;
    /**
     * Optional banner text from preferences, shown by showPaymentMessage.
     */
    String paymentMethodsMessage = "";
    /**
     * True from the moment Save starts the request chain until a failure path or the backend reply
     * clears it; while true, onBackPressed refuses to finish.
     */
    boolean isSaving = false;
    /**
     * Read with a default of -1, so a missing preference is posted to the backend as "-1".
     */
    int customer_id;
    /**
     * Sent as card_title and business_name in the backend form; overwritten by intent extras
     * whenever the launching intent carries a bundle.
     */
    String contact_type = "", business_name = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_add_payment_method);

        preferences = getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE);
        publicAPIKey = preferences.getString("publicAPIKey", "");
        customer_id    = preferences.getInt("customer_id", -1);
        paymentMethodsMessage   = preferences.getString("new_payment_methods_page_message", "");

        myToolbar = findViewById(R.id.my_toolbar);
        tvBack = findViewById(R.id.tv_back);
        ta_back = findViewById(R.id.ta_back);
        ta_search = findViewById(R.id.ta_search);

        edCardNumber = findViewById(R.id.ed_card_number);
        edExpiryMonth = findViewById(R.id.ed_expiry_month);
        edExpiryYear = findViewById(R.id.ed_expiry_year);
        edCVN = findViewById(R.id.ed_cvn);
        edCardName = findViewById(R.id.ed_card_name);

        tv_error_cvn = findViewById(R.id.tv_error_cvn);
        tv_error_expDate_exMonth = findViewById(R.id.tv_error_expDate_exMonth);
        til_card_number = findViewById(R.id.til_card_number);
        til_card_name = findViewById(R.id.til_card_name);


        tv_save_data = findViewById(R.id.tv_save_data);
        pb_save = findViewById(R.id.pb_save);
        tv_payment_message = findViewById(R.id.tv_payment_message);
        tv_scan_card = findViewById(R.id.tv_scan_card);

        ivEwayLogo = findViewById(R.id.iv_eway_logo);
        // The shared payment layout's logo view is given the Stripe drawable here.
        ivEwayLogo.setBackgroundResource(R.drawable.logo_stripe);
        // Both extras are read only when a bundle exists; otherwise the empty-string defaults
        // above stay in place.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            contact_type = bundle.getString("contact_type");
            business_name = bundle.getString("business_name");

        }

        // A separate watcher instance wraps each field, so afterTextChanged can tell which field
        // changed by its view id.
        edCardNumber.addTextChangedListener(new GenericTextWatcher(edCardNumber));
        edExpiryMonth.addTextChangedListener(new GenericTextWatcher(edExpiryMonth));
        edExpiryYear.addTextChangedListener(new GenericTextWatcher(edExpiryYear));
        edCVN.addTextChangedListener(new GenericTextWatcher(edCVN));
        edCardName.addTextChangedListener(new GenericTextWatcher(edCardName));

        // Built once with the key loaded above and reused by onStripePay for every save attempt.
        stripe = new Stripe(this, publicAPIKey);

        if (expiryCal == null)
            expiryCal = Calendar.getInstance();
        setSupportActionBar(myToolbar);

        tvBack.setText(getResources().getString(R.string.add_payment_method));

        ta_search.setVisibility(View.GONE);

        ta_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onBackPressed();
                CustomerUtils.hideMyKeyboard(view);
            }
        });

        showPaymentMessage();

        tv_save_data.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Gates run in order: connectivity first, then a non-empty key, then field
                // validation; only when all three pass does the request chain start.
                if (MainApplication.isConnected) {
                    if (publicAPIKey != null && !publicAPIKey.equalsIgnoreCase("")) {
                        if (checkData()) {
                            // Progress is shown and the button disabled before the worker thread
                            // starts, so a second tap cannot begin a parallel submission.
                            MsgWrapper.showRingProgress(pb_save, tv_save_data);
                            changeSubmitButtonState(false);
                            isSaving = true;
                            onStripePay();

                        }

                    } else {
                        MsgWrapper.MsgshowErrorDialog(getString(R.string.Error),getString(R.string.company_did_not_have_eway_account));
                    }
                }
                else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });

        tv_scan_card.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent scanCardIntent = new ScanCardIntent.Builder(AddPaymentMethodStripeActivity.this).build();
                // Request code 555 must match the check in onActivityResult, which is the only
                // place the scan result is read.
                startActivityForResult(scanCardIntent, 555);

            }
        });

    }


    /**
     * Validates every field on submit, sets the matching inline errors and returns false if any
     * rule fails; unlike the watchers, it also checks CVN length and the month range.
     */
    public boolean checkData()
    {
        boolean isValid = true;
        try {
            String e_msg = "";


            // All previous messages are cleared first, so only errors from this pass remain
            // visible.
            tv_error_expDate_exMonth.setText("");
            tv_error_cvn.setText("");
            til_card_number.setErrorEnabled(false);
            til_card_name.setErrorEnabled(false);

            if (edCardNumber.getText().toString().length() <= 0)
            {
                e_msg = getString(R.string.please_fill_in_card_number);
                isValid = false;
                til_card_number.setError(e_msg);
            }
            else
            {
                til_card_number.setErrorEnabled(false);
            }


            if (edCardName.getText().toString().length() <= 0)
            {
                e_msg = getString(R.string.please_enter_the_cardholder_name);
                isValid = false;
                til_card_name.setError(e_msg);
            }
            else
            {
                til_card_name.setErrorEnabled(false);
            }

            // Only the length is tested: "12" fails, while "123" and "1234" pass; digits are not
            // checked here.
            if (edCVN.getText().toString().length() < 3)
            {
                e_msg = getString(R.string.the_security_code_entered_is_invalid);
                isValid = false;
                tv_error_cvn.setText(e_msg);
            }


            // The month is checked for exactly two digits and a value from 1 to 12, so "00"
            // fails; parseInt only runs once the length check has passed, and any non-digit month
            // that reaches it throws and ends up in the catch below as invalid.
            if ((edExpiryMonth.getText().toString().length() != 2) ||
                    (Integer.parseInt(edExpiryMonth.getText().toString()) < 1) ||
                    (Integer.parseInt(edExpiryMonth.getText().toString()) > 12) ||
                    (edExpiryYear.getText().toString().length() != 2))
            {
                // Traced cases: month "7" with year "27" fails on month length, "13"/"27" fails
                // the range, "07"/"2027" fails the year length, and "07"/"27" passes. The year is
                // checked for length only, so a non-numeric year passes here and fails later when
                // onStripePay parses it.
                e_msg = getString(R.string.month_and_year_should_be_written_with_2_digits);
                isValid = false;
                tv_error_expDate_exMonth.setText(e_msg);
            }

            // Each plain error view is shown only when it holds a message; the card number and
            // name errors are shown by their TextInputLayouts through setError.
            if (!isValid) {
                if (tv_error_expDate_exMonth.getText().toString().equals("")) {
                    tv_error_expDate_exMonth.setVisibility(View.GONE);
                } else {
                    tv_error_expDate_exMonth.setVisibility(View.VISIBLE);
                }

                if (tv_error_cvn.getText().toString().equals("")) {
                    tv_error_cvn.setVisibility(View.GONE);
                } else {
                    tv_error_cvn.setVisibility(View.VISIBLE);
                }
            } else {
                tv_error_expDate_exMonth.setVisibility(View.GONE);
                tv_error_cvn.setVisibility(View.GONE);
            }
        }
        catch (Exception ex)
        {
            // Any exception, such as a parse failure, counts as invalid, but no field message is
            // set for it.
            isValid = false;
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
        return isValid;
    }


    /**
     * Marshals the enable toggle onto the UI thread of MainApplication.sLastActivity, so it can be
     * called from worker threads and callbacks; it does nothing when sLastActivity is null.
     */
    public void changeSubmitButtonState(final boolean isEnable) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity
                    .runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                tv_save_data.setEnabled(isEnable);
                            } catch (Exception ex) {
                                FirebaseCrashlytics.getInstance().recordException(ex);
                                ex.printStackTrace();
                            }
                        }
                    });
        }
    }


    /**
     * While a save is running, the press only shows a "please wait" snackbar, so the screen cannot
     * close before the chain resolves.
     */
    @Override
    public void onBackPressed() {
        if (isSaving) {

            Snackbar.make(tv_save_data, MainApplication.sLastActivity.getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();

        } else {
            finish();

        }
    }


    /**
     * Because the text is trimmed before the comparison, a message made only of whitespace is
     * treated as empty and the view is hidden.
     */
    private void showPaymentMessage() {
        try {
            if (!paymentMethodsMessage.trim().equalsIgnoreCase("")) {
                tv_payment_message.setVisibility(View.VISIBLE);
                tv_payment_message.setText(paymentMethodsMessage);
            } else {
                tv_payment_message.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Runs on a new thread: it builds CardParams from the current field text and hands them to
     * Stripe, whose callback either reports an error or continues with sendStripePaymentData.
     */
    public void onStripePay() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Month and year are parsed as plain integers from the two-character fields,
                    // so "07" becomes 7 and "27" becomes 27; a non-numeric value throws here and
                    // is handled by the catch below.
                    CardParams params = new CardParams(edCardNumber.getText().toString(),
                            Integer.parseInt(edExpiryMonth.getText().toString()),
                            Integer.parseInt(edExpiryYear.getText().toString()),
                            edCVN.getText().toString(),
                            edCardName.getText().toString());

                    stripe.createCardToken(
                            params,
                            new ApiResultCallback<Token>() {
                                @Override
                                public void onError(Exception e) {

                                    // The button is not re-enabled here directly; errorDialog
                                    // re-enables it on the UI thread.
                                    isSaving = false;

                                    errorDialog();
                                    MsgWrapper.dismissRingProgress(pb_save, tv_save_data);

                                    Log.i(TAG, "" + e.getLocalizedMessage());
                                }

                                @Override
                                public void onSuccess(Token token) {
                                    if (token != null) {
                                        // Progress is left running on success, because the backend
                                        // request still has to finish.
                                        sendStripePaymentData(token.getId());

                                    } else {
                                        MsgWrapper.dismissRingProgress(pb_save, tv_save_data);
                                        isSaving = false;
                                        errorDialog();

                                    }
                                }


                            }
                    );
                } catch (Exception ex) {
                    // Covers parse failures and anything thrown while creating the token request,
                    // restoring the button, progress and flag before showing the error dialog.
                    ex.printStackTrace();
                    MsgWrapper.dismissRingProgress(pb_save, tv_save_data);
                    changeSubmitButtonState(true);
                    isSaving = false;

                    errorDialog();
                }
            }
        }).start();

    }

    /**
     * Posts the Stripe token to the backend on a worker thread, then handles the reply on the UI
     * thread of MainApplication.sLastActivity.
     */
    public void sendStripePaymentData(final String token) {
        final String token_id = token;
        // The access code is read with an empty default and sent as access_token.
        SharedPreferences pref = getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        final String access_code = pref.getString("access_code", "");

        new Thread(new Runnable() {
            @Override
            public void run() {
                FormBody.Builder formBody = new FormBody.Builder();
                formBody.add("company_name", Constants.COMPANY_NAME);
                formBody.add("company_id", Constants.COMPANY_ID);
                formBody.add("user_role", "customer");
                // The card_type value is derived from the typed card number by CustomerUtils, not
                // taken from the Stripe token.
                formBody.add("card_type", CustomerUtils.cardNumberValidation(edCardNumber.getText().toString()));
                formBody.add("card_title", contact_type);
                formBody.add("business_name", business_name);
                formBody.add("token", "" + token_id);
                formBody.add("is_logged_in", "1");
                formBody.add("access_token", access_code);
                formBody.add("customer_id", "" + customer_id);

                // Called directly on the worker thread and its return value used here; a null
                // result is handled by the check below.
                final AddCustomerBillingResponse addPaymentResponse = RequestWrapper.postCustomerGateWayAddPayment(formBody);

                MainApplication.sLastActivity
                        .runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                try {

                                    // A null or unauthorized response skips the switch entirely
                                    // and only resets the progress, button and flag, with no
                                    // dialog.
                                    if (addPaymentResponse != null && addPaymentResponse.isAuthrezed())

                                        switch (addPaymentResponse.getType()) {

                                            case success:

                                                MsgWrapper.showSnackBar(myToolbar, addPaymentResponse.getMsg());
                                                Intent returnIntent = new Intent();
                                                returnIntent.putExtra("payment_method", addPaymentResponse.getResult());
                                                // Result code 33 with the "payment_method" extra is
                                                // how the launching screen receives the new method;
                                                // finish follows straight away.
                                                setResult(33, returnIntent);
                                                finish();
                                                break;



                                            // Response types other than success and error fall
                                            // through with no message.
                                            case error:

                                                errorDialog();
                                                break;
                                        }
                                    // These resets run after every handled reply, including after
                                    // finish on success.
                                    MsgWrapper.dismissRingProgress(pb_save, tv_save_data);
                                    changeSubmitButtonState(true);
                                    isSaving = false;

                                } catch (Exception ex) {
                                    changeSubmitButtonState(true);
                                    isSaving = false;
                                    MsgWrapper.dismissRingProgress(pb_save, tv_save_data);
                                    ex.printStackTrace();
                                }
                            }
                        });
                // The worker thread also clears the progress and flag right after queuing the UI
                // runnable, without waiting for that runnable to run.
                MsgWrapper.dismissRingProgress(pb_save, tv_save_data);
                isSaving = false;


            }
        }).start();

    }

    /**
     * Shared failure handler for all three steps: on the UI thread it re-enables Save and clears
     * isSaving, then shows a generic error dialog.
     */
    public void errorDialog() {

        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity
                    .runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                changeSubmitButtonState(true);
                                isSaving = false;
                                // The dialog is shown only when the current activity is an
                                // instance of this class; the reset above still happens in every
                                // case.
                                if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof AddPaymentMethodStripeActivity) {
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                            MainApplication.sLastActivity);
                                    // Both buttons only dismiss the dialog; nothing is
                                    // resubmitted, so the user retries with the Save button.
                                    alertDialogBuilder
                                            .setTitle(getResources().getString(R.string.something_went_wrong)).setMessage(getResources().getString(R.string.something_went_wrong_disc))
                                            .setPositiveButton(getResources().getString(R.string.retryc), new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface arg0, int arg1) {
                                                    arg0.dismiss();
                                                }
                                            })
                                            .setNegativeButton(getResources().getString(R.string.cancel),
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(DialogInterface arg0, int arg1) {
                                                            arg0.dismiss();
                                                        }

                                                    });
                                    AlertDialog alertDialog = alertDialogBuilder.create();
                                    alertDialog.show();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(ex);
                            }
                        }
                    });
        }
    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 555) {
            String resultStr;
            if (resultCode == RESULT_OK) {
                // Success
                if (data != null) {
                    // The card is read from the extra key the scanner uses for its result; the
                    // holder name may be null and becomes "" below.
                    Card card = data.getParcelableExtra("RESULT_PAYCARDS_CARD");
                    if (card != null) {
                        String number = card.getCardNumber();
                        String name = card.getCardHolderName()!=null ? card.getCardHolderName() : "";

                        // setText fires the field watchers, so the number's error state and
                        // validation update just as if the user had typed it.
                        edCardNumber.setText(number);

                        edCardName.setText(name);
                    } else {
                        // A successful result that carries no card clears both fields.
                        edCardNumber.setText("");
                        edCardName.setText("");
                    }
                }
            } else if (resultCode == RESULT_CANCELED) {
                // Canceled
                resultStr = "Scan canceled";
                Log.i(TAG, resultStr);
            } else {
                // Failed
                resultStr = "Scan failed";
                Log.i(TAG, resultStr);

            }
        }
    }

    /**
     * Live per-field feedback: it only checks for empty input, while the stricter length and range
     * rules run in checkData on submit.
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

            try {

                String e_msg = "";

                // The watcher's own view id picks the branch, and the field text is read again
                // from the EditText fields.
                switch (view.getId()) {

                    case R.id.ed_card_number:

                        if (edCardNumber.getText().toString().length() <= 0)
                            e_msg = getString(R.string.please_fill_in_card_number);
                        if (e_msg.equals("")) {
                            til_card_number.setErrorEnabled(false);
                        }
                        else {
                            til_card_number.setError(e_msg);
                        }

                        // Runs on every change, including when the text becomes empty, after the
                        // error state has been set.
                        CustomerUtils.cardNumberValidation(editable.toString(), edCardNumber);
                        break;

                    case R.id.ed_card_name:
                        if (edCardName.getText().toString().length() <= 0)
                            e_msg = getString(R.string.please_enter_the_cardholder_name);
                        if (e_msg.equals("")) {
                            til_card_name.setErrorEnabled(false);
                        }
                        else {
                            til_card_name.setError(e_msg);
                        }
                        break;

                    case R.id.ed_cvn:
                        // An empty CVN sets the message text without changing its visibility; a
                        // non-empty CVN of any length clears and hides it, because the 3-character
                        // minimum is enforced only in checkData.
                        if (edCVN.getText().toString().length() <= 0) {
                            e_msg = getString(R.string.the_security_code_entered_is_invalid);
                            tv_error_cvn.setText(e_msg);
                        }
                        else {
                            tv_error_cvn.setText("");
                            tv_error_cvn.setVisibility(View.GONE);
                        }
                        break;

                    case R.id.ed_expiry_month:
                    case R.id.ed_expiry_year:
                        // Month and year share one error view, so a change to either field
                        // re-checks both, and the message clears only when both are non-empty.
                        if (edExpiryMonth.getText().toString().length() <= 0 || edExpiryYear.getText().toString().length() <= 0)
                            e_msg = getString(R.string.month_and_year_should_be_written_with_2_digits);
                        if (e_msg.equals("")) {
                            tv_error_expDate_exMonth.setText("");
                            tv_error_expDate_exMonth.setVisibility(View.GONE);
                        }
                        else
                            tv_error_expDate_exMonth.setText(e_msg);
                        break;

                }

            }

            catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }


}
