/*
 * Turns each contractor attribute of one booking step into an editable row and keeps the booking
 * priced as answers change. getItemViewType and onBindViewHolder pick a holder and a prepare
 * method from the attribute type and variable name. Each prepare method reads the activity's
 * working copy in serviceAttributeHashMap and falls back to the attribute's own default. It writes
 * the result back and rebuilds attributesForSaving from the map. Edits start getPrice, which posts
 * those answers from a background thread and stores totals on the booking service and the
 * fragment's cached price. Yes/no choices insert or remove dependent rows through posted
 * runnables.
 */
package au.jallemex.app.adapter.newbooking;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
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

import au.jallemex.app.R;
import au.jallemex.app.Utils.DecimalDigitsInputFilter;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.newbooking.GetQuoteActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.customer.ServiceRates;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingServiceProducts;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.db.table.ContractorServices.ChargeBY;
import au.jallemex.customer.dialog.AreaSizeInfoDialog;
import au.jallemex.customer.dialog.ExtraInfoDialog;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.app.fragment.newbooking.NewAttributeFragment;
import au.jallemex.app.interfaces.GetPriceValues;
import au.jallemex.customer.response.CustomerAttributesPricesResponse;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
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
 * The adapter keeps no answers of its own. Answers live in the activity's serviceAttributeHashMap
 * and attributesForSaving, the running total in the fragment's price field, and the pricing inputs
 * on the booking service. Any of these can change under a row between two binds, so each prepare
 * method reads them again rather than caching them in the holder.
 */
