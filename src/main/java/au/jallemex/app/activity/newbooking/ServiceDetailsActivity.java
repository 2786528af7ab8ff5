/*
 * Shows the detail page for one service passed in the launching intent. It fills a collapsing
 * toolbar, a pager of the service's video ids followed by its image URLs, and an HTML description
 * in a locked-down WebView. onCreate builds the static page once. onResume chooses between a "get
 * quote" button and a continue/reset pair, using the shared Utils.UnfinishedQuote lookup and
 * Utils.newBookingServicesList. Each button calls getServiceDetails with a mode; that method posts
 * a form on a worker thread and, on success, opens GetQuoteActivity with request code 100.
 * onActivityResult then closes this page when that screen returns RESULT_OK.
 */
package au.jallemex.app.activity.newbooking;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.R;
import au.jallemex.app.Utils.ActivityBridge;
import au.jallemex.app.Utils.LocaleManager;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.ExtensiblePageIndicator;
import au.jallemex.app.adapter.newbooking.ServiceDetailsImageAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.ServiceCategoryObject;
import au.jallemex.app.api.respone.ServicesDetailsResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.customer.dialog.ServicesFAQsDialog;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;

import org.json.JSONArray;

public class ServiceDetailsActivity extends AppCompatActivity {

    RelativeLayout rl_toolbar;
    TextView tvContinue;
    TextView tvReset;
    ServiceCategoryObject service;
    TextView tvGetQuote;
    /**
     * Records whether the quote-count badge was showing when "get quote" was tapped, so the mode-1
     * callback can show it again after hiding it during the request.
     */
    boolean isTvQuoteNumber;
    ProgressBar pb_get_service_details;
    TextView tvQuoteNumber;
    ViewPager vpServiceImage;
    TextView tvServiceName;
    WebView wb_desc;
    RelativeLayout rlQetQuote;
    LinearLayout llResetQuote;
    /**
     * Passed through unchanged from the launching intent to GetQuoteActivity; it defaults to 0
     * when the extra is absent.
     */
    int isAddEdit;
    /**
     * Category id from the launching intent, defaulting to 0, copied onto the service returned by
     * the server before it is handed on.
     */
    int categoryID;
    ViewGroup ll_server_package;
    NestedScrollView nsv_main;
    TextView tvBack2;
    Toolbar toolbar;
    CollapsingToolbarLayout collapsingToolbarLayout;
    AppBarLayout appBarLayout;
    TextView tv_title;
    View shadowView;
    ProgressBar pb_reset;
    ProgressBar pb_continue;
    ServiceDetailsImageAdapter imgServicesAdapter;
    /**
     * Filled from the login user's VAT value on each resume and shown as a whole-number percentage
     * in the first-time-offer row.
     */
    float discValue;
    boolean firstTimeOffer;
    ViewGroup ll_first_time_offer;
    TextView tv_first_time_offer_value;
    /**
     * Position in Utils.newBookingServicesList of this service's unfinished quote, or null when
     * none exists; the reset callback removes the list entry at this position.
     */
    Integer unfinishedIndex;
    ViewGroup rl_toolbar_details;
    TextView serviceFAQs;
    ProgressBar progressBarServiceFAQs;
    ExtensiblePageIndicator extensiblePageIndicator;

