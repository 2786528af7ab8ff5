/*
 * Builds the rows of a booking quote summary from one mixed list of Serializable items, where
 * String markers pick header, extra-charge and footer rows, BookingServiceProducts become product
 * rows and every other item is cast to ContractorAttribute. getItemViewType maps each item to a
 * view type, onCreateViewHolder inflates the matching layout and onBindViewHolder sends the item
 * to the setter for its kind. Money values appear only when the logged-in user has
 * show_billing_info_for_fieldworker set; otherwise they are blanked or their rows hidden. The
 * footer's minimum-price switch and tax spinner write into the shared bookingService, ask the
 * activity to reprice, and then redraw the totals on the UI thread. Edit taps on attribute rows
 * move the activity's view pager back to that attribute's page.
 */
package au.jallemex.app.adapter.newbooking;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.newbooking.GetQuoteActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingServiceProducts;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.db.table.ServicesTaxRate;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.app.interfaces.GetPriceValues;
import au.jallemex.customer.response.CustomerAttributesPricesResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QuoteEstimateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, not copied, so the caller's list and this adapter see the same items and
     * positions.
     */
    private List<Serializable> mDataSet;
    /**
     * May be null; setDateValues then hides the edit link and the divider on the last row.
     */
    private GetQuoteActivity activity;
    /**
     * Shared booking state: the rows read prices and totals from it, and the footer controls write
     * the tax rate and the minimum-price flag back into it.
     */
    NewBookingServices bookingService;
    /**
     * View type 1 has no constant; getItemViewType returns it for extra-charge and attribute rows.
     */
    private final int HEADER_ITEM = 0;
    private final int FOOTER_ITEM = 2;
    private final int PRODUCT_ITEM = 3;
    private String currency_symbol;

    public QuoteEstimateAdapter(List<Serializable> mDataSet, NewBookingServices bookingService, GetQuoteActivity activity) {
        this.mDataSet = mDataSet;
        this.activity = activity;
        this.bookingService = bookingService;
        // Read once here, so every price string this adapter builds uses the currency symbol the
        // user had when the adapter was created.
        currency_symbol=MainApplication.getLoginUser().getCurrency_symbol();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == HEADER_ITEM) {
            View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.customer_attribute_estimate_header, parent, false);
            holder = new HeaderViewHolder(view);
        } else if (viewType == FOOTER_ITEM) {
            View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.customer_attribute_estimate_footer, parent, false);
            holder = new FooterViewHolder(view);
        } else {
            View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.customer_attribute_selected_item, parent, false);
            holder = new ItemViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ItemViewHolder) {
            if (mDataSet.get(position) instanceof BookingServiceProducts) {
                BookingServiceProducts product = (BookingServiceProducts) mDataSet.get(position);
                ItemViewHolder vh = ((ItemViewHolder) holder);
                vh.divider.setVisibility(View.VISIBLE);
                setServiceProducts(vh, product);

            }  else if ((mDataSet.get(position) instanceof String) && ((String) mDataSet.get(position)).trim().equalsIgnoreCase("extraChangeItem")) {
                ItemViewHolder vh = ((ItemViewHolder) holder);
                vh.divider.setVisibility(View.VISIBLE);
                setExtraCharge(vh);
            } else {
                // Any item that is not a product or the extra-charge marker is cast straight to
                // ContractorAttribute, so other item types in the list would fail at this cast.
                final ContractorAttribute attribute = (ContractorAttribute) mDataSet.get(position);
                ItemViewHolder vh = ((ItemViewHolder) holder);
                vh.divider.setVisibility(View.VISIBLE);
                setDateValues(vh, attribute, position);
            }
        } else if (holder instanceof FooterViewHolder) {
            FooterViewHolder vh = ((FooterViewHolder) holder);
            setFooterData(vh);

        } else {
            // Header row: shows the booking total with precision5 when billing info is allowed, or
            // clears the text so a recycled header shows no amount.
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                String total = Utils.fromHtml(currency_symbol) + Utils.precision5.format(bookingService.getTotal());
                ((HeaderViewHolder) holder).tv_total.setText(total);
            } else {
                ((HeaderViewHolder) holder).tv_total.setText("");
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (mDataSet.get(position) instanceof String) {
            String itemType = (String) mDataSet.get(position);
            if (itemType.equalsIgnoreCase("header")) {
                return HEADER_ITEM;
            } else if (itemType.equalsIgnoreCase("extraChangeItem")) {
                return 1;
            } else {
                return FOOTER_ITEM;
            }

        } else if (mDataSet.get(position) instanceof BookingServiceProducts){
            return PRODUCT_ITEM;
        }
        return 1;
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Fills one attribute row: it sets edit-link and divider visibility, wires the edit tap, then
     * picks the title and value text from the attribute type and its variable name.
     */
    private void setDateValues(ItemViewHolder vh, final ContractorAttribute attribute, int position) {
        if (activity == null) {
            vh.tv_edit.setVisibility(View.GONE);
            if (mDataSet.size() - 1 == position) {
                vh.divider.setVisibility(View.GONE);
            } else {
                vh.divider.setVisibility(View.VISIBLE);
            }
        } else {
            vh.tv_edit.setVisibility(View.VISIBLE);
            vh.divider.setVisibility(View.VISIBLE);
        }
        // The listener uses the activity field directly, so a tap on a visible edit link needs an
        // activity to act on.
        vh.tv_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (attribute != null) {

                    // Before going back to the price page, the booking's current price is copied
                    // into the stored price attribute's default value. attributesForSaving is then
                    // rebuilt from every value in serviceAttributeHashMap so the next save sees
                    // that price.
                    if(attribute.getContractor_attribute_variable_name().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_price))){

                        ContractorAttribute contractorAttribute=  activity.serviceAttributeHashMap.get(attribute.getAttribute_id());

                        if(contractorAttribute != null)
                            contractorAttribute.setContractor_attribute_default_value(String.valueOf(bookingService.getPrice()));
                        activity.serviceAttributeHashMap.put(attribute.getAttribute_id(),contractorAttribute);
                        activity.attributesForSaving.clear();
                        activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
                    }

                    activity.view_pager.setCurrentItem(attribute.getPosition_in_pager());
                }
                // Runs on every edit tap, even when attribute is null and the pager is left where
                // it is.
                activity.hideQuotePrice();
            }
        });

        switch (attribute.getContractor_attribute_type()) {
            case text_input: {
                vh.tv_title.setText(attribute.getContractor_attribute_name());
                String txtValue;

                // The quantity attribute gets its own title and value, built from the booking's
                // charge mode and not from the attribute's own name and value.
                if (attribute.getContractor_attribute_variable_name().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_quantity))) {
                    if (bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                        // An empty unit label falls back to the service_rate string for one-off
                        // charges and to time_required for time charges; other charge modes always
                        // use the Quantity string.
                        txtValue = bookingService.getUnitLabel().equalsIgnoreCase("") ? MainApplication.sLastActivity.getString(R.string.service_rate) : bookingService.getUnitLabel();
                    } else if (bookingService.getChargeBY() == ContractorServices.ChargeBY.time) {
                        txtValue = bookingService.getUnitLabel().equalsIgnoreCase("") ? MainApplication.sLastActivity.getString(R.string.time_required) :  bookingService.getUnitLabel();
                    } else {
                        txtValue = MainApplication.sLastActivity.getString(R.string.Quantity);
                    }

                    String sizeValue;
                    if (bookingService.getChargeBY() != ContractorServices.ChargeBY.time) {
                        if (bookingService.isCountable()) {
                            // Countable services drop the fraction by casting the size to int, so
                            // a size of 3.0 shows as "3" and 2.7 shows as "2".
                            sizeValue = (int) bookingService.getSize() + "";
                        } else if (bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                            sizeValue = bookingService.getSelectedServiceRateTitle();
                        } else {
                            String sizeUnit = bookingService.getSizeUnit();
                            sizeValue = Utils.precision.format(bookingService.getSize()) + " " + sizeUnit;
                        }
                    } else {
                        String unit = Utils.capitalizeEachWord(bookingService.getSizeUnit());
                        // Time-based charges always show size and unit, with the unit capitalized
                        // word by word.
                        sizeValue = Utils.precision.format(bookingService.getSize()) + " " + unit;
                    }
                    vh.tv_title.setText(txtValue);
                    vh.tv_value.setText(sizeValue);
                    // This break leaves the whole text_input case, so the quantity row never
                    // reaches the billing checks below.
                    break;
                }

                if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {

                    if(attribute.getContractor_attribute_variable_name().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_price))) {
                        // The price attribute shows the booking's current price under the
                        // standard_cost title, not the attribute's stored value.
                        vh.tv_value.setText(String.format("%s", Utils.fromHtml(currency_symbol)+Utils.precision.format(bookingService.getPrice())));
                        vh.tv_title.setText(MainApplication.sLastActivity.getString(R.string.standard_cost));
                    }  else if(attribute.getContractor_attribute_variable_name().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.extra_charge_variable_name))) {
                        // The extra-charge attribute's stored default value goes through
                        // Utils.tokenizeNumber and is then formatted as money.
                        vh.tv_value.setText(String.format("%s", Utils.fromHtml(currency_symbol) + Utils.precision.format(Utils.tokenizeNumber(attribute.getContractor_attribute_default_value()))));
                    } else if(attribute.getContractor_attribute_variable_name().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.service_discount_variable_name))) {

                        String tax = "";
                        if(MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isInclude_tax()) {
                            tax = MainApplication.sLastActivity.getString(R.string.including_tax);
                        } else {
                            tax = MainApplication.sLastActivity.getString(R.string.excluding_tax);
                        }
                        // For a "%" discount the value gives the money amount, the tax wording,
                        // and on a second line the percentage taken from the attribute's default
                        // value. Any other discount type shows only the amount and the tax
                        // wording.
                        if(bookingService.getDiscount_type().equalsIgnoreCase("%")) {
                            String discountPercentage = Utils.precision.format(Utils.tokenizeNumber(attribute.getContractor_attribute_default_value()));
                            String title = attribute.getContractor_attribute_name();
                            vh.tv_title.setText(title);
                            vh.tv_value.setText(Utils.fromHtml(currency_symbol) + Utils.precision.format(bookingService.getTempTotalDiscount()) + " "+tax+"\n(" + discountPercentage + "% "+MainApplication.sLastActivity.getString(R.string.discount_)+")");
                        } else {
                             vh.tv_value.setText(Utils.fromHtml(currency_symbol) + Utils.precision.format(bookingService.getTempTotalDiscount()) + " "+tax+"");
                        }
                    } else {
                        StringBuilder selectedAttribute = new StringBuilder();
                        selectedAttribute.append(attribute.getContractor_attribute_default_value());

                        // A cost is appended only when it is non-null, not blank and not exactly
                        // "0". A default value "Large" with cost "20" shows "Large (+ 20)", but a
                        // cost of "0.00" would still be appended.
                        if (attribute.getCost() != null && !attribute.getCost().trim().isEmpty() && !attribute.getCost().equalsIgnoreCase("0")) {
                            selectedAttribute.append(" (+ ");
                            selectedAttribute.append(attribute.getCost());
                            selectedAttribute.append(")");
                        }
                        vh.tv_value.setText(selectedAttribute);
                    }
                } else {
                    // Without billing info, every non-quantity text input shows only its raw
                    // default value, including price, extra charge and discount attributes.
                    vh.tv_value.setText(attribute.getContractor_attribute_default_value());
                }
                break;
            }
            case checkbox: {
                vh.tv_title.setText(attribute.getContractor_attribute_name());
                String isChecked;
                StringBuilder selectedAttribute = new StringBuilder();
                // Only a stored value of "1" (case-insensitive) reads as yes; anything else,
                // including an empty value, reads as no.
                if (attribute.getContractor_attribute_default_value().equalsIgnoreCase("1")) {
                    isChecked = MainApplication.sLastActivity.getString(R.string.yes);
                } else {
                    isChecked = MainApplication.sLastActivity.getString(R.string.no);
                }
                selectedAttribute.append(isChecked);

                if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                    if (attribute.getCost() != null && !attribute.getCost().trim().isEmpty() && !attribute.getCost().equalsIgnoreCase("0")) {
                        selectedAttribute.append(" (+ ");
                        selectedAttribute.append(attribute.getCost());
                        selectedAttribute.append(")");
                    }
                }
                vh.tv_value.setText(selectedAttribute);
                break;
            }

            case multiselect:
            case set:
            case Enum:
            case dropdown:
                vh.tv_title.setText(attribute.getContractor_attribute_name());
                StringBuilder selectedAttribute = new StringBuilder();
                // Each chosen list value is written in turn, and its cost is added only when
                // billing info is allowed. The list is copied before the loop, and a null list
                // leaves the value empty.
                if (attribute.getContractorAttributeListValue() != null) {
                    List<ContractorAttributeListValue> attributeListValues = new ArrayList<>(attribute.getContractorAttributeListValue());
                    for (int i=0;i<attributeListValues.size();i++){

                        ContractorAttributeListValue value=attributeListValues.get(i);

                        selectedAttribute.append(value.getAttribute_value());

                        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                            if (value.getCost() != null && !value.getCost().trim().isEmpty() && !value.getCost().equalsIgnoreCase("0")) {
                               selectedAttribute.append(" (+ ");
                                selectedAttribute.append(value.getCost());
                                selectedAttribute.append(")");
                            }

                            // The newline sits inside the billing check, so values are separated
                            // only when billing info is shown. With values A and B it gives
                            // "A\nB", but with billing hidden the text is "AB".
                            if(i < attributeListValues.size()-1){
                                selectedAttribute.append("\n");
                            }
                        }
                    }
                }
                vh.tv_value.setText(selectedAttribute);
                break;

            default:
                // Any other attribute type shows its default value, plus the cost under the same
                // rule as text inputs.
                StringBuilder selectedAttributeText = new StringBuilder();
                selectedAttributeText.append(attribute.getContractor_attribute_default_value());
                if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                    if (attribute.getCost() != null && !attribute.getCost().trim().isEmpty() && !attribute.getCost().equalsIgnoreCase("0")) {
                        selectedAttributeText.append(" (+ ");
                        selectedAttributeText.append(attribute.getCost());
                        selectedAttributeText.append(")");
                    }
                }
                vh.tv_title.setText(attribute.getContractor_attribute_name());
                vh.tv_value.setText(selectedAttributeText);

        }

    }
    private void setServiceProducts(ItemViewHolder vh, BookingServiceProducts product) {
        // Product rows are not editable here; the value is the product subtotal, or blank when
        // billing info is hidden.
        vh.tv_edit.setVisibility(View.GONE);
        vh.tv_title.setText(product.getProduct());
        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
            vh.tv_value.setText(String.format("%s", Utils.fromHtml(currency_symbol) + Utils.precision.format(product.getSubTotal())));
        } else {
            vh.tv_value.setText("");
        }
    }

    private void setExtraCharge(ItemViewHolder vh) {

        // When billing info is not allowed, the whole extra-charge row is hidden, not just its
        // value.
        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
            vh.ll_root_attribute.setVisibility(View.VISIBLE);
            vh.tv_edit.setVisibility(View.GONE);
            vh.tv_title.setText(MainApplication.sLastActivity.getResources().getString(R.string.extra_charge));
            vh.tv_value.setText(String.format("%s", Utils.fromHtml(currency_symbol) + Utils.precision.format(bookingService.getTempExtraCharge())));
        } else {
            vh.ll_root_attribute.setVisibility(View.GONE);
        }
    }


    /**
     * Fills the footer with subtotal, tax, total and minimum price, then binds the minimum-price
     * switch and the tax spinner; every footer view is hidden when billing info is not allowed.
     */
    private void setFooterData(final FooterViewHolder vh) {
        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
            vh.ll_estimate_price.setVisibility(View.VISIBLE);
            String sub_total_amount = Utils.fromHtml(currency_symbol) + Utils.precision5.format(bookingService.getSubTotal());
            String tax_amount = Utils.fromHtml(currency_symbol) + Utils.precision5.format(bookingService.getTaxRate().getService_tax());
            String total = Utils.fromHtml(currency_symbol) + Utils.precision5.format(bookingService.getTotal());
            String minPrice = Utils.fromHtml(currency_symbol) + Utils.precision5.format(bookingService.getMinPrice());

            vh.tv_sub_total.setText(sub_total_amount);
            vh.tv_GST.setText(tax_amount);
            vh.tv_estimate_total.setText(total);
            vh.tv_min_price_value.setText(minPrice);
            // The switch state is restored before the listener is attached, so on a newly created
            // holder setting the stored state does not start a price request.
            vh.sw_min_price.setChecked(bookingService.isConsiderMinPrice());
            vh.sw_min_price.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The new flag is written into bookingService first, so activity.getPrice
                    // works with the updated booking.
                    bookingService.setConsiderMinPrice(isChecked);

                    // The callback ignores pricesResponse and reads the totals back from
                    // bookingService, then posts the text updates to the UI thread through
                    // runOnUiThread. If sLastActivity is null at that moment, the footer keeps its
                    // old numbers.
                    activity.getPrice(bookingService, activity.attributesForSaving, new GetPriceValues() {
                        @Override
                        public void getPriceValues(final CustomerAttributesPricesResponse pricesResponse) {

                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String sub_total_amount = Utils.fromHtml(currency_symbol) + Utils.precision5.format(bookingService.getSubTotal());
                                        String tax_amount = Utils.fromHtml(currency_symbol) + Utils.precision5.format(bookingService.getTaxRate().getService_tax());
                                        String total = Utils.fromHtml(currency_symbol) + Utils.precision5.format(bookingService.getTotal());
                                        vh.tv_sub_total.setText(sub_total_amount);
                                        vh.tv_GST.setText(tax_amount);
                                        vh.tv_estimate_total.setText(total);


                                    }
                                });
                            }


                        }
                    });
                }

            });
            // The tax rates are copied into a local list so the spinner adapter and the selection
            // listener index the same entries; with no rates the spinner gets no adapter or
            // listener at all.
            final List<ServicesTaxRate> servicesTaxRates = new ArrayList<>(ServicesTaxRate.getServicesTaxRates());
            if (!servicesTaxRates.isEmpty()) {

                int index = 0;
                // The booking's current tax rate is looked up by id and its position in the list
                // is found; if either step finds nothing the spinner starts at index 0.
                ServicesTaxRate selectedServiceTax = ServicesTaxRate.getServicesTaxRatesValueById(bookingService.getTaxRate().getTaxRateId());

                if (selectedServiceTax != null)
                    index = getIndex(servicesTaxRates, selectedServiceTax);

                // Rows use spr_item_tax with the text in tv_item, and the open drop-down uses
                // spr_item_form. The overridden methods only pass through to ArrayAdapter.
                ArrayAdapter<ServicesTaxRate> customAdapter = new ArrayAdapter<ServicesTaxRate>(MainApplication.sLastActivity, R.layout.spr_item_tax, R.id.tv_item, servicesTaxRates) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        return super.getView(position, convertView, parent);
                    }

                    @Override
                    public int getCount() {
                        return super.getCount();
                    }

                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {

                        return super.getDropDownView(position, convertView, parent);
                    }
                };
                customAdapter.setDropDownViewResource(R.layout.spr_item_form);
                vh.spr_tax.setAdapter(customAdapter);
                vh.spr_tax.setSelection(index);
                vh.spr_tax.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {

                        // The position i indexes the local copy, which matches the adapter's list
                        // order.
                        ServicesTaxRate selectedTaxRate = servicesTaxRates.get(i);
                        ServicesTaxRate servicesTaxRate = new ServicesTaxRate();
                        servicesTaxRate.setTaxRateId(selectedTaxRate.getTaxRateId());
                        servicesTaxRate.setTaxRateValue(selectedTaxRate.getTaxRateValue());
                        servicesTaxRate.setCompany_id(selectedTaxRate.getCompany_id());
                        servicesTaxRate.setName(selectedTaxRate.getName());

                        // The list entry itself becomes the booking's tax rate, and the price is
                        // then recomputed with the activity's current attributesForSaving.
                        bookingService.setTaxRate(selectedTaxRate);

                        activity.getPrice(bookingService, activity.attributesForSaving, new GetPriceValues() {
                            @Override
                            public void getPriceValues(final CustomerAttributesPricesResponse pricesResponse) {

                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // As with the switch, the refreshed totals come from
                                            // bookingService, not from the callback's response.
                                            String sub_total_amount = Utils.fromHtml(currency_symbol) + Utils.precision5.format(bookingService.getSubTotal());
                                            String tax_amount = Utils.fromHtml(currency_symbol) + Utils.precision5.format(bookingService.getTaxRate().getService_tax());
                                            String total = Utils.fromHtml(currency_symbol) + Utils.precision5.format(bookingService.getTotal());
                                            vh.tv_sub_total.setText(sub_total_amount);
                                            vh.tv_GST.setText(tax_amount);
                                            vh.tv_estimate_total.setText(total);

                                        }
                                    });
                                }

                            }
                        });
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
        } else {
            vh.ll_estimate_price.setVisibility(View.GONE);
        }
    }

    /**
     * Linear search by tax rate id using equals. With ids [5, 7, 9] and a selected id of 7 it
     * returns 1; an id not in the list returns 0, so the first rate is selected.
     */
    private int getIndex(List<ServicesTaxRate> servicesTaxRates, ServicesTaxRate servicesTaxRate) {
        for (int i = 0; i < servicesTaxRates.size(); i++) {
            if (servicesTaxRates.get(i).getTaxRateId().equals(servicesTaxRate.getTaxRateId())) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Header row holder; only the total text is bound.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView tv_total;

        private HeaderViewHolder(View itemView) {
            super(itemView);
            tv_total = (TextView) itemView.findViewById(R.id.tv_total);
        }

    }

    /**
     * Shared by product, extra-charge and attribute rows; ll_root_attribute is shown or hidden
     * only by the extra-charge binding.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView tv_title;
        TextView tv_edit;
        TextView tv_value;
        View divider;
        ViewGroup ll_root_attribute;

        private ItemViewHolder(View itemView) {
            super(itemView);
            tv_title = (TextView) itemView.findViewById(R.id.tv_title);
            tv_value = (TextView) itemView.findViewById(R.id.tv_value);
            tv_edit = (TextView) itemView.findViewById(R.id.tv_edit);
            divider = itemView.findViewById(R.id.divider);
            ll_root_attribute = (ViewGroup) itemView.findViewById(R.id.ll_root_attribute);
        }

    }

    /**
     * Footer holder; tv_sub_total_label is looked up but never changed by this adapter.
     */
    private class FooterViewHolder extends RecyclerView.ViewHolder {

        TextView tv_sub_total, tv_sub_total_label, tv_GST, tv_estimate_total,tv_min_price_value,tv_gst_label;
        ViewGroup ll_estimate_price;
        RelativeLayout rl_min_price;
        Spinner spr_tax;
        Switch sw_min_price;

        private FooterViewHolder(View itemView) {
            super(itemView);
            tv_sub_total = (TextView) itemView.findViewById(R.id.tv_sub_total);
            tv_gst_label = (TextView) itemView.findViewById(R.id.tv_gst_label);
            // Each time a footer is created, the GST label is hidden while the tax spinner and the
            // minimum-price row are made visible.
            tv_gst_label.setVisibility(View.GONE);
            tv_GST = (TextView) itemView.findViewById(R.id.tv_GST);
            tv_estimate_total = (TextView) itemView.findViewById(R.id.tv_estimate_total);
            ll_estimate_price = (ViewGroup) itemView.findViewById(R.id.ll_estimate_price);
            tv_sub_total_label=(TextView) itemView.findViewById(R.id.tv_sub_total_label);
            spr_tax = (Spinner) itemView.findViewById(R.id.spr_tax);
            spr_tax.setVisibility(View.VISIBLE);

            rl_min_price=(RelativeLayout) itemView.findViewById(R.id.rl_min_price);
            rl_min_price.setVisibility(View.VISIBLE);

            tv_min_price_value=(TextView) itemView.findViewById(R.id.tv_min_price_value);
            sw_min_price=(Switch) itemView.findViewById(R.id.sw_min_price);
        }

    }

}
