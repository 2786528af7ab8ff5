/*
 * Binds a list of Estimate records into RecyclerView cards. onCreateViewHolder inflates the card
 * from MainApplication.sLastActivity, and EstimatesViewHolder looks up its fields once.
 * onBindViewHolder fills the texts, derives a colour from the estimate type for the type label and
 * the side bar, and attaches a click listener that starts EstimatesDetailesActivity with the
 * estimate id. All binding runs inside one try block, so an exception from a record is printed and
 * reported to Crashlytics instead of propagating.
 */
package au.jallemex.app.adapter;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.EstimatesDetailesActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Estimate;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

/**
 * One card per estimate: number, booking number, price, creation date and type; a tap opens the
 * estimate's details. The list is held by reference.
 */
public class EstimateRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Estimate> estimates;

    public EstimateRecyclerViewAdapter(List<Estimate> estimates) {
        this.estimates = estimates;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.list_item_estimate, parent, false);
        return new EstimatesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        EstimatesViewHolder viewHolder = (EstimatesViewHolder) holder;
        try {
            final Estimate estimate = estimates.get(position);
            viewHolder.tvEstimateNumber.setText(estimate.getEstimate_number());
            // Booking number and price are shown only when the booking and its number are both
            // present; the price is the booking's quote formatted by Utils.precision.
            if (estimate.getBooking() != null && estimate.getBooking().getBooking_num() != null) {
                viewHolder.txt_booking_number_Item.setText(estimate.getBooking().getBooking_num());
                viewHolder.tvEstimatePrice.setText(Utils.precision.format(estimate.getBooking().getQoute()));
            } else {
                // Cleared explicitly so a recycled card does not keep another estimate's values.
                viewHolder.txt_booking_number_Item.setText("");
                viewHolder.tvEstimatePrice.setText("");
            }
            viewHolder.taCurrency.setText(Utils.setCurrency());
            if (estimate.getCreated() != null) {
                viewHolder.tvEstimateCreated.setText(Utils.sdfDateFormat.format(estimate.getCreated()));
            } else {
                viewHolder.tvEstimateCreated.setText("");
            }

            // Gray is the fallback colour, kept for a null type and for any type other than
            // booking and draft.
            int color = ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_9e);
            String estimateTypeString = "";
            if (estimate.getEstimate_type() != null) {
                // The unknown type shows no label; every other type shows the value's string form,
                // for example booking.
                if (estimate.getEstimate_type() != Estimate.EstimateType.unknown) {
                    estimateTypeString = "" + estimate.getEstimate_type();
                }
                if (estimate.getEstimate_type() == Estimate.EstimateType.booking) {
                    color = ContextCompat.getColor(MainApplication.getContext(), R.color.estimatestupebooking);
                } else if (estimate.getEstimate_type() == Estimate.EstimateType.draft) {
                    color = ContextCompat.getColor(MainApplication.getContext(), R.color.estimatestupedraft);
                }
            }
            viewHolder.tvEstimateType.setText(estimateTypeString);
            viewHolder.tvEstimateType.setTextColor(color);
            // The side bar is tinted only when it has a background drawable, and the colour is
            // applied with SRC_ATOP over that drawable.
            if (viewHolder.viewSide.getBackground() != null)
                viewHolder.viewSide.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

            // The listener captures this position's estimate; a rebind of the card sets a new
            // listener holding the new record.
            viewHolder.llEstimate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Started from MainApplication.sLastActivity with the estimate id under the
                    // extra estimateID.
                    Intent intent = new Intent(MainApplication.sLastActivity, EstimatesDetailesActivity.class);
                    intent.putExtra("estimateID", estimate.getId());
                    MainApplication.sLastActivity.startActivity(intent);
                }
            });
        } catch (Exception e) {
            // The card may stay partly filled when an exception stops the binding midway.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public int getItemCount() {
        return estimates.size();
    }

    private class EstimatesViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout llEstimate;
        TextView tvEstimateNumber, tvEstimatePrice, tvEstimateCreated, tvEstimateType, txt_booking_number_Item;
        View viewSide;
        TextView taCurrency;

        private EstimatesViewHolder(View itemView) {
            super(itemView);
            llEstimate = itemView.findViewById(R.id.ll_estimate);
            tvEstimateNumber = itemView.findViewById(R.id.txt_estimate_number_Item);
            tvEstimatePrice = itemView.findViewById(R.id.txt_estimate_price);
            tvEstimateCreated = itemView.findViewById(R.id.txt_estimate_created_item);
            tvEstimateType = itemView.findViewById(R.id.txt_estimate_type_item);
            txt_booking_number_Item = itemView.findViewById(R.id.txt_booking_number_Item);
            viewSide = itemView.findViewById(R.id.list_item_viewSide);
            taCurrency = itemView.findViewById(R.id.ta_currency);
        }
    }
}
