/*
 * Collects card details, checks them locally, has the Accept SDK client turn them into an
 * encrypted token, then posts that token with the card's type, expiry, holder and owner fields to
 * the customer gateway endpoint. A save tap, or the booking screen calling sendPaymentMethodInfo,
 * runs the checks, shows a progress ring and starts encryption; the SDK answers through
 * onEncryptionFinished or onErrorReceived, and success leads to sendAuthorizedPaymentData on a
 * background thread. The mIsFromMakeBooking flag picks the route: standalone saves use this
 * fragment's own button and finish the host activity with the response, while booking saves use
 * the progress bar and button handed in by MakeBookingActivity and update its payment list.
 * setViewWithData must run before any save, since it binds the views, reads preferences and builds
 * the API client and merchant authentication that encryption uses.
 */
package au.jallemex.customer.fragment.paymentgatewaysmethods;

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
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.activity.MakeBookingActivity;
import au.jallemex.customer.activity.PaymentDetailsActivity;
import au.jallemex.customer.customerpaymentmethodAPI.customerAuthorizedNetAPI.AcceptSDKApiClient;
import au.jallemex.customer.customerpaymentmethodAPI.customerAuthorizedNetAPI.CardData;
import au.jallemex.customer.customerpaymentmethodAPI.customerAuthorizedNetAPI.ClientKeyBasedMerchantAuthentication;
import au.jallemex.customer.customerpaymentmethodAPI.customerAuthorizedNetAPI.CustomerErrorTransactionResponse;
import au.jallemex.customer.customerpaymentmethodAPI.customerAuthorizedNetAPI.EncryptTransactionCallback;
import au.jallemex.customer.customerpaymentmethodAPI.customerAuthorizedNetAPI.EncryptTransactionObject;
import au.jallemex.customer.customerpaymentmethodAPI.customerAuthorizedNetAPI.TransactionObject;
import au.jallemex.customer.fragment.CustomerPaymentMethodsFragment;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.customer.utils.CustomerUtils;

import cards.pay.paycardsrecognizer.sdk.Card;
import cards.pay.paycardsrecognizer.sdk.ScanCardIntent;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.util.Calendar;

import net.authorize.acceptsdk.datamodel.transaction.TransactionType;
import net.authorize.acceptsdk.datamodel.transaction.response.EncryptTransactionResponse;

import okhttp3.FormBody;

/**
 * Implements EncryptTransactionCallback so the SDK client reports the token result straight back
 * to this instance, which then drives the backend post.
 */
public class AddPaymentMethodAuthorizeNetFragment extends Fragment implements EncryptTransactionCallback {
    private String TAG = "AddPaymentMethodAuthorizeNetFragment";

    EditText edExpiryMonth, edExpiryYear;
    EditText etCardNum, etCardName, etCVN;
    /**
     * Standalone save button; it is hidden in the booking flow, where the host activity supplies
     * its own button and progress bar.
     */
    public TextView tvSave;
    ProgressBar pb_save;
    ImageView iv_logo;
    /**
     * Client key for encryption; a save is refused with an error dialog while it is null or empty.
     * It is overwritten from preferences on every setViewWithData, so the value given to
     * newInstance lasts only until the view is set up.
     */
    private String publicAPIKey;
    SharedPreferences preferences;
    LinearLayout llAddCard;
    View viewLayout;
    /**
     * Set true when a save passes validation and back to false when the post thread ends or the
     * error dialog runs; it is public so other code can see whether a save is in flight, as
     * nothing in this class branches on it.
     */
    public boolean isSaving = false;
    /**
     * Chooses the booking or standalone route for button visibility, progress views, posted
     * customer fields and the success action.
     */
    boolean mIsFromMakeBooking = false;
    TextInputLayout til_card_number, til_card_name;
    TextView tv_error_cvn;
    TextView tv_error_expDate;
    TextView tv_payment_message;
    /**
     * Note text from preferences; showPaymentMessage shows it only when it is not blank.
     */
    String paymentMethodsMessage = "";
    /**
     * Booking-mode progress bar and button, stored by sendPaymentMethodInfo only in booking mode;
     * they stay null until that call, so the booking branches of the SDK callbacks depend on it
     * having run first.
     */
    ProgressBar pbSaveMakeBooking;
    TextView tvSaveMakeBooking;
    TextView tv_scan_card;

