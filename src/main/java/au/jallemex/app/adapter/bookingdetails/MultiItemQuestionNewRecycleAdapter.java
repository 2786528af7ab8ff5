/*
 * Shows the options of one multi-choice booking question as toggleable chips and reports the whole
 * selection through MultiItemSelected. The saved answers map is taken from the same hosts in the
 * same order as the single-choice adapters. Selection lives in a SparseBooleanArray keyed by row
 * index. Binding any row marks every option whose id appears in the saved answer list. A click
 * flips only the tapped index, restyles that row, and hands the shared array to the callback.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.bookingDetails.FinishJobBookingDetailsActivity;
import au.jallemex.app.activity.bookingDetails.StartJobBookingDetailsActivity;
import au.jallemex.app.activity.newbooking.MakeBookingActivity;
import au.jallemex.app.db.table.UpdateBookingAnswer;
import au.jallemex.app.db.table.UpdateBookingOptions;
import au.jallemex.app.dialog.bookingdetailsdialogs.ChangeStatusBookingDetailsDialog;
import au.jallemex.app.fragment.newbooking.FormsFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class MultiItemQuestionNewRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    private List<UpdateBookingOptions> updateBookingOptions;
    private SparseBooleanArray sparseBooleanArrayValues = new SparseBooleanArray();
    private UpdateBookingQuestionsAdapter.MultiItemSelected multiItemSelected;
    private ChangeStatusBookingDetailsDialog dialog;
    /**
     * Question id to saved answer. It stays null when the context matches no host, and then
     * nothing is preselected.
     */
    private HashMap<Integer, UpdateBookingAnswer> answerHashMap;

    MultiItemQuestionNewRecycleAdapter(Context context, ChangeStatusBookingDetailsDialog dialog, List<UpdateBookingOptions> updateBookingOptions, UpdateBookingQuestionsAdapter.MultiItemSelected multiItemSelected) {
        this.context = context;

        this.updateBookingOptions = updateBookingOptions;
        this.multiItemSelected = multiItemSelected;
        this.dialog = dialog;

        // The first match wins, and a dialog is only used when the context is neither job
        // activity.
        if (context instanceof StartJobBookingDetailsActivity) {
            answerHashMap = ((StartJobBookingDetailsActivity) context).updateBookingAnswerHashMap;
        } else if (context instanceof FinishJobBookingDetailsActivity) {
            answerHashMap = ((FinishJobBookingDetailsActivity) context).updateBookingAnswerHashMap;
        } else if (dialog != null) {
            answerHashMap = dialog.updateBookingAnswerHashMap;
        } else if (context instanceof MakeBookingActivity) {
            // Answers come from the forms page of the booking pager
            for (int i = 0; i < ((MakeBookingActivity) context).adapter.getCount(); i++) {
                if (((MakeBookingActivity) context).adapter.getItem(i) instanceof FormsFragment) {
                    answerHashMap = ((FormsFragment) ((MakeBookingActivity) context).adapter.getItem(i)).updateBookingAnswerHashMap;
                    break;
                }
            }
        }


        // Every index starts false, so options begin unselected until saved answers or clicks set
        // them.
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
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        try {
            final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            UpdateBookingOptions updateBookingOptions = this.updateBookingOptions.get(position);
            itemViewHolder.title.setText(updateBookingOptions.getOption());

            if (this.updateBookingOptions != null && !this.updateBookingOptions.isEmpty()) {
                // Each bind checks every option, not just this row, against the saved answer of
                // the bound option's question, so all options are assumed to belong to that
                // question.
                for (int i = 0; i < this.updateBookingOptions.size(); i++) {
                    boolean isChecked = false;
                    if (answerHashMap != null && !answerHashMap.isEmpty()) {
                        if (updateBookingOptions.getUpdateBookingQuestions() != null && updateBookingOptions.getUpdateBookingQuestions().getId() != null) {
                            UpdateBookingAnswer updateBookingAnswer = answerHashMap.get(updateBookingOptions.getUpdateBookingQuestions().getId());

                            // Stored answers are a comma-separated list of option ids
                            List<String> ansList = new ArrayList<>(Arrays.asList(updateBookingAnswer != null ? updateBookingAnswer.getAnswers().split(",") : new String[0]));
                            if (!ansList.isEmpty()) {
                                for (int j = 0; j < ansList.size(); j++) {
                                    String answer = ansList.get(j);
                                    answer = answer.replace("[", "").replace("]", "");
                                    if (String.valueOf(this.updateBookingOptions.get(i).getId()).equalsIgnoreCase(answer.trim())) {
                                        isChecked = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Only true is written here, never false, so an option named in the saved
                    // answer returns to selected whenever any row is rebound, even if the user
                    // cleared it.
                    if (isChecked) {
                        sparseBooleanArrayValues.put(i, true);
                    }
                }
            }

            // Styling is redone on each bind because recycled holders keep their previous row's
            // colours.
            setChecked(sparseBooleanArrayValues.get(position), itemViewHolder);
            itemViewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.hideMyKeyboard(view);
                    // Flips only this index, so the other selections stay as they are.
                    if (sparseBooleanArrayValues.get(position)) {
                        sparseBooleanArrayValues.put(position, false);
                    } else {
                        sparseBooleanArrayValues.put(position, true);
                    }

                    // Only this row is restyled, because no other row's state changed and no full
                    // refresh is needed.
                    setChecked(sparseBooleanArrayValues.get(position), itemViewHolder);
                    // The callback receives the live array, not a copy, so later clicks change
                    // what it holds.
                    multiItemSelected.isSelected(sparseBooleanArrayValues);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Selected rows get the blue background with white text, and the others get the grey border
     * with grey text.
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
            view = itemView;

            title = itemView.findViewById(R.id.tv_attribute_name);
            ll_time_container = itemView.findViewById(R.id.ll_time_container);
        }
    }
}
