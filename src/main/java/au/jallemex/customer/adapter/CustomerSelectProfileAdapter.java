/*
 * Lists a customer's booking profiles in a RecyclerView inside a CustomerSelectProfileDialog and
 * turns a tap on a row into the start of a new booking. A personal row fills the shared
 * CustomerUtils.newBooking from the adapter's Customer. A business row first fetches that profile
 * from the server. Both paths ask the server for a city id when the state is blank or the city id
 * is 0. Each path then calls getCustomerProperties, which fetches the customer's properties,
 * dismisses the dialog, and then either shows SelectCustomerPropertiesDialog or goes to
 * openCategoriesPage. Network calls run on plain threads, and view changes such as the progress
 * view and dialog dismissal are posted through MainApplication.sLastActivity.runOnUiThread.
 */
package au.jallemex.customer.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetCustomerProperties;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.Customer;
import au.jallemex.app.dialog.SelectCustomerPropertiesDialog;
import au.jallemex.app.interfaces.OnSaveCustomerProperties;
import au.jallemex.customer.activity.AllCategoriesActivity;
import au.jallemex.customer.dialog.CustomerMissingAddressForNewBookingDialog;
import au.jallemex.customer.dialog.CustomerSelectProfileDialog;
import au.jallemex.customer.response.CustomerCityResponse;
import au.jallemex.customer.response.CustomerPersonalBusinessProfileResponse;
import au.jallemex.customer.response.CustomerSelectProfileResponse;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;

import dk.waxing.app.R;

import java.util.ArrayList;

/**
 * One row type, built from customer_item_select_profile, serves every profile. A row's click
 * handler holds all of the booking setup, so binding and selection live in onBindViewHolder.
 */
