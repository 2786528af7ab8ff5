/*
 * Shows a contractor's service categories as tabs in a ViewPager and lets the user search or
 * filter the services of the selected tab. onCreate reads the intent extras and finds the views,
 * then prepareCategoriesData picks the selected category, caches its services and builds the
 * pager. Page changes switch the selected category and reapply the filter. The search bar offers
 * saved history (kept in shared preferences) and the selected category's service names, and each
 * search becomes a single filter chip passed to the current page. onResume counts the booking
 * services held statically in Utils, leaving out those in Utils.UnfinishedQuote, and shows the
 * proceed bar; openMakeBooking removes the unfinished entries and opens MakeBookingActivity.
 */
package au.jallemex.app.activity.newbooking;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.R;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.customer.adapter.ChipsGridViewAdapter;
import au.jallemex.app.adapter.newbooking.TabPagerFragmentAdapterAllService;
import au.jallemex.app.api.respone.ServiceCategoryObject;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ContractorServicesCategories;
import au.jallemex.app.entities.NewBooking;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.app.entities.StringSuggestion;
import au.jallemex.app.fragment.newbooking.AllServiceFragment;
import au.jallemex.app.interfaces.DialogAction;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.SearchSuggestionsAdapter;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements DialogAction so that okLister closes the screen.
 */
public class AllServicesActivity extends BaseActivity implements DialogAction {
    /**
     * Static, so its value outlives this instance; onCreate resets it to false each time the
     * screen is created.
     */
    public static boolean isShown = false;
    public TabLayout tabLayout;
    public CharSequence[] tabsTitle;
    public TextView tv_address_bar;
    public ViewPager viewPager;
    public TabPagerFragmentAdapterAllService tabPagerFragmentAdapterAllService;
    /**
     * Index of the current tab. onPageSelected also uses it as an index into
     * contractorServicesCategoriesList, so tab order and category list order must match.
     */
    public int selectedPosition;
    /**
     * Services of the selected category. After prepareCategoriesData it is the selected category's
     * own services list, which setServicesList refills in place. Suggestion clicks are matched
     * against it.
     */
    public List<ServiceCategoryObject> serviceList = new ArrayList<>();
    public List<ContractorServicesCategories> contractorServicesCategoriesList = new ArrayList<>();
    /**
     * Read from the intent and passed on unchanged to MakeBookingActivity.
     */
    public int isAddEdit;
    ViewPager.OnPageChangeListener pageChangeListener;
    public int selectedCategoryID;
    public boolean isBrowseService;
    /**
     * Starts as an empty object so the null check in prepareCategoriesData passes even when no
     * category id matches.
     */
    public ContractorServicesCategories selectedContractorCategory = new ContractorServicesCategories();
    /**
     * Maps a category id to a copy of its services. In this class, entries are added only in
     * prepareCategoriesData, for the initially selected category. A lookup for any other id
     * returns null, which setServicesList turns into an empty list.
     */
    public HashMap<Integer, List<ServiceCategoryObject>> categoriesServicesHaspMap = new HashMap<>();
    AppBarLayout app_bar_service;
    LinearLayout ll_loading, ll_apologies;
    TextView tv_leave_request;
    TextView tv_apologies_msg;
    TextView tv_view_area;
    /**
     * Tab titles, one per category, added in the same order as contractorServicesCategoriesList.
     */
    List<String> servicesCategoriesNames = new ArrayList<>();
    List<Serializable> tempServiceList = new ArrayList<>();
    ShimmerFrameLayout shimmer_loading_booking;
    ShimmerFrameLayout shimmer_view_tabs;
    Toolbar toolbar;
    private FloatingSearchView floating_search_view;
    /**
     * Search history loaded from shared preferences, oldest entry first; saveSuggestion appends to
     * it and writes it back.
     */
    private List<StringSuggestion> newSuggestion = new ArrayList<>();
    /**
     * Suggestions built from the service names of the selected category; setServicesList rebuilds
     * them and onSearchTextChanged matches typed text against them.
     */
    private List<StringSuggestion> newSuggestionSerives = new ArrayList<>();
    /**
     * Active filter terms shown as chips and passed to the current page's filter; setChips
     * replaces it with a one-element list.
     */
    public List<String> chipsFilter = new ArrayList<>();
    private RecyclerView gv_chips_search;
    private ChipsGridViewAdapter chipsGridViewAdapter;
    private ViewGroup ll_address;
    private ViewGroup ll_address_toolbar;
    private RelativeLayout rl_proceed;
    private TextView tv_proceed;
    private TextView tv_quote_number, tv_total_quote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets vector drawables from resources be used through drawable containers such as
        // selectors on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.customer_activity_all_services);
        isShown = false;
        toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        // Blanks the action bar title so it does not sit on top of the custom address and search
        // views in the toolbar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }
        floating_search_view = findViewById(R.id.floating_search_view);
        ll_address_toolbar = findViewById(R.id.ll_address_toolbar);
        ll_address = findViewById(R.id.ll_address);
        rl_proceed = findViewById(R.id.rl_proceed);
        gv_chips_search = findViewById(R.id.gv_chips_search);

