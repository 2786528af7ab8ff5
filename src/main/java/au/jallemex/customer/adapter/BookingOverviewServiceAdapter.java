/*
 * Renders each booked service as a numbered row with its price and a "show more" toggle that
 * expands a panel listing that service's attributes. Expanding a row sorts the service's
 * attributes by order and keeps only those that are marked for the estimate and have a value. It
 * then assembles them with quantity, price, discount and product entries into one list that backs
 * a nested QuoteEstimateAdapter. Strings and the nested layout manager come from the shared
 * sLastActivity, and the currency symbol comes from the owning fragment. The isFree flag is shared
 * across all binds, so which rows get their separator set depends on the order in which rows are
 * bound.
 */
package au.jallemex.customer.adapter;

import static au.jallemex.app.app.MainApplication.sLastActivity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.customer.ServiceRates;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.customer.fragment.CustomerBookingOverviewFragment;
import au.jallemex.customer.utils.CustomerUtils;

import dk.waxing.app.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BookingOverviewServiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held as passed, not copied; each row's number, name, price and attribute panel are all read
     * from the entry at its adapter position.
     */
    private ArrayList<NewBookingServices> mDataSet;
    /**
     * Starts true and is set false when any non-free service is bound; nothing here sets it back
     * to true, so the separator handling below runs only while every row bound so far has been
     * free.
     */
    private boolean isFree = true;

    /**
     * Only used to read the currency symbol shown in front of each price.
     */
    private CustomerBookingOverviewFragment fragment;

    public BookingOverviewServiceAdapter(ArrayList<NewBookingServices> dataSet, CustomerBookingOverviewFragment fragment) {
        mDataSet = dataSet;
        this.fragment = fragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.customer_item_booking_overview_service, parent, false);
        return new BookingOverviewServiceItemHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final BookingOverviewServiceItemHolder itemHolder = (BookingOverviewServiceItemHolder) holder;

        // The number is one-based, so position 0 with a service named "Wax" shows "1. Wax".
        String serviceName = String.valueOf((position + 1)) + ". " + mDataSet.get(position).getServiceName();
        // Uses the price before discount, formatted by precision4, behind the HTML-decoded
        // currency symbol.
        String servicePrice = CustomerUtils.fromHtml(fragment.getCurrency_symbol()) +
                CustomerUtils.precision4.format(mDataSet.get(position).getPrice_before_discount());

        itemHolder.tv_service_name.setText(serviceName);
        // Free services show an empty price rather than zero.
        if (!mDataSet.get(position).getIs_free()) {
            itemHolder.tv_price.setText(servicePrice);
            isFree = false;
        } else
            itemHolder.tv_price.setText("");

        if (isFree) {
            // The last row hides its separator line and every other row shows it.
            if (mDataSet.size() - 1 == position) {
                itemHolder.vw_line.setVisibility(View.GONE);
            } else
                itemHolder.vw_line.setVisibility(View.VISIBLE);
        }

        // Every bind resets the panel to collapsed with the "show more" label, so a recycled
        // holder never opens still expanded from its previous row.
        itemHolder.ll_service_attributes_details.setVisibility(View.GONE);
        itemHolder.tv_show_more_less.setText(sLastActivity.getString(R.string.show_more));
        itemHolder.tv_show_more_less.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isShown is false while the panel or any ancestor is not visible, so this branch
                // expands and the other collapses.
                if (!itemHolder.ll_service_attributes_details.isShown()) {

                    try {
                        // The nested adapter is built only when the service has attributes;
                        // otherwise the panel expands showing whatever adapter the holder last
                        // had, if any.
                        if (mDataSet.get(position).getServiceAttributeList() != null &&
                                !mDataSet.get(position).getServiceAttributeList().isEmpty()) {

                            // The layout manager and adapter are rebuilt on every expand, so the
                            // panel reflects the service's current attributes.
                            itemHolder.rv_service_attributes_details.setLayoutManager(new LinearLayoutManager(sLastActivity));
                            List<ContractorAttribute> contractorAttributeList =
                                    sortedAttributes(mDataSet.get(position).getServiceAttributeList());

                            // The list starts empty, so the index-0 inserts made while filling it
                            // place the quantity and price entries at the front.
                            ArrayList<Serializable> tempQuoteList = new ArrayList<>();
                            removeAttributesWithNoValues(contractorAttributeList, mDataSet.get(position), tempQuoteList);

                            QuoteEstimateAdapter adapter = new QuoteEstimateAdapter(tempQuoteList, mDataSet.get(position), null);
                            itemHolder.rv_service_attributes_details.setAdapter(adapter);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    itemHolder.tv_show_more_less.setText(sLastActivity.getString(R.string.show_less));
                    Utils.expand(itemHolder.ll_service_attributes_details);
                } else {
                    itemHolder.tv_show_more_less.setText(sLastActivity.getString(R.string.show_more));
                    Utils.collapse(itemHolder.ll_service_attributes_details);
                }
            }
        });
    }


    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Sorts the given list in place by ascending getOrder and returns that same list, so the
     * service's own attribute list is reordered. The comparator returns 0 on ties and
     * Collections.sort is stable, so attributes with equal order keep their relative position.
     */
    public List<ContractorAttribute> sortedAttributes(List<ContractorAttribute> list) {
        Collections.sort(list, new Comparator<ContractorAttribute>() {
            @Override
            public int compare(ContractorAttribute item1, ContractorAttribute item2) {

                // Orders 3 and 1 give 1, placing the order-1 attribute first; equal orders give 0.
                int position = 0;
                if (item1.getOrder() < item2.getOrder()) {
                    position = -1;
                } else if (item1.getOrder() > item2.getOrder()) {
                    position = 1;
                }
                return position;
            }
        });
        return list;
    }


    /**
     * Fills serializableList in the order quantity attribute, "price" marker, kept attributes,
     * discount name, products. For example, a one-off service with rates, price 50, total 40, one
     * kept text attribute, a nonzero discount and two products yields six entries in that order.
     */
    private void removeAttributesWithNoValues(List<ContractorAttribute> contractorAttributes, NewBookingServices mBookingServices, List<Serializable> serializableList) {
        ContractorAttribute quantityAttribute = null;
        List<Serializable> typeListAttributes = new ArrayList<>();

        for (int i = 0; i < contractorAttributes.size(); i++) {
            ContractorAttribute attribute = contractorAttributes.get(i);

            String variableName = attribute.getContractor_attribute_variable_name();
            // The quantity attribute never enters the kept list; it is handled only by the check
            // below.
            if (!variableName.equalsIgnoreCase(sLastActivity.getString(R.string.untranslatable_quantity))) {
                // Only attributes whose id appears in the service's show-in-estimate ids are
                // considered at all.
                if (mBookingServices.getShowInEstimateAttributeIds().contains(attribute.getAttribute_id())) {
                    switch (attribute.getContractor_attribute_type()) {
                        case text_input:
                        case long_text:
                        case textView:
                            // Text values of "0", "0.0" and "0.00" count as having no value, just
                            // like null or empty.
                            if (attribute.getContractor_attribute_default_value() != null
                                    && !attribute.getContractor_attribute_default_value().isEmpty()
                                    && !attribute.getContractor_attribute_default_value().equalsIgnoreCase("0.0")
                                    && !attribute.getContractor_attribute_default_value().equalsIgnoreCase("0.00")
                                    && !attribute.getContractor_attribute_default_value().equalsIgnoreCase("0")) {

                                typeListAttributes.add(attribute);
                            }
                            break;
                        case Enum:
                        case dropdown:
                        case multiselect:
                        case set:
                            // An Enum, dropdown, multiselect or set attribute is kept when at
                            // least one of its list values is non-empty. The break stops at the
                            // first such value, so the attribute is added once.
                            if (attribute.getContractorAttributeListValue() != null
                                    && !attribute.getContractorAttributeListValue().isEmpty()) {

                                for (ContractorAttributeListValue valuesList : attribute.getContractorAttributeListValue()) {
                                    if (valuesList.getAttribute_value() != null
                                            && !valuesList.getAttribute_value().isEmpty()) {
                                        typeListAttributes.add(attribute);
                                        break;
                                    }
                                }
                            }
                            break;
                        case checkbox:
                        case unknown:
                        case date:
                        case time:
                            // These types are kept on any non-empty default value, including "0".
                            if (attribute.getContractor_attribute_default_value() != null
                                    && !attribute.getContractor_attribute_default_value().isEmpty()) {
                                typeListAttributes.add(attribute);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

            // The quantity attribute is listed first; for one-off services only when rates exist
            if (variableName.equalsIgnoreCase(sLastActivity.getString(R.string.untranslatable_quantity))) {
                // Other charge types always take the quantity attribute. If several attributes
                // match, the last one found wins.
                if (mBookingServices.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                    if (mBookingServices.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                        ArrayList<ServiceRates> serviceRateList = (ArrayList<ServiceRates>) mBookingServices.getServicesObject().getServiceRates();
                        if (serviceRateList != null && !serviceRateList.isEmpty()) {
                            quantityAttribute = attribute;
                        }
                    }
                } else
                    quantityAttribute = attribute;
            }

        }
        // The "price" marker is added only when the price is nonzero and above the total; a price
        // of 50 with a total of 40 adds it, while 40 with 50 does not.
        if (mBookingServices.getPrice() != 0.0 && mBookingServices.getPrice() > mBookingServices.getTotal())
            serializableList.add(0, "price");
        // Inserted at index 0 after the marker, so the quantity attribute ends up ahead of
        // "price".
        if (quantityAttribute != null)
            serializableList.add(0, quantityAttribute);
        serializableList.addAll(typeListAttributes);

        // The discount entry is the resource string itself, appended after the attributes.
        if (mBookingServices.getTempTotalDiscount() != 0.0)
            serializableList.add(sLastActivity.getString(R.string.service_discount_variable_name));

        if (mBookingServices.getBookingServiceProducts() != null && mBookingServices.getBookingServiceProducts().size() > 0)
            serializableList.addAll(mBookingServices.getBookingServiceProducts());

    }

    private class BookingOverviewServiceItemHolder extends RecyclerView.ViewHolder {
        TextView tv_service_name, tv_price, tv_service_details, tv_show_more_less;
        View vw_line;
        RecyclerView rv_service_attributes_details;

        /**
         * Collapsible container that hosts rv_service_attributes_details, expanded and collapsed
         * by the toggle.
         */
        private ViewGroup ll_service_attributes_details;

        private BookingOverviewServiceItemHolder(View view) {
            super(view);

            tv_service_name = view.findViewById(R.id.tv_service_name);
            tv_price = view.findViewById(R.id.tv_price);
            tv_service_details = view.findViewById(R.id.tv_service_details);
            vw_line = view.findViewById(R.id.vw_line);
            rv_service_attributes_details = view.findViewById(R.id.rv_service_attributes_details);
            tv_show_more_less = view.findViewById(R.id.tv_show_more_less);
            ll_service_attributes_details = view.findViewById(R.id.ll_service_attributes_details);
        }
    }
}
