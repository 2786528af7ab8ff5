/*
 * Runs a customer booking as a sequence of fragment pages in a view pager. onCreate builds the
 * page list from stored customer settings, and the page-change listener then keeps the arrows,
 * progress bar, title and price total in step with the selected page. Next and previous clicks are
 * passed to whichever fragment last registered as IOnNextClickListener or IOnPrevClickListener;
 * fragments that finish asynchronously advance the pager through onNextClick(boolean) and
 * onPrevClick(boolean). State is shared through static fields here and through the static booking
 * objects in CustomerUtils. Background threads load property types and saved payment methods and
 * apply the results on the UI thread. Pages are found by class name, because the optional pages
 * shift every later index.
 */
package au.jallemex.customer.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetAllPropertyTypeResponse;
import au.jallemex.app.api.respone.customer.AddCustomerBillingResponse;
import au.jallemex.app.api.respone.customer.AddEditNewCustomerResponse;
import au.jallemex.app.api.respone.customer.CustomerAddBillingInfoDataResponse;
import au.jallemex.app.api.respone.customer.CustomerPaymentMethod;
import au.jallemex.app.api.respone.customer.CustomerPaymentMethodsResponse;
import au.jallemex.app.api.respone.customer.CustomerTypeArrayResponse;
import au.jallemex.app.api.respone.newbooking.GetUnavailablesForDate;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllPropertyType;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.entities.NewBooking;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.customer.adapter.CustomerMakeBookingViewPagerAdapter;
import au.jallemex.customer.customeviewpager.UltraViewPager;
import au.jallemex.customer.fragment.CompleteBookingFragment;
import au.jallemex.customer.fragment.ConfirmServicesFragment;
import au.jallemex.customer.fragment.CustomerAvailabilityFragment;
import au.jallemex.customer.fragment.CustomerBookingOverviewFragment;
import au.jallemex.customer.fragment.CustomerContactsFragment;
import au.jallemex.customer.fragment.CustomerInstructionsFragment;
import au.jallemex.customer.fragment.CustomerLocationFragment;
import au.jallemex.customer.fragment.CustomerPaymentMethodsFragment;
import au.jallemex.customer.fragment.FormsFragment;
import au.jallemex.customer.interfaces.IOnBackPressedFragment;
import au.jallemex.customer.interfaces.IOnNextClickListener;
import au.jallemex.customer.interfaces.IOnPrevClickListener;
import au.jallemex.customer.interfaces.OpenAddPaymentMethods;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import dk.waxing.app.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Multi-step booking flow for customers, one fragment per page of the view pager.
 *
 * @see CustomerBaseActivity
 */

public class MakeBookingActivity extends CustomerBaseActivity implements OpenAddPaymentMethods {

    /**
     * Starts empty and is replaced by preparePropertyTypes with the server's property types, led
     * by a placeholder entry whose id is -1. Being static, it keeps its last value across activity
     * instances until it is replaced again.
     */
    public static AllPropertyType[] propertyValues = new AllPropertyType[]{};
    public static CustomerTypeArrayResponse[] customerPropertyValues = new CustomerTypeArrayResponse[]{};
    /**
     * Sent as the "bokNo" extra to LoginWithBookingNumber when a customer who is not logged in
     * leaves the completion page.
     */
    public static String bokNo = "";
    public static String booking_id = "";
    CustomerBookingOverviewFragment customerBookingOverviewFragment;
    FormsFragment formsFragment;
    /**
     * Together with state, street, strName, strNo, suburb and cityID, this holds a copy of the
     * address in CustomerUtils.newBooking. The copy is taken in onCreate and taken again when
     * request 100 returns RESULT_OK.
     */
    public static String postCode;
    public static String state;
    public static String street;
    public static String strName;
    public static String strNo;
    public static String suburb;
    /**
     * Read from the "isAddEdit" intent extra, defaulting to 0. The values 2 and 3 send the confirm
     * button to prepareBookingObject instead of saveBookingDataByCustomer. onDestroy sets it back
     * to 0.
     */
    public static int isAddEdit = 0;
    /**
     * Login state read in onCreate and used to pick the property-type request. onBackPressed reads
     * a fresh local copy from preferences instead of this field.
     */
    public static boolean isLogin;
    public static int cityID = 0;
    /**
     * Static so that the static onCompleteBooking can press the next button. onDestroy sets both
     * to null, so they are only usable while an instance is alive.
     */
    public static FloatingActionButton fb_next, fb_prev;
    public CustomerMakeBookingViewPagerAdapter adapter;
    /**
     * Index of the selected page, set first in onPageSelected. The arrow, click and back logic
     * read this field rather than asking the pager.
     */
    public int position = 0;
    public TextView tv_confirm;
    public ProgressBar pb_confirm;
    ProgressBar pb_save;
    public TextView tv_save_payment_method;
    public TextView tv_total;
    public TextView tv_title;
    public RelativeLayout rl_confirm;
    public UltraViewPager view_pager;
    /**
     * Page order, built once in onCreate and handed to the adapter. The overview page is always at
     * size - 2 and the completion page at size - 1, and showHideArrows depends on that.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private ProgressBar pg_bar_pages;
    /**
     * Set by whichever page registers last. While none is registered, a click raises an exception
     * that the click handler catches and records.
     */
    private IOnNextClickListener onNextClickListener;
    private IOnPrevClickListener onPrevClickListener;
    private IOnBackPressedFragment onBackPressedFragment;
    private Toolbar toolbar;
    /**
     * Currency prefix for the total, read from preferences and HTML-decoded in getPrice. It falls
     * back to "" when unset.
     */
    private String currency_symbol;
    /**
     * Read from preferences, defaulting to 0. It decides whether the payment page is added,
     * whether the save-card button appears, and whether saving shows an error (for 0).
     */
    int gateway_payment_id;
    boolean isShow_property_type;
    boolean is_show_customer_forms;

