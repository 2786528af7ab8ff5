/*
 * Shows active filter texts as chips, each with a cancel control. Cancelling removes that chip
 * from the list given to the constructor, which is held by reference, so the caller sees the
 * removal. The adapter then rebinds every row and calls removeChips on the host screen, or on
 * MenuItemsActivity's booking fragment.
 */
package au.jallemex.customer.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.customer.activity.AllServicesActivity;
import au.jallemex.customer.activity.MenuItemsActivity;

import dk.waxing.app.R;

import java.util.List;

public class ChipsGridViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<String> chipsFilter;
    /**
     * Used only to decide which screen's removeChips is called after a chip is cancelled.
     */
    Activity  activity;

    public ChipsGridViewAdapter(List<String> chipsFilter, Activity activity) {
        this.chipsFilter = chipsFilter;
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.customer_chips_search, parent, false);
        return new chipsItemHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final chipsItemHolder itemHolder = (chipsItemHolder) holder;

        itemHolder.tv_text.setText(chipsFilter.get(position));
        itemHolder.tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes by index, using the position captured at bind. notifyDataSetChanged then
                // rebinds every row, so each listener captures its new index.
                chipsFilter.remove(position);
                notifyDataSetChanged();

               // Only the known host screens are told; for any other activity the chip is
               // removed from the list alone.
               if(activity instanceof AllServicesActivity)
               {
                   ((AllServicesActivity) activity).removeChips();
               }
               else if(activity instanceof MenuItemsActivity)
               {
                   ((MenuItemsActivity) activity).myBookingFragment.removeChips();
               }
               else if(activity instanceof au.jallemex.app.activity.newbooking.AllServicesActivity)
               {
                   ((au.jallemex.app.activity.newbooking.AllServicesActivity) activity).removeChips();
               }
            }
        });
    }


    @Override
    public int getItemCount() {
        return chipsFilter.size();
    }


    private class chipsItemHolder extends RecyclerView.ViewHolder {
        TextView tv_text,tv_cancel;
        private chipsItemHolder(View view) {
            super(view);

            tv_text=view.findViewById(R.id.tv_text);
            tv_cancel=view.findViewById(R.id.tv_cancel);
        }


    }
}
