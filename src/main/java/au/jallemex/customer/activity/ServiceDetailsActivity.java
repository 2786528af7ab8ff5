/*
 * Shows one service's details and starts the quote flow for it. The service comes from the
 * "service" intent extra, and the screen shows its media pager, name, HTML description, an
 * optional package list and a first-time-offer badge. Tapping Get Quote resolves an address first:
 * a guest user may pick a saved property, and if the shared booking has no address, a
 * business-type request chooses between a location dialog, a business-address screen or a question
 * dialog. Once an address is set, getServiceDetails fetches the service again on a worker thread
 * and opens GetQuoteActivity, sometimes after a package picker. Booking state is shared through
 * the static CustomerUtils.newBooking, newBookingServicesList and UnfinishedQuote, and
 * MainApplication.sLastActivity.
 */
package au.jallemex.customer.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.Utils.ActivityBridge;
import au.jallemex.app.Utils.LocaleManager;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.ExtensiblePageIndicator;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetCustomerProperties;
import au.jallemex.app.api.respone.ServiceCategoryObject;
import au.jallemex.app.api.respone.ServicePackage;
import au.jallemex.app.api.respone.ServicesDetailsResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.dialog.SelectCustomerPropertiesDialog;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.app.interfaces.OnSaveCustomerProperties;
import au.jallemex.app.interfaces.SelectServicePackagesCallBack;
import au.jallemex.customer.adapter.ServiceDetailsImageAdapter;
import au.jallemex.customer.adapter.ServicePackageDetailsAdapter;
import au.jallemex.customer.dialog.ChangeAddressOptionsDialog;
import au.jallemex.customer.dialog.SelectServicePackagesDialog;
import au.jallemex.customer.dialog.ServicesFAQsDialog;
import au.jallemex.customer.response.CompanyBusinessAddress;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;

import org.json.JSONArray;

public class ServiceDetailsActivity extends AppCompatActivity {
    ExtensiblePageIndicator extensiblePageIndicator;
    ViewPager vpServiceImage;
    TextView tvGetQuote, tvQuoteNumber, tvReset, tvContinue;
    ServiceDetailsImageAdapter imgServicesAdapter;
    RelativeLayout rlQetQuote, rl_toolbar;
    LinearLayout llResetQuote;
    TextView tvServiceName;
    TextView tvBack2, serviceFAQs;
    /**
     * Whether the quote-count badge was visible when Get Quote was tapped. The tap hides the
     * badge, and getServiceDetails shows it again for isFrom 1 only when this flag is true.
     */
    boolean isTvQuoteNumber;
    ProgressBar progressBarServiceFAQs;
    TextView tv_title;
    NestedScrollView nsv_main;
    Toolbar toolbar;
    CollapsingToolbarLayout collapsingToolbarLayout;
    AppBarLayout appBarLayout;
    /**
     * Read from the CUSTOMER_SETTING preferences on every onResume. isFirstTimeOfferEnable must
     * equal 1 for the offer badge to appear.
     */
    int isFirstTimeOfferEnable, isPromoCodeEnable;
    boolean firstTimeOffer;
    /**
     * Discount shown in the first-time-offer badge, cast to int for display, so 15.7 is shown as
     * "-15%". Zero hides the badge.
     */
    float discValue;
    /**
     * Position in CustomerUtils.newBookingServicesList of this service's unfinished quote, looked
     * up by service id in onResume. Null means no unfinished quote, and the screen then shows Get
     * Quote instead of Reset and Continue.
     */
    Integer unfinishedIndex;
    WebView wb_desc;
    ProgressBar pb_get_service_details, pb_reset, pb_continue;
    RecyclerView rv_service_package_details;
    public int REQUEST_PICK_ADDRESS_BY_MAP = 555;
    ViewGroup ll_first_time_offer;
    ViewGroup rl_toolbar_details;
    TextView tv_first_time_offer_value;
    ViewGroup ll_server_package;
    /**
     * Intent extra "isAddEdit", default 0. It is passed to ChangeAddressOptionsDialog and
     * forwarded to GetQuoteActivity, and the value 2 also adds editAddNewService = 3 to that
     * bundle.
     */
    int isAddEdit;
    /**
     * Deserialized from the "service" extra. onCreate and onResume call methods on it without a
     * null check, so the screen needs this extra.
     */
    ServiceCategoryObject service;
    /**
     * Intent extra "category_id", default 0. It is written onto the ContractorServices object from
     * the details reply before that object is forwarded to GetQuoteActivity.
     */
    int categoryID;
    View shadowView;
    /**
     * Set to true when a guest user confirms a property in SelectCustomerPropertiesDialog.
     */
    boolean isSelectPropertry = false;