    /**
     * For new payment methods
     */
    public ArrayList<Serializable> newBookingPaymentMethods = new ArrayList<>();

    /**
     * Snapshot of the next button's visibility, taken by isNextButtonVisible and applied again in
     * onResume while the availability page is current.
     */
    public boolean isNextAppearInCsutomerAvailabilityFragment = false;

    /**
     * Reads the settings and the booking address, starts the background loads, builds the page
     * list, wires the pager and buttons, and sets the first page. isShow_property_type must be
     * read before preparePropertyTypes runs, because that method does nothing when the flag is
     * false.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.customer_activity_make_booking);

        CustomerUtils.setHardwareAcceleratedON(getWindow());

        isLogin = CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(this);
        if (getIntent() != null) {
            // A missing extra yields 0, which selects the saveBookingDataByCustomer path on
            // confirm.
            isAddEdit = getIntent().getIntExtra("isAddEdit", 0);
        }

        postCode = CustomerUtils.newBooking.getBookingPostCode();
        state = CustomerUtils.newBooking.getBookingState();
        street = CustomerUtils.newBooking.getBookingStreet();
        strName = CustomerUtils.newBooking.getBookingStreetName();
        strNo = CustomerUtils.newBooking.getBookingStreetNumber();
        suburb = CustomerUtils.newBooking.getBookingSubUrb();
        cityID = CustomerUtils.newBooking.getBookingCityId();

        // Every flag that adds an optional page is read from these preferences, and each defaults
        // to false or 0 when it is absent.
        SharedPreferences customerPrefs = getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE);
        currency_symbol = customerPrefs.getString("currency_symbol", "");

        isShow_property_type = customerPrefs.getBoolean("show_property_type", false);

        gateway_payment_id = customerPrefs.getInt("gateway_payment_id", 0);
        is_show_customer_forms = customerPrefs.getBoolean("isShow_customer_forms", false);
        boolean upload_image_forms = customerPrefs.getBoolean("upload_image_forms", false);
        boolean view_payment_form = customerPrefs.getBoolean("view_payment_form", false);

        ImageView iv_image = findViewById(R.id.iv_image);
        pb_confirm = findViewById(R.id.pb_confirm);
        pb_save = findViewById(R.id.pb_save);
        pg_bar_pages = findViewById(R.id.pg_bar_pages);
        fb_next = findViewById(R.id.fb_next);
        fb_prev = findViewById(R.id.fb_prev);

        tv_confirm = findViewById(R.id.tv_confirm);
        tv_total = findViewById(R.id.tv_total);
        tv_title = findViewById(R.id.tv_title);
        tv_save_payment_method = findViewById(R.id.tv_save_payment_method);

        rl_confirm = findViewById(R.id.rl_confirm);
        toolbar = findViewById(R.id.toolbar);

        ViewGroup rl_toolbar_details = findViewById(R.id.rl_toolbar_details);

        ImageView img_back = findViewById(R.id.img_back);

        // Runs on a background thread, so propertyValues may still be the empty array while the
        // first pages are showing.
        preparePropertyTypes();

        // Passing false loads the methods without telling the payment page to refresh.
        getPaymentMethod(false);

        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        // Kept in a field because the confirm button calls this fragment directly, whatever page
        // is selected.
        customerBookingOverviewFragment = CustomerBookingOverviewFragment.newInstance(this);

        // Page order example: with forms, image uploads and a payment page all enabled there are 9
        // pages (services, forms, availability, location, contacts, instructions, payment,
        // overview, completion). With none of them there are 6.
        fragments.add(ConfirmServicesFragment.newInstance(this));
        if (is_show_customer_forms) {
            // Kept in a field so onActivityResult can pass form results on to it.
            formsFragment = new FormsFragment();
            fragments.add(formsFragment);
        }
        fragments.add(CustomerAvailabilityFragment.newInstance(this));
        fragments.add(new CustomerLocationFragment());
        fragments.add(new CustomerContactsFragment());
        if (upload_image_forms) {
            fragments.add(new CustomerInstructionsFragment());
        }
        // The payment page is skipped for gateway ids 7 and 10 even when view_payment_form is
        // true.
        if (gateway_payment_id != 7 &&
                gateway_payment_id != 10) {
            if (view_payment_form) {
                fragments.add(CustomerPaymentMethodsFragment.newInstance(this));
            }
        }
        // The overview and completion pages are always added last, so their indexes are
        // fragments.size() - 2 and fragments.size() - 1.
        fragments.add(customerBookingOverviewFragment);
        fragments.add(new CompleteBookingFragment());

        adapter = new CustomerMakeBookingViewPagerAdapter(getSupportFragmentManager(), fragments);

        view_pager = findViewById(R.id.view_pager);
        view_pager.setAdapter(adapter);

        // Tints the progress drawable opaque white. A maximum of 100 lets setProgressBar work in
        // percent.
        pg_bar_pages.getProgressDrawable().setColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN);
        pg_bar_pages.setMax(100);

        final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                try {
                    // position is stored before showHideArrows and setProgressBar run, because
                    // both read the field rather than the argument.
                    position = i;

                    showHideArrows();
                    setProgressBar(i);

                    // Each page's refresh() runs every time it becomes the selected page. The
                    // checks go by runtime type, so the optional pages need no index arithmetic.
                    if (adapter.getFragment(i) instanceof ConfirmServicesFragment) {
                        ((ConfirmServicesFragment) adapter.getFragment(i)).refresh();
                    } else if (adapter.getFragment(i) instanceof FormsFragment) {
                        ((FormsFragment) adapter.getFragment(i)).refresh();
                    } else if (adapter.getFragment(i) instanceof CustomerAvailabilityFragment) {
                        // On the availability page the next arrow is hidden first; it stays hidden
                        // until showNextArrow or showNextButton is called.
                        hideNextArrow();
                        ((CustomerAvailabilityFragment) adapter.getFragment(i)).refresh();
                    } else if (adapter.getFragment(i) instanceof CustomerLocationFragment) {
                        ((CustomerLocationFragment) adapter.getFragment(i)).refresh();
                    } else if (adapter.getFragment(i) instanceof CustomerContactsFragment) {
                        ((CustomerContactsFragment) adapter.getFragment(i)).refresh();
                    } else if (adapter.getFragment(i) instanceof CustomerInstructionsFragment) {
                        ((CustomerInstructionsFragment) adapter.getFragment(i)).refresh();
                    } else if (adapter.getFragment(i) instanceof CustomerPaymentMethodsFragment) {
                        ((CustomerPaymentMethodsFragment) adapter.getFragment(i)).refresh();
                    } else if (adapter.getFragment(i) instanceof CustomerBookingOverviewFragment) {
                        ((CustomerBookingOverviewFragment) adapter.getFragment(i)).refresh();
                    } else if (adapter.getFragment(i) instanceof CompleteBookingFragment) {
                        ((CompleteBookingFragment) adapter.getFragment(i)).refresh();
                        // The toolbar is hidden on the completion page, and nothing in this
                        // activity makes it visible again.
                        toolbar.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    // Errors are recorded to Crashlytics and swallowed, so a failing refresh does
                    // not crash the page change.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        };

        view_pager.setOnPageChangeListener(pageChangeListener);
        view_pager.setScrollMode(UltraViewPager.ScrollMode.HORIZONTAL);
        // Posted so it runs after the pager is laid out. Showing page 0 at start does not call
        // onPageSelected by itself.
        view_pager.post(new Runnable() {
            @Override
            public void run() {
                // Run the page-selected logic once for the initial page
                try {
                    pageChangeListener.onPageSelected(view_pager.getCurrentItem());
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });

        fb_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Log.i("ssssss", "onClick: fb_next");
                    // For the instructions, forms and contacts pages the listener receives the
                    // activity. This handler does not move the pager for them, leaving the advance
                    // to onNextClick(boolean).
                    if (adapter.getFragment(position) instanceof CustomerInstructionsFragment) {
                        onNextClickListener.onNextClick(MakeBookingActivity.this);
                    } else if (adapter.getFragment(position) instanceof FormsFragment) {
                        onNextClickListener.onNextClick(MakeBookingActivity.this);
                    } else if (adapter.getFragment(position) instanceof CustomerContactsFragment) {
                        onNextClickListener.onNextClick(MakeBookingActivity.this);
                    } else {
                        // For the remaining pages the listener answers synchronously whether the
                        // pager may move on.
                        boolean performClick = onNextClickListener.onNextClick();

                        // The availability page is excluded, so its listener's return value never
                        // advances the pager here.
                        if (position < fragments.size() && position != getFragmentPosition("CustomerAvailabilityFragment") && position != getFragmentPosition("CustomerContactsFragment") && performClick) {
                            view_pager.setCurrentItem(position + 1);
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });

        fb_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Log.i("ssssss", "onClick: fb_prev");
                    // The instructions and contacts pages receive the activity and handle going
                    // back themselves.
                    if (adapter.getFragment(position) instanceof CustomerInstructionsFragment) {
                        onPrevClickListener.onPrevClick(MakeBookingActivity.this);
                    } else if (adapter.getFragment(position) instanceof CustomerContactsFragment) {
                        onPrevClickListener.onPrevClick(MakeBookingActivity.this);
                    } else {
                        boolean performClick = onPrevClickListener.onPrevClick();
                        if (!(adapter.getFragment(position) instanceof CustomerContactsFragment)) {
                            // Page 0 has no previous page, so the pager moves back only from later
                            // pages and only when the listener agrees.
                            if (position != 0 && performClick) {
                                view_pager.setCurrentItem(position - 1);
                            }
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });

        // Sets the arrows and progress for position 0 before the posted first-page callback runs.
        showHideArrows();
        setProgressBar(position);
        setBackgroundImage(iv_image);

        tv_total.setText(getPrice());

        view_pager.setCurrentItem(0);
        tv_save_payment_method.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A gateway id of 0 shows an error dialog instead of trying to save a card.
                if (gateway_payment_id != 0) {
                    onSaveClick();
                } else {
                    MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), getString(R.string.company_did_not_have_eway_account));
                }
            }
        });
        // Needs a connection. The progress bar and label are passed on so the overview fragment
        // can show progress while it submits.
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline, only the no-connection message is shown and nothing is submitted.
                if (MainApplication.isConnected) {
                    if (customerBookingOverviewFragment != null) {
                        if (isAddEdit == 2 || isAddEdit == 3) {
                            customerBookingOverviewFragment.prepareBookingObject(pb_confirm, tv_confirm);
                        } else {
                            customerBookingOverviewFragment.saveBookingDataByCustomer(pb_confirm, tv_confirm);
                        }
                    }
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });

        // Adds a 24dp top margin under the status bar on Lollipop and later, converted with the
        // display density. For example, a density of 3.0 gives 72px.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int height_margin = 24;
            int marginInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height_margin, getResources().getDisplayMetrics());
            CustomerUtils.setMarginTop((ViewGroup.MarginLayoutParams) rl_toolbar_details.getLayoutParams(), marginInPx);
        } else {
            CustomerUtils.setMarginTop((ViewGroup.MarginLayoutParams) rl_toolbar_details.getLayoutParams(), 0);
        }
    }

    /**
     * Sums the subtotals of the booked services and skips a service when
     * CustomerUtils.UnfinishedQuote maps its service ID to that service's own list index. Example:
     * services [A id 5 subtotal 20.0, B id 7 subtotal 30.0] with UnfinishedQuote {7→1}: B sits at
     * index 1 and is skipped, so the total is 20.0. An exception part way through keeps the
     * partial sum.
     */
    private String getPrice() {

        double price = 0;
        try {

            for (int i = 0; i < CustomerUtils.newBookingServicesList.size(); i++) {

                NewBookingServices s = CustomerUtils.newBookingServicesList.get(i);
                Integer key = CustomerUtils.UnfinishedQuote.get(s.getServiceID());

                // key != i unboxes the Integer. The null check above must come first, or the
                // unboxing would throw.
                if (key == null || key != i)
                    price += s.getSubTotal();

            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // The symbol is HTML-decoded before the amount is appended with the precision5 format.
        return CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision5.format(price);
    }

    /**
     * Loads the image of the first service that has a non-empty image path into the header. If no
     * service has one, the gradient drawable is shown instead.
     */
    private void setBackgroundImage(ImageView iv_image) {
        boolean isSet = false;
        try {
            for (int i = 0; i < CustomerUtils.newBookingServicesList.size(); i++) {
                String imgURL = CustomerUtils.newBookingServicesList.get(i).getServiceImage();
                if (imgURL != null && !imgURL.equalsIgnoreCase("")) {
                    // The relative path is joined to the site URL, and every whitespace character
                    // is replaced by %20 so Picasso receives a valid URL.
                    imgURL = Utils.getLink(RequestWrapper.PROTOCOL_PATH + RequestWrapper.SITE, imgURL).replaceAll("\\s", "%20");
                    Picasso.get()
                            .load(imgURL)
                            .placeholder(R.drawable.gradient_primary_color)
                            .error(R.drawable.gradient_primary_color)
                            .into(iv_image);
                    isSet = true;
                    break;
                }
            }

            if (!isSet) {
                Picasso.get()
                        .load(R.drawable.gradient_primary_color)
                        .placeholder(R.drawable.gradient_primary_color)
                        .error(R.drawable.gradient_primary_color)
                        .into(iv_image);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Finds a page by its class's simple name, ignoring case, scanning from index 0. A name that
     * is not found returns 0, which is the same index as the first page.
     */
    public int getFragmentPosition(String name) {
        for (int i = 0; i < adapter.getCount(); i++) {
            String fName = adapter.getItem(i).getClass().getSimpleName();
            if (fName.equalsIgnoreCase(name)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Shows the next arrow on any page before the completion page and leaves it unchanged on the
     * completion page.
     */
    public void showNextArrow() {
        try {
            if (position < getFragmentPosition("CompleteBookingFragment")) {
                fb_next.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * INVISIBLE keeps the button's space in the layout, unlike the GONE used in showHideArrows.
     */
    public void hideNextArrow() {
        try {
            fb_next.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Shows the previous arrow except on the first page and on the completion page.
     */
    public void showPrevArrow() {
        try {
            if (position < getFragmentPosition("CompleteBookingFragment") && position != getFragmentPosition("ConfirmServicesFragment")) {
                fb_prev.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public void hidePrevArrow() {
        try {
            fb_prev.setVisibility(View.GONE);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }


    /**
     * Arrow and confirm-bar rules by position. Example with 6 pages: page 0 shows only next. Pages
     * 1 to 3 show next and previous. Page 4 (overview) shows only the confirm bar. Page 5
     * (completion) shows none of them.
     */
    private void showHideArrows() {
        try {
            if (position == getFragmentPosition("ConfirmServicesFragment")) {
                fb_prev.setVisibility(View.GONE);
                fb_next.setVisibility(View.VISIBLE);
                rl_confirm.setVisibility(View.GONE);
            } else {
                if (position < fragments.size() - 2) {
                    fb_next.setVisibility(View.VISIBLE);
                    rl_confirm.setVisibility(View.GONE);
                } else {
                    fb_next.setVisibility(View.GONE);
                    rl_confirm.setVisibility(View.VISIBLE);
                }

                if (position == fragments.size() - 1) {
                    fb_prev.setVisibility(View.GONE);
                    rl_confirm.setVisibility(View.GONE);
                } else {
                    fb_prev.setVisibility(View.VISIBLE);
                }

                // Runs after the previous check, so it overrides the VISIBLE set there on the
                // overview page.
                if (position == fragments.size() - 2) {
                    fb_prev.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Rounds the step up from 100 / (pages - 1) and shows (position + 1) * step. With 6 pages the
     * step is 20, so page 4 reaches 100. With 9 pages 12.5 rounds up to 13, so page 0 shows 13 and
     * page 7 gives 104, which ProgressBar clamps to its max of 100.
     */
    public void setProgressBar(int position) {
        try {
            float progress;
            float div = (100f / (fragments.size() - 1));
            int r = (int) div;
            if (div - r != 0) {
                progress = r + 1;
            } else {
                progress = r;
            }
            float p = (position + 1) * progress;
            pg_bar_pages.setProgress((int) p);
            // The title is reset on every page change, which replaces the title set by
            // changeToolbarOnPayment.
            tv_title.setText(getResources().getString(R.string.customerAvailability_title));

            refreshTotal();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Besides updating the total, it hides the save-card button. Its visibility from
     * changeToolbarOnPayment therefore lasts only until the next page change or refresh.
     */
    public void refreshTotal() {
        try {
            tv_total.setText(getPrice());
            tv_save_payment_method.setVisibility(View.GONE);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public void setOnNextClickListener(IOnNextClickListener onNextClickListener) {
        this.onNextClickListener = onNextClickListener;
    }

    public void setOnPrevClickListener(IOnPrevClickListener onPrevClickListener) {
        this.onPrevClickListener = onPrevClickListener;
    }

    public void setOnBackPressedFragment(IOnBackPressedFragment onBackPressedFragment) {
        this.onBackPressedFragment = onBackPressedFragment;
    }

    /**
     * Handles several independent cases: request 100 refreshes the address copy, result 2 applies
     * payment-method changes by the "type" extra, other results are passed to the forms page, and
     * requests 2 and 101 are checked separately afterwards. The same result can therefore pass
     * through more than one branch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("sssssssss", requestCode + "      " + requestCode);

        if (resultCode == RESULT_OK && requestCode == 100) {
            postCode = CustomerUtils.newBooking.getBookingPostCode();
            street = CustomerUtils.newBooking.getBookingStreet();
            state = CustomerUtils.newBooking.getBookingState();
            strName = CustomerUtils.newBooking.getBookingStreetName();
            strNo = CustomerUtils.newBooking.getBookingStreetNumber();
            suburb = CustomerUtils.newBooking.getBookingSubUrb();
            cityID = CustomerUtils.newBooking.getBookingCityId();
        }

        if (resultCode == 2) {
            try {
                // A null data makes this throw, and the catch below records it.
                int transaction_type = data.getIntExtra("type", 0);
                if (transaction_type == 1) {

                    AddCustomerBillingResponse new_payment_response = (AddCustomerBillingResponse) data.getSerializableExtra("billing_response");
                    if (new_payment_response != null) {
                        String msg = new_payment_response.getMsg();
                        Snackbar.make(toolbar, msg, Snackbar.LENGTH_SHORT).show();

                        // Replaces the stored entry whose id matches the returned method. Either
                        // stored type is matched on getId(). The payment page is refreshed only
                        // when a match was found, and a method with no match is not added.
                        boolean found = false;
                        for (int i = 0; i < newBookingPaymentMethods.size(); i++) {
                            if (newBookingPaymentMethods.get(i) instanceof CustomerPaymentMethod) {
                                if (((CustomerPaymentMethod) newBookingPaymentMethods.get(i)).getId() == new_payment_response.getResult().getId()) {
                                    newBookingPaymentMethods.set(i, new_payment_response.getResult());
                                    found = true;
                                    break;
                                }
                            } else if (newBookingPaymentMethods.get(i) instanceof CustomerAddBillingInfoDataResponse) {
                                if (((CustomerAddBillingInfoDataResponse) newBookingPaymentMethods.get(i)).getId() == new_payment_response.getResult().getId()) {
                                    newBookingPaymentMethods.set(i, new_payment_response.getResult());
                                    found = true;
                                    break;
                                }
                            }
                        }

                        if (found) {
                            ((CustomerPaymentMethodsFragment) adapter.getFragment(getFragmentPosition("CustomerPaymentMethodsFragment"))).updatePaymentMethodList();
                        }
                    }
                } else if (transaction_type == 2) {

                    // Removes only the first entry with this id. The payment page is told to
                    // delete the id whether or not a local entry matched.
                    int id = data.getIntExtra("id", 0);
                    if (id > 0) {
                        String msg = data.getStringExtra("msg");
                        if (msg != null) {
                            Snackbar.make(toolbar, msg, Snackbar.LENGTH_SHORT).show();
                        }
                        for (int i = 0; i < newBookingPaymentMethods.size(); i++) {
                            if (newBookingPaymentMethods.get(i) instanceof CustomerPaymentMethod) {
                                if (((CustomerPaymentMethod) newBookingPaymentMethods.get(i)).getId() == id) {
                                    newBookingPaymentMethods.remove(i);
                                    break;
                                }
                            } else if (newBookingPaymentMethods.get(i) instanceof CustomerAddBillingInfoDataResponse) {
                                if (((CustomerAddBillingInfoDataResponse) newBookingPaymentMethods.get(i)).getId() == id) {
                                    newBookingPaymentMethods.remove(i);
                                    break;
                                }
                            }
                        }

                        ((CustomerPaymentMethodsFragment) adapter.getFragment(getFragmentPosition("CustomerPaymentMethodsFragment")))
                                .deletePaymentMethodList(id);

                    }
                } else if (transaction_type == 3) {
                    ((CustomerPaymentMethodsFragment) adapter.getFragment(getFragmentPosition("CustomerPaymentMethodsFragment"))).selectedPaymentMethodList();
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        } else {
            //Activity Forms

            if (data != null && (resultCode == 999 || (resultCode == RESULT_OK && data.getBooleanExtra("fromMultiselect", false)))) {
                int questionId = data.getIntExtra("QuestionsId", 0);
                if (questionId != 0 && formsFragment != null)
                    formsFragment.onActivityResult(368, RESULT_OK, data);
            } else if (requestCode == 200 && data != null) {
                int questionId = data.getIntExtra("QuestionsId", 0);
                if (questionId != 0 && formsFragment != null)
                    formsFragment.onActivityResult(368, RESULT_OK, data);
            }

        }


        // Result 3 for request 2 reloads the saved methods from the server and refreshes the
        // payment page.
        if (requestCode == 2) {

            if (resultCode == 3) {
                getPaymentMethod(true);
            }

        } else if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                // Only "success" and "failed" are acted on, ignoring case. A null, empty or other
                // response does nothing.
                String transactionResponse = data.getStringExtra("transaction_response");
                if (transactionResponse != null && !transactionResponse.equalsIgnoreCase("")) {
                    // Points sLastActivity at this activity, because onCompleteBooking posts its
                    // work through sLastActivity.
                    MainApplication.sLastActivity = MakeBookingActivity.this;
                    if (transactionResponse.equalsIgnoreCase("success")) {
                        onCompleteBooking();
                    } else if (transactionResponse.equalsIgnoreCase("failed")) {
                        MsgWrapper.showAlertDialog(getString(R.string.failed), getString(R.string.payment_failed_due_to_an_unexpected_error), this);
                    }
                }
            }
        }

        // Called last, after every branch above, whichever of them ran.
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Runs only when property types are enabled and a connection exists. A logged-in customer's
     * stored customer_id (-1 if missing) is sent with the flag true; a customer who is not logged
     * in sends -1 and false. The result reaches propertyValues on the UI thread of sLastActivity
     * and is dropped when that is null or the response is null.
     */
    private void preparePropertyTypes() {

        if (isShow_property_type) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        if (MainApplication.isConnected) {
                            GetAllPropertyTypeResponse propertyTypesResponse;
                            if (isLogin) {
                                SharedPreferences pref = getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE);
                                int customer_id = pref.getInt("customer_id", -1);
                                propertyTypesResponse = RequestWrapper.getCustomerPropertyTypes(customer_id, true);
                            } else {
                                propertyTypesResponse = RequestWrapper.getCustomerPropertyTypes(-1, false);
                            }

                            if (MainApplication.sLastActivity != null && propertyTypesResponse != null) {

                                ArrayList<AllPropertyType> allPropertyTypes = propertyTypesResponse.getAllPropertyTypes();

                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {

                                            // The placeholder is inserted at index 0 with id -1
                                            // and the "select property type" label. propertyValues
                                            // is left unchanged when the server list is null.
                                            AllPropertyType selectPropertyType = new AllPropertyType();
                                            selectPropertyType.setId(-1);
                                            selectPropertyType.setPropertyType(getString(R.string.select_property_type));
                                            if (allPropertyTypes != null) {
                                                allPropertyTypes.add(0, selectPropertyType);
                                                propertyValues = allPropertyTypes.toArray(new AllPropertyType[0]);
                                            }

                                        } catch (Exception e) {
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                            e.printStackTrace();
                                        }
                                    }
                                });

                            }
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Sent by OpenAddPaymentMethods callers. It passes the id on to the payment page, then
     * switches the toolbar to the card-entry state.
     */
    @Override
    public void openPaymentMethods(int id) {
        try {
            ((CustomerPaymentMethodsFragment) adapter.getFragment(getFragmentPosition("CustomerPaymentMethodsFragment"))).openPaymentMethods(id);
            changeToolbarOnPayment();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Disables the save button before validating. If the card data check fails it is enabled
     * again; otherwise it stays disabled here and addNewCreditCard receives the button and its
     * progress bar.
     */
    public void onSaveClick() {
        try {
            CustomerUtils.hideMyKeyboard(tv_total);

            if (MainApplication.isConnected) {

                changeSubmitButtonState(false);

                if (((CustomerPaymentMethodsFragment) adapter.getFragment(getFragmentPosition("CustomerPaymentMethodsFragment"))).checkNewCreditCardData()) {
                    ((CustomerPaymentMethodsFragment) adapter.getFragment(getFragmentPosition("CustomerPaymentMethodsFragment"))).addNewCreditCard(pb_save, tv_save_payment_method);
                } else {
                    changeSubmitButtonState(true);
                }

            } else {
                MsgWrapper.MsgNoInternetConnection();
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Appends the new method without checking for an existing id, unlike the type 1 branch of
     * onActivityResult, which replaces by id. A null response changes nothing.
     */
    public void updatePaymentMethodList(AddCustomerBillingResponse new_payment_response) {
        try {

            if (new_payment_response != null) {
                newBookingPaymentMethods.add(new_payment_response.getResult());
                ((CustomerPaymentMethodsFragment) adapter.getFragment(getFragmentPosition("CustomerPaymentMethodsFragment"))).updatePaymentMethodList();
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * The save-card button appears only for gateway ids 3, 5, 6 and 8. The title switches to the
     * add-card text.
     */
    public void changeToolbarOnPayment() {
        try {
            if (gateway_payment_id == 3 || gateway_payment_id == 5 ||
                    gateway_payment_id == 6 || gateway_payment_id == 8) {
                tv_save_payment_method.setVisibility(View.VISIBLE);
            } else {
                tv_save_payment_method.setVisibility(View.GONE);
            }
            tv_title.setText(getResources().getString(R.string.add_credit_card));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Back is blocked with a please-wait message while contacts are saving, images are uploading
     * or the overview is confirming. The payment page handles back itself. The completion page
     * leaves to the menu or to booking-number login. Any other page finishes the activity rather
     * than stepping back a page.
     */
    @Override
    public void onBackPressed() {
        try {
            CustomerUtils.hideMyKeyboard(tv_title);

            if (adapter.getFragment(position) instanceof CustomerContactsFragment && ((CustomerContactsFragment) adapter.getFragment(position)).isSaving) {
                // The message text comes from sLastActivity, so that reference must not be null
                // here.
                Snackbar.make(tv_title, MainApplication.sLastActivity.getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();
            } else if (adapter.getFragment(position) instanceof CustomerInstructionsFragment && ((CustomerInstructionsFragment) adapter.getFragment(position)).isUploading) {
                Snackbar.make(tv_confirm, MainApplication.sLastActivity.getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();
            } else if (adapter.getFragment(position) instanceof CustomerBookingOverviewFragment && ((CustomerBookingOverviewFragment) adapter.getFragment(position)).isConfirm) {
                Snackbar.make(tv_confirm, MainApplication.sLastActivity.getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();
            } else if (adapter.getFragment(position) instanceof CustomerPaymentMethodsFragment) {
                // Needs a registered IOnBackPressedFragment; with none registered the exception is
                // caught and recorded.
                onBackPressedFragment.onBackPressedFragment();
            } else {
                // Reads the login state fresh from preferences. This local copy hides the static
                // field of the same name.
                boolean isLogin = CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(
                        MainApplication.getContext());
                // The completion page is looked up by name, because its index varies with the
                // optional pages added in onCreate.
                if (isLogin && position == getFragmentPosition("CompleteBookingFragment")) {
                    CustomerUtils.resetCompleteBookingWithCustomer();
                    Intent intent = new Intent(this, MenuItemsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else if (!isLogin && position == getFragmentPosition("CompleteBookingFragment")) {
                    Intent intent = new Intent(this, LoginWithBookingNumber.class);
                    intent.putExtra("bokNo", MakeBookingActivity.bokNo);
                    intent.putExtra("email", CustomerUtils.newBooking.getEmail1());
                    // Above API 23 the login screen opens with NEW_TASK and CLEAR_TASK. At API 23
                    // or lower, finishAffinity below closes the task's activities instead.
                    if (android.os.Build.VERSION.SDK_INT > 23) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                    startActivity(intent);

                    // Every shared booking object is replaced with a fresh one, so the next
                    // booking starts empty.
                    CustomerUtils.booking = new Booking();
                    CustomerUtils.newBooking = new NewBooking();
                    CustomerUtils.newBookingServicesList = new ArrayList<>();
                    CustomerUtils.unavailablesForDate = new GetUnavailablesForDate();
                    CustomerUtils.response = new AddEditNewCustomerResponse();

                    if (android.os.Build.VERSION.SDK_INT <= 23) {
                        finishAffinity();
                    }
                } else {
                    finish();
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Only the save-card button is affected; the confirm button is left alone.
     */
    public void changeSubmitButtonState(boolean is_enable) {
        try {
            tv_save_payment_method.setEnabled(is_enable);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Needs a connection. The stored customer_id and access_code are used, falling back to
     * newBooking's values when they are 0 or empty. Deleted methods are dropped, and the one whose
     * id equals the default id is marked default. Example: [4, 9 deleted, 12] with default 12
     * gives [4, 12 marked default]. Errors are only printed, not recorded.
     */
    public void getPaymentMethod(final boolean is_update) {
        if (MainApplication.isConnected) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        SharedPreferences customerPrefs = getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE);
                        int customer_id = customerPrefs.getInt("customer_id", 0);
                        String access_code = customerPrefs.getString("access_code", "");

                        if (access_code == null || access_code.equalsIgnoreCase("")) {
                            access_code = CustomerUtils.newBooking.getAccessToken();
                        }
                        if (customer_id == 0) {
                            customer_id = CustomerUtils.newBooking.getCustomer_id();
                        }

                        CustomerPaymentMethodsResponse paymentMethodsResponse = RequestWrapper.getCustomerPaymentMethods(access_code, customer_id, 0);
                        if (paymentMethodsResponse != null && paymentMethodsResponse.isAuthorized()) {

                            if (paymentMethodsResponse.getCustomer_payment_methods() != null) {

                                // The list is replaced only when the server returns a method list,
                                // so a failed or unauthorised call keeps the current entries. It is
                                // built here and swapped in on the UI thread, which reads it.
                                final ArrayList<Serializable> loadedPaymentMethods = new ArrayList<>();

                                for (int i = 0; i < paymentMethodsResponse.getCustomer_payment_methods().size(); i++) {

                                    if (!paymentMethodsResponse.getCustomer_payment_methods().get(i).getIsDeleted()) {

                                        if (paymentMethodsResponse.getCustomer_payment_methods().get(i).getId() == paymentMethodsResponse.getDefault_payment_method_id()) {
                                            paymentMethodsResponse.getCustomer_payment_methods().get(i).setIs_default(true);
                                        }

                                        loadedPaymentMethods.add(paymentMethodsResponse.getCustomer_payment_methods().get(i));

                                    }

                                }

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        try {

                                            // Cleared and refilled on the UI thread so readers on
                                            // that thread never see a half-built list.
                                            newBookingPaymentMethods.clear();
                                            newBookingPaymentMethods.addAll(loadedPaymentMethods);

                                            // A non-empty list shows the next arrow, subject to
                                            // showNextArrow's own position check.
                                            if (newBookingPaymentMethods.size() > 0) {
                                                showNextArrow();
                                            }

                                            // Only reload callers pass true, because the payment
                                            // page may not exist during onCreate's first load.
                                            if (is_update) {
                                                ((CustomerPaymentMethodsFragment) adapter.getFragment(getFragmentPosition("CustomerPaymentMethodsFragment"))).updatePaymentMethodList();
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });

                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Resets isAddEdit and nulls the static buttons so the static fields do not keep this
     * activity's views after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isAddEdit = 0;
        fb_next = null;
        fb_prev = null;
    }

    /**
     * Recomputes the arrows. If the availability page is current, it is registered again as both
     * click listeners and the stored next-arrow state is applied.
     */
    @Override
    protected void onResume() {
        super.onResume();

        showHideArrows();

        if (checkIfCurrentFragmentInstanceOfCustomerAvailabilityFragment()) {
            ((MakeBookingActivity) MainApplication.sLastActivity).setOnNextClickListener(((CustomerAvailabilityFragment) (adapter.getFragment(position))));
            ((MakeBookingActivity) MainApplication.sLastActivity).setOnPrevClickListener(((CustomerAvailabilityFragment) adapter.getFragment(position)));
            if (isNextAppearInCsutomerAvailabilityFragment) {
                fb_next.setVisibility(View.VISIBLE);
            } else {
                fb_next.setVisibility(View.GONE);
            }
        }
    }

    public boolean checkIfCurrentFragmentInstanceOfCustomerPaymentMethodsFragment() {
        return adapter.getFragment(position) instanceof CustomerPaymentMethodsFragment;
    }

    public boolean checkIfCurrentFragmentInstanceOfCustomerAvailabilityFragment() {
        return adapter.getFragment(position) instanceof CustomerAvailabilityFragment;
    }

    public boolean checkIfCurrentFragmentInstanceOfConfirmServicesFragment() {
        return adapter.getFragment(position) instanceof ConfirmServicesFragment;
    }

    /**
     * Records the next button's current visibility in isNextAppearInCsutomerAvailabilityFragment
     * and returns nothing.
     */
    public void isNextButtonVisible() {
        isNextAppearInCsutomerAvailabilityFragment = (fb_next.getVisibility() == View.VISIBLE);
    }

    /**
     * Shows the next arrow with no position check, unlike showNextArrow.
     */
    public void showNextButton() {
        fb_next.setVisibility(View.VISIBLE);
    }

    /**
     * Lets a page advance the pager after its own work finishes. The move is posted to the UI
     * thread of sLastActivity, so it may be called from any thread. Nothing happens when
     * sLastActivity is null or performClick is false.
     */
    public void onNextClick(final boolean performClick) {
        try {
            if (MainApplication.sLastActivity != null)
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            if (position < fragments.size() && performClick) {
                                view_pager.setCurrentItem(position + 1);
                            }

                        } catch (Exception e) {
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
     * The backward counterpart of onNextClick(boolean). It does nothing on page 0, when
     * performClick is false, or when sLastActivity is null.
     */
    public void onPrevClick(final boolean performClick) {
        try {
            if (MainApplication.sLastActivity != null)
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            if (position != 0 && performClick) {
                                view_pager.setCurrentItem(position - 1);
                            }

                        } catch (Exception e) {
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
     * Called after a successful payment result. On the UI thread it deletes stored images, resets
     * the booking and presses next. It needs the static fb_next, which onDestroy sets to null.
     */
    public static void onCompleteBooking() {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    CustomerUtils.deleteImages();
                    CustomerUtils.resetCompleteBooking();
                    // performClick runs the next-button handler above, so the move forward still
                    // depends on the current page's registered listener.
                    fb_next.performClick();

                }
            });
    }
}
