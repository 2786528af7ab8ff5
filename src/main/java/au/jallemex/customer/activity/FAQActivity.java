/*
 * Shows a customer's general FAQs in a list, fetching them from the server page by page on
 * background threads and letting the user filter the loaded entries with a floating search bar.
 * onCreate resolves the customer id, wires up the search and back controls, requests page one and
 * attaches an endless-scroll listener that asks for later pages. Every fetched page is appended to
 * faqs, while faqsTemp keeps only the latest page so the scroll listener can tell whether more
 * pages may exist. Results, empty states and errors are shown by toggling the container, loading,
 * no-data and error layouts on the UI thread.
 */
package au.jallemex.customer.activity;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.interfaces.IEndlessLastRecyclerView;
import au.jallemex.customer.adapter.FAQListAdapter;
import au.jallemex.customer.response.CustomerFaqs;
import au.jallemex.customer.utils.CustomerUtils;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;

import dk.waxing.app.R;

import java.util.ArrayList;

public class FAQActivity extends CustomerBaseActivity {

    RecyclerView rvFaqQuestions;
    LinearLayout ll_faqs_container, ll_pb_loading_fag, ll_no_data_faqs, ll_error;
    Toolbar myToolbar;
    TextView tvBack, ta_back, tv_error_msg, tv_error_description;

    FloatingSearchView floatingSearchView;
    IconTextView ta_search;

    /**
     * Latest page-one response; the first-page worker thread checks it to choose between the list,
     * no-data and error views.
     */
    CustomerFaqs customerFaqs;

