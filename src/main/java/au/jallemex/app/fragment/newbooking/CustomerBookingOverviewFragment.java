/*
 * Shows the final review step of a booking that earlier steps build up in the shared static
 * Utils.newBooking and Utils.newBookingServicesList, and submits it to the server. newInstance
 * must be used so that setData reads the login user's formats and currency and the stored customer
 * settings before any view exists. onViewCreated then binds the views, sets a default time slot
 * for estimates, and fills each section through the set* methods; refresh re-runs those fillers.
 * Edit links move the host MakeBookingActivity's view pager back to earlier pages, and the
 * properties link fetches choices on a worker thread before opening a dialog. prepareBookingObject
 * turns the shared booking into JSON, and sendObjectToServer posts it as a form on a background
 * thread, storing the returned booking and advancing the host.
 */
package au.jallemex.app.fragment.newbooking;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.newbooking.MakeBookingActivity;
import au.jallemex.app.adapter.bookingdetails.CustomerBookingPropertiesAdapter;
import au.jallemex.app.adapter.newbooking.BookingOverviewServiceAdapter;
import au.jallemex.app.adapter.newbooking.InstructionsImagesAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.CustomerProperities;
import au.jallemex.app.api.respone.CustomerProperitiesValues;
import au.jallemex.app.api.respone.GetAllBookingResponse;
import au.jallemex.app.api.respone.GetCustomerProperties;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.db.table.BookingSelectedProperties;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.app.db.table.ServicesTaxRate;
import au.jallemex.app.dialog.SelectCustomerPropertiesDialog;
import au.jallemex.app.entities.NewBooking;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.app.interfaces.IOnNextClickListener;
import au.jallemex.app.interfaces.OnSaveCustomerProperties;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both IOnNextClickListener callbacks are trivial: the activity-taking variant does nothing and
 * the boolean variant always returns true. All state comes from the Utils statics and the login
 * user, so a fresh instance of this fragment shows whatever those hold when its views are built.
 */
public class CustomerBookingOverviewFragment extends Fragment implements IOnNextClickListener {
    /**
     * Root view stored by onCreateView; onViewCreated looks up every child through this field
     * rather than the view parameter, so the two must refer to the same inflated layout.
     */
    View viewLayout;

    RecyclerView rl_instructions_image;
    TextView tv_date_time_selected, tv_availability_edit, tv_address_selected, tv_address_edit, tv_instructions_choices, tv_instructions_edit, tv_instructions_comment, tv_sub_total, tv_gst, tv_estimate_total, tv_primary_contacts, tv_s_contacts, tv_ss_contacts, tv_properities_edit, tv_no_parking, tv_yes_parking, tv_gst_label, tv_promo, tv_note, tv_total_discount_label, tv_total_discount;
    ViewGroup rl_availability, rl_address, rl_sub_total, rl_properities, rl_price_details;
    /**
     * Prefix for every amount setPrice writes. It is read from the login user in setData and
     * passed through Utils.fromHtml each time it is shown. setCurrency_symbol changes it only for
     * later setPrice calls.
     */
    private String currency_symbol;
    AppCompatEditText ed_promo_code;
    ProgressBar pb_confirm, pb_promo_code, pb_properities_edit;
    TextInputLayout til_promo_code;
    TextView tv_promo_label, tv_payments_edit, tv_contact_edit;
    ViewGroup rl_payments;
    RecyclerView rv_services, rv_properities;
    /**
     * Both formats are built only in setData from the login user's patterns, the date with
     * Locale.ENGLISH and the time with Locale.US. A fragment made with the bare constructor leaves
     * them null, and setAvailability then fails inside its try and only logs.
     */
    private SimpleDateFormat sdfDateFormat;
    private SimpleDateFormat sdfTimeFormat;
    private double vatValue;
    private String vatName;
    TextView tv_edit_service;
    private double discValue;
    ViewGroup rl_free_parking;

    /**
     * Both flags come from the "CUSTOMER_SETTING" preferences in setData. The parking flag
     * defaults to true and the image-forms flag to false when the keys are absent. With a null
     * context neither is read, so both keep Java's false.
     */
    boolean isShow_free_parking;
    boolean isUpload_image_forms;

    /**
     * Written by setPrice: the service total after tax is added (when prices are not
     * tax-inclusive) and before any promo amount is subtracted.
     */
    double subTotalBeforeGSTAdded;
    double total;

    /**
     * Starts as an empty list of its own. setServices then points it at the very list object held
     * in Utils.newBookingServicesList, so the price and free-service checks see later changes to
     * that list without copying. While it is still empty, checkIsFreeService returns true.
     */
    ArrayList<NewBookingServices> mDataSet = new ArrayList<>();
    /**
     * True from the start of prepareBookingObject until the send thread finishes or the JSON build
     * fails. It is public so the host can read it while a submission is in flight.
     */
    public boolean isConfirm = false;


    /**
     * The framework calls this no-argument constructor when it re-creates the fragment; that path
     * skips setData, so formats, currency and setting flags stay at their defaults.
     */
    public CustomerBookingOverviewFragment() {
    }

    /**
     * The only shown way to get a fully set-up instance: setData runs right away, before the
     * fragment is attached, with the given context used only to open preferences.
     */
    public static CustomerBookingOverviewFragment newInstance(Context context) {
        CustomerBookingOverviewFragment fragment = new CustomerBookingOverviewFragment();
        fragment.setData(context);
        return fragment;
    }

