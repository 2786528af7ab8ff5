/*
 * Shows a full-screen dialog for editing one customer property's fields, then saves the edited
 * values. For regular users it loads the field definitions and current values from the server. For
 * guest bookings it takes the definitions from the company's property list and the values from the
 * in-memory booking draft. Loaded values go into valueHashMap and fieldsValueList, and required
 * field ids go into mandatory; these lists are public, and the adapter is built with a reference
 * to this dialog. Save works only once mandatory is empty and the email and phone checks pass. It
 * then posts the values as JSON to the server, or writes them back into the booking draft for
 * guests, and reports the result through listener and onSaveCustomerProperties. setData must run
 * before the dialog is created, and getInstance does this.
 */
package au.jallemex.app.dialog.newbooking;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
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
import au.jallemex.app.interfaces.OnSaveCustomerProperties;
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

public class EditPropertiesDialog extends DialogFragment {
    /**
     * Overlay shown while fields load; showProgress and hideProgress swap it with the field list.
     */
    private ViewGroup rl_progress_bar;
    private TextView tv_toolbar_title;
    private IconTextView tv_back;
    private Toolbar myToolbar;
    private RecyclerView rv_properties_fields;
    private TextView tv_save;
    private ProgressBar pb_save;

    /**
     * Field definitions that the adapter renders. They come from the server in getData, or from
     * the matching company property in getDataGuestUser, where values from the booking draft are
     * written into them.
     */
    private CustomerProperties customerProperties;

    private CustomerPropertiesFieldsAdapter propertiesFieldsAdapter;
    /**
     * Id of the property record being edited; it is sent on save and passed back to listener.
     */
    private int customer_property_id;
    /**
     * Text shown after the title prefix. For guests it is also matched case-insensitively against
     * a draft property's primary value (its order-1 field) to find the entry to load and replace.
     */
    private String customer_property_name;
    private int customer_id;
    private int property_id;
    /**
     * Either "contractor" or "customer", chosen in setData and sent with every request.
     */
    private String user_role;
    private String access_token;

    private boolean isFromContractor;

    /**
     * Position handed back to both callbacks; a value of -1 also triggers
     * onSaveCustomerProperties.onSuccess after a server save.
     */
    private int pos;

    /**
     * Edited values keyed by field id, so a second value for the same id replaces the first. It is
     * never cleared here, so it keeps its entries across loads on the same instance.
     */
    public HashMap<Integer, CustomerPropertiesFieldsValue> valueHashMap = new HashMap<>();
    /**
     * Snapshot of valueHashMap's values, rebuilt in full after every put. Its order is the map's
     * iteration order, not the field order; each entry's order value travels separately in the
     * saved JSON.
     */
    public List<CustomerPropertiesFieldsValue> fieldsValueList = new ArrayList<>();

    /**
     * Ids of required fields. The save button goes on to validation only when this list is empty;
     * this class only clears and fills it while loading.
     */
    public ArrayList<Integer> mandatory = new ArrayList<>();
    /**
     * Ids of email or phone fields that failed the last validation run. It is cleared at the start
     * of each run, and one phone field can appear more than once if the check returns several
     * messages.
     */
    public ArrayList<Integer> validation_error = new ArrayList<>();

    private SelectCustomerPropertiesFieldsDialog listener;


    private OnSaveCustomerProperties onSaveCustomerProperties;



    /**
     * Creates the dialog and stores all arguments through setData on the instance rather than in a
     * Bundle, so callers should create it through this method.
     */
    public static DialogFragment getInstance(boolean isFromContractor,int customer_property_id, String customer_property_name, int customer_id, int property_id, int pos, SelectCustomerPropertiesFieldsDialog listener,  OnSaveCustomerProperties onSaveCustomerProperties) {
        DialogFragment dialog = new EditPropertiesDialog();
        ((EditPropertiesDialog) dialog).setData(isFromContractor,customer_property_id, customer_property_name, customer_id, property_id, pos, listener, onSaveCustomerProperties);
        return dialog;
    }

