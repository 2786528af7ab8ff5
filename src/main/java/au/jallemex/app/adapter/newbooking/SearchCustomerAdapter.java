/*
 * Shows a customer search list for starting a new booking, with row 0 as a search-bar header and
 * each later row cast to a customer result from a list shared with the hosting activity, which
 * runs the search and refills that list. Tapping a customer starts a chain: it may first fetch the
 * customer's saved properties, then chooses the booking's work type from the logged-in user's
 * setting or a chooser dialog. setCustomer then copies the customer into the app-wide
 * Utils.newBooking, and the next booking screen opens. Network calls run on plain threads and post
 * progress-overlay changes back through MainApplication.sLastActivity. Long-pressing a row opens
 * an edit/delete dialog that removes the row on success, and clearing the query trims the list
 * back to the header.
 */
package au.jallemex.app.adapter.newbooking;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.newbooking.AllCategoriesActivity;
import au.jallemex.app.activity.newbooking.SearchOrCreateCustomerActivity;
import au.jallemex.app.activity.newbooking.SelectBusinessAddressActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetCustomerProperties;
import au.jallemex.app.api.respone.customer.AddEditNewCustomerResponse;
import au.jallemex.app.api.respone.newbooking.SearchCustomerResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.dialog.SelectCustomerPropertiesDialog;
import au.jallemex.app.dialog.newbooking.EditDeleteCustomerDialog;
import au.jallemex.app.dialog.newbooking.MissingAddressForNewBookingDialog;
import au.jallemex.app.entities.NewBooking;
import au.jallemex.app.interfaces.OnDeleteCustomer;
import au.jallemex.app.interfaces.OnSaveCustomerProperties;
import au.jallemex.customer.response.CustomerCityResponse;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Adapter with two view types chosen by position alone: position 0 always binds the search header,
 * whatever the data set holds there, and every other position binds a customer row.
 */
