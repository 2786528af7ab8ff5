/*
 * Lists outstanding payments, one row per payment, with the amount prefixed by the currency from
 * Utils.setCurrency() and formatted by Utils.precision5, beside its creation date formatted by
 * Utils.sdfDateProfile. The stored context is not used for inflation, which goes through
 * MainApplication.sLastActivity.
 */
package au.jallemex.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.BookingsOutStandingPayments;
import au.jallemex.app.app.MainApplication;

import java.util.ArrayList;

public class BreakDownPaymentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    ArrayList<BookingsOutStandingPayments.Payments> myDataSet;
    Context context;

    public BreakDownPaymentsAdapter(ArrayList<BookingsOutStandingPayments.Payments> myDataSet, Context context) {
        this.myDataSet = myDataSet;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.item_breakdown_outstanding, parent, false);
        return new DetailsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // Reads the payment at the bound position and sets both texts from it on every bind.
        BookingsOutStandingPayments.Payments payment = myDataSet.get(position);
        ((DetailsViewHolder) holder).tv_breakdown_quote.setText(Utils.setCurrency().toString() + "" + Utils.precision5.format(payment.getAmount()));
        ((DetailsViewHolder) holder).tv_breakdown_date.setText(Utils.sdfDateProfile.format(payment.getDate_created()));
    }
    @Override
    public int getItemCount() {
        // The count comes straight from the list passed to the constructor, which is not copied.
        return myDataSet.size();
    }

    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_breakdown_quote, tv_breakdown_date;
        private DetailsViewHolder(View v) {
            super(v);
            tv_breakdown_date=v.findViewById(R.id.tv_breakdown_date);
            tv_breakdown_quote=v.findViewById(R.id.tv_breakdown_quote);

        }
    }

}
