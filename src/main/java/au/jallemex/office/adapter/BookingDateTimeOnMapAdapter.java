/*
 * Adapter that turns a list of merged booking visits into rows, each showing the visit's start
 * date and its start and end time. The list passed to the constructor is kept as given and read on
 * every bind and count, so it must stay non-null while the adapter is attached.
 */
package au.jallemex.office.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.app.MainApplication;
import au.jallemex.office.response.MapBookingVisits;

import dk.waxing.app.R;

import java.util.ArrayList;

public class BookingDateTimeOnMapAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    ArrayList<MapBookingVisits> merged_visits;
    Activity activity;

    public BookingDateTimeOnMapAdapter(Activity activity, ArrayList<MapBookingVisits> merged_visits) {
        this.activity = activity;
        this.merged_visits = merged_visits;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflation uses the context held in MainApplication.sLastActivity rather than the
        // activity given to the constructor, and passes attachToRoot false so the RecyclerView
        // attaches the row itself.
        LayoutInflater inflater = LayoutInflater.from(MainApplication.sLastActivity);
        View view = inflater.inflate(R.layout.office_user_booking_date_time_on_map_item, parent, false);
        return new DatesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DatesViewHolder datesViewHolder = (DatesViewHolder) holder;

        MapBookingVisits mapBookingVisits = merged_visits.get(datesViewHolder.getAdapterPosition());
        datesViewHolder.tvBookingDate.setText(mapBookingVisits.getBooking_start_date());
        // Start and end times are joined with " - ", so "09:00" and "10:30" give "09:00 - 10:30";
        // a null time shows as the text "null" through string concatenation.
        datesViewHolder.tvBookingTime.setText(mapBookingVisits.getBooking_start_time() + " - " + mapBookingVisits.getBooking_end_time());
    }

    @Override
    public int getItemCount() {
        return merged_visits.size();
    }
    /**
     * Looks up the two TextViews once per inflated row so that each bind only sets their text.
     */
    private class DatesViewHolder extends RecyclerView.ViewHolder {
        private TextView tvBookingDate;
        private TextView tvBookingTime;

        private DatesViewHolder(View itemView) {
            super(itemView);
            tvBookingDate = (TextView) itemView.findViewById(R.id.tvBookingDate);
            tvBookingTime = (TextView) itemView.findViewById(R.id.tvBookingTime);
        }
    }
}
