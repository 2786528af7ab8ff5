/*
 * Lists available booking periods, each as a row of four time buttons for minutes :00, :15, :30
 * and :45. A collapsed row shows only its first slot; an expanded row shows every slot it has.
 * Tapping a button expands that row, records which button was tapped as selected_slot 1 to 4, and
 * collapses the row selected before it. At most one row is selected at any time. Rebinding then
 * draws the highlight, and the tapped button's text goes to the SelectedTimeCallback.
 */
package au.jallemex.app.adapter.newbooking;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.entities.AvailablePeriod;
import au.jallemex.app.interfaces.SelectedTimeCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class HoursAvailabilityNewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Shared with the caller; the click handlers change each period's expand flag and
     * selected_slot in place.
     */
    ArrayList<AvailablePeriod> mAvailablePeriods;

    Activity activity;
    private SelectedTimeCallback listener;
    /**
     * Holds at most one adapter position, the row currently selected. Every tap clears it before
     * adding the new position.
     */
    private final ArrayList<Integer> selected = new ArrayList<>();

    public HoursAvailabilityNewAdapter(ArrayList<AvailablePeriod> availablePeriods, Activity activity) {
        this.mAvailablePeriods = availablePeriods;
        this.activity = activity;
    }


    /**
     * Must be set before any button is tapped, because the click handlers call the listener
     * without a null check.
     */
    public void setOnShareClickedListener(SelectedTimeCallback listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.customer_item_hours_availability, parent, false);
        return new DetailsViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int index) {
        final DetailsViewHolder mHolder = (DetailsViewHolder) holder;
        // This position is captured by the four click listeners below. A later rebind installs new
        // listeners that hold the new position.
        int position = holder.getAbsoluteAdapterPosition();
        final AvailablePeriod availablePeriod = mAvailablePeriods.get(position);

        // A period with no slots hides all buttons and clears their texts and highlights.
        if (!availablePeriod.getSloats().isEmpty()) {
            // The first slot is the only one shown while the row is collapsed.
            String mainSlot = availablePeriod.getSloats().get(0);
            if (availablePeriod.isExpand()) {
                expandSlots(availablePeriod.getSloats(), mHolder);
            } else {
                showMainSlot(mainSlot, mHolder);
            }

            // selected_slot codes map 1 to :00, 2 to :15, 3 to :30 and 4 to :45. Any other value,
            // including the 0 written when a row is deselected, clears all highlights.
            if (availablePeriod.getSelected_slot() == 1) {
                resetButton(mHolder.tv_min_00, mHolder);
            } else if (availablePeriod.getSelected_slot() == 2) {
                resetButton(mHolder.tv_min_15, mHolder);
            } else if (availablePeriod.getSelected_slot() == 3) {
                resetButton(mHolder.tv_min_30, mHolder);
            } else if (availablePeriod.getSelected_slot() == 4) {
                resetButton(mHolder.tv_min_45, mHolder);
            } else {
                setButtonNotSelected(mHolder);
            }
        } else {
            // expandSlots with an empty list hides and blanks all four buttons.
            expandSlots(availablePeriod.getSloats(), mHolder);
            setButtonNotSelected(mHolder);
        }


        mHolder.tv_min_00.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the first tap nothing else is selected, so only the position is recorded.
                if (selected.isEmpty()) {
                    //list is empty
                    selected.add(position);
                } else {
                    //list is not empty
                    int previousSelected = selected.get(0);

                    selected.clear();
                    selected.add(position);

                    mAvailablePeriods.get(previousSelected).setSelected_slot(0);
                    mAvailablePeriods.get(previousSelected).setExpand(false);
                    notifyItemChanged(previousSelected);
                }
                // The row is expanded and the slot recorded before notifyItemChanged, so the
                // rebind shows every slot and highlights this button through resetButton.
                availablePeriod.setExpand(true);
                availablePeriod.setSelected_slot(1);
                notifyItemChanged(position);
                // The text passed on is the 12-hour display text that expandSlots or showMainSlot
                // wrote on the button.
                listener.onTimeSelected(mHolder.tv_min_00.getText().toString());

            }
        });

        // Same flow as the :00 button, with slot code 2.
        mHolder.tv_min_15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selected.isEmpty()) {
                    //list is empty
                    selected.add(position);
                } else {
                    //list is not empty
                    int previousSelected = selected.get(0);

                    selected.clear();
                    selected.add(position);

                    mAvailablePeriods.get(previousSelected).setSelected_slot(0);
                    mAvailablePeriods.get(previousSelected).setExpand(false);
                    notifyItemChanged(previousSelected);
                }
                availablePeriod.setExpand(true);
                availablePeriod.setSelected_slot(2);
                notifyItemChanged(position);
                listener.onTimeSelected(mHolder.tv_min_15.getText().toString());

            }
        });

        // Same flow, with slot code 3.
        mHolder.tv_min_30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selected.isEmpty()) {
                    //list is empty
                    selected.add(position);
                } else {
                    //list is not empty
                    int previousSelected = selected.get(0);

                    selected.clear();
                    selected.add(position);

                    mAvailablePeriods.get(previousSelected).setSelected_slot(0);
                    mAvailablePeriods.get(previousSelected).setExpand(false);
                    notifyItemChanged(previousSelected);
                }
                availablePeriod.setExpand(true);
                availablePeriod.setSelected_slot(3);
                notifyItemChanged(position);
                listener.onTimeSelected(mHolder.tv_min_30.getText().toString());
            }
        });

        // Same flow, with slot code 4.
        mHolder.tv_min_45.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selected.isEmpty()) {
                    //list is empty
                    selected.add(position);
                } else {
                    //list is not empty
                    int previousSelected = selected.get(0);

                    selected.clear();
                    selected.add(position);

                    mAvailablePeriods.get(previousSelected).setSelected_slot(0);
                    mAvailablePeriods.get(previousSelected).setExpand(false);
                    notifyItemChanged(previousSelected);
                }
                availablePeriod.setExpand(true);
                availablePeriod.setSelected_slot(4);
                notifyItemChanged(position);
                listener.onTimeSelected(mHolder.tv_min_45.getText().toString());
            }
        });

    }


    /**
     * Grey text and a transparent background on all four buttons. Colours come from sLastActivity
     * here, while the highlight uses the constructor's activity.
     */
    private void setButtonNotSelected(DetailsViewHolder holder) {
        holder.tv_min_00.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_666));
        holder.tv_min_15.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_666));

        holder.tv_min_30.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_666));
        holder.tv_min_45.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_666));

        holder.tv_min_00.setBackgroundColor(Color.TRANSPARENT);
        holder.tv_min_15.setBackgroundColor(Color.TRANSPARENT);
        holder.tv_min_30.setBackgroundColor(Color.TRANSPARENT);
        holder.tv_min_45.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * All four buttons are hidden and blanked first. Each slot string is then parsed with the
     * 24-hour format and placed by its minute, showing the matching button with 12-hour text. A
     * minute other than 0, 15, 30 or 45 places nothing, and a second slot with the same minute
     * overwrites the first one's text.
     */
    private void expandSlots(ArrayList<String> sloats, DetailsViewHolder holder) {
        try {
            holder.tv_min_00.setVisibility(View.GONE);
            holder.tv_min_15.setVisibility(View.GONE);
            holder.tv_min_30.setVisibility(View.GONE);
            holder.tv_min_45.setVisibility(View.GONE);

            holder.tv_min_00.setText("");
            holder.tv_min_15.setText("");
            holder.tv_min_30.setText("");
            holder.tv_min_45.setText("");

            for (int i = 0; i < sloats.size(); i++) {

                Date date = Utils.sdfTime24Hours.parse(sloats.get(i));
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                int minute = calendar.get(Calendar.MINUTE);
                int hours = calendar.get(Calendar.HOUR_OF_DAY);
                String displayTime = Utils.sdfTime12Hours.format(calendar.getTime());

                if (minute == 0) {
                    holder.tv_min_00.setVisibility(View.VISIBLE);
                    holder.tv_min_00.setText(displayTime);
                } else if (minute == 15) {
                    holder.tv_min_15.setVisibility(View.VISIBLE);
                    holder.tv_min_15.setText(displayTime);
                } else if (minute == 30) {
                    holder.tv_min_30.setVisibility(View.VISIBLE);
                    holder.tv_min_30.setText(displayTime);
                } else if (minute == 45) {
                    holder.tv_min_45.setVisibility(View.VISIBLE);
                    holder.tv_min_45.setText(displayTime);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collapsed view: only the button matching the main slot's minute is shown, and the other
     * three are hidden without clearing their text.
     */
    private void showMainSlot(String mainSlot, DetailsViewHolder holder) {
        try {
            Date date = Utils.sdfTime24Hours.parse(mainSlot);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int minute = calendar.get(Calendar.MINUTE);
            int hours = calendar.get(Calendar.HOUR_OF_DAY);
            String displayTime = Utils.sdfTime12Hours.format(calendar.getTime());

            if (minute == 0) {
                holder.tv_min_00.setVisibility(View.VISIBLE);
                holder.tv_min_15.setVisibility(View.GONE);
                holder.tv_min_30.setVisibility(View.GONE);
                holder.tv_min_45.setVisibility(View.GONE);
                holder.tv_min_00.setText(displayTime);
            } else if (minute == 15) {
                holder.tv_min_15.setVisibility(View.VISIBLE);
                holder.tv_min_00.setVisibility(View.GONE);
                holder.tv_min_30.setVisibility(View.GONE);
                holder.tv_min_45.setVisibility(View.GONE);
                holder.tv_min_15.setText(displayTime);
            } else if (minute == 30) {
                holder.tv_min_30.setVisibility(View.VISIBLE);
                holder.tv_min_15.setVisibility(View.GONE);
                holder.tv_min_00.setVisibility(View.GONE);
                holder.tv_min_45.setVisibility(View.GONE);
                holder.tv_min_30.setText(displayTime);
            } else if (minute == 45) {
                holder.tv_min_45.setVisibility(View.VISIBLE);
                holder.tv_min_30.setVisibility(View.GONE);
                holder.tv_min_15.setVisibility(View.GONE);
                holder.tv_min_00.setVisibility(View.GONE);
                holder.tv_min_45.setText(displayTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setBackgroundButton(TextView textView) {
        textView.setTextColor(ContextCompat.getColor(activity, R.color.white));
        textView.setBackground(ContextCompat.getDrawable(activity, R.drawable.btn_bule_selected));
    }

    /**
     * All four buttons are cleared before the given one gets white text and the selected drawable,
     * so exactly one button in the row ends up highlighted.
     */
    private void resetButton(TextView textView, DetailsViewHolder holder) {
        holder.tv_min_00.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_666));
        holder.tv_min_15.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_666));

        holder.tv_min_30.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_666));
        holder.tv_min_45.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_666));

        holder.tv_min_00.setBackgroundColor(Color.TRANSPARENT);
        holder.tv_min_15.setBackgroundColor(Color.TRANSPARENT);
        holder.tv_min_30.setBackgroundColor(Color.TRANSPARENT);
        holder.tv_min_45.setBackgroundColor(Color.TRANSPARENT);

        textView.setTextColor(ContextCompat.getColor(activity, R.color.white));
        textView.setBackground(ContextCompat.getDrawable(activity, R.drawable.btn_bule_selected));
    }

    @Override
    public int getItemCount() {
        return mAvailablePeriods.size();
    }

    /**
     * Caches the four minute buttons and the row container once for each inflated row.
     */
    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        TextView tv_min_00, tv_min_15, tv_min_30, tv_min_45;
        LinearLayout ll_time_container;

        private DetailsViewHolder(View itemView) {
            super(itemView);
            tv_min_00 = itemView.findViewById(R.id.tv_min_00);
            tv_min_15 = itemView.findViewById(R.id.tv_min_15);
            tv_min_30 = itemView.findViewById(R.id.tv_min_30);
            tv_min_45 = itemView.findViewById(R.id.tv_min_45);
            ll_time_container = itemView.findViewById(R.id.ll_time_container);
        }
    }
}
