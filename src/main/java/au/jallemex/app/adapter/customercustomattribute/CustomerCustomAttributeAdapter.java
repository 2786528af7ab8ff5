/*
 * Renders a list of ContractorAttribute custom fields as editable form rows in a RecyclerView, and
 * writes every user edit straight back into those same attribute objects. getItemViewType maps
 * each attribute's type (and, for text input, its isNew flag) to an int code. onCreateViewHolder
 * inflates the matching layout and holder, and onBindViewHolder sends the row to a prepare method
 * that fills it, attaches listeners and uses tv_error to show either a "required" message or the
 * billed cost. The switches in those methods must stay in step, because binding casts the holder
 * to the class the view type produced. Dropdown and multi-select rows for new attributes are
 * handed to nested adapters that share one view pool.
 */
package au.jallemex.app.adapter.customercustomattribute;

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

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.customer.adapter.NewDropDownCustomerCustomFieldsAdapter;
import au.jallemex.customer.adapter.NewMultiSelectAddEditCustomerCustomAttributesAdapter;
import au.jallemex.customer.dialog.ExtraInfoDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

public class CustomerCustomAttributeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Shared by the nested RecyclerViews of dropdown and multi-select rows, so their child rows
     * can be recycled across different outer items instead of each nested list keeping its own
     * pool.
     */
    private final RecyclerView.RecycledViewPool viewPool;
    private Context context;
    /**
     * The caller's list is stored by reference and is never copied. Bind code changes the
     * ContractorAttribute objects in it (values, required flag, cost, selections), so whoever
     * holds the list reads the edited form state from it.
     */
    private ArrayList<ContractorAttribute> customerCustomAttribute;
    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder. UNKNOWN
     * covers attribute types with no dedicated row, and those rows are shown as long text.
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
     * Text-input attributes flagged isNew get this separate code, so they receive the stepper
     * layout with minus and plus buttons instead of the plain text field.
     */
    private int TEXT_INPUT_NEW = 8;
    /**
     * Set once the keyboard-close listener has been registered, so later binds do not add another.
     */
    private boolean keyboardListenerSet = false;


    public CustomerCustomAttributeAdapter(Context context, ArrayList<ContractorAttribute> customerCustomAttribute) {
        this.context = context;
        this.customerCustomAttribute = customerCustomAttribute;
        // One pool per adapter instance, created in the constructor before any holder exists, so
        // nested lists can attach it in their own constructors.
        viewPool = new RecyclerView.RecycledViewPool();
    }

    /**
     * Inflates the layout for the view type, using MainApplication.sLastActivity as the inflater
     * context, and wraps it in the holder class that onBindViewHolder will cast to. UNKNOWN and
     * any unrecognised code both fall back to the long text layout. This matches the default
     * branch of onBindViewHolder, which also expects a LongTextViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        RecyclerView.ViewHolder mHolder = null;
        if (viewType == UNKNOWN) {
            v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.attribute_item_edit_text_long, parent, false);
            mHolder = new LongTextViewHolder(v);
        } else if (viewType == LONG_TEXT) {
            v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.attribute_item_edit_text_long, parent, false);
            mHolder = new LongTextViewHolder(v);
        } else if (viewType == CHECKBOX) {
            v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.attribute_item_check_box, parent, false);
            mHolder = new CheckboxViewHolder(v);
        } else if (viewType == DATE) {
            v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.attribute_item_button, parent, false);
            mHolder = new DateViewHolder(v);
        } else if (viewType == TIME) {
            v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.attribute_item_button, parent, false);
            mHolder = new TimeViewHolder(v);
        } else if (viewType == TEXT_INPUT) {
            v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.attribute_item_edit_text, parent, false);
            mHolder = new InputTextViewHolder(v);

        } else if (viewType == TEXT_INPUT_NEW) {
            v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.attribute_item_edit_text_new, parent, false);
            mHolder = new NewInputTextViewHolder(v);
        } else if (viewType == ENUM_DROPDOWN) {
            v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.attribute_item_spenner, parent, false);
            mHolder = new EnumDropdownViewHolder(v);
        } else if (viewType == SET_MULTISELECT) {
            v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.attribute_item_multi, parent, false);
            mHolder = new SetMultiSelectViewHolder(v);
        } else {
            v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.attribute_item_edit_text_long, parent, false);
            mHolder = new LongTextViewHolder(v);
        }
        return mHolder;
    }

    /**
     * Looks up the attribute for the position and passes it to the prepare method for its type.
     * The casts depend on getItemViewType having returned the matching code for the same position,
     * so a new attribute type must be added to getItemViewType, onCreateViewHolder and this switch
     * together. text_input is split on isNew exactly as getItemViewType splits it, and
     * Enum/dropdown and set/multiselect each share one path.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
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
            case text_input:
                if (contractorAttribute.isNew()) {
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
                prepareMulti(contractorAttribute, (SetMultiSelectViewHolder) holder);
                break;
            default:
                prepareLongText(contractorAttribute, (LongTextViewHolder) holder);
                break;
        }
    }

    /**
     * Derives the row code from the attribute type. For example, a text_input attribute with isNew
     * true returns TEXT_INPUT_NEW (8), one with isNew false returns TEXT_INPUT (5), and any type
     * not listed returns UNKNOWN (0).
     */
    @Override
    public int getItemViewType(int position) {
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
            case set:
            case multiselect:
                return SET_MULTISELECT;
            default:
                return UNKNOWN;
        }
    }

    @Override
    public int getItemCount() {
        // One row per attribute; an empty list shows no rows.
        return customerCustomAttribute.size();
    }

    /**
     * Fills a single-choice row. New attributes get a nested list driven by
     * NewDropDownCustomerCustomFieldsAdapter, which receives tv_error so it can update the message
     * itself. Other attributes get a Spinner whose choice replaces the attribute's selected-value
     * list. Both paths end with the shared required/cost display.
     */
    private void prepareDropdown(final ContractorAttribute contractorAttribute, final EnumDropdownViewHolder viewLayout) {
        // A non-blank extra info text turns the label into one with a tappable info icon.
        // Otherwise the plain name is shown and any click listener left by a recycled row is
        // removed.
        if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
            setTextWithExtraInfoImage(contractorAttribute, viewLayout.tv_dynamic, contractorAttribute.getContractor_attribute_name());
        } else {
            viewLayout.tv_dynamic.setText(contractorAttribute.getContractor_attribute_name());
            viewLayout.tv_dynamic.setOnClickListener(null);
        }
        // Exactly one of the nested list and the spinner container is made visible, because the
        // holder may have been used before for the other kind of attribute.
        if (contractorAttribute.isNew()) {
            viewLayout.lv_dropdown.setVisibility(View.VISIBLE);
            viewLayout.ll_spinner.setVisibility(View.GONE);
            NewDropDownCustomerCustomFieldsAdapter customerCustomFieldsAdapter = new NewDropDownCustomerCustomFieldsAdapter(contractorAttribute, viewLayout.tv_error);
            viewLayout.lv_dropdown.setLayoutManager(new LinearLayoutManager(MainApplication.sLastActivity));
            viewLayout.lv_dropdown.setAdapter(customerCustomFieldsAdapter);
        } else {
            viewLayout.ll_spinner.setVisibility(View.VISIBLE);
            viewLayout.lv_dropdown.setVisibility(View.GONE);
            // Works on a copy, so the placeholder entries added below never reach the attribute's
            // own list of values.
            ArrayList<ContractorAttributeListValue> contractorAttributeListValueList = new ArrayList<>();
            if (contractorAttribute.getContractorAttributeListValue() != null && !contractorAttribute.getContractorAttributeListValue().isEmpty()) {
                contractorAttributeListValueList.addAll(contractorAttribute.getContractorAttributeListValue());
            }

            // Finds the position of the selected value in the copy. A result of -1 means nothing
            // is selected or the selection is not among the values. With several selected values,
            // each pass overwrites the result, so the last one decides. indexOf relies on
            // ContractorAttributeListValue equality.
            int selectedValuePosition = -1;
            if (!contractorAttributeListValueList.isEmpty() && contractorAttribute.getContractorAttributeSelectedListValue() != null && !contractorAttribute.getContractorAttributeSelectedListValue().isEmpty()) {
                for (ContractorAttributeListValue contractorAttributeListValue : contractorAttribute.getContractorAttributeSelectedListValue()) {
                    selectedValuePosition = contractorAttributeListValueList.indexOf(contractorAttributeListValue);
                }
            }

            // With no values at all, a blank entry is added so the spinner still has one real item
            // ahead of the trailing placeholder.
            if (contractorAttributeListValueList.isEmpty()) {
                ContractorAttributeListValue contractorAttributeListValue = new ContractorAttributeListValue();
                contractorAttributeListValue.setAttribute_value("");
                contractorAttributeListValueList.add(contractorAttributeListValue);
            }
            // Trailing placeholder entry, hidden by the adapter's reduced count
            {
                ContractorAttributeListValue contractorAttributeListValue = new ContractorAttributeListValue();
                contractorAttributeListValue.setAttribute_value("  ");
                contractorAttributeListValueList.add(contractorAttributeListValue);
            }
            // The spinner adapter leaves the placeholder out of its count. Example: three values
            // plus the placeholder make four items and getCount returns 3. The dropdown then lists
            // positions 0 to 2, while position 3 can still be selected in code to show an empty
            // field.
            final ArrayAdapter<ContractorAttributeListValue> spinnerAdapter = new ArrayAdapter<ContractorAttributeListValue>(MainApplication.sLastActivity, R.layout.row_customer_custom_attribute_spinner, R.id.tv_title) {
                @Override
                public int getCount() {
                    return super.getCount() - 1;
                }

                // When the closed spinner shows the placeholder position, which equals getCount(),
                // its text and hint are blanked so the field looks empty.
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);

                    if (position == getCount()) {
                        ((TextView) v.findViewById(R.id.tv_title)).setText("");
                        ((TextView) v.findViewById(R.id.tv_title)).setHint("");
                    }

                    return v;
                }
            };
            spinnerAdapter.addAll(contractorAttributeListValueList);
            spinnerAdapter.setDropDownViewResource(R.layout.row_service_spinner_dropdown);
            viewLayout.spinner.setAdapter(spinnerAdapter);
            // With no matching selection, the last index of the copy (the placeholder) is chosen.
            // In the four-item example that is 3, which equals getCount() and so shows blank.
            int spinnerSelection = selectedValuePosition == -1 ? contractorAttributeListValueList.size() - 1 : selectedValuePosition;

            viewLayout.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                // A real position replaces the selected list with that one value and clears the
                // error, but only when it is not already selected, so re-reporting the current
                // choice changes nothing. Choosing the placeholder position empties the selection.
                // Both branches expect the selected-value list to be non-null.
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    ArrayList<ContractorAttributeListValue> contractorAttributeListValueArrayList = new ArrayList<>();

                    if (position != spinnerAdapter.getCount()) {
                        if (!contractorAttribute.getContractorAttributeSelectedListValue().contains(spinnerAdapter.getItem(position))) {
                            viewLayout.tv_error.setText("");
                            viewLayout.tv_error.setVisibility(View.GONE);
                            contractorAttribute.getContractorAttributeSelectedListValue().clear();
                            contractorAttribute.setRequiredError(false);
                            contractorAttribute.getContractorAttributeSelectedListValue().add(spinnerAdapter.getItem(position));
                        }
                    } else if (!contractorAttribute.getContractorAttributeSelectedListValue().isEmpty()) {
                        contractorAttribute.getContractorAttributeSelectedListValue().clear();
                    }
                }

                // Only hides the keyboard; the stored selection is left as it is.
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    Utils.hideMyKeyboard(viewLayout.ll_spinner);
                }

            });
            viewLayout.spinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Hides the keyboard on any touch of the spinner. Returning false lets the
                    // spinner still handle the touch and open its dropdown.
                    Utils.hideMyKeyboard(v);
                    return false;
                }
            });
            // Applied after the listener is attached, so the selection set here is reported to the
            // same handler. For an existing choice the handler finds the value already selected
            // and leaves the model unchanged.
            viewLayout.spinner.setSelection(spinnerSelection);
        }

        // tv_error doubles as a cost line. A pending required error shows the "required" string in
        // orange. Otherwise, a selected value whose cost is neither blank nor "0" shows that cost
        // in gray, but only when a user is logged in and has show_billing_info_for_fieldworker
        // set. Every other case hides it. With several selected values, each pass overwrites the
        // view, so the last value decides.
        if (contractorAttribute.isRequiredError()) {
            viewLayout.tv_error.setVisibility(View.VISIBLE);
            viewLayout.tv_error.setText(MainApplication.sLastActivity.getResources().getString(R.string.required));
            viewLayout.tv_error.setTextColor(MainApplication.sLastActivity.getResources().getColor(R.color.color_deep_orange_accent_400));
        } else {
            if (contractorAttribute.getContractorAttributeSelectedListValue() != null && !contractorAttribute.getContractorAttributeSelectedListValue().isEmpty()) {
                for (ContractorAttributeListValue contractorAttributeListValue : contractorAttribute.getContractorAttributeSelectedListValue()) {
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
     * Fills a multi-select row by passing the options to a nested adapter chosen by isNew. The
     * adapter gets the attribute and tv_error so it can manage the selection and the message. The
     * label and nested adapter are set only when the attribute has a list of values, while the
     * required message is handled for every non-null attribute. Any exception is printed and
     * reported to Crashlytics instead of crashing the bind.
     */
    private void prepareMulti(ContractorAttribute contractorAttribute, SetMultiSelectViewHolder viewLayout) {
        try {
            if (contractorAttribute != null) {
                if (contractorAttribute.getContractorAttributeListValue() != null) {
                    {
                        // Same label rule as the dropdown: a non-blank extra info text adds the
                        // info icon, which opens ExtraInfoDialog on tap.
                        if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
                            setTextWithExtraInfoImage(contractorAttribute, viewLayout.tv_dynamic, contractorAttribute.getContractor_attribute_name());
                        } else {
                            viewLayout.tv_dynamic.setText(contractorAttribute.getContractor_attribute_name());
                            viewLayout.tv_dynamic.setOnClickListener(null);
                        }
                        if (contractorAttribute.isNew()) {
                            NewMultiSelectAddEditCustomerCustomAttributesAdapter multiSelectAddEditCustomerCustomAttributesAdapter = new NewMultiSelectAddEditCustomerCustomAttributesAdapter(contractorAttribute, viewLayout.tv_error);
                            // A fresh layout manager and adapter are installed on each bind, so a
                            // recycled holder never keeps options from its previous attribute.
                            viewLayout.lv_multi.setLayoutManager(new LinearLayoutManager(MainApplication.sLastActivity));
                            viewLayout.lv_multi.setAdapter(multiSelectAddEditCustomerCustomAttributesAdapter);
                        } else {
                            MultiSelectAddEditCustomerCustomAttributesAdapter multiSelectAddEditCustomerCustomAttributesAdapter = new MultiSelectAddEditCustomerCustomAttributesAdapter(contractorAttribute, viewLayout.tv_error);
                            viewLayout.lv_multi.setLayoutManager(new LinearLayoutManager(MainApplication.sLastActivity));
                            viewLayout.lv_multi.setAdapter(multiSelectAddEditCustomerCustomAttributesAdapter);
                        }
                    }
                }
                // Unlike the other rows, this one never shows a cost; tv_error is either the
                // required message or hidden.
                if (contractorAttribute.isRequiredError()) {
                    viewLayout.tv_error.setVisibility(View.VISIBLE);
                    viewLayout.tv_error.setText(MainApplication.sLastActivity.getResources().getString(R.string.required));
                    viewLayout.tv_error.setTextColor(MainApplication.sLastActivity.getResources().getColor(R.color.color_deep_orange_accent_400));
                } else {
                    viewLayout.tv_error.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Binds a switch row whose value is stored as "1" for on and "0" for off. It has a separate
     * info icon that opens ExtraInfoDialog, and the shared required/cost line.
     */
    private void prepareCheckBox(final ContractorAttribute contractorAttribute, final CheckboxViewHolder viewLayout) {
        // The previous listener is removed before setChecked, so restoring the state of a recycled
        // switch during bind does not run it; the listener is attached afterwards.
        viewLayout.cbDynamic.setOnCheckedChangeListener(null);
        // Any value other than "1" (ignoring case), including null or "0", binds as off.
        if (contractorAttribute.getContractor_attribute_default_value() != null && contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("1")) {
            viewLayout.cbDynamic.setChecked(true);
        } else {
            viewLayout.cbDynamic.setChecked(false);
        }
        viewLayout.cbDynamic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                viewLayout.cbDynamic.requestFocus();
                contractorAttribute.setContractor_attribute_default_value(isChecked ? "1" : "0");
                contractorAttribute.setRequiredError(false);
                if (!contractorAttribute.isRequiredError()) {
                    // The message is cleared only when there is no cost to show; otherwise
                    // tv_error keeps its current text until the next bind.
                    if (contractorAttribute.getCost() == null || contractorAttribute.getCost().isEmpty() || contractorAttribute.getCost().equalsIgnoreCase("0")) {
                        viewLayout.tv_error.setText("");
                        viewLayout.tv_error.setVisibility(View.GONE);
                    }
                }
            }
        });

        // The info icon is shown only for a non-blank extra info text. It opens ExtraInfoDialog
        // with this attribute, and failures are printed and reported instead of thrown.
        if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
            viewLayout.tv_extra_info.setVisibility(View.VISIBLE);
            viewLayout.tv_extra_info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ExtraInfoDialog extraInfoDialog = ExtraInfoDialog.getInstance(contractorAttribute);
                        extraInfoDialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), "ExtraInfoDialog");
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
        // Same display rule as the dropdown: required in orange; otherwise a cost other than blank
        // or "0" in gray when the logged-in user may see billing info; otherwise hidden. A cost is
        // considered only when the stored value is non-empty.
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
     * Binds a date row whose value is stored as text in the Utils.sdfDayDate format. The button
     * shows that text and opens a DatePickerDialog whose result is formatted back into it.
     */
    private void prepareDate(final ContractorAttribute contractorAttribute, final DateViewHolder viewLayout) {
        String label = contractorAttribute.getContractor_attribute_name();
        // A null value is read as an empty text, so the trim checks below never call a method on
        // null and treat it as blank.
        String dateLabel = contractorAttribute.getContractor_attribute_default_value() != null ? contractorAttribute.getContractor_attribute_default_value() : "";

        // A blank value, or the literal text "date" (trimmed, any case), is replaced by today's
        // date and written back with the required flag cleared. The model then already holds what
        // the button shows before the user touches it.
        if (dateLabel.trim().equalsIgnoreCase("") || dateLabel.trim().equalsIgnoreCase("date")) {
            dateLabel = Utils.sdfDayDate.format(new Date());
            contractorAttribute.setRequiredError(false);
            contractorAttribute.setContractor_attribute_default_value(dateLabel);
        }

        // Extra info adds the tappable info icon to the label.
        if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
            setTextWithExtraInfoImage(contractorAttribute, viewLayout.txtView, label);
        } else {
            viewLayout.txtView.setText(label);
            viewLayout.txtView.setOnClickListener(null);
        }
        viewLayout.tvDatePicker.setText(dateLabel);
        viewLayout.txtView.setVisibility(View.VISIBLE);
        viewLayout.tvDatePicker.setVisibility(View.VISIBLE);
        viewLayout.tvDatePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the picker from the date on the button. Text that fails to parse is
                // reported, and the picker opens on today instead.
                Date myDate = new Date();
                try {
                    myDate = Utils.sdfDayDate.parse(viewLayout.tvDatePicker.getText().toString());
                    // Date.getYear counts from 1900, so 70 means a parsed date in 1970, the epoch
                    // year; such a date is also replaced by today.
                    if(myDate.getYear() == 70){
                        myDate = new Date();
                    }
                } catch (ParseException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

                DatePickerDialog datePickerDialog = new DatePickerDialog(MainApplication.sLastActivity,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                  int dayOfMonth) {
                                // Passes the picker's values to the Date constructor, which takes
                                // the year minus 1900 and the same zero-based month the picker
                                // reports. The opening call below does the reverse with getYear()
                                // + 1900.
                                Date date = new Date(year - 1900, monthOfYear, dayOfMonth);
                                String dateStr = Utils.sdfDayDate.format(date);

                                viewLayout.tvDatePicker.setText(dateStr);
                                contractorAttribute.setRequiredError(false);
                                // A picked date clears the required flag and resets the cost to
                                // "0", so no gray cost line is shown for this row on later binds.
                                contractorAttribute.setContractor_attribute_default_value(dateStr);
                                contractorAttribute.setCost("0");
                                if (!contractorAttribute.isRequiredError()) {
                                    viewLayout.tv_error.setText("");
                                    viewLayout.tv_error.setVisibility(View.GONE);
                                }
                            }
                        }, myDate.getYear() + 1900, myDate.getMonth(), myDate.getDate());
                datePickerDialog.show();
            }
        });
        // Same required/cost display as the other rows.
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
     * Binds a time row the same way as the date row. The time is stored as text in the
     * Utils.sdfTime12Hours format and edited through a TimePickerDialog.
     */
    private void prepareTime(final ContractorAttribute contractorAttribute, final TimeViewHolder viewLayout) {
        String label = contractorAttribute.getContractor_attribute_name();
        String selectedTime = contractorAttribute.getContractor_attribute_default_value() != null ? contractorAttribute.getContractor_attribute_default_value() : "";
        // The empty test here is not trimmed. Only an exactly empty value, or the word "time"
        // (trimmed, any case), is replaced by the current time, which is then written back with
        // the required flag cleared.
        if (selectedTime.equalsIgnoreCase("") || selectedTime.trim().equalsIgnoreCase("time")) {
            selectedTime = Utils.sdfTime12Hours.format(new Date());
            contractorAttribute.setRequiredError(false);
            contractorAttribute.setContractor_attribute_default_value(selectedTime);
        }

        if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
            setTextWithExtraInfoImage(contractorAttribute, viewLayout.txtView, label);
        } else {
            viewLayout.txtView.setText(label);
            viewLayout.txtView.setOnClickListener(null);
        }

        viewLayout.tvTimePicker.setText(selectedTime);
        viewLayout.txtView.setVisibility(View.VISIBLE);
        viewLayout.tvTimePicker.setVisibility(View.VISIBLE);
        viewLayout.tvTimePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the shown text fails to parse, the failure is reported and the dialog opens
                // on the current time.
                Date myDate = new Date();
                try {
                    myDate = Utils.sdfTime12Hours.parse(viewLayout.tvTimePicker.getText().toString());
                } catch (ParseException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                TimePickerDialog mTimePicker = new TimePickerDialog(MainApplication.sLastActivity, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        Calendar calendar = Calendar.getInstance();
                        // Year, month and day are set to 0 because only the hour and minute matter
                        // here; the chosen hour and minute are then formatted with sdfTime12Hours
                        // for both the button and the stored value.
                        calendar.set(0, 0, 0, selectedHour, selectedMinute);
                        viewLayout.tvTimePicker.setText(Utils.sdfTime12Hours.format(calendar.getTime()));
                        // As with dates, a picked time clears the required flag and resets the
                        // cost to "0".
                        contractorAttribute.setRequiredError(false);
                        contractorAttribute.setContractor_attribute_default_value(Utils.sdfTime12Hours.format(calendar.getTime()));
                        contractorAttribute.setCost("0");
                        if (!contractorAttribute.isRequiredError()) {
                            viewLayout.tv_error.setText("");
                            viewLayout.tv_error.setVisibility(View.GONE);
                        }
                    }
                }, myDate.getHours(), myDate.getMinutes(), true);//Yes 24 hour time

                mTimePicker.show();
            }
        });
        // Same required/cost display as the other rows.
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
     * Binds a single-line text row. Typed text is committed to the attribute only when the field
     * loses focus.
     */
    private void prepareInputText(final ContractorAttribute contractorAttribute, final InputTextViewHolder viewLayout) {
        // Price attributes switch the field to a numeric keyboard that allows a decimal point.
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
        viewLayout.et_value.setText(contractorAttribute.getContractor_attribute_default_value());
        viewLayout.et_value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Commits on focus loss when the text differs from the stored value, a change of
            // letter case included. A null stored value counts as empty. Saving clears the
            // required flag and message and resets the cost to "0".
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String storedValue = contractorAttribute.getContractor_attribute_default_value() != null ? contractorAttribute.getContractor_attribute_default_value() : "";
                if (!hasFocus && !storedValue.equals(viewLayout.et_value.getText().toString())) {
                    contractorAttribute.setContractor_attribute_default_value("" + viewLayout.et_value.getText().toString());
                    contractorAttribute.setRequiredError(false);
                    contractorAttribute.setCost("0");
                    viewLayout.tv_error.setText("");
                    viewLayout.tv_error.setVisibility(View.GONE);
                }
            }
        });

        // Same required/cost display as the other rows.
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

        // Registers a keyboard listener on the current activity once per adapter, on the first
        // bind of a text row.
        // When the keyboard closes, focus is cleared from the activity's content root, which takes
        // focus off the edited field. That fires the focus listener above, which commits the text,
        // so text typed before the keyboard is dismissed reaches the attribute.
        if (keyboardListenerSet) {
            return;
        }
        keyboardListenerSet = true;
        KeyboardVisibilityEvent.setEventListener(
                MainApplication.sLastActivity,
                new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                        if (!isOpen) {
                            // Clearing focus on the root view group clears it from whichever child
                            // holds it. The root is then made focusable, including in touch mode,
                            // so it can take focus itself.
                            View view = MainApplication.sLastActivity.getWindow().getDecorView().findViewById(android.R.id.content);
                            view.clearFocus();
                            view.setFocusable(true);
                            view.setFocusableInTouchMode(true);
                        }
                    }
                });
    }

    /**
     * Binds a numeric stepper row with an optional title, a text field, and minus and plus
     * buttons. The buttons step the value in whole numbers within the attribute's optional min and
     * max. The value is stored as text, and any accepted edit clears the required flag and
     * message.
     */
    private void prepareNewInputText(final ContractorAttribute contractorAttribute, final NewInputTextViewHolder viewLayout) {
        if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
            setTextWithExtraInfoImage(contractorAttribute, viewLayout.tv_label, contractorAttribute.getContractor_attribute_name());
        } else {
            viewLayout.tv_label.setText(contractorAttribute.getContractor_attribute_name());
            viewLayout.tv_label.setOnClickListener(null);
        }
        // The title line appears only for a non-blank title; otherwise it is emptied and hidden,
        // so a recycled row does not keep an old title.
        if (contractorAttribute.getTitle() != null && !contractorAttribute.getTitle().trim().equalsIgnoreCase("")) {
            viewLayout.tv_title.setVisibility(View.VISIBLE);
            viewLayout.tv_title.setText(contractorAttribute.getTitle());
        } else {
            viewLayout.tv_title.setText("");
            viewLayout.tv_title.setVisibility(View.GONE);
        }
        viewLayout.et_value.setText(contractorAttribute.getContractor_attribute_default_value());
        viewLayout.et_value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // On focus loss, a changed text is committed and then checked against the limits if it
            // parses as an integer. Example: with min 2, typing "1" stores and shows "2" plus a
            // toast naming the minimum; with max 10, typing "15" stores and shows "10". A max of 0
            // or null means no upper limit. Non-integer text such as "2.5" throws; the exception
            // is printed and the text stays stored as typed.
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String storedValue = contractorAttribute.getContractor_attribute_default_value() != null ? contractorAttribute.getContractor_attribute_default_value() : "";
                if (!hasFocus && !storedValue.equalsIgnoreCase(viewLayout.et_value.getText().toString())) {
                    contractorAttribute.setContractor_attribute_default_value("" + viewLayout.et_value.getText().toString());
                    contractorAttribute.setRequiredError(false);
                    viewLayout.tv_error.setText("");
                    viewLayout.tv_error.setVisibility(View.GONE);
                    try {
                        int value = Integer.parseInt(viewLayout.et_value.getText().toString());
                        if (contractorAttribute.getMin() != null && value < contractorAttribute.getMin()) {
                            contractorAttribute.setContractor_attribute_default_value(contractorAttribute.getMin() + "");
                            viewLayout.et_value.setText(String.valueOf(contractorAttribute.getMin()));
                            // The message is the string resource followed by the attribute name, "
                            // is " and the limit.
                            String msg = viewLayout.et_value.getContext().getString(R.string.minimum_value_for_s_is) + " " + contractorAttribute.getContractor_attribute_name() + " is " + contractorAttribute.getMin();
                            Toast.makeText(viewLayout.et_value.getContext(), msg, Toast.LENGTH_LONG).show();
                        } else {
                            if (contractorAttribute.getMax() != null && contractorAttribute.getMax() > 0 && value > contractorAttribute.getMax()) {
                                contractorAttribute.setContractor_attribute_default_value(contractorAttribute.getMax() + "");
                                viewLayout.et_value.setText(String.valueOf(contractorAttribute.getMax()));
                                String msg = viewLayout.et_value.getContext().getString(R.string.maximum_value_for_s_is) + " " + contractorAttribute.getContractor_attribute_name() + " is " + contractorAttribute.getMax();
                                Toast.makeText(viewLayout.et_value.getContext(), msg, Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Minus button: reads the field with commas removed through Utils.tokenizeNumber. Blank
        // text, or text that fails to parse, counts as 0.
        viewLayout.tvMin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double value = 0.0;
                try {
                    if (!viewLayout.et_value.getText().toString().equalsIgnoreCase("")) {
                        value = Utils.tokenizeNumber(viewLayout.et_value.getText().toString().replace(",", ""));
                    } else {
                        value = 0.0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // At or below the minimum, only a toast is shown and nothing changes. Example:
                // with min 1, a field of "1" gives the toast, while "3" steps to "2".
                if (contractorAttribute.getMin() != null && value <= contractorAttribute.getMin()) {
                    String msg = viewLayout.et_value.getContext().getString(R.string.minimum_value_for_s_is) + " " + contractorAttribute.getContractor_attribute_name() + " is " + contractorAttribute.getMin();
                    Toast.makeText(viewLayout.et_value.getContext(), msg, Toast.LENGTH_LONG).show();
                } else {
                    // Steps down by 1 and stores the whole-number part; for example "3.7" becomes
                    // 2.7 and is shown and stored as "2". A value under 1, when no minimum blocks
                    // it, stores an empty value and sets the field hint to "0.00".
                    if (value >= 1) {
                        value -= 1;
                        if (value == 0) {
                            viewLayout.et_value.setText("0");
                            contractorAttribute.setContractor_attribute_default_value("0");
                        } else {
                            viewLayout.et_value.setText(String.format(Locale.US, "%d", (int) value));
                            contractorAttribute.setContractor_attribute_default_value(String.format(Locale.US, "%d", (int) value));
                        }
                    } else {
                        viewLayout.et_value.setHint("0.00");
                        contractorAttribute.setContractor_attribute_default_value("");
                    }

                    // Every accepted step moves the cursor to the end, clears the required flag
                    // and message, and resets the cost to "0".
                    viewLayout.et_value.setSelection(viewLayout.et_value.getText().toString().length());
                    contractorAttribute.setRequiredError(false);
                    contractorAttribute.setCost("0");
                    viewLayout.tv_error.setText("");
                    viewLayout.tv_error.setVisibility(View.GONE);
                }
            }
        });
        // Plus button: reads the field the same way as the minus button, with blank or unparsable
        // text counting as 0.
        viewLayout.tvPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double value = 0.0;
                try {
                    if (!viewLayout.et_value.getText().toString().equalsIgnoreCase("")) {
                        value = Utils.tokenizeNumber(viewLayout.et_value.getText().toString().replace(",", ""));
                    } else {
                        value = 0.0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A max above 0 blocks steps at or above it with a toast; a null or non-positive
                // max allows any step. Example: with max 5, a field of "5" gives the toast, while
                // "4" steps to "5".
                if (contractorAttribute.getMax() != null && contractorAttribute.getMax() > 0 && value >= contractorAttribute.getMax()) {
                    String msg = viewLayout.et_value.getContext().getString(R.string.maximum_value_for_s_is) + " " + contractorAttribute.getContractor_attribute_name() + " is " + contractorAttribute.getMax();
                    Toast.makeText(viewLayout.et_value.getContext(), msg, Toast.LENGTH_LONG).show();
                } else {
                    // The result can be 0 here only if the value was -1 before the step. Any other
                    // result is stored and shown as its whole-number part; for example "2.5"
                    // becomes 3.5 and is stored as "3".
                    value += 1;
                    if (value == 0) {
                        viewLayout.et_value.setText("0");
                        contractorAttribute.setContractor_attribute_default_value("0");
                    } else {
                        viewLayout.et_value.setText(String.format(Locale.US, "%d", (int) value));
                        contractorAttribute.setContractor_attribute_default_value(String.format(Locale.US, "%d", (int) value));
                    }
                    viewLayout.et_value.setSelection(viewLayout.et_value.getText().toString().length());
                    contractorAttribute.setRequiredError(false);
                    contractorAttribute.setCost("0");
                    viewLayout.tv_error.setText("");
                    viewLayout.tv_error.setVisibility(View.GONE);
                }
            }
        });

        // Same required/cost display as the other rows.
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

        // Same keyboard-close listener as the plain text row, so closing the keyboard commits the
        // typed value and runs the min/max check.
        if (keyboardListenerSet) {
            return;
        }
        keyboardListenerSet = true;
        KeyboardVisibilityEvent.setEventListener(
                MainApplication.sLastActivity,
                new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                        if (!isOpen) {
                            View view = MainApplication.sLastActivity.getWindow().getDecorView().findViewById(android.R.id.content);
                            view.clearFocus();
                            view.setFocusable(true);
                            view.setFocusableInTouchMode(true);
                        }
                    }
                });
    }

    /**
     * Binds a multi-line text row, three to five lines tall, whose text is committed on focus
     * loss.
     */
    private void prepareLongText(final ContractorAttribute contractorAttribute, final LongTextViewHolder viewLayout) {
        if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
            setTextWithExtraInfoImage(contractorAttribute, viewLayout.tv_label, contractorAttribute.getContractor_attribute_name());
        } else {
            viewLayout.tv_label.setText(contractorAttribute.getContractor_attribute_name());
            viewLayout.tv_label.setOnClickListener(null);
        }
        // The stored value is rendered from HTML through Utils.fromHtml, so markup shows as
        // formatted text.
        viewLayout.et_value.setText(Utils.fromHtml(contractorAttribute.getContractor_attribute_default_value()));

        viewLayout.et_value.setMaxLines(5);
        viewLayout.et_value.setMinLines(3);

        viewLayout.et_value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Compares the stored value with the rendered field text. When the stored value
                // contains markup the two differ, so the first focus loss stores the field's plain
                // text. A real change also clears the required flag and message and resets the
                // cost to "0".
                String storedValue = contractorAttribute.getContractor_attribute_default_value() != null ? contractorAttribute.getContractor_attribute_default_value() : "";
                if (!hasFocus && !storedValue.equals(viewLayout.et_value.getText().toString())) {
                    contractorAttribute.setContractor_attribute_default_value("" + viewLayout.et_value.getText().toString());
                    contractorAttribute.setRequiredError(false);
                    contractorAttribute.setCost("0");
                    viewLayout.tv_error.setText("");
                    viewLayout.tv_error.setVisibility(View.GONE);
                }
            }
        });

        // Same required/cost display as the other rows.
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

        // Same keyboard-close listener as the other text rows, so dismissing the keyboard commits
        // the text.
        if (keyboardListenerSet) {
            return;
        }
        keyboardListenerSet = true;
        KeyboardVisibilityEvent.setEventListener(
                MainApplication.sLastActivity,
                new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                        if (!isOpen) {
                            View view = MainApplication.sLastActivity.getWindow().getDecorView().findViewById(android.R.id.content);
                            view.clearFocus();
                            view.setFocusable(true);
                            view.setFocusableInTouchMode(true);
                        }
                    }
                });
    }

    /**
     * Appends four spaces to the name and draws a 15 dp info icon over the second of them, then
     * makes the whole TextView open ExtraInfoDialog for the attribute. Example: a name of length 6
     * becomes a 10-character text, and the span covers index 7, leaving one space between the name
     * and the icon. Failures are printed and reported to Crashlytics.
     */
    private void setTextWithExtraInfoImage(final ContractorAttribute contractorAttribute, TextView tv, String name) {
        try {
            Drawable img = ContextCompat.getDrawable(MainApplication.sLastActivity, R.drawable.ic_info_blue_24dp);
            if (img != null) {
                // An ImageSpan draws its drawable at the drawable's bounds, so the 15 dp size is
                // converted to pixels by Utils.dp2pxInt and set here.
                img.setBounds(0, 0, Utils.dp2pxInt(15), Utils.dp2pxInt(15));
            }
            int textLen = name.length();
            SpannableString ss = new SpannableString(name + "    ");
            ss.setSpan(new ImageSpan(img), textLen + 1, textLen + 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            tv.setText(ss);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ExtraInfoDialog extraInfoDialog = ExtraInfoDialog.getInstance(contractorAttribute);
                        extraInfoDialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), "ExtraInfoDialog");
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
     * Holder for long text and fallback rows. It hides the TextInputLayout and uses the plain
     * EditText and label instead; like every holder here, it paints its llContainer white.
     */
    private class LongTextViewHolder extends RecyclerView.ViewHolder {
        TextView tv_label;
        TextInputLayout tilEditTextView;
        EditText et_value;
        TextView tv_error;
        LinearLayout llContainer;

        private LongTextViewHolder(View itemView) {
            super(itemView);
            tv_label = (TextView) itemView.findViewById(R.id.tv_label);
            tilEditTextView = (TextInputLayout) itemView.findViewById(R.id.til_dynamic_edit_long);
            tilEditTextView.setVisibility(View.GONE);
            et_value = (EditText) itemView.findViewById(R.id.et_value);
            et_value.setVisibility(View.VISIBLE);
            et_value.setFocusable(true);
            tv_error = (TextView) itemView.findViewById(R.id.tv_error);
            tv_label.setVisibility(View.VISIBLE);
            llContainer = (LinearLayout) itemView.findViewById(R.id.llContainer);
            llContainer.setBackgroundColor(ContextCompat.getColor(MainApplication.sContext, R.color.color_white));
        }
    }

    /**
     * Same arrangement for single-line text rows: the til_dynamic_edit layout is hidden and
     * et_value is used directly.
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
            tilEditTextView = (TextInputLayout) itemView.findViewById(R.id.til_dynamic_edit);
            tilEditTextView.setVisibility(View.GONE);
            et_value = (EditText) itemView.findViewById(R.id.et_value);
            defaultInputType = et_value.getInputType();
            et_value.setVisibility(View.VISIBLE);
            et_value.setFocusable(true);
            tv_label = (TextView) itemView.findViewById(R.id.tv_label);
            tv_label.setVisibility(View.VISIBLE);
            tv_error = (TextView) itemView.findViewById(R.id.tv_error);
            llContainer = (LinearLayout) itemView.findViewById(R.id.llContainer);
            llContainer.setBackgroundColor(ContextCompat.getColor(MainApplication.sContext, R.color.color_white));
        }
    }

    /**
     * Holder for the stepper row; tvMin and tvPlus are the minus and plus buttons wired in
     * prepareNewInputText.
     */
    private class NewInputTextViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_label;
        private IconTextView tvMin, tvPlus;
        private EditText et_value;
        private TextView tv_title;
        private TextView tv_error;
        private LinearLayout ll_value;
        ViewGroup llContainer;

        private NewInputTextViewHolder(View itemView) {
            super(itemView);

            tv_label = (TextView) itemView.findViewById(R.id.tv_label);
            tvMin = (IconTextView) itemView.findViewById(R.id.tv_min);
            tvPlus = (IconTextView) itemView.findViewById(R.id.tv_plus);
            et_value = (EditText) itemView.findViewById(R.id.et_value);
            tv_title = (TextView) itemView.findViewById(R.id.tv_title);
            tv_error = (TextView) itemView.findViewById(R.id.tv_error);
            ll_value = (LinearLayout) itemView.findViewById(R.id.ll_value);
            llContainer = (ViewGroup) itemView.findViewById(R.id.llContainer);
            llContainer.setBackgroundColor(ContextCompat.getColor(MainApplication.sContext, R.color.color_white));
            ll_value.setFocusable(true);
            // Tapping anywhere on the value strip moves focus into the field, puts the cursor at
            // the end and opens the keyboard, so the whole strip acts as the field's touch target.
            ll_value.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ll_value.clearFocus();
                    et_value.requestFocus();
                    et_value.setSelection(et_value.getText().toString().length());
                    Utils.showMyKeyboard(et_value);
                }
            });
        }
    }

    /**
     * Holder for single-choice rows. It carries both the nested list used for new attributes and
     * the spinner used otherwise, and prepareDropdown shows one of them.
     */
    private class EnumDropdownViewHolder extends RecyclerView.ViewHolder {
        RecyclerView lv_dropdown;
        LinearLayout ll_spinner;
        Spinner spinner;
        TextView tv_error;
        TextView tv_dynamic;
        LinearLayout llContainer;

        private EnumDropdownViewHolder(View itemView) {
            super(itemView);
            lv_dropdown = (RecyclerView) itemView.findViewById(R.id.lv_dropdown);
            // The nested list uses the adapter-wide view pool and does not scroll on its own,
            // leaving scrolling to the outer list.
            lv_dropdown.setNestedScrollingEnabled(false);
            lv_dropdown.setHasFixedSize(true);
            lv_dropdown.setRecycledViewPool(viewPool);

            ll_spinner = (LinearLayout) itemView.findViewById(R.id.ll_spinner);
            spinner = (Spinner) itemView.findViewById(R.id.sp_dynamic);
            spinner.setFocusable(true);
            tv_error = (TextView) itemView.findViewById(R.id.tv_error);
            tv_dynamic = (TextView) itemView.findViewById(R.id.tv_dynamic);
            tv_dynamic.setTextColor(ContextCompat.getColor(MainApplication.sContext, R.color.color_gray_999));
            llContainer = (LinearLayout) itemView.findViewById(R.id.llContainer);
            llContainer.setBackgroundColor(ContextCompat.getColor(MainApplication.sContext, R.color.color_white));
        }
    }

    /**
     * Holder for switch rows; tv_extra_info is an image that serves as the info button.
     */
    private class CheckboxViewHolder extends RecyclerView.ViewHolder {
        SwitchCompat cbDynamic;
        TextView tv_error;
        TextView tv_title;
        ImageView tv_extra_info;
        LinearLayout llContainer;

        private CheckboxViewHolder(View itemView) {
            super(itemView);
            cbDynamic = (SwitchCompat) itemView.findViewById(R.id.cb_dynamic);
            cbDynamic.setFocusable(true);
            tv_error = (TextView) itemView.findViewById(R.id.tv_error);
            tv_title = (TextView) itemView.findViewById(R.id.tv_title);
            tv_extra_info = (ImageView) itemView.findViewById(R.id.tv_extra_info);
            llContainer = (LinearLayout) itemView.findViewById(R.id.llContainer);
            llContainer.setBackgroundColor(ContextCompat.getColor(MainApplication.sContext, R.color.color_white));
        }
    }

    /**
     * Holder for date rows; the button shows the date and opens the picker.
     */
    private class DateViewHolder extends RecyclerView.ViewHolder {
        Button tvDatePicker;
        TextView txtView;
        TextView tv_error;
        LinearLayout llContainer;

        private DateViewHolder(View itemView) {
            super(itemView);
            tvDatePicker = (Button) itemView.findViewById(R.id.tv_date_time_picker);
            tvDatePicker.setFocusable(true);
            txtView = (TextView) itemView.findViewById(R.id.tv_dynamic);
            tv_error = (TextView) itemView.findViewById(R.id.tv_error);
            llContainer = (LinearLayout) itemView.findViewById(R.id.llContainer);
            llContainer.setBackgroundColor(ContextCompat.getColor(MainApplication.sContext, R.color.color_white));
        }
    }

    /**
     * Holder for time rows, using the same layout ids as the date holder.
     */
    private class TimeViewHolder extends RecyclerView.ViewHolder {
        Button tvTimePicker;
        TextView txtView;
        TextView tv_error;
        LinearLayout llContainer;

        private TimeViewHolder(View itemView) {
            super(itemView);
            tvTimePicker = (Button) itemView.findViewById(R.id.tv_date_time_picker);
            tvTimePicker.setFocusable(true);

            txtView = (TextView) itemView.findViewById(R.id.tv_dynamic);
            tv_error = (TextView) itemView.findViewById(R.id.tv_error);
            llContainer = (LinearLayout) itemView.findViewById(R.id.llContainer);
            llContainer.setBackgroundColor(ContextCompat.getColor(MainApplication.sContext, R.color.color_white));
        }
    }

    /**
     * Holder for multi-select rows. The nested list uses the adapter-wide pool and does not scroll
     * on its own, and the ll_dynamic_check_box container is always hidden.
     */
    private class SetMultiSelectViewHolder extends RecyclerView.ViewHolder {
        RecyclerView lv_multi;
        TextView tv_dynamic;
        TextView tv_error;
        LinearLayout ll_dynamic_check_box;
        LinearLayout llContainer;

        private SetMultiSelectViewHolder(View itemView) {
            super(itemView);
            lv_multi = (RecyclerView) itemView.findViewById(R.id.lv_multi);
            lv_multi.setNestedScrollingEnabled(false);
            lv_multi.setHasFixedSize(true);
            lv_multi.setRecycledViewPool(viewPool);
            lv_multi.setVisibility(View.VISIBLE);
            tv_dynamic = (TextView) itemView.findViewById(R.id.tv_dynamic);
            tv_error = (TextView) itemView.findViewById(R.id.tv_error);
            ll_dynamic_check_box = (LinearLayout) itemView.findViewById(R.id.ll_dynamic_check_box);
            ll_dynamic_check_box.setVisibility(View.GONE);
            llContainer = (LinearLayout) itemView.findViewById(R.id.llContainer);
            llContainer.setBackgroundColor(ContextCompat.getColor(MainApplication.sContext, R.color.color_white));
            tv_dynamic.setBackgroundColor(ContextCompat.getColor(MainApplication.sContext, R.color.color_white));
        }
    }

}
