/*
 * Shows a read-only summary of the booking that the customer is building and submits that booking
 * to the server. Almost all data comes from the shared static state CustomerUtils.newBooking and
 * CustomerUtils.newBookingServicesList. The fragment copies that data into views, recomputes the
 * price, and offers edit links that move the host MakeBookingActivity's pager to the matching
 * step. Settings are loaded from shared preferences through newInstance before the view exists.
 * onViewCreated, and later refresh, fill every section in a fixed order. Promo checks and
 * submissions run on background threads that post their UI updates back through the last known
 * activity.
 */
package au.jallemex.customer.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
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

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.bookingdetails.CustomerBookingPropertiesAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.customer.CheckReferralCodeValidityResponse;
import au.jallemex.app.api.respone.customer.CustomerAddBillingInfoDataResponse;
import au.jallemex.app.api.respone.customer.CustomerPaymentMethod;
import au.jallemex.app.api.respone.newbooking.NewBookingResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.db.table.BookingSelectedProperties;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.app.db.table.ServicesTaxRate;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.customer.activity.MakeBookingActivity;
import au.jallemex.customer.activity.NotTodayBookingDetailsActivity;
import au.jallemex.customer.activity.TodayBookingDetailsActivity;
import au.jallemex.customer.activity.customerpaymentgateways.CustomerPayInvoiceWebViewActivity;
import au.jallemex.customer.adapter.BookingOverviewServiceAdapter;
import au.jallemex.customer.adapter.InstructionsImagesAdapter;
import au.jallemex.customer.dialog.RepeatedBookingsStartEndDatesConfirmation;
import au.jallemex.customer.interfaces.IOnNextClickListener;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the overview step of the booking pager. When it is hosted by MakeBookingActivity, it
 * also updates that activity's total label, payment list and static booking fields. The host calls
 * either saveBookingDataByCustomer or prepareBookingObject to submit the booking. The two paths
 * build different request bodies.
 */
public class CustomerBookingOverviewFragment extends Fragment implements IOnNextClickListener {
    /**
     * Holds the root view from onCreateView. Every findViewById in onViewCreated searches it, not
     * the view passed in, so it must be set before onViewCreated runs.
     */
    View viewLayout;
    /**
     * Holds the currency prefix loaded by setData. Each time it is placed in front of an amount it
     * first goes through CustomerUtils.fromHtml, so an HTML entity stored in preferences shows as
     * its character.
     */
    private String currency_symbol;
    private String vatName;
    private double vatValue;
    private double discValue;
    /**
     * Holds the date and time formatters built in setData from patterns kept in preferences. They
     * stay null until setData runs, so setAvailability fails, and is caught, if the fragment is
     * not created through newInstance.
     */
    private SimpleDateFormat sdfDateFormat = null;
    private SimpleDateFormat sdfTimeFormat = null;
    /**
     * Holds the estimate total from the most recent setPrice call that was not skipped as free.
     * saveBookingDataByCustomer sends it as total_amount, so it reflects whatever discount was
     * last applied.
     */
    double total;
    /**
     * Holds the subtotal, with tax added when prices exclude tax, captured in setPrice before any
     * promo discount is subtracted. The promo watcher sends this amount to the server check, so a
     * discount is never computed against an already discounted figure.
     */
    double total_before_first_time_offer;
    /**
     * Is set to true while a submit thread or booking build is running and back to false when it
     * ends. Nothing in this class reads it; it is public for other code to read.
     */
    public boolean isConfirm = false;
    /**
     * Is read from preferences as 0 or 1. Its only use is one branch of setPromoCode.
     */
    int isPromoCodeEnable;
    int isFirstTimeOfferEnable;
    /**
     * Becomes true after the server accepts the typed promo code, or when an update starts with a
     * referral code already stored. Both submit paths refuse to continue while text is present and
     * this flag is false. The promo code is only sent when the flag is true.
     */
    boolean isValidPromo;
    /**
     * When true, service prices already contain tax. setPrice then labels the tax as included and
     * does not add it to the subtotal.
     */
    boolean include_tax;
    /**
     * Is compared against specific gateway ids in setPaymentMethods to decide whether the payment
     * row is shown.
     */
    int gateway_payment_id;
    boolean view_payment_form;
    boolean isShow_free_parking;
    boolean isUpload_image_forms;

    /**
     * Starts empty and is replaced in setServices by the shared
     * CustomerUtils.newBookingServicesList reference. It is not a copy, so changes made on other
     * steps are visible to setPrice.
     */
    ArrayList<NewBookingServices> mDataSet = new ArrayList<>();

    TextView tv_date_time_selected;
    TextView tv_address_selected;
    TextView tv_sub_total;
    TextView tv_gst;
    TextView tv_estimate_total;
    AppCompatEditText ed_promo_code;
    ProgressBar pb_promo_code;
    TextView tv_primary_contacts, tv_s_contacts, tv_ss_contacts;
    TextView tv_card_num;

    /**
     * Creates the fragment and loads its settings at once. setData must run here because the
     * formatters and flags it fills are needed as soon as the view is built.
     */
    public static CustomerBookingOverviewFragment newInstance(Context context) {
        CustomerBookingOverviewFragment fragment = new CustomerBookingOverviewFragment();
        fragment.setData(context);
        return fragment;
    }

    /**
     * Loads display and behaviour settings from the CUSTOMER_SETTING preferences file into fields.
     * A missing string key gives an empty string, a missing number key gives 0, and a missing flag
     * gives false. The exception is show_free_parking, which defaults to true.
     */
    private void setData(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        this.currency_symbol = sharedPref.getString("currency_symbol", "");
        this.vatName = sharedPref.getString("vat_name", "");
        // Both values are stored as floats and widened to double. They therefore carry float
        // precision, not the precision of the original decimal.
        this.vatValue = sharedPref.getFloat("vat_value", 0);
        this.discValue = sharedPref.getFloat("discValue", 0);
        this.isPromoCodeEnable = sharedPref.getInt("is_promo_code_enable", 0);
        this.isFirstTimeOfferEnable = sharedPref.getInt("is_first_time_offer_enable", 0);
        String SDF_DATE = sharedPref.getString("date_format", "");
        String SDF_TIME = sharedPref.getString("time_format", "");
        include_tax = sharedPref.getBoolean("include_tax", false);
        gateway_payment_id = sharedPref.getInt("gateway_payment_id", 0);
        view_payment_form = sharedPref.getBoolean("view_payment_form", false);
        isShow_free_parking = sharedPref.getBoolean("show_free_parking", true);
        isUpload_image_forms = sharedPref.getBoolean("upload_image_forms", false);
        // Uses an English locale for dates and a US locale for times. Month names and AM/PM
        // markers therefore do not follow the device language.
        this.sdfDateFormat = new SimpleDateFormat(SDF_DATE, Locale.ENGLISH);
        this.sdfTimeFormat = new SimpleDateFormat(SDF_TIME, Locale.US);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Passes attachToRoot as false because the fragment manager attaches the returned view
        // itself.
        viewLayout = inflater.inflate(R.layout.customer_fragment_booking_overview, container, false);
        return viewLayout;
    }

    /**
     * Are read from preferences in onViewCreated. They are only sent in the update branch of
     * sendObjectToServer.
     */
    String access_token;
    int customer_id;
    TextView tv_instructions_selected;

    /**
     * Are hidden together by setPrice when every service is free, and shown again on the next
     * priced run.
     */
    ViewGroup rl_sub_total, rl_price_details;
    TextView tv_gst_label;

    TextInputLayout til_promo_code;
    TextView tv_promo_label;
    TextView tv_promo;
    ProgressBar pb_confirm;

    TextView tv_total_discount_label;
    TextView tv_total_discount;
    TextView tv_availability_edit, tv_address_edit, tv_instructions_edit, tv_contact_edit, tv_payments_edit, tv_properities_edit;
    TextView tv_edit_service;
    RecyclerView rv_services;
    RecyclerView rl_instructions_image;
    RecyclerView rv_properities;

    ViewGroup rl_properities;

    ProgressBar pb_properities_edit;

