/*
 * Shows a customer's bookings in three swipeable tabs and lets the user search them through the
 * host activity's floating search bar. onAttach stores the host as a MenuItemsActivity,
 * onCreateView inflates the layout, and onViewCreated registers this fragment for back presses and
 * calls setViewWithData, which finds the views, wires the search, make-booking and page listeners,
 * and then builds the tab adapter. setBookingList receives a booking list per tab, and typing in
 * the search bar turns the selected tab's list into suggestions. Submitting a query stores it in a
 * five-entry history kept in shared preferences and passes it as a one-term filter to the tab
 * fragment at the current pager item. Clearing the query, pressing the search bar's home action or
 * emptying the chips resets that filter.
 */
package au.jallemex.customer.fragment.menu;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.customer.activity.MenuItemsActivity;
import au.jallemex.customer.adapter.ChipsGridViewAdapter;
import au.jallemex.customer.adapter.TabPagerFragmentMyBookingAdapter;
import au.jallemex.customer.dialog.UnfinishedQuoteDialog;
import au.jallemex.customer.entities.StringSuggestion;
import au.jallemex.customer.fragment.mybooking.InProgressFragment;
import au.jallemex.customer.fragment.mybooking.PastFragment;
import au.jallemex.customer.fragment.mybooking.UpcomingFragment;
import au.jallemex.customer.interfaces.IOnBackPressedWithBooleanListener;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.customer.utils.CustomerUtils;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.SearchSuggestionsAdapter;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyBookingFragment extends Fragment implements IOnBackPressedWithBooleanListener {
    public ViewPager viewPager;
    ChipsGridViewAdapter searchRecyclerViewAdapter;
    public FloatingSearchView floatingSearchView;
    /**
     * Created in fillAdapterList and null before that, which is why the reset paths check it
     * before switching on the tab.
     */
    public TabPagerFragmentMyBookingAdapter tabPagerFragmentMyBookingAdapter;
    public TabLayout tabLayout;
    public View viewLayout;
    RecyclerView rvChipSearch;
    /**
     * Listener that onBackPressedWithBoolean forwards to; it is set through
     * setOnBackPressedFragment and stays null until then.
     */
    IOnBackPressedWithBooleanListener onBackPressedFragment;
    RelativeLayout makeBookingLayout;
    TextView tvMakeBooking;
    Booking booking;
    ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Saved search history, oldest entry first; loaded from shared preferences in setUpSearch and
     * search, appended and trimmed by saveSuggestion, and shown reversed in the search bar.
     */
    private List<StringSuggestion> newSuggestion = new ArrayList<>();
    /**
     * Booking numbers collected per tab by setBookingList; the live suggestions built in search
     * come from the booking lists further down, not from these.
     */
    private List<StringSuggestion> newSuggestionUpcoming = new ArrayList<>();
    private List<StringSuggestion> newSuggestionInProgress = new ArrayList<>();
    private List<StringSuggestion> newSuggestionPast = new ArrayList<>();
    /**
     * Terms passed to the current tab fragment's filter; setChips replaces it with a new
     * single-term list, and the reset paths clear it and notify searchRecyclerViewAdapter.
     */
    private List<String> chipsFilter = new ArrayList<>();
    /**
     * Tab titles built in setViewWithData and handed to the pager adapter in fillAdapterList, so
     * they must exist before that call.
     */
    private CharSequence[] tabsTitle;
    ViewGroup progressBar;
    /**
     * Host activity cast in onAttach; null before the fragment is attached.
     */
    MenuItemsActivity menuItemsActivity = null;
    ArrayList<Serializable> mDataset = new ArrayList<>();
    /**
     * Tab index kept by onPageSelected; it starts at 0, so until the first page change every
     * switch below acts as if the first tab is shown. Each switch uses it to pick the cast type
     * while the page itself comes from viewPager.getCurrentItem().
     */
    private int selectedPosition;
    /**
     * Booking lists per tab, replaced by reference in setBookingList and scanned by the query
     * listener in search; each stays empty until setBookingList is called for its status, so no
     * live suggestions appear before that.
     */
    private List<Booking> bookingListUpcoming = new ArrayList<>();
    private List<Booking> bookingListInprogress = new ArrayList<>();
    private List<Booking> bookingListPast = new ArrayList<>();
    private AppBarLayout appBarLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // viewLayout must be set here before onViewCreated runs, because setViewWithData looks up
        // every view of this fragment through it.
        viewLayout = inflater.inflate(R.layout.customer_fragment_my_booking, container, false);
        return viewLayout;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registers this fragment as the activity's back-press listener only when the host is a
        // MenuItemsActivity.
        if (getActivity() != null && getActivity() instanceof MenuItemsActivity) {
            ((MenuItemsActivity) getActivity()).setOnBackPressedFragment(this);
        }
        setViewWithData();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host is not a MenuItemsActivity, so this
        // fragment can only be attached to that activity.
        menuItemsActivity = (MenuItemsActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Binds the views, prepares the activity toolbar, wires the search, make-booking and page
     * listeners, and builds the pager adapter last. setUpSearch has to follow the lookups of
     * floatingSearchView and rvChipSearch, both of which it uses straight away.
     */
    private void setViewWithData() {
        viewPager = viewLayout.findViewById(R.id.pager);
        tabLayout = viewLayout.findViewById(R.id.tabs);
        makeBookingLayout = viewLayout.findViewById(R.id.layout_make_booking);
        tvMakeBooking = viewLayout.findViewById(R.id.tv_make_booking);
        rvChipSearch = viewLayout.findViewById(R.id.rv_chips_search);
        if (getActivity() != null) {
            // The search bar belongs to the activity layout, not this fragment's layout, so it is
            // found through getActivity.
            floatingSearchView = getActivity().findViewById(R.id.floating_search_view);
        }
        progressBar = viewLayout.findViewById(R.id.progressbar);
        tvMakeBooking.setVisibility(View.VISIBLE);
        appBarLayout = viewLayout.findViewById(R.id.booking_detailes_app_bar);

        // The switch cases elsewhere cast pages 0, 1 and 2 to UpcomingFragment, InProgressFragment
        // and PastFragment, in the same order as these titles. Only the first two titles are
        // upper-cased here.
        tabsTitle = new CharSequence[]{getString(R.string.new_).toUpperCase(), getString(R.string.statustabs_inprocess).toUpperCase(), getString(R.string.bottom_bar_booking_status_past)};

        if (menuItemsActivity != null) {
            menuItemsActivity.findViewById(R.id.rl_search).setVisibility(View.VISIBLE);
            ((TextView) menuItemsActivity.findViewById(R.id.tv_title)).setText(getResources().getString(R.string.my_bookings));
            menuItemsActivity.findViewById(R.id.rl_add_chat).setVisibility(View.GONE);
            // Clearing hideMenuFlag and then calling invalidateOptionsMenu makes the activity
            // rebuild its options menu for this screen.
            menuItemsActivity.hideMenuFlag = false;
            menuItemsActivity.invalidateOptionsMenu();
        }

        // The search bar starts hidden; it is shown when the search icon rl_search is tapped.
        floatingSearchView.setVisibility(View.GONE);
        makeBookingLayout.setVisibility(View.VISIBLE);

        setUpSearch();
        CustomerUtils.setHardwareAcceleratedON(getActivity().getWindow());

        // Tapping the search icon opens search mode: the floating bar replaces the activity
        // toolbar, search shows the saved history, and any filter on the current tab is reset by
        // passing an empty term list.
        getActivity().findViewById(R.id.rl_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // MainApplication.sLastActivity is used as the activity holding ll_toolbar,
                    // which is hidden while the floating bar is shown in its place.
                    floatingSearchView.setVisibility(View.VISIBLE);

                    MainApplication.sLastActivity.findViewById(R.id.ll_toolbar).setVisibility(View.GONE);

                    floatingSearchView.clearSuggestions();
                    search();
                    // The tab reset is skipped when no pager adapter exists yet.
                    if (tabPagerFragmentMyBookingAdapter != null) {
                        switch (selectedPosition) {
                            // instantiateItem is given the current pager item while the cast type
                            // comes from selectedPosition; if the two disagree, the
                            // ClassCastException is caught and recorded below.
                            case 0:
                                ((UpcomingFragment) tabPagerFragmentMyBookingAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).filter(new ArrayList<>());
                                break;
                            case 1:
                                ((InProgressFragment) tabPagerFragmentMyBookingAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).filter(new ArrayList<>());
                                break;
                            case 2:
                                ((PastFragment) tabPagerFragmentMyBookingAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).filter(new ArrayList<>());
                                break;
                        }
                    }
                    // The terms, the chip list and the query text are cleared together so search
                    // mode opens with nothing applied.
                    chipsFilter.clear();
                    searchRecyclerViewAdapter.notifyDataSetChanged();
                    floatingSearchView.setSearchText("");
                    floatingSearchView.clearQuery();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        tvMakeBooking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Disabled for the duration of this handler and re-enabled at its end on the
                    // normal path.
                    tvMakeBooking.setEnabled(false);
                    if (getActivity() instanceof MenuItemsActivity) {
                        boolean isCustomerLoginAsAccount = CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(MainApplication.getContext());
                        // The saved quote bundle may be null, in which case bookingServices stays
                        // null and the booking flow starts without the dialog.
                        Bundle bundle = CustomerSharedPreferenceConstant.getTempUnFinishedQuote(getContext());
                        ArrayList bookingServices = null;
                        if (bundle != null) {
                            bookingServices = bundle.getParcelableArrayList("bookingService");
                        }
                        // The unfinished-quote dialog is shown only for a customer logged in as an
                        // account whose saved quote has a non-empty bookingService list. Example:
                        // a guest customer, or an account with an empty list, goes straight to
                        // MakeBooking.
                        if (isCustomerLoginAsAccount && bookingServices != null && !bookingServices.isEmpty()) {
                            try {
                                // Only onSuccess(int) continues to MakeBooking; the other two
                                // callbacks do nothing. If creating or showing the dialog throws,
                                // the catch below starts MakeBooking directly, so the flow still
                                // begins.
                                UnfinishedQuoteDialog.newInstance(new GeneralCallback() {
                                    @Override
                                    public void onSuccess(int type) {
                                        ((MenuItemsActivity) getActivity()).MakeBooking();
                                    }

                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onFailed() {

                                    }
                                }).show(getActivity().getSupportFragmentManager(), "UnfinishedQuoteDialog");
                            } catch (Exception e) {
                                ((MenuItemsActivity) getActivity()).MakeBooking();
                                e.printStackTrace();
                            }
                        } else {
                            ((MenuItemsActivity) getActivity()).MakeBooking();
                        }
                    }
                    tvMakeBooking.setEnabled(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        // Only page selection is handled: it records the new tab index and refreshes the fragment
        // on that page.
        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                try {
                    // Stored first so the search handlers act on this tab even if the refresh
                    // below throws.
                    selectedPosition = position;
                    // The page fragment is matched by instanceof, so a page that is none of the
                    // three types is recorded but not refreshed.
                    if (tabPagerFragmentMyBookingAdapter.getFragment(position) instanceof UpcomingFragment) {
                        ((UpcomingFragment) tabPagerFragmentMyBookingAdapter.getFragment(position)).refresh();
                    } else if (tabPagerFragmentMyBookingAdapter.getFragment(position) instanceof InProgressFragment) {
                        ((InProgressFragment) tabPagerFragmentMyBookingAdapter.getFragment(position)).refresh();
                    } else if (tabPagerFragmentMyBookingAdapter.getFragment(position) instanceof PastFragment) {
                        ((PastFragment) tabPagerFragmentMyBookingAdapter.getFragment(position)).refresh();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        // Registered before fillAdapterList creates and sets the adapter.
        viewPager.addOnPageChangeListener(pageChangeListener);

        // Builds the adapter last, after tabsTitle and the pager and tab views exist.
        fillAdapterList();

    }


    /**
     * Loads the stored history into newSuggestion, attaches the chip adapter to the chip list, and
     * sets the search bar's colours, home action, focus and suggestion-binding callbacks.
     * Everything sits in one try, so a failure part way through leaves the later callbacks unset.
     */
    public void setUpSearch() {
        try {
            newSuggestion = CustomerSharedPreferenceConstant.getSharedPreferenceMyBookingHistorySearch(MainApplication.getContext());
            searchRecyclerViewAdapter = new ChipsGridViewAdapter(chipsFilter, getActivity());
            // Chips are laid out in a single horizontal row.
            rvChipSearch.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
            rvChipSearch.setAdapter(searchRecyclerViewAdapter);


            //Set Search View text colour
            floatingSearchView.setViewTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_333));
            floatingSearchView.setHintTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_ccc));
            floatingSearchView.setDividerColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_white));

            // The home action leaves search mode: it restores the toolbar, tabs and make-booking
            // bar, hides the chip row, clears the current tab's filter, shows its sort view again
            // and clears its isSearch flag.
            floatingSearchView.setOnHomeActionClickListener(new FloatingSearchView.OnHomeActionClickListener() {
                @Override
                public void onHomeClicked() {
                    try {

                        if (getActivity() != null) {
                            getActivity().findViewById(R.id.ll_toolbar).setVisibility(View.VISIBLE);
                        }

                        floatingSearchView.setVisibility(View.GONE);
                        makeBookingLayout.setVisibility(View.VISIBLE);
                        tabLayout.setVisibility(View.VISIBLE);
                        rvChipSearch.setVisibility(View.GONE);

                        if (tabPagerFragmentMyBookingAdapter != null) {
                            switch (selectedPosition) {
                                case 0:
                                    ((UpcomingFragment) tabPagerFragmentMyBookingAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).filter(new ArrayList<>());
                                    ((UpcomingFragment) tabPagerFragmentMyBookingAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).showHideSortView(true);
                                    ((UpcomingFragment) tabPagerFragmentMyBookingAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).isSearch = false;
                                    break;
                                case 1:
                                    ((InProgressFragment) tabPagerFragmentMyBookingAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).filter(new ArrayList<>());
                                    ((InProgressFragment) tabPagerFragmentMyBookingAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).showHideSortView(true);
                                    ((InProgressFragment) tabPagerFragmentMyBookingAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).isSearch = false;
                                    break;
                                case 2:
                                    ((PastFragment) tabPagerFragmentMyBookingAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).filter(new ArrayList<>());
                                    ((PastFragment) tabPagerFragmentMyBookingAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).showHideSortView(true);
                                    ((PastFragment) tabPagerFragmentMyBookingAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).isSearch = false;
                                    break;
                            }
                        }
                        chipsFilter.clear();
                        searchRecyclerViewAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }


                }
            });

            floatingSearchView.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
                @Override
                public void onFocusCleared() {
                    // Hides the keyboard whenever the search bar loses focus, for example after
                    // clearSearchFocus in onSuggestionClicked.
                    CustomerUtils.hideMyKeyboard(floatingSearchView);
                }

                @Override
                public void onFocus() {

                }
            });


            // Styles each suggestion row: saved history rows get a clock icon, live booking-number
            // rows hide the icon, and in both the first literal, case-sensitive occurrence of the
            // query is wrapped in a font tag that fromHtml renders. Example: text B1234 with query
            // 23 becomes B1<font color="#333">23</font>4.
            floatingSearchView.setOnBindSuggestionCallback(new SearchSuggestionsAdapter.OnBindSuggestionCallback() {
                @Override
                public void onBindSuggestion(View suggestionView, ImageView leftIcon,
                                             TextView textView, SearchSuggestion item, int itemPosition) {
                    try {

                        // The cast holds for every list this class passes to swapSuggestions,
                        // since all of them hold StringSuggestion items.
                        StringSuggestion suggestion = (StringSuggestion) item;

                        // getIsHistory picks between the two row styles; the live suggestions
                        // built in search are created with false.
                        if (suggestion.getIsHistory()) {
                            leftIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_access_time_24dp, null));
                            int textColor = ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_333);
                            leftIcon.setAlpha(1.0f);
                            textView.setTextColor(textColor);
                            // With an empty query, Pattern.quote matches at the start, so an empty
                            // font tag is inserted and the text shows unchanged;
                            // Matcher.quoteReplacement keeps any $ or backslash in the query
                            // literal.
                            textView.setText(CustomerUtils.fromHtml(suggestion.getBody().replaceFirst(Pattern.quote(floatingSearchView.getQuery()),
                                    Matcher.quoteReplacement("<font color=\"" + "#333" + "\">" + floatingSearchView.getQuery() +
                                            "</font>"))));
                            // The divider colour is set per bound row, so the colour from
                            // whichever row was bound last stays in effect.
                            floatingSearchView.setDividerColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_white));

                        } else {
                            int textColor = ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_666);
                            leftIcon.setAlpha(0.0f);
                            leftIcon.setImageDrawable(null);
                            textView.setTextColor(textColor);
                            textView.setText(CustomerUtils.fromHtml(suggestion.getBody().replaceFirst(Pattern.quote(floatingSearchView.getQuery()),
                                    Matcher.quoteReplacement("<font color=\"" + "#333" + "\">" + floatingSearchView.getQuery() +
                                            "</font>"))));
                            floatingSearchView.setDividerColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_f1));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Focuses the search bar, shows the history newest first, and registers the submit and query
     * listeners again on each call. The history is reloaded from preferences only when the
     * in-memory list is empty.
     */
    public void search() {
        try {
            if (newSuggestion.isEmpty()) {
                // Preferences are read here with MainApplication.sLastActivity as the context.
                newSuggestion = CustomerSharedPreferenceConstant.getSharedPreferenceMyBookingHistorySearch(MainApplication.sLastActivity);
            }

            floatingSearchView.setSearchFocused(true);
            // A reversed copy is shown, so entries appended last by saveSuggestion come first
            // while the history list itself stays oldest first for saveSuggestion to trim.
            List<StringSuggestion> shownSuggestion = new ArrayList<>(newSuggestion);
            Collections.reverse(shownSuggestion);
            floatingSearchView.swapSuggestions(shownSuggestion);
            // A tapped suggestion is searched by its text and focus is then cleared; pressing the
            // keyboard search action submits the typed text as it is.
            floatingSearchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
                @Override
                public void onSuggestionClicked(SearchSuggestion searchSuggestion) {
                    try {

                        String s = searchSuggestion.getBody();
                        searchAction(s);
                        floatingSearchView.clearSearchFocus();
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                @Override
                public void onSearchAction(String currentQuery) {
                    try {
                        searchAction(currentQuery);
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });

            // Rebuilds the suggestions on every text change for the tab in selectedPosition.
            floatingSearchView.setOnQueryChangeListener(new FloatingSearchView.OnQueryChangeListener() {
                @Override
                public void onSearchTextChanged(String oldQuery, String newQuery) {
                    try {
                        // Only a change from non-empty to empty counts as clearing: it shows the
                        // history again and resets the tab filter. An empty-to-empty change falls
                        // to the else branch, where the empty string is contained in every booking
                        // number, so every booking of the tab is suggested.
                        if (!oldQuery.equals("") && newQuery.equals("")) {
                            floatingSearchView.clearSuggestions();
                            search();
                            if (tabPagerFragmentMyBookingAdapter != null) {
                                switch (selectedPosition) {
                                    case 0:
                                        ((UpcomingFragment) tabPagerFragmentMyBookingAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).filter(new ArrayList<>());
                                        break;
                                    case 1:
                                        ((InProgressFragment) tabPagerFragmentMyBookingAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).filter(new ArrayList<>());
                                        break;
                                    case 2:
                                        ((PastFragment) tabPagerFragmentMyBookingAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).filter(new ArrayList<>());
                                        break;
                                }
                            }
                            chipsFilter.clear();
                            searchRecyclerViewAdapter.notifyDataSetChanged();
                        } else {
                            // Matching is a case-insensitive substring test on the booking number,
                            // falling back to service names. Example: with bookings B100 and B200
                            // on the selected tab, query 10 suggests only B100, while query legs
                            // also suggests B200 if one of its services is named Full Legs.
                            List<StringSuggestion> newSuggestions = new ArrayList<>();
                            switch (selectedPosition) {
                                case 0:
                                    for (Booking booking : bookingListUpcoming) {
                                        if (booking.getBooking_num().toLowerCase().contains(newQuery.toLowerCase())) {
                                            newSuggestions.add(new StringSuggestion(booking.getBooking_num(), false));
                                        } else {
                                            // A booking whose number does not match is added once
                                            // when any of its service names matches.
                                            if (booking.getBookingService() != null) {
                                                for (BookingService bookingService : booking.getBookingService()) {
                                                    if (bookingService.getService_name().toLowerCase().contains(newQuery.toLowerCase())) {
                                                        newSuggestions.add(new StringSuggestion(booking.getBooking_num(), false));
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    break;
                                // Same matching as the first case, over the in-progress list.
                                case 1:
                                    for (Booking booking : bookingListInprogress) {
                                        if (booking.getBooking_num().toLowerCase().contains(newQuery.toLowerCase())) {
                                            newSuggestions.add(new StringSuggestion(booking.getBooking_num(), false));
                                        } else {
                                            if (booking.getBookingService() != null) {
                                                for (BookingService bookingService : booking.getBookingService()) {
                                                    if (bookingService.getService_name().toLowerCase().contains(newQuery.toLowerCase())) {
                                                        newSuggestions.add(new StringSuggestion(booking.getBooking_num(), false));
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    break;
                                // Same matching as the first case, over the past list.
                                case 2:
                                    for (Booking booking : bookingListPast) {
                                        if (booking.getBooking_num().toLowerCase().contains(newQuery.toLowerCase())) {
                                            newSuggestions.add(new StringSuggestion(booking.getBooking_num(), false));
                                        } else {
                                            if (booking.getBookingService() != null) {
                                                for (BookingService bookingService : booking.getBookingService()) {
                                                    if (bookingService.getService_name().toLowerCase().contains(newQuery.toLowerCase())) {
                                                        newSuggestions.add(new StringSuggestion(booking.getBooking_num(), false));
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    break;
                            }
                            // Replaces whatever the bar was showing, history included, with
                            // booking numbers in the order of the tab's list.
                            floatingSearchView.swapSuggestions(newSuggestions);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Applies a submitted query. A non-empty query switches to the filtered layout, becomes the
     * single filter term, is saved to history, filters the current tab and sets that tab's
     * isSearch flag; an empty query only resets the current tab's filter and the terms.
     */
    private void searchAction(String currentQuery) {
        try {
            // equalsIgnoreCase("") is true only for the empty string, so a query made of spaces
            // still counts as a search term.
            if (!currentQuery.equalsIgnoreCase("")) {
                // Hiding the make-booking bar and chip row while showing the tabs, toolbar and
                // search bar gives the filtered-results layout.
                makeBookingLayout.setVisibility(View.GONE);
                tabLayout.setVisibility(View.VISIBLE);
                rvChipSearch.setVisibility(View.GONE);
                MainApplication.sLastActivity.findViewById(R.id.ll_toolbar).setVisibility(View.VISIBLE);
                floatingSearchView.setVisibility(View.VISIBLE);

                // setChips must run before the filter calls below, which read chipsFilter.
                setChips(currentQuery);
                // saveSuggestion ignores a term already in the history regardless of case.
                saveSuggestion(currentQuery);

                if (tabPagerFragmentMyBookingAdapter != null) {
                    switch (selectedPosition) {
                        case 0:
                            ((UpcomingFragment) tabPagerFragmentMyBookingAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).filter(chipsFilter);
                            ((UpcomingFragment) tabPagerFragmentMyBookingAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).isSearch = true;
                            break;

                        case 1:
                            ((InProgressFragment) tabPagerFragmentMyBookingAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).filter(chipsFilter);
                            ((InProgressFragment) tabPagerFragmentMyBookingAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).isSearch = true;
                            break;
                        case 2:
                            ((PastFragment) tabPagerFragmentMyBookingAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).filter(chipsFilter);
                            ((PastFragment) tabPagerFragmentMyBookingAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).isSearch = true;
                            break;
                    }
                }

            } else {
                if (tabPagerFragmentMyBookingAdapter != null) {
                    switch (selectedPosition) {
                        case 0:
                            ((UpcomingFragment) tabPagerFragmentMyBookingAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).filter(new ArrayList<>());
                            break;
                        case 1:
                            ((InProgressFragment) tabPagerFragmentMyBookingAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).filter(new ArrayList<>());
                            break;
                        case 2:
                            ((PastFragment) tabPagerFragmentMyBookingAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).filter(new ArrayList<>());
                            break;
                    }
                }
                chipsFilter.clear();
                searchRecyclerViewAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Replaces the filter terms with a new list holding only the given text, so each search
     * filters by one term at a time.
     */
    private void setChips(String bookingNumber) {
        try {
            chipsFilter = new ArrayList<>();
            chipsFilter.add(bookingNumber);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * Appends the query to the history unless an entry equal to it ignoring case already exists,
     * then writes the whole list to shared preferences. Example: with history a, b, c, d, e and
     * query f, a is removed and the list becomes b, c, d, e, f, shown as f, e, d, c, b; with the
     * same starting history, query A adds nothing.
     */
    private void saveSuggestion(String currentQuery) {
        try {
            boolean isExit = false;
            for (StringSuggestion sug : newSuggestion) {
                if (sug.getBody().equalsIgnoreCase(currentQuery)) {
                    isExit = true;
                    break;
                }
            }
            if (!isExit) {
                // search history keeps at most five entries
                if (newSuggestion.size() == 5) {
                    // Index 0 holds the oldest entry, because new entries are always appended at
                    // the end.
                    newSuggestion.remove(0);
                    newSuggestion.add(new StringSuggestion(currentQuery));
                    CustomerSharedPreferenceConstant.setSharedPreferenceMyBookingHistorySearch(MainApplication.sLastActivity, newSuggestion);
                } else {
                    newSuggestion.add(new StringSuggestion(currentQuery));
                    CustomerSharedPreferenceConstant.setSharedPreferenceMyBookingHistorySearch(MainApplication.sLastActivity, newSuggestion);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Re-applies chipsFilter to the current tab. With no terms left it leaves search mode as the
     * home action does, showing the sort view and passing an empty filter; otherwise it filters
     * the current tab by the remaining terms.
     */
    public void removeChips() {
        try {
            if (chipsFilter.isEmpty()) {

                if (getActivity() != null) {
                    getActivity().findViewById(R.id.ll_toolbar).setVisibility(View.VISIBLE);
                }
                tabLayout.setVisibility(View.VISIBLE);
                floatingSearchView.setVisibility(View.GONE);
                makeBookingLayout.setVisibility(View.VISIBLE);
                rvChipSearch.setVisibility(View.GONE);

                if (tabPagerFragmentMyBookingAdapter != null) {
                    switch (selectedPosition) {
                        case 0:
                            ((UpcomingFragment) tabPagerFragmentMyBookingAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).showHideSortView(true);
                            ((UpcomingFragment) tabPagerFragmentMyBookingAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).filter(new ArrayList<>());
                            break;

                        case 1:
                            ((InProgressFragment) tabPagerFragmentMyBookingAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).showHideSortView(true);
                            ((InProgressFragment) tabPagerFragmentMyBookingAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).filter(new ArrayList<>());
                            break;
                        case 2:
                            ((PastFragment) tabPagerFragmentMyBookingAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).showHideSortView(true);
                            ((PastFragment) tabPagerFragmentMyBookingAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).filter(new ArrayList<>());
                            break;
                    }
                }
            } else {
                if (tabPagerFragmentMyBookingAdapter != null) {
                    switch (selectedPosition) {
                        case 0:
                            ((UpcomingFragment) tabPagerFragmentMyBookingAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).filter(chipsFilter);
                            break;

                        case 1:
                            ((InProgressFragment) tabPagerFragmentMyBookingAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).filter(chipsFilter);
                            break;
                        case 2:
                            ((PastFragment) tabPagerFragmentMyBookingAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).filter(chipsFilter);
                            break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void setBooking(Booking bookingNumber) {
        booking = bookingNumber;
    }

    /**
     * mDataset is emptied and a fresh adapter is built on the child fragment manager, so the tab
     * fragments are nested in this fragment. setupWithViewPager fills the tab strip from the
     * adapter's page titles.
     */
    public void fillAdapterList() {
        try {
            mDataset.clear();
            tabPagerFragmentMyBookingAdapter = new TabPagerFragmentMyBookingAdapter(getChildFragmentManager(), tabsTitle);
            viewPager.setAdapter(tabPagerFragmentMyBookingAdapter);
            tabLayout.setupWithViewPager(viewPager);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * Switches the pager page; when the page changes, the page listener updates selectedPosition
     * and refreshes that tab.
     */
    public void setCurrentItem(int currentItem) {
        viewPager.setCurrentItem(currentItem);
    }

    /**
     * Raises the tab strip and app bar to 6 dp, converted with Utils.dpToPx, or lays them flat at
     * 0; this runs only on API 21 and later, where View elevation exists.
     */
    public void setTabShadow(boolean isShadow) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (isShadow == true) {
                    tabLayout.setElevation(Utils.dpToPx(6));
                    ViewCompat.setElevation(appBarLayout, Utils.dpToPx(6));
                } else {
                    tabLayout.setElevation(0);
                    ViewCompat.setElevation(appBarLayout, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * Sets the listener that this fragment forwards back presses to.
     */
    public void setOnBackPressedFragment(IOnBackPressedWithBooleanListener onBackPressedFragment) {
        this.onBackPressedFragment = onBackPressedFragment;
    }

    @Override
    public boolean onBackPressedWithBoolean() {
        // Returns false when no listener is set; otherwise returns the listener's answer.
        boolean flag = false;
        if (onBackPressedFragment != null) {
            flag = onBackPressedFragment.onBackPressedWithBoolean();
        }
        return flag;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores a tab's booking list by reference for the live suggestions: status 0 is the upcoming
     * tab, 1 in progress, 2 past, and any other value is ignored. Each call also appends that
     * list's booking numbers to the tab's number list without clearing it first.
     */
    public void setBookingList(List<Booking> booking, int status) {
        try {
            switch (status) {
                case 0:
                    bookingListUpcoming = booking;
                    for (int i = 0; i < booking.size(); i++) {
                        StringSuggestion s = new StringSuggestion(booking.get(i).getBooking_num());
                        newSuggestionUpcoming.add(s);
                    }
                    break;
                case 1:
                    bookingListInprogress = booking;
                    for (int i = 0; i < booking.size(); i++) {
                        StringSuggestion s = new StringSuggestion(booking.get(i).getBooking_num());
                        newSuggestionInProgress.add(s);
                    }
                    break;
                case 2:
                    bookingListPast = booking;
                    for (int i = 0; i < booking.size(); i++) {
                        StringSuggestion s = new StringSuggestion(booking.get(i).getBooking_num());
                        newSuggestionPast.add(s);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
