/*
 * Shows one refund and lets the user edit, delete or email it. onCreate takes a serialized Refunds
 * from the "refund" extra, reloads its invoice by id, finds the booking through that invoice or
 * else by the refund's booking id, and sends the user to the contractor dashboard when refund,
 * invoice or booking can't be resolved. setData then fills every view and wires the click
 * handlers; it runs again after an edit returns through request code 33. Deleting and fetching
 * email content run blocking network calls on plain threads; isDeleting, set by the delete thread
 * and read by onBackPressed, keeps the screen open while a delete is in flight.
 */
package au.jallemex.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.AddPaymentResponse;
import au.jallemex.app.api.respone.EmailResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.CustomerContact;
import au.jallemex.app.db.table.Invoice;
import au.jallemex.app.db.table.PaymentType;
import au.jallemex.app.db.table.Refunds;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import okhttp3.FormBody;

/**
 * Colors and buttons depend on whether the refund is approved; the invoice and booking loaded in
 * onCreate must both be non-null before setData runs, since it dereferences them without checks.
 */
public class RefundDetailsActivity extends BaseActivity {
    /**
     * Replaced in onActivityResult with the freshly stored row after an edit, so handlers that
     * read it later see the edited values.
     */
    Refunds refund;
    private Booking booking;
    private Invoice invoice;
    ProgressBar pb_delete, pb_email_invoice;
    RelativeLayout actionBarContainer;
    LinearLayout llBankInfo, rlBankInfoDetails, rlAccountNumberDetails;

    TextView tvBankInfoDetails, tvAccountNumberDetails, tvInvoceAmount;
    CardView cvBookingNum, cvInvoiceNum;
    TextView tvPaymentType;
    TextView tvDescription;
    ImageView tvBack;
    TextView tvAmount;
    TextView tvInvNum;
    TextView tvBookingNum;
    TextView tvInvoiceNum;
    TextView tvPaymentStatus;
    TextView tvDate;
    TextView tvCancelRefund;
    TextView tvEditRefund;
    TextView tvEmail;
    Toolbar myToolbar;
    ScrollView sv_refund_details;
    /**
     * Written by the delete worker thread and read on the main thread by onBackPressed.
     */
    boolean isDeleting = false;

