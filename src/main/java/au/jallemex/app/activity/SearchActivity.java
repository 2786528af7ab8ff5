/*
 * Three tab pages sit in a ViewPager, and every edit of the search box reaches them after a
 * debounce. Each edit restarts a 400 ms timer on the main thread. When it fires, search() stores
 * the trimmed text in the static searchKeyWord and pushes it to every page. Each
 * QuickSearchFragment queries the local tables on its own thread, then applies the result on the
 * UI thread only if searchKeyWord still matches. Pages whose view is created later read
 * searchKeyWord in onViewCreated, so that static field is the one state shared between the
 * activity and its pages.
 */
package au.jallemex.app.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.BottomBarBookingRecyclerViewAdapter;
import au.jallemex.app.adapter.InvoiceRecyclerViewAdapter;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.db.table.Invoice;
import au.jallemex.app.fragment.EstimatesSearchTabsFragment;
import au.jallemex.app.interfaces.BookingHeaderSectionItem;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Quick search over the bookings, invoices and quotes stored on the device, one tab each. The
 * typed text is kept in searchKeyWord, which the tab pages read; each change searches again after
 * a short pause.
 */
public class SearchActivity extends BaseActivity {

    /**
     * Static so the nested pages can read it without a reference to the activity; it outlives the
     * activity, which is why onCreate clears it before any page is built.
     */
    public static String searchKeyWord = "";
    /**
     * Milliseconds of quiet typing before a search: typing "abc" quickly posts and cancels the
     * runnable twice, so one search for "abc" runs 400 ms after the last key.
     */
    private static final long SEARCH_DELAY = 400;

