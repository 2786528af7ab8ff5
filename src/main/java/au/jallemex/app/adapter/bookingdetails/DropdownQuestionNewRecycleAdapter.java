/*
 * Shows the options of one single-choice booking question as selectable chips and reports the
 * chosen option through DropdownSelected. The saved answers map is taken from whichever host owns
 * it: the start-job or finish-job activity, the status dialog, or the forms page inside the
 * new-booking pager. Selection lives in a SparseBooleanArray keyed by row index. A saved answer
 * matching a row's option id preselects that row on bind. A click makes the tapped row the only
 * true entry and redraws all rows.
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

import java.util.HashMap;
import java.util.List;

public class DropdownQuestionNewRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    private List<UpdateBookingOptions> updateBookingOptions;
    private SparseBooleanArray sparseBooleanArrayValues = new SparseBooleanArray();
    private UpdateBookingQuestionsAdapter.DropdownSelected dropdownSelected;
    private ChangeStatusBookingDetailsDialog dialog;
    UpdateBookingQuestionsAdapter adapter;
    int position;
    /**
     * Question id to saved answer. It stays null when the context matches none of the hosts, and
     * then no row is preselected.
     */
    private HashMap<Integer, UpdateBookingAnswer> answerHashMap;

    DropdownQuestionNewRecycleAdapter(Context context, ChangeStatusBookingDetailsDialog dialog, List<UpdateBookingOptions> updateBookingOptions, UpdateBookingQuestionsAdapter.DropdownSelected dropdownSelected) {
        this.context = context;
        this.updateBookingOptions = updateBookingOptions;
        this.dropdownSelected = dropdownSelected;

        // Hosts are tried in this order, and the first match wins. A dialog is only consulted when
        // the context is neither job activity.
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

        // Every index starts false, so the first bind shows all options unselected until a saved
        // answer or a click says otherwise.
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
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            UpdateBookingOptions updateBookingOptions = this.updateBookingOptions.get(position);

            itemViewHolder.title.setText(updateBookingOptions.getOption());

            // Lookup uses the option's own question id. Options without a question or id skip
            // preselection.
            if (answerHashMap != null && !answerHashMap.isEmpty()) {

                if (updateBookingOptions.getUpdateBookingQuestions() != null && updateBookingOptions.getUpdateBookingQuestions().getId() != null) {
                    UpdateBookingAnswer updateBookingAnswer = answerHashMap.get(updateBookingOptions.getUpdateBookingQuestions().getId());
                    String selectedAnswer = updateBookingAnswer != null ? updateBookingAnswer.getAnswers() : null;

                    // Ids are compared as text. For example, option id 12 and saved answer "12"
                    // match, so this index becomes the only true entry. This runs on every bind,
                    // so while the saved answer still names this option, it takes back the single
                    // selection when its row is rebound.
                    if (String.valueOf(updateBookingOptions.getId()).equalsIgnoreCase(String.valueOf(selectedAnswer))) {
                        for (int i = 0; i < this.updateBookingOptions.size(); i++) {
                            if (position == i) {
                                sparseBooleanArrayValues.put(i, true);
                            } else {
                                sparseBooleanArrayValues.put(i, false);
                            }
                        }
                    }
                }
            }

            // Styling is applied on every bind because recycled holders keep the colours of the
            // row they showed before.
            setChecked(sparseBooleanArrayValues.get(position), itemViewHolder);

            itemViewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.hideMyKeyboard(view);
                    // Starts as an empty option and is replaced by the tapped one inside the loop.
                    UpdateBookingOptions updateBookingOption = new UpdateBookingOptions();
                    // Clears all other indices, so at most one option is selected at a time.
                    for (int i = 0; i < DropdownQuestionNewRecycleAdapter.this.updateBookingOptions.size(); i++) {
                        if (position == i) {
                            sparseBooleanArrayValues.put(i, true);
                            updateBookingOption = DropdownQuestionNewRecycleAdapter.this.updateBookingOptions.get(position);
                        } else {
                            sparseBooleanArrayValues.put(i, false);
                        }
                    }
                    dropdownSelected.isSelected(updateBookingOption);
                    // A full refresh is needed so the previously selected row, which may be any
                    // other index, is redrawn grey.
                    notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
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
            view = itemView;
            title = itemView.findViewById(R.id.tv_attribute_name);
            ll_time_container = itemView.findViewById(R.id.ll_time_container);
        }
    }

    /**
     * Selected rows get the blue background with white text, and others get the grey border with
     * grey text.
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
}