        ImageView iv_back = findViewById(R.id.iv_back);
        iv_back.setVisibility(View.VISIBLE);
        app_bar_service = findViewById(R.id.app_bar_service);
        viewPager = findViewById(R.id.pager);
        tabLayout = findViewById(R.id.tabs);
        ImageView tv_search = findViewById(R.id.tv_search);
        tv_address_bar = findViewById(R.id.tv_address_bar);
        tv_quote_number = findViewById(R.id.tv_quote_number);
        tv_proceed = findViewById(R.id.tv_proceed);
        tv_total_quote = findViewById(R.id.tv_total_quote);

        ll_loading = findViewById(R.id.ll_loading);
        ll_apologies = findViewById(R.id.ll_apologies);
        tv_apologies_msg = findViewById(R.id.tv_apologies_msg);
        tv_view_area = findViewById(R.id.tv_view_area);
        tv_leave_request = findViewById(R.id.tv_leave_request);
        tv_leave_request.setVisibility(View.GONE);


        shimmer_loading_booking = findViewById(R.id.shimmer_view_container);
        shimmer_view_tabs = findViewById(R.id.shimmer_view_tabs);


        Utils.setHardwareAcceleratedON(getWindow());

        // A single placeholder title; prepareCategoriesData replaces it with the category names.
        tabsTitle = new CharSequence[]{getString(R.string.allServicesActivity_all_service)};

        // Missing extras fall back to defaults: isAddEdit 0, not browsing, category id 0, position
        // 0. Without "categoryList" the list stays empty, so no tabs are built.
        if (getIntent() != null) {
            isAddEdit = getIntent().getIntExtra("isAddEdit", 0);
            isBrowseService = getIntent().getBooleanExtra("isBrowseService", false);
            if (getIntent().getSerializableExtra("categoryList") != null) {
                contractorServicesCategoriesList = (List<ContractorServicesCategories>) getIntent().getSerializableExtra("categoryList");
            }
            selectedCategoryID = getIntent().getIntExtra("selectedCategoryID", 0);
            selectedPosition = getIntent().getIntExtra("selectedPosition", 0);
        }
        // Runs after the views are found, because it sets layout params on ll_address.
        marginStartAddress();
        NavigationView navigationView = findViewById(R.id.nav_view);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer is locked closed and its navigation view hidden, so this screen has no side
        // menu.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        navigationView.setVisibility(View.GONE);

        ll_address_toolbar.setVisibility(View.VISIBLE);

        // Search starts hidden; the search icon reveals it, and the home action hides it again.
        floating_search_view.setVisibility(View.GONE);

        // Creates chipsGridViewAdapter, which the home, search and query listeners call
        // notifyDataSetChanged on, so it must run before any of them can fire.
        setUpSearch();
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Tapping search swaps the address toolbar for the search view, pins the app bar, shows
        // history suggestions and installs the search listeners, then empties the query text.
        tv_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                floating_search_view.setVisibility(View.VISIBLE);
                ll_address_toolbar.setVisibility(View.GONE);
                setEnableScrollingViewBehavior(false);
                search();

