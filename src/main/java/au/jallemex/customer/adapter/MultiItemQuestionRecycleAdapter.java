/*
 * Lists the options of one multi-select booking question as rows with a checkbox and keeps each
 * row's ticked state in a SparseBooleanArray indexed by position. The constructor takes the
 * saved-answers map from whichever host screen created it. Binding ticks a row when the option id
 * is among that question's saved answers. Tapping a row toggles its flag and checkbox, then sends
 * the full array to the MultiItemSelected listener.
 */
package au.jallemex.customer.adapter;

import android.content.Context;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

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

public class MultiItemQuestionRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * One boolean per list position, all set to false up front so that every row starts unticked
     * until answers or taps change it.
     */
    private SparseBooleanArray sparseBooleanArrayValues = new SparseBooleanArray();

    private List<UpdateBookingOptions> updateBookingOptions;

    private UpdateBookingQuestionsAdapter.MultiItemSelected multiItemSelected;

    Context context;

    /**
     * Shared with the host screen rather than built here, so answers saved there show up when rows
     * bind; it is null for any other context.
     */
    private HashMap<Integer, UpdateBookingAnswer> answerHashMap;

    MultiItemQuestionRecycleAdapter(Context context, List<UpdateBookingOptions> updateBookingOptions, UpdateBookingQuestionsAdapter.MultiItemSelected multiItemSelected) {
        this.context = context;
        this.updateBookingOptions = updateBookingOptions;
        this.multiItemSelected = multiItemSelected;

        // The rating screen exposes the map itself; the booking screen is searched through its
        // adapter's pages for the first FormsFragment, whose map is used.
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
        View view = LayoutInflater.from(context).inflate(R.layout.customer_attribute_row_item_multi, parent, false);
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
                // Answers are stored as one comma-separated string with optional brackets. For
                // example, "[12,5]" becomes "12" and "5" after the split and bracket removal, so
                // an option with id 5 matches and its row is ticked.
                if (answerHashMap != null && !answerHashMap.isEmpty() && options.getQuestion_id() != null) {
                    UpdateBookingAnswer updateBookingAnswer = answerHashMap.get(options.getQuestion_id());
                    List<String> savedAnswerList = new ArrayList<>(Arrays.asList(updateBookingAnswer != null ? updateBookingAnswer.getAnswers().split(",") : new String[]{}));
                    if (!savedAnswerList.isEmpty()) {
                        for (int i = 0; i < savedAnswerList.size(); i++) {
                            String ans =savedAnswerList.get(i).replace("[","").replace("]","");
                            // Logs each saved answer next to the option id it is compared with.
                            Log.i("sssssss",ans+"****"+options.getId());
                            if (String.valueOf(options.getId()).equalsIgnoreCase(String.valueOf(ans))) {
                                isSelected = true;
                                break;
                            }
                        }
                    }

                }

                // A matching saved answer ticks the flag; nothing here unticks one, so a tap made
                // earlier survives rebinding.
                if (isSelected) {
                    sparseBooleanArrayValues.put(position, true);
                }

                itemViewHolder.checkBox.setChecked(sparseBooleanArrayValues.get(position));

                itemViewHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        CustomerUtils.hideMyKeyboard(v);

                        // Toggles the stored flag and then mirrors it on the checkbox, so the
                        // checkbox always shows the array's value after a tap.
                        if (sparseBooleanArrayValues.get(position)) {
                            sparseBooleanArrayValues.put(position, false);
                        } else {
                            sparseBooleanArrayValues.put(position, true);
                        }
                        itemViewHolder.checkBox.setChecked(sparseBooleanArrayValues.get(position));
                        // The listener gets the whole array, which holds the ticked state of every
                        // position.
                        multiItemSelected.isSelected(sparseBooleanArrayValues);
                    }
                });

            }
        } catch (Exception e) {
            // Errors during binding are printed and swallowed, leaving the remaining rows to bind
            // normally.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return updateBookingOptions.size();
    }

    /**
     * Holds the row views; the price view found in the shared row layout is hidden in every row,
     * since these options show no price.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView title;
        TextView tv_attribute_price;
        CheckBox checkBox;

        private ItemViewHolder(View itemView) {
            super(itemView);

            this.view = itemView;
            this.title = itemView.findViewById(R.id.tv_title);
            checkBox = itemView.findViewById(com.facebook.R.id.checkbox);
            tv_attribute_price = itemView.findViewById(R.id.tv_attribute_price);
            tv_attribute_price.setVisibility(View.GONE);
        }
    }
}
