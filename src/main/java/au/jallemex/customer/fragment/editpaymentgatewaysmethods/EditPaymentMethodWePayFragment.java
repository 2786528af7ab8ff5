/*
 * Shows a stored card from the host PaymentDetailsActivity and the "CUSTOMER_SETTING" preferences,
 * and lets the user change the holder name and expiry or delete the card. The shown data includes
 * the masked number, expiry, holder name, brand icon and an optional page message. setViewWithData
 * binds everything: it runs in full from onViewCreated, then again from onResume, where it skips
 * refilling fields and adding text watchers. Save runs checkData and then sendWePayPaymentData,
 * and delete asks for confirmation before deleteCard. Each sends a form through RequestWrapper on
 * a worker thread and hands results back to the host through okLister or deleteCardListener.
 * isEditDelete is true while either request runs. A separate path (performPayment, tokenizeInfo,
 * then onSuccess or onError) builds a PaymentInfo for the tokenization library and calls
 * sendWePayPaymentData once a token arrives.
 */
package au.jallemex.customer.fragment.editpaymentgatewaysmethods;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Address;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.customer.AddCustomerBillingResponse;
import au.jallemex.app.api.respone.customer.CustomerDetailsResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Customer;
import au.jallemex.customer.activity.MakeBookingActivity;
import au.jallemex.customer.activity.PaymentDetailsActivity;
import au.jallemex.customer.customerpaymentmethodAPI.customerwePayAPI.CustomerWePay;
import au.jallemex.customer.response.CustomerDeleteCardResponse;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.customer.utils.CustomerUtils;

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
 * Implements TokenizationHandler so the fragment itself can be passed as the listener in
 * tokenizeInfo and receive onSuccess or onError.
 */
public class EditPaymentMethodWePayFragment extends Fragment implements TokenizationHandler {
    /**
     * Root view inflated in onCreateView; setViewWithData finds every child view through it, so it
     * must be set before onViewCreated runs.
     */
    View viewLayout;
    /**
     * Filled by getCustomerObject's worker thread from the customer details API; performPayment
     * builds the address only when this is non-null.
     */
    public Customer customer;
    ProgressBar pb_save_delete;
    public TextView tvSave;
    TextView tvDelete, tvCard, tvCardNum;
    EditText edExpiryMonth, edExpiryYear, etCVV;
    ImageView tv_card_img;
    SharedPreferences preferences;
    String paymentMethodsMessage = "";
    TextView tv_payment_message;
    /**
     * Replaced with a new instance by initializeMembersFromContext on every tokenizeInfo call.
     */
    private CustomerWePay wepay = null;
    /**
     * Read from the "publicAPIKey" preference; an empty value makes the save click show an error
     * dialog instead of sending, and it is passed to the tokenization Config.
     */
    String apiKey;
    /**
     * Set by setBusinessSetting on the first binding pass and sent as card_title and
     * business_name; both stay empty if that method never assigns them.
     */
    private String contact_type = "", business_name = "";
    /**
     * True from the start of a delete or save request until its worker thread finishes; public, so
     * code outside the fragment can observe it.
     */
    public boolean isEditDelete = false;
    private String TAG = "EditPaymentMethodWePayFragment";
    private Calendar expiryCal;
    TextInputLayout til_card_name;
    TextView tv_error_cvn, tv_error_expDate;
    EditText etNameOnCard;
    ImageView iv_logo;
    /**
     * Two-letter country codes from Locale.getISOCountries, set in setViewWithData; getCountryCode
     * needs this filled before it is called.
     */
    String[] isoCountryCodes;
    CheckBox cb_select_payment_method;
    LinearLayout llEditPaymentMethod;

    /**
     * Android recreates fragments through this no-argument constructor, so it must stay public and
     * take no arguments.
     */
    public EditPaymentMethodWePayFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        viewLayout = inflater.inflate(R.layout.customer_fragment_edit_card, container, false);

