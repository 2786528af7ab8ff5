/*
 * Shows the list values of one ContractorAttribute as tappable chips that allow a single choice.
 * Which chips are chosen is held twice: in the attribute's own selected-value list, which the
 * caller can read back from the attribute, and in a SparseBooleanArray keyed by row position that
 * drives the highlighting. The constructor seeds the flags from the values already selected; a tap
 * replaces the selection with just the tapped value, resets every flag and refreshes the whole
 * list. Inflation, drawables and colours come from MainApplication.sLastActivity rather than the
 * parent view's context.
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

public class NewDropDownCustomerCustomFieldsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private ContractorAttribute contractorAttribute;
    private ArrayList<ContractorAttributeListValue> contractorAttributeListValues;
    private ArrayList<ContractorAttributeListValue> selectedContractorAttributeListValues;
    /**
     * Row position to selected flag; SparseBooleanArray.get returns false for any position never
     * stored.
     */
    private SparseBooleanArray AttributeListValueSparseBooleanArray = new SparseBooleanArray();

    public final int ITEM_VIEW = 0;

    private TextView tv_error;

    /**
     * Both getters must return ArrayList instances, or the casts throw ClassCastException.
     */
    public NewDropDownCustomerCustomFieldsAdapter(ContractorAttribute contractorAttribute, TextView tv_error) {
        this.contractorAttribute = contractorAttribute;
        this.contractorAttributeListValues = (ArrayList<ContractorAttributeListValue>) contractorAttribute.getContractorAttributeListValue();
        this.selectedContractorAttributeListValues = (ArrayList<ContractorAttributeListValue>) contractorAttribute.getContractorAttributeSelectedListValue();
        this.tv_error = tv_error;
        // A value counts as selected when the selected list contains it, compared with equals.
        // With three values and only the second one selected, the flags become false, true, false;
        // an empty selected list leaves every flag false.
        for (int i = 0; i < contractorAttributeListValues.size(); i++) {
            AttributeListValueSparseBooleanArray.put(i, false);
            for (int z = 0; z < selectedContractorAttributeListValues.size(); z++) {
                if (selectedContractorAttributeListValues.contains(contractorAttributeListValues.get(i))) {
                    AttributeListValueSparseBooleanArray.put(i, true);
                    break;
                }
            }
        }
    }


    @Override
    public int getItemViewType(int position) {
        // Only one layout is used, so onCreateViewHolder only ever takes the ITEM_VIEW case.
        return ITEM_VIEW;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case ITEM_VIEW:
                View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.customer_item_dropdown_custom_fields, parent, false);
                RecyclerView.ViewHolder viewHolder = new ItemViewHolder(view);
                return viewHolder;
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        ContractorAttributeListValue contractorAttributeListValue = ((ArrayList<ContractorAttributeListValue>) contractorAttribute.getContractorAttributeListValue()).get(position);
        itemHolder.title.setText(contractorAttributeListValue.getAttribute_value());
        setChecked((AttributeListValueSparseBooleanArray.get(position)), itemHolder);
        itemHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position captured at bind time is the index that becomes the only selection.
                setSelectedIndex(position);
            }
        });

    }

    /**
     * Selected chips get the blue selected background and white text; all others get the gray
     * bordered background and gray text, which also resets the look of recycled rows.
     */
    private void setChecked(boolean isChecked, ItemViewHolder holder) {
        if (isChecked) {
            holder.ll_container.setBackground(ContextCompat.getDrawable(MainApplication.sLastActivity, R.drawable.btn_bule_selected));
            holder.title.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_white));
        } else {
            holder.ll_container.setBackground(ContextCompat.getDrawable(MainApplication.sLastActivity, R.drawable.btn_gray_border));
            holder.title.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_666));
        }
    }

    /**
     * The attribute's selected list is emptied and then given only the value at index, while every
     * flag is reset and only the flag at index is set. Tapping index 1 of three values gives flags
     * false, true, false and a selected list holding only the second value.
     */
    private void setSelectedIndex(int index) {
        contractorAttribute.getContractorAttributeSelectedListValue().clear();
        for (int i = 0; i < contractorAttributeListValues.size(); i++) {
            AttributeListValueSparseBooleanArray.put(i, false);
            if (index == i) {
                contractorAttribute.getContractorAttributeSelectedListValue().add(contractorAttributeListValues.get(index));
                AttributeListValueSparseBooleanArray.put(i, true);
            }
        }

        // The refresh is posted instead of called directly, so it runs after the current click
        // callback has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });

    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as its id.
        return i;
    }


    @Override
    public int getItemCount() {
        return contractorAttribute.getContractorAttributeListValue().size();
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView title;
        ViewGroup ll_container;

        private ItemViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            title = itemView.findViewById(R.id.tv_attribute_name);
            ll_container = itemView.findViewById(R.id.ll_container);
        }
    }
}
