/*
 * Shows one single-choice contractor attribute as a list: a header row at position 0, then one
 * radio row for each value. The constructor restores the earlier choice from
 * activity.serviceAttributeHashMap by matching value text, and it adds that choice's dependent
 * attributes. Tapping a row marks it as the only selected value and stores a fresh attribute
 * holding that one value in the activity's map and in attributesForSaving. It then asks the
 * fragment for a price. The price callback updates the cost of each value. On the UI thread it
 * then refreshes the list, removes the dependencies of the other values, adds those of the chosen
 * value, and re-runs validation when the attribute is mandatory.
 */
package au.jallemex.app.adapter.newbooking;

import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.newbooking.GetQuoteActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.customer.dialog.ExtraInfoDialog;
import au.jallemex.app.fragment.newbooking.NewAttributeFragment;
import au.jallemex.app.interfaces.GetPriceValues;
import au.jallemex.customer.response.CustomerAttributesPricesResponse;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class DropDownItemListRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String TAG = DropDownItemListRecycleAdapter.class.getSimpleName();
    /**
     * View type of value rows. getItemViewType returns 1 for the header at position 0.
     */
    private final int ITEM_VIEW = 0;
    /**
     * Maps an attribute value id, as a string, to the price text from the most recent price
     * response. It is cleared before each put, so it holds at most one entry after a response.
     */
    public HashMap<String, String> price = new HashMap<>();
    private NewAttributeFragmentAdapter attributeFragmentAdapter;
    private List<ContractorAttributeListValue> AttributeListValue;
    private ContractorAttribute contractorAttribute;
    private GetQuoteActivity activity;
    /**
     * Selection flags indexed by position in AttributeListValue, not by adapter position, which is
     * one higher because of the header.
     */
    private SparseBooleanArray AttributeListValueSparseBooleanArray = new SparseBooleanArray();
    private String vatName;
    private double vatValue, extraTime;
    private NewAttributeFragment attributeFragment;
    private boolean found;

    /**
     * Needs a non-null contractorAttribute and activity.bookingService, because both are read at
     * once.
     */
    public DropDownItemListRecycleAdapter(NewAttributeFragmentAdapter attributeFragmentAdapter, List<ContractorAttributeListValue> AttributeListValue, ContractorAttribute contractorAttribute, GetQuoteActivity activity, String vatName, double vatValue, NewAttributeFragment attributeFragment) {
        this.attributeFragmentAdapter = attributeFragmentAdapter;
        this.AttributeListValue = AttributeListValue;
        this.contractorAttribute = contractorAttribute;
        this.activity = activity;
        this.vatName = vatName;
        this.vatValue = vatValue;
        this.attributeFragment = attributeFragment;

        this.extraTime = activity.bookingService.getEstimate_hours();
        // The attribute saved earlier under the same attribute id, or null if there is none. Only
        // its first stored value is compared, by text and ignoring case.
        ContractorAttribute oldContractorAttribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());

        for (int i = 0; i < AttributeListValue.size(); i++) {
            if (oldContractorAttribute != null && oldContractorAttribute.getContractorAttributeListValue() != null) {
                ArrayList<ContractorAttributeListValue> contractorAttributeListValues = new ArrayList<>(oldContractorAttribute.getContractorAttributeListValue());
                if (!contractorAttributeListValues.isEmpty()) {
                    ContractorAttributeListValue contractorAttributeListValue = contractorAttributeListValues.get(0);
                    // Example: a stored value "Large" and list values ["Small","Large"] give false
                    // at index 0 and true at index 1. Index 1 also gets the stored cost and has
                    // its dependencies added.
                    if (contractorAttributeListValue.getAttribute_value() != null
                            && contractorAttributeListValue.getAttribute_value().equalsIgnoreCase(AttributeListValue.get(i).getAttribute_value())) {
                        AttributeListValueSparseBooleanArray.put(i, true);
                        // Copies the saved cost so the restored row can show its price before any
                        // new price request.
                        this.AttributeListValue.get(i).setCost(contractorAttributeListValue.getCost());
                        if (this.AttributeListValue.get(i).getDependency() != null && !this.AttributeListValue.get(i).getDependency().isEmpty()) {
                            // Dependencies are added here, at construction time, through
                            // attributeFragmentAdapter, so the dependent attributes of a restored
                            // choice appear without a tap.
                            addDependentAttributes(this.AttributeListValue.get(i).getDependency());
                        }
                    } else {
                        AttributeListValueSparseBooleanArray.put(i, false);
                    }
                } else {
                    AttributeListValueSparseBooleanArray.put(i, false);
                }
            } else {
                AttributeListValueSparseBooleanArray.put(i, false);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder;

        if (viewType == ITEM_VIEW) {
            View itemView = LayoutInflater.from(activity).inflate(R.layout.customer_attribute_row_item_drop_down, parent, false);
            viewHolder = new ItemViewHolder(itemView);
        } else {
            View headerView = LayoutInflater.from(activity).inflate(R.layout.customer_attribute_item_drop_down_header, parent, false);
            viewHolder = new HeaderViewHolder(headerView);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ItemViewHolder) {
            // Shifts past the header. For example, adapter position 3 binds value index 2.
            int itemIndex = position - 1;
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

            ContractorAttributeListValue contractorAttributeListValue = AttributeListValue.get(itemIndex);

            itemViewHolder.title.setText(contractorAttributeListValue.getAttribute_value());
            itemViewHolder.rbSelect.setChecked(AttributeListValueSparseBooleanArray.get(itemIndex));

            // Prices appear only when the logged-in user has billing info enabled. Otherwise the
            // price text is cleared.
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                // If the map has this id but its price is blank or "0", the price text is left as
                // it is.
                if (price.containsKey("" + contractorAttributeListValue.getAttribute_value_id())) {
                    String cost = price.get("" + contractorAttributeListValue.getAttribute_value_id());
                    if (cost != null && !cost.trim().isEmpty() && !cost.equalsIgnoreCase("0")) {
                        String str = "(+ " + cost + ")";
                        itemViewHolder.tv_attribute_price.setText(str);
                    }
                } else {
                    itemViewHolder.tv_attribute_price.setText("");
                }

                // A non-blank cost other than "0" on the value itself overwrites what the
                // price-map step wrote, so the stored cost wins when both are present.
                String cost = contractorAttributeListValue.getCost();
                if (cost != null && !cost.trim().isEmpty() && !cost.equalsIgnoreCase("0")) {
                    String str = "(+ " + cost + ")";
                    itemViewHolder.tv_attribute_price.setText(str);
                }
            } else {
                itemViewHolder.tv_attribute_price.setText("");
            }
            // The listener captures this bind's itemIndex and holder, and each rebind replaces it.
            itemViewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedIndex(itemIndex, itemViewHolder);
                }
            });

            // Rows with images get 8dp of bottom padding and show only the first image. Rows
            // without images hide the ImageView and have no bottom padding.
            if (contractorAttributeListValue.getImages() != null && !contractorAttributeListValue.getImages().isEmpty()) {
                int paddingLeftRight = (int) activity.getResources().getDimension(R.dimen.dimens_16);
                int paddingBottomTop = (int) activity.getResources().getDimension(R.dimen.dimens_8);
                itemViewHolder.view.setPadding(paddingLeftRight, 0, paddingLeftRight, paddingBottomTop);
                itemViewHolder.image.setVisibility(View.VISIBLE);
                String imageUrl = Utils.getLink(RequestWrapper.PROTOCOL_PATH + RequestWrapper.SITE, contractorAttributeListValue.getImages().get(0));
                // Every whitespace character becomes %20 so that the path can be loaded as a URL.
                imageUrl = imageUrl.replaceAll("\\s", "%20");
                int mImageViewHeight = 48;
                int mImageViewWidth = 48;
                // Loads into a 48 by 48 box, only ever shrinking the image and cropping it to the
                // centre. It skips the memory cache and shows the services icon while loading.
                Picasso.get()
                        .load(imageUrl)
                        .resize(mImageViewWidth, mImageViewHeight)
                        .placeholder(R.drawable.ic_services)
                        .onlyScaleDown()
                        .centerCrop()
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .into(itemViewHolder.image);
            } else {
                itemViewHolder.image.setVisibility(View.GONE);
                int paddingLeftRight = (int) activity.getResources().getDimension(R.dimen.dimens_16);
                int paddingBottomTop = 0;
                itemViewHolder.view.setPadding(paddingLeftRight, 0, paddingLeftRight, paddingBottomTop);
            }
        } else {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            String attributeName = contractorAttribute.getContractor_attribute_name();
            // The discount attribute is recognised by comparing its variable name to a string
            // resource. Its header shows the discount-type label instead of the attribute name.
            if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.service_discount_type_variable_name))) {
                attributeName = MainApplication.sLastActivity.getString(R.string.discount_type);
            }
            headerViewHolder.tv_title.setText(attributeName);
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                // Example: vatName "GST" with vatValue 12.5 appends "GST(12%)", because the cast
                // drops the fraction.
                String est = MainApplication.sLastActivity.getString(R.string.estimate_incl) + " " + vatName + "(" + ((int) vatValue) + "%)";
                headerViewHolder.tv_estimate.setText(est);
            } else {
                headerViewHolder.tv_estimate.setText("");
            }

            // Sets the total from activity.tempTotalPrice through runOnUiThread. runOnUiThread
            // runs at once when already on the UI thread and posts the work otherwise.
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

            // The extra-info button is shown only for non-blank text. Any exception thrown while
            // showing the dialog is logged and sent to Crashlytics instead of being thrown on.
            if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
                headerViewHolder.ll_extra_info.setVisibility(View.VISIBLE);
                headerViewHolder.ll_extra_info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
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
        // Adds one for the header, so an empty value list still shows the header row.
        return AttributeListValue.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the header, type 1. Every other position is a value row, type 0.
        if (position == 0) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * position is an index into AttributeListValue. The flags are updated and the activity's map
     * is changed at once. Costs and dependent attributes change only after the price callback.
     */
    private void setSelectedIndex(int position, ItemViewHolder holder) {

        ArrayList<Integer> attributesIdsToAdd = new ArrayList<>();
        ArrayList<Integer> attributesIdsToRemove = new ArrayList<>();

        for (int i = 0; i < AttributeListValue.size(); i++) {
            if (position == i) {
                AttributeListValueSparseBooleanArray.put(i, true);
                // Dependencies of the selected item are added, and those of every other item are
                // removed. A null getDependency adds and removes nothing.
                if (AttributeListValue.get(i).getDependency() != null)
                    attributesIdsToAdd.addAll(AttributeListValue.get(i).getDependency());
            } else {
                AttributeListValueSparseBooleanArray.put(i, false);
                if (AttributeListValue.get(i).getDependency() != null)
                    attributesIdsToRemove.addAll(AttributeListValue.get(i).getDependency());
            }
        }

        // Reuses the attribute already stored for this attribute id, giving it this attribute's id
        // when its id is 0. If none is stored, a copy is made through getCopyOFAttribute.
        ContractorAttribute newContractorAttribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());

        Log.i("contractorAttribute", "contractorAttribute " + contractorAttribute.getId() + " type " + contractorAttribute.getContractor_attribute_type() + " name " + contractorAttribute.getContractor_attribute_name());
        if (newContractorAttribute != null && newContractorAttribute.getId() == 0) {
            newContractorAttribute.setId(contractorAttribute.getId());
        } else if (newContractorAttribute == null) {
            newContractorAttribute = activity.getCopyOFAttribute(contractorAttribute);
        }

        Log.i("contractorAttribute", "newContractorAttribute " + newContractorAttribute.getId() + " type " + newContractorAttribute.getContractor_attribute_type() + " name " + newContractorAttribute.getContractor_attribute_name());

        // Replaces the stored values with a single copy of the chosen value, so the attribute
        // always holds exactly one value after a tap.
        Collection<ContractorAttributeListValue> contractorAttributeListValues = new ArrayList<>();
        contractorAttributeListValues.add(activity.getAttributeListValue(AttributeListValue.get(position)));
        newContractorAttribute.setContractorAttributeListValue(contractorAttributeListValues);

        // For the discount attribute, the chosen value id becomes the default value and its text
        // becomes the booking's discount type. The changed flag is true only when the chosen id
        // differs from the booking's discount id.
        if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.service_discount_type_variable_name))) {
            newContractorAttribute.setContractor_attribute_default_value(String.valueOf(AttributeListValue.get(position).getAttribute_value_id()));
            activity.bookingService.setDiscount_type(AttributeListValue.get(position).getAttribute_value());
            if (AttributeListValue.get(position).getAttribute_value_id() != activity.bookingService.getDiscount_id()) {
                activity.bookingService.setIs_discount_type_changed(true);
            } else {
                activity.bookingService.setIs_discount_type_changed(false);
            }
        }
        // The activity's map is updated before the price request, so attributesForSaving already
        // holds the choice even if no price comes back. attributesForSaving is rebuilt from every
        // entry in the map.
        activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
        activity.attributesForSaving.clear();
        activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());

        ContractorAttribute finalNewContractorAttribute = newContractorAttribute;
        // The fragment receives the row's price TextView and calls back with the response. Any
        // exception in the callback is logged and sent to Crashlytics.
        attributeFragment.setAttributePrice(null, holder.tv_attribute_price, newContractorAttribute, new GetPriceValues() {
            @Override
            public void getPriceValues(CustomerAttributesPricesResponse response) {
                try {
                    // A null result skips the cost update but still reaches the refresh below.
                    if (response.getResult() != null) {
                        ArrayList<CustomerAttributesPricesResponse.AttributesPricesApp> attributes_prices_app = response.getResult().getAttributes_prices_app();
                        for (int j = 0; j < attributes_prices_app.size(); j++) {
                            // Only the response entry for this attribute id updates costs, and
                            // only when its view type is Enum or dropdown. Other types fall
                            // through the switch without any effect.
                            if (finalNewContractorAttribute.getAttribute_id() == attributes_prices_app.get(j).getAttribute_id()) {
                                ArrayList<CustomerAttributesPricesResponse.Values> attributesPricesValueList = attributes_prices_app.get(j).getValues();
                                switch (attributes_prices_app.get(j).getViewTypeContractor()) {
                                    case Enum:
                                    case dropdown:
                                        if (MainApplication.sLastActivity != null) {
                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        Collection<ContractorAttributeListValue> contractorAttributeListValuesTemp = new ArrayList<>();
                                                        String valueIds = "";
                                                        String price = "";
                                                        for (int k = 0; k < attributesPricesValueList.size(); k++) {
                                                            valueIds = attributesPricesValueList.get(k).getAttribute_value_id();
                                                            price = attributesPricesValueList.get(k).getPrice();
                                                        }

                                                        // The value whose id equals valueIds gets the price
                                                        // in its cost and becomes the only entry in the
                                                        // price map. Its fresh copy replaces the stored
                                                        // attribute's values, and attributesForSaving is
                                                        // rebuilt. Every other value has its cost set to an
                                                        // empty string.
                                                        for (int k = 0; k < AttributeListValue.size(); k++) {
                                                            if (String.valueOf(AttributeListValue.get(k).getAttribute_value_id()).equalsIgnoreCase(valueIds)) {
                                                                DropDownItemListRecycleAdapter.this.price.clear();
                                                                DropDownItemListRecycleAdapter.this.price.put(valueIds, price);
                                                                AttributeListValue.get(k).setCost(price);
                                                                contractorAttributeListValuesTemp.add(activity.getAttributeListValue(AttributeListValue.get(k)));
                                                                ContractorAttribute newContractorAttribute1 = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());
                                                                if (newContractorAttribute1 != null) {
                                                                    newContractorAttribute1.setContractorAttributeListValue(contractorAttributeListValuesTemp);
                                                                }
                                                                activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute1);
                                                                activity.attributesForSaving.clear();
                                                                activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
                                                            } else {
                                                                AttributeListValue.get(k).setCost("");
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
                                }
                            }
                        }
                    }

                    // This runnable is posted after the cost update above, so the refresh sees the
                    // new costs. Removal runs before addition, so an id listed both by the chosen
                    // value and by another value ends up added.
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DropDownItemListRecycleAdapter.this.notifyDataSetChanged();
                                if (!attributesIdsToRemove.isEmpty()) {
                                    removeDependentAttributes(attributesIdsToRemove);
                                }
                                if (!attributesIdsToAdd.isEmpty()) {
                                    addDependentAttributes(attributesIdsToAdd);
                                }
                                // Validation is checked again only when getIsMandatory is 1.
                                if (contractorAttribute.getIsMandatory() == 1) {
                                    attributeFragment.showHideNextValidation();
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
     * Passes this attribute as the parent so that NewAttributeFragmentAdapter can insert the
     * listed attribute ids for it.
     */
    private void addDependentAttributes(ArrayList<Integer> attributesIdsToAdd) {
        attributeFragmentAdapter.addDependentAttributes(contractorAttribute, attributesIdsToAdd);
    }

    /**
     * Passes this attribute as the parent along with the ids to drop.
     */
    private void removeDependentAttributes(ArrayList<Integer> attributesIdsToRemove) {
        attributeFragmentAdapter.removeDependentAttributes(contractorAttribute, attributesIdsToRemove);
    }

    /**
     * Holds one value row. view is the row root, and it takes both the click listener and the
     * padding.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView title;
        TextView tv_attribute_price;
        RadioButton rbSelect;
        ImageView image;

        private ItemViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            title = itemView.findViewById(R.id.tv_title);
            rbSelect = itemView.findViewById(R.id.radio1);
            image = itemView.findViewById(R.id.iv_image);
            tv_attribute_price = itemView.findViewById(R.id.tv_attribute_price);
        }
    }

    /**
     * Holds the header row: the title, the estimate label, the running total and the extra-info
     * button.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView tv_title;
        TextView tv_total;
        TextView tv_estimate;
        ViewGroup ll_extra_info;
        View view;

        private HeaderViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            tv_title = itemView.findViewById(R.id.tv_title);
            tv_total = itemView.findViewById(R.id.tv_total);
            tv_estimate = itemView.findViewById(R.id.tv_estimate);
            ll_extra_info = itemView.findViewById(R.id.ll_extra_info);
        }

    }
}
