/*
 * Shows one attribute's list values as a checkable list under a header row, and keeps the
 * GetQuoteActivity's saved selection in step with the checks. The constructor marks values as
 * checked by matching them against the activity's serviceAttributeHashMap entry for the same
 * attribute id and copies their costs; it disables every other row when a checked value has
 * is_cancel_others set. A row click goes through setSelectedIndex, which updates the two
 * SparseBooleanArrays and writes the checked values back into serviceAttributeHashMap and
 * attributesForSaving. It then asks the fragment for prices, and its callback fills the price map
 * and costs before refreshing the list. Dependency ids of a toggled value go to the
 * NewAttributeFragmentAdapter to add or remove dependent attributes, and values with service
 * packages open a package dialog or clear the booking's package.
 */
package au.jallemex.customer.adapter;

import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.api.respone.ServicePackage;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.app.interfaces.SelectServicePackagesCallBack;
import au.jallemex.customer.activity.GetQuoteActivity;
import au.jallemex.customer.dialog.ExtraInfoDialog;
import au.jallemex.customer.dialog.SelectServicePackagesDialog;
import au.jallemex.customer.fragment.NewAttributeFragment;
import au.jallemex.customer.interfaces.GetPriceValues;
import au.jallemex.customer.response.CustomerAttributesPricesResponse;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Position 0 is the header and position p >= 1 shows list value p - 1, so with three values
 * getItemCount is 4 and position 3 binds value index 2.
 */