    private AcceptSDKApiClient apiClient;
    private ClientKeyBasedMerchantAuthentication merchantAuthentication;
    private Calendar expiryCal;
    /**
     * Filled by setBusinessSetting in booking mode and posted as card_title and business_name; in
     * standalone mode both stay empty strings.
     */
    private String contact_type = "", business_name = "";
    /**
     * Builds the fragment with its key and flow flag set on the instance; the flag is also put in
     * arguments so it survives re-creation (the key is re-read from preferences on each setup).
     */
    public static AddPaymentMethodAuthorizeNetFragment newInstance(String publicAPIKey, boolean mIsFromMakeBooking) {
        AddPaymentMethodAuthorizeNetFragment fragment = new AddPaymentMethodAuthorizeNetFragment();
        fragment.mIsFromMakeBooking = mIsFromMakeBooking;
        fragment.setPublicAPIKey(publicAPIKey);
        Bundle args = new Bundle();
        args.putBoolean("isFromMakeBooking", mIsFromMakeBooking);
        fragment.setArguments(args);
        return fragment;
    }
    private void setPublicAPIKey(String publicAPIKey){
        this.publicAPIKey = publicAPIKey;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mIsFromMakeBooking = getArguments().getBoolean("isFromMakeBooking", false);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in viewLayout because setViewWithData looks every view up through it rather than
        // through getView.
        viewLayout = inflater.inflate(R.layout.customer_fragment_add_card, container, false);
        return viewLayout;
    }
    @Override
    public void onViewCreated( View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // First setup with fromRefresh false; onResume runs the same setup again right after.
        setViewWithData(false);
    }
    /**
     * Must run after preferences is assigned, since both keys are read from it. Each builder step
     * sits in its own try, so a failure leaves that field unchanged (null on first setup); a null
     * client later throws inside performPayment, whose catch shows the error dialog.
     */
    private void initializeMembersFromContext() {
        //Loading public API Key
        publicAPIKey = preferences.getString("publicAPIKey", "");
        String merchantKey = preferences.getString("ApiLoginId", "");
        try {
            // Production environment with a 4000 ms connection timeout; the context is the last
            // recorded activity, not this fragment's host.
            apiClient = new AcceptSDKApiClient.Builder(MainApplication.sLastActivity, AcceptSDKApiClient.Environment.PRODUCTION)
                    .connectionTimeout(4000).build();
        }catch (NullPointerException e){
            e.printStackTrace();
        }try {
            merchantAuthentication = ClientKeyBasedMerchantAuthentication.createMerchantAuthentication(merchantKey, publicAPIKey);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void onResume() {
        // Setup repeats on every resume. In booking mode the host arrows are then hidden, but only
        // when the host's current page is the payment methods fragment and that fragment reports
        // its card page is the one showing.
        super.onResume();
        setViewWithData(false);
        if (mIsFromMakeBooking && getActivity() != null && ((MakeBookingActivity) getActivity()).checkIfCurrentFragmentInstanceOfCustomerPaymentMethodsFragment() && checkIFCurrentFragment()) {
            if (MainApplication.sLastActivity instanceof MakeBookingActivity) {
                ((MakeBookingActivity) MainApplication.sLastActivity).hideNextArrow();
                ((MakeBookingActivity) MainApplication.sLastActivity).hidePrevArrow();

            }
        }
    }

    @Override
    public void onStop() {
        // Leaving the screen in booking mode shows the host arrows again only when the booking
        // already has at least one payment method; with an empty list they stay hidden. Failures
        // are logged and sent to Crashlytics.
        super.onStop();
        try {
            if (mIsFromMakeBooking && getActivity() != null && getActivity() instanceof MakeBookingActivity && ((MakeBookingActivity) getActivity()).newBookingPaymentMethods.size() > 0) {
                if (MainApplication.sLastActivity instanceof MakeBookingActivity) {
                    ((MakeBookingActivity) MainApplication.sLastActivity).showNextArrow();
                    ((MakeBookingActivity) MainApplication.sLastActivity).showPrevArrow();
                }

            }
        }catch (Exception e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onPause() {
        // Same arrow restore as onStop, so the arrows come back as soon as the fragment pauses.
        super.onPause();
        try {
            if (mIsFromMakeBooking && getActivity() != null && getActivity() instanceof MakeBookingActivity && ((MakeBookingActivity) getActivity()).newBookingPaymentMethods.size() > 0){
                if (MainApplication.sLastActivity instanceof MakeBookingActivity) {
                    ((MakeBookingActivity) MainApplication.sLastActivity).showNextArrow();
                    ((MakeBookingActivity) MainApplication.sLastActivity).showPrevArrow();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private boolean checkIFCurrentFragment() {
        // Asks the host adapter for the page at the host's current position, casts it to
        // CustomerPaymentMethodsFragment and returns that fragment's report of whether its card
        // page is current.
        return getActivity() != null && getActivity() instanceof MakeBookingActivity && ((CustomerPaymentMethodsFragment) ((MakeBookingActivity) getActivity()).adapter.getFragment(((MakeBookingActivity) getActivity()).position)).checkIfCurrentFragmentInstanceOfCustomerCreditCardFragment();
    }
    public void refresh(){
        // The true flag makes booking-mode setup hide the host arrows again.
        setViewWithData(true);
    }
    /**
     * Clearing each field fires its watcher, which writes the empty-field messages; the two
     * setError calls come last so the layout errors end blank, while the CVN and expiry message
     * texts stay set but keep whatever visibility they had.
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
     * Binds every view, reads preferences, rebuilds the SDK client and sets the listeners; it runs
     * from onViewCreated, onResume and refresh, so all of this repeats on each call. fromRefresh
     * matters only in booking mode.
     */
    private void setViewWithData(boolean fromRefresh) {
        pb_save = (ProgressBar) viewLayout.findViewById(R.id.pb_save);
        tvSave = (TextView) viewLayout.findViewById(R.id.tv_save);
        etCardName = (EditText) viewLayout.findViewById(R.id.et_name_on_card);
        etCVN = (EditText) viewLayout.findViewById(R.id.et_cvv);
        edExpiryMonth = (EditText) viewLayout.findViewById(R.id.ed_expiry_month);
        edExpiryYear = (EditText) viewLayout.findViewById(R.id.ed_expiry_year);
        etCardNum = (EditText) viewLayout.findViewById(R.id.et_card_num);
        llAddCard = (LinearLayout) viewLayout.findViewById(R.id.ll_payment_receipt);
        til_card_number = (TextInputLayout) viewLayout.findViewById(R.id.til_card_number);
        til_card_name = (TextInputLayout) viewLayout.findViewById(R.id.til_card_name);
        tv_error_cvn = (TextView) viewLayout.findViewById(R.id.tv_error_cvn);
        tv_error_expDate = (TextView) viewLayout.findViewById(R.id.tv_error_expDate);
        tv_payment_message = (TextView) viewLayout.findViewById(R.id.tv_payment_message);
        tv_scan_card = viewLayout.findViewById(R.id.tv_scan_card);

        // One watcher instance per field; the shared class tells them apart by view id in
        // afterTextChanged.
        etCardNum.addTextChangedListener(new AddPaymentMethodAuthorizeNetFragment.GenericTextWatcher(etCardNum));
        etCardName.addTextChangedListener(new AddPaymentMethodAuthorizeNetFragment.GenericTextWatcher(etCardName));
        edExpiryMonth.addTextChangedListener(new AddPaymentMethodAuthorizeNetFragment.GenericTextWatcher(edExpiryMonth));
        edExpiryYear.addTextChangedListener(new AddPaymentMethodAuthorizeNetFragment.GenericTextWatcher(edExpiryYear));
        etCVN.addTextChangedListener(new AddPaymentMethodAuthorizeNetFragment.GenericTextWatcher(etCVN));

        iv_logo = (ImageView) viewLayout.findViewById(R.id.iv_eway_logo);
        iv_logo.setBackgroundResource(R.drawable.logo_authorize);


	    /*
	    *  payment methods note message
	    * */
        preferences = MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        paymentMethodsMessage = preferences.getString("new_payment_methods_page_message", "");


        // Placed after preferences is assigned, because it reads the client key and login id from
        // it.
        initializeMembersFromContext();

        // Standalone mode reads the token and customer id into the fields used by the non-booking
        // branch of the post; a missing id gives -1. The local preferences variable hides the
        // field of the same name.
        if (!mIsFromMakeBooking) {
            SharedPreferences preferences = MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
            publicAPIKey = preferences.getString("publicAPIKey", "");
            access_token = preferences.getString("access_code", "");
            customer_id = preferences.getInt("customer_id", -1);

            tvSave.setVisibility(View.VISIBLE);

        } else {
            // Booking mode hides this save button, since the host calls sendPaymentMethodInfo with
            // its own views.
            tvSave.setVisibility(View.GONE);
            if (fromRefresh) {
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
        showPaymentMessage();
        setBusinessSetting();
        if (expiryCal == null) {
            expiryCal = Calendar.getInstance();
        }
        // The button is disabled first so repeat taps are ignored; every failing branch re-enables
        // it, while on success it stays disabled until a result path calls
        // changeSubmitButtonState(true).
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvSave.setEnabled(false);
                CustomerUtils.hideMyKeyboard(v);
                // Connectivity is checked before the key; with no connection only the no-internet
                // message is shown.
                if (MainApplication.isConnected) {

                    if (publicAPIKey != null && !publicAPIKey.equalsIgnoreCase("")) {
                        if (checkData()) {
                            isSaving = true;
                            // Standalone saves pass this fragment's own progress bar and button.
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

        tv_scan_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the card scanner; request code 555 is the one onActivityResult matches.
                Intent intent = new ScanCardIntent.Builder(getContext()).build();
                startActivityForResult(intent, 555);
            }
        });
    }

    private void showPaymentMessage() {
        try {
            // A message of only spaces counts as empty and hides the view.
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
     * Posted to the UI thread because the post thread calls it; it does nothing once the fragment
     * is detached. The booking button is updated only after sendPaymentMethodInfo has stored it.
     */
    public void changeSubmitButtonState(final boolean isEnable) {
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvSave.setEnabled(isEnable);
                    if (tvSaveMakeBooking != null) {
                        tvSaveMakeBooking.setEnabled(isEnable);
                    }
                }
            });
    }


    /**
     * Standalone success path: hides the progress, re-enables the button, returns the response
     * under "billing_response" with result code 1 and finishes the host activity.
     */
    public void okLister(AddCustomerBillingResponse response) {
        if (mIsFromMakeBooking) {
            dismissRingProgress(pbSaveMakeBooking, tvSaveMakeBooking);
        } else {
            MsgWrapper.dismissRingProgress(pb_save, tvSave);
        }
        changeSubmitButtonState(true);
        Intent intent = new Intent();
        intent.putExtra("billing_response", response);

        if (getActivity() != null) {
            getActivity().setResult(1, intent);
            getActivity().finish();
        }
    }

    /**
     * If an error occurred after calling the API, the result can
     * be checked for the error message.
     */
    @Override
    public void onErrorReceived(CustomerErrorTransactionResponse response) {
        // The dialog step also re-enables the buttons and clears isSaving before the matching
        // progress is hidden.
        errorDialog();
        if (mIsFromMakeBooking) {
            MsgWrapper.dismissRingProgress(pbSaveMakeBooking, tvSaveMakeBooking);
        } else {
            MsgWrapper.dismissRingProgress(pb_save, tvSave);
        }
        changeSubmitButtonState(true);
        // Only the first error message is logged; none of its text reaches the user, who sees the
        // generic dialog.
        Log.i(TAG, response.getFirstErrorMessage().getMessageText());
    }

    /**
     * Called when the card data has been successfully encrypted.
     * The result holds the encrypted {@link CardData} value.
     */
    @Override
    public void onEncryptionFinished(EncryptTransactionResponse response) {

        // The token value and its descriptor are passed on unchanged, posted as token and
        // dataDescriptorAuthorize, together with the progress pair that matches the current mode.
        if (mIsFromMakeBooking) {
            sendAuthorizedPaymentData(pbSaveMakeBooking, tvSaveMakeBooking, response.getDataValue(), response.getDataDescriptor());
        } else {
            sendAuthorizedPaymentData(pb_save, tvSave, response.getDataValue(), response.getDataDescriptor());
        }
        Log.i(TAG, "Token received, Descriptor " + response.getDataDescriptor());
    }

    /**
     * Each failing check sets its own message and adds one to count; true is returned only when
     * count stays 0. Example: a filled number, empty name, CVN "12", month "07", year "26" gives
     * count 2, a name layout error and a visible CVN message, with the expiry message hidden.
     */
    public boolean checkData() {
        int count = 0;
        tv_error_expDate.setText("");
        tv_error_cvn.setText("");


        if (etCardNum.getText().toString().length() > 0) {

            til_card_number.setErrorEnabled(false);

        } else {
            til_card_number.setError(getString(R.string.please_fill_in_card_number));
            count++;
        }
        if (etCardName.getText().toString().length() > 0) {
            til_card_name.setErrorEnabled(false);

        } else {
            til_card_name.setError(getString(R.string.please_enter_the_cardholder_name));
            count++;
        }
        // Only length is checked: "12" fails, while "123" and "1234" pass.
        if (etCVN.getText().toString().length() < 3) {
            tv_error_cvn.setText(getString(R.string.the_security_code_entered_is_invalid));
            count++;
        }
        // Month and year must each be exactly two characters and the month from 1 to 12, so
        // "7" is rejected and "07" accepted; the month is parsed only when its length is already
        // 2.
        if (edExpiryMonth.getText().toString().length() != 2 || Integer.parseInt(edExpiryMonth.getText().toString()) < 1 || Integer.parseInt(edExpiryMonth.getText().toString()) > 12 || edExpiryYear.getText().toString().length() != 2) {
            tv_error_expDate.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
            count++;
        }
        // The two text messages are shown only when their text was set above; the layout errors
        // are handled by TextInputLayout itself.
        if (count > 0) {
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
            return false;
        } else {
            tv_error_expDate.setVisibility(View.GONE);
            tv_error_cvn.setVisibility(View.GONE);
        }
        return true;
    }

    /**
     * Hides both the ring and the button on the last activity's UI thread, so the booking button
     * stays hidden after success; nothing happens when no activity is recorded or either view is
     * null.
     */
    public void dismissRingProgress(final ProgressBar pb_loading, final TextView tvSubmit) {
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
     * The parameters carry whichever pair the caller uses, standalone passing its own. They are
     * stored only in booking mode, so the later callbacks can find them, and encryption starts
     * after the ring is shown.
     */
    public void sendPaymentMethodInfo(final ProgressBar pbSaveMakeBooking, final TextView tvSaveMakeBooking) {

        MsgWrapper.showRingProgress(pbSaveMakeBooking, tvSaveMakeBooking);

        if (mIsFromMakeBooking) {
            this.pbSaveMakeBooking = pbSaveMakeBooking;
            this.tvSaveMakeBooking = tvSaveMakeBooking;
        }
        performPayment();
    }

    /**
     * Encryption is asynchronous; the result arrives in onEncryptionFinished or onErrorReceived on
     * this fragment. An exception here shows the error dialog and hides the progress.
     */
    private void performPayment() {
        try {
            EncryptTransactionObject transactionObject = prepareTransactionObject();
            apiClient.getTokenWithRequest(transactionObject, AddPaymentMethodAuthorizeNetFragment.this);
        }catch (Exception e){
            e.printStackTrace();
            errorDialog();
            if (mIsFromMakeBooking) {
                MsgWrapper.dismissRingProgress(pbSaveMakeBooking, tvSaveMakeBooking);
            } else {
                MsgWrapper.dismissRingProgress(pb_save, tvSave);
            }
        }
    }

    /**
     * Builds an SDK_TRANSACTION_ENCRYPTION request from the current field values and the merchant
     * authentication made during setup.
     */
    private EncryptTransactionObject prepareTransactionObject() {

        return TransactionObject.createTransactionObject(
                TransactionType.SDK_TRANSACTION_ENCRYPTION)
                .cardData(prepareCardDataFromFields())
                .merchantAuthentication(merchantAuthentication)
                .build();
    }

    private CardData prepareCardDataFromFields() {

        // Month and year go in as typed, two characters each after checkData; number, CVV and name
        // pass through CustomerUtils.noNullObjects first.
        CardData cardData = new CardData.Builder(
                CustomerUtils.noNullObjects(this.etCardNum.getText().toString()),
                this.edExpiryMonth.getText().toString(),
                this.edExpiryYear.getText().toString())
                .cvvCode(CustomerUtils.noNullObjects(this.etCVN.getText().toString()))
                .cardHolderName(CustomerUtils.noNullObjects(this.etCardName.getText().toString()))
                .build();
        return cardData;
    }

    /**
     * Runs on the last activity's UI thread, re-enables the buttons and clears isSaving in every
     * case, but shows the retry or cancel dialog only when that activity is MakeBookingActivity or
     * PaymentDetailsActivity. Both buttons just dismiss, so a retry means tapping save again.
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
                                    }).create().show();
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
     * Booking mode only. A contact type equal to the commercial string, ignoring case, gives the
     * business label and the booking's business name when it is not empty; any other or null type
     * gives the personal label. A failure is logged and leaves the previous values.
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
     * The parameters hide the fields of the same names, so the progress pair used below is always
     * the one passed in.
     */
    public void sendAuthorizedPaymentData(final ProgressBar pb_save, final TextView tvSave, final String tokoen_ID, final String descriptor) {

        // The form post runs on a plain background thread, so every view touch here is made from
        // off the UI thread unless wrapped in runOnUiThread; the success path for bookings is
        // wrapped, and the button is re-enabled through changeSubmitButtonState.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("company_name", Constants.COMPANY_NAME);
                    builder.add("company_id", Constants.COMPANY_ID);
                    builder.add("user_role", "customer");
                    // card_type is derived from the typed number by
                    // CustomerUtils.cardNumberValidation rather than taken from the SDK.
                    builder.add("card_type", CustomerUtils.cardNumberValidation(etCardNum.getText().toString()));
                    builder.add("card_title", contact_type);
                    builder.add("business_name", business_name);
                    builder.add("token", "" + tokoen_ID);
                    builder.add("dataDescriptorAuthorize", "" + descriptor);
                    // Posted expiry is month, a slash, then CustomerUtils.getFullYear of the
                    // two-character year, so "07" and "26" give "07/" followed by what getFullYear
                    // returns for "26".
                    builder.add("card_expiry_date", edExpiryMonth.getText().toString() + "/" + CustomerUtils.getFullYear(edExpiryYear.getText().toString()));
                    builder.add("card_holder", etCardName.getText().toString());

                    // Booking saves send "1" and the stored token only when the customer is logged
                    // in as an account, otherwise "0" and an empty token, with the id taken from
                    // CustomerUtils.response; standalone saves always send "1" with the values
                    // read during setup.
                    if (mIsFromMakeBooking) {
                        String access_token = "";
                        String isLogedIn = "0";
                        if (CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(MainApplication.sLastActivity)) {

                            isLogedIn = "1";
                            SharedPreferences preferences = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
                            access_token = preferences.getString("access_code", "");

                        }

                        builder.add("is_logged_in", isLogedIn);
                        builder.add("access_token", access_token);
                        builder.add("customer_id", "" + CustomerUtils.response.getCustomerId());
                    } else {
                        builder.add("is_logged_in", "1");
                        builder.add("access_token", access_token);
                        builder.add("customer_id", "" + customer_id);
                    }

                    AddCustomerBillingResponse addPaymentResponse = RequestWrapper.postCustomerGateWayAddPayment(builder);
                    // A null response or one that is not authorised hides the progress and shows
                    // the error dialog, which also re-enables the save button.
                    if (addPaymentResponse != null && addPaymentResponse.isAuthrezed()) {
                        // An error type re-enables the button, shows the dialog and hides the
                        // progress; success branches on the mode.
                        switch (addPaymentResponse.getType()) {
                            case error:
                                changeSubmitButtonState(true);
                                errorDialog();
                                MsgWrapper.dismissRingProgress(pb_save, tvSave);
                                break;
                            case success:
                                if (mIsFromMakeBooking) {
                                    // Booking success shows the message, marks the new method as
                                    // the booking's selected one, then on the UI thread updates
                                    // the host list and hides the ring and button.
                                    MsgWrapper.showSnackBar(llAddCard, addPaymentResponse.getMsg());
                                    CustomerUtils.newBooking.setSelected_payment_method_id(addPaymentResponse.getResult().getId());

                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (getActivity() != null && getActivity() instanceof MakeBookingActivity) {
                                                ((MakeBookingActivity) getActivity()).updatePaymentMethodList(addPaymentResponse);
                                            }
                                            dismissRingProgress(pb_save, tvSave);

                                        }
                                    });

                                } else {
                                    okLister(addPaymentResponse);
                                }

                                break;

                        }
                    } else {
                        errorDialog();
                        MsgWrapper.dismissRingProgress(pb_save, tvSave);
                    }
                    // After any handled response the booking host's own submit button is
                    // re-enabled.
                    if (mIsFromMakeBooking && getActivity() != null) {
                        ((MakeBookingActivity) getActivity()).changeSubmitButtonState(true);
                    }
                } catch (Exception e) {
                    // Any exception in the post resets the host button, isSaving and this button
                    // and hides the progress, without the error dialog.
                    if (mIsFromMakeBooking && getActivity() != null) {
                        ((MakeBookingActivity) getActivity()).changeSubmitButtonState(true);
                    }
                    isSaving = false;
                    changeSubmitButtonState(true);
                    MsgWrapper.dismissRingProgress(pb_save, tvSave);
                    e.printStackTrace();

                }
                // Runs after the try and after the catch, so isSaving ends false on every path.
                isSaving = false;

            }
        }).start();
    }

    /**
     * Gives live feedback while typing by setting or clearing messages; it never makes a hidden
     * CVN or expiry message visible, so those show again only after checkData.
     */
    private class GenericTextWatcher implements TextWatcher {

        private View view;

        private GenericTextWatcher(View view) {
            this.view = view;
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.et_name_on_card:

                    if (etCardName.getText().toString().length() > 0) {
                        til_card_name.setErrorEnabled(false);
                    } else {
                        til_card_name.setError(getString(R.string.please_enter_the_cardholder_name));
                    }
                    break;

                case R.id.et_cvv:
                    if (etCVN.getText().toString().length() > 0) {
                        tv_error_cvn.setText("");
                        tv_error_cvn.setVisibility(View.GONE);
                    } else {
                        tv_error_cvn.setText(getString(R.string.the_security_code_entered_is_invalid));
                    }

                    break;

                case R.id.ed_expiry_month:
                    // Here both parts only need to be non-empty; the two-character and 1 to 12
                    // rules apply only in checkData.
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
                // Typing also runs CustomerUtils.cardNumberValidation with the field itself, after
                // the empty-field error is set or cleared.
                case R.id.et_card_num:
                    if (etCardNum.getText().toString().length() > 0) {
                        til_card_number.setErrorEnabled(false);

                    } else {

                        til_card_number.setError(getString(R.string.please_fill_in_card_number));
                    }


                    CustomerUtils.cardNumberValidation(editable.toString(), etCardNum);

                    break;

            }
        }
    }

    /**
     * Customer id and token read in standalone setup and sent only by the standalone branch of the
     * post.
     */
    private int customer_id;
    private String access_token;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the scanner request is handled. A successful scan with data fills number and
        // holder, using an empty string for any part the scan lacks, so a scan without a name
        // clears a typed name; each setText also fires that field's watcher.
        if (requestCode == 555) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    String cardNumber = "";
                    String cardHolderName = "";
                    // The scanner returns its card as a parcelable under this extra key; a missing
                    // card leaves both values empty.
                    Card scanData = (Card) data.getParcelableExtra("RESULT_PAYCARDS_CARD");
                        if (scanData != null) {
                            if (scanData.getCardNumber() != null) {
                                cardNumber = scanData.getCardNumber();
                            }
                            if (scanData.getCardHolderName() != null) {
                                cardHolderName = scanData.getCardHolderName();
                            }
                        }
                    etCardNum.setText(cardNumber);
                    etCardName.setText(cardHolderName);
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Handle cancel


                Log.i(TAG, "Scan canceled");
            } else {
                // Handle failed


                Log.i(TAG, "Scan failed");
            }
        }
    }
}
