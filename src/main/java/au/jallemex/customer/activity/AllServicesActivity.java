/*
 * Shows the services on offer for a new booking as one tab per service category, with an address
 * bar, a search mode and a bottom bar that leads on to booking. The categories come in through the
 * launching intent; prepareCategoriesData picks the selected one, fills serviceList and the
 * per-category map, and builds the pager whose fragments this activity tells to refresh, filter or
 * jump to a service. Booking state is kept in static fields of CustomerUtils (newBooking,
 * newBookingServicesList, UnfinishedQuote) that other screens also change, so onResume reads them
 * again to redraw the address and recount the quote. Choosing a location starts with a network
 * lookup on a worker thread, then opens either a business-address screen or an address options
 * dialog whose success redraws the address bar. Search history lives in shared preferences, and
 * the chip list chipsFilter is what gets handed to the current tab's fragment as its filter.
 */
package au.jallemex.customer.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.ServiceCategoryObject;
import au.jallemex.app.api.respone.customer.CustomerSignUpResponse;
import au.jallemex.app.api.respone.newbooking.NewBookingResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ContractorServicesCategories;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.app.interfaces.DialogAction;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.customer.adapter.ChipsGridViewAdapter;
import au.jallemex.customer.adapter.TabPagerFragmentAdapterAllService;
import au.jallemex.customer.dialog.ChangeAddressOptionsDialog;
import au.jallemex.customer.dialog.ReturningOrNewCustomerDialog;
import au.jallemex.customer.entities.StringSuggestion;
import au.jallemex.customer.fragment.AllServiceFragment;
import au.jallemex.customer.response.CompanyBusinessAddress;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.customer.utils.CustomerUtils;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.SearchSuggestionsAdapter;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements DialogAction, whose okLister callback closes the screen. It also implements the
 * navigation drawer's item listener, which selects nothing. Header buttons in the drawer are wired
 * directly in onCreate instead.
 */
public class AllServicesActivity extends CustomerBaseActivity implements DialogAction, NavigationView.OnNavigationItemSelectedListener {
    Toolbar toolbar;
    /**
     * Static, so one value is shared by every instance and by other classes. onCreate resets it to
     * false each time the screen is built. While it is true, the proceed button skips the
     * returning-or-new-customer dialog and goes straight to openMakeBooking.
     */
    public static boolean isShownReturningOrNewCustomerDialog = false;
    public TextView tv_address_bar;
    LinearLayout ll_apologies;
    LinearLayout ll_loading;
    TextView tv_apologies_msg;
    TextView tv_view_area, tv_leave_request;
    ShimmerFrameLayout shimmer_loading_booking;
    ShimmerFrameLayout shimmer_view_tabs;
    /**
     * Created in prepareCategoriesData. Until then it is null, and each fragment call in this
     * class checks for that first. getItem(selectedPosition) is cast to AllServiceFragment for
     * refresh, filter and goToService calls.
     */
    public TabPagerFragmentAdapterAllService tabPagerFragmentAdapterAllService;
    ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Index of the tab whose fragment receives filter, refresh and goToService calls. It starts
     * from the "selectedPosition" extra (default 0) and is updated in onPageSelected.
     */
    public int selectedPosition;
    /**
     * Holds a single placeholder title from onCreate until prepareCategoriesData replaces it with
     * one title per category, in list order.
     */
    public CharSequence tabsTitle[];
    /**
     * Search history, oldest entry first. It is loaded from shared preferences, appended to by
     * saveSuggestion, and shown reversed in search().
     */
    private List<StringSuggestion> newSuggestion = new ArrayList<>();
    /**
     * Names of the services in the current category, rebuilt by setServicesList. Typed text is
     * matched against this list to produce live suggestions.
     */
    private List<StringSuggestion> newSuggestionSerives = new ArrayList<>();
    private ChipsGridViewAdapter chipsGridViewAdapter;
    /**
     * The active filter terms passed to the current fragment's filter. setChips replaces the list
     * with a new one holding a single term. clear() empties it in place.
     */
    public List<String> chipsFilter = new ArrayList<>();
    private FloatingSearchView floating_search_view;
    private RecyclerView gv_chips_search;
    private ViewGroup ll_address_toolbar;
    private ViewGroup ll_address;
    private RelativeLayout rl_proceed;
    private RelativeLayout rl_proceed_action;
    private TextView tv_quote_number, tv_proceed, tv_total_quote;
    private ProgressBar pb_progress, pb_proceed;
    /**
     * Taken from the "isAddEdit" intent extra, default 0, and forwarded to the location dialog,
     * the estimate request, the customer dialog and the booking screen. When it is 2, the address
     * bar is disabled and the returning-or-new-customer dialog is skipped.
     */
    public int isAddEdit;
    /**
     * While true, setAddressBarLoad shows the current-location label instead of the booking
     * address. setAddressBar sets it back to false.
     */
    public boolean isBrowseService;
    private DrawerLayout drawer;
    private ActionBarDrawerToggle toggle;
    private NavigationView navigationView;
    /**
     * Request code that ties the create-account result in onActivityResult to the drawer's
     * create-account button.
     */
    private final int REQUEST_CREATE_ACCOUNT = 200;
    public static int REQUEST_CUSTOMER_PERSONAL_PROFILE_ACTIVITY = 3000;
    /**
     * Services of the selected category. search() looks up a clicked suggestion here by name.
     * prepareCategoriesData may point it at the category's own list, and setServicesList then
     * refills it in place.
     */
    List<ServiceCategoryObject> serviceList = new ArrayList<>();
    /**
     * Categories from the "categoryList" extra. Their order sets the tab order, which lets
     * onPageSelected fetch a category by the tab index. The list is left empty when the extra is
     * absent.
     */
    public List<ContractorServicesCategories> contractorServicesCategoriesList = new ArrayList<>();
    /**
     * Starts as an empty object so it is never null before prepareCategoriesData looks for a
     * match. It is then set to the matching category and, on page change, to the category at the
     * tab index.
     */
    public ContractorServicesCategories selectedContractorCategory = new ContractorServicesCategories();
    List<String> servicesCategoriesNames = new ArrayList<>();
    /**
     * Category whose services this screen holds. setServicesList ignores any list passed with a
     * different id.
     */
    public int selectedCategoryID;
    /**
     * Copies of service lists keyed by category id. onPageSelected reads from it.
     * prepareCategoriesData puts in only the first selected category, so other ids return null
     * from get.
     */
    public HashMap<Integer, List<ServiceCategoryObject>> categoriesServicesHaspMap = new HashMap<>();
    public TabLayout tabLayout;
    public ViewPager viewPager;

