/*
 * Lets a logged-in contractor view and edit the values of their custom profile fields and save
 * them to the server. On creation it fetches the company's attribute definitions on a background
 * thread. It merges the values already stored in the profile into them through
 * setCustomFieldValues and copyEditedValuesToContractorAttribute, then hands the merged list to a
 * RecyclerView adapter. Saving turns the attributes into a JSON array in getSelectedAttribute and
 * posts it as a form on another background thread. On success it stores the returned fields in the
 * shared profile and finishes with result code 1, while isSaving blocks back navigation during a
 * save.
 */
package au.jallemex.app.activity.profile;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.adapter.customercustomattribute.CustomerCustomAttributeAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.CustomerCustomAttributesResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.app.db.table.CustomerCustomField;
import au.jallemex.app.db.table.CustomerCustomFieldValues;
import au.jallemex.app.db.table.ServiceAttribute;
import au.jallemex.app.db.table.ServiceAttributeValue;
import au.jallemex.app.singleton.ProfileSignelton;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the back and save views, so both clicks are routed
 * through onClick by view id.
 */
public class UpdateCustomFieldActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Shared profile taken from ProfileSignelton; its custom fields seed the merge and are
     * replaced after a successful save.
     */
    ProfileResponse profileResponse;
    RecyclerView rvCustomField;
    ProgressBar pb_custom_field, pb_save;
    TextView tvSave;
    CustomerCustomAttributeAdapter customerCustomAttributeAdapter;
    /**
     * Set before the save thread starts and cleared when it ends, whatever the outcome;
     * onBackPressed reads it to refuse leaving mid-save.
     */
    boolean isSaving = false;
    /**
     * The attributes shown by the adapter and later read by getSelectedAttribute;
     * setCustomFieldValues clears and rebuilds it, so the adapter and the save see the same
     * objects.
     */
    ArrayList<ContractorAttribute> allAttributes = new ArrayList<>();
    /**
     * Full list as fetched from the server, kept apart so that setCustomFieldValues can rebuild
     * allAttributes from it after clearing it.
     */
    ArrayList<ContractorAttribute> allAttributesTemp = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_custom_field);
        // Must be read before getCustomFieldData below, which dereferences it for the stored
        // custom fields.
        profileResponse = ProfileSignelton.INSTANCE.getProfileResponse();
        findViewById(R.id.tv_back).setOnClickListener(this);
        tvSave = findViewById(R.id.tv_save);
        tvSave.setOnClickListener(this);
        rvCustomField = findViewById(R.id.rvCustomField);
        pb_custom_field = findViewById(R.id.pb_custom_field);
        pb_save = findViewById(R.id.pb_save);
        rvCustomField.setNestedScrollingEnabled(false);
        // The layout manager is built with MainApplication.sLastActivity as its context rather
        // than this activity.
        rvCustomField.setLayoutManager(new LinearLayoutManager(MainApplication.sLastActivity, LinearLayoutManager.VERTICAL, false));
        rvCustomField.setFocusable(false);
        rvCustomField.requestFocus();
        // Starts the fetch-and-merge; nothing is loaded if the device is offline at this moment.
        getCustomFieldData(profileResponse.getCustom_fields());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                onBackPressed();
                break;
            case R.id.tv_save:
                // Focus is taken off whichever field holds it before the values are read for
                // sending; a failure in that step is only printed and the save still goes ahead.
                Utils.hideMyKeyboard(v);
                try {
                    View view = MainApplication.sLastActivity.getWindow().getDecorView().findViewById(android.R.id.content);
                    view.clearFocus();
                    view.setFocusable(true);
                    view.setFocusableInTouchMode(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (MainApplication.isConnected) {
                    // The save button is disabled before the request starts, and the save thread
                    // re-enables it on every path, success, error or exception.
                    changeSubmitButtonState(false);
                    sendCustomField();

                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
                break;

        }
    }

    /**
     * Runs the save off the UI thread because RequestWrapper performs the network call
     * synchronously and returns the parsed response.
     */
    private void sendCustomField() {
        isSaving = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MsgWrapper.showRingProgress(pb_save, tvSave);
                    // The attribute values are serialized here, inside the thread, so the array
                    // reflects whatever the adapter has written into allAttributes by the time
                    // save was pressed.
                    JSONArray jsonArray = getSelectedAttribute();
                    FormBody.Builder builder = new FormBody.Builder();
                    // Form fields identify the logged-in user as a contractor of the configured
                    // company; the attributes field carries the JSON array as a string.
                    builder.add("access_token", MainApplication.getLoginUser().getAccess_token());
                    builder.add("user_role", "contractor");
                    builder.add("contractor_id", "" + MainApplication.getLoginUser().getUser_id());
                    builder.add("item_type", "user");
                    builder.add("company_id", Constants.COMPANY_ID);
                    builder.add("attributes", jsonArray.toString());

                    MsgTypeResponse msgTypeResponse = RequestWrapper.getCompanyFieldworkerCustomFields(builder);
                    // A null response or a null type skips both branches; the code after the
                    // switch still resets the saving state, so the screen stays open with no
                    // message.
                    if (msgTypeResponse != null && msgTypeResponse.getType() != null)
                        switch (msgTypeResponse.getType()) {
                            case success:
                                if (msgTypeResponse.getCustomFields() != null)
                                    profileResponse.setCustom_fields(msgTypeResponse.getCustomFields());
                                Intent intent = new Intent();
                                intent.putExtra("msg", msgTypeResponse.getMsg());
                                // Result code 1 with the server message under "msg" tells the
                                // caller the save succeeded; onBackPressed uses 0 for a cancel.
                                setResult(1, intent);
                                finish();
                                break;
                            case error:
                                MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), msgTypeResponse.getMsg());
                                break;

                        }
                    // Reached after finish() on success as well, so the progress and button state
                    // are reset either way.
                    isSaving = false;
                    MsgWrapper.dismissRingProgress(pb_save, tvSave);
                    changeSubmitButtonState(true);

                } catch (Exception e) {
                    e.printStackTrace();
                    // The dialog falls back to the exception's toString when it has no message, so
                    // something is always shown.
                    MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), e.getMessage() != null ? e.getMessage() : e.toString());
                    changeSubmitButtonState(true);
                    isSaving = false;
                    MsgWrapper.dismissRingProgress(pb_save, tvSave);
                }
            }
        });
        thread.start();
    }

    /**
     * Posts to the UI thread, which lets the background save thread call it directly.
     */
    public void changeSubmitButtonState(boolean isEnable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvSave.setEnabled(isEnable);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // While a save is running, back only shows a snackbar and the activity stays open.
        if (isSaving)
            Snackbar.make(tvSave, getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();
        else {
            Utils.hideMyKeyboard(tvSave);
            Intent intent = new Intent();
            // Result code 0 marks leaving without a successful save.
            setResult(0, intent);
            finish();
        }
    }

    /**
     * Clears both lists, then fetches attribute definitions in the background and merges
     * customFields into them on the UI thread. If offline, the lists stay empty and no request is
     * made.
     */
    private void getCustomFieldData(Collection<CustomerCustomField> customFields) {
        allAttributes.clear();
        allAttributesTemp.clear();

        if (MainApplication.isConnected) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        showProgress();
                        // Blocking network call; showProgress was already posted to the UI thread,
                        // so the spinner covers the list while it runs.
                        final CustomerCustomAttributesResponse customerCustomAttributesResponse = RequestWrapper.getCompanyFieldworkerCustomField();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (customerCustomAttributesResponse != null) {
                                    if (customerCustomAttributesResponse.getType() != null) {
                                        switch (customerCustomAttributesResponse.getType()) {
                                            case success:
                                                if (customerCustomAttributesResponse.getResult() != null && !customerCustomAttributesResponse.getResult().isEmpty()) {
                                                    // Both lists receive the same attribute objects;
                                                    // allAttributesTemp keeps the full set, while
                                                    // allAttributes is rebuilt by the merge that
                                                    // follows.
                                                    allAttributes.addAll(customerCustomAttributesResponse.getResult());
                                                    allAttributesTemp.addAll(customerCustomAttributesResponse.getResult());

                                                    // Called only when the result is non-empty, so with
                                                    // an empty result no adapter is set and the list
                                                    // stays blank.
                                                    setCustomerCustomFieldData(customFields);

                                                }

                                                dismissProgress();
                                                break;
                                            case error:
                                                dismissProgress();

                                                break;
                                        }
                                    } else
                                        dismissProgress();
                                } else
                                    dismissProgress();
                            }
                        });

                    } catch (Exception e) {
                        // An exception from the fetch is only printed; no dismissProgress call
                        // runs on this path.
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Swaps the list for the spinner; the work is posted to the UI thread so the fetch thread can
     * call it.
     */
    private void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    pb_custom_field.setVisibility(View.VISIBLE);
                    rvCustomField.setVisibility(View.GONE);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reverse of showProgress: hides the spinner and shows the list again.
     */
    private void dismissProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    pb_custom_field.setVisibility(View.GONE);
                    rvCustomField.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds the request's attributes array from allAttributes. Each visible attribute becomes one
     * entry {attribute_id, value_id}, and its kind decides what value_id holds. Hidden attributes
     * and textView attributes add no entry. A ServiceAttribute model is also built for each
     * attribute, but only the JSON array is returned.
     */
    private JSONArray getSelectedAttribute() {
        // Seed for local value ids, taken from the current time
        int intId = (int) (System.currentTimeMillis() & 0xfffffff);

        ArrayList<ServiceAttribute> serviceAttributes = new ArrayList<>();
        JSONArray jsonArr = new JSONArray();
        try {
            // With no attributes, the loop is skipped and an empty array "[]" is sent.
            if (allAttributes != null && allAttributes.size() > 0) {
                for (ContractorAttribute attribute : allAttributes
                ) {
                    JSONObject jsonObj = new JSONObject();
                    ServiceAttribute serviceAttribute = new ServiceAttribute();
                    ServiceAttributeValue serviceAttributeValue = new ServiceAttributeValue();
                    serviceAttributeValue.setService_attribute(serviceAttribute);
                    // This value id comes from the time seed; only list values under a hidden
                    // attribute use their own ids instead.
                    serviceAttributeValue.setId(Math.abs(intId++));

                    serviceAttribute.setViewTypeContractor(attribute.getContractor_attribute_type());
                    serviceAttribute.setAttributeID(attribute.getAttribute_id());

                    serviceAttribute.setId("" + attribute.getAttribute_id());
                    serviceAttribute.setServiceAttrubuteName(attribute.getContractor_attribute_name());
                    serviceAttribute.setServiceAttributeVariableName(attribute.getContractor_attribute_variable_name());

                    serviceAttribute.setIs_hidden(attribute.is_hidden());
                    // Hidden attributes keep their list values, or their default value, on the
                    // model only; nothing for them is put into jsonArr.
                    if (attribute.is_hidden()) {
                        ArrayList<ServiceAttributeValue> serviceAttributeValues = new ArrayList<>();
                        if (attribute.getContractor_is_list() && attribute.getContractorAttributeListValue() != null) {
                            for (ContractorAttributeListValue values : attribute.getContractorAttributeListValue()
                            ) {
                                ServiceAttributeValue serviceAttributeValue1 = new ServiceAttributeValue();
                                serviceAttributeValue1.setValue(values.getAttribute_value());
                                serviceAttributeValue1.setService_attribute(serviceAttribute);
                                serviceAttributeValue1.setId(values.getAttribute_id());
                                serviceAttributeValues.add(serviceAttributeValue1);
                            }
                        } else {
                            serviceAttributeValue.setValue(attribute.getContractor_attribute_default_value());
                            serviceAttributeValues.add(serviceAttributeValue);
                        }
                        serviceAttribute.setServiceAttributeValues(serviceAttributeValues);
                        serviceAttributes.add(serviceAttribute);
                    } else {
                        // The visible attribute's type picks the value shape: plain types send the
                        // default value string, single-choice types send a value id, and
                        // multi-choice types send an array of value ids.
                        switch (attribute.getContractor_attribute_type()) {
                            case text_input:
                            case long_text:
                            case time:
                            case date:
                            // text_input, long_text, time, date and any type without its own case
                            // send the current default value, which holds the edited text, as
                            // value_id.
                            default:
                                serviceAttribute.setServiceAttributeVariableName(attribute.getContractor_attribute_variable_name());

                                serviceAttribute.setServiceAttributeVariableName(attribute.getContractor_attribute_variable_name());
                                serviceAttributeValue.setValue(attribute.getContractor_attribute_default_value());
                                jsonObj.put("attribute_id", serviceAttribute.getAttributeID());
                                jsonObj.put("value_id", attribute.getContractor_attribute_default_value());
                                jsonArr.put(jsonObj);
                                break;
                            // A checkbox sends its stored default value as value_id, the same way
                            // as the text types.
                            case checkbox:
                                serviceAttribute.setServiceAttributeVariableName(attribute.getContractor_attribute_variable_name());
                                serviceAttributeValue.setValue(attribute.getContractor_attribute_default_value());
                                jsonObj.put("attribute_id", serviceAttribute.getAttributeID());
                                jsonObj.put("value_id", attribute.getContractor_attribute_default_value());
                                jsonArr.put(jsonObj);
                                break;
                            case Enum:
                            case dropdown:
                                serviceAttribute.setServiceAttributeVariableName(attribute.getContractor_attribute_variable_name());
                                // With nothing selected, no entry is added for this attribute, and
                                // the model only gets an empty value id.
                                if (attribute.getContractorAttributeSelectedListValue() != null && !attribute.getContractorAttributeSelectedListValue().isEmpty()) {
                                    for (ContractorAttributeListValue attributeListValue : attribute.getContractorAttributeSelectedListValue()) {
                                        serviceAttributeValue.setValue(attributeListValue.getAttribute_value());
                                        // Each selected list value sets the same model value and
                                        // the same jsonObj, and the entry is appended to jsonArr
                                        // once per selected value.
                                        serviceAttributeValue.setAttributeValueID("" + attributeListValue.getAttribute_value_id());
                                        jsonObj.put("attribute_id", serviceAttribute.getAttributeID());
                                        jsonObj.put("value_id", attributeListValue.getAttribute_value_id());
                                        jsonArr.put(jsonObj);
                                    }
                                } else {
                                    serviceAttributeValue.setAttributeValueID("");
                                }
                                break;
                            // Display-only attributes send nothing and get a model value with no
                            // content.
                            case textView:
                                break;
                            case multiselect:
                            case set: {
                                serviceAttribute.setServiceAttributeVariableName(attribute.getContractor_attribute_variable_name());
                                Collection<ContractorAttributeListValue> attributeListValue = attribute.getContractorAttributeSelectedListValue();
                                // Collects the ids of every selected value; for example, selected
                                // ids 3 and 7 give [3,7], sent as {"attribute_id":...,
                                // "value_id":[3,7]}.
                                JSONArray jsonArray = new JSONArray();
                                if (attributeListValue != null) {
                                    for (ContractorAttributeListValue value : attributeListValue
                                    ) {

                                        try {

                                            jsonArray.put(value.getAttribute_value_id());
                                        } catch (Exception e) {
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // An empty selection sends no entry for the attribute at all.
                                if (jsonArray.length() > 0) {
                                    serviceAttributeValue.setValue(jsonArray.toString());
                                    jsonObj.put("attribute_id", serviceAttribute.getAttributeID());
                                    jsonObj.put("value_id", jsonArray);
                                    jsonArr.put(jsonObj);
                                    Log.i("CreateCustomerActivity", "jsonArr" + jsonArray.toString());
                                }
                            }
                            break;
                        }
                        // Each visible attribute's model ends with exactly one value, the one
                        // filled in by its case above.
                        ArrayList<ServiceAttributeValue> serviceAttributeValues = new ArrayList<>();
                        serviceAttributeValues.add(serviceAttributeValue);
                        serviceAttribute.setServiceAttributeValues(serviceAttributeValues);
                        serviceAttributes.add(serviceAttribute);
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonArr;
    }

    /**
     * A null customFields is replaced by an empty list, so the merge still runs and every
     * attribute shows without stored values.
     */
    private void setCustomerCustomFieldData(Collection<CustomerCustomField> customFields) {
        setCustomFieldValues(customFields != null ? customFields : new ArrayList<CustomerCustomField>());


        if (allAttributes != null && !allAttributes.isEmpty()) {
            // The adapter receives allAttributes itself, so the edits it makes are read later by
            // getSelectedAttribute.
            customerCustomAttributeAdapter = new CustomerCustomAttributeAdapter(this, allAttributes);
            rvCustomField.setAdapter(customerCustomAttributeAdapter);
        }
    }

    /**
     * Rebuilds allAttributes from allAttributesTemp in the order given by
     * ContractorAttribute.sortedAttributes. Deleted attributes are dropped unless the profile has
     * a stored field for them. Deleted list values are dropped unless a stored value refers to
     * their id. Stored values are then copied in, and the result is recorded as the original
     * state.
     */
    private void setCustomFieldValues(Collection<CustomerCustomField> customFields) {
        allAttributes.clear();
        if (customFields != null && allAttributesTemp != null && !allAttributesTemp.isEmpty()) {
            // The sort works on a copy, so allAttributesTemp is left unchanged.
            ArrayList<ContractorAttribute> contractorAttributes = new ArrayList<>(allAttributesTemp);

            for (final ContractorAttribute attribute : ContractorAttribute.sortedAttributes(contractorAttributes)) {
                CustomerCustomField customField = null;
                // Finds the first stored field whose attribute id matches; if none matches,
                // customField stays null.
                for (CustomerCustomField customerCustomField : customFields) {
                    if (customerCustomField.getAttribute_id() == attribute.getAttribute_id()) {
                        customField = customerCustomField;
                        break;
                    }
                }
                // A deleted attribute is kept only if the profile already holds a value for it, so
                // old data stays visible.
                if (attribute.is_deleted()) {
                    if (customField != null) {
                        if (attribute.getContractorAttributeListValue() != null && !attribute.getContractorAttributeListValue().isEmpty()) {
                            ArrayList<ContractorAttributeListValue> attributeListValues = new ArrayList<>();
                            for (ContractorAttributeListValue attributeListValue : attribute.getContractorAttributeListValue()) {
                                // Live list values are always kept; a deleted one survives only if
                                // a stored value refers to it, so a past choice can still be
                                // shown.
                                if (!attributeListValue.is_deleted()) {
                                    attributeListValues.add(attributeListValue);
                                } else {
                                    if (customField.getCustomerCustomFieldValues() != null && !customField.getCustomerCustomFieldValues().isEmpty()) {
                                        for (CustomerCustomFieldValues fieldValues : customField.getCustomerCustomFieldValues()) {
                                            // As in the branch below, a non-numeric
                                            // AttributeValueID here is caught and skipped.
                                            try {
                                                if (Integer.parseInt(fieldValues.getAttributeValueID()) == attributeListValue.getAttribute_value_id()) {
                                                    attributeListValues.add(attributeListValue);
                                                    break;
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                            attribute.setContractorAttributeListValue(attributeListValues);
                        }
                    } else {
                        // A deleted attribute with no stored field is skipped entirely: it is
                        // neither shown nor sent.
                        continue;
                    }
                } else {
                    // Same list-value filtering as for deleted attributes. Here customField may be
                    // null, and then every deleted list value is dropped.
                    if (attribute.getContractorAttributeListValue() != null && !attribute.getContractorAttributeListValue().isEmpty()) {
                        ArrayList<ContractorAttributeListValue> attributeListValues = new ArrayList<>();
                        for (ContractorAttributeListValue attributeListValue : attribute.getContractorAttributeListValue()) {
                            if (!attributeListValue.is_deleted()) {
                                attributeListValues.add(attributeListValue);
                            } else {
                                if (customField != null && customField.getCustomerCustomFieldValues() != null && !customField.getCustomerCustomFieldValues().isEmpty()) {
                                    for (CustomerCustomFieldValues fieldValues : customField.getCustomerCustomFieldValues()) {
                                        try {
                                            if (Integer.parseInt(fieldValues.getAttributeValueID()) == attributeListValue.getAttribute_value_id()) {
                                                attributeListValues.add(attributeListValue);
                                                break;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }
                            }
                        }
                        // The list value list is replaced by the filtered one, so a deleted value
                        // may survive only if it was referenced by a stored value.
                        attribute.setContractorAttributeListValue(attributeListValues);
                    }
                }
                if (customField != null) {
                    // Only attributes that have a stored field get its values copied in; the
                    // others keep the server's defaults.
                    copyEditedValuesToContractorAttribute(attribute, customField);
                }

                // Records the current default value and selected values as the originals; this
                // runs after the copy, so the originals hold the stored profile values.
                attribute.setContractor_attribute_default_value_Original(attribute.getContractor_attribute_default_value());
                // The original selection list is cleared before it is filled, so repeating the
                // merge does not double it.
                attribute.getContractorAttributeSelectedListValueOriginal().clear();
                attribute.getContractorAttributeSelectedListValueOriginal().addAll(attribute.getContractorAttributeSelectedListValue());
                allAttributes.add(attribute);
            }
        }
    }

    /**
     * Writes a stored field's values into an attribute according to its type. Single- and
     * multi-choice types append matching list values to the attribute's selected list. The other
     * types overwrite the default value, and when several values are stored the last one wins; for
     * example, stored "a" then "b" leaves "b".
     */
    private void copyEditedValuesToContractorAttribute(ContractorAttribute attribute, CustomerCustomField customField) {
        switch (attribute.getContractor_attribute_type()) {
            // Display-only attributes take nothing from the stored field.
            case textView:
                break;
            case Enum:
            case dropdown:
                if (attribute.getContractorAttributeListValue() != null && !attribute.getContractorAttributeListValue().isEmpty()) {
                    for (final ContractorAttributeListValue value : attribute.getContractorAttributeListValue()) {
                        if (customField.getCustomerCustomFieldValues() != null && !customField.getCustomerCustomFieldValues().isEmpty()) {
                            for (final CustomerCustomFieldValues customFieldValues : customField.getCustomerCustomFieldValues()) {
                                try {
                                    // Every stored value whose numeric id equals this list value's
                                    // id adds it to the selection; a non-numeric id throws and is
                                    // only printed.
                                    if (value.getAttribute_value_id() == Integer.parseInt(customFieldValues.getAttributeValueID())) {
                                        attribute.getContractorAttributeSelectedListValue().add(value);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                break;
            case multiselect:
            case set:
                try {
                    if (attribute.getContractorAttributeListValue() != null && !attribute.getContractorAttributeListValue().isEmpty()) {
                        for (final ContractorAttributeListValue value : attribute.getContractorAttributeListValue()) {
                            if (customField.getCustomerCustomFieldValues() != null && !customField.getCustomerCustomFieldValues().isEmpty()) {
                                for (final CustomerCustomFieldValues customFieldValues : customField.getCustomerCustomFieldValues()) {
                                    // Only stored values with a non-empty value are matched, by
                                    // comparing id strings; once a list value is added, the search
                                    // for that value stops, so it is added once.
                                    if (customFieldValues.getValue() != null && !customFieldValues.getValue().isEmpty()) {
                                        if (customFieldValues.getAttributeValueID().equalsIgnoreCase(String.valueOf(value.getAttribute_value_id()))) {
                                            attribute.getContractorAttributeSelectedListValue().add(value);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }


                break;

            case text_input:
                // Each stored value overwrites the default value in turn, so only the last one
                // remains.
                if (customField.getCustomerCustomFieldValues() != null && !customField.getCustomerCustomFieldValues().isEmpty()) {
                    for (final CustomerCustomFieldValues customFieldValues : customField.getCustomerCustomFieldValues()) {
                        attribute.setContractor_attribute_default_value(customFieldValues.getValue());
                    }
                }
                break;
            case long_text:
                if (customField.getCustomerCustomFieldValues() != null && !customField.getCustomerCustomFieldValues().isEmpty()) {
                    for (final CustomerCustomFieldValues customFieldValues : customField.getCustomerCustomFieldValues()) {
                        attribute.setContractor_attribute_default_value(customFieldValues.getValue());
                    }
                }
                break;
            case date:
                if (customField.getCustomerCustomFieldValues() != null && !customField.getCustomerCustomFieldValues().isEmpty()) {
                    for (final CustomerCustomFieldValues customFieldValues : customField.getCustomerCustomFieldValues()) {
                        // Concatenating with "" turns a null value into the text "null", which
                        // then passes the empty check and is stored as is.
                        String date = customFieldValues.getValue() + "";
                        // An empty value, or the literal "date", is replaced by today's date
                        // formatted with Utils.sdfDayDate.
                        if (date.trim().equalsIgnoreCase("") || date.trim().equalsIgnoreCase("date"))
                            date = Utils.sdfDayDate.format(new Date());
                        attribute.setContractor_attribute_default_value(date);
                    }
                }
                break;
            case time:
                if (customField.getCustomerCustomFieldValues() != null && !customField.getCustomerCustomFieldValues().isEmpty()) {
                    for (final CustomerCustomFieldValues customFieldValues : customField.getCustomerCustomFieldValues()) {
                        String date = customFieldValues.getValue() + "";
                        // An empty value, or the literal "time", is replaced by the current moment
                        // formatted with Utils.sdfDayDate.
                        if (date.trim().equalsIgnoreCase("") || date.trim().equalsIgnoreCase("time"))
                            date = Utils.sdfDayDate.format(new Date());
                        attribute.setContractor_attribute_default_value(date);
                    }
                }
                break;
            case checkbox:
                if (customField.getCustomerCustomFieldValues() != null && !customField.getCustomerCustomFieldValues().isEmpty()) {
                    for (final CustomerCustomFieldValues customFieldValues : customField.getCustomerCustomFieldValues()) {
                        // The checkbox keeps its state as the stored value string, the last one
                        // winning.
                        attribute.setContractor_attribute_default_value(customFieldValues.getValue());
                    }
                }

                break;

            default:
                // Types without their own case take the stored value string like text_input does.
                if (customField.getCustomerCustomFieldValues() != null && !customField.getCustomerCustomFieldValues().isEmpty()) {
                    for (final CustomerCustomFieldValues customFieldValues : customField.getCustomerCustomFieldValues()) {
                        attribute.setContractor_attribute_default_value(customFieldValues.getValue());
                    }
                }
                break;
        }
    }
}
