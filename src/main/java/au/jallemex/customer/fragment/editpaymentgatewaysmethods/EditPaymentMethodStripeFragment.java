/*
 * Shows a saved Stripe card for editing and sends either an update of its holder name and expiry
 * or a delete request to the server. Card data comes from public fields of the hosting
 * PaymentDetailsActivity, and gateway key, token and customer id come from the "CUSTOMER_SETTING"
 * preferences. setViewWithData runs from onViewCreated with fromResume false and again from
 * onResume with true; only the first run copies card values into the fields and reads the business
 * setting, so text typed before a pause survives. Save goes through checkData, then
 * sendStripePaymentData on a worker thread, then okLister. Delete goes through a confirm dialog,
 * then deleteCard on a worker thread, then deleteCardListener. Both paths hand results to the
 * activity and share isEditDelete and the enabled state of the two buttons.
 */
package au.jallemex.customer.fragment.editpaymentgatewaysmethods;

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
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.activity.MakeBookingActivity;
import au.jallemex.customer.activity.PaymentDetailsActivity;
import au.jallemex.customer.response.CustomerDeleteCardResponse;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.stripe.android.Stripe;

import dk.waxing.app.R;

import java.util.Calendar;

import okhttp3.FormBody;

/**
 * Expects its host to be a PaymentDetailsActivity, whose public fields (maskedCard, expiryMonth,
 * expiryYear, cardType, methodId and others) are read throughout.
 */
public class EditPaymentMethodStripeFragment extends Fragment {
    /**
     * Opened on every setViewWithData run and read again by sendStripePaymentData for the
     * logged-in customer id and access code.
     */
    SharedPreferences preferences;
    public TextView tvSave;
    LinearLayout llEditPaymentMethod;
    EditText edExpiryMonth;
    EditText edExpiryYear;
    Stripe stripe;
    TextView tvDelete, tvCard, tvCardNum;
    ProgressBar pb_save_delete;
    View viewLayout;
    ImageView iv_logo,tv_card_img;
    EditText etCVV, etNameOnCard;
    TextInputLayout til_card_name;
    TextView tv_payment_message;

    /**
     * Error labels under the CVV and expiry fields, filled by checkData and the text watchers.
     */
    TextView tv_error_cvn, tv_error_expDate;

    /**
     * Stripe publishable key from the "publicAPIKey" preference; when it is empty, tapping Save
     * shows an error dialog and sends nothing.
     */
    String apiKey;

    /**
     * Notice text read from preferences on each setViewWithData run and shown by
     * showPaymentMessage when it is not blank.
     */
    String paymentMethodsMessage = "";
    /**
     * Created once on the first run and kept across resumes.
     */
    private Calendar expiryCal;

