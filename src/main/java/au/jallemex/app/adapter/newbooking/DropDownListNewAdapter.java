/*
 * Shows one booking attribute as a single-choice list: a header row at adapter position 0, then
 * one row per list value, so adapter position p shows list index p-1. The selection lives in a
 * SparseBooleanArray keyed by list index. The constructor seeds it from the value already stored
 * for this attribute in the activity's serviceAttributeHashMap, and a row tap rewrites it through
 * setSelectedIndex. That method writes the chosen value back into the hash map and
 * attributesForSaving and asks the fragment for a price. Its callback stores the returned price on
 * the matching value, refreshes the list, and adds or removes dependent attributes through the
 * parent NewAttributeFragmentAdapter.
 */
package au.jallemex.app.adapter.newbooking;

import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class DropDownListNewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String TAG = DropDownListNewAdapter.class.getSimpleName();

    /**
     * Values shown as rows, indexed from 0. The adapter writes each value's cost in place, either
     * copied from the stored selection or taken from a price response, so the caller's list
     * carries those costs too.
     */
    private List<ContractorAttributeListValue> AttributeListValue;
    private GetQuoteActivity activity;
    private ContractorAttribute contractorAttribute;
    private NewAttributeFragmentAdapter attributeFragmentAdapter;
    private NewAttributeFragment attributeFragment;
    private String vatName;
    private double vatValue;
    private double extraTime;

    private final int ITEM_VIEW = 0;

    /**
     * Selected flag per list index, not per adapter position; keys never written read as false.
     * After setSelectedIndex exactly one index is true.
     */
    private SparseBooleanArray AttributeListValueSparseBooleanArray = new SparseBooleanArray();

    /**
     * Price text keyed by attribute_value_id as a string. The price callback clears the map before
     * each put, so it holds at most one entry, which onBindViewHolder shows beside the matching
     * row.
     */
    public HashMap<String, String> price = new HashMap<>();

    public DropDownListNewAdapter(NewAttributeFragmentAdapter attributeFragmentAdapter,
                                  List<ContractorAttributeListValue> AttributeListValue,
                                  ContractorAttribute contractorAttribute,
                                  GetQuoteActivity activity, String vatName, double vatValue,
                                  NewAttributeFragment newAttributeFragment) {
        this.attributeFragmentAdapter = attributeFragmentAdapter;
        this.AttributeListValue = AttributeListValue;
        this.contractorAttribute = contractorAttribute;
        this.activity = activity;
        this.vatName = vatName;
        this.vatValue = vatValue;
        this.extraTime = activity.bookingService.getEstimate_hours();
        this.attributeFragment = newAttributeFragment;

        // The attribute as already stored for this booking, or null if none is stored. Only the
        // first value in its list is compared, and setSelectedIndex stores a single value there.
        ContractorAttribute attribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());

        for (int i = 0; i < AttributeListValue.size(); i++) {
            if (attribute != null && attribute.getContractorAttributeListValue() != null) {
                ArrayList<ContractorAttributeListValue> contractorAttributeListValues = new ArrayList<>(attribute.getContractorAttributeListValue());
                if (!contractorAttributeListValues.isEmpty()) {
                    ContractorAttributeListValue contractorAttributeListValue = contractorAttributeListValues.get(0);
                    // Matching is by display text, ignoring case, so a stored "Large" selects the
                    // row whose value is "large". The stored cost is copied onto that row, and the
                    // row's dependent attribute IDs are added straight away so they appear with
                    // the preselected value.
                    if (contractorAttributeListValue.getAttribute_value() != null &&
                            contractorAttributeListValue.getAttribute_value().equalsIgnoreCase(AttributeListValue.get(i).getAttribute_value())) {
                        AttributeListValueSparseBooleanArray.put(i, true);
                        AttributeListValue.get(i).setCost(contractorAttributeListValue.getCost());
                        if (AttributeListValue.get(i).getDependency() != null && !AttributeListValue.get(i).getDependency().isEmpty()) {
                            addDependentAttributes(AttributeListValue.get(i).getDependency());
                        }
                    } else
                        AttributeListValueSparseBooleanArray.put(i, false);
                } else
                    AttributeListValueSparseBooleanArray.put(i, false);
            } else
                AttributeListValueSparseBooleanArray.put(i, false);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header (type 1); every other position is an item row of type
        // ITEM_VIEW.
        return position == 0 ? 1 : ITEM_VIEW;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View itemView;

        // Any view type other than ITEM_VIEW gets the header layout.
        if (viewType == ITEM_VIEW) {
            itemView = LayoutInflater.from(activity).inflate(R.layout.customer_item_multi_select_attribute,
                    parent, false);

            viewHolder = new ItemViewHolder(itemView);
        } else {
            itemView = LayoutInflater.from(activity).inflate(R.layout.customer_attribute_item_drop_down_header, parent, false);
            viewHolder = new HeaderViewHolder(itemView);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof DropDownListNewAdapter.ItemViewHolder) {
            // Shift past the header: adapter position 1 is list index 0.
            final int index = position - 1;

            final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

            final ContractorAttributeListValue traveltime = AttributeListValue.get(index);

            itemViewHolder.title.setText(traveltime.getAttribute_value());

            // The styling is applied on every bind because a recycled holder still carries the
            // look of the row it showed before.
            setChecked(AttributeListValueSparseBooleanArray.get(index), itemViewHolder);

            // Prices are appended to the label only when the logged-in user may see billing info.
            // Otherwise the plain value set above stays.
            if (MainApplication.getLoginUser() != null &&
                    MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                if (this.price.containsKey("" + traveltime.getAttribute_value_id())) {
                    String price = this.price.get("" + traveltime.getAttribute_value_id());
                    // An empty, blank or "0" price leaves the plain label. For example, value
                    // "Large" with price "25" becomes "Large (+ 25)".
                    if (price != null && !price.trim().isEmpty() && !price.equalsIgnoreCase("0")) {
                        StringBuilder name = new StringBuilder();
                        name.append(traveltime.getAttribute_value());
                        name.append(" ");
                        name.append("(+ ");
                        name.append(price);
                        name.append(")");

                        itemViewHolder.title.setText(name);
                    } else
                        itemViewHolder.title.setText(traveltime.getAttribute_value());
                } else
                    itemViewHolder.title.setText(traveltime.getAttribute_value());

                // The value's own cost is applied last, so when both it and a price-map entry are
                // set and non-zero, the cost is what the label shows.
                String cost = traveltime.getCost();
                if (cost != null && !cost.trim().isEmpty() && !cost.equalsIgnoreCase("0")) {
                    StringBuilder name = new StringBuilder();
                    name.append(traveltime.getAttribute_value());
                    name.append(" ");
                    name.append("(+ ");
                    name.append(cost);
                    name.append(")");
                    itemViewHolder.title.setText(name);
                }
            }

            // The listener captures the list index, not the adapter position.
            itemViewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setSelectedIndex(index, itemViewHolder);
                }
            });
        } else {
            final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

            // The discount-type attribute is recognised by its variable name and gets a fixed
            // title string. Any other attribute shows its own name.
            String title = ((contractorAttribute.getContractor_attribute_variable_name()).equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.service_discount_type_variable_name))) ?
                    MainApplication.sLastActivity.getString(R.string.discount_type) : contractorAttribute.getContractor_attribute_name();
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                // vatValue is truncated to an int, so vatName "GST" with 10.5 gives "GST(10%)"
                // after the estimate text.
                String estimate = MainApplication.sLastActivity.getString(R.string.estimate_incl) + " " +
                        vatName + "(" + ((int) vatValue) + "%" + ")";

                headerViewHolder.tv_estimate.setText(estimate);
            } else
                headerViewHolder.tv_estimate.setText("");

            headerViewHolder.tv_title.setText(title);

            // The total text comes from the activity's tempTotalPrice and is set on the UI thread
            // through MainApplication.sLastActivity.
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker())
                        headerViewHolder.tv_total.setText(activity.tempTotalPrice);
                }
            });

            // The info link shows only when the extra info is non-blank. A failure to open the
            // dialog is printed and recorded in Crashlytics instead of propagating.
            if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
                headerViewHolder.ll_extra_info.setVisibility(View.VISIBLE);
                headerViewHolder.ll_extra_info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            ExtraInfoDialog.getInstance(contractorAttribute).show(activity.getSupportFragmentManager(), "ExtraInfoDialog");
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                });
            } else
                headerViewHolder.ll_extra_info.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return AttributeListValue.size() + 1; //extra one item is for the header
    }

    /**
     * Row holder: ll_time_container carries the selected or unselected background, and title holds
     * the label.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        View view;
        ViewGroup ll_time_container;
        TextView title;

        private ItemViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            title = itemView.findViewById(R.id.tv_attribute_name);
            ll_time_container = itemView.findViewById(R.id.ll_time_container);
        }
    }

    /**
     * Header holder: title, running total, VAT estimate line and the extra-info link.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView tv_title;
        TextView tv_total;
        TextView tv_estimate;
        ViewGroup ll_extra_info;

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
     * Handles a tap on list index index. It marks that index alone as selected and collects
     * dependency IDs: the tapped value's IDs go to attributesIdsToAdd and every other value's go
     * to attributesIdsToRemove. It then writes the choice into the activity's state and requests a
     * price. The list refresh and the dependency changes run only once the price callback fires.
     */
    private void setSelectedIndex(int index, ItemViewHolder holder) {
        ArrayList<Integer> attributesIdsToRemove = new ArrayList<>();
        ArrayList<Integer> attributesIdsToAdd = new ArrayList<>();
        for (int i = 0; i < AttributeListValue.size(); i++) {
            if (index == i) {
                AttributeListValueSparseBooleanArray.put(i, true);
                // Dependent attribute ID
                if (AttributeListValue.get(i).getDependency() != null)
                    attributesIdsToAdd.addAll(AttributeListValue.get(i).getDependency());
            } else {
                AttributeListValueSparseBooleanArray.put(i, false);
                // Dependent attribute ID
                if (AttributeListValue.get(i).getDependency() != null)
                    attributesIdsToRemove.addAll(AttributeListValue.get(i).getDependency());
            }
        }

        // Reuse the stored attribute, giving it this attribute's id if its id is still 0. When
        // nothing is stored yet, build one with getCopyOFAttribute.
        ContractorAttribute attribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());
        if (attribute != null && attribute.getId() == 0)
            attribute.setId(contractorAttribute.getId());
        else if (attribute == null)
            attribute = activity.getCopyOFAttribute(contractorAttribute);

        // Replace the stored values with only the tapped one, converted by the activity.
        final Collection<ContractorAttributeListValue> attributeListValue = new ArrayList<>();
        attributeListValue.add(activity.getAttributeListValue(AttributeListValue.get(index)));
        attribute.setContractorAttributeListValue(attributeListValue);

        // For the discount-type attribute, the choice is also recorded on the booking. The changed
        // flag compares the chosen value id with the booking's discount id: with discount id 3,
        // choosing id 5 sets true and choosing 3 again sets false.
        if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.service_discount_type_variable_name))) {
            attribute.setContractor_attribute_default_value(String.valueOf(AttributeListValue.get(index).getAttribute_value_id()));
            activity.bookingService.setDiscount_type(AttributeListValue.get(index).getAttribute_value());
            if (AttributeListValue.get(index).getAttribute_value_id() != activity.bookingService.getDiscount_id())
                activity.bookingService.setIs_discount_type_changed(true);
            else
                activity.bookingService.setIs_discount_type_changed(false);
        }

        activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), attribute);

        // attributesForSaving is rebuilt from every entry of the hash map, so it mirrors the map
        // after this change.
        activity.attributesForSaving.clear();
        activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());

        final ContractorAttribute finalNewContractorAttribute = attribute;

        // The callback's list and view updates are posted to the UI thread through
        // MainApplication.sLastActivity and are skipped when that is null. Exceptions inside it
        // are printed and recorded in Crashlytics.
        attributeFragment.setAttributePrice(null, holder.title, attribute, new GetPriceValues() {
            @Override
            public void getPriceValues(CustomerAttributesPricesResponse response) {
                try {
                    if (response.getResult() != null) {
                        ArrayList<CustomerAttributesPricesResponse.AttributesPricesApp> attributes_prices_app = response.getResult().getAttributes_prices_app();
                        for (int i = 0; i < attributes_prices_app.size(); i++) {
                            // Only the entry for this attribute is used, and only for the Enum and
                            // dropdown view types; other types change nothing here.
                            if (finalNewContractorAttribute.getAttribute_id() == attributes_prices_app.get(i).getAttribute_id()) {
                                final ArrayList<CustomerAttributesPricesResponse.Values> attributesPricesValueList = attributes_prices_app.get(i).getValues();

                                switch (attributes_prices_app.get(i).getViewTypeContractor()) {
                                    case Enum:
                                    case dropdown:
                                        if (MainApplication.sLastActivity != null) {
                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        Collection<ContractorAttributeListValue> attributeListValue = new ArrayList<>();

                                                        String attributeValueId = "";
                                                        String price = "";

                                                        // This loop leaves attributeValueId and price
                                                        // holding the last entry of the values list.
                                                        for (int i = 0; i < attributesPricesValueList.size(); i++) {
                                                            attributeValueId = attributesPricesValueList.get(i).getAttribute_value_id();
                                                            price = attributesPricesValueList.get(i).getPrice();
                                                        }

                                                        // The row whose id equals that value id gets the
                                                        // price as its cost, becomes the only entry of the
                                                        // price map, and replaces the stored attribute's
                                                        // values. Every other row's cost is cleared, so
                                                        // onBindViewHolder shows no price beside those rows.
                                                        for (int i = 0; i < AttributeListValue.size(); i++) {
                                                            if (String.valueOf(AttributeListValue.get(i).getAttribute_value_id()).equalsIgnoreCase(attributeValueId)) {
                                                                DropDownListNewAdapter.this.price.clear();
                                                                DropDownListNewAdapter.this.price.put(attributeValueId, price);
                                                                AttributeListValue.get(i).setCost(price);
                                                                attributeListValue.add(activity.getAttributeListValue(AttributeListValue.get(i)));

                                                                ContractorAttribute attribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());
                                                                if (attribute != null)
                                                                    attribute.setContractorAttributeListValue(attributeListValue);


                                                                activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), attribute);

                                                                activity.attributesForSaving.clear();
                                                                activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
                                                            } else {
                                                                AttributeListValue.get(i).setCost("");
                                                            }
                                                        }

                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        FirebaseCrashlytics.getInstance().recordException(e);
                                                    }
                                                }
                                            });
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }

                    // This runs even when the response has no result, so the new selection is
                    // redrawn in either case.
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    notifyDataSetChanged();

                                    // Removal runs before adding, so an ID listed under both the
                                    // tapped value and another value ends up added.
                                    if (!attributesIdsToRemove.isEmpty())
                                        removeDependentAttributes(attributesIdsToRemove);


                                    if (!attributesIdsToAdd.isEmpty())
                                        addDependentAttributes(attributesIdsToAdd);

                                    // Only mandatory attributes (getIsMandatory() == 1) run the
                                    // fragment's next-step validation.
                                    if (contractorAttribute.getIsMandatory() == 1)
                                        attributeFragment.showHideNextValidation();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        });
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    /**
     * Applies the selected look (blue background, white text) or the unselected one (grey border,
     * grey text).
     */
    private void setChecked(boolean isChecked, ItemViewHolder holder) {
        if (isChecked) {
            holder.ll_time_container.setBackground(ContextCompat.getDrawable(activity, R.drawable.btn_bule_selected));
            holder.title.setTextColor(ContextCompat.getColor(activity, R.color.color_white));
        } else {
            holder.ll_time_container.setBackground(ContextCompat.getDrawable(activity, R.drawable.btn_gray_border));
            holder.title.setTextColor(ContextCompat.getColor(activity, R.color.color_gray_666));
        }
    }

    /**
     * Both helpers forward the dependency IDs to the parent adapter together with this adapter's
     * attribute.
     */
    private void addDependentAttributes(ArrayList<Integer> attributeList) {
        attributeFragmentAdapter.addDependentAttributes(this.contractorAttribute, attributeList);
    }

    private void removeDependentAttributes(ArrayList<Integer> attributeList) {
        attributeFragmentAdapter.removeDependentAttributes(this.contractorAttribute, attributeList);
    }
}
