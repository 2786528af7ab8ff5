/*
 * Shows the signed-in customer's profiles in a bottom sheet, with an add-profile entry for
 * customers who are not guests. When the customer has no profiles, it instead opens a
 * customer-properties picker or the categories screen. onCreateView binds the views, reads the
 * stored customer id and access code, and calls getProfile. getProfile starts a worker thread that
 * fetches customer details through getCustomer when no Customer was supplied, then calls
 * getCustomerProfile. That method either fills the list through setProfile, hands off to
 * getCustomerProperties, or dismisses with a server-error alert. Network calls run off the main
 * thread and every view change is posted back with runOnUiThread, so setData must run before the
 * view is created.
 */
package au.jallemex.customer.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetCustomerProperties;
import au.jallemex.app.api.respone.customer.CustomerDetailsResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.Customer;
import au.jallemex.app.dialog.SelectCustomerPropertiesDialog;
import au.jallemex.app.interfaces.OnSaveCustomerProperties;
import au.jallemex.customer.activity.AllCategoriesActivity;
import au.jallemex.customer.activity.CustomerPersonalBusinessProfileActivity;
import au.jallemex.customer.activity.MenuItemsActivity;
import au.jallemex.customer.activity.MenuItemsAsBookingActivity;
import au.jallemex.customer.adapter.CustomerSelectProfileAdapter;
import au.jallemex.customer.response.CustomerSelectProfileResponse;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.util.ArrayList;

/**
 * Its inputs are kept in plain fields set by setData rather than in an arguments Bundle, so they
 * exist only on the instance that newInstance built.
 */
public class CustomerSelectProfileDialog extends BottomSheetDialogFragment {
    public int REQUEST_ADD_BUSINESS_PROFILE = 555;

    private RelativeLayout rl_add_profile;
    private RecyclerView rv_profiles;
    private ProgressBar pb_loading_profile;
    private NestedScrollView nsv_profile;

    private View view;
    /**
     * Starts empty and is replaced by the server list in getCustomerProfile; setProfile builds the
     * adapter over this field.
     */
    private ArrayList<CustomerSelectProfileResponse.SelectProfileObject> profiles = new ArrayList<>();
    private CustomerSelectProfileAdapter adapter;

    Activity activity;
    /**
     * When null, getProfile fetches the details through getCustomer, which assigns this field on
     * success.
     */
    private Customer customer;
    private boolean isGuest;

    /**
     * Fall back to -1 and "" when the CUSTOMER_SETTING preferences lack the keys; both are read in
     * onCreateView before getProfile starts any request.
     */
    private int customer_id;
    private String access_token;

    private LinearLayout ll_error;
    private TextView tv_error_msg, tv_error_description;
    private ImageView img_error_icon;
    private Button btn_try_again;




    /**
     * Builds the dialog and calls setData, so every instance made here has its activity, customer
     * and guest flag before onCreateView reads them.
     */
    public static BottomSheetDialogFragment newInstance(Activity activity,Customer customer, boolean isGuest) {
        CustomerSelectProfileDialog mDialog = new CustomerSelectProfileDialog();
        mDialog.setData(activity, customer, isGuest);
        return mDialog;
    }

    public void setData(Activity activity, Customer customer, boolean isGuest) {
        this.activity = activity;
        this.customer = customer;
        this.isGuest = isGuest;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Inflates with the layout inflater of MainApplication.sLastActivity rather than the
        // inflater passed in, attaching no parent.
        view = MainApplication.sLastActivity.getLayoutInflater().inflate(R.layout.customer_activity_select_profile, container, false);
        rl_add_profile = view.findViewById(R.id.rl_add_profile);
        rv_profiles = view.findViewById(R.id.rv_profiles);
        pb_loading_profile = view.findViewById(R.id.pb_loading_profile);
        nsv_profile = view.findViewById(R.id.nsv_profile);
        ll_error = view.findViewById(R.id.ll_error);
        tv_error_msg = view.findViewById(R.id.tv_error_msg);
        img_error_icon = view.findViewById(R.id.img_error_icon);
        tv_error_description = view.findViewById(R.id.tv_error_description);
        btn_try_again = view.findViewById(R.id.btn_try_again);

        rv_profiles.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        // Nested scrolling is turned off so the list scrolls as part of nsv_profile instead of on
        // its own.
        rv_profiles.setNestedScrollingEnabled(false);

        // Guests get no add-profile row, so they never reach the business-profile screen from
        // here.
        if(!isGuest){
            rl_add_profile.setVisibility(View.VISIBLE);
        }else {
            rl_add_profile.setVisibility(View.GONE);
        }


        rl_add_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The row is disabled first so repeated taps cannot launch the screen twice;
                    // the offline branch re-enables it directly and the online branch passes it to
                    // CustomerUtils.enableClick.
                    rl_add_profile.setEnabled(false);
                    if(MainApplication.isConnected) {
                        Intent intent =
                                new Intent(getActivity(), CustomerPersonalBusinessProfileActivity.class);
                        // The extra isAddBusinessProfile=true tells
                        // CustomerPersonalBusinessProfileActivity to open in add mode.
                        intent.putExtra("isAddBusinessProfile", true);
                        startActivity(intent);
                        CustomerUtils.enableClick(rl_add_profile);
                        // The dialog closes once the new screen is started, even if the host state
                        // has already been saved.
                        dismissAllowingStateLoss();
                    }else {
                        rl_add_profile.setEnabled(true);
                        MsgWrapper.MsgNoInternetConnection();
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });

