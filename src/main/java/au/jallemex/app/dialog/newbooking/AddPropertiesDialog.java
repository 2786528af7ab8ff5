/*
 * Shows a full-screen dialog where a contractor or customer fills in the fields of one property
 * type and saves them. When the dialog is built, getData fetches the property definitions on a
 * worker thread, seeds valueHashMap and fieldsValueList from the field defaults, and records
 * required field ids in mandatory. The adapter receives this dialog instance along with the field
 * definitions. Saving first checks mandatory and then runs validation on another thread. A guest
 * booking is stored locally in CustomerUtils.newBooking; any other booking is posted to the
 * server. Either path reports back through selectCustomerPropertiesFieldsDialog and
 * generalCallback and then dismisses the dialog.
 */
package au.jallemex.app.dialog.newbooking;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.newbooking.MakeBookingActivity;
import au.jallemex.app.adapter.newbooking.CustomerPropertiesFieldsAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.dialog.SelectCustomerPropertiesFieldsDialog;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.customer.activity.ServiceDetailsActivity;
import au.jallemex.customer.entities.NewCustomerProperty;
import au.jallemex.customer.response.customerproperties.CompanyCustomerPropertiesResponse;
import au.jallemex.customer.response.customerproperties.CustomerProperties;
import au.jallemex.customer.response.customerproperties.CustomerPropertiesFields;
import au.jallemex.customer.response.customerproperties.CustomerPropertiesFieldsValue;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A DialogFragment whose state is filled in by setData rather than by fragment arguments.
 * getInstance is the intended way to create it, so that role, token and ids are set before
 * onCreateDialog starts loading.
 */
public class AddPropertiesDialog extends DialogFragment {

    /**
     * Holds entered values keyed by property field id, so a second value for the same id replaces
     * the first rather than adding another entry.
     */
    public HashMap<Integer, CustomerPropertiesFieldsValue> valueHashMap = new HashMap<>();
    /**
     * A flat copy of valueHashMap's values, rebuilt from the map whenever getData stores an entry.
     * Validation, the JSON payload and the guest save all read this list.
     */
    public List<CustomerPropertiesFieldsValue> fieldsValueList = new ArrayList<>();
    /**
     * Ids of fields whose definition has is_required set, filled by getData. Saving goes ahead
     * only when this list is empty.
     */
    public ArrayList<Integer> mandatory = new ArrayList<>();
    /**
     * Ids of fields that failed the email or phone check during the last validation run. The run
     * clears it first.
     */
    public ArrayList<Integer> validation_error = new ArrayList<>();

    private Toolbar myToolbar;
    private IconTextView tv_back;
    private TextView tv_toolbar_title, tv_save;
    private ProgressBar pb_save;
    private ViewGroup rl_progress_bar;
    private RecyclerView rv_properties_fields;
    /**
     * The entry from the server response whose property id equals properties_id. It stays null if
     * nothing matches, and then no adapter is set.
     */
    private CustomerProperties customerProperties;
    private CustomerPropertiesFieldsAdapter propertiesFieldsAdapter;
    private SelectCustomerPropertiesFieldsDialog selectCustomerPropertiesFieldsDialog;
    private int properties_id;
    private String property_name;
    private int customer_id;

    /**
     * Creates the dialog and runs setData on it in one step. The return type is the base
     * DialogFragment, so callers only use it to show the dialog.
     */
    public static DialogFragment getInstance(boolean isFragContractor, int properties_id, String property_name, int customer_id, SelectCustomerPropertiesFieldsDialog selectCustomerPropertiesFieldsDialog, GeneralCallback generalCallback) {
        DialogFragment dialogFragment = new AddPropertiesDialog();
        ((AddPropertiesDialog) dialogFragment).setData(isFragContractor, properties_id, property_name, customer_id, selectCustomerPropertiesFieldsDialog, generalCallback);
        return dialogFragment;
    }

