/*
 * Renders the options of a single-choice property field as radio rows inside the add or edit
 * properties dialog. The stored selection is read from the dialog's valueHashMap by property field
 * id and compared against each option's value id. A SparseBooleanArray holds each row's checked
 * state and is kept to a single true entry. A tap checks the tapped row, clears all others,
 * rebinds the whole list, and passes the tapped option to the ListSelected callback.
 */
package au.jallemex.app.adapter.newbooking;

import android.annotation.SuppressLint;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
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

import java.util.HashMap;
import java.util.List;

public class CustomerPropertiesFieldsTypeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    DialogFragment activity;
    private List<CustomerPropertiesFieldsOptions> customerOptions;
    private CustomerPropertiesFieldsAdapter.ListSelected listSelected;
    private HashMap<Integer, CustomerPropertiesFieldsValue> valueHashMap;
    /**
     * Checked state per row position. Every entry starts false, and each update leaves at most one
     * true.
     */
    private SparseBooleanArray sparseBooleanArrayValues = new SparseBooleanArray();


    CustomerPropertiesFieldsTypeListAdapter(DialogFragment activity, List<CustomerPropertiesFieldsOptions> customerOptions, CustomerPropertiesFieldsAdapter.ListSelected listSelected) {
        this.activity = activity;
        this.customerOptions = customerOptions;
        this.listSelected = listSelected;
        // The map reference comes from the dialog. Under any other DialogFragment it stays null,
        // and nothing starts selected.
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
        View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.customer_row_type_list_properties_fields, parent, false);
        return new ItemViewHolder(view);
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        try {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            CustomerPropertiesFieldsOptions options = customerOptions.get(position);
            itemViewHolder.tv_title.setText(options.getValue());

            if (valueHashMap != null && !valueHashMap.isEmpty()) {
                CustomerPropertiesFieldsValue data = valueHashMap.get(options.getProperty_field_id());
                // A missing entry gives null, which String.valueOf turns into "null". That never
                // equals a numeric value id, so no row is selected.
                String value = data != null ? data.getField_value() : null;
                // Single selection: the stored option becomes the only checked one
                if (String.valueOf(options.getProperty_field_value_id()).equalsIgnoreCase(String.valueOf(value))) {
                    for (int i = 0; i < customerOptions.size(); i++) {
                        if (position == i) {
                            sparseBooleanArrayValues.put(i, true);
                        } else {
                            sparseBooleanArrayValues.put(i, false);
                        }
                    }
                }
            }

            // The radio button is driven only by the array, so a recycled holder cannot keep an
            // old check.
            itemViewHolder.rb_value.setChecked(sparseBooleanArrayValues.get(position));

            itemViewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.hideMyKeyboard(view);
                    CustomerPropertiesFieldsOptions checkedData = new CustomerPropertiesFieldsOptions();
                    // Position is always below the list size, so the loop always finds the tapped
                    // option. checkedData therefore ends up as that option, never the empty
                    // placeholder.
                    for (int i = 0; i < customerOptions.size(); i++) {
                        if (position == i) {
                            sparseBooleanArrayValues.put(i, true);
                            checkedData = customerOptions.get(position);
                        } else {
                            sparseBooleanArrayValues.put(i, false);
                        }
                    }
                    // Every row is rebound so that the previously checked radio button is cleared
                    // as well.
                    notifyDataSetChanged();
                    listSelected.isSelected(checkedData);
                }
            });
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
        RadioButton rb_value;
        View view;

        private ItemViewHolder(View view) {
            super(view);
            this.view = view;
            tv_title = view.findViewById(R.id.tv_title);
            rb_value = view.findViewById(R.id.rb_value);
        }
    }
}
