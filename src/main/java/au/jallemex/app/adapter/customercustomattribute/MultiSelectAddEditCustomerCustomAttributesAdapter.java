/*
 * Binds each list value of one customer attribute to a checkbox row and keeps the attribute's
 * selected-value list in step with the boxes. The rows come from a copy taken once in the
 * constructor, while the selected list is read and changed on the attribute object itself, so the
 * caller sees each tick at once. Each tick re-binds every row on a later looper pass, which
 * recomputes the checked and enabled states from that shared list. The error view passed in is
 * cleared and hidden once the selection is not empty.
 */
package au.jallemex.app.adapter.customercustomattribute;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;

import java.util.ArrayList;

/**
 * Checkbox list of a customer custom field's values, for fields not marked new (those use the
 * chip list). Checking writes straight into the attribute's selected values; a checked "cancel
 * others" value clears and locks the rest.
 */
public class MultiSelectAddEditCustomerCustomAttributesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Shared with the caller: its selected-value list is changed in place by the listeners below
     * rather than copied.
     */
    private ContractorAttribute contractorAttribute;
    /**
     * Only ever cleared and hidden here, never shown.
     */
    private TextView tv_error;
    private ArrayList<ContractorAttributeListValue> contractorAttributeListValues;

    public MultiSelectAddEditCustomerCustomAttributesAdapter(ContractorAttribute contractorAttribute, TextView tv_error) {
        this.contractorAttribute = contractorAttribute;
        this.tv_error = tv_error;
        // A copy of the attribute's list values, so the row order and count stay as they were at
        // construction even if the attribute's list changes later.
        this.contractorAttributeListValues = new ArrayList<>(contractorAttribute.getContractorAttributeListValue());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates from MainApplication.sLastActivity rather than the parent's context, so that
        // field must hold a live activity when rows are created.
        View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.row_attribute_multi_check_box, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        final ContractorAttributeListValue value = contractorAttributeListValues.get(position);

        // Cleared before setChecked so that re-binding a recycled row does not fire the listener
        // of the value it showed before and change the selection.
        itemViewHolder.cb_attribute_value.setOnCheckedChangeListener(null);
        itemViewHolder.cb_attribute_value.setText(value.getAttribute_value());
        // The checked state comes only from the attribute's selected list, matched through the
        // list value's equals.
        itemViewHolder.cb_attribute_value.setChecked(contractorAttribute.getContractorAttributeSelectedListValue().contains(value));
        // A row is disabled when any other selected value has is_cancel_others == 1. With A marked
        // cancel-others and {A} selected, A stays enabled so it can be unchecked, while B and C
        // are disabled.
        boolean locked = false;
        for (ContractorAttributeListValue selected : contractorAttribute.getContractorAttributeSelectedListValue()) {
            if (selected.getIs_cancel_others() == 1 && !selected.equals(value))
                locked = true;
        }
        itemViewHolder.cb_attribute_value.setEnabled(!locked);

        itemViewHolder.cb_attribute_value.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Checking a cancel-others value empties the selection first, so it ends up
                    // alone; for example, {B, C} becomes {A}.
                    if (value.getIs_cancel_others() == 1)
                        contractorAttribute.getContractorAttributeSelectedListValue().clear();
                    // Guards against adding the same value twice.
                    if (!contractorAttribute.getContractorAttributeSelectedListValue().contains(value))
                        contractorAttribute.getContractorAttributeSelectedListValue().add(value);
                } else {
                    contractorAttribute.getContractorAttributeSelectedListValue().remove(value);
                }
                // Only a non-empty selection clears the error; unchecking the last value leaves
                // the required-error state as it was.
                if (!contractorAttribute.getContractorAttributeSelectedListValue().isEmpty()) {
                    contractorAttribute.setRequiredError(false);
                    tv_error.setText("");
                    tv_error.setVisibility(View.GONE);
                }
                // Posted rather than called directly, so the refresh runs after this callback
                // returns; the re-bind then updates every row, such as unticking and disabling the
                // others after a cancel-others tick.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    public int getItemCount() {
        return contractorAttributeListValues.size();
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        CheckBox cb_attribute_value;

        private ItemViewHolder(View view) {
            super(view);
            cb_attribute_value = view.findViewById(R.id.cb_attribute_value);
        }
    }
}
