/*
 * Extends the payments-breakdown screen: after the parent's setup, a background thread fetches the
 * booking's contractor share and payments, replaces the locally stored copies, and passes the list
 * to the inherited showPayments on the UI thread. The fields pb_payments, booking_id and
 * share_amount come from the parent and are shared with it. loadPayments is called only after
 * super.onCreate, so whatever the parent prepares there is in place before they are used.
 */
package au.jallemex.app.activity.bookingDetails;

import android.os.Bundle;
import android.view.View;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.activity.BreakDownPaymentsActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.bookingDetails.BookingContractorPaymentResponse;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingContractorPayment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Opened from the job page (online only, and only while none of the booking's payments is
 * assigned to or paid on a contractor invoice). It reads the booking's share and payments fresh
 * from booking-contractor-payment, stores them as the job page does, and shows what of the share
 * is still to be invoiced, laid out like the payments breakdown.
 */
public class AssignInvoiceActivity extends BreakDownPaymentsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadPayments();
    }

    private void loadPayments() {
        // The spinner is shown here on the main thread and hidden by the post at the end of the
        // worker, which runs after a normal return and after a caught exception alike.
        pb_payments.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A blocking network call, so it must stay on the worker thread.
                    final BookingContractorPaymentResponse response = RequestWrapper.getBookingContractorPayment(booking_id);
                    // A null response or a null type leaves the screen without payments and shows
                    // no message; only the spinner is hidden.
                    if (response != null && response.getType() != null) {
                        switch (response.getType()) {
                            case success:
                                // A success without a share object stores nothing and shows
                                // nothing.
                                if (response.getContractorShare() == null) {
                                    break;
                                }
                                share_amount = response.getContractorShare().getContractor_share();
                                Booking.updateBookingContractorShare(booking_id, share_amount);
                                // The booking's stored payments are removed before the fresh ones
                                // are saved, so none the server no longer lists stay behind; a
                                // share with no payments leaves none stored for this booking.
                                BookingContractorPayment.delete(booking_id);
                                final List<BookingContractorPayment> payments = new ArrayList<>();
                                if (response.getContractorShare().getContractor_payments() != null) {
                                    payments.addAll(response.getContractorShare().getContractor_payments());
                                }
                                for (BookingContractorPayment payment : payments) {
                                    // Each payment is tied to this booking before saving, so a
                                    // later delete or read by booking_id finds it.
                                    payment.setBooking_id(booking_id);
                                    BookingContractorPayment.save(payment);
                                }
                                // Views may only be touched on the main thread, so the list is
                                // handed over with a post.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showPayments(payments);
                                    }
                                });
                                break;
                            default:
                                // Any type other than success shows the generic server error
                                // message.
                                MsgWrapper.MsgWrongFromServer();
                                break;
                        }
                    }
                } catch (Exception e) {
                    // The failure is reported and logged; the spinner is still hidden below.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pb_payments.setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }
}
