/*
 * Shows the options of a multi-choice booking question as checkable rows and reports the whole
 * selection to a callback on each tap. The constructor finds the shared map of answers already
 * given, taking it from whichever screen or dialog hosts the list, and starts every row unchecked.
 * Binding a row reads the stored answer for the bound option's question, marks each option whose
 * id appears in it, then shows that row's flag. A tap flips the row's flag and passes the same
 * SparseBooleanArray instance to MultiItemSelected, so the receiver holds live state rather than a
 * snapshot.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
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

public class MultiItemQuestionRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used to inflate rows and to find the host that owns the answer map.
     */
    Context context;
    private List<UpdateBookingOptions> updateBookingOptions;
    private UpdateBookingQuestionsAdapter.MultiItemSelected multiItemSelected;
    /**
     * Checked state by row position; positions never put read as false.
     */
    private SparseBooleanArray sparseBooleanArrayValues = new SparseBooleanArray();
    /**
     * Question id to stored answer, shared with the host; it stays null when no host below
     * matches, and then nothing is preselected.
     */
    private HashMap<Integer, UpdateBookingAnswer> answerHashMap;
    private ChangeStatusBookingDetailsDialog dialog;

    MultiItemQuestionRecycleAdapter(Context context,
                                    ChangeStatusBookingDetailsDialog dialog,
                                    List<UpdateBookingOptions> updateBookingOptions,
                                    UpdateBookingQuestionsAdapter.MultiItemSelected multiItemSelected) {
        this.context = context;
        this.updateBookingOptions = updateBookingOptions;
        this.multiItemSelected = multiItemSelected;
        this.dialog = dialog;

        // Sources are tried in this order: start-job screen, finish-job screen, any non-null
        // dialog, then the first FormsFragment in the booking page adapter. A dialog passed in
        // from one of the job screens is therefore passed over in favour of that screen's own map.
        if (context instanceof StartJobBookingDetailsActivity) {
            answerHashMap = ((StartJobBookingDetailsActivity) context).updateBookingAnswerHashMap;
        } else if (context instanceof FinishJobBookingDetailsActivity) {
            answerHashMap = ((FinishJobBookingDetailsActivity) context).updateBookingAnswerHashMap;
        } else if (dialog != null) {
            answerHashMap = dialog.updateBookingAnswerHashMap;
        } else if (context instanceof MakeBookingActivity) {
            for (int i = 0; i < ((MakeBookingActivity) context).adapter.getCount(); i++) {
                if (((MakeBookingActivity) context).adapter.getItem(i) instanceof FormsFragment) {
                    answerHashMap = ((FormsFragment) ((MakeBookingActivity) context).adapter.getItem(i)).updateBookingAnswerHashMap;
                    break;
                }
            }
        }
        /* every option starts unchecked */
        for (int i = 0; i < updateBookingOptions.size(); i++) {
            sparseBooleanArrayValues.put(i, false);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.customer_attribute_row_item_multi, parent, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        try {
            final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            final UpdateBookingOptions UpdateBookingOption = updateBookingOptions.get(position);


            itemViewHolder.title.setText(UpdateBookingOption.getOption());
            if (updateBookingOptions != null && !updateBookingOptions.isEmpty()) {
                // Each bind rescans every option, not just the bound row, against the answer for
                // the bound option's question. Matches are only ever set to true here; a flag goes
                // back to false only through a tap.
                for (int position1 = 0; position1 < updateBookingOptions.size(); position1++) {
                    boolean isAnswerAlreadySelected = false;
                    if (answerHashMap != null && !answerHashMap.isEmpty()) {
                        if (UpdateBookingOption.getUpdateBookingQuestions() != null && UpdateBookingOption.getUpdateBookingQuestions().getId() != null) {
                            UpdateBookingAnswer answer = answerHashMap != null ? answerHashMap.get(UpdateBookingOption.getUpdateBookingQuestions().getId()) : null;

                            if (answer != null) {
                                // The stored answer is a comma-separated id list that may carry
                                // brackets: "[12, 15]" splits into "[12" and " 15]", and after the
                                // brackets are removed and the tokens trimmed, options with ids 12
                                // and 15 are marked.
                                List<String> answers = new ArrayList<String>(Arrays.asList(answer.getAnswers() != null ? answer.getAnswers().split(",") : new String[0]));

                                if (!answers.isEmpty()) {
                                    for (int i = 0; i < answers.size(); i++) {
                                        String replace = answers.get(i).replace("[", "").replace("]", "");
                                        // Ids are compared as strings, ignoring case, so an option
                                        // whose id is 12 matches the token "12".
                                        if (String.valueOf(updateBookingOptions.get(position1).getId()).equalsIgnoreCase(replace.trim())) {
                                            isAnswerAlreadySelected = true;
                                            break;
                                        }else {
                                            isAnswerAlreadySelected = false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (isAnswerAlreadySelected) {
                        sparseBooleanArrayValues.put(position1, true);
                    }
                }
            }

            // Set after the scan so a recycled checkbox shows this row's state, not the state of
            // the row it last held.
            itemViewHolder.checkBox.setChecked(sparseBooleanArrayValues.get(position));
            // The listener captures this bind's position and is replaced on every rebind.
            itemViewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.hideMyKeyboard(view);
                    if (sparseBooleanArrayValues.get(position)) {
                        sparseBooleanArrayValues.put(position, false);
                    } else {
                        sparseBooleanArrayValues.put(position, true);
                    }
                    itemViewHolder.checkBox.setChecked(sparseBooleanArrayValues.get(position));
                    // The callback gets the full array keyed by option position, not just the row
                    // that changed.
                    multiItemSelected.isSelected(sparseBooleanArrayValues);
                }
            });
        } catch (Exception e) {
            // Any failure while binding, such as a holder of another type, is printed, and the row
            // keeps whatever was set before the failure.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return updateBookingOptions.size();
    }

    /**
     * The price view is hidden as soon as the holder is created, so rows in this list never show
     * it.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        CheckBox checkBox;
        TextView tv_attribute_price;
        View view;

        private ItemViewHolder(View view) {
            super(view);
            this.view = view;
            this.title = view.findViewById(R.id.tv_title);
            this.checkBox = view.findViewById(R.id.checkbox);
            this.tv_attribute_price = view.findViewById(R.id.tv_attribute_price);
            tv_attribute_price.setVisibility(View.GONE);
        }
    }

}
