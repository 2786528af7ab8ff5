/*
 * Shows a dynamic form in a RecyclerView where each row is one property field (text, number, date,
 * list, checkbox, address, email or phone), with a layout and holder chosen from the field's type.
 * Each bind builds a fresh CustomerPropertiesFieldsValue for the field, prefills the row from
 * valueHashMap, and wires listeners that write the edited value back through updateFieldsValue.
 * The value map, the mandatory id list and the validation_error list are borrowed from the host
 * AddPropertiesDialog or EditPropertiesDialog, so edits here are visible to that dialog.
 * Required-field messages are kept in step by checkMandatory on bind and addMandatory after each
 * edit.
 */
package au.jallemex.app.adapter.newbooking;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.dialog.newbooking.AddPropertiesDialog;
import au.jallemex.app.dialog.newbooking.CustomerPropertySearchableListDialog;
import au.jallemex.app.dialog.newbooking.EditPropertiesDialog;
import au.jallemex.app.dialog.newbooking.MissingAddressForNewBookingDialog;
import au.jallemex.app.interfaces.OnSaveMissingAddress;
import au.jallemex.customer.dialog.CustomerMissingAddressForNewBookingDialog;
import au.jallemex.customer.response.customerproperties.CustomerPropertiesFields;
import au.jallemex.customer.response.customerproperties.CustomerPropertiesFieldsOptions;
import au.jallemex.customer.response.customerproperties.CustomerPropertiesFieldsValue;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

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

/**
 * getItemViewType, onCreateViewHolder and onBindViewHolder must agree on the type mapping, because
 * onBindViewHolder casts the holder to the class that the chosen type code produced.
 */
public class CustomerPropertiesFieldsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Field definitions in display order; the adapter position indexes straight into this list.
     */
    private ArrayList<CustomerPropertiesFields> fields;
    /**
     * Picks the date format source in the constructor and the address dialog opened in
     * prepareAddress.
     */
    private boolean isFromContractor;
    /**
     * Ids of required fields that still have no usable value. For an Add or Edit dialog host this
     * is the dialog's own list object, so the removals and additions made here change what the
     * dialog sees.
     */
    public ArrayList<Integer> mandatory;
    /**
     * Ids of fields the host marked invalid; only validationError reads it, and it is called only
     * for email rows.
     */
    public ArrayList<Integer> validation_error;

    /**
     * Stored values keyed by property field id, shared with the host dialog. Binds read it to
     * prefill rows and updateFieldsValue writes into the same map through the dialog reference.
     */
    private HashMap<Integer, CustomerPropertiesFieldsValue> valueHashMap;
    /**
     * One pool shared by the nested RecyclerViews in list and checkbox rows, so their option rows
     * can be reused across outer rows.
     */
    private RecyclerView.RecycledViewPool viewPool;
    /**
     * Host dialog; its concrete class decides where values are written. Any other DialogFragment
     * leaves valueHashMap, mandatory and validation_error null.
     */
    DialogFragment activity;
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; each must
     * stay distinct or two field types would share a holder class.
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
     * One pattern both parses stored date strings and formats picked dates, so the text shown and
     * the text saved use the same format.
     */
    private SimpleDateFormat sdfDateFormat;

    /**
     * The shared collections are taken by reference, not copied, so the dialog must create them
     * before building this adapter.
     */
    public CustomerPropertiesFieldsAdapter(boolean isFromContractor, ArrayList<CustomerPropertiesFields> fields, DialogFragment activity) {
        this.fields = fields;
        this.activity = activity;
        this.isFromContractor = isFromContractor;
        viewPool = new RecyclerView.RecycledViewPool();
        if (activity instanceof AddPropertiesDialog) {
            valueHashMap = ((AddPropertiesDialog) activity).valueHashMap;
            mandatory = ((AddPropertiesDialog) activity).mandatory;
            validation_error = ((AddPropertiesDialog) activity).validation_error;
        } else if (activity instanceof EditPropertiesDialog) {
            valueHashMap = ((EditPropertiesDialog) activity).valueHashMap;
            mandatory = ((EditPropertiesDialog) activity).mandatory;
            validation_error = ((EditPropertiesDialog) activity).validation_error;
        }


        // Contractors use the logged-in user's pattern; customers use the "date_format" entry of
        // the CUSTOMER_SETTING preferences. Locale.ENGLISH keeps month names and digits
        // independent of the device locale.
        if (isFromContractor) {
            sdfDateFormat = new SimpleDateFormat(MainApplication.getLoginUser().getDate_format(), Locale.ENGLISH);
        } else {
            sdfDateFormat = new SimpleDateFormat(MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE).getString("date_format", ""), Locale.ENGLISH);
        }
    }

    /**
     * Inflates the layout for the type code and wraps it in the matching holder. LIST gets the
     * spinner layout and ListSpinnerViewHolder, and any unknown code falls back to the text
     * layout, matching the TEXT default of getItemViewType. Layouts are inflated from
     * MainApplication.sLastActivity, not from the parent's context.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder mViewHolder = null;
        if (viewType == TEXT) {
            View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.properties_fields_type_text, parent, false);
            mViewHolder = new TextViewHolder(view);
        } else if (viewType == NUMBER) {
            View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.properties_fields_type_number, parent, false);
            mViewHolder = new NumberViewHolder(view);
        } else if (viewType == DATE) {
            View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.properties_fields_type_date, parent, false);
            mViewHolder = new DateViewHolder(view);
        } else if (viewType == LIST) {
            View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.properties_fields_type_list_spinner, parent, false);
            mViewHolder = new ListSpinnerViewHolder(view);
        } else if (viewType == CHECKBOX) {
            View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.properties_fields_type_checkbox, parent, false);
            mViewHolder = new CheckboxViewHolder(view);
        } else if (viewType == ADDRESS) {
            View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.properties_fields_type_address, parent, false);
            mViewHolder = new AddressViewHolder(view);
        } else if (viewType == EMAIL) {
            View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.properties_fields_type_email, parent, false);
            mViewHolder = new EmailViewHolder(view);
        } else if (viewType == PHONE) {
            View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.properties_fields_type_phone, parent, false);
            mViewHolder = new PhoneViewHolder(view);
        } else {
            View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.properties_fields_type_text, parent, false);
            mViewHolder = new TextViewHolder(view);
        }

        return mViewHolder;
    }

    /**
     * Repeats the branch order of getItemViewType so each cast hits the holder class created for
     * that position; a null or unmatched type goes to prepareText, as its TEXT code did.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final CustomerPropertiesFields propertiesFields = fields.get(position);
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
     * Each bind creates a new value object that the focus listener captures. Nothing is written to
     * the map until focus leaves the field, so merely scrolling past a row stores nothing.
     */
    private void prepareText(final CustomerPropertiesFields propertiesFields, final TextViewHolder textViewHolder) {
        final CustomerPropertiesFieldsValue fieldsValue = new CustomerPropertiesFieldsValue();
        fieldsValue.setField_id(propertiesFields.getProperty_field_id());
        fieldsValue.setIs_checkbox(0);
        fieldsValue.setIs_option(0);
        fieldsValue.setIs_address(0);
        fieldsValue.setCustomer_property_field_value_id(propertiesFields.getCustomer_property_field_value_id());
        fieldsValue.setOrder(propertiesFields.getOrder());
        fieldsValue.setTypeText(propertiesFields.getTypeText());
        // A saved value id above zero marks an update and zero or less marks a new value; for
        // example id 15 gives is_new 0 and id 0 gives is_new 1.
        if (propertiesFields.getCustomer_property_field_value_id() > 0) {
            fieldsValue.setIs_new(0);
        } else {
            fieldsValue.setIs_new(1);
        }
        textViewHolder.tv_title.setText(propertiesFields.getProperty_field_name());

        // Every branch sets the text, including to "", so a recycled holder never keeps text typed
        // for another field.
        if (valueHashMap != null && !valueHashMap.isEmpty()) {
            final CustomerPropertiesFieldsValue data = valueHashMap.get(propertiesFields.getProperty_field_id());
            // A missing map entry compares as 0, so any field with a nonzero id gets a blank box.
            if (propertiesFields.getProperty_field_id() == (data != null ? data.getField_id() : 0)) {
                textViewHolder.et_text.setText(data != null ? data.getField_value() : null);
            } else {
                textViewHolder.et_text.setText("");
            }
        } else {
            textViewHolder.et_text.setText("");
        }
        // Shows or clears the required message from the current mandatory list and stored value.
        checkMandatory(propertiesFields.getProperty_field_id(), textViewHolder.tv_error);
        // Setting the listener on every bind replaces the previous one, so focus loss always
        // commits to the field now bound rather than the one the holder showed before.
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

        // The keyboard listener is registered once per holder. When the keyboard closes it moves
        // focus to the title, which makes the edit box lose focus and so fires the commit above.
        if (!textViewHolder.keyboardListenerSet) {
            textViewHolder.keyboardListenerSet = true;
            KeyboardVisibilityEvent.setEventListener(MainApplication.sLastActivity, new KeyboardVisibilityEventListener() {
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
     * Same flow as prepareText, using the number layout's edit box.
     */
    private void prepareNumber(final CustomerPropertiesFields propertiesFields, final NumberViewHolder numberViewHolder) {
        final CustomerPropertiesFieldsValue fieldsValue = new CustomerPropertiesFieldsValue();
        fieldsValue.setField_id(propertiesFields.getProperty_field_id());
        fieldsValue.setIs_checkbox(0);
        fieldsValue.setIs_option(0);
        fieldsValue.setIs_address(0);
        fieldsValue.setCustomer_property_field_value_id(propertiesFields.getCustomer_property_field_value_id());
        fieldsValue.setOrder(propertiesFields.getOrder());
        fieldsValue.setTypeText(propertiesFields.getTypeText());
        if (propertiesFields.getCustomer_property_field_value_id() > 0) {
            fieldsValue.setIs_new(0);
        } else {
            fieldsValue.setIs_new(1);
        }
        numberViewHolder.tv_title.setText(propertiesFields.getProperty_field_name());

        // Clears or fills the box on every bind for the same recycling reason as the text row.
        if (valueHashMap != null && !valueHashMap.isEmpty()) {
            final CustomerPropertiesFieldsValue data = valueHashMap.get(propertiesFields.getProperty_field_id());
            if (propertiesFields.getProperty_field_id() == (data != null ? data.getField_id() : 0)) {
                numberViewHolder.et_number.setText(data != null ? data.getField_value() : null);
            } else {
                numberViewHolder.et_number.setText("");
            }
        } else {
            numberViewHolder.et_number.setText("");
        }
        checkMandatory(propertiesFields.getProperty_field_id(), numberViewHolder.tv_error);

        // Commits the typed digits as a string on focus loss; the number is not parsed here.
        numberViewHolder.et_number.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    try {
                        fieldsValue.setField_value(numberViewHolder.et_number.getText().toString());
                        updateFieldsValue(propertiesFields.getProperty_field_id(), propertiesFields.isIs_required(), fieldsValue, numberViewHolder.tv_error);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            }
        });

        // Same once-per-holder keyboard hook as the text row, pulling focus off the number box so
        // its focus listener commits.
        if (!numberViewHolder.keyboardListenerSet) {
            numberViewHolder.keyboardListenerSet = true;
            KeyboardVisibilityEvent.setEventListener(MainApplication.sLastActivity, new KeyboardVisibilityEventListener() {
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
     * Date rows show the field description as a label and commit only when a date is picked in the
     * dialog, not on focus changes.
     */
    private void prepareDate(final CustomerPropertiesFields propertiesFields, final DateViewHolder dateViewHolder) {
        final CustomerPropertiesFieldsValue fieldsValue = new CustomerPropertiesFieldsValue();
        fieldsValue.setField_id(propertiesFields.getProperty_field_id());
        fieldsValue.setIs_checkbox(0);
        fieldsValue.setIs_option(0);
        fieldsValue.setCustomer_property_field_value_id(propertiesFields.getCustomer_property_field_value_id());
        fieldsValue.setOrder(propertiesFields.getOrder());
        fieldsValue.setTypeText(propertiesFields.getTypeText());
        if (propertiesFields.getCustomer_property_field_value_id() > 0) {
            fieldsValue.setIs_new(0);
        } else {
            fieldsValue.setIs_new(1);
        }
        dateViewHolder.tv_title.setText(propertiesFields.getProperty_field_name());
        dateViewHolder.tv_label.setText(propertiesFields.getDescription());
        // Stored text is parsed and re-formatted with sdfDateFormat. A parse failure leaves
        // strDate as "", so an unreadable stored value shows as an empty date.
        if (valueHashMap != null && !valueHashMap.isEmpty()) {
            final CustomerPropertiesFieldsValue data = valueHashMap.get(propertiesFields.getProperty_field_id());
            if (propertiesFields.getProperty_field_id() == (data != null ? data.getField_id() : 0)) {
                String strDate = "";
                if (data != null && data.getField_value() != null) {
                    try {
                        Date date = sdfDateFormat.parse(data.getField_value());
                        // A 1970 date is treated as unset and replaced with today
                        if (date.getYear() == 70) {
                            date = new Date();
                        }
                        strDate = sdfDateFormat.format(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                dateViewHolder.tv_time.setText(strDate);
            } else {
                dateViewHolder.tv_time.setText("");
            }
        } else {
            dateViewHolder.tv_time.setText("");
        }
        checkMandatory(propertiesFields.getProperty_field_id(), dateViewHolder.tv_error);
        // The picker opens on the shown date, or on today when the text is empty. Because date
        // starts as today before the try, a parse failure also falls back to today.
        dateViewHolder.ll_date_picker.setOnClickListener(view -> {
            Date date = new Date();
            try {
                Utils.hideMyKeyboard(view);
                if (!dateViewHolder.tv_time.getText().toString().trim().equalsIgnoreCase("")) {
                    date = sdfDateFormat.parse(dateViewHolder.tv_time.getText().toString());
                }

                // Same 1970 rule as the prefill, applied to the picker's starting date.
                if (date.getYear() == 70) {
                    date = new Date();
                }
            } catch (ParseException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();

            }
            DatePickerDialog dialog = new DatePickerDialog(MainApplication.sLastActivity, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    try {
                        // The deprecated Date constructor takes the year minus 1900 and a
                        // zero-based month, which is the month numbering DatePicker reports. The
                        // picker's initial values below reverse this with getYear() + 1900.
                        Date selDate = new Date(year - 1900, month, dayOfMonth);
                        String strSelDate = sdfDateFormat.format(selDate);
                        dateViewHolder.tv_time.setText(strSelDate);
                        // The formatted text is what gets stored, so a later bind parses it back
                        // with the same pattern.
                        fieldsValue.setField_value(strSelDate);
                        updateFieldsValue(propertiesFields.getProperty_field_id(), propertiesFields.isIs_required(), fieldsValue, dateViewHolder.tv_error);
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }, date.getYear() + 1900, date.getMonth(), date.getDate());
            dialog.show();
        });
    }

    /**
     * Builds an inline option list in a nested RecyclerView; picking an option stores that
     * option's value id as a string, with is_option set to 1.
     */
    private void prepareList(final CustomerPropertiesFields propertiesFields, final ListViewHolder listViewHolder) {
        final CustomerPropertiesFieldsValue fieldsValue = new CustomerPropertiesFieldsValue();
        fieldsValue.setField_id(propertiesFields.getProperty_field_id());
        fieldsValue.setIs_checkbox(0);
        fieldsValue.setIs_option(1);
        fieldsValue.setIs_address(0);
        fieldsValue.setCustomer_property_field_value_id(propertiesFields.getCustomer_property_field_value_id());
        fieldsValue.setOrder(propertiesFields.getOrder());


        fieldsValue.setTypeText(propertiesFields.getTypeText());
        if (propertiesFields.getCustomer_property_field_value_id() > 0) {
            fieldsValue.setIs_new(0);
        } else {
            fieldsValue.setIs_new(1);
        }
        listViewHolder.tv_title.setText(propertiesFields.getProperty_field_name());
        // The options are copied into a new list before being handed to the nested adapter.
        final CustomerPropertiesFieldsTypeListAdapter customerPropertiesFieldsTypeListAdapter = new CustomerPropertiesFieldsTypeListAdapter(activity, new ArrayList<CustomerPropertiesFieldsOptions>(propertiesFields.getOptions()), new ListSelected() {
            @Override
            public void isSelected(CustomerPropertiesFieldsOptions item) {
                fieldsValue.setField_value(String.valueOf(item.getProperty_field_value_id()));
                updateFieldsValue(propertiesFields.getProperty_field_id(), propertiesFields.isIs_required(), fieldsValue, listViewHolder.tv_error);
            }
        });
        // A new layout manager and adapter are attached on every bind, so the nested list always
        // shows the current field's options.
        listViewHolder.rv_list.setLayoutManager(new LinearLayoutManager(MainApplication.sLastActivity));
        listViewHolder.rv_list.setAdapter(customerPropertiesFieldsTypeListAdapter);
        checkMandatory(propertiesFields.getProperty_field_id(), listViewHolder.tv_error);
    }

    /**
     * Single-choice field shown as a tappable row that opens a searchable dialog. The stored value
     * is the chosen option's value id in string form.
     */
    private void prepareListSpinner(final CustomerPropertiesFields propertiesFields, final ListSpinnerViewHolder listSpinnerViewHolder) {
        final CustomerPropertiesFieldsValue fieldsValue = new CustomerPropertiesFieldsValue();
        fieldsValue.setField_id(propertiesFields.getProperty_field_id());
        fieldsValue.setIs_checkbox(0);
        fieldsValue.setIs_option(1);
        fieldsValue.setIs_address(0);
        fieldsValue.setCustomer_property_field_value_id(propertiesFields.getCustomer_property_field_value_id());
        fieldsValue.setOrder(propertiesFields.getOrder());


        fieldsValue.setTypeText(propertiesFields.getTypeText());
        if (propertiesFields.getCustomer_property_field_value_id() > 0) {
            fieldsValue.setIs_new(0);
        } else {
            fieldsValue.setIs_new(1);
        }
        listSpinnerViewHolder.tv_title.setText(propertiesFields.getProperty_field_name());

        // An empty option object stands for "nothing selected" when no stored id matches.
        CustomerPropertiesFieldsOptions currentlySelectedOption = new CustomerPropertiesFieldsOptions();
        // Resets the hint to the layout's original text so a recycled holder does not keep another
        // field's choice.
        listSpinnerViewHolder.tv_hint.setText(listSpinnerViewHolder.defaultHint);
        if (valueHashMap != null && !valueHashMap.isEmpty()) {
            final CustomerPropertiesFieldsValue data = valueHashMap.get(propertiesFields.getProperty_field_id());
            // Matches by comparing option ids and the stored value as strings ignoring case; for
            // example stored "42" matches the option whose id is 42. A missing entry becomes the
            // string "null", which matches no option.
            for (int j = 0; j < propertiesFields.getOptions().size(); j++) {
                if (String.valueOf(propertiesFields.getOptions().get(j).getProperty_field_value_id()).equalsIgnoreCase(String.valueOf(data != null ? data.getField_value() : null))) {
                    currentlySelectedOption = propertiesFields.getOptions().get(j);
                    listSpinnerViewHolder.tv_hint.setText(currentlySelectedOption.getValue());
                    break;
                }
            }
        }

        // Effectively final copy so the click lambda can capture the selection found above.
        final CustomerPropertiesFieldsOptions finalCurrentlySelectedOption = currentlySelectedOption;
        // Picking an option saves its id, refreshes the required state, then calls
        // notifyDataSetChanged so the row rebinds and its hint is read back from valueHashMap.
        listSpinnerViewHolder.ll_spinner.setOnClickListener(view -> {
            CustomerPropertySearchableListDialog.newInstance(propertiesFields.getOptions(), propertiesFields.getProperty_field_name(), finalCurrentlySelectedOption, option -> {
                fieldsValue.setField_value(String.valueOf(option.getProperty_field_value_id()));
                updateFieldsValue(propertiesFields.getProperty_field_id(), propertiesFields.isIs_required(), fieldsValue, listSpinnerViewHolder.tv_error);
                notifyDataSetChanged();
            }).show(MainApplication.sLastActivity.getSupportFragmentManager(), "CustomerPropertySearchableListDialog");
        });

        checkMandatory(propertiesFields.getProperty_field_id(), listSpinnerViewHolder.tv_error);
    }

    /**
     * Multi-choice field backed by a nested checkbox adapter; the stored value is a JSON array of
     * checked option ids, and it has is_checkbox set to 1.
     */
    private void prepareCheckbox(final CustomerPropertiesFields propertiesFields, final CheckboxViewHolder checkboxViewHolder) {
        final CustomerPropertiesFieldsValue fieldsValue = new CustomerPropertiesFieldsValue();
        fieldsValue.setField_id(propertiesFields.getProperty_field_id());
        fieldsValue.setIs_checkbox(1);
        fieldsValue.setIs_option(0);
        fieldsValue.setIs_address(0);
        fieldsValue.setCustomer_property_field_value_id(propertiesFields.getCustomer_property_field_value_id());
        fieldsValue.setOrder(propertiesFields.getOrder());
        fieldsValue.setTypeText(propertiesFields.getTypeText());

        if (propertiesFields.getCustomer_property_field_value_id() > 0) {
            fieldsValue.setIs_new(0);
        } else {
            fieldsValue.setIs_new(1);
        }
        checkboxViewHolder.tv_title.setText(propertiesFields.getProperty_field_name());

        // Each change reports the whole check state, and the stored value is rebuilt from it
        // rather than patched.
        CustomerPropertiesFieldsTypeCheckBox customerPropertiesFieldsTypeCheckBox = new CustomerPropertiesFieldsTypeCheckBox(activity, new ArrayList<CustomerPropertiesFieldsOptions>(propertiesFields.getOptions()), new CheckBoxSelected() {
            @Override
            public void isSelected(SparseBooleanArray mCheckStates) {
                JSONArray data = new JSONArray();
                // Keys 0 to size-1 are read as option positions. For example, with option ids 7, 9
                // and 12 and states {0:true, 1:false, 2:true}, the value becomes "[7,12]". Nothing
                // checked gives "[]", which checkMandatory and addMandatory treat as empty.
                for (int i = 0; i < mCheckStates.size(); i++) {
                    if (mCheckStates.get(i)) {
                        data.put(new ArrayList<>(propertiesFields.getOptions()).get(i).getProperty_field_value_id());
                    }
                }
                fieldsValue.setField_value("" + data);
                updateFieldsValue(propertiesFields.getProperty_field_id(), propertiesFields.isIs_required(), fieldsValue, checkboxViewHolder.tv_error);
            }
        });
        checkboxViewHolder.rv_checkbox.setLayoutManager(new LinearLayoutManager(MainApplication.sLastActivity));
        checkboxViewHolder.rv_checkbox.setAdapter(customerPropertiesFieldsTypeCheckBox);
        // Required state is checked after the nested adapter is set.
        checkMandatory(propertiesFields.getProperty_field_id(), checkboxViewHolder.tv_error);
    }

    /**
     * Address field picked through an address dialog. The display text goes to field_value and the
     * structured parts go to value_extra_details as JSON, with is_address set to 1.
     */
    private void prepareAddress(final CustomerPropertiesFields propertiesFields, final AddressViewHolder addressViewHolder) {
        final CustomerPropertiesFieldsValue fieldsValue = new CustomerPropertiesFieldsValue();
        fieldsValue.setField_id(propertiesFields.getProperty_field_id());
        fieldsValue.setIs_checkbox(0);
        fieldsValue.setIs_option(0);
        fieldsValue.setIs_address(1);
        fieldsValue.setCustomer_property_field_value_id(propertiesFields.getCustomer_property_field_value_id());
        fieldsValue.setOrder(propertiesFields.getOrder());
        fieldsValue.setTypeText(propertiesFields.getTypeText());
        // Starts from the field's own extra details; a stored map entry with details replaces them
        // below.
        fieldsValue.setValue_extra_details(propertiesFields.getValue_extra_details());

        if (propertiesFields.getCustomer_property_field_value_id() > 0) {
            fieldsValue.setIs_new(0);
        } else {
            fieldsValue.setIs_new(1);
        }
        addressViewHolder.tv_title.setText(propertiesFields.getProperty_field_name());

        if (valueHashMap != null && !valueHashMap.isEmpty()) {
            final CustomerPropertiesFieldsValue data = valueHashMap.get(propertiesFields.getProperty_field_id());
            if (propertiesFields.getProperty_field_id() == (data != null ? data.getField_id() : 0)) {
                // Carrying the stored details into fieldsValue lets the dialog open at the saved
                // coordinates.
                if (data != null && data.getValue_extra_details() != null) {
                    fieldsValue.setValue_extra_details(data.getValue_extra_details());
                }
                addressViewHolder.tv_address.setText(data != null ? data.getField_value() : null);
                // Dark text marks a real address and the light gray placeholder marks an empty
                // one; both branches set the colour because holders are recycled.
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
        // The saved details are parsed with gson into a BookingAddress only to get lat and lon for
        // the dialog. Missing or unparsable details leave both at 0.0.
        addressViewHolder.rl_property_address.setOnClickListener(view -> {
            double lat = 0.0, lon = 0.0;
            BookingAddress bookingAddress;
            try {
                if (fieldsValue.getValue_extra_details() != null
                        && !fieldsValue.getValue_extra_details().trim().equalsIgnoreCase("")) {

                    bookingAddress = MainApplication.gson.fromJson(fieldsValue.getValue_extra_details(), BookingAddress.class);
                    lat = bookingAddress.getLat();
                    lon = bookingAddress.getLon();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Contractors get MissingAddressForNewBookingDialog and customers get
            // CustomerMissingAddressForNewBookingDialog. Both save through OnSaveMissingAddress
            // with the same JSON keys, so either result parses back to BookingAddress on the next
            // click.
            if (isFromContractor) {
                MissingAddressForNewBookingDialog.getInstance(true, lat, lon, 0, new OnSaveMissingAddress() {
                    @Override
                    public void onSave(String locationType, int residentialTnC, String optionalText, BookingAddress newAddress) {

                        // The lat and lon keys written here are the ones read back through
                        // BookingAddress when the row is next clicked.
                        JSONObject extraData = new JSONObject();
                        try {
                            extraData.put("unit_lot_number", newAddress.getUnit_lot_number());
                            extraData.put("street_number", newAddress.getStreet_number());
                            extraData.put("street_address", newAddress.getStreet_address());
                            extraData.put("suburb", newAddress.getSuburb());
                            extraData.put("postcode", newAddress.getPostcode());
                            extraData.put("state", newAddress.getState());
                            extraData.put("city_name", newAddress.getCity_name());
                            extraData.put("city_id", newAddress.getCity_id());
                            extraData.put("country_code", newAddress.getCountry_code());
                            extraData.put("lat", newAddress.getLat());
                            extraData.put("lon", newAddress.getLon());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The shown and stored text joins unit, street number, street, suburb and
                        // postcode with single spaces.
                        String fullAddress = newAddress.getUnit_lot_number() + " " + newAddress.getStreet_number() + " " + newAddress.getStreet_address() + " " + newAddress.getSuburb() + " " + newAddress.getPostcode();
                        addressViewHolder.tv_address.setText(fullAddress);
                        addressViewHolder.tv_address.setTextColor(MainApplication.sLastActivity.getResources().getColor(R.color.color_gray_333));
                        fieldsValue.setField_value(fullAddress);
                        // String concatenation turns the JSONObject into its compact JSON text.
                        fieldsValue.setValue_extra_details("" + extraData);
                        updateFieldsValue(propertiesFields.getProperty_field_id(), propertiesFields.isIs_required(), fieldsValue, addressViewHolder.tv_error);
                    }

                    @Override
                    public void onDelete() {

                    }
                }, "address_property").show(MainApplication.sLastActivity.getSupportFragmentManager(), "MissingAddressForNewBookingDialog");
            } else {
                // Customer path of the same save flow; the value object and row are updated
                // exactly as in the contractor branch.
                CustomerMissingAddressForNewBookingDialog.getInstance(null, lat, lon,
                        new OnSaveMissingAddress() {
                            @Override
                            public void onSave(String locationType, int residencialTnC, String optionalText, BookingAddress bookingAddress) {
                                // Same key set as the contractor branch, so stored details have
                                // one shape whichever dialog produced them.
                                JSONObject extraData = new JSONObject();
                                try {
                                    extraData.put("unit_lot_number", bookingAddress.getUnit_lot_number());
                                    extraData.put("street_number", bookingAddress.getStreet_number());
                                    extraData.put("street_address", bookingAddress.getStreet_address());
                                    extraData.put("suburb", bookingAddress.getSuburb());
                                    extraData.put("postcode", bookingAddress.getPostcode());
                                    extraData.put("state", bookingAddress.getState());
                                    extraData.put("city_name", bookingAddress.getCity_name());
                                    extraData.put("city_id", bookingAddress.getCity_id());
                                    extraData.put("country_code", bookingAddress.getCountry_code());
                                    extraData.put("lat", bookingAddress.getLat());
                                    extraData.put("lon", bookingAddress.getLon());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                String fullAddress = bookingAddress.getUnit_lot_number() + " " + bookingAddress.getStreet_number() + " "
                                        + bookingAddress.getStreet_address() + " " + bookingAddress.getSuburb() + " " + bookingAddress.getPostcode();
                                addressViewHolder.tv_address.setText(fullAddress);
                                addressViewHolder.tv_address.setTextColor(MainApplication.sLastActivity.getResources().getColor(R.color.color_gray_333));
                                fieldsValue.setField_value(fullAddress);
                                fieldsValue.setValue_extra_details("" + extraData);
                                updateFieldsValue(propertiesFields.getProperty_field_id(), propertiesFields.isIs_required(), fieldsValue, addressViewHolder.tv_error);
                            }

                            @Override
                            public void onDelete() {

                            }
                        }, 0, null, 0, 0, 0, "address_property").show(MainApplication.sLastActivity.getSupportFragmentManager(), "CustomerMissingAddressForNewBookingDialog");
            }


        });
    }

    /**
     * Same prefill and commit flow as the text row, plus an email format check on focus loss and a
     * validation_error check on bind.
     */
    private void prepareEmail(final CustomerPropertiesFields propertiesFields, final EmailViewHolder emailViewHolder) {
        final CustomerPropertiesFieldsValue fieldsValue = new CustomerPropertiesFieldsValue();
        fieldsValue.setField_id(propertiesFields.getProperty_field_id());
        fieldsValue.setIs_checkbox(0);
        fieldsValue.setIs_option(0);
        fieldsValue.setIs_address(0);
        fieldsValue.setCustomer_property_field_value_id(propertiesFields.getCustomer_property_field_value_id());
        fieldsValue.setOrder(propertiesFields.getOrder());
        fieldsValue.setTypeText(propertiesFields.getTypeText());
        if (propertiesFields.getCustomer_property_field_value_id() > 0) {
            fieldsValue.setIs_new(0);
        } else {
            fieldsValue.setIs_new(1);
        }
        emailViewHolder.tv_title.setText(propertiesFields.getProperty_field_name());


        if (valueHashMap != null && !valueHashMap.isEmpty()) {
            final CustomerPropertiesFieldsValue data = valueHashMap.get(propertiesFields.getProperty_field_id());
            if (propertiesFields.getProperty_field_id() == (data != null ? data.getField_id() : 0)) {
                emailViewHolder.et_text.setText(data != null ? data.getField_value() : null);
            } else {
                emailViewHolder.et_text.setText("");
            }
        } else {
            emailViewHolder.et_text.setText("");
        }
        checkMandatory(propertiesFields.getProperty_field_id(), emailViewHolder.tv_error);
        // Runs after checkMandatory, so for an id in validation_error the invalid message replaces
        // any required message.
        validationError(emailViewHolder.tv_error, fieldsValue);
        emailViewHolder.et_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    try {
                        // Only non-empty text is format-checked; an empty box is left to the
                        // required-field handling in updateFieldsValue.
                        if (emailViewHolder.et_text.getText() != null) {
                            if (!emailViewHolder.et_text.getText().toString().equalsIgnoreCase("")) {
                                if (!Utils.isValidEmail(emailViewHolder.et_text.getText().toString())) {
                                    emailViewHolder.tv_error.setText(MainApplication.sLastActivity.getString(R.string.invalid_email_address));
                                    emailViewHolder.tv_error.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_material_red_600));
                                } else {
                                    emailViewHolder.tv_error.setText("");
                                }
                            }
                        }
                        // The value is committed even when the format check fails.
                        fieldsValue.setField_value(emailViewHolder.et_text.getText().toString());
                        updateFieldsValue(propertiesFields.getProperty_field_id(), propertiesFields.isIs_required(), fieldsValue, emailViewHolder.tv_error);

                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            }
        });

        // Same once-per-holder keyboard hook as the text row; the focus request is wrapped so a
        // failure is only logged.
        if (!emailViewHolder.keyboardListenerSet) {
            emailViewHolder.keyboardListenerSet = true;
            KeyboardVisibilityEvent.setEventListener(MainApplication.sLastActivity, new KeyboardVisibilityEventListener() {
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
     * Phone rows keep an optional country code picker beside the number. The stored value is split
     * for display, and on focus loss it is rebuilt and checked by the server.
     */
    private void preparePhone(final CustomerPropertiesFields propertiesFields, final PhoneViewHolder phoneViewHolder) {
        final CustomerPropertiesFieldsValue fieldsValue = new CustomerPropertiesFieldsValue();
        fieldsValue.setField_id(propertiesFields.getProperty_field_id());
        fieldsValue.setIs_checkbox(0);
        fieldsValue.setIs_option(0);
        fieldsValue.setIs_address(0);
        fieldsValue.setCustomer_property_field_value_id(propertiesFields.getCustomer_property_field_value_id());
        fieldsValue.setOrder(propertiesFields.getOrder());
        fieldsValue.setTypeText(propertiesFields.getTypeText());
        if (propertiesFields.getCustomer_property_field_value_id() > 0) {
            fieldsValue.setIs_new(0);
        } else {
            fieldsValue.setIs_new(1);
        }
        phoneViewHolder.tv_title.setText(propertiesFields.getProperty_field_name());

        if (valueHashMap != null && !valueHashMap.isEmpty()) {
            final CustomerPropertiesFieldsValue data = valueHashMap.get(propertiesFields.getProperty_field_id());
            if (propertiesFields.getProperty_field_id() == (data != null ? data.getField_id() : 0)) {
                try {
                    if (data != null && data.getField_value() != null && !data.getField_value().trim().equalsIgnoreCase("")) {
                        // When more than one part comes back, part 0 is treated as the dialing
                        // code (with its plus sign removed for the picker) and part 1 as the local
                        // number, and the picker row is shown. A single part is shown as the whole
                        // number with the picker hidden.
                        String[] phone_number = Utils.fixViewMobilePhoneNumber(data.getField_value());
                        if (phone_number.length > 1) {
                            phoneViewHolder.tie_mobile.setText(phone_number[1].trim());
                            phoneViewHolder.ccp_mobile.setCountryForPhoneCode(Utils.trimPlus(phone_number[0].trim()));

                            phoneViewHolder.rl_primary_mobile_ccp.setVisibility(View.VISIBLE);
                            phoneViewHolder.tv_add_country_code.setText(MainApplication.sLastActivity.getText(R.string.hide_country_code));
                        } else {
                            phoneViewHolder.tie_mobile.setText(phone_number[0].trim());
                            phoneViewHolder.rl_primary_mobile_ccp.setVisibility(View.GONE);
                            phoneViewHolder.tv_add_country_code.setText(MainApplication.sLastActivity.getText(R.string.add_country_code));
                        }
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }
            } else {
                phoneViewHolder.tie_mobile.setText("");
            }
        } else {
            phoneViewHolder.tie_mobile.setText("");
        }
        checkMandatory(propertiesFields.getProperty_field_id(), phoneViewHolder.tv_error);
        phoneViewHolder.tie_mobile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    try {
                        // The dialing code is added only while the picker row is visible; for
                        // example, a selected code 44 starts the string as "44" before
                        // Utils.saveMobileNumber combines it with the typed number.
                        String phone = "";
                        if (phoneViewHolder.tie_mobile.getText() != null) {
                            if (phoneViewHolder.rl_primary_mobile_ccp.getVisibility() == View.VISIBLE) {
                                phone = phone + phoneViewHolder.ccp_mobile.getSelectedCountryCodeAsInt();
                            }
                            phone = Utils.saveMobileNumber(phone, phoneViewHolder.tie_mobile.getText().toString());
                            JSONArray numbers = new JSONArray();
                            numbers.put(phone);
                            // Verification is a network call, so it runs on a separate thread, and
                            // its result is posted back to the UI thread. A null response or no
                            // current activity skips the update.
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    final MsgResponse response = RequestWrapper.verifyNumbers(numbers);
                                    if (response != null && MainApplication.sLastActivity != null) {
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Server errors go to til_mobile, while tv_error
                                                    // stays reserved for the required message; with no
                                                    // server message a generic invalid-number text is
                                                    // shown.
                                                    if (response.isIs_valid()) {
                                                        phoneViewHolder.til_mobile.setErrorEnabled(false);
                                                    } else {
                                                        if (response.getMessages() != null && !response.getMessages().isEmpty()) {
                                                            phoneViewHolder.til_mobile.setError(response.getMessages().get(0));
                                                        } else
                                                            phoneViewHolder.til_mobile.setError(MainApplication.sLastActivity.getString(R.string.invalid_number));
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                        });
                                    }
                                }
                            });
                            thread.start();
                        }
                        // The value is committed straight away and does not wait for verification;
                        // an invalid number is still stored.
                        fieldsValue.setField_value(phone);
                        updateFieldsValue(propertiesFields.getProperty_field_id(), propertiesFields.isIs_required(), fieldsValue, phoneViewHolder.tv_error);

                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            }
        });

        // Same once-per-holder keyboard hook as the text row, moving focus off the phone box so
        // its commit runs.
        if (!phoneViewHolder.keyboardListenerSet) {
            phoneViewHolder.keyboardListenerSet = true;
            KeyboardVisibilityEvent.setEventListener(MainApplication.sLastActivity, new KeyboardVisibilityEventListener() {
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
        // The label doubles as the toggle state: when it reads the hide text the picker is
        // visible, so a click hides it and switches the label, and otherwise it shows it. This
        // also changes whether the next commit adds the code.
        phoneViewHolder.tv_add_country_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
     * Writes through the host dialog's own references, which for Add and Edit hosts are the same
     * objects this adapter holds. put replaces any earlier value for the id, and fieldsValueList
     * is rebuilt from the map so it holds one entry per field, in HashMap order rather than field
     * order.
     */
    private void updateFieldsValue(int property_id, boolean isMandatory, CustomerPropertiesFieldsValue fieldsValue, TextView tv_error) {
        if (activity instanceof AddPropertiesDialog) {
            ((AddPropertiesDialog) activity).valueHashMap.put(property_id, fieldsValue);
            ((AddPropertiesDialog) activity).fieldsValueList.clear();
            ((AddPropertiesDialog) activity).fieldsValueList.addAll(((AddPropertiesDialog) activity).valueHashMap.values());
        } else if (activity instanceof EditPropertiesDialog) {
            ((EditPropertiesDialog) activity).valueHashMap.put(property_id, fieldsValue);
            ((EditPropertiesDialog) activity).fieldsValueList.clear();
            ((EditPropertiesDialog) activity).fieldsValueList.addAll(((EditPropertiesDialog) activity).valueHashMap.values());
        }
        // Refreshes the required state from the value just saved.
        addMandatory(property_id, isMandatory, fieldsValue.getField_value(), tv_error);
    }

    /**
     * Does nothing when validation_error is null or empty, leaving whatever checkMandatory set. A
     * listed id of a type other than email or phone turns tv_error red without changing its text.
     */
    private void validationError(TextView tv_error, CustomerPropertiesFieldsValue fieldsValue) {
        if (validation_error != null && !validation_error.isEmpty()) {
            if (validation_error.contains(fieldsValue.getField_id())) {
                if (fieldsValue.getTypeText() == CustomerPropertiesFields.TypeText.email) {
                    tv_error.setText(MainApplication.sLastActivity.getString(R.string.invalid_email_address));
                } else if (fieldsValue.getTypeText() == CustomerPropertiesFields.TypeText.phone) {
                    tv_error.setText(MainApplication.sLastActivity.getString(R.string.invalid_number));
                }
                tv_error.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_material_red_600));
            } else {
                tv_error.setText("");
            }
        }
    }

    /**
     * Called on every bind. An id in mandatory whose stored value is non-empty and not "[]" is
     * removed from the list and its message cleared; otherwise the required message is shown in
     * red. A null valueHashMap leaves tv_error as it was.
     */
    private void checkMandatory(int property_id, TextView tv_error) {

        try {
            if (mandatory != null && !mandatory.isEmpty()) {
                if (mandatory.contains(property_id)) {
                    if (valueHashMap != null) {
                        CustomerPropertiesFieldsValue typeValueHashMap = valueHashMap.get(property_id);
                        if (typeValueHashMap != null && typeValueHashMap.getField_value() != null && (!typeValueHashMap.getField_value().equalsIgnoreCase("") && !typeValueHashMap.getField_value().equalsIgnoreCase("[]"))) {
                            // The id is turned into an index first because remove(int) on an
                            // ArrayList<Integer> removes by position; with mandatory [12, 3],
                            // remove(3) would not remove the value 3.
                            int index = mandatory.indexOf(property_id);
                            tv_error.setText("");
                            mandatory.remove(index);
                        } else {
                            tv_error.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_material_red_600));
                            tv_error.setText(MainApplication.sLastActivity.getString(R.string.field_is_required));
                        }
                    }

                } else {
                    // Clearing here matters because the holder may still show an error left from
                    // another field.
                    tv_error.setText("");
                }
            } else {
                tv_error.setText("");
            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Uses the value just saved. Operator precedence reads the test as optional OR (non-empty AND
     * not "[]"). For example, a required checkbox with "[]" is added to mandatory and shows the
     * message, while an optional field with "" is removed if listed.
     */
    private void addMandatory(int property_id, boolean isMandatory, String data, TextView tv_error) {
        try {
            if (!isMandatory || !data.trim().equalsIgnoreCase("") && !data.trim().isEmpty() && !data.trim().equalsIgnoreCase("[]")) {
                // indexOf feeds remove(int) for the same by-position reason as in checkMandatory.
                if (mandatory.contains(property_id)) {
                    int index = mandatory.indexOf(property_id);
                    tv_error.setText("");
                    mandatory.remove(index);
                }
            } else {
                // The contains guard keeps each id in the list at most once.
                if (mandatory != null) {
                    if (!mandatory.contains(property_id))
                        mandatory.add(property_id);
                } else {
                    mandatory = new ArrayList<>();
                    mandatory.add(property_id);
                }
                tv_error.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_material_red_600));
                tv_error.setText(MainApplication.sLastActivity.getString(R.string.field_is_required));
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }


    }

    /**
     * Callback from the nested list adapter in prepareList with the tapped option.
     */
    interface ListSelected {
        void isSelected(CustomerPropertiesFieldsOptions typeOptions);
    }

    /**
     * Callback from the nested checkbox adapter with the full check state, keyed by option
     * position.
     */
    interface CheckBoxSelected {
        void isSelected(SparseBooleanArray mCheckStates);
    }

    @Override
    public int getItemCount() {
        return fields.size();
    }

    /**
     * Must return the same code for a type as onCreateViewHolder expects and as onBindViewHolder's
     * cast assumes; a null or unknown type is treated as text.
     */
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
     * Holds the title, edit box and error views of a text row.
     */
    private class TextViewHolder extends RecyclerView.ViewHolder {
        private EditText et_text;
        private TextInputLayout til_text;
        private TextView tv_error;
        private TextView tv_title;

        /**
         * Set once the keyboard listener is registered, so rebinding the same holder does not add
         * another.
         */
        boolean keyboardListenerSet;

        private TextViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_title = itemView.findViewById(R.id.tv_title);
            et_text = itemView.findViewById(R.id.et_text);
            til_text = itemView.findViewById(R.id.til_text);
            tv_error = itemView.findViewById(R.id.tv_error);
        }
    }

    /**
     * Holds the title, number box and error views of a number row.
     */
    private class NumberViewHolder extends RecyclerView.ViewHolder {
        private EditText et_number;
        private TextInputLayout til_number;
        private TextView tv_error;
        private TextView tv_title;

        /**
         * Same once-only keyboard listener flag as the text holder.
         */
        boolean keyboardListenerSet;

        private NumberViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_title = itemView.findViewById(R.id.tv_title);
            et_number = itemView.findViewById(R.id.et_number);
            til_number = itemView.findViewById(R.id.til_number);
            tv_error = itemView.findViewById(R.id.tv_error);
        }
    }

    /**
     * tv_time shows the formatted date and ll_date_picker is the tap target that opens the picker.
     */
    private class DateViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_error, tv_time, tv_label, tv_title;
        private ViewGroup ll_date_picker;

        private DateViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_error = itemView.findViewById(R.id.tv_error);
            tv_label = itemView.findViewById(R.id.tv_label);
            ll_date_picker = itemView.findViewById(R.id.ll_date_picker);
            tv_time = itemView.findViewById(R.id.tv_time);
            tv_title = itemView.findViewById(R.id.tv_title);
        }
    }

    /**
     * The nested list shares viewPool with the checkbox rows and declares a fixed size so content
     * changes do not re-measure it.
     */
    private class ListViewHolder extends RecyclerView.ViewHolder {
        private RecyclerView rv_list;
        private TextView tv_error, tv_title;

        private ListViewHolder(@NonNull View itemView) {
            super(itemView);
            rv_list = itemView.findViewById(R.id.rv_list);
            tv_error = itemView.findViewById(R.id.tv_error);
            tv_title = itemView.findViewById(R.id.tv_title);
            rv_list.setHasFixedSize(true);
            rv_list.setRecycledViewPool(viewPool);

        }
    }

    /**
     * defaultHint is read from the layout at inflation, before any bind changes it, so
     * prepareListSpinner can restore it.
     */
    private class ListSpinnerViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout ll_spinner;
        private TextView tv_error, tv_title, tv_hint;
        private CharSequence defaultHint;

        private ListSpinnerViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_title = itemView.findViewById(R.id.tv_title);
            ll_spinner = itemView.findViewById(R.id.ll_spinner);
            tv_hint = itemView.findViewById(R.id.tv_hint);
            defaultHint = tv_hint.getText();
            tv_error = itemView.findViewById(R.id.tv_error);
        }
    }

    /**
     * Nested checkbox list; it also shares viewPool and has a fixed size.
     */
    private class CheckboxViewHolder extends RecyclerView.ViewHolder {
        private RecyclerView rv_checkbox;
        private TextView tv_error, tv_title;

        private CheckboxViewHolder(@NonNull View itemView) {
            super(itemView);
            rv_checkbox = itemView.findViewById(R.id.rv_checkbox);
            tv_error = itemView.findViewById(R.id.tv_error);
            tv_title = itemView.findViewById(R.id.tv_title);
            rv_checkbox.setHasFixedSize(true);
            rv_checkbox.setRecycledViewPool(viewPool);
        }
    }

    /**
     * rl_property_address is the tap target and tv_address shows either the address or the
     * placeholder.
     */
    private class AddressViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout rl_property_address;
        private TextView tv_error, tv_title, tv_address;

        private AddressViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_title = itemView.findViewById(R.id.tv_title);
            tv_error = itemView.findViewById(R.id.tv_error);
            rl_property_address = itemView.findViewById(R.id.rl_property_address);
            tv_address = itemView.findViewById(R.id.tv_address);
        }
    }

    /**
     * Uses an AppCompatEditText, which prepareEmail reads on focus loss and fills on bind.
     */
    private class EmailViewHolder extends RecyclerView.ViewHolder {
        private AppCompatEditText et_text;
        private TextInputLayout til_text;
        private TextView tv_error;
        private TextView tv_title;

        boolean keyboardListenerSet;

        private EmailViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_title = itemView.findViewById(R.id.tv_title);
            et_text = itemView.findViewById(R.id.et_text);
            til_text = itemView.findViewById(R.id.til_text);
            tv_error = itemView.findViewById(R.id.tv_error);
        }
    }

    /**
     * til_mobile shows server verification errors and tv_error the required message.
     * rl_primary_mobile_ccp wraps the country picker, and its visibility decides whether a code is
     * prefixed.
     */
    private class PhoneViewHolder extends RecyclerView.ViewHolder {
        private CountryCodePicker ccp_mobile;
        private TextInputEditText tie_mobile;
        private TextInputLayout til_mobile;
        private TextView tv_error;
        private ViewGroup rl_primary_mobile_ccp;

        private TextView tv_title;
        private TextView tv_add_country_code;

        /**
         * Same once-only keyboard listener flag as the text holder.
         */
        boolean keyboardListenerSet;

        private PhoneViewHolder(@NonNull View itemView) {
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
