/*
 * Shows the visits of a single booking as a pull-to-refresh list, with a side drawer of customer
 * actions. The booking comes from one of two places, chosen by isBookingView. It is either parsed
 * from a JSON string extra (getBookingDetails) or fetched from the server by id
 * (getBookingDetailsByID, refreshBooking). Both run on background threads, store the result in the
 * shared booking field, and then post setDrawerCustomerName and setVisitsList to the UI thread.
 * The screen switches between a shimmer placeholder, the list, an error panel with a retry button,
 * and a deleted-booking panel. Most UI work is posted through MainApplication.sLastActivity, which
 * onResume points at this activity.
 */
package au.jallemex.customer.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetAllBookingResponse;
import au.jallemex.app.api.respone.GetCustomerProperties;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.Customer;
import au.jallemex.app.dialog.SelectCustomerPropertiesDialog;
import au.jallemex.app.interfaces.OnSaveCustomerProperties;
import au.jallemex.app.service.UploadImageService;
import au.jallemex.app.view.CircleTransform;
import au.jallemex.customer.adapter.MyVisitsAdapter;
import au.jallemex.customer.dialog.LeavingBookingDialog;
import au.jallemex.customer.dialog.UpdateCustomerAvatarDialog;
import au.jallemex.customer.fragment.BookingDetailsDrawerFragment;
import au.jallemex.customer.interfaces.DrawerListener;
import au.jallemex.customer.interfaces.OnRefreshCustomerProfileListener;
import au.jallemex.customer.response.CustomerGetBookingDetailsResponse;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.customer.utils.CustomerUtils;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import dk.waxing.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as the drawer's DrawerListener, so the drawer fragment's menu clicks land in the on...Click
 * methods below. It also acts as OnRefreshCustomerProfileListener, so avatar changes are drawn
 * into the drawer fragment's image view.
 */
public class MenuItemsAsBookingActivity extends CustomerBaseActivity implements DrawerListener, OnRefreshCustomerProfileListener {
    Toolbar my_toolbar;
    TextView tvTitle;
    TextView tv_menu;
    RecyclerView rv_visit_list;
    SwipeRefreshLayout srl_rv_visit_list;
    DrawerLayout drawer_layout;
    View drawer_fragment;
    BookingDetailsDrawerFragment bookingDetailsDrawerFragment;
    ImageView img_error_icon;
    TextView tv_error_msg;
    TextView tv_error_description;
    Button btn_try_again;
    ViewGroup ll_error;
    ViewGroup ll_booking_deleted;
    ViewGroup ll_progress;
    /**
     * JSON text of a GetAllBookingResponse passed in the "bookingString" extra; only
     * getBookingDetails reads it, on the path taken when isBookingView is false.
     */
    public String bookingString;
    /**
     * Customer passed in the intent extras. setCustomer and the invite, FAQ, help, avatar and
     * upload actions dereference it, so those paths need it non-null; their exceptions are caught
     * and reported to Crashlytics.
     */
    public Customer customer;
    /**
     * Id sent to the booking-details endpoint; it stays 0 when the extra is missing. onResume and
     * refreshBooking overwrite it from the loaded booking.
     */
    public int booking_id;
    /**
     * Chooses the initial fetch path (by id versus parsed string), locks the drawer closed in
     * onResume, and makes back simply finish instead of asking to leave.
     */
    public boolean isBookingView = false;
    /**
     * Created in onCreate and reconfigured in onResume, which therefore depends on onCreate having
     * built it.
     */
    private ActionBarDrawerToggle toggle;
    /**
     * Written on worker threads by the three fetch methods and read on the UI thread by
     * setVisitsList, setDrawerCustomerName and getAddress; it stays null until a fetch succeeds.
     */
    Booking booking;
    ShimmerFrameLayout shimmer_loading_booking;

