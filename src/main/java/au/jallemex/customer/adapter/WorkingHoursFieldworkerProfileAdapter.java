/*
 * Builds one row per list entry without reading the entry values. Every row shows the same fixed
 * day and hours text, and rows are inflated from MainApplication.sLastActivity, which must be set
 * before the list lays out. Any exception thrown while binding is printed instead of being passed
 * on.
 */
package au.jallemex.customer.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.app.MainApplication;

import dk.waxing.app.R;

import java.util.List;

public class WorkingHoursFieldworkerProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Integer> mDataSet;
    public WorkingHoursFieldworkerProfileAdapter(List<Integer> list) {
        this.mDataSet = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder;
        View view;
        // Inflation uses the last recorded activity instead of parent.getContext(), so the row is
        // themed by that activity.
        view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.item_working_hours_fieldworker_profile_adapter, parent, false);
        viewHolder = new DetailsViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        try {
                DetailsViewHolder detailsViewHolder = (DetailsViewHolder) holder;
                int adapterPosition = holder.getAdapterPosition();

                // The text does not depend on the position, so every row shows the same day and
                // hours.
                detailsViewHolder.tv_day.setText("Sunday");
                detailsViewHolder.tv_hours.setText("7:00 am - 7:00 pm");


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // The row count comes only from the list size.
        return mDataSet.size();
    }

    private class DetailsViewHolder extends RecyclerView.ViewHolder {

       TextView tv_day,tv_hours;
        DetailsViewHolder(View itemView)
        {
            super(itemView);
            tv_day=itemView.findViewById(R.id.tv_day);
            tv_hours=itemView.findViewById(R.id.tv_hours);
        }
    }
}
