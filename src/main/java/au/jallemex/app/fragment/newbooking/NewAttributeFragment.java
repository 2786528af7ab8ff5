/*
 * Shows one page of booking attributes in a RecyclerView and decides whether the host
 * GetQuoteActivity may show its next arrow. The host passes itself, the booking service and the
 * page's attributes through newInstance and setData, before the view is built. onCreateView then
 * merges those attributes into the activity's shared serviceAttributeHashMap, which holds the
 * working copies that the completeness checks read. The adapter is built in onViewCreated for
 * activity position 0, or later by refresh. setAttributePrice and refresh ask the activity for
 * prices and keep the total in price, while onResume and showHideNextValidation walk the page's
 * attributes to show or hide the next arrow.
 */
package au.jallemex.app.fragment.newbooking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.newbooking.GetQuoteActivity;
import au.jallemex.app.adapter.newbooking.NewAttributeFragmentAdapter;
import au.jallemex.app.api.respone.customer.ServiceRates;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.app.interfaces.GetPriceValues;
import au.jallemex.customer.response.CustomerAttributesPricesResponse;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own touch listener so that onTouch can end a long press: it resets the press flags,
 * stops the timer and may click the activity's next button.
 */
public class NewAttributeFragment extends Fragment implements View.OnTouchListener {
    private final String TAG = "NewAttributeFragment";
    private RecyclerView lv_new_attribute;
    public NewAttributeFragmentAdapter adapter;
    /**
     * Latest total price text. It is overwritten by each price response's getTotal_price, or by
     * the activity's tempTotalPrice when refresh finds nothing to price.
     */
    public String price = "";
    /**
     * When a long press ends, onTouch cancels and nulls the timer and task together with the press
     * flags.
     */
    public Timer timer;
    public TimerTask task;
    /**
     * Read and reset only in onTouch. When both flags are true as the finger lifts, the activity's
     * next button is clicked.
     */
    public boolean isLongPressed;
    public boolean isPriceAttribute;
    private GetQuoteActivity activity;
    /**
     * Attributes shown by the adapter. It is a field, so it survives view recreation, and
     * onCreateView adds each page only if contains finds no equal entry, which keeps repeated view
     * creation from duplicating rows.
     */
    public ArrayList<ContractorAttribute> contractorAttributes = new ArrayList<>();
    /**
     * Tax label and rate, read from the logged-in user when setData runs and passed unchanged to
     * the adapter.
     */
    private String vatName;
    private double vatValue;
    public NewBookingServices bookingService;
    private View viewLayout;
    public int fragment_position;
    public String groupId;
    /**
     * Attributes that belong to this page, as given by the host. They are the templates that both
     * next-arrow checks compare against the activity's working copies.
     */
    private ArrayList<ContractorAttribute> groupPages;
    /**
     * Private copy of the service's rate list, rebuilt every time onCreateView runs.
     */
    private ArrayList<ServiceRates> serviceRates;


    /**
     * Android recreates fragments through this no-argument constructor. A recreated instance
     * therefore has none of the fields that setData fills, and the null checks on activity and
     * groupPages cover that case.
     */
    public NewAttributeFragment() {
    }

    /**
     * Stores the host references directly on the instance; nothing goes into the arguments Bundle.
     * It must run before onCreateView, because onCreateView and the next-arrow checks read
     * activity and groupPages.
     */
    public void setData(GetQuoteActivity activity, NewBookingServices bookingService, ArrayList<ContractorAttribute> groupPages, String groupId, int fragment_position) {
        this.activity = activity;
        this.bookingService = bookingService;
        this.groupPages = groupPages;
        this.groupId = groupId;
        this.fragment_position = fragment_position;
        // The tax values are taken as they stand at this call. A later change to the login user
        // does not reach this fragment until setData is called again.
        vatName = MainApplication.getLoginUser().getVatName();
        vatValue = MainApplication.getLoginUser().getVatValue();
    }