    /**
     * Copies the arguments and picks the credentials. Contractors use the logged-in user's token.
     * Customers read "access_code" from the CUSTOMER_SETTING preferences, which yields an empty
     * token if none is stored. MainApplication.sLastActivity must be non-null on the customer
     * branch.
     */
    public void setData(boolean isFromContractor, int customer_property_id, String customer_property_name, int customer_id, int property_id, int pos, SelectCustomerPropertiesFieldsDialog listener, OnSaveCustomerProperties onSaveCustomerProperties) {
        this.customer_property_id = customer_property_id;
        this.customer_property_name = customer_property_name;
        this.customer_id = customer_id;
        this.property_id = property_id;
        this.pos = pos;
        this.listener = listener;
        this.isFromContractor = isFromContractor;
        this.onSaveCustomerProperties = onSaveCustomerProperties;


        if (isFromContractor) {
            user_role = "contractor";
            access_token = MainApplication.getLoginUser().getAccess_token();
        } else {
            SharedPreferences prefs = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
            access_token = prefs.getString("access_code", "");
            user_role = "customer";
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the keyboard hidden when the dialog opens. The transparent background lets the
        // layout draw its own backdrop instead of the default dialog frame.
        if (getDialog().getWindow() != null)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The super call adds no view of its own; the content is set on the window in
        // onCreateDialog.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout is inflated with no parent because it becomes the window's content directly,
        // not part of a view hierarchy.
        @SuppressLint("InflateParams")
        View view = View.inflate(getActivity(), R.layout.dialog_add_edit_properties, null);

        myToolbar = view.findViewById(R.id.my_toolbar);
        tv_back = view.findViewById(R.id.tv_back);
        tv_toolbar_title = view.findViewById(R.id.tv_toolbar_title);
        rl_progress_bar = view.findViewById(R.id.rl_progress_bar);

        rv_properties_fields = view.findViewById(R.id.rv_properties_fields);

        tv_save = view.findViewById(R.id.tv_save);
        pb_save = view.findViewById(R.id.pb_save);

        // With a null name the layout's default title is kept. Otherwise the title is the
        // edit_invoice string, a space, and the name.
        if (customer_property_name != null) {
            String title = MainApplication.sLastActivity.getString(R.string.edit_invoice) + " " + customer_property_name;
            tv_toolbar_title.setText(title);
        }

        // Nested scrolling is turned off so the list scrolls along with its parent instead of on
        // its own, and the vertical linear layout shows one field per row.
        rv_properties_fields.setNestedScrollingEnabled(false);
        rv_properties_fields.setLayoutManager(new LinearLayoutManager(MainApplication.sLastActivity, LinearLayoutManager.VERTICAL, false));


        // When opened from either booking screen or the service details screen, the toolbar is
        // pushed 24dp down, which is Utils.dp2pxInt(24) in pixels.
        if (MainApplication.sLastActivity instanceof MakeBookingActivity
                || MainApplication.sLastActivity instanceof au.jallemex.customer.activity.MakeBookingActivity
                || MainApplication.sLastActivity instanceof ServiceDetailsActivity) {
            ViewGroup.MarginLayoutParams params123 = (ViewGroup.MarginLayoutParams) myToolbar.getLayoutParams();
            params123.setMargins(0, Utils.dp2pxInt(24), 0, 0);
            myToolbar.setLayoutParams(params123);
        }


        // Guest bookings load values from the draft held in CustomerUtils.newBooking, while every
        // other case loads from the server. Both run on a background thread and call setAdapter
        // when they finish.
        if (CustomerUtils.newBooking != null && CustomerUtils.newBooking.isIs_guest_user()) {
            getDataGuestUser();
        } else {
            getData();
        }

        // Save flow. It hides the keyboard and moves focus, then either reports missing required
        // fields or runs validation on a worker thread. On success it saves to the draft or to the
        // server; on failure it refreshes the list, presumably so failed fields are redrawn from
        // validation_error.
        tv_save.setOnClickListener(v -> {
            try {
                Utils.hideMyKeyboard(v);

                // Makes the save button focusable long enough to take focus from any field being
                // edited, then turns touch focus off again so later taps act as plain clicks.
                tv_save.setFocusableInTouchMode(true);
                tv_save.setFocusable(true);
                tv_save.requestFocus();
                tv_save.setFocusableInTouchMode(false);

                if (mandatory.isEmpty()) {
                    // This callback runs on validation's worker thread, not the UI thread. That is
                    // why the failure branch posts notifyDataSetChanged through runOnUiThread, and
                    // why both save paths do their own thread handling.
                    validation(isValid -> {
                        if (isValid) {
                            if (CustomerUtils.newBooking != null && CustomerUtils.newBooking.isIs_guest_user()) {
                                saveCustomerPropertyForGuestUser();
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
                        // validation ignores the returned value.
                        return true;
                    });

                } else {
                    // Runs on the UI thread inside the click handler, so the adapter can be
                    // refreshed directly. The exception guard covers the case where the adapter is
                    // still null because loading has not finished.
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
        });

        tv_back.setOnClickListener(v -> dismiss());

        // A plain Dialog whose back handling first hides the keyboard from the dialog's view
        // before the normal cancel. A tap outside the window also cancels it.
        Dialog dlgDialog = new Dialog(MainApplication.sLastActivity) {
            @Override
            public void onBackPressed() {
                Utils.hideMyKeyboard(view);
                super.onBackPressed();
            }
        };
        dlgDialog.setCanceledOnTouchOutside(true);
        if (dlgDialog.getWindow() != null) {
            // Android requires requestFeature before any content is set on the window, so this
            // call has to come before setContentView below.
            dlgDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        //noinspection ConstantConditions
        dlgDialog.getWindow().setGravity(Gravity.CENTER);
        dlgDialog.getWindow().setContentView(view);
        WindowManager.LayoutParams layoutParams = dlgDialog.getWindow().getAttributes();
        // Both dimensions are set to MATCH_PARENT and applied through setLayout, so the dialog
        // fills the screen instead of wrapping its content.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        dlgDialog.getWindow().setLayout(layoutParams.width, layoutParams.height);
        return dlgDialog;
    }


    /**
     * Loads the fields from the server on a new thread; when offline it does nothing and shows no
     * message. For each field it stores the saved value, or the default value if the saved one is
     * blank, and records the field's id in mandatory when it is required, whether or not it has a
     * value. For example, a required field 7 with value "  " and default "Unit 4" is stored as
     * "Unit 4", and 7 is added to mandatory.
     */
    private void getData() {
        if (MainApplication.isConnected) {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    showProgress();

                    // This is a blocking network call, which is why the whole method runs off the
                    // UI thread.
                    customerProperties = RequestWrapper.getCustomerPropertyFields(user_role, access_token, customer_id, customer_property_id, property_id);

                    // Cleared before the loop so that a reload does not duplicate required ids.
                    if (mandatory != null)
                        mandatory.clear();

                    if (customerProperties != null && customerProperties.getFields() != null && !customerProperties.getFields().isEmpty()) {
                        for (int i = 0; i < customerProperties.getFields().size(); i++) {
                            CustomerPropertiesFields fields = customerProperties.getFields().get(i);
                            // A value made only of whitespace counts as absent, so the default
                            // value is tried instead. A field with neither gets no entry in the
                            // map but can still be listed as required.
                            if (fields != null && fields.getValue() != null && !fields.getValue().trim().isEmpty()) {
                                CustomerPropertiesFieldsValue fieldsValue = new CustomerPropertiesFieldsValue();
                                fieldsValue.setField_value(fields.getValue());
                                fieldsValue.setCustomer_property_field_value_id(fields.getCustomer_property_field_value_id());
                                fieldsValue.setField_id(fields.getProperty_field_id());
                                fieldsValue.setOrder(fields.getOrder());
                                fieldsValue.setTypeText(fields.getTypeText());
                                // is_new is 0 because these values already exist on the server.
                                // The address flag is set only for address fields and is left
                                // untouched on every other field.
                                fieldsValue.setIs_new(0);
                                if (fields.getTypeText() == CustomerPropertiesFields.TypeText.address) {
                                    fieldsValue.setIs_address(1);
                                }

                                fieldsValue.setValue_extra_details(fields.getValue_extra_details());
                                valueHashMap.put(fields.getProperty_field_id(), fieldsValue);
                                fieldsValueList.clear();
                                fieldsValueList.addAll(valueHashMap.values());
                            } else if (fields != null && fields.getDefault_value() != null && !fields.getDefault_value().trim().isEmpty()) {
                                CustomerPropertiesFieldsValue fieldsValue = new CustomerPropertiesFieldsValue();
                                fieldsValue.setField_value(fields.getDefault_value());
                                fieldsValue.setCustomer_property_field_value_id(fields.getCustomer_property_field_value_id());
                                fieldsValue.setField_id(fields.getProperty_field_id());
                                fieldsValue.setOrder(fields.getOrder());
                                fieldsValue.setTypeText(fields.getTypeText());
                                fieldsValue.setIs_new(0);
                                if (fields.getTypeText() == CustomerPropertiesFields.TypeText.address) {
                                    fieldsValue.setIs_address(1);
                                }
                                fieldsValue.setValue_extra_details(fields.getValue_extra_details());
                                valueHashMap.put(fields.getProperty_field_id(), fieldsValue);
                                fieldsValueList.clear();
                                fieldsValueList.addAll(valueHashMap.values());
                            }

                            if (fields != null && fields.isIs_required()) {
                                mandatory.add(fields.getProperty_field_id());
                            }
                        }
                        // setAdapter is called only when fields exist, but hideProgress runs in
                        // every case, so an empty or failed response ends with an empty list and
                        // an enabled save button.
                        setAdapter();
                    }
                    hideProgress();
                }
            }).start();
        }
    }


    /**
     * Posts the edited values to the server on a new thread, and shows the no-connection message
     * when offline. Save and back are disabled while the request runs. On success both callbacks
     * are notified on the UI thread and the dialog is dismissed with state loss allowed, since it
     * may already be stopped. On an error response the server's message is shown.
     */
    private void saveData() {
        if (MainApplication.isConnected) {
            new Thread(() -> {
                MsgWrapper.showRingProgress(pb_save,tv_save);
                changeSubmitButtonState(false, tv_save, tv_back);

                // The JSON is built from fieldsValueList at the moment of saving, so it holds
                // whatever the list contains after loading and editing.
                JSONArray array = getAllPropertiesFiledData();
                try {
                    MsgTypeResponse m = RequestWrapper.savePropertyFieldsEdit(user_role, access_token, customer_id, 0,
                            property_id, customer_property_id, array.toString());

                    if (m != null) {
                        switch (m.getType()) {
                            // listener receives the server's returned primary value and extra
                            // details, while onSaveCustomerProperties gets the primary value only.
                            // Each callback is skipped when it is null.
                            case success:
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener !=null) listener.onEditPropertiesField(customer_property_id, m.getCustomer_primary_field_vlaue(), property_id, pos,m.getValue_extra_details());
                                        if (onSaveCustomerProperties!=null) onSaveCustomerProperties.onEditFromBookingDetails(customer_property_id,m.getCustomer_primary_field_vlaue(), property_id, pos);
                                        if (pos == -1 && onSaveCustomerProperties != null) onSaveCustomerProperties.onSuccess();
                                        dismissAllowingStateLoss();
                                    }
                                });
                                break;
                            case error:
                                MsgWrapper.showSnackBar(myToolbar, m.getMsg());
                                MsgWrapper.dismissRingProgress(pb_save,tv_save);
                                changeSubmitButtonState(true, tv_save, tv_back);
                                break;

                        }
                    } else {
                        MsgWrapper.MsgWrongFromServer();
                        MsgWrapper.dismissRingProgress(pb_save,tv_save);
                        changeSubmitButtonState(true, tv_save, tv_back);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MsgWrapper.MsgWrongFromServer();
                }
                // These lines run after every outcome, including success and exceptions, so the
                // button state is always restored even if the dialog has been dismissed.
                MsgWrapper.dismissRingProgress(pb_save,tv_save);
                changeSubmitButtonState(true, tv_save, tv_back);
            }).start();
        } else {
            MsgWrapper.MsgNoInternetConnection();
        }
    }