    /**
     * Binds all views, fills each summary section, sets the first price, then attaches the promo
     * watcher and the edit links. The order matters for two reasons. setServices must run before
     * setPrice, because setPrice reads mDataSet. The promo text is set before the watcher exists,
     * so filling the field here does not start a server check.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Allows drawables with vector image files to be loaded from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Turns on hardware acceleration for the window of MainApplication.sLastActivity, not for
        // getActivity(). This relies on that static holding the current activity.
        CustomerUtils.setHardwareAcceleratedON(MainApplication.sLastActivity.getWindow());
        tv_date_time_selected = viewLayout.findViewById(R.id.tv_date_time_selected);
        tv_address_selected = viewLayout.findViewById(R.id.tv_address_selected);
        tv_sub_total = viewLayout.findViewById(R.id.tv_sub_total);
        tv_gst = viewLayout.findViewById(R.id.tv_gst);
        tv_estimate_total = viewLayout.findViewById(R.id.tv_estimate_total);
        ed_promo_code = viewLayout.findViewById(R.id.ed_promo_code);
        tv_primary_contacts = viewLayout.findViewById(R.id.tv_primary_contacts);
        tv_s_contacts = viewLayout.findViewById(R.id.tv_s_contacts);
        tv_ss_contacts = viewLayout.findViewById(R.id.tv_ss_contacts);
        tv_card_num = viewLayout.findViewById(R.id.tv_card_num);
        rv_services = viewLayout.findViewById(R.id.rv_services);
        tv_edit_service = viewLayout.findViewById(R.id.tv_edit_service);
        rl_instructions_image = viewLayout.findViewById(R.id.rl_instructions_image);
        tv_gst_label = viewLayout.findViewById(R.id.tv_gst_label);
        til_promo_code = viewLayout.findViewById(R.id.til_promo_code);
        tv_promo_label = viewLayout.findViewById(R.id.tv_promo_label);
        tv_promo = viewLayout.findViewById(R.id.tv_promo);
        pb_confirm = viewLayout.findViewById(R.id.pb_confirm);
        pb_promo_code = viewLayout.findViewById(R.id.pb_promo_code);
        tv_total_discount_label = viewLayout.findViewById(R.id.tv_total_discount_label);
        tv_total_discount = viewLayout.findViewById(R.id.tv_total_discount);
        tv_availability_edit = viewLayout.findViewById(R.id.tv_availability_edit);
        tv_address_edit = viewLayout.findViewById(R.id.tv_address_edit);
        tv_instructions_edit = viewLayout.findViewById(R.id.tv_instructions_edit);
        tv_contact_edit = viewLayout.findViewById(R.id.tv_contact_edit);
        tv_payments_edit = viewLayout.findViewById(R.id.tv_payments_edit);
        rl_payments = viewLayout.findViewById(R.id.rl_payments);

        rl_sub_total = viewLayout.findViewById(R.id.rl_sub_total);
        rl_price_details = viewLayout.findViewById(R.id.rl_price_details);

        tv_instructions_selected = viewLayout.findViewById(R.id.tv_instructions_selected);

        rl_properities = viewLayout.findViewById(R.id.rl_properities);

        rv_properities = viewLayout.findViewById(R.id.rv_properities);

        tv_properities_edit = viewLayout.findViewById(R.id.tv_properities_edit);
        pb_properities_edit = viewLayout.findViewById(R.id.pb_properities_edit);

        // Keeps the property edit link hidden on every path. No other code in this class shows it.
        tv_properities_edit.setVisibility(View.GONE);
        tv_package_total_title = viewLayout.findViewById(R.id.tv_package_total_title);
        tv_package_total = viewLayout.findViewById(R.id.tv_package_total);
        rl_package_details = viewLayout.findViewById(R.id.rl_package_details);
        tv_package_number_bookings_value_in_price = viewLayout.findViewById(R.id.tv_package_number_bookings_value_in_price);

        tv_first_booking_date_title = viewLayout.findViewById(R.id.tv_first_booking_date_title);
        tv_number_of_bookings_title = viewLayout.findViewById(R.id.tv_number_of_bookings_title);
        tv_package_number_booking_value = viewLayout.findViewById(R.id.tv_package_number_booking_value);
        tv_view_schedule_date = viewLayout.findViewById(R.id.tv_view_schedule_date);
        tv_total_title = viewLayout.findViewById(R.id.tv_total_title);

        rl_free_parking = viewLayout.findViewById(R.id.rl_free_parking);
        tv_no_parking = viewLayout.findViewById(R.id.tv_no_parking);
        tv_yes_parking = viewLayout.findViewById(R.id.tv_yes_parking);
        tv_note = viewLayout.findViewById(R.id.tv_note);

        // Each of these setters catches its own exceptions, so a failure in one section leaves it
        // empty and the rest of the screen still fills.
        setAvailability();

        setAddress();

        setInstructions();

        setPrimaryContacts();

        setSContacts();

        setSsContacts();

        setProperities();

        setServices();

        // Applies a stored promo code only when the booking has no referral discount. An existing
        // referral discount takes priority over a saved code.
        if (CustomerUtils.newBooking.getReferral_code_discount() == 0)
            setPromoCode();
        // When isAddEdit is 2, the booking already exists. The referral discount already stored on
        // it is priced in, and the promo field is hidden and locked. isValidPromo is set to true
        // so both submit paths accept the prefilled code.
        if (MakeBookingActivity.isAddEdit == 2) {
            setPrice(CustomerUtils.newBooking.getReferral_code_discount());
            til_promo_code.setVisibility(View.GONE);
            ed_promo_code.setEnabled(false);
            ed_promo_code.setText(CustomerUtils.newBooking.getReferral_code());
            isValidPromo = true;
        } else {
            setPrice(0);
        }

        setPaymentMethods();

        // Reads the same CUSTOMER_SETTING file as setData, but through the application context.
        // The access token defaults to an empty string and the customer id to -1.
        SharedPreferences prefs = MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        access_token = prefs.getString("access_code", "");
        customer_id = prefs.getInt("customer_id", -1);

        // Runs a server check on every edit once the text reaches eight characters. Shorter text
        // removes any discount. For example, typing a sixth character calls setPrice(0), and the
        // eighth character starts checkPromoCode. A ninth character starts another check.
        ed_promo_code.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                if (!s.toString().equals("") && s.toString().length() >= 8) {
                    if (MainApplication.isConnected)
                        checkPromoCode(total_before_first_time_offer, s.toString(), CustomerUtils.response.getCustomerId());
                } else if (s.toString().equals("")) {
                    // Clearing the field removes the discount and the error shown under the field.
                    // isValidPromo is not reset here. Submitting is still allowed because an empty
                    // field passes the submit check.
                    setPrice(0);
                    til_promo_code.setErrorEnabled(false);
                } else {
                    // Text of one to seven characters resets the price but leaves any earlier
                    // error message in place.
                    setPrice(0);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // Each edit link asks the host activity for the pager position of a step, by fragment
        // name, and moves there. It does nothing when the host is detached or is a different
        // activity.
        tv_availability_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) return;
                if (getActivity() instanceof MakeBookingActivity) {
                    ((MakeBookingActivity) getActivity()).view_pager.setCurrentItem(((MakeBookingActivity) getActivity()).getFragmentPosition("CustomerAvailabilityFragment"));
                }
            }
        });
        tv_address_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) return;
                if (getActivity() instanceof MakeBookingActivity) {
                    ((MakeBookingActivity) getActivity()).view_pager.setCurrentItem(((MakeBookingActivity) getActivity()).getFragmentPosition("CustomerLocationFragment"));
                }
            }
        });
        tv_instructions_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) return;
                if (getActivity() instanceof MakeBookingActivity) {
                    ((MakeBookingActivity) getActivity()).view_pager.setCurrentItem(((MakeBookingActivity) getActivity()).getFragmentPosition("CustomerInstructionsFragment"));
                }
            }
        });
        tv_contact_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) return;
                if (getActivity() instanceof MakeBookingActivity) {
                    ((MakeBookingActivity) getActivity()).view_pager.setCurrentItem(((MakeBookingActivity) getActivity()).getFragmentPosition("CustomerContactsFragment"));
                }
            }
        });
        tv_payments_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) return;
                if (getActivity() instanceof MakeBookingActivity) {
                    ((MakeBookingActivity) getActivity()).view_pager.setCurrentItem(((MakeBookingActivity) getActivity()).getFragmentPosition("CustomerPaymentMethodsFragment"));
                }
            }
        });
        tv_edit_service.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) return;
                if (getActivity() instanceof MakeBookingActivity) {
                    ((MakeBookingActivity) getActivity()).view_pager.setCurrentItem(((MakeBookingActivity) getActivity()).getFragmentPosition("ConfirmServicesFragment"));
                }
            }
        });
    }

    /**
     * Fills the properties list from the booking. On the update path (isAddEdit 2) it shows the
     * stored selected properties as they are. Otherwise it turns each customer property into a
     * name and value row. The section is hidden when there is nothing to show.
     */
    private void setProperities() {
        try {
            if (MakeBookingActivity.isAddEdit == 2) {
                if (CustomerUtils.newBooking.getBookingSelectedProperties() == null || CustomerUtils.newBooking.getBookingSelectedProperties().isEmpty()) {
                    rl_properities.setVisibility(View.GONE);
                } else {
                    rl_properities.setVisibility(View.VISIBLE);
                    rv_properities.setLayoutManager(new LinearLayoutManager(getActivity()));
                    CustomerBookingPropertiesAdapter customerBookingPropertiesAdapter = new CustomerBookingPropertiesAdapter(getActivity(), CustomerUtils.newBooking.getBookingSelectedProperties(), CustomerUtils.response.getCustomerId(),
                            0, false, null);
                    rv_properities.setAdapter(customerBookingPropertiesAdapter);
                }

            } else {
                if (CustomerUtils.newBooking.getCustomerProperities() == null || CustomerUtils.newBooking.getCustomerProperities().isEmpty()) {
                    rl_properities.setVisibility(View.GONE);
                } else {
                    rl_properities.setVisibility(View.VISIBLE);
                    // Builds one display row per property. All of that property's chosen value
                    // names are joined with a comma and space, so values a, b and c give "a, b,
                    // c". A property with no values gets a row with only a name.
                    ArrayList<BookingSelectedProperties> bookingSelectedProperties = new ArrayList<>();
                    for (int i = 0; i < CustomerUtils.newBooking.getCustomerProperities().size(); i++) {
                        BookingSelectedProperties bookingSelectedProperty = new BookingSelectedProperties();
                        bookingSelectedProperty.setName(CustomerUtils.newBooking.getCustomerProperities().get(i).getProperty_name());
                        if (CustomerUtils.newBooking.getCustomerProperities().get(i).getValues() != null && !CustomerUtils.newBooking.getCustomerProperities().get(i).getValues().isEmpty()) {
                            StringBuilder value = new StringBuilder();
                            for (int j = 0; j < CustomerUtils.newBooking.getCustomerProperities().get(i).getValues().size(); j++) {
                                value.append(CustomerUtils.newBooking.getCustomerProperities().get(i).getValues().get(j).getCustomer_property_name());
                                // Adds the separator after every value except the last. With three
                                // values, j equal to 0 and 1 add ", " and j equal to 2 does not.
                                if (CustomerUtils.newBooking.getCustomerProperities().get(i).getValues().size() - 1 != j)
                                    value.append(", ");
                            }
                            bookingSelectedProperty.setValue(value.toString());
                        }
                        bookingSelectedProperties.add(bookingSelectedProperty);
                    }
                    if (bookingSelectedProperties.isEmpty()) {
                        rl_properities.setVisibility(View.GONE);
                    } else {
                        rv_properities.setLayoutManager(new LinearLayoutManager(getActivity()));
                        CustomerBookingPropertiesAdapter customerBookingPropertiesAdapter = new CustomerBookingPropertiesAdapter(getActivity(), bookingSelectedProperties, CustomerUtils.response.getCustomerId(),
                                0, false, null);
                        rv_properities.setAdapter(customerBookingPropertiesAdapter);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * These package views are bound in onViewCreated. setAvailability uses the booking-count views
     * and setPrice uses the package total views.
     */
    TextView tv_first_booking_date_title;
    TextView tv_number_of_bookings_title;
    TextView tv_package_number_bookings_value_in_price;
    TextView tv_package_number_booking_value;
    TextView tv_view_schedule_date;

    TextView tv_package_total;
    TextView tv_package_total_title;
    ViewGroup rl_package_details;
    TextView tv_total_title;
    ViewGroup rl_free_parking;
    ViewGroup rl_payments;
    TextView tv_no_parking;
    TextView tv_yes_parking;
    TextView tv_note;

    /**
     * Writes the chosen date and time range, or the decide-later hint, and sets up the package
     * rows. The text is the formatted start date, a line break, then the start time and end time
     * joined by " - ". Both come from millisecond timestamps on newBooking.
     */
    private void setAvailability() {
        try {
            if (!CustomerUtils.newBooking.isDecide_later()) {
                Calendar calStart = Calendar.getInstance();
                calStart.setTimeInMillis(CustomerUtils.newBooking.getStartTime());

                Calendar calEnd = Calendar.getInstance();
                calEnd.setTimeInMillis(CustomerUtils.newBooking.getEndTime());
                Log.i("setAvailability", " start " + CustomerUtils.newBooking.getStartTime() + " cal_start " + calStart.toString());
                // Takes the date only from the start time. A booking that crosses midnight
                // therefore shows the start date with an end time from the next day.
                String selectedTime = sdfDateFormat.format(calStart.getTime()) + "\n" + sdfTimeFormat.format(calStart.getTime()) + " - " + sdfTimeFormat.format(calEnd.getTime());
                tv_date_time_selected.setText(selectedTime);
            } else {
                tv_date_time_selected.setText(getString(R.string.declide_later_hint));
            }

            // A service package shows the booking count and a link to its schedule. Without a
            // package, all four package views are hidden.
            if (CustomerUtils.newBooking.getServicePackage() != null) {
                tv_first_booking_date_title.setVisibility(View.VISIBLE);
                tv_number_of_bookings_title.setVisibility(View.VISIBLE);
                tv_package_number_booking_value.setVisibility(View.VISIBLE);
                tv_view_schedule_date.setVisibility(View.VISIBLE);

                // When the date is left for later there is no first date or schedule to show, so
                // only the booking count stays visible.
                if (CustomerUtils.newBooking.isDecide_later()) {
                    tv_first_booking_date_title.setVisibility(View.GONE);
                    tv_view_schedule_date.setVisibility(View.GONE);
                }
                // Builds the count label from the package number followed by the localized
                // bookings word. A package number of 4 gives "4 " plus that word.
                String number_of_bookings = CustomerUtils.newBooking.getServicePackage().getNumber() + " " + getString(R.string.bookings_);
                tv_package_number_booking_value.setText(number_of_bookings);
                // Opens a dialog listing the package start and end dates. The dates are parsed
                // from the JSON arrays stored on the booking, and mode 2 is passed. All three
                // callbacks are empty, so closing the dialog changes nothing here.
                tv_view_schedule_date.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            RepeatedBookingsStartEndDatesConfirmation.getInstance(new ArrayList<>(Utils.parseJsonArrayToDateList(CustomerUtils.newBooking.getPackage_start_dates())),
                                            new ArrayList<>(Utils.parseJsonArrayToDateList(CustomerUtils.newBooking.getPackage_end_dates())),
                                            2, new GeneralCallback() {
                                                @Override
                                                public void onSuccess() {
                                                }

                                                @Override
                                                public void onSuccess(int birthDayType) {

                                                }

                                                @Override
                                                public void onFailed() {

                                                }
                                            })
                                    .show(MainApplication.sLastActivity.getSupportFragmentManager(), "RepeatedBookingsStartEndDatesConfirmation");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                tv_first_booking_date_title.setVisibility(View.GONE);
                tv_number_of_bookings_title.setVisibility(View.GONE);
                tv_package_number_booking_value.setVisibility(View.GONE);
                tv_view_schedule_date.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Shows every booking address as one line of text, with a blank line between addresses. Each
     * part is added only when it is non-null and not blank after trimming. The unit number is
     * followed by a comma and space, and every other part by a single space.
     */
    private void setAddress() {
        try {
            List<BookingAddress> bookingAddresses = CustomerUtils.newBooking.getBookingAddresses();
            if (bookingAddresses != null && !bookingAddresses.isEmpty()) {
                StringBuilder addresses = new StringBuilder();
                for (int i = 0; i < bookingAddresses.size(); i++) {
                    StringBuilder address = new StringBuilder();
                    if (bookingAddresses.get(i).getUnit_lot_number() != null && !bookingAddresses.get(i).getUnit_lot_number().trim().equalsIgnoreCase("")) {
                        address.append(bookingAddresses.get(i).getUnit_lot_number());
                        address.append(", ");
                    }
                    if (bookingAddresses.get(i).getStreet_number() != null && !bookingAddresses.get(i).getStreet_number().trim().equalsIgnoreCase("")) {
                        address.append(bookingAddresses.get(i).getStreet_number());
                        address.append(" ");
                    }
                    if (bookingAddresses.get(i).getStreet_address() != null && !bookingAddresses.get(i).getStreet_address().trim().equalsIgnoreCase("")) {
                        address.append(bookingAddresses.get(i).getStreet_address());
                        address.append(" ");
                    }
                    if (bookingAddresses.get(i).getSuburb() != null && !bookingAddresses.get(i).getSuburb().trim().equalsIgnoreCase("")) {
                        address.append(bookingAddresses.get(i).getSuburb());
                        address.append(" ");
                    }
                    if (bookingAddresses.get(i).getPostcode() != null && !bookingAddresses.get(i).getPostcode().trim().equalsIgnoreCase("")) {
                        address.append(bookingAddresses.get(i).getPostcode());
                        address.append(" ");
                    }
                    if (bookingAddresses.get(i).getState() != null && !bookingAddresses.get(i).getState().trim().equalsIgnoreCase("")) {
                        address.append(bookingAddresses.get(i).getState());
                        address.append(" ");
                    }
                    addresses.append(address.toString());
                    // Adds the blank-line separator unless this is the last address. With three
                    // addresses, i equal to 0 and 1 are followed by the separator and i equal to 2
                    // is not.
                    if (bookingAddresses.size() - i != 1)
                        addresses.append("\n\n");
                }
                // Is reached only when at least one address exists. With no addresses, the view
                // keeps its previous text.
                tv_address_selected.setText(addresses.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Makes the yes/no parking buttons act as a single choice. Both buttons are first reset to
     * grey text, a grey border and not selected. Only then is the given button marked selected,
     * with white text and the blue background.
     */
    private void setEnableButton(TextView textView) {
        try {
            tv_yes_parking.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_666));
            tv_no_parking.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_666));
            tv_yes_parking.setSelected(false);
            tv_no_parking.setSelected(false);
            tv_yes_parking.setBackground(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.btn_gray_border));
            tv_no_parking.setBackground(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.btn_gray_border));

            textView.setSelected(true);
            textView.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.white));
            textView.setBackground(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.btn_bule_selected));
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Sends the parking choice and the note to the server on a worker thread, because the request
     * blocks. On success it updates the note view on the UI thread. It posts opcode 4 with the
     * estimate id. Parking is sent as "Yes" or "No", unlike the "1" or "0" used when the full
     * booking is built.
     */
    private void saveInstructionDataToServer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Skips the request entirely when isAddEdit is 2 or 3. The local booking fields
                // have already been changed by the caller, so only the server copy is left
                // untouched.
                if (MakeBookingActivity.isAddEdit == 2 || MakeBookingActivity.isAddEdit == 3)
                    return;

                String is_free_parking = "No";
                if (CustomerUtils.newBooking.is_free_parking()) {
                    is_free_parking = "Yes";
                }
                FormBody.Builder builder = new FormBody.Builder();
                builder.add("opcode", "4")
                        .add("booking_id", CustomerUtils.newBooking.getEstimate_id() + "")
                        .add("free_parking", is_free_parking)
                        .add("notes", CustomerUtils.newBooking.getInstructions_note() != null ? CustomerUtils.newBooking.getInstructions_note() : "");

                NewBookingResponse response = RequestWrapper.saveBookingDataByCustomer(builder);
                if (response != null) {
                    // A null response or a non-success code is ignored without any message. The
                    // local note and parking values stay changed either way.
                    if (response.getSuccess() == 1) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The note view is only overwritten with a non-empty note. If an
                                // empty note is saved, the old text remains on screen.
                                if (CustomerUtils.newBooking.getInstructions_note() != null && !CustomerUtils.newBooking.getInstructions_note().equalsIgnoreCase("")) {
                                    tv_note.setText(CustomerUtils.fromHtml(CustomerUtils.newBooking.getInstructions_note()));
                                }
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Opens a dialog for editing the free-text note, reusing the bio-editing layout with a new
     * title and hint. Save stores the text on newBooking first. It then syncs to the server only
     * when online, and otherwise shows the no-connection message.
     */
    private void leaveNoteDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View alertDialogView = View.inflate(getActivity(), R.layout.dialog_change_bio, null);
            EditText ed_bio = alertDialogView.findViewById(R.id.ed_bio);
            TextView tv_save = alertDialogView.findViewById(R.id.tv_save);
            TextView tv_cancel = alertDialogView.findViewById(R.id.tv_cancel);
            TextView tv_title = alertDialogView.findViewById(R.id.tv_title);
            tv_title.setText(getString(R.string.leave_a_note));
            ed_bio.setHint(getString(R.string.anything_you_like_us_to_know));
            final AlertDialog dialog = builder.create();
            dialog.setView(alertDialogView);
            ed_bio.requestFocus();
            CustomerUtils.showMyKeyboard();

            // Prefills the field by passing the stored note through fromHtml. The text saved back
            // is the plain edited text, so any markup in the note is not kept after a save.
            if (CustomerUtils.newBooking.getInstructions_note() != null && !CustomerUtils.newBooking.getInstructions_note().equalsIgnoreCase("")) {
                ed_bio.setText(CustomerUtils.fromHtml(CustomerUtils.newBooking.getInstructions_note()));
            }
            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomerUtils.hideMyKeyboard(v);
                    dialog.dismiss();
                }
            });
            tv_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomerUtils.hideMyKeyboard(v);
                    String notes = ed_bio.getText().toString();
                    CustomerUtils.newBooking.setInstructions_note(notes);
                    if (MainApplication.isConnected) {
                        saveInstructionDataToServer();
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Sets up the instructions section. It shows the edit link when image forms are enabled, shows
     * the parking toggle when that setting is on, wires the note view to the note dialog, and
     * lists every temporary image from all services in a horizontal strip.
     */
    private void setInstructions() {
        try {
            if (isUpload_image_forms) {
                tv_instructions_edit.setVisibility(View.VISIBLE);
            } else {
                tv_instructions_edit.setVisibility(View.GONE);
            }

            if (isShow_free_parking) {
                rl_free_parking.setVisibility(View.VISIBLE);
                // Reflects the current parking value from the booking, so a refresh after an edit
                // shows the stored choice.
                if (CustomerUtils.newBooking.is_free_parking()) {
                    tv_yes_parking.setSelected(true);
                    setEnableButton(tv_yes_parking);
                } else {
                    tv_no_parking.setSelected(true);
                    setEnableButton(tv_no_parking);
                }

                // Each toggle changes the booking at once and starts a server sync. It does not
                // wait for or check the result before showing the new choice.
                tv_yes_parking.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setEnableButton(tv_yes_parking);
                        CustomerUtils.newBooking.setIs_free_parking(true);
                        saveInstructionDataToServer();
                    }
                });
                tv_no_parking.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setEnableButton(tv_no_parking);
                        CustomerUtils.newBooking.setIs_free_parking(false);
                        saveInstructionDataToServer();
                    }
                });
            } else {
                rl_free_parking.setVisibility(View.GONE);
            }

