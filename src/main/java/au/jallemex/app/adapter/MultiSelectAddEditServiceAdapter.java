/*
 * The adapter binds a RecyclerView of checkboxes over a fixed copy of the attribute's list values,
 * but it keeps the selection in the attribute's own selected list, which every bind reads and
 * every check change edits. A change first updates that list. It then asks the parent adapter to
 * drop the dependants of values that left the selection and to add those of the value just
 * checked, clears the required error once something is selected, and posts a full rebind. The
 * rebind is what moves checked and locked states onto the other rows; no other row is changed
 * directly.
 */
package au.jallemex.app.adapter;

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
 * One checkbox per value of a set or multiselect attribute of an edited service. Checking writes
 * straight into the attribute's selected values and shows or hides the dependent attributes
 * through the parent adapter. A checked "cancel others" value clears and locks every other value.
 */
public class MultiSelectAddEditServiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Parent adapter that owns the dependent attribute rows; only its removeDependentAttributes
     * and addDependentAttributes are called here.
     */
    private AddEditServiceAdapter addEditServiceAdapter;
    /**
     * Shared state: its selected list is the source of every checkbox's state and the target of
     * every change made here.
     */
    private ContractorAttribute contractorAttribute;
    /**
     * Error label under the attribute; it is only ever hidden here, never shown.
     */
    private TextView tv_error;
    private ArrayList<ContractorAttributeListValue> contractorAttributeListValues;

    public MultiSelectAddEditServiceAdapter(AddEditServiceAdapter addEditServiceAdapter, ContractorAttribute contractorAttribute, TextView tv_error) {
        this.addEditServiceAdapter = addEditServiceAdapter;
        this.contractorAttribute = contractorAttribute;
        this.tv_error = tv_error;
        // A new list holding the same value objects, so row count and order stay as they were at
        // construction even if the attribute's own list changes later.
        this.contractorAttributeListValues = new ArrayList<>(contractorAttribute.getContractorAttributeListValue());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.row_attribute_multi_check_box, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        final ContractorAttributeListValue value = contractorAttributeListValues.get(position);

        // The listener is detached before the bound state is set, so restoring the checked state
        // on a recycled holder does not fire the previous row's listener and alter the selection.
        itemViewHolder.cb_attribute_value.setOnCheckedChangeListener(null);
        itemViewHolder.cb_attribute_value.setText(value.getAttribute_value());
        itemViewHolder.cb_attribute_value.setChecked(contractorAttribute.getContractorAttributeSelectedListValue().contains(value));
        // Disabled while some other selected value cancels the rest; the cancelling value itself
        // stays enabled so it can be unchecked.
        itemViewHolder.cb_attribute_value.setEnabled(!isLockedByCancelOthers(value));

        itemViewHolder.cb_attribute_value.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Dependency ids of values leaving the selection, gathered here and sent to the
                // parent in one call.
                ArrayList<Integer> dependencyToRemove = new ArrayList<>();
                if (isChecked) {
                    // Clearing the selection gives the other rows no listener event, so their
                    // dependencies are collected before the clear. Example: A (dependency 5) and B
                    // are selected and C, which cancels others, is checked; [5] is collected and
                    // the selection becomes [C].
                    if (value.getIs_cancel_others() == 1) {
                        for (ContractorAttributeListValue selected : contractorAttribute.getContractorAttributeSelectedListValue()) {
                            if (selected.getDependency() != null)
                                dependencyToRemove.addAll(selected.getDependency());
                        }
                        contractorAttribute.getContractorAttributeSelectedListValue().clear();
                    }
                    // Guards against a duplicate entry if the value is already in the selection.
                    if (!contractorAttribute.getContractorAttributeSelectedListValue().contains(value))
                        contractorAttribute.getContractorAttributeSelectedListValue().add(value);
                } else {
                    contractorAttribute.getContractorAttributeSelectedListValue().remove(value);
                    if (value.getDependency() != null)
                        dependencyToRemove.addAll(value.getDependency());
                }

                // The selection is updated first, so the posted removal keeps any dependant that a
                // value still selected also needs.
                if (!dependencyToRemove.isEmpty())
                    addEditServiceAdapter.removeDependentAttributes(contractorAttribute, dependencyToRemove);
                // Dependants are added only on a check, and only when the value has some; the
                // parent gets its own copy of the list.
                if (isChecked && value.getDependency() != null && !value.getDependency().isEmpty())
                    addEditServiceAdapter.addDependentAttributes(contractorAttribute, new ArrayList<>(value.getDependency()));

                // The error is cleared only while something is selected; unchecking the last value
                // leaves the label as it was.
                if (!contractorAttribute.getContractorAttributeSelectedListValue().isEmpty()) {
                    contractorAttribute.setRequiredError(false);
                    tv_error.setText("");
                    tv_error.setVisibility(View.GONE);
                }

                // Rebinds every row after this event finishes, so other rows pick up new checked
                // and locked states; for example, they lock after a cancel-others value is
                // checked.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * True when another value that cancels the others is selected.
     */
    private boolean isLockedByCancelOthers(ContractorAttributeListValue value) {
        // Stops at the first selected cancel-others value that is not this value; an empty
        // selection gives false.
        for (ContractorAttributeListValue selected : contractorAttribute.getContractorAttributeSelectedListValue()) {
            if (selected.getIs_cancel_others() == 1 && !selected.equals(value))
                return true;
        }
        return false;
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
