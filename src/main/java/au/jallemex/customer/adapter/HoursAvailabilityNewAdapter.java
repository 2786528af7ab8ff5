/*
 * Lists available periods in a RecyclerView, with up to four buttons per row for the slots that
 * fall on minute 0, 15, 30 or 45. A collapsed row shows only its first slot. Clicking any button
 * expands that row, records the clicked button in the period's selected_slot (1 to 4), collapses
 * and resets the previously chosen row, and passes the button's text to the SelectedTimeCallback.
 * The position of the one chosen row lives in the selected list, which all click listeners share.
 * setOnShareClickedListener has to be called before the first click, because every click calls the
 * listener.
 */
package au.jallemex.customer.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.app.MainApplication;
import au.jallemex.app.entities.AvailablePeriod;
import au.jallemex.app.interfaces.SelectedTimeCallback;
import au.jallemex.customer.utils.CustomerUtils;

import dk.waxing.app.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class HoursAvailabilityNewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    ArrayList<AvailablePeriod> mAvailablePeriods;
    Activity activity;
    /**
     * Holds at most one adapter position, the row whose slot is currently chosen. Each click
     * replaces it.
     */
    private final ArrayList<Integer> selected = new ArrayList<>();
    private SelectedTimeCallback listener;

    public HoursAvailabilityNewAdapter(ArrayList<AvailablePeriod> mAvailablePeriods, Activity activity) {
        this.mAvailablePeriods = mAvailablePeriods;
        this.activity = activity;
    }

    public void setOnShareClickedListener(SelectedTimeCallback listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemViewDetails = LayoutInflater.from(activity).inflate(R.layout.customer_item_hours_availability, parent, false);
        return new DetailsViewHolder(itemViewDetails);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        DetailsViewHolder mHolder = (DetailsViewHolder) holder;
        // The position is captured at bind time and closed over by the click listeners below. A
        // later rebind installs fresh listeners with the current position.
        final int position = mHolder.getAbsoluteAdapterPosition();

        final AvailablePeriod mAvailablePeriod = mAvailablePeriods.get(position);

        // A period with no slots hides all buttons and clears their texts and highlights.
        if (!mAvailablePeriod.getSloats().isEmpty()) {
            // Only this first slot is shown while the row is collapsed.
            final String timeString = mAvailablePeriod.getSloats().get(0);
            if (mAvailablePeriod.isExpand()) {
                expandSlots(mAvailablePeriod.getSloats(), mHolder);
            } else {
                showMainSlot(timeString, mHolder);
            }

            // selected_slot 1 to 4 maps to the :00, :15, :30 and :45 buttons. Any other value,
            // such as the 0 written when another row was chosen, leaves all four buttons
            // unhighlighted.
            if (mAvailablePeriod.getSelected_slot() == 1) {
                resetButton(mHolder.tv_min_00, mHolder);
            } else if (mAvailablePeriod.getSelected_slot() == 2) {
                resetButton(mHolder.tv_min_15, mHolder);
            } else if (mAvailablePeriod.getSelected_slot() == 3) {
                resetButton(mHolder.tv_min_30, mHolder);
            } else if (mAvailablePeriod.getSelected_slot() == 4) {
                resetButton(mHolder.tv_min_45, mHolder);
            } else {
                setButtonNotSelected(mHolder);
            }
        } else {
            expandSlots(mAvailablePeriod.getSloats(), mHolder);
            setButtonNotSelected(mHolder);
        }

        // The four listeners differ only in which button they read and which slot number (1 to 4)
        // they store.
        mHolder.tv_min_00.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first selection just records the row. A later one resets the previous row to
                // slot 0, collapses it and redraws it. Example: with row 2 chosen, a click in row
                // 5 redraws row 2 collapsed and leaves selected as [5]. A click in the same row
                // resets it and then sets it again, so the new slot wins.
                if (selected.isEmpty()) {
                    selected.add(position);
                } else {
                    int previousPosition = selected.get(0);
                    selected.clear();
                    selected.add(position);
                    mAvailablePeriods.get(previousPosition).setSelected_slot(0);
                    mAvailablePeriods.get(previousPosition).setExpand(false);
                    notifyItemChanged(previousPosition);
                }
                // Expanding the clicked row makes the rebind show every slot, with the chosen
                // button highlighted by resetButton.
                mAvailablePeriod.setExpand(true);
                mAvailablePeriod.setSelected_slot(1);
                notifyItemChanged(position);
                // The callback receives the text shown on the button, the sdfTime12Hours form
                // written by expandSlots or showMainSlot.
                listener.onTimeSelected(mHolder.tv_min_00.getText().toString());
            }
        });

        mHolder.tv_min_15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selected.isEmpty()) {
                    selected.add(position);
                } else {
                    int previousPosition = selected.get(0);
                    selected.clear();
                    selected.add(position);
                    mAvailablePeriods.get(previousPosition).setSelected_slot(0);
                    mAvailablePeriods.get(previousPosition).setExpand(false);
                    notifyItemChanged(previousPosition);
                }
                mAvailablePeriod.setExpand(true);
                mAvailablePeriod.setSelected_slot(2);
                notifyItemChanged(position);
                listener.onTimeSelected(mHolder.tv_min_15.getText().toString());
            }
        });

        mHolder.tv_min_30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selected.isEmpty()) {
                    selected.add(position);
                } else {
                    int previousPosition = selected.get(0);
                    selected.clear();
                    selected.add(position);
                    mAvailablePeriods.get(previousPosition).setSelected_slot(0);
                    mAvailablePeriods.get(previousPosition).setExpand(false);
                    notifyItemChanged(previousPosition);
                }
                mAvailablePeriod.setExpand(true);
                mAvailablePeriod.setSelected_slot(3);
                notifyItemChanged(position);
                listener.onTimeSelected(mHolder.tv_min_30.getText().toString());
            }
        });

        mHolder.tv_min_45.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selected.isEmpty()) {
                    selected.add(position);
                } else {
                    int previousPosition = selected.get(0);
                    selected.clear();
                    selected.add(position);
                    mAvailablePeriods.get(previousPosition).setSelected_slot(0);
                    mAvailablePeriods.get(previousPosition).setExpand(false);
                    notifyItemChanged(previousPosition);
                }
                mAvailablePeriod.setExpand(true);
                mAvailablePeriod.setSelected_slot(4);
                notifyItemChanged(position);
                listener.onTimeSelected(mHolder.tv_min_45.getText().toString());
            }
        });
    }

    /**
     * Gray text and a transparent background on all four buttons, so a reused holder keeps no old
     * highlight.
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
     * Hides and empties all four buttons, then shows one button per slot according to its minute.
     * Example: two slots whose minutes are 0 and 30 make the :00 and :30 buttons visible, each
     * labelled in sdfTime12Hours form. A slot at any other minute shows nothing, and two slots at
     * the same minute leave the later one's text.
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
                // A parse failure ends the loop and is printed. Buttons already filled stay as
                // they are.
                Date date = CustomerUtils.sdfTime24Hours.parse(sloats.get(i));
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                int min = cal.get(Calendar.MINUTE);
                cal.get(Calendar.HOUR_OF_DAY);
                String pickerTime12Hours = CustomerUtils.sdfTime12Hours.format(cal.getTime());
                if (min == 0) {
                    holder.tv_min_00.setVisibility(View.VISIBLE);
                    holder.tv_min_00.setText(pickerTime12Hours);
                } else if (min == 15) {
                    holder.tv_min_15.setVisibility(View.VISIBLE);
                    holder.tv_min_15.setText(pickerTime12Hours);
                } else if (min == 30) {
                    holder.tv_min_30.setVisibility(View.VISIBLE);
                    holder.tv_min_30.setText(pickerTime12Hours);
                } else if (min == 45) {
                    holder.tv_min_45.setVisibility(View.VISIBLE);
                    holder.tv_min_45.setText(pickerTime12Hours);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows only the button that matches the minute of timeString and sets its 12-hour text. A
     * minute other than 0, 15, 30 or 45, or a parse failure, changes no visibility or text, so the
     * holder keeps what its previous bind set.
     */
    private void showMainSlot(String timeString, DetailsViewHolder holder) {
        try {
            Date date = CustomerUtils.sdfTime24Hours.parse(timeString);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int min = cal.get(Calendar.MINUTE);
            cal.get(Calendar.HOUR_OF_DAY);
            String pickerTime12Hours = CustomerUtils.sdfTime12Hours.format(cal.getTime());
            if (min == 0) {
                holder.tv_min_00.setVisibility(View.VISIBLE);
                holder.tv_min_15.setVisibility(View.GONE);
                holder.tv_min_30.setVisibility(View.GONE);
                holder.tv_min_45.setVisibility(View.GONE);
                holder.tv_min_00.setText(pickerTime12Hours);
            } else if (min == 15) {
                holder.tv_min_15.setVisibility(View.VISIBLE);
                holder.tv_min_00.setVisibility(View.GONE);
                holder.tv_min_30.setVisibility(View.GONE);
                holder.tv_min_45.setVisibility(View.GONE);
                holder.tv_min_15.setText(pickerTime12Hours);
            } else if (min == 30) {
                holder.tv_min_30.setVisibility(View.VISIBLE);
                holder.tv_min_15.setVisibility(View.GONE);
                holder.tv_min_00.setVisibility(View.GONE);
                holder.tv_min_45.setVisibility(View.GONE);
                holder.tv_min_30.setText(pickerTime12Hours);
            } else if (min == 45) {
                holder.tv_min_45.setVisibility(View.VISIBLE);
                holder.tv_min_30.setVisibility(View.GONE);
                holder.tv_min_15.setVisibility(View.GONE);
                holder.tv_min_00.setVisibility(View.GONE);
                holder.tv_min_45.setText(pickerTime12Hours);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setBackgroundButton(TextView mTextView) {
        mTextView.setTextColor(ContextCompat.getColor(activity, R.color.white));
        mTextView.setBackground(ContextCompat.getDrawable(activity, R.drawable.btn_bule_selected));
    }

    /**
     * Clears all four highlights first, so that only mTextView ends up with white text on the
     * selected background.
     */
    private void resetButton(TextView mTextView, DetailsViewHolder holder) {
        holder.tv_min_00.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_666));
        holder.tv_min_15.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_666));
        holder.tv_min_30.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_666));
        holder.tv_min_45.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_666));

        holder.tv_min_00.setBackgroundColor(Color.TRANSPARENT);
        holder.tv_min_15.setBackgroundColor(Color.TRANSPARENT);
        holder.tv_min_30.setBackgroundColor(Color.TRANSPARENT);
        holder.tv_min_45.setBackgroundColor(Color.TRANSPARENT);

        mTextView.setTextColor(ContextCompat.getColor(activity, R.color.white));
        mTextView.setBackground(ContextCompat.getDrawable(activity, R.drawable.btn_bule_selected));
    }

    @Override
    public int getItemCount() {
        // One row per period. Clicks index into this same list by adapter position.
        return mAvailablePeriods.size();
    }

    /**
     * Caches one row's four slot buttons and its time container.
     */
    private class DetailsViewHolder extends RecyclerView.ViewHolder {

        TextView tv_min_00, tv_min_15, tv_min_30, tv_min_45;
        LinearLayout ll_time_container;

        private DetailsViewHolder(View view) {
            super(view);
            tv_min_00 = view.findViewById(R.id.tv_min_00);
            tv_min_15 = view.findViewById(R.id.tv_min_15);
            tv_min_30 = view.findViewById(R.id.tv_min_30);
            tv_min_45 = view.findViewById(R.id.tv_min_45);
            ll_time_container = view.findViewById(R.id.ll_time_container);
        }
    }
}