        return viewLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first pass, with false, also fills the fields from the activity, reads the business
        // setting and attaches the text watchers.
        setViewWithData(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first display onViewCreated and onResume both run, so binding happens twice. Passing
        // true keeps user edits in the fields and stops a second set of text watchers from being
        // added, while listeners, button states and the message are refreshed.
        setViewWithData(true);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * setViewWithData use for initialisation XML backed objects of the view.
     * It also get the data for the fragment from the previous activity and set the values to UI elements.
     * Also set the event for the button, click listener and text watcher.
     */
    private void setViewWithData(boolean from_on_resume) {
        // Mode 0 is Context.MODE_PRIVATE; the same preference file is read again by deleteCard's
        // worker thread.
        preferences = MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", 0);
        apiKey = preferences.getString("publicAPIKey", "");
        String access_code = preferences.getString("access_code", "");
        // Defaults to 0 when no gateway id is stored, and is compared with the activity's
        // payment_type_id below.
        int preference_gateway_payment_id = preferences.getInt("gateway_payment_id", 0);
        paymentMethodsMessage = preferences.getString("new_payment_methods_page_message", "");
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

        // This is a process-wide AppCompat switch, not a per-view setting.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        if (getActivity() != null) {
            CustomerUtils.setHardwareAcceleratedON(getActivity().getWindow());
        }
        llEditPaymentMethod = viewLayout.findViewById(R.id.ll_payment_receipt);
        til_card_name = viewLayout.findViewById(R.id.til_card_name);
        tv_error_cvn = viewLayout.findViewById(R.id.tv_error_cvn);
        tv_error_expDate = viewLayout.findViewById(R.id.tv_error_expDate);
        iv_logo = viewLayout.findViewById(R.id.iv_eway_logo);
        // The logo view keeps the id iv_eway_logo; only its background is swapped here.
        iv_logo.setBackgroundResource(R.drawable.logo_wepay);

        isoCountryCodes = Locale.getISOCountries();

        // The cast assumes the host is PaymentDetailsActivity. Save is enabled only when the
        // activity's payment type matches the stored gateway; for example, 3 and 3 enable it,
        // while 3 with a missing preference (0) disables it.
        if (((PaymentDetailsActivity) getActivity()).payment_type_id != preference_gateway_payment_id) {
            tvSave.setEnabled(false);
        } else {
            tvSave.setEnabled(true);
        }

        cb_select_payment_method = viewLayout.findViewById(R.id.cb_select_payment_method);
        // The select checkbox appears only when the activity was opened from the booking flow.
        if ((PaymentDetailsActivity) getActivity() != null && ((PaymentDetailsActivity) getActivity()).from_make_booking) {
            cb_select_payment_method.setVisibility(View.VISIBLE);
            cb_select_payment_method.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Checking it writes the activity's methodId into the shared
                    // CustomerUtils.newBooking and asks the activity to refresh its selection;
                    // unchecking resets the id to 0.
                    if (isChecked) {
                        CustomerUtils.newBooking.setSelected_payment_method_id(((PaymentDetailsActivity) getActivity()).methodId);
                        if (getActivity() instanceof PaymentDetailsActivity) {
                            ((PaymentDetailsActivity) getActivity()).updateSelectedPaymentMethod();
                        }
                    } else {
                        CustomerUtils.newBooking.setSelected_payment_method_id(0);
                    }
                }
            });
        } else {
            cb_select_payment_method.setVisibility(View.GONE);
        }

