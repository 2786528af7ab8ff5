/*
 * Fills a ListView (this is a BaseAdapter) with one row per BookingService, reusing a
 * RecyclerView.ViewHolder subclass as each row's tag. Every row shows the service name and gets a
 * click handler. The handler lets the logged-in contractor edit only their own services, first
 * loading the contractor's services on a background thread when the local table is empty. When the
 * service is not free and the user may see billing data, the row also shows a price breakdown:
 * product lines, price × quantity, attribute text, extra charge, minimum price, discount and
 * total. Inflating, strings and screen metrics all come from MainApplication.sLastActivity, and
 * one shared product list is refilled on every bind.
 */
package au.jallemex.app.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.BookingServiceProducts;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.db.table.ServiceAttribute;
import au.jallemex.app.db.table.ServiceAttributeValue;
import au.jallemex.app.fragment.bookingdetials.finishJob.ServicesBookingDetailsFragment;
import au.jallemex.app.interfaces.FinishJobCallBack;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class FinishJobServicesRecyclerViewAdapter extends BaseAdapter {

    // Declare Variables
    private List<BookingService> bookingServiceList = new ArrayList<>();
    /**
     * Receives openEditServices when an edit is allowed; when it is null, a click that passes
     * every check does nothing.
     */
    private FinishJobCallBack listener;
    private ServicesBookingDetailsFragment servicesBookingDetailsFragment;
    /**
     * A single scratch list shared by all rows. Each bind clears and refills it, so it holds valid
     * data only during one onBindViewHolder call.
     */
    private ArrayList<BookingServiceProducts> bookingServiceProducts = new ArrayList<>();

    /**
     * The list is kept by reference, and the click handler passes this same list to
     * openEditServices.
     */
    public FinishJobServicesRecyclerViewAdapter(List<BookingService> bookingServiceList, FinishJobCallBack listener, ServicesBookingDetailsFragment servicesBookingDetailsFragment) {
        this.bookingServiceList = bookingServiceList;
        this.listener = listener;
        this.servicesBookingDetailsFragment = servicesBookingDetailsFragment;
    }

    @Override
    public int getCount() {
        return bookingServiceList.size();
    }

    @Override
    public Object getItem(int position) {
        return bookingServiceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new row is inflated and its holder is stored in the tag. A reused row takes its holder
        // back from the tag. In both cases the row is fully bound again for the new position.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(MainApplication.sLastActivity);
            convertView = inflater.inflate(R.layout.row_recycleview_billing_today_process, parent, false);
            DetailsViewHolder detailsViewHolder = new DetailsViewHolder(convertView);
            convertView.setTag(detailsViewHolder);
            onBindViewHolder(detailsViewHolder, position);
        } else {
            onBindViewHolder((DetailsViewHolder) convertView.getTag(), position);

        }
        return convertView;
    }

    /**
     * Called only from getView and not by RecyclerView. The cast means the holder must be one
     * created by this adapter.
     */
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        final BookingService bookingService = this.bookingServiceList.get(position);
        final DetailsViewHolder holder = (DetailsViewHolder) viewHolder;

        // Edit flow: the service must belong to the logged-in contractor and must still be among
        // that contractor's stored services. Otherwise an "edit denied" dialog explains why.
        holder.ll_service_details_billing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bookingService.getContractor_id() == MainApplication.getLoginUser().getUser_id()) {
                    // An empty local table is filled from the server first, which needs a
                    // connection. A filled table is checked at once on the UI thread.
                    boolean isContractorServiceEmpty = ContractorServices.IsContractorServiceEmpty();
                    if (isContractorServiceEmpty) {
                        if (MainApplication.isConnected) {
                            // Runs on a worker thread in three steps: show the progress bar on the
                            // UI thread, fetch and save contractor services on this thread, then
                            // check the service on the UI thread. Either UI step is skipped if
                            // sLastActivity is null at that moment.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    if (MainApplication.sLastActivity != null) {
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    holder.pb_progress.setVisibility(View.VISIBLE);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                }
                                            }
                                        });
                                    }

                                    HelloActivity.saveContractorServices();

                                    if (MainApplication.sLastActivity != null) {
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // A null lookup means the booked service is not
                                                    // among the contractor's saved services, so editing
                                                    // is refused.
                                                    ContractorServices contractorServices = ContractorServices.getByID(bookingService.getServiceID());
                                                    if (listener != null) {
                                                        if (contractorServices != null) {
                                                            listener.openEditServices(bookingService, bookingServiceList);
                                                        } else {
                                                            MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.edit_denied),
                                                                    MainApplication.sLastActivity.getString(R.string.sorry_this_service_no_longer_belongs_to_you));
                                                        }
                                                    }
                                                    holder.pb_progress.setVisibility(View.GONE);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                }
                                            }
                                        });
                                    }
                                }
                            }).start();
                        } else {
                            // With no connection and no local services, only an offline message is
                            // shown and no edit opens.
                            MsgWrapper.MsgInternetIsOfflineBookingService();
                        }
                    } else {
                        // This path runs synchronously with no progress bar, since nothing needs
                        // to be fetched.
                        if (listener != null) {
                            ContractorServices contractorServices = ContractorServices.getByID(bookingService.getServiceID());
                            if (contractorServices != null) {
                                listener.openEditServices(bookingService, bookingServiceList);
                            } else {
                                MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.edit_denied),
                                        MainApplication.sLastActivity.getString(R.string.sorry_this_service_no_longer_belongs_to_you));
                            }
                        }
                    }
                } else {
                    MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.edit_denied),
                            MainApplication.sLastActivity.getString(R.string.edit_denied_service_other_contractor));
                }
            }
        });
        holder.tv_service_name.setText(bookingService.getService_name());

        // Refilled from this row's service so the product section below reflects only this row.
        bookingServiceProducts.clear();
        if (bookingService != null) {
            bookingServiceProducts.addAll(bookingService.getBookingServiceProducts());
        }

        // The breakdown appears only when the service is not free and the logged-in user has the
        // billing-info flag. Otherwise ll_service_price is hidden and none of its views are
        // updated.
        if (!bookingService.getIs_free()) {
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                holder.ll_service_price.setVisibility(View.VISIBLE);
                // Sum of product subtotals, which is added to the service total at the end.
                double product_subTotal = 0.0;
                try {
                    if (!bookingServiceProducts.isEmpty()) {
                        holder.ll_product.setVisibility(View.VISIBLE);
                        // Clears product rows left from a previous bind of a recycled row before
                        // adding this row's products.
                        holder.ll_product.removeAllViews();
                        for (int j = 0; j < bookingServiceProducts.size(); j++) {
                            product_subTotal += bookingServiceProducts.get(j).getSubTotal();
                            LayoutInflater inflater = (LayoutInflater) MainApplication.sLastActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            // Inflate the additional item layout
                            View rowView = inflater.inflate(R.layout.item_product, null);
                            TextView tv_product_name = (TextView) rowView.findViewById(R.id.tv_product_name);
                            TextView tv_product_value = (TextView) rowView.findViewById(R.id.tv_product_value);

                            tv_product_name.setText(bookingServiceProducts.get(j).getProduct());
                            tv_product_value.setText(Utils.setCurrency() + Utils.precision.format(bookingServiceProducts.get(j).getSubTotal()));

                            // Each product row is appended at the end at full width.
                            holder.ll_product.addView(rowView, holder.ll_product.getChildCount(),
                                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        }
                    } else {
                        holder.ll_product.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                double price = 0;
                double quantity = 0;

                // A unit name stored as the "unit_price" attribute of this booking service, used
                // as the suffix after the quantity.
                String unitName = ServiceAttributeValue.getServiceAttributeIDByName("unit_price", bookingService.getId());
                try {
                    // Thousands separators are removed before parsing, so "1,250.50" becomes
                    // 1250.50. Quantity is parsed first, so if the price fails to parse, quantity
                    // keeps its value and price stays 0.
                    quantity = Utils.tokenizeNumber(bookingService.getQuantity().replaceAll(",", ""));
                    price = Utils.tokenizeNumber(bookingService.getUnit_price().replaceAll(",", ""));

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

                // One-off charges hide both the "price × quantity" line and the amount.
                if (bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                    holder.tv_quantity_price.setText("");
                    holder.tv_quantity_price.setVisibility(View.GONE);
                    holder.tv_amount.setVisibility(View.GONE);
                } else {
                    holder.tv_quantity_price.setVisibility(View.VISIBLE);
                    holder.tv_amount.setVisibility(View.VISIBLE);

                    // The suffix comes from the stored unit name, otherwise from a unit found in
                    // the quantity text, otherwise it is a single space. For example, unit "hours"
                    // gives " hours".
                    String unit = " ";
                    if (!unitName.trim().equalsIgnoreCase("")) {
                        unit = " " + (unitName.trim());
                    } else {
                        String quantityUnit = Utils.getUnitFromPriceQuantity(bookingService.getQuantity()).trim();
                        if (!quantityUnit.equalsIgnoreCase("")) {
                            unit = " " + (quantityUnit.trim());
                        }
                    }

                    // Countable services that are not charged by time show the quantity truncated
                    // to an int, so 2.7 shows as 2. All other cases format it with
                    // Utils.precision.
                    if (bookingService.getChargeBY() != ContractorServices.ChargeBY.time) {
                        if (bookingService.isCountable()) {

                            holder.tv_quantity_price.setText(Utils.fromHtml(Utils.setCurrency() + Utils.precision.format(price) + " x " + (int) quantity + unit));
                        } else {
                            holder.tv_quantity_price.setText(Utils.fromHtml(Utils.setCurrency() + Utils.precision.format(price) + " x " + Utils.precision.format(quantity) + unit));
                        }
                    } else {

                        holder.tv_quantity_price.setText(Utils.fromHtml(Utils.setCurrency() + Utils.precision.format(price) + " x " + Utils.precision.format(quantity) + unit));
                    }
                }

                // Screen width in pixels, used below to cut long attribute values.
                DisplayMetrics displaymetrics = new DisplayMetrics();
                MainApplication.sLastActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                int screenwidth = displaymetrics.widthPixels;
                String discountType = "";
                String attribute = "";
                double extraChargeDouble = 0.0;
                double promoDiscount = 0.0;
                double discountValue = 0;
                // Each attribute can supply a promo discount, a line of visible text, a discount
                // type, a discount value or an extra charge. These are all gathered before the
                // totals are computed.
                for (ServiceAttribute serviceAttribute : bookingService.getServiceAttributes()) {
                    if (serviceAttribute.getServiceAttributeVariableName().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_discount))) {
                        if (serviceAttribute.getServiceAttributeValues() != null && !serviceAttribute.getServiceAttributeValues().isEmpty()) {
                            List<ServiceAttributeValue> serviceAttributeValues = new ArrayList<>(serviceAttribute.getServiceAttributeValues());
                            for (ServiceAttributeValue value : serviceAttributeValues) {
                                // Each value replaces the one before, so the last value of the
                                // discount attribute becomes promoDiscount.
                                promoDiscount = Utils.tokenizeNumber(value.getValue());
                            }
                        }
                    }
                    // Hidden attributes add no text or charges, but the check above can still take
                    // promoDiscount from one.
                    if (!serviceAttribute.is_hidden()) {
                        List<ServiceAttributeValue> serviceAttributeValues = new ArrayList<>(serviceAttribute.getServiceAttributeValues());

                        if (serviceAttributeValues.size() > 0) {

                            for (ServiceAttributeValue value : serviceAttributeValues) {
                                String attributename = value.getService_attribute().getServiceAttrubuteName();
                                String variablename = value.getService_attribute().getServiceAttributeVariableName();
                                String value1;
                                switch (value.getService_attribute().getViewTypeContractor()) {
                                    case Enum:
                                    case dropdown:
                                        // Non-empty dropdown or enum values are appended one per
                                        // line. The discount-type attribute is left out because it
                                        // sets discountType instead.
                                        if (value.getValue() != null && !value.getValue().equalsIgnoreCase("")
                                                && !variablename.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.service_discount_type_variable_name))) {
                                            value1 = value.getValue();
                                            Paint textPaint = new Paint();
                                            textPaint.setTextSize(holder.tv_attribute.getTextSize());
                                            // Text as wide as the screen or wider is cut to about
                                            // twice the screen width divided by the text size,
                                            // less three, with an ellipsis added. For example,
                                            // 1080 px at 40 px text keeps 51 characters. A value
                                            // shorter than that length is kept whole.
                                            if (textPaint.measureText(value.getValue()) >= screenwidth) {
                                                int endIndex = (int) ((screenwidth * 2) / holder.tv_attribute.getTextSize());
                                                value1 = value.getValue().subSequence(0, Math.min(endIndex - 3, value.getValue().length())) + "\u2026";
                                            }
                                            attribute = attribute.concat(value1 + "\n");
                                        }
                                        if (variablename.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.service_discount_type_variable_name))) {
                                            // Any value other than "%" makes the discount a fixed
                                            // amount shown with the currency symbol.
                                            if (!value.getValue().equalsIgnoreCase("%")) {
                                                discountType = Utils.setCurrency().toString();
                                            } else {
                                                discountType = "%";
                                            }
                                        }
                                        break;
                                    case multiselect:
                                    case set:
                                        if (value.getValue() != null && !value.getValue().equalsIgnoreCase("")) {
                                            try {
                                                // The value is a JSON array of objects, each with a
                                                // "value" key, and each non-empty item becomes its
                                                // own line. A parse error stops at that item, but
                                                // lines already appended stay.
                                                JSONArray jsonArray = new JSONArray(value.getValue());

                                                for (int j = 0; j < jsonArray.length(); j++) {
                                                    value1 = jsonArray.getJSONObject(j).getString("value");
                                                    Paint textPaint = new Paint();
                                                    textPaint.setTextSize(holder.tv_attribute.getTextSize());
                                                    if (textPaint.measureText(value1) >= screenwidth) {
                                                        // The same cut as for dropdown values, applied to
                                                        // each array item.
                                                        int endIndex = (int) ((screenwidth * 2) / holder.tv_attribute.getTextSize());
                                                        value1 = value1.subSequence(0, Math.min(endIndex - 3, value1.length())) + "\u2026";
                                                    }
                                                    if (!value1.isEmpty()) {
                                                        attribute = attribute.concat(value1 + "\n");
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        break;
                                    case text_input:
                                        // The discount field sets discountValue, with "" or "0"
                                        // giving 0. The ll_discount visibility set here is
                                        // replaced later by the total-discount check.
                                        if (variablename.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.service_discount_variable_name))) {
                                            if (value.getValue() != null && !value.getValue().equalsIgnoreCase("") && !value.getValue().equalsIgnoreCase("0")) {
                                                discountValue = Utils.tokenizeNumber(value.getValue());
                                            } else {
                                                discountValue = 0;
                                            }
                                            holder.ll_discount.setVisibility(View.VISIBLE);
                                        } else {
                                            holder.ll_discount.setVisibility(View.GONE);
                                        }
                                        // The extra charge is stored for the subtotal and is shown
                                        // only when it is above 0.
                                        if (value.getService_attribute().getServiceAttributeVariableName().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.extra_charge_variable_name))) {
                                            double extra_charge = Utils.tokenizeNumber(value.getValue());
                                            extraChargeDouble = extra_charge;
                                            if (extra_charge > 0) {
                                                String extraCharge = Utils.setCurrency() + Utils.precision.format(extra_charge);
                                                holder.ll_extra_charge.setVisibility(View.VISIBLE);
                                                holder.tv_extra_charge.setText(extraCharge);
                                            } else {
                                                holder.ll_extra_charge.setVisibility(View.GONE);
                                            }
                                        }
                                }
                            }

                        }
                    }

                }

                // Base charge before the extra charge, any minimum price and products.
                double subTotal = quantity * price;

                double min_price = bookingService.getMin_price();

                // The extra charge is added to the subtotal, though the amount line shows price ×
                // quantity without it.
                subTotal = (subTotal + extraChargeDouble);
                // The amount shows price x quantity without the extra charge
                String serviceAmount = Utils.setCurrency() + Utils.precision.format(price * quantity);
                String min_price_ = Utils.setCurrency() + Utils.precision.format(min_price);

                // pp is the subtotal less the promo discount and is the base for a percentage
                // discount.
                double pp = subTotal - promoDiscount;
                holder.tv_amount.setText(serviceAmount);

                // The minimum price replaces the subtotal when the subtotal is at or below it and
                // the service opts in with 1. For example, price 20 × 3 = 60, no extra charge,
                // minimum 80: the subtotal becomes 80 and pp becomes 80 minus the promo.
                if (subTotal <= min_price && bookingService.getConsider_min_price() == 1) {
                    subTotal = (min_price);
                    pp = subTotal - promoDiscount;
                    holder.ll_min_price.setVisibility(View.VISIBLE);
                } else {
                    holder.ll_min_price.setVisibility(View.GONE);
                }
                // The text is always set but is visible only when the minimum-price row is shown.
                holder.tv_min_price.setText(min_price_);

                // The discount row is shown when either part is non-zero.
                double tot_service_discount = discountValue + promoDiscount;

                if (tot_service_discount != 0) {
                    String discount;
                    String discountName;
                    // With "%", the shown discount is pp × discountValue / 100 plus the promo. For
                    // example, subtotal 110 with promo 10 gives pp 100, and 5% shows 5 + 10 = 15.
                    // Otherwise the two amounts are simply added.
                    if (discountType.equalsIgnoreCase("%")) {
                        discountName = MainApplication.sLastActivity.getString(R.string.discount_);
                        discount = Utils.setCurrency() + Utils.precision.format(((pp * discountValue) / 100 + promoDiscount));
                    } else {
                        discountName = MainApplication.sLastActivity.getString(R.string.discount_);
                        discount = Utils.setCurrency() + Utils.precision.format(tot_service_discount);
                    }
                    holder.tv_discount_name.setText(discountName);
                    holder.tv_discount.setText(discount);
                    holder.ll_discount.setVisibility(View.VISIBLE);
                } else {
                    holder.ll_discount.setVisibility(View.GONE);
                }


                // The total adds products to the adjusted subtotal; the discount shown above is
                // displayed but not subtracted here.
                double Service_Total = subTotal + product_subTotal;
                if (!bookingService.getIs_free()) {
                    String Total = Utils.setCurrency() + Utils.precision.format(Service_Total);
                    holder.tv_total.setText(Total);
                } else {
                    holder.tv_total.setText("");
                }


                // Trimming drops the trailing newline, and an empty result hides the attribute
                // row.
                holder.tv_attribute.setText(attribute.trim());
                if (attribute.trim().equalsIgnoreCase("")) {
                    holder.ll_attribute.setVisibility(View.GONE);
                } else {
                    holder.ll_attribute.setVisibility(View.VISIBLE);
                }
            } else {
                holder.ll_service_price.setVisibility(View.GONE);
            }
        } else {
            holder.ll_service_price.setVisibility(View.GONE);
        }
    }

    /**
     * Caches the row's views and is stored as the row's tag, so a reused row skips the lookups.
     */
    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_total;
        private TextView tv_service_name;
        private TextView tv_attribute;
        private TextView tv_quantity_price;
        private TextView tv_min_price;
        private TextView tv_amount;
        private TextView tv_discount;
        private TextView tv_extra_charge;
        private ViewGroup ll_discount;
        private ViewGroup ll_attribute;
        private ViewGroup ll_service_details_billing;
        private ViewGroup ll_min_price;
        private ViewGroup ll_extra_charge;
        CardView row_bookingdetails_service_cardview;
        private ViewGroup ll_product;
        private ViewGroup ll_service_price;
        private TextView tv_discount_name;
        private ProgressBar pb_progress;

        private DetailsViewHolder(View view) {
            super(view);
            tv_total = (TextView) view.findViewById(R.id.tv_total);
            tv_min_price = (TextView) view.findViewById(R.id.tv_min_price);
            tv_service_name = (TextView) view.findViewById(R.id.tv_service_name);
            tv_attribute = (TextView) view.findViewById(R.id.tv_attribute);
            tv_discount = (TextView) view.findViewById(R.id.tv_discount);
            tv_amount = (TextView) view.findViewById(R.id.tv_amount);
            tv_quantity_price = (TextView) view.findViewById(R.id.tv_quantity_price);
            ll_discount = (ViewGroup) view.findViewById(R.id.ll_discount);
            ll_attribute = (ViewGroup) view.findViewById(R.id.ll_attribute);
            ll_service_details_billing = (ViewGroup) view.findViewById(R.id.ll_service_details_billing);
            ll_min_price = (ViewGroup) view.findViewById(R.id.ll_min_price);
            row_bookingdetails_service_cardview = (CardView) view.findViewById(R.id.row_bookingdetails_service_cardview);
            ll_product = (ViewGroup) view.findViewById(R.id.ll_product);
            ll_extra_charge = (ViewGroup) view.findViewById(R.id.ll_extra_charge);
            tv_extra_charge = (TextView) view.findViewById(R.id.tv_extra_charge);
            ll_service_price = (ViewGroup) view.findViewById(R.id.ll_service_price);
            tv_discount_name = (TextView) view.findViewById(R.id.tv_discount_name);
            pb_progress = (ProgressBar) view.findViewById(R.id.pb_progress);
        }
    }
}
