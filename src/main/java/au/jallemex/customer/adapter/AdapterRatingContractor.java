/*
 * Binds a list of rating tags to rows that each show the tag's name and a star bar, editable or
 * read-only depending on isRate. Each bar's listener writes a change into
 * ContractorRatingActivity's tmpTagResponse list and into the tag item. It then stores the mean of
 * all tmpTagResponse rates in the activity's rating field.
 */
package au.jallemex.customer.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import au.jallemex.app.api.respone.customer.CustomerRatingResponse.CustomerRatingArrayResponse.CustomerRateTagsArrayResponse;
import au.jallemex.app.models.RatingObject;
import au.jallemex.customer.activity.ContractorRatingActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.util.List;

public class AdapterRatingContractor extends BaseAdapter{
    private List<CustomerRateTagsArrayResponse> TagsResponses;
    private ContractorRatingActivity ratingActivity;
    /**
     * True makes each bar editable. False turns the bars into indicators that only display the
     * stored rate.
     */
    private boolean isRate;

    public AdapterRatingContractor(List<CustomerRateTagsArrayResponse> TagsResponses, ContractorRatingActivity ratingActivity,boolean isRate) {
        this.TagsResponses = TagsResponses;
        this.ratingActivity = ratingActivity;
        this.isRate = isRate;

    }

    @Override
    public int getCount() {
        return TagsResponses.size();
    }

    @Override
    public CustomerRateTagsArrayResponse getItem(int position) {
        return TagsResponses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
/**
 * Shared by the whole adapter and overwritten on every getView call, so it refers only to the row
 * currently being bound.
 */
RatingHolder holder = null;

    private static class RatingHolder {
        RatingBar rb;
        TextView tvServiceTag;
    }

    @SuppressLint("InflateParams")
    @SuppressWarnings("unchecked")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) ratingActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Rows are inflated only when no recycled view is offered. The holder caches the two
            // child views in the view's tag, so recycled rows skip findViewById.
            if (convertView == null) {
			convertView = inflater.inflate(R.layout.customer_rating_item, parent,
					false);
			holder = new RatingHolder();
			holder.tvServiceTag = (TextView) convertView.findViewById(R.id.tvServiceTag);
			holder.rb = convertView.findViewById(R.id.rbRating_);
                if (isRate)
                    holder. rb.setIsIndicator(false);
                else
                    holder. rb.setIsIndicator(true);


            convertView.setTag(holder);
		} else {
			holder = (RatingHolder) convertView.getTag();
		}

        // The listener for this position is attached before setRating, so a recycled bar no longer
        // reports changes for the row it showed before.
        holder.rb.setOnRatingBarChangeListener(onRatingChangedListener(position));
        holder.rb.setTag(position);
        holder.tvServiceTag.setText(getItem(position).getName());
        holder.rb.setRating(getItem(position).getRate());


        return convertView;
    }

    private RatingBar.OnRatingBarChangeListener onRatingChangedListener(final int position) {
        return new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                try {
                    for (int i = 0; i < ratingActivity.tmpTagResponse.size(); i++) {


                        // Tag entries are matched by id. A match is removed and a new RatingObject
                        // with the new rate is appended, so changed tags move to the end of the
                        // list. When nothing matches, nothing is updated, but the mean is still
                        // recomputed.
                        if (ratingActivity.tmpTagResponse.get(i).getTag_id() == getItem(position).getId()) {
                            ratingActivity.tmpTagResponse.remove(i);
                            ratingActivity.tmpTagResponse.add(new RatingObject(rating,getItem(position).getId(),getItem(position).getName()));
                            getItem(position).setRate(rating);
                            ratingBar.setRating(rating);
                        }

                    }
                    float sum=0.0f;
                    for (int i = 0; i < ratingActivity.tmpTagResponse.size(); i++) {
                        sum = sum+ratingActivity.tmpTagResponse.get(i).getRate();
                    }
                    // Mean of all stored rates; for example, 4, 5 and 3 give 4.0. With an empty
                    // list this is 0f/0, which in float arithmetic gives NaN rather than throwing.
                    ratingActivity.rating  = sum/ratingActivity.tmpTagResponse.size();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        };
    }

}
