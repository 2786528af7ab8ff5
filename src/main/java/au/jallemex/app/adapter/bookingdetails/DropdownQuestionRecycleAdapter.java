/*
 * Shows the options of one single-choice booking question as radio-button rows and reports the
 * chosen option through DropdownSelected. The saved answers map comes from the first matching
 * host: the start-job activity, the finish-job activity, the status dialog, or the forms page
 * inside the new-booking pager. A SparseBooleanArray keyed by row index holds the selection. It is
 * seeded from the saved answer for the option's question each time a row is bound. A click makes
 * the tapped row the only checked one, passes that option to the callback and rebinds every row.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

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

public class DropdownQuestionRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    private List<UpdateBookingOptions> updateBookingOptions;
    private SparseBooleanArray sparseBooleanArrayValues = new SparseBooleanArray();
    private UpdateBookingQuestionsAdapter.DropdownSelected dropdownSelected;
    private ChangeStatusBookingDetailsDialog dialog;
    UpdateBookingQuestionsAdapter adapter;
    int position;
    /**
     * Question id to saved answer. It remains null if no host matches, and then nothing is
     * preselected.
     */
    private HashMap<Integer, UpdateBookingAnswer> answerHashMap;

    DropdownQuestionRecycleAdapter(Context context, ChangeStatusBookingDetailsDialog dialog, List<UpdateBookingOptions> updateBookingOptions, UpdateBookingQuestionsAdapter.DropdownSelected dropdownSelected) {
        this.context = context;
        this.updateBookingOptions = updateBookingOptions;
        this.dropdownSelected = dropdownSelected;

        // The first matching host wins, and the dialog is only used when the context is neither
        // job activity.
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

        // All indices start unchecked.
        for (int i = 0; i < updateBookingOptions.size(); i++) {
            sparseBooleanArrayValues.put(i, false);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.customer_attribute_row_item_drop_down, parent, false);
        return new ItemViewHolder(view);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        try {
            final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            UpdateBookingOptions updateBookingOptions = this.updateBookingOptions.get(position);

            itemViewHolder.title.setText(updateBookingOptions.getOption());

            if (answerHashMap != null && !answerHashMap.isEmpty()) {

                // Options lacking a question or question id are never preselected.
                if (updateBookingOptions.getUpdateBookingQuestions() != null && updateBookingOptions.getUpdateBookingQuestions().getId() != null) {
                    UpdateBookingAnswer updateBookingAnswer = answerHashMap.get(updateBookingOptions.getUpdateBookingQuestions().getId());
                    String selectedAnswer = updateBookingAnswer != null ? updateBookingAnswer.getAnswers() : null;

                    // Text comparison of option id and saved answer. For example, id 5 against "5"
                    // matches, so this index becomes the sole true entry. Because this repeats on
                    // each bind, the saved option takes back the selection whenever its row is
                    // rebound while the answer is unchanged.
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

            // Set on every bind so a recycled radio button does not keep the state of its previous
            // row.
            itemViewHolder.rbSelect.setChecked(sparseBooleanArrayValues.get(position));

            itemViewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.hideMyKeyboard(view);
                    // Replaced by the tapped option in the loop, and every other index is cleared,
                    // so only one option stays selected.
                    UpdateBookingOptions updateBookingOption = new UpdateBookingOptions();
                    for (int i = 0; i < DropdownQuestionRecycleAdapter.this.updateBookingOptions.size(); i++) {
                        if (position == i) {
                            sparseBooleanArrayValues.put(i, true);
                            updateBookingOption = DropdownQuestionRecycleAdapter.this.updateBookingOptions.get(position);
                        } else {
                            sparseBooleanArrayValues.put(i, false);
                        }
                    }
                    dropdownSelected.isSelected(updateBookingOption);
                    // Rebinds all rows so the radio of the previously chosen row, wherever it is,
                    // is unchecked.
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
        RadioButton rbSelect;
        ImageView image;
        TextView tv_attribute_price;

        private ItemViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            title = itemView.findViewById(R.id.tv_title);
            rbSelect = itemView.findViewById(R.id.radio1);
            image = itemView.findViewById(R.id.iv_image);
            title = itemView.findViewById(R.id.tv_title);
            tv_attribute_price = itemView.findViewById(R.id.tv_attribute_price);
            // The shared row layout has an image and a price, and this adapter hides both for
            // every row.
            tv_attribute_price.setVisibility(View.GONE);
            image.setVisibility(View.GONE);
        }
    }

}
