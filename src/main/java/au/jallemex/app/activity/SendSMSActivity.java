/*
 * Lets the user text a customer about a booking through the server. The Intent supplies booking,
 * customer and contact ids, plus a mobile number and name. When no number is given, the user types
 * one, and the country code picker, preset from the logged-in user, supplies the dialling code
 * combined by Utils.saveMobileNumber. sendSMS posts the message on a background thread. A
 * successful reply shows a success dialog, while an unsuccessful one passes the server's returned
 * text to the device's SMS app and closes this screen. No reply, or an exception, shows a failure
 * toast.
 */
package au.jallemex.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.app.dialog.General_dialog;
import au.jallemex.app.interfaces.DialogAction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.rilixtech.widget.countrycodepicker.Country;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

import okhttp3.FormBody;

public class SendSMSActivity extends BaseActivity implements DialogAction {

    private EditText edTo, edMsg;
    /**
     * customer_contact_id is sent only when it is not -1. A missing extra defaults to 0, which is
     * sent.
     */
    private int booking_id, customer_id, customer_contact_id;
    private String to_name, mobileNumber;
    private TextView tv_done;
    private ProgressBar pb_done;
    private TextView tv_to_name;
    private LinearLayout llnumber;
    /**
     * Numeric dialling code kept in step with the picker; it is used only when the number is
     * typed.
     */
    private int countryCodeSelected;
    private ImageView iv_clear_customer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_sms);
        final Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        tv_to_name = findViewById(R.id.tv_to_name);
        tv_done = findViewById(R.id.tv_done);
        TextView ta_back = findViewById(R.id.ta_back);
        llnumber = findViewById(R.id.llnumber);
        edTo = findViewById(R.id.edTo);
        edMsg = findViewById(R.id.ed_msg);
        pb_done = findViewById(R.id.pb_done);
        iv_clear_customer = findViewById(R.id.iv_clear_customer);

        CountryCodePicker ccp = findViewById(R.id.ccp);

        // With no logged-in user, the picker is neither linked to edTo nor preset, and
        // countryCodeSelected stays 0 until a country is picked.
        User u = MainApplication.getLoginUser();
        if (u != null) {
            countryCodeSelected = u.getCountry_key();
            ccp.registerPhoneNumberTextView(edTo);
            ccp.setCountryForPhoneCode(countryCodeSelected);
        }

        ccp.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected(Country selectedCountry) {
                countryCodeSelected = ccp.getSelectedCountryCodeAsInt();
            }
        });

        if (getIntent() != null) {
            try {
                booking_id = getIntent().getIntExtra("booking_id", 0);
                customer_id = getIntent().getIntExtra("customer_id", 0);
                customer_contact_id = getIntent().getIntExtra("customer_contact_id", 0);
                to_name = getIntent().getStringExtra("customer_Name");
                mobileNumber = getIntent().getStringExtra("mobileNumber");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A supplied number hides the number entry and shows only the name, so mobileNumber is
        // sent exactly as received.
        if (mobileNumber != null && !mobileNumber.trim().equalsIgnoreCase("")) {
            tv_to_name.setVisibility(View.VISIBLE);
            llnumber.setVisibility(View.GONE);
            tv_to_name.setText(String.format("%s", to_name));
        } else {
            tv_to_name.setVisibility(View.GONE);
            llnumber.setVisibility(View.VISIBLE);
        }

        tv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideMyKeyboard(view);
                // Message text is checked first. Then, if number entry is visible, an empty number
                // is rejected; otherwise the dialling code and typed digits are combined into
                // mobileNumber before sending.
                if (edMsg.getText().length() > 0) {
                    edMsg.setError(null);
                    if (llnumber.getVisibility() == View.VISIBLE) {
                        if (edTo.getText().toString().equalsIgnoreCase("")) {
                            edTo.setError(getString(R.string.required));
                        } else {
                            edTo.setError(null);
                            mobileNumber = Utils.saveMobileNumber("" + countryCodeSelected, edTo.getText().toString());
                            sendSMS();
                        }
                    } else {
                        sendSMS();
                    }
                } else {
                    edMsg.setError(getString(R.string.please_type_message));
                }
            }
        });

        // Clearing the customer shows number entry, so the next send overwrites mobileNumber with
        // the typed number.
        iv_clear_customer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tv_to_name.setVisibility(View.GONE);
                llnumber.setVisibility(View.VISIBLE);
                iv_clear_customer.setVisibility(View.GONE);
                to_name = "";
            }
        });

        ta_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Runs the request on a new thread. The button is disabled while it runs and re-enabled, with
     * the spinner hidden, on both the normal and exception paths.
     */
    private void sendSMS() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MsgWrapper.showRingProgress(pb_done, tv_done);
                    changeSubmitButtonState(false);

                    FormBody.Builder formBody = new FormBody.Builder();
                    formBody.add("booking_id", "" + booking_id);
                    formBody.add("customer_id", "" + customer_id);
                    if (customer_contact_id != -1) {
                        formBody.add("contact_id", "" + customer_contact_id);
                    }
                    formBody.add("to_mobile", mobileNumber);
                    formBody.add("msg", edMsg.getText().toString());
                    MsgResponse m = RequestWrapper.sendSMSToCustomer(formBody);

                    // A reply with no authorisation value does nothing beyond the button reset
                    // below.
                    if (m != null) {
                        if (m.getAuthrezed() != null) {
                            if (m.isSuccess()) {
                                showSuccessMessage(m.getMsg());
                            } else {
                                // fall back to the device's own SMS app
                                sendUsingRegularSMS(m.getSms(), mobileNumber);
                            }
                        }
                    } else {
                        showNotSentMessage();
                    }
                    changeSubmitButtonState(true);
                    MsgWrapper.dismissRingProgress(pb_done, tv_done);
                } catch (Exception e) {
                    // Errors are not reported to Crashlytics here; a short message tells the user
                    // the SMS was not sent.
                    e.printStackTrace();
                    changeSubmitButtonState(true);
                    MsgWrapper.dismissRingProgress(pb_done, tv_done);
                    showNotSentMessage();
                }
            }
        }).start();
    }

    /**
     * Tells the user the SMS was not sent: no reply came (a network error) or sending failed.
     */
    private void showNotSentMessage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SendSMSActivity.this, R.string.sms_failed_please_try_again_later, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Called from the send thread, so the dialog is built on the UI thread. isSendEmail, isSuccess
     * and the server message are passed as its arguments.
     */
    public void showSuccessMessage(String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle b = new Bundle();
                    b.putBoolean("isSendEmail", true);
                    b.putBoolean("isSuccess", true);
                    b.putString("message", msg);
                    General_dialog dialogFragment = new General_dialog();
                    dialogFragment.show(getSupportFragmentManager(), "checkout");
                    dialogFragment.setArguments(b);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    /**
     * Posts the enable change to the UI thread so sendSMS's thread can call it.
     */
    private void changeSubmitButtonState(final boolean isEnable) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_done.setEnabled(isEnable);
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Opens the device's SMS app through an smsto: URI, with the server-supplied text as the
     * sms_body extra. The app is started from MainApplication.sLastActivity rather than this
     * activity, and this screen then closes.
     */
    private void sendUsingRegularSMS(String SMS, String number) {
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        i.putExtra("sms_body", SMS);
        MainApplication.sLastActivity.startActivity(i);
        finish();
    }

    /**
     * DialogAction callback; closes the screen.
     */
    @Override
    public void okLister() {
        finish();
    }
}
