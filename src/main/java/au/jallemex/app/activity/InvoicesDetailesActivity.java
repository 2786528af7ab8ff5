package au.jallemex.app.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.EditInvoiceNumResposne;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.Estimate;
import au.jallemex.app.db.table.Invoice;
import au.jallemex.app.interfaces.EditBookingCallBack;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonSyntaxException;

/**
 * Screen for a single invoice: the estimate screen (its layout, customer and address, the services
 * of the booking, the price breakdown and the booking callbacks) with the invoice's header, its
 * number change through EditInvNumDialog, its chat and its payments list.
 */
public class InvoicesDetailesActivity extends EstimatesDetailesActivity implements EditInvNumDialogCallback {
    int invoiceID;
    Invoice invoice;

    /**
     * Resolves the invoice and its booking from the "invoiceID" extra, falling back to -1 when it
     * is missing. It must run before afterViews, which reads invoice and booking without null
     * checks.
     */
    @Override
    public void afterInject() {
        try {
            invoiceID = getIntent().getIntExtra("invoiceID", -1);
            invoice = Invoice.getInvoiceByID(invoiceID);
            // If no invoice matches the id, there is nothing to show, so the user is sent to the
            // dashboard and this screen closes.
            if (invoice == null) {
                startActivity(new Intent(this, ContractorDashBoardNew.class));
                finish();
                return;
            }
            if (invoice.getBooking() != null) {
                bookingID = invoice.getBooking().getId();
                booking = Booking.getByID(bookingID);
            }
            // An invoice with no linked booking is treated the same as a missing invoice,
            // because every price and service shown here comes from the booking.
            if (booking == null) {
                startActivity(new Intent(this, ContractorDashBoardNew.class));
                finish();
                return;
            }
            if (MainApplication.getLoginUser() != null) {

                // Field workers who may not see billing info get the plain booking details screen
                // for the same booking instead of this one.
                if (!MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                    Intent newScreenIntent = new Intent(this, BookingDetailesActivityNew.class);
                    newScreenIntent.putExtra("bookingID", booking.getId());
                    startActivity(newScreenIntent);
                    finish();
                }
            }
            // Registers this screen with the shared edit callback, so a successful address edit
            // elsewhere redraws the address shown here.
            EditBookingCallBack.getInstance().setEditBookingListener(new EditBookingCallBack.EditAddressCallBack() {
                @Override
                public void onSuccessEditAddress(Booking booking) {
                    refreshBookingAddress(booking);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is the estimate screen's, so the title is set to the invoice wording here.
        tv_estimate_details.setText(getString(R.string.invoice_details));
    }

    /**
     * The estimate screen's binding runs with an estimate that has no type or number, so it draws
     * the booking, services and prices and leaves the header to the invoice below. Any exception
     * closes the screen, so a partly drawn invoice is never left on screen.
     */
    @Override
    public void afterViews() {
        estimate = new Estimate();
        super.afterViews();
        try {
            // Changing the number needs a connection and a service assigned to the logged user,
            // as on the billing page. The new number comes back through returnInvoiceNum.
            tv_change_estimate_num.setVisibility(View.VISIBLE);
            tv_change_estimate_num.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MainApplication.isConnected) {
                        if (BookingService.canEditBookingIfOneServiceAssignedToLoggedUser(booking.getId())) {
                            try {
                                EditInvNumDialog editInvNumDialog = new EditInvNumDialog();
                                Bundle bundle = new Bundle();
                                bundle.putString("inv_num", invoice.getInvoice_number());
                                editInvNumDialog.setArguments(bundle);
                                editInvNumDialog.show(getSupportFragmentManager(), "dialog");
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        } else {
                            MsgWrapper.showSnackBar(v, getString(R.string.bookings_in_job_requests_can_not_be_edited));
                        }
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            });

            // Theme colour comes from the invoice type, as in the invoice lists; unpaid or a null
            // type keeps colorPrimary. The one value tints the action bar, status label, refresh
            // spinner and add button.
            int imageResourceResultInvoice = ContextCompat.getColor(this, R.color.colorPrimary);
            if (invoice.getInvoice_type() != null) {
                switch (invoice.getInvoice_type()) {
                    case draft:
                        imageResourceResultInvoice = ContextCompat.getColor(this, R.color.invoice_draft);
                        break;
                    case open:
                        imageResourceResultInvoice = ContextCompat.getColor(this, R.color.invoice_open);
                        break;
                    case closed:
                        imageResourceResultInvoice = ContextCompat.getColor(this, R.color.invoice_closed);
                        break;
                    case _void:
                        imageResourceResultInvoice = ContextCompat.getColor(this, R.color.invoice_void_invoice);
                        break;
                    case overdue:
                        imageResourceResultInvoice = ContextCompat.getColor(this, R.color.invoice_overdue);
                        break;
                }
            }

            estimateActivityActionbar.setBackgroundColor(imageResourceResultInvoice);
            tvEstimateStatus.setBackgroundColor(imageResourceResultInvoice);
            srl_estimate_detailes_activity.setColorSchemeColors(imageResourceResultInvoice);
            add_service.setTextColor(imageResourceResultInvoice);
            // The status bar uses a colour derived from the theme colour. Setting the bar colour
            // needs API 21+, and the translucent flag is cleared so the colour actually shows.
            int colorBlack = Utils.changeStatusBarColor(imageResourceResultInvoice);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window2 = getWindow();
                window2.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window2.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window2.setStatusBarColor(colorBlack);
            }
            tvEstimateNumber.setText(invoice.getInvoice_number());

            // The label is the type name with each word capitalised; "_void" drops its underscore.
            if (invoice.getInvoice_type() != null) {
                tvEstimateStatus.setText(Utils.capitalizeEachWord(invoice.getInvoice_type().toString().replace("_", "")));
            }

            ll_chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chat screen is opened against the invoice id with type "invoice", not
                    // against the booking.
                    if (MainApplication.isConnected) {
                        Intent intent = new Intent(MainApplication.sLastActivity, DiscussionBookingActivity.class);
                        intent.putExtra("type", "invoice");
                        intent.putExtra("type_id", invoiceID);
                        MainApplication.sLastActivity.startActivity(intent);
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            });

            // The paid amount opens the list of this invoice's payments.
            tv_paid_amount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(InvoicesDetailesActivity.this, AllPaymentsActivity.class);
                    intent.putExtra("invoiceID", invoiceID);
                    startActivity(intent);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Pull-to-refresh: syncs with the server and reloads the invoice and booking off the UI thread,
     * then redraws them. The spinner is stopped whether or not the reload throws.
     */
    @Override
    public void updatedData() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Utils.getSyncData();
                    invoice = Invoice.getInvoiceByID(invoiceID);
                    bookingID = invoice.getBooking().getId();
                    booking = Booking.getByID(bookingID);
                    if (booking == null) {
                        finish();
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tvEstimateNumber.setText(invoice.getInvoice_number());
                                refreshBookingServices(booking);
                            }
                        });
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                onLoadComplete();
            }
        });
        thread.start();
    }

    /**
     * Sends the number from EditInvNumDialog on a background thread. An error response shows its
     * message inside the dialog and leaves it open; a success saves the returned bookings, shows
     * the new number and closes the dialog.
     */
    @Override
    public void returnInvoiceNum(final String invoiceNum, final EditInvNumDialog dialog) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MsgWrapper.showRingProgress(dialog.progressBar3, dialog.tv_save);
                try {
                    final EditInvoiceNumResposne response = RequestWrapper.getEditInvoiceNum(invoiceNum, invoiceID);
                    MsgWrapper.dismissRingProgress(dialog.progressBar3, dialog.tv_save);
                    if (response != null && response.getType() != null) {
                        switch (response.getType()) {
                            case error:
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.tv_error.setText(response.getMessage());
                                        dialog.tv_error.setVisibility(View.VISIBLE);
                                    }
                                });
                                break;
                            case success:
                                if (response.getResultAllBookingObject() != null && response.getResultAllBookingObject().getBookings() != null
                                        && response.getResultAllBookingObject().getBookings().size() > 0) {
                                    Booking.saveBookings(response.getResultAllBookingObject().getBookings());
                                }
                                invoice = Invoice.getInvoiceByID(invoiceID);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        tvEstimateNumber.setText(invoiceNum);
                                        Snackbar.make(tvEstimateNumber, response.getMessage(), Snackbar.LENGTH_SHORT).show();
                                        dialog.dismiss();
                                    }
                                });
                                break;
                            default:
                                break;
                        }
                    } else {
                        MsgWrapper.MsgWrongFromServer();
                    }
                } catch (JsonSyntaxException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    MsgWrapper.dismissRingProgress(dialog.progressBar3, dialog.tv_save);
                    MsgWrapper.MsgWrongFromServer();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    MsgWrapper.dismissRingProgress(dialog.progressBar3, dialog.tv_save);
                    MsgWrapper.MsgWrongFromServer();
                }
            }
        }).start();
    }
}
