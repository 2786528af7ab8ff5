/*
 * Lists refunds as rows. Each row shows the invoice number, the received date, the approval state,
 * the payment type name and a total of amount plus refund tip, with the currency symbol from
 * Utils. Approved refunds are tinted green in both the status text and a side strip; others are
 * tinted orange. Tapping a row opens RefundDetailsActivity with the Refunds object as a
 * Serializable extra under the key "refund". If the refund's invoice is part of a merged invoice,
 * the tap only shows a snackbar message instead.
 */
package au.jallemex.app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.RefundDetailsActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.PaymentType;
import au.jallemex.app.db.table.Refunds;

import java.io.Serializable;
import java.util.List;

public class RefundsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Refunds> refunds;
    /**
     * Used only for status strings and colours; inflation and navigation go through
     * MainApplication.sLastActivity.
     */
    private Activity activity;

    public RefundsAdapter(List<Refunds> refunds, Activity activity) {
        this.refunds = refunds;
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(MainApplication.sLastActivity).
                inflate(R.layout.list_item_refund, parent, false);
        return new DetailsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every list read in this method uses this adapter position rather than the position
        // argument.
        final int item = holder.getAdapterPosition();
        final DetailsViewHolder tempHolder = (DetailsViewHolder) holder;

        tempHolder.taCurrency.setText(Utils.setCurrency());

        tempHolder.tvInvoiceNum.setText(refunds.get(item).getInvoice().getInvoice_number());
        tempHolder.tvRefundDate.setText(Utils.sdfDateProfile.format(refunds.get(item).getReceived_date()));

        // Both branches set the text, the text colour and the side-strip colour, so a recycled row
        // never keeps the other state's tint.
        if(refunds.get(item).getIs_approved()){
            tempHolder.tvStatus.setText(activity.getResources().getString(R.string.approved));
            tempHolder.tvStatus.setTextColor(ContextCompat.getColor(activity, R.color.color_material_green_500));
            tempHolder.listItemViewSide.setBackgroundColor(ContextCompat.getColor(activity, R.color.color_material_green_500));

        }else {
            tempHolder.tvStatus.setText(activity.getResources().getString(R.string.unapproved));
            tempHolder.tvStatus.setTextColor(ContextCompat.getColor(activity, R.color.color_material_orange_500));
            tempHolder.listItemViewSide.setBackgroundColor(ContextCompat.getColor(activity, R.color.color_material_orange_500));

        }

        // The total shown includes the tip. For example, an amount of 40.0 with a refund tip of
        // 5.0 displays as 45.0, formatted by Utils.precision.
        double final_price= refunds.get(item).getAmount()+refunds.get(item).getRefund_tip();
        String total = Utils.precision.format(final_price);
        tempHolder.tvAmountPaid.setText(total);
        // Maps the stored payment type id to a display name through PaymentType.
        String paymentName = PaymentType.getPaymentTypeByID(refunds.get(item).getPayment_type_id());
        tempHolder.tvRefundType.setText(paymentName);

        tempHolder.llRefund.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // A merged_invoice_id of 0 marks an invoice that is not part of a merge, and
                    // only those open the detail screen.
                    if (refunds.get(item).getInvoice().getMerged_invoice_id() == 0) {
                        Intent intent = new Intent(MainApplication.sLastActivity, RefundDetailsActivity.class);
                        // The cast requires Refunds to implement Serializable. Otherwise it
                        // throws, and the catch below only prints the trace.
                        intent.putExtra("refund", (Serializable) refunds.get(item));
                        MainApplication.sLastActivity.startActivity(intent);

                    }else {
                        MsgWrapper.showSnackBar(view, MainApplication.sLastActivity.getString(R.string.part_of_merged_invoce));
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return refunds.size();
    }

    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        private TextView tvAmountPaid, tvInvoiceNum, tvRefundType, tvStatus,taCurrency;
        private TextView tvRefundDate;
        private ViewGroup llRefund;
        private View listItemViewSide;


        private DetailsViewHolder(View itemView) {
            super(itemView);

            tvAmountPaid = itemView.findViewById(R.id.list_item_refund_tvAmountPaid);
            tvInvoiceNum = itemView.findViewById(R.id.list_item_refund_tvInvoiceNo);
            tvStatus = itemView.findViewById(R.id.list_item_refund_tvStatus);
            tvRefundDate = itemView.findViewById(R.id.list_item_refund_tvRefundcreated);
            llRefund = itemView.findViewById(R.id.list_item_refund_llContainer);
            tvRefundType = itemView.findViewById(R.id.list_item_refund_tvRefundType);
            listItemViewSide = itemView.findViewById(R.id.list_item_refund_viewSide);
            taCurrency = itemView.findViewById(R.id.list_item_refund_taCurrency);
        }
    }

}