//        set card number and expire date
        if (!from_on_resume) {
            // Runs only on the first pass, so text typed before a pause is not overwritten on
            // resume.
            etNameOnCard.setText(((PaymentDetailsActivity) getActivity()).cardHolder);
            String cardNum = "";
            try {
                // Keeps the last four characters, so "411111******1234" shows as "*** *** ***
                // 1234". A value shorter than four characters makes substring throw; the catch
                // leaves cardNum empty and the label ends in a blank.
                if (((PaymentDetailsActivity) getActivity()).maskedCard != null && !((PaymentDetailsActivity) getActivity()).maskedCard.isEmpty()) {
                    cardNum = ((PaymentDetailsActivity) getActivity()).maskedCard.substring(((PaymentDetailsActivity) getActivity()).maskedCard.length() - 4);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            tvCardNum.setText(String.format("*** *** *** %s", cardNum));

            if (expiryCal == null) {
                expiryCal = Calendar.getInstance();
            }
            String cardMonth = ((PaymentDetailsActivity) getActivity()).expiryMonth;
            // Pads a one-digit month so checkData's two-character rule can pass: "7" becomes "07",
            // and "12" is kept. An empty month becomes "0".
            if (cardMonth.length() > 1) {
                edExpiryMonth.setText(cardMonth);
            } else {
                cardMonth = "0" + cardMonth;
                edExpiryMonth.setText(cardMonth);
            }

            String expiryYear = ((PaymentDetailsActivity) getActivity()).expiryYear;
            // Cuts a four-digit year to its last two digits to match the field, so "2027" becomes
            // "27"; values of two characters or fewer are shown as they are.
            if (expiryYear.length() > 2) {
                expiryYear = expiryYear.substring(2);
                edExpiryYear.setText(expiryYear);
            } else {
                edExpiryYear.setText(expiryYear);
            }
        }

        // Delete is offered only when a non-blank access code is stored, because deleteCard sends
        // it as the access token.
        if (!access_code.trim().equalsIgnoreCase("")) {
            tvDelete.setVisibility(View.VISIBLE);
        } else {
            tvDelete.setVisibility(View.GONE);
        }

        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Save is disabled at once to block repeated taps; every branch that does not
                // start a request enables it again.
                tvSave.setEnabled(false);
                CustomerUtils.hideMyKeyboard(view);
                if (MainApplication.isConnected) {
                    if (apiKey != null && !apiKey.equalsIgnoreCase("")) {

                        boolean valid = checkData();
                        if (valid) {
                            tvDelete.setEnabled(false);
                            MsgWrapper.showRingProgress(pb_save_delete, tvSave);
                            // The request thread re-enables the buttons through its error and
                            // exception paths, and okLister does so on success.
                            sendWePayPaymentData();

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
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Both buttons stay disabled while the dialog is open. They are enabled again by
                // the cancel button, by a back press or outside tap, by going offline, or by
                // deleteCard's result handling.
                tvDelete.setEnabled(false);
                tvSave.setEnabled(false);
                if (MainApplication.isConnected) {

                    try {
                        AlertDialog.Builder builder = null;
                        // The dialog is built on MainApplication.sLastActivity rather than on this
                        // fragment's context.
                        builder = new AlertDialog.Builder(MainApplication.sLastActivity).setTitle(getResources().getString(R.string.Confirm))
                                .setMessage(MainApplication.sLastActivity.getString(R.string.delete_card))
                                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        CustomerUtils.hideMyKeyboard(v);
                                        // Connectivity is checked again because it can change
                                        // while the dialog is open.
                                        if (MainApplication.isConnected) {
                                            deleteCard();
                                        } else {
                                            MsgWrapper.MsgNoInternetConnection();
                                            tvDelete.setEnabled(true);
                                            tvSave.setEnabled(true);
                                        }
                                        dialogInterface.dismiss();
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                                tvDelete.setEnabled(true);
                                                tvSave.setEnabled(true);
                                            }
                                        }
                                );

                        AlertDialog alertDialog = builder.create();
                        // A back press or outside tap cancels the dialog without calling the
                        // negative button's listener, so the buttons are re-enabled here as well.
                        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                tvDelete.setEnabled(true);
                                tvSave.setEnabled(true);
                            }
                        });
                        // Button colours are set once the dialog is showing, because that is when
                        // getButton returns the dialog's buttons.
                        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                        .setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
                                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                        .setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
                            }
                        });
                        alertDialog.show();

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


        // Runs on both passes, so a message changed in preferences appears after resume.
        showPaymentMessage();

        if (!from_on_resume) {
            // Runs only on the first pass, so contact_type and business_name are fixed for the
            // fragment's view lifetime.
            setBusinessSetting();
        }


        // Chooses a brand icon by a case-insensitive match on the activity's card type, so "VISA"
        // shows the visa icon. An empty, unknown or non-PaymentDetailsActivity host hides the
        // icon.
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

        // Added only on the first pass, since each resume would otherwise stack another watcher on
        // every field.
        if (!from_on_resume) {
            etNameOnCard.addTextChangedListener(new GenericTextWatcher(etNameOnCard));
            edExpiryMonth.addTextChangedListener(new GenericTextWatcher(edExpiryMonth));
            edExpiryYear.addTextChangedListener(new GenericTextWatcher(edExpiryYear));
            etCVV.addTextChangedListener(new GenericTextWatcher(etCVV));
        }
    }

    /**
     * This method validates the fields and shows all warning messages in them.
     *
     * @return true when all fields are valid
     */
    private boolean checkData() {
        // Every check runs even after one fails, so all messages are shown together; the two error
        // texts are cleared first so old messages don't linger.
        boolean valid = true;
        tv_error_expDate.setText("");
        tv_error_cvn.setText("");

        // The name error is shown through the TextInputLayout rather than a separate TextView, so
        // the visibility handling below does not cover it.
        if (etNameOnCard.getText().toString().length() <= 0) {
            valid = false;

            til_card_name.setError(getString(R.string.please_enter_the_cardholder_name));
        } else {
            til_card_name.setErrorEnabled(false);
        }
        // Only the length is checked, with a minimum of three characters; "12" fails while "123"
        // and "1234" pass.
        if (etCVV.getText().toString().length() < 3) {
            valid = false;
            tv_error_cvn.setText(getString(R.string.the_security_code_entered_is_invalid));
        }

        String expiryMonth = edExpiryMonth.getText().toString();
        String expiryYear = edExpiryYear.getText().toString();

        // Month and year must each be exactly two characters, and the month must be from 1 to 12.
        // For example, "07"/"27" passes, while "7"/"27" and "13"/"27" fail. The length test runs
        // first, so parseInt only sees two-character months.
        if ((expiryMonth.length()) != 2 || Integer.parseInt(expiryMonth) < 1 || Integer.parseInt(expiryMonth) > 12 || (expiryYear.length()) != 2) {
            valid = false;
            tv_error_expDate.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
        }
        // On failure each error view is shown only if a message was set for it; on success both
        // are hidden.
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
     * This method enables or disables the save button on the UI thread.
     */
    public void changeSubmitButtonState(final boolean isEnable) {

        // Posts to the UI thread so background callbacks can call this. It does nothing when the
        // fragment has no activity.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvSave.setEnabled(isEnable);
                }
            });
        }
    }


    /**
     * This method calls the delete card API and, according to the API status,
     * updates the view or shows an appropriate message.
     */
    private void deleteCard() {
        // The progress ring is shown on the delete button while the worker thread makes the
        // request.
        isEditDelete = true;
        MsgWrapper.showRingProgress(pb_save_delete, tvDelete);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final CustomerDeleteCardResponse deleteCardResponse;
                FormBody.Builder formBody = new FormBody.Builder();
                // Preferences are read again on the worker thread, so the token and customer id
                // are the current stored values.
                SharedPreferences preferences = MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", 0);
                // A missing customer id is sent as 0.
                int customer_id = preferences.getInt("customer_id", 0);
                formBody.add("access_token", preferences.getString("access_code", ""));
                formBody.add("os", "android").add("s3", "1");
                // The id is added only when the host is PaymentDetailsActivity; otherwise the form
                // goes without it.
                if (getActivity() != null && getActivity() instanceof PaymentDetailsActivity) {
                    formBody.add("id", "" + ((PaymentDetailsActivity) getActivity()).methodId);
                }
                formBody.add("customer_id", "" + customer_id);

                // Blocking network call, which is why it runs on this worker thread.
                deleteCardResponse = RequestWrapper.deleteCustomerCard(formBody);

                // The result is handled on the UI thread of MainApplication.sLastActivity.
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A null response or an unauthorised one enables both buttons again
                            // and stops the progress.
                            if (deleteCardResponse != null && deleteCardResponse.getAutherzed()) {
                                // On success the host's list is updated and delete is re-enabled
                                // through deleteCardListener, with save re-enabled here. On error
                                // both buttons come back and the server message is shown; other
                                // types change nothing.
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
                                    default:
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
                                    @Override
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
                // This runs on the worker thread as soon as the UI runnable is posted, not after
                // it completes, so isEditDelete is cleared once the request itself has returned.
                MsgWrapper.dismissRingProgress(pb_save_delete, tvDelete);
                isEditDelete = false;
            }
        }).start();
    }

    /**
     * This method updates the list in the activity after the Add Payment Gateway Method API succeeds.
     *
     * @param addCustomerBillingResponse the API response
     */
    public void okLister(AddCustomerBillingResponse addCustomerBillingResponse) {
        // Called on sendWePayPaymentData's worker thread after a successful save. It passes the
        // response to the host's updateEditedList and re-enables both buttons, and exceptions are
        // logged to Crashlytics.
        try {
            if (getActivity() instanceof PaymentDetailsActivity) {
                ((PaymentDetailsActivity) getActivity()).updateEditedList(addCustomerBillingResponse);
            }
            CustomerUtils.enableClick(tvSave);
            CustomerUtils.enableClick(tvDelete);

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * This method updates the list in the activity after the Delete Payment Gateway Method API succeeds.
     *
     * @param id  id of the deleted payment method
     * @param msg message returned by the API
     */
    public void deleteCardListener(int id, String msg) {
        // Called from deleteCard's UI-thread handler; the host's updatedeletedList gets the
        // deleted id and the server message.
        try {
            if (getActivity() instanceof PaymentDetailsActivity) {
                ((PaymentDetailsActivity) getActivity()).updatedeletedList(id, msg);
            }
            CustomerUtils.enableClick(tvDelete);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * This method use for show payment message in textView.
     */
    private void showPaymentMessage() {
        // A message that is blank after trimming hides the view.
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
     * This method use for set business name for business card.
     */
    private void setBusinessSetting() {
        try {
            if (getActivity() != null && getActivity() instanceof PaymentDetailsActivity) {
                // The card title is normalised by capitalizeFirstWord and compared
                // case-insensitively with the "business" string. A match sets the business label
                // and copies a non-empty business name; anything else sets the personal label. A
                // host that is not PaymentDetailsActivity leaves both values unchanged.
                if (CustomerUtils.capitalizeFirstWord(((PaymentDetailsActivity) getActivity()).cardTitle).equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.business))) {
                    contact_type = getString(R.string.business_);
                    String businessName = ((PaymentDetailsActivity) getActivity()).business_name;
                    if (businessName != null && businessName.length() > 0) {
                        business_name = businessName;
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
     * This method use for calling the Add Payment Gateway Method API for calling API sending
     * required data in API.
     */
    public void sendWePayPaymentData() {
        isEditDelete = true;
        // The card type is read on the calling thread and copied into the effectively final
        // finalCardType, so the anonymous Runnable can use it.
        String cardType = "";
        if (getActivity() != null && getActivity() instanceof PaymentDetailsActivity) {
            cardType = ((PaymentDetailsActivity) getActivity()).cardType;
        }
        String finalCardType = cardType;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("company_name", Constants.COMPANY_NAME);
                    builder.add("company_id", Constants.COMPANY_ID);
                    builder.add("user_role", "customer");

                    builder.add("card_type", finalCardType);
                    builder.add("card_title", contact_type);
                    builder.add("business_name", business_name);

                    // The month is sent as typed, while the two-digit year field is passed through
                    // CustomerUtils.getFullYear first.
                    builder.add("expiry_month", edExpiryMonth.getText().toString());
                    builder.add("expiry_year", CustomerUtils.getFullYear(edExpiryYear.getText().toString()));
                    builder.add("card_holder", etNameOnCard.getText().toString());
                    // The method id comes from the host, cast as PaymentDetailsActivity; any other
                    // host makes the cast throw, which lands in the catch below.
                    builder.add("id", "" + ((PaymentDetailsActivity) getActivity()).methodId);

                    // When logged in as an account, the stored token and customer id are sent with
                    // is_logged_in "1".
                    boolean isCustomerLoginAsAccount = CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(MainApplication.sLastActivity);
                    if (isCustomerLoginAsAccount) {
                        int customer_id = preferences.getInt("customer_id", 0);
                        String access_token = preferences.getString("access_code", "");
                        builder.add("is_logged_in", "1");
                        builder.add("access_token", access_token);
                        builder.add("customer_id", "" + customer_id);
                    } else {
                        String access_token = "";
                        if (CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(MainApplication.sLastActivity)) {
                            access_token = preferences.getString("access_code", "");
                            isCustomerLoginAsAccount = true;
                        }
                        String isLoggedIn = isCustomerLoginAsAccount == true ? "1" : "0";

                        builder.add("is_logged_in", isLoggedIn);
                        builder.add("access_token", access_token);
                        int customerId = CustomerUtils.response.getCustomerId();
                        builder.add("customer_id", "" + customerId);
                    }

                    final AddCustomerBillingResponse response;
                    response = RequestWrapper.postCustomerGateWayAddPayment(builder);


                    // Success hands the response to okLister; error shows the message and
                    // re-enables both buttons. The switch has no default, so other types leave the
                    // buttons as they are.
                    if (response != null && response.isAuthrezed()) {
                        switch (response.getType()) {
                            case success:
                                okLister(response);
                                break;
                            case error:
                                MsgWrapper.showSnackBar(llEditPaymentMethod, response.getMsg());
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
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
                                @Override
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
                    e.printStackTrace();
                    MsgWrapper.MsgServerErrors();
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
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
                // Called again after the try, so the progress ring is removed on the success,
                // error and exception paths alike.
                MsgWrapper.dismissRingProgress(pb_save_delete, tvSave);
                isEditDelete = false;
            }
        }).start();

    }

    private void performPayment() {
        // With no customer loaded, the else branch only starts a background fetch, so a later call
        // is needed once customer is filled.
        if (customer != null) {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, customer.getAddress());
            address.setPostalCode(customer.getPostcode());
            address.setCountryName(customer.getCountry());
            // The country code is looked up by display name through getCountryCode, giving "" when
            // nothing matches.
            address.setCountryCode(getCountryCode(customer.getCountry()));

            // The name is split at its first run of whitespace. For example, "Ann Marie Lee" gives
            // first name "Ann" and last name "Marie Lee", while "Ann" leaves the last name empty.
            final String[] names = etNameOnCard.getText().toString().split("\\s+", 2);
            String firstName = "", lastName = "";
            if (names.length > 0) {
                firstName = names[0];
            }
            if (names.length > 1) {
                lastName = names[1];
            }

            // The same Address is passed in both address positions. The number comes from
            // tvCardNum, which holds the masked text "*** *** *** 1234".
            PaymentInfo paymentInfo = new PaymentInfo(
                firstName, lastName, customer.getEmail1(), "", address, address, PaymentMethod.MANUAL, CustomerUtils.noNullObjects(tvCardNum.getText().toString()), CustomerUtils.noNullObjects(etCVV.getText().toString()), edExpiryMonth.getText().toString(), edExpiryYear.getText().toString(), false);

            // The fragment is passed as the listener, so the library's result arrives in onSuccess
            // or onError.
            tokenizeInfo(getActivity(), paymentInfo, this);
        } else {
            getCustomerObjectThenSendPayment();
        }
    }

    /**
     * Does nothing when offline. Otherwise it fetches the customer on a worker thread and sets the
     * customer field only for an authorised response, so callers can't rely on it being set when
     * this returns.
     */
    private void getCustomerObject() {
        if (MainApplication.isConnected) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        CustomerDetailsResponse response = null;

                        // A missing customer id is sent as -1.
                        int customerId = preferences.getInt("customer_id", -1);

                        String accessCode = preferences.getString("access_code", "");
                        response = RequestWrapper.getCustomerDetails(accessCode, String.valueOf(customerId), "customer");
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
     * Linear scan comparing the given name, case-insensitively, with each code's display name in
     * the device's default locale; "Australia" gives "AU" on an English device. No match returns
     * "". It needs isoCountryCodes filled and a non-null country.
     */
    public String getCountryCode(String country) {
        for (String code : isoCountryCodes) {
            if (country.equalsIgnoreCase((new Locale("", code)).getDisplayCountry())) {
                return code;
            }
        }
        return "";
    }

    private void getCustomerObjectThenSendPayment() {
        getCustomerObject();
    }

    /**
     * Posts to the UI thread, re-enables save and clears isEditDelete. The dialog is shown only
     * when the last activity is a MakeBookingActivity or a PaymentDetailsActivity, and both of its
     * buttons just dismiss it.
     */
    public void errorDialog() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        changeSubmitButtonState(true);
                        isEditDelete = false;
                        if (MainApplication.sLastActivity != null && (MainApplication.sLastActivity instanceof MakeBookingActivity || MainApplication.sLastActivity instanceof PaymentDetailsActivity)) {
                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MainApplication.sLastActivity).setTitle(getResources().getString(R.string.something_went_wrong)).setMessage(getResources().getString(R.string.something_went_wrong_disc)).setPositiveButton(getResources().getString(R.string.retryc), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            androidx.appcompat.app.AlertDialog alertDialog = builder.create();
                            alertDialog.show();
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
     * The client is rebuilt on each call, so it always uses the current apiKey and context.
     */
    public void tokenizeInfo(Context context, PaymentInfo paymentInfo, TokenizationHandler listener) {
        initializeMembersFromContext(context);
        this.wepay.tokenize(paymentInfo, listener);
    }

    private void initializeMembersFromContext(Context context) {
        // The client is always configured for the "production" environment.
        Config config = new Config(context, this.apiKey, "production");
        this.wepay = new CustomerWePay(config);
    }

    @Override
    public void onSuccess(PaymentInfo paymentInfo, PaymentToken paymentToken) {
        // A received token leads to the same save request as the save button.
        sendWePayPaymentData();
        Log.i(TAG, "Token received");
    }

    @Override
    public void onError(PaymentInfo paymentInfo, com.sytemex.android.models.Error error) {
        // Shows the error dialog, removes the progress ring from save and makes sure save is
        // enabled again.
        errorDialog();
        MsgWrapper.dismissRingProgress(pb_save_delete, tvSave);
        changeSubmitButtonState(true);
    }

    /**
     * One instance per field, with view telling afterTextChanged which field changed. It clears or
     * sets that field's error while the user types.
     */
    private class GenericTextWatcher implements TextWatcher {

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
                switch (view.getId()) {

                    case R.id.ed_expiry_month:
                        // Looser than checkData: any non-empty month and year clear the message,
                        // while checkData still enforces the two-digit rule on save. An empty
                        // field sets the text but leaves visibility unchanged, so the message only
                        // appears if the view is already visible.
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
                    case R.id.et_name_on_card:
                        if (etNameOnCard.getText().toString().length() > 0) {
                            til_card_name.setErrorEnabled(false);
                        } else {
                            til_card_name.setError(getString(R.string.please_enter_the_cardholder_name));
                        }
                        break;
                    case R.id.et_cvv:
                        // Any non-empty CVV clears the message here, while the three-character
                        // minimum is applied only in checkData.
                        if (etCVV.getText().toString().length() > 0) {
                            tv_error_cvn.setText("");
                            tv_error_cvn.setVisibility(View.GONE);
                        } else {
                            tv_error_cvn.setText(getString(R.string.the_security_code_entered_is_invalid));
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }
}
