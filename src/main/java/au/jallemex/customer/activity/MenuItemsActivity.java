/*
 * Hosts the customer's main screen: a side drawer plus a content container that shows one of six
 * menu screens (bookings, payment, support and feedback, chat, notifications, promotions). Each
 * open method updates the title, the toolbar widgets, hideMenuFlag and fragmentIndex, then hands
 * the screen to replaceFragment, which reuses a back-stack entry tagged with the fragment's class
 * name. Back presses close the drawer first, let the bookings screen consume the press through a
 * registered listener, ask for confirmation at the last entry, or pop and re-sync the toolbar
 * through restoreCurrentScreenState. Starting a booking loads the customer on a worker thread when
 * needed, copies the address into CustomerUtils.newBooking, may show a property picker, and then
 * opens the categories activity. Profile edits come back through onActivityResult and patch the
 * in-memory customer.
 */
package au.jallemex.customer.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetCustomerProperties;
import au.jallemex.app.api.respone.customer.CustomerDetailsResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.Customer;
import au.jallemex.app.dialog.SelectCustomerPropertiesDialog;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.app.interfaces.OnSaveCustomerProperties;
import au.jallemex.customer.dialog.UnfinishedQuoteDialog;
import au.jallemex.customer.fragment.menu.ChatFragment;
import au.jallemex.customer.fragment.menu.MyBookingFragment;
import au.jallemex.customer.fragment.menu.NotificationFragment;
import au.jallemex.customer.fragment.menu.PaymentFragment;
import au.jallemex.customer.fragment.menu.PromotionFragment;
import au.jallemex.customer.fragment.menu.SupportAndFeedbackFragment;
import au.jallemex.customer.fragment.mybooking.MyBookingDrawerFragment;
import au.jallemex.customer.interfaces.IOnBackPressedWithBooleanListener;
import au.jallemex.customer.interfaces.MenuDrawerListener;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.customer.utils.CustomerUtils;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.util.ArrayList;

public class MenuItemsActivity extends CustomerBaseActivity implements MenuDrawerListener {

