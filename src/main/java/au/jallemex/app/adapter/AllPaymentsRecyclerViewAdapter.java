/*
 * Renders a list of Payments as rows showing currency, payment type, invoice number, received
 * date, the amount plus tip, and an approved or unapproved label in a matching colour. Each row
 * has two click targets that open different screens. The invoice-number text opens
 * InvoicesDetailesActivity with the invoice id, and the whole row opens PaymentDetailsActivity
 * with the Payments object itself. Both are blocked with a snackbar when the payment's invoice has
 * a non-zero merged invoice id. Inflation, strings and navigation all go through
 * MainApplication.sLastActivity.
 */
package au.jallemex.app.adapter;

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
import au.jallemex.app.activity.PaymentDetailsActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Payments;

import java.util.ArrayList;
import java.util.List;

public class AllPaymentsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The constructor replaces this empty list with its argument and stores the caller's
     * reference, so later changes to that list show up once the adapter is notified.
     */
    private List<Payments> mDataset = new ArrayList<>();

    public AllPaymentsRecyclerViewAdapter(List<Payments> myPayments) {
        mDataset = myPayments;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.list_item_all_payments, parent, false);
        return new DetailsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DetailsViewHolder detailsHolder = (DetailsViewHolder) holder;
        Payments payments = mDataset.get(position);
        detailsHolder.taCurrency.setText(Utils.setCurrency());
        detailsHolder.tvPaymentType.setText(payments.getPayment_type());
        detailsHolder.tvPaymentNumberItem.setText(payments.getInvoice().getInvoice_number());
        detailsHolder.tvPaymentCreatedItem.setText(Utils.sdfDateProfile.format(payments.getReceived_date()));

        // The shown total is the amount plus the tip, formatted by Utils.precision; for example,
        // an amount of 20.0 with a tip of 2.5 is formatted from 22.5.
        String amountText = Utils.precision.format(payments.getAmount() + payments.getTip_amount());
        detailsHolder.tvAmountPaid.setText(amountText);

        // Both branches set the label text, its colour and the side strip tint, so a recycled row
        // never keeps the previous payment's state.
        if (!payments.getIs_approved()) {
            detailsHolder.tvUnapproved.setText(MainApplication.sLastActivity.getString(R.string.unapproved));
            detailsHolder.tvUnapproved.setTextColor((ContextCompat.getColor(MainApplication.getContext(), R.color.color_deep_orange_accent_400)));
            // SRC_ATOP tints the strip's existing background drawable in place rather than
            // replacing it, so the drawable keeps its shape.
            detailsHolder.listItemViewSide.getBackground().setColorFilter((ContextCompat.getColor(MainApplication.getContext(), R.color.color_deep_orange_accent_400)), PorterDuff.Mode.SRC_ATOP);
        } else {
            detailsHolder.tvUnapproved.setText(MainApplication.sLastActivity.getString(R.string.approved));
            detailsHolder.tvUnapproved.setTextColor((ContextCompat.getColor(MainApplication.getContext(), R.color.color_material_green_300)));
            detailsHolder.listItemViewSide.getBackground().setColorFilter((ContextCompat.getColor(MainApplication.getContext(), R.color.color_material_green_300)), PorterDuff.Mode.SRC_ATOP);
        }

        detailsHolder.tvPaymentNumberItem.setClickable(true);

        detailsHolder. tvPaymentNumberItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // A merged invoice id of 0 is treated as a standalone invoice that can be
                    // opened; any other value only shows the part_of_merged_invoce message.
                    if (payments.getInvoice().getMerged_invoice_id() == 0) {
                        Intent intent = new Intent(MainApplication.sLastActivity, InvoicesDetailesActivity.class);
                        // The id is sent under the key "invoiceID", and the receiving activity
                        // must read the same key.
                        intent.putExtra("invoiceID", payments.getInvoice().getId());
                        MainApplication.sLastActivity.startActivity(intent);
                    } else {
                        MsgWrapper.showSnackBar(view, MainApplication.sLastActivity.getString(R.string.part_of_merged_invoce));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        detailsHolder.llPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (payments.getInvoice().getMerged_invoice_id() == 0) {
                        Intent intent = new Intent(MainApplication.sLastActivity, PaymentDetailsActivity.class);
                        // The whole Payments object is passed as an extra, which requires it to be
                        // Serializable or Parcelable for putExtra to accept it.
                        intent.putExtra("payment", payments);
                        MainApplication.sLastActivity.startActivity(intent);
                    } else {
                        MsgWrapper.showSnackBar(view, MainApplication.sLastActivity.getString(R.string.part_of_merged_invoce));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so the view type is a constant and onCreateViewHolder
        // ignores it.
        return 1;
    }

    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        private final ViewGroup llPayment;
        private final TextView tvUnapproved;
        private final TextView tvPaymentType;
        private final TextView tvAmountPaid;
        private final TextView tvPaymentNumberItem;
        private final TextView tvPaymentCreatedItem;
        private final View listItemViewSide;
        private final TextView taCurrency;

        private DetailsViewHolder(View view) {
            super(view);

            llPayment = (ViewGroup) view.findViewById(R.id.ll_payment);
            tvUnapproved = (TextView) view.findViewById(R.id.txtunapprove);
            tvPaymentType = (TextView) view.findViewById(R.id.txtPaymentType);
            tvAmountPaid = (TextView) view.findViewById(R.id.txtAmountPaid);
            tvPaymentNumberItem = (TextView) view.findViewById(R.id.txtPayment_number_Item);
            tvPaymentCreatedItem = (TextView) view.findViewById(R.id.txt_Payment_created_Item);
            listItemViewSide = (View) view.findViewById(R.id.list_item_viewSide);
            taCurrency = (TextView) view.findViewById(R.id.ta_currency);
        }
    }
}
