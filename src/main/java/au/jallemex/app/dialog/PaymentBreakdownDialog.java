/*
 * Shows the payment breakdown for a booking and its invoice in a full-screen dialog, with cards
 * that open the booking or invoice screen. getInstance puts every value both into the argument
 * Bundle and into fields through setData. onCreate reloads the fields from the Bundle only on
 * recreation, and onCreateDialog reads them to fill the header, colour the statuses and give the
 * payment list to BreakDownPaymentsAdapter. Tapping a card uses the locally stored booking when
 * there is one. Otherwise getData fetches the booking on a background thread and opens the screen
 * after saving it. Navigation and messages go through MainApplication.sLastActivity.
 */
package au.jallemex.app.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.InvoicesDetailesActivity;
import au.jallemex.app.adapter.BreakDownPaymentsAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.BookingsOutStandingPayments;
import au.jallemex.app.api.respone.GetAllBookingResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.Invoice;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;

public class PaymentBreakdownDialog extends DialogFragment {
    private Toolbar toolbar;
    private IconTextView itvBack;
    /**
     * setData replaces this list, so the empty default lasts only until then.
     */
    private ArrayList<BookingsOutStandingPayments.Payments> payments = new ArrayList<>();
    private RecyclerView rv_breakdown_payments;
    BreakDownPaymentsAdapter adapter;
    private String booking_num, invoice_num, booking_status;
    private BookingsOutStandingPayments.InvoiceType invoice_status;
    private TextView tv_invoice_status, tv_invoice_num, tv_booking_status, tv_booking_num;
    private CardView cv_invoice, cv_booking;
    /**
     * The click handlers and getData treat zero as no id.
     */
    private int invoice_id, booking_id;


    public static PaymentBreakdownDialog getInstance(ArrayList<BookingsOutStandingPayments.Payments> payments, String booking_num, String invoice_num, String booking_status,
                                             BookingsOutStandingPayments.InvoiceType invoice_status, int invoice_id, int booking_id) {
        PaymentBreakdownDialog f = new PaymentBreakdownDialog();
        // The fragment keeps this Bundle across recreation, which lets onCreate restore the
        // fields. The direct setData call below covers the first creation, when onCreate skips the
        // restore.
        Bundle args = new Bundle();
        // Stored as a Serializable, so the list's elements must also serialize for the state to be
        // saved.
        args.putSerializable("payments", payments);
        args.putString("booking_num", booking_num);
        args.putString("invoice_num", invoice_num);
        args.putString("booking_status", booking_status);
        args.putSerializable("invoice_status", invoice_status);
        args.putInt("invoice_id", invoice_id);
        args.putInt("booking_id", booking_id);
        f.setArguments(args);
        f.setData(payments, booking_num, invoice_num, booking_status, invoice_status, invoice_id, booking_id);
        return f;

    }

    public void setData(ArrayList<BookingsOutStandingPayments.Payments> payments, String booking_num, String invoice_num, String booking_status,
                        BookingsOutStandingPayments.InvoiceType invoice_status, int invoice_id, int booking_id) {
        this.payments = payments;
        this.booking_num = booking_num;
        this.invoice_num = invoice_num;
        this.booking_status = booking_status;
        this.invoice_status = invoice_status;
        this.invoice_id = invoice_id;
        this.booking_id = booking_id;

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog().getWindow() != null)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // On first creation the fields already hold the getInstance values. The Bundle is read
        // only when a restored fragment starts with empty fields.
        if (savedInstanceState != null && args != null)
            setData((ArrayList<BookingsOutStandingPayments.Payments>) args.getSerializable("payments"), args.getString("booking_num"), args.getString("invoice_num"), args.getString("booking_status"),
                    (BookingsOutStandingPayments.InvoiceType) args.getSerializable("invoice_status"), args.getInt("invoice_id"), args.getInt("booking_id"));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View v = View.inflate(getActivity(), R.layout.dialog_payment_break_down, null);
        toolbar = v.findViewById(R.id.fragment_payments_breakdown_toolbar);
        itvBack = v.findViewById(R.id.fragment_payments_breakdown_itvBack);
        rv_breakdown_payments = v.findViewById(R.id.rv_breakdown_payments);
        tv_invoice_status = v.findViewById(R.id.tv_invoice_status);
        tv_invoice_num = v.findViewById(R.id.tv_invoice_num);
        tv_booking_status = v.findViewById(R.id.tv_booking_status);
        tv_booking_num = v.findViewById(R.id.tv_booking_num);
        cv_invoice = v.findViewById(R.id.cv_invoice);
        cv_booking = v.findViewById(R.id.cv_booking);
        String status_text;

