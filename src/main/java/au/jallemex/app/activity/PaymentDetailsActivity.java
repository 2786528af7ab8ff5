/*
 * Shows one payment passed in through the launching Intent and lets the user act on it according
 * to its approval state. onCreate resolves the payment's invoice and booking from the local
 * tables, fills the header, booking and invoice cards, date, type, reference and description, and
 * tints the toolbar, status bar and buttons deep orange for unapproved or green for approved
 * payments. Unapproved payments get an edit button, whose result returns through onActivityResult,
 * and a cancel button that confirms and then deletes through deletePayment on a background thread.
 * Approved payments get a refund button gated by booking and service checks, and an email-receipt
 * button that picks a customer contact and asks the server for email content. The isDeleting flag
 * links the delete thread to onBackPressed, so the screen will not close while a delete is
 * running.
 */
package au.jallemex.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import au.jallemex.app.R;
import au.jallemex.app.Utils.AcceptAndRejectHandler;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.EditPaymentResponse;
import au.jallemex.app.api.respone.EmailResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.CustomerContact;
import au.jallemex.app.db.table.Invoice;
import au.jallemex.app.db.table.Payments;
import au.jallemex.app.dialog.DialogAccessRequestConfirm;
import au.jallemex.app.interfaces.OnAcceptServices;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

import okhttp3.FormBody;

public class PaymentDetailsActivity extends BaseActivity {

    TextView tvDescription;
    ViewGroup rl_description;
    TextView tvDate;
    TextView tvAmount, tvPaymentType, tvPaymentStatus;
    TextView tvBookingNum;
    TextView tvInvoiceNum;
    TextView tvInvoiceAmount;
    TextView tvRefund;
    CardView cvBookingNum;
    CardView cvInvoiceNum;
    TextView tvEmailReceipt;
    ProgressBar pb_delete;
    ProgressBar pb_email_invoice;
    TextView tv_reference;

    /**
     * Resolved once in onCreate; the click listeners and the email flow read these later, and the
     * refund flow may replace booking with a fresh copy.
     */
    private Booking booking;
    private Invoice invoice;
    RelativeLayout actionBarContainer;
    ImageView tvBack;