    /**
     * Chooses the role string and the token source for the server calls. Contractors use the
     * logged-in user's access token. Customers use the "access_code" value from the
     * CUSTOMER_SETTING preferences, which is an empty string if it is missing. This must run
     * before onCreateDialog, because getData reads these fields.
     */
    public void setData(boolean isFragContractor, int properties_id, String property_name, int customer_id, SelectCustomerPropertiesFieldsDialog selectCustomerPropertiesFieldsDialog, GeneralCallback generalCallback) {
        this.properties_id = properties_id;
        this.property_name = property_name;
        this.customer_id = customer_id;
        this.selectCustomerPropertiesFieldsDialog = selectCustomerPropertiesFieldsDialog;
        this.isFromContractor = isFragContractor;
        this.generalCallback = generalCallback;

        if (isFragContractor) {
            user_role = "contractor";
            access_token = MainApplication.getLoginUser().getAccess_token();
        } else {
            access_token = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE).getString("access_code", "");
            user_role = "customer";
        }
    }

    private boolean isFromContractor;
    private String user_role, access_token;
    private GeneralCallback generalCallback;

    /**
     * Keeps the soft keyboard hidden when the dialog opens and clears the window background, so
     * the layout's own background shows.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(layoutInflater, viewGroup, bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout, binds the views and starts loading the fields before the dialog object
     * exists. getData runs UI updates through MainApplication.sLastActivity, not through this
     * dialog, so it does not need the dialog to be built yet.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        @SuppressLint("InflateParams") final View view = View.inflate(getActivity(), R.layout.dialog_add_edit_properties, null);
        myToolbar = view.findViewById(R.id.my_toolbar);
        tv_back = view.findViewById(R.id.tv_back);
        tv_toolbar_title = view.findViewById(R.id.tv_toolbar_title);
        rl_progress_bar = view.findViewById(R.id.rl_progress_bar);
        rv_properties_fields = view.findViewById(R.id.rv_properties_fields);
        tv_save = view.findViewById(R.id.tv_save);
        pb_save = view.findViewById(R.id.pb_save);
        // The title reads as the "add" string plus the property name, for example "Add Garden"
        // when property_name is "Garden". A null name leaves the layout's default title.
        if (property_name != null) {
            tv_toolbar_title.setText(MainApplication.sLastActivity.getString(R.string.add) + " " + property_name);
        }

        rv_properties_fields.setNestedScrollingEnabled(false);
        rv_properties_fields.setLayoutManager(new LinearLayoutManager(MainApplication.sLastActivity, LinearLayoutManager.VERTICAL, false));

        // Starts the background load. The save button is disabled until that load finishes.
        getData();

        int mToolbarHeight;

        // Under these three activities the toolbar is pushed down by a 24 dp top margin. Under any
        // other activity it keeps its layout margin.
        if (MainApplication.sLastActivity instanceof MakeBookingActivity ||
                MainApplication.sLastActivity instanceof au.jallemex.customer.activity.MakeBookingActivity ||
                MainApplication.sLastActivity instanceof ServiceDetailsActivity) {
            ViewGroup.MarginLayoutParams toolbarParams = (ViewGroup.MarginLayoutParams) myToolbar.getLayoutParams();
            mToolbarHeight = Utils.dp2pxInt(24);
            toolbarParams.setMargins(0, mToolbarHeight, 0, 0);
            myToolbar.setLayoutParams(toolbarParams);
        }

        // The save flow has three branches. Unfilled required fields show a snackbar. Failed
        // validation refreshes the list so the errors can be shown. Valid input is saved locally
        // for guests and sent to the server otherwise.
        tv_save.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Focus is moved onto the save button for a moment by making it focusable,
                    // requesting focus, then turning touch focusability off again. This pulls
                    // focus away from whatever input field had it.
                    Utils.hideMyKeyboard(v);
                    tv_save.setFocusableInTouchMode(true);
                    tv_save.setFocusable(true);
                    tv_save.requestFocus();
                    tv_save.setFocusableInTouchMode(false);
                    if (mandatory.isEmpty()) {
                        // The callback runs on validation's worker thread. That is why the error
                        // branch posts notifyDataSetChanged to the UI thread, while saveData and
                        // saveLocalByGuestCustomer are entered directly from that thread.
                        validation(new onCheckValidation() {
                            @Override
                            public boolean isValid(boolean isValid) {
                                if (isValid) {
                                    // A guest booking is saved only into the in-memory booking. It
                                    // never calls the server save.
                                    if (CustomerUtils.newBooking != null && CustomerUtils.newBooking.isIs_guest_user()) {
                                        saveLocalByGuestCustomer();
                                    } else {
                                        saveData();
                                    }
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
                                // validation ignores this return value, so true is returned in
                                // every branch.
                                return true;
                            }
                        });
                    } else {
                        try {
                            propertiesFieldsAdapter.notifyDataSetChanged();
                            MsgWrapper.showSnackBar(v, getResources().getString(R.string.required_fields));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        tv_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AddPropertiesDialog.this.dismissAllowingStateLoss();
            }
        });

        // The anonymous Dialog subclass hides the keyboard for the dialog view before the default
        // back handling closes the dialog.
        Dialog dialog = new Dialog(MainApplication.sLastActivity) {
            @Override
            public void onBackPressed() {
                Utils.hideMyKeyboard(view);
                super.onBackPressed();
            }
        };
        dialog.setCanceledOnTouchOutside(true);


        // requestFeature has to be called before setContentView, because Android rejects feature
        // requests once content has been added to the window.
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);
        // MATCH_PARENT in both directions makes the dialog cover the screen, and the transparent
        // background set in onCreateView shows around the layout.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    /**
     * Loads the property definitions off the main thread. It shows the spinner, picks the matching
     * property, seeds default values and required ids, then hides the spinner and sets the
     * adapter. The save button is re-enabled at the end even if the load throws. With no
     * connection it only shows a message and the button stays enabled.
     */
    private void getData() {
        if (MainApplication.isConnected) {
            changeSubmitButtonState(false, tv_save);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        showProgress();
                        CompanyCustomerPropertiesResponse propertiesResponse = RequestWrapper.getCompanyCustomerProperties(access_token, customer_id, user_role);
                        if (propertiesResponse != null && propertiesResponse.getProperties() != null && !propertiesResponse.getProperties().isEmpty()) {
                            for (int i = 0; i < propertiesResponse.getProperties().size(); i++) {
                                // The first match wins. For example, with properties_id 7 and
                                // response ids 3, 7, 7, the first entry with id 7 is kept.
                                if (propertiesResponse.getProperties().get(i).getProperty_id() == properties_id) {
                                    customerProperties = propertiesResponse.getProperties().get(i);
                                    break;
                                }
                            }
                        }

                        // Only mandatory is cleared before refilling. valueHashMap and
                        // fieldsValueList keep any entries that are already there.
                        mandatory.clear();
                        if (customerProperties != null && customerProperties.getFields() != null && !customerProperties.getFields().isEmpty()) {
                            for (int i = 0; i < customerProperties.getFields().size(); i++) {
                                CustomerPropertiesFields propertiesFields = customerProperties.getFields().get(i);
                                // Only fields with a non-blank default get a value entry, and each
                                // is marked new with is_new set to 1. Fields without a default
                                // start out absent from fieldsValueList.
                                if (propertiesFields != null && propertiesFields.getDefault_value() != null && !propertiesFields.getDefault_value().trim().isEmpty()) {
                                    CustomerPropertiesFieldsValue propertiesFieldsValue = new CustomerPropertiesFieldsValue();
                                    propertiesFieldsValue.setField_value(propertiesFields.getDefault_value());
                                    propertiesFieldsValue.setCustomer_property_field_value_id(propertiesFields.getCustomer_property_field_value_id());
                                    propertiesFieldsValue.setField_id(propertiesFields.getProperty_field_id());
                                    propertiesFieldsValue.setOrder(propertiesFields.getOrder());
                                    propertiesFieldsValue.setIs_new(1);
                                    propertiesFieldsValue.setTypeText(propertiesFields.getTypeText());
                                    propertiesFieldsValue.setValue_extra_details(propertiesFields.getValue_extra_details());
                                    valueHashMap.put(propertiesFields.getProperty_field_id(), propertiesFieldsValue);

                                    // The list is rebuilt from the whole map after each put, so it
                                    // ends with one entry per distinct field id. For example,
                                    // defaults on fields 5 and 9 produce two entries, in the map's
                                    // iteration order rather than the server's field order.
                                    fieldsValueList.clear();
                                    fieldsValueList.addAll(valueHashMap.values());
                                }
                                // A required field is recorded whether or not it has a default
                                // value.
                                if (propertiesFields != null && propertiesFields.isIs_required()) {
                                    mandatory.add(propertiesFields.getProperty_field_id());
                                }
                            }
                        }
                        hideProgress();
                        setAdapter();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    changeSubmitButtonState(true, tv_save);
                }
            }).start();
        } else {
            MsgWrapper.MsgNoInternetConnection();
        }
    }

    /**
     * Runs on the UI thread because it is called from getData's worker. When the matching property
     * has no fields, no adapter is attached and the list stays empty.
     */
    private void setAdapter() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (customerProperties != null && customerProperties.getFields() != null && !customerProperties.getFields().isEmpty()) {
                            propertiesFieldsAdapter = new CustomerPropertiesFieldsAdapter(isFromContractor, customerProperties.getFields(), AddPropertiesDialog.this);
                            rv_properties_fields.setAdapter(propertiesFieldsAdapter);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * only for guest booking
     */
    private void saveLocalByGuestCustomer() {
        // The stored property gets its own copy of fieldsValueList. Later changes to the list
        // itself do not change the stored property, but the value objects inside are shared.
        NewCustomerProperty property = new NewCustomerProperty();
        property.setProperty_id(properties_id);
        property.setProperty_name(property_name);
        property.setIs_selected(true);
        property.setIs_new(true);
        property.setCustomerPropertiesFieldsValue(new ArrayList<>(fieldsValueList));

        String customer_primary_field_value = "";
        // The primary value is the value of the first entry whose order is 1. For example, entries
        // with order 2 "B" and order 1 "A" give "A". If no entry has order 1, it stays an empty
        // string.
        for (int i = 0; i < fieldsValueList.size(); i++) {
            if (fieldsValueList.get(i).getOrder() == 1) {
                customer_primary_field_value = fieldsValueList.get(i).getField_value();
                break;
            }
        }

        property.setCustomer_primary_field_value(customer_primary_field_value);

        // The guest booking's property list is created on first use. Each save then appends one
        // more property.
        if (CustomerUtils.newBooking.getNewCustomerProperty() == null) {
            CustomerUtils.newBooking.setNewCustomerProperty(new ArrayList<>());
        }
        CustomerUtils.newBooking.getNewCustomerProperty().add(property);

        String full_address = "";
        // The address shown to the caller is the extra-details text of the first entry flagged as
        // an address. If there is none, it is an empty string.
        for (int i = 0; i < fieldsValueList.size(); i++) {
            if (fieldsValueList.get(i).getIs_address() == 1) {
                full_address = fieldsValueList.get(i).getValue_extra_details();
                break;
            }
        }

        String selected_address = full_address;
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (selectCustomerPropertiesFieldsDialog != null) {
                            // Guest properties have no server id, so 0 is passed where saveData
                            // passes the customer property id from the response.
                            selectCustomerPropertiesFieldsDialog.onAddPropertiesField(properties_id, 0, property.getCustomer_primary_field_value(), selected_address);
                        }
                        if (generalCallback != null) {
                            generalCallback.onSuccess();
                        }
                        dismissAllowingStateLoss();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    /**
     * Sends all entered values to the server on a worker thread. On success it hands the server's
     * ids and display values to the selection dialog and dismisses. On error it shows the server
     * message. After the response has been handled, the spinner is always hidden and the button
     * re-enabled.
     */
    private void saveData() {
        if (MainApplication.isConnected) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MsgWrapper.showRingProgress(pb_save, tv_save);
                        changeSubmitButtonState(false, tv_save);
                        JSONArray arrValue = getAllPropertiesFiledData();
                        // The JSON array built from fieldsValueList is sent as a string, together
                        // with the role, customer, property id and the fixed value 1.
                        MsgTypeResponse MsgTypeResponse = RequestWrapper.savePropertyFields(access_token, user_role, customer_id, 1, properties_id, arrValue.toString());
                        if (MsgTypeResponse != null) {
                            switch (MsgTypeResponse.getType()) {
                                case success:
                                    if (MainApplication.sLastActivity != null) {
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (selectCustomerPropertiesFieldsDialog != null) {
                                                    // The success values come from the response rather
                                                    // than from the local list, so the caller sees what
                                                    // the server stored.
                                                    selectCustomerPropertiesFieldsDialog.onAddPropertiesField(properties_id, MsgTypeResponse.getCustomer_property_id(), MsgTypeResponse.getCustomer_primary_field_vlaue(), MsgTypeResponse.getValue_extra_details());
                                                }
                                                if (generalCallback != null) {
                                                    generalCallback.onSuccess();
                                                }
                                                dismissAllowingStateLoss();
                                            }
                                        });
                                    }
                                    break;
                                case error:
                                    MsgWrapper.showSnackBar(myToolbar, MsgTypeResponse.getMsg());
                                    MsgWrapper.dismissRingProgress(pb_save, tv_save);
                                    changeSubmitButtonState(true, tv_save);
                                default:
                                    break;
                            }
                        } else {
                            // A null response shows the generic server-failure message.
                            MsgWrapper.MsgWrongFromServer();
                        }
                        MsgWrapper.dismissRingProgress(pb_save, tv_save);
                        changeSubmitButtonState(true, tv_save);
                    } catch (Exception e) {
                        changeSubmitButtonState(true, tv_save);
                        MsgWrapper.dismissRingProgress(pb_save, tv_save);
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            MsgWrapper.MsgNoInternetConnection();
        }
    }

    /**
     * Builds one JSON object per entry in fieldsValueList, in list order. If any put throws
     * JSONException, that entry is left out of the array.
     */
    private JSONArray getAllPropertiesFiledData() {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < fieldsValueList.size(); i++) {
            JSONObject object = new JSONObject();
            try {
                object.put("is_new", fieldsValueList.get(i).getIs_new());
                object.put("field_id", fieldsValueList.get(i).getField_id());
                object.put("field_value", fieldsValueList.get(i).getField_value());
                object.put("is_checkbox", fieldsValueList.get(i).getIs_checkbox());
                object.put("is_option", fieldsValueList.get(i).getIs_option());
                object.put("is_address", fieldsValueList.get(i).getIs_address());
                object.put("order", fieldsValueList.get(i).getOrder());
                object.put("value_extra_details", fieldsValueList.get(i).getValue_extra_details());
                jsonArray.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray;
    }

    /**
     * The callback receives the validation result from validation's worker thread, not from the UI
     * thread.
     */
    public interface onCheckValidation {
        boolean isValid(boolean isValid);
    }

    /**
     * Checks the email and phone entries on a worker thread, records failing field ids in
     * validation_error, and reports whether none failed. If the check throws, the callback still
     * receives true and the save proceeds.
     */
    private void validation(onCheckValidation onCheckValidation) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MsgWrapper.showRingProgress(pb_save, tv_save);
                    validation_error.clear();
                    for (int i = 0; i < fieldsValueList.size(); i++) {
                        if (fieldsValueList.get(i).getTypeText() == CustomerPropertiesFields.TypeText.email) {
                            // Empty or null email values are skipped, so only a non-empty value
                            // can fail the email check.
                            if (fieldsValueList.get(i).getField_value() != null && !fieldsValueList.get(i).getField_value().equalsIgnoreCase("")) {
                                if (!Utils.isValidEmail(fieldsValueList.get(i).getField_value())) {
                                    validation_error.add(fieldsValueList.get(i).getField_id());
                                }
                            }
                        } else if (fieldsValueList.get(i).getTypeText() == CustomerPropertiesFields.TypeText.phone) {
                            // Phone values are sent for checking whether they are filled or not,
                            // one number per request, wrapped in a one-element JSON array.
                            String mobile_number = fieldsValueList.get(i).getField_value();
                            JSONArray array = new JSONArray();
                            array.put(mobile_number);
                            ArrayList<String> dummy = checkPhoneByTwilio(array);
                            // Any non-blank message returned for the number marks the field as
                            // invalid. If several messages come back, the same field id can be
                            // added more than once.
                            if (!dummy.isEmpty()) {
                                for (int j = 0; j < dummy.size(); j++) {
                                    if (dummy.get(j) != null && !dummy.get(j).trim().equalsIgnoreCase("")) {
                                        validation_error.add(fieldsValueList.get(i).getField_id());
                                    }
                                }
                            }
                        }
                    }
                    if (!validation_error.isEmpty()) {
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
                    if (onCheckValidation != null) {
                        onCheckValidation.isValid(true);
                    }
                    MsgWrapper.dismissRingProgress(pb_save, tv_save);
                }
            }
        }).start();
    }

    /**
     * Returns the messages from the number-verification response. A null response or null message
     * list gives an empty list, which validation treats as a valid number.
     */
    private ArrayList<String> checkPhoneByTwilio(JSONArray array) {
        ArrayList<String> dummy = new ArrayList<>();
        MsgResponse msgResponse = RequestWrapper.verifyNumbers(array);
        if (msgResponse != null) {
            if (msgResponse.getMessages() != null) {
                dummy = msgResponse.getMessages();
            }
        }
        return dummy;
    }

    /**
     * Posts to the UI thread so it can be called from getData's worker. It shows the loading view
     * in place of the field list, and hideProgress swaps them back.
     */
    private void showProgress() {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rl_progress_bar.setVisibility(View.VISIBLE);
                rv_properties_fields.setVisibility(View.GONE);
            }
        });
    }

    private void hideProgress() {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rl_progress_bar.setVisibility(View.GONE);
                rv_properties_fields.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Posts the enabled state to the UI thread so that worker threads can call it. An exception
     * thrown while posting, such as when there is no last activity, is logged and sent to
     * Crashlytics instead of being thrown.
     */
    private void changeSubmitButtonState(boolean isEnable, TextView view_clicked) {
        try {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view_clicked.setEnabled(isEnable);
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }
}
