/*
 * Shows one pager page of booking attributes in a RecyclerView and decides whether the host
 * GetQuoteActivity may show its Next arrow. newInstance passes the activity, the booking service
 * and this page's attributes through setData, which also reads VAT settings from shared
 * preferences. onCreateView then merges the page's attributes into the activity's
 * serviceAttributeHashMap, whose entries, keyed by attribute id, hold the values the checks here
 * treat as the customer's answers. The adapter is built in onViewCreated only on the activity's
 * first position, otherwise in refresh. setAttributePrice and refreshCostInputText fetch totals
 * through activity.getPrice and redraw rows on the UI thread. setShowHideNext (on resume) and
 * showHideNextValidation (on demand) walk the page with the same per-type rules and call
 * showNextArrow or hideNextArrow.
 */
package au.jallemex.customer.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.api.respone.customer.ServiceRates;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.customer.activity.GetQuoteActivity;
import au.jallemex.customer.adapter.NewAttributeFragmentAdapter;
import au.jallemex.customer.interfaces.GetPriceValues;
import au.jallemex.customer.response.CustomerAttributesPricesResponse;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also acts as a View.OnTouchListener for any view that registers it; the long-press state it
 * reacts to lives in public fields that this class only ever clears.
 */
public class NewAttributeFragment extends Fragment implements View.OnTouchListener {
    /**
     * Used for the refresh log lines; onTouch logs under its own literal tag instead.
     */
    private final String TAG = "NewAttributeFragment";

    public String groupId;
    View viewLayout;

    RecyclerView lv_new_attribute;
    ArrayList<ContractorAttribute> groupPages;
    /**
     * Read and reset in onTouch: when a long press ends and this is true, the activity's Next
     * button is clicked.
     */
    public boolean isPriceAttribute;
    /**
     * Together with timer, cancelled and nulled in onTouch when a long press ends; this class
     * never schedules them itself.
     */
    public TimerTask task;
    public Timer timer;
    /**
     * Only acted on in onTouch at ACTION_UP or ACTION_CANCEL, where it is reset to false after
     * handling.
     */
    public boolean isLongPressed;
    /**
     * Stays null until setViewWithData runs, which is why refreshCostInputText checks it before
     * notifying.
     */
    public NewAttributeFragmentAdapter adapter;
    /**
     * A private copy of the booking's service rates made in onCreateView; stays null when the
     * booking has no service object or no rates, and is handed to the adapter either way.
     */
    ArrayList<ServiceRates> serviceRates;
    public int fragment_position;
    private GetQuoteActivity activity;
    /**
     * Holds the last total price string, written by getPrice callbacks or set from
     * activity.tempTotalPrice in refresh; it starts as "".
     */
    public String price = "";
    public NewBookingServices bookingService;
    /**
     * The list the adapter displays, created once per fragment instance, so it outlives view
     * recreation; onCreateView only adds attributes it does not already contain.
     */
    public ArrayList<ContractorAttribute> contractorAttributes = new ArrayList<>();
    /**
     * VAT label and rate read in setData and passed unchanged to the adapter.
     */
    private String vatName;
    private double vatValue;

    /**
     * Must run before the view is created, because onCreateView and onViewCreated read these
     * fields. Nothing here is stored in the arguments Bundle, so an instance recreated by the
     * framework through its no-argument constructor starts with a null activity and skips its data
     * setup.
     */
    public void setData(GetQuoteActivity activity, NewBookingServices bookingService, ArrayList<ContractorAttribute> contractorAttributes, String groupId, int fragment_position) {
        this.activity = activity;
        this.bookingService = bookingService;
        this.groupPages = contractorAttributes;
        this.groupId = groupId;
        this.fragment_position = fragment_position;
        // Mode 0 is Context.MODE_PRIVATE; unset keys yield "" for the name and 0.0 for the rate,
        // and the stored float is widened to double.
        SharedPreferences sharedPreferences = activity.getSharedPreferences("CUSTOMER_SETTING", 0);
        vatName = sharedPreferences.getString("vat_name", "");
        vatValue = sharedPreferences.getFloat("vat_value", 0.0f);
        vatValue = sharedPreferences.getFloat("vat_value", 0.0f);

    }

