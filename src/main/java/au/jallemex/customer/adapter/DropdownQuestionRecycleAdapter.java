/*
 * Lists the options of a single-choice question as rows with a radio button and hands the tapped
 * option to a DropdownSelected callback. The constructor looks up the saved-answer map from the
 * host screen, and every bind reads it to preselect the answered option. Selection is kept in a
 * SparseBooleanArray by list position. Clicks and matching binds reset it so that one position is
 * true, and notifyDataSetChanged redraws the radio buttons from it.
 */
package au.jallemex.customer.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.db.table.UpdateBookingAnswer;
import au.jallemex.app.db.table.UpdateBookingOptions;
import au.jallemex.customer.activity.ContractorRatingActivity;
import au.jallemex.customer.activity.MakeBookingActivity;
import au.jallemex.customer.fragment.FormsFragment;
import au.jallemex.customer.utils.CustomerUtils;

import dk.waxing.app.R;

import java.util.HashMap;
import java.util.List;

public class DropdownQuestionRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<UpdateBookingOptions> updateBookingOptions;
    Context context;
    private UpdateBookingQuestionsAdapter.DropdownSelected dropdownSelected;
    private SparseBooleanArray sparseBooleanArrayValues = new SparseBooleanArray();

    /**
     * Question id to saved answer. It is null when the context is neither of the two host
     * activities, which disables preselection.
     */
    private HashMap<Integer, UpdateBookingAnswer> answerHashMap;

    DropdownQuestionRecycleAdapter(Context context, List<UpdateBookingOptions> updateBookingOptions, UpdateBookingQuestionsAdapter.DropdownSelected dropdownSelected) {
        this.context = context;
        this.updateBookingOptions = updateBookingOptions;
        this.dropdownSelected = dropdownSelected;

        // Assigns the host's own map object, so later changes the host makes to it show up on the
        // next bind.
        if (context instanceof ContractorRatingActivity) {
            answerHashMap = ((ContractorRatingActivity) context).updateBookingAnswerHashMap;
        } else if (context instanceof MakeBookingActivity) {
            // Only the first FormsFragment among the pager's pages supplies the map.
            for (int i = 0; i < ((MakeBookingActivity) context).adapter.getCount(); i++) {

                if (((MakeBookingActivity) context).adapter.getItem(i) instanceof FormsFragment) {
                    answerHashMap = ((FormsFragment) ((MakeBookingActivity) context).adapter.getItem(i)).updateBookingAnswerHashMap;
                    break;
                }
            }
        }

        // Every position starts unselected. A missing key would also read as false.
        for (int i = 0; i < updateBookingOptions.size(); i++) {
            sparseBooleanArrayValues.put(i, false);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater li = LayoutInflater.from(context);
        View itemView = li.inflate(R.layout.customer_attribute_row_item_drop_down, parent, false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        try {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            final UpdateBookingOptions item = updateBookingOptions.get(position);
            itemViewHolder.title.setText(item.getOption());

            if (answerHashMap != null && !answerHashMap.isEmpty() && item.getQuestion_id() != null) {
                UpdateBookingAnswer updateBookingAnswer = answerHashMap.get(item.getQuestion_id());
                // Both ids are turned into text and compared ignoring case: option id 7 matches an
                // answer of "7". With no saved answer, the comparison is made against "null".
                if (String.valueOf(item.getId()).equalsIgnoreCase(String.valueOf(updateBookingAnswer != null ? updateBookingAnswer.getAnswers() : null))) {
                    // Makes the saved option the sole selected position. This is repeated on every
                    // bind of that row.
                    for (int i = 0; i < updateBookingOptions.size(); i++) {
                        if (position == i) {
                            sparseBooleanArrayValues.put(i, true);
                        } else {
                            sparseBooleanArrayValues.put(i, false);
                        }
                    }
                }
            }

            // The radio button only mirrors the array. The whole row, not the button, carries the
            // click listener.
            itemViewHolder.rbSelect.setChecked(sparseBooleanArrayValues.get(position));
            itemViewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomerUtils.hideMyKeyboard(v);
                    // Empty option that gives way to the tapped one during the loop.
                    UpdateBookingOptions updateBookingOptions = new UpdateBookingOptions();
                    for (int i = 0; i < DropdownQuestionRecycleAdapter.this.updateBookingOptions.size(); i++) {
                        if (position == i) {
                            sparseBooleanArrayValues.put(i, true);
                            updateBookingOptions = DropdownQuestionRecycleAdapter.this.updateBookingOptions.get(position);
                        } else {
                            sparseBooleanArrayValues.put(i, false);
                        }
                    }
                    // Refreshes all rows so exactly one radio button shows as checked, then
                    // reports the choice.
                    notifyDataSetChanged();
                    dropdownSelected.isSelected(updateBookingOptions);
                }
            });
        } catch (Exception e) {
            // A failed bind is printed and otherwise ignored.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return updateBookingOptions.size();
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {

        View view;
        TextView title, tv_attribute_price;
        ImageView image;
        RadioButton rbSelect;

        private ItemViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            title = view.findViewById(R.id.tv_title);
            rbSelect = view.findViewById(R.id.radio1);
            image = view.findViewById(R.id.iv_image);
            title = view.findViewById(R.id.tv_title);
            tv_attribute_price = view.findViewById(R.id.tv_attribute_price);
            // The shared row layout also has price and image views, and this list hides both.
            tv_attribute_price.setVisibility(View.GONE);
            image.setVisibility(View.GONE);
        }
    }
}
