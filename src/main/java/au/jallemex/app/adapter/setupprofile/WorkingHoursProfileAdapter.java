/*
 * Lists one row per day with its working hour slots as text, and opens a dialog for the clicked
 * day. The dialog receives the shared list, a copy of it, the clicked entry and a callback. When
 * the callback gets a reply, the shared list is replaced with the sorted result or emptied, and
 * the whole list is rebound.
 */
package au.jallemex.app.adapter.setupprofile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.AddWorkingHourResponse;
import au.jallemex.app.api.respone.WorkingHoursResult;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.dialog.DialogWorkingHours;
import au.jallemex.app.interfaces.OnChangeWorkingHours;
import au.jallemex.app.models.WorkingHour;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.util.ArrayList;

public class WorkingHoursProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, so the callback's clear and addAll change the caller's list too.
     */
    private ArrayList<WorkingHoursResult> workingHoursResults;

    public WorkingHoursProfileAdapter(ArrayList<WorkingHoursResult> allServices) {
        this.workingHoursResults = allServices;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.list_item_working_hours,
                parent, false);
        return new WorkingHoursProfileAdapter.DetailsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        WorkingHoursProfileAdapter.DetailsViewHolder holder = (WorkingHoursProfileAdapter.DetailsViewHolder) viewHolder;
        final WorkingHoursResult item = workingHoursResults.get(holder.getAdapterPosition());
        // Each slot adds one line of start and end time in the 12-hour format, lowercased and
        // ending in a newline; two slots give two lines and a trailing newline.
        StringBuilder builderHours = new StringBuilder();
        // A failure while formatting stops the loop but keeps the lines already built, so the day
        // is still shown.
        try {
            for (WorkingHour workingHour : item.getWorkingHourList()) {
                builderHours.append(Utils.sdfTime12Hours.format(workingHour.getStart_time()).toLowerCase());
                builderHours.append(" - ");
                builderHours.append(Utils.sdfTime12Hours.format(workingHour.getEnd_time()).toLowerCase());
                builderHours.append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.tvDay.setText(item.getDay());
        holder.tvHours.setText(builderHours);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The position is read at click time rather than captured at bind, so it
                    // matches the row's current place.
                    int position = holder.getAdapterPosition();
                    WorkingHoursResult workingHoursResult = workingHoursResults.get(position);
                    // A new list with the same elements, typed as Serializable entries for the
                    // dialog.
                    ArrayList<Serializable> allHours = new ArrayList<>(workingHoursResults);
                    DialogWorkingHours.newInstance(workingHoursResults, allHours, workingHoursResult, new OnChangeWorkingHours() {
                        @Override
                        public void onSuccess(AddWorkingHourResponse response) {
                            // A null reply or an empty result clears every row instead of keeping
                            // the old ones.
                            if (response != null && response.getWorkingHoureResult() != null
                                    && !response.getWorkingHoureResult().isEmpty()) {
                                workingHoursResults.clear();
                                workingHoursResults.addAll(Utils.sortedWorkingHours(response.getWorkingHoureResult()));
                            } else {
                                workingHoursResults.clear();
                            }
                            notifyDataSetChanged();
                        }
                    }).show(MainApplication.sLastActivity.getSupportFragmentManager(), "DialogWorkingHours");
                } catch (Exception e) {
                    // Any failure while opening the dialog, such as a position no longer in the
                    // list, is printed and recorded rather than thrown.
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);

                }



            }
        });
    }
    @Override
    public int getItemCount() {
        return workingHoursResults.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holds the day and hours texts; the separator view is hidden in every row.
     */
    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        private TextView tvDay;
        private TextView tvHours;
        View v_item_line;

        private DetailsViewHolder(View view) {
            super(view);
            tvDay = view.findViewById(R.id.tv_day);
            tvHours = view.findViewById(R.id.tv_hours);
            v_item_line = view.findViewById(R.id.v_item_line);
            v_item_line.setVisibility(View.GONE);
        }
    }
}