    /**
     * Turns each entry of fieldsValueList into one JSON object with nine keys, in list order. For
     * example, a value for field 12 with text "Home", order 1 and no flags becomes
     * {"is_new":0,"field_id":12,"field_value":"Home","order":1,...}. An entry that throws
     * JSONException is skipped, and the rest are still added.
     */
    private JSONArray getAllPropertiesFiledData() {
        JSONArray array = new JSONArray();

        for (int i = 0; i < fieldsValueList.size(); i++) {

            JSONObject obj = new JSONObject();

            try {
                obj.put("is_new", fieldsValueList.get(i).getIs_new());
                obj.put("customer_property_field_value_id", fieldsValueList.get(i).getCustomer_property_field_value_id());
                obj.put("field_id", fieldsValueList.get(i).getField_id());
                obj.put("field_value", fieldsValueList.get(i).getField_value());
                obj.put("is_checkbox", fieldsValueList.get(i).getIs_checkbox());
                obj.put("is_option", fieldsValueList.get(i).getIs_option());
                obj.put("is_address", fieldsValueList.get(i).getIs_address());
                obj.put("order", fieldsValueList.get(i).getOrder());
                obj.put("value_extra_details", fieldsValueList.get(i).getValue_extra_details());

                array.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return array;
    }


    /**
     * Builds a new adapter over customerProperties' fields on the UI thread and passes it this
     * dialog. It does nothing when there are no fields, so propertiesFieldsAdapter can stay null.
     */
    private void setAdapter() {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (customerProperties != null && customerProperties.getFields() != null && !customerProperties.getFields().isEmpty()) {
                    propertiesFieldsAdapter = new CustomerPropertiesFieldsAdapter(isFromContractor ,customerProperties.getFields(), EditPropertiesDialog.this);
                    rv_properties_fields.setAdapter(propertiesFieldsAdapter);
                }
            }
        });
    }


    /**
     * Saves a guest's edits into the booking draft instead of the server. It builds a new property
     * entry from a copy of fieldsValueList and replaces the first draft entry whose primary value
     * equals customer_property_name, ignoring case. If no entry matches, the draft is unchanged,
     * but listener is still notified and the dialog is dismissed.
     */
    private void saveCustomerPropertyForGuestUser() {

        NewCustomerProperty newCustomerProperty = new NewCustomerProperty();
        newCustomerProperty.setProperty_id(property_id);
        newCustomerProperty.setProperty_name("");
        newCustomerProperty.setIs_selected(true);
        newCustomerProperty.setIs_new(true);
        // A copy is stored so that later changes to fieldsValueList do not alter the saved draft
        // entry.
        newCustomerProperty.setCustomerPropertiesFieldsValue(new ArrayList<>(fieldsValueList));


        String value_extra_details ="";

        String field_value = "";
        for (int i = 0; i < fieldsValueList.size(); i++) {
            // The primary value is the first value with order 1, or an empty string if there is
            // none. The extra details come from the first address value, or are an empty string.
            if (fieldsValueList.get(i).getOrder() == 1) {
                field_value = fieldsValueList.get(i).getField_value();
                break;
            }
        }

        for (int i = 0; i < fieldsValueList.size(); i++) {
            if (fieldsValueList.get(i).getIs_address() == 1) {
                value_extra_details = fieldsValueList.get(i).getValue_extra_details();
                break;
            }
        }



        newCustomerProperty.setCustomer_primary_field_value(field_value);

        // A null draft list is replaced by an empty one. The replace loop then finds nothing, so
        // the edit is reported to listener but not stored.
        if (CustomerUtils.newBooking.getNewCustomerProperty() == null) {
            CustomerUtils.newBooking.setNewCustomerProperty(new ArrayList<>());
        }


        for (int i = 0; i < CustomerUtils.newBooking.getNewCustomerProperty().size(); i++) {
            if (CustomerUtils.newBooking.getNewCustomerProperty().get(i).getCustomer_primary_field_value().equalsIgnoreCase(customer_property_name)) {
                CustomerUtils.newBooking.getNewCustomerProperty().set(i, newCustomerProperty);
                break;
            }
        }


        // A final copy is needed because the anonymous Runnable below can only capture effectively
        // final locals.
        String finalValue_extra_details = value_extra_details;
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener !=null) listener.onEditPropertiesField(customer_property_id, newCustomerProperty.getCustomer_primary_field_value(), property_id, pos, finalValue_extra_details);
                    dismissAllowingStateLoss();
                }
            });
        }

    }


    /**
     * Guest loading on a new thread; when offline it shows the no-connection message. It first
     * takes the definitions from the first company property whose id matches property_id. It then
     * finds the draft property with the same id whose primary value equals customer_property_name,
     * copies its values into valueHashMap, and writes each value back into the matching definition
     * so the adapter shows it.
     */
    private void getDataGuestUser() {

        if (MainApplication.isConnected) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    showProgress();

                    CompanyCustomerPropertiesResponse response = RequestWrapper.getCompanyCustomerProperties(access_token, customer_id, user_role);
                    if (response != null && response.getProperties() != null && !response.getProperties().isEmpty()) {
                        for (int i = 0; i < response.getProperties().size(); i++) {
                            if (response.getProperties().get(i).getProperty_id() == property_id) {
                                customerProperties = response.getProperties().get(i);
                                break;
                            }
                        }
                    }

                    if (CustomerUtils.newBooking != null && CustomerUtils.newBooking.getNewCustomerProperty() != null) {
                        for (int i = 0; i < CustomerUtils.newBooking.getNewCustomerProperty().size(); i++) {
                            NewCustomerProperty newCustomerProperty = CustomerUtils.newBooking.getNewCustomerProperty().get(i);


                            // A draft can hold several properties with the same property id, so
                            // the primary value is compared as well. The loop stops at the first
                            // entry that matches both.
                            if (property_id == newCustomerProperty.getProperty_id()) {
                                String primary_value = getCustomerPrimaryFieldValue(CustomerUtils.newBooking.getNewCustomerProperty().get(i).getCustomerPropertiesFieldsValue());
                                if (customer_property_name.equalsIgnoreCase(primary_value)) {
                                    Log.i("sssss", "run: equals stop  index" + i);

                                    fieldsValueList.clear();
                                    NewCustomerProperty newCustomerProperty1 = CustomerUtils.newBooking.getNewCustomerProperty().get(i);
                                    if (newCustomerProperty1 != null && newCustomerProperty1.getCustomerPropertiesFieldsValue() != null) {
                                        Log.i("ssssss", "run: found newCustomerProperty " + newCustomerProperty1.getCustomer_primary_field_value());
                                        for (int k = 0; k < newCustomerProperty1.getCustomerPropertiesFieldsValue().size(); k++) {
                                            Log.i("Sssssss", "run: fieldsValue index " + k + "  size" + newCustomerProperty1.getCustomerPropertiesFieldsValue().size() + " value " + newCustomerProperty1.getCustomerPropertiesFieldsValue().get(k).getField_value());

                                            CustomerPropertiesFieldsValue fieldsValueList123 = newCustomerProperty1.getCustomerPropertiesFieldsValue().get(k);
                                            CustomerPropertiesFieldsValue fieldsValue = new CustomerPropertiesFieldsValue();
                                            fieldsValue.setField_value(fieldsValueList123.getField_value());
                                            fieldsValue.setField_id(fieldsValueList123.getField_id());
                                            fieldsValue.setOrder(fieldsValueList123.getOrder());
                                            fieldsValue.setTypeText(fieldsValueList123.getTypeText());
                                            // Copied values are marked as not new, and their
                                            // customer_property_field_value_id is not copied, so
                                            // it keeps the default of a fresh
                                            // CustomerPropertiesFieldsValue.
                                            fieldsValue.setIs_new(0);
                                            fieldsValue.setIs_address(fieldsValueList123.getIs_address());

                                            fieldsValue.setValue_extra_details(fieldsValueList123.getValue_extra_details());
                                            valueHashMap.put(fieldsValueList123.getField_id(), fieldsValue);
                                            fieldsValueList.clear();
                                            fieldsValueList.addAll(valueHashMap.values());
                                            // The required list is cleared before the first value
                                            // is copied and then gains each matching required
                                            // field, so after the loop it holds every required
                                            // field matched by a value.
                                            if (k == 0) mandatory.clear();

                                            if (customerProperties != null && customerProperties.getFields() != null && !customerProperties.getFields().isEmpty()) {
                                                for (int m = 0; m < customerProperties.getFields().size(); m++) {

                                                    CustomerPropertiesFields fields = customerProperties.getFields().get(m);


                                                    // Definitions are matched by property field id. The
                                                    // draft's value, extra details, order and type are
                                                    // written into the shared definition object, which
                                                    // is the one setAdapter hands to the adapter.
                                                    if (fields.getProperty_field_id() == fieldsValueList123.getField_id()) {
                                                        Log.i("ssssss", "run: getFields " + customerProperties.getFields().size() + " " + fields.getProperty_field_name());
                                                        fields.setValue(fieldsValueList123.getField_value());
                                                        fields.setValue_extra_details(fieldsValueList123.getValue_extra_details());
                                                        fields.setOrder(fieldsValueList123.getOrder());
                                                        fields.setTypeText(fieldsValueList123.getTypeText());
                                                        if (fields.isIs_required()) {
                                                            mandatory.add(fields.getProperty_field_id());
                                                        }
                                                        break;
                                                    }
                                                }
                                            }

                                        }
                                    }
                                    break;
                                }
                            }


                        }
                    }
                    // Unlike getData, setAdapter is called in every case here; it returns without
                    // effect when no matching company property was found.
                    hideProgress();
                    setAdapter();
                }
            }).start();
        } else {
            MsgWrapper.MsgNoInternetConnection();
        }
    }

    /**
     * Returns the field_value of the first entry whose order is 1, or an empty string when none
     * has order 1 or the list is empty. For example, entries (order 2, "Flat") and (order 1,
     * "Home") give "Home".
     */
    private String getCustomerPrimaryFieldValue(List<CustomerPropertiesFieldsValue> fieldsValues) {
        String value = "";
        for (int j = 0; j < fieldsValues.size(); j++) {
            if (fieldsValues.get(j).getOrder() == 1) {
                value = fieldsValues.get(j).getField_value();
                return value;
            }
        }
        return value;
    }


    /**
     * Runs on a new thread and reports through the callback on that same thread. Email fields are
     * checked only when non-empty. Each phone field is sent to the server check on its own, so it
     * costs one request per field. Any exception reports the fields as valid.
     */
    private void validation(onCheckValidation onCheckValidation) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MsgWrapper.showRingProgress(pb_save,tv_save);
                    validation_error.clear();
                    for (int i = 0; i < fieldsValueList.size(); i++) {
                        if (fieldsValueList.get(i).getTypeText() == CustomerPropertiesFields.TypeText.email) {
                            if (fieldsValueList.get(i).getField_value() != null && !fieldsValueList.get(i).getField_value().equalsIgnoreCase("")) {
                                if (!Utils.isValidEmail(fieldsValueList.get(i).getField_value())) {
                                    validation_error.add(fieldsValueList.get(i).getField_id());
                                }
                            }
                        } else if (fieldsValueList.get(i).getTypeText() == CustomerPropertiesFields.TypeText.phone) {
                            String phone = fieldsValueList.get(i).getField_value();
                            JSONArray phones = new JSONArray();    // if invalid_phones not equal empty array have value then it is invalid
                            phones.put(phone);
                            ArrayList<String> invalid_phones = checkPhoneByTwilio(phones);
                            // Any non-blank message in the response marks the field invalid, and
                            // blank or null messages are ignored. Two non-blank messages add the
                            // same field id twice.
                            if (!invalid_phones.isEmpty()) {
                                for (int j = 0; j < invalid_phones.size(); j++) {
                                    if (invalid_phones.get(j) != null && !invalid_phones.get(j).trim().equalsIgnoreCase("")) {
                                        validation_error.add(fieldsValueList.get(i).getField_id());
                                    }
                                }
                            }
                        }
                    }

                    if (!validation_error.isEmpty()) {
                        if (onCheckValidation != null) onCheckValidation.isValid(false);
                    } else {
                        if (onCheckValidation != null) onCheckValidation.isValid(true);
                    }
                    MsgWrapper.dismissRingProgress(pb_save,tv_save);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (onCheckValidation != null) onCheckValidation.isValid(true);
                    MsgWrapper.dismissRingProgress(pb_save,tv_save);
                }
            }
        }).start();
    }


    /**
     * The callback is invoked on a worker thread, so an implementation must post any UI changes
     * itself.
     */
    public interface onCheckValidation {    // method to check user input in recycle view
        boolean isValid(boolean flag);
    }


    /**
     * Returns the server's messages for the given numbers, or an empty list when the response or
     * its messages are null, so callers can test with isEmpty without checking for null.
     */
    private ArrayList<String> checkPhoneByTwilio(JSONArray mob_nums_arr) {   // method to check valid mobile number
        ArrayList<String> nums = new ArrayList<>();

        MsgResponse m = RequestWrapper.verifyNumbers(mob_nums_arr);

        if (m != null && m.getMessages() != null) {
            nums = m.getMessages();
            return nums;
        } else {
            return nums;
        }
    }

    /**
     * Posts to the UI thread because it is called from loading threads. Save stays disabled while
     * fields load so the lists cannot be saved half-filled.
     */
    private void showProgress() {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rl_progress_bar.setVisibility(View.VISIBLE);
                rv_properties_fields.setVisibility(View.GONE);
                tv_save.setEnabled(false);
            }
        });
    }

    private void hideProgress() {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rl_progress_bar.setVisibility(View.GONE);
                rv_properties_fields.setVisibility(View.VISIBLE);
                tv_save.setEnabled(true);
            }
        });
    }

    /**
     * Sets both buttons to the same enabled state on the UI thread. Any exception thrown while
     * posting is recorded to Crashlytics and is not rethrown.
     */
    private void changeSubmitButtonState(boolean isEnable, TextView view_clicked, TextView view_other) {
        try {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view_clicked.setEnabled(isEnable);
                    view_other.setEnabled(isEnable);
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

}