    /**
     * Holds only the most recently returned page; a size below 15 stops further load-more
     * requests.
     */
    ArrayList<CustomerFaqs.Faq> faqsTemp = new ArrayList<>();
    /**
     * All FAQs fetched so far, in page order; both the unfiltered adapter and the search filter
     * read from this list.
     */
    ArrayList<CustomerFaqs.Faq> faqs = new ArrayList<>();
    /**
     * Matches for the current search query, rebuilt from faqs on each text change and shown in
     * place of the full list.
     */
    ArrayList<CustomerFaqs.Faq> faqsTempForSearch = new ArrayList<>();
    FAQListAdapter faqListAdapter;
    ProgressBar pbLoad;
    /**
     * Read from shared preferences, where -1 means no id was stored; in that case the launching
     * intent's extra is used instead.
     */
    int customer_id;
    ImageView img_error_icon;
    Button btn_try_again;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_faq);
        Utils.setHardwareAcceleratedON(getWindow());
        pbLoad = findViewById(R.id.pbLoad);
        myToolbar = findViewById(R.id.my_toolbar);
        tvBack = findViewById(R.id.tv_back);
        ta_back = findViewById(R.id.ta_back);

        ta_search = findViewById(R.id.ta_search);
        rvFaqQuestions = findViewById(R.id.rv_faq_questions);
        ll_faqs_container = findViewById(R.id.ll_faqs_container);
        ll_pb_loading_fag = findViewById(R.id.ll_pb_loading_fag);
        ll_no_data_faqs = findViewById(R.id.ll_no_data_faqs);

        ll_error = findViewById(R.id.ll_error);
        img_error_icon = findViewById(R.id.img_error_icon);
        tv_error_msg = findViewById(R.id.tv_error_msg);
        tv_error_description = findViewById(R.id.tv_error_description);
        btn_try_again = findViewById(R.id.btn_try_again);

        floatingSearchView = findViewById(R.id.floating_search_view);
        setSupportActionBar(myToolbar);
        ta_search.setVisibility(View.VISIBLE);
        // The search icon stays disabled until the first page has been shown, so the search bar
        // cannot open over an empty list.
        ta_search.setEnabled(false);
        ta_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the search bar with an empty query and focuses it, which through the focus
                // listener below raises the keyboard.
                floatingSearchView.setVisibility(View.VISIBLE);
                floatingSearchView.clearSuggestions();
                floatingSearchView.setSearchText("");
                floatingSearchView.clearQuery();
                floatingSearchView.requestFocus();
                floatingSearchView.setSearchFocused(true);

            }
        });
        floatingSearchView.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
            @Override
            public void onFocus() {
                CustomerUtils.showMyKeyboard();
            }

            @Override
            public void onFocusCleared() {
                CustomerUtils.hideMyKeyboard(floatingSearchView);
            }
        });
        floatingSearchView.setOnHomeActionClickListener(new FloatingSearchView.OnHomeActionClickListener() {
            @Override
            public void onHomeClicked() {
                try {
                    floatingSearchView.setVisibility(View.GONE);
                    // Leaving search through the home action restores the full, unfiltered list.
                    filter(new ArrayList<String>());

                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            }
        });
        floatingSearchView.setOnQueryChangeListener(new FloatingSearchView.OnQueryChangeListener() {
            @Override
            public void onSearchTextChanged(String oldQuery, String newQuery) {
                // An empty query restores the full list; otherwise the whole text is passed to
                // filter as a single keyword.
                if (newQuery.isEmpty()) {
                    filter(new ArrayList<String>());
                } else {
                    ArrayList<String> keywords = new ArrayList<>();
                    keywords.add(newQuery);
                    filter(keywords);
                }

            }
        });
        tvBack.setText(getResources().getString(R.string.faq));
        ta_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before back is handled so a quick second tap cannot start another back
                // action; the view is then passed to CustomerUtils.enableClick.
                ta_back.setEnabled(false);
                onBackPressed();
                CustomerUtils.enableClick(ta_back);

            }
        });

        SharedPreferences mprefs = getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE);
        // -1 marks that no id was saved, and the intent extra is used instead. Bundle.getInt
        // returns 0 when that extra is absent, and with no extras at all the id stays -1.
        customer_id = mprefs.getInt("customer_id", -1);
        if (customer_id == -1) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                customer_id = extras.getInt("customer_id");
            }
        }
        // A returned page of 15 or more items means another page may follow.
        final int pageSize = 15;
        final LinearLayoutManager manager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        rvFaqQuestions.setHasFixedSize(true);
        rvFaqQuestions.setLayoutManager(manager);
        // Page one is requested before the scroll listener is attached; the listener loads further
        // pages only while faqsTemp holds a full page.
        getFirstPageFAQ();
        rvFaqQuestions.addOnScrollListener(new IEndlessLastRecyclerView(manager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Example: page one returned 15 items, so faqsTemp.size() is 15, pbLoad is shown
                // and the next page is requested; a last page of 9 items stops further requests.
                if (faqsTemp.size() >= pageSize) {
                    pbLoad.setVisibility(View.VISIBLE);
                    getFaqsByPages(page + 1);
                }

            }
        });

    }

    /**
     * When online, loads page one on a worker thread and then chooses the list, no-data or error
     * view; when offline it shows the no-connection error at once without starting a thread.
     */
    public void getFirstPageFAQ() {
        if (MainApplication.isConnected) {
            final int page = 1;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Swaps the list container for the loading layout before the request; the
                        // network call runs on this worker thread, and every view change is posted
                        // back to the UI thread.
                        showProgress();
                        try {
                            faqsTemp.clear();
                            customerFaqs = RequestWrapper.getAllGeneralFaqs(page, customer_id);
                            if (customerFaqs != null) {
                                // A response whose type contains the lower-cased Failed string is
                                // treated as having no data, not as a server error.
                                if (!customerFaqs.getType().contains(getString(R.string.Failed).toLowerCase())) {
                                    if (customerFaqs.getFaqs() != null && !customerFaqs.getFaqs().isEmpty()) {
                                        // faqsTemp records this page for the scroll listener's
                                        // full-page check, while faqs accumulates all pages for
                                        // display and search.
                                        faqsTemp = customerFaqs.getFaqs();
                                        final ArrayList<CustomerFaqs.Faq> firstPageFaqs = customerFaqs.getFaqs();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    faqs.clear();
                                                    faqs.addAll(firstPageFaqs);
                                                    // Search becomes usable only once data has arrived.
                                                    ta_search.setEnabled(true);
                                                    if (!faqs.isEmpty()) {
                                                        faqListAdapter = new FAQListAdapter(FAQActivity.this, faqs);
                                                        rvFaqQuestions.setAdapter(faqListAdapter);
                                                        dismissProgress();
                                                    } else {
                                                        rvFaqQuestions.setVisibility(View.GONE);
                                                        ll_no_data_faqs.setVisibility(View.VISIBLE);
                                                    }
                                                } catch (Exception e) {
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                    e.printStackTrace();
                                                }

                                            }
                                        });


                                    } else {
                                        //no_data
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    rvFaqQuestions.setVisibility(View.GONE);
                                                    ll_no_data_faqs.setVisibility(View.VISIBLE);
                                                } catch (Exception e) {
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                    e.printStackTrace();
                                                }

                                            }
                                        });
                                    }
                                } else {
                                    //no_data
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                rvFaqQuestions.setVisibility(View.GONE);
                                                ll_no_data_faqs.setVisibility(View.VISIBLE);
                                            } catch (Exception e) {
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                                e.printStackTrace();
                                            }

                                        }
                                    });
                                }
                            } else {
                                // A null response counts as a server error; the error view offers
                                // a retry that calls this method again.
                                showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null), MainApplication.sLastActivity.getString(R.string.Server_error), MainApplication.sLastActivity.getString(R.string.try_again_later));
                            }

                        } catch (Exception e) {
                            // Failures inside the request are recorded but do not skip the
                            // dismissProgress call below, so the loading layout is removed
                            // whatever the outcome.
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }

                        // Runs after every branch, including the no-data and error ones, so the
                        // container comes back into view.
                        dismissProgress();
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }).start();
        } else {
            showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_no_connection_gray_64dp, null), MainApplication.sLastActivity.getString(R.string.No_Connection), MainApplication.sLastActivity.getString(R.string.check_internet_connection_and_click_try_again));
        }
    }


    /**
     * Fetches a later page on a worker thread, appends it to faqs and refreshes the existing
     * adapter, so getFirstPageFAQ must already have created faqListAdapter.
     */
    public void getFaqsByPages(final int page) {
        if (MainApplication.isConnected) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        CustomerFaqs customerFaqsLoadMore = RequestWrapper.getAllGeneralFaqs(page, customer_id);
                        faqsTemp.clear();
                        if (customerFaqsLoadMore != null) {
                            if (!customerFaqsLoadMore.getType().contains(getString(R.string.Failed).toLowerCase())) {
                                final ArrayList<CustomerFaqs.Faq> pageFaqs = customerFaqsLoadMore.getFaqs();
                                faqsTemp = pageFaqs != null ? pageFaqs : new ArrayList<CustomerFaqs.Faq>();
                                // UI work is posted through sLastActivity, which onResume sets to
                                // this activity.
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @SuppressLint("NotifyDataSetChanged")
                                        @Override
                                        public void run() {
                                            try {

                                                // Index of the last item before this page is appended. Example:
                                                // with 15 items loaded it is 14, so after the refresh the list
                                                // scrolls to the end of the previous page.
                                                final int finalIndex = faqs.size() - 1;
                                                if (pageFaqs != null) {
                                                    faqs.addAll(pageFaqs);
                                                }
                                                if (faqs != null && !faqs.isEmpty()) {
                                                    // Refreshes the whole list after the new page has
                                                    // been appended to faqs.
                                                    faqListAdapter.notifyDataSetChanged();
                                                    rvFaqQuestions.scrollToPosition(finalIndex);
                                                }
                                                pbLoad.setVisibility(View.GONE);
                                            } catch (Exception e) {
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }

                            } else {
                                // A failed-type response only hides pbLoad; the rows already
                                // loaded stay as they are.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        pbLoad.setVisibility(View.GONE);
                                    }
                                });
                            }


                        } else {
                            // A null response hides pbLoad and shows the server error view.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pbLoad.setVisibility(View.GONE);
                                }
                            });
                            showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null), MainApplication.sLastActivity.getString(R.string.Server_error), MainApplication.sLastActivity.getString(R.string.try_again_later));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }).start();
        } else {
            showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_no_connection_gray_64dp, null), MainApplication.sLastActivity.getString(R.string.No_Connection), MainApplication.sLastActivity.getString(R.string.check_internet_connection_and_click_try_again));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity as the one that showErrorView and getFaqsByPages post their UI
        // work to.
        MainApplication.sLastActivity = this;
    }

    @Override
    public void onBackPressed() {
        // Back closes search in stages: the first press only drops focus, the next clears and
        // hides the bar and restores the full list, and the activity closes only once the bar is
        // hidden.
        if (floatingSearchView.isSearchBarFocused()) {
            floatingSearchView.clearSearchFocus();
        } else if (floatingSearchView.getVisibility() == View.VISIBLE) {
            floatingSearchView.clearSuggestions();
            floatingSearchView.setSearchText("");
            floatingSearchView.clearQuery();
            floatingSearchView.setVisibility(View.GONE);
            filter(new ArrayList<String>());

        } else {
            super.onBackPressed();
        }
    }

    public void itemClicked() {

    }

    /**
     * Hides the FAQ container behind the loading layout; it can be called from the worker thread
     * because the change is posted to the UI thread.
     */
    private void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ll_faqs_container.setVisibility(View.GONE);
                    ll_pb_loading_fag.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }


    /**
     * Reverses showProgress. After a successful first page it runs twice, which only re-applies
     * the same visibilities.
     */
    private void dismissProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ll_pb_loading_fag.setVisibility(View.GONE);
                    ll_faqs_container.setVisibility(View.VISIBLE);

                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    /**
     * Replaces the FAQ container with the error layout, showing the given icon, title and
     * description. The retry button reloads page one only while a connection is reported;
     * otherwise a tap does nothing.
     */
    private void showErrorView(final Drawable icon, final String error_title, final String error_description) {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    ll_faqs_container.setVisibility(View.GONE);
                    ll_error.setVisibility(View.VISIBLE);
                    img_error_icon.setImageDrawable(icon);
                    tv_error_msg.setText(error_title);
                    tv_error_description.setText(error_description);

                    // The listener is set again on each call and replaces the previous one.
                    btn_try_again.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (MainApplication.isConnected) {
                                ll_error.setVisibility(View.GONE);
                                ll_faqs_container.setVisibility(View.VISIBLE);
                                getFirstPageFAQ();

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

    /**
     * An empty keyword list restores the full faqs list with a fresh adapter and adds a load-more
     * listener; otherwise the adapter is swapped for one over the matching subset.
     */
    private void filter(ArrayList<String> list) {
        if (list.isEmpty()) {
            faqListAdapter = new FAQListAdapter(this, faqs);
            rvFaqQuestions.setAdapter(faqListAdapter);
            final int pageSize = 15;
            final LinearLayoutManager manager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
            rvFaqQuestions.addOnScrollListener(new IEndlessLastRecyclerView(manager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    // No pages are fetched while the user is typing a search.
                    if (floatingSearchView.isSearchBarFocused()) {
                        return;
                    }
                    if (faqsTemp.size() >= pageSize) {
                        pbLoad.setVisibility(View.VISIBLE);
                        getFaqsByPages(page + 1);
                    }

                }
            });
        } else {
            // Cleared first so matches from an earlier query do not carry over.
            faqsTempForSearch.clear();
            for (int i = 0; i < list.size(); i++) {
                String query = list.get(i);
                for (int j = 0; j < faqs.size(); j++) {
                    CustomerFaqs.Faq faq = faqs.get(j);
                    // Case-sensitive substring match on the question or the answer. Example: the
                    // query tile finds a question containing floor tile cleaning but not one that
                    // only has Tile.
                    if (faq.getQuestion().contains(query) || faq.getAnswer().contains(query)) {
                        faqsTempForSearch.add(faq);
                    }
                }

            }
            faqListAdapter = new FAQListAdapter(this, faqsTempForSearch);
            rvFaqQuestions.setAdapter(faqListAdapter);
        }


    }
}
