/*
 * Renders a property field's options as a list of checkboxes and reports the checked set to the
 * host through CheckBoxSelected. Checked state lives in a SparseBooleanArray keyed by row
 * position. On bind, an option is marked checked if its value id appears in the stored value of
 * its field, taken from the valueHashMap of the host Add or Edit properties activity. Tapping a
 * row flips its state, updates the checkbox and passes the whole array to the callback.
 */
package au.jallemex.customer.adapter;

import android.app.Activity;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.customer.activity.CustomerAddPropertiesActivity;
import au.jallemex.customer.activity.CustomerEditPropertiesActivity;
import au.jallemex.customer.response.customerproperties.CustomerPropertiesFieldsOptions;
import au.jallemex.customer.response.customerproperties.CustomerPropertiesFieldsValue;
import au.jallemex.customer.utils.CustomerUtils;

import dk.waxing.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class CustomerPropertiesFieldsTypeCheckBox extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Activity activity;
    private List<CustomerPropertiesFieldsOptions> customerOptions;
    private CustomerPropertiesFieldsAdapter.CheckBoxSelected checkBoxSelected;
    /**
     * Maps row position to checked flag; this same array object is passed to the callback on every
     * tap.
     */
    private SparseBooleanArray sparseBooleanArrayValues = new SparseBooleanArray();
    /**
     * The same map object as the host activity's, keyed by property field id; it stays null for
     * any other activity, which skips preselection.
     */
    private HashMap<Integer, CustomerPropertiesFieldsValue> valueHashMap;

    CustomerPropertiesFieldsTypeCheckBox(Activity activity, List<CustomerPropertiesFieldsOptions> customerOptions,
                                         CustomerPropertiesFieldsAdapter.CheckBoxSelected checkBoxSelected) {
        this.activity = activity;
        this.customerOptions = customerOptions;
        this.checkBoxSelected = checkBoxSelected;
        if (activity instanceof CustomerAddPropertiesActivity) {
            this.valueHashMap = ((CustomerAddPropertiesActivity) activity).valueHashMap;
        } else if (activity instanceof CustomerEditPropertiesActivity) {
            this.valueHashMap = ((CustomerEditPropertiesActivity) activity).valueHashMap;
        }

        // Gives every position an explicit unchecked entry before any binding.
        for (int x = 0; x < customerOptions.size(); x++) {
            sparseBooleanArrayValues.put(x, false);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.customer_row_type_checkbox_properties_fields, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        try {
            if (holder instanceof ItemViewHolder) {
                final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                final CustomerPropertiesFieldsOptions customerPropertiesFieldsOptions = customerOptions.get(position);
                itemViewHolder.tv_title.setText(customerPropertiesFieldsOptions.getValue());

                boolean matchFound = false;

                // The stored value is a comma list of value ids, possibly in brackets: "[3,7]"
                // splits into "[3" and "7]", which become "3" and "7" once the brackets are
                // stripped, so options with ids 3 and 7 match.
                if (valueHashMap != null && !valueHashMap.isEmpty()) {
                    CustomerPropertiesFieldsValue customerPropertiesFieldsValue = valueHashMap.get(customerPropertiesFieldsOptions.getProperty_field_id());
                    // A field with no stored value yields an empty array, so no option matches.
                    String[] items = customerPropertiesFieldsValue != null ? customerPropertiesFieldsValue.getField_value().split(",") : new String[0];

                    List<String> myItems = new ArrayList<String>(Arrays.asList(items));

                    if (!myItems.isEmpty()) {
                        for (int x = 0; x < myItems.size(); x++) {
                            String value = myItems.get(x);
                            value = value.replace("[", "").replace("]", "");
                            Log.i("sssssss", value + "****" + customerPropertiesFieldsOptions.getProperty_field_value_id());
                            // Ids are compared as strings ignoring case, so they must match as
                            // text, e.g. 3 matches "3" but not " 3".
                            if (String.valueOf(customerPropertiesFieldsOptions.getProperty_field_value_id()).equalsIgnoreCase(String.valueOf(value))) {
                                matchFound = true;
                                break;
                            }
                        }
                    }
                }

                // A match only sets the flag to true; a row with no match keeps whatever flag
                // earlier binds or taps left.
                if (matchFound) {
                    sparseBooleanArrayValues.put(position, true);
                }

                itemViewHolder.cb_value.setChecked(sparseBooleanArrayValues.get(position));

                itemViewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the soft keyboard before toggling.
                    CustomerUtils.hideMyKeyboard(v);
                    if (sparseBooleanArrayValues.get(position)) {
                        sparseBooleanArrayValues.put(position, false);
                    } else {
                        sparseBooleanArrayValues.put(position, true);
                    }

                    itemViewHolder.cb_value.setChecked(sparseBooleanArrayValues.get(position));

                    // The callback receives a reference to this adapter's own array, so it also
                    // reflects later toggles.
                    checkBoxSelected.isSelected(sparseBooleanArrayValues);
                }
            });
            }
        } catch (Exception e) {
            // Any error while binding is printed, and the row keeps whatever was set before the
            // failure.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return customerOptions.size();
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {

        View view;
        TextView tv_title;
        CheckBox cb_value;

        private ItemViewHolder(View view) {
            super(view);
            this.view = view;
            tv_title = view.findViewById(R.id.tv_title);
            cb_value = view.findViewById(R.id.cb_value);

        }
    }
}
