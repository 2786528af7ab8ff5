/*
 * Shows the price estimate for one service in a quote flow. A worker thread posts the service, the
 * selected attributes and the booking location to the server, then writes back into the host
 * activity's objects: the totals, the tax, the discounts and the server's values for price,
 * quantity, extra charge and discount attributes. It then posts, on the UI thread, a RecyclerView
 * list made of a header, the visible attributes, any products and a footer. While the request
 * runs, the host's save and book-now buttons are disabled. UI updates go through
 * MainApplication.sLastActivity, not the fragment's own activity.
 */
package au.jallemex.app.fragment.newbooking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.newbooking.GetQuoteActivity;
import au.jallemex.app.adapter.newbooking.QuoteEstimateAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.customer.ServiceRates;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingServiceProducts;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.customer.response.CustomerAttributesPricesResponse;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import okhttp3.FormBody;

public class AttributeEstimateFragment extends Fragment {

    /**
     * Inflated root kept so setViewWithData can find the list and progress bar; if refresh runs
     * before onCreateView, the resulting NullPointerException is caught and recorded there.
     */
    private View viewLayout;
    /**
     * Estimate list, hidden while a price request is running and shown again by dismissProgress.
     */
    private RecyclerView rv_selection;
    /**
     * Host whose bookingService, attributesForSaving and attributesListFinal are read and changed
     * by the price request's worker thread.
     */
    private GetQuoteActivity activity;
    private ProgressBar pb_estimate_total;


    /**
     * The activity is held only in this field and is not put into the fragment arguments. A
     * fragment recreated by the system has it unset until setViewWithData takes it from the host
     * activity.
     */
    public void setData(GetQuoteActivity activity) {
        this.activity = activity;
    }
    /**
     * Factory that hands the host to the fragment only through setData, so no arguments bundle is
     * set.
     */
    public static AttributeEstimateFragment newInstance(GetQuoteActivity activity) {
        AttributeEstimateFragment fragmentHourly = new AttributeEstimateFragment();
        fragmentHourly.setData(activity);
        return fragmentHourly;
    }
    @Override
    public void onCreate(Bundle savedInstanceStates) {
        super.onCreate(savedInstanceStates);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in viewLayout because the view lookups in setViewWithData go through this field
        // rather than the view passed to onViewCreated.
        viewLayout = inflater.inflate(R.layout.customer_attribute_estimate_total, container, false);
        return viewLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs only once the view exists, because setViewWithData looks up the list and progress
        // bar inside viewLayout.
        setViewWithData();
    }

