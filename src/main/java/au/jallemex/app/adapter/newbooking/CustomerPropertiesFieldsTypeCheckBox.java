/*
 * Renders the options of a multi-choice property field as checkbox rows inside the add or edit
 * properties dialog. Earlier selections come from the dialog's valueHashMap, keyed by property
 * field id. Each option is checked when its value id appears in the stored comma-separated list.
 * The checked state of each row is kept in a SparseBooleanArray indexed by row position. A tap
 * flips that entry and hands the whole array to the CheckBoxSelected callback.
 */
package au.jallemex.app.adapter.newbooking;

import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.dialog.newbooking.AddPropertiesDialog;
import au.jallemex.app.dialog.newbooking.EditPropertiesDialog;
import au.jallemex.customer.response.customerproperties.CustomerPropertiesFieldsOptions;
import au.jallemex.customer.response.customerproperties.CustomerPropertiesFieldsValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class CustomerPropertiesFieldsTypeCheckBox extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    DialogFragment activity;
    private List<CustomerPropertiesFieldsOptions> customerOptions;
    private CustomerPropertiesFieldsAdapter.CheckBoxSelected checkBoxSelected;
    private HashMap<Integer, CustomerPropertiesFieldsValue> valueHashMap;
    /**
     * Checked state per row, indexed like customerOptions. It is filled with false for every row
     * in the constructor.
     */
    private SparseBooleanArray sparseBooleanArrayValues = new SparseBooleanArray();


    CustomerPropertiesFieldsTypeCheckBox(DialogFragment activity, List<CustomerPropertiesFieldsOptions> customerOptions, CustomerPropertiesFieldsAdapter.CheckBoxSelected checkBoxSelected) {
        this.activity = activity;
        this.customerOptions = customerOptions;
        this.checkBoxSelected = checkBoxSelected;
        // The map is shared with the dialog, not copied. Under any other DialogFragment it stays
        // null, and no earlier selection is shown.
        if (activity instanceof AddPropertiesDialog) {
            AddPropertiesDialog addPropertiesDialog = (AddPropertiesDialog) activity;
            valueHashMap = addPropertiesDialog.valueHashMap;
        } else if (activity instanceof EditPropertiesDialog) {
            EditPropertiesDialog editPropertiesDialog = (EditPropertiesDialog) activity;
            valueHashMap = editPropertiesDialog.valueHashMap;
        }
        for (int i = 0; i < customerOptions.size(); i++) {
            sparseBooleanArrayValues.put(i, false);
        }
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The inflater comes from MainApplication.sLastActivity, not from the parent's context.
        View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.customer_row_type_checkbox_properties_fields, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        try {
            if (holder instanceof ItemViewHolder) {
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                CustomerPropertiesFieldsOptions options = customerOptions.get(position);
                itemViewHolder.tv_title.setText(options.getValue());

                boolean isChecked = false;
                // Without stored values the row shows only what the array already holds.
                if (valueHashMap != null && !valueHashMap.isEmpty()) {
                    CustomerPropertiesFieldsValue data = valueHashMap.get(options.getProperty_field_id());
                    // Stored value is a comma-separated list of selected option ids
                    String[] values = data != null ? data.getField_value().split(",") : new String[0];
                    List<String> strings = new ArrayList<String>(Arrays.asList(values));
                    if (!strings.isEmpty()) {
                        for (int i = 0; i < strings.size(); i++) {
                            // Brackets are stripped from each piece. Example: stored "[3,7]"
                            // splits into "[3" and "7]", which become "3" and "7", so the option
                            // with value id 7 is checked.
                            String str = strings.get(i).replace("[", "").replace("]", "");
                            Log.i("sssssss", str + "****" + options.getProperty_field_value_id());
                            if (String.valueOf(options.getProperty_field_value_id()).equalsIgnoreCase(String.valueOf(str))) {
                                isChecked = true;
                                break;
                            }
                        }
                    }
                }

                // A match only ever sets true. A non-match leaves the current array entry
                // unchanged.
                if (isChecked) {
                    sparseBooleanArrayValues.put(position, true);
                }

                itemViewHolder.cb_value.setChecked(sparseBooleanArrayValues.get(position));

                itemViewHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Utils.hideMyKeyboard(view);

                        // The entry is flipped; the checkbox is then redrawn from the array, not
                        // from its own state.
                        if (sparseBooleanArrayValues.get(position)) {
                            sparseBooleanArrayValues.put(position, false);
                        } else {
                            sparseBooleanArrayValues.put(position, true);
                        }
                        itemViewHolder.cb_value.setChecked(sparseBooleanArrayValues.get(position));
                        // The callback gets the whole array, so the receiver reads every row's
                        // state by position, not just the tapped one.
                        checkBoxSelected.isSelected(sparseBooleanArrayValues);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return customerOptions.size();
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView tv_title;
        CheckBox cb_value;
        /**
         * Root row view, kept so the whole row accepts taps, not just the checkbox.
         */
        View view;

        private ItemViewHolder(View view) {
            super(view);
            this.view = view;
            tv_title = view.findViewById(R.id.tv_title);
            cb_value = view.findViewById(R.id.cb_value);
        }
    }
}