    /**
     * Builds the screen in a fixed order. It finds the views, reads the intent extras, sets up the
     * drawer and its header buttons, wires the address bar, starts in address mode and prepares
     * search, then builds the tabs. setUpSearch must run before the search icon can be tapped,
     * because that tap calls search(), which uses chipsGridViewAdapter.
     */
    @SuppressLint({"ClickableViewAccessibility", "HardwareIds"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets vector drawables be loaded from resources on older platform versions through
        // AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.customer_activity_all_services);

        // Resets the shared static flag, so a newly built screen will offer the
        // returning-or-new-customer dialog again.
        isShownReturningOrNewCustomerDialog = false;

        toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // Blank title, so the toolbar shows only the address and search views in its layout.
            getSupportActionBar().setTitle("");
        }

        floating_search_view = findViewById(R.id.floating_search_view);
        ll_address_toolbar = findViewById(R.id.ll_address_toolbar);
        ll_address = findViewById(R.id.ll_address);
        rl_proceed = findViewById(R.id.rl_proceed);
        gv_chips_search = findViewById(R.id.gv_chips_search);
        viewPager = findViewById(R.id.pager);
        tabLayout = findViewById(R.id.tabs);
        ImageView tv_search = findViewById(R.id.tv_search);
        tv_address_bar = findViewById(R.id.tv_address_bar);
        tv_quote_number = findViewById(R.id.tv_quote_number);
        tv_proceed = findViewById(R.id.tv_proceed);
        rl_proceed_action = findViewById(R.id.rl_proceed_action);
        pb_proceed = findViewById(R.id.pb_proceed);
        tv_total_quote = findViewById(R.id.tv_total_quote);

        ll_loading = findViewById(R.id.ll_loading);
        ll_apologies = findViewById(R.id.ll_apologies);
        tv_apologies_msg = findViewById(R.id.tv_apologies_msg);
        tv_view_area = findViewById(R.id.tv_view_area);
        tv_leave_request = findViewById(R.id.tv_leave_request);
        tv_leave_request.setVisibility(View.GONE);
        shimmer_loading_booking = findViewById(R.id.shimmer_view_container);
        shimmer_view_tabs = findViewById(R.id.shimmer_view_tabs);
        pb_progress = findViewById(R.id.pb_progress);
        CustomerUtils.setHardwareAcceleratedON(getWindow());

        // Placeholder single tab title. prepareCategoriesData later replaces it with the category
        // names.
        tabsTitle = new CharSequence[]{getString(R.string.allServicesActivity_all_service)};

        // Missing extras fall back to 0 or false. The category list is an unchecked cast of a
        // Serializable extra, and is read only when that extra is present.
        if (getIntent() != null) {
            isAddEdit = getIntent().getIntExtra("isAddEdit", 0);
            isBrowseService = getIntent().getBooleanExtra("isBrowseService", false);
            if (getIntent().getSerializableExtra("categoryList") != null) {
                contractorServicesCategoriesList = (List<ContractorServicesCategories>) getIntent().getSerializableExtra("categoryList");
            }
            selectedCategoryID = getIntent().getIntExtra("selectedCategoryID", 0);
            selectedPosition = getIntent().getIntExtra("selectedPosition", 0);
        }

        drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
        }