    /**
     * Resolves the host, prepares the list and starts a new price request. refresh also uses it,
     * so each call sends another request and later rebuilds the adapter.
     */
    private void setViewWithData() {
        try {
            // Recovers the host after recreation by the system. If the host is not a
            // GetQuoteActivity, activity stays null, and the NullPointerException on the next line
            // is caught and recorded below.
            if (activity == null && getActivity() instanceof GetQuoteActivity) {
                activity = (GetQuoteActivity) getActivity();
            }
            // Cleared on the host every time the estimate is set up or refreshed.
            activity.isEditFromEstimateFragment=false;
            rv_selection = viewLayout.findViewById(R.id.rv_selection);
            pb_estimate_total = viewLayout.findViewById(R.id.pb_estimate_total);
            rv_selection.setLayoutManager(new LinearLayoutManager(activity));
            // Turns off nested scrolling so the RecyclerView does not take part in nested scroll
            // handling with an enclosing scrolling parent.
            rv_selection.setNestedScrollingEnabled(false);
            // Passes the host's own objects, so the values the server returns end up on the
            // activity's booking service and attribute list, not on copies made here.
            getPrice(activity.bookingService,activity.attributesForSaving);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Called from the worker thread, so the view changes are posted to the UI thread through
     * sLastActivity. When that is null, nothing happens and the buttons keep their state.
     */
    private void showProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pb_estimate_total.setVisibility(View.VISIBLE);
                        rv_selection.setVisibility(View.GONE);
                        if (activity != null) {
                            activity.disableSaveAndBookNowButton();
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Mirror of showProgress: hides the spinner, shows the list and re-enables the host's save and
     * book-now buttons, also posted through sLastActivity.
     */
    private void dismissProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pb_estimate_total.setVisibility(View.GONE);
                        rv_selection.setVisibility(View.VISIBLE);
                        if (activity != null) {
                            activity.enableSaveAndBookNowButton();
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Runs the network call and all result handling on a new thread. Only the view changes in
     * showProgress, dismissProgress and setDataOnAdapter go back to the UI thread. The
     * bookingService and attribute list passed in are changed in place.
     */
    public void getPrice(final NewBookingServices bookingService, final List<ContractorAttribute> attributesForSaving) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // When offline, only a message is shown. Progress was never turned on, so the
                    // list and buttons stay as they were.
                    if (MainApplication.isConnected) {
                        // Showing progress also disables the save and book-now buttons.
                        // dismissProgress, reached from setDataOnAdapter or the error paths, turns
                        // them back on.
                        showProgress();
                        // booking_id is sent empty. Boolean flags go as "1" or "0". Both tax
                        // fields are empty strings when the service has no tax rate. The location
                        // comes from the shared Utils.newBooking, and the attributes are
                        // serialized by the host's attributesObject.
                        FormBody.Builder formBuilder = new FormBody.Builder();
                        formBuilder.add("booking_id", "")
                                .add("service_id", "" + bookingService.getServiceID())
                                .add("clone", "" + bookingService.getClone())
                                .add("rate_id", "" + bookingService.getSelectedServiceRateID())
                                .add("quantity", "" + bookingService.getSize())
                                .add("unit_price", "" + bookingService.getPrice())
                                .add("consider_min_price", bookingService.isConsiderMinPrice()?"1":"0")
                                .add("is_unit_price_changed", bookingService.isIs_unit_price_changed() ? "1" : "0")
                                .add("is_extra_charge_changed", bookingService.isIs_extra_charge_changed() ? "1" : "0")
                                .add("is_discount_changed", bookingService.isIs_discount_changed() ? "1" : "0")
                                .add("is_discount_type_changed", bookingService.isIs_discount_type_changed() ? "1" : "0")
                                .add("tax_rate_id", bookingService.getTaxRate() != null ? "" + bookingService.getTaxRate().getTaxRateId() : "")
                                .add("tax_value", bookingService.getTaxRate() != null ? "" + bookingService.getTaxRate().getTaxRateValue() : "")
                                .add("city_id", "" + Utils.newBooking.getBookingCityId())
                                .add("state", "" + Utils.newBooking.getBookingState())
                                .add("suburb", "" + Utils.newBooking.getBookingSubUrb())
                                .add("postcode", "" + Utils.newBooking.getBookingPostCode())
                                .add("attributes", "" + activity.attributesObject(attributesForSaving));
                        // Blocking request, allowed here because it runs off the UI thread. A null
                        // or unauthorized response shows a server error and dismisses progress.
                        CustomerAttributesPricesResponse response = RequestWrapper.countServiceAndAttributesPrices(formBuilder);
                        if (response != null && response.isAuthrezed()) {

                            // With no result, nothing on the booking service changes, but
                            // setDataOnAdapter below still rebuilds the list from the current
                            // values.
                            if (response.getResult() != null) {
                                // The server total does not include the products. Their subtotals
                                // are added locally below.
                                double service_price_without_attributes = response.getResult().getTotal();
                                double service_tax = response.getResult().getService_tax();
                                double productPrice = 0d;
                                ArrayList<BookingServiceProducts> bookingServiceProducts = bookingService.getBookingServiceProducts();
                                // Adds up the subTotal of every attached product. With no
                                // products, productPrice stays 0.
                                if (bookingServiceProducts != null && bookingService.getBookingServiceProducts().size() > 0) {
                                    for (BookingServiceProducts bookingServiceProduct : bookingService.getBookingServiceProducts()) {
                                        productPrice += bookingServiceProduct.getSubTotal();
                                    }
                                }
                                double total = service_price_without_attributes + productPrice;
                                // Example: service total 90, products 10 and tax 10 give a
                                // subtotal of 100. The total is 100 when the logged-in user has
                                // include_tax set, and 110 otherwise or when no user is logged in.
                                if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isInclude_tax()) {
                                    bookingService.setTotal(total);
                                } else {
                                    bookingService.setTotal(total + service_tax);
                                }
                                bookingService.setSubTotal(total);
                                // The tax amount is stored only when the service already has a tax
                                // rate object. Otherwise it is dropped.
                                if (bookingService.getTaxRate() != null) {
                                    bookingService.getTaxRate().setService_tax(service_tax);
                                }

                                double price;
                                double quantity;
                                double extra_charge;
                                // These string fields are turned into doubles by
                                // Utils.tokenizeNumber. When the block is missing, all three are
                                // 0, and those zeros are still written into the matching
                                // attributes below.
                                if (response.getResult().getPrice_attributes() != null) {
                                    price = Utils.tokenizeNumber(response.getResult().getPrice_attributes().getPrice());
                                    quantity = Utils.tokenizeNumber(response.getResult().getPrice_attributes().getQuantity());
                                    extra_charge = Utils.tokenizeNumber(response.getResult().getPrice_attributes().getExtra_charge());
                                } else {
                                    price = 0d;
                                    quantity = 0d;
                                    extra_charge = 0d;
                                }
                                double total_discount = response.getResult().getTotal_discount();
                                double discount = response.getResult().getService_discount();
                                // The absolute discount is used only for the discount attribute in
                                // attributesListFinal, never for attributesForSaving.
                                double discount_absoulte = Utils.tokenizeNumber(response.getResult().getDiscount());
                                // Becomes the booking service price, which
                                // removeAttributesWithNoValues later checks against 0 to decide
                                // whether the price row is shown.
                                double price_without_discount = Utils.tokenizeNumber(response.getResult().getService_price());
                                double price_before_discount = response.getResult().getPrice_before_discount();

                                // Server discount type id, matched against attribute list value
                                // ids for the service discount type attributes.
                                int discount_type = response.getResult().getService_discount_type();

                                //set already selected values in attribute
                                bookingService.setEstimate_hours(response.getResult().getService_time());
                                // Keeps the server's price, size, extra charge and discounts in
                                // the temp fields alongside the committed price fields.
                                bookingService.setTempPrice(price);
                                bookingService.setTempTotalDiscount(total_discount);
                                bookingService.setTempServiceDiscount(discount);
                                bookingService.setTempSize(quantity);
                                bookingService.setTempExtraCharge(extra_charge);
                                bookingService.setPrice(price_without_discount);
                                bookingService.setPrice_before_discount(price_before_discount);

                                //copy the values returned by the server into the attributes
                                if (!attributesForSaving.isEmpty()) {
                                    for (int i = 0; i < attributesForSaving.size(); i++) {
                                        ContractorAttribute contractorAttributes = attributesForSaving.get(i);
                                        String variable_name = attributesForSaving.get(i).getContractor_attribute_variable_name();

                                        if (variable_name.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_price))) {
                                            contractorAttributes.setContractor_attribute_default_value(String.valueOf(price));
                                        } else if (variable_name.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_quantity))) {
                                            contractorAttributes.setContractor_attribute_default_value(String.valueOf(quantity));
                                        } else if (variable_name.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.extra_charge_variable_name))) {
                                            contractorAttributes.setContractor_attribute_default_value(String.valueOf(extra_charge));
                                        } else if (variable_name.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.service_discount_variable_name))) {
                                            contractorAttributes.setContractor_attribute_default_value(String.valueOf(discount));
                                        } else if (variable_name.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.service_discount_type_variable_name))) {
                                            // Looks for the first non-deleted list value whose id
                                            // equals the server's discount type. It copies its
                                            // value and id onto the booking service and leaves
                                            // that value as the only entry. Without a match, the
                                            // attribute stays unchanged.
                                            if (contractorAttributes.getContractorAttributeListValue() != null && !contractorAttributes.getContractorAttributeListValue().isEmpty())
                                                for (ContractorAttributeListValue attributeListValues : contractorAttributes.getContractorAttributeListValue()) {
                                                    if (!attributeListValues.is_deleted()) {
                                                        if (attributeListValues.getAttribute_value_id() == discount_type) {
                                                            bookingService.setDiscount_type(attributeListValues.getAttribute_value());
                                                            bookingService.setDiscount_id(attributeListValues.getAttribute_value_id());
                                                            contractorAttributes.setContractor_attribute_default_value(String.valueOf(discount_type));
                                                            // A fresh list is set before adding, so the list
                                                            // being iterated is not changed during the loop, and
                                                            // the break ends the loop at once.
                                                            contractorAttributes.setContractorAttributeListValue(new ArrayList<>());
                                                            contractorAttributes.getContractorAttributeListValue().clear();
                                                            contractorAttributes.getContractorAttributeListValue().add(attributeListValues);
                                                            break;
                                                        }
                                                    }
                                                }
                                        }
                                    }
                                }

                                // Same matching for the host's final attribute list, plus the
                                // absolute discount and the plain discount type. This list is
                                // shown nowhere in this fragment, but it is the host's own list,
                                // so the changes persist.
                                if (!activity.attributesListFinal.isEmpty()) {
                                    for (int z = 0; z < activity.attributesListFinal.size(); z++) {
                                        ContractorAttribute contractorAttributesModel = activity.attributesListFinal.get(z);
                                        String variable_name = contractorAttributesModel.getContractor_attribute_variable_name();
                                        if (variable_name.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_price))) {
                                            contractorAttributesModel.setContractor_attribute_default_value(String.valueOf(price));
                                        } else if (variable_name.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_quantity))) {
                                            contractorAttributesModel.setContractor_attribute_default_value(String.valueOf(quantity));
                                        } else if (variable_name.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.extra_charge_variable_name))) {
                                            contractorAttributesModel.setContractor_attribute_default_value(String.valueOf(extra_charge));
                                        } else if (variable_name.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_discount))) {
                                            contractorAttributesModel.setContractor_attribute_default_value(String.valueOf(discount_absoulte));
                                        } else if(variable_name.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.discount_type_variable_name))){
                                            // For the plain discount type, the attribute's own
                                            // stored default is used, not the server value. A
                                            // default of "3" keeps only the list value with id 3.
                                            if (contractorAttributesModel.getContractorAttributeListValue() != null && !contractorAttributesModel.getContractorAttributeListValue().isEmpty()){
                                                for(ContractorAttributeListValue attributeListValue : contractorAttributesModel.getContractorAttributeListValue()){
                                                    if(!attributeListValue.is_deleted()){
                                                        // If the stored default does not parse as an int
                                                        // (for example "" or "3.0"), the id falls back to 0,
                                                        // so only a list value with id 0 would match.
                                                        int attribute_id_stored = 0;
                                                        try {
                                                            attribute_id_stored = Integer.parseInt(contractorAttributesModel.getContractor_attribute_default_value());
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        if(attributeListValue.getAttribute_value_id()==attribute_id_stored){
                                                            contractorAttributesModel.setContractor_attribute_default_value(String.valueOf(attribute_id_stored));
                                                            contractorAttributesModel.setContractorAttributeListValue(new ArrayList<>());
                                                            contractorAttributesModel.getContractorAttributeListValue().clear();
                                                            contractorAttributesModel.getContractorAttributeListValue().add(attributeListValue);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        else if (variable_name.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.service_discount_variable_name))) {
                                            contractorAttributesModel.setContractor_attribute_default_value(String.valueOf(discount));
                                        } else if (variable_name.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.service_discount_type_variable_name))) {
                                            if (contractorAttributesModel.getContractorAttributeListValue() != null && !contractorAttributesModel.getContractorAttributeListValue().isEmpty()) {
                                                for (ContractorAttributeListValue attributeListValues : contractorAttributesModel.getContractorAttributeListValue()) {
                                                    if (!attributeListValues.is_deleted()) {
                                                        if (attributeListValues.getAttribute_value_id() == discount_type) {
                                                            bookingService.setDiscount_type(attributeListValues.getAttribute_value());
                                                            bookingService.setDiscount_id(attributeListValues.getAttribute_value_id());
                                                            contractorAttributesModel.setContractor_attribute_default_value(String.valueOf(discount_type));
                                                            contractorAttributesModel.setContractorAttributeListValue(new ArrayList<>());
                                                            contractorAttributesModel.getContractorAttributeListValue().clear();
                                                            contractorAttributesModel.getContractorAttributeListValue().add(attributeListValues);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Reached for every authorized response, even one with no result, and
                            // this is what later re-enables the buttons.
                            setDataOnAdapter(bookingService, attributesForSaving);
                        } else {
                            MsgWrapper.MsgServerErrors();
                            dismissProgress();
                        }




                    } else {
                        // No progress was shown on this path, so dismissProgress is not needed.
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
     * Builds a mixed list for QuoteEstimateAdapter: the "header" string marker, then the quantity
     * and price attributes, other attributes, products, and a "footer" marker. The list is built
     * on the UI thread.
     */
    private void setDataOnAdapter(NewBookingServices bookingService, List<ContractorAttribute> attributesForSaving) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<Serializable> quoteEstimateList = new ArrayList<>();
                        quoteEstimateList.add("header");
                        // Sorts the caller's list in place, so the host's attributesForSaving is
                        // reordered too.
                        List<ContractorAttribute> attributes = sortedAttributes(attributesForSaving);
                        removeAttributesWithNoValues(attributes,bookingService, quoteEstimateList);
                        // Free services get no footer row.
                        if (!bookingService.getIs_free())
                            quoteEstimateList.add("footer");
                        // A new adapter is built on each call, replacing the previous one.
                        QuoteEstimateAdapter adapter = new QuoteEstimateAdapter(quoteEstimateList, bookingService, activity);
                        rv_selection.setAdapter(adapter);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    // Runs after the adapter is set even when building it fails, so the buttons
                    // are re-enabled. It posts one more runnable rather than running at once.
                    dismissProgress();
                }
            });
        }
    }

    /**
     * Sorts by getOrder ascending, in place, and returns the same list. Collections.sort is
     * stable, so attributes with equal order keep their earlier sequence.
     */
    private List<ContractorAttribute> sortedAttributes(List<ContractorAttribute> listAttributes) {
        Collections.sort(listAttributes, new Comparator<ContractorAttribute>() {
            @Override
            public int compare(ContractorAttribute lhs, ContractorAttribute rhs) {
                if (lhs.getOrder() < rhs.getOrder()) {
                    return -1;
                } else if (lhs.getOrder() > rhs.getOrder()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        return listAttributes;
    }

    /**
     * Each time the fragment resumes, it hides the host's next arrow and shows the quote price. If
     * the host is unset, the exception is caught and recorded.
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
     * Fills quoteEstimateList after the header. Quantity and price are held back and inserted at
     * index 1. Other attributes are added only if the host lists their id in
     * showInEstimateAttributeIds and they hold a value, as judged by their type.
     */
    private void removeAttributesWithNoValues(List<ContractorAttribute> attributes, NewBookingServices bookingService, List<Serializable> quoteEstimateList) {
        List<ContractorAttribute> listAttributes = new ArrayList<>();
        ContractorAttribute quantityAttribute = null;
        ContractorAttribute priceAttribute = null;

        for (int i = 0; i < attributes.size(); i++) {
            ContractorAttribute model = attributes.get(i);
            String variableName = model.getContractor_attribute_variable_name();
            /**
             * removing complete attribute if it has no value
             */
            if (!variableName.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_quantity)) && !variableName.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_price))) {
                // Attributes not chosen for the estimate are skipped before any value check.
                if(!activity.showInEstimateAttributeIds.contains(model.getAttribute_id())) continue;
                switch (model.getContractor_attribute_type()) {
                    case Enum:
                    case dropdown:
                    case set:
                    case multiselect:
                        // List-type attributes are added once, at the first list value with a
                        // non-empty text. Both discount type attributes fail the inner name check,
                        // so this branch never adds them.
                        if (model.getContractorAttributeListValue() != null && !model.getContractorAttributeListValue().isEmpty()) {
                            for (ContractorAttributeListValue contractorAttributeListValues : model.getContractorAttributeListValue()) {
                                if (!variableName.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.discount_type_variable_name)) && !variableName.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.service_discount_type_variable_name))) {
                                    if (contractorAttributeListValues.getAttribute_value() != null && !contractorAttributeListValues.getAttribute_value().isEmpty()) {
                                        listAttributes.add(model);
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    case text_input:
                    case long_text:
                    case textView:
                        // Text values null, empty, "0", "0.0" or "0.00" are hidden. Other zero
                        // spellings such as "0.000" or "00" are still shown.
                        if (model.getContractor_attribute_default_value() != null && !model.getContractor_attribute_default_value().isEmpty() && !model.getContractor_attribute_default_value().equalsIgnoreCase("0") && !model.getContractor_attribute_default_value().equalsIgnoreCase("0.0")&& !model.getContractor_attribute_default_value().equalsIgnoreCase("0.00")) {
                            listAttributes.add(model);
                        }
                        break;
                    case date:
                    case time:
                    case checkbox:
                    case unknown:
                        // Date, time, checkbox and unknown attributes show for any non-empty
                        // default, including "0".
                        if (model.getContractor_attribute_default_value() != null && !model.getContractor_attribute_default_value().isEmpty()) {
                            listAttributes.add(model);
                        }
                        break;
                    // Any other attribute type is left out of the estimate.
                    default:
                        break;
                }
            }

            // Quantity is checked apart from the id filter above. It is shown for charge types
            // other than one_off. A one_off service shows it only when its services object has a
            // non-empty rate list.
            if (variableName.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_quantity))) {
                if (bookingService.getChargeBY() != ContractorServices.ChargeBY.one_off) {
                    quantityAttribute = model;
                } else {
                    if (bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                        ArrayList<ServiceRates> serviceRatesList = (ArrayList<ServiceRates>) bookingService.getServicesObject().getServiceRates();
                        if (serviceRatesList != null && serviceRatesList != null && !serviceRatesList.isEmpty()) {
                            quantityAttribute = model;
                        }
                    }
                }
            } else if (variableName.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_price))) {
                // Reads the host's bookingService, not the parameter. Both are the same object
                // when the call starts from setViewWithData. A price of exactly 0 hides the price
                // row.
                if (activity.bookingService.getPrice() != 0) {
                    priceAttribute = model;
                }
            }
        }

        // Price goes in at index 1 first and quantity is then inserted in front of it, so the
        // order is header, quantity, price.
        if (priceAttribute != null) {
            quoteEstimateList.add(1, priceAttribute);
        }

        if (quantityAttribute != null) {
            quoteEstimateList.add(1, quantityAttribute);
        }
        // The remaining attributes follow in their sorted order.
        quoteEstimateList.addAll(listAttributes);

        // Product objects are appended after the attributes and before any footer, so the adapter
        // receives BookingServiceProducts mixed in with strings and attributes.
        if (activity!=null && bookingService!=null&&bookingService.getBookingServiceProducts() != null && bookingService.getBookingServiceProducts().size() > 0) {
            quoteEstimateList.addAll(bookingService.getBookingServiceProducts());
        }
    }

    /**
     * Lets the host rerun the full setup and a fresh price request, for example after attribute
     * values change.
     */
    public void refresh() {
        setViewWithData();
    }
}
