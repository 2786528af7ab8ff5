/*
 * Offers a bottom sheet for choosing where the new booking's address comes from, and routes that
 * choice into CustomerUtils.newBooking and the caller's callback. onCreateView fills the
 * current-address row and wires two rows. Tapping the current row either copies the stored current
 * address into newBooking or opens SearchAddressOnMapActivity. Tapping the other-location row
 * opens SearchAddressOnMapActivity. For customers logged in as an account, it also starts a
 * background fetch of saved addresses, which are reordered home first, then work, then the rest.
 * Work from background threads returns to the UI thread through MainApplication.sLastActivity or
 * the stored activity. A separate chain, from showSelectLocationDialog to openMapView, asks the
 * server for the business type and opens either the map search or the business-address picker,
 * recording the choice on newBooking.
 */
package au.jallemex.customer.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.customer.activity.CustomerSelectBusinessAddressActivity;
import au.jallemex.customer.activity.SavedAddressesActivity;
import au.jallemex.customer.activity.SearchAddressOnMapActivity;
import au.jallemex.customer.adapter.SavedAddressesAdapter;
import au.jallemex.customer.response.CompanyBusinessAddress;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import dk.waxing.app.R;

import java.util.ArrayList;

/**
 * Bottom sheet offering where the new booking's address comes from: the device's current address,
 * a saved address (home and work first), or a search on the map. It does not read its own
 * arguments Bundle, so the mode and callback exist only when it is built through newInstance or
 * setData. The activity falls back to the host activity when it was not set.
 */
public class ChangeAddressOptionsDialog extends BottomSheetDialogFragment {

    /**
     * Used for inflating, starting activities, building dialogs and showOrHideProgress's
     * runOnUiThread; onCreateView replaces null with getActivity().
     */
    Activity activity;
    /**
     * May be null, and every call site checks it. It receives onSuccess(1) when an address was
     * set, or onSuccess() with no argument when the saved-address adapter reports position 0.
     */
    GeneralCallback generalCallback;
    private View view;
    /**
     * One bar per row, chosen by place type in showOrHideProgress; pb_loading covers the
     * saved-address fetch instead.
     */
    private ProgressBar pb_other_location, pb_current_location, pb_home_location, pb_work_location, pb_loading;
    TextView tv_current_address, tv_home_location, tv_work_location;
    RecyclerView rv_saved_addresses;
    /**
     * Shared between the fetch thread, which clears and refills it, and SavedAddressesAdapter,
     * which is given this same list instance.
     */
    ArrayList<BookingAddress> bookingAddresses = new ArrayList<>();
    SavedAddressesAdapter savedAddressesAdapter;
    /**
     * Never read here except to pass it unchanged as the "isAddEdit" extra to the map search.
     */
    int isAddEdit;

    /**
     * A sheet created through this constructor alone keeps activity, callback and mode unset
     * (null, null, 0) until setData is called.
     */
    public ChangeAddressOptionsDialog() {

    }

    /**
     * Builds the sheet and hands the values to setData; nothing is put into the arguments Bundle.
     */
    public static ChangeAddressOptionsDialog newInstance(Activity activity, int isAddEdit, GeneralCallback generalCallback) {
        ChangeAddressOptionsDialog changeAddressOptionsDialog = new ChangeAddressOptionsDialog();
        changeAddressOptionsDialog.setData(activity, isAddEdit, generalCallback);
        return changeAddressOptionsDialog;
    }

