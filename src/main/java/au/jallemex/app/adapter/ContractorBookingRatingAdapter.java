/*
 * Shows each rate tag as a row with its name and a RatingBar set to getRate() cast to float. Rows
 * inflate from parent.getContext(), and the stored context is not used in the code shown.
 */
package au.jallemex.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.api.respone.ResultRateObject;

import java.util.List;

public class ContractorBookingRatingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<ResultRateObject> contractor_ratings;
    Context context;


    public ContractorBookingRatingAdapter(List<ResultRateObject> contractor_ratings, Context context) {
        this.contractor_ratings = contractor_ratings;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates from the parent's context, so it does not depend on a static activity
        // reference.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contractor_rate_tags, parent, false);
        return new DetailsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position1) {
        // Uses the position passed in for this bind. The holder's adapter position can
        // be NO_POSITION (-1) while layout is pending, and get(-1) would throw.
        final int position =  position1;
        ((DetailsViewHolder) holder).tvRateTag.setText(contractor_ratings.get(position).getTag_name());
        ((DetailsViewHolder) holder).rbValue.setRating((float)contractor_ratings.get(position).getRate());
    }

    @Override
    public int getItemCount() {
        // A null or empty list yields a count of 0, so RecyclerView never calls onBindViewHolder
        // and get is never reached.
        if (contractor_ratings != null && !contractor_ratings.isEmpty()) {
            return contractor_ratings.size();
        }
        return 0;
    }

    /**
     * Keeps the tag text and rating bar looked up once for each inflated row.
     */
    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        private TextView tvRateTag;
        RatingBar rbValue;

        private DetailsViewHolder(View v) {
            super(v);
            tvRateTag = v.findViewById(R.id.tv_rate_tag);
            rbValue = v.findViewById(R.id.rb_value);
        }
    }
}