    /**
     * Set to true while a save or delete worker thread is running and reset when the thread ends,
     * or by errorDialog.
     */
    public boolean isEditDelete = false;
    /**
     * Filled by setBusinessSetting and posted as card_title; it stays "" if the host is not a
     * PaymentDetailsActivity.
     */
    private String contact_type = "";
    /**
     * Posted as business_name; set only for a business card whose activity supplies a non-empty
     * name.
     */
    private String business_name ="";
    CheckBox cb_select_payment_method;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState){
        // The inflated root is kept so setViewWithData can look up its views on each run.
        viewLayout = inflater.inflate(R.layout.customer_fragment_edit_card, container, false);
        return viewLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first pass fills the inputs from the activity's card data.
        setViewWithData(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The resume pass only rebinds views, listeners and button states, leaving typed input
        // untouched.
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
     * Binds views, reads settings and wires listeners, and on the first call also loads the card's
     * current values. fromResume tells the onResume call apart from the onViewCreated call.
     */
    private void setViewWithData(boolean fromResume){
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        if (getActivity() != null) {
            CustomerUtils.setHardwareAcceleratedON(getActivity().getWindow());
        }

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
        llEditPaymentMethod = viewLayout.findViewById(R.id.ll_payment_receipt);
        til_card_name = viewLayout.findViewById(R.id.til_card_name);
        tv_error_cvn = viewLayout.findViewById(R.id.tv_error_cvn);
        tv_error_expDate = viewLayout.findViewById(R.id.tv_error_expDate);

        iv_logo = viewLayout.findViewById(R.id.iv_eway_logo);
        // The layout's logo view is given the Stripe logo here.
        iv_logo.setBackgroundResource(R.drawable.logo_stripe);

        cb_select_payment_method = viewLayout.findViewById(R.id.cb_select_payment_method);
        preferences = MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        apiKey = preferences.getString("publicAPIKey", "");
        String accessCode = preferences.getString("access_code", "");
        // Falls back to 0 when no gateway id is stored, which then has to match the activity's
        // payment_type_id.
        int gatewayPaymentId = preferences.getInt("gateway_payment_id", 0);

        paymentMethodsMessage = preferences.getString("new_payment_methods_page_message", "");
        try {
            // A failure to build the Stripe client is only printed, and setup goes on without it.
            stripe = new Stripe(getActivity(), apiKey);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        //disable update button when the edited method is not of the company's gateway
        if (((PaymentDetailsActivity) getActivity()) != null) {
            // Save is enabled only when the card's payment type matches the company's gateway id;
            // for example, 3 against 5 disables it.
            if (((PaymentDetailsActivity) getActivity()).payment_type_id != gatewayPaymentId) {
                tvSave.setEnabled(false);
            } else {
                tvSave.setEnabled(true);
            }
        }

        //show the default method selection only when opened from make booking
        if (((PaymentDetailsActivity) getActivity()) != null && ((PaymentDetailsActivity) getActivity()).from_make_booking) {
            // The default-method checkbox is shown only when the activity was opened from the
            // booking flow.
            cb_select_payment_method.setVisibility(View.VISIBLE);
            cb_select_payment_method.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Checking writes this card's methodId into the shared new booking and
                        // tells the activity to refresh its selection.
                        CustomerUtils.newBooking.setSelected_payment_method_id(((PaymentDetailsActivity) getActivity()).methodId);
                        if (getActivity() instanceof PaymentDetailsActivity) {
                            ((PaymentDetailsActivity) getActivity()).updateSelectedPaymentMethod();
                        }
                    } else {
                        // Unchecking sets the selection back to 0.
                        CustomerUtils.newBooking.setSelected_payment_method_id(0);
                    }
                }
            });
        } else {
            cb_select_payment_method.setVisibility(View.GONE);
        }

        // Runs on the first call only, so values typed before a pause are not overwritten on
        // resume.
        if (!fromResume) {
            // masked card check
            String cardNumber = "";
            try {
                if (((PaymentDetailsActivity) getActivity()).maskedCard != null && !((PaymentDetailsActivity) getActivity()).maskedCard.isEmpty()) {
                    // Keeps the last four characters, so "424242******4242" becomes "4242". A
                    // masked value shorter than four characters throws, is caught, and leaves the
                    // line as "*** *** *** ".
                    cardNumber = ((PaymentDetailsActivity) getActivity()).maskedCard.substring(((PaymentDetailsActivity) getActivity()).maskedCard.length() - 4);

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            tvCardNum.setText(String.format("*** *** *** %s", cardNumber));
            etNameOnCard.setText(((PaymentDetailsActivity) getActivity()).cardHolder);
            if (expiryCal == null) {
                expiryCal = Calendar.getInstance();
            }
            String mMonth = ((PaymentDetailsActivity) getActivity()).expiryMonth;

            // Pads a one-character month to two digits, so "7" becomes "07"; an empty month
            // becomes "0".
            if (mMonth.length() > 1) {
                edExpiryMonth.setText(mMonth);
            } else {
                mMonth = "0" + mMonth;
                edExpiryMonth.setText(mMonth);
            }

            String mYear = ((PaymentDetailsActivity) getActivity()).expiryYear;
            // A year longer than two characters keeps everything after its first two, so a
            // four-digit year shows as its last two digits; shorter values are shown as they are.
            if (mYear.length() > 2) {
                edExpiryYear.setText(mYear.substring(2));
            } else {
                edExpiryYear.setText(mYear);
            }
        }

        // Delete is shown only when an access code is stored.
        if (accessCode != null && !accessCode.equalsIgnoreCase("")) {
            tvDelete.setVisibility(View.VISIBLE);
        } else {
            tvDelete.setVisibility(View.GONE);
        }

        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Save is disabled at once so repeated taps cannot start a second request; every
                // branch below that does not send turns it back on.
                tvSave.setEnabled(false);
                CustomerUtils.hideMyKeyboard(view);
                if (MainApplication.isConnected) {
                    if (apiKey != null && !apiKey.equalsIgnoreCase("")) {
                        if (checkData()) {
                            // Delete stays disabled during the save until okLister or an error
                            // branch enables it again.
                            tvDelete.setEnabled(false);
                            MsgWrapper.showRingProgress(pb_save_delete, tvSave);
                            sendStripePaymentData();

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
        // Both buttons are disabled while the confirm dialog is open. Cancel, dismissal and the
        // offline case turn them back on, and a confirmed delete leaves them to deleteCard.
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                tvDelete.setEnabled(false);
                tvSave.setEnabled(false);
                if (MainApplication.isConnected) {
                    try {
                        // The dialog is built on MainApplication.sLastActivity, not on this
                        // fragment's own activity.
                        final AlertDialog alertDialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                                .setTitle(getResources().getString(R.string.Confirm))
                                .setMessage(MainApplication.sLastActivity.getString(R.string.delete_card))
                                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int i) {
                                        CustomerUtils.hideMyKeyboard(v);
                                        // Connectivity is checked again on confirmation because it
                                        // can change while the dialog is open.
                                        if (MainApplication.isConnected) {
                                            deleteCard();
                                        } else {
                                            MsgWrapper.MsgNoInternetConnection();
                                            tvDelete.setEnabled(true);
                                            tvSave.setEnabled(true);
                                        }
                                        di.dismiss();
                                    }
                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int i) {
                                        di.dismiss();
                                        tvDelete.setEnabled(true);
                                        tvSave.setEnabled(true);
                                    }
                                }).create();
                        // Covers back press and outside taps, which close the dialog without
                        // hitting either button.
                        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                tvDelete.setEnabled(true);
                                tvSave.setEnabled(true);
                            }
                        });
                        // Button colours are set in onShow because AlertDialog buttons can only be
                        // fetched once the dialog is showing.
                        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface arg0) {
                                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                        .setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
                                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                                        .setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
                            }
                        });
                        alertDialog.show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                } else {
                    tvDelete.setEnabled(true);
                    tvSave.setEnabled(true);
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });

        // The notice is refreshed on every run, but the business setting is read only on the first
        // one.
        showPaymentMessage();
        if (!fromResume) {
            setBusinessSetting();
        }

        try {
            // Maps the activity's card type, ignoring case, to a brand icon. An empty, null or
            // unknown type, a missing host, or any exception hides the icon.
            if(getActivity()!=null&& getActivity() instanceof PaymentDetailsActivity) {
                if (((PaymentDetailsActivity) getActivity()).cardType != null) {
                    if (((PaymentDetailsActivity) getActivity()).cardType.equalsIgnoreCase("")) {
                        tv_card_img.setVisibility(View.GONE);
                    } else {
                        if (((PaymentDetailsActivity) getActivity()).cardType.equalsIgnoreCase("visa")) {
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
                        }else{
                            tv_card_img.setVisibility(View.GONE);
                        }
                    }
                } else {
                    tv_card_img.setVisibility(View.GONE);
                }
            }else {
                tv_card_img.setVisibility(View.GONE);
            }
        }catch (Exception e){
            tv_card_img.setVisibility(View.GONE);
            e.printStackTrace();
        }

        // Each watcher reacts to its own field through the id switch in GenericTextWatcher.
        etNameOnCard.addTextChangedListener(new GenericTextWatcher(etNameOnCard));
        edExpiryMonth.addTextChangedListener(new GenericTextWatcher(edExpiryMonth));
        edExpiryYear.addTextChangedListener(new GenericTextWatcher(edExpiryYear));
        etCVV.addTextChangedListener(new GenericTextWatcher(etCVV));


    }

    /**
     * Validates the form and shows only the errors found on this pass, returning true when
     * everything passes. The holder name must be non-empty, the CVV at least three characters, the
     * month two digits from 01 to 12, and the year exactly two characters. For example, month "7"
     * fails on length, "13" fails on range, and year "2" fails.
     */
    private boolean checkData() {
        boolean isValid = true;
        // Both error labels are cleared first so stale messages from an earlier pass do not stay.
        tv_error_expDate.setText("");
        tv_error_cvn.setText("");

        // Name errors use the TextInputLayout's own error display instead of a separate label.
        if (etNameOnCard.getText().toString().length() <= 0) {
            til_card_name.setError(getString(R.string.please_enter_the_cardholder_name));
            isValid = false;
        } else {
            til_card_name.setErrorEnabled(false);
        }

        if (etCVV.getText().toString().length() < 3) {
            tv_error_cvn.setText(getString(R.string.the_security_code_entered_is_invalid));
            isValid = false;
        }
        String month = edExpiryMonth.getText().toString();
        // The length test runs first, so parseInt only sees two-character input. A month of "00"
        // fails this check.
        if (month.length() != 2 || Integer.parseInt(month) < 1 || Integer.parseInt(month) > 12 || edExpiryYear.getText().toString().length() != 2) {
            tv_error_expDate.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
            isValid = false;
        }

        // On failure only labels that got text are shown; on success both are hidden.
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
     * Posts to the UI thread so worker threads can call it; it does nothing when the fragment is
     * detached.
     */
    public void changeSubmitButtonState(final boolean isEnable) {
        if (getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvSave.setEnabled(isEnable);
            }
        });
    }

    /**
     * Sends the delete on a worker thread and shows a progress ring on the Delete button. The form
     * carries the stored access code, fixed os and s3 values, the card's methodId when the host is
     * a PaymentDetailsActivity, and the stored customer id, which is 0 when missing. The result is
     * handled on the UI thread of MainApplication.sLastActivity.
     */
    private void deleteCard() {
        isEditDelete = true;
        MsgWrapper.showRingProgress(pb_save_delete, tvDelete);
        new Thread(new Runnable() {
            @Override
            public void run() {
                FormBody.Builder builder = new FormBody.Builder();
                SharedPreferences pref = MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
                int customerId = pref.getInt("customer_id", 0);
                builder.add("access_token", pref.getString("access_code", ""));
                builder.add("os", "android").add("s3", "1");
                if (getActivity() != null && getActivity() instanceof PaymentDetailsActivity) {
                    builder.add("id", "" + ((PaymentDetailsActivity) getActivity()).methodId);
                }
                builder.add("customer_id", "" + customerId);
                // The request runs on this worker thread, and its response is captured as final
                // for the UI runnable.
                final CustomerDeleteCardResponse deleteCardResponse = RequestWrapper.deleteCustomerCard(builder);
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A null or unauthorised response turns both buttons back on and
                            // dismisses the progress ring.
                            if (deleteCardResponse != null && deleteCardResponse.getAutherzed()) {
                                // On success the activity is told which card went and Save is
                                // re-enabled, while Delete is re-enabled in deleteCardListener. On
                                // an error both buttons come back and the server message is shown
                                // in a snackbar.
                                switch (deleteCardResponse.getType()) {
                                    case success:
                                        deleteCardListener(((PaymentDetailsActivity) getActivity()).methodId, deleteCardResponse.getMsg());
                                        if (MainApplication.sLastActivity != null) {
                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    tvSave.setEnabled(true);
                                                }
                                            });
                                        }

                                        break;
                                    case error:
                                        if (MainApplication.sLastActivity != null) {
                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    tvDelete.setEnabled(true);
                                                    tvSave.setEnabled(true);
                                                }
                                            });
                                        }
                                        MsgWrapper.showSnackBar(llEditPaymentMethod, deleteCardResponse.getMsg());
                                        break;
                                }
                            } else {
                                tvDelete.setEnabled(true);
                                tvSave.setEnabled(true);
                            }
                            // The ring is dismissed after every handled response, whatever its
                            // type.
                            MsgWrapper.dismissRingProgress(pb_save_delete, tvDelete);
                        } catch (Exception ex) {
                            // Any exception while handling the response shows the generic server
                            // error and turns both buttons back on.
                            MsgWrapper.MsgServerErrors();
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        tvDelete.setEnabled(true);
                                        tvSave.setEnabled(true);
                                    }
                                });
                            }
                            ex.printStackTrace();
                        }
                    }
                });
                // This call and the flag reset run on the worker thread right after the UI work is
                // posted, not after it has run.
                MsgWrapper.dismissRingProgress(pb_save_delete, tvDelete);
                isEditDelete = false;
            }
        }).start();
    }

    /*update payment method listener*/
    public void okLister(AddCustomerBillingResponse response) {
        try {
            if (getActivity() instanceof PaymentDetailsActivity) {
                ((PaymentDetailsActivity) getActivity()).updateEditedList(response);
            }
            CustomerUtils.enableClick(tvSave);
            CustomerUtils.enableClick(tvDelete);
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /*update delete payment method listener*/
    public void deleteCardListener(int methodId, String msg) {
        try {
            if (getActivity() instanceof PaymentDetailsActivity) {
                ((PaymentDetailsActivity) getActivity()).updatedeletedList(methodId, msg);
            }
            CustomerUtils.enableClick(tvDelete);

        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Re-enables Save and clears isEditDelete on the UI thread. It shows a "something went wrong"
     * dialog only when the last activity is a MakeBookingActivity or PaymentDetailsActivity. Both
     * dialog buttons only dismiss it.
     */
    public void errorDialog() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        changeSubmitButtonState(true);
                        isEditDelete = false;
                        if (MainApplication.sLastActivity != null) {
                            if (MainApplication.sLastActivity instanceof MakeBookingActivity ||
                                    MainApplication.sLastActivity instanceof PaymentDetailsActivity) {
                                androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(MainApplication.sLastActivity)
                                        .setTitle(getResources().getString(R.string.something_went_wrong))
                                        .setMessage(getResources().getString(R.string.something_went_wrong_disc))
                                        .setPositiveButton(getResources().getString(R.string.retryc), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface di, int i) {
                                                di.dismiss();
                                            }
                                        }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface di, int i) {
                                                di.dismiss();
                                            }
                                        }).create();
                                alertDialog.show();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }
            });
        }
    }

    private void showPaymentMessage() {
        try {
            // A message that is only whitespace counts as empty and hides the label.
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
     * Decides whether the card is posted as business or personal. The activity's cardTitle, with
     * its first word capitalised, is compared without case to the localized "business" string; a
     * match sets the business title and keeps a non-empty business name, and anything else sets
     * the personal title. Exceptions are logged and leave both fields unchanged.
     */
    private void setBusinessSetting() {
        try {
            if (getActivity() != null && getActivity() instanceof PaymentDetailsActivity) {
                if (CustomerUtils.capitalizeFirstWord(((PaymentDetailsActivity) getActivity()).cardTitle).equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.business))) {
                    contact_type = getString(R.string.business_);
                    String business_name_ = ((PaymentDetailsActivity) getActivity()).business_name;
                    if (business_name_ != null && business_name_.length() > 0) {
                        business_name = business_name_;
                    }
                } else {
                    contact_type = getString(R.string.personal_);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * One watcher class serves all four inputs, picking its checks by the id of the view it was
     * built with. It clears errors as the user types but only applies the looser rules; the full
     * checks stay in checkData.
     */
    private class GenericTextWatcher implements TextWatcher {
        private View view;

        private GenericTextWatcher(View v) {
            view = v;
        }

        public void beforeTextChanged(CharSequence s, int a, int b, int c) {
        }

        public void onTextChanged(CharSequence s, int a, int b, int c) {
        }

        public void afterTextChanged(Editable editable) {
            try {
                switch (view.getId()) {

                    case R.id.ed_expiry_month:
                        // Clears the expiry error as soon as both fields hold any text; strict
                        // month and year rules wait for checkData.
                        if (edExpiryMonth.getText().toString().length() > 0 && edExpiryYear.getText().toString().length() > 0) {
                            tv_error_expDate.setText("");
                            tv_error_expDate.setVisibility(View.GONE);
                        } else {
                            // Sets the text only and leaves visibility alone, so a hidden label
                            // stays hidden until checkData shows it.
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
                        // Any non-empty CVV clears its error here, even though checkData later
                        // requires at least three characters.
                        if (etCVV.getText().toString().length() > 0) {
                            tv_error_cvn.setText("");
                            tv_error_cvn.setVisibility(View.GONE);
                        } else {
                            tv_error_cvn.setText(getString(R.string.the_security_code_entered_is_invalid));
                        }
                        break;
                    case R.id.et_name_on_card:
                        if (etNameOnCard.getText().toString().length() <= 0) {
                            til_card_name.setError(getString(R.string.please_enter_the_cardholder_name));
                        } else {
                            til_card_name.setErrorEnabled(false);
                        }
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    /**
     * Posts the card update on a worker thread, sending the holder name, the typed expiry month
     * and the year expanded by CustomerUtils.getFullYear, with the card type, title, business
     * name, company identifiers and methodId. Card number and CVV are not part of this form.
     * Success goes to okLister; an error response or failure re-enables both buttons.
     */
    public void sendStripePaymentData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Marks a request in progress until the end of run resets it.
                    isEditDelete = true;
                    String cardType = "";
                    if (getActivity() != null && getActivity() instanceof PaymentDetailsActivity) {
                        cardType = ((PaymentDetailsActivity) getActivity()).cardType;
                    }
                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("company_name", Constants.COMPANY_NAME);
                    builder.add("company_id", Constants.COMPANY_ID);
                    builder.add("user_role", "customer");
                    builder.add("card_type", cardType);
                    builder.add("expiry_month", edExpiryMonth.getText().toString());
                    // The two-digit field is expanded by CustomerUtils.getFullYear before sending.
                    builder.add("expiry_year", CustomerUtils.getFullYear(edExpiryYear.getText().toString()));
                    builder.add("card_holder", etNameOnCard.getText().toString());
                    builder.add("card_title", contact_type);
                    builder.add("business_name", business_name);
                    // Assumes the host is a PaymentDetailsActivity; if not, the cast throws, and
                    // the catch below shows the server error and restores the buttons.
                    builder.add("id", "" + ((PaymentDetailsActivity) getActivity()).methodId);

                    boolean isCustomerLoginAsAccount = CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(MainApplication.sLastActivity);

                    String loginStatus = "0";
                    String accessToken = "";
                    String customerId;

                    // An account login sends the stored customer id and access code with
                    // is_logged_in "1".
                    if (isCustomerLoginAsAccount) {
                        customerId = "" + preferences.getInt("customer_id", 0);
                        accessToken = preferences.getString("access_code", "");
                        loginStatus = "1";
                    } else if (CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(MainApplication.sLastActivity)) {
                        accessToken = preferences.getString("access_code", "");
                        loginStatus = "1";
                        customerId = "" + CustomerUtils.response.getCustomerId();
                    } else {
                        // Otherwise the customer id comes from CustomerUtils.response, with
                        // is_logged_in "0" and an empty access token.
                        customerId = "" + CustomerUtils.response.getCustomerId();
                    }
                    builder.add("is_logged_in", loginStatus);
                    builder.add("access_token", accessToken);
                    builder.add("customer_id", customerId);
                    // Runs synchronously on this worker thread.
                    final AddCustomerBillingResponse productResponse = RequestWrapper.postCustomerGateWayAddPayment(builder);
                    // A null or unauthorised response shows no message and just re-enables both
                    // buttons.
                    if (productResponse != null && productResponse.isAuthrezed()) {
                        switch (productResponse.getType()) {
                            case success:
                                okLister(productResponse);
                                break;
                            case error:
                                // The server's error text is shown in a snackbar, and the buttons
                                // are re-enabled on the UI thread.
                                MsgWrapper.showSnackBar(llEditPaymentMethod, productResponse.getMsg());
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                tvSave.setEnabled(true);
                                                tvDelete.setEnabled(true);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(ex);
                                            }
                                        }
                                    });
                                }
                                break;
                        }
                    } else {
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        tvSave.setEnabled(true);
                                        tvDelete.setEnabled(true);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(ex);
                                    }
                                }
                            });
                        }
                    }
                    // The ring is dismissed here after any handled response, and again below once
                    // the try block ends.
                    MsgWrapper.dismissRingProgress(pb_save_delete, tvSave);
                } catch (Exception ex) {
                    // Any exception while building or sending the form shows the generic server
                    // error and re-enables both buttons.
                    ex.printStackTrace();
                    MsgWrapper.MsgServerErrors();
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    tvSave.setEnabled(true);
                                    tvDelete.setEnabled(true);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(ex);
                                }
                            }
                        });
                    }
                }
                // Runs whether or not the request failed, so the ring is always cleared and the
                // in-progress flag reset before the thread ends.
                MsgWrapper.dismissRingProgress(pb_save_delete, tvSave);
                isEditDelete = false;
            }
        }).start();
    }

}
