/*
 * Loads a server-prepared email for one customer invoice and lets the user edit the cc and
 * subject, choose whether to attach the file, and send it. onCreate reads customer_id, invoice_id
 * and invoice_num from the intent extras and the To address from the CUSTOMER_SETTING preferences,
 * then calls getEmailContent. getEmailContent fetches on a background thread and fills the views
 * on the UI thread. The send button settles cc and calls sendEmail, which posts the edited fields
 * together with the body and attachment path kept in emailResponse, so a send depends on an
 * earlier successful fetch. Worker threads change the UI only through
 * MainApplication.sLastActivity.runOnUiThread.
 */
package au.jallemex.customer.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.EmailResponse;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.dialog.General_dialog;
import au.jallemex.app.interfaces.DialogAction;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;

import dk.waxing.app.R;

public class CustomerEmailReceiptActivity extends CustomerBaseActivity implements DialogAction {
    Toolbar myToolbar;
    TextView tv_file_name ,txtTo;
    TextView tv_send_email;
    /**
     * cc is the carbon-copy address that is sent. The loaded content may set it, and each send tap
     * overwrites or clears it from the edit field.
     */
    String invoice_num, email, cc;
    /**
     * Written by the fetch thread and read by sendEmail. The body and attachment path are sent
     * from here rather than read back from the views, so the WebView is display only.
     */
    EmailResponse emailResponse;
    LinearLayout llBodySendEmail;
    /**
     * Both ids stay 0 when the intent carries no extras.
     */
    int invoice_id, customer_id;
    EditText etCc, etSubject;
    WebView wv_body;
    CheckBox cbAttachment;
    RelativeLayout rl_progressbar;
    ProgressBar pb_save;
    IconTextView ta_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_email_receipt);
        pb_save = findViewById(R.id.pb_save);
        etCc = findViewById(R.id.edtCc);
        etSubject = findViewById(R.id.edtSubject);
        wv_body = findViewById(R.id.wv_body);
        cbAttachment = findViewById(R.id.chAttachment);
       txtTo = findViewById(R.id.txtTo);

        tv_file_name = findViewById(R.id.tv_file_name);
        llBodySendEmail = findViewById(R.id.llBodySendEmail);
        myToolbar = findViewById(R.id.my_toolbar);
        ta_back = findViewById(R.id.ta_back);
        tv_send_email = findViewById(R.id.tv_send_email);
        rl_progressbar = findViewById(R.id.rl_progressbar);
        ta_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ta_back.setEnabled(false);
                finish();
                CustomerUtils.enableClick(ta_back);
            }
        });
        Bundle b = getIntent().getExtras();
        if (b != null) {
            customer_id = b.getInt("customer_id");
            invoice_id = b.getInt("invoice_id");
            invoice_num = b.getString("invoice_num");
        }
        // Mode 0 is Context.MODE_PRIVATE. When no email is stored, the default is used and the To
        // field shows nothing.
        SharedPreferences customer_setting = getSharedPreferences("CUSTOMER_SETTING", 0);
        email = customer_setting.getString("email", "");
        // The fetch starts here and runs on its own thread, while the form stays hidden behind the
        // loading overlay until dismissProgressBar.
        getEmailContent();
        tv_send_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A blank or whitespace-only cc field sends no cc, even if a value was loaded
                    // from the server earlier.
                    if (etCc.getText() != null && !etCc.getText().toString().trim().equalsIgnoreCase(""))
                        cc = etCc.getText().toString();
                    else
                        cc = null;
                    sendEmail();
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    ex.printStackTrace();
                }
            }
        });
    }

    private void getEmailContent() {
        if (MainApplication.isConnected) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Blocking network call, which is why it runs off the UI thread.
                        emailResponse = RequestWrapper.getCustomerEmailContent(invoice_id, customer_id);
                        // The loading overlay is removed before the response is checked, so the
                        // form appears even when the response is null or unauthorised.
                        dismissProgressBar();
                        if (emailResponse != null) {
                            // Views are filled only for an authorised response while some activity
                            // is current. Otherwise the subject, cc and body stay as laid out.
                            if (emailResponse.getAuthrezed() && MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The To line shows the locally stored address, not a
                                            // value from the server.
                                            txtTo.setText(email);
                                            etSubject.setText(emailResponse.getResultObject().getSubject());
                                            etCc.setText(emailResponse.getResultObject().getCc());
                                            // cc is replaced only by a non-blank server value. A
                                            // blank or missing server cc leaves the field's
                                            // previous value in place.
                                            if (emailResponse.getResultObject() != null
                                                    && emailResponse.getResultObject().getCc() != null
                                                    && !emailResponse.getResultObject().getCc().trim().equalsIgnoreCase(""))
                                                cc = emailResponse.getResultObject().getCc();
                                            WebSettings settings = wv_body.getSettings();
                                            settings.setDefaultFontSize(15);
                                            settings.setJavaScriptEnabled(true);
                                            if (emailResponse.getResultObject().getBody() != null) {
                                                // The server body is treated as an HTML fragment and
                                                // wrapped in a body element with a white background
                                                // and grey text. For example, "<p>Hi</p>" becomes
                                                // the styled body tag followed by
                                                // "<p>Hi</p></body>", loaded as UTF-8 text/html with
                                                // no base URL.
                                                String pish = "<body style=\"background-color:#ffffff; color: #696d6e;\">";
                                                String pas = pish + emailResponse.getResultObject().getBody() + "</body>";
                                                wv_body.loadDataWithBaseURL(null, pas, "text/html", "UTF-8", null);
                                            }
                                            // The label is the invoice number plus a .pdf suffix,
                                            // e.g. "1042" shows as "1042.pdf". With no number, the
                                            // layout text stays.
                                            if (invoice_num != null)
                                                tv_file_name.setText(invoice_num + ".pdf");
                                        } catch (Exception ex) {
                                            FirebaseCrashlytics.getInstance().recordException(ex);
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        ex.printStackTrace();
                    }
                }
            });
            t.start();
        } else
            MsgWrapper.MsgNoInternetConnection();
    }

    private void sendEmail() {
        if (MainApplication.isConnected) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The spinner swap and the button disabling are posted to the UI thread
                        // before the blocking request, which prevents a second tap while it runs.
                        showRingProgress();
                        changeSubmitButtonState(false);
                        // The subject is read from the edit field on this worker thread. The
                        // checkbox becomes an int through Utils.boolToInt. If the fetch has not
                        // yet produced emailResponse, this line throws, and the catch below
                        // restores the button.
                        MsgResponse msgResponse = RequestWrapper.sendCustomerEmailContent(invoice_id, email, cc, etSubject.getText().toString(), emailResponse.getResultObject().getBody(), Utils.boolToInt(cbAttachment.isChecked()), emailResponse.getResultObject().getAttachment_full_path(), customer_id);
                        CustomerUtils.hideMyKeyboard(myToolbar);
                        dismissRingProgress();
                        if (msgResponse != null) {
                            // A null response or a null authorised flag shows no dialog. Only the
                            // spinner is removed and the button is re-enabled.
                            if (msgResponse.getAuthrezed() != null) {
                                // Success is decided by text: the server message, trimmed and
                                // compared without case, must equal the localized
                                // sent_successfully string. Any other message opens the plain
                                // message dialog.
                                if (msgResponse.getMsg().trim().equalsIgnoreCase(getString(R.string.sent_successfully)))
                                    showSuccessMessage(msgResponse.getMsg());
                                else
                                    showMessage(msgResponse.getMsg());
                            }
                        }
                        // Re-enabled on every normal path, whatever the response was.
                        changeSubmitButtonState(true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        // The failure path undoes the same two UI changes that the success path
                        // does.
                        dismissRingProgress();
                        changeSubmitButtonState(true);
                    }
                }
            });
            t.start();
        } else
            MsgWrapper.MsgNoInternetConnection();
    }

    /**
     * Hides the send label and shows the small spinner in its place. dismissRingProgress reverses
     * this. Both do nothing when no activity is current.
     */
    private void showRingProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (pb_save != null && tv_send_email != null) {
                            pb_save.setVisibility(View.VISIBLE);
                            tv_send_email.setVisibility(View.GONE);
                        }
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    private void dismissRingProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (pb_save != null && tv_send_email != null) {
                            pb_save.setVisibility(View.GONE);
                            tv_send_email.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Swaps the full-screen loading overlay for the email form once the fetch returns.
     */
    private void dismissProgressBar() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        rl_progressbar.setVisibility(View.GONE);
                        llBodySendEmail.setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Opens General_dialog in send-email mode with the server message. showSuccessMessage adds
     * only the isSuccess flag.
     */
    private void showMessage(final String msg) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bundle isSendEmail = new Bundle();
                        isSendEmail.putBoolean("isSendEmail", true);
                        isSendEmail.putString("message", msg);
                        General_dialog general_dialog = new General_dialog();
                        // Both dialogs use the fragment tag "checkout".
                        general_dialog.show(getSupportFragmentManager(), "checkout");
                        general_dialog.setArguments(isSendEmail);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Same dialog as showMessage, marked with isSuccess so it can present the message as a
     * success.
     */
    private void showSuccessMessage(final String msg) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bundle isSendEmail = new Bundle();
                        isSendEmail.putBoolean("isSendEmail", true);
                        isSendEmail.putBoolean("isSuccess", true);
                        isSendEmail.putString("message", msg);
                        General_dialog general_dialog = new General_dialog();
                        general_dialog.show(getSupportFragmentManager(), "checkout");
                        general_dialog.setArguments(isSendEmail);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Enables or disables the send label from any thread by posting to the UI thread.
     */
    private void changeSubmitButtonState(final boolean isEnable) {
        try {
            if (MainApplication.sLastActivity != null) {
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (tv_send_email != null)
                                tv_send_email.setEnabled(isEnable);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

    }

    /**
     * DialogAction callback that closes this screen.
     */
    @Override
    public void okLister() {
        finish();
    }

}