public class CustomerSelectProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows in list order. A profile whose type equals "Personal" in any letter case uses the
     * customer fields. Any other type is treated as a business profile and is looked up by its
     * profile id.
     */
    private ArrayList<CustomerSelectProfileResponse.SelectProfileObject> profiles;
    /**
     * Used to inflate rows, read string resources, show alert dialogs, start AllCategoriesActivity
     * and, for guests, finish itself.
     */
    private AppCompatActivity activity;
    /**
     * The logged-in customer. The personal path's city lookup writes the returned state and city
     * id back onto this object, so later reads see the updated values.
     */
    private Customer customer;
    /**
     * Dismissed on the UI thread once the properties request returns, or when the business profile
     * request is refused.
     */
    private CustomerSelectProfileDialog dialog;
    /**
     * When true, the hosting activity is finished after AllCategoriesActivity is started from the
     * properties dialog's onSuccess. openCategoriesPage does not do this.
     */
    private boolean isGuest;
    /**
     * Read once here from the CUSTOMER_SETTING preferences. If the key is absent, the value is -1
     * and the token is "". Both are passed unchanged to the properties request and the properties
     * dialog.
     */
    private int customer_id;
    private String access_token;

    public CustomerSelectProfileAdapter(ArrayList<CustomerSelectProfileResponse.SelectProfileObject> profiles, AppCompatActivity activity, Customer customer, boolean isGuest, CustomerSelectProfileDialog dialog) {
        this.profiles = profiles;
        this.activity = activity;
        this.customer = customer;
        this.dialog = dialog;
        this.isGuest = isGuest;
        SharedPreferences sharedPreferences = MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        // The value comes from preferences, not from the customer argument, so the properties
        // request keys on the stored id even when a different Customer object is passed in.
        customer_id = sharedPreferences.getInt("customer_id", -1);
        access_token = sharedPreferences.getString("access_code", "");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored because every row shares this layout. Inflating with attachToRoot
        // false leaves attaching to the RecyclerView.
        View view = LayoutInflater.from(activity).inflate(R.layout.customer_item_select_profile, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {

        // The listener below captures this position when the row is bound and uses it to index
        // profiles when the row is tapped.
        final int position = holder.getAdapterPosition();

        final ItemViewHolder mHolder = (ItemViewHolder) holder;

        mHolder.rl_add_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is disabled before any work starts, so further taps are ignored while
                // the choice is being processed. The offline branch below turns it back on right
                // away.
                mHolder.rl_add_profile.setEnabled(false);

                // The connection flag is checked before any booking state is reset, so an offline
                // tap leaves newBooking untouched.
                if (MainApplication.isConnected) {

                    // Type matching ignores case. Anything other than "Personal" falls through to
                    // getBusinessProfile with the profile id.
                    if (profiles.get(position).getProfileType().equalsIgnoreCase("Personal")) {
                        // newBooking is reset before the customer's address is applied, so nothing
                        // from an earlier booking is carried into this one.
                        CustomerUtils.resetBooking();

                        // The display address joins the non-null parts with single spaces in the
                        // order street number, street, state, city, postcode. For example, "12",
                        // "High St", "VIC", "Melbourne" and "3000" give "12 High St VIC Melbourne
                        // 3000". Empty strings are not skipped, only nulls.
                        StringBuilder add = new StringBuilder();
                        if (customer.getStreet_number() != null) {
                            add.append(customer.getStreet_number());
                            add.append(" ");
                        }
                        if (customer.getStreet_address() != null) {
                            add.append(customer.getStreet_address());
                            add.append(" ");
                        }
                        if (customer.getState() != null) {
                            add.append(customer.getState());
                            add.append(" ");
                        }
                        if (customer.getCity() != null) {
                            add.append(customer.getCity());
                            add.append(" ");
                        }
                        if (customer.getPostcode() != null) {
                            add.append(customer.getPostcode());
                        }

                        // With a non-blank state and a non-zero city id, the booking is filled
                        // directly on the UI thread. Otherwise the else branch resolves the city
                        // on a background thread first.
                        if (customer.getState() != null && !customer.getState().trim().isEmpty()
                                && customer.getCity_id() != 0) {
                            try {

                                CustomerUtils.setNewBookingAddress(add.toString(), customer.getUnit_lot_number(), customer.getState(), customer.getPostcode(),
                                        customer.getStreet_address(), customer.getStreet_number(), customer.getSuburb(), customer.getCountry(), customer.getCountry_code(),
                                        customer.getCity_id(), customer.getCity(), customer.getLat(), customer.getLon());

                                // The personal path tags the booking with the residential contact
                                // type. The business path uses commercial.
                                CustomerUtils.newBooking.setContactType(activity.getString(R.string.residential));
                                CustomerUtils.newBooking.setCustomer(customer);

                                // getCustomerProperties starts its own thread, so this call
                                // returns at once. Any exception caught below comes only from the
                                // setup steps above it.
                                getCustomerProperties(mHolder.ll_select);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // State or city id missing: resolve the city on the server first
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The progress view shown here is hidden later by
                                        // getCustomerProperties in its non-quote path, or by the
                                        // catch below if anything throws.
                                        showRingProgress(mHolder.ll_select);

                                        // The Address object only carries country, city, postcode
                                        // and state to RequestWrapper.getCity. Its locale is left
                                        // null.
                                        Address address = new Address(null);
                                        address.setCountryName(customer.getCountry());
                                        address.setLocality(customer.getCity());
                                        address.setPostalCode(customer.getPostcode());
                                        address.setAdminArea(customer.getState());

                                        CustomerCityResponse customerCityResponse = RequestWrapper.getCity(address);

                                        // A null response, or one that is not authorized, keeps
                                        // the customer's own state and sets the city id to 0. An
                                        // authorized response with a city replaces both. For
                                        // example, a state of "VIC" with id 0 becomes the server's
                                        // state and, say, id 42.
                                        if (customerCityResponse != null && customerCityResponse.getAuthrezed()) {

                                            if (customerCityResponse.getCities() != null) {
                                                int city_id = customerCityResponse.getCities().getCity_id();
                                                String state = customerCityResponse.getCities().getState();

                                                customer.setState(state);
                                                customer.setCity_id(city_id);
                                            } else {
                                                // getAdminArea returns the state set on the Address
                                                // above, so this keeps the customer's existing state
                                                // value.
                                                String state = address.getAdminArea();

                                                customer.setState(state);
                                                // City id 0 is written when no city was found. That
                                                // 0 then goes into setNewBookingAddress, and
                                                // openCategoriesPage and the properties dialog's
                                                // onSuccess treat a booking city id of 0 as a
                                                // missing address.
                                                customer.setCity_id(0);
                                            }
                                        } else {
                                            String state = address.getAdminArea();

                                            customer.setState(state);
                                            customer.setCity_id(0);
                                        }

                                        // This branch passes the same joined street text as the
                                        // display address that the branch above uses.
                                        CustomerUtils.setNewBookingAddress(add.toString(), customer.getUnit_lot_number(), customer.getState(), customer.getPostcode(),
                                                customer.getStreet_address(), customer.getStreet_number(), customer.getSuburb(), customer.getCountry(), customer.getCountry_code(),
                                                customer.getCity_id(), customer.getCity(), customer.getLat(), customer.getLon());

                                        CustomerUtils.newBooking.setContactType(activity.getString(R.string.residential));
                                        CustomerUtils.newBooking.setCustomer(customer);

                                        // It runs after the customer has been updated from the
                                        // lookup, so the properties flow sees the resolved state
                                        // and city id.
                                        getCustomerProperties(mHolder.ll_select);

                                        // This second call is made after getCustomerProperties has
                                        // returned, which happens as soon as that method has
                                        // started its thread. The direct branch above does not
                                        // make this call.
                                        CustomerUtils.setNewBookingCustomerAddress(customer.getUnit_lot_number(), customer.getPostcode(),
                                                customer.getStreet_address(), customer.getStreet_number(), customer.getSuburb());

                                    } catch (Exception e) {
                                        // Any failure in the lookup or booking setup hides the
                                        // progress view and shows the generic server error. The
                                        // dialog is left open.
                                        dismissRingProgress(mHolder.ll_select);
                                        MsgWrapper.showAlertDialog(activity.getString(R.string.Server_error), activity.getString(R.string.try_again_later), activity);
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    } else {
                        // The profile id travels as a String and is parsed back to an int inside
                        // getBusinessProfile.
                        getBusinessProfile(String.valueOf(profiles.get(position).getProfileId()), mHolder.ll_select);
                    }

                    // This runs as soon as the chosen path has been dispatched. For the threaded
                    // paths, the network work may still be running at this point.
                    CustomerUtils.enableClick(mHolder.rl_add_profile);
                } else {
                    mHolder.rl_add_profile.setEnabled(true);
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });


        // A single profile is selected right away
        if (getItemCount() == 1) {
            // The tap is simulated during the first bind. The text fields in the else branch are
            // not filled for this single row.
            mHolder.rl_add_profile.performClick();
        } else {

            try {

                // The icon follows the same case-insensitive type test as the click handler: the
                // person icon for personal, the work icon for anything else.
                if (profiles.get(position).getProfileType().equalsIgnoreCase("personal"))
                    mHolder.itvIcon.setText(activity.getString(R.string.md_person));
                else
                    mHolder.itvIcon.setText(activity.getString(R.string.md_work));


                mHolder.tv_profile_name.setText(profiles.get(position).getProfileType());
                mHolder.tv_profile_email.setText(profiles.get(position).getProfileEmail());

                // A blank or null result leaves the address view's current text unchanged, because
                // setText is skipped.
                String address = setAddressBar(profiles.get(position));
                if (address != null && !address.isEmpty()) {
                    mHolder.tv_profile_address.setText(address);
                }


                // Example: type "visa" and number "1234" give the capitalised type, a space, then
                // "1234". If only the number "1234" is present, the line reads " 1234" with a
                // leading space.
                String typeCard = "";

                // The card type and card number each count only when they are non-blank. If either
                // one is present, the line shows "<Type> <number>", built from the checked values,
                // so a missing part is left empty.
                if (profiles.get(position).getProfileCardType() != null && profiles.get(position).getProfileCardType().trim().length() > 0) {
                    typeCard = CustomerUtils.capitalizeFirstWord(profiles.get(position).getProfileCardType());
                }

                String cardNo = "";
                if (profiles.get(position).getProfileCardNo() != null && profiles.get(position).getProfileCardNo().trim().length() > 0) {
                    cardNo = profiles.get(position).getProfileCardNo();
                }

                // If neither part is present the view is set to GONE, so a recycled row does not
                // keep an earlier profile's card line.
                if (cardNo.trim().length() > 0 || typeCard.trim().length() > 0) {
                    mHolder.tv_profile_card.setVisibility(View.VISIBLE);
                    String card = typeCard + " "
                            + cardNo;
                    mHolder.tv_profile_card.setText(card);
                } else {
                    mHolder.tv_profile_card.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // A failure while binding, such as a null profile type, is only printed. The row
                // keeps whatever it showed before.
                e.printStackTrace();
            }
        }
    }

    /**
     * Also drives the auto-select in onBindViewHolder: a list of exactly one profile triggers a
     * simulated tap.
     */
    @Override
    public int getItemCount() {
        return profiles.size();
    }

    /**
     * The view lookups are field initializers, which run after super(itemView) has set itemView,
     * so each lookup searches the inflated row.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView tv_profile_name = itemView.findViewById(R.id.tv_profile_name);
        TextView tv_profile_email = itemView.findViewById(R.id.tv_profile_email);
        TextView tv_profile_card = itemView.findViewById(R.id.tv_profile_card);
        RelativeLayout rl_add_profile = itemView.findViewById(R.id.rl_add_profile);
        TextView tv_profile_address = itemView.findViewById(R.id.tv_profile_address);
        IconTextView itvIcon = itemView.findViewById(R.id.customer_item_select_profile_itvIcon);
        /**
         * ll_select is toggled VISIBLE and GONE by showRingProgress and dismissRingProgress while
         * the row's requests run.
         */
        ViewGroup ll_select = itemView.findViewById(R.id.ll_select);

        private ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Builds the row's address line from the profile. Each part that is null or blank after
     * trimming is skipped; a unit is followed by ", " and every other part by a space. For
     * example, unit "3", number "12", street "High St", state "VIC" and postcode "3000" give "3,
     * 12 High St VIC 3000 " with a trailing space. Suburb and city are not included.
     */
    public String setAddressBar(CustomerSelectProfileResponse.SelectProfileObject customerProfile) {

        try {

            StringBuilder sb = new StringBuilder();

            if (customerProfile.getUnit_lot_number() != null && !customerProfile.getUnit_lot_number().trim().equalsIgnoreCase("")) {
                sb.append(customerProfile.getUnit_lot_number());
                sb.append(", ");
            }

            if (customerProfile.getStreet_number() != null && !customerProfile.getStreet_number().trim().equalsIgnoreCase("")) {
                sb.append(customerProfile.getStreet_number());
                sb.append(" ");
            }

            if (customerProfile.getStreet_address() != null && !customerProfile.getStreet_address().trim().equalsIgnoreCase("")) {
                sb.append(customerProfile.getStreet_address());
                sb.append(" ");
            }

            if (customerProfile.getState() != null && !customerProfile.getState().trim().equalsIgnoreCase("")) {
                sb.append(customerProfile.getState());
                sb.append(" ");
            }

            if (customerProfile.getPostcode() != null && !customerProfile.getPostcode().trim().equalsIgnoreCase("")) {
                sb.append(customerProfile.getPostcode());
                sb.append(" ");
            }

            // If every part is blank the result is "". The empty string below is reached only when
            // an exception is thrown.
            return sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Copies the business profile's street, city name and id, country code and name, state,
     * postcode, suburb and coordinates into a new Customer. That Customer becomes newBooking's
     * customer for the business path. If a getter throws, the fields set so far are kept and the
     * partly filled object is still returned.
     */
    private Customer setCustomerFromBusinessProfile(CustomerPersonalBusinessProfileResponse.PersonalProfile profile) {
        Customer customer = new Customer();

        try {
            customer.setStreet_number(profile.getStreet_number());
            customer.setStreet_address(profile.getStreet_address());
            customer.setCity(profile.getCity_name());
            customer.setCity_id(profile.getCity_id());
            customer.setCountry_code(profile.getCountry_code());
            customer.setCountry(profile.getCountry_name());
            customer.setState(profile.getState());
            customer.setPostcode(profile.getPostcode());
            customer.setSuburb(profile.getSuburb());
            customer.setLat(profile.getLat());
            customer.setLon(profile.getLon());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return customer;
    }

    /**
     * Fetches the full business profile for the row's profile id and fills newBooking from it.
     * This mirrors the personal path, but the city lookup result is written onto the fetched
     * profile rather than the adapter's customer. All work after the connection check runs on a
     * new thread.
     */
    private void getBusinessProfile(String profileId, ViewGroup ll_select) {
        if (MainApplication.isConnected) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        showRingProgress(ll_select);

                        // The request uses the adapter customer's id with the fixed type
                        // "business". parseInt throws on a non-numeric id, which is handled by the
                        // catch below as a server error.
                        CustomerPersonalBusinessProfileResponse businessProfileResponse = RequestWrapper.getCustomerBusinessProfile(customer.getId(), "business", Integer.parseInt(profileId));
                        if (businessProfileResponse != null && businessProfileResponse.getAuthrezed()) {

                            CustomerPersonalBusinessProfileResponse.PersonalProfile businessProfile = businessProfileResponse.getBasicProfile();
                            if (businessProfile != null) {

                                // The booking is reset only after a usable profile has arrived. A
                                // refused or empty response leaves any earlier newBooking
                                // untouched.
                                CustomerUtils.resetBooking();
                                if (businessProfile.getState() != null && !businessProfile.getState().trim().isEmpty()
                                        && businessProfile.getCity_id() != 0) {
                                    // The display address here is the street number and street
                                    // joined by one space, unlike the personal path, which also
                                    // appends state, city and postcode.
                                    CustomerUtils.setNewBookingAddress(businessProfile.getStreet_number() + " " + businessProfile.getStreet_address(), businessProfile.getUnit_lot_number(), businessProfile.getState(), businessProfile.getPostcode(),
                                            businessProfile.getStreet_address(), businessProfile.getStreet_number(), businessProfile.getSuburb(), businessProfile.getCountry(), businessProfile.getCountry_code(), businessProfile.getCity_id(), businessProfile.getCity_name(), businessProfile.getLat(), businessProfile.getLon());

                                    CustomerUtils.newBooking.setBusinessName(businessProfile.getBusiness_name());
                                    // The industry type id is stored as a String property type id,
                                    // through String.valueOf.
                                    CustomerUtils.newBooking.setPropertyTypeID(String.valueOf(businessProfile.getIndustry_type_id()));
                                    CustomerUtils.newBooking.setContactType(MainApplication.sLastActivity.getString(R.string.commercial));
                                    CustomerUtils.newBooking.setCustomer(setCustomerFromBusinessProfile(businessProfile));

                                    getCustomerProperties(ll_select);
                                } else {
                                    // The city lookup uses the business profile's address, and the
                                    // result is written onto the business profile.
                                    Address address = new Address(null);
                                    address.setCountryName(businessProfile.getCountry_name());
                                    address.setLocality(businessProfile.getCity_name());
                                    address.setPostalCode(businessProfile.getPostcode());
                                    address.setAdminArea(businessProfile.getState());

                                    CustomerCityResponse customerCityResponse = RequestWrapper.getCity(address);

                                    // Same rule as the personal path: an authorized response with
                                    // a city supplies the state and city id. In every other case
                                    // the profile keeps its own state and gets city id 0.
                                    if (customerCityResponse != null && customerCityResponse.getAuthrezed()) {

                                        if (customerCityResponse.getCities() != null) {
                                            int city_id = customerCityResponse.getCities().getCity_id();
                                            String state = customerCityResponse.getCities().getState();

                                            businessProfile.setState(state);
                                            businessProfile.setCity_id(city_id);
                                        } else {
                                            String state = address.getAdminArea();

                                            businessProfile.setState(state);
                                            businessProfile.setCity_id(0);
                                        }
                                    } else {
                                        String state = address.getAdminArea();

                                        businessProfile.setState(state);
                                        businessProfile.setCity_id(0);
                                    }

                                    CustomerUtils.setNewBookingAddress(businessProfile.getStreet_number() + " " + businessProfile.getStreet_address(), businessProfile.getUnit_lot_number(), businessProfile.getState(), businessProfile.getPostcode(),
                                            businessProfile.getStreet_address(), businessProfile.getStreet_number(), businessProfile.getSuburb(), businessProfile.getCountry(), businessProfile.getCountry_code(), businessProfile.getCity_id(), businessProfile.getCity_name(), businessProfile.getLat(), businessProfile.getLon());

                                    CustomerUtils.newBooking.setBusinessName(businessProfile.getBusiness_name());
                                    CustomerUtils.newBooking.setPropertyTypeID(String.valueOf(businessProfile.getIndustry_type_id()));
                                    CustomerUtils.newBooking.setContactType(MainApplication.sLastActivity.getString(R.string.commercial));
                                    CustomerUtils.newBooking.setCustomer(setCustomerFromBusinessProfile(businessProfile));

                                    getCustomerProperties(ll_select);
                                }

                                // The unit, postcode and street parts here come from the adapter's
                                // customer field, not from the business profile.
                                CustomerUtils.setNewBookingCustomerAddress(customer.getUnit_lot_number(), customer.getPostcode(),
                                        customer.getStreet_address(), customer.getStreet_number(), customer.getSuburb());

                                // The spinner is hidden once the business profile has been
                                // applied.
                                dismissRingProgress(ll_select);
                            } else {
                                // A response that is authorized but has no basic profile hides the
                                // progress view and shows the server error. Unlike the refused
                                // case below, this leaves the dialog open.
                                dismissRingProgress(ll_select);
                                MsgWrapper.showAlertDialog(activity.getString(R.string.Server_error), activity.getString(R.string.try_again_later), activity);
                            }
                        } else {
                            // A null or unauthorized response dismisses the selection dialog on
                            // the UI thread before the error is shown.
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                }
                            });

                            dismissRingProgress(ll_select);
                            MsgWrapper.showAlertDialog(activity.getString(R.string.Server_error), activity.getString(R.string.try_again_later), activity);
                        }
                    } catch (Exception e) {
                        dismissRingProgress(ll_select);
                        MsgWrapper.showAlertDialog(activity.getString(R.string.Server_error), activity.getString(R.string.try_again_later), activity);
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            // The offline branch hides the progress view and shows the no-connection message with
            // a prompt to try again.
            dismissRingProgress(ll_select);
            MsgWrapper.showAlertDialog(activity.getString(R.string.No_Connection), activity.getString(R.string.check_internet_connection_and_click_try_again), activity);
        }
    }

    /**
     * Decides where the new booking goes next, on a background thread. Bookings marked as coming
     * from an unfinished quote skip the properties request and go to openCategoriesPage. Otherwise
     * the customer's properties are fetched. A non-empty list opens
     * SelectCustomerPropertiesDialog, and a failed or empty result goes to openCategoriesPage.
     */
    private void getCustomerProperties(ViewGroup ll_select) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (!CustomerUtils.newBooking.isFrom_unfinished_quote()) {
                    showRingProgress(ll_select);
                    // This blocks the background thread until the request returns. The "customer"
                    // type, the stored token and id, and 0 are passed as given.
                    GetCustomerProperties properties = RequestWrapper.getCustomerProperties("customer", access_token, customer_id, 0);

                    // The selection dialog is dismissed whatever the request returned, before any
                    // result is checked.
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    });

                    // All four checks must pass to show the properties dialog: a response,
                    // success, a non-null list and at least one property. Any failed check goes to
                    // openCategoriesPage.
                    if (properties != null && properties.isSuccess() && properties.getCustomerProperities() != null && !properties.getCustomerProperities().isEmpty()) {
                        if (MainApplication.sLastActivity != null) {

                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        SelectCustomerPropertiesDialog
                                                .getInstance(false, 0, customer_id, properties.getCustomerProperities(), new OnSaveCustomerProperties() {
                                                    @Override
                                                    public void onSuccess() {
                                                        // After properties are saved, the booking must have
                                                        // a non-blank state and a non-zero city id to
                                                        // continue to AllCategoriesActivity with isAddEdit
                                                        // 0. Otherwise the missing-address dialog opens.
                                                        if (CustomerUtils.newBooking.getBookingState() != null && !CustomerUtils.newBooking.getBookingState().trim().isEmpty()
                                                                && CustomerUtils.newBooking.getBookingCityId() != 0) {
                                                            Intent open_add_booking_activity = new Intent(MainApplication.sLastActivity, AllCategoriesActivity.class);
                                                            open_add_booking_activity.putExtra("isAddEdit", 0);
                                                            activity.startActivity(open_add_booking_activity);

                                                            if (isGuest) {
                                                                activity.finish();
                                                            }
                                                        } else {
                                                            // The missing-address dialog is created with null,
                                                            // zero and empty-string arguments and shown on the
                                                            // last activity's fragment manager.
                                                            CustomerMissingAddressForNewBookingDialog.getInstance(null, 0.0, 0.0, null, 0, null, 0, 0, 0, "")
                                                                    .show(MainApplication.sLastActivity.getSupportFragmentManager(), "CustomerMissingAddressForNewBookingDialog");
                                                        }
                                                    }

                                                    // Left empty because this dialog is opened for a new
                                                    // booking rather than from booking details.
                                                    @Override
                                                    public void onEditFromBookingDetails(int customerPropertyId, String customerPropertyName, int qty, int bookingId) {

                                                    }

                                                    @Override
                                                    public void onSuccessFromBooking(Booking booking) {

                                                    }
                                                })
                                                .show(activity.getSupportFragmentManager(), "SelectCustomerPropertiesDialog");

                                    } catch (Exception e) {
                                        // If building or showing the properties dialog throws, the
                                        // flow goes straight to AllCategoriesActivity without the
                                        // state and city check, and the exception is recorded in
                                        // Crashlytics.
                                        Intent open_add_booking_activity = new Intent(MainApplication.sLastActivity, AllCategoriesActivity.class);
                                        open_add_booking_activity.putExtra("isAddEdit", 0);
                                        activity.startActivity(open_add_booking_activity);

                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            });
                        }
                    } else {
                        openCategoriesPage();
                    }

                    // This is posted after the UI-thread work above has been queued, so the
                    // progress view is hidden while the properties dialog may still be opening.
                    dismissRingProgress(ll_select);
                } else {
                    openCategoriesPage();
                }
            }
        }).start();
    }

    /**
     * Runs on the UI thread and applies the same state and city id test as the properties dialog's
     * onSuccess. A usable address opens AllCategoriesActivity with isAddEdit 0, and anything else
     * opens the missing-address dialog. The hosting activity is not finished here for guests.
     */
    private void openCategoriesPage() {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (CustomerUtils.newBooking.getBookingState() != null && !CustomerUtils.newBooking.getBookingState().trim().isEmpty()
                        && CustomerUtils.newBooking.getBookingCityId() != 0) {
                    Intent open_add_booking_activity = new Intent(MainApplication.sLastActivity, AllCategoriesActivity.class);
                    open_add_booking_activity.putExtra("isAddEdit", 0);
                    activity.startActivity(open_add_booking_activity);
                } else {
                    CustomerMissingAddressForNewBookingDialog.getInstance(null, 0.0, 0.0, null, 0, null, 0, 0, 0, "")
                            .show(MainApplication.sLastActivity.getSupportFragmentManager(), "MissingAddressForNewBookingDialog");
                }
            }
        });
    }

    /**
     * Can be called from any thread because the visibility change is posted to the UI thread. If
     * there is no last activity it does nothing, and a null view is skipped.
     */
    private void showRingProgress(View ll_select) {
        if (MainApplication.sLastActivity != null) {

            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ll_select != null) {
                            ll_select.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The counterpart of showRingProgress. It sets the view to GONE under the same null checks,
     * and exceptions are only printed.
     */
    private void dismissRingProgress(View ll_select) {
        if (MainApplication.sLastActivity != null) {

            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ll_select != null) {
                            ll_select.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