                floating_search_view.setSearchText("");
                floating_search_view.clearQuery();
            }
        });

        // Runs last because it needs the views and the intent values read above.
        prepareCategoriesData();
    }


    /**
     * Replaces the address block's layout params so it fills its parent with a start margin of 45
     * dp, converted to pixels by Utils.dp2pxInt.
     */
    private void marginStartAddress() {
        LinearLayout.LayoutParams mLL = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mLL.setMarginStart(Utils.dp2pxInt(45));

        ll_address.setLayoutParams(mLL);
    }

    /**
     * Walks every category, keeping the one whose id equals selectedCategoryID (the last match
     * wins if ids repeat) and adding each name as a tab title. It caches a copy of the selected
     * category's services, then builds the pager adapter and the page-change listener. Failures
     * are recorded to Crashlytics and leave the loading views as they were.
     */
    public void prepareCategoriesData() {
        setAddressBar();

        if (contractorServicesCategoriesList != null && !contractorServicesCategoriesList.isEmpty()) {
            for (ContractorServicesCategories contractorServicesCategories : contractorServicesCategoriesList) {
                // When no id matches, selectedContractorCategory keeps its earlier value and
                // serviceList keeps its previous contents.
                if (contractorServicesCategories.getCategory_id() == selectedCategoryID) {
                    selectedContractorCategory = contractorServicesCategories;
                }
                servicesCategoriesNames.add(contractorServicesCategories.getCategory_name());
            }
            if (selectedContractorCategory != null && selectedContractorCategory.getServices() != null) {
                serviceList = selectedContractorCategory.getServices();
                // The map gets its own copy, because serviceList is the category's list and later
                // clear/addAll calls in setServicesList rewrite it.
                List<ServiceCategoryObject> serviceTempList = new ArrayList<>(serviceList);
                categoriesServicesHaspMap.put(selectedContractorCategory.getCategory_id(), serviceTempList);
            }

        }

        try {
            // A copy is passed because setServicesList clears this.serviceList before adding the
            // argument. Passing serviceList itself would empty it first and leave nothing to add.
            setServicesList(new ArrayList<>(serviceList), selectedCategoryID);
            setAddressBar();

            tempServiceList.clear();
            tempServiceList.addAll(serviceList);
            tabLayout.setVisibility(View.VISIBLE);

            shimmer_view_tabs.useDefaults();
            shimmer_view_tabs.setVisibility(View.GONE);
            // One title per category, in list order, so tab i lines up with
            // contractorServicesCategoriesList.get(i).
            tabsTitle = servicesCategoriesNames.toArray(new CharSequence[servicesCategoriesNames.size()]);
            tabPagerFragmentAdapterAllService = new TabPagerFragmentAdapterAllService(getSupportFragmentManager(), tabsTitle, AllServicesActivity.this, rl_proceed);
            viewPager.setAdapter(tabPagerFragmentAdapterAllService);
            tabLayout.setupWithViewPager(viewPager);
            // The initial page is set before the listener is added, so onPageSelected does not run
            // for it; the intent's selectedCategoryID and selectedPosition must describe the same
            // category.
            viewPager.setCurrentItem(selectedPosition);
            pageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int i) {
                    try {
                        selectedPosition = i;
                        // The page index is used directly as the category index. An index past the
                        // end throws and is caught below.
                        selectedContractorCategory = contractorServicesCategoriesList.get(i);
                        selectedCategoryID = selectedContractorCategory.getCategory_id();

                        // For a category not cached in the map this passes null, leaving
                        // serviceList empty and removing all name suggestions.
                        setServicesList(categoriesServicesHaspMap.get(selectedCategoryID), selectedCategoryID);

                        // Reapplies the current chip filter to the page just shown, so the filter
                        // carries over when the user swipes between tabs.
                        if (chipsFilter != null) {
                            ((AllServiceFragment) tabPagerFragmentAdapterAllService.getItem(i)).filter(chipsFilter);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            };
            viewPager.addOnPageChangeListener(pageChangeListener);
            viewPager.setVisibility(View.VISIBLE);
            ll_loading.setVisibility(View.GONE);
            ll_apologies.setVisibility(View.GONE);
            // The proceed bar appears only when services have already been added to the booking
            // held in Utils.newBookingServicesList.
            if (Utils.newBookingServicesList.isEmpty()) {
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

    @Override
    public void okLister() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // openMakeBooking uses this as the Intent context, so it must be set before proceeding.
        MainApplication.sLastActivity = this;

        try {
            // Asks the current page to refresh each time the screen resumes; skipped before the
            // adapter exists.
            if (tabPagerFragmentAdapterAllService != null) {
                ((AllServiceFragment) tabPagerFragmentAdapterAllService.getItem(selectedPosition)).refresh();
            }
            if (Utils.newBookingServicesList.isEmpty()) {
                rl_proceed.setVisibility(View.GONE);

            } else {
                rl_proceed.setVisibility(View.VISIBLE);
                double total = 0;
                int num = 0;
                // Services still marked as unfinished at their own index are left out of the count and total
                for (int i = 0; i < Utils.newBookingServicesList.size(); i++) {
                    NewBookingServices serv = Utils.newBookingServicesList.get(i);
                    // UnfinishedQuote maps a service id to an index in newBookingServicesList. For
                    // example, with A(id 7, subtotal 10) at 0, B(id 9, subtotal 20) at 1 and
                    // UnfinishedQuote {9→1}: A counts (no entry) and B is skipped (1 == i), so num
                    // is 1 and total is 10. With {9→0}, B counts because 0 ≠ 1.
                    Integer ret = Utils.UnfinishedQuote.get(serv.getServiceID());
                    if (ret == null || ret != i) {
                        num++;
                        total += serv.getSubTotal();
                    }
                }
                tv_quote_number.setText(String.valueOf(num));

                // The total is shown only when the logged-in user's
                // show_billing_info_for_fieldworker flag is set. It is the HTML-decoded currency
                // symbol followed by the total formatted with Utils.precision; otherwise the text
                // is emptied.
                if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                    String tot = Utils.fromHtml(MainApplication.getLoginUser().getCurrency_symbol()) + Utils.precision.format(total);
                    tv_total_quote.setText(tot);
                } else {
                    tv_total_quote.setText("");
                }

                // Overrides the VISIBLE set above when every service in the list is still
                // unfinished.
                if (num == 0) {
                    rl_proceed.setVisibility(View.GONE);
                } else {
                    rl_proceed.setVisibility(View.VISIBLE);
                }
                // Replaces the listener on every resume. The button is disabled before
                // openMakeBooking runs and is then passed to Utils.enableClick.
                tv_proceed.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tv_proceed.setEnabled(false);
                        openMakeBooking();
                        Utils.enableClick(tv_proceed);
                    }
                });
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Loads the history and binds the chip list to chipsFilter in a horizontal RecyclerView. It
     * also sets the search colors and installs the home, focus and suggestion-binding listeners;
     * the search and query listeners are added later by search().
     */
    public void setUpSearch() {
        try {
            newSuggestion = SharedPreferenceConstant.getSharedPreferenceHistorySearch(this);
            chipsGridViewAdapter = new ChipsGridViewAdapter(chipsFilter, AllServicesActivity.this);
            gv_chips_search.setLayoutManager(new LinearLayoutManager(AllServicesActivity.this, LinearLayoutManager.HORIZONTAL, false));

            gv_chips_search.setAdapter(chipsGridViewAdapter);

            //set different query text color
            floating_search_view.setViewTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_333));

            //set different query hint color
            floating_search_view.setHintTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_ccc));

            //set different divider color(suggestion card)
            floating_search_view.setDividerColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_white));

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
                public void onFocusCleared() {
                    // Hides the soft keyboard whenever the search view loses focus.
                    Utils.hideMyKeyboard(floating_search_view);
                }

                @Override
                public void onFocus() {

                }
            });

            // History items get a clock icon and darker text; service-name items get no icon. In
            // both, the first occurrence of the query is wrapped in a font tag. Pattern.quote and
            // Matcher.quoteReplacement make regex characters in the query literal. The match is
            // case-sensitive, so the query "pipe" leaves "Pipe repair" unhighlighted.
            floating_search_view.setOnBindSuggestionCallback(new SearchSuggestionsAdapter.OnBindSuggestionCallback() {
                @Override
                public void onBindSuggestion(View suggestionView, ImageView leftIcon, TextView textView, SearchSuggestion item, int itemPosition) {
                    StringSuggestion stringSuggestion = (StringSuggestion) item;
                    try {
                        if (stringSuggestion.getIsHistory()) {
                            leftIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_access_time_24dp, null));
                            int color = ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_333);
                            leftIcon.setAlpha(1.0f);
                            textView.setTextColor(color);
                            textView.setText(Utils.fromHtml(stringSuggestion.getBody().replaceFirst(Pattern.quote(floating_search_view.getQuery()), Matcher.quoteReplacement("<font color=\"#333\">" + floating_search_view.getQuery() + "</font>"))));
                            floating_search_view.setDividerColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_white));
                        } else {
                            int color = ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_666);
                            leftIcon.setAlpha(0.0f);
                            leftIcon.setImageDrawable(null);
                            textView.setTextColor(color);
                            textView.setText(Utils.fromHtml(stringSuggestion.getBody().replaceFirst(Pattern.quote(floating_search_view.getQuery()), Matcher.quoteReplacement("<font color=\"#333\">" + floating_search_view.getQuery() + "</font>"))));
                            // The divider color belongs to the whole search view, so the kind of
                            // the last bound item decides it.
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
     * Reloads history only if the in-memory list is empty, focuses the search and shows history
     * newest first. It installs the search and query listeners each time it is called, replacing
     * the earlier ones.
     */
    public void search() {
        try {
            if (newSuggestion.isEmpty()) {
                newSuggestion = SharedPreferenceConstant.getSharedPreferenceHistorySearch(this);
            }
            floating_search_view.setSearchFocused(true);
            // History is stored in the order it was added, so a reversed copy is shown to put the
            // newest entry first.
            List<StringSuggestion> shownSuggestion = new ArrayList<>(newSuggestion);
            Collections.reverse(shownSuggestion);
            floating_search_view.swapSuggestions(shownSuggestion);
            floating_search_view.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
                @Override
                public void onSuggestionClicked(SearchSuggestion searchSuggestion) {
                    try {
                        String body = searchSuggestion.getBody();
                        ServiceCategoryObject serviceCategoryObject = new ServiceCategoryObject();
                        if (serviceList != null) {
                            for (int i = 0; i < serviceList.size(); i++) {
                                if (body.equalsIgnoreCase(serviceList.get(i).getContractor_service_name())) {
                                    serviceCategoryObject = serviceList.get(i);
                                }
                            }
                        }
                        if (tabPagerFragmentAdapterAllService != null && serviceCategoryObject.getService_id() > 0) {
                            floating_search_view.clearQuery();
                            gv_chips_search.setVisibility(View.GONE);
                            floating_search_view.clearSearchFocus();
                            ((AllServiceFragment) tabPagerFragmentAdapterAllService.getItem(selectedPosition)).goToService(serviceCategoryObject);


                            chipsFilter.clear();
                            chipsGridViewAdapter.notifyDataSetChanged();
                        } else {
                            gv_chips_search.setVisibility(View.GONE);
                            setChips(body);
                            saveSuggestion(body);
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
                public void onSearchTextChanged(String oldQuery, final String newQuery) {
                    try {
                        if (!oldQuery.equals("") && newQuery.equals("")) {
                            floating_search_view.clearSuggestions();
                            search();
                            if (tabPagerFragmentAdapterAllService != null) {
                                ((AllServiceFragment) tabPagerFragmentAdapterAllService.getItem(selectedPosition)).filter(new ArrayList<String>());
                            }
                            chipsFilter.clear();
                            chipsGridViewAdapter.notifyDataSetChanged();
                        } else {
                            //get suggestions based on newQuery
                            List<StringSuggestion> list = new ArrayList<>();
                            for (StringSuggestion s : newSuggestionSerives) {
                                if (s.getBody().toLowerCase().contains(newQuery.toLowerCase())) {
                                    list.add(new StringSuggestion(s.getBody(), false));
                                }
                            }
                            floating_search_view.swapSuggestions(list);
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
     * Replaces chipsFilter with a new list holding only this term, so each search drops the
     * previous chip rather than adding to it.
     */
    private void setChips(String chip) {
        try {
            chipsFilter = new ArrayList<String>();
            chipsFilter.add(chip);
            chipsGridViewAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * A term already in history (ignoring case) is not stored again. Otherwise, at exactly five
     * entries, index 0 is removed before appending: [a,b,c,d,e] plus "f" becomes [b,c,d,e,f]. The
     * list is then written to shared preferences.
     */
    private void saveSuggestion(String item) {
        try {
            boolean isDuplicate = false;
            for (StringSuggestion s : newSuggestion) {
                if (s.getBody().equalsIgnoreCase(item)) {
                    isDuplicate = true;
                    break;
                }
            }
            // History keeps at most five entries; the oldest one is dropped first
            if (!isDuplicate) {
                if (newSuggestion.size() == 5) {
                    newSuggestion.remove(0);
                    newSuggestion.add(new StringSuggestion(item));
                    SharedPreferenceConstant.setSharedPreferenceHistorySearch(AllServicesActivity.this, newSuggestion);
                } else {
                    newSuggestion.add(new StringSuggestion(item));
                    SharedPreferenceConstant.setSharedPreferenceHistorySearch(AllServicesActivity.this, newSuggestion);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Scroll plus enter-always-collapsed lets the collapsing toolbar scroll away with the content
     * and reappear collapsed first; flags 0 pin it in place. Setting the params back is what
     * applies the change.
     */
    private void setEnableScrollingViewBehavior(boolean enabled) {
        CollapsingToolbarLayout p = findViewById(R.id.collapsing_toolbar);

        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) p.getLayoutParams();
        if (enabled) {
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS_COLLAPSED);
            p.setLayoutParams(params);
        } else {
            //Remove scrolling flags.
            params.setScrollFlags(0);
            p.setLayoutParams(params);
        }

    }

    /**
     * Reapplies the filter after chipsFilter changes. When no chips remain it leaves search mode
     * and clears the current page's filter; otherwise it filters by the remaining chips.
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
     * Ignores any category other than the selected one. A non-null list is copied into
     * this.serviceList in place, and null gives a new empty list. It then rebuilds the name
     * suggestions from the argument, so callers must not pass this.serviceList itself.
     */
    public void setServicesList(List<ServiceCategoryObject> serviceList, int categoryID) {
        try {
            if (categoryID == selectedCategoryID) {
                if (serviceList != null) {
                    this.serviceList.clear();
                    this.serviceList.addAll(serviceList);
                } else {
                    this.serviceList = new ArrayList<>();
                }
                newSuggestionSerives.clear();
                if (serviceList != null) {
                    for (int i = 0; i < serviceList.size(); i++) {
                        StringSuggestion str = new StringSuggestion(serviceList.get(i).getContractor_service_name());
                        newSuggestionSerives.add(str);
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }


    /**
     * goto MakeBookingActivity
     */
    private void openMakeBooking() {
        try {
            List<Integer> unfinishedIndices = new ArrayList<>();
            for (Map.Entry<Integer, Integer> entry : Utils.UnfinishedQuote.entrySet()) {
                System.out.println(entry.getKey() + " = " + entry.getValue());
                unfinishedIndices.add(entry.getValue());
            }
            // Indices are removed from highest to lowest so a removal does not shift the others.
            Collections.sort(unfinishedIndices, Collections.reverseOrder());
            // The loop variable is an int, so remove takes the index overload rather than removing
            // an equal Integer object.
            for (int ret : unfinishedIndices) {
                if (ret < Utils.newBookingServicesList.size()) {
                    Utils.newBookingServicesList.remove(ret);
                }

            }
            // Cleared after removal, so onResume counts every remaining service once the user
            // comes back.
            Utils.UnfinishedQuote.clear();
            // Uses MainApplication.sLastActivity, which onResume sets to this screen, as the
            // Intent context.
            Intent intent = new Intent(MainApplication.sLastActivity, MakeBookingActivity.class);
            intent.putExtra("isAddEdit", isAddEdit);
            startActivity(intent);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Shows the booking address in the toolbar, and is called twice in prepareCategoriesData.
     * Virtual bookings show the virtual-meeting text.
     */
    public void setAddressBar() {
        try {
            String bookingStreet;
            if (Utils.newBooking.getWork_type() != null && Utils.newBooking.getWork_type() == NewBooking.WorkType.virtual) {
                tv_address_bar.setText(R.string.virtual_meeting);
            } else {
                // A non-empty full street value replaces the "number name" form. Null parts
                // concatenate as "null", which the replace below strips: a null number and "Main
                // St" become " Main St".
                bookingStreet = Utils.newBooking.getBookingStreetNumber() + " " + Utils.newBooking.getBookingStreetName();
                if (Utils.newBooking.getBookingStreet() != null && !Utils.newBooking.getBookingStreet().equalsIgnoreCase("")) {
                    bookingStreet = Utils.newBooking.getBookingStreet();
                }
                bookingStreet = bookingStreet.replace("null", "");
                // An address that is blank after stripping shows the current-location text
                // instead; anything else goes through Utils.decodeRequestObjects. Errors are only
                // printed.
                if (bookingStreet == null || bookingStreet.trim().equalsIgnoreCase("")) {
                    tv_address_bar.setText(R.string.current_location);
                } else {
                    tv_address_bar.setText(Utils.decodeRequestObjects(bookingStreet));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
