/*
 * Lets a customer fill in and save a new property record whose type is chosen by the
 * "properties_id" extra. A background thread fetches the customer's property definitions and keeps
 * the one with a matching id. It seeds a value for each field that has a default and collects the
 * ids of required fields in mandatory; the adapter is then built with that definition and this
 * activity. Saving runs only while mandatory is empty. It then goes through a second thread that
 * checks email and phone values, and a third that posts the values as JSON. On success the result
 * is returned to the caller and the activity finishes. Each worker thread sends its UI changes
 * back through runOnUiThread.
 */
package au.jallemex.customer.activity;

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
import au.jallemex.customer.response.customerproperties.CompanyCustomerPropertiesResponse;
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

public class CustomerAddPropertiesActivity extends CustomerBaseActivity {

    /**
     * The result code passed to setResult after a successful save. The caller compares it in its
     * own onActivityResult.
     */
    public static final int RESULT_CODE_ADD_PROPERTIES = 33;
    public static final int REQUEST_CUSTOMER_ADD_PROPERTIES_ACTIVITY = 2000;
    String property_name, accessToken;
    int customer_id, properties_id;
    Toolbar myToolbar;
    TextView tv_toolbar_title, tv_save;
    IconTextView tv_back;
    TextView tv_delete;
    ProgressBar pb_save, pb_delete;
    ViewGroup ll_delete, ll_save;
    ViewGroup rl_progress_bar;
    RecyclerView rv_properties_fields;
    CustomerProperties customerProperties;
    /**
     * Holds one value per field, keyed by field id, so a second value for the same field replaces
     * the first. fieldsValueList is rebuilt from it and is what validation and saving read.
     */
    public HashMap<Integer, CustomerPropertiesFieldsValue> valueHashMap = new HashMap<>();
    public List<CustomerPropertiesFieldsValue> fieldsValueList = new ArrayList<>();
    CustomerPropertiesFieldsAdapter propertiesFieldsAdapter;
    /**
     * Ids of required fields. The save button works only while this list is empty. The list is
     * public, so code that holds the activity, such as the adapter, can reach it.
     */
    public ArrayList<Integer> mandatory = new ArrayList<>();
    /**
     * Ids of fields that failed the last validation run. An id can appear more than once when the
     * phone check returns several messages for it.
     */
    public ArrayList<Integer> validation_error = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_add_properties);
        CustomerUtils.setHardwareAcceleratedON(getWindow());
        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        tv_back = (IconTextView) findViewById(R.id.tv_back);
        tv_toolbar_title = (TextView) findViewById(R.id.tv_toolbar_title);
        rl_progress_bar = (ViewGroup) findViewById(R.id.rl_progress_bar);
        rv_properties_fields = (RecyclerView) findViewById(R.id.rv_properties_fields);
        ll_delete = (ViewGroup) findViewById(R.id.ll_delete);
        tv_delete = (TextView) findViewById(R.id.tv_delete);
        pb_delete = (ProgressBar) findViewById(R.id.pb_delete);
        tv_save = (TextView) findViewById(R.id.tv_save);
        pb_save = (ProgressBar) findViewById(R.id.pb_save);
        ll_save = (ViewGroup) findViewById(R.id.ll_save);
        ll_delete.setVisibility(View.GONE);
        setSupportActionBar(myToolbar);
        SharedPreferences settings = getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE);
        // If the preferences are missing, the token is "" and the customer id is -1, and both are
        // still sent in the requests.
        accessToken = settings.getString("access_code", "");
        customer_id = settings.getInt("customer_id", -1);
        if (getIntent() != null) {
            // Without the extra, -1 is used. No property then matches, the adapter is never set
            // and the list stays empty.
            properties_id = getIntent().getIntExtra("properties_id", -1);
            property_name = getIntent().getStringExtra("property_name");
        }
        if (property_name != null) {
            tv_toolbar_title.setText(getString(R.string.add) + " " + property_name);
        }
        rv_properties_fields.setNestedScrollingEnabled(false);
        rv_properties_fields.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        getData();
        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomerUtils.hideMyKeyboard(view);
                // Moves focus onto the save button, which takes it from whichever input field had
                // it before the checks read the values.
                tv_save.setFocusableInTouchMode(true);
                tv_save.setFocusable(true);
                tv_save.requestFocus();
                tv_save.setFocusableInTouchMode(false);
                if (mandatory.isEmpty()) {
                    // The callback runs on the validation thread, so the adapter refresh on
                    // failure is posted to the UI thread of MainApplication.sLastActivity. The
                    // callback's return value is ignored by validation.
                    validation(new onCheckValidation() {
                        @Override
                        public boolean isValid(boolean isValid) {
                            if (isValid)
                                saveData();
                            else if (MainApplication.sLastActivity != null) {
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
                            return true;
                        }
                    });
                } else {
                    // Required fields are still open: the list is redrawn, presumably so the
                    // adapter can mark them, and a snackbar asks for them. The catch also covers
                    // the case where no adapter was ever set.
                    try {
                        propertiesFieldsAdapter.notifyDataSetChanged();
                        MsgWrapper.showSnackBar(view, getResources().getString(R.string.required_fields));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void getData() {
        if (MainApplication.isConnected) {
            // The save button stays disabled while the definitions load, so a save cannot start
            // with half-seeded values.
            changeSubmitButtonState(false, tv_save);
            Thread threadGetJobs = new Thread(new Runnable() {
                @Override
                public void run() {
                    showProgress();

                    CompanyCustomerPropertiesResponse customerPropertiesResponse = RequestWrapper.getCompanyCustomerProperties(accessToken, customer_id, "customer");
                    if (customerPropertiesResponse != null) {
                        if (customerPropertiesResponse.getProperties() != null && !customerPropertiesResponse.getProperties().isEmpty()) {
                            for (int i = 0; i < customerPropertiesResponse.getProperties().size(); i++) {
                                // The first property whose id equals properties_id is kept. If
                                // none matches, customerProperties keeps its earlier value, which
                                // is null on first load.
                                if (customerPropertiesResponse.getProperties().get(i).getProperty_id() == properties_id) {
                                    customerProperties = customerPropertiesResponse.getProperties().get(i);
                                    break;
                                }
                            }
                        }
                    }
                    // Only mandatory is cleared here; valueHashMap keeps its entries and new
                    // defaults overwrite them by field id.
                    mandatory.clear();
                    if (customerProperties != null &&
                            customerProperties.getFields() != null &&
                            !customerProperties.getFields().isEmpty()) {
                        for (int i = 0; i < customerProperties.getFields().size(); i++) {
                            CustomerPropertiesFields customerPropertiesFields = customerProperties.getFields().get(i);
                            // Only defaults that are non-blank after trimming are seeded. Each
                            // value is marked is_new = 1 and carries the field's order and type,
                            // so validation and the JSON can use them later. For example, fields 5
                            // and 9 with defaults and field 7 with none give two entries.
                            if (customerPropertiesFields != null && customerPropertiesFields.getDefault_value() != null && !customerPropertiesFields.getDefault_value().trim().isEmpty()){
                                CustomerPropertiesFieldsValue customerPropertiesFieldsValue = new CustomerPropertiesFieldsValue();
                                customerPropertiesFieldsValue.setField_value(customerPropertiesFields.getDefault_value());
                                customerPropertiesFieldsValue.setCustomer_property_field_value_id(customerPropertiesFields.getCustomer_property_field_value_id());
                                customerPropertiesFieldsValue.setField_id(customerPropertiesFields.getProperty_field_id());
                                customerPropertiesFieldsValue.setOrder(customerPropertiesFields.getOrder());
                                customerPropertiesFieldsValue.setTypeText(customerPropertiesFields.getTypeText());
                                customerPropertiesFieldsValue.setIs_new(1);
                                customerPropertiesFieldsValue.setValue_extra_details(customerPropertiesFields.getValue_extra_details());
                                valueHashMap.put(customerPropertiesFields.getProperty_field_id(), customerPropertiesFieldsValue);
                                fieldsValueList.clear();
                                // The list is rebuilt from the map after each put, so its order
                                // follows HashMap iteration rather than field order; the order
                                // value in each entry keeps the field position.
                                fieldsValueList.addAll(valueHashMap.values());
                            }
                            if (customerPropertiesFields != null && customerPropertiesFields.isIs_required()) {
                                mandatory.add(customerPropertiesFields.getProperty_field_id());
                            }
                        }
                    }
                    hideProgress();
                    setAdapter();
                    // The button is enabled again even when the load found nothing or the request
                    // failed.
                    changeSubmitButtonState(true, tv_save);
                }
            });
            threadGetJobs.start();
        } else
            MsgWrapper.MsgNoInternetConnection();
    }

    private void setAdapter() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No adapter is built when there are no fields, so propertiesFieldsAdapter can
                // stay null.
                if (customerProperties != null &&
                        customerProperties.getFields() != null &&
                        !customerProperties.getFields().isEmpty()) {
                    propertiesFieldsAdapter = new CustomerPropertiesFieldsAdapter(customerProperties.getFields(), CustomerAddPropertiesActivity.this);
                    rv_properties_fields.setAdapter(propertiesFieldsAdapter);
                }
            }
        });
    }

    private void saveData() {
        if (MainApplication.isConnected) {
            Thread threadRunnable = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // The progress ring replaces the button text and the button is disabled
                        // while the request runs, which blocks a second submit.
                        MsgWrapper.showRingProgress(pb_save, tv_save);
                        changeSubmitButtonState(false, tv_save);
                        JSONArray data = getAllPropertiesFiledData();
                        // The values go as a JSON array string under the "customer" type, with
                        // this customer and property id.
                        MsgTypeResponse msgTypeResponse = RequestWrapper.savePropertyFields(accessToken, "customer", customer_id, 1, properties_id, data.toString());
                        if (msgTypeResponse != null) {
                            switch (msgTypeResponse.getType()) {
                                // On success the new record's id, its main field value and the
                                // server message go back to the caller, and the activity closes.
                                case success:
                                    Intent intent = new Intent();
                                    intent.putExtra("properties_id", properties_id);
                                    intent.putExtra("customer_property_id", msgTypeResponse.getCustomer_property_id());
                                    intent.putExtra("customer_property_value", msgTypeResponse.getCustomer_primary_field_vlaue());
                                    intent.putExtra("msg", msgTypeResponse.getMsg());
                                    setResult(RESULT_CODE_ADD_PROPERTIES, intent);
                                    finish();
                                    break;
                                // On error the message is shown on the toolbar and the button
                                // comes back, so the user can correct values and save again.
                                case error:
                                    MsgWrapper.showSnackBar(myToolbar, msgTypeResponse.getMsg());
                                    MsgWrapper.dismissRingProgress(pb_save, tv_save);
                                    changeSubmitButtonState(true, tv_save);
                                    break;
                                default:
                                    break;
                            }
                        } else
                            MsgWrapper.MsgWrongFromServer();
                        // These lines run after every outcome of the switch, including a null
                        // response, so the button never stays disabled after a handled reply.
                        MsgWrapper.dismissRingProgress(pb_save, tv_save);
                        changeSubmitButtonState(true, tv_save);
                    } catch (Exception e) {
                        // Any exception in the request or its handling also brings back the button
                        // and hides the ring.
                        changeSubmitButtonState(true, tv_save);
                        MsgWrapper.dismissRingProgress(pb_save, tv_save);
                        e.printStackTrace();
                    }
                }
            });
            threadRunnable.start();
        } else
            MsgWrapper.MsgNoInternetConnection();
    }

    /**
     * Builds one JSON object per entry in fieldsValueList. If putting a value throws
     * JSONException, only that entry is left out and the rest are still sent.
     */
    private JSONArray getAllPropertiesFiledData() {
        JSONArray data = new JSONArray();
        for (int i = 0; i < fieldsValueList.size(); i++) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("is_new", fieldsValueList.get(i).getIs_new());
                jsonObject.put("field_id", fieldsValueList.get(i).getField_id());
                jsonObject.put("field_value", fieldsValueList.get(i).getField_value());
                jsonObject.put("is_checkbox", fieldsValueList.get(i).getIs_checkbox());
                jsonObject.put("is_option", fieldsValueList.get(i).getIs_option());
                jsonObject.put("is_address", fieldsValueList.get(i).getIs_address());
                jsonObject.put("order", fieldsValueList.get(i).getOrder());
                jsonObject.put("value_extra_details", fieldsValueList.get(i).getValue_extra_details());
                data.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Runs on its own thread because the phone check makes a network call. Email values must match
     * Utils.isValidEmail, and empty emails are skipped. Each phone value is sent on its own to the
     * verification service. The callback receives false when any field id was collected, and true
     * otherwise.
     */
    private void validation(onCheckValidation status) {
        Thread threadValidation = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MsgWrapper.showRingProgress(pb_save, tv_save);
                    validation_error.clear();
                    for (int i = 0; i < fieldsValueList.size(); i++) {
                        if (fieldsValueList.get(i).getTypeText() == CustomerPropertiesFields.TypeText.email) {
                            // email validation
                            if (fieldsValueList.get(i).getField_value() != null && !fieldsValueList.get(i).getField_value().equalsIgnoreCase("")) {
                                if (!Utils.isValidEmail(fieldsValueList.get(i).getField_value()))
                                    validation_error.add(fieldsValueList.get(i).getField_id());
                            }
                        } else if (fieldsValueList.get(i).getTypeText() == CustomerPropertiesFields.TypeText.phone) {
                            String mobileNo = fieldsValueList.get(i).getField_value();
                            JSONArray requestPhone = new JSONArray();
                            requestPhone.put(mobileNo);
                            ArrayList<String> verifyNumber = checkPhoneByTwilio(requestPhone);
                            // Each non-blank message in the reply counts as a failure for this
                            // field. An empty reply means the number passed.
                            if (!verifyNumber.isEmpty()) {
                                for (int index_invalid_phone = 0; index_invalid_phone < verifyNumber.size(); ++index_invalid_phone) {
                                    if (verifyNumber.get(index_invalid_phone) != null && !verifyNumber.get(index_invalid_phone).trim().equalsIgnoreCase(""))
                                        validation_error.add(fieldsValueList.get(i).getField_id());
                                }
                            }
                        }
                    }
                    if (!validation_error.isEmpty()) {
                        if (status != null)
                            status.isValid(false);
                    } else {
                        if (status != null)
                            status.isValid(true);
                    }
                    MsgWrapper.dismissRingProgress(pb_save, tv_save);
                } catch (Exception e) {
                    e.printStackTrace();
                    // If anything throws during the checks, the callback still gets true, so the
                    // save goes ahead unchecked.
                    if (status != null)
                        status.isValid(true);
                    MsgWrapper.dismissRingProgress(pb_save, tv_save);
                }
            }
        });
        threadValidation.start();
    }

    /**
     * Returns the messages from the verification request. When the request returns null or has no
     * messages, the list is empty, which validation treats as a valid number.
     */
    private ArrayList<String> checkPhoneByTwilio(JSONArray requestPhone) {
        ArrayList<String> verifyNumber = new ArrayList<>();
        MsgResponse verifyNumbersResponse = RequestWrapper.verifyNumbers(requestPhone);
        if (verifyNumbersResponse != null) {
            if (verifyNumbersResponse.getMessages() != null)
                verifyNumber = verifyNumbersResponse.getMessages();
        }
        return verifyNumber;
    }

    /**
     * Lets validation report its outcome back to the save handler.
     */
    public interface onCheckValidation {
        boolean isValid(boolean isValid);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posted to the UI thread because getData calls it from its worker thread. The spinner
     * replaces the list until hideProgress swaps them back.
     */
    private void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rl_progress_bar.setVisibility(View.VISIBLE);
                rv_properties_fields.setVisibility(View.GONE);

            }
        });
    }

    private void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rl_progress_bar.setVisibility(View.GONE);
                rv_properties_fields.setVisibility(View.VISIBLE);
            }
        });
    }
    /**
     * Called from both the UI thread and worker threads, so the change is always posted. The
     * parameter hides the field of the same name, and any exception from posting is sent to
     * Crashlytics.
     */
    private void changeSubmitButtonState(boolean isEnable, TextView tv_save) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Stuff that updates the UI
                    tv_save.setEnabled(isEnable);
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

}
