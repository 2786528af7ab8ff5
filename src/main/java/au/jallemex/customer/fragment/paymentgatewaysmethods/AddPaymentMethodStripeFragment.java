/*
 * Collects card details in a form, checks them, turns them into a Stripe card token, and posts
 * that token with company and customer fields to the app's backend. Token creation and the backend
 * post each run on their own worker thread, and results come back to the UI thread. There are two
 * modes. In the standalone mode the fragment reads its key, access code and customer id from the
 * "CUSTOMER_SETTING" preferences, shows its own save button, and on success returns the response
 * to the host and finishes it. In the booking mode inside MakeBookingActivity, the activity passes
 * its own progress and submit views to sendPaymentMethodInfo, and a success updates the booking's
 * selected method and payment list. setViewWithData must have run before checkData or sending,
 * because it binds every view and builds the Stripe client.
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
import au.jallemex.customer.fragment.CustomerPaymentMethodsFragment;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.customer.utils.CustomerUtils;

import cards.pay.paycardsrecognizer.sdk.Card;
import cards.pay.paycardsrecognizer.sdk.ScanCardIntent;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.Stripe;
import com.stripe.android.model.CardParams;
import com.stripe.android.model.Token;

import dk.waxing.app.R;

import java.util.Calendar;

import okhttp3.FormBody;

public class AddPaymentMethodStripeFragment extends Fragment {

    /**
     * Rebuilt on every setViewWithData call with the current publicAPIKey, so tokens always use
     * the key that was read last.
     */
    Stripe stripe;
    View viewLayout;
    /**
     * publicAPIKey comes from newInstance or the arguments, and in standalone mode it is
     * overwritten from preferences; access_token is only assigned in standalone mode.
     */
    private String publicAPIKey, access_token;
    /**
     * Holds -1 when the "customer_id" preference is missing.
     */
    private int customer_id;
    /**
     * Set only by sendPaymentMethodInfo in booking mode, together with tvSaveMakeBooking, and null
     * until then; changeSubmitButtonState checks tvSaveMakeBooking for null.
     */
    ProgressBar pbSaveMakeBooking;
    ProgressBar pb_save;
    TextView tvSaveMakeBooking;
    public TextView tvSave;
    EditText etCardName, etCVN, etCardNum;
    TextView edExpiryMonth;
    TextView edExpiryYear;
    LinearLayout llAddCard;
    private String TAG = AddPaymentMethodStripeFragment.class.getSimpleName();
    /**
     * Set true just before sending. It is reset by errorDialog, by changeSubmitButtonState(true),
     * and at the end of the sendStripePaymentData thread.
     */
    public boolean isSaving = false;

    /**
     * Selects the mode: true means the form is hosted in the booking flow of MakeBookingActivity.
     */
    boolean mIsFromMakeBooking = false;
    TextInputLayout til_card_number, til_card_name;
    TextView tv_error_cvn, tv_error_expDate, tv_payment_message, tv_scan_card;
    ImageView iv_logo;
    SharedPreferences preferences;
    String paymentMethodsMessage = "";

    private Calendar expiryCal;

    /**
     * Filled only by setBusinessSetting in booking mode; otherwise the empty strings are posted as
     * card_title and business_name.
     */
    private String contact_type = "", business_name = "";

    /**
     * Writes the key and flag both to the fields and to the arguments bundle. onCreate reads them
     * back from the bundle, so they survive a system re-creation of the fragment, which would lose
     * direct field assignments.
     */
    public static AddPaymentMethodStripeFragment newInstance(String key, boolean mIsFromMakeBooking) {
        AddPaymentMethodStripeFragment fragment = new AddPaymentMethodStripeFragment();
        fragment.mIsFromMakeBooking = mIsFromMakeBooking;
        fragment.setPublicAPIKey(key);
        Bundle args = new Bundle();
        args.putString("publicAPIKey", key);
        args.putBoolean("isFromMakeBooking", mIsFromMakeBooking);
        fragment.setArguments(args);
        return fragment;
    }

    private void setPublicAPIKey(String key) {
        this.publicAPIKey = key;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, the defaults set by the field initialisers stay in place.
        if (getArguments() != null) {
            mIsFromMakeBooking = getArguments().getBoolean("isFromMakeBooking", false);
            publicAPIKey = getArguments().getString("publicAPIKey");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewLayout = inflater.inflate(R.layout.customer_fragment_add_card, container, false);
        return viewLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setViewWithData(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds views, rereads preferences and rebuilds the Stripe client each time the fragment
        // resumes, so preference changes made elsewhere are picked up.
        setViewWithData(false);
        // The navigation arrows are hidden only in booking mode, and only when the activity's
        // current page is the payment methods fragment and the credit card fragment is current
        // inside it. The getActivity null check runs before the cast.
        if (mIsFromMakeBooking && getActivity() != null && (((MakeBookingActivity) getActivity()).checkIfCurrentFragmentInstanceOfCustomerPaymentMethodsFragment()) && checkIFCurrentFragment()) {
            if (MainApplication.sLastActivity instanceof MakeBookingActivity) {
                ((MakeBookingActivity) MainApplication.sLastActivity).hideNextArrow();
                ((MakeBookingActivity) MainApplication.sLastActivity).hidePrevArrow();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // The arrows come back only when the booking already holds at least one payment
            // method; with an empty list they stay hidden. Any exception is logged and reported,
            // not rethrown.
            if (mIsFromMakeBooking && getActivity() != null && getActivity() instanceof MakeBookingActivity && ((MakeBookingActivity) getActivity()).newBookingPaymentMethods.size() > 0) {
                if (MainApplication.sLastActivity instanceof MakeBookingActivity) {
                    ((MakeBookingActivity) MainApplication.sLastActivity).showNextArrow();
                    ((MakeBookingActivity) MainApplication.sLastActivity).showPrevArrow();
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
            // Same restore logic as onStop. Running it in both callbacks brings the arrows back at
            // whichever of the two comes first.
            if (mIsFromMakeBooking && getActivity() != null && getActivity() instanceof MakeBookingActivity && ((MakeBookingActivity) getActivity()).newBookingPaymentMethods.size() > 0) {
                if (MainApplication.sLastActivity instanceof MakeBookingActivity) {
                    ((MakeBookingActivity) MainApplication.sLastActivity).showNextArrow();
                    ((MakeBookingActivity) MainApplication.sLastActivity).showPrevArrow();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * Returns false outside MakeBookingActivity. Otherwise it takes the adapter's fragment at the
     * activity's current position, casts it to CustomerPaymentMethodsFragment, and asks whether
     * the credit card fragment is current.
     */
    private boolean checkIFCurrentFragment() {
        if (getActivity() == null || !(getActivity() instanceof MakeBookingActivity)) {
            return false;
        } else {
            CustomerPaymentMethodsFragment fragment = (CustomerPaymentMethodsFragment) ((MakeBookingActivity) getActivity()).adapter.getFragment(((MakeBookingActivity) getActivity()).position);
            return fragment.checkIfCurrentFragmentInstanceOfCustomerCreditCardFragment();

        }
    }

    /**
     * Passing true makes booking mode also hide the activity's arrows while rebinding.
     */
    public void refresh() {
        setViewWithData(true);
    }

    /**
     * Each setText fires the text watchers, which set empty-field errors. The two setError calls
     * come last, so the number and name layouts end with an empty error.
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
     * Binds every view, attaches the live-validation watchers, loads the payment message and
     * mode-specific credentials, builds the Stripe client, and wires the save and scan buttons. It
     * is called from onViewCreated, onResume and refresh.
     */
    private void setViewWithData(boolean isFromRefresh) {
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
        tv_scan_card = (TextView) viewLayout.findViewById(R.id.tv_scan_card);
        // set watcher to views
        etCardNum.addTextChangedListener(new GenericTextWatcher(etCardNum));
        etCardName.addTextChangedListener(new GenericTextWatcher(etCardName));
        edExpiryMonth.addTextChangedListener(new GenericTextWatcher(edExpiryMonth));
        edExpiryYear.addTextChangedListener(new GenericTextWatcher(edExpiryYear));
        etCVN.addTextChangedListener(new GenericTextWatcher(etCVN));

        iv_logo = (ImageView) viewLayout.findViewById(R.id.iv_eway_logo);
        iv_logo.setBackgroundResource(R.drawable.logo_stripe);

        // Read on every call, so the message and credentials reflect the stored values at bind
        // time.
        preferences = MainApplication.getContext().getSharedPreferences(
                "CUSTOMER_SETTING", Context.MODE_PRIVATE);

        paymentMethodsMessage = preferences.getString("new_payment_methods_page_message", "");

        // Standalone mode takes the key, access code and customer id from preferences and shows
        // its own save button.
        if (!mIsFromMakeBooking) {
            publicAPIKey = preferences.getString("publicAPIKey", "");
            access_token = preferences.getString("access_code", "");
            customer_id = preferences.getInt("customer_id", -1);
            tvSave.setVisibility(View.VISIBLE);

        } else {
            // In booking mode the fragment's save button is hidden; submission starts from the
            // activity through sendPaymentMethodInfo.
            tvSave.setVisibility(View.GONE);
            if (isFromRefresh) {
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
        // Uses MainApplication.sLastActivity as the context. The key may be empty here; the save
        // click checks it before any token is requested.
        stripe = new Stripe(MainApplication.sLastActivity, publicAPIKey);

        showPaymentMessage();
        setBusinessSetting();

        // Created only once, so later rebinds keep the same instance.
        if (expiryCal == null) {
            expiryCal = Calendar.getInstance();
        }

        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disables the button first so repeated taps cannot start a second send. Every
                // branch that does not send turns it back on.
                tvSave.setEnabled(false);
                CustomerUtils.hideMyKeyboard(v);
                if (MainApplication.isConnected) {
                    // A null or empty key shows an error dialog instead of sending.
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

        tv_scan_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 555 is matched in onActivityResult.
                Intent scanIntent = new ScanCardIntent.Builder(getContext()).build();
                startActivityForResult(scanIntent, 555);
            }
        });

    }

    /**
     * Posts to the UI thread because it is called from worker threads. Enabling also clears
     * isSaving. If the fragment is detached, nothing happens.
     */
    public void changeSubmitButtonState(final boolean isEnable) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvSave.setEnabled(isEnable);
                    if (tvSaveMakeBooking != null) {
                        tvSaveMakeBooking.setEnabled(isEnable);
                    }
                    if (isEnable) {
                        isSaving = false;
                    }
                }
            });
        }
    }

    /**
     * Standalone success path: hides the progress, returns result code 1 with the response under
     * "billing_response", and finishes the host activity.
     */
    public void okLister(AddCustomerBillingResponse response) {
        MsgWrapper.dismissRingProgress(pb_save, tvSave);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("billing_response", response);
        if (getActivity() != null) {
            getActivity().setResult(1, returnIntent);
            getActivity().finish();
        }
    }

    /**
     * Returns true only when all of these hold: the card number is non-empty, the name is
     * non-empty, the CVN has at least 3 characters, the month is two characters from 01 to 12, and
     * the year is two characters. The content of the card number and year is not checked here.
     */
    public boolean checkData() {
        boolean isValid = true;

        // Clears the label errors first, so only the failures found in this pass are shown.
        tv_error_expDate.setText("");
        tv_error_cvn.setText("");
        if (etCardNum.getText().toString().length() <= 0) {
            til_card_number.setError(getString(R.string.please_fill_in_card_number));
            isValid = false;
        } else {
            til_card_number.setErrorEnabled(false);
        }

        if (etCardName.getText().toString().length() <= 0) {
            til_card_name.setError(getString(R.string.please_enter_the_cardholder_name));
            isValid = false;
        } else {
            til_card_name.setErrorEnabled(false);
        }

        // For example, "12" fails, while "123" and "1234" pass; only the length is checked.
        if (etCVN.getText().toString().length() < 3) {
            tv_error_cvn.setText(getString(R.string.the_security_code_entered_is_invalid));
            isValid = false;
        }

        String monthLength = edExpiryMonth.getText().toString();

        // The month must be exactly two characters and from 1 to 12. Because of the ||
        // short-circuit, parseInt only runs on a two-character value. "00" fails this check. The
        // year must also be two characters, for example "07" and "28".
        if (!(monthLength.length() == 2) || Integer.parseInt(monthLength) < 1 || Integer.parseInt(monthLength) > 12 || !(edExpiryYear.getText().toString().length() == 2)) {
            tv_error_expDate.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
            isValid = false;
        }

        // When the input is invalid, each label is shown only if this pass gave it text. When it
        // is valid, both are hidden. Number and name errors are shown by their TextInputLayouts.
        if (!isValid) {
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
        return isValid;
    }

    /**
     * Hides both the progress bar and the submit view on the UI thread of the last activity. It is
     * used after a booking-mode success and does nothing when there is no last activity.
     */
    public void dismissRingProgress(final ProgressBar pb_loading, final TextView tvSubmit) {

        if (MainApplication.sLastActivity == null) return;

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
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
    }


    /**
     * Shows the ring progress on the given views. In booking mode it keeps those views so the
     * Stripe callbacks can dismiss them; standalone mode uses pb_save and tvSave.
     */
    public void sendPaymentMethodInfo(ProgressBar pbSaveMakeBooking, TextView tvSaveMakeBooking) {
        MsgWrapper.showRingProgress(pbSaveMakeBooking, tvSaveMakeBooking);

        if (mIsFromMakeBooking) {
            this.pbSaveMakeBooking = pbSaveMakeBooking;
            this.tvSaveMakeBooking = tvSaveMakeBooking;
        }
        onStripePay();

    }

    /**
     * On a worker thread, builds CardParams from the form and asks Stripe to create a card token.
     * The asynchronous callback either hands the token id to sendStripePaymentData with the active
     * mode's views, or shows the error dialog and dismisses the progress.
     */
    public void onStripePay() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Month "07" parses to 7 and year "28" to 28. A non-numeric entry throws here
                    // and is handled by the catch below.
                    CardParams cardParams = new CardParams(
                            etCardNum.getText().toString(),
                            Integer.parseInt(edExpiryMonth.getText().toString()),
                            Integer.parseInt(edExpiryYear.getText().toString()),
                            etCVN.getText().toString(),
                            etCardName.getText().toString()
                    );
                    stripe.createCardToken(cardParams, new ApiResultCallback<Token>() {
                        @Override
                        public void onSuccess(Token token) {
                            // A success with a null token is handled like an error.
                            if (token != null) {
                                if (mIsFromMakeBooking) {
                                    sendStripePaymentData(pbSaveMakeBooking, tvSaveMakeBooking,
                                            token.getId());
                                } else {
                                    sendStripePaymentData(pb_save, tvSave, token.getId());
                                }
                            } else {
                                errorDialog();
                                if (mIsFromMakeBooking) {
                                    MsgWrapper.dismissRingProgress(pbSaveMakeBooking, tvSaveMakeBooking);
                                } else {
                                    MsgWrapper.dismissRingProgress(pb_save, tvSave);
                                }
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            errorDialog();
                            if (mIsFromMakeBooking) {
                                MsgWrapper.dismissRingProgress(pbSaveMakeBooking, tvSaveMakeBooking);
                            } else {
                                MsgWrapper.dismissRingProgress(pb_save, tvSave);
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    // When parsing fails, the dialog is raised and the ring progress shown by
                    // sendPaymentMethodInfo is dismissed for the active mode.
                    errorDialog();
                    if (mIsFromMakeBooking) {
                        MsgWrapper.dismissRingProgress(pbSaveMakeBooking, tvSaveMakeBooking);
                    } else {
                        MsgWrapper.dismissRingProgress(pb_save, tvSave);
                    }
                }
            }
        }).start();
    }

    /**
     * Runs on the last activity's UI thread. It re-enables submission and clears isSaving, then
     * shows a Retry/Cancel dialog only when that activity is MakeBookingActivity or
     * PaymentDetailsActivity. Both buttons only dismiss the dialog; Retry sends nothing again.
     */
    public void errorDialog() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        changeSubmitButtonState(true);
                        isSaving = false;
                        if (MainApplication.sLastActivity != null && (MainApplication.sLastActivity instanceof MakeBookingActivity || MainApplication.sLastActivity instanceof PaymentDetailsActivity)) {
                            new AlertDialog.Builder(MainApplication.sLastActivity)
                                    .setTitle(getResources().getString(R.string.something_went_wrong))
                                    .setMessage(getResources().getString(R.string.something_went_wrong_disc))
                                    .setPositiveButton(getResources().getString(R.string.retryc), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            dialog.dismiss();
                                        }
                                    }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int arg1) {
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
     * The message is shown only when it is non-blank after trimming; a value of only spaces hides
     * the view.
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
     * Acts only in booking mode. A contact type equal, ignoring case, to the commercial string
     * gives the business label and, if non-empty, the booking's business name; any other contact
     * type gives the personal label. business_name is never cleared here, so a value from an
     * earlier call stays.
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
     * On a worker thread, builds the form body, posts it synchronously through RequestWrapper, and
     * routes the response. The parameters shadow the pb_save and tvSave fields, so the views
     * passed in are the ones updated.
     */
    public void sendStripePaymentData(ProgressBar pb_save, TextView tvSave, String token) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("company_name", Constants.COMPANY_NAME);
                    builder.add("company_id", Constants.COMPANY_ID);
                    builder.add("user_role", "customer");
                    // The card type is derived from the entered number by CustomerUtils.
                    builder.add("card_type", CustomerUtils.cardNumberValidation(etCardNum.getText().toString()));
                    builder.add("card_title", contact_type);
                    builder.add("business_name", business_name);
                    builder.add("token", "" + token);

                    String isLogin = "";
                    String token_key = "";
                    // In booking mode, an account login sends "1" with the stored access code, and
                    // a guest sends "0" with an empty token. The customer id comes from
                    // CustomerUtils.response. Standalone mode always sends "1" with the
                    // credentials read in setViewWithData.
                    if (mIsFromMakeBooking) {
                        if (CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(MainApplication.sLastActivity)) {
                            isLogin = "1";
                            token_key = preferences.getString("access_code", "");
                        } else {
                            isLogin = "0";
                            token_key = "";
                        }
                        builder.add("is_logged_in", isLogin);
                        builder.add("access_token", token_key);
                        builder.add("customer_id", "" + CustomerUtils.response.getCustomerId());
                    } else {
                        builder.add("is_logged_in", "1");
                        builder.add("access_token", access_token);
                        builder.add("customer_id", "" + customer_id);
                    }
                    final AddCustomerBillingResponse addPaymentResponse = RequestWrapper.postCustomerGateWayAddPayment(builder);
                    // A null or unauthorised response takes the same error path as an error type.
                    if (addPaymentResponse != null && addPaymentResponse.isAuthrezed()) {
                        switch (addPaymentResponse.getType()) {
                            case success:
                                // Booking success shows the server message, stores the new method
                                // id as the booking's selected method, then on the UI thread
                                // updates the activity's list and hides both the progress and the
                                // submit view. Standalone success finishes the host through
                                // okLister.
                                if (mIsFromMakeBooking) {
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
                            case error:
                                // changeSubmitButtonState and errorDialog both re-enable
                                // submission; the dialog also clears isSaving on the UI thread.
                                changeSubmitButtonState(true);
                                errorDialog();
                                MsgWrapper.dismissRingProgress(pb_save, tvSave);
                                break;
                        }
                    } else {
                        changeSubmitButtonState(true);
                        errorDialog();
                        MsgWrapper.dismissRingProgress(pb_save, tvSave);
                    }

                    // After any handled response, the activity's own submit button is re-enabled
                    // in booking mode.
                    if (mIsFromMakeBooking) {
                        if (getActivity() != null) {
                            ((MakeBookingActivity) getActivity()).changeSubmitButtonState(true);
                        }
                    }

                } catch (Exception e) {
                    // An exception here shows no dialog. It only re-enables the submit buttons,
                    // clears isSaving and hides the progress.
                    if (mIsFromMakeBooking) {
                        if (getActivity() != null) {
                            ((MakeBookingActivity) getActivity()).changeSubmitButtonState(true);
                        }
                    }
                    changeSubmitButtonState(true);
                    isSaving = false;

                    MsgWrapper.dismissRingProgress(pb_save, tvSave);
                    e.printStackTrace();

                }
                // Reached after both the try and the catch, so isSaving also ends false after a
                // success.
                isSaving = false;
            }
        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 555) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // The scanner returns its Card under this extra key.
                    Card scanResult = data.getParcelableExtra("RESULT_PAYCARDS_CARD");
                    String cardNum = "", cardOwner = "";
                    if (scanResult != null) {
                        cardNum = scanResult.getCardNumber();
                        if (scanResult.getCardHolderName() != null) {
                            cardOwner = scanResult.getCardHolderName();
                        }
                    }
                    etCardNum.setText(cardNum);
                    etCardName.setText(cardOwner);
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i(TAG, "Scan canceled");
            } else {
                Log.i(TAG, "Scan failed");
            }
        }
    }


    /**
     * One instance watches one input and switches on its view id. The live checks are lighter than
     * checkData: they mostly test emptiness and clear errors as the user types.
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

        public void afterTextChanged(Editable editable) {

            switch (view.getId()) {
                case R.id.et_card_num:
                    // Besides the empty check, the number is passed with its view to CustomerUtils
                    // on every change.
                    if (etCardNum.getText().toString().length() <= 0) {
                        til_card_number.setError(getString(R.string.please_fill_in_card_number));
                    } else {
                        til_card_number.setErrorEnabled(false);
                    }
                    CustomerUtils.cardNumberValidation(editable.toString(), etCardNum);
                    break;

                case R.id.et_cvv:
                    // An empty CVN sets the error text but leaves its visibility unchanged; any
                    // input clears and hides it. For example, "1" clears the error, though
                    // checkData needs 3 characters.
                    if (etCVN.getText().toString().length() <= 0) {
                        tv_error_cvn.setText(getString(R.string.the_security_code_entered_is_invalid));
                    } else {
                        tv_error_cvn.setText("");
                        tv_error_cvn.setVisibility(View.GONE);
                        break;
                    }
                    break;

                case R.id.ed_expiry_month:
                    // The error clears once both month and year have at least one character. For
                    // example, "7" and "2" clear it here, while checkData still rejects them for
                    // not having two characters.
                    if (edExpiryMonth.getText().toString().length() > 0 && edExpiryYear.getText().toString().length() > 0) {
                        tv_error_expDate.setText("");
                        tv_error_expDate.setVisibility(View.GONE);
                    } else {
                        tv_error_expDate.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
                    }
                    break;

                case R.id.ed_expiry_year:
                    // Mirrors the month case, so an edit to either field re-evaluates the shared
                    // expiry error.
                    if (edExpiryMonth.getText().toString().length() > 0 && edExpiryYear.getText().toString().length() > 0) {
                        tv_error_expDate.setText("");
                        tv_error_expDate.setVisibility(View.GONE);
                    } else {
                        tv_error_expDate.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
                    }
                    break;

                case R.id.et_name_on_card:
                    // Same empty check as checkData, run on every edit of the holder name.
                    if (etCardName.getText().toString().length() <= 0) {
                        til_card_name.setError(getString(R.string.please_enter_the_cardholder_name));
                    } else {
                        til_card_name.setErrorEnabled(false);
                    }
                    break;
            }
        }
    }
}
