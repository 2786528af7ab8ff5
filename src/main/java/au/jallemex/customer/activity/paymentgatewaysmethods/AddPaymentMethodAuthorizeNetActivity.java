/*
 * Collects card details from the customer, turns them into a one-time token with the Accept SDK
 * client, and posts that token together with descriptive card fields to the customer
 * payment-gateway endpoint. onCreate binds the views, reads stored settings from the
 * "CUSTOMER_SETTING" preferences and builds the API client and merchant authentication. The save
 * button runs checkData and then performPayment, and the SDK answers through onEncryptionFinished
 * or onErrorReceived. A received token goes to sendAuthorizedPaymentData, which posts on a worker
 * thread and finishes the screen with the new payment method as its result. The shared isSaving
 * flag holds the back button while a save is running, and a card scanner can prefill the number
 * and holder name.
 */
package au.jallemex.customer.activity.paymentgatewaysmethods;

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
import au.jallemex.customer.customerpaymentmethodAPI.customerAuthorizedNetAPI.AcceptSDKApiClient;
import au.jallemex.customer.customerpaymentmethodAPI.customerAuthorizedNetAPI.CardData;
import au.jallemex.customer.customerpaymentmethodAPI.customerAuthorizedNetAPI.ClientKeyBasedMerchantAuthentication;
import au.jallemex.customer.customerpaymentmethodAPI.customerAuthorizedNetAPI.CustomerErrorTransactionResponse;
import au.jallemex.customer.customerpaymentmethodAPI.customerAuthorizedNetAPI.EncryptTransactionCallback;
import au.jallemex.customer.customerpaymentmethodAPI.customerAuthorizedNetAPI.EncryptTransactionObject;
import au.jallemex.customer.customerpaymentmethodAPI.customerAuthorizedNetAPI.TransactionObject;
import au.jallemex.customer.utils.CustomerUtils;

import cards.pay.paycardsrecognizer.sdk.Card;
import cards.pay.paycardsrecognizer.sdk.ScanCardIntent;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;

import dk.waxing.app.R;

import java.util.Calendar;

import net.authorize.acceptsdk.datamodel.transaction.TransactionType;
import net.authorize.acceptsdk.datamodel.transaction.response.EncryptTransactionResponse;

import okhttp3.FormBody;

public class AddPaymentMethodAuthorizeNetActivity  extends CustomerBaseActivity implements EncryptTransactionCallback {
    TextView tvBack, tv_error_cvn, tv_error_expDate_exMonth, tv_save_data, tv_payment_message, tv_scan_card;
    IconTextView ta_search;
    TextView ta_back;
    Toolbar myToolbar;
    private EditText edCardNumber, edExpiryMonth, edExpiryYear, edCVN, edCardName;
    private final String TAG = AddPaymentMethodAuthorizeNetActivity.class.getSimpleName();
    private ClientKeyBasedMerchantAuthentication merchantAuthentication;
    private AcceptSDKApiClient apiClient;
    private Calendar expiryCal;
    SharedPreferences preferences;
    /**
     * publicAPIKey gates the save button; an empty value means no request is attempted.
     * paymentMethodsMessage starts empty so showPaymentMessage can trim it even before it is read.
     */
    String publicAPIKey, apiLoginID, paymentMethodsMessage = "";
    /**
     * Read from preferences with -1 as the default when no customer id is stored, and sent as
     * customer_id in the add-payment request.
     */
    int customer_id;
    TextInputLayout til_card_number, til_card_name;
    ProgressBar pb_save;
    ImageView ivEwayLogo;
    /**
     * Set true just before tokenizing starts and cleared on an SDK error, in errorDialog, or at
     * the end of the posting thread; onBackPressed refuses to leave while it is true.
     */
    boolean isSaving = false;
    /**
     * Filled from the launching intent's extras and sent as card_title and business_name; they
     * stay empty when the intent carries no extras.
     */
    String contact_type="",business_name = "";