        // The toolbar navigation click listener only fires while the drawer indicator is off,
        // which onResume arranges for account logins. The arrow then acts as back.
        toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.open, R.string.close);
        toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Adds the toggle as a drawer listener and syncs its icon with the drawer state, but only
        // when the layout has a drawer.
        if (drawer != null) {
            drawer.addDrawerListener(toggle);
            toggle.syncState();
            navigationView.setVisibility(View.VISIBLE);
        }

        // The drawer header is taken from index 0 and holds the fieldworkers, login and
        // create-account buttons.
        View header = navigationView.getHeaderView(0);
        TextView btn_fieldworkers = header.findViewById(R.id.btn_fieldworkers);
        btn_fieldworkers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(AllServicesActivity.this, FieldworkersListActivity.class);
                startActivity(intent);
            }
        });

        final TextView btn_login = header.findViewById(R.id.btn_login);
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so a quick second tap cannot start a second login screen.
                // CustomerUtils.enableClick is then given the button to turn back on.
                btn_login.setEnabled(false);

                // Uses MainApplication.sLastActivity as the context for the intent. onResume sets
                // that field to this activity.
                final Intent intent = new Intent(MainApplication.sLastActivity, LoginActivity.class);
                startActivity(intent);

                CustomerUtils.enableClick(btn_login);
            }
        });

        final TextView btn_create_account = header.findViewById(R.id.btn_create_account);
        btn_create_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_create_account.setEnabled(false);

                final Intent intent = new Intent(AllServicesActivity.this, CreateAccountActivity.class);

                // Pre-fills the sign-up form from the booking in progress. Each null field is sent
                // as an empty string.
                intent.putExtra("firstName", CustomerUtils.newBooking.getFirstName() != null ? CustomerUtils.newBooking.getFirstName() : "");
                intent.putExtra("lastName", CustomerUtils.newBooking.getLastName() != null ? CustomerUtils.newBooking.getLastName() : "");
                intent.putExtra("mobile", CustomerUtils.newBooking.getMobile1() != null ? CustomerUtils.newBooking.getMobile1() : "");
                intent.putExtra("email", CustomerUtils.newBooking.getEmail1() != null ? CustomerUtils.newBooking.getEmail1() : "");
                intent.putExtra("SignUpLocation", "AllServices");
                // The result comes back to onActivityResult under REQUEST_CREATE_ACCOUNT.
                startActivityForResult(intent, REQUEST_CREATE_ACCOUNT);

                CustomerUtils.enableClick(btn_create_account);
            }
        });

        // A long press shows the address tooltip. Returning false reports the long click as not
        // consumed. prepareCategoriesData fires this same long click once on first use.
        tv_address_bar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                toolTipAddress();
                return false;
            }
        });

        // The address bar can be tapped only when isAddEdit is not 2.
        if (isAddEdit == 2) {
            tv_address_bar.setEnabled(false);
        } else {
            tv_address_bar.setEnabled(true);
        }

        // With no services chosen yet, the location is picked straight away. Otherwise
        // resetAddressDialog first asks before anything is reset, because the services already
        // picked belong to the current location.
        tv_address_bar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (CustomerUtils.newBookingServicesList == null || CustomerUtils.newBookingServicesList.isEmpty()) {
                        showSelectLocationDialog();
                    } else {
                        resetAddressDialog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The screen starts in address mode. Search mode swaps these two views over.
        ll_address_toolbar.setVisibility(View.VISIBLE);
        floating_search_view.setVisibility(View.GONE);

        setUpSearch();

        // The search icon appears only when the "show_search_icon_in_service_list" setting is
        // true. When sLastActivity is null, the icon keeps the visibility set in the layout.
        if (MainApplication.sLastActivity != null) {
            SharedPreferences preferences = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE);
            if (preferences.getBoolean("show_search_icon_in_service_list", false)) {
                tv_search.setVisibility(View.VISIBLE);
                tv_search.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        floating_search_view.setVisibility(View.VISIBLE);
                        ll_address_toolbar.setVisibility(View.GONE);
                        // Pins the collapsing toolbar while searching, so the search field cannot
                        // scroll away.
                        setEnableScrollingViewBehavior(false);
                        search();
                        // Opens the search view with an empty query, so the history list shows
                        // rather than a filtered one.
                        floating_search_view.setSearchText("");
                        floating_search_view.clearQuery();
                    }
                });
            } else {
                tv_search.setVisibility(View.GONE);
            }
        }

        // Runs last, once every view and the intent data are ready.
        prepareCategoriesData();
    }

    /**
     * While the apologies panel is hidden, as prepareCategoriesData leaves it, asks for
     * confirmation before resetting the booking. When it is showing, opens the address options
     * dialog directly with no reset.
     */
    private void resetAddressDialog() {
        if (ll_apologies.getVisibility() == View.GONE) {

            // Disabled while the dialog is built so a double tap cannot stack two dialogs.
            // enableClick below is then given the bar to turn back on.
            tv_address_bar.setEnabled(false);

            final Dialog dialog = new Dialog(this);
            // Only Yes or No closes the dialog. A touch outside it does not.
            dialog.setCanceledOnTouchOutside(false);
            if (dialog.getWindow() != null) {
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.general_confirm_dialog);

            TextView Title = dialog.findViewById(R.id.Title);
            TextView subTitle = dialog.findViewById(R.id.subTitle);
            TextView Yes = dialog.findViewById(R.id.Yes);
            TextView No = dialog.findViewById(R.id.No);

            subTitle.setText(getResources().getString(R.string.change_postcode));

            Title.setVisibility(View.VISIBLE);

            Yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Yes clears the whole booking through CustomerUtils.resetBooking before the
                    // location flow starts again, so no service stays tied to the old location.
                    CustomerUtils.resetBooking();
                    showSelectLocationDialog();

                    dialog.dismiss();
                }
            });

            No.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            if (!dialog.isShowing()) {
                dialog.show();
            }

            CustomerUtils.enableClick(tv_address_bar);
        } else {
            showChooseLocationDialog();
        }
    }

    /**
     * Performs the business-address lookup on a new thread, so the network call stays off the main
     * thread. Progress bar and alert changes are posted to the main thread with runOnUiThread. The
     * business type decides the flow: "mobile" or a missing answer goes to the address options
     * dialog, "fixed" goes to the business-address screen, and any other type asks the user.
     */
    private void showSelectLocationDialog() {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pb_progress.setVisibility(View.VISIBLE);
                    }
                });

                // Runs on the worker thread. A null answer, or one without a business type, is
                // handled like a mobile business.
                final CompanyBusinessAddress companyBusinessAddress = RequestWrapper.getCompanyBusinessAddressCustomerGuest();

                if (companyBusinessAddress == null || companyBusinessAddress.getBusiness_type() == null) {
                    CustomerUtils.newBooking.setMobileOrFixedSelected(true);
                    showChooseLocationDialog();
                } else {

                    // The type string is compared without regard to case, so "Mobile" and "MOBILE"
                    // also take this branch.
                    if (companyBusinessAddress.getBusiness_type().equalsIgnoreCase("mobile")) {
                        CustomerUtils.newBooking.setMobileOrFixedSelected(true);

                        showChooseLocationDialog();
                    } else if (companyBusinessAddress.getBusiness_type().equalsIgnoreCase("fixed")) {
                        CustomerUtils.newBooking.setMobileOrFixedSelected(false);

                        final Intent intent = new Intent(AllServicesActivity.this, CustomerSelectBusinessAddressActivity.class);
                        startActivity(intent);
                    } else {
                        // The type is neither mobile nor fixed, so the customer chooses between
                        // the business's work location and their own location.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(AllServicesActivity.this);
                                @SuppressLint("InflateParams")
                                View view = View.inflate(AllServicesActivity.this, R.layout.dialog_with_never_ask_me_again_and_vertical_btns, null);
                                TextView tvTitle = view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvTitle);
                                TextView tvMsg = view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvMsg);
                                final TextView btnYes = view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnYes);
                                final TextView btnNo = view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnNo);
                                final TextView btnKeep = view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_keep);

                                final AlertDialog alertDialog = builder.create();

                                alertDialog.setView(view);
                                alertDialog.setCancelable(true);

                                tvTitle.setText(R.string.select_location_title);
                                tvMsg.setText(R.string.select_location_msg_customer);

                                btnYes.setText(R.string.work_location_customer);
                                btnNo.setText(R.string.my_location);
                                btnKeep.setText(getString(R.string.keep_current));

                                // Keep current is offered only when a property address is already
                                // selected. It marks the booking as mobile and closes the dialog
                                // without opening any other screen.
                                if (CustomerUtils.newBooking.isSelectPropertyAddress()) {
                                    btnKeep.setVisibility(View.VISIBLE);
                                    btnKeep.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            CustomerUtils.newBooking.setMobileOrFixedSelected(true);

                                            alertDialog.dismiss();
                                        }
                                    });
                                }

                                // Work location marks the booking as fixed and opens the
                                // business-address screen.
                                btnYes.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        CustomerUtils.newBooking.setMobileOrFixedSelected(false);

                                        final Intent intent = new Intent(AllServicesActivity.this, CustomerSelectBusinessAddressActivity.class);
                                        startActivity(intent);

                                        alertDialog.dismiss();
                                    }
                                });

                                // My location marks the booking as mobile and opens the address
                                // options dialog.
                                btnNo.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        CustomerUtils.newBooking.setMobileOrFixedSelected(true);

                                        showChooseLocationDialog();

                                        alertDialog.dismiss();
                                    }
                                });

                                alertDialog.show();
                            }
                        });
                    }
                }

                // Hides the progress bar once the branch has run. In the last branch, the alert
                // was queued on the main thread before this runnable.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pb_progress.setVisibility(View.GONE);
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Shows ChangeAddressOptionsDialog, passing isAddEdit. Only its onSuccess(int) callback
     * matters: it redraws the address bar from the updated booking. Any exception while showing
     * the dialog is logged to Crashlytics and the screen carries on.
     */
    private void showChooseLocationDialog() {
        try {
            final ChangeAddressOptionsDialog changeAddressOptionsDialog = ChangeAddressOptionsDialog.newInstance(this, isAddEdit, new GeneralCallback() {
                @Override
                public void onSuccess(int Type) {
                    setAddressBar();
                }

                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailed() {
                }
            });
            changeAddressOptionsDialog.show(getSupportFragmentManager(), "ChangeAddressOptionsDialog");
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * DialogAction callback that closes this screen.
     */
    @Override
    public void okLister() {
        finish();
    }

    /**
     * Runs on every return to the screen, because the booking statics may have changed elsewhere.
     * It records this activity as sLastActivity, redraws the address and sets up the drawer for
     * the login state. It also refreshes the current tab, then recounts the quote and rewires the
     * proceed button.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Later code, such as the login intent, the customer dialog and openMakeBooking, uses this
        // field as its context.
        MainApplication.sLastActivity = AllServicesActivity.this;
        setAddressBarLoad();
        try {
            // When logged in as an account, the drawer is locked closed and a back arrow replaces
            // the menu icon. Otherwise the drawer is unlocked and the menu icon returns.
            if (CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(AllServicesActivity.this)) {
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                toggle.setDrawerIndicatorEnabled(false);
                toggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            } else {
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                toggle.setDrawerIndicatorEnabled(true);
            }
            toggle.syncState();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (tabPagerFragmentAdapterAllService != null) {
                ((AllServiceFragment) tabPagerFragmentAdapterAllService.getItem(selectedPosition)).refresh();
            }

            // Hidden when no services are chosen. When services are chosen, the count below can
            // still hide the bar again.
            if (CustomerUtils.newBookingServicesList.isEmpty()) {
                rl_proceed.setVisibility(View.GONE);
            } else {
                rl_proceed.setVisibility(View.VISIBLE);

                // Counts and totals only the services that are not stored in UnfinishedQuote at
                // their own index. Example: the list holds A (10.0) and B (20.0), and the map
                // holds A's service id mapped to 0. A is skipped and B is counted, so count = 1
                // and total = 20.0. If the map held A's id mapped to 1, A would be counted as
                // well.
                double total = 0.0;
                int count = 0;
                for (int i = 0; i < CustomerUtils.newBookingServicesList.size(); i++) {
                    final NewBookingServices newBookingServices = CustomerUtils.newBookingServicesList.get(i);

                    Integer position = CustomerUtils.UnfinishedQuote.get(newBookingServices.getServiceID());
                    if (position == null || position != i) {
                        count = count + 1;
                        total = total + newBookingServices.getSubTotal();
                    }
                }

                tv_quote_number.setText(String.valueOf(count));
                // The currency symbol from preferences is passed through fromHtml and joined to
                // the total formatted by CustomerUtils.precision.
                String currency = CustomerUtils.fromHtml(CustomerSharedPreferenceConstant.getSharedPreferenceCustomerCurrencySymbol(AllServicesActivity.this)) + CustomerUtils.precision.format(total);
                tv_total_quote.setText(currency);

                // When every chosen service is an unfinished-quote entry, there is nothing new to
                // proceed with, so the bar stays hidden.
                if (count == 0) {
                    rl_proceed.setVisibility(View.GONE);
                } else {
                    rl_proceed.setVisibility(View.VISIBLE);
                }

                // The listener is set again on each resume, replacing the one set before. The
                // button is disabled at once and handed to enableClick at the end, so a double tap
                // starts only one flow.
                rl_proceed_action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        rl_proceed_action.setEnabled(false);

                        // A booking that came from an unfinished quote must first be saved as an
                        // estimate on the server. This is done on a worker thread before the
                        // booking screen opens.
                        if (CustomerUtils.newBooking.isFrom_unfinished_quote()) {
                            Thread threadCreateEstimate = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // When offline, only a no-connection message is shown and
                                        // no request is sent.
                                        if (MainApplication.isConnected) {

                                            showProgress(pb_proceed, tv_proceed);

                                            // The request body is built by
                                            // GetQuoteActivity.saveEstimate from the current
                                            // booking and isAddEdit.
                                            final NewBookingResponse newBookingResponse = RequestWrapper.createEstimateByCustomer(GetQuoteActivity.saveEstimate(isAddEdit));

                                            if (newBookingResponse != null && newBookingResponse.getType() != null) {
                                                switch (newBookingResponse.getType()) {
                                                    // The server's message is shown in an error dialog.
                                                    // The progress bar is also dismissed again after the
                                                    // switch, so it ends up hidden either way.
                                                    case error:
                                                        MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), "" + newBookingResponse.getMessage());
                                                        dismissProgress(pb_proceed, tv_proceed);
                                                        break;
                                                    case success:
                                                        // On success, the booking stores the estimate id. It
                                                        // stores the access token and customer id only when
                                                        // the token is non-empty. It also clears the
                                                        // unfinished-quote flag, so the next tap takes the
                                                        // plain path.
                                                        CustomerUtils.newBooking.setEstimate_id(newBookingResponse.getBooking_id());

                                                        if (newBookingResponse.getAccessToken() != null && !newBookingResponse.getAccessToken().equalsIgnoreCase("")) {
                                                            CustomerUtils.newBooking.setAccessToken(newBookingResponse.getAccessToken());
                                                            CustomerUtils.newBooking.setCustomer_id(newBookingResponse.getCustomer_id());
                                                        }

                                                        CustomerUtils.newBooking.setFrom_unfinished_quote(false);
                                                        CustomerSharedPreferenceConstant.setSharedPreferenceCustomerId(MainApplication.sLastActivity, newBookingResponse.getCustomer_id());

                                                        // Clearing the stored temporary quote and opening
                                                        // the booking screen are posted to the main thread
                                                        // of the last shown activity. This is skipped when
                                                        // that activity is null.
                                                        if (MainApplication.sLastActivity != null) {
                                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    CustomerSharedPreferenceConstant.clearTempUnFinishedQuote(MainApplication.sLastActivity);
                                                                    openMakeBooking();
                                                                }
                                                            });
                                                        }
                                                        break;
                                                }
                                            } else {
                                                MsgWrapper.MsgWrongFromServer();
                                            }

                                            dismissProgress(pb_proceed, tv_proceed);
                                        } else {
                                            MsgWrapper.MsgNoInternetConnection();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            threadCreateEstimate.start();
                        } else {
                            // Offers the returning-or-new-customer dialog only when it has not
                            // been shown yet, the user is not logged in as an account, isAddEdit
                            // is not 2 and an activity is available to host it. Every other case
                            // opens the booking screen directly.
                            if (!isShownReturningOrNewCustomerDialog) {
                                if (!CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(MainApplication.getContext()) && (isAddEdit != 2) && MainApplication.sLastActivity != null) {
                                    final ReturningOrNewCustomerDialog returningOrNewCustomerDialog = ReturningOrNewCustomerDialog.newInstance(isAddEdit, false);
                                    returningOrNewCustomerDialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), "ReturningOrNew");
                                } else {
                                    openMakeBooking();
                                }
                            } else {
                                openMakeBooking();
                            }
                        }

                        CustomerUtils.enableClick(rl_proceed_action);
                    }
                });
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Swaps the button label for its progress bar. The change is posted to the main thread, so the
     * estimate worker thread can call it.
     */
    private void showProgress(final ProgressBar pb, final TextView action) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    pb.setVisibility(View.VISIBLE);
                    action.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The reverse of showProgress: hides the progress bar and shows the label again, also on the
     * main thread.
     */
    private void dismissProgress(final ProgressBar pb, final TextView action) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    pb.setVisibility(View.GONE);
                    action.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only result code 1 from create-account is handled. It needs a CustomerSignUpResponse extra,
     * and then closes the drawer and greets the user by first name. Every result is still passed
     * on to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CREATE_ACCOUNT) {
            if (resultCode == 1) {
                try {

                    CustomerSignUpResponse customerSignUpResponse = (CustomerSignUpResponse) data.getSerializableExtra("customerSignUpResponse");

                    if (customerSignUpResponse != null) {
                        if (drawer != null) {
                            drawer.closeDrawers();
                        }
                        showSuccessMessage(customerSignUpResponse.getResult().getFirstName());
                    }

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Shows a popup next to the address bar, placed at the left edge of ll_address's screen
     * rectangle and at y = 0 from the top. When Utils.locateView returns null, nothing is shown.
     * The popup takes focus, and any touch-down that reaches its window dismisses it and consumes
     * the event.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void toolTipAddress() {
        try {
            LayoutInflater inflater = MainApplication.sLastActivity.getLayoutInflater();
            @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.customer_tool_tip_popup_address, (ViewGroup) findViewById(R.id.rl_tool_tip_popup_address));

            TextView tv_ok = layout.findViewById(R.id.tv_ok);

            final PopupWindow pw = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            pw.setContentView(layout);

            pw.setFocusable(true);
            pw.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        pw.dismiss();
                        return true;
                    }
                    return false;
                }
            });

            Rect rc = Utils.locateView(ll_address);
            if (rc != null) {
                pw.showAtLocation(ll_address, Gravity.TOP | Gravity.START, rc.left, 0);
            }

            tv_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pw.dismiss();
                }
            });

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Prepares search mode once. It loads the stored history, attaches the chip list with a
     * horizontal layout and sets the search view's colours and callbacks. search() later sets the
     * listeners that depend on the query.
     */
    public void setUpSearch() {

        try {
            newSuggestion = CustomerSharedPreferenceConstant.getSharedPreferenceHistorySearch(AllServicesActivity.this);

            chipsGridViewAdapter = new ChipsGridViewAdapter(chipsFilter, AllServicesActivity.this);
            LinearLayoutManager horizontalLayoutManagaer
                    = new LinearLayoutManager(AllServicesActivity.this, LinearLayoutManager.HORIZONTAL, false);
            gv_chips_search.setLayoutManager(horizontalLayoutManagaer);
            gv_chips_search.setAdapter(chipsGridViewAdapter);

            floating_search_view.setViewTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_333));
            floating_search_view.setHintTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_ccc));
            floating_search_view.setDividerColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_white));

            // The home action leaves search mode. It restores the address toolbar and toolbar
            // scrolling, then removes the filter from the current tab and empties the chips.
            floating_search_view.setOnHomeActionClickListener(new FloatingSearchView.OnHomeActionClickListener() {
                @Override
                public void onHomeClicked() {
                    try {
                        ll_address_toolbar.setVisibility(View.VISIBLE);
                        floating_search_view.setVisibility(View.GONE);
                        gv_chips_search.setVisibility(View.GONE);
                        setEnableScrollingViewBehavior(true);

                        if (tabPagerFragmentAdapterAllService != null) {
                            ((AllServiceFragment) tabPagerFragmentAdapterAllService.getItem(selectedPosition)).filter(new ArrayList<String>());
                        }

                        chipsFilter.clear();
                        chipsGridViewAdapter.notifyDataSetChanged();

                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            });

            floating_search_view.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
                @Override
                public void onFocus() {

                }

                // Hides the keyboard once the search field loses focus.
                @Override
                public void onFocusCleared() {
                    CustomerUtils.hideMyKeyboard(floating_search_view);
                }
            });

            // History rows get a clock icon and dark text, while service-name rows get no icon. In
            // both, the first match of the query is wrapped in a font tag. The match is
            // case-sensitive, so the query "hair" is not marked in "Hair cut", while "cut" is. The
            // divider colour also changes with the row type.
            floating_search_view.setOnBindSuggestionCallback(new SearchSuggestionsAdapter.OnBindSuggestionCallback() {
                @Override
                public void onBindSuggestion(View suggestionView, ImageView leftIcon, TextView textView, SearchSuggestion item, int itemPosition) {
                    StringSuggestion SearchSuggestion = (StringSuggestion) item;

                    try {
                        if (SearchSuggestion.getIsHistory()) {

                            leftIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_access_time_24dp, null));
                            int color = ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_333);
                            leftIcon.setAlpha(1f);
                            textView.setTextColor(color);
                            // The query is quoted, so it is matched as plain text.
                            textView.setText(CustomerUtils.fromHtml(SearchSuggestion.getBody().replaceFirst(Pattern.quote(floating_search_view.getQuery()), Matcher.quoteReplacement("<font color=\"#333\">" + floating_search_view.getQuery() + "</font>"))));
                            floating_search_view.setDividerColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_white));
                        } else {
                            int color = ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_666);
                            leftIcon.setAlpha(0f);
                            leftIcon.setImageDrawable(null);
                            textView.setTextColor(color);
                            // quoteReplacement keeps any "$" or "\" typed in the query from being
                            // read as group references in the replacement.
                            textView.setText(CustomerUtils.fromHtml(SearchSuggestion.getBody().replaceFirst(Pattern.quote(floating_search_view.getQuery()), Matcher.quoteReplacement("<font color=\"#333\">" + floating_search_view.getQuery() + "</font>"))));
                            floating_search_view.setDividerColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_f1));
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Enters search mode. It focuses the field, shows the history newest first and installs the
     * search and query listeners. Each call replaces the listeners from the previous call. History
     * is reloaded from preferences only when the in-memory list is empty.
     */
    public void search() {

        try {

            if (newSuggestion.isEmpty()) {
                newSuggestion = CustomerSharedPreferenceConstant.getSharedPreferenceHistorySearch(AllServicesActivity.this);
            }

            floating_search_view.setSearchFocused(true);
            // History is stored oldest first; saveSuggestion appends to the end. A reversed copy
            // shows the newest first.
            List<StringSuggestion> shownSuggestion = new ArrayList<>(newSuggestion);
            Collections.reverse(shownSuggestion);
            floating_search_view.swapSuggestions(shownSuggestion);

            floating_search_view.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
                @Override
                public void onSuggestionClicked(SearchSuggestion searchSuggestion) {

                    try {
                        String searchSuggestionBody = searchSuggestion.getBody();

                        ServiceCategoryObject ServiceSelected = new ServiceCategoryObject();
                        for (int i = 0; i < serviceList.size(); i++) {
                            final ServiceCategoryObject serviceObj = serviceList.get(i);

                            if (searchSuggestionBody.equalsIgnoreCase(serviceObj.getContractor_service_name())) {
                                ServiceSelected = serviceObj;
                            }
                        }

                        // A new ServiceCategoryObject stands for no match, so a service id above 0
                        // is what shows a match was found.
                        if (tabPagerFragmentAdapterAllService != null && ServiceSelected.getService_id() > 0) {
                            floating_search_view.clearQuery();
                            gv_chips_search.setVisibility(View.GONE);
                            floating_search_view.clearSearchFocus();
                            ((AllServiceFragment) tabPagerFragmentAdapterAllService.getItem(selectedPosition)).goToService(ServiceSelected);
                            chipsFilter.clear();
                            chipsGridViewAdapter.notifyDataSetChanged();
                        } else {
                            gv_chips_search.setVisibility(View.GONE);
                            setChips(searchSuggestionBody);
                            saveSuggestion(searchSuggestionBody);

                            if (tabPagerFragmentAdapterAllService != null) {
                                ((AllServiceFragment) tabPagerFragmentAdapterAllService.getItem(selectedPosition)).filter(chipsFilter);
                            }
                        }

                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onSearchAction(String currentQuery) {

                    try {
                        if (!currentQuery.equalsIgnoreCase("")) {
                            gv_chips_search.setVisibility(View.GONE);
                            setChips(currentQuery);
                            saveSuggestion(currentQuery);

                            if (tabPagerFragmentAdapterAllService != null) {
                                ((AllServiceFragment) tabPagerFragmentAdapterAllService.getItem(selectedPosition)).filter(chipsFilter);
                            }

                        } else {

                            if (tabPagerFragmentAdapterAllService != null) {
                                ((AllServiceFragment) tabPagerFragmentAdapterAllService.getItem(selectedPosition)).filter(new ArrayList<String>());
                            }

                            chipsFilter.clear();
                            chipsGridViewAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            });

            floating_search_view.setOnQueryChangeListener(new FloatingSearchView.OnQueryChangeListener() {
                @Override
                public void onSearchTextChanged(String oldQuery, String newQuery) {

                    try {
                        // Clearing the field, from text to empty, calls search() again. That
                        // restores the history list and reinstalls these listeners, and the filter
                        // is removed as well.
                        if (!oldQuery.equals("") && newQuery.equals("")) {
                            floating_search_view.clearSuggestions();

                            search();

                            if (tabPagerFragmentAdapterAllService != null) {
                                ((AllServiceFragment) tabPagerFragmentAdapterAllService.getItem(selectedPosition)).filter(new ArrayList<String>());
                            }

                            chipsFilter.clear();
                            chipsGridViewAdapter.notifyDataSetChanged();

                        } else {

                            // Typing shows the service names that contain the text, compared
                            // without case, and marks them as not history. Example: "cut" matches
                            // "Hair Cut". When the old and new queries are both empty, this branch
                            // runs too and every name matches.
                            List<StringSuggestion> stringSuggestions = new ArrayList<>();
                            for (StringSuggestion stringSuggestion : newSuggestionSerives) {
                                if (stringSuggestion.getBody().toLowerCase().contains(newQuery.toLowerCase())) {
                                    stringSuggestions.add(new StringSuggestion(stringSuggestion.getBody(), false));
                                }
                            }
                            floating_search_view.swapSuggestions(stringSuggestions);
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Replaces the chip list with a new list holding only this term, so at most one chip exists
     * after a search.
     */
    private void setChips(String search) {
        try {
            chipsFilter = new ArrayList<>();
            chipsFilter.add(search);
            chipsGridViewAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Adds the term to history unless it is already there, compared without case. When the list
     * holds exactly five, the oldest entry at index 0 is dropped first. Example: [a, b, c, d, e]
     * plus "f" gives [b, c, d, e, f]. The whole list is then written back to preferences.
     */
    private void saveSuggestion(String search) {
        try {
            boolean isFounded = false;
            for (StringSuggestion stringSuggestion : newSuggestion) {
                if (stringSuggestion.getBody().equalsIgnoreCase(search)) {
                    isFounded = true;
                    break;
                }
            }

            if (!isFounded) {
                if (newSuggestion.size() == 5) {
                    newSuggestion.remove(0);
                    newSuggestion.add(new StringSuggestion(search));
                    CustomerSharedPreferenceConstant.setSharedPreferenceHistorySearch(AllServicesActivity.this, newSuggestion);
                } else {
                    newSuggestion.add(new StringSuggestion(search));
                    CustomerSharedPreferenceConstant.setSharedPreferenceHistorySearch(AllServicesActivity.this, newSuggestion);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * With true, the collapsing toolbar scrolls away and comes back collapsed on any upward
     * scroll. With false, the flags are 0 and the toolbar stays pinned. setLayoutParams is called
     * again so the new flags take effect.
     */
    private void setEnableScrollingViewBehavior(boolean flag) {
        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) collapsingToolbarLayout.getLayoutParams();
        if (flag) {
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS_COLLAPSED);
            collapsingToolbarLayout.setLayoutParams(params);
        } else {
            params.setScrollFlags(0);
            collapsingToolbarLayout.setLayoutParams(params);
        }
    }

    /**
     * Applies the current chip list after it has changed. An empty list leaves search mode and
     * removes the filter, and any other list is passed to the current tab as its filter.
     */
    public void removeChips() {
        try {
            if (chipsFilter.isEmpty()) {
                ll_address_toolbar.setVisibility(View.VISIBLE);
                floating_search_view.setVisibility(View.GONE);
                gv_chips_search.setVisibility(View.GONE);

                if (tabPagerFragmentAdapterAllService != null) {
                    ((AllServiceFragment) tabPagerFragmentAdapterAllService.getItem(selectedPosition)).filter(new ArrayList<String>());
                }

            } else {
                if (tabPagerFragmentAdapterAllService != null) {
                    ((AllServiceFragment) tabPagerFragmentAdapterAllService.getItem(selectedPosition)).filter(chipsFilter);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Uses the general confirm layout as a one-button notice. The No button is hidden and the
     * remaining button is centred. The title is built as the greeting, the first name, a comma and
     * the lowercased account-created text.
     */
    public void showSuccessMessage(String firstName) {

        try {
            final Dialog dialog = new Dialog(AllServicesActivity.this);
            if (dialog.getWindow() != null) {
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.general_confirm_dialog);

            TextView Title = dialog.findViewById(R.id.Title);
            TextView subTitle = dialog.findViewById(R.id.subTitle);
            TextView Yes = dialog.findViewById(R.id.Yes);
            TextView No = dialog.findViewById(R.id.No);
            LinearLayout ll_buttons = dialog.findViewById(R.id.ll_buttons);
            No.setVisibility(View.GONE);
            ll_buttons.setGravity(Gravity.CENTER);

            Yes.setText(getResources().getString(R.string.ok_got_it));
            subTitle.setText(getResources().getString(R.string.to_make_your_first_booking));

            Title.setVisibility(View.VISIBLE);
            Title.setText(getResources().getString(R.string.hi) + " " + firstName + "," + getResources().getString(R.string.your_account_was_created_successfully_).toLowerCase());

            Yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            if (!dialog.isShowing()) {
                dialog.show();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Takes a list only when its category id matches the selected one. Calls for any other
     * category are ignored. A null list leaves both serviceList and the typed-suggestion names
     * empty. Otherwise the suggestion names are rebuilt, one per service, in list order.
     */
    public void setServicesList(List<ServiceCategoryObject> list, int selectedCategoryID) {

        try {
            if (selectedCategoryID == this.selectedCategoryID) {
                if (list != null) {
                    // Copies into the existing list. The caller may pass serviceList itself, so
                    // the items are copied out before clear() runs.
                    List<ServiceCategoryObject> copy = new ArrayList<>(list);
                    serviceList.clear();
                    serviceList.addAll(copy);
                } else {
                    serviceList = new ArrayList<>();
                }

                newSuggestionSerives.clear();
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        StringSuggestion stringSuggestion = new StringSuggestion(list.get(i).getContractor_service_name());
                        newSuggestionSerives.add(stringSuggestion);
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * An open drawer is closed first. Only a second back press leaves the screen.
     */
    @Override
    public void onBackPressed() {
        try {
            if (drawer.isDrawerOpen(navigationView)) {
                drawer.closeDrawers();
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Returning false means no drawer menu item is shown as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return false;
    }

    /**
     * Drops the unfinished-quote services from the chosen list before booking. It then clears
     * UnfinishedQuote, so onResume's recount includes every service that remains. Finally it
     * starts MakeBookingActivity with isAddEdit.
     */
    private void openMakeBooking() {
        try {

            // Collects the list indices, which are stored as the map's values, and prints each
            // entry to standard output.
            List<Integer> positions = new ArrayList<>();
            for (Map.Entry<Integer, Integer> entry : CustomerUtils.UnfinishedQuote.entrySet()) {
                System.out.println(entry.getKey() + " = " + entry.getValue());

                positions.add(entry.getValue());
            }
            // Positions are removed from the highest down, so a removal does not shift the
            // others. Positions past the end of the list are skipped.
            Collections.sort(positions, Collections.reverseOrder());
            for (int position : positions) {
                if (position < CustomerUtils.newBookingServicesList.size()) {
                    CustomerUtils.newBookingServicesList.remove(position);
                }
            }

            CustomerUtils.UnfinishedQuote.clear();

            // The booking screen is started from sLastActivity, because this method can run from a
            // runnable posted on that activity.
            final Intent intent = new Intent(MainApplication.sLastActivity, MakeBookingActivity.class);
            intent.putExtra("isAddEdit", isAddEdit);
            startActivity(intent);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Builds the category tabs. It also shows the address tooltip once on first use and picks the
     * selected category's services. After that it fills search suggestions and sets up the pager
     * and the bottom bar, then hides the loading and apologies panels.
     */
    public void prepareCategoriesData() {


        // Posting the long click waits until the address bar has been laid out, so the tooltip can
        // find its position. The preference is set straight away, so the tooltip appears only
        // once.
        if (!CustomerSharedPreferenceConstant.getSharedPreferenceTooltipAddress(MainApplication.getContext())) {
            tv_address_bar.post(new Runnable() {
                @Override
                public void run() {
                    tv_address_bar.performLongClick();
                }
            });

            CustomerSharedPreferenceConstant.setSharedPreferenceTooltipAddress(MainApplication.getContext(), true);
        }

        if (contractorServicesCategoriesList != null && !contractorServicesCategoriesList.isEmpty()) {
            // Tab titles are collected in list order, so tab index i matches category i. When
            // several categories share the selected id, the last one wins. When none matches,
            // selectedContractorCategory keeps its earlier value.
            for (ContractorServicesCategories servicesCategories : contractorServicesCategoriesList) {
                if (servicesCategories.getCategory_id() == selectedCategoryID) {
                    selectedContractorCategory = servicesCategories;
                }

                servicesCategoriesNames.add(servicesCategories.getCategory_name());
            }

            if (selectedContractorCategory != null && selectedContractorCategory.getServices() != null) {
                // serviceList now points at the category's own list. The map gets a separate copy,
                // so later changes to serviceList do not alter the copy.
                serviceList = selectedContractorCategory.getServices();
                List<ServiceCategoryObject> tempList = new ArrayList<>(serviceList);
                categoriesServicesHaspMap.put(selectedContractorCategory.getCategory_id(), tempList);
            }

        }

        try {

            // Passes the selected id, so the list is always taken and the search suggestions are
            // filled from it.
            setServicesList(serviceList, selectedCategoryID);

            setAddressBarLoad();

            tabLayout.setVisibility(View.VISIBLE);
            shimmer_view_tabs.useDefaults();
            shimmer_view_tabs.setVisibility(View.GONE);

            SharedPreferences preferences = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE);
            // The "new_service_view_display_type" setting, default false, is handed to the pager
            // adapter.
            boolean NewServiceViewDisplayType = preferences.getBoolean("new_service_view_display_type", false);

            tabsTitle = servicesCategoriesNames.toArray(new CharSequence[servicesCategoriesNames.size()]);

            // The adapter receives the proceed bar, toolbar and address bar, so its fragments can
            // act on them directly.
            tabPagerFragmentAdapterAllService = new TabPagerFragmentAdapterAllService(getSupportFragmentManager(), tabsTitle, AllServicesActivity.this, rl_proceed, toolbar, tv_address_bar, NewServiceViewDisplayType);
            viewPager.setAdapter(tabPagerFragmentAdapterAllService);
            tabLayout.setupWithViewPager(viewPager);
            // The page listener is added only after this call, so the first tab does not go
            // through onPageSelected. Its data comes from the selectedCategoryID extra used above.
            viewPager.setCurrentItem(selectedPosition);

            pageChangeListener = new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    try {
                        // On each tab change, the position, category and id are updated by tab
                        // index. The services come from the map; when it has no entry for the id,
                        // get returns null and setServicesList empties the list and suggestions.
                        // The current chip filter is then applied to the new tab.
                        selectedPosition = position;
                        selectedContractorCategory = contractorServicesCategoriesList.get(position);
                        selectedCategoryID = selectedContractorCategory.getCategory_id();
                        setServicesList(categoriesServicesHaspMap.get(selectedCategoryID), selectedCategoryID);

                        if (chipsFilter != null) {
                            ((AllServiceFragment) tabPagerFragmentAdapterAllService.getItem(position)).filter(chipsFilter);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageScrollStateChanged(int arg) {
                }
            };

            viewPager.addOnPageChangeListener(pageChangeListener);

            viewPager.setVisibility(View.VISIBLE);
            ll_loading.setVisibility(View.GONE);
            // Hiding the apologies panel also makes resetAddressDialog ask for confirmation
            // instead of opening the options dialog directly.
            ll_apologies.setVisibility(View.GONE);

            if (CustomerUtils.newBookingServicesList.isEmpty()) {
                rl_proceed.setVisibility(View.GONE);
            } else {
                rl_proceed.setVisibility(View.VISIBLE);
            }

            shimmer_loading_booking.useDefaults();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * Joins the unit, street number, street name, state and postcode, skipping any that are null
     * or blank. The unit is followed by ", " and each other part by a space. Example: "3", "12",
     * "King St", "NSW", "2000" gives "3, 12 King St NSW 2000 ". A blank result shows the
     * current-location label. Otherwise the text goes through decodeRequestObjects. Either way,
     * browse mode is then switched off.
     */
    public void setAddressBar() {
        try {
            StringBuilder address = new StringBuilder();
            if (CustomerUtils.newBooking.getBookingUnitNumber() != null && !CustomerUtils.newBooking.getBookingUnitNumber().trim().equalsIgnoreCase("")) {
                address.append(CustomerUtils.newBooking.getBookingUnitNumber()).append(", ");
            }

            if (CustomerUtils.newBooking.getBookingStreetNumber() != null && !CustomerUtils.newBooking.getBookingStreetNumber().trim().equalsIgnoreCase("")) {
                address.append(CustomerUtils.newBooking.getBookingStreetNumber()).append(" ");
            }

            if (CustomerUtils.newBooking.getBookingStreetName() != null && !CustomerUtils.newBooking.getBookingStreetName().trim().equalsIgnoreCase("")) {
                address.append(CustomerUtils.newBooking.getBookingStreetName()).append(" ");
            }

            if (CustomerUtils.newBooking.getBookingState() != null && !CustomerUtils.newBooking.getBookingState().trim().equalsIgnoreCase("")) {
                address.append(CustomerUtils.newBooking.getBookingState()).append(" ");
            }

            if (CustomerUtils.newBooking.getBookingPostCode() != null && !CustomerUtils.newBooking.getBookingPostCode().trim().equalsIgnoreCase("")) {
                address.append(CustomerUtils.newBooking.getBookingPostCode()).append(" ");
            }

            if (address.toString().trim().isEmpty() || address.toString().trim().equalsIgnoreCase("")) {
                tv_address_bar.setText(R.string.current_location);
            } else {
                tv_address_bar.setText(CustomerUtils.decodeRequestObjects(address.toString()));
            }

            isBrowseService = false;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In browse mode, shows the current-location label without reading the booking address. In any
     * other mode, shows the booking's address.
     */
    public void setAddressBarLoad() {
        try {
            if (isBrowseService) {
                tv_address_bar.setText(R.string.current_location);
            } else {
                setAddressBar();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
