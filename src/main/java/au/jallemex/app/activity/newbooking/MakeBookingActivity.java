/*
 * Runs a multi-page booking wizard inside a custom ViewPager. onCreate reads customer settings,
 * builds the page list from those settings and from the shared Utils.newBooking, and wires the
 * floating next and previous buttons. Those buttons do not decide paging themselves: they ask
 * whichever fragment last registered through setOnNextClickListener or setOnPrevClickListener, and
 * move the pager only when it agrees or when it later calls onNextClick or onPrevClick. Each page
 * change updates `position`, the arrows, the progress bar and the total, then refreshes the newly
 * shown fragment. Static fields carry state shared with the fragments and are partly reset in
 * onDestroy.
 */
package au.jallemex.app.activity.newbooking;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetAllPropertyTypeResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllPropertyType;
import au.jallemex.app.entities.NewBooking;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.app.fragment.newbooking.CompleteBookingFragment;
import au.jallemex.app.fragment.newbooking.ConfirmServicesFragment;
import au.jallemex.app.fragment.newbooking.CustomerAvailabilityFragment;
import au.jallemex.app.fragment.newbooking.CustomerBookingOverviewFragment;
import au.jallemex.app.fragment.newbooking.CustomerInstructionsFragment;
import au.jallemex.app.fragment.newbooking.CustomerLocationFragment;
import au.jallemex.app.fragment.newbooking.FormsFragment;
import au.jallemex.app.interfaces.IOnBackPressedFragment;
import au.jallemex.app.interfaces.IOnNextClickListener;
import au.jallemex.app.interfaces.IOnPrevClickListener;
import au.jallemex.customer.adapter.CustomerMakeBookingViewPagerAdapter;
import au.jallemex.customer.customeviewpager.UltraViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages run in the order they are added in onCreate. The arrow and confirm-bar logic assumes the
 * overview page is second to last and the completion page is last.
 */
