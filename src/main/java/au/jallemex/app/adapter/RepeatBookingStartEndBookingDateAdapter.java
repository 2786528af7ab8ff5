/*
 * Lists the dates of a repeat booking from two parallel lists of start and end times, showing each
 * entry's date and its start-end time range. The action_place mode picks which row controls
 * appear: delete shows only in mode 1, and in mode 0 the edit control follows
 * CustomerUtils.newBooking. Delete taps pass the row index to an OnDeleteCallBack. Edit taps open
 * a RescheduleVisitDialog whose callback writes the new times back into both lists and redraws.
 * The item count comes from the start list alone, so both lists must keep the same length and
 * order.
 */
package au.jallemex.app.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.interfaces.OnDeleteCallBack;
import au.jallemex.customer.dialog.RescheduleVisitDialog;
import au.jallemex.customer.utils.CustomerUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class RepeatBookingStartEndBookingDateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Index i of each list holds the start and end of the same visit. The edit callback changes
     * these lists in place, so the caller's lists see the edits.
     */
    private ArrayList<Date> customized_start,customized_end;
    private OnDeleteCallBack onDeleteCallBack;
    /**
     * Selects the visible row controls in onBindViewHolder: 0, 1, or any other value.
     */
    private int action_place;
    SimpleDateFormat sdfDateFormat;
    SimpleDateFormat sdfTimeFormat;
    public RepeatBookingStartEndBookingDateAdapter(ArrayList<Date>customized_start,ArrayList<Date> customized_end, int action_place ,OnDeleteCallBack onDeleteCallBack) {
        this.customized_start=customized_start;
        this.customized_end=customized_end;
        this.onDeleteCallBack=onDeleteCallBack;
        this.action_place=action_place;

        // With a logged-in user the formatters come from Utils. Otherwise they are built from the
        // date_format and time_format patterns stored in the CUSTOMER_SETTING preferences.
        if (MainApplication.getLoginUser()!=null){
            sdfDateFormat = Utils.getDateFormat(false);
            sdfTimeFormat = Utils.getTimeFormat();
        }else {
            SharedPreferences preferences = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
            String dateFormat = preferences.getString("date_format", "");
            String timeFormat = preferences.getString("time_format", "");
            sdfDateFormat =new SimpleDateFormat(dateFormat, Locale.ENGLISH);
            sdfTimeFormat = new SimpleDateFormat(timeFormat, Locale.US);
            // Called only in the branch with no logged-in user, after the formatters are built.
            MainApplication.setDefaultTimeZone();
        }


    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(MainApplication.sLastActivity).
                inflate(R.layout.item_repeat_booking_startend_booking_date, parent, false);
        return new DetailsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final int index = holder.getAdapterPosition();
        final DetailsViewHolder tempHolder = (DetailsViewHolder) holder;


        tempHolder.tv_date.setText(sdfDateFormat.format(customized_start.get(index)));
        // Both ends use the same time formatter joined by " - ". For example, with an HH:mm
        // pattern, a 09:00 start and an 11:30 end give "09:00 - 11:30".
        String datetime=sdfTimeFormat.format(customized_start.get(index))+" - "+sdfTimeFormat.format(customized_end.get(index));
        tempHolder.tv_time.setText(datetime);

        // In mode 0 the edit control changes only when newBooking has a service package; without
        // one, it keeps whatever visibility the recycled view already had.
        if (action_place==0){
            tempHolder.tv_delete_date.setVisibility(View.GONE);
            if (CustomerUtils.newBooking.getServicePackage()!=null){

                if (!CustomerUtils.newBooking.isShowRecurEvery()){
                    tempHolder.tv_edit_date.setVisibility(View.GONE);
                }else {
                    tempHolder.tv_edit_date.setVisibility(View.VISIBLE);
                }
            }

        }else if (action_place==1){
            tempHolder.tv_delete_date.setVisibility(View.VISIBLE);
        }else {
            tempHolder.tv_delete_date.setVisibility(View.GONE);
        }

        tempHolder.tv_delete_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               if (onDeleteCallBack!=null){
                   // Passes only the index. Removing the entries from both lists and notifying the
                   // adapter are left to the callback.
                   onDeleteCallBack.onDelete(index);
               }
            }
        });

        tempHolder.tv_edit_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Duration in minutes, handed to the dialog. For example, an end two hours after
                // the start differs by 7,200,000 ms, which divided by 60000 gives 120.
                int duration = (int) (customized_end.get(index).getTime() - customized_start.get(index).getTime()) / 60000;
                RescheduleVisitDialog rescheduleCleanerDialog = RescheduleVisitDialog.newInstance(index, null, customized_start.get(index), customized_end.get(index), 0, duration, false, new RescheduleVisitDialog.RescheduleCallBack() {
                    @Override
                    public void onEdit(Date startDate, Date endDate, int schdeulePosition) {
                        // Writes the edited pair at the position the dialog reports, then rebinds
                        // every row with notifyDataSetChanged.
                        customized_start.set(schdeulePosition,startDate);
                        customized_end.set(schdeulePosition,endDate);
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onRefresh() {

                    }
                });
                // The dialog is shown through the support fragment manager of
                // MainApplication.sLastActivity under the tag "RescheduleDialog".
                rescheduleCleanerDialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), "RescheduleDialog");

            }
        });
    }

    @Override
    public int getItemCount() {
        return customized_start.size();
    }

    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_date;
        private TextView  tv_time;
        private TextView tv_delete_date,tv_edit_date;

        private DetailsViewHolder(View v) {
            super(v);

            tv_date=v.findViewById(R.id.tv_date);
            tv_time=v.findViewById(R.id.tv_time);
            tv_delete_date =v.findViewById(R.id.tv_delete_date);
            tv_edit_date=v.findViewById(R.id.tv_edit_date);
        }
    }
}
