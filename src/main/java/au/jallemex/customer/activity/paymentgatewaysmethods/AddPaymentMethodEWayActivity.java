/*
 * Collects card details, encrypts the card number and CVN through the eWAY RapidAPI client, and
 * then registers the encrypted card with the backend as a customer billing method. onCreate reads
 * the public key and customer data from the CUSTOMER_SETTING preferences and configures RapidAPI.
 * It wires the field watchers, the save button and the card scanner, whose result comes back
 * through onActivityResult to fill the number and holder name. On save, checkData must pass before
 * sendCreditCardInfo runs encryption and the billing request on a worker thread, with UI results
 * posted back to the UI thread. The isSaving flag links that worker to onBackPressed, which
 * refuses to close the screen while a save is in flight.
 */
package au.jallemex.customer.activity.paymentgatewaysmethods;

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

import androidx.appcompat.widget.Toolbar;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.customer.AddCustomerBillingResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.activity.CustomerBaseActivity;
import au.jallemex.customer.utils.CustomerUtils;

import cards.pay.paycardsrecognizer.sdk.Card;
import cards.pay.paycardsrecognizer.sdk.ScanCardIntent;

import com.fenlazo.payment.sdk.data.beans.NVPair;
import com.fenlazo.payment.sdk.data.entities.EncryptItemsResponse;
import com.fenlazo.payment.sdk.presentation.RapidAPI;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;

import dk.waxing.app.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Screen for adding an eWAY card as a payment method; on success it hands the created method back
 * to the caller with result code 33 and finishes.
 */
public class AddPaymentMethodEWayActivity extends CustomerBaseActivity {

    Toolbar myToolbar;
    /**
     * Read from preferences in onCreate, or -1 when the key is absent, and passed unchanged to the
     * billing request.
     */
    int customer_id;

    TextView ta_back;
    IconTextView ta_search;
    TextView tvBack, tv_save_data;

    private EditText edCardNumber, edExpiryMonth, edExpiryYear, edCVN, edCardName;
    TextView tv_error_cvn, tv_error_expDate_exMonth;
    TextInputLayout til_card_number, til_card_name;

    private final String TAG = AddPaymentMethodEWayActivity.class.getSimpleName();
    /**
     * Created once in onCreate and overwritten with the entered year, month and day on each
     * submit; its epoch seconds become the expiry sent to the backend.
     */
    private Calendar expiryCal;

    ProgressBar pb_save;
    TextView tv_payment_message;
    /**
     * Page message from preferences; showPaymentMessage shows it only when it is not blank.
     */
    String paymentMethodsMessage = "";

    TextView tv_scan_card;

    /**
     * Filled from the encryption response on the worker thread just before the billing request
     * that reads them.
     */
    private String cardNumberEncrypted = "", CVNEncrypted = "";

