/*
 * Shows a priced breakdown of one booking service in the quote flow. Once the view exists, or when
 * refresh is called, it takes the host GetQuoteActivity and runs getPrice on a background thread,
 * which posts the service and its attribute values to the server. The response's totals, discounts
 * and attribute values are written back into the NewBookingServices object, into the attribute
 * list passed in and into the activity's attributesListFinal, so all three are shared state that
 * is changed in place. UI work goes through MainApplication.sLastActivity: a spinner replaces the
 * list while the request runs, then setDataOnAdapter builds the rows for QuoteEstimateAdapter.
 */
package au.jallemex.customer.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.customer.ServiceRates;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingServiceProducts;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.customer.activity.GetQuoteActivity;
import au.jallemex.customer.adapter.QuoteEstimateAdapter;
import au.jallemex.customer.response.CustomerAttributesPricesResponse;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.FormBody;

public class AttributeEstimateFragment extends Fragment {
    /**
     * Root view inflated in onCreateView; setViewWithData finds the list and spinner inside it, so
     * setup can only run after inflation.
     */
    View viewLayout;
    /**
     * Host quote screen that supplies the booking service, both attribute lists, the booking id,
     * the tax flag and the button toggles. Most uses do not check it for null, and the surrounding
     * try blocks catch and record the resulting exceptions.
     */
    private GetQuoteActivity activity;
    private ProgressBar pb_estimate_total;
    private RecyclerView rv_selection;

    /**
     * The activity is kept in a plain field rather than in the arguments bundle, so a fragment
     * recreated by the system has a null activity until setViewWithData takes it from the host.
     */
    public void setData(GetQuoteActivity getQuoteActivity) {
        this.activity = getQuoteActivity;
    }

    /**
     * Hands the activity over through setData instead of the arguments bundle, so only instances
     * built here have it set before onViewCreated.
     */
    public static AttributeEstimateFragment newInstance(GetQuoteActivity getQuoteActivity) {
        AttributeEstimateFragment attributeEstimateFragment = new AttributeEstimateFragment();
        attributeEstimateFragment.setData(getQuoteActivity);
        return attributeEstimateFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        viewLayout = inflater.inflate(R.layout.customer_attribute_estimate_total, container, false);
        return viewLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView has set viewLayout, which setViewWithData depends on.
        setViewWithData();
    }

    /**
     * Wires up the list and starts a price request. If anything throws, such as activity still
     * being null when the host is not a GetQuoteActivity, the error is logged and sent to
     * Crashlytics, and no request is made.
     */
    private void setViewWithData() {
        try {
            // Falls back to the host activity when setData was never called, for example after the
            // system recreates the fragment.
            if (activity == null && getActivity() instanceof GetQuoteActivity) {
                activity = (GetQuoteActivity) getActivity();
            }
            activity.isEditFromEstimateFragment = false;
            rv_selection = viewLayout.findViewById(R.id.rv_selection);
            pb_estimate_total = viewLayout.findViewById(R.id.pb_estimate_total);
            rv_selection.setLayoutManager(new LinearLayoutManager(activity));
            // Turns off nested scrolling, so the list does not handle nested scroll events itself.
            rv_selection.setNestedScrollingEnabled(false);
            // Passes the activity's own bookingService and attributesForSaving, so getPrice and
            // the sort in setDataOnAdapter change those objects directly.
            getPrice(activity.bookingService, activity.attributesForSaving);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * May be called from the worker thread, so the view changes are posted to the UI thread
     * through MainApplication.sLastActivity. If that is null, nothing happens. It hides the list,
     * shows the spinner and disables the activity's save and book-now buttons while prices load.
     */
    private void showProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pb_estimate_total.setVisibility(View.VISIBLE);
                        rv_selection.setVisibility(View.GONE);
                        if (activity != null)
                            activity.disableSaveAndBookNowButton();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Undoes showProgress on the UI thread: hides the spinner, shows the list and enables the
     * buttons again. It runs on the error paths and at the end of setDataOnAdapter. If
     * sLastActivity is null the spinner stays up and the buttons stay disabled.
     */
    private void dismissProgress() {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pb_estimate_total.setVisibility(View.GONE);
                        rv_selection.setVisibility(View.VISIBLE);
                        if (activity != null)
                            activity.enableSaveAndBookNowButton();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            });
    }

