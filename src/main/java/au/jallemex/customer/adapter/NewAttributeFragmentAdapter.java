/*
 * Turns a list of contractor attributes into editable rows, picks one row layout per attribute
 * type, and keeps the hosting activity's shared attribute state in step with every edit.
 * getItemViewType and onBindViewHolder apply the same type and "quantity" rules, so the holder
 * made in onCreateViewHolder matches the cast in the prepare method that binds it. Most prepare
 * methods read a working copy from activity.serviceAttributeHashMap by attribute id, write user
 * edits back into it, and rebuild activity.attributesForSaving from the map's values. Prices come
 * from getPrice, which posts those attributes to the server on a new thread and hands the response
 * to a callback that moves view updates to the UI thread. Checkbox choices add or remove dependent
 * attribute rows in this list, the fragment's group list and the shared maps.
 */
package au.jallemex.customer.adapter;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.DecimalDigitsInputFilter;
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
import au.jallemex.customer.dialog.AreaSizeInfoDialog;
import au.jallemex.customer.dialog.ExtraInfoDialog;
import au.jallemex.customer.fragment.NewAttributeFragment;
import au.jallemex.customer.interfaces.GetPriceValues;
import au.jallemex.customer.response.CustomerAttributesPricesResponse;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads and writes many public fields of the hosting activity and fragment directly (price, timer,
 * task, flags, the attribute map and saving list), so those objects carry most of the state that
 * rows share with one another and with the rest of the quote flow.
 */