    /**
     * Android calls this two-argument overload only for activities that persist across reboots;
     * normal launches go through the single-argument onCreate below, which repeats the same
     * orientation step.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        // On API 25 and below the requested orientation is reset to unspecified.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        setContentView(R.layout.customer_activity_service_details);

        Utils.setHardwareAcceleratedON(getWindow());

        vpServiceImage = findViewById(R.id.vp_service_image);
        tvGetQuote = findViewById(R.id.tv_get_quote);
        tvQuoteNumber = findViewById(R.id.tv_quote_number);
        tvReset = findViewById(R.id.tv_reset);
        tvContinue = findViewById(R.id.tv_continue);
        rl_toolbar = findViewById(R.id.rl_toolbar);
        rlQetQuote = findViewById(R.id.rl_get_quote);
        llResetQuote = findViewById(R.id.ll_reset_quote);
        tvServiceName = findViewById(R.id.tv_service_name);
        tvBack2 = findViewById(R.id.tv_back_2);
        tv_title = findViewById(R.id.tv_title);
        extensiblePageIndicator = findViewById(R.id.flexibleIndicator);
        nsv_main = findViewById(R.id.nsv_main);

        toolbar = findViewById(R.id.toolbar);
        collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
        appBarLayout = findViewById(R.id.app_bar_layout);
        shadowView = findViewById(R.id.shadow_id);
        ll_first_time_offer = findViewById(R.id.ll_first_time_offer);
        rl_toolbar_details = findViewById(R.id.rl_toolbar_details);
        tv_first_time_offer_value = findViewById(R.id.tv_first_time_offer_value);

        wb_desc = (WebView) findViewById(R.id.wb_desc);

        pb_get_service_details = findViewById(R.id.pb_get_service_details);
        pb_reset = findViewById(R.id.pb_reset);
        pb_continue = findViewById(R.id.pb_continue);

        serviceFAQs = findViewById(R.id.tv_faq);
        progressBarServiceFAQs = findViewById(R.id.pb_get_service_faqs);

        ll_server_package = findViewById(R.id.ll_server_package);
        // The package container starts hidden, and nothing in this class makes it visible again.
        ll_server_package.setVisibility(View.GONE);

        // The launcher must supply a ServiceCategoryObject under "service"; the rest of onCreate
        // and onResume read it directly. The two int extras default to 0 when absent.
        if (getIntent() != null) {
            try {
                service = (ServiceCategoryObject) getIntent().getSerializableExtra("service");
                isAddEdit = getIntent().getIntExtra("isAddEdit", 0);
                categoryID = getIntent().getIntExtra("category_id", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Shared static reference to the current screen; onResume sets it again so it still points
        // here after returning from another activity.
        MainApplication.sLastActivity = this;
        setSupportActionBar(toolbar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Converts 24dp to pixels for the details row's top margin; at a density of 2.0 this
            // gives 48 px. Below Lollipop the margin is 0 instead.
            int top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24.0F, getResources().getDisplayMetrics());
            Utils.setMarginTop((ViewGroup.MarginLayoutParams) rl_toolbar_details.getLayoutParams(), top);
        } else {
            Utils.setMarginTop((ViewGroup.MarginLayoutParams) rl_toolbar_details.getLayoutParams(), 0);
        }

        // Starts in the expanded look, with white back text and the small title hidden; the offset
        // listener below switches between this look and the collapsed one.
        tvBack2.setTextColor(ContextCompat.getColor(this, R.color.color_white));
        shadowView.setVisibility(View.GONE);
        tv_title.setVisibility(View.GONE);
        collapsingToolbarLayout.setTitle(service.getContractor_service_name());
        tv_title.setText(service.getContractor_service_name());
        //set Listener to compare collapsed and Expanded state of Collapsing toolbar...
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                try {
                    // Fully collapsed when the absolute offset equals the scroll range. For
                    // example, with a range of 300, an offset of -300 gives dark back text and a
                    // visible title, while 0 restores the expanded look. Offsets in between leave
                    // the last look in place.
                    if (Math.abs(verticalOffset) == appBarLayout.getTotalScrollRange()) {
                        tvBack2.setTextColor(ContextCompat.getColor(ServiceDetailsActivity.this, R.color.color_gray_333));
                        tv_title.setVisibility(View.VISIBLE);
                    } else if (verticalOffset == 0) {
                        tvBack2.setTextColor(ContextCompat.getColor(ServiceDetailsActivity.this, R.color.color_white));
                        tv_title.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });


        dynamicToolbarColor();
        toolbarTextAppernce();

        nsv_main.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView view1, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                try {
                    // canScrollVertically(-1) is true once the content has moved away from the
                    // top, so the shadow appears only while the page is scrolled down.
                    if (nsv_main.canScrollVertically(-1)) {
                        shadowView.setVisibility(View.VISIBLE);
                    } else {
                        shadowView.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        tvBack2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The spinner replaces the FAQ label while the dialog is prepared; getServiceFAQs puts the
        // label back on its success, error and offline paths.
        serviceFAQs.setOnClickListener(v -> {
            progressBarServiceFAQs.setVisibility(View.VISIBLE);
            serviceFAQs.setVisibility(View.GONE);
            getServiceFAQs();
        });

        extensiblePageIndicator.initViewWhiteCircle();
        // Videos come first and images follow. sizeVideoList tells the adapter how many leading
        // entries are videos: for example, 2 videos and 3 images give 5 pages, with pages 0 and 1
        // being videos. service.getImages() must be non-null for addAll to work.
        List<String> videoList = getServiceVideos(service.getVideos());
        int sizeVideoList = videoList.size();
        videoList.addAll(service.getImages());
        if (videoList != null && videoList.size() > 0) {
            imgServicesAdapter = new ServiceDetailsImageAdapter(ServiceDetailsActivity.this, videoList, sizeVideoList);
            vpServiceImage.setAdapter(imgServicesAdapter);
            vpServiceImage.setCurrentItem(0);
            // The page indicator is attached only when there is more than one page to swipe
            // between.
            if (videoList.size() > 1)
                extensiblePageIndicator.initViewPager(vpServiceImage);
        } else {
            // When there is nothing to show, the adapter gets a null list but still receives the
            // video count, which is 0 here.
            imgServicesAdapter = new ServiceDetailsImageAdapter(ServiceDetailsActivity.this, null, sizeVideoList);
            vpServiceImage.setAdapter(imgServicesAdapter);
        }
        int[] wh = Utils.heightWidthImageForDetails(this);
        // The helper's array is read as height at index 0 and width at index 1, matching the
        // LayoutParams(width, height) argument order.
        vpServiceImage.setLayoutParams(new RelativeLayout.LayoutParams(wh[1], wh[0]));

        tvServiceName.setText(service.getContractor_service_name());

        // The settings are applied before loadData below, so the description is rendered with
        // JavaScript, file access and DOM storage already off.
        setDescriptionWebViewSettings();


        // A null or empty description still loads an empty HTML body, so the WebView always gets a
        // document.
        if (service.getDescription() != null && !service.getDescription().equalsIgnoreCase("")) {
            String text = "<html><body>" + service.getDescription() + "</body></html>";
            wb_desc.loadData(text, "text/html", "utf-8");

        } else {
            String text = "<html><body>" + "" + "</body></html>";
            wb_desc.loadData(text, "text/html", "utf-8");
        }

        // Offline taps only show the no-connection message. Online taps hide the button and badge
        // behind the spinner until the mode-1 callback restores them.
        tvGetQuote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainApplication.isConnected) {
                    pb_get_service_details.setVisibility(View.VISIBLE);
                    tvGetQuote.setVisibility(View.GONE);
                    isTvQuoteNumber = tvQuoteNumber.getVisibility() == View.VISIBLE;
                    tvQuoteNumber.setVisibility(View.GONE);
                    getServiceDetails(1);
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is replaced by the one LocaleManager returns, so resources used by this
        // activity resolve in the locale it sets.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    public void setDescriptionWebViewSettings() {
        WebSettings settings = wb_desc.getSettings();
        // Content and file access, automatic window opening, JavaScript and DOM storage are all
        // turned off, and overview mode and wide viewport are disabled, so the description is
        // shown as static HTML at its natural width.
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);
        settings.setDomStorageEnabled(false);
        settings.setJavaScriptEnabled(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Any result code other than RESULT_OK, such as backing out of GetQuoteActivity, keeps
        // this page open. An OK result closes it, whatever the request code.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            MainApplication.sLastActivity = this;
            Utils.handleTheNotch(this);
            // Both offer values are refreshed on every resume, before the check below decides
            // whether the offer row shows.
            firstTimeOffer = true;
            discValue = (float) MainApplication.getLoginUser().getVatValue();

            // The lookup is keyed by service id and yields the stored list position. null means no
            // unfinished quote, so the single quote button is shown instead of the continue/reset
            // pair.
            unfinishedIndex = Utils.UnfinishedQuote.get(service.getService_id());
            if (unfinishedIndex == null) {
                rlQetQuote.setVisibility(View.VISIBLE);
                llResetQuote.setVisibility(View.GONE);

                // Counts existing booking entries for this service. With 0 the button reads "book
                // service" and the badge is hidden; with 2 the badge shows "2" and the button
                // reads "get another quote".
                int count = 0;
                for (int i = 0; i < Utils.newBookingServicesList.size(); i++) {
                    if (Utils.newBookingServicesList.get(i).getServiceID() == service.getService_id()) {
                        count++;
                    }
                }
                if (count == 0) {
                    tvQuoteNumber.setVisibility(View.GONE);
                    tvGetQuote.setText(R.string.book_service);

                } else {
                    tvQuoteNumber.setVisibility(View.VISIBLE);
                    tvQuoteNumber.setText(String.format(Locale.getDefault(), "%d", count));
                    tvGetQuote.setText(R.string.get_another_quote);
                }
            } else {
                rlQetQuote.setVisibility(View.GONE);
                llResetQuote.setVisibility(View.VISIBLE);

                // The listeners are installed afresh on each resume and replace those from the
                // previous one. Each listener disables its button and hides both buttons while its
                // spinner runs.
                tvContinue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (MainApplication.isConnected) {
                            tvContinue.setEnabled(false);
                            tvReset.setVisibility(View.GONE);
                            tvContinue.setVisibility(View.GONE);
                            pb_continue.setVisibility(View.VISIBLE);
                            pb_reset.setVisibility(View.GONE);
                            // Mode 3 keeps the unfinished entry, so the next screen can carry on
                            // with it.
                            getServiceDetails(3);
                        } else {
                            MsgWrapper.MsgNoInternetConnection();
                        }
                    }
                });

                tvReset.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (MainApplication.isConnected) {
                            tvReset.setEnabled(false);
                            tvReset.setVisibility(View.GONE);
                            tvContinue.setVisibility(View.GONE);
                            pb_continue.setVisibility(View.GONE);
                            pb_reset.setVisibility(View.VISIBLE);
                            // Mode 2 removes the unfinished entry only after the server answers
                            // successfully; on failure the entry is kept.
                            getServiceDetails(2);
                        } else {
                            MsgWrapper.MsgNoInternetConnection();
                        }
                    }
                });
            }

            // The row shows only when firstTimeOffer is false and the VAT value is non-zero. The
            // cast truncates, so 12.5 is shown as "-12%".
            if (!firstTimeOffer && discValue != 0f) {
                ll_first_time_offer.setVisibility(View.VISIBLE);
                tv_first_time_offer_value.setText(String.format(Locale.getDefault(), "-%d%%", (int) discValue));
            } else {
                ll_first_time_offer.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void toolbarTextAppernce() {
        try {
            collapsingToolbarLayout.setCollapsedTitleTextAppearance(R.style.collapsedappbar);
            collapsingToolbarLayout.setExpandedTitleTextAppearance(R.style.expandedappbar);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void dynamicToolbarColor() {
        try {
            collapsingToolbarLayout.setContentScrimColor(ContextCompat.getColor(this, R.color.color_white));
            collapsingToolbarLayout.setStatusBarScrimColor(ContextCompat.getColor(this, R.color.color_grey_36));
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Opens the FAQ dialog for this service id when online. If the activity is already finishing,
     * the dialog is not shown and the spinner stays visible.
     */
    private void getServiceFAQs() {
        if (MainApplication.isConnected) {
            try {
                if (!isFinishing()) {
                    ServicesFAQsDialog.getInstance(service.getService_id()).show(getSupportFragmentManager(), "ServicesFAQs");
                    progressBarServiceFAQs.setVisibility(View.GONE);
                    serviceFAQs.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                progressBarServiceFAQs.setVisibility(View.GONE);
                serviceFAQs.setVisibility(View.VISIBLE);
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            progressBarServiceFAQs.setVisibility(View.GONE);
            serviceFAQs.setVisibility(View.VISIBLE);
            MsgWrapper.MsgNoInternetConnection();
        }
    }

    // isCall: 1 = get quote, 2 = reset unfinished quote, 3 = continue unfinished quote
    public void getServiceDetails(int isCall) {
        // The request runs on a new plain thread because the wrapper call blocks. Every view
        // change afterwards is posted back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                FormBody.Builder body = new FormBody.Builder();
                JSONArray jarray = new JSONArray();
                // service_id is sent as a one-element JSON array; for example, id 42 is sent as
                // "[42]".
                jarray.put(service.getService_id());

                body.add("access_token", MainApplication.getLoginUser().getAccess_token());
                body.add("deviceuid", Utils.getUDID(MainApplication.getContext()));
                body.add("company_id", Constants.COMPANY_ID);
                body.add("service_id", jarray.toString());

                // Location and work type come from the shared Utils.newBooking. Prefixing "" turns
                // each value into text, so a null getter result is sent as the word null.
                body.add("city_id", "" + Utils.newBooking.getBookingCityId());
                body.add("state", "" + Utils.newBooking.getBookingState());
                body.add("suburb", "" + Utils.newBooking.getBookingSubUrb());
                body.add("postCode", "" + Utils.newBooking.getBookingPostCode());
                body.add("work_type", "" + Utils.newBooking.getWork_type());

                body.add("os", "android").add("s3", "1");

                // A blocking call on this worker thread; a null return is handled below in the
                // same way as an empty answer.
                ServicesDetailsResponse response = RequestWrapper.getServicesDetails(body, true);

                // Success needs a non-null response with a non-empty service list whose first
                // element is non-null; anything else takes the error branch.
                if (response != null && response.getService() != null && !response.getService().isEmpty() && response.getService().get(0) != null) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Restores the controls for the mode that started the request,
                                // then every mode continues to the same launch of
                                // GetQuoteActivity.
                                if (isCall == 1) {
                                    pb_get_service_details.setVisibility(View.GONE);
                                    tvGetQuote.setVisibility(View.VISIBLE);
                                    if (isTvQuoteNumber)
                                        tvQuoteNumber.setVisibility(View.VISIBLE);
                                    tvGetQuote.setEnabled(true);
                                } else if (isCall == 2) {
                                    // intValue() makes this call remove by position, not by
                                    // matching an Integer object. The bounds check skips the
                                    // removal if the list has shrunk below the stored position.
                                    if (unfinishedIndex < Utils.newBookingServicesList.size()) {
                                        Utils.newBookingServicesList.remove(unfinishedIndex.intValue());
                                    }
                                    // Removing the lookup entry means the next onResume finds no
                                    // unfinished quote and shows the quote button again.
                                    Utils.UnfinishedQuote.remove(service.getService_id());
                                    Utils.enableClick(tvReset);
                                    tvReset.setVisibility(View.VISIBLE);
                                    tvContinue.setVisibility(View.VISIBLE);
                                    pb_continue.setVisibility(View.GONE);
                                    pb_reset.setVisibility(View.GONE);
                                } else if (isCall == 3) {
                                    Utils.enableClick(tvContinue);
                                    tvReset.setVisibility(View.VISIBLE);
                                    tvContinue.setVisibility(View.VISIBLE);
                                    pb_continue.setVisibility(View.GONE);
                                    pb_reset.setVisibility(View.GONE);
                                }

                                Intent intent = new Intent(ServiceDetailsActivity.this, GetQuoteActivity.class);
                                // Only the first returned service is passed on, with this screen's
                                // category id set on it.
                                ContractorServices cService = response.getService().get(0);
                                cService.setCategory_id(categoryID);
                                Bundle bundle = new Bundle();
                                bundle.putInt("isAddEdit", isAddEdit);
                                bundle.putParcelable("service", cService);
                                new ActivityBridge(ServiceDetailsActivity.this).putData(bundle, intent);

                                // Request code 100; onActivityResult finishes this screen when the
                                // result is OK.
                                startActivityForResult(intent, 100);
                            } catch (Exception e) {
                                // A failure while building or starting the intent is only printed,
                                // and the controls already restored above stay visible.
                                e.printStackTrace();
                            }
                        }
                    });

                } else {
                    // The server message is read here, before posting, so the UI runnable can use
                    // it. It is null when there was no response at all.
                    String msg = response != null ? response.getMsg() : null;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A snackbar appears only when the server sent a message. In every
                            // mode the buttons return, the spinners hide, and the tapped button is
                            // re-enabled so the user can try again.
                            if (isCall == 1) {
                                if (msg != null)
                                    Snackbar.make(tvGetQuote, msg, Snackbar.LENGTH_LONG).show();
                                pb_get_service_details.setVisibility(View.GONE);
                                tvGetQuote.setVisibility(View.VISIBLE);
                                if (isTvQuoteNumber)
                                    tvQuoteNumber.setVisibility(View.VISIBLE);
                                tvGetQuote.setEnabled(true);
                            } else if (isCall == 2) {
                                if (msg != null)
                                    Snackbar.make(tvReset, msg, Snackbar.LENGTH_LONG).show();
                                tvReset.setEnabled(true);
                                tvReset.setVisibility(View.VISIBLE);
                                tvContinue.setVisibility(View.VISIBLE);
                                pb_continue.setVisibility(View.GONE);
                                pb_reset.setVisibility(View.GONE);
                            } else if (isCall == 3) {
                                if (msg != null)
                                    Snackbar.make(tvContinue, msg, Snackbar.LENGTH_LONG).show();
                                tvContinue.setEnabled(true);
                                tvReset.setVisibility(View.VISIBLE);
                                tvContinue.setVisibility(View.VISIBLE);
                                pb_continue.setVisibility(View.GONE);
                                pb_reset.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Turns the video objects into their id strings in order. A null or empty input gives an empty
     * ArrayList, which the caller extends with image entries.
     */
    private List<String> getServiceVideos(ArrayList<ServiceCategoryObject.Videos> serviceVideos) {
        List<String> videoList = new ArrayList<>();
        if (serviceVideos != null && !serviceVideos.isEmpty()) {
            for (ServiceCategoryObject.Videos video : serviceVideos) {
                videoList.add(video.getVideo_id());
            }
        }
        return videoList;
    }
}
