/*
 * Shows one single-choice attribute as a list with a header row at adapter position 0 and one
 * selectable row per list value, so position p maps to list index p - 1. A SparseBooleanArray
 * keyed by list index records which value is chosen. The constructor seeds it from the value
 * already stored for this attribute in the activity's serviceAttributeHashMap, and adds that row's
 * dependent attributes. A tap goes through setSelectedIndex, which writes the choice into
 * serviceAttributeHashMap and attributesForSaving and asks the fragment for prices. Its callback
 * then updates costs, redraws the rows on the UI thread, and removes and adds dependent attributes
 * through the parent adapter. The price map and each value's cost supply the "(+ price)" suffix
 * shown in row titles.
 */
package au.jallemex.customer.adapter;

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

public class DropDownListNewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final int ITEM_VIEW = 0;
    private final String TAG = "DropDownListNewAdapter";
    /**
     * Keyed by attribute_value_id as a string, with price text from the price callback as the
     * value. The callback clears it before each put, so after a match it holds a single entry.
     * onBindViewHolder appends "(+ price)" only when the text is non-blank and not "0".
     */
    public HashMap<String, String> price = new HashMap<>();
    private ContractorAttribute contractorAttribute;
    private double vatValue;
    private String vatName;
    private List<ContractorAttributeListValue> AttributeListValue;
    private boolean found;
    private double extraTime;
    private GetQuoteActivity activity;
    /**
     * Selection flags keyed by list index, not adapter position; an index that was never put reads
     * as false.
     */
    private SparseBooleanArray AttributeListValueSparseBooleanArray = new SparseBooleanArray();
    private NewAttributeFragmentAdapter attributeFragmentAdapter;
    private NewAttributeFragment attributeFragment;

    public DropDownListNewAdapter(NewAttributeFragmentAdapter attributeFragmentAdapter, List<ContractorAttributeListValue> lst,
                                  ContractorAttribute contractorAttribute, GetQuoteActivity activity, String vatName,
                                  double vatValue, NewAttributeFragment attributeFragment) {
        this.attributeFragmentAdapter = attributeFragmentAdapter;
        AttributeListValue = lst;
        this.contractorAttribute = contractorAttribute;
        this.activity = activity;
        this.vatName = vatName;
        this.vatValue = vatValue;
        this.extraTime = activity.bookingService.getEstimate_hours();
        this.attributeFragment = attributeFragment;
        // The saved copy of this attribute, looked up by attribute id, is the source for the
        // initial selection.
        ContractorAttribute contractorAttribute1 = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());
        // A row is marked when its attribute_value equals, ignoring case, the attribute_value of
        // the first stored value. The matched row also takes that stored cost and adds its
        // dependency ids. Example: stored "Large" with list ["Small", "large"] marks index 1 true
        // and index 0 false.
        for (int i = 0; i < lst.size(); i++) {
            if (contractorAttribute1.getContractorAttributeListValue() != null) {
                ArrayList<ContractorAttributeListValue> aa = new ArrayList<>(contractorAttribute1.getContractorAttributeListValue());
                if (!aa.isEmpty()) {
                    ContractorAttributeListValue contractorAttributeListValue = aa.get(0);
                    Log.i(TAG, contractorAttributeListValue.getAttribute_value() + "::" + lst.get(i).getAttribute_value());
                    if (contractorAttributeListValue.getAttribute_value() != null && contractorAttributeListValue.getAttribute_value().equalsIgnoreCase(lst.get(i).getAttribute_value())) {
                        AttributeListValueSparseBooleanArray.put(i, true);
                        AttributeListValue.get(i).setCost(contractorAttributeListValue.getCost());
                        if (AttributeListValue.get(i).getDependency() != null && !AttributeListValue.get(i).getDependency().isEmpty()) {
                            addDependentAttributes(AttributeListValue.get(i).getDependency());
                        }
                    } else {
                        AttributeListValueSparseBooleanArray.put(i, false);
                    }
                } else {
                    AttributeListValueSparseBooleanArray.put(i, false);
                }
            } else
                AttributeListValueSparseBooleanArray.put(i, false);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        // getItemViewType returns 1 for position 0, so any type other than ITEM_VIEW inflates the
        // header layout.
        if (viewType == ITEM_VIEW) {
            View v = LayoutInflater.from(activity).inflate(R.layout.customer_item_multi_select_attribute, parent, false);
            vh = new DropDownListNewAdapter.ItemViewHolder(v);
        } else {
            View v = LayoutInflater.from(activity).inflate(R.layout.customer_attribute_item_drop_down_header, parent, false);
            vh = new HeaderViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof DropDownListNewAdapter.ItemViewHolder) {
            // Position 0 is the header, so position 3 binds list index 2.
            final int index = position - 1;
            final DropDownListNewAdapter.ItemViewHolder itemViewHolder = (DropDownListNewAdapter.ItemViewHolder) holder;
            final ContractorAttributeListValue contractorAttributeListValue = AttributeListValue.get(index);
            itemViewHolder.title.setText((CharSequence) contractorAttributeListValue.getAttribute_value());
            setChecked(AttributeListValueSparseBooleanArray.get(index), itemViewHolder);
            // The price-map suffix is set first. A non-blank, non-"0" cost set below replaces it,
            // so the cost wins when both are present.
            if (price.containsKey("" + contractorAttributeListValue.getAttribute_value_id())) {
                String attribute_price = price.get("" + contractorAttributeListValue.getAttribute_value_id());
                if (attribute_price != null && !attribute_price.trim().isEmpty() && !attribute_price.equalsIgnoreCase("0")) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(contractorAttributeListValue.getAttribute_value() + " ");
                    sb.append("(" + "+ " + attribute_price + ")");
                    itemViewHolder.title.setText(sb);
                } else {
                    itemViewHolder.title.setText(contractorAttributeListValue.getAttribute_value());
                }
            } else {
                itemViewHolder.title.setText(contractorAttributeListValue.getAttribute_value());
            }
            String value = contractorAttributeListValue.getCost();
            // Example: value "Large" with cost "15" gives the title "Large (+ 15)". A blank cost
            // or "0" leaves the title chosen above.
            if (value != null && !value.trim().isEmpty() && !value.equalsIgnoreCase("0")) {
                StringBuilder sb = new StringBuilder();
                sb.append(contractorAttributeListValue.getAttribute_value() + " ");
                sb.append("(" + "+ " + value + ")");
                itemViewHolder.title.setText(sb);
            }
            // The listener captures the list index of this bind. notifyDataSetChanged rebinds the
            // rows and installs fresh listeners.
            itemViewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedIndex(index, itemViewHolder);
                }
            });
        } else {
            HeaderViewHolder holder1 = (HeaderViewHolder) holder;
            String name = contractorAttribute.getContractor_attribute_name();
            // The VAT rate is cast to int, so 12.5 shows as "(12%)".
            String estimat = MainApplication.sLastActivity.getString(R.string.estimate_incl) + " " + vatName + "(" + (int) vatValue + "%)";

            holder1.tv_title.setText(name);
            // Posted through sLastActivity, so tempTotalPrice is read when the runnable runs, not
            // at bind time.
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    holder1.tv_total.setText(activity.tempTotalPrice);
                }
            });
            holder1.tv_estimate.setText(estimat);
            // The extra-info area appears only when the text is non-null and non-blank after
            // trimming. Otherwise it is hidden and gets no listener.
            if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
                holder1.ll_extra_info.setVisibility(View.VISIBLE);
                holder1.ll_extra_info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // If showing the dialog fails, the exception is printed and recorded in
                        // Crashlytics rather than thrown out of the click.
                        try {
                            ExtraInfoDialog extraInfoDialog = ExtraInfoDialog.getInstance(contractorAttribute);
                            extraInfoDialog.show(activity.getSupportFragmentManager(), "ExtraInfoDialog");
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                });
            } else {
                holder1.ll_extra_info.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 1;
        } else {
            return ITEM_VIEW;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // The extra item is the header, so an empty list still shows one row.
        return AttributeListValue.size() + 1;
    }

    /**
     * Marks the row at index as the only selected one. Dependency ids from every other row are
     * collected for removal, and ids from this row for adding. A row whose getDependency() is null
     * adds and removes nothing.
     */
    private void setSelectedIndex(int index, final ItemViewHolder itemViewHolder) {
        // These lists are filled now but applied only later, inside the price callback on the UI
        // thread.
        final ArrayList<Integer> attributesIdsToAdd = new ArrayList<>();
        final ArrayList<Integer> attributesIdsToRemove = new ArrayList<>();
        for (int i = 0; i < AttributeListValue.size(); i++) {
            if (index == i) {
                AttributeListValueSparseBooleanArray.put(i, true);
                if (AttributeListValue.get(i).getDependency() != null)
                    attributesIdsToAdd.addAll(AttributeListValue.get(i).getDependency());
            } else {
                AttributeListValueSparseBooleanArray.put(i, false);
                if (AttributeListValue.get(i).getDependency() != null)
                    attributesIdsToRemove.addAll(AttributeListValue.get(i).getDependency());
            }
        }
        // An existing map entry is reused, and its id is filled from this attribute when it is 0.
        // With no entry, a copy is made through getCopyOFAttribute.
        ContractorAttribute newContractorAttribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());

        if (newContractorAttribute != null && newContractorAttribute.getId() == 0) {
            newContractorAttribute.setId(contractorAttribute.getId());
        } else if (newContractorAttribute == null) {
            newContractorAttribute = activity.getCopyOFAttribute(contractorAttribute);
        }
        // The stored values are replaced by a one-element collection, so the map holds only the
        // chosen value for this attribute.
        Collection<ContractorAttributeListValue> attributeListValues = new ArrayList<>();
        attributeListValues.add(activity.getAttributeListValue(AttributeListValue.get(index)));
        newContractorAttribute.setContractorAttributeListValue(attributeListValues);
        activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
        // Rebuilt from every map value so attributesForSaving mirrors serviceAttributeHashMap
        // after the change.
        activity.attributesForSaving.clear();
        activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());

        final ContractorAttribute finalNewContractorAttribute = newContractorAttribute;
        // The row title view and the updated attribute go to the fragment. The callback below
        // handles the price response, which may arrive off the UI thread, hence the runOnUiThread
        // calls.
        attributeFragment.setAttributePrice(null, itemViewHolder.title, newContractorAttribute, new GetPriceValues() {
            @Override
            public void getPriceValues(CustomerAttributesPricesResponse response) {
                try {
                    // A null result skips the price update, but the redraw and dependency handling
                    // below still run.
                    if (response.getResult() != null) {
                        ArrayList<CustomerAttributesPricesResponse.AttributesPricesApp> attributes_prices_app = response.getResult().getAttributes_prices_app();
                        for (int i = 0; i < attributes_prices_app.size(); i++) {
                            // Only the price entry whose attribute id matches this attribute is
                            // used.
                            if (finalNewContractorAttribute.getAttribute_id() == attributes_prices_app.get(i).getAttribute_id()) {

                                final ArrayList<CustomerAttributesPricesResponse.Values> attributesPricesValueList = attributes_prices_app.get(i).getValues();


                                // Only dropdown and Enum view types update costs; any other type
                                // leaves costs unchanged.
                                switch (attributes_prices_app.get(i).getViewTypeContractor()) {
                                    case dropdown:
                                    case Enum:
                                        if (MainApplication.sLastActivity != null)
                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        Collection<ContractorAttributeListValue> attributeListValues = new ArrayList<>();
                                                        String id = "";
                                                        String price_value = "";
                                                        for (int i = 0; i < attributesPricesValueList.size(); i++) {
                                                            id = attributesPricesValueList.get(i).getAttribute_value_id();
                                                            price_value = attributesPricesValueList.get(i).getPrice();
                                                        }

                                                        // The value whose id string matches gets the
                                                        // returned price as its cost and in the price map,
                                                        // and becomes the single stored value for this
                                                        // attribute. Every other value has its cost set to
                                                        // "" so its title loses the suffix.
                                                        for (int j = 0; j < AttributeListValue.size(); j++) {
                                                            if (String.valueOf(AttributeListValue.get(j).getAttribute_value_id()).equalsIgnoreCase(id)) {
                                                                price.clear();
                                                                price.put(id, price_value);
                                                                AttributeListValue.get(j).setCost(price_value);
                                                                attributeListValues.add(activity.getAttributeListValue(AttributeListValue.get(j)));
                                                                ContractorAttribute tempContractorAttribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());
                                                                tempContractorAttribute.setContractorAttributeListValue(attributeListValues);
                                                                activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), tempContractorAttribute);
                                                                activity.attributesForSaving.clear();
                                                                activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());

                                                            } else {
                                                                AttributeListValue.get(j).setCost("");
                                                            }
                                                        }

                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        FirebaseCrashlytics.getInstance().recordException(e);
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
                    // Redraws first, then passes removals before additions. An id listed both by
                    // the new row and by another row goes to removal first and to addition last.
                    if (MainApplication.sLastActivity != null)
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    notifyDataSetChanged();

                                    if (!attributesIdsToRemove.isEmpty()) {
                                        removeDependentAttributes(attributesIdsToRemove);
                                    }
                                    if (!attributesIdsToAdd.isEmpty()) {
                                        addDependentAttributes(attributesIdsToAdd);
                                    }
                                    //For Mandatory validation
                                    if (contractorAttribute.getIsMandatory() == 1) {
                                        attributeFragment.showHideNextValidation();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        });
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
        // Runs right after the price request is sent, without waiting for its callback. Any
        // package already on newBooking is cleared before the dialog offers this value's packages.
        // onSuccess saves the picked package, and onFailed does nothing.
        if (AttributeListValue.get(index).getService_packages() != null && !AttributeListValue.get(index).getService_packages().isEmpty()) {
            try {
                if (CustomerUtils.newBooking.getServicePackage() != null) {
                    Log.i("ssssssss", "setSelectedIndex: found new package");
                    CustomerUtils.newBooking.setServicePackage(null);
                }
                SelectServicePackagesDialog dialog = SelectServicePackagesDialog.getInstance
                        (MainApplication.sLastActivity,
                                false,
                                AttributeListValue.get(index).getService_packages(),
                                new SelectServicePackagesCallBack() {
                                    @Override
                                    public void onSuccess(ServicePackage sp) {
                                        CustomerUtils.savePackage(sp);
                                    }

                                    @Override
                                    public void onFailed() {

                                    }
                                });
                dialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), "SelectServicePackagesDialog");
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * A selected row gets a blue background with white text; an unselected row gets a gray border
     * with gray text.
     */
    private void setChecked(boolean isChecked, DropDownListNewAdapter.ItemViewHolder itemViewHolder) {
        if (isChecked) {
            itemViewHolder.ll_time_container.setBackground(ContextCompat.getDrawable(activity, R.drawable.btn_bule_selected));
            itemViewHolder.title.setTextColor(ContextCompat.getColor(activity, R.color.color_white));
        } else {
            itemViewHolder.ll_time_container.setBackground(ContextCompat.getDrawable(activity, R.drawable.btn_gray_border));
            itemViewHolder.title.setTextColor(ContextCompat.getColor(activity, R.color.color_gray_666));
        }
    }


    /**
     * Delegates to the parent adapter, passing this attribute as the owner of the dependency ids.
     */
    private void addDependentAttributes(ArrayList<Integer> dependency) {
        attributeFragmentAdapter.addDependentAttributes(contractorAttribute, dependency);
    }

    private void removeDependentAttributes(ArrayList<Integer> dependency) {
        attributeFragmentAdapter.removeDependentAttributes(contractorAttribute, dependency);
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView tv_title, tv_total, tv_estimate;
        ViewGroup ll_extra_info;

        private HeaderViewHolder(View v) {
            super(v);
            view = v;
            tv_title = v.findViewById(R.id.tv_title);
            tv_total = v.findViewById(R.id.tv_total);
            tv_estimate = v.findViewById(R.id.tv_estimate);
            ll_extra_info = v.findViewById(R.id.ll_extra_info);
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        ViewGroup ll_time_container;
        TextView title;
        View view;

        private ItemViewHolder(View v) {
            super(v);
            view = v;
            title = v.findViewById(R.id.tv_attribute_name);
            ll_time_container = v.findViewById(R.id.ll_time_container);
        }
    }
}
