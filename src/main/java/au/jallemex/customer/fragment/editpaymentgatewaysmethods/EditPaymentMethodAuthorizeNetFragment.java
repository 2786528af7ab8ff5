/*
 * Shows a stored payment card inside PaymentDetailsActivity and lets the user save a changed
 * holder name and expiry, or delete the card. The card's holder, masked number, expiry, type and
 * id come from fields of the host activity, and settings come from the "CUSTOMER_SETTING"
 * preferences. setViewWithData runs from onViewCreated with isResume false, which fills the form
 * and business settings once, and again from each onResume with true, which only rebinds views,
 * states and listeners. Save runs checkData and then sendAuthorizedPaymentData, whose worker
 * thread posts a form and on success calls okLister. Delete asks for confirmation, then deleteCard
 * posts on a worker thread and reports through deleteCardListener. The shared isEditDelete flag is
 * true while either request thread runs.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

import dk.waxing.app.R;

import java.util.Calendar;

import okhttp3.FormBody;

public class EditPaymentMethodAuthorizeNetFragment extends Fragment {

    /**
     * Root view inflated in onCreateView; setViewWithData finds every child view through it, so it
     * must be set before onViewCreated runs.
     */
    View viewLayout;
    ProgressBar pb_save_delete;
    LinearLayout llEditPaymentMethod;
    SharedPreferences preferences;
    /**
     * Message read from the "new_payment_methods_page_message" preference on each setViewWithData
     * call; showPaymentMessage shows it only when it is not blank.
     */
    String paymentMethodsMessage = "";
    EditText etCVV, etNameOnCard, edExpiryMonth, edExpiryYear;
    TextInputLayout til_card_name;
    ImageView tv_card_img;
    public TextView tvSave;
    TextView tvCard, tvCardNum, tvDelete, tv_payment_message, tv_error_cvn, tv_error_expDate;
    private Calendar expiryCal;
    /**
     * Public API key read from the "publicAPIKey" preference, with "" as default; the Save click
     * sends nothing while it is null or empty.
     */
    String apiKey;
    CheckBox cb_select_payment_method;
    /**
     * Filled by setBusinessSetting and sent as "card_title" and "business_name" by
     * sendAuthorizedPaymentData; they stay "" if setBusinessSetting never assigns them.
     */
    private String contact_type = "", business_name = "";
    /**
     * Set to true when deleteCard or sendAuthorizedPaymentData starts its thread, and back to
     * false when that thread finishes or when errorDialog runs; public so other code can tell that
     * a request is in progress.
     */
    public boolean isEditDelete = false;
    ImageView iv_logo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        viewLayout = inflater.inflate(R.layout.customer_fragment_edit_card, container, false);

        return viewLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // First fill with isResume false, so the form fields and business settings get their
        // values from the host activity.
        setViewWithData(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume runs after onViewCreated, so on first display setViewWithData runs twice; the
        // second call passes true, so text the user has typed is not overwritten by the activity's
        // stored card values.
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
     * Looks up all views again from viewLayout, reloads the preferences, sets the enabled state of
     * Save, the visibility of the checkbox, delete button, message and card image, and sets the
     * click and text listeners. Only when isResume is false does it also copy the holder, the last
     * four digits and the expiry from the host activity into the form and run setBusinessSetting.
     * Several casts assume that the host activity is a PaymentDetailsActivity.
     */
    private void setViewWithData(boolean isResume) {
        preferences = MainApplication.getContext().getSharedPreferences(
                "CUSTOMER_SETTING", Context.MODE_PRIVATE);
        apiKey = preferences.getString("publicAPIKey", "");

        String access_code = preferences.getString("access_code", "");
        // A missing "gateway_payment_id" reads as 0, which matches no real payment type, so Save
        // starts disabled in that case.
        int selected_payment_id = preferences.getInt("gateway_payment_id", 0);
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

        // Lets vector drawables be loaded from resources on pre-Lollipop devices; it must be
        // enabled before any vector logo or card icon is set below.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Hardware acceleration
        if (getActivity() != null) {
            CustomerUtils.setHardwareAcceleratedON(getActivity().getWindow());
        }

        iv_logo = viewLayout.findViewById(R.id.iv_eway_logo);
        iv_logo.setBackgroundResource(R.drawable.logo_authorize);

        llEditPaymentMethod = viewLayout.findViewById(R.id.ll_payment_receipt);
        til_card_name = viewLayout.findViewById(R.id.til_card_name);
        tv_error_cvn = viewLayout.findViewById(R.id.tv_error_cvn);
        tv_error_expDate = viewLayout.findViewById(R.id.tv_error_expDate);

        // Save is enabled only when the host's payment_type_id equals the stored gateway id. For
        // example, activity 3 and stored 3 enables it, while activity 3 and stored 0 disables it.
        // This cast needs a PaymentDetailsActivity host, and it runs before the null check on the
        // next branch.
        if (((PaymentDetailsActivity) getActivity()).payment_type_id != selected_payment_id) {
            tvSave.setEnabled(false);
        } else {
            tvSave.setEnabled(true);
        }

        cb_select_payment_method = viewLayout.findViewById(R.id.cb_select_payment_method);

        if (((PaymentDetailsActivity) getActivity() != null)) {
            // The checkbox appears only when the payment screen was opened from the booking flow,
            // so the card can be picked for the booking in progress.
            if (((PaymentDetailsActivity) getActivity()).from_make_booking) {
                cb_select_payment_method.setVisibility(View.VISIBLE);
                cb_select_payment_method.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Checking stores the host's methodId as the selected payment method of
                        // CustomerUtils.newBooking and tells the activity to refresh its
                        // selection; unchecking resets the stored id to 0.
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

        } else {
            cb_select_payment_method.setVisibility(View.GONE);
        }

        // Check the access token is exist or not
        if (!access_code.trim().equalsIgnoreCase("")) {
            tvDelete.setVisibility(View.VISIBLE);
        } else {
            tvDelete.setVisibility(View.GONE);
        }

        // Filling only on the first pass keeps what the user typed when the fragment returns from
        // the background.
        if (!isResume) {
            etNameOnCard.setText(((PaymentDetailsActivity) getActivity()).cardHolder);

            String firstFour = "";
            try {
                // Takes the last four characters of the masked number. For example,
                // "XXXXXXXXXXXX1234" with length 16 gives substring(12), which is "1234". A value
                // shorter than four characters throws, which the catch swallows, leaving firstFour
                // as "".
                if (((PaymentDetailsActivity) getActivity()).maskedCard != null && !((PaymentDetailsActivity) getActivity()).maskedCard.isEmpty()) {
                    firstFour = ((PaymentDetailsActivity) getActivity()).maskedCard.substring(((PaymentDetailsActivity) getActivity()).maskedCard.length() - 4);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The shown number is always the fixed mask plus up to four digits; with no masked
            // card it reads "*** *** *** ".
            tvCardNum.setText(String.format("*** *** *** %s", firstFour));

            if (expiryCal == null)
                expiryCal = Calendar.getInstance();

            String expiryMonth = ((PaymentDetailsActivity) getActivity()).expiryMonth;
            // Pads a one-digit month to the two digits checkData requires, for example "7" becomes
            // "07" and "11" stays as it is. An empty value becomes "0", and the value must not be
            // null.
            if (expiryMonth.length() > 1) {
                edExpiryMonth.setText(expiryMonth);
            } else {
                expiryMonth = "0" + expiryMonth;
                edExpiryMonth.setText(expiryMonth);
            }

            String expiryYear = ((PaymentDetailsActivity) getActivity()).expiryYear;
            // Keeps a two-digit year for the field. For example, "2027" becomes "27" by dropping
            // the first two characters, and "27" is used unchanged.
            if (expiryYear.length() > 2) {
                edExpiryYear.setText(expiryYear.substring(2));
            } else {
                edExpiryYear.setText(expiryYear);
            }
        }

        // Save first disables itself so a second tap cannot start a second request. Each branch
        // that does not start a request re-enables it. Progress and the disabled delete button
        // stay until the request thread or okLister resets them.
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Disable the save button
                tvSave.setEnabled(false);
                // The keyboard is hidden before any dialog or progress appears, so the error
                // messages are not covered.
                CustomerUtils.hideMyKeyboard(view);

                if (MainApplication.isConnected) {

                    // Without a public API key the company has no usable gateway account, so an
                    // error dialog is shown instead of sending the card data.
                    if (apiKey != null && !apiKey.equalsIgnoreCase("")) {

                        if (checkData()) {
                            // Disable the delete button
                            tvDelete.setEnabled(false);
                            // The progress ring replaces the Save button while the request runs,
                            // and the request thread dismisses it again.
                            MsgWrapper.showRingProgress(pb_save_delete, tvSave);

                            // Send the authorized data to the web server
                            sendAuthorizedPaymentData();

                        } else {
                            // Enable the Save button
                            tvSave.setEnabled(true);
                        }

                    } else {
                        tvSave.setEnabled(true);
                        MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), getString(R.string.company_did_not_have_eway_account));
                    }

                } else {
                    // Enable the Save button
                    tvSave.setEnabled(true);
                    // Show no internet connection message
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });


        // Both buttons stay disabled while the confirmation dialog is open. The positive path
        // leaves them to deleteCard. The negative button and the dialog cancel listener (back
        // press or outside tap) re-enable them.
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Disable the delete button
                tvDelete.setEnabled(false);
                // Disable the save button
                tvSave.setEnabled(false);

                if (MainApplication.isConnected) {
                    try {
                        // The dialog is built on MainApplication.sLastActivity instead of this
                        // fragment's context. Any exception while building or showing it is logged
                        // and sent to Crashlytics, and in that case the buttons stay disabled.
                        AlertDialog deleteDialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                                .setTitle(getResources().getString(R.string.Confirm))
                                .setMessage(MainApplication.sLastActivity.getString(R.string.delete_card))
                                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        CustomerUtils.hideMyKeyboard(v);

                                        // Connectivity is checked again at confirmation because it
                                        // can change while the dialog is open.
                                        if (MainApplication.isConnected) {
                                            // Remove from server/db with current token
                                            deleteCard();
                                        } else {
                                            // Don't delete from server or local db with current token
                                            MsgWrapper.MsgNoInternetConnection();

                                            // Enable the delete button
                                            tvDelete.setEnabled(true);

                                            // Enable the save button
                                            tvSave.setEnabled(true);
                                        }

                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Canceled
                                        dialog.dismiss();

                                        // Enable the delete button
                                        tvDelete.setEnabled(true);

                                        // Enable the save button
                                        tvSave.setEnabled(true);
                                    }
                                }).create();

                        // A cancel does not pass through the negative button listener, so without
                        // this listener a back press would leave both buttons disabled.
                        deleteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Enable the delete button
                                tvDelete.setEnabled(true);

                                // Enable the save button
                                tvSave.setEnabled(true);
                            }
                        });

                        // Button colors are set in onShow because AlertDialog.getButton returns
                        // the buttons only once the dialog has been shown.
                        deleteDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface arg0) {
                                deleteDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
                                deleteDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
                            }
                        });

                        deleteDialog.show();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                } else {

                    // Enable the delete button
                    tvDelete.setEnabled(true);

                    // Enable the save button
                    tvSave.setEnabled(true);
                    // Show no internet connection message
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });

        // Runs on every pass because paymentMethodsMessage is reloaded from preferences above.
        showPaymentMessage();

        if (!isResume) {
            // Business settings are read only on the first pass, matching the one-time fill of the
            // form fields.
            setBusinessSetting();
        }

        // The card icon is chosen by a case-insensitive match on the host's cardType. For example,
        // "VISA" matches "visa". An empty value, an unknown value or a different host hides the
        // icon.
        if (getActivity() != null && getActivity() instanceof PaymentDetailsActivity) {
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
                } else {
                    tv_card_img.setVisibility(View.GONE);
                }
            }
        } else {
            tv_card_img.setVisibility(View.GONE);
        }

        // These watchers give live feedback while typing. The final check before sending is still
        // checkData.
        etNameOnCard.addTextChangedListener(new GenericTextWatcher(etNameOnCard));
        edExpiryMonth.addTextChangedListener(new GenericTextWatcher(edExpiryMonth));
        edExpiryYear.addTextChangedListener(new GenericTextWatcher(edExpiryYear));
        etCVV.addTextChangedListener(new GenericTextWatcher(etCVV));
    }

    // Validate the inputs
    private boolean checkData() {
        // Clears both error labels, then requires a non-empty holder name, a CVV of at least three
        // characters, a two-character month from 01 to 12 and a two-character year. Every check
        // runs, so all failing fields get their message in one pass, and the result is true only
        // when every check passes.
        boolean valid;
        valid = true;

        // Clear the labels
        tv_error_expDate.setText("");
        tv_error_cvn.setText("");

        if (etNameOnCard.getText().toString().length() <= 0) {
            til_card_name.setError(getString(R.string.please_enter_the_cardholder_name));
            valid = false;
        } else {
            til_card_name.setErrorEnabled(false);
        }

        // The CVV is checked by length alone, so "123" and "1234" both pass while "12" fails.
        if (etCVV.getText().toString().length() < 3) {
            tv_error_cvn.setText(getString(R.string.the_security_code_entered_is_invalid));
            valid = false;
        }

        // Get expiry month and year
        String expiryMonth = edExpiryMonth.getText().toString();
        String expiryYear = edExpiryYear.getText().toString();

        // Check the expiry dates
        if (expiryMonth.length() != 2 || Integer.parseInt(expiryMonth) < 1 || Integer.parseInt(expiryMonth) > 12 || expiryYear.length() != 2) {

            tv_error_expDate.setText(getString(R.string.month_and_year_should_be_written_with_2_digits));
            valid = false;
        }

        // Set data
        if (!valid) {

            // A label is made visible only when its check put text into it. The holder name error
            // is shown separately through the TextInputLayout.
            if (tv_error_expDate.getText().toString().equals(""))
                tv_error_expDate.setVisibility(View.GONE);
            else
                tv_error_expDate.setVisibility(View.VISIBLE);

            if (tv_error_cvn.getText().toString().equals(""))
                tv_error_cvn.setVisibility(View.GONE);
            else
                tv_error_cvn.setVisibility(View.VISIBLE);

        } else {
            // On success both labels are hidden, which also removes labels left visible from an
            // earlier failed attempt.
            tv_error_expDate.setVisibility(View.GONE);
            tv_error_cvn.setVisibility(View.GONE);
        }

        return valid;
    }

    // Class used for handling the error on key up
    private class GenericTextWatcher implements TextWatcher {
        /**
         * Live checks for one input: afterTextChanged switches on the watched view's id. They test
         * only for emptiness. Filling a field clears and hides its label, while emptying it only
         * sets the label text, which shows if checkData had already made the label visible.
         */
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

                    case R.id.ed_expiry_month:

                        // Month and year share one label, so a change to either field checks both,
                        // and the message clears only when both are non-empty.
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

                    case R.id.et_cvv:

                        // The CVV check here only tests for emptiness, while checkData also
                        // rejects fewer than three characters.
                        if (etCVV.getText().toString().length() <= 0) {
                            tv_error_cvn.setText(getString(R.string.the_security_code_entered_is_invalid));
                        } else {
                            tv_error_cvn.setText("");
                            tv_error_cvn.setVisibility(View.GONE);
                        }

                        break;
                }
            } catch (Exception ex) {
                // Any exception while validating is logged and sent to Crashlytics, so a bad
                // keystroke event cannot crash the screen.
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Posts the change to the UI thread so callers on a worker thread can use it, for example
     * errorDialog. It does nothing while the fragment has no activity.
     */
    public void changeSubmitButtonState(final boolean isEnable) {

        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    tvSave.setEnabled(isEnable);

                }
            });
    }

    /**
     * Shows progress on the delete button and, on a new thread, builds a form with the stored
     * access code, "os", "s3", the host's methodId as "id" when the host is a
     * PaymentDetailsActivity, and "customer_id", which is 0 if none is stored. The blocking
     * request runs on that thread, and the handling of its result is posted to the UI thread of
     * MainApplication.sLastActivity.
     */
    private void deleteCard() {

        isEditDelete = true;

        MsgWrapper.showRingProgress(pb_save_delete, tvDelete);
        new Thread(new Runnable() {
            public void run() {
                FormBody.Builder formBuilder = new FormBody.Builder();

                SharedPreferences customerPref = MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);

                int CustomerId = customerPref.getInt("customer_id", 0);
                String accessCode = customerPref.getString("access_code", "");
                formBuilder.add("access_token", accessCode);
                formBuilder.add("os", "android").add("s3", "1");

                if (getActivity() != null && getActivity() instanceof PaymentDetailsActivity) {
                    // the main card
                    formBuilder.add("id", "" + ((PaymentDetailsActivity) getActivity()).methodId);
                }

                formBuilder.add("customer_id", "" + CustomerId);

                // This call blocks the worker thread until the server answers. A null result falls
                // through to the branch that re-enables both buttons.
                final CustomerDeleteCardResponse deleteCardResponse = RequestWrapper.deleteCustomerCard(formBuilder);

                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The response must be non-null and report authorisation before its
                            // type is examined. Any other case only re-enables the buttons.
                            if (deleteCardResponse != null && deleteCardResponse.getAutherzed()) {

                                switch (deleteCardResponse.getType()) {
                                    case success:

                                        // On success the activity removes the card from its list
                                        // and deleteCardListener re-enables Delete. Save is
                                        // re-enabled separately below.
                                        deleteCardListener(((PaymentDetailsActivity) getActivity()).methodId, deleteCardResponse.getMsg());

                                        if (MainApplication.sLastActivity != null) {
                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Enable the save button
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
                                                    // Enable the delete button
                                                    tvDelete.setEnabled(true);

                                                    // Enable the save button
                                                    tvSave.setEnabled(true);
                                                }
                                            });
                                        }

                                        // The server's error message is shown in a snackbar over
                                        // the payment layout.
                                        MsgWrapper.showSnackBar(llEditPaymentMethod, deleteCardResponse.getMsg());
                                        break;
                                }
                            } else {
                                // Enable the delete button
                                tvDelete.setEnabled(true);

                                // Enable the save button
                                tvSave.setEnabled(true);
                            }

                            MsgWrapper.dismissRingProgress(pb_save_delete, tvDelete);

                        } catch (Exception ex) {
                            // An exception while handling the result shows a generic server error
                            // and re-enables both buttons.
                            MsgWrapper.MsgServerErrors();

                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Enable the delete button
                                        tvDelete.setEnabled(true);

                                        // Enable the save button
                                        tvSave.setEnabled(true);
                                    }
                                });
                            }

                            ex.printStackTrace();
                        }
                    }
                });

                MsgWrapper.dismissRingProgress(pb_save_delete, tvDelete);

                // The flag is cleared as soon as the request returns on the worker thread, which
                // can happen before the posted UI runnable has run.
                isEditDelete = false;
            }
        }).start();
    }

    /**
     * Called by sendAuthorizedPaymentData after a successful save. It hands the server response to
     * the host's updateEditedList and makes Save and Delete clickable again. Exceptions are logged
     * and sent to Crashlytics.
     */
    public void okLister(AddCustomerBillingResponse addCustomerBillingResponse) {
        try {
            if (getActivity() instanceof PaymentDetailsActivity) {

                ((PaymentDetailsActivity) getActivity()).updateEditedList(addCustomerBillingResponse);

            }

            CustomerUtils.enableClick(tvSave);

            CustomerUtils.enableClick(tvDelete);

        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Called by deleteCard after a successful delete. It passes the removed card id and the server
     * message to the host's updatedeletedList, then makes Delete clickable again.
     */
    public void deleteCardListener(int selectedCardId, String msg) {
        try {
            if (getActivity() instanceof PaymentDetailsActivity) {

                ((PaymentDetailsActivity) getActivity()).updatedeletedList(selectedCardId, msg);
            }

            CustomerUtils.enableClick(tvDelete);

        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    private void showPaymentMessage() {
        try {
            // A message that is only whitespace counts as empty and hides the label.
            if (!paymentMethodsMessage.trim().equalsIgnoreCase("")) {
                // Show the payment message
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
     * Turns the host's cardTitle into the "card_title" value sent on save. A title that matches
     * the business string, with a capitalised first word and compared ignoring case, gives the
     * business contact type and copies the host's business_name if it is non-empty. Any other
     * title gives the personal type.
     */
    private void setBusinessSetting() {
        try {
            if (getActivity() != null && getActivity() instanceof PaymentDetailsActivity) {

                String cardTitle = CustomerUtils.capitalizeFirstWord(((PaymentDetailsActivity) getActivity()).cardTitle);

                if (cardTitle.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.business))) {
                    contact_type = getString(R.string.business_);

                    String bsName = ((PaymentDetailsActivity) getActivity()).business_name;

                    // A null or empty business name keeps the previous value of business_name,
                    // which is "" unless set before.
                    if (bsName != null && bsName.length() > 0)
                        business_name = bsName;

                } else {
                    contact_type = getString(R.string.personal_);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    // Send the authorized data to the web server
    public void sendAuthorizedPaymentData() {

        // The flag is set before the thread starts, so it is already true when this method
        // returns.
        isEditDelete = true;

        // Get card type
        final String cardType = getActivity() != null && getActivity() instanceof PaymentDetailsActivity ? ((PaymentDetailsActivity) getActivity()).cardType : "";

        // The worker reads the form fields as they are at send time. The expiry is sent twice: as
        // "expiry_month" with "expiry_year", and joined as month "/" year in "card_expiry_date".
        // Both years are the two-digit field value passed through CustomerUtils.getFullYear.
        new Thread(new Runnable() {
            public void run() {

                try {
                    // Add the request parameter
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    formBuilder.add("company_name", Constants.COMPANY_NAME);
                    formBuilder.add("company_id", Constants.COMPANY_ID);
                    formBuilder.add("user_role", "customer");
                    formBuilder.add("card_type", cardType);
                    formBuilder.add("card_title", contact_type);
                    formBuilder.add("business_name", business_name);
                    formBuilder.add("expiry_month", edExpiryMonth.getText().toString());
                    formBuilder.add("expiry_year", CustomerUtils.getFullYear(edExpiryYear.getText().toString()));
                    formBuilder.add("card_holder", etNameOnCard.getText().toString());
                    formBuilder.add("card_expiry_date", edExpiryMonth.getText().toString() + "/" + CustomerUtils.getFullYear(edExpiryYear.getText().toString()));
                    formBuilder.add("id", "" + ((PaymentDetailsActivity) getActivity()).methodId);

                    // For a customer logged in as an account, the stored customer id and access
                    // code are sent with is_logged_in "1". Otherwise the branch below sends
                    // is_logged_in "0" and an empty token unless its inner check passes, and takes
                    // the customer id from CustomerUtils.response.
                    boolean isLoggedin = CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(
                            MainApplication.sLastActivity);

                    if (isLoggedin) {
                        int customer_id = preferences.getInt("customer_id", 0);
                        String access_token = preferences.getString("access_code", "");

                        formBuilder.add("is_logged_in", "1");
                        formBuilder.add("access_token", access_token);
                        formBuilder.add("customer_id", customer_id + "");

                    } else {
                        String accessTokenScan = "", isLoggedInScan = "0";

                        if (CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(MainApplication.sLastActivity)) {
                            isLoggedInScan = "1";
                            accessTokenScan = preferences.getString("access_code", "");
                        }

                        formBuilder.add("is_logged_in", isLoggedInScan);
                        formBuilder.add("access_token", accessTokenScan);
                        formBuilder.add("customer_id", CustomerUtils.response.getCustomerId() + "");
                    }

                    // Make a http call to the add gateway payment api
                    final AddCustomerBillingResponse addCustomerBillingResponse = RequestWrapper.postCustomerGateWayAddPayment(formBuilder);

                    // The response must be non-null and authorised. Success goes through okLister,
                    // and an error shows the server message and re-enables both buttons. Any other
                    // result only re-enables the buttons.
                    if (addCustomerBillingResponse != null && addCustomerBillingResponse.isAuthrezed()) {

                        switch (addCustomerBillingResponse.getType()) {
                            case success:
                                okLister(addCustomerBillingResponse);

                                break;
                            case error:
                                // Show snack bar
                                MsgWrapper.showSnackBar(llEditPaymentMethod, addCustomerBillingResponse.getMsg());
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            try {
                                                // Enable the save button
                                                tvSave.setEnabled(true);

                                                // Enable the delete button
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
                                public void run() {
                                    try {
                                        // Enable the save button
                                        tvSave.setEnabled(true);

                                        // Enable the delete button
                                        tvDelete.setEnabled(true);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(ex);
                                    }
                                }
                            });
                        }
                    }

                    // Dismiss the button
                    MsgWrapper.dismissRingProgress(pb_save_delete, tvSave);

                } catch (Exception ex) {
                    // An exception while building the form or sending the request shows a generic
                    // server error and re-enables both buttons on the UI thread.
                    ex.printStackTrace();
                    MsgWrapper.MsgServerErrors();

                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    // Enable the save button
                                    tvSave.setEnabled(true);

                                    // Enable the delete button
                                    tvDelete.setEnabled(true);
                                } catch (Exception ex1) {
                                    ex1.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(ex1);
                                }
                            }
                        });
                    }

                }

                // Dismiss the button
                MsgWrapper.dismissRingProgress(pb_save_delete, tvSave);

                // Runs after the try and catch, so the flag clears whether the request succeeded,
                // failed or threw.
                isEditDelete = false;
            }
        }).start();
    }

    // Error dialog
    public void errorDialog() {
        // Runs on the UI thread of the last activity. It re-enables Save and clears isEditDelete,
        // and shows the error dialog only when that activity is a MakeBookingActivity or
        // PaymentDetailsActivity. With no last activity it does nothing.
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        changeSubmitButtonState(true);

                        isEditDelete = false;

                        if (MainApplication.sLastActivity != null && (MainApplication.sLastActivity instanceof MakeBookingActivity ||
                                MainApplication.sLastActivity instanceof PaymentDetailsActivity)) {

                            // the dialog click listener
                            DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The retry button only closes the dialog; it does not resend
                                    // the request.
                                    dialog.dismiss();
                                }
                            };

                            // the dialog click listener
                            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            };

                            androidx.appcompat.app.AlertDialog errorDialog = new androidx.appcompat.app.AlertDialog.Builder(MainApplication.sLastActivity)
                                    .setTitle(getResources().getString(R.string.something_went_wrong))
                                    .setMessage(getResources().getString(R.string.something_went_wrong_disc))
                                    .setPositiveButton(getResources().getString(R.string.retryc), retryListener)
                                    .setNegativeButton(getResources().getString(R.string.cancel), cancelListener).create();

                            errorDialog.show();

                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }
            });
        }
    }

}
