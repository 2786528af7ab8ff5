/*
 * Collects card details in a form, validates them, turns them into a payment token through the
 * tokenization SDK, and registers that token with the server as a new customer payment method. The
 * save button, or the booking activity through sendPaymentMethodInfo, starts the path: checkData,
 * then performPayment builds a PaymentInfo from the customer or booking address, then
 * tokenizeInfo, then the onSuccess or onError callback, and finally sendWePayPaymentData on a
 * background thread. The mIsFromMakeBooking flag, carried in the newInstance arguments, switches
 * between two modes. Standalone use finishes the host activity with the result, while use inside
 * MakeBookingActivity updates its payment list and navigation arrows. The customer object is
 * fetched in the background and shared across these steps. setViewWithData must run before
 * validation or country lookup, because it binds the views and loads isoCountryCodes and the
 * preference values.
 */
package au.jallemex.customer.fragment.paymentgatewaysmethods;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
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
import au.jallemex.app.api.respone.customer.CustomerDetailsResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Customer;
import au.jallemex.customer.activity.CustomerPersonalBusinessProfileActivity;
import au.jallemex.customer.activity.MakeBookingActivity;
import au.jallemex.customer.activity.PaymentDetailsActivity;
import au.jallemex.customer.customerpaymentmethodAPI.customerwePayAPI.CustomerWePay;
import au.jallemex.customer.fragment.CustomerPaymentMethodsFragment;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.customer.utils.CustomerUtils;

import cards.pay.paycardsrecognizer.sdk.Card;
import cards.pay.paycardsrecognizer.sdk.ScanCardIntent;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sytemex.android.TokenizationHandler;
import com.sytemex.android.enums.PaymentMethod;
import com.sytemex.android.models.Config;
import com.sytemex.android.models.PaymentInfo;
import com.sytemex.android.models.PaymentToken;

import dk.waxing.app.R;

import java.util.Calendar;
import java.util.Locale;

import okhttp3.FormBody;

/**
 * Implements TokenizationHandler because performPayment passes this fragment as the handler to
 * tokenizeInfo, so the SDK reports the token or the failure back through onSuccess and onError
 * below.
 */
public class AddPaymentMethodWePayFragment extends Fragment implements TokenizationHandler {

    /**
     * Stays null until getCustomerObject or getCustomerObjectThenSendPayment gets an authorised
     * details response; both assign it from a background thread, and performPayment falls back to
     * a fresh fetch whenever it is still null.
     */
    public Customer customer;
    /**
     * Set true when a save starts. It is cleared by changeSubmitButtonState(true), onError,
     * errorDialog, updateAddress and at the end of the sendWePayPaymentData thread, so it marks a
     * save in flight.
     */
    public boolean isSaving = false;
    TextView tv_payment_message;
    TextView edExpiryMonth, edExpiryYear;
    TextView tv_error_expDate, tv_scan_card;
    EditText etCardName, etCVN, etCardNum;
    ProgressBar pbSaveMakeBooking;
    TextView tvSaveMakeBooking;
    TextView tv_error_cvn;
    /**
     * Chooses between the standalone flow and the MakeBookingActivity flow in almost every method;
     * it is restored from the arguments in onCreate.
     */
    boolean mIsFromMakeBooking = false;
    /**
     * Filled from Locale.getISOCountries in setViewWithData and searched by getCountryCode, so
     * country lookup depends on the view having been set up first.
     */
    String[] isoCountryCodes;
    private String TAG = "AddPaymentMethodWePayFragment";
    /**
     * Created only once, in setViewWithData, when it is still null.
     */
    private Calendar expiryCal;
    /**
     * Replaced with a new instance on every tokenizeInfo call, built from the current
     * publicAPIKey.
     */
    private CustomerWePay wepay = null;
    LinearLayout llAddCard;
    /**
     * Comes from the newInstance arguments. In standalone mode setViewWithData overwrites it with
     * the "publicAPIKey" preference, and the save button refuses to proceed when it is null or
     * empty.
     */
    private String publicAPIKey;
    /**
     * Read from the "access_code" preference only in standalone mode, then sent as access_token by
     * sendWePayPaymentData.
     */
    private String access_token;
    /**
     * Read only in standalone mode; -1 when the preference is missing, and sent as-is in the
     * customer_id form field.
     */
    private int customer_id;
    String paymentMethodsMessage = "";
    public TextView tvSave;
    ProgressBar pb_save;
    TextInputLayout til_card_number, til_card_name;
    /**
     * Set by setBusinessSetting to the localized business or personal label in booking mode and
     * sent as card_title; stays empty in standalone mode.
     */
    private String contact_type = "";
    ImageView iv_logo;
    View viewLayout;
    /**
     * Filled only in booking mode for commercial contacts with a non-empty business name;
     * otherwise sent empty.
     */
    private String business_name = "";