    /**
     * Builds the fragment with the empty constructor and fills it through setData, so every field
     * comes from the caller rather than from saved state.
     */
    public static NewAttributeFragment newInstance(GetQuoteActivity activity, NewBookingServices bookingService, ArrayList<ContractorAttribute> groupPages, String groupId, int position) {
        NewAttributeFragment fragment = new NewAttributeFragment();
        fragment.setData(activity, bookingService, groupPages, groupId, position);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {


        // When activity or its rate list is missing, as for a fragment recreated without setData,
        // the list stays empty. The rates are copied into a new list before
        // being handed to the adapter.
        serviceRates = new ArrayList<>();
        // The rates are read from the activity's own bookingService, not from this fragment's
        // bookingService field.
        if (activity != null && activity.bookingService.getServicesObject().getServiceRates() != null) {
            serviceRates.addAll(activity.bookingService.getServicesObject().getServiceRates());
        }

        // Merges this page into the activity's shared map in two steps. First it stamps the page's
        // pager position on matching working copies. Then it adds a copy for any attribute the map
        // lacks.
        if (activity != null && groupPages != null) {
            for (ContractorAttribute groupPage : groupPages) {
                // Scans every map value, not only the entry under this key, so every working copy
                // with the same attribute id gets the page's position_in_pager.
                for (ContractorAttribute contractorAttribute : activity.serviceAttributeHashMap.values()) {
                    if (groupPage.getAttribute_id() == contractorAttribute.getAttribute_id()) {
                        contractorAttribute.setPosition_in_pager(groupPage.getPosition_in_pager());
                    }
                }
                // A missing entry gets a fresh copy made by getInstanceContractorAttribute rather
                // than the groupPage object itself. Later edits to the working copy therefore
                // leave the page template untouched. The copy already carries the page's
                // position_in_pager.
                ContractorAttribute newAttribute = activity.serviceAttributeHashMap.get(groupPage.getAttribute_id());
                if (newAttribute == null) {
                    activity.serviceAttributeHashMap.put(groupPage.getAttribute_id(), getInstanceContractorAttribute(groupPage));
                }
                // Adds the page object itself, not the copy, to the adapter list.
                if (!contractorAttributes.contains(groupPage))
                    contractorAttributes.add(groupPage);

            }
        }


        // Inflates without attaching (false), because the fragment framework attaches the returned
        // view itself.
        viewLayout = inflater.inflate(R.layout.fragment_new_attribute, container, false);
        lv_new_attribute = (RecyclerView) viewLayout.findViewById(R.id.lv_new_attribute);


        return viewLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the page shown while the activity's position is 0 builds its adapter here. Within
        // this class, the other way a page gets an adapter is refresh.
        if (activity != null && activity.position == 0) {
            setViewWithData();
        }

    }

    private void setViewWithData() {
        // A new adapter is made on every call and replaces the old one. Its state comes from
        // contractorAttributes and serviceRates as they stand, plus the tax values. Needs
        // onCreateView to have run first so that lv_new_attribute is set.
        adapter = new NewAttributeFragmentAdapter(contractorAttributes, serviceRates, activity, vatName, vatValue, this);
        lv_new_attribute.setLayoutManager(new LinearLayoutManager(activity));
        lv_new_attribute.setAdapter(adapter);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Both onAttach overloads only hand over to the superclass; the deprecated one is kept with
     * its warning suppressed.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity _activity) {
        super.onAttach(_activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void refreshCostInputText() {
        // Posts the redraw onto the UI thread of MainApplication.sLastActivity, so the method can
        // be called from any thread. The adapter is checked inside the Runnable, so a page that
        // has not built its adapter yet does nothing.
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    public void setAttributePrice(final TextView tvTotal, final TextView tvExtra, ContractorAttribute newContractorAttribute, final GetPriceValues getPriceValuesToAdapter) {

        // Asks the activity for a price over the whole booking service and its
        // attributesForSaving, not just the one attribute. The callback then updates the total
        // label and may pass the response on to the adapter.
        activity.getPrice(activity.bookingService, activity.attributesForSaving, new GetPriceValues() {
            @Override
            public void getPriceValues(CustomerAttributesPricesResponse response) {
                try {
                    // price is set before the UI post, so the Runnable reads the total from this
                    // response.
                    price = response.getTotal_price();

                    // When no last activity is recorded, the total label is left as it was, but
                    // the rest of the response is still handled below.
                    if(MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (tvTotal != null) {
                                    // Shows the total only to users whose login record allows
                                    // billing info; everyone else sees an empty label.
                                    if(MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker())
                                        tvTotal.setText(price);
                                    else
                                        tvTotal.setText("");
                                }
                            }
                        });
                    }

                    if (response.getResult() != null) {
                        ArrayList<CustomerAttributesPricesResponse.AttributesPricesApp> result = response.getResult().getAttributes_prices_app();
                        // A null result or an empty attributes_prices_app list skips the
                        // forwarding step entirely.
                        if (result != null && !result.isEmpty()) {
                            for (int i = 0; i < result.size(); i++) {
                                // Every entry whose attribute id matches the edited attribute is
                                // checked. If the list held two matching entries, the callback
                                // would get the same full response twice.
                                if (newContractorAttribute.getAttribute_id() == result.get(i).getAttribute_id()) {
                                    // Only list-style view types (dropdown, multiselect, Enum,
                                    // set) pass the response to the adapter's callback; every
                                    // other type stops after the total label.
                                    switch (result.get(i).getViewTypeContractor()) {
                                        case dropdown:
                                        case multiselect:
                                        case Enum:
                                        case set:
                                            try {
                                                // The adapter's callback is optional, and any
                                                // exception it throws is logged and recorded without
                                                // stopping the loop.
                                                if (getPriceValuesToAdapter != null) {
                                                    getPriceValuesToAdapter.getPriceValues(
                                                            response);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    /**
     * Builds a new ContractorAttribute and passes each listed field through its setter as the
     * getter returns it. ContractorAttributeListValue is not in this list, so the copy's list
     * values are whatever a new ContractorAttribute starts with.
     */
    private ContractorAttribute getInstanceContractorAttribute(ContractorAttribute object) {
        ContractorAttribute newObject = new ContractorAttribute();
        newObject.setContractor_attribute_default_value(object.getContractor_attribute_default_value());
        newObject.setService_id(object.getService_id());
        newObject.setAttribute_id(object.getAttribute_id());
        newObject.setId(object.getId());
        newObject.setContractor_is_readonly(object.getContractor_is_readonly());
        newObject.setContractor_attribute_name(object.getContractor_attribute_name());
        newObject.setContractor_attribute_type_id(object.getContractor_attribute_type_id());
        newObject.setContractor_attribute_type(object.getContractor_attribute_type());
        newObject.setContractor_extra_info(object.getContractor_extra_info());
        newObject.setContractor_attribute_variable_name(object.getContractor_attribute_variable_name());
        newObject.setContractor_is_price_attribute(object.getContractor_is_price_attribute());
        newObject.setContractor_company_id(object.getContractor_company_id());
        newObject.setContractor_is_list(object.getContractor_is_list());
        newObject.setContractorServices(object.getContractorServices());
        newObject.setCost(object.getCost());
        newObject.setOrder(object.getOrder());
        newObject.setIsMandatory(object.getIsMandatory());
        newObject.setNew(object.isNew());
        newObject.setMax(object.getMax());
        newObject.setMin(object.getMin());
        newObject.setTitle(object.getTitle());
        newObject.setPosition_in_pager(object.getPosition_in_pager());
        return newObject;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the next-arrow check each time the page resumes. A failure is recorded in
        // Crashlytics instead of crashing the resume.
        try {
            setShowHideNext();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Starts from showNext = true and checks each page attribute against its working copy in
     * activity.serviceAttributeHashMap. It stops at the first attribute that fails, then shows or
     * hides the activity's next arrow.
     */
    private void setShowHideNext() {
        boolean showNext = true;
        ArrayList<ContractorAttribute> arrayList;
        // With no groupPages, as in a recreated fragment, nothing is checked and the arrow is
        // shown.
        if (groupPages != null) {
            arrayList = groupPages;
            for (ContractorAttribute f : arrayList) {
                try {

                    // Seeds the shared map with a copy when the attribute is missing. The check
                    // below then always reads the working copy, so a value the user entered counts
                    // while the template's own value does not.
                    ContractorAttribute attribute = activity.serviceAttributeHashMap.get(f.getAttribute_id());
                    if (attribute == null) {
                        activity.serviceAttributeHashMap.put(f.getAttribute_id(), getInstanceContractorAttribute(f));
                        attribute = activity.serviceAttributeHashMap.get(f.getAttribute_id());
                    }
                    // Attribute type ordinals: 3 and 9 single-value lists, 7 and 8 multi-value lists, 1 numeric input
                    switch (f.getContractor_attribute_type().ordinal()) {
                        default:
                            // Generic rule: a non-empty default value passes. Otherwise the
                            // attribute fails only when getIsMandatory is exactly 1.
                            if (attribute != null && attribute.getContractor_attribute_default_value() != null && !attribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {

                            } else {
                                if (attribute != null && attribute.getIsMandatory() == 1)
                                    showNext = false;
                            }
                            break;
                        case 9:
                        case 3:
                            // The template's option list decides whether there is anything to
                            // choose. A non-null empty list passes at once, whether or not the
                            // attribute is mandatory.
                            if (f.getContractorAttributeListValue() != null && f.getContractorAttributeListValue().isEmpty()) {
                                break;
                            } else if (attribute != null && attribute.getContractorAttributeListValue() != null && !attribute.getContractorAttributeListValue().isEmpty()) {
                                ArrayList<ContractorAttributeListValue> values = new ArrayList<>(attribute.getContractorAttributeListValue());
                                // Only the first stored value is checked. For example, a first
                                // value of "" on a mandatory attribute fails, while any text, or a
                                // non-mandatory attribute, passes.
                                if ((values.get(0).getAttribute_value() != null && !values.get(0).getAttribute_value().equalsIgnoreCase("")) || attribute.getIsMandatory() != 1) {

                                } else {
                                    showNext = false;
                                }
                            } else {
                                if (attribute != null && attribute.getIsMandatory() == 1)
                                {
                                    showNext = false;
                                }
                            }

                            break;
                        case 7:
                        case 8:
                            // Marks option index i true when the working copy holds a value equal
                            // to option i, ignoring case. Options "Small" and "Large" with a
                            // stored "large" give {0:false, 1:true}.
                            SparseBooleanArray array = new SparseBooleanArray();
                            if (f.getContractorAttributeListValue() != null && f.getContractorAttributeListValue().isEmpty()) {
                                break;
                            } else {
                                // Walks the template's options, not the stored values. A stored
                                // value that is not among the options is never counted.
                                List<ContractorAttributeListValue> list = new ArrayList<>(f.getContractorAttributeListValue());
                                for (int i = 0; i < list.size(); i++) {
                                    if (attribute.getContractorAttributeListValue() != null) {
                                        boolean isFound = false;
                                        ArrayList<ContractorAttributeListValue> newList = new ArrayList<>(attribute.getContractorAttributeListValue());
                                        for (int j = 0; j < newList.size(); j++) {
                                            ContractorAttributeListValue value = newList.get(j);
                                            if (value.getAttribute_value() != null && value.getAttribute_value().equalsIgnoreCase(list.get(i).getAttribute_value())) {
                                                array.put(i, true);
                                                isFound = true;
                                                break;
                                            }

                                        }
                                        if (!isFound) {
                                            array.put(i, false);
                                        }
                                    } else {
                                        array.put(i, false);
                                    }
                                }

                            }

                            // counter becomes 1 as soon as any option is marked, so a mandatory
                            // multi-select passes as long as at least one option is selected.
                            int counter = 0;
                            for (int i = 0; i < array.size(); i++) {
                                if (array.get(i)) {
                                    counter = 1;
                                    break;
                                }
                            }
                            if (attribute.getIsMandatory() == 1 && counter == 0)
                            {
                                showNext = false;
                            }
                            break;
                        // Attributes with ordinal 4 always pass, whatever their value.
                        case 4:
                            break;
                        case 1:
                            // Quantity uses its own rules, in this order: one-off charging first,
                            // then a non-zero booking size, and only after that the stored default
                            // value.
                            if (f.getContractor_attribute_variable_name().equalsIgnoreCase("quantity")) {
                                // For one-off charging, the quantity passes only when the
                                // booking's selected rate id equals the id of some rate in the
                                // service's list. A null rate list therefore fails.
                                if (activity.bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                                    ArrayList<ServiceRates> rateArrayList = (ArrayList<ServiceRates>) activity.bookingService.getServicesObject().getServiceRates();
                                    boolean isServiceRateSelected = false;
                                    if (rateArrayList != null) {
                                        for (int i = 0; i < rateArrayList.size(); i++) {
                                            if (activity.bookingService.getSelectedServiceRateID() == rateArrayList.get(i).getId()) {
                                                isServiceRateSelected = true;
                                            }
                                        }
                                    }
                                    // Plain assignment is enough here, because the loop breaks as
                                    // soon as showNext turns false. Every attribute therefore
                                    // starts with showNext still true.
                                    showNext = isServiceRateSelected;
                                    break;
                                }
                                // Any non-zero booking size counts as a quantity, so the stored
                                // default value is not checked.
                                if (activity.bookingService.getSize() != 0.0) {

                                } else {
                                    if (attribute != null && attribute.getContractor_attribute_default_value() != null && !attribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {
                                        double result = 0;
                                        try {
                                            // Commas are removed before parsing, so "1,200" is
                                            // read as 1200 and passes. A parse failure counts as
                                            // 0, which fails only when the attribute is mandatory.
                                            result = Utils.tokenizeNumber(attribute.getContractor_attribute_default_value().replace(",", ""));
                                        } catch (Exception e) {
                                            result = 0;
                                            e.printStackTrace();
                                        }
                                        if (result != 0 || attribute.getIsMandatory() != 1) {

                                        } else {
                                            showNext = false;
                                        }
                                    } else {
                                        if (attribute != null && attribute.getIsMandatory() == 1)
                                        {
                                            showNext = false;
                                        }
                                    }
                                }
                                break;
                            } else if (f.getContractor_attribute_variable_name().equalsIgnoreCase("price")) {
                                if (attribute != null && attribute.getContractor_attribute_default_value() != null && !attribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {

                                } else {
                                    if (attribute != null && attribute.getIsMandatory() == 1)
                                    {
                                        showNext = false;
                                    }
                                }

                                break;
                            } else {
                                if (attribute != null && attribute.getContractor_attribute_default_value() != null && !attribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {
                                } else {
                                    if (attribute != null && attribute.getIsMandatory() == 1)
                                    {
                                        showNext = false;
                                    }
                                }
                                break;
                            }

                    }
                    // Stops at the first failing attribute. Later attributes are not checked, and
                    // their copies are not seeded into the map on this pass.
                    if (showNext == false) {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
        if (showNext) {
            activity.showNextArrow();
        } else {
            activity.hideNextArrow();
        }
    }


    /**
     * Goes through the page attributes and sets price, either by asking the activity for a new
     * price or by copying activity.tempTotalPrice. It then rebuilds the adapter through
     * setViewWithData.
     */
    public void refresh() {
        try {
            // price is overwritten for each attribute in turn.
            for (ContractorAttribute object : groupPages) {
                Log.i(TAG, "refresh " + object.getContractor_attribute_name());
                switch (object.getContractor_attribute_type()) {
                    case Enum:
                    case dropdown:
                    case set:
                    case multiselect:
                        // Looks through the fragment's own bookingService attribute list, not the
                        // shared map. Every entry with a matching attribute id acts once.
                        for (ContractorAttribute contractorAttribute : bookingService.getServiceAttributeList()) {
                            if (contractorAttribute.getAttribute_id() == object.getAttribute_id()) {
                                // A matching entry with chosen list values triggers a price
                                // request. One with no values falls back to the activity's stored
                                // total.
                                if (contractorAttribute.getContractorAttributeListValue() != null && !contractorAttribute.getContractorAttributeListValue().isEmpty()) {
                                    activity.getPrice(bookingService, activity.attributesForSaving, new GetPriceValues() {
                                        @Override
                                        public void getPriceValues(CustomerAttributesPricesResponse response) {
                                            price = response.getTotal_price();
                                        }
                                    });
                                } else {
                                    price = activity.tempTotalPrice;
                                }
                            }
                        }
                        break;
                    case checkbox:
                        // A checkbox counts as ticked only when its default value is "1", ignoring
                        // case. Only a ticked box triggers a price request.
                        if (object.getContractor_attribute_default_value() != null && object.getContractor_attribute_default_value().equalsIgnoreCase("1")) {
                            activity.getPrice(bookingService, activity.attributesForSaving, new GetPriceValues() {
                                @Override
                                public void getPriceValues(CustomerAttributesPricesResponse response) {
                                    price = response.getTotal_price();
                                }
                            });
                        } else {
                            price = activity.tempTotalPrice;
                        }
                        break;
                    default:
                        // Any other type triggers a price request when it has a non-empty default
                        // value, and otherwise uses the stored total.
                        if (object.getContractor_attribute_default_value() != null && !object.getContractor_attribute_default_value().isEmpty()) {
                            activity.getPrice(bookingService, activity.attributesForSaving, new GetPriceValues() {
                                @Override
                                public void getPriceValues(CustomerAttributesPricesResponse response) {
                                    price = response.getTotal_price();
                                }
                            });
                        } else {
                            price = activity.tempTotalPrice;
                        }
                        break;
                }
            }
            // The adapter is rebuilt even when no price request was made, which gives pages
            // skipped in onViewCreated their list.
            setViewWithData();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Passes the event to the view's own handler first, so its normal touch behaviour still
        // runs.
        v.onTouchEvent(event);

        // Only a lift or a cancel ends a long press. Down and move events just go through to the
        // view.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (isLongPressed) {
                // When a long press on a price attribute ends, the activity's next button is
                // clicked, and both flags are then cleared for the next press.
                if (isPriceAttribute)
                    activity.fb_next.performClick();
                isLongPressed = false;
                isPriceAttribute = false;
                // The task and the timer are both cancelled and nulled, so a later long press
                // starts with no leftover schedule.
                try {
                    if (task != null) {
                        task.cancel();
                        task = null;
                    }
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Always reports the event as consumed.
        return true;
    }

    /**
     * Public form of the next-arrow check, with the same per-type rules and early stop as
     * setShowHideNext. It also checks the page attribute for null in the list branches.
     */
    public void showHideNextValidation() {
        boolean showNext = true;
        ArrayList<ContractorAttribute> arrayList;
        if (groupPages != null) {
            arrayList = groupPages;
            for (ContractorAttribute f : arrayList) {
                try {
                    // As in setShowHideNext, a missing working copy is seeded so that the rules
                    // read the stored value rather than the template.
                    ContractorAttribute attribute = activity.serviceAttributeHashMap.get(f.getAttribute_id());
                    if (attribute == null) {
                        activity.serviceAttributeHashMap.put(f.getAttribute_id(), getInstanceContractorAttribute(f));
                        attribute = activity.serviceAttributeHashMap.get(f.getAttribute_id());
                    }
                    // Attribute type ordinals: 3 and 9 single-value lists, 7 and 8 multi-value lists, 1 numeric input
                    switch (f.getContractor_attribute_type().ordinal()) {
                        default:
                            if (attribute != null && attribute.getContractor_attribute_default_value() != null && !attribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {

                            } else {
                                if (attribute != null && attribute.getIsMandatory() == 1)
                                {
                                    showNext = false;

                                }
                            }
                            break;
                        case 9:
                        case 3:
                            // A non-null empty option list on the template passes the attribute,
                            // mandatory or not.
                            if (f != null && f.getContractorAttributeListValue() != null && f.getContractorAttributeListValue().isEmpty()) {
                                break;
                            } else if (attribute != null && attribute.getContractorAttributeListValue() != null && !attribute.getContractorAttributeListValue().isEmpty()) {

                                ArrayList<ContractorAttributeListValue> values = new ArrayList<>(attribute.getContractorAttributeListValue());
                                if ((values.get(0).getAttribute_value() != null && !values.get(0).getAttribute_value().equalsIgnoreCase("")) || attribute.getIsMandatory() != 1) {

                                } else {
                                    showNext = false;

                                }
                            } else {
                                if (attribute != null && attribute.getIsMandatory() == 1)
                                {
                                    showNext = false;

                                }

                            }
                            break;
                        case 7:
                        case 8:
                            SparseBooleanArray array = new SparseBooleanArray();
                            // Same index marking as in setShowHideNext: option i counts when any
                            // stored value equals it, ignoring case.
                            if (f != null && f.getContractorAttributeListValue() != null && f.getContractorAttributeListValue().isEmpty()) {
                                break;
                            } else {
                                List<ContractorAttributeListValue> list = new ArrayList<>(f.getContractorAttributeListValue());
                                for (int i = 0; i < list.size(); i++) {
                                    if (attribute.getContractorAttributeListValue() != null) {
                                        boolean isFound = false;
                                        ArrayList<ContractorAttributeListValue> newList = new ArrayList<>(attribute.getContractorAttributeListValue());
                                        for (int j = 0; j < newList.size(); j++) {
                                            ContractorAttributeListValue value = newList.get(j);
                                            if (value.getAttribute_value() != null && value.getAttribute_value().equalsIgnoreCase(list.get(i).getAttribute_value())) {
                                                array.put(i, true);
                                                isFound = true;
                                                break;
                                            }

                                        }
                                        if (!isFound) {
                                            array.put(i, false);
                                        }
                                    } else {
                                        array.put(i, false);
                                    }
                                }

                            }

                            int count = 0;
                            for (int i = 0; i < array.size(); i++) {
                                if (array.get(i)) {
                                    count = 1;
                                    break;
                                }
                            }
                            // A mandatory multi-select with no matched option fails.
                            if (attribute.getIsMandatory() == 1 && count == 0)
                            {
                                showNext = false;

                            }
                            break;
                        case 4:
                            break;
                        case 1:
                            if (f.getContractor_attribute_variable_name().equalsIgnoreCase("quantity")) {
                                if (activity.bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                                    ArrayList<ServiceRates> rateArrayList = (ArrayList<ServiceRates>) activity.bookingService.getServicesObject().getServiceRates();
                                    boolean isServiceRateSelected = false;
                                    if (rateArrayList != null) {
                                        for (int i = 0; i < rateArrayList.size(); i++) {
                                            if (activity.bookingService.getSelectedServiceRateID() == rateArrayList.get(i).getId()) {
                                                isServiceRateSelected = true;
                                            }
                                        }
                                    }
                                    // Clearing the flag only on a miss has the same effect as
                                    // plain assignment, because showNext is still true whenever an
                                    // attribute is reached.
                                    if (!isServiceRateSelected) {
                                        showNext = false;

                                    }
                                    break;
                                }
                                if (activity.bookingService.getSize() != 0.0) {

                                } else {
                                    if (attribute != null && attribute.getContractor_attribute_default_value() != null && !attribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {
                                        double result = 0;
                                        try {
                                            result = Utils.tokenizeNumber(attribute.getContractor_attribute_default_value().replace(",", ""));
                                        } catch (Exception e) {
                                            result = 0;
                                            e.printStackTrace();
                                        }
                                        if (result != 0 || attribute.getIsMandatory() != 1) {

                                        } else {
                                            showNext = false;
                                        }

                                    } else {
                                        if (attribute != null && attribute.getIsMandatory() == 1)
                                        {
                                            showNext = false;


                                        }
                                    }

                                }
                                break;
                            } else if (f.getContractor_attribute_variable_name().equalsIgnoreCase("price")) {
                                if (attribute != null && attribute.getContractor_attribute_default_value() != null && !attribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {

                                } else {
                                    if (attribute != null && attribute.getIsMandatory() == 1)
                                    {
                                        showNext = false;


                                    }
                                }

                                break;
                            } else {
                                if (attribute != null && attribute.getContractor_attribute_default_value() != null && !attribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {
                                } else {
                                    if (attribute != null && attribute.getIsMandatory() == 1)
                                    {
                                        showNext = false;


                                    }
                                }
                                break;
                            }

                    }
                    // The first failure ends the walk, and pages after it are not checked or
                    // seeded.
                    if (showNext == false) {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
        // Exactly one of the activity's arrow methods runs each time, and with no groupPages the
        // arrow is shown.
        if (showNext) {
            activity.showNextArrow();
        } else {
            activity.hideNextArrow();
        }
    }

}