    /**
     * Must run after preferences is assigned in onCreate. It re-reads the key pair and builds a
     * PRODUCTION client bound to MainApplication.sLastActivity with a 4000 ms connection timeout.
     * Each step has its own catch, so a failure in one is printed, leaves that field null, and
     * does not stop the other.
     */
    private void initializeMembersFromContext() {
        publicAPIKey = preferences.getString("publicAPIKey", "");
        apiLoginID = preferences.getString("ApiLoginId", "");
        try {
            apiClient = new AcceptSDKApiClient
                    .Builder(MainApplication.sLastActivity, AcceptSDKApiClient.Environment.PRODUCTION)
                    .connectionTimeout(4000)
                    .build();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        try {
            merchantAuthentication = ClientKeyBasedMerchantAuthentication
                    .createMerchantAuthentication(apiLoginID, publicAPIKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_add_payment_method);
        preferences = getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE);
        publicAPIKey = preferences.getString("publicAPIKey", "");
        // The key and message come from the same preference store that
        // initializeMembersFromContext reads later; a missing message defaults to empty and hides
        // the banner.
        customer_id = preferences.getInt("customer_id", -1);
        paymentMethodsMessage = preferences.getString("new_payment_methods_page_message", "");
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
        ivEwayLogo = (ImageView) findViewById(R.id.iv_eway_logo);
        ivEwayLogo.setBackgroundResource(R.drawable.logo_authorize);

        // Extras are optional; without them contact_type and business_name keep their empty
        // defaults.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            contact_type = extras.getString("contact_type");
            business_name = extras.getString("business_name");
        }

        // One watcher per field; the watcher switches on the id of the view it was given, so each
        // field gets live error feedback while the user types.
        edCardNumber.addTextChangedListener(new GenericTextWatcher(edCardNumber));
        edExpiryMonth.addTextChangedListener(new GenericTextWatcher(edExpiryMonth));
        edExpiryYear.addTextChangedListener(new GenericTextWatcher(edExpiryYear));
        edCVN.addTextChangedListener(new GenericTextWatcher(edCVN));
        edCardName.addTextChangedListener(new GenericTextWatcher(edCardName));

        // Placed after the preferences assignment because initializeMembersFromContext reads from
        // it.
        initializeMembersFromContext();
        if (expiryCal == null) {
            expiryCal = Calendar.getInstance();
        }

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

        tv_save_data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Three gates run in order: connectivity, a non-empty public key, then checkData.
                // Only when all three pass does it show the ring progress, disable the button and
                // set isSaving before tokenizing. This stops a second tap from starting a parallel
                // request.
                if (MainApplication.isConnected) {
                    if (publicAPIKey != null && !publicAPIKey.equalsIgnoreCase("")) {
                        if (checkData()) {
                            MsgWrapper.showRingProgress(pb_save, tv_save_data);
                            changeSubmitButtonState(false);
                            isSaving = true;
                            performPayment();
                        }

                    } else {
                        // An empty public key shows an error dialog instead of attempting a
                        // request.
                        MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), getString(R.string.company_did_not_have_eway_account));
                    }
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });


        showPaymentMessage();
        tv_scan_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent scanIntent = new ScanCardIntent.Builder(AddPaymentMethodAuthorizeNetActivity.this)
                        .build();
                // Request code 555 is matched again in onActivityResult, so the two values must
                // change together.
                startActivityForResult(scanIntent, 555);
            }
        });
    }

    /**
     * This function check the Data before put it in the service
     *
     * @return true if there is no error and false if there is one or more error
     */
    public boolean checkData() {
        // Every rule is checked on its own without returning early, so all failing fields show
        // their messages in one pass. Earlier messages are cleared first so fixed fields lose
        // their errors.
        boolean checked = true;
        try {
            tv_error_expDate_exMonth.setText("");
            tv_error_cvn.setText("");
            til_card_number.setErrorEnabled(false);
            til_card_name.setErrorEnabled(false);
            if (!(edCardNumber.getText().toString().length() > 0)) {
                til_card_number.setError(getString(R.string.please_fill_in_card_number));
                checked = false;
            } else {
                til_card_number.setErrorEnabled(false);
            }
            if (!(edCardName.getText().toString().length() > 0)) {
                til_card_name.setError(getString(R.string.please_enter_the_cardholder_name));
                checked = false;
            } else {
                til_card_name.setErrorEnabled(false);
            }
            // The CVN needs at least three characters here, although the watcher only requires a
            // non-empty value while typing.
            if (!(edCVN.getText().toString().length() >= 3)) {
                tv_error_cvn.setText(getString(R.string.the_security_code_entered_is_invalid));
                checked = false;
            }
            String edMonthValue = edExpiryMonth.getText().toString();
            // The length test runs first, so parseInt only sees exactly two characters. For
            // example, "7" fails on length and "13" fails the value test, while "07" with year
            // "27" passes.
            if (!(edMonthValue.length() == 2 && Integer.parseInt(edMonthValue) >= 1 && Integer.parseInt(edMonthValue) <= 12 && edExpiryYear.getText().toString().length() == 2)) {
                tv_error_expDate_exMonth.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
                checked = false;
            }
            // Each error view is shown only when it holds text. For example, if only the CVN
            // failed, the CVN error becomes visible and the expiry error is hidden.
            if (!checked) {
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
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return checked;
    }

    /**
     * Generic TextWatcher implementation from edittext
     */
    private class GenericTextWatcher implements TextWatcher {
        /**
         * The field this watcher was attached to; afterTextChanged uses its id to pick which rule
         * to apply.
         */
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

        @Override
        public void afterTextChanged(Editable editable) {
            try {
                // The live checks are looser than checkData: the expiry and CVN branches only test
                // for emptiness. Their error text is set here, but it is made visible only by
                // checkData; on success this method hides it directly.
                switch (view.getId()) {
                    case R.id.ed_card_number:
                        if (!(edCardNumber.getText().toString().length() > 0)) {
                            til_card_number.setError(getString(R.string.please_fill_in_card_number));
                        } else {
                            til_card_number.setErrorEnabled(false);
                        }
                        // The current text and the field are passed to
                        // CustomerUtils.cardNumberValidation after each edit.
                        CustomerUtils.cardNumberValidation(editable.toString(), edCardNumber);
                        break;
                    case R.id.ed_card_name:
                        if (!(edCardName.getText().toString().length() > 0)) {
                            til_card_name.setError(getString(R.string.please_enter_the_cardholder_name));
                        } else {
                            til_card_name.setErrorEnabled(false);
                        }
                        break;
                    case R.id.ed_cvn:
                        if (!(edCVN.getText().toString().length() > 0)) {
                            tv_error_cvn.setText(getString(R.string.the_security_code_entered_is_invalid));
                        } else {
                            tv_error_cvn.setText("");
                            tv_error_cvn.setVisibility(View.GONE);
                        }
                        break;
                    // Both expiry branches check month and year together, so editing either field
                    // clears or sets the shared expiry error.
                    case R.id.ed_expiry_month:
                        if (!(edExpiryMonth.getText().toString().length() > 0) ||
                                !(edExpiryYear.getText().toString().length() > 0)) {
                            tv_error_expDate_exMonth.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
                        } else {
                            tv_error_expDate_exMonth.setText("");
                            tv_error_expDate_exMonth.setVisibility(View.GONE);
                        }
                        break;
                    case R.id.ed_expiry_year:
                        if (!(edExpiryMonth.getText().toString().length() > 0) ||
                                !(edExpiryYear.getText().toString().length() > 0)) {
                            tv_error_expDate_exMonth.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
                        } else {
                            tv_error_expDate_exMonth.setText("");
                            tv_error_expDate_exMonth.setVisibility(View.GONE);
                        }
                }

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * This Method Change the Enabled Status of the Submit Button
     *
     * @param enabled
     */

    public void changeSubmitButtonState(boolean enabled) {
        // Turned off while a token or save request is pending and back on in every completion
        // path, so the button cannot start overlapping requests.
        try {
            tv_save_data.setEnabled(enabled);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }


    @Override
    public void onBackPressed() {
        // This is also reached from the toolbar back icon. While a save runs, it shows a "please
        // wait" snackbar and stays on the screen.
        if (isSaving) {
            Snackbar.make(tv_save_data, MainApplication.sLastActivity.getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();
        } else {
            finish();
        }
    }

    /**
     * Passes this activity as the callback, so the SDK's answer arrives in onErrorReceived or
     * onEncryptionFinished. A NullPointerException from a client that was never built is caught
     * and printed here.
     */
    private void performPayment() {
        try {
            EncryptTransactionObject txn = prepareTransactionObject();
            apiClient.getTokenWithRequest(txn, this);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return Transaction Object to the SDK to get Token
     */
    private EncryptTransactionObject prepareTransactionObject() {
        // Combines the card fields with the merchantAuthentication built in
        // initializeMembersFromContext, using the SDK encryption transaction type.
        EncryptTransactionObject transaction = TransactionObject
                .createTransactionObject(TransactionType.SDK_TRANSACTION_ENCRYPTION)
                .cardData(prepareCardDataFromFields())
                .merchantAuthentication(merchantAuthentication)
                .build();
        return transaction;
    }

    /**
     * @return The CardData Object for CardInformation
     */
    private CardData prepareCardDataFromFields() {
        // Month and year are passed as the two-digit strings the user typed, which checkData has
        // already limited to length 2. The number, CVV and name go through
        // CustomerUtils.noNullObjects first.
        CardData cardData = new CardData.Builder(CustomerUtils.noNullObjects(edCardNumber.getText().toString()), edExpiryMonth.getText().toString(), edExpiryYear.getText().toString())
                .cvvCode(CustomerUtils.noNullObjects(edCVN.getText().toString()))
                .cardHolderName(CustomerUtils.noNullObjects(edCardName.getText().toString()))
                .build();
        return cardData;
    }


    @Override
    public void onErrorReceived(CustomerErrorTransactionResponse error) {

        // The error details are not used; the user always sees the same generic dialog, and the
        // button and isSaving are reset so a new attempt is possible.
        errorDialog();
        MsgWrapper.dismissRingProgress(pb_save, tv_save_data);
        changeSubmitButtonState(true);
        isSaving = false;
    }

    @Override
    public void onEncryptionFinished(EncryptTransactionResponse response) {
        // The button stays disabled here until the posting thread's result handling re-enables
        // it, and isSaving stays true until the posting thread in sendAuthorizedPaymentData
        // clears it. The data value is sent as the token and the descriptor travels with it.
        MsgWrapper.dismissRingProgress(pb_save, tv_save_data);
        changeSubmitButtonState(false);
        sendAuthorizedPaymentData(response.getDataValue(), response.getDataDescriptor());

        Log.i(TAG, "Descriptor " + response.getDataDescriptor());
    }


    public void errorDialog() {

        // The dialog is built on MainApplication.sLastActivity's UI thread and only when that
        // activity is this screen type, so no dialog appears over a different screen. Both buttons
        // only dismiss it; retrying means pressing save again.
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        changeSubmitButtonState(true);
                        isSaving = false;
                        if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof AddPaymentMethodAuthorizeNetActivity) {
                            new AlertDialog.Builder(MainApplication.sLastActivity)
                                    .setTitle(getResources().getString(R.string.something_went_wrong))
                                    .setMessage(getResources().getString(R.string.something_went_wrong_disc))
                                    .setPositiveButton(getResources().getString(R.string.retryc), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .create().show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        }
    }

    private void showPaymentMessage() {
        try {
            // The message is trimmed before the test, so a value made only of spaces hides the
            // banner as an empty one does.
            if (!paymentMethodsMessage.trim().equalsIgnoreCase("")) {
                tv_payment_message.setVisibility(View.VISIBLE);
                tv_payment_message.setText(paymentMethodsMessage);
            } else {
                tv_payment_message.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        }
    }

    /**
     * The access token comes from the same "CUSTOMER_SETTING" store. The request runs on a new
     * thread, and its result is handled in a runnable posted to MainApplication.sLastActivity's UI
     * thread.
     */
    public void sendAuthorizedPaymentData(final String token, final String Descriptor) {
        final SharedPreferences preferences = getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE);
        final String accessToken = preferences.getString("access_code", "");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                FormBody.Builder body = new FormBody.Builder();
                body.add("company_name", Constants.COMPANY_NAME);
                body.add("company_id", Constants.COMPANY_ID);
                body.add("user_role", "customer");
                // The one-argument cardNumberValidation overload supplies the card_type value from
                // the typed number.
                body.add("card_type", CustomerUtils.cardNumberValidation(edCardNumber.getText().toString()));
                body.add("card_title", contact_type);
                body.add("business_name", business_name);
                // Concatenating with "" turns a null token or descriptor into the text "null", so
                // FormBody.add still receives a string.
                body.add("token", "" + token);
                body.add("dataDescriptorAuthorize", "" + Descriptor);
                // The expiry is sent as the two-digit month, a slash, and whatever
                // CustomerUtils.getFullYear returns for the two-digit year.
                body.add("card_expiry_date", edExpiryMonth.getText().toString() + "/" + CustomerUtils.getFullYear(edExpiryYear.getText().toString()));
                body.add("card_holder", edCardName.getText().toString());

                body.add("is_logged_in", "1");
                body.add("access_token", accessToken);
                body.add("customer_id", "" + customer_id);
                final AddCustomerBillingResponse addPaymentResponse = RequestWrapper.postCustomerGateWayAddPayment(body);

                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Only an authorized response is acted on. A success shows the message
                            // and returns the result to the caller with code 33 and a
                            // "payment_method" extra before finishing. An error shows the dialog.
                            // A null or unauthorized response only falls through to hiding
                            // progress and re-enabling the button.
                            if (addPaymentResponse != null && addPaymentResponse.isAuthrezed()) {
                                switch (addPaymentResponse.getType()) {
                                    case success:
                                        MsgWrapper.showSnackBar(myToolbar, addPaymentResponse.getMsg());
                                        Intent intent = new Intent();
                                        intent.putExtra("payment_method", addPaymentResponse.getResult());
                                        setResult(33, intent);
                                        finish();
                                        break;
                                    case error:
                                        errorDialog();
                                        MsgWrapper.dismissRingProgress(pb_save, tv_save_data);
                                        break;

                                }
                            }
                            MsgWrapper.dismissRingProgress(pb_save, tv_save_data);
                            changeSubmitButtonState(true);
                        } catch (Exception e) {
                            // If handling the response throws, the save state is reset so the user
                            // can try again.
                            isSaving = false;
                            changeSubmitButtonState(true);
                            e.printStackTrace();
                        }
                    }
                });

                // This runs on the worker thread right after the UI runnable is posted, and it
                // clears isSaving whatever the response was, which lets the back button work
                // again.
                MsgWrapper.dismissRingProgress(pb_save, tv_save_data);
                isSaving = false;
            }
        });
        thread.start();


    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the scanner's request code is handled. A null scan result or holder name becomes an
        // empty string. Setting the text fires the field watchers, so the card number and name
        // errors update as if the user had typed.
        if (requestCode == 555) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    final Card scanResult = data.getParcelableExtra("RESULT_PAYCARDS_CARD");
                    String holder="", number="";
                    if (scanResult != null) {
                        number = scanResult.getCardNumber();
                        holder = scanResult.getCardHolderName() != null ?
                                scanResult.getCardHolderName() :
                                "";
                    }
                    edCardNumber.setText(number);
                    edCardName.setText(holder);

                }
            } else if (resultCode == RESULT_CANCELED) {
                Log.i(TAG, "Scan canceled");

            } else {
                Log.i(TAG, "Scan failed");
            }
        }
    }
}
