/*
 * Shows one attribute's list values as a multi-select list under a header row. Which items are
 * picked and which can be tapped is kept in two SparseBooleanArray maps keyed by list index. The
 * constructor seeds both maps from the values already saved for this attribute in the activity's
 * serviceAttributeHashMap, and onBindViewHolder draws each row from them. A tap goes through
 * setSelectedIndex, which writes the picked values back into that shared map, rebuilds the
 * activity's attributesForSaving list and asks the fragment for prices. The price callback stores
 * the returned prices by value id, then on the UI thread adds and removes dependent attributes
 * through the fragment adapter and redraws the rows.
 */
package au.jallemex.app.adapter.newbooking;

import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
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

/**
 * Adapter position 0 is the header; position p shows list index p - 1.
 */
public class MultiSelectAttributeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The attribute's selectable values; list index i is shown at adapter position i + 1 and is
     * the key for both sparse arrays. Their cost fields are rewritten from saved values and from
     * price responses.
     */
    private List<ContractorAttributeListValue> AttributeListValue;
    /**
     * View type for value rows; the header uses 1, as returned by getItemViewType.
     */
    public final int ITEM_VIEW = 0;
    private GetQuoteActivity activity;
    /**
     * Selection state per list index; a missing key reads as false. The constructor puts every
     * index, so keys run 0 to size - 1, which the any-selected scan in setSelectedIndex relies on
     * when it reads positions as keys.
     */
    private SparseBooleanArray AttributeListValueSparseBooleanArray = new SparseBooleanArray();
    /**
     * Whether each row accepts taps; only a selected "cancel others" item keeps the others false,
     * and they turn true again when it is unselected.
     */
    private SparseBooleanArray AttributeListValueSparseBooleanIsEnabledArray = new SparseBooleanArray();
    private boolean found;
    private ContractorAttribute contractorAttribute;
    private NewAttributeFragmentAdapter attributeFragmentAdapter;
    private NewAttributeFragment attributeFragment;
    private String vatName ;
    private double vatValue;
    /**
     * Prices from the last price response, keyed by attribute_value_id as a string, with the price
     * string as value; cleared before each response is applied and when no item is left selected.
     */
    public HashMap<String, String> price = new HashMap<>();

    public MultiSelectAttributeAdapter(@NonNull NewAttributeFragmentAdapter attributeFragmentAdapter, List<ContractorAttributeListValue> AttributeListValue, ContractorAttribute contractorAttribute, GetQuoteActivity activity, String vatName, double vatValue, NewAttributeFragment attributeFragment) {

        this.attributeFragmentAdapter = attributeFragmentAdapter;
        this.AttributeListValue = AttributeListValue;
        this.contractorAttribute = contractorAttribute;
        this.activity = activity;
        this.vatName = vatName;
        this.vatValue = vatValue;
        this.attributeFragment = attributeFragment;

        // The saved attribute is null when nothing is saved yet for this attribute id; then every
        // row starts unselected and enabled.
        ContractorAttribute attribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());
        boolean isCancelOthers = false;
        int cancelIndex = -1;

        for (int i = 0; i < AttributeListValue.size(); i++) {
            boolean found = false;
            if (attribute != null && attribute.getContractorAttributeListValue() != null) {
                ArrayList<ContractorAttributeListValue> attributeListValues = new ArrayList<>(attribute.getContractorAttributeListValue());
                ArrayList<Integer> dependency = new ArrayList<>();

                for (int j = 0; j < attributeListValues.size(); j++) {
                    // Saved and offered values are matched by their text, ignoring case, not by
                    // id; e.g. saved "Tiles" matches offered "tiles".
                    if (attributeListValues.get(j).getAttribute_value() != null && attributeListValues.get(j).getAttribute_value().equalsIgnoreCase(AttributeListValue.get(i).getAttribute_value())) {
                        found = true;
                        // If several matched items are "cancel others" items, cancelIndex keeps
                        // the last one.
                        if (AttributeListValue.get(i).getIs_cancel_others() == 1) {
                            isCancelOthers = true;
                            cancelIndex = i;
                        }

                        // Preselect the item when it is already among the saved values
                        AttributeListValueSparseBooleanArray.put(i, true);
                        // Copy the saved cost so the row can show a price before any price
                        // response arrives.
                        AttributeListValue.get(i).setCost(attributeListValues.get(j).getCost());
                        if (AttributeListValue.get(i).getDependency() != null && !AttributeListValue.get(i).getDependency().isEmpty()) {
                            // Dependent attributes of values that start selected are added at
                            // once, so they appear with the restored selection.
                            addDependentAttributes(AttributeListValue.get(i).getDependency());
                        }
                        break;
                    }
                }
                if (!dependency.isEmpty()) {
                    addDependentAttributes(dependency);
                }
                if (!found) {
                    AttributeListValueSparseBooleanArray.put(i, false);
                }
            } else {
                AttributeListValueSparseBooleanIsEnabledArray.put(i, true);
                AttributeListValueSparseBooleanArray.put(i, false);
            }
        }

        // The enabled state is set here for every index, overwriting the true put in the
        // no-saved-attribute branch.
        if (isCancelOthers) {
            // A selected "cancel others" item disables every other item
            for (int i = 0; i < AttributeListValue.size(); i++) {
                if (i != cancelIndex) {
                    AttributeListValueSparseBooleanIsEnabledArray.put(i, false);
                } else {
                    AttributeListValueSparseBooleanIsEnabledArray.put(i, true);
                }
            }
        } else {
            for (int i = 0; i < AttributeListValue.size(); i++) {
                AttributeListValueSparseBooleanIsEnabledArray.put(i, true);
            }
        }

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        // Any type other than ITEM_VIEW gets the header layout; getItemViewType returns 1 only for
        // position 0.
        if (viewType == ITEM_VIEW) {
            View view = LayoutInflater.from(activity).inflate(R.layout.customer_item_multi_select_attribute, parent, false);
            vh = new ItemViewHolder(view);
        } else {
            View view = LayoutInflater.from(activity).inflate(R.layout.customer_attribute_item_drop_down_header, parent, false);
            vh = new HeaderViewHolder(view);
        }
        return vh;

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ItemViewHolder) {
            // Position 0 is the header
            final int index = position - 1;
            final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

            // E.g. adapter position 3 reads list index 2.
            ContractorAttributeListValue viewModal = AttributeListValue.get((index));

            itemViewHolder.title.setText(viewModal.getAttribute_value());

            // Style comes from the selection first; the enabled check below may repaint the text
            // gray.
            setChecked(AttributeListValueSparseBooleanArray.get((index)), itemViewHolder);
            itemViewHolder.view.setEnabled(AttributeListValueSparseBooleanIsEnabledArray.get((index)));

            // Prices show only when the logged-in user has billing info turned on; otherwise the
            // plain value text set above stays.
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                // Price from the last response, keyed by value id; a blank or "0" price leaves the
                // plain text. E.g. value "Tiles" with price "25" shows "Tiles (+ 25)".
                if (price.containsKey(viewModal.getAttribute_value_id() + "")) {
                    String cost = price.get(viewModal.getAttribute_value_id() + "");
                    if (cost != null && !cost.trim().isEmpty() && !cost.equalsIgnoreCase("0")) {
                        final String attribute_value = viewModal.getAttribute_value() + " " + "(+ " + cost + ")";
                        itemViewHolder.title.setText(attribute_value);
                    }

                } else {
                    itemViewHolder.title.setText(viewModal.getAttribute_value());
                }

                // The item's own cost, from the saved value or the latest response, is applied
                // last, so it wins over the price map when both are set.
                String cost = viewModal.getCost();
                if (cost != null && !cost.trim().isEmpty() && !cost.equalsIgnoreCase("0")) {
                    final String attribute_value = viewModal.getAttribute_value() + " " + "(+ " + cost + ")";
                    itemViewHolder.title.setText(attribute_value);
                }
            }

            // A disabled row keeps its selected or unselected background from setChecked, but its
            // text turns light gray; calling setChecked here would repaint the text.
            if (!itemViewHolder.view.isEnabled()) {
                itemViewHolder.ll_time_container.setEnabled(false);
                itemViewHolder.title.setTextColor(ContextCompat.getColor(activity, R.color.color_gray_ccc));
            } else {
                itemViewHolder.ll_time_container.setEnabled(true);
                setChecked(AttributeListValueSparseBooleanArray.get((index)), itemViewHolder);
            }

            // The listener reads the stored flag at tap time, not when bound. Android performs no
            // clicks on a disabled view, so only enabled rows reach setSelectedIndex.
            itemViewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AttributeListValueSparseBooleanArray.get((index))) {
                        setSelectedIndex(index, false, itemViewHolder);
                    } else {
                        setSelectedIndex(index, true, itemViewHolder);
                    }
                }
            });
        } else {

            final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            String name = contractorAttribute.getContractor_attribute_name();
            headerViewHolder.tv_title.setText(name);
            // runOnUiThread runs at once when already on the UI thread and otherwise posts;
            // activity.tempTotalPrice is read when the runnable runs.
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
                // E.g. vatName "VAT" and vatValue 10.0 give the estimate_incl text followed by "
                // VAT(10%)"; the int cast drops any fraction, so 12.5 shows as 12.
                final String estimate_incl = MainApplication.sLastActivity.getString(R.string.estimate_incl) + " " + vatName +  "(" + (int)vatValue + "%)";
                headerViewHolder.tv_estimate.setText(estimate_incl);
            } else {
                headerViewHolder.tv_estimate.setText("");
            }

            // The extra-info button is hidden when the text is null or blank after trimming.
            if (contractorAttribute.getContractor_extra_info() == null || contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase(""))
                headerViewHolder.ll_extra_info.setVisibility(View.GONE);
            else {
                headerViewHolder.ll_extra_info.setVisibility(View.VISIBLE);
                headerViewHolder.ll_extra_info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A failure to show the dialog is printed and reported to Crashlytics
                        // instead of crashing the tap.
                        try {
                            ExtraInfoDialog.getInstance(contractorAttribute)
                                    .show(activity.getSupportFragmentManager(), "ExtraInfoDialog");
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                });
            }

        }
    }

    /**
     * Paints a row as selected (blue background, white text) or unselected (gray border, darker
     * gray text); it does not change the enabled state.
     */
    private void setChecked(boolean flag, ItemViewHolder itemViewHolder) {
        if (flag) {
            itemViewHolder.ll_time_container.setBackground(ContextCompat.getDrawable(activity, R.drawable.btn_bule_selected));
            itemViewHolder.title.setTextColor(ContextCompat.getColor(activity, R.color.color_white));
        } else {
            itemViewHolder.ll_time_container.setBackground(ContextCompat.getDrawable(activity, R.drawable.btn_gray_border));
            itemViewHolder.title.setTextColor(ContextCompat.getColor(activity, R.color.color_gray_666));
        }
    }

    /**
     * Applies a tap on list index index, saves the new selection into the activity's shared
     * attribute map and attributesForSaving, then requests prices. Dependent attributes and row
     * redraws follow in the price callback, and also at once when nothing is left selected.
     */
    private void setSelectedIndex(int index, boolean selected, final ItemViewHolder itemViewHolder) {
        boolean isSelected = false;

        // Selecting a "cancel others" item unselects and disables all other items; unselecting it enables them again
        if (AttributeListValue.get(index).getIs_cancel_others() == 1) {
            // Unselecting only re-enables the other items; their selection flags are left as they
            // are.
            for (int i = 0; i < AttributeListValue.size(); i++) {
                if (index != i) {
                    if (selected) {
                        AttributeListValueSparseBooleanArray.put(i, false);
                        AttributeListValueSparseBooleanIsEnabledArray.put(i, false);
                    } else {
                        AttributeListValueSparseBooleanIsEnabledArray.put(i, true);
                    }
                }
            }
            AttributeListValueSparseBooleanIsEnabledArray.put(index, true);
        }
        // Gathers the selected values in list order.
        Collection<ContractorAttributeListValue> valueCollection = new ArrayList();
        ArrayList<Integer> attributesIdsToAdd = new ArrayList<>();
        ArrayList<Integer> attributesIdsToRemove = new ArrayList<>();

        for (int i = 0; i < AttributeListValue.size(); i++) {
            if (index == i) {
                // The clicked flag is written inside the loop before it is read, so the clicked
                // item lands on the right side of the add and remove split.
                AttributeListValueSparseBooleanArray.put(i, selected);
            }
            if (AttributeListValueSparseBooleanArray.get(i)) {
                valueCollection.add(AttributeListValue.get(i));
                // Every selected item's dependencies are collected again, not only the clicked
                // item's, so the add and remove lists show the whole current state. A null
                // dependency list adds and removes nothing.
                if (AttributeListValue.get(i).getDependency() != null)
                    attributesIdsToAdd.addAll(AttributeListValue.get(i).getDependency());
            } else if (AttributeListValue.get(i).getDependency() != null) {
                attributesIdsToRemove.addAll(AttributeListValue.get(i).getDependency());
            }

        }

        // The shared map's entry for this attribute now holds only the selected values; e.g.
        // picking items 0 and 2 of 4 stores those two.
        ContractorAttribute newContractorAttribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());
        newContractorAttribute.setContractorAttributeListValue(valueCollection);
        activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);

        // attributesForSaving is refilled from every attribute in the map, not just this one.
        activity.attributesForSaving.clear();
        activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());

        // Any selected index makes isSelected true; the scan stops at the first one.
        for (int i = 0; i < AttributeListValueSparseBooleanArray.size(); i++) {
            if (AttributeListValueSparseBooleanArray.get(i)) {
                isSelected = true;
                break;
            }
        }

        // Mandatory attributes re-check the fragment's Next validation now and again in the price
        // callback.
        if (contractorAttribute != null && contractorAttribute.getIsMandatory() == 1) {
            attributeFragment.showHideNextValidation();
        }

        // When the last selection is removed, prices are dropped and dependents are handled at
        // once, without waiting for the price response.
        if (!isSelected) {
            price.clear();
            // The clicked item's cost is cleared so its row stops showing a price.
            if (!AttributeListValueSparseBooleanArray.get(index)) {
                AttributeListValue.get(index).setCost("");
            }

            // Removing first and adding second means an id listed under both an unselected and a
            // selected item is passed last to addDependentAttributes.
            if (!attributesIdsToRemove.isEmpty()) {
                this.removeDependentAttributes(attributesIdsToRemove);
            }
            if (!attributesIdsToAdd.isEmpty()) {
                addDependentAttributes(attributesIdsToAdd);
            }
            notifyDataSetChanged();
        }

        // The fragment prices the updated attribute and calls back with the response; the tapped
        // row's title view is passed along as well.
        attributeFragment.setAttributePrice(null, itemViewHolder.title, newContractorAttribute, new GetPriceValues() {
            @Override
            public void getPriceValues(final CustomerAttributesPricesResponse attributesPricesResponse) {
                try {
                    // A null result skips the price update but still runs the dependent attribute
                    // step below.
                    if (attributesPricesResponse.getResult() != null) {
                        final ArrayList<CustomerAttributesPricesResponse.AttributesPricesApp> attributes_prices_app = attributesPricesResponse.getResult().getAttributes_prices_app();
                        for (int i = 0; i < attributes_prices_app.size(); i++) {
                            // Only the response entry for this attribute id is used; entries for
                            // other attributes are ignored.
                            if (newContractorAttribute.getAttribute_id() == attributes_prices_app.get(i).getAttribute_id()) {
                                final ArrayList<CustomerAttributesPricesResponse.Values> attributesPricesValueList = attributes_prices_app.get(i).getValues();

                                // Only the set and multiselect view types update prices; any other
                                // type goes straight to the dependent attribute step.
                                switch (attributes_prices_app.get(i).getViewTypeContractor()) {
                                    case set:
                                    case multiselect:
                                        if (MainApplication.sLastActivity != null) {
                                            // Posted before the dependent attribute runnable
                                            // below, so costs and prices are in place when
                                            // notifyDataSetChanged redraws the rows.
                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        price.clear();
                                                        // This collection is rebuilt while matching prices.
                                                        // The map entry is overwritten each time a selected
                                                        // item matches, and after matching it is set to all
                                                        // selected items, priced or not.
                                                        Collection<ContractorAttributeListValue> valueCollection = new ArrayList();
                                                        for (int j = 0; j < attributesPricesValueList.size(); j++) {
                                                            for (int k = 0; k < AttributeListValue.size(); k++) {
                                                                String apiAttributeId = attributesPricesValueList.get(j).getAttribute_value_id();
                                                                String value = attributesPricesValueList.get(j).getPrice();

                                                                // Value ids from the response are strings, so the
                                                                // int id is turned into a string for the
                                                                // case-insensitive compare; e.g. id 42 matches "42".
                                                                if (String.valueOf(AttributeListValue.get(k).getAttribute_value_id()).equalsIgnoreCase(apiAttributeId)) {
                                                                    // price keeps every matched price, including those
                                                                    // of unselected items, so onBindViewHolder can show
                                                                    // them next to those rows.
                                                                    price.put(apiAttributeId, value);
                                                                    AttributeListValue.get(k).setCost(value);

                                                                    if (AttributeListValueSparseBooleanArray.get(k)) {
                                                                        valueCollection.add(AttributeListValue.get(k));
                                                                        ContractorAttribute contractorAttribute = activity.serviceAttributeHashMap.get(MultiSelectAttributeAdapter.this.contractorAttribute.getAttribute_id());
                                                                        if (contractorAttribute != null) {
                                                                            contractorAttribute.setContractorAttributeListValue(valueCollection);
                                                                        }

                                                                        activity.serviceAttributeHashMap.put(MultiSelectAttributeAdapter.this.contractorAttribute.getAttribute_id(), contractorAttribute);
                                                                        activity.attributesForSaving.clear();
                                                                        activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
                                                                    }

                                                                } else if (!AttributeListValueSparseBooleanArray.get(k)) {
                                                                    AttributeListValue.get(k).setCost("");
                                                                }
                                                            }
                                                        }
                                                        valueCollection.clear();
                                                        for (int k = 0; k < AttributeListValue.size(); k++) {
                                                            if (AttributeListValueSparseBooleanArray.get(k)) {
                                                                valueCollection.add(AttributeListValue.get(k));
                                                            }
                                                        }
                                                        // The entry is updated only if it is still in the
                                                        // map, and attributesForSaving is rebuilt from the
                                                        // map afterwards.
                                                        ContractorAttribute savedAttribute = activity.serviceAttributeHashMap.get(MultiSelectAttributeAdapter.this.contractorAttribute.getAttribute_id());
                                                        if (savedAttribute != null) {
                                                            savedAttribute.setContractorAttributeListValue(valueCollection);
                                                            activity.attributesForSaving.clear();
                                                            activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
                                                        }
                                                    } catch (Exception e) {
                                                        // Failures while applying prices are reported and
                                                        // swallowed, so the dependent attribute runnable
                                                        // still runs.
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
                    // Without sLastActivity neither runnable runs, so dependents are not updated
                    // and rows are not redrawn for this tap.
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Same remove-then-add order as above, using the lists
                                    // captured when the tap was handled, not the selection at
                                    // callback time.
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
                    // Any exception while reading the response is reported and ends the callback
                    // without touching the rows.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 1;
        } else
            return ITEM_VIEW;
    }

    @Override
    public long getItemId(int position) {
        // The item id equals the adapter position, so it is not tied to the value behind the row.
        return position;
    }

    @Override
    public int getItemCount() {
        // One extra row for the header; an empty value list still shows the header.
        return AttributeListValue.size() + 1;
    }

    /**
     * Delegates to the fragment adapter, passing this attribute as the owner of the dependent ids.
     */
    private void addDependentAttributes(ArrayList<Integer> dependentIds) {
        attributeFragmentAdapter.addDependentAttributes(contractorAttribute, dependentIds);
    }

    private void removeDependentAttributes(ArrayList<Integer> dependentIds) {
        attributeFragmentAdapter.removeDependentAttributes(contractorAttribute, dependentIds);
    }

    /**
     * Row views: the title text, the container that carries the background, and the root view that
     * takes clicks and holds the enabled flag.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public View view;
        ViewGroup ll_time_container;


        public ItemViewHolder(@NonNull View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.tv_attribute_name);
            ll_time_container = view.findViewById(R.id.ll_time_container);
            this.view = view;
        }
    }

    /**
     * Header views: attribute name, running total, tax-inclusive estimate label and the extra-info
     * button.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_title, tv_total, tv_estimate;
        public View view;
        public ViewGroup ll_extra_info;

        public HeaderViewHolder(@NonNull View view) {
            super(view);

            this.view = view;
            tv_title = view.findViewById(R.id.tv_title);
            tv_total = view.findViewById(R.id.tv_total);
            tv_estimate = view.findViewById(R.id.tv_estimate);
            ll_extra_info = view.findViewById(R.id.ll_extra_info);
        }
    }
}
