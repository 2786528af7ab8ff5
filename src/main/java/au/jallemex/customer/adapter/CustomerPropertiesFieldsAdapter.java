/*
 * Shows a list of customer property fields as editable rows, one row layout per field type, and
 * writes each edit into collections owned by the host add or edit activity. getItemViewType turns
 * a field's type into an int, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder passes the row to a prepare method. Each prepare method builds a fresh value
 * object, fills the row from the shared value map and attaches listeners. Those listeners call
 * updateFieldsValue, which stores the value, rebuilds the activity's flat value list and updates
 * the required-field list through addMandatory. At bind time checkMandatory, and for email rows
 * validationError, set the row's error text from the same shared lists.
 */
package au.jallemex.customer.adapter;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.dialog.newbooking.CustomerPropertySearchableListDialog;
import au.jallemex.app.interfaces.OnSaveMissingAddress;
import au.jallemex.customer.activity.CustomerAddPropertiesActivity;
import au.jallemex.customer.activity.CustomerEditPropertiesActivity;
import au.jallemex.customer.dialog.CustomerMissingAddressForNewBookingDialog;
import au.jallemex.customer.response.customerproperties.CustomerPropertiesFields;
import au.jallemex.customer.response.customerproperties.CustomerPropertiesFieldsOptions;
import au.jallemex.customer.response.customerproperties.CustomerPropertiesFieldsValue;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

