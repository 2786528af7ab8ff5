/*
 * Lists editable working-hour ranges, each row showing a start time and an end time, with time
 * pickers to change them and a control to delete the row. The adapter keeps the list it was given
 * by reference, so the caller sees both edits to the WorkingHour objects and row removals through
 * that same list. Each bind creates two calendars and two TimePickerDialogs tied to that row's
 * model. A time chosen in a picker is written both to the row's label and to the model.
 */
package au.jallemex.app.adapter;

import android.app.TimePickerDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.models.WorkingHour;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class WorkingHourAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference rather than copied, so deleting a row removes the entry from the caller's
     * list.
     */
    ArrayList<WorkingHour> WorkingHourList;
    boolean isUpdate;

    public WorkingHourAdapter(boolean isUpdate, ArrayList<WorkingHour> working_hours) {
        this.isUpdate = isUpdate;
        this.WorkingHourList = working_hours;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // The layout is inflated with the last recorded activity as its context, not the parent's
        // context, so that activity has to be set before the list binds.
        View materialView = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.working_hour_list_item, parent, false);
        return new WorkingHourViewHolder(materialView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
        final WorkingHourViewHolder holder = (WorkingHourViewHolder) viewHolder;
        // The listeners below capture this model object, so later edits go to the same WorkingHour
        // even if the rows shift.
        final WorkingHour workingHour = WorkingHourList.get(holder.getAdapterPosition());
        // Each bind builds fresh calendars for today at 07:00 and 19:00, which then take the
        // stored times for the pickers.
        final Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(new Date());
        startCalendar.set(Calendar.HOUR_OF_DAY, 7);
        startCalendar.set(Calendar.MINUTE, 0);


        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(new Date());
        endCalendar.set(Calendar.HOUR_OF_DAY, 19);
        endCalendar.set(Calendar.MINUTE, 0);


        // The labels show the stored times; the calendars then take the stored times so the
        // pickers open on them and the label and the model agree.
        holder.tv_from.setText(Utils.getTimeFormat().format(workingHour.getStart_time()).toLowerCase());
        holder.tv_to.setText(Utils.getTimeFormat().format(workingHour.getEnd_time()).toLowerCase());

        // Only the time of day matters to the pickers. With a stored start of 09:30, the start
        // picker opens at hour 9, minute 30.
        startCalendar.setTime(workingHour.getStart_time());
        endCalendar.setTime(workingHour.getEnd_time());

        // The dialog is built at bind time with the stored hour and minute and a 24-hour view. It
        // is only shown later on a tap, so its initial time stays fixed until the row is rebound.
        final TimePickerDialog startTimePickerDialog = new TimePickerDialog(MainApplication.sLastActivity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Setting only the hour and minute keeps the date part of the stored start time;
                // the model then takes a new Date from the calendar.
                startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                startCalendar.set(Calendar.MINUTE, minute);
                holder.tv_from.setText(Utils.getTimeFormat().format(startCalendar.getTime()).toLowerCase());
                workingHour.setStart_time(startCalendar.getTime());
            }
        }, startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE), true);
        holder.tv_from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startTimePickerDialog.show();
            }
        });

        holder.ll_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The entry is removed from the shared list first, and then the adapter is
                    // told which row went. Any exception is printed instead of crashing the tap.
                    WorkingHourList.remove(holder.getAdapterPosition());
                    notifyItemRemoved(holder.getAdapterPosition());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Mirrors the start picker for the end time, except that the model is updated before the
        // label.
        final TimePickerDialog endDatePickerDialog = new TimePickerDialog(MainApplication.sLastActivity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                endCalendar.set(Calendar.MINUTE, minute);
                workingHour.setEnd_time(endCalendar.getTime());
                holder.tv_to.setText(Utils.getTimeFormat().format(endCalendar.getTime()).toLowerCase());
            }
        }, endCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE), true);
        holder.tv_to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endDatePickerDialog.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return WorkingHourList.size();
    }

    /**
     * Caches the two time labels, their containers and the delete control. The containers are
     * looked up, but only the labels and the delete control get listeners here.
     */
    private class WorkingHourViewHolder extends RecyclerView.ViewHolder {
        TextView tv_from, tv_to;
        LinearLayout rl_from_container, rl_to_container, ll_delete;

        WorkingHourViewHolder(View itemView) {
            super(itemView);
            tv_from = itemView.findViewById(R.id.tv_from);
            tv_to = itemView.findViewById(R.id.tv_to);
            rl_from_container = itemView.findViewById(R.id.rl_from_container);
            rl_to_container = itemView.findViewById(R.id.rl_to_container);
            ll_delete = itemView.findViewById(R.id.ll_delete);
        }
    }

}