        AppCompatActivity context = MainApplication.sLastActivity;

        try {
            tv_booking_num.setText(booking_num);
            // The booking status is capitalized and wrapped in parentheses before it is shown.
            status_text = "(" + Utils.capitalize(booking_status) + ")";
            tv_booking_status.setText(status_text);
            try {

                // If the colour lookup throws, the text keeps its current colour and the rest of
                // the header is still filled in.
                int color = 0;
                color = AllowedBookingStatus.getColorByStatus(booking_status);

                tv_booking_status.setTextColor(color);
            } catch (Exception e) {
                e.printStackTrace();
            }

            tv_invoice_num.setText(invoice_num);
            // With a null invoice number the invoice status text is not set.
            if (invoice_num != null) {
                // The void case takes its label from the R.string.Void resource instead of the
                // enum's toString.
                if (invoice_status == BookingsOutStandingPayments.InvoiceType._void) {
                    status_text = "(" + Utils.capitalize(MainApplication.sLastActivity.getResources().getString(R.string.Void)) + ")";
                } else {
                    status_text = "(" + Utils.capitalize(invoice_status.toString()) + ")";
                }


                tv_invoice_status.setText(status_text);
            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }


        // The colour is set in its own try block, so a failure while setting the texts above does
        // not stop it. A status with no case here keeps the current colour.
        try {
            // The null check keeps the switch from being reached with no status.
            if (invoice_status != null) {
                switch (invoice_status) {
                    case open:
                        tv_invoice_status.setTextColor(ContextCompat.getColor(context, R.color.invoice_open));
                        break;
                    case closed:
                        tv_invoice_status.setTextColor(ContextCompat.getColor(context, R.color.invoice_closed));
                        break;
                    case overdue:
                        tv_invoice_status.setTextColor(ContextCompat.getColor(context, R.color.invoice_overdue));
                        break;
                    case draft:
                        tv_invoice_status.setTextColor(ContextCompat.getColor(context, R.color.invoice_draft));
                        break;
                    case _void:
                        tv_invoice_status.setTextColor(ContextCompat.getColor(context, R.color.invoice_void_invoice));
                        break;

                }
            }


        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }


        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        rv_breakdown_payments.setLayoutManager(manager);
        // The adapter gets the payments list exactly as setData left it.
        adapter = new BreakDownPaymentsAdapter(payments, getActivity());
        rv_breakdown_payments.setAdapter(adapter);

        // dismissAllowingStateLoss closes the dialog even after state has been saved, when plain
        // dismiss() would throw.
        itvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PaymentBreakdownDialog.this.dismissAllowingStateLoss();
            }
        });


        cv_booking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A stored booking means local data is used; a missing one triggers a fetch. With
                // a stored booking, a zero id or no stored invoice does nothing. If the invoice
                // has merged id 12, for example, the user sees the merged-invoice message instead
                // of the booking screen.
                Booking booking = Booking.getByID(booking_id);
                if (booking != null) {
                    if (booking_id != 0) {
                        Invoice invoice = Invoice.getInvoiceByBookingID(booking_id);
                        if (invoice != null) {
                            // A merged id of 0 means the invoice stands alone, so the booking
                            // screen opens.
                            if (invoice.getMerged_invoice_id() == 0) {
                                Intent intent = new Intent(MainApplication.sLastActivity, BookingDetailesActivityNew.class);
                                intent.putExtra("bookingID", booking_id);
                                MainApplication.sLastActivity.startActivity(intent);
                            } else {
                                MsgWrapper.showSnackBar(view, MainApplication.sLastActivity.getString(R.string.part_of_merged_invoce));
                            }
                        }
                    }
                } else {

                    // When offline, an error dialog is shown instead of fetching.
                    if (MainApplication.isConnected) {
                        getData("booking", view);
                    } else {
                        MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Offline_mode_title),
                                MainApplication.sLastActivity.getResources().getString(R.string.Offline_mode));
                    }
                }
            }

        });
        cv_invoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Like the booking card, this checks for the stored booking, not the invoice, to
                // choose between local data and a fetch.
                Booking booking = Booking.getByID(booking_id);
                if (booking != null) {
                    if (invoice_id != 0) {
                        Invoice invoice = Invoice.getInvoiceByID(invoice_id);
                        // A missing local invoice still opens the invoice screen with the id. Only
                        // an invoice merged into another shows the message.
                        if (invoice != null && invoice.getMerged_invoice_id() != 0) {
                            MsgWrapper.showSnackBar(view, MainApplication.sLastActivity.getString(R.string.part_of_merged_invoce));
                        } else {
                            Intent intent = new Intent(MainApplication.sLastActivity, InvoicesDetailesActivity.class);
                            intent.putExtra("invoiceID", invoice_id);
                            MainApplication.sLastActivity.startActivity(intent);
                        }

                    }
                } else {

                    if (MainApplication.isConnected) {
                        getData("invoice", view);
                    } else {
                        MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Offline_mode_title),
                                MainApplication.sLastActivity.getResources().getString(R.string.Offline_mode));
                    }
                }
            }
        });

        // The dialog is built on sLastActivity. requestFeature comes before setContentView, as the
        // window requires.
        Dialog dialog = new Dialog(MainApplication.sLastActivity);
        dialog.setCanceledOnTouchOutside(true);
        if (dialog.getWindow() != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(v);
        // The dialog fills the screen in both directions.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;

    }


    // Fetches the booking from the server, stores it, then opens the requested screen on the main thread.
    private void getData(final String type, final View v) {

        // The network request runs off the main thread, and its results are saved before anything
        // is handed back to the UI.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Both card types fetch by booking_id. The invoice branch then reads the invoice
                // from local storage by invoice_id.
                GetAllBookingResponse response = RequestWrapper.getDataByID(Utils.DiscussionType.booking, booking_id);
                // Bookings are saved only when the response is non-null, authorised and holds at
                // least one booking. Otherwise nothing is written.
                if (response != null && response.getAuthrezed()) {
                    GetAllBookingResponse.ResultAllBookingObject bookingObject = response.getResultAllBookingObject();
                    if (bookingObject != null) {
                        ArrayList<Booking> bookings = bookingObject.getBookings();
                        if (bookings != null && bookings.size() > 0) {
                            Booking.saveBookings(bookings);
                        }
                    }

                }
                // The handler runs even when the fetch failed, so the booking screen opens only
                // for a booking that is stored.
                Handler handler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        // The type string picks the screen; any value other than the two handled
                        // here does nothing.
                        if (type.equalsIgnoreCase("booking")) {


                            if (booking_id != 0 && Booking.getByID(booking_id) != null) {
                                Intent intent = new Intent(MainApplication.sLastActivity, BookingDetailesActivityNew.class);
                                intent.putExtra("bookingID", booking_id);
                                MainApplication.sLastActivity.startActivity(intent);
                            }
                        } else if (type.equalsIgnoreCase("invoice")) {
                            // The rules match the invoice card, without the stored-booking check.
                            // A zero id or no stored invoice does nothing, and a merged invoice
                            // shows the message.
                            if (invoice_id != 0) {
                                Invoice invoice = Invoice.getInvoiceByID(invoice_id);
                                if (invoice != null) {
                                    if (invoice.getMerged_invoice_id() == 0) {
                                        Intent intent = new Intent(MainApplication.sLastActivity, InvoicesDetailesActivity.class);
                                        intent.putExtra("invoiceID", invoice_id);
                                        MainApplication.sLastActivity.startActivity(intent);
                                    } else {
                                        // The snackbar is anchored to the view of the card that
                                        // was tapped.
                                        MsgWrapper.showSnackBar(v, MainApplication.sLastActivity.getString(R.string.part_of_merged_invoce));
                                    }
                                }
                            }
                        }
                    }
                };
                // One empty message moves the rest of the work onto the main looper, where the
                // activity is started or the snackbar is shown.
                handler.sendMessage(handler.obtainMessage());

            }
        });
        thread.start();
    }


}