    /**
     * The only place in this class that calls setData; the String passed as pager_positions is
     * stored as groupId.
     */
    public static NewAttributeFragment newInstance(GetQuoteActivity activity, NewBookingServices bookingService, ArrayList<ContractorAttribute> contractorAttributes, String
            pager_positions, int fragment_position) {
        NewAttributeFragment frag = new NewAttributeFragment();
        frag.setData(activity, bookingService, contractorAttributes, pager_positions, fragment_position);
        return frag;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs before onViewCreated. When the activity is known, it snapshots the booking's service
     * rates and links each page attribute into the shared serviceAttributeHashMap. It also fills
     * contractorAttributes, so the adapter built later sees this page's rows.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (activity != null) {
            if (activity.bookingService != null) {
                // Both the service object and its rate list must be non-null; otherwise
                // serviceRates keeps whatever value it had (null on first creation).
                if (activity.bookingService.getServicesObject() != null && activity.bookingService.getServicesObject().getServiceRates() != null) {
                    // Copying into a new ArrayList means the adapter's list is separate from the
                    // booking object's own list.
                    serviceRates = new ArrayList<>(activity.bookingService.getServicesObject().getServiceRates());
                }
            }
            if (groupPages != null) {
                for (ContractorAttribute contractorAttribute : groupPages) {
                    // Every shared entry with the same attribute id takes this page's
                    // position_in_pager. The loop scans all map values rather than doing a single
                    // lookup, so each page attribute costs one pass over the whole map.
                    for (ContractorAttribute serviceAttribute : activity.serviceAttributeHashMap.values()) {
                        if (contractorAttribute.getAttribute_id() == serviceAttribute.getAttribute_id()) {
                            serviceAttribute.setPosition_in_pager(contractorAttribute.getPosition_in_pager());
                        }
                    }
                    // Attributes not yet in the shared map get a fresh copy from
                    // getInstanceContractorAttribute rather than the page's own object. Later
                    // edits to the map entry therefore leave the page's template attribute
                    // unchanged.
                    ContractorAttribute e = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());
                    if (e == null) {
                        activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), getInstanceContractorAttribute(contractorAttribute));
                    }

