/*
 * Shows a full-screen dialog listing the saved values of one customer property type, lets the user
 * search, check, add or edit them, and then applies the choice. The values come from the
 * CustomerProperities handed to newInstance/setData, or for a guest customer they are rebuilt from
 * the pending properties on CustomerUtils.newBooking. The adapter and AddPropertiesDialog report
 * back through the OnSelectPropertiesField callbacks, which change the same values list the
 * adapter displays. On done, a nonzero booking_id sends the merged selected ids to the server on a
 * worker thread. A zero booking_id copies a checked value's address into the in-progress booking
 * and notifies the listener.
 */
package au.jallemex.app.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.AcceptAndRejectHandler;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.newbooking.MakeBookingActivity;
import au.jallemex.app.adapter.SelectCustomerPropertiesFieldAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.CustomerProperities;
import au.jallemex.app.api.respone.CustomerProperitiesValues;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.dialog.newbooking.AddPropertiesDialog;
import au.jallemex.app.interfaces.OnAcceptServices;
import au.jallemex.app.interfaces.OnSaveCustomerProperties;
import au.jallemex.app.interfaces.OnSelectPropertiesField;
import au.jallemex.customer.activity.ServiceDetailsActivity;
import au.jallemex.customer.response.customerproperties.CustomerPropertiesFieldsValue;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SelectCustomerPropertiesFieldsDialog extends DialogFragment implements OnSelectPropertiesField {
    private TextView tv_properties_hint;
    /**
     * isFromContractor picks the contractor paths (Utils.newBooking, local Booking storage,
     * "customer have no" hint wording) over the customer ones. isFromContractorBooking adds the
     * edit-permission checks that run before a new value may be added.
     */
    private boolean isFromContractor, isFromContractorBooking;
    /**
     * A booking_id of 0 means there is no booking yet. Done then applies the address locally. Any
     * other value makes done update the booking on the server and hides the hint text.
     */
    private int booking_id, customer_id;
    private RecyclerView rv_customer_properties_fields;
    private ProgressBar pb_done_add_properties_value;
    /**
     * The property type on display. Its values list is the same list the adapter shows. Checking,
     * adding and editing all change this list, and the done handler reads it.
     */
    private CustomerProperities customerProperities;
    private AppCompatEditText ed_search;
    /**
     * Notified only on the zero-booking_id path of done, after the address has been copied into
     * the in-progress booking.
     */
    private SelectCustomerPropertiesDialog listener;
    private OnSaveCustomerProperties onSaveCustomerProperties;
    /**
     * Ids already attached to the booking. They seed the id list that done merges with the checked
     * values before sending it.
     */
    private List<String> properities_ids;
    private TextView tv_done_selected;
    /**
     * Stays null when there were no values at creation time. onAddPropertiesField creates it when
     * the first value arrives, and the search watcher checks for null.
     */
    SelectCustomerPropertiesFieldAdapter adapter;

    /**
     * Builds the fragment with the no-argument constructor and then hands over its state through
     * setData. The state is held in fields rather than in an arguments Bundle, so setData must run
     * before onCreateDialog reads customerProperities.
     */
    public static SelectCustomerPropertiesFieldsDialog newInstance(boolean isFromContractor, boolean isFromContractorBooking
            , int booking_id, int customer_id
            , List<String> properities_ids, CustomerProperities customerProperities
            , SelectCustomerPropertiesDialog listener, OnSaveCustomerProperties onSaveCustomerProperties) {
        SelectCustomerPropertiesFieldsDialog selectCustomerPropertiesDialog = new SelectCustomerPropertiesFieldsDialog();
        selectCustomerPropertiesDialog.setData(isFromContractor, isFromContractorBooking, booking_id, customer_id, properities_ids, customerProperities, listener, onSaveCustomerProperties);
        return selectCustomerPropertiesDialog;
    }


    /**
     * Stores every reference as given, with no copying in this method. The caller's list and
     * CustomerProperities object are therefore the ones that done and the add/edit callbacks read
     * and change.
     */
    public void setData(boolean isFromContractor, boolean isFromContractorBooking, int booking_id, int customer_id
            , List<String> properities_ids, CustomerProperities customerProperities
            , SelectCustomerPropertiesDialog listener, OnSaveCustomerProperties onSaveCustomerProperties) {
        this.listener = listener;
        this.customer_id = customer_id;
        this.isFromContractor = isFromContractor;
        this.booking_id = booking_id;
        this.onSaveCustomerProperties = onSaveCustomerProperties;
        this.properities_ids = properities_ids;
        this.isFromContractorBooking = isFromContractorBooking;
        this.customerProperities = customerProperities;

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Keeps the soft keyboard hidden when the dialog opens. The search box then only raises it
        // when the user taps into it.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        // A transparent window background lets the inflated layout's own background fill the
        // screen.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The view comes from the fragment's activity, but the Dialog and the RecyclerView's
        // layout manager use MainApplication.sLastActivity as their context.
        View layout = View.inflate(getActivity(), R.layout.dialog_select_customer_properties_fields, null);
        final Dialog dialog = new Dialog(MainApplication.sLastActivity);
        // A tap outside does not close the dialog; only back, done or a finished save do.
        dialog.setCanceledOnTouchOutside(false);

        if (dialog.getWindow() != null) {
            // Window features must be requested before content is set, so the no-title request
            // comes before setContentView below.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        dialog.getWindow().setContentView(layout);
        dialog.getWindow().setGravity(Gravity.CENTER);
        // MATCH_PARENT in both directions makes the dialog cover the whole screen.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rv_customer_properties_fields = layout.findViewById(R.id.rv_customer_properties_fields);
        ed_search = layout.findViewById(R.id.ed_search);
        tv_done_selected = layout.findViewById(R.id.tv_done_selected);
        ViewGroup ll_toolbar = layout.findViewById(R.id.ll_toolbar);
        TextView tv_add_property_field = layout.findViewById(R.id.tv_add_property_field);
        pb_done_add_properties_value = layout.findViewById(R.id.pb_done_add_properties_value);
        tv_properties_hint = layout.findViewById(R.id.tv_properties_hint);
        TextView tv_back = layout.findViewById(R.id.tv_back);

        // On either MakeBookingActivity or ServiceDetailsActivity, the toolbar is pushed down by a
        // 24dp top margin.
        if (MainApplication.sLastActivity instanceof MakeBookingActivity
                || MainApplication.sLastActivity instanceof au.jallemex.customer.activity.MakeBookingActivity
                ||MainApplication.sLastActivity instanceof ServiceDetailsActivity) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) ll_toolbar.getLayoutParams();
            params.setMargins(0, Utils.dp2pxInt(24), 0, 0);
            ll_toolbar.setLayoutParams(params);

        }

        tv_add_property_field.setVisibility(View.VISIBLE);
        // The add button reads "add new" plus the lower-cased property name, or just "add new"
        // when the name is null. For a property named "Address" it shows the add_new string
        // followed by " address".
        tv_add_property_field.setText(customerProperities.getProperty_name() != null ? getString(R.string.add_new) + " " + customerProperities.getProperty_name().toLowerCase() : getString(R.string.add_new));

        try {
            // For a guest customer, the values are rebuilt from the pending properties whose
            // property_id matches this type. Each kept entry takes its checked state from
            // is_selected. Its display name finally comes from the order-1 field through
            // getCustomerPrimaryFieldValue.
            if (CustomerUtils.newBooking.isIs_guest_user() && CustomerUtils.newBooking.getNewCustomerProperty() != null) {
                ArrayList<CustomerProperitiesValues> list = new ArrayList<>();
                for (int i = 0; i < CustomerUtils.newBooking.getNewCustomerProperty().size(); i++) {
                    if (customerProperities.getProperty_id() == CustomerUtils.newBooking.getNewCustomerProperty().get(i).getProperty_id()) {
                        customerProperities.setProperty_id(CustomerUtils.newBooking.getNewCustomerProperty().get(i).getProperty_id());
                        customerProperities.setProperty_name(CustomerUtils.newBooking.getNewCustomerProperty().get(i).getProperty_name());
                        CustomerProperitiesValues values = new CustomerProperitiesValues();
                        values.setChecked(CustomerUtils.newBooking.getNewCustomerProperty().get(i).isIs_selected());
                        values.setCustomer_property_name(CustomerUtils.newBooking.getNewCustomerProperty().get(i).getCustomer_primary_field_value());
                        // Only entries that carry a fields list are added. Each addition sets the
                        // fresh list as the type's values, so the incoming values are replaced as
                        // soon as one matching entry qualifies. If none qualifies, they are left
                        // unchanged.
                        if (CustomerUtils.newBooking.getNewCustomerProperty().get(i).getCustomerPropertiesFieldsValue() != null) {
                            values.setCustomer_property_name(getCustomerPrimaryFieldValue(CustomerUtils.newBooking.getNewCustomerProperty().get(i).getCustomerPropertiesFieldsValue()));
                            list.add(values);
                            customerProperities.setValues(list);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while reading the pending booking is printed, and dialog setup carries
            // on with whatever values exist at that point.
            e.printStackTrace();
        }

        rv_customer_properties_fields.setLayoutManager(new LinearLayoutManager(MainApplication.sLastActivity));
        // The adapter is created only when there is at least one value. It receives this dialog as
        // its OnSelectPropertiesField callback.
        if (customerProperities.getValues() != null && !customerProperities.getValues().isEmpty()) {
            adapter = new SelectCustomerPropertiesFieldAdapter(isFromContractor, booking_id, customer_id, customerProperities.getProperty_id(), customerProperities.getValues(), SelectCustomerPropertiesFieldsDialog.this);
            rv_customer_properties_fields.setAdapter(adapter);
        }
        // Runs after the adapter setup so the hint and the search box match the final values list.
        setHintText();

        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back closes the dialog without sending or applying anything. The changed checked
                // flags are still left on the caller's values.
                SelectCustomerPropertiesFieldsDialog.this.dismissAllowingStateLoss();
            }
        });

        tv_done_selected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Done splits on booking_id: nonzero updates an existing booking through the
                // server, and zero fills the in-progress booking locally.
                if (booking_id != 0) {
                    if (MainApplication.isConnected) {
                        // The request runs on a new thread. Every view change is posted back
                        // through sLastActivity.runOnUiThread: the spinner is shown first and the
                        // done button restored at the end.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            pb_done_add_properties_value.setVisibility(View.VISIBLE);
                                            tv_done_selected.setVisibility(View.GONE);
                                        }
                                    });
                                }

                                JSONArray customer_property_ids = new JSONArray();

                                // Merges the existing ids with the checked state. The list starts
                                // from properities_ids, checked values not yet in it are appended,
                                // and unchecked values are removed. Example: ids ["3","5"], value
                                // 5 unchecked and value 7 checked: [3,5] becomes [3] and then
                                // [3,7].
                                ArrayList<String> list = new ArrayList<>();
                                if (properities_ids != null && !properities_ids.isEmpty()) {
                                    for (int i = 0; i < properities_ids.size(); i++) {
                                        list.add(String.valueOf(properities_ids.get(i)));
                                    }
                                }
                                if (customerProperities.getValues() != null && !customerProperities.getValues().isEmpty()) {
                                    for (int i = 0; i < customerProperities.getValues().size(); i++) {
                                        if (customerProperities.getValues().get(i).isChecked()) {
                                            // Ids are compared as decimal strings. A checked value
                                            // already in properities_ids is not added again, which
                                            // keeps the list free of duplicates from that source.
                                            if (properities_ids == null || !properities_ids.contains(String.valueOf(customerProperities.getValues().get(i).getCustomer_property_id()))) {
                                                list.add(String.valueOf(customerProperities.getValues().get(i).getCustomer_property_id()));
                                            }
                                        } else {
                                            // remove(Object) drops the first equal string, and
                                            // nothing happens if the id was never in the list.
                                            list.remove(String.valueOf(customerProperities.getValues().get(i).getCustomer_property_id()));
                                        }

                                    }
                                }

                                // When nothing remains, an empty JSONArray is sent.
                                if (!list.isEmpty()) {
                                    for (int i = 0; i < list.size(); i++) {
                                        customer_property_ids.put(String.valueOf(list.get(i)));
                                    }
                                }


                                // The call blocks on this worker thread and passes the logged-in
                                // user's access token and the fixed string "contractor".
                                MsgTypeResponse msgTypeResponse = RequestWrapper.updateBookingCustomerProperties(MainApplication.getLoginUser().getAccess_token(), "contractor", booking_id, customer_property_ids);
                                // Only a non-null response of type success counts. Anything else,
                                // including a null response, shows the server-error message.
                                if (msgTypeResponse != null && msgTypeResponse.getType() == Utils.MessageType.success) {

                                    // A success response without a booking or a result list shows
                                    // no message and makes no callback. The dialog still closes
                                    // below.
                                    if (msgTypeResponse.getBooking() != null && msgTypeResponse.getBooking().getResult() != null) {

                                        ArrayList<Booking> bookingsList = msgTypeResponse.getBooking().getResult();

                                        if (bookingsList != null && bookingsList.size() > 0) {

                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    Booking booking;
                                                    // For a contractor, all returned bookings are saved
                                                    // locally and this booking is read back by id, so
                                                    // the callback gets the stored row. For a customer,
                                                    // the first returned booking is passed on directly.
                                                    if (isFromContractor) {
                                                        Booking.saveBookings(bookingsList);
                                                        booking = Booking.getByID(booking_id);
                                                    } else {
                                                        booking = bookingsList.get(0);
                                                    }

                                                    if (onSaveCustomerProperties != null) {
                                                        onSaveCustomerProperties.onSuccessFromBooking(booking);
                                                    }
                                                }
                                            });
                                        } else {
                                            MsgWrapper.MsgWrongFromServer();
                                        }
                                    }

                                } else {
                                    MsgWrapper.MsgWrongFromServer();
                                }


                                // Runs whatever the request's outcome was. It restores the spinner
                                // and done button and closes the dialog on the UI thread, if an
                                // activity is still recorded.
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            SelectCustomerPropertiesFieldsDialog.this.dismissAllowingStateLoss();
                                            pb_done_add_properties_value.setVisibility(View.GONE);
                                            tv_done_selected.setVisibility(View.VISIBLE);
                                            SelectCustomerPropertiesFieldsDialog.this.dismissAllowingStateLoss();
                                        }
                                    });
                                }

                            }
                        }).start();

                    } else {
                        // When offline, the user gets the no-connection message, and the dialog
                        // closes without sending the selection.
                        MsgWrapper.MsgNoInternetConnection();
                        SelectCustomerPropertiesFieldsDialog.this.dismissAllowingStateLoss();
                    }
                } else {
                    if (customerProperities.getValues() != null && !customerProperities.getValues().isEmpty()) {
                        for (int i = 0; i < customerProperities.getValues().size(); i++) {
                            // Only checked values with non-blank value_extra_details are used.
                            // These details are parsed as JSON into a BookingAddress with
                            // MainApplication.gson. If several checked values qualify, each one
                            // overwrites the booking address in list order, so the last one wins.
                            if (customerProperities.getValues().get(i).isChecked() && customerProperities.getValues().get(i).getValue_extra_details() != null
                                    && !customerProperities.getValues().get(i).getValue_extra_details().trim().equalsIgnoreCase("")) {

                                BookingAddress bookingAddress;
                                bookingAddress = MainApplication.gson.fromJson(customerProperities.getValues().get(i).getValue_extra_details(), BookingAddress.class);
                                if (bookingAddress != null) {
                                    // Contractors write the address into Utils.newBooking and
                                    // customers into CustomerUtils.newBooking. Both branches copy
                                    // the same fields and set setSelectPropertyAddress(true).
                                    if (isFromContractor) {
                                        Utils.newBooking.setBookingUnitNumber(bookingAddress.getUnit_lot_number());
                                        Utils.newBooking.setBookingStreetNumber(bookingAddress.getStreet_number());
                                        Utils.newBooking.setBookingStreetName(bookingAddress.getStreet_address());
                                        Utils.newBooking.setBookingSubUrb(bookingAddress.getSuburb());
                                        Utils.newBooking.setBookingPostCode(bookingAddress.getPostcode());
                                        Utils.newBooking.setBookingState(bookingAddress.getState());
                                        Utils.newBooking.setBookingCity(bookingAddress.getCity_name());
                                        Utils.newBooking.setBookingCityId(bookingAddress.getCity_id());
                                        Utils.newBooking.setCountryCode(bookingAddress.getCountry_code());
                                        Utils.newBooking.setBookingLatitude(bookingAddress.getLat());
                                        Utils.newBooking.setBookingLongitude(bookingAddress.getLon());
                                        Utils.newBooking.setSelectPropertyAddress(true);
                                        // The one-line street joins street number, street address,
                                        // state, city and postcode, skipping nulls, with a space
                                        // after each part except the postcode. Example: "12",
                                        // "Main St", "NSW", null city and "2000" give "12 Main St
                                        // NSW 2000". Unit and suburb are not part of it.
                                        StringBuilder booking_street = new StringBuilder();
                                        if (bookingAddress.getStreet_number() != null) {
                                            booking_street.append(bookingAddress.getStreet_number());
                                            booking_street.append(" ");
                                        }
                                        if (bookingAddress.getStreet_address() != null) {
                                            booking_street.append(bookingAddress.getStreet_address());
                                            booking_street.append(" ");
                                        }
                                        if (bookingAddress.getState() != null) {
                                            booking_street.append(bookingAddress.getState());
                                            booking_street.append(" ");
                                        }
                                        if (bookingAddress.getCity_name() != null) {
                                            booking_street.append(bookingAddress.getCity_name());
                                            booking_street.append(" ");
                                        }
                                        if (bookingAddress.getPostcode() != null) {
                                            booking_street.append(bookingAddress.getPostcode());
                                        }
                                        Utils.newBooking.setBookingStreet(booking_street.toString());
                                    } else {
                                        CustomerUtils.newBooking.setBookingUnitNumber(bookingAddress.getUnit_lot_number());
                                        CustomerUtils.newBooking.setBookingStreetNumber(bookingAddress.getStreet_number());
                                        CustomerUtils.newBooking.setBookingStreetName(bookingAddress.getStreet_address());
                                        CustomerUtils.newBooking.setBookingSubUrb(bookingAddress.getSuburb());
                                        CustomerUtils.newBooking.setBookingPostCode(bookingAddress.getPostcode());
                                        CustomerUtils.newBooking.setBookingState(bookingAddress.getState());
                                        CustomerUtils.newBooking.setBookingCity(bookingAddress.getCity_name());
                                        CustomerUtils.newBooking.setBookingCityId(bookingAddress.getCity_id());
                                        CustomerUtils.newBooking.setCountryCode(bookingAddress.getCountry_code());
                                        CustomerUtils.newBooking.setBookingLatitude(bookingAddress.getLat());
                                        CustomerUtils.newBooking.setBookingLongitude(bookingAddress.getLon());
                                        CustomerUtils.newBooking.setSelectPropertyAddress(true);
                                        // The same one-line street format as the contractor
                                        // branch, here stored on the customer's in-progress
                                        // booking.
                                        StringBuilder booking_street = new StringBuilder();
                                        if (bookingAddress.getStreet_number() != null) {
                                            booking_street.append(bookingAddress.getStreet_number());
                                            booking_street.append(" ");
                                        }
                                        if (bookingAddress.getStreet_address() != null) {
                                            booking_street.append(bookingAddress.getStreet_address());
                                            booking_street.append(" ");
                                        }
                                        if (bookingAddress.getState() != null) {
                                            booking_street.append(bookingAddress.getState());
                                            booking_street.append(" ");
                                        }
                                        if (bookingAddress.getCity_name() != null) {
                                            booking_street.append(bookingAddress.getCity_name());
                                            booking_street.append(" ");
                                        }
                                        if (bookingAddress.getPostcode() != null) {
                                            booking_street.append(bookingAddress.getPostcode());
                                        }
                                        CustomerUtils.newBooking.setBookingStreet(booking_street.toString());

                                    }
                                }

                            }
                        }
                    }
                    // The listener hears about the selection only after the address fields have
                    // been written. The dialog closes even when no value was checked.
                    if (listener != null) {
                        listener.onSelectPropertiesField();
                    }
                    SelectCustomerPropertiesFieldsDialog.this.dismissAllowingStateLoss();
                }
            }
        });
        ed_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filtering is left to the adapter's Filter on the full query text. Without an
                // adapter, typing has no effect.
                if (adapter != null) {
                    adapter.getFilter().filter(s.toString());
                }


            }
        });

        tv_add_property_field.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding a value needs a connection. Only a contractor working on an existing
                // booking passes through the permission checks; every other caller opens
                // AddPropertiesDialog straight away.
                if (MainApplication.isConnected) {
                    if (isFromContractor && isFromContractorBooking) {
                        // There are three gates in order: a service on the booking is assigned to
                        // the logged-in user, the services are accepted, and Utils.editRulesNew
                        // allows editing the stored booking. Only when all pass does the add
                        // dialog open.
                        if (BookingService.canEditBookingIfOneServiceAssignedToLoggedUser(booking_id)) {
                            if (BookingService.canEditBookingIfServicesIsAccepted(booking_id)) {
                                Booking booking = Booking.getByID(booking_id);
                                if (Utils.editRulesNew(booking)) {
                                    // AddPropertiesDialog gets this fragment as its callback and
                                    // reports the new value through onAddPropertiesField.
                                    AddPropertiesDialog.getInstance(isFromContractor, customerProperities.getProperty_id(), customerProperities.getProperty_name(), customer_id, SelectCustomerPropertiesFieldsDialog.this,null).show(MainApplication.sLastActivity.getSupportFragmentManager(), "AddPropertiesDialog");
                                } else {
                                    if (MainApplication.isConnected) {
                                        try {
                                            // When edit rules refuse, an access-request
                                            // confirmation dialog is offered instead. It receives
                                            // the booking id under the "booking_id" argument key.
                                            DialogAccessRequestConfirm dialog = new DialogAccessRequestConfirm();
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("booking_id", booking.getId());
                                            dialog.setArguments(bundle);
                                            dialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), "AccessRequestConfirm");

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }

                                    } else {
                                        MsgWrapper.MsgInternetIsOfflineRequestAccess();
                                    }
                                }
                            } else {
                                try {
                                    // When the services are not yet accepted, a snackbar explains
                                    // this and offers an Accept action. The duration is set to
                                    // 4000 ms and the message may use up to three lines.
                                    Snackbar snackbar = Snackbar
                                            .make(v, MainApplication.sLastActivity.getString(R.string.services_must_be_accepted), Snackbar.LENGTH_LONG).setDuration(4000);
                                    TextView tv_passwordSnackBar = snackbar.getView().findViewById(R.id.snackbar_text);
                                    tv_passwordSnackBar.setMaxLines(3);
                                    snackbar.setAction(R.string.accept, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            try {
                                                // Accept hands the booking to
                                                // AcceptAndRejectHandler. On success, the booking is
                                                // re-read by id and passed to
                                                // BookingDetailesActivityNew.refreshBooking, but
                                                // only if that screen is the last recorded activity.
                                                new AcceptAndRejectHandler(booking_id, MainApplication.sLastActivity).acceptTheRejectedServices(new OnAcceptServices() {
                                                    @Override
                                                    public void onSuccess() {
                                                        if (MainApplication.sLastActivity != null) {
                                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    Booking booking = Booking.getByID(booking_id);
                                                                    if (MainApplication.sLastActivity instanceof BookingDetailesActivityNew) {
                                                                        ((BookingDetailesActivityNew) MainApplication.sLastActivity).refreshBooking(booking);
                                                                    }

                                                                }
                                                            });

                                                        }
                                                    }
                                                });
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                        }
                                    });
                                    snackbar.setActionTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
                                    snackbar.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }

                        } else {
                            // When no service on the booking belongs to the logged-in user, only a
                            // message is shown and no dialog opens.
                            MsgWrapper.showSnackBar(v, MainApplication.sLastActivity.getString(R.string.bookings_in_job_requests_can_not_be_edited));
                        }
                    } else if (isFromContractor) {
                        // A contractor adding outside an existing booking, and any customer, get
                        // the add dialog with no permission checks. Both calls pass the same
                        // arguments.
                        AddPropertiesDialog.getInstance(isFromContractor, customerProperities.getProperty_id(), customerProperities.getProperty_name(), customer_id, SelectCustomerPropertiesFieldsDialog.this,null).show(MainApplication.sLastActivity.getSupportFragmentManager(), "AddPropertiesDialog");

                    } else {
                        AddPropertiesDialog.getInstance(isFromContractor, customerProperities.getProperty_id(), customerProperities.getProperty_name(), customer_id, SelectCustomerPropertiesFieldsDialog.this,null).show(MainApplication.sLastActivity.getSupportFragmentManager(), "AddPropertiesDialog");

                    }

                } else {
                    MsgWrapper.MsgNoInternetConnection();

                }
            }
        });


        dialog.show();

        return dialog;
    }


    private void setHintText() {
        try {
            // With values present, the hint asks the user to select one. The search box appears
            // only when there are 8 or more values: 7 keeps it hidden, 8 shows it.
            if (customerProperities.getValues() != null && !customerProperities.getValues().isEmpty()) {
                ed_search.setVisibility(View.GONE);
                tv_properties_hint.setText(getString(R.string.select_a_property_hint));
                if (customerProperities.getValues().size() >= 8) {
                    ed_search.setVisibility(View.VISIBLE);
                }

            } else {
                // With no values, the hint reads roughly "<you/customer have no> <name> added …
                // please add <name> to continue with your booking". The property name is
                // lower-cased in both places.
                StringBuilder builder = new StringBuilder();
                if (isFromContractor) {
                    builder.append(getString(R.string.customer_have_no));
                } else {
                    builder.append(getString(R.string.you_have_no));
                }
                builder.append(" ").append(customerProperities.getProperty_name().toLowerCase()).append(" ")
                        .append(getString(R.string.added_in_your_profile_please_add)).append(" ").append(customerProperities.getProperty_name().toLowerCase())
                        .append(" ").append(getString(R.string.to_continue_with_your_booking));
                tv_properties_hint.setText(builder);
                ed_search.setVisibility(View.GONE);
            }
            // On an existing booking the hint is hidden whatever text was set above.
            if (booking_id != 0) {
                tv_properties_hint.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any exception here is printed and the hint keeps its earlier state. A null property
            // name would throw on toLowerCase in the empty-values branch.
            e.printStackTrace();
        }

    }

    /**
     * Returns the field_value of the first entry whose order is 1, and an empty string when none
     * has order 1. Example: entries (order 2, "Unit 4") and (order 1, "12 Main St") give "12 Main
     * St".
     */
    private String getCustomerPrimaryFieldValue(List<CustomerPropertiesFieldsValue> customerPropertiesFieldsValue) {
        String customer_primary_field_value = "";
        for (int i = 0; i < customerPropertiesFieldsValue.size(); i++) {
            if (customerPropertiesFieldsValue.get(i).getOrder() == 1) {
                customer_primary_field_value = customerPropertiesFieldsValue.get(i).getField_value();
                break;
            }
        }
        return customer_primary_field_value;
    }

    /**
     * Called by AddPropertiesDialog with a newly saved value. The value starts checked only for a
     * guest customer and unchecked otherwise, and value_extra_details later feeds the address copy
     * on done.
     */
    @Override
    public void onAddPropertiesField(int property_id, int customer_property_id, String customer_property_name, String value_extra_details) {

        try {
            CustomerProperitiesValues customerProperitiesValues = new CustomerProperitiesValues();
            customerProperitiesValues.setCustomer_property_id(customer_property_id);
            customerProperitiesValues.setCustomer_property_name(customer_property_name);
            if (CustomerUtils.newBooking.isIs_guest_user()) {
                customerProperitiesValues.setChecked(true);
            } else {
                customerProperitiesValues.setChecked(false);
            }
            customerProperitiesValues.setProperty_id(property_id);
            customerProperitiesValues.setValue_extra_details(value_extra_details);
            // Appending to the shared values list is enough for an existing adapter, which only
            // needs notifying. Without an adapter, one is created over that list. Without a list,
            // a new list is made, set on the property and given to a new adapter.
            if (customerProperities.getValues() != null) {
                customerProperities.getValues().add(customerProperitiesValues);

                if (adapter != null) {
                    adapter.notifyDataSetChanged();

                } else {
                    adapter = new SelectCustomerPropertiesFieldAdapter(isFromContractor, booking_id, customer_id, customerProperities.getProperty_id(), customerProperities.getValues(), SelectCustomerPropertiesFieldsDialog.this);
                    rv_customer_properties_fields.setAdapter(adapter);
                }
            } else {
                ArrayList<CustomerProperitiesValues> list = new ArrayList<>();
                list.add(customerProperitiesValues);
                customerProperities.setValues(list);
                adapter = new SelectCustomerPropertiesFieldAdapter(isFromContractor, booking_id, customer_id, customerProperities.getProperty_id(), customerProperities.getValues(), SelectCustomerPropertiesFieldsDialog.this);
                rv_customer_properties_fields.setAdapter(adapter);
            }
            // Refreshes the hint, so the first added value turns the "you have no" text into the
            // select hint. Reaching 8 values reveals the search box.
            setHintText();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Replaces the value at position with a rebuilt one, keeping the list order by removing and
     * re-inserting at the same index. The checked state is reset by the same guest rule as for an
     * added value.
     */
    @Override
    public void onEditPropertiesField(int customer_property_id, String customer_property_name, int property_id, int position, String value_extra_details) {
        try {
            CustomerProperitiesValues customerProperitiesValues = new CustomerProperitiesValues();
            customerProperitiesValues.setCustomer_property_id(customer_property_id);
            customerProperitiesValues.setCustomer_property_name(customer_property_name);
            customerProperitiesValues.setProperty_id(property_id);
            customerProperitiesValues.setValue_extra_details(value_extra_details);
            if (CustomerUtils.newBooking.isIs_guest_user()) {
                customerProperitiesValues.setChecked(true);
            } else {
                customerProperitiesValues.setChecked(false);
            }
            // Needs a non-null values list, a valid position and an existing adapter. Otherwise
            // the exception is printed and the list stays as it was before the failing step.
            customerProperities.getValues().remove(position);
            customerProperities.getValues().add(position, customerProperitiesValues);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Left empty, so a selection reported by the adapter triggers nothing here. Done reads the
     * values' checked flags instead.
     */
    @Override
    public void onSelectPropertiesField() {

    }


}