    /**
     * The framework calls this overload only for activities declared with a persistable mode. It
     * repeats the orientation request but builds no UI; the one-argument onCreate below does all
     * the setup.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        // Up to API 25 (N_MR1) the requested orientation is reset to unspecified. Later versions
        // keep whatever orientation the manifest declares.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.N_MR1)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Binds every view, reads the extras, wires the collapsing toolbar and scroll shadow,
        // fills the media pager, description and package list, and installs the Get Quote handler.
        // The Reset and Continue handlers are installed in onResume instead, because they depend
        // on UnfinishedQuote.
        super.onCreate(savedInstanceState);
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.N_MR1)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        setContentView(R.layout.customer_activity_service_details);
        vpServiceImage = (ViewPager) findViewById(R.id.vp_service_image);
        tvGetQuote = (TextView) findViewById(R.id.tv_get_quote);
        tvQuoteNumber = (TextView) findViewById(R.id.tv_quote_number);
        tvReset = (TextView) findViewById(R.id.tv_reset);
        tvContinue = (TextView) findViewById(R.id.tv_continue);
        rl_toolbar = (RelativeLayout) findViewById(R.id.rl_toolbar);
        rlQetQuote = (RelativeLayout) findViewById(R.id.rl_get_quote);
        llResetQuote = (LinearLayout) findViewById(R.id.ll_reset_quote);
        tvServiceName = (TextView) findViewById(R.id.tv_service_name);
        tvBack2 = (TextView) findViewById(R.id.tv_back_2);
        serviceFAQs = (TextView) findViewById(R.id.tv_faq);
        progressBarServiceFAQs = (ProgressBar) findViewById(R.id.pb_get_service_faqs);
        tv_title = (TextView) findViewById(R.id.tv_title);
        extensiblePageIndicator = (ExtensiblePageIndicator) findViewById(R.id.flexibleIndicator);
        nsv_main = (NestedScrollView) findViewById(R.id.nsv_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        shadowView = (View) findViewById(R.id.shadow_id);
        ll_first_time_offer = (ViewGroup) findViewById(R.id.ll_first_time_offer);
        rl_toolbar_details = (ViewGroup) findViewById(R.id.rl_toolbar_details);
        tv_first_time_offer_value = (TextView) findViewById(R.id.tv_first_time_offer_value);
        wb_desc = (WebView) findViewById(R.id.wb_desc);
        pb_get_service_details = (ProgressBar) findViewById(R.id.pb_get_service_details);
        pb_reset = (ProgressBar) findViewById(R.id.pb_reset);
        pb_continue = (ProgressBar) findViewById(R.id.pb_continue);
        rv_service_package_details = (RecyclerView) findViewById(R.id.rv_service_package_details);
        ll_server_package = (ViewGroup) findViewById(R.id.ll_server_package);
        // If the extras fail to cast or read, the exception is only printed, and the fields keep
        // their defaults (null and 0).
        if (getIntent() != null) {
            try {
                service = (ServiceCategoryObject) getIntent().getSerializableExtra("service");
                isAddEdit = getIntent().getIntExtra("isAddEdit", 0);
                categoryID = getIntent().getIntExtra("category_id", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Recorded before any worker thread starts, because getCustomerProperties and
        // getServiceDetails post their UI work through MainApplication.sLastActivity rather than
        // through this reference.
        MainApplication.sLastActivity = this;
        setSupportActionBar(toolbar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later the toolbar details row gets a 24dp top margin, for example 48
            // px at density 2.0. Earlier versions get a margin of zero.
            int marginIn24Dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                    getResources().getDisplayMetrics());
            CustomerUtils.setMarginTop((ViewGroup.MarginLayoutParams)
                    rl_toolbar_details.getLayoutParams(), marginIn24Dp);
        } else
            CustomerUtils.setMarginTop((ViewGroup.MarginLayoutParams) rl_toolbar_details.getLayoutParams(), 0);

        // Sets the expanded-state look before any scrolling happens: a white back label, no shadow
        // and a hidden small title. This is the same state the offset listener sets when
        // verticalOffset is 0.
        tvBack2.setTextColor(ContextCompat.getColor(this, R.color.color_white));
        shadowView.setVisibility(View.GONE);
        tv_title.setVisibility(View.GONE);
        collapsingToolbarLayout.setTitle(service.getContractor_service_name());
        tv_title.setText(service.getContractor_service_name());
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                try {
                    // The bar counts as fully collapsed when the absolute offset equals the total
                    // scroll range, for example offset -400 with range 400. Offsets in between
                    // change nothing, so the last state set by either branch stays until the bar
                    // reaches one end.
                    if (Math.abs(verticalOffset) == appBarLayout.getTotalScrollRange()) {
                        //  Collapsed
                        tvBack2.setTextColor(ContextCompat.getColor(ServiceDetailsActivity.this, R.color.color_gray_333));
                        tv_title.setVisibility(View.VISIBLE);
                    } else if (verticalOffset == 0) {
                        //  Expanded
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
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                try {
                    // canScrollVertically(-1) is true once the content has moved away from the
                    // top, so the shadow appears only while scrolled and disappears again at the
                    // top.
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

        Utils.setHardwareAcceleratedON(getWindow());

        tvBack2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        serviceFAQs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the FAQ link for its spinner before getServiceFAQs runs. That method
                // restores the link in its connected and offline branches.
                progressBarServiceFAQs.setVisibility(View.VISIBLE);
                serviceFAQs.setVisibility(View.GONE);
                getServiceFAQs();
            }
        });
        extensiblePageIndicator.initViewWhiteCircle();

        // Video ids go first, followed by image entries. The video count is passed to the adapter
        // as the boundary: with 2 videos and 3 images the list holds 5 entries, size is 2, and
        // positions 0 and 1 are video ids.
        List<String> servicevideos = getServiceVideos(service.getVideos());
        int size = servicevideos.size();

        servicevideos.addAll(service.getImages());

        if (servicevideos != null && servicevideos.size() > 0) {
            imgServicesAdapter = new ServiceDetailsImageAdapter(this, servicevideos, size);
            vpServiceImage.setAdapter(imgServicesAdapter);
            vpServiceImage.setCurrentItem(0);

            // The page indicator is attached only when there is more than one item to swipe
            // through.
            if (servicevideos.size() > 1) {
                extensiblePageIndicator.initViewPager(vpServiceImage);
            }
        } else {
            imgServicesAdapter = new ServiceDetailsImageAdapter(ServiceDetailsActivity.this, null, size);
            vpServiceImage.setAdapter(imgServicesAdapter);
        }

        // The helper's array is used as height at index 0 and width at index 1, matching the
        // (width, height) order of RelativeLayout.LayoutParams.
        int[] imgWidthHeight = CustomerUtils.heightWidthImageForDetails(ServiceDetailsActivity.this);
        vpServiceImage.setLayoutParams(new RelativeLayout.LayoutParams(imgWidthHeight[1],
                imgWidthHeight[0]));

        tvServiceName.setText(service.getContractor_service_name());
        setDescriptionWebViewSettings();

        // The package section is shown only when the service has a non-empty package list. Nested
        // scrolling is turned off so the list moves with the outer NestedScrollView instead of
        // scrolling on its own.
        if (service.getServicePackages() != null && !service.getServicePackages().isEmpty()) {
            ll_server_package.setVisibility(View.VISIBLE);
            rv_service_package_details.setLayoutManager(new LinearLayoutManager(ServiceDetailsActivity.this, LinearLayoutManager.VERTICAL, false));
            rv_service_package_details.setNestedScrollingEnabled(false);
            ServicePackageDetailsAdapter servicePackageDetailsAdapter = new ServicePackageDetailsAdapter(service.getServicePackages(), this, null, null);
            rv_service_package_details.setAdapter(servicePackageDetailsAdapter);
        } else {
            ll_server_package.setVisibility(View.GONE);
        }
        // The description is wrapped in html/body tags before loadData. A null or empty
        // description still loads an empty body, so the WebView always receives a document.
        if (service.getDescription() != null && !service.getDescription().equalsIgnoreCase("")) {
            String yourHtmlTextData = "<html><body>" + service.getDescription() + "</body></html>";
            wb_desc.loadData(yourHtmlTextData, "text/html", "utf-8");
        } else {
            String yourHtmlTextData = "<html><body>" + "" + "</body></html>";
            wb_desc.loadData(yourHtmlTextData, "text/html", "utf-8");
        }

        tvGetQuote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks a new quote when the booking already holds a package and has services.
                // Without a connection a message is shown instead, and guest users go through
                // property selection before the address check.
                if (CustomerUtils.newBooking.getServicePackage() != null && CustomerUtils.newBooking.getNewBookingServices() != null && !CustomerUtils.newBooking.getNewBookingServices().isEmpty()) {
                    showErrorDialog(getString(R.string.only_one_service_for_the_pacakge), ServiceDetailsActivity.this);
                } else if (MainApplication.isConnected) {
                    // Saves the badge state before hiding it, so that getServiceDetails can put
                    // the badge back when the reply for isFrom 1 arrives.
                    isTvQuoteNumber = tvQuoteNumber.getVisibility() == View.VISIBLE;
                    tvQuoteNumber.setVisibility(View.GONE);
                    if (CustomerUtils.newBooking.isIs_guest_user()) {
                        getCustomerProperties();
                    } else {
                        openCategoryAndCheckAddressType();
                    }
                } else MsgWrapper.MsgNoInternetConnection();
            }
        });
    }

    /**
     * Runs the property request on a new thread. A successful reply with a non-empty list opens
     * the picker on sLastActivity, and the flow continues only through the dialog's onSuccess. A
     * failed or empty reply goes straight to openCategoryAndCheckAddressType.
     */
    private void getCustomerProperties() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                showProgress();
                // Request arguments are fixed: type "customer", an empty string, -1 and 0.
                GetCustomerProperties response = RequestWrapper.getCustomerProperties("customer", "", -1, 0);
                if (response != null && response.isSuccess() && response.getCustomerProperities() != null && !response.getCustomerProperities().isEmpty()) {
                    // show select property dialog
                    if (MainApplication.sLastActivity != null)
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    SelectCustomerPropertiesDialog.getInstance(false, 0, -1, response.getCustomerProperities(), new OnSaveCustomerProperties() {
                                        @Override
                                        public void onSuccess() {
                                            // Only onSuccess continues the flow. The two
                                            // booking-related callbacks are left empty, because
                                            // this screen is not opened from a booking.
                                            isSelectPropertry = true;
                                            openCategoryAndCheckAddressType();
                                        }

                                        @Override
                                        public void onEditFromBookingDetails(int NoteLimitLong, String NoteLimitREG, int strMsg, int wark_id) {

                                        }

                                        @Override
                                        public void onSuccessFromBooking(Booking booking) {

                                        }
                                    })
                                            .show(MainApplication.sLastActivity.getSupportFragmentManager(), "SelectCustomerPropertiesDialog");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        });
                } else openCategoryAndCheckAddressType();
                // Runs right after the dialog has been posted, not after the user chooses, so the
                // Get Quote button returns while the picker is still open.
                dismissProgress();
            }
        }).start();
    }

    private void openCategoryAndCheckAddressType() {
        // With no address on the shared booking, the business type decides how one is chosen. With
        // an address, the details request runs at once with isFrom 1.
        if (!CustomerUtils.newBooking.isAddressSelected()) {
            getCompanyBusinessAddress();
        } else {
            getServiceDetails(1);
        }
    }

    /**
     * Maps each video entry to its video id and keeps the original order. The input list is
     * iterated directly.
     */
    private List<String> getServiceVideos(ArrayList<ServiceCategoryObject.Videos> servicevideos) {
        List<String> strings = new ArrayList<>();
        for (ServiceCategoryObject.Videos s : servicevideos) {
            strings.add(s.getVideo_id());
        }
        return strings;
    }

    private void showProgress() {
        // Posts to the UI thread so worker threads can call it. It hides Get Quote behind the
        // details spinner, and dismissProgress reverses both changes.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pb_get_service_details.setVisibility(View.VISIBLE);
                tvGetQuote.setVisibility(View.GONE);
            }
        });
    }

    private void dismissProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pb_get_service_details.setVisibility(View.GONE);
                tvGetQuote.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Asks for the company's business type on a worker thread. "mobile" goes to the
     * location-choice dialog, "fixed" opens the business-address screen with request 1000, and any
     * other type asks the user. Both activity launches use request code 1000, and onActivityResult
     * re-runs the address check for that code.
     */
    private void getCompanyBusinessAddress() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                showProgress();

                CompanyBusinessAddress response = RequestWrapper.getCompanyBusinessAddressCustomerGuest();
                if (response != null && response.getBusiness_type() != null) {
                    /**********************
                     * 1)if mobile then let the customer choose the location
                     *
                     * 2)if fixed then open the business address screen
                     *
                     * 3)otherwise ask which location to use
                     * ********************/

                    if (response.getBusiness_type().equalsIgnoreCase("mobile")) {
                        // Passing true to setMobileOrFixedSelected marks the booking as mobile,
                        // which means the service happens at the customer's location. The fixed
                        // branch and the work-location button pass false.
                        CustomerUtils.newBooking.setMobileOrFixedSelected(true);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showChooseLocationDialog();
                            }
                        });
                        /* if it is fixed*/
                    } else if (response.getBusiness_type().equalsIgnoreCase("fixed")) {
                        CustomerUtils.newBooking.setMobileOrFixedSelected(false);
                        Intent addressIntent = new Intent(ServiceDetailsActivity.this, CustomerSelectBusinessAddressActivity.class);
                        startActivityForResult(addressIntent, 1000);
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ServiceDetailsActivity.this);
                                final View alertDialogView = View.inflate(ServiceDetailsActivity.this, R.layout.dialog_with_never_ask_me_again_and_vertical_btns, null);

                                final TextView tvTitle = alertDialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvTitle);
                                final TextView tvMsg = alertDialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvMsg);
                                final TextView btnYes = alertDialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnYes);
                                final TextView btnNo = alertDialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnNo);
                                final TextView btnKeepCurrent = alertDialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_keep);

                                final AlertDialog alertDialog = dialogBuilder.create();
                                alertDialog.setView(alertDialogView);
                                alertDialog.setCancelable(true);

                                tvTitle.setText(R.string.select_location_title);
                                tvMsg.setText(R.string.select_location_msg_customer);
                                btnYes.setText(R.string.work_location_customer);
                                btnNo.setText(R.string.my_location);
                                btnKeepCurrent.setText(getString(R.string.keep_current));

                                // Keep Current is shown only when the booking already uses a
                                // property address. It marks the booking as mobile and closes the
                                // dialog without opening another screen.
                                if (CustomerUtils.newBooking.isSelectPropertyAddress()) {
                                    btnKeepCurrent.setVisibility(View.VISIBLE);
                                    btnKeepCurrent.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            CustomerUtils.newBooking.setMobileOrFixedSelected(true);
                                            alertDialog.dismiss();
                                        }
                                    });
                                }

                                // Work location means fixed. It opens the business-address screen,
                                // and the result comes back through onActivityResult with request
                                // 1000.
                                btnYes.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        CustomerUtils.newBooking.setMobileOrFixedSelected(false);
                                        Intent addressIntent = new Intent(ServiceDetailsActivity.this, CustomerSelectBusinessAddressActivity.class);
                                        startActivityForResult(addressIntent, 1000);
                                        alertDialog.dismiss();
                                    }
                                });
                                // My location means mobile. It goes through the same location
                                // dialog as the "mobile" business type.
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
                } else {
                    // If there is no reply or no business type, the mobile path is used, so the
                    // user can still choose a location.
                    CustomerUtils.newBooking.setMobileOrFixedSelected(true);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showChooseLocationDialog();
                        }
                    });
                }
                // Called after the dialog or screen has been posted, so the Get Quote button
                // reappears before the user has answered.
                dismissProgress();
            }
        }).start();
    }

    /***
     * @param isMobile true if mobile is seleetd
     * @note if mobile then need to set address properly
     */
    private void businessTypeMobile(boolean isMobile) {
        // Stores the mobile/fixed choice. If the booking already has a non-blank state and a
        // non-zero city id, it marks the address as selected and requests details at once.
        // Otherwise it opens the map search with request 1000, and onActivityResult repeats the
        // same state and city check.
        CustomerUtils.newBooking.setMobileOrFixedSelected(isMobile);

        //if customer already have some address entered then no need to open search page so check state and city
        if ((CustomerUtils.newBooking.getBookingState() != null) && !(CustomerUtils.newBooking.getBookingState().trim().isEmpty()) && CustomerUtils.newBooking.getBookingCityId() != 0) {
            CustomerUtils.newBooking.setAddressSelected(true);
            getServiceDetails(1);
            return;
        }

        Intent intent = new Intent(this, SearchAddressOnMapActivity.class);
        startActivityForResult(intent, 1000);
    }

    private void showChooseLocationDialog() {
        try {
            // The int passed to the dialog's onSuccess is not read: businessTypeMobile always
            // receives true here. The failed and no-argument callbacks do nothing.
            ChangeAddressOptionsDialog.newInstance(ServiceDetailsActivity.this, isAddEdit, new GeneralCallback() {

                @Override
                public void onSuccess(int isMobile) {
                    businessTypeMobile(true);
                }

                @Override
                public void onFailed() {

                }

                @Override
                public void onSuccess() {

                }
            }).show(getSupportFragmentManager(), "ChangeAddressOptionsDialog");
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources for this screen come from the context returned by LocaleManager.setLocale, so
        // strings follow the locale that helper chooses.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    public void setDescriptionWebViewSettings() {
        // Turns on hardware acceleration for the window before the description WebView is
        // configured.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        final WebSettings webSettings = wb_desc.getSettings();
        // The description is static HTML passed to loadData. JavaScript, file access, DOM storage
        // and automatic popup windows are switched off, content access is allowed, and the
        // overview and wide-viewport modes stay off so the text lays out at the view's width.
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setUseWideViewPort(false);
        webSettings.setDomStorageEnabled(false);
        webSettings.setJavaScriptEnabled(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 1000 comes from the map search or business-address screen. If that screen left a
        // non-blank state and a non-zero city id, the address check runs again, which leads to
        // getServiceDetails(1) once the booking counts its address as selected.
        super.onActivityResult(requestCode, resultCode, intent);
        //if result of address is ok then call next screen directly instead of first showing fixed and mobile option
        if (requestCode == 1000) {
            if ((CustomerUtils.newBooking.getBookingState() != null
                    && !(CustomerUtils.newBooking.getBookingState().trim().isEmpty())
                    && CustomerUtils.newBooking.getBookingCityId() != 0)) {
                openCategoryAndCheckAddressType();
            }
        } else if (resultCode == 55) {
            if ((CustomerUtils.newBooking.getBookingState() != null
                    && !(CustomerUtils.newBooking.getBookingState().trim().isEmpty())
                    && CustomerUtils.newBooking.getBookingCityId() != 0)) {
                openCategoryAndCheckAddressType();
            }
        }
        // RESULT_OK from any request closes this screen, including a GetQuoteActivity started with
        // request 100.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * No request is made here. The FAQ dialog receives the service id and is shown, and the
     * spinner is swapped back to the link straight away.
     */
    private void getServiceFAQs() {
        if (MainApplication.isConnected) {
            try {
                // The dialog is shown only while the activity is not finishing. If it is
                // finishing, the spinner is left as it was.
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

    @Override
    protected void onResume() {
        // Runs on every return to the screen. It re-registers this activity as sLastActivity,
        // rereads the offer settings, and rebuilds either the Get Quote or the Reset/Continue
        // state from the shared quote data.
        super.onResume();
        try {
            MainApplication.sLastActivity = this;
            Utils.handleTheNotch(ServiceDetailsActivity.this);
            SharedPreferences sharedPreferences = getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE);
            firstTimeOffer = sharedPreferences.getBoolean("FirstTimeOffer", false);
            isFirstTimeOfferEnable = sharedPreferences.getInt("is_first_time_offer_enable", 0);
            isPromoCodeEnable = sharedPreferences.getInt("is_promo_code_enable", 0);
            discValue = sharedPreferences.getFloat("discValue", 0);

            // UnfinishedQuote maps a service id to an index in newBookingServicesList. A missing
            // key gives null, which selects the Get Quote layout.
            unfinishedIndex = CustomerUtils.UnfinishedQuote.get(service.getService_id());
            if (unfinishedIndex == null) {
                rlQetQuote.setVisibility(View.VISIBLE);
                llResetQuote.setVisibility(View.GONE);
                int quoteCount = 0;

                //show correct count for the quotes which are in cart for perticular service
                for (int i = 0; i < CustomerUtils.newBookingServicesList.size(); i++) {
                    if (CustomerUtils.newBookingServicesList.get(i).getServiceID() == service.getService_id()) {
                        quoteCount++;
                    }
                }

                if (quoteCount == 0) {
                    tvQuoteNumber.setVisibility(View.GONE);
                    tvGetQuote.setText(R.string.book_service);
                } else {
                    tvQuoteNumber.setVisibility(View.VISIBLE);
                    tvQuoteNumber.setText(String.format(Locale.getDefault(), "%d", quoteCount));
                    tvGetQuote.setText(R.string.get_another_quote);
                }
            } else {
                rlQetQuote.setVisibility(View.GONE);
                llResetQuote.setVisibility(View.VISIBLE);

                // The Continue and Reset listeners are installed again on each resume in the
                // unfinished state, replacing the earlier ones, so they always use the current
                // unfinishedIndex.
                tvContinue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Continue uses the same package-versus-cart guard as Get Quote, then
                        // requests details with isFrom 3.
                        if (CustomerUtils.newBooking.getServicePackage() != null && CustomerUtils.newBooking.getNewBookingServices() != null && !CustomerUtils.newBooking.getNewBookingServices().isEmpty()) {
                            showErrorDialog(getString(R.string.only_one_service_for_the_pacakge), ServiceDetailsActivity.this);
                        } else if (MainApplication.isConnected) {
                            // Disabled before the request so a second tap cannot start another
                            // one. It is re-enabled via enableClick when the reply arrives.
                            tvContinue.setEnabled(false);
                            tvReset.setVisibility(View.GONE);
                            tvContinue.setVisibility(View.GONE);
                            pb_continue.setVisibility(View.VISIBLE);
                            pb_reset.setVisibility(View.GONE);
                            getServiceDetails(3);
                        } else MsgWrapper.MsgNoInternetConnection();
                    }
                });


                tvReset.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (MainApplication.isConnected) {
                            // Reset disables itself, hides both buttons and shows the reset
                            // spinner. getServiceDetails with isFrom 2 re-enables it through
                            // enableClick and removes the unfinished entry.
                            tvReset.setEnabled(false);
                            tvReset.setVisibility(View.GONE);
                            tvContinue.setVisibility(View.GONE);
                            pb_continue.setVisibility(View.GONE);
                            pb_reset.setVisibility(View.VISIBLE);
                            getServiceDetails(2);
                        } else MsgWrapper.MsgNoInternetConnection();
                    }
                });
            }
            // The offer badge is shown only when the offer has not been used, the discount is
            // non-zero and the enable flag is 1. For example, discValue 20 with the flag set shows
            // "-20%".
            if (!firstTimeOffer && discValue != 0) {
                if (isFirstTimeOfferEnable == 1) {
                    ll_first_time_offer.setVisibility(View.VISIBLE);
                    tv_first_time_offer_value.setText(String.format(Locale.getDefault(), "-%d%%", (int) discValue));
                } else
                    ll_first_time_offer.setVisibility(View.GONE);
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
            // The collapsed and expanded titles use separate styles, so the title text changes as
            // the bar collapses.
            collapsingToolbarLayout.setCollapsedTitleTextAppearance(R.style.collapsedappbar);
            collapsingToolbarLayout.setExpandedTitleTextAppearance(R.style.expandedappbar);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void dynamicToolbarColor() {
        try {
            // The scrim is the colour the collapsing toolbar fades to when collapsed. The status
            // bar scrim colours the status bar area in that state.
            collapsingToolbarLayout.setContentScrimColor(ContextCompat.getColor(this,
                    R.color.color_white));
            collapsingToolbarLayout.setStatusBarScrimColor(ContextCompat.getColor(this,
                    R.color.color_grey_36));
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * isFrom tells which button started the request: 1 for Get Quote, 2 for Reset and 3 for
     * Continue. It decides which buttons and spinners are restored. On every successful reply the
     * flow then goes on to the package checks and the quote screen.
     */
    public void getServiceDetails(final int isFrom) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                showProgress();

                FormBody.Builder params = new FormBody.Builder();
                JSONArray jsonArray = new JSONArray();
                // service_id is sent as a JSON array holding one id, for example "[42]".
                jsonArray.put(service.getService_id());
                params.add("company_id", Constants.COMPANY_ID);
                params.add("service_id", jsonArray.toString());

                // The address fields are joined to "", so a null state, suburb or post code is
                // sent as the text "null". City id 0 is sent as "0".
                params.add("city_id", "" + CustomerUtils.newBooking.getBookingCityId());
                params.add("state", "" + CustomerUtils.newBooking.getBookingState());
                params.add("suburb", "" + CustomerUtils.newBooking.getBookingSubUrb());
                params.add("postCode", "" + CustomerUtils.newBooking.getBookingPostCode());
                params.add("os", "android").add("s3", "1");

                final ServicesDetailsResponse response = RequestWrapper.getServicesDetails(params, false);

                // A reply counts as successful only with a non-empty service list whose first
                // element is non-null. Only that first element is used below.
                if (response != null && response.getService() != null && !response.getService().isEmpty() && response.getService().get(0) != null) {

                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFrom == 1) {
                                pb_get_service_details.setVisibility(View.GONE);
                                tvGetQuote.setVisibility(View.VISIBLE);
                                if (isTvQuoteNumber)
                                    tvQuoteNumber.setVisibility(View.VISIBLE);
                                tvGetQuote.setEnabled(true);
                            } else if (isFrom == 2) {
                                CustomerUtils.enableClick(tvReset);
                                // The boxed index is read into an int so that List.remove(int)
                                // removes by position, not by value. The bounds check skips the
                                // removal if the list has shrunk below that index, and the
                                // UnfinishedQuote entry is cleared either way.
                                int index = unfinishedIndex;
                                if (index < CustomerUtils.newBookingServicesList.size()) {
                                    CustomerUtils.newBookingServicesList.remove(index);
                                }
                                CustomerUtils.UnfinishedQuote.remove(service.getService_id());
                                tvReset.setVisibility(View.VISIBLE);
                                tvContinue.setVisibility(View.VISIBLE);
                                pb_continue.setVisibility(View.GONE);
                                pb_reset.setVisibility(View.GONE);
                            } else if (isFrom == 3) {
                                CustomerUtils.enableClick(tvContinue);
                                tvReset.setVisibility(View.VISIBLE);
                                tvContinue.setVisibility(View.VISIBLE);
                                pb_continue.setVisibility(View.GONE);
                                pb_reset.setVisibility(View.GONE);
                            }

                            /*If user select package after select any other service then show error*/
                            if (CustomerUtils.newBooking.getServicePackage() == null && response.getService().get(0).getIs_package() && CustomerUtils.newBooking.getNewBookingServices() != null && !CustomerUtils.newBooking.getNewBookingServices().isEmpty()) {
                                showErrorDialog(getString(R.string.you_cant_add_package_to_this_cart), ServiceDetailsActivity.this);

                                /*If selected service contain service package need to show dialog*/
                            } else if (response.getService().get(0).getService_packages() != null && !response.getService().get(0).getService_packages().isEmpty()) {
                                try {
                                    SelectServicePackagesDialog.getInstance(ServiceDetailsActivity.this, true, response.getService().get(0).getService_packages(), new SelectServicePackagesCallBack() {
                                        @Override
                                        public void onSuccess(ServicePackage servicePackage) {
                                            // A package with a non-zero frequency hides the
                                            // recur-every option. A frequency of 0 shows it.
                                            if (servicePackage.getFrequency() != 0) {
                                                CustomerUtils.newBooking.setShowRecurEvery(false);
                                            } else {
                                                CustomerUtils.newBooking.setShowRecurEvery(true);
                                            }
                                            CustomerUtils.newBooking.setServicePackage(servicePackage);
                                            Intent getQuoteActivityIntent = new Intent(ServiceDetailsActivity.this, GetQuoteActivity.class);
                                            // The reply object itself gets the category id and is
                                            // passed as a Parcelable through ActivityBridge.
                                            // Request code 100 means a RESULT_OK reply from
                                            // GetQuoteActivity closes this screen.
                                            ContractorServices data = response.getService().get(0);
                                            data.setCategory_id(categoryID);
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("isAddEdit", isAddEdit);
                                            bundle.putParcelable("service", data);
                                            if (isAddEdit == 2) {
                                                bundle.putInt("editAddNewService", 3);
                                            }
                                            new ActivityBridge(ServiceDetailsActivity.this).putData(bundle, getQuoteActivityIntent);
                                            startActivityForResult(getQuoteActivityIntent, 100);
                                        }

                                        @Override
                                        public void onFailed() {
                                        }
                                    }).show(getSupportFragmentManager(), "CustomerSelectProfileDialog");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            } else {
                                // A service without packages goes straight to GetQuoteActivity,
                                // with the same bundle as the package path.
                                Intent getQuoteActivityIntent = new Intent(ServiceDetailsActivity.this, GetQuoteActivity.class);
                                ContractorServices data = response.getService().get(0);
                                data.setCategory_id(categoryID);
                                Bundle bundle = new Bundle();
                                bundle.putInt("isAddEdit", isAddEdit);
                                bundle.putParcelable("service", data);
                                if (isAddEdit == 2) {
                                    bundle.putInt("editAddNewService", 3);
                                }
                                new ActivityBridge(ServiceDetailsActivity.this).putData(bundle, getQuoteActivityIntent);
                                startActivityForResult(getQuoteActivityIntent, 100);
                            }
                        }
                    });
                } else {
                    // A reply with no service list clears the booking's address flag, so the next
                    // tap goes through address selection again.
                    if (response != null && response.getService() == null && CustomerUtils.newBooking != null)
                        CustomerUtils.newBooking.setAddressSelected(false);
                    // A message is shown only when the reply type is "error". Any reply without a
                    // service, or no reply, puts the buttons back.
                    final String msg = response != null && response.getType() != null && response.getType().equalsIgnoreCase("error") ? response.getMsg() : null;
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Restores the controls of the button that started the request, and
                            // shows the error text, if there is one, anchored to that button.
                            if (isFrom == 1) {
                                if (msg != null)
                                    Snackbar.make(tvGetQuote, msg, Snackbar.LENGTH_LONG).show();
                                pb_get_service_details.setVisibility(View.GONE);
                                tvGetQuote.setVisibility(View.VISIBLE);
                                if (isTvQuoteNumber)
                                    tvQuoteNumber.setVisibility(View.VISIBLE);
                                tvGetQuote.setEnabled(true);
                            } else if (isFrom == 2) {
                                if (msg != null)
                                    Snackbar.make(tvReset, msg, Snackbar.LENGTH_LONG).show();
                                tvReset.setEnabled(true);
                                tvReset.setVisibility(View.VISIBLE);
                                tvContinue.setVisibility(View.VISIBLE);
                                pb_continue.setVisibility(View.GONE);
                                pb_reset.setVisibility(View.GONE);
                            } else if (isFrom == 3) {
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
                // Runs on every path after the UI work has been posted. It undoes showProgress by
                // hiding the details spinner and showing Get Quote.
                dismissProgress();
            }
        }).start();
    }

    /**
     * Shows a message in the app's custom dialog layout, with the title and cancel button hidden
     * and an OK button that dismisses it. The dialog is shown only while the activity is not
     * finishing. Exceptions are printed and not sent to Crashlytics.
     */
    private void showErrorDialog(String string, Context context) {
        try {
            Dialog dialog = new Dialog(context);
            if (dialog.getWindow() != null) {
                // requestFeature must be called before setContentView, otherwise Android throws.
                // That is why the title bar is removed first.
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
            // A transparent window background lets the layout's own shape show, and the layout is
            // then sized to full width and wrap-content height.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_new_design);
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
            final TextView tvTitle = dialog.findViewById(R.id.dialog_new_design_tvTitle);
            final TextView tvMessage = dialog.findViewById(R.id.dialog_new_design_tvMessage);
            final TextView btnOk = dialog.findViewById(R.id.dialog_new_design_tvOk);
            final TextView tvCancel = dialog.findViewById(R.id.dialog_new_design_tvCancel);

            tvMessage.setText(string);
            btnOk.setText(context.getString(R.string.ok_));
            tvCancel.setVisibility(View.GONE);
            tvTitle.setVisibility(View.GONE);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            if (!isFinishing())
                dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