    Toolbar myToolbar;
    /**
     * Comes from the "payment" Intent extra and is replaced by the edited copy that comes back
     * from EditPaymentActivity.
     */
    Payments payment;
    /**
     * Set to true while the delete request runs on its worker thread; onBackPressed will not
     * finish the screen while it is set.
     */
    boolean isDeleting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_detailes);

        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);

        tvBack = (ImageView) findViewById(R.id.actionbar_payment_details_tcaBack);
        tvAmount = (TextView) findViewById(R.id.actionbar_payment_details_tvAmount);
        tvPaymentStatus = (TextView) findViewById(R.id.actionbar_payment_details_tvPaymentStatus);

        cvBookingNum = (CardView) findViewById(R.id.activity_payment_details_cvBookingNum);
        tvBookingNum = (TextView) findViewById(R.id.activity_payment_details_tvBookingNum);

        cvInvoiceNum = (CardView) findViewById(R.id.activity_payment_details_cvInvoiceNum);
        tvInvoiceNum = (TextView) findViewById(R.id.activity_payment_details_tvInvoiceNum);

        tvDate = (TextView) findViewById(R.id.activity_payment_details_tvDate);

        tvPaymentType = (TextView) findViewById(R.id.activity_payment_details_tvPaymentType);
        tvDescription = (TextView) findViewById(R.id.activity_payment_details_tvDescription);
        rl_description = (ViewGroup) findViewById(R.id.rl_description);
        tvRefund = (TextView) findViewById(R.id.activity_payment_details_tvRefund);
        tvEmailReceipt = (TextView) findViewById(R.id.activity_payment_details_tvEmailReceipt);

        // This is a second amount view in the body, separate from the header amount bound above;
        // it is only shown for closed invoices.
        tvInvoiceAmount = (TextView) findViewById(R.id.activity_payment_details_tvAmount);
        actionBarContainer = (RelativeLayout) findViewById(R.id.actionbar_payment_details_llContainer);
        pb_delete = (ProgressBar) findViewById(R.id.pb_delete);
        pb_email_invoice = (ProgressBar) findViewById(R.id.pb_email_invoice);
      tv_reference = (TextView) findViewById(R.id.tv_reference);

        setSupportActionBar(myToolbar);

        if (getIntent() != null) {
            try {
                // The whole payment arrives as a Serializable extra under "payment"; a missing
                // extra gives null, which takes the redirect branch below.
                payment = (Payments) getIntent().getSerializableExtra("payment");

                if (payment != null) {
                    // The invoice is looked up in the local table by the id of the invoice
                    // embedded in the payment, rather than using the embedded object.
                    if (payment.getInvoice() != null)
                        invoice = Invoice.getInvoiceByID(payment.getInvoice().getId());

                    if (invoice != null) {
                        booking = invoice.getBooking();
                    }

                    // When the invoice gave no booking, the payment's booking_id is tried instead.
                    // The screen needs both an invoice and a booking, so if either is still
                    // missing it opens the dashboard and returns before any field is used.
                    if (booking == null) {
                        booking = Booking.getByID(payment.getBooking_id());

                        if (invoice == null || booking == null) {
                            startActivity(new Intent(PaymentDetailsActivity.this, ContractorDashBoardNew.class));
                            finish();
                            return;
                        }
                    }
                } else {
                    // With no payment there is nothing to show, so control goes to the dashboard
                    // and onCreate stops here.
                    startActivity(new Intent(PaymentDetailsActivity.this, ContractorDashBoardNew.class));
                    finish();
                    return;
                }
            } catch (Exception ex) {
                // A failure while reading the extras or the tables is only printed, and onCreate
                // carries on with whatever was resolved.
                ex.printStackTrace();
            }
        }

        // The header shows amount plus tip. For example, an amount of 50 and a tip of 5 are summed
        // to 55, formatted by Utils.precision and prefixed with the currency from
        // Utils.setCurrency.
        String paymentAmount = Utils.setCurrency() + Utils.precision.format((payment.getAmount() + payment.getTip_amount()));
        tvAmount.setText(paymentAmount);

        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Label format is "<booking number> (<status>)", with the status passed through
        // Utils.capitalizeEachWord.
        String bookingNumberAndStatus = booking.getBooking_num() + " (" + Utils.capitalizeEachWord(booking.getStatus()) + ")";
        tvBookingNum.setText(bookingNumberAndStatus);

        // The stored booking id for the last booking details screen is cleared first and then set
        // to this booking's id.
        SharedPreferenceConstant.clearSPLastBookingDetailsActivityNewBookingID(this);
        SharedPreferenceConstant.setLastBookingDetailsActivityNewBookingID(this, booking.getId());

        // Tapping the booking card opens the booking details screen for this booking under the
        // "bookingID" extra.
        cvBookingNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PaymentDetailsActivity.this, BookingDetailesActivityNew.class);
                intent.putExtra("bookingID", booking.getId());
                startActivity(intent);
            }
        });

        // The invoice label is set only when the invoice has a type; otherwise the view keeps its
        // layout text. The type is turned into text with string concatenation because it is not
        // used as a String here.
        if (invoice.getInvoice_type() != null) {
            String invoiceNumber = invoice.getInvoice_number() + " (" + Utils.capitalizeEachWord("" + invoice.getInvoice_type()) + ")";

            tvInvoiceNum.setText(invoiceNumber);
        }

        cvInvoiceNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // invoices that are part of a merged invoice can't be opened
                try {
                    // A merged_invoice_id of 0 on the booking's invoice lets the invoice screen
                    // open with this screen's invoice id. Any exception, such as a booking with no
                    // invoice, is printed and the tap does nothing.
                    if (booking.getInvoices().getMerged_invoice_id() == 0) {
                        Intent intent = new Intent(PaymentDetailsActivity.this, InvoicesDetailesActivity.class);
                        intent.putExtra("invoiceID", invoice.getId());
                        startActivity(intent);
                    } else
                        MsgWrapper.showSnackBar(v, MainApplication.sLastActivity.getString(R.string.part_of_merged_invoce));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        if (invoice.getInvoice_type() != null) {

            // The body amount row appears only for invoices of type "closed", matched
            // case-insensitively, and shows the same amount-plus-tip text as the header. When the
            // type is null the row keeps its layout visibility.
            if (invoice.getInvoice_type().toString().equalsIgnoreCase("closed")) {
                tvInvoiceAmount.setVisibility(View.VISIBLE);

                tvInvoiceAmount.setText(paymentAmount);
            } else {
                tvInvoiceAmount.setVisibility(View.GONE);
            }
        }

        // One colour, picked by approval state, is reused below for the toolbar, the status bar,
        // the button borders and the progress bars.
        int paymentColor;
        // Unapproved payments turn the refund button into "Edit payment" and the email button into
        // "Cancel payment".
        if (!payment.getIs_approved()) {
            String paymentStatus = getString(R.string.payment_) + getResources().getString(R.string.unapproved);
            tvPaymentStatus.setText(paymentStatus);
            paymentColor = ContextCompat.getColor(MainApplication.getContext(), R.color.color_deep_orange_accent_400);
            tvRefund.setText(getString(R.string.edit_payment).toUpperCase());

            tvRefund.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MainApplication.isConnected) {
                        Intent intent = new Intent(PaymentDetailsActivity.this, EditPaymentActivity.class);
                        intent.putExtra("invoiceID", invoice.getId());

                        intent.putExtra("paymentID", payment.getId());
                        // Request code 1000 matches the onActivityResult branch that refreshes the
                        // displayed fields from the edited payment.
                        startActivityForResult(intent, 1000);
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            });

            tvEmailReceipt.setText(getString(R.string.cancel_payment));
            tvEmailReceipt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelPayment();
                }
            });
            // The cancel button is drawn filled, with white text on the status colour; the
            // approved branch draws its button as an outline instead.
            tvEmailReceipt.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_white));
            Utils.setBackgroundColor(tvEmailReceipt, paymentColor);

        } else {
            // Approved payments keep the refund button's layout label and use it to start a
            // refund.
            String paymentStatus = getString(R.string.payment_) + getResources().getString(R.string.approved);
            tvPaymentStatus.setText(paymentStatus);
            paymentColor = ContextCompat.getColor(MainApplication.getContext(), R.color.color_material_green_300);
            tvRefund.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The refund checks run in a fixed order: connectivity, the service-assignment
                    // check, the services-accepted check, a positive paid amount, then
                    // Utils.editRulesNew. Each failure ends with its own message or dialog.
                    if (MainApplication.isConnected) {
                        //if there is one service assigned to the logged user allow edit
                        if (BookingService.canEditBookingIfOneServiceAssignedToLoggedUser(booking.getId())) {

                            if(BookingService.canEditBookingIfServicesIsAccepted(booking.getId())){

                                if (booking.getPaid_amount() > 0) {
                                    // When Utils.editRulesNew allows it, AddRefundActivity opens
                                    // with request code 22. Otherwise a DialogAccessRequestConfirm
                                    // is shown with the booking id and is_refund set to 1.
                                    if (Utils.editRulesNew(booking)) {
                                        //add refund
                                        Intent intent = new Intent(PaymentDetailsActivity.this, AddRefundActivity.class);
                                        intent.putExtra("bookingID", booking.getId());
                                        // The invoice id passed here comes from the booking's
                                        // invoice, not from the invoice resolved in onCreate.
                                        intent.putExtra("invoiceID", booking.getInvoices().getId());

                                        startActivityForResult(intent, 22);
                                    } else if (MainApplication.isConnected) {
                                        try {
                                            DialogAccessRequestConfirm alertDialog = new DialogAccessRequestConfirm();
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("booking_id", booking.getId());
                                            bundle.putInt("is_refund", 1);
                                            alertDialog.setArguments(bundle);
                                            alertDialog.show(getSupportFragmentManager(), "AccessRequestConfirm");
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(ex);
                                        }
                                    } else {
                                        MsgWrapper.MsgInternetIsOfflineRequestAccess();
                                    }
                                } else {
                                    // A paid amount of 0 or less means there is nothing to refund,
                                    // so an alert is shown instead.
                                    MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.Alert), getResources().getString(R.string.invoice_have_no_payments));

                                }
                            }else{
                                try {
                                    // The duration is fixed at 4000 ms instead of the LENGTH_LONG
                                    // default, and the text may wrap to 3 lines so the longer
                                    // message stays readable.
                                    Snackbar snackbar = Snackbar.make(v, MainApplication.sLastActivity.getString(R.string.services_must_be_accepted), Snackbar.LENGTH_LONG).setDuration(4000);
                                    TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                                    textView.setMaxLines(3);

                                    snackbar.setAction(R.string.accept, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                // The Accept action asks the handler to accept the
                                                // rejected services. On success, the booking is
                                                // reloaded from the local table on the UI thread so
                                                // the next refund tap checks fresh data.
                                                new AcceptAndRejectHandler(booking.getId(), MainApplication.sLastActivity).acceptTheRejectedServices(new OnAcceptServices() {
                                                    @Override
                                                    public void onSuccess() {

                                                        if (MainApplication.sLastActivity != null) {

                                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {

                                                                    booking = Booking.getByID(booking.getId());
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(ex);
                                            }
                                        }
                                    });
                                    // The action text takes the colour of the booking's status; an
                                    // empty status string is used when booking is null.
                                    String bookingStatus = "";
                                    if (booking != null)
                                        bookingStatus = booking.getStatus();

                                    int color = AllowedBookingStatus.getColorByStatus(bookingStatus);
                                    snackbar.setActionTextColor(color);

                                    snackbar.show();

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(ex);
                                }
                            }
                        } else {
                            // When the service-assignment check fails, only a snackbar is shown
                            // and no refund flow starts.
                            MsgWrapper.showSnackBar(v, getString(R.string.bookings_in_job_requests_can_not_be_edited));
                        }
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            });

            // The email receipt needs a connection because the contact choice leads to a server
            // request in getEmailContent.
            tvEmailReceipt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MainApplication.isConnected) {
                        getCustomerContact();
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            });

            tvEmailReceipt.setTextColor(paymentColor);
            Utils.setBorderColor(tvEmailReceipt, paymentColor);
        }

        // These steps apply to both states: the refund text and border, the filled delete progress
        // bar, the outlined email progress bar and the toolbar background, which is tinted with
        // SRC_ATOP so the drawable keeps its shape.
        tvRefund.setTextColor(paymentColor);

        //set toolbar color
        actionBarContainer.getBackground().setColorFilter(paymentColor, PorterDuff.Mode.SRC_ATOP);

        Utils.setBorderColor(tvRefund, paymentColor);
        Utils.setBackgroundColor(pb_delete, paymentColor);
        Utils.setBorderColor(pb_email_invoice, paymentColor);

        //Change status bar color
        int statusBar = Utils.changeStatusBarColor(paymentColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window tmpWindow = getWindow();
            tmpWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            tmpWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            tmpWindow.setStatusBarColor(statusBar);
        }

        // The received date is formatted with Utils.getDateFormat(true). Type and reference are
        // set straight from the payment.
        String paymentDate = Utils.getDateFormat(true).format(payment.getReceived_date());
        tvDate.setText(paymentDate);
        tvPaymentType.setText(payment.getPayment_type());
        tv_reference.setText(payment.getReference());

        // The description section is shown only when the description has text after trimming; its
        // text is passed through Utils.decodeRequestObjects before display.
        if (payment.getDescription() != null && !payment.getDescription().trim().isEmpty()) {
            rl_description.setVisibility(View.VISIBLE);
            tvDescription.setText(Utils.decodeRequestObjects(payment.getDescription()));

        } else
            rl_description.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled. Code 1000 comes from the edit screen and code 22
        // from the refund screen; cancelled results leave the screen as it is.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1000) {

                // The edit screen returns the updated payment under "payment", and it replaces the
                // field so later actions, such as delete, use it. Only the text fields are
                // refreshed; the status, colours and button handlers set in onCreate stay as they
                // were.
                payment = (Payments) data.getSerializableExtra("payment");

                String paymentAmount = Utils.setCurrency() + Utils.precision.format((payment.getAmount() + payment.getTip_amount()));
                tvAmount.setText(paymentAmount);

                String paymentDate = Utils.getDateFormat(true).format(payment.getReceived_date());
                tvDate.setText(paymentDate);

                tvPaymentType.setText(payment.getPayment_type());

                if (payment.getDescription() != null && !payment.getDescription().trim().isEmpty()) {
                    rl_description.setVisibility(View.VISIBLE);
                    tvDescription.setText(Utils.decodeRequestObjects(payment.getDescription()));

                } else
                    rl_description.setVisibility(View.GONE);
                tv_reference.setText(payment.getReference());
            } else if (requestCode == 22) {
                // The refund screen's "message" extra is shown in a success alert.
                String message = data.getStringExtra("message");
                MsgWrapper.showAlertDialog(getString(R.string.Success), message, this);

            }
        }

    }

    /**
     * Builds two lists in the same order: display names for the picker, and CustomerContact
     * objects to send. The booking's customer is inserted at index 0 of both, so a tapped row
     * index picks the matching contact. With no customer both stay empty and the object list stays
     * null.
     */
    private void getCustomerContact() {
        ArrayList finalCustomerContacts = null;
        try {
            ArrayList<CustomerContact> tempContact = null;

            final ArrayList<String> customerContacts = new ArrayList<>();
            if (booking.getCustomer() != null) {

                if (booking.getCustomer().getCustomerContacts() != null) {
                    // The contacts are copied into a new list, so inserting the customer row below
                    // does not change the booking's own contact collection.
                    tempContact = new ArrayList<>(booking.getCustomer().getCustomerContacts());

                    for (CustomerContact contact : tempContact) {
                        customerContacts.add(contact.getFirst_name() + " " + contact.getLast_name());
                    }

                    finalCustomerContacts = tempContact;
                } else {
                    tempContact = new ArrayList<>();
                    finalCustomerContacts = tempContact;
                }

                // The customer record is wrapped as a CustomerContact from its first_name1,
                // last_name1, phone, mobile and email fields, so the picker can treat it like any
                // other contact.
                CustomerContact customerContact = new CustomerContact();
                customerContact.setFirst_name(booking.getCustomer().getFirst_name1());
                customerContact.setLast_name(booking.getCustomer().getLast_name1());
                customerContact.setPhone1(booking.getCustomer().getPhone1());
                customerContact.setPhone2(booking.getCustomer().getPhone2());
                customerContact.setPhone3(booking.getCustomer().getPhone3());
                customerContact.setMobile1(booking.getCustomer().getMobile1());
                customerContact.setMobile2(booking.getCustomer().getMobile2());
                customerContact.setMobile3(booking.getCustomer().getMobile3());
                customerContact.setEmail1(booking.getCustomer().getEmail1());
                customerContact.setEmail2(booking.getCustomer().getEmail2());
                customerContact.setEmail3(booking.getCustomer().getEmail3());

                // the customer itself is listed first, marked by id -1
                customerContact.setId(-1);
                tempContact.add(0, customerContact);

                // The customer's row is labelled with getName(), while contact rows use first and
                // last name.
                customerContacts.add(0, booking.getCustomer().getName());
            }

            // The dialog is built on the activity that MainApplication holds as sLastActivity, not
            // on this activity.
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MainApplication.sLastActivity);
            builder.setTitle(getString(R.string.select_customer));
            // A second local is needed because finalCustomerContacts is assigned more than once,
            // so the anonymous listener cannot capture it; this copy is effectively final.
            ArrayList finalCustomerContacts1 = finalCustomerContacts;
            builder.setAdapter(new ArrayAdapter<String>(MainApplication.sLastActivity, R.layout.simple_selectable_list_item, customerContacts), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    if (finalCustomerContacts1 != null) {
                        // The tapped index is used directly in the contact list, which relies on
                        // both lists having the same order; the null check covers a booking
                        // without a customer.
                        CustomerContact item_out = (CustomerContact) finalCustomerContacts1.get(item);

                        getEmailContent(item_out);
                    }
                    dialog.dismiss();
                }
            });

            builder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Shows the ring progress in place of the email button, then posts the request on a worker
     * thread. The form sends type "invoice", the booking's invoice id and the customer id, plus
     * customer_contact_id only for real contacts. An authorized reply with a message shows an
     * error dialog, one with a result object opens SendEmailActivity, and a null reply or empty
     * content shows the generic server message.
     */
    public void getEmailContent(final CustomerContact customerContact) {
        MsgWrapper.showRingProgress(pb_email_invoice, tvEmailReceipt);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FormBody.Builder formBody = new FormBody.Builder();
                    formBody.add("type", "invoice");
                    formBody.add("id", "" + booking.getInvoices().getId());
                    formBody.add("customer_id", "" + booking.getCustomer().getId());

                    // The id -1 marks the customer row built in getCustomerContact, so no contact
                    // id is sent and the server works from customer_id alone.
                    if (customerContact.getId() != -1) {
                        formBody.add("customer_contact_id", "" + customerContact.getId());
                    }

                    EmailResponse emailResponse = RequestWrapper.getEmailContent(formBody);
                    // The progress is dismissed as soon as the request returns, before the reply
                    // is examined, so each outcome below starts with the button restored.
                    MsgWrapper.dismissRingProgress(pb_email_invoice, tvEmailReceipt);

                    if (emailResponse != null && emailResponse.getAuthrezed()) {
                        if (emailResponse.getMsg() != null) {

                            MsgWrapper.dismissRingProgress(pb_email_invoice, tvEmailReceipt);
                            MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), emailResponse.getMsg());
                        } else if (emailResponse.getResultObject() != null) {
                            MsgWrapper.dismissRingProgress(pb_email_invoice, tvEmailReceipt);
                            EmailResponse.ResultObject resultObject = emailResponse.getResultObject();

                            String emailTo = resultObject.getTo();
                            String emailSubject = resultObject.getSubject();
                            String emailBody = resultObject.getBody();
                            String emailFullPath = resultObject.getAttachment_full_path();
                            String emailPath = resultObject.getAttachment();
                            String emailCC = resultObject.getCc();

                            // The server's to, cc, subject, body and attachment paths are passed
                            // to SendEmailActivity, which is started from the sLastActivity
                            // context.
                            Intent intent = new Intent(MainApplication.sLastActivity, SendEmailActivity.class);
                            intent.putExtra("invoiceID", booking.getInvoices().getId());
                            intent.putExtra("path", emailPath);
                            intent.putExtra("fullPath", emailFullPath);
                            intent.putExtra("to", emailTo);
                            intent.putExtra("cc", emailCC);
                            intent.putExtra("body", emailBody);
                            intent.putExtra("subject", emailSubject);
                            //The name of the recipient
                            intent.putExtra("toName", customerContact.getFirst_name() + " " + customerContact.getLast_name());
                            intent.putExtra("type", "invoice");

                            startActivity(intent);
                        } else {
                            showMsg();
                        }
                    } else if (emailResponse == null) {
                        showMsg();
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    MsgWrapper.dismissRingProgress(pb_email_invoice, tvEmailReceipt);
                    showMsg();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Shows the generic "something went wrong on the server" message through MsgWrapper; it is
     * used for null, empty or failed replies.
     */
    public void showMsg() {
        MsgWrapper.MsgWrongFromServer();
    }

    /**
     * Runs the delete on a worker thread. It first sets isDeleting and disables both buttons, then
     * asks the server to remove the payment by booking id and payment id. A success type deletes
     * the local row, removes the item from the payments list when that list is the current
     * activity, shows the server message and finishes the screen. An error type shows the type and
     * message in an error dialog; a null reply or a null type takes neither branch.
     */
    public void deletePayment() {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                EditPaymentResponse deletePaymentResponse;
                try {

                    isDeleting = true;

                    changeSubmitButtonState(false);

                    deletePaymentResponse = RequestWrapper.removePayments(payment.getBooking_id(), payment.getId());
                    if (deletePaymentResponse != null && deletePaymentResponse.getType() != null) {

                        switch (deletePaymentResponse.getType()) {
                            case success:

                                changeSubmitButtonState(true);

                                isDeleting = false;
                                MsgWrapper.dismissRingProgress(pb_delete, tvEmailReceipt);

                                // The local row is removed only after the server reports success,
                                // so a failed request leaves the local data matching the server.
                                Payments.deletePayments(payment.getId());

                                if (MainApplication.sLastActivity != null) {

                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // The list item is removed only when the activity held
                                            // in sLastActivity is an AllPaymentsActivity.
                                            if (MainApplication.sLastActivity instanceof AllPaymentsActivity)
                                                ((AllPaymentsActivity) MainApplication.sLastActivity).removeItem(payment);

                                            MsgWrapper.MsgshowSuccessDialog("" + deletePaymentResponse.getMsg());
                                            finish();
                                        }
                                    });
                                }
                                break;
                            case error:
                                changeSubmitButtonState(true);
                                isDeleting = false;

                                MsgWrapper.dismissRingProgress(pb_delete, tvEmailReceipt);

                                if (MainApplication.sLastActivity != null) {

                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            MsgWrapper.MsgshowErrorDialog("" + deletePaymentResponse.getType(), "" + deletePaymentResponse.getMsg());
                                        }
                                    });
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } catch (JsonSyntaxException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    showMsg();
                    isDeleting = false;
                    changeSubmitButtonState(true);
                    MsgWrapper.dismissRingProgress(pb_delete, tvEmailReceipt);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    isDeleting = false;
                    changeSubmitButtonState(true);
                    MsgWrapper.dismissRingProgress(pb_delete, tvEmailReceipt);
                }
                // Reached after the try and both catch blocks, so the flag, the buttons and the
                // progress are reset however the request ended.
                isDeleting = false;
                changeSubmitButtonState(true);
                MsgWrapper.dismissRingProgress(pb_delete, tvEmailReceipt);
            }
        });
        t.start();
    }

    /**
     * Needs a connection; otherwise the no-internet message is shown. The delete runs only after
     * the user confirms, and the positive button shows the ring progress on pb_delete before
     * starting deletePayment.
     */
    private void cancelPayment() {
        if (MainApplication.isConnected) {

            try {
                final AlertDialog deleteDialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                        .setTitle(getResources().getString(R.string.Confirm))
                        .setMessage(getString(R.string.Delete_Payments))
                        .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                MsgWrapper.showRingProgress(pb_delete, tvEmailReceipt);

                                deletePayment();

                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).create();

                // The button colours are set in the show listener because AlertDialog.getButton
                // returns null until the dialog has been shown.
                deleteDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialog) {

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
            MsgWrapper.MsgNoInternetConnection();
        }
    }

    /**
     * Posts to the UI thread, so the delete worker thread can enable or disable both action
     * buttons.
     */
    public void changeSubmitButtonState(final boolean isEnable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvRefund.setEnabled(isEnable);
                tvEmailReceipt.setEnabled(isEnable);
            }
        });
    }

    /**
     * The back arrow also comes here. The keyboard is hidden first, and while a delete is running
     * the user gets a "please wait" snackbar and the screen stays open.
     */
    @Override
    public void onBackPressed() {

        Utils.hideMyKeyboard(tvBack);

        if (isDeleting) {
            Snackbar.make(tvBack, getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();
        } else {
            finish();
        }
    }
}
