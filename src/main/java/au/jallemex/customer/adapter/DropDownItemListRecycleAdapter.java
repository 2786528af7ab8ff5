/*
 * Shows one drop-down attribute of a quote as a single-choice list, with a header row at position
 * 0 for the attribute name, running total, VAT label and an optional extra-info link. The
 * constructor restores an earlier choice from the activity's serviceAttributeHashMap. A tap goes
 * through setSelectedIndex, which writes the choice back to that map and to attributesForSaving,
 * then asks the fragment for a price. The price reply updates row costs, redraws the list on the
 * UI thread and removes or adds dependent attributes through the shared
 * NewAttributeFragmentAdapter. A value with service packages also opens a package picker.
 */
package au.jallemex.customer.adapter;

import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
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
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import dk.waxing.app.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class DropDownItemListRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private final String TAG = DropDownItemListRecycleAdapter.class.getSimpleName();

    /**
     * View type of value rows; getItemViewType returns 1 for the header at position 0, and
     * onCreateViewHolder treats any type other than this one as a header.
     */
    private final int ITEM_VIEW = 0;

    private GetQuoteActivity activity;

    private List<ContractorAttributeListValue> AttributeListValue;
    private ContractorAttribute contractorAttribute;
    private NewAttributeFragmentAdapter shareInstanceListener;

    /**
     * Selection state keyed by list index, not adapter position, and read by each row's radio
     * button; after a tap exactly the tapped index is true.
     */
    private SparseBooleanArray AttributeListValueSparseBooleanArray = new SparseBooleanArray();
    private double extraTime;

    private String vatName;
    /**
     * VAT percentage shown in the header, cut to a whole number by an int cast, so 12.5 appears as
     * "12%".
     */
    private double vatValue;

    /**
     * Maps an attribute value id, as a string, to the price text from the latest price reply; a
     * reply that matches a row clears it first, so it then holds one entry.
     */
    public HashMap<String, String> price = new HashMap<>();

    private NewAttributeFragment attributeFragment;


    /**
     * The constructor reads activity.bookingService and activity.serviceAttributeHashMap straight
     * away, so the activity must have both set up before the adapter is created.
     */
    public DropDownItemListRecycleAdapter(NewAttributeFragmentAdapter shareInstanceListener, List<ContractorAttributeListValue> list, ContractorAttribute contractorAttribute, GetQuoteActivity activity, String vatName, double vatValue, NewAttributeFragment attributeFragment) {
        this.shareInstanceListener = shareInstanceListener;
        this.AttributeListValue = list;
        this.contractorAttribute = contractorAttribute;
        this.activity = activity;
        this.vatName = vatName;
        this.vatValue = vatValue;
        this.extraTime = activity.bookingService.getEstimate_hours();
        this.attributeFragment = attributeFragment;

        // A saved entry for this attribute id means a value was chosen earlier; only the first of
        // its saved list values is compared below.
        ContractorAttribute savedAttribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());

        // this code will check if there is anyu value selected then auto select that value
        // and also check if that selected value has dependent attributes then add those as well
        for (int i = 0; i < list.size(); i++) {

            // if this attribute is saved before
            if (savedAttribute != null && savedAttribute.getContractorAttributeListValue() != null) {

                ArrayList<ContractorAttributeListValue> savedAttributeListValueArrayList = new ArrayList<>(savedAttribute.getContractorAttributeListValue());
                if (!savedAttributeListValueArrayList.isEmpty()) {

                    ContractorAttributeListValue savedAttributeListValue = savedAttributeListValueArrayList.get(0);

                    Log.i(TAG, savedAttributeListValue.getAttribute_value() + "::" + list.get(i).getAttribute_value());
                    // Values are matched by their display text ignoring case, not by id, so
                    // "Large" saved earlier selects "large" here; the saved cost is copied onto
                    // the matching row so its price text shows again before any new price request.
                    if (savedAttributeListValue.getAttribute_value() != null && savedAttributeListValue.getAttribute_value().equalsIgnoreCase(list.get(i).getAttribute_value())) {

                        AttributeListValueSparseBooleanArray.put(i, true);
                        AttributeListValue.get(i).setCost(savedAttributeListValue.getCost());

                        // For a restored choice its dependent attributes are added at once through
                        // the shared listener, as after a tap, but those of the other values are
                        // not removed here.
                        if (AttributeListValue.get(i).getDependency() != null && !AttributeListValue.get(i).getDependency().isEmpty()) {
                            // if this item have attributes which are dependent on this attribute
                            // then need to check if there selected value contains any dependent attribute,
                            // if contains than add that attribute into activity array

                            addDependentAttributes(AttributeListValue.get(i).getDependency());
                        }
                    } else {
                        AttributeListValueSparseBooleanArray.put(i, false);
                    }
                } else {
                    AttributeListValueSparseBooleanArray.put(i, false);

                }
            } else {
                // With nothing saved for this attribute every row starts unselected.
                AttributeListValueSparseBooleanArray.put(i, false);

            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == ITEM_VIEW) {

            View view = LayoutInflater.from(activity).inflate(R.layout.customer_attribute_row_item_drop_down, parent, false);
            viewHolder = new ItemViewHolder(view);

        } else {

            View view = LayoutInflater.from(activity).inflate(R.layout.customer_attribute_item_drop_down_header, parent, false);
            viewHolder = new HeaderViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ItemViewHolder) {

            // The header takes position 0, so position 3 reads list index 2; the click listener
            // below captures this index, not the position.
            int index = position - 1;

            final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            final ContractorAttributeListValue values = AttributeListValue.get(index);

            itemViewHolder.title.setText(values.getAttribute_value());
            itemViewHolder.rbSelect.setChecked(AttributeListValueSparseBooleanArray.get(index));

            // A value id present in the price map with an empty, blank or "0" price gets an empty
            // price text, the same as a value id missing from the map.
            if (price.containsKey("" + values.getAttribute_value_id())) {

                String value = price.get("" + values.getAttribute_value_id());
                if (value != null && !value.trim().isEmpty() && !value.equalsIgnoreCase("0")) {
                    itemViewHolder.tv_attribute_price.setText("(+ " + value + ")");
                } else {
                    itemViewHolder.tv_attribute_price.setText("");
                }
            } else {
                itemViewHolder.tv_attribute_price.setText("");
            }


            String cost = values.getCost();

            // A non-blank, non-"0" cost on the value itself overrides the price-map text, so with
            // price map {"12":"25"} and cost "30" the row shows "(+ 30)".
            if (cost != null && !cost.trim().isEmpty() && !cost.equalsIgnoreCase("0")) {

                itemViewHolder.tv_attribute_price.setText("(+ " + cost + ")");
            }


            // The listener is set again on every bind so it carries the index and holder of the
            // current binding.
            itemViewHolder.view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                   setSelectedIndex(index, itemViewHolder);
                }
            });

            // Rows with images get bottom padding and a 48 by 48 thumbnail of the first image
            // only; rows without hide the image and drop the bottom padding, so a recycled holder
            // does not keep the other layout.
            if (values.getImages() != null && !values.getImages().isEmpty()) {

                int padding = (int) activity.getResources().getDimension(R.dimen.dimens_16);
                int paddingBottom = (int) activity.getResources().getDimension(R.dimen.dimens_8);

                itemViewHolder.view.setPadding(padding, 0, padding, paddingBottom);
                itemViewHolder.image.setVisibility(View.VISIBLE);

                // The image path is joined to the site base and each whitespace character is
                // replaced with %20 so the URL can be loaded.
                String url = Utils.getLink(RequestWrapper.PROTOCOL_PATH + RequestWrapper.SITE, values.getImages().get(0)).replaceAll("\\s", "%20");

                // onlyScaleDown keeps smaller images from being enlarged, and NO_CACHE skips the
                // memory cache lookup, so each bind loads the thumbnail again instead of reusing a
                // memory copy.
                Picasso.get()
                        .load(url)
                        .resize(48, 48)
                        .placeholder(R.drawable.ic_services)
                        .onlyScaleDown()
                        .centerCrop()
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .into(itemViewHolder.image);

            } else {
                itemViewHolder.image.setVisibility(View.GONE);
                int padding = (int) activity.getResources().getDimension(R.dimen.dimens_16);
                itemViewHolder.view.setPadding(padding, 0, padding, 0);
            }

        } else {

            final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

            String name = contractorAttribute.getContractor_attribute_name();
            // The estimate label is the estimate_incl string, a space, the VAT name and the
            // whole-number percentage, so name "GST" with 10.0 ends in "GST(10%)".
            final String totalValue = MainApplication.sLastActivity.getString(R.string.estimate_incl) + " " + vatName + "(" + (int) vatValue + "%)";

            headerViewHolder.tv_title.setText(name);


            // Binding runs on the UI thread, where Activity.runOnUiThread runs the action at once,
            // so the total is set from activity.tempTotalPrice during this bind.
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    headerViewHolder.tv_total.setText(activity.tempTotalPrice);
                }
            });
            headerViewHolder.tv_estimate.setText(totalValue);

            // The extra-info link shows only for non-blank info text; a whitespace-only text hides
            // it just like null.
            if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
                headerViewHolder.ll_extra_info.setVisibility(View.VISIBLE);

                headerViewHolder.ll_extra_info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Errors while showing the dialog are caught and sent to Crashlytics
                            // so a failed show does not crash on the tap.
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
        // One extra row for the header: three values give a count of 4, and an empty list still
        // shows the header alone.
        return AttributeListValue.size() + 1;
    }

    /**
     * Holder for value rows; the child views are looked up once here and reused on every bind.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView title;
        RadioButton rbSelect;
        ImageView image;
        TextView tv_attribute_price;


        private ItemViewHolder(View view) {
            super(view);
            this.view = view;
            title = view.findViewById(R.id.tv_title);
            rbSelect = view.findViewById(R.id.radio1);
            image = view.findViewById(R.id.iv_image);
            tv_attribute_price = view.findViewById(R.id.tv_attribute_price);
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        View view;
        TextView tv_title, tv_total, tv_estimate;
        ViewGroup ll_extra_info;

        private HeaderViewHolder(View view) {
            super(view);
            this.view = view;
            tv_title = view.findViewById(R.id.tv_title);

            tv_total = view.findViewById(R.id.tv_total);
            tv_estimate = view.findViewById(R.id.tv_estimate);

            ll_extra_info = view.findViewById(R.id.ll_extra_info);
        }
    }



    /**
     * Handles a tap on a list index, not an adapter position. Steps run in order: update selection
     * and collect dependency ids, store the single chosen value in the activity map, request the
     * price, then open the package picker if the value has packages; the price callback later does
     * the redraw and the dependency changes.
     */
    private void setSelectedIndex(int index, ItemViewHolder itemViewHolder) {

        final ArrayList<Integer> attributesIdsToAdd = new ArrayList<>();
        final ArrayList<Integer> attributesIdsToRemove = new ArrayList<>();

        // Example: with values A, B, C where B depends on attributes 5 and A on 7, tapping B
        // queues 5 to add and 7 to remove.
        for (int i = 0; i < AttributeListValue.size(); i++) {

            if (index == i) {
                AttributeListValueSparseBooleanArray.put(i, true);

                // Dependencies of the chosen value are queued for adding and those of every other
                // value for removing; a null getDependency(), as the constructor allows, adds
                // nothing.
                if (AttributeListValue.get(i).getDependency() != null)
                    attributesIdsToAdd.addAll(AttributeListValue.get(i).getDependency());


            } else {
                AttributeListValueSparseBooleanArray.put(i, false);
                if (AttributeListValue.get(i).getDependency() != null)
                    attributesIdsToRemove.addAll(AttributeListValue.get(i).getDependency());
            }
        }

        // get an existing one on selected Attribute
        ContractorAttribute newContractorAttribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());

        // An existing map entry with id 0 takes this attribute's id; with no entry, the object
        // from activity.getCopyOFAttribute is used and stored instead.
        if (newContractorAttribute != null && newContractorAttribute.getId() == 0) {
            newContractorAttribute.setId(contractorAttribute.getId());
        } else if (newContractorAttribute == null) {
            newContractorAttribute = activity.getCopyOFAttribute(contractorAttribute);
        }

        // Create a copy of ContractorAttributeListValue
        Collection<ContractorAttributeListValue> contractorAttributeListValueArrayList = new ArrayList<>();
        // The stored list holds just the tapped value, as returned by
        // activity.getAttributeListValue, so a new tap replaces the earlier choice instead of
        // adding to it.
        contractorAttributeListValueArrayList.add(activity.getAttributeListValue(AttributeListValue.get(index)));

        // save newly selected drop down value into `ContractorAttributeListValue`
        newContractorAttribute.setContractorAttributeListValue(contractorAttributeListValueArrayList);

        activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);

        // attributesForSaving is rebuilt from every entry in the map, so after this step it holds
        // the same attributes as serviceAttributeHashMap.
        activity.attributesForSaving.clear();
        activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());

        // request the price of the selected value

        final ContractorAttribute finalNewContractorAttribute = newContractorAttribute;
        // The fragment gets the tapped row's price view and the updated attribute; the callback
        // below redraws the whole list with notifyDataSetChanged rather than touching that holder.
        attributeFragment.setAttributePrice(null, itemViewHolder.tv_attribute_price, finalNewContractorAttribute, new GetPriceValues() {
            @Override
            public void getPriceValues(CustomerAttributesPricesResponse customerAttributesPricesResponse) {

                try {

                    // A reply without a result skips the price update but still reaches the redraw
                    // and dependency steps below.
                    if (customerAttributesPricesResponse.getResult() != null) {
                        ArrayList<CustomerAttributesPricesResponse.AttributesPricesApp> attributesPricesApp = customerAttributesPricesResponse.getResult().getAttributes_prices_app();
                        for (int j = 0; j < attributesPricesApp.size(); j++) {

                            // Only the entry for this attribute id is used, and only when its view
                            // type is dropdown or Enum are its values applied.
                            if (finalNewContractorAttribute.getAttribute_id() == attributesPricesApp.get(j).getAttribute_id()) {

                                ArrayList<CustomerAttributesPricesResponse.Values> listValues = attributesPricesApp.get(j).getValues();

                                switch (attributesPricesApp.get(j).getViewTypeContractor()) {

                                    case dropdown:
                                    case Enum:

                                        try {

                                            ArrayList<ContractorAttributeListValue> listValueArrayList = new ArrayList<>();
                                            String price = "";
                                            String id = "";

                                            // Each pass overwrites id and price, so only the last
                                            // listed value counts; with values (12, "5") and (13,
                                            // "8") the row with id 13 gets cost "8".
                                            for (int k = 0; k < listValues.size(); k++) {
                                                id = listValues.get(k).getAttribute_value_id();
                                                price = listValues.get(k).getPrice();

                                            }

                                            for (int k = 0; k < AttributeListValue.size(); k++) {


                                                // The int id is turned into a string and compared
                                                // ignoring case, so id 13 matches "13".
                                                if (String.valueOf(AttributeListValue.get(k).getAttribute_value_id()).equalsIgnoreCase(id)) {

                                                    // The price map is emptied before the one matching
                                                    // id is put in, so only that row shows a map price;
                                                    // every other row has its cost blanked in the else
                                                    // branch.
                                                    DropDownItemListRecycleAdapter.this.price.clear();
                                                    DropDownItemListRecycleAdapter.this.price.put(id, price);


                                                    // The matched value's cost is set, a fresh list
                                                    // built from it replaces the attribute's stored
                                                    // values in the map, and attributesForSaving is
                                                    // rebuilt again.
                                                    AttributeListValue.get(k).setCost(price);
                                                    listValueArrayList.add(activity.getAttributeListValue(AttributeListValue.get(k)));

                                                    ContractorAttribute newContractorAttribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());
                                                    newContractorAttribute.setContractorAttributeListValue(listValueArrayList);

                                                    activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);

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

                                        break;
                                }

                            }
                        }
                    }

                    // Redraw and dependency changes run only when MainApplication.sLastActivity is
                    // not null; otherwise the list is not redrawn.
                    try {
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    try {

                                        notifyDataSetChanged();

                                        // Removal runs before addition, so an id queued in both
                                        // lists, shared by the chosen and an unchosen value, ends
                                        // up added.
                                        if (!attributesIdsToRemove.isEmpty()) {
                                            removeDependentAttributes(attributesIdsToRemove);
                                        }

                                        if (!attributesIdsToAdd.isEmpty()) {
                                            addDependentAttributes(attributesIdsToAdd);
                                        }

                                        // For mandatory attributes the fragment rechecks its
                                        // next-step validation once the choice is stored.
                                        if (contractorAttribute.getIsMandatory() == 1) {
                                            attributeFragment.showHideNextValidation();
                                        }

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


                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        if (AttributeListValue.get(index).getService_packages() != null && !AttributeListValue.get(index).getService_packages().isEmpty()) {

            try {
                // Any earlier package on the new booking is cleared before the picker opens, so
                // tapping a value with packages drops the old package even if none is picked.
                if (CustomerUtils.newBooking.getServicePackage() != null) {
                    // drop the previously chosen package
                    Log.i("ssssssss", "setSelectedIndex: found new package");
                    CustomerUtils.newBooking.setServicePackage(null);
                }
                // A picked package is stored through CustomerUtils.savePackage; onFailed does
                // nothing, leaving the booking without a package.
                SelectServicePackagesDialog.getInstance(MainApplication.sLastActivity, false, AttributeListValue.get(index).getService_packages(), new SelectServicePackagesCallBack() {
                    @Override
                    public void onSuccess(ServicePackage servicePackage) {

                        // this will save the package
                        CustomerUtils.savePackage(servicePackage);

                    }

                    @Override
                    public void onFailed() {

                    }

                }).show(MainApplication.sLastActivity.getSupportFragmentManager(), "SelectServicePackagesDialog");
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Both helpers pass this adapter's attribute together with the ids to the shared
     * NewAttributeFragmentAdapter, which makes the change.
     */
    private void addDependentAttributes(ArrayList<Integer> attributesIds) {
        shareInstanceListener.addDependentAttributes(contractorAttribute, attributesIds);

    }

    private void removeDependentAttributes(ArrayList<Integer> attributesIds) {
        shareInstanceListener.removeDependentAttributes(contractorAttribute, attributesIds);
    }



    /**
     * Item ids equal adapter positions, header included, so the header has id 0.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {

        // Position 0 gets view type 1, the header; every other position is a value row.
        if (position == 0) {
            return 1;
        }
        return ITEM_VIEW;
    }

}
