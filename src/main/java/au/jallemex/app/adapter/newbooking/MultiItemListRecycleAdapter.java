/*
 * Shows one attribute's list values as a checkbox list under a header row at position 0, restores
 * earlier choices, records new ones in the activity, and asks the fragment for prices after each
 * change. The constructor seeds two SparseBooleanArrays keyed by value index: one holds checked
 * state and one holds enabled state, both taken from the attribute already saved in
 * activity.serviceAttributeHashMap. onBindViewHolder reads these arrays and the price map. A row
 * click goes through setSelectedIndex, which updates both arrays, writes the checked values back
 * to the activity map and attributesForSaving, and then calls setAttributePrice. The price
 * callback refreshes costs on the UI thread, applies dependent attribute additions or removals
 * through NewAttributeFragmentAdapter, and refreshes the list.
 */
package au.jallemex.app.adapter.newbooking;

import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.activity.newbooking.GetQuoteActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.customer.dialog.ExtraInfoDialog;
import au.jallemex.app.fragment.newbooking.NewAttributeFragment;
import au.jallemex.app.interfaces.GetPriceValues;
import au.jallemex.customer.response.CustomerAttributesPricesResponse;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class MultiItemListRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Values shown as rows; the row at adapter position p shows index p - 1. Costs on these
     * objects are overwritten from saved values and from price responses.
     */
    private List<ContractorAttributeListValue> AttributeListValue;
    private NewAttributeFragment attributeFragment;
    /**
     * View type for value rows; getItemViewType returns 1 for the header.
     */
    private final int ITEM_VIEW = 0;
    private boolean found;
    private ContractorAttribute contractorAttribute;
    /**
     * Checked state per value index. The constructor puts a value for every index from 0 to size -
     * 1, so get(index) never falls back to its default.
     */
    private SparseBooleanArray AttributeListValueSparseBooleanArray = new SparseBooleanArray();
    /**
     * Enabled state per value index; an entry is false only while a checked cancel-others value
     * disables the other rows.
     */
    private SparseBooleanArray AttributeListValueSparseBooleanIsEnabledArray = new SparseBooleanArray();

    private GetQuoteActivity activity;
    private NewAttributeFragmentAdapter attributeFragmentAdapter;
    /**
     * vatName and vatValue are used only for the header estimate text.
     */
    private String vatName;
    private double vatValue;

    public MultiItemListRecycleAdapter(NewAttributeFragmentAdapter attributeFragmentAdapter, List<ContractorAttributeListValue> attributeListValue,
                                       ContractorAttribute contractorAttribute, GetQuoteActivity activity,
                                       String vatName, double vatValue, NewAttributeFragment attributeFragment) {
        this.attributeFragmentAdapter = attributeFragmentAdapter;
        this.AttributeListValue = attributeListValue;
        this.contractorAttribute = contractorAttribute;
        this.activity = activity;
        this.vatName = vatName;
        this.vatValue = vatValue;
        this.attributeFragment = attributeFragment;

        ArrayList<ContractorAttributeListValue> selectedAttributes;
        // The attribute saved earlier under this attribute id. Its list values are the ones
        // checked before, and they are matched to rows by value text, ignoring case.
        ContractorAttribute attribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());
        boolean isCancelOthersPresent = false;
        int selectedCancelOthersIndex = -1;
        for (int i = 0; i < attributeListValue.size(); i++) {
            boolean isSelected = false;
            if (attribute != null && attribute.getContractorAttributeListValue() != null) {
                // A copy of the saved list values is scanned for each row.
                selectedAttributes = new ArrayList<>(attribute.getContractorAttributeListValue());
                ArrayList<Integer> dependenciesToRemove = new ArrayList<>();
                for (int j = 0; j < selectedAttributes.size(); j++) {
                    ContractorAttributeListValue value = selectedAttributes.get(j);
                    if (value.getAttribute_value() != null && value.getAttribute_value().equalsIgnoreCase(attributeListValue.get(i).getAttribute_value())) {
                        isSelected = true;
                        // If more than one checked value is cancel-others, the one with the
                        // highest index is kept, because each match overwrites the index.
                        if (attributeListValue.get(i).getIs_cancel_others() == 1) {
                            isCancelOthersPresent = true;
                            selectedCancelOthersIndex = i;
                        }
                        AttributeListValueSparseBooleanArray.put(i, true);
                        // Restoring the saved cost lets the price show before any new price
                        // response arrives.
                        AttributeListValue.get(i).setCost(value.getCost());
                        if (AttributeListValue.get(i).getDependency() != null && !AttributeListValue.get(i).getDependency().isEmpty()) {
                            // Dependents of a restored selection are added at once, so their
                            // attributes are present from the start.
                            addDependentAttributes(AttributeListValue.get(i).getDependency());
                        }
                        // Only the first saved value that matches counts for each row.
                        break;
                    }
                }
                if (!dependenciesToRemove.isEmpty()) {
                    addDependentAttributes(dependenciesToRemove);
                }
                if (!isSelected) {
                    AttributeListValueSparseBooleanArray.put(i, false);
                }
            } else {
                // With no saved values, every row starts unchecked; the pass below sets enabled
                // state again.
                AttributeListValueSparseBooleanIsEnabledArray.put(i, true);
                AttributeListValueSparseBooleanArray.put(i, false);
            }
        }
        // Example: values A, B, C with B saved and marked cancel-others, so A and C are disabled
        // and B stays enabled. With no such value, all rows are enabled.
        if (isCancelOthersPresent) {
            for (int j = 0; j < attributeListValue.size(); j++) {
                if (j != selectedCancelOthersIndex) {
                    AttributeListValueSparseBooleanIsEnabledArray.put(j, false);
                } else {
                    AttributeListValueSparseBooleanIsEnabledArray.put(j, true);
                }
            }
        } else {
            for (int j = 0; j < attributeListValue.size(); j++) {
                AttributeListValueSparseBooleanIsEnabledArray.put(j, true);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        // Value rows use the multi-row layout; any other view type, which is only position 0, gets
        // the header layout.
        if (viewType == ITEM_VIEW) {
            View view = LayoutInflater.from(activity).inflate(R.layout.customer_attribute_row_item_multi, parent, false);
            holder = new ItemViewHolder(view);
        } else {
            View view = LayoutInflater.from(activity).inflate(R.layout.customer_attribute_item_drop_down_header, parent, false);
            holder = new HeaderViewHolder(view);
        }


        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int listPosition) {

        if (holder instanceof ItemViewHolder) {
            // Position 0 is the header, so item rows are shifted by one.
            final int index = listPosition - 1;
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            ContractorAttributeListValue row = AttributeListValue.get(index);
            itemViewHolder.title.setText(row.getAttribute_value());
            itemViewHolder.checkBox.setChecked(AttributeListValueSparseBooleanArray.get(index));

            // This flag on the logged-in user gates all price text, both in rows and in the
            // header.
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                // A price from the last price response shows first. A non-empty, non-"0" row cost
                // then overrides it. A price entry of "0" or blank clears the text.
                if (price.containsKey("" + row.getAttribute_value_id())) {
                    String cost = price.get("" + row.getAttribute_value_id());
                    if (cost != null && !cost.trim().isEmpty() && !cost.equalsIgnoreCase("0")) {
                        itemViewHolder.tv_attribute_price.setText("(+ " + cost + ")");
                    } else {
                        itemViewHolder.tv_attribute_price.setText("");
                    }
                } else {
                    itemViewHolder.tv_attribute_price.setText("");
                }
                // The row cost wins over the map. Example: the map has "5" to "10" and the row
                // cost is "12", so the row shows "(+ 12)".
                if (row.getCost() != null && !row.getCost().trim().isEmpty() && !row.getCost().equalsIgnoreCase("0")) {
                    itemViewHolder.tv_attribute_price.setText("(+ " + row.getCost() + ")");
                }
            } else {
                itemViewHolder.tv_attribute_price.setText("");
            }

            // A disabled row also greys its title and disables its checkbox, so a cancel-others
            // choice blocks the others both visually and on click.
            itemViewHolder.view.setEnabled(AttributeListValueSparseBooleanIsEnabledArray.get(index));
            if (!itemViewHolder.view.isEnabled()) {
                itemViewHolder.title.setTextColor(ContextCompat.getColor(activity, R.color.color_gray_ccc));
                itemViewHolder.checkBox.setEnabled(false);
            } else {
                itemViewHolder.title.setTextColor(ContextCompat.getColor(activity, R.color.color_gray_333));
                itemViewHolder.checkBox.setEnabled(true);
            }

            // The listener captures index at bind time; each rebind after notifyDataSetChanged
            // replaces it.
            itemViewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the row: a checked row is unchecked and an unchecked row is checked.
                    if (AttributeListValueSparseBooleanArray.get(index)) {
                        setSelectedIndex(index, false, itemViewHolder);
                    } else {
                        setSelectedIndex(index, true, itemViewHolder);
                    }
                }
            });
        } else {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            String header = contractorAttribute.getContractor_attribute_name();
            headerViewHolder.tv_title.setText(header);

            // The total comes from activity.tempTotalPrice and is set through runOnUiThread on the
            // last activity.
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                        headerViewHolder.tv_total.setText(activity.tempTotalPrice);
                    } else {
                        headerViewHolder.tv_total.setText("");
                    }
                }
            });

            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                // Example: vatName "VAT" and vatValue 12.5 give "... VAT(12%)", because the int
                // cast truncates the fraction.
                String estimate = MainApplication.sLastActivity.getString(R.string.estimate_incl) + " " + vatName + "(" + (int) vatValue + "%)";
                headerViewHolder.tv_estimate.setText(estimate);
            } else {
                headerViewHolder.tv_estimate.setText("");
            }

            // Extra info that is null, empty or only whitespace hides the info row.
            if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
                headerViewHolder.ll_extra_info.setVisibility(View.VISIBLE);
                headerViewHolder.ll_extra_info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Dialog failures are printed and recorded to Crashlytics instead of
                            // being thrown.
                            ExtraInfoDialog.getInstance(contractorAttribute).show(activity.getSupportFragmentManager(), "ExtraInfoDialog");
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                });
            } else {
                headerViewHolder.ll_extra_info.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public int getItemCount() {
        // One extra item for the header at position 0.
        return AttributeListValue.size() + 1;
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView title, tv_attribute_price;
        CheckBox checkBox;
        View view;

        private ItemViewHolder(View view) {
            super(view);
            this.view = view;
            title = view.findViewById(R.id.tv_title);
            checkBox = view.findViewById(R.id.checkbox);
            tv_attribute_price = view.findViewById(R.id.tv_attribute_price);
        }
    }

    /**
     * Prices from the last price response, keyed by attribute_value_id as a String. The map is
     * cleared when nothing is checked and rebuilt in the price callback.
     */
    public HashMap<String, String> price = new HashMap<>();
    /**
     * position is a value index, not an adapter position, and isClicked is the new checked state.
     * The order is: update the arrays, save the selection to the activity, revalidate, then fetch
     * prices and apply dependents.
     */
    private void setSelectedIndex(int position, boolean isClicked, final ItemViewHolder holder) {
        // Example: for A, B, C with B cancel-others, checking B unchecks and disables A and C, and
        // unchecking B enables them again but leaves them unchecked.
        if (AttributeListValue.get(position).getIs_cancel_others() == 1) {
            for (int i = 0; i < AttributeListValue.size(); i++) {
                if (position != i) {
                    if (isClicked) {
                        AttributeListValueSparseBooleanArray.put(i, false);
                        AttributeListValueSparseBooleanIsEnabledArray.put(i, false);
                    } else {
                        AttributeListValueSparseBooleanIsEnabledArray.put(i, true);
                    }
                }
            }
            // The cancel-others row itself always stays clickable so it can be unchecked.
            AttributeListValueSparseBooleanIsEnabledArray.put(position, true);
        }
        Collection<ContractorAttributeListValue> values = new ArrayList<>();
        final ArrayList<Integer> attributesIdsToAdd = new ArrayList<>();
        final ArrayList<Integer> attributesIdsToRemove = new ArrayList<>();
        // A single pass sets the clicked index, collects its dependency ids for adding or
        // removing, and gathers every checked value in index order.
        for (int i = 0; i < AttributeListValue.size(); i++) {
            if (position == i) {
                AttributeListValueSparseBooleanArray.put(i, isClicked);
                // getDependency() can be null, as the constructor also checks, so a null list
                // adds and removes nothing.
                if (AttributeListValue.get(i).getDependency() == null) {
                    // No dependents for this value.
                } else if (isClicked) {
                    attributesIdsToAdd.addAll(AttributeListValue.get(i).getDependency());
                } else {
                    attributesIdsToRemove.addAll(AttributeListValue.get(i).getDependency());
                }
            }
            if (AttributeListValueSparseBooleanArray.get(i)) {
                values.add(AttributeListValue.get(i));
            }
        }

        Collection<ContractorAttributeListValue> finalValues = values;
        // The checked values replace the list on the saved attribute. If the map has no entry for
        // this id, newContractorAttribute is null and null is put back under the id.
        ContractorAttribute newContractorAttribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());
        if (newContractorAttribute != null) {
            newContractorAttribute.setContractorAttributeListValue(finalValues);
        }

        activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
        // attributesForSaving is rebuilt from every map value, so after each click it mirrors the
        // map.
        activity.attributesForSaving.clear();
        activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());

        boolean isAnyRadioButtonSelected = false;
        // Keys run from 0 to size - 1, so index i is also key i here.
        for (int i = 0; i < AttributeListValueSparseBooleanArray.size(); i++) {
            if (AttributeListValueSparseBooleanArray.get(i)) {
                isAnyRadioButtonSelected = true;
                break;
            }
        }

        // For mandatory attributes the fragment rechecks whether the user may go on.
        if (contractorAttribute != null && contractorAttribute.getIsMandatory() == 1) {
            attributeFragment.showHideNextValidation();
        }

        // When the last check is removed, prices are cleared and dependents updated at once,
        // without waiting for a price response.
        if (!isAnyRadioButtonSelected) {
            price.clear();
            // This is always true here because nothing is checked; it clears the cost of the row
            // just unchecked.
            if (!AttributeListValueSparseBooleanArray.get(position)) {
                AttributeListValue.get(position).setCost("");
            }
            if (!attributesIdsToRemove.isEmpty()) {
                removeDependentAttributes(attributesIdsToRemove);
            }
            if (!attributesIdsToAdd.isEmpty()) {
                addDependentAttributes(attributesIdsToAdd);
            }
            notifyDataSetChanged();
        }
        // The fragment gets the clicked row's price view and the updated attribute. UI work in the
        // callback is posted through runOnUiThread on sLastActivity and skipped when that is null.
        attributeFragment.setAttributePrice(null, holder.tv_attribute_price, newContractorAttribute, new GetPriceValues() {
            @Override
            public void getPriceValues(CustomerAttributesPricesResponse response) {
                try {
                    if (response.getResult() != null) {
                        ArrayList<CustomerAttributesPricesResponse.AttributesPricesApp> attributes_prices = response.getResult().getAttributes_prices_app();
                        for (int i = 0; i < attributes_prices.size(); i++) {
                            // Only price entries for this attribute id are used.
                            if (newContractorAttribute != null && newContractorAttribute.getAttribute_id() == attributes_prices.get(i).getAttribute_id()) {
                                final ArrayList<CustomerAttributesPricesResponse.Values> attributesPricesValueList = attributes_prices.get(i).getValues();
                                // Only the multiselect and set view types update prices; entries
                                // of other types are ignored.
                                switch (attributes_prices.get(i).getViewTypeContractor()) {
                                    case multiselect:
                                    case set:
                                        if (MainApplication.sLastActivity != null) {
                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        // The map is rebuilt from this response alone.
                                                        price.clear();
                                                        Collection<ContractorAttributeListValue> values = new ArrayList<>();
                                                        for (int j = 0; j < attributesPricesValueList.size(); j++) {
                                                            for (int k = 0; k < AttributeListValue.size(); k++) {
                                                                String valuePricesId = attributesPricesValueList.get(j).getAttribute_value_id();
                                                                String cost = attributesPricesValueList.get(j).getPrice();
                                                                // The row id is turned into a String to compare with
                                                                // the response id, ignoring case.
                                                                if (String.valueOf(AttributeListValue.get(k).getAttribute_value_id()).equalsIgnoreCase(valuePricesId)) {
                                                                    price.put(valuePricesId, cost);
                                                                    AttributeListValue.get(k).setCost(cost);
                                                                    // Checked rows are collected in the order of the
                                                                    // price entries, and the saved list is written again
                                                                    // after each one. A checked row with no matching
                                                                    // price entry is left out of the saved list.
                                                                    if (AttributeListValueSparseBooleanArray.get(k)) {
                                                                        values.add(AttributeListValue.get(k));
                                                                        ContractorAttribute newContractorAttribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());
                                                                        if (newContractorAttribute != null) {
                                                                            newContractorAttribute.setContractorAttributeListValue(values);
                                                                        }

                                                                        activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
                                                                        activity.attributesForSaving.clear();
                                                                        activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
                                                                    }
                                                                } else {
                                                                    // An unchecked row that does not match this price
                                                                    // entry has its cost cleared; its shown price then
                                                                    // depends on the price map.
                                                                    if (!AttributeListValueSparseBooleanArray.get(k)) {
                                                                        AttributeListValue.get(k).setCost("");
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        FirebaseCrashlytics.getInstance().recordException(e);
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        }
                                        break;
                                }
                            }
                        }
                    }
                    // After prices are applied, dependent changes, the list refresh and mandatory
                    // validation run on the UI thread for every response that arrives while
                    // sLastActivity is set.
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (!attributesIdsToRemove.isEmpty()) {
                                        removeDependentAttributes(attributesIdsToRemove);
                                    }
                                    if (!attributesIdsToAdd.isEmpty()) {
                                        addDependentAttributes(attributesIdsToAdd);
                                    }
                                    notifyDataSetChanged();
                                    if (contractorAttribute != null && contractorAttribute.getIsMandatory() == 1) {
                                        attributeFragment.showHideNextValidation();
                                    }
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // This also catches a null response or null price lists, which are recorded
                    // and not thrown.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView tv_title, tv_estimate, tv_total;
        ViewGroup ll_extra_info;
        View view;

        private HeaderViewHolder(View view) {
            super(view);
            this.view = view;
            tv_title = (TextView) view.findViewById(R.id.tv_title);
            tv_total = (TextView) view.findViewById(R.id.tv_total);
            tv_estimate = (TextView) view.findViewById(R.id.tv_estimate);
            ll_extra_info = view.findViewById(R.id.ll_extra_info);
        }
    }

    private void addDependentAttributes(ArrayList<Integer> attributesIdsToAdd) {
        // The dependents are added under this adapter's attribute as their parent.
        attributeFragmentAdapter.addDependentAttributes(contractorAttribute, attributesIdsToAdd);
    }

    private void removeDependentAttributes(ArrayList<Integer> attributesIdsToRemove) {
        attributeFragmentAdapter.removeDependentAttributes(contractorAttribute, attributesIdsToRemove);
    }

    @Override
    public long getItemId(int position) {
        // The adapter position serves as the item id.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header, with type 1; every other position is a value row with
        // ITEM_VIEW.
        if (position == 0)
            return 1;
        else
            return 0;
    }
}