public class NewAttributeFragmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * The row list, held by reference exactly as passed to the constructor. addDependentAttributes
     * and removeDependentAttributes insert into and remove from this same list, so the caller's
     * list changes with it and adapter positions shift after each change.
     */
    private ArrayList<ContractorAttribute> contractorAttributes;
    /**
     * Consulted only when choosing the view type of a quantity row of a one-off service: a
     * non-empty list selects the rate dropdown. The rate rows themselves are read from the booking
     * service in prepareDropdownServiceRates.
     */
    private ArrayList<ServiceRates> serviceRates;

    /**
     * Source of the shared state that every row reads and writes: serviceAttributeHashMap,
     * attributesForSaving, showInEstimateAttributeIds, bookingService, and the price views that
     * setPrice updates.
     */
    private GetQuoteActivity activity;

    /**
     * Holds the cached formatted total in price, the booking service used for pricing, the
     * long-press timer and task, and flags such as isLongPressed and isPriceAttribute. It is also
     * set as the touch listener of the stepper buttons.
     */
    private NewAttributeFragment newAttributeFragment;



    /**
     * One pool shared by the nested lists of every dropdown, rate and multiselect row, so their
     * item views can be reused across rows. RecyclerView keys pooled views by view type, so nested
     * adapters that share it must not give the same type number to different layouts.
     */
    private RecyclerView.RecycledViewPool viewPool;

    /**
     * Tax label placed in the estimate text, which reads as the label followed by the rate in
     * brackets.
     */
    private String vatName;
    /**
     * Tax rate in percent. The label casts it to int, so 10.5 shows as (10%), while getPrice uses
     * the full value when it computes GST.
     */
    private double vatValue;
    /**
     * Formatted total from the last successful getPrice response, or the empty string before any.
     * It is written from the pricing thread, not the UI thread.
     */
    public String tempTotalPrice;
    /**
     * Untaxed total of the last completed pricing request, with product subtotals included;
     * getPrice builds its return value from this field.
     */
    private double price_total;
    public double subtotal;
    /**
     * Tax amount of the last completed request: the untaxed total times vatValue / 100.
     */
    public double GST;
    /**
     * Untaxed total plus GST of the last completed request.
     */
    public double total;


    /**
     * View type ids, one per row kind. onCreateViewHolder compares the value returned by
     * getItemViewType against these, so each must stay distinct from the others.
     */
    private int UNKNOWN = 0;
    private int LONG_TEXT = 1;
    private int CHECKBOX = 2;
    private int DATE = 3;
    private int TIME = 4;
    private int TEXT_INPUT = 5;
    private int ENUM_DROPDOWN = 6;
    private int SET_MULTISELECT = 7;
    private int DROPDOWN_SERVICE_RATES = 8;
    private int AREA_SIZE = 9;
    private int NEW_INPUT_TEXT = 10;

    /**
     * Stores references to both lists, the activity and the fragment without copying them.
     * tempTotalPrice starts as the empty string rather than null.
     */
    public NewAttributeFragmentAdapter(ArrayList<ContractorAttribute> contractorAttributes, ArrayList<ServiceRates> serviceRates, GetQuoteActivity activity, String vatName, double vatValue, NewAttributeFragment newAttributeFragment) {
        this.tempTotalPrice = "";
        this.contractorAttributes = contractorAttributes;
        this.activity = activity;
        this.vatName = vatName;
        this.vatValue = vatValue;
        this.newAttributeFragment = newAttributeFragment;
        this.serviceRates = serviceRates;
        viewPool = new RecyclerView.RecycledViewPool();
    }

    @Override
    public int getItemViewType(int position) {
        // The type chosen here fixes the holder class that onBindViewHolder later casts to, so
        // these tests must stay in step with the switch there.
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
                // A quantity row of a one-off service becomes a rate dropdown when service rates
                // exist, and a stepper row otherwise. Names are compared ignoring case, so
                // Quantity matches as well.
                if (contractorAttributes.get(position).getContractor_attribute_variable_name().equalsIgnoreCase("quantity") && activity != null && activity.bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                    if (serviceRates != null && !serviceRates.isEmpty()) {
                        return DROPDOWN_SERVICE_RATES;
                    } else {
                        return AREA_SIZE;
                    }
                }
                // Outside that case, a quantity or price row is a stepper row. Any other text
                // input becomes NEW_INPUT_TEXT when the attribute is new, and a plain text field
                // otherwise.
                if (contractorAttributes.get(position).getContractor_attribute_variable_name().equalsIgnoreCase("quantity") || contractorAttributes.get(position).getContractor_attribute_variable_name().equalsIgnoreCase("price")) {
                    return AREA_SIZE;
                } else {
                    if (contractorAttributes.get(position).isNew()) {
                        return NEW_INPUT_TEXT;
                    } else {
                        return TEXT_INPUT;
                    }
                }


            // Enum and dropdown share one list-of-options row, and set and multiselect share
            // another.
            case Enum:
            case dropdown:
                return ENUM_DROPDOWN;
            case set:
            case multiselect:
                return SET_MULTISELECT;
            // Unlisted types get UNKNOWN, which is built as a long text row; the default case in
            // onBindViewHolder expects that holder.
            default:
                return UNKNOWN;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewLayout;
        View view;
        if (viewType == UNKNOWN) {
            // Inflates with the last shown activity as the context rather than the parent's.
            // UNKNOWN reuses the long text layout and LongTextViewHolder.
            view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.customer_attribute_item_edit_text_long, parent, false);
            viewLayout = new LongTextViewHolder(view);
        } else if (viewType == LONG_TEXT) {
            view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.customer_attribute_item_edit_text_long, parent, false);
            viewLayout = new LongTextViewHolder(view);
        } else if (viewType == CHECKBOX) {
            view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.customer_attribute_item_check_box, parent, false);
            viewLayout = new CheckboxViewHolder(view);
        } else if (viewType == DATE) {
            // Date and time rows share one layout; DateViewHolder finds its views by the time
            // layout's ids.
            view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.customer_attribute_item_time, parent, false);
            viewLayout = new DateViewHolder(view);
        } else if (viewType == TIME) {
            view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.customer_attribute_item_time, parent, false);
            viewLayout = new TimeViewHolder(view);

        } else if (viewType == TEXT_INPUT) {
            view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.customer_attribute_item_edit_text, parent, false);
            viewLayout = new InputTextViewHolder(view);

        } else if (viewType == DROPDOWN_SERVICE_RATES) {
            // Rate dropdowns use the same layout as enum dropdowns; only the holder and the nested
            // adapter differ.
            view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.customer_attribute_item_drop_down, parent, false);
            viewLayout = new DropdownServiceRatesViewHolder(view);
        } else if (viewType == AREA_SIZE) {
            view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.customer_attribute_item_size_area, parent, false);
            viewLayout = new AreaSizeViewHolder(view);
        } else if (viewType == NEW_INPUT_TEXT) {
            view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.customer_attribute_item_new_input_text, parent, false);
            viewLayout = new NewInputTextViewHolder(view);
        } else if (viewType == ENUM_DROPDOWN) {
            view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.customer_attribute_item_drop_down, parent, false);
            viewLayout = new EnumDropdownViewHolder(view);

        } else if (viewType == SET_MULTISELECT) {
            view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.customer_attribute_item_multi, parent, false);
            viewLayout = new SetMultiselectViewHolder(view);

        } else {
            // Catches any view type not listed above and builds a long text row for it.
            view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.customer_attribute_item_edit_text_long, parent, false);
            viewLayout = new LongTextViewHolder(view);
        }

        return viewLayout;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The template object for this row. Its defaults are used whenever the activity has no
        // answer yet for this attribute id.
        final ContractorAttribute contractorAttribute = contractorAttributes.get(position);

        // Registers the attribute id once, so binding the same row again does not add a duplicate
        // id.
        if (!activity.showInEstimateAttributeIds.contains(contractorAttribute.getAttribute_id())) {
            activity.showInEstimateAttributeIds.add(contractorAttribute.getAttribute_id());
        }

        // Must make the same choice as getItemViewType, or one of the casts below throws
        // ClassCastException.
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
                // Here the names come from string resources, while getItemViewType uses the
                // literals quantity and price. The two sources must hold the same text for the
                // holder casts to match.
                if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_quantity)) && activity != null && activity.bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                    if (serviceRates != null && !serviceRates.isEmpty()) {
                        prepareDropdownServiceRates(contractorAttribute, (DropdownServiceRatesViewHolder) holder);
                        break;
                    } else {
                        prepareAreaSize(contractorAttribute, (AreaSizeViewHolder) holder);
                        break;
                    }
                } else if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_quantity)) || contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_price))) {
                    prepareAreaSize(contractorAttribute, (AreaSizeViewHolder) holder);
                } else if (contractorAttribute.isNew()) {
                    prepareNewInputText(contractorAttribute, (NewInputTextViewHolder) holder);
                } else
                    prepareInputText(contractorAttribute, (InputTextViewHolder) holder);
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
                // Unlisted types get a long text row, matching the holder built for UNKNOWN.
                prepareLongText(contractorAttribute, (LongTextViewHolder) holder);
                break;
        }
    }

    /**
     * Builds the option list for an enum or dropdown row and hands it to a nested adapter chosen
     * by isNew. Choosing an option and repricing happen inside those nested adapters, which
     * receive this adapter, the activity and the fragment.
     */
    private void prepareDropdown(ContractorAttribute contractorAttribute, EnumDropdownViewHolder dropdown) {
        try {
            activity.isPriceFinishedCalculated = true;
            List<ContractorAttributeListValue> attribute;
            attribute = new ArrayList<>();
            if (contractorAttribute != null) {

                if (contractorAttribute.getContractorAttributeListValue() != null) {
                    // An option flagged deleted is shown only when the working copy of the
                    // attribute lists the same value id. Example: options 1, 2 (deleted) and 3,
                    // with a working copy that holds 2, show all three; without it only 1 and 3
                    // show.
                    for (ContractorAttributeListValue listValue : contractorAttribute.getContractorAttributeListValue()) {
                        if (listValue.is_deleted()) {
                            ContractorAttribute tempContractorAttribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());
                            if (tempContractorAttribute != null) {
                                if (tempContractorAttribute.getContractorAttributeListValue() != null) {
                                    for (ContractorAttributeListValue tempListValue : tempContractorAttribute.getContractorAttributeListValue()) {
                                        if (tempListValue.getAttribute_value_id() == listValue.getAttribute_value_id()){
                                            attribute.add(listValue);
                                        }
                                    }
                                }
                            }
                        }else {
                            attribute.add(listValue);

                        }
                    }
                }

                if (contractorAttribute.isNew()) {

                    DropDownListNewAdapter dropDownItemListRecycleAdapter = new DropDownListNewAdapter(NewAttributeFragmentAdapter.this, attribute, contractorAttribute, activity, vatName, vatValue, newAttributeFragment);
                    // The layout manager and adapter are set again on each bind, so a recycled
                    // holder starts from the new attribute's options.
                    dropdown.lv_dropdown.setLayoutManager(new LinearLayoutManager(activity));
                    dropdown.lv_dropdown.setAdapter(dropDownItemListRecycleAdapter);
                } else {

                    DropDownItemListRecycleAdapter dropDownItemListRecycleAdapter = new DropDownItemListRecycleAdapter(NewAttributeFragmentAdapter.this, attribute, contractorAttribute, activity, vatName, vatValue, newAttributeFragment);
                    dropdown.lv_dropdown.setLayoutManager(new LinearLayoutManager(activity));
                    dropdown.lv_dropdown.setAdapter(dropDownItemListRecycleAdapter);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Fills a set or multiselect row with a nested list of every option, deleted ones included.
     * The nested adapter is chosen by isNew as in prepareDropdown. No adapter is set when the
     * attribute or its options are null.
     */
    private void prepareMulti(ContractorAttribute contractorAttribute, SetMultiselectViewHolder dropdown) {
        try {
            activity.isPriceFinishedCalculated = true;
            ArrayList<ContractorAttributeListValue> attribute;
            if (contractorAttribute != null && contractorAttribute.getContractorAttributeListValue() != null) {
                // A fresh list, so adding or removing entries in the nested list leaves the
                // attribute's own list unchanged; the entries themselves are shared.
                attribute = new ArrayList<>(contractorAttribute.getContractorAttributeListValue());
                if (contractorAttribute.isNew()) {
                    MultiSelectAttributeAdapter multiSelectAttributeAdapter = new MultiSelectAttributeAdapter(NewAttributeFragmentAdapter.this, attribute, contractorAttribute, activity, vatName, vatValue, newAttributeFragment);
                    dropdown.lv_multi.setLayoutManager(new LinearLayoutManager(activity));
                    dropdown.lv_multi.setAdapter(multiSelectAttributeAdapter);
                } else {
                    MultiItemListRecycleAdapter multiItemListRecycleAdapter = new MultiItemListRecycleAdapter(NewAttributeFragmentAdapter.this, attribute, contractorAttribute, activity, vatName, vatValue, newAttributeFragment);
                    dropdown.lv_multi.setLayoutManager(new LinearLayoutManager(activity));
                    dropdown.lv_multi.setAdapter(multiItemListRecycleAdapter);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Binds a free-text row. The text shown comes from the working copy when it holds a value, and
     * from the attribute's default otherwise. Losing focus writes the text back to the working
     * copy and reprices the booking.
     */
    private void prepareLongText(final ContractorAttribute contractorAttribute, final LongTextViewHolder viewLayout) {
        try {

            // The info link shows only when the extra info is not blank after trimming. The dialog
            // receives the template attribute, not the working copy.
            if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
                viewLayout.ll_extra_info.setVisibility(View.VISIBLE);
                viewLayout.ll_extra_info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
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

            String title = contractorAttribute.getContractor_attribute_name();

            viewLayout.tvTitle.setText(title);
            // The working copy may be null. Each use below checks for that except the map writes,
            // which then store null under this id.
            final ContractorAttribute newContractorAttribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());

            // With vatName GST and vatValue 10, the text is the estimate_incl string followed by "
            // GST(10%)".
            String s = MainApplication.sLastActivity.getString(R.string.estimate_incl) + " " + vatName + "(" + (int) vatValue + "%)";
            viewLayout.tv_estimate.setText(s);
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {

                String s1 = null;
                if (newContractorAttribute != null) {
                    s1 = newContractorAttribute.getCost();
                }
                // The cost suffix, such as (+ 12.50), is set only when the working copy's cost is
                // not blank and not "0". That cost is written by
                // setAttributePriceForTimeDateCheckbox from the pricing response.
                if (s1 != null && !s1.trim().isEmpty() && !s1.equalsIgnoreCase("0")) {
                    StringBuilder priceText = new StringBuilder().append("(").append("+ ").append(s1).append(")");
                    viewLayout.tv_attribute_price_long.setText(priceText);
                }
            } else {
                viewLayout.tv_attribute_price_long.setText("");
            }

            // A non-empty working value wins. Otherwise the template default is shown and copied
            // into the working copy, so the next pricing request sends it.
            if (newContractorAttribute != null && newContractorAttribute.getContractor_attribute_default_value() != null && !newContractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {
                viewLayout.etValueLong.setText(newContractorAttribute.getContractor_attribute_default_value());
            } else {
                viewLayout.etValueLong.setText(contractorAttribute.getContractor_attribute_default_value());
                if (newContractorAttribute != null) {
                    newContractorAttribute.setContractor_attribute_default_value(contractorAttribute.getContractor_attribute_default_value());
                }
                activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
            }

            // attributesForSaving is cleared and refilled from all map values after each change.
            // The list sent for pricing is therefore always the current set of working copies; the
            // same rebuild follows every write to the map in this adapter.
            activity.attributesForSaving.clear();
            activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());

            // A cached total is shown as it is. Only when no total is cached does binding start a
            // request, so a rebind after a price update does not fetch again.
            if (newAttributeFragment.price != null && !newAttributeFragment.price.equalsIgnoreCase("")) {
                viewLayout.tvTotal.setText(newAttributeFragment.price);


            } else {
                // This first request sends the adapter's own rows, the templates, rather than
                // attributesForSaving.
                getPrice(newAttributeFragment.bookingService, contractorAttributes, new GetPriceValues() {
                    @Override
                    public void getPriceValues(final CustomerAttributesPricesResponse basicResponse) {
                        if (MainApplication.sLastActivity != null) {
                            // getPrice calls back on its background thread, so the view update is
                            // posted to the UI thread. Nothing updates when no activity is
                            // recorded.
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    newAttributeFragment.price = basicResponse.getTotal_price();
                                    if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {

                                        viewLayout.tvTotal.setText(newAttributeFragment.price);
                                    } else {
                                        viewLayout.tvTotal.setText("");
                                    }

                                }
                            });
                        }


                    }
                });

            }

            // Places the cursor after the existing text.
            viewLayout.etValueLong.setSelection(viewLayout.etValueLong.getText().toString().length());
            // Saving happens on focus loss rather than per keystroke, so each finished edit costs
            // one pricing request.
            viewLayout.etValueLong.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        try {
                            if (newContractorAttribute != null) {
                                newContractorAttribute.setContractor_attribute_default_value(viewLayout.etValueLong.getText().toString());
                            }

                            activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);

                            activity.attributesForSaving.clear();
                            activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());


                            // Only mandatory rows recheck the fragment's next-step validation
                            // here.
                            if (contractorAttribute.getIsMandatory() == 1) {
                                newAttributeFragment.showHideNextValidation();
                            }

                            // Reprices with the refreshed answers. On success this also writes
                            // per-attribute costs and rebinds every row.
                            setAttributePriceForTimeDateCheckbox(viewLayout.tvTotal, false);

                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    }
                }
            });

            // When the keyboard closes, focus moves to the title, so the text field loses focus
            // and its focus listener saves and reprices the value. A listener is registered with
            // the activity on every bind of such a row.
            KeyboardVisibilityEvent.setEventListener(activity, new KeyboardVisibilityEventListener() {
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
     * Binds a yes/no row. The choice is stored in the working copy as "1" or "0". Each choice also
     * adds or removes the rows that depend on the chosen or unchosen option, through
     * setEnableButton.
     */
    private void prepareCheckBox(final ContractorAttribute contractorAttribute, final CheckboxViewHolder viewLayout) {
        try {

            String title = contractorAttribute.getContractor_attribute_name();
            viewLayout.tvTitleCheck.setText(title);

            activity.isPriceFinishedCalculated = true;

            if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
                viewLayout.ll_extra_info.setVisibility(View.VISIBLE);
                viewLayout.ll_extra_info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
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

            final ContractorAttribute newContractorAttribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());

            // The estimate label and the cost appear only for users shown billing info; otherwise
            // the cost text is cleared.
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                String s = MainApplication.sLastActivity.getString(R.string.estimate_incl) + " " + vatName + "(" + (int) vatValue + "%)";
                viewLayout.tv_estimate.setText(s);

                String s1 = null;
                if (newContractorAttribute != null) {
                    s1 = newContractorAttribute.getCost();
                }
                if (s1 != null && !s1.trim().isEmpty() && !s1.equalsIgnoreCase("0")) {
                    StringBuilder priceText = new StringBuilder().append("(").append("+ ").append(s1).append(")");
                    viewLayout.tv_attribute_price.setText(priceText);
                }
            } else {
                viewLayout.tv_attribute_price.setText("");
            }

            // A non-empty working value decides first: "1" is yes, anything else is no. Otherwise
            // a template default of "1" gives yes and is copied in; otherwise the row is no, with
            // "0" copied in. Example: a working value of "" and a template default of "1" select
            // yes and store "1".
            if (newContractorAttribute != null && newContractorAttribute.getContractor_attribute_default_value() != null && !newContractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {
                if (newContractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("1")) {
                    setEnableButton(contractorAttribute, viewLayout.tv_yes, viewLayout.tv_no, true);
                } else {
                    viewLayout.tv_no.setSelected(true);
                    setEnableButton(contractorAttribute, viewLayout.tv_yes, viewLayout.tv_no, false);
                }
            } else if (newContractorAttribute != null && contractorAttribute.getContractor_attribute_default_value() != null && contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("1")) {

                newContractorAttribute.setContractor_attribute_default_value("1");
                setEnableButton(contractorAttribute, viewLayout.tv_yes, viewLayout.tv_no, true);
            } else {
                // With no working copy the row is only marked no. setEnableButton is not called,
                // so dependent rows stay as they are.
                viewLayout.tv_no.setSelected(true);
                if (newContractorAttribute != null) {

                    newContractorAttribute.setContractor_attribute_default_value("0");
                    setEnableButton(contractorAttribute, viewLayout.tv_yes, viewLayout.tv_no, false);
                }
            }

            // Stores the working copy back, possibly null.
            activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);

            activity.attributesForSaving.clear();

            activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
            // With no cached total, a request starts only when the template default is "1".
            if (newAttributeFragment.price != null && !newAttributeFragment.price.equalsIgnoreCase("")) {
                if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                    viewLayout.tvTotalCheckBox.setText(newAttributeFragment.price);
                } else {
                    viewLayout.tvTotalCheckBox.setText("");
                }

            } else if (contractorAttribute.getContractor_attribute_default_value() != null && contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("1")) {
                setAttributePriceForTimeDateCheckbox(viewLayout.tvTotalCheckBox, false);
            }

            // Yes stores "1" before calling setEnableButton, so the posted removal of dependents
            // sees yes as the selected option.
            viewLayout.tv_yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (newContractorAttribute != null) {

                        newContractorAttribute.setContractor_attribute_default_value("1");
                    }

                    setEnableButton(contractorAttribute, viewLayout.tv_yes, viewLayout.tv_no, true);
                    activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
                    activity.attributesForSaving.clear();

                    activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
                    setAttributePriceForTimeDateCheckbox(viewLayout.tvTotalCheckBox, false);
                }
            });
            // No stores "0" and clears the row's cost, then reprices by calling getPrice directly.
            viewLayout.tv_no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (newContractorAttribute != null) {

                        newContractorAttribute.setContractor_attribute_default_value("0");

                        setEnableButton(contractorAttribute, viewLayout.tv_yes, viewLayout.tv_no, false);
                        viewLayout.tv_attribute_price.setText("");
                        // Clearing the cost keeps the (+ …) suffix off this row on later binds,
                        // until a pricing response writes a new cost.
                        newContractorAttribute.setCost("");
                        activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
                        activity.attributesForSaving.clear();

                        activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
                    }
                    // Unlike Yes, this path refreshes only the total: per-attribute costs are not
                    // rewritten and the list is not rebound. The request runs even when there is
                    // no working copy.
                    getPrice(newAttributeFragment.bookingService, activity.attributesForSaving, new GetPriceValues() {
                        @Override
                        public void getPriceValues(final CustomerAttributesPricesResponse basicResponse) {
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        newAttributeFragment.price = basicResponse.getTotal_price();
                                        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                                            viewLayout.tvTotalCheckBox.setText(newAttributeFragment.price);
                                        } else {
                                            viewLayout.tvTotalCheckBox.setText("");
                                        }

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
     * Styles the two buttons so that exactly one looks selected, then walks the attribute's
     * options. For yes, rows listed by the yes option are added and rows listed by the no option
     * are removed; for no, the reverse. The option list must be non-null, or the walk throws and
     * the exception is only logged.
     */
    private void setEnableButton(final ContractorAttribute contractorAttribute, TextView tv_yes, TextView tv_no, boolean isYes) {
        try {
            if (isYes) {
                tv_no.setSelected(false);
                tv_no.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_666));
                tv_no.setBackground(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.btn_gray_border));
                tv_yes.setSelected(true);
                tv_yes.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.white));
                tv_yes.setBackground(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.btn_bule_selected));

                // Option values are matched ignoring case, and options other than yes and no are
                // skipped. add and remove both post their work, so list changes happen after the
                // current bind or click returns.
                for (ContractorAttributeListValue contractorAttributeListValue : contractorAttribute.getContractorAttributeListValue()) {
                    if (contractorAttributeListValue.getAttribute_value().equalsIgnoreCase("yes")) {
                        if (contractorAttributeListValue.getDependency() != null && !contractorAttributeListValue.getDependency().isEmpty()) {
                            addDependentAttributes(contractorAttribute, contractorAttributeListValue.getDependency());
                        }
                    } else if (contractorAttributeListValue.getAttribute_value().equalsIgnoreCase("no")) {
                        if (contractorAttributeListValue.getDependency() != null && !contractorAttributeListValue.getDependency().isEmpty()) {
                            removeDependentAttributes(contractorAttribute, contractorAttributeListValue.getDependency());
                        }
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
                    if (contractorAttributeListValue.getAttribute_value().equalsIgnoreCase("no")) {
                        if (contractorAttributeListValue.getDependency() != null && !contractorAttributeListValue.getDependency().isEmpty()) {
                            addDependentAttributes(contractorAttribute, contractorAttributeListValue.getDependency());
                        }
                    } else if (contractorAttributeListValue.getAttribute_value().equalsIgnoreCase("yes")) {
                        if (contractorAttributeListValue.getDependency() != null && !contractorAttributeListValue.getDependency().isEmpty()) {
                            removeDependentAttributes(contractorAttribute, contractorAttributeListValue.getDependency());
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        }
    }

    /**
     * Binds a date row. The date is kept as text in the Utils.sdfDayDate format in the working
     * copy; picking a date rewrites that text and reprices.
     */
    private void prepareDate(final ContractorAttribute contractorAttribute, final DateViewHolder viewLayout) {
        try {

            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                String s = MainApplication.sLastActivity.getString(R.string.estimate_incl) + " " + vatName + "(" + (int) vatValue + "%)";
                viewLayout.tv_estimate.setText(s);
            } else {
                viewLayout.tv_estimate.setText("");
            }
            if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
                viewLayout.ll_extra_info.setVisibility(View.VISIBLE);
                viewLayout.ll_extra_info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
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

            String title = contractorAttribute.getContractor_attribute_name();

            viewLayout.tvTitleDate.setText(title);
            // Both the title and the label above the date show the attribute name.
            viewLayout.lblDate.setText(contractorAttribute.getContractor_attribute_name());
            final ContractorAttribute newContractorAttribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());


            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                String s1 = null;
                if (newContractorAttribute != null) {
                    s1 = newContractorAttribute.getCost();
                }
                if (s1 != null && !s1.trim().isEmpty() && !s1.equalsIgnoreCase("0")) {
                    StringBuilder priceText = new StringBuilder().append("(").append("+ ").append(s1).append(")");
                    viewLayout.tv_attribute_price.setText(priceText);
                }
            } else {
                viewLayout.tv_attribute_price.setText("");
            }


            // A working date wins. With an empty one, the template default is copied in and shown.
            // With no working copy, the shown text is left as the holder had it.
            if (newContractorAttribute != null && newContractorAttribute.getContractor_attribute_default_value() != null && !newContractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {

                viewLayout.tv_Date.setText(newContractorAttribute.getContractor_attribute_default_value());
            } else if (newContractorAttribute != null) {
                newContractorAttribute.setContractor_attribute_default_value(contractorAttribute.getContractor_attribute_default_value());

                viewLayout.tv_Date.setText(newContractorAttribute.getContractor_attribute_default_value());
                activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
            }
            activity.attributesForSaving.clear();
            activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
            if (newAttributeFragment.price != null && !newAttributeFragment.price.equalsIgnoreCase("")) {
                if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                    viewLayout.tvTotalDate.setText(newAttributeFragment.price);
                } else {
                    viewLayout.tvTotalDate.setText("");
                }
            } else {
                // With no cached total, binding starts a request. Its callback fills the cached
                // price before rebinding, so the rebind shows the cached price instead of fetching
                // again.
                setAttributePriceForTimeDateCheckbox(viewLayout.tvTotalDate, false);
            }

            // Opens a date picker that starts at the shown date, or at today when the text is
            // empty or cannot be parsed.
            viewLayout.llDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Date tempDate = new Date();
                    try {
                        if (!viewLayout.tv_Date.getText().toString().equalsIgnoreCase("")) {
                            tempDate = Utils.sdfDayDate.parse(viewLayout.tv_Date.getText().toString());
                        }
                        // An unset date parses to the epoch year; fall back to today
                        if (tempDate.getYear() == 70) {
                            tempDate = new Date();
                        }
                    } catch (ParseException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    // The picker takes a full year and a month counted from 0. The start values
                    // therefore add 1900 back to getYear() and pass getMonth() unchanged.
                    new DatePickerDialog(MainApplication.sLastActivity, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                            try {
                                // Date's year argument counts from 1900 and its month from 0,
                                // which matches DatePicker's month. A picked year Y is passed as Y
                                // - 1900.
                                Date tempDate = new Date(year - 1900, month, dayOfMonth);
                                String dateText = Utils.sdfDayDate.format(tempDate);
                                viewLayout.tv_Date.setText(dateText);
                                newContractorAttribute.setContractor_attribute_default_value(dateText);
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
                    }, tempDate.getYear() + 1900, tempDate.getMonth(), tempDate.getDate()).show();

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        }
    }

    /**
     * Binds a time row. It works like prepareDate, with the time kept in the Utils.sdfTime12Hours
     * format and a time picker instead of a date picker.
     */
    private void prepareTime(final ContractorAttribute contractorAttribute, final TimeViewHolder viewLayout) {
        try {
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {

                String s = MainApplication.sLastActivity.getString(R.string.estimate_incl) + " " + vatName + "(" + (int) vatValue + "%)";
                viewLayout.tv_estimate.setText(s);
            } else {
                viewLayout.tv_estimate.setText("");
            }

            if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
                viewLayout.ll_extra_info.setVisibility(View.VISIBLE);
                viewLayout.ll_extra_info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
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

            String title = contractorAttribute.getContractor_attribute_name();

            viewLayout.tvTitleTime.setText(title);
            viewLayout.lblTime.setText(contractorAttribute.getContractor_attribute_name());
            final ContractorAttribute newContractorAttribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());


            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                String s1 = null;
                if (newContractorAttribute != null) {
                    s1 = newContractorAttribute.getCost();
                }
                if (s1 != null && !s1.trim().isEmpty() && !s1.equalsIgnoreCase("0")) {
                    StringBuilder priceText = new StringBuilder().append("(").append("+ ").append(s1).append(")");
                    viewLayout.tv_attribute_price.setText(priceText);
                }
            } else {
                viewLayout.tv_attribute_price.setText("");
            }
            // Stores the working copy before the default check, so the map holds this id even when
            // the copy is null.
            activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
            if (newContractorAttribute != null && newContractorAttribute.getContractor_attribute_default_value() != null && !newContractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {

                viewLayout.tv_time.setText(newContractorAttribute.getContractor_attribute_default_value());
            } else if (newContractorAttribute != null) {
                newContractorAttribute.setContractor_attribute_default_value(contractorAttribute.getContractor_attribute_default_value());

                viewLayout.tv_time.setText(newContractorAttribute.getContractor_attribute_default_value());
                activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
            }
            activity.attributesForSaving.clear();
            activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
            if (newAttributeFragment.price != null && !newAttributeFragment.price.equalsIgnoreCase("")) {
                if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {

                    viewLayout.tvTotalTime.setText(newAttributeFragment.price);
                } else {
                    viewLayout.tvTotalTime.setText("");
                }
            } else {
                setAttributePriceForTimeDateCheckbox(viewLayout.tvTotalTime, false);
            }

            viewLayout.llTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts the picker at the shown time, or at the current time when the text is
                    // empty or cannot be parsed.
                    Date tempDate = new Date();
                    try {
                        if (!viewLayout.tv_time.getText().toString().equalsIgnoreCase("")) {
                            tempDate = Utils.sdfTime12Hours.parse(viewLayout.tv_time.getText().toString());
                        }
                    } catch (ParseException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    try {
                        // The picker shows a 24-hour dial, while the chosen time is written back
                        // through the 12-hour formatter.
                        new TimePickerDialog(MainApplication.sLastActivity, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                Calendar c = Calendar.getInstance();
                                // Only the hour and minute come from the picker; the year, month
                                // and day fields are set to 0.
                                c.set(0, 0, 0, hourOfDay, minute);
                                viewLayout.tv_time.setText(Utils.sdfTime12Hours.format(c.getTime()));


                                if (newContractorAttribute != null) {
                                    newContractorAttribute.setContractor_attribute_default_value(viewLayout.tv_time.getText().toString());
                                    activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
                                    activity.attributesForSaving.clear();
                                    activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
                                }

                                setAttributePriceForTimeDateCheckbox(viewLayout.tvTotalTime, false);
                                if (contractorAttribute.getIsMandatory() == 1) {
                                    newAttributeFragment.showHideNextValidation();
                                }
                            }
                        }, tempDate.getHours(), tempDate.getMinutes(), true).show();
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
     * Binds a numeric row for a new text-input attribute: a decimal field with minus and plus
     * buttons, clamped to the attribute's min and max. Stepping and focus loss write the value to
     * the working copy and, for price attributes, reprice.
     */
    private void prepareNewInputText(final ContractorAttribute contractorAttribute, final NewInputTextViewHolder viewLayout) {
        try {
            // Decimal keyboard, with input filtered by DecimalDigitsInputFilter(2).
            viewLayout.et_value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            viewLayout.et_value.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});

            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                String s = MainApplication.sLastActivity.getString(R.string.estimate_incl) + " " + vatName + "(" + (int) vatValue + "%)";
                viewLayout.tv_estimate.setText(s);
            } else {
                viewLayout.tv_estimate.setText("");
            }
            // This row hides the total and the estimate, and shows the stepper controls with the
            // attribute's title beside them.
            viewLayout.tvTotalEdit.setVisibility(View.GONE);
            viewLayout.ll_quantity.setVisibility(View.VISIBLE);
            viewLayout.tv_estimate.setVisibility(View.GONE);
            viewLayout.tvUseKeyboard.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            viewLayout.tvUseKeyboard.setText(contractorAttribute.getTitle());
            viewLayout.tvUseKeyboard.setVisibility(View.VISIBLE);


            viewLayout.tvTitleEdit.setText(contractorAttribute.getContractor_attribute_name());

            if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
                viewLayout.llInfo.setVisibility(View.VISIBLE);
                viewLayout.llInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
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


            final ContractorAttribute newContractorAttribute;
            if (activity != null) {

                newContractorAttribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());
                if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                    String s1 = null;
                    if (newContractorAttribute != null) {
                        s1 = newContractorAttribute.getCost();
                    }
                    // For billing users with a cost, the title gains the cost, as in Per hour / (+
                    // 5); with no title, only (+ 5) shows.
                    if (s1 != null && !s1.trim().isEmpty() && !s1.equalsIgnoreCase("0")) {
                        StringBuilder priceText = new StringBuilder();
                        if (contractorAttribute.getTitle() != null && !contractorAttribute.getTitle().trim().equalsIgnoreCase("")) {
                            priceText.append(contractorAttribute.getTitle());
                            priceText.append(" / ");
                        }
                        priceText.append("(").append("+ ").append(s1).append(")");
                        viewLayout.tvUseKeyboard.setText(priceText);
                    } else {
                        viewLayout.tvUseKeyboard.setText(contractorAttribute.getTitle());
                    }
                }


                // Clamps the stored value into range before showing it; a max of 0 or less means
                // there is no upper bound. Example: min 1, max 5 and a stored "7" become 5.0,
                // which is shown as "5.0" and written back.
                double intValue = 0;
                if (newContractorAttribute != null && newContractorAttribute.getContractor_attribute_default_value() != null && !newContractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {

                    try {
                        if (!newContractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {
                            // Commas are stripped before parsing, so "1,250" is read from "1250".
                            // A failed parse leaves 0, which is written back without clamping.
                            intValue = Utils.tokenizeNumber(newContractorAttribute.getContractor_attribute_default_value().replace(",", ""));
                            if (contractorAttribute.getMax() > 0 && intValue > contractorAttribute.getMax()) {
                                intValue = contractorAttribute.getMax();
                            } else if (intValue < contractorAttribute.getMin()) {
                                intValue = contractorAttribute.getMin();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // String.valueOf on a double keeps a decimal part, so 3 shows as "3.0".
                    viewLayout.et_value.setText(String.valueOf(intValue));
                    newContractorAttribute.setContractor_attribute_default_value(String.valueOf(intValue));
                    activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
                } else {

                    try {
                        // Applies the same clamp to the template default. A null default throws
                        // inside the try and also leaves 0.
                        intValue = Utils.tokenizeNumber(contractorAttribute.getContractor_attribute_default_value().replace(",", ""));
                        if (contractorAttribute.getMax() > 0 && intValue > contractorAttribute.getMax()) {
                            intValue = contractorAttribute.getMax();
                        } else if (intValue < contractorAttribute.getMin()) {
                            intValue = contractorAttribute.getMin();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    viewLayout.et_value.setText(String.valueOf(intValue));
                    if (newContractorAttribute != null) {
                        newContractorAttribute.setContractor_attribute_default_value(String.valueOf(intValue));
                    }

                    activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
                }


                activity.attributesForSaving.clear();
                activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
            } else {
                newContractorAttribute = null;
            }

            // Tapping the hint opens the soft keyboard.
            viewLayout.tvUseKeyboard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.showMyKeyboard();
                }
            });

            // The fragment also receives the touch events of both buttons.
            viewLayout.tvMin.setOnTouchListener(newAttributeFragment);
            viewLayout.tvPlus.setOnTouchListener(newAttributeFragment);
            // A long press starts a repeating timer shared through the fragment's timer and task
            // fields. While a timer exists, further long presses start nothing new. Each tick
            // posts one decrease to the main looper, and the first tick that finds isLongPressed
            // false cancels and clears both fields.
            viewLayout.tvMin.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    newAttributeFragment.isLongPressed = true;
                    if (newAttributeFragment.timer == null) {
                        newAttributeFragment.timer = new Timer();
                        if (newAttributeFragment.task == null) {
                            newAttributeFragment.task = new TimerTask() {
                                public void run() {
                                    // Ticks run on the Timer's own thread, so the step itself is
                                    // posted to the main thread, where the views may be changed.
                                    if (newAttributeFragment.isLongPressed) {
                                        new Handler(MainApplication.getContext().getMainLooper()).post(new Runnable() {
                                            public void run() {

                                                // Ticks only step the value. The clamp and the
                                                // pricing request in prepareNewInputTextPriceRequest
                                                // run only on a tap or on focus loss.
                                                decreaseValue(viewLayout.et_value, newContractorAttribute, contractorAttribute, contractorAttribute.getMin(), viewLayout.tvTotalEdit);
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
                        // The first tick comes at once, then one every 150 ms: holding for 1
                        // second gives ticks at 0, 150 and so on up to 900 ms, seven steps in all.
                        // Returning true keeps the press from also firing the click listener.
                        newAttributeFragment.timer.scheduleAtFixedRate(newAttributeFragment.task, 0, 150);
                    }
                    return true;
                }
            });
            // A tap steps once, then clamps, stores and, for price attributes, reprices.
            viewLayout.tvMin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    decreaseValue(viewLayout.et_value, newContractorAttribute, contractorAttribute, contractorAttribute.getMin(), viewLayout.tvTotalEdit);
                    prepareNewInputTextPriceRequest(viewLayout, contractorAttribute, newContractorAttribute);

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
                                public void run() {
                                    if (newAttributeFragment.isLongPressed) {
                                        new Handler(MainApplication.getContext().getMainLooper()).post(new Runnable() {
                                            public void run() {
                                                increaseValue(viewLayout.et_value, newContractorAttribute, contractorAttribute, contractorAttribute.getMax(), viewLayout.tvTotalEdit);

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
                    increaseValue(viewLayout.et_value, newContractorAttribute, contractorAttribute, contractorAttribute.getMax(), viewLayout.tvTotalEdit);
                    prepareNewInputTextPriceRequest(viewLayout, contractorAttribute, newContractorAttribute);
                }
            });

            // Focus loss commits typed text the same way as a tap; gaining focus moves the cursor
            // to the end.
            viewLayout.et_value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        prepareNewInputTextPriceRequest(viewLayout, contractorAttribute, newContractorAttribute);
                    } else {
                        viewLayout.et_value.setSelection(viewLayout.et_value.getText().toString().length());
                    }
                }
            });


            // Same focus hand-off as the long text row: closing the keyboard pulls focus to the
            // title, so the field's focus listener commits the value.
            KeyboardVisibilityEvent.setEventListener(activity, new KeyboardVisibilityEventListener() {
                @Override
                public void onVisibilityChanged(boolean isOpen) {
                    if (!isOpen) {
                        viewLayout.tvTitleEdit.setFocusableInTouchMode(true);
                        viewLayout.tvTitleEdit.setFocusable(true);
                        viewLayout.tvTitleEdit.requestFocus();
                    }
                }
            });
            // Shows the cached total, or starts a request with the current working copies when no
            // total is cached.
            if (newAttributeFragment.price != null && !newAttributeFragment.price.equalsIgnoreCase("")) {
                if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                    viewLayout.tvTotalEdit.setText(newAttributeFragment.price);
                } else {
                    viewLayout.tvTotalEdit.setText("");
                }
            } else if (activity != null) {

                getPrice(newAttributeFragment.bookingService, activity.attributesForSaving, new GetPriceValues() {
                    @Override
                    public void getPriceValues(final CustomerAttributesPricesResponse basicResponse) {
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    newAttributeFragment.price = basicResponse.getTotal_price();
                                    if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                                        viewLayout.tvTotalEdit.setText(newAttributeFragment.price);
                                    } else {
                                        viewLayout.tvTotalEdit.setText("");
                                    }

                                }
                            });
                        }

                    }
                });
            }


        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        }
    }

    /**
     * Commits the field's number. It clamps the number into min and max with a toast naming the
     * limit, then stores it in the working copy. For a price attribute with a non-zero value it
     * reprices in area-size mode, so isPriceFinishedCalculated is set again when the response
     * arrives.
     */
    private void prepareNewInputTextPriceRequest(final NewInputTextViewHolder viewLayout, final ContractorAttribute contractorAttribute, final ContractorAttribute newContractorAttribute) {
        try {
            viewLayout.et_value.setCursorVisible(true);
            viewLayout.et_value.setSelection(viewLayout.et_value.getText().toString().length());
            // An empty or unparsable field counts as 0, which then meets the min check. Example:
            // min 2 and an empty field become "2", with the minimum toast.
            double TotalNewSizeValue = 0;
            try {
                if (!viewLayout.et_value.getText().toString().equalsIgnoreCase("")) {

                    TotalNewSizeValue = CustomerUtils.tokenizeNumber(viewLayout.et_value.getText().toString().replace(",", ""));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only a positive max limits the value; the field is then set to String.valueOf of the
            // attribute's max.
            if (contractorAttribute.getMax() > 0 && TotalNewSizeValue > contractorAttribute.getMax()) {
                viewLayout.et_value.setText(String.valueOf(contractorAttribute.getMax()));
                TotalNewSizeValue = contractorAttribute.getMax();
                Toast.makeText(activity, activity.getString(R.string.maximum_value_is) + " " + contractorAttribute.getMax(), Toast.LENGTH_SHORT).show();
            } else if (TotalNewSizeValue < contractorAttribute.getMin()) {
                viewLayout.et_value.setText(String.valueOf(contractorAttribute.getMin()));
                TotalNewSizeValue = contractorAttribute.getMin();
                Toast.makeText(activity, activity.getString(R.string.minimum_value_is) + " " + contractorAttribute.getMin(), Toast.LENGTH_SHORT).show();
            }


            // A zero value resets the keyboard hint to the plain title, dropping any cost suffix.
            if (TotalNewSizeValue == 0) {
                viewLayout.tvUseKeyboard.setText(contractorAttribute.getTitle());
            }

            if (activity != null) {


                if (newContractorAttribute != null) {

                    newContractorAttribute.setContractor_attribute_default_value(String.valueOf(TotalNewSizeValue));
                    activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
                    activity.attributesForSaving.clear();
                    activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
                    // Marks the fragment as holding a price attribute. The non-zero check reads
                    // the field after any clamp.
                    if (newContractorAttribute.getContractor_is_price_attribute()) {
                        newAttributeFragment.isPriceAttribute = true;
                        if (!viewLayout.et_value.getText().toString().trim().equalsIgnoreCase("") && CustomerUtils.tokenizeNumber(viewLayout.et_value.getText().toString()) != 0) {
                            setAttributePriceForTimeDateCheckbox(viewLayout.tvTotalEdit, true);
                        }
                    }

                    if (contractorAttribute.getIsMandatory() == 1) {
                        newAttributeFragment.showHideNextValidation();
                    }
                }

            }


        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        }
    }

    /**
     * Steps the field down by 1 unless it is already at or below min, in which case only a toast
     * shows. Values between min and 1 are left as they are, with a 0.00 hint. The stored value is
     * the field's text after the step.
     */
    private void decreaseValue(EditText et, ContractorAttribute newContractorAttribute, ContractorAttribute contractorAttribute, Integer min, TextView tvTotal) {
        double intTotalNewSizeValue = 0;
        try {
            if (!et.getText().toString().equalsIgnoreCase("")) {
                intTotalNewSizeValue = Utils.tokenizeNumber(et.getText().toString().replace(",", ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Example: with min 0, "0" gives the toast, "3" becomes "2.0" and "1" becomes "0".
        if (intTotalNewSizeValue <= min) {
            Toast.makeText(activity, activity.getString(R.string.minimum_value_is) + " " + contractorAttribute.getMin(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (intTotalNewSizeValue >= 1) {
            intTotalNewSizeValue--;
            if (intTotalNewSizeValue == 0) {
                et.setText("0");
            } else {
                // Locale.US keeps a dot as the decimal separator, whatever the device locale.
                et.setText(String.format(Locale.US, "%.1f", intTotalNewSizeValue));
            }
        } else {
            et.setHint("0.00");
        }
        et.setSelection(et.getText().toString().length());
        try {
            if (activity != null) {


                if (newContractorAttribute != null) {
                    newContractorAttribute.setContractor_attribute_default_value(et.getText().toString());
                    activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
                    activity.attributesForSaving.clear();
                    activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());

                    if (newContractorAttribute.getContractor_is_price_attribute()) {
                        newAttributeFragment.isPriceAttribute = true;
                        // A price attribute marks pricing as unfinished and shows the cached
                        // total. No request is made here, so the total stays as it was until a
                        // tap, a focus loss or another edit reprices.
                        activity.isPriceFinishedCalculated = false;
                        tvTotal.setText(newAttributeFragment.price);
                    }
                    if (contractorAttribute.getIsMandatory() == 1) {
                        newAttributeFragment.showHideNextValidation();
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Steps the field up by 1 unless a positive max has already been reached, in which case only a
     * toast shows. Otherwise it stores the new text as decreaseValue does.
     */
    private void increaseValue(EditText et, ContractorAttribute newContractorAttribute, ContractorAttribute contractorAttribute, Integer max, TextView tvTotal) {
        double intTotalNewSizeValue = 0;
        try {
            if (!et.getText().toString().equalsIgnoreCase("")) {
                intTotalNewSizeValue = Utils.tokenizeNumber(et.getText().toString().replace(",", ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Example: with max 10, "10" gives the toast; a max of 0 never limits, so "2" becomes
        // "3.0".
        if (contractorAttribute.getMax() > 0 && intTotalNewSizeValue >= max) {
            Toast.makeText(activity, activity.getString(R.string.maximum_value_is) + " " + contractorAttribute.getMax(), Toast.LENGTH_SHORT).show();
            return;
        }
        intTotalNewSizeValue++;

        // Reaching exactly 0, from -1, writes "0" rather than "0.0".
        if (intTotalNewSizeValue == 0) {
            et.setText("0");
        } else {

            et.setText(String.format(Locale.US, "%.1f", intTotalNewSizeValue));
        }
        et.setSelection(et.getText().toString().length());
        try {
            if (activity != null) {

                if (newContractorAttribute != null) {
                    newContractorAttribute.setContractor_attribute_default_value(et.getText().toString());
                    activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
                    activity.attributesForSaving.clear();
                    activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
                    if (newContractorAttribute.getContractor_is_price_attribute()) {
                        activity.isPriceFinishedCalculated = false;
                        newAttributeFragment.isPriceAttribute = true;
                        tvTotal.setText(newAttributeFragment.price);
                    }

                    if (contractorAttribute.getIsMandatory() == 1) {
                        newAttributeFragment.showHideNextValidation();
                    }
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Binds the rate dropdown of a one-off quantity row. The options are copied from the booking
     * service's own rate list, and choosing one is handled inside
     * DropDownServiceRatesItemListRecycleAdapter.
     */
    private void prepareDropdownServiceRates(ContractorAttribute contractorAttribute, DropdownServiceRatesViewHolder dropdown) {
        try {
            activity.isPriceFinishedCalculated = true;
            List<ServiceRates> attribute = new ArrayList<>(activity.bookingService.getServicesObject().getServiceRates());
            DropDownServiceRatesItemListRecycleAdapter dropDownServiceRatesItemListRecycleAdapter = new DropDownServiceRatesItemListRecycleAdapter(attribute, contractorAttribute, activity, newAttributeFragment);
            dropdown.lv_dropdown.setLayoutManager(new LinearLayoutManager(activity));
            dropdown.lv_dropdown.setAdapter(dropDownServiceRatesItemListRecycleAdapter);

            // Fetches only when the cached price is the empty string; a null price starts no
            // request. The callback runs on the pricing thread and only stores the total, without
            // touching any view.
            if (newAttributeFragment.price != null && newAttributeFragment.price.equalsIgnoreCase("") && activity != null) {

                getPrice(newAttributeFragment.bookingService, activity.attributesForSaving, new GetPriceValues() {
                    @Override
                    public void getPriceValues(final CustomerAttributesPricesResponse basicResponse) {
                        newAttributeFragment.price = basicResponse.getTotal_price();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Binds a price or quantity row. A price row is a bare field holding the booking service's
     * unit price. A quantity row adds steppers, unit labels and an info dialog, and keeps the
     * booking service's size in step with the field.
     */
    private void prepareAreaSize(final ContractorAttribute contractorAttribute, final AreaSizeViewHolder viewLayout) {
        try {
            viewLayout.tvUseKeyboard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.showMyKeyboard();
                }
            });
            // Only the variable name price, ignoring case, takes the unit-price layout; every
            // other row that reaches here takes the stepper layout in the else branch.
            if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase("price")) {
                viewLayout.tvMin.setVisibility(View.GONE);
                viewLayout.tvPlus.setVisibility(View.GONE);
                viewLayout.tvTotalEdit.setVisibility(View.GONE);
                viewLayout.tv_estimate.setVisibility(View.GONE);
                viewLayout.llInfo.setVisibility(View.GONE);

                viewLayout.et_value.setCursorVisible(true);

                try {
                    String title = contractorAttribute.getContractor_attribute_name();
                    viewLayout.tvTitleEdit.setText(title);
                    final ContractorAttribute newContractorAttribute;


                    if (activity != null) {

                        newContractorAttribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());

                        // The working copy is set to the booking service's current price whether
                        // or not isAddEdit is 1, so the field shows that price.
                        if (activity.isAddEdit == 1) {
                            if (newContractorAttribute != null) {
                                newContractorAttribute.setContractor_attribute_default_value(String.valueOf(activity.bookingService.getPrice()));
                            }
                        }
                        if (newContractorAttribute != null) {
                            try {

                                newContractorAttribute.setContractor_attribute_default_value(String.valueOf(activity.bookingService.getPrice()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // String.valueOf never yields an empty string, so this test passes
                        // whenever there is a working copy. The template default is used only when
                        // the copy is null.
                        if (newContractorAttribute != null && newContractorAttribute.getContractor_attribute_default_value() != null && !newContractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {
                            viewLayout.et_value.setText(newContractorAttribute.getContractor_attribute_default_value());


                        } else {
                            viewLayout.et_value.setText(contractorAttribute.getContractor_attribute_default_value());
                            if (newContractorAttribute != null) {
                                newContractorAttribute.setContractor_attribute_default_value(contractorAttribute.getContractor_attribute_default_value());
                            }
                            activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
                        }

                        activity.attributesForSaving.clear();
                        activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
                    } else {
                        newContractorAttribute = null;
                    }
                    if (newAttributeFragment.price != null && !newAttributeFragment.price.equalsIgnoreCase("")) {
                        viewLayout.tvTotalEdit.setText(newAttributeFragment.price);
                    } else {
                        if (activity != null) {
                            // This branch asks the activity's own getPrice for the total, rather
                            // than this adapter's.
                            activity.getPrice(newAttributeFragment.bookingService, activity.attributesForSaving, new GetPriceValues() {
                                @Override
                                public void getPriceValues(final CustomerAttributesPricesResponse basicResponse) {
                                    if (MainApplication.sLastActivity != null) {
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                newAttributeFragment.price = basicResponse.getTotal_price();
                                                viewLayout.tvTotalEdit.setText(newAttributeFragment.price);

                                            }
                                        });
                                    }

                                }
                            });
                        }

                    }
                    viewLayout.et_value.setSelection(viewLayout.et_value.getText().toString().length());
                    // On focus loss, the typed number becomes both the working value and the
                    // booking service's unit price. A blank or unparsable field stores 0.0.
                    viewLayout.et_value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (!hasFocus) {
                                try {
                                    if (activity != null && newContractorAttribute != null) {
                                        double tempSize = 0;
                                        try {
                                            tempSize = Utils.tokenizeNumber(viewLayout.et_value.getText().toString().trim().replace(",", ""));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }


                                        // Double.toString stores "45.0" for 45; that is the text
                                        // later sent as the attribute value.
                                        newContractorAttribute.setContractor_attribute_default_value(Double.toString(tempSize));
                                        activity.bookingService.setPrice(tempSize);
                                        activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
                                        activity.attributesForSaving.clear();
                                        activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
                                        if (!viewLayout.et_value.getText().toString().trim().equalsIgnoreCase("") && Utils.tokenizeNumber(viewLayout.et_value.getText().toString()) != 0) {
                                            setAttributePriceForTimeDateCheckbox(viewLayout.tvTotalEdit, false);
                                        }

                                        // A blank field rechecks validation only for mandatory
                                        // rows; a filled field always rechecks.
                                        if (viewLayout.et_value.getText().toString().trim().equalsIgnoreCase("")) {

                                            if (contractorAttribute.getIsMandatory() == 1) {
                                                newAttributeFragment.showHideNextValidation();
                                            }
                                        } else {
                                            newAttributeFragment.showHideNextValidation();
                                        }
                                    }
                                    // Compares the price against the default price to set
                                    // is_unit_price_changed. For one-off services it also turns
                                    // consider_min_price off when the price was changed, and on
                                    // when it matches. Both flags go into the next pricing
                                    // request's form.
                                    if (activity.bookingService.getPrice() != activity.bookingService.getDefaultPrice()) {
                                        activity.bookingService.setIs_unit_price_changed(true);
                                        if (activity.bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                                            activity.bookingService.setConsiderMinPrice(false);
                                        }
                                    } else {
                                        activity.bookingService.setIs_unit_price_changed(false);
                                        if (activity.bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                                            activity.bookingService.setConsiderMinPrice(true);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        }
                    });
                    KeyboardVisibilityEvent.setEventListener(activity, new KeyboardVisibilityEventListener() {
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
            } else {

                // Quantity rows show the steppers, total, estimate and info first; the code below
                // then narrows them by charge type.
                viewLayout.tvMin.setVisibility(View.VISIBLE);
                viewLayout.tvPlus.setVisibility(View.VISIBLE);
                viewLayout.tvTotalEdit.setVisibility(View.VISIBLE);
                viewLayout.tv_estimate.setVisibility(View.VISIBLE);
                viewLayout.llInfo.setVisibility(View.VISIBLE);


                // Countable services take whole numbers, except time-charged ones, which use
                // decimals.
                boolean countable = activity.bookingService.isCountable();

                if (activity != null && activity.bookingService.getChargeBY() != ChargeBY.time) {
                    if (countable) {
                        // A signed whole-number keyboard for countable quantities; otherwise
                        // decimals filtered by DecimalDigitsInputFilter(2).
                        viewLayout.et_value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    } else {
                        viewLayout.et_value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                        viewLayout.et_value.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});
                    }
                } else {
                    viewLayout.et_value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                    viewLayout.et_value.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});
                }


                if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                    String s = MainApplication.sLastActivity.getString(R.string.estimate_incl) + " " + vatName + "(" + (int) vatValue + "%)";
                    viewLayout.tv_estimate.setText(s);
                } else {
                    viewLayout.tv_estimate.setText("");
                }

                // A one-off service shows only the total here, with the stepper block, estimate
                // and keyboard hint hidden and an empty title.
                if (activity != null && activity.bookingService.getChargeBY() == ChargeBY.one_off) {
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

                    if (activity != null) {
                        // The title is the service's unit label, or the enter_area_size text when
                        // the label is empty. With a size unit, the keyboard hint reads
                        // size_add_value_txt, then in, then the unit in brackets.
                        String s = !activity.bookingService.getUnitLabel().equalsIgnoreCase("") ? activity.bookingService.getUnitLabel() : MainApplication.sLastActivity.getString(R.string.enter_area_size);

                        if (!activity.bookingService.getSizeUnit().equalsIgnoreCase("")) {
                            String useKeyBoard = MainApplication.sLastActivity.getString(R.string.size_add_value_txt) + " " + MainApplication.sLastActivity.getString(R.string.in) + " (" + activity.bookingService.getSizeUnit() + ")";
                            viewLayout.tvUseKeyboard.setText(useKeyBoard);
                        }

                        viewLayout.tvTitleEdit.setText(s);
                    }
                    if (contractorAttribute.getDefaultImageCompressed() != null && !contractorAttribute.getDefaultImageCompressed().equalsIgnoreCase("")) {
                        viewLayout.llInfo.setVisibility(View.VISIBLE);
                    } else {
                        viewLayout.llInfo.setVisibility(View.GONE);
                    }
                }

                // This overrides both earlier info settings: the link stays visible unless the
                // booking service's quantity description, title and image are all empty.
                if (activity != null && newAttributeFragment.bookingService.getQuantityDescription().equalsIgnoreCase("")
                        && newAttributeFragment.bookingService.getQuantityTitle().equalsIgnoreCase("")
                        && newAttributeFragment.bookingService.getQuantityImageCompressed().equalsIgnoreCase("")) {
                    viewLayout.llInfo.setVisibility(View.GONE);
                } else {
                    viewLayout.llInfo.setVisibility(View.VISIBLE);
                }
                // Records on the booking service which variable name carries the quantity.
                activity.bookingService.setQuantity_variable_name(contractorAttribute.getContractor_attribute_variable_name());
                final ContractorAttribute newContractorAttribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());

                viewLayout.llInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The dialog gets the image path that Utils.getLink builds from
                            // RequestWrapper.FILE_PATH and the quantity image, plus the quantity
                            // title and description.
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
                        Utils.showMyKeyboard();
                    }
                });


                viewLayout.tvMin.setOnTouchListener(newAttributeFragment);
                viewLayout.tvPlus.setOnTouchListener(newAttributeFragment);


                viewLayout.tvMin.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        newAttributeFragment.isLongPressed = true;
                        // Long presses on either button also mark the fragment as holding a price
                        // attribute. The repeat works as in prepareNewInputText, stepping by 1
                        // every 150 ms.
                        newAttributeFragment.isPriceAttribute = true;
                        if (newAttributeFragment.timer == null) {
                            newAttributeFragment.timer = new Timer();
                            if (newAttributeFragment.task == null) {
                                newAttributeFragment.task = new TimerTask() {
                                    public void run() {
                                        if (newAttributeFragment.isLongPressed) {
                                            new Handler(MainApplication.getContext().getMainLooper()).post(new Runnable() {
                                                public void run() {
                                                    // Time-charged services step as non-countable, so
                                                    // hours keep one decimal.
                                                    if (activity != null && activity.bookingService.getChargeBY() != ChargeBY.time) {
                                                        decreaseSize(viewLayout.et_value, countable, newContractorAttribute, contractorAttribute);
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
                // A tap steps once, then commits the field through prepareAreaSizePriceRequest,
                // which stores the size and reprices.
                viewLayout.tvMin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (activity != null && activity.bookingService.getChargeBY() != ChargeBY.time) {
                            decreaseSize(viewLayout.et_value, countable, newContractorAttribute, contractorAttribute);
                        } else {
                            decreaseSize(viewLayout.et_value, false, newContractorAttribute, contractorAttribute);
                        }
                        prepareAreaSizePriceRequest(viewLayout, newContractorAttribute, contractorAttribute, countable);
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
                                    public void run() {
                                        if (newAttributeFragment.isLongPressed) {
                                            new Handler(MainApplication.getContext().getMainLooper()).post(new Runnable() {
                                                public void run() {
                                                    if (activity != null && activity.bookingService.getChargeBY() != ChargeBY.time) {
                                                        increaseSize(viewLayout.et_value, countable, newContractorAttribute, contractorAttribute);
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
                        if (activity != null && activity.bookingService.getChargeBY() != ChargeBY.time) {
                            increaseSize(viewLayout.et_value, countable, newContractorAttribute, contractorAttribute);
                        } else {
                            increaseSize(viewLayout.et_value, false, newContractorAttribute, contractorAttribute);
                        }
                        prepareAreaSizePriceRequest(viewLayout, newContractorAttribute, contractorAttribute, countable);

                    }
                });


                // The start value is a non-zero size on the booking service, else the template
                // default, else 0 with a hint. Example: a size of 3.0 shows "3" for a countable,
                // non-time service and "3.0" otherwise.
                if (activity.bookingService.getSize() != 0) {
                    if (activity != null) {
                        String s;
                        if (activity.bookingService.getChargeBY() != ChargeBY.time) {
                            if (countable) {
                                s = (int) activity.bookingService.getSize() + "";
                            } else {
                                s = activity.bookingService.getSize() + "";
                            }
                        } else {
                            s = activity.bookingService.getSize() + "";
                        }
                        viewLayout.et_value.setText(s);
                        if (newContractorAttribute != null) {

                            newContractorAttribute.setContractor_attribute_default_value(activity.bookingService.getSize() + "");
                        }
                        // For time-charged services, the size is also the services object's
                        // estimated hours.
                        if (activity.bookingService.getChargeBY() == ChargeBY.time) {
                            activity.bookingService.getServicesObject().setEstimate_hours(activity.bookingService.getSize());
                        }
                        calculateTheExtaTimeFromSize(activity.bookingService.getSize());
                    }
                } else if (contractorAttribute.getContractor_attribute_default_value() != null && !contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {
                    // A template default is parsed with commas stripped and becomes the booking
                    // service's size. A failed parse gives 0, and then only the hint shows.
                    double tempQuantity = 0;
                    try {
                        tempQuantity = Utils.tokenizeNumber(contractorAttribute.getContractor_attribute_default_value().replace(",", ""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (newContractorAttribute != null) {

                        newContractorAttribute.setContractor_attribute_default_value(tempQuantity + "");
                    }
                    activity.bookingService.setSize(tempQuantity);
                    if (tempQuantity != 0) {
                        String s;
                        if (activity != null && activity.bookingService.getChargeBY() != ChargeBY.time) {
                            if (countable) {
                                s = (int) tempQuantity + "";
                            } else {
                                s = tempQuantity + "";
                            }
                        } else {
                            s = tempQuantity + "";
                        }
                        viewLayout.et_value.setText(s);
                    } else {
                        if (activity != null && activity.bookingService.getChargeBY() != ChargeBY.time) {
                            if (countable) {
                                viewLayout.et_value.setHint("0");
                            } else {
                                viewLayout.et_value.setHint("0.00");
                            }
                        } else {
                            viewLayout.et_value.setHint("0.00");
                        }
                    }
                    if (activity.bookingService.getChargeBY() == ChargeBY.time) {
                        activity.bookingService.getServicesObject().setEstimate_hours(tempQuantity);
                    }
                    calculateTheExtaTimeFromSize(tempQuantity);
                } else {
                    // With no size and no default, the row shows the hint and stores 0 as both the
                    // working value and the size.
                    if (activity != null && activity.bookingService.getChargeBY() != ChargeBY.time) {
                        if (countable) {
                            viewLayout.et_value.setHint("0");
                        } else {
                            viewLayout.et_value.setHint("0.00");
                        }
                    } else {
                        viewLayout.et_value.setHint("0.00");
                    }
                    if (newContractorAttribute != null) {
                        newContractorAttribute.setContractor_attribute_default_value("0");
                    }
                    activity.bookingService.setSize(0);
                    if (activity.bookingService.getChargeBY() == ChargeBY.time) {
                        activity.bookingService.getServicesObject().setEstimate_hours(0);
                    }
                    calculateTheExtaTimeFromSize(0);
                }
                // Stored back after the start value is settled, so attributesForSaving carries the
                // same quantity as the booking service.
                if(activity != null) {
                    activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
                    activity.attributesForSaving.clear();
                    activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
                }
                if (newAttributeFragment.price != null && !newAttributeFragment.price.equalsIgnoreCase("")) {
                    if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                        viewLayout.tvTotalEdit.setText(newAttributeFragment.price);
                    } else {
                        viewLayout.tvTotalEdit.setText("");
                    }
                } else {

                    if (activity != null) {
                        // Starts a request only when no total is cached, as the other rows do.
                        getPrice(newAttributeFragment.bookingService, activity.attributesForSaving, new GetPriceValues() {
                            @Override
                            public void getPriceValues(final CustomerAttributesPricesResponse basicResponse) {
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            newAttributeFragment.price = basicResponse.getTotal_price();

                                            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                                                viewLayout.tvTotalEdit.setText(newAttributeFragment.price);
                                            } else {
                                                viewLayout.tvTotalEdit.setText("");
                                            }

                                        }
                                    });
                                }
                            }
                        });
                    }

                }

                viewLayout.et_value.setSelection(viewLayout.et_value.getText().toString().length());

                // Typed quantities are committed on focus loss.
                viewLayout.et_value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {

                        if (!hasFocus) {
                            prepareAreaSizePriceRequest(viewLayout, newContractorAttribute, contractorAttribute, countable);
                        }
                    }
                });

                KeyboardVisibilityEvent.setEventListener(activity, new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                        if (!isOpen) {
                            viewLayout.tvTitleEdit.setFocusableInTouchMode(true);
                            viewLayout.tvTitleEdit.setFocusable(true);
                            viewLayout.tvTitleEdit.requestFocus();
                        }
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        }
    }

    /**
     * Commits the quantity field. A non-empty field is parsed, giving 0 on failure; a blank field
     * counts as 0 and shows a hint. Either way the value goes into the working copy, the booking
     * service's size and, for time-charged services, the estimated hours. Requires a non-null
     * working copy.
     */
    private void prepareAreaSizePriceRequest(final AreaSizeViewHolder viewLayout, ContractorAttribute newContractorAttribute, ContractorAttribute contractorAttribute, boolean countable) {
        if (!viewLayout.et_value.getText().toString().trim().equalsIgnoreCase("")) {
            viewLayout.et_value.setCursorVisible(true);
            viewLayout.et_value.setSelection(viewLayout.et_value.getText().toString().length());
            double tempSize = 0;
            try {
                tempSize = CustomerUtils.tokenizeNumber(viewLayout.et_value.getText().toString().trim().replace(",", ""));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The size is stored as a double's text, so "4" is kept as "4.0".
            newContractorAttribute.setContractor_attribute_default_value(tempSize + "");
            activity.bookingService.setSize(tempSize);
            activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
            activity.attributesForSaving.clear();


            activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());

            // Mandatory rows recheck the fragment's next-step validation after each commit.
            if (contractorAttribute.getIsMandatory() == 1) {
                newAttributeFragment.showHideNextValidation();
            }


            if (activity.bookingService.getChargeBY() == ChargeBY.time) {
                activity.bookingService.getServicesObject().setEstimate_hours(tempSize);
            }
            calculateTheExtaTimeFromSize(tempSize);
        } else {
            // Countable non-time quantities show the hint 0; all others show 0.00.
            if (activity != null && activity.bookingService.getChargeBY() != ChargeBY.time) {
                if (countable) {
                    viewLayout.et_value.setHint("0");
                } else {
                    viewLayout.et_value.setHint("0.00");
                }
            } else {
                viewLayout.et_value.setHint("0.00");
            }
            newContractorAttribute.setContractor_attribute_default_value("0");
            activity.bookingService.setSize(0);
            activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);

            activity.attributesForSaving.clear();

            activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());

            if (contractorAttribute.getIsMandatory() == 1) {
                newAttributeFragment.showHideNextValidation();
            }

            if (activity.bookingService.getChargeBY() == ChargeBY.time) {
                activity.bookingService.getServicesObject().setEstimate_hours(0);
            }
            calculateTheExtaTimeFromSize(0);
        }
        // Reprices only for a non-empty, non-zero field. It uses area-size mode, so
        // isPriceFinishedCalculated is set again when the response arrives.
        if (!viewLayout.et_value.getText().toString().trim().equalsIgnoreCase("") && CustomerUtils.tokenizeNumber(viewLayout.et_value.getText().toString()) != 0) {
            setAttributePriceForTimeDateCheckbox(viewLayout.tvTotalEdit, true);
        }
    }

    /**
     * Steps the quantity down by 1, with no check against the minimum. Reaching 0 empties the
     * field so the hint shows, and values below 1 stay as they are. The resulting number becomes
     * the working value and the booking service's size, and pricing is marked unfinished; no
     * request is made here.
     */
    private void decreaseSize(EditText et, boolean countable, ContractorAttribute newContractorAttribute, ContractorAttribute contractorAttribute) {
        double intTotalNewSizeValue = 0;
        try {
            if (!et.getText().toString().equalsIgnoreCase("")) {
                intTotalNewSizeValue = Utils.tokenizeNumber(et.getText().toString().replace(",", ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (intTotalNewSizeValue >= 1) {
            intTotalNewSizeValue--;
            if (intTotalNewSizeValue == 0) {
                et.setText("");
            } else {
                if (countable) {

                    // Countable quantities are shown as whole numbers. The cast drops any
                    // fraction, so a countable 4.7 steps to 3.7 and shows "3".
                    et.setText(String.format(Locale.US, "%d", (int) intTotalNewSizeValue));
                } else {
                    et.setText(String.format(Locale.US, "%.1f", intTotalNewSizeValue));
                }
            }
        } else {
            if (countable) {
                et.setHint("0");
            } else {
                et.setHint("0.00");
            }
        }
        et.setSelection(et.getText().toString().length());

        // Time-charged services keep their estimated hours equal to the quantity.
        if (activity.bookingService.getChargeBY() == ChargeBY.time) {
            activity.bookingService.getServicesObject().setEstimate_hours(intTotalNewSizeValue);
        }


        newContractorAttribute.setContractor_attribute_default_value(intTotalNewSizeValue + "");
        activity.bookingService.setSize(intTotalNewSizeValue);
        activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
        activity.attributesForSaving.clear();
        activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
        if (contractorAttribute.getIsMandatory() == 1) {
            newAttributeFragment.showHideNextValidation();
        }
        activity.isPriceFinishedCalculated = false;
    }

    /**
     * Steps the quantity up by 1, with no check against the maximum, stores it as decreaseSize
     * does and marks pricing unfinished. Example: a countable "2" becomes "3"; a non-countable
     * "2.5" becomes "3.5".
     */
    private void increaseSize(EditText et, boolean countable, ContractorAttribute newContractorAttribute, ContractorAttribute contractorAttribute) {

        double intTotalNewSizeValue = 0;
        try {
            if (!et.getText().toString().equalsIgnoreCase("")) {
                intTotalNewSizeValue = Utils.tokenizeNumber(et.getText().toString().replace(",", ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        intTotalNewSizeValue++;
        // A result of 0, reached from -1, leaves the text unchanged and shows a hint; any other
        // result is written to the field.
        if (intTotalNewSizeValue != 0) {
            if (countable) {
                et.setText(String.format(Locale.US, "%d", (int) intTotalNewSizeValue));
            } else {
                et.setText(String.format(Locale.US, "%.1f", intTotalNewSizeValue));
            }
        } else {
            if (countable) {
                et.setHint("0");
            } else {
                et.setHint("0.00");
            }
        }
        et.setSelection(et.getText().toString().length());
        if (activity.bookingService.getChargeBY() == ChargeBY.time) {
            activity.bookingService.getServicesObject().setEstimate_hours(intTotalNewSizeValue);
        }

        newContractorAttribute.setContractor_attribute_default_value(intTotalNewSizeValue + "");
        activity.bookingService.setSize(intTotalNewSizeValue);
        activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
        activity.attributesForSaving.clear();
        activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
        if (contractorAttribute.getIsMandatory() == 1) {
            newAttributeFragment.showHideNextValidation();
        }
        activity.isPriceFinishedCalculated = false;
    }

    /**
     * Clears the activity's isEditFromEstimateFragment flag each time a quantity is set.
     */
    private void calculateTheExtaTimeFromSize(double size) {
        activity.isEditFromEstimateFragment = false;
    }

    /**
     * Binds a plain text-input row. Price attributes get a decimal keyboard. The extra-charge and
     * service-discount rows also seed their field from the last pricing response until the user
     * changes them.
     */
    private void prepareInputText(final ContractorAttribute contractorAttribute, final InputTextViewHolder viewLayout) {
        try {
            String title;
            // The discount row is titled with the discount_ string instead of the attribute name.
            if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.service_discount_variable_name))) {
                title = MainApplication.sLastActivity.getString(R.string.discount_);
            } else {
                title = contractorAttribute.getContractor_attribute_name();
            }

            viewLayout.tvTitleEdit.setText(title);
            if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
                viewLayout.ll_extra_info.setVisibility(View.VISIBLE);
                viewLayout.ll_extra_info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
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


            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                String s = MainApplication.sLastActivity.getString(R.string.estimate_incl) + " " + vatName + "(" + (int) vatValue + "%)";
                viewLayout.tv_estimate.setText(s);
            } else {
                viewLayout.tv_estimate.setText("");
            }

            // Only price attributes switch to a decimal keyboard; other attributes keep the
            // layout's input type.
            if (contractorAttribute.getContractor_is_price_attribute()) {
                viewLayout.et_value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }

            final ContractorAttribute newContractorAttribute;
            if (activity != null) {

                newContractorAttribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());


                if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {

                    String s1 = null;
                    if (newContractorAttribute != null) {
                        s1 = newContractorAttribute.getCost();
                    }
                    if (s1 != null && !s1.trim().isEmpty() && !s1.equalsIgnoreCase("0")) {
                        StringBuilder priceText = new StringBuilder().append("(").append("+ ").append(s1).append(")");
                        viewLayout.tv_attribute_price.setText(priceText);
                    } else {
                        viewLayout.tv_attribute_price.setText("");
                    }
                    // Shows the cached total as it is; this row starts no request on bind.
                    viewLayout.tvTotalEdit.setText(newAttributeFragment.price);
                } else {

                    viewLayout.tv_attribute_price.setText("");
                    viewLayout.tvTotalEdit.setText("");
                }

                // With no working copy, the field keeps whatever the holder showed and nothing is
                // stored.
                if (newContractorAttribute != null) {
                    if (newContractorAttribute.getContractor_attribute_default_value() != null && !newContractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {
                        viewLayout.et_value.setText(newContractorAttribute.getContractor_attribute_default_value());
                    } else {
                        viewLayout.et_value.setText(contractorAttribute.getContractor_attribute_default_value());

                        newContractorAttribute.setContractor_attribute_default_value(contractorAttribute.getContractor_attribute_default_value());
                        activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);
                    }
                    activity.attributesForSaving.clear();
                    activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
                    // While the user has not changed the extra charge, its default becomes the
                    // temp extra charge from the last pricing response, and that value is shown.
                    // The discount row does the same with the temp service discount. Both temp
                    // values are set in getPrice.
                    if (newContractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.extra_charge_variable_name))) {
                        if (!activity.bookingService.isIs_extra_charge_changed()) {
                            activity.bookingService.setDefaultExtraCharge(activity.bookingService.getTempExtraCharge());
                            viewLayout.et_value.setText(activity.bookingService.getDefaultExtraCharge() + "");
                        }
                    } else if (newContractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.service_discount_variable_name))) {
                        if (!activity.bookingService.isIs_discount_changed()) {
                            activity.bookingService.setDiscount(activity.bookingService.getTempServiceDiscount());
                            viewLayout.et_value.setText(activity.bookingService.getDiscount() + "");
                        }
                    }

                }
            } else {
                newContractorAttribute = null;
            }
            // On focus loss the text is stored. For extra-charge or discount rows, the matching
            // changed flag is set by comparing the typed number with the default. Example: a
            // default extra charge of 15 and a typed "20" set is_extra_charge_changed; typing "15"
            // clears it. The flag goes into the next request.
            viewLayout.et_value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        if (newContractorAttribute != null) {
                            newContractorAttribute.setContractor_attribute_default_value(viewLayout.et_value.getText().toString());

                            activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), newContractorAttribute);

                            activity.attributesForSaving.clear();

                            activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
                            if (newContractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.extra_charge_variable_name))) {
                                if (Utils.tokenizeNumber(viewLayout.et_value.getText().toString()) != activity.bookingService.getDefaultExtraCharge()) {
                                    activity.bookingService.setIs_extra_charge_changed(true);
                                } else {
                                    activity.bookingService.setIs_extra_charge_changed(false);
                                }
                            } else if (newContractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.service_discount_variable_name))) {
                                if (Utils.tokenizeNumber(viewLayout.et_value.getText().toString()) != activity.bookingService.getDiscount()) {
                                    activity.bookingService.setIs_discount_changed(true);
                                } else {
                                    activity.bookingService.setIs_discount_changed(false);
                                }
                            }
                            // Only price attributes reprice here. Whether the row is mandatory is
                            // read from the working copy, not from the template.
                            if (newContractorAttribute.getContractor_is_price_attribute()) {
                                setAttributePriceForTimeDateCheckbox(viewLayout.tvTotalEdit, false);
                            }
                            if (newContractorAttribute.getIsMandatory() == 1) {
                                newAttributeFragment.showHideNextValidation();
                            }
                        }
                    }
                }
            });


            KeyboardVisibilityEvent.setEventListener(activity, new KeyboardVisibilityEventListener() {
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
     * Reprices the booking and, on success, shows the total in the given view, writes each
     * returned scalar attribute's price into its working copy's cost, then rebinds every row. The
     * total is cached before the rebind, so rows bound again show it instead of starting another
     * request.
     */
    private void setAttributePriceForTimeDateCheckbox(final TextView tv_attribute_price, final boolean isFromAreaSize) {
        getPrice(activity.bookingService, activity.attributesForSaving, new GetPriceValues() {
            @Override
            public void getPriceValues(final CustomerAttributesPricesResponse basicResponse) {
                try {

                    // Runs on the pricing thread. The cached price is set here, before any of the
                    // posted UI work.
                    newAttributeFragment.price = basicResponse.getTotal_price();
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (tv_attribute_price != null) {
                                    if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {

                                        tv_attribute_price.setText(newAttributeFragment.price);
                                    } else {
                                        tv_attribute_price.setText("");
                                    }
                                }
                            }
                        });
                    }
                    // Without a result object nothing below runs, and the area-size flag is not
                    // set either.
                    if (basicResponse.getResult() != null) {
                        final ArrayList<CustomerAttributesPricesResponse.AttributesPricesApp> attributes_prices = basicResponse.getResult().getAttributes_prices_app();

                        if (attributes_prices != null && !attributes_prices.isEmpty()) {

                            for (int i = 0; i < attributes_prices.size(); i++) {

                                final ArrayList<CustomerAttributesPricesResponse.Values> attributesPricesValueList = attributes_prices.get(i).getValues();
                                // Only long text, checkbox, date, time and text input prices are
                                // copied; list types are skipped.
                                switch (attributes_prices.get(i).getViewTypeContractor()) {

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
                                                    // Each value's price overwrites the cost, so when
                                                    // there are several values the last one stays. An id
                                                    // with no working copy is stored back as null.
                                                    for (int j = 0; j < attributesPricesValueList.size(); j++) {
                                                        String price = attributesPricesValueList.get(j).getPrice();

                                                        ContractorAttribute newContractorAttribute = activity.serviceAttributeHashMap.get(attributes_prices.get(finalI).getAttribute_id());
                                                        if (newContractorAttribute != null) {

                                                            newContractorAttribute.setCost(price);
                                                        }
                                                        activity.serviceAttributeHashMap.put(attributes_prices.get(finalI).getAttribute_id(), newContractorAttribute);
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

                            // Posted from the same thread after the cost updates, so the main
                            // looper runs it after them and the rebind sees the new costs.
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
                        // Area-size callers mark pricing finished once any result arrives, even
                        // one with no attribute prices.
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
     * Starts a background request for the booking's price and returns at once. The returned string
     * is built from price_total before that thread finishes, so it reflects the last completed
     * request, or 0 before any; the callers in this adapter ignore it. The synchronized lock
     * covers only starting the thread and building that string.
     */
    public synchronized String getPrice(final NewBookingServices bookingService, final List<ContractorAttribute> attributesForSaving, final GetPriceValues getPriceValues) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Runs on the new thread. The activity shows its price progress before any
                    // network work.
                    activity.showPriceProgress();


                    // When offline, the activity shows its price error and the callback never
                    // runs.
                    if (MainApplication.isConnected) {
                        JSONArray jsonArray = attributesObject(attributesForSaving);
                        final FormBody.Builder builder = new FormBody.Builder();
                        // Sends the service, clone, rate, quantity and unit price,
                        // consider_min_price and four changed flags as "1" or "0", and the tax
                        // rate when one is set. It also sends the location from Utils.newBooking
                        // and the answers as JSON array text. booking_id is sent empty.
                        builder.add("booking_id", "")
                                .add("service_id", bookingService.getServiceID() + "")
                                .add("clone", bookingService.getClone() + "")
                                .add("rate_id", bookingService.getSelectedServiceRateID() + "")
                                .add("quantity", bookingService.getSize() + "")
                                .add("unit_price", bookingService.getPrice() + "")
                                .add("consider_min_price", bookingService.isConsiderMinPrice() ? "1" : "0")
                                .add("is_unit_price_changed", bookingService.isIs_unit_price_changed() ? "1" : "0")
                                .add("is_extra_charge_changed", bookingService.isIs_extra_charge_changed() ? "1" : "0")
                                .add("is_discount_changed", bookingService.isIs_discount_changed() ? "1" : "0")
                                .add("is_discount_type_changed", bookingService.isIs_discount_type_changed() ? "1" : "0")
                                .add("tax_rate_id", bookingService.getTaxRate() != null ? bookingService.getTaxRate().getTaxRateId() + "" : "")
                                .add("tax_value", bookingService.getTaxRate() != null ? bookingService.getTaxRate().getTaxRateValue() + "" : "")
                                .add("city_id", Utils.newBooking.getBookingCityId() + "")
                                .add("state", Utils.newBooking.getBookingState() + "")
                                .add("suburb", Utils.newBooking.getBookingSubUrb() + "")
                                .add("postcode", Utils.newBooking.getBookingPostCode() + "")
                                .add("attributes", jsonArray + "");

                        // The response is used on this same thread, after the checks for null and
                        // authorization below.
                        CustomerAttributesPricesResponse basicResponse = RequestWrapper.countServiceAndAttributesPrices(builder);


                        // A missing or unauthorized response does nothing more: no totals change,
                        // the callback is not called and setPrice does not run.
                        if (basicResponse != null && basicResponse.isAuthrezed()) {

                            // priceTotal is this request's own total; the shared price_total is
                            // only written once it is complete.
                            double priceTotal = basicResponse.getResult().getTotal();

                            // The formatted text stored as the response's total uses the server
                            // total alone, before the product subtotals are added below.
                            String currency_symbol = Utils.fromHtml(activity.currency_symbol) + Utils.precision5.format(priceTotal);
                            basicResponse.setTotal_price(currency_symbol);
                            if (basicResponse.getTotal_price() != null) {

                                tempTotalPrice = basicResponse.getTotal_price();
                            } else {
                                tempTotalPrice = "";
                            }

                            // Product subtotals on the booking service are added to the server
                            // total before tax. Example: a server total of 100, products of 20 and
                            // vatValue 10 give price_total 120, GST 12 and total 132.
                            double TotalChemicalPrice = 0;
                            ArrayList<BookingServiceProducts> bookingServiceProducts = bookingService.getBookingServiceProducts();
                            if (bookingServiceProducts != null && bookingService.getBookingServiceProducts().size() > 0) {
                                for (BookingServiceProducts product : bookingService.getBookingServiceProducts()) {
                                    TotalChemicalPrice = TotalChemicalPrice + product.getSubTotal();
                                }
                            }

                            priceTotal = priceTotal + TotalChemicalPrice;
                            // Tax is computed here from vatValue, not read from the response.
                            double gst = priceTotal * (vatValue / 100);
                            price_total = priceTotal;
                            GST = gst;
                            total = priceTotal + gst;


                            // The booking service gets the same figures: total 132 and subtotal
                            // 120 in the example above.
                            bookingService.setTotal(priceTotal + gst);
                            bookingService.setSubTotal(priceTotal);


                            // Pricing details are stored as temp values for the extra-charge and
                            // discount rows. The server's service price replaces the booking
                            // service's unit price, which the price row shows on its next bind.
                            if (basicResponse.getResult() != null) {
                                double total_discount = basicResponse.getResult().getTotal_discount();
                                double service_discount = basicResponse.getResult().getService_discount();
                                double service_price = Utils.tokenizeNumber(basicResponse.getResult().getService_price());
                                double price_before_discount = basicResponse.getResult().getPrice_before_discount();
                                double extra_charge = 0;
                                double quantity = 0;
                                double price = 0;
                                if (basicResponse.getResult().getPrice_attributes() != null) {
                                    price = Utils.tokenizeNumber(basicResponse.getResult().getPrice_attributes().getPrice());
                                    quantity = Utils.tokenizeNumber(basicResponse.getResult().getPrice_attributes().getQuantity());
                                    extra_charge = Utils.tokenizeNumber(basicResponse.getResult().getPrice_attributes().getExtra_charge());
                                }

                                // The response's service time becomes the estimated hours on the
                                // booking service itself; quantity rows set the services object's
                                // hours instead.
                                bookingService.setEstimate_hours(basicResponse.getResult().getService_time());

                                bookingService.setTempPrice(price);
                                bookingService.setTempTotalDiscount(total_discount);
                                bookingService.setTempServiceDiscount(service_discount);
                                bookingService.setTempSize(quantity);
                                bookingService.setTempExtraCharge(extra_charge);
                                bookingService.setPrice(service_price);
                                bookingService.setPrice_before_discount(price_before_discount);
                            }
                            // The callback runs on this background thread, so callers post any
                            // view changes to the UI thread.
                            if (getPriceValues != null) {
                                getPriceValues.getPriceValues(basicResponse);
                            }

                            // The activity's total view gets the untaxed total including products,
                            // which can differ from the response text passed to the callback.
                            setPrice(Utils.fromHtml(activity.currency_symbol) + Utils.precision5.format(priceTotal));


                        }
                    } else {
                        activity.hidePriceProgressError();

                    }


                } catch (Exception e) {
                    // Any failure, including one thrown by the callback, shows the price error.
                    activity.hidePriceProgressError();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        }).start();

        // Read on the caller's thread while the request may still be running.
        return Utils.fromHtml(activity.currency_symbol) + Utils.precision5.format(price_total);
    }

    /**
     * Posts to the UI thread. It hides the price progress, shows the total (blank for users not
     * shown billing info) and tints the next button with the primary colour.
     */
    public synchronized void setPrice(final String basicResponse) {

        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.pb_price.setVisibility(View.INVISIBLE);
                    activity.tv_price.setVisibility(View.VISIBLE);
                    if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {

                        activity.tv_price.setText(basicResponse);
                    } else {
                        activity.tv_price.setText("");
                    }

                    activity.fb_next.setBackgroundTintList(ContextCompat.getColorStateList(activity, R.color.colorPrimary));
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Serialises answers as objects with attribute_id and value_id. Set and multiselect send an
     * array of every listed value id, enum and dropdown send a single id, and every other type
     * sends its current value as text. If a put fails, whatever was built so far is returned.
     */
    private synchronized JSONArray attributesObject(List<ContractorAttribute> attributesForSaving) {
        JSONArray jsonArray = new JSONArray();
        try {
            if (attributesForSaving != null && attributesForSaving.size() > 0) {

                for (ContractorAttribute contractorAttribute : attributesForSaving) {
                    JSONObject jsonObject = new JSONObject();
                    switch (contractorAttribute.getContractor_attribute_type()) {
                        case set:
                        case multiselect:
                            Collection<ContractorAttributeListValue> contractorAttributeListValues = contractorAttribute.getContractorAttributeListValue();
                            jsonObject.put("attribute_id", Utils.fixRequestObjects(contractorAttribute.getAttribute_id() + ""));
                            JSONArray jsonArray1 = new JSONArray();
                            if (contractorAttributeListValues != null && !contractorAttributeListValues.isEmpty()) {
                                for (ContractorAttributeListValue contractorAttributeListValue : contractorAttributeListValues) {
                                    // Example: listed value ids 4 and 9 give value_id [4, 9]; an
                                    // empty or null list gives [].
                                    jsonArray1.put(contractorAttributeListValue.getAttribute_value_id());
                                }
                            }

                            jsonObject.put("value_id", jsonArray1);
                            break;
                        case Enum:
                        case dropdown:
                            jsonObject.put("attribute_id", Utils.fixRequestObjects(contractorAttribute.getAttribute_id() + ""));
                            Collection<ContractorAttributeListValue> contractorAttributeListValue = contractorAttribute.getContractorAttributeListValue();
                            if (contractorAttributeListValue != null && !contractorAttributeListValue.isEmpty()) {
                                for (ContractorAttributeListValue attributeListValue : contractorAttributeListValue) {
                                    // Each put replaces value_id, so with several listed values
                                    // the id of the last one is sent; an empty list sends the
                                    // empty string.
                                    jsonObject.put("value_id", Utils.fixRequestObjects(attributeListValue.getAttribute_value_id() + ""));
                                }
                            } else {
                                jsonObject.put("value_id", "");
                            }
                            break;
                        default:
                            jsonObject.put("attribute_id", Utils.fixRequestObjects(contractorAttribute.getAttribute_id() + ""));

                            // String concatenation turns a null value into the text null before
                            // fixRequestObjects receives it.
                            jsonObject.put("value_id", Utils.fixRequestObjects(contractorAttribute.getContractor_attribute_default_value() + ""));


                    }
                    jsonArray.put(jsonObject);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return jsonArray;
    }

    @Override
    public int getItemCount() {
        // Follows the live row list, which grows and shrinks as dependents are added and removed.
        return contractorAttributes.size();
    }


    /**
     * Holder for long text rows and for unknown types.
     */
    private class LongTextViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTitle;
        private TextView tvTotal;
        private TextView tv_estimate;
        private TextView tv_attribute_price_long;
        ViewGroup ll_extra_info;
        EditText etValueLong;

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

    private class CheckboxViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitleCheck;
        TextView tvTotalCheckBox;
        TextView tv_attribute_price;
        ViewGroup ll_extra_info;
        TextView tv_estimate;
        TextView tv_yes;
        TextView tv_no;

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

    /**
     * Found by the time layout's ids (ll_time, lbl_to, tv_time), since date rows inflate that
     * layout.
     */
    private class DateViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitleDate;
        TextView tvTotalDate;
        LinearLayout llDate;
        TextView lblDate;
        TextView tv_Date;
        TextView tv_attribute_price;
        ViewGroup ll_extra_info;
        TextView tv_estimate;

        private DateViewHolder(View itemView) {
            super(itemView);
            tvTitleDate = itemView.findViewById(R.id.tv_title);
            tvTotalDate = itemView.findViewById(R.id.tv_total);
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
        LinearLayout llTime;
        TextView lblTime;
        TextView tv_time;
        TextView tv_attribute_price;
        ViewGroup ll_extra_info;
        TextView tv_estimate;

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

    private class InputTextViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTitleEdit;
        private TextView tvTotalEdit;
        private TextView tv_attribute_price;
        ViewGroup ll_extra_info;
        private TextView tv_estimate;
        EditText et_value;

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

    /**
     * The nested list does not scroll on its own, so it scrolls with the outer list; it also uses
     * the adapter-wide pool.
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
            // setHasFixedSize tells RecyclerView that changes to the adapter's contents do not
            // alter this list's own size.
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
     * Holder for price and quantity rows. NewInputTextViewHolder reads the same ids from a
     * different layout.
     */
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


    /**
     * Callback shape for receiving a pricing response.
     */
    public interface OnSuccessChangePrice {
        void onChange(CustomerAttributesPricesResponse response);
    }

    /**
     * Inserts the rows that a parent's chosen option depends on just after the parent, each one at
     * most once. The work is posted because it changes the row list and notifies the adapter,
     * which RecyclerView does not allow during a bind. It runs after the current bind or click
     * returns.
     */
    public void addDependentAttributes(ContractorAttribute contractorAttribute, ArrayList<Integer> dependency) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // A parent that is not in the rows gives -1, so the new rows go to the top.
                final int position = contractorAttributes.indexOf(contractorAttribute);
                final ArrayList<ContractorAttribute> addAttributes = new ArrayList<>();
                if (activity != null && activity.bookingService != null && activity.bookingService.getServicesObject() != null && activity.bookingService.getServicesObject().getContractor_attribute() != null) {
                    for (Serializable serializable : activity.bookingService.getServicesObject().getContractor_attribute()) {
                        try {
                            if (serializable instanceof ContractorAttribute) {
                                ContractorAttribute contractor_attribute = (ContractorAttribute) serializable;
                                // Candidates come from the service's full attribute list. contains
                                // relies on ContractorAttribute's equals, so an attribute object
                                // already shown is skipped and repeated calls add nothing.
                                if (dependency.contains(contractor_attribute.getAttribute_id()) && !contractorAttributes.contains(contractor_attribute)) {
                                    // New rows take this fragment's page position and are
                                    // registered for the estimate.
                                    contractor_attribute.setPosition_in_pager(newAttributeFragment.fragment_position);
                                    addAttributes.add(contractor_attribute);

                                    if (!activity.showInEstimateAttributeIds.contains(contractor_attribute.getAttribute_id())) {
                                        activity.showInEstimateAttributeIds.add(contractor_attribute.getAttribute_id());
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Example: a parent at position 2 with two new dependents puts them at 3 and 4,
                // and the notification below is notifyItemRangeInserted(3, 2).
                contractorAttributes.addAll(position + 1, addAttributes);
                // The group list and attributesForSaving get the same rows, skipping ids they
                // already hold. They are inserted after the parent's index in this adapter's rows.
                addAttributeIfNotExist(activity.groupAttributesListHashMap.get(newAttributeFragment.groupId), contractorAttribute, addAttributes);
                // Until attributesForSaving is next rebuilt from the map, it holds these template
                // objects rather than the map's working copies.
                addAttributeIfNotExist(activity.attributesForSaving, contractorAttribute, addAttributes);


                // Each new id gets a working copy from the activity if it has none, and every map
                // entry with that id takes the new row's page position.
                for (ContractorAttribute attribute : addAttributes) {
                    if (!activity.serviceAttributeHashMap.containsKey(attribute.getAttribute_id())) {
                        activity.serviceAttributeHashMap.put(attribute.getAttribute_id(), activity.getCopyOFAttribute(attribute));
                    }
                    for (ContractorAttribute contractor_attribute : activity.serviceAttributeHashMap.values()) {
                        if (attribute.getAttribute_id() == contractor_attribute.getAttribute_id()) {
                            contractor_attribute.setPosition_in_pager(attribute.getPosition_in_pager());
                        }
                    }
                }
                newAttributeFragment.showHideNextValidation();
                try {
                    if (!addAttributes.isEmpty()) {
                        // Notifies only when something was added, as one inserted range.
                        notifyItemRangeInserted(position + 1, addAttributes.size());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Collects the rows with the given ids and, through each such row's options, the rows those
     * depend on, recursively. Only rows currently in the adapter are found. Example: ids [5],
     * where row 5 has an option listing [8] and row 8 is present, give [row 5, row 8]. Null or
     * empty ids give an empty list.
     */
    private ArrayList<ContractorAttribute> getAllDependentAttributesFromIds(ArrayList<Integer> dependency) {
        if (dependency != null && !dependency.isEmpty()) {
            ArrayList<ContractorAttribute> dependentAttributes = new ArrayList<>();
            for (ContractorAttribute contractor_attribute : contractorAttributes) {
                if (dependency.contains(contractor_attribute.getAttribute_id())) {
                    dependentAttributes.add(contractor_attribute);
                    if (contractor_attribute.getContractorAttributeListValue() != null && !contractor_attribute.getContractorAttributeListValue().isEmpty()) {
                        for (ContractorAttributeListValue listValue : contractor_attribute.getContractorAttributeListValue()) {
                            dependentAttributes.addAll(getAllDependentAttributesFromIds(listValue.getDependency()));
                        }
                    }
                }
            }
            return dependentAttributes;
        }
        return new ArrayList<>();
    }

    /**
     * Removes the rows an unchosen option depends on, with their own dependents, unless the
     * parent's counted options still list them. Those rows leave the row list, the group list, the
     * estimate ids, attributesForSaving and the map. The work is posted for the same reason as in
     * addDependentAttributes.
     */
    public void removeDependentAttributes(ContractorAttribute contractorAttribute, ArrayList<Integer> dependency) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {

                ArrayList<ContractorAttribute> dependentAttributes = getAllDependentAttributesFromIds(dependency);
                if (dependentAttributes != null && !dependentAttributes.isEmpty()) {
                    // Example: a checkbox set to yes, whose yes option lists [5] and whose no
                    // option lists [5, 7]. Removing the no option's dependents drops row 7 and
                    // keeps row 5.
                    ArrayList<ContractorAttribute> tempRemoveAttributes = removeAttributeIfNotNeededByOthers(contractorAttribute, dependentAttributes);
                    boolean hasChange = contractorAttributes.removeAll(tempRemoveAttributes);
                    List<ContractorAttribute> contractorAttributeList = activity.groupAttributesListHashMap.get(newAttributeFragment.groupId);

                    contractorAttributeList.removeAll(tempRemoveAttributes);


                    ArrayList<ContractorAttribute> removeFromSave = new ArrayList<>();
                    for (ContractorAttribute attribute : tempRemoveAttributes) {

                        if (activity.showInEstimateAttributeIds.contains(attribute.getAttribute_id())) {
                            // Integer.valueOf makes this call remove(Object), which removes the id
                            // itself; an int argument would remove by index instead.
                            activity.showInEstimateAttributeIds.remove(Integer.valueOf(attribute.getAttribute_id()));
                        }
                        // Matched by id, since attributesForSaving may hold other objects with the
                        // same id as the row objects.
                        for (ContractorAttribute attribute1 : activity.attributesForSaving) {
                            if (attribute.getAttribute_id() == attribute1.getAttribute_id()) {
                                removeFromSave.add(attribute1);
                            }
                        }
                    }
                    if (!removeFromSave.isEmpty()) {

                        activity.attributesForSaving.removeAll(removeFromSave);
                    }

                    for (ContractorAttribute contractor_attribute : tempRemoveAttributes) {
                        if (activity.serviceAttributeHashMap.containsKey(contractor_attribute.getAttribute_id())) {
                            activity.serviceAttributeHashMap.remove(Integer.valueOf(contractor_attribute.getAttribute_id()));
                        }

                    }
                    newAttributeFragment.showHideNextValidation();
                    // The full list is rebound only when rows actually left the adapter.
                    if (hasChange) {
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
     * Adds each entry of addAttributes whose id is missing from the target list. Entries go after
     * the parent's index in this adapter's rows, or at the end when the parent is null or absent.
     */
    private void addAttributeIfNotExist(List<ContractorAttribute> contractorAttributeList, ContractorAttribute contractorAttribute, ArrayList<ContractorAttribute> addAttributes) {
        int position;
        if (contractorAttribute != null) {
            position = contractorAttributes.indexOf(contractorAttribute);
        } else {
            position = -1;
        }
        ArrayList<ContractorAttribute> tempAddAttributes = new ArrayList<>();

        for (ContractorAttribute tempContractorAttribute : addAttributes) {
            boolean isExist = false;

            for (ContractorAttribute contractorAttribute1 : contractorAttributeList) {
                if (tempContractorAttribute.getAttribute_id() == contractorAttribute1.getAttribute_id()) {
                    isExist = true;
                    break;
                }
            }

            if (!isExist) {
                tempAddAttributes.add(tempContractorAttribute);
            }
        }
        // The index comes from this adapter's rows, not from the target list. Example: a parent at
        // row 2 inserts at index 3 of the target.
        if (position == -1) {
            contractorAttributeList.addAll(tempAddAttributes);

        } else {
            contractorAttributeList.addAll(position + 1, tempAddAttributes);
        }
    }

    /**
     * Picks which dependents to remove. Those whose ids are still listed by any option of the
     * parent's working copy are kept; for a checkbox, only the selected yes or no option counts.
     * With no working copy, or one without options, every dependent is removed.
     */
    private ArrayList<ContractorAttribute> removeAttributeIfNotNeededByOthers(ContractorAttribute contractorAttribute, ArrayList<ContractorAttribute> dependentAttributes) {

        // Collects the ids still listed by the parent's counted options; a dependent whose id is
        // here is kept.
        ArrayList<Integer> removeAttributesIds = new ArrayList<>();
        ArrayList<ContractorAttribute> tempRemoveAttributes = new ArrayList<>();
        ContractorAttribute contractorAttributeNew = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());
        if (contractorAttributeNew != null) {
            if (contractorAttributeNew.getContractorAttributeListValue() != null && !contractorAttributeNew.getContractorAttributeListValue().isEmpty()) {
                for (ContractorAttributeListValue contractorAttributeListValue : contractorAttributeNew.getContractorAttributeListValue()) {
                    // For a checkbox, isDeselectedCheckboxValue leaves the unselected option's
                    // list out of the ids that keep a row.
                    if (contractorAttributeListValue.getDependency() != null && !isDeselectedCheckboxValue(contractorAttributeNew, contractorAttributeListValue)) {
                        removeAttributesIds.addAll(contractorAttributeListValue.getDependency());
                    }
                }
                for (ContractorAttribute tempContractorAttribute : dependentAttributes) {
                    // This checks the dependency lists of all options of the parent; for a
                    // checkbox, only the selected yes or no option counts.
                    if (!removeAttributesIds.contains(tempContractorAttribute.getAttribute_id())) {
                        tempRemoveAttributes.add(tempContractorAttribute);
                    }
                }
            } else {
                tempRemoveAttributes.addAll(dependentAttributes);
            }
        } else {
            tempRemoveAttributes.addAll(dependentAttributes);
        }
        return tempRemoveAttributes;
    }

    /**
     * Tells whether an option is the unselected one of a checkbox: the no option when the working
     * value is "1", and the yes option otherwise. For other attribute types it gives false.
     */
    private boolean isDeselectedCheckboxValue(ContractorAttribute attribute, ContractorAttributeListValue listValue) {
        if (attribute.getContractor_attribute_type() != ContractorAttribute.ViewTypeContractor.checkbox) return false;
        boolean isYes = "1".equalsIgnoreCase(attribute.getContractor_attribute_default_value());
        // Example: a working value of "0" marks the yes option as unselected; a null value also
        // counts as no.
        return listValue.getAttribute_value().equalsIgnoreCase(isYes ? "no" : "yes");
    }

}