        //get customer ID and access token from sharedPreference
        SharedPreferences sharedPreferences = MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        customer_id = sharedPreferences.getInt("customer_id", -1);
        access_token = sharedPreferences.getString("access_code", "");

        // Each view creation fires a new profile request.
        getProfile();
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void getProfile() {
        // When offline, no thread starts; the sheet dismisses and shows the No_Connection alert
        // instead.
        if (MainApplication.isConnected) {
            // The list stays hidden and the spinner shows until one of the response branches swaps
            // them back.
            nsv_profile.setVisibility(View.GONE);
            pb_loading_profile.setVisibility(View.VISIBLE);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // With no customer supplied, the profile request runs only if getCustomer
                        // succeeds; a failed lookup dismisses the sheet and shows the server-error
                        // alert.
                        if(customer == null) {
                            if(getCustomer()){
                                getCustomerProfile();
                            }else {
                                dismissAllowingStateLoss();
                                MsgWrapper.showAlertDialog(getString(R.string.Server_error), getString(R.string.try_again_later), getActivity());
                            }
                        }else {
                            // A supplied customer is pushed to CustomerUtils.setCustomerData
                            // before profiles are requested.
                            CustomerUtils.setCustomerData(customer);
                            getCustomerProfile();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }).start();
        } else {
            dismissAllowingStateLoss();
            MsgWrapper.showAlertDialog(getString(R.string.No_Connection), getString(R.string.check_internet_connection_and_click_try_again), getActivity());
        }
    }

    /**
     * Posts adapter creation to the UI thread of sLastActivity. The adapter reads the profiles
     * field, which getCustomerProfile has already set to the same list it passes in. The adapter
     * also receives this dialog, customer and guest flag.
     */
    private void setProfile(ArrayList<CustomerSelectProfileResponse.SelectProfileObject> profiles){
        try {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter = new CustomerSelectProfileAdapter(CustomerSelectProfileDialog.this.profiles, MainApplication.sLastActivity, customer, isGuest, CustomerSelectProfileDialog.this);
                    rv_profiles.setAdapter(adapter);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void getCustomerProfile(){
        // A blocking call that must run off the main thread; both callers reach it from a worker
        // thread. It requests the "all" scope for the stored customer_id.
        CustomerSelectProfileResponse resp = RequestWrapper.getCustomerSelectProfile(customer_id, "all");
        // A null response or one that is not authorised goes to the else branch below, which
        // dismisses the sheet and shows the server-error alert.
        if(resp != null && resp.getAuthrezed()){
            profiles = resp.getProfiles();
            // For example, three profiles shows the list and builds the adapter, while an empty or
            // null list dismisses the sheet and moves on to getCustomerProperties.
            if (profiles != null && profiles.size() > 0){
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            nsv_profile.setVisibility(View.VISIBLE);
                            pb_loading_profile.setVisibility(View.GONE);
                        }
                    });
                }
                // Called even when getActivity() is null, because setProfile posts through
                // sLastActivity rather than the fragment's activity.
                setProfile(profiles);

            }else {
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            nsv_profile.setVisibility(View.VISIBLE);
                            pb_loading_profile.setVisibility(View.GONE);
                            dismissAllowingStateLoss();
                        }
                    });
                }
                // Starts its own thread, so this worker returns right after the hand-off.
                getCustomerProperties();
            }
        }else {
            if(getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        nsv_profile.setVisibility(View.VISIBLE);
                        pb_loading_profile.setVisibility(View.GONE);
                    }
                });
            }
            // The dismiss and alert are issued here on the worker thread, after the view reset is
            // posted.
            dismissAllowingStateLoss();
            MsgWrapper.showAlertDialog(getString(R.string.Server_error), getString(R.string.try_again_later), getActivity());
        }
    }

    /**
     * Requests the customer-properties list on a new thread. A non-empty list opens
     * SelectCustomerPropertiesDialog, whose onSuccess opens AllCategoriesActivity; any other
     * result opens AllCategoriesActivity directly.
     */
    private void getCustomerProperties(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Hides the spinner and shows the list before the request starts; the same reset
                // is posted again after it finishes.
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            nsv_profile.setVisibility(View.VISIBLE);
                            pb_loading_profile.setVisibility(View.GONE);
                        }
                    });
                }

                // Uses the field access_token and customer_id read in onCreateView, with type
                // "customer" and a trailing 0.
                GetCustomerProperties customerProperties = RequestWrapper.getCustomerProperties("customer", access_token, customer_id, 0);
                // All four checks must pass: a response exists, it succeeded, the list is non-null
                // and the list has at least one entry. Any failure takes the else branch, which
                // opens AllCategoriesActivity with isAddEdit=0.
                if(customerProperties != null && customerProperties.isSuccess() && customerProperties.getCustomerProperities() != null && !customerProperties.getCustomerProperities().isEmpty()){
                    if(MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Only onSuccess has an effect: it opens AllCategoriesActivity
                                    // with isAddEdit=0. The two booking callbacks are empty.
                                    SelectCustomerPropertiesDialog.getInstance(false, 0, customer_id, customerProperties.getCustomerProperities(), new OnSaveCustomerProperties() {
                                        @Override
                                        public void onSuccess() {
                                            Intent intent = new Intent(MainApplication.sLastActivity, AllCategoriesActivity.class);
                                            intent.putExtra("isAddEdit", 0);
                                            MainApplication.sLastActivity.startActivity(intent);
                                        }

                                        @Override
                                        public void onEditFromBookingDetails(int flag, String error, int bookingID, int customerID) {

                                        }

                                        @Override
                                        public void onSuccessFromBooking(Booking booking) {

                                        }
                                    }).show(MainApplication.sLastActivity.getSupportFragmentManager(), "SelectCustomerPropertiesDialog");
                                }catch (Exception e){
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        });
                    }
                }else {
                    // This branch posts to sLastActivity without the null check used in the branch
                    // above.
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(MainApplication.sLastActivity, AllCategoriesActivity.class);
                            intent.putExtra("isAddEdit", 0);
                            MainApplication.sLastActivity.startActivity(intent);
                        }
                    });
                }

                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            nsv_profile.setVisibility(View.VISIBLE);
                            pb_loading_profile.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Blocking lookup of customer details, called from the worker thread in getProfile. It reads
     * the id and access code from preferences itself; the local access_token hides the field of
     * the same name.
     */
    private boolean getCustomer() {
        boolean isSuccess = false;
        try {
            SharedPreferences sharedPreferences = MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
            int customerId = sharedPreferences.getInt("customer_id", -1);
            String access_token = sharedPreferences.getString("access_code", "");
            CustomerDetailsResponse response = RequestWrapper.getCustomerDetails(access_token, String.valueOf(customerId), "customer");

            // Requires a response, a customer object and an authorised flag; otherwise it returns
            // false.
            if (response != null && response.getCustomerObject() != null && response.getAuthrezed()) {
                // Also stores the customer on the host activity when that activity is a
                // MenuItemsActivity or MenuItemsAsBookingActivity.
                if (activity instanceof MenuItemsActivity) {
                    ((MenuItemsActivity) activity).customer = response.getCustomerObject();
                }else if (activity instanceof MenuItemsAsBookingActivity) {
                    ((MenuItemsAsBookingActivity) activity).customer = response.getCustomerObject();
                }
                customer = response.getCustomerObject();
                // Saves the avatar, first email and first-time-offer flag into customer
                // preferences through CustomerSharedPreferenceConstant.
                CustomerSharedPreferenceConstant.setSharedPreferenceCustomerAvatar(MainApplication.sLastActivity, customer.getCustomer_avatar());
                CustomerSharedPreferenceConstant.setSharedPreferenceCustomerEmail(MainApplication.sLastActivity, customer.getEmail1());
                CustomerSharedPreferenceConstant.setSharedPreferenceCustomerFirstTimeOffer(MainApplication.sLastActivity, customer.isFirst_time_offer());
                // The drawer name refresh and setCustomerData run later on the UI thread;
                // isSuccess is set without waiting for them, so the profile request may start
                // first.
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (activity instanceof MenuItemsActivity) {
                                ((MenuItemsActivity) activity).setDrawerCustomerName();
                            }else if (activity instanceof MenuItemsAsBookingActivity) {
                                ((MenuItemsAsBookingActivity) activity).setDrawerCustomerName();
                            }
                            CustomerUtils.setCustomerData(customer);

                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                });
                isSuccess = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace();
        }
        // Returns false on any failed check or thrown exception, which getProfile turns into a
        // dismiss plus a server-error alert.
        return isSuccess;
    }
}