    /**
     * Token read once in onCreate; getCustomerProperties uses it, whereas the booking fetches
     * re-read preferences on each call.
     */
    private String access_token;
    /**
     * Defaults to -1 here when the preference is missing, while the per-fetch reads below default
     * to 0.
     */
    private int customer_id;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_menu_login_as_booking);
        // Lets vector drawables be inflated from resources on older platform versions, which the
        // error icons below rely on.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        CustomerUtils.setHardwareAcceleratedON(getWindow());
        drawer_layout = findViewById(R.id.drawer_layout);
        drawer_fragment = findViewById(R.id.drawer_fragment);
        my_toolbar = findViewById(R.id.my_toolbar);
        tv_menu = findViewById(R.id.tv_menu);
        tvTitle = findViewById(R.id.tv_title);
        rv_visit_list = findViewById(R.id.rv_visit_list);
        srl_rv_visit_list = findViewById(R.id.srl_rv_visit_list);
        shimmer_loading_booking = findViewById(R.id.shimmer_view_container);
        ll_error = findViewById(R.id.ll_error);
        img_error_icon = findViewById(R.id.img_error_icon);
        tv_error_msg = findViewById(R.id.tv_error_msg);
        tv_error_description = findViewById(R.id.tv_error_description);
        btn_try_again = findViewById(R.id.btn_try_again);
        ll_booking_deleted = findViewById(R.id.ll_booking_deleted);
        ll_progress = findViewById(R.id.ll_progress);
        // Each extra falls back to its default (null, false or 0) when absent; any exception while
        // reading them is printed and the screen carries on with those defaults.
        if (getIntent() != null) {
            try {
                bookingString = getIntent().getStringExtra("bookingString");
                customer = (Customer) getIntent().getSerializableExtra("customer");
                isBookingView = getIntent().getBooleanExtra("isBookingView", false);
                booking_id = getIntent().getIntExtra("booking_id", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        SharedPreferences settings = getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE);
        customer_id = settings.getInt("customer_id", -1);
        access_token = settings.getString("access_code", "");
        // Publishes the token on CustomerUtils as static state, so the token read here is what
        // other code sees through CustomerUtils.accessToken.
        CustomerUtils.accessToken = access_token;
        String time_zone = settings.getString("time_zone", "");
        // An empty or missing zone leaves the app's default time zone as it is; any non-empty
        // value is applied before any dates are shown.
        if (time_zone != null && !time_zone.equalsIgnoreCase("")) {
            MainApplication.setDefaultTimeZoneFromUser(time_zone);
        }


        setSupportActionBar(my_toolbar);
        if (getSupportActionBar() != null) {
            // The toolbar title is hidden so that only tvTitle shows the screen name.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(MainApplication.sLastActivity, LinearLayoutManager.VERTICAL, false);
        rv_visit_list.setLayoutManager(mLayoutManager);

        srl_rv_visit_list.setColorSchemeColors(ContextCompat.getColor(MainApplication.sContext, R.color.colorPrimary));
        // While offline the spinner is stopped at once through onLoadComplete. When online,
        // refreshBooking stops it itself once its worker thread finishes.
        srl_rv_visit_list.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (MainApplication.isConnected) {
                    refreshBooking();
                } else {
                    Snackbar.make(srl_rv_visit_list, MainApplication.sLastActivity.getString(R.string.check_internet_connection_and_click_try_again), Snackbar.LENGTH_SHORT).show();
                    onLoadComplete();
                }

            }
        });

        tv_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens or closes the drawer from the custom menu text view instead of the toggle
                // icon.
                MenuItemsAsBookingActivity.this.ToggleMenu();

            }
        });
        tvTitle.setText(R.string.my_booking_visits);
        try {
            // The first load starts the shimmer before the fetch, and the fetch callbacks hide it
            // again. Offline, the shimmer is hidden and the no-connection panel is shown, whose
            // retry button repeats this same branch.
            if (MainApplication.isConnected) {
                shimmer_loading_booking.startShimmerAnimation();
                if (isBookingView)
                    getBookingDetailsByID();
                else getBookingDetails();
            } else {
                srl_rv_visit_list.setVisibility(View.GONE);
                shimmer_loading_booking.setVisibility(View.GONE);
                // useDefaults is called after hiding the shimmer here and in every callback below,
                // each time the placeholder is taken down.
                shimmer_loading_booking.useDefaults();
                ll_error.setVisibility(View.VISIBLE);
                showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_no_connection_gray_64dp, null),
                        MainApplication.sLastActivity.getString(R.string.No_Connection),
                        MainApplication.sLastActivity.getString(R.string.check_internet_connection_and_click_try_again));

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Links the drawer to the toolbar's hamburger icon; onResume later decides whether
            // that icon or a back arrow is shown.
            toggle = new ActionBarDrawerToggle(this, drawer_layout, my_toolbar, R.string.open, R.string.close);
            // This listener fires only while the drawer indicator is disabled, as set in onResume,
            // so the back arrow then behaves like the system back button.
            toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MenuItemsAsBookingActivity.this.onBackPressed();

                }
            });
            // The listener is attached before syncState so the icon matches the drawer's current
            // open state.
            if (drawer_layout != null) {
                drawer_layout.addDrawerListener(toggle);
                toggle.syncState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Requires booking to be non-null, which the fetch methods ensure by calling this only after
     * assigning it. Each day entry is given a back-reference to its parent booking for the
     * adapter. A null day list produces an empty adapter.
     */
    public void setVisitsList() {
        List<BookingMultipleDays> list = new ArrayList<>();
        if (booking.getBookingMultipleDays() != null) {
            for (BookingMultipleDays b : booking.getBookingMultipleDays()) {
                b.setBooking(booking);
                list.add(b);
            }
        }

        // Orders visits by start date, earliest first; for example days starting on the 10th, 3rd
        // and 7th end up as 3rd, 7th, 10th.
        Collections.sort(list, new Comparator<BookingMultipleDays>() {
            @Override
            public int compare(BookingMultipleDays v1, BookingMultipleDays v2) {
                return v1.getDateStart().compareTo(v2.getDateStart());
            }
        });

        // Every row receives the same formatted address and numbered service list, built once from
        // the parent booking.
        MyVisitsAdapter myVisitsAdapter = new MyVisitsAdapter(list, MainApplication.sLastActivity, getAddress(booking), getServiceName(booking), isBookingView);
        rv_visit_list.setAdapter(myVisitsAdapter);
    }

    /**
     * Despite its name, this pushes the booking number into the drawer fragment. It also caches
     * the fragment in bookingDetailsDrawerFragment, which the avatar methods need; until this runs
     * they have no target.
     */
    public void setDrawerCustomerName() {
        try {
            Fragment f1 = getSupportFragmentManager().findFragmentById(R.id.drawer_fragment);
            if (f1 != null && f1 instanceof BookingDetailsDrawerFragment) {
                bookingDetailsDrawerFragment = (BookingDetailsDrawerFragment) f1;
                bookingDetailsDrawerFragment.setBookingNum(booking.getBooking_num());
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Background callbacks post through sLastActivity, so it must point at this activity again
        // whenever it returns to the foreground.
        MainApplication.sLastActivity = this;
        int company_id = CustomerSharedPreferenceConstant.getSharedPreferenceCustomerCompanyId(MainApplication.getContext());
        String company_name = CustomerSharedPreferenceConstant.getSharedPreferenceCustomerCompanyName(MainApplication.getContext());
        // Company constants are overwritten only when both a positive id and a non-empty name are
        // stored; otherwise the existing values stay.
        if (company_id > 0 && !company_name.equalsIgnoreCase("")) {
            Constants.COMPANY_NAME = company_name;
            Constants.COMPANY_ID = "" + company_id;
        }
        boolean isLoginByAccount = CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(this);
        // Account-login and single-booking modes lock the drawer closed and show a back arrow,
        // which triggers onBackPressed through the listener set in onCreate. Otherwise the drawer
        // opens by swipe or hamburger.
        if (isLoginByAccount || isBookingView) {
            drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            toggle.setDrawerIndicatorEnabled(false);
            toggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            toggle.syncState();
        } else {
            drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            toggle.setDrawerIndicatorEnabled(true);
            toggle.syncState();

        }
        // The flag is cleared before refetching so the reload runs only once per payment. Nothing
        // is refetched if no booking was loaded yet.
        boolean isRefreshAfterPayment = CustomerSharedPreferenceConstant.getSharedPreferenceRefreshAfterPayment(MainApplication.getContext());
        if (isRefreshAfterPayment) {
            CustomerSharedPreferenceConstant.setSharedPreferenceRefreshAfterPayment(MainApplication.getContext(), false);
            if (booking != null)
                try {
                    if (MainApplication.isConnected) {
                        // Takes the id from the loaded booking because booking_id may still be 0
                        // when the screen was opened from a booking string.
                        booking_id = booking.getId();
                        srl_rv_visit_list.setVisibility(View.GONE);
                        shimmer_loading_booking.setVisibility(View.VISIBLE);
                        shimmer_loading_booking.startShimmerAnimation();
                        ll_error.setVisibility(View.GONE);
                        getBookingDetailsByID();

                    } else {
                        srl_rv_visit_list.setVisibility(View.GONE);
                        shimmer_loading_booking.setVisibility(View.GONE);
                        shimmer_loading_booking.useDefaults();
                        ll_error.setVisibility(View.VISIBLE);
                        showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_no_connection_gray_64dp, null),
                                MainApplication.sLastActivity.getString(R.string.No_Connection),
                                MainApplication.sLastActivity.getString(R.string.check_internet_connection_and_click_try_again));

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
        }


    }

    /**
     * Toggles the drawer from any caller; a failure, such as a missing drawer layout, is reported
     * to Crashlytics instead of crashing.
     */
    public void ToggleMenu() {
        try {
            if (drawer_layout.isDrawerOpen(drawer_fragment)) {
                drawer_layout.closeDrawer(drawer_fragment);
            } else {
                drawer_layout.openDrawer(drawer_fragment);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

    /**
     * Back first closes an open drawer. Only with the drawer closed does it leave: booking view
     * finishes directly, while other modes show LeavingBookingDialog and never finish here.
     */
    @Override
    public void onBackPressed() {
        try {
            if (drawer_layout.isDrawerOpen(drawer_fragment)) {
                drawer_layout.closeDrawer(drawer_fragment);
            } else {
                if (isBookingView)
                    finish();
                else
                    try {
                        LeavingBookingDialog dialog = new LeavingBookingDialog();
                        FragmentManager fm = getSupportFragmentManager();
                        dialog.show(fm, "LeavingBooking");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }


    /**
     * Compared in onActivityResult; 888 has no other meaning in this class.
     */
    public final int REQUEST_CROP_IMAGE_FROM_CAMERA = 888;


    @Override
    public void onCreateAccountClick() {
        try {
            // Prefills sign-up with the known customer. Null name or mobile values become empty
            // strings, and email is always sent empty. Without a customer only the sign-up
            // location is passed.
            Intent intent = new Intent(this, CreateAccountActivity.class);
            intent.putExtra("SignUpLocation", "Booking");
            if (customer != null) {
                intent.putExtra("customerID", customer.getId());
                intent.putExtra("firstName", customer.getFirst_name1() != null ? customer.getFirst_name1() : "");
                intent.putExtra("lastName", customer.getLast_name1() != null ? customer.getLast_name1() : "");
                intent.putExtra("mobile", customer.getMobile1() != null ? customer.getMobile1() : "");
                intent.putExtra("email", "");


            }
            startActivity(intent);
            // The drawer is closed after starting the next screen so it is already shut when the
            // user comes back.
            if (drawer_layout.isDrawerOpen(drawer_fragment)) {
                drawer_layout.closeDrawer(drawer_fragment);
            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onMakeBookingClick() {
        try {
            // setCustomer must run before getCustomerProperties because it resets and refills
            // CustomerUtils.newBooking, whose unfinished-quote flag getCustomerProperties checks.
            if (MainApplication.isConnected) {
                if (drawer_layout.isDrawerOpen(drawer_fragment)) {
                    drawer_layout.closeDrawer(drawer_fragment);
                }
                setCustomer();
                getCustomerProperties();
            } else
                MsgWrapper.MsgNoInternetConnection();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Seeds the shared new-booking state from this customer so the booking flow started by
     * openCategoriesPage begins with their address and details.
     */
    private void setCustomer() {
        CustomerUtils.resetBooking();
        // Fields are joined in the order street number, street, state, city, postcode, each
        // followed by a space except postcode, and null fields are skipped. For example 12, Main
        // St, NSW, Sydney and 2000 give "12 Main St NSW Sydney 2000", and a missing state gives
        // "12 Main St Sydney 2000".
        StringBuilder full_address = new StringBuilder();
        if (customer.getStreet_number() != null)
            full_address.append(customer.getStreet_number() + " ");
        if (customer.getStreet_address() != null)
            full_address.append(customer.getStreet_address() + " ");
        if (customer.getState() != null)
            full_address.append(customer.getState() + " ");
        if (customer.getCity() != null)
            full_address.append(customer.getCity() + " ");
        if (customer.getPostcode() != null)
            full_address.append(customer.getPostcode());
        CustomerUtils.setNewBookingAddress(full_address.toString(), customer.getUnit_lot_number(), customer.getState(), customer.getPostcode(), customer.getStreet_address(), customer.getStreet_number(), customer.getSuburb(), customer.getCountry(), customer.getCountry_code(), customer.getCity_id(), customer.getCity(), customer.getLat(), customer.getLon());
        CustomerUtils.newBooking.setBookingUnitNumber(customer.getUnit_lot_number());
        // Contact type is always set to the residential label in the current locale.
        CustomerUtils.newBooking.setContactType(getString(R.string.residential));
        CustomerUtils.newBooking.setCustomer(customer);
        CustomerUtils.setCustomerData(customer);
        CustomerUtils.setNewBookingCustomerAddress(customer.getUnit_lot_number(), customer.getPostcode(), customer.getStreet_address(), customer.getStreet_number(), customer.getSuburb());
    }

    /**
     * Runs the properties request on a new thread because it is a blocking network call. Every
     * branch ends in opening the categories screen: either directly, or after the user confirms in
     * the selection dialog.
     */
    private void getCustomerProperties() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Bookings that continue an unfinished quote skip property selection entirely and
                // go straight to categories.
                if (!CustomerUtils.newBooking.isFrom_unfinished_quote()) {
                    showProgress();
                    // Uses the token and customer_id read in onCreate, so the id is -1 if the
                    // preference was missing when the screen opened.
                    GetCustomerProperties customerProperties = RequestWrapper.getCustomerProperties("customer", access_token, customer_id, 0);
                    // The dialog is shown only for a successful response with at least one
                    // property. A null, failed or empty response falls through to opening
                    // categories directly.
                    if (customerProperties != null && customerProperties.isSuccess() && customerProperties.getCustomerProperities() != null && !customerProperties.getCustomerProperities().isEmpty()) {
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Only onSuccess continues the flow; the two booking-edit
                                        // callbacks are left empty in this context.
                                        SelectCustomerPropertiesDialog dialog = SelectCustomerPropertiesDialog.getInstance(false, 0, customer_id, customerProperties.getCustomerProperities(), new OnSaveCustomerProperties() {
                                            @Override
                                            public void onSuccess() {
                                                openCategoriesPage();
                                            }

                                            @Override
                                            public void onEditFromBookingDetails(int bookingId, String str, int start, int end) {

                                            }

                                            @Override
                                            public void onSuccessFromBooking(Booking updated_booking) {

                                            }
                                        });
                                        FragmentManager fm = getSupportFragmentManager();
                                        dialog.show(fm, "SelectCustomerPropertiesDialog");
                                    } catch (Exception e) {
                                        // If the dialog cannot be shown, the flow still proceeds
                                        // to categories so the user is not stuck.
                                        openCategoriesPage();
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            });
                        }
                    } else {
                        openCategoriesPage();
                    }
                    // Runs right after the dialog show is posted, not after the user answers, so
                    // the progress overlay is gone while the dialog is open.
                    dismissProgress();
                } else
                    openCategoriesPage();
            }
        }).start();
    }

    /**
     * Posts to the UI thread through sLastActivity so the worker thread above can call it.
     * isAddEdit 0 is passed as the add/edit value to AllCategoriesActivity.
     */
    private void openCategoriesPage() {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MenuItemsAsBookingActivity.this, AllCategoriesActivity.class);
                intent.putExtra("isAddEdit", 0);
                startActivity(intent);
            }
        });
    }

    /**
     * Can be called from any thread; both this and dismissProgress post their change to the UI
     * thread.
     */
    private void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ll_progress.setVisibility(View.VISIBLE);
            }
        });
    }

    private void dismissProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ll_progress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Logging out from the drawer goes through the same leaving dialog as back.
     */
    @Override
    public void onLogOutClick() {
        try {
            LeavingBookingDialog dialog = new LeavingBookingDialog();
            FragmentManager fm = getSupportFragmentManager();
            dialog.show(fm, "LeavingBooking");
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Logs out without restarting the app, then finishAffinity closes this activity and any
     * activities below it in the same task.
     */
    @Override
    public void onLogOutClickWithoutRestart() {
        try {
            CustomerUtils.checkLogout(false);
            finishAffinity();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onInviteFriendsClick() {
        try {
            // Closes the drawer with animation before navigating; a null customer throws on the
            // next lines and is reported.
            drawer_layout.closeDrawer(drawer_fragment, true);
            Intent intent = new Intent(MainApplication.sLastActivity, InviteFriendsActivity.class);
            intent.putExtra("customer_name", customer.getName());
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    @Override
    public void onFaqClick() {
        try {
            // The FAQ screen receives the customer id; the drawer is closed after the new screen
            // starts.
            Intent intent = new Intent(MainApplication.sLastActivity, FAQActivity.class);
            intent.putExtra("customer_id", customer.getId());
            startActivity(intent);
            if (drawer_layout.isDrawerOpen(drawer_fragment)) {
                drawer_layout.closeDrawer(drawer_fragment);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    @Override
    public void onHelpClick() {
        try {
            // Same pattern as onFaqClick, for the help screen.
            Intent intent = new Intent(MainApplication.sLastActivity, CustomerHelpActivity.class);
            intent.putExtra("customer_id", customer.getId());
            startActivity(intent);
            if (drawer_layout.isDrawerOpen(drawer_fragment)) {
                drawer_layout.closeDrawer(drawer_fragment);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    @Override
    public void onUpdateAvatar() {
        try {
            // The avatar dialog opens only when online; offline a no-connection message is shown.
            // The drawer is closed in both cases.
            if (MainApplication.isConnected) {
                try {
                    UpdateCustomerAvatarDialog dialog = UpdateCustomerAvatarDialog.newInstance(customer.getId());
                    FragmentManager fm = getSupportFragmentManager();
                    dialog.show(fm, "UpdateCustomerAvatarDialog");
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } else
                MsgWrapper.MsgNoInternetConnection();
            if (drawer_layout.isDrawerOpen(drawer_fragment)) {
                drawer_layout.closeDrawer(drawer_fragment);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Builds a numbered list with one line per service, for example Cut and Wax give "1.
     * Cut\n2.    Wax\n". A null service list gives an empty string.
     */
    private String getServiceName(Booking booking) {
        StringBuilder str_service_name = new StringBuilder();
        if (booking.getBookingService() != null) {
            int i = 0;
            for (BookingService bookingService : booking.getBookingService()) {
                i++;
                str_service_name.append(i + ".");
                str_service_name.append("    ");
                str_service_name.append(bookingService.getService_name());
                str_service_name.append("\n");

            }
        }
        return str_service_name.toString();
    }

    /**
     * Returns "unit/number street\nsuburb,postcode" when a non-blank unit exists, for example
     * "3/12 Main St\nNewtown,2042", and otherwise "12 Main St\nNewtown,2042". A whitespace-only
     * unit counts as absent, and a null part is appended as the text null by StringBuilder.
     */
    private String getAddress(Booking booking) {
        StringBuilder str_address = new StringBuilder();
        try {
            if (booking.getUnit_lot_number() != null && !booking.getUnit_lot_number().trim().equalsIgnoreCase("")) {
                str_address.append(booking.getUnit_lot_number());
                str_address.append("/");
                str_address.append(booking.getStreet_number());
                str_address.append(" ");
                str_address.append(booking.getStreet_address());
                str_address.append("\n");
                str_address.append(booking.getSuburb());
                str_address.append(",");
                str_address.append(booking.getPostcode());
            } else {
                str_address.append(booking.getStreet_number());
                str_address.append(" ");
                str_address.append(booking.getStreet_address());
                str_address.append("\n");
                str_address.append(booking.getSuburb());
                str_address.append(",");
                str_address.append(booking.getPostcode());
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return str_address.toString();
    }

    /**
     * Fetches one booking by booking_id on a worker thread. There are three outcomes: a non-empty
     * result shows the list, an empty result shows the deleted panel, and a null response or an
     * exception shows the server-error panel.
     */
    public void getBookingDetailsByID() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Preferences are re-read on each call with a customer id default of 0, unlike
                    // the -1 default used in onCreate.
                    SharedPreferences settings = getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE);
                    int customer_id = settings.getInt("customer_id", 0);
                    String token = settings.getString("access_code", "");
                    CustomerGetBookingDetailsResponse customerGetBookingDetailsResponse = RequestWrapper.getCustomerBookingDetails("" + booking_id, token, "" + customer_id);
                    if (customerGetBookingDetailsResponse != null && customerGetBookingDetailsResponse.getResult() != null) {
                        if (customerGetBookingDetailsResponse.getResult().getResult() != null && !customerGetBookingDetailsResponse.getResult().getResult().isEmpty()) {
                            // Only the first booking in the result is used; any further entries
                            // are ignored.
                            booking = customerGetBookingDetailsResponse.getResult().getResult().get(0);

                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            setDrawerCustomerName();
                                            srl_rv_visit_list.setVisibility(View.VISIBLE);
                                            shimmer_loading_booking.setVisibility(View.GONE);
                                            shimmer_loading_booking.useDefaults();
                                            ll_error.setVisibility(View.GONE);
                                            setVisitsList();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                                });
                            }
                        } else {
                            // A response whose result list is null or empty is treated as a
                            // booking that no longer exists, not as an error.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        srl_rv_visit_list.setVisibility(View.GONE);
                                        shimmer_loading_booking.setVisibility(View.GONE);
                                        shimmer_loading_booking.useDefaults();
                                        ll_booking_deleted.setVisibility(View.VISIBLE);
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        e.printStackTrace();
                                    }
                                }
                            });

                        }

                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    srl_rv_visit_list.setVisibility(View.GONE);
                                    shimmer_loading_booking.setVisibility(View.GONE);
                                    shimmer_loading_booking.useDefaults();
                                    ll_error.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    e.printStackTrace();
                                }
                            }
                        });
                        // Called from the worker thread, which is allowed because showErrorView
                        // posts its own UI work.
                        showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null),
                                MainApplication.sLastActivity.getString(R.string.Server_error),
                                MainApplication.sLastActivity.getString(R.string.try_again_later));
                    }


                } catch (Exception e) {
                    // Any exception, including one from building the request, ends in the same
                    // server-error panel, posted only if there is an activity to post to.
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                srl_rv_visit_list.setVisibility(View.GONE);
                                shimmer_loading_booking.setVisibility(View.GONE);
                                shimmer_loading_booking.useDefaults();
                                ll_error.setVisibility(View.VISIBLE);
                                showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null),
                                        MainApplication.sLastActivity.getString(R.string.Server_error),
                                        MainApplication.sLastActivity.getString(R.string.try_again_later));
                            }
                        });
                    }
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Parses the booking string extra with Gson on a worker thread instead of calling the server.
     * Success and failure then drive the same view switches as getBookingDetailsByID, except that
     * there is no deleted-booking panel.
     */
    public void getBookingDetails() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GetAllBookingResponse getAllBookingResponse = null;
                    try {
                        // A parse failure is swallowed so that getAllBookingResponse stays null
                        // and the error branch below shows the server-error panel.
                        getAllBookingResponse = MainApplication.gson.fromJson(bookingString, GetAllBookingResponse.class);
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                    if (getAllBookingResponse != null && getAllBookingResponse.getResultAllBookingObject() != null && getAllBookingResponse.getResultAllBookingObject().getBookings() != null && getAllBookingResponse.getResultAllBookingObject().getBookings().size() > 0) {
                        // As with the id fetch, only the first booking in the parsed list is
                        // shown.
                        booking = getAllBookingResponse.getResultAllBookingObject().getBookings().get(0);
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        setDrawerCustomerName();
                                        srl_rv_visit_list.setVisibility(View.VISIBLE);
                                        shimmer_loading_booking.setVisibility(View.GONE);
                                        shimmer_loading_booking.useDefaults();
                                        ll_error.setVisibility(View.GONE);
                                        setVisitsList();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            });
                        }

                    } else {
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        srl_rv_visit_list.setVisibility(View.GONE);
                                        shimmer_loading_booking.setVisibility(View.GONE);
                                        shimmer_loading_booking.useDefaults();
                                        ll_error.setVisibility(View.VISIBLE);
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        // The text is looked up through sLastActivity from this thread before
                        // showErrorView posts to the UI thread.
                        showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null),
                                MainApplication.sLastActivity.getString(R.string.Server_error),
                                MainApplication.sLastActivity.getString(R.string.try_again_later));
                    }


                } catch (Exception e) {
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                srl_rv_visit_list.setVisibility(View.GONE);
                                shimmer_loading_booking.setVisibility(View.GONE);
                                shimmer_loading_booking.useDefaults();
                                ll_error.setVisibility(View.VISIBLE);
                                showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null),
                                        MainApplication.sLastActivity.getString(R.string.Server_error),
                                        MainApplication.sLastActivity.getString(R.string.try_again_later));
                            }
                        });
                    }
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sets the error panel's icon and texts on the UI thread and rebinds the retry button each
     * time, replacing the previous listener. The image and strings are captured as effectively
     * final parameters for use inside the posted runnable.
     */
    private void showErrorView(Drawable img, String title, String desc) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        img_error_icon.setImageDrawable(img);
                        tv_error_msg.setText(title);
                        tv_error_description.setText(desc);
                        btn_try_again.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Retry does nothing while offline. Online, it restores the
                                // shimmer, hides the error panel and list, and reruns whichever
                                // fetch isBookingView selects.
                                if (MainApplication.isConnected) {
                                    shimmer_loading_booking.setVisibility(View.VISIBLE);
                                    shimmer_loading_booking.startShimmerAnimation();
                                    ll_error.setVisibility(View.GONE);
                                    srl_rv_visit_list.setVisibility(View.GONE);
                                    if (isBookingView)
                                        getBookingDetailsByID();
                                    else getBookingDetails();

                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        }
    }

    @Override
    public void onRefreshAvatarProfile(String uri) {
        try {
            Log.i("ImageUrl", uri + " ");
            if (uri != null && bookingDetailsDrawerFragment != null) {
                Picasso.get()
                        .load(Uri.parse(uri).getScheme() != null ? uri : "file://" + uri)
                        .placeholder(R.drawable.ic_add_profile_avatar)
                        .error(R.drawable.ic_add_profile_avatar)
                        .transform(new CircleTransform())
                        .into(bookingDetailsDrawerFragment.iv_avatar);
            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onDeleteAvatar() {
        try {
            Picasso.get().load("file://")
                    .error(R.drawable.ic_add_profile_avatar)
                    .into(bookingDetailsDrawerFragment.iv_avatar);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == REQUEST_CROP_IMAGE_FROM_CAMERA) {
            // The cropped image location is read from the "result" extra; a missing bundle or
            // value leaves the avatar unchanged.
            Bundle b = data.getExtras();
            if (b != null) {
                String url = b.getString("result");
                if (url != null)
                    uploadAvatar(url);
            }
        }

        // The superclass still receives every result so fragments and the base activity can handle
        // their own requests.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the new avatar locally right away, then hands the upload to UploadImageService with
     * the customer id and location code 9. Offline, neither the preview nor the upload happens.
     */
    public void uploadAvatar(String uri) {
        try {
            if (MainApplication.isConnected) {
                onRefreshAvatarProfile(uri);
                Intent uploadImageService = new Intent(MainApplication.sLastActivity, UploadImageService.class);
                uploadImageService.putExtra("image_uri", uri);
                uploadImageService.putExtra("customer_id", customer.getId());
                uploadImageService.putExtra("UploadImageLocation", 9);
                MainApplication.sLastActivity.startService(uploadImageService);

            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }


    /**
     * Stops the pull-to-refresh spinner; it posts to the UI thread, so the worker thread in
     * refreshBooking can call it.
     */
    void onLoadComplete() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (srl_rv_visit_list != null)
                            srl_rv_visit_list.setRefreshing(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * Outside booking view, booking_id is taken from the loaded booking because the screen may
     * have opened from a string with no id extra. If no booking is loaded yet, the current
     * booking_id is used unchanged.
     */
    private void refreshBooking() {
        if (!isBookingView && booking != null)
            booking_id = booking.getId();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences settings = getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE);
                    int customer_id = settings.getInt("customer_id", 0);
                    String token = settings.getString("access_code", "");
                    CustomerGetBookingDetailsResponse customerGetBookingDetailsResponse = RequestWrapper.getCustomerBookingDetails("" + booking_id, token, "" + customer_id);
                    // On success the list and drawer are rebuilt from the fresh booking. A null or
                    // empty result keeps the old list and only shows a try-again-later snackbar.
                    if (customerGetBookingDetailsResponse != null && customerGetBookingDetailsResponse.getResult() != null && customerGetBookingDetailsResponse.getResult().getResult() != null
                            && customerGetBookingDetailsResponse.getResult().getResult().size() > 0) {
                        booking = customerGetBookingDetailsResponse.getResult().getResult().get(0);

                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        setDrawerCustomerName();
                                        setVisitsList();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            });
                        }

                    } else {

                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Snackbar.make(srl_rv_visit_list, MainApplication.sLastActivity.getString(R.string.try_again_later), Snackbar.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }

                } catch (Exception e) {
                    // Exceptions also leave the current list in place and show the same snackbar
                    // instead of the full error panel used by the first load.
                    e.printStackTrace();
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Snackbar.make(srl_rv_visit_list, MainApplication.sLastActivity.getString(R.string.try_again_later), Snackbar.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
                // Placed after the try/catch so the spinner stops on success, on an empty result
                // and after an exception alike.
                onLoadComplete();
            }

        }).start();
    }


}