                    // avoid duplicates
                    if (!contractorAttributes.contains(contractorAttribute)) {
                        // Membership uses ContractorAttribute.equals, so the same attribute coming
                        // back on a second onCreateView, after the view is destroyed and
                        // recreated, is not added twice.
                        contractorAttributes.add(contractorAttribute);
                    }
                }
            }
        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        viewLayout = inflater.inflate(R.layout.fragment_new_attribute, container, false);
        lv_new_attribute = viewLayout.findViewById(R.id.lv_new_attribute);

        return viewLayout;
    }

    /**
     * Only the fragment shown for activity position 0 gets its adapter here; the others build
     * theirs when refresh is called, and until then the RecyclerView has no adapter.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (activity != null && activity.position == 0) {
            setViewWithData();
        }


    }

    /**
     * Builds a new adapter on every call, which drops the previous one and its scroll state. The
     * adapter receives this fragment so it can call back into it.
     */
    private void setViewWithData() {
        adapter = new NewAttributeFragmentAdapter(contractorAttributes, serviceRates, activity, vatName,
                vatValue, this);
        // A vertical LinearLayoutManager is set on every call as well; the RecyclerView shows
        // nothing without one.
        lv_new_attribute.setLayoutManager(new LinearLayoutManager(activity));
        lv_new_attribute.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Can be called from any thread: it posts to the UI thread of MainApplication.sLastActivity
     * before touching the adapter. notifyDataSetChanged rebinds every row, so each row's cost
     * field is redrawn from current data. A null adapter means no view has been built yet and the
     * call does nothing; exceptions are recorded to Crashlytics.
     */
    public void refreshCostInputText() {
        // refresh attribute cost input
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

    /**
     * Asks the activity to price the whole booking from activity.attributesForSaving. When the
     * response arrives it writes the total into tvTotal on the UI thread and forwards the full
     * response to getPriceValuesToAdapter. The forwarding happens only when the response lists
     * newContractorAttribute's id with a choice-type view (Enum, dropdown, set, multiselect). For
     * any other type the caller's callback is never invoked.
     */
    public void setAttributePrice(TextView tvTotal, TextView tvPrice, ContractorAttribute newContractorAttribute, GetPriceValues getPriceValuesToAdapter) {

        activity.getPrice(activity.bookingService, activity.attributesForSaving, new GetPriceValues() {
            @Override
            public void getPriceValues(CustomerAttributesPricesResponse priceValues) {

                try {
                    // The total is cached in the field before posting, so the Runnable below reads
                    // the latest price even if another callback has changed it in the meantime.
                    price = priceValues.getTotal_price();

                    // The UI update is posted because the callback is not assumed to run on the
                    // main thread; if no last activity is known, the text is simply not updated.
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (tvTotal != null) {
                                    tvTotal.setText(price);
                                }
                            }

                        });
                    }

                    // Looks for the per-attribute price entry matching the attribute that changed.
                    // A null result or an empty list means the caller's callback is not invoked.
                    ArrayList<CustomerAttributesPricesResponse.AttributesPricesApp> attributes_prices_customer;
                    if (priceValues.getResult() != null) {
                        attributes_prices_customer = priceValues.getResult().getAttributes_prices_app();
                        if (attributes_prices_customer != null && !attributes_prices_customer.isEmpty()) {
                            // There is no break after a match, so if the response lists the same
                            // attribute id twice, the caller's callback runs once per matching
                            // entry.
                            for (int i = 0; i < attributes_prices_customer.size(); i++) {
                                if (newContractorAttribute.getAttribute_id() == attributes_prices_customer.get(i).getAttribute_id()) {
                                    // Each branch that forwards the response has its own try, so
                                    // an exception in the caller's callback is recorded and the
                                    // scan continues with the next entry.
                                    switch (attributes_prices_customer.get(i).getViewTypeContractor()) {
                                        case Enum:
                                        case dropdown:
                                            try {
                                                if (getPriceValuesToAdapter != null) {
                                                    getPriceValuesToAdapter.getPriceValues(priceValues);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }


                                            break;

                                        case set:
                                        case multiselect:
                                            try {
                                                if (getPriceValuesToAdapter != null) {
                                                    getPriceValuesToAdapter.getPriceValues(priceValues);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }

                                            break;

                                        // Entries whose view type is not a choice type, such as
                                        // text or number, are matched but not forwarded.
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
     * Builds a separate ContractorAttribute with the same id, type, flags, limits, default value
     * and pager position, for use as the shared map entry.
     */
    private ContractorAttribute getInstanceContractorAttribute(ContractorAttribute contractorAttribute) {
        // The attribute's choice list values are not copied here, so the checks in setShowHideNext
        // see a new entry as having no chosen values.
        ContractorAttribute new_contractorAttribute = new ContractorAttribute();

        new_contractorAttribute.setContractor_attribute_default_value(contractorAttribute.getContractor_attribute_default_value());
        new_contractorAttribute.setService_id(contractorAttribute.getService_id());
        new_contractorAttribute.setAttribute_id(contractorAttribute.getAttribute_id());
        new_contractorAttribute.setId(contractorAttribute.getId());

        new_contractorAttribute.setContractor_is_readonly(contractorAttribute.getContractor_is_readonly());
        new_contractorAttribute.setContractor_attribute_name(contractorAttribute.getContractor_attribute_name());
        new_contractorAttribute.setContractor_attribute_type_id(contractorAttribute.getContractor_attribute_type_id());
        new_contractorAttribute.setContractor_attribute_type(contractorAttribute.getContractor_attribute_type());

        new_contractorAttribute.setContractor_extra_info(contractorAttribute.getContractor_extra_info());
        new_contractorAttribute.setContractor_attribute_variable_name(contractorAttribute.getContractor_attribute_variable_name());
        new_contractorAttribute.setContractor_is_price_attribute(contractorAttribute.getContractor_is_price_attribute());
        new_contractorAttribute.setContractor_company_id(contractorAttribute.getContractor_company_id());
        new_contractorAttribute.setContractor_is_list(contractorAttribute.getContractor_is_list());
        new_contractorAttribute.setContractorServices(contractorAttribute.getContractorServices());
        new_contractorAttribute.setCost(contractorAttribute.getCost());
        new_contractorAttribute.setOrder(contractorAttribute.getOrder());
        new_contractorAttribute.setIsMandatory(contractorAttribute.getIsMandatory());
        new_contractorAttribute.setNew(contractorAttribute.isNew());
        new_contractorAttribute.setMax(contractorAttribute.getMax());
        new_contractorAttribute.setMin(contractorAttribute.getMin());
        new_contractorAttribute.setTitle(contractorAttribute.getTitle());
        // The pager position is carried over so a new map entry stays tied to the same page as the
        // attribute it was copied from.
        new_contractorAttribute.setPosition_in_pager(contractorAttribute.getPosition_in_pager());

        return new_contractorAttribute;
    }

    /**
     * Re-checks the Next arrow each time this page resumes, for example when the user swipes back
     * to it; exceptions are recorded to Crashlytics instead of crashing.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            setShowHideNext();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Walks this page's attributes in order and stops at the first one that fails its type's rule.
     * Each rule reads the rule from the page's template attribute and the current value from the
     * shared map entry. With no groupPages, or an empty one, is_show stays true and the arrow is
     * shown.
     */
    private void setShowHideNext() {

        boolean is_show = true;

        if (groupPages != null) {
            for (ContractorAttribute contractorAttribute : groupPages) {
                try {
                    // A missing shared entry is created on the spot, so later lookups, here and
                    // elsewhere in the activity, find an entry for every attribute on this page.
                    ContractorAttribute newContractorAttribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());
                    if (newContractorAttribute == null) {
                        activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), getInstanceContractorAttribute(contractorAttribute));
                        newContractorAttribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());
                    }
                    // The switch uses the template attribute's type, while values and the
                    // mandatory flag are read from newContractorAttribute, the shared entry.
                    switch (contractorAttribute.getContractor_attribute_type()) {

                        case Enum:
                        case dropdown:
                            // A template with a non-null but empty choice list always passes. A
                            // null list falls through to the check on the stored entry.
                            if (contractorAttribute.getContractorAttributeListValue() != null && contractorAttribute.getContractorAttributeListValue().isEmpty()) {
                                is_show = true;
                            } else {
                                boolean has_selected = false;
                                if (newContractorAttribute != null && newContractorAttribute.getContractorAttributeListValue() != null && !newContractorAttribute.getContractorAttributeListValue().isEmpty()) {
                                    ArrayList<ContractorAttributeListValue> contractorAttributeListValues = new ArrayList<>(newContractorAttribute.getContractorAttributeListValue());
                                    // Only the first stored value is examined. For a mandatory
                                    // dropdown (isMandatory 1) a first value of "" or null hides
                                    // the arrow, and any non-empty first value such as "Small"
                                    // shows it. An isMandatory other than 1 always counts as
                                    // selected.
                                    if ((contractorAttributeListValues.get(0).getAttribute_value() != null && !contractorAttributeListValues.get(0).getAttribute_value().equalsIgnoreCase("")) || newContractorAttribute.getIsMandatory() != 1) {
                                        has_selected = true;
                                    }
                                } else {
                                    // With no stored values at all, only a mandatory attribute
                                    // fails.
                                    if (newContractorAttribute != null && newContractorAttribute.getIsMandatory() == 1) {
                                        has_selected = false;
                                    } else {
                                        has_selected = true;
                                    }
                                }
                                is_show = has_selected;
                            }
                            break;

                        case set:
                        case multiselect:
                            // Maps each template option index to whether that option appears among
                            // the stored values.
                            SparseBooleanArray is_attribute_determined = new SparseBooleanArray();

                            if (contractorAttribute.getContractorAttributeListValue() != null && contractorAttribute.getContractorAttributeListValue().isEmpty()) {
                                is_show = true;
                            } else {
                                // A null choice list reaches this copy and throws; the catch below
                                // logs it and hides the arrow if the attribute is mandatory.
                                ArrayList<ContractorAttributeListValue> contractor_contractorAttributeListValues = new ArrayList<>(contractorAttribute.getContractorAttributeListValue());
                                // Every template option gets an entry, true or false, so keys run
                                // 0 to n-1 with none missing.
                                for (int i = 0; i < contractor_contractorAttributeListValues.size(); i++) {
                                    if (newContractorAttribute.getContractorAttributeListValue() != null) {
                                        boolean is_found = false;
                                        ArrayList<ContractorAttributeListValue> newAttributeListValues = new ArrayList<>(newContractorAttribute.getContractorAttributeListValue());
                                        for (int j = 0; j < newAttributeListValues.size(); j++) {
                                            // Values are compared ignoring case, and the first
                                            // match ends the inner search for that option; stored
                                            // values of null never match.
                                            if (newAttributeListValues.get(j).getAttribute_value() != null && newAttributeListValues.get(j).getAttribute_value().equalsIgnoreCase(contractor_contractorAttributeListValues.get(i).getAttribute_value())) {
                                                is_attribute_determined.put(i, true);
                                                is_found = true;
                                                break;
                                            }
                                        }
                                        if (!is_found) {
                                            is_attribute_determined.put(i, false);
                                        }
                                    } else {
                                        is_attribute_determined.put(i, false);
                                    }
                                }

                                // Because keys 0 to n-1 were all inserted, size() is n and get(i)
                                // reads option i directly; any true means at least one option is
                                // chosen.
                                boolean is_any = false;
                                for (int i = 0; i < is_attribute_determined.size(); i++) {
                                    if (is_attribute_determined.get(i)) {
                                        is_any = true;
                                        break;
                                    }
                                }

                                // Example: template options [Small, Large] and stored values
                                // [large] give {0:false, 1:true}. is_any is then true and even a
                                // mandatory attribute passes. With stored values [] or none
                                // matching, a mandatory attribute hides the arrow.
                                if (newContractorAttribute.getIsMandatory() == 1 && !is_any) {
                                    is_show = false;
                                } else {
                                    is_show = true;
                                }
                            }


                            break;

                        case checkbox:
                            // A checkbox passes if its stored default value is non-empty or it is
                            // not mandatory; the value itself, "0" or "1", is not inspected here.
                            if (newContractorAttribute != null && newContractorAttribute.getContractor_attribute_default_value() != null && !newContractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {
                                is_show = true;
                            } else {
                                if (newContractorAttribute != null && newContractorAttribute.getIsMandatory() == 1) {
                                    is_show = false;
                                } else {
                                    is_show = true;
                                }
                            }

                            break;
                        case Number:
                            // The attribute whose variable name is "quantity" (any case) follows
                            // the booking's charging mode rather than its own stored value.
                            if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase("quantity")) {
                                // For one-off charging the arrow shows only if the booking's
                                // selected service rate id equals the id of one of the service's
                                // rates; a null rate list keeps it hidden.
                                if (activity.bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                                    is_show = false;

                                    ArrayList<ServiceRates> services = (ArrayList<ServiceRates>) activity.bookingService.getServicesObject().getServiceRates();
                                    if (services != null) {
                                        for (int i = 0; i < services.size(); i++) {
                                            if (activity.bookingService.getSelectedServiceRateID() == services.get(i).getId()) {
                                                is_show = true;
                                            }
                                        }
                                    }
                                } else {
                                    // For other charging modes a non-zero booking size is enough
                                    // to pass.
                                    if (activity.bookingService.getSize() != 0) {
                                        is_show = true;
                                    } else {
                                        double d = 0;
                                        if (newContractorAttribute != null && newContractorAttribute.getContractor_attribute_default_value() != null && !newContractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {
                                            try {
                                                // Commas are stripped before parsing, so a stored
                                                // "1,200" reaches CustomerUtils.tokenizeNumber as
                                                // "1200". A parse failure is only printed and leaves
                                                // d at 0.
                                                d = CustomerUtils.tokenizeNumber(newContractorAttribute.getContractor_attribute_default_value().replace(",", ""));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        // && binds tighter than ||, so this reads d != 0 || (entry
                                        // exists && not mandatory). Example: d = 0 with
                                        // isMandatory 0 shows, d = 0 with isMandatory 1 hides, and
                                        // d = 2.5 shows whatever the flag is.
                                        if (d != 0 || newContractorAttribute != null && newContractorAttribute.getIsMandatory() != 1) {
                                            is_show = true;
                                        } else if (newContractorAttribute != null && newContractorAttribute.getIsMandatory() == 1) {
                                            is_show = false;
                                        } else {
                                            is_show = true;
                                        }
                                    }
                                }

                            } else {
                                // Numbers other than quantity use the common rule: a non-empty
                                // stored value or a non-mandatory attribute passes.
                                if (newContractorAttribute != null && newContractorAttribute.getContractor_attribute_default_value() != null && !newContractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {
                                    is_show = true;
                                } else {
                                    if (newContractorAttribute != null && newContractorAttribute.getIsMandatory() == 1) {
                                        is_show = false;
                                    } else {
                                        is_show = true;
                                    }
                                }
                            }

                            break;

                        // Text attributes pass on any non-empty value; no format or length check
                        // is made here.
                        case String:
                            if (newContractorAttribute != null && newContractorAttribute.getContractor_attribute_default_value() != null && !newContractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {
                                is_show = true;
                            } else {
                                if (newContractorAttribute != null && newContractorAttribute.getIsMandatory() == 1) {
                                    is_show = false;
                                } else {
                                    is_show = true;
                                }
                            }

                            break;

                        // List attributes never block the arrow, whatever they hold or require.
                        case List:
                            is_show = true;
                            break;

                        // matrix_dim, like the default branch, passes on a non-empty stored value
                        // or when not mandatory.
                        case matrix_dim:
                            if (newContractorAttribute != null && newContractorAttribute.getContractor_attribute_default_value() != null && !newContractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {
                                is_show = true;
                            } else {
                                if (newContractorAttribute != null && newContractorAttribute.getIsMandatory() == 1) {
                                    is_show = false;
                                } else {
                                    is_show = true;
                                }
                            }

                            break;

                        default:
                            if (newContractorAttribute != null && newContractorAttribute.getContractor_attribute_default_value() != null && !newContractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {
                                is_show = true;
                            } else {
                                if (newContractorAttribute != null && newContractorAttribute.getIsMandatory() == 1) {
                                    is_show = false;
                                } else {
                                    is_show = true;
                                }
                            }

                            break;
                    }

                    // The first failing attribute ends the loop, so the attributes after it are
                    // not checked and their missing map entries are not created.
                    if (!is_show) {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    if (contractorAttribute != null && contractorAttribute.getIsMandatory() == 1) {
                        is_show = false;
                        break;
                    }
                }
            }
        }


        // The activity owns the arrow; this method only decides between its two calls.
        if (is_show) {
            activity.showNextArrow();
        } else {
            activity.hideNextArrow();
        }

    }

    /**
     * Updates price from this page's attributes and then rebuilds the adapter. It is the path that
     * gives non-first pages their adapter.
     */
    public void refresh() {
        try {
            // A null groupPages throws here; the catch records it, and setViewWithData is skipped,
            // so no adapter is built.
            for (ContractorAttribute contractorAttribute : groupPages) {
                Log.i(TAG, "refresh " + contractorAttribute.getContractor_attribute_name());
                switch (contractorAttribute.getContractor_attribute_type()) {

                    case Enum:
                    case dropdown:
                    case set:
                    case multiselect:
                        // Looks the attribute up in this.bookingService, the one given to setData,
                        // rather than activity.bookingService used elsewhere.
                        for (ContractorAttribute serviceAttribute : this.bookingService.getServiceAttributeList()) {
                            if (serviceAttribute.getAttribute_id() == contractorAttribute.getAttribute_id()) {

                                // When the booking holds choice values for the attribute, a new
                                // total is requested; otherwise the activity's tempTotalPrice is
                                // used directly.
                                if (serviceAttribute.getContractorAttributeListValue() != null && !serviceAttribute.getContractorAttributeListValue().isEmpty()) {
                                    // refresh attribute cost input
                                    activity.getPrice(this.bookingService, activity.attributesForSaving, new GetPriceValues() {
                                        @Override
                                        public void getPriceValues(CustomerAttributesPricesResponse priceValues) {
                                            // Each request writes price when its response arrives,
                                            // which may be after refresh has returned. price ends
                                            // up with whichever assignment runs last, whether the
                                            // synchronous fallback or an asynchronous response.
                                            price = priceValues.getTotal_price();
                                        }
                                    });
                                } else {
                                    price = activity.tempTotalPrice;

                                }
                            }

                        }
                        break;

                    case checkbox:
                        // A checkbox counts as set only when its default value is "1" (any case);
                        // anything else, including null, uses the fallback total.
                        if (contractorAttribute.getContractor_attribute_default_value() != null && contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("1")) {
                            // refresh attribute cost input
                            activity.getPrice(this.bookingService, activity.attributesForSaving, new GetPriceValues() {
                                @Override
                                public void getPriceValues(CustomerAttributesPricesResponse priceValues) {
                                    price = priceValues.getTotal_price();
                                }
                            });
                        } else {
                            price = activity.tempTotalPrice;

                        }
                        break;

                    case String:
                    case Number:
                    case matrix_dim:
                    case List:
                    default:
                        // All remaining types request a price when they hold any non-empty default
                        // value.
                        if (contractorAttribute.getContractor_attribute_default_value() != null && !contractorAttribute.getContractor_attribute_default_value().isEmpty()) {
                            // refresh attribute cost input
                            activity.getPrice(this.bookingService, activity.attributesForSaving, new GetPriceValues() {
                                @Override
                                public void getPriceValues(CustomerAttributesPricesResponse priceValues) {
                                    price = priceValues.getTotal_price();
                                }
                            });
                        } else {
                            price = activity.tempTotalPrice;

                        }
                        break;


                }
            }

            // Runs after all attributes have been visited, without waiting for pending getPrice
            // responses.
            setViewWithData();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }


    /**
     * Completes a long press: when the finger lifts or the gesture is cancelled, a price attribute
     * triggers the activity's Next button and all long-press state is cleared.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The event is passed to the view's own handler first, so its press state, clicks and
        // long-click detection still work even though this method consumes the event.
        view.onTouchEvent(event);

        if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
            Log.i("NewAttribute", "onTouch OnLongClickListener isLongPressed " + isLongPressed + " isPriceAttribute" + isPriceAttribute);
            if (isLongPressed) {
                if (isPriceAttribute) {
                    // performClick runs the Next button's click listener as if it had been tapped.
                    activity.fb_next.performClick();
                }
                // The flags are reset whether or not Next was clicked, so the next touch starts
                // from a clean state.
                isLongPressed = false;
                isPriceAttribute = false;
                // The task and timer are cancelled and nulled together; exceptions are only
                // printed.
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
        // Returning true consumes every event, so no other touch handling on this view runs after
        // this listener.
        return true;
    }

    /**
     * Public form of the Next-arrow check for callers outside the lifecycle. It applies the same
     * per-type rules and stop-at-first-failure loop as setShowHideNext. It has no outer try, so
     * only errors inside a single attribute's check are caught.
     */
    public void showHideNextValidation() {
        boolean is_show = true;
        if (groupPages != null) {
            for (ContractorAttribute contractorAttribute : groupPages) {
                try {
                    ContractorAttribute newContractorAttribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());
                    if (newContractorAttribute == null) {
                        activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), getInstanceContractorAttribute(contractorAttribute));
                        newContractorAttribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());
                    }
                    switch (contractorAttribute.getContractor_attribute_type()) {

                        case Enum:
                        case dropdown:
                            // The null check on contractorAttribute is extra; an entry that is
                            // null would already have thrown at the map lookup above and gone to
                            // the catch.
                            if (contractorAttribute != null && contractorAttribute.getContractorAttributeListValue() != null && contractorAttribute.getContractorAttributeListValue().isEmpty()) {
                                is_show = true;
                            } else {
                                boolean has_selected = false;
                                if (newContractorAttribute != null && newContractorAttribute.getContractorAttributeListValue() != null && !newContractorAttribute.getContractorAttributeListValue().isEmpty()) {
                                    ArrayList<ContractorAttributeListValue> contractorAttributeListValues = new ArrayList(newContractorAttribute.getContractorAttributeListValue());
                                    if ((contractorAttributeListValues.get(0).getAttribute_value() != null && !contractorAttributeListValues.get(0).getAttribute_value().equalsIgnoreCase("")) || newContractorAttribute.getIsMandatory() != 1) {
                                        has_selected = true;
                                    }
                                } else {
                                    if (newContractorAttribute != null && newContractorAttribute.getIsMandatory() == 1) {
                                        has_selected = false;
                                    } else {
                                        has_selected = true;
                                    }
                                }
                                is_show = has_selected;
                            }
                            break;

                        case set:
                        case multiselect:
                            SparseBooleanArray is_attribute_determined = new SparseBooleanArray();

                            if (contractorAttribute != null && contractorAttribute.getContractorAttributeListValue() != null && contractorAttribute.getContractorAttributeListValue().isEmpty()) {
                                is_show = true;
                            } else {
                                // The template's choice list is copied before being compared with
                                // the stored values.
                                ArrayList<ContractorAttributeListValue> contractor_contractorAttributeListValues = new ArrayList<>(contractorAttribute.getContractorAttributeListValue());
                                for (int i = 0; i < contractor_contractorAttributeListValues.size(); i++) {
                                    if (newContractorAttribute.getContractorAttributeListValue() != null) {
                                        boolean is_found = false;
                                        ArrayList<ContractorAttributeListValue> newAttributeListValues = new ArrayList<>(newContractorAttribute.getContractorAttributeListValue());
                                        for (int j = 0; j < newAttributeListValues.size(); j++) {
                                            if (newAttributeListValues.get(j).getAttribute_value() != null && newAttributeListValues.get(j).getAttribute_value().equalsIgnoreCase(contractor_contractorAttributeListValues.get(i).getAttribute_value())) {
                                                is_attribute_determined.put(i, true);
                                                is_found = true;
                                                break;
                                            }
                                        }
                                        if (!is_found) {
                                            is_attribute_determined.put(i, false);
                                        }
                                    } else {
                                        is_attribute_determined.put(i, false);
                                    }
                                }

                                boolean is_any = false;
                                for (int i = 0; i < is_attribute_determined.size(); i++) {
                                    if (is_attribute_determined.get(i)) {
                                        is_any = true;
                                        break;
                                    }
                                }

                                // A mandatory set or multiselect passes only when at least one
                                // template option was found among the stored values.
                                if (newContractorAttribute.getIsMandatory() == 1 && !is_any) {
                                    is_show = false;
                                } else {
                                    is_show = true;
                                }
                            }


                            break;

                        case checkbox:
                            if (newContractorAttribute != null && newContractorAttribute.getContractor_attribute_default_value() != null && !newContractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {
                                is_show = true;
                            } else {
                                if (newContractorAttribute != null && newContractorAttribute.getIsMandatory() == 1) {
                                    is_show = false;
                                } else {
                                    is_show = true;
                                }
                            }

                            break;
                        case Number:
                            // Quantity follows the booking's charging mode and selected rate, as
                            // in setShowHideNext.
                            if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase("quantity")) {
                                if (activity.bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                                    is_show = false;

                                    ArrayList<ServiceRates> services = (ArrayList<ServiceRates>) activity.bookingService.getServicesObject().getServiceRates();
                                    if (services != null) {
                                        for (int i = 0; i < services.size(); i++) {
                                            if (activity.bookingService.getSelectedServiceRateID() == services.get(i).getId()) {
                                                is_show = true;
                                            }
                                        }
                                    }
                                } else {
                                    if (activity.bookingService.getSize() != 0) {
                                        is_show = true;
                                    } else {
                                        double d = 0;
                                        if (newContractorAttribute != null && newContractorAttribute.getContractor_attribute_default_value() != null && !newContractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {
                                            try {
                                                d = CustomerUtils.tokenizeNumber(newContractorAttribute.getContractor_attribute_default_value().replace(",", ""));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        // Same precedence as in setShowHideNext: d != 0 || (entry
                                        // exists && not mandatory).
                                        if (d != 0 || newContractorAttribute != null && newContractorAttribute.getIsMandatory() != 1) {
                                            is_show = true;
                                        } else if (newContractorAttribute != null && newContractorAttribute.getIsMandatory() == 1) {
                                            is_show = false;
                                        } else {
                                            is_show = true;
                                        }
                                    }
                                }

                            } else {
                                if (newContractorAttribute != null && newContractorAttribute.getContractor_attribute_default_value() != null && !newContractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {
                                    is_show = true;
                                } else {
                                    if (newContractorAttribute != null && newContractorAttribute.getIsMandatory() == 1) {
                                        is_show = false;
                                    } else {
                                        is_show = true;
                                    }
                                }
                            }

                            break;

                        case String:
                            if (newContractorAttribute != null && newContractorAttribute.getContractor_attribute_default_value() != null && !newContractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {
                                is_show = true;
                            } else {
                                if (newContractorAttribute != null && newContractorAttribute.getIsMandatory() == 1) {
                                    is_show = false;
                                } else {
                                    is_show = true;
                                }
                            }

                            break;

                        case List:
                            is_show = true;
                            break;

                        case matrix_dim:
                            if (newContractorAttribute != null && newContractorAttribute.getContractor_attribute_default_value() != null && !newContractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {
                                is_show = true;
                            } else {
                                if (newContractorAttribute != null && newContractorAttribute.getIsMandatory() == 1) {
                                    is_show = false;
                                } else {
                                    is_show = true;
                                }
                            }

                            break;

                        default:
                            if (newContractorAttribute != null && newContractorAttribute.getContractor_attribute_default_value() != null && !newContractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {
                                is_show = true;
                            } else {
                                if (newContractorAttribute != null && newContractorAttribute.getIsMandatory() == 1) {
                                    is_show = false;
                                } else {
                                    is_show = true;
                                }
                            }

                            break;
                    }

                    // Stops at the first attribute that fails, leaving is_show false.
                    if (!is_show) {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    if (contractorAttribute != null && contractorAttribute.getIsMandatory() == 1) {
                        is_show = false;
                        break;
                    }
                }

            }
        }

        // A page with no attributes, or whose every attribute passed, shows the arrow.
        if (is_show) {
            activity.showNextArrow();
        } else {
            activity.hideNextArrow();
        }

    }



}
