/*
 * Shows suggested tip values as tappable tiles and reports the chosen one to a listener. The
 * constructor picks the currency symbol once: from the logged-in user if there is one, otherwise
 * from the CUSTOMER_SETTING shared preferences, with an empty string as the default. Each bind
 * formats a tile as a currency amount or a percentage, depending on the tip type, and styles it
 * through setChecked against selected_position. A tap stores that position, calls onSuccess with
 * the tip value and redraws every row, so only the new selection is highlighted.
 */
package au.jallemex.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.CompanyTipValues;
import au.jallemex.app.dialog.AddTipsDialog;
import au.jallemex.customer.utils.CustomerUtils;

import java.util.ArrayList;

public class TipSuggestedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    ArrayList<CompanyTipValues> company_tip_values;
    AppCompatActivity activity;
    /**
     * -1 means no tile is selected yet, so setChecked styles every row as unselected until the
     * first tap.
     */
    int selected_position = -1;
    AddTipsDialog.onChangeSuggestion onChangeSuggestion;
    private String currency_symbol;
    public TipSuggestedAdapter(ArrayList<CompanyTipValues> company_tip_values, AppCompatActivity activity, AddTipsDialog.onChangeSuggestion suggestionListener) {
        this.company_tip_values = company_tip_values;
        this.activity = activity;
        this.onChangeSuggestion = suggestionListener;
        if (MainApplication.getLoginUser() != null){
            currency_symbol = MainApplication.getLoginUser().getCurrency_symbol();
        } else {
            currency_symbol = MainApplication.getContext()
                    .getSharedPreferences("CUSTOMER_SETTING",
                            Context.MODE_PRIVATE)
                    .getString("currency_symbol", "");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View materialView = LayoutInflater.from(activity).inflate(R.layout.item_tip_suggested, parent, false);
        return new DetailsViewHolder(materialView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int i) {
        final DetailsViewHolder detailsHolder = (DetailsViewHolder) holder;
        // The click listener below captures this position, so a tap selects the row this holder
        // showed when it was bound.
        final int position = detailsHolder.getAbsoluteAdapterPosition();
        final CompanyTipValues company_tip_value = company_tip_values.get(position);
        setChecked(position,detailsHolder);

        String price;
        // Tip types are compared ignoring case. A type other than amount_only or percent_only
        // leaves the text untouched, so a recycled holder keeps whatever text it last showed.
        if (company_tip_value.getTip_type().equalsIgnoreCase("amount_only")) {
            price = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format(company_tip_value.getTip_value());
            detailsHolder.tv_tip_suggested.setText(price);
        } else if (company_tip_value.getTip_type().equalsIgnoreCase("percent_only")) {
            // Percent tips put the sign before the number, so a value of 10 shows as % followed by
            // the formatted 10.
            price = "%" + CustomerUtils.precision.format(company_tip_value.getTip_value());
            detailsHolder.tv_tip_suggested.setText(price);
        }

        detailsHolder.ll_tip_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selected_position = position;
                onChangeSuggestion.onSuccess(company_tip_value);
                // A full refresh is needed because the previously highlighted row must also be
                // rebound to lose its selected style.
                notifyDataSetChanged();
            }
        });

    }

    /**
     * Both branches set the text colour and the background, so a recycled holder never keeps the
     * highlight of the row it showed before.
     */
    private void setChecked(int position, DetailsViewHolder holder) {
        if (position == selected_position) {
            holder.tv_tip_suggested.setTextColor(ContextCompat.getColor(activity, R.color.white));
            holder.tv_tip_suggested.setBackground(ContextCompat.getDrawable(activity, R.drawable.btn_bule_selected));
        } else {
            holder.tv_tip_suggested.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_666));
            holder.tv_tip_suggested.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public int getItemCount() {
        return company_tip_values.size();
    }

    /**
     * Holds the tip label and its clickable container, looked up once per inflated row.
     */
    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        TextView tv_tip_suggested;
        LinearLayout ll_tip_container;

        private DetailsViewHolder(View itemView) {
            super(itemView);
            tv_tip_suggested = itemView.findViewById(R.id.tv_tip_suggested);
            ll_tip_container = itemView.findViewById(R.id.ll_tip_container);
        }
    }
}