public class SearchCustomerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type of the header row; every other position reports type 2, which onCreateViewHolder
     * treats as a customer row.
     */
    private final int SEARCH_ITEM = 1;

    /**
     * Held by reference and shared with the caller, so the activity's search can fill it and this
     * adapter's removals shrink it; the clearing loops keep index 0 for the header, and later
     * indexes must hold SearchCustomerResponse.SearchCustomer objects because binding casts them.
     */
    private ArrayList<Serializable> mDataSet;
    /**
     * Host screen; the search listeners drive its public searchQuery field, its getCustomers
     * method and its two empty-state text views, and it starts the follow-on screens.
     */
    private SearchOrCreateCustomerActivity searchOrCreateCustomerActivity;

    /**
     * Passed unchanged into Utils.newBooking by setCustomer, together with dateSelectFromCalendar.
     */
    private String isBookingInvoiceEstimate;
    /**
     * Calendar date for the new booking, written into Utils.newBooking before the properties
     * lookup and again in setCustomer.
     */
    private long dateSelectFromCalendar;

    public SearchCustomerAdapter(ArrayList<Serializable> dataSet, SearchOrCreateCustomerActivity activity,
                                 String isBookingInvoiceEstimate, long dateSelectFromCalendar) {

        mDataSet = dataSet;
        this.searchOrCreateCustomerActivity = activity;
        this.isBookingInvoiceEstimate = isBookingInvoiceEstimate;
        this.dateSelectFromCalendar = dateSelectFromCalendar;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View root;
        RecyclerView.ViewHolder mHolder;

        // Type 1 inflates the search layout into a SearchViewHolder, and any other type gets the
        // customer row layout, matching getItemViewType's 1 versus 2.
        if (viewType == SEARCH_ITEM) {
            root = LayoutInflater.from(parent.getContext()).inflate(R.layout.customer_start_new_chat_search_item, parent, false);
            mHolder = new SearchViewHolder(root);
        } else {
            root = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_customer_search, parent, false);
            mHolder = new ItemViewHolder(root);
        }
        return mHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Header branch: the styling and all listeners are set again on every bind of position 0.
        if (position == 0) {
            SearchViewHolder searchViewHolder = ((SearchViewHolder) holder);

            setUpSearch(searchViewHolder.floatingSearchView);

            searchViewHolder.floatingSearchView.setSearchHint(searchOrCreateCustomerActivity.getString(R.string.search_customers));
            searchViewHolder.floatingSearchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
                @Override
                public void onSuggestionClicked(SearchSuggestion searchSuggestion) {
                    // A tapped suggestion runs the same search as submitting its text; a null or
                    // empty body is ignored.
                    String searchQuery = searchSuggestion.getBody();
                    if (searchQuery != null) {
                        if (!searchQuery.isEmpty()) {
                            searchOrCreateCustomerActivity.searchQuery = searchQuery;
                            searchOrCreateCustomerActivity.getCustomers(searchQuery);
                        }
                    }
                }

                @Override
                public void onSearchAction(String currentQuery) {
                    // Submitting a non-empty query stores it on the activity and asks the activity
                    // to fetch matches, which refill mDataSet.
                    if (currentQuery != null && !currentQuery.isEmpty()) {
                        searchOrCreateCustomerActivity.searchQuery = currentQuery;
                        searchOrCreateCustomerActivity.getCustomers(currentQuery);
                    } else {

                        // Empty submission: the empty or null query is still recorded on the
                        // activity, then the results are cleared and both empty-state messages
                        // hidden, so only the bare search bar remains.
                        searchOrCreateCustomerActivity.searchQuery = currentQuery;

                        // keep only the search header at position 0
                        int size = mDataSet.size();
                        // Removing index 1 size-1 times drains every row after the header, because
                        // each removal shifts the rest left; with size 5 the loop removes four
                        // rows and leaves only index 0.
                        for (int i = 1; i < size; i++) {
                            mDataSet.remove(1);
                        }

                        searchOrCreateCustomerActivity.tv_no_customers.setVisibility(View.GONE);
                        searchOrCreateCustomerActivity.tv_add_customers.setVisibility(View.GONE);

                        // One range notification covers the removed rows, starting at 1 with count
                        // size-1; with only the header present the count is 0.
                        notifyItemRangeRemoved(1, size - 1);
                    }
                }
            });
            searchViewHolder.floatingSearchView.setOnQueryChangeListener(new FloatingSearchView.OnQueryChangeListener() {
                @Override
                public void onSearchTextChanged(String oldQuery, String newQuery) {
                    // Fires only on the change from some text to none, such as erasing the last
                    // character. Typing characters never searches; a search waits for a submit or
                    // a suggestion tap.
                    if (newQuery.equals("") && !oldQuery.equals("")) {
                        searchOrCreateCustomerActivity.searchQuery = newQuery;

                        // keep only the search header at position 0
                        int size = mDataSet.size();
                        // Same drain and message hiding as an empty submit, so clearing by
                        // deletion leaves the same state.
                        for (int i = 1; i < size; i++) {
                            mDataSet.remove(1);
                        }

                        searchOrCreateCustomerActivity.tv_no_customers.setVisibility(View.GONE);
                        searchOrCreateCustomerActivity.tv_add_customers.setVisibility(View.GONE);

                        notifyItemRangeRemoved(1, size - 1);
                    }
                }
            });

        } else if (mDataSet.get(position) != null) {

            // Customer rows bind only when the list holds a non-null object at this position; a
            // null entry leaves the recycled row showing whatever it had before.
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

            // Final so the click and long-click closures below capture this row's customer.
            final SearchCustomerResponse.SearchCustomer customer = (SearchCustomerResponse.SearchCustomer) mDataSet.get(position);

            // Business name line is hidden when null or whitespace only, and otherwise shown with
            // the untrimmed value.
            if (customer.getBusinessName() == null || customer.getBusinessName().trim().equalsIgnoreCase("")) {
                itemViewHolder.tv_business_name.setVisibility(View.GONE);
            } else {
                itemViewHolder.tv_business_name.setVisibility(View.VISIBLE);
                String businessName = customer.getBusinessName();
                itemViewHolder.tv_business_name.setText(businessName);
            }

            // String.format prints a null first or last name as the word null.
            String name = String.format("%s %s", customer.getFirstName(), customer.getLastName());
            itemViewHolder.tvCustomerName.setText(name);

            // Address line reads country, state, then city and postcode; for example country A,
            // state B, city C and postcode 1234 give "A, B, C 1234".
            String address = String.format("%s, %s, %s %s", customer.getCountryName(), customer.getState(), customer.getCityName(), customer.getPostcode());
            itemViewHolder.tvCustomerAddress.setText(address);

            itemViewHolder.llCustomer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        // Every tap needs a connection first; offline, only a no-connection
                        // message is shown.
                        if (MainApplication.isConnected) {
                            // Users flagged as having properties get
                            // Utils.resetCompleteBookingWithCustomer and the calendar date set,
                            // then the customer's properties are fetched before the work-type
                            // step; all other users go straight to checkWorkType.
                            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isHas_properties()) {
                                Utils.resetCompleteBookingWithCustomer();
                                Utils.newBooking.setDateSelectFromCalendar(dateSelectFromCalendar);

                                getCustomerProperties(customer, itemViewHolder.ll_select);
                            } else {
                                checkWorkType(customer, itemViewHolder.ll_select);
                            }

                        } else {
                            MsgWrapper.MsgNoInternetConnection();
                        }
                    } catch (Exception e) {
                        // Any exception in the checks above falls back to the work-type step
                        // without the properties lookup.
                        e.printStackTrace();
                        checkWorkType(customer, itemViewHolder.ll_select);
                    }
                }
            });

            itemViewHolder.llCustomer.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {

                    try {

                        // Passes the row's current absolute adapter position, not the bind-time
                        // position, so the index stays correct if earlier rows were removed after
                        // this row was bound.
                        EditDeleteCustomerDialog.newInstance(MainApplication.sLastActivity, customer.getCustomerId(), itemViewHolder.getAbsoluteAdapterPosition(), new OnDeleteCustomer() {
                            @Override
                            public void onSuccessDeleted(int deletePosition, String message) {
                                // The dialog reports back the position it was given; that index is
                                // removed from the shared list and the removal is animated.
                                mDataSet.remove(deletePosition);
                                notifyItemRemoved(deletePosition);
                                // Success and error messages both appear as a snackbar anchored to
                                // the long-pressed row view.
                                MsgWrapper.showSnackBar(v, message);
                            }

                            @Override
                            public void onErrorDeleted(String message) {
                                MsgWrapper.showSnackBar(v, message);
                            }
                        }).show(MainApplication.sLastActivity.getSupportFragmentManager(), "EditDeleteCustomerDialog");

                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failure while opening the dialog is logged and sent to Crashlytics,
                        // and the long press is still consumed.
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    // Returning true consumes the long press, so the click listener does not fire.
                    return true;
                }
            });
        }
    }

    /**
     * Chooses how the booking location works from the logged-in user's working type string,
     * compared case-insensitively with the WorkType enum names. Mobile, fixed and virtual proceed
     * directly, and any other value opens a chooser dialog. Each path ends in setCustomer followed
     * by a screen, an address lookup or the missing-address dialog.
     */
    private void checkWorkType(SearchCustomerResponse.SearchCustomer customer, ViewGroup ll_select) {
        try {
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getWorkingType() != null &&
                    MainApplication.getLoginUser().getWorkingType().equalsIgnoreCase(NewBooking.WorkType.mobile.toString())) {

                Utils.newBooking.setWork_type(NewBooking.WorkType.mobile);

                // Mobile needs the customer's state and a non-zero city id. With both present, the
                // customer is copied with its address as the booking address and categories open;
                // otherwise the city is resolved first through getCustomerAddress.
                if (customer.getState() != null && !customer.getState().trim().isEmpty() && customer.getCityId() != 0) {
                    setCustomer(customer, true);
                    Intent intent = new Intent(MainApplication.sLastActivity, AllCategoriesActivity.class);
                    searchOrCreateCustomerActivity.startActivity(intent);
                } else {
                    getCustomerAddress(customer, ll_select);
                }

            } else if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getWorkingType() != null &&
                    MainApplication.getLoginUser().getWorkingType().equalsIgnoreCase(NewBooking.WorkType.fixed.toString())) {

                // Fixed clears the property-address flag and copies the customer with
                // isFromSearchCustomer false, which fills only the customer's own address fields,
                // then opens the business address screen.
                Utils.newBooking.setWork_type(NewBooking.WorkType.fixed);
                Utils.newBooking.setSelectPropertyAddress(false);

                setCustomer(customer, false);
                Intent intent = new Intent(MainApplication.sLastActivity, SelectBusinessAddressActivity.class);
                searchOrCreateCustomerActivity.startActivity(intent);

            } else if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getWorkingType() != null &&
                    MainApplication.getLoginUser().getWorkingType().equalsIgnoreCase(NewBooking.WorkType.virtual.toString())) {

                // Virtual skips any state or city check; setCustomer still copies the customer's
                // address into the booking fields when no property address is selected.
                Utils.newBooking.setWork_type(NewBooking.WorkType.virtual);
                setCustomer(customer, true);
                Intent intent = new Intent(MainApplication.sLastActivity, AllCategoriesActivity.class);
                searchOrCreateCustomerActivity.startActivity(intent);

            } else {

                // Any other working type, such as the combined ones, gets a chooser dialog whose
                // buttons map to the fixed, mobile and virtual paths above.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainApplication.sLastActivity);

                final View dialogCustom = View.inflate(MainApplication.sLastActivity, R.layout.dialog_with_never_ask_me_again_and_vertical_btns, null);
                final TextView tvTitle = dialogCustom.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvTitle);
                final TextView tvMsg = dialogCustom.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvMsg);
                final TextView btnYes = dialogCustom.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnYes);
                final TextView btnNo = dialogCustom.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnNo);
                final TextView btnKeep = dialogCustom.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_keep);
                final TextView btnVirtual = dialogCustom.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_virtual);

                final AlertDialog dialog = builder.create();
                dialog.setView(dialogCustom);
                dialog.setCancelable(true);

                tvTitle.setText(R.string.select_location_title);
                tvMsg.setText(R.string.select_location_msg);
                btnYes.setText(R.string.work_location);
                btnNo.setText(R.string.customer_location);
                btnVirtual.setText(R.string.virtual_meeting);
                btnKeep.setText(MainApplication.sLastActivity.getString(R.string.keep_current));

                // Each combined type shows only its allowed buttons: yes is work location (fixed),
                // no is customer location (mobile), virtual is virtual meeting. For example,
                // fixed_virtual shows yes and virtual and hides no. A value matching none of the
                // four leaves the buttons at their layout defaults.
                if (MainApplication.getLoginUser().getWorkingType().equalsIgnoreCase(NewBooking.WorkType.fixed_mobile.toString())) {
                    btnYes.setVisibility(View.VISIBLE);
                    btnNo.setVisibility(View.VISIBLE);
                    btnVirtual.setVisibility(View.GONE);
                    tvMsg.setText(R.string.select_location_msg);

                } else if (MainApplication.getLoginUser().getWorkingType().equalsIgnoreCase(NewBooking.WorkType.fixed_virtual.toString())) {
                    btnYes.setVisibility(View.VISIBLE);
                    btnNo.setVisibility(View.GONE);
                    btnVirtual.setVisibility(View.VISIBLE);
                    tvMsg.setText(R.string.text_message_work_virtual);

                } else if (MainApplication.getLoginUser().getWorkingType().equalsIgnoreCase(NewBooking.WorkType.mobile_virtual.toString())) {
                    btnYes.setVisibility(View.GONE);
                    btnNo.setVisibility(View.VISIBLE);
                    btnVirtual.setVisibility(View.VISIBLE);
                    tvMsg.setText(R.string.text_message_mobile_virtual);

                } else if (MainApplication.getLoginUser().getWorkingType().equalsIgnoreCase(NewBooking.WorkType.fixed_mobile_virtual.toString())) {
                    btnYes.setVisibility(View.VISIBLE);
                    btnNo.setVisibility(View.VISIBLE);
                    btnVirtual.setVisibility(View.VISIBLE);
                    tvMsg.setText(R.string.text_message_fixed_mobile_virtual);
                }

                // Keep appears only when a property address was already selected. It marks the
                // booking mobile but leaves that flag set, so setCustomer does not overwrite the
                // booking address taken from the property. Categories open if that address has a
                // state and a city id, and otherwise the missing-address dialog shows.
                if (Utils.newBooking.isSelectPropertyAddress()) {
                    btnKeep.setVisibility(View.VISIBLE);
                    btnKeep.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.newBooking.setWork_type(NewBooking.WorkType.mobile);
                            setCustomer(customer, true);
                            if (Utils.newBooking.getBookingState() != null && !Utils.newBooking.getBookingState().trim().isEmpty() && Utils.newBooking.getBookingCityId() != 0) {
                                Intent intent = new Intent(MainApplication.sLastActivity, AllCategoriesActivity.class);
                                searchOrCreateCustomerActivity.startActivity(intent);
                            } else {
                                MissingAddressForNewBookingDialog.getInstance(false, 0, 0, 0, null, "").show(searchOrCreateCustomerActivity.getSupportFragmentManager(), "MissingAddressForNewBookingDialog");
                            }
                            dialog.dismiss();
                        }
                    });
                }
                // Work location follows the same steps as the fixed branch above.
                btnYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.newBooking.setWork_type(NewBooking.WorkType.fixed);
                        Utils.newBooking.setSelectPropertyAddress(false);

                        setCustomer(customer, false);
                        Intent intent = new Intent(MainApplication.sLastActivity, SelectBusinessAddressActivity.class);
                        searchOrCreateCustomerActivity.startActivity(intent);
                        dialog.dismiss();
                    }
                });

                btnNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The property flag is cleared first so setCustomer writes the customer's
                        // address into the booking fields. The same state and city check as the
                        // mobile branch then chooses between categories and the address lookup.
                        Utils.newBooking.setWork_type(NewBooking.WorkType.mobile);
                        Utils.newBooking.setSelectPropertyAddress(false);
                        if (customer.getState() != null && !customer.getState().trim().isEmpty() && customer.getCityId() != 0) {
                            setCustomer(customer, true);
                            Intent intent = new Intent(MainApplication.sLastActivity, AllCategoriesActivity.class);
                            searchOrCreateCustomerActivity.startActivity(intent);
                        } else {
                            getCustomerAddress(customer, ll_select);
                        }
                        dialog.dismiss();
                    }
                });

                // Virtual meeting follows the virtual branch but also clears the property-address
                // flag.
                btnVirtual.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.newBooking.setWork_type(NewBooking.WorkType.virtual);
                        Utils.newBooking.setSelectPropertyAddress(false);

                        setCustomer(customer, true);
                        Intent intent = new Intent(MainApplication.sLastActivity, AllCategoriesActivity.class);
                        searchOrCreateCustomerActivity.startActivity(intent);
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        } catch (Exception e) {
            // An exception anywhere in the decision is only printed, and no screen opens.
            e.printStackTrace();
        }
    }

    /**
     * Resolves the customer's state and city id from its country, city name, postcode and state.
     * RequestWrapper.getCity runs on a new thread, the customer is then copied as a
     * search-customer booking, and the booking fields decide the next screen.
     */
    private void getCustomerAddress(SearchCustomerResponse.SearchCustomer entity, ViewGroup ll_select) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                showRingProgress(ll_select);

                // Address takes a Locale; null is passed, and only the four fields the lookup uses
                // are filled.
                Address address = new Address(null);
                address.setCountryName(entity.getCountryName());
                address.setLocality(entity.getCityName());
                address.setPostalCode(entity.getPostcode());
                address.setAdminArea(entity.getState());

                CustomerCityResponse customerCityResponse = RequestWrapper.getCity(address);
                // Only an authorized response that carries a city replaces the customer's state
                // and city id. In every other case the customer's original state is kept and the
                // city id becomes 0.
                if (customerCityResponse != null && customerCityResponse.getAuthrezed()) {
                    if (customerCityResponse.getCities() != null) {
                        int id = customerCityResponse.getCities().getCity_id();
                        String state = customerCityResponse.getCities().getState();
                        entity.setState(state);
                        entity.setCityId(id);
                    } else {
                        String state = address.getAdminArea();
                        entity.setState(state);
                        entity.setCityId(0);
                    }
                } else {
                    String state = address.getAdminArea();
                    entity.setState(state);
                    entity.setCityId(0);
                }

                // The booking state and city id come from the values just resolved, unless a
                // property address is selected, in which case setCustomer leaves the booking
                // address as it was.
                setCustomer(entity, true);

                dismissRingProgress(ll_select);

                // The check reads the booking fields, not the customer, so it also covers the case
                // where setCustomer left them unchanged; a city id of 0 from a failed lookup ends
                // at the missing-address dialog.
                if (Utils.newBooking.getBookingState() != null && !Utils.newBooking.getBookingState().trim().isEmpty() && Utils.newBooking.getBookingCityId() != 0) {
                    Intent intent = new Intent(MainApplication.sLastActivity, AllCategoriesActivity.class);
                    searchOrCreateCustomerActivity.startActivity(intent);
                } else {
                    MissingAddressForNewBookingDialog.getInstance(false, 0, 0, 0, null, "").show(searchOrCreateCustomerActivity.getSupportFragmentManager(), "MissingAddressForNewBookingDialog");
                }
            }
        }).start();
    }

    /**
     * Fetches the customer's saved properties on a new thread before the work-type step. If the
     * response succeeds with a non-empty list, a property picker dialog is posted to the UI
     * thread, and its onSuccess continues into checkWorkType. Any other result runs checkWorkType
     * directly on the UI thread.
     */
    private void getCustomerProperties(final SearchCustomerResponse.SearchCustomer customer, ViewGroup ll_select) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    showRingProgress(ll_select);

                    // Requests as role "contractor" with the login user's access token, the
                    // customer id and 0 as the last argument.
                    GetCustomerProperties customerProperties = RequestWrapper.getCustomerProperties(
                            "contractor",
                            MainApplication.getLoginUser().getAccess_token(),
                            customer.getCustomerId(),
                            0
                    );
                    if (customerProperties != null && customerProperties.isSuccess() && customerProperties.getCustomerProperities() != null && !customerProperties.getCustomerProperities().isEmpty()) {

                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Only onSuccess continues the flow; the two
                                        // booking-related callbacks do nothing on this screen.
                                        SelectCustomerPropertiesDialog.getInstance(true, 0, customer.getCustomerId(),
                                                customerProperties.getCustomerProperities(), new OnSaveCustomerProperties() {
                                                    @Override
                                                    public void onSuccess() {
                                                        checkWorkType(customer, ll_select);
                                                    }

                                                    @Override
                                                    public void onSuccessFromBooking(Booking booking) {

                                                    }

                                                    @Override
                                                    public void onEditFromBookingDetails(int position, String optionName, int portalBookingId, int selectedPropertyId) {

                                                    }
                                                }).show(MainApplication.sLastActivity.getSupportFragmentManager(), "SelectCustomerPropertiesDialog");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            });
                        }
                    } else {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                checkWorkType(customer, ll_select);
                            }
                        });
                    }

                    // The overlay is hidden as soon as the dialog or next step has been posted,
                    // not after that step finishes.
                    dismissRingProgress(ll_select);

                } catch (Exception e) {
                    // An exception from the request or the result checks ends the flow here, with
                    // only a printed stack trace.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Hides the row's progress overlay by posting to the UI thread of the last tracked activity,
     * so worker threads can call it; nothing happens if no activity is tracked or the view is
     * null.
     */
    private void dismissRingProgress(final View ll_select) {
        if (null != MainApplication.sLastActivity)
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

    /**
     * Shows the overlay the same way dismissRingProgress hides it, posting through the last
     * tracked activity and skipping a null view.
     */
    private void showRingProgress(final View ll_select) {
        if (null != MainApplication.sLastActivity)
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

    /**
     * Copies a search result into the app-wide Utils.newBooking and replaces Utils.response with a
     * new response holding the customer id. The flag, also stored as mobileOrFixedSelected,
     * chooses the address fields: true fills the booking address, and false fills only the
     * customer's own address.
     */
    public void setCustomer(SearchCustomerResponse.SearchCustomer customer, boolean isFromSearchCustomer) {
        try {
            Utils.newBooking.setDateSelectFromCalendar(dateSelectFromCalendar);
            Utils.newBooking.setIsBookingInvoiceEstimate(isBookingInvoiceEstimate);

            Utils.newBooking.setPersonTitle(customer.getTitle());
            Utils.newBooking.setFirstName(customer.getFirstName());
            Utils.newBooking.setLastName(customer.getLastName());

            Utils.newBooking.setMobile1(customer.getMobile1updated());
            Utils.newBooking.setMobile2(customer.getMobile2updated());
            Utils.newBooking.setMobile3(customer.getMobile3updated());

            Utils.newBooking.setPhone1(customer.getPhone1updated());
            Utils.newBooking.setPhone2(customer.getPhone2updated());
            Utils.newBooking.setPhone3(customer.getPhone3updated());

            Utils.newBooking.setEmail1(customer.getEmail1());
            Utils.newBooking.setEmail2(customer.getEmail2());
            Utils.newBooking.setEmail3(customer.getEmail3());

            Utils.newBooking.setMobileOrFixedSelected(isFromSearchCustomer);

            Utils.newBooking.setUser_role(customer.getUser_role());
            Utils.newBooking.setTimezone(customer.getTimezone());

            // Country name and code come from the logged-in user, not from the customer record.
            Utils.newBooking.setCountryName(MainApplication.getLoginUser().getCountry_name());
            Utils.newBooking.setCountryCode(MainApplication.getLoginUser().getCountry_code());

            Utils.response = new AddEditNewCustomerResponse();
            Utils.response.setCustomerId(customer.getCustomerId());
            // Contact type prefers the customer's text type. Otherwise type id 1 becomes
            // Residential and 2 becomes Commercial, and any other id leaves the earlier value in
            // place.
            if (customer.getCustomer_type() != null) {
                Utils.newBooking.setContactType(customer.getCustomer_type());
            } else if (customer.getCustomerTypeId() == 1) {
                Utils.newBooking.setContactType("Residential");
            } else if (customer.getCustomerTypeId() == 2) {
                Utils.newBooking.setContactType("Commercial");
            }
            Utils.newBooking.setBusinessName(customer.getBusinessName());

            if (isFromSearchCustomer) {
                // Joins street number, street, state, city and postcode with single spaces,
                // skipping nulls. For example, number 12, no street, state S, city C and postcode
                // P give "12 S C P"; a null postcode leaves a trailing space.
                StringBuilder address = new StringBuilder();
                if (customer.getStreetNumber() != null) {
                    address.append(customer.getStreetNumber());
                    address.append(" ");
                }
                if (customer.getStreetAddress() != null) {
                    address.append(customer.getStreetAddress());
                    address.append(" ");
                }
                if (customer.getState() != null) {
                    address.append(customer.getState());
                    address.append(" ");
                }
                if (customer.getCityName() != null) {
                    address.append(customer.getCityName());
                    address.append(" ");
                }
                if (customer.getPostcode() != null) {
                    address.append(customer.getPostcode());
                }

                Utils.newBooking.setAs_booking_address(customer.isAs_booking_address());

                // A selected property address takes priority: while that flag is set, none of the
                // booking address fields are overwritten and the joined address is not used.
                if (!Utils.newBooking.isSelectPropertyAddress()) {
                    Utils.newBooking.setBookingUnitNumber(customer.getUnitLotNumber());
                    Utils.newBooking.setBookingStreetNumber(customer.getStreetNumber());
                    Utils.newBooking.setBookingStreetName(customer.getStreetAddress());
                    Utils.newBooking.setBookingSubUrb(customer.getSuburb());
                    Utils.newBooking.setBookingPostCode(customer.getPostcode());

                    Utils.newBooking.setBookingState(customer.getState());
                    Utils.newBooking.setBookingCity(customer.getCityName());
                    Utils.newBooking.setBookingCityId(customer.getCityId());

                    Utils.newBooking.setBookingStreet(address.toString());
                    Utils.newBooking.setBookingLatitude(customer.getLat());
                    Utils.newBooking.setBookingLongitude(customer.getLon());

                    // When the customer's address is also its booking address, the same values
                    // fill the customer address fields; these carry the city id but no city name.
                    if (customer.isAs_booking_address()) {
                        Utils.newBooking.setUnitNumber(customer.getUnitLotNumber());
                        Utils.newBooking.setStreetNumber(customer.getStreetNumber());
                        Utils.newBooking.setStreetName(customer.getStreetAddress());
                        Utils.newBooking.setSubUrb(customer.getSuburb());
                        Utils.newBooking.setPostCode(customer.getPostcode());

                        Utils.newBooking.setState(customer.getState());
                        Utils.newBooking.setCityID(customer.getCityId());

                        Utils.newBooking.setLat(customer.getLat());
                        Utils.newBooking.setLon(customer.getLon());
                    }
                }
            } else {
                // With false, only the customer's own address fields are set, and the booking
                // address fields keep their earlier values.
                Utils.newBooking.setUnitNumber(customer.getUnitLotNumber());
                Utils.newBooking.setStreetNumber(customer.getStreetNumber());
                Utils.newBooking.setStreetName(customer.getStreetAddress());
                Utils.newBooking.setSubUrb(customer.getSuburb());
                Utils.newBooking.setPostCode(customer.getPostcode());

                Utils.newBooking.setState(customer.getState());
                Utils.newBooking.setCityID(customer.getCityId());

                Utils.newBooking.setLat(customer.getLat());
                Utils.newBooking.setLon(customer.getLon());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // The count includes the header, since it occupies index 0 of the data set.
        return mDataSet.size();
    }

    /**
     * Styles the search bar text and hint colours and sets the home-action and focus listeners; it
     * runs on every header bind.
     */
    private void setUpSearch(FloatingSearchView floatingSearchView) {
        floatingSearchView.setViewTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_333));
        floatingSearchView.setHintTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_ccc));
        // The home action drains results after the header like an empty search, but it does not
        // hide the activity's empty-state messages or change its stored query.
        floatingSearchView.setOnHomeActionClickListener(new FloatingSearchView.OnHomeActionClickListener() {
            @Override
            public void onHomeClicked() {
                // keep only the search header at position 0
                int size = mDataSet.size();
                for (int i = 1; i < size; i++) {
                    mDataSet.remove(1);
                }
                notifyItemRangeRemoved(1, size - 1);
            }
        });

        floatingSearchView.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
            @Override
            public void onFocusCleared() {
                // The keyboard is hidden when the search field loses focus; gaining focus does
                // nothing.
                Utils.hideMyKeyboard(floatingSearchView);
            }

            @Override
            public void onFocus() {

            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Purely positional: index 0 gives type 1 and every other index gives type 2, whatever
        // object the data set holds there.
        return position == 0 ? SEARCH_ITEM : 2;
    }

    /**
     * Holds a customer row's views; ll_select is the progress overlay shown during the properties
     * and city lookups.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView tvCustomerName, tvCustomerAddress, tv_business_name;
        private LinearLayout llCustomer;
        private ViewGroup ll_select;

        private ItemViewHolder(@NonNull View itemView) {
            super(itemView);

            tvCustomerName = itemView.findViewById(R.id.tv_customer_name);
            tvCustomerAddress = itemView.findViewById(R.id.tv_customer_address);
            llCustomer = itemView.findViewById(R.id.ll_item_customer);
            ll_select = itemView.findViewById(R.id.ll_select);
            tv_business_name = itemView.findViewById(R.id.tv_business_name);
        }
    }

    /**
     * Holds the header's FloatingSearchView, which setUpSearch and the bind listeners configure.
     */
    private class SearchViewHolder extends RecyclerView.ViewHolder {

        private FloatingSearchView floatingSearchView;

        private SearchViewHolder(@NonNull View itemView) {
            super(itemView);

            floatingSearchView = itemView.findViewById(R.id.floating_search_view);
        }
    }
}