    /**
     * Stores both values on the instance and in the arguments bundle, so onCreate can restore them
     * when the system recreates the fragment from its arguments alone.
     */
    public static AddPaymentMethodWePayFragment newInstance(String publicAPIKey, boolean isFromMakeBooking) {
        AddPaymentMethodWePayFragment fraContent = new AddPaymentMethodWePayFragment();
        fraContent.mIsFromMakeBooking = isFromMakeBooking;
        fraContent.setPublicAPIKey(publicAPIKey);
        Bundle args = new Bundle();
        args.putString("publicAPIKey", publicAPIKey);
        args.putBoolean("isFromMakeBooking", isFromMakeBooking);
        fraContent.setArguments(args);
        return fraContent;
    }

    private void setPublicAPIKey(String publicAPIKey) {
        this.publicAPIKey = publicAPIKey;
    }


    /**
     * Builds a fresh client for the current key and then tokenizes; the handler passed in receives
     * the result asynchronously through onSuccess or onError.
     */
    public void tokenizeInfo(Context context, PaymentInfo paymentInfo, TokenizationHandler tokenizationHandler) {
        initializeMembersFromContext(context);
        wepay.tokenize(paymentInfo, tokenizationHandler);
    }

    private void initializeMembersFromContext(Context context) {

        // The Config is given the Context, the public key and the environment string "production"
        // on each call, so a key change takes effect on the next tokenization.
        Config config = new Config(context, this.publicAPIKey, "production");

        this.wepay = new CustomerWePay(config);
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist whenever the fragment was created through newInstance, and they survive
        // recreation, unlike the plain field assignments made there.
        if (getArguments() != null) {
            mIsFromMakeBooking = getArguments().getBoolean("isFromMakeBooking", false);
            publicAPIKey = getArguments().getString("publicAPIKey");
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is kept in viewLayout because setViewWithData looks up every child view from it
        // rather than from the view passed to onViewCreated.
        viewLayout = inflater.inflate (R.layout.customer_fragment_add_card, container, false);

        return viewLayout;
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated (view, savedInstanceState);
        setViewWithData(false);
    }

    @Override
    public void onResume () {
        super.onResume();

        // Rebinds views and reloads preference values on each resume, so the key, message and
        // credentials reflect current preferences.
        setViewWithData(false);
        // Prefetches the customer in the background for logged-in users, so that by the time save
        // is pressed performPayment usually already has an address to use.
        if(CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(MainApplication.sLastActivity) ||
                CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsBooking(MainApplication.sLastActivity)){
            getCustomerObject();
        }
        if (mIsFromMakeBooking) {

            // The arrows are hidden only when the booking pager shows the payment methods page and
            // that page's current child is the credit card form (see checkIFCurrentFragment).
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
            // Restores the booking navigation arrows when leaving, but only once the booking
            // already holds at least one payment method, so the user cannot move on without one.
            if (mIsFromMakeBooking && getActivity() != null &&
                    getActivity() instanceof MakeBookingActivity) {
                if (((MakeBookingActivity) getActivity()).newBookingPaymentMethods.size() > 0) {
                    if (MainApplication.sLastActivity instanceof MakeBookingActivity) {
                        ((MakeBookingActivity) MainApplication.sLastActivity).showNextArrow();
                        ((MakeBookingActivity) MainApplication.sLastActivity).showPrevArrow();
                    }
                }
            }
        }
        catch (Exception e){
            // Failures here are only logged and reported to Crashlytics so that a lifecycle
            // callback never crashes the activity.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        }

    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Repeats the onStop logic so the arrows come back as soon as the fragment pauses, not
            // only when it stops.
            if (mIsFromMakeBooking && getActivity() != null &&
                    getActivity() instanceof MakeBookingActivity) {
                if (((MakeBookingActivity) getActivity()).newBookingPaymentMethods.size() > 0) {
                    if (MainApplication.sLastActivity instanceof MakeBookingActivity) {
                        ((MakeBookingActivity) MainApplication.sLastActivity).showNextArrow();
                        ((MakeBookingActivity) MainApplication.sLastActivity).showPrevArrow();
                    }
                }

            }
        }
        catch (Exception e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        }
    }


    /**
     * Takes the pager fragment at MakeBookingActivity's current position, treats it as a
     * CustomerPaymentMethodsFragment and asks whether its visible child is the credit card form.
     */
    private boolean checkIFCurrentFragment() {
        return getActivity() != null && getActivity() instanceof MakeBookingActivity && ((CustomerPaymentMethodsFragment) (((MakeBookingActivity) getActivity()).adapter.getFragment(((MakeBookingActivity) getActivity()).position))).checkIfCurrentFragmentInstanceOfCustomerCreditCardFragment();
    }

    /**
     * Passes true so that, in booking mode, the next and previous arrows are hidden again while
     * the form is shown.
     */
    public void refresh() {
        setViewWithData(true);
    }

    /**
     * Clears every input and field error; the views must already be bound by setViewWithData.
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

    private void setViewWithData(boolean isFromRefresh) {
        // Binds every view from viewLayout on each call, so the fields always point at the current
        // layout after onViewCreated or onResume.
        pb_save = viewLayout.findViewById(R.id.pb_save);
        tvSave = viewLayout.findViewById(R.id.tv_save);


        etCardName = viewLayout.findViewById(R.id.et_name_on_card);
        etCVN = viewLayout.findViewById(R.id.et_cvv);
        edExpiryMonth = viewLayout.findViewById(R.id.ed_expiry_month);
        edExpiryYear = viewLayout.findViewById(R.id.ed_expiry_year);
        etCardNum = viewLayout.findViewById(R.id.et_card_num);
        llAddCard = viewLayout.findViewById(R.id.ll_payment_receipt);
        til_card_number = viewLayout.findViewById(R.id.til_card_number);
        til_card_name = viewLayout.findViewById(R.id.til_card_name);
        tv_error_cvn = viewLayout.findViewById(R.id.tv_error_cvn);
        tv_error_expDate = viewLayout.findViewById(R.id.tv_error_expDate);
        tv_scan_card = viewLayout.findViewById(R.id.tv_scan_card);
        tv_payment_message = viewLayout.findViewById(R.id.tv_payment_message);

        // Each watcher is given its own field, and GenericTextWatcher switches on that field's id
        // to re-validate it after every edit.
        etCardNum.addTextChangedListener(new GenericTextWatcher(etCardNum));
        etCardName.addTextChangedListener(new GenericTextWatcher(etCardName));
        edExpiryMonth.addTextChangedListener(new GenericTextWatcher(edExpiryMonth));
        edExpiryYear.addTextChangedListener(new GenericTextWatcher(edExpiryYear));
        etCVN.addTextChangedListener(new GenericTextWatcher(etCVN));

        iv_logo = viewLayout.findViewById(R.id.iv_eway_logo);
        iv_logo.setBackgroundResource(R.drawable.logo_wepay);
        // Loaded here so getCountryCode can map customer country names to two-letter ISO codes
        // during performPayment.
        isoCountryCodes = Locale.getISOCountries();
        // The same "CUSTOMER_SETTING" preferences file is read by sendWePayPaymentData and by the
        // customer fetches for access_code and customer_id.
        final SharedPreferences prefs = MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        // An empty default makes showPaymentMessage hide the message view.
        paymentMethodsMessage = prefs.getString("new_payment_methods_page_message", "");

        // The save button is shown only in standalone mode; in booking mode the activity triggers
        // saving itself through sendPaymentMethodInfo.
        if (!mIsFromMakeBooking) {
            publicAPIKey = prefs.getString("publicAPIKey", "");
            access_token = prefs.getString("access_code", "");
            customer_id = prefs.getInt("customer_id", -1);
            tvSave.setVisibility(View.VISIBLE);
        } else {

            tvSave.setVisibility(View.GONE);
            // Only refresh passes true, so the arrows are hidden on refresh but not on the plain
            // rebind done in onViewCreated and onResume.
            if (isFromRefresh) {
                try {
                    if (MainApplication.sLastActivity instanceof MakeBookingActivity) {

                        ((MakeBookingActivity) MainApplication.sLastActivity).hideNextArrow();
                        ((MakeBookingActivity) MainApplication.sLastActivity).hidePrevArrow();
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);

                }
            }
        }
        // Must run before a save because sendWePayPaymentData sends contact_type and business_name
        // exactly as this leaves them.
        setBusinessSetting();

        showPaymentMessage();

        if (expiryCal == null) {
            expiryCal = Calendar.getInstance();
        }


        // The button is disabled first so repeated taps cannot start a second save. Every branch
        // that does not start a save re-enables it, and a started save re-enables it through its
        // callbacks.
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvSave.setEnabled(false);
                CustomerUtils.hideMyKeyboard(view);
                if (MainApplication.isConnected) {
                    // A missing public key means tokenization cannot be configured, so the user
                    // sees an error dialog instead of a save attempt.
                    if (publicAPIKey != null && !publicAPIKey.equalsIgnoreCase("")) {

                        if (checkData()) {
                            isSaving = true;
                            sendPaymentMethodInfo(pb_save, tvSave);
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
        // Launches the card scanner with request code 555, which onActivityResult matches to copy
        // the recognised number and name into the form.
        tv_scan_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new ScanCardIntent.Builder(getContext()).build();
                startActivityForResult(intent, 555);

            }
        });

    }

    /**
     * Posts to the UI thread because callers include background threads. Only enabling clears
     * isSaving, so disabling does not mark the save as finished.
     */
    public void changeSubmitButtonState(final boolean enable) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvSave.setEnabled(enable);
                    if (enable) {
                        isSaving = false;
                    }

                }
            });
        }
    }

    /**
     * Used for a successful standalone save: it stops the progress, returns the billing response
     * under "billing_response" with result code 1, and closes the host activity.
     */
    public void okLister(final AddCustomerBillingResponse response) {
        MsgWrapper.dismissRingProgress(pb_save, tvSave);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("billing_response", response);
        if (getActivity() != null) {
            getActivity().setResult(1, returnIntent);

            getActivity().finish();
        }
    }


    @Override
    public void onSuccess(PaymentInfo paymentInfo, PaymentToken paymentToken) {

        if (mIsFromMakeBooking) {
            sendWePayPaymentData(pbSaveMakeBooking, tvSaveMakeBooking, paymentToken.getTokenId());
        } else {
            sendWePayPaymentData(pb_save, tvSave, paymentToken.getTokenId());
        }
        Log.i(TAG, "Token_ID received");
    }

    @Override
    public void onError(PaymentInfo paymentInfo, com.sytemex.android.models.Error error) {
        // Logs message, description and string form of the SDK error, then resets the UI so the
        // user can retry.
        Log.i(TAG, "Errorrrrr " + error.getMessage() + "       " + error.toString() + "       " + error.getErrorDescription());
        errorDialog();
        if (mIsFromMakeBooking) {
            tvSaveMakeBooking.setEnabled(true);
            MsgWrapper.dismissRingProgress(pbSaveMakeBooking, tvSaveMakeBooking);

        } else {
            MsgWrapper.dismissRingProgress(pb_save, tvSave);
        }
        // Runs after the direct button reset so isSaving ends false in both modes.
        changeSubmitButtonState(true);
        isSaving = false;
    }

    /**
     * Checks every rule without stopping at the first failure, so all field errors show together;
     * it returns true only when none failed.
     */
    public boolean checkData() {
        boolean validate = true;
        tv_error_expDate.setText("");
        tv_error_cvn.setText("");
        // Card number and cardholder name only need to be non-empty here; card number format is
        // left to the live watcher.
        if (etCardNum.getText().toString().length() <= 0) {
            til_card_number.setError(getString(R.string.please_fill_in_card_number));
            validate = false;
        } else {
            til_card_number.setErrorEnabled(false);
        }
        if (etCardName.getText().toString().length() <= 0) {
            til_card_name.setError(getString(R.string.please_enter_the_cardholder_name));
            validate = false;
        } else {
            til_card_name.setErrorEnabled(false);
        }
        // Any CVN of three or more characters passes, so both 3- and 4-digit codes are accepted.
        if (etCVN.getText().toString().length() < 3) {
            tv_error_cvn.setText(getString(R.string.the_security_code_entered_is_invalid));
            validate = false;
        }

        // The regex check runs before parseInt, so short-circuiting means parseInt only sees two
        // digits. For example "07" passes, "7" fails on length, "13" fails the range check, and
        // the year only needs exactly two characters.
        String monthly = edExpiryMonth.getText().toString();
        if (monthly.length() != 2 || !monthly.matches("\\d{2}") || Integer.parseInt(monthly) < 1 || Integer.parseInt(monthly) > 12 || edExpiryYear.getText().toString().length() != 2) {
            tv_error_expDate.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
            validate = false;
        }
        // On failure each message view is shown only if it holds text; on success both are hidden
        // outright.
        if (!validate) {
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
        return validate;
    }

//to dismiss the ringProgress from any thread not matter if it is from UIThread or not.
    public void dismissRingProgress(final ProgressBar pb_loading, final TextView tvSubmit) {
        // Unlike MsgWrapper.dismissRingProgress used elsewhere, this hides both the progress bar
        // and the submit view. It does nothing without a last activity, and runs on that
        // activity's UI thread so it can be called from any thread.
        if(MainApplication.sLastActivity == null){
            return;
        }
        try {
            if (MainApplication.sLastActivity != null) {
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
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
        }catch (Exception t) {
            FirebaseCrashlytics.getInstance().recordException(t);
            t.printStackTrace();
        }
    }
    public void sendPaymentMethodInfo(final ProgressBar pbSaveMakeBooking, final TextView tvSaveMakeBooking) {
        // Shows the progress before any network or SDK work, since performPayment may first fetch
        // the customer.
        MsgWrapper.showRingProgress(pbSaveMakeBooking, tvSaveMakeBooking);
        if (mIsFromMakeBooking) {
            // Stored only in booking mode so that onSuccess, onError and the other error paths can
            // stop the activity's own progress views later.
            this.pbSaveMakeBooking = pbSaveMakeBooking;
            this.tvSaveMakeBooking = tvSaveMakeBooking;
        }
        performPayment();

    }

    /**
     * Needs a customer address before tokenizing. A logged-in customer with a postcode is
     * tokenized, a missing postcode leads to the update-address dialog, and a missing customer
     * triggers a fetch that calls this method again. A booking guest uses the booking's own
     * address.
     */
    private void performPayment(){
        if (!mIsFromMakeBooking) {

            if (customer != null) {

                Log.i(TAG, "Payment    " + customer.getPostcode() + "    " + customer.getCountry());

                // A postcode that is null, empty or only whitespace counts as missing, and no
                // tokenization happens until the profile is updated.
                if (customer.getPostcode() != null && !customer.getPostcode().trim().isEmpty()) {


                    // The country code comes from matching the customer's country name in
                    // getCountryCode; an unknown name gives an empty code.
                    Address address = new Address(Locale.getDefault());
                    address.setAddressLine(0, customer.getAddress());
                    address.setPostalCode( customer.getPostcode());
                    address.setCountryName(customer.getCountry());
                    address.setCountryCode(getCountryCode(customer.getCountry()));
                    String fName = "";
                    String lName = "";
                    // Splits on the first run of whitespace only, so "Anna Maria Berg" gives first
                    // name "Anna" and last name "Maria Berg", while a single word leaves the last
                    // name empty.
                    String name[] = etCardName.getText().toString().split("\\s+", 2);
                    if (name.length > 0) {
                        fName = name[0];
                    }
                    if (name.length > 1) {
                        lName = name[1];
                    }

                    // The same Address object is passed for both address arguments, with the email
                    // from the customer, manual entry, the card number and CVN, and the two-digit
                    // expiry fields taken from the form.
                    PaymentInfo paymentInfo = new PaymentInfo(fName, lName, customer.getEmail1(), "", address, address,
                            PaymentMethod.MANUAL, CustomerUtils.noNullObjects(etCardNum.getText().toString()), CustomerUtils.noNullObjects(etCVN.getText().toString()), edExpiryMonth.getText().toString(), edExpiryYear.getText().toString(), false);
                    tokenizeInfo(getActivity(), paymentInfo, this);

                } else {
                    //To update customer address

                    updateAddress();
                }
            }
            else {
                // Fetches the customer on a background thread; that thread calls performPayment
                // again on the UI thread if the fetch yields a customer, or shows the error dialog
                // if not.
                getCustomerObjectThenSendPayment();
            }

        }
        else {
            // In booking mode, only logged-in users (as account or via booking) go through the
            // customer lookup; guests fall through to the booking's own address.
            if (CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(MainApplication.sLastActivity) || CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsBooking(MainApplication.sLastActivity)) {
                if (customer != null) {
                    Log.i(TAG, "MakeBooking Login    " + customer.getPostcode() + "    " + customer.getCountry());

                    if (customer.getPostcode() != null && !customer.getPostcode().trim().isEmpty()) {


                        Address address = new Address(Locale.getDefault());
                        address.setAddressLine(0, customer.getAddress());
                        address.setPostalCode( customer.getPostcode());
                        address.setCountryName(customer.getCountry());
                        address.setCountryCode(getCountryCode(customer.getCountry()));
                        String fName = "";
                        String lName = "";
                        String name[] = etCardName.getText().toString().split("\\s+", 2);
                        if (name.length > 0) {
                            fName = name[0];
                        }
                        if (name.length > 1) {
                            lName = name[1];
                        }

                        PaymentInfo paymentInfo = new PaymentInfo(fName, lName, customer.getEmail1(), "", address, address,
                                PaymentMethod.MANUAL, CustomerUtils.noNullObjects(etCardNum.getText().toString()), CustomerUtils.noNullObjects(etCVN.getText().toString()), edExpiryMonth.getText().toString(), edExpiryYear.getText().toString(), false);
                        tokenizeInfo(getActivity(), paymentInfo, this);

                    } else {
                        //To update customer address

                        updateAddress();
                    }
                }
                else {
                    getCustomerObjectThenSendPayment();
                }
            }
            else{
            // The guest path reads the street, postcode, country and email from
            // CustomerUtils.newBooking, sets no country name, and has no postcode check before
            // tokenizing.
            Log.i(TAG, "MakeBooking Login    " + CustomerUtils.newBooking.getBookingPostCode() + "    " + CustomerUtils.newBooking.getCountryName() + "     " + CustomerUtils.newBooking.getBookingStreet());

            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, CustomerUtils.newBooking.getBookingStreet());
            address.setPostalCode( CustomerUtils.newBooking.getBookingPostCode());
            address.setCountryCode(getCountryCode(CustomerUtils.newBooking.getCountryName()));

            String fName = "";
            String lName = "";
            String name[] = etCardName.getText().toString().split("\\s+", 2);
            if (name.length > 0) {
                fName = name[0];
            }
            if (name.length > 1) {
                lName = name[1];
            }

            PaymentInfo paymentInfo = new PaymentInfo(fName, lName, CustomerUtils.newBooking.getEmail1(), "", address, address,
                    PaymentMethod.MANUAL, CustomerUtils.noNullObjects(etCardNum.getText().toString()), CustomerUtils.noNullObjects(etCVN.getText().toString()), edExpiryMonth.getText().toString(), edExpiryYear.getText().toString(), false);
                tokenizeInfo(getActivity(), paymentInfo, this);
            }
        }
    }

    /**
     * Compares the given name, ignoring case, with each ISO country's display name in the device's
     * default locale. For example "australia" returns "AU" when that locale's display name is
     * "Australia", and a name with no match returns an empty string.
     */
    public String getCountryCode(String countryName) {
        for (String countryCode : isoCountryCodes) {
            Locale locale = new Locale("", countryCode);
            String isoCountry = locale.getDisplayCountry();
            if (countryName.equalsIgnoreCase(isoCountry))
                return countryCode;
        }
        return "";
    }


    /**
     * Gives live feedback after each edit. It sets or clears the per-field error, but the expiry
     * and CVN watchers only make their message views disappear; only checkData makes them visible.
     */
    private class GenericTextWatcher implements TextWatcher {
        private View view;

        private GenericTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The view id tells which field changed, because one watcher class serves all five
            // inputs.
            switch (view.getId()) {
                case R.id.et_name_on_card: {
                    if (etCardName.getText().toString().length() <= 0) {
                        til_card_name.setError(getString(R.string.please_enter_the_cardholder_name));
                    } else {
                        til_card_name.setErrorEnabled(false);
                    }
                    break;
                }

                case R.id.ed_expiry_month: {

                    // While typing, the expiry message clears as soon as both month and year hold
                    // any text; the two-digit and 1–12 rules are enforced only by checkData.
                    if ((edExpiryMonth.getText().toString().length() > 0 && edExpiryYear.getText().toString().length() > 0)) {
                        tv_error_expDate.setText("");
                        tv_error_expDate.setVisibility(View.GONE);
                    } else {
                        tv_error_expDate.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
                    }
                    break;
                }
                case R.id.ed_expiry_year: {
                    if ((edExpiryMonth.getText().toString().length() > 0 && edExpiryYear.getText().toString().length() > 0)) {
                        tv_error_expDate.setText("");
                        tv_error_expDate.setVisibility(View.GONE);
                    } else {
                        tv_error_expDate.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
                    }
                    break;
                }
                case R.id.et_card_num: {
                    if (etCardNum.getText().toString().length() <= 0) {
                        til_card_number.setError(getString(R.string.please_fill_in_card_number));
                    } else {
                        til_card_number.setErrorEnabled(false);
                    }
                    // Runs on every change of the card number, with the current text and the field
                    // passed in.
                    CustomerUtils.cardNumberValidation(editable.toString(), etCardNum);
                    break;
                }
                case R.id.et_cvv: {

                    // Live CVN feedback only requires a non-empty value, while checkData later
                    // requires at least three characters.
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

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

    }

    /**
     * Resets the button state first, then shows a dialog only when the last activity is
     * MakeBookingActivity or PaymentDetailsActivity. Both dialog buttons just dismiss, so a retry
     * means pressing save again.
     */
    public void errorDialog() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        changeSubmitButtonState(true);
                        isSaving = false;
                        if (MainApplication.sLastActivity != null && (MainApplication.sLastActivity instanceof MakeBookingActivity || MainApplication.sLastActivity instanceof PaymentDetailsActivity)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainApplication.sLastActivity);
                            builder.setTitle(getResources().getString(R.string.something_went_wrong))
                                    .setMessage(getResources().getString(R.string.something_went_wrong_disc))
                                    .setPositiveButton(getResources().getString(R.string.retryc), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                            // Create the AlertDialog object and show it
                            builder.create().show();
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);

                    }
                }
            });
        }

    }

    /**
     * A message that is empty or only whitespace hides the view; otherwise the preference text is
     * shown as-is.
     */
    private void showPaymentMessage() {
        try {
            if (!paymentMethodsMessage.trim().equalsIgnoreCase("")) {
                tv_payment_message.setVisibility(View.VISIBLE);
                tv_payment_message.setText(paymentMethodsMessage);
            }
            else {
                tv_payment_message.setVisibility(View.GONE);
            }
        }
        catch (Exception e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        }
    }

    /**
     * Only booking mode sets the card title. A contact type matching the localized "commercial"
     * string, ignoring case, gives the business label plus any non-empty business name; anything
     * else gives the personal label.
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
     * Runs the server call on a new thread so the network work stays off the UI thread. UI work
     * inside is posted back through runOnUiThread or View.post.
     */
    public void sendWePayPaymentData(final ProgressBar pb_save, final TextView tvSave, final String token) {


        new Thread(new Runnable() {
            public void run() {
                try {

                    AddCustomerBillingResponse response;

                    final FormBody.Builder bodyBillReq = new FormBody.Builder();
                    bodyBillReq.add("company_name", Constants.COMPANY_NAME);
                    bodyBillReq.add("company_id", Constants.COMPANY_ID);
                    bodyBillReq.add("user_role", "customer");
                    // The card type is derived from the typed card number through
                    // CustomerUtils.cardNumberValidation.
                    bodyBillReq.add("card_type", CustomerUtils.cardNumberValidation(etCardNum.getText().toString()));
                    bodyBillReq.add("card_title", contact_type);
                    bodyBillReq.add("business_name", business_name);
                    bodyBillReq.add("token", "" + token);
                    // Booking mode takes the customer id from CustomerUtils.response, while
                    // standalone mode uses the id and token loaded from preferences in
                    // setViewWithData.
                    if (mIsFromMakeBooking) {
                        String accessCode = "";
                        String isLoggedIn = "0";
                        // Only account login sends is_logged_in "1" with the stored access code; a
                        // booking login and a guest both send "0" with an empty token.
                        if (CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(MainApplication.sLastActivity)) {
                            final SharedPreferences prefs = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
                            accessCode = prefs.getString("access_code", "");
                            isLoggedIn = "1";
                        }
                        bodyBillReq.add("is_logged_in", isLoggedIn);
                        bodyBillReq.add("access_token", accessCode);

                        bodyBillReq.add("customer_id", "" + CustomerUtils.response.getCustomerId());
                    }
                    else {
                        bodyBillReq.add("is_logged_in", "1");
                        bodyBillReq.add("access_token", access_token);
                        bodyBillReq.add("customer_id", "" + customer_id);
                    }
                    response = RequestWrapper.postCustomerGateWayAddPayment(bodyBillReq);
                    // A null or unauthorised response only stops the progress, with no dialog,
                    // before falling through to re-enable the booking submit button.
                    if (response != null && response.isAuthrezed()) {

                        switch (response.getType()) {
                            case success:
                                if (mIsFromMakeBooking) {

                                    // In booking mode the new method id becomes the booking's
                                    // selected payment method, and the activity list update plus
                                    // progress removal run on the UI thread.
                                    MsgWrapper.showSnackBar(llAddCard, response.getMsg());
                                    CustomerUtils.newBooking.setSelected_payment_method_id(response.getResult().getId());
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        public void run() {

                                            if (getActivity() != null && getActivity() instanceof MakeBookingActivity) {
                                                ((MakeBookingActivity) getActivity()).updatePaymentMethodList(response);

                                            }
                                            dismissRingProgress(pb_save, tvSave);
                                        }
                                    });
                                } else {
                                    // Standalone success hands off to okLister, which returns the
                                    // response to the caller and finishes the activity.
                                    okLister(response);
                                }

                                break;
                            case error:
                                // Posting to the save view moves the re-enable onto the UI thread,
                                // since this code runs on the background thread.
                                tvSave.post(new Runnable() {
                                    public void run() {
                                        tvSave.setEnabled(true);
                                    }
                                });
                                errorDialog();
                                MsgWrapper.dismissRingProgress(pb_save, tvSave);
                                break;
                        }
                    }
                    else {
                        MsgWrapper.dismissRingProgress(pb_save, tvSave);
                    }
                    // Whatever the outcome, booking mode re-enables the activity's own submit
                    // button so it can retry or continue.
                    if (mIsFromMakeBooking) {
                        if (getActivity() != null) {
                            ((MakeBookingActivity) getActivity()).changeSubmitButtonState(true);
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including one from the request, restores both buttons and the
                    // saving flag so the form is usable again.
                    if (mIsFromMakeBooking) {
                        if (getActivity() != null) {
                            ((MakeBookingActivity) getActivity()).changeSubmitButtonState(true);
                        }
                    }
                    tvSave.post(new Runnable() {
                        public void run() {
                            tvSave.setEnabled(true);
                        }
                    });
                    isSaving = false;
                    MsgWrapper.dismissRingProgress(pb_save, tvSave);
                    e.printStackTrace();
                }
                // Reached after both the normal path and the exception handler, so every finished
                // attempt ends with isSaving false.
                isSaving = false;
            }
        }).start();
    }

    private void getCustomerObject(){
        // Skipped when offline; customer then stays as it was, and performPayment can still fetch
        // it later.
        if (MainApplication.isConnected) {

            new Thread(new Runnable() {
                public void run() {
                    try {
                        CustomerDetailsResponse response;
                        final SharedPreferences prefs = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
                        // Reads the id and access code from preferences on each call, so it
                        // follows whatever account is currently stored.
                        int customer_id = prefs.getInt("customer_id", -1);
                        String access_code = prefs.getString("access_code", "");
                        response = RequestWrapper.getCustomerDetails(access_code, String.valueOf(customer_id), "customer");
                        // Only an authorised response replaces customer; otherwise the previous
                        // value, possibly null, is kept.
                        if (response != null && response.getAuthrezed()) {
                            customer = response.getCustomerObject();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        e.printStackTrace();
                    }

                }
            }).start();
        }

    }

    /**
     * Always fetches, even when offline, and continues on the UI thread with whatever customer
     * results, so failures surface as the error dialog rather than silence.
     */
    private void getCustomerObjectThenSendPayment(){
        new Thread(new Runnable() {
            public void run() {
                try {
                    final SharedPreferences prefs = MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
                    CustomerDetailsResponse response = RequestWrapper.getCustomerDetails(prefs.getString("access_code", ""), String.valueOf(prefs.getInt("customer_id", -1)), "customer");
                    if (response != null && response.getAuthrezed()) {
                        customer = response.getCustomerObject();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // If the fragment is no longer attached there is no activity to post to, so the
                // payment attempt is dropped.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Calling performPayment again cannot loop through this method once
                        // customer is set, since the non-null branch either tokenizes or asks for
                        // an address.
                        if (customer != null) {
                            performPayment();
                        } else {
                            errorDialog();
                            if (mIsFromMakeBooking) {
                                MsgWrapper.dismissRingProgress(pbSaveMakeBooking, tvSaveMakeBooking);
                            } else {
                                MsgWrapper.dismissRingProgress(pb_save, tvSave);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Ends the save attempt by resetting buttons and progress, then offers a dialog, shown only in
     * MakeBookingActivity or PaymentDetailsActivity, that can open the profile screen where the
     * address is entered.
     */
    public void updateAddress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        changeSubmitButtonState(true);
                        isSaving = false;
                        if (mIsFromMakeBooking) {
                            MsgWrapper.dismissRingProgress(pbSaveMakeBooking, tvSaveMakeBooking);

                        } else {
                            MsgWrapper.dismissRingProgress(pb_save, tvSave);
                        }
                        if (MainApplication.sLastActivity != null && (MainApplication.sLastActivity instanceof MakeBookingActivity || MainApplication.sLastActivity instanceof PaymentDetailsActivity)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainApplication.sLastActivity);
                            builder.setTitle(getResources().getString(R.string.update_address))
                                    .setMessage(getResources().getString(R.string.update_address_to_process_payment))
                                    .setPositiveButton(getResources().getString(R.string.update_status), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            // The profile activity is started only if the fragment
                                            // is still attached when the user confirms.
                                            Intent intent = new Intent(getActivity(), CustomerPersonalBusinessProfileActivity.class);
                                            if (getActivity() != null) {
                                                getActivity().startActivity(intent);
                                            }
                                        }
                                    }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                            // Create the AlertDialog object and show it
                            builder.create().show();
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only the scan started from the scan button with request code 555; other results
        // pass through to the superclass call above.
        if (requestCode == 555) {
            String card_num = "";
            String card_name = "";
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Card recognizedCard =
                            data.getParcelableExtra("RESULT_PAYCARDS_CARD");
                    if (recognizedCard != null) {
                        card_num = recognizedCard.getCardNumber();
                        if (recognizedCard.getCardHolderName() != null) {
                            card_name = recognizedCard.getCardHolderName();

                        }
                    }
                    // Both fields are overwritten after a successful scan, with empty strings when
                    // no card came back or the name was not read, which also triggers the live
                    // validation watchers.
                    etCardNum.setText(card_num);
                    etCardName.setText(card_name);
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i(TAG,"Scan canceled");
            } else {
                Log.i(TAG,"Scan failed");
            }
        }
    }
}