            tv_note.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    leaveNoteDialog();
                }
            });
            if (CustomerUtils.newBooking.getInstructions_note() != null && !CustomerUtils.newBooking.getInstructions_note().equalsIgnoreCase("")) {
                tv_note.setText(CustomerUtils.fromHtml(CustomerUtils.newBooking.getInstructions_note()));
            }

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
            rl_instructions_image.setLayoutManager(linearLayoutManager);

            // Uses a local list that hides the field of the same name, so collecting image paths
            // here does not replace the services list that setPrice reads.
            ArrayList<String> mDataSet = new ArrayList<>();
            for (NewBookingServices newBookingServices : CustomerUtils.newBookingServicesList)
                mDataSet.addAll(newBookingServices.getTempImagesPath());
            // The strip is shown only when at least one service holds a temporary image path.
            if (!mDataSet.isEmpty()) {
                rl_instructions_image.setVisibility(View.VISIBLE);
                InstructionsImagesAdapter adapter = new InstructionsImagesAdapter(mDataSet, getActivity());
                rl_instructions_image.setAdapter(adapter);
            } else {
                rl_instructions_image.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Builds the primary contact block. It starts with first and last name, then the business name
     * only for a Commercial contact type (compared ignoring case). After that comes each non-empty
     * mobile, phone and email on its own line. Phone numbers go through
     * fixViewMobilePhoneNumberString; emails are shown as stored. A null first or last name is
     * appended as the text null.
     */
    private void setPrimaryContacts() {
        try {
            StringBuilder contacts = new StringBuilder();
            contacts.append(CustomerUtils.newBooking.getFirstName());
            contacts.append(" ");
            contacts.append(CustomerUtils.newBooking.getLastName());

            if (CustomerUtils.newBooking.getContactType() != null) {
                if (CustomerUtils.newBooking.getContactType().equalsIgnoreCase("Commercial")) {
                    if (CustomerUtils.newBooking.getBusinessName() != null && !CustomerUtils.newBooking.getBusinessName().equalsIgnoreCase("")) {
                        contacts.append("\n");
                        contacts.append(CustomerUtils.newBooking.getBusinessName());
                    }
                }
            }
            if (CustomerUtils.newBooking.getMobile1() != null && !CustomerUtils.newBooking.getMobile1().equalsIgnoreCase("")) {
                contacts.append("\n");
                contacts.append(CustomerUtils.fixViewMobilePhoneNumberString(CustomerUtils.newBooking.getMobile1()));
            }
            if (CustomerUtils.newBooking.getMobile2() != null && !CustomerUtils.newBooking.getMobile2().equalsIgnoreCase("")) {
                contacts.append("\n");
                contacts.append(CustomerUtils.fixViewMobilePhoneNumberString(CustomerUtils.newBooking.getMobile2()));
            }
            if (CustomerUtils.newBooking.getMobile3() != null && !CustomerUtils.newBooking.getMobile3().equalsIgnoreCase("")) {
                contacts.append("\n");
                contacts.append(CustomerUtils.fixViewMobilePhoneNumberString(CustomerUtils.newBooking.getMobile3()));
            }
            if (CustomerUtils.newBooking.getPhone1() != null && !CustomerUtils.newBooking.getPhone1().equalsIgnoreCase("")) {
                contacts.append("\n");
                contacts.append(CustomerUtils.fixViewMobilePhoneNumberString(CustomerUtils.newBooking.getPhone1()));
            }
            if (CustomerUtils.newBooking.getPhone2() != null && !CustomerUtils.newBooking.getPhone2().equalsIgnoreCase("")) {
                contacts.append("\n");
                contacts.append(CustomerUtils.fixViewMobilePhoneNumberString(CustomerUtils.newBooking.getPhone2()));
            }
            if (CustomerUtils.newBooking.getPhone3() != null && !CustomerUtils.newBooking.getPhone3().equalsIgnoreCase("")) {
                contacts.append("\n");
                contacts.append(CustomerUtils.fixViewMobilePhoneNumberString(CustomerUtils.newBooking.getPhone3()));
            }
            if (CustomerUtils.newBooking.getEmail1() != null && !CustomerUtils.newBooking.getEmail1().equalsIgnoreCase("")) {
                contacts.append("\n");
                contacts.append(CustomerUtils.newBooking.getEmail1());
            }
            if (CustomerUtils.newBooking.getEmail2() != null && !CustomerUtils.newBooking.getEmail2().equalsIgnoreCase("")) {
                contacts.append("\n");
                contacts.append(CustomerUtils.newBooking.getEmail2());
            }
            if (CustomerUtils.newBooking.getEmail3() != null && !CustomerUtils.newBooking.getEmail3().equalsIgnoreCase("")) {
                contacts.append("\n");
                contacts.append(CustomerUtils.newBooking.getEmail3());
            }
            tv_primary_contacts.setText(contacts.toString());
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Builds the secondary contact block in the same layout as the primary one. The view is hidden
     * when the result is blank after trimming, or when any exception occurs while building it.
     */
    private void setSContacts() {
        try {
            if (CustomerUtils.newBooking.getsFirstName() != null) {
                StringBuilder contacts = new StringBuilder();
                contacts.append(CustomerUtils.newBooking.getsFirstName());
                contacts.append(" ");
                contacts.append(CustomerUtils.newBooking.getsLastName());

                if (CustomerUtils.newBooking.getsMobile1() != null && !CustomerUtils.newBooking.getsMobile1().equalsIgnoreCase("")) {
                    contacts.append("\n");
                    contacts.append(CustomerUtils.fixViewMobilePhoneNumberString(CustomerUtils.newBooking.getsMobile1()));
                }
                if (CustomerUtils.newBooking.getsMobile2() != null && !CustomerUtils.newBooking.getsMobile2().equalsIgnoreCase("")) {
                    contacts.append("\n");
                    contacts.append(CustomerUtils.fixViewMobilePhoneNumberString(CustomerUtils.newBooking.getsMobile2()));
                }
                if (CustomerUtils.newBooking.getsMobile3() != null && !CustomerUtils.newBooking.getsMobile3().equalsIgnoreCase("")) {
                    contacts.append("\n");
                    contacts.append(CustomerUtils.fixViewMobilePhoneNumberString(CustomerUtils.newBooking.getsMobile3()));
                }
                if (CustomerUtils.newBooking.getsPhone1() != null && !CustomerUtils.newBooking.getsPhone1().equalsIgnoreCase("")) {
                    contacts.append("\n");
                    contacts.append(CustomerUtils.fixViewMobilePhoneNumberString(CustomerUtils.newBooking.getsPhone1()));
                }
                if (CustomerUtils.newBooking.getsPhone2() != null && !CustomerUtils.newBooking.getsPhone2().equalsIgnoreCase("")) {
                    contacts.append("\n");
                    contacts.append(CustomerUtils.fixViewMobilePhoneNumberString(CustomerUtils.newBooking.getsPhone2()));
                }
                if (CustomerUtils.newBooking.getsPhone3() != null && !CustomerUtils.newBooking.getsPhone3().equalsIgnoreCase("")) {
                    contacts.append("\n");
                    contacts.append(CustomerUtils.fixViewMobilePhoneNumberString(CustomerUtils.newBooking.getsPhone3()));
                }
                if (CustomerUtils.newBooking.getsEmail1() != null && !CustomerUtils.newBooking.getsEmail1().equalsIgnoreCase("")) {
                    contacts.append("\n");
                    contacts.append(CustomerUtils.newBooking.getsEmail1());
                }
                if (CustomerUtils.newBooking.getsEmail2() != null && !CustomerUtils.newBooking.getsEmail2().equalsIgnoreCase("")) {
                    contacts.append("\n");
                    contacts.append(CustomerUtils.newBooking.getsEmail2());
                }
                if (CustomerUtils.newBooking.getsEmail3() != null && !CustomerUtils.newBooking.getsEmail3().equalsIgnoreCase("")) {
                    contacts.append("\n");
                    contacts.append(CustomerUtils.newBooking.getsEmail3());
                }
                tv_s_contacts.setVisibility(View.VISIBLE);
                tv_s_contacts.setText(contacts.toString());
                // The name line always holds at least one space. Empty first and last names with
                // no numbers or emails give " ", which trims to empty and hides the view.
                if (contacts.toString().trim().equalsIgnoreCase("")) {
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
     * Builds the additional contact block, keyed on the additional first name being non-null. The
     * view is hidden when there is no name, when the trimmed text is blank, or when building
     * fails.
     */
    private void setSsContacts() {
        try {
            if (CustomerUtils.newBooking.getSsFirstName() != null) {
                StringBuilder contacts = new StringBuilder();
                contacts.append(CustomerUtils.newBooking.getSsFirstName());
                contacts.append(" ");
                contacts.append(CustomerUtils.newBooking.getSsLastName());

                if (CustomerUtils.newBooking.getSsMobile1() != null && !CustomerUtils.newBooking.getSsMobile1().equalsIgnoreCase("")) {
                    contacts.append("\n");
                    contacts.append(CustomerUtils.fixViewMobilePhoneNumberString(CustomerUtils.newBooking.getSsMobile1()));
                }
                if (CustomerUtils.newBooking.getSsMobile2() != null && !CustomerUtils.newBooking.getSsMobile2().equalsIgnoreCase("")) {
                    contacts.append("\n");
                    contacts.append(CustomerUtils.fixViewMobilePhoneNumberString(CustomerUtils.newBooking.getSsMobile2()));
                }
                if (CustomerUtils.newBooking.getSsMobile3() != null && !CustomerUtils.newBooking.getSsMobile3().equalsIgnoreCase("")) {
                    contacts.append("\n");
                    contacts.append(CustomerUtils.fixViewMobilePhoneNumberString(CustomerUtils.newBooking.getSsMobile3()));
                }
                if (CustomerUtils.newBooking.getSsPhone1() != null && !CustomerUtils.newBooking.getSsPhone1().equalsIgnoreCase("")) {
                    contacts.append("\n");
                    contacts.append(CustomerUtils.fixViewMobilePhoneNumberString(CustomerUtils.newBooking.getSsPhone1()));
                }
                if (CustomerUtils.newBooking.getSsPhone2() != null && !CustomerUtils.newBooking.getSsPhone2().equalsIgnoreCase("")) {
                    contacts.append("\n");
                    contacts.append(CustomerUtils.fixViewMobilePhoneNumberString(CustomerUtils.newBooking.getSsPhone2()));
                }
                if (CustomerUtils.newBooking.getSsPhone3() != null && !CustomerUtils.newBooking.getSsPhone3().equalsIgnoreCase("")) {
                    contacts.append("\n");
                    contacts.append(CustomerUtils.fixViewMobilePhoneNumberString(CustomerUtils.newBooking.getSsPhone3()));
                }
                if (CustomerUtils.newBooking.getSsEmail1() != null && !CustomerUtils.newBooking.getSsEmail1().equalsIgnoreCase("")) {
                    contacts.append("\n");
                    contacts.append(CustomerUtils.newBooking.getSsEmail1());
                }
                if (CustomerUtils.newBooking.getSsEmail2() != null && !CustomerUtils.newBooking.getSsEmail2().equalsIgnoreCase("")) {
                    contacts.append("\n");
                    contacts.append(CustomerUtils.newBooking.getSsEmail2());
                }
                if (CustomerUtils.newBooking.getSsEmail3() != null && !CustomerUtils.newBooking.getSsEmail3().equalsIgnoreCase("")) {
                    contacts.append("\n");
                    contacts.append(CustomerUtils.newBooking.getSsEmail3());
                }
                tv_ss_contacts.setVisibility(View.VISIBLE);
                tv_ss_contacts.setText(contacts.toString());
                if (contacts.toString().trim().equalsIgnoreCase("")) {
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
     * Points mDataSet at the shared services list and shows it with a vertical adapter. The
     * adapter gets this fragment as a reference. This must run before setPrice, which totals
     * mDataSet.
     */
    private void setServices() {
        try {
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
            //Setting layout manager
            rv_services.setLayoutManager(mLayoutManager);
            mDataSet = CustomerUtils.newBookingServicesList;
            BookingOverviewServiceAdapter mAdapter = new BookingOverviewServiceAdapter(mDataSet, this);
            rv_services.setAdapter(mAdapter);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Works out and shows the price breakdown. The subtotal is the sum of service subtotals. Tax
     * is grouped per distinct rate. Tax is added when prices exclude it, then the given discount
     * is subtracted. For example, services of 100 and 50 at 10% with taxes of 10 and 5 give one
     * tax line of 15. The total is then 165, or 145 with a discount of 20.
     */
    public void setPrice(double discount_price) {
        try {
            // check Services If Free
            if (checkIsFreeService()) {
                rl_sub_total.setVisibility(View.GONE);
                rl_price_details.setVisibility(View.GONE);
                return;
            }
            ArrayList<Double> taxRateList = new ArrayList<>();
            ArrayList<ServicesTaxRate> servicesTaxRates = new ArrayList<>();
            rl_sub_total.setVisibility(View.VISIBLE);
            rl_price_details.setVisibility(View.VISIBLE);
            double sub_total = 0, gst = 0, total_discount = 0;
            for (int i = 0; i < mDataSet.size(); i++) {
                sub_total += mDataSet.get(i).getSubTotal();
                total_discount += mDataSet.get(i).getTempTotalDiscount();
                // Collects each distinct non-zero tax rate once. The check casts to int, so a rate
                // below 1, such as 0.5, becomes 0 and gets no tax line.
                if ((int) mDataSet.get(i).getTaxRate().getTaxRateValue() != 0 && !taxRateList.contains(mDataSet.get(i).getTaxRate().getTaxRateValue())) {
                    taxRateList.add(mDataSet.get(i).getTaxRate().getTaxRateValue());
                }
            }
            // For each distinct rate, adds up the tax amounts of all services with exactly that
            // rate. The Double from the list is unboxed, so the comparison is by value.
            for (int i = 0; i < taxRateList.size(); i++) {
                double total = 0;
                for (int j = 0; j < mDataSet.size(); j++) {
                    if (taxRateList.get(i) == mDataSet.get(j).getTaxRate().getTaxRateValue()) {
                        total += mDataSet.get(j).getTaxRate().getService_tax();
                    }
                }
                ServicesTaxRate servicesTaxRate = new ServicesTaxRate();
                servicesTaxRate.setTaxRateValue(taxRateList.get(i));
                servicesTaxRate.setService_tax(total);
                servicesTaxRates.add(servicesTaxRate);
            }
            // Builds two parallel multi-line strings so that each tax label lines up with its
            // amount. Each label reads as the tax label, then the rate in brackets with a percent
            // sign. Lines are joined with a newline, and there is none after the last entry.
            StringBuilder taxRateHintString = new StringBuilder(), taxRateString = new StringBuilder();
            String str_tax_rate_label;
            if (include_tax)
                str_tax_rate_label = getString(R.string.include_tax);
            else {
                str_tax_rate_label = getString(R.string.total_tax_with);
            }
            for (int i = 0; i < servicesTaxRates.size(); i++) {
                taxRateHintString.append(str_tax_rate_label).append("(").append(CustomerUtils.precision.format(servicesTaxRates.get(i).getTaxRateValue())).append("%)");
                taxRateString.append(CustomerUtils.fromHtml(currency_symbol)).append(CustomerUtils.precision5.format(servicesTaxRates.get(i).getService_tax()));
                if (i < servicesTaxRates.size() - 1) {
                    taxRateHintString.append("\n");
                    taxRateString.append("\n");
                }
                gst += servicesTaxRates.get(i).getService_tax();
            }
            tv_gst_label.setText(taxRateHintString);
            tv_gst.setText(taxRateString);

            String str_sub_total = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision5.format(sub_total);
            tv_sub_total.setText(str_sub_total);
            // When prices exclude tax, the tax total is added. In the example, 150 becomes 165.
            // With include_tax set it stays at 150, and the tax lines are for display only.
            if (!include_tax)
                sub_total += gst;

            // Captures the figure before the promo discount. The promo watcher sends it to the
            // server check.
            total_before_first_time_offer = sub_total;

            // Both branches keep the promo rows hidden, but a non-zero discount is still
            // subtracted. A discount of 20 turns 165 into 145.
            if (discount_price != 0) {
                tv_promo_label.setVisibility(View.GONE);
                tv_promo.setVisibility(View.GONE);
                sub_total = sub_total - discount_price;
            } else {
                tv_promo_label.setVisibility(View.GONE);
                tv_promo.setVisibility(View.GONE);
            }
            // The per-service discount total is displayed only. It is not subtracted here, because
            // each service subtotal is already summed as given.
            if (total_discount != 0) {
                tv_total_discount_label.setVisibility(View.VISIBLE);
                tv_total_discount.setVisibility(View.VISIBLE);
                String str_total_discount = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision5.format(total_discount);
                tv_total_discount.setText(str_total_discount);
            } else {
                tv_total_discount_label.setVisibility(View.GONE);
                tv_total_discount.setVisibility(View.GONE);
            }
            String str_promo_discount = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision5.format(discount_price);
            tv_promo.setText(str_promo_discount);
            String estimate_total = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision5.format(sub_total);

            // Stores the final figure for the opcode 5 confirm request and mirrors the text into
            // the host's total label.
            total = sub_total;
            tv_estimate_total.setText(estimate_total);
            if (getActivity() != null)
                ((MakeBookingActivity) getActivity()).tv_total.setText(estimate_total);
            // For a package, the figure above is labelled per booking and a package total is
            // added. That total is the booking count times the per-booking total, so 4 bookings at
            // 145 give 580.
            if (CustomerUtils.newBooking.getServicePackage() != null) {
                try {
                    rl_package_details.setVisibility(View.VISIBLE);
                    tv_total_title.setText(getString(R.string.total_per_booking));
                    int booking_number = CustomerUtils.newBooking.getServicePackage().getNumber();
                    String package_total = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision5.format((booking_number * sub_total));
                    tv_package_total.setText(package_total);
                    tv_package_number_bookings_value_in_price.setText(String.valueOf(booking_number));

                    // Adds a second line under the package total title, in small grey text. It
                    // shows the per-booking total, an asterisk, and the booking count, so the
                    // multiplication can be seen.
                    int resourceId = getResources().getDimensionPixelSize(R.dimen.dimens_12);
                    int textColor = ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_666);
                    SpannableStringBuilder promoBuilder = new SpannableStringBuilder();

                    promoBuilder.append(getString(R.string.package_total)).append("\n");

                    String totalHint = "(" + estimate_total + " * " + booking_number + " " + getString(R.string.bookings_) + ")";

                    SpannableString redSpannable = new SpannableString(totalHint);
                    redSpannable.setSpan(new AbsoluteSizeSpan(resourceId), 0, totalHint.length(), 0);
                    redSpannable.setSpan(new ForegroundColorSpan(textColor), 0, totalHint.length(), 0);
                    promoBuilder.append(redSpannable);
                    tv_package_total_title.setText(promoBuilder, TextView.BufferType.SPANNABLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                rl_package_details.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Returns true only if no service is marked as not free. An empty list returns true, so
     * setPrice hides the price sections when there are no services.
     */
    private boolean checkIsFreeService() {
        boolean is_free = true;
        for (int i = 0; i < mDataSet.size(); i++) {
            if (!mDataSet.get(i).getIs_free()) {
                is_free = false;
                break;
            }
        }
        return is_free;
    }

    /**
     * Shows the payment card chosen for the booking as a localized card label followed by *** and
     * the last four characters of the masked card. The row is hidden for gateway ids 7 and 10, or
     * when the payment form setting is off.
     */
    private void setPaymentMethods() {
        try {
            if (gateway_payment_id == 7 || gateway_payment_id == 10 || !view_payment_form) {
                rl_payments.setVisibility(View.GONE);

            } else {
                rl_payments.setVisibility(View.VISIBLE);
                // Needs a MakeBookingActivity host with a non-empty payment list. Otherwise the
                // card text keeps its previous value.
                if (getActivity() != null && getActivity() instanceof MakeBookingActivity && !((MakeBookingActivity) getActivity()).newBookingPaymentMethods.isEmpty()) {
                    StringBuilder stringBuilder = new StringBuilder();
                    // For saved cards, it looks for the card whose id matches the booking's
                    // selected payment method. When no method is selected (id 0), it looks for the
                    // default card instead. The first match ends the loop.
                    for (int i = 0; i < ((MakeBookingActivity) getActivity()).newBookingPaymentMethods.size(); i++) {
                        if (((MakeBookingActivity) getActivity()).newBookingPaymentMethods.get(i) instanceof CustomerPaymentMethod) {
                            CustomerPaymentMethod customerPaymentMethod = ((CustomerPaymentMethod) ((MakeBookingActivity) getActivity()).newBookingPaymentMethods.get(i));
                            if (CustomerUtils.newBooking.getSelected_payment_method_id() != 0) {
                                if (customerPaymentMethod != null && customerPaymentMethod.getId() == CustomerUtils.newBooking.getSelected_payment_method_id()) {
                                    String maskedCard = "";
                                    try {
                                        if (customerPaymentMethod.getMasked_card() != null && !customerPaymentMethod.getMasked_card().isEmpty()) {
                                            // Keeps the last four characters. A masked value
                                            // shorter than four characters makes substring throw.
                                            // That is caught, and the label ends with *** and
                                            // nothing after it.
                                            maskedCard = customerPaymentMethod.getMasked_card().substring(customerPaymentMethod.getMasked_card().length() - 4);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    stringBuilder.append(getString(R.string.creditcard) + " ***" + maskedCard);
                                    break;
                                }
                            } else {
                                if (customerPaymentMethod != null && customerPaymentMethod.isIs_default()) {
                                    String maskedCard = "";
                                    try {
                                        if (customerPaymentMethod.getMasked_card() != null && !customerPaymentMethod.getMasked_card().isEmpty()) {
                                            maskedCard = customerPaymentMethod.getMasked_card().substring(customerPaymentMethod.getMasked_card().length() - 4);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    stringBuilder.append(getString(R.string.creditcard) + " ***" + maskedCard);
                                    break;
                                }
                            }
                        } else if (((MakeBookingActivity) getActivity()).newBookingPaymentMethods.get(i) instanceof CustomerAddBillingInfoDataResponse) {

                            CustomerAddBillingInfoDataResponse customerPaymentMethod = ((CustomerAddBillingInfoDataResponse) ((MakeBookingActivity) getActivity()).newBookingPaymentMethods.get(i));
                            if (customerPaymentMethod != null) {
                                if (CustomerUtils.newBooking.getSelected_payment_method_id() != 0) {
                                    if (customerPaymentMethod.getId() == CustomerUtils.newBooking.getSelected_payment_method_id()) {
                                        String maskedCard = "";
                                        try {
                                            if (customerPaymentMethod.getMaskedCard() != null && !customerPaymentMethod.getMaskedCard().isEmpty()) {
                                                maskedCard = customerPaymentMethod.getMaskedCard().substring(customerPaymentMethod.getMaskedCard().length() - 4);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        stringBuilder.append(getString(R.string.creditcard) + " ***" + maskedCard);
                                        break;
                                    }
                                    continue;
                                } else {
                                    String maskedCard = "";
                                    try {
                                        if (customerPaymentMethod.getMaskedCard() != null && !customerPaymentMethod.getMaskedCard().isEmpty()) {
                                            maskedCard = customerPaymentMethod.getMaskedCard().substring(customerPaymentMethod.getMaskedCard().length() - 4);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    stringBuilder.append(getString(R.string.creditcard) + " ***" + maskedCard);
                                }
                            }
                            break;
                        }
                    }
                    // Falls back to the first entry in the list when no card matched and that
                    // entry is a saved card.
                    if (stringBuilder.toString().equalsIgnoreCase("")) {
                        CustomerPaymentMethod customerPaymentMethod = ((MakeBookingActivity) getActivity()).newBookingPaymentMethods.get(0) instanceof CustomerPaymentMethod ? ((CustomerPaymentMethod) ((MakeBookingActivity) getActivity()).newBookingPaymentMethods.get(0)) : null;
                        if (customerPaymentMethod != null) {
                            String maskedCard = "";
                            try {
                                if (customerPaymentMethod.getMasked_card() != null && !customerPaymentMethod.getMasked_card().isEmpty()) {
                                    maskedCard = customerPaymentMethod.getMasked_card().substring(customerPaymentMethod.getMasked_card().length() - 4);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            stringBuilder.append(getString(R.string.creditcard) + " ***" + maskedCard);
                        }
                    }
                    tv_card_num.setText(stringBuilder.toString());
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Fills the promo field from a code stored in preferences, and keeps the input row hidden in
     * every branch. Once the watcher is attached, as during refresh, a stored code of eight or
     * more characters starts a server check.
     */
    private void setPromoCode() {
        try {
            String code = CustomerSharedPreferenceConstant.getSharedPreferencePromoCode(MainApplication.getContext());
            if (!code.equalsIgnoreCase("")) {
                til_promo_code.setVisibility(View.GONE);
                ed_promo_code.setText(code);
            } else if (isPromoCodeEnable == 1) {
                til_promo_code.setVisibility(View.GONE);
            } else {
                til_promo_code.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Repopulates every section from the current shared booking in the same order as
     * onViewCreated. It does not bind views or add the watcher again. On the update path it only
     * disables the promo input row. The referral code text and isValidPromo are left as
     * onViewCreated set them.
     */
    public void refresh() {
        setAvailability();
        setAddress();
        setInstructions();
        setPrimaryContacts();
        setSContacts();
        setSsContacts();
        setProperities();
        setServices();
        if (CustomerUtils.newBooking.getReferral_code_discount() == 0)
            setPromoCode();
        if (MakeBookingActivity.isAddEdit == 2) {
            setPrice(CustomerUtils.newBooking.getReferral_code_discount());
            til_promo_code.setEnabled(false);
        } else {
            setPrice(0);
        }

        setPaymentMethods();
    }

    /**
     * Needs no action when the pager moves on from this step.
     */
    @Override
    public void onNextClick(MakeBookingActivity makeBookingActivity) {

    }

    /**
     * Confirms and pays for an existing estimate. Typed text that has not been validated shows an
     * error and stops there. Otherwise a worker thread posts opcode 5 with the total, the estimate
     * id, dates and package data. On success it either opens the secure payment page or completes
     * the booking.
     */
    public void saveBookingDataByCustomer(ProgressBar pb_confirm, TextView tv_confirm_booking) {
        if (!ed_promo_code.getText().toString().equalsIgnoreCase("") && !isValidPromo) {
            til_promo_code.setError(getString(R.string.invalid_promo_code));
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MsgWrapper.showRingProgress(pb_confirm, tv_confirm_booking);
                    isConfirm = true;
                    FormBody.Builder builder = new FormBody.Builder();
                    try {
                        // Guest users, and quotes that keep unsaved customer properties, send
                        // every new property as JSON. Each property carries its id, whether it is
                        // selected, is_new set to true, and its field values. The customer id is
                        // sent with them.
                        if (CustomerUtils.newBooking.isIs_guest_user() || CustomerUtils.newBooking.isSave_customer_property_from_unfinished_quote()) {
                            JSONArray customerPropertiesObject = new JSONArray();
                            if (CustomerUtils.newBooking.getNewCustomerProperty() != null) {
                                for (int i = 0; i < CustomerUtils.newBooking.getNewCustomerProperty().size(); i++) {
                                    JSONObject new_customerProperties = new JSONObject();
                                    new_customerProperties.put("property_id", CustomerUtils.newBooking.getNewCustomerProperty().get(i).getProperty_id());
                                    new_customerProperties.put("is_selected", CustomerUtils.newBooking.getNewCustomerProperty().get(i).isIs_selected());
                                    new_customerProperties.put("is_new", true);

                                    if (CustomerUtils.newBooking.getNewCustomerProperty().get(i).getCustomerPropertiesFieldsValue() != null) {
                                        JSONArray customerPropertiesFields = new JSONArray();
                                        for (int j = 0; j < CustomerUtils.newBooking.getNewCustomerProperty().get(i).getCustomerPropertiesFieldsValue().size(); j++) {
                                            JSONObject customerPropertiesField = new JSONObject();
                                            customerPropertiesField.put("field_id", CustomerUtils.newBooking.getNewCustomerProperty().get(i).getCustomerPropertiesFieldsValue().get(j).getField_id());
                                            customerPropertiesField.put("field_value", CustomerUtils.newBooking.getNewCustomerProperty().get(i).getCustomerPropertiesFieldsValue().get(j).getField_value());
                                            customerPropertiesField.put("is_checkbox", CustomerUtils.newBooking.getNewCustomerProperty().get(i).getCustomerPropertiesFieldsValue().get(j).getIs_checkbox());
                                            customerPropertiesField.put("is_option", CustomerUtils.newBooking.getNewCustomerProperty().get(i).getCustomerPropertiesFieldsValue().get(j).getIs_option());
                                            customerPropertiesField.put("is_address", CustomerUtils.newBooking.getNewCustomerProperty().get(i).getCustomerPropertiesFieldsValue().get(j).getIs_address());
                                            customerPropertiesField.put("order", CustomerUtils.newBooking.getNewCustomerProperty().get(i).getCustomerPropertiesFieldsValue().get(j).getOrder());
                                            customerPropertiesField.put("value_extra_details", CustomerUtils.newBooking.getNewCustomerProperty().get(i).getCustomerPropertiesFieldsValue().get(j).getValue_extra_details());
                                            customerPropertiesFields.put(customerPropertiesField);
                                        }
                                        new_customerProperties.put("fields", customerPropertiesFields);
                                    }
                                    customerPropertiesObject.put(new_customerProperties);
                                }
                            }
                            // Adds the properties array even when newBooking has none, so the
                            // request then carries an empty JSON array.
                            builder.add("customer_properties", customerPropertiesObject + "");
                            builder.add("customer_id", CustomerUtils.newBooking.getCustomer_id() + "");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Sends the total from the most recent setPrice call. The date lists are sent
                    // as their toString form.
                    builder.add("opcode", "5")
                            .add("total_amount", total + "")
                            .add("booking_id", CustomerUtils.newBooking.getEstimate_id())
                            .add("business_profile_id", CustomerUtils.response.getProfile_id() + "")
                            .add("repeated_dates", CustomerUtils.newBooking.getRepeatedDates().toString())
                            .add("package_start_dates", CustomerUtils.newBooking.getPackage_start_dates().toString())
                            .add("package_end_dates", CustomerUtils.newBooking.getPackage_end_dates().toString());

                    JSONObject package_object = new JSONObject();
                    // A package booking whose date is left for later is sent with status
                    // to_schedule. The package settings are sent as one JSON object. If building
                    // that object fails, the package field is left out.
                    if (CustomerUtils.newBooking.getServicePackage() != null) {
                        if (CustomerUtils.newBooking.isDecide_later())
                            builder.add("status", "to_schedule");
                        try {
                            package_object.put("service_package_id", CustomerUtils.newBooking.getServicePackage().getService_package_id());
                            package_object.put("package_name", CustomerUtils.newBooking.getServicePackage().getService_package_name());
                            package_object.put("number", CustomerUtils.newBooking.getServicePackage().getNumber());
                            package_object.put("frequency", CustomerUtils.newBooking.getServicePackage().getFrequency());
                            package_object.put("frequency_duration", CustomerUtils.newBooking.getServicePackage().getFrequency_duration());
                            package_object.put("expiry", CustomerUtils.newBooking.getServicePackage().getExpiry());
                            package_object.put("service_id", CustomerUtils.newBooking.getServicePackage().getService_id());
                            package_object.put("selected_days", CustomerUtils.newBooking.getServicePackage().getSelected_days());
                            package_object.put("invoice_type", CustomerUtils.newBooking.getServicePackage().getInvoice_type());
                            package_object.put("last_log_id", CustomerUtils.newBooking.getServicePackage().getLast_log_id() + "");

                            builder.add("package", package_object + "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Sends the promo code only when the server has accepted it. Unchecked text
                    // never reaches this point because of the guard above.
                    if (!ed_promo_code.getText().toString().equalsIgnoreCase("") && isValidPromo) {
                        builder.add("promo_code", CustomerUtils.fixRequestObjects("" + ed_promo_code.getText().toString()));
                    }
                    // Sends the selected payment method id, which is 0 when none was selected.
                    builder.add("customer_card_token_id", CustomerUtils.newBooking.getSelected_payment_method_id() + "");
                    NewBookingResponse response = RequestWrapper.confirmBookingAndPay(builder);
                    // A null response, or one without a type, shows the generic server error.
                    if (response != null && response.getType() != null) {
                        switch (response.getType()) {
                            case error:
                                MsgWrapper.dismissRingProgress(pb_confirm, tv_confirm_booking);
                                MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), "" + response.getMessage());
                                // Sets the first-time-offer preference on an error reply as well
                                // as on success.
                                CustomerSharedPreferenceConstant.setSharedPreferenceCustomerFirstTimeOffer(getActivity(), true);
                                break;
                            case success:

                                if (getActivity() != null)
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                MsgWrapper.dismissRingProgress(pb_confirm, tv_confirm_booking);
                                                // Stores the new booking number and id in static
                                                // fields of MakeBookingActivity. A promo code that
                                                // was used is then saved in preferences under the
                                                // not-valid key.
                                                MakeBookingActivity.bokNo = response.getBooking_number();
                                                MakeBookingActivity.booking_id = response.getBooking_id();
                                                CustomerSharedPreferenceConstant.setSharedPreferenceCustomerFirstTimeOffer(getActivity(), true);
                                                if (isValidPromo) {
                                                    CustomerSharedPreferenceConstant.setSharedPreferenceNotValidPromoCode(MainApplication.getContext(), ed_promo_code.getText().toString());
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                // When the server returns a secure payment URL, it opens the web
                                // view for a result with request code 101, and break skips
                                // onCompleteBooking. Without a URL, the booking completes
                                // directly.
                                if (response.getSecure_url() != null && !response.getSecure_url().equalsIgnoreCase("")) {
                                    Intent mIntent = new Intent(MainApplication.sLastActivity, CustomerPayInvoiceWebViewActivity.class);
                                    mIntent.putExtra("secureUrl", response.getSecure_url());
                                    MainApplication.sLastActivity.startActivityForResult(mIntent, 101);
                                    MainApplication.sLastActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                    break;
                                }
                                try {
                                    MakeBookingActivity.onCompleteBooking();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    MsgWrapper.dismissRingProgress(pb_confirm, tv_confirm_booking);
                                }
                                break;
                        }
                    } else {
                        MsgWrapper.dismissRingProgress(pb_confirm, tv_confirm_booking);
                        MsgWrapper.MsgServerErrors();
                    }
                    // Hides the progress and clears isConfirm on every path. In some branches the
                    // progress was already hidden once.
                    MsgWrapper.dismissRingProgress(pb_confirm, tv_confirm_booking);
                    isConfirm = false;
                }
            }).start();

        }

    }

    /**
     * Builds the full booking JSON on the calling thread, then hands it to sendObjectToServer. An
     * unchecked promo code stops it with an error. A JSONException hides the progress and clears
     * isConfirm. Otherwise the progress stays up until the background request finishes.
     */
    public void prepareBookingObject(ProgressBar pb_confirm, TextView tv_confirm_booking) {
        if (!ed_promo_code.getText().toString().equalsIgnoreCase("") && !isValidPromo) {
            til_promo_code.setError(getString(R.string.invalid_promo_code));
        } else {
            MsgWrapper.showRingProgress(pb_confirm, tv_confirm_booking);
            isConfirm = true;
            JSONObject jsonObjNewBooking = new JSONObject();
            try {
                // Fills both profile_id and business_profile_id from the same profile id.
                jsonObjNewBooking.put("profile_id", "" + CustomerUtils.fixRequestObjects(String.valueOf(CustomerUtils.response.getProfile_id())));
                jsonObjNewBooking.put("business_profile_id", "" + CustomerUtils.fixRequestObjects(String.valueOf(CustomerUtils.response.getProfile_id())));
                JSONArray jsonArrayBookingAddresses = new JSONArray();
                // Only the update path (isAddEdit 2) sends the booking id, the visit id when it is
                // not -2, and a full JSON list of addresses. On other paths the address array
                // stays empty.
                if (MakeBookingActivity.isAddEdit == 2) {
                    jsonObjNewBooking.put("booking_id", CustomerUtils.newBooking.getBooking_id());
                    if (CustomerUtils.newBooking.getVisit_id() != -2)
                        jsonObjNewBooking.put("multipleDay_id", CustomerUtils.newBooking.getVisit_id());
                    List<BookingAddress> bookingAddresses = CustomerUtils.newBooking.getBookingAddresses();
                    if (bookingAddresses != null && !bookingAddresses.isEmpty()) {
                        for (int i = 0; i < bookingAddresses.size(); i++) {
                            JSONObject jsonObjBookingAddress = new JSONObject();
                            jsonObjBookingAddress.put("marker_label", bookingAddresses.get(i).getMarker_label());
                            jsonObjBookingAddress.put("street_address", "" + bookingAddresses.get(i).getStreet_address());
                            jsonObjBookingAddress.put("street_number", bookingAddresses.get(i).getStreet_number());
                            jsonObjBookingAddress.put("suburb", bookingAddresses.get(i).getSuburb());
                            jsonObjBookingAddress.put("unit_lot_number", bookingAddresses.get(i).getUnit_lot_number());
                            jsonObjBookingAddress.put("postcode", bookingAddresses.get(i).getPostcode());
                            jsonObjBookingAddress.put("po_box", bookingAddresses.get(i).getPo_box());
                            jsonObjBookingAddress.put("city_id", bookingAddresses.get(i).getCity_id());
                            jsonObjBookingAddress.put("lat", bookingAddresses.get(i).getLat());
                            jsonObjBookingAddress.put("lon", bookingAddresses.get(i).getLon());
                            jsonObjBookingAddress.put("state", bookingAddresses.get(i).getState());
                            // Adds property_type_id to an address only when it is non-zero.
                            if (bookingAddresses.get(i).getProperty_type_id() != 0)
                                jsonObjBookingAddress.put("property_type_id", "" + bookingAddresses.get(i).getProperty_type_id());
                            jsonArrayBookingAddresses.put(jsonObjBookingAddress);
                        }
                    }
                }
                // A known customer, meaning an id greater than 0, is sent by id only. Otherwise
                // the contact type, name, phones and emails are sent, with the secondary contact's
                // fields ending in _0 and the additional contact's in _1. Their third mobile,
                // phone and email are always sent as empty strings.
                if (CustomerUtils.response != null && CustomerUtils.response.getCustomerId() > 0) {
                    jsonObjNewBooking.put("customer_id", CustomerUtils.fixRequestObjects("" + CustomerUtils.response.getCustomerId()));
                } else {
                    jsonObjNewBooking.put("customer_type", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getContactType()));
                    jsonObjNewBooking.put("customer_business_name", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getBusinessName()));
                    jsonObjNewBooking.put("customer_type_id", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getPropertyTypeID()));
                    jsonObjNewBooking.put("title", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getPersonTitle()));
                    jsonObjNewBooking.put("first_name", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getFirstName()));
                    jsonObjNewBooking.put("last_name", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getLastName()));
                    jsonObjNewBooking.put("mobile1", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getMobile1()));
                    jsonObjNewBooking.put("mobile2", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getMobile2()));
                    jsonObjNewBooking.put("phone1", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getPhone1()));
                    jsonObjNewBooking.put("phone2", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getPhone2()));
                    jsonObjNewBooking.put("email1", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getEmail1()));
                    jsonObjNewBooking.put("email2", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getEmail2()));
                    if (CustomerUtils.newBooking.isSecondAddress()) {
                        jsonObjNewBooking.put("title_0", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getsPersonTitle()));
                        jsonObjNewBooking.put("first_name_0", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getsFirstName()));
                        jsonObjNewBooking.put("last_name_0", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getsLastName()));
                        jsonObjNewBooking.put("mobile1_0", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getsMobile1()));
                        jsonObjNewBooking.put("mobile2_0", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getsMobile2()));
                        jsonObjNewBooking.put("mobile3_0", "");
                        jsonObjNewBooking.put("phone1_0", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getsPhone1()));
                        jsonObjNewBooking.put("phone2_0", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getsPhone2()));
                        jsonObjNewBooking.put("phone3_0", "");
                        jsonObjNewBooking.put("email1_0", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getsEmail1()));
                        jsonObjNewBooking.put("email2_0", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getsEmail2()));
                        jsonObjNewBooking.put("email3_0", "");
                    }

                    if (CustomerUtils.newBooking.isAdditionalAddress()) {
                        jsonObjNewBooking.put("title_1", "" + CustomerUtils.fixRequestObjects(CustomerUtils.newBooking.getSsPersonTitle()));
                        jsonObjNewBooking.put("first_name_1", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getSsFirstName()));
                        jsonObjNewBooking.put("last_name_1", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getSsLastName()));
                        jsonObjNewBooking.put("mobile1_1", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getSsMobile1()));
                        jsonObjNewBooking.put("mobile2_1", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getSsMobile2()));
                        jsonObjNewBooking.put("mobile3_1", "");
                        jsonObjNewBooking.put("phone1_1", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getSsPhone1()));
                        jsonObjNewBooking.put("phone2_1", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getSsPhone2()));
                        jsonObjNewBooking.put("phone3_1", "");
                        jsonObjNewBooking.put("email1_1", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getSsEmail1()));
                        jsonObjNewBooking.put("email2_1", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getSsEmail2()));
                        jsonObjNewBooking.put("email3_1", "");
                    }
                }

                if (!ed_promo_code.getText().toString().equalsIgnoreCase("") && isValidPromo) {
                    jsonObjNewBooking.put("promo_code", CustomerUtils.fixRequestObjects("" + ed_promo_code.getText().toString()));
                }

                jsonObjNewBooking.put("company_id", Constants.COMPANY_ID);
                jsonObjNewBooking.put("description", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getInstructions_note()));

                // Parking is sent as "1" or "0" here, unlike the "Yes" or "No" used by the
                // instructions sync.
                if (CustomerUtils.newBooking.is_free_parking()) {
                    jsonObjNewBooking.put("free_parking", "1");
                } else {
                    jsonObjNewBooking.put("free_parking", "0");
                }
                // Converts millisecond times to whole seconds by integer division. For example,
                // 1,700,000,000,999 ms becomes 1,700,000,000.
                jsonObjNewBooking.put("booking_start", CustomerUtils.fixRequestObjects("" + (CustomerUtils.newBooking.getStartTime() / 1000L)));
                jsonObjNewBooking.put("booking_end", CustomerUtils.fixRequestObjects("" + (CustomerUtils.newBooking.getEndTime() / 1000L)));

                // The postcode key is written again further down from the same source.
                // JSONObject.put replaces the earlier value.
                jsonObjNewBooking.put("postcode", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getBookingPostCode()));

                //  get selected customer address info
                jsonObjNewBooking.put("customer_unit_lot_number", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getUnitNumber()));
                jsonObjNewBooking.put("customer_street_number", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getStreetNumber()));
                jsonObjNewBooking.put("customer_street_address", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getStreetName()));
                jsonObjNewBooking.put("customer_suburb", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getSubUrb()));
                jsonObjNewBooking.put("customer_postcode", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getPostCode()));
                // get selected address info
                jsonObjNewBooking.put("booking_unit_lot_number", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getBookingUnitNumber()));
                jsonObjNewBooking.put("booking_street_number", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getBookingStreetNumber()));
                jsonObjNewBooking.put("booking_street_address", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getBookingStreetName()));
                jsonObjNewBooking.put("booking_suburb", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getBookingSubUrb()));
                jsonObjNewBooking.put("booking_postcode", CustomerUtils.fixRequestObjects("" + CustomerUtils.newBooking.getBookingPostCode()));
                // get selected address info
                jsonObjNewBooking.put("property_type_id",
                        CustomerUtils.fixRequestObjects(CustomerUtils.newBooking.getBookingPropertyTypeId()));
                jsonObjNewBooking.put("state", "" +
                        CustomerUtils.fixRequestObjects(CustomerUtils.newBooking.getBookingState()));
                jsonObjNewBooking.put("city_id", "" + CustomerUtils.newBooking.getBookingCityId());
                jsonObjNewBooking.put("lat", CustomerUtils.newBooking.getBookingLatitude());
                jsonObjNewBooking.put("lon", CustomerUtils.newBooking.getBookingLongitude());
                jsonObjNewBooking.put("suburb", "" +
                        CustomerUtils.fixRequestObjects(CustomerUtils.newBooking.getBookingSubUrb()));
                jsonObjNewBooking.put("postcode", "" +
                        CustomerUtils.fixRequestObjects(CustomerUtils.newBooking.getBookingPostCode()));
                // Turns each service into JSON with its id, free flag, quantity, rate, prices,
                // time and attributes. Image ids go into a separate array that is tagged with the
                // service id.
                JSONArray jsonArrayServices = new JSONArray();
                JSONArray jsonArrayImagesServices = new JSONArray();
                List<NewBookingServices> newBookingServicesList = CustomerUtils.newBooking.getNewBookingServices();

                // Stays true unless some service is not free, so an empty or missing list sends
                // is_free as true.
                boolean is_free = true;
                HashMap<Integer, Integer> clonesCount = new HashMap<>();
                if (newBookingServicesList != null && newBookingServicesList.size() > 0) {

                    for (int i = 0; i < newBookingServicesList.size(); i++) {
                        if (!newBookingServicesList.get(i).getIs_free()) {
                            is_free = false;
                        }

                        JSONObject jsonObjServices = new JSONObject();
                        jsonObjServices.put("service_id", CustomerUtils.fixRequestObjects("" + newBookingServicesList.get(i).getServiceID()));
                        jsonObjServices.put("is_free", CustomerUtils.fixRequestObjects("" + newBookingServicesList.get(i).getIs_free()));
                        jsonObjServices.put("quantity", CustomerUtils.fixRequestObjects("" + newBookingServicesList.get(i).getTempSize()));
                        jsonObjServices.put("service_rate", CustomerUtils.fixRequestObjects("" + newBookingServicesList.get(i).getSelectedServiceRateID()));
                        jsonObjServices.put("unit_price", CustomerUtils.fixRequestObjects("" + newBookingServicesList.get(i).getTempPrice()));
                        jsonObjServices.put("min_price", CustomerUtils.fixRequestObjects("" + newBookingServicesList.get(i).getMinPrice()));
                        jsonObjServices.put("service_time", CustomerUtils.fixRequestObjects("" + newBookingServicesList.get(i).getEstimate_hours()));
                        // Tax rate id and value are sent per service only on the update path.
                        if (MakeBookingActivity.isAddEdit == 2) {
                            jsonObjServices.put("tax_rate_id", CustomerUtils.fixRequestObjects("" + newBookingServicesList.get(i).getTaxRate().getTaxRateId()));
                            jsonObjServices.put("tax_value", CustomerUtils.fixRequestObjects("" + newBookingServicesList.get(i).getTaxRate().getTaxRateValue()));
                        }

                        // Number the repeated entries of the same service
                        Integer count = clonesCount.get(newBookingServicesList.get(i).getServiceID());
                        if (count == null) {
                            clonesCount.put(newBookingServicesList.get(i).getServiceID(), 0);
                            jsonObjServices.put("clone", 0);
                        } else {
                            count++;
                            clonesCount.put(newBookingServicesList.get(i).getServiceID(), count);
                            jsonObjServices.put("clone", count);
                        }

                        for (String image : newBookingServicesList.get(i).getServerImagesPath()) {
                            JSONObject jsonObjImage = new JSONObject();
                            jsonObjImage.put("image_id", image);
                            jsonObjImage.put("service_id", CustomerUtils.fixRequestObjects("" + newBookingServicesList.get(i).getServiceID()));
                            jsonArrayImagesServices.put(jsonObjImage);
                        }

                        List<ContractorAttribute> contractorServiceAttributeList = newBookingServicesList.get(i).getServiceAttributeList();
                        JSONArray jsonArrayAttribute = new JSONArray();
                        if (contractorServiceAttributeList != null && contractorServiceAttributeList.size() > 0) {
                            for (final ContractorAttribute contractorServiceAttribute : contractorServiceAttributeList) {
                                JSONObject jsonObjAttribute = new JSONObject();
                                // Multiselect and set attributes send arrays of every chosen value
                                // id and cost. Dropdown and Enum send a single value, or empty
                                // strings when nothing is chosen. Any other type sends its default
                                // value and its cost.
                                switch (contractorServiceAttribute.getContractor_attribute_type()) {
                                    case multiselect:
                                    case set:
                                        // Add to attributes list

                                        Collection<ContractorAttributeListValue> attributesListValues = contractorServiceAttribute.getContractorAttributeListValue();
                                        jsonObjAttribute.put("attribute_id", CustomerUtils.fixRequestObjects("" + contractorServiceAttribute.getAttribute_id()));
                                        JSONArray jsonArrayValue_id = new JSONArray();
                                        JSONArray jsonArrayValueCost = new JSONArray();
                                        if (attributesListValues != null && !attributesListValues.isEmpty()) {
                                            for (final ContractorAttributeListValue attributesListValue : attributesListValues) {
                                                jsonArrayValue_id.put(attributesListValue.getAttribute_value_id());
                                                jsonArrayValueCost.put(attributesListValue.getCost());
                                            }
                                        }

                                        jsonObjAttribute.put("value_id", jsonArrayValue_id);
                                        jsonObjAttribute.put("cost", jsonArrayValueCost);

                                        break;
                                    case dropdown:
                                    case Enum:
                                        // Add to attributes list
                                        jsonObjAttribute.put("attribute_id", CustomerUtils.fixRequestObjects("" + contractorServiceAttribute.getAttribute_id()));

                                        Collection<ContractorAttributeListValue> attributesListValuesEnum = contractorServiceAttribute.getContractorAttributeListValue();
                                        if (attributesListValuesEnum != null && !attributesListValuesEnum.isEmpty()) {
                                            // Each pass overwrites value_id and cost, so if
                                            // several values exist only the last one from the
                                            // collection is sent.
                                            for (final ContractorAttributeListValue value : attributesListValuesEnum) {
                                                jsonObjAttribute.put("value_id", CustomerUtils.fixRequestObjects("" + value.getAttribute_value_id()));
                                                jsonObjAttribute.put("cost", value.getCost());
                                            }
                                        } else {
                                            jsonObjAttribute.put("value_id", "");
                                            jsonObjAttribute.put("cost", "");
                                        }

                                        break;
                                    default:
                                        jsonObjAttribute.put("attribute_id", CustomerUtils.fixRequestObjects("" + contractorServiceAttribute.getAttribute_id()));
                                        jsonObjAttribute.put("value_id", CustomerUtils.fixRequestObjects("" + contractorServiceAttribute.getContractor_attribute_default_value()));
                                        jsonObjAttribute.put("cost", CustomerUtils.fixRequestObjects("" + contractorServiceAttribute.getCost()));
                                        break;
                                }
                                jsonArrayAttribute.put(jsonObjAttribute);
                            }
                        }

                        jsonObjServices.put("attributes", jsonArrayAttribute);
                        jsonArrayServices.put(jsonObjServices);
                    }
                }
                // Uses putOpt, which leaves the key out if the value is null. The array is never
                // null here, so it is always present.
                jsonObjNewBooking.putOpt("services", jsonArrayServices);

                sendObjectToServer(is_free, jsonObjNewBooking, jsonArrayImagesServices, jsonArrayBookingAddresses, pb_confirm, tv_confirm_booking);
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                MsgWrapper.dismissRingProgress(pb_confirm, tv_confirm_booking);
                e.printStackTrace();
                isConfirm = false;
            }
        }
    }

    /**
     * Posts the prepared booking on a worker thread, because the network call blocks. The form
     * carries the image array, the booking JSON, the device id from getUDID as user_ip, and the
     * free flag. The update path adds the address array, the access token, the customer id and
     * update mode flags.
     */
    private void sendObjectToServer(final boolean is_free, final JSONObject jsonObjNewBooking, final JSONArray jsonArrayImagesServices, final JSONArray jsonArrayBookingAddresses, ProgressBar pb_confirm, TextView tv_confirm_booking) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                FormBody.Builder builder = new FormBody.Builder();
                builder.add("booking_images", jsonArrayImagesServices.toString());
                builder.add("booking_object", jsonObjNewBooking.toString());
                builder.add("user_ip", CustomerUtils.getUDID(MainApplication.getContext()));
                builder.add("is_free", is_free + "");
                if (MakeBookingActivity.isAddEdit == 2) {
                    builder.add("booking_address_array", jsonArrayBookingAddresses.toString());
                    builder.add("access_token", access_token);
                    builder.add("customer_id", customer_id + "");
                    builder.add("booking_services_changes_flag", "1");
                    builder.add("mode", "update");
                }

                NewBookingResponse response = RequestWrapper.sendNewBookingData(builder);

                if (response != null && response.getType() != null) {
                    // On error, the server message is shown in a dialog. On success, the booking
                    // number is stored from the result field and the id from the booking_id field,
                    // and the next step runs on the UI thread.
                    switch (response.getType()) {
                        case error:
                            MsgWrapper.dismissRingProgress(pb_confirm, tv_confirm_booking);
                            MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), "" + response.getMessage());
                            CustomerSharedPreferenceConstant.setSharedPreferenceCustomerFirstTimeOffer(getActivity(), true);
                            break;
                        case success:
                            CustomerSharedPreferenceConstant.setSharedPreferenceCustomerFirstTimeOffer(getActivity(), true);
                            MsgWrapper.dismissRingProgress(pb_confirm, tv_confirm_booking);
                            MakeBookingActivity.bokNo = response.getResult();
                            MakeBookingActivity.booking_id = response.getBooking_id();
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (isValidPromo) {
                                                CustomerSharedPreferenceConstant.setSharedPreferenceNotValidPromoCode(MainApplication.getContext(), ed_promo_code.getText().toString());
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            // Deletes temporary images after a successful save. On
                                            // the update path it then opens a booking details
                                            // screen. On the new-booking path it simulates a tap
                                            // on the next button to advance the flow.
                                            CustomerUtils.deleteImages();
                                            if (MakeBookingActivity.isAddEdit == 2) {
                                                int visit_id = CustomerUtils.newBooking.getVisit_id();
                                                Calendar cal = Calendar.getInstance();
                                                cal.setTimeInMillis(CustomerUtils.newBooking.getStartTime());
                                                Calendar calToday = Calendar.getInstance();
                                                calToday.set(Calendar.HOUR_OF_DAY, 0);
                                                calToday.set(Calendar.MINUTE, 0);
                                                calToday.set(Calendar.SECOND, 0);
                                                calToday.set(Calendar.MILLISECOND, 0);
                                                // Picks the details screen by comparing the booking
                                                // start date with today, both formatted with
                                                // sdfDateToSend. A start on the same calendar day
                                                // opens TodayBookingDetailsActivity, and any other
                                                // day opens NotTodayBookingDetailsActivity. Both use
                                                // the first booking in the response.
                                                if (CustomerUtils.sdfDateToSend.format(cal.getTime()).equalsIgnoreCase(CustomerUtils.sdfDateToSend.format(new Date()))) {
                                                    Intent i = new Intent(MainApplication.sLastActivity, TodayBookingDetailsActivity.class);
                                                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    i.putExtra("booking_id", response.getBookings().getBooking().get(0).getId());
                                                    i.putExtra("visit_id", visit_id);
                                                    i.putExtra("booking_num", response.getBookings().getBooking().get(0).getBooking_num());
                                                    i.putExtra("booking_status", response.getBookings().getBooking().get(0).getStatus());
                                                    MainApplication.sLastActivity.startActivity(i);
                                                } else {
                                                    Intent i = new Intent(MainApplication.sLastActivity, NotTodayBookingDetailsActivity.class);
                                                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    i.putExtra("booking_id", response.getBookings().getBooking().get(0).getId());
                                                    i.putExtra("visit_id", visit_id);
                                                    i.putExtra("booking_num", response.getBookings().getBooking().get(0).getBooking_num());
                                                    i.putExtra("booking_status", response.getBookings().getBooking().get(0).getStatus());
                                                    MainApplication.sLastActivity.startActivity(i);
                                                }
                                                // Clears the shared booking state once the details
                                                // screen has started, so a later booking starts from
                                                // empty.
                                                CustomerUtils.resetCompleteBooking();
                                            } else {
                                                MakeBookingActivity.fb_next.performClick();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                            MsgWrapper.dismissRingProgress(pb_confirm, tv_confirm_booking);
                                        }
                                    }
                                });
                            }
                            break;
                    }
                } else {
                    MsgWrapper.dismissRingProgress(pb_confirm, tv_confirm_booking);
                    MsgWrapper.MsgServerErrors();
                }
                // Runs on every path: it hides the progress and clears isConfirm after the
                // request, even while the success UI work may still be queued.
                MsgWrapper.dismissRingProgress(pb_confirm, tv_confirm_booking);
                isConfirm = false;
            }
        }).start();
    }

    public String getCurrency_symbol() {
        return currency_symbol;
    }

    public void setCurrency_symbol(String currency_symbol) {
        this.currency_symbol = currency_symbol;
    }

    /**
     * Shows the promo spinner by posting to the UI thread of the last known activity. It does
     * nothing when no activity is recorded.
     */
    private void showPromoProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pb_promo_code.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Asks the server whether a promo code is valid for this customer and amount, on a worker
     * thread. On success the discount is applied through setPrice on the UI thread and
     * isValidPromo becomes true. On error the code is saved as not valid, its message is shown,
     * and the flag becomes false. The spinner is always hidden in the finally block.
     */
    private void checkPromoCode(double total, String promo, int customer_id) {
        showPromoProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CheckReferralCodeValidityResponse response = RequestWrapper.CheckReferralCodeValidity(customer_id, promo, total);
                    // A null response, an unauthorized reply or a missing type changes nothing, so
                    // isValidPromo keeps its previous value.
                    if (response != null && response.getAuthrezed() && response.getType() != null) {
                        switch (response.getType()) {
                            case success:
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                til_promo_code.setErrorEnabled(false);
                                                setPrice(response.getReferral_code_discount());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                        }
                                    });
                                }
                                // Is set on the worker thread, apart from the posted setPrice
                                // call, so the flag can change before the discount appears on
                                // screen.
                                isValidPromo = true;
                                break;
                            case error:
                                CustomerSharedPreferenceConstant.setSharedPreferenceNotValidPromoCode(MainApplication.getContext(), promo);
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Shows the server message with a trailing space.
                                                // The text is still placed in the field's error, so
                                                // setErrorEnabled is turned back on.
                                                til_promo_code.setError(response.getMsg() + " ");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                        }
                                    });
                                }
                                isValidPromo = false;
                                break;
                        }
                    }
                } catch (Exception e) {
                    // Any exception during the check marks the code as invalid, so the submit
                    // paths block until a later check succeeds.
                    e.printStackTrace();
                    isValidPromo = false;
                } finally {
                    dismissPromoProgress();
                }
            }
        }).start();
    }

    /**
     * Hides the promo spinner on the UI thread. It is called from the finally block, so it runs
     * even when the check fails.
     */
    private void dismissPromoProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        pb_promo_code.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Always lets the pager move past this step. No validation is done here; validation happens in
     * the submit methods.
     */
    @Override
    public boolean onNextClick() {
        return true;
    }

}