    /**
     * Codes for the six menu screens. They are the accepted values of the "fragmentType" extra and
     * the values stored in fragmentIndex; any other extra value matches no case in openFragment,
     * so the container stays empty at start.
     */
    private final int MY_BOOKING_FRAGMENT = 1;
    private final int PAYMENT_FRAGMENT = 2;
    private final int SUPPORT_AND_FEEDBACK_FRAGMENT = 3;
    private final int CHAT_FRAGMENT = 4;
    private final int NOTIFICATION_FRAGMENT = 5;
    private final int PROMOTION_FRAGMENT = 6;
    /**
     * Screen opened by onCreate; it stays on bookings when the intent has no "fragmentType" extra.
     */
    public int fragmentType = MY_BOOKING_FRAGMENT;
    /**
     * Customer loaded by updateCustomerObject on a worker thread and null until then; MakeBooking,
     * the invite action, the drawer name and onActivityResult each check for null before using it.
     */
    public Customer customer;
    /**
     * Set true only by openChatFragment and false by the other open methods, each of which calls
     * invalidateOptionsMenu right after changing it so the toolbar menu is rebuilt.
     */
    public boolean hideMenuFlag;
    public boolean isLoggingUsingCreateAccount = false;
    FloatingSearchView floatingSearchView;
    public MyBookingFragment myBookingFragment;
    public NotificationFragment notificationFragment;
    public PromotionFragment promotionFragment;
    public ChatFragment chatFragment;
    public PaymentFragment paymentFragment;
    public ArrayList<AllowedBookingStatus> allowedBookingStatus = new ArrayList<>();
    /**
     * fragmentIndex is the code of the screen now shown and prefFragmentIndex the one before it.
     * fragmentIndex starts at 0, so the first open method records 0 as the previous screen.
     */
    int fragmentIndex, prefFragmentIndex = 0;
    LinearLayout rl_add_chat;
    RelativeLayout rl_search;
    TextView tv_menu;
    DrawerLayout drawer_layout;
    View drawer_fragment;
    /**
     * Assigned only inside replaceFragment. onBackPressed and restoreCurrentScreenState read it,
     * so they rely on at least one screen having been opened first.
     */
    FragmentManager manager;
    TextView tvTitle;
    private int customer_id;
    Toolbar toolbar;
    private String access_token;
    boolean isSuccess;
    MyBookingDrawerFragment myBookingDrawerFragment;
    ViewGroup ll_progress;
    /**
     * Request code that onActivityResult matches to handle results from the profile activity.
     */
    public int REQUEST_CUSTOMER_PROFILE_ACTIVITY = 2000;
    /**
     * Registered through setOnBackPressedFragment. onBackPressed calls it without a null check
     * while the bookings screen is current, so it must be set before a back press there.
     */
    IOnBackPressedWithBooleanListener onBackPressedFragment;
    LinearLayout llToolBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_menu_items);

        llToolBar = findViewById(R.id.ll_toolbar);
        toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        rl_search = (RelativeLayout) findViewById(R.id.rl_search);
        rl_add_chat = (LinearLayout) findViewById(R.id.rl_add_chat);
        tv_menu = (TextView) findViewById(R.id.tv_menu);
        tvTitle = (TextView) findViewById(R.id.tv_title);

        drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer_fragment = (View) findViewById(R.id.drawer_fragment);
        floatingSearchView = (FloatingSearchView) findViewById(R.id.floating_search_view);
        ll_progress = findViewById(R.id.ll_progress);

        // Extras are read inside a try, so a failure keeps the defaults: the bookings screen and
        // no success dialog.
        if (getIntent() != null) {
            try {
                fragmentType = getIntent().getIntExtra("fragmentType", MY_BOOKING_FRAGMENT);
                isLoggingUsingCreateAccount = getIntent().getBooleanExtra("isLoggingUsingCreateAccount", false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // "CUSTOMER_SETTING" holds the session. The time zone is applied only when it is
        // non-empty, and customer_id falls back to -1 when it has never been stored.
        SharedPreferences sharedPreferences = getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE);
        String time_zone = sharedPreferences.getString("time_zone", "");
        if (time_zone != null && !time_zone.equalsIgnoreCase(""))
            MainApplication.setDefaultTimeZoneFromUser(time_zone);
        customer_id = sharedPreferences.getInt("customer_id", -1);
        access_token = sharedPreferences.getString("access_code", "");
        // Copies the token into a static field on CustomerUtils so code outside this activity can
        // read it.
        CustomerUtils.accessToken = access_token;
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        CustomerUtils.setHardwareAcceleratedON(getWindow());
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        llToolBar.setVisibility(View.VISIBLE);

        // At this point customer is still null, so the drawer shows an empty name until
        // updateCustomerObject succeeds and calls this again.
        setDrawerCustomerName();

        tv_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToggleMenu();

            }
        });

        // Bookings, promotions and chat fragments are created once here and reused. Notification,
        // payment and support screens get a new instance on every open. These fields must be set
        // before openFragment runs, because the open methods pass them to replaceFragment.
        myBookingFragment = new MyBookingFragment();
        promotionFragment = new PromotionFragment();
        chatFragment = new ChatFragment();

        openFragment();

        // Shows the account-created dialog only when the caller passed isLoggingUsingCreateAccount
        // = true.
        if (isLoggingUsingCreateAccount) {
            showSuccessMessage();
        }
    }

    /**
     * Finds the drawer fragment by its container id and, only when it is a
     * MyBookingDrawerFragment, caches it and sets the name (empty while customer is null) and
     * refreshes the image. It is called from onCreate, after a customer fetch on the UI thread,
     * and after a profile edit.
     */
    public void setDrawerCustomerName() {
        try {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.drawer_fragment);
            if (fragment != null) {
                if (fragment instanceof MyBookingDrawerFragment) {
                    myBookingDrawerFragment = (MyBookingDrawerFragment) fragment;
                    if (customer != null) {
                        myBookingDrawerFragment.setUserName(customer.getName());
                        myBookingDrawerFragment.setUserImage();
                    } else {
                        myBookingDrawerFragment.setUserName("");
                        myBookingDrawerFragment.setUserImage();
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Maps fragmentType to its open method. The switch has no default, so an unknown code does
     * nothing.
     */
    public void openFragment() {
        try {
            switch (fragmentType) {
                case MY_BOOKING_FRAGMENT:
                    openMyBookingFragment();
                    break;
                case PAYMENT_FRAGMENT:
                    openPaymentFragment();
                    break;
                case SUPPORT_AND_FEEDBACK_FRAGMENT:
                    openSupportAndFeedbackFragment();
                    break;
                case CHAT_FRAGMENT:
                    openChatFragment();
                    break;
                case NOTIFICATION_FRAGMENT:
                    openNotificationFragment();
                    break;
                case PROMOTION_FRAGMENT:
                    openPromotionFragment();
                    break;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Each open method follows the same order: it saves the old index, sets the new one, sets the
     * title and toolbar widgets, rebuilds the menu, swaps the screen and then closes the drawer if
     * it is open. The bookings screen is the only one that shows the search bar.
     */
    public void openMyBookingFragment() {
        try {
            prefFragmentIndex = fragmentIndex;
            fragmentIndex = MY_BOOKING_FRAGMENT;
            tvTitle.setText(getResources().getString(R.string.my_bookings));
            rl_search.setVisibility(View.VISIBLE);
            rl_add_chat.setVisibility(View.GONE);
            hideMenuFlag = false;
            invalidateOptionsMenu();
            if (myBookingFragment != null) {
                replaceFragment(myBookingFragment);
            }

            if (drawer_layout.isDrawerOpen(drawer_fragment)) {
                drawer_layout.closeDrawer(drawer_fragment);
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public void openNotificationFragment() {
        try {
            prefFragmentIndex = fragmentIndex;
            fragmentIndex = NOTIFICATION_FRAGMENT;
            tvTitle.setText(getResources().getString(R.string.notifications));
            rl_search.setVisibility(View.GONE);
            rl_add_chat.setVisibility(View.GONE);
            hideMenuFlag = false;

            invalidateOptionsMenu();
            // A new instance is built on every call. If a NotificationFragment is already in the
            // back stack, replaceFragment brings that one back and this new instance is never
            // shown.
            notificationFragment = NotificationFragment.newInstance(this);
            if (notificationFragment != null) {
                replaceFragment(notificationFragment);
            }
            if (drawer_layout.isDrawerOpen(drawer_fragment)) {
                drawer_layout.closeDrawer(drawer_fragment);
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public void openPromotionFragment() {
        try {
            prefFragmentIndex = fragmentIndex;
            fragmentIndex = PROMOTION_FRAGMENT;
            tvTitle.setText(getResources().getString(R.string.promotions));
            rl_search.setVisibility(View.GONE);
            rl_add_chat.setVisibility(View.GONE);
            hideMenuFlag = false;

            invalidateOptionsMenu();
            if (promotionFragment != null) {
                replaceFragment(promotionFragment);
            }
            if (drawer_layout.isDrawerOpen(drawer_fragment)) {
                drawer_layout.closeDrawer(drawer_fragment);
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public void openPaymentFragment() {
        try {
            prefFragmentIndex = fragmentIndex;
            fragmentIndex = PAYMENT_FRAGMENT;
            tvTitle.setText(getResources().getString(R.string.payment));
            rl_search.setVisibility(View.GONE);
            rl_add_chat.setVisibility(View.GONE);
            hideMenuFlag = false;

            invalidateOptionsMenu();
            // Unlike the bookings and promotion screens, the result goes to replaceFragment
            // without a null check. A null would make its getClass call throw, and
            // replaceFragment's own catch records that.
            paymentFragment = PaymentFragment.newInstance(this);

            replaceFragment(paymentFragment);
            if (drawer_layout.isDrawerOpen(drawer_fragment)) {
                drawer_layout.closeDrawer(drawer_fragment);
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public void openSupportAndFeedbackFragment() {
        try {
            prefFragmentIndex = fragmentIndex;
            fragmentIndex = SUPPORT_AND_FEEDBACK_FRAGMENT;
            tvTitle.setText(getResources().getString(R.string.my_booking_drawer_support_feedback));
            rl_search.setVisibility(View.GONE);
            rl_add_chat.setVisibility(View.GONE);
            hideMenuFlag = false;

            invalidateOptionsMenu();
            // The customer id is read again from preferences rather than taken from the field,
            // with -1 when it is absent.
            replaceFragment(SupportAndFeedbackFragment.newInstance(this, getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE).getInt("customer_id", -1)));
            if (drawer_layout.isDrawerOpen(drawer_fragment)) {
                drawer_layout.closeDrawer(drawer_fragment);
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public void openChatFragment() {
        try {
            prefFragmentIndex = fragmentIndex;
            fragmentIndex = CHAT_FRAGMENT;
            tvTitle.setText(getResources().getString(R.string.my_booking_drawer_chat));
            rl_search.setVisibility(View.GONE);
            // Chat is the only screen that shows the add-chat layout and sets hideMenuFlag to
            // true.
            rl_add_chat.setVisibility(View.VISIBLE);
            hideMenuFlag = true;

            invalidateOptionsMenu();

            // hasBooking is true only for a stored count above zero. For example, 3 gives true,
            // while 0 or a missing key gives false.
            int booking_count = getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE).getInt("booking_count", 0);
            boolean hasBooking;

            if (booking_count > 0)
                hasBooking = true;
            else
                hasBooking = false;
            Bundle bundle = new Bundle();
            bundle.putBoolean("hasBooking", hasBooking);
            // The reused chat fragment gets fresh arguments on every open, so it sees the current
            // booking count even when it is brought back from the back stack.
            chatFragment.setArguments(bundle);
            replaceFragment(chatFragment);
            if (drawer_layout.isDrawerOpen(drawer_fragment)) {
                drawer_layout.closeDrawer(drawer_fragment);
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Uses the class name as both tag and back-stack name, so each screen type has at most one
     * entry added here. popBackStackImmediate with flags 0 pops everything above the newest entry
     * with that name and leaves that entry on top. For example, with [MyBooking, Payment, Chat]
     * and a request for Payment, Chat is popped and no transaction follows. When Payment is
     * already on top, nothing pops, but the tag lookup finds it, so nothing happens. Only when
     * neither check finds one is the given fragment swapped in and pushed.
     */
    public void replaceFragment(Fragment fragment) {
        try {
            String backStateName = fragment.getClass().getName();
            manager = getSupportFragmentManager();
            boolean fragmentPopped = manager.popBackStackImmediate(backStateName, 0);
            Fragment frag = manager.findFragmentByTag(backStateName);
            if (!fragmentPopped && frag == null) {
                FragmentTransaction ft = manager.beginTransaction();
                ft.replace(R.id.fl_container, fragment, backStateName);
                ft.addToBackStack(backStateName);
                // Commits even after the activity state has been saved, so a transaction made at
                // that point can be lost if the activity is later recreated.
                ft.commitAllowingStateLoss();
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Brings the title, toolbar widgets, menu and fragmentIndex in line with the screen now on top.
     */
    private void restoreCurrentScreenState() {
        // Expects the back pop to have already taken effect. The matching open method calls
        // replaceFragment with the same class, which finds it on top and adds no transaction, so
        // only the title, widgets, menu and indexes change. An unmatched fragment leaves
        // everything as it was.
        Fragment current = manager.findFragmentById(R.id.fl_container);
        if (current instanceof MyBookingFragment) {
            openMyBookingFragment();
        } else if (current instanceof PaymentFragment) {
            openPaymentFragment();
        } else if (current instanceof SupportAndFeedbackFragment) {
            openSupportAndFeedbackFragment();
        } else if (current instanceof ChatFragment) {
            openChatFragment();
        } else if (current instanceof NotificationFragment) {
            openNotificationFragment();
        } else if (current instanceof PromotionFragment) {
            openPromotionFragment();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Background threads in this class post their UI work through this static reference and
        // use it as the context when saving preferences.
        MainApplication.sLastActivity = this;

        // When the booking flow has flagged a return from the contact screen, the customer is
        // refetched without starting a booking. That path saves the avatar, email and first-time
        // offer and clears the flag, so the next resume does not fetch again.
        if (CustomerUtils.newBooking != null && CustomerUtils.newBooking.isArriveContactFragment()) {
            updateCustomerObject(false);
        }

        int customerCompanyId = CustomerSharedPreferenceConstant.getSharedPreferenceCustomerCompanyId(MainApplication.getContext());
        String companyName = CustomerSharedPreferenceConstant.getSharedPreferenceCustomerCompanyName(MainApplication.getContext());
        // The company values are copied only when the id is positive and the name is non-empty.
        // For example, id 7 sets COMPANY_ID to "7".
        if (customerCompanyId > 0 && !companyName.equalsIgnoreCase("")) {
            Constants.COMPANY_NAME = companyName;
            Constants.COMPANY_ID = customerCompanyId + "";
        }
    }

    /**
     * Fetches customer details on a new thread; offline it only shows the no-connection message.
     * With make_booking true it shows progress and, on success, continues on the UI thread with
     * setCustomer and getCustomerProperties. With false it only stores profile values and
     * refreshes the drawer.
     */
    private void updateCustomerObject(boolean make_booking) {
        if (MainApplication.isConnected) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (make_booking) {
                            showProgress();
                        }
                        SharedPreferences sharedPreferences = getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE);
                        // Session values are read again from preferences here and shadow the
                        // fields of the same names.
                        int customer_id = sharedPreferences.getInt("customer_id", -1);
                        String access_token = sharedPreferences.getString("access_code", "");
                        CustomerDetailsResponse customerDetailsResponse = RequestWrapper.getCustomerDetails(access_token, String.valueOf(customer_id), "customer");
                        // The customer is replaced only when the response is authorised and
                        // carries a customer object. In any other case the field keeps its old
                        // value and, in the booking path, the flow stops after progress is hidden,
                        // so no categories page opens.
                        if (customerDetailsResponse != null && customerDetailsResponse.getAuthrezed()) {
                            if (customerDetailsResponse.getCustomerObject() != null) {
                                customer = customerDetailsResponse.getCustomerObject();
                                CustomerUtils.newBooking.setArriveContactFragment(false);

                                if (!make_booking) {
                                    //Save customer avatar
                                    CustomerSharedPreferenceConstant.setSharedPreferenceCustomerAvatar(MainApplication.sLastActivity, customer.getCustomer_avatar());
                                    CustomerSharedPreferenceConstant.setSharedPreferenceCustomerEmail(MainApplication.sLastActivity, customer.getEmail1());
                                    CustomerSharedPreferenceConstant.setSharedPreferenceCustomerFirstTimeOffer(MainApplication.sLastActivity, customer.isFirst_time_offer());
                                }

                                // UI work is posted through the activity last resumed. The
                                // runnable still calls methods of this instance, which captured
                                // it.
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                setDrawerCustomerName();
                                                if (make_booking) {
                                                    setCustomer();
                                                    getCustomerProperties();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                        // Reached whether or not the fetch succeeded, so the progress view is
                        // always hidden again. An exception thrown earlier hides it in the catch.
                        if (make_booking) {
                            dismissProgress();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (make_booking) {
                            dismissProgress();
                        }
                    }
                }
            });
            thread.start();
        } else {
            MsgWrapper.MsgNoInternetConnection();
        }
    }

    /**
     * Opens the drawer when it is closed and closes it when it is open. The menu button calls
     * this.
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
     * Works in priority order. An open drawer is closed first. On the bookings screen the
     * registered listener is asked next, and a true result ends the press. With one back-stack
     * entry left, an exit confirmation is shown and the activity finishes only when the user
     * confirms. Otherwise the entry is popped and the toolbar is re-synced. For example,
     * [MyBooking, Chat] on chat pops to MyBooking, and openMyBookingFragment then restores the
     * bookings title and the search bar.
     */
    @Override
    public void onBackPressed() {
        try {
            if (drawer_layout.isDrawerOpen(drawer_fragment)) {
                drawer_layout.closeDrawer(drawer_fragment);
            } else {

                if (fragmentIndex == MY_BOOKING_FRAGMENT) {
                    if (!onBackPressedFragment.onBackPressedWithBoolean()) {
                        if (manager.getBackStackEntryCount() == 1) {
                            MsgWrapper.showAlertDialog("", getString(R.string.logout_msg), getString(R.string.exit), getString(R.string.cancel), this).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    MsgWrapper.dismissDialog();
                                    finish();
                                }
                            });
                        } else {
                            super.onBackPressed();
                            restoreCurrentScreenState();
                        }
                    }
                } else {
                    // Screens other than bookings skip the listener and go straight to the
                    // back-stack count check.
                    if (manager.getBackStackEntryCount() == 1) {
                        MsgWrapper.showAlertDialog("", getString(R.string.logout_msg), getString(R.string.exit), getString(R.string.cancel), this).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                MsgWrapper.dismissDialog();
                                finish();
                            }
                        });
                    } else {
                        super.onBackPressed();
                        restoreCurrentScreenState();
                    }
                }

            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * When the user is logged in as an account and a stored unfinished quote has a non-empty
     * "bookingService" list, the dialog asks first. Only its onSuccess(int) callback continues to
     * MakeBooking; the other two callbacks do nothing. If reading the quote or showing the dialog
     * throws, MakeBooking runs directly, so an error never blocks the booking.
     */
    @Override
    public void onMakeBookingClick() {
        try {
            boolean isCustomerAccount = CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(this);
            Bundle bundle = CustomerSharedPreferenceConstant.getTempUnFinishedQuote(this);
            ArrayList bookingServiceArrayList = null;
            if (bundle != null) {
                bookingServiceArrayList = bundle.getParcelableArrayList("bookingService");
            }
            if (isCustomerAccount && bookingServiceArrayList != null && !bookingServiceArrayList.isEmpty()) {
                try {
                    UnfinishedQuoteDialog.newInstance(new GeneralCallback() {
                        @Override
                        public void onSuccess(int from) {
                            MakeBooking();
                        }

                        @Override
                        public void onFailed() {

                        }

                        @Override
                        public void onSuccess() {

                        }
                    }).show(getSupportFragmentManager(), "UnfinishedQuoteDialog");
                } catch (Exception e) {
                    MakeBooking();
                    e.printStackTrace();
                }
            } else {
                MakeBooking();
            }
        } catch (Exception e) {
            MakeBooking();
            e.printStackTrace();
        }

    }

    /**
     * Passes true to CustomerUtils.checkLogout. The variant below passes false and then calls
     * finishAffinity, which closes this activity and those below it in the same task.
     */
    @Override
    public void onLogOutClick() {
        try {
            CustomerUtils.checkLogout(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLogOutClickWithoutRestart() {
        try {
            CustomerUtils.checkLogout(false);
            finishAffinity();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the customer's name to the invite screen, or an empty string when no customer has
     * been loaded yet.
     */
    @Override
    public void onInviteFriendsClick() {
        try {
            Intent intent = new Intent(this, InviteFriendsActivity.class);
            if (customer != null) {
                intent.putExtra("customer_name", customer.getName());
            } else {
                intent.putExtra("customer_name", "");
            }
            startActivity(intent);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onMyBookingClick() {
        openMyBookingFragment();
    }

    @Override
    public void onNotificationClick() {
        openNotificationFragment();
    }

    @Override
    public void onPaymentClick() {
        openPaymentFragment();
    }

    /**
     * Reaches into the bookings fragment's view, so it does nothing until that view exists. A null
     * flag throws when it is unboxed, and the exception is caught and recorded.
     */
    public void setMakeBookingLayoutVisibility(Boolean flag) {
        try {
            if (myBookingFragment != null && myBookingFragment.viewLayout != null) {
                if (flag)
                    myBookingFragment.viewLayout.findViewById(R.id.layout_make_booking).setVisibility(View.VISIBLE);
                else
                    myBookingFragment.viewLayout.findViewById(R.id.layout_make_booking).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * true paints the make-booking bar white; false sets colour 0, which is fully transparent in
     * ARGB.
     */
    public void setMakeBookingLayoutBackgroundColor(Boolean flag) {
        try {
            if (myBookingFragment != null && myBookingFragment.viewLayout != null) {
                if (flag)
                    myBookingFragment.viewLayout.findViewById(R.id.layout_make_booking).setBackgroundColor(ContextCompat.getColor(MainApplication.getContext(), R.color.white));
                else
                    myBookingFragment.viewLayout.findViewById(R.id.layout_make_booking).setBackgroundColor(0);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onProfileClick() {
        try {
            Intent intent = new Intent(MenuItemsActivity.this, CustomerProfileActivity.class);
            // The result comes back to onActivityResult under REQUEST_CUSTOMER_PROFILE_ACTIVITY.
            // The drawer is closed after the launch.
            startActivityForResult(intent, REQUEST_CUSTOMER_PROFILE_ACTIVITY);
            if (drawer_layout.isDrawerOpen(drawer_fragment)) {
                drawer_layout.closeDrawer(drawer_fragment);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // The if below has no braces, so the else-if for 44 belongs to the inner if. Both
            // result codes are handled only for the profile request. Code 33 carries name and
            // contact fields; code 44 carries address fields.
            if (requestCode == REQUEST_CUSTOMER_PROFILE_ACTIVITY)
                if (resultCode == 33) {
                    if (data != null && customer != null) {
                        String firstName = data.getStringExtra("first_name");
                        String lastName = data.getStringExtra("last_name");
                        String phone1 = data.getStringExtra("phone1");
                        String phone2 = data.getStringExtra("phone2");
                        String phone3 = data.getStringExtra("phone3");
                        String mobile1 = data.getStringExtra("mobile1");
                        String mobile2 = data.getStringExtra("mobile2");
                        String mobile3 = data.getStringExtra("mobile3");
                        String email1 = data.getStringExtra("email1");
                        String email2 = data.getStringExtra("email2");
                        String email3 = data.getStringExtra("email3");

                        customer.setFirst_name1(firstName);
                        customer.setLast_name1(lastName);
                        // The display name is rebuilt from the two extras. For example, "Ann" and
                        // "Lee" give "Ann Lee", and a missing first name gives "null Lee" through
                        // string concatenation.
                        customer.setName(firstName + " " + lastName);

                        customer.setPhone1(phone1);
                        customer.setPhone2(phone2);
                        customer.setPhone3(phone3);
                        customer.setMobile1(mobile1);
                        customer.setMobile2(mobile2);
                        customer.setMobile3(mobile3);
                        customer.setEmail1(email1);
                        customer.setEmail2(email2);
                        customer.setEmail3(email3);
                        setDrawerCustomerName();
                    }
                } else if (resultCode == 44 && customer != null) {
                    // This branch does not check data for null; a null intent throws here, and the
                    // catch records it and skips super.onActivityResult. Missing extras give null
                    // strings, city_id 0 and lat/lon 0.0.
                    String unit_lot_no = data.getStringExtra("unit_lot_no");
                    String street_name = data.getStringExtra("street_name");
                    String street_no = data.getStringExtra("street_no");
                    String postcode = data.getStringExtra("postcode");
                    String suburb = data.getStringExtra("suburb");
                    String city = data.getStringExtra("city");
                    String country = data.getStringExtra("country_name");
                    String state = data.getStringExtra("state");
                    String city_name = data.getStringExtra("city_name");
                    int city_id = data.getIntExtra("city_id", 0);
                    double lat = data.getDoubleExtra("lat", 0.0);
                    double lon = data.getDoubleExtra("lon", 0.0);

                    customer.setUnit_lot_number(unit_lot_no);
                    customer.setStreet_address(street_name);
                    customer.setStreet_number(street_no);
                    customer.setPostcode(postcode);
                    customer.setSuburb(suburb);
                    customer.setCity(city);
                    customer.setCountry(country);
                    customer.setState(state);
                    // setCity runs twice, so city_name overwrites the "city" extra set just above.
                    customer.setCity(city_name);
                    customer.setCity_id(city_id);
                    customer.setLat(lat);
                    customer.setLon(lon);
                }
            // Forwards the result to the base class so fragments can receive it. An earlier
            // exception skips this call.
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onSupportAndFeedbackClick() {
        openSupportAndFeedbackFragment();
    }

    @Override
    public void onChatClick() {
        openChatFragment();
    }

    @Override
    public void onPromotionClick() {
        openPromotionFragment();
    }

    /**
     * Offline, it only shows the no-connection message. Otherwise it closes the drawer. With no
     * customer loaded it fetches one in booking mode, which continues the flow only on success.
     * With a customer loaded it fills the booking and looks up properties right away.
     */
    public void MakeBooking() {
        try {
            if (MainApplication.isConnected) {
                if (drawer_layout.isDrawerOpen(drawer_fragment)) {
                    drawer_layout.closeDrawer(drawer_fragment);
                }
                if (customer == null)
                    updateCustomerObject(true);
                else {
                    setCustomer();
                    getCustomerProperties();
                }
            } else {
                MsgWrapper.MsgNoInternetConnection();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

    private void setCustomer() {
        // Resets the shared booking first, so every field set below starts from a fresh
        // newBooking.
        CustomerUtils.resetBooking();
        // Joins the non-null address parts in this order, each followed by a space except the
        // postcode: street number, street, state, city, postcode. For example, "12", "Main St",
        // null state, "Perth", "6000" gives "12 Main St Perth 6000". A null postcode leaves a
        // trailing space.
        StringBuilder appendAddress = new StringBuilder();
        if (customer.getStreet_number() != null) {
            appendAddress.append(customer.getStreet_number());
            appendAddress.append(" ");
        }
        if (customer.getStreet_address() != null) {
            appendAddress.append(customer.getStreet_address());
            appendAddress.append(" ");
        }

        if (customer.getState() != null) {
            appendAddress.append(customer.getState());
            appendAddress.append(" ");
        }

        if (customer.getCity() != null) {
            appendAddress.append(customer.getCity());
            appendAddress.append(" ");
        }

        if (customer.getPostcode() != null) {
            appendAddress.append(customer.getPostcode());
        }
        CustomerUtils.setNewBookingAddress(appendAddress.toString(), customer.getUnit_lot_number(), customer.getState(), customer.getPostcode(), customer.getStreet_address(), customer.getStreet_number(), customer.getSuburb(), customer.getCountry(), customer.getCountry_code(), customer.getCity_id(), customer.getCity(), customer.getLat(), customer.getLon());
        CustomerUtils.newBooking.setBookingUnitNumber(customer.getUnit_lot_number());
        CustomerUtils.newBooking.setContactType(MenuItemsActivity.this.getString(R.string.residential));
        CustomerUtils.newBooking.setCustomer(customer);

        CustomerUtils.setCustomerData(customer);

        CustomerUtils.setNewBookingCustomerAddress(customer.getUnit_lot_number(), customer.getPostcode(), customer.getStreet_address(), customer.getStreet_number(), customer.getSuburb());
    }

    /**
     * Both progress helpers post to the UI thread, so the worker threads above can call them
     * directly.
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
     * Runs on a new thread. A booking that came from an unfinished quote skips the lookup and goes
     * straight to categories. Otherwise it fetches the customer's properties with the session
     * fields read in onCreate. A successful, non-empty list opens the picker, whose onSuccess
     * opens categories. An empty or failed response opens categories directly.
     */
    private void getCustomerProperties() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                if (!CustomerUtils.newBooking.isFrom_unfinished_quote()) {
                    showProgress();
                    GetCustomerProperties customerProperties = RequestWrapper.getCustomerProperties("customer", access_token, customer_id, 0);
                    if (customerProperties != null && customerProperties.isSuccess() && customerProperties.getCustomerProperities() != null && !customerProperties.getCustomerProperities().isEmpty()) {
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        SelectCustomerPropertiesDialog.getInstance(false, 0, customer_id, customerProperties.getCustomerProperities(), new OnSaveCustomerProperties() {
                                            @Override
                                            public void onSuccess() {
                                                openCategoriesPage();
                                            }

                                            @Override
                                            public void onSuccessFromBooking(Booking booking) {

                                            }

                                            @Override
                                            public void onEditFromBookingDetails(int property_id, String properity_value, int old_property_id, int new_property_id) {

                                            }
                                        }).show(getSupportFragmentManager(), "SelectCustomerPropertiesDialog");
                                    } catch (Exception e) {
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
                    // Progress is hidden as soon as the picker is posted, not when the user closes
                    // it.
                    dismissProgress();
                } else {
                    openCategoriesPage();
                }
            }
        });
        thread.start();
    }

    /**
     * Posts the launch to the UI thread through the last resumed activity, so worker threads can
     * call it. isAddEdit is set to 0 for this entry point.
     */
    private void openCategoriesPage() {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MenuItemsActivity.this, AllCategoriesActivity.class);
                intent.putExtra("isAddEdit", 0);
                startActivity(intent);
            }
        });
    }

    public void showSuccessMessage() {
        try {
            // Create custom dialog object
            final Dialog dialog = new Dialog(this);
            // requestFeature has to run before setContentView, which Android enforces, so removing
            // the title must stay ahead of inflating the layout below.
            if (dialog.getWindow() != null)
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.setContentView(R.layout.customer_dialog_account_created);
            // The dialog sits at the top of the screen over a transparent window background. Its
            // only button dismisses it.
            dialog.getWindow().setGravity(Gravity.TOP);
            TextView Title = (TextView) dialog.findViewById(R.id.Title);
            final TextView tv_Description = (TextView) dialog.findViewById(R.id.subTitle);
            TextView tv_Yes = (TextView) dialog.findViewById(R.id.tv_yes);
            tv_Yes.setText(getResources().getString(R.string.ok_got_it));

            tv_Description.setText(getResources().getString(R.string.all_booking_appear_here));
            Title.setVisibility(View.VISIBLE);
            Title.setText(getResources().getString(R.string.your_account_was_created_successfully_));
            tv_Yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                }
            });
            if (!dialog.isShowing())
                dialog.show();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Stores the listener that onBackPressed asks first while the bookings screen is current. A
     * true result from it means the press was handled.
     */
    public void setOnBackPressedFragment(IOnBackPressedWithBooleanListener onBackPressedFragment) {
        this.onBackPressedFragment = onBackPressedFragment;
    }

    public IOnBackPressedWithBooleanListener getOnBackPressedFragment() {
        return onBackPressedFragment;
    }
}