    EditText et_search;
    TextView tv_back;
    TabLayout tab_search;
    ViewPager vp_search;
    QuickSearchFragment bookingsFragment, invoicesFragment;
    EstimatesSearchTabsFragment estimatesFragment;
    /**
     * Bound to the main looper, so search() and the views it touches run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            search();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        et_search = findViewById(R.id.et_search);
        tv_back = findViewById(R.id.tv_back);
        tab_search = findViewById(R.id.tab_search);
        vp_search = findViewById(R.id.vp_search);

        // Without this reset, a keyword left by an earlier instance would make the new pages
        // search old text in onViewCreated.
        searchKeyWord = "";
        bookingsFragment = QuickSearchFragment.newInstance(QuickSearchFragment.TYPE_BOOKINGS);
        invoicesFragment = QuickSearchFragment.newInstance(QuickSearchFragment.TYPE_INVOICES);
        estimatesFragment = new EstimatesSearchTabsFragment();
        // With three pages, a limit of 2 keeps the views of all three alive from any position, so
        // a search reaches every tab and not only the visible one.
        vp_search.setOffscreenPageLimit(2);
        vp_search.setAdapter(new SearchPagerAdapter(getSupportFragmentManager()));
        tab_search.setupWithViewPager(vp_search);

        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Cancelling before posting leaves at most one pending search, always for the
                // newest text.
                handler.removeCallbacks(searchRunnable);
                handler.postDelayed(searchRunnable, SEARCH_DELAY);
            }
        });
    }

    /**
     * Runs the search on every tab whose view exists; blank text searches nothing.
     */
    void search() {
        // The field is updated before the blank check. Clearing the box therefore makes any result
        // still in flight stale, and the pages keep their last shown list.
        searchKeyWord = et_search.getText().toString().trim();
        if (searchKeyWord.equalsIgnoreCase("")) {
            return;
        }
        // These two check for a view themselves; the quotes page is called through a static
        // method, so its view is checked here instead.
        bookingsFragment.displayResults(searchKeyWord);
        invoicesFragment.displayResults(searchKeyWord);
        if (estimatesFragment.getView() != null) {
            EstimatesSearchTabsFragment.displayResults(searchKeyWord);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops a pending search from running against views of a destroyed activity.
        handler.removeCallbacks(searchRunnable);
        super.onDestroy();
    }

    private class SearchPagerAdapter extends FragmentPagerAdapter {

        SearchPagerAdapter(FragmentManager fm) {
            // Only the visible page is resumed; the others stay started, with their views in place
            // for search().
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return bookingsFragment;
                case 1:
                    return invoicesFragment;
                default:
                    return estimatesFragment;
            }
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // After the activity is recreated, the FragmentManager hands back the restored
            // fragments here instead of calling getItem. The fields are re-pointed so search()
            // talks to the attached pages, not to the new unattached ones from onCreate.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            switch (position) {
                case 0:
                    bookingsFragment = (QuickSearchFragment) fragment;
                    break;
                case 1:
                    invoicesFragment = (QuickSearchFragment) fragment;
                    break;
                default:
                    estimatesFragment = (EstimatesSearchTabsFragment) fragment;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must agree with getItem and getPageTitle, where every position from 2 up falls to
            // the quotes page.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.home_tabs_bookings);
                case 1:
                    return getString(R.string.home_tabs_invoices);
                default:
                    return getString(R.string.home_tabs_estimates);
            }
        }
    }

    /**
     * The bookings or invoices page: the same quick-search layout as the quotes page, filled from
     * Booking.getBookingsByQuickSearch or Invoice.getInvoiceByQuickSearch off the UI thread.
     */
    public static class QuickSearchFragment extends Fragment {
        /**
         * Page kind kept in the arguments bundle; a missing bundle or key means bookings.
         */
        static final int TYPE_BOOKINGS = 0;
        static final int TYPE_INVOICES = 1;

        TextView txtSearch;
        ImageView ivSearch;
        LinearLayout llDataNotSynced;
        RelativeLayout rlNoResultFound;
        RecyclerView lvSearch;
        /**
         * The adapters hold these very lists, so results are copied into them in place and the
         * adapter is notified, never replaced.
         */
        final List<BookingHeaderSectionItem> bookings = new ArrayList<>();
        final List<Invoice> invoices = new ArrayList<>();

        static QuickSearchFragment newInstance(int type) {
            QuickSearchFragment fragment = new QuickSearchFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("type", type);
            fragment.setArguments(bundle);
            return fragment;
        }

        private int getType() {
            // Arguments survive recreation, so the kind is read from them each time rather than
            // kept in a field.
            return getArguments() != null ? getArguments().getInt("type", TYPE_BOOKINGS) : TYPE_BOOKINGS;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.activity_quick_search, container, false);
            lvSearch = view.findViewById(R.id.lv_search);
            txtSearch = view.findViewById(R.id.txt_search);
            ivSearch = view.findViewById(R.id.imgv_search);
            llDataNotSynced = view.findViewById(R.id.ll_data_not_synced);
            rlNoResultFound = view.findViewById(R.id.rl_no_result_found);

            lvSearch.setLayoutManager(new LinearLayoutManager(MainApplication.getContext()));
            if (getType() == TYPE_BOOKINGS) {
                lvSearch.setAdapter(new BottomBarBookingRecyclerViewAdapter(bookings, new ArrayList<>(), getActivity(), null));
            } else {
                lvSearch.setAdapter(new InvoiceRecyclerViewAdapter(getActivity(), invoices));
            }
            // Everything starts hidden; llDataNotSynced serves as the busy indicator, shown when a
            // search starts and hidden when its result is applied.
            txtSearch.setVisibility(View.GONE);
            ivSearch.setVisibility(View.GONE);
            rlNoResultFound.setVisibility(View.GONE);
            llDataNotSynced.setVisibility(View.GONE);
            lvSearch.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                        // Any drag or fling hides the keyboard; returning to idle does nothing.
                        Utils.hideMyKeyboard(recyclerView);
                    }
                }
            });
            return view;
        }

        @Override
        public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // A page whose view appears after the user already typed catches up with the current
            // text here.
            if (!searchKeyWord.equalsIgnoreCase("")) {
                displayResults(searchKeyWord);
            }
        }

        void displayResults(final String keyword) {
            // No view yet means nothing to update; onViewCreated will run the search once the view
            // exists.
            if (getView() == null) {
                return;
            }
            // The previous results stay visible under the indicator until the new ones arrive.
            llDataNotSynced.setVisibility(View.VISIBLE);
            final int type = getType();
            // Each call starts a new thread, so several searches can overlap and finish in any
            // order; the keyword check on the UI thread keeps only the newest.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final List<BookingHeaderSectionItem> foundBookings = new ArrayList<>();
                    final List<Invoice> foundInvoices = new ArrayList<>();
                    if (type == TYPE_BOOKINGS) {
                        List<Booking> result = Booking.getBookingsByQuickSearch(MainApplication.getLoginUser(), keyword);
                        if (result != null) {
                            // A matching booking without a BookingDashboard row is dropped, so the
                            // list shows only bookings that have a dashboard entry.
                            for (Booking booking : new ArrayList<>(result)) {
                                BookingDashboard dashboard = BookingDashboard.getBookingDashboardByBookingId(booking.getId());
                                if (dashboard != null) {
                                    foundBookings.add(dashboard);
                                }
                            }
                        }
                    } else {
                        List<Invoice> result = Invoice.getInvoiceByQuickSearch(MainApplication.getLoginUser(), keyword);
                        if (result != null) {
                            foundInvoices.addAll(result);
                        }
                    }
                    // The activity may be gone by the time the query ends; the result is then
                    // discarded.
                    if (getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A newer search may have started meanwhile; only the latest text is shown.
                            if (getView() == null || !keyword.equals(searchKeyWord)) {
                                return;
                            }
                            llDataNotSynced.setVisibility(View.GONE);
                            bookings.clear();
                            bookings.addAll(foundBookings);
                            invoices.clear();
                            invoices.addAll(foundInvoices);
                            // Only the list for this page's kind is filled; the other one is
                            // always empty here, so it must not decide the empty state.
                            boolean empty = type == TYPE_BOOKINGS ? bookings.isEmpty() : invoices.isEmpty();
                            txtSearch.setVisibility(empty ? View.VISIBLE : View.GONE);
                            ivSearch.setVisibility(empty ? View.VISIBLE : View.GONE);
                            rlNoResultFound.setVisibility(empty ? View.VISIBLE : View.GONE);
                            lvSearch.setVisibility(empty ? View.GONE : View.VISIBLE);
                            // The adapter set in onCreateView should still be there; the check
                            // only guards the notify call.
                            if (lvSearch.getAdapter() != null) {
                                lvSearch.getAdapter().notifyDataSetChanged();
                            }
                        }
                    });
                }
            }).start();
        }
    }
}