    /**
     * Starts a new thread for each call, because the request call below returns its response
     * directly and would otherwise block the caller. It builds the form, sends it, copies the
     * server's figures into newBookingServices and into the matching attributes of both lists,
     * then hands over to setDataOnAdapter on the UI thread.
     */
    public void getPrice(NewBookingServices newBookingServices, List<ContractorAttribute> contractorAttributes) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // When offline, only the no-connection message is shown. The spinner is never
                    // shown and no request is sent.
                    if (MainApplication.isConnected) {
                        showProgress();
                        // Reads the stored customer id, where -1 means none is saved. This needs
                        // sLastActivity to be non-null, or the catch below handles the exception.
                        SharedPreferences prefs = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
                        int customerId = prefs.getInt("customer_id", -1);
                        // An access token on the current new booking takes precedence, and the
                        // customer id from that booking replaces the stored one.
                        if (CustomerUtils.newBooking.getAccessToken() != null) {
                            customerId = CustomerUtils.newBooking.getCustomer_id();
                        }
                        // An empty booking id is sent when activity is null, although the
                        // attributes field below still calls into activity.
                        String bookingId = "";
                        if (activity != null)
                            bookingId = activity.booking_id;
                        FormBody.Builder parameters = new FormBody.Builder();
                        // Each value is sent as a string. The flags consider_min_price=1 and the
                        // four is_*_changed=0 are fixed. Both tax fields become empty strings when
                        // the service has no tax rate, and the attributes are serialised by the
                        // activity's attributesObject.
                        parameters.add("booking_id", "" + bookingId)
                                .add("service_id", "" + newBookingServices.getServiceID())
                                .add("clone", "" + newBookingServices.getClone())
                                .add("rate_id", "" + newBookingServices.getSelectedServiceRateID())
                                .add("quantity", "" + newBookingServices.getSize())
                                .add("unit_price", "" + newBookingServices.getPrice())
                                .add("consider_min_price", "" + 1)
                                .add("is_unit_price_changed", "" + 0)
                                .add("is_extra_charge_changed", "" + 0)
                                .add("is_discount_changed", "" + 0)
                                .add("is_discount_type_changed", "" + 0)
                                .add("tax_rate_id", "" + ((newBookingServices.getTaxRate() != null) ? newBookingServices.getTaxRate().getTaxRateId() : ""))
                                .add("tax_value", "" + ((newBookingServices.getTaxRate() != null) ? newBookingServices.getTaxRate().getTaxRateValue() : ""))
                                .add("city_id", "" + CustomerUtils.newBooking.getBookingCityId())
                                .add("state", "" + CustomerUtils.newBooking.getBookingState())
                                .add("suburb", "" + CustomerUtils.newBooking.getBookingSubUrb())
                                .add("postcode", "" + CustomerUtils.newBooking.getBookingPostCode())
                                .add("attributes", "" + activity.attributesObject(contractorAttributes))
                                .add("new_booking_from_customer", "" + 1);
                        // Sends customer_id only when it is known. Both -1 (nothing stored) and 0
                        // are left out.
                        if (customerId != -1 && customerId != 0) {
                            parameters.add("customer_id", "" + customerId);
                        }
                        // Blocks this worker thread until the server answers.
                        CustomerAttributesPricesResponse response = RequestWrapper.countServiceAndAttributesPrices(parameters);
                        // A null or unauthorised response shows a server error and hides the
                        // progress bar.
                        if (response != null && response.isAuthrezed()) {
                            // Totals and service tax are taken from the server response.
                            if (response.getResult() != null) {
                                // Worked example: total 100.0, products with subtotals 20 and 5,
                                // service tax 12.5. customerTotal is 125. With include_tax the
                                // total stays 125, otherwise it is 137.5. The subtotal is 125 in
                                // both cases.
                                double priceWithOutProduct = response.getResult().getTotal();
                                double tax_value = response.getResult().getService_tax();
                                // Product subtotals are summed on the device and added to the
                                // server total. A null or empty product list adds 0.
                                double allProductPrice = 0;
                                if (newBookingServices.getBookingServiceProducts() != null && newBookingServices.getBookingServiceProducts().size() > 0) {
                                    for (BookingServiceProducts product : newBookingServices.getBookingServiceProducts()) {
                                        allProductPrice = allProductPrice + product.getSubTotal();
                                    }
                                }
                                double customerTotal = priceWithOutProduct + allProductPrice;
                                // When the activity marks prices as tax-inclusive, the service tax
                                // is not added a second time.
                                if (activity.include_tax) {
                                    newBookingServices.setTotal(customerTotal);
                                } else {
                                    newBookingServices.setTotal(customerTotal + tax_value);
                                }
                                newBookingServices.setSubTotal(customerTotal);
                                // The request above allows a null tax rate, so it is checked here.
                                if (newBookingServices.getTaxRate() != null)
                                    newBookingServices.getTaxRate().setService_tax(tax_value);

                                // These stay 0 when the response has no price attributes, so the
                                // matching attributes then get the value "0.0".
                                double price = 0;
                                double quantity = 0;
                                double extra_charge = 0;

                                if (response.getResult().getPrice_attributes() != null) {
                                    // The server gives these as values that tokenizeNumber turns
                                    // into doubles before they are stored and written into
                                    // attributes.
                                    price = CustomerUtils.tokenizeNumber(response.getResult().getPrice_attributes().getPrice());
                                    quantity = CustomerUtils.tokenizeNumber(response.getResult().getPrice_attributes().getQuantity());
                                    extra_charge = CustomerUtils.tokenizeNumber(response.getResult().getPrice_attributes().getExtra_charge());
                                }

                                double price_before_discount = response.getResult().getPrice_before_discount();
                                double total_discount = response.getResult().getTotal_discount();
                                double discount = Utils.tokenizeNumber(response.getResult().getDiscount());
                                double service_price = CustomerUtils.tokenizeNumber(response.getResult().getService_price());
                                double service_discount = response.getResult().getService_discount();
                                int service_discount_type = response.getResult().getService_discount_type();

                                // Stores the server's figures on the service. When getPrice was
                                // given activity.bookingService, as setViewWithData does,
                                // tempTotalDiscount later decides whether
                                // removeAttributesWithNoValues adds a discount row.
                                newBookingServices.setEstimate_hours(response.getResult().getService_time());
                                newBookingServices.setTempPrice(price);
                                newBookingServices.setTempTotalDiscount(total_discount);
                                newBookingServices.setTempSize(quantity);
                                newBookingServices.setTempExtraCharge(extra_charge);
                                newBookingServices.setPrice(service_price);
                                newBookingServices.setPrice_before_discount(price_before_discount);

                                // First pass, over the list that was passed in. Attributes are
                                // matched by variable name, ignoring case, against resource
                                // strings fetched on every iteration, and their values are
                                // replaced by the server numbers as text. For example, a price of
                                // 45.5 becomes "45.5".
                                if (!contractorAttributes.isEmpty()) {
                                    for (int i = 0; i < contractorAttributes.size(); i++) {
                                        ContractorAttribute contractorAttribute = contractorAttributes.get(i);
                                        String contractorAttributeVariableName = contractorAttribute.getContractor_attribute_variable_name();
                                        if (contractorAttributeVariableName.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_price))) {
                                            contractorAttribute.setContractor_attribute_default_value(String.valueOf(price));
                                        } else if (contractorAttributeVariableName.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_quantity))) {
                                            contractorAttribute.setContractor_attribute_default_value(String.valueOf(quantity));
                                        } else if (contractorAttributeVariableName.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.extra_charge_variable_name))) {
                                            contractorAttribute.setContractor_attribute_default_value(String.valueOf(extra_charge));
                                        } else if (contractorAttributeVariableName.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.service_discount_variable_name))) {
                                            contractorAttribute.setContractor_attribute_default_value(String.valueOf(service_discount));
                                        } else if (contractorAttributeVariableName.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.service_discount_type_variable_name))) {
                                            // For the service discount type, this finds the first
                                            // non-deleted option whose id equals the server's
                                            // type. It copies that option's label and id into the
                                            // service, sets the attribute's value to the id and
                                            // keeps only that option. With no match, the attribute
                                            // and the service are left unchanged.
                                            if (contractorAttribute.getContractorAttributeListValue() != null && !contractorAttribute.getContractorAttributeListValue().isEmpty()) {
                                                for (ContractorAttributeListValue attributeListValue : contractorAttribute.getContractorAttributeListValue()) {
                                                    if (!attributeListValue.is_deleted() && attributeListValue.getAttribute_value_id() == service_discount_type) {
                                                        newBookingServices.setDiscount_type(attributeListValue.getAttribute_value());
                                                        newBookingServices.setDiscount_id(attributeListValue.getAttribute_value_id());
                                                        contractorAttribute.setContractor_attribute_default_value(String.valueOf(service_discount_type));
                                                        // Puts a new list on the attribute instead of
                                                        // editing the old one, so the list being looped over
                                                        // is not changed. The loop breaks right after.
                                                        contractorAttribute.setContractorAttributeListValue(new ArrayList<>());
                                                        contractorAttribute.getContractorAttributeListValue().clear();
                                                        contractorAttribute.getContractorAttributeListValue().add(attributeListValue);
                                                        break;
                                                    }
                                                }
                                            }

                                        }
                                    }
                                }
                                // Second pass, over the activity's attributesListFinal, with the
                                // same mapping plus the general discount and discount type. If the
                                // two lists share objects, those objects are written twice with
                                // the same values.
                                if (!activity.attributesListFinal.isEmpty()) {
                                    for (int i = 0; i < activity.attributesListFinal.size(); i++) {
                                        ContractorAttribute contractorAttribute = activity.attributesListFinal.get(i);
                                        String contractorAttributeVariableName = contractorAttribute.getContractor_attribute_variable_name();
                                        if (contractorAttributeVariableName.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_price))) {
                                            contractorAttribute.setContractor_attribute_default_value(String.valueOf(price));
                                        } else if (contractorAttributeVariableName.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_quantity))) {
                                            contractorAttribute.setContractor_attribute_default_value(String.valueOf(quantity));
                                        } else if (contractorAttributeVariableName.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.extra_charge_variable_name))) {
                                            contractorAttribute.setContractor_attribute_default_value(String.valueOf(extra_charge));
                                        } else if (contractorAttributeVariableName.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_discount))) {
                                            contractorAttribute.setContractor_attribute_default_value(String.valueOf(discount));
                                        } else if (contractorAttributeVariableName.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.discount_type_variable_name))) {
                                            if (contractorAttribute.getContractorAttributeListValue() != null && !contractorAttribute.getContractorAttributeListValue().isEmpty()) {
                                                for (ContractorAttributeListValue attributeListValue : contractorAttribute.getContractorAttributeListValue()) {
                                                    // For the general discount type, the option kept is
                                                    // chosen by the attribute's own current value parsed
                                                    // as an int, not by the server. For example, a value
                                                    // of "2" keeps the option with id 2. If parsing
                                                    // fails it falls back to 0, and only an option with
                                                    // id 0 would then match.
                                                    if (!attributeListValue.is_deleted()) {
                                                        int discount_type_fixed = 0;
                                                        try {
                                                            discount_type_fixed = Integer.parseInt(contractorAttribute.getContractor_attribute_default_value());
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        if (attributeListValue.getAttribute_value_id() == discount_type_fixed) {
                                                            contractorAttribute.setContractor_attribute_default_value(String.valueOf(discount_type_fixed));
                                                            contractorAttribute.setContractorAttributeListValue(new ArrayList<>());
                                                            contractorAttribute.getContractorAttributeListValue().clear();
                                                            contractorAttribute.getContractorAttributeListValue().add(attributeListValue);
                                                            break;
                                                        }
                                                    }

                                                }
                                            }
                                        } else if (contractorAttributeVariableName.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.service_discount_variable_name))) {
                                            contractorAttribute.setContractor_attribute_default_value(String.valueOf(service_discount));
                                        } else if (contractorAttributeVariableName.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.service_discount_type_variable_name))) {
                                            if (contractorAttribute.getContractorAttributeListValue() != null && !contractorAttribute.getContractorAttributeListValue().isEmpty()) {
                                                for (ContractorAttributeListValue attributeListValue : contractorAttribute.getContractorAttributeListValue()) {
                                                    if (!attributeListValue.is_deleted() && attributeListValue.getAttribute_value_id() == service_discount_type) {
                                                        newBookingServices.setDiscount_type(attributeListValue.getAttribute_value());
                                                        newBookingServices.setDiscount_id(attributeListValue.getAttribute_value_id());
                                                        contractorAttribute.setContractor_attribute_default_value(String.valueOf(service_discount_type));
                                                        contractorAttribute.setContractorAttributeListValue(new ArrayList<>());
                                                        contractorAttribute.getContractorAttributeListValue().clear();
                                                        contractorAttribute.getContractorAttributeListValue().add(attributeListValue);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                            }
                            // Also reached when the response has no result, in which case the rows
                            // are built from unchanged values.
                            setDataOnAdapter(newBookingServices, contractorAttributes);
                        } else {
                            // This branch and the catch below hide the spinner directly. The
                            // success path hides it at the end of setDataOnAdapter.
                            MsgWrapper.MsgServerErrors();
                            dismissProgress();
                        }
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    dismissProgress();
                }
            }
        }).start();
    }

    /**
     * Builds the adapter rows on the UI thread as a mixed Serializable list: marker strings,
     * attributes and products. dismissProgress runs after the try, so the spinner is removed and
     * the buttons are enabled even when building the adapter fails.
     */
    private void setDataOnAdapter(NewBookingServices newBookingServices, List<ContractorAttribute> contractorAttributes) {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        List<Serializable> arrayList1 = new ArrayList<>();
                        arrayList1.add("header");
                        // Sorts the caller's list in place, so activity.attributesForSaving itself
                        // ends up in display order.
                        List<ContractorAttribute> contractorAttributesList = sortedAttributes(contractorAttributes);
                        removeAttributesWithNoValues(contractorAttributesList, newBookingServices, arrayList1);
                        // Free services get no footer row.
                        if (!newBookingServices.getIs_free()) {
                            arrayList1.add("footer");
                        }
                        QuoteEstimateAdapter quoteEstimateAdapter = new QuoteEstimateAdapter(arrayList1, newBookingServices, activity);
                        rv_selection.setAdapter(quoteEstimateAdapter);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    dismissProgress();
                }
            });

    }

    /**
     * Leaves the input list unchanged and adds rows to arrayList1 instead. Starting from
     * ["header"], the price marker is inserted at 1 and the quantity attribute then at 1 before
     * it, giving ["header", quantity, "price"]. The visible attributes follow in sorted order,
     * then the discount marker, then the products. The caller adds the footer.
     */
    private void removeAttributesWithNoValues(List<ContractorAttribute> contractorAttributes, NewBookingServices newBookingServices, List<Serializable> arrayList1) {
        List<ContractorAttribute> newcontractorAttributes = new ArrayList<>();
        ContractorAttribute newcontractorAttribute = null;
        for (int i = 0; i < contractorAttributes.size(); i++) {
            ContractorAttribute contractorAttribute = contractorAttributes.get(i);
            String contractorAttributeVariableName = contractorAttribute.getContractor_attribute_variable_name();
            // The quantity attribute is left out of this filter and handled separately below.
            if (!contractorAttributeVariableName.equalsIgnoreCase(MainApplication.getContext().getString(R.string.untranslatable_quantity))) {
                // Only attributes whose ids are in the activity's showInEstimateAttributeIds are
                // considered. The labelled block lets the option loop leave the switch as soon as
                // one option qualifies, so each attribute is added at most once.
                if (activity.showInEstimateAttributeIds.contains(contractorAttribute.getAttribute_id()))
                    OUTER:
                    {
                        switch (contractorAttribute.getContractor_attribute_type()) {
                            case textView:
                            case long_text:
                            case text_input:
                                // Text attributes are shown only when their value is non-empty and
                                // not a zero written as "0", "0.0" or "0.00". A value such as
                                // "0.000" is still shown.
                                if (contractorAttribute.getContractor_attribute_default_value() != null
                                        && !contractorAttribute.getContractor_attribute_default_value().isEmpty()
                                        && !contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("0.0")
                                        && !contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("0.00")
                                        && !contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("0")) {
                                    newcontractorAttributes.add(contractorAttribute);
                                }
                                break;
                            case multiselect:
                            case Enum:
                            case set:
                            case dropdown:
                                // List attributes are shown when any option has a non-empty value.
                                // After getPrice, the discount-type attributes hold only the
                                // matched option.
                                if (contractorAttribute.getContractorAttributeListValue() != null && !contractorAttribute.getContractorAttributeListValue().isEmpty()) {
                                    for (ContractorAttributeListValue listValue : contractorAttribute.getContractorAttributeListValue()) {
                                        if (listValue.getAttribute_value() != null && !listValue.getAttribute_value().isEmpty()) {
                                            newcontractorAttributes.add(contractorAttribute);
                                            break OUTER;
                                        }
                                    }
                                }
                                break;
                            case unknown:
                            case checkbox:
                            case time:
                            case date:
                                // These types are shown whenever they have a non-empty value,
                                // zeros included.
                                if (contractorAttribute.getContractor_attribute_default_value() != null && !contractorAttribute.getContractor_attribute_default_value().isEmpty()) {
                                    newcontractorAttributes.add(contractorAttribute);
                                }
                                break;
                        }
                    }
            }
            // The quantity attribute does not depend on showInEstimateAttributeIds. For one_off
            // charging it is kept only when the service has a non-empty rates list; for other
            // charge types it is always kept. If several attributes match, the last one wins.
            if (contractorAttributeVariableName.equalsIgnoreCase(MainApplication.getContext().getString(R.string.untranslatable_quantity))) {
                if (newBookingServices.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                    if (newBookingServices.getChargeBY() != ContractorServices.ChargeBY.one_off) {
                        continue;
                    } else {
                        // A rates list that is not an ArrayList throws ClassCastException here,
                        // which is caught in setDataOnAdapter.
                        ArrayList<ServiceRates> serviceRatesArrayList = (ArrayList<ServiceRates>) newBookingServices.getServicesObject().getServiceRates();
                        if (serviceRatesArrayList == null || serviceRatesArrayList.isEmpty()) {
                            continue;
                        }
                    }
                }
                newcontractorAttribute = contractorAttribute;
            }
        }
        // The price marker depends on the activity's booking service, not on the parameter. For
        // example, price 120 with total 100 adds it, while price 80 or price 0 does not.
        if (activity.bookingService.getPrice() != 0 && activity.bookingService.getPrice() > activity.bookingService.getTotal())
            arrayList1.add(1, "price");

        if (newcontractorAttribute != null) {
            arrayList1.add(1, newcontractorAttribute);
        }
        arrayList1.addAll(newcontractorAttributes);
        //checking discount
        if (activity.bookingService.getTempTotalDiscount()!=0.0) {
            arrayList1.add(MainApplication.getContext().getString(R.string.service_discount_variable_name));
        }

        // Booking service products come last, each as its own row.
        if (activity != null && newBookingServices != null && newBookingServices.getBookingServiceProducts() != null && newBookingServices.getBookingServiceProducts().size() > 0) {
            arrayList1.addAll(newBookingServices.getBookingServiceProducts());
        }
    }


    /**
     * Sorts by getOrder, ascending, in place, and returns the same list. Collections.sort is
     * stable, so attributes with equal order keep their current relative order. Comparing with <
     * and > avoids the overflow that subtracting the orders could cause.
     */
    public List<ContractorAttribute> sortedAttributes(List<ContractorAttribute> contractorAttributes) {
        Collections.sort(contractorAttributes, new Comparator<ContractorAttribute>() {

            @Override
            public int compare(ContractorAttribute n1, ContractorAttribute n2) {
                if (n1.getOrder() < n2.getOrder()) {
                    return -1;
                }
                if (n1.getOrder() > n2.getOrder()) {
                    return 1;
                }
                return 0;
            }
        });
        return contractorAttributes;
    }

    /**
     * Each time the fragment resumes, the host hides its next arrow and shows the quote price. A
     * null activity is caught and recorded.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            activity.hideNextArrow();
            activity.showQuotePrice();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Repeats the whole setup, including a new layout manager and a new request thread. Earlier
     * requests still running are not cancelled, so the list shows whichever response is processed
     * last.
     */
    public void refresh() {
        setViewWithData();
    }
}
