/*
 * Shows a bottom sheet where the user picks customer property values, then saves the choice in one
 * of two ways. setData supplies the property list, the booking and customer ids, the callback, and
 * an access token and role chosen by whether the caller is a contractor. onCreateView can pre-fill
 * values for guest users from the in-memory new booking, then hands the same list to the adapter.
 * When the booking id is zero, Done checks required and at-least-one rules and writes the checked
 * values into the shared new booking. Otherwise it posts the checked ids to the server on a
 * background thread and returns the updated booking through the callback.
 */
package au.jallemex.app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.SelectCustomerPropertiesAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.CustomerProperities;
import au.jallemex.app.api.respone.CustomerProperitiesValues;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.interfaces.OnSaveCustomerProperties;
import au.jallemex.app.interfaces.OnSelectPropertiesField;
import au.jallemex.customer.response.customerproperties.CustomerPropertiesFieldsValue;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class SelectCustomerPropertiesDialog extends BottomSheetDialogFragment implements OnSelectPropertiesField {

    /**
     * Set in onCreateView, so onSelectPropertiesField must not run before the view has been
     * created.
     */
    SelectCustomerPropertiesAdapter adapter;
    /**
     * Shared with the adapter and edited in place: the guest pre-fill replaces values, and the
     * Done handler reads the checked flags that the rows set.
     */
    private ArrayList<CustomerProperities> customerProperities;
    private boolean isFromContractor;
    /**
     * Zero selects the local path, where Done fills the in-memory new booking; any other value
     * sends the selection to the server for that booking.
     */
    private int booking_id;
    private int customer_id;
    /**
     * Role and token are fixed once in setData and are only used for the server update on Done.
     */
    private String user_role;
    private String access_token;
    private OnSaveCustomerProperties onSaveCustomerProperties;

    /**
     * Data is stored only on the instance, not in fragment arguments, so it is lost if the system
     * re-creates the dialog.
     */
    public static SelectCustomerPropertiesDialog getInstance(boolean isFromContractor, int booking_id, int customer_id, ArrayList<CustomerProperities> customerProperities, OnSaveCustomerProperties onSaveCustomerProperties) {
        SelectCustomerPropertiesDialog selectCustomerPropertiesDialog = new SelectCustomerPropertiesDialog();
        selectCustomerPropertiesDialog.setData(isFromContractor, booking_id, customer_id, customerProperities, onSaveCustomerProperties);
        return selectCustomerPropertiesDialog;
    }

    public void setData(boolean isFromContractor, int booking_id, int customer_id, ArrayList<CustomerProperities> customerProperities, OnSaveCustomerProperties onSaveCustomerProperties) {
        this.customerProperities = customerProperities;
        this.onSaveCustomerProperties = onSaveCustomerProperties;
        this.customer_id = customer_id;
        this.booking_id = booking_id;
        this.isFromContractor = isFromContractor;
        // Contractors use the logged-in user's token; customers use the "access_code" saved in
        // CUSTOMER_SETTING, or an empty string if none is stored.
        if (isFromContractor) {
            this.user_role = "contractor";
            access_token = MainApplication.getLoginUser().getAccess_token();
        } else {
            access_token = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE).getString("access_code", "");
            this.user_role = "customer";
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Fields set through setData are missing when the system re-creates the fragment, so the
        // dialog closes instead of showing an empty list.
        if (customerProperities == null) {
            dismissAllowingStateLoss();
            return null;
        }
        if (getDialog().getWindow() != null)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final View view = MainApplication.sLastActivity.getLayoutInflater().inflate(R.layout.dialog_select_customer_properties, container, false);

        RecyclerView rv_properties = view.findViewById(R.id.rv_properties);
        final TextView tv_done = view.findViewById(R.id.tv_done);
        final ProgressBar pb_done = view.findViewById(R.id.pb_done_properties);

        // For guest users, fill the property values from the properties stored on the new booking
        try {
            // For guest users, each property whose id matches an entry in the new booking's
            // property list takes that entry's name and gets one value built from it. Properties
            // with no match keep the values they came with.
            if (CustomerUtils.newBooking.isIs_guest_user()) {
                if (CustomerUtils.newBooking.getNewCustomerProperty() != null) {
                    for (int i = 0; i < customerProperities.size(); i++) {
                        // A new list is made per property, so several matching entries for one
                        // property build up in the same list, which replaces that property's
                        // values.
                        ArrayList<CustomerProperitiesValues> customerProperitiesValues = new ArrayList<>();
                        for (int j = 0; j < CustomerUtils.newBooking.getNewCustomerProperty().size(); j++) {
                            if (customerProperities.get(i).getProperty_id() == CustomerUtils.newBooking.getNewCustomerProperty().get(j).getProperty_id()) {
                                Log.i("ssssss", "onCreateView: " + customerProperities.get(i).getProperty_id() + "  " + CustomerUtils.newBooking.getNewCustomerProperty().get(j).getProperty_id());
                                // The ids are already equal here, so only the name changes.
                                customerProperities.get(i).setProperty_id(CustomerUtils.newBooking.getNewCustomerProperty().get(j).getProperty_id());
                                customerProperities.get(i).setProperty_name(CustomerUtils.newBooking.getNewCustomerProperty().get(j).getProperty_name());

                                CustomerProperitiesValues customerProperitiesValuesObj = new CustomerProperitiesValues();
                                customerProperitiesValuesObj.setChecked(CustomerUtils.newBooking.getNewCustomerProperty().get(j).isIs_selected());
                                customerProperitiesValuesObj.setCustomer_property_name(CustomerUtils.newBooking.getNewCustomerProperty().get(j).getCustomer_primary_field_value());


                                // The name set just above is replaced by the order-1 field value.
                                // The value is only added when the fields list exists; if it is
                                // null, the property keeps its old values.
                                if (CustomerUtils.newBooking.getNewCustomerProperty().get(j).getCustomerPropertiesFieldsValue() != null) {
                                    customerProperitiesValuesObj.setCustomer_property_name(getCustomerPrimaryFieldValue(CustomerUtils.newBooking.getNewCustomerProperty().get(j).getCustomerPropertiesFieldsValue()));
                                    customerProperitiesValues.add(customerProperitiesValuesObj);
                                    customerProperities.get(i).setValues(customerProperitiesValues);
                                }


                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure stops the pre-fill part way, and the dialog still opens with whatever
            // was filled so far.
            e.printStackTrace();
        }

        rv_properties.setLayoutManager(new LinearLayoutManager(MainApplication.sLastActivity));
        rv_properties.setNestedScrollingEnabled(false);
        // The dialog is passed to the adapter as its OnSelectPropertiesField listener.
        rv_properties.setAdapter(adapter = new SelectCustomerPropertiesAdapter(isFromContractor, customerProperities, customer_id, this));

        tv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (booking_id == 0) {
                    StringBuilder stringBuilder = new StringBuilder();
                    boolean isAt_least_one_selected = false, isAt_least_one_property_required;
                    // Contractors never need at least one selection; customers follow the flag
                    // saved in CUSTOMER_SETTING, which defaults to false.
                    if (isFromContractor) {
                        // The target list is reset first, so pressing Done again rebuilds it
                        // instead of appending duplicates.
                        Utils.newBooking.setCustomerProperities(new ArrayList<CustomerProperities>());
                        isAt_least_one_property_required = false;
                    } else {
                        CustomerUtils.newBooking.setCustomerProperities(new ArrayList<CustomerProperities>());
                        isAt_least_one_property_required = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE).getBoolean("isAt_least_one_property_required", false);
                    }
                    boolean isAnyRequired = false;
                    ArrayList<String> required_property_title = new ArrayList<>();
                    if (customerProperities != null && !customerProperities.isEmpty()) {
                        for (int i = 0; i < customerProperities.size(); i++) {
                            // Only checked values are copied, into new objects, so the booking's
                            // list gets its own objects rather than the ones the adapter edits.
                            CustomerProperities customerProperties = new CustomerProperities();
                            customerProperties.setProperty_name(customerProperities.get(i).getProperty_name());
                            customerProperties.setProperty_id(customerProperities.get(i).getProperty_id());
                            customerProperties.setValues(new ArrayList<CustomerProperitiesValues>());
                            if (customerProperities.get(i).getValues() != null && !customerProperities.get(i).getValues().isEmpty()) {
                                for (int j = 0; j < customerProperities.get(i).getValues().size(); j++) {
                                    if (customerProperities.get(i).getValues().get(j).isChecked()) {
                                        CustomerProperitiesValues customerProperitiesValues = new CustomerProperitiesValues();
                                        customerProperitiesValues.setChecked(customerProperities.get(i).getValues().get(j).isChecked());
                                        customerProperitiesValues.setCustomer_property_id(customerProperities.get(i).getValues().get(j).getCustomer_property_id());
                                        customerProperitiesValues.setCustomer_property_name(customerProperities.get(i).getValues().get(j).getCustomer_property_name());
                                        // Extra details are copied only when they are not null and
                                        // not blank after trimming.
                                        if (customerProperities.get(i).getValues().get(j).getValue_extra_details() != null && !customerProperities.get(i).getValues().get(j).getValue_extra_details().trim().equalsIgnoreCase(""))
                                            customerProperitiesValues.setValue_extra_details(customerProperities.get(i).getValues().get(j).getValue_extra_details());
                                        customerProperties.getValues().add(customerProperitiesValues);
                                        // Only checked values reach this point, so any copied
                                        // value sets the flag.
                                        if (customerProperitiesValues.isChecked()) {
                                            isAt_least_one_selected = true;
                                        }
                                    }
                                }
                            } else {
                                // A mandatory property counts as missing only when its values list
                                // is null or empty; one that has values with none checked is not
                                // reported.
                                if (customerProperities.get(i).isMandatory()) {
                                    isAnyRequired = true;
                                    required_property_title.add(customerProperities.get(i).getProperty_name());
                                }
                            }
                            // Every property is added, even one with no checked values, which gets
                            // an empty values list.
                            if (isFromContractor)
                                Utils.newBooking.getCustomerProperities().add(customerProperties);
                            else
                                CustomerUtils.newBooking.getCustomerProperities().add(customerProperties);
                        }
                        // Builds the required-properties message. For example, titles [Roof,
                        // Garage] give the please_fill_required text, a space, then "Roof,
                        // Garage".
                        if (!required_property_title.isEmpty()) {
                            stringBuilder.append(getString(R.string.please_fill_required));
                            stringBuilder.append(" ");
                            for (int i = 0; i < required_property_title.size(); i++) {
                                stringBuilder.append(required_property_title.get(i));
                                if (i < required_property_title.size() - 1) {
                                    stringBuilder.append(", ");
                                }
                            }
                        }
                    }
                    // The dialog closes and onSuccess fires only when the at-least-one rule passes
                    // and no mandatory property is missing. For example, a customer with the flag
                    // on and nothing checked gets the at-least-one message, even if mandatory
                    // properties are also missing.
                    if (!isAt_least_one_property_required || isAt_least_one_selected) {
                        if (!isAnyRequired) {
                            if (onSaveCustomerProperties != null)
                                onSaveCustomerProperties.onSuccess();
                            dismissAllowingStateLoss();
                        } else {
                            try {
                                // The Snackbar lasts 4000 ms and its text allows up to three
                                // lines, so a long list of missing names stays readable; any
                                // failure building it is only logged.
                                Snackbar snackbar = Snackbar.make(view.findViewById(R.id.crl_error), stringBuilder, Snackbar.LENGTH_LONG).setDuration(4000);
                                TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                                tv.setMaxLines(3);
                                snackbar.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        MsgWrapper.showSnackBar(view.findViewById(R.id.crl_error), getString(R.string.you_should_select_at_least_one));
                    }
                } else {
                    // Saving to an existing booking needs a connection; without one, only the
                    // no-internet message is shown.
                    if (MainApplication.isConnected) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (MainApplication.sLastActivity != null) {
                                    // Progress is swapped in on the UI thread, because this code
                                    // runs on a worker thread.
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            pb_done.setVisibility(View.VISIBLE);
                                            tv_done.setVisibility(View.GONE);
                                        }
                                    });
                                }
                                // Collects the ids of checked values as strings. For example,
                                // checked ids 5 and 9 give ["5","9"].
                                org.json.JSONArray jsonArray = new org.json.JSONArray();
                                if (customerProperities != null && !customerProperities.isEmpty()) {
                                    for (int i = 0; i < customerProperities.size(); i++) {
                                        if (customerProperities.get(i).getValues() != null && !customerProperities.get(i).getValues().isEmpty()) {
                                            for (int j = 0; j < customerProperities.get(i).getValues().size(); j++) {
                                                if (customerProperities.get(i).getValues().get(j).isChecked()) {
                                                    jsonArray.put(String.valueOf(customerProperities.get(i).getValues().get(j).getCustomer_property_id()));
                                                }
                                            }
                                        }
                                    }
                                }
                                // A blocking network call, which is why this code runs off the
                                // main thread.
                                MsgTypeResponse msgTypeResponse = RequestWrapper.updateBookingCustomerProperties(access_token, user_role, booking_id, jsonArray);

                                // A success response with no booking or no result shows no
                                // message; the dialog still closes below.
                                if (msgTypeResponse != null && msgTypeResponse.getType() == Utils.MessageType.success) {
                                    if (msgTypeResponse.getBooking() != null && msgTypeResponse.getBooking().getResult() != null) {
                                        final ArrayList<Booking> bookingsList = msgTypeResponse.getBooking().getResult();
                                        if (bookingsList != null && bookingsList.size() > 0) {
                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Booking booking = null;
                                                    // Contractors store the returned bookings locally
                                                    // and read this booking back by id; customers use
                                                    // the first returned booking directly.
                                                    if (isFromContractor) {
                                                        Booking.saveBookings(bookingsList);
                                                        booking = Booking.getByID(booking_id);
                                                    } else {
                                                        booking = bookingsList.get(0);
                                                    }
                                                    if (onSaveCustomerProperties != null)
                                                        onSaveCustomerProperties.onSuccessFromBooking(booking);
                                                }
                                            });
                                        } else {
                                            MsgWrapper.MsgWrongFromServer();
                                        }
                                    }
                                } else {
                                    MsgWrapper.MsgWrongFromServer();
                                }
                                // Runs whatever the outcome: it closes the dialog and restores the
                                // Done button.
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissAllowingStateLoss();
                                            pb_done.setVisibility(View.GONE);
                                            tv_done.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            }
                        }).start();
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            }
        });
        return view;
    }


    /**
     * Left empty; adding fields is not handled in this dialog.
     */
    @Override
    public void onAddPropertiesField(int property_id, int property_value_id, String main_title, String property_title) {

    }

    /**
     * Left empty; editing fields is not handled in this dialog.
     */
    @Override
    public void onEditPropertiesField(int i, String customer_id, int org_property_value_id, int property_value_id, String property_title) {

    }

    @Override
    public void onSelectPropertiesField() {
        // Redraws every row so that a changed selection shows in the list.
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the field_value of the first entry with order 1, or an empty string if there is
     * none. For example, orders [2,1,1] return the second entry's value. The list must not be
     * null.
     */
    private String getCustomerPrimaryFieldValue(List<CustomerPropertiesFieldsValue> customerPropertiesFieldsValues) {
        for (int i = 0; i < customerPropertiesFieldsValues.size(); i++) {
            if (customerPropertiesFieldsValues.get(i).getOrder() == 1) {
                return customerPropertiesFieldsValues.get(i).getField_value();
            }
        }
        return "";
    }
}
