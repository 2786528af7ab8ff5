/*
 * Collects card details from a form, turns them into a payment token through a tokenization SDK,
 * and posts that token with customer details to the backend to add a billing method. onCreate
 * reads the public key, customer id and page message from preferences and starts a background
 * fetch of the customer record. Saving runs checkData, locks the button, sets isSaving and calls
 * performPayment, which builds the payment info from the customer and the form and hands it to
 * tokenize with this activity as the handler. onSuccess passes the token to sendWePayPaymentData,
 * which posts on a new thread and, on a success reply, finishes with result code 33. onError and
 * failed replies go through errorDialog, while isSaving blocks back navigation until a save
 * settles.
 */
package au.jallemex.customer.activity.paymentgatewaysmethods;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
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
import au.jallemex.app.api.respone.customer.CustomerDetailsResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Customer;
import au.jallemex.customer.activity.CustomerBaseActivity;
import au.jallemex.customer.customerpaymentmethodAPI.customerwePayAPI.CustomerWePay;
import au.jallemex.customer.utils.CustomerUtils;

import cards.pay.paycardsrecognizer.sdk.Card;
import cards.pay.paycardsrecognizer.sdk.ScanCardIntent;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;
import com.sytemex.android.TokenizationHandler;
import com.sytemex.android.enums.PaymentMethod;
import com.sytemex.android.models.Config;
import com.sytemex.android.models.PaymentInfo;
import com.sytemex.android.models.PaymentToken;

import dk.waxing.app.R;

import java.util.Calendar;
import java.util.Locale;

import okhttp3.FormBody;

