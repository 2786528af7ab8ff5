/*
 * Lets a customer edit or delete a saved billing card shown inside PaymentDetailsActivity, which
 * supplies the card holder, masked number, expiry, card type and method id that pre-fill the form.
 * setViewWithData runs from both onViewCreated and onResume; only the first pass fills the fields
 * and adds text watchers, so the resume pass refreshes listeners and visibility without wiping
 * what the user typed. Saving validates with checkData, encrypts the CVN through RapidAPI on a
 * worker thread, posts a form through RequestWrapper.getEditCustomerBillingInfo and hands a
 * success reply to the activity through okLister. Deleting asks for confirmation and follows the
 * same worker-thread pattern through RequestWrapper.deleteCustomerCard and deleteCardListener.
 * Both flows disable tvSave and tvDelete while they run and enable them again on the failure paths
 * they handle.
 */
package au.jallemex.customer.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.customer.AddCustomerBillingResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.activity.MakeBookingActivity;
import au.jallemex.customer.activity.PaymentDetailsActivity;
import au.jallemex.customer.response.CustomerDeleteCardResponse;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.customer.utils.CustomerUtils;

import com.fenlazo.payment.sdk.data.beans.NVPair;
import com.fenlazo.payment.sdk.data.entities.EncryptItemsResponse;
import com.fenlazo.payment.sdk.presentation.RapidAPI;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.FormBody;

/* add and edit  billing cards */
public class EditCardFragment extends Fragment {