    /**
     * Each failed lookup ends with finish() and return, so setData is never reached for a refund
     * whose booking or invoice is missing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refund_detailes);
        myToolbar = findViewById(R.id.my_toolbar);
        tvBack = findViewById(R.id.actionbar_payment_details_tcaBack);
        tvAmount = findViewById(R.id.actionbar_payment_details_tvAmount);
        tvPaymentStatus = findViewById(R.id.actionbar_payment_details_tvPaymentStatus);


        cvBookingNum = findViewById(R.id.activity_refund_details_cvBookingNum);
        tvInvNum = findViewById(R.id.activity_refund_details_tvInNum);
        tvBookingNum = findViewById(R.id.activity_refund_details_tvBookingNum);
        cvInvoiceNum = findViewById(R.id.activity_refund_details_cvInvoiceNum);
        tvInvoiceNum = findViewById(R.id.activity_refund_details_tvInvoiceNum);
        tvDate = findViewById(R.id.activity_refund_details_tvDate);
        tvPaymentType = findViewById(R.id.activity_refund_details_tvPaymentType);

        tvDescription = findViewById(R.id.activity_refund_details_tvDescription);

        tvEditRefund = findViewById(R.id.activity_refund_details_tvEditRefund);
        tvCancelRefund = findViewById(R.id.activity_refund_details_tvCancelRefund);

        tvInvoceAmount = findViewById(R.id.activity_refund_details_tvAmount);
        tvEmail = findViewById(R.id.activity_refund_details_tvEmail);

        actionBarContainer = findViewById(R.id.actionbar_payment_details_llContainer);

        llBankInfo = findViewById(R.id.activity_refund_details_llBankInfo);
        rlBankInfoDetails = findViewById(R.id.activity_refund_details_rlBankInfoDetails);
        rlAccountNumberDetails = findViewById(R.id.activity_refund_details_rlAccountNumberDetails);
        tvBankInfoDetails = findViewById(R.id.activity_refund_details_tvBankInfoDetails);
        tvAccountNumberDetails = findViewById(R.id.activity_refund_details_tvAccountNumberDetails);


        sv_refund_details = findViewById(R.id.sv_refund_details);
        pb_delete = findViewById(R.id.pb_delete);
        pb_email_invoice = findViewById(R.id.pb_email_invoice);


        setSupportActionBar(myToolbar);
        if (getIntent() != null) {
            try {
                // A wrong extra type raises ClassCastException, which the catch below swallows.
                refund = (Refunds) getIntent().getSerializableExtra("refund");
                if (refund == null) {
                    startActivity(new Intent(this, ContractorDashBoardNew.class));
                    finish();
                    return;
                } else {
                    // The invoice is read from the local table by id, so the view reflects the
                    // stored row and not the copy serialized with the refund.
                    if (refund.getInvoice() != null)
                        invoice = Invoice.getInvoiceByID(refund.getInvoice().getId());

                    if (invoice != null)
                        booking = invoice.getBooking();

                    // Falls back to the refund's own booking id when the invoice has no booking or
                    // the invoice itself was not found.
                    if (booking == null) {
                        booking = Booking.getByID(refund.getBooking_id());
                        // An invoice that is still null at this point also ends the screen, since
                        // setData reads invoice fields unconditionally.
                        if (booking == null || invoice == null) {
                            startActivity(new Intent(this, ContractorDashBoardNew.class));
                            finish();
                            return;
                        }
                    }
                }


            } catch (Exception e) {
                // The error is only printed; setData still runs with whatever fields were resolved
                // before the exception.
                e.printStackTrace();
            }
        }

        setData();

    }

    /**
     * Called from onCreate and again from onActivityResult, so it resets each view's text and
     * visibility and re-registers every listener each time.
     */
    private void setData() {
        // The header total adds the tip to the amount, e.g. amount 50 and tip 5 show the currency
        // prefix followed by 55 as formatted by Utils.precision.
        String refAmount = Utils.setCurrency() + Utils.precision.format(refund.getAmount() + refund.getRefund_tip());
        tvAmount.setText(refAmount);
        String refNum = refund.getReference();
        tvInvNum.setText(refNum);

        String bookingNum = booking.getBooking_num() + " (" + Utils.capitalizeEachWord(booking.getStatus()) + ")";
        tvBookingNum.setText(bookingNum);
        // The previous value is cleared before this booking's id is stored as the last
        // booking-details id in shared preferences.
        SharedPreferenceConstant.clearSPLastBookingDetailsActivityNewBookingID(RefundDetailsActivity.this);
        SharedPreferenceConstant.setLastBookingDetailsActivityNewBookingID(RefundDetailsActivity.this, booking.getId());

        cvBookingNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(RefundDetailsActivity.this, BookingDetailesActivityNew.class);
                i.putExtra("bookingID", booking.getId());
                startActivity(i);
            }
        });


        // With a null invoice type the invoice number text is left as the layout supplied it.
        if (invoice.getInvoice_type() != null) {
            String invoiceNum = "" + invoice.getInvoice_number() + " (" + Utils.capitalizeEachWord(invoice.getInvoice_type() + "") + ")";
            tvInvoiceNum.setText(invoiceNum);
        }

        cvInvoiceNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A merged_invoice_id of 0 means the invoice stands alone and can be opened;
                    // any other value only shows a snackbar saying it is part of a merged invoice.
                    if (invoice.getMerged_invoice_id() == 0) {
                        Intent i = new Intent(RefundDetailsActivity.this, InvoicesDetailesActivity.class);
                        i.putExtra("invoiceID", invoice.getId());
                        startActivity(i);
                    } else {
                        MsgWrapper.showSnackBar(v, MainApplication.sLastActivity.getString(R.string.part_of_merged_invoce));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        if (invoice.getInvoice_type() != null) {
            // Only a closed invoice shows an amount, and it is the booking's paid amount joined as
            // a plain string, not the refund or invoice total.
            if (invoice.getInvoice_type().toString().equalsIgnoreCase("closed")) {
                String invoceAmount = Utils.setCurrency().toString() + booking.getPaid_amount();
                tvInvoceAmount.setVisibility(View.VISIBLE);
                tvInvoceAmount.setText(invoceAmount);
            } else {
                tvInvoceAmount.setVisibility(View.GONE);
            }
        }


        // Chosen once from the approval state, then applied to the header background, the buttons,
        // both progress bars and the status bar below.
        final int colorRef;


        // Unapproved refunds are orange and can be edited or cancelled but not emailed; approved
        // ones are green and can only be emailed.
        if (!refund.getIs_approved()) {
            tvPaymentStatus.setText(getString(R.string.refund_) + getResources().getString(R.string.unapproved));
            colorRef = ContextCompat.getColor(MainApplication.getContext(), R.color.color_material_orange_500);

            tvEmail.setVisibility(View.GONE);
            tvEditRefund.setVisibility(View.VISIBLE);
            tvCancelRefund.setVisibility(View.VISIBLE);
        } else {
            tvPaymentStatus.setText(getString(R.string.refund_) + getResources().getString(R.string.approved));
            colorRef = ContextCompat.getColor(MainApplication.getContext(), R.color.color_material_green_300);


            tvEmail.setVisibility(View.VISIBLE);
            tvEmail.setTextColor(colorRef);
            Utils.setBorderColor(tvEmail, colorRef);

            tvEditRefund.setVisibility(View.GONE);
            tvCancelRefund.setVisibility(View.GONE);
        }


        tvEditRefund.setTextColor(colorRef);

        actionBarContainer.getBackground().setColorFilter(colorRef, PorterDuff.Mode.SRC_ATOP);
        Utils.setBorderColor(tvEditRefund, colorRef);
        Utils.setBackgroundColor(tvCancelRefund, colorRef);

        Utils.setBackgroundColor(pb_delete, colorRef);
        Utils.setBorderColor(pb_email_invoice, colorRef);
        // The status bar color is derived from colorRef by Utils.changeStatusBarColor.
        int statusColor = Utils.changeStatusBarColor(colorRef);
        // setStatusBarColor exists only from API 21; before that the status bar keeps its default
        // color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // The translucent flag must be cleared and system bar backgrounds drawn, otherwise the
            // window ignores setStatusBarColor.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusColor);
        }


        // The received date is formatted by the pattern Utils.getDateFormat(true) returns.
        tvDate.setText(Utils.getDateFormat(true).format(refund.getReceived_date()));
        String paymentType = PaymentType.getPaymentTypeByID(refund.getPayment_type_id());
        tvPaymentType.setText(paymentType);
        // The bank section depends on the displayed payment type name matching "Bank Transfer"
        // case-insensitively; any other name hides the whole block.
        if (tvPaymentType.getText().toString().equalsIgnoreCase("Bank Transfer")) {
            llBankInfo.setVisibility(View.VISIBLE);
            // Text is set before the checks below, which then hide each row whose value is
            // missing.
            tvBankInfoDetails.setText(refund.getBank_code());
            tvAccountNumberDetails.setText(refund.getAccount_number());

            // A null bank code or account number is treated as empty.
            if (refund.getBank_code() == null || refund.getBank_code().equalsIgnoreCase("")) {
                rlBankInfoDetails.setVisibility(View.GONE);
            } else {
                rlBankInfoDetails.setVisibility(View.VISIBLE);
            }

            if (refund.getAccount_number() == null || refund.getAccount_number().equalsIgnoreCase("")) {
                rlAccountNumberDetails.setVisibility(View.GONE);
            } else {
                rlAccountNumberDetails.setVisibility(View.VISIBLE);
            }

        } else {
            llBankInfo.setVisibility(View.GONE);
        }

        // An empty or null description blanks the view, so a cleared description is not left
        // showing after an edit.
        if (refund.getDescription() != null && !refund.getDescription().isEmpty()) {
            tvDescription.setText(Utils.decodeRequestObjects(refund.getDescription()));

        } else {
            tvDescription.setText("");
        }

        // Request code 33 here must match the check in onActivityResult or the edit result is
        // ignored.
        tvEditRefund.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RefundDetailsActivity.this, EditRefundActivity.class);
                intent.putExtra("refund", refund);
                intent.putExtra("bookingID", booking.getId());
                startActivityForResult(intent, 33);
            }
        });

        // Without a connection only the no-internet message is shown and no contact picker opens.
        tvEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (MainApplication.isConnected) {
                    getCustomerContact();
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });


        // Cancelling means deleting the refund on the server, and it goes through a confirmation
        // dialog first.
        tvCancelRefund.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainApplication.isConnected) {
                    try {
                        // The dialog is built on MainApplication.sLastActivity rather than this
                        // activity.
                        final AlertDialog dialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                                .setTitle("" + getResources().getString(R.string.Confirm))
                                .setMessage(getString(R.string.Delete_Refund))
                                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The progress ring replaces the cancel button before
                                        // deleteRefund starts its thread, and the thread's own
                                        // paths dismiss it.
                                        MsgWrapper.showRingProgress(pb_delete, tvCancelRefund);
                                        deleteRefund();
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create();


                        // Button colors are set in onShow because AlertDialog.getButton returns
                        // null until the dialog has been shown.
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {
                                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                positiveButton.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
                                Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                                negativeButton.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));

                            }
                        });
                        dialog.show();
                    } catch (Exception e) {
                        // A failure while building or showing the dialog is printed and recorded
                        // to Crashlytics; nothing is shown to the user.
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }

            }
        });


        // The back arrow routes through onBackPressed so the in-flight delete guard also applies
        // to it.
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Builds two parallel lists, display names and CustomerContact objects, whose positions must
     * line up because the picker's click index is used to pick the contact.
     */
    private void getCustomerContact() {
        try {
            ArrayList<String> customersName = new ArrayList<>();
            ArrayList<CustomerContact> customerContacts = null;
            // With no customer on the booking both lists stay empty and customerContacts stays
            // null, so the picker opens with no entries.
            if (booking.getCustomer() != null) {

                if (booking.getCustomer().getCustomerContacts() != null) {
                    // The contacts are copied into a new list, so the insert at index 0 below goes
                    // into the copy and leaves the customer's collection as it was.
                    customerContacts = new ArrayList<>(booking.getCustomer().getCustomerContacts());
                    for (CustomerContact customerContact : customerContacts) {
                        customersName.add(customerContact.getFirst_name() + " " + customerContact.getLast_name());
                    }
                } else {
                    customerContacts = new ArrayList<>();
                }

                // The customer's own details go first; id -1 marks it as not a saved contact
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
                customerContact.setId(-1);
                // Both lists get their entry at index 0 so they stay aligned; with contacts A and
                // B the names become [customer, A, B] and the contacts [self with id -1, A, B],
                // and tapping row 0 picks self.
                customerContacts.add(0, customerContact);
                // The first row uses the customer's getName, while the contact object holds
                // first_name1 and last_name1, which later form toName.
                customersName.add(0, booking.getCustomer().getName());
            }

            final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(RefundDetailsActivity.this);
            builder.setTitle(getString(R.string.select_customer));

            final ArrayList<CustomerContact> finalCustomerContacts = customerContacts;
            final ArrayAdapter<String> fAdapter = new ArrayAdapter<>(RefundDetailsActivity.this, android.R.layout.simple_list_item_1, customersName);
            builder.setAdapter(fAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Guards the case where there was no customer and the contact list was never
                    // created.
                    if (finalCustomerContacts != null) {

                        CustomerContact customerContact = finalCustomerContacts.get(which);
                        getEmailContent(customerContact);
                    }

                    dialog.dismiss();
                }
            });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Builds the invoice email on a background thread, then opens SendEmailActivity with the
     * returned fields. The progress ring is dismissed once the request returns, whatever the
     * response, and on an exception.
     */
    public void getEmailContent(final CustomerContact customerContact) {
        // The progress ring is shown on the calling thread before the worker starts, so the email
        // button is replaced at once.
        MsgWrapper.showRingProgress(pb_email_invoice, tvEmail);
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FormBody.Builder parameters = new FormBody.Builder();
                    parameters.add("type", "invoice");
                    // The invoice id sent is the booking's invoice from getInvoices, not the
                    // invoice resolved from the refund in onCreate.
                    parameters.add("id", "" + booking.getInvoices().getId());
                    parameters.add("customer_id", "" + booking.getCustomer().getId());
                    // The id -1 set in getCustomerContact marks the customer's own row; for it
                    // only customer_id is sent and no contact id.
                    if (customerContact.getId() != -1)
                        parameters.add("customer_contact_id", "" + customerContact.getId());
                    // A blocking request, which is why this runs on a worker thread.
                    EmailResponse emailResponse = RequestWrapper.getEmailContent(parameters);
                    MsgWrapper.dismissRingProgress(pb_email_invoice, tvEmail);
                    // A null or unauthorized response ends here with only the progress ring
                    // dismissed and no message shown.
                    if (emailResponse != null
                            && emailResponse.getAuthrezed()) {
                        // A server message takes precedence over the result object and is shown as
                        // an error, so no email screen opens.
                        if (emailResponse.getMsg() != null) {
                            MsgWrapper.dismissRingProgress(pb_email_invoice, tvEmail);
                            MsgWrapper.MsgshowErrorDialog(getString(R.string.Error)
                                    , emailResponse.getMsg());

                        } else if (emailResponse.getResultObject() != null) {
                            MsgWrapper.dismissRingProgress(pb_email_invoice, tvEmail);
                            EmailResponse.ResultObject resultObject = emailResponse.getResultObject();
                            String to = resultObject.getTo();
                            String subject = resultObject.getSubject();
                            String body = resultObject.getBody();
                            String fullPath = resultObject.getAttachment_full_path();
                            String path = resultObject.getAttachment();
                            String Cc = resultObject.getCc();

                            // All email fields come from the server response; only the recipient
                            // display name comes from the chosen contact.
                            Intent intent1 = new Intent(MainApplication.sLastActivity, SendEmailActivity.class);
                            intent1.putExtra("invoiceID", booking.getInvoices().getId());
                            intent1.putExtra("path", path);
                            intent1.putExtra("fullPath", fullPath);
                            intent1.putExtra("to", to);
                            intent1.putExtra("cc", Cc);
                            intent1.putExtra("body", body);
                            intent1.putExtra("subject", subject);
                            intent1.putExtra("toName"
                                    , customerContact.getFirst_name() + " " + customerContact.getLast_name());
                            intent1.putExtra("type", "invoice");
                            startActivity(intent1);
                        }
                    }

                } catch (Exception e) {
                    // Any failure is recorded to Crashlytics, the ring is dismissed and the
                    // generic server error message is shown.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    MsgWrapper.dismissRingProgress(pb_email_invoice, tvEmail);
                    showMsg();
                    e.printStackTrace();
                }

            }
        });
        thread.start();
    }

    /**
     * The caller shows the progress ring; this method only starts the worker that removes the
     * refund on the server and then updates local state.
     */
    public void deleteRefund() {

        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Set inside the worker, so a back press in the short gap before the thread starts
                // still closes the screen.
                isDeleting = true;
                try {
                    // Edit and cancel are disabled for the duration of the request so the refund
                    // can't be changed while it is being removed.
                    changeSubmitButtonState(false);
                    // The server call takes both the booking id and the refund id.
                    AddPaymentResponse addRefundResponse = RequestWrapper.removeRefunds(refund.getBooking_id(), refund.getId());
                    if (addRefundResponse != null) {
                        final AddPaymentResponse.ResultObject resObject = addRefundResponse.getResultObject();
                        switch (resObject.getType()) {
                            case success:
                                isDeleting = false;
                                changeSubmitButtonState(true);
                                MsgWrapper.dismissRingProgress(pb_delete, tvCancelRefund);

                                // The local row is deleted only after the server reports success,
                                // so a server error leaves the stored refund in place.
                                Refunds.deleteRefunds(refund.getId());

                                // The success dialog and list refresh run on whatever activity is
                                // current, since this activity finishes right after.
                                if (MainApplication.sLastActivity != null)
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // When the current activity is the refund list, its
                                            // adapter is told the data changed so the deleted row
                                            // disappears.
                                            if (MainApplication.sLastActivity instanceof RefundActivity) {
                                                ((RefundActivity)MainApplication.sLastActivity).refundsAdapter.notifyDataSetChanged();

                                            }

                                            MsgWrapper.MsgshowSuccessDialog("" + resObject.getMessage());
                                        }
                                    });

                                // Finishing from the worker thread closes the details screen once
                                // the server has removed the refund.
                                RefundDetailsActivity.this.finish();
                                break;

                            // The result type itself becomes the dialog title and the server
                            // message its body.
                            case error:
                                isDeleting = false;
                                changeSubmitButtonState(true);
                                MsgWrapper.dismissRingProgress(pb_delete, tvCancelRefund);
                                MsgWrapper.MsgshowErrorDialog("" + resObject.getType(), "" + resObject.getMessage());
                                break;
                        }
                    }
                } catch (Exception e) {
                    // Also reached when the result object is null, because the switch then throws;
                    // the state is reset and the exception recorded.
                    isDeleting = false;
                    changeSubmitButtonState(true);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    MsgWrapper.dismissRingProgress(pb_delete, tvCancelRefund);
                }
                // These run after every outcome, including a null response that the switch never
                // sees, so the ring, the buttons and the back guard are restored each time.
                MsgWrapper.dismissRingProgress(pb_delete, tvCancelRefund);
                isDeleting = false;
                changeSubmitButtonState(true);
            }
        });
        thread.start();
    }

    /**
     * Shows the shared something-went-wrong-on-the-server message; used by the email worker's
     * catch block.
     */
    public void showMsg() {
        MsgWrapper.MsgWrongFromServer();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a successful result with request code 33, the edit flow, is handled; other results
        // are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == 33) {
                // A missing extra yields id 0; if no stored refund matches, the old refund stays
                // and setData is not rerun, though the Saved dialog still shows.
                int refundId = intent.getIntExtra("refund_id", 0);
                MsgWrapper.MsgshowSuccessDialog(getString(R.string.Saved));
                if ((refund = Refunds.getRefundByID(refundId)) != null) {
                    setData();
                }
                // Posted to the scroll view's queue so the scroll to the top runs after the views
                // refreshed by setData are laid out.
                sv_refund_details.post(new Runnable() {
                    @Override
                    public void run() {
                        sv_refund_details.smoothScrollTo(0, 0);
                        sv_refund_details.requestFocus();
                    }
                });
            }
        }
    }

    /**
     * Posts to the UI thread, so the delete worker can call it directly even though it touches
     * views.
     */
    public void changeSubmitButtonState(final boolean isEnable) {
        RefundDetailsActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvEditRefund.setEnabled(isEnable);
                tvCancelRefund.setEnabled(isEnable);
            }
        });
    }

    /**
     * The keyboard is hidden first; finish is called directly rather than the default back
     * handling.
     */
    @Override
    public void onBackPressed() {
        Utils.hideMyKeyboard(tvBack);
        // While a delete is in flight the screen stays open and a please-wait snackbar shows, so
        // the user sees the server's result.
        if (isDeleting)
            Snackbar.make(tvBack, getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();
        else
            finish();
    }

}