public class AddPaymentMethodWePayActivity extends CustomerBaseActivity implements TokenizationHandler {
    private EditText edCardNumber;
    private EditText edExpiryMonth;
    private EditText edExpiryYear;
    private EditText edCVN;
    private EditText edCardName;
    Toolbar myToolbar;
    TextView tvBack, ta_back;
    IconTextView ta_search;
    private Calendar expiryCal;
    /**
     * Key read from preferences in onCreate. The save button refuses to start when it is empty,
     * and initializeMembersFromContext passes it as the access token of the SDK config.
     */
    String publicAPIKey;
    /**
     * Null until a background fetch fills it. It is written from worker threads and read by
     * performPayment on the UI thread, which fetches again when it is still null.
     */
    public Customer customer;
    /**
     * Holds -1 when preferences have no stored id. It is sent as customer_id in the add-payment
     * form.
     */
    int customer_id;
    TextView tv_error_cvn, tv_error_expDate_exMonth;
    TextInputLayout til_card_number, til_card_name;
    TextView tv_save_data;
    ProgressBar pb_save;
    TextView tv_payment_message;
    TextView tv_scan_card;
    ImageView iv_Logo;
    private final String TAG = "AddPaymentMethodWePayActivity";
    String paymentMethodsMessage = "";
    /**
     * True from the moment a save starts until errorDialog, onError or the posting thread clears
     * it. While true, onBackPressed shows a wait message instead of finishing.
     */
    boolean isSaving = false;
    /**
     * Replaced with a new instance on every tokenizeInfo call, so it always reflects the current
     * publicAPIKey.
     */
    private CustomerWePay wepay = null;
    /**
     * Filled once in onCreate. getCountryCode loops over it, so that method needs onCreate to have
     * run first.
     */
    String[] isoCountryCodes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_add_payment_method);
        // The same "CUSTOMER_SETTING" file is read again by the fetch threads and by
        // sendWePayPaymentData. Missing keys fall back to "", -1 and "", so later checks see empty
        // values rather than null.
        SharedPreferences prefs = getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE);
        publicAPIKey = prefs.getString("publicAPIKey", "");
        customer_id = prefs.getInt("customer_id", -1);
        paymentMethodsMessage = prefs.getString("new_payment_methods_page_message", "");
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
        iv_Logo = findViewById(R.id.iv_eway_logo);
        iv_Logo.setBackgroundResource(R.drawable.logo_wepay);
        Bundle extras = getIntent().getExtras();
        // Extras are optional. Without them contact_type and business_name keep their "" initial
        // values, and both are later sent as card_title and business_name.
        if (extras != null) {
            contact_type = extras.getString("contact_type");
            business_name = extras.getString("business_name");
        }

        // Each watcher keeps its own field, and afterTextChanged switches on that field's id to
        // pick which error to update.
        edCardNumber.addTextChangedListener(new GenericTextWatcher(edCardNumber));
        edExpiryMonth.addTextChangedListener(new GenericTextWatcher(edExpiryMonth));
        edExpiryYear.addTextChangedListener(new GenericTextWatcher(edExpiryYear));
        edCVN.addTextChangedListener(new GenericTextWatcher(edCVN));
        edCardName.addTextChangedListener(new GenericTextWatcher(edCardName));


        if (expiryCal == null) {
            expiryCal = Calendar.getInstance();
        }

        setSupportActionBar(myToolbar);
        tvBack.setText(getResources().getString(R.string.add_payment_method));
        ta_search.setVisibility(View.GONE);
        // The toolbar back arrow goes through onBackPressed, so the isSaving guard applies here as
        // well.
        ta_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
                CustomerUtils.hideMyKeyboard(v);
            }
        });

        showPaymentMessage();
        // The guards run in order: connectivity, then a non-empty public key, then checkData. Only
        // when all three pass does the save start.
        tv_save_data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainApplication.isConnected) {
                    if (publicAPIKey != null && !publicAPIKey.equalsIgnoreCase("")) {
                        if (checkData()) {
                            // The button is disabled and isSaving set before tokenizing starts, so
                            // a second tap or a back press cannot interrupt or duplicate the save
                            // while it is in flight.
                            changeSubmitButtonState(false);
                            isSaving = true;
                            MsgWrapper.showRingProgress(pb_save, tv_save_data);
                            performPayment();
                        }
                    }  else {
                        MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), getString(R.string.company_did_not_have_eway_account));
                    }

                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });

        tv_scan_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new ScanCardIntent.Builder(AddPaymentMethodWePayActivity.this).build();
                // Request code 555 is matched in onActivityResult to pick up the scanned card.
                startActivityForResult(intent, 555);
            }
        });
        isoCountryCodes = Locale.getISOCountries();

        // Starts fetching early so customer is usually ready when the user saves. If it is not,
        // performPayment fetches it again.
        getCustomerObject();

    }

    /**
     * Clears all error displays, then checks every field without stopping early, so all problems
     * show at once. The card number and cardholder name must be non-empty, and the CVN must have
     * at least 3 characters. Month and year must each be 2 characters and the month must be at
     * most 12. For example, "07" and "25" pass, while "13", "7" or a 4-digit year fail. Any
     * exception is recorded and makes the result false.
     */
    public boolean checkData() {
        boolean flag = true;
        try {
            tv_error_expDate_exMonth.setText("");
            tv_error_cvn.setText("");
            til_card_number.setErrorEnabled(false);
            til_card_name.setErrorEnabled(false);

            if (edCardNumber.getText().toString().length() <= 0) {
                flag = false;
                til_card_number.setError(getString(R.string.please_fill_in_card_number));
            } else {
                til_card_number.setErrorEnabled(false);
            }

            if (edCardName.getText().toString().length() <= 0) {
                flag = false;
                til_card_name.setError(getString(R.string.please_enter_the_cardholder_name));
            } else {
                til_card_name.setErrorEnabled(false);
            }

            if (edCVN.getText().toString().length() < 3) {
                flag = false;
                tv_error_cvn.setText(getString(R.string.the_security_code_entered_is_invalid));
            }

            String month = edExpiryMonth.getText().toString();
            // Integer.parseInt throws for non-digits such as "1a". The catch below turns that into
            // a false result.
            if (month.length() != 2 || !(Integer.parseInt(month) <= 12)
                    || edExpiryYear.getText().toString().length() != 2) {
                flag = false;
                tv_error_expDate_exMonth.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
            }


            // The two error labels are shown only when their text was set above. The text-input
            // layouts handle their own visibility through setError.
            if (!flag) {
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
            flag = false;
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return flag;
    }

    /**
     * Posts through the last recorded activity's UI thread, so callers on worker threads, such as
     * the posting thread, can change the button safely.
     */
    public void changeSubmitButtonState(final boolean isEnable) {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {

                    tv_save_data.setEnabled(isEnable);

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // A back press during a save shows a short "please wait" snackbar and keeps the screen
        // open. It does not cancel the request.
        if (isSaving) {
            Snackbar.make(tv_save_data, MainApplication.sLastActivity.getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();
        } else {
            finish();
        }
    }

    /**
     * Builds a fresh SDK client from the current key, then starts tokenizing. The handler gets the
     * result through onSuccess or onError.
     */
    public void tokenizeInfo(Context context, PaymentInfo paymentInfo, TokenizationHandler tokenizationHandler) {
        initializeMembersFromContext(context);
        this.wepay.tokenize(paymentInfo, tokenizationHandler);
    }

    private void initializeMembersFromContext(Context context) {
        String accessToken = publicAPIKey;
        // Uses publicAPIKey as the access token, with the "production" environment.
        Config config = new Config(context, accessToken, "production");
        this.wepay = new CustomerWePay(config);
    }

    /**
     * Needs customer for the email and address. When customer is null it hands off to
     * getCustomerObjectThenSendPayment, which calls back into this method once the record arrives.
     * That path leaves the button disabled and the spinner running in the meantime.
     */
    private void performPayment() {
        if (customer != null) {
            // One Address object serves as both the billing and the shipping address. Its country
            // code is "" when getCountryCode finds no match.
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, customer.getAddress());
            address.setPostalCode(customer.getPostcode());
            address.setCountryName(customer.getCountry());
            address.setCountryCode(getCountryCode(customer.getCountry()));
            // The name is trimmed and split at its first run of whitespace. "Mary Anne Smith" gives
            // "Mary" and "Anne Smith". A single word leaves the last name empty.
            String name[] = edCardName.getText().toString().trim().split("\\s+", 2);
            String fName = "";
            String lName = "";
            if (name.length > 0) {
                fName = name[0];
            }
            if (name.length > 1) {
                lName = name[1];
            }
            // The card number and CVN go through noNullObjects. Expiry month and year are passed
            // as the two-digit strings that checkData accepted.
            PaymentInfo paymentInfo = new PaymentInfo(fName, lName,
                    customer.getEmail1(),
                    "",
                    address, // billing address
                    address, // shipping address
                    PaymentMethod.MANUAL,
                    CustomerUtils.noNullObjects(edCardNumber.getText().toString()),
                    CustomerUtils.noNullObjects(edCVN.getText().toString()),
                    edExpiryMonth.getText().toString(),
                    edExpiryYear.getText().toString(),
                    false);
            // use the created PaymentInfo object to tokenize the payment
            tokenizeInfo(this, paymentInfo, this);
        } else {
            getCustomerObjectThenSendPayment();
        }
    }


    /**
     * This matches against country names in the device's default display language, ignoring case.
     * A name stored in another language, or with other spelling, returns "". A null countryName
     * also returns "".
     */
    public String getCountryCode(String countryName) {
        // Builds each country's display name and compares it. For example, on a device whose
        // display language is English, "australia" matches "Australia" and returns "AU". The loop
        // stops at the first match.
        String countryCode = "";
        for (String cc : isoCountryCodes) {
            String countryNamee = new Locale("", cc).getDisplayCountry();
            if (countryNamee.equalsIgnoreCase(countryName)) {
                countryCode = cc;
                break;
            }
        }
        return countryCode;
    }

    /**
     * Does its work on the UI thread. It first re-enables the button and clears isSaving, so the
     * form is usable even when no dialog appears. The dialog appears only while the last recorded
     * activity is this screen type. Both buttons just dismiss it, and a retry means tapping save
     * again.
     */
    public void errorDialog() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        changeSubmitButtonState(true);
                        isSaving = false;
                        if (MainApplication.sLastActivity != null) {
                            if (MainApplication.sLastActivity instanceof AddPaymentMethodWePayActivity) {
                                new AlertDialog.Builder(MainApplication.sLastActivity)
                                        .setTitle(getResources().getString(R.string.something_went_wrong))
                                        .setMessage(getResources().getString(R.string.something_went_wrong_disc))
                                        .setPositiveButton(getResources().getString(R.string.retryc), new DialogInterface.OnClickListener() {
                                            @Override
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
                                        .create().show();
                            }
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
     * Live validation while typing. It checks only that fields are non-empty, and leaves the
     * length and range rules to checkData.
     */
    private class GenericTextWatcher implements TextWatcher {
        private View view;

        private GenericTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        public void afterTextChanged(Editable editable) {
            try {
                switch (view.getId()) {
                    case R.id.ed_card_name:
                        if (edCardName.getText().toString().length() <= 0) {
                            til_card_name.setError(getString(R.string.please_enter_the_cardholder_name));
                        } else {
                            til_card_name.setErrorEnabled(false);
                        }
                        break;

                    case R.id.ed_card_number:
                        if (edCardNumber.getText().toString().length() <= 0) {
                            til_card_number.setError(getString(R.string.please_fill_in_card_number));
                        } else {
                            til_card_number.setErrorEnabled(false);
                        }
                        String cardNumber2 = editable.toString();
                        // The same helper's one-argument form supplies card_type when the form is
                        // posted in sendWePayPaymentData.
                        CustomerUtils.cardNumberValidation(cardNumber2, edCardNumber);
                        break;
                    case R.id.ed_cvn:
                        if (edCVN.getText().toString().length() <= 0) {
                            // Only the error text is set here. The label is made visible by
                            // checkData, and clearing it below also hides it.
                            tv_error_cvn.setText(getString(R.string.the_security_code_entered_is_invalid));
                        } else {
                            tv_error_cvn.setText("");
                            tv_error_cvn.setVisibility(View.GONE);
                        }
                        break;
                    case R.id.ed_expiry_month:
                        // Both expiry fields are checked whichever one changed, because they share
                        // one error label. The label clears only when both have some text.
                        if (edExpiryMonth.getText().toString().length() <= 0 || edExpiryYear.getText().toString().length() <= 0) {
                            tv_error_expDate_exMonth.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
                        } else {
                            tv_error_expDate_exMonth.setText("");
                            tv_error_expDate_exMonth.setVisibility(View.GONE);
                        }
                        break;
                    case R.id.ed_expiry_year:
                        if (edExpiryMonth.getText().toString().length() <= 0 || edExpiryYear.getText().toString().length() <= 0) {
                            tv_error_expDate_exMonth.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
                        } else {
                            tv_error_expDate_exMonth.setText("");
                            tv_error_expDate_exMonth.setVisibility(View.GONE);
                        }
                        break;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }

    }

    private void showPaymentMessage() {
        try {
            // A message of only whitespace counts as empty and hides the label.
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
     * Filled from intent extras in onCreate, and sent with the add-payment form.
     */
    String contact_type = "", business_name = "";

    /**
     * Reads the access code on the calling thread, then builds and posts the form on a new thread,
     * since RequestWrapper blocks until the server replies. The response is handled on the UI
     * thread.
     */
    public void sendWePayPaymentData(String tokenId) {
        SharedPreferences prefs = getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE);
        final String access_token = prefs.getString("access_code", "");
        final String token = tokenId;
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                final AddCustomerBillingResponse addPaymentResponse;

                FormBody.Builder data = new FormBody.Builder();
                data.add("company_name", Constants.COMPANY_NAME);
                data.add("company_id", Constants.COMPANY_ID);
                data.add("user_role", "customer");
                // Derives the card type from the number still in the field at send time, rather
                // than from the token.
                data.add("card_type", CustomerUtils.cardNumberValidation(edCardNumber.getText().toString()));
                data.add("card_title", contact_type);
                data.add("business_name", business_name);
                data.add("token", "" + token);
                data.add("customer_id", "" + customer_id);
                data.add("is_logged_in", "1");
                data.add("access_token", access_token);

                addPaymentResponse = RequestWrapper.postCustomerGateWayAddPayment(data);

                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            if (addPaymentResponse != null && addPaymentResponse.isAuthrezed()) {
                                // Success finishes with the new method. Any other type, a null
                                // response, or a response without authorisation shows the error
                                // dialog, and the lines below re-enable the button and dismiss the
                                // spinner.
                                switch (addPaymentResponse.getType()) {
                                    case success:
                                        MsgWrapper.showSnackBar(myToolbar, addPaymentResponse.getMsg());
                                        Intent returnIntent = new Intent();
                                        returnIntent.putExtra("payment_method", addPaymentResponse.getResult());
                                        // The caller receives result code 33 with the saved method
                                        // under "payment_method", and the screen closes.
                                        setResult(33, returnIntent);
                                        finish();
                                        break;
                                    case error:
                                        errorDialog();
                                        changeSubmitButtonState(true);
                                        MsgWrapper.dismissRingProgress(pb_save, tv_save_data);
                                        isSaving = false;
                                        break;
                                    default:
                                        errorDialog();
                                        break;
                                }
                            } else {
                                errorDialog();
                            }
                            MsgWrapper.dismissRingProgress(pb_save, tv_save_data);
                            changeSubmitButtonState(true);
                        } catch (Exception e) {
                            changeSubmitButtonState(true);
                            isSaving = false;
                            e.printStackTrace();
                        }
                    }
                });

                // Runs on the worker thread right after the UI work is queued, so it may run
                // before the queued block. isSaving ends up false whatever the response was.
                MsgWrapper.dismissRingProgress(pb_save, tv_save_data);
                isSaving = false;
            }

        });
        t.start();

    }

    /**
     * Runs only when connected. A failed or unauthorised fetch leaves customer null without
     * notice, and performPayment later fetches again through getCustomerObjectThenSendPayment.
     */
    private void getCustomerObject() {
        if (MainApplication.isConnected) {
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Preferences come from the last recorded activity rather than from this
                        // instance.
                        SharedPreferences pref = MainApplication.sLastActivity
                                .getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE);
                        int customerId = pref.getInt("customer_id", -1);
                        String access_token = pref.getString("access_code", "");
                        CustomerDetailsResponse resultResponse = RequestWrapper.getCustomerDetails(access_token,
                                String.valueOf(customerId), "customer");

                        if (resultResponse != null && resultResponse.getAuthrezed()) {
                            customer = resultResponse.getCustomerObject();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        e.printStackTrace();
                    }
                }
            });
            t.start();
        }
    }

    /**
     * This fetches the customer on a background thread and waits for the result there, then runs
     * performPayment on the UI thread. If no customer comes back, the error dialog is shown and
     * the spinner is dismissed.
     */
    private void getCustomerObjectThenSendPayment() {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    SharedPreferences pref = getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE);
                    int customerId = pref.getInt("customer_id", -1);
                    String access_token = pref.getString("access_code", "");
                    CustomerDetailsResponse resultResponse = RequestWrapper.getCustomerDetails(access_token,
                            String.valueOf(customerId), "customer");

                    if (resultResponse != null && resultResponse.getAuthrezed()) {
                        customer = resultResponse.getCustomerObject();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Switches to the UI thread whether the fetch succeeded, failed or threw, so the
                // spinner is always settled one way or the other.
                runOnUiThread(new Runnable() {
                    public void run() {
                        // performPayment calls this method only when customer is null, so a second
                        // miss ends here with the dialog instead of looping.
                        if (customer != null) {
                            performPayment();
                        } else {
                            errorDialog();
                            MsgWrapper.dismissRingProgress(pb_save, tv_save_data);
                        }
                    }
                });
            }
        });
        t.start();
    }

    @Override
    public void onSuccess(PaymentInfo paymentInfo, PaymentToken paymentToken) {
        // Only the token id is forwarded. The spinner and isSaving stay as they are until the
        // posting thread finishes.
        sendWePayPaymentData(paymentToken.getTokenId());
        Log.i(TAG, "Token_ID " + paymentToken.getTokenId());
    }

    @Override
    public void onError(PaymentInfo paymentInfo, com.sytemex.android.models.Error error) {
        // Tokenization failed before any server call, so this restores the form: dialog, spinner
        // dismissed, button enabled, isSaving cleared.
        errorDialog();
        MsgWrapper.dismissRingProgress(pb_save, tv_save_data);
        changeSubmitButtonState(true);
        isSaving = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 555 is the request code used by the scan button in onCreate.
        if (requestCode == 555) {
            if (resultCode == RESULT_OK) {
                // Card scanned
                if (data != null) {
                    String cardNumber = "";
                    String cardHolderName = "";
                    Card scanResult = data.getParcelableExtra("RESULT_PAYCARDS_CARD");
                    // If the scan result is missing, both fields are set to "". A null holder name
                    // becomes "" while the number is still filled.
                    if (scanResult != null) {
                        cardNumber = scanResult.getCardNumber();
                        if (scanResult.getCardHolderName() != null) {
                            cardHolderName = scanResult.getCardHolderName();
                        }
                    }
                    // setText triggers the text watchers, so the error labels update for the
                    // scanned values.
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