    /**
     * Requires MainApplication.getLoginUser() to be non-null, because nothing here guards or
     * catches. discValue is reset to zero on every call.
     */
    private void setData(Context context) {
        currency_symbol = MainApplication.getLoginUser().getCurrency_symbol();
        vatName = MainApplication.getLoginUser().getVatName();
        vatValue = MainApplication.getLoginUser().getVatValue();
        discValue = 0;

        String date_format = MainApplication.getLoginUser().getDate_format();
        String time_format = MainApplication.getLoginUser().getTime_format();
        sdfDateFormat = new SimpleDateFormat(date_format, Locale.ENGLISH);
        sdfTimeFormat = new SimpleDateFormat(time_format, Locale.US);

        // Without a context the two setting flags keep false, which hides the parking row and the
        // instructions edit link later in setInstructions.
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
            isShow_free_parking = pref.getBoolean("show_free_parking", true);
            isUpload_image_forms = pref.getBoolean("upload_image_forms", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment manager attaches the returned
        // view itself.
        viewLayout = inflater.inflate(R.layout.customer_fragment_booking_overview, container, false);
        return viewLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Process-wide AppCompat switch that lets vector drawables load from resources on older
        // platforms; it is set before any view in this layout draws.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Hardware acceleration is applied to the last recorded activity's window, not necessarily
        // this fragment's host; it is skipped when no activity is recorded.
        if (MainApplication.sLastActivity != null) {
            Utils.setHardwareAcceleratedON(MainApplication.sLastActivity.getWindow());
        }

        // Every later method writes to these fields, so this binding must finish before the
        // section fillers below run.
        tv_date_time_selected = viewLayout.findViewById(R.id.tv_date_time_selected);
        tv_address_selected = viewLayout.findViewById(R.id.tv_address_selected);
        tv_instructions_choices = viewLayout.findViewById(R.id.tv_instructions_choices);
        tv_instructions_comment = viewLayout.findViewById(R.id.tv_instructions_comment);
        tv_sub_total = viewLayout.findViewById(R.id.tv_sub_total);
        tv_gst = viewLayout.findViewById(R.id.tv_gst);
        tv_estimate_total = viewLayout.findViewById(R.id.tv_estimate_total);
        ed_promo_code = viewLayout.findViewById(R.id.ed_promo_code);
        tv_primary_contacts = viewLayout.findViewById(R.id.tv_primary_contacts);
        tv_s_contacts = viewLayout.findViewById(R.id.tv_s_contacts);
        tv_ss_contacts = viewLayout.findViewById(R.id.tv_ss_contacts);
        rv_services = viewLayout.findViewById(R.id.rv_services);
        rl_instructions_image = viewLayout.findViewById(R.id.rl_instructions_image);
        tv_gst_label = viewLayout.findViewById(R.id.tv_gst_label);

        til_promo_code = viewLayout.findViewById(R.id.til_promo_code);
        tv_promo_label = viewLayout.findViewById(R.id.tv_promo_label);
        tv_promo = viewLayout.findViewById(R.id.tv_promo);
        pb_confirm = viewLayout.findViewById(R.id.pb_confirm);
        pb_promo_code = viewLayout.findViewById(R.id.pb_promo_code);

        tv_total_discount_label = viewLayout.findViewById(R.id.tv_total_discount_label);
        tv_total_discount = viewLayout.findViewById(R.id.tv_total_discount);

        rl_payments = viewLayout.findViewById(R.id.rl_payments);

        rl_sub_total = viewLayout.findViewById(R.id.rl_sub_total);
        rl_price_details = viewLayout.findViewById(R.id.rl_price_details);

        tv_availability_edit = viewLayout.findViewById(R.id.tv_availability_edit);
        tv_address_edit = viewLayout.findViewById(R.id.tv_address_edit);
        tv_instructions_edit = viewLayout.findViewById(R.id.tv_instructions_edit);
        tv_contact_edit = viewLayout.findViewById(R.id.tv_contact_edit);
        tv_payments_edit = viewLayout.findViewById(R.id.tv_payments_edit);

        rl_properities = viewLayout.findViewById(R.id.rl_properities);
        rv_properities = viewLayout.findViewById(R.id.rv_properities);
        tv_properities_edit = viewLayout.findViewById(R.id.tv_properities_edit);
        pb_properities_edit = viewLayout.findViewById(R.id.pb_properities_edit);

        rl_availability = viewLayout.findViewById(R.id.rl_availability);
        rl_address = viewLayout.findViewById(R.id.rl_address);
        tv_edit_service = viewLayout.findViewById(R.id.tv_edit_service);

        rl_free_parking = viewLayout.findViewById(R.id.rl_free_parking);
        tv_no_parking = viewLayout.findViewById(R.id.tv_no_parking);
        tv_yes_parking = viewLayout.findViewById(R.id.tv_yes_parking);
        tv_note = viewLayout.findViewById(R.id.tv_note);

        // Payments, promo entry and the contact edit link are always hidden on this screen;
        // setPrice keeps the promo label and value hidden as well.
        rl_payments.setVisibility(View.GONE);
        til_promo_code.setVisibility(View.GONE);
        tv_promo_label.setVisibility(View.GONE);
        tv_payments_edit.setVisibility(View.GONE);

        tv_contact_edit.setVisibility(View.GONE);

        // The discount row starts visible; setPrice hides it again when the summed service
        // discount is zero or billing info is not shown.
        tv_total_discount_label.setVisibility(View.VISIBLE);
        tv_total_discount.setVisibility(View.VISIBLE);

        // Estimates get a default three-hour slot starting now
        if (Utils.newBooking.getIsBookingInvoiceEstimate().equalsIgnoreCase("estimate")) {
            // Seconds and milliseconds are cleared so both ends fall on whole minutes. For
            // example, 10:15:42.500 gives a start of 10:15:00.000 and an end of 13:15:00.000 after
            // adding three hours.
            Calendar calendar_now = Calendar.getInstance();
            calendar_now.set(Calendar.SECOND, 0);
            calendar_now.set(Calendar.MILLISECOND, 0);
            Calendar calendar_plus_3 = Calendar.getInstance();
            calendar_plus_3.set(Calendar.SECOND, 0);
            calendar_plus_3.set(Calendar.MILLISECOND, 0);
            calendar_plus_3.add(Calendar.HOUR_OF_DAY, 3);

            long timeInMillis_now = calendar_now.getTimeInMillis();
            long timeInMillis_plus_3 = calendar_plus_3.getTimeInMillis();
            // This overwrites whatever start and end the shared booking held, and the availability
            // row is hidden because no slot was picked for an estimate.
            Utils.newBooking.setStartTime(timeInMillis_now);
            Utils.newBooking.setEndTime(timeInMillis_plus_3);
            rl_availability.setVisibility(View.GONE);
        } else {
            // Any item type other than "estimate" (compared ignoring case) keeps the chosen slot
            // and shows it through setAvailability.
            rl_availability.setVisibility(View.VISIBLE);
            setAvailability();
        }
        // setServices has to run before setPrice because setPrice totals mDataSet, which
        // setServices points at the current service list; with the order reversed the first price
        // pass would see an empty list and hide the price rows as free.
        setAddress();
        setInstructions();
        setPrimaryContacts();
        setServices();

        setProperities();

        // Zero means no promo amount is subtracted from the total.
        setPrice(0);

        // Each edit link moves the host's view pager to the page index that getFragmentPosition
        // returns for the given name. Nothing happens if the fragment is detached or hosted by
        // another activity type.
        tv_availability_edit.setOnClickListener(view1 -> {
            if (getActivity() == null) return;
            if (getActivity() instanceof MakeBookingActivity) {
                ((MakeBookingActivity) getActivity()).view_pager.setCurrentItem(((MakeBookingActivity) getActivity()).getFragmentPosition("CustomerAvailabilityFragment"));
            }
        });

        tv_address_edit.setOnClickListener(view1 -> {
            if (getActivity() == null) return;
            if (getActivity() instanceof MakeBookingActivity) {
                ((MakeBookingActivity) getActivity()).view_pager.setCurrentItem(((MakeBookingActivity) getActivity()).getFragmentPosition("CustomerLocationFragment"));
            }
        });

        tv_instructions_edit.setOnClickListener(view1 -> {
            if (getActivity() == null) return;
            if (getActivity() instanceof MakeBookingActivity) {
                ((MakeBookingActivity) getActivity()).view_pager.setCurrentItem(((MakeBookingActivity) getActivity()).getFragmentPosition("CustomerInstructionsFragment"));
            }
        });

        tv_edit_service.setOnClickListener(view1 -> {
            if (getActivity() == null) return;
            if (getActivity() instanceof MakeBookingActivity) {
                ((MakeBookingActivity) getActivity()).view_pager.setCurrentItem(((MakeBookingActivity) getActivity()).getFragmentPosition("ConfirmServicesFragment"));
            }
        });

        // The lookup runs on a new thread because RequestWrapper.getCustomerProperties is called
        // directly and blocks. All view changes are posted through MainApplication.sLastActivity,
        // so they are skipped when no activity is recorded.
        tv_properities_edit.setOnClickListener(view1 -> {
            try {
                new Thread(() -> {
                    // When offline only the no-connection message is shown; the spinner was never
                    // switched on, so the link stays visible.
                    if (MainApplication.isConnected) {
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(() -> {
                                // The spinner replaces the link while the request runs, which
                                // keeps a second tap from starting another fetch until the restore
                                // step below.
                                pb_properities_edit.setVisibility(View.VISIBLE);
                                tv_properities_edit.setVisibility(View.GONE);
                            });
                        }

                        // Uses the customer id from Utils.response and the login user's token. The
                        // dialog opens only for a successful, non-empty reply; any other reply
                        // just restores the link.
                        GetCustomerProperties customerProperties = RequestWrapper.getCustomerProperties("contractor", MainApplication.getLoginUser().getAccess_token(), Utils.response.getCustomerId(), 0);
                        if (customerProperties != null && customerProperties.isSuccess() && customerProperties.getCustomerProperities() != null && !customerProperties.getCustomerProperities().isEmpty()) {
                            // Gathers the ids of every value already chosen on the booking so the
                            // fresh list can be pre-ticked. For example, booked values 4 and 9
                            // against server values 4, 7 and 9 give ticks on 4 and 9 and none on
                            // 7.
                            final ArrayList<Integer> selectList = new ArrayList<>();

                            if (Utils.newBooking.getCustomerProperities() != null && !Utils.newBooking.getCustomerProperities().isEmpty()) {
                                for (int index = 0; index < Utils.newBooking.getCustomerProperities().size(); index++) {
                                    if (Utils.newBooking.getCustomerProperities().get(index).getValues() != null && !Utils.newBooking.getCustomerProperities().get(index).getValues().isEmpty()) {
                                        for (int index_value = 0; index_value < Utils.newBooking.getCustomerProperities().get(index).getValues().size(); index_value++) {
                                            selectList.add(Utils.newBooking.getCustomerProperities().get(index).getValues().get(index_value).getCustomer_property_id());
                                        }
                                    }
                                }
                            }

                            // Name, id and every value are copied into new objects, each with its
                            // checked state set from selectList, and these copies are what the
                            // dialog receives.
                            ArrayList<CustomerProperities> arrayList = new ArrayList<>();
                            if (customerProperties.getCustomerProperities() != null && !customerProperties.getCustomerProperities().isEmpty()) {
                                for (int index = 0; index < customerProperties.getCustomerProperities().size(); index++) {
                                    CustomerProperities customerProperities = new CustomerProperities();
                                    customerProperities.setProperty_name(customerProperties.getCustomerProperities().get(index).getProperty_name());
                                    customerProperities.setProperty_id(customerProperties.getCustomerProperities().get(index).getProperty_id());
                                    customerProperities.setValues(new ArrayList<>());

                                    if (customerProperties.getCustomerProperities().get(index).getValues() != null && !customerProperties.getCustomerProperities().get(index).getValues().isEmpty()) {
                                        for (int index_value = 0; index_value < customerProperties.getCustomerProperities().get(index).getValues().size(); index_value++) {
                                            CustomerProperitiesValues values = new CustomerProperitiesValues();
                                            if (selectList.contains(customerProperties.getCustomerProperities().get(index).getValues().get(index_value).getCustomer_property_id())) {
                                                values.setChecked(true);
                                            } else {
                                                values.setChecked(false);
                                            }
                                            values.setCustomer_property_id(customerProperties.getCustomerProperities().get(index).getValues().get(index_value).getCustomer_property_id());
                                            values.setCustomer_property_name(customerProperties.getCustomerProperities().get(index).getValues().get(index_value).getCustomer_property_name());
                                            // Extra details are copied only when non-null and not
                                            // blank after trimming; otherwise the copy keeps
                                            // whatever its constructor leaves.
                                            if (customerProperties.getCustomerProperities().get(index).getValues().get(index_value).getValue_extra_details() != null && !customerProperties.getCustomerProperities().get(index).getValues().get(index_value).getValue_extra_details().trim().equalsIgnoreCase("")) {
                                                values.setValue_extra_details(customerProperties.getCustomerProperities().get(index).getValues().get(index_value).getValue_extra_details());
                                            }
                                            customerProperities.getValues().add(values);
                                        }
                                    }
                                    arrayList.add(customerProperities);
                                }
                            }

                            // The dialog is shown from the UI thread on the last activity's
                            // fragment manager. onSuccess rebuilds the properties section from
                            // Utils.newBooking; the other two callbacks are left empty for this
                            // flow.
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(() -> {
                                    try {
                                        SelectCustomerPropertiesDialog.getInstance(true, 0, Utils.response.getCustomerId(), arrayList, new OnSaveCustomerProperties() {
                                            @Override
                                            public void onSuccess() {
                                                setProperities();
                                            }

                                            @Override
                                            public void onEditFromBookingDetails(int customerAddressId, String customerAddressName, int propertyTypeId, int cityId) {

                                            }

                                            @Override
                                            public void onSuccessFromBooking(Booking booking) {

                                            }
                                        }).show(MainApplication.sLastActivity.getSupportFragmentManager(), "SelectCustomerPropertiesDialog");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                });
                            }
                        }

                        // Runs after any server reply, successful or not, so the link always comes
                        // back once the request ends.
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(() -> {
                                pb_properities_edit.setVisibility(View.GONE);
                                tv_properities_edit.setVisibility(View.VISIBLE);
                            });
                        }
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        });

    }

    /**
     * Builds one row per booked property, with its value names joined by ", ". For example, values
     * "Dog" and "Cat" give "Dog, Cat". A property with no values still gets a row, with no value
     * set. The whole section is hidden when the booking has no properties.
     */
    private void setProperities() {
        try {
            if (Utils.newBooking.getCustomerProperities() == null || Utils.newBooking.getCustomerProperities().isEmpty()) {
                rl_properities.setVisibility(View.GONE);
                return;
            }

            rl_properities.setVisibility(View.VISIBLE);
            ArrayList<BookingSelectedProperties> arrayList = new ArrayList<>();
            for (int index = 0; index < Utils.newBooking.getCustomerProperities().size(); index++) {
                BookingSelectedProperties properties = new BookingSelectedProperties();
                properties.setName(Utils.newBooking.getCustomerProperities().get(index).getProperty_name());

                if (Utils.newBooking.getCustomerProperities().get(index).getValues() != null && !Utils.newBooking.getCustomerProperities().get(index).getValues().isEmpty()) {
                    StringBuilder builder = new StringBuilder();
                    for (int index_value = 0; index_value < Utils.newBooking.getCustomerProperities().get(index).getValues().size(); index_value++) {
                        builder.append(Utils.newBooking.getCustomerProperities().get(index).getValues().get(index_value).getCustomer_property_name());

                        // A separator follows every value except the last, so three values give
                        // two separators.
                        if (Utils.newBooking.getCustomerProperities().get(index).getValues().size() - 1 != index_value) {
                            builder.append(", ");
                        }
                    }
                    properties.setValue(builder.toString());
                }

                arrayList.add(properties);
            }

            if (!arrayList.isEmpty()) {
                // A new layout manager and adapter are set on every call, so each call fully
                // replaces the rows shown before.
                rv_properities.setLayoutManager(new LinearLayoutManager(getActivity()));
                CustomerBookingPropertiesAdapter adapter = new CustomerBookingPropertiesAdapter(getActivity(), arrayList, Utils.response.getCustomerId(), 0, true, null);
                rv_properities.setAdapter(adapter);
            } else {
                rl_properities.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Line one is the start's date; line two is the start and end times joined by " - ". Only the
     * start's date is shown, so a slot ending on a later day still shows a single date. Virtual
     * work adds the booking's timezone in parentheses as a third line.
     */
    private void setAvailability() {
        try {
            Calendar calendar_start = Calendar.getInstance();
            calendar_start.setTimeInMillis(Utils.newBooking.getStartTime());
            Calendar calendar_end = Calendar.getInstance();
            calendar_end.setTimeInMillis(Utils.newBooking.getEndTime());

            StringBuilder builder = new StringBuilder();
            builder.append(sdfDateFormat.format(calendar_start.getTime())).append("\n");
            builder.append(sdfTimeFormat.format(calendar_start.getTime()))
                    .append(" - ").append(sdfTimeFormat.format(calendar_end.getTime()));
            if (Utils.newBooking.getWork_type() != null && Utils.newBooking.getWork_type() == NewBooking.WorkType.virtual) {
                builder.append("\n").append("(").append(Utils.newBooking.getTimezone()).append(")");
            }
            tv_date_time_selected.setText(builder);

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Virtual work hides the address block. Otherwise each address is built from its non-blank
     * parts in a fixed order: unit, street number, street, suburb, postcode, state. The unit is
     * followed by ", " and every other part by a space. For example, "3", "12", "Main St",
     * "Northside", "2000" and a state give "3, 12 Main St Northside 2000 " plus the state and a
     * trailing space.
     */
    private void setAddress() {
        try {
            if (Utils.newBooking.getWork_type() != null && Utils.newBooking.getWork_type() == NewBooking.WorkType.virtual) {
                rl_address.setVisibility(View.GONE);
            } else {
                rl_address.setVisibility(View.VISIBLE);
                List<BookingAddress> bookingAddresses = Utils.newBooking.getBookingAddresses();
                // With no addresses the text view keeps whatever text it already had.
                if (bookingAddresses != null && !bookingAddresses.isEmpty()) {
                    StringBuilder address = new StringBuilder();
                    for (int index = 0; index < bookingAddresses.size(); index++) {
                        StringBuilder addressStr = new StringBuilder();
                        if (bookingAddresses.get(index).getUnit_lot_number() != null && !bookingAddresses.get(index).getUnit_lot_number().trim().equalsIgnoreCase("")) {
                            addressStr.append(bookingAddresses.get(index).getUnit_lot_number()).append(", ");
                        }
                        if (bookingAddresses.get(index).getStreet_number() != null && !bookingAddresses.get(index).getStreet_number().trim().equalsIgnoreCase("")) {
                            addressStr.append(bookingAddresses.get(index).getStreet_number()).append(" ");
                        }
                        if (bookingAddresses.get(index).getStreet_address() != null && !bookingAddresses.get(index).getStreet_address().trim().equalsIgnoreCase("")) {
                            addressStr.append(bookingAddresses.get(index).getStreet_address()).append(" ");
                        }
                        if (bookingAddresses.get(index).getSuburb() != null && !bookingAddresses.get(index).getSuburb().trim().equalsIgnoreCase("")) {
                            addressStr.append(bookingAddresses.get(index).getSuburb()).append(" ");
                        }
                        if (bookingAddresses.get(index).getPostcode() != null && !bookingAddresses.get(index).getPostcode().trim().equalsIgnoreCase("")) {
                            addressStr.append(bookingAddresses.get(index).getPostcode()).append(" ");
                        }
                        if (bookingAddresses.get(index).getState() != null && !bookingAddresses.get(index).getState().trim().equalsIgnoreCase("")) {
                            addressStr.append(bookingAddresses.get(index).getState()).append(" ");
                        }

                        address.append(addressStr.toString());
                        // size minus index equals one only for the last address, so addresses are
                        // separated by a blank line with none after the final one.
                        if (bookingAddresses.size() - index != 1) {
                            address.append("\n\n");
                        }
                    }
                    tv_address_selected.setText(address.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Makes the yes/no parking pair behave like radio buttons. Both are reset to unselected with
     * gray text and a gray border, and then only the given view is marked selected with white text
     * and the blue background. Colors and drawables are resolved through the application context.
     */
    private void setEnableButton(TextView v) {
        try {
            tv_yes_parking.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_666));
            tv_no_parking.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_666));
            tv_yes_parking.setSelected(false);
            tv_no_parking.setSelected(false);
            tv_yes_parking.setBackground(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.btn_gray_border));
            tv_no_parking.setBackground(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.btn_gray_border));

            v.setSelected(true);
            v.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.white));
            v.setBackground(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.btn_bule_selected));
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Reuses the dialog_change_bio layout with a note title and hint, prefilled from the booking's
     * current note. Save writes the field's text into Utils.newBooking and refreshes tv_note only
     * when the text is non-empty, so saving an empty note stores "" while tv_note keeps its
     * earlier text.
     */
    private void leaveNoteDialog() {
        try {
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            final View dialogView = View.inflate(getActivity(), R.layout.dialog_change_bio, null);
            final EditText ed_bio = dialogView.findViewById(R.id.ed_bio);
            final TextView tv_save = dialogView.findViewById(R.id.tv_save);
            final TextView tv_cancel = dialogView.findViewById(R.id.tv_cancel);
            final TextView tv_title = dialogView.findViewById(R.id.tv_title);

            tv_title.setText(getString(R.string.leave_a_note));
            ed_bio.setHint(getString(R.string.anything_you_like_us_to_know));

            final AlertDialog dialog = dialogBuilder.create();
            dialog.setView(dialogView);

            // Focus and the keyboard are requested before show so that the keyboard comes up with
            // the dialog.
            ed_bio.requestFocus();
            Utils.showMyKeyboard();

            if (Utils.newBooking.getInstructions_note() != null && !Utils.newBooking.getInstructions_note().equalsIgnoreCase("")) {
                ed_bio.setText(Utils.fromHtml(Utils.newBooking.getInstructions_note()));
            }

            tv_cancel.setOnClickListener(view -> {
                try {
                    Utils.hideMyKeyboard(view);
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            tv_save.setOnClickListener(view -> {
                try {
                    Utils.hideMyKeyboard(view);
                    String desStr = ed_bio.getText().toString();
                    Utils.newBooking.setInstructions_note(desStr);
                    if (Utils.newBooking.getInstructions_note() != null && !Utils.newBooking.getInstructions_note().equalsIgnoreCase("")) {
                        tv_note.setText(Utils.fromHtml(Utils.newBooking.getInstructions_note()));
                    }
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void setInstructions() {
        try {
            // The instructions edit link appears only when the image-forms setting is on; setData
            // leaves it off by default.
            if (isUpload_image_forms) {
                tv_instructions_edit.setVisibility(View.VISIBLE);
            } else {
                tv_instructions_edit.setVisibility(View.GONE);
            }

            // With the parking setting on, the pair starts from the booking's current flag, and
            // each tap updates both the look and Utils.newBooking, so the choice is kept without a
            // separate save step.
            if (isShow_free_parking) {
                rl_free_parking.setVisibility(View.VISIBLE);

                if (Utils.newBooking.is_free_parking()) {
                    tv_yes_parking.setSelected(true);
                    setEnableButton(tv_yes_parking);
                } else {
                    tv_no_parking.setSelected(true);
                    setEnableButton(tv_no_parking);
                }

                tv_yes_parking.setOnClickListener(v -> {
                    setEnableButton(tv_yes_parking);
                    Utils.newBooking.setIs_free_parking(true);
                });

                tv_no_parking.setOnClickListener(v -> {
                    setEnableButton(tv_no_parking);
                    Utils.newBooking.setIs_free_parking(false);
                });

            } else {
                rl_free_parking.setVisibility(View.GONE);
            }

            // The note row opens the note dialog; its text is set here only when a non-empty note
            // exists, otherwise the layout's own text stays.
            tv_note.setOnClickListener(v -> leaveNoteDialog());
            if (Utils.newBooking.getInstructions_note() != null && !Utils.newBooking.getInstructions_note().equalsIgnoreCase("")) {
                tv_note.setText(Utils.fromHtml(Utils.newBooking.getInstructions_note()));
            }

            // Temp image paths from every service are combined in service order into one
            // horizontal strip, which is hidden when no service has any images.
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
            rl_instructions_image.setLayoutManager(linearLayoutManager);
            ArrayList<String> tempImagesPath = new ArrayList<>();

            for (NewBookingServices service : Utils.newBookingServicesList) {
                tempImagesPath.addAll(service.getTempImagesPath());
            }
            if (!tempImagesPath.isEmpty()) {
                rl_instructions_image.setVisibility(View.VISIBLE);
                InstructionsImagesAdapter adp = new InstructionsImagesAdapter(tempImagesPath, getActivity());
                rl_instructions_image.setAdapter(adp);
            } else {
                rl_instructions_image.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The name line is first name, a space, then last name; a null part appears as "null", since
     * StringBuilder appends it that way. A business name is added only for the "Commercial"
     * contact type, compared ignoring case. Then up to three mobiles, three phones and three
     * emails follow, one per line, each skipped when null or empty; numbers pass through
     * Utils.fixViewMobilePhoneNumberString.
     */
    private void setPrimaryContacts() {
        try {
            StringBuilder builder = new StringBuilder();
            builder.append(Utils.newBooking.getFirstName()).append(" ").append(Utils.newBooking.getLastName());

            if (Utils.newBooking.getContactType() != null && Utils.newBooking.getContactType().equalsIgnoreCase("Commercial")) {
                if (Utils.newBooking.getBusinessName() != null && !Utils.newBooking.getBusinessName().equalsIgnoreCase("")) {
                    builder.append("\n").append(Utils.newBooking.getBusinessName());
                }
            }

            if (Utils.newBooking.getMobile1() != null && !Utils.newBooking.getMobile1().equalsIgnoreCase("")) {
                builder.append("\n").append(Utils.fixViewMobilePhoneNumberString(Utils.newBooking.getMobile1()));
            }
            if (Utils.newBooking.getMobile2() != null && !Utils.newBooking.getMobile2().equalsIgnoreCase("")) {
                builder.append("\n").append(Utils.fixViewMobilePhoneNumberString(Utils.newBooking.getMobile2()));
            }
            if (Utils.newBooking.getMobile3() != null && !Utils.newBooking.getMobile3().equalsIgnoreCase("")) {
                builder.append("\n").append(Utils.fixViewMobilePhoneNumberString(Utils.newBooking.getMobile3()));
            }

            if (Utils.newBooking.getPhone1() != null && !Utils.newBooking.getPhone1().equalsIgnoreCase("")) {
                builder.append("\n").append(Utils.fixViewMobilePhoneNumberString(Utils.newBooking.getPhone1()));
            }
            if (Utils.newBooking.getPhone2() != null && !Utils.newBooking.getPhone2().equalsIgnoreCase("")) {
                builder.append("\n").append(Utils.fixViewMobilePhoneNumberString(Utils.newBooking.getPhone2()));
            }
            if (Utils.newBooking.getPhone3() != null && !Utils.newBooking.getPhone3().equalsIgnoreCase("")) {
                builder.append("\n").append(Utils.fixViewMobilePhoneNumberString(Utils.newBooking.getPhone3()));
            }

            if (Utils.newBooking.getEmail1() != null && !Utils.newBooking.getEmail1().equalsIgnoreCase("")) {
                builder.append("\n").append(Utils.newBooking.getEmail1());
            }
            if (Utils.newBooking.getEmail2() != null && !Utils.newBooking.getEmail2().equalsIgnoreCase("")) {
                builder.append("\n").append(Utils.newBooking.getEmail2());
            }
            if (Utils.newBooking.getEmail3() != null && !Utils.newBooking.getEmail3().equalsIgnoreCase("")) {
                builder.append("\n").append(Utils.newBooking.getEmail3());
            }

            tv_primary_contacts.setText(builder.toString());
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Builds a block of s-prefixed contact details in the same layout as the primary one: name
     * line, then non-empty mobiles, phones and emails, one per line. The view is shown with that
     * text, hidden again if the text is blank after trimming, and also hidden when the guard fails
     * or any exception occurs.
     */
    private void setSContacts() {
        try {
            if (Utils.newBooking.getFirstName() != null) {
                StringBuilder builder = new StringBuilder();
                builder.append(Utils.newBooking.getsFirstName()).append(" ").append(Utils.newBooking.getsLastName());

                if (Utils.newBooking.getsMobile1() != null && !Utils.newBooking.getsMobile1().equalsIgnoreCase("")) {
                    builder.append("\n").append(Utils.fixViewMobilePhoneNumberString(Utils.newBooking.getsMobile1()));
                }
                if (Utils.newBooking.getsMobile2() != null && !Utils.newBooking.getsMobile2().equalsIgnoreCase("")) {
                    builder.append("\n").append(Utils.fixViewMobilePhoneNumberString(Utils.newBooking.getsMobile2()));
                }
                if (Utils.newBooking.getsMobile3() != null && !Utils.newBooking.getsMobile3().equalsIgnoreCase("")) {
                    builder.append("\n").append(Utils.fixViewMobilePhoneNumberString(Utils.newBooking.getsMobile3()));
                }

                if (Utils.newBooking.getsPhone1() != null && !Utils.newBooking.getsPhone1().equalsIgnoreCase("")) {
                    builder.append("\n").append(Utils.fixViewMobilePhoneNumberString(Utils.newBooking.getsPhone1()));
                }
                if (Utils.newBooking.getsPhone2() != null && !Utils.newBooking.getsPhone2().equalsIgnoreCase("")) {
                    builder.append("\n").append(Utils.fixViewMobilePhoneNumberString(Utils.newBooking.getsPhone2()));
                }
                if (Utils.newBooking.getsPhone3() != null && !Utils.newBooking.getsPhone3().equalsIgnoreCase("")) {
                    builder.append("\n").append(Utils.fixViewMobilePhoneNumberString(Utils.newBooking.getsPhone3()));
                }

                if (Utils.newBooking.getsEmail1() != null && !Utils.newBooking.getsEmail1().equalsIgnoreCase("")) {
                    builder.append("\n").append(Utils.newBooking.getsEmail1());
                }
                if (Utils.newBooking.getsEmail2() != null && !Utils.newBooking.getsEmail2().equalsIgnoreCase("")) {
                    builder.append("\n").append(Utils.newBooking.getsEmail2());
                }
                if (Utils.newBooking.getsEmail3() != null && !Utils.newBooking.getsEmail3().equalsIgnoreCase("")) {
                    builder.append("\n").append(Utils.newBooking.getsEmail3());
                }

                tv_s_contacts.setVisibility(View.VISIBLE);
                tv_s_contacts.setText(builder.toString());

                if (builder.toString().trim().equalsIgnoreCase("")) {
                    tv_s_contacts.setVisibility(View.GONE);
                }
            } else {
                tv_s_contacts.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            tv_s_contacts.setVisibility(View.GONE);
        }
    }

    /**
     * Same block layout from the Ss-prefixed fields, guarded by getSsFirstName being non-null. The
     * view is hidden when that is null, when the built text is blank after trimming, or on any
     * exception.
     */
    private void setSsContacts() {
        try {
            if (Utils.newBooking.getSsFirstName() != null) {
                StringBuilder builder = new StringBuilder();
                builder.append(Utils.newBooking.getSsFirstName()).append(" ").append(Utils.newBooking.getSsLastName());

                if (Utils.newBooking.getSsMobile1() != null && !Utils.newBooking.getSsMobile1().equalsIgnoreCase("")) {
                    builder.append("\n").append(Utils.fixViewMobilePhoneNumberString(Utils.newBooking.getSsMobile1()));
                }
                if (Utils.newBooking.getSsMobile2() != null && !Utils.newBooking.getSsMobile2().equalsIgnoreCase("")) {
                    builder.append("\n").append(Utils.fixViewMobilePhoneNumberString(Utils.newBooking.getSsMobile2()));
                }
                if (Utils.newBooking.getSsMobile3() != null && !Utils.newBooking.getSsMobile3().equalsIgnoreCase("")) {
                    builder.append("\n").append(Utils.newBooking.getSsMobile3());
                }

                if (Utils.newBooking.getSsPhone1() != null && !Utils.newBooking.getSsPhone1().equalsIgnoreCase("")) {
                    builder.append("\n").append(Utils.fixViewMobilePhoneNumberString(Utils.newBooking.getSsPhone1()));
                }
                if (Utils.newBooking.getSsPhone2() != null && !Utils.newBooking.getSsPhone2().equalsIgnoreCase("")) {
                    builder.append("\n").append(Utils.fixViewMobilePhoneNumberString(Utils.newBooking.getSsPhone2()));
                }
                if (Utils.newBooking.getSsPhone3() != null && !Utils.newBooking.getSsPhone3().equalsIgnoreCase("")) {
                    builder.append("\n").append(Utils.fixViewMobilePhoneNumberString(Utils.newBooking.getSsPhone3()));
                }

                if (Utils.newBooking.getSsEmail1() != null && !Utils.newBooking.getSsEmail1().equalsIgnoreCase("")) {
                    builder.append("\n").append(Utils.newBooking.getSsEmail1());
                }
                if (Utils.newBooking.getSsEmail2() != null && !Utils.newBooking.getSsEmail2().equalsIgnoreCase("")) {
                    builder.append("\n").append(Utils.newBooking.getsEmail2());
                }
                if (Utils.newBooking.getSsEmail3() != null && !Utils.newBooking.getSsEmail3().equalsIgnoreCase("")) {
                    builder.append("\n").append(Utils.newBooking.getSsEmail3());
                }
                tv_ss_contacts.setVisibility(View.VISIBLE);
                tv_ss_contacts.setText(builder.toString());

                if (builder.toString().trim().equalsIgnoreCase("")) {
                    tv_ss_contacts.setVisibility(View.GONE);
                }
            } else {
                tv_ss_contacts.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            tv_ss_contacts.setVisibility(View.GONE);
        }
    }

    /**
     * Points mDataSet at the shared Utils.newBookingServicesList object itself, with no copy, so
     * setPrice and checkIsFreeService total exactly what the adapter shows. The adapter is given
     * this fragment.
     */
    private void setServices() {
        try {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
            rv_services.setLayoutManager(linearLayoutManager);

            mDataSet = Utils.newBookingServicesList;
            BookingOverviewServiceAdapter adp = new BookingOverviewServiceAdapter(mDataSet, CustomerBookingOverviewFragment.this);
            rv_services.setAdapter(adp);

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The argument is a promo amount subtracted after tax; the shown callers pass zero. Price rows
     * appear only when the login user allows billing info and at least one service is not free.
     * Otherwise they are hidden, and the host's total is cleared only in the billing-off case.
     */
    public void setPrice(double subTotal_DISCOUNT_PROMO) {
        try {
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                boolean isFreeService = checkIsFreeService();
                if (!isFreeService) {
                    ArrayList<Double> tax_rates = new ArrayList<>();
                    ArrayList<ServicesTaxRate> final_tax_rates = new ArrayList<>();

                    rl_sub_total.setVisibility(View.VISIBLE);
                    rl_price_details.setVisibility(View.VISIBLE);

                    double total = 0;
                    double total_discount = 0;

                    // Sums each service's subtotal and temp discount and collects each distinct
                    // tax rate once. A rate is kept only when its int cast is non-zero, so a rate
                    // such as 0.5 truncates to 0 and is left out along with zero.
                    for (int i = 0; i < mDataSet.size(); i++) {
                        total = total + mDataSet.get(i).getSubTotal();
                        total_discount = total_discount + mDataSet.get(i).getTempTotalDiscount();

                        if (((int) mDataSet.get(i).getTaxRate().getTaxRateValue()) != 0) {
                            if (!tax_rates.contains(mDataSet.get(i).getTaxRate().getTaxRateValue())) {
                                tax_rates.add(mDataSet.get(i).getTaxRate().getTaxRateValue());
                            }
                        }
                    }

                    // For each kept rate, adds up the service_tax of the services with exactly
                    // that rate. For example, services at 10% with tax 10 and 5 plus one at 0%
                    // give a single 10% entry of 15.
                    for (int i = 0; i < tax_rates.size(); i++) {
                        double taxValue = 0;
                        for (int j = 0; j < mDataSet.size(); j++) {
                            if (tax_rates.get(i) == mDataSet.get(j).getTaxRate().getTaxRateValue()) {
                                taxValue = taxValue + mDataSet.get(j).getTaxRate().getService_tax();
                            }
                        }
                        ServicesTaxRate serviceTaxRate = new ServicesTaxRate();
                        serviceTaxRate.setTaxRateValue(tax_rates.get(i));
                        serviceTaxRate.setService_tax(taxValue);
                        final_tax_rates.add(serviceTaxRate);
                    }

                    StringBuilder gstTxt = new StringBuilder();
                    StringBuilder gstTxtPrice = new StringBuilder();

                    // The label wording depends on whether the login user's prices already include
                    // tax; the same wording is repeated on every rate line.
                    String includeTax = "";
                    if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isInclude_tax()) {
                        includeTax = getString(R.string.include_tax);
                    } else {
                        includeTax = getString(R.string.total_tax_with);
                    }

                    double service_tax_all = 0;
                    for (int i = 0; i < final_tax_rates.size(); i++) {
                        // One label line and one price line per rate, with a newline between
                        // entries but not after the last, so the label and amount views line up
                        // row for row. Percentages use Utils.precision and amounts use
                        // Utils.precision5.
                        gstTxt.append(includeTax).append("").append("(").append(Utils.precision.format(final_tax_rates.get(i).getTaxRateValue())).append("%)");
                        gstTxtPrice.append(Utils.fromHtml(currency_symbol)).append(Utils.precision5.format(final_tax_rates.get(i).getService_tax()));
                        if (i < final_tax_rates.size() - 1) {
                            gstTxt.append("\n");
                            gstTxtPrice.append("\n");
                        }

                        service_tax_all = service_tax_all + final_tax_rates.get(i).getService_tax();
                    }

                    tv_gst_label.setText(gstTxt);
                    tv_gst.setText(gstTxtPrice);

                    // The subtotal shows the pre-tax sum of service subtotals, before tax is added
                    // and before the promo is subtracted.
                    String subTotalString = Utils.fromHtml(currency_symbol) + "" + Utils.precision5.format(total);
                    tv_sub_total.setText(subTotalString);

                    // Tax is added only for tax-exclusive pricing, or when no user is found. For
                    // example, subtotals 100, 50 and 20 with tax 15 give 185 when exclusive and
                    // stay 170 when inclusive.
                    if (MainApplication.getLoginUser() == null || !MainApplication.getLoginUser().isInclude_tax()) {
                        total = total + service_tax_all;
                    }

                    subTotalBeforeGSTAdded = total;

                    // Both branches hide the promo label and value; the only effect of a non-zero
                    // argument is the subtraction. For example, 185 with a promo of 20 shows 165.
                    if (subTotal_DISCOUNT_PROMO != 0) {
                        tv_promo_label.setVisibility(View.GONE);
                        tv_promo.setVisibility(View.GONE);
                        total = total - subTotal_DISCOUNT_PROMO;
                    } else {
                        tv_promo_label.setVisibility(View.GONE);
                        tv_promo.setVisibility(View.GONE);
                    }

                    // The discount is the sum of each service's temp discount and is shown only
                    // when that sum is non-zero; it is not subtracted from the total here.
                    if (total_discount != 0) {
                        tv_total_discount_label.setVisibility(View.VISIBLE);
                        tv_total_discount.setVisibility(View.VISIBLE);
                        String total_discount_str = Utils.fromHtml(currency_symbol) + "" + Utils.precision5.format(total_discount);
                        tv_total_discount.setText(total_discount_str);
                    } else {
                        tv_total_discount_label.setVisibility(View.GONE);
                        tv_total_discount.setVisibility(View.GONE);
                    }


                    String promoStr = Utils.fromHtml(currency_symbol) + "" + Utils.precision5.format(subTotal_DISCOUNT_PROMO);
                    tv_promo.setText(promoStr);

                    // The same total string goes to this screen and to the host's footer. The cast
                    // assumes a MakeBookingActivity host; any other host throws
                    // ClassCastException, which the outer catch only logs.
                    String strTotal = Utils.fromHtml(currency_symbol) + "" + Utils.precision5.format(total);
                    tv_estimate_total.setText(strTotal);
                    if (getActivity() != null) {
                        ((MakeBookingActivity) getActivity()).tv_total.setText(strTotal);
                    }

                } else {
                    rl_sub_total.setVisibility(View.GONE);
                    rl_price_details.setVisibility(View.GONE);
                }
            } else {
                rl_sub_total.setVisibility(View.GONE);
                rl_price_details.setVisibility(View.GONE);
                if (getActivity() != null) {
                    ((MakeBookingActivity) getActivity()).tv_total.setText("");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Returns false at the first service that is not free. An empty mDataSet returns true, which
     * makes setPrice hide the price rows.
     */
    private boolean checkIsFreeService() {
        boolean isFree = true;
        for (int i = 0; i < mDataSet.size(); i++) {
            if (!mDataSet.get(i).getIs_free()) {
                isFree = false;
                break;
            }
        }
        return isFree;
    }

    /**
     * Re-runs every section filler from the current shared booking. Unlike onViewCreated it always
     * calls setAvailability, even for estimates, and it does not recompute the estimate slot or
     * change the availability row's visibility.
     */
    public void refresh() {
        setAvailability();
        setAddress();
        setInstructions();
        setPrimaryContacts();
        setServices();
        setPrice(0);

        setProperities();
    }

    /**
     * Requires bound views, since it reads ed_promo_code. It shows the confirm progress and sets
     * isConfirm, then builds the booking JSON from Utils.newBooking and hands off to
     * sendObjectToServer. The progress stays up until that thread ends; only a JSONException
     * during the build hides it and clears isConfirm here.
     */
    public void prepareBookingObject(ProgressBar pb_confirm, TextView tv_confirm_booking) {
        MsgWrapper.showRingProgress(pb_confirm, tv_confirm_booking);
        isConfirm = true;
        JSONArray jsonArrayService;
        JSONObject jsonObjectServices;
        JSONObject jsonObjNewBooking = new JSONObject();
        try {
            jsonObjNewBooking.put("profile_id", "0");
            jsonObjNewBooking.put("business_profile_id", "0");

            // customer_id is sent only when Utils.response exists and holds a positive id;
            // otherwise the key is left out.
            if (Utils.response != null && Utils.response.getCustomerId() > 0) {
                jsonObjNewBooking.put("customer_id", Utils.fixRequestObjects("" + Utils.response.getCustomerId()));
            }

            // Every selected value id across all properties goes into one flat array of strings,
            // with the property grouping dropped. For example, values 4 and 9 under two properties
            // give ["4","9"]. With no properties an empty array is still sent.
            JSONArray customer_property_array = new JSONArray();
            if (Utils.newBooking.getCustomerProperities() != null && !Utils.newBooking.getCustomerProperities().isEmpty()) {
                for (int index = 0; index < Utils.newBooking.getCustomerProperities().size(); index++) {
                    if (Utils.newBooking.getCustomerProperities().get(index).getValues() != null && !Utils.newBooking.getCustomerProperities().get(index).getValues().isEmpty()) {
                        for (int index_value = 0; index_value < Utils.newBooking.getCustomerProperities().get(index).getValues().size(); index_value++) {
                            customer_property_array.put(String.valueOf(Utils.newBooking.getCustomerProperities().get(index).getValues().get(index_value).getCustomer_property_id()));
                        }
                    }
                }
            }
            jsonObjNewBooking.put("customer_property_ids", customer_property_array);

            // The promo code is sent only when the field is non-empty and isValidPromo is true;
            // that flag starts false.
            if (ed_promo_code.getText() != null && !ed_promo_code.getText().toString().equalsIgnoreCase("") && isValidPromo) {
                jsonObjNewBooking.put("promo_code", Utils.fixRequestObjects("" + ed_promo_code.getText().toString()));
            }
            jsonObjNewBooking.put("company_id", Constants.COMPANY_ID);
            jsonObjNewBooking.put("address_id", Utils.newBooking.getAddressID());
            jsonObjNewBooking.put("item_type", Utils.newBooking.getIsBookingInvoiceEstimate());
            jsonObjNewBooking.put("description", Utils.fixRequestObjects("" + Utils.newBooking.getInstructions_note()));

            if (Utils.newBooking.is_free_parking()) {
                jsonObjNewBooking.put("free_parking", "1");
            } else {
                jsonObjNewBooking.put("free_parking", "0");
            }
            // Milliseconds are turned into whole seconds by long division, which drops the
            // remainder; for example, 90061500 becomes "90061".
            jsonObjNewBooking.put("booking_start", Utils.fixRequestObjects("" + Utils.newBooking.getStartTime() / 1000));
            jsonObjNewBooking.put("booking_end", Utils.fixRequestObjects("" + Utils.newBooking.getEndTime() / 1000));
            jsonObjNewBooking.put("business_type", Utils.newBooking.getWork_type());
            jsonObjNewBooking.put("timezone", Utils.newBooking.getTimezone());

            // The "postcode" key is put again further down, and JSONObject.put replaces the
            // earlier value, so the later booking postcode wins.
            jsonObjNewBooking.put("postcode", Utils.fixRequestObjects("" + Utils.newBooking.getBookingPostCode()));

            // The customer_* keys carry the contact's own address fields, while the booking_* keys
            // below carry the job location's fields.
            jsonObjNewBooking.put("customer_unit_lot_number", Utils.fixRequestObjects("" + Utils.newBooking.getUnitNumber()));
            jsonObjNewBooking.put("customer_street_number", Utils.fixRequestObjects("" + Utils.newBooking.getStreetNumber()));
            jsonObjNewBooking.put("customer_street_address", Utils.fixRequestObjects("" + Utils.newBooking.getStreetName()));
            jsonObjNewBooking.put("customer_suburb", Utils.fixRequestObjects("" + Utils.newBooking.getSubUrb()));
            jsonObjNewBooking.put("customer_postcode", Utils.fixRequestObjects("" + Utils.newBooking.getPostCode()));

            jsonObjNewBooking.put("booking_unit_lot_number", Utils.fixRequestObjects("" + Utils.newBooking.getBookingUnitNumber()));
            jsonObjNewBooking.put("booking_street_number", Utils.fixRequestObjects("" + Utils.newBooking.getBookingStreetNumber()));
            jsonObjNewBooking.put("booking_street_address", Utils.fixRequestObjects("" + Utils.newBooking.getBookingStreetName()));
            jsonObjNewBooking.put("booking_suburb", Utils.fixRequestObjects("" + Utils.newBooking.getBookingSubUrb()));
            jsonObjNewBooking.put("booking_postcode", Utils.fixRequestObjects("" + Utils.newBooking.getBookingPostCode()));

            jsonObjNewBooking.put("property_type_id", Utils.fixRequestObjects(Utils.newBooking.getBookingPropertyTypeId()));
            jsonObjNewBooking.put("state", "" + Utils.fixRequestObjects(Utils.newBooking.getBookingState()));
            jsonObjNewBooking.put("city_id", "" + Utils.newBooking.getBookingCityId());
            jsonObjNewBooking.put("lat", "" + Utils.newBooking.getBookingLatitude());
            jsonObjNewBooking.put("lon", "" + Utils.newBooking.getBookingLongitude());
            jsonObjNewBooking.put("suburb", "" + Utils.fixRequestObjects(Utils.newBooking.getBookingSubUrb()));
            jsonObjNewBooking.put("postcode", "" + Utils.fixRequestObjects(Utils.newBooking.getBookingPostCode()));

            // Each booking address becomes an object sent in its own form field rather than inside
            // booking_object. property_type_id is added only when it is non-zero.
            JSONArray booking_address_array = new JSONArray();
            List<BookingAddress> bookingAddresses = Utils.newBooking.getBookingAddresses();
            if (bookingAddresses != null && !bookingAddresses.isEmpty()) {
                for (int index = 0; index < bookingAddresses.size(); index++) {
                    JSONObject booking_address_obj = new JSONObject();
                    booking_address_obj.put("marker_label", bookingAddresses.get(index).getMarker_label());
                    booking_address_obj.put("street_address", "" + bookingAddresses.get(index).getStreet_address());
                    booking_address_obj.put("street_number", bookingAddresses.get(index).getStreet_number());
                    booking_address_obj.put("suburb", bookingAddresses.get(index).getSuburb());
                    booking_address_obj.put("unit_lot_number", bookingAddresses.get(index).getUnit_lot_number());
                    booking_address_obj.put("postcode", bookingAddresses.get(index).getPostcode());
                    booking_address_obj.put("po_box", bookingAddresses.get(index).getPo_box());
                    booking_address_obj.put("city_id", bookingAddresses.get(index).getCity_id());
                    booking_address_obj.put("lat", bookingAddresses.get(index).getLat());
                    booking_address_obj.put("lon", bookingAddresses.get(index).getLon());
                    booking_address_obj.put("state", bookingAddresses.get(index).getState());

                    if (bookingAddresses.get(index).getProperty_type_id() != 0) {
                        booking_address_obj.put("property_type_id", "" + bookingAddresses.get(index).getProperty_type_id());
                    }

                    booking_address_array.put(booking_address_obj);
                }
            }

            jsonArrayService = new JSONArray();
            JSONArray jsonArrayImagesServices = new JSONArray();
            // Stays true unless some service is not free, so an empty or null service list is sent
            // as free.
            boolean isFree = true;
            List<NewBookingServices> newBookingServices = Utils.newBooking.getNewBookingServices();

            // Counts repeated services so each copy gets its own clone index
            HashMap<Integer, Integer> serviceIdAndCloneId = new HashMap<>();

            if (newBookingServices != null && newBookingServices.size() > 0) {
                for (int i = 0; i < newBookingServices.size(); i++) {
                    if (!newBookingServices.get(i).getIs_free()) {
                        isFree = false;
                    }

                    jsonObjectServices = new JSONObject();
                    jsonObjectServices.put("service_id", Utils.fixRequestObjects("" + newBookingServices.get(i).getServiceID()));
                    jsonObjectServices.put("is_free", Utils.fixRequestObjects("" + newBookingServices.get(i).getIs_free()));
                    jsonObjectServices.put("quantity", Utils.fixRequestObjects("" + newBookingServices.get(i).getTempSize()));
                    jsonObjectServices.put("service_rate", Utils.fixRequestObjects("" + newBookingServices.get(i).getSelectedServiceRateID()));
                    jsonObjectServices.put("unit_price", Utils.fixRequestObjects("" + newBookingServices.get(i).getTempPrice()));
                    jsonObjectServices.put("min_price", Utils.fixRequestObjects("" + newBookingServices.get(i).getMinPrice()));
                    jsonObjectServices.put("consider_min_price", newBookingServices.get(i).isConsiderMinPrice() ? "1" : "0");
                    jsonObjectServices.put("service_time", Utils.fixRequestObjects("" + newBookingServices.get(i).getEstimate_hours()));

                    jsonObjectServices.put("tax_rate_id", Utils.fixRequestObjects("" + newBookingServices.get(i).getTaxRate().getTaxRateId()));
                    jsonObjectServices.put("tax_value", Utils.fixRequestObjects("" + newBookingServices.get(i).getTaxRate().getTaxRateValue()));

                    Integer last_id = serviceIdAndCloneId.get(newBookingServices.get(i).getServiceID());
                    if (last_id == null) {
                        serviceIdAndCloneId.put(newBookingServices.get(i).getServiceID(), 0);
                        jsonObjectServices.put("clone", 0);
                    } else {
                        last_id = last_id + 1;
                        serviceIdAndCloneId.put(newBookingServices.get(i).getServiceID(), last_id);
                        jsonObjectServices.put("clone", last_id);
                    }


                    // Server image ids for each service are collected into one flat array with
                    // their service id and sent in a separate form field, not nested under the
                    // service.
                    ArrayList<String> server_image_paths = newBookingServices.get(i).getServerImagesPath();

                    for (String item : server_image_paths) {
                        JSONObject value_img = new JSONObject();
                        value_img.put("image_id", item);
                        value_img.put("service_id", Utils.fixRequestObjects("" + newBookingServices.get(i).getServiceID()));

                        jsonArrayImagesServices.put(value_img);
                    }

                    List<ContractorAttribute> serviceAttributeList = newBookingServices.get(i).getServiceAttributeList();
                    JSONArray attributes_list = new JSONArray();
                    if (serviceAttributeList != null && serviceAttributeList.size() > 0) {
                        for (ContractorAttribute attribute : serviceAttributeList) {
                            JSONObject attribute_obj = new JSONObject();
                            // Multiselect and set attributes send parallel arrays of value ids and
                            // costs. Enum and dropdown send a single value: with several values
                            // the loop overwrites, so the last one wins, and with none both fields
                            // are "". Every other type sends its default value and its own cost.
                            switch (attribute.getContractor_attribute_type()) {
                                case multiselect:
                                case set:
                                    Collection<ContractorAttributeListValue> multiListValue = attribute.getContractorAttributeListValue();
                                    attribute_obj.put("attribute_id", Utils.fixRequestObjects("" + attribute.getAttribute_id()));
                                    JSONArray ids = new JSONArray();
                                    JSONArray cost = new JSONArray();

                                    if (multiListValue != null && !multiListValue.isEmpty()) {
                                        for (ContractorAttributeListValue value : multiListValue) {
                                            ids.put(value.getAttribute_value_id());
                                            cost.put(value.getCost());
                                        }
                                    }
                                    attribute_obj.put("value_id", ids);
                                    attribute_obj.put("cost", cost);
                                    break;
                                case Enum:
                                case dropdown:
                                    attribute_obj.put("attribute_id", Utils.fixRequestObjects("" + attribute.getAttribute_id()));
                                    Collection<ContractorAttributeListValue> values = attribute.getContractorAttributeListValue();
                                    if (values != null && !values.isEmpty()) {
                                        for (ContractorAttributeListValue value : values) {
                                            attribute_obj.put("value_id", Utils.fixRequestObjects("" + value.getAttribute_value_id()));
                                            attribute_obj.put("cost", value.getCost());
                                        }
                                    } else {
                                        attribute_obj.put("value_id", "");
                                        attribute_obj.put("cost", "");
                                    }
                                    break;
                                default:
                                    attribute_obj.put("attribute_id", Utils.fixRequestObjects("" + attribute.getAttribute_id()));
                                    attribute_obj.put("value_id", Utils.fixRequestObjects("" + attribute.getContractor_attribute_default_value()));
                                    attribute_obj.put("cost", Utils.fixRequestObjects("" + attribute.getCost()));
                                    break;
                            }
                            attributes_list.put(attribute_obj);
                        }
                    }

                    jsonObjectServices.put("attributes", attributes_list);

                    jsonArrayService.put(jsonObjectServices);
                }
            }

            // putOpt adds the key only when the value is non-null; here the array always exists,
            // even when empty.
            jsonObjNewBooking.putOpt("services", jsonArrayService);

            JSONArray jsonArrayAnswers = Utils.getAnswersToSave(Utils.newBooking.getUpdateBookingAnswerList());

            jsonObjNewBooking.put("answers", jsonArrayAnswers);

            // Each attachment pairs its answer id, sent under "question_id", with its own id, sent
            // as "image_id". An empty array is sent when there are none.
            JSONArray jsonArray_answers_attachments = new JSONArray();
            if (Utils.newBooking.getAnswerAttachments() != null && !Utils.newBooking.getAnswerAttachments().isEmpty()) {
                for (int index = 0; index < Utils.newBooking.getAnswerAttachments().size(); index++) {
                    JSONObject answer_attachment_obj = new JSONObject();
                    answer_attachment_obj.put("question_id", Utils.newBooking.getAnswerAttachments().get(index).getAnswer_id());
                    answer_attachment_obj.put("image_id", Utils.newBooking.getAnswerAttachments().get(index).getId());
                    jsonArray_answers_attachments.put(answer_attachment_obj);
                }
            }
            jsonObjNewBooking.put("answer_attachments", jsonArray_answers_attachments);

            // JSON building is over at this point; the network work and clearing the progress
            // happen on the thread started by sendObjectToServer.
            sendObjectToServer(isFree, jsonObjNewBooking, jsonArrayImagesServices, booking_address_array, pb_confirm, tv_confirm_booking);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            MsgWrapper.dismissRingProgress(pb_confirm, tv_confirm_booking);
            e.printStackTrace();
            isConfirm = false;
        }
    }

    /**
     * All payload parts go into one OkHttp form body on a new thread, because
     * RequestWrapper.addBookingByContractor is called directly and its reply is read on the same
     * thread. The login user must be present, since its access token is read without a check.
     */
    private void sendObjectToServer(boolean isFree, JSONObject jsonObjNewBooking, JSONArray jsonArrayImagesServices, JSONArray booking_address_array, ProgressBar pb_confirm, TextView tv_confirm_booking) {
        new Thread(() -> {
            FormBody.Builder bodyBuilder = new FormBody.Builder();

            bodyBuilder.add("booking_images", jsonArrayImagesServices.toString());
            bodyBuilder.add("booking_object", jsonObjNewBooking.toString());
            bodyBuilder.add("booking_address_array", booking_address_array.toString());
            bodyBuilder.add("user_ip", Utils.getUDID(MainApplication.getContext()));
            bodyBuilder.add("is_free", isFree + "");
            bodyBuilder.add("access_token", MainApplication.getLoginUser().getAccess_token());

            GetAllBookingResponse response = RequestWrapper.addBookingByContractor(bodyBuilder);


            // Success needs an authorised reply with a non-null bookings list. The returned
            // bookings are saved locally, and the first one's id and number go into
            // MakeBookingActivity's static fields for the next step to read.
            if (response != null && response.getAuthrezed()) {
                GetAllBookingResponse.ResultAllBookingObject resultAllBookingObject = response.getResultAllBookingObject();
                if (resultAllBookingObject.getBookings() != null) {
                    ArrayList<Booking> list = resultAllBookingObject.getBookings();
                    // An empty bookings list shows no message; control simply falls through to the
                    // final progress reset.
                    if (list != null && list.size() > 0) {
                        Booking.saveBookings(list);
                        MakeBookingActivity.booking_id = list.get(0).getId() + "";
                        MakeBookingActivity.bokNo = list.get(0).getBooking_num() + "";

                        MsgWrapper.dismissRingProgress(pb_confirm, tv_confirm_booking);
                        if (getActivity() != null) {
                            // Temp images are deleted and the host's static next button is clicked
                            // on the UI thread, which moves the wizard on. Both are skipped when
                            // the fragment is no longer attached.
                            getActivity().runOnUiThread(() -> {
                                try {
                                    Utils.deleteImages();
                                    MakeBookingActivity.fb_next.performClick();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    MsgWrapper.dismissRingProgress(pb_confirm, tv_confirm_booking);
                                }
                            });
                        }
                    }
                } else {
                    MsgWrapper.MsgServerErrors();
                }
            } else {
                MsgWrapper.MsgServerErrors();
            }
            // Runs after every branch, so the progress is hidden and isConfirm is cleared whatever
            // the outcome.
            MsgWrapper.dismissRingProgress(pb_confirm, tv_confirm_booking);
            isConfirm = false;
        }).start();
    }

    public String getCurrency_symbol() {
        return currency_symbol;
    }

    public void setCurrency_symbol(String currency_symbol) {
        this.currency_symbol = currency_symbol;
    }

    /**
     * Gates whether prepareBookingObject sends the promo code; it is package-private and starts
     * false.
     */
    boolean isValidPromo;

    /**
     * Posts to the UI thread of MainApplication.sLastActivity and sets the promo spinner to GONE;
     * nothing happens when no activity is recorded.
     */
    private void showPromoProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(() -> {
                try {
                    pb_promo_code.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Same as showPromoProgress: posts to the last recorded activity's UI thread and sets the
     * promo spinner to GONE.
     */
    private void dismissPromoProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(() -> {
                try {
                    pb_promo_code.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    @Override
    public void onNextClick(MakeBookingActivity context) {

    }

    /**
     * Always returns true, so this step never reports a blocking condition through this callback.
     */
    @Override
    public boolean onNextClick() {
        return true;
    }
}
