/*
 * Shows sync settings as checkbox rows over the caller's list, with row 0 acting as a master
 * switch. Row 0 is drawn bold; changing it sets every entry and refreshes all rows, while other
 * rows change only their own entry. Tapping anywhere on a row toggles its checkbox through the
 * same listener. getCheckedSettings then reads the list to collect the entries left checked.
 */
package au.jallemex.app.adapter.profileAdapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.activity.profile.SyncSettingsActivity;
import au.jallemex.app.app.MainApplication;

import java.util.ArrayList;

public class SyncSettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<SyncSettingsActivity.SyncSettings> settings;

    public SyncSettingsAdapter(ArrayList<SyncSettingsActivity.SyncSettings> settings) {
        this.settings = settings;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.row_sync_settings, parent, false);
        final RecyclerView.ViewHolder detailsViewHolder = new DetailsViewHolder(v);


        return detailsViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // The entry is fetched by getAdapterPosition, while the font and the master-switch
        // behaviour key on the position passed to this bind.
        final int adapterPos = holder.getAdapterPosition();
        final DetailsViewHolder holder1 = (DetailsViewHolder) holder;
        final SyncSettingsActivity.SyncSettings mSettings = settings.get(adapterPos);

        if (position == 0) {

            // The typeface is loaded from assets on every bind of row 0; other rows get the
            // regular face so recycled holders lose the bold.
            Typeface typeFaceBold = Typeface.createFromAsset(MainApplication.sLastActivity.getAssets(), "fonts/Roboto-Bold.ttf");
            holder1.tv_settings.setTypeface(typeFaceBold);

        } else {

            Typeface typeFaceReg = Typeface.createFromAsset(MainApplication.sLastActivity.getAssets(), "fonts/Roboto-Regular.ttf");
            holder1.tv_settings.setTypeface(typeFaceReg);

        }

        holder1.tv_settings.setText(mSettings.getName());
        // The previous listener is detached before the row's stored state is applied, so
        // binding a recycled holder does not fire the callback.
        holder1.cb_settings.setOnCheckedChangeListener(null);
        holder1.cb_settings.setChecked(mSettings.isChecked());
        holder1.cb_settings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The first row toggles all settings at once
                if (position == 0) {
                    // This sets every entry, including row 0 itself, then notifies each row.
                    for (int i = 0; i < settings.size(); i++) {
                        settings.get(i).setChecked(isChecked);
                        // Each notify rebinds a row so its checkbox shows the new state; that
                        // rebind clears the listener before calling setChecked, so the loop is not
                        // re-entered.
                        notifyItemChanged(i);
                    }
                } else {
                    mSettings.setChecked(isChecked);
                }
            }
        });

        holder1.ll_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggle fires onCheckedChanged, so a row tap and a direct checkbox tap take the
                // same path, including the master behaviour for row 0.
                holder1.cb_settings.toggle();
            }
        });

    }

    /**
     * Returns a new list in list order holding every checked entry, row 0 included. For example,
     * if only rows 1 and 3 are checked the result has two entries; after checking row 0 it holds
     * every entry.
     */
    public ArrayList<SyncSettingsActivity.SyncSettings> getCheckedSettings() {
        ArrayList<SyncSettingsActivity.SyncSettings> checkedSettings = new ArrayList<>();
        for (int i = 0; i < settings.size(); i++) {
            if (settings.get(i).isChecked())
                checkedSettings.add(settings.get(i));
        }
        return checkedSettings;
    }

    @Override
    public int getItemCount() {
        return settings.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an entry's id changes if the list is reordered.
        return position;
    }

    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_settings;
        private ViewGroup ll_settings;
        private CheckBox cb_settings;

        private DetailsViewHolder(View v) {
            super(v);
            ll_settings = (ViewGroup) itemView.findViewById(R.id.ll_settings);
            tv_settings = (TextView) itemView.findViewById(R.id.tv_settings);
            cb_settings = (CheckBox) itemView.findViewById(R.id.cb_settings);

        }
    }
}
