/*
 * Shows the choices of one multi-select booking question as tappable rows and tracks which rows
 * are picked in a position-keyed SparseBooleanArray. The constructor fetches the saved-answers map
 * from the hosting screen. Each bind marks a row as picked when its option id appears in the saved
 * answer for its question. A tap flips that row's flag, restyles the row through setChecked and
 * passes the whole array to the MultiItemSelected callback.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class MultiItemQuestionNewRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Position-to-picked flags, seeded with false for every position by the constructor so that
     * get(position) has an entry for each row.
     */
    private SparseBooleanArray sparseBooleanArrayValues = new SparseBooleanArray();

    private List<UpdateBookingOptions> updateBookingOptions;

    private UpdateBookingQuestionsAdapter.MultiItemSelected multiItemSelected;

    Context context;

    /**
     * Saved answers keyed by question id, borrowed from the host screen; it stays null when the
     * context is neither of the two activities checked below, and the rows then rely on the flags
     * alone.
     */
    private HashMap<Integer, UpdateBookingAnswer> answerHashMap;

    MultiItemQuestionNewRecycleAdapter(Context context, List<UpdateBookingOptions> updateBookingOptions, UpdateBookingQuestionsAdapter.MultiItemSelected multiItemSelected) {
        this.context = context;
        this.updateBookingOptions = updateBookingOptions;
        this.multiItemSelected = multiItemSelected;

        // A ContractorRatingActivity holds the map directly, while a MakeBookingActivity keeps it
        // in a FormsFragment among its adapter's pages; the loop stops at the first such fragment.
        if (context instanceof ContractorRatingActivity) {
            answerHashMap = ((ContractorRatingActivity) context).updateBookingAnswerHashMap;
        } else if (context instanceof MakeBookingActivity) {
            for (int i = 0; i < ((MakeBookingActivity) context).adapter.getCount(); i++) {
                if (((MakeBookingActivity) context).adapter.getItem(i) instanceof FormsFragment) {
                    answerHashMap = ((FormsFragment) ((MakeBookingActivity) context).adapter.getItem(i)).updateBookingAnswerHashMap;
                    break;
                }
            }
        }

        for (int i = 0; i < updateBookingOptions.size(); i++) {
            sparseBooleanArrayValues.put(i, false);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.customer_item_multi_select_attribute, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            if (holder instanceof ItemViewHolder) {
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

                UpdateBookingOptions options = updateBookingOptions.get(position);
                itemViewHolder.title.setText(options.getOption());

                boolean isSelected = false;
                // The stored answer is one comma-joined string that may carry list brackets. For
                // example, "[3,7]" splits into "[3" and "7]", the brackets are stripped to give
                // "3" and "7", and an option whose id is 7 then matches as text.
                if (answerHashMap != null && !answerHashMap.isEmpty() && options.getQuestion_id() != null) {
                    UpdateBookingAnswer updateBookingAnswer = answerHashMap.get(options.getQuestion_id());
                    List<String> savedAnswerList = new ArrayList<>(Arrays.asList(updateBookingAnswer != null ? updateBookingAnswer.getAnswers().split(",") : new String[]{}));
                    if (!savedAnswerList.isEmpty()) {
                        for (int i = 0; i < savedAnswerList.size(); i++) {
                            String ans = savedAnswerList.get(i).replace("[", "").replace("]", "");
                            if (String.valueOf(options.getId()).equalsIgnoreCase(String.valueOf(ans))) {
                                isSelected = true;
                                break;
                            }
                        }
                    }

                }

                // Saved answers can only turn a flag on here, so a row the user switched on by
                // tapping keeps its flag when it is bound again.
                if (isSelected) {
                    sparseBooleanArrayValues.put(position, true);
                }

                setChecked(sparseBooleanArrayValues.get(position), itemViewHolder);

                // The listener captures the position it was bound with, and each rebind replaces
                // it.
                itemViewHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        CustomerUtils.hideMyKeyboard(v);

                        // Flips the flag for this row, then restyles the row to match before
                        // reporting.
                        if (sparseBooleanArrayValues.get(position)) {
                            sparseBooleanArrayValues.put(position, false);
                        } else {
                            sparseBooleanArrayValues.put(position, true);
                        }
                        setChecked(sparseBooleanArrayValues.get(position), itemViewHolder);
                        // Hands over the live array rather than the single change, so the receiver
                        // can read every position's current state.
                        multiItemSelected.isSelected(sparseBooleanArrayValues);
                    }
                });

            }
        } catch (Exception e) {
            // A failure while binding is printed instead of thrown, so one bad option does not
            // stop the list from drawing.
            e.printStackTrace();
        }
    }

    /**
     * The picked style is a blue background with white text; the unpicked style is a gray border
     * with gray text, both resolved from the adapter's context.
     */
    private void setChecked(boolean isSelected, ItemViewHolder itemViewHolder) {
        if (isSelected) {
            itemViewHolder.ll_time_container.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_bule_selected));
            itemViewHolder.title.setTextColor(ContextCompat.getColor(context, R.color.color_white));
        } else {
            itemViewHolder.ll_time_container.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_gray_border));
            itemViewHolder.title.setTextColor(ContextCompat.getColor(context, R.color.color_gray_666));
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
            this.title = itemView.findViewById(R.id.tv_attribute_name);
            ll_time_container = itemView.findViewById(R.id.ll_time_container);
        }
    }
}
