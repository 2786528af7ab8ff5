/*
 * Renders a property field's options as a single-choice radio list and reports the chosen option
 * through ListSelected. Selection is held in a SparseBooleanArray by row position. It is seeded
 * from the host properties activity's valueHashMap when the field's stored value equals an
 * option's value id. A tap selects only that position, rebinds every row with
 * notifyDataSetChanged, then passes the chosen option to the callback.
 */
package au.jallemex.customer.adapter;

import android.app.Activity;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.customer.activity.CustomerAddPropertiesActivity;
import au.jallemex.customer.activity.CustomerEditPropertiesActivity;
import au.jallemex.customer.response.customerproperties.CustomerPropertiesFieldsOptions;
import au.jallemex.customer.response.customerproperties.CustomerPropertiesFieldsValue;
import au.jallemex.customer.utils.CustomerUtils;

import dk.waxing.app.R;

import java.util.HashMap;
import java.util.List;

public class CustomerPropertiesFieldsTypeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Activity activity;
    private List<CustomerPropertiesFieldsOptions> customerOptions;
    private CustomerPropertiesFieldsAdapter.ListSelected listSelected;
    /**
     * The same map object as the host activity's, keyed by property field id; it stays null for
     * any other activity, so no option is preselected.
     */
    private HashMap<Integer, CustomerPropertiesFieldsValue> valueHashMap;
    /**
     * At most one position is true at a time, since both preselection and a tap set every other
     * position to false.
     */
    private SparseBooleanArray sparseBooleanArrayValues = new SparseBooleanArray();

    CustomerPropertiesFieldsTypeListAdapter(Activity activity, List<CustomerPropertiesFieldsOptions> customerOptions,
                                            CustomerPropertiesFieldsAdapter.ListSelected listSelected) {
        this.activity = activity;
        this.customerOptions = customerOptions;
        this.listSelected = listSelected;
        if (activity instanceof CustomerAddPropertiesActivity) {
            this.valueHashMap = ((CustomerAddPropertiesActivity) activity).valueHashMap;
        } else if (activity instanceof CustomerEditPropertiesActivity) {
            this.valueHashMap = ((CustomerEditPropertiesActivity) activity).valueHashMap;
        }

        for (int x = 0; x < customerOptions.size(); x++) {
            sparseBooleanArrayValues.put(x, false);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.customer_row_type_list_properties_fields, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        try {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            final CustomerPropertiesFieldsOptions customerPropertiesFieldsOptions = customerOptions.get(position);
            itemViewHolder.tv_title.setText(customerPropertiesFieldsOptions.getValue());

            if (valueHashMap != null && !valueHashMap.isEmpty()) {

                CustomerPropertiesFieldsValue customerPropertiesFieldsValue = valueHashMap.get(customerPropertiesFieldsOptions.getProperty_field_id());
                // The field's whole stored value must equal this option's value id as text,
                // ignoring case; a missing value is compared as the string "null".
                if (String.valueOf(customerPropertiesFieldsOptions.getProperty_field_value_id()).equalsIgnoreCase(String.valueOf(customerPropertiesFieldsValue != null ? customerPropertiesFieldsValue.getField_value() : null))) {
                    // On a match this row becomes the only selected one, e.g. with options 0 to 3
                    // and a match at 2, positions 0, 1 and 3 are cleared.
                    for (int x = 0; x < customerOptions.size(); x++) {
                        if (position == x)
                            sparseBooleanArrayValues.put(x, true);
                        else
                            sparseBooleanArrayValues.put(x, false);
                    }
                }
            }

            // Reads the shared array, so a row bound earlier keeps the state it showed at that
            // time until it is rebound.
            itemViewHolder.rb_value.setChecked(sparseBooleanArrayValues.get(position));


            itemViewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomerUtils.hideMyKeyboard(v);
                    // Starts as a new empty option; the loop below replaces it with the option at
                    // the tapped position.
                    CustomerPropertiesFieldsOptions customerPropertiesFieldsOptions = new CustomerPropertiesFieldsOptions();

                    for (int x = 0; x < customerOptions.size(); x++) {
                        if (position == x) {
                            sparseBooleanArrayValues.put(x, true);
                            customerPropertiesFieldsOptions = customerOptions.get(position);
                        } else {
                            sparseBooleanArrayValues.put(x, false);
                        }
                    }

                    // Rebinds all rows so the previously selected radio button is cleared, and
                    // this happens before the host is notified.
                    notifyDataSetChanged();
                    listSelected.isSelected(customerPropertiesFieldsOptions);
                }
            });
        } catch (Exception e) {
            // Binding errors, such as a holder of another type failing the cast, are printed and
            // the row is left as it was.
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
        RadioButton rb_value;

        private ItemViewHolder(View view) {
            super(view);
            this.view = view;
            tv_title = view.findViewById(R.id.tv_title);
            rb_value = view.findViewById(R.id.rb_value);

        }
    }
}