public class NewAttributeFragmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and compared with == in onCreateViewHolder.
     * UNKNOWN and any code not matched there both inflate the long text layout, which keeps them
     * in line with the default branch of onBindViewHolder.
     */
    private int UNKNOWN = 0;
    private int LONG_TEXT = 1;
    private int CHECKBOX = 2;
    private int DATE = 3;
    private int TIME = 4;
    private int TEXT_INPUT = 5;
    private int ENUM_DROPDOWN = 6;
    private int SET_MULTISELECT = 7;
    /**
     * DROPDOWN_SERVICE_RATES and AREA_SIZE are returned only for text_input attributes whose
     * variable name equals "quantity" ignoring case; the choice between them depends on the charge
     * type and on serviceRates.
     */
    private int DROPDOWN_SERVICE_RATES = 8;
    private int AREA_SIZE = 9;
    /**
     * Used for text_input attributes that report isNew and are not the quantity attribute; such
     * rows get a stepper bound by min and max instead of a plain text field.
     */
    private int NEW_INPUT_TEXT = 10;
    public double GST;
    public double subtotal;
    public double total;
    /**
     * Set by each successful price response to the formatted server total, before product lines
     * are added, or to an empty string when that text is null.
     */
    public String tempTotalPrice = "";
    /**
     * Backing list for the rows, kept by reference from the constructor. addDependentAttributes
     * and removeDependentAttributes insert into and remove from this same list, so the caller's
     * list changes too.
     */
    private ArrayList<ContractorAttribute> contractorAttributes;
    private GetQuoteActivity activity;
    private String vatName;
    private double vatValue;
    /**
     * Fragment that owns this list; it holds the cached price text, the long-press timer and task,
     * the isLongPressed and isPriceAttribute flags, the booking service, groupId and
     * fragment_position that rows read and write.
     */
    private NewAttributeFragment newAttributeFragment;
    /**
     * Only tested for null or empty to choose between the service rate dropdown and the area size
     * row; the dropdown itself lists the rates held by the booking service's services object.
     */
    private ArrayList<ServiceRates> serviceRates;
    /**
     * Written by every price request that completes with an authorised response; getPrice returns
     * this value formatted, so what it returns comes from a request that finished earlier, or 0
     * before any has.
     */
    private double sub_total = 0;
    /**
     * One pool shared by the nested lists of every dropdown, service rate and multiselect row, so
     * their child views can be reused from one row's inner list in another's.
     */
    private RecyclerView.RecycledViewPool viewPool;

    /**
     * Stores each argument as given, with no copying, and creates the shared view pool for the
     * nested lists.
     */
    public NewAttributeFragmentAdapter(ArrayList<ContractorAttribute> contractorAttributes, ArrayList<ServiceRates> serviceRates, GetQuoteActivity activity, String vatName, double vatValue, NewAttributeFragment newAttributeFragment) {
        this.contractorAttributes = contractorAttributes;
        this.activity = activity;
        this.vatName = vatName;
        this.vatValue = vatValue;
        this.newAttributeFragment = newAttributeFragment;
        this.serviceRates = serviceRates;
        viewPool = new RecyclerView.RecycledViewPool();
    }

    /**
     * Must stay in step with the switch in onBindViewHolder, since that method casts the holder to
     * the class this code chose. For example, a text_input named "Quantity" on a one_off service
     * with two service rates gives DROPDOWN_SERVICE_RATES; the same attribute with no rates, or on
     * a service charged another way, gives AREA_SIZE.
     */
    @Override
    public int getItemViewType(int position) {
        switch (contractorAttributes.get(position).getContractor_attribute_type()) {

            case long_text:
                return LONG_TEXT;
            case checkbox:
                return CHECKBOX;
            case date:
                return DATE;
            case time:
                return TIME;
            case text_input:
                // The activity null check here keeps this line from throwing; onBindViewHolder
                // reads activity fields without such a check, so rows are bound only with an
                // activity present.
                if (contractorAttributes.get(position).getContractor_attribute_variable_name().equalsIgnoreCase("quantity") && activity != null && activity.bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                    if (serviceRates != null && !serviceRates.isEmpty()) {
                        return DROPDOWN_SERVICE_RATES;
                    } else {
                        return AREA_SIZE;
                    }
                }
                // Reached for quantity attributes when the first test failed, that is with no
                // activity or with a charge type other than one_off; both cases show the size
                // stepper.
                if (contractorAttributes.get(position).getContractor_attribute_variable_name().equalsIgnoreCase("quantity")) {
                    return AREA_SIZE;
                } else if (contractorAttributes.get(position).isNew()) {
                    return NEW_INPUT_TEXT;
                } else {
                    return TEXT_INPUT;
                }
            // Dropdown and Enum share one layout and holder; multiselect and set share another.
            // Any other attribute type falls to UNKNOWN.
            case dropdown:
            case Enum:
                return ENUM_DROPDOWN;
            case multiselect:
            case set:
                return SET_MULTISELECT;
            default:
                return UNKNOWN;
        }
    }

    /**
     * Inflates with MainApplication.sLastActivity as the inflater context rather than the parent's
     * context, and passes false for attachToRoot because RecyclerView attaches row views itself.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder recyclerView;
        if (viewType == UNKNOWN) {
            // UNKNOWN gets a LongTextViewHolder because the default branch of onBindViewHolder
            // casts to that class; any other holder here would make that cast throw.
            View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.customer_attribute_item_edit_text_long, parent, false);
            recyclerView = new LongTextViewHolder(view);
        } else if (viewType == LONG_TEXT) {
            View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.customer_attribute_item_edit_text_long, parent, false);
            recyclerView = new LongTextViewHolder(view);
        } else if (viewType == CHECKBOX) {
            View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.customer_attribute_item_check_box, parent, false);
            recyclerView = new CheckboxViewHolder(view);
        } else if (viewType == DATE) {
            // Date and time rows inflate the same time layout; DateViewHolder maps the same view
            // ids onto fields named for dates.
            View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.customer_attribute_item_time, parent, false);
            recyclerView = new DateViewHolder(view);
        } else if (viewType == TIME) {
            View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.customer_attribute_item_time, parent, false);
            recyclerView = new TimeViewHolder(view);
        } else if (viewType == TEXT_INPUT) {
            View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.customer_attribute_item_edit_text, parent, false);
            recyclerView = new InputTextViewHolder(view);
        } else if (viewType == DROPDOWN_SERVICE_RATES) {
            // Service rate and enum dropdown rows share the drop_down layout but use different
            // holder classes, so each is set up the way its prepare method expects.
            View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.customer_attribute_item_drop_down, parent, false);
            recyclerView = new DropdownServiceRatesViewHolder(view);
        } else if (viewType == AREA_SIZE) {
            View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.customer_attribute_item_size_area, parent, false);
            recyclerView = new AreaSizeViewHolder(view);
        } else if (viewType == NEW_INPUT_TEXT) {
            View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.customer_attribute_item_new_input_text, parent, false);
            recyclerView = new NewInputTextViewHolder(view);
        } else if (viewType == ENUM_DROPDOWN) {
            View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.customer_attribute_item_drop_down, parent, false);
            recyclerView = new EnumDropdownViewHolder(view);
        } else if (viewType == SET_MULTISELECT) {
            View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.customer_attribute_item_multi, parent, false);
            recyclerView = new SetMultiselectViewHolder(view);
        } else {
            View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.customer_attribute_item_edit_text_long, parent, false);
            recyclerView = new LongTextViewHolder(view);
        }
        return recyclerView;
    }

    /**
     * Registers every bound attribute in showInEstimateAttributeIds before binding; the contains
     * test keeps an id from being added twice when a row is re-bound after scrolling or
     * notifyDataSetChanged.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ContractorAttribute contractorAttribute = contractorAttributes.get(position);
        if (!activity.showInEstimateAttributeIds.contains(contractorAttribute.getAttribute_id()))
            activity.showInEstimateAttributeIds.add(contractorAttribute.getAttribute_id());
        // Each case casts the holder to the class onCreateViewHolder made for the type
        // getItemViewType returned, so the two switches have to give the same answer for every
        // attribute.
        switch (contractorAttributes.get(position).getContractor_attribute_type()) {

            case long_text:
                prepareLongText(contractorAttribute, (LongTextViewHolder) holder);
                break;
            case checkbox:
                prepareCheckBox(contractorAttribute, (CheckboxViewHolder) holder);
                break;
            case date:
                prepareDate(contractorAttribute, (DateViewHolder) holder);
                break;
            case time:
                prepareTime(contractorAttribute, (TimeViewHolder) holder);
                break;
            case text_input:
                // Same condition as in getItemViewType, so the quantity row is bound with the
                // holder type created for it.
                if (contractorAttributes.get(position).getContractor_attribute_variable_name().equalsIgnoreCase("quantity") && activity != null && activity.bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                    if (serviceRates != null && !serviceRates.isEmpty()) {
                        prepareDropdownServiceRates(contractorAttribute, (DropdownServiceRatesViewHolder) holder);
                    } else {
                        prepareAreaSize(contractorAttribute, (AreaSizeViewHolder) holder);
                    }
                } else if (contractorAttributes.get(position).getContractor_attribute_variable_name().equalsIgnoreCase("quantity")) {
                    prepareAreaSize(contractorAttribute, (AreaSizeViewHolder) holder);
                } else if (contractorAttributes.get(position).isNew()) {
                    prepareNewInputText(contractorAttribute, (NewInputTextViewHolder) holder);
                } else {
                    prepareInputText(contractorAttribute, (InputTextViewHolder) holder);
                }
                break;
            case Enum:
            case dropdown:
                prepareDropdown(contractorAttribute, (EnumDropdownViewHolder) holder);
                break;
            case set:
            case multiselect:
                prepareMulti(contractorAttribute, (SetMultiselectViewHolder) holder);
                break;
            default:
                prepareLongText(contractorAttribute, (LongTextViewHolder) holder);
                break;
        }
    }

    /**
     * Builds the list of values to show: values not marked deleted are always kept, and a deleted
     * value is kept only when the attribute's working copy still holds a value with the same id.
     * For example, values 1, 2 (deleted) and 3 with a working copy holding 2 show 1, 2 and 3; with
     * a working copy holding only 1 they show 1 and 3.
     */
    private void prepareDropdown(ContractorAttribute contractorAttribute, EnumDropdownViewHolder viewLayout) {
        try {
            // Binding a dropdown row marks the price as finished although no request is sent here;
            // the size steppers set the flag back to false.
            activity.isPriceFinishedCalculated = true;
            List<ContractorAttributeListValue> contractorAttributeListValues = new ArrayList<>();
            if (contractorAttribute != null) {
                if (contractorAttribute.getContractorAttributeListValue() != null) {
                    for (ContractorAttributeListValue contractorAttributeListValue : contractorAttribute.getContractorAttributeListValue()) {
                        if (contractorAttributeListValue.is_deleted()) {
                            // Reached only for deleted values, so the working copy is looked up
                            // just when one is needed to decide whether the deleted value stays
                            // visible.
                            ContractorAttribute contractorAttribute1 = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());
                            if (contractorAttribute1.getContractorAttributeListValue() != null) {
                                for (ContractorAttributeListValue contractorAttributeListValue1 : contractorAttribute1.getContractorAttributeListValue()) {
                                    // Values match by attribute_value_id, and the value added is
                                    // the one from this attribute's own list, not the object from
                                    // the working copy.
                                    if (contractorAttributeListValue1.getAttribute_value_id() == contractorAttributeListValue.getAttribute_value_id()) {
                                        contractorAttributeListValues.add(contractorAttributeListValue);
                                    }
                                }
                            }
                        } else {
                            contractorAttributeListValues.add(contractorAttributeListValue);
                        }
                    }
                }
                // The nested list gets an adapter chosen by isNew; both adapters receive this
                // adapter, the filtered values, the attribute and the VAT details.
                if (contractorAttribute.isNew()) {
                    DropDownListNewAdapter dropDownListNewAdapter = new DropDownListNewAdapter(this, contractorAttributeListValues, contractorAttribute, activity, vatName, vatValue, newAttributeFragment);
                    viewLayout.lv_dropdown.setLayoutManager(new LinearLayoutManager(activity));
                    viewLayout.lv_dropdown.setAdapter(dropDownListNewAdapter);
                } else {
                    DropDownItemListRecycleAdapter dropDownListAdapterd = new DropDownItemListRecycleAdapter(this, contractorAttributeListValues, contractorAttribute, activity, vatName, vatValue, newAttributeFragment);
                    viewLayout.lv_dropdown.setLayoutManager(new LinearLayoutManager(activity));
                    viewLayout.lv_dropdown.setAdapter(dropDownListAdapterd);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Unlike prepareDropdown, no values are filtered out here. When the attribute or its value
     * list is null the nested list is left without a new adapter.
     */
    private void prepareMulti(ContractorAttribute contractorAttribute, SetMultiselectViewHolder viewLayout) {
        try {
            activity.isPriceFinishedCalculated = true;
            if (contractorAttribute != null) {
                if (contractorAttribute.getContractorAttributeListValue() != null) {
                    // The copy is a new ArrayList holding the same value objects, so the nested
                    // adapter can change which values its list holds without changing the
                    // attribute's list, while edits to a value object are shared.
                    ArrayList<ContractorAttributeListValue> contractorAttributeListValuesmULTI = new ArrayList<>(contractorAttribute.getContractorAttributeListValue());
                    if (contractorAttribute.isNew()) {
                        MultiSelectAttributeAdapter listAdapterd = new MultiSelectAttributeAdapter(this, contractorAttributeListValuesmULTI, contractorAttribute, activity, vatName, vatValue, newAttributeFragment);
                        viewLayout.lv_multi.setLayoutManager(new LinearLayoutManager(activity));
                        viewLayout.lv_multi.setAdapter(listAdapterd);
                    } else {
                        MultiItemListRecycleAdapter listAdapterd = new MultiItemListRecycleAdapter(this, contractorAttributeListValuesmULTI, contractorAttribute, activity, vatName, vatValue, newAttributeFragment);
                        viewLayout.lv_multi.setLayoutManager(new LinearLayoutManager(activity));
                        viewLayout.lv_multi.setAdapter(listAdapterd);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The text shown comes from the working copy when it holds a non-empty value, otherwise from
     * the attribute's own default, which is then written into the working copy. Typed text is
     * stored only when the field loses focus, and that commit also requests a fresh price.
     */
    private void prepareLongText(ContractorAttribute contractorAttribute, LongTextViewHolder viewLayout) {
        try {
            if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
                viewLayout.ll_extra_info.setVisibility(View.VISIBLE);
                viewLayout.ll_extra_info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            ExtraInfoDialog.getInstance(contractorAttribute).show(activity.getSupportFragmentManager(), "ExtraInfoDialog");
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                });
            } else {
                viewLayout.ll_extra_info.setVisibility(View.GONE);
            }

            // The VAT percentage is cast to int, which truncates it: a vatName of "VAT" with
            // vatValue 12.5 gives the estimate_incl text followed by " VAT(12%)". The same label
            // is built in every prepare method that shows an estimate.
            final String estimateInclusiveVat = MainApplication.sLastActivity.getString(R.string.estimate_incl) + " " + vatName + "(" + (int) vatValue + "%)";
            String attributeName = contractorAttribute.getContractor_attribute_name();
            viewLayout.tv_estimate.setText(estimateInclusiveVat);
            viewLayout.tvTitle.setText(attributeName);

            // The working copy for this id must already be in serviceAttributeHashMap; otherwise
            // the next line throws and the outer catch ends binding for this row.
            final ContractorAttribute newContractorAttribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());
            String attribute_price = newContractorAttribute.getCost();
            // Cost is shown only when it is non-blank and not exactly "0"; a cost of "25" shows as
            // "(+ 25)".
            if (attribute_price != null && !attribute_price.trim().isEmpty() && !attribute_price.equalsIgnoreCase("0")) {
                attribute_price = "(+ " + attribute_price + ")";
                viewLayout.tv_attribute_price_long.setText(attribute_price);
            }
            if (newContractorAttribute.getContractor_attribute_default_value() != null && !newContractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {
                viewLayout.etValueLong.setText(newContractorAttribute.getContractor_attribute_default_value());
            } else {
                viewLayout.etValueLong.setText(contractorAttribute.getContractor_attribute_default_value());
                newContractorAttribute.setContractor_attribute_default_value(contractorAttribute.getContractor_attribute_default_value());
                activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
            }
            // attributesForSaving is rebuilt from the map's values, so it follows the map's
            // iteration order rather than the order of rows.
            activity.attributesForSaving.clear();
            activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
            // Places the cursor after the last character so typing continues at the end of the
            // restored text.
            viewLayout.etValueLong.setSelection(viewLayout.etValueLong.getText().toString().length());
            viewLayout.etValueLong.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Only focus loss commits, so text typed into a field that never loses focus
                    // does not reach the map or the price request.
                    if (!hasFocus) {
                        try {
                            newContractorAttribute.setContractor_attribute_default_value(viewLayout.etValueLong.getText().toString());
                            activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
                            activity.attributesForSaving.clear();
                            activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
                            if (contractorAttribute.getIsMandatory() == 1) {
                                // Only mandatory attributes re-run the fragment's validation of
                                // the next step; optional ones cannot change whether it may
                                // proceed.
                                newAttributeFragment.showHideNextValidation();
                            }
                            setAttributePriceForTimeDateCheckbox(viewLayout.tvTotal, false);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    }
                }
            });
            // When the keyboard closes, focus moves to the title, which takes focus away from the
            // text field and so fires the focus listener above that stores the text and asks for a
            // price.
            KeyboardVisibilityEvent.setEventListener(
                    activity,
                    new KeyboardVisibilityEventListener() {
                        @Override
                        public void onVisibilityChanged(boolean isOpen) {
                            if (!isOpen) {
                                viewLayout.tvTitle.setFocusableInTouchMode(true);
                                viewLayout.tvTitle.setFocusable(true);
                                viewLayout.tvTitle.requestFocus();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The stored value "1" means yes and any other value means no. The working copy's value wins;
     * when it is empty, the attribute's default decides, and anything other than "1" is stored as
     * "0". Each bind also runs setEnableButton, which queues adding or removing the dependent
     * attributes of the chosen answer.
     */
    private void prepareCheckBox(ContractorAttribute contractorAttribute, CheckboxViewHolder viewLayout) {
        try {
            String attributeName = contractorAttribute.getContractor_attribute_name();
            viewLayout.tvTitleCheck.setText(attributeName);

            activity.isPriceFinishedCalculated = true;
            if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
                viewLayout.ll_extra_info.setVisibility(View.VISIBLE);
                viewLayout.ll_extra_info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            ExtraInfoDialog.getInstance(contractorAttribute).show(activity.getSupportFragmentManager(), "ExtraInfoDialog");
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                });
            } else {
                viewLayout.ll_extra_info.setVisibility(View.GONE);
            }

            final String estimateInclusiveVat = MainApplication.sLastActivity.getString(R.string.estimate_incl) + " " + vatName + "(" + (int) vatValue + "%)";
            viewLayout.tv_estimate.setText(estimateInclusiveVat);

            ContractorAttribute newContractorAttribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());
            String attribute_price = newContractorAttribute.getCost();
            if (attribute_price != null && !attribute_price.trim().isEmpty() && !attribute_price.equalsIgnoreCase("0")) {
                attribute_price = "(+ " + attribute_price + ")";
                viewLayout.tv_attribute_price.setText(attribute_price);
            }

            // For example, an empty working copy with an attribute default of "1" stores "1",
            // selects yes and queues the attributes that depend on "yes"; a default of "0", null
            // or "" stores "0" and selects no.
            if (newContractorAttribute.getContractor_attribute_default_value() != null && !newContractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {
                if (newContractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("1")) {
                    setEnableButton(contractorAttribute, viewLayout.tv_yes, viewLayout.tv_no, true);
                } else {
                    viewLayout.tv_no.setSelected(true);
                    setEnableButton(contractorAttribute, viewLayout.tv_yes, viewLayout.tv_no, false);
                }
            } else {
                if (contractorAttribute.getContractor_attribute_default_value() != null && contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("1")) {
                    newContractorAttribute.setContractor_attribute_default_value("1");
                    setEnableButton(contractorAttribute, viewLayout.tv_yes, viewLayout.tv_no, true);
                } else {
                    viewLayout.tv_no.setSelected(true);
                    newContractorAttribute.setContractor_attribute_default_value("0");
                    setEnableButton(contractorAttribute, viewLayout.tv_yes, viewLayout.tv_no, false);
                }
            }
            activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
            activity.attributesForSaving.clear();
            activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
            // The fragment's cached price is shared by all its rows; a price is requested here
            // only when none is cached and the attribute's own default is "1".
            if (newAttributeFragment.price != null && !newAttributeFragment.price.equalsIgnoreCase("")) {
                viewLayout.tvTotalCheckBox.setText(newAttributeFragment.price);
            } else {
                if (contractorAttribute.getContractor_attribute_default_value() != null && contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("1"))
                    setAttributePriceForTimeDateCheckbox(viewLayout.tvTotalCheckBox, false);
            }

            // Stores "1", restyles the buttons and queues dependent rows, then asks for a price
            // through setAttributePriceForTimeDateCheckbox, which also refreshes the costs of the
            // other simple attributes and re-binds all rows.
            viewLayout.tv_yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    newContractorAttribute.setContractor_attribute_default_value("1");
                    setEnableButton(contractorAttribute, viewLayout.tv_yes, viewLayout.tv_no, true);
                    activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
                    activity.attributesForSaving.clear();
                    activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
                    setAttributePriceForTimeDateCheckbox(viewLayout.tvTotalCheckBox, false);
                }
            });

            // Choosing no clears this attribute's cost both on screen and on the working copy
            // before the price is asked for again.
            viewLayout.tv_no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    newContractorAttribute.setContractor_attribute_default_value("0");
                    setEnableButton(contractorAttribute, viewLayout.tv_yes, viewLayout.tv_no, false);
                    viewLayout.tv_attribute_price.setText("");
                    newContractorAttribute.setCost("");
                    activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
                    activity.attributesForSaving.clear();
                    activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
                    // Calls getPrice directly rather than setAttributePriceForTimeDateCheckbox, so
                    // only the total is updated from the response; other attributes' costs are not
                    // refreshed and the rows are not re-bound.
                    getPrice(newAttributeFragment.bookingService, activity.attributesForSaving, new GetPriceValues() {
                        @Override
                        public void getPriceValues(final CustomerAttributesPricesResponse customerAttributesPricesResponse) {
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        newAttributeFragment.price = customerAttributesPricesResponse.getTotal_price();
                                        viewLayout.tvTotalCheckBox.setText(newAttributeFragment.price);
                                    }
                                });
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Styles the chosen button as selected and the other as not, then walks every value of the
     * attribute: on yes, dependents of the "yes" value are added and those of "no" removed, and
     * the reverse on no. For example, with yes depending on [7] and no on [9], choosing yes queues
     * adding 7 and removing 9. Both kinds of change are posted to a Handler, so they run after
     * this method returns, in the order posted.
     */
    private void setEnableButton(ContractorAttribute contractorAttribute, TextView tv_yes, TextView tv_no, boolean isYes) {
        try {
            if (isYes) {
                tv_no.setSelected(false);
                tv_no.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_666));
                tv_no.setBackground(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.btn_gray_border));
                tv_yes.setSelected(true);
                tv_yes.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.white));
                tv_yes.setBackground(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.btn_bule_selected));
                // The value list must be non-null; a null list throws here after the buttons are
                // styled, and the catch below ends the method without touching any dependent rows.
                for (ContractorAttributeListValue contractorAttributeListValue : contractorAttribute.getContractorAttributeListValue()) {
                    if (contractorAttributeListValue.getAttribute_value().equalsIgnoreCase("yes") && contractorAttributeListValue.getDependency() != null && !contractorAttributeListValue.getDependency().isEmpty()) {
                        addDependentAttributes(contractorAttribute, contractorAttributeListValue.getDependency());
                    } else if (contractorAttributeListValue.getAttribute_value().equalsIgnoreCase("no") && contractorAttributeListValue.getDependency() != null && !contractorAttributeListValue.getDependency().isEmpty()) {
                        removeDependentAttributes(contractorAttribute, contractorAttributeListValue.getDependency());
                    }
                }
            } else {
                tv_yes.setSelected(false);
                tv_yes.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_666));
                tv_yes.setBackground(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.btn_gray_border));
                tv_no.setSelected(true);
                tv_no.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.white));
                tv_no.setBackground(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.btn_bule_selected));
                for (ContractorAttributeListValue contractorAttributeListValue : contractorAttribute.getContractorAttributeListValue()) {
                    if (contractorAttributeListValue.getAttribute_value().equalsIgnoreCase("no") && contractorAttributeListValue.getDependency() != null && !contractorAttributeListValue.getDependency().isEmpty()) {
                        addDependentAttributes(contractorAttribute, contractorAttributeListValue.getDependency());
                    } else if (contractorAttributeListValue.getAttribute_value().equalsIgnoreCase("yes") && contractorAttributeListValue.getDependency() != null && !contractorAttributeListValue.getDependency().isEmpty()) {
                        removeDependentAttributes(contractorAttribute, contractorAttributeListValue.getDependency());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The date lives as text formatted with CustomerUtils.sdfDayDate, both on screen and in the
     * working copy. Tapping the row opens a picker seeded from that text, or from today when the
     * text is empty or does not parse; the picked date is stored, the price is requested again and
     * mandatory validation is re-run.
     */
    private void prepareDate(ContractorAttribute contractorAttribute, DateViewHolder viewLayout) {
        try {
            final String estimateInclusiveVat = MainApplication.sLastActivity.getString(R.string.estimate_incl) + " " + vatName + "(" + (int) vatValue + "%)";
            viewLayout.tv_estimate.setText(estimateInclusiveVat);

            if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
                viewLayout.ll_extra_info.setVisibility(View.VISIBLE);
                viewLayout.ll_extra_info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            ExtraInfoDialog.getInstance(contractorAttribute).show(activity.getSupportFragmentManager(), "ExtraInfoDialog");
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                });
            } else {
                viewLayout.ll_extra_info.setVisibility(View.GONE);
            }

            String attributeName = contractorAttribute.getContractor_attribute_name();
            viewLayout.tvTitleDate.setText(attributeName);
            viewLayout.lblDate.setText(contractorAttribute.getContractor_attribute_name());

            final ContractorAttribute newContractorAttribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());
            String attribute_price = newContractorAttribute.getCost();
            if (attribute_price != null && !attribute_price.trim().isEmpty() && !attribute_price.equalsIgnoreCase("0")) {
                attribute_price = "(+ " + attribute_price + ")";
                viewLayout.tv_attribute_price.setText(attribute_price);
            }

            // A non-empty working copy value wins; otherwise the attribute's default, which may be
            // null or empty, becomes the working copy value and the shown text.
            if (newContractorAttribute.getContractor_attribute_default_value() != null && !newContractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {
                viewLayout.tv_Date.setText(newContractorAttribute.getContractor_attribute_default_value());
            } else {
                newContractorAttribute.setContractor_attribute_default_value(contractorAttribute.getContractor_attribute_default_value());
                viewLayout.tv_Date.setText(newContractorAttribute.getContractor_attribute_default_value());
                activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
            }
            activity.attributesForSaving.clear();
            activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
            // Shows the fragment's cached price when it has one; otherwise a price request is
            // started for this row's total.
            if (newAttributeFragment.price != null && !newAttributeFragment.price.equalsIgnoreCase("")) {
                viewLayout.tvTotalDate.setText(newAttributeFragment.price);
            } else {
                setAttributePriceForTimeDateCheckbox(viewLayout.tvTotalDate, false);
            }

            viewLayout.llDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stays today when the field is empty or the text cannot be parsed, since the
                    // parse failure is only logged.
                    Date currentDate = new Date();
                    try {
                        if (!viewLayout.tv_Date.getText().toString().equalsIgnoreCase("")) {
                            currentDate = CustomerUtils.sdfDayDate.parse(viewLayout.tv_Date.getText().toString());
                        }
                        // Year 1970 means no real date was stored, fall back to today
                        if (currentDate.getYear() == 70)
                            currentDate = new Date();
                    } catch (ParseException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    // getYear() counts from 1900, so 1900 is added back for the picker, and
                    // getMonth() is zero-based like the month the picker expects, so it passes
                    // unchanged.
                    DatePickerDialog mDatePicker = new DatePickerDialog(MainApplication.sLastActivity, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                            try {
                                // The Date constructor used here takes the year minus 1900 and a
                                // zero-based month, which is what the picker hands over, so only
                                // the year needs shifting.
                                Date arr = new Date(selectedyear - 1900, selectedmonth, selectedday);
                                String selectedDate = CustomerUtils.sdfDayDate.format(arr);
                                viewLayout.tv_Date.setText(selectedDate);
                                newContractorAttribute.setContractor_attribute_default_value(selectedDate);
                                activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
                                activity.attributesForSaving.clear();
                                activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
                                setAttributePriceForTimeDateCheckbox(viewLayout.tvTotalDate, false);
                                if (contractorAttribute.getIsMandatory() == 1) {
                                    newAttributeFragment.showHideNextValidation();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }, currentDate.getYear() + 1900, currentDate.getMonth(), currentDate.getDate());
                    mDatePicker.show();
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Works like prepareDate, but the text is formatted with CustomerUtils.sdfTime12Hours and the
     * row opens a time picker seeded from the parsed text, or from the current time when the text
     * is empty or does not parse.
     */
    private void prepareTime(ContractorAttribute contractorAttribute, TimeViewHolder viewLayout) {
        try {
            final String estimateInclusiveVat = MainApplication.sLastActivity.getString(R.string.estimate_incl) + " " + vatName + "(" + (int) vatValue + "%)";
            viewLayout.tv_estimate.setText(estimateInclusiveVat);

            if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
                viewLayout.ll_extra_info.setVisibility(View.VISIBLE);
                viewLayout.ll_extra_info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            ExtraInfoDialog.getInstance(contractorAttribute).show(activity.getSupportFragmentManager(), "ExtraInfoDialog");
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                });
            } else {
                viewLayout.ll_extra_info.setVisibility(View.GONE);
            }

            String attributeName = contractorAttribute.getContractor_attribute_name();
            viewLayout.tvTitleTime.setText(attributeName);
            viewLayout.lblTime.setText(contractorAttribute.getContractor_attribute_name());
            ContractorAttribute newContractorAttribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());
            String attribute_price = newContractorAttribute.getCost();
            if (attribute_price != null && !attribute_price.trim().isEmpty() && !attribute_price.equalsIgnoreCase("0")) {
                attribute_price = "(+ " + attribute_price + ")";
                viewLayout.tv_attribute_price.setText(attribute_price);
            }
            activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
            if (newContractorAttribute.getContractor_attribute_default_value() != null && !newContractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {
                viewLayout.tv_time.setText(newContractorAttribute.getContractor_attribute_default_value());
            } else {
                newContractorAttribute.setContractor_attribute_default_value(contractorAttribute.getContractor_attribute_default_value());
                viewLayout.tv_time.setText(newContractorAttribute.getContractor_attribute_default_value());
                activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
            }
            activity.attributesForSaving.clear();
            activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());

            if (newAttributeFragment.price != null && !newAttributeFragment.price.equalsIgnoreCase("")) {
                viewLayout.tvTotalTime.setText(newAttributeFragment.price);
            } else {
                setAttributePriceForTimeDateCheckbox(viewLayout.tvTotalTime, false);
            }
            viewLayout.llTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Date currentDate = new Date();
                    try {
                        if (!viewLayout.tv_time.getText().toString().equalsIgnoreCase("")) {
                            // Only the hours and minutes of the parsed Date are used to seed the
                            // picker.
                            currentDate = CustomerUtils.sdfTime12Hours.parse(viewLayout.tv_time.getText().toString());
                        }
                    } catch (ParseException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    TimePickerDialog mTimePicker;
                    try {
                        // The last argument true opens the picker in 24-hour view, while the
                        // stored text uses the sdfTime12Hours format.
                        mTimePicker = new TimePickerDialog(MainApplication.sLastActivity, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                                Calendar dat = Calendar.getInstance();
                                // Year, month and day are set to zero only to fill the call; the
                                // formatter reads just the picked hour and minute from the result.
                                dat.set(0, 0, 0, selectedHour, selectedMinute);
                                viewLayout.tv_time.setText(CustomerUtils.sdfTime12Hours.format(dat.getTime()));
                                newContractorAttribute.setContractor_attribute_default_value(viewLayout.tv_time.getText().toString());
                                activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
                                activity.attributesForSaving.clear();
                                activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
                                setAttributePriceForTimeDateCheckbox(viewLayout.tvTotalTime, false);
                                if (contractorAttribute.getIsMandatory() == 1) {
                                    newAttributeFragment.showHideNextValidation();
                                }
                            }
                        }, currentDate.getHours(), currentDate.getMinutes(), true);
                        mTimePicker.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Prepares a numeric field with plus and minus buttons for a new attribute. The stored value
     * is clamped into the attribute's min and max when bound, where a max of 0 or less means no
     * upper limit: with max 10 and min 2, a stored "15" becomes 10.0 and "1" becomes 2.0. Taps
     * step by one and then ask for a price; a long press repeats the step on a timer without
     * asking for a price on each tick.
     */
    private void prepareNewInputText(final ContractorAttribute contractorAttribute, final NewInputTextViewHolder viewLayout) {
        try {
            // Decimal numeric input with DecimalDigitsInputFilter(2) attached; setFilters replaces
            // any filters the layout set.
            viewLayout.et_value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            viewLayout.et_value.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});
            final String estimateInclusiveVat = MainApplication.sLastActivity.getString(R.string.estimate_incl) + " " + vatName + "(" + (int) vatValue + "%)";
            viewLayout.tv_estimate.setText(estimateInclusiveVat);

            // This row hides its own total and the estimate label and shows the stepper, with the
            // attribute's title as the hint above it.
            viewLayout.tvTotalEdit.setVisibility(View.GONE);
            viewLayout.ll_quantity.setVisibility(View.VISIBLE);
            viewLayout.tv_estimate.setVisibility(View.GONE);
            viewLayout.tvUseKeyboard.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            viewLayout.tvUseKeyboard.setText(contractorAttribute.getTitle());
            viewLayout.tvUseKeyboard.setVisibility(View.VISIBLE);
            String areaSizeTitle = contractorAttribute.getContractor_attribute_name();
            viewLayout.tvTitleEdit.setText(areaSizeTitle);

            if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
                viewLayout.llInfo.setVisibility(View.VISIBLE);
                viewLayout.llInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {

                            ExtraInfoDialog.getInstance(contractorAttribute).show(activity.getSupportFragmentManager(), "ExtraInfoDialog");
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                });
            } else {
                viewLayout.llInfo.setVisibility(View.GONE);
            }
            // Stays null when there is no activity; the stepper and focus listeners below then
            // receive null as the working copy.
            ContractorAttribute newContractorAttribute = null;
            if (activity != null) {
                newContractorAttribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());
                String attribute_price = newContractorAttribute.getCost();
                if (attribute_price != null && !attribute_price.trim().isEmpty() && !attribute_price.equalsIgnoreCase("0")) {
                    // With a non-empty title the label reads title, " / ", then the cost in
                    // brackets: title "Hours" and cost "30" give "Hours / (+ 30)". Without a title
                    // only "(+ 30)" is shown.
                    StringBuilder builder = new StringBuilder();

                    if (contractorAttribute.getTitle() != null && !contractorAttribute.getTitle().trim().equalsIgnoreCase("")) {
                        builder.append(contractorAttribute.getTitle()).append(" / ");
                    }

                    builder.append("(+ ").append(attribute_price).append(")");

                    viewLayout.tvUseKeyboard.setText(builder);
                } else {
                    viewLayout.tvUseKeyboard.setText(contractorAttribute.getTitle());
                }

                // If tokenizeNumber throws, size_d stays 0, clamping is skipped and "0.0" is
                // written back.
                double size_d = 0;
                if (newContractorAttribute.getContractor_attribute_default_value() != null && !newContractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {
                    try {
                        if (!newContractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {
                            size_d = CustomerUtils.tokenizeNumber(newContractorAttribute.getContractor_attribute_default_value().replace(",", ""));
                            // Min is tested only when the value is not above a positive max, so a
                            // value is moved to max or to min, never both.
                            if (contractorAttribute.getMax().intValue() > 0 && size_d > contractorAttribute.getMax().intValue()) {
                                size_d = contractorAttribute.getMax().intValue();
                            } else if (size_d < contractorAttribute.getMin().intValue()) {
                                size_d = contractorAttribute.getMin().intValue();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // String.valueOf on a double always gives a decimal form, so a stored "3" is
                    // written back and shown as "3.0".
                    viewLayout.et_value.setText(String.valueOf(size_d));
                    newContractorAttribute.setContractor_attribute_default_value(String.valueOf(size_d));
                    activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
                } else {
                    try {
                        // Used when the working copy has no value; a null attribute default throws
                        // inside this try and leaves size_d at 0.
                        size_d = CustomerUtils.tokenizeNumber(contractorAttribute.getContractor_attribute_default_value().replace(",", ""));
                        if (contractorAttribute.getMax().intValue() > 0 && size_d > contractorAttribute.getMax().intValue()) {
                            size_d = contractorAttribute.getMax().intValue();
                        } else if (size_d < contractorAttribute.getMin().intValue()) {
                            size_d = contractorAttribute.getMin().intValue();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    viewLayout.et_value.setText(String.valueOf(size_d));
                    newContractorAttribute.setContractor_attribute_default_value(String.valueOf(size_d));
                    activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
                }
                activity.attributesForSaving.clear();
                activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
            }
            viewLayout.tvUseKeyboard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomerUtils.showMyKeyboard();
                }
            });
            // The fragment is the touch listener for both buttons, alongside the long-click and
            // click listeners set below.
            viewLayout.tvMin.setOnTouchListener(newAttributeFragment);
            viewLayout.tvPlus.setOnTouchListener(newAttributeFragment);
            // Effectively final copy of the working copy so the listener classes below can capture
            // it.
            ContractorAttribute finalNewContractorAttribute = newContractorAttribute;
            // A new timer is created only when none is running, so a second long press during a
            // repeat does not start another. Returning true consumes the long click, so the click
            // listener does not also fire when the press ends.
            viewLayout.tvMin.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    newAttributeFragment.isLongPressed = true;
                    if (newAttributeFragment.timer == null) {
                        newAttributeFragment.timer = new Timer();
                        if (newAttributeFragment.task == null) {
                            // Repeats the step while the button is held, stops itself once released
                            newAttributeFragment.task = new TimerTask() {
                                @Override
                                public void run() {
                                    // The timer runs this task on its own thread, so each step is
                                    // posted to the main looper where the views may be changed.
                                    // Once isLongPressed is false, the task cancels itself and the
                                    // timer and clears both, letting the next long press start
                                    // afresh.
                                    if (newAttributeFragment.isLongPressed) {
                                        new Handler(MainApplication.getContext().getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The working copy goes into decreaseValue's
                                                // contractorAttribute parameter and the row's
                                                // attribute into its newContractorAttribute
                                                // parameter; decreaseValue writes the value to the
                                                // first and reads id, min and mandatory flag from
                                                // the second.
                                                decreaseValue(viewLayout.et_value, finalNewContractorAttribute, contractorAttribute, contractorAttribute.getMin(), viewLayout.tvTotalEdit);
                                            }
                                        });
                                    } else {
                                        try {
                                            if (newAttributeFragment.task != null) {
                                                newAttributeFragment.task.cancel();
                                                newAttributeFragment.task = null;
                                            }
                                            if (newAttributeFragment.timer != null) {
                                                newAttributeFragment.timer.cancel();
                                                newAttributeFragment.timer = null;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }
                            };
                        }

                        // First step runs at once, then one step every 150 milliseconds while the
                        // button stays held.
                        newAttributeFragment.timer.scheduleAtFixedRate(newAttributeFragment.task, 0, 150);
                    }
                    return true;
                }
            });

            // A single tap steps once and then runs the clamping, storing and price request in
            // prepareNewInputTextPriceRequest.
            viewLayout.tvMin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    decreaseValue(viewLayout.et_value, finalNewContractorAttribute, contractorAttribute, contractorAttribute.getMin(), viewLayout.tvTotalEdit);
                    prepareNewInputTextPriceRequest(viewLayout, contractorAttribute, finalNewContractorAttribute);
                }
            });

            viewLayout.tvPlus.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    newAttributeFragment.isLongPressed = true;
                    if (newAttributeFragment.timer == null) {
                        newAttributeFragment.timer = new Timer();
                        if (newAttributeFragment.task == null) {
                            newAttributeFragment.task = new TimerTask() {
                                @Override
                                public void run() {
                                    if (newAttributeFragment.isLongPressed) {
                                        new Handler(MainApplication.getContext().getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                increaseValue(viewLayout.et_value, finalNewContractorAttribute, contractorAttribute, contractorAttribute.getMax(), viewLayout.tvTotalEdit);
                                            }
                                        });
                                    } else {
                                        try {
                                            if (newAttributeFragment.task != null) {
                                                newAttributeFragment.task.cancel();
                                                newAttributeFragment.task = null;
                                            }
                                            if (newAttributeFragment.timer != null) {
                                                newAttributeFragment.timer.cancel();
                                                newAttributeFragment.timer = null;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            };
                        }

                        newAttributeFragment.timer.scheduleAtFixedRate(newAttributeFragment.task, 0, 150);
                    }
                    return true;
                }
            });

            viewLayout.tvPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    increaseValue(viewLayout.et_value, finalNewContractorAttribute, contractorAttribute, contractorAttribute.getMax(), viewLayout.tvTotalEdit);
                    prepareNewInputTextPriceRequest(viewLayout, contractorAttribute, finalNewContractorAttribute);
                }
            });

            // Losing focus commits typed text, with clamping and a price request; gaining focus
            // only moves the cursor to the end.
            viewLayout.et_value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        prepareNewInputTextPriceRequest(viewLayout, contractorAttribute, finalNewContractorAttribute);
                    } else {
                        viewLayout.et_value.setSelection(viewLayout.et_value.getText().toString().length());
                    }
                }
            });
            // Closing the keyboard moves focus to the title, which takes focus from the value
            // field and fires its commit above.
            KeyboardVisibilityEvent.setEventListener(
                    activity,
                    new KeyboardVisibilityEventListener() {
                        @Override
                        public void onVisibilityChanged(boolean isOpen) {
                            if (!isOpen) {
                                viewLayout.tvTitleEdit.setFocusableInTouchMode(true);
                                viewLayout.tvTitleEdit.setFocusable(true);
                                viewLayout.tvTitleEdit.requestFocus();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Parses the field, with commas removed, clamps it into min and max with a toast naming the
     * limit, stores the result on the working copy and rebuilds attributesForSaving. For example,
     * with max 10 a typed "12" becomes "10" in the field and 10.0 in the working copy. A price is
     * requested only for price attributes whose field is non-empty and non-zero.
     */
    private void prepareNewInputTextPriceRequest(final NewInputTextViewHolder viewLayout, ContractorAttribute contractorAttribute, ContractorAttribute newContractorAttribute) {
        try {
            viewLayout.et_value.setCursorVisible(true);
            viewLayout.et_value.setSelection(viewLayout.et_value.getText().toString().length());
            double size = 0;
            try {
                if (!viewLayout.et_value.getText().toString().equalsIgnoreCase("")) {
                    size = CustomerUtils.tokenizeNumber(viewLayout.et_value.getText().toString().replace(",", ""));
                } else {
                    size = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A max of 0 or less turns off the upper bound; min is tested only when the value is
            // not above a positive max.
            if (contractorAttribute.getMax().intValue() > 0 && size > contractorAttribute.getMax().intValue()) {
                viewLayout.et_value.setText(String.valueOf(contractorAttribute.getMax()));
                size = contractorAttribute.getMax().intValue();
                Toast.makeText(activity, activity.getString(R.string.maximum_value_is) + " " + contractorAttribute.getMax(), Toast.LENGTH_SHORT).show();
            } else if (size < contractorAttribute.getMin().intValue()) {
                viewLayout.et_value.setText(String.valueOf(contractorAttribute.getMin()));
                size = contractorAttribute.getMin().intValue();
                Toast.makeText(activity, activity.getString(R.string.minimum_value_is) + " " + contractorAttribute.getMin(), Toast.LENGTH_SHORT).show();
            }
            // A value of 0 resets the hint to the plain title, dropping any "(+ cost)" suffix
            // added when the row was bound.
            if (size == 0) {
                viewLayout.tvUseKeyboard.setText(contractorAttribute.getTitle());
            }
            if (activity != null && newContractorAttribute != null) {
                newContractorAttribute.setContractor_attribute_default_value(String.valueOf(size));
                activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
                activity.attributesForSaving.clear();
                activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
                // Passing true means isPriceFinishedCalculated is set again once the price
                // response comes back with a result.
                if (newContractorAttribute.getContractor_is_price_attribute()) {
                    newAttributeFragment.isPriceAttribute = true;
                    if (!viewLayout.et_value.getText().toString().trim().equalsIgnoreCase("") && CustomerUtils.tokenizeNumber(viewLayout.et_value.getText().toString()) != 0)
                        setAttributePriceForTimeDateCheckbox(viewLayout.tvTotalEdit, true);
                }
                if (contractorAttribute.getIsMandatory() == 1) {
                    newAttributeFragment.showHideNextValidation();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Steps the field down by one, refusing when the current value is at or below min. With min 2,
     * "3.0" becomes "2.0" and a further tap shows the minimum toast. Values from 0 up to below 1
     * are not stepped; only the hint is set. The field's text, after rounding to one decimal, is
     * what gets stored: "2.25" steps down to 1.25 and is stored as "1.3".
     */
    private void decreaseValue(EditText et_size, ContractorAttribute contractorAttribute, ContractorAttribute newContractorAttribute, Integer min, TextView tvTotal) {
        double size = 0;
        try {
            if (!et_size.getText().toString().equalsIgnoreCase("")) {
                size = CustomerUtils.tokenizeNumber(et_size.getText().toString().replace(",", ""));
            } else {
                size = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A value at min is refused as well as one below it, so the field can reach min by
        // stepping but not pass it.
        if (size <= min.intValue()) {
            Toast.makeText(activity, activity.getString(R.string.minimum_value_is) + " " + newContractorAttribute.getMin(), Toast.LENGTH_SHORT).show();
            return;
        }


        // Reaching exactly 0 shows "0"; other results use one decimal with Locale.US so the
        // decimal mark is a dot.
        if (size >= 1) {
            size = size - 1;
            if (size == 0) {
                et_size.setText("0");
            } else {
                et_size.setText(String.format(Locale.US, "%.1f", size));
            }
        } else {
            et_size.setHint("0.0");
        }
        et_size.setSelection(et_size.getText().toString().length());
        try {
            if (activity != null && contractorAttribute != null) {
                contractorAttribute.setContractor_attribute_default_value(et_size.getText().toString());
                activity.serviceAttributeHashMap.put(newContractorAttribute.getAttribute_id(), contractorAttribute);
                activity.attributesForSaving.clear();
                activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
                // No request is sent from here; the total shows the fragment's cached price until
                // a tap or a focus change calls prepareNewInputTextPriceRequest.
                if (contractorAttribute.getContractor_is_price_attribute()) {
                    newAttributeFragment.isPriceAttribute = true;
                    activity.isPriceFinishedCalculated = false;
                    tvTotal.setText(newAttributeFragment.price);
                }
                if (newContractorAttribute.getIsMandatory() == 1) {
                    newAttributeFragment.showHideNextValidation();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Steps the field up by one, refusing when max is positive and the value is at or above it.
     * With max 5, "4.0" becomes "5.0" and a further tap shows the maximum toast; with max 0 there
     * is no upper limit. Like decreaseValue, it stores the field's one-decimal text on the working
     * copy passed as its second argument.
     */
    private void increaseValue(EditText et_size, ContractorAttribute contractorAttribute, ContractorAttribute newContractorAttribute, Integer max, TextView tvTotal) {
        double size = 0;
        try {
            if (!et_size.getText().toString().equalsIgnoreCase("")) {
                size = CustomerUtils.tokenizeNumber(et_size.getText().toString().replace(",", ""));
            } else {
                size = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The positive test uses the row attribute's max, which is the same Integer passed in as
        // max by every caller here.
        if (newContractorAttribute.getMax().intValue() > 0 && size >= max.intValue()) {
            Toast.makeText(activity, activity.getString(R.string.maximum_value_is) + " " + newContractorAttribute.getMax(), Toast.LENGTH_SHORT).show();
            return;
        }
        size = size + 1;
        // The result is 0 only when stepping up from -1, which then shows "0" rather than "0.0".
        if (size == 0) {
            et_size.setText("0");
        } else {
            et_size.setText(String.format(Locale.US, "%.1f", size));
        }

        et_size.setSelection(et_size.getText().toString().length());
        try {
            if (activity != null && contractorAttribute != null) {
                contractorAttribute.setContractor_attribute_default_value(et_size.getText().toString());
                activity.serviceAttributeHashMap.put(newContractorAttribute.getAttribute_id(), contractorAttribute);
                activity.attributesForSaving.clear();
                activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
                if (contractorAttribute.getContractor_is_price_attribute()) {
                    activity.isPriceFinishedCalculated = false;
                    newAttributeFragment.isPriceAttribute = true;
                    tvTotal.setText(newAttributeFragment.price);
                }
                if (newContractorAttribute.getIsMandatory() == 1) {
                    newAttributeFragment.showHideNextValidation();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Fills the nested list with a copy of the rates from the booking service's services object.
     */
    private void prepareDropdownServiceRates(ContractorAttribute contractorAttribute, DropdownServiceRatesViewHolder viewLayout) {
        try {
            activity.isPriceFinishedCalculated = true;
            // Reads activity before any null check, so this row is bound only with an activity
            // present.
            ArrayList<ServiceRates> contractorServiceRates = new ArrayList<>(activity.bookingService.getServicesObject().getServiceRates());

            DropDownServiceRatesItemListRecycleAdapter dropDownServiceRatesListAdapter = new DropDownServiceRatesItemListRecycleAdapter(contractorServiceRates, contractorAttribute, activity, newAttributeFragment);
            viewLayout.lv_dropdown.setLayoutManager(new LinearLayoutManager(activity));
            viewLayout.lv_dropdown.setAdapter(dropDownServiceRatesListAdapter);

            // A price is requested only when the cached price is an empty string and a service
            // rate is selected, meaning a non-zero rate id.
            if (newAttributeFragment.price != null && newAttributeFragment.price.equalsIgnoreCase("")) {
                if (activity != null && newAttributeFragment.bookingService.getSelectedServiceRateID() != 0) {
                    getPrice(newAttributeFragment.bookingService, activity.attributesForSaving, new GetPriceValues() {
                        @Override
                        public void getPriceValues(final CustomerAttributesPricesResponse customerAttributesPricesResponse) {
                            // Runs on getPrice's background thread and only stores the price text;
                            // no view is updated from this callback.
                            newAttributeFragment.price = customerAttributesPricesResponse.getTotal_price();
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Sets up the quantity row that feeds the booking service's size. Countable services that are
     * not charged by time take whole signed numbers; all others take decimals with two digits
     * after the point. The starting size comes from the booking service when non-zero, then from
     * the attribute's default, then 0, and is written to both the working copy and the booking
     * service; for time-charged services it also becomes the estimate hours.
     */
    private void prepareAreaSize(ContractorAttribute contractorAttribute, AreaSizeViewHolder viewLayout) {
        try {
            // isCountable is read before the activity null checks that follow, so the activity
            // must be present here.
            final boolean isCountable = activity.bookingService.isCountable();
            if (activity != null && activity.bookingService.getChargeBY() != ContractorServices.ChargeBY.time) {
                if (isCountable) {
                    viewLayout.et_value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                } else {
                    viewLayout.et_value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    viewLayout.et_value.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});
                }
            } else {
                viewLayout.et_value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                viewLayout.et_value.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});
            }

            final String estimateInclusiveVat = MainApplication.sLastActivity.getString(R.string.estimate_incl) + " " + vatName + "(" + (int) vatValue + "%)";
            viewLayout.tv_estimate.setText(estimateInclusiveVat);
            // one_off services show only the total on this row, hiding the stepper, the labels and
            // the info button; other charge types show the stepper with its labels.
            if (activity != null && activity.bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                viewLayout.tvTotalEdit.setVisibility(View.VISIBLE);
                viewLayout.ll_quantity.setVisibility(View.GONE);
                viewLayout.tv_estimate.setVisibility(View.GONE);
                viewLayout.llInfo.setVisibility(View.GONE);
                viewLayout.tvUseKeyboard.setVisibility(View.GONE);
                viewLayout.tvTitleEdit.setText("");
            } else {
                viewLayout.tvTotalEdit.setVisibility(View.GONE);
                viewLayout.ll_quantity.setVisibility(View.VISIBLE);
                viewLayout.tv_estimate.setVisibility(View.GONE);
                viewLayout.tvUseKeyboard.setVisibility(View.VISIBLE);

                // The title falls back to the enter_area_size string when the unit label is empty.
                // With a size unit of "m2", the hint reads the size_add_value_txt text, the "in"
                // text and "(m2)"; with no size unit the hint keeps its earlier text.
                String areaSizeTitle = activity.bookingService.getUnitLabel().equalsIgnoreCase("") ? MainApplication.sLastActivity.getString(R.string.enter_area_size) : activity.bookingService.getUnitLabel();
                if (!activity.bookingService.getSizeUnit().equalsIgnoreCase("")) {
                    final String areaSizeKeyboardTxt = MainApplication.sLastActivity.getString(R.string.size_add_value_txt) + " " + MainApplication.sLastActivity.getString(R.string.in) + " (" + activity.bookingService.getSizeUnit() + ")";
                    viewLayout.tvUseKeyboard.setText(areaSizeKeyboardTxt);
                }
                viewLayout.tvTitleEdit.setText(areaSizeTitle);

                if (contractorAttribute.getDefaultImageCompressed() != null && !contractorAttribute.getDefaultImageCompressed().equalsIgnoreCase("")) {
                    viewLayout.llInfo.setVisibility(View.VISIBLE);
                } else {
                    viewLayout.llInfo.setVisibility(View.GONE);
                }
            }
            // Shows the info button when any of the quantity description, title or compressed
            // image of the booking service is non-empty, for every charge type including one_off.
            if (activity != null && newAttributeFragment.bookingService.getQuantityDescription().equalsIgnoreCase("") && newAttributeFragment.bookingService.getQuantityTitle().equalsIgnoreCase("") && newAttributeFragment.bookingService.getQuantityImageCompressed().equalsIgnoreCase(""))
                viewLayout.llInfo.setVisibility(View.GONE);
            else
                viewLayout.llInfo.setVisibility(View.VISIBLE);

            // Records on the booking service which attribute variable name carries the quantity.
            activity.bookingService.setQuantity_variable_name(contractorAttribute.getContractor_attribute_variable_name());

            // The working copy captured here is what every listener of this row updates.
            final ContractorAttribute newContractorAttribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());
            viewLayout.llInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The dialog receives a link built from RequestWrapper.FILE_PATH and the
                        // compressed image name, together with the quantity title and description.
                        AreaSizeInfoDialog.getInstance(Utils.getLink(RequestWrapper.FILE_PATH, newAttributeFragment.bookingService.getQuantityImageCompressed()), newAttributeFragment.bookingService.getQuantityTitle(), newAttributeFragment.bookingService.getQuantityDescription()).show(activity.getSupportFragmentManager(), "info");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
            viewLayout.tvUseKeyboard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomerUtils.showMyKeyboard();
                }
            });
            viewLayout.tvMin.setOnTouchListener(newAttributeFragment);
            viewLayout.tvPlus.setOnTouchListener(newAttributeFragment);

            // Same timer pattern as the new input stepper, and the long press also marks the row
            // as a price attribute. The ticks change only the size; the price is requested by a
            // tap or by a focus change.
            viewLayout.tvMin.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    newAttributeFragment.isLongPressed = true;
                    newAttributeFragment.isPriceAttribute = true;
                    if (newAttributeFragment.timer == null) {
                        newAttributeFragment.timer = new Timer();
                        if (newAttributeFragment.task == null) {
                            newAttributeFragment.task = new TimerTask() {
                                @Override
                                public void run() {
                                    if (newAttributeFragment.isLongPressed) {
                                        new Handler(MainApplication.getContext().getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Time-charged services always step as decimals,
                                                // whatever isCountable says.
                                                if (activity != null && activity.bookingService.getChargeBY() != ContractorServices.ChargeBY.time) {
                                                    decreaseSize(viewLayout.et_value, isCountable, newContractorAttribute, contractorAttribute);
                                                } else {
                                                    decreaseSize(viewLayout.et_value, false, newContractorAttribute, contractorAttribute);
                                                }
                                            }
                                        });
                                    } else {
                                        try {
                                            if (newAttributeFragment.task != null) {
                                                newAttributeFragment.task.cancel();
                                                newAttributeFragment.task = null;
                                            }
                                            if (newAttributeFragment.timer != null) {
                                                newAttributeFragment.timer.cancel();
                                                newAttributeFragment.timer = null;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            };
                        }

                        newAttributeFragment.timer.scheduleAtFixedRate(newAttributeFragment.task, 0, 150);
                    }
                    return true;
                }
            });

            // A tap steps once and then re-reads the field in prepareAreaSizePriceRequest, which
            // stores the size and asks for a price when it is non-zero.
            viewLayout.tvMin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity != null && activity.bookingService.getChargeBY() != ContractorServices.ChargeBY.time) {
                        decreaseSize(viewLayout.et_value, isCountable, newContractorAttribute, contractorAttribute);
                    } else {
                        decreaseSize(viewLayout.et_value, false, newContractorAttribute, contractorAttribute);
                    }
                    prepareAreaSizePriceRequest(viewLayout, newContractorAttribute, contractorAttribute, isCountable);
                }
            });

            viewLayout.tvPlus.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    newAttributeFragment.isLongPressed = true;
                    newAttributeFragment.isPriceAttribute = true;
                    if (newAttributeFragment.timer == null) {
                        newAttributeFragment.timer = new Timer();
                        if (newAttributeFragment.task == null) {
                            newAttributeFragment.task = new TimerTask() {
                                @Override
                                public void run() {
                                    if (newAttributeFragment.isLongPressed) {
                                        new Handler(MainApplication.getContext().getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (activity != null && activity.bookingService.getChargeBY() != ContractorServices.ChargeBY.time) {
                                                    increaseSize(viewLayout.et_value, isCountable, newContractorAttribute, contractorAttribute);
                                                } else {
                                                    increaseSize(viewLayout.et_value, false, newContractorAttribute, contractorAttribute);
                                                }
                                            }
                                        });
                                    } else {
                                        try {
                                            if (newAttributeFragment.task != null) {
                                                newAttributeFragment.task.cancel();
                                                newAttributeFragment.task = null;
                                            }
                                            if (newAttributeFragment.timer != null) {
                                                newAttributeFragment.timer.cancel();
                                                newAttributeFragment.timer = null;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            };
                        }

                        newAttributeFragment.timer.scheduleAtFixedRate(newAttributeFragment.task, 0, 150);
                    }
                    return true;
                }
            });

            viewLayout.tvPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity != null && activity.bookingService.getChargeBY() != ContractorServices.ChargeBY.time) {
                        increaseSize(viewLayout.et_value, isCountable, newContractorAttribute, contractorAttribute);
                    } else {
                        increaseSize(viewLayout.et_value, false, newContractorAttribute, contractorAttribute);
                    }
                    prepareAreaSizePriceRequest(viewLayout, newContractorAttribute, contractorAttribute, isCountable);
                }
            });

            // For example, a stored size of 3.0 shows as "3" on a countable service and as "3.0"
            // otherwise; the working copy is given "3.0" in each case.
            String sizeString = "";
            if (activity.bookingService.getSize() != 0) {
                if (activity != null && activity.bookingService.getChargeBY() != ContractorServices.ChargeBY.time) {
                    if (isCountable) {
                        sizeString = "" + (int) activity.bookingService.getSize();
                    } else {
                        sizeString = "" + activity.bookingService.getSize();
                    }
                } else {
                    sizeString = "" + activity.bookingService.getSize();
                }
                viewLayout.et_value.setText(sizeString);
                newContractorAttribute.setContractor_attribute_default_value("" + activity.bookingService.getSize());
                // For time-charged services the services object's estimate hours mirror the size.
                if (activity.bookingService.getChargeBY() == ContractorServices.ChargeBY.time) activity.bookingService.getServicesObject().setEstimate_hours(activity.bookingService.getSize());
                // Clears activity.isEditFromEstimateFragment; every size change in this adapter
                // goes through this call.
                calculateTheExtaTimeFromSize(activity.bookingService.getSize());

            } else {
                if (contractorAttribute.getContractor_attribute_default_value() != null && !contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {
                    double size = 0;
                    try {
                        size = CustomerUtils.tokenizeNumber(contractorAttribute.getContractor_attribute_default_value().replace(",", ""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The attribute and bookingService both keep the full size. For example, a
                    // default of 2.5 stores 2.5 on the attribute and as the size.
                    int no_t = (int) size;
                    newContractorAttribute.setContractor_attribute_default_value("" + size);
                    activity.bookingService.setSize(size);
                    // A default that parses to 0, or that fails to parse, leaves the field empty
                    // and shows a hint of "0" for countable services or "0.0" otherwise.
                    if (size != 0) {
                        if (activity != null && activity.bookingService.getChargeBY() != ContractorServices.ChargeBY.time) {
                            if (isCountable) {
                                viewLayout.et_value.setText("" + no_t);
                            } else {
                                viewLayout.et_value.setText("" + size);
                            }
                        } else {
                            viewLayout.et_value.setText("" + size);
                        }
                    } else {
                        if (activity != null && activity.bookingService.getChargeBY() != ContractorServices.ChargeBY.time) {
                            if (isCountable) {
                                viewLayout.et_value.setHint("0");
                            } else {
                                viewLayout.et_value.setHint("0.0");
                            }
                        } else {
                            viewLayout.et_value.setHint("0.0");
                        }
                    }
                    if (activity.bookingService.getChargeBY() == ContractorServices.ChargeBY.time) activity.bookingService.getServicesObject().setEstimate_hours(size);
                    calculateTheExtaTimeFromSize(size);
                } else {
                    if (activity != null && activity.bookingService.getChargeBY() != ContractorServices.ChargeBY.time) {
                        if (isCountable) {
                            viewLayout.et_value.setHint("0");
                        } else {
                            viewLayout.et_value.setHint("0.0");
                        }
                    } else {
                        viewLayout.et_value.setHint("0.0");
                    }
                    // With no default at all, the working copy, the booking service size and, for
                    // time-charged services, the estimate hours are set to 0.
                    newContractorAttribute.setContractor_attribute_default_value("0");
                    activity.bookingService.setSize(0);
                    if (activity.bookingService.getChargeBY() == ContractorServices.ChargeBY.time)
                        activity.bookingService.getServicesObject().setEstimate_hours(0);
                    calculateTheExtaTimeFromSize(0);
                }
            }
            activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
            activity.attributesForSaving.clear();
            activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
            // Shows the cached price when there is one; otherwise requests it and shows the result
            // on the UI thread.
            if (newAttributeFragment.price != null && !newAttributeFragment.price.equalsIgnoreCase("")) {
                viewLayout.tvTotalEdit.setText(newAttributeFragment.price);
            } else {
                if (activity != null) {
                    getPrice(newAttributeFragment.bookingService, activity.attributesForSaving, new GetPriceValues() {
                        @Override
                        public void getPriceValues(final CustomerAttributesPricesResponse customerAttributesPricesResponse) {
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        newAttributeFragment.price = customerAttributesPricesResponse.getTotal_price();
                                        viewLayout.tvTotalEdit.setText(newAttributeFragment.price);
                                    }
                                });
                            }
                        }
                    });
                }
            }

            viewLayout.et_value.setSelection(viewLayout.et_value.getText().toString().length());
            viewLayout.et_value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // On focus loss a price is requested only when the parsed field differs from
                    // the booking service's size, so leaving the field unchanged sends no request.
                    if (!hasFocus && CustomerUtils.tokenizeNumber(viewLayout.et_value.getText().toString()) != activity.bookingService.getSize()) {
                        prepareAreaSizePriceRequest(viewLayout, newContractorAttribute, contractorAttribute, isCountable);
                    }
                }
            });
            KeyboardVisibilityEvent.setEventListener(
                    activity,
                    new KeyboardVisibilityEventListener() {
                        @Override
                        public void onVisibilityChanged(boolean isOpen) {
                            if (!isOpen) {
                                viewLayout.tvTitleEdit.setFocusableInTouchMode(true);
                                viewLayout.tvTitleEdit.setFocusable(true);
                                viewLayout.tvTitleEdit.requestFocus();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * A non-empty field is parsed with commas removed and stored as the size on the working copy
     * and the booking service, and as estimate hours for time-charged services; "1,200" is stored
     * as "1200.0". An empty field stores 0 and shows the hint.
     */
    private void prepareAreaSizePriceRequest(final AreaSizeViewHolder viewLayout, ContractorAttribute newContractorAttribute, ContractorAttribute contractorAttribute, boolean isCountable) {

        if (!viewLayout.et_value.getText().toString().trim().equalsIgnoreCase("")) {
            viewLayout.et_value.setCursorVisible(true);
            viewLayout.et_value.setSelection(viewLayout.et_value.getText().toString().length());
            double size_d = 0;
            try {
                size_d = CustomerUtils.tokenizeNumber(viewLayout.et_value.getText().toString().trim().replace(",", ""));
            } catch (Exception e) {
                e.printStackTrace();
            }
            newContractorAttribute.setContractor_attribute_default_value("" + size_d);
            activity.bookingService.setSize(size_d);
            activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
            activity.attributesForSaving.clear();
            activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
            if (contractorAttribute.getIsMandatory() == 1) {
                newAttributeFragment.showHideNextValidation();
            }
            if (activity.bookingService.getChargeBY() == ContractorServices.ChargeBY.time)
                activity.bookingService.getServicesObject().setEstimate_hours(size_d);
            calculateTheExtaTimeFromSize(size_d);
        } else {
            if (activity != null && activity.bookingService.getChargeBY() != ContractorServices.ChargeBY.time) {
                if (isCountable) {
                    viewLayout.et_value.setHint("0");
                } else {
                    viewLayout.et_value.setHint("0.0");
                }
            } else {
                viewLayout.et_value.setHint("0.0");
            }
            // Clearing the field stores 0 and re-runs validation, but the test at the end sends no
            // price request for it, so the shown total stays as it was.
            newContractorAttribute.setContractor_attribute_default_value("0");
            activity.bookingService.setSize(0);
            activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
            activity.attributesForSaving.clear();
            activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
            if (contractorAttribute.getIsMandatory() == 1) {
                newAttributeFragment.showHideNextValidation();
            }
            if (activity.bookingService.getChargeBY() == ContractorServices.ChargeBY.time)
                activity.bookingService.getServicesObject().setEstimate_hours(0);
            calculateTheExtaTimeFromSize(0);
        }
        // A price is requested only for a non-empty, non-zero field; passing true marks the price
        // finished once the response arrives.
        if (!viewLayout.et_value.getText().toString().trim().equalsIgnoreCase("") && CustomerUtils.tokenizeNumber(viewLayout.et_value.getText().toString()) != 0) {
            setAttributePriceForTimeDateCheckbox(viewLayout.tvTotalEdit, true);
        }
    }

    /**
     * Steps the size down by one with no lower limit other than 0. Reaching 0 empties the field so
     * the hint shows: a countable "1" becomes an empty field with hint "0". Values below 1 are
     * left as they are. Unlike decreaseValue, the stored size is the exact number, not the shown
     * text: "2.25" shows as "1.3" but stores 1.25.
     */
    private void decreaseSize(EditText et_size, boolean isCountable, ContractorAttribute newContractorAttribute, ContractorAttribute contractorAttribute) {
        double size = 0;
        try {
            if (!et_size.getText().toString().equalsIgnoreCase("")) {
                size = CustomerUtils.tokenizeNumber(et_size.getText().toString().replace(",", ""));
            } else {
                size = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (size >= 1) {
            size = size - 1;
            if (size == 0) {
                et_size.setText("");
            } else if (isCountable) {
                et_size.setText(String.format(Locale.US, "%d", (int) size));
            } else {
                et_size.setText(String.format(Locale.US, "%.1f", size));
            }
        } else if (isCountable) {
            et_size.setHint("0");
        } else {
            et_size.setHint("0.0");
        }
        // The size is written to the working copy, the booking service and, for time-charged
        // services, the estimate hours even when no step was taken.
        et_size.setSelection(et_size.getText().toString().length());
        if (activity.bookingService.getChargeBY() == ContractorServices.ChargeBY.time)
            activity.bookingService.getServicesObject().setEstimate_hours(size);
        newContractorAttribute.setContractor_attribute_default_value("" + size);
        activity.bookingService.setSize(size);
        activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
        activity.attributesForSaving.clear();
        activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
        if (contractorAttribute.getIsMandatory() == 1) {
            newAttributeFragment.showHideNextValidation();
        }
        // Marks the price as out of date; no request is sent here, since the tap listener calls
        // prepareAreaSizePriceRequest after this.
        activity.isPriceFinishedCalculated = false;
    }

    /**
     * Steps the size up by one with no upper limit; a countable "4" becomes "5", a decimal "2.5"
     * becomes "3.5". The result is 0 only when starting at -1, which shows the hint instead.
     */
    private void increaseSize(EditText et_size, boolean isCountable, ContractorAttribute newContractorAttribute, ContractorAttribute contractorAttribute) {
        double size = 0;
        try {
            if (!et_size.getText().toString().equalsIgnoreCase("")) {
                size = CustomerUtils.tokenizeNumber(et_size.getText().toString().replace(",", ""));
            } else {
                size = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        size = size + 1;
        if (size != 0) {
            if (isCountable) {
                // Countable values are cast to int for display, while the stored size keeps the
                // double value.
                et_size.setText(String.format(Locale.US, "%d", (int) size));
            } else {
                et_size.setText(String.format(Locale.US, "%.1f", size));
            }
        } else if (isCountable) {
            et_size.setHint("0");
        } else {
            et_size.setHint("0.0");
        }
        et_size.setSelection(et_size.getText().toString().length());
        if (activity.bookingService.getChargeBY() == ContractorServices.ChargeBY.time)
            activity.bookingService.getServicesObject().setEstimate_hours(size);
        newContractorAttribute.setContractor_attribute_default_value("" + size);
        activity.bookingService.setSize(size);
        activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
        activity.attributesForSaving.clear();
        activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
        if (contractorAttribute.getIsMandatory() == 1) {
            newAttributeFragment.showHideNextValidation();
        }
        activity.isPriceFinishedCalculated = false;
    }

    private void calculateTheExtaTimeFromSize(double value_d) {
        activity.isEditFromEstimateFragment = false;
    }

    /**
     * Price attributes get decimal numeric input, and other attributes keep the input type from
     * the layout. The shown text follows the working copy or falls back to the attribute's
     * default, and typed text is committed on focus loss, where price attributes also get a fresh
     * price.
     */
    private void prepareInputText(ContractorAttribute contractorAttribute, InputTextViewHolder viewLayout) {
        try {
            String attributeNametext = contractorAttribute.getContractor_attribute_name();
            viewLayout.tvTitleEdit.setText(attributeNametext);

            if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
                viewLayout.ll_extra_info.setVisibility(View.VISIBLE);
                viewLayout.ll_extra_info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            ExtraInfoDialog.getInstance(contractorAttribute).show(activity.getSupportFragmentManager(), "ExtraInfoDialog");
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                });
            } else {
                viewLayout.ll_extra_info.setVisibility(View.GONE);
            }

            final String estimateInclusiveVat = MainApplication.sLastActivity.getString(R.string.estimate_incl) + " " + vatName + "(" + (int) vatValue + "%)";
            viewLayout.tv_estimate.setText(estimateInclusiveVat);
            ContractorAttribute newContractorAttribute = null;
            if (contractorAttribute.getContractor_is_price_attribute()) {
                viewLayout.et_value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
            if (activity != null) {
                newContractorAttribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());

                String attribute_price = newContractorAttribute.getCost();
                // The cost label is cleared when there is no cost, so a recycled row does not keep
                // an earlier row's "(+ cost)".
                if (attribute_price != null && !attribute_price.trim().isEmpty() && !attribute_price.equalsIgnoreCase("0")) {
                    attribute_price = "(+ " + attribute_price + ")";
                    viewLayout.tv_attribute_price.setText(attribute_price);
                } else {
                    viewLayout.tv_attribute_price.setText("");
                }
                if (newContractorAttribute.getContractor_attribute_default_value() != null && !newContractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {
                    viewLayout.et_value.setText(newContractorAttribute.getContractor_attribute_default_value());
                } else {
                    viewLayout.et_value.setText(contractorAttribute.getContractor_attribute_default_value());
                    newContractorAttribute.setContractor_attribute_default_value(contractorAttribute.getContractor_attribute_default_value());
                    activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
                }
                activity.attributesForSaving.clear();
                activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
            }
            // No price is requested while binding; the total shows whatever text the fragment
            // holds, including an empty or null price.
            if (newAttributeFragment.price != null && !newAttributeFragment.price.equalsIgnoreCase("")) {
                viewLayout.tvTotalEdit.setText(newAttributeFragment.price);
            } else if (activity != null) {
                viewLayout.tvTotalEdit.setText(newAttributeFragment.price);
            }
            ContractorAttribute finalNewContractorAttribute1 = newContractorAttribute;
            viewLayout.et_value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        // Without a working copy, that is when there was no activity at bind time,
                        // focus loss stores nothing.
                        if (finalNewContractorAttribute1 != null) {
                            finalNewContractorAttribute1.setContractor_attribute_default_value(viewLayout.et_value.getText().toString());
                            activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), finalNewContractorAttribute1);
                            activity.attributesForSaving.clear();
                            activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
                            if (finalNewContractorAttribute1.getContractor_is_price_attribute()) {
                                setAttributePriceForTimeDateCheckbox(viewLayout.tvTotalEdit, false);
                            }
                            if (finalNewContractorAttribute1.getIsMandatory() == 1) {
                                newAttributeFragment.showHideNextValidation();
                            }
                        }
                    }
                }
            });
            KeyboardVisibilityEvent.setEventListener(
                    activity,
                    new KeyboardVisibilityEventListener() {
                        @Override
                        public void onVisibilityChanged(boolean isOpen) {
                            if (!isOpen) {
                                viewLayout.tvTitleEdit.setFocusableInTouchMode(true);
                                viewLayout.tvTitleEdit.setFocusable(true);
                                viewLayout.tvTitleEdit.requestFocus();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Requests a price with the current attributes and, when the response comes back on the
     * background thread, stores the total, shows it in tvTotal, copies returned per-attribute
     * prices into the working copies' costs and re-binds all rows. For example, if attribute 12
     * comes back with values priced "5" and then "8", its cost ends as "8", since each value
     * overwrites the last.
     */
    private void setAttributePriceForTimeDateCheckbox(final TextView tvTotal, boolean isFromAreaSize) {
        getPrice(activity.bookingService, activity.attributesForSaving, new GetPriceValues() {
            @Override
            public void getPriceValues(final CustomerAttributesPricesResponse customerAttributesPricesResponse) {
                try {
                    newAttributeFragment.price = customerAttributesPricesResponse.getTotal_price();
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (tvTotal != null) {
                                    tvTotal.setText(newAttributeFragment.price);
                                }
                            }
                        });
                    }
                    // The cost refresh and the re-bind happen only when the response carries a
                    // result.
                    if (customerAttributesPricesResponse.getResult() != null) {
                        final ArrayList<CustomerAttributesPricesResponse.AttributesPricesApp> attributesPrices = customerAttributesPricesResponse.getResult().getAttributes_prices_app();
                        if (attributesPrices != null && !attributesPrices.isEmpty()) {
                            for (int i = 0; i < attributesPrices.size(); i++) {
                                final ArrayList<CustomerAttributesPricesResponse.Values> attributesPricesValueList;
                                attributesPricesValueList = attributesPrices.get(i).getValues();

                                // Only the simple types take returned costs; dropdown, multiselect
                                // and other types are skipped here.
                                switch (attributesPrices.get(i).getViewTypeContractor()) {
                                    case long_text:
                                    case checkbox:
                                    case date:
                                    case time:
                                    case text_input:
                                        final int finalI = i;
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    for (int j = 0; j < attributesPricesValueList.size(); j++) {
                                                        String price = attributesPricesValueList.get(j).getPrice();
                                                        // The working copy for a returned id must exist; a
                                                        // missing one throws inside this runnable and stops
                                                        // the cost updates for that attribute only.
                                                        ContractorAttribute newContractorAttribute = activity.serviceAttributeHashMap.get(attributesPrices.get(finalI).getAttribute_id());
                                                        newContractorAttribute.setCost(price);
                                                        activity.serviceAttributeHashMap.put(attributesPrices.get(finalI).getAttribute_id(), newContractorAttribute);
                                                        activity.attributesForSaving.clear();
                                                        activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                }
                                            }
                                        });
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Posted from the same thread after the cost runnables, so it runs
                            // after them on the UI thread and the re-bound rows show the new
                            // costs.
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        notifyDataSetChanged();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            });
                        }
                        if (isFromAreaSize) {
                            activity.isPriceFinishedCalculated = true;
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
     * synchronized covers only starting the thread; the request runs on the new thread, so several
     * calls can be in flight at once and the last to finish decides the shared totals. The return
     * value is built from sub_total before this request has finished. The callback receives the
     * response on the background thread before setPrice updates the header.
     */
    public synchronized String getPrice(final NewBookingServices bookingService, final List<ContractorAttribute> attributesForSaving, final GetPriceValues getPriceValues) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The activity's progress state is shown as the request starts; on no
                    // connection or an exception it is hidden with an error instead.
                    activity.showPriceProgress();
                    if (MainApplication.isConnected) {
                        // The customer id comes from the CUSTOMER_SETTING preferences with -1 as
                        // the default, and is replaced by the new booking's customer id when that
                        // booking holds an access token.
                        SharedPreferences sharedPreferences = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
                        int customer_id = sharedPreferences.getInt("customer_id", -1);

                        if (CustomerUtils.newBooking.getAccessToken() != null) {
                            customer_id = CustomerUtils.newBooking.getCustomer_id();
                        }
                        String bookingId = "";
                        // booking_id is sent empty unless the activity holds a booking with an id
                        // above 0.
                        if (activity.booking != null && activity.booking.getId() > 0) {
                            bookingId = activity.booking.getId() + "";
                        }

                        // The attributes are sent as the text of the JSON array built by
                        // attributesObject.
                        final JSONArray array = attributesObject(attributesForSaving);

                        FormBody.Builder formBody = new FormBody.Builder();
                        // Fields are turned into text by string concatenation, so a null field is
                        // sent as the text "null". The tax fields are empty strings when the
                        // booking service has no tax rate, and the fixed flags send
                        // consider_min_price as 1 and each "changed" flag as 0.
                        formBody.add("booking_id", "" + bookingId)
                                .add("service_id", "" + bookingService.getServiceID())
                                .add("clone", "" + bookingService.getClone())
                                .add("rate_id", "" + bookingService.getSelectedServiceRateID())
                                .add("quantity", "" + bookingService.getSize())
                                .add("unit_price", "" + bookingService.getPrice())
                                .add("consider_min_price", "1")
                                .add("is_unit_price_changed", "0")
                                .add("is_extra_charge_changed", "0")
                                .add("is_discount_changed", "0")
                                .add("is_discount_type_changed", "0")
                                .add("tax_rate_id", bookingService.getTaxRate() != null ? "" + bookingService.getTaxRate().getTaxRateId() : "")
                                .add("tax_value", bookingService.getTaxRate() != null ? "" + bookingService.getTaxRate().getTaxRateValue() : "")
                                .add("city_id", "" + CustomerUtils.newBooking.getBookingCityId())
                                .add("state", "" + CustomerUtils.newBooking.getBookingState())
                                .add("suburb", "" + CustomerUtils.newBooking.getBookingSubUrb())
                                .add("postcode", "" + CustomerUtils.newBooking.getBookingPostCode())
                                .add("attributes", "" + array)
                                .add("new_booking_from_customer", "1");
                        // customer_id is left out of the form when it is -1 or 0.
                        if (customer_id != -1 && customer_id != 0)
                            formBody.add("customer_id", "" + customer_id);

                        // Blocking network call, which is why the whole request runs off the UI
                        // thread.
                        final CustomerAttributesPricesResponse customerAttributesPricesResponse = RequestWrapper.countServiceAndAttributesPrices(formBody);
                        // A null or unauthorised response ends the request with no callback and no
                        // header update.
                        if (customerAttributesPricesResponse != null && customerAttributesPricesResponse.isAuthrezed()) {

                            // subTotal is this request's server total before product lines are
                            // added. It is copied to the shared sub_total once complete, so the last
                            // response to finish decides that value.
                            double subTotal = customerAttributesPricesResponse.getResult().getTotal();
                            double taxValue = customerAttributesPricesResponse.getResult().getService_tax();
                            // The text handed to the callback excludes product lines and is
                            // formatted with Utils.precision, while the header set at the end
                            // includes them and uses CustomerUtils.precision5. With a server total
                            // of 100 and products of 15, rows show 100 and the header shows 115,
                            // each in its own format.
                            customerAttributesPricesResponse.setTotal_price(Utils.fromHtml(activity.currency_symbol) + Utils.precision.format(subTotal));
                            if (customerAttributesPricesResponse.getTotal_price() != null) {
                                tempTotalPrice = customerAttributesPricesResponse.getTotal_price();
                            } else {
                                tempTotalPrice = "";
                            }
                            double bookingServiceProductsSubTotal = 0;
                            if (bookingService.getBookingServiceProducts() != null && bookingService.getBookingServiceProducts().size() > 0) {
                                Iterator<BookingServiceProducts> bookingServiceProductsIterator = bookingService.getBookingServiceProducts().iterator();
                                while (bookingServiceProductsIterator.hasNext()) {
                                    bookingServiceProductsSubTotal += bookingServiceProductsIterator.next().getSubTotal();
                                }
                            }
                            // Product lines are summed locally and added to the server total. With
                            // products of 10.5 and 4.5 and a server total of 100, subTotal
                            // becomes 115.
                            subTotal += bookingServiceProductsSubTotal;
                            sub_total = subTotal;
                            // When the activity's include_tax is true the total equals the
                            // subtotal; otherwise the service tax is added, so a subtotal of 115
                            // with tax 11.5 gives a total of 126.5.
                            if (activity.include_tax) {
                                bookingService.setTotal(subTotal);
                            } else {
                                bookingService.setTotal(subTotal + taxValue);
                            }
                            bookingService.setSubTotal(subTotal);
                            // The form above allows the booking service to have no tax rate
                            // object, so the service tax is stored only when one exists.
                            if (bookingService.getTaxRate() != null)
                                bookingService.getTaxRate().setService_tax(taxValue);
                            // Price attribute fields arrive as text and are parsed with
                            // Utils.tokenizeNumber; when they are absent, price, size and extra
                            // charge stay 0 and are still stored as the temp values.
                            if (customerAttributesPricesResponse.getResult() != null) {
                                final double total_discount = customerAttributesPricesResponse.getResult().getTotal_discount();
                                double price = 0;
                                double size = 0;
                                double extra_charge = 0;
                                if (customerAttributesPricesResponse.getResult().getPrice_attributes() != null) {
                                    price = Utils.tokenizeNumber(customerAttributesPricesResponse.getResult().getPrice_attributes().getPrice());
                                    size = Utils.tokenizeNumber(customerAttributesPricesResponse.getResult().getPrice_attributes().getQuantity());
                                    extra_charge = Utils.tokenizeNumber(customerAttributesPricesResponse.getResult().getPrice_attributes().getExtra_charge());
                                }
                                // The booking service's estimate hours are replaced by the
                                // server's service time on every completed request.
                                bookingService.setEstimate_hours(customerAttributesPricesResponse.getResult().getService_time());
                                bookingService.setTempPrice(price);
                                bookingService.setTempTotalDiscount(total_discount);
                                bookingService.setTempSize(size);
                                bookingService.setTempExtraCharge(extra_charge);
                            }

                            // The callback runs before setPrice posts the header update.
                            if (getPriceValues != null) {
                                getPriceValues.getPriceValues(customerAttributesPricesResponse);
                            }
                            setPrice(CustomerUtils.fromHtml(activity.currency_symbol) + CustomerUtils.precision5.format(subTotal));
                        }
                    } else {
                        activity.hidePriceProgressError();
                    }
                } catch (Exception e) {
                    activity.hidePriceProgressError();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        }).start();

        // Formats sub_total as it stands when the thread has only just started, that is the total
        // of a request that finished earlier, or 0 before any has.
        return CustomerUtils.fromHtml(activity.currency_symbol) + CustomerUtils.precision5.format(sub_total);
    }

    /**
     * Runs on the UI thread: hides the price progress bar, shows the price text and tints the next
     * button with colorPrimary.
     */
    public synchronized void setPrice(final String tempTotal) {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.pb_price.setVisibility(View.INVISIBLE);
                    activity.tv_price.setVisibility(View.VISIBLE);
                    activity.tv_price.setText(tempTotal);

                    activity.fb_next.setBackgroundTintList(ContextCompat.getColorStateList(activity, R.color.colorPrimary));

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds one JSON object per attribute with attribute_id and value_id. Dropdown and Enum put a
     * single value id, and each value in the list overwrites the previous, so values [4, 9] send
     * 9, with "" for an empty list. Multiselect and set send an array of ids, so [4, 9] sends [4,
     * 9]. Other types send the default value as text. An exception ends the loop but keeps the
     * entries already added.
     */
    private synchronized JSONArray attributesObject(List<ContractorAttribute> attributeList) {
        JSONArray array_attributes = new JSONArray();
        if (attributeList != null && attributeList.size() > 0) {
            try {
                for (ContractorAttribute contractorAttribute : attributeList) {
                    JSONObject menuItem = new JSONObject();
                    switch (contractorAttribute.getContractor_attribute_type()) {
                        case Enum:
                        case dropdown:
                            menuItem.put("attribute_id", (CustomerUtils.fixRequestObjects(contractorAttribute.getAttribute_id() + "")));
                            Collection<ContractorAttributeListValue> collection = contractorAttribute.getContractorAttributeListValue();

                            if (collection != null && !collection.isEmpty()) {
                                for (ContractorAttributeListValue contractorAttributeListValue : collection) {
                                    // put replaces the key each time, so only the last value in
                                    // the list is sent.
                                    menuItem.put("value_id", (CustomerUtils.fixRequestObjects(contractorAttributeListValue.getAttribute_value_id() + "")));
                                }
                            } else {
                                menuItem.put("value_id", "");
                            }
                            break;
                        case multiselect:
                        case set:
                            Collection<ContractorAttributeListValue> collectionMulti = contractorAttribute.getContractorAttributeListValue();
                            menuItem.put("attribute_id", (CustomerUtils.fixRequestObjects(contractorAttribute.getAttribute_id() + "")));

                            JSONArray valuesList = new JSONArray();
                            if (collectionMulti != null && !collectionMulti.isEmpty()) {
                                for (ContractorAttributeListValue contractorAttributeListValue : collectionMulti) {
                                    // An empty or null value list still sends an empty array as
                                    // value_id.
                                    valuesList.put(contractorAttributeListValue.getAttribute_value_id());
                                }
                            }
                            menuItem.put("value_id", valuesList);
                            break;
                        default:
                            menuItem.put("attribute_id", (CustomerUtils.fixRequestObjects(contractorAttribute.getAttribute_id() + "")));
                            // Concatenation turns a null default value into the text "null" before
                            // fixRequestObjects sees it.
                            menuItem.put("value_id", (CustomerUtils.fixRequestObjects(contractorAttribute.getContractor_attribute_default_value() + "")));
                            break;
                    }
                    array_attributes.put(menuItem);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
        return array_attributes;
    }


    /**
     * Reads the live list, so each insert or removal in it is followed by a notify call in
     * addDependentAttributes and removeDependentAttributes.
     */
    @Override
    public int getItemCount() {
        return contractorAttributes.size();
    }


    /**
     * tvTotal receives the price after the long text is committed; the other fields are filled in
     * prepareLongText.
     */
    private class LongTextViewHolder extends RecyclerView.ViewHolder {

        private TextView tvTitle;
        private TextView tvTotal;
        private TextView tv_attribute_price_long;
        ViewGroup ll_extra_info;
        EditText etValueLong;
        private TextView tv_estimate;

        private LongTextViewHolder(View itemView) {
            super(itemView);

            tvTitle = itemView.findViewById(R.id.tv_title);
            tvTotal = itemView.findViewById(R.id.tv_total);
            tv_estimate = itemView.findViewById(R.id.tv_estimate);
            tv_attribute_price_long = itemView.findViewById(R.id.tv_attribute_price_long);
            ll_extra_info = itemView.findViewById(R.id.ll_extra_info);
            etValueLong = itemView.findViewById(R.id.et_value_long);
        }
    }

    private class InputTextViewHolder extends RecyclerView.ViewHolder {

        private TextView tvTitleEdit;
        private TextView tvTotalEdit;
        private TextView tv_attribute_price;
        ViewGroup ll_extra_info;
        EditText et_value;
        private TextView tv_estimate;

        private InputTextViewHolder(View itemView) {
            super(itemView);
            tvTitleEdit = itemView.findViewById(R.id.tv_title);
            tvTotalEdit = itemView.findViewById(R.id.tv_total);
            tv_attribute_price = itemView.findViewById(R.id.tv_attribute_price);
            ll_extra_info = itemView.findViewById(R.id.ll_extra_info);
            tv_estimate = itemView.findViewById(R.id.tv_estimate);
            et_value = itemView.findViewById(R.id.et_value);

        }
    }

    private class AreaSizeViewHolder extends RecyclerView.ViewHolder {

        TextView tvTitleEdit;
        TextView tvTotalEdit;
        LinearLayout llInfo;
        LinearLayout ll_quantity;
        TextView tvUseKeyboard;
        EditText et_value;
        TextView tvMin;
        TextView tvPlus;
        TextView tv_estimate;

        private AreaSizeViewHolder(View itemView) {
            super(itemView);
            tvTitleEdit = itemView.findViewById(R.id.tv_title);
            tvTotalEdit = itemView.findViewById(R.id.tv_total);
            llInfo = itemView.findViewById(R.id.ll_info);
            ll_quantity = itemView.findViewById(R.id.ll_quantity);
            tvUseKeyboard = itemView.findViewById(R.id.tv_use_keyboard);
            et_value = itemView.findViewById(R.id.et_value);
            tvMin = itemView.findViewById(R.id.tv_min);
            tvPlus = itemView.findViewById(R.id.tv_plus);
            tv_estimate = itemView.findViewById(R.id.tv_estimate);
        }
    }

    private class NewInputTextViewHolder extends RecyclerView.ViewHolder {

        TextView tvTitleEdit;
        TextView tvTotalEdit;
        LinearLayout llInfo;
        LinearLayout ll_quantity;
        TextView tvUseKeyboard;
        EditText et_value;
        TextView tvMin;
        TextView tvPlus;
        TextView tv_estimate;

        private NewInputTextViewHolder(View itemView) {
            super(itemView);
            tvTitleEdit = itemView.findViewById(R.id.tv_title);
            tvTotalEdit = itemView.findViewById(R.id.tv_total);
            llInfo = itemView.findViewById(R.id.ll_info);
            ll_quantity = itemView.findViewById(R.id.ll_quantity);
            tvUseKeyboard = itemView.findViewById(R.id.tv_use_keyboard);
            et_value = itemView.findViewById(R.id.et_value);
            tvMin = itemView.findViewById(R.id.tv_min);
            tvPlus = itemView.findViewById(R.id.tv_plus);
            tv_estimate = itemView.findViewById(R.id.tv_estimate);
        }
    }

    private class CheckboxViewHolder extends RecyclerView.ViewHolder {

        TextView tvTitleCheck;
        TextView tvTotalCheckBox;
        TextView tv_attribute_price;
        TextView tv_yes;
        TextView tv_no;
        ViewGroup ll_extra_info;
        private TextView tv_estimate;

        private CheckboxViewHolder(View itemView) {
            super(itemView);

            tvTitleCheck = itemView.findViewById(R.id.tv_title);
            tvTotalCheckBox = itemView.findViewById(R.id.tv_total);
            tv_attribute_price = itemView.findViewById(R.id.tv_attribute_price);
            ll_extra_info = itemView.findViewById(R.id.ll_extra_info);
            tv_estimate = itemView.findViewById(R.id.tv_estimate);
            tv_yes = itemView.findViewById(R.id.tv_yes);
            tv_no = itemView.findViewById(R.id.tv_no);
        }
    }

    private class DateViewHolder extends RecyclerView.ViewHolder {


        TextView tvTitleDate;
        TextView tvTotalDate;
        TextView tv_Date;
        LinearLayout llDate;
        TextView lblDate;
        TextView tv_attribute_price;
        ViewGroup ll_extra_info;
        private TextView tv_estimate;

        private DateViewHolder(View itemView) {
            super(itemView);
            tvTitleDate = itemView.findViewById(R.id.tv_title);
            tvTotalDate = itemView.findViewById(R.id.tv_total);
            // The date row reuses the time layout, so the date container, label and text come from
            // ll_time, lbl_to and tv_time.
            llDate = itemView.findViewById(R.id.ll_time);
            lblDate = itemView.findViewById(R.id.lbl_to);
            tv_Date = itemView.findViewById(R.id.tv_time);
            tv_attribute_price = itemView.findViewById(R.id.tv_attribute_price);
            ll_extra_info = itemView.findViewById(R.id.ll_extra_info);
            tv_estimate = itemView.findViewById(R.id.tv_estimate);
        }
    }

    private class TimeViewHolder extends RecyclerView.ViewHolder {

        TextView tvTitleTime;
        TextView tvTotalTime;
        TextView tv_time;
        LinearLayout llTime;
        TextView lblTime;
        TextView tv_attribute_price;
        ViewGroup ll_extra_info;
        private TextView tv_estimate;

        private TimeViewHolder(View itemView) {
            super(itemView);

            tvTitleTime = itemView.findViewById(R.id.tv_title);
            tvTotalTime = itemView.findViewById(R.id.tv_total);
            llTime = itemView.findViewById(R.id.ll_time);
            lblTime = itemView.findViewById(R.id.lbl_to);
            tv_time = itemView.findViewById(R.id.tv_time);
            tv_attribute_price = itemView.findViewById(R.id.tv_attribute_price);
            ll_extra_info = itemView.findViewById(R.id.ll_extra_info);
            tv_estimate = itemView.findViewById(R.id.tv_estimate);
        }
    }

    /**
     * Nested scrolling is off so the inner list moves with the outer list instead of scrolling by
     * itself, and it shares the adapter's pool. Unlike the other nested lists it is not marked
     * fixed size.
     */
    private class DropdownServiceRatesViewHolder extends RecyclerView.ViewHolder {
        RecyclerView lv_dropdown;

        private DropdownServiceRatesViewHolder(View itemView) {
            super(itemView);
            lv_dropdown = itemView.findViewById(R.id.lv_dropdown);
            lv_dropdown.setNestedScrollingEnabled(false);
            lv_dropdown.setRecycledViewPool(viewPool);
        }
    }

    private class EnumDropdownViewHolder extends RecyclerView.ViewHolder {

        RecyclerView lv_dropdown;

        private EnumDropdownViewHolder(View itemView) {
            super(itemView);
            lv_dropdown = itemView.findViewById(R.id.lv_dropdown);
            lv_dropdown.setNestedScrollingEnabled(false);
            // setHasFixedSize(true) tells RecyclerView that changes to the adapter's items do not
            // change the inner list's own size.
            lv_dropdown.setHasFixedSize(true);
            lv_dropdown.setRecycledViewPool(viewPool);
        }
    }

    private class SetMultiselectViewHolder extends RecyclerView.ViewHolder {

        RecyclerView lv_multi;

        private SetMultiselectViewHolder(View itemView) {
            super(itemView);
            lv_multi = itemView.findViewById(R.id.lv_multi);
            lv_multi.setNestedScrollingEnabled(false);
            lv_multi.setHasFixedSize(true);
            lv_multi.setRecycledViewPool(viewPool);
        }
    }

    /**
     * Inserts, right after the parent row, each attribute of the booking service whose id is in
     * the dependency list and that this list does not already contain. For example, a parent at
     * index 2 with dependents 7 and 9 found gives rows at 3 and 4 and notifyItemRangeInserted(3,
     * 2). The change is posted to a Handler, so it runs after the current bind or click has
     * returned.
     */
    public void addDependentAttributes(final ContractorAttribute contractorAttribute, final ArrayList<Integer> attributeDependentIds) {
        // new Handler() uses the calling thread's looper; the callers here run on the UI thread,
        // and deferring keeps the list from changing while RecyclerView is binding a row, where
        // notify calls are not allowed.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // If the parent is no longer in the list, indexOf gives -1 and the new rows are
                // inserted at the top.
                int indexOfAttribute = contractorAttributes.indexOf(contractorAttribute);
                ArrayList<ContractorAttribute> attributesToAdd = new ArrayList<>();
                if (activity != null && activity.bookingService != null && activity.bookingService.getServicesObject() != null && activity.bookingService.getServicesObject().getContractor_attribute() != null) {
                    for (Serializable serializable : activity.bookingService.getServicesObject().getContractor_attribute()) {
                        try {
                            if (serializable instanceof ContractorAttribute) {
                                ContractorAttribute contractorAttributeTemp = (ContractorAttribute) serializable;
                                if (attributeDependentIds.contains(contractorAttributeTemp.getAttribute_id()) && !contractorAttributes.contains(contractorAttributeTemp)) {
                                    // Tags each dependent with this fragment's position, so it
                                    // belongs to the page that added it.
                                    contractorAttributeTemp.setPosition_in_pager(newAttributeFragment.fragment_position);
                                    attributesToAdd.add(contractorAttributeTemp);
                                    if (!activity.showInEstimateAttributeIds.contains(contractorAttributeTemp.getAttribute_id())) {
                                        activity.showInEstimateAttributeIds.add(contractorAttributeTemp.getAttribute_id());
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Inserted before the group and saving lists are updated, so
                // addAttributeIfNotExist finds the parent at the same index used here.
                contractorAttributes.addAll(indexOfAttribute + 1, attributesToAdd);
                addAttributeIfNotExist(activity.groupAttributesListHashMap.get(newAttributeFragment.groupId), contractorAttribute, attributesToAdd);
                // attributesForSaving receives the booking service's own attribute objects here,
                // while the map below gets copies; the next rebuild from the map replaces these
                // entries with the copies.
                addAttributeIfNotExist(activity.attributesForSaving, contractorAttribute, attributesToAdd);
                for (ContractorAttribute contractorAttributeT : attributesToAdd) {
                    // A working copy is made only when none exists, so values already entered for
                    // an attribute that was removed and added back are kept only if its copy was
                    // still in the map.
                    if (!activity.serviceAttributeHashMap.containsKey(contractorAttributeT.getAttribute_id())) {
                        activity.serviceAttributeHashMap.put(contractorAttributeT.getAttribute_id(), activity.getCopyOFAttribute(contractorAttributeT));
                    }
                    // Every working copy with a matching id gets the dependent's page position.
                    for (ContractorAttribute contractorAttributeService : activity.serviceAttributeHashMap.values()) {
                        if (contractorAttributeT.getAttribute_id() == contractorAttributeService.getAttribute_id()) {
                            contractorAttributeService.setPosition_in_pager(contractorAttributeT.getPosition_in_pager());
                        }
                    }
                }
                // Validation runs again because newly added mandatory dependents can change
                // whether the page may move on.
                newAttributeFragment.showHideNextValidation();
                try {
                    // notifyItemRangeInserted uses the same start index as the insertion, so the
                    // animation matches the rows added.
                    if (!attributesToAdd.isEmpty()) {
                        notifyItemRangeInserted(indexOfAttribute + 1, attributesToAdd.size());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Collects, from the current rows only, every attribute whose id is listed, then follows the
     * dependencies of each of their values down through all levels. For example, ids [7] with row
     * 7 having a value that lists [9] give rows 7 and 9. An attribute reachable by two paths
     * appears twice; removeAll in the caller copes with that.
     */
    private ArrayList<ContractorAttribute> getAllDependentAttributesFromIds(ArrayList<Integer> attributeDependentIds) {

        if (attributeDependentIds == null || attributeDependentIds.isEmpty()) {
            return new ArrayList<>();
        }

        ArrayList<ContractorAttribute> attributesToRemove = new ArrayList<>();
        for (ContractorAttribute contractorAttributeTemp : contractorAttributes) {
            if (attributeDependentIds.contains(contractorAttributeTemp.getAttribute_id())) {
                attributesToRemove.add(contractorAttributeTemp);
                if (contractorAttributeTemp.getContractorAttributeListValue() != null && !contractorAttributeTemp.getContractorAttributeListValue().isEmpty()) {
                    for (ContractorAttributeListValue contractorAttributeListValue : contractorAttributeTemp.getContractorAttributeListValue()) {
                        attributesToRemove.addAll(getAllDependentAttributesFromIds(contractorAttributeListValue.getDependency()));
                    }
                }
            }
        }

        return attributesToRemove;

    }

    /**
     * Removes the parent's dependents, to every level, that no value of the parent still needs,
     * from the rows, the fragment's group list, showInEstimateAttributeIds, attributesForSaving
     * and the working copies. For example, with yes depending on [7, 8] and no on [8], choosing no
     * removes 7 and keeps 8. The work is posted like addDependentAttributes, and a full
     * notifyDataSetChanged follows when any row was removed.
     */
    public void removeDependentAttributes(final ContractorAttribute contractorAttribute, final ArrayList<Integer> attributeDependentIds) {

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                ArrayList<ContractorAttribute> attributesToRemoveTemp = getAllDependentAttributesFromIds(attributeDependentIds);
                if (attributesToRemoveTemp != null && !attributesToRemoveTemp.isEmpty()) {
                    // Dependents of a dependent are not checked against other parents, only
                    // against the values of this parent.
                    ArrayList<ContractorAttribute> attributesToRemove = removeAttributeIfNotNeededByOthers(contractorAttribute, attributesToRemoveTemp);
                    boolean isItemRemoved = contractorAttributes.removeAll(attributesToRemove);
                    activity.groupAttributesListHashMap.get(newAttributeFragment.groupId).removeAll(attributesToRemove);
                    ArrayList<ContractorAttribute> attributesForSavingToRemove = new ArrayList<>();
                    for (ContractorAttribute contractorAttributeT : attributesToRemove) {
                        if (activity.showInEstimateAttributeIds.contains(contractorAttributeT.getAttribute_id())) {
                            // Boxing picks remove(Object), so an id such as 7 is removed by value,
                            // not as the element at index 7 when the collection is a List.
                            activity.showInEstimateAttributeIds.remove(Integer.valueOf(contractorAttributeT.getAttribute_id()));
                        }
                        // Matches are collected first and removed afterwards, since removing from
                        // a list while iterating it with for-each throws
                        // ConcurrentModificationException.
                        for (ContractorAttribute contractorAttributeService : activity.attributesForSaving) {
                            if (contractorAttributeT.getAttribute_id() == contractorAttributeService.getAttribute_id()) {
                                attributesForSavingToRemove.add(contractorAttributeService);
                            }
                        }
                    }
                    if (!attributesForSavingToRemove.isEmpty()) {
                        activity.attributesForSaving.removeAll(attributesForSavingToRemove);
                    }
                    for (ContractorAttribute contractorAttributeT : attributesToRemove) {
                        if (activity.serviceAttributeHashMap.containsKey(contractorAttributeT.getAttribute_id())) {
                            // The working copy is dropped, so an attribute added back later starts
                            // from a fresh copy made by addDependentAttributes.
                            activity.serviceAttributeHashMap.remove(Integer.valueOf(contractorAttributeT.getAttribute_id()));
                        }
                    }
                    newAttributeFragment.showHideNextValidation();
                    // Positions of the removed rows are not tracked, so the whole list is
                    // refreshed instead of ranges.
                    if (isItemRemoved) {
                        try {
                            notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Adds the attributes whose id listMAIN does not already hold, keeping their order. The
     * insertion index is the parent's position in this adapter's rows and is applied to listMAIN:
     * a parent at row 2 gives insertion at index 3 of listMAIN. A null parent, or one not among
     * the rows, appends at the end.
     */
    private void addAttributeIfNotExist(List<ContractorAttribute> listMAIN, ContractorAttribute relativeInsertAfterAttribute, ArrayList<ContractorAttribute> attributesToAdd) {
        int indexOfAttribute = -1;
        if (relativeInsertAfterAttribute != null) {
            indexOfAttribute = contractorAttributes.indexOf(relativeInsertAfterAttribute);
        }
        final ArrayList<ContractorAttribute> attributesToAddNotAddedBefore = new ArrayList<>();
        for (ContractorAttribute attributeToAdd : attributesToAdd) {
            boolean isAlreadyAdded = false;
            // Duplicates are judged by attribute id, not by object, so a copy and its template
            // count as the same attribute.
            for (ContractorAttribute contractorAttribute : listMAIN) {
                if (attributeToAdd.getAttribute_id() == contractorAttribute.getAttribute_id()) {
                    isAlreadyAdded = true;
                    break;
                }
            }
            if (!isAlreadyAdded) {
                attributesToAddNotAddedBefore.add(attributeToAdd);
            }
        }
        if (indexOfAttribute == -1) {
            listMAIN.addAll(attributesToAddNotAddedBefore);
        } else {
            listMAIN.addAll(indexOfAttribute + 1, attributesToAddNotAddedBefore);
        }
    }

    /**
     * Keeps any attribute that some value of the parent still lists as a dependency. For a
     * checkbox, only the selected yes or no value counts. For example,
     * if both yes and no depend on id 7, then choosing no does not remove 7. With no working copy
     * or no values, everything collected is removed.
     */
    private ArrayList<ContractorAttribute> removeAttributeIfNotNeededByOthers(ContractorAttribute checkDependency, ArrayList<ContractorAttribute> attributesToRemoveTemp) {
        ArrayList<Integer> dependentAttributesNeededByOthersIds = new ArrayList<>();
        ArrayList<ContractorAttribute> attributesToRemove = new ArrayList<>();
        // Reads the parent's working copy, whose value the click or bind has already set by the
        // time this posted code runs, so isDeselectedCheckboxValue sees the new answer.
        ContractorAttribute attribute = activity.serviceAttributeHashMap.get(checkDependency.getAttribute_id());
        if (attribute != null) {
            if (attribute.getContractorAttributeListValue() != null && !attribute.getContractorAttributeListValue().isEmpty()) {
                for (ContractorAttributeListValue contractorAttributeListValue : attribute.getContractorAttributeListValue()) {
                    // Dependencies of every value count except the deselected checkbox answer; for
                    // parents that are not checkboxes no value is left out.
                    if (contractorAttributeListValue.getDependency() != null && !isDeselectedCheckboxValue(attribute, contractorAttributeListValue)) {
                        dependentAttributesNeededByOthersIds.addAll(contractorAttributeListValue.getDependency());
                    }
                }
                // Anything collected that some counted value still lists by id is kept; only the
                // rest is returned for removal.
                for (ContractorAttribute contractorAttributeNeedToDelete : attributesToRemoveTemp) {
                    if (!dependentAttributesNeededByOthersIds.contains(contractorAttributeNeedToDelete.getAttribute_id())) {
                        attributesToRemove.add(contractorAttributeNeedToDelete);
                    }
                }
            } else {
                attributesToRemove.addAll(attributesToRemoveTemp);
            }
        } else {
            attributesToRemove.addAll(attributesToRemoveTemp);
        }
        return attributesToRemove;
    }

    /**
     * For a checkbox, returns true for the answer that is not selected: a stored "1" makes "no"
     * the deselected value, and any other stored value, including null, makes "yes" deselected.
     * Other types always return false.
     */
    private boolean isDeselectedCheckboxValue(ContractorAttribute attribute, ContractorAttributeListValue listValue) {
        switch (attribute.getContractor_attribute_type()) {
            case checkbox:
                boolean isYes = "1".equalsIgnoreCase(attribute.getContractor_attribute_default_value());
                return listValue.getAttribute_value().equalsIgnoreCase(isYes ? "no" : "yes");
            default:
                return false;
        }
    }
}
