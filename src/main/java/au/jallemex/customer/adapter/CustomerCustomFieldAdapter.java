/*
 * Binds a list of ContractorAttribute records to editable rows of a RecyclerView, with one row
 * layout per attribute type. getItemViewType maps each attribute's type, and for text_input also
 * its isNew flag, to a view-type id. onCreateViewHolder inflates the matching layout and holder,
 * and onBindViewHolder passes the holder to a prepare method that fills the widgets and adds
 * listeners. Those listeners write user edits straight back into the same ContractorAttribute
 * objects: default value, selected list values, required-error flag and cost. Text fields save on
 * focus loss, and one keyboard-visibility listener clears focus when the keyboard closes so
 * pending text is saved.
 */
package au.jallemex.customer.adapter;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.adapter.customercustomattribute.MultiSelectAddEditCustomerCustomAttributesAdapter;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.customer.dialog.ExtraInfoDialog;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;

import dk.waxing.app.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

public class CustomerCustomFieldAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list, held by reference and not copied. The listeners below change its elements
     * in place, so the caller reads the edited values from these same ContractorAttribute objects
     * once editing ends.
     */
    private ArrayList<ContractorAttribute> customerCustomAttribute;
    Context context;

    /**
     * One pool for the whole adapter, given to every nested RecyclerView in multi-select and
     * dropdown rows. Inner row views released by one attribute's list can then be reused by
     * another attribute's list.
     */
    private RecyclerView.RecycledViewPool viewPool;
    /**
     * View-type ids that getItemViewType returns and onCreateViewHolder reads. UNKNOWN and
     * LONG_TEXT both build a LongTextViewHolder, which matches the cast in onBindViewHolder's
     * default branch.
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
     * Picks the stepper layout with minus and plus buttons for text_input attributes flagged
     * isNew. Other text_input attributes get the plain TEXT_INPUT layout.
     */
    private int TEXT_INPUT_NEW = 8;
    // Set once the keyboard-close listener has been registered, so later binds do not add another.
    private boolean keyboardListenerSet = false;

    /**
     * The shared nested-row pool is created here once, so every holder built by this adapter hands
     * the same pool to its inner list.
     */
    public CustomerCustomFieldAdapter(Context context, ArrayList<ContractorAttribute> customerCustomAttributes) {
        this.context = context;
        this.customerCustomAttribute = customerCustomAttributes;
        viewPool = new RecyclerView.RecycledViewPool();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewLayout;

        // UNKNOWN is handled on its own here, and the final else covers any id outside the
        // constants. Both fall back to the long-text layout, which is also what the default branch
        // of onBindViewHolder expects.
        if (viewType == UNKNOWN) {
            View v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.attribute_item_edit_text_long, parent, false);
            viewLayout = new LongTextViewHolder(v);
        } else if (viewType == LONG_TEXT) {
            View v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.attribute_item_edit_text_long, parent, false);
            viewLayout = new LongTextViewHolder(v);
        } else if (viewType == CHECKBOX) {
            View v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.attribute_item_check_box, parent, false);
            viewLayout = new CheckboxViewHolder(v);
        } else if (viewType == DATE) {
            View v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.attribute_item_button, parent, false);
            viewLayout = new DateViewHolder(v);
        } else if (viewType == TIME) {
            View v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.attribute_item_button, parent, false);
            viewLayout = new TimeViewHolder(v);
        } else if (viewType == TEXT_INPUT) {
            View v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.attribute_item_edit_text, parent, false);
            viewLayout = new InputTextViewHolder(v);
        } else if (viewType == TEXT_INPUT_NEW) {
            View v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.attribute_item_edit_text_new, parent, false);
            viewLayout = new NewInputTextViewHolder(v);
        } else if (viewType == ENUM_DROPDOWN) {
            // This layout holds both a Spinner and a nested RecyclerView. prepareDropdown decides
            // which of the two is visible for each attribute.
            View v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.attribute_item_spenner, parent, false);
            viewLayout = new EnumDropdownViewHolder(v);
        } else if (viewType == SET_MULTISELECT) {
            View v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.attribute_item_multi, parent, false);
            viewLayout = new SetMultiSelectViewHolder(v);
        } else {
            View v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.attribute_item_edit_text_long, parent, false);
            viewLayout = new LongTextViewHolder(v);
        }

        return viewLayout;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        ContractorAttribute contractorAttribute = customerCustomAttribute.get(position);

        switch (customerCustomAttribute.get(position).getContractor_attribute_type()) {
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
            // text_input splits on isNew exactly as getItemViewType does, so the holder cast
            // always matches the layout inflated for that flag.
            case text_input:
                if (contractorAttribute.isNew()) {
                    prepareNewInputText(contractorAttribute, (NewInputTextViewHolder) holder);
                } else {
                    prepareInputText(contractorAttribute, (InputTextViewHolder) holder);
                }
                break;
            // Enum and dropdown share one holder and one prepare method, and multiselect and set
            // share another. This matches the grouping in getItemViewType.
            case Enum:
            case dropdown:
                prepareDropdown(contractorAttribute, (EnumDropdownViewHolder) holder);
                break;
            case multiselect:
            case set:
                prepareMulti(contractorAttribute, (SetMultiSelectViewHolder) holder);
                break;
            // Types not listed above are shown as long text. This matches UNKNOWN, which
            // onCreateViewHolder builds as a LongTextViewHolder.
            default:
                prepareLongText(contractorAttribute, (LongTextViewHolder) holder);
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Every type not matched by a case returns UNKNOWN. The mapping must stay in step with
        // onBindViewHolder's switch, or binding casts to the wrong holder.
        switch (customerCustomAttribute.get(position).getContractor_attribute_type()) {
            case long_text:
                return LONG_TEXT;
            case checkbox:
                return CHECKBOX;
            case date:
                return DATE;
            case time:
                return TIME;
            case text_input:
                if (customerCustomAttribute.get(position).isNew()) {
                    return TEXT_INPUT_NEW;
                } else {
                    return TEXT_INPUT;
                }
            case Enum:
            case dropdown:
                return ENUM_DROPDOWN;
            case multiselect:
            case set:
                return SET_MULTISELECT;
            default:
                return UNKNOWN;
        }
    }

    @Override
    public int getItemCount() {
        // The list is used without a null check, so the adapter needs a non-null list from the
        // constructor.
        return customerCustomAttribute.size();
    }

    /**
     * Has two modes. An isNew attribute gets a nested list driven by
     * NewDropDownCustomerCustomFieldsAdapter. Any other attribute gets a Spinner, which keeps at
     * most one item in getContractorAttributeSelectedListValue. Both modes then share the error
     * and cost handling at the end.
     */
    private void prepareDropdown(final ContractorAttribute contractorAttribute, final EnumDropdownViewHolder viewLayout) {
        // A non-blank extra info puts an info icon after the label. Otherwise the click listener
        // is removed, because a recycled holder may still carry one from the attribute it showed
        // before.
        if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
            setTextWithExtraInfoImage(contractorAttribute, viewLayout.tv_dynamic, contractorAttribute.getContractor_attribute_name());
        } else {
            viewLayout.tv_dynamic.setText(contractorAttribute.getContractor_attribute_name());
            viewLayout.tv_dynamic.setOnClickListener(null);
        }

        // Both views have their visibility set in each branch, because a recycled holder may last
        // have shown the other mode.
        if (contractorAttribute.isNew()) {

            viewLayout.lv_dropdown.setVisibility(View.VISIBLE);
            viewLayout.ll_spinner.setVisibility(View.GONE);

            // A fresh adapter is built on every bind. It gets the attribute and this row's error
            // view, and the nested list gets a new layout manager each time.
            NewDropDownCustomerCustomFieldsAdapter adapter = new NewDropDownCustomerCustomFieldsAdapter(contractorAttribute, viewLayout.tv_error);
            viewLayout.lv_dropdown.setLayoutManager(new LinearLayoutManager(MainApplication.sLastActivity));
            viewLayout.lv_dropdown.setAdapter(adapter);
        } else {
            viewLayout.ll_spinner.setVisibility(View.VISIBLE);
            viewLayout.lv_dropdown.setVisibility(View.GONE);

            // A separate list is filled so that the placeholder entries added below never reach
            // the attribute's own list of values.
            final ArrayList<ContractorAttributeListValue> attributeValueList = new ArrayList<ContractorAttributeListValue>();

            int selectedItem = -1;

            if (contractorAttribute.getContractorAttributeListValue() != null && !contractorAttribute.getContractorAttributeListValue().isEmpty()) {
                attributeValueList.addAll(contractorAttribute.getContractorAttributeListValue());
            }

            // The loop keeps the index of the last selected item only. indexOf matches through
            // ContractorAttributeListValue.equals and returns -1 when no value matches. That -1
            // later selects the placeholder.
            if (!attributeValueList.isEmpty() && contractorAttribute.getContractorAttributeSelectedListValue() != null && !contractorAttribute.getContractorAttributeSelectedListValue().isEmpty()) {
                for (ContractorAttributeListValue item : contractorAttribute.getContractorAttributeSelectedListValue()) {
                    selectedItem = attributeValueList.indexOf(item);
                }
            }

            // With no list values, one empty entry is added so the spinner still has one visible
            // row before the hidden placeholder.
            if (attributeValueList.isEmpty()) {
                ContractorAttributeListValue emptyItem = new ContractorAttributeListValue();
                emptyItem.setAttribute_value("");
                attributeValueList.add(emptyItem);

            }
            // Trailing placeholder entry, hidden from the spinner count
            ContractorAttributeListValue additionalItem = new ContractorAttributeListValue();
            additionalItem.setAttribute_value("  ");
            attributeValueList.add(additionalItem);

            // For example, values A and B with nothing selected give the list A, B, placeholder.
            // That is size 3, so the selection is index 2, the hidden placeholder. With selection
            // B, index 1 is used.
            final int spinnerSelection = selectedItem == -1 ? (attributeValueList.size() - 1) : selectedItem;

            // getCount reports one less than the items added, so the trailing placeholder is left
            // out of the rows offered to the user. It can still be selected in code by its index.
            final ArrayAdapter<ContractorAttributeListValue> spinnerAdapter = new ArrayAdapter<ContractorAttributeListValue>(MainApplication.sLastActivity, R.layout.row_customer_custom_attribute_spinner, R.id.tv_title) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    // Inside this adapter, getCount() is the reduced count, which equals the
                    // placeholder's index. Such a row has its text and hint blanked so nothing is
                    // drawn for it.
                    if (position == getCount()) {
                        ((TextView) v.findViewById(R.id.tv_title)).setText("");
                        ((TextView) v.findViewById(R.id.tv_title)).setHint("");
                    }
                    return v;
                }

                @Override
                public int getCount() {
                    return super.getCount() - 1;
                }

            };

            // Every entry, the placeholder included, goes into the adapter's own list. The
            // drop-down rows use a different layout from the closed spinner's row.
            spinnerAdapter.addAll(attributeValueList);
            spinnerAdapter.setDropDownViewResource(R.layout.row_service_spinner_dropdown);
            viewLayout.spinner.setAdapter(spinnerAdapter);

            viewLayout.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    List<ContractorAttributeListValue> emptyList = new ArrayList<>();

                    // A real item replaces the whole selection with itself, clears the required
                    // error and hides the error line. Choosing the item that is already stored
                    // changes nothing, so an existing cost line is left alone.
                    if (position != spinnerAdapter.getCount()) {
                        if (!contractorAttribute.getContractorAttributeSelectedListValue().contains(spinnerAdapter.getItem(position))) {
                            viewLayout.tv_error.setText("");
                            viewLayout.tv_error.setVisibility(View.GONE);
                            contractorAttribute.getContractorAttributeSelectedListValue().clear();
                            contractorAttribute.setRequiredError(false);
                            contractorAttribute.getContractorAttributeSelectedListValue().add(spinnerAdapter.getItem(position));
                        }
                    } else {
                        if (!contractorAttribute.getContractorAttributeSelectedListValue().isEmpty()) {
                            contractorAttribute.getContractorAttributeSelectedListValue().clear();
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    CustomerUtils.hideMyKeyboard(viewLayout.ll_spinner);
                }
            });

            // The keyboard is hidden on every touch. Returning false lets the spinner still handle
            // the touch and open its drop-down.
            viewLayout.spinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    CustomerUtils.hideMyKeyboard(v);
                    return false;
                }
            });

            // The selection is set after the listener is attached, so the listener sees it when
            // the spinner reports it. If the stored value was not found in the list, the
            // placeholder is chosen and the listener then empties the stored selection.
            viewLayout.spinner.setSelection(spinnerSelection);
        }

        // The error line has three states. It shows the required message in orange, or the
        // selected value's cost in gray, or it is hidden. The cost loop runs over every selected
        // item, so the last item decides.
        if (contractorAttribute.isRequiredError()) {
            viewLayout.tv_error.setVisibility(View.VISIBLE);
            viewLayout.tv_error.setText(MainApplication.sLastActivity.getResources().getString(R.string.required));
            viewLayout.tv_error.setTextColor(MainApplication.sLastActivity.getResources().getColor(R.color.color_deep_orange_accent_400));
        } else {
            if (contractorAttribute.getContractorAttributeSelectedListValue() != null && !contractorAttribute.getContractorAttributeSelectedListValue().isEmpty()) {

                for (ContractorAttributeListValue contractorAttributeListValue : contractorAttribute.getContractorAttributeSelectedListValue()) {
                    // A cost counts only when it is non-blank and not "0". For example, "12.50" is
                    // shown, while "0" or " " hide the line. It is also hidden unless a login user
                    // exists and that user's billing flag is on.
                    if (contractorAttributeListValue.getCost() != null && !contractorAttributeListValue.getCost().trim().isEmpty() && !contractorAttributeListValue.getCost().trim().equalsIgnoreCase("0")) {
                        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                            viewLayout.tv_error.setVisibility(View.VISIBLE);
                            viewLayout.tv_error.setText(contractorAttributeListValue.getCost());
                            viewLayout.tv_error.setTextColor(MainApplication.sLastActivity.getResources().getColor(R.color.color_gray_aaa));
                        } else {
                            viewLayout.tv_error.setVisibility(View.GONE);
                        }
                    } else {
                        viewLayout.tv_error.setVisibility(View.GONE);
                    }
                }

            } else {

                viewLayout.tv_error.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The whole body sits in a try block, so any exception is logged to Crashlytics instead of
     * breaking the bind. In that case the row may be left partly bound.
     */
    private void prepareMulti(ContractorAttribute contractorAttribute, SetMultiSelectViewHolder viewLayout) {
        if (contractorAttribute == null) {
            return;
        }
        try {
            // The nested list adapter is set only when list values exist. Without them only the
            // label is set and the nested list is cleared. The required-error state is applied
            // either way.
            if (contractorAttribute.getContractorAttributeListValue() != null) {

                if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
                    setTextWithExtraInfoImage(contractorAttribute, viewLayout.tv_dynamic, contractorAttribute.getContractor_attribute_name());
                } else {
                    viewLayout.tv_dynamic.setText(contractorAttribute.getContractor_attribute_name());
                    viewLayout.tv_dynamic.setOnClickListener(null);
                }

                // isNew picks the NewMultiSelect adapter, and other attributes get
                // MultiSelectAddEditCustomerCustomAttributesAdapter. Both receive the attribute
                // and this row's error view, and a new adapter and layout manager are made on each
                // bind.
                if (contractorAttribute.isNew()) {
                    NewMultiSelectAddEditCustomerCustomAttributesAdapter adapter = new NewMultiSelectAddEditCustomerCustomAttributesAdapter(contractorAttribute, viewLayout.tv_error);
                    viewLayout.lv_multi.setLayoutManager(new LinearLayoutManager(MainApplication.sLastActivity));
                    viewLayout.lv_multi.setAdapter(adapter);
                } else {
                    MultiSelectAddEditCustomerCustomAttributesAdapter adapter = new MultiSelectAddEditCustomerCustomAttributesAdapter(contractorAttribute, viewLayout.tv_error);
                    viewLayout.lv_multi.setLayoutManager(new LinearLayoutManager(MainApplication.sLastActivity));
                    viewLayout.lv_multi.setAdapter(adapter);
                }
            } else {
                viewLayout.tv_dynamic.setText(contractorAttribute.getContractor_attribute_name());
                viewLayout.tv_dynamic.setOnClickListener(null);
                // Removing the adapter drops inner rows left from the attribute that this recycled
                // holder showed before.
                viewLayout.lv_multi.setAdapter(null);
            }

            // Unlike the other types, this row never shows a cost line. Without a required error
            // the line is simply hidden.
            if (contractorAttribute.isRequiredError()) {
                viewLayout.tv_error.setVisibility(View.VISIBLE);
                viewLayout.tv_error.setText(MainApplication.sLastActivity.getResources().getString(R.string.required));
                viewLayout.tv_error.setTextColor(MainApplication.sLastActivity.getResources().getColor(R.color.color_deep_orange_accent_400));
            } else {
                viewLayout.tv_error.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The previous listener is removed before setChecked and this one attached after it, so the
     * programmatic setChecked below neither writes a value back nor clears a required error.
     */
    private void prepareCheckBox(final ContractorAttribute contractorAttribute, final CheckboxViewHolder viewLayout) {

        viewLayout.cbDynamic.setOnCheckedChangeListener(null);
        // Only "1", in any letter case, checks the switch. null, "0" and any other text leave it
        // unchecked.
        if (contractorAttribute.getContractor_attribute_default_value() != null && contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("1")) {
            viewLayout.cbDynamic.setChecked(true);
        } else {
            viewLayout.cbDynamic.setChecked(false);
        }

        viewLayout.cbDynamic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Requesting focus moves it off any EditText in the list. That field's focus
                // listener then saves its pending text before this value is stored.
                viewLayout.cbDynamic.requestFocus();
                contractorAttribute.setContractor_attribute_default_value(isChecked ? "1" : "0");
                contractorAttribute.setRequiredError(false);
                // The required error has just been cleared, so only the cost decides. The line is
                // hidden when the cost is null, empty or "0", and otherwise the cost line already
                // shown stays.
                if (!contractorAttribute.isRequiredError() && (contractorAttribute.getCost() == null || contractorAttribute.getCost().isEmpty() || contractorAttribute.getCost().equalsIgnoreCase("0"))) {
                    viewLayout.tv_error.setText("");
                    viewLayout.tv_error.setVisibility(View.GONE);
                }
            }
        });

        // The checkbox layout has its own info image, instead of the icon span that
        // setTextWithExtraInfoImage adds to the label in the other row types.
        if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
            viewLayout.tv_extra_info.setVisibility(View.VISIBLE);
            viewLayout.tv_extra_info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The dialog is shown through the current activity's support fragment
                        // manager under the tag "ExtraInfoDialog". Any exception while showing it
                        // is logged, not thrown.
                        ExtraInfoDialog.getInstance(contractorAttribute).show(MainApplication.sLastActivity.getSupportFragmentManager(), "ExtraInfoDialog");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        } else {
            viewLayout.tv_extra_info.setVisibility(View.GONE);
        }

        viewLayout.tv_title.setText(contractorAttribute.getContractor_attribute_name());

        if (contractorAttribute.isRequiredError()) {
            viewLayout.tv_error.setVisibility(View.VISIBLE);
            viewLayout.tv_error.setText(MainApplication.sLastActivity.getResources().getString(R.string.required));
            viewLayout.tv_error.setTextColor(MainApplication.sLastActivity.getResources().getColor(R.color.color_deep_orange_accent_400));
        } else {
            // "0" is a non-empty value, so an unchecked switch can still show its cost line when a
            // cost is set.
            if (contractorAttribute.getContractor_attribute_default_value() != null && !contractorAttribute.getContractor_attribute_default_value().isEmpty()) {
                if (contractorAttribute.getCost() != null && !contractorAttribute.getCost().trim().isEmpty() && !contractorAttribute.getCost().trim().equalsIgnoreCase("0")) {
                    if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                        viewLayout.tv_error.setVisibility(View.VISIBLE);
                        viewLayout.tv_error.setText(contractorAttribute.getCost());
                        viewLayout.tv_error.setTextColor(MainApplication.sLastActivity.getResources().getColor(R.color.color_gray_aaa));
                    } else {
                        viewLayout.tv_error.setVisibility(View.GONE);
                    }
                } else {
                    viewLayout.tv_error.setVisibility(View.GONE);
                }
            } else {

                viewLayout.tv_error.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the stored date on a button and opens a DatePickerDialog on click. The picked date is
     * written back as text formatted by CustomerUtils.sdfDayDate. A blank value is filled with
     * today's date during the bind.
     */
    private void prepareDate(final ContractorAttribute contractorAttribute, final DateViewHolder viewLayout) {
        String name = contractorAttribute.getContractor_attribute_name();

        String date = "" + contractorAttribute.getContractor_attribute_default_value();
        // A blank value or the word "date" in any case is replaced with today's date. It is
        // written back to the attribute, so the row counts as filled and its required error is
        // cleared.
        if (date.trim().equalsIgnoreCase("") || date.trim().equalsIgnoreCase("date")) {
            date = CustomerUtils.sdfDayDate.format(new Date());
            contractorAttribute.setRequiredError(false);
            contractorAttribute.setContractor_attribute_default_value(date);
        }

        if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
            setTextWithExtraInfoImage(contractorAttribute, viewLayout.txtView, name);
        } else {
            viewLayout.txtView.setText(name);
            viewLayout.txtView.setOnClickListener(null);
        }

        // The button text is the value the click handler parses later, so it must keep the
        // sdfDayDate format.
        viewLayout.tvDatePicker.setText(date);
        viewLayout.txtView.setVisibility(View.VISIBLE);
        viewLayout.tvDatePicker.setVisibility(View.VISIBLE);

        viewLayout.tvDatePicker.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Date date = new Date();

                try {
                    // The button text is parsed, not the attribute. If parsing fails, date keeps
                    // the current time, so the picker opens on today.
                    date = CustomerUtils.sdfDayDate.parse(viewLayout.tvDatePicker.getText().toString());
                    // getYear counts from 1900, so 70 means a parsed year of 1970. Such a value is
                    // treated as unset and replaced by now.
                    if (date.getYear() == 70) {
                        date = new Date();
                    }
                } catch (ParseException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

                DatePickerDialog datePickerDialog = new DatePickerDialog(MainApplication.sLastActivity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // The deprecated Date constructor takes the year minus 1900 and a month
                        // counted from 0, as DatePicker reports it. So the picker's values pass
                        // straight through.
                        Date selectedDate = new Date(year - 1900, month, dayOfMonth);
                        String pickedDate = CustomerUtils.sdfDayDate.format(selectedDate);
                        viewLayout.tvDatePicker.setText(pickedDate);

                        contractorAttribute.setRequiredError(false);
                        contractorAttribute.setContractor_attribute_default_value(pickedDate);
                        // Resetting the cost to "0" hides the cost line on the next bind, because
                        // the cost check treats "0" as no cost.
                        contractorAttribute.setCost("0");
                        if (!contractorAttribute.isRequiredError()) {
                            viewLayout.tv_error.setText("");
                            viewLayout.tv_error.setVisibility(View.GONE);
                        }
                    }
                }, date.getYear() + 1900, date.getMonth(), date.getDate());

                datePickerDialog.show();
            }
        });

        if (contractorAttribute.isRequiredError()) {
            viewLayout.tv_error.setVisibility(View.VISIBLE);
            viewLayout.tv_error.setText(MainApplication.sLastActivity.getResources().getString(R.string.required));
            viewLayout.tv_error.setTextColor(MainApplication.sLastActivity.getResources().getColor(R.color.color_deep_orange_accent_400));
        } else {
            if (contractorAttribute.getContractor_attribute_default_value() != null && !contractorAttribute.getContractor_attribute_default_value().isEmpty()) {
                if (contractorAttribute.getCost() != null && !contractorAttribute.getCost().trim().isEmpty() && !contractorAttribute.getCost().trim().equalsIgnoreCase("0")) {
                    if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                        viewLayout.tv_error.setVisibility(View.VISIBLE);
                        viewLayout.tv_error.setText(contractorAttribute.getCost());
                        viewLayout.tv_error.setTextColor(MainApplication.sLastActivity.getResources().getColor(R.color.color_gray_aaa));
                    } else {
                        viewLayout.tv_error.setVisibility(View.GONE);
                    }
                } else {
                    viewLayout.tv_error.setVisibility(View.GONE);
                }
            } else {

                viewLayout.tv_error.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Mirrors prepareDate for times. The value is formatted by CustomerUtils.sdfTime12Hours, and a
     * blank value is filled with the current time during the bind.
     */
    private void prepareTime(final ContractorAttribute contractorAttribute, final TimeViewHolder viewLayout) {
        String name = contractorAttribute.getContractor_attribute_name();

        String time = "" + contractorAttribute.getContractor_attribute_default_value();

        // The empty check is done on the raw text, while the word "time" is compared after
        // trimming, in any case. A match stores the current time and clears the required error.
        if (time.equalsIgnoreCase("") || time.trim().equalsIgnoreCase("time")) {
            time = CustomerUtils.sdfTime12Hours.format(new Date());
            contractorAttribute.setRequiredError(false);
            contractorAttribute.setContractor_attribute_default_value(time);
        }

        if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
            setTextWithExtraInfoImage(contractorAttribute, viewLayout.txtView, name);
        } else {
            viewLayout.txtView.setText(name);
            viewLayout.txtView.setOnClickListener(null);
        }

        viewLayout.tvTimePicker.setText(time);
        viewLayout.txtView.setVisibility(View.VISIBLE);
        viewLayout.tvTimePicker.setVisibility(View.VISIBLE);

        viewLayout.tvTimePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date date = new Date();

                try {
                    // If parsing the button text fails, date keeps the current time, so the picker
                    // opens at now.
                    date = CustomerUtils.sdfTime12Hours.parse(viewLayout.tvTimePicker.getText().toString());
                } catch (ParseException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

                TimePickerDialog timePickerDialog = new TimePickerDialog(MainApplication.sLastActivity, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        Calendar calendar = Calendar.getInstance();
                        // Only the hour and minute come from the picker, and the calendar's date
                        // fields are set to 0 before formatting.
                        calendar.set(0, 0, 0, hourOfDay, minute);
                        viewLayout.tvTimePicker.setText(CustomerUtils.sdfTime12Hours.format(calendar.getTime()));

                        contractorAttribute.setRequiredError(false);
                        contractorAttribute.setContractor_attribute_default_value(CustomerUtils.sdfTime12Hours.format(calendar.getTime()));
                        contractorAttribute.setCost("0");

                        if (!contractorAttribute.isRequiredError()) {
                            viewLayout.tv_error.setText("");
                            viewLayout.tv_error.setVisibility(View.GONE);
                        }
                    }
                }, date.getHours(), date.getMinutes(), true);
                timePickerDialog.show();
            }
        });

        if (contractorAttribute.isRequiredError()) {
            viewLayout.tv_error.setVisibility(View.VISIBLE);
            viewLayout.tv_error.setText(MainApplication.sLastActivity.getResources().getString(R.string.required));
            viewLayout.tv_error.setTextColor(MainApplication.sLastActivity.getResources().getColor(R.color.color_deep_orange_accent_400));
        } else {
            if (contractorAttribute.getContractor_attribute_default_value() != null && !contractorAttribute.getContractor_attribute_default_value().isEmpty()) {
                if (contractorAttribute.getCost() != null && !contractorAttribute.getCost().trim().isEmpty() && !contractorAttribute.getCost().trim().equalsIgnoreCase("0")) {
                    if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                        viewLayout.tv_error.setVisibility(View.VISIBLE);
                        viewLayout.tv_error.setText(contractorAttribute.getCost());
                        viewLayout.tv_error.setTextColor(MainApplication.sLastActivity.getResources().getColor(R.color.color_gray_aaa));
                    } else {
                        viewLayout.tv_error.setVisibility(View.GONE);
                    }
                } else {
                    viewLayout.tv_error.setVisibility(View.GONE);
                }
            } else {

                viewLayout.tv_error.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds a plain single-line text row. The value is saved on focus loss, and the same
     * keyboard-close registration is used as in the other two text binders.
     */
    private void prepareInputText(final ContractorAttribute contractorAttribute, final InputTextViewHolder viewLayout) {
        // Price attributes accept only decimal numbers; other attributes get the layout's input
        // type back, which a recycled holder may have lost.
        if (contractorAttribute.getContractor_is_price_attribute()) {
            viewLayout.et_value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            viewLayout.et_value.setInputType(viewLayout.defaultInputType);
        }
        if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
            setTextWithExtraInfoImage(contractorAttribute, viewLayout.tv_label, contractorAttribute.getContractor_attribute_name());
        } else {
            viewLayout.tv_label.setText(contractorAttribute.getContractor_attribute_name());
            viewLayout.tv_label.setOnClickListener(null);
        }

        // The text is set before the new focus listener is attached, and the listener only reacts
        // to focus loss, so this setText saves nothing.
        viewLayout.et_value.setText(contractorAttribute.getContractor_attribute_default_value());

        // The listener is replaced on each bind, so a recycled EditText writes only to the
        // attribute it currently shows.
        viewLayout.et_value.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // The value is saved only when the field loses focus, a change of letter case
                    // included.
                    if (!contractorAttribute.getContractor_attribute_default_value().equals(viewLayout.et_value.getText().toString())) {
                        contractorAttribute.setContractor_attribute_default_value("" + viewLayout.et_value.getText().toString());
                        contractorAttribute.setRequiredError(false);
                        // Any edit resets the cost to "0" and clears the error line. After that
                        // the row shows no cost until the attribute is loaded again.
                        contractorAttribute.setCost("0");
                        viewLayout.tv_error.setText("");
                        viewLayout.tv_error.setVisibility(View.GONE);
                    }
                }
            }
        });

        if (contractorAttribute.isRequiredError()) {
            viewLayout.tv_error.setVisibility(View.VISIBLE);
            viewLayout.tv_error.setText(MainApplication.sLastActivity.getResources().getString(R.string.required));
            viewLayout.tv_error.setTextColor(MainApplication.sLastActivity.getResources().getColor(R.color.color_deep_orange_accent_400));
        } else {
            if (contractorAttribute.getContractor_attribute_default_value() != null && !contractorAttribute.getContractor_attribute_default_value().isEmpty()) {
                if (contractorAttribute.getCost() != null && !contractorAttribute.getCost().trim().isEmpty() && !contractorAttribute.getCost().trim().equalsIgnoreCase("0")) {
                    if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                        viewLayout.tv_error.setVisibility(View.VISIBLE);
                        viewLayout.tv_error.setText(contractorAttribute.getCost());
                        viewLayout.tv_error.setTextColor(MainApplication.sLastActivity.getResources().getColor(R.color.color_gray_aaa));
                    } else {
                        viewLayout.tv_error.setVisibility(View.GONE);
                    }
                } else {
                    viewLayout.tv_error.setVisibility(View.GONE);
                }
            } else {

                viewLayout.tv_error.setVisibility(View.GONE);
            }
        }

        // When the keyboard hides, focus is cleared from the content view, which triggers the
        // focus listener above and saves the value. The listener is registered on the activity
        // once per adapter.
        if (keyboardListenerSet) {
            return;
        }
        keyboardListenerSet = true;
        // The library listener is tied to the activity in MainApplication.sLastActivity at the
        // time of the first bind. Focus moved to the content view means no EditText holds it.
        KeyboardVisibilityEvent.setEventListener(MainApplication.sLastActivity, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                if (!isOpen) {
                    View v = MainApplication.sLastActivity.getWindow().getDecorView().findViewById(android.R.id.content);
                    v.clearFocus();
                    v.setFocusable(true);
                    v.setFocusableInTouchMode(true);
                }
            }
        });
    }

    /**
     * Binds a stepper row: a label, an optional title, a numeric EditText and minus/plus buttons
     * bounded by getMin and getMax. Typed text is saved and clamped on focus loss, and the buttons
     * save at once.
     */
    private void prepareNewInputText(final ContractorAttribute contractorAttribute, final NewInputTextViewHolder viewLayout) {
        if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
            setTextWithExtraInfoImage(contractorAttribute, viewLayout.tv_label, contractorAttribute.getContractor_attribute_name());
        } else {
            viewLayout.tv_label.setText(contractorAttribute.getContractor_attribute_name());
            viewLayout.tv_label.setOnClickListener(null);
        }
        // The title is shown only when non-blank. It is also reset to empty, so a recycled holder
        // does not keep the title of the attribute it showed before.
        if (contractorAttribute.getTitle() != null && !contractorAttribute.getTitle().trim().equalsIgnoreCase("")) {
            viewLayout.tv_title.setVisibility(View.VISIBLE);
            viewLayout.tv_title.setText(contractorAttribute.getTitle());
        } else {
            viewLayout.tv_title.setText("");
            viewLayout.tv_title.setVisibility(View.GONE);
        }

        viewLayout.et_value.setText(contractorAttribute.getContractor_attribute_default_value());

        viewLayout.et_value.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // This comparison ignores letter case, so unlike prepareInputText a change of
                    // case alone is not saved.
                    if (!contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase(viewLayout.et_value.getText().toString())) {
                        contractorAttribute.setContractor_attribute_default_value("" + viewLayout.et_value.getText().toString());
                        contractorAttribute.setRequiredError(false);
                        contractorAttribute.setCost("0");
                        viewLayout.tv_error.setText("");
                        viewLayout.tv_error.setVisibility(View.GONE);
                        try {
                            // Whole numbers are clamped. With min 2, typing 1 stores and shows "2"
                            // and shows a toast. With max 5, typing 9 stores "5".
                            int val = Integer.parseInt(viewLayout.et_value.getText().toString());
                            if (contractorAttribute.getMin() != null && val < contractorAttribute.getMin()) {
                                contractorAttribute.setContractor_attribute_default_value("" + contractorAttribute.getMin());
                                viewLayout.et_value.setText(String.valueOf(contractorAttribute.getMin()));
                                String err = viewLayout.et_value.getContext().getString(R.string.minimum_value_for_s_is) + " " + contractorAttribute.getContractor_attribute_name() + " is " + contractorAttribute.getMin();
                                Toast.makeText(viewLayout.et_value.getContext(), err, Toast.LENGTH_LONG).show();
                            } else if (contractorAttribute.getMax() != null && contractorAttribute.getMax() > 0 && val > contractorAttribute.getMax()) {
                                contractorAttribute.setContractor_attribute_default_value("" + contractorAttribute.getMax());
                                viewLayout.et_value.setText(String.valueOf(contractorAttribute.getMax()));
                                String err = viewLayout.et_value.getContext().getString(R.string.minimum_value_for_s_is) + " " + contractorAttribute.getContractor_attribute_name() + " is " + contractorAttribute.getMax();
                                Toast.makeText(viewLayout.et_value.getContext(), err, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // Steps the value down by one, never to or below min.
        viewLayout.tvMin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                double cost = 0;

                try {
                    if (!viewLayout.et_value.getText().toString().equalsIgnoreCase("")) {
                        // Commas are removed before parsing, so "1,200" is read as 1200. Empty
                        // text or a parse failure leaves cost at 0.
                        cost = CustomerUtils.tokenizeNumber(viewLayout.et_value.getText().toString().replace(",", ""));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The current value is compared with min before stepping. With min 2, "3" becomes
                // "2", while "2" only shows the toast and stores nothing.
                if (contractorAttribute.getMin() != null && (cost <= contractorAttribute.getMin())) {
                    String err = viewLayout.et_value.getContext().getString(R.string.minimum_value_for_s_is) + " " + contractorAttribute.getContractor_attribute_name() + " is " + contractorAttribute.getMin();
                    Toast.makeText(viewLayout.et_value.getContext(), err, Toast.LENGTH_LONG).show();
                    return;
                }

                // The result is cut to a whole number, so with no min, "3.7" becomes 2.7 and is
                // shown as "2".
                if (cost >= 1) {

                    cost = cost - 1;

                    if (cost == 0) {
                        viewLayout.et_value.setText("0");
                        contractorAttribute.setContractor_attribute_default_value("0");
                    } else {
                        viewLayout.et_value.setText(String.format(Locale.US, "%d", (int) cost));
                        contractorAttribute.setContractor_attribute_default_value(String.format(Locale.US, "%d", (int) cost));
                    }
                } else {
                    viewLayout.et_value.setText("");
                    viewLayout.et_value.setHint("0.00");
                    contractorAttribute.setContractor_attribute_default_value("");
                }

                // The cursor is moved to the end of the new text so further typing appends.
                viewLayout.et_value.setSelection(viewLayout.et_value.getText().toString().length());

                contractorAttribute.setRequiredError(false);
                contractorAttribute.setCost("0");

                viewLayout.tv_error.setText("");
                viewLayout.tv_error.setVisibility(View.GONE);
            }
        });
        // Steps the value up by one. With max 5, "4" becomes "5" and "5" only shows the toast.
        // "4.5" becomes 5.5 and is shown as "5".
        viewLayout.tvPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                double cost = 0;

                try {
                    if (!viewLayout.et_value.getText().toString().equalsIgnoreCase("")) {
                        cost = CustomerUtils.tokenizeNumber(viewLayout.et_value.getText().toString().replace(",", ""));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (contractorAttribute.getMax() != null && contractorAttribute.getMax() > 0 && (cost >= contractorAttribute.getMax())) {
                    String err = viewLayout.et_value.getContext().getString(R.string.minimum_value_for_s_is) + " " + contractorAttribute.getContractor_attribute_name() + " is " + contractorAttribute.getMax();
                    Toast.makeText(viewLayout.et_value.getContext(), err, Toast.LENGTH_LONG).show();
                    return;
                }

                cost = cost + 1;

                if (cost == 0) {
                    viewLayout.et_value.setText("0");
                    contractorAttribute.setContractor_attribute_default_value("0");
                } else {
                    viewLayout.et_value.setText(String.format(Locale.US, "%d", (int) cost));
                    contractorAttribute.setContractor_attribute_default_value(String.format(Locale.US, "%d", (int) cost));
                }

                viewLayout.et_value.setSelection(viewLayout.et_value.getText().toString().length());

                contractorAttribute.setRequiredError(false);
                contractorAttribute.setCost("0");

                viewLayout.tv_error.setText("");
                viewLayout.tv_error.setVisibility(View.GONE);
            }
        });

        if (contractorAttribute.isRequiredError()) {
            viewLayout.tv_error.setVisibility(View.VISIBLE);
            viewLayout.tv_error.setText(MainApplication.sLastActivity.getResources().getString(R.string.required));
            viewLayout.tv_error.setTextColor(MainApplication.sLastActivity.getResources().getColor(R.color.color_deep_orange_accent_400));
        } else {
            if (contractorAttribute.getContractor_attribute_default_value() != null && !contractorAttribute.getContractor_attribute_default_value().isEmpty()) {
                if (contractorAttribute.getCost() != null && !contractorAttribute.getCost().trim().isEmpty() && !contractorAttribute.getCost().trim().equalsIgnoreCase("0")) {
                    if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                        viewLayout.tv_error.setVisibility(View.VISIBLE);
                        viewLayout.tv_error.setText(contractorAttribute.getCost());
                        viewLayout.tv_error.setTextColor(MainApplication.sLastActivity.getResources().getColor(R.color.color_gray_aaa));
                    } else {
                        viewLayout.tv_error.setVisibility(View.GONE);
                    }
                } else {
                    viewLayout.tv_error.setVisibility(View.GONE);
                }
            } else {

                viewLayout.tv_error.setVisibility(View.GONE);
            }
        }

        // The flag is shared with prepareInputText and prepareLongText, so whichever of the three
        // binds first registers the one keyboard listener for this adapter.
        if (keyboardListenerSet) {
            return;
        }
        keyboardListenerSet = true;
        KeyboardVisibilityEvent.setEventListener(MainApplication.sLastActivity, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                if (!isOpen) {
                    View v = MainApplication.sLastActivity.getWindow().getDecorView().findViewById(android.R.id.content);
                    v.clearFocus();
                    v.setFocusable(true);
                    v.setFocusableInTouchMode(true);
                }
            }
        });
    }

    /**
     * Binds a multi-line text row showing three to five lines. Stored text is run through
     * CustomerUtils.fromHtml for display, and edits are saved on focus loss.
     */
    private void prepareLongText(final ContractorAttribute contractorAttribute, final LongTextViewHolder viewLayout) {
        if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
            setTextWithExtraInfoImage(contractorAttribute, viewLayout.tv_label, contractorAttribute.getContractor_attribute_name());
        } else {
            viewLayout.tv_label.setText(contractorAttribute.getContractor_attribute_name());
            viewLayout.tv_label.setOnClickListener(null);
        }

        // Stored text may contain HTML and is rendered through fromHtml. On focus loss the plain
        // text is compared with the rendered stored value and saved back only when it differs.
        viewLayout.et_value.setText(CustomerUtils.fromHtml(contractorAttribute.getContractor_attribute_default_value()));
        // Line limits are set on every bind, because layout settings do not depend on the
        // attribute.
        viewLayout.et_value.setMaxLines(5);
        viewLayout.et_value.setMinLines(3);
        viewLayout.et_value.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // The stored value is rendered through fromHtml before comparing, so markup
                    // alone never counts as a change. Once the user edits, the plain text is
                    // stored in place of the original markup.
                    if (!CustomerUtils.fromHtml(contractorAttribute.getContractor_attribute_default_value()).toString().equals(viewLayout.et_value.getText().toString())) {
                        contractorAttribute.setContractor_attribute_default_value("" + viewLayout.et_value.getText().toString());
                        contractorAttribute.setRequiredError(false);
                        contractorAttribute.setCost("0");
                        viewLayout.tv_error.setText("");
                        viewLayout.tv_error.setVisibility(View.GONE);
                    }
                }
            }
        });

        if (contractorAttribute.isRequiredError()) {
            viewLayout.tv_error.setVisibility(View.VISIBLE);
            viewLayout.tv_error.setText(MainApplication.sLastActivity.getResources().getString(R.string.required));
            viewLayout.tv_error.setTextColor(MainApplication.sLastActivity.getResources().getColor(R.color.color_deep_orange_accent_400));
        } else {
            if (contractorAttribute.getContractor_attribute_default_value() != null && !contractorAttribute.getContractor_attribute_default_value().isEmpty()) {
                if (contractorAttribute.getCost() != null && !contractorAttribute.getCost().trim().isEmpty() && !contractorAttribute.getCost().trim().equalsIgnoreCase("0")) {
                    if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                        viewLayout.tv_error.setVisibility(View.VISIBLE);
                        viewLayout.tv_error.setText(contractorAttribute.getCost());
                        viewLayout.tv_error.setTextColor(MainApplication.sLastActivity.getResources().getColor(R.color.color_gray_aaa));

                    } else {
                        viewLayout.tv_error.setVisibility(View.GONE);
                    }
                } else {
                    viewLayout.tv_error.setVisibility(View.GONE);
                }
            } else {

                viewLayout.tv_error.setVisibility(View.GONE);
            }
        }

        // The same shared flag as in the other text binders, so no second keyboard listener is
        // added.
        if (keyboardListenerSet) {
            return;
        }
        keyboardListenerSet = true;
        KeyboardVisibilityEvent.setEventListener(MainApplication.sLastActivity, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                if (!isOpen) {
                    View v = MainApplication.sLastActivity.getWindow().getDecorView().findViewById(android.R.id.content);
                    v.clearFocus();
                    v.setFocusable(true);
                    v.setFocusableInTouchMode(true);
                }
            }
        });
    }

    /**
     * Appends an info icon to a label and makes the whole label open ExtraInfoDialog for the
     * attribute. The icon is drawn 15 dp square, converted with CustomerUtils.dp2pxInt.
     */
    private void setTextWithExtraInfoImage(final ContractorAttribute contractorAttribute, final TextView textView, String name) {
        try {
            Drawable d = ContextCompat.getDrawable(MainApplication.sLastActivity, R.drawable.ic_info_blue_24dp);
            if (d != null) {
                d.setBounds(0, 0, CustomerUtils.dp2pxInt(15), CustomerUtils.dp2pxInt(15));
            }
            int strLength = name.length();
            SpannableString sb = new SpannableString(name + "    "); // space added before the image to replace
            ImageSpan span = new ImageSpan(d);
            // The span covers the second space after the name, leaving one space as a gap. For
            // example, "Size" has length 4, so the text is "Size" plus four spaces and the icon
            // replaces index 5.
            sb.setSpan(span, strLength + 1, strLength + 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            textView.setText(sb);
            // The click area is the whole label, not only the icon. The binders that skip the icon
            // remove this listener again.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ExtraInfoDialog.getInstance(contractorAttribute).show(MainApplication.sLastActivity.getSupportFragmentManager(), "ExtraInfoDialog");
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
     * Holds a label, an error line and a nested list for multi-select values. Nested scrolling is
     * off so the outer list does the scrolling, and the inner list uses the adapter's shared pool.
     */
    private class SetMultiSelectViewHolder extends RecyclerView.ViewHolder {

        RecyclerView lv_multi;
        TextView tv_dynamic;
        TextView tv_error;
        LinearLayout ll_dynamic_check_box;
        LinearLayout llContainer;

        private SetMultiSelectViewHolder(View itemView) {
            super(itemView);
            this.lv_multi = (RecyclerView) itemView.findViewById(R.id.lv_multi);
            this.lv_multi.setNestedScrollingEnabled(false);
            this.lv_multi.setHasFixedSize(true);
            this.lv_multi.setRecycledViewPool(viewPool);
            this.lv_multi.setVisibility(View.VISIBLE);
            this.tv_dynamic = (TextView) itemView.findViewById(R.id.tv_dynamic);
            this.tv_error = (TextView) itemView.findViewById(R.id.tv_error);
            this.ll_dynamic_check_box = (LinearLayout) itemView.findViewById(R.id.ll_dynamic_check_box);
            // The layout's check-box container is always hidden in this row, and the nested list
            // shows the values.
            this.ll_dynamic_check_box.setVisibility(View.GONE);

            llContainer = itemView.findViewById(R.id.llContainer);
            llContainer.setBackgroundColor(ContextCompat.getColor(MainApplication.sContext, R.color.color_white));
            tv_dynamic.setBackgroundColor(ContextCompat.getColor(MainApplication.sContext, R.color.color_white));
        }
    }

    /**
     * Holds both the spinner block and the nested dropdown list. prepareDropdown shows one of them
     * per attribute, and the nested list uses the shared pool.
     */
    private class EnumDropdownViewHolder extends RecyclerView.ViewHolder {
        TextView tv_dynamic;
        Spinner spinner;
        TextView tv_error;
        LinearLayout ll_spinner;
        RecyclerView lv_dropdown;
        LinearLayout llContainer;

        private EnumDropdownViewHolder(View itemView) {
            super(itemView);
            this.lv_dropdown = (RecyclerView) itemView.findViewById(R.id.lv_dropdown);
            this.lv_dropdown.setNestedScrollingEnabled(false);
            this.lv_dropdown.setHasFixedSize(true);
            this.lv_dropdown.setRecycledViewPool(viewPool);
            this.ll_spinner = (LinearLayout) itemView.findViewById(R.id.ll_spinner);
            this.spinner = (Spinner) itemView.findViewById(R.id.sp_dynamic);
            this.spinner.setFocusable(true);
            this.tv_error = (TextView) itemView.findViewById(R.id.tv_error);
            this.tv_dynamic = (TextView) itemView.findViewById(R.id.tv_dynamic);
            this.tv_dynamic.setTextColor(ContextCompat.getColor(MainApplication.sContext, R.color.color_gray_999));

            llContainer = itemView.findViewById(R.id.llContainer);
            llContainer.setBackgroundColor(ContextCompat.getColor(MainApplication.sContext, R.color.color_white));
        }
    }

    /**
     * Uses the same button id as DateViewHolder, because both are inflated from the button layout.
     */
    private class TimeViewHolder extends RecyclerView.ViewHolder {
        Button tvTimePicker;
        TextView txtView;
        TextView tv_error;
        LinearLayout llContainer;

        private TimeViewHolder(View itemView) {
            super(itemView);
            this.tvTimePicker = (Button) itemView.findViewById(R.id.tv_date_time_picker);
            this.tvTimePicker.setFocusable(true);
            this.txtView = (TextView) itemView.findViewById(R.id.tv_dynamic);
            this.tv_error = (TextView) itemView.findViewById(R.id.tv_error);
            llContainer = itemView.findViewById(R.id.llContainer);
            llContainer.setBackgroundColor(ContextCompat.getColor(MainApplication.sContext, R.color.color_white));
        }
    }

    private class DateViewHolder extends RecyclerView.ViewHolder {
        Button tvDatePicker;
        TextView txtView;
        TextView tv_error;
        LinearLayout llContainer;

        private DateViewHolder(View itemView) {
            super(itemView);
            this.tvDatePicker = (Button) itemView.findViewById(R.id.tv_date_time_picker);
            this.tvDatePicker.setFocusable(true);
            this.txtView = (TextView) itemView.findViewById(R.id.tv_dynamic);
            this.tv_error = (TextView) itemView.findViewById(R.id.tv_error);
            llContainer = itemView.findViewById(R.id.llContainer);
            llContainer.setBackgroundColor(ContextCompat.getColor(MainApplication.sContext, R.color.color_white));
        }
    }

    /**
     * cbDynamic is a SwitchCompat. The extra-info view is a separate image instead of an icon span
     * in the title.
     */
    private class CheckboxViewHolder extends RecyclerView.ViewHolder {
        SwitchCompat cbDynamic;
        TextView tv_error, tv_title;
        ImageView tv_extra_info;
        LinearLayout llContainer;

        private CheckboxViewHolder(View itemView) {
            super(itemView);
            this.cbDynamic = (SwitchCompat) itemView.findViewById(R.id.cb_dynamic);
            this.cbDynamic.setFocusable(true);
            this.tv_error = (TextView) itemView.findViewById(R.id.tv_error);
            this.tv_title = (TextView) itemView.findViewById(R.id.tv_title);
            this.tv_extra_info = (ImageView) itemView.findViewById(R.id.tv_extra_info);
            llContainer = itemView.findViewById(R.id.llContainer);
            llContainer.setBackgroundColor(ContextCompat.getColor(MainApplication.sContext, R.color.color_white));
        }
    }

    /**
     * The TextInputLayout in the long-text layout is hidden and the bare EditText is shown, with a
     * separate label above it.
     */
    private class LongTextViewHolder extends RecyclerView.ViewHolder {
        TextView tv_label;
        TextInputLayout tilEditTextView;
        EditText et_value;
        TextView tv_error;
        LinearLayout llContainer;

        private LongTextViewHolder(View itemView) {
            super(itemView);
            this.tv_label = (TextView) itemView.findViewById(R.id.tv_label);
            this.tilEditTextView = (TextInputLayout) itemView.findViewById(R.id.til_dynamic_edit_long);
            this.tilEditTextView.setVisibility(View.GONE);
            this.et_value = (EditText) itemView.findViewById(R.id.et_value);
            this.et_value.setVisibility(View.VISIBLE);
            this.et_value.setFocusable(true);
            this.tv_error = (TextView) itemView.findViewById(R.id.tv_error);
            this.tv_label.setVisibility(View.VISIBLE);

            llContainer = itemView.findViewById(R.id.llContainer);
            llContainer.setBackgroundColor(ContextCompat.getColor(MainApplication.sContext, R.color.color_white));
        }
    }

    /**
     * Holds the stepper row's views. The value container is focusable and clickable so a tap
     * anywhere on it moves input to the EditText.
     */
    private class NewInputTextViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_label;
        private IconTextView tvMin;
        private IconTextView tvPlus;
        private EditText et_value;
        private TextView tv_title;
        private TextView tv_error;
        private LinearLayout ll_value;
        ViewGroup llContainer;

        private NewInputTextViewHolder(View itemView) {
            super(itemView);
            this.tv_label = (TextView) itemView.findViewById(R.id.tv_label);
            this.tvMin = (IconTextView) itemView.findViewById(R.id.tv_min);
            this.tvPlus = (IconTextView) itemView.findViewById(R.id.tv_plus);
            this.et_value = (EditText) itemView.findViewById(R.id.et_value);
            this.tv_title = (TextView) itemView.findViewById(R.id.tv_title);
            this.tv_error = (TextView) itemView.findViewById(R.id.tv_error);
            this.ll_value = (LinearLayout) itemView.findViewById(R.id.ll_value);
            llContainer = itemView.findViewById(R.id.llContainer);
            llContainer.setBackgroundColor(ContextCompat.getColor(MainApplication.sContext, R.color.color_white));
            this.ll_value.setFocusable(true);
            this.ll_value.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Focus moves from the container to the EditText with the cursor at the end.
                    // Then the keyboard is shown through CustomerUtils.showMyKeyboard.
                    ll_value.clearFocus();
                    et_value.requestFocus();
                    et_value.setSelection(et_value.getText().toString().length());
                    CustomerUtils.showMyKeyboard();
                }
            });
        }
    }

    /**
     * Like LongTextViewHolder, it hides the TextInputLayout and shows the bare EditText with a
     * separate label.
     */
    private class InputTextViewHolder extends RecyclerView.ViewHolder {
        TextInputLayout tilEditTextView;
        EditText et_value;
        int defaultInputType;
        private TextView tv_label;
        private TextView tv_error;
        LinearLayout llContainer;

        private InputTextViewHolder(View itemView) {
            super(itemView);
            this.tilEditTextView = (TextInputLayout) itemView.findViewById(R.id.til_dynamic_edit);
            this.tilEditTextView.setVisibility(View.GONE);
            this.et_value = (EditText) itemView.findViewById(R.id.et_value);
            // Captured before any bind changes it, so prepareInputText can restore the layout's
            // own input type after a price attribute switched this EditText to decimal input.
            this.defaultInputType = this.et_value.getInputType();
            this.et_value.setVisibility(View.VISIBLE);
            this.et_value.setFocusable(true);
            this.tv_label = (TextView) itemView.findViewById(R.id.tv_label);
            this.tv_label.setVisibility(View.VISIBLE);
            this.tv_error = (TextView) itemView.findViewById(R.id.tv_error);

            llContainer = itemView.findViewById(R.id.llContainer);
            llContainer.setBackgroundColor(ContextCompat.getColor(MainApplication.sContext, R.color.color_white));
        }
    }
}
