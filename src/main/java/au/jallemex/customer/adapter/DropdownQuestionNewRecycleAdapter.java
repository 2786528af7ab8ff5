/*
 * Shows the answer options of one single-choice question as tappable rows and reports the tapped
 * option to a DropdownSelected callback. At construction it takes the saved-answer map from the
 * hosting screen, so an option that was already answered shows as selected when its row is bound.
 * A SparseBooleanArray indexed by list position holds the selection. The bind step and the click
 * handler both rewrite it so that only one position is true, and setChecked then paints each row
 * from it.
 */
package au.jallemex.customer.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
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

public class DropdownQuestionNewRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<UpdateBookingOptions> updateBookingOptions;
    Context context;
    private UpdateBookingQuestionsAdapter.DropdownSelected dropdownSelected;
    /**
     * Saved answers keyed by question id. It stays null when the context is neither of the two
     * host activities, and then no row is preselected.
     */
    private HashMap<Integer, UpdateBookingAnswer> answerHashMap;
    /**
     * Selected flag per list position. After any click, or any bind that matches the saved answer,
     * exactly one position is true.
     */
    private SparseBooleanArray sparseBooleanArrayValues = new SparseBooleanArray();

    DropdownQuestionNewRecycleAdapter(Context context, List<UpdateBookingOptions> updateBookingOptions, UpdateBookingQuestionsAdapter.DropdownSelected dropdownSelected) {
        this.context = context;
        this.updateBookingOptions = updateBookingOptions;
        this.dropdownSelected = dropdownSelected;

        // The field points at the host's own map, so answers the host stores there later are seen
        // on later binds.
        if (context instanceof ContractorRatingActivity) {
            answerHashMap = ((ContractorRatingActivity) context).updateBookingAnswerHashMap;
        } else if (context instanceof MakeBookingActivity) {
            // Scans the pager adapter's pages and takes the map from the first FormsFragment it
            // finds. If there is none, the map stays null.
            for (int i = 0; i < ((MakeBookingActivity) context).adapter.getCount(); i++) {

                if (((MakeBookingActivity) context).adapter.getItem(i) instanceof FormsFragment) {
                    answerHashMap = ((FormsFragment) ((MakeBookingActivity) context).adapter.getItem(i)).updateBookingAnswerHashMap;
                    break;
                }
            }
        }

        // Seeds every position as unselected. SparseBooleanArray.get also returns false for a key
        // that was never put.
        for (int i = 0; i < updateBookingOptions.size(); i++) {
            sparseBooleanArrayValues.put(i, false);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater li = LayoutInflater.from(context);
        View itemView = li.inflate(R.layout.customer_item_multi_select_attribute, parent, false);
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
                // Matches by comparing text, ignoring case: option id 12 matches a saved answer
                // whose getAnswers() gives "12". A missing answer is compared as the text "null".
                if (String.valueOf(item.getId()).equalsIgnoreCase(String.valueOf(updateBookingAnswer != null ? updateBookingAnswer.getAnswers() : null))) {
                    // Each time the row holding the saved answer is bound, it becomes the only
                    // selected position again.
                    for (int i = 0; i < updateBookingOptions.size(); i++) {
                        if (position == i) {
                            sparseBooleanArrayValues.put(i, true);
                        } else {
                            sparseBooleanArrayValues.put(i, false);
                        }
                    }
                }
            }

            // Runs after the saved-answer check so that a row just marked is painted in the
            // selected style.
            setChecked(sparseBooleanArrayValues.get(position), itemViewHolder);
            itemViewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomerUtils.hideMyKeyboard(v);
                    // Placeholder, replaced by the tapped option in the loop below whenever
                    // position lies inside the list.
                    UpdateBookingOptions updateBookingOptions = new UpdateBookingOptions();
                    // Uses the position captured when this row was bound.
                    for (int i = 0; i < DropdownQuestionNewRecycleAdapter.this.updateBookingOptions.size(); i++) {
                        if (position == i) {
                            sparseBooleanArrayValues.put(i, true);
                            updateBookingOptions = DropdownQuestionNewRecycleAdapter.this.updateBookingOptions.get(position);
                        } else {
                            sparseBooleanArrayValues.put(i, false);
                        }
                    }
                    // Redraws every row so the previous selection loses its highlight before the
                    // callback is told.
                    notifyDataSetChanged();
                    dropdownSelected.isSelected(updateBookingOptions);
                }
            });
        } catch (Exception e) {
            // Any failure while binding is only printed, and the row keeps whatever the recycled
            // view last showed.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return updateBookingOptions.size();
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {

        View view;
        TextView title;
        ViewGroup ll_time_container;

        private ItemViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            title = view.findViewById(R.id.tv_attribute_name);
            ll_time_container = view.findViewById(R.id.ll_time_container);
        }
    }

    /**
     * A selected row gets the blue background and white text. Any other row gets the grey border
     * and grey text.
     */
    private void setChecked(boolean checked, ItemViewHolder myHolder) {
        if (checked) {
            myHolder.ll_time_container.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_bule_selected));
            myHolder.title.setTextColor(ContextCompat.getColor(context, R.color.color_white));
        } else {
            myHolder.ll_time_container.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_gray_border));
            myHolder.title.setTextColor(ContextCompat.getColor(context, R.color.color_gray_666));
        }
    }
}
