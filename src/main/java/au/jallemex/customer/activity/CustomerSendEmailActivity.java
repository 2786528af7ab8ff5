/*
 * Lets a customer write an email to the company and posts it through
 * RequestWrapper.sendEmailToCompany. The recipient line shows the company name saved in the
 * CUSTOMER_SETTING preferences, and the calling intent supplies the sender email, access token and
 * customer id. sendEmail runs on a worker thread and shares isSend with onBackPressed, so Back
 * shows a wait message while a request is in flight. The server's reply appears in General_dialog.
 */
package au.jallemex.customer.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.dialog.General_dialog;
import au.jallemex.app.interfaces.DialogAction;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonSyntaxException;
import com.joanzapata.iconify.widget.IconTextView;

import dk.waxing.app.R;

import okhttp3.FormBody;

public class CustomerSendEmailActivity extends CustomerBaseActivity implements DialogAction {
    EditText etCc, etSubject, etBody;
    TextView txtTo, txtTitle, tv_send_email;
    IconTextView ta_back;
    Toolbar myToolbar;
    /**
     * Both come from the intent extras and are sent unchanged with each request.
     */
    String email, access_token;
    LinearLayout llTo, llBodySendEmail;
    /**
     * Defaults to 0 when the intent has no customer_id extra.
     */
    int customer_id;
    SharedPreferences preferences;
    ProgressBar pb_save;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_send_email);
        etCc = (EditText) findViewById(R.id.edtCc);
        etSubject = (EditText) findViewById(R.id.edtSubject);
        etBody = (EditText) findViewById(R.id.edtBody);
        llBodySendEmail = (LinearLayout) findViewById(R.id.llBodySendEmail);
        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        llTo = (LinearLayout) findViewById(R.id.llTo);
        llBodySendEmail = (LinearLayout) findViewById(R.id.llBodySendEmail);
        txtTo = (TextView) findViewById(R.id.txtTo);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        pb_save = (ProgressBar) findViewById(R.id.pb_save);
        ta_back = (IconTextView) findViewById(R.id.ta_back);
        tv_send_email = (TextView) findViewById(R.id.tv_send_email);

        if (getIntent() != null) {
            try {
                email = getIntent().getStringExtra("email");
                access_token = getIntent().getStringExtra("access_token");
                customer_id = getIntent().getIntExtra("customer_id", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setSupportActionBar(myToolbar);
        preferences = getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        // Falls back to the app's company string when no company name has been saved.
        String company = preferences.getString("company_name", getString(R.string.company));
        txtTo.setText(company);
        txtTitle.setText(R.string.send_email_);
        ta_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        tv_send_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the body is required; an empty subject is still sent.
                if (etBody.getText().toString().equalsIgnoreCase("")){
                    etBody.setError(getResources().getString(R.string.this_filed_cant_be_empty));
                } else{
                    sendEmail();
                }
            }
        });
        llBodySendEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideMyKeyboard(v);
            }
        });
    }

    /**
     * Runs the request on a new thread: it marks sending, disables the button, posts the form,
     * then picks a dialog from the reply. Both exception paths show a generic server error. Every
     * path ends by re-enabling the button and clearing isSend.
     */
    public void sendEmail() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MsgWrapper.showRingProgress(pb_save, tv_send_email);
                changeSubmitButtonState(false);
                isSend = true;
                try {
                    FormBody.Builder mBuilder = new FormBody.Builder();
                    mBuilder.add("subject", "" + Utils.fixRequestObjects(etSubject.getText().toString()));
                    // Html.toHtml converts the body, so formatting spans in the editor are sent as
                    // HTML markup.
                    mBuilder.add("body", "" + Utils.fixRequestObjects(Html.toHtml(etBody.getText())));
                    mBuilder.add("email", email);
                    mBuilder.add("access_token", access_token);
                    // String concatenation turns the int id into text, so "0" is sent when the
                    // extra was absent.
                    mBuilder.add("customer_id", "" + customer_id);
                    mBuilder.add("user_role", "customer");
                    MsgResponse res = RequestWrapper.sendEmailToCompany(mBuilder);
                    MsgWrapper.dismissRingProgress(pb_save, tv_send_email);
                    // A null reply, or one without the authorization field, shows nothing; the
                    // button is still re-enabled below.
                    if (res != null && res.getAuthrezed() != null) {

                        // Success is detected by matching the trimmed reply, ignoring case,
                        // against the localized sent_successfully string. Any other wording shows
                        // the plain dialog instead.
                        if (res.getMsg().trim().equalsIgnoreCase(getString(R.string.sent_successfully))) {
                            showSuccessMessage(res.getMsg());
                        } else {
                            showMessage(res.getMsg());
                        }
                    }
                } catch (JsonSyntaxException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    changeSubmitButtonState(true);
                    MsgWrapper.dismissRingProgress(pb_save, tv_send_email);
                    showMsg();
                } catch (Exception e){
                    changeSubmitButtonState(true);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    MsgWrapper.dismissRingProgress(pb_save, tv_send_email);
                    showMsg();
                }
                changeSubmitButtonState(true);
                isSend = false;
            }
        }).start();
    }

    /**
     * Posts to the UI thread to hide the progress ring and show the generic server-error message;
     * both exception paths in sendEmail use it.
     */
    public void showMsg() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    MsgWrapper.dismissRingProgress(pb_save, tv_send_email);
                    MsgWrapper.MsgWrongFromServer();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Shows the reply in General_dialog flagged as a send-email message, without the isSuccess
     * flag that the variant below adds.
     */
    public void showMessage(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isSendEmail", true);
                    bundle.putString("message", msg);
                    General_dialog notification = new General_dialog();
                    notification.show(getSupportFragmentManager(), "checkout");
                    notification.setArguments(bundle);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        });
    }

    /**
     * Same dialog as showMessage with isSuccess set to true, used only when the reply matched the
     * success text.
     */
    public void showSuccessMessage(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isSendEmail", true);
                    bundle.putBoolean("isSuccess", true);
                    bundle.putString("message", msg);
                    General_dialog notification = new General_dialog();
                    notification.show(getSupportFragmentManager(), "checkout");
                    notification.setArguments(bundle);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        });
    }

    /**
     * Posts the enable change to the UI thread so the worker thread in sendEmail can call it
     * directly.
     */
    private void changeSubmitButtonState(final boolean isEnable){
        try{
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_send_email.setEnabled(isEnable);
                }
            });
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }
    /**
     * Set and cleared by the worker thread in sendEmail, and read by onBackPressed on the UI
     * thread.
     */
    boolean isSend = false;

    /**
     * DialogAction callback; it closes this activity.
     */
    @Override
    public void okLister() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // While a request is running, Back only shows a please-wait snackbar, taking the string
        // from MainApplication.sLastActivity, so the screen is not closed mid-send.
        if(isSend) {
            Snackbar.make(tv_send_email, MainApplication.sLastActivity.getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();
        } else {
            finish();
        }
    }
}