    /**
     * Public key read from CUSTOMER_SETTING. When it is empty, the save button shows an error
     * dialog instead of encrypting.
     */
    String apiKey;
    EditText edExpiryMonth;
    /**
     * Created once, on the first setViewWithData pass, from Calendar.getInstance.
     * sendCreditCardInfo overwrites its year, month and day but keeps the time of day from when it
     * was created, so that time carries into the expiry_date seconds.
     */
    private Calendar expiryCal;
    /**
     * Encrypted CVN taken from the first item of the encrypt response. noNullObjects turns a null
     * or empty value into "0" before it is posted.
     */
    private String CVNEncrypted;
    /**
     * Set by encryptCard when the encrypt call throws and errorDialog has already been queued, so
     * sendCreditCardInfo does not queue a second dialog. It is reset at the start of each
     * encryptCard call.
     */
    private boolean encryptErrorShown;
    TextView tvCard;
    TextView tvCardNum;
    EditText edExpiryYear;
    EditText etCVV;
    public TextView tvSave;
    View viewLayout;
    TextView tvDelete;
    ProgressBar pb_save_delete;
    EditText etNameOnCard;
    TextInputLayout til_card_name;
    TextView tv_error_expDate, tv_error_cvn;
    TextView tv_payment_message;
    /**
     * Filled from new_payment_methods_page_message. Blank text hides tv_payment_message in
     * showPaymentMessage.
     */
    String paymentMethodsMessage = "";
    /**
     * True from the start of a save or delete request until its worker thread has posted the
     * reply. errorDialog also clears it.
     */
    public boolean isEditDelete = false;
    ImageView tv_card_img;
    CheckBox cb_select_payment_method;
    /**
     * Sent as card_title and business_name. setBusinessSetting fills them once, and both stay
     * empty when the activity is not a PaymentDetailsActivity.
     */
    private String contact_type = "", business_name = "";
    LinearLayout llEditPaymentMethod;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in viewLayout because setViewWithData looks up every view from it. It is not
        // attached here, since the fragment manager adds it to the container.
        viewLayout = inflater.inflate(R.layout.customer_fragment_edit_card, container, false);
        return viewLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // First pass: pre-fills the form from the activity and adds the text watchers.
        setViewWithData(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first display this runs after onViewCreated, so setViewWithData runs twice then. The
        // true flag skips the pre-fill, so text the user typed survives a pause and resume.
        setViewWithData(true);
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
     * Binds views, listeners and eWAY settings from the CUSTOMER_SETTING preferences. When
     * isOnResume is false it also fills the form from the PaymentDetailsActivity fields and adds
     * the text watchers to the EditTexts.
     */
    private void setViewWithData(boolean isOnResume) {
        // Mode 0 is MODE_PRIVATE. Each read falls back to an empty string when its key is missing.
        SharedPreferences pref = MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", 0);
        apiKey = pref.getString("publicAPIKey", "");
        String accessCode = pref.getString("access_code", "");
        paymentMethodsMessage = pref.getString("new_payment_methods_page_message", "");

        // The key is passed to the SDK even when it is empty. The save listener below is what
        // refuses an empty key.
        if (apiKey != null) {
            RapidAPI.setPublicAPIKey(apiKey);
        }
        // Both RapidAPI settings are static calls made on every pass, so they are in place before
        // a save click can reach encryptCard.
        RapidAPI.setRapidEndpoint("https://api.ewaypayments.com/");

        pb_save_delete = viewLayout.findViewById(R.id.pb_save_delete);
        tvSave = viewLayout.findViewById(R.id.tv_save);
        tvDelete = viewLayout.findViewById(R.id.tv_delete);
        tvCard = viewLayout.findViewById(R.id.tv_card);
        tvCardNum = viewLayout.findViewById(R.id.tv_card_num);
        edExpiryMonth = viewLayout.findViewById(R.id.ed_expiry_month);
        edExpiryYear = viewLayout.findViewById(R.id.ed_expiry_year);
        etCVV = viewLayout.findViewById(R.id.et_cvv);
        tv_card_img = viewLayout.findViewById(R.id.tv_card_img);
        etNameOnCard = viewLayout.findViewById(R.id.et_name_on_card);
        tv_payment_message = viewLayout.findViewById(R.id.tv_payment_message);
        ImageView iv_eway_logo = viewLayout.findViewById(R.id.iv_eway_logo);
        iv_eway_logo.setBackgroundResource(R.drawable.logo_eway);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        if (getActivity() != null) {
            CustomerUtils.setHardwareAcceleratedON((getActivity()).getWindow());
        }

        llEditPaymentMethod = (LinearLayout) viewLayout.findViewById(R.id.ll_payment_receipt);
        til_card_name = viewLayout.findViewById(R.id.til_card_name);
        tv_error_cvn = viewLayout.findViewById(R.id.tv_error_cvn);
        tv_error_expDate = viewLayout.findViewById(R.id.tv_error_expDate);
        cb_select_payment_method = viewLayout.findViewById(R.id.cb_select_payment_method);

        // The selection checkbox appears only when the activity was opened from the booking flow
        // (from_make_booking); otherwise it is hidden.
        if (((PaymentDetailsActivity) getActivity() != null) && ((PaymentDetailsActivity) getActivity()).from_make_booking) {
            cb_select_payment_method.setVisibility(View.VISIBLE);
            cb_select_payment_method.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Checking stores the activity's methodId as the new booking's selected
                    // payment method and lets the activity refresh its selection. Unchecking
                    // stores 0 instead.
                    if (b) {
                        CustomerUtils.newBooking.setSelected_payment_method_id(((PaymentDetailsActivity) getActivity()).methodId);
                        if (getActivity() instanceof PaymentDetailsActivity) {
                            ((PaymentDetailsActivity) getActivity()).updateSelectedPaymentMethod();
                        }
                    } else
                        CustomerUtils.newBooking.setSelected_payment_method_id(0);
                }
            });
        } else {
            cb_select_payment_method.setVisibility(View.GONE);
        }

        showPaymentMessage();

        // Only the first pass copies the activity's card data into the form.
        if (!isOnResume && getActivity() != null && getActivity() instanceof PaymentDetailsActivity) {
            etNameOnCard.setText(((PaymentDetailsActivity) getActivity()).cardHolder);
            String last4 = "";
            try {
                // Shows only the last four characters of the masked number, e.g.
                // "XXXXXXXXXXXX1234" gives "*** *** *** 1234". Null or empty skips the substring.
                // A value shorter than four characters throws inside substring, is caught, and
                // leaves the label with no digits.
                if (((PaymentDetailsActivity) getActivity()).maskedCard != null && !((PaymentDetailsActivity) getActivity()).maskedCard.isEmpty())
                    last4 = ((PaymentDetailsActivity) getActivity()).maskedCard.substring(((PaymentDetailsActivity) getActivity()).maskedCard.length() - 4);
            } catch (Exception e) {
                e.printStackTrace();
            }
            tvCardNum.setText(String.format("*** *** *** %s", last4));

            // Kept across passes and only created while still null, so its time of day is fixed
            // from the first display.
            if (expiryCal == null) expiryCal = Calendar.getInstance();

            String expiryMonth = ((PaymentDetailsActivity) getActivity()).expiryMonth;
            // Pads a single-digit month so that checkData's two-character rule passes: "7" becomes
            // "07". An empty month becomes "0", which checkData rejects.
            if (expiryMonth.length() > 1) {
                edExpiryMonth.setText(expiryMonth);
            } else {
                expiryMonth = "0" + expiryMonth;
                edExpiryMonth.setText(expiryMonth);
            }

            String expiryYear = ((PaymentDetailsActivity) getActivity()).expiryYear;
            // A four-digit year keeps only its last two characters. This matches the two-digit
            // year field and the "20" prefix that sendCreditCardInfo adds back. Shorter values are
            // shown as they are.
            if (expiryYear.length() > 2) {
                expiryYear = expiryYear.substring(2);
                edExpiryYear.setText(expiryYear);
            } else {
                edExpiryYear.setText(expiryYear);
            }
        }

        // Delete is offered only when an access_code is stored. deleteCard posts that same code as
        // access_token.
        if (!accessCode.trim().equalsIgnoreCase("")) {
            tvDelete.setVisibility(View.VISIBLE);
        } else {
            tvDelete.setVisibility(View.GONE);
        }
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled first so repeated taps cannot start a second request. Each early exit
                // below enables it again.
                tvSave.setEnabled(false);
                CustomerUtils.hideMyKeyboard(view);
                if (MainApplication.isConnected) {
                    if (apiKey != null && !apiKey.equalsIgnoreCase("")) {

                        // Delete stays disabled for the whole save so the two requests cannot
                        // overlap. sendCreditCardInfo enables both buttons again on failure.
                        if (checkData()) {
                            tvDelete.setEnabled(false);
                            sendCreditCardInfo();
                        } else tvSave.setEnabled(true);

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


        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // Both buttons are disabled while the confirmation is open. Cancel, the offline
                // branches and a failed delete reply enable them again.
                tvDelete.setEnabled(false);
                tvSave.setEnabled(false);

                if (MainApplication.isConnected) {

                    try {
                        final AlertDialog deleteDialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                                .setTitle(getResources().getString(R.string.Confirm))
                                .setMessage(MainApplication.sLastActivity.getString(R.string.delete_card))
                                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, int which) {
                                        CustomerUtils.hideMyKeyboard(view);
                                        // Connectivity is checked again because it may have
                                        // changed while the dialog was open.
                                        if (MainApplication.isConnected) {
                                            deleteCard();
                                        } else {
                                            MsgWrapper.MsgNoInternetConnection();
                                            tvDelete.setEnabled(true);
                                            tvSave.setEnabled(true);
                                        }
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, int which) {

                                        dialog.dismiss();
                                        tvDelete.setEnabled(true);
                                        tvSave.setEnabled(true);
                                    }
                                }).create();
                        // Button colours are set in the show listener because
                        // AlertDialog.getButton returns the buttons only once the dialog has been
                        // shown.
                        deleteDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {

                                deleteDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
                                deleteDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
                            }
                        });

                        deleteDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else {
                    tvDelete.setEnabled(true);
                    tvSave.setEnabled(true);
                    MsgWrapper.MsgNoInternetConnection();
                }

            }
        });


        // Runs on the first pass only, so contact_type and business_name stay fixed for the life
        // of the view.
        if (!isOnResume) setBusinessSetting();


        // Picks the brand icon from the activity's cardType, compared ignoring case, so "VISA"
        // matches the "visa" branch. An empty or unlisted type hides the image.
        if (getActivity() != null && getActivity() instanceof PaymentDetailsActivity) {
            if (((PaymentDetailsActivity) getActivity()).cardType.equalsIgnoreCase("")) {
                tv_card_img.setVisibility(View.GONE);
            } else if (((PaymentDetailsActivity) getActivity()).cardType.equalsIgnoreCase("visa")) {
                tv_card_img.setVisibility(View.VISIBLE);
                tv_card_img.setImageResource(R.drawable.ic_payment_visa);
            } else if (((PaymentDetailsActivity) getActivity()).cardType.equalsIgnoreCase("mastercard")) {
                tv_card_img.setVisibility(View.VISIBLE);
                tv_card_img.setImageResource(R.drawable.ic_payment_mastercard);
            } else if (((PaymentDetailsActivity) getActivity()).cardType.equalsIgnoreCase("japanese_credit_bureau")) {
                tv_card_img.setVisibility(View.VISIBLE);
                tv_card_img.setImageResource(R.drawable.cc_jcb);
            } else if (((PaymentDetailsActivity) getActivity()).cardType.equalsIgnoreCase("american_express")) {
                tv_card_img.setVisibility(View.VISIBLE);
                tv_card_img.setImageResource(R.drawable.ic_payment_amex);
            } else if (((PaymentDetailsActivity) getActivity()).cardType.equalsIgnoreCase("diners_club")) {
                tv_card_img.setVisibility(View.VISIBLE);
                tv_card_img.setImageResource(R.drawable.ic_payment_diners);
            } else {
                tv_card_img.setVisibility(View.GONE);
            }
        } else {
            tv_card_img.setVisibility(View.GONE);
        }

        // Watchers are added once. Adding them again on every resume would stack duplicate
        // watchers on each field.
        if (!isOnResume) {
            etNameOnCard.addTextChangedListener(new GenericTextWatcher(etNameOnCard));
            edExpiryMonth.addTextChangedListener(new GenericTextWatcher(edExpiryMonth));
            edExpiryYear.addTextChangedListener(new GenericTextWatcher(edExpiryYear));
            etCVV.addTextChangedListener(new GenericTextWatcher(etCVV));
        }
    }

    /**
     * Checks every field without stopping at the first failure, so all messages show at once. The
     * rules are: a non-empty name, a CVV of at least three characters, a month of exactly two
     * characters between 1 and 12, and a year of exactly two characters. Month "13" or "00" fails
     * the range check, and "7" fails the length check before parseInt runs. Returns true only when
     * every rule passes.
     */
    private boolean checkData() {
        boolean isAllValid = true;
        // Clears earlier messages so that the visibility step below reflects only this run.
        tv_error_expDate.setText("");
        tv_error_cvn.setText("");
        if (etNameOnCard.getText().toString().length() <= 0) {
            til_card_name.setError(getString(R.string.please_enter_the_cardholder_name));
            isAllValid = false;
        } else {
            til_card_name.setErrorEnabled(false);
        }

        if (etCVV.getText().toString().length() < 3) {
            tv_error_cvn.setText(getString(R.string.the_security_code_entered_is_invalid));
            isAllValid = false;
        }

        String expiryMonth = edExpiryMonth.getText().toString();
        // The length test comes first, so parseInt only sees two-character months.
        if (expiryMonth.length() != 2 || Integer.parseInt(expiryMonth) > 12 || Integer.parseInt(expiryMonth) < 1 || edExpiryYear.getText().toString().length() != 2) {
            tv_error_expDate.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
            isAllValid = false;
        }
        // An error label is made visible only when this run gave it text. On success both labels
        // are hidden.
        if (!isAllValid) {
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

        return isAllValid;
    }

    /**
     * Shows the preference message, or hides the label when the message is blank. Exceptions are
     * logged to Crashlytics.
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
     * Live validation for each field, chosen by the watched view's id. For the expiry and CVN
     * labels it only sets or clears the text, and it hides a label once its error clears. It never
     * makes a label visible, so those messages appear only after checkData has shown the label.
     */
    private class GenericTextWatcher implements TextWatcher {

        private View view;

        private GenericTextWatcher(View view) {
            this.view = view;
        }

        public void afterTextChanged(Editable editable) {
            try {
                switch (view.getId()) {
                    case R.id.et_name_on_card:
                        if (etNameOnCard.getText().toString().length() <= 0) {
                            til_card_name.setError(getString(R.string.please_enter_the_cardholder_name));
                        } else {
                            til_card_name.setErrorEnabled(false);
                        }
                        break;

                    // Month and year share one label, so both cases test both fields. Either one
                    // empty sets the message; both filled clears it, even when the values would
                    // still fail checkData.
                    case R.id.ed_expiry_month:
                        if (edExpiryMonth.getText().toString().length() <= 0 || edExpiryYear.getText().toString().length() <= 0) {
                            tv_error_expDate.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
                        } else {
                            tv_error_expDate.setText("");
                            tv_error_expDate.setVisibility(View.GONE);
                        }
                        break;

                    case R.id.ed_expiry_year:
                        if (edExpiryMonth.getText().toString().length() <= 0 || edExpiryYear.getText().toString().length() <= 0) {
                            tv_error_expDate.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
                        } else {
                            tv_error_expDate.setText("");
                            tv_error_expDate.setVisibility(View.GONE);
                        }
                        break;

                    // Any non-empty CVV clears the message here, although checkData still requires
                    // three characters.
                    case R.id.et_cvv:
                        if (etCVV.getText().toString().length() <= 0) {
                            tv_error_cvn.setText(getString(R.string.the_security_code_entered_is_invalid));
                        } else {
                            tv_error_cvn.setText("");
                            tv_error_cvn.setVisibility(View.GONE);
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Posts the change to the UI thread, so the worker threads can call it. Does nothing while the
     * fragment is detached.
     */
    public void changeSubmitButtonState(final boolean b) {
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    tvSave.setEnabled(b);
                }
            });
    }

    /**
     * Derives card_title from the activity's cardTitle. After its first word is capitalized, a
     * case-insensitive match with the localized business string gives the business_ string and
     * copies a non-empty business_name. Anything else gives personal_. Exceptions are logged and
     * leave both fields as they were.
     */
    private void setBusinessSetting() {
        try {
            if (getActivity() != null && getActivity() instanceof PaymentDetailsActivity) {
                String title = CustomerUtils.capitalizeFirstWord(((PaymentDetailsActivity) getActivity()).cardTitle);
                if (title.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.business))) {
                    contact_type = getString(R.string.business_);
                    String business = ((PaymentDetailsActivity) getActivity()).business_name;
                    if (business != null && business.length() > 0)
                        business_name = business;
                } else {
                    contact_type = getString(R.string.personal_);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /* send current credit card info */
    private void sendCreditCardInfo() {
        // Save flow. The card type is read on the UI thread before the worker starts, and the
        // progress ring takes the place of tvSave. The worker encrypts the CVN, builds the form,
        // calls the edit endpoint and posts the reply back to the UI thread. A reply with no
        // encrypted item, or any exception, ends with the generic error dialog and both buttons
        // enabled.
        String cardtype = "";
        if (getActivity() != null && getActivity() instanceof PaymentDetailsActivity) {
            cardtype = ((PaymentDetailsActivity) getActivity()).cardType;
        }
        MsgWrapper.showRingProgress(pb_save_delete, tvSave);
        isEditDelete = true;
        final String finalCardtype = cardtype;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    EncryptItemsResponse databody = encryptCard(etCVV.getText().toString());
                    // Errors in the encrypt reply only re-enable save here. The items check below
                    // still decides whether the request is sent.
                    if (databody != null && databody.getErrors() != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                tvSave.setEnabled(true);
                            }
                        });
                    }
                    // Only the first encrypted item is used, matching the single CVN pair that
                    // encryptCard sends.
                    if (databody != null && databody.getItems() != null && databody.getItems().size() > 0) {
                        CVNEncrypted = databody.getItems().get(0).getValue();
                        final AddCustomerBillingResponse responce;
                        FormBody.Builder builder = new FormBody.Builder();
                        int customer_id;
                        String accessCode;
                        int is_logged;
                        // For an account or booking login, the id and access_code come from
                        // preferences and is_logged_in is 1. Otherwise the guest id comes from
                        // CustomerUtils.response, with an empty token and is_logged_in 0.
                        if (CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(MainApplication.sLastActivity) || CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsBooking(MainApplication.sLastActivity)) {
                            SharedPreferences pref = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", 0);
                            customer_id = pref.getInt("customer_id", 0);
                            accessCode = pref.getString("access_code", "");
                            is_logged = 1;
                        } else {
                            customer_id = CustomerUtils.response.getCustomerId();
                            accessCode = "";
                            is_logged = 0;
                        }
                        // Builds the expiry as day 3 of the entered month. The year is "20" plus
                        // the two digits, and the month is reduced by one because Calendar months
                        // start at 0, e.g. month "07" sets MONTH to 6.
                        if (expiryCal != null) {
                            expiryCal.set(Calendar.YEAR, (Integer.parseInt("20" + edExpiryYear.getText().toString())));
                            expiryCal.set(Calendar.MONTH, (Integer.parseInt(edExpiryMonth.getText().toString()) - 1));
                            expiryCal.set(Calendar.DAY_OF_MONTH, 3);
                        }

                        // Form for the edit endpoint. id is the card's methodId from the activity,
                        // and expiry_date is expiryCal in seconds since the epoch.
                        builder.add("access_token", accessCode);
                        builder.add("os", "android").add("s3", "1");
                        builder.add("id", "" + ((PaymentDetailsActivity) getActivity()).methodId);
                        builder.add("customer_id", "" + customer_id);
                        builder.add("card_name", noNullObjects(etNameOnCard.getText().toString()));
                        builder.add("EWAY_CARDCVN", noNullObjects(CVNEncrypted));
                        builder.add("expiry_date", "" + (expiryCal.getTimeInMillis() / 1000));
                        builder.add("user_role", "customer");
                        builder.add("card_title", contact_type);
                        builder.add("business_name", business_name);
                        builder.add("card_type", "" + finalCardtype);
                        builder.add("is_logged_in", "" + is_logged);
                        // The request is made and its reply returned on this worker thread; the UI
                        // is only touched through runOnUiThread below.
                        responce = RequestWrapper.getEditCustomerBillingInfo(builder);

                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    // A success reply goes to okLister. An error reply shows its
                                    // message in a snackbar and enables both buttons. A null or
                                    // unauthorized reply only enables the buttons.
                                    if (responce != null && responce.isAuthrezed()) {
                                        switch (responce.getType()) {
                                            case success:
                                                okLister(responce);
                                                break;
                                            case error:
                                                MsgWrapper.showSnackBar(llEditPaymentMethod, responce.getMsg());
                                                if (MainApplication.sLastActivity != null) {
                                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            try {
                                                                tvSave.setEnabled(true);
                                                                tvDelete.setEnabled(true);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                                FirebaseCrashlytics.getInstance().recordException(e);
                                                            }
                                                        }
                                                    });
                                                }
                                                break;
                                        }
                                    } else {
                                        if (MainApplication.sLastActivity != null) {
                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    try {
                                                        tvSave.setEnabled(true);
                                                        tvDelete.setEnabled(true);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        FirebaseCrashlytics.getInstance().recordException(e);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                    MsgWrapper.dismissRingProgress(pb_save_delete, tvSave);
                                } catch (Exception e) {
                                    MsgWrapper.MsgServerErrors();
                                    if (MainApplication.sLastActivity != null) {
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                try {
                                                    tvSave.setEnabled(true);
                                                    tvDelete.setEnabled(true);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                }
                                            }
                                        });
                                    }
                                    e.printStackTrace();
                                }
                                MsgWrapper.dismissRingProgress(pb_save_delete, tvSave);
                            }
                        });
                    } else {
                        // No encrypted CVN came back. Show the generic error, unless encryptCard
                        // already showed it, and enable both buttons again, without contacting the
                        // server.
                        if (!encryptErrorShown) errorDialog();
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        tvSave.setEnabled(true);
                                        tvDelete.setEnabled(true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errorDialog();
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    tvSave.setEnabled(true);
                                    tvDelete.setEnabled(true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        });
                    }
                }
                // These run right after the reply is posted, not after the UI runnable finishes,
                // so isEditDelete can already be false before okLister runs.
                MsgWrapper.dismissRingProgress(pb_save_delete, tvSave);
                isEditDelete = false;
            }
        }).start();
    }

    /* delete credit card */
    private void deleteCard() {
        // Delete flow, with the same shape as the save flow: progress ring on tvDelete, request on
        // a worker thread, reply handled on the UI thread. Customer id and token always come from
        // preferences, with no guest branch. The card id is added only while the activity is a
        // PaymentDetailsActivity.
        isEditDelete = true;
        MsgWrapper.showRingProgress(pb_save_delete, tvDelete);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final CustomerDeleteCardResponse responce;
                FormBody.Builder builder = new FormBody.Builder();
                SharedPreferences pref = MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", 0);
                int customer_id = pref.getInt("customer_id", 0);
                builder.add("access_token", pref.getString("access_code", ""));
                builder.add("os", "android").add("s3", "1");
                if (getActivity() != null && getActivity() instanceof PaymentDetailsActivity) {
                    builder.add("id", "" + ((PaymentDetailsActivity) getActivity()).methodId);
                }
                builder.add("customer_id", "" + customer_id);
                responce = RequestWrapper.deleteCustomerCard(builder);
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // An unauthorized or null reply enables both buttons again and
                            // dismisses the progress ring.
                            if (responce != null && responce.getAutherzed()) {
                                switch (responce.getType()) {
                                    case success:
                                        // Success lets the activity drop the card from its list.
                                        // Only save is enabled here; deleteCardListener handles
                                        // tvDelete.
                                        deleteCardListener(((PaymentDetailsActivity) getActivity()).methodId, responce.getMsg());
                                        if (MainApplication.sLastActivity != null) {
                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    tvSave.setEnabled(true);
                                                }
                                            });
                                        }
                                        break;
                                    case error:
                                        if (MainApplication.sLastActivity != null) {
                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    tvDelete.setEnabled(true);
                                                    tvSave.setEnabled(true);
                                                }
                                            });
                                        }
                                        MsgWrapper.showSnackBar(llEditPaymentMethod, responce.getMsg());
                                        break;
                                }
                            } else {
                                tvDelete.setEnabled(true);
                                tvSave.setEnabled(true);
                            }
                            MsgWrapper.dismissRingProgress(pb_save_delete, tvDelete);
                        } catch (Exception e) {
                            MsgWrapper.MsgServerErrors();
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        tvDelete.setEnabled(true);
                                        tvSave.setEnabled(true);
                                    }
                                });
                            }
                            e.printStackTrace();
                        }
                    }
                });
                // As in the save flow, isEditDelete is cleared as soon as the reply is posted.
                MsgWrapper.dismissRingProgress(pb_save_delete, tvDelete);
                isEditDelete = false;
            }
        }).start();
    }

    /**
     * Maps null or empty to "0" so the form never carries an empty card_name or EWAY_CARDCVN: ""
     * gives "0", and "abc" stays "abc".
     */
    private String noNullObjects(String data) {
        if ((data == null) || (data.isEmpty())) {
            return "0";
        } else {
            return data;
        }
    }
    /* credit card add and edit listener */
    public void okLister(AddCustomerBillingResponse data) {
        // Passes the saved-card reply to the activity so it can update its list, then enables save
        // through CustomerUtils.enableClick. Exceptions are logged to Crashlytics.
        try {
            if (getActivity() instanceof PaymentDetailsActivity)
                ((PaymentDetailsActivity) getActivity()).updateEditedList(data);
            CustomerUtils.enableClick(tvSave);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /* credit card delete listener */
    public void deleteCardListener(int msg_Id, String msg) {
        // Gives the activity the deleted method id and the server message, then enables delete
        // again. Exceptions are logged to Crashlytics.
        try {
            if (getActivity() instanceof PaymentDetailsActivity)
                ((PaymentDetailsActivity) getActivity()).updatedeletedList(msg_Id, msg);
            CustomerUtils.enableClick(tvDelete);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /* credit encrypt */
    private EncryptItemsResponse encryptCard(String EWAY_CARDCVN) {
        // Wraps the CVV in a single NVPair named "CVN" and returns the body of
        // RapidAPI.encryptValues. It is called from sendCreditCardInfo's worker thread. On an
        // exception it sets encryptErrorShown, queues the error dialog, enables both buttons and
        // returns null, which sendCreditCardInfo treats as having no items.
        List<NVPair> items = new ArrayList<>();
        items.add(new NVPair("CVN", EWAY_CARDCVN));
        EncryptItemsResponse data = null;
        encryptErrorShown = false;
        try {
            data = (EncryptItemsResponse) RapidAPI.encryptValues(items).body();
        } catch (Exception e) {
            encryptErrorShown = true;
            errorDialog();
            if (MainApplication.sLastActivity != null) {
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            tvSave.setEnabled(true);
                            tvDelete.setEnabled(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                });
            }
        }
        return data;
    }

    /**
     * Joins error strings into lines prefixed with "- ", e.g. ["A", "B"] gives "- A\n- B\n". A
     * null list gives an empty string.
     */
    private String errorHandler(List<String> errors) {
        StringBuilder sb = new StringBuilder();
        if (errors != null) {
            for (String error : errors) {
                sb.append("- ").append(error).append("\n");
            }
        }
        return sb.toString();
    }

    /* error alert dialog */
    public void errorDialog() {
        // All work is posted to the last activity's UI thread, so the worker threads can call
        // this. It enables save, clears isEditDelete, and shows the generic dialog only when that
        // activity is a MakeBookingActivity or PaymentDetailsActivity. Both dialog buttons only
        // dismiss it; nothing is resubmitted.
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        changeSubmitButtonState(true);
                        isEditDelete = false;
                        if (MainApplication.sLastActivity != null && (MainApplication.sLastActivity instanceof MakeBookingActivity || MainApplication.sLastActivity instanceof PaymentDetailsActivity)) {
                            new androidx.appcompat.app.AlertDialog.Builder(MainApplication.sLastActivity)
                                    .setTitle(getResources().getString(R.string.something_went_wrong))
                                    .setMessage(getResources().getString(R.string.something_went_wrong_disc))
                                    .setPositiveButton(getResources().getString(R.string.retryc), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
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
}
