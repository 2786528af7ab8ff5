/*
 * Shows a list of pay statements in a RecyclerView, with one card per statement giving its period
 * and total payment. onCreateViewHolder inflates a card and DetailsViewHolder looks up its views
 * once. onBindViewHolder fills the card from the statement at that position and sets a click
 * listener. Tapping the card opens PayStatementsEarnings with that statement's bookings, invoices,
 * period bounds and total as extras.
 */
package au.jallemex.app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.PayStatementsEarnings;
import au.jallemex.app.api.respone.PayStatementsResponse;
import au.jallemex.app.app.MainApplication;

import java.util.ArrayList;
import java.util.List;

public class PayStatementsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The initial empty list is replaced by the constructor argument, so a null argument makes
     * getItemCount throw NullPointerException.
     */
    private List<PayStatementsResponse> payStatements = new ArrayList<>();
    private Activity activity;

    public PayStatementsRecyclerAdapter(Activity activity, List<PayStatementsResponse> payStatements) {
        this.payStatements = payStatements;
        this.activity = activity;
    }


    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View currView = LayoutInflater.from(activity).inflate(R.layout.list_item_pay_statements, parent, false);
        return new DetailsViewHolder(currView);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final PayStatementsResponse payStatementsResponse = payStatements.get(position);

        // The period reads "from - to" and uses two formats: sdfDayMonth for the start and
        // sdfDateProfile for the end.
        String date = Utils.sdfDayMonth.format(payStatementsResponse.getFrom()) + " - " + Utils.sdfDateProfile.format(payStatementsResponse.getTo());
        // The currency symbol comes first, followed by the total formatted with Utils.precision.
        String total_payment = Utils.setCurrency() + Utils.precision.format(payStatementsResponse.getTotal_payment());
        final DetailsViewHolder detailsViewHolder = (DetailsViewHolder) holder;
        detailsViewHolder.tvDate.setText(date);
        detailsViewHolder.tvQuote.setText(total_payment);
        detailsViewHolder.row_earnings_details_cvDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent is built from MainApplication.sLastActivity but started from this
                // adapter's activity.
                Intent intent = new Intent(MainApplication.sLastActivity, PayStatementsEarnings.class);
                Bundle extras = new Bundle();
                // Bookings and invoices travel as Serializable extras. The two dates are sent as
                // epoch milliseconds from getTime().
                extras.putSerializable("bookings", payStatementsResponse.getBookings());
                extras.putSerializable("invoices", payStatementsResponse.getInvoices());
                extras.putLong("first_day", payStatementsResponse.getFrom().getTime());
                extras.putLong("last_day", payStatementsResponse.getTo().getTime());
                extras.putFloat("total_payment", payStatementsResponse.getTotal_payment());
                intent.putExtras(extras);
                activity.startActivity(intent);
            }
        });
    }

    @Override public int getItemCount() {
        return payStatements.size();
    }

    /**
     * Each position is its own view type, so a holder created for one position is only reused for
     * that same position.
     */
    @Override public int getItemViewType(int position) {
        return position;
    }

    private class DetailsViewHolder extends RecyclerView.ViewHolder {

        private TextView tvDate;
        private TextView tvQuote;
        private CardView row_earnings_details_cvDetails;

        private DetailsViewHolder(View view) {
            super(view);

            tvDate = (TextView) view.findViewById(R.id.tv_date);
            tvQuote = (TextView) view.findViewById(R.id.tv_quote);
            row_earnings_details_cvDetails = (CardView) view.findViewById(R.id.row_earnings_details_cvDetails);
        }
    }
}
