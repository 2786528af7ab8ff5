/*
 * Binds Invoice records into RecyclerView cards inflated from the given activity. onBindViewHolder
 * fills in the number, date, currency, booking number and total. It derives the type label and a
 * colour that tints both the label and the side bar, and sets a click listener on the whole card.
 * The listener opens InvoicesDetailesActivity for an invoice whose merged id is zero and shows a
 * snackbar otherwise. Binding runs in one try block whose failures are printed and reported to
 * Crashlytics.
 */
package au.jallemex.app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.InvoicesDetailesActivity;
import au.jallemex.app.db.table.Invoice;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

/**
 * One card per invoice: number, booking number, date, type in its colour and the booking total. A
 * tap opens the invoice, unless it was merged into another invoice.
 */
public class InvoiceRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    private List<Invoice> invoices;

    public InvoiceRecyclerViewAdapter(Activity activity, List<Invoice> invoices) {
        this.activity = activity;
        this.invoices = invoices;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.list_item_invoice, parent, false);
        return new InvoiceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        InvoiceViewHolder viewHolder = (InvoiceViewHolder) holder;
        try {
            final Invoice invoice = invoices.get(position);
            viewHolder.tvInvoiceNumber.setText(invoice.getInvoice_number());
            // Each optional field is cleared when missing, since cards are recycled and would
            // otherwise show a previous invoice's text.
            if (invoice.getCreated() != null) {
                viewHolder.tvInvoiceDate.setText(Utils.sdfDateFormat.format(invoice.getCreated()));
            } else {
                viewHolder.tvInvoiceDate.setText("");
            }
            viewHolder.taCurrency.setText(Utils.setCurrency());
            // The booking number and the total, which is the booking's quote formatted by
            // Utils.precision, both need a booking.
            if (invoice.getBooking() != null) {
                viewHolder.tvBookingNumber.setText(invoice.getBooking().getBooking_num());
                viewHolder.tvInvoiceTotal.setText(Utils.precision.format(invoice.getBooking().getQoute()));
            } else {
                viewHolder.tvBookingNumber.setText("");
                viewHolder.tvInvoiceTotal.setText("");
            }

            int color = ContextCompat.getColor(activity, R.color.color_gray_9e);
            String type = "";
            if (invoice.getInvoice_type() != null) {
                // Underscores are removed before Utils.capitalizeEachWord, so the constant _void
                // is passed as void.
                type = Utils.capitalizeEachWord(invoice.getInvoice_type().toString().replace("_", ""));
                // Open and unpaid share one colour; any type without a case here keeps the gray
                // set above.
                switch (invoice.getInvoice_type()) {
                    case draft:
                        color = ContextCompat.getColor(activity, R.color.invoice_draft);
                        break;
                    case open:
                    case unpaid:
                        color = ContextCompat.getColor(activity, R.color.invoice_open);
                        break;
                    case closed:
                        color = ContextCompat.getColor(activity, R.color.invoice_closed);
                        break;
                    case _void:
                        color = ContextCompat.getColor(activity, R.color.invoice_void_invoice);
                        break;
                    case overdue:
                        color = ContextCompat.getColor(activity, R.color.invoice_overdue);
                        break;
                }
            }
            viewHolder.tvInvoiceType.setText(type);
            viewHolder.tvInvoiceType.setTextColor(color);
            if (viewHolder.viewSide.getBackground() != null)
                viewHolder.viewSide.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A merged id of 0 marks an invoice that stands alone; any other value means
                    // it is part of a merged invoice, and the details screen is not opened.
                    if (invoice.getMerged_invoice_id() == 0) {
                        Intent intent = new Intent(activity, InvoicesDetailesActivity.class);
                        // The details activity receives the id under the extra invoiceID.
                        intent.putExtra("invoiceID", invoice.getId());
                        activity.startActivity(intent);
                    } else {
                        MsgWrapper.showSnackBar(view, activity.getString(R.string.part_of_merged_invoce));
                    }
                }
            });
        } catch (Exception e) {
            // A failure leaves the card partly bound, and the exception is not rethrown.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public int getItemCount() {
        return invoices.size();
    }

    private class InvoiceViewHolder extends RecyclerView.ViewHolder {
        TextView tvInvoiceNumber, tvBookingNumber, tvInvoiceDate, tvInvoiceType, tvInvoiceTotal, taCurrency;
        View viewSide;

        private InvoiceViewHolder(View itemView) {
            super(itemView);
            tvInvoiceNumber = itemView.findViewById(R.id.tv_invoice_number);
            tvBookingNumber = itemView.findViewById(R.id.tv_invoice_booking_number);
            tvInvoiceDate = itemView.findViewById(R.id.tv_invoice_date);
            tvInvoiceType = itemView.findViewById(R.id.tv_invoice_type);
            tvInvoiceTotal = itemView.findViewById(R.id.tv_invoice_total);
            taCurrency = itemView.findViewById(R.id.ta_currency);
            viewSide = itemView.findViewById(R.id.list_item_viewSide);
        }
    }
}
