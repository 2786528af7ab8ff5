/*
 * Shows one contractor attribute as a header row followed by a list of its values, which the user
 * can pick more than one of, and keeps that choice in the activity's shared state. The constructor
 * rebuilds the checked and enabled flags from the selection already stored in
 * activity.serviceAttributeHashMap. A tap goes to setSelectedIndex, which applies the
 * cancel-others rule, writes the new selection back to the activity map and attributesForSaving,
 * and asks the fragment for prices. When the price response arrives, the code updates the price
 * map and each value's cost, refreshes the rows, and passes dependency ids to
 * NewAttributeFragmentAdapter. Selecting a value that has service packages opens a package dialog,
 * and deselecting it clears the matching package from CustomerUtils.newBooking.
 */
package au.jallemex.customer.adapter;

import android.annotation.SuppressLint;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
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

public class MultiSelectAttributeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type for value rows; getItemViewType returns 1 for the header, and onCreateViewHolder
     * treats any type other than this as the header.
     */
    public final int ITEM_VIEW = 0;
    /**
     * Scratch flag used only by the constructor's restore loop, reset for each list value.
     */
    private boolean found;
    private NewAttributeFragmentAdapter attributeFragmentAdapter;
    private List<ContractorAttributeListValue> AttributeListValue;
    private ContractorAttribute contractorAttribute;
    /**
     * vatName and vatValue are used only to build the header's estimate label.
     */
    private String vatName;
    private double vatValue;
    private GetQuoteActivity activity;

    private SparseBooleanArray AttributeListValueSparseBooleanArray = new SparseBooleanArray();//key is position, value true or false. True: item is checked, False: item is not checked
    private SparseBooleanArray AttributeListValueSparseBooleanIsEnabledArray = new SparseBooleanArray();//key is position, value true or false. True:user can edit, False: user are not editable
    private NewAttributeFragment attributeFragment;
    /**
     * Maps attribute_value_id, as a string, to the price text from the latest price response;
     * onBindViewHolder reads it to build "(+price)" titles, and it is cleared whenever nothing is
     * selected or a new response is applied.
     */
    public HashMap<String, String> price = new HashMap<>();

    /**
     * The activity's serviceAttributeHashMap must already hold an entry for AttributeBean's
     * attribute id, because that entry is dereferenced without a check; the constructor turns its
     * stored value list into per-index checked and enabled flags.
     */
    public MultiSelectAttributeAdapter(NewAttributeFragmentAdapter attributeFragmentAdapter, List<ContractorAttributeListValue> AttributeListValue, ContractorAttribute AttributeBean, GetQuoteActivity activity,String vatName,double vatValue,
                                       NewAttributeFragment attributeFragment) {
        this.attributeFragmentAdapter = attributeFragmentAdapter;
        this.AttributeListValue = AttributeListValue;
        this.contractorAttribute = AttributeBean;
        this.activity = activity;
        this.vatName = vatName;
        this.vatValue = vatValue;
        this.attributeFragment = attributeFragment;
        int position = -1;
        boolean needBlockItems = false;
        // The stored attribute holds the values saved from an earlier visit, and its value list is
        // matched to this adapter's values by text.
        ContractorAttribute serviceAttributeRestored = activity.serviceAttributeHashMap.get(AttributeBean.getAttribute_id());
        for (int i = 0; i < AttributeListValue.size(); i++) {
            // With no stored value list, every index starts unchecked and enabled; the later loop
            // at the end of the constructor enables them again anyway, since needBlockItems stays
            // false.
            if(serviceAttributeRestored.getContractorAttributeListValue()!=null) {
                //check do we have restored attributes for this service?
                ArrayList<ContractorAttributeListValue> listAttrValuesForService = new ArrayList<>(serviceAttributeRestored.getContractorAttributeListValue());
                ArrayList<Integer> listAttrDepAttributesForService = new ArrayList<>();
                // For each list value the inner loop looks for a stored value with the same
                // attribute_value, ignoring case, so a stored "legs" checks the list value "Legs";
                // the first match ends the search.
                found = false;
                //for each item (attribute) from the list of all values (from serviceAttributeHashMap)
                for (int j = 0; j < listAttrValuesForService.size(); j++) {
                    //  found == true when we have the same word (value) in serviceAttributeHashMap and AttributeListValue
                    if (listAttrValuesForService.get(j).getAttribute_value() != null && listAttrValuesForService.get(j).getAttribute_value().equalsIgnoreCase(AttributeListValue.get(i).getAttribute_value())) {
                        found = true;
                        // needBlockItems == true when we have the cancel_other_value == true
                        if (AttributeListValue.get(i).getIs_cancel_others() == 1) { // cancel_other_value true
                            // If several restored values cancel the others, position keeps the
                            // last such index, and only that index stays enabled.
                            needBlockItems = true;
                            position = i;
                        }
                        AttributeListValueSparseBooleanArray.put(i, true);//key is position, value true or false.
                        // The stored cost is copied across so the row can show "(+cost)" before
                        // any price response has arrived.
                        AttributeListValue.get(i).setCost(listAttrValuesForService.get(j).getCost()); // set cost
                        // Dependency ids of a restored value are passed on right away, so the
                        // dependent attributes appear for a restored selection as they would after
                        // a tap.
                        if (AttributeListValue.get(i).getDependency() != null && !AttributeListValue.get(i).getDependency().isEmpty())
                            addDependentAttributes(AttributeListValue.get(i).getDependency());
                        break;
                    }
                }
                if (!listAttrDepAttributesForService.isEmpty())
                    addDependentAttributes(listAttrDepAttributesForService);
                // Every index gets an explicit checked entry, which setSelectedIndex relies on
                // when it scans the flags by position 0..size-1.
                if (!found) {
                    AttributeListValueSparseBooleanArray.put(i, false);

                }
            }else {
                AttributeListValueSparseBooleanIsEnabledArray.put(i, true);
                AttributeListValueSparseBooleanArray.put(i, false);

            }
        }

        // checks "if needBlockItems"
        // true: a restored item has "Is_cancel_other" == 1, so only that item stays enabled
        // false: all items in the list are enabled
        if (needBlockItems) {
            // A restored cancel-others value locks every other row, matching what setSelectedIndex
            // does when that value is tapped.
            for (int i = 0; i < AttributeListValue.size(); i++) {
                if (i != position) {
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

    /**
     * Item rows use the multi-select layout; every other view type, in practice the header at
     * position 0, uses the drop-down header layout.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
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
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            // Adapter position 0 is the header, so adapter position 1 maps to list index 0, and
            // every flag lookup below uses position - 1.
            ContractorAttributeListValue attributeValue = AttributeListValue.get(position - 1);

            itemViewHolder.title.setText(attributeValue.getAttribute_value());
            setChecked(AttributeListValueSparseBooleanArray.get(position - 1), itemViewHolder);
            itemViewHolder.view.setEnabled(AttributeListValueSparseBooleanIsEnabledArray.get(position - 1));
            // The title is built in two passes: a non-blank price other than "0" from the price
            // map gives "Value (+price)", and a non-blank cost other than "0" then overrides it,
            // so a value "Legs" with cost "25" shows "Legs (+25)".
            if (price.containsKey(attributeValue.getAttribute_value_id() + "")) {
                String priceService = price.get(attributeValue.getAttribute_value_id() + "");
                if (priceService != null && !priceService.trim().isEmpty() && !priceService.equalsIgnoreCase("0")) {
                    String foo = attributeValue.getAttribute_value() + " " + "(+" + priceService + ")";
                    itemViewHolder.title.setText(foo);
                }
            } else {
                itemViewHolder.title.setText(attributeValue.getAttribute_value());
            }
            String cost = attributeValue.getCost();
            if (cost != null && !cost.trim().isEmpty() && !cost.equalsIgnoreCase("0")) {
                String foo1 = attributeValue.getAttribute_value() + " " + "(+" + cost + ")";
                itemViewHolder.title.setText(foo1);
            }

            // A disabled row keeps the background that setChecked chose but gets light gray text;
            // an enabled row runs setChecked again so its text color matches its checked state.
            if (!itemViewHolder.view.isEnabled()) {
                itemViewHolder.ll_time_container.setEnabled(false);
                itemViewHolder.title.setTextColor(ContextCompat.getColor(activity, R.color.color_gray_ccc));
            } else {
                itemViewHolder.ll_time_container.setEnabled(true);
                setChecked(AttributeListValueSparseBooleanArray.get(position - 1), itemViewHolder);
            }
            // The tap toggles the checked flag of the list index. Android does not deliver clicks
            // to a disabled view, so rows locked by a cancel-others choice cannot be toggled here.
            itemViewHolder.view.setOnClickListener(v -> {
                int x = position - 1;
                if (AttributeListValueSparseBooleanArray.get(x))
                    setSelectedIndex(x, false, itemViewHolder);
                else
                    setSelectedIndex(x, true, itemViewHolder);

            });
            return;
        } else {
            // The header shows the attribute name, the activity's running total and the VAT
            // estimate label, and offers an extra-info row when the attribute has one.
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            String title = contractorAttribute.getContractor_attribute_name();//ContractorAttributeName
            headerViewHolder.tv_title.setText(title);
            // The total text is set on the UI thread of MainApplication.sLastActivity using
            // activity.tempTotalPrice.
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    headerViewHolder.tv_total.setText(activity.tempTotalPrice);
                }
            });

            // The VAT value is cast to int, so vatName "GST" with vatValue 10.0 gives
            // "<estimate_incl> GST(10%)", and 12.5 would show as 12%.
            String estimateText = MainApplication.sLastActivity.getString(R.string.estimate_incl) + " " + vatName + "(" + (int) vatValue + "%)";
            headerViewHolder.tv_estimate.setText(estimateText);
            // A null or blank extra-info text hides the row; otherwise a tap opens
            // ExtraInfoDialog, and any failure to show it is printed and sent to Crashlytics.
            if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
                headerViewHolder.ll_extra_info.setVisibility(View.VISIBLE);
                headerViewHolder.ll_extra_info.setOnClickListener(v -> {
                    try {
                        ExtraInfoDialog.getInstance(contractorAttribute).show(activity.getSupportFragmentManager(), "ExtraInfoDialog");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                });
            } else {
                headerViewHolder.ll_extra_info.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checked rows get the blue selected background and white text; unchecked rows get the gray
     * border and dark gray text.
     */
    private void setChecked(boolean checked, ItemViewHolder itemViewHolder) {
        if (checked) {
            itemViewHolder.ll_time_container.setBackground(ContextCompat.getDrawable(activity, R.drawable.btn_bule_selected));
            itemViewHolder.title.setTextColor(ContextCompat.getColor(activity, R.color.color_white));
        } else {
            itemViewHolder.ll_time_container.setBackground(ContextCompat.getDrawable(activity, R.drawable.btn_gray_border));
            itemViewHolder.title.setTextColor(ContextCompat.getColor(activity, R.color.color_gray_666));
        }

    }

    /*position is index*/
    private void setSelectedIndex(int position, boolean isSelect, ItemViewHolder itemViewHolder) {

        //Process index of items to be makred as checked and those which will make other items unselectable
        if (AttributeListValue.get(position).getIs_cancel_others() == 1) {
            // setSelectedIndex takes a list index, not an adapter position. Selecting a
            // cancel-others value unchecks and disables every other value; deselecting it enables
            // them again but leaves them unchecked.
            for (int i = 0; i < AttributeListValue.size(); i++) {
                if (position != i) {
                    if (isSelect) {
                        AttributeListValueSparseBooleanArray.put(i, false);//here will keep record which item is checked or not, eg: index 0 is checked, 1 is unchecked etc
                        AttributeListValueSparseBooleanIsEnabledArray.put(i, false);
                    } else {
                        AttributeListValueSparseBooleanIsEnabledArray.put(i, true);
                    }

                }
            }
            // The cancel-others value itself always stays enabled, so the user can deselect it
            // again.
            AttributeListValueSparseBooleanIsEnabledArray.put(position, true);
        }

        // After the tapped index's flag is written, each value is sorted by its checked flag:
        // checked values and their dependency ids go to the selection and the add list, and the
        // dependency ids of unchecked values go to the remove list.
        Collection<ContractorAttributeListValue> listOfSelectedValues = new ArrayList<>();
        ArrayList<Integer> attributesIdsToAdd = new ArrayList<>();
        ArrayList<Integer> attributesIdsToRemove = new ArrayList<>();
        for (int i = 0; i < AttributeListValue.size(); i++) {
            if (position == i) {
                AttributeListValueSparseBooleanArray.put(i, isSelect);
            }
            if (AttributeListValueSparseBooleanArray.get(i)) {
                listOfSelectedValues.add(AttributeListValue.get(i));
                // A null getDependency(), as the constructor allows, adds and removes nothing.
                if (AttributeListValue.get(i).getDependency() != null)
                    attributesIdsToAdd.addAll(AttributeListValue.get(i).getDependency());
            } else if (AttributeListValue.get(i).getDependency() != null) {
                attributesIdsToRemove.addAll(AttributeListValue.get(i).getDependency());
            }
        }
        // The new selection replaces the value list of this attribute's entry in the shared map,
        // and attributesForSaving is then rebuilt from every map entry so it mirrors the map.
        ContractorAttribute updatedAttribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());
        updatedAttribute.setContractorAttributeListValue(listOfSelectedValues);
        activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), updatedAttribute);
        activity.attributesForSaving.clear();
        activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
        // Scans the checked flags by index; this works because the constructor stored an entry for
        // every index from 0 to size-1.
        boolean ifAnyOtherItemSelected = false;
        for (int i = 0; i < AttributeListValueSparseBooleanArray.size(); i++) {
            if (AttributeListValueSparseBooleanArray.get(i)) {
                ifAnyOtherItemSelected = true;
                break;
            }
        }
        // For a mandatory attribute the next-step validation is checked again right away, and once
        // more after the price response.
        if (contractorAttribute != null && contractorAttribute.getIsMandatory() == 1)
            attributeFragment.showHideNextValidation();

        /*nothing selected: reset prices and refresh dependencies right away*/
        if (!ifAnyOtherItemSelected) {
            // With nothing selected there is nothing to price yet, so prices are dropped, the
            // tapped value's cost is cleared, dependencies are updated and the rows are redrawn
            // without waiting for the response.
            price.clear();
            if (!AttributeListValueSparseBooleanArray.get(position))
                AttributeListValue.get(position).setCost("");

            if (!attributesIdsToRemove.isEmpty())
                removeDependentAttributes(attributesIdsToRemove);
            if (!attributesIdsToAdd.isEmpty())
                addDependentAttributes(attributesIdsToAdd);
            notifyDataSetChanged();
        }
        ContractorAttribute finalA = updatedAttribute;
        // Requests prices for the updated attribute; the callback runs with the response, and
        // everything it changes is done inside runOnUiThread on MainApplication.sLastActivity.
        attributeFragment.setAttributePrice(null, itemViewHolder.title, finalA, new GetPriceValues<CustomerAttributesPricesResponse>() {
            @Override
            public void getPriceValues(CustomerAttributesPricesResponse customerAttributesPricesResponse) {
                try {
                    // A response without a result skips the price update, but the refresh further
                    // down still runs.
                    if (customerAttributesPricesResponse.getResult() != null) {
                        ArrayList<CustomerAttributesPricesResponse.AttributesPricesApp> r = customerAttributesPricesResponse.getResult().getAttributes_prices_app();
                        for (int i = 0; i < r.size(); i++) {
                            // Only the response entry for this attribute is used, and only the
                            // multiselect and set view types update prices; other types get just
                            // the refresh below.
                            if (finalA.getAttribute_id() == r.get(i).getAttribute_id()) {
                                ArrayList<CustomerAttributesPricesResponse.Values> arl = r.get(i).getValues();
                                switch (r.get(i).getViewTypeContractor()) {
                                    case multiselect:
                                    case set:
                                        if (MainApplication.sLastActivity != null)
                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        // The price map is rebuilt from the response. A
                                                        // response value with id "12" and price "15" matches
                                                        // the list value with attribute_value_id 12, so
                                                        // price holds "12" → "15", that value's cost becomes
                                                        // "15", and its title shows "(+15)".
                                                        price.clear();
                                                        Collection<ContractorAttributeListValue> listOfSelectedValuesInPrice = new ArrayList<>();
                                                        for (int j = 0; j < arl.size(); j++) {
                                                            for (int k = 0; k < AttributeListValue.size(); k++) {
                                                                String AttributeValueId = arl.get(j).getAttribute_value_id();
                                                                String priceForService = arl.get(j).getPrice();
                                                                String attributeIdInArrayList = AttributeListValue.get(k).getAttribute_value_id() + "";
                                                                if (attributeIdInArrayList.equalsIgnoreCase(AttributeValueId)) {
                                                                    price.put(AttributeValueId, priceForService);
                                                                    AttributeListValue.get(k).setCost(priceForService);

                                                                    // A checked value that got a price is added to the
                                                                    // stored selection at once, and attributesForSaving
                                                                    // is rebuilt each time.
                                                                    if (AttributeListValueSparseBooleanArray.get(k)) {
                                                                        listOfSelectedValuesInPrice.add(AttributeListValue.get(k));
                                                                        ContractorAttribute storedAttribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());
                                                                        // The stored selection grows as matches are found;
                                                                        // after the loop it is set to all selected values,
                                                                        // priced or not.
                                                                        storedAttribute.setContractorAttributeListValue(listOfSelectedValuesInPrice);
                                                                        activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), storedAttribute);
                                                                        activity.attributesForSaving.clear();
                                                                        activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
                                                                    }
                                                                } else {
                                                                    // An unchecked value whose id differs from the
                                                                    // current response value has its cost cleared.
                                                                    if (!AttributeListValueSparseBooleanArray.get(k)) {
                                                                        AttributeListValue.get(k).setCost("");
                                                                    }
                                                                }

                                                            }
                                                        }
                                                        // After matching, the stored selection is rebuilt in
                                                        // list order from the checked flags, so checked
                                                        // values the response did not price stay selected.
                                                        listOfSelectedValuesInPrice.clear();
                                                        for (int k = 0; k < AttributeListValue.size(); k++) {
                                                            if (AttributeListValueSparseBooleanArray.get(k)) {
                                                                listOfSelectedValuesInPrice.add(AttributeListValue.get(k));
                                                            }
                                                        }
                                                        // The map entry is checked for null here before its
                                                        // value list is replaced.
                                                        ContractorAttribute storedAttribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());
                                                        if (storedAttribute != null) {
                                                            storedAttribute.setContractorAttributeListValue(listOfSelectedValuesInPrice);
                                                            activity.attributesForSaving.clear();
                                                            activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
                                                        }
                                                    } catch (Exception ex) {
                                                        FirebaseCrashlytics.getInstance().recordException(ex);
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            });
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    // This runnable is posted after the price runnable, so the redraw sees the new
                    // prices. Ids are removed before they are added, so an id named by both a
                    // checked and an unchecked value is added last.
                    if (MainApplication.sLastActivity != null)
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    notifyDataSetChanged();
                                    if (!attributesIdsToRemove.isEmpty())
                                        removeDependentAttributes(attributesIdsToRemove);
                                    if (!attributesIdsToAdd.isEmpty())
                                        addDependentAttributes(attributesIdsToAdd);
                                    if (contractorAttribute != null && contractorAttribute.getIsMandatory() == 1)
                                        attributeFragment.showHideNextValidation();
                                } catch (Exception ex) {
                                    FirebaseCrashlytics.getInstance().recordException(ex);
                                    ex.printStackTrace();
                                }
                            }
                        });

                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    ex.printStackTrace();
                }
            }
        });
        // Only values that carry service packages take part in package handling; errors are
        // printed and sent to Crashlytics.
        if (AttributeListValue.get(position).getService_packages() != null && !AttributeListValue.get(position).getService_packages().isEmpty()) {
            try {
                    // Selecting the value opens the package dialog; a chosen package is saved
                    // through CustomerUtils.savePackage, and a failure leaves the booking
                    // unchanged.
                    if (isSelect) {
                    SelectServicePackagesDialog.getInstance(MainApplication.sLastActivity, false, AttributeListValue.get(position).getService_packages(), new SelectServicePackagesCallBack() {
                        @Override
                        public void onSuccess(@NonNull ServicePackage servicePackageResponse) {
                            CustomerUtils.savePackage(servicePackageResponse);
                        }

                        @Override
                        public void onFailed() {

                        }
                    }).show(MainApplication.sLastActivity.getSupportFragmentManager(), "SelectServicePackagesDialog");
                } else {
                    // Deselecting clears the booking's package only when both its attribute id and
                    // its attribute value id match this value, so a package from another value is
                    // kept.
                    if (CustomerUtils.newBooking.getServicePackage() != null && AttributeListValue.get(position).getAttribute_id() == CustomerUtils.newBooking.getServicePackage().getAttribute_id() && AttributeListValue.get(position).getAttribute_value_id() == CustomerUtils.newBooking.getServicePackage().getAttribute_value_id()) {
                        Log.i("ssssssss", "setSelectedIndex: found new package");
                        CustomerUtils.newBooking.setServicePackage(null);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }


    @Override
    public int getItemCount() {
        // One extra row for the header at position 0.
        return AttributeListValue.size() + 1;
    }

    /**
     * Dependency changes are handed to the parent adapter with this adapter's attribute as the
     * owner.
     */
    private void addDependentAttributes(ArrayList<Integer> dependentAttributes) {
        attributeFragmentAdapter.addDependentAttributes(contractorAttribute, dependentAttributes);
    }

    private void removeDependentAttributes(ArrayList<Integer> dependentAttributes) {
        attributeFragmentAdapter.removeDependentAttributes(contractorAttribute, dependentAttributes);
    }

    @Override
    public long getItemId(int position) {
        // The adapter position is used as the item id.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the header, with type 1; every other position is a value row.
        if (position == 0) {
            return 1;
        } else {
            return ITEM_VIEW;
        }
    }

    /**
     * Holds the header's title, total, estimate label and extra-info row.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        View view;
        ViewGroup ll_extra_info;
        TextView tv_total, tv_estimate, tv_title;

        private HeaderViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            tv_title = itemView.findViewById(R.id.tv_title);
            tv_total = itemView.findViewById(R.id.tv_total);
            tv_estimate = itemView.findViewById(R.id.tv_estimate);
            ll_extra_info = itemView.findViewById(R.id.ll_extra_info);
        }
    }

    /**
     * Holds a value row's title and the container whose background shows the checked state.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView title;
        ViewGroup ll_time_container;

        private ItemViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            title = itemView.findViewById(R.id.tv_attribute_name);
            ll_time_container = itemView.findViewById(R.id.ll_time_container);
        }
    }

}
