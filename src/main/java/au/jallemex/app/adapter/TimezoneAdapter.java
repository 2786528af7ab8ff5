/*
 * Lists timezone ids, each labelled with its current GMT offset, and filters them by a
 * case-insensitive substring of the id. Tapping a row hides the keyboard, passes the chosen id to
 * the OnSelectValue callback and dismisses the owning TimezoneDialog. As in the other filterable
 * adapters, filtering reads the full list kept from construction and replaces only the shown list.
 */
package au.jallemex.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.dialog.TimezoneDialog;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimezoneAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * The ids currently shown; publishResults swaps in filtered lists.
     */
    ArrayList<String> timeZone;
    /**
     * The full id list. It is never reassigned, so every query starts from all timezones.
     */
    ArrayList<String> originalData;
    TimezoneDialog.OnSelectValue onSelectValue;
    TimezoneDialog timezoneDialog;

    public TimezoneAdapter(ArrayList<String> timeZone, TimezoneDialog.OnSelectValue onSelectValue, TimezoneDialog timezoneDialog) {
        this.timeZone = timeZone;
        this.originalData = timeZone;
        this.onSelectValue = onSelectValue;
        this.timezoneDialog = timezoneDialog;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.row_customer_property_searchable_list, parent, false);
        return new DetailsViewHolder(v);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int dataIndex) {
        int pos = h.getAdapterPosition();
        DetailsViewHolder holder = (DetailsViewHolder) h;
        final String timezone = timeZone.get(pos);
        // An id that TimeZone does not recognise resolves to GMT, so its label reads GMT+00:00.
        TimeZone tz = TimeZone.getTimeZone(timezone);
        holder.tv_property_field.setText(timezone + "  (" + getCurrentTimezoneOffset(tz) + ")");
        holder.ll_property_field.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideMyKeyboard(view);
                // The dialog is dismissed only when a callback exists; without one, a tap just
                // hides the keyboard. dismissAllowingStateLoss still closes it if the activity
                // state has already been saved.
                if (onSelectValue != null) {
                    onSelectValue.onSelectValue(timezone);
                    timezoneDialog.dismissAllowingStateLoss();
                }
            }
        });
    }

    /**
     * Formats the zone's offset at the current moment, daylight saving included, as GMT±HH:MM. For
     * +5:30, 19800000 ms gives 5 hours and 330 % 60 = 30 minutes, so "GMT+05:30". For -3:30,
     * -12600000 ms gives -3 hours and -210 % 60 = -30 minutes; after abs this is "GMT-03:30".
     */
    public String getCurrentTimezoneOffset(TimeZone tz) {
        int offsetInMillis = tz.getOffset(GregorianCalendar.getInstance(tz).getTimeInMillis());
        // abs is taken after integer division and remainder, which both keep the sign of a
        // negative offset, so the sign is added separately below.
        String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
        offset = "GMT" + (offsetInMillis >= 0 ? "+" : "-") + offset;
        return offset;
    }

    @Override
    public int getItemCount() {
        return timeZone.size();
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private TimezoneAdapter.ItemFilter mFilter = new TimezoneAdapter.ItemFilter();

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // An empty query matches every id, and "sydney" matches "Australia/Sydney".
            String filterString = charSequence.toString().toLowerCase();
            FilterResults results = new FilterResults();
            final ArrayList<String> list = originalData;
            int count = list.size();
            final ArrayList<String> nlist = new ArrayList<String>(count);
            String filterableString;
            for (int i = 0; i < count; i++) {
                filterableString = list.get(i);
                final String obj = list.get(i);
                if (filterableString.toLowerCase().contains(filterString)) {
                    nlist.add(obj);
                }
            }

            results.values = nlist;
            results.count = nlist.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Replaces only the shown list and redraws all rows, so getItemCount follows the
            // filtered size.
            timeZone = (ArrayList<String>) filterResults.values;
            notifyDataSetChanged();
        }
    }

    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        TextView tv_property_field;
        ViewGroup ll_property_field;

        private DetailsViewHolder(View v) {
            super(v);
            tv_property_field = v.findViewById(R.id.tv_property_field);
            ll_property_field = v.findViewById(R.id.ll_property_field);
        }
    }
}
