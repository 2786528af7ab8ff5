/*
 * Lets the user email an invoice, quote, booking or forms document through the server. onCreate
 * reads the recipient, subject, HTML body, attachment paths and record ids from the launching
 * Intent, fills the screen and wires the listeners. The send button checks any typed recipient,
 * then SendEmailWithAttachment builds a form and posts it on a background thread. The isSaving
 * flag is set while that request runs, and onBackPressed reads it to keep the screen open. Reply
 * dialogs are shown through runOnUiThread, and okLister, the DialogAction callback, finishes the
 * screen.
 */
package au.jallemex.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.Estimate;
import au.jallemex.app.db.table.Invoice;
import au.jallemex.app.dialog.General_dialog;
import au.jallemex.app.interfaces.DialogAction;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonSyntaxException;
import com.joanzapata.iconify.widget.IconTextView;

import okhttp3.FormBody;

public class SendEmailActivity extends BaseActivity implements DialogAction {

    Toolbar myToolbar;
    /**
     * to is the address sent to the server and toName only its display text; an empty to means the
     * user must type an address into edTo.
     */
    String to, cc, toName;
    String subject, body, path, type, fullPath;
    /**
     * Only the id that matches type is sent. Ids missing from the Intent stay 0.
     */
    int invoiceID, estimate_id, booking_id;
    EditText etCc, edTo, etSubject;
    WebView wv_body;
    CheckBox cbAttachment;
    TextView tvFileName;
    LinearLayout llBodySendEmail, llTo;
    TextView txtTitle, txtTo;
    IconTextView ta_back;
    TextView tv_send_email;
    ProgressBar pb_save;
    /**
     * True from the start of the send thread until the request returns; onBackPressed reads it on
     * the UI thread.
     */
    boolean isSaving = false;
    private ImageView iv_clear_customer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_email);
        etCc = findViewById(R.id.edtCc);
        edTo = findViewById(R.id.edTo);
        etSubject = findViewById(R.id.edtSubject);
        wv_body = findViewById(R.id.wv_body);
        cbAttachment = findViewById(R.id.chAttachment);
        tvFileName = findViewById(R.id.txtFileName);
        llBodySendEmail = findViewById(R.id.llBodySendEmail);
        myToolbar = findViewById(R.id.my_toolbar);
        llTo = findViewById(R.id.llTo);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTo = findViewById(R.id.txtTo);
        pb_save = findViewById(R.id.pb_save);
        setSupportActionBar(myToolbar);
        ta_back = findViewById(R.id.ta_back);
        tv_send_email = findViewById(R.id.tv_send_email);
        iv_clear_customer = findViewById(R.id.iv_clear_customer);

        if (getIntent() != null) {
            try {
                // getIntExtra falls back to 0 and getStringExtra to null when an extra is absent,
                // so every later null check depends on these defaults.
                invoiceID = getIntent().getIntExtra("invoiceID", 0);
                to = getIntent().getStringExtra("to");
                cc = getIntent().getStringExtra("cc");
                toName = getIntent().getStringExtra("toName");
                subject = getIntent().getStringExtra("subject");
                body = getIntent().getStringExtra("body");
                path = getIntent().getStringExtra("path");
                fullPath = getIntent().getStringExtra("fullPath");
                estimate_id = getIntent().getIntExtra("estimate_id", 0);
                booking_id = getIntent().getIntExtra("booking_id", 0);
                type = getIntent().getStringExtra("type");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A supplied address shows only the recipient's name and hides the input. With no address,
        // edTo stays visible, and the send handler then requires a valid typed address.
        if (to != null && !(to.equalsIgnoreCase(""))) {
            txtTo.setVisibility(View.VISIBLE);
            edTo.setVisibility(View.GONE);
            txtTo.setText(String.format("%s", toName));
        } else {
            txtTo.setVisibility(View.GONE);
            edTo.setVisibility(View.VISIBLE);
        }
        // A blank cc leaves the field empty rather than filling it with spaces.
        if (cc != null && !cc.trim().equalsIgnoreCase("")) {
            etCc.setText(cc);
        }
        etSubject.setText(subject);

        try {
            // The attachment name comes from the stored record. For example, type "forms" with
            // booking number B12 gives "B12-FORMS.pdf". Any type other than invoice, estimate or
            // forms is treated as a booking. A failed lookup is caught and leaves the name unset.
            if (type != null && !type.equalsIgnoreCase("")) {
                String fileName;
                if (type.equalsIgnoreCase("invoice")) {
                    fileName = Invoice.getInvoiceByID(invoiceID).getInvoice_number() + ".pdf";
                    txtTitle.setText(getString(R.string.email_invoice));
                } else if (type.equalsIgnoreCase("estimate")) {
                    fileName = Estimate.getEstimateByID(estimate_id).getEstimate_number() + ".pdf";
                    txtTitle.setText(getString(R.string.email_quote));
                } else if (type.equalsIgnoreCase("forms")) {
                    fileName = Booking.getByID(booking_id).getBooking_num() + "-FORMS.pdf";
                    txtTitle.setText(getString(R.string.email_forms));
                } else {
                    fileName = Booking.getByID(booking_id).getBooking_num() + ".pdf";
                    txtTitle.setText(getString(R.string.email_booking));
                }
                tvFileName.setText(fileName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final WebSettings webSettings = wv_body.getSettings();
        webSettings.setDefaultFontSize(15);
        webSettings.setJavaScriptEnabled(true);
        // The body HTML is wrapped in a white-background body tag and loaded with no base URL; a
        // null body leaves the WebView empty.
        if (body != null) {
            final StringBuilder sb = new StringBuilder();
            sb.append("<body style=\"background-color:#ffffff;\"");
            sb.append(" color: #696d6e;>").append(body);
            sb.append("</body>");
            wv_body.loadDataWithBaseURL(null, sb.toString(), "text/html", "UTF-8", null);
        }

        tvFileName.setOnClickListener(v -> {
            // Opens the attachment in an external viewer at the server file path joined with the
            // relative path extra.
            String url = Utils.getLink(RequestWrapper.FILE_PATH, path);
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        });

        ta_back.setOnClickListener(v -> onBackPressed());

        // Clearing the prefilled recipient empties to and shows edTo, so the next send must
        // validate a typed address.
        iv_clear_customer.setOnClickListener(view -> {
            txtTo.setVisibility(View.GONE);
            edTo.setVisibility(View.VISIBLE);
            iv_clear_customer.setVisibility(View.GONE);
            to = "";
        });

        tv_send_email.setOnClickListener(v -> {
            Utils.hideMyKeyboard(v);

            // cc is taken from the field as it currently reads, so editing or emptying the field
            // replaces the Intent value.
            cc = etCc.getText().toString();
            // Whether edTo is visible decides if a typed address is checked. An empty field gets a
            // required error and a malformed one an invalid-address error. Only a valid address is
            // copied into to before sending.
            if (edTo.getVisibility() == View.VISIBLE) {
                if (edTo.getText().toString().equalsIgnoreCase("")) {
                    edTo.setError(getString(R.string.required));
                } else if (!Utils.isValidEmail(edTo.getText().toString())) {
                    edTo.setError(getString(R.string.invalid_email_address));
                } else {
                    edTo.setError(null);
                    to = edTo.getText().toString();
                    SendEmailWithAttachment();
                }
            } else {
                SendEmailWithAttachment();
            }
        });

        llBodySendEmail.setOnClickListener(v -> Utils.hideMyKeyboard(v));
    }

    /**
     * Sends on a new thread. Invoice and estimate go with their own ids, and every other type,
     * forms included, goes as "booking" with booking_id. Only a reply reading "Sent Successfully"
     * (ignoring case and surrounding spaces) gets the success dialog; other messages get the plain
     * dialog. A null reply, or one with no authorisation value, shows nothing.
     */
    public void SendEmailWithAttachment() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                MsgResponse m;
                try {
                    // Set before the request starts so back presses are refused while it is in
                    // flight.
                    isSaving = true;
                    MsgWrapper.showRingProgress(pb_save, tv_send_email);
                    changeSubmitButtonState(false);
                    FormBody.Builder formBody = new FormBody.Builder();
                    if (type.equalsIgnoreCase("invoice")) {
                        formBody.add("id", "" + invoiceID);
                        formBody.add("type", "invoice");
                    } else if (type.equalsIgnoreCase("estimate")) {
                        formBody.add("id", "" + estimate_id);
                        formBody.add("type", "estimate");
                    } else {
                        formBody.add("id", "" + booking_id);
                        formBody.add("type", "booking");
                    }

                    formBody.add("to", to);
                    formBody.add("cc", cc);
                    // The subject is read from the field as edited, while the body is always the
                    // Intent value; both pass through Utils.fixRequestObjects.
                    formBody.add("subject", "" + Utils.fixRequestObjects(etSubject.getText().toString()));
                    formBody.add("body", "" + Utils.fixRequestObjects(body));
                    // The checkbox decides whether the server attaches the PDF; its state is
                    // converted by Utils.boolToInt.
                    formBody.add("pdf_attachment", "" + (Utils.boolToInt(cbAttachment.isChecked())));
                    formBody.add("attachment_full_path", fullPath);
                    m = RequestWrapper.sendEmailContent(formBody);

                    isSaving = false;
                    MsgWrapper.dismissRingProgress(pb_save, tv_send_email);
                    if (m != null) {
                        if (m.getAuthrezed() != null) {
                            if (m.getMsg().trim().equalsIgnoreCase("Sent Successfully")) {
                                showSuccessMessage(m.getMsg());
                            } else {
                                showMessage(m.getMsg());
                            }
                        }
                    }
                } catch (JsonSyntaxException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    changeSubmitButtonState(true);
                    isSaving = false;
                    MsgWrapper.dismissRingProgress(pb_save, tv_send_email);
                    showMsg();
                } catch (Exception e) {
                    changeSubmitButtonState(true);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    isSaving = false;
                    MsgWrapper.dismissRingProgress(pb_save, tv_send_email);
                    showMsg();
                }
                // This runs after success and after either catch, so the button is re-enabled and
                // the spinner hidden on every path out of the try.
                changeSubmitButtonState(true);
                isSaving = false;
                MsgWrapper.dismissRingProgress(pb_save, tv_send_email);
            }
        }).start();
    }

    /**
     * Called when the server reply cannot be parsed as JSON or the request throws.
     */
    public void showMsg() {
        MsgWrapper.MsgWrongFromServer();

    }

    /**
     * Called from the send thread, so the dialog is built on the UI thread. The server message and
     * isSendEmail true are passed as the dialog's arguments.
     */
    public void showMessage(String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle b = new Bundle();
                    b.putBoolean("isSendEmail", true);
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
     * Same as showMessage but also passes isSuccess true.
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
     * Posts the change to the UI thread so the send thread can call it.
     */
    private void changeSubmitButtonState(final boolean isEnable) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_send_email.setEnabled(isEnable);
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void okLister() {
        finish();
    }

    /**
     * While isSaving is set, back shows a "please wait" snackbar instead of closing, so the screen
     * stays open until the send thread clears the flag.
     */
    @Override
    public void onBackPressed() {
        if (isSaving) {
            Snackbar.make(tv_send_email, getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();
        } else {
            finish();
        }
    }
}