    /**
     * Has to run before onCreateView for the activity and mode to be used there; the callback is
     * read later at click time, so setting it afterwards still takes effect.
     */
    public void setData(Activity activity, int isAddEdit, GeneralCallback generalCallback) {
        this.activity = activity;
        this.isAddEdit = isAddEdit;
        this.generalCallback = generalCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the keyboard hidden when the sheet appears.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        // Clears the window background so only the inflated layout's own background is drawn.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // The layout is inflated with the host activity's inflater, not the one passed in, so the
        // host activity is used when none was set.
        if (this.activity == null) {
            this.activity = getActivity();
        }
        // attachToRoot is false because the fragment attaches the returned view itself.
        view = this.activity.getLayoutInflater().inflate(R.layout.customer_dialog_change_address_options, container, false);
        ViewGroup rl_other_location = view.findViewById(R.id.rl_other_location);
        pb_other_location = view.findViewById(R.id.pb_other_location);
        pb_current_location = view.findViewById(R.id.pb_current_location);
        pb_home_location = view.findViewById(R.id.pb_home_location);
        pb_work_location = view.findViewById(R.id.pb_work_location);
        tv_current_address = view.findViewById(R.id.tv_current_address);
        ViewGroup rl_current_location = view.findViewById(R.id.rl_current_location);
        rv_saved_addresses = view.findViewById(R.id.rv_saved_addresses);
        pb_loading = view.findViewById(R.id.pb_loading);

        // Read once; the label and the click handler below both use this same snapshot, so later
        // changes to the stored address are not seen until the sheet is rebuilt.
        final BookingAddress currentAddress = CustomerUtils.getCurrentAddress(activity);

        // Set current address
        setCurrentLocation(currentAddress);

        rl_current_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The label doubles as state: if it shows the enter_location placeholder,
                    // setCurrentLocation found no address, so the tap opens the map search tagged
                    // "current" instead of copying an empty address.
                    if (tv_current_address.getText().equals(getString(R.string.enter_location))) {
                        openSearchAddressOnMap("current");
                    } else {
                        // Copies the snapshot's fields into newBooking. A null booking_address
                        // becomes "", and the eighth argument is always passed as an empty string.
                        CustomerUtils.setNewBookingAddress(
                                currentAddress.getBooking_address() != null ? currentAddress.getBooking_address() : "",
                                currentAddress.getUnit_lot_number(),
                                currentAddress.getState(),
                                currentAddress.getPostcode(),
                                currentAddress.getStreet_address(),
                                currentAddress.getStreet_number(),
                                currentAddress.getSuburb(),
                                "",
                                currentAddress.getCountry_code(),
                                currentAddress.getCity_id(),
                                currentAddress.getCity_name(),
                                currentAddress.getLat(),
                                currentAddress.getLon());
                        // Marks the address as chosen before the caller is told, so a callback
                        // reading newBooking already sees it.
                        CustomerUtils.newBooking.setAddressSelected(true);
                        if (generalCallback != null) {
                            generalCallback.onSuccess(1);
                        }
                    }
                    // The sheet closes in both branches. Any exception thrown earlier is only
                    // printed, and the sheet stays open.
                    dismissAllowingStateLoss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Guests never see the saved-address list, and no network fetch is made for them.
        if (!CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(MainApplication.getContext())) {
            rv_saved_addresses.setVisibility(View.GONE);
        } else {
            rv_saved_addresses.setVisibility(View.VISIBLE);
            // With nested scrolling off, the list scrolls together with the sheet rather than on
            // its own.
            rv_saved_addresses.setNestedScrollingEnabled(false);
            rv_saved_addresses.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
            getCustomerAddress();
        }

        rl_other_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A null place type means no place_type extra is sent, which is how the map
                    // search is told this came from the other-location row.
                    openSearchAddressOnMap(null);
                    dismissAllowingStateLoss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return view;
    }

