/*
 * Binds outstanding-payment rows in a RecyclerView, each showing how much of the contractor share
 * is paid, the booking number and status, and the invoice number and status in colour. Tapping the
 * booking or invoice area opens its detail screen when the booking is already in the local
 * database. Otherwise, when online, getData fetches the booking on a worker thread, saves it, then
 * opens the screen from a main-looper Handler. While that runs, showRingProgress and
 * dismissRingProgress bracket the request by toggling the row's spinner and clickability and
 * marking the position in sparseEnableDisableArray. onBindViewHolder reads that same array, so a
 * row rebound mid-download keeps its loading state.
 */
package au.jallemex.app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.InvoicesDetailesActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.BookingsOutStandingPayments;
import au.jallemex.app.api.respone.GetAllBookingResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.Invoice;
import au.jallemex.app.dialog.PaymentBreakdownDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

public class OutstandingPaymentsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Kept by reference; item count and each bind read it directly.
     */
    private List<BookingsOutStandingPayments> mDataSet;
    /**
     * Used only for the three payment-status strings; all other lookups and navigation go through
     * MainApplication.sLastActivity.
     */
    private Activity activity;
    /**
     * Keyed by adapter position; a position is true only between showRingProgress and
     * dismissRingProgress, and absent keys read as false.
     */
    private SparseBooleanArray sparseEnableDisableArray = new SparseBooleanArray();

    public OutstandingPaymentsRecyclerViewAdapter(List<BookingsOutStandingPayments> mDataSet,Activity activity) {
        this.mDataSet = mDataSet;
        this.activity = activity;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Creating ViewHolder and inflating item_outstanding_payment_list layout
        View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.item_outstanding_payment_list, parent, false);
        return  new DetailsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // This index selects the data item, keys the loading flag, and is captured by the click
        // listeners for getData.
        final int index = holder.getAdapterPosition();

        final DetailsViewHolder vh = ((DetailsViewHolder)holder);
        final BookingsOutStandingPayments payments = mDataSet.get(index);
        // Both IDs are captured for the listeners; a value of 0 is treated as having nothing to
        // open.
        final int bookingID = payments.getBooking_id();
        final int invoiceID = payments.getInvoice_id();

        try {

            //Setting Partial Payment Layout
            String paidValue=Utils.precision5.format(payments.getTotal_paid());
            String contractorShareValue=Utils.precision5.format(payments.getContractor_share());
            // Produces text of the form "<currency><paid> of <currency><share>", each amount
            // formatted with Utils.precision5.
            String partialPayment = Utils.setCurrency().toString()+paidValue+" of "+Utils.setCurrency().toString()+contractorShareValue;
            vh.tvPartialPaymentValue.setText(partialPayment);
            // Paid 0 means not paid, paid strictly between 0 and the share (e.g. 30 of 100) means
            // partial, and equal means fully paid; only the partial case enables the breakdown
            // link. A total above the share or below zero matches no branch, so the label and link
            // state stay as the recycled view left them.
            if(payments.getTotal_paid() == 0){
                vh.tvPartialPayment.setText(activity.getString(R.string.not_paid));
                vh.tvBreakdown.setEnabled(false);
            }else if (payments.getTotal_paid() > 0 && payments.getTotal_paid() < payments.getContractor_share()){
                vh.tvPartialPayment.setText(activity.getString(R.string.partial_payment));
                vh.tvBreakdown.setEnabled(true);
            }else if(payments.getTotal_paid() == payments.getContractor_share()){
                vh.tvPartialPayment.setText(activity.getString(R.string.fully_paid));
                vh.tvBreakdown.setEnabled(false);
            }

            // This flag is set by showRingProgress while the row's download runs, and cleared by
            // dismissRingProgress when it ends.
            if (sparseEnableDisableArray.get(index)) {
                // Both branches set all three views, because a recycled row may still show the
                // other state from an earlier position.
                vh.pb_loading.setVisibility(View.VISIBLE);
                vh.rlBooking.setEnabled(false);
                vh.rlInvoice.setEnabled(false);
            } else {
                vh.pb_loading.setVisibility(View.GONE);
                vh.rlBooking.setEnabled(true);
                vh.rlInvoice.setEnabled(true);
            }

        }catch (Exception e){
            // Failures are logged and reported to Crashlytics so the booking and invoice sections
            // below still bind.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // The dialog gets the payment's list of payments plus the booking and invoice identifiers,
        // and is shown on sLastActivity's fragment manager; errors are reported, not thrown.
        vh.tvBreakdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    PaymentBreakdownDialog paymentBreakdownDialog = PaymentBreakdownDialog.getInstance(payments.getBookings_payments(), payments.getBooking_num(),
                            payments.getInvoice_num(), payments.getBooking_status(),
                            payments.getInvoice_type(), payments.getInvoice_id(), payments.getBooking_id());
                    paymentBreakdownDialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), "test");

                }catch (Exception e){
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            }
        });

        //Setting Booking Layout
        try {
            //Booking Number
            vh.tvBooking.setText(payments.getBooking_num());

            //Booking Status
            String bookingStatus = "("+ Utils.capitalize(payments.getBooking_status())+")";
            vh.tvBookingStatus.setText(bookingStatus);

            // The returned value goes straight to setTextColor, so getColorByStatus must yield a
            // colour value, not a resource id.
            int statusColor = AllowedBookingStatus.getColorByStatus(payments.getBooking_status());
            vh.tvBookingStatus.setTextColor(statusColor);
        }catch (Exception e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    /* OnClick Listeners of booking part of layout */
        vh.rlBooking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With the booking stored locally, the detail screen opens directly when the ID is
                // non-zero. Otherwise the booking is fetched when online, or an offline dialog is
                // shown.
                if(Booking.getByID(bookingID) != null){
                    if(bookingID != 0){
                        Intent intent = new Intent(MainApplication.sLastActivity, BookingDetailesActivityNew.class);
                        intent.putExtra("bookingID",bookingID);
                        MainApplication.sLastActivity.startActivity(intent);
                    }
                }else{
                    if(MainApplication.isConnected){
                        getData("booking", bookingID, invoiceID, vh , index);
                    }else{
                        MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Offline_mode_title), MainApplication.sLastActivity.getResources().getString(R.string.Offline_mode));
                    }
                }

            }
        });

        // The invoice number is set outside any try block, unlike the other sections.
        vh.tvInvoice.setText(payments.getInvoice_num());

        //Invoice Status
        if(payments.getInvoice_type() != null){
            if(payments.getInvoice_type() == BookingsOutStandingPayments.InvoiceType._void){
                String invoiceStatus = "(" + Utils.capitalize(MainApplication.sLastActivity.getResources().getString(R.string.Void)) + ")";
                vh.tvInvoiceStatus.setText(invoiceStatus);
            }else{
                String invoiceStatus = "("+ Utils.capitalize(payments.getInvoice_type().toString())+")";
                vh.tvInvoiceStatus.setText(invoiceStatus);
            }
        }

        try {
            //Invoice Status Text Color
            final AppCompatActivity appCompatactivity = MainApplication.sLastActivity;
            if(payments.getInvoice_type() != null){
                // Each listed invoice type maps to its own colour resource, resolved against
                // sLastActivity.
                switch (payments.getInvoice_type()) {
                    case open:
                        vh.tvInvoiceStatus.setTextColor(ContextCompat.getColor(appCompatactivity, R.color.invoice_open));
                        break;
                    case closed:
                        vh.tvInvoiceStatus.setTextColor(ContextCompat.getColor(appCompatactivity, R.color.invoice_closed));
                        break;
                    case overdue:
                        vh.tvInvoiceStatus.setTextColor(ContextCompat.getColor(appCompatactivity, R.color.invoice_overdue));
                        break;
                    case draft:
                        vh.tvInvoiceStatus.setTextColor(ContextCompat.getColor(appCompatactivity, R.color.invoice_draft));
                        break;
                    case _void:
                        vh.tvInvoiceStatus.setTextColor(ContextCompat.getColor(appCompatactivity, R.color.invoice_void_invoice));
                        break;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        vh.rlInvoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening an invoice needs the booking stored locally, a non-zero invoice ID, and
                // a local invoice found by booking ID with merged ID 0. A merged invoice shows a
                // snackbar instead, and a missing invoice does nothing.
                if(Booking.getByID(bookingID) != null){
                    if(invoiceID != 0){
                        Invoice invoice  = Invoice.getInvoiceByBookingID(bookingID);
                        if(invoice != null){
                            if(invoice.getMerged_invoice_id() == 0) {
                                Intent intent = new Intent(MainApplication.sLastActivity, InvoicesDetailesActivity.class);
                                intent.putExtra("invoiceID", invoiceID);
                                MainApplication.sLastActivity.startActivity(intent);
                            }else{
                                MsgWrapper.showSnackBar(view, MainApplication.sLastActivity.getString(R.string.part_of_merged_invoce));
                            }
                        }

                    }
                }else{
                    if(MainApplication.isConnected){
                        // The label "invoice" tells getData which screen to open after the fetch.
                        getData("invoice", bookingID, invoiceID, vh, index);
                    }else{
                        MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Offline_mode_title), MainApplication.sLastActivity.getResources().getString(R.string.Offline_mode));
                    }
                }
            }
        });


    }


    /*****************************************************************************************************************************************************
     * ************************************************************ Get Data *****************************************************************************/
    /**
     * Show Loading and disable Click Booking and invoice Layout
     */
    private void showRingProgress(final View pb_booking_loading,final View rlBooking, final View rlInvoice,final int position) {
        // Called from getData's worker thread, so the view changes and the flag update are posted
        // to the UI thread. If sLastActivity is null, nothing changes, including the flag.
        if(MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if(pb_booking_loading != null)
                            pb_booking_loading.setVisibility(View.VISIBLE);
                        if(rlBooking != null)
                            rlBooking.setEnabled(false);
                        if(rlInvoice != null)
                            rlInvoice.setEnabled(false);

                        // Recording the position makes onBindViewHolder show the spinner and
                        // disable both areas if this row is rebound before the download ends.
                        sparseEnableDisableArray.put(position, true);


                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
    }

    /**
     * Dismiss Loading and Enable  Click Booking and invoice Layout
     */
    private void dismissRingProgress(final View pb_booking_loading,final View rlBooking, final View rlInvoice,final int position) {
        // Mirrors showRingProgress on the UI thread: it hides the spinner, re-enables both areas,
        // and removes the position's flag so later binds show the normal state.
        if(MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if(pb_booking_loading != null)
                            pb_booking_loading.setVisibility(View.GONE);
                        if(rlBooking != null)
                            rlBooking.setEnabled(true);
                        if(rlInvoice != null)
                            rlInvoice.setEnabled(true);
                        sparseEnableDisableArray.delete(position);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            });
    }

    /**
     * Get Data From server and save data in db
     * @param type
     * @param bookingID
     * @param invoiceID
     */
    private void getData(final String type, final int bookingID, final int invoiceID, DetailsViewHolder vh, final int index){

        // The network request runs on a new thread; showRingProgress only posts its work, so the
        // spinner appears on the UI thread while the request proceeds here.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                showRingProgress(vh.pb_loading, vh.rlBooking,vh.rlInvoice,index);

                // The booking is requested by bookingID for both "booking" and "invoice" taps.
                // Results are saved only when the response is authorized and has at least one
                // booking, and the code below runs whatever the outcome.
                GetAllBookingResponse allBookingResponse = RequestWrapper.getDataByID(Utils.DiscussionType.booking, bookingID);
                if(allBookingResponse != null && allBookingResponse.getAuthrezed()){
                    GetAllBookingResponse.ResultAllBookingObject resultAllBookingObject = allBookingResponse.getResultAllBookingObject();
                    if(resultAllBookingObject != null){
                        ArrayList<Booking> bookings = resultAllBookingObject.getBookings();
                        if(bookings != null && bookings.size() > 0){
                            Booking.saveBookings(bookings);
                        }
                    }
                }

                // The main-looper Handler moves navigation and dismissal back to the UI thread;
                // the empty message only triggers handleMessage.
                Handler handler = new Handler(Looper.getMainLooper()){
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);

                        // The type is compared case-insensitively with the literals the click
                        // listeners pass in.
                        if(type.equalsIgnoreCase("booking")){
                            if(bookingID != 0){
                                Intent intent = new Intent(MainApplication.sLastActivity, BookingDetailesActivityNew.class);
                                intent.putExtra("bookingID",bookingID);
                                MainApplication.sLastActivity.startActivity(intent);
                            }
                        }else if(type.equalsIgnoreCase("invoice")){
                            if(invoiceID != 0){

                                // Applies the same checks as the direct invoice tap: the invoice
                                // must be found locally and must not be merged.
                                Invoice invoice  = Invoice.getInvoiceByBookingID(bookingID);
                                if(invoice != null){
                                    if(invoice.getMerged_invoice_id() == 0) {
                                        Intent intent = new Intent(MainApplication.sLastActivity, InvoicesDetailesActivity.class);
                                        intent.putExtra("invoiceID", invoiceID);
                                        MainApplication.sLastActivity.startActivity(intent);
                                    }else{
                                        MsgWrapper.showSnackBar(vh.tvInvoice, MainApplication.sLastActivity.getString(R.string.part_of_merged_invoce));
                                    }
                                }

                            }
                        }

                        // Runs after every navigation attempt, whether a screen opened or not, so
                        // the spinner and the position's flag are always cleared.
                        dismissRingProgress(vh.pb_loading, vh.rlBooking,vh.rlInvoice,index);

                    }
                };

                Message message = handler.obtainMessage();
                handler.sendMessage(message);
            }
        });
        thread.start();
    }

    @Override
    public int getItemCount() {
        // One row per outstanding-payment entry.
        return mDataSet.size();
    }

    @Override
    public int getItemViewType(int position) {
        // All rows share view type 0 and a single layout.
        return 0;
    }


    /**
     * Looks up every view of item_outstanding_payment_list once per inflated row; getData passes
     * pb_loading, rlBooking and rlInvoice to the progress methods.
     */
    private class DetailsViewHolder extends RecyclerView.ViewHolder {

        private TextView tvPartialPaymentValue,tvPartialPayment,tvBreakdown;
        private TextView tvBooking,tvBookingStatus;
        private TextView tvInvoice,tvInvoiceStatus;
        /**
         * Typed as ViewGroup, only enabled or disabled here and given click listeners during
         * binding.
         */
        ViewGroup rlBooking, rlInvoice;
        private ProgressBar pb_loading;

        private DetailsViewHolder(final View view) {
            super(view);


            // Getting Partial Payment Layout TexViews
            tvPartialPaymentValue = (TextView) view.findViewById(R.id.item_outstanding_payment_list_tvPartialPaymentValue);
            tvPartialPayment = (TextView) view.findViewById(R.id.item_outstanding_payment_list_tvPartialPayment);
            tvBreakdown = (TextView) view.findViewById(R.id.item_outstanding_payment_list_tvBreakdown);


            // Getting Booking TextViews
            tvBooking = (TextView) view.findViewById(R.id.item_outstanding_payment_list_tvBooking);
            tvBookingStatus = (TextView) view.findViewById(R.id.item_outstanding_payment_list_tvBookingStatus);

            // Getting Invoice TextViews
            tvInvoice = (TextView) view.findViewById(R.id.item_outstanding_payment_list_tvInvoice);
            tvInvoiceStatus = (TextView) view.findViewById(R.id.item_outstanding_payment_list_tvInvoiceStatus);

            rlBooking = (ViewGroup) view.findViewById(R.id.item_outstanding_payment_list_rlBooking);
            rlInvoice = (ViewGroup) view.findViewById(R.id.item_outstanding_payment_list_rlInvoice);

            pb_loading = (ProgressBar) view.findViewById(R.id.pb_loading);

        }
    }

}