import dk.waxing.app.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerPropertiesFieldsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Host screen. Its concrete type decides which activity's map and lists are shared. It also
     * serves as the context for inflating rows, reading preferences and registering keyboard
     * listeners, while dialogs and most resource lookups go through MainApplication.sLastActivity
     * instead.
     */
    Activity activity;
    private ArrayList<CustomerPropertiesFields> fields;

    /**
     * View type ids. getItemViewType returns them and onCreateViewHolder compares against them, so
     * the two must stay in step. Any field type not covered falls back to TEXT in both places.
     */
    private int TEXT = 1;
    private int NUMBER = 2;
    private int DATE = 3;
    private int LIST = 4;
    private int CHECKBOX = 5;
    private int ADDRESS = 6;
    private int EMAIL = 7;
    private int PHONE = 8;

    /**
     * Built once from the stored date pattern. It parses stored date values and formats picked
     * dates, so a stored date is read back only when it was written in this same pattern.
     */
    private SimpleDateFormat sdfDateFormat;

    /**
     * Shared by the nested recycler views of the checkbox and inline list rows, so their child
     * views can be reused across rows.
     */
    private RecyclerView.RecycledViewPool viewPool;

    /**
     * Keyed by property field id. It holds the activity's own map object, assigned by reference,
     * so entries added by updateFieldsValue are the ones the activity submits. It stays null when
     * the host is neither of the two property activities.
     */
    private HashMap<Integer, CustomerPropertiesFieldsValue> valueHashMap;
    /**
     * Ids of required fields that currently have no value. checkMandatory removes ids whose stored
     * value is filled, and addMandatory adds or removes ids after each edit. It starts as the
     * activity's own list, so the activity sees these changes.
     */
    public ArrayList<Integer> mandatory;
    /**
     * Ids the activity has flagged as invalid. It is only read, by validationError, when email
     * rows are bound.
     */
    public ArrayList<Integer> validation_error;

    /**
     * Copies the references to the host activity's map and lists rather than the contents. If the
     * host is neither expected activity, all three stay null, and the null checks in the prepare
     * methods then skip prefilling and required-field handling.
     */
    public CustomerPropertiesFieldsAdapter(ArrayList<CustomerPropertiesFields> fields, Activity activity) {
        this.fields = fields;
        this.activity = activity;
        viewPool = new RecyclerView.RecycledViewPool();
        if (activity instanceof CustomerAddPropertiesActivity) {
            valueHashMap = ((CustomerAddPropertiesActivity) activity).valueHashMap;
            mandatory = ((CustomerAddPropertiesActivity) activity).mandatory;
            validation_error = ((CustomerAddPropertiesActivity) activity).validation_error;
        } else if (activity instanceof CustomerEditPropertiesActivity) {
            valueHashMap = ((CustomerEditPropertiesActivity) activity).valueHashMap;
            mandatory = ((CustomerEditPropertiesActivity) activity).mandatory;
            validation_error = ((CustomerEditPropertiesActivity) activity).validation_error;
        }

        // The date pattern comes from the "date_format" key of the private "CUSTOMER_SETTING"
        // preferences.
        SharedPreferences sharedPreferences = activity.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        String dateFormat = sharedPreferences.getString("date_format", "");
        sdfDateFormat = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each branch pairs a layout with the holder class whose fields that layout provides. The
        // final branch inflates the text layout, matching the TEXT fallback of getItemViewType, so
        // the cast in onBindViewHolder still succeeds.
        RecyclerView.ViewHolder viewHolder;
        if (viewType == TEXT) {
            View view = LayoutInflater.from(activity).inflate(dk.waxing.app.R.layout.properties_fields_type_text, parent, false);
            viewHolder = new TextViewHolder(view);
        } else if (viewType == NUMBER) {
            View view = LayoutInflater.from(activity).inflate(dk.waxing.app.R.layout.properties_fields_type_number, parent, false);
            viewHolder = new NumberViewHolder(view);
        } else if (viewType == DATE) {
            View view = LayoutInflater.from(activity).inflate(dk.waxing.app.R.layout.properties_fields_type_date, parent, false);
            viewHolder = new DateViewHolder(view);
        } else if (viewType == LIST) {
            View view = LayoutInflater.from(activity).inflate(dk.waxing.app.R.layout.properties_fields_type_list_spinner, parent, false);
            viewHolder = new ListSpinnerViewHolder(view);
        } else if (viewType == CHECKBOX) {
            View view = LayoutInflater.from(activity).inflate(dk.waxing.app.R.layout.properties_fields_type_checkbox, parent, false);
            viewHolder = new CheckboxViewHolder(view);
        } else if (viewType == ADDRESS) {
            View view = LayoutInflater.from(activity).inflate(dk.waxing.app.R.layout.properties_fields_type_address, parent, false);
            viewHolder = new AddressViewHolder(view);
        } else if (viewType == EMAIL) {
            View view = LayoutInflater.from(activity).inflate(dk.waxing.app.R.layout.properties_fields_type_email, parent, false);
            viewHolder = new EmailViewHolder(view);
        } else if (viewType == PHONE) {
            View view = LayoutInflater.from(activity).inflate(dk.waxing.app.R.layout.properties_fields_type_phone, parent, false);
            viewHolder = new PhoneViewHolder(view);
        } else {
            View view = LayoutInflater.from(activity).inflate(dk.waxing.app.R.layout.properties_fields_type_text, parent, false);
            viewHolder = new TextViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The dispatch order and fallback mirror getItemViewType exactly; this is what makes each
        // cast safe. For example, a field with a null type gets TEXT from getItemViewType, gets a
        // TextViewHolder, and is then bound by the final prepareText branch. Every bind creates
        // new listeners that capture a new value object, replacing the ones left on a reused
        // holder.
        CustomerPropertiesFields propertiesFields = fields.get(position);
        if (propertiesFields.getTypeText() != null && propertiesFields.getTypeText() == CustomerPropertiesFields.TypeText.text) {
            prepareText(propertiesFields, (TextViewHolder) holder);
        } else if (propertiesFields.getTypeText() != null && propertiesFields.getTypeText() == CustomerPropertiesFields.TypeText.number) {
            prepareNumber(propertiesFields, (NumberViewHolder) holder);
        } else if (propertiesFields.getTypeText() != null && propertiesFields.getTypeText() == CustomerPropertiesFields.TypeText.date) {
            prepareDate(propertiesFields, (DateViewHolder) holder);
        } else if (propertiesFields.getTypeText() != null && propertiesFields.getTypeText() == CustomerPropertiesFields.TypeText.list) {
            prepareListSpinner(propertiesFields, (ListSpinnerViewHolder) holder);
        } else if (propertiesFields.getTypeText() != null && propertiesFields.getTypeText() == CustomerPropertiesFields.TypeText.checkbox) {
            prepareCheckbox(propertiesFields, (CheckboxViewHolder) holder);
        } else if (propertiesFields.getTypeText() != null && propertiesFields.getTypeText() == CustomerPropertiesFields.TypeText.address) {
            prepareAddress(propertiesFields, (AddressViewHolder) holder);
        } else if (propertiesFields.getTypeText() != null && propertiesFields.getTypeText() == CustomerPropertiesFields.TypeText.email) {
            prepareEmail(propertiesFields, (EmailViewHolder) holder);
        } else if (propertiesFields.getTypeText() != null && propertiesFields.getTypeText() == CustomerPropertiesFields.TypeText.phone) {
            preparePhone(propertiesFields, (PhoneViewHolder) holder);
        } else {
            prepareText(propertiesFields, (TextViewHolder) holder);
        }
    }

    /**
     * Binds a multi-select row. Its stored value is a JSON array text of the checked option ids,
     * flagged with is_checkbox 1.
     */
    private void prepareCheckbox(CustomerPropertiesFields propertiesFields, CheckboxViewHolder checkboxViewHolder) {

        // A fresh value object on every bind. It enters the shared map only when a listener calls
        // updateFieldsValue, so just showing a row records nothing. is_new is 0 when the field
        // already has a stored value id above 0, otherwise 1.
        CustomerPropertiesFieldsValue fieldsValue = new CustomerPropertiesFieldsValue();
        fieldsValue.setField_id(propertiesFields.getProperty_field_id());
        fieldsValue.setIs_checkbox(1);
        fieldsValue.setIs_option(0);
        fieldsValue.setIs_address(0);
        fieldsValue.setCustomer_property_field_value_id(propertiesFields.getCustomer_property_field_value_id());
        fieldsValue.setOrder(propertiesFields.getOrder());
        fieldsValue.setTypeText(propertiesFields.getTypeText());
        if (propertiesFields.getCustomer_property_field_value_id() > 0) {
            // Edit scenario
            fieldsValue.setIs_new(0);
        } else {
            // Add scenario
            fieldsValue.setIs_new(1);
        }

        checkboxViewHolder.tv_title.setText(propertiesFields.getProperty_field_name());
        // The nested adapter reports the whole selection state on each change. The loop treats
        // each index as an option position and collects the option ids whose position is checked.
        // For example, with option ids 11, 12 and 13 and positions 0 and 1 checked, the value
        // becomes "[11,12]". Clearing every box yields "[]", which the required-field checks treat
        // as empty.
        CustomerPropertiesFieldsTypeCheckBox propertiesFieldsTypeCheckBox = new CustomerPropertiesFieldsTypeCheckBox(activity, new ArrayList<>(propertiesFields.getOptions()), new CheckBoxSelected() {
            @Override
            public void isSelected(SparseBooleanArray mArray) {
                JSONArray mJsonArray = new JSONArray();
                for (int i = 0; i < mArray.size(); i++) {
                    if (mArray.get(i)) {
                        mJsonArray.put(new ArrayList<>(propertiesFields.getOptions()).get(i).getProperty_field_value_id());
                    }
                }
                // Concatenating with "" stores the JSONArray's text form, for example "[11,12]".
                fieldsValue.setField_value(mJsonArray + "");
                updateFieldsValue(propertiesFields.getProperty_field_id(), propertiesFields.isIs_required(), fieldsValue, checkboxViewHolder.tv_error);
            }
        });
        checkboxViewHolder.rv_checkbox.setLayoutManager(new LinearLayoutManager(activity));
        checkboxViewHolder.rv_checkbox.setAdapter(propertiesFieldsTypeCheckBox);

        // Runs after the row is set up, so a required field whose stored value is already filled
        // has its id dropped from the mandatory list here.
        checkMandatory(propertiesFields.getProperty_field_id(), checkboxViewHolder.tv_error);
    }

    /**
     * Binds a single-choice row that opens a searchable dialog. The stored value is the chosen
     * option's id as text, flagged with is_option 1.
     */
    private void prepareListSpinner(CustomerPropertiesFields propertiesFields, ListSpinnerViewHolder listSpinnerViewHolder) {
        CustomerPropertiesFieldsValue fieldsValue = new CustomerPropertiesFieldsValue();
        fieldsValue.setField_id(propertiesFields.getProperty_field_id());
        fieldsValue.setIs_checkbox(0);
        fieldsValue.setIs_option(1);
        fieldsValue.setIs_address(0);
        fieldsValue.setCustomer_property_field_value_id(propertiesFields.getCustomer_property_field_value_id());
        fieldsValue.setOrder(propertiesFields.getOrder());
        fieldsValue.setTypeText(propertiesFields.getTypeText());
        if (propertiesFields.getCustomer_property_field_value_id() > 0) {
            // Edit scenario
            fieldsValue.setIs_new(0);
        } else {
            // Add scenario
            fieldsValue.setIs_new(1);
        }

        listSpinnerViewHolder.tv_title.setText(propertiesFields.getProperty_field_name());

        // The default is an empty option object. The dialog receives it when no stored value
        // matches any option.
        CustomerPropertiesFieldsOptions current_option = new CustomerPropertiesFieldsOptions();
        // Resets to the layout's original hint first, because a reused holder may still show
        // another field's choice.
        listSpinnerViewHolder.tv_hint.setText(listSpinnerViewHolder.defaultHint);
        if (valueHashMap != null && !valueHashMap.isEmpty()) {
            // The stored value is compared as text with each option id. A missing entry compares
            // against "null", so no option matches and the hint shows its layout default.
            CustomerPropertiesFieldsValue entry = valueHashMap.get(propertiesFields.getProperty_field_id());
            for (int i = 0; i < propertiesFields.getOptions().size(); i++) {
                if (String.valueOf(propertiesFields.getOptions().get(i).getProperty_field_value_id()).equalsIgnoreCase(String.valueOf(entry != null ? entry.getField_value() : null))) {
                    current_option = propertiesFields.getOptions().get(i);
                    listSpinnerViewHolder.tv_hint.setText(current_option.getValue());
                    break;
                }
            }
        }

        // The final copy lets the anonymous listener capture the match found at bind time. After a
        // selection, notifyDataSetChanged rebinds the row and the match is found again from the
        // updated map.
        final CustomerPropertiesFieldsOptions finalCurrent_option = current_option;
        listSpinnerViewHolder.ll_spinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is attached to the fragment manager of MainApplication.sLastActivity,
                // not the adapter's activity field.
                CustomerPropertySearchableListDialog.newInstance(propertiesFields.getOptions(), propertiesFields.getProperty_field_name(), finalCurrent_option, new CustomerPropertySearchableListDialog.OnSelectValue() {
                    @Override
                    public void onSelectValue(CustomerPropertiesFieldsOptions option) {
                        listSpinnerViewHolder.tv_hint.setText(option.getValue());

                        // Stored in the same text form that the bind-time loop compares against
                        // option ids.
                        fieldsValue.setField_value(String.valueOf(option.getProperty_field_value_id()));
                        updateFieldsValue(propertiesFields.getProperty_field_id(), propertiesFields.isIs_required(), fieldsValue, listSpinnerViewHolder.tv_error);

                        // Rebinds every row, so this row's preselected option and every row's
                        // required-field message are recomputed from the updated map.
                        notifyDataSetChanged();
                    }
                }).show(MainApplication.sLastActivity.getSupportFragmentManager(), "CustomerPropertySearchableListDialog");
            }
        });
        checkMandatory(propertiesFields.getProperty_field_id(), listSpinnerViewHolder.tv_error);
    }


    /**
     * Variant of the list row that shows the options inline in a nested recycler view instead of a
     * dialog. It builds the same option value flags and stores the tapped option's id as text.
     */
    private void prepareList(CustomerPropertiesFields propertiesFields, ListViewHolder listViewHolder) {
        CustomerPropertiesFieldsValue fieldsValue = new CustomerPropertiesFieldsValue();
        fieldsValue.setField_id(propertiesFields.getProperty_field_id());
        fieldsValue.setIs_checkbox(0);
        fieldsValue.setIs_option(1);
        fieldsValue.setIs_address(0);
        fieldsValue.setCustomer_property_field_value_id(propertiesFields.getCustomer_property_field_value_id());
        fieldsValue.setOrder(propertiesFields.getOrder());
        fieldsValue.setTypeText(propertiesFields.getTypeText());
        if (propertiesFields.getCustomer_property_field_value_id() > 0) {
            // Edit scenario
            fieldsValue.setIs_new(0);
        } else {
            // Add scenario
            fieldsValue.setIs_new(1);
        }

        listViewHolder.tv_title.setText(propertiesFields.getProperty_field_name());

        // Each tap replaces the whole value with the newly tapped option's id, so only one option
        // is ever stored.
        CustomerPropertiesFieldsTypeListAdapter listAdapter = new CustomerPropertiesFieldsTypeListAdapter(activity, new ArrayList<>(propertiesFields.getOptions()), new ListSelected() {
            @Override
            public void isSelected(CustomerPropertiesFieldsOptions options) {
                // The id is stored as text, the same form used by the spinner row.
                fieldsValue.setField_value(String.valueOf(options.getProperty_field_value_id()));
                updateFieldsValue(propertiesFields.getProperty_field_id(), propertiesFields.isIs_required(), fieldsValue, listViewHolder.tv_error);
            }
        });
        listViewHolder.rv_list.setLayoutManager(new LinearLayoutManager(activity));
        listViewHolder.rv_list.setAdapter(listAdapter);

        checkMandatory(propertiesFields.getProperty_field_id(), listViewHolder.tv_error);
    }

    /**
     * Binds a date row. The stored value is the picked date formatted with the preference pattern,
     * and the row's label shows the field's description.
     */
    private void prepareDate(CustomerPropertiesFields propertiesFields, DateViewHolder dateViewHolder) {
        CustomerPropertiesFieldsValue fieldsValue = new CustomerPropertiesFieldsValue();
        fieldsValue.setField_id(propertiesFields.getProperty_field_id());
        fieldsValue.setIs_checkbox(0);
        fieldsValue.setIs_option(0);
        fieldsValue.setIs_address(0);
        fieldsValue.setCustomer_property_field_value_id(propertiesFields.getCustomer_property_field_value_id());
        fieldsValue.setOrder(propertiesFields.getOrder());
        fieldsValue.setTypeText(propertiesFields.getTypeText());
        if (propertiesFields.getCustomer_property_field_value_id() > 0) {
            // Edit scenario
            fieldsValue.setIs_new(0);
        } else {
            // Add scenario
            fieldsValue.setIs_new(1);
        }
        dateViewHolder.tv_title.setText(propertiesFields.getProperty_field_name());
        dateViewHolder.tv_label.setText(propertiesFields.getDescription());
        // An entry counts only when its own field id equals this field's id. A missing entry
        // compares against 0, so for a field id such as 7 with no entry the row is cleared.
        if (valueHashMap != null && !valueHashMap.isEmpty()) {
            CustomerPropertiesFieldsValue entry = valueHashMap.get(propertiesFields.getProperty_field_id());
            if (propertiesFields.getProperty_field_id() == (entry != null ? entry.getField_id() : 0)) {
                String formatted_date = "";
                if (entry != null && entry.getField_value() != null) {
                    try {
                        // Parsing and then formatting again rewrites the stored text in the
                        // current pattern. If parsing fails, formatted_date stays "" and the row
                        // shows no date.
                        Date tmpDate = sdfDateFormat.parse(entry.getField_value());
                        String reformattedStr = sdfDateFormat.format(tmpDate);
                        formatted_date = reformattedStr;

                    } catch (java.text.ParseException e) {
                        e.printStackTrace();
                    }
                }
                dateViewHolder.tv_time.setText(formatted_date);
            } else {
                dateViewHolder.tv_time.setText("");
            }
        } else {
            dateViewHolder.tv_time.setText("");
        }

        checkMandatory(propertiesFields.getProperty_field_id(), dateViewHolder.tv_error);

        dateViewHolder.ll_date_picker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Starts from the current time unless the row already shows a date, in which case
                // the picker opens on that date.
                Date currentGmTime = new Date();
                try {
                    CustomerUtils.hideMyKeyboard(v);
                    if (!dateViewHolder.tv_time.getText().toString().trim().equalsIgnoreCase("")) {
                        currentGmTime = sdfDateFormat.parse(dateViewHolder.tv_time.getText().toString());
                    }
                    // A pattern without a year parses into 1970; start from today instead
                    if (currentGmTime.getYear() == 70 && !sdfDateFormat.toPattern().contains("y") && !sdfDateFormat.toPattern().contains("Y")) {
                        currentGmTime = new Date();
                    }
                } catch (ParseException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                // Date's getYear counts years from 1900, hence the added 1900. getMonth is
                // 0-based, as DatePickerDialog expects, so the month passes through unchanged.
                DatePickerDialog dateSet = new DatePickerDialog(MainApplication.sLastActivity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        try {
                            // The picker reports 0-based months, the same as this constructor, so
                            // only the year is shifted by 1900.
                            Date date = new Date((year - 1900), monthOfYear, dayOfMonth);
                            String readable = sdfDateFormat.format(date);
                            dateViewHolder.tv_time.setText(readable);
                            // The value kept is the formatted text, so a later bind parses it back
                            // with the same pattern.
                            fieldsValue.setField_value(readable);
                            updateFieldsValue(propertiesFields.getProperty_field_id(), propertiesFields.isIs_required(), fieldsValue, dateViewHolder.tv_error);
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }, currentGmTime.getYear() + 1900, currentGmTime.getMonth(), currentGmTime.getDate());
                dateSet.show();
            }
        });
    }

    /**
     * Binds a number row. The edit text is stored as is, without numeric parsing, when the input
     * loses focus.
     */
    private void prepareNumber(CustomerPropertiesFields propertiesFields, NumberViewHolder numberViewHolder) {
        CustomerPropertiesFieldsValue fieldsValue = new CustomerPropertiesFieldsValue();
        fieldsValue.setField_id(propertiesFields.getProperty_field_id());
        fieldsValue.setIs_checkbox(0);
        fieldsValue.setIs_option(0);
        fieldsValue.setIs_address(0);
        fieldsValue.setCustomer_property_field_value_id(propertiesFields.getCustomer_property_field_value_id());
        fieldsValue.setOrder(propertiesFields.getOrder());
        fieldsValue.setTypeText(propertiesFields.getTypeText());
        if (propertiesFields.getCustomer_property_field_value_id() > 0) {
            // Edit scenario
            fieldsValue.setIs_new(0);
        } else {
            // Add scenario
            fieldsValue.setIs_new(1);
        }

        numberViewHolder.tv_title.setText(propertiesFields.getProperty_field_name());
        // Same prefill rule as the date row: the entry counts only if its field id matches;
        // otherwise the input is emptied so a reused holder shows no stale value.
        if (valueHashMap != null && !valueHashMap.isEmpty()) {
            CustomerPropertiesFieldsValue entry = valueHashMap.get(propertiesFields.getProperty_field_id());
            if (propertiesFields.getProperty_field_id() == (entry != null ? entry.getField_id() : 0)) {
                numberViewHolder.et_number.setText(entry != null ? entry.getField_value() : null);
            } else {
                numberViewHolder.et_number.setText("");
            }
        } else {
            numberViewHolder.et_number.setText("");
        }
        checkMandatory(propertiesFields.getProperty_field_id(), numberViewHolder.tv_error);

        // The value is saved only on focus loss, not per keystroke. Text typed into an input that
        // still has focus is not yet in the shared map.
        numberViewHolder.et_number.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    try {
                        // Any exception while saving is recorded to Crashlytics and the row keeps
                        // its previous stored value.
                        fieldsValue.setField_value(numberViewHolder.et_number.getText().toString());
                        updateFieldsValue(propertiesFields.getProperty_field_id(), propertiesFields.isIs_required(), fieldsValue, numberViewHolder.tv_error);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            }
        });

        // When the keyboard closes, focus moves to the title so the input loses focus and its
        // focus listener saves the value. Each holder registers this listener once, on the
        // adapter's activity.
        if (!numberViewHolder.keyboardListenerSet) {
            numberViewHolder.keyboardListenerSet = true;
            KeyboardVisibilityEvent.setEventListener(activity, new KeyboardVisibilityEventListener() {
                @Override
                public void onVisibilityChanged(boolean isOpen) {
                    if (!isOpen) {
                        numberViewHolder.tv_title.setFocusableInTouchMode(true);
                        numberViewHolder.tv_title.setFocusable(true);
                        numberViewHolder.tv_title.requestFocus();
                    }
                }
            });
        }
    }

    /**
     * Binds a free-text row. Prefill and saving work as in the number row, using et_text.
     */
    private void prepareText(CustomerPropertiesFields propertiesFields, TextViewHolder textViewHolder) {
        CustomerPropertiesFieldsValue fieldsValue = new CustomerPropertiesFieldsValue();
        fieldsValue.setField_id(propertiesFields.getProperty_field_id());
        fieldsValue.setIs_checkbox(0);
        fieldsValue.setIs_option(0);
        fieldsValue.setIs_address(0);
        fieldsValue.setCustomer_property_field_value_id(propertiesFields.getCustomer_property_field_value_id());
        fieldsValue.setOrder(propertiesFields.getOrder());
        fieldsValue.setTypeText(propertiesFields.getTypeText());
        if (propertiesFields.getCustomer_property_field_value_id() > 0) {
            // Edit scenario
            fieldsValue.setIs_new(0);
        } else {
            // Add scenario
            fieldsValue.setIs_new(1);
        }

        textViewHolder.tv_title.setText(propertiesFields.getProperty_field_name());

        if (valueHashMap != null && !valueHashMap.isEmpty()) {
            // A field id of 0 with no entry passes the id comparison, and setText then receives
            // null, which leaves the input empty.
            CustomerPropertiesFieldsValue entry = valueHashMap.get(propertiesFields.getProperty_field_id());
            if (propertiesFields.getProperty_field_id() == (entry != null ? entry.getField_id() : 0)) {
                textViewHolder.et_text.setText(entry != null ? entry.getField_value() : null);
            } else {
                textViewHolder.et_text.setText("");
            }
        } else {
            textViewHolder.et_text.setText("");
        }
        checkMandatory(propertiesFields.getProperty_field_id(), textViewHolder.tv_error);

        // Saving on focus loss also refreshes the required-field message through
        // updateFieldsValue.
        textViewHolder.et_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    try {
                        fieldsValue.setField_value(textViewHolder.et_text.getText().toString());
                        updateFieldsValue(propertiesFields.getProperty_field_id(), propertiesFields.isIs_required(), fieldsValue, textViewHolder.tv_error);

                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            }
        });

        // The registered listener captures this holder, so after the holder is rebound to another
        // field it still moves focus to this holder's title.
        if (!textViewHolder.keyboardListenerSet) {
            textViewHolder.keyboardListenerSet = true;
            KeyboardVisibilityEvent.setEventListener(activity, new KeyboardVisibilityEventListener() {
                @Override
                public void onVisibilityChanged(boolean isOpen) {
                    if (!isOpen) {
                        textViewHolder.tv_title.setFocusableInTouchMode(true);
                        textViewHolder.tv_title.setFocusable(true);
                        textViewHolder.tv_title.requestFocus();
                    }
                }
            });
        }
    }

    /**
     * Binds an address row. field_value holds a one-line address for display, and
     * value_extra_details holds a JSON object with the address parts and coordinates, flagged with
     * is_address 1.
     */
    private void prepareAddress(CustomerPropertiesFields propertiesFields, AddressViewHolder addressViewHolder) {
        CustomerPropertiesFieldsValue fieldsValue = new CustomerPropertiesFieldsValue();
        fieldsValue.setField_id(propertiesFields.getProperty_field_id());
        fieldsValue.setIs_checkbox(0);
        fieldsValue.setIs_option(0);
        fieldsValue.setIs_address(1);
        fieldsValue.setCustomer_property_field_value_id(propertiesFields.getCustomer_property_field_value_id());
        fieldsValue.setOrder(propertiesFields.getOrder());
        fieldsValue.setTypeText(propertiesFields.getTypeText());
        // Starts from the field definition's extra details. A stored entry with extra details
        // replaces them, and a dialog save replaces them again.
        fieldsValue.setValue_extra_details(propertiesFields.getValue_extra_details());
        if (propertiesFields.getCustomer_property_field_value_id() > 0) {
            // Edit scenario
            fieldsValue.setIs_new(0);
        } else {
            // Add scenario
            fieldsValue.setIs_new(1);
        }

        addressViewHolder.tv_title.setText(propertiesFields.getProperty_field_name());

        if (valueHashMap != null && !valueHashMap.isEmpty()) {
            CustomerPropertiesFieldsValue entry = valueHashMap.get(propertiesFields.getProperty_field_id());
            // A stored address is shown in dark gray. Otherwise the placeholder string is shown in
            // light gray; it is display only and never stored.
            if (propertiesFields.getProperty_field_id() == (entry != null ? entry.getField_id() : 0)) {
                if (entry != null && entry.getValue_extra_details() != null) {
                    fieldsValue.setValue_extra_details(entry.getValue_extra_details());
                }
                addressViewHolder.tv_address.setText(entry != null ? entry.getField_value() : null);
                addressViewHolder.tv_address.setTextColor(MainApplication.sLastActivity.getResources().getColor(R.color.color_gray_333));
            } else {
                addressViewHolder.tv_address.setText(MainApplication.sLastActivity.getString(R.string.enter_place));
                addressViewHolder.tv_address.setTextColor(MainApplication.sLastActivity.getResources().getColor(R.color.color_gray_ccc));
            }
        } else {
            addressViewHolder.tv_address.setText(MainApplication.sLastActivity.getString(R.string.enter_place));
            addressViewHolder.tv_address.setTextColor(MainApplication.sLastActivity.getResources().getColor(R.color.color_gray_ccc));
        }
        checkMandatory(propertiesFields.getProperty_field_id(), addressViewHolder.tv_error);

        addressViewHolder.rl_property_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Starting coordinates for the address dialog, from the latest saved extra
                // details. They stay at 0 when there are none or the JSON cannot be parsed.
                double lat = 0;

                double lon = 0;

                // Reads the latest extra details through Gson into BookingAddress. Parse errors
                // are printed and leave the coordinates at 0.
                try {
                    if (fieldsValue.getValue_extra_details() != null && !fieldsValue.getValue_extra_details().trim().equalsIgnoreCase("")) {
                        BookingAddress address = MainApplication.gson.fromJson(fieldsValue.getValue_extra_details(), BookingAddress.class);
                        lat = address.getLat();
                        lon = address.getLon();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Opens the address dialog on sLastActivity's fragment manager with the starting
                // coordinates and the constant arguments shown. The save callback writes back into
                // this row's value object.
                CustomerMissingAddressForNewBookingDialog.getInstance(null, lat, lon, new OnSaveMissingAddress() {
                            @Override
                            public void onSave(String keyName, int key_id, String key_name, BookingAddress address) {

                                // Each put may throw JSONException, which is caught, so a failure
                                // leaves only the keys added before it.
                                JSONObject valueObject = new JSONObject();
                                try {
                                    valueObject.put("unit_lot_number", address.getUnit_lot_number());
                                    valueObject.put("street_number", address.getStreet_number());
                                    valueObject.put("street_address", address.getStreet_address());
                                    valueObject.put("suburb", address.getSuburb());
                                    valueObject.put("postcode", address.getPostcode());
                                    valueObject.put("state", address.getState());
                                    valueObject.put("city_name", address.getCity_name());
                                    valueObject.put("city_id", address.getCity_id());
                                    valueObject.put("country_code", address.getCountry_code());
                                    valueObject.put("lat", address.getLat());
                                    valueObject.put("lon", address.getLon());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // The display line joins unit, street number, street, suburb and
                                // postcode with single spaces. State, city and country appear only
                                // in the JSON.
                                String name = address.getUnit_lot_number() + " " + address.getStreet_number() + " " + address.getStreet_address() + " " + address.getSuburb() + " " + address.getPostcode();
                                addressViewHolder.tv_address.setText(name);
                                addressViewHolder.tv_address.setTextColor(MainApplication.sLastActivity.getResources().getColor(R.color.color_gray_333));

                                // Both values go into the same captured object, so the next click
                                // on this row reads its starting coordinates from the JSON just
                                // saved.
                                fieldsValue.setField_value(name);
                                fieldsValue.setValue_extra_details(valueObject + "");
                                updateFieldsValue(propertiesFields.getProperty_field_id(), propertiesFields.isIs_required(), fieldsValue, addressViewHolder.tv_error);
                            }

                            @Override
                            public void onDelete() {
                            }
                        }, 0, null, 0, 0,
                        0, "address_property").show(MainApplication.sLastActivity.getSupportFragmentManager(), "CustomerMissingAddressForNewBookingDialog");
            }
        });
    }

    /**
     * Binds an email row. Prefill and saving on focus loss follow the text row, with a format
     * check before storing.
     */
    private void prepareEmail(CustomerPropertiesFields propertiesFields, EmailViewHolder emailViewHolder) {

        CustomerPropertiesFieldsValue fieldsValue = new CustomerPropertiesFieldsValue();
        fieldsValue.setField_id(propertiesFields.getProperty_field_id());
        fieldsValue.setIs_checkbox(0);
        fieldsValue.setIs_option(0);
        fieldsValue.setIs_address(0);
        fieldsValue.setCustomer_property_field_value_id(propertiesFields.getCustomer_property_field_value_id());
        fieldsValue.setOrder(propertiesFields.getOrder());
        fieldsValue.setTypeText(propertiesFields.getTypeText());
        if (propertiesFields.getCustomer_property_field_value_id() > 0) {
            // Edit scenario
            fieldsValue.setIs_new(0);
        } else {
            // Add scenario
            fieldsValue.setIs_new(1);
        }

        emailViewHolder.tv_title.setText(propertiesFields.getProperty_field_name());
        if (valueHashMap != null && !valueHashMap.isEmpty()) {
            CustomerPropertiesFieldsValue entry = valueHashMap.get(propertiesFields.getProperty_field_id());
            if (propertiesFields.getProperty_field_id() == (entry != null ? entry.getField_id() : 0)) {
                emailViewHolder.et_text.setText(entry != null ? entry.getField_value() : null);
            } else {
                emailViewHolder.et_text.setText("");
            }
        } else {
            emailViewHolder.et_text.setText("");
        }

        checkMandatory(propertiesFields.getProperty_field_id(), emailViewHolder.tv_error);
        // Runs after checkMandatory and writes to the same view. Whenever the activity's
        // validation list is non-empty, its result replaces the text checkMandatory just set,
        // either with the invalid-email message or with empty text.
        validationError(emailViewHolder.tv_error, fieldsValue);

        emailViewHolder.et_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {

                    try {
                        // Only non-empty input is format-checked; empty input keeps whatever
                        // message is shown. The value is stored whether or not it is valid, and
                        // updateFieldsValue may then rewrite the same error view through
                        // addMandatory.
                        if (emailViewHolder.et_text.getText() != null && !emailViewHolder.et_text.getText().toString().equalsIgnoreCase("")) {
                            if (!Utils.isValidEmail(emailViewHolder.et_text.getText().toString())) {
                                emailViewHolder.tv_error.setText(MainApplication.sLastActivity.getString(R.string.invalid_email_address));
                                emailViewHolder.tv_error.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_material_red_600));
                            } else {
                                emailViewHolder.tv_error.setText("");
                            }
                        }
                        fieldsValue.setField_value(emailViewHolder.et_text.getText().toString());
                        updateFieldsValue(propertiesFields.getProperty_field_id(), propertiesFields.isIs_required(), fieldsValue, emailViewHolder.tv_error);

                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            }
        });

        // Same focus-moving keyboard listener as the text and number rows. Here exceptions from
        // the focus calls are caught and printed.
        if (!emailViewHolder.keyboardListenerSet) {
            emailViewHolder.keyboardListenerSet = true;
            KeyboardVisibilityEvent.setEventListener(activity, new KeyboardVisibilityEventListener() {
                @Override
                public void onVisibilityChanged(boolean isOpen) {
                    if (!isOpen) {
                        try {
                            emailViewHolder.tv_title.setFocusableInTouchMode(true);
                            emailViewHolder.tv_title.setFocusable(true);
                            emailViewHolder.tv_title.requestFocus();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Binds a phone row with an optional country-code picker whose visibility decides whether a
     * code is stored with the number.
     */
    private void preparePhone(CustomerPropertiesFields propertiesFields, PhoneViewHolder phoneViewHolder) {
        CustomerPropertiesFieldsValue fieldsValue = new CustomerPropertiesFieldsValue();
        fieldsValue.setField_id(propertiesFields.getProperty_field_id());
        fieldsValue.setIs_checkbox(0);
        fieldsValue.setIs_option(0);
        fieldsValue.setIs_address(0);
        fieldsValue.setCustomer_property_field_value_id(propertiesFields.getCustomer_property_field_value_id());
        fieldsValue.setOrder(propertiesFields.getOrder());
        fieldsValue.setTypeText(propertiesFields.getTypeText());
        if (propertiesFields.getCustomer_property_field_value_id() > 0) {
            // Edit scenario
            fieldsValue.setIs_new(0);
        } else {
            // Add scenario
            fieldsValue.setIs_new(1);
        }

        phoneViewHolder.tv_title.setText(propertiesFields.getProperty_field_name());

        if (valueHashMap != null && !valueHashMap.isEmpty()) {
            CustomerPropertiesFieldsValue entry = valueHashMap.get(propertiesFields.getProperty_field_id());
            if (propertiesFields.getProperty_field_id() == (entry != null ? entry.getField_id() : 0)) {
                try {
                    if (entry != null && entry.getField_value() != null && !entry.getField_value().trim().equalsIgnoreCase("")) {
                        // A result with more than one element is treated as country code then
                        // local number: the code, with its plus removed by Utils.trimPlus, selects
                        // the picker country and the picker row is shown. A single element is
                        // taken as the whole number and the picker row is hidden.
                        String[] fix_data = Utils.fixViewMobilePhoneNumber(entry.getField_value());
                        if (fix_data.length > 1) {
                            phoneViewHolder.tie_mobile.setText(fix_data[1].trim());
                            phoneViewHolder.ccp_mobile.setCountryForPhoneCode(Utils.trimPlus(fix_data[0].trim()));
                            phoneViewHolder.rl_primary_mobile_ccp.setVisibility(View.VISIBLE);
                            phoneViewHolder.tv_add_country_code.setText(MainApplication.sLastActivity.getText(R.string.hide_country_code));
                        } else {
                            phoneViewHolder.tie_mobile.setText(fix_data[0].trim());
                            phoneViewHolder.rl_primary_mobile_ccp.setVisibility(View.GONE);
                            phoneViewHolder.tv_add_country_code.setText(MainApplication.sLastActivity.getText(R.string.add_country_code));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Only the number is cleared. The picker row's visibility and the toggle label
                // stay as the reused holder last had them.
                phoneViewHolder.tie_mobile.setText("");
            }
        } else {
            phoneViewHolder.tie_mobile.setText("");
        }
        checkMandatory(propertiesFields.getProperty_field_id(), phoneViewHolder.tv_error);

        // On focus loss the full number is composed, a background check is started and the value
        // is stored at once, without waiting for the check.
        phoneViewHolder.tie_mobile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    try {
                        String final_phone_number = "";
                        if (phoneViewHolder.tie_mobile.getText() != null) {
                            String phoneNumber = "";
                            // The selected country code is passed only while the picker row is
                            // visible; otherwise an empty prefix goes to Utils.saveMobileNumber.
                            if (phoneViewHolder.rl_primary_mobile_ccp.getVisibility() == View.VISIBLE) {
                                phoneNumber = phoneViewHolder.ccp_mobile.getSelectedCountryCodeAsInt() + "";
                            }
                            final_phone_number = Utils.saveMobileNumber(phoneNumber, phoneViewHolder.tie_mobile.getText().toString());

                            // The number is sent as a one-element JSON array. The request runs on
                            // a new thread so the network call stays off the UI thread, and the
                            // result is posted back through sLastActivity. Valid clears the input
                            // layout's error; invalid shows the first server message or a generic
                            // invalid-number text. A null response or no current activity shows
                            // nothing.
                            JSONArray array = new JSONArray();
                            array.put(final_phone_number);
                            new Thread(new Runnable() {
                                public void run() {
                                    final MsgResponse response = RequestWrapper.verifyNumbers(array);
                                    if (response != null && MainApplication.sLastActivity != null) {

                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                try {
                                                    if (response.isIs_valid()) {
                                                        phoneViewHolder.til_mobile.setErrorEnabled(false);
                                                    } else {
                                                        if (response.getMessages() != null && !response.getMessages().isEmpty()) {
                                                            phoneViewHolder.til_mobile.setError(response.getMessages().get(0));
                                                        } else {
                                                            phoneViewHolder.til_mobile.setError(MainApplication.sLastActivity.getString(R.string.invalid_number));
                                                        }
                                                    }

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                        });
                                    }
                                }
                            }).start();
                        }
                        // Stored before the background check finishes, so a number later reported
                        // as invalid is still in the shared map.
                        fieldsValue.setField_value(final_phone_number);
                        updateFieldsValue(propertiesFields.getProperty_field_id(), propertiesFields.isIs_required(), fieldsValue, phoneViewHolder.tv_error);

                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            }
        });

        if (!phoneViewHolder.keyboardListenerSet) {
            phoneViewHolder.keyboardListenerSet = true;
            KeyboardVisibilityEvent.setEventListener(activity, new KeyboardVisibilityEventListener() {
                @Override
                public void onVisibilityChanged(boolean isOpen) {
                    if (!isOpen) {
                        phoneViewHolder.tv_title.setFocusableInTouchMode(true);
                        phoneViewHolder.tv_title.setFocusable(true);
                        phoneViewHolder.tv_title.requestFocus();
                    }
                }
            });
        }

        // Toggles the picker row by comparing the label text with the hide string, so the label
        // doubles as the row's visibility state.
        phoneViewHolder.tv_add_country_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (phoneViewHolder.tv_add_country_code.getText().toString().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.hide_country_code))) {
                        phoneViewHolder.rl_primary_mobile_ccp.setVisibility(View.GONE);
                        phoneViewHolder.tv_add_country_code.setText(MainApplication.sLastActivity.getText(R.string.add_country_code));
                    } else {
                        phoneViewHolder.rl_primary_mobile_ccp.setVisibility(View.VISIBLE);
                        phoneViewHolder.tv_add_country_code.setText(MainApplication.sLastActivity.getText(R.string.hide_country_code));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * put replaces any earlier value for the same field id. The activity's flat list is then
     * rebuilt from the map's values, so it holds one value per field in HashMap iteration order;
     * field order travels inside each value. addMandatory runs even when the host is neither
     * activity and nothing was stored.
     */
    private void updateFieldsValue(int fieldId, boolean is_required, CustomerPropertiesFieldsValue fieldsValue, TextView textView) {
        if (activity instanceof CustomerAddPropertiesActivity) {
            ((CustomerAddPropertiesActivity) activity).valueHashMap.put(fieldId, fieldsValue);
            ((CustomerAddPropertiesActivity) activity).fieldsValueList.clear();
            ((CustomerAddPropertiesActivity) activity).fieldsValueList.addAll(((CustomerAddPropertiesActivity) activity).valueHashMap.values());
        } else if (activity instanceof CustomerEditPropertiesActivity) {
            ((CustomerEditPropertiesActivity) activity).valueHashMap.put(fieldId, fieldsValue);
            ((CustomerEditPropertiesActivity) activity).fieldsValueList.clear();
            ((CustomerEditPropertiesActivity) activity).fieldsValueList.addAll(((CustomerEditPropertiesActivity) activity).valueHashMap.values());
        }
        addMandatory(fieldId, is_required, fieldsValue.getField_value(), textView);
    }

    /**
     * Acts only when the activity has flagged some ids. A flagged email or phone field gets its
     * type's message. For other flagged types only the color changes and the text stays. Unflagged
     * rows have their text cleared.
     */
    private void validationError(TextView textView, CustomerPropertiesFieldsValue fieldsValue) {
        if (validation_error != null && !validation_error.isEmpty()) {
            if (validation_error.contains(fieldsValue.getField_id())) {
                if (fieldsValue.getTypeText() == CustomerPropertiesFields.TypeText.email) {
                    textView.setText(MainApplication.sLastActivity.getString(R.string.invalid_email_address));
                } else if (fieldsValue.getTypeText() == CustomerPropertiesFields.TypeText.phone) {
                    textView.setText(MainApplication.sLastActivity.getString(R.string.invalid_number));
                }
                textView.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_material_red_600));
            } else {
                textView.setText("");
            }
        }
    }

    /**
     * Bind-time check. A required id whose stored value is filled, meaning not "" and not "[]", is
     * removed from the shared list and its message cleared. Otherwise the required message is
     * shown in red. When the map is null nothing changes, and exceptions are recorded to
     * Crashlytics rather than thrown.
     */
    private void checkMandatory(int fieldId, TextView textView) {
        try {
            if (mandatory != null && !mandatory.isEmpty()) {
                if (mandatory.contains(fieldId)) {
                    if (valueHashMap != null) {
                        CustomerPropertiesFieldsValue entry = valueHashMap.get(fieldId);
                        if (entry != null && entry.getField_value() != null && (!entry.getField_value().equalsIgnoreCase("") && !entry.getField_value().equalsIgnoreCase("[]"))) {
                            // Looks up the index first because passing the int id straight to
                            // remove would be taken as a list index rather than an element.
                            int removeIndex = mandatory.indexOf(fieldId);
                            textView.setText("");
                            mandatory.remove(removeIndex);
                        } else {
                            textView.setTextColor(ContextCompat.getColor(activity, R.color.color_material_red_600));
                            textView.setText(MainApplication.sLastActivity.getString(R.string.field_is_required));
                        }
                    }
                } else {
                    textView.setText("");
                }
            } else {
                textView.setText("");
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Edit-time check. A required value that is blank after trimming, or exactly "[]" from a
     * checkbox row with nothing checked, adds the id once and shows the required message. For
     * example " " or "[]" on a required field marks it missing, while "5" clears it.
     */
    private void addMandatory(int fieldId, boolean is_required, String value, TextView textView) {
        try {
            if ((is_required && value.trim().equalsIgnoreCase("") && value.trim().isEmpty()) || (is_required && value.trim().equalsIgnoreCase("[]"))) {
                if (mandatory != null) {
                    if (!mandatory.contains(fieldId)) {
                        mandatory.add(fieldId);
                    }
                } else {
                    // The new list is assigned only to this adapter's field, so an id added here
                    // is not visible through the activity's list.
                    mandatory = new ArrayList<>();
                    mandatory.add(fieldId);
                }
                textView.setTextColor(ContextCompat.getColor(activity, R.color.color_material_red_600));
                textView.setText(MainApplication.sLastActivity.getString(R.string.field_is_required));
            } else {
                // A non-required or filled value removes the id if present and clears the message;
                // the same indexOf-then-remove step applies.
                if (mandatory.contains(fieldId)) {
                    int removeIndex = mandatory.indexOf(fieldId);
                    textView.setText("");
                    mandatory.remove(removeIndex);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public int getItemCount() {
        return fields.size();
    }

    @Override
    public int getItemViewType(int position) {
        CustomerPropertiesFields propertiesFields = fields.get(position);
        if (propertiesFields.getTypeText() != null && propertiesFields.getTypeText() == CustomerPropertiesFields.TypeText.text) {
            return TEXT;
        } else if (propertiesFields.getTypeText() != null && propertiesFields.getTypeText() == CustomerPropertiesFields.TypeText.number) {
            return NUMBER;
        } else if (propertiesFields.getTypeText() != null && propertiesFields.getTypeText() == CustomerPropertiesFields.TypeText.date) {
            return DATE;
        } else if (propertiesFields.getTypeText() != null && propertiesFields.getTypeText() == CustomerPropertiesFields.TypeText.list) {
            return LIST;
        } else if (propertiesFields.getTypeText() != null && propertiesFields.getTypeText() == CustomerPropertiesFields.TypeText.checkbox) {
            return CHECKBOX;
        } else if (propertiesFields.getTypeText() != null && propertiesFields.getTypeText() == CustomerPropertiesFields.TypeText.address) {
            return ADDRESS;
        } else if (propertiesFields.getTypeText() != null && propertiesFields.getTypeText() == CustomerPropertiesFields.TypeText.email) {
            return EMAIL;
        } else if (propertiesFields.getTypeText() != null && propertiesFields.getTypeText() == CustomerPropertiesFields.TypeText.phone) {
            return PHONE;
        } else {
            return TEXT;
        }
    }


    /**
     * Holder for the free-text layout.
     */
    private class TextViewHolder extends RecyclerView.ViewHolder {
        TextView tv_title;
        EditText et_text;
        TextInputLayout til_text;
        TextView tv_error;

        /**
         * Set the first time this holder registers its keyboard listener, so binding the same
         * holder again does not add another.
         */
        boolean keyboardListenerSet;

        private TextViewHolder(View itemView) {
            super(itemView);

            tv_title = itemView.findViewById(R.id.tv_title);
            et_text = itemView.findViewById(R.id.et_text);
            til_text = itemView.findViewById(R.id.til_text);
            tv_error = itemView.findViewById(R.id.tv_error);
        }
    }


    private class NumberViewHolder extends RecyclerView.ViewHolder {
        TextView tv_title;
        EditText et_number;
        TextInputLayout til_number;
        TextView tv_error;

        boolean keyboardListenerSet;

        private NumberViewHolder(View itemView) {
            super(itemView);

            tv_title = itemView.findViewById(R.id.tv_title);
            et_number = itemView.findViewById(R.id.et_number);
            til_number = itemView.findViewById(R.id.til_number);
            tv_error = itemView.findViewById(R.id.tv_error);
        }
    }


    /**
     * Holder for the dialog-backed list layout. ll_spinner is the tap target and tv_hint shows the
     * current choice.
     */
    private class ListSpinnerViewHolder extends RecyclerView.ViewHolder {

        TextView tv_title;

        Spinner spinner;

        LinearLayout ll_spinner;

        TextView tv_hint;

        CharSequence defaultHint;

        TextView tv_error;

        private ListSpinnerViewHolder(View itemView) {
            super(itemView);

            tv_title = itemView.findViewById(R.id.tv_title);
            ll_spinner = itemView.findViewById(R.id.ll_spinner);
            tv_hint = itemView.findViewById(R.id.tv_hint);
            // Taken before any bind, so it is the layout's own hint that prepareListSpinner
            // restores on each bind.
            defaultHint = tv_hint.getText();
            tv_error = itemView.findViewById(R.id.tv_error);
        }
    }


    /**
     * Holder for the inline list layout, whose options are shown in a nested recycler view.
     */
    private class ListViewHolder extends RecyclerView.ViewHolder {
        TextView tv_title;
        RecyclerView rv_list;
        TextView tv_error;

        private ListViewHolder(View itemView) {
            super(itemView);

            rv_list = itemView.findViewById(R.id.rv_list);
            tv_error = itemView.findViewById(R.id.tv_error);
            tv_title = itemView.findViewById(R.id.tv_title);

            // The nested list uses the adapter-wide pool, so option views can move between rows of
            // the same kind.
            this.rv_list.setHasFixedSize(true);
            this.rv_list.setRecycledViewPool(viewPool);
        }
    }


    /**
     * Called by the inline list adapter with the option that was tapped.
     */
    interface ListSelected {
        void isSelected(CustomerPropertiesFieldsOptions options);
    }


    /**
     * Holder for the date layout. ll_date_picker is the tap target and tv_time shows the formatted
     * date.
     */
    private class DateViewHolder extends RecyclerView.ViewHolder {
        TextView tv_title;
        ViewGroup ll_date_picker;
        TextView tv_label;
        TextView tv_time;
        TextView tv_error;

        private DateViewHolder(View itemView) {
            super(itemView);

            tv_error = itemView.findViewById(R.id.tv_error);
            ll_date_picker = itemView.findViewById(R.id.ll_date_picker);
            tv_label = itemView.findViewById(R.id.tv_label);
            tv_time = itemView.findViewById(R.id.tv_time);
            tv_title = itemView.findViewById(R.id.tv_title);
        }
    }


    /**
     * Holder for the checkbox layout, whose options are shown in a nested recycler view.
     */
    private class CheckboxViewHolder extends RecyclerView.ViewHolder {

        RecyclerView rv_checkbox;

        TextView tv_error;

        TextView tv_title;

        private CheckboxViewHolder(View itemView) {
            super(itemView);

            rv_checkbox = itemView.findViewById(R.id.rv_checkbox);
            tv_error = itemView.findViewById(R.id.tv_error);
            tv_title = itemView.findViewById(R.id.tv_title);

            // Fixed size and the shared pool, as in the inline list holder.
            this.rv_checkbox.setHasFixedSize(true);
            this.rv_checkbox.setRecycledViewPool(viewPool);
        }
    }


    /**
     * Called with the checked state of each option, keyed by its position in the options list.
     */
    interface CheckBoxSelected {
        void isSelected(SparseBooleanArray mArray);
    }


    /**
     * Holder for the address layout. rl_property_address opens the address dialog and tv_address
     * shows the saved line or the placeholder.
     */
    private class AddressViewHolder extends RecyclerView.ViewHolder {
        TextView tv_title;
        TextView tv_error;
        RelativeLayout rl_property_address;
        TextView tv_address;

        private AddressViewHolder(View itemView) {
            super(itemView);

            tv_title = itemView.findViewById(R.id.tv_title);
            tv_error = itemView.findViewById(R.id.tv_error);
            rl_property_address = itemView.findViewById(R.id.rl_property_address);
            tv_address = itemView.findViewById(R.id.tv_address);
        }
    }


    /**
     * Holder for the email layout, with the same keyboard-listener flag as the text holder.
     */
    private class EmailViewHolder extends RecyclerView.ViewHolder {
        TextView tv_title;
        AppCompatEditText et_text;
        TextInputLayout til_text;
        TextView tv_error;

        boolean keyboardListenerSet;

        private EmailViewHolder(View itemView) {
            super(itemView);

            tv_title = itemView.findViewById(R.id.tv_title);
            et_text = itemView.findViewById(R.id.et_text);
            til_text = itemView.findViewById(R.id.til_text);
            tv_error = itemView.findViewById(R.id.tv_error);
        }
    }


    /**
     * Holder for the phone layout. rl_primary_mobile_ccp wraps the country picker, and its
     * visibility decides whether a country code is included when the number is saved.
     */
    private class PhoneViewHolder extends RecyclerView.ViewHolder {
        TextView tv_title;
        CountryCodePicker ccp_mobile;
        TextInputLayout til_mobile;
        TextInputEditText tie_mobile;
        TextView tv_error;
        ViewGroup rl_primary_mobile_ccp;
        TextView tv_add_country_code;

        boolean keyboardListenerSet;

        private PhoneViewHolder(View itemView) {
            super(itemView);

            tv_title = itemView.findViewById(R.id.tv_title);
            ccp_mobile = itemView.findViewById(R.id.ccp_mobile);
            til_mobile = itemView.findViewById(R.id.til_mobile);
            tie_mobile = itemView.findViewById(R.id.tie_mobile);
            tv_error = itemView.findViewById(R.id.tv_error);
            rl_primary_mobile_ccp = itemView.findViewById(R.id.rl_primary_mobile_ccp);
            tv_add_country_code = itemView.findViewById(R.id.tv_add_country_code);
        }
    }
}