    /**
     * Reads the token and customer id from the CUSTOMER_SETTING preferences (defaults "" and -1)
     * on the calling thread, then does the request on a new thread so the UI thread is not
     * blocked.
     */
    private void getCustomerAddress() {
        final SharedPreferences preference = MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        final String access_token = preference.getString("access_code", "");
        final int customer_id = preference.getInt("customer_id", -1);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // When offline, the list is left untouched, no adapter is set and only the
                    // no-connection message is shown.
                    if (MainApplication.isConnected) {
                        // Cleared first so a repeated fetch does not append duplicates.
                        bookingAddresses.clear();

                        showProgress();
                        MsgTypeResponse msgTypeResponse = RequestWrapper.getCustomerAddress(access_token, customer_id, 0);
                        // A null response or an empty or null list leaves bookingAddresses empty.
                        // The home and work placeholders below are still added, so the adapter
                        // gets at least two entries.
                        if (msgTypeResponse != null && msgTypeResponse.getAddresses() != null && !msgTypeResponse.getAddresses().isEmpty()) {
                            bookingAddresses.addAll(msgTypeResponse.getAddresses());
                        }

                        // Put home and work entries first, adding empty ones when missing
                        BookingAddress workLocation = null, homeLocation = null;
                        // Labels are matched case-insensitively. If two entries share a label, the
                        // later one wins because each match overwrites the variable.
                        for (int i = 0; i < bookingAddresses.size(); i++) {
                            if (bookingAddresses.get(i).getMarker_label() != null && !bookingAddresses.get(i).getMarker_label().equalsIgnoreCase("") && bookingAddresses.get(i).getMarker_label().equalsIgnoreCase("home")) {
                                homeLocation = bookingAddresses.get(i);
                            } else if (bookingAddresses.get(i).getMarker_label() != null && !bookingAddresses.get(i).getMarker_label().equalsIgnoreCase("") && bookingAddresses.get(i).getMarker_label().equalsIgnoreCase("work")) {
                                workLocation = bookingAddresses.get(i);
                            }
                        }

                        // Work is moved before home because each goes to index 0. For example, [A,
                        // home, B, work] becomes [work, A, home, B] and then [home, work, A, B].
                        if (workLocation == null) {
                            // Placeholder carrying only the marker label, so the list always
                            // offers a home and a work row.
                            workLocation = new BookingAddress();
                            workLocation.setMarker_label("work");
                            bookingAddresses.add(0, workLocation);
                        } else {
                            // List.remove(Object) takes out the first element equal to the found
                            // entry before it is reinserted at the front, so the entry is not
                            // listed twice.
                            bookingAddresses.remove(workLocation);
                            bookingAddresses.add(0, workLocation);
                        }

                        if (homeLocation == null) {
                            homeLocation = new BookingAddress();
                            homeLocation.setMarker_label("home");
                            bookingAddresses.add(0, homeLocation);
                        } else {
                            bookingAddresses.remove(homeLocation);
                            bookingAddresses.add(0, homeLocation);
                        }

                        // Both calls post to the UI thread, so the adapter is set before the
                        // spinner is hidden.
                        setAdapter();
                        dismissProgress();
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Runs only when MainApplication.sLastActivity is set; otherwise the list gets no adapter. The
     * adapter wraps the shared list rather than a copy.
     */
    private void setAdapter() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        savedAddressesAdapter = new SavedAddressesAdapter(bookingAddresses, MainApplication.sLastActivity, new SavedAddressesActivity.onChangeCustomerAddress() {
                            @Override
                            public void onSave(int position) {
                                // Dismissed before the callback fires, so the caller reacts with
                                // the sheet already closing.
                                dismissAllowingStateLoss();
                                // Position 0 is reported as onSuccess() with no argument, and
                                // every other position as onSuccess(1).
                                if (position == 0) {
                                    if (generalCallback != null) {
                                        generalCallback.onSuccess();
                                    }
                                } else {
                                    if (generalCallback != null) {
                                        generalCallback.onSuccess(1);
                                    }
                                }
                            }

                            @Override
                            public void onDelete() {
                            }
                        });
                        rv_saved_addresses.setAdapter(savedAddressesAdapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Posts through sLastActivity, which can differ from the stored activity; nothing happens when
     * it is null.
     */
    private void showProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pb_loading.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void dismissProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pb_loading.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Confirmation dialog showing the change_postcode message. Yes continues to
     * showSelectLocationDialog with the same place type, and No only closes it.
     */
    private void resetAddressDialog(final String place_type) {
        try {
            final Dialog dialog = new Dialog(activity);

            // Outside taps do not close it, so only Yes or No ends the dialog.
            dialog.setCanceledOnTouchOutside(false);
            if (dialog.getWindow() != null) {
                // The no-title feature is requested here because requestFeature must come before
                // setContentView.
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            dialog.setContentView(R.layout.general_confirm_dialog);

            final TextView title = dialog.findViewById(R.id.Title);
            final TextView message = dialog.findViewById(R.id.subTitle);
            TextView Yes = dialog.findViewById(R.id.Yes);
            TextView No = dialog.findViewById(R.id.No);

            message.setText(getResources().getString(R.string.change_postcode));
            title.setVisibility(View.VISIBLE);

            Yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSelectLocationDialog(place_type);
                    dialog.dismiss();
                }
            });

            No.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // Shows the dialog only if it is not already on screen.
            if (!dialog.isShowing()) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a place type to its row's bar: null gives the other-location bar, and "current", "home"
     * or "work" (any case) give their own. Any other string matches none, so nothing changes.
     */
    private void showOrHideProgress(final String place_type, final boolean show) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ProgressBar progressBar = null;
                    if (place_type == null) {
                        progressBar = pb_other_location;
                    } else if (place_type.equalsIgnoreCase("current")) {
                        progressBar = pb_current_location;
                    } else if (place_type.equalsIgnoreCase("home")) {
                        progressBar = pb_home_location;
                    } else if (place_type.equalsIgnoreCase("work")) {
                        progressBar = pb_work_location;
                    }
                    if (progressBar != null) {
                        if (show) {
                            progressBar.setVisibility(View.VISIBLE);
                        } else {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs the business-type request on a new thread. "mobile" opens the map search and "fixed"
     * opens the business-address picker. Any other type asks the user, and a null response or null
     * type falls back to the map search.
     */
    private void showSelectLocationDialog(final String place_type) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Shown before the request and hidden after the branch below. In the
                    // ask-the-user branch, the dialog is only posted, so the bar hides before the
                    // user answers.
                    showOrHideProgress(place_type, true);

                    CompanyBusinessAddress companyBusinessAddress = RequestWrapper.getCompanyBusinessAddressCustomerGuest();
                    if (companyBusinessAddress != null && companyBusinessAddress.getBusiness_type() != null) {
                        if (companyBusinessAddress.getBusiness_type().equalsIgnoreCase("mobile")) {
                            openMapView(true, place_type);

                        } else if (companyBusinessAddress.getBusiness_type().equalsIgnoreCase("fixed")) {
                            openMapView(false, place_type);

                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    View dialogLayout = View.inflate(activity, R.layout.dialog_with_never_ask_me_again_and_vertical_btns, null);
                                    TextView tvTitle = dialogLayout.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvTitle);
                                    TextView tvMsg = dialogLayout.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvMsg);
                                    TextView btnYes = dialogLayout.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnYes);
                                    TextView btnNo = dialogLayout.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnNo);
                                    TextView btnKeep = dialogLayout.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_keep);
                                    final AlertDialog dialog = builder.create();
                                    dialog.setView(dialogLayout);
                                    dialog.setCancelable(true);

                                    tvTitle.setText(R.string.select_location_title);
                                    tvMsg.setText(R.string.select_location_msg_customer);
                                    btnYes.setText(R.string.work_location_customer);
                                    btnNo.setText(R.string.my_location);
                                    btnKeep.setText(getString(R.string.keep_current));

                                    // Keep is offered only when newBooking already holds a
                                    // selected property address; it records the choice as
                                    // actual-address and closes both dialogs without opening
                                    // anything.
                                    if (CustomerUtils.newBooking.isSelectPropertyAddress()) {
                                        btnKeep.setVisibility(View.VISIBLE);
                                        btnKeep.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                CustomerUtils.newBooking.setMobileOrFixedSelected(true);
                                                dialog.dismiss();
                                                dismissAllowingStateLoss();
                                            }
                                        });
                                    }

                                    btnYes.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // The work-location button leads to the
                                            // business-address picker and the my-location button
                                            // to the map search, matching the fixed and mobile
                                            // branches above.
                                            openMapView(false, place_type);
                                            dialog.dismiss();
                                            dismissAllowingStateLoss();
                                        }
                                    });
                                    btnNo.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            openMapView(true, place_type);
                                            dialog.dismiss();
                                            dismissAllowingStateLoss();
                                        }
                                    });
                                    dialog.show();
                                }
                            });
                        }
                    } else {
                        // With no usable business type, the customer's own address is assumed and
                        // the map search opens.
                        openMapView(true, place_type);
                    }

                    showOrHideProgress(place_type, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Records on newBooking whether the customer's actual address is used, opens the matching
     * screen, then closes the sheet. Failures are only printed.
     */
    private void openMapView(boolean isActualAddress, String place_type) {
        try {
            CustomerUtils.newBooking.setMobileOrFixedSelected(isActualAddress);
            if (isActualAddress) {
                openSearchAddressOnMap(place_type);
            } else {
                startActivity(new Intent(activity, CustomerSelectBusinessAddressActivity.class));
            }
            dismissAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Started with request code 1000 through the fragment's own startActivityForResult.
     */
    private void openSearchAddressOnMap(String place_type) {
        Intent intent = new Intent(activity, SearchAddressOnMapActivity.class);
        // isAddEdit is always sent, while place_type is sent only for named rows (current, home,
        // work).
        intent.putExtra("isAddEdit", isAddEdit);
        if (place_type != null) {
            intent.putExtra("place_type", place_type);
        }
        startActivityForResult(intent, 1000);
    }

    /**
     * Shows the stored address, or the enter_location placeholder when it is null or empty. The
     * current-row click handler tests the label for that placeholder.
     */
    private void setCurrentLocation(BookingAddress currentAddress) {
        if (currentAddress.getBooking_address() != null && !currentAddress.getBooking_address().equalsIgnoreCase("")) {
            tv_current_address.setText(currentAddress.getBooking_address());
        } else {
            tv_current_address.setText(getString(R.string.enter_location));
        }
    }

    /**
     * Same rule as setCurrentLocation, applied to the home label.
     */
    private void setHomeLocation(BookingAddress currentAddress) {
        if (currentAddress.getBooking_address() != null && !currentAddress.getBooking_address().equalsIgnoreCase("")) {
            tv_home_location.setText(currentAddress.getBooking_address());
        } else {
            tv_home_location.setText(getString(R.string.enter_location));
        }
    }

    /**
     * Same rule again, for the work label.
     */
    private void setWorkLocation(BookingAddress currentAddress) {
        if (currentAddress.getBooking_address() != null && !currentAddress.getBooking_address().equalsIgnoreCase("")) {
            tv_work_location.setText(currentAddress.getBooking_address());
        } else {
            tv_work_location.setText(getString(R.string.enter_location));
        }
    }
}
