/*
 * Collects a payment card for a customer, either typed in or scanned, checks the fields, then
 * saves it on a background thread. The card number and CVN are first encrypted through RapidAPI,
 * whose key and endpoint are static settings configured in newInstance or setViewWithData. The
 * encrypted values are then sent with the expiry and contact details through RequestWrapper, and
 * the reply is handled on the UI thread. The fragment runs in one of two modes fixed by
 * mIsFromMakeBooking. Inside MakeBookingActivity its own save control is hidden, the host's arrows
 * are toggled, and a saved card is handed to the host's list. On its own it reads credentials from
 * the "CUSTOMER_SETTING" preferences and returns the saved card to the calling activity through
 * setResult before finishing.
 */
package au.jallemex.customer.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.customer.AddCustomerBillingResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.activity.MakeBookingActivity;
import au.jallemex.customer.activity.PaymentDetailsActivity;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.customer.utils.CustomerUtils;

import cards.pay.paycardsrecognizer.sdk.Card;
import cards.pay.paycardsrecognizer.sdk.ScanCardIntent;

import com.fenlazo.payment.sdk.data.beans.NVPair;
import com.fenlazo.payment.sdk.data.entities.EncryptItemsResponse;
import com.fenlazo.payment.sdk.presentation.RapidAPI;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AddCardFragment extends Fragment {

    /**
     * Tag used for the log lines written after an encryption error and after a card scan.
     */
    private String TAG = AddCardFragment.class.getSimpleName();
    /**
     * Assigned only in the standalone branch of setViewWithData; the save click handler refuses to
     * send while it is null or empty.
     */
    private String publicAPIKey;
    /**
     * Filled from the first item of the encryption reply; stays empty if the reply has no items
     * and is then sent as "0" by noNullObjects.
     */
    private String cardNumberEncrypted = "";
    private String CVNEncrypted = "";
    /**
     * Created once and reused; sendCreditCardInfo overwrites its year, month and day before each
     * save, keeping the time of day from when it was created.
     */
    private Calendar expiryCal;
    /**
     * Read from the "access_code" preference and sent as the access value on standalone saves.
     */
    private String access_token;
    /**
     * Defaults to -1 when the preference is absent; used only on standalone saves, since booking
     * saves take the id from CustomerUtils.response.
     */
    private int customer_id;
    EditText etCardNum, etCardName, edExpiryMonth, edExpiryYear, etCVN;
    View viewLayout;
    LinearLayout llAddCard;
    ProgressBar pb_save;
    /**
     * Disabled at the start of each save attempt to block repeated taps, and enabled again on
     * every path that ends without a completed save.
     */
    public TextView tvSave;
    AddCustomerBillingResponse addCustomerBillingResponse;
    String paymentMethodsMessage = "";
    TextView tv_payment_message;
    /**
     * Set to true when a save starts and back to false once the UI thread has handled the reply or
     * errorDialog has run.
     */
    public boolean isSaving = false;
    /**
     * Set only through newInstance; decides whether the host is treated as MakeBookingActivity and
     * which credentials are sent.
     */
    boolean mIsFromMakeBooking = false;
    TextView tv_error_cvn, tv_error_expDate;
    TextInputLayout til_card_number, til_card_name;
    TextView tv_scan_card;
    /**
     * Remembers the inflated view that already has text watchers, so repeated calls to
     * setViewWithData add them only once per view. A view recreated after the fragment returns
     * from the back stack gets fresh watchers.
     */
    private View watchedLayout;


    /**
     * Filled by setBusinessSetting in booking mode only; standalone saves send these as empty
     * strings.
     */
    private String contact_type = "";
    private String business_name = "";

    /**
     * The key is passed straight into RapidAPI's static configuration instead of being kept on the
     * fragment, so it takes effect for every later encryption in the process.
     */
    public static AddCardFragment newInstance(String public_code, boolean mIsFromMakeBooking) {
        AddCardFragment fragment = new AddCardFragment();
        fragment.mIsFromMakeBooking = mIsFromMakeBooking;
        fragment.setPublicAPIKey(public_code);
        return fragment;
    }

    /**
     * Sets the key and endpoint on RapidAPI globally; the standalone branch of setViewWithData
     * repeats this with the key stored in preferences.
     */
    private void setPublicAPIKey(String public_code) {
        RapidAPI.setPublicAPIKey(public_code);
        RapidAPI.setRapidEndpoint("https://api.ewaypayments.com/");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept in viewLayout because setViewWithData looks up every control through
        // it.
        viewLayout = inflater.inflate(R.layout.customer_fragment_add_card, container, false);
        return viewLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All view lookup, listener setup and preference reads happen in setViewWithData, which
        // also runs on every resume.
        setViewWithData(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running the setup again on resume picks up any change to the stored payment message or
        // credentials.
        setViewWithData(false);

        // The arrows are hidden only when the host's current page is the payment methods page and
        // that page is showing the card form. The cast assumes a booking-mode host is always
        // MakeBookingActivity.
        if (mIsFromMakeBooking) {
            if (getActivity() != null && ((MakeBookingActivity) getActivity()).checkIfCurrentFragmentInstanceOfCustomerPaymentMethodsFragment() && checkIFCurrentFragment()) {
                if (MainApplication.sLastActivity instanceof MakeBookingActivity) {
                    ((MakeBookingActivity) MainApplication.sLastActivity).hideNextArrow();
                    ((MakeBookingActivity) MainApplication.sLastActivity).hidePrevArrow();
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // The arrows come back on stop only when the booking already has at least one payment
            // method the user can move on with.
            if (mIsFromMakeBooking) {
                if (getActivity() != null && getActivity() instanceof MakeBookingActivity && ((MakeBookingActivity) getActivity()).newBookingPaymentMethods.size() > 0) {
                    if (MainApplication.sLastActivity instanceof MakeBookingActivity) {
                        ((MakeBookingActivity) MainApplication.sLastActivity).showNextArrow();
                        ((MakeBookingActivity) MainApplication.sLastActivity).showPrevArrow();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Same rule as onStop, so the arrows are restored as soon as the fragment leaves the
            // foreground.
            if (mIsFromMakeBooking) {
                if (getActivity() != null && getActivity() instanceof MakeBookingActivity && ((MakeBookingActivity) getActivity()).newBookingPaymentMethods.size() > 0) {
                    if (MainApplication.sLastActivity instanceof MakeBookingActivity) {
                        ((MakeBookingActivity) MainApplication.sLastActivity).showNextArrow();
                        ((MakeBookingActivity) MainApplication.sLastActivity).showPrevArrow();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Asks the host's pager adapter for the fragment at the current position and casts it to
     * CustomerPaymentMethodsFragment, so the current page must be of that type when this runs.
     */
    private boolean checkIFCurrentFragment() {
        if (getActivity() != null && getActivity() instanceof MakeBookingActivity) {
            CustomerPaymentMethodsFragment pageFragment = (CustomerPaymentMethodsFragment) ((MakeBookingActivity) getActivity()).adapter.getFragment(((MakeBookingActivity) getActivity()).position);
            return pageFragment.checkIfCurrentFragmentInstanceOfCustomerCreditCardFragment();
        }
        return false;
    }

    /**
     * Unlike the lifecycle calls, this passes true, so in booking mode the host's arrows are
     * hidden again.
     */
    public void refresh() {
        setViewWithData(true);
    }

    /**
     * Clearing the fields fires the text watchers, which flag the empty number and name. The two
     * setError("") calls come last so those messages are removed again.
     */
    public void resetAllField() {
        edExpiryMonth.setText("");
        etCardName.setText("");
        etCardNum.setText("");
        edExpiryYear.setText("");
        etCVN.setText("");
        til_card_number.setError("");
        til_card_name.setError("");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Looks up the views from viewLayout on every call, so the fields always point at the current
     * view. Click listeners are replaced rather than added, so repeated calls never stack them.
     */
    private void setViewWithData(boolean isRefresh) {

        pb_save = (ProgressBar) viewLayout.findViewById(R.id.pb_save);
        tvSave = (TextView) viewLayout.findViewById(R.id.tv_save);
        etCardName = (EditText) viewLayout.findViewById(R.id.et_name_on_card);
        etCVN = (EditText) viewLayout.findViewById(R.id.et_cvv);
        edExpiryMonth = (EditText) viewLayout.findViewById(R.id.ed_expiry_month);
        edExpiryYear = (EditText) viewLayout.findViewById(R.id.ed_expiry_year);
        etCardNum = (EditText) viewLayout.findViewById(R.id.et_card_num);
        llAddCard = (LinearLayout) viewLayout.findViewById(R.id.ll_payment_receipt);
        tv_payment_message = (TextView) viewLayout.findViewById(R.id.tv_payment_message);

        til_card_number = (TextInputLayout) viewLayout.findViewById(R.id.til_card_number);
        til_card_name = (TextInputLayout) viewLayout.findViewById(R.id.til_card_name);

        tv_error_cvn = (TextView) viewLayout.findViewById(R.id.tv_error_cvn);
        tv_error_expDate = (TextView) viewLayout.findViewById(R.id.tv_error_expDate);
        tv_scan_card = (TextView) viewLayout.findViewById(R.id.tv_scan_card);

        ImageView iv_eway_logo = (ImageView) viewLayout.findViewById(R.id.iv_eway_logo);
        iv_eway_logo.setBackgroundResource(R.drawable.logo_eway);


        if (watchedLayout != viewLayout) {
            watchedLayout = viewLayout;
            etCardNum.addTextChangedListener(new GenericTextWatcher(etCardNum));
            etCardName.addTextChangedListener(new GenericTextWatcher(etCardName));
            edExpiryMonth.addTextChangedListener(new GenericTextWatcher(edExpiryMonth));
            edExpiryYear.addTextChangedListener(new GenericTextWatcher(edExpiryYear));
            etCVN.addTextChangedListener(new GenericTextWatcher(etCVN));
        }

        // Mode 0 is private mode. The message shown above the form comes from the same settings
        // file that holds the credentials.
        SharedPreferences settings = MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", 0);
        paymentMethodsMessage = settings.getString("new_payment_methods_page_message", "");

        showPaymentMessage();

        // Standalone mode takes the key, token and customer id from preferences and points
        // RapidAPI at that stored key.
        if (!mIsFromMakeBooking) {
            publicAPIKey = settings.getString("publicAPIKey", "");
            access_token = settings.getString("access_code", "");
            customer_id = settings.getInt("customer_id", -1);
            RapidAPI.setPublicAPIKey(publicAPIKey);
            RapidAPI.setRapidEndpoint("https://api.ewaypayments.com/");
            tvSave.setVisibility(View.VISIBLE);
        } else {
            tvSave.setVisibility(View.GONE);
            // Only an explicit refresh hides the arrows here; on resume that is decided by the
            // checks in onResume.
            if (isRefresh) {
                try {
                    if (MainApplication.sLastActivity instanceof MakeBookingActivity) {
                        ((MakeBookingActivity) MainApplication.sLastActivity).hideNextArrow();
                        ((MakeBookingActivity) MainApplication.sLastActivity).hidePrevArrow();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }

        setBusinessSetting();

        // Kept across calls so a refresh does not replace the calendar.
        if (expiryCal == null) {
            expiryCal = Calendar.getInstance();
        }

        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The control is disabled before any check. Each branch that does not start a save
                // enables it again, and the save path enables it again when the reply or an error
                // is handled.
                tvSave.setEnabled(false);
                CustomerUtils.hideMyKeyboard(view);
                if (MainApplication.isConnected) {
                    // Checks only the key field, which is assigned only in standalone mode.
                    if (publicAPIKey != null && !publicAPIKey.equalsIgnoreCase("")) {
                        if (checkData()) {
                            sendCreditCardInfo(pb_save, tvSave);
                        } else {
                            tvSave.setEnabled(true);
                        }
                    } else {
                        tvSave.setEnabled(true);
                        MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), getString(R.string.company_did_not_have_eway_account));
                    }
                } else {
                    tvSave.setEnabled(true);
                    MsgWrapper.MsgNoInternetConnection();
                }

            }
        });

        tv_scan_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                {

                    // Opens the card scanner; its result comes back to onActivityResult under
                    // request code 555.
                    Intent scanIntent = new ScanCardIntent.Builder(getContext()).build();

                    startActivityForResult(scanIntent, 555);

                }
            }
        });

    }

    /**
     * A message that is empty or only whitespace hides the text view instead of showing a blank
     * line.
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
     * In booking mode a contact type equal to the "commercial" string, ignoring case, is sent as a
     * business contact with its business name, if that name is non-empty. Any other contact type
     * is sent as personal.
     */
    private void setBusinessSetting() {

        try {
            if (mIsFromMakeBooking) {
                if (CustomerUtils.newBooking.getContactType() != null && CustomerUtils.newBooking.getContactType().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.commercial))) {
                    contact_type = getString(R.string.business_);
                    if (CustomerUtils.newBooking.getBusinessName() != null && CustomerUtils.newBooking.getBusinessName().length() > 0) {
                        business_name = CustomerUtils.newBooking.getBusinessName();
                    }
                } else {
                    contact_type = getString(R.string.personal_);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }


    /**
     * Runs the network steps on a new thread: encrypt, build the expiry, send the billing request,
     * then post the result to the UI thread.
     */
    public void sendCreditCardInfo(ProgressBar pb_save, TextView tvSave) {
        isSaving = true;
        MsgWrapper.showRingProgress(pb_save, tvSave);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The two values are encrypted together, and the reply lists them in the order
                    // encryptCard adds them.
                    EncryptItemsResponse encryptItemsResponse = encryptCard(etCardNum.getText().toString(), etCVN.getText().toString());

                    // Any error list from the encryption aborts the save. The messages are
                    // translated for the device language, joined by errorHandler and logged, then
                    // a dialog is shown and the progress is cleared.
                    if (encryptItemsResponse.getErrors() != null) {
                        List<String> msg = RapidAPI.userMessage(Locale.getDefault().getLanguage(), encryptItemsResponse.getErrors()).getErrorMessages();
                        String e = errorHandler(msg);
                        Log.i(TAG, e + " ---------");
                        errorDialog();
                        dismissSaveProgressOnUiThread();
                        return;
                    }

                    if (encryptItemsResponse.getItems() != null && encryptItemsResponse.getItems().size() > 0) {
                        cardNumberEncrypted = encryptItemsResponse.getItems().get(0).getValue();
                        // Index 1 is the CVN because encryptCard adds the CVN after the card
                        // number.
                        CVNEncrypted = encryptItemsResponse.getItems().get(1).getValue();
                    }

                    // The two-digit year is prefixed with "20" and the month made zero-based. For
                    // example, "05" and "27" become May 3, 2027, sent as seconds since the epoch
                    // after the division by 1000 below.
                    if (expiryCal != null) {
                        expiryCal.set(Calendar.YEAR, Integer.parseInt("20" + edExpiryYear.getText().toString()));
                        expiryCal.set(Calendar.MONTH, (Integer.parseInt(edExpiryMonth.getText().toString()) - 1));
                        expiryCal.set(Calendar.DAY_OF_MONTH, 3);
                    }

                    // Booking saves log in as an account only when that preference flag is set,
                    // sending the stored access code with "1". Otherwise they send an empty code
                    // with "0".
                    if (mIsFromMakeBooking) {

                        String acc_code = "";
                        String login_as_account = "0";

                        if (CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(MainApplication.sLastActivity)) {
                            SharedPreferences sharedPref = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
                            acc_code = sharedPref.getString("access_code", "");
                            login_as_account = "1";
                        }

                        addCustomerBillingResponse = RequestWrapper.getAddCustomerBillingInfo(CustomerUtils.response.getCustomerId(),
                                noNullObjects(etCardName.getText().toString()),
                                noNullObjects(cardNumberEncrypted),
                                noNullObjects(CVNEncrypted),
                                "" + (expiryCal.getTimeInMillis() / 1000), contact_type, business_name, acc_code, login_as_account, CustomerUtils.cardNumberValidation(etCardNum.getText().toString()));

                    } else {
                        // Standalone saves always send the stored token with "1" and the customer
                        // id read from preferences.
                        addCustomerBillingResponse = RequestWrapper.getAddCustomerBillingInfo(customer_id,
                                noNullObjects(etCardName.getText().toString()),
                                noNullObjects(cardNumberEncrypted),
                                noNullObjects(CVNEncrypted),
                                "" + (expiryCal.getTimeInMillis() / 1000), contact_type, business_name, access_token, "1", CustomerUtils.cardNumberValidation(etCardNum.getText().toString()));
                    }


                    // The reply touches views, so it is handled on the UI thread of the most
                    // recent activity.
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                // A null or unauthorised reply just clears the progress and
                                // enables the save control again, with no dialog.
                                if (addCustomerBillingResponse != null && addCustomerBillingResponse.isAuthrezed()) {
                                    switch (addCustomerBillingResponse.getType()) {
                                        case success:
                                            // In booking mode the new card becomes the booking's
                                            // selected payment method and is added to the host's
                                            // list, so the user stays on the page.
                                            if (mIsFromMakeBooking) {
                                                MsgWrapper.showSnackBar(llAddCard, addCustomerBillingResponse.getMsg());
                                                CustomerUtils.newBooking.setSelected_payment_method_id(addCustomerBillingResponse.getResult().getId());
                                                if (getActivity() != null && getActivity() instanceof MakeBookingActivity) {
                                                    ((MakeBookingActivity) getActivity()).updatePaymentMethodList(addCustomerBillingResponse);
                                                }
                                                dismissRingProgress(pb_save, tvSave);
                                            } else {
                                                // In standalone mode the reply is returned to the
                                                // caller, and the hosting activity finishes.
                                                okLister(addCustomerBillingResponse);
                                            }
                                            break;
                                        case error:
                                            errorDialog();
                                            tvSave.setEnabled(true);
                                            MsgWrapper.dismissRingProgress(pb_save, tvSave);
                                            break;
                                    }

                                } else {
                                    tvSave.setEnabled(true);
                                    MsgWrapper.dismissRingProgress(pb_save, tvSave);
                                }

                                // The host's submit button is enabled again after every outcome,
                                // including exceptions thrown while the reply is handled.
                                if (mIsFromMakeBooking) {
                                    if (getActivity() != null) {
                                        ((MakeBookingActivity) getActivity()).changeSubmitButtonState(true);
                                    }
                                }
                            } catch (Exception e) {
                                if (mIsFromMakeBooking) {
                                    if (getActivity() != null) {
                                        ((MakeBookingActivity) getActivity()).changeSubmitButtonState(true);
                                    }
                                }
                                tvSave.setEnabled(true);
                                MsgWrapper.dismissRingProgress(pb_save, tvSave);
                                e.printStackTrace();
                            }
                            isSaving = false;
                        }
                    });


                } catch (Exception e) {
                    e.printStackTrace();
                    dismissSaveProgressOnUiThread();
                    errorDialog();
                }
            }
        }).start();
    }

    /**
     * Posts to the UI thread, so it can be called from the worker thread or from errorDialog.
     */
    public void changeSubmitButtonState(boolean status) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvSave.setEnabled(status);
                }
            });
        }

    }

    /**
     * Clears the progress, then passes the reply back under "billing_response" with
     * RESULT_FIRST_USER and closes the activity, if it is still attached.
     */
    public void okLister(AddCustomerBillingResponse addCustomerBillingResponse) {
        MsgWrapper.dismissRingProgress(pb_save, tvSave);
        Intent intent = new Intent();
        intent.putExtra("billing_response", addCustomerBillingResponse);
        if (getActivity() != null) {
            getActivity().setResult(Activity.RESULT_FIRST_USER, intent);
            getActivity().finish();
        }
    }


    /**
     * The order of the pairs fixes the order of the items in the reply, which sendCreditCardInfo
     * reads by index. It is called only from the worker thread.
     */
    private EncryptItemsResponse encryptCard(String cardNum, String cvn) throws IOException {
        List<NVPair> valuesToEncrypt = new ArrayList<>();
        valuesToEncrypt.add(new NVPair("Card", cardNum));
        valuesToEncrypt.add(new NVPair("CVN", cvn));

        return (EncryptItemsResponse) RapidAPI.encryptValues(valuesToEncrypt).body();
    }

    /**
     * Does nothing when there is no recorded activity to post to.
     */
    private void dismissSaveProgressOnUiThread() {
        if (MainApplication.sLastActivity == null) return;
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MsgWrapper.dismissRingProgress(pb_save, tvSave);
                tvSave.setEnabled(true);
            }
        });
    }

    /**
     * Joins the messages one per line, for example ["A","B"] gives "- A\n- B\n"; a null list gives
     * an empty string.
     */
    private String errorHandler(List<String> msg) {
        StringBuilder sb = new StringBuilder();
        if (msg != null) {
            for (String error : msg) {
                sb.append("- ").append(error).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Clears the CVN and expiry messages first, so only problems found in this pass are shown. The
     * card number and name use the error display of their layouts.
     */
    public boolean checkData() {
        boolean valid = true;
        tv_error_expDate.setText("");
        tv_error_cvn.setText("");
        if (etCardNum.getText().toString().length() <= 0) {
            til_card_number.setError(getString(R.string.please_fill_in_card_number));
            valid = false;
        } else {
            til_card_number.setErrorEnabled(false);
        }

        if (etCardName.getText().toString().length() <= 0) {
            til_card_name.setError(getString(R.string.please_enter_the_cardholder_name));
            valid = false;
        } else {
            til_card_name.setErrorEnabled(false);
        }

        // A CVN shorter than three characters fails here, while the live watcher only rejects an
        // empty one.
        if (etCVN.getText().toString().length() < 3) {
            tv_error_cvn.setText(getString(R.string.the_security_code_entered_is_invalid));
            valid = false;
        }

        String expMonth = edExpiryMonth.getText().toString();
        // The month must be exactly two digits from 01 to 12, and the year exactly two characters.
        // For example, "5" fails on length and "13" fails on range.
        if (expMonth.length() != 2 || (Integer.parseInt(expMonth) > 12) || (Integer.parseInt(expMonth) < 1) || edExpiryYear.getText().toString().length() != 2) {
            tv_error_expDate.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
            valid = false;
        }

        // When validation fails, each message view is shown only if this pass gave it text; when
        // it passes, both are hidden.
        if (!valid) {
            if (tv_error_expDate.getText().toString().equals("")) {
                tv_error_expDate.setVisibility(View.GONE);
            } else {
                tv_error_expDate.setVisibility(View.VISIBLE);
            }


            if (tv_error_cvn.getText().toString().equals("")) {
                tv_error_cvn.setVisibility(View.GONE);
            } else {
                tv_error_cvn.setVisibility(View.VISIBLE);
            }

        } else {
            tv_error_expDate.setVisibility(View.GONE);
            tv_error_cvn.setVisibility(View.GONE);
        }


        return valid;
    }

    /**
     * Null or empty values are sent as "0", for example an encrypted CVN that the reply did not
     * supply.
     */
    private String noNullObjects(String object) {
        if (object == null || object.isEmpty()) {
            object = "0";
        }
        return object;
    }

    /**
     * Hides both the progress bar and the save control on the UI thread; in booking mode the
     * control is already hidden. It does nothing when there is no recorded activity.
     */
    public void dismissRingProgress(ProgressBar pb_loading, TextView tvSubmit) {
        if (MainApplication.sLastActivity == null) return;
        try {
            if (MainApplication.sLastActivity != null) {
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (pb_loading != null && tvSubmit != null) {
                                pb_loading.setVisibility(View.GONE);
                                tvSubmit.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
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
     * Enables the save control again and clears isSaving. The dialog appears only when the most
     * recent activity is a MakeBookingActivity or a PaymentDetailsActivity, and both of its
     * buttons only close it.
     */
    public void errorDialog() {

        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        changeSubmitButtonState(true);
                        isSaving = false;

                        if (MainApplication.sLastActivity != null && (MainApplication.sLastActivity instanceof MakeBookingActivity || MainApplication.sLastActivity instanceof PaymentDetailsActivity)) {
                            new AlertDialog.Builder(MainApplication.sLastActivity)
                                    .setTitle(getResources().getString(R.string.something_went_wrong))
                                    .setMessage(getResources().getString(R.string.something_went_wrong_disc))
                                    .setPositiveButton(getResources().getString(R.string.retryc), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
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

    /**
     * Checks a field again after each change, picking the rule by the view's id. These rules are
     * looser than checkData: the expiry fields only need to be non-empty and the CVN non-blank.
     */
    private class GenericTextWatcher implements TextWatcher {

        private View view;

        private GenericTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int length) {

        }

        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.et_card_num:

                    if (etCardNum.getText().toString().length() <= 0) {
                        til_card_number.setError(getString(R.string.please_fill_in_card_number));
                    } else {
                        til_card_number.setErrorEnabled(false);
                    }

                    CustomerUtils.cardNumberValidation(editable.toString(), etCardNum);

                    break;
                case R.id.et_name_on_card:
                    if (etCardName.getText().toString().length() <= 0) {
                        til_card_name.setError(getString(R.string.please_enter_the_cardholder_name));
                    } else {
                        til_card_name.setErrorEnabled(false);
                    }
                    break;

                case R.id.ed_expiry_month:
                    // Both expiry fields are checked no matter which one changed, so the message
                    // clears once both have text. Here the message is only ever hidden; only
                    // checkData makes it visible.
                    if (edExpiryMonth.getText().toString().length() > 0 && edExpiryYear.getText().toString().length() > 0) {
                        tv_error_expDate.setText("");
                        tv_error_expDate.setVisibility(View.GONE);
                    } else {
                        tv_error_expDate.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
                    }
                    break;

                case R.id.ed_expiry_year:
                    if (edExpiryMonth.getText().toString().length() > 0 && edExpiryYear.getText().toString().length() > 0) {
                        tv_error_expDate.setText("");
                        tv_error_expDate.setVisibility(View.GONE);
                    } else {
                        tv_error_expDate.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
                    }
                    break;

                case R.id.et_cvv:
                    // An empty CVN sets the message text without changing its visibility, so it
                    // shows only if checkData made it visible earlier.
                    if (etCVN.getText().toString().length() <= 0) {
                        tv_error_cvn.setText(getString(R.string.the_security_code_entered_is_invalid));
                    } else {
                        tv_error_cvn.setText("");
                        tv_error_cvn.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }


    /**
     * Only the scanner's request code is handled here. A successful scan writes the number and
     * name into the fields, which fires their watchers, and a missing name becomes an empty
     * string.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 555) {
            if (resultCode == Activity.RESULT_OK) {

                String cardNumber = "";
                String cardholderName = "";

                // With no data the fields are left as they were. With data but no card in it, both
                // fields are cleared.
                if (data != null) {
                    Card scanCard = data.getParcelableExtra("RESULT_PAYCARDS_CARD");
                    if (scanCard != null) {
                        cardNumber = scanCard.getCardNumber();

                        if (scanCard.getCardHolderName() != null) {
                            cardholderName = scanCard.getCardHolderName();
                        }

                    }

                    etCardNum.setText(cardNumber);
                    etCardName.setText(cardholderName);
                }

            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i(TAG, "Scan canceled");
            } else {
                Log.i(TAG, "Scan failed");
            }
        }

    }
}
