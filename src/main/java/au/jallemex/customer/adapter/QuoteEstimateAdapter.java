/*
 * Lists the breakdown of a quote estimate: a header with the total, then rows for chosen
 * attributes, price, extra charge, discount and products, then a footer with subtotal, tax and
 * total. The data set mixes marker strings, BookingServiceProducts and ContractorAttribute
 * objects. getItemViewType picks a layout from each entry's class and string value, and
 * onBindViewHolder checks the same markers again to choose which set* method fills the row.
 * Amounts come from the shared NewBookingServices and are prefixed with a currency symbol read
 * once from settings. When a GetQuoteActivity is given, attribute rows show an edit link that
 * moves its pager back to that attribute.
 */
package au.jallemex.customer.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingServiceProducts;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.customer.activity.GetQuoteActivity;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QuoteEstimateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Entries in display order. A String is a marker ("header", "price", "extraChangeItem", the
     * discount name, or any other text for the footer); any other entry is a product or an
     * attribute.
     */
    private List<Serializable> mDataSet;

    /**
     * View type codes. Plain item rows use the literal 1, and products get PRODUCT_ITEM, which
     * onCreateViewHolder also inflates as an item row.
     */
    private final int HEADER_ITEM = 0;
    private final int FOOTER_ITEM = 2;
    private final int PRODUCT_ITEM = 3;

    /**
     * May be null; attribute and discount rows then hide the edit link and drop the divider on the
     * last row.
     */
    private GetQuoteActivity activity;

    /**
     * Passed through CustomerUtils.fromHtml before each use as an amount prefix.
     */
    private String currency_symbol;

    /**
     * Source of every amount and of the quantity row text, read at bind time, so rows show its
     * values as of their last bind.
     */
    private NewBookingServices bookingService;

    public QuoteEstimateAdapter(List<Serializable> dataset, NewBookingServices bookingService, GetQuoteActivity activity) {

        this.mDataSet = dataset;
        this.activity = activity;
        this.bookingService = bookingService;


        // Read only once here, so a symbol changed later is not seen by this adapter; a missing
        // key gives an empty prefix.
        SharedPreferences sp = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        currency_symbol = sp.getString("currency_symbol", "");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder mHolder;
        // Every type other than header and footer, both 1 and PRODUCT_ITEM, gets the item layout.
        if (viewType == HEADER_ITEM) {//if header tab
            View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.customer_attribute_estimate_header, parent, false);
            mHolder = new HeaderViewHolder(view);
        } else if (viewType == FOOTER_ITEM) {
            View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.customer_attribute_estimate_footer, parent, false);
            mHolder = new FooterViewHolder(view);
        } else {
            View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.customer_attribute_selected_item, parent, false);
            mHolder = new ItemViewHolder(view);
        }

        return mHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Order matters: products and the three known markers are checked first, and any other
        // entry in an item row is cast to ContractorAttribute.
        if (holder instanceof ItemViewHolder) {

            if (mDataSet.get(position) instanceof BookingServiceProducts) {
                BookingServiceProducts serviceProduct = (BookingServiceProducts) mDataSet.get(position);
                ItemViewHolder item_holder = (ItemViewHolder) holder;
                // Each branch resets the divider to visible because a recycled holder may still
                // have it hidden from an earlier last-row bind.
                item_holder.divider.setVisibility(View.VISIBLE);
                setServiceProducts(item_holder, serviceProduct);

            } else if (mDataSet.get(position) instanceof String && ((String) mDataSet.get(position)).trim().equalsIgnoreCase("price")) {
                ItemViewHolder item_holder = (ItemViewHolder) holder;
                item_holder.divider.setVisibility(View.VISIBLE);
                setPrice(item_holder);

            } else if (mDataSet.get(position) instanceof String && ((String) mDataSet.get(position)).trim().equalsIgnoreCase("extraChangeItem")) {
                ItemViewHolder item_holder = (ItemViewHolder) holder;
                item_holder.divider.setVisibility(View.VISIBLE);
                setExtraCharge(item_holder);

            } else if (mDataSet.get(position) instanceof String && ((String) mDataSet.get(position)).trim().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.service_discount_variable_name))) {
                ItemViewHolder item_holder = (ItemViewHolder) holder;
                item_holder.divider.setVisibility(View.VISIBLE);
                setDiscount(item_holder, position);

            } else {

                // Reached by entries that are neither products nor known markers, which
                // getItemViewType also mapped to item rows.
                ContractorAttribute cAttribute = (ContractorAttribute) mDataSet.get(position);

                ItemViewHolder item_holder = (ItemViewHolder) holder;
                item_holder.divider.setVisibility(View.VISIBLE);
                setDateValues(item_holder, cAttribute, position);

            }
        } else if (holder instanceof FooterViewHolder) {

            FooterViewHolder footer_holder = (FooterViewHolder) holder;
            setFooterData(footer_holder);

        } else {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

            // The header repeats the estimate total in precision5, as the footer does.
            String total = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision5.format(bookingService.getTotal());
            headerViewHolder.tv_total.setText(total);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Matching here ignores case but does not trim, while bind also trims. E.g. "Price" gives
        // 1, and an unknown string such as "footer" gives FOOTER_ITEM.
        if (mDataSet.get(position) instanceof String) {

            String type = (String) mDataSet.get(position);

            if (type.equalsIgnoreCase("header")) {
                return HEADER_ITEM;
            } else if (type.equalsIgnoreCase("price")) {
                return 1;
            } else if (type.equalsIgnoreCase("extraChangeItem")) {
                return 1;

            } else if (type.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.service_discount_variable_name))) {
                return 1;
            } else {
                return FOOTER_ITEM;
            }
        } else if (mDataSet.get(position) instanceof BookingServiceProducts) {
            return PRODUCT_ITEM;
        }
        // Any other entry, such as a ContractorAttribute, is a plain item row.
        return 1;
    }


    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Fills an attribute row whose title and value text depend on the attribute type. Its edit
     * link returns the quote pager to the page where the attribute was chosen.
     */
    private void setDateValues(ItemViewHolder item_holder, final ContractorAttribute cAttribute, int position) {
        if (activity == null) {
            item_holder.tv_edit.setVisibility(View.GONE);

            // Only the last entry drops its divider; e.g. with 6 entries, position 5 hides it.
            if ((mDataSet.size() - 1) == position) {
                item_holder.divider.setVisibility(View.GONE);
            } else {
                item_holder.divider.setVisibility(View.VISIBLE);
            }

        } else {
            item_holder.tv_edit.setVisibility(View.VISIBLE);
            item_holder.divider.setVisibility(View.VISIBLE);
        }

        // The edit link moves the pager to the attribute's page and asks the host activity to hide
        // the quote price.
        item_holder.tv_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cAttribute != null) {
                    activity.view_pager.setCurrentItem(cAttribute.getPosition_in_pager());
                }
                activity.hideQuotePrice();
            }
        });


        //set data in text view as per type
        switch (cAttribute.getContractor_attribute_type()) {
            case text_input: {
                // The quantity attribute is shown from the booking service's charge settings
                // rather than from the attribute's own value.
                if (cAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_quantity))) {
                    String title = "";
                    String value = "";


                    //set Label
                    if (bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                        if (!bookingService.getUnitLabel().equalsIgnoreCase("")) {
                            title = bookingService.getUnitLabel();
                        } else {
                            title = MainApplication.sLastActivity.getString(R.string.service_rate);
                        }

                    } else if (bookingService.getChargeBY() == ContractorServices.ChargeBY.time) {
                        if (!bookingService.getUnitLabel().equalsIgnoreCase("")) {
                            title = bookingService.getUnitLabel();
                        } else {
                            title = MainApplication.sLastActivity.getString(R.string.time_required);
                        }

                    } else {
                        title = MainApplication.sLastActivity.getString(R.string.Quantity);
                    }


                    //set value
                    if (bookingService.getChargeBY() == ContractorServices.ChargeBY.time) {

                        String sizeUnit = bookingService.getSizeUnit();
                        sizeUnit = Utils.capitalizeEachWord(sizeUnit);
                        value = CustomerUtils.precision.format(bookingService.getSize()) + " " + sizeUnit;

                    } else {
                        if (bookingService.isCountable()) {
                            value = "" + (int) bookingService.getSize();
                        } else if (bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                            value = bookingService.getSelectedServiceRateTitle();
                        } else {
                            String sizeUnit = bookingService.getSizeUnit();
                            value = CustomerUtils.precision.format(bookingService.getSize()) + " " + sizeUnit;
                        }
                    }

                    item_holder.tv_title.setText(title);
                    item_holder.tv_value.setText(value);

                } else {
                    item_holder.tv_title.setText(cAttribute.getContractor_attribute_name());
                    StringBuilder sb = new StringBuilder();
                    sb.append(cAttribute.getContractor_attribute_default_value());


                    //this is for add extra cost of attribute value
                    if (cAttribute.getCost() != null && !cAttribute.getCost().trim().isEmpty() && !cAttribute.getCost().equalsIgnoreCase("0")) {
                        sb.append(" (+ ");
                        sb.append(cAttribute.getCost());
                        sb.append(")");
                    }

                    item_holder.tv_value.setText(sb);
                }


                break;
            }
            case checkbox: {
                item_holder.tv_title.setText(cAttribute.getContractor_attribute_name());

                StringBuilder sb = new StringBuilder();

                // Only "1", in any case, counts as checked; any other value, an empty one
                // included, shows no.
                if (cAttribute.getContractor_attribute_default_value().equalsIgnoreCase("1")) {
                    sb.append(MainApplication.sLastActivity.getString(R.string.yes));
                } else {
                    sb.append(MainApplication.sLastActivity.getString(R.string.no));
                }

                if (cAttribute.getCost() != null && !cAttribute.getCost().trim().isEmpty() && !cAttribute.getCost().equalsIgnoreCase("0")) {
                    sb.append(" (+ ");
                    sb.append(cAttribute.getCost());
                    sb.append(")");

                }

                item_holder.tv_value.setText(sb);
                break;
            }
            case multiselect:
            case set: {
                item_holder.tv_title.setText(cAttribute.getContractor_attribute_name());
                StringBuilder sb = new StringBuilder();

                // A null list leaves the value empty. Values are joined by newlines with no
                // trailing one.
                if (cAttribute.getContractorAttributeListValue() != null) {
                    List<ContractorAttributeListValue> list = new ArrayList<>(cAttribute.getContractorAttributeListValue());

                    for (int i = 0; i < list.size(); i++) {

                        ContractorAttributeListValue contractorAttributeListValue = list.get(i);
                        sb.append(contractorAttributeListValue.getAttribute_value());

                        if (contractorAttributeListValue.getCost() != null && !contractorAttributeListValue.getCost().trim().isEmpty() && !contractorAttributeListValue.getCost().equalsIgnoreCase("0")) {

                            // This branch writes the cost as " ( +" + cost + ")"; e.g. Small (cost
                            // "0") and Large (cost "10") give "Small\nLarge ( +10)".
                            sb.append(" ( +");
                            sb.append(contractorAttributeListValue.getCost());
                            sb.append(")");
                        }

                        if (i < list.size() - 1) {
                            sb.append("\n");
                        }
                    }

                }
                item_holder.tv_value.setText(sb);
                break;
            }
            case dropdown:
            // These types are joined the same way as multiselect and set, but the cost uses the "
            // (+ " form, e.g. "Large (+ 10)".
            case Enum: {
                item_holder.tv_title.setText(cAttribute.getContractor_attribute_name());
                StringBuilder sb = new StringBuilder();

                if (cAttribute.getContractorAttributeListValue() != null) {
                    List<ContractorAttributeListValue> list = new ArrayList<>(cAttribute.getContractorAttributeListValue());

                    for (int i = 0; i < list.size(); i++) {

                        ContractorAttributeListValue contractorAttributeListValue = list.get(i);
                        sb.append(contractorAttributeListValue.getAttribute_value());


                        if (contractorAttributeListValue.getCost() != null && !contractorAttributeListValue.getCost().trim().isEmpty() && !contractorAttributeListValue.getCost().equalsIgnoreCase("0")) {

                            sb.append(" (+ ");
                            sb.append(contractorAttributeListValue.getCost());
                            sb.append(")");
                        }


                        if (i < list.size() - 1) {
                            sb.append("\n");
                        }
                    }

                }


                item_holder.tv_value.setText(sb);
                break;
            }
            // Other types show the default value with its cost, as non-quantity text input does.
            default: {
                StringBuilder sb = new StringBuilder();
                sb.append(cAttribute.getContractor_attribute_default_value());

                //this is for add extra cost of attribute value
                if (cAttribute.getCost() != null && !cAttribute.getCost().trim().isEmpty() && !cAttribute.getCost().equalsIgnoreCase("0")) {
                    sb.append(" (+ ");
                    sb.append(cAttribute.getCost());
                    sb.append(")");
                }

                item_holder.tv_title.setText(cAttribute.getContractor_attribute_name());
                item_holder.tv_value.setText(sb);
                break;
            }
        }
    }

    /**
     * Product rows hide the edit link and show the product name with its subtotal. A failure is
     * reported to Crashlytics, and the row keeps whatever it had been given so far.
     */
    private void setServiceProducts(ItemViewHolder item_holder, BookingServiceProducts serviceProduct) {
        try {
            item_holder.tv_edit.setVisibility(View.GONE);
            item_holder.tv_title.setText(serviceProduct.getProduct());


            String subTotal = String.format("%s", CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format(serviceProduct.getSubTotal()));

            item_holder.tv_value.setText(subTotal);

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Shows the temporary total discount, with the same divider rule as attribute rows, because
     * the discount row may come last.
     */
    private void setDiscount(ItemViewHolder item_holder, int position) {
        try {
            item_holder.tv_edit.setVisibility(View.GONE);

            if (activity == null) {

                if ((mDataSet.size() - 1) == position) {
                    item_holder.divider.setVisibility(View.GONE);
                } else {
                    item_holder.divider.setVisibility(View.VISIBLE);
                }

            } else {
                item_holder.divider.setVisibility(View.VISIBLE);
            }

            item_holder.tv_title.setText(MainApplication.sLastActivity.getResources().getString(R.string.discount_));
            item_holder.tv_value.setText(String.format("%s", CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format(bookingService.getTempTotalDiscount())));

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

    }

    /**
     * Shows the temporary extra charge in precision format; it has no edit link.
     */
    private void setExtraCharge(ItemViewHolder item_holder) {
        try {
            item_holder.tv_edit.setVisibility(View.GONE);
            item_holder.tv_title.setText(MainApplication.sLastActivity.getResources().getString(R.string.extra_charge));
            item_holder.tv_value.setText(String.format("%s", CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format(bookingService.getTempExtraCharge())));

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

    }


    /**
     * Shows the service price under the standard cost label; it has no edit link.
     */
    private void setPrice(ItemViewHolder item_holder) {
        try {
            item_holder.tv_edit.setVisibility(View.GONE);
            item_holder.tv_title.setText(MainApplication.sLastActivity.getResources().getString(R.string.standard_cost));
            item_holder.tv_value.setText(String.format("%s", CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format(bookingService.getPrice())));

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

    }

    /**
     * The subtotal, tax amount and total use precision5, while the tax rate in the label uses
     * precision.
     */
    private void setFooterData(FooterViewHolder item_holder) {
        String subTotal = "";
        String tax = "";

        String total = "";
        String total_tax = "";

        subTotal = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision5.format(bookingService.getSubTotal());
        tax = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision5.format(bookingService.getTaxRate().getService_tax());
        total = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision5.format(bookingService.getTotal());


        // include_tax picks the include-tax or total-tax label, and the rate is then appended as "
        // (" + formatted rate + "%)".
        if (activity.include_tax) {
            total_tax = activity.getString(R.string.include_tax);
        } else {
            total_tax = activity.getString(R.string.total_tax_with);
        }


        total_tax += " (" + CustomerUtils.precision.format(bookingService.getTaxRate().getTaxRateValue()) + "%)";

        item_holder.tv_sub_total.setText(subTotal);
        item_holder.tv_GST.setText(tax);
        item_holder.tv_gst_label.setText(total_tax);
        item_holder.tv_estimate_total.setText(total);

    }

    /**
     * Holder for the header row, which only shows the estimate total.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView tv_total;

        private HeaderViewHolder(View itemView) {
            super(itemView);
            tv_total = (TextView) itemView.findViewById(R.id.tv_total);
        }

    }

    /**
     * Holder for the footer row; setFooterData fills the subtotal, tax amount, tax label and
     * total.
     */
    private class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView tv_sub_total;
        TextView tv_gst_label;
        TextView tv_GST;
        TextView tv_estimate_total;
        TextView tv_sub_total_label;

        private FooterViewHolder(View itemView) {
            super(itemView);
            tv_sub_total = (TextView) itemView.findViewById(R.id.tv_sub_total);
            tv_gst_label = (TextView) itemView.findViewById(R.id.tv_gst_label);
            tv_GST = (TextView) itemView.findViewById(R.id.tv_GST);
            tv_estimate_total = (TextView) itemView.findViewById(R.id.tv_estimate_total);
            tv_sub_total_label = (TextView) itemView.findViewById(R.id.tv_sub_total_label);
        }

    }

    /**
     * Shared by attribute, price, extra charge, discount and product rows. Each set* method sets
     * tv_edit's visibility itself because holders are recycled across those kinds.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView tv_title;
        TextView tv_value;
        TextView tv_edit;
        View divider;

        private ItemViewHolder(View itemView) {
            super(itemView);
            tv_title = (TextView) itemView.findViewById(R.id.tv_title);
            tv_value = (TextView) itemView.findViewById(R.id.tv_value);
            tv_edit = (TextView) itemView.findViewById(R.id.tv_edit);
            divider = (View) itemView.findViewById(R.id.divider);
        }

    }
}
