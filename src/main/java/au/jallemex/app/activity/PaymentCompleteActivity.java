/*
 * Shows the result of a finished payment for the booking whose id arrives in the intent, and lets
 * the user view the receipt or email the invoice. onCreate reads the invoice, its first payment
 * and the booking from the local tables, then wires the buttons. The receipt button is wired only
 * when a payment was found. Emailing runs getCustomerContact, which builds a chooser of the
 * customer and its contacts. It then runs getEmailContent, which asks the server for the prepared
 * email on a background thread and opens SendEmailActivity with it.
 */
package au.jallemex.app.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.EmailResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.CustomerContact;
import au.jallemex.app.db.table.Invoice;
import au.jallemex.app.db.table.Payments;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

public class PaymentCompleteActivity extends BaseActivity {

    Toolbar myToolbar;
    TextView taBack,
            tvAmount, btnViewReceipt,tv_currency;
    TextView btnEmailReceipt;
    Invoice invoice;
    /**
     * First payment recorded against the invoice. It stays null when there is no invoice or no
     * payments, and then the receipt button gets no click handler.
     */
    Payments payments;
    int booking_id;
    Booking booking;
    ProgressBar pb_email_invoice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_complete);
        myToolbar = findViewById(R.id.my_toolbar);
        tvAmount = findViewById(R.id.tv_amount);
        btnViewReceipt = findViewById(R.id.btn_view_receipt);
        btnEmailReceipt = findViewById(R.id.btn_email_receipt);
        pb_email_invoice = findViewById(R.id.pb_email_invoice);
        tv_currency = findViewById(R.id.tv_currency);
        setSupportActionBar(myToolbar);
        taBack = findViewById(R.id.ta_back);
        if (getIntent() != null) {
            try {
                // A missing extra yields 0, and 0 is then used as the lookup id for both the
                // invoice and the booking.
                booking_id = getIntent().getIntExtra("booking_id", 0);
                invoice = Invoice.getInvoiceByBookingID(booking_id);
                if (invoice != null) {
                    List<Payments> paymentsArrayList = Payments.getAllPaymentsByInvoiceID(MainApplication.getLoginUser(), invoice.getId());
                    if (paymentsArrayList != null && !paymentsArrayList.isEmpty()) {
                        // Only the first payment in the returned list is shown; any later payments
                        // are ignored here.
                        payments = paymentsArrayList.get(0);
                    }
                }
                booking = Booking.getByID(booking_id);
                tv_currency.setText(Utils.setCurrency());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        taBack.setOnClickListener((View v) -> {
            PaymentCompleteActivity.this.finish();
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        if (payments != null) {
            //Amount
            tvAmount.setText(Utils.precision5.format(( payments.getAmount() + payments.getTip_amount())));

            btnViewReceipt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        //first check if this invoice is part of merged invoice or not . if it is part of merged invoice so not view it's receipt and show Message
                        if (invoice.getMerged_invoice_id() == 0) {
                            Intent getPaymentRecDetails = new Intent(MainApplication.sLastActivity, PaymentDetailsActivity.class);
                            getPaymentRecDetails.putExtra("payment", payments);
                            startActivity(getPaymentRecDetails);
                            // Finishing here takes this screen off the back stack, so going back
                            // from the details screen does not return to it.
                            finish();
                        } else {
                            MsgWrapper.showSnackBar(v, MainApplication.sLastActivity.getString(R.string.part_of_merged_invoce));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        //Email Invoice
        btnEmailReceipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The connection is checked before the chooser is built, so no dialog appears
                // while offline.
                if (MainApplication.isConnected) {
                    getCustomerContact();
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }

            }
        });
    }

    /**
     * Builds two lists that stay at matching positions: the display names for the dialog and the
     * CustomerContact each name stands for. Because they match, the index the dialog returns picks
     * the right contact. When the booking has no customer, the names stay empty and the contacts
     * stay null, so the dialog lists nothing.
     */
    private void getCustomerContact() {
        ArrayList<CustomerContact> finalCustomerContacts = null;
        try {
            ArrayList<String> customersList = new ArrayList<>();

            if (booking.getCustomer() != null) {
                if (booking.getCustomer().getCustomerContacts() != null) {
                    finalCustomerContacts = new ArrayList<>(booking.getCustomer().getCustomerContacts());
                    for (CustomerContact customerContact : finalCustomerContacts) {
                        customersList.add(customerContact.getFirst_name() + " " + customerContact.getLast_name());
                    }
                } else {
                    finalCustomerContacts = new ArrayList<CustomerContact>();
                }

                // The customer itself is offered first, marked with id -1
                CustomerContact c = new CustomerContact();
                c.setFirst_name(booking.getCustomer().getFirst_name1());
                c.setLast_name(booking.getCustomer().getLast_name1());
                c.setPhone1(booking.getCustomer().getPhone1());
                c.setPhone2(booking.getCustomer().getPhone2());
                c.setPhone3(booking.getCustomer().getPhone3());
                c.setMobile1(booking.getCustomer().getMobile1());
                c.setMobile2(booking.getCustomer().getMobile2());
                c.setMobile3(booking.getCustomer().getMobile3());
                c.setEmail1(booking.getCustomer().getEmail1());
                c.setEmail2(booking.getCustomer().getEmail2());
                c.setEmail3(booking.getCustomer().getEmail3());
                c.setId(-1);
                // Both inserts use index 0, so the positions still line up. With contacts A and B
                // the dialog shows the customer name, A, B, and tapping row 0 sends this built
                // contact.
                finalCustomerContacts.add(0, c);

                customersList.add(0, booking.getCustomer().getName());

            }

            AlertDialog.Builder alert = new AlertDialog.Builder(MainApplication.sLastActivity);
            alert.setTitle(getString(R.string.select_customer));
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(MainApplication.sLastActivity, android.R.layout.simple_selectable_list_item
                    , customersList);


            // Copied into a local that is never reassigned so the anonymous listener can capture
            // it.
            ArrayList<CustomerContact> finalCustomerContacts1 = finalCustomerContacts;
            alert.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // This is null only when the booking had no customer, and in that case the
                    // list has no rows to tap.
                    if (finalCustomerContacts1 != null) {
                        getEmailContent(finalCustomerContacts1.get(which));
                    }
                    dialog.dismiss();
                }
            });
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
            // Failures while building the dialog are reported to Crashlytics and no dialog is
            // shown.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * Shows the progress ring, then on a new thread posts the invoice id, the customer id and, for
     * a real contact, its contact id to RequestWrapper.getEmailContent. Each outcome hides the
     * ring. A message shows an error dialog, a result opens SendEmailActivity with the prepared
     * fields, and an empty result or an exception reports a server problem.
     */
    public void getEmailContent(CustomerContact customerContact) {
        MsgWrapper.showRingProgress(pb_email_invoice, btnEmailReceipt);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    FormBody.Builder params = new FormBody.Builder();
                    params.add("type", "invoice");
                    params.add("id", "" + booking.getInvoices().getId());
                    params.add("customer_id", "" + booking.getCustomer().getId());

                    // The -1 id from getCustomerContact means the customer itself, so no contact
                    // id is sent and customer_id alone names the recipient.
                    if (customerContact.getId() != -1)
                        params.add("customer_contact_id", "" + customerContact.getId());

                    EmailResponse emailResponse = RequestWrapper.getEmailContent(params);
                    // When the response is null, unauthorized, or has neither a message nor a
                    // result, the progress ring is dismissed as well.
                    if (emailResponse != null && emailResponse.getAuthrezed()) {
                        // A message wins over a result when the response carries both.
                        if (emailResponse.getMsg() != null) {
                            MsgWrapper.dismissRingProgress(pb_email_invoice, btnEmailReceipt);
                            MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), emailResponse.getMsg());
                        } else if (emailResponse.getResultObject() != null) {
                            MsgWrapper.dismissRingProgress(pb_email_invoice, btnEmailReceipt);
                            EmailResponse.ResultObject resultObject = emailResponse.getResultObject();
                            String to = resultObject.getTo();
                            String subject = resultObject.getSubject();
                            String body = resultObject.getBody();
                            String fullPath = resultObject.getAttachment_full_path();
                            String attachment = resultObject.getAttachment();
                            String cc = resultObject.getCc();
                            Intent sendEmailActivity = new Intent(MainApplication.sLastActivity, SendEmailActivity.class);
                            sendEmailActivity.putExtra("invoiceID", booking.getInvoices().getId());
                            sendEmailActivity.putExtra("path", attachment);
                            sendEmailActivity.putExtra("fullPath", fullPath);
                            sendEmailActivity.putExtra("to", to);
                            sendEmailActivity.putExtra("cc", cc);
                            sendEmailActivity.putExtra("body", body);
                            sendEmailActivity.putExtra("subject", subject);
                            // The recipient name comes from the chosen contact, not from the
                            // server response.
                            sendEmailActivity.putExtra("toName", customerContact.getFirst_name() + " " + customerContact.getLast_name());
                            sendEmailActivity.putExtra("type", "invoice");
                            startActivity(sendEmailActivity);

                        } else {
                            MsgWrapper.dismissRingProgress(pb_email_invoice, btnEmailReceipt);
                            MsgWrapper.MsgWrongFromServer();
                        }

                    } else {
                        MsgWrapper.dismissRingProgress(pb_email_invoice, btnEmailReceipt);
                        // Only a null response shows the server-error message; a non-null response
                        // that is not authorized just hides the ring.
                        if (emailResponse == null)
                            MsgWrapper.MsgWrongFromServer();
                    }
                } catch (Exception e) {
                    // Any failure in building the request or reading the response ends here. The
                    // ring is hidden, so the button is not left in its loading state.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    MsgWrapper.dismissRingProgress(pb_email_invoice, btnEmailReceipt);
                    MsgWrapper.MsgWrongFromServer();
                    e.printStackTrace();
                }

            }
        }).start();
    }

}
