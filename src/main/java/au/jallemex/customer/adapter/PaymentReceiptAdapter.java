/*
 * Lists the payments on a receipt, one row per payment. Each row shows the amount plus tip after
 * the currency symbol, the payment type, the received date and the reference. The date uses the
 * caller's pattern in English. A divider separates rows but is hidden after the last one. The list
 * is typed as Serializable, but every element is cast to Payments on bind.
 */
package au.jallemex.customer.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Payments;
import au.jallemex.customer.utils.CustomerUtils;

import dk.waxing.app.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class PaymentReceiptAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Every element must be a Payments; anything else throws ClassCastException when its row is
     * bound.
     */
    private List<Serializable> mDataSet;
    private SimpleDateFormat sdfDateFormat;
    private String date_format, currency_symbol;

    /**
     * Builds the formatter from date_format, so date_format must be set first; called with a null
     * pattern, SimpleDateFormat throws NullPointerException.
     */
    private void DateTimeFormat() {
        sdfDateFormat = new SimpleDateFormat(date_format, Locale.ENGLISH);
    }

    public PaymentReceiptAdapter(List<Serializable> mDataSet, String currency_symbol, String date_format) {
        this.mDataSet = mDataSet;
        this.currency_symbol = currency_symbol;
        this.date_format = date_format;
        DateTimeFormat();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflates through the static MainApplication.sLastActivity rather than the parent's
        // context, so that field must hold a live activity whenever rows are created.
        View convertView = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.customer_row_payment_receipt, viewGroup, false);
        return new paymentViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder mHolder, int position) {
        Payments payments = (Payments) mDataSet.get(position);
        String amount = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format(payments.getAmount() + payments.getTip_amount());

        paymentViewHolder paymentViewHolder = (paymentViewHolder)mHolder;
        paymentViewHolder.tv_amount.setText(amount);
        paymentViewHolder.tv_payment_type.setText(payments.getPayment_type());
        paymentViewHolder.tv_received_date.setText(sdfDateFormat.format(payments.getReceived_date()));
        paymentViewHolder.tv_reference.setText(payments.getReference());
        // With three payments, positions 0 and 1 show the divider and position 2 hides it; both
        // branches set visibility because holders are reused.
        if (position < mDataSet.size()-1) {
            paymentViewHolder.view_divider.setVisibility(View.VISIBLE);
        }else {
            paymentViewHolder.view_divider.setVisibility(View.GONE);
        }
    }

    /**
     * Returning the position as the view type gives every position its own type. A holder is then
     * only reused for the same position, and each row is inflated separately.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    private class paymentViewHolder extends RecyclerView.ViewHolder{
        TextView tv_amount, tv_payment_type, tv_received_date, tv_reference;
        View view_divider;

        private paymentViewHolder(View itemView) {
            super(itemView);
            tv_amount = (TextView) itemView.findViewById(R.id.tv_amount);
            tv_payment_type = (TextView) itemView.findViewById(R.id.tv_payment_type);
            tv_received_date = (TextView) itemView.findViewById(R.id.tv_received_date);
            tv_reference = (TextView) itemView.findViewById(R.id.tv_reference);
            view_divider = itemView.findViewById(R.id.view_divider);
        }
    }
}
