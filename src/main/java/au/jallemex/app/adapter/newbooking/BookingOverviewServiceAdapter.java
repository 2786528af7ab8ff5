/*
 * Lists the services of a booking overview, numbered, with prices, and an expandable area showing
 * each service's attribute values. Prices and the expander are set up only when the logged-in user
 * has billing info enabled. Expanding a row for the first time sorts its attributes with
 * sortedAttributes. It then filters them with removeAttributesWithNoValues and shows the result
 * through a QuoteEstimateAdapter. The filter puts quantity first, then price, then the other
 * attributes that have values, then the service's products.
 */
package au.jallemex.app.adapter.newbooking;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.customer.ServiceRates;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.app.fragment.newbooking.CustomerBookingOverviewFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BookingOverviewServiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<NewBookingServices> mDataSet;
    private CustomerBookingOverviewFragment fragment;
    /**
     * Shared by all rows and never reset. It starts true and becomes false the first time a priced
     * row is bound.
     */
    private boolean isFree = true;


    public BookingOverviewServiceAdapter(ArrayList<NewBookingServices> mDataSet,CustomerBookingOverviewFragment fragment) {
        this.mDataSet = mDataSet;
        this.fragment = fragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.customer_item_booking_overview_service, parent, false);
        return new BookingOverviewServiceItemHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final BookingOverviewServiceItemHolder mHolder = (BookingOverviewServiceItemHolder) holder;

        // Numbering is one-based, e.g. position 0 for a service named Cleaning shows "1.
        // Cleaning".
        String roomName = String.valueOf(position + 1) + ". " + mDataSet.get(position).getServiceName();
        mHolder.tv_service_name.setText((roomName));
        // Without a logged-in user or with billing info switched off, the row gets an empty price
        // and none of the line or expander setup below.
        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
            String priceText = Utils.fromHtml(fragment.getCurrency_symbol()) + Utils.precision4.format(mDataSet.get(position).getPrice_before_discount()) ;
            // A free service shows no price. Otherwise the price before discount is shown after
            // the currency symbol, which is decoded from HTML.
            if (!mDataSet.get(position).getIs_free()) {
                mHolder.tv_price.setText(priceText);
                isFree = false;
            } else {
                mHolder.tv_price.setText("");
            }

            // remove last distance line
            if (isFree) {
                // While isFree is still true, only the last row hides its divider. After a priced
                // row has been bound, vw_line keeps whatever visibility the layout or an earlier
                // binding gave it.
                if (mDataSet.size() - 1 == position) {
                    mHolder.vw_line.setVisibility(View.GONE);
                } else {
                    mHolder.vw_line.setVisibility(View.VISIBLE);
                }
            }

            // Every binding starts the row collapsed, so a recycled row does not stay open from
            // another service.
            mHolder.ll_service_attributes_details.setVisibility(View.GONE);
            mHolder.tv_show_more_less.setText(MainApplication.sLastActivity.getString(R.string.show_more));
            //click show more or less
            mHolder.tv_show_more_less.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isShown is false when the details area is hidden, so this branch fills and
                    // expands it, and the other branch collapses it.
                    if (!mHolder.ll_service_attributes_details.isShown()) {
                        try {
                            // A service with no attributes keeps its empty list, but the area
                            // still expands.
                            if (mDataSet.get(position).getServiceAttributeList() != null && !mDataSet.get(position).getServiceAttributeList().isEmpty()) {
                                mHolder.rv_service_attributes_details.setLayoutManager(new LinearLayoutManager(MainApplication.sLastActivity));
                                List<ContractorAttribute> sortedAttribute = sortedAttributes(mDataSet.get(position).getServiceAttributeList());
                                ArrayList<Serializable> filteredAttributes = new ArrayList<>();
                                removeAttributesWithNoValues(sortedAttribute, mDataSet.get(position), filteredAttributes);
                                QuoteEstimateAdapter attributesDetailsAdapter = new QuoteEstimateAdapter(filteredAttributes, mDataSet.get(position), null);
                                mHolder.rv_service_attributes_details.setAdapter(attributesDetailsAdapter);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mHolder.tv_show_more_less.setText(MainApplication.sLastActivity.getString(R.string.show_less));
                        Utils.expand(mHolder.ll_service_attributes_details);
                    } else {
                        mHolder.tv_show_more_less.setText(MainApplication.sLastActivity.getString(R.string.show_more));
                        Utils.collapse(mHolder.ll_service_attributes_details);
                    }
                }
            });

        } else {
            mHolder.tv_price.setText("");
        }


    }


    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Holds the views of one overview row. The details RecyclerView gets its layout manager and
     * adapter only when the row is first expanded.
     */
    private class BookingOverviewServiceItemHolder extends RecyclerView.ViewHolder {
        TextView tv_service_name;
        TextView tv_price,
                tv_service_details;
        View vw_line;
        RecyclerView rv_service_attributes_details;
        ViewGroup ll_service_attributes_details;
        TextView tv_show_more_less;


        private BookingOverviewServiceItemHolder(View itemView) {
            super(itemView);

            tv_service_name = (TextView) itemView.findViewById(R.id.tv_service_name);
            tv_price = (TextView) itemView.findViewById(R.id.tv_price);
            tv_service_details = (TextView) itemView.findViewById(R.id.tv_service_details);
            vw_line = itemView.findViewById(R.id.vw_line);
            rv_service_attributes_details = (RecyclerView) itemView.findViewById(R.id.rv_service_attributes_details);
            tv_show_more_less = (TextView) itemView.findViewById(R.id.tv_show_more_less);
            ll_service_attributes_details = (ViewGroup) itemView.findViewById(R.id.ll_service_attributes_details);


        }
    }


    /**
     * Sorts the caller's list in place, ascending by order, and returns that same list.
     * Collections.sort is stable, so attributes with equal order keep their original sequence.
     */
    private List<ContractorAttribute> sortedAttributes(List<ContractorAttribute> contractorAttributes) {

        Collections.sort(contractorAttributes, new Comparator<ContractorAttribute>() {
            @Override
            public int compare(ContractorAttribute item1, ContractorAttribute item2) {
                if (item1.getOrder() < item2.getOrder())
                    return -1;
                else if (item1.getOrder() > item2.getOrder())
                    return 1;
                else
                    return 0;
            }
        });
        return contractorAttributes;


    }

    /**
     * Fills scetchData with the attributes worth showing for currentService. Quantity and price
     * are handled apart from the rest. Any other attribute must be in the service's
     * show-in-estimate ids and must have a value for its type.
     */
    private void removeAttributesWithNoValues(List<ContractorAttribute> contractorAttributes, NewBookingServices currentService, List<Serializable> scetchData) {
        List<ContractorAttribute> unKnownAttributes = new ArrayList<>();
        ContractorAttribute quantityAttribute = null;
        ContractorAttribute priceAttribute = null;
        for (int index = 0; index < contractorAttributes.size(); index++) {
            ContractorAttribute contractorAttribute = contractorAttributes.get(index);


            String attributeName = contractorAttribute.getContractor_attribute_variable_name();
            // Quantity and price are matched by variable name, ignoring case, against
            // untranslatable string resources, so renaming those resources changes what is
            // matched.
            if (!attributeName.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_quantity))
                    && !attributeName.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_price))
                    && currentService.getShowInEstimateAttributeIds().contains(contractorAttribute.getAttribute_id())) {
                switch (contractorAttribute.getContractor_attribute_type()) {

                    case Enum:
                    case dropdown:
                    case set:
                    case multiselect:
                        // Enum, dropdown, set and multiselect attributes are added once if any
                        // listed value is non-empty. The inner break stops after the first such
                        // value, so the attribute is not added twice.
                        if (contractorAttribute.getContractorAttributeListValue() != null && !contractorAttribute.getContractorAttributeListValue().isEmpty()) {
                            for (ContractorAttributeListValue attributeListValue : contractorAttribute.getContractorAttributeListValue()) {
                                // Discount-type and service-discount-type attributes never pass
                                // this check, so they are never added even when they hold values.
                                if (!attributeName.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.discount_type_variable_name)) && !attributeName.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.service_discount_type_variable_name)))
                                    if (attributeListValue.getAttribute_value() != null && !attributeListValue.getAttribute_value().isEmpty()) {
                                        unKnownAttributes.add(contractorAttribute);
                                        break;
                                    }
                            }
                        }
                        break;

                    case text_input:
                    case long_text:
                    case textView:
                        // Text attributes count as empty when their default value is null, empty,
                        // or a zero such as "0", "0.0" or "0.00"; "0.000" or "00" would still be
                        // shown.
                        if (contractorAttribute.getContractor_attribute_default_value() != null && !contractorAttribute.getContractor_attribute_default_value().isEmpty() && !contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("0")
                                && !contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("0.0")
                                && !contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("0.00"))

                            unKnownAttributes.add(contractorAttribute);
                        break;
                    case date:
                    case time:
                        // Date, time, checkbox and unknown attributes only need a non-empty
                        // default value.
                        if (contractorAttribute.getContractor_attribute_default_value() != null && !contractorAttribute.getContractor_attribute_default_value().isEmpty())
                            unKnownAttributes.add(contractorAttribute);
                        break;
                    case checkbox:
                    case unknown:
                        if (contractorAttribute.getContractor_attribute_default_value() != null && !contractorAttribute.getContractor_attribute_default_value().isEmpty())
                            unKnownAttributes.add(contractorAttribute);
                        break;


                }

            }
            if (attributeName.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_quantity))) {
                // For a one-off charge, quantity is shown only when the service has rates; for any
                // other charge type it is always shown. If several attributes match, the last one
                // wins.
                if (currentService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                    if (currentService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                        // This cast needs getServiceRates to return an ArrayList; any other List
                        // type throws, which the caller's catch prints.
                        ArrayList<ServiceRates> recurringRate = (ArrayList<ServiceRates>) currentService.getServicesObject().getServiceRates();
                        if (recurringRate != null && !recurringRate.isEmpty()) {
                            quantityAttribute = contractorAttribute;
                        }
                    }
                } else {
                    quantityAttribute = contractorAttribute;

                }
            } else if (attributeName.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_price))) {
                // Price is shown only for a non-zero service price.
                if (currentService.getPrice() != 0) {
                    priceAttribute = contractorAttribute;

                }
            }


        }
        // add quantity first
        if (priceAttribute != null) {
            // Both are inserted at index 0, price first, so the list ends up as quantity, price,
            // then the rest, e.g. [quantity, price, colour, size].
            scetchData.add(0, priceAttribute);
        }
        if (quantityAttribute != null) {
            scetchData.add(0, quantityAttribute);
        }
        // Other attributes keep their sorted order after quantity and price.
        scetchData.addAll(unKnownAttributes);
        // Products come after every attribute, so the estimate list mixes attribute and product
        // items.
        if (currentService != null && currentService.getBookingServiceProducts() != null && currentService.getBookingServiceProducts().size() > 0)
            scetchData.addAll(currentService.getBookingServiceProducts());

    }


}