    /**
     * Both come from the launching intent's extras; with no extras they stay empty, and
     * Bundle.getString gives null for a missing key.
     */
    String contact_type = "";
    String business_name = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_add_payment_method);
        // All settings used here come from the same private CUSTOMER_SETTING file that
        // sendCreditCardInfo later reads access_code from.
        SharedPreferences sharedPreferences = getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE);
        String publicAPIKey = sharedPreferences.getString("publicAPIKey", "");
        customer_id = sharedPreferences.getInt("customer_id", -1);
        paymentMethodsMessage = sharedPreferences.getString("new_payment_methods_page_message", "");

        // Configures the static RapidAPI client before any encryptValues call in encryptCard; an
        // empty key is still set here but blocks saving in the click handler.
        RapidAPI.setPublicAPIKey(publicAPIKey);
        RapidAPI.setRapidEndpoint("https://api.ewaypayments.com/");

        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        tvBack = (TextView) findViewById(R.id.tv_back);
        ta_back = (TextView) findViewById(R.id.ta_back);
        ta_search = (IconTextView) findViewById(R.id.ta_search);
        edCardNumber = (EditText) findViewById(R.id.ed_card_number);
        edExpiryMonth = (EditText) findViewById(R.id.ed_expiry_month);
        edExpiryYear = (EditText) findViewById(R.id.ed_expiry_year);
        edCVN = (EditText) findViewById(R.id.ed_cvn);
        edCardName = (EditText) findViewById(R.id.ed_card_name);
        tv_error_cvn = (TextView) findViewById(R.id.tv_error_cvn);
        tv_error_expDate_exMonth = (TextView) findViewById(R.id.tv_error_expDate_exMonth);
        til_card_number = findViewById(R.id.til_card_number);
        til_card_name = findViewById(R.id.til_card_name);

        tv_save_data = (TextView) findViewById(R.id.tv_save_data);
        pb_save = findViewById(R.id.pb_save);
        tv_payment_message = findViewById(R.id.tv_payment_message);
        tv_scan_card = findViewById(R.id.tv_scan_card);

        ImageView iv_eway_logo = findViewById(R.id.iv_eway_logo);
        iv_eway_logo.setBackgroundResource(R.drawable.logo_eway);

        // Intent extras are optional; without them contact_type and business_name keep their empty
        // defaults.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            contact_type = bundle.getString("contact_type");
            business_name = bundle.getString("business_name");
        }

        // Each field gets its own watcher bound to that view, so afterTextChanged can switch on
        // the view id.
        edCardNumber.addTextChangedListener(new GenericTextWatcher(edCardNumber));
        edExpiryMonth.addTextChangedListener(new GenericTextWatcher(edExpiryMonth));
        edExpiryYear.addTextChangedListener(new GenericTextWatcher(edExpiryYear));
        edCVN.addTextChangedListener(new GenericTextWatcher(edCVN));
        edCardName.addTextChangedListener(new GenericTextWatcher(edCardName));

        // The calendar starts at the current moment, and submit later overwrites only year, month
        // and day. The hour, minute, second and millisecond of the sent timestamp therefore come
        // from when this screen was created.
        if (expiryCal == null) {
            expiryCal = Calendar.getInstance();
        }

        //---------- Toolbar --------------
        setSupportActionBar(myToolbar);

        tvBack.setText(getResources().getString(R.string.add_payment_method));
        ta_search.setVisibility(View.GONE);

        // The toolbar back arrow goes through onBackPressed, so it obeys the same isSaving guard
        // as the system back button.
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
                // Three gates in order: network available, a non-empty eWAY public key, then field
                // validation. The button is disabled before the thread starts so repeated taps
                // cannot launch a second submission.
                if (MainApplication.isConnected) {
                    if (publicAPIKey != null &&
                            !publicAPIKey.equalsIgnoreCase("")) {
                        if (checkData()) {
                            changeSubmitButtonState(false);
                            sendCreditCardInfo();
                        }
                    } else {
                        MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), getString(R.string.company_did_not_have_eway_account));
                    }
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });

        tv_scan_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent scanIntent = new ScanCardIntent.Builder(AddPaymentMethodEWayActivity.this).build();
                // Request code 555 is the one onActivityResult checks to recognise the scanner's
                // result.
                startActivityForResult(scanIntent, 555);
            }
        });
    }

    /**
     * Hides the message view entirely when the stored text is blank, so no empty banner takes
     * space; failures are only logged and reported to Crashlytics.
     */
    private void showPaymentMessage() {
        try {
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
     * Runs encryption and the billing request on a new thread because both are blocking network
     * calls. Progress is shown and isSaving set before the thread starts, so back navigation is
     * blocked from the first moment.
     */
    public void sendCreditCardInfo() {
        MsgWrapper.showRingProgress(pb_save, tv_save_data);
        isSaving = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Number and CVN are encrypted in one request; a null response means
                    // encryptCard already showed an alert.
                    EncryptItemsResponse response = encryptCard(edCardNumber.getText().toString(), edCVN.getText().toString());
                    if (response != null) {
                        // Errors are first turned into user messages for the device language, then
                        // errorHandler joins them as "- " bullet lines for the dialog.
                        if (response.getErrors() != null) {
                            Log.i(TAG, "doInBackground" + response.getErrors());
                            String errorMessage = errorHandler(RapidAPI.userMessage(Locale.getDefault().getLanguage(), response.getErrors()).getErrorMessages());
                            Log.i(TAG, "doInBackgrounderrorMessage" + errorMessage);
                            MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), errorMessage);
                            MsgWrapper.dismissRingProgress(pb_save, tv_save_data);
                            enableSubmitButtonOnUiThread();
                        } else {
                            // Index 0 is read as the card and index 1 as the CVN, matching the
                            // order encryptCard added them.
                            cardNumberEncrypted = ((NVPair) response.getItems().get(0)).getValue();
                            CVNEncrypted = ((NVPair) response.getItems().get(1)).getValue();


                            if (expiryCal != null) {
                                // Example: year "26" becomes 2026, and month "03" becomes Calendar
                                // month 2 (March, since Calendar months start at 0); the day is
                                // fixed at the 3rd. checkData has already required two characters
                                // for each, and a month from 01 to 12.
                                expiryCal.set(Calendar.YEAR, Integer.parseInt("20" + edExpiryYear.getText().toString()));
                                expiryCal.set(Calendar.MONTH, (Integer.parseInt(edExpiryMonth.getText().toString()) - 1));
                                expiryCal.set(Calendar.DAY_OF_MONTH, 3);
                            }

                            SharedPreferences sharedPreferences = getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE);
                            String access_code = sharedPreferences.getString("access_code", "");

                            // Empty encrypted values or name are sent as "0" via noNullObjects.
                            // The expiry goes as whole epoch seconds in a string, for example
                            // 1772500000000 ms becoming "1772500000".
                            AddCustomerBillingResponse addCustomerBillingResponse = RequestWrapper.getAddCustomerBillingInfo(customer_id,
                                    noNullObjects(edCardName.getText().toString()),
                                    noNullObjects(cardNumberEncrypted),
                                    noNullObjects(CVNEncrypted),
                                    expiryCal.getTimeInMillis() / 1000 + "",
                                    contact_type,
                                    business_name,
                                    access_code,
                                    "1",
                                    CustomerUtils.cardNumberValidation(edCardNumber.getText().toString()));

                            // View updates are posted to the UI thread of
                            // MainApplication.sLastActivity because this code runs on the worker
                            // thread.
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // A null or unauthorised response skips the switch, but
                                        // progress is still dismissed and the button re-enabled
                                        // below.
                                        if (addCustomerBillingResponse != null && addCustomerBillingResponse.isAuthrezed()) {
                                            switch (addCustomerBillingResponse.getType()) {
                                                case success:
                                                    MsgWrapper.showSnackBar(myToolbar, addCustomerBillingResponse.getMsg());
                                                    Intent intent = new Intent();
                                                    intent.putExtra("payment_method", addCustomerBillingResponse.getResult());
                                                    // The caller receives the backend result under
                                                    // "payment_method" with result code 33.
                                                    setResult(33, intent);
                                                    finish();
                                                    break;

                                                case error:
                                                    if (addCustomerBillingResponse.getError() != null) {
                                                        // Only the exact backend string "Invalid
                                                        // EWAY_CARDNUMBER" is mapped to a field error; every
                                                        // other error reaches the user only through the
                                                        // snackbar message.
                                                        for (int i = 0; i < addCustomerBillingResponse.getError().size(); i++) {
                                                            if (addCustomerBillingResponse.getError().get(i).equals("Invalid EWAY_CARDNUMBER"))
                                                                til_card_number.setError(getString(R.string.invalid_card_number_));

                                                        }
                                                    }
                                                    MsgWrapper.showSnackBar(myToolbar, addCustomerBillingResponse.getMsg());

                                                    break;
                                            }
                                        }
                                        MsgWrapper.dismissRingProgress(pb_save,tv_save_data);
                                        changeSubmitButtonState(true);
                                    } catch (Exception e) {
                                        changeSubmitButtonState(true);
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } else {
                        // encryptCard has already shown its alert in this case, so only the button
                        // needs restoring.
                        enableSubmitButtonOnUiThread();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached after every branch, including a caught exception, so the back-button
                // lock and the spinner never stay on. This runs when the billing request returns,
                // possibly before the posted UI runnable does.
                isSaving = false;
                MsgWrapper.dismissRingProgress(pb_save, tv_save_data);
            }
        }).start();
    }


    /**
     * Blocks on the calling worker thread. Any exception shows a generic add-payment alert and
     * yields null, which sendCreditCardInfo treats as a failed attempt.
     */
    private EncryptItemsResponse encryptCard(String cardNumber, String CVN) {
        try {
            ArrayList<NVPair> listToEncrypt = new ArrayList<>();
            listToEncrypt.add(new NVPair("Card", cardNumber));
            listToEncrypt.add(new NVPair("CVN", CVN));
            return (EncryptItemsResponse) RapidAPI.encryptValues(listToEncrypt).body();
        } catch (Exception e) {
            MsgWrapper.showAlertErrorDialog(getString(R.string.error_add_payment), this);
        }
        return null;
    }

    /**
     * Lets worker-thread paths re-enable the save button, since view changes must happen on the UI
     * thread.
     */
    private void enableSubmitButtonOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                changeSubmitButtonState(true);
            }
        });
    }

    /**
     * Replaces an empty string with "0"; for example "" gives "0" and "abc" stays "abc". A null
     * argument would throw, so callers pass toString() results.
     */
    private String noNullObjects(String value) {
        return value.isEmpty() ? "0" : value;
    }

    /**
     * Clears previous errors, then checks every field without stopping early, so all problems show
     * at once; returns false if any check fails.
     */
    public boolean checkData() {
        boolean status = true;

        try {

            tv_error_expDate_exMonth.setText("");
            tv_error_cvn.setText("");

            til_card_number.setErrorEnabled(false);
            til_card_name.setErrorEnabled(false);

            if (edCardNumber.getText().toString().length() <= 0) {
                til_card_number.setError(getString(R.string.please_fill_in_card_number));
                status = false;
            } else {
                til_card_number.setErrorEnabled(false);
            }

            if (edCardName.getText().toString().length() <= 0) {
                til_card_name.setError(getString(R.string.please_enter_the_cardholder_name));
                status = false;
            } else {
                til_card_name.setErrorEnabled(false);
            }


            // The CVN needs at least three characters; no upper bound is checked here.
            if (edCVN.getText().toString().length() < 3) {
                tv_error_cvn.setText(getString(R.string.the_security_code_entered_is_invalid));
                status = false;
            }

            String expiryMonth = edExpiryMonth.getText().toString();
            // The length test comes first so parseInt only sees two-character input. For example
            // "00" and "13" fail on range, and "7" fails on length even though it is a valid
            // month.
            if (!(expiryMonth.length() == 2 &&
                    Integer.parseInt(expiryMonth) >= 1 &&
                    Integer.parseInt(expiryMonth) <= 12 &&
                    edExpiryYear.getText().toString().length() == 2)) {
                tv_error_expDate_exMonth.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
                status = false;
            }

            // Each error label is shown only if its text was set above; when everything passes,
            // both are hidden.
            if (!status) {
                if (tv_error_expDate_exMonth.getText().toString().equals(""))
                    tv_error_expDate_exMonth.setVisibility(View.GONE);
                else
                    tv_error_expDate_exMonth.setVisibility(View.VISIBLE);


                if (tv_error_cvn.getText().toString().equals(""))
                    tv_error_cvn.setVisibility(View.GONE);
                else
                    tv_error_cvn.setVisibility(View.VISIBLE);
            } else {
                tv_error_expDate_exMonth.setVisibility(View.GONE);
                tv_error_cvn.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Builds one "- error" line per message, so ["A","B"] gives "- A\n- B\n"; a null list gives an
     * empty string.
     */
    private String errorHandler(List<String> errors) {
        StringBuilder errorMsg = new StringBuilder();
        if (errors != null) {
            for (String error : errors) {
                errorMsg.append("- ").append(error).append("\n");
            }
        }
        return errorMsg.toString();
    }

    /**
     * Gives live feedback while typing but only checks for emptiness; format, range and CVN length
     * are enforced only by checkData at submit.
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
            try {
                // The switch uses the watched view's id, which works because each watcher is
                // created with the same EditText it is attached to.
                switch (view.getId()) {
                    case R.id.ed_card_number:
                        if (edCardNumber.getText().toString().length() <= 0) {
                            til_card_number.setError(getString(R.string.please_fill_in_card_number));
                        } else {
                            til_card_number.setErrorEnabled(false);
                        }
                        // Also hands the current text and field to CustomerUtils on every change.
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

                        // Month and year share one error label, so a change in either field
                        // re-checks both.
                        if (edExpiryMonth.getText().toString().length() <= 0 ||
                                edExpiryYear.getText().toString().length() <= 0) {
                            // The text is set here, but the label is made visible only by
                            // checkData; typing only hides it once the fields are filled.
                            tv_error_expDate_exMonth.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
                        } else {
                            tv_error_expDate_exMonth.setText("");
                            tv_error_expDate_exMonth.setVisibility(View.GONE);
                        }

                        break;

                    case R.id.ed_cvn:
                        if (edCVN.getText().toString().length() <= 0) {
                            tv_error_cvn.setText(getString(R.string.the_security_code_entered_is_invalid));
                        } else {
                            tv_error_cvn.setText("");
                            tv_error_cvn.setVisibility(View.GONE);
                        }
                        break;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }

        }
    }

    /**
     * Failures while toggling the save button are recorded rather than thrown, because this is
     * called from UI runnables and error paths.
     */
    public void changeSubmitButtonState(final boolean state) {
        try {
            tv_save_data.setEnabled(state);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Set before the worker thread starts and cleared at its end; onBackPressed reads it on the UI
     * thread.
     */
    boolean isSaving = false;

    /**
     * While a save is running, back shows a "please wait" snackbar and the screen stays open.
     * Otherwise the activity finishes directly without calling the superclass.
     */
    @Override
    public void onBackPressed() {
        if (isSaving) {
            Snackbar.make(tv_save_data,
                    MainApplication.sLastActivity.getString(R.string.please_wait),
                    Snackbar.LENGTH_SHORT).show();
        } else {
            finish();
        }

    }

    /**
     * Handles only the scanner request 555. A successful scan overwrites the number and holder
     * name, and setText fires the field watchers so their error labels update.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 555) {
            switch (resultCode) {
                case RESULT_OK:
                    if (data != null) {

                        // A null card clears both fields, and a missing holder name clears only
                        // the name field.
                        Card scanResult = data.getParcelableExtra("RESULT_PAYCARDS_CARD");
                        String Str_cardNumber = "";
                        String str_card_holderName = "";
                        if (scanResult != null) {
                            Str_cardNumber = scanResult.getCardNumber();
                            if (scanResult.getCardHolderName() != null)
                                str_card_holderName = scanResult.getCardHolderName();
                        }
                        edCardNumber.setText(Str_cardNumber);
                        edCardName.setText(str_card_holderName);
                    }
                    break;

                // A cancelled or failed scan is only logged, so the fields keep what the user had
                // already typed.
                case RESULT_CANCELED:
                    Log.i(TAG, "Scan canceled");
                    break;

                default:
                    Log.i(TAG, "Scan failed");
                    break;
            }
        }
    }
}
