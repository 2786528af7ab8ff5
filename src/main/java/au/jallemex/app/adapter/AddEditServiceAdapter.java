/*
 * Renders an editable form in a RecyclerView, one row per entry of contractorAttributes, picking a
 * layout and holder by attribute type and writing edits straight back into the attribute objects
 * (default value, selected list values, cost, required-error flag). Choosing a dropdown value or
 * flipping a switch inserts that choice's dependents from dependantAttributes below the parent
 * row, or removes them with their own dependents and resets them to their original values. Both
 * happen in runnables posted to a Handler, which also mirror the change into allAttributeList.
 * Each bind ends by using tv_error for a red required message, a gray cost, or nothing. Inflation,
 * dialogs and resources go through MainApplication.sLastActivity, which must be set first.
 */
package au.jallemex.app.adapter;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.drawable.Drawable;
import android.os.Handler;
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

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.customer.dialog.ExtraInfoDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Every prepare method both fills a recycled holder and rebinds its listeners to the attribute now
 * shown in it, so edits always land on the attribute at that position when the listener was set.
 */
public class AddEditServiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Rows currently on screen, in display order; dependents are spliced in after their parent and
     * taken out again, so indexes shift while the form is in use.
     */
    private ArrayList<ContractorAttribute> contractorAttributes;
    /**
     * Kept in step with the displayed list: dependents added to or removed from
     * contractorAttributes are added to or removed from here too, with insertions de-duplicated by
     * attribute id.
     */
    private ArrayList<ContractorAttribute> allAttributeList;
    /**
     * Pool of attributes that may appear as dependents, matched by attribute id against a list
     * value's dependency ids; the add path treats null as an empty pool.
     */
    private ArrayList<ContractorAttribute> dependantAttributes;
    /**
     * View type codes returned by getItemViewType; UNKNOWN rows are built and bound exactly like
     * LONG_TEXT rows.
     */
    private int UNKNOWN = 0;
    private int LONG_TEXT = 1;
    private int CHECKBOX = 2;
    private int DATE = 3;
    private int TIME = 4;
    private int TEXT_INPUT = 5;
    private int ENUM_DROPDOWN = 6;
    private int SET_MULTISELECT = 7; //ContractorAttributeType.set and multiselect
    /**
     * Used for text_input attributes whose isNew() is true; these get the layout with a title and
     * minus/plus stepper instead of the plain text field.
     */
    private int TEXT_INPUT_NEW = 8;

    /**
     * Shared by every nested multi-select RecyclerView so their option rows can be recycled across
     * parent rows.
     */
    private RecyclerView.RecycledViewPool viewPool;

    /**
     * Stores the three lists by reference, so inserting or removing dependents later mutates the
     * caller's lists directly.
     */
    public AddEditServiceAdapter(ArrayList<ContractorAttribute> contractorAttributes, ArrayList<ContractorAttribute> allAttributeList, ArrayList<ContractorAttribute> dependantAttributes) {
        this.contractorAttributes = contractorAttributes;
        this.allAttributeList = allAttributeList;
        this.dependantAttributes = dependantAttributes;
        viewPool = new RecyclerView.RecycledViewPool();
    }

    /**
     * Must map types exactly as the switch in onBindViewHolder does, because the bind casts the
     * holder to the class created for this code and a mismatch throws ClassCastException. Enum and
     * dropdown share one spinner row, set and multiselect share one nested-list row, and any other
     * type falls back to long text.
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
                if (contractorAttributes.get(position).isNew())
                    return TEXT_INPUT_NEW;
                else
                    return TEXT_INPUT;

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

    /**
     * Inflates with the last activity rather than the parent's context, without attaching to the
     * parent because RecyclerView attaches it. Date and time rows share one button layout and
     * differ only in holder class; the UNKNOWN branch and the final else give the same long-text
     * holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder viewHolder;
        if (viewType == UNKNOWN) {
            view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.attribute_item_edit_text_long, parent, false);
            viewHolder = new LongTextViewHolder(view);
        } else if (viewType == LONG_TEXT) {
            view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.attribute_item_edit_text_long, parent, false);
            viewHolder = new LongTextViewHolder(view);
        } else if (viewType == CHECKBOX) {
            view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.attribute_item_check_box, parent, false);
            viewHolder = new CheckboxViewHolder(view);
        } else if (viewType == DATE) {
            view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.attribute_item_button, parent, false);
            viewHolder = new DateViewHolder(view);
        } else if (viewType == TIME) {
            view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.attribute_item_button, parent, false);
            viewHolder = new TimeViewHolder(view);
        } else if (viewType == TEXT_INPUT) {
            view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.attribute_item_edit_text, parent, false);
            viewHolder = new InputTextViewHolder(view);
        } else if (viewType == TEXT_INPUT_NEW) {
            view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.attribute_item_edit_text_new, parent, false);
            viewHolder = new NewInputTextViewHolder(view);
        } else if (viewType == ENUM_DROPDOWN) {
            view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.attribute_item_spenner, parent, false);
            viewHolder = new EnumDropdownViewHolder(view);
        } else if (viewType == SET_MULTISELECT) {
            view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.attribute_item_multi, parent, false);
            viewHolder = new SetMultiSelectViewHolder(view);
        } else {
            view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.attribute_item_edit_text_long, parent, false);
            viewHolder = new LongTextViewHolder(view);
        }

        return viewHolder;
    }

    /**
     * Dispatches on the attribute type again rather than on holder.getItemViewType(), so both
     * switches must stay in step. Each prepare method overwrites the holder's text and listeners,
     * since a recycled holder still carries those of the attribute it showed last.
     */
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {

        final ContractorAttribute contractorAttribute = contractorAttributes.get(position);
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
                if (contractorAttribute.isNew())
                    prepareNewInputText(contractorAttribute, (NewInputTextViewHolder) holder);
                else
                    prepareInputText(contractorAttribute, (InputTextViewHolder) holder);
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
     * Fills a spinner with the attribute's list values plus a hidden trailing hint item,
     * preselects the stored choice or the hint, and wires selection to swap the stored selection
     * and its dependent rows.
     */
    private void prepareDropdown(final ContractorAttribute contractorAttribute, final EnumDropdownViewHolder viewLayout) {

        // Works on a copy so the placeholder and hint items added below never enter the
        // attribute's own list.
        final ArrayList<ContractorAttributeListValue> contractor_attribute_list_values = new ArrayList<>();
        if (contractorAttribute.getContractorAttributeListValue() != null && !contractorAttribute.getContractorAttributeListValue().isEmpty())
            contractor_attribute_list_values.addAll(contractorAttribute.getContractorAttributeListValue());


        // Stays -1 when nothing matches. With several stored selections the loop keeps the index
        // of the last one, and a stored value absent from the list resets it to -1, since indexOf
        // relies on the value's equals.
        int initialSelectedIndex = -1;
        if (!contractor_attribute_list_values.isEmpty() && contractorAttribute.getContractorAttributeSelectedListValue() != null && !contractorAttribute.getContractorAttributeSelectedListValue().isEmpty()) {
            for (ContractorAttributeListValue contractorAttributeListValue : contractorAttribute.getContractorAttributeSelectedListValue())
                initialSelectedIndex = contractor_attribute_list_values.indexOf(contractorAttributeListValue);
        }


        // With no options a blank entry is added, so the spinner still has one real row ahead of
        // the hint.
        if (contractor_attribute_list_values.isEmpty()) {
            ContractorAttributeListValue contractorAttributeListValueDummy = new ContractorAttributeListValue();
            contractorAttributeListValueDummy.setAttribute_value("");
            contractor_attribute_list_values.add(contractorAttributeListValueDummy);
        }

        // Trailing hint item, hidden by getCount()
        ContractorAttributeListValue contractorAttributeListValueDummy_2 = new ContractorAttributeListValue();
        // Example: options A, B, C become A, B, C, hint with the hint at index 3; getCount() then
        // reports 3, so the hint sits exactly at position getCount().
        contractorAttributeListValueDummy_2.setAttribute_value("  ");
        contractor_attribute_list_values.add(contractorAttributeListValueDummy_2);

        final ArrayAdapter<ContractorAttributeListValue> contractorListValueArrayAdapter =
                new ArrayAdapter<ContractorAttributeListValue>(MainApplication.sLastActivity,
                        R.layout.row_service_spinner,
                        R.id.tv_title) {

                    // When the view for the hint position is requested, both its text and hint are
                    // blanked so the row shows empty while no real value is chosen.
                    @Override
                    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);
                        if (position == getCount()) {
                            ((TextView) v.findViewById(R.id.tv_title)).setText("");
                            ((TextView) v.findViewById(R.id.tv_title)).setHint("");
                        }
                        return v;
                    }

                    @Override
                    public int getCount() {
                        // Hides the trailing hint from the drop-down list; an attribute without
                        // options still reports one row because of the blank placeholder.
                        return super.getCount() - 1;
                    }
                };
        // ArrayAdapter shows each item's toString() in tv_title.
        contractorListValueArrayAdapter.addAll(contractor_attribute_list_values);
        contractorListValueArrayAdapter.setDropDownViewResource(R.layout.row_service_spinner_dropdown);
        viewLayout.spinner.setAdapter(contractorListValueArrayAdapter);
        // No stored selection: preselect the hint, whose index is size()-1, e.g. 3 for options A,
        // B, C.
        if (initialSelectedIndex == -1)
            initialSelectedIndex = contractor_attribute_list_values.size() - 1;

        // A non-blank extra-info text gives the label an info icon and a tap handler; otherwise
        // the click listener is cleared so a recycled label does not keep opening the previous
        // attribute's dialog.
        if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
            setTextWithExtraInfoImage(contractorAttribute, viewLayout.tv_dynamic, contractorAttribute.getContractor_attribute_name());
        } else {
            viewLayout.tv_dynamic.setText(contractorAttribute.getContractor_attribute_name());
            viewLayout.tv_dynamic.setOnClickListener(null);
        }


        // Registered before setSelection below, so the initial selection may also be reported
        // here; the contains check then makes re-selecting the stored value a no-op instead of
        // removing and re-adding its dependents.
        viewLayout.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                final ArrayList<Integer> dependency_ids = new ArrayList<>();
                ArrayList<Integer> rem_dependency_ids = new ArrayList<>();

                // A real option; the else branch handles the hint position, which means no value.
                if (position != contractorListValueArrayAdapter.getCount()) {
                    // Acts only when the picked value differs from the stored selection.
                    if (!contractorAttribute.getContractorAttributeSelectedListValue().contains(contractorListValueArrayAdapter.getItem(position))) {
                        viewLayout.tv_error.setText("");
                        viewLayout.tv_error.setVisibility(View.GONE);
                        //remove previous one
                        for (ContractorAttributeListValue contractorAttributeListValue : contractorAttribute.getContractorAttributeSelectedListValue()) {

                            // Collects dependency ids of each old selected value, and zeroes each
                            // old value's cost, before the old selection is dropped.
                            if (contractorAttributeListValue.getDependency() != null && !contractorAttributeListValue.getDependency().isEmpty())
                                rem_dependency_ids.addAll(contractorAttributeListValue.getDependency());

                            //Reset all costs zero
                            contractorAttributeListValue.setCost("0");
                        }
                        // Posted, so it runs after the selection below has been replaced;
                        // removeAttributeIfNotNeededByOthers then sees the new value's dependency
                        // ids and keeps rows the new choice also needs.
                        if (!rem_dependency_ids.isEmpty())
                            removeDependentAttributes(contractorAttribute, rem_dependency_ids);


                        // Single choice: the selection is emptied and then holds exactly the
                        // picked value.
                        contractorAttribute.getContractorAttributeSelectedListValue().clear();
                        contractorAttribute.setRequiredError(false);
                        contractorAttribute.getContractorAttributeSelectedListValue().add(contractorListValueArrayAdapter.getItem(position));
                        // The add runnable is posted after the remove runnable and the Handler
                        // runs them in that order; rows already shown are skipped, so shared
                        // dependents are not shown twice.
                        if (contractorListValueArrayAdapter.getItem(position) != null && contractorListValueArrayAdapter.getItem(position).getDependency() != null && !contractorListValueArrayAdapter.getItem(position).getDependency().isEmpty()) {
                            dependency_ids.addAll(contractorListValueArrayAdapter.getItem(position).getDependency());
                            addDependentAttributes(contractorAttribute, dependency_ids);
                        }
                    }

                } else { // Equals to hint
                    // Hint chosen: zero the old values' costs, queue removal of their dependents
                    // and clear the selection; because the removal runs after the clear, no
                    // dependent is kept back.
                    for (ContractorAttributeListValue contractorAttributeListValue : contractorAttribute.getContractorAttributeSelectedListValue())
                        contractorAttributeListValue.setCost("0");


                    if (!contractorAttribute.getContractorAttributeSelectedListValue().isEmpty()) {
                        for (ContractorAttributeListValue contractorAttributeListValue : contractorAttribute.getContractorAttributeSelectedListValue())
                            if (contractorAttributeListValue.getDependency() != null && !contractorAttributeListValue.getDependency().isEmpty())
                                rem_dependency_ids.addAll(contractorAttributeListValue.getDependency());

                        if (!rem_dependency_ids.isEmpty())
                            removeDependentAttributes(contractorAttribute, rem_dependency_ids);

                        contractorAttribute.getContractorAttributeSelectedListValue().clear();
                        // Only this branch zeroes the attribute-level cost; switching between real
                        // options leaves it as it was.
                        contractorAttribute.setCost("0");
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Hides the keyboard when the spinner reports no selection.
                Utils.hideMyKeyboard(viewLayout.ll_spinner);
            }

        });

        viewLayout.spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch to the spinner so it still opens; hiding the
                // keyboard first keeps it from covering the drop-down.
                Utils.hideMyKeyboard(v);
                return false;
            }
        });

        // The index is the hint position when nothing was stored.
        viewLayout.spinner.setSelection(initialSelectedIndex);
        try {
            // Re-adds dependents of the preselected value on every bind; addDependentAttributes
            // skips rows already in the list, so rebinding does not duplicate them.
            if (contractorListValueArrayAdapter.getItem(initialSelectedIndex) != null &&
                    contractorListValueArrayAdapter.getItem(initialSelectedIndex).getDependency() != null &&
                    !contractorListValueArrayAdapter.getItem(initialSelectedIndex).getDependency().isEmpty()) {

                ArrayList<Integer> dependency_ids = new ArrayList<>();
                dependency_ids.addAll(contractorListValueArrayAdapter.getItem(initialSelectedIndex).getDependency());
                addDependentAttributes(contractorAttribute, dependency_ids);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        //Validation required settings
        if (contractorAttribute.isRequiredError()) {
            // Footer rule shared by every row type: a required error wins; otherwise, with nothing
            // selected, the line is hidden.
            viewLayout.tv_error.setVisibility(View.VISIBLE);
            viewLayout.tv_error.setText(MainApplication.sLastActivity.getResources().getString(R.string.required));
            viewLayout.tv_error.setTextColor(MainApplication.sLastActivity.getResources().getColor(R.color.color_deep_orange_accent_400));
        } else if (contractorAttribute.getContractorAttributeSelectedListValue() == null || contractorAttribute.getContractorAttributeSelectedListValue().isEmpty()) {
            viewLayout.tv_error.setVisibility(View.GONE);
        } else {
            // Each selected value overwrites the footer, so the last one decides. A cost that is
            // non-blank and not "0" after trimming is shown in gray only to a login user with
            // show_billing_info_for_fieldworker; e.g. "12.50" is shown, " 0 " hides the line, and
            // "0.00" is shown as text.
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
        }
    }


    /**
     * Shows a label and a nested RecyclerView driven by MultiSelectAddEditServiceAdapter, which
     * receives this adapter and the row's tv_error. A null attribute leaves the holder as it was.
     */
    private void prepareMulti(ContractorAttribute contractorAttribute, SetMultiSelectViewHolder holder) {
        if (contractorAttribute != null)
            try {
                if (contractorAttribute.getContractorAttributeListValue() != null) {
                    if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
                        setTextWithExtraInfoImage(contractorAttribute, holder.tv_dynamic, contractorAttribute.getContractor_attribute_name());
                    } else {
                        holder.tv_dynamic.setText(contractorAttribute.getContractor_attribute_name());
                        holder.tv_dynamic.setOnClickListener(null);
                    }
                    // A new nested adapter and layout manager are created on every bind, so a
                    // recycled nested list always reflects the attribute now shown.
                    MultiSelectAddEditServiceAdapter multiSelectAddEditServiceAdapter = new MultiSelectAddEditServiceAdapter(AddEditServiceAdapter.this, contractorAttribute, holder.tv_error);
                    holder.lv_multi.setLayoutManager(new LinearLayoutManager(MainApplication.sLastActivity));
                    holder.lv_multi.setAdapter(multiSelectAddEditServiceAdapter);
                } else {
                    holder.tv_dynamic.setText(contractorAttribute.getContractor_attribute_name());
                    holder.tv_dynamic.setOnClickListener(null);
                    // Without list values the nested list is emptied so a recycled holder shows no
                    // options from another attribute.
                    holder.lv_multi.setAdapter(null);
                }

                //Validation required settings
                if (contractorAttribute.isRequiredError()) {
                    // Unlike the other rows there is no cost line here: only the required message
                    // or nothing.
                    holder.tv_error.setVisibility(View.VISIBLE);
                    holder.tv_error.setText(MainApplication.sLastActivity.getResources().getString(R.string.required));
                    holder.tv_error.setTextColor(MainApplication.sLastActivity.getResources().getColor(R.color.color_deep_orange_accent_400));
                } else {
                    holder.tv_error.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // Binding failures are printed and reported to Crashlytics instead of breaking the
                // list.
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
    }

    /**
     * Binds a switch whose stored value "1" means on and anything else off; its "yes" and "no"
     * list values may each carry dependency ids that are swapped in and out as the switch changes.
     */
    private void prepareCheckBox(final ContractorAttribute contractorAttribute, final CheckboxViewHolder viewLayout) {

        // Registered before setChecked below, so the new listener, bound to this attribute,
        // handles any state change made while binding; CompoundButton only calls it when the state
        // really changes.
        viewLayout.cbDynamic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                viewLayout.cbDynamic.requestFocus();
                // True only when the new state differs from the stored one. Example: stored "1"
                // and a recycled switch that was off; binding calls setChecked(true), isChecked
                // and stored-on are both true, so userChange is false and dependents are synced
                // but nothing is saved.
                boolean userChange = isChecked != (contractorAttribute.getContractor_attribute_default_value() != null && contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("1"));
                // Checked: add the dependents of the "yes" value and remove those of "no"; value
                // names are compared ignoring case.
                if (isChecked) {
                    //add "yes" dependencies, remove "no" dependencies
                    for (ContractorAttributeListValue contractorAttributeListValue : contractorAttribute.getContractorAttributeListValue()) {
                        if (contractorAttributeListValue.getAttribute_value().equalsIgnoreCase("yes")) {
                            if (contractorAttributeListValue.getDependency() != null && !contractorAttributeListValue.getDependency().isEmpty()) {
                                //Add
                                addDependentAttributes(contractorAttribute, contractorAttributeListValue.getDependency());
                            }
                        } else if (contractorAttributeListValue.getAttribute_value().equalsIgnoreCase("no")) {
                            if (contractorAttributeListValue.getDependency() != null && !contractorAttributeListValue.getDependency().isEmpty()) {
                                //remove
                                removeDependentAttributes(contractorAttribute, contractorAttributeListValue.getDependency());
                            }
                        }
                    }
                } else {
                    //add "no" dependencies, remove "yes" dependencies
                    for (ContractorAttributeListValue contractorAttributeListValue : contractorAttribute.getContractorAttributeListValue()) {
                        // Unchecked: the mirror of the branch above, adding "no" dependents and
                        // removing "yes" dependents.
                        if (contractorAttributeListValue.getAttribute_value().equalsIgnoreCase("no")) {
                            if (contractorAttributeListValue.getDependency() != null && !contractorAttributeListValue.getDependency().isEmpty()) {
                                //Add
                                addDependentAttributes(contractorAttribute, contractorAttributeListValue.getDependency());
                            }
                        } else if (contractorAttributeListValue.getAttribute_value().equalsIgnoreCase("yes")) {
                            if (contractorAttributeListValue.getDependency() != null && !contractorAttributeListValue.getDependency().isEmpty()) {
                                //remove
                                removeDependentAttributes(contractorAttribute, contractorAttributeListValue.getDependency());
                            }
                        }
                    }
                    // The cost is zeroed only when the user turns the switch off.
                    if (userChange)
                        contractorAttribute.setCost("0");
                }
                // Changes made while binding stop here, after dependents are synced, so the stored
                // value and error state change only on a user flip.
                if (!userChange)
                    return;
                // Stored as "1" or "0", the same encoding tested at bind time.
                contractorAttribute.setContractor_attribute_default_value(isChecked ? "1" : "0");
                contractorAttribute.setRequiredError(false);

                // Hides the footer only when no nonzero cost is stored; a nonzero cost shown
                // before stays visible.
                if (!contractorAttribute.isRequiredError() && (contractorAttribute.getCost() == null || contractorAttribute.getCost().isEmpty() || contractorAttribute.getCost().equalsIgnoreCase("0"))) {
                    viewLayout.tv_error.setText("");
                    viewLayout.tv_error.setVisibility(View.GONE);
                }
            }
        });

        // May fire the listener above; userChange keeps this from being saved as an edit.
        if (contractorAttribute.getContractor_attribute_default_value() != null && contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("1"))
            viewLayout.cbDynamic.setChecked(true);
        else
            viewLayout.cbDynamic.setChecked(false);

        // This row uses a separate info icon view instead of an icon span in the title.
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
        } else viewLayout.tv_extra_info.setVisibility(View.GONE);
        viewLayout.tv_title.setText(contractorAttribute.getContractor_attribute_name());


        //Validation required settings
        if (contractorAttribute.isRequiredError()) {
            // Same footer rule as the dropdown; here nothing chosen means a null or empty stored
            // value.
            viewLayout.tv_error.setVisibility(View.VISIBLE);
            viewLayout.tv_error.setText(MainApplication.sLastActivity.getResources().getString(R.string.required));
            viewLayout.tv_error.setTextColor(MainApplication.sLastActivity.getResources().getColor(R.color.color_deep_orange_accent_400));
        } else if (contractorAttribute.getContractor_attribute_default_value() == null || contractorAttribute.getContractor_attribute_default_value().isEmpty()) {
            viewLayout.tv_error.setVisibility(View.GONE);
        } else if (contractorAttribute.getCost() != null && !contractorAttribute.getCost().trim().isEmpty() && !contractorAttribute.getCost().trim().equalsIgnoreCase("0")) {
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                viewLayout.tv_error.setVisibility(View.VISIBLE);
                viewLayout.tv_error.setText(contractorAttribute.getCost());
                viewLayout.tv_error.setTextColor(MainApplication.sLastActivity.getResources().getColor(R.color.color_gray_aaa));
            } else viewLayout.tv_error.setVisibility(View.GONE);
        } else {
            viewLayout.tv_error.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the stored date on a button and opens a DatePickerDialog on tap. An empty value or the
     * literal "date" (ignoring case and surrounding spaces) is replaced at bind time by today's
     * date formatted with Utils.sdfDayDate and written back into the attribute, with the required
     * error cleared.
     */
    private void prepareDate(final ContractorAttribute contractorAttribute, final DateViewHolder viewLayout) {
        String dailogTitle = "" + contractorAttribute.getContractor_attribute_name() + ":";
        String dateString = "" + contractorAttribute.getContractor_attribute_default_value();
        if (dateString.trim().equalsIgnoreCase("") || dateString.trim().equalsIgnoreCase("date")) {
            Date date = new Date();
            dateString = Utils.sdfDayDate.format(date);
            contractorAttribute.setRequiredError(false);
            contractorAttribute.setContractor_attribute_default_value(dateString);
        }

        if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
            setTextWithExtraInfoImage(contractorAttribute, viewLayout.txtView, dailogTitle);
        } else {
            viewLayout.txtView.setText(dailogTitle);
            viewLayout.txtView.setOnClickListener(null);
        }

        viewLayout.tvDatePicker.setText(dateString);
        viewLayout.txtView.setVisibility(View.VISIBLE);
        viewLayout.tvDatePicker.setVisibility(View.VISIBLE);

        viewLayout.tvDatePicker.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                Date date;
                try {
                    // Starts the picker from the button's text; unparsable text falls back to now
                    // and is reported to Crashlytics.
                    date = Utils.sdfDayDate.parse(viewLayout.tvDatePicker.getText().toString());
                } catch (ParseException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    date = new Date();
                }
                // Date.getYear() counts from 1900, so 70 means a parsed date in 1970, which also
                // opens the picker on today.
                if (date.getYear() == 70)
                    date = new Date();
                // The initial values convert back: years since 1900 plus 1900, the zero-based
                // month as is, and getDate() as the day of the month.
                DatePickerDialog datePickerDialog = new DatePickerDialog(MainApplication.sLastActivity,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view,
                                                  int year, int monthOfYear, int dayOfMonth) {
                                // The deprecated Date constructor takes years since 1900 and a
                                // zero-based month, which matches DatePicker's monthOfYear; the
                                // time of day is midnight.
                                Date date = new Date(year - 1900, monthOfYear, dayOfMonth);
                                String dateString = Utils.sdfDayDate.format(date);
                                viewLayout.tvDatePicker.setText(dateString);
                                // A picked date is saved, clears the required error, zeroes the
                                // cost and hides the footer.
                                contractorAttribute.setRequiredError(false);
                                contractorAttribute.setContractor_attribute_default_value(dateString);
                                contractorAttribute.setCost("0");
                                if (!contractorAttribute.isRequiredError()) {
                                    viewLayout.tv_error.setText("");
                                    viewLayout.tv_error.setVisibility(View.GONE);
                                }
                            }
                        },
                        (date.getYear() + 1900), date.getMonth(), date.getDate());

                datePickerDialog.show();
            }
        });

        //Validation required settings
        if (contractorAttribute.isRequiredError()) {
            viewLayout.tv_error.setVisibility(View.VISIBLE);
            viewLayout.tv_error.setText(MainApplication.sLastActivity.getResources().getString(R.string.required));
            viewLayout.tv_error.setTextColor(MainApplication.sLastActivity.getResources().getColor(R.color.color_deep_orange_accent_400));
        } else if (contractorAttribute.getContractor_attribute_default_value() == null || contractorAttribute.getContractor_attribute_default_value().isEmpty()) {
            viewLayout.tv_error.setVisibility(View.GONE);
        } else if (contractorAttribute.getCost() != null && !contractorAttribute.getCost().trim().isEmpty() && !contractorAttribute.getCost().trim().equalsIgnoreCase("0")) {
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                viewLayout.tv_error.setVisibility(View.VISIBLE);
                viewLayout.tv_error.setText(contractorAttribute.getCost());
                viewLayout.tv_error.setTextColor(MainApplication.sLastActivity.getResources().getColor(R.color.color_gray_aaa));
            } else viewLayout.tv_error.setVisibility(View.GONE);
        } else {
            viewLayout.tv_error.setVisibility(View.GONE);
        }

    }

    /**
     * Same flow as prepareDate with Utils.sdfTime12Hours and a TimePickerDialog. Only an exactly
     * empty value or the literal "time" (ignoring case) triggers the current-time default; the
     * empty test here is not trimmed.
     */
    private void prepareTime(final ContractorAttribute contractorAttribute, final TimeViewHolder viewLayout) {
        String dailogTitle = "" + contractorAttribute.getContractor_attribute_name() + ":";
        String dateString = "" + contractorAttribute.getContractor_attribute_default_value();
        if (dateString.equalsIgnoreCase("") || dateString.trim().equalsIgnoreCase("time")) {
            Date date = new Date();
            dateString = Utils.sdfTime12Hours.format(date);
            contractorAttribute.setRequiredError(false);
            contractorAttribute.setContractor_attribute_default_value(dateString);
        }

        if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
            setTextWithExtraInfoImage(contractorAttribute, viewLayout.txtView, dailogTitle);
        } else {
            viewLayout.txtView.setText(dailogTitle);
            viewLayout.txtView.setOnClickListener(null);
        }

        viewLayout.tvTimePicker.setText(dateString);
        viewLayout.txtView.setVisibility(View.VISIBLE);
        viewLayout.tvTimePicker.setVisibility(View.VISIBLE);

        viewLayout.tvTimePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date date;
                try {
                    // Opens the picker at the button's time; unparsable text falls back to now and
                    // is reported.
                    date = Utils.sdfTime12Hours.parse(viewLayout.tvTimePicker.getText().toString());
                } catch (ParseException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    date = new Date();
                }
                // The final true argument opens the dialog in 24-hour mode, whatever format the
                // button text uses.
                TimePickerDialog timePickerDialog = new TimePickerDialog(MainApplication.sLastActivity,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                Calendar cal = Calendar.getInstance();
                                // Year, month and day are set to 0 and only hour and minute are
                                // meaningful, since just the time is formatted; seconds and
                                // milliseconds keep the current clock's values.
                                cal.set(0, 0, 0, hourOfDay, minute);
                                viewLayout.tvTimePicker.setText(Utils.sdfTime12Hours.format(cal.getTime()));

                                contractorAttribute.setRequiredError(false);
                                contractorAttribute.setContractor_attribute_default_value(Utils.sdfTime12Hours.format(cal.getTime()));
                                contractorAttribute.setCost("0");

                                if (!contractorAttribute.isRequiredError()) {
                                    viewLayout.tv_error.setText("");
                                    viewLayout.tv_error.setVisibility(View.GONE);
                                }
                            }
                        },
                        date.getHours(), date.getMinutes(), true);
                timePickerDialog.show();
            }
        });


        //Validation required settings
        if (contractorAttribute.isRequiredError()) {
            viewLayout.tv_error.setVisibility(View.VISIBLE);
            viewLayout.tv_error.setText(MainApplication.sLastActivity.getResources().getString(R.string.required));
            viewLayout.tv_error.setTextColor(MainApplication.sLastActivity.getResources().getColor(R.color.color_deep_orange_accent_400));
        } else if (contractorAttribute.getContractor_attribute_default_value() == null || contractorAttribute.getContractor_attribute_default_value().isEmpty()) {
            viewLayout.tv_error.setVisibility(View.GONE);
        } else if (contractorAttribute.getCost() != null && !contractorAttribute.getCost().trim().isEmpty() && !contractorAttribute.getCost().trim().equalsIgnoreCase("0")) {
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                viewLayout.tv_error.setVisibility(View.VISIBLE);
                viewLayout.tv_error.setText(contractorAttribute.getCost());
                viewLayout.tv_error.setTextColor(MainApplication.sLastActivity.getResources().getColor(R.color.color_gray_aaa));
            } else viewLayout.tv_error.setVisibility(View.GONE);
        } else {
            viewLayout.tv_error.setVisibility(View.GONE);
        }
    }

    /**
     * Plain single-line text row; price attributes get a numeric keyboard that allows decimals.
     */
    private void prepareInputText(final ContractorAttribute contractorAttribute, final InputTextViewHolder viewLayout) {
        if (contractorAttribute.getContractor_is_price_attribute())
            viewLayout.et_value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
            setTextWithExtraInfoImage(contractorAttribute, viewLayout.tv_label, contractorAttribute.getContractor_attribute_name());
        } else {
            viewLayout.tv_label.setText(contractorAttribute.getContractor_attribute_name());
            viewLayout.tv_label.setOnClickListener(null);
        }

        // Changes are saved only on focus loss, so a value still being typed is not yet in the
        // attribute when the form is read.
        viewLayout.et_value.setText(contractorAttribute.getContractor_attribute_default_value());
        viewLayout.et_value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Edits are saved only when the field loses focus, a change in letter case alone
                // included.
                if (!hasFocus && !contractorAttribute.getContractor_attribute_default_value().equals(viewLayout.et_value.getText().toString())) {
                    // Saving clears the required error, zeroes the cost and hides the footer.
                    contractorAttribute.setContractor_attribute_default_value("" + viewLayout.et_value.getText().toString());
                    contractorAttribute.setRequiredError(false);
                    contractorAttribute.setCost("0");
                    viewLayout.tv_error.setText("");
                    viewLayout.tv_error.setVisibility(View.GONE);

                }
            }
        });

        //Validation required settings
        if (contractorAttribute.isRequiredError()) {
            viewLayout.tv_error.setVisibility(View.VISIBLE);
            viewLayout.tv_error.setText(MainApplication.sLastActivity.getResources().getString(R.string.required));
            viewLayout.tv_error.setTextColor(MainApplication.sLastActivity.getResources().getColor(R.color.color_deep_orange_accent_400));
        } else if (contractorAttribute.getContractor_attribute_default_value() == null || contractorAttribute.getContractor_attribute_default_value().isEmpty()) {
            viewLayout.tv_error.setVisibility(View.GONE);
        } else if (contractorAttribute.getCost() != null && !contractorAttribute.getCost().trim().isEmpty() && !contractorAttribute.getCost().trim().equalsIgnoreCase("0")) {
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                viewLayout.tv_error.setVisibility(View.VISIBLE);
                viewLayout.tv_error.setText(contractorAttribute.getCost());
                viewLayout.tv_error.setTextColor(MainApplication.sLastActivity.getResources().getColor(R.color.color_gray_aaa));
            } else viewLayout.tv_error.setVisibility(View.GONE);
        } else {
            viewLayout.tv_error.setVisibility(View.GONE);
        }
    }

    /**
     * Text row for new-style attributes: an optional title, a field, and minus/plus buttons that
     * step the value by whole units within getMin() and getMax(); a max counts only when it is
     * above 0.
     */
    private void prepareNewInputText(final ContractorAttribute contractorAttribute, final NewInputTextViewHolder viewLayout) {

        if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
            setTextWithExtraInfoImage(contractorAttribute, viewLayout.tv_label, contractorAttribute.getContractor_attribute_name());
        } else {
            viewLayout.tv_label.setText(contractorAttribute.getContractor_attribute_name());
            viewLayout.tv_label.setOnClickListener(null);
        }

        // The title line is shown only for a non-blank title and is emptied and hidden otherwise,
        // so a recycled holder does not keep an old title.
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
                // Compares ignoring case, so a change in letter case alone is not saved here.
                if (!hasFocus && !contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase(viewLayout.et_value.getText().toString())) {
                    contractorAttribute.setContractor_attribute_default_value("" + viewLayout.et_value.getText().toString());
                    contractorAttribute.setRequiredError(false);
                    contractorAttribute.setCost("0");
                    viewLayout.tv_error.setText("");
                    viewLayout.tv_error.setVisibility(View.GONE);

                    //Min and Max Validation
                    try {
                        // Clamps integer input to the bounds and tells the user with a toast.
                        // Example: min 2, max 10: typing 15 stores and shows "10", typing 1 gives
                        // "2". Non-integer text such as "2.5" makes parseInt throw, so no clamping
                        // happens.
                        int val = Integer.parseInt(viewLayout.et_value.getText().toString());
                        if (contractorAttribute.getMin() != null && val < contractorAttribute.getMin()) {
                            contractorAttribute.setContractor_attribute_default_value("" + contractorAttribute.getMin());
                            viewLayout.et_value.setText(String.valueOf(contractorAttribute.getMin()));
                            String minimumText = viewLayout.et_value.getContext().getString(R.string.minimum_value_for_s_is) + " " + contractorAttribute.getContractor_attribute_name() + " is " + contractorAttribute.getMin();
                            Toast.makeText(viewLayout.et_value.getContext(), minimumText, Toast.LENGTH_LONG).show();
                        } else if (contractorAttribute.getMax() != null && contractorAttribute.getMax() > 0 && val > contractorAttribute.getMax()) {
                            contractorAttribute.setContractor_attribute_default_value("" + contractorAttribute.getMax());
                            viewLayout.et_value.setText(String.valueOf(contractorAttribute.getMax()));
                            String minimumText = viewLayout.et_value.getContext().getString(R.string.maximum_value_for_s_is) + " " + contractorAttribute.getContractor_attribute_name() + " is " + contractorAttribute.getMax();
                            Toast.makeText(viewLayout.et_value.getContext(), minimumText, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });


        //Decrement click
        viewLayout.tvMin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double value = 0;
                try {
                    if (!viewLayout.et_value.getText().toString().equalsIgnoreCase("")) {
                        // Reads the field with commas removed through Utils.tokenizeNumber; empty
                        // or unreadable text counts as 0.
                        value = Utils.tokenizeNumber(viewLayout.et_value.getText().toString().replace(",", ""));

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    value = 0;
                }

                // At or below the minimum the step is refused with a toast and nothing changes,
                // e.g. min 1 and value 1.
                if (contractorAttribute.getMin() != null && value <= contractorAttribute.getMin()) {
                    String minimumText = viewLayout.et_value.getContext().getString(R.string.minimum_value_for_s_is) + " " + contractorAttribute.getContractor_attribute_name() + " is " + contractorAttribute.getMin();
                    Toast.makeText(viewLayout.et_value.getContext(), minimumText, Toast.LENGTH_LONG).show();
                    return;
                }
                // Steps down one whole unit and casts to int, so 3.7 becomes 2.7 and shows "2". A
                // value below 1 instead empties the field, shows the hint "0.00" and stores an
                // empty value.
                if (value >= 1) {
                    value = value - 1;
                    if (value == 0) {
                        viewLayout.et_value.setText("0");
                        contractorAttribute.setContractor_attribute_default_value("0");
                    } else {
                        viewLayout.et_value.setText(String.format(Locale.US, "%d", (int) value));
                        contractorAttribute.setContractor_attribute_default_value(String.format(Locale.US, "%d", (int) value));
                    }

                } else {
                    viewLayout.et_value.setText("");
                    viewLayout.et_value.setHint("0.00");
                    contractorAttribute.setContractor_attribute_default_value("");
                }
                // Moves the cursor to the end of the new text.
                viewLayout.et_value.setSelection(viewLayout.et_value.getText().toString().length());

                // A step counts as a user edit: the required error is cleared, the cost zeroed and
                // the footer hidden.
                contractorAttribute.setRequiredError(false);
                contractorAttribute.setCost("0");
                viewLayout.tv_error.setText("");
                viewLayout.tv_error.setVisibility(View.GONE);
            }
        });

        //Plus click
        viewLayout.tvPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double value = 0;
                try {
                    if (!viewLayout.et_value.getText().toString().equalsIgnoreCase("")) {
                        value = Utils.tokenizeNumber(viewLayout.et_value.getText().toString().replace(",", ""));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    value = 0;
                }

                // Plus is refused at or above a positive maximum; with max null or 0 there is no
                // upper bound.
                if (contractorAttribute.getMax() != null && contractorAttribute.getMax() > 0 && value >= contractorAttribute.getMax()) {
                    String minimumText = viewLayout.et_value.getContext().getString(R.string.maximum_value_for_s_is) + " " + contractorAttribute.getContractor_attribute_name() + " is " + contractorAttribute.getMax();
                    Toast.makeText(viewLayout.et_value.getContext(), minimumText, Toast.LENGTH_LONG).show();
                    return;
                }

                // Only a start of -1 gives 0; otherwise the result is cast to int, so "2.5" steps
                // to "3", and Locale.US keeps plain ASCII digits.
                value = value + 1;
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
        });

        //Validation required settings
        if (contractorAttribute.isRequiredError()) {
            viewLayout.tv_error.setVisibility(View.VISIBLE);
            viewLayout.tv_error.setText(MainApplication.sLastActivity.getResources().getString(R.string.required));
            viewLayout.tv_error.setTextColor(MainApplication.sLastActivity.getResources().getColor(R.color.color_deep_orange_accent_400));
        } else if (contractorAttribute.getContractor_attribute_default_value() == null || contractorAttribute.getContractor_attribute_default_value().isEmpty()) {
            viewLayout.tv_error.setVisibility(View.GONE);
        } else if (contractorAttribute.getCost() != null && !contractorAttribute.getCost().trim().isEmpty() && !contractorAttribute.getCost().trim().equalsIgnoreCase("0")) {
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                viewLayout.tv_error.setVisibility(View.VISIBLE);
                viewLayout.tv_error.setText(contractorAttribute.getCost());
                viewLayout.tv_error.setTextColor(MainApplication.sLastActivity.getResources().getColor(R.color.color_gray_aaa));
            } else viewLayout.tv_error.setVisibility(View.GONE);
        } else {
            viewLayout.tv_error.setVisibility(View.GONE);
        }

    }

    /**
     * Multi-line text row whose stored value may contain HTML.
     */
    private void prepareLongText(final ContractorAttribute contractorAttribute, final LongTextViewHolder viewLayout) {
        if (contractorAttribute.getContractor_extra_info() != null && !contractorAttribute.getContractor_extra_info().trim().equalsIgnoreCase("")) {
            setTextWithExtraInfoImage(contractorAttribute, viewLayout.tv_label, contractorAttribute.getContractor_attribute_name());
        } else {
            viewLayout.tv_label.setText(contractorAttribute.getContractor_attribute_name());
            viewLayout.tv_label.setOnClickListener(null);
        }

        // The field shows the text rendered by Utils.fromHtml, not the raw markup.
        viewLayout.et_value.setText(Utils.fromHtml(contractorAttribute.getContractor_attribute_default_value()));
        //handle scrolable edittext
        viewLayout.et_value.setMaxLines(5);
        viewLayout.et_value.setMinLines(3);
        viewLayout.et_value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Compares the rendered stored text with the field, so merely showing HTML is not
                // an edit; a real edit stores the field's plain text, dropping any markup.
                if (!hasFocus && !Utils.fromHtml(contractorAttribute.getContractor_attribute_default_value()).toString().equals(viewLayout.et_value.getText().toString())) {
                    contractorAttribute.setContractor_attribute_default_value("" + viewLayout.et_value.getText().toString());
                    contractorAttribute.setRequiredError(false);
                    contractorAttribute.setCost("0");
                    viewLayout.tv_error.setText("");
                    viewLayout.tv_error.setVisibility(View.GONE);
                }
            }
        });

        //Validation required settings
        if (contractorAttribute.isRequiredError()) {
            viewLayout.tv_error.setVisibility(View.VISIBLE);
            viewLayout.tv_error.setText(MainApplication.sLastActivity.getResources().getString(R.string.required));
            viewLayout.tv_error.setTextColor(MainApplication.sLastActivity.getResources().getColor(R.color.color_deep_orange_accent_400));
        } else if (contractorAttribute.getContractor_attribute_default_value() == null || contractorAttribute.getContractor_attribute_default_value().isEmpty()) {
            viewLayout.tv_error.setVisibility(View.GONE);
        } else if (contractorAttribute.getCost() != null && !contractorAttribute.getCost().trim().isEmpty() && !contractorAttribute.getCost().trim().equalsIgnoreCase("0")) {
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                viewLayout.tv_error.setVisibility(View.VISIBLE);
                viewLayout.tv_error.setText(contractorAttribute.getCost());
                viewLayout.tv_error.setTextColor(MainApplication.sLastActivity.getResources().getColor(R.color.color_gray_aaa));
            } else viewLayout.tv_error.setVisibility(View.GONE);
        } else {
            viewLayout.tv_error.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return contractorAttributes.size();
    }

    /**
     * Queues insertion of the dependents named by dependency_ids directly below the parent row;
     * list indexes are looked up when the runnable runs, not when it is queued.
     */
    public void addDependentAttributes(final ContractorAttribute contractorAttribute, final ArrayList<Integer> dependency_ids) {
        Handler handler = new Handler(); // Post so the list changes outside of onBindViewHolder
        handler.post(new Runnable() {
            @Override
            public void run() {
                // If the parent is no longer shown, indexOf gives -1 and the rows are inserted at
                // the top, index 0.
                int startIndex = contractorAttributes.indexOf(contractorAttribute);
                ArrayList<ContractorAttribute> contractorDependentAttributes = new ArrayList<>();
                // Inside the loop the variable shadows the parameter and means the candidate;
                // after the loop the name again refers to the parent.
                if (dependantAttributes != null)
                    for (ContractorAttribute contractorAttribute : dependantAttributes) {
                        try {
                            // Candidates already displayed (by equals) are skipped, so repeated
                            // calls, such as one per bind, do not duplicate rows.
                            if (dependency_ids.contains(contractorAttribute.getAttribute_id())
                                    && !contractorAttributes.contains(contractorAttribute)) {

                                contractorDependentAttributes.add(contractorAttribute);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                // Example: parent at index 2 and two new dependents: they land at 3 and 4 and
                // notifyItemRangeInserted(3, 2) is sent.
                contractorAttributes.addAll(startIndex + 1, contractorDependentAttributes);
                // Mirrors the insertion into allAttributeList, de-duplicated by attribute id.
                addAttributeIfNotExist(allAttributeList, contractorAttribute, contractorDependentAttributes);
                try {
                    if (!contractorDependentAttributes.isEmpty())
                        notifyItemRangeInserted(startIndex + 1, contractorDependentAttributes.size());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Resolves ids to dependant attributes, then follows every list value of each match, selected
     * or not, so the whole subtree is returned. Null or empty ids give an empty list; an attribute
     * reached by two paths appears twice, which removeAll handles.
     */
    private ArrayList<ContractorAttribute> getAllDependentAttributesFromIds(ArrayList<Integer> dependencyIds) {
        if (dependencyIds != null && !dependencyIds.isEmpty()) {
            ArrayList<ContractorAttribute> contractorDependentAttributes = new ArrayList<>();
            for (ContractorAttribute contractorAttribute : dependantAttributes) {
                if (dependencyIds.contains(contractorAttribute.getAttribute_id())) {
                    contractorDependentAttributes.add(contractorAttribute);
                    if (contractorAttribute.getContractorAttributeListValue() != null && !contractorAttribute.getContractorAttributeListValue().isEmpty()) {
                        for (ContractorAttributeListValue contractorAttributeListValue : contractorAttribute.getContractorAttributeListValue()) {
                            contractorDependentAttributes.addAll(getAllDependentAttributesFromIds(contractorAttributeListValue.getDependency()));
                        }
                    }
                }
            }
            return contractorDependentAttributes;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Queues removal of the dependents named by dependency_ids together with all of their own
     * dependents, except those still named by the parent's current selection.
     */
    public void removeDependentAttributes(final ContractorAttribute contractorAttribute, final ArrayList<Integer> dependency_ids) {
        Handler handler = new Handler(); // Post so the list changes outside of onBindViewHolder
        handler.post(new Runnable() {
            @Override
            public void run() {

                ArrayList<ContractorAttribute> contractorDependentAttributes = getAllDependentAttributesFromIds(dependency_ids);

                if (contractorDependentAttributes != null && !contractorDependentAttributes.isEmpty()) {

                    // Filtering happens when the runnable runs, so it sees any selection the
                    // caller set after queueing.
                    ArrayList<ContractorAttribute> contractorAttributeList = removeAttributeIfNotNeededByOthers(contractorAttribute,
                            contractorDependentAttributes);

                    // Removed from both lists; removeAll drops every occurrence, duplicates
                    // included.
                    boolean isRemoved = contractorAttributes.removeAll(contractorAttributeList);
                    allAttributeList.removeAll(contractorAttributeList);
                    //Reset removed attributes to their original values
                    for (ContractorAttribute ca : contractorAttributeList) {
                        // Each removed attribute goes back to its original default value and
                        // selection, so it starts fresh if it is shown again.
                        ca.setContractor_attribute_default_value(ca.getContractor_attribute_default_value_Original());
                        ca.getContractorAttributeSelectedListValue().clear();
                        ca.getContractorAttributeSelectedListValue().addAll(ca.getContractorAttributeSelectedListValueOriginal());
                    }


                    // Removed rows may be scattered through the list, so a full refresh is used
                    // rather than a range notification; nothing is sent when none of them were
                    // displayed.
                    if (isRemoved) {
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
     * Adds the dependents whose attribute id is not yet in the given list, right after the parent
     * there, or at the end when the parent is null or absent. Example: parent at index 5 and new
     * X, Y: they go to 6 and 7; a candidate whose id is already present is skipped.
     */
    private void addAttributeIfNotExist(List<ContractorAttribute> contractorAttributes, ContractorAttribute contractorAttribute, ArrayList<ContractorAttribute> contractorDependentAttributes) {
        int indexOfToAdd = -1;
        boolean isAdded = false;
        if (contractorAttribute != null)
            indexOfToAdd = contractorAttributes.indexOf(contractorAttribute);

        ArrayList<ContractorAttribute> contractorDependentAttributesNew = new ArrayList<>();
        for (ContractorAttribute ca : contractorDependentAttributes) {
            isAdded = false;
            for (ContractorAttribute ca_ : contractorAttributes) {
                if (ca.getAttribute_id() == ca_.getAttribute_id()) {
                    isAdded = true;
                    break;
                }
            }
            if (!isAdded)
                contractorDependentAttributesNew.add(ca);
        }

        if (indexOfToAdd == -1)
            contractorAttributes.addAll(contractorDependentAttributesNew);
        else contractorAttributes.addAll(indexOfToAdd + 1, contractorDependentAttributesNew);
    }

    /**
     * Returns the candidates to remove: those whose id is not among the dependency ids of
     * ca_single's current selection; only that one attribute's selection is checked. Example:
     * selection depends on 7 and 9, candidates have ids 7 and 8, result is only id 8. With no
     * selection or a null parent, all candidates are returned.
     */
    private ArrayList<ContractorAttribute> removeAttributeIfNotNeededByOthers(ContractorAttribute ca_single,
                                                                              ArrayList<ContractorAttribute> contractorDependentAttributes) {
        ArrayList<Integer> dependency_ids = new ArrayList<>();
        ArrayList<ContractorAttribute> contractorAttributeList = new ArrayList<>();

        if (ca_single != null) {
            if (ca_single.getContractorAttributeSelectedListValue() != null && !ca_single.getContractorAttributeSelectedListValue().isEmpty()) {
                for (ContractorAttributeListValue contractorAttributeListValue : ca_single.getContractorAttributeSelectedListValue())
                    if (contractorAttributeListValue.getDependency() != null)
                        dependency_ids.addAll(contractorAttributeListValue.getDependency());

                //Keep attributes still needed by the current selection
                for (ContractorAttribute contractorAttribute : contractorDependentAttributes) {
                    if (!dependency_ids.contains(contractorAttribute.getAttribute_id())) {
                        contractorAttributeList.add(contractorAttribute);
                    }
                }
            } else {
                contractorAttributeList.addAll(contractorDependentAttributes);
            }
        } else {
            contractorAttributeList.addAll(contractorDependentAttributes);
        }
        return contractorAttributeList;
    }

    /**
     * Holder for the plain text row: the TextInputLayout is hidden and a bare EditText with a
     * separate label is used instead.
     */
    private class InputTextViewHolder extends RecyclerView.ViewHolder {
        TextInputLayout tilEditTextView;
        EditText et_value;
        private TextView tv_label;
        private TextView tv_error;

        private InputTextViewHolder(View itemView) {
            super(itemView);
            tilEditTextView = itemView.findViewById(R.id.til_dynamic_edit);
            tilEditTextView.setVisibility(View.GONE);
            et_value = itemView.findViewById(R.id.et_value);
            et_value.setVisibility(View.VISIBLE);
            et_value.setFocusable(true);
            tv_label = itemView.findViewById(R.id.tv_label);
            tv_label.setVisibility(View.VISIBLE);
            tv_error = itemView.findViewById(R.id.tv_error);
        }
    }

    /**
     * Holder for the stepper row; tapping anywhere in ll_value moves focus into the field.
     */
    private class NewInputTextViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_label, tv_title;
        private EditText et_value;
        private IconTextView tvMin, tvPlus;
        private TextView tv_error;
        private LinearLayout ll_value;

        private NewInputTextViewHolder(View itemView) {
            super(itemView);

            tv_label = itemView.findViewById(R.id.tv_label);

            tvMin = itemView.findViewById(R.id.tv_min);
            tvPlus = itemView.findViewById(R.id.tv_plus);

            et_value = itemView.findViewById(R.id.et_value);

            tv_title = itemView.findViewById(R.id.tv_title);
            tv_error = itemView.findViewById(R.id.tv_error);
            ll_value = itemView.findViewById(R.id.ll_value);

            ll_value.setFocusable(true);
            ll_value.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Move focus to the field and open keyboard programmatically
                    ll_value.clearFocus();
                    // The container is focusable, so its focus is cleared before the field takes
                    // it; the cursor then goes to the end of the text before the keyboard opens.
                    et_value.requestFocus();
                    et_value.setSelection(et_value.getText().toString().length());
                    Utils.showMyKeyboard(et_value);
                }
            });
        }
    }

    /**
     * Holder for long text; like the plain row it hides the TextInputLayout and shows a bare
     * EditText with a label.
     */
    private class LongTextViewHolder extends RecyclerView.ViewHolder {
        TextView tv_label;
        TextInputLayout tilEditTextView;
        EditText et_value;
        TextView tv_error;

        private LongTextViewHolder(View itemView) {
            super(itemView);
            tv_label = itemView.findViewById(R.id.tv_label);
            tilEditTextView = itemView.findViewById(R.id.til_dynamic_edit_long);
            tilEditTextView.setVisibility(View.GONE);
            et_value = itemView.findViewById(R.id.et_value);
            et_value.setVisibility(View.VISIBLE);
            et_value.setFocusable(true);
            tv_error = itemView.findViewById(R.id.tv_error);
            tv_label.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holder for the switch row; tv_extra_info is an image that, when shown, opens the extra-info
     * dialog on tap.
     */
    private class CheckboxViewHolder extends RecyclerView.ViewHolder {
        SwitchCompat cbDynamic;
        TextView tv_title, tv_error;
        ImageView tv_extra_info;

        private CheckboxViewHolder(View itemView) {
            super(itemView);
            cbDynamic = itemView.findViewById(R.id.cb_dynamic);
            cbDynamic.setFocusable(true);
            tv_title = itemView.findViewById(R.id.tv_title);
            tv_error = itemView.findViewById(R.id.tv_error);
            tv_extra_info = itemView.findViewById(R.id.tv_extra_info);
        }
    }

    /**
     * Date and time holders read the same ids from the same layout; the picker is a Button whose
     * text is the value.
     */
    private class DateViewHolder extends RecyclerView.ViewHolder {
        Button tvDatePicker;
        TextView txtView;
        TextView tv_error;

        private DateViewHolder(View itemView) {
            super(itemView);
            tvDatePicker = itemView.findViewById(R.id.tv_date_time_picker);
            tvDatePicker.setFocusable(true);
            txtView = itemView.findViewById(R.id.tv_dynamic);
            tv_error = itemView.findViewById(R.id.tv_error);
        }
    }

    private class TimeViewHolder extends RecyclerView.ViewHolder {
        Button tvTimePicker;
        TextView txtView;
        TextView tv_error;

        private TimeViewHolder(View itemView) {
            super(itemView);
            tvTimePicker = itemView.findViewById(R.id.tv_date_time_picker);
            tvTimePicker.setFocusable(true);
            txtView = itemView.findViewById(R.id.tv_dynamic);
            tv_error = itemView.findViewById(R.id.tv_error);
        }
    }

    private class EnumDropdownViewHolder extends RecyclerView.ViewHolder {
        LinearLayout ll_spinner;
        Spinner spinner;
        TextView tv_dynamic;
        TextView tv_error;

        private EnumDropdownViewHolder(View itemView) {
            super(itemView);
            ll_spinner = itemView.findViewById(R.id.ll_spinner);
            spinner = itemView.findViewById(R.id.sp_dynamic);
            spinner.setFocusable(true);
            tv_error = itemView.findViewById(R.id.tv_error);
            tv_dynamic = itemView.findViewById(R.id.tv_dynamic);
            // The label colour is set once here from the application context, since binding never
            // changes it.
            tv_dynamic.setTextColor(ContextCompat.getColor(MainApplication.sContext, R.color.color_gray_999));
        }
    }

    /**
     * The nested list shares viewPool, turns nested scrolling off so the outer list does the
     * scrolling, and hides ll_dynamic_check_box.
     */
    private class SetMultiSelectViewHolder extends RecyclerView.ViewHolder {
        RecyclerView lv_multi;
        LinearLayout ll_dynamic_check_box;
        TextView tv_dynamic;
        TextView tv_error;

        private SetMultiSelectViewHolder(View itemView) {
            super(itemView);
            lv_multi = itemView.findViewById(R.id.lv_multi);
            lv_multi.setNestedScrollingEnabled(false);
            lv_multi.setHasFixedSize(true);
            lv_multi.setRecycledViewPool(viewPool);
            lv_multi.setVisibility(View.VISIBLE);

            tv_dynamic = itemView.findViewById(R.id.tv_dynamic);
            tv_error = itemView.findViewById(R.id.tv_error);

            ll_dynamic_check_box = itemView.findViewById(R.id.ll_dynamic_check_box);
            ll_dynamic_check_box.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the text followed by a small info icon and makes the whole view open ExtraInfoDialog
     * for the attribute.
     */
    private void setTextWithExtraInfoImage(final ContractorAttribute contractorAttribute, TextView textView, String text) {
        try {
            Drawable drawable = ContextCompat.getDrawable(MainApplication.sLastActivity, R.drawable.ic_info_blue_24dp);
            // The icon is drawn 15 dp square, converted with Utils.dp2pxInt.
            if (drawable != null)
                drawable.setBounds(0, 0, Utils.dp2pxInt(15), Utils.dp2pxInt(15));
            int length = text.length();
            int extraSpace = 4;
            // new char[4] is four NUL characters, each replaced by a space, giving four trailing
            // spaces.
            SpannableString spannableString = new SpannableString(text + new String(new char[extraSpace]).replace("\0", " "));
            // The span covers only index length+1 (the end at length+2 is exclusive), the second
            // added space. Example: "Colour:" has length 7, the string becomes 11 long and the
            // icon replaces index 8, leaving one space before it and two after.
            spannableString.setSpan(new ImageSpan(drawable), length + 1, length + (extraSpace - 2), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            textView.setText(spannableString);
            textView.setOnClickListener(new View.OnClickListener() {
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
            // A failure while building the label is printed and reported to Crashlytics, leaving
            // the view's previous text.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
