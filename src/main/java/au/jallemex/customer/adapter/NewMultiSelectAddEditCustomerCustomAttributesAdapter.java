/*
 * Shows the values of one contractor attribute as a tappable multi-select list, keeping a selected
 * flag and an enabled flag per row position in two SparseBooleanArrays. The constructor seeds
 * those flags from the attribute's already-selected values, onBindViewHolder paints each row from
 * them, and a tap goes through setSelectedIndex, which updates both the attribute's selected-value
 * list and the flags and then rebinds the whole list. A value whose is_cancel_others is 1 works as
 * an exclusive choice: while it is selected, every other row is unselected and disabled.
 */
package au.jallemex.customer.adapter;

import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;

import dk.waxing.app.R;

import java.util.ArrayList;

public class NewMultiSelectAddEditCustomerCustomAttributesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ContractorAttribute contractorAttribute;
    private TextView tv_error;
    final public int ITEM_VIEW = 0;

    /**
     * Row order of this list defines the positions used as keys in both sparse arrays.
     */
    private ArrayList<ContractorAttributeListValue> contractorAttributeListValues;
    private ArrayList<ContractorAttributeListValue> selectedContractorAttributeListValues;
    /**
     * Per-position selected flag; this drives the row colours and the toggle direction on tap, and
     * can differ from the attribute's selected-value list after the constructor applies the
     * exclusive rule.
     */
    private SparseBooleanArray AttributeListValueSparseBooleanArray = new SparseBooleanArray();
    /**
     * Per-position enabled flag; false only while an exclusive value is selected, for every row
     * except that value.
     */
    private SparseBooleanArray AttributeListValueSparseBooleanIsEnabledArray = new SparseBooleanArray();

    public NewMultiSelectAddEditCustomerCustomAttributesAdapter(ContractorAttribute contractorAttribute, TextView tv_error) {
        this.contractorAttribute = contractorAttribute;
        this.contractorAttributeListValues = (ArrayList<ContractorAttributeListValue>) contractorAttribute.getContractorAttributeListValue();
        this.selectedContractorAttributeListValues = (ArrayList<ContractorAttributeListValue>) contractorAttribute.getContractorAttributeSelectedListValue();
        this.tv_error = tv_error;

        // Records whether an already-selected value is exclusive and, if several are, keeps the
        // last one's position because later matches overwrite it.
        boolean isExist = false;
        int cancelOthersPosition = 0;
        for (int i = 0; i < contractorAttributeListValues.size(); i++) {
            AttributeListValueSparseBooleanArray.put(i, false);
            // The check inside does not use j, so it runs only when the selected list is non-empty
            // and the break stops it after its first pass, marking each value at most once.
            for (int j = 0; j < selectedContractorAttributeListValues.size(); j++) {
                if (selectedContractorAttributeListValues.contains(contractorAttributeListValues.get(i))) {
                    AttributeListValueSparseBooleanArray.put(i, true);
                    if (contractorAttributeListValues.get(i).getIs_cancel_others() == 1) {
                        isExist = true;
                        cancelOthersPosition = i;
                    }
                    break;
                }
            }
        }

        // Example: values [A, B, C] with C exclusive and selected [A, C] leave only C selected and
        // enabled, and A and B unselected and disabled, while the selected-value list itself still
        // holds A.
        if (isExist) {
            for (int i = 0; i < contractorAttributeListValues.size(); i++) {
                if (i != cancelOthersPosition) {
                    AttributeListValueSparseBooleanIsEnabledArray.put(i, false);
                    AttributeListValueSparseBooleanArray.put(i, false);
                } else {
                    AttributeListValueSparseBooleanIsEnabledArray.put(i, true);
                    AttributeListValueSparseBooleanArray.put(i, true);
                }
            }
        } else {
            // With no exclusive value selected, every row is enabled and keeps the selected flag
            // found above.
            for (int i = 0; i < contractorAttributeListValues.size(); i++) {
                AttributeListValueSparseBooleanIsEnabledArray.put(i, true);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the application's last activity as context rather than the parent's
        // context.
        View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.attribute_item_new_multi_check_box,
                parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int i) {

        final ItemViewHolder viewHolder = (ItemViewHolder) holder;

        ContractorAttributeListValue contractorListAttributeValue = ((ArrayList<ContractorAttributeListValue>)
                contractorAttribute.getContractorAttributeListValue()).get(i);

        viewHolder.tv_attribute_name.setText(contractorListAttributeValue.getAttribute_value());
        // A disabled container does not fire its click listener under Android's default touch
        // handling, so rows blocked by an exclusive choice ignore taps.
        viewHolder.ll_container.setEnabled(AttributeListValueSparseBooleanIsEnabledArray.get(i));

        setChecked(AttributeListValueSparseBooleanArray.get(i), AttributeListValueSparseBooleanIsEnabledArray.get(i), viewHolder);

        viewHolder.ll_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The tap flips the row's current selected flag: selected rows are deselected and
                // others are selected.
                if (AttributeListValueSparseBooleanArray.get(i)) {
                    setSelectedIndex(i, false, viewHolder);
                } else {
                    setSelectedIndex(i, true, viewHolder);
                }
            }
        });
    }

    /**
     * Only the selection state changes the look: blue background with white text when selected,
     * grey border with grey text otherwise.
     */
    private void setChecked(boolean isSelected, boolean isEnabled, ItemViewHolder viewHolder) {
        if (isSelected) {
            viewHolder.ll_container.setBackground(ContextCompat.getDrawable(MainApplication.sLastActivity,
                    R.drawable.btn_bule_selected));
            viewHolder.tv_attribute_name.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity,
                    R.color.color_white));
        } else {
            viewHolder.ll_container.setBackground(ContextCompat.getDrawable(MainApplication.sLastActivity,
                    R.drawable.btn_gray_border));
            viewHolder.tv_attribute_name.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity,
                    R.color.color_gray_666));
        }
    }

    /**
     * canBeSelected true adds the value at position, false removes it; the enabled flags for all
     * rows are then recomputed, so deselecting an exclusive value re-enables every row.
     */
    private void setSelectedIndex(int position, boolean canBeSelected, final ItemViewHolder viewHolder) {
        boolean isCancelOthers = false;

        if (canBeSelected) {
            if (((ArrayList<ContractorAttributeListValue>)
                    contractorAttribute.getContractorAttributeListValue()).get(position).getIs_cancel_others() == 1) {
                isCancelOthers = true;

                ContractorAttributeListValue contractorListAttributeValue = ((ArrayList<ContractorAttributeListValue>)
                        contractorAttribute.getContractorAttributeListValue()).get(position);
                // Choosing an exclusive value replaces the whole selected-value list with just
                // that value.
                contractorAttribute.getContractorAttributeSelectedListValue().clear();
                contractorAttribute.getContractorAttributeSelectedListValue().add(contractorListAttributeValue);
                AttributeListValueSparseBooleanArray.put(position, true);

            } else {
                // The contains check keeps the selected-value list free of duplicates when a value
                // is added.
                if (!contractorAttribute.getContractorAttributeSelectedListValue().contains(((ArrayList<ContractorAttributeListValue>)
                        contractorAttribute.getContractorAttributeListValue()).get(position))) {
                    ContractorAttributeListValue contractorListAttributeValue = ((ArrayList<ContractorAttributeListValue>)
                            contractorAttribute.getContractorAttributeListValue()).get(position);
                    contractorAttribute.getContractorAttributeSelectedListValue().add(contractorListAttributeValue);
                    AttributeListValueSparseBooleanArray.put(position, true);
                }
            }
        } else {
            ContractorAttributeListValue contractorListAttributeValue = ((ArrayList<ContractorAttributeListValue>)
                    contractorAttribute.getContractorAttributeListValue()).get(position);
            // Removal goes through the list's remove(Object), so it depends on how
            // ContractorAttributeListValue defines equals.
            contractorAttribute.getContractorAttributeSelectedListValue().remove(contractorListAttributeValue);
            AttributeListValueSparseBooleanArray.put(position, false);
        }

        if (isCancelOthers) {
            for (int i = 0; i < contractorAttributeListValues.size(); i++) {
                if (i != position) {
                    AttributeListValueSparseBooleanIsEnabledArray.put(i, false);
                    AttributeListValueSparseBooleanArray.put(i, false);
                } else {
                    AttributeListValueSparseBooleanIsEnabledArray.put(i, true);
                    AttributeListValueSparseBooleanArray.put(i, true);
                }
            }
        } else {
            for (int i = 0; i < contractorAttributeListValues.size(); i++) {
                AttributeListValueSparseBooleanIsEnabledArray.put(i, true);
            }
        }

        // The full rebind is posted to the current thread's looper, so it runs after the click
        // handler returns and repaints every row from the updated flags.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count is read from the attribute on every call, not from the list captured in the
        // constructor.
        return contractorAttribute.getContractorAttributeListValue().size();
    }

    @Override
    public int getItemViewType(int position) {
        // All rows share one layout, so a single view type is returned.
        return ITEM_VIEW;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id.
        return position;
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView tv_attribute_name;
        ViewGroup ll_container;

        private ItemViewHolder(View view) {
            super(view);
            this.view = view;
            tv_attribute_name = (TextView) view.findViewById(R.id.tv_attribute_name);
            ll_container = (ViewGroup) view.findViewById(R.id.ll_container);
        }
    }
}