public class MakeBookingActivity extends BaseActivity {
    /**
     * Static, so it is shared with other classes and outlives this activity; onDestroy does not
     * reset it.
     */
    public static String booking_id = "";
    public static String bokNo = "";
    /**
     * Static so fragments can reach the buttons directly. onDestroy nulls them so the static
     * fields stop referencing views of a destroyed activity.
     */
    public static FloatingActionButton fb_next, fb_prev;
    /**
     * Mirrors the pager's current index. onPageSelected sets it before the arrows, progress bar
     * and the next/prev handlers read it.
     */
    public int position = 0;
    public TextView tv_confirm, tv_total, tv_title, tv_save_payment_method;
    public UltraViewPager view_pager;
    public CustomerMakeBookingViewPagerAdapter adapter;
    /**
     * Taken from the launching intent's "isAddEdit" extra, defaulting to 0. onDestroy resets it to
     * 0.
     */
    public static int isAddEdit = 0;
    public ProgressBar pb_confirm;
    /**
     * Snapshot of the next button's visibility, taken by isNextButtonVisible. onResume restores it
     * while the availability page is showing.
     */
    public boolean isNextAppearInCsutomerAvailabilityFragment = false;
    /**
     * Starts empty and is replaced asynchronously by preparePropertyTypes. When filled, index 0 is
     * a "select" placeholder with id -1.
     */
    public static AllPropertyType[] propertyValues = new AllPropertyType[0];
    public RelativeLayout rl_confirm;
    CustomerBookingOverviewFragment customerBookingOverviewFragment;
    ProgressBar pb_save;
    private ProgressBar pg_bar_pages;
    /**
     * Page list handed to the adapter. The paging and progress maths use its size.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private Toolbar toolbar;
    private String currency_symbol = "";
    private double discValue;
    boolean isShow_property_type;
    FormsFragment formsFragment;
    boolean isUpload_image_forms;
    boolean is_show_customer_forms;
    /**
     * Set by whichever fragment registers last. Until one does, the next/prev handlers throw on
     * the null listener, record the exception, and do not move the pager.
     */
    private IOnNextClickListener onNextClickListener;
    private IOnPrevClickListener onPrevClickListener;
    private IOnBackPressedFragment onBackPressedFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_make_booking);

        Utils.setHardwareAcceleratedON(getWindow());

        // These settings must be read before preparePropertyTypes, which checks
        // isShow_property_type, and before the page list is built from them.
        SharedPreferences customerSetting = getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE);
        isShow_property_type = customerSetting.getBoolean("show_property_type", false);
        isUpload_image_forms = customerSetting.getBoolean("upload_image_forms", false);
        is_show_customer_forms = customerSetting.getBoolean("isShow_customer_forms", false);
        preparePropertyTypes();
        if (getIntent() != null)
            isAddEdit = getIntent().getIntExtra("isAddEdit", 0);
        // Any failure while reading the user's currency or VAT is printed, and the previous values
        // stay in place: an empty symbol and 0.
        if (MainApplication.getLoginUser() != null) {
            try {
                currency_symbol = MainApplication.getLoginUser().getCurrency_symbol();
                discValue = MainApplication.getLoginUser().getVatValue();
            } catch (Exception e) {

                e.printStackTrace();
            }
        }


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

        img_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Kept in a field because the confirm button calls prepareBookingObject on this instance.
        customerBookingOverviewFragment = CustomerBookingOverviewFragment.newInstance(MakeBookingActivity.this);
        // The services page is always first. For example, with forms off, an "estimate" booking,
        // virtual work and no image uploads, the list is just services, overview, complete (3
        // pages). With every option on it is 7 pages.
        fragments.add(ConfirmServicesFragment.newInstance(this));
        if (is_show_customer_forms) {
            formsFragment = new FormsFragment();
            fragments.add(formsFragment);
        }
        // The comparison ignores case, so "Estimate" also drops the availability page.
        if (!Utils.newBooking.getIsBookingInvoiceEstimate().equalsIgnoreCase("estimate"))
            fragments.add(CustomerAvailabilityFragment.newInstance(this));

        if (Utils.newBooking.getWork_type() != NewBooking.WorkType.virtual)
            fragments.add(new CustomerLocationFragment());
        if (isUpload_image_forms)
            fragments.add(new CustomerInstructionsFragment());
        fragments.add(customerBookingOverviewFragment);
        fragments.add(new CompleteBookingFragment());
        adapter = new CustomerMakeBookingViewPagerAdapter(getSupportFragmentManager(), fragments);
        view_pager = findViewById(R.id.view_pager);

        view_pager.setAdapter(adapter);
        // Tints the progress drawable white and caps progress at 100, so setProgressBar's
        // rounded-up totals above 100 are clamped.
        pg_bar_pages.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        pg_bar_pages.setMax(100);
        final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            // Called by the pager on every page change and once by hand for the starting page (see
            // the posted Runnable below).
            @Override
            public void onPageSelected(final int pos) {
                try {
                    // Must be stored first, because showHideArrows and setProgressBar read
                    // `position` rather than `pos`.
                    position = pos;
                    Log.i("sssssssss", "run:onPageSelected " + pos);
                    showHideArrows();

                    setProgressBar(pos);

                    if (adapter.getFragment(pos) instanceof ConfirmServicesFragment) {
                        ((ConfirmServicesFragment) adapter.getFragment(pos)).refresh();

                    } else if (adapter.getFragment(pos) instanceof FormsFragment) {
                        ((FormsFragment) adapter.getFragment(pos)).refresh();

                    } else if (adapter.getFragment(pos) instanceof CustomerAvailabilityFragment) {
                        // The availability page arrives with next hidden. showNextArrow or
                        // onResume can reveal it later.
                        hideNextArrow();
                        ((CustomerAvailabilityFragment) adapter.getFragment(pos)).refresh();
                    } else if (adapter.getFragment(pos) instanceof CustomerLocationFragment) {
                        ((CustomerLocationFragment) adapter.getFragment(pos)).refresh();
                    } else if (adapter.getFragment(pos) instanceof CustomerInstructionsFragment) {
                        ((CustomerInstructionsFragment) adapter.getFragment(pos)).refresh();
                    } else if (adapter.getFragment(pos) instanceof CustomerBookingOverviewFragment) {
                        ((CustomerBookingOverviewFragment) adapter.getFragment(pos)).refresh();
                    } else if (adapter.getFragment(pos) instanceof CompleteBookingFragment) {
                        ((CompleteBookingFragment) adapter.getFragment(pos)).refresh();
                        // Hidden on the completion page. No code in this class sets the toolbar
                        // visible again.
                        toolbar.setVisibility(View.GONE);

                    }

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);

                    e.printStackTrace();
                }

            }

        };

        // The fragment is found by index through the adapter, so each page can be refreshed
        // without keeping a separate reference to it.
        view_pager.setOnPageChangeListener(pageChangeListener);

        view_pager.setScrollMode(UltraViewPager.ScrollMode.HORIZONTAL);

        // Invokes the listener for the starting page. It is posted so that it runs after the pager
        // has been laid out, rather than during onCreate.
        view_pager.post(new Runnable() {
            @Override
            public void run() {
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
            public void onClick(View view) {
                try {
                    // For the instructions and forms pages, the one-argument onNextClick returns
                    // nothing here. The activity does not page itself; advancing is left to a
                    // later onNextClick(boolean) call.
                    if (adapter.getFragment(position) instanceof CustomerInstructionsFragment) {
                        onNextClickListener.onNextClick(MakeBookingActivity.this);
                    } else if (adapter.getFragment(position) instanceof FormsFragment) {
                        onNextClickListener.onNextClick(MakeBookingActivity.this);
                    } else {
                        // On other pages the listener's boolean decides: true moves one page
                        // forward, false stays put.
                        boolean onclick = onNextClickListener.onNextClick();
                        if (position < fragments.size() && onclick)
                            view_pager.setCurrentItem(position + 1);
                    }

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);

                    e.printStackTrace();
                }
            }
        });
        fb_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Only the instructions page uses the asynchronous form for going back. Other
                    // pages answer synchronously, and the first page never moves back.
                    if (adapter.getFragment(position) instanceof CustomerInstructionsFragment) {
                        onPrevClickListener.onPrevClick(MakeBookingActivity.this);
                    } else {
                        boolean onPrevClick = onPrevClickListener.onPrevClick();
                        if (position != 0 && onPrevClick)
                            view_pager.setCurrentItem(position - 1);
                    }

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);

                    e.printStackTrace();
                }
            }
        });


        // Sets the initial arrows and progress for index 0 before the posted onPageSelected call
        // repeats the same work.
        showHideArrows();
        setProgressBar(position);
        setBackgroundImage(iv_image);
        // The total is shown only when the logged-in user has the billing-info flag. Otherwise it
        // is INVISIBLE, so it keeps its layout space.
        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
            tv_total.setVisibility(View.VISIBLE);
            tv_total.setText(getPrice());
        } else
            tv_total.setVisibility(View.INVISIBLE);
        view_pager.setCurrentItem(0);
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Submission requires the connectivity flag. The overview fragment receives the
                // progress bar and button so it can show its own busy state.
                if (MainApplication.isConnected) {
                    if (customerBookingOverviewFragment != null)
                        customerBookingOverviewFragment.prepareBookingObject(pb_confirm, tv_confirm);
                } else
                    MsgWrapper.MsgNoInternetConnection();

            }
        });


        // On Lollipop and newer the toolbar details get a 24dp top margin converted to pixels for
        // this screen. Older versions get 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int marginsOfViewRecyclerView = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
            Utils.setMarginTop((ViewGroup.MarginLayoutParams) rl_toolbar_details.getLayoutParams(), marginsOfViewRecyclerView);
        } else {
            Utils.setMarginTop((ViewGroup.MarginLayoutParams) rl_toolbar_details.getLayoutParams(), 0);
        }

    }


    /**
     * Sums getSubTotal over the shared services list, skipping any service whose ID maps in
     * UnfinishedQuote to that service's own index. For example, A at index 0 costs 10 and B at
     * index 1 costs 5, and UnfinishedQuote maps B's ID to 1: the total is 10. If it mapped B's ID
     * to 0, B would still count, giving 15.
     */
    private String getPrice() {

        double price = 0;

        try {
            for (int i = 0; i < Utils.newBookingServicesList.size(); i++) {
                NewBookingServices service = Utils.newBookingServicesList.get(i);
                Integer integer = Utils.UnfinishedQuote.get(service.getServiceID());
                // `integer != i` unboxes the Integer and compares numbers. The null check runs
                // first, so a missing ID never reaches the unboxing.
                if (integer == null || integer != i)
                    price += service.getSubTotal();
            }
        } catch (Exception e) {
            // A failure part-way keeps the sum gathered so far, and that partial figure is still
            // returned.
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
        // The currency symbol goes through fromHtml, so an HTML-encoded symbol is shown as its
        // character.
        return Utils.fromHtml(currency_symbol) + Utils.precision5.format(price);
    }


    /**
     * Uses the image of the first service that has a non-empty image path. Later services are
     * ignored.
     */
    private void setBackgroundImage(ImageView iv_image) {


        boolean settedImage = false;
        try {
            for (int i = 0; i < Utils.newBookingServicesList.size(); i++) {

                NewBookingServices service = Utils.newBookingServicesList.get(i);
                String serviceImage = service.getServiceImage();
                if (serviceImage != null && !serviceImage.equalsIgnoreCase("")) {
                    // Relative paths are resolved against the API's protocol and site, and
                    // whitespace becomes %20 so the URL can be loaded.
                    serviceImage = Utils.getLink(RequestWrapper.PROTOCOL_PATH + RequestWrapper.SITE, serviceImage);
                    serviceImage = serviceImage.replaceAll("\\s", "%20");

                    Picasso.get().load(serviceImage).placeholder(R.drawable.gradient_primary_color).error(R.drawable.gradient_primary_color).into(iv_image);
                    settedImage = true;
                    break;
                }
            }
            if (!settedImage) {
                // With no service image, the gradient drawable is loaded through Picasso as well,
                // which replaces any image the view held before.
                Picasso.get().load(R.drawable.gradient_primary_color).placeholder(R.drawable.gradient_primary_color).error(R.drawable.gradient_primary_color).into(iv_image);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
    }

    /**
     * Matches a page by its class's simple name, ignoring case. It returns 0 when nothing matches,
     * which cannot be told apart from a match on the first page.
     */
    public int getFragmentPosition(final String name) {

        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getClass().getSimpleName().equalsIgnoreCase(name)) {
                Log.i("ssssss", name);

                return i;
            }
        }
        return 0;
    }


    /**
     * Shows next only before the completion page. With 7 pages the completion page is index 6, so
     * next can appear on indexes 0 to 5.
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

    public void hideNextArrow() {
        try {
            fb_next.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }

    }

    /**
     * Uses GONE, whereas hideNextArrow uses INVISIBLE, which keeps the button's layout space.
     */
    public void hidePrevArrow() {
        try {
            fb_prev.setVisibility(View.GONE);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }

    }

    /**
     * With 5 pages (indexes 0 to 4): index 0 shows only next; indexes 1 and 2 show next and prev;
     * index 3 (overview) hides both arrows and shows the confirm bar; index 4 (completion) hides
     * both arrows and the confirm bar.
     */
    private void showHideArrows() {
        try {

            if (position == getFragmentPosition("ConfirmServicesFragment")) {
                fb_prev.setVisibility(View.GONE);
                fb_next.setVisibility(View.VISIBLE);
                rl_confirm.setVisibility(View.GONE);

            } else {
                // Next is shown on every page before the overview. From the overview on, the
                // confirm bar replaces it, unless the completion check below hides the bar again.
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
                // Overrides the prev shown just above, so the user cannot step back from the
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
     * Called on every page change with the new index, and once from onCreate with 0.
     */
    public void setProgressBar(int pos) {
        try {
            // Each page gets ceil(100 / (pages - 1)) percent, rounded up so the bar reaches 100
            // before the last page. With 6 pages: 100/5 = 20, no remainder, so page index 4 shows
            // 100. With 7 pages: 16.67 truncates to 16, has a fraction, becomes 17, so index 5
            // shows 102, which setMax(100) clamps.
            float s = 100 / ((float) fragments.size() - 1);
            int round = (int) s;

            // A nonzero difference means s had a fraction; incrementing after truncation gives
            // the ceiling.
            if ((s - round) != 0)
                round++;
            // Progress grows linearly with pos + 1. With 5 pages the step is 25, so index 0 shows
            // 25 and index 3 shows 100.
            pg_bar_pages.setProgress(round * (pos + 1));

            // The title follows the same billing flag as the total: it shows the availability
            // title when the flag is set and is cleared otherwise.
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker())
                tv_title.setText(getResources().getString(R.string.customerAvailability_title));
            else
                tv_title.setText("");
            refreshTotal();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
    }


    /**
     * Repeats the billing-flag check from onCreate, so the total picks up any changes to the
     * shared services list. The save-payment text is hidden on every refresh.
     */
    public void refreshTotal() {
        try {
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                tv_total.setVisibility(View.VISIBLE);
                tv_total.setText(getPrice());
            } else
                tv_total.setVisibility(View.INVISIBLE);
            tv_save_payment_method.setVisibility(View.GONE);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
    }


    /**
     * Each call replaces the previous listener, so only the most recently registered fragment
     * answers next clicks.
     */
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
     * Results with code 999 or 123, or marked "fromMultiselect", are forwarded to the instructions
     * fragment when it is the current page. A non-zero "QuestionsId" also forwards the result to
     * the forms page as request 368 with result -1, the platform's RESULT_OK value.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent d) {


        try {

            int id = 0;
            boolean fromMultiselect = false;
            if (d != null) {
                fromMultiselect = d.getBooleanExtra("fromMultiselect", false);
                id = d.getIntExtra("QuestionsId", 0);
            }
            // `d` may be null, in which case the flag and id keep their defaults, false and 0.
            if (resultCode == 999 || resultCode == 123 || fromMultiselect) {
                if (adapter.getFragment(position) instanceof CustomerInstructionsFragment) {
                    CustomerInstructionsFragment fragment = ((CustomerInstructionsFragment) adapter.getFragment(position));
                    if (fragment != null)
                        fragment.onActivityResult(requestCode, resultCode, d);
                }
                // formsFragment exists only when customer forms are enabled. Otherwise this call
                // throws, and the exception is printed but not recorded to Crashlytics.
                if (id != 0)
                    formsFragment.onActivityResult(368, -1, d);
            } else if (requestCode == 200 && d != null && d.getIntExtra("QuestionsId", 0) != 0)
                formsFragment.onActivityResult(368, -1, d);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Back leaves the whole wizard instead of stepping to the previous page. It is refused with a
     * "please wait" message while the instructions page is uploading or the overview is
     * confirming.
     */
    @Override
    public void onBackPressed() {
        try {

            Utils.hideMyKeyboard(tv_title);
            if (adapter.getFragment(position) instanceof CustomerInstructionsFragment && ((CustomerInstructionsFragment) adapter.getFragment(position)).isUploading)
                Snackbar.make(tv_confirm, R.string.please_wait, Snackbar.LENGTH_SHORT).show();
            else if (adapter.getFragment(position) instanceof CustomerBookingOverviewFragment && ((CustomerBookingOverviewFragment) adapter.getFragment(position)).isConfirm)
                Snackbar.make(tv_confirm, R.string.please_wait, Snackbar.LENGTH_SHORT).show();
            else
                finish();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
    }

    /**
     * Fetches property types on a background thread and only when the setting is on. The result is
     * posted to MainApplication.sLastActivity's UI thread, which is not necessarily this activity.
     */
    private void preparePropertyTypes() {

        if (isShow_property_type) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (MainApplication.isConnected) {
                            GetAllPropertyTypeResponse getAllPropertyTypeResponse = RequestWrapper.getAllPropertyType();
                            if (MainApplication.sLastActivity != null && getAllPropertyTypeResponse != null) {
                                ArrayList<AllPropertyType> allPropertyTypes = getAllPropertyTypeResponse.getAllPropertyTypes();

                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {

                                            // Prepends a placeholder with id -1 so the list's
                                            // first entry is the "select property type" prompt. A
                                            // null list from the response leaves propertyValues
                                            // unchanged.
                                            AllPropertyType select = new AllPropertyType();
                                            select.setId(-1);
                                            select.setPropertyType(getString(R.string.select_property_type));
                                            if (allPropertyTypes != null) {
                                                allPropertyTypes.add(0, select);
                                                propertyValues = allPropertyTypes.toArray(new AllPropertyType[]{});

                                            }
                                        } catch (Exception e) {
                                            FirebaseCrashlytics.getInstance().recordException(e);

                                            e.printStackTrace();
                                        }

                                    }
                                });
                            }

                        } else
                            MsgWrapper.MsgNoInternetConnection();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);

                        e.printStackTrace();
                    }
                }
            });
            thread.start();

        }
    }


    /**
     * Lets fragments enable or disable the save-payment-method text view.
     */
    public void changeSubmitButtonState(boolean isEnable) {
        try {
            tv_save_payment_method.setEnabled(isEnable);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
    }

    /**
     * Resets the shared static state so a later booking does not inherit the add/edit mode or
     * stale button references.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isAddEdit = 0;
        fb_next = null;
        fb_prev = null;
    }

    /**
     * Re-registers the availability fragment as the next/prev listener, because another screen may
     * have replaced it while this one was in the background. It then restores the next button's
     * visibility saved by isNextButtonVisible, overriding showHideArrows.
     */
    @Override
    protected void onResume() {
        super.onResume();

        showHideArrows();
        // The listener is set through sLastActivity cast to MakeBookingActivity, so this relies on
        // that activity being this one.
        if (checkIfCurrentFragmentInstanceOfCustomerAvailabilityFragment()) {
            ((MakeBookingActivity) MainApplication.sLastActivity).setOnNextClickListener(((CustomerAvailabilityFragment) MakeBookingActivity.this.adapter.getFragment(MakeBookingActivity.this.position)));
            ((MakeBookingActivity) MainApplication.sLastActivity).setOnPrevClickListener(((CustomerAvailabilityFragment) MakeBookingActivity.this.adapter.getFragment(MakeBookingActivity.this.position)));
            if (isNextAppearInCsutomerAvailabilityFragment)
                fb_next.setVisibility(View.VISIBLE);
            else
                fb_next.setVisibility(View.GONE);
        }



    }

    public boolean checkIfCurrentFragmentInstanceOfCustomerAvailabilityFragment() {
        return adapter.getFragment(position) instanceof CustomerAvailabilityFragment;
    }

    public boolean checkIfCurrentFragmentInstanceOfConfirmServicesFragment() {
        return adapter.getFragment(position) instanceof ConfirmServicesFragment;
    }

    /**
     * Records whether next is currently visible, for onResume to restore later.
     */
    public void isNextButtonVisible() {
        isNextAppearInCsutomerAvailabilityFragment = fb_next.getVisibility() == View.VISIBLE;
    }

    /**
     * The asynchronous counterpart of the next button. Fragments call it once their own checks
     * finish, and the paging runs on sLastActivity's UI thread using the `position` value at that
     * moment.
     */
    public void onNextClick(final boolean onNext) {
        try {
            if (MainApplication.sLastActivity != null) {
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.i("sssssssss", "run:onNextClick " + position);

                            if (position < fragments.size() && onNext)
                                view_pager.setCurrentItem(position + 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
    }

    /**
     * Mirrors onNextClick for going back. It never moves from the first page, and it moves only
     * when `onPrev` is true.
     */
    public void onPrevClick(final boolean onPrev) {
        try {
            if (MainApplication.sLastActivity != null) {
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (position != 0 && onPrev)
                                view_pager.setCurrentItem(position - 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
    }
}
