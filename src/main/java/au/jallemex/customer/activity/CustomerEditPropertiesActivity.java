/*
 * Lets a user edit or delete one stored property record of the signed-in customer. onCreate reads
 * the access token and customer id from the CUSTOMER_SETTING preferences and the record ids from
 * the launching intent. getData then fetches the record's fields on a worker thread, seeds
 * valueHashMap and fieldsValueList with each field's current or default value, records required
 * field ids in mandatory and hands the fields to the adapter. Save runs validation, whose callback
 * calls saveData to post fieldsValueList as JSON, while delete calls deleteProperties directly.
 * Both finish the screen with a result code and extras on success and re-enable the buttons
 * otherwise.
 */
package au.jallemex.customer.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.adapter.CustomerPropertiesFieldsAdapter;
import au.jallemex.customer.response.customerproperties.CustomerProperties;
import au.jallemex.customer.response.customerproperties.CustomerPropertiesFields;
import au.jallemex.customer.response.customerproperties.CustomerPropertiesFieldsValue;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;

import dk.waxing.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerEditPropertiesActivity extends CustomerBaseActivity {
    /**
     * Not read within this class; the two result codes below are what this screen returns through
     * setResult.
     */
    public static final int REQUEST_CUSTOMER_EDIT_PROPERTIES_ACTIVITY = 2000;

    /**
     * Result code set on a successful save, sent with customer_property_id,
     * customer_property_value (taken from the response), properties_id and msg extras.
     */
    public static final int RESULT_CODE_EDIT_PROPERTIES = 22;
    /**
     * Result code set on a successful delete, sent with only the customer_property_id and msg
     * extras.
     */
    public static final int RESULT_CODE_DELETE_PROPERTIES = 11;
    /**
     * Edited values keyed by property_field_id; a later field with the same id replaces the
     * earlier entry, so each field id is sent at most once.
     */
    public HashMap<Integer, CustomerPropertiesFieldsValue> valueHashMap = new HashMap<>();
    /**
     * Flat copy of valueHashMap's values that validation and the JSON builder walk; it follows
     * HashMap iteration order, not field order, so field order travels in each entry's own order
     * value instead.
     */
    public List<CustomerPropertiesFieldsValue> fieldsValueList = new ArrayList<>();
    IconTextView tv_back;
    Toolbar myToolbar;
    TextView tv_toolbar_title, tv_delete, tv_save;
    ViewGroup rl_progress_bar;
    RecyclerView rv_properties_fields;
    ViewGroup ll_delete, ll_save;
    ProgressBar pb_delete, pb_save;
    CustomerPropertiesFieldsAdapter propertiesFieldsAdapter;
    CustomerProperties customerProperties;
    /**
     * Ids of required fields, filled by getData; save only proceeds while this list is empty,
     * otherwise a required-fields snackbar is shown.
     */
    public ArrayList<Integer> mandatory = new ArrayList<>();
    /**
     * Ids of fields that failed the email or phone check in the latest validation run, cleared at
     * the start of each run; a phone field can appear more than once.
     */
    public ArrayList<Integer> validation_error = new ArrayList<>();
    String accessToken;
    int customer_id;
    int properties_id, customer_property_id;
    String customer_property_value;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_add_properties);
        CustomerUtils.setHardwareAcceleratedON(getWindow());
        myToolbar = findViewById(R.id.my_toolbar);
        tv_back = findViewById(R.id.tv_back);
        tv_toolbar_title = findViewById(R.id.tv_toolbar_title);
        rl_progress_bar =findViewById(R.id.rl_progress_bar);
        rv_properties_fields = findViewById(R.id.rv_properties_fields);
        ll_delete = findViewById(R.id.ll_delete);
        tv_delete = findViewById(R.id.tv_delete);
        pb_delete = findViewById(R.id.pb_delete);
        tv_save = findViewById(R.id.tv_save);
        pb_save = findViewById(R.id.pb_save);
        ll_save = findViewById(R.id.ll_save);

        setSupportActionBar(myToolbar);

        // A missing token reads as an empty string and a missing customer id as -1, and both are
        // passed into every request unchanged.
        SharedPreferences sharedPreferences = getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        accessToken = sharedPreferences.getString("access_code", "");
        customer_id = sharedPreferences.getInt("customer_id", -1);

        if (getIntent() != null) {
            // Either id defaults to -1 when the extra is absent; customer_property_id goes into
            // the fetch, save and delete requests, properties_id into the fetch and save.
            properties_id = getIntent().getIntExtra("properties_id", -1);
            customer_property_id = getIntent().getIntExtra("customer_property_id", -1);
            customer_property_value = getIntent().getStringExtra("customer_property_value");
        }

        // The title is only changed when the intent supplied the record's display value; otherwise
        // the layout's own title stays.
        if (customer_property_value != null) {
            tv_toolbar_title.setText(getString(R.string.edit_invoice)+" "+customer_property_value);
        }

        // Setup the RecyclerView
        rv_properties_fields.setNestedScrollingEnabled(false);
        rv_properties_fields.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // Starts the background fetch; showProgress keeps save disabled until the fetch returns.
        getData();

        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomerUtils.hideMyKeyboard(view);
                // Briefly making the save button focusable and focusing it pulls focus off
                // whichever input the user was typing in before the values are checked; it is made
                // non-focusable in touch mode again right after so later taps click at once.
                tv_save.setFocusableInTouchMode(true);
                tv_save.setFocusable(true);
                tv_save.requestFocus();
                tv_save.setFocusableInTouchMode(false);
                // With any required field id still listed, the list is refreshed and the
                // required-fields message shown instead of validating.
                if (mandatory.isEmpty()) {
                    validation(new onCheckValidation() {
                        @Override
                        public boolean isValid(boolean b) {
                            if (b) {
                                saveData();
                            } else {
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                propertiesFieldsAdapter.notifyDataSetChanged();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                            return true;
                        }
                    });
                } else {
                    try {
                        propertiesFieldsAdapter.notifyDataSetChanged();
                        MsgWrapper.showSnackBar(view, getResources().getString(R.string.required_fields));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        tv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomerUtils.hideMyKeyboard(view);
                // Delete skips both the mandatory check and validation.
                deleteProperties();
            }
        });

        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * When MainApplication.isConnected is false, nothing is fetched and no message is shown,
     * unlike saveData and deleteProperties.
     */
    private void getData() {
        if (MainApplication.isConnected) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    showProgress();
                    // Blocking network call on this worker thread; a null result skips the loop
                    // and setAdapter, but hideProgress still runs.
                    customerProperties = RequestWrapper.getCustomerPropertyFields("customer",
                            accessToken, customer_id, customer_property_id, properties_id);

                    // Cleared before refilling so a repeated fetch does not keep stale required
                    // ids.
                    mandatory.clear();
                    if (customerProperties != null && customerProperties.getFields() != null && !customerProperties.getFields().isEmpty()) {
                        for (int i = 0; i < customerProperties.getFields().size(); i++) {
                            CustomerPropertiesFields customerPropertiesFields =
                                    customerProperties.getFields().get(i);

                            // A non-blank server value wins over the default: value "abc" with
                            // default "x" stores "abc", value "  " with default "x" stores "x",
                            // and if both are blank or null the field gets no entry and is absent
                            // from fieldsValueList after this loop.
                            if (customerPropertiesFields != null
                                    && customerPropertiesFields.getValue() != null && !customerPropertiesFields.getValue().trim().isEmpty()) {
                                CustomerPropertiesFieldsValue customerPropertiesFieldsValue =
                                        new CustomerPropertiesFieldsValue();
                                customerPropertiesFieldsValue.setField_value(customerPropertiesFields.getValue());
                                customerPropertiesFieldsValue.setCustomer_property_field_value_id(
                                        customerPropertiesFields.getCustomer_property_field_value_id());
                                customerPropertiesFieldsValue.setField_id(customerPropertiesFields.getProperty_field_id());
                                customerPropertiesFieldsValue.setOrder(customerPropertiesFields.getOrder());
                                customerPropertiesFieldsValue.setTypeText(customerPropertiesFields.getTypeText());
                                // Entries seeded from the server are sent with is_new 0, together
                                // with their existing customer_property_field_value_id.
                                customerPropertiesFieldsValue.setIs_new(0);
                                customerPropertiesFieldsValue.setValue_extra_details(customerPropertiesFields.getValue_extra_details());

                                valueHashMap.put(customerPropertiesFields.getProperty_field_id(), customerPropertiesFieldsValue);
                                // The list is rebuilt from the whole map after every put, so it
                                // always mirrors the map's current values.
                                fieldsValueList.clear();
                                fieldsValueList.addAll(valueHashMap.values());
                            } else if (customerPropertiesFields != null
                                    && customerPropertiesFields.getDefault_value() != null && !customerPropertiesFields.getDefault_value().trim().isEmpty()) {
                                CustomerPropertiesFieldsValue customerPropertiesFieldsValue =
                                        new CustomerPropertiesFieldsValue();
                                customerPropertiesFieldsValue.setField_value(customerPropertiesFields.getDefault_value());
                                customerPropertiesFieldsValue.setCustomer_property_field_value_id(
                                        customerPropertiesFields.getCustomer_property_field_value_id());
                                customerPropertiesFieldsValue.setField_id(customerPropertiesFields.getProperty_field_id());
                                customerPropertiesFieldsValue.setOrder(customerPropertiesFields.getOrder());
                                customerPropertiesFieldsValue.setTypeText(customerPropertiesFields.getTypeText());
                                customerPropertiesFieldsValue.setIs_new(0);
                                customerPropertiesFieldsValue.setValue_extra_details(customerPropertiesFields.getValue_extra_details());

                                valueHashMap.put(customerPropertiesFields.getProperty_field_id(), customerPropertiesFieldsValue);
                                fieldsValueList.clear();
                                fieldsValueList.addAll(valueHashMap.values());
                            }

                            // Required status is recorded whether or not the field got a value, so
                            // even a filled required field blocks save while its id stays in
                            // mandatory.
                            if (customerPropertiesFields != null && customerPropertiesFields.isIs_required()) {
                                mandatory.add(customerPropertiesFields.getProperty_field_id());
                            }
                        }
                        // Runs once after the loop; setAdapter moves to the UI thread itself.
                        setAdapter();
                    }
                    hideProgress();
                }
            }).start();
        }
    }

    /**
     * Reached from validation's callback, off the UI thread; the request itself runs on a further
     * worker thread.
     */
    private void saveData() {
        if (MainApplication.isConnected) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Save and delete are both disabled while the request is in flight, so the two
                    // cannot run together.
                    MsgWrapper.showRingProgress(pb_save, tv_save);
                    changeSubmitButtonState(false, tv_save, tv_delete);
                    JSONArray fields = getAllPropertiesFiledData();
                    try {
                        MsgTypeResponse response = RequestWrapper.savePropertyFieldsEdit("customer",
                                accessToken, customer_id, 0, properties_id, customer_property_id, fields.toString());

                        if (response != null) {
                            switch (response.getType()) {
                                // On success the edit result and extras go back to the caller and
                                // the screen finishes; the shared clean-up after the try block
                                // still runs afterwards.
                                case success:
                                    Intent intent = new Intent();
                                    intent.putExtra("customer_property_id", customer_property_id);
                                    intent.putExtra("customer_property_value", response.getCustomer_primary_field_vlaue());
                                    intent.putExtra("properties_id", properties_id);
                                    intent.putExtra("msg", response.getMsg());
                                    setResult(RESULT_CODE_EDIT_PROPERTIES, intent);
                                    finish();
                                    break;
                                case error:
                                    MsgWrapper.showSnackBar(myToolbar, response.getMsg());
                                    MsgWrapper.dismissRingProgress(pb_save, tv_save);
                                    changeSubmitButtonState(true, tv_save, tv_delete);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // A null response shows the generic server-error message and restores
                            // the buttons.
                            MsgWrapper.MsgWrongFromServer();
                            MsgWrapper.dismissRingProgress(pb_save, tv_save);
                            changeSubmitButtonState(true, tv_save, tv_delete);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        MsgWrapper.MsgWrongFromServer();
                    }
                    // Runs after every outcome, so the spinner is dismissed and both buttons
                    // re-enabled even when a branch above already did so or threw.
                    MsgWrapper.dismissRingProgress(pb_save, tv_save);
                    changeSubmitButtonState(true, tv_save, tv_delete);
                }
            }).start();
        } else {
            MsgWrapper.MsgNoInternetConnection();
        }
    }

    /**
     * Deletes by customer_property_id alone, using the same disable, request, result and restore
     * steps as saveData.
     */
    private void deleteProperties() {
        if (MainApplication.isConnected) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MsgWrapper.showRingProgress(pb_delete, tv_delete);
                    changeSubmitButtonState(false, tv_delete, tv_save);
                    try {
                        MsgTypeResponse response = RequestWrapper.deleteCustomerProperty(accessToken,
                                customer_id, customer_property_id);

                        if (response != null) {
                            switch (response.getType()) {
                                case success:
                                    Intent intent = new Intent();
                                    intent.putExtra("customer_property_id", customer_property_id);
                                    intent.putExtra("msg", response.getMsg());
                                    setResult(RESULT_CODE_DELETE_PROPERTIES, intent);
                                    finish();
                                    break;
                                case error:
                                    MsgWrapper.showSnackBar(myToolbar, response.getMsg());
                                    MsgWrapper.dismissRingProgress(pb_delete, tv_delete);
                                    changeSubmitButtonState(true, tv_delete, tv_save);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            MsgWrapper.MsgWrongFromServer();
                            MsgWrapper.dismissRingProgress(pb_delete, tv_delete);
                            changeSubmitButtonState(true, tv_delete, tv_save);
                        }
                    } catch (Exception e) {
                        // Exceptions here are only printed; no message is shown before the buttons
                        // are restored below.
                        e.printStackTrace();
                    }
                    MsgWrapper.dismissRingProgress(pb_delete, tv_delete);
                    changeSubmitButtonState(true, tv_delete, tv_save);
                }
            }).start();
        } else {
            MsgWrapper.MsgNoInternetConnection();
        }
    }

    /**
     * Builds one JSONObject per entry of fieldsValueList in list order; an entry that throws
     * JSONException is skipped, so the array can be shorter than the list. is_checkbox, is_option
     * and is_address are not set by getData and are sent as the value objects hold them.
     */
    private JSONArray getAllPropertiesFiledData() {
        JSONArray jsonArray = new JSONArray();

        // Parse the field values to JSONArray, one JSONObject per Array Element
        for (int i = 0; i < fieldsValueList.size(); i++) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("is_new", fieldsValueList.get(i).getIs_new());
                jsonObject.put("customer_property_field_value_id",
                        fieldsValueList.get(i).getCustomer_property_field_value_id());
                jsonObject.put("field_id", fieldsValueList.get(i).getField_id());
                jsonObject.put("field_value", fieldsValueList.get(i).getField_value());
                jsonObject.put("is_checkbox", fieldsValueList.get(i).getIs_checkbox());
                jsonObject.put("is_option", fieldsValueList.get(i).getIs_option());
                jsonObject.put("is_address", fieldsValueList.get(i).getIs_address());
                jsonObject.put("order", fieldsValueList.get(i).getOrder());
                jsonObject.put("value_extra_details", fieldsValueList.get(i).getValue_extra_details());

                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray;
    }

    /**
     * Checks every entry on a worker thread and reports once through the callback: true when no
     * field failed, false otherwise.
     */
    private void validation(onCheckValidation onCheckValidation) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MsgWrapper.showRingProgress(pb_save, tv_save);
                    validation_error.clear();
                    for (int i = 0; i < fieldsValueList.size(); i++) {
                        // The type is compared by enum identity, and entries that are neither
                        // email nor phone are never checked.
                        if (fieldsValueList.get(i).getTypeText() == CustomerPropertiesFields.TypeText.email) {
                            // A null or empty email passes; only a non-empty value that
                            // Utils.isValidEmail rejects is an error, so "" passes while a value
                            // the check rejects adds the field id.
                            if (fieldsValueList.get(i).getField_value() != null && !fieldsValueList.get(i).getField_value().equalsIgnoreCase("")
                                    && !Utils.isValidEmail(fieldsValueList.get(i).getField_value())) {
                                validation_error.add(fieldsValueList.get(i).getField_id());
                            }
                        } else if (fieldsValueList.get(i).getTypeText() == CustomerPropertiesFields.TypeText.phone) {
                            // Each phone value, even null or empty, is sent alone in a one-element
                            // array; every non-blank returned message adds the field id once, so
                            // two messages add it twice.
                            String number = fieldsValueList.get(i).getField_value();
                            final JSONArray jsonArray = new JSONArray();
                            jsonArray.put(number);
                            ArrayList<String> errorMessages = checkPhoneByTwilio(jsonArray);

                            if (!errorMessages.isEmpty()) {
                                for (int a = 0; a < errorMessages.size(); a++) {
                                    if (errorMessages.get(a) != null && !errorMessages.get(a).trim().equalsIgnoreCase("")) {
                                        validation_error.add(fieldsValueList.get(i).getField_id());
                                    }
                                }
                            }
                        }
                    }
                    //checking if all conditions is completed or there is any error
                    if (!validation_error.isEmpty()) {
                        // Only whether validation_error is empty decides the result; its contents
                        // are not read here.
                        if (onCheckValidation != null) {
                            onCheckValidation.isValid(false);
                        }
                    } else {
                        if (onCheckValidation != null) {
                            onCheckValidation.isValid(true);
                        }
                    }
                    MsgWrapper.dismissRingProgress(pb_save, tv_save);
                } catch (Exception e) {
                    e.printStackTrace();
                    // If anything throws during the checks, the callback still reports valid, so
                    // save goes ahead.
                    if (onCheckValidation != null) {
                        onCheckValidation.isValid(true);
                    }
                    MsgWrapper.dismissRingProgress(pb_save, tv_save);
                }
            }
        }).start();
    }

    /**
     * Returns an empty list when the response or its messages are null, so a failed lookup counts
     * as no error for that number.
     */
    private ArrayList<String> checkPhoneByTwilio(JSONArray jsonArray) {
        ArrayList<String> messages = new ArrayList<>();
        MsgResponse response = RequestWrapper.verifyNumbers(jsonArray);
        if (response != null) {
            if (response.getMessages() != null) {
                messages = response.getMessages();
            }
        }
        return messages;
    }

    /**
     * Creates a new adapter on the UI thread over the raw fetched fields list, not
     * fieldsValueList, passing this activity as its second argument.
     */
    private void setAdapter() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (customerProperties != null && customerProperties.getFields() != null && !customerProperties.getFields().isEmpty()) {
                    propertiesFieldsAdapter = new CustomerPropertiesFieldsAdapter(customerProperties.getFields(), CustomerEditPropertiesActivity.this);
                    rv_properties_fields.setAdapter(propertiesFieldsAdapter);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Callback that validation invokes on its worker thread with the overall result.
     */
    public interface onCheckValidation {
        boolean isValid(boolean isValid);
    }

    /**
     * Hides the list and disables save while fetching; hideProgress reverses all three changes.
     */
    private void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rl_progress_bar.setVisibility(View.VISIBLE);
                rv_properties_fields.setVisibility(View.GONE);
                tv_save.setEnabled(false);
            }
        });
    }

    private void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rl_progress_bar.setVisibility(View.GONE);
                rv_properties_fields.setVisibility(View.VISIBLE);
                tv_save.setEnabled(true);
            }
        });
    }

    /**
     * Sets both buttons to the same enabled state on the UI thread, so argument order makes no
     * difference; exceptions from posting are recorded to Crashlytics.
     */
    private void changeSubmitButtonState(boolean action, TextView tv, TextView tv_other){
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv.setEnabled(action);
                    tv_other.setEnabled(action);
                }
            });
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
    }
}