public class MultiItemListRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the dependency ids of toggled values so that it can add or remove dependent
     * attributes.
     */
    private NewAttributeFragmentAdapter attributeFragmentAdapter;
    /**
     * View type of value rows; getItemViewType returns 1 for the header row.
     */
    private final int ITEM_VIEW = 0;
    /**
     * The same list object the caller passes in, so costs written here with setCost change the
     * caller's value objects.
     */
    private List<ContractorAttributeListValue> AttributeListValue = new ArrayList<>();
    private ContractorAttribute contractorAttribute;
    /**
     * Checked state keyed by 0-based list index, not adapter position; the constructor puts a key
     * for every index.
     */
    private SparseBooleanArray AttributeListValueSparseBooleanArray = new SparseBooleanArray();
    /**
     * Enabled state keyed by list index; an entry is false only while a cancel-others value is
     * checked.
     */
    private SparseBooleanArray AttributeListValueSparseBooleanIsEnabledArray = new SparseBooleanArray();
    private GetQuoteActivity activity;
    /**
     * Shown in the header's estimate text; vatValue is truncated to a whole percent there.
     */
    private String vatName;
    private double vatValue;
    private NewAttributeFragment attributeFragment;
    /**
     * Match flag for the value being examined, meaningful only inside the constructor loop.
     */
    private boolean found;
    /**
     * Maps attribute_value_id, as a string, to the price string from the last price response;
     * onBindViewHolder reads it for the price label.
     */
    public HashMap<String, String> price = new HashMap<>();

    /**
     * Restores the checked and enabled states from the activity's saved copy of this attribute,
     * keyed by its attribute id.
     */
    public MultiItemListRecycleAdapter(NewAttributeFragmentAdapter attributeFragmentAdapter, List<ContractorAttributeListValue> attributeListValue, ContractorAttribute contractorAttribute, GetQuoteActivity activity, String vatName, double vatValue, NewAttributeFragment attributeFragment) {
        this.attributeFragmentAdapter = attributeFragmentAdapter;
        this.AttributeListValue = attributeListValue;
        this.contractorAttribute = contractorAttribute;
        this.activity = activity;
        this.vatName = vatName;
        this.vatValue = vatValue;
        this.attributeFragment = attributeFragment;
        boolean cancelOtherFound = false;
        // If several saved values cancel others, the last one in list order wins.
        int cancelOtherSelectedPos = -1;
        // The saved copy whose list values are the ones chosen earlier for this attribute.
        ContractorAttribute attribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());

        for (int i = 0; i < attributeListValue.size(); i++) {
            // With no saved list values every row starts unchecked and enabled.
            if (attribute.getContractorAttributeListValue() != null) {
                ArrayList<ContractorAttributeListValue> contractorAttributeListValues = new ArrayList<>(attribute.getContractorAttributeListValue());
                found = false;
                ArrayList<Integer> dependencyList = new ArrayList<>();
                for (int j = 0; j < contractorAttributeListValues.size(); j++) {
                    // Values are matched by their text, ignoring case, not by id, so a saved
                    // "Large" checks a row reading "large".
                    if (contractorAttributeListValues.get(j).getAttribute_value() != null && contractorAttributeListValues.get(j).getAttribute_value().equalsIgnoreCase(attributeListValue.get(i).getAttribute_value())) {
                        found = true;
                        if (attributeListValue.get(i).getIs_cancel_others() == 1) {
                            cancelOtherFound = true;
                            cancelOtherSelectedPos = i;
                        }
                        AttributeListValueSparseBooleanArray.put(i, true);
                        // The row shows the cost held by the saved copy.
                        AttributeListValue.get(i).setCost(contractorAttributeListValues.get(j).getCost());
                        if (AttributeListValue.get(i).getDependency() != null && !AttributeListValue.get(i).getDependency().isEmpty()) {
                            // Dependents of a preselected value are added right away, so they show
                            // without a click.
                            addDependentAttributes(AttributeListValue.get(i).getDependency());
                        }
                        // Only the first saved match is used for each row.
                        break;
                    }
                }
                if (!dependencyList.isEmpty()) {
                    addDependentAttributes(dependencyList);
                }
                if (!found) {
                    AttributeListValueSparseBooleanArray.put(i, false);
                }
            } else {
                AttributeListValueSparseBooleanIsEnabledArray.put(i, true);
                AttributeListValueSparseBooleanArray.put(i, false);
            }
        }

        // Example: values A, B (cancel others) and C with B saved give enabled states false, true,
        // false; otherwise all three are true, overriding what the loop put.
        if (cancelOtherFound) {
            for (int i = 0; i < attributeListValue.size(); i++) {
                if (i != cancelOtherSelectedPos) {
                    AttributeListValueSparseBooleanIsEnabledArray.put(i, false);
                } else {
                    AttributeListValueSparseBooleanIsEnabledArray.put(i, true);
                }
            }
        } else {
            for (int i = 0; i < attributeListValue.size(); i++) {
                AttributeListValueSparseBooleanIsEnabledArray.put(i, true);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Chooses the layout from getItemViewType: row layout for type 0, header layout for any
        // other type.
        if (viewType == ITEM_VIEW) {
            View v = LayoutInflater.from(activity).inflate(R.layout.customer_attribute_row_item_multi, parent, false);
            holder = new ItemViewHolder(v);
        } else {
            View v = LayoutInflater.from(activity).inflate(R.layout.customer_attribute_item_drop_down_header, parent, false);
            holder = new HeaderViewHolder(v);

        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int listPosition) {
        if (holder instanceof ItemViewHolder) {
            // Subtracts one for the header row at position 0.
            int index = listPosition - 1;
            final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            ContractorAttributeListValue attributeListValue = AttributeListValue.get(index);
            itemViewHolder.title.setText(attributeListValue.getAttribute_value());
            // SparseBooleanArray.get returns false for a key it does not hold.
            itemViewHolder.checkBox.setChecked(AttributeListValueSparseBooleanArray.get(index));
            // A disabled row view does not deliver its click, so the listener below only fires for
            // enabled rows.
            itemViewHolder.view.setEnabled(AttributeListValueSparseBooleanIsEnabledArray.get(index));

            // A price from the last price response takes precedence unless a non-empty cost is set
            // below, which overwrites it. Empty or "0" prices clear the text.
            if (price.containsKey("" + attributeListValue.getAttribute_value_id())) {
                String p = price.get("" + attributeListValue.getAttribute_value_id());
                if (p != null && !p.trim().isEmpty() && !p.equalsIgnoreCase("0")) {
                    StringBuilder s = new StringBuilder();
                    s.append("(+").append(p).append(")");
                    itemViewHolder.tv_attribute_price.setText(s);
                } else {
                    itemViewHolder.tv_attribute_price.setText("");
                }
            } else {
                itemViewHolder.tv_attribute_price.setText("");
            }

            // A non-empty, non-"0" cost replaces whatever label the price map set above.
            if (attributeListValue.getCost() != null) {
                String p = attributeListValue.getCost();
                if (p != null && !p.trim().isEmpty() && !p.equalsIgnoreCase("0")) {
                    StringBuilder s = new StringBuilder();
                    s.append("(+").append(p).append(")");
                    itemViewHolder.tv_attribute_price.setText(s);
                }
            }


            // Gray text and a disabled checkbox show rows that are blocked by a checked
            // cancel-others value.
            if (!itemViewHolder.view.isEnabled()) {
                itemViewHolder.title.setTextColor(ContextCompat.getColor(activity, R.color.color_gray_ccc));
                itemViewHolder.checkBox.setEnabled(false);
            }else{
                itemViewHolder.title.setTextColor(ContextCompat.getColor(activity, R.color.color_gray_333));
                itemViewHolder.checkBox.setEnabled(true);
            }

            // Each click flips the checked state of this index; the real work happens in
            // setSelectedIndex.
            itemViewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (AttributeListValueSparseBooleanArray.get(index)) {
                        setSelectedIndex(index, false, itemViewHolder);
                    } else {
                        setSelectedIndex(index, true, itemViewHolder);
                    }
                }
            });

        } else {
            final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            // The header shows the attribute's name, the activity's running total and the VAT
            // estimate.
            String attributeValue = contractorAttribute.getContractor_attribute_name();
            headerViewHolder.tv_title.setText(attributeValue);

            // Runs the code in the main thread
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    headerViewHolder.tv_total.setText(activity.tempTotalPrice);
                }
            });

            // Example: vatName "VAT" and vatValue 25.5 end the text with "VAT(25%)", because the
            // cast drops the fraction.
            String estimateString = MainApplication.sLastActivity.getString(R.string.estimate_incl) + " " + vatName + "(" + (int) vatValue + "%)";
            headerViewHolder.tv_estimate.setText(estimateString);

            // A null or blank extra info hides the info row; otherwise tapping it opens
            // ExtraInfoDialog for this attribute.
            if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
                headerViewHolder.ll_extra_info.setVisibility(View.VISIBLE);
                headerViewHolder.ll_extra_info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Failures while showing the dialog are printed and reported to
                            // Crashlytics instead of crashing.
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
        // One extra item for the header.
        return AttributeListValue.size() + 1;
    }

    /**
     * Toggles list index pos to the checked state set, saves the selection, updates dependents and
     * prices, and handles service packages; holder supplies the price label for the price request.
     */
    private void setSelectedIndex(int pos, boolean set, ItemViewHolder holder) {

        // A cancel-others value, when checked, unchecks and disables every other row; when
        // unchecked, it re-enables them but leaves them unchecked.
        if (AttributeListValue.get(pos).getIs_cancel_others() == 1) {
            for (int i = 0; i < AttributeListValue.size(); i++) {
                if (pos != i) {
                    if (set) {
                        AttributeListValueSparseBooleanArray.put(i, false);
                        AttributeListValueSparseBooleanIsEnabledArray.put(i, false);
                    } else {
                        AttributeListValueSparseBooleanIsEnabledArray.put(i, true);
                    }
                }
            }
            // The toggled row itself always stays enabled.
            AttributeListValueSparseBooleanIsEnabledArray.put(pos, true);
        }


        // Gathers every checked value, the toggled one included, because its state is updated
        // first in the same pass.
        Collection<ContractorAttributeListValue> contractorAttributeListValues = new ArrayList<>();

        final ArrayList<Integer> attributesIdsToAdd = new ArrayList<>();
        final ArrayList<Integer> attributesIdsToRemove = new ArrayList<>();
        for (int i = 0; i < AttributeListValue.size(); i++) {
            if (pos == i) {
                AttributeListValueSparseBooleanArray.put(i, set);
                // getDependency can be null, as the constructor also checks, so a null list adds
                // and removes nothing.
                if (AttributeListValue.get(i).getDependency() == null) {
                    // No dependents for this value.
                } else if (set) {
                    attributesIdsToAdd.addAll(AttributeListValue.get(i).getDependency());
                } else {
                    attributesIdsToRemove.addAll(AttributeListValue.get(i).getDependency());
                }
            }
            if (AttributeListValueSparseBooleanArray.get(i)) {
                contractorAttributeListValues.add(AttributeListValue.get(i));
            }
        }
        // The saved copy's list values are replaced with exactly the checked values, and the copy
        // is put back under the same id.
        ContractorAttribute contractorAttribute = activity.serviceAttributeHashMap.get(this.contractorAttribute.getAttribute_id());
        contractorAttribute.setContractorAttributeListValue(contractorAttributeListValues);
        activity.serviceAttributeHashMap.put(this.contractorAttribute.getAttribute_id(), contractorAttribute);
        // attributesForSaving is rebuilt from all map values so it mirrors
        // serviceAttributeHashMap.
        activity.attributesForSaving.clear();
        activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());

        boolean none_selected = true;
        // The scan reads keys 0 to size - 1, which are the list indexes the constructor put.
        for (int i = 0; i < AttributeListValueSparseBooleanArray.size(); i++) {
            if (AttributeListValueSparseBooleanArray.get(i)) {
                none_selected = false;
            }
        }
        // Mandatory attributes recheck the fragment's next-step validation after every toggle.
        if (this.contractorAttribute != null && this.contractorAttribute.getIsMandatory() == 1) {
            attributeFragment.showHideNextValidation();
        }

        // With nothing checked, prices and the toggled value's cost are cleared, and dependents
        // and the list update at once without waiting for the price response.
        if (none_selected) {
            price.clear();
            if (!AttributeListValueSparseBooleanArray.get(pos)) {
                AttributeListValue.get(pos).setCost("");
            }

            if (!attributesIdsToRemove.isEmpty()) {
                removeDependentAttributes(attributesIdsToRemove);
            }
            if (!attributesIdsToAdd.isEmpty()) {
                addDependentAttributes(attributesIdsToAdd);
            }

            notifyDataSetChanged();
        }
        // Requests prices for the updated attribute; the callback may run off the main thread, so
        // list changes are posted through sLastActivity.
        attributeFragment.setAttributePrice(null, holder.tv_attribute_price, contractorAttribute, new GetPriceValues() {
            @Override
            public void getPriceValues(CustomerAttributesPricesResponse response) {
                try {
                    // A null result skips the price update but still posts the refresh below.
                    if (response.getResult() != null) {
                        ArrayList<CustomerAttributesPricesResponse.AttributesPricesApp> attributesPricesApps = response.getResult().getAttributes_prices_app();
                        for (int id = 0; id < attributesPricesApps.size(); id++) {
                            // Only price entries for this attribute id are applied.
                            if (contractorAttribute.getAttribute_id() == attributesPricesApps.get(id).getAttribute_id()) {
                                final ArrayList<CustomerAttributesPricesResponse.Values> attributesPricesValueList = attributesPricesApps.get(id).getValues();
                                // Prices are applied only for the multiselect and set view types;
                                // any other type leaves the map and costs as they are.
                                switch (attributesPricesApps.get(id).getViewTypeContractor()) {
                                    case multiselect:
                                    case set:
                                        if (MainApplication.sLastActivity != null) {
                                            // Runs the code in the main thread
                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        // The map is rebuilt from this response only.
                                                        price.clear();
                                                        Collection<ContractorAttributeListValue> contractorAttributeListValues1 = new ArrayList<>();
                                                        for (int nn = 0; nn < attributesPricesValueList.size(); nn++) {
                                                            for (int a = 0; a < AttributeListValue.size(); a++) {
                                                                CustomerAttributesPricesResponse.Values attributesPricesValue = attributesPricesValueList.get(nn);
                                                                String attributesPricesValueId = attributesPricesValue.getAttribute_value_id();
                                                                String value = attributesPricesValue.getPrice();
                                                                // Ids are compared as strings, the local int id
                                                                // turned into text, ignoring case.
                                                                if (String.valueOf(AttributeListValue.get(a).getAttribute_value_id()).equalsIgnoreCase(attributesPricesValueId)) {
                                                                    price.put(attributesPricesValueId, value);
                                                                    AttributeListValue.get(a).setCost(value);

                                                                    // Checked values carry their new cost, and the saved
                                                                    // copy and attributesForSaving are rewritten after
                                                                    // each one, so they hold the response's prices.
                                                                    if (AttributeListValueSparseBooleanArray.get(a)) {
                                                                        contractorAttributeListValues1.add(AttributeListValue.get(a));
                                                                        ContractorAttribute contractorAttribute1 = activity.serviceAttributeHashMap.get(MultiItemListRecycleAdapter.this.contractorAttribute.getAttribute_id());
                                                                        contractorAttribute1.setContractorAttributeListValue(contractorAttributeListValues1);
                                                                        activity.serviceAttributeHashMap.put(MultiItemListRecycleAdapter.this.contractorAttribute.getAttribute_id(), contractorAttribute1);
                                                                        activity.attributesForSaving.clear();
                                                                        activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
                                                                    }
                                                                } else {
                                                                    // An unchecked value's cost is reset to empty for
                                                                    // each price entry that does not match it.
                                                                    if (!AttributeListValueSparseBooleanArray.get(a))
                                                                        AttributeListValue.get(a).setCost("");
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
                    // Posted after the price runnable on the same main thread, so the refresh
                    // binds the new prices.
                    if (MainApplication.sLastActivity != null) {
                        // Runs the code in the main thread
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    notifyDataSetChanged();
                                    // Dependents are added or removed after the refresh, the same
                                    // lists gathered before the request.
                                    if (!attributesIdsToRemove.isEmpty()) {
                                        removeDependentAttributes(attributesIdsToRemove);
                                    }
                                    if (!attributesIdsToAdd.isEmpty()) {
                                        addDependentAttributes(attributesIdsToAdd);
                                    }
                                    if (MultiItemListRecycleAdapter.this.contractorAttribute != null && MultiItemListRecycleAdapter.this.contractorAttribute.getIsMandatory() == 1) {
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
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

            }
        });


        // Only values that carry service packages affect the booking's package.
        if (AttributeListValue.get(pos).getService_packages() != null && !AttributeListValue.get(pos).getService_packages().isEmpty()) {

            try {
                if (set) {
                    // Checking such a value lets the user pick a package, which
                    // CustomerUtils.savePackage stores; a failed pick does nothing.
                    SelectServicePackagesDialog.getInstance(MainApplication.sLastActivity, false, AttributeListValue.get(pos).getService_packages(), new SelectServicePackagesCallBack() {
                        @Override
                        public void onSuccess(ServicePackage servicePackage) {
                            CustomerUtils.savePackage(servicePackage);
                        }

                        @Override
                        public void onFailed() {

                        }
                    }).show(MainApplication.sLastActivity.getSupportFragmentManager(), "SelectServicePackagesDialog");
                } else {
                    // Unchecking clears the booking's package only when its attribute id and value
                    // id both match this value.
                    if (CustomerUtils.newBooking.getServicePackage() != null && AttributeListValue.get(pos).getAttribute_id() == CustomerUtils.newBooking.getServicePackage().getAttribute_id() && AttributeListValue.get(pos).getAttribute_value_id() == CustomerUtils.newBooking.getServicePackage().getAttribute_value_id()) {
                        Log.i("ssssssss", "setSelectedIndex: found new package");
                        CustomerUtils.newBooking.setServicePackage(null);
                    }
                }
            } catch (Exception e) {
                // Dialog or booking errors are printed and sent to Crashlytics so the toggle
                // itself still completes.
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

    }

    /**
     * Passes this adapter's attribute along so the outer adapter knows which attribute's
     * dependents to add.
     */
    private void addDependentAttributes(ArrayList<Integer> attributesIdsToAdd) {
        attributeFragmentAdapter.addDependentAttributes(contractorAttribute, attributesIdsToAdd);
    }

    /**
     * Passes this adapter's attribute along so the outer adapter knows which attribute's
     * dependents to remove.
     */
    private void removeDependentAttributes(ArrayList<Integer> attributesIdsToRemove) {
        attributeFragmentAdapter.removeDependentAttributes(contractorAttribute, attributesIdsToRemove);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it moves with the row rather than following a value.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks the header; all other positions use ITEM_VIEW.
        if (position == 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Holds one value row's text, checkbox and price label; the whole row view takes the click.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView title;
        CheckBox checkBox;
        TextView tv_attribute_price;

        private ItemViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            title = (TextView) view.findViewById(R.id.tv_title);
            // The checkbox id comes from the com.facebook.R class, not the app's R.
            checkBox = (CheckBox) view.findViewById(com.facebook.R.id.checkbox);
            tv_attribute_price = (TextView) view.findViewById(R.id.tv_attribute_price);
        }

    }

    /**
     * Holds the header's title, total, estimate and the extra-info row that onBindViewHolder shows
     * or hides.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView tv_title, tv_total, tv_estimate;
        View view;
        ViewGroup ll_extra_info;

        private HeaderViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            tv_title = (TextView) view.findViewById(R.id.tv_title);
            tv_total = (TextView) view.findViewById(R.id.tv_total);
            tv_estimate = (TextView) view.findViewById(R.id.tv_estimate);
            ll_extra_info = (ViewGroup) view.findViewById(R.id.ll_extra_info);
        }
    }
}
