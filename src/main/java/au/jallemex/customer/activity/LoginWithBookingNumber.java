/*
 * Signs a customer in with a contact value and a booking number, and can remember that pair in a
 * private preferences file. onCreate fills the two fields from intent extras or from the saved
 * pair, wires the buttons, and keeps login enabled only while both fields hold text. Tapping login
 * resets the current booking and, when connected, calls loginCustomer. It sends the request on a
 * worker thread, parses the reply with Gson and, on success, copies company settings, attachment
 * paths and the timezone into static fields and preferences. It then opens
 * MenuItemsAsBookingActivity for the first returned booking; setError and setErrorServerError
 * report results on the booking-number input.
 */
package au.jallemex.customer.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetAllBookingResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;

import dk.waxing.app.R;

import java.util.ArrayList;

public class LoginWithBookingNumber extends CustomerBaseActivity {
    TextView btn_login;
    EditText ed_phone_num;
    EditText ed_booking_num;
    TextInputLayout tin_booking_number;
    ProgressBar pb_login;
    /**
     * Both start as "", but getStringExtra returns null for an absent extra, so after onCreate
     * either of these may be null unless is_from_login replaces them.
     */
    String bokNo = "";
    String email = "";
    AppCompatCheckBox cbRememberMe;
    /**
     * Opened on the "customer_login_by_booking" file, which holds only customer_email and
     * customer_booking_num; loginCustomer writes or clears it after a successful login.
     */
    private SharedPreferences preferences;
    /**
     * When the starting intent sets "from_login" to true, the saved pair replaces any bokNo or
     * email extras.
     */
    private boolean is_from_login = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_login_with_booking_number);

        ed_phone_num = findViewById(R.id.ed_phone_num);
        ed_booking_num = findViewById(R.id.ed_booking_num);
        btn_login = findViewById(R.id.btn_login);
        TextView tv_forget_password = findViewById(R.id.tv_forget_password);
        IconTextView backButton = findViewById(R.id.tv_back);
        tin_booking_number = findViewById(R.id.tin_booking_number);
        pb_login = findViewById(R.id.pb_login);
        cbRememberMe = findViewById(R.id.remember_me);

        Intent intent = getIntent();
        if (intent != null) {
            // Missing extras give null here, which is why the else branch below checks for null
            // before calling setText.
            bokNo = intent.getStringExtra("bokNo");
            email = intent.getStringExtra("email");
            is_from_login = intent.getBooleanExtra("from_login", false);
        }

        preferences = getSharedPreferences("customer_login_by_booking", Context.MODE_PRIVATE);
        if (is_from_login) {
            // Defaults of "" leave the fields empty when nothing was saved, or after a login with
            // remember-me unticked cleared the file.
            email = preferences.getString("customer_email", "");
            bokNo = preferences.getString("customer_booking_num", "");

            ed_phone_num.setText(email);
            ed_booking_num.setText(bokNo);
            // Remember-me starts ticked on both paths, so the pair is saved on the next successful
            // login unless the user unticks it first.
            cbRememberMe.setChecked(true);
        } else {
            if (email != null) {
                ed_phone_num.setText(email);
            } else {
                ed_phone_num.setText("");
            }
            if (bokNo != null) {
                ed_booking_num.setText(bokNo);
            } else {
                ed_booking_num.setText("");
            }
            cbRememberMe.setChecked(true);
        }

        tv_forget_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The link is disabled while the dialog is requested and enabled again at the
                    // end of the same click.
                    tv_forget_password.setEnabled(false);
                    if (MainApplication.isConnected) {
                        CustomerProfileActivity.changePasswordDialog(LoginWithBookingNumber.this, null, v);
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                    tv_forget_password.setEnabled(true);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // loginCustomer only starts a thread, so the re-enable at the end of this
                    // handler runs before the request finishes.
                    btn_login.setEnabled(false);
                    CustomerUtils.hideMyKeyboard(btn_login);

                    //For reset booking if user again login
                    CustomerUtils.resetBooking();

                    if (MainApplication.isConnected) {
                        // The contact is trimmed but the booking number is sent as typed; the
                        // remember-me save in loginCustomer keeps that same difference.
                        String email = ed_phone_num.getText().toString().trim();
                        String bookingNum = ed_booking_num.getText().toString();
                        loginCustomer(email, bookingNum);
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                    btn_login.setEnabled(true);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Sets the first state by hand, because the watchers are only added after the fields are
        // pre-filled and so never saw that text. Both fields must be non-empty after trimming;
        // isEmpty and equals("") test the same thing.
        if (ed_phone_num.getText().toString().trim().isEmpty() || ed_phone_num.getText().toString().trim().equals("") || ed_booking_num.getText().toString().trim().isEmpty() || ed_booking_num.getText().toString().trim().equals("")) {
            btn_login.setEnabled(false);
        } else {
            btn_login.setEnabled(true);
        }

        // One watcher per field; each rechecks both fields so the button follows whichever one
        // changed last.
        ed_phone_num.addTextChangedListener(new GenericTextWatcher(ed_phone_num));
        ed_booking_num.addTextChangedListener(new GenericTextWatcher(ed_booking_num));

    }


    /**
     * Runs on a new thread so the blocking request stays off the main thread. Every result goes
     * back to the screen through setError, setErrorServerError or MsgWrapper.
     */
    private void loginCustomer(String customer_contact, String booking_num) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MsgWrapper.showRingProgress(pb_login, btn_login);
                try {
                    // The raw reply is kept because it is passed on whole as the "bookingString"
                    // extra to the booking screen, as well as parsed below.
                    String customerLoginReturnStringResponce = RequestWrapper.getCustomerLoginReturnStringResponce(customer_contact, booking_num);
                    GetAllBookingResponse response = null;
                    // A parse failure is only printed and leaves response null, so it is reported
                    // as a server error, not as wrong credentials.
                    try {
                        response = MainApplication.gson.fromJson(customerLoginReturnStringResponce, GetAllBookingResponse.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Three outcomes: no parsed reply shows try_again_later; an unauthorized reply
                    // shows log_in_details_dont_match; anything else counts as a successful login.
                    if (response == null) {
                        MsgWrapper.dismissRingProgress(pb_login, btn_login);
                        setErrorServerError(true);
                    } else if (!response.getAuthrezed()) {
                        MsgWrapper.dismissRingProgress(pb_login, btn_login);
                        setError(true);
                    } else {
                        SharedPreferences.Editor editor = preferences.edit();
                        // Ticked saves the trimmed contact and the untrimmed booking number;
                        // unticked clears the whole file, so the next from-login visit shows empty
                        // fields.
                        if (cbRememberMe.isChecked()) {
                            editor.putString("customer_email", ed_phone_num.getText().toString().trim());
                            editor.putString("customer_booking_num", ed_booking_num.getText().toString());
                            editor.apply();
                        } else {
                            editor.clear();
                            editor.apply();
                        }
                        // The token is kept in a static field and also passed to
                        // setSharedPreferenceCompanyInfo below.
                        CustomerUtils.accessToken = response.getAccessToken();
                        String vatName = response.getVatName();
                        double vatValue = response.getVatValue();
                        String currency_symbol = response.getCurrency_symbol();
                        String currency_acronym = response.getCurrency_acronym();
                        // getDateTime_format() is used without a null check; a null result throws
                        // here, and the outer catch shows the generic server error.
                        String date_format = response.getDateTime_format().getDate_format();
                        String time_format = response.getDateTime_format().getTime_format();
                        String publicAPIKey = response.getPublicAPIKey();
                        String google_maps_api_key_for_mobile = response.getGoogle_maps_api_key_for_mobile();
                        String send_fieldworker_location_every = response.getSend_fieldworker_location_every();
                        String send_fieldworker_location_time_unit = response.getSend_fieldworker_location_time_unit();
                        String apiLoginId = response.getApiLoginId();
                        String payment_gateway = response.getPayment_gateway();
                        int gateway_payment_id = response.getGateway_payment_id();
                        int isFirstTimeOfferEnable = response.getIsFirstTimeOfferEnable();
                        int isPromoCodeEnable = response.getIsPromoCodeEnable();
                        String user_timezone = "";
                        // Prefers the reply's user timezone; a null or empty one falls back to the
                        // date-time format's time_zone. For example, a user_timezone of "" with a
                        // format time_zone of "Australia/Sydney" gives "Australia/Sydney".
                        if (response.getUser_timezone() != null && !response.getUser_timezone().equalsIgnoreCase(""))
                            user_timezone = response.getUser_timezone();
                        else if (response.getDateTime_format().getTime_zone() != null)
                            user_timezone = response.getDateTime_format().getTime_zone();
                        String company_logo = response.getCompany_logo();
                        String company_name = response.getCompany_name();
                        String company_mobile1 = response.getCompany_mobile1();
                        String company_phone1 = response.getCompany_phone1();
                        String company_email = response.getCompany_email();
                        double first_time_offer = response.getFirst_time_offer();
                        boolean use_twilio_account_customer = response.isUse_twilio_account_customer();
                        boolean include_tax = response.isInclude_tax();
                        int company_id = response.getCompany_id();
                        String business_type = response.getBusiness_type();
                        boolean show_contractor_name = response.isShow_contractor_name();
                        boolean allow_minimum_time_required_before_cancelation = response.isAllow_minimum_time_required_before_cancelation();
                        String min_time_required_for_cancelation = response.getMin_time_required_for_cancelation();
                        String cancel_text_for_customer = response.getCancel_text_for_customer();
                        boolean allow_customers_tip = response.isAllow_customers_tip();
                        String tip_message = response.getTip_message();

                        //Assigning If upload path is available
                        if (response.getAttachments_path() != null && !response.getAttachments_path().equalsIgnoreCase(""))
                            RequestWrapper.FILES_SERVER_PATH = response.getAttachments_path();
                        //Assigning all other upload path is available
                        if (response.getImage_attachment() != null && !response.getImage_attachment().equalsIgnoreCase(""))
                            Constants.IMAGE_ATTACHMENT = response.getImage_attachment();
                        if (response.getCompany_image_attachment() != null && !response.getCompany_image_attachment().equalsIgnoreCase(""))
                            Constants.COMPANY_IMAGE_ATTACHMENT = response.getCompany_image_attachment();
                        if (response.getAudio_attachment() != null && !response.getAudio_attachment().equalsIgnoreCase(""))
                            Constants.AUDIO_ATTACHMENT = response.getAudio_attachment();
                        if (response.getFiles_attachment() != null && !response.getFiles_attachment().equalsIgnoreCase(""))
                            Constants.FILES_ATTACHMENT = response.getFiles_attachment();
                        if (response.getUser_attachment() != null && !response.getUser_attachment().equalsIgnoreCase(""))
                            Constants.USER_ATTACHMENT = response.getUser_attachment();
                        if (response.getCustomers_pic_attachment() != null && !response.getCustomers_pic_attachment().equalsIgnoreCase(""))
                            Constants.CUSTOMERS_PIC_ATTACHMENT = response.getCustomers_pic_attachment();

                        //put the upload path into shared preference
                        CustomerSharedPreferenceConstant.setSharedPreferenceAttachmentPaths(LoginWithBookingNumber.this);

                        // The app-wide default timezone changes only for a non-empty value; an
                        // empty string leaves it as it was.
                        if (!user_timezone.equalsIgnoreCase(""))
                            MainApplication.setDefaultTimeZoneFromUser(user_timezone);

                        CustomerSharedPreferenceConstant.setSharedPreferenceCompanyInfo(
                                LoginWithBookingNumber.this,
                                CustomerUtils.accessToken,
                                company_logo,
                                company_name,
                                company_mobile1,
                                company_phone1,
                                company_email,
                                use_twilio_account_customer,
                                company_id,
                                include_tax,
                                business_type);

                        // The doubles for VAT and the first-time offer are narrowed to float
                        // before storage, so they keep about seven significant digits.
                        CustomerSharedPreferenceConstant.setSharedPreferenceCompanySetting(
                                LoginWithBookingNumber.this,
                                currency_symbol,
                                currency_acronym,
                                vatName,
                                (float) vatValue,
                                (float) first_time_offer,
                                publicAPIKey,
                                apiLoginId,
                                payment_gateway,
                                gateway_payment_id,
                                date_format,
                                time_format,
                                user_timezone,
                                isFirstTimeOfferEnable,
                                isPromoCodeEnable,
                                google_maps_api_key_for_mobile,
                                send_fieldworker_location_every,
                                send_fieldworker_location_time_unit,
                                show_contractor_name,
                                allow_minimum_time_required_before_cancelation,
                                min_time_required_for_cancelation,
                                cancel_text_for_customer,
                                allow_customers_tip,
                                tip_message
                        );
                        CustomerSharedPreferenceConstant.setSharedPreferenceCustomerLogin(LoginWithBookingNumber.this, false, true);
                        // Marks the shared newBooking as not a guest booking, to match the
                        // signed-in state just stored.
                        CustomerUtils.newBooking.setIs_guest_user(false);

                        Constants.setCompanyName();

                        //Register twilio token for receiving calls
                        MainApplication.retrieveTwilioAccessTokenAndRegisterForReceivingCalls();

                        //direct move to booking screen from here
                        ArrayList<Booking> bookings = response.getResultAllBookingObject().getBookings();
                        // Only the first booking is read, and only its customer: first-time offer
                        // flag, id, email and avatar. An empty list stores none of these and opens
                        // no new screen, so the user stays here.
                        if (bookings.size() > 0) {
                            Booking booking = bookings.get(0);

                            CustomerSharedPreferenceConstant.setSharedPreferenceCustomerFirstTimeOffer(LoginWithBookingNumber.this, booking.getCustomer().isFirst_time_offer());
                            CustomerSharedPreferenceConstant.setSharedPreferenceCustomerId(LoginWithBookingNumber.this, booking.getCustomer().getId());
                            CustomerSharedPreferenceConstant.setSharedPreferenceCustomerEmail(LoginWithBookingNumber.this, booking.getCustomer().getEmail1());
                            CustomerSharedPreferenceConstant.setSharedPreferenceCustomerAvatar(LoginWithBookingNumber.this, booking.getCustomer().getCustomer_avatar());

                            Intent intent = new Intent(LoginWithBookingNumber.this, MenuItemsAsBookingActivity.class);
                            // Above API 23 the new screen starts a new task and clears the old
                            // one. At API 23 or below it starts normally and finishAffinity closes
                            // this task's activities instead, so in both cases back does not
                            // return to the login screen.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            }
                            intent.putExtra("customer", booking.getCustomer());
                            intent.putExtra("bookingString", customerLoginReturnStringResponce);

                            startActivity(intent);
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                                finishAffinity();
                            }
                        }

                        // Clears any earlier error text, even when no booking led to a new screen.
                        setError(false);
                    }
                } catch (Exception e) {
                    // Any failure in the steps above is sent to Crashlytics, the progress ring is
                    // dismissed and a general server error message is shown.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    MsgWrapper.dismissRingProgress(pb_login, btn_login);
                    MsgWrapper.MsgServerErrors();
                }
                // Runs on every path, so after an error the progress ring is dismissed a second
                // time.
                MsgWrapper.dismissRingProgress(pb_login, btn_login);
            }
        }).start();
    }

    /**
     * Called from the worker thread, so each view change is posted to the UI thread. True shows
     * try_again_later on the booking-number input; false only turns off the error display.
     */
    private void setErrorServerError(boolean serverError) {
        try {
            if (serverError) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            tin_booking_number.setErrorEnabled(true);
                            tin_booking_number.setError(getString(R.string.try_again_later));
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tin_booking_number.setErrorEnabled(false);
                    }
                });
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as setErrorServerError, but true shows log_in_details_dont_match, used when the
     * server says the pair is not authorized.
     */
    private void setError(boolean error) {
        try {
            if (error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            tin_booking_number.setErrorEnabled(true);
                            tin_booking_number.setError(getString(R.string.log_in_details_dont_match));
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tin_booking_number.setErrorEnabled(false);
                    }
                });
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * One watcher class serves both fields; the view it holds picks the branch in
     * afterTextChanged, since the callbacks carry only text and not the field.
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

        /**
         * Enables login only when both fields have length above zero, without trimming. For
         * example, booking "123" with an empty contact disables it; typing one space as the
         * contact enables it again, unlike the trimmed check in onCreate.
         */
        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.ed_booking_num:
                    // Checks the field that just changed first, then the other one; the result is
                    // the same either way.
                    if (ed_booking_num.getText().toString().length() <= 0) {
                        btn_login.setEnabled(false);
                    } else if (ed_phone_num.getText().toString().length() <= 0) {
                        btn_login.setEnabled(false);
                    } else {
                        btn_login.setEnabled(true);
                    }
                    break;
                case R.id.ed_phone_num:
                    // Mirror of the booking-number branch with the two fields swapped.
                    if (ed_phone_num.getText().toString().length() <= 0) {
                        btn_login.setEnabled(false);
                    } else if (ed_booking_num.getText().toString().length() <= 0) {
                        btn_login.setEnabled(false);
                    } else {
                        btn_login.setEnabled(true);
                    }
                    break;
            }
        }
    }

}
