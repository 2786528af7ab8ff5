/*
 * Shows a list of week days as checkable rows and keeps each day's selected flag in the supplied
 * WeekDays list in step with its check box. The list is shared with the caller and changed in
 * place. After every check change, the optional CheckBoxSelected callback receives the whole list,
 * so the caller can read the current choice straight from it. Days whose enable flag is off are
 * shown but cannot be toggled.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.customer.entities.WeekDays;

import java.util.ArrayList;

public class DaysOfWeekAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Shared with the caller and changed in place, so selections are visible outside the adapter
     * without a copy.
     */
    private ArrayList<WeekDays> days;
    CheckBoxSelected checkBoxSelected;
    Activity activity;

    public DaysOfWeekAdapter(ArrayList<WeekDays> days, Activity activity, CheckBoxSelected checkBoxSelected) {
        this.days = days;
        this.activity = activity;
        this.checkBoxSelected = checkBoxSelected;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(activity).inflate(
                R.layout.item_days_of_week, parent, false);
        return new DaysOfWeekAdapter.DetailsViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        DetailsViewHolder mHolder = (DetailsViewHolder) holder;
        mHolder.tv_day.setText(Utils.capitalize(days.get(position).getBackend_name()));

        // The listener is attached before the initial setChecked below, so a recycled box whose
        // state differs from this day's flag fires it once during binding; that writes the same
        // flag back and notifies the callback.
        mHolder.cb_day.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                days.get(position).setSelected(isChecked);
                // The stored flag already equals isChecked here, so this setChecked causes no
                // further change event.
                mHolder.cb_day.setChecked(days.get(position).isSelected());

                // The callback is optional; with null, selections are only recorded in the list.
                if (checkBoxSelected != null) {
                    checkBoxSelected.isSelected(days);
                }
            }
        });

        mHolder.cb_day.setChecked(days.get(position).isSelected());
        mHolder.ll_day.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere on the row goes through the check box, so the change listener
                // above updates the model in one place.
                mHolder.cb_day.toggle();
            }
        });

        // Both the row and the box are set every time because holders are recycled, and a disabled
        // state left over from another day would otherwise persist.
        if (!days.get(position).isEnable()) {
            mHolder.ll_day.setEnabled(false);
            mHolder.cb_day.setEnabled(false);
        } else {
            mHolder.ll_day.setEnabled(true);
            mHolder.cb_day.setEnabled(true);
        }
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    private class DetailsViewHolder extends RecyclerView.ViewHolder {

        TextView tv_day;
        CheckBox cb_day;
        ViewGroup ll_day;
        private DetailsViewHolder(View itemView) {
            super(itemView);

            this.ll_day = itemView.findViewById(R.id.ll_day);
            this.tv_day = itemView.findViewById(R.id.tv_day);
            this.cb_day = itemView.findViewById(R.id.cb_day);

        }
    }

    /**
     * Receives the same shared list on each change, not a copy.
     */
    public interface CheckBoxSelected {
        void isSelected(ArrayList<WeekDays> weekDays);
    }
}
